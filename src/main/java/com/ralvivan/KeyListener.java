/*
 * Defines the start, stop and isStarted contract that the key listeners share, and the callback
 * they report key broadcasts to. A true return from onKeyEvent tells the listener to stop further
 * delivery of that event.
 */
package com.ralvivan;

import android.view.KeyEvent;

public interface KeyListener {


    interface KeyEventCallback {

        /**
         * 按键动作通知
         *
         * @return true 该事件终止传播，false否则
         */
        boolean onKeyEvent(int keyCode, int action, int repeatCount,
                           int metaState, int flags, boolean canceled);
    }

    /**
     * Adapter that routes onKeyEvent by KeyEvent action to one of three hooks. Each hook returns
     * false unless overridden, so a subclass consumes only the actions it handles, and any other
     * action value returns false.
     */
    abstract class KeyEventDispatcher implements KeyEventCallback {

        @Override
        public final boolean onKeyEvent(int keyCode, int action, int repeatCount,
                                        int metaState, int flags, boolean canceled) {
            final boolean ret;
            switch (action) {
                case KeyEvent.ACTION_DOWN:
                    ret = onActionDown(keyCode, repeatCount, metaState, flags, canceled);
                    break;
                case KeyEvent.ACTION_UP:
                    ret = onActionUp(keyCode, repeatCount, metaState, flags, canceled);
                    break;
                case KeyEvent.ACTION_MULTIPLE:
                    ret = onActionMultiple(keyCode, repeatCount, metaState, flags, canceled);
                    break;
                default:
                    ret = false;

            }
            return ret;
        }

        public boolean onActionDown(int keyCode, int repeatCount,
                                    int metaState, int flags, boolean canceled) {
            return false;
        }

        public boolean onActionUp(int keyCode, int repeatCount,
                                  int metaState, int flags, boolean canceled) {
            return false;
        }

        public boolean onActionMultiple(int keyCode, int repeatCount,
                                        int metaState, int flags, boolean canceled) {
            return false;
        }

    }


    void start();

    void stop();

    boolean isStarted();


}
