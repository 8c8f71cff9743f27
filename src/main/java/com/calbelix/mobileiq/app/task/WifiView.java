package com.calbelix.mobileiq.app.task;

import android.net.wifi.WifiManager;

import com.calbelix.mobileiq.app.LifecycleObserver;

/**
 * This interface extends BaseView and LifecycleObserver to provide a Wi-Fi view.
 */
public interface WifiView extends BaseView, LifecycleObserver {

    /**
     * Binds the given WifiManager to the Wi-Fi view.
     *
     * @param manager the WifiManager to be bound
     */
    void bindWifi(WifiManager manager);

    /**
     * Meaningful only after bindWifi has supplied a WifiManager.
     */
    boolean isWifiEnabled();
}
