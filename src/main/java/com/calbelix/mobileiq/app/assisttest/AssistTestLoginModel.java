/*
 * Drives a login for the assist-test agent, either by account and password or by IMSI, and then
 * watches the agent until its server connection is up. The public entry points only post messages
 * to the main handler, and the matching case in onMessage does the work there. startLogin reuses a
 * web device id saved in shared preferences when the stored server URL and credential key match;
 * otherwise it calls login, whose async result returns through onStepChanged to loginCallback.
 * watchAgentConnection stores statusCallback and connects the agent. Each getSystemStatus report
 * then either confirms the connection and saves the credentials, or uses up one of the retries
 * that setLoginType set in the shared retryCount.
 */
package com.calbelix.mobileiq.app.assisttest;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.calbelix.agent.constants.AgentEnums.ServerStatus;
import com.calbelix.agent.settings.ServerConfig;
import com.calbelix.apn.ByteFormatter;
import com.calbelix.apn.JsonUtil;
import com.calbelix.log.file.Logger;
import com.calbelix.libagent.testagent.SessionListener;
import com.calbelix.libagent.testagent.TestAgent;
import com.calbelix.libagent.testagent.TestListener;
import com.calbelix.mobileiq.app.Dispatcher.EventReceiver;
import com.calbelix.mobileiq.app.StatusListener;
import com.calbelix.mobileiq.app.controller.ApnFixController;
import com.calbelix.mobileiq.config2.AgentConfig;
import com.calbelix.mobileiq.config2.HttpUtils;
import com.calbelix.mobileiq.config2.NetClientSession;
import com.calbelix.mobileiq.constants.CommonConstants;
import com.calbelix.mobileiq.core.PrefStore;
import com.calbelix.mobileiq.core.StringResources;
import com.calbelix.mobileiq.model.ActionParams;
import com.calbelix.mobileiq.model.LoginInfo;
import com.calbelix.mobileiq.sdk.MobileIQManager;
import com.calbelix.model.DeviceInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssistTestLoginModel extends BasicModel implements SessionListener,
	TestListener,StatusListener,ApnFixController,CommonConstants
{
	protected String TAG = "AssistTestLoginModel";
	private TestAgent agent;
	/**
	 * connectState becomes 1 after an accepted connect request and 2 after an accepted disconnect.
	 * retryCount stays -1 until setLoginType sets it to 3, and both onStepChanged and
	 * handleAgentEvent count it down.
	 */
	private int connectState = -1,retryCount = -1;
	private LoginInfo loginInfo;
	/**
	 * Set by cancelLogin and reset by each loginBy call; while it is set, USER_LOGIN results are
	 * dropped and every agent request causes a disconnect.
	 */
	private boolean cancelled = false;
	/**
	 * loginCallback gets exactly one login result and is then nulled; statusCallback gets one
	 * connection result from watchAgentConnection.
	 */
	private EventReceiver loginCallback,statusCallback;
	/**
	 * Entries are only ever appended, and this same growing array is passed to every
	 * startStatistic call.
	 */
	private JSONArray loginEvents = new JSONArray();
	
	/**
	 * 构建日志记录条目
	 */
	private JSONObject buildLogEntry(boolean enable, long ms, String name, String text) throws JSONException {
        JSONObject entry = new JSONObject();
        entry.put("time", ms);
        entry.put("request", enable);
        entry.put("name", name);
        entry.put("value",text);
        return entry;
    }
	

	/**
	 * Type 1 takes operatorId from the account and type 2 from the IMSI read from DeviceInfo. Any
	 * other type throws after loginInfo is replaced but before agent and retryCount are set.
	 */
	private void setLoginType(int loginType, LoginInfo info) {
		loginInfo = info;
		info.loginType = loginType;
		info.imsi = DeviceInfo.getInstance().getSubscriberId();
		switch(info.loginType) {
			case 1:
				info.operatorId = info.account; break;
			case 2:
				info.operatorId = info.imsi; break;
			default:
				throw new RuntimeException("Login type is error, current login type is " + info.loginType);
		}
		agent = MobileIQManager.agent;
		retryCount = 3;
	}

	/**
	 * The stored key is the account followed by the password digest for type 1, or the IMSI for
	 * type 2. restoreLoginInfo rebuilds the same key to compare against it; commit writes
	 * synchronously.
	 */
	private void saveLoginInfo(Context context, LoginInfo loginInfo) {
		String username = null;
		switch(loginInfo.loginType) {
			case 1:
				username = loginInfo.account + ByteFormatter.digest(loginInfo.password); break;
			case 2:
				username = loginInfo.imsi; break;
			default:
				throw new RuntimeException("Login type is error, current login type is " + loginInfo.loginType);
		}
		SharedPreferences settings = context.getSharedPreferences("assistTestWebInfo", 0);
        settings.edit()
        .putString("AssistTestWebDeviceInfo", username)
        .putString("AssistTestWebDeviceID", loginInfo.webDeviceId)
		.putString("AssistTestWebServerURL",loginInfo.serverUrl)
        .commit();
	}

	/**
	 * Reached through message 15. A null or empty session reports onCancel(3) to getListener();
	 * otherwise the session id is stored and onProgress(2) follows.
	 */
	private void resolveLoginToken(LoginInfo loginInfo) {
		String session = NetClientSession.getInstance().loginAndGetSession(loginInfo);
		if (TextUtils.isEmpty(session)) {
        	getListener().onCancel(3, null);
        } else {
			loginInfo.sessionId = session;
			getListener().onProgress(2, null);
        }
	}

	private boolean restoreLoginInfo(Context context, LoginInfo loginInfo) {
		// webDeviceId is cleared first so that any failed match leaves it null.
		loginInfo.webDeviceId = null;
		SharedPreferences settings = context.getSharedPreferences("assistTestWebInfo", 0);
    	if(settings.contains("AssistTestWebDeviceInfo")
			&& settings.contains("AssistTestWebDeviceID")
    		&& settings.contains("AssistTestWebServerURL")) {
    		String username = settings.getString("AssistTestWebDeviceInfo", "");
        	String webDeviceId = settings.getString("AssistTestWebDeviceID", "");
			String serverUrl =  settings.getString("AssistTestWebServerURL", "");
        	if (serverUrl.equals(loginInfo.serverUrl)) {
	            String password = ByteFormatter.digest(loginInfo.password);
				// Type 1 matches only when the digest is non-null and account plus digest equals
				// the stored key; type 2 needs the stored key to equal the current IMSI.
				if (password != null && username.equals(loginInfo.account + password)
					&& loginInfo.loginType == 1) {
	        		loginInfo.webDeviceId = webDeviceId;
					return true;
	        	} else if (username.equals(loginInfo.imsi)
					&& loginInfo.loginType == 2) {
	        		loginInfo.webDeviceId = webDeviceId;
					return true;
	        	}
            }
    	}
    	return false;
	}

	/**
	 * With no network it cancels with code 1. The module "web" always forces a network login.
	 * Otherwise a restored device id is applied and onProgress(0) reports success without
	 * contacting the server. applyLoginInfo always returns true, so only the first two conditions
	 * decide the path.
	 */
	private void startLogin(Context context, LoginInfo loginInfo, EventReceiver receiver) {
		if(!ByteFormatter.isNetworkAvailable(context)) {
			receiver.onCancel(1, null);
		} else if ("web".equals(loginInfo.module)
			|| restoreLoginInfo(context, loginInfo) == false
			|| applyLoginInfo(loginInfo) == false)
		{
    		switch(loginInfo.loginType) {
				case 1:
					login(context, "THREAD_USER_LOGIN_USERNAME", loginInfo, receiver); break;
				case 2:
					login(context, "THREAD_USER_LOGIN_IMSI", loginInfo, receiver); break;
				default:
					throw new RuntimeException("Login type is error, current login type is " + loginInfo.loginType);
			}
		} else {
			receiver.onProgress(0, null);
		}
	}

	private void handleAgentEvent(JSONObject reportData)
	{
		String method = null;
		JSONObject data = null;
		try {
			// Only eventType 3 reports whose data.method is getSystemStatus lead to any action,
			// and only when global.needConnect is true.
			if (JsonUtil.getInt(reportData, "eventType") != 3) {
                return;
            }
			data = reportData.getJSONObject("data");
			method = data.getString("method");
		} catch (JSONException e) {
			Logger.e(TAG, e.getMessage());
		}

		if ("getSystemStatus".equals(method)) {
			try {
				JSONObject resultData = data.getJSONObject("result");
				JSONObject globalInfo = resultData.getJSONObject("global");
				boolean needConnect = globalInfo.getBoolean("needConnect");
				if (needConnect) {
					boolean isConnected = (ServerStatus.fromValue(
						JsonUtil.getInt(globalInfo, "serverConnectStatus"))
							== ServerStatus.STATUS_SERVER_CONNECTED)
					? true : false;
					if (isConnected) {
						// The listener is removed and statusCallback nulled, so each watch is
						// answered once and later reports are not handled here.
						agent.removeListener(this);
						PrefStore.getInstance().putBoolean("IsRegiste", true);
						saveLoginInfo(MobileIQManager.getContext(), loginInfo);
						statusCallback.onProgress(0, null);
						statusCallback = null;
					} else if(retryCount-- <= 0){
						agent.removeListener(this);
						statusCallback.onCancel(0, null);
						statusCallback = null;
					}
	
				}
			} catch (JSONException e) {
				Logger.e(TAG, e.getMessage());
				if(retryCount-- <= 0) {
					statusCallback.onCancel(0, null);
					}
			}
		}
	}

	/**
	 * Copies webDeviceId into ServerConfig as the cloud address and sets the login key for the
	 * type. It returns true for types 1 and 2 and throws for any other type.
	 */
	private boolean applyLoginInfo(LoginInfo loginInfo) {
    	ServerConfig config = ServerConfig.getInstance();
    	config.setCloudAddress(loginInfo.webDeviceId);
    	switch(loginInfo.loginType) {
			case 1:
				config.setLoginUserKey("THREAD_USER_LOGIN_USERNAME"); break;
			case 2:
				config.setLoginUserKey("THREAD_USER_LOGIN_IMSI"); break;
			default:
				throw new RuntimeException("Login type is error, current login type is " + loginInfo.loginType);
		}
    	return true;
	}

	private void disconnectAgent() {
		// Falls back to MobileIQManager.agent when no login has set agent yet.
		if(agent == null) {
			agent = MobileIQManager.agent;
		}
		agent.removeListener(this);
		if(agent.requestDisconnect()) {
			connectState = 2;
    	}
		// IsRegiste is cleared whether or not requestDisconnect was accepted.
		PrefStore.getInstance().putBoolean("IsRegiste", false);
		Logger.d(TAG, "Test agent disconnect !");	
	}

	private void connectAgent() {
		if(agent == null) {
			agent = MobileIQManager.agent;
		}	
		// The agent is started only when its connection reports not finished.
		if(!agent.getAgentConnection().isFinished()) {
			agent.startAgent();
    	}
		// Removing before adding keeps repeated connects from registering this model twice.
		agent.removeListener(this);
		agent.addListener(this);
		if(agent.requestConnect()) {
			connectState = 1;
    	}
		Logger.d(TAG, "Test agent connect !");	
	}

	@Override
	public Object request(int requestCode,  Bundle requestArgs) {	
		return null;
	}

	@Override
	public void onDisconnected() {
		
	}

	/**
	 * A USER_LOGIN result reaches loginCallback at most once and is ignored after cancelLogin(). On
	 * success, the device id and cookie are copied into loginInfo and applied before the callback
	 * runs.
	 */
	@Override
	public void onStepChanged(Step step,Status status,String info)
	{
		// For any other step, retryCount works as a budget: it is counted down while it is 0 or
		// more, and once it is below 0 the pending login is cancelled with code 3.
		if(step == Step.USER_LOGIN) {
			if (!cancelled) {
				Bundle result = new Bundle();
				result.putString("login_info",info);
				if (status == Status.SUCCESS) {
					if(loginCallback != null) {
						loginInfo.webDeviceId = NetClientSession.getInstance().deviceId;
						loginInfo.sessionId = HttpUtils.getInstance().getCookie();
						applyLoginInfo(loginInfo);
						loginCallback.onProgress(2, result);
						loginCallback = null;
					}
				} else {
					if (loginCallback != null) {
						loginCallback.onCancel(3, result);
						loginCallback = null;
					}
				}
			}
		} else if(retryCount >= 0) {
			retryCount--;
		} else if(loginCallback != null) {
			Bundle result = new Bundle();
			result.putString("login_info",info);
			loginCallback.onCancel(3, result);
			loginCallback = null;
		}
	}
	
	@Override
	public void onConnectionChanged(boolean connected) {

	}

	@Override
	public boolean onRequestHandled(JSONObject event) {
		// Once cancelLogin() has set cancelled, every agent request disconnects instead of being
		// handled.
		if(cancelled) {
			deactivate();
		} else {
			handleAgentEvent(event);
		}
		return true;
	}

	@Override
	public boolean onResponseHandled(JSONObject event) {
		return false;
	}

	@Override
	public void onTick() {
	
	}

	@Override
	public void deactivate() {
		// statusCallback is dropped before disconnecting so a pending watch gets no further
		// result.
		statusCallback = null;
		disconnectAgent();
	}

	@Override
	public void activate() {
			
	}

	@Override
	public void onDestroy() {
		NetClientSession.getInstance().clearListeners();
		super.onDestroy();
	}

	@Override
	public void logLoginFailed(Context context)
	{
		//添加登录失败的日志
		try{
				String action = StringResources.getString("assist_test_login");
				String value = StringResources.getString("assist_test_failed");
				loginEvents.put(buildLogEntry(true,ByteFormatter.currentTimeSeconds() * 1000L,action,value));	
				
			}catch(JSONException e){
				e.printStackTrace();
			}
			
		NetClientSession.getInstance().startStatistic(7, loginEvents);
	}
	
	@Override
	public void logLoginSucceeded(Context context)
	{
		//添加登录成功的日志
		try{
					String action = StringResources.getString("assist_test_login");
					String value = StringResources.getString("assist_test_success");
					loginEvents.put(buildLogEntry(true,ByteFormatter.currentTimeSeconds() * 1000L,action,value));	
					
				}catch(JSONException e){
					e.printStackTrace();
				}
		
		NetClientSession.getInstance().startStatistic(7, loginEvents);
	}

	@Override
	public void loginByImsi(Context context, LoginInfo loginInfo, EventReceiver receiver) {
		cancelled = false;
		ActionParams params = new ActionParams();
		params.action = receiver;
		params.context = context;
		params.loginInfo = loginInfo;
		setLoginType(2, loginInfo);
		Message.obtain(getMainHandler(), 2, params).sendToTarget();
	}

	@Override
	public void openSession() {
		Message.obtain(getMainHandler(), 1).sendToTarget();
	}

	@Override
	public void cancelLogin() {
		// Only sets the flag. The next agent request then triggers deactivate, and any later
		// USER_LOGIN result is ignored.
		cancelled = true;
	}

	@Override
	public void watchAgentConnection(EventReceiver receiver) {
		// The receiver is stored before message 8 so that reports arriving after connectAgent
		// registers the listener find it.
		statusCallback = receiver;
		getMainHandler().sendEmptyMessage(8);
	}

	@Override
	public void loginByAccount(Context context, LoginInfo loginInfo, EventReceiver receiver) {
		cancelled = false;
		ActionParams params = new ActionParams();
		params.action = receiver;
		params.context = context;
		params.loginInfo = loginInfo;
		setLoginType(1, loginInfo);
		Message.obtain(getMainHandler(), 3, params).sendToTarget();
	}

	@Override
	public void requestLoginToken(LoginInfo loginInfo) {
		Message.obtain(getMainHandler(), 15, loginInfo).sendToTarget();
	}

	@Override
	public void login(Context context, String method, LoginInfo localinfo, EventReceiver receiver) {
		// If the account or password is empty, nothing happens and the receiver is never called. A
		// login starts only when verifyCode is not "" (null counts as set) or the account needs no
		// verify code.
		if("THREAD_USER_LOGIN_USERNAME".equals(method)) {
			if(localinfo.account == null || "".equals(localinfo.account)
				|| localinfo.password == null || "".equals(localinfo.password)) {
			} else if (!"".equals(localinfo.verifyCode)
				|| !AgentConfig.getInstance().needsVerifyCode(localinfo.account)) {
				//添加输入用户名的日志
				try {
					String username = StringResources.getString("account");
					loginEvents.put(buildLogEntry(true, ByteFormatter.currentTimeSeconds() * 1000L, username, localinfo.account));				
					//添加输入密码的日志
					String pass = StringResources.getString("password");
					// The password entry is logged with an empty value, so only the fact that a
					// password was entered is recorded.
					loginEvents.put(buildLogEntry(true, ByteFormatter.currentTimeSeconds() * 1000L, pass, ""));	
					NetClientSession.getInstance().startStatistic(7, loginEvents);	
				}catch(JSONException e){
					Logger.e(TAG,"JSON parse error " + e);
					receiver.onCancel(0, null);
			}
		loginCallback = receiver;
			NetClientSession.getInstance().loginWithVerifyCodeAsync(this, localinfo.account, localinfo.password, localinfo.verifyCode);
			}
		} else if("THREAD_USER_LOGIN_IMSI".equals(method)) {
			try {
				if(localinfo.imsi == null || "".equals(localinfo.imsi)) {
					receiver.onCancel(0, null);
				} else {
					//添加导入IMSI的日志
					loginEvents.put(buildLogEntry(true, ByteFormatter.currentTimeMillis(), "IMSI", localinfo.imsi));				
					NetClientSession.getInstance().startStatistic(7, loginEvents);	
					// Set before the async call so the result in onStepChanged finds the receiver.
					loginCallback = receiver;
					NetClientSession.getInstance().loginByImsiAsync(this, localinfo.imsi);
				}
			}catch(JSONException e){
			Logger.e(TAG,"JSON parse error " + e);
			receiver.onCancel(0, null);
		}
		}	
	}

    /**
     * Opens a new HTTP session, then fetches a 95x21 verify-code image bound to that session's
     * cookie; the random query value makes each URL differ. The bitmap goes to the receiver under
     * key_verify_code_image with code 0.
     */
    public void sendVerifyCodeImage(EventReceiver receiver) {
		HttpUtils.getInstance().openSession();
		String url = AgentConfig.getInstance().buildUrl("/getVerifyCodeImage?random=" + Math.random() +
					"&width=95&height=21&session=" + HttpUtils.getInstance().getCookie());
		Bitmap image = HttpUtils.getInstance().getBitmap(url);
        Bundle bundle = new Bundle();
        bundle.putParcelable("key_verify_code_image", image);
		receiver.onProgress(0, bundle);
    }

    @Override
    protected void onMessage(Message message) {
    	switch(message.what) {
			// Messages 2 and 3 take the same path, because the login type was already set by
			// loginByImsi or loginByAccount.
			case 2: {
				ActionParams params = (ActionParams)message.obj;
            	startLogin(params.context, params.loginInfo, params.action);
				break;
			}
			case 3: {
				ActionParams params = (ActionParams)message.obj;
            	startLogin(params.context, params.loginInfo, params.action);
				break;
			}
			case 0:
				sendVerifyCodeImage((EventReceiver) message.obj);
				break;
			case 1:
				HttpUtils.getInstance().openSession(); break;
			case 15:
				resolveLoginToken((LoginInfo) message.obj);break;
			case 9:
				disconnectAgent(); break;
			case 8:
				connectAgent(); break;
			default:
				break;
    	}
    }
}
