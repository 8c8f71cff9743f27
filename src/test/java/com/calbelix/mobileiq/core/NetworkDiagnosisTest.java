package com.calbelix.mobileiq.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.calbelix.mobileiq.TestApp;
import com.calbelix.mobileiq.model.TaskState;
import com.calbelix.stubs.ManagementServer;

import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class NetworkDiagnosisTest {

    @Test
    public void flagsEachFailedCheckAndReportsOnceWhenHttpFails() throws Exception {
        ManagementServer server = TestApp.start();
        try {
            // No Wi-Fi lease (no IP, gateway or DNS); operator and internet answer on loopback;
            // the web site refuses.
            server.mobileIq.getJSONObject("diagnosis").put("internetWebSites", "http://127.0.0.1:1/");
            WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
            Shadows.shadowOf(wifi).setDhcpInfo(new DhcpInfo());
            TestApp.connect();
            NetworkDiagnosis diagnosis = new NetworkDiagnosis();
            BlockingQueue<JSONObject> results = TestApp.run(diagnosis);
            JSONObject result = TestApp.await(results, 60);
            assertNotNull(result);
            assertEquals(NetworkDiagnosis.DiagnosisConstants.RESULT_FAILED, result.getInt("key_result_code"));
            Bundle content = (Bundle) result.get(NetworkDiagnosis.DiagnosisConstants.KEY_RESULT_CONTENT);
            assertEquals(0x1 | 0x2 | 0x4 | 0x20, content.getInt("dgns_result"));
            TaskState state = (TaskState) content.getSerializable("diagnosis_result");
            assertEquals(false, state.isCompleted());
            assertNull(TestApp.await(results, 3));
        } finally {
            server.stop();
        }
    }
}
