/*
 * Reads and writes Android system properties by running the getprop and setprop shell commands
 * through ShellUtil, with every argument single-quoted for the shell. The nested settings objects,
 * reached through the static network and ethernet fields, offer one getter and setter per fixed
 * property key. Each of them delegates to getSysProp or setSysProp, so all argument checks and
 * quoting happen in those two methods.
 */
package com.ralvivan.support.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemProperties {

	/**
	 * The settings classes have private constructors, so these fields and their nested members are
	 * the only instances.
	 */
	public static final NetworkSettings network = new NetworkSettings();
	public static final EthernetSettings ethernet = new EthernetSettings();
	private static String getPropCommand = "getprop";
	private static String setPropCommand = "setprop";

	/**
	 * Rejects a null key, then returns the first element of the command's output, trimmed.
	 */
	public static String getSysProp(String key) {
		if (key == null)
			throw new IllegalArgumentException();
		return ((String) ShellUtil.runCommand(getPropCommand + " " + shellQuote(key), null).get(0)).trim();
	}

	/**
	 * Wraps arg in single quotes and turns each inner quote into '\'' so the shell reads it
	 * literally: it's becomes 'it'\''s'.
	 */
	private static String shellQuote(String arg) {
		return "'" + arg.replace("'", "'\\''") + "'";
	}

	private static Map<String, String> getAllSysProps() {
		Map<String, String> propMap = new HashMap<String, String>();
		List<String> cmdResults = ShellUtil.exec(getPropCommand);
		if (cmdResults != null && cmdResults.size() > 0) {
			for (String result : cmdResults) {
				String tempStr[] = result.split(":");
				if (tempStr.length > 1) {
					propMap.put(tempStr[0], tempStr[1]);
				}
			}
		}
		return propMap;
	}

	/**
	 * Keys may have at most 31 characters and values at most 91, both checked before any trimming.
	 * A value of only whitespace is sent as an empty string; any other value is sent untrimmed, so
	 * "   " becomes setprop 'key' ''.
	 */
	public static void setSysProp(String key, String value) {
		if (key == null || value == null)
			throw new IllegalArgumentException();
		if (key.length() >= 32) {
			throw new IllegalArgumentException("setSysProp 键最长可设置31个字符，当前" + key + "长度为" + key.length());
		}
		if (value.length() >= 92) {
			throw new IllegalArgumentException("setSysProp 值最长可设置91个字符，当前" + value + "长度为" + value.length());
		}
		value = value.trim().isEmpty() ? "" : value;
		ShellUtil.exec(setPropCommand + " " + shellQuote(key) + " " + shellQuote(value));
	}

	public static final class NetworkSettings {
		public final PppSettings ppp = new PppSettings();
		public final Eth0Dns eth0 = new Eth0Dns();

		private NetworkSettings() {
		}

		@Deprecated
		public String getDns1() {
			return getSysProp("net.dns1");
		}

		@Deprecated
		public void setDns1(String dns) {
			setSysProp("net.dns1", dns);
		}

		@Deprecated
		public String getDns2() {
			return getSysProp("net.dns2");
		}

		@Deprecated
		public void setDns2(String dns) {
			setSysProp("net.dns2", dns);
		}

		/**
		 * Getters and setters for the net.ppp0.* keys.
		 */
		public static final class PppSettings {
			private PppSettings() {
			}

			public String getLocalIp() {
				return getSysProp("net.ppp0.local-ip");
			}

			public void setLocalIp(String ip) {
				setSysProp("net.ppp0.local-ip", ip);
			}

			public String getRemoteIp() {
				return getSysProp("net.ppp0.remote-ip");
			}

			public void setRemoteIp(String ip) {
				setSysProp("net.ppp0.remote-ip", ip);
			}

			public String getDns1() {
				return getSysProp("net.ppp0.dns1");
			}

			public void setDns1(String dns) {
				setSysProp("net.ppp0.dns1", dns);
			}

			public String getDns2() {
				return getSysProp("net.ppp0.dns2");
			}

			public void setDns2(String dns) {
				setSysProp("net.ppp0.dns2", dns);
			}
		}

		/**
		 * Getters and setters for the net.eth0.* DNS keys.
		 */
		public static final class Eth0Dns {
			private Eth0Dns() {
			}

			public String getDns1() {
				return getSysProp("net.eth0.dns1");
			}

			public void setDns1(String dns) {
				setSysProp("net.eth0.dns1", dns);
			}

			public String getDns2() {
				return getSysProp("net.eth0.dns2");
			}

			public void setDns2(String dns) {
				setSysProp("net.eth0.dns2", dns);
			}
		}
	}

	public static final class EthernetSettings {
		/**
		 * Unlike the other settings fields this one is not final; its getters and setters use the
		 * dhcp.eth0.* keys.
		 */
		public EthernetProperties dhcp = new EthernetProperties();

		private EthernetSettings() {
		}

		public static final class EthernetProperties {
			private EthernetProperties() {
			}

			public String getIpAddress() {
				return getSysProp("dhcp.eth0.ipaddress");
			}

			public void setIpAddress(String ip) {
				setSysProp("dhcp.eth0.ipaddress", ip);

			}

			public String getMask() {
				return getSysProp("dhcp.eth0.mask");
			}

			public void setMask(String ip) {
				setSysProp("dhcp.eth0.mask", ip);
			}

			public String getGateway() {
				return getSysProp("dhcp.eth0.gateway");
			}

			public void setGateway(String ip) {
				setSysProp("dhcp.eth0.gateway", ip);
			}

			public String getDns1() {
				return getSysProp("dhcp.eth0.dns1");
			}

			public void setDns1(String dns) {
				setSysProp("dhcp.eth0.dns1", dns);
			}

			public String getDns2() {
				return getSysProp("dhcp.eth0.dns2");
			}

			public void setDns2(String dns) {
				setSysProp("dhcp.eth0.dns2", dns);
			}
		}
	}
}
