/*
 * Runs the startup screen. It stores the launch Intent's account extras in preferences, creates a
 * ConfigPresenter, checks the wired network for account type 1 and then asks the presenter to
 * refresh. The presenter answers through StatusCallback: load and unload open MainGridActivity
 * with connecting enabled or disabled, loadFrom shows status text, and release offers a choice of
 * network settings. Coming back from a settings screen, pressing OK on the no-wired-card dialog,
 * or letting its countdown finish each trigger another refresh.
 */
package com.calbelix.mobileiq.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.calbelix.log.file.Logger;
import com.calbelix.mobileiq.AppResources;
import com.calbelix.mobileiq.animation.TaskBarController;
import com.calbelix.mobileiq.app.Dispatcher;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.callback.StatusCallback;
import com.calbelix.mobileiq.app.custom.CountdownDialog;
import com.calbelix.mobileiq.app.task.RefreshView;
import com.calbelix.mobileiq.app.presenter.ConfigPresenter;
import com.calbelix.mobileiq.config2.NetClientSession;
import com.calbelix.model.AccountInfo;
import com.calbelix.model.DeviceInfo;

public class WelcomeActivity extends Activity implements StatusCallback {
    private static final String LOG_TAG = "WelcomeActivity";

    private View splashView;
    private TextView statusView;

    /**
     * Built in setupActivity and used by every refresh; onCreate only refreshes after it exists.
     */
    private RefreshView presenter;
    private CountdownDialog noWiredCardDialog;
    /**
     * Set when the user leaves for a settings screen; onResume uses it to refresh once on return.
     */
    private boolean returnedFromSettings = false;

    /**
     * Index picked in the settings dialog. Its default of 0 matches the preselected SETTINGS_WIFI,
     * so OK without a tap opens Wi-Fi settings.
     */
    private int selectedSettingsIndex;

    /**
     * State codes for onCodeMessage. The SETTINGS_ values are indexes into the options array of
     * the settings dialog.
     */
    private static final int STATE_SHOW_NETWORK_SETTINGS = 0;
    private static final int STATE_NO_WIRED_CARD = 1;

    private static final int SETTINGS_WIFI = 0;
    private static final int SETTINGS_WIRELESS = 1;

    /**
     * Starts the main grid through the application context, which needs FLAG_ACTIVITY_NEW_TASK
     * because it is not an activity. It passes whether connecting is enabled, then finishes this
     * screen so the screen is not left in the back stack.
     */
    private void launchMainGrid(boolean connectEnable) {
        Intent intent = new Intent();
        intent.putExtra("connect_enable", connectEnable);
        intent.setClass(MobileIQApplication.getInstance(), MainGridActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MobileIQApplication.getInstance().startActivity(intent);

        finish();
    }

    /**
     * Saves the launch extras first and creates the presenter even when the screen is about to
     * finish.
     */
    private void setupActivity() {
        saveAccountInfo();
        presenter = new ConfigPresenter(this);
        Intent intent = getIntent();
        // An AUTO launch finishes unless auto is checked in the preferences. finish() does not
        // return early, so onCreate checks isFinishing() before it refreshes.
        if (intent.getBooleanExtra("AUTO", false)) {
            SharedPreferences recorder = getSharedPreferences(
                    "assistTest", MODE_PRIVATE);
            boolean isSystemAutoCheckBoxChecked = recorder.getBoolean(
                    "isSystemAutoSetChecked", false);
            if (!isSystemAutoCheckBoxChecked) {
                Log.i(LOG_TAG, " not system auto");
                finish();
            }
        }
        if (AccountInfo.getInstance().getAccountType() == 1) {
            Logger.debug(LOG_TAG, "The device is handheld device!");
        }
    }

    /**
     * Writes the eight launch extras under fixed keys, storing an empty string for any extra that
     * is missing or empty. Every launch therefore overwrites what an earlier launch stored. commit
     * writes synchronously, so the values are in place before the presenter is created.
     */
    private void saveAccountInfo() {
        Intent intent = getIntent();
        String account = intent.getStringExtra("account");
        String ip = intent.getStringExtra("ip");
        String bandWidth = intent.getStringExtra("bandWidth");
        String region = intent.getStringExtra("region");
        String serviceType = intent.getStringExtra("serviceType");
        String provinceCode = intent.getStringExtra("provinceCode");
        String cityCode = intent.getStringExtra("cityCode");
        String cityName = intent.getStringExtra("cityName");

        SharedPreferences accountSp = getSharedPreferences("acountInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = accountSp.edit();
        editor.putString("account", TextUtils.isEmpty(account) ? "" : account);
        editor.putString("ip", TextUtils.isEmpty(ip) ? "" : ip);
        editor.putString("bandWidth", TextUtils.isEmpty(bandWidth) ? "" : bandWidth);
        editor.putString("region", TextUtils.isEmpty(region) ? "" : region);
        editor.putString("serviceType", TextUtils.isEmpty(serviceType) ? "" : serviceType);
        editor.putString("provinceCode", TextUtils.isEmpty(provinceCode) ? "" : provinceCode);
        editor.putString("cityCode", TextUtils.isEmpty(cityCode) ? "" : cityCode);
        editor.putString("cityName", TextUtils.isEmpty(cityName) ? "" : cityName);
        editor.commit();
    }

    /**
     * Sets the initial status text and refreshes the notification through TaskBarController;
     * loadFrom replaces the text later.
     */
    private void initViews() {
        splashView = findViewById(AppResources.IdRes.splash_bg);
        statusView = (TextView) findViewById(AppResources.IdRes.status);
        statusView.setText(AppResources.StringRes.initialize_network);
        TaskBarController.refreshNotification();
    }

    /**
     * Returns true when the refresh must wait for the no-wired-card dialog. Only account type 1 is
     * checked: it needs isNCardConnected and a non-empty local IP. If either is missing, the
     * dialog is shown and true is returned. Otherwise Wi-Fi and mobile data are switched off if
     * they are on, and false is returned. Other account types always return false.
     */
    private boolean checkNetworkState() {
        boolean shouldWait = false;
        if (AccountInfo.getInstance().getAccountType() == 1) {
            boolean nCardConnected = DeviceInfo.isNCardConnected();
            String localIp = DeviceInfo.getInstance().getLocalIp();
            boolean wifiConnected = DeviceInfo.getInstance().isWifiConnected();
            boolean mobileDataEnabled = DeviceInfo.getInstance().isMobileDataEnabled(this);
            if (!(nCardConnected && !TextUtils.isEmpty(localIp))) {
                onCodeMessage(STATE_NO_WIRED_CARD, null);
                shouldWait = true;
            } else {
                if (wifiConnected) {
                    DeviceInfo.getInstance().disableWifi();
                }
                if (mobileDataEnabled) {
                    DeviceInfo.getInstance().setMobileData(this, false);
                }
            }
        }
        return shouldWait;
    }

    /**
     * The dialog counts down from 6 and refreshes when the countdown finishes. OK dismisses it,
     * cancels the countdown and refreshes at once. The dialog is kept in a field so onDestroy can
     * cancel its countdown.
     */
    private void showNoWiredCardDialog() {
        noWiredCardDialog = new CountdownDialog(this);
        noWiredCardDialog.startCountdown(getString(AppResources.StringRes.no_wired_network_card),
                6);

        noWiredCardDialog.setOnFinishListener(new CountdownDialog.OnCountdownFinishListener() {

            @Override
            public void onCountdownFinished() {
                presenter.refresh();
            }
        });

        noWiredCardDialog.setButton(getString(AppResources.StringRes.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                noWiredCardDialog.cancelCountdown();
                presenter.refresh();
            }
        });

        noWiredCardDialog.show();
    }

    private void showNetworkSettingsDialog() {
        // No dialog is shown for a finishing activity, whose window can no longer host one.
        if (!isFinishing()) {
            String[] options = {
                    getString(AppResources.StringRes.wifi_setting),
                    getString(AppResources.StringRes.wirless_setting)};
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(AppResources.StringRes.start_network_service_tip)
                    .setSingleChoiceItems(options, SETTINGS_WIFI,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {

                                    // Tapping an option only records it; the choice takes effect
                                    // on OK.
                                    if (which == SETTINGS_WIFI) {
                                        selectedSettingsIndex = SETTINGS_WIFI;
                                    } else if (SETTINGS_WIRELESS == which) {
                                        selectedSettingsIndex = SETTINGS_WIRELESS;
                                    }
                                }
                            })
                    .setPositiveButton(AppResources.StringRes.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Set before leaving so that onResume refreshes when the user comes
                            // back from the settings screen.
                            returnedFromSettings = true;
                            Intent intent = null;
                            if (selectedSettingsIndex == SETTINGS_WIFI) {
                                intent = new Intent(
                                        Settings.ACTION_WIFI_SETTINGS);
                            } else if (SETTINGS_WIRELESS == selectedSettingsIndex) {
                                intent = new Intent(
                                        Settings.ACTION_WIRELESS_SETTINGS);
                            }
                            if (intent != null) {
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                MobileIQApplication.getInstance().startActivity(
                                        intent);
                            }
                            dialog.dismiss();
                        }

                    }).setNegativeButton(AppResources.StringRes.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel skips network setup and opens the main grid with connecting
                            // disabled.
                            dialog.dismiss();
                            launchMainGrid(false);
                        }
                    }).create();
            dialog.show();
        }
    }

    @Override
    public Object request(int type, Bundle bundle) {
        return null;
    }

    /**
     * Opens the main grid with connecting enabled.
     */
    @Override
    public void load() {
        launchMainGrid(true);
    }

    /**
     * Routes state codes to their dialogs; any other code is ignored.
     */
    @Override
    public void onCodeMessage(int type, String contents) {
        switch (type) {
        case STATE_NO_WIRED_CARD:
            showNoWiredCardDialog();
            break;
        case STATE_SHOW_NETWORK_SETTINGS:
            showNetworkSettingsDialog();
            break;
        }
    }

    @Override
    public void onRestore(Bundle bundle) {

    }

    @Override
    public void onMessage(String text) {
    }

    @Override
    public void dispatch(Dispatcher.EventReceiver receiver, int event, Bundle bundle) {

    }

    /**
     * Opens the main grid with connecting disabled.
     */
    @Override
    public void unload() {
        launchMainGrid(false);
    }

    /**
     * Shows the presenter's status text in the status line.
     */
    @Override
    public void loadFrom(String event) {
        statusView.setText(event);
    }

    /**
     * Offers the network settings choice through onCodeMessage.
     */
    @Override
    public void release() {
        onCodeMessage(STATE_SHOW_NETWORK_SETTINGS, null);
    }

    /**
     * setupActivity may call finish() for an AUTO launch. initViews still runs, but the
     * isFinishing check stops the network check and the refresh. A true result from
     * checkNetworkState leaves the refresh to the no-wired-card dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.welcome);
        setupActivity();
        initViews();
        if (isFinishing()) {
            return;
        }
        boolean shouldWait = checkNetworkState();
        if (!shouldWait) {
            presenter.refresh();
        }
    }

    /**
     * Clears the listeners on the shared NetClientSession and cancels the dialog's countdown if
     * the dialog was created.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        NetClientSession.getInstance().clearListeners();
        if (noWiredCardDialog != null) {
            noWiredCardDialog.cancelCountdown();
        }
    }

    /**
     * Refreshes once after a trip to a settings screen. The flag is then cleared, so later resumes
     * do not refresh again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (returnedFromSettings) {
            presenter.refresh();
            returnedFromSettings = false;
        }
    }
}
