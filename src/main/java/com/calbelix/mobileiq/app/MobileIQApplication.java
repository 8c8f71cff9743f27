/*
 * Application subclass that keeps a static reference to itself and holds shared constants for
 * broadcast actions, preference keys and bundle keys. It also keeps a list of activities that
 * finishActivities can finish together. On creation it stores the instance, sets
 * MobileIQManager.skipAutoConnect and only then initializes MobileIQManager. On termination it
 * interrupts the network session's threads and resets the registration flag and the stored assist
 * message in PrefStore.
 */
package com.calbelix.mobileiq.app;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.calbelix.mobileiq.config2.NetClientSession;
import com.calbelix.mobileiq.core.PrefStore;
import com.calbelix.mobileiq.sdk.MobileIQManager;

import java.util.ArrayList;
import java.util.List;

public class MobileIQApplication extends Application {
    public static final String TAG = "MobileIQApplication";

    public static final String ACTION_CHECK_LAST_VERSION = "MOBILE_IQ_CHECK_LAST_VERSION";
    public static final String ACTION_DOWNLOAD_NEW_VERSION = "MOBILE_IQ_DOWNLOAD_NEW_VERSION";
    public static final String ACTION_SERVER_CONNECT_CHANGED = "com.calbelix.mobileiq.action.SERVER_CONNECT_CHANGED";
    public static final String ACTION_INIT_COMPLETED = "com.calbelix.mobileiq.action.MOBILEIQ_INIT_COMPLETED";
    public static final String ACTION_CHECK_NET_STATUS = "MOBILE_IQ_CHECK_NET_STATUS";

    /**
     * 1024 * 1024 * 10 = 10,485,760 bytes (10 MiB), computed as an int and widened to long.
     */
    public static final long CACHE_SIZE_BYTES = 1024 * 1024 * 10;

    public static final String PREF_AUTO_UPGRADE = "AutoUpgrade";
    public static final String PREF_IS_REGISTERED = "IsRegiste";
    public static final String PREF_IS_LOGIN_TIMEOUT = "IsLoginTimeOut";// 是否登录超时
    public static final String PREF_REMEMBER_ACCOUNT = "RememberAccount";
    public static final String PREF_ASSIST_ACCOUNT = "AssistAccount";
    public static final String PREF_ASSIST_PASSWORD = "AssistPassword";
    public static final String PREF_ASSIST_MESSAGE = "AssistMessage";

    public static final String PREF_RECHECK_NETWORK = "ReCheckNetwork";

    public static final String PREF_ALARM_INTERVAL = "AlarmInterval";
    public static final String PREF_ALARM_START_FROM_ALARM = "AlarmStartFromAlarm";
    public static final String PREF_ALARM_SLEEP = "AlarmSleep";

    public static final String KEY_UPDATE_MSG = "keyUpdateMsg";
    public static final String KEY_UPDATE_NEW_VER = "keyUpdateNewVer";
    public static final String KEY_UPDATE_AUTO = "keyUpdateAuto";
    public static final String KEY_LOGIN_USER_NAME_INFO = "keyLoginUserNameInfo";

    /**
     * Process-wide static flags; this class only gives their defaults and never changes them.
     */
    public static boolean connected = false;
    public static boolean checkingUpdate = false;

    /**
     * Set in onCreate; until then getInstance returns null.
     */
    private static MobileIQApplication instance = null;

    /**
     * This class never adds to the list; finishActivities only walks it and skips null entries.
     */
    public List<Activity> activities = new ArrayList<Activity>();

    private boolean exiting = false;

    public static MobileIQApplication getInstance() {
        return instance;
    }

    public void setExiting(boolean isExit) {
        exiting = isExit;
    }

    public void finishActivities() {
        // The first exception, from finish or from the list changing while it is walked, ends the
        // loop and leaves later activities unfinished. It is printed rather than rethrown.
        try {
            for (Activity a : activities) {
                if (a != null) {
                    a.finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isExiting() {
        return this.exiting;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before initialize, so getInstance already returns this object during that call.
        instance = this;

        // Set before initialize runs, so the flag is already in place for the whole call.
        MobileIQManager.skipAutoConnect = true;

        MobileIQManager.initialize(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.i(TAG, "onTerminate");
        // The session's threads are interrupted first, then the registration flag and the assist
        // message are reset in PrefStore.
        NetClientSession.getInstance().interruptThreads();

        PrefStore.getInstance().putBoolean(MobileIQApplication.PREF_IS_REGISTERED, false);

        // 清空消息
        PrefStore.getInstance().putString(MobileIQApplication.PREF_ASSIST_MESSAGE, "");
    }
}
