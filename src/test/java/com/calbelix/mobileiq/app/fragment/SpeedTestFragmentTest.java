package com.calbelix.mobileiq.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.calbelix.apn.ByteFormatter;
import com.calbelix.mobileiq.AppResources.IdRes;
import com.calbelix.mobileiq.AppResources.StringRes;
import com.calbelix.mobileiq.TestApp;
import com.calbelix.mobileiq.app.activity.SpeedTestActivity;
import com.calbelix.mobileiq.app.activity.WifiDiagnosisActivity;
import com.calbelix.mobileiq.config2.AgentConfig;
import com.calbelix.mobileiq.strategy.StrategyManager;
import com.calbelix.stubs.ManagementServer;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The speed-test screen as a user runs it: the start button, the mobile-data warning, the results. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SpeedTestFragmentTest {

    private ManagementServer server;
    private Activity activity;

    @After
    public void stop() {
        server.stop();
    }

    /** Opens the screen and presses start; the emulator's network is mobile, so the warning is confirmed. */
    private void startTest() throws Exception {
        activity = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
        activity.findViewById(IdRes.test_control_btn).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(StringRes.calbelix_test_traffic), Shadows.shadowOf(warning).getMessage());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds, a minute at most. */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    @Test
    public void runFromTheButtonShowsTheMeasuredValuesAndReportsThem() throws Exception {
        server = TestApp.start();
        TestApp.connect();
        RuntimeEnvironment.getApplication().getSharedPreferences("acountInfo", 0).edit().putString("bandWidth", "100M").commit();
        startTest();
        await(() -> activity.findViewById(IdRes.test_serial_id).getVisibility() == View.VISIBLE);

        JSONObject report = server.received("/reportWebTestResult").get(0);
        JSONObject result = report.getJSONObject("result");
        assertEquals(1000, report.getInt("testType"));
        assertTrue(text(IdRes.test_serial_id).endsWith(String.format("%08d", report.getLong("resultId"))));
        assertEquals(StrategyManager.formatStrategy.format(result.getLong("uploadThroughput") * 8), text(IdRes.uploadValue));
        long download = result.getLong("downloadThroughput") * 8;
        assertEquals(StrategyManager.formatStrategy.format(download), text(IdRes.downValue));
        assertEquals(result.getInt("lossPercent") + "%", text(IdRes.packetLoss));
        assertNotEquals("-", text(IdRes.delayValue));
        assertEquals(ByteFormatter.formatRate(download, true, false), text(IdRes.band_width_real));
        assertEquals(String.format("%.2f%%", download * 100.0 / 100000000L), text(IdRes.compliance_rate));
    }

    @Test
    public void stopDuringARunCancelsIt() throws Exception {
        server = TestApp.start();
        // transfers big enough to still run when stop is pressed
        server.mobileIq.getJSONObject("speedtest").put("uploadSizeLow", 4000000).put("uploadSizeHigh", 4000000)
                .put("downloadSizeLow", 4000000).put("downloadSizeHigh", 4000000);
        TestApp.connect();
        startTest();
        await(() -> text(IdRes.uploadValue).matches("[0-9].*"));
        activity.findViewById(IdRes.test_control_btn).performClick();
        await(() -> text(IdRes.test_control_btn).equals(activity.getString(StringRes.begin_test)));

        assertEquals(activity.getString(StringRes.begin_test), text(IdRes.test_control_btn));
        assertEquals(activity.getString(StringRes.speed_test_cancel), ShadowToast.getTextOfLatestToast());
        assertEquals("-", text(IdRes.uploadValue));
        Thread.sleep(2000);
        ShadowLooper.idleMainLooper();
        assertEquals("-", text(IdRes.downValue));
        assertTrue(server.received("/reportWebTestResult").isEmpty());
    }

    @Test
    public void withNoReferenceServerTheDialogLeadsToDiagnosis() throws Exception {
        server = TestApp.start();
        // as in a process that never reached the server: earlier tests in this sandbox left some
        AgentConfig.getInstance().updateSettings(new JSONObject().put("referenceAgents", new JSONArray()));
        server.stop();
        startTest();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != warning);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(StringRes.calbelix_geting_refers_failed_diag), Shadows.shadowOf(failed).getMessage());
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(WifiDiagnosisActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
