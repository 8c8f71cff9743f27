package com.calbelix.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calbelix.apn.ByteFormatter;
import com.calbelix.lang.LangPackage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpClientImplTest {
    private HttpServer server;
    private final List<String> seen = new ArrayList<String>();
    private String base;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                JSONObject body;
                try {
                    body = new JSONObject(ByteFormatter.readAsString(exchange.getRequestBody()));
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                seen.add(exchange.getRequestHeaders().getFirst("Cookie") + " "
                        + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body);
                // answers errorCode 3 to a wrong password, else echoes the user
                byte[] reply = ("secret".equals(body.optString("password"))
                        ? "{\"errorCode\":0,\"user\":\"" + body.optString("username") + "\"}"
                        : "{\"errorCode\":3}").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        LangPackage.getInstance().load(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void postsJsonWithTheSessionCookieAndFailsOnAPositiveErrorCode() throws Exception {
        HttpClientImpl client = new HttpClientImpl();
        client.setCookie("s-42");
        JSONObject[] reply = new JSONObject[1];

        assertTrue(client.postJson(base + "/login", new JSONObject("{\"username\":\"ann\",\"password\":\"secret\"}"), reply));
        assertEquals("ann", reply[0].getString("user"));
        assertEquals("nts-session-id=s-42 application/json; charset=utf-8 {\"username\":\"ann\",\"password\":\"secret\"}",
                seen.get(0));

        assertFalse(client.postJson(base + "/login", new JSONObject("{\"username\":\"ann\",\"password\":\"guess\"}"), reply));
        assertEquals(3, reply[0].getInt("errorCode"));
        assertEquals(LangPackage.getInstance().getString("Lang.Error.3"), reply[0].getString("result"));
    }
}
