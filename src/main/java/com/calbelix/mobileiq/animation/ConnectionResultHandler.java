/*
 * Turns the result of an update check, delivered as an Intent, into user feedback: a short toast
 * when a manual check fails, or, on success, saved update details and a launch of UpdateActivity.
 * Auto checks are dropped when the AutoUpgrade preference is on, and any result is ignored unless
 * the named activity is on top.
 */
package com.calbelix.mobileiq.animation;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.calbelix.libagent.testagent.TestListener.Status;
import com.calbelix.model.DeviceInfo;
import com.calbelix.mobileiq.AppResources;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.activity.UpdateActivity;
import com.calbelix.mobileiq.core.PrefStore;

public class ConnectionResultHandler {

	private static final String TAG = "AppUtils";

	/**
	 * Launches UpdateActivity only while the application's exiting flag is set, and otherwise only
	 * logs; handleUpdateResult calls setExiting(true) just before calling this.
	 */
	public static void startUpdateActivity(Activity activity) {
		Log.i(TAG, "Start ahow update activity");

		if (MobileIQApplication.getInstance().isExiting()) {
			activity.startActivity(new Intent(MobileIQApplication.getInstance()
					.getApplicationContext(), UpdateActivity.class));
		}
		Log.i(TAG, "End ahow update activity");
	}

	public static void handleUpdateResult(Activity activity, Intent intent,
			boolean isAutoInst, String currentActivityName) {
		if (isAutoInst
				&& PrefStore.getInstance().getBoolean("AutoUpgrade", false))
			return;

		if (!DeviceInfo.getInstance().isTopActivity(currentActivityName))
			return;

		// A missing status extra falls back to the FAILED code, so an Intent without it is handled
		// as a failed check.
		Status status = Status.fromCode(intent.getIntExtra(
				"status", Status.FAILED.getCode()));
		String msg = intent.getStringExtra("msg");
		boolean hasNewVer = intent.getBooleanExtra("hasNewVer", false);
		String keyUpdateMsg = "keyUpdateMsg", keyUpdateNewVer = "keyUpdateNewVer";
		String keyUpdateAuto = "keyUpdateAuto";

		switch (status) {
		case FAILED:

			// 自动更新时不提示结果
			if (!isAutoInst) {
				Toast.makeText(activity, AppResources.StringRes.version_check_failed,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case SUCCESS:
			// 如果activity处于销毁过程，则不再弹出更新对话框
			if (activity.isFinishing())
				return;

			// 如果自动更新但没有新版，不弹出对话框
			if (!hasNewVer && isAutoInst)
				break;

			MobileIQApplication.getInstance().setExiting(true);
			PrefStore.getInstance().putString(keyUpdateMsg, msg);
			PrefStore.getInstance().putBoolean(keyUpdateNewVer, hasNewVer);
			PrefStore.getInstance().putBoolean(keyUpdateAuto, isAutoInst);

			startUpdateActivity(activity);
			break;
		default:
			break;
		}
	}

}
