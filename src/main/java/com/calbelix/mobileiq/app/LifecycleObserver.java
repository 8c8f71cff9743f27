/*
 * Mirrors the activity lifecycle callbacks and pairs them with an Event enum whose codes are
 * single bits five positions apart.
 */
package com.calbelix.mobileiq.app;

import android.os.Bundle;

public interface LifecycleObserver {
    void onCreate(Bundle savedInstanceState);
    void onStart();
    void onResume();
    void onPause();
    void onStop();
    void onDestroy();

    enum Event {
        /**
         * Each code is a distinct power of two (1, 32, 1024, 32768, 1048576, 33554432), so several
         * can be OR-ed into one int mask.
         */
        ON_CREATE(1 << 0),
        ON_START(1 << 5),
        ON_RESUME(1 << 10),
        ON_PAUSE(1 << 15),
        ON_STOP(1 << 20),
        ON_DESTROY(1 << 25);

        public final int code;

        Event(int code) {
            this.code = code;
        }
    }
}
