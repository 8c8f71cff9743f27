package com.ralvivan.device;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Device stand-in: the device's clock. Where the SDK is hosted, SystemClock follows real time and
 * SystemClock.sleep really sleeps, as the SDK's polling loops and timeouts expect.
 */
@Implements(SystemClock.class)
public class DeviceClock extends ShadowPausedSystemClock {
    private static final long START = System.nanoTime() - 1000000000L;

    @Implementation
    protected static void sleep(long millis) {
        long end = uptimeMillis() + millis;
        boolean interrupted = false;
        for (long left = millis; left > 0; left = end - uptimeMillis()) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();
    }

    @Implementation
    protected static long uptimeMillis() {
        return elapsedRealtimeNanos() / 1000000L;
    }

    @Implementation
    protected static long elapsedRealtime() {
        return uptimeMillis();
    }

    @Implementation
    protected static long elapsedRealtimeNanos() {
        return System.nanoTime() - START;
    }
}
