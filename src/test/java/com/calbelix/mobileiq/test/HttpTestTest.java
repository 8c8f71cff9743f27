package com.calbelix.mobileiq.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calbelix.apn.ByteFormatter;
import com.calbelix.mobileiq.TestApp;
import com.calbelix.stubs.ManagementServer;

import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTestTest {

    @Test
    public void buildsARequestTheEngineRunsAndAnswersUnderTheSameId() throws Exception {
        ManagementServer server = TestApp.start();
        try {
            TestApp.connect();
            String url = "http://" + server.getAddress() + "/";
            HttpTest test = new HttpTest.Builder().setDestIp(url).buildTest();
            JSONObject parameter = test.getConfig().getJSONObject("parameter");
            assertEquals(11, parameter.getInt("testType"));
            assertEquals(test.getRunId(), parameter.getInt("testId"));
            assertEquals(30000000L, test.getTotalTime());
            assertEquals(url, test.getConfig().getJSONArray("resources").getJSONObject(0).getString("destNodeIp"));
            assertEquals(url, test.getName());

            BlockingQueue<JSONObject> results = TestApp.run(test);
            JSONObject result = TestApp.await(results, 20);
            assertNotNull(result);
            JSONObject first = result.getJSONObject("parameter").getJSONArray("results").getJSONObject(0);
            assertEquals(parameter.getInt("testId"), first.getInt("testId"));
            assertEquals(0, first.getInt("taskErrorCode"));
            JSONObject values = first.getJSONObject("resultParameter");
            assertEquals("127.0.0.1", ByteFormatter.intToIp(values.getInt("hostIpv4")));
            assertTrue(values.getLong("downloadLength") > 0 && values.getLong("firstByteTime") >= 0);
        } finally {
            server.stop();
        }
    }
}
