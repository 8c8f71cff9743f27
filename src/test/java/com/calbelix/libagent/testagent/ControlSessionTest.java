package com.calbelix.libagent.testagent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calbelix.stubs.EngineStandIn;

import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlSessionTest {

    private static boolean waitFor(ControlSession session, boolean active) throws InterruptedException {
        for (int i = 0; i < 100 && session.isSessionActive() != active; i++) {
            Thread.sleep(50);
        }
        return session.isSessionActive() == active;
    }

    @Test
    public void registersOnConnectAndReconnectsAfterTheEngineDrops() throws Exception {
        EngineStandIn engine = new EngineStandIn();
        ControlSession session = new ControlSession();
        session.start(new SessionListener() {
            public void onTick() {
            }

            public boolean onRequestHandled(JSONObject request) {
                return false;
            }

            public boolean onResponseHandled(JSONObject response) {
                return false;
            }

            public void onConnectionChanged(boolean connected) {
            }

            public void onDisconnected() {
            }
        }, new InetSocketAddress("127.0.0.1", engine.getPort()));
        try {
            assertTrue("registered", waitFor(session, true));
            engine.close();
            assertTrue("dropped", waitFor(session, false));
            engine = new EngineStandIn();
            session.setServerAddress(new InetSocketAddress("127.0.0.1", engine.getPort()));
            assertTrue("registered again", waitFor(session, true));
        } finally {
            session.stop();
            engine.close();
        }
        assertFalse(session.isStarted());
    }
}
