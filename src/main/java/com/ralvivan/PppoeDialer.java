/*
 * Dials PPPoE with the given credentials, using one of two flows chosen by device model. dialPppoe
 * and stopPppoe are synchronized on the class, so a stop request waits until a running dial
 * returns. Each flow starts the card, saves its current settings, clears the eth0 gateway, passes
 * the credentials to DeviceManager, starts the dial and polls the dial state every 300 ms. Success
 * applies the DNS from pppConfig and returns EXIT_OK. Failure polls getPppoeError, restores the
 * saved gateway and DNS, and turns the error into a PppExitCode.
 */
package com.ralvivan;

import android.os.SystemClock;

import com.ralvivan.NetCardManager.PppExitCode;
import com.ralvivan.DeviceManager.DialState;
import com.ralvivan.DeviceManager.ProductModel;
import com.ralvivan.support.openapi.StNetCfgInfo;
import com.ralvivan.support.util.SenterLog;
import com.ralvivan.support.util.ShellCommand;

class PppoeDialer {
	
	private final static String TAG = "LOGICPPPOE";
	
	/**
	 * 拨号上网PPPOE
	 * 
	 * @param user
	 *            用户名
	 * @param password
	 *            密码
	 * @return 错误码
	 * @throws InterruptedException 
	 * @throws NetCardException 
	 */
	static public synchronized PppExitCode dialPppoe(String user, String password) throws NetCardException, InterruptedException
	{
		// Unknown uses the ST917 flow; a model missing from both groups falls through to
		// IllegalStateException.
		switch(DeviceManager.getInstance().getModel()){
		case Unknown:
		case ST917:
		case ST908:
		case ST327:
			return dialPppoeSt917(user, password);
		case ST306B:
		case ST307:
		case ST317:
		case ST907:
			return dialPppoeSt306(user, password);
		}
		throw new IllegalStateException();
	}

	/**
	 * 停止PPPoE拨号上网
	 */
	static public synchronized void stopPppoe()
	{
			DeviceManager.getInstance().stopPppoeDial();
	}
	
	private static PppExitCode dialPppoeSt917(String user, String password) throws NetCardException, InterruptedException{
		//启动网卡
		try {
			NetCardManager.startNetcard();
		} catch (NetCardException e1) {
			e1.printStackTrace();
			throw e1;
		}
		
		// Snapshot of the pre-dial settings, taken before the gateway is cleared, so the failure
		// path can put the gateway and DNS back.
		StNetCfgInfo dhcpnetinfo = new StNetCfgInfo();
		
		// 保存网卡的DHCP信息
		String ip = NetCardManager.ethConfig.getIp();
		dhcpnetinfo.setIP(ip);

		String sub = NetCardManager.ethConfig.getNetmask();
		dhcpnetinfo.setNetmask(sub);
		String dns1 = NetCardManager.readDns1();
		dhcpnetinfo.setDNS1(dns1);
		String dns2 = NetCardManager.readDns2();
		dhcpnetinfo.setDNS2(dns2);
		String gateway = NetCardManager.ethConfig.getGateway();
		dhcpnetinfo.setGateway(gateway);
		
		//关闭原有网关
		DeviceManager.getInstance().clearEth0Gateway();
		SenterLog.debug(TAG, "关闭当前网关");
		
		
		// 设置用户名密码
		DeviceManager.getInstance().setPppoeParams(user, password);
		SenterLog.debug(TAG, "设置用户名密码");
		
		DeviceManager.getInstance().startPppoeDial();
		SenterLog.debug(TAG, "启动底层PPPoE拨号");

		final int WAIT_TIMEOUT = 40 * 1000;
		
		boolean PPPLINKISOK = false;
		// Holds the state seen on the previous poll; NoDial on the very first poll is ignored
		// because prev is still null.
		DialState prev = null;
		
		//开始检测结果
		for (long start = SystemClock.elapsedRealtime(); SystemClock.elapsedRealtime()
				- start < WAIT_TIMEOUT;) {
			
			DialState diaState = DeviceManager.getInstance().getDialStateEnum();
			SenterLog.debug(TAG, "PPPoE checked", diaState.getDescription());
			
			if (diaState == DialState.DialSuc) {// 成功
				PPPLINKISOK = true;
				break;
			} else if (diaState == DialState.NoDial && prev!=null) {// 断开
				
				//之前处于拨号中, 或者断开时已超过5秒, 判定为失败
				PPPLINKISOK = false;
				if(prev==DialState.Dialing){
					break;
				}else if(SystemClock.elapsedRealtime()-start>5000){
					break;
				}
			}
			prev = diaState;
			delay(300);
			
		}
		
		if (true == PPPLINKISOK) {
			SenterLog.debug(TAG, "PPPoE OK");
			//读取pppoe信息
			
			String dnstmp1 = NetCardManager.pppConfig.getDns1();
			String dnstmp2 = NetCardManager.pppConfig.getDns2();

			SenterLog.debug(TAG, "DNS1 -", dnstmp1);
			SenterLog.debug(TAG, "DNS2 -", dnstmp2);

			String gate = NetCardManager.pppConfig.getGateway();
			NetCardManager.pppConfig.setGateway(gate);
			
			NetCardManager.setDns(dnstmp1, dnstmp2);
			
			SenterLog.debug(TAG, "PPPoE OKed");
			return PppExitCode.EXIT_OK;

		} else {
			SenterLog.debug(TAG, "pppoe---------failed");
			//设置错误原因
			int err = 0;
			final int TIMEOUT_ERROR = 20 * 1000;

			// The error-code wait is 20 s, cut to 5 s only for ST917 and ST908. Unknown and ST327
			// also reach this flow and keep 20 s.
			int timeout = TIMEOUT_ERROR;
			if(DeviceManager.getInstance().getModel()==ProductModel.ST917||DeviceManager.getInstance().getModel()==ProductModel.ST908)
			{
				timeout = 5*1000;//稍微等一段时间的超时时间
			}
			
			for (long start = SystemClock.elapsedRealtime(); SystemClock.elapsedRealtime()
					- start < timeout;) {
			    
			    SenterLog.debug(TAG, "pppoe failed,checking for error code:"+err);

			    
				// Zero means no code yet, so the loop keeps polling every 300 ms; the first
				// nonzero code ends it.
				err = DeviceManager.getInstance().getPppoeError();

				if (err == 0) {
					delay(300);
					continue;
				} else {
					SenterLog.debug(TAG, "pppoe failed,checked error code " + err);
					break;
				}
			}
			
			SenterLog.debug(TAG, "pppoe---------设置错误原因");

			//拨号失败, 还原网关和DNS信息
			NetCardManager.ethConfig.setGateway(dhcpnetinfo.getGateway());
			// Runs on every failure, including when no error code arrived, before the code is
			// mapped.
			NetCardManager.setDns(dhcpnetinfo.getDNS1(), dhcpnetinfo.getDNS2());
			
			
			
			// If no code arrived within the wait, the result is EXIT_CONNECT_TIME, after logging a
			// stack trace.
			if (err == 0) {
				new Exception().printStackTrace();
				return PppExitCode.EXIT_CONNECT_TIME;
			}

			// The code read above is used as a PppExitCode ordinal; a value outside
			// 0..values().length-1 throws ArrayIndexOutOfBoundsException.
			return PppExitCode.values()[err];
		}
		
	}

	
	
	/**
	 * PPPoE 拨号  for 其它旧的产品
	 * @param user
	 * @param password
	 * @return
	 * @throws NetCardException 
	 * @throws InterruptedException 
	 */
	private static PppExitCode dialPppoeSt306(String user, String password) throws NetCardException, InterruptedException{
		
		
		// Before dialing, ST306B runs the remote closelan command with "no" when eth0 has power
		// and "yes" when it does not; other models on this flow just sleep one second.
		String prop_yes_syn_no_asyn = "no";//锁线闸口值

		boolean net_stat = DeviceManager.getInstance().isEth0Powered();

		ProductModel model = null;
		
		if(DeviceManager.getInstance()!=null)
			model = DeviceManager.getInstance().getModel();
		
		if(model!=null&&model==ProductModel.ST306B)
		{
			if (net_stat) {
				remoteRun("com.ralvivan.lanoper",prop_yes_syn_no_asyn);
			} else {
				remoteRun("com.ralvivan.lanoper","yes");
			}
		}
		else
		{
			SystemClock.sleep(1000);
		}

		
		
		//启动网卡
		try {
			NetCardManager.startNetcard();
		} catch (NetCardException e1) {
			e1.printStackTrace();
			throw e1;
		}
		
		StNetCfgInfo dhcpnetinfo = new StNetCfgInfo();
		// 保存网卡的DHCP信息
		String ip = NetCardManager.ethConfig.getIp();
		dhcpnetinfo.setIP(ip);

		String sub = NetCardManager.ethConfig.getNetmask();
		dhcpnetinfo.setNetmask(sub);
		String dns1 = NetCardManager.readDns1();
		dhcpnetinfo.setDNS1(dns1);
		String dns2 = NetCardManager.readDns2();
		dhcpnetinfo.setDNS2(dns2);
		String gateway = NetCardManager.ethConfig.getGateway();
		dhcpnetinfo.setGateway(gateway);
	
		
		//关闭原有网关
		DeviceManager.getInstance().clearEth0Gateway();
		SenterLog.debug(TAG, "关闭当前网关");

		
		// 设置用户名密码
		DeviceManager.getInstance().setPppoeParams(user, password);
		SenterLog.debug(TAG, "设置用户名密码");
		
		DeviceManager.getInstance().startPppoeDial();
		SenterLog.debug(TAG, "启动底层PPPoE拨号");

	
		// This flow waits only 20 s, and NoDial does not end the wait, so a dropped dial is
		// reported only after the full wait expires.
		final int WAIT_TIMEOUT = 20 * 1000;

		boolean PPPLINKISOK = false;
		
		//开始检测结果
		for (long start = SystemClock.elapsedRealtime(); SystemClock.elapsedRealtime()
				- start < WAIT_TIMEOUT;) {
			
			DialState diaState = DeviceManager.getInstance().getDialStateEnum();
			SenterLog.debug(TAG, "PPPoE checked"+diaState.getDescription());
			
			if (diaState == DialState.DialSuc) {// 成功
				PPPLINKISOK = true;
				break;
			} else if (diaState == DialState.NoDial) {// 断开
				PPPLINKISOK = false;
			}
			
			delay(300);
			
		}
		
		if (true == PPPLINKISOK) {
			SenterLog.debug(TAG, "PPPoE OK");
			//读取pppoe信息
			
			String dnstmp1 = NetCardManager.pppConfig.getDns1();
			String dnstmp2 = NetCardManager.pppConfig.getDns2();

			SenterLog.debug(TAG, "DNS1 -" + dnstmp1);
			SenterLog.debug(TAG, "DNS2 -" + dnstmp2);
			
			// Unlike the other flow, success here applies the PPP DNS but leaves the gateway
			// untouched.
			NetCardManager.setDns(dnstmp1, dnstmp2);
			
			SenterLog.debug(TAG, "PPPoE OKed");
			return PppExitCode.EXIT_OK;

		} else {
			SenterLog.debug(TAG, "pppoe---------failed");
			//设置错误原因
			int err = 0;
			// The error-code wait is a flat 20 s for every model on this path.
			final int TIMEOUT_ERROR = 20 * 1000;

			for (long start = SystemClock.elapsedRealtime(); SystemClock.elapsedRealtime()
					- start < TIMEOUT_ERROR;) {
			    
			    SenterLog.debug(TAG, "pppoe failed,checking for error code:" + err);

				err = DeviceManager.getInstance().getPppoeError();

				if (err == 0) {
					
					delay(300);
					
					continue;
				} else { 
					SenterLog.debug(TAG, "pppoe failed,checked error code " + err);
					break;
				}
			}
			
			SenterLog.debug(TAG, "pppoe---------设置错误原因");

			//拨号失败, 还原网关和DNS信息
			NetCardManager.ethConfig.setGateway(dhcpnetinfo.getGateway());
			NetCardManager.setDns(dhcpnetinfo.getDNS1(), dhcpnetinfo.getDNS2());
			
			
			
			if (err == 0) {
				new Exception().printStackTrace();
				return PppExitCode.EXIT_CONNECT_TIME;
			}

			// Nonzero codes map by ordinal; for example, err 3 returns values()[3], the fourth
			// PppExitCode.
			return PppExitCode.values()[err];
		}
	}
	
	/**
	 * Logs and rethrows an interrupt so the polling loops end and the caller sees it.
	 */
	private static void delay(long milli) throws InterruptedException {
		try {
			Thread.sleep(milli);
		} catch (InterruptedException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
    /**
     * Runs ShellCommand for the given package with the single argument closelan set to args.
     */
    private static void remoteRun(String cmd,String args){
		
    	ShellCommand.execute(new ShellCommand.Builder().forPackage(cmd).withArg("closelan",args));
	}

}
