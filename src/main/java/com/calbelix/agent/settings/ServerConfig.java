/*
 * Holds server connection settings in one eagerly created instance: hosts, port, base URL, login
 * key, power mode and two intervals. Hosts can be set directly or cut from URLs, and
 * getEffectiveInterval chooses between the server interval and the user's custom one. The context
 * field must be set, as ConfigRegistry.init does, before loadCloudXml runs, and getHostIp reads
 * this class's own ClientConfig rather than the registry's.
 */
package com.calbelix.agent.settings;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.calbelix.agent.constants.AgentEnums;
import com.calbelix.libagent.core.AgentControl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerConfig {

	private static ServerConfig INSTANCE = new ServerConfig();
	
	public static final long SHORT_INTERVAL = 15 * 60 * 1000 * 1000;
	
	public static final long LONG_INTERVAL = 2L * 60 * 60 * 1000 * 1000;
	
	private static final String TAG = "AgentServerConfig";
	
	private JSONObject jsonConfig;
	
	private JSONObject serverJson;
	
	private String primaryHost;
	
	private String secondaryHost;
	
	private String cloudAddress;
	
	/**
	 * Selects customInterval over interval in getEffectiveInterval; false until
	 * setUseCustomInterval changes it.
	 */
	private boolean useCustomInterval = false;
	
	private ClientConfig clientConfig;
	
	private int serverPort;
	
	Context context;
	
	private AgentControl agentCallback;
	
	public AgentEnums.PowerMode powerMode;
	
	private long interval;
	
	public long customInterval;	
	
	private String serverName;
	
	private String loginUserKey;
	
	private String host;
	
	private String baseUrl;
	
	private ServerConfig() {
		jsonConfig = new JSONObject();
		clientConfig = new ClientConfig();
		powerMode = AgentEnums.PowerMode.POWERSAVING;
		// Defaults are power-saving mode and LONG_INTERVAL, with customInterval 0, which
		// getEffectiveInterval returns if the custom interval is enabled before one is set.
		interval = LONG_INTERVAL;
		customInterval = 0;
		loginUserKey = "THREAD_USER_LOGIN_USERNAME";
	}

	public static ServerConfig getInstance() {
		return INSTANCE;
	}

	public AgentEnums.PowerMode getPowerMode() {
		return powerMode;
	}

	public void setPrimaryHost(String host) {
		this.primaryHost = host;
	}

	public void setSecondaryHost(String host) {
		this.secondaryHost = host;
	}

	public void setCloudAddress(String cloudAddress) {
		this.cloudAddress = cloudAddress;
	}
	
	public void setAgentCallback(AgentControl agentCallback) {
		this.agentCallback = agentCallback;
	}

	/**
	 * For example, after setUseCustomInterval(true) and setIntervalMillis(600000) this returns
	 * 600000 whatever interval holds; with the flag false it returns interval.
	 */
	public long getEffectiveInterval() {
		long result = 0L;
		try {
			if (useCustomInterval) result = customInterval;
			else result = interval;
		} catch (NullPointerException e) {
			e.printStackTrace();
			result = LONG_INTERVAL;
		}
		
		return result;
	}
	
	public void setJsonConfig(JSONObject jsonConfig) {
		this.jsonConfig = jsonConfig;
	}

	public String getPrimaryHost() {
		return primaryHost;
	}

	public String getServerName() {
		return serverName;
	}

	public String getSecondaryHost() {
		return secondaryHost;
	}

	public String getCloudAddress() {
		return cloudAddress;
	}
	
	public JSONObject getServerJson() {
		return serverJson;
	}
	
	public AgentControl getAgentCallback() {
		return agentCallback;
	}
	
	/**
	 * Returns null when the client JSON has no hostIp, because the JSONException is swallowed.
	 */
	public String getHostIp() {
		String ip = null;
		try {
			JSONObject json = clientConfig.getClientJson();
			ip = json.getString("hostIp");
		} catch (JSONException e) {
		}
		
		return ip;
	}

	public int getServerPort() {
		return serverPort;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public String getHost() {
		return host;
	}

	public String getLoginUserKey() {
		return loginUserKey;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * Keeps only the host name, without scheme, port or path; a malformed URL is printed and host
	 * keeps its old value.
	 */
	public void setHostFromUrl(String serviceUrl) {
		try {
			host = new URL(serviceUrl).getHost();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	public void setLoginUserKey(String loginUserKey) {
		this.loginUserKey = loginUserKey;
	}

	public void setLegacyFlagA(boolean flag) {		
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	/**
	 * The user's own test interval (Settings), used while useCustomInterval is set.
	 */
	public void setIntervalMillis(long intervalMillis) {
		this.customInterval = intervalMillis;
	}

	public void setLegacyFlagB(boolean flag) {
	}

	public void setUseCustomInterval(boolean useCustomInterval) {
		this.useCustomInterval = useCustomInterval;
	}

	public void setLegacyFlagC(boolean flag) {
	}

	public void setPowerMode(AgentEnums.PowerMode powerMode) {
		this.powerMode = powerMode;
	}

	public void setServerJson(JSONObject serverJson) {
		this.serverJson = serverJson;
	}

	/**
	 * Stores just the host part of the URL; a malformed URL is logged and the secondary host stays
	 * unchanged.
	 */
	public void setSecondaryHostFromUrl(String secondHost) {
		try {
			URL url = new URL(secondHost);
			setSecondaryHost(url.getHost());
		} catch (MalformedURLException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Reduces the secondary host to a bare host name, parsing the current secondary value, or the
	 * primary host when none is set. An already reduced value has no scheme, so parsing it again
	 * fails, is logged and leaves it as it is.
	 */
	public void resolveHost() {
		String host = getInstance().getSecondaryHost();
		if (host != null) this.setSecondaryHostFromUrl(host);
		else {
			host = getInstance().getPrimaryHost();
			this.setSecondaryHostFromUrl(host);
		}
	}

	/**
	 * Returns the text of the bundled raw/cloudagent.xml asset, or null after logging when it
	 * cannot be read; a null context is not caught.
	 */
	public String loadCloudXml() {
		String content = null;
		try {
			content = com.calbelix.apn.ByteFormatter.readAsString(context.getResources().getAssets().open("raw/cloudagent.xml"));
		} catch (Resources.NotFoundException e) {
			Log.e(TAG, e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
		return content;
	}
}
