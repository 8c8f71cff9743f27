/*
 * Main grid screen. It loads MainGridFragment, resets the AutoUpgrade preference so automatic
 * version results are handled again, and listens for version-check broadcasts for its whole
 * lifetime. While it is not finishing, it asks for a version check every five seconds whenever the
 * network is available. Destroying it tears down shared state (timer, receiver, agent service,
 * network threads, notification, periodic task, saved account preferences) and then ends the
 * process, so it acts as the app's exit point.
 */
package com.calbelix.mobileiq.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Toast;

import com.calbelix.log.file.Logger;
import com.calbelix.libagent.testagent.TestAgentService;
import com.calbelix.model.DeviceInfo;
import com.calbelix.mobileiq.AppResources;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.fragment.MainGridFragment;
import com.calbelix.mobileiq.config2.NetClientSession;
import com.calbelix.mobileiq.core.PrefStore;
import com.calbelix.mobileiq.sdk.MobileIQManager;

public class MainGridActivity extends BaseActivity {
    private static final String TAG = "MainGridActivity";
    private MainGridFragment fragment;
    private BroadcastReceiver receiver;
    private IntentFilter filter;
    private Handler handler = new Handler();
    private static final long REFRESH_DELAY = 5000L;
    /**
     * Reschedules itself only while the activity is not finishing, so the five-second chain stops
     * once finishing begins; onDestroy also removes any pending run.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                if (DeviceInfo.getInstance().isNetworkAvailable()) {
                    NetClientSession.getInstance().checkLastVersionAsync();
                }
                handler.postDelayed(this, REFRESH_DELAY);
            }
        }
    };

    private void registerVersionReceiver() {
        filter = new IntentFilter();
        filter.addAction("MOBILE_IQ_CHECK_LAST_VERSION");
        filter.addAction("MOBILE_IQ_DOWNLOAD_NEW_VERSION");
        // Only the check action is acted on; other actions in the filter reach the receiver
        // without effect.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("MOBILE_IQ_CHECK_LAST_VERSION")) {
                    handleVersionCheckResult(intent, true, MainGridActivity.class.getName());
                }
            }
        };
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.fragment_content_activity);
        fragment = new MainGridFragment();
        getFragmentManager().beginTransaction()
                .replace(AppResources.IdRes.content_view_container, fragment)
                .commit();
        registerVersionReceiver();
        // Cleared on each creation so that handleVersionCheckResult does not skip automatic
        // results left blocked by an earlier prompt.
        PrefStore.getInstance().putBoolean("AutoUpgrade", false);
        MobileIQApplication.getInstance().activities.add(this);

        MobileIQManager.getInstance();
        if (!MobileIQManager.getConnectEnable()) {
            // Duration 1 is Toast.LENGTH_LONG.
            Toast.makeText(this, this.getString(AppResources.StringRes.server_reset_info), 1).show();
        }
        handler.postDelayed(refreshTask, REFRESH_DELAY);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(refreshTask);
        unregisterReceiver(receiver);
        stopService(new Intent(this, TestAgentService.class));
        MobileIQApplication.getInstance().activities.remove(this);
        NetClientSession.getInstance().interruptThreads();
        if (DeviceInfo.getInstance() != null) {
            DeviceInfo.getInstance().cancelNotification();
            DeviceInfo.getInstance().stopPeriodicTask();
        }
        // Wipes the saved account preferences before the process exits, so the next launch starts
        // without them.
        getSharedPreferences("acountInfo", Context.MODE_PRIVATE).edit().clear().commit();
        System.exit(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press, not auto-repeats, opens the exit dialog; other keys return
        // false without calling super, so the activity does not handle them itself.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return showExitDialog();
        }
        return false;
    }

    @Override
    protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        // Passes the new intent to the fragment so the shown account data follows it; setIntent is
        // not called here.
        fragment.refreshAccountInfo(intent);
        Logger.log(TAG, "MainGridActivity onNewIntent");
    }

    @Override
    protected void onPause() {
        super.onPause();
        NetClientSession.getInstance().cancelNetworkCheck();
    }
}
