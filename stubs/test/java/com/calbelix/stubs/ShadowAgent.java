package com.calbelix.stubs;

import com.calbelix.agent.ndk.Agent;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native test engine behind com.calbelix.agent.ndk.Agent, whose libraries (ssl,
 * crypto, iconv, xml2, v8android, cloudagent) don't ship. A Robolectric shadow, registered in
 * robolectric.properties: loadLibraries loads nothing, start runs {@link EngineStandIn} on loopback
 * and returns its port, stop closes it.
 */
@Implements(Agent.class)
public class ShadowAgent {

    private EngineStandIn engine;

    @Implementation
    protected static void loadLibraries() {
    }

    @Implementation
    protected int start(String xmlParams) {
        stop();
        try {
            engine = new EngineStandIn();
            return engine.getPort();
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected boolean stop() {
        if (engine != null) {
            engine.close();
        }
        engine = null;
        return true;
    }
}
