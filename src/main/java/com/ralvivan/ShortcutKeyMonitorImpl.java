/*
 * Gives one cached shortcut-key monitor per ShortcutKey and connects it to hardware key events.
 * Before listening, reset must be called to build a BroadcastKeyListener for the key's HardKey
 * code. That listener forwards each event to the caller's ShortcutKeyListener. startListen and
 * stopListen then start and stop the listener. Which keys are supported depends on the device
 * model reported by DeviceManager.
 */
package com.ralvivan;

import android.content.Context;
import android.os.Handler;

import com.ralvivan.KeyListener.KeyEventCallback;
import com.ralvivan.support.openapi.StKeyManager;

import java.util.HashMap;

public class ShortcutKeyMonitorImpl extends StKeyManager.ShortcutKeyMonitor {

    /**
     * Holds one monitor per key for as long as the class stays loaded, so getInstance returns the
     * same object for the same key.
     */
    private static final HashMap<StKeyManager.ShortcutKey, StKeyManager.ShortcutKeyMonitor> INSTANCES = new HashMap<>();

    private BroadcastKeyListener monitor;

    /**
     * Passed as the timeout argument when reset creates the BroadcastKeyListener.
     */
    private final static int TIMEOUT_MS = 100;

    private final StKeyManager.ShortcutKey shortcutKey;

    protected ShortcutKeyMonitorImpl(StKeyManager.ShortcutKey shortcutKey) {
        if (shortcutKey == null) {
            throw new IllegalArgumentException();
        }
        this.shortcutKey = shortcutKey;
    }

    /**
     * 获取快捷按键实例
     *
     * @param shortcutKey 快捷按键
     * @return 快捷按键实例
     */
    public final static StKeyManager.ShortcutKeyMonitor getInstance(StKeyManager.ShortcutKey shortcutKey) {
        if (shortcutKey == null) {
            throw new IllegalArgumentException();
        }
        // The first call for a key creates its monitor. Later calls return the cached one.
        if (!INSTANCES.containsKey(shortcutKey)) {
            INSTANCES.put(shortcutKey, new ShortcutKeyMonitorImpl(shortcutKey));
        }
        return INSTANCES.get(shortcutKey);
    }

    /**
     * 获取支持的快捷按键（包括Scan，F1，F2），请根据实际设备确认
     *
     * @return 获取支持的快捷按键
     */
    public static StKeyManager.ShortcutKey[] getSupportedKeys() {
        StKeyManager.ShortcutKey shortcuts[] = null;
        // Only the ST908 model reports Scan, F1 and F2. Every other model gets an empty array,
        // never null.
        switch (DeviceManager.getInstance().getModel()) {
            case ST908: {
                shortcuts = new StKeyManager.ShortcutKey[]{StKeyManager.ShortcutKey.Scan, StKeyManager.ShortcutKey.F1, StKeyManager.ShortcutKey.F2};
            }
            break;
            default: {
                shortcuts = new StKeyManager.ShortcutKey[]{};
            }
        }
        return shortcuts;
    }

    /**
     * 将快捷键转换为按键代码
     *
     * @param shortcutKey 快捷键
     * @return 快捷键对应的按键代码
     */
    private static int toKeyCode(StKeyManager.ShortcutKey shortcutKey) {
        if (shortcutKey == null) {
            throw new IllegalArgumentException();
        }
        // Scan, F1 and F2 map to the matching HardKey codes. Any other ShortcutKey value throws
        // IllegalArgumentException, so reset fails for it.
        switch (shortcutKey) {
            case Scan:
                return HardKey.Scan.getCode();
            case F1:
                return HardKey.F1.getCode();
            case F2:
                return HardKey.F2.getCode();
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public boolean isListening() {
        return monitor != null && monitor.isStarted();
    }

    @Override
    public void reset(final Context context, final ShortcutKeyListener shortcutKeyListener, Handler handler) {
        // reset is refused while the listener runs. Before the first start or after stopListen, it
        // replaces the previous listener with a new one.
        if (monitor != null && monitor.isStarted()) {
            throw new IllegalStateException();
        }
        // The callback passes on the key's number, the action, the key code, the repeat count, the
        // meta state and whether the event was canceled. It always returns true.
        monitor = BroadcastKeyListener.create(context, toKeyCode(shortcutKey), TIMEOUT_MS, new KeyEventCallback() {
            @Override
            public boolean onKeyEvent(int virtualKeyCode, int originalKeyCode, int originalKeyValue, int originalKeyCode2, int originalKeyValue2, boolean bRepeated) {
                // originalKeyValue2 is not forwarded. The key's enum ordinal identifies which
                // shortcut fired.
                shortcutKeyListener.onKey(shortcutKey.ordinal(), originalKeyCode, virtualKeyCode, originalKeyValue, originalKeyCode2, bRepeated);
                return true;
            }
        }, handler);
    }

    @Override
    public boolean startListen() {
        // Returns false only when reset has never been called, because then there is nothing to
        // start.
        if (monitor == null) {
            return false;
        }
        monitor.start();
        return true;
    }

    @Override
    public boolean stopListen() {
        // Always returns true, even when no listener was ever created.
        if (monitor == null) {
            return true;
        }
        monitor.stop();
        return true;
    }
}
