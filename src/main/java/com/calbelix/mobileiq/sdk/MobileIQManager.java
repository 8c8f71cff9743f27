/*
 * Sets up and tears down the SDK through static calls. initialize() must run first: it stores the
 * application context, loads the configuration singletons, registers receivers for network status
 * and battery level, starts TestAgentService and, unless skipAutoConnect is set, connects.
 * Connecting starts a NetClientSession start-up whose result sets connectEnable and is broadcast
 * as ACTION_SERVER_CONNECT_CHANGED. close() reverses this, closes every registered Closeable and
 * clears the initialized flag, which also stops the periodic GC loop.
 */
package com.calbelix.mobileiq.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calbelix.agent.constants.AgentEnums.PowerMode;
import com.calbelix.agent.settings.ServerConfig;
import com.calbelix.diagnosis.Constants;
import com.calbelix.lang.LangPackage;
import com.calbelix.libagent.testagent.TestAgent;
import com.calbelix.libagent.testagent.TestAgentService;
import com.calbelix.libagent.testagent.TestListener;
import com.calbelix.log.file.Logger;
import com.calbelix.mobileiq.config.AppConfigParser;
import com.calbelix.mobileiq.config2.AgentConfig;
import com.calbelix.mobileiq.config2.NetClientSession;
import com.calbelix.mobileiq.core.NetworkMonitor;
import com.calbelix.mobileiq.core.PrefStore;
import com.calbelix.mobileiq.core.StringResources;
import com.calbelix.mobileiq.sdk.tester.Closeable;
import com.calbelix.model.AccountInfo;
import com.calbelix.model.AgentLocationManager;
import com.calbelix.model.DeviceInfo;
import com.calbelix.model.ProcessMonitor;
import com.calbelix.storage.FileStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MobileIQManager {

	public static final String LOG_TAG = "SDK:MobileIQManager";
	public static final String ACTION_SERVER_CONNECT_CHANGED = "com.calbelix.mobileiq.action.SERVER_CONNECT_CHANGED";
	public static final String META_API_KEY = "com.calbelix.mobileiq.sdk.API_KEY";
	public static final String KEY_IS_REGISTED = "IsRegiste";
	public static final String KEY_IS_LOGIN_TIME_OUT = "IsLoginTimeOut";

	private static final long GC_INTERVAL_MS = 30*1000;
	private static final List<Closeable> closeables = new ArrayList<Closeable>();
	public static TestAgent agent = null;
	private static MobileIQManager instance = null;
	private static String apiKey = "";
	private static Context appContext;
	public static boolean initialized = false;
	/*When set, initialize() does not connect automatically*/
	public static boolean skipAutoConnect = false;
	/*if initialize called, and broadcast net status is not received, it is initial connecting*/
	public static boolean connectPending = false;
	/*Resolves a text and value to a display string; none is set by default*/
	public static StringResolver stringResolver = null;

	public interface StringResolver {
		String resolve(long value, String text);
	}
	
	private boolean connectEnable = false;
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Reposts itself every 30 seconds while initialized is true; close() both clears the flag and
	 * removes the pending post, so the loop ends.
	 */
	private Runnable periodicGcTask = new Runnable() {
		@Override
		public void run() {
			if (initialized) {
				// Perform GC
				Runtime.getRuntime().gc();
				
				// Schedule next GC task if not closed
				mainHandler.postDelayed(this, GC_INTERVAL_MS);
			}
		}
	};
	/**
	 * Runs once, 5 seconds after initialize().
	 */
	private Runnable gcTask = new Runnable() {
		@Override
		public void run() {
			// Perform GC
			Runtime.getRuntime().gc();
		}
	};
	
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();              
            // A missing "level" extra records 0 as the battery level.
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {                  
            	int level = intent.getIntExtra("level", 0);                  
            	DeviceInfo.getInstance().setBatteryLevel(level);
            }
        }
    };
	
	private BroadcastReceiver netStatusReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
        	// Any status broadcast ends the pending first connection, whether the network is up or
        	// down.
        	connectPending = false;
        	boolean connected = intent.getBooleanExtra("connected", false);
             
            updateConnection(connected, null);
        }
    };

	/**
	 * Sets the name of a server the device will connect . If setting
	 * successfully, the device will connect the server.
	 * 
	 * @param serverAddress
	 */
	public static void setServerAddress(String serverAddress) {
		applyServerAddress(serverAddress, true);
	}

	public static void applyServerAddress(String serverAddress, boolean doReconnect) {
		
		// Null and empty addresses are rejected with a warning, and config, URL and account name
		// stay unchanged.
		if (serverAddress != null && !"".equals(serverAddress)) {
			String lowerAddress = serverAddress.toLowerCase();
			if (lowerAddress.startsWith("http://") || lowerAddress.startsWith("https://")) {
				int schemeEnd = lowerAddress.indexOf(':');
				serverAddress = lowerAddress.substring(0, schemeEnd) + serverAddress.substring(schemeEnd);
			} else {
				serverAddress = "http://" + serverAddress;
			}

			// The same normalized address goes to the base setting, the agent server URL and the
			// account name.
			AppConfigParser.getInstance()
					.getConfig()
					.setBaseSetting("DefaultServer",
							serverAddress);

			AgentConfig.getInstance().setServerUrl(serverAddress);

			AccountInfo.getInstance().setAccountName(serverAddress);

			if (doReconnect) {
				reconnect();
			}
			
		} else {
			Log.w(LOG_TAG, "The server address \"" + serverAddress
					+ "\" is invalid! Not set");
		}
	}

	private void updateConnection(boolean bNetReady, final TestListener connCallback) {
		if (bNetReady) {
			// A new start-up begins only when none is pending, so repeated network events while
			// one runs add no second listener.
			if(!NetClientSession.getInstance().isStartupPending()){
				NetClientSession.getInstance().startupInit(new TestListener(){
		            @Override
		            public void onStepChanged(Step step,
		                    final Status status, String message) 
		            {
		            	// LOAD_SERVER_CONFIG changes connectEnable and sends "success" or
		            	// "failed"; an unreachable server, which ends the start-up before it, sends
		            	// "failed" too. Every step is then forwarded to connCallback.
		            	if(step == Step.LOAD_SERVER_CONFIG || step == Step.CHECK_SERVER_CONNECTIVITY && status == Status.FAILED){	
		            		if(status == Status.SUCCESS){
		            			NetClientSession.getInstance().uploadSoftwareLog(true);
		            			NetClientSession.getInstance().clearListeners();
		            			
								setConnectEnable(true);
		            			Intent serverConnectStatusIntent = new Intent(ACTION_SERVER_CONNECT_CHANGED);
								serverConnectStatusIntent.putExtra("status", "success");
		            			appContext.sendBroadcast(serverConnectStatusIntent);		            			
		            		}else if(status == Status.FAILED){
		            			setConnectEnable(false);
		            			Intent serverConnectStatusIntent = new Intent(ACTION_SERVER_CONNECT_CHANGED);
								serverConnectStatusIntent.putExtra("status", "failed");
		            			appContext.sendBroadcast(serverConnectStatusIntent);
		            		}             		            		
		            	}
		            	
		            	if(connCallback != null){
							connCallback.onStepChanged(step, status, message);
		            	}
		            	
						/*perform GC*/
						Runtime.getRuntime().gc();
		            }
				});
				
				// The port is copied from AgentConfig into ServerConfig right after the start-up
				// is launched.
				int serverPort = AgentConfig.getInstance().getServerPort();
				ServerConfig.getInstance().setServerPort(serverPort);
			}
		}
		else {
			// Without a network the broadcast carries no "status" extra, unlike the "success" and
			// "failed" cases.
			setConnectEnable(false);
			Intent serverConnectStatusIntent = new Intent(ACTION_SERVER_CONNECT_CHANGED);
			appContext.sendBroadcast(serverConnectStatusIntent);				
		}
	}
	
	/**
	 * Connects again whenever a network is up, also after a failed connect; without a network it
	 * takes the not-ready branch and broadcasts a disconnect.
	 */
	public static void reconnect(){
		getInstance().updateConnection(DeviceInfo.getInstance().isNetworkAvailable(), null);
	}
	
	public static void addCloseable(Closeable c) {
		closeables.add(c);
	}
	
	public static void removeCloseable(Closeable c) {
		int i = 0;
		// Removes every entry identical (==) to c, not those merely equal. After a removal the
		// index is not advanced, because the next element has shifted into slot i.
		while (i < closeables.size()) {
			if (c == closeables.get(i)) {
				closeables.remove(i);
				continue;
			}
			i++;
		}
	}

	public static synchronized MobileIQManager getInstance() {
		if (instance == null) {
			instance = new MobileIQManager();
		}

		return instance;
	}

	public static final String getApiKey() {
		// Reading the key also marks the application type as SDK in the shared Constants.
		Constants.applicationType = Constants.ApplicationType.APPLICATION_TYPE_SDK.code;
		
		return apiKey;
	}
	
	public static void close(){
		LangPackage.getInstance().isReady();
		
		// Teardown order: stop the service, interrupt network threads, reset the registration flag
		// and assist message, unregister receivers, and cancel the periodic GC post.
		appContext.stopService(new Intent(appContext, TestAgentService.class));
		
		/*close threads*/
		NetClientSession.getInstance().interruptThreads();
		
		PrefStore.getInstance().putBoolean(KEY_IS_REGISTED, false);
		PrefStore.getInstance().putString("AssistMessage", "");		
		
		instance.unregisterReceivers();		
		
		instance.mainHandler.removeCallbacks(instance.periodicGcTask);
		
		// Each closeable is removed before it is closed, in insertion order, so the list ends
		// empty. A close() that adds another closeable gets that one closed in the same loop.
		while (closeables.size() > 0) {
			closeables.remove(0).close();
		}
		
		agent = null;
		appContext = null;
		initialized = false;

	}

	private void registerReceivers(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.calbelix.mobileiq.action.NET_STATUS_CHANGE");
		// From API 33 on, the net-status receiver is registered as not exported, so it only gets
		// broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			appContext.registerReceiver(netStatusReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			appContext.registerReceiver(netStatusReceiver, intentFilter);
		}
		
		IntentFilter batteryintentFilter = new IntentFilter(); 
		batteryintentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);         
		// ACTION_BATTERY_CHANGED is sticky, so the current level is delivered right after
		// registration.
		appContext.registerReceiver(batteryReceiver, batteryintentFilter);
	}
	
	private void unregisterReceivers(){
		appContext.unregisterReceiver(netStatusReceiver);
		appContext.unregisterReceiver(batteryReceiver);
		
	}
	
	public static boolean getConnectEnable(){
		// Reflects the last start-up result or network-down event; it stays false until a start-up
		// reports LOAD_SERVER_CONFIG success.
		return instance.connectEnable;
	}
	
	public static Context getContext(){
		return appContext;
	}
	
	/**
	 * Prepare environment for SDK
	 * 
	 * 
	 */
	public static boolean initialize(Context context) {
		// A second call, or a null context, does nothing and returns false. resetInitialized()
		// clears the flag so that initialization can run again.
		if (initialized || context == null) {			
			return false;
		}		
		
		getInstance();
		
		// appContext must be set before getMetaData and the init calls below, because they all
		// read it.
		appContext = context.getApplicationContext();
		
		File folder = new File("/sdcard/mobileiq/tmp");		
		if(!folder.exists()){			
			folder.mkdirs();			
		}
			
		File folderLog = new File("/sdcard/mobileiq/log");
		if(!folderLog.exists()){
			folderLog.mkdirs();		
		}
		
		setApiKey(getMetaData(MobileIQManager.META_API_KEY));
		
		LangPackage.getInstance().load(appContext);
		DeviceInfo.getInstance().init(appContext);		
		ProcessMonitor.getInstance().init(appContext);		
		AgentLocationManager.getInstance().init(appContext);
		FileStorage.setContext(appContext);
		PrefStore.getInstance().init(appContext);		
		AppConfigParser.getInstance().load(appContext);
		AgentConfig.getInstance().init(appContext);
		
		// Without a "DefaultServer" meta-data entry getMetaData returns "", so this only logs a
		// warning and the loaded configuration stays in effect.
		applyServerAddress(getMetaData("DefaultServer"), false);
		StringResources.getInstance().load(appContext);
		NetworkMonitor.getInstance().init(appContext, false);
		NetworkMonitor.getInstance().start();				
		Logger.reopen();
		
        String serverUrl = AgentConfig.getInstance().getServerAddress();
        // When the agent config has no address, the "DefaultServer" base setting is used, and the
        // chosen URL also becomes the account name.
        if (serverUrl == null || serverUrl.isEmpty()) {
            serverUrl = AppConfigParser.getInstance().getConfig().getBaseSetting("DefaultServer");
        }

        AgentConfig.getInstance().setServerUrl(serverUrl);
        AccountInfo.getInstance().setAccountName(serverUrl);

        String strAccountType = AppConfigParser.getInstance().getConfig().getBaseSetting("Distribution");
        // A missing or empty "Distribution" gives account type 0, and a non-numeric value makes
        // parseInt throw.
        int accountType = (strAccountType != null && !strAccountType.isEmpty() ? Integer.parseInt(strAccountType) : 0);
        AccountInfo.getInstance().setAccountType(accountType);

        PowerMode workingMode = AgentConfig.getInstance().getEffectiveWorkingMode();
        long testInterval = AgentConfig.getInstance().getEffectiveTestInterval();
        String serverName = AgentConfig.getInstance().readConfigXml();
        JSONObject apkInfo = DeviceInfo.getInstance().buildReportJson();

        ServerConfig.getInstance().setPowerMode(workingMode);
        ServerConfig.getInstance().setInterval(testInterval);
        ServerConfig.getInstance().setServerName(serverName);
        ServerConfig.getInstance().setServerJson(apkInfo);
        NetClientSession.getInstance();
        
		agent = TestAgent.getInstance();		
		agent.init(appContext);
		
        // Receivers are registered only after the agent and config are ready, because the
        // net-status receiver can start a connection at once.
        instance.registerReceivers();
		appContext.startService(new Intent(appContext, TestAgentService.class));
		
		AccountInfo.getInstance().setRegistered(AppConfigParser.getInstance().getConfig().getBaseSetting("ShowAAAInfo"));
		if(!skipAutoConnect){
			getInstance().connect(null);
		}
		
		Log.i(LOG_TAG, "MobileIQManager initialized");
		
		Log.i(LOG_TAG, "The server address is " + AppConfigParser.getInstance().getConfig().getBaseSetting("DefaultServer"));
		
		// The flag is set after the connect attempt, and before the GC posts, which depend on it.
		initialized = true;
		
		/*Perform GC*/
		instance.mainHandler.postDelayed(instance.gcTask, 5000);
		// The periodic loop starts after 10 seconds and then repeats every 30 seconds.
		instance.mainHandler.postDelayed(instance.periodicGcTask, 2 * 5000);
		
		return true;
	}
	
	
	public static String getMetaData(String key){
		// Returns "" when the package lookup fails, when there is no meta-data bundle, or when the
		// key is absent. Other values are converted with toString, so a numeric entry comes back
		// as its decimal text.
		String value = "";
		ApplicationInfo appInfo;		
		
			try {				
				appInfo = appContext.getPackageManager()
				    .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);

				if (appInfo.metaData != null) {
					if(appInfo.metaData.containsKey(key)){
						value = appInfo.metaData.get(key).toString();
					}					
				}				
				
			} catch (PackageManager.NameNotFoundException e) {			
				e.printStackTrace();
			}
		
		return value;
	}
	
	
	
	
	
	public void connect(final TestListener connCallback){		
		// Treats the network as ready whatever the device reports, unlike reconnect(), and
		// forwards every start-up step to connCallback.
		updateConnection(true, connCallback);
	}
	
	

	public void setConnectEnable(boolean connectEnable){
		this.connectEnable = connectEnable;
	}

	public static final void setApiKey(String apiKey) {
		MobileIQManager.apiKey = apiKey;
	}
	
	public void resetInitialized(){
		// Only clears the static flag. Receivers, the service and the GC loop keep running; the
		// loop stops at its next run.
		initialized = false;
	}
}
