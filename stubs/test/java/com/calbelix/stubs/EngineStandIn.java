package com.calbelix.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xlightweb.IWebSocketConnection;
import org.xlightweb.IWebSocketHandler;
import org.xlightweb.TextMessage;
import org.xlightweb.server.HttpServer;

/**
 * Stand-in for the native test engine's control server (see {@link ShadowAgent}): an xlightweb
 * WebSocket server on loopback (the same library as ControlSession, so the same old draft) that
 * speaks the engine's JSON control protocol. It answers each request with its "sequence": register
 * gives a session id and heartbeat interval; getSystemStatus the server connect status (connected
 * once changeIdentify brought a device id) and the tasks; createTest runs the test with plain Java
 * against its destination (DNS lookup through the system resolver, ping as InetAddress.isReachable,
 * a one-hop trace, HTTP GET timing, HTTP download for the traffic test) and pushes reportResult;
 * createSpeedTest gives a runId, then pushes reportSpeedTestStep and reportSpeedTestCompleted from a
 * real download or upload of its reference URLs; cancelTest and cancelSpeedTest stop a run. Times
 * are in µs and speeds in bytes/s, as the app reads them.
 */
public class EngineStandIn implements IWebSocketHandler {

    private final HttpServer server;
    private IWebSocketConnection connection;
    private final AtomicLong sequence = new AtomicLong();
    private final AtomicLong sessions = new AtomicLong();
    private final AtomicLong runs = new AtomicLong();
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    private final JSONArray tasks = new JSONArray();
    private final JSONArray errorReports = new JSONArray();
    private String deviceId = "";
    private JSONObject mobileStatus = new JSONObject();
    private long reportCount;
    private long lastReportTime;

    public EngineStandIn() throws IOException {
        server = new HttpServer("127.0.0.1", 0, this);
        server.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() {
        server.close();
    }

    @Override
    public void onConnect(IWebSocketConnection webSocket) {
        connection = webSocket;
    }

    @Override
    public void onDisconnect(IWebSocketConnection webSocket) {
        if (connection == webSocket) {
            connection = null;
        }
    }

    @Override
    public void onMessage(IWebSocketConnection webSocket) throws IOException {
        try {
            handle(new JSONObject(webSocket.readTextMessage().toString()));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private synchronized void send(JSONObject message) throws IOException {
        IWebSocketConnection webSocket = connection;
        if (webSocket != null && webSocket.isOpen()) {
            webSocket.writeMessage(new TextMessage(message.toString()));
        }
    }

    private void push(String method, JSONObject parameter) throws JSONException, IOException {
        send(new JSONObject().put("request", true).put("method", method)
                .put("sequence", sequence.incrementAndGet()).put("parameter", parameter));
    }

    /** Requests of the app are answered; its answers to our pushes need nothing more. */
    private void handle(JSONObject message) throws JSONException, IOException {
        if (!message.optBoolean("request")) {
            return;
        }
        String method = message.getString("method");
        final JSONObject parameter = message.optJSONObject("parameter");
        JSONObject result = new JSONObject().put("errorCode", 0);
        JSONObject reply = new JSONObject().put("request", false).put("method", method)
                .put("sequence", message.optLong("sequence")).put("result", result);
        Runnable run = null;
        if ("register".equals(method)) {
            result.put("sessionId", sessions.incrementAndGet()).put("heartbeatInterval", 30000000L);
        } else if ("changeIdentify".equals(method)) {
            deviceId = parameter.optString("deviceId");
        } else if ("reportMobileStatus".equals(method)) {
            mobileStatus = parameter.optJSONObject("status");
        } else if ("getSystemStatus".equals(method)) {
            synchronized (tasks) {
                result.put("global", new JSONObject().put("needConnect", true)
                        .put("serverConnectStatus", deviceId.isEmpty() ? 3 : 1)
                        .put("reportCount", reportCount).put("lastReportTime", lastReportTime)
                        .put("errorReports", new JSONArray().put(errorReports)));
                result.put("tasks", new JSONArray().put(new JSONArray(tasks.toString())));
            }
        } else if ("createTest".equals(method)) {
            run = new Runnable() {
                public void run() {
                    runTest(parameter);
                }
            };
        } else if ("createSpeedTest".equals(method)) {
            final long runId = runs.incrementAndGet();
            reply.put("runId", runId);
            result.put("runId", runId);
            run = new Runnable() {
                public void run() {
                    runSpeedTest(runId, parameter.optInt("testType"), parameter.optJSONObject("testParameter"));
                }
            };
        } else if ("cancelTest".equals(method)) {
            cancelled.add("test" + parameter.getJSONObject("parameter").optLong("testId"));
        } else if ("cancelSpeedTest".equals(method)) {
            cancelled.add("run" + parameter.optLong("runId"));
        }
        send(reply);
        if (run != null) {
            new Thread(run).start();
        }
    }

    private void runTest(JSONObject config) {
        try {
            JSONObject parameter = config.getJSONObject("parameter");
            JSONObject resource = config.getJSONArray("resources").getJSONObject(0);
            JSONObject testParameter = parameter.optJSONObject("testParameter");
            testParameter = testParameter == null ? new JSONObject() : testParameter;
            JSONObject defaults = parameter.optJSONObject("defaultValue");
            JSONObject values = new JSONObject(defaults == null ? "{}" : defaults.toString());
            int type = parameter.getInt("testType");
            long testId = parameter.getLong("testId");
            String dest = resource.getString("destNodeIp");
            long timeoutMs = parameter.optLong("testTimeout", 30000000L) / 1000;
            JSONObject task = new JSONObject().put("testType", type).put("name", dest).put("testId", testId)
                    .put("step", parameter.optInt("taskId")).put("resourceCount", 1).put("reportCount", 0);
            synchronized (tasks) {
                tasks.put(task);
            }
            JSONArray subData = new JSONArray();
            int errorCode = 0;
            try {
                if (type == 5) {
                    JSONObject attributes = resource.optJSONObject("destAttributes");
                    long start = System.nanoTime();
                    InetAddress address = InetAddress.getByName(attributes == null ? dest : attributes.optString("testDomain", dest));
                    values.put("resolveTime", micros(start)).put("hostIpv4", ipv4(address));
                } else if (type == 11 || type == 19) {
                    errorCode = type == 11 ? http(dest, testParameter.optLong("maxDownloadSize", 1024000), timeoutMs, values)
                            : http(dest, Long.MAX_VALUE, testParameter.optLong("duration", 30000000L) / 1000, values);
                    if (type == 19) {
                        long buffer = values.getLong("firstByteTime");
                        values.put("firstFrameTime", buffer).put("firstBufferTime", buffer).put("totalBufferTime", buffer)
                                .put("avgBufferTime", buffer).put("bufferTimes", 1).put("bufferAgainPercent", 0)
                                .put("resolvedPercent", 100).put("playThroughput", values.getLong("throughput"));
                    }
                } else {
                    InetAddress reached = ping(dest, testParameter.optInt("packetCount", 3), testParameter.optLong("spacingTime"),
                            testParameter.optLong("packetTimeout", 1000000L), values);
                    if (type == 10) {
                        subData.put(new JSONObject(values.toString()).put("hostAddress", reached.getHostAddress()));
                        values.put("hopCount", 1).put("pathChange", 0);
                    }
                }
            } catch (IOException e) {
                errorCode = 1;
            }
            synchronized (tasks) {
                for (int i = 0; i < tasks.length(); i++) {
                    if (tasks.opt(i) == task) {
                        tasks.remove(i);
                        break;
                    }
                }
            }
            if (cancelled.remove("test" + testId)) {
                return;
            }
            JSONObject report = new JSONObject().put("testId", testId).put("testType", type)
                    .put("taskId", parameter.optInt("taskId")).put("taskCompleted", true).put("taskErrorCode", errorCode)
                    .put("resultParameter", values).put("resultSubData", subData).put("mobileAgentStatus", mobileStatus);
            synchronized (tasks) {
                reportCount++;
                lastReportTime = System.currentTimeMillis() * 1000;
                if (errorCode != 0) {
                    errorReports.put(report);
                }
            }
            push("reportResult", new JSONObject().put("results", new JSONArray().put(report)));
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    /** One GET over HTTP/1.0 on its own socket, so each phase is timed; returns the task error code. */
    private int http(String dest, long maxBytes, long timeoutMs, JSONObject values) throws IOException, JSONException {
        URL url = new URL(dest.contains("://") ? dest : "http://" + dest);
        long start = System.nanoTime();
        InetAddress address = InetAddress.getByName(url.getHost());
        long resolved = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, url.getPort() < 0 ? url.getDefaultPort() : url.getPort()), (int) timeoutMs);
            long connected = System.nanoTime();
            socket.setSoTimeout((int) timeoutMs);
            OutputStream out = socket.getOutputStream();
            out.write(("GET " + (url.getFile().isEmpty() ? "/" : url.getFile()) + " HTTP/1.0\r\nHost: " + url.getHost()
                    + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b = in.read();
            long firstByte = System.nanoTime();
            while (b >= 0 && !head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                head.write(b);
                b = in.read();
            }
            long length = b < 0 ? 0 : 1;
            byte[] buffer = new byte[32768];
            for (int n; length < maxBytes && System.nanoTime() - connected < timeoutMs * 1000000 && (n = in.read(buffer)) > 0; ) {
                length += n;
            }
            long end = System.nanoTime();
            boolean success = head.toString("ISO-8859-1").matches("HTTP/\\S+ [123]\\d\\d[\\s\\S]*");
            long downloadTime = Math.max(1, (end - firstByte) / 1000);
            values.put("resolveTime", (resolved - start) / 1000).put("connectTime", (connected - resolved) / 1000)
                    .put("firstByteTime", (firstByte - connected) / 1000).put("downloadTime", downloadTime)
                    .put("totalTime", micros(start)).put("firstPageTime", micros(start)).put("pageLoadTime", micros(start))
                    .put("downloadLength", length).put("throughput", length * 1000000 / downloadTime)
                    .put("connectedPercent", 100).put("successPercent", success ? 100 : 0).put("loadedPercent", 100)
                    .put("hostIpv4", ipv4(address));
            return success ? 0 : 1;
        }
    }

    /** Echo probes (ICMP where allowed, else TCP to port 7; to "host:port" a TCP connect) with their round-trip times; gives the address probed. */
    private InetAddress ping(String host, int count, long spacingUs, long timeoutUs, JSONObject values) throws IOException, JSONException {
        int port = host.indexOf(':') > 0 && host.indexOf(':') == host.lastIndexOf(':') ? Integer.parseInt(host.substring(host.indexOf(':') + 1)) : -1;
        InetAddress address = InetAddress.getByName(port < 0 ? host : host.substring(0, host.indexOf(':')));
        List<Long> delays = new ArrayList<Long>();
        for (int i = 0; i < count; i++) {
            long start = System.nanoTime();
            if (port < 0 ? address.isReachable((int) Math.max(1, timeoutUs / 1000)) : connects(address, port, timeoutUs / 1000)) {
                delays.add(micros(start));
            }
            if (i + 1 < count) {
                try {
                    Thread.sleep(spacingUs / 1000);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        long sum = 0;
        long jitter = 0;
        for (int i = 0; i < delays.size(); i++) {
            sum += delays.get(i);
            jitter += i > 0 ? Math.abs(delays.get(i) - delays.get(i - 1)) : 0;
        }
        values.put("lossPercent", count == 0 ? 100 : 100 * (count - delays.size()) / count).put("hostIpv4", ipv4(address));
        if (!delays.isEmpty()) {
            values.put("avgDelay", sum / delays.size()).put("avgJitter", delays.size() > 1 ? jitter / (delays.size() - 1) : 0)
                    .put("maxDelay", Collections.max(delays)).put("minDelay", Collections.min(delays));
        }
        return address;
    }

    private static boolean connects(InetAddress address, int port, long timeoutMs) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, port), (int) Math.max(1, timeoutMs));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** testType 1 is the speed test's ping; otherwise an upload or download of every reference at once. */
    private void runSpeedTest(final long runId, int type, final JSONObject config) {
        try {
            JSONObject result = new JSONObject();
            int errorCode = 0;
            try {
                if (type == 1) {
                    ping(config.getString("hostAddress"), config.optInt("packetCount", 10), config.optLong("spacingTime"),
                            config.optLong("packetTimeout", 1000000L), result);
                } else {
                    errorCode = transfer(runId, config, result);
                }
            } catch (IOException e) {
                errorCode = 1;
            }
            if (!cancelled.remove("run" + runId)) {
                push("reportSpeedTestCompleted", new JSONObject().put("runId", runId).put("errorCode", errorCode).put("result", result));
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    private int transfer(final long runId, JSONObject config, JSONObject result) throws JSONException, IOException {
        final boolean upload = config.optBoolean("upload");
        final int piece = (int) config.optLong("pieceSize", 32768);
        long maxTime = config.optLong("maxTestTime");
        final long start = System.nanoTime();
        final long deadline = start + (maxTime > 0 ? maxTime : 15000000L) * 1000;
        final AtomicLong bytes = new AtomicLong();
        JSONArray references = config.getJSONArray("references");
        List<Thread> threads = new ArrayList<Thread>();
        for (int i = 0; i < references.length(); i++) {
            final String url = references.getJSONObject(i).getString("url");
            final long payload = references.getJSONObject(i).optLong("payloadSize", 50000);
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
                        http.setConnectTimeout(10000);
                        http.setReadTimeout(10000);
                        byte[] buffer = new byte[piece];
                        if (upload) {
                            http.setDoOutput(true);
                            http.setChunkedStreamingMode(piece);
                            OutputStream out = http.getOutputStream();
                            for (long sent = 0; sent < payload && running(runId, deadline); sent += piece) {
                                out.write(buffer);
                                bytes.addAndGet(piece);
                            }
                            out.close();
                            http.getResponseCode();
                        } else {
                            InputStream in = http.getInputStream();
                            for (int n; running(runId, deadline) && (n = in.read(buffer)) > 0; ) {
                                bytes.addAndGet(n);
                            }
                        }
                        http.disconnect();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            threads.add(thread);
            thread.start();
        }
        for (Thread thread : threads) {
            do {
                try {
                    thread.join(500);
                } catch (InterruptedException e) {
                    return 1;
                }
                push("reportSpeedTestStep", new JSONObject().put("runId", runId).put("stepData", new JSONObject()
                        .put("speed", bytes.get() * 1000000000L / Math.max(1, System.nanoTime() - start)).put("bytes", bytes.get())));
            } while (thread.isAlive());
        }
        long time = Math.max(1, micros(start));
        result.put("speed", bytes.get() * 1000000 / time).put("bytes", bytes.get()).put("time", time);
        return bytes.get() > 0 ? 0 : 1;
    }

    private boolean running(long runId, long deadline) {
        return !cancelled.contains("run" + runId) && System.nanoTime() < deadline;
    }

    private static long micros(long startNanos) {
        return (System.nanoTime() - startNanos) / 1000;
    }

    /** First octet in the low byte, as Android's DHCP integers and the app's intToIp have it. */
    private static int ipv4(InetAddress address) {
        byte[] b = address.getAddress();
        return b.length != 4 ? 0 : (b[0] & 255) | (b[1] & 255) << 8 | (b[2] & 255) << 16 | (b[3] & 255) << 24;
    }
}
