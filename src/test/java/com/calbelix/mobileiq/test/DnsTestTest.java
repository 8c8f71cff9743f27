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
public class DnsTestTest {

    @Test
    public void resolvesTheTestDomainThroughTheEngine() throws Exception {
        ManagementServer server = TestApp.start();
        try {
            TestApp.connect();
            DnsTest test = new DnsTest.Builder().setTestDomain("localhost").buildTest();
            BlockingQueue<JSONObject> results = TestApp.run(test);
            JSONObject result = TestApp.await(results, 20);
            assertNotNull(result);
            JSONObject first = result.getJSONObject("parameter").getJSONArray("results").getJSONObject(0);
            assertEquals(5, first.getInt("testType"));
            assertEquals(0, first.getInt("taskErrorCode"));
            JSONObject values = first.getJSONObject("resultParameter");
            assertTrue(values.getLong("resolveTime") >= 0);
            assertEquals("127.0.0.1", ByteFormatter.intToIp(values.getInt("hostIpv4")));
        } finally {
            server.stop();
        }
    }
}
