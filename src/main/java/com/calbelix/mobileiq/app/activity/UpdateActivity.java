/*
 * Shows an update prompt that is rebuilt from stored preferences on each resume and closed on
 * pause. showUpdateDialog reads a new-version flag and a JSON message holding a version name, a
 * version code and an optional force flag. It formats the text against the installed version from
 * DeviceInfo and wires the two buttons. Confirming starts UpdateService when storage allows, and
 * on a forced update it also closes all tracked activities. The button handlers and the JSON error
 * path clear the application's exiting flag.
 */
package com.calbelix.mobileiq.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calbelix.libagent.testagent.TestAgent;
import com.calbelix.mobileiq.AppResources;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.core.PrefStore;
import com.calbelix.mobileiq.service.UpdateService;
import com.calbelix.model.DeviceInfo;
import com.calbelix.storage.FileStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateActivity extends Activity {
	private final String logTag = UpdateActivity.class.getSimpleName();

	private void showUpdateDialog() {
		boolean forceFlag = false;

		boolean autoUpdate = PrefStore.getInstance().getBoolean(
				"keyUpdateAuto", false);
		boolean hasNewVersion = PrefStore.getInstance().getBoolean(
				"keyUpdateNewVer", false);
		String resultStr = PrefStore.getInstance().getString(
				"keyUpdateMsg");
		// This only ever sets "AutoUpgrade" to true; it never resets it here.
		if (autoUpdate)
			PrefStore.getInstance().putBoolean("AutoUpgrade",
					true);

		// These defaults go into the text when the message is missing or fails to parse.
		String verName = "";
		int verCode = -1;

		String contentText = "";
		if (resultStr == null) {
		} else {
			// finish() does not return, so after a parse error the rest of the method still runs
			// with the default version values.
			try {
				JSONObject json = new JSONObject(resultStr);
				verName = json.getString("verName");
				verCode = json.getInt("verCode");
				// The force flag is optional; when it is absent, forceFlag stays false.
				if (json.has("forceUpgrade")) {
					forceFlag = json.getBoolean("forceUpgrade");
				}
			} catch (JSONException e) {
				Log.e(logTag, "newVersionDialog get newVersion info error:"
						+ e.getMessage());
				MobileIQApplication.getInstance().setExiting(false);
				finish();
			} catch (NullPointerException ee) {
				Log.e(logTag, "newVersionDialog get newVersion info error:"
						+ ee.getMessage());
				MobileIQApplication.getInstance().setExiting(false);
				finish();
			}

		}

		DeviceInfo info = DeviceInfo.getInstance();
		int localVersion = info.getVersionCode();
		String localVersionName = info.getVersionName();

		// Three texts are possible: forced update, optional update, or no new version. In the last
		// case the installed name and code are joined; for example, name "2.1" and code 15 give
		// "2.1.15".
		if (hasNewVersion) {
			if (forceFlag)
				contentText = String
						.format(getString(AppResources.StringRes.force_update_version_msg),
								localVersionName, localVersion, verName,
								verCode);
			else
				contentText = String.format(
						getString(AppResources.StringRes.update_version_msg),
						localVersionName, localVersion, verName, verCode);
		} else {
			contentText = String
					.format(getString(AppResources.StringRes.update_version_no_new),
							localVersionName
									+ "."
									+ String.valueOf(localVersion));
		}
		final boolean force = forceFlag;
		// The labels are update/exit for a forced update, update/no-update for an optional one,
		// and ok/cancel when there is nothing new.
		int updateBtnStr = hasNewVersion ? AppResources.StringRes.do_updata_version
				: AppResources.StringRes.ok;
		int cancelBtnStr = hasNewVersion ? (force ? AppResources.StringRes.exit
				: AppResources.StringRes.no_updata_version) : AppResources.StringRes.cancel;

		((TextView) findViewById(AppResources.IdRes.umeng_update_content)).setText(contentText);

		final boolean flag = hasNewVersion;

		Button ok = (Button) findViewById(AppResources.IdRes.umeng_update_id_ok);
		ok.setText(updateBtnStr);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a new version, the service starts only if external storage is mounted and
				// at least 10485760 bytes are free. For example, 8388608 free bytes are less than
				// that, so only a toast appears. The activity finishes in every case.
				if (flag) {
					Log.d(logTag, "startservice updateService");
					if (!FileStorage.isExternalStorageMounted()) {
						Toast.makeText(getApplicationContext(),
								AppResources.StringRes.update_no_sd, Toast.LENGTH_SHORT).show();
					} else {
						long avaliableSize = FileStorage
								.getAvailableSize();
						MobileIQApplication.getInstance();
						// at least 10 MB free is needed for the download
						if (avaliableSize < 10485760L) {
							Toast.makeText(getApplicationContext(),
									AppResources.StringRes.sd_no_empty,
									Toast.LENGTH_SHORT).show();
						} else {
							Intent intent = new Intent(UpdateActivity.this,
									UpdateService.class);
							startService(intent);
						}
					}
				}
				// All tracked activities are closed only when the update is both forced and new.
				if (force) {
					if (flag)
						MobileIQApplication.getInstance()
								.finishActivities();
				}
				finish();
				MobileIQApplication.getInstance().setExiting(false);
			}
		});
		Button cancel = (Button) findViewById(AppResources.IdRes.umeng_update_id_cancel);
		// The cancel button is shown only when a new version exists.
		if (flag) {
			cancel.setVisibility(View.VISIBLE);
			cancel.setText(cancelBtnStr);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(logTag, logTag + "cancel" + force);
					// A forced cancel stops the test agent's engine when it is not connected, then
					// closes all tracked activities. A non-forced cancel just finishes this
					// screen.
					if (force) {
						if (flag) {
							Log.d(logTag, logTag + " ddd cancel" + force);
							if (!TestAgent.getInstance()
									.isConnected()) {
								Log.i("StopAgent",
										"UpdateActivity: cancel.setOnClickListener");
								TestAgent.getInstance()
										.stopEngine();
							}

							MobileIQApplication.getInstance()
									.setExiting(false);
							MobileIQApplication.getInstance()
									.finishActivities();
							finish();
						} else {
							finish();
							MobileIQApplication.getInstance()
									.setExiting(false);
						}
					} else {
						finish();
						MobileIQApplication.getInstance().setExiting(false);
					}
				}
			});
		} else {
			cancel.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(AppResources.LayoutRes.updatewindow);
		getWindow().getDecorView().setBackgroundResource(
				AppResources.DrawableRes.umeng_update_dialog_bg);
		// The dialog content is not built here; onResume builds it each time.
		MobileIQApplication.getInstance().activities.add(this);
		Log.d(logTag, logTag + "create");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(logTag, logTag + "destroy");
		MobileIQApplication.getInstance().activities.remove(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super.onKeyDown is never called, and false is returned for every key.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {

		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Finishing on pause means the prompt never outlives leaving the screen; it must be
		// relaunched to show again.
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		showUpdateDialog();
	}
}
