package com.calbelix.mobileiq.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.calbelix.apn.ByteFormatter;
import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.TestApp;
import com.calbelix.stubs.ManagementServer;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoTestActivityTest {

    @Test
    public void endsWithTheMeasuredSpeedAndTheReportIdAndBackClosesItWhileTheBarMoves() throws Exception {
        ManagementServer server = TestApp.start();
        // the first frame can't be had from the server, as when it can't be reached: nothing may be left uncaught
        final List<Throwable> uncaught = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            server.putMedia("fullhd.mp4", new byte[1024 * 1024]);
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://" + server.getAddress() + "/media/fullhd.mp4",
                    new HashMap<String, String>()), new RuntimeException("setDataSource failed"));
            TestApp.connect();
            ActivityController<VideoTestActivity> screen = Robolectric.buildActivity(VideoTestActivity.class).setup();
            Activity activity = screen.get();
            activity.findViewById(R.id.speed_test_btn).performClick();
            TextView serial = (TextView) activity.findViewById(R.id.serial_id_result);
            for (int i = 0; i < 300 && "-".equals(serial.getText().toString()); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(100);
            }
            JSONObject report = server.received("/reportWebTestResult").get(0);
            assertEquals(19, report.getInt("testType"));
            assertTrue(report.getString("destName").endsWith("/media/fullhd.mp4"));
            assertEquals(ByteFormatter.formatSerialId(true, 1000, report.getLong("resultId")), serial.getText().toString());
            long speed = report.getJSONObject("result").getLong("playThroughput");
            assertTrue(speed > 0);
            assertTrue(((TextView) activity.findViewById(R.id.test_result_description)).getText().toString()
                    .contains(ByteFormatter.formatSpeed(speed, true, false)));

            // Back while the result bar still moves: the screen closes, its frames go on harmlessly
            activity.findViewById(R.id.calbelix_btn_back).performClick();
            assertTrue(activity.isFinishing());
            screen.pause().stop().destroy();
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            assertEquals("[]", uncaught.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
            server.stop();
        }
    }
}
