/*
 * Keeps a WebSocket session with a control server on a background thread that polls onTick, which
 * connects, registers, sends heartbeats and drains a queue of outgoing JSON messages. start()
 * spawns the thread running run(); stop() unregisters when a session id exists and joins the
 * thread. sendRequest and sendResponse only queue messages, and only flushPendingMessages writes
 * them, under lock and while connected. Incoming frames are parsed in handleMessage and dispatched
 * by reflection, through two static name maps, to public methods taking one JSONObject. A
 * successful registration turns automatic reconnection off and a disconnect turns it back on.
 */
package com.calbelix.libagent.testagent;

import android.os.SystemClock;
import android.util.Log;

import com.calbelix.apn.ByteFormatter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.xlightweb.IHttpExchange;
import org.xlightweb.IHttpRequestHandler;
import org.xlightweb.IHttpResponseHeader;
import org.xlightweb.IWebSocketConnection;
import org.xlightweb.IWebSocketHandler;
import org.xlightweb.TextMessage;
import org.xlightweb.client.HttpClient;

public class ControlSession implements Runnable {

    /**
     * Receives events for the socket opened in connect() and forwards them into the enclosing
     * session; plain HTTP requests are ignored.
     */
    public class SessionSocketHandler implements IHttpRequestHandler, IWebSocketHandler {

        @Override
        public void onConnect(IWebSocketConnection socketConnection) {
            Log.i(LOG_TAG, "on connect, id : " + socketConnection.getId());
            disconnected.set(false);
            onConnected();
        }

        @Override
        public void onDisconnect(IWebSocketConnection socketConnection) {
            Log.e(LOG_TAG, "on disconnect, id : " + socketConnection.getId());
            // onDisconnected turns auto-reconnect back on, so onTick connects again.
            disconnected.set(true);
            onDisconnected();
        }

        @Override
        public void onMessage(IWebSocketConnection messageConnection) throws IOException {
            // Each frame is read as text and treated as one JSON message.
            TextMessage msg = messageConnection.readTextMessage();
            handleMessage(msg.toString());
        }

        @Override
        public void onRequest(IHttpExchange exchange) {
        }
    }

    /**
     * Upgrade-response header whose value, when present, connect() copies into serverRandomKey.
     */
    public static final String RANDOM_KEY_HEADER = "X-Server-Random-Key";
    public String serverRandomKey;
    public static final String LOG_TAG = "MobileIq:ControlSession";
    /**
     * Server-initiated request names mapped to the name of the method invoked for them.
     */
    private static Map<String, String> requestMethods = createRequestMethods();
    /**
     * Names of requests this client sends, mapped to the method that handles the server's reply.
     */
    private static Map<String, String> responseMethods = createResponseMethods();

    private IWebSocketConnection webSocket;

    private HttpClient httpClient;
    private IHttpResponseHeader upgradeHeader;

    private InetSocketAddress serverAddress;

    /**
     * Minimum gap between onTick calls in run(), compared against ByteFormatter.currentTimeMicros
     * values; run still wakes every 100 ms to test it.
     */
    private long checkIntervalMs = 100 * 1000;
    private long lastCheckTime = 0;

    public volatile boolean running = false;
    private Thread thread = null;

    private AtomicInteger connectAttempts = new AtomicInteger(0);
    private AtomicBoolean disconnected = new AtomicBoolean(false);

    private boolean stopped = false;
    /**
     * Outgoing messages awaiting flushPendingMessages; guarded by lock, which is held for the
     * whole flush.
     */
    private List<JSONObject> pendingMessages = new LinkedList<JSONObject>();

    private long sessionId;
    private long lastConnectTime;

    private long lastHeartbeatTime;

    private SessionListener listener = null;
    private boolean connected;

    private Object lock = new Object();

    /**
     * While true and not stopped, onTick opens a new connection at most once per 2,000,000 clock
     * units.
     */
    private boolean autoReconnect = true;
    /**
     * Heartbeat period in the units of ByteFormatter.currentTimeMicros, replaced by the server's
     * heartbeatInterval on registration.
     */
    private long heartbeatInterval = 30 * 1000000;
    private int state;

    /**
     * Picks the request or response map from the boolean request field, then looks up method.
     * Known methods are invoked reflectively as public methods with one JSONObject parameter, so
     * renaming a handler, making it non-public or changing its signature ends in a
     * NoSuchMethodException that is only logged. An unknown server request is answered with
     * errorCode 21 and sequence 0; an unknown response is only logged. A missing request or method
     * field drops the message.
     */
    private void handleMessage(String text) {

        try {
            JSONObject message = new JSONObject(text);
            boolean isRequest = message.getBoolean("request");
            Map<String, String> methods;

            if (isRequest) {
                methods = requestMethods;
            } else {
                methods = responseMethods;
            }

            String method = message.getString("method");

            Log.d(LOG_TAG + "::method", method);

            if (!methods.containsKey(method)) {
                Log.e(LOG_TAG, String.format("Unknown method (%s) %s message(%s)", method, isRequest ? "request" : "response", text));
                // 提交请求，不支持的message
                if (message.getBoolean("request")) {
                    JSONObject result = new JSONObject();
                    result.put("errorCode", 21);
                    sendResponse(method, 0, result);
                }
            } else {
                String function = methods.get(method);

                Class[] parameters = new Class[1];

                try {
                    parameters[0] = Class.forName("org.json.JSONObject");
                } catch (ClassNotFoundException e) {
                    Log.e(LOG_TAG, e.getMessage());
                }

                try {
                    this.getClass().getMethod(function, parameters).invoke(this, message);
                } catch (IllegalArgumentException e) {
                    Log.e(LOG_TAG, e.getMessage());
                } catch (IllegalAccessException e) {
                    Log.e(LOG_TAG, e.getMessage());
                } catch (InvocationTargetException e) {
                    Log.e(LOG_TAG, e.getMessage());
                } catch (SecurityException e) {
                    Log.e(LOG_TAG, e.getMessage());
                } catch (NoSuchMethodException e) {
                    Log.e(LOG_TAG, e.getMessage());
                }

                // The listener hears of every message with a known method, request or response,
                // even when the handler threw.
                if (listener != null) {
                    listener.onRequestHandled(message);
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "register failed, " + e.getMessage());
        }
    }

    /**
     * Each server request listed here is simply acknowledged by respondToRequest with errorCode 0.
     */
    private static Map<String, String> createRequestMethods() {
        Map<String, String> methods = new HashMap<String, String>();

        methods.put("reportResult", "respondToRequest");
        methods.put("reportSpeedTestStep", "respondToRequest");
        methods.put("reportSpeedTestCompleted", "respondToRequest");

        return methods;
    }

    private static Map<String, String> createResponseMethods() {
        Map<String, String> methods = new HashMap<String, String>();

        methods.put("register", "handleRegisterResponse");
        methods.put("unregister", "checkResponseError");
        methods.put("heartbeat", "checkResponseError");
        methods.put("reportResult", "checkResponseError");
        methods.put("changeIdentify", "checkResponseError");
        methods.put("reportMobileStatus", "checkResponseError");
        methods.put("getSystemStatus", "checkResponseError");
        methods.put("createSpeedTest", "checkResponseError");
        methods.put("cancelSpeedTest", "checkResponseError");
        methods.put("createTest", "checkResponseError");
        methods.put("cancelTest", "checkResponseError");

        return methods;
    }

    /**
     * Clears stopped, queues the register request and tells the listener; the request goes out on
     * the next flush in onTick.
     */
    private void onConnected() {
        connected = true;
        stopped = false;
        register();

        if (listener != null) {
            listener.onConnectionChanged(true);
        }
    }

    private void onDisconnected() {
        connected = false;
        autoReconnect = true;

        if (listener != null) {
            listener.onDisconnected();
        }
    }

    /**
     * Writes the queued messages in order. A message whose write throws IOException is kept for
     * the next flush; one that returns false because the socket is not open is logged and dropped.
     * Example: of three messages where only the second throws, the queue afterwards holds just the
     * second.
     */
    private void flushPendingMessages() {

        synchronized (lock) {
            long addupCount = 0;
            long successfulCount = 0;

            List<JSONObject> messageToKeep = new LinkedList<JSONObject>();

            for (JSONObject message : pendingMessages) {

                addupCount++;
                try {
                    if (sendMessage(message)) {
                        successfulCount++;
                    } else {
                        Log.e(LOG_TAG, "Send request to report result failed");
                    }
                } catch (IOException e) {
                    Log.e(LOG_TAG, "" + e.getMessage());
                    messageToKeep.add(message);
                }
            }

            pendingMessages.clear();

            if (messageToKeep.size() > 0) {
                pendingMessages = messageToKeep;
            }
        }
    }

    /**
     * Callers on any thread may queue; the lock makes them wait while a flush is writing.
     */
    public void queueMessage(JSONObject message) {
        synchronized (lock) {
            pendingMessages.add(message);
        }
    }

    /**
     * When registered, flushes the queue and then queues an unregister carrying the session id,
     * which is written only if the worker thread flushes again before it exits. It then pauses 500
     * ms, clears running and joins the thread, so it blocks until the loop's final disconnect is
     * done. It returns true in every case.
     */
    public boolean stop() {

        if (sessionId > 0) {

            if (pendingMessages.size() > 0) {
                flushPendingMessages();
            }

            JSONObject parameter = new JSONObject();

            try {
                parameter.put("sessionId", sessionId);
                sendRequest("unregister", 0, parameter);
            } catch (JSONException e) {
                Log.e(LOG_TAG, e.getMessage());
            }

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }

        if (thread != null) {
            running = false;
            try {
                thread.join();
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, e.getMessage());
            }
            thread = null;
        }

        return true;
    }

    /**
     * Returns false while a thread from an earlier start is still referenced; stop sets thread to
     * null so the session can start again. The listener and address are stored before the thread
     * starts because onTick reads both.
     */
    public boolean start(SessionListener listener, InetSocketAddress serverAddress) {

        boolean result = false;

        if (thread != null) {
            Log.e(LOG_TAG, "Startup failed, already running");
        } else {
            this.listener = listener;
            stopped = false;
            this.serverAddress = serverAddress;

            result = true;
            running = true;
            thread = new Thread(this);
            thread.start();
        }

        return result;
    }

    /**
     * Wraps the parameters in a request envelope and queues it; the true result says nothing about
     * delivery.
     */
    public boolean sendRequest(String method, long sequence, JSONObject parameter) throws JSONException {

        JSONObject message = new JSONObject();

        message.put("request", true);
        message.put("method", method);
        message.put("sequence", sequence);
        message.put("parameter", parameter);

        queueMessage(message);

        return true;
    }

    public boolean setServerAddress(InetSocketAddress serverAddress) {
        this.serverAddress = serverAddress;
        return true;
    }

    /**
     * Turning reconnection on resets lastConnectTime to 0, so the next onTick attempt is not held
     * back by the 2,000,000-unit gap.
     */
    public boolean setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
        if (this.autoReconnect) {
            lastConnectTime = 0;
        }
        return true;
    }

    /**
     * Acknowledges a server request by echoing its method and sequence with errorCode 0.
     */
    public void respondToRequest(JSONObject request) {
        try {
            JSONObject result = new JSONObject();
            result.put("errorCode", 0);
            sendResponse(request.getString("method"), request.getLong("sequence"), result);
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    public boolean isStarted() {
        return thread == null ? false : thread.isAlive();
    }

    /**
     * Writes one message as a text frame; if the socket is missing or closed it marks the session
     * disconnected and returns false instead of throwing.
     */
    private boolean sendMessage(JSONObject message) throws IOException {

        boolean result = true;
        if (webSocket != null && webSocket.isOpen()) {
            webSocket.writeMessage(new TextMessage(message.toString()));
        } else {
            Log.e(LOG_TAG, "websocket connection close, send message failed. message : " + message.toString());
            disconnected.set(true);
            result = false;
        }

        return result;
    }

    public boolean sendResponse(String method, long sequence, JSONObject result) throws JSONException {
        JSONObject message = new JSONObject();

        message.put("request", false);
        message.put("method", method);
        message.put("sequence", sequence);
        message.put("result", result);

        queueMessage(message);

        return true;
    }

    /**
     * Handler for most responses: logs a nonzero result.errorCode and silently accepts a response
     * without a result field.
     */
    public void checkResponseError(JSONObject message) {

        try {
            if (message.has("result")) {
                int errorCode = message.getJSONObject("result").getInt("errorCode");
                if (errorCode != 0) {
                    Log.e(LOG_TAG, String.format("Response failed, error code is (%d)", errorCode));
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Response failed, " + e.getMessage());
        }
    }

    public boolean connect() throws IOException {
        boolean result = true;
        disconnect();

        String url = String.format("ws:/%s", serverAddress.toString());
        httpClient = new HttpClient();
        httpClient.setConnectTimeoutMillis(60*1000);
        webSocket = httpClient.openWebSocketConnection(url, "Sample", new SessionSocketHandler());

        if (webSocket != null) {
            // 获取服务器随机key
            upgradeHeader = webSocket.getUpgradeResponseHeader();
            if (upgradeHeader.containsHeader(RANDOM_KEY_HEADER)) {
                serverRandomKey = upgradeHeader.getHeader(RANDOM_KEY_HEADER);
                Log.d(LOG_TAG, "server random key : " + serverRandomKey);
            }
            connectAttempts.incrementAndGet();
            Log.d(LOG_TAG, "websocket connection time : " + connectAttempts.get());
        } else {
            result = false;
        }

        return result;
    }

    public void disconnect() throws IOException {

        if (webSocket != null) {
            webSocket.close();
            webSocket = null;
        }

        // 释放httpClient资源
        if (httpClient != null) {
            httpClient.close();
        }
    }

    /**
     * On errorCode 0 stores the server's session id and heartbeat interval and turns automatic
     * reconnection off until a disconnect turns it on again. A missing field stops the update at
     * that point, leaving later values unchanged.
     */
    public void handleRegisterResponse(JSONObject response) {
        try {
            JSONObject result = response.getJSONObject("result");
            int errorCode = result.getInt("errorCode");
            if (errorCode != 0) {
                Log.e(LOG_TAG, "register failed, error code: " + errorCode);
            } else {
                sessionId = result.getLong("sessionId");
                heartbeatInterval = result.getLong("heartbeatInterval");
                autoReconnect = false;
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "register failed, " + e.getMessage());
        }
    }

    /**
     * One pass of the session loop, in a fixed order: reconnect if due, queue a heartbeat if due,
     * flush the queue, then call the listener. Queuing the heartbeat before the flush lets it go
     * out in the same tick.
     */
    public void onTick() {

        // reconnect to server
        long now = ByteFormatter.currentTimeMicros();
        // Due when more than 2,000,000 clock units have passed since the last attempt, or when the
        // clock moved backwards. Example: last attempt 5,000,000 and now 6,500,000 gives 7,000,000
        // > now, so no attempt yet.
        if (!stopped && autoReconnect && (lastConnectTime > now || lastConnectTime + 2*1000000 <= now)) {
            connected = false;
            lastConnectTime = now;
            Log.i(LOG_TAG, String.format("Connecting to server(%s) ...", serverAddress.toString()));
            try {
                connect();
            } catch (IOException e) {
                // A failed attempt keeps reconnection on; the next one waits out the gap measured
                // from the lastConnectTime just set.
                autoReconnect = true;
                Log.e(LOG_TAG, e.getMessage());
            }
        }

        // send heart beat
        if (isConnected() && lastHeartbeatTime + heartbeatInterval < now) {
            sendHeartbeat();
            lastHeartbeatTime = now;
        }

        // send pending message
        if (isConnected()) {
            flushPendingMessages();
        }

        // handle listener
        if (listener != null) {
            listener.onTick();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isSessionActive() {
        return connected && sessionId > 0;
    }

    public int getState() {
        return state;
    }

    /**
     * osUpTime is the boot moment on the wall clock in microseconds: currentTimeMillis 1,000,000
     * and elapsedRealtime 400,000 give 600,000,000. osUpDuration is the time since boot in
     * microseconds. The request is only queued, and connected is set whether queuing succeeded or
     * not.
     */
    public boolean register() {
        JSONObject message = new JSONObject();
        long osTimeUs = (System.currentTimeMillis() - SystemClock.elapsedRealtime()) * 1000;
        long uptimeUs = SystemClock.elapsedRealtime() * 1000;

        try {

            message.put("osUpTime", osTimeUs);
            message.put("osUpDuration", uptimeUs);

            sendRequest("register", 0, message);

        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
        }

        connected = true;
        state = 0;
        return true;
    }

    /**
     * Queues a heartbeat with the current session id only while connected; returns false when not
     * connected or when the message could not be built.
     */
    public boolean sendHeartbeat() {
        boolean result = false;

        if (connected) {

            JSONObject message = new JSONObject();

            try {
                message.put("sessionId", sessionId);
                result = sendRequest("heartbeat", 0, message);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "send heart beat failed. " + e.getMessage());
            }
        }

        return result;
    }

    /**
     * Sleeps 100 ms per pass and calls onTick when checkIntervalMs has elapsed or the clock went
     * backwards; a non-positive checkIntervalMs disables ticking. Once running is cleared it
     * closes the connection and re-enables auto-reconnect, so a later start connects again.
     */
    @Override
    public void run() {
        while (running) {

            if (checkIntervalMs > 0) {
                long now = ByteFormatter.currentTimeMicros();
                if (lastCheckTime > now || lastCheckTime + checkIntervalMs < now) {
                    onTick();
                    lastCheckTime = now;
                }
            }

            // wait 100 ms before the next check
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }

        try {
            disconnect();
        } catch (IOException e) {
            Log.e(LOG_TAG, "" + e.getMessage());
        }
        connected = false;
        autoReconnect = true;
    }
}
