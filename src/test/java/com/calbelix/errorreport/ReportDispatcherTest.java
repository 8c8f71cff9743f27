package com.calbelix.errorreport;

import static org.junit.Assert.assertTrue;

import com.calbelix.agent.settings.ServerConfig;
import com.calbelix.apn.ByteFormatter;
import com.calbelix.model.DeviceInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReportDispatcherTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void postsAMultipartReportWithItsAttachment() throws Exception {
        final BlockingQueue<String> posts = new LinkedBlockingQueue<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/reportErrorInfo", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                posts.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                        + "\n" + ByteFormatter.readAsString(exchange.getRequestBody()));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
        try {
            DeviceInfo.getInstance().init(RuntimeEnvironment.getApplication());
            ServerConfig.getInstance().setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort());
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

            String post = posts.poll(10, TimeUnit.SECONDS);
            for (int i = 0; i < 3 && !post.contains("SpeedTest"); i++) {
                post += posts.poll(10, TimeUnit.SECONDS);
            }
            assertTrue(post, post.startsWith("POST multipart/form-data"));
            assertTrue(post, post.contains("name=\"errorInfo\""));
            // an entry without attachments goes too; file names are comma-separated
            assertTrue(post, post.contains("\"name\":\"Login\""));
            assertTrue(post, post.contains("\"attachment\":\"speedtest.log,trace.log\""));
            assertTrue(post, post.contains("filename=\"" + log.getPath() + "\""));
            assertTrue(post, post.contains("download stalled at 40%"));
        } finally {
            ReportDispatcher.getInstance().stop();
            server.stop(0);
        }
    }
}
