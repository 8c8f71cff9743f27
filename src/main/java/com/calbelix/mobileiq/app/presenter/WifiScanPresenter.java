/*
 * While the device reports a "WiFi" network, a self-reposting runnable starts a WifiManager scan
 * and updates the controller at every collect_wireless_info_duration interval. On any other
 * network, bindWifi updates once, stops scanning, drops the manager and flushes the callback.
 * Requests pass straight to the callback. started keeps bindWifi from posting a second loop, and
 * scanning lets a pending run exit. onStop clears both but keeps the manager, so onStart can
 * restart the loop.
 */
package com.calbelix.mobileiq.app.presenter;

import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.calbelix.model.DeviceInfo;
import com.calbelix.mobileiq.app.controller.UpdatableController;
import com.calbelix.mobileiq.app.assisttest.TelephonyInfoPresenter;
import com.calbelix.mobileiq.app.task.WifiView;
import com.calbelix.mobileiq.app.callback.SimpleCallback;
import com.calbelix.mobileiq.constants.BasicInfoConstants;
import com.calbelix.mobileiq.core.StringResources;

public class WifiScanPresenter extends BasePresenter<
        SimpleCallback, UpdatableController
        > implements WifiView, BasicInfoConstants {

    public WifiScanPresenter(SimpleCallback callback) {
        super(callback, new TelephonyInfoPresenter());
    }

    @Override
    public boolean isWifiEnabled() {
        return scanning;
    }

    @Override
    protected void handleRequest(int event, Bundle data) {
        getCallback().onRestore(data);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Uses the stored manager. After stopScanning it is null, so no scan is posted and
        // scanning stays clear.
        bindWifi(wifiManager);
        // scanning mirrors started, so it is true only when bindWifi has a running loop.
        scanning = started;
    }

    @Override
    public void onStop() {
        super.onStop();
        scanning = false;
        started = false;
        getHandler().removeCallbacks(scanRunnable);
    }

    private void stopScanning() {
        scanning = false;
        started = false;
        getHandler().removeCallbacks(scanRunnable);
        wifiManager = null;
    }

    @Override
    public void bindWifi(WifiManager wifiManager) {
        DeviceInfo info = DeviceInfo.getInstance();
        String type = info.getNetworkLabel();
        if (type.equals("WiFi")) {
            // While the loop runs, a second bindWifi is ignored, even with a different manager.
            if (!started && wifiManager != null) {
                started = true;
                scanning = true;
                this.wifiManager = wifiManager;
                // The interval is read each time the loop starts; until then it stays at 1000 ms.
                scanIntervalMs = StringResources.getInteger("collect_wireless_info_duration");
                getHandler().post(scanRunnable);
            }
        } else {
            getController().update();
            // Once the manager is dropped, onStart cannot restart scanning until bindWifi is given
            // a manager again.
            stopScanning();
            getCallback().flush();
        }
    }

    private Runnable scanRunnable = new Runnable() {

        @Override
        public void run() {
            // Clearing scanning ends the loop at its next run, because that run exits without
            // reposting.
            if (!scanning) {
                return;
            }
            wifiManager.startScan();
            getController().update();
            // Reposts itself; removeCallbacks in onStop and stopScanning cancels the pending run.
            getHandler().postDelayed(this, scanIntervalMs);
        }
    };

    private WifiManager wifiManager;
    private boolean started = false;
    private boolean scanning = false;
    private int scanIntervalMs = 1000;

}
