package com.calbelix.mobileiq.app.assisttest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Bundle;

import com.calbelix.mobileiq.TestApp;
import com.calbelix.mobileiq.app.Dispatcher;
import com.calbelix.stubs.ManagementServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestModelTest {

    @Test
    public void reportsThroughputAgainstTheSubscribedBandwidthInBits() throws Exception {
        ManagementServer server = TestApp.start();
        try {
            TestApp.connect();
            RuntimeEnvironment.getApplication().getSharedPreferences("acountInfo", 0).edit().putString("bandWidth", "100M").commit();
            final BlockingQueue<Bundle> finished = new LinkedBlockingQueue<Bundle>();
            SpeedTestModel model = new SpeedTestModel();
            model.setReceiver(new Dispatcher.EventReceiver() {
                @Override
                public void onSuccess(int event, Bundle data) {
                    if (event == 11) {
                        finished.add(data);
                    }
                }

                @Override
                public void onFailure(int event, Bundle data) {
                }

                @Override
                public void onProgress(int event, Bundle data) {
                }

                @Override
                public void onCancel(int event, Bundle data) {
                }
            });
            model.begin();
            Bundle done = TestApp.await(finished, 60);
            assertNotNull(done);
            assertNotNull(done.getString("key_test_serial_id"));
            JSONObject result = server.received("/reportWebTestResult").get(0).getJSONObject("result");
            long upBits = result.getLong("uploadThroughput") * 8;
            long downBits = result.getLong("downloadThroughput") * 8;
            assertEquals(upBits * 100 / 100000000L, result.getLong("uploadRatio"));
            assertEquals(downBits * 100 / 100000000L, result.getLong("downloadRatio"));
            // The server's webSpeedInvalidPercent is 10: under 10 Mbit/s of upload is invalid.
            assertEquals(upBits < 10000000L, result.getBoolean("invalidMark"));
        } finally {
            server.stop();
        }
    }
}
