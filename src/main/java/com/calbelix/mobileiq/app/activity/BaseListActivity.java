/*
 * Base for list screens that react to update-check results. handleUpdateResult filters a broadcast
 * by status, caller and preferences. On a usable success it marks the application as exiting,
 * saves the result under the keyUpdate* preference keys and opens UpdateActivity.
 * showUpdateActivity opens that screen only while the exiting flag is set, and onResume calls it
 * again, so a screen that comes back to the front reopens the update screen until the flag is
 * cleared. showNewVersionDialog builds a dialog that cannot be cancelled from a JSON update
 * message and starts UpdateService once storage checks pass.
 */
package com.calbelix.mobileiq.app.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import com.calbelix.libagent.testagent.TestListener;
import com.calbelix.model.DeviceInfo;
import com.calbelix.mobileiq.AppResources;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.core.PrefStore;
import com.calbelix.mobileiq.service.UpdateService;
import com.calbelix.storage.FileStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseListActivity extends ListActivity {
    private final String tag = BaseListActivity.class.getSimpleName();
    public BroadcastReceiver updateReceiver = null;

    public IntentFilter actionFilter;

    /**
     * Opens UpdateActivity only while the application's exiting flag is set, so it is safe to call
     * on every resume; when the flag is clear it only logs.
     */
    public void showUpdateActivity() {
        Log.d(tag, tag + "begin showUpdateActivity");
        if (MobileIQApplication.getInstance().isExiting()) {
            startActivity(new Intent(MobileIQApplication.getInstance().getApplicationContext(),
                    UpdateActivity.class));
        }
        Log.d(tag, tag + "end showUpdateActivity");
    }

    /**
     * The whole body is skipped for automatic checks once the AutoUpgrade preference is true,
     * which showNewVersionDialog sets for automatic prompts. Manual checks (auto false) always get
     * through this gate. A result is also ignored unless className is the activity currently on
     * top, so only the visible screen reacts.
     */
    public void handleUpdateResult(Intent intent, boolean auto, String className) {
        if (!auto
                || !PrefStore.getInstance().getBoolean("AutoUpgrade", false)) {
            if (!DeviceInfo.getInstance().isTopActivity(className)) {
                return;
            }
            // A missing or absent status extra defaults to FAILED, so an incomplete broadcast is
            // treated as a failed check.
            TestListener.Status status = TestListener.Status.fromCode(intent.getIntExtra(
                    "status", TestListener.Status.FAILED.getCode()));
            String updateMsg = intent.getStringExtra("msg");
            boolean hasNewVer = intent.getBooleanExtra("hasNewVer", false);
            switch (status) {
                case FAILED:
                    if (!auto) {
                        // Only manual checks report a failure; the 0 duration is
                        // Toast.LENGTH_SHORT.
                        Toast.makeText(this,
                                getString(AppResources.StringRes.version_check_failed), 0).show();
                    }
                    break;
                case SUCCESS:
                    // An automatic check with no newer version ends silently, while a manual check
                    // continues so the user sees the result even without an update.
                    if (isFinishing() || (!hasNewVer && auto)) {
                        break;
                    }

                    // The exiting flag must be set before showUpdateActivity, because that method
                    // launches the screen only while the flag is true; the three stored values are
                    // what the update screen can read back.
                    MobileIQApplication.getInstance().setExiting(true);
                    PrefStore.getInstance().putString("keyUpdateMsg", updateMsg);
                    PrefStore.getInstance().putBoolean("keyUpdateNewVer", hasNewVer);
                    PrefStore.getInstance().putBoolean("keyUpdateAuto", auto);
                    showUpdateActivity();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shown only when the activity is not finishing and either a new version exists or the check
     * was manual. The title, message and button labels depend on hasNewVersion and on the optional
     * forceUpgrade field in updateMsg.
     */
    public void showNewVersionDialog(final String updateMsg, final boolean hasNewVersion,
            final boolean auto) {
        if (!isFinishing() && (hasNewVersion || !auto)) {
            if (auto) {
                PrefStore.getInstance().putBoolean("AutoUpgrade", true);
            }

            boolean forceUpgrade = false;
            String newVerName = "";
            int newVerCode = -1;
            // A null message leaves the new name empty and the code at -1. If the JSON has verName
            // but lacks verCode, the exception leaves the parsed name with code -1.
            if (updateMsg == null) {
                forceUpgrade = false;
            } else {
                try {
                    JSONObject json = new JSONObject(updateMsg);
                    newVerName = json.getString("verName");
                    newVerCode = json.getInt("verCode");
                    if (json.has("forceUpgrade")) {
                        forceUpgrade = json.getBoolean("forceUpgrade");
                    }
                } catch (JSONException e) {
                    Log.e(tag, "newVersionDialog get newVersion info error:" + e.getMessage());
                    forceUpgrade = false;
                } catch (NullPointerException e) {
                    Log.e(tag, "newVersionDialog get newVersion info error:" + e.getMessage());
                    forceUpgrade = false;
                }

            }
            DeviceInfo info = DeviceInfo.getInstance();
            int verCode = info.getVersionCode();
            String verName = info.getVersionName();

            // Three message templates are used: forced update, optional update, or no update. The
            // last joins the current name and code with a dot, so name "a" and code 5 give "a.5".
            String updateVersionMsg;
            if (hasNewVersion) {
                if (forceUpgrade)
                    updateVersionMsg = String.format(
                            getString(AppResources.StringRes.force_update_version_msg),
                            verName, verCode, newVerName, newVerCode);
                else
                    updateVersionMsg = String.format(
                            getString(AppResources.StringRes.update_version_msg),
                            verName, verCode, newVerName, newVerCode);
            } else {
                updateVersionMsg = String
                        .format(getString(AppResources.StringRes.update_version_no_new),
                                (verName + "." + String.valueOf(verCode)));
            }

            int positiveStringID = AppResources.StringRes.do_updata_version;
            if (!hasNewVersion) {
                positiveStringID = AppResources.StringRes.ok;
            }

            // With a forced update the negative button becomes an exit action instead of a
            // decline, matching its handler below, which closes the registered activities.
            int negativeStringID = AppResources.StringRes.no_updata_version;
            if (!hasNewVersion) {
                negativeStringID = AppResources.StringRes.cancel;
            } else {
                if (forceUpgrade)
                    negativeStringID = AppResources.StringRes.exit;
            }
            // A final copy is needed because forceUpgrade is reassigned above and the anonymous
            // listeners can only capture effectively final locals.
            final boolean forceFlag = forceUpgrade;
            Dialog dialog = new AlertDialog.Builder(this).setTitle(AppResources.StringRes.update_version)
                    .setMessage(updateVersionMsg)
                    .setPositiveButton(positiveStringID, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The positive button does nothing extra when there is no new version;
                            // the dialog simply closes.
                            if (hasNewVersion) {
                                if (!FileStorage.isExternalStorageMounted()) {
                                    Toast.makeText(
                                            BaseListActivity.this.getApplicationContext(),
                                            AppResources.StringRes.update_no_sd,
                                            Toast.LENGTH_SHORT).show();
                                    // A forced update reopens the same dialog, because the dialog
                                    // cannot be cancelled and the user must not be able to skip
                                    // the update.
                                    if (forceFlag)
                                        showNewVersionDialog(updateMsg, hasNewVersion, auto);
                                } else {
                                    long availableSize = FileStorage.getAvailableSize();
                                    MobileIQApplication.getInstance();
                                    // at least 10 MB free space is needed for the download
                                    if (availableSize < 10485760L) {
                                        Toast.makeText(
                                                BaseListActivity.this.getApplicationContext(),
                                                AppResources.StringRes.sd_no_empty,
                                                Toast.LENGTH_SHORT).show();
                                        if (forceFlag)
                                            showNewVersionDialog(updateMsg, hasNewVersion, auto);
                                    } else {
                                        Log.d(tag, "startservice updateService");
                                        // Download starts only after both storage checks pass; the
                                        // activity then finishes.
                                        Intent intent = new Intent(BaseListActivity.this,
                                                UpdateService.class);
                                        startService(intent);
                                        finish();
                                    }
                                }
                            }
                        }
                    }).setNegativeButton(negativeStringID, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Declining a forced update closes every activity the application
                            // tracks, instead of letting the user continue on the old version.
                            if (forceFlag && hasNewVersion)
                                MobileIQApplication.getInstance().finishActivities();
                        }
                    })
                    .create();
            // Not cancellable, so the back key cannot dismiss the prompt and one of the two
            // buttons must be chosen.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see the latest extras instead of the
        // original launch intent.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        Log.d(tag, tag + "onResume");
        super.onResume();
        // Runs on every resume so a pending update, flagged by handleUpdateResult, reopens the
        // update screen.
        showUpdateActivity();
    }
}
