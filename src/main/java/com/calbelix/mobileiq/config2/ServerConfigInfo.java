/*
 * Keeps the server-supplied configuration in memory: updateFromJson copies each recognised key of
 * a server reply into a field, and the getters return those values. Keys absent from the reply
 * leave their fields unchanged, except that a missing serverTime resets timeSynced to false.
 * Whether an account needs a verify code combines a global flag from serverProperties with a
 * per-account map filled by markVerifyCodeNeeded.
 */
package com.calbelix.mobileiq.config2;

import android.util.Log;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerConfigInfo {

	/**
	 * Changed only through setReferenceAgentList; updateFromJson fills referenceAgents instead.
	 */
	private JSONArray referenceAgentList = new JSONArray();
	private JSONObject extraInfo = new JSONObject();
	private JSONObject settings = new JSONObject();
	private JSONObject clientInfo = new JSONObject();
	private JSONArray referenceAgents = new JSONArray();
	private JSONObject mobileIqInfo = new JSONObject();

	/**
	 * Accounts can only be added, and only non-empty names are accepted. Nothing removes them.
	 */
	private Map<String, Boolean> verifyCodeAccounts = new HashMap<String, Boolean>();
	private int serverPort = 3011;
	private boolean timeSynced = false;
	private long timeOffset = 0;
	public String aaaDeviceId = "";
	public String aaaServerUrl = "";
	private static final String TAG = "ServerConfigInfo";
	private String serverAddress = "";
	private boolean verifyCodeEnabled = false;
	/**
	 * Stays -1 until a reply with serverProperties arrives; it then takes the given value, or 0
	 * when that key is absent.
	 */
	private int webSpeedInvalidPercent = -1;

	public int getWebSpeedInvalidPercent() {
		return webSpeedInvalidPercent;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public void setTimeOffset(long timeOffset) {
		this.timeOffset = timeOffset;
	}

	public void setAaaDeviceId(String aaaDeviceId) {
		this.aaaDeviceId = aaaDeviceId;
	}

	public void setReferenceAgentList(JSONArray referenceAgentList) {
		this.referenceAgentList = referenceAgentList;
	}

	public void updateFromJson(JSONObject data) {
		Log.i(TAG, "%%%%%%%%%%%%%%%%%%%%%%");
		// A JSONException, such as a key holding the wrong type, stops processing at that key:
		// keys handled earlier stay applied and later ones are skipped.
		try {
			if (data.has("referenceAgents")) {
				setReferenceAgents(data.getJSONArray("referenceAgents"));
			}

			if (data.has("client")) {
				setClientInfo(data.getJSONObject("client"));
			}

			if (data.has("mobileIq")) {
				setMobileIqInfo(data.getJSONObject("mobileIq"));
			}

			if (data.has("extra")) {
				setExtraInfo(data.getJSONObject("extra"));
			}

			if (data.has("serverPort")) {
				setServerPort(data.getInt("serverPort"));
			}
			if (data.has("serverTime")) {
				Calendar calendar = Calendar.getInstance();
				// serverTime is divided by 1000 before being compared with local milliseconds,
				// e.g. serverTime 5,000,000 and a local clock of 3,000 give time 5,000 and an
				// offset of 2,000.
				long time = data.getLong("serverTime") / 1000;
				setTimeOffset(time - calendar.getTimeInMillis());
				calendar.setTimeInMillis(time);
				setTimeSynced(true);
			} else {
				setTimeSynced(false);
			}
			if (data.has("serverProperties")) {
				JSONObject serverProperties = data
						.getJSONObject("serverProperties");
				if (serverProperties.has("verifyCodeEnabled")) {
					// optBoolean turns a value that is not a boolean into false.
					setVerifyCodeEnabled(serverProperties.optBoolean(
							"verifyCodeEnabled", false));
				}
				if (serverProperties.has("webSpeedInvalidPercent")) {
					webSpeedInvalidPercent = serverProperties
							.getInt("webSpeedInvalidPercent");
				} else {
					webSpeedInvalidPercent = 0;
				}
			}
			if (data.has("dataExport")) {
				JSONObject dataExport = data.getJSONObject("dataExport");
				if (dataExport.has("aaaDeviceId")) {
					setAaaDeviceId(dataExport.getString("aaaDeviceId"));
				}
				if (dataExport.has("aaaServerUrl")) {
					setAaaServerUrl(dataExport.getString("aaaServerUrl"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setTimeSynced(boolean timeSynced) {
		this.timeSynced = timeSynced;
	}

	public JSONArray getReferenceAgentList() {
		return referenceAgentList;
	}

	public void setAaaServerUrl(String aaaServerUrl) {
		this.aaaServerUrl = aaaServerUrl;
	}

	public void setReferenceAgents(JSONArray referenceAgents) {
		this.referenceAgents = referenceAgents;
	}

	public void setExtraInfo(JSONObject extraInfo) {
		this.extraInfo = extraInfo;
	}

	public void setVerifyCodeEnabled(boolean verifyCodeEnabled) {
		this.verifyCodeEnabled = verifyCodeEnabled;
	}

	public JSONObject getExtraInfo() {
		return extraInfo;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public void setSettings(JSONObject settings) {
		this.settings = settings;
	}

	public JSONObject getSettings() {
		return settings;
	}

	public void setSessionKey(String sessionKey) {
		// Writes the same field as setServerAddress, so getSessionKey and getServerAddress always
		// return the same value.
		this.serverAddress = sessionKey;
	}

	public void setClientInfo(JSONObject clientInfo) {
		this.clientInfo = clientInfo;
	}

	public JSONObject getClientInfo() {
		return clientInfo;
	}

	public void setMobileIqInfo(JSONObject mobileIqInfo) {
		this.mobileIqInfo = mobileIqInfo;
	}

	public boolean needsVerifyCode(String account) {
		// HashMap.get returns null both for an unmarked account and for a null account, and null
		// counts as false.
		Boolean enabled = this.verifyCodeAccounts.get(account);
		// When verifyCodeEnabled is true, every account needs a verify code, whether or not it
		// was marked.
		return verifyCodeEnabled || (enabled == null ? false : enabled);
	}

	public JSONArray getReferenceAgents() {
		return referenceAgents;
	}

	public void markVerifyCodeNeeded(String account) {
		if (account != null && !"".equals(account)) {
			this.verifyCodeAccounts.put(account, true);
		}
	}

	public JSONObject getMobileIqInfo() {
		return mobileIqInfo;
	}

	public String getAaaDeviceId() {
		return aaaDeviceId;
	}

	public String getAaaServerUrl() {
		return aaaServerUrl;
	}

	public String getSessionKey() {
		return serverAddress;
	}

	public int getServerPort() {
		return serverPort;
	}

	public boolean isTimeSynced() {
		return timeSynced;
	}

	public long getTimeOffset() {
		return timeOffset;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public boolean isVerifyCodeEnabled() {
		return verifyCodeEnabled;
	}
}
