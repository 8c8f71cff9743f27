package com.calbelix.errorreport;

import static org.junit.Assert.assertEquals;

import com.calbelix.mobileiq.TestApp;
import com.calbelix.stubs.ManagementServer;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportDispatcherTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void reportsWithTheirAttachmentsReachTheServerTheAppIsConnectedTo() throws Exception {
        ManagementServer server = TestApp.start();
        try {
            TestApp.connect();
            File log = dir.newFile("speedtest.log");
            FileWriter writer = new FileWriter(log);
            writer.write("download stalled at 40%");
            writer.close();
            File trace = dir.newFile("trace.log");

            LogEntry plain = LogEntry.create();
            plain.setName("Login");
            LogEntry entry = LogEntry.create();
            entry.setName("SpeedTest");
            entry.setLevel(LogLevel.ERROR);
            entry.setAttachments(Arrays.asList(log.getPath(), trace.getPath()));
            ReportDispatcher.getInstance().start();
            ReportDispatcher.getInstance().enqueue(plain);
            ReportDispatcher.getInstance().enqueue(entry);

            List<JSONObject> received = server.received("/reportErrorInfo");
            for (int i = 0; i < 100 && received.size() < 2; i++) {
                Thread.sleep(100);
                received = server.received("/reportErrorInfo");
            }
            // an entry without attachments goes too; file names are comma-separated
            assertEquals("Login", received.get(0).getString("name"));
            JSONObject sent = received.get(1);
            assertEquals("SpeedTest", sent.getString("name"));
            assertEquals("ERROR", sent.getString("level"));
            assertEquals("speedtest.log,trace.log", sent.getString("attachment"));
            assertEquals("download stalled at 40%", sent.getJSONObject("files").getString(log.getPath()));
        } finally {
            ReportDispatcher.getInstance().stop();
            server.stop();
        }
    }
}
