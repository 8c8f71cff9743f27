/*
 * Keeps one shared client session to the agent server and runs each network task on its own
 * background thread. Each public ...Async starter refuses to run while its matching Thread field
 * is still alive. Otherwise it stores its inputs in fields and starts a Thread on this object,
 * named from ThreadNames. run() compares the current thread's name to choose the task, so inputs
 * reach the worker through fields rather than parameters. Results go back through TestListener
 * callbacks: statusListener for startup and config steps, loginListener for login, reportListener
 * for reports, while the login paths keep the device id and session cookie the server returns.
 */
package com.calbelix.mobileiq.config2;

import android.os.Build;
import android.util.Log;

import com.calbelix.agent.settings.ServerConfig;
import com.calbelix.apn.ByteFormatter;
import com.calbelix.log.file.Logger;
import com.calbelix.lang.LangPackage;
import com.calbelix.libagent.testagent.TestListener;
import com.calbelix.mobileiq.animation.Md5Utils;
import com.calbelix.mobileiq.model.LoginInfo;
import com.calbelix.model.DeviceInfo;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the Runnable for every worker thread it starts, and as a TestListener so it can be
 * handed where a listener is expected.
 */
public class NetClientSession implements TestListener, Runnable {
    public static final String TAG = "MobileIq:NetClientSession";
    /**
     * Filled on the first getInstance call; being public, other code can also read or replace it
     * directly.
     */
    public static NetClientSession instance = null;
    /**
     * Rewritten by run() after each login attempt finishes, whether the attempt succeeded or not;
     * before any login it names the username login.
     */
    public String lastLoginThreadName;
    /**
     * Lowered at the start of every login attempt and raised only once a non-empty device id came
     * back, so a failed or still running attempt reads as false.
     */
    public boolean loggedIn;
    public Thread networkThread = null;
    public Thread versionCheckThread = null;
    public Thread baseInfoThread = null;
    int reportId;
    /**
     * Input for the speed-test report thread, written by reportSpeedTestAsync before the thread
     * starts; values written before Thread.start() are visible to the started thread.
     */
    JSONArray reportArray;
    public TestListener reportListener;
    /**
     * Payload for the test-result thread, set by reportTestResult just before it starts that
     * thread.
     */
    private JSONObject reportData;
    private Thread startupInitThread = null;
    /**
     * Raised by waitForThreads and interruptThreads; the startup chain checks it between steps and
     * quits early. startupInit, checkNetworkAsync and loadConfigAsync lower it again.
     */
    private boolean stopping = false;
    /**
     * True from startupInit until the startup thread has run its whole chain, whatever the chain's
     * outcome.
     */
    private boolean startupPending = false;
    private boolean checkingVersion = false;
    private boolean checkingNetwork = false;
    private Thread loginThread = null;
    public String username = null;
    public String password = null;
    /**
     * Sent as the verifyCode field of the login packet; loginAndGetSession sets it to an empty
     * string, while loginAsync leaves whatever value the last caller stored.
     */
    public String verifyCode = null;
    public String imsi = null;
    public String account = null;
    public long loginTime = 0L;
    public long logoutTime = 0L;
    public long onlineDuration = 0L;
    public String displayName = null;
    /**
     * Filled from deviceId in a registration reply or webDeviceId in a login reply; both login
     * paths reset it to an empty string first, so an empty value afterwards means the server sent
     * none.
     */
    public String deviceId = null;
    private Thread reportThread = null;
    private Thread userInfoThread = null;
    private Thread statisticThread = null;
    private Thread testResultThread = null;
    /**
     * Inputs for the statistic and test-result threads, stored by startStatistic and
     * reportTestResult just before their threads start.
     */
    private int statisticType = 0;
    private JSONArray statisticItems = null;
    private int reportTargetId = 0;
    private JSONObject unTestReportData = null;

    /**
     * Shared by startupInit, checkNetworkAsync and loadConfigAsync; whichever started last
     * receives the step callbacks of every running startup or network thread.
     */
    public TestListener statusListener = null;
    /**
     * Set by the three login starters; the login paths call it without a null check, so a login
     * must go through one of those starters.
     */
    public TestListener loginListener = null;

    public NetClientSession() {
        // Defaults to the username login thread name until run() records a finished login.
        lastLoginThreadName = ThreadNames.userLoginUsernameThread;
        loggedIn = false;
    }

    /**
     * Creates the session on the first call and returns that same object afterwards.
     */
    public static NetClientSession getInstance() {
        if (instance == null) {
            instance = new NetClientSession();
        }
        return instance;
    }

    /**
     * Posts a device registration packet built from the stored imsi and DeviceInfo; returns true
     * when postJson succeeds and stores the reply's deviceId, else copies the reply's result text
     * into network[0] for the caller to report.
     */
    private boolean registerAgent(String[] network) {
        boolean result = false;
        long curTime = ByteFormatter.getCurrentTime();
        long startTime = DeviceInfo.getInstance().getUpTime();
        // Example: if getCurrentTime gives 5000 and getUpTime gives 1200, osUpTime is sent as
        // "1200" and osUpDuration as "3800".
        long upTime = curTime - startTime;

        JSONObject packet = new JSONObject();
        try {
            // The imsi is sent twice joined by a comma, e.g. an imsi of "X" becomes "X,X".
            packet.put("userId", imsi + "," + imsi);
            packet.put("userIdType", "__nicknameRegister");
            packet.put("sessionId", HttpUtils.getInstance().getCookie());
            packet.put("agentType", 3);
            packet.put("agentVersion", "V1.0.1");
            packet.put("agentPort", 3015);
            packet.put("osVersion", android.os.Build.VERSION.RELEASE);
            packet.put("apkVersion", DeviceInfo.getInstance().getVersionName());
            packet.put("productModel", DeviceInfo.getInstance().getProductModel());
            packet.put("platform", "Android");
            packet.put("kernelVersion", DeviceInfo.getInstance().readKernelVersion());
            packet.put("linkIpList", "");
            packet.put("localIpList", "");
            packet.put("hostName", "Android");
            packet.put("vendorName", android.os.Build.MANUFACTURER);
            packet.put("osUpTime", String.valueOf(startTime));
            packet.put("osUpDuration", String.valueOf(upTime));
            packet.put("authCode", "");
            packet.put("attributes", new JSONObject());
            packet.put("deviceIdKey", "imsi");
        } catch (JSONException ex) {
            Log.e(TAG, ex.getMessage());
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }

        String url = AgentConfig.getInstance().buildUrl("/registerTrafficAgent");
        JSONObject[] payload = new JSONObject[1];
        // When postJson fails and payload[0] is null, the NullPointerException is caught and
        // network[0] keeps its earlier value. That value may be null, and the caller then reports
        // it as the failure reason.
        if (HttpUtils.getInstance().postJson(url, packet, payload) == false) {
            try {
                network[0] = payload[0].getString("result");
            } catch (JSONException ex) {
                Log.e(TAG, ex.getMessage());
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        } else {
            JSONObject json = payload[0];
            Log.i(TAG, json.toString());

            // A reply without deviceId leaves deviceId empty as loginByImsi set it, which makes
            // that caller report getDeviceIdFailed; a present id is also passed to ServerConfig as
            // the cloud address.
            try {
                if (json.has("deviceId")) {
                    deviceId = json.getString("deviceId");
                    ServerConfig.getInstance().setCloudAddress(deviceId);
                }
            } catch (JSONException ex) {
                Log.e(TAG, ex.getMessage());
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
            // Success depends on the post alone; whether a device id came back is checked by the
            // caller.
            result = true;
        }
        return result;
    }

    /**
     * Runs on the IMSI login thread: creates a session, registers the agent, then logs the session
     * out, and succeeds only when registration produced a device id. Exactly one SUCCESS or FAILED
     * callback reaches loginListener.
     */
    private boolean loginByImsi() {
        boolean result = false;

        String[] network = new String[1];
        String reason = null;

        loggedIn = false;
        if (HttpUtils.getInstance().createSession(network) == false) {
            // createSession puts its failure text into network[0], which becomes the reason sent
            // with FAILED.
            reason = network[0];
        } else {
            deviceId = "";
            if (registerAgent(network) == false) {
                reason = network[0];
            } else {
                // cancel the session
                logout(network);
                // The logout result is ignored; only the device id captured by registerAgent
                // decides success.
                if (deviceId.equals("")) {
                    reason = LangPackage.getInstance().getString("Lang.AppModule.ASSIST_TEST.getDeviceIdFailed");
                } else {
                    loggedIn = true;
                    loginListener.onStepChanged(TestListener.Step.USER_LOGIN, TestListener.Status.SUCCESS, LangPackage.getInstance().getString("Lang.NetClient.loginSuccess"));
                    result = true;
                }
            }
        }
        if (result == false) {
            loginListener.onStepChanged(TestListener.Step.USER_LOGIN, TestListener.Status.FAILED, reason);
        }

        return result;
    }

    /**
     * Runs on the username login thread: logs out any previous session, creates a new one and
     * posts credentials through login(). Like loginByImsi, it ends with one SUCCESS or FAILED
     * callback and succeeds only when a device id came back.
     */
    private boolean loginByUsername() {
        boolean result = false;
        String[] network = new String[1];
        String reason = null;

        // cancel the old session
        logout(network);

        // Lowered only after the logout, so the flag covers just the new attempt.
        loggedIn = false;
        if (HttpUtils.getInstance().createSession(network) == false) {
            reason = network[0];
        } else {
            deviceId = "";
            if (login(network) == false) {
                reason = network[0];
            } else {
                if (deviceId.equals("")) {
                    reason = LangPackage.getInstance().getString("Lang.AppModule.ASSIST_TEST.getDeviceIdFailed");
                } else {
                    loggedIn = true;
                    loginListener.onStepChanged(TestListener.Step.USER_LOGIN, TestListener.Status.SUCCESS, LangPackage.getInstance().getString("Lang.NetClient.loginSuccess"));
                    result = true;
                }
            }
        }
        if (result == false) {
            loginListener.onStepChanged(TestListener.Step.USER_LOGIN, TestListener.Status.FAILED, reason);
        }

        return result;
    }

    /**
     * Posts one software-log item and then sets AgentConfig's status to 0 whatever the post
     * returned, returning getStatus(). The login flag picks the targetId: 0 when true, -1 when
     * false; sourceId is always sent as 0.
     */
    public int uploadSoftwareLog(boolean login) {
        JSONObject packet = new JSONObject();
        JSONArray items = new JSONArray();
        JSONObject log = new JSONObject();
        JSONArray array = new JSONArray();

        int sourceId = 0;
        if (!login) {
            sourceId = -1;
        }
        try {
            log.put("clientId", AgentConfig.getInstance().getClientId());
            log.put("locationId", 0);
            log.put("sourceId", 0);
            log.put("sourceType", 2);
            log.put("targetId", sourceId);
            log.put("groupIds", "");
            JSONObject data = new JSONObject();
            data.put("time", ByteFormatter.getTimestamp());
            data.put("request", true);
            data.put("name", "");
            data.put("value", "");
            array.put(data);
            log.put("contextData", array);
            items.put(log);
            packet.put("items", items);
        } catch (JSONException ex) {
            // A JSON failure here is logged but the partly built packet is still posted.
            Log.e(TAG, "Commit updateClientSoftwareLog failed");
        }

        JSONObject[] reply = new JSONObject[1];
        if (!HttpUtils.getInstance().postJson(AgentConfig.getInstance().buildUrl("/updateClientSoftwareLog"), packet, reply)) {
            Log.e(TAG, "Commit updateClientSoftwareLog failed");
        }
        // Runs after the post on both outcomes, so the status never reflects a post failure.
        AgentConfig.getInstance().setStatus(0);
        return AgentConfig.getInstance().getStatus();
    }

    /**
     * Synchronous login on the caller's thread: returns the session cookie that login() stored
     * from the reply, or null when either session creation or login fails. Unlike loginByUsername
     * it does not reset deviceId or notify loginListener.
     */
    public String loginAndGetSession(LoginInfo userInfo) {
        String result = null;

        String[] network = new String[1];
        String reason = null;

        if (HttpUtils.getInstance().createSession(network) == false) {
            reason = network[0];
            Logger.debug(TAG, "replyInfo: " + reason);
        } else {
            // input the login information
            username = userInfo.account;
            password = userInfo.password;
            verifyCode = "";

            if (login(network) == false) {
                reason = network[0];
                Logger.debug(TAG, "replyInfo: " + reason);
            } else {
                result = HttpUtils.getInstance().getCookie();
            }
        }

        return result;
    }

    public JSONObject submitFeedback(int feedType, String typeId, String feedback, JSONObject reportInfo) {
        return HttpUtils.getInstance().submitFeedback(feedType, typeId, feedback, reportInfo);
    }

    public JSONObject getWebFeedbackList(String ids) {
        return HttpUtils.getInstance().getWebFeedbackList(ids);
    }

    /**
     * Starts the statistic thread unless one is still alive, in which case the call is dropped
     * silently and the new items are not stored.
     */
    public void startStatistic(int type, JSONArray items) {
        if (statisticThread != null) {
            if (statisticThread.isAlive()) {
                return;
            }
            statisticThread = null;
        }

        statisticType = type;
        statisticItems = items;

        statisticThread = new Thread(this, ThreadNames.statisticRunThread);
        statisticThread.start();
    }

    /**
     * Starts the test-result thread unless one is still alive. The result is delivered to
     * reportListener, which this method does not set, so it goes to the listener left by the last
     * report starter, or nowhere after clearListeners.
     */
    public void reportTestResult(int targetId, JSONObject data) {
        if (testResultThread != null) {
            if (testResultThread.isAlive()) {
                return;
            }
            testResultThread = null;
        }

        reportTargetId = targetId;
        reportData = data;

        testResultThread = new Thread(this, ThreadNames.testResultThread);
        testResultThread.start();
    }

    /**
     * Callbacks delivered to this object are ignored.
     */
    @Override
    public void onStepChanged(Step step, Status status, String message) {

    }

    /**
     * Sends a speed-test result and tells reportListener the outcome; the message is the reply's
     * JSON text, or "null" when there was none.
     */
    public void reportSpeedTest(JSONArray result) {
        JSONObject[] reply = new JSONObject[1];
        HttpUtils.getInstance().reportWebTestResult(result, reply);

        if (reportListener != null) {
            // reply[0] stays null when the server's reply was not JSON, and that counts as FAILED.
            reportListener.onStepChanged(TestListener.Step.TEST_REPORT, reportStatus(reply[0]), String.valueOf(reply[0]));
        }
    }

    /**
     * A report succeeded when the server answered with JSON whose errorCode is not positive.
     */
    private static TestListener.Status reportStatus(JSONObject reply) {
        // Examples: {"errorCode":0} and {"errorCode":-2} give SUCCESS; {"errorCode":3} gives
        // FAILED, and a reply without errorCode falls back to 1 and is FAILED.
        return reply != null && reply.optInt("errorCode", 1) <= 0 ? TestListener.Status.SUCCESS : TestListener.Status.FAILED;
    }

    /**
     * Same flow as reportSpeedTest, for a single JSON object sent through reportNmTestResult.
     */
    public void reportUnTest(JSONObject result) {
        JSONObject[] reply = new JSONObject[1];
        HttpUtils.getInstance().reportNmTestResult(result, reply);

        if (reportListener != null) {
            reportListener.onStepChanged(TestListener.Step.TEST_REPORT, reportStatus(reply[0]), String.valueOf(reply[0]));
        }
    }

    /**
     * Starts the full startup chain on its own thread and returns true, or returns false while an
     * earlier startup thread is still alive.
     */
    public boolean startupInit(TestListener listener) {
        boolean result = false;

        if (startupInitThread != null) {
            if (startupInitThread.isAlive()) {
                return result;
            }
            startupInitThread = null;
        }

        // Cleared so a stop request from an earlier shutdown doesn't end this new chain at its
        // first check.
        stopping = false;
        startupPending = true;
        statusListener = listener;

        startupInitThread = new Thread(this, ThreadNames.startupInitThread);
        startupInitThread.start();
        result = true;
        return result;
    }

    /**
     * Speed-test and no-test reports share reportThread, so only one report of either kind runs at
     * a time; returns false when one is still alive.
     */
    public boolean reportSpeedTestAsync(TestListener listener, int id, JSONArray array) {

        if (reportThread != null) {
            if (reportThread.isAlive()) {
                return false;
            }
            reportThread = null;
        }

        reportListener = listener;
        reportId = id;
        reportArray = array;
        reportThread = new Thread(this, ThreadNames.speedTestReportThread);
        reportThread.start();
        return true;
    }

    /**
     * Unlike reportSpeedTestAsync, the payload goes into unTestReportData; both write reportId and
     * reportListener.
     */
    public boolean reportUnTestAsync(TestListener listener, int id, JSONObject array) {
        if (reportThread != null) {
            if (reportThread.isAlive()) {
                return false;
            }
            reportThread = null;
        }

        reportListener = listener;
        reportId = id;
        unTestReportData = array;
        reportThread = new Thread(this, ThreadNames.unTestReportThread);
        reportThread.start();
        return true;
    }

    /**
     * The IMSI and username logins share loginThread, so only one login of either kind runs at a
     * time; displayName is set to the IMSI form before the thread starts.
     */
    public boolean loginByImsiAsync(TestListener listener, String imsi) {
        if (loginThread != null) {
            if (loginThread.isAlive()) {
                return false;
            }
            loginThread = null;
        }

        this.imsi = imsi;
        loginListener = listener;
        displayName = "IMSI:" + imsi;

        loginThread = new Thread(this, ThreadNames.userLoginImsiThread);
        loginThread.start();

        return true;
    }

    /**
     * Leaves verifyCode at its previous value, which login() sends as it stands.
     */
    public boolean loginAsync(TestListener listener, String username, String password) {
        if (loginThread != null) {
            if (loginThread.isAlive()) {
                return false;
            }
            loginThread = null;
        }

        loginListener = listener;
        this.username = username;
        this.password = password;

        loginThread = new Thread(this, ThreadNames.userLoginUsernameThread);
        loginThread.start();

        return true;
    }

    /**
     * Same as loginAsync but also stores the verification code sent by login().
     */
    public boolean loginWithVerifyCodeAsync(TestListener listener, String username, String password, String verifyCode) {
        if (loginThread != null) {
            if (loginThread.isAlive()) {
                return false;
            }
            loginThread = null;
        }

        loginListener = listener;
        this.username = username;
        this.password = password;
        this.verifyCode = verifyCode;

        loginThread = new Thread(this, ThreadNames.userLoginUsernameThread);
        loginThread.start();

        return true;
    }

    /**
     * Posts the stored username with a hashed password proof bound to the current session cookie.
     * On success it takes the nickname, web device id and new session id from the reply and
     * returns true; on failure it puts the reply's result text into replyInfo[0].
     */
    public boolean login(String[] replyInfo) {
        boolean result = false;

        // authCode is md5Hex of cookie + "-" + the upper-cased md5Hex of "nts-" + password, so
        // with cookie S the proof changes whenever the session changes.
        String name = HttpUtils.getInstance().getCookie() + "-" + Md5Utils.md5Hex("nts-" + password).toUpperCase(Locale.getDefault());
        String cookie = Md5Utils.md5Hex(name);

        JSONObject packet = new JSONObject();
        try {
            // A random number goes with every request, so no two login packets are identical.
            packet.put("random", Math.random());
            packet.put("authCode", cookie);
            packet.put("sessionId", HttpUtils.getInstance().getCookie());
            packet.put("username", username);
            packet.put("upGroupId", 1);
            packet.put("leastGroupId", 5);
            packet.put("verifySMSVerifyCode", "");
            packet.put("verifyCode", verifyCode);
        } catch (JSONException ex) {
            Log.e(TAG, ex.getMessage());
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }

        String url = AgentConfig.getInstance().buildUrl("/login");
        JSONObject[] payload = new JSONObject[1];
        if (HttpUtils.getInstance().postJson(url, packet, payload) == false) {
            try {
                replyInfo[0] = payload[0].getString("result");
                // Only when the failure reply carries errorCode 29 is the username stored through
                // markVerifyCodeNeeded. A missing errorCode throws JSONException, which is logged here,
                // and replyInfo[0] keeps the text already read.
                if (payload[0].getInt("errorCode") == 29) {
                    AgentConfig.getInstance().markVerifyCodeNeeded(username);
                }
            } catch (JSONException ex) {
                Log.e(TAG, ex.getMessage());
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        } else {
            JSONObject json = payload[0];
            Log.i(TAG, json.toString());

            try {
                if (json.has("user")) {
                    JSONObject user = json.getJSONObject("user");
                    // optString with a default gives an empty nickname when the user object has
                    // none.
                    displayName = user.optString("nickname", "");
                }
                if (json.has("webDeviceId")) {
                    deviceId = json.getString("webDeviceId");
                    ServerConfig.getInstance().setCloudAddress(deviceId);
                }
                // optString returns an empty string when sessionId is missing, so the stored
                // cookie then becomes empty.
                String sessionId = json.optString("sessionId");
                HttpUtils.getInstance().setCookie(sessionId);
            } catch (JSONException ex) {
                Log.e(TAG, ex.getMessage());
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
            result = true;
        }
        return result;
    }

    /**
     * Forwards a step update to statusListener when one is set; the startup and config steps all
     * report through here.
     */
    public void notifyStatus(TestListener.Step step, TestListener.Status status, String reason) {
        if (statusListener != null) {
            statusListener.onStepChanged(step, status, reason);
        }
    }

    public boolean isVersionChecking() {
        return checkingVersion;
    }

    /**
     * Posts the current session id to /logout; returns true when the post succeeds, otherwise
     * copies the reply's result text into network[0] when the reply has one.
     */
    public boolean logout(String[] network) {
        boolean result = false;

        JSONObject packet = new JSONObject();
        try {
            packet.put("random", Math.random());
            packet.put("sessionId", HttpUtils.getInstance().getCookie());
        } catch (JSONException ex) {
            Log.e(TAG, ex.getMessage());
        }

        String url = AgentConfig.getInstance().buildUrl("/logout");
        JSONObject[] payload = new JSONObject[1];
        if (HttpUtils.getInstance().postJson(url, packet, payload) == false) {
            try {
                network[0] = payload[0].getString("result");
            } catch (JSONException ex) {
                Log.e(TAG, ex.getMessage());
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        } else {
            result = true;
        }

        return result;
    }

    public boolean isStartupPending() {
        return startupPending;
    }

    /**
     * Starts a thread that checks network reachability and, only if that passes, loads the forward
     * config; returns false while networkThread is still alive.
     */
    public boolean checkNetworkAsync(TestListener listener) {
        boolean result = false;

        if (networkThread != null) {
            if (networkThread.isAlive()) {
                return result;
            }
            networkThread = null;
        }

        stopping = false;
        checkingNetwork = true;
        statusListener = listener;
        networkThread = new Thread(this, ThreadNames.networkCheckThread);
        networkThread.start();
        result = true;

        return result;
    }

    /**
     * Shares networkThread with checkNetworkAsync and closeStatisticAsync, so at most one of the
     * three runs at a time.
     */
    public boolean loadConfigAsync(TestListener listener) {
        boolean result = false;

        if (networkThread != null) {
            if (networkThread.isAlive()) {
                return result;
            }
            networkThread = null;
        }

        stopping = false;
        // checkingNetwork is cleared by the network-check and config branches of run() and by
        // cancelNetworkCheck.
        checkingNetwork = true;
        statusListener = listener;
        networkThread = new Thread(this, ThreadNames.loadConfigThread);
        networkThread.start();
        result = true;

        return result;
    }

    public boolean isNetworkChecking() {
        return checkingNetwork;
    }

    /**
     * Clears the checking flag and drops the thread reference, so a later network starter is not
     * turned away by the isAlive check.
     */
    public void cancelNetworkCheck() {
        checkingNetwork = false;

        if (networkThread != null) {
            if (networkThread.isAlive()) {
                Thread.interrupted();
            }
            networkThread = null;
        }
    }

    /**
     * Raises stopping, then joins each listed thread in turn; an interruption while waiting stops
     * the remaining joins, and the method returns true in every case.
     */
    public boolean waitForThreads() {
        stopping = true;

        try {
            if (networkThread != null) {
                networkThread.join();
            }
            if (loginThread != null) {
                loginThread.join();
            }
            if (versionCheckThread != null) {
                versionCheckThread.join();
            }
            if (reportThread != null) {
                reportThread.join();
            }
            if (baseInfoThread != null) {
                baseInfoThread.join();
            }
            if (userInfoThread != null) {
                userInfoThread.join();
            }
            if (statisticThread != null) {
                statisticThread.join();
            }

            if (testResultThread != null) {
                testResultThread.join();
            }
        } catch (InterruptedException ex) {
            Log.e(TAG, ex.getMessage());
        }

        return true;
    }

    /**
     * Raises stopping and interrupts each listed thread that exists, without waiting for any of
     * them; returns true in every case.
     */
    public boolean interruptThreads() {
        stopping = true;

        if (networkThread != null) {
            networkThread.interrupt();
        }
        if (loginThread != null) {
            loginThread.interrupt();
        }
        if (versionCheckThread != null) {
            versionCheckThread.interrupt();
        }

        if (reportThread != null) {
            reportThread.interrupt();
        }

        if (baseInfoThread != null) {
            baseInfoThread.interrupt();
        }

        if (userInfoThread != null) {
            userInfoThread.interrupt();
        }

        if (statisticThread != null) {
            statisticThread.interrupt();
        }

        if (testResultThread != null) {
            testResultThread.interrupt();
        }

        return true;
    }

    /**
     * loginListener is kept, so a running login still reports its result.
     */
    public void clearListeners() {
        statusListener = null;
        reportListener = null;
    }

    /**
     * Starts the latest-version check unless one is still running; isVersionChecking() reads true
     * from here until a branch of run() that clears it finishes.
     */
    public boolean checkLastVersionAsync() {
        boolean result = false;

        if (versionCheckThread != null) {
            if (versionCheckThread.isAlive()) {
                return result;
            }
            versionCheckThread = null;
        }

        checkingVersion = true;
        versionCheckThread = new Thread(this, ThreadNames.checkLastVersionThread);
        versionCheckThread.start();
        result = true;

        return result;
    }

    public boolean getBaseInfoAsync() {
        boolean result = false;

        if (baseInfoThread != null) {
            if (baseInfoThread.isAlive()) {
                return result;
            }
            baseInfoThread = null;
        }

        // checkingVersion is cleared by the version-check, base-info and statistic-close branches
        // of run(). isVersionChecking() therefore stays true until one of those threads ends.
        checkingVersion = true;
        baseInfoThread = new Thread(this, ThreadNames.baseInfoThread);
        baseInfoThread.start();
        result = true;

        return result;
    }

    /**
     * Starts the user-info query unless one is still alive; the server name it returns is stored
     * in AgentConfig.
     */
    public void getUserInfoAsync() {
        if (userInfoThread != null) {
            if (userInfoThread.isAlive()) {
                return;
            }
            userInfoThread = null;
        }

        userInfoThread = new Thread(this, ThreadNames.userInfoThread);
        userInfoThread.start();
    }

    /**
     * Runs the closing software-log upload on networkThread, so it is refused while a network
     * check or config load is still running, and vice versa.
     */
    public boolean closeStatisticAsync() {
        boolean result = false;

        if (networkThread != null) {
            if (networkThread.isAlive()) {
                return result;
            }
            networkThread = null;
        }

        checkingVersion = true;
        networkThread = new Thread(this, ThreadNames.statisticCloseThread);
        networkThread.start();
        result = true;

        return result;
    }

    /**
     * Runs network check, server check and forward-config load in that order, stopping at the
     * first failure or once stopping is raised; each step reports DOING and then SUCCESS or
     * FAILED.
     */
    public boolean startupSequence() {
        if (!checkNetworkThenServer() || stopping) {
            return false;
        }
        return loadForwardConfig();
    }

    public boolean checkNetworkThenServer() {
        if (!checkNetworkConnectivity() || stopping) {
            return false;
        }
        return checkServerConnectivity();
    }

    /**
     * Points ServerConfig at the configured server URL and base URL before sendHello, so the hello
     * goes to the current server.
     */
    public boolean loadForwardConfig() {
        boolean result = false;

        notifyStatus(TestListener.Step.LOAD_SERVER_CONFIG, TestListener.Status.DOING, LangPackage.getInstance().getString("Lang.NetClient.loadingForwardConfigDefault"));

        String hostName = AgentConfig.getInstance().getServerUrl();
        ServerConfig.getInstance().setHostFromUrl(hostName);
        ServerConfig.getInstance().setBaseUrl(AgentConfig.getInstance().buildUrl(""));

        result = HttpUtils.getInstance().sendHello();

        notifyStatus(TestListener.Step.LOAD_SERVER_CONFIG, result ? TestListener.Status.SUCCESS : TestListener.Status.FAILED, result ? LangPackage.getInstance().getString("Lang.NetClient.netclientComplete") : LangPackage.getInstance().getString("Lang.NetClient.loadForwardConfigFailed"));

        return result;
    }

    public boolean checkNetworkConnectivity() {
        boolean result = false;
        notifyStatus(TestListener.Step.CHECK_NETWORK_CONNECTIVITY, TestListener.Status.DOING, LangPackage.getInstance().getString("Lang.NetClient.testingNetwork"));

        // isReady decides the outcome; the status text chosen below follows the same result.
        result = HttpUtils.getInstance().isReady();

        notifyStatus(TestListener.Step.CHECK_NETWORK_CONNECTIVITY, result ? TestListener.Status.SUCCESS : TestListener.Status.FAILED, result ? LangPackage.getInstance().getString("Lang.NetClient.networkAvalible") : LangPackage.getInstance().getString("Lang.NetClient.noNetworkAvaliable"));

        return result;
    }

    public boolean checkServerConnectivity() {
        boolean result = false;
        notifyStatus(TestListener.Step.CHECK_SERVER_CONNECTIVITY, TestListener.Status.DOING, LangPackage.getInstance().getString("Lang.NetClient.loadingForwardServer"));

        result = HttpUtils.getInstance().pingServer();

        notifyStatus(TestListener.Step.CHECK_SERVER_CONNECTIVITY, result ? TestListener.Status.SUCCESS : TestListener.Status.FAILED, result ? LangPackage.getInstance().getString("Lang.NetClient.testsererConnected") : LangPackage.getInstance().getString("Lang.NetClient.loadForwardServerFailed"));

        // App settings are loaded even when the ping failed.
        AgentConfig.getInstance().loadAppSettings();
        return result;
    }

    /**
     * Every worker thread runs this method; the first ThreadNames entry equal to the thread's name
     * picks the task, and a thread with any other name does nothing.
     */
    @Override
    public void run() {
        String threadName = Thread.currentThread().getName();

        if (threadName.equals(ThreadNames.startupInitThread)) {
            startupSequence();
            // Cleared after the chain returns, whether it succeeded, failed or stopped early.
            startupPending = false;
        } else if (threadName.equals(ThreadNames.networkCheckThread)) {
            if (checkNetworkConnectivity()) {
                loadForwardConfig();
            }
            // Cleared even when the connectivity check failed and the config load was skipped.
            checkingNetwork = false;
        } else if (threadName.equals(ThreadNames.loadConfigThread)) {
            loadForwardConfig();
            checkingNetwork = false;
        } else if (threadName.equals(ThreadNames.userLoginUsernameThread)) {
            loginByUsername();
            // Recorded after the attempt finishes, so ServerConfig gets the key of the most recent
            // login method even if that login failed.
            lastLoginThreadName = ThreadNames.userLoginUsernameThread;
            ServerConfig.getInstance().setLoginUserKey(lastLoginThreadName);
        } else if (threadName.equals(ThreadNames.userLoginImsiThread)) {
            loginByImsi();
            lastLoginThreadName = ThreadNames.userLoginImsiThread;
            ServerConfig.getInstance().setLoginUserKey(lastLoginThreadName);
        } else if (threadName.equals(ThreadNames.checkLastVersionThread)) {
            HttpUtils.getInstance().checkLatestVersion();
            checkingVersion = false;
        } else if (threadName.equals(ThreadNames.statisticCloseThread)) {
            uploadSoftwareLog(false);
            checkingVersion = false;
        } else if (threadName.equals(ThreadNames.speedTestReportThread)) {
            reportSpeedTest(reportArray);
        } else if (threadName.equals(ThreadNames.baseInfoThread)) {
            HttpUtils.getInstance().fetchMobileBaseInfo();
            checkingVersion = false;
        } else if (threadName.equals(ThreadNames.userInfoThread)) {
            String serverName = HttpUtils.getInstance().queryUserByUnOrIp();
            AgentConfig.getInstance().setServerName(serverName);
        } else if (threadName.equals(ThreadNames.unTestReportThread)) {
            reportUnTest(unTestReportData);
        } else if (threadName.equals(ThreadNames.statisticRunThread)) {
            HttpUtils.getInstance().reportModuleRun(statisticType, statisticItems);
        } else if (threadName.equals(ThreadNames.testResultThread)) {
            JSONObject[] reply = new JSONObject[1];
            // Uses the same reply rule as the other reports, through reportStatus.
            HttpUtils.getInstance().reportTestResult(reportTargetId, reportData, reply);

            if (reportListener != null) {
                reportListener.onStepChanged(TestListener.Step.TEST_REPORT, reportStatus(reply[0]), String.valueOf(reply[0]));
            }
        }
    }

    /**
     * Thread names that start each task and that run() matches to pick the branch, so each name
     * must stay distinct from the others.
     */
    public static class ThreadNames {
        public static final String startupInitThread = "APP_STARTUP_INIT";
        public static final String networkCheckThread = "THREAD_CHECK_NETWORK";
        public static final String loadConfigThread = "LOAD_CONFIG_INFO";
        public static final String userLoginUsernameThread = "THREAD_USER_LOGIN_USERNAME";
        public static final String userLoginImsiThread = "THREAD_USER_LOGIN_IMSI";
        public static final String checkLastVersionThread = "THREAD_CHECK_LAST_VERSION";
        public static final String baseInfoThread = "THREAD_GET_BASE_INFO";
        public static final String statisticCloseThread = "APP_SETUP_STATISTIC_CLOSE";
        public static final String speedTestReportThread = "THREAD_SPEED_TEST_REPORT_ID";
        public static final String mobileBaseInfoThread = "GET_MOBILE_BASE_INFO";
        public static final String userInfoThread = "THREAD_NM_UN_AAA_USERINFO";
        public static final String unTestReportThread = "THREAD_NM_UN_TEST_REPORT_ID";
        public static final String statisticRunThread = "THREAD_MODLE_RUN_STATISTIC";
        public static final String testResultThread = "THREAD_REPORT_TEST_RESULT";
    }
}
