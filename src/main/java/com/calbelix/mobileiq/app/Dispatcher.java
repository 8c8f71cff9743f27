/*
 * Declares two paths: request returns an object chosen by an int code, while dispatch reports
 * outcomes later through EventReceiver callbacks tagged with a session id.
 */
package com.calbelix.mobileiq.app;

import android.os.Bundle;

public interface Dispatcher {
    Object request(int what, Bundle input);
    void dispatch(EventReceiver receiver, int sessionId, Bundle input);

    interface EventReceiver {
        void onSuccess(int sessionId, Bundle output);
        void onFailure(int sessionId, Bundle output);
        void onProgress(int sessionId, Bundle output);
        void onCancel(int sessionId, Bundle output);
    }
}
