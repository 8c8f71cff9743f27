/*
 * Holds one process-wide partial wake lock behind a lazily created singleton. initPowerManager
 * must run before the first setHeld, because setHeld builds the lock from the stored PowerManager
 * on first use. The lock is not reference counted, so one release undoes any number of acquires.
 */
package com.calbelix.libagent.core;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockManager {

    /** Tag */
    public static final String TAG = WakeLockManager.class.getSimpleName();
    /** 单例 */
    private static WakeLockManager instance;
    /** 唤醒锁 */
    private PowerManager.WakeLock wakeLock;
    /** 电源管理类 */
    private PowerManager powerManager;
    
    private WakeLockManager() {
        
    }
    
    /**
     * 获取单例
     * 
     * @return 单例
     */
    public static WakeLockManager getInstance() {
        if (instance == null) {
            instance = new WakeLockManager();
        }
        return instance;
    }
    
    /**
     * 预留的初始化方法，当前不做任何事
     * 
     * @param context 上下文
     */
    public void init(Context context) {
    }
    
    /**
     * 获取或释放唤醒锁
     * 
     * @param isHeld true 释放唤醒锁，否则获取唤醒锁
     */
    public void setHeld(boolean isHeld) {
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.setReferenceCounted(false);
        }
        if (isHeld) {
            if (wakeLock.isHeld()) { // 如果已经被获取了，就释放掉
                wakeLock.release();
            }
        }
        else {
            wakeLock.acquire();
        }
    }
    
    /**
     * 初始化电源管理类
     * 
     * @param context 上下文
     */
    public void initPowerManager(Context context) {
        // The first context passed wins; later calls keep the existing PowerManager.
        if (this.powerManager == null) {
            this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        }
    }
    
}
