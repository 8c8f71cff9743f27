/*
 * Registers one broadcast receiver for every hardware-key action the current device model uses and
 * hands each broadcast to a KeyEventCallback without checking its key code. The constructor picks
 * the actions by model, start registers the filter and stop unregisters it. A true result from the
 * callback aborts an ordered broadcast, so lower-priority receivers do not get it.
 */
package com.ralvivan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.ralvivan.support.util.SenterLog;

import java.nio.channels.IllegalSelectorException;

/**
 * 接收当前型号所有硬件按键广播的键盘监听，不按键值过滤
 */
public class CompatKeyListener implements KeyListener {

    private static final String TAG = "HardKeyListenerCompatible";

    static final String ACTION_KEYEVENT =
            "com.ralvivan.intent.action.broadcast.keyevent";

    static final String ACTION_KEYEVENT_SCAN =
            "com.ralvivan.intent.action.broadcast.keyevent.scan";

    static final String ACTION_KEYEVENT_F1 =
            "com.ralvivan.intent.action.broadcast.keyevent.f1";

    static final String ACTION_KEYEVENT_F2 =
            "com.ralvivan.intent.action.broadcast.keyevent.f2";

    /**
     * Unlike BroadcastKeyListener, no key-code check is made, so the callback gets every key on
     * these actions and must sort them itself. Missing extras read as 0 or false.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            int keyCode = intent
                    .getIntExtra("keyCode", 0);
            int action = intent.getIntExtra(
                    "action", 0);
            int repeatCount = intent.getIntExtra(
                    "repeatCount", 0);
            int metaState = intent.getIntExtra(
                    "metaState", 0);
            int flags = intent
                    .getIntExtra("flags", 0);
            boolean canceled = intent.getBooleanExtra("canceled", false);
            if (SenterLog.isEnabled()) {
                SenterLog.verbose(TAG, "onReceive: Intent:action:" + intent.getAction());
            }
            if (SenterLog.isEnabled()) {
                SenterLog.verbose(TAG,
                        "onReceive: action:" + action + " keycode:" + keyCode + " repeatCount:" + repeatCount + " metaState:" + metaState + " flags:" + flags + " canceled:" + canceled);
            }
            // Only ordered broadcasts can be aborted; for a normal broadcast a true result has no
            // effect.
            if (CompatKeyListener.this.callback.onKeyEvent(keyCode, action, repeatCount, metaState, flags, canceled)) {
                if (isOrderedBroadcast()) {
                    SenterLog.verbose(TAG, "abortBroadcast");
                    abortBroadcast();
                }
            } else {
                SenterLog.verbose(TAG, "no abortBroadcast");
            }
        }

    };

    private final IntentFilter filter;
    private final Context context;
    private final KeyEventCallback callback;
    private final Handler handler;
    private boolean started = false;

    /**
     * The callback is not checked here; create checks it and is the only caller.
     */
    private CompatKeyListener(final Context context,
                              final int priority, final KeyEventCallback callback, final Handler handler) {

        if (context == null)
            throw new NullPointerException();

        this.context = context;
        this.filter = new IntentFilter();
        this.callback = callback;
        this.handler = handler;
        // Unknown is not listed, so unlike BroadcastKeyListener this throws
        // IllegalSelectorException on unknown models, as it does for any other model not named
        // here.
        switch (DeviceManager.getInstance().getModel()) {
            case ST306B:
            case ST307:
            case ST317:
            case ST327:
            case ST907:
            case ST917: {
                // These models use the one generic action for all keys, and the priority is set
                // only once an action is chosen.
                this.filter.addAction(ACTION_KEYEVENT);
                this.filter.setPriority(priority);
                break;
            }
            // ST908 gets the three dedicated actions but not the generic one.
            case ST908: {
                this.filter.addAction(ACTION_KEYEVENT_F1);
                this.filter.addAction(ACTION_KEYEVENT_F2);
                this.filter.addAction(ACTION_KEYEVENT_SCAN);
                this.filter.setPriority(priority);

                break;
            }
            default:
                throw new IllegalSelectorException();
        }
    }

    public static CompatKeyListener create(final Context context,
                                           final int priority, final KeyEventCallback callback, final Handler handler) {
        if (context == null)
            throw new IllegalArgumentException();
        if (callback == null)
            throw new IllegalArgumentException();
        return new CompatKeyListener(context, priority, callback, handler);
    }


    @Override
    public final synchronized void start() {
        if (handler != null) {
            if (!handler.getLooper().getThread().isAlive())
                throw new IllegalStateException();
        }
        context.registerReceiver(receiver, filter, null, handler);
        started = true;
    }

    @Override
    public final synchronized void stop() {
        // Android throws IllegalArgumentException if the receiver is not registered, so stop must
        // come after start.
        context.unregisterReceiver(receiver);
        started = false;
    }

    @Override
    public boolean isStarted() {
        return started;
    }


}
