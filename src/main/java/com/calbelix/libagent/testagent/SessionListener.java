/*
 * Callbacks a session owner implements to hear of ticks, handled messages and connection changes.
 */
package com.calbelix.libagent.testagent;

import org.json.JSONObject;

public interface SessionListener {

    void onTick();

    boolean onRequestHandled(JSONObject request);

    boolean onResponseHandled(JSONObject response);

    void onConnectionChanged(boolean connected);

    void onDisconnected();

}
