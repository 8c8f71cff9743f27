/*
 * Groups the settings objects in one eagerly created instance, taking the StringResources,
 * ServerConfig and TrafficInfo instances and creating its own ClientConfig, distinct from the one
 * ServerConfig keeps. init must run with a Context before loaded values are read.
 */
package com.calbelix.agent.settings;

import android.content.Context;

public class ConfigRegistry {

	private static ConfigRegistry INSTANCE = new ConfigRegistry();

	private StringResources stringResources;

	private ServerConfig serverConfig;

	private ClientConfig clientConfig;

	private TrafficInfo trafficInfo;

	public ConfigRegistry() {
		this.stringResources = StringResources.getInstance();
		this.serverConfig = ServerConfig.getInstance();
		this.clientConfig = new ClientConfig();
		this.trafficInfo = TrafficInfo.getInstance();
	}

	public static ConfigRegistry getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		serverConfig.context = context;
		// Strings load before traffic data because TrafficInfo names test indexes from them.
		stringResources.loadStrings(context);
		trafficInfo.loadAll(context);
	}

	public void setClientConfig(ClientConfig clientConfig) {
		this.clientConfig = clientConfig;
	}

	public ClientConfig getClientConfig() {
		return clientConfig;
	}

	public StringResources getStringResources() {
		return stringResources;
	}

	public ServerConfig getServerConfig() {
		return serverConfig;
	}

	public TrafficInfo getTrafficInfo() {
		return trafficInfo;
	}
}
