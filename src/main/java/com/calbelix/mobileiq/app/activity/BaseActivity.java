package com.calbelix.mobileiq.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import com.calbelix.mobileiq.AppResources;
import com.calbelix.mobileiq.animation.ConnectionResultHandler;
import com.calbelix.mobileiq.animation.DialogUtils;

/**
 * Base of the app's screens: version-check results, the network settings choice and the exit
 * confirmation.
 */
public class BaseActivity extends Activity {

    protected BroadcastReceiver versionCheckReceiver;

    protected IntentFilter versionCheckFilter;

    public void handleVersionCheckResult(Intent intent, boolean auto, String className) {
        ConnectionResultHandler.handleUpdateResult(this, intent, auto, className);
    }

    public void showNetworkServiceDialog() {
        DialogUtils.showNetworkChoiceDialog(this);
    }

    /**
     * OK finishes this screen; the key press counts as handled either way.
     */
    public boolean showExitDialog() {
        new AlertDialog.Builder(this).setTitle(AppResources.StringRes.information)
                .setMessage(AppResources.StringRes.exit)
                .setPositiveButton(AppResources.StringRes.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setNegativeButton(AppResources.StringRes.cancel, null).show();
        return true;
    }
}
