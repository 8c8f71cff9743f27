package com.calbelix.model;

import static org.junit.Assert.assertEquals;

import android.net.TrafficStats;

import com.calbelix.mobileiq.TestApp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrafficRecorderTest.HostCounters.class)
public class TrafficRecorderTest {

    /** The host's per-UID byte counters, which Robolectric leaves unsupported (-1). */
    @Implements(TrafficStats.class)
    public static class HostCounters extends ShadowTrafficStats {
        public static final Map<Integer, Long> rx = new ConcurrentHashMap<Integer, Long>();
        public static final Map<Integer, Long> tx = new ConcurrentHashMap<Integer, Long>();

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return rx.containsKey(uid) ? rx.get(uid) : -1;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return tx.containsKey(uid) ? tx.get(uid) : -1;
        }
    }

    @Test
    public void sampledAppTrafficIsKeptInTheMonthFileAndANewRecorderGoesOnFromIt() throws Exception {
        TestApp.start().stop();
        int uid = RuntimeEnvironment.getApplication().getApplicationInfo().uid;
        HostCounters.rx.put(uid, 5000L);
        HostCounters.tx.put(uid, 1000L);
        TrafficRecorder recorder = new TrafficRecorder();
        recorder.start(RuntimeEnvironment.getApplication());
        // traffic before the start is not counted; the web counter's part is not the app's
        HostCounters.rx.put(uid, 5800L);
        HostCounters.tx.put(uid, 1400L);
        recorder.addRxBytes(200);
        for (int i = 0; i < 100 && recorder.getMobileAppBytes() + recorder.getWifiAppBytes() != 1000; i++) {
            Thread.sleep(100);
        }
        recorder.stop();
        assertEquals(1000, recorder.getMobileAppBytes() + recorder.getWifiAppBytes());

        TrafficRecorder next = new TrafficRecorder();
        next.start(RuntimeEnvironment.getApplication());
        next.stop();
        assertEquals(1000, next.getMobileAppBytes() + next.getWifiAppBytes());
        assertEquals(1000, next.getDayMobileAppBytes() + next.getDayWifiAppBytes());
    }
}
