package com.calbelix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the operator's management server, which the app talks HTTP/JSON to and which can't
 * be had (it commands the test agents). A small HTTP server on loopback (the JDK's
 * com.sun.net.httpserver) that answers every path the app calls from what it was sent and what it
 * holds in memory: sessions, the accounts it was given, logins and verify codes, registered agents,
 * usage logs, test reports, complaints and the operator's replies, AAA users, base stations, error
 * reports, published installers and media. POST /hello hands out a configuration whose reference
 * server, diagnosis targets and test sites are this server itself; it also serves the test traffic
 * paths. Error codes it answers: 1 unknown session, 2 malformed request, 17 wrong account or password, 29
 * verify code needed.
 */
public class ManagementServer implements HttpHandler {

    private static final String[] DIGIT_SEGMENTS = {"abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc", "abcdefg", "abcdfg"};
    private static final String INSTALLERS = "/data/installers/lastest/";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String ip = InetAddress.getLoopbackAddress().getHostAddress();
    private final String host;
    private final Random random = new Random();
    private final Map<String, JSONObject> sessions = new HashMap<String, JSONObject>();
    private final Map<String, String[]> accounts = new HashMap<String, String[]>();
    private final Map<String, Integer> failedLogins = new HashMap<String, Integer>();
    private final Map<String, String> verifyCodes = new HashMap<String, String>();
    private final Map<String, String> deviceIds = new HashMap<String, String>();
    private final Map<Long, JSONObject> feedback = new LinkedHashMap<Long, JSONObject>();
    private final Map<String, String> broadbandUsers = new HashMap<String, String>();
    private final Map<String, JSONArray> baseStations = new HashMap<String, JSONArray>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final Map<String, List<JSONObject>> received = new HashMap<String, List<JSONObject>>();
    private final JSONArray versions = new JSONArray();
    private long lastId = 0;
    /** The operator and region this server's clients and its reference server belong to. */
    public final JSONObject operator;
    public final JSONObject location;
    /** The "mobileIq" settings POST /hello hands out; a caller may change them. */
    public final JSONObject mobileIq;

    /** Starts the server on a free loopback port. */
    public ManagementServer() throws IOException, JSONException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        host = ip + ":" + server.getAddress().getPort();
        operator = new JSONObject().put("id", 1).put("shortName", "loopback");
        location = new JSONObject().put("id", 1).put("name", "local");
        mobileIq = new JSONObject().put("workMode", 0).put("testInterval", 1800000000L)
                .put("smsAssistTestTimeThreshold", 900000000L).put("smsAssistTestCount", 5)
                .put("professionaltest", new JSONObject().put("httpWebsites", host + "::http://" + host + "/").put("pingWebsites", ip + "::" + ip))
                .put("diagnosis", new JSONObject().put("dnsDomainNames", InetAddress.getLoopbackAddress().getHostName())
                        .put("dnsPacketCount", 3).put("dnsPacketTimeout", 1000000).put("dnsSpacingTime", 200000)
                        .put("internetIps", ip).put("operatorIps", ip).put("internetWebSites", "http://" + host + "/")
                        .put("internetWebSitesTimeout", 10000000).put("lossPercentThreshold", 90)
                        .put("packetCount", 3).put("packetTimeout", 1000000).put("spacingTime", 200000))
                .put("speedtest", new JSONObject().put("threadCountHigh", 4).put("threadCountLow", 2)
                        .put("uploadSizeHigh", 4096).put("uploadSizeLow", 1024).put("downloadSizeHigh", 8192).put("downloadSizeLow", 2048)
                        .put("continueCount", 3).put("jitterThrougput", 0).put("maxTestTime", 15000000).put("minTestTime", 2000000))
                .put("networktest", new JSONObject().put("packetCount", 10).put("payloadSize", 64).put("packetTimeout", 1000000)
                        .put("maxTtl", 64).put("spacingTime", 200000).put("pieceSize", 32768));
        server.createContext("/", this);
        server.setExecutor(executor);
        server.start();
    }

    /** "ip:port" of this server, for the app's server-address setting. */
    public String getAddress() {
        return host;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized void addAccount(String username, String password, String nickname) {
        accounts.put(username, new String[]{password, nickname});
    }

    /** An installer the version file lists and /data/installers/lastest/ serves. */
    public synchronized void publish(String appName, String verName, int verCode, String apkName, byte[] apk) throws JSONException {
        versions.put(new JSONObject().put("platform", "android").put("appname", appName).put("apkname", apkName)
                .put("verName", verName).put("verCode", verCode));
        files.put(INSTALLERS + apkName, apk);
    }

    public synchronized void putMedia(String name, byte[] content) {
        files.put("/media/" + name, content);
    }

    /** A broadband user of the AAA system, found by the address it dials from. */
    public synchronized void addBroadbandUser(String address, String account, String bandwidth, int cityCode) {
        broadbandUsers.put(address, "[" + account + "] [" + bandwidth + "] [" + cityCode + "]");
    }

    public synchronized void addBaseStation(String cellId, JSONObject station) {
        if (!baseStations.containsKey(cellId)) {
            baseStations.put(cellId, new JSONArray());
        }
        baseStations.get(cellId).put(station);
    }

    /** The operator answers a stored complaint; false when no complaint has that id. */
    public synchronized boolean reply(long id, String text) throws JSONException {
        JSONObject item = feedback.get(id);
        if (item == null) {
            return false;
        }
        item.put("replyDescription", text).put("replyTime", String.valueOf(System.currentTimeMillis() * 1000));
        return true;
    }

    /** What reached a path: the JSON bodies (each item of a batch), or for /reportErrorInfo each entry with its files. */
    public synchronized List<JSONObject> received(String path) {
        List<JSONObject> list = received.get(path);
        return list == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(list);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (path.equals("/uri-for-speed-test-only")) {
                long size = 0;
                InputStream in = exchange.getRequestBody();
                byte[] chunk = new byte[65536];
                for (int n; (n = in.read(chunk)) > 0; ) {
                    size += n;
                }
                sendJson(exchange, new JSONObject().put("errorCode", 0).put("size", size));
            } else if (path.startsWith("/speed/") && path.endsWith(".data")) {
                String size = query.get("size");
                sendSpeedData(exchange, size != null ? Long.parseLong(size)
                        : 1024 * Long.parseLong(path.substring(7, path.length() - 5)));
            } else if (path.equals(INSTALLERS + "mobile-version.json")) {
                send(exchange, 200, "text/plain; charset=utf-8", versionFile());
            } else if (path.startsWith("/media/") || path.startsWith(INSTALLERS)) {
                sendFile(exchange, path);
            } else if (path.equals("/getVerifyCodeImage")) {
                send(exchange, 200, "image/png", verifyCodeImage(exchange, query));
            } else if (path.equals("/queryUserByUNorIP")) {
                send(exchange, 200, "text/plain", queryUser(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/reportErrorInfo")) {
                sendJson(exchange, errorReport(exchange));
            } else if (path.equals("/")) {
                send(exchange, 200, "text/html; charset=utf-8", page(query).getBytes(StandardCharsets.UTF_8));
            } else {
                byte[] body = readAll(exchange.getRequestBody());
                JSONObject request = body.length == 0 ? null : new JSONObject(new String(body, StandardCharsets.UTF_8));
                JSONObject reply;
                try {
                    reply = answer(path, request, query, exchange);
                } catch (JSONException | NullPointerException e) {
                    reply = error(2);
                }
                if (reply == null) {
                    send(exchange, 404, "text/plain", "no such path".getBytes(StandardCharsets.UTF_8));
                } else {
                    sendJson(exchange, reply);
                }
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** The JSON paths; null for a path this server doesn't have. */
    private synchronized JSONObject answer(String path, JSONObject request, Map<String, String> query, HttpExchange exchange) throws JSONException {
        String client = exchange.getRemoteAddress().getAddress().getHostAddress();
        if (path.equals("/hello")) {
            return request == null ? ok() : hello(request, client);
        } else if (path.equals("/createSession")) {
            String sessionId = UUID.randomUUID().toString();
            sessions.put(sessionId, new JSONObject().put("random", request.get("random")));
            return ok().put("sessionId", sessionId).put("heartbeatInterval", 30);
        } else if (path.equals("/login")) {
            return login(request, client);
        } else if (path.equals("/registerTrafficAgent")) {
            if (!sessions.containsKey(request.getString("sessionId"))) {
                return error(1);
            }
            record(path, request);
            return ok().put("deviceId", deviceId(request.getString("userId").split(",")[0]));
        } else if (path.equals("/logout")) {
            return sessions.remove(request.getString("sessionId")) == null ? error(1) : ok();
        } else if (path.equals("/updateClientSoftwareLog")) {
            JSONArray items = request.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                record(path, items.getJSONObject(i));
            }
            return ok();
        } else if (path.equals("/reportWebTestResult")) {
            JSONArray items = request.has("items") ? request.getJSONArray("items") : new JSONArray().put(request);
            JSONArray results = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i).put("resultId", ++lastId);
                record(path, item);
                results.put(new JSONObject().put("resultId", lastId));
            }
            return ok().put("results", results);
        } else if (path.equals("/updateWebFeedback")) {
            JSONArray items = request.getJSONArray("items");
            JSONArray results = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i).put("id", ++lastId);
                feedback.put(lastId, item);
                record(path, item);
                results.put(new JSONObject().put("id", lastId));
            }
            return ok().put("results", results);
        } else if (path.equals("/getWebFeedbackList")) {
            JSONArray rows = new JSONArray();
            for (String id : query.get("ids").split(",")) {
                JSONObject item = id.matches("\\d+") ? feedback.get(Long.parseLong(id)) : null;
                if (item != null) {
                    // a complaint not yet answered has reply time 0, which the app reads as "no reply"
                    rows.put(new JSONObject().put("id", id).put("replyDescription", item.optString("replyDescription"))
                            .put("replyTime", item.optString("replyTime", "0")));
                }
            }
            return ok().put("rows", rows);
        } else if (path.equals("/getMobileBaseInfoList")) {
            JSONArray rows = baseStations.get(query.get("cellId"));
            return ok().put("rows", rows == null ? new JSONArray() : rows);
        }
        return null;
    }

    /** Only the parts the app asked for; the requesting client is told its own address. */
    private JSONObject hello(JSONObject request, String client) throws JSONException {
        JSONObject reply = ok().put("serverPort", server.getAddress().getPort())
                .put("serverTime", System.currentTimeMillis() * 1000)
                .put("serverProperties", new JSONObject().put("verifyCodeEnabled", false).put("webSpeedInvalidPercent", 10))
                .put("dataExport", new JSONObject().put("aaaDeviceId", "aaa " + ip).put("aaaServerUrl", "telnet://" + host));
        if (request.optBoolean("needClient")) {
            reply.put("client", new JSONObject().put("hostIp", client).put("operator", operator).put("location", location));
        }
        if (request.optBoolean("needReference")) {
            reply.put("referenceAgents", new JSONArray().put(new JSONObject().put("id", 1).put("name", host).put("hostIp", host)
                    .put("attributes", new JSONObject().put("rankClass", 1).toString()).put("operator", operator).put("location", location)));
        }
        if (request.optBoolean("needMobileIq")) {
            reply.put("mobileIq", mobileIq);
        }
        reply.put("extra", new JSONObject().put("name", "Management server " + host));
        return reply;
    }

    /**
     * authCode = md5(sessionId + "-" + UPPER(md5("nts-" + password))). After three failures of an
     * account, or once a verify code was drawn for the client, the login must carry that code.
     */
    private JSONObject login(JSONObject request, String client) throws JSONException {
        String sessionId = request.getString("sessionId");
        String username = request.getString("username");
        String[] account = accounts.get(username);
        if (!sessions.containsKey(sessionId)) {
            return error(1);
        }
        Integer failures = failedLogins.get(username);
        String code = verifyCodes.get(client);
        if ((code != null || (failures != null && failures >= 3)) && !(code != null && code.equalsIgnoreCase(request.optString("verifyCode")))) {
            return error(29);
        }
        if (account == null || !md5(sessionId + "-" + md5("nts-" + account[0]).toUpperCase()).equalsIgnoreCase(request.getString("authCode"))) {
            failedLogins.put(username, failures == null ? 1 : failures + 1);
            return error(17);
        }
        failedLogins.remove(username);
        verifyCodes.remove(client);
        sessions.get(sessionId).put("username", username);
        return ok().put("user", new JSONObject().put("nickname", account[1])).put("webDeviceId", deviceId(username)).put("sessionId", sessionId);
    }

    /** "<command> [0] [account] [bandwidth] [cityCode]" for a known user at the address the query names last, else "[1]". */
    private synchronized String queryUser(String body) {
        String[] tokens = body.trim().split(" ");
        String user = broadbandUsers.get(tokens[tokens.length - 1]);
        return tokens[0] + (user == null ? " [1]" : " [0] " + user);
    }

    private synchronized byte[] versionFile() {
        return versions.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A new code for the client, drawn as seven-segment digits. */
    private byte[] verifyCodeImage(HttpExchange exchange, Map<String, String> query) throws IOException {
        String code = String.format("%04d", random.nextInt(10000));
        synchronized (this) {
            verifyCodes.put(exchange.getRemoteAddress().getAddress().getHostAddress(), code);
        }
        int width = query.containsKey("width") ? Integer.parseInt(query.get("width")) : 95;
        int height = query.containsKey("height") ? Integer.parseInt(query.get("height")) : 21;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        int w = width / 4 - 6, h = height - 4, t = 2;
        for (int i = 0; i < 4; i++) {
            int x = 3 + i * width / 4, y = 2;
            for (char s : DIGIT_SEGMENTS[code.charAt(i) - '0'].toCharArray()) {
                int sx = s == 'b' || s == 'c' ? x + w - t : x;
                int sy = s == 'c' || s == 'e' ? y + h / 2 : s == 'd' ? y + h - t : s == 'g' ? y + h / 2 - t / 2 : y;
                boolean across = s == 'a' || s == 'd' || s == 'g';
                g.fillRect(sx, sy, across ? w : t, across ? t : h / 2);
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Multipart: part "errorInfo" holds the JSON entries, each part "file" an attachment named by its full path. */
    private JSONObject errorReport(HttpExchange exchange) throws JSONException, IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return error(2);
        }
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        JSONArray entries = new JSONArray();
        JSONObject attachments = new JSONObject();
        for (String part : body.split("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", ""))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            if (headers.contains("name=\"errorInfo\"")) {
                entries = new JSONArray(new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            } else if (headers.contains("filename=\"")) {
                String name = headers.substring(headers.indexOf("filename=\"") + 10);
                attachments.put(name.substring(0, name.indexOf('"')), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        synchronized (this) {
            for (int i = 0; i < entries.length(); i++) {
                record("/reportErrorInfo", entries.getJSONObject(i).put("files", attachments));
            }
        }
        return ok().put("count", entries.length());
    }

    /** The server's web page: the account behind the web device id it was opened with. */
    private synchronized String page(Map<String, String> query) {
        String account = "unknown device";
        for (Map.Entry<String, String> e : deviceIds.entrySet()) {
            if (e.getValue().equals(query.get("webdeviceid"))) {
                account = e.getKey();
            }
        }
        return "<html><body><h1>" + host + "</h1><p>" + account + "</p><p>" + feedback.size() + " complaints</p></body></html>";
    }

    private String deviceId(String user) {
        if (!deviceIds.containsKey(user)) {
            deviceIds.put(user, String.valueOf(++lastId));
        }
        return deviceIds.get(user);
    }

    private void record(String path, JSONObject item) {
        if (!received.containsKey(path)) {
            received.put(path, new ArrayList<JSONObject>());
        }
        received.get(path).add(item);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("errorCode", 0);
    }

    private static JSONObject error(int code) {
        try {
            return new JSONObject().put("errorCode", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A stored file; "Range: bytes=from-" gives the rest from that byte. */
    private void sendFile(HttpExchange exchange, String path) throws IOException {
        byte[] content;
        synchronized (this) {
            content = files.get(path);
        }
        if (content == null) {
            send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = range != null && range.matches("bytes=\\d+-\\d*") ? Integer.parseInt(range.substring(6, range.indexOf('-'))) : 0;
        if (from >= content.length && from > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + content.length);
            send(exchange, 416, "text/plain", new byte[0]);
            return;
        }
        if (range != null) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (content.length - 1) + "/" + content.length);
        }
        byte[] rest = new byte[content.length - from];
        System.arraycopy(content, from, rest, 0, rest.length);
        send(exchange, range != null ? 206 : 200, "application/octet-stream", rest);
    }

    private void sendSpeedData(HttpExchange exchange, long size) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, size > 0 ? size : -1);
        byte[] chunk = new byte[65536];
        random.nextBytes(chunk);
        OutputStream out = exchange.getResponseBody();
        for (long left = size; left > 0; left -= chunk.length) {
            out.write(chunk, 0, (int) Math.min(chunk.length, left));
        }
        out.close();
    }

    private static void sendJson(HttpExchange exchange, JSONObject reply) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
