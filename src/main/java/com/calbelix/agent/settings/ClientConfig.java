/*
 * Holds the server port, default 3011, and a client JSON object, empty by default, which parse
 * updates from a feedback object.
 */
package com.calbelix.agent.settings;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientConfig {

	private int serverPort;

	private JSONObject clientJson;

	public ClientConfig() {
		serverPort = 3011;
		clientJson = new JSONObject();
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public void setClientJson(JSONObject clientJson) {
		this.clientJson = clientJson;
	}

	public JSONObject getClientJson() {
		return clientJson;
	}

	public void parse(JSONObject feedback) {
		try {
			// Absent keys are left alone; a wrong-typed serverPort is printed and stops parse
			// there, so client is not applied either.
			if (feedback.has("serverPort")) setServerPort(feedback.getInt("serverPort"));

			if (feedback.has("client")) setClientJson(feedback.getJSONObject("client"));

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
