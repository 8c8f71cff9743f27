/*
 * Keeps the current network settings in system properties: address, mask, gateway and two DNS
 * values under net.nc keys, plus two persisted DNS values and a recover-DNS flag. String setters
 * write empty text for null, and getters return empty text for anything StringUtils.hasText
 * rejects. clearAllNetConfig and getNetCfgInfo run each property call as a separate task through
 * ThreadRunner. isLegacyBuild caches a comparison of the firmware build time.
 */
package com.ralvivan;

import android.os.Build;

import com.ralvivan.support.openapi.StNetCfgInfo;
import com.ralvivan.support.util.StringUtils;
import com.ralvivan.support.util.SystemProperties;
import com.ralvivan.support.util.ThreadRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class NetConfigHelper {
	private static final String PROP_IP = "net.nc.ip";
	private static final String PROP_SUBMASK = "net.nc.submask";
	private static final String PROP_GATEWAY = "net.nc.gateway";
	private static final String PROP_DNS1 = "net.nc.dns1";
	private static final String PROP_DNS2 = "net.nc.dns2";
	private static final String PROP_RECOVER_DNS = "persist.lan.recover_dns";

	/**
	 * Stored text for the recover-DNS flag. isRecoverDnsEnabled treats only "1" as on, so a
	 * missing value reads as off.
	 */
	private static final String VALUE_TRUE = "1";
	private static final String VALUE_FALSE = "0";

	private static final String PROP_PERSIST_DNS1 = "persist.lan.dns1";
	private static final String PROP_PERSIST_DNS2 = "persist.lan.dns2";

	/**
	 * 复位网络配置
	 */
	protected static void clearAllNetConfig(){
		// Writes empty text to all five net.nc values and both persisted DNS values, and sets the
		// recover flag to 0, as eight tasks handed to ThreadRunner.runAll.
		ThreadRunner.runAll(new Runnable() {
			
			@Override
			public void run() {
				setIp("");
			}
		}, new Runnable() {
			
			@Override
			public void run() {
				setSubmask("");
			}
		}, new Runnable() {
			
			@Override
			public void run() {
				setGateway("");
			}
		}, new Runnable() {
			
			@Override
			public void run() {
				setDns1("");
			}
		}, new Runnable() {
			
			@Override
			public void run() {
				setDns2("");
			}
		}, new Runnable() {
			
			@Override
			public void run() {
				setRecoverDns(false);
			}
		}, new Runnable() {
			
			@Override
			public void run() {
				setPersistDns1("");
			}
		}, new Runnable() {
			
			@Override
			public void run() {
				setPersistDns2("");
			}
		});
	}


	static void setIp(String s) {
		SystemProperties.setSysProp(PROP_IP, nullToEmpty(s));
	}
	

	static void setRecoverDns(boolean dns) {
		SystemProperties.setSysProp(PROP_RECOVER_DNS, dns ? VALUE_TRUE
				: VALUE_FALSE);
	}

	/**
	 * Starts five reads at once, then waits for each in turn. A read that fails with
	 * ExecutionException is logged and leaves that field of the result unset, while an interrupt
	 * during any wait is thrown to the caller.
	 */
	public static StNetCfgInfo getNetCfgInfo() throws InterruptedException {

		Future<String> ip = ThreadRunner.submit(new Callable<String>()
		{

			@Override
			public String call()
			{
				return getIp();
			}
		});
		Future<String> mask = ThreadRunner.submit(new Callable<String>()
		{

			@Override
			public String call()
			{
				return getSubmask();
			}
		});
		Future<String> gateway = ThreadRunner.submit(new Callable<String>()
		{

			@Override
			public String call()
			{
				return getGateway();
			}
		});
		Future<String> dns1 = ThreadRunner.submit(new Callable<String>()
		{

			@Override
			public String call()
			{
				return getDns1();
			}
		});
		Future<String> dns2 = ThreadRunner.submit(new Callable<String>()
		{

			@Override
			public String call()
			{
				return getDns2();
			}
		});
		
		StNetCfgInfo nci = new StNetCfgInfo();
		
		try {
			nci.setIP(ip.get());
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		try {
			nci.setNetmask(mask.get());
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		try {
			nci.setGateway(gateway.get());
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		try {
			nci.setDNS1(dns1.get());
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		try {
			nci.setDNS2(dns2.get());
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		return nci;
	}

	
	static void setSubmask(String s) {

		SystemProperties.setSysProp(PROP_SUBMASK, nullToEmpty(s));

	}

	public static String getIp() {
		// Values that StringUtils.hasText rejects come back as "".
		String ip = SystemProperties.getSysProp(PROP_IP);// 读出来的东西可能没有处理过，需要检测
		return StringUtils.hasText(ip) ? ip : "";

	}

	static void setGateway(String s) {

		SystemProperties.setSysProp(PROP_GATEWAY, nullToEmpty(s));

	}

	public static String getSubmask() {

		String mask = SystemProperties.getSysProp(PROP_SUBMASK);
		return StringUtils.hasText(mask) ? mask : "";
	}

	static void setDns1(String s) {

		SystemProperties.setSysProp(PROP_DNS1, nullToEmpty(s));

	}

	public static String getGateway() {

		String gate = SystemProperties.getSysProp(PROP_GATEWAY);
		return StringUtils.hasText(gate) ? gate : "";
	}

	static void setDns2(String s) {

		SystemProperties.setSysProp(PROP_DNS2, nullToEmpty(s));
	}

	public static String getDns1() {

		String dns1 = SystemProperties.getSysProp(PROP_DNS1);

		return StringUtils.hasText(dns1) ? dns1 : "";
	}

	static void setPersistDns1(String s) {

		SystemProperties.setSysProp(PROP_PERSIST_DNS1, nullToEmpty(s));
	}

	static void setPersistDns2(String s) {

		SystemProperties.setSysProp(PROP_PERSIST_DNS2, nullToEmpty(s));
	}

	public static String getDns2() {

		String dns2 = SystemProperties.getSysProp(PROP_DNS2);
		return StringUtils.hasText(dns2) ? dns2 : "";
	}

	/**
	 * Used by each string setter, so a null argument writes empty text rather than being passed to
	 * setSysProp.
	 */
	private static String nullToEmpty(String s) {

		return s == null ? "" : s;
	}


	/**
	 * Null until isLegacyBuild first runs; afterwards it holds the computed answer, so Build.TIME
	 * is compared only once.
	 */
	private static Boolean cachedLegacyFlag = null;

	/**
	 * 根据固件构建时间判断, 结果缓存
	 * */
	public static boolean isLegacyBuild() {
		if (cachedLegacyFlag == null) {
			// A Build.TIME below this constant is reported as not legacy; an equal or larger build
			// time returns true.
			if (Build.TIME < -1753521160L)
				cachedLegacyFlag = false;
			else
				cachedLegacyFlag = true;
		}
		return cachedLegacyFlag;
	}

	static boolean isRecoverDnsEnabled() {
		return VALUE_TRUE.equals(SystemProperties
				.getSysProp(PROP_RECOVER_DNS));
	}

}
