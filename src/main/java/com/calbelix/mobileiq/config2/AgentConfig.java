/*
 * Holds the agent's process-wide configuration in one eagerly built singleton: server-sent data
 * lives in a ServerConfigInfo, while working mode, test interval and SMS test limits are mirrored
 * into public fields. init(Context) must run before anything that reads SharedPreferences or
 * assets. Several getters catch the resulting NullPointerException and fall back to defaults, but
 * loadClientId, readConfigXml and isSystemTaskBarSet do not. updateSettings stores new server
 * JSON, and applySettings then copies its known keys into the fields, while the getEffective*
 * methods let values saved in the "assistTest" preferences override those fields. selectServers
 * ranks reference agents by operator and location match for getTopServers.
 */
package com.calbelix.mobileiq.config2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.calbelix.agent.constants.AgentEnums;
import com.calbelix.agent.constants.AgentEnums.PowerMode;
import com.calbelix.apn.ByteFormatter;
import com.calbelix.log.file.Logger;
import com.calbelix.mobileiq.config.AppConfigParser;
import com.calbelix.model.DeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgentConfig {
	private final String logTag = "SystemProperty";
	/**
	 * Evaluates to 7,200,000,000; the L suffix makes the multiplication long, so it does not
	 * overflow int.
	 */
	public final static long DEFAULT_TEST_INTERVAL = 7200 * 1000000L;
	/**
	 * 15 * 60 * 1,000,000 = 900,000,000, computed in long arithmetic like the interval above.
	 */
	public final static long DEFAULT_SMS_THRESHOLD = 15 * 60 * 1000000L;
	public final static long DEFAULT_SMS_COUNT = 5;
	
	private String localIp;
	private String clientVersion;
	private String serverUrl;
	private long clientId;
	public String appName;
	private String clientName;
	private int status;
	private Context context;

	/**
	 * Backing store for everything the server sends (client info, reference agents, extra info,
	 * settings); most getters below delegate to it.
	 */
	private ServerConfigInfo configStore;

	public AgentEnums.PowerMode workingMode;
	public long testInterval;
	public long smsTimeThreshold;
	public long smsTestCount;
	
	/**
	 * Built when the class loads, so it exists before any Context is available; context stays null
	 * until init is called.
	 */
	private static AgentConfig INSTANCE  = new AgentConfig();
	
	private AgentConfig() {
		localIp = "";
		clientVersion = "";
		serverUrl = "";
		clientId = 0;
		appName = "";
		clientName = "";
		context = null;
		configStore = new ServerConfigInfo();
		workingMode = AgentEnums.PowerMode.POWERSAVING;
		testInterval = 0;
		smsTimeThreshold = 0;
		smsTestCount = 0;
		status = 0;
		// Runs after the zero assignments above and replaces testInterval, smsTimeThreshold,
		// smsTestCount and workingMode with their defaults, so an instance never starts with those
		// at zero.
		resetDefaults();
	}
	
	private boolean resetDefaults() {
		testInterval = DEFAULT_TEST_INTERVAL;
		smsTimeThreshold = DEFAULT_SMS_THRESHOLD;
		workingMode = AgentEnums.PowerMode.POWERSAVING;
		smsTestCount = DEFAULT_SMS_COUNT;
		
		return true;
	}
	
	private long loadClientId() {
		long clientid = 0;
		// Dereferences context without a guard, so it must only be reached from init after context
		// is set.
		SharedPreferences sp = context.getSharedPreferences("clientInfo", 0);
		if (sp.contains("clientid")) {
			clientid = sp.getLong("clientid", 0);
		} else {
			// The cast applies before the multiplication, so the product is computed as a long;
			// the value is saved once and later runs reuse it from "clientInfo".
			clientid = (long)ByteFormatter.generateClientId() * 1000;
			Log.d(logTag, "Clientid:" + clientid);
			sp.edit().putLong("clientid", clientid).apply();
		}
		return clientid;
	}
	
	public static AgentConfig getInstance() {
		return INSTANCE;
	}
	
	public int getStatus() {
		return status;
	}

	public String getAppName() {
		return appName;
	}

	public String getClientName() {
		return clientName;
	}
	
	public JSONArray getReferenceAgentList() {
		return configStore.getReferenceAgentList();
	}
	
	public JSONObject getExtraInfo() {
		return configStore.getExtraInfo();
	}

	public JSONObject getCurrentServer() {
		return configStore.getClientInfo();
	}

	public JSONObject getSettings() {
		return configStore.getMobileIqInfo();
	}

	public String getAaaDeviceId() {
		return configStore.getAaaDeviceId();
	}

	public String getAaaServerUrl() {
		return configStore.getAaaServerUrl();
	}

	public String getServerName() {
		return configStore.getSessionKey();
	}

	public int getServerPort() {
		return configStore.getServerPort();
	}

	public boolean isVerifyCodeEnabled() {
		return configStore.isVerifyCodeEnabled();
	}

	public String getFirstServerName() {
		String serverName = "";
		// Asks for a single best-ranked agent; the result is "" when no agent is found or the
		// first one has no "name".
		JSONArray array = AgentConfig.getInstance().getTopServers(1);
		if ( (array != null) && (array.length() > 0 ) ) {
			try {
				serverName = array.getJSONObject(0).getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
				
		}
		return serverName;
	}

	public String buildUrl(String relative) {
		String root = getServerUrl();
		String url;
		if (root.startsWith("http://")
				|| root.startsWith("https://")) {
			url = String.format("%s%s", root, relative);
		} else {
			url = String.format("%s%s%s", "http://", root, relative);
		}
		return url;
	}

	public JSONArray getTopServers(int topN) {
		String serverName = "";
		JSONObject currentServer = configStore.getClientInfo();
		JSONArray agents = configStore.getReferenceAgents();

		// Uses the current client info as the reference point for operator and location matching.
		return selectServers(serverName, currentServer, agents, topN);

	}

	public JSONArray selectServers(String currentServerName,
			JSONObject currentServer, JSONArray referenceAgents, int maximum) {
		// Only negative values are replaced; a maximum of 0 still yields one agent when any
		// candidate exists, because the completion check runs after the first put.
		if (maximum < 0) {
			maximum = 1;
		}

		JSONArray selectedAgents = new JSONArray();
		JSONArray sameOperatorLocationList = new JSONArray();
		JSONArray sameOperatorList = new JSONArray();
		JSONArray anyAgentList = new JSONArray();

		for (int i = 0; i < referenceAgents.length(); ++i) {
			try {
				JSONObject agent = referenceAgents.getJSONObject(i);
				// "attributes" is a JSON string, not an object; an agent without it throws here,
				// is logged and is skipped, before the operator and location check runs.
				JSONObject attributes = new JSONObject(
						agent.getString("attributes"));

				// Agents lacking operator or location never enter any tier.
				if (!agent.has("operator") ||  !agent.has("location")) {
					continue;
				}

				// Gives unranked agents rank 1000 and writes it back into the caller's agent
				// object, so they sort after lower ranks here and in later calls.
				if (!attributes.has("rankClass")) {
					attributes.put("rankClass", 1000);
					agent.put("attributes", attributes.toString());
				}

				anyAgentList.put(agent);

				// When currentServer has no operator, only the any-agent tier is filled.
				// currentServer must be non-null, because a null here throws an exception that is
				// not caught.
				if (agent.has("operator") && currentServer.has("operator")) {
					JSONObject agentOperator = agent.getJSONObject("operator");
					JSONObject currentOperator = currentServer
							.getJSONObject("operator");
					// A different operator keeps the agent in the any-agent tier only.
					if (agentOperator.getLong("id") != currentOperator.getLong("id")) {
						continue;
					}

					sameOperatorList.put(agent);

					if (currentServer.has("location") && agent.has("location")) {
						JSONObject agentLocation = agent
								.getJSONObject("location");
						JSONObject currentLocation = currentServer
								.getJSONObject("location");
						if (agentLocation.getLong("id") == currentLocation
								.getLong("id")) {
							sameOperatorLocationList.put(agent);
						}
					}
				}
			} catch (JSONException e) {
				Log.e(logTag, e.getMessage());
			}
		}
		boolean complete = false;
		List<JSONArray> candidates = new LinkedList<JSONArray>();
		// Tiers are tried from most to least specific: same operator and location, then same
		// operator, then any agent. Each is sorted by rank, and ids already taken from an earlier
		// tier are skipped.
		candidates.add(sameOperatorLocationList);
		candidates.add(sameOperatorList);
		candidates.add(anyAgentList);
		for (JSONArray candidate : candidates) {
			if (complete) {
				break;
			}
			if (candidate.length() == 0) {
				continue;
			}
			sortByRank(candidate);
			for (int i = 0; i < candidate.length(); ++i) {
				if (complete) {
					break;
				}
				boolean included = false;
				try {
					JSONObject obj = candidate.getJSONObject(i);
					for (int j = 0; j < selectedAgents.length(); ++j) {
						JSONObject selected = selectedAgents.getJSONObject(j);
						// Deduplicates by id because an agent in the first tier also appears in
						// the two broader tiers.
						if (obj.getLong("id") == selected.getLong("id")) {
							included = true;
							break;
						}
					}

					if (!included) {
						selectedAgents.put(obj);
						if (selectedAgents.length() >= maximum) {
							complete = true;
							break;
						}
					}
				} catch (JSONException e) {
					Log.e(logTag, e.getMessage());
				}
			}

		}

		for (int i = 0; i < selectedAgents.length(); ++i) {
			try {
				JSONObject agent = selectedAgents.getJSONObject(i);
				// Falls back to hostIp, which then goes through the same slash trimming.
				if (!agent.has("serverUrl")) {
					agent.put("serverUrl", agent.getString("hostIp"));
				}
				String serverUrl = agent.getString("serverUrl");
				while (serverUrl.length() > 0
						&& serverUrl.substring(serverUrl.length() - 1).equals("/")) {
					serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
					agent.put("serverUrl", serverUrl);
				}
			} catch (JSONException e) {
				Log.e(logTag, e.getMessage());
			}
		}

		int index = 0;
		// Pads the result by cycling through what was selected until maximum is reached, e.g. [A,
		// B] with maximum 5 becomes [A, B, A, B, A]. index always trails the growing length, and
		// repeated entries are the same objects.
		while (selectedAgents.length() > 0
				&& selectedAgents.length() < maximum) {
			try {
				selectedAgents.put(selectedAgents.get(index));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			index++;
		}

		return selectedAgents;
	}

	public void setClientId(long clientId) {
		this.clientId = clientId;
	}

	/**
	 * The persisted client id is stored through setClientId, so getClientId returns it.
	 */
	public void init(Context ctx) {
		// context must be set first because loadClientId reads SharedPreferences through it.
		this.context = ctx;
		setClientId(loadClientId());
		loadAppSettings();
		// Reads the app name from the parsed app config under the key "AppNameStr".
		this.appName = AppConfigParser.getInstance().getConfig()
				.getBaseSetting("AppNameStr");
		Logger.debug(logTag, "App name is " + this.appName);
	}

	public void setWorkingMode(PowerMode powerMode) {
		this.workingMode = powerMode;
	}

	// Orders the list in place by ascending rank class.
	public void sortByRank(JSONArray serverList) {
		// Each pass moves the smallest remaining rank to position i, e.g. ranks [3, 1, 2] become
		// [1, 3, 2] and then [1, 2, 3]. Equal ranks are not swapped, and an entry without
		// rankClass aborts that pass through the catch.
		for (int i = 0; i < serverList.length(); ++i) {
			try {
				String attr = serverList.getJSONObject(i).getString("attributes");
				JSONObject attrJson = new JSONObject(attr);
				for (int j = i + 1; j < serverList.length(); ++j) {
					attr = serverList.getJSONObject(j).getString("attributes");
					JSONObject attrJson1 = new JSONObject(attr);
					if (attrJson.getInt("rankClass") > attrJson1
							.getInt("rankClass")) {
						JSONObject server = serverList.getJSONObject(i);
						serverList.put(i, serverList.getJSONObject(j));
						serverList.put(j, server);
						attrJson = attrJson1;
					}
				}
			} catch (JSONException e) {
				Log.e(logTag, e.getMessage());
			}
		}
	}

	public void updateSettings(JSONObject settings) {
		Log.i(logTag, "%%%%%%%%%%%%%%%%%%%%%%");
		// Stores the JSON first, because applySettings reads the settings back from configStore.
		configStore.updateFromJson(settings);
		applySettings();

	}

	public String readConfigXml() {
		String content = null;
		try {
			// Returns null if the asset cannot be opened or read.
			InputStream config = context.getResources().getAssets()
					.open("raw/cloudagent.xml");
			content = ByteFormatter.readStream(config);
			// Rewrites the Android element's PackageName attribute to this app's package name, so
			// the returned XML matches the running package.
			content = content.replaceAll(
					"<Android\\s+PackageName=\".*\"\\s+/>",
					"<Android PackageName=\"" + context.getPackageName()
							+ "\" />");
		} catch (Resources.NotFoundException e) {
			Log.e(logTag, e.getMessage());
		} catch (IOException e) {
			Log.e(logTag, e.getMessage());
		}
		return content;

	}

	
	public void setStatus(int serviceStatus) {
		this.status = serviceStatus;
		
	}

	
	public void setTestInterval(long newTestInterval) {
		testInterval = newTestInterval;
		
	}

	
	public void setLocalIp(String newLocalIp) {
		localIp = newLocalIp;
		
	}

	
	public void setReferenceAgentList(JSONArray arr) {
		configStore.setReferenceAgentList(arr);
		
	}

	public void loadAppSettings() {
		setLocalIp(DeviceInfo.getInstance().getIpv4Address());
	}

	public void setSmsTimeThreshold(long newSmsThreshold) {
		smsTimeThreshold = newSmsThreshold;
	}

	public void setClientVersion(String version) {
		clientVersion = version;
	}

	public String getServerAddress() {
		String serverIp = null;
		SharedPreferences sp;
		try {
			sp = context.getSharedPreferences("assistTest", 0);
			// A stored address is returned whenever isAlwaysUseServer is true. Otherwise it is
			// returned only once per manualFlag, because the flag is cleared synchronously with
			// commit before the read.
			if (!sp.contains("isAlwaysUseServer")
					|| (sp.contains("isAlwaysUseServer") && !sp.getBoolean(
							"isAlwaysUseServer", false))) {
	
				// 判断当前选项框状态是否为选中状态,如果没有"手动设置"标识项则返回空，否则清除该标识项
	
	
				if (!sp.contains("manualFlag")
						|| (sp.contains("manualFlag") && !sp.getBoolean(
								"manualFlag", false))) {
					return serverIp;
				}
	
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("manualFlag", false);
				editor.commit();
	
			}
	
			// Can still be null when no "serverAddress" was saved; a null context also ends with
			// null through the catch.
			serverIp = sp.getString("serverAddress", null);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		

		return serverIp;
	}

	
	public void setSmsTestCount(long newSmsTestCount) {
		smsTestCount = newSmsTestCount;
	}
	
	/* Non-standard get: the stored workingMode while "Custom interval and mode" is ticked */
	public AgentEnums.PowerMode getEffectiveWorkingMode(){
		SharedPreferences sp;
		PowerMode mode; 
		try {
			sp = context.getSharedPreferences("assistTest", 0);
			if (sp.getBoolean("isServerChecked", false)) {
				// The saved int is decoded with fromValue, with POWERSAVING's value as the default
				// when no mode is saved.
				mode = PowerMode.fromValue(sp.getInt("workingMode", PowerMode.POWERSAVING.getValue()));
			} else {
				mode = workingMode;	
			}
	
		} catch (NullPointerException e) {
			e.printStackTrace();
			// Without a context the result is POWERSAVING, not the in-memory workingMode.
			mode = PowerMode.POWERSAVING;
		}
		
		return mode;
	}

	public void setClientName(String clientname) {
		clientName = clientname;
		
	}
	
	/* Non-standard getter */
	public AgentEnums.PowerMode getSmsWorkingMode() {
		PowerMode mode;
		try {
			SharedPreferences sp = context.getSharedPreferences("assistTest", 0);
			// The stored workingMode is used only when isSmsAssistTestSetChecked is stored and false.
			if (sp.contains("isSmsAssistTestSetChecked")
					&& (!sp.contains("isSmsAssistTestSetChecked") || (sp
							.contains("isSmsAssistTestSetChecked") && !sp
							.getBoolean("isSmsAssistTestSetChecked", false)))) {
				// Every other case, including the key being absent, uses the in-memory
				// workingMode, which applySettings may have replaced from server settings.
				mode = PowerMode.fromValue(sp.getInt("workingMode", PowerMode.POWERSAVING.getValue()));
			} else {
				mode = workingMode;
			}
	
		} catch (NullPointerException e) {
			e.printStackTrace();
			mode = PowerMode.POWERSAVING;
		}
		
		return mode;
	}

	public void setServerName(String serverName) {
		configStore.setServerAddress(serverName);
	}
	
	/**
	 * The stored testInterval is used only while isServerChecked (custom interval) is ticked. A null
	 * context yields DEFAULT_TEST_INTERVAL.
	 */
	public long getEffectiveTestInterval() {
		long interval = DEFAULT_TEST_INTERVAL;
		try {
			SharedPreferences sp = context.getSharedPreferences("assistTest", 0);
			if (sp.getBoolean("isServerChecked", false)) {
				interval = sp
						.getLong("testInterval", DEFAULT_TEST_INTERVAL);
			} else {
				// Uses the in-memory interval, which holds DEFAULT_TEST_INTERVAL unless
				// setTestInterval or applySettings changed it.
				interval = testInterval;
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return interval;
	}
	
	public boolean needsVerifyCode(String account) {
		return configStore.needsVerifyCode(account);
	}
	
	public long getEffectiveSmsThreshold() {
		long threshold = DEFAULT_SMS_THRESHOLD;

		try {
			SharedPreferences sp = context.getSharedPreferences("assistTest", 0);
			// Only the saved preference can override the default here; the smsTimeThreshold field
			// is not consulted.
			if (sp.contains("smsAssistTestTimeThreshold")) {
				threshold = sp.getLong("smsAssistTestTimeThreshold", DEFAULT_SMS_THRESHOLD);
			} 

		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		return threshold;
	}

	public void markVerifyCodeNeeded(String account) {
		configStore.markVerifyCodeNeeded(account);
		
	}

	public long getEffectiveSmsCount() {
		long count = DEFAULT_SMS_COUNT;
		
		try {
			SharedPreferences sp = context.getSharedPreferences("assistTest", 0);
			// Like the threshold, the count falls back to DEFAULT_SMS_COUNT rather than to the
			// smsTestCount field.
			if (sp.contains("smsAssistTestCount")) {
				count = sp.getLong("smsAssistTestCount", DEFAULT_SMS_COUNT);
			}

		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		return count;
	}
	
	public boolean isSystemTaskBarSet() {
		// Has no NullPointerException guard, so calling it before init throws.
		SharedPreferences sp = context.getSharedPreferences("assistTest", 0);
		if (sp.getBoolean("isSystemTaskBarSetChecked", false)) {
			return true;
		}

		return false;

	}

	public String getServerIp() {

		String ipAddr = null;
		try {
			// A missing "hostIp" leaves the result null, while the Safe variant below returns ""
			// in that case.
			ipAddr = configStore.getClientInfo().getString("hostIp");
		} catch (JSONException e) {
			
		}
		
		return ipAddr;
	
		
	}

	public int getWebSpeedInvalidPercent() {
		return configStore.getWebSpeedInvalidPercent();
	}

	public String getServerIpSafe() {
		String result = null;
		// Returns "" both for absent client info and for a missing "hostIp".
		JSONObject clientInfo = configStore.getClientInfo();
		if (clientInfo == null) {
			result = "";
		} else {
			result = "";
			try {
				result = clientInfo.getString("hostIp");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}

	public String getServerNameSafe() {
		String result = null;
		// Reads the display name from extra info, not from client info, with "" as the fallback.
		JSONObject extraInfo = configStore.getExtraInfo();
		if (extraInfo == null) {
			result = "";
		} else {
			result = "";
			try {
				result = extraInfo.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	public String getBaseUrl() {
		return getServerUrl();
	}

	public String getLocationOperatorName() {
		String result = null;
		JSONObject clientInfo = configStore.getClientInfo();
		if (clientInfo == null) {
			result = "";
		} else {
			try {
				// Joins the location name and the operator short name with a space, e.g. "Central"
				// and "ABC" give "Central ABC". If operator is missing, the result keeps the
				// location name alone; if location is missing, the result is null.
				result = clientInfo.getJSONObject("location").getString("name");
				result += " " + clientInfo.getJSONObject("operator").getString("shortName");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public void applySettings() {
		try {
			JSONObject settings = configStore.getMobileIqInfo();
			// Only keys that are present overwrite the fields, so a partial settings object leaves
			// the other values as they were.
			if (settings.has("workMode")) {

				Log.d(logTag, "lodforwardWorkMode:" + settings.getInt("workMode"));
				workingMode = AgentEnums.PowerMode.fromValue(settings
						.getInt("workMode"));
			}

			if (settings.has("testInterval")) {
				testInterval = settings.getLong("testInterval");
			}

			if (settings.has("smsAssistTestTimeThreshold")) {
				smsTimeThreshold = settings.getLong("smsAssistTestTimeThreshold");
			}

			if (settings.has("smsAssistTestCount")) {
				smsTestCount = settings.getLong("smsAssistTestCount");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getLocalIp() {
		return localIp;
	}
	

	public String getClientVersion() {
		return clientVersion;
	}


	public String getServerUrl() {
		return serverUrl;
	}



	public long getClientId() {
		return clientId;
	}



	public AgentEnums.PowerMode getWorkingMode() {
		return workingMode;
	}

	public void setServerUrl(String url) {
		serverUrl = url;

	}
	
	public String getServerHost() throws MalformedURLException {
		// Unlike buildUrl, this requires a scheme in serverUrl, so the default empty string or a
		// bare host throws MalformedURLException.
		URL url = new URL(serverUrl);
		return url.getHost();
	}



	public long getTestInterval() {
		return testInterval;
	}



	public long getSmsTimeThreshold() {
		return smsTimeThreshold;
	}



	public long getSmsTestCount() {
		return smsTestCount;
	}
}
