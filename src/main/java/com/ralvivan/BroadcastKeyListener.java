/*
 * Registers a broadcast receiver for one hardware key and forwards only that key's broadcasts to a
 * KeyEventCallback. A static table is built once when the class loads. It maps each key code
 * usable on the current model and Android level to the broadcast action that carries it. create
 * looks the code up there, and the constructor builds an IntentFilter for that action with the
 * caller's priority. start registers the receiver and stop unregisters it. When the callback
 * returns true for an ordered broadcast, the broadcast is aborted so lower-priority receivers do
 * not get it.
 */
package com.ralvivan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import com.ralvivan.support.util.SenterLog;

import java.nio.channels.IllegalSelectorException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class BroadcastKeyListener implements KeyListener {

    private static final String TAG = "HardKeyListener";

    static final String ACTION_KEYEVENT =
            "com.ralvivan.intent.action.broadcast.keyevent";

    static final String ACTION_KEYEVENT_SCAN =
            "com.ralvivan.intent.action.broadcast.keyevent.scan";
    static final String ACTION_KEYEVENT_F1 =
            "com.ralvivan.intent.action.broadcast.keyevent.f1";
    static final String ACTION_KEYEVENT_F2 =
            "com.ralvivan.intent.action.broadcast.keyevent.f2";

    /**
     * Key code to action name for the current model; any code missing here is rejected by create.
     * It is filled in the static block and wrapped read-only, so it does not change after class
     * initialization.
     */
    private final static Map<Integer, String> KEY_ACTIONS;

    static {

        final Map<Integer, String> keyActions = new HashMap<Integer, String>();

        for (HardKey key : HardKey.values()) {
            switch (DeviceManager.getInstance().getModel()) {
                case ST306B:
                case ST307:
                case ST317:
                case ST327:
                case ST907:
                case ST917: {
                    // Below API 22 each supported key maps to the generic ACTION_KEYEVENT, so the
                    // receiver has to tell keys apart by the keyCode extra. From API 22 on, only
                    // F1 and F2 get a dedicated action; Scan, F3 and Rfid stay unmapped, and
                    // create rejects them.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                        if (key.isSupported())
                            keyActions.put(key.getCode(), ACTION_KEYEVENT);
                    } else {
                        if (key.isSupported()) {
                            switch (key) {
                                case Scan:
                                    break;
                                case F1:
                                    keyActions.put(key.getCode(), ACTION_KEYEVENT_F1);
                                    break;
                                case F2:
                                    keyActions.put(key.getCode(), ACTION_KEYEVENT_F2);
                                    break;
                                case F3:
                                    break;
                                case Rfid:
                                    break;

                            }
                        }
                    }
                    break;
                }
                case ST908:
                case Unknown: {
                    // ST908 and unknown models give Scan, F1 and F2 their own actions; F3 and Rfid
                    // are left out.
                    if (key.isSupported()) {
                        switch (key) {
                            case Scan:
                                keyActions.put(key.getCode(), ACTION_KEYEVENT_SCAN);
                                break;
                            case F1:
                                keyActions.put(key.getCode(), ACTION_KEYEVENT_F1);
                                break;
                            case F2:
                                keyActions.put(key.getCode(), ACTION_KEYEVENT_F2);
                                break;
                            case F3:
                                break;
                            case Rfid:
                                break;

                        }
                    }
                    break;
                }
                // For any other model this throws during class initialization, so the first use of
                // the class fails with an ExceptionInInitializerError.
                default:
                    throw new IllegalSelectorException();
            }
        }

        KEY_ACTIONS = Collections.unmodifiableMap(keyActions);
    }

    /**
     * When extraFilter is set, both filters share this one receiver, so the single
     * unregisterReceiver call in stop removes both registrations.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            //防止其他按键触发回调的监听
            int keyCode = intent
                    .getIntExtra("keyCode", 0);
            // Missing extras default to 0 or false, so a broadcast without an action extra reaches
            // the callback as 0, which is KeyEvent.ACTION_DOWN.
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

            final int keyCodeFromIntent = keyCode;
            // The generic action carries several keys, so broadcasts for any other code return
            // here before the callback runs.
            if (BroadcastKeyListener.this.keyCode != keyCodeFromIntent)
                return;

            // A true result consumes the event, but only an ordered broadcast can be aborted; for
            // a normal broadcast the result has no effect.
            if (BroadcastKeyListener.this.callback.onKeyEvent(keyCodeFromIntent, action, repeatCount, metaState, flags, canceled)) {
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
    /**
     * Non-null only on ST908, where the receiver also listens on the generic ACTION_KEYEVENT at
     * the same priority; the keyCode check in onReceive still narrows it to this key.
     */
    private final IntentFilter extraFilter;
    private final Context context;
    private final int keyCode;
    private final KeyEventCallback callback;
    private final Handler handler;
    private boolean started = false;

    /**
     * Throws IllegalArgumentException for a null context or callback and for a code absent from
     * KEY_ACTIONS. Otherwise it builds the listener for the mapped action; for example, on ST908
     * F1's code maps to ACTION_KEYEVENT_F1.
     */
    public static BroadcastKeyListener create(final Context context, final int keyCode,
                                              final int priority,
                                              final KeyEventCallback callback, final Handler handler) {
        if (context == null)
            throw new IllegalArgumentException();
        if (callback == null)
            throw new IllegalArgumentException();
        if (!KEY_ACTIONS.containsKey(keyCode))

            throw new IllegalArgumentException();
        return createWithAction(context, KEY_ACTIONS.get(keyCode), keyCode,
                priority, callback, handler);
    }


    public static BroadcastKeyListener createForScan(final Context context,
                                                     final int priority, final KeyEventCallback callback, final Handler handler) {
        if (context == null)
            throw new IllegalArgumentException();
        if (callback == null)
            throw new IllegalArgumentException();
        // Scan must have a code on this model. Even when it does, create still throws
        // IllegalArgumentException where Scan is not in KEY_ACTIONS, as on ST317 from API 22.
        if (!HardKey.Scan.isSupported())
            throw new IllegalStateException();
        return create(context, HardKey.Scan.getCode(), priority, callback,
                handler);
    }

    /**
     * Only reached through createWithAction, which has already checked the arguments; the checks
     * here would throw NullPointerException instead.
     */
    private BroadcastKeyListener(final Context context, final String action, final int keyCode,
                                 final int priority, final KeyEventCallback callback, final Handler handler) {

        if (context == null)
            throw new NullPointerException();
        if (action == null)
            throw new NullPointerException();

        this.context = context;
        this.keyCode = keyCode;
        this.filter = new IntentFilter(action);
        this.filter.setPriority(priority);
        if (DeviceManager.getInstance().getModel() == DeviceManager.ProductModel.ST908) {
            extraFilter = new IntentFilter(ACTION_KEYEVENT);
            extraFilter.setPriority(priority);
        } else {
            extraFilter = null;
        }
        this.callback = callback;
        this.handler = handler;

    }

    private static BroadcastKeyListener createWithAction(
            final Context context, final String action, final int keyCode,
            final int priority, final KeyEventCallback callback, final Handler handler) {
        if (context == null)
            throw new IllegalArgumentException();
        if (action == null)
            throw new IllegalArgumentException();
        if (callback == null)
            throw new IllegalArgumentException();
        return new BroadcastKeyListener(context, action, keyCode, priority,
                callback, handler);
    }

    @Override
    public final void start() {
        if (handler != null) {
            // A handler whose looper thread has ended could not deliver broadcasts, so start
            // refuses it before registering anything.
            if (!handler.getLooper().getThread().isAlive())
                throw new IllegalStateException();
        }
        context.registerReceiver(receiver, filter, null, handler);
        if (extraFilter != null)
            context.registerReceiver(receiver, extraFilter, null, handler);
        started = true;
    }

    @Override
    public final void stop() {
        // Android's unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so stop must follow a successful start.
        context.unregisterReceiver(receiver);
        started = false;
    }

    @Override
    public boolean isStarted() {
        return started;
    }


}
