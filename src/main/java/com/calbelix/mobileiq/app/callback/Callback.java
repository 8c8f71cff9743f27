package com.calbelix.mobileiq.app.callback;

import android.os.Bundle;

import com.calbelix.mobileiq.app.Dispatcher;

/**
 * Extends Dispatcher, so every callback must also implement dispatch and request; DefaultCallback
 * gives no-op versions of both.
 */
public interface Callback extends Dispatcher {
    /**
     * @param code message code
     * @param params message parameters
     */
    void onCodeMessage(int code, String params);

    /**
     * @param params parameters
     */
    void onRestore(Bundle params);

    /**
     * @param message message
     */
    void onMessage(String message);
}
