/*
 * Runs a fixed sequence of network checks (local IP, gateway, DNS, operator reachability, internet
 * reachability, HTTP, free memory) on a background thread and folds their outcomes into one
 * result. Each check reports progress through reportStep, which by default calls this object's own
 * onResult. onResult records pass or fail on a TaskState. On the system step or a failed HTTP
 * check, it builds a summary message and hands a JSON result to the registered ResultListener. The
 * status field drives the sequence: a check runs only from idle, claims its own step code, and
 * returns to idle only if nothing changed the status meanwhile, so stop() or close() halts the
 * remaining checks.
 */
package com.calbelix.mobileiq.core;

import android.app.ActivityManager;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.format.Formatter;

import com.calbelix.apn.ByteFormatter;
import com.calbelix.apn.JsonUtil;
import com.calbelix.log.file.Logger;
import com.calbelix.model.DeviceInfo;
import com.calbelix.model.NetworkInfoListener;
import com.calbelix.mobileiq.animation.NetworkType;
import com.calbelix.mobileiq.config2.AgentConfig;
import com.calbelix.mobileiq.model.TaskState;
import com.calbelix.mobileiq.sdk.MobileIQManager;
import com.calbelix.mobileiq.sdk.tester.Closeable;
import com.calbelix.mobileiq.test.DnsTest;
import com.calbelix.mobileiq.test.HttpTest;
import com.calbelix.mobileiq.test.UdpTest;
import com.calbelix.mobileiq.test.NetworkTest;
import com.calbelix.mobileiq.test.TestManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class NetworkDiagnosis implements NetworkInfoListener, NetworkTest, Closeable {
	private static final String TAG = "NetworkDiagnosis";
	/**
	 * Each blocking probe waits on one of these monitors: dnsLock for DNS queries, operatorLock
	 * and internetLock for UDP probes, httpLock for the web fetch. wakeWaiters notifies all four.
	 */
	private Object dnsLock = new Object();
	private Object operatorLock = new Object();
	private Object internetLock = new Object();
	private Object httpLock = new Object();
	/**
	 * Holds -1 after stop, 0 when idle, 1 to 7 for the check in progress, or 255 after close. It
	 * is written both by the executor thread and by whoever calls stop or close.
	 */
	private int status = DiagnosisConstants.STATUS_IDLE;
	/**
	 * Set when onResult publishes a result and nulled at the start of a run and by stop. The
	 * runner treats a non-null value as a sign that the failed HTTP step already published.
	 */
	private JSONObject result;
	private Object userData;
	private NetworkInfoListener listener;
	/**
	 * Created by onResult on the first report after a publish and set back to null once a result
	 * is sent, so each run fills a fresh TaskState.
	 */
	private TaskState diagnosisResult = null;
	private List<StateObserver> statusListeners;
	/**
	 * One bit per failed check: 0x1 IP, 0x2 gateway, 0x4 DNS, 0x8 operator, 0x10 internet, 0x20
	 * HTTP. Failing reports OR bits in, and buildResultMessage rebuilds the mask from the
	 * TaskState flags.
	 */
	private int resultFlags = 0;
	private DeviceInfo deviceInfo = DeviceInfo.getInstance();
	/**
	 * Null when the agent settings hold no "diagnosis" object; initConfig then supplies a default
	 * object.
	 */
	private JSONObject config = AgentConfig.getInstance().getSettings().optJSONObject("diagnosis");
	private ResultListener resultListener;
	/**
	 * Static, so runs of every instance share one worker thread and execute strictly one after
	 * another.
	 */
	private static ExecutorService executor = Executors.newSingleThreadExecutor();
	
	/**
	 * Registers the instance with TestManager and routes its own step reports back into onResult.
	 */
	public NetworkDiagnosis()
	{
		initConfig();
		setListener(this);
		TestManager.getInstance().addTest(this);
	}
	
	/**
	 * Resolves a name or literal with InetAddress.getByName, which may query DNS for names.
	 * Returns false when resolution throws or when the address is the wildcard or a multicast
	 * address.
	 */
	private boolean isValidHost(String destIp)
	{
		boolean isValid = false;
		
		InetAddress address = null;
		try
		{
			address= InetAddress.getByName(destIp);
		}
		catch(UnknownHostException e)
		{
			Logger.error(TAG, e.getMessage());
			return isValid;
		}
		
		if(address != null 
				&& !address.isAnyLocalAddress()
				&& !address.isMulticastAddress())
		{
			isValid = true;
		}
		
		return isValid;
	}

	/**
	 * Runs one DnsTest that resolves domain through the DNS server given as a packed int, and
	 * blocks the caller until the test reports or WAIT_TIMEOUT_MS passes. Returns false if the int
	 * can't form an address, if the builder yields null, or if the wait ends without a successful
	 * report.
	 */
	private boolean pingAddress(String domain, int dns, Object lock) {
		String ip;
		
		try
		{
			InetAddress address = InetAddress.getByAddress(ByteFormatter.intToBytes(dns));
			ip = address.getHostAddress();
		}
		catch (UnknownHostException e)
		{
			Logger.error(TAG, e.getMessage());
			return false;
		}
		
		DnsTest dnsTest = new DnsTest.Builder().setTestDomain(domain).setDnsServerIp(ip).buildTest();
		if(dnsTest != null)
		{
			WaitCallback callback = new WaitCallback(lock);
			dnsTest.setResultListener(callback);
			dnsTest.start();

			try {
				// done is read under the same lock WaitCallback sets it under, so a report that
				// arrives before the wait starts is not missed and the thread does not sleep the
				// full timeout.
				synchronized (lock) {
					if (!callback.done)
						lock.wait(DiagnosisConstants.WAIT_TIMEOUT_MS);
				}
			} catch (InterruptedException e) {}

			// The probe is closed after the wait whatever the outcome, including a timeout or a
			// wake-up from stop.
			dnsTest.close();
			callback.lock = null;
			return callback.success;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Same wait pattern as pingAddress, but with a UdpTest to ip. Through WaitCallback, a run
	 * reporting 100 percent loss for one test type counts as a failure.
	 */
	private boolean runTaskAndWait(String ip,Object lock) {
		boolean success = false;
		UdpTest test = new UdpTest.UdpTestBuilder().setDestIp(ip).createTest();
		
		if(test != null)
		{
			WaitCallback callback = new WaitCallback(lock);
			test.setResultListener(callback);
			test.start();
			
			try {
				synchronized (lock) {
					if (!callback.done)
						lock.wait(DiagnosisConstants.WAIT_TIMEOUT_MS);
				}
			} catch (InterruptedException e) {}
			
			test.close();
			callback.lock = null;
			success = callback.success;
		}
		return success;
	}

	/**
	 * Returns false without probing if no entry resolves. Otherwise it probes every entry in
	 * order, including ones that did not resolve, and stops at the first that answers. Each probe
	 * may block up to 30 s, so three silent hosts can take about 90 s.
	 */
	private boolean anyHostReachable(String[] hosts, Object lock) {
		boolean success = false;
		if(anyValidHost(hosts))
		{
			for (int i = 0; i < hosts.length; i++) {
				if(runTaskAndWait(hosts[i], lock))
				{
					success = true;
					break;
				}
			}
		}
		return success;
	}

	/**
	 * Returns to idle only if the status still holds this step. A stop (-1) or close (255) set
	 * during the step is kept, so the next check's idle test ends the run.
	 */
	private void clearStatusIf(int expectedStatus)
	{
		if (status == expectedStatus)
		{
			setStatus(0);
		}
	}

	/**
	 * Result codes are used as 1 with the "checking" text, 2 with "normal" and 3 with "invalid".
	 * Returns false when no listener is set, as after close.
	 */
	private boolean reportStep(String item, int result, String message) 
	{
		boolean isOk = false;
		if (listener != null)
		{
			listener.onResult(item, result, message);
			isOk = true;
		}
		return isOk;
	}

	/**
	 * Same wait pattern with an HttpTest against webSite; success means the reported taskErrorCode
	 * was 0.
	 */
	private boolean checkWebSite(String webSite, Object lock) {
		boolean success = false;
		HttpTest httpTest = new HttpTest.Builder().setDestIp(webSite).buildTest();
		
		if(httpTest != null)
		{
			WaitCallback callback = new WaitCallback(lock);
			httpTest.setResultListener(callback);
			httpTest.start();
			
			try {
				synchronized (lock) {
					if (!callback.done)
						lock.wait(DiagnosisConstants.WAIT_TIMEOUT_MS);
				}
			} catch (InterruptedException e) {}
			
			httpTest.close();
			callback.lock = null;
			success = callback.success;
		}
		
		return success;
	}

	/**
	 * Same test as isValidHost for an IPv4 address packed in an int, the form DhcpInfo and
	 * DeviceInfo use. If ByteFormatter.intToBytes gives a byte array of a length getByAddress
	 * rejects, the call throws and the result is false.
	 */
	private boolean isValidAddress(int ipAddressInt) {
		boolean isValid = false;
		
		InetAddress address = null;
		try
		{
			address= InetAddress.getByAddress(ByteFormatter.intToBytes(ipAddressInt));
		}
		catch(UnknownHostException e)
		{
			Logger.error(TAG, e.getMessage());
			return isValid;
		}
		
		if(address != null 
				&& !address.isAnyLocalAddress()
				&& !address.isMulticastAddress())
		{
			isValid = true;
		}
		
		return isValid;
	}

	/**
	 * With no diagnosis section, a fresh object gets the full default set; otherwise each default
	 * goes through JsonUtil.update on the supplied object. Of these keys, this class itself reads
	 * only dnsDomainNames, operatorIps, internetIps and internetWebSites, each as a
	 * comma-separated list; the others are only exposed here through getConfig.
	 */
	private void initConfig()
	{
		if(config == null)
		{
			config = new JSONObject();
			JsonUtil.put(config,"dnsDomainNames", "www.baidu.com");
			JsonUtil.put(config,"dnsPacketCount", 3);
			JsonUtil.put(config,"dnsPacketTimeout", 1000000);
			JsonUtil.put(config,"dnsSpacingTime", 1000000);
			JsonUtil.put(config,"internetIps", "61.135.169.125");
			JsonUtil.put(config,"internetWebSites", "http://www.baidu.com/");
			JsonUtil.put(config,"internetWebSitesTimeout", 10000000);
			JsonUtil.put(config,"lossPercentThreshold", 90);
			JsonUtil.put(config,"operatorIps", "61.135.169.125");
			JsonUtil.put(config,"packetCount", 3);
			JsonUtil.put(config,"packetTimeout", 6000000);
			JsonUtil.put(config,"spacingTime", 3000000);
		}
		else
		{
			JsonUtil.update(config,"dnsDomainNames", "www.baidu.com");
			JsonUtil.update(config,"dnsPacketCount", 3);
			JsonUtil.update(config,"dnsPacketTimeout", 1000000);
			JsonUtil.update(config,"dnsSpacingTime", 1000000);
			JsonUtil.update(config,"internetIps", "61.135.169.125");
			JsonUtil.update(config,"internetWebSites", "http://www.baidu.com/");
			JsonUtil.update(config,"internetWebSitesTimeout", 10000000);
			JsonUtil.update(config,"lossPercentThreshold", 90);
			JsonUtil.update(config,"operatorIps", "61.135.169.125");
			JsonUtil.update(config,"packetCount", 3);
			JsonUtil.update(config,"packetTimeout", 6000000);
			JsonUtil.update(config,"spacingTime", 3000000);
		}
	}

	/**
	 * Every run* method opens the same way: it bails out unless idle, claims its step code and
	 * reports "checking" with code 1.
	 */
	private void runIpCheck() {
		if(status != DiagnosisConstants.STATUS_IDLE)
		{
			Logger.info(TAG, "The test is likely cancelled!");
			return;
		}

		Logger.info(TAG, "Running ip diagnosis!");
		setStatus(DiagnosisConstants.STEP_IP);
		reportStep("IP", 1, String.format(StringResources.getString("dgns_checking"), " IP "));
		
		// DeviceInfo supplies the address as a packed int.
		boolean hasIp = isValidAddress(deviceInfo.getIpAddressInt());
		if(!hasIp)
		{
			reportStep("IP", 3, String.format(StringResources.getString("dgns_invalid"), " IP "));
		}
		else
		{
			// Rechecked after the work. If stop or close landed meanwhile, the step returns
			// without a final report and leaves the status as it is.
			if(status == -1 || status == 255)
			{
				Logger.info(TAG, "The test is likely cancelled!");
				return;
			}
	
			reportStep("IP", 2, String.format(StringResources.getString("dgns_normal"), " IP "));
		}
		clearStatusIf(DiagnosisConstants.STEP_IP);
	}

	/**
	 * Passes when Wi-Fi DHCP info exists and its gateway is a valid address. With no WifiManager,
	 * getDhcpInfo is null and the step reports invalid.
	 */
	private void runGatewayCheck() {
		if(status != DiagnosisConstants.STATUS_IDLE)
		{
			Logger.info(TAG, "The test is likely cancelled!");
			return;
		}

		Logger.info(TAG, "Running gateway diagnosis!");
		setStatus(DiagnosisConstants.STEP_GATEWAY);
		reportStep("GATEWAY", 1, String.format(StringResources.getString("dgns_checking"), StringResources.getString("gateway")));
		
		boolean hasGateway = true;
		DhcpInfo dhcpInfo = getDhcpInfo();
		if(dhcpInfo == null)
		{
			hasGateway = false;
		}
		else if(!isValidAddress(dhcpInfo.gateway))
		{
			hasGateway = false;
		}
		
		if(!hasGateway)
		{
			reportStep("GATEWAY", 3, String.format(StringResources.getString("dgns_invalid"), StringResources.getString("gateway")));
		}
		else
		{
			if(status == -1 || status == 255)
			{
				Logger.info(TAG, "The test is likely cancelled!");
				return;
			}
			reportStep("GATEWAY", 2, String.format(StringResources.getString("dgns_normal"), StringResources.getString("gateway")));
		}
		clearStatusIf(DiagnosisConstants.STEP_GATEWAY);
	}

	/**
	 * Needs DHCP info with at least one valid DNS server and at least one resolvable domain, then
	 * queries domain/server pairs. For example, with domains "a,b" it tries (a,dns1), (a,dns2),
	 * (b,dns1), (b,dns2) and stops at the first success, so there are at most four 30 s waits.
	 */
	private void runDnsCheck() {
		if(status != DiagnosisConstants.STATUS_IDLE)
		{
			Logger.info(TAG, "The test is likely cancelled!");
			return;
		}

		Logger.info(TAG, "Running dns diagnosis!");
		setStatus(DiagnosisConstants.STEP_DNS);
		reportStep("DNS", 1, String.format(StringResources.getString("dgns_checking"), " DNS "));

		boolean hasDns = true;
		DhcpInfo dhcpInfo = getDhcpInfo();
		if(dhcpInfo == null)
		{
			hasDns = false;
		}
		else
		{
			// Both DHCP servers are queried in the loop, even when only one passed the validity
			// test.
			int[] dnss = new int[]{dhcpInfo.dns1, dhcpInfo.dns2};
			if(!isValidAddress(dnss[0]) && !isValidAddress(dnss[1]))
			{
				hasDns = false;
			}
			else
			{
				String[] domains = config.optString("dnsDomainNames","").split(",");
				if(!anyValidHost(domains))
				{
					hasDns = false;
				}
				else
				{
					for(int i = 0; i < domains.length; i++)
					{
						for(int j = 0; j < dnss.length; j++)
						{
							boolean success = pingAddress(domains[i],dnss[j],dnsLock);
							// hasDns ends as the result of the last pair tried, so the step passes
							// only if some pair succeeded.
							hasDns = success;
							// Checked after every query, so a stop cuts the loop short without a
							// final report.
							if(status == -1 || status == 255)
							{
								Logger.info(TAG, "The test is likely cancelled!");
								return;
							}
							if(hasDns)
							{
								break;
							}
						}
						if(hasDns)
						{
							break;
						}
					}
				}
			}
		}
		
		if(!hasDns)
		{
			reportStep("DNS", 3, String.format(StringResources.getString("dgns_invalid"), " DNS "));
		}
		else
		{
			reportStep("DNS", 2, String.format(StringResources.getString("dgns_normal"), " DNS "));
		}
		clearStatusIf(DiagnosisConstants.STEP_DNS);
	}

	/**
	 * Used when the SIM operator type is 1. It passes if any operatorIps entry answers a UDP
	 * probe.
	 */
	private void runOperatorIpCheck() {
		if(status != DiagnosisConstants.STATUS_IDLE)
		{
			Logger.info(TAG, "The test is likely cancelled!");
			return;
		}

		Logger.info(TAG, "Running operator diagnosis!");
		setStatus(DiagnosisConstants.STEP_OPERATOR);
		reportStep("OPERATOR", 1, String.format(StringResources.getString("dgns_checking"), StringResources.getString("operator")));

		String[] operatorIps = config.optString("operatorIps", "").split(",");
		
		boolean hasOperator = true;
		if(!anyValidHost(operatorIps))
		{
			hasOperator = false;
		}
		else
		{
			boolean success = anyHostReachable(operatorIps, operatorLock);
			hasOperator = success;
			if(status == -1 || status == 255)
			{
				Logger.info(TAG, "The test is likely cancelled!");
				return;
			}
		}
		
		if(!hasOperator)
		{
			reportStep("OPERATOR", 3, String.format(StringResources.getString("dgns_invalid"), StringResources.getString("operator")));
		}
		else
		{
			reportStep("OPERATOR", 2, String.format(StringResources.getString("dgns_normal"), StringResources.getString("operator")));
		}
		clearStatusIf(DiagnosisConstants.STEP_OPERATOR);
	}

	/**
	 * Used for other SIM operator types. It sends no probes and passes when at least one
	 * operatorIps entry and one dnsDomainNames entry resolve.
	 */
	private void runOperatorIpAndDnsCheck() {
		if(status != DiagnosisConstants.STATUS_IDLE)
		{
			Logger.info(TAG, "The test is likely cancelled!");
			return;
		}

		Logger.info(TAG, "Running operator diagnosis!");
		setStatus(DiagnosisConstants.STEP_OPERATOR);
		reportStep("OPERATOR", 1, String.format(StringResources.getString("dgns_checking"), StringResources.getString("operator")));
		
		String[] operatorIps = config.optString("operatorIps", "").split(",");
		
		boolean hasOperator = true;
		if(!anyValidHost(operatorIps))
		{
			hasOperator = false;
		}
		else
		{
			String[] domains = config.optString("dnsDomainNames","").split(",");
			if(!anyValidHost(domains))
			{
				hasOperator = false;
			}
			else
			{
				if(status == -1 || status == 255)
				{
					Logger.info(TAG, "The test is likely cancelled!");
					return;
				}
			}
		}
		
		if(!hasOperator)
		{
			reportStep("OPERATOR", 3, String.format(StringResources.getString("dgns_invalid"), StringResources.getString("operator")));
		}
		else
		{
			reportStep("OPERATOR", 2, String.format(StringResources.getString("dgns_normal"), StringResources.getString("operator")));
		}
		clearStatusIf(DiagnosisConstants.STEP_OPERATOR);
	}

	/**
	 * Same as the operator UDP check, but with the internetIps list and its own lock.
	 */
	private void runInternetCheck() {
		if(status != DiagnosisConstants.STATUS_IDLE)
		{
			Logger.info(TAG, "The test is likely cancelled!");
			return;
		}

		Logger.info(TAG, "Running internet diagnosis!");
		setStatus(DiagnosisConstants.STEP_INTERNET);
		reportStep("INTERNET", 1, String.format(StringResources.getString("dgns_checking"), StringResources.getString("internet")));

		// optString without a default yields an empty string for a missing key, which splits to a
		// single empty entry.
		String[] inetIps = config.optString("internetIps").split(",");
		
		boolean hasInternet = true;
		if(!anyValidHost(inetIps))
		{
			hasInternet = false;
		}
		else
		{
			boolean success = anyHostReachable(inetIps, internetLock);
			hasInternet = success;
			if(status == -1 || status == 255)
			{
				Logger.info(TAG, "The test is likely cancelled!");
				return;
			}
		}
		
		if(!hasInternet)
		{
			reportStep("INTERNET", 3, String.format(StringResources.getString("dgns_invalid"), StringResources.getString("internet")));
		}
		else
		{
			reportStep("INTERNET", 2, String.format(StringResources.getString("dgns_normal"), StringResources.getString("internet")));
		}
		clearStatusIf(DiagnosisConstants.STEP_INTERNET);
	}

	/**
	 * Fetches one configured web site through checkWebSite and reports its outcome.
	 */
	private void runHttpCheck() {
		if(status != DiagnosisConstants.STATUS_IDLE)
		{
			Logger.info(TAG, "The test is likely cancelled!");
			return;
		}
		
		Logger.info(TAG, "Running http diagnosis!");
		setStatus(DiagnosisConstants.STEP_HTTP);
		reportStep("HTTP", 1, String.format(StringResources.getString("dgns_checking"), StringResources.getString("httpData")));

		String[] webSites = config.optString("internetWebSites").split(",");
		
		boolean hasHttp = true;
		// Only the first configured web site is checked
		if(webSites.length > 0)
		{
			boolean success = checkWebSite(webSites[0],httpLock);
			hasHttp = success;
			if(status == -1 || status == 255)
			{
				Logger.info(TAG, "The test is likely cancelled!");
				return;
			}
		}
		
		if(!hasHttp)
		{
			reportStep("HTTP", 3, String.format(StringResources.getString("dgns_invalid"), StringResources.getString("httpData")));
		}
		else
		{
			reportStep("HTTP", 2, String.format(StringResources.getString("dgns_normal"), StringResources.getString("httpData")));
		}
		clearStatusIf(DiagnosisConstants.STEP_HTTP);
	}

	/**
	 * Reads available memory through ActivityManager and reports it with code 2 unless cancelled.
	 * That code-2 SYSTEM report is what makes onResult build and publish the OK result.
	 */
	private void runSystemCheck() {
		if(status != DiagnosisConstants.STATUS_IDLE)
		{
			Logger.info(TAG, "The test is likely cancelled!");
			return;
		}

		Logger.info(TAG, "Running system diagnosis!");
		setStatus(DiagnosisConstants.STEP_SYSTEM);
		reportStep("SYSTEM", 1, String.format(StringResources.getString("dgns_checking"), StringResources.getString("system")));
		
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) MobileIQManager.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(memoryInfo);

		if(status == -1 || status == 255)
		{
			Logger.info(TAG, "The test is likely cancelled!");
			return;
		}
		reportStep("SYSTEM", 2, StringResources.getString("dgns_avail_memory") + Formatter.formatFileSize(MobileIQManager.getContext(), memoryInfo.availMem));
		// 7 is STEP_SYSTEM.
		clearStatusIf(7);
	}

	/**
	 * Wakes every thread blocked in a probe wait so it returns at once. With done still false,
	 * that probe counts as failed unless its callback already recorded success.
	 */
	private void wakeWaiters()
	{
		synchronized(dnsLock)
		{
			dnsLock.notifyAll();
		}

		synchronized(operatorLock)
		{
			operatorLock.notifyAll();
		}

		synchronized(internetLock)
		{
			internetLock.notifyAll();
		}

		synchronized(httpLock)
		{
			httpLock.notifyAll();
		}
	}

	/**
	 * Null when DeviceInfo has no WifiManager.
	 */
	private DhcpInfo getDhcpInfo() {
		WifiManager manager = deviceInfo.getWifiManager();
		return manager == null?null:manager.getDhcpInfo();
	}

	@Override
	public void setConfig(JSONObject config) {
		this.config = config;
	}

	@Override
	public void setResultListener(ResultListener listener) {
		resultListener = listener;
	}

	@Override
	public void setUserData(Object data) {
		this.userData = data;
	}

	@Override
	public int getRunId() {
		return -1;
	}

	/**
	 * Calls each registered observer on the calling thread with the new value, so observers see
	 * step codes, -1 and 255 alike.
	 */
	protected void setStatus(int status) 
	{
		this.status = status;
		if(statusListeners != null)
		{
			for(StateObserver observer : statusListeners)
			{
				observer.onStateChanged(this,this.status);
			}
		}
	}

	public void setListener(NetworkInfoListener listener) {
		this.listener = listener;
	}

	/**
	 * True as soon as one entry resolves; an empty array gives false. Each entry tried may cost a
	 * DNS lookup.
	 */
	private boolean anyValidHost(String[] hosts)
	{
		boolean isValid = false;
		for(int i = 0; i < hosts.length; i++)
		{
			if(isValidHost(hosts[i]))
			{
				isValid = true;
				break;
			}
		}
		return isValid;
	}

	/**
	 * Turns the per-check flags into a summary stored with setSession, plus the uploading and
	 * completed flags. The mask gets one bit per check whose flag is false: if IP and gateway
	 * passed, DNS failed and the rest passed, the mask is 0x4. A network type labelled "apn" uses
	 * the operator, internet and HTTP bits; otherwise Wi-Fi rules apply in priority order.
	 */
	private void buildResultMessage() {
		boolean isOk = true;
		String msg;
		// With no network at all, only the session message is set.
		if (!DeviceInfo.getInstance().isNetworkAvailable())
		{
			msg = StringResources.getString("dgns_net_none");
			diagnosisResult.setSession(msg);
		}
		else
		{
			// Rebuilding from the TaskState flags replaces whatever bits failing reports ORed in
			// earlier.
			if (diagnosisResult != null)
			{
				// Each set bit marks a check that did not pass
				resultFlags = (diagnosisResult.isPaused()?0:0x1) 
									| (diagnosisResult.isRunning()?0:0x2) 
									| (diagnosisResult.isCancelled()?0:0x4)
									| (diagnosisResult.isFinished()?0:0x8) 
									| (diagnosisResult.isFailed()?0:0x10)
									| (diagnosisResult.isRetry()?0:0x20);
			}

			String text = DeviceInfo.getInstance().getSsid();
			if (text != null)
			{
				text = text.toLowerCase();
			}
			// A case-insensitive match of the current SSID against two fixed names switches the
			// Wi-Fi failure messages to an alternative disconnect text.
			boolean isCmcc = text != null && (text.equals("cmcc") || text.equals("cmcc-auto"));
			String netType = NetworkType.getNetworkTypeLabel();
			if(netType != null && netType.equals("apn"))
			{
				String operator = StringResources.getString("mobile");
				msg = String.format(StringResources.getString("dgns_success_apn"), operator);

				if ((resultFlags & 0x40) == 64)
				{
					isOk = false;
					msg = StringResources.getString("apn_failed");
				}
				else
				{
					// Operator, internet and HTTP all failed (0x38) gives the disconnect message.
					// If HTTP passed but operator or internet failed, as with 0x18, the "HTTP ok,
					// other error" text is used and isOk stays true. HTTP failing without both
					// others also ends in disconnect.
					if ((resultFlags & 0x8) == 8 && (resultFlags & 0x10) == 16 && (resultFlags & 0x20) == 32)
					{
						msg = StringResources.getString("calbelix_dgns_discon_apn_net");
						isOk = false;
					}
					else if ((resultFlags & 0x20) != 32)
					{
						if ((resultFlags & 0x8) == 8 || (resultFlags & 0x10) == 16)
						{
							msg = StringResources.getString("dgns_httpok_other_err");
						}
					}
					else
					{
						isOk = false;
						msg = StringResources.getString("calbelix_dgns_discon_apn_net");
					}
				}

				if (this.diagnosisResult != null)
				{
					this.diagnosisResult.setSession(msg);
				}
			}
			else
			{
				msg = String.format(StringResources.getString("dgns_success_wlan"), "WiFi");

				// A DNS failure outranks every other bit: 0x4 | 0x10 = 0x14 still yields the DNS
				// or fixed-SSID message.
				if ((resultFlags & 0x4) == 4)
				{
					isOk = false;
					if (isCmcc)
						msg = StringResources.getString("dgns_discon_cmcc");
					else
						msg = StringResources.getString("dgns_wifi_dns_err");
				}
				else
				{
					// Next come IP, gateway and internet failures in that order; 0x3 reports the
					// missing IP.
					if ((resultFlags & 0x1) == 1)
					{
						msg = StringResources.getString("dgns_has_no_ip");
						isOk = false;
					}
					else if ((resultFlags & 0x2) == 2)
					{
						msg = StringResources.getString("dgns_has_no_gateway");
						isOk = false;
					}
					else if ((resultFlags & 0x10) == 16)
					{
						isOk = false;
						if (isCmcc)
							msg = StringResources.getString("dgns_discon_cmcc");
						else
							msg = StringResources.getString("dgns_discon_inet");
					}
					else if ((resultFlags & 0x4) == 4 && (resultFlags & 0x20) == 32 && (resultFlags & 0x8) == 8 && (resultFlags & 0x10) == 16)
					{
						isOk = false;
						if (isCmcc)
							msg = StringResources.getString("dgns_discon_cmcc");
						else
							msg = StringResources.getString("dgns_discon_inet");
					}
					else if ((resultFlags & 0x20) == 32 && (resultFlags & 0x8) == 8 && (resultFlags & 0x10) == 16)
					{
						isOk = false;
						if (isCmcc)
							msg = StringResources.getString("dgns_discon_cmcc");
						else
							msg = StringResources.getString("dgns_discon_inet");
					}
					else if ((resultFlags & 0x20) != 32 && ((resultFlags & 0x4) == 4 || (resultFlags & 0x8) == 8 || (resultFlags & 0x10) == 16))
					{
						// Reached when, for example, only the operator failed (0x8). The message
						// notes an HTTP-ok error, but the run still counts as ok.
						isOk = true;
						msg = StringResources.getString("dgns_httpok_other_err");
					}
					else if ((resultFlags & 0x4) != 4 && ((resultFlags & 0x2) == 2 || (resultFlags & 0x20) == 32 || (resultFlags & 0x8) == 8 || (resultFlags & 0x10) == 16))
					{
						// Reached when, for example, HTTP failed with DNS fine (0x20 or 0x28).
						// This counts as a failure.
						isOk = false;
						if (isCmcc)
							msg = StringResources.getString("dgns_discon_cmcc");
						else
							msg = StringResources.getString("dgns_dnsok_other_err");
					}
					else
					{
						// With no bit set, the Wi-Fi success message stays.
						isOk = true;
					}
				}

				if (diagnosisResult != null)
				{
					// The session receives plain text, since the span wrapper is turned straight
					// back into a String.
					SpannableString spannableMsg = new SpannableString(msg);
					diagnosisResult.setSession(spannableMsg.toString());
				}
			}

			// A failed run is marked for upload and not completed, while a passing run is the
			// reverse.
			diagnosisResult.setUploading(!isOk);
			diagnosisResult.setCompleted(isOk);
			diagnosisResult.setTesting(true);
		}
	}

	/**
	 * Handles step reports (1 checking, 2 normal, 3 invalid) and maps each item to one TaskState
	 * flag: IP paused, GATEWAY running, DNS cancelled, OPERATOR finished, INTERNET failed, HTTP
	 * retry. Codes 1 and 2 set the flag true. Code 3 sets it false and ORs the item's bit into
	 * resultFlags. Codes 1 and 3 also store the message in a per-item field. A run ends here on
	 * SYSTEM code 2 (RESULT_OK) or HTTP code 3 (RESULT_FAILED).
	 */
	@Override
	public void onResult(String item, int step, String message) {
		if (diagnosisResult == null)
		{
			// The first report after a publish creates a fresh TaskState.
			diagnosisResult = new TaskState();
		}
		switch (step)
		{
		case 1:
			if ("IP".equals(item))
			{
				if (diagnosisResult != null)
				{
					diagnosisResult.setPaused(true);
					diagnosisResult.setIp(message);
				}
			}
			else if ("GATEWAY".equals(item))
			{
				if (diagnosisResult != null)
				{
					diagnosisResult.setRunning(true);
					diagnosisResult.setHost(message);
				}
			}
			else if ("DNS".equals(item))
			{
				if (diagnosisResult != null)
				{
					diagnosisResult.setCancelled(true);
					diagnosisResult.setPort(message);
				}
			}
			else if ("OPERATOR".equals(item))
			{
				if (diagnosisResult != null)
				{
					diagnosisResult.setFinished(true);
					diagnosisResult.setProtocol(message);
				}
			}
			else if ("INTERNET".equals(item))
			{
				if (diagnosisResult != null)
				{
					diagnosisResult.setFailed(true);
					diagnosisResult.setUrl(message);
				}
			}
			else if ("HTTP".equals(item))
			{
				if (diagnosisResult != null)
				{
					diagnosisResult.setRetry(true);
					diagnosisResult.setToken(message);
				}
			}
			else if ("SYSTEM".equals(item))
			{
				if (diagnosisResult != null)
				{
					diagnosisResult.setLabel(message);
				}
			}
			break;
		case 2:
			if ("IP".equals(item))
			{
				if (diagnosisResult != null)
				{
					diagnosisResult.setPaused(true);
				}
			}
			else if ("GATEWAY".equals(item))
			{
				if (diagnosisResult != null)
				{
					diagnosisResult.setRunning(true);
				}
			}
			else if ("DNS".equals(item))
			{
				if (diagnosisResult != null)
				{
					diagnosisResult.setCancelled(true);
				}
			}
			else if ("OPERATOR".equals(item))
			{
				if (diagnosisResult != null)
				{
					diagnosisResult.setFinished(true);
				}
			}
			else if ("INTERNET".equals(item))
			{
				if (diagnosisResult != null)
				{
					diagnosisResult.setFailed(true);
				}
			}
			else if ("HTTP".equals(item))
			{
				if (diagnosisResult != null)
				{
					diagnosisResult.setRetry(true);
				}
				if (diagnosisResult != null)
				{
					// HTTP success also sets the enabled flag, and only on this path.
					diagnosisResult.setEnabled(true);
				}
			}
			else if ("SYSTEM".equals(item))
			{
				if (diagnosisResult != null)
				{
					diagnosisResult.setLabel(message);
				}
				// Final report of a run that reached the system step: the summary is built, then
				// uploading is forced on, overriding what buildResultMessage set.
				buildResultMessage();
				diagnosisResult.setUploading(true);
				Bundle resultBundle = new Bundle();
				// putSerializable needs TaskState to be Serializable. The whole bundle, with the
				// TaskState and the bit mask, is stored as one value in the JSON result.
				resultBundle.putSerializable("diagnosis_result",diagnosisResult);
				resultBundle.putInt("dgns_result",resultFlags);
				result = new JSONObject();
				JsonUtil.put(result,DiagnosisConstants.KEY_RESULT_CONTENT, resultBundle);
				// The step key holds STEP_IP on both publish paths; only the code key tells
				// success from failure.
				JsonUtil.put(result,DiagnosisConstants.KEY_RESULT_STEP, DiagnosisConstants.STEP_IP);
				JsonUtil.put(result,DiagnosisConstants.KEY_RESULT_CODE, DiagnosisConstants.RESULT_OK);
				if(resultListener != null)
				{
					resultListener.onResult(this, result);
				}
				// Dropped so the next run's first report starts a new TaskState.
				diagnosisResult = null;
			}
			break;
		case 3:
			if ("IP".equals(item))
			{
				if (diagnosisResult != null)
				{
					diagnosisResult.setPaused(false);
					diagnosisResult.setIp(message);
				}
				// These bit values match the ones buildResultMessage rebuilds, so a failing report
				// and the rebuild agree.
				resultFlags |= 0x1;
			}
			else if ("GATEWAY".equals(item))
			{
				if (diagnosisResult != null)
				{
					diagnosisResult.setRunning(false);
					diagnosisResult.setHost(message);
				}
				resultFlags |= 0x2;
			}
			else if ("DNS".equals(item))
			{
				if (diagnosisResult != null)
				{
					diagnosisResult.setCancelled(false);
					diagnosisResult.setPort(message);
				}
				resultFlags |= 0x4;
			} else if ("OPERATOR".equals(item))
			{
				if (diagnosisResult != null)
				{
					diagnosisResult.setProtocol(message);
					diagnosisResult.setFinished(false);
				}
				resultFlags |= 0x8;
			}
			else if ("INTERNET".equals(item))
			{
				if (diagnosisResult != null)
				{
					diagnosisResult.setFailed(false);
					diagnosisResult.setUrl(message);
				}
				resultFlags |= 0x10;
			}
			else if ("HTTP".equals(item))
			{
				if (diagnosisResult != null)
				{
					diagnosisResult.setRetry(false);
					diagnosisResult.setToken(message);
				}
				resultFlags |= 0x20;
				// A failed HTTP check ends the run here with RESULT_FAILED. The non-null result
				// then makes DiagnosisRunner skip runSystemCheck.
				buildResultMessage();
				Bundle resultBundle = new Bundle();
				resultBundle.putSerializable("diagnosis_result",diagnosisResult);
				resultBundle.putInt("dgns_result",resultFlags);
				result = new JSONObject();
				JsonUtil.put(result,DiagnosisConstants.KEY_RESULT_CONTENT, resultBundle);
				JsonUtil.put(result,DiagnosisConstants.KEY_RESULT_STEP, DiagnosisConstants.STEP_IP);
				JsonUtil.put(result,DiagnosisConstants.KEY_RESULT_CODE, DiagnosisConstants.RESULT_FAILED);
				if(resultListener != null)
				{
					resultListener.onResult(this, result);
				}
				diagnosisResult = null;
			}
			else if ("SYSTEM".equals(item))
			{
				if (diagnosisResult != null)
				{
					diagnosisResult.setLabel(message);
				}
			}
			break;
		}
		
	}

	/**
	 * The list is created on first use as copy-on-write, so setStatus can iterate while observers
	 * are added or removed. Null and duplicate observers are ignored.
	 */
	@Override
	public void addObserver(StateObserver observer) 
	{
		if(statusListeners == null)
		{
			statusListeners = new CopyOnWriteArrayList<StateObserver>();
		}
		
		if(observer != null && !statusListeners.contains(observer))
		{
			statusListeners.add(observer);
		}
	}

	/**
	 * No-op when no observer was ever added.
	 */
	@Override
	public void removeObserver(StateObserver observer) {
		if(statusListeners != null)
		{
			statusListeners.remove(observer);
		}
	}

	@Override
	public String getName() {
		return "";
	}

	/**
	 * Always throws. Runs happen on the shared executor, and outcomes arrive only through
	 * observers and the result listener.
	 */
	@Override
	public void setBlocking(boolean block) {
		throw new RuntimeException("This test is not support block!");
	}

	@Override
	public int getState() {
		return status;
	}

	@Override
	public long getTotalTime() {
		return -1;
	}

	/**
	 * Stops a run in progress (status -1 plus a waiter wake-up), then queues a fresh runner. The
	 * executor has one thread, so the new runner begins only after the stopped run returns; by
	 * then the status is -1 or idle, which lets it proceed.
	 */
	@Override
	public void start() {
		if(isRunning())
		{
			stop();
		}
		executor.execute(new DiagnosisRunner());
	}

	private class DiagnosisRunner implements Runnable
	{
		@Override
		public void run() 
		{
			// Any status above idle, including 255 after close, is rejected by these two tests; -1
			// from stop and 0 are let through.
			if(status > DiagnosisConstants.STATUS_CLOSED)
			{
				Logger.error(TAG, "Diagnosis has been closed, can't start again!");
				return;
			}
			
			if(status > DiagnosisConstants.STATUS_IDLE)
			{
				Logger.error(TAG, "Diagnosis has been started, can't start again when running!");
				return;
			}
			// Clearing the previous result is what the end-of-run test below relies on.
			result = null;
			setStatus(DiagnosisConstants.STATUS_IDLE);
			runIpCheck();
			runGatewayCheck();
			runDnsCheck();
			// The SIM operator type picks between probing operator IPs and only resolving them.
			if(DeviceInfo.getInstance().getSimOperatorType() == 1)
			{
				runOperatorIpCheck();
			}
			else
			{
				runOperatorIpAndDnsCheck();
			}
			
			runInternetCheck();
			runHttpCheck();
			// A failed HTTP check has already published the result.
			if(result == null)
			{
				runSystemCheck();
			}
		}
	}
	
	/**
	 * Sets -1 so each remaining check returns at its next status test. Waking the probe waits
	 * keeps the current check from sitting out its 30 s timeout. The cut step sends no final
	 * report, and the result is cleared.
	 */
	@Override
	public void stop() 
	{
		setStatus(DiagnosisConstants.STATUS_RESET);
		wakeWaiters();
		result = null;
	}

	@Override
	public JSONObject getResults() {
		return result;
	}

	@Override
	public JSONObject getConfig() {
		return this.config;
	}

	/**
	 * True only for status values 1 to 254; idle, reset and closed do not count as running.
	 */
	@Override
	public boolean isRunning() {
		return status > DiagnosisConstants.STATUS_IDLE 
				&& status < DiagnosisConstants.STATUS_CLOSED;
	}

	@Override
	public Object getUserData() {
		return userData;
	}
	
	/**
	 * The status then stays at 255, so DiagnosisRunner refuses to run. With both listeners
	 * cleared, reportStep reaches no one and no result is delivered.
	 */
	@Override
	public void close()
	{
		stop();
		resultListener = null;
		listener = null;
		setStatus(DiagnosisConstants.STATUS_CLOSED);
	}
	
	/**
	 * One-shot bridge from a probe's asynchronous report to the thread waiting in pingAddress,
	 * runTaskAndWait or checkWebSite. success is written before done, and done is set under the
	 * shared lock.
	 */
	private class WaitCallback implements ResultListener
	{
		boolean success = false;
		boolean done = false;
		Object lock;
		
		WaitCallback(Object lock)
		{
			this.lock = lock;
		}
		
		@Override
		public void onResult(NetworkTest test, JSONObject result) 
		{
			// Only the first entry of parameter.results is examined.
			JSONObject taskResult = result.optJSONObject("parameter")
									.optJSONArray("results")
									.optJSONObject(0);
			int taskErrorCode = taskResult.optInt("taskErrorCode");
			success = taskErrorCode == 0;
			// For testType 0x26 a zero error code is not enough. lossPercent defaults to 100 when
			// absent: a value of 66 keeps success, 100 clears it.
			if(success && taskResult.optInt("testType") == 0x26)
			{
				int lossPercent = taskResult.optJSONObject("resultParameter").optInt("lossPercent", 100);
				if(lossPercent == 100)
					success = false;
			}
			synchronized (lock) 
			{
				done = true;
				lock.notifyAll();
			}
		}
	}
	
	public interface DiagnosisConstants
	{
		/**
		 * Upper bound on each probe wait: 30 * 1000 ms = 30 s.
		 */
		long WAIT_TIMEOUT_MS = 30*1000;
		/**
		 * Step codes 1 to 7 follow the order in which DiagnosisRunner calls the checks.
		 */
		int STATUS_RESET = -1;
		int STATUS_IDLE = 0;
		int STEP_IP = 1;
		int STEP_GATEWAY = 2;
		int STEP_DNS = 3;
		int STEP_OPERATOR = 4;
		int STEP_INTERNET = 5;
		int STEP_HTTP = 6;
		int STEP_SYSTEM = 7;
		int STATUS_CLOSED = 255;
		
		int RESULT_OK = 0;
		int RESULT_FAILED = 1;
		
		String KEY_RESULT_CONTENT = "key_result_content";
		String KEY_RESULT_STEP = "key_result_step";
		String KEY_RESULT_CODE = "key_result_code";
	}
}
