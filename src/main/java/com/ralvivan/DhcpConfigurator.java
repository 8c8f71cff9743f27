/*
 * Obtains an Ethernet address by DHCP, using one of three flows chosen by the model that
 * DeviceManager reports. Each flow prepares the card, clears the eth0 gateway, starts DHCP and
 * then polls once a second, returning Error_Timeout after seven failed checks. On success the flow
 * applies or passes on the DNS values read from NetCardManager.dnsConfig. It then saves address,
 * mask, gateway and DNS through NetConfigHelper.
 */
package com.ralvivan;

import com.ralvivan.NetCardManager.WaitResult;
import com.ralvivan.support.openapi.StNetCfgInfo;
import com.ralvivan.support.openapi.StNetMnger;
import com.ralvivan.support.util.StringUtils;

class DhcpConfigurator {
	/**
	 * Synchronized on the class, so two callers never run DHCP flows at the same time. Unknown is
	 * handled like ST327, and a model missing from every case falls through to the Error after the
	 * switch.
	 */
	@SuppressWarnings("unused")
	static public synchronized WaitResult obtainDhcpConfig() throws NetCardException, InterruptedException
	{


		switch(DeviceManager.getInstance().getModel()){
		case Unknown:
		case ST327:
			return runDhcpLegacy();
		case ST908:
		case ST917:
			return runDhcpSt917();
		case ST306B:
		case ST907:
		case ST317:
		case ST307:
			return runDhcpStandard();
		}
		throw new Error("当前产品没有对DHCP的操作流程进行指定");
	}

	/**
	 * Sleeps between polls; an interrupt is logged and rethrown, so the calling flow stops polling
	 * and the InterruptedException reaches its caller.
	 */
	private static void delay(long milli) throws InterruptedException {

		try {
			Thread.sleep(milli);
		} catch (InterruptedException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	
	@SuppressWarnings("unused")
	private static WaitResult runDhcpStandard() throws NetCardException, InterruptedException {
		try {
			NetCardManager.startNetcard();
		} catch (NetCardException e) {
			e.printStackTrace();
			throw e;
		}

		String dnsrel = null;
		String dns2rel = null;
		NetCardManager.dnsConfig.resetDns();

		DeviceManager.getInstance().startDhcp();
		DeviceManager.getInstance().clearEth0Gateway();
		// Each pass waits one second before checking. With i running from 0 to 6, the seventh
		// failed check, about seven seconds in, returns Error_Timeout.
		for (int i = 0;; i++) {
			delay(1000);

			dnsrel = NetCardManager.dnsConfig.getDns1Value();
			dns2rel = NetCardManager.dnsConfig.getDns2Value();

			// 监测ip不为空, 而且dns有值，才是成功
			String ip = NetCardManager.ethConfig.getIp();
			// Success needs a non-empty address and at least one DNS value longer than five
			// characters, so DNS text of five characters or fewer keeps the loop waiting.
			if (ip != null && StringUtils.hasText(ip)
					&& (dnsrel.length() > 5 || dns2rel.length() > 5)) {
				break;
			}

			if (i > 5) {
				return WaitResult.Error_Timeout;
			}
		}

		// 设置获取到的DNS
		if (StringUtils.hasText(dnsrel) || StringUtils.hasText(dns2rel)) {
			NetCardManager.setDns(dnsrel, dns2rel);
		}

		StNetCfgInfo sinfo = StNetMnger.getNCardProp();
		// 读取后保存
		NetConfigHelper.setIp(sinfo.getIP());
		NetConfigHelper.setSubmask(sinfo.getNetmask());
		NetConfigHelper.setGateway(sinfo.getGateway());
		NetConfigHelper.setDns1(sinfo.getDNS1());
		NetConfigHelper.setDns2(sinfo.getDNS2());
		
		return WaitResult.Success;
	}


	/**
	 * This flow releases the device, starts the card, then stops and restarts the interface before
	 * resetting DNS. Here the gateway is cleared before DHCP starts, whereas the standard flow
	 * starts DHCP first.
	 */
	private static WaitResult runDhcpLegacy() throws NetCardException, InterruptedException {

		DeviceManager.getInstance().release();

		try {
			NetCardManager.startNetcard();
		} catch (NetCardException e) {
			e.printStackTrace();
			throw e;
		}

		String dnsrel = null;
		String dns2rel = null;

		NetCardManager.ethConfig.stopInterface();
		NetCardManager.ethConfig.startInterface();
		
		NetCardManager.dnsConfig.resetDns();

		DeviceManager.getInstance().clearEth0Gateway();
		DeviceManager.getInstance().startDhcp();
		for (int i = 0;; i++) {
			delay(1000);

			// Any non-empty address ends the wait. DNS is read once at that moment, so either
			// value may still be empty and is passed to setDns and saved as it is.
			if (StringUtils.hasText(NetCardManager.ethConfig.getIp())) {
				
				dnsrel = NetCardManager.dnsConfig.getDns1Value();
				dns2rel = NetCardManager.dnsConfig.getDns2Value();
				
				break;
			}

			if (i > 5) {
				return WaitResult.Error_Timeout;
			}
		}

		// 设置获取到的DNS
		NetCardManager.setDns(dnsrel, dns2rel);
		//保存配置信息
		NetConfigHelper.setIp(NetCardManager.ethConfig.getIp());
		NetConfigHelper.setSubmask(NetCardManager.ethConfig.getNetmask());
		NetConfigHelper.setGateway(NetCardManager.ethConfig.getGateway());
		
		NetConfigHelper.setDns1(dnsrel);
		NetConfigHelper.setDns2(dns2rel);
		
		return WaitResult.Success;
	}
	
	
	
	/**
	 * Throws NetCardException when eth0 has no power, and unlike the other flows never calls
	 * startNetcard. The wait ends when getDnsServer returns text. That value, getDnsBackup and
	 * getDnsStatus go to setEth0Params and are saved as IP, submask and gateway, with both DNS
	 * values read after the loop.
	 */
	@SuppressWarnings("unused")
	private static WaitResult runDhcpSt917() throws NetCardException, InterruptedException {
		
		String dnsrel = null;
		String dns2rel = null;
		String dhcpsever= null;

		if(!DeviceManager.getInstance().isEth0Powered()){
			throw new NetCardException();
		}

		DeviceManager.getInstance().release();
		
		NetCardManager.dnsConfig.resetDns();
		
		DeviceManager.getInstance().clearEth0Gateway();
		DeviceManager.getInstance().startDhcp();

		for (int i = 0;; i++) {
			delay(1000);
			dhcpsever = NetCardManager.dnsConfig.getDnsServer();
			if (StringUtils.hasText(dhcpsever)) {
				
				dnsrel = NetCardManager.dnsConfig.getDnsBackup();
				dns2rel = NetCardManager.dnsConfig.getDnsStatus();
				
				break;
			}

			if (i > 5) {
				return WaitResult.Error_Timeout;
			}
		}

		String dnsValue1 = NetCardManager.dnsConfig.getDns1Value();
		String dnsValue2 = NetCardManager.dnsConfig.getDns2Value();
		
		NetCardManager.setEth0Params(dhcpsever, dnsrel, dns2rel,
				dnsValue1, dnsValue2);

		//保存配置信息
		NetConfigHelper.setIp(dhcpsever);
		NetConfigHelper.setSubmask(dnsrel);
		NetConfigHelper.setGateway(dns2rel);
		NetConfigHelper.setDns1(dnsValue1);
		NetConfigHelper.setDns2(dnsValue2);
		
		return WaitResult.Success;
		
	}

}
