package com.calbelix.mobileiq.config2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbelix.lang.LangPackage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgentConfigTest {

    private static JSONObject agent(int id, int rankClass) throws Exception {
        JSONObject place = new JSONObject().put("id", 1);
        return new JSONObject().put("id", id).put("name", "ref" + rankClass).put("hostIp", "127.0.0." + id)
                .put("attributes", new JSONObject().put("rankClass", rankClass).toString())
                .put("operator", place).put("location", place);
    }

    @Test
    public void helloRanksReferenceServersAndKeepsMicrosecondIntervals() throws Exception {
        final JSONObject place = new JSONObject().put("id", 1);
        final String reply = new JSONObject().put("errorCode", 0)
                .put("client", new JSONObject().put("hostIp", "127.0.0.1").put("operator", place).put("location", place))
                .put("referenceAgents", new JSONArray().put(agent(1, 3)).put(agent(2, 1)).put(agent(3, 2)))
                .put("mobileIq", new JSONObject().put("testInterval", 7200000000L)).toString();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hello", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] body = reply.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        try {
            LangPackage.getInstance().load(RuntimeEnvironment.getApplication());
            AgentConfig.getInstance().setServerUrl("127.0.0.1:" + server.getAddress().getPort());
            assertTrue(HttpUtils.getInstance().sendHello());
        } finally {
            server.stop(0);
        }
        JSONArray top = AgentConfig.getInstance().getTopServers(3);
        assertEquals("ref1", top.getJSONObject(0).getString("name"));
        assertEquals("ref2", top.getJSONObject(1).getString("name"));
        assertEquals("ref3", top.getJSONObject(2).getString("name"));
        assertEquals(7200000000L, AgentConfig.getInstance().getTestInterval());
    }

    @Test
    public void aReferenceServerWithoutRankComesLastAndALongSmsThresholdStaysWhole() throws Exception {
        JSONObject place = new JSONObject().put("id", 1);
        JSONObject unranked = agent(2, 0).put("attributes", new JSONObject().toString());
        AgentConfig.getInstance().updateSettings(new JSONObject()
                .put("client", new JSONObject().put("hostIp", "127.0.0.1").put("operator", place).put("location", place))
                .put("referenceAgents", new JSONArray().put(agent(1, 3)).put(unranked).put(agent(3, 1)))
                .put("mobileIq", new JSONObject().put("smsAssistTestTimeThreshold", 3600000000L)));
        JSONArray top = AgentConfig.getInstance().getTopServers(3);
        assertEquals("ref1", top.getJSONObject(0).getString("name"));
        assertEquals("ref3", top.getJSONObject(1).getString("name"));
        assertEquals(2, top.getJSONObject(2).getInt("id"));
        assertEquals(3600000000L, AgentConfig.getInstance().getSmsTimeThreshold());
    }
}
