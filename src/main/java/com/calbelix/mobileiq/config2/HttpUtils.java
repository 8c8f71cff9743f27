/*
 * Gathers the client's calls to the server: each public method builds a JSON request, sends it
 * through the one HttpClientImpl this instance owns, and returns the reply, a status flag or an
 * Android broadcast. Request URLs come from AgentConfig.buildUrl, and request fields come from the
 * AgentConfig and DeviceInfo singletons. createSession stores the returned session id as the
 * client cookie and the heartbeat interval in timeoutMillis. reportNmTestResult later reads that
 * cookie back as its sessionId. queryUserByUnOrIp is the only method that bypasses the client; it
 * opens its own HttpURLConnection and sends a plain-text body.
 */
package com.calbelix.mobileiq.config2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.calbelix.apn.ByteFormatter;
import com.calbelix.diagnosis.Diagnosis.Status;
import com.calbelix.http.HttpClient2;
import com.calbelix.http.HttpClientImpl;
import com.calbelix.lang.LangPackage;
import com.calbelix.model.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 封装接口客户端，将服务器交互的所有接口统一放在这里
 */
public class HttpUtils implements HttpClient2 {

	private final String tag = "HttpUtils";
	/**
	 * Created eagerly at class load; because the constructor is public, other instances with their
	 * own client and cookie can still be made.
	 */
	private static HttpUtils instance = new HttpUtils();
	/**
	 * The delegating methods and the direct requests below all use this one client, so a cookie
	 * set on it is visible to all of them.
	 */
	private HttpClient2 httpClient;
	private long timeoutMillis;

	public HttpUtils() {
		httpClient = new HttpClientImpl();
		// 40000 * 1000 is int arithmetic giving 40,000,000, which fits in an int; createSession
		// may replace it through setHeartbeatInterval.
		timeoutMillis = 40000 * 1000;
	}

	/**
	 * 获取单例对象
	 * 
	 * @return
	 */
	public static HttpUtils getInstance() {
		return instance;
	}

	/**
	 * 根据地区码获取城市简称
	 * 
	 * @param code 地区码
	 * 
	 * @return 城市简称，未知地区码返回空字符串
	 */
	private String cityCodeOf(int code) {
		String cityCode = "";

		// Codes 470 to 479, 482 and 483 each map to a fixed short string; any other code,
		// including 480 and 481, falls through to the empty string.
		switch (code) {
		case 470:
			cityCode = "hlbr";
			break;
		case 471:
			cityCode = "hhht";
			break;
		case 472:
			cityCode = "bt";
			break;
		case 473:
			cityCode = "wh";
			break;
		case 474:
			cityCode = "wl";
			break;
		case 475:
			cityCode = "tl";
			break;
		case 476:
			cityCode = "cf";
			break;
		case 477:
			cityCode = "ee";
			break;
		case 478:
			cityCode = "by";
			break;
		case 479:
			cityCode = "xl";
			break;
		case 482:
			cityCode = "xa";
			break;
		case 483:
			cityCode = "al";
			break;
		}
		return cityCode;
	}

	/**
	 * 清除两端的符号
	 * 
	 * @param input 作用的字符串
	 * @return 清除两端的字符
	 */
	private String stripBrackets(String input) {
		// Drops the first and last character, e.g. "[abcd]" gives "abcd" and "[2M]" gives "2M";
		// inputs of length 2 or less, such as "[]", give "", and a null input throws
		// NullPointerException.
		if (input.length() > 2) {
			return input.subSequence(1, input.length() - 1).toString();
		} else {
			return "";
		}
	}

	/**
	 * 拼装字符串获取服务器信息
	 * 
	 * @return 字符串
	 */
	private String buildQueryMessage() {
		// Produces one space-separated line ending in CRLF, e.g. device id "x y" and server
		// address "srv" give "queryUserByUNorIP 1111 1000 y srv\r\n".
		StringBuffer sb = new StringBuffer();

		sb.append("queryUserByUNorIP").append(" ");
		sb.append("1111").append(" ");
		sb.append("1000").append(" ");

		String aaaDeviceId = AgentConfig.getInstance().getAaaDeviceId();
		String[] items = aaaDeviceId.split(" ");

		// The second space-separated token of the AAA device id is added only when there is one. A
		// device id with no space adds nothing.
		if (items.length > 1) {
			sb.append(items[1]).append(" ");
		}

		String address = AgentConfig.getInstance().getServerIpSafe();
		sb.append(address).append("\r\n");

		return sb.toString();
	}

	//上报模块运行统计，sourceId无效时不发送
	public int reportModuleRun(int testType, JSONArray contextArray){
		// Returns 0 only when the post succeeds and the reply's errorCode is 0; every other path,
		// including a negative sourceId or a JSONException, returns -1.
		int errorCode = -1;
		JSONObject request = new JSONObject();
		JSONArray itemsArray = new JSONArray();
		JSONObject item = new JSONObject();

		int sourceId = AgentConfig.getInstance().getStatus();
		if (sourceId < 0) {
			Log.e(tag, "moduleRunStatistic error : sourceId < 0(" + sourceId + ")");
			return errorCode;
		}

		try {
			item.put("clientId", AgentConfig.getInstance().getClientId());
			item.put("sourceId", String.valueOf(sourceId));
			item.put("sourceType", 2);
			item.put("clientVersion", DeviceInfo.getInstance().getVersionName());
			item.put("targetId", testType);
			item.put("groupIds", "");
			item.put("contextData", contextArray );
			itemsArray.put(item);
			request.put("items", itemsArray);

			JSONObject[] responseArray = new JSONObject[1];
			if (!postJson(AgentConfig.getInstance().buildUrl("/updateClientSoftwareLog"),
					request, responseArray)) {
				Log.d(tag, "appSetupStatistic httpPostJson failed!");
				errorCode = -1;
				return errorCode;
			}

			JSONObject response = responseArray[0];
			// getInt throws JSONException when the reply has no errorCode, and the catch below
			// leaves the result at -1.
			int resultCode = response.getInt("errorCode");
			if (resultCode != 0) {
				Log.e(tag, "appSetupStatistic result errorCode is not 0("+resultCode+")");
				return errorCode;
			}
			Log.d(tag, "result:" + response.toString());
			errorCode = 0;

		} catch (JSONException e) {
			Log.e(tag, "Commit updateClientSoftwareLog failed");
		}

		return errorCode;
	}

	/**
	 * 报告上网测试结果到服务器
	 * 
	 * @param errorCode 错误码
	 * @param resultInfo 测试结果
	 * @param resultArray 返回测试结果
	 * @return 是否操作有效
	 */
	public Boolean reportTestResult(int errorCode, JSONObject resultInfo,
			JSONObject[] resultArray) {
		// Returns true only when the post succeeds; a null resultInfo is caught as
		// NullPointerException and returns false without sending anything.
		Boolean isOk = false;
		try {
			// These puts modify the caller's own resultInfo, so the caller sees sessionId,
			// errorCode and applicationType added to it.
			resultInfo.put("sessionId", 0);
			resultInfo.put("errorCode", errorCode);
			resultInfo
					.put("applicationType", 2);

		} catch (JSONException e) {
			Log.e(tag, "Report test result put json failed");
			return isOk;
		} catch (NullPointerException e) {
			e.printStackTrace();
			return isOk;
		}

		Log.d(
				tag,
				"reportWebTestResult forwardServer:"
						+ AgentConfig.getInstance().getServerUrl());

		if (!httpClient.postJson(
				AgentConfig.getInstance().buildUrl("/reportWebTestResult"),
				resultInfo, resultArray)) {
			Log.e(tag, "Report web test result failed");
		} else {
			isOk = true;
		}

		return isOk;
	}

	@Override
	public String getCookie() {
		return httpClient.getCookie();
	}

	/**
	 * 反馈信息 自检结果 JSON格式 {type:string name:string desc:string mobile?:string}
	 */
	public JSONObject submitFeedback(int feedType, String typeId,
			String feedback, JSONObject reportInfo) {
		JSONObject ret = null;
		JSONObject input = new JSONObject();
		JSONArray reports = new JSONArray();
		// The device report from DeviceInfo is the base object; the feedback fields are added to
		// it, and it is sent as the only entry of items with submit set to true. Returns the reply
		// on success, or null if the JSON or the post fails.
		JSONObject report = DeviceInfo.getInstance().buildReportJson();

		try {
			input.put("submit", true);
			report.put("id", 0);
			report.put("feedType", feedType);
			report.put("type", typeId);
			report.put("username", "");
			report.put("description", feedback);
			report.put("destination", " ");
			report.put("extraData", reportInfo);
			report.put("contactType", "");
			report.put("contactNumber", " ");
			reports.put(report);
			input.put("items", reports);
			Log.d(tag, "commitRecommand:" + input.toString());
		} catch (JSONException e) {
			Log.e(tag, "Commit recommand put json failed");
			return ret;
		}

		JSONObject[] output = new JSONObject[1];
		if (!postJson(AgentConfig.getInstance().buildUrl("/updateWebFeedback"),
				input, output)) {
			Log.e(tag, "Report web feeback failed");
		} else {
			ret = output[0];
		}

		return ret;
	}

	public void setHeartbeatInterval(int seconds) {
		// Values of zero or less keep the current value; positive seconds are multiplied by
		// 1,000,000 in long arithmetic, e.g. 30 gives 30,000,000.
		timeoutMillis = seconds > 0 ? seconds * 1000L * 1000 : timeoutMillis;
	}

	@Override
	public void setCookie(String cookie) {
		httpClient.setCookie(cookie);
	}

	/**
	 * 报告WEB测试结果
	 * 
	 * @param resultArray
	 * @param output
	 */
	public void reportWebTestResult(JSONArray resultArray, JSONObject[] output) {
		// A JSONException abandons the report, but a NullPointerException is only printed and the
		// post still goes ahead with whatever fields were added.
		JSONObject input = new JSONObject();
		try {
			input.put("clientId", AgentConfig.getInstance().getClientId());
			input.put("items", resultArray);
		} catch (JSONException e) {
			Log.e(tag, "Report test result put json failed");
			return;
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		Log.d(
				tag,
				"reportWebTestResult forwardServer:"
						+ AgentConfig.getInstance().getServerUrl());

		// Failure is only logged; the caller learns the outcome solely from what the client writes
		// into output.
		if (!httpClient.postJson(
				AgentConfig.getInstance().buildUrl("/reportWebTestResult"),
				input, output)) {
			Log.e(tag, "Report web test result failed");
		}

		return;
	}

	/**
	 * 报告NM测试结果
	 * 
	 * @param resultInfo
	 * @param resultArray
	 */
	public void reportNmTestResult(JSONObject resultInfo,
			JSONObject[] resultArray) {
		JSONObject result;

		try {
			// A missing "result" object throws JSONException, which ends the method without
			// posting; the account, bandwidth and cityCode fields go into this nested object, not
			// into resultInfo.
			result = resultInfo.getJSONObject("result");

			resultInfo.put("provinceCode", "NM");
			resultInfo.put("errorCode", 0);

			resultInfo.put("sessionId", httpClient.getCookie());

			String raw = AgentConfig.getInstance().getServerName();
			// The server name is split on single spaces, and the detail fields are read only when
			// the second token, with one character stripped from each end, parses to 0.
			String[] items = raw.split(" ");

			if (items.length > 1
					&& Integer.parseInt(stripBrackets(items[1])) == 0) {
				// NMI_MOBILE_PPPOE_MULTIDIAL 81 [abcd] [2M] []

				// 宽带帐号
				if (items.length > 2) {
					result.put("account", stripBrackets(items[2]));
				}

				// 带宽码率
				if (items.length > 3) {
					String tmp = stripBrackets(items[3]);
					if (tmp.contains("M")) {
						// Bandwidth is the number before "M" times 1,000,000, divided by 8, e.g.
						// "2M" gives 2 * 1000000 / 8 = 250000; a token without "M" adds no
						// bandwidth.
						result.put("bandwidth",
								Integer.parseInt(tmp.replace("M", "")) * 1000000
										/ 8);
					}
				}

				// 地区码
				if (items.length > 4) {
					// The stripped token is parsed as an area code and mapped by cityCodeOf, so an
					// unknown code stores the empty string.
					result.put("cityCode",
							cityCodeOf(Integer.parseInt(stripBrackets(items[4]))));
				}
			}

		} catch (JSONException e) {
			Log.e(tag, "Report test result put json failed");
			return;
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		Log.d(tag, "reportNMWebTestResult :" + resultInfo);

		if (!httpClient.postJson(AgentConfig.getInstance().buildUrl("/reportWebTestResult"),
				resultInfo, resultArray)) {
			Log.e(tag, "Report web test result failed");
		}

		return;
	}

	/**
	 * 以POST方式发送JSON请求
	 * 
	 * @param input
	 *            输入信息
	 * @param output
	 *            返回状态
	 */
	@Override
	public boolean postJson(String uri, JSONObject input, JSONObject[] output) {
		// Only delegates, so requests sent here use the same client instance as the direct
		// httpClient calls in this class.
		return httpClient.postJson(uri, input, output);
	}

	/**
	 * 以GET方式获取JSON结果
	 * 
	 * @param output
	 *            返回状态
	 */
	@Override
	public boolean getJson(String uri, JSONObject[] output) {
		return httpClient.getJson(uri, output);
	}

	/**
	 * warning needs at least one slot, since warning[0] is assigned without a bounds check;
	 * openSession passes a fresh one-element array.
	 */
	public boolean createSession(String[] warning) {
		boolean status = false;
		JSONObject input = new JSONObject();
		try {
			input.put("random", Math.random());
		} catch (JSONException e) {
			Log.e(tag, e.getMessage());
		}

		JSONObject[] output = new JSONObject[1];
		if (!httpClient.postJson(AgentConfig.getInstance().buildUrl("/createSession"),
				input, output)) {
			try {
				// On failure the reply's "result" text is copied to warning[0] if the client left
				// a reply in output[0]; with no reply the NullPointerException is caught and
				// warning stays unset.
				warning[0] = output[0].getString("result");
			} catch (JSONException e) {
				Log.e(tag, e.getMessage());
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			return status;
		} else {
			JSONObject retJson = output[0];
			try {
				// Both fields are read before either is stored, so a missing one leaves the cookie
				// and the interval unchanged, yet the method still returns true.
				String sessionId = retJson.getString("sessionId");
				int interval = retJson.getInt("heartbeatInterval");
				setCookie(sessionId);
				setHeartbeatInterval(interval);
			} catch (JSONException e) {
				Log.e(tag, e.getMessage());
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			status = true;
		}

		return status;
	}

	/**
	 * GET有关的文本操作
	 * 
	 * @param uri
	 *            链接的URL对象
	 */
	@Override
	public String getText(String uri) {
		return httpClient.getText(uri);
	}

	/**
	 * GET有关的图片操作
	 * 
	 * @param uri
	 *            链接的URL对象
	 */
	@Override
	public Bitmap getBitmap(String uri) {
		return httpClient.getBitmap(uri);
	}

	/**
	 * 输入IP和用户名获取服务端的信息
	 * 
	 * @return 服务器上相应的信息
	 */
	public String queryUserByUnOrIp() {
		// Returns the raw response body only for HTTP 200; any other status, a malformed URL or an
		// I/O error gives the empty string.
		String ret = "";
		HttpURLConnection connection = null;

		try {
			URL url = new URL(AgentConfig.getInstance().buildUrl("/queryUserByUNorIP"));
			connection = (HttpURLConnection) url
					.openConnection();
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(30 * 1000);
			connection.setReadTimeout(30 * 1000);

			connection.setDoInput(true);
			connection.setDoOutput(true);

			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Accept", "*/*");
			connection.setRequestProperty("Accept-Encoding",
					"gzip,deflate,sdch");
			connection.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.8");
			connection.setRequestProperty("Connection", "keep-alive");
			connection.setRequestProperty("X-Requested-With",
					"XMLHttpRequest");

			String aaaServerUrl = AgentConfig.getInstance().getAaaServerUrl();
			String[] items = aaaServerUrl.split("//");

			if (items.length > 1) {
				connection.setRequestProperty("x-forward-telnet-host",
						items[1]);
			}

			DataOutputStream out = new DataOutputStream(connection
					.getOutputStream());

			String kw = buildQueryMessage();

			// getBytes uses the platform default charset, and the output stream is closed before
			// getResponseCode reads the reply.
			out.write(kw.getBytes());
			out.flush();
			out.close();

			if (connection.getResponseCode() == 200) {
				InputStream inStream = connection.getInputStream();
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len = 0;

				while ((len = inStream.read(buffer)) != -1) {
					outStream.write(buffer, 0, len);
				}

				inStream.close();
				outStream.close();

				ret = new String(outStream.toByteArray());
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including after a caught exception.
			if (connection != null) {
				connection.disconnect();
			}
		}
		return ret;
	}

	public JSONObject getWebFeedbackList(String ids) {

		JSONObject ret = null;
		JSONObject[] response = new JSONObject[1];

		// ids goes into the query string exactly as given; returns null when the request fails.
		if (!getJson(AgentConfig.getInstance().buildUrl("/getWebFeedbackList?ids=" + ids),
				response)) {
			Log.e(tag, "update web feedback failed");
		} else {
			ret = response[0];
		}

		return ret;
	}

	/**
	 * 建立会话连接
	 * 
	 * @return 建立是否成功
	 */
	public boolean openSession() {
		String[] warning = new String[1];
		return createSession(warning);
	}

	/**
	 * 发送hello请求并更新服务器配置
	 * 
	 * @return 请求是否成功
	 */
	public boolean sendHello() {
		// If the extra info has no "name", this stays "" and the default loading message is
		// logged instead.
		String forwardServer = "";
		try {
			forwardServer = AgentConfig.getInstance().getExtraInfo()
					.getString("name");
		} catch (JSONException e) {
			Log.e(tag, e.getMessage());
		}

		// The localized template is filled in with the forward server name, and the text is only
		// logged.
		String text = String.format(LangPackage.getInstance().getString("Lang.NetClient.loadingForwardConfig"), forwardServer);

		Log.d(
				tag,
				"hello:"
						+ (forwardServer.isEmpty() ?
								LangPackage.getInstance().getString("Lang.NetClient.loadingForwardConfigDefault") : text));

		JSONObject request = new JSONObject();
		try {
			request.put("needClient", true);
			request.put("needReference", true);
			request.put("needMobileIq", true);
		} catch (JSONException e) {
			Log.e(tag, e.getMessage());
		}

		JSONObject[] response = new JSONObject[1];
		// On success the whole reply is handed to AgentConfig.updateSettings; on failure the
		// settings are left untouched and false is returned.
		if (!httpClient.postJson(AgentConfig.getInstance().buildUrl("/hello"),
				request, response)) {
			return false;
		} else {
			JSONObject result = response[0];
			Log.i(tag, "hello:" + result);

			AgentConfig.getInstance().updateSettings(result);
			return true;
		}
	}

	/**
	 * 是否客户端和服务器准备好
	 * 
	 * @return 是否客户端和服务器准备好
	 */
	public boolean isReady() {
		return DeviceInfo.getInstance().isNetworkAvailable();
	}

	/**
	 * ping服务器的状态
	 * 
	 * @return ping是否成功
	 */
	public boolean pingServer() {
		JSONObject[] response = new JSONObject[1];
		// Posts a null body to the same /hello endpoint as sendHello, but discards the reply and
		// updates no settings.
		return httpClient.postJson(AgentConfig.getInstance().buildUrl("/hello"), null,
				response);
	}

	/**
	 * 检测最新版本
	 * 
	 * @return 是否成功
	 */
	public boolean checkLatestVersion() {
		// Broadcasts FAILED when the fetch throws or the JSON is malformed, and SUCCESS otherwise;
		// an empty reply sends no broadcast and returns false.
		boolean status = false;
		Intent intent = new Intent("MOBILE_IQ_CHECK_LAST_VERSION");
		String url = "/data/installers/lastest/mobile-version.json";
		String raw = "";
		try {
			raw = getText(AgentConfig.getInstance().buildUrl(url));
		} catch (Exception e) {
			e.printStackTrace();
			intent.putExtra("status", Status.FAILED.getCode());
			DeviceInfo.getInstance().sendBroadcastIntent(intent);
			return status;
		}
		Log.d(tag, "check new version:" + raw);
		if (!raw.isEmpty()) {
			String appname = AgentConfig.getInstance().getAppName();
			Boolean has_new_version = false;
			JSONArray linfos;
			JSONObject info = new JSONObject();
			String apkname = "";
			String verName = "";
			int verCode = 0;

			try {
				linfos = new JSONArray(raw);
				// The first entry whose platform is "android" and whose appname equals the
				// configured name wins, and verCode defaults to 0 when absent. A missing platform,
				// appname, apkname or verName in any entry examined makes the whole check fail.
				for (int i = 0; i < linfos.length(); i++) {
					info = linfos.getJSONObject(i);
					String osName = info.getString("platform");
					String appName = info.getString("appname");
					if (osName.equals("android") && appName.equals(appname)) {
						apkname = info.getString("apkname");
						if(info.has("verCode")){
							verCode = info.getInt("verCode");
						}
						verName = info.getString("verName");
						break;
					}
				}
			} catch (JSONException e) {
				intent.putExtra("status", Status.FAILED.getCode());
				DeviceInfo.getInstance().sendBroadcastIntent(intent);
				return status;
			}
			if(ByteFormatter.isNewerVersion(verName, verCode, DeviceInfo
					.getInstance().getVersionName(), DeviceInfo
					.getInstance().getVersionCode())){
				// The full download URL of the newer package is stored through setClientName.
				url = "/data/installers/lastest/" + apkname;
				url = AgentConfig.getInstance().buildUrl(url);
				AgentConfig.getInstance().setClientName(url.toString());
				has_new_version = true;
			}

			// When no entry matches, info holds the last entry examined, or an empty object for an
			// empty array, and that is what msg carries.
			intent.putExtra("status", Status.SUCCESS.getCode());
			intent.putExtra("msg", info.toString());
			intent.putExtra("hasNewVer", has_new_version);
			DeviceInfo.getInstance().sendBroadcastIntent(intent);
			status = true;
		}
		return status;
	}


	/**
	 * 向服务器获取基站信息，结果通过广播发送
	 * 
	 * @return
	 */
	public boolean fetchMobileBaseInfo() {
		Intent intent = new Intent("GET_MOBILE_BASE_INFO");
		// The current cell id is appended to the query as is; the raw reply goes out in the msg
		// extra with SUCCESS, or FAILED if the fetch throws.
		String url = "/getMobileBaseInfoList?cellId=" + DeviceInfo.getInstance().getCellId();
		String raw = "";
		try {
			raw = getText(AgentConfig.getInstance().buildUrl(url));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(tag, "getMobileBaseInfo:" + "failed exception");
			intent.putExtra("status", Status.FAILED.getCode());
			DeviceInfo.getInstance().sendBroadcastIntent(intent);
			return false;
		}

		Log.d(tag, "getMobileBaseInfo:" + raw);

		intent.putExtra("status", Status.SUCCESS.getCode());
		intent.putExtra("msg", raw);
		DeviceInfo.getInstance().sendBroadcastIntent(intent);
		return false;
	}

	public boolean heartbeat() throws Exception {
		throw new Exception("no implement heartbeat function!!");
	}

	public long getTimeoutMillis(){
		// Holds the constructor's value or the one from the last positive setHeartbeatInterval
		// call.
		return timeoutMillis;
	}

}
