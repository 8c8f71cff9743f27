package com.calbelix.model;

import static org.junit.Assert.assertEquals;

import android.net.TrafficStats;

import com.calbelix.mobileiq.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrafficRecorderTest.HostCounters.class)
public class TrafficRecorderTest {

    /** The host's per-UID byte counters, which Robolectric leaves unsupported. */
    @Implements(TrafficStats.class)
    public static class HostCounters {
        static volatile long rx, tx;

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return rx;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return tx;
        }
    }

    @Test
    public void sampledAppTrafficIsKeptInTheMonthFileAndANewRecorderGoesOnFromIt() throws Exception {
        TestApp.start().stop();
        HostCounters.rx = 5000;
        HostCounters.tx = 1000;
        TrafficRecorder recorder = new TrafficRecorder();
        recorder.start2(RuntimeEnvironment.getApplication());
        // traffic before the start is not counted; the web counter's part is not the app's
        HostCounters.rx = 5800;
        HostCounters.tx = 1400;
        recorder.addRxBytes(200);
        for (int i = 0; i < 100 && recorder.getMobileAppBytes() + recorder.getWifiAppBytes() != 1000; i++) {
            Thread.sleep(100);
        }
        recorder.stop();
        assertEquals(1000, recorder.getMobileAppBytes() + recorder.getWifiAppBytes());

        TrafficRecorder next = new TrafficRecorder();
        next.start2(RuntimeEnvironment.getApplication());
        next.stop();
        assertEquals(1000, next.getMobileAppBytes() + next.getWifiAppBytes());
        assertEquals(1000, next.getDayMobileAppBytes() + next.getDayWifiAppBytes());
    }
}
