/*
 * Gives access to per-key shortcut monitors for the keys in ShortcutKey; ShortcutKeyMonitorImpl
 * creates the monitors and lists the supported keys. A caller gets a monitor for a key, calls
 * reset with a context, listener and handler, then startListen and later stopListen. A listener
 * either implements onKey directly or extends ShortcutKeyListenerHelper, which splits events by
 * action.
 */
package com.ralvivan.support.openapi;

import android.content.Context;
import android.os.Handler;

import com.ralvivan.ShortcutKeyMonitorImpl;

/**
 * 快捷键管理系统<br>
 */
public final class StKeyManager {

    private StKeyManager() {

    }

    /**
     * 各快捷功能键实体<br>
     */
    public abstract static class ShortcutKeyMonitor {
        /**
         * 快捷键回调接口<br>
         */
        public static abstract class ShortcutKeyListener {
            /**
             * 快捷键回调接口<br>
             */
            public static abstract class ShortcutKeyListenerHelper extends ShortcutKeyListener {
                /**
                 * Routes events by keyAction: 0 goes to onKeyDown, 1 to onKeyUp and 2 to
                 * onKeyMultiple, and any other value is dropped. The method is final, so helper
                 * subclasses override only those three hooks, each of which does nothing by
                 * default.
                 */
                public final void onKey(int sequence, int keyAction, int keyCodeEvent, int repeatCount, int operationMetaState, boolean monitorState) {
                    switch (keyAction) {
                        case 0:
                            onKeyDown(sequence, keyCodeEvent, repeatCount, operationMetaState, monitorState);
                            break;
                        case 1:
                            onKeyUp(sequence, keyCodeEvent, repeatCount, operationMetaState, monitorState);
                            break;
                        case 2:
                            onKeyMultiple(sequence, keyCodeEvent, repeatCount, operationMetaState, monitorState);
                            break;

                        default:
                            break;
                    }
                }

                public void onKeyDown(int sequence, int keyCodeEvent, int repeatCount, int operationMetaState, boolean monitorState) {
                }

                public void onKeyMultiple(int sequence, int keyCodeEvent, int repeatCount, int operationMetaState, boolean monitorState) {
                }

                public void onKeyUp(int sequence, int keyCodeEvent, int repeatCount, int operationMetaState, boolean monitorState) {
                }
            }

            /**
             * 当键按下时调用
             *
             * @param sequence            要监听的快捷键流水号
             * @param keyAction           键动作
             * @param keyCodeEvent        键行为
             * @param repeatCount         动作重复次数
             * @param operationMetaState  键的元状态
             * @param monitorState        相关监听状态
             */
            public abstract void onKey(int sequence, int keyAction, int keyCodeEvent, int repeatCount, int operationMetaState, boolean monitorState);
        }

        /**
         * Constructing anything other than a ShortcutKeyMonitorImpl fails with IllegalAccessError,
         * so user code has to obtain monitors through getInstanceOfShortcutKeyMonitor.
         */
        protected ShortcutKeyMonitor() {
            if (!(this instanceof ShortcutKeyMonitorImpl))
                throw new IllegalAccessError();
        }

        public abstract boolean isListening();

        /**
         * 重新设置<br>
         *
         * @param context  键响应应用的上下文
         * @param listener 快捷按键监听器
         * @param handler  回调所在的处理器执行线程
         */
        public abstract void reset(final Context context, final ShortcutKeyListener listener, final Handler handler);

        /**
         * 启动监听<br>
         *
         * @return true, 监听启动成功
         * @note 当前实体必须被重置设置相关回调执行性质
         */
        public abstract boolean startListen();

        /**
         * 停止监听
         *
         * @return true, 监听停止成功
         */
        public abstract boolean stopListen();

    }

    public static enum ShortcutKey {
        Scan, F1, F2;

        /**
         * The list comes from ShortcutKeyMonitorImpl rather than from values().
         */
        public static ShortcutKey[] getAvailableShortcutKeys() {
            return ShortcutKeyMonitorImpl.getSupportedKeys();
        }
    }

    /**
     * How monitors are created and reused for each key is left to
     * ShortcutKeyMonitorImpl.getInstance.
     */
    public static ShortcutKeyMonitor getInstanceOfShortcutKeyMonitor(final ShortcutKey sc) {
        return ShortcutKeyMonitorImpl.getInstance(sc);
    }
}
