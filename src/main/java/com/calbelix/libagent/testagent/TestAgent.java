/*
 * Runs a local test agent. It starts a native agent that listens on a loopback port, opens a
 * ControlSession to that port, and sends JSON requests such as changeIdentify, getSystemStatus,
 * reportMobileStatus and the test create and cancel calls. One shared instance holds the
 * connection state, a queue of connect and disconnect flags, a map from destination strings to
 * node ids, and the registered listeners. Session callbacks drive the work: onConnectionChanged
 * and onDisconnected flip the finished flag, and onTick polls status and drains the queue.
 * getSystemStatus replies update the stored status, and every session event is rewrapped with a
 * numeric eventType for listeners.
 */
package com.calbelix.libagent.testagent;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.calbelix.agent.AgentState;
import com.calbelix.agent.constants.AgentEnums.AgentType;
import com.calbelix.agent.constants.AgentEnums.ServerStatus;
import com.calbelix.agent.constants.AppKeys.TestType;
import com.calbelix.agent.ndk.Agent;
import com.calbelix.agent.settings.ConfigRegistry;
import com.calbelix.agent.settings.ServerConfig;
import com.calbelix.agent.settings.TrafficInfo;
import com.calbelix.apn.ByteFormatter;
import com.calbelix.apn.JsonUtil;
import com.calbelix.libagent.core.WakeLockManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The agent is also a SessionListener, so its own ControlSession reports connection changes, ticks
 * and request results back to it through these callbacks.
 */
public class TestAgent
        implements SessionListener
{
    public static final int STATE_UNKNOWN = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_STOPPED = 3;
    public static final int STATE_FAILED = 4;
    private static final String TAG = "TestAgent";
    /**
     * Poll period for status reports, in the units returned by ByteFormatter.currentTime; tick
     * uses the same value as a literal.
     */
    private static final long POLL_INTERVAL = 1000000L;
    /**
     * Period between reconnect checks in scheduleTasks, which uses the same value as a literal.
     */
    private static final long CHECK_INTERVAL = 5000000L;
    /**
     * How long a connecting status may last after the last identity change before scheduleTasks
     * sends a new disconnect and connect pair.
     */
    private static final long RECONNECT_TIMEOUT = 15000000L;

    /**
     * Starting at zero makes the first tick poll at once.
     */
    private long lastPollTime = 0L;
    private long lastCheckTime = 0L;
    private long lastReconnectTime = 0L;

    public static int debugLevel = 1;
    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares this one state.
     */
    private static TestAgent INSTANCE = new TestAgent();

    /**
     * FIFO of identity changes, where true means connect and false means disconnect.
     * requestConnect and requestDisconnect add to it, and scheduleTasks drains it in order once
     * the session reports a finished connection.
     */
    private Queue<Boolean> pendingRequests = new LinkedList();
    private Context context = null;
    private AgentState agentConnection = new AgentState();
    /**
     * Maps each destination string to the integer node id used in test requests. Entries are never
     * removed, so a destination keeps its id for the life of the instance.
     */
    private JSONObject nodeIds = new JSONObject();
    /**
     * Next id to hand out. Both buildTestRequest overloads and getNodeId take from it, so they
     * share one sequence.
     */
    private int nextNodeId = 1;
    private ControlSession socket = new ControlSession();
    /**
     * Read and changed only inside synchronized (this) blocks in add, remove and dispatch.
     */
    private List<SessionListener> listeners = new LinkedList();

    private Agent ndkAgent = Agent.getInstance();

    private TestAgent() {}

    /**
     * Runs at most once per poll period. It reports mobile status and asks for system status,
     * whose reply later reaches handleSystemStatus through onRequestHandled. Example: with
     * lastPollTime 0 and now 2500000 it polls and stores 2500000, so the next poll waits until now
     * reaches 3500000.
     */
    private void tick(long elapsedRealtime)
    {
        if (this.lastPollTime + 1000000L <= elapsedRealtime) {
            this.lastPollTime = elapsedRealtime;
            reportMobileStatus();
            requestSystemStatus();
        }
    }

    /**
     * Passes 0 as the second argument to the session. A JSONException while sending is logged and
     * turns into false, so callers only see success or failure.
     */
    private boolean sendRequest(String paramString, JSONObject paramJSONObject)
    {
        boolean bool = false;
        try
        {
            bool = this.socket.sendRequest(paramString, 0L, paramJSONObject);
        }
        catch (JSONException e)
        {
            Log.e("TestAgent", e.getMessage());
        }
        return bool;
    }

    private void scheduleTasks(long elapsedRealtime)
    {
        // The finished flag is set in onConnectionChanged and cleared in onDisconnected, so
        // nothing is sent while the session link is not up.
        if (!agentConnection.isFinished()) {
            return;
        }
        Boolean localBoolean;
        // Every queued flag is sent in one call, in queue order, so a disconnect queued before a
        // connect goes out first. Each one restarts both the check timer and the reconnect timer.
        while ((localBoolean = pendingRequests.poll()) != null) {
            Log.i("TestAgent", "!!!!!!!!!   scheduleAgentTask: " + (localBoolean.booleanValue() ? "true" : "false"));
            this.lastCheckTime = elapsedRealtime;
            lastReconnectTime = elapsedRealtime;
            requestChangeIdentity(localBoolean.booleanValue());
        }
        // Only while logged in, and at most once per check period.
        if ((this.lastCheckTime + 5000000L <= elapsedRealtime) && agentConnection.isLoggedIn())
        {
            this.lastCheckTime = elapsedRealtime;
            // re-announce identity when the server link is down or stuck connecting
            if ((agentConnection.getStatus() == ServerStatus.STATUS_SERVER_UNCONNECT) || ((lastReconnectTime + 15000000L < elapsedRealtime) && (agentConnection.getStatus() == ServerStatus.STATUS_SERVER_CONNECTING)))
            {
                // Sending false then true drops and re-announces the identity. Example: a
                // connecting status with the last change at 1000000, checked at 16500000, passes
                // because 1000000 + 15000000 is less than 16500000.
                lastReconnectTime = elapsedRealtime;
                requestChangeIdentity(false);
                requestChangeIdentity(true);
            }
        }
    }

    public static TestAgent getInstance()
    {
        return INSTANCE;
    }

    /**
     * Returns the result of sendRequest, so false if the send through the session failed.
     */
    private boolean requestChangeIdentity(boolean connect)
    {
        Log.i("TestAgent", "$$$$$$$$$$$$   doChangeIdentity:" + connect);
        return sendRequest("changeIdentify", buildIdentityRequest(connect));
    }

    /**
     * A disconnect request carries an empty deviceId and a connect request carries the cloud
     * address from ServerConfig. serverAddress is host and port joined by a colon, formatted with
     * the default locale.
     */
    private JSONObject buildIdentityRequest(boolean connect)
    {
        JSONObject jsonObject = new JSONObject();
        try {
            String deviceId = "";
            int type = -1;
            if (connect) {
                deviceId = ServerConfig.getInstance().getCloudAddress();
            }
            String server = String.format(Locale.getDefault(), "%s:%d", ServerConfig.getInstance().getHost(), ServerConfig.getInstance().getServerPort());
            String loginKey = ServerConfig.getInstance().getLoginUserKey();

            // Both known login keys give the same agent type. Any other key leaves type at -1, and
            // agentType is then left out of the request.
            if (loginKey.equals("THREAD_USER_LOGIN_USERNAME")) {
                type = AgentType.AGENT_TYPE_TRAFFIC_WEB.getValue();
            } else if (loginKey.equals("THREAD_USER_LOGIN_IMSI")) {
                type = AgentType.AGENT_TYPE_TRAFFIC_WEB.getValue();
            } else {
                Log.e("TestAgent", "doChangeIdentity.agentType is wrong!!!please check!");
            }

            jsonObject.put("deviceId", deviceId);
            jsonObject.put("serverAddress", server);
            if (type > 0) {
                jsonObject.put("agentType", type);
            }
            Log.d("TestAgent", "Request change identity with id " + deviceId + " and server " + server);
        }
        catch (JSONException e)
        {
            Log.e("TestAgent", e.getMessage());
        }
        return jsonObject;
    }

    /**
     * Sets the stored server status from result.global.serverConnectStatus. A reply without result
     * or global leaves the status as it was, and a JSONException raised while reading stops the
     * update and is logged.
     */
    private void handleSystemStatus(JSONObject paramJSONObject)
    {
        try
        {
            if (paramJSONObject.has("result"))
            {
                JSONObject localJSONObject = paramJSONObject.getJSONObject("result");
                if (localJSONObject.has("global"))
                {
                    JSONObject globalJSONObject = localJSONObject.getJSONObject("global");
                    this.agentConnection.setStatus(ServerStatus.fromValue(JsonUtil.getInt(globalJSONObject, "serverConnectStatus")));
                    if (!this.agentConnection.isServerConnected()) {}
                }
            }
        }
        catch (JSONException e)
        {
            Log.e("TestAgent", e.getMessage());
        }
    }

    /**
     * Listeners run while this instance is locked, so add and remove calls from other threads wait
     * until dispatch finishes.
     */
    private void dispatchToListeners(JSONObject paramJSONObject)
    {
        synchronized (this) {
            for (SessionListener listener : this.listeners) {
                listener.onRequestHandled(paramJSONObject);
            }
            return;
        }
    }

    /**
     * A negative value asks for the index's display name instead of a formatted value. Returns
     * null if indexName is not a known index. A JSONException while reading attributes keeps the
     * defaults for the attributes not yet read.
     */
    public String formatIndexValue(long value, String indexName) {
        JSONObject indexInfo;
        String text = "";
        try {
            // Index metadata comes from TrafficInfo's test index names, keyed by indexName.
            indexInfo = TrafficInfo.getInstance().getTestIndexNames().getJSONObject(indexName);
        } catch (JSONException e) {
            Log.e("TestAgent", "The index name(" + indexName + ") not found, " + e.getMessage());
            return null;
        }
        if (value < 0L) {
            try {
                text = indexInfo.getString("name");
            } catch (JSONException e) {
                Log.e("TestAgent", "Get index name(" + indexName + ") failed, " + e.getMessage());
            }
            return text;
        }
        // Defaults used when an attribute is absent: a float with units 1, precision 1 and no
        // units name.
        String unitsName = "";
        String dataType = "float";
        int precision = 1;
        int units = 1;
        boolean isTime = false;
        boolean isSpeedBit = false;
        try {
            if (indexInfo.has("units")) {
                units = indexInfo.getInt("units");
            } else {
                units = 1;
            }

            if (indexInfo.has("dataType")) {
                dataType = indexInfo.getString("dataType");
            } else {
                dataType = "float";
            }

            if (indexInfo.has("precision")) {
                precision = indexInfo.getInt("precision");
            } else {
                precision = 1;
            }

            if (indexInfo.has("unitsName")) {
                unitsName = indexInfo.getString("unitsName");
            } else {
                unitsName =  "";
            }

            if (indexInfo.has("time")) {
                isTime = indexInfo.getBoolean("time");
            }
            else {
                isTime =  false;
            }

            if (indexInfo.has("speedBit")) {
                isSpeedBit = indexInfo.getBoolean("speedBit");
            } else {
                isSpeedBit = false;
            }
        }
        catch (JSONException e) {
            Log.e("TestAgent", "Get index handle json value failed, " + e.getMessage());
        }
        // time takes precedence over speedBit, which takes precedence over dataType.
        if (isTime) {
            text = ByteFormatter.formatTime(value, true);
        }
        else if (isSpeedBit) {
            text = ByteFormatter.formatSpeed(value, false, false);
        }
        else{
            // "str" prints the raw value with no scaling and no units name.
            if (dataType.equals("str")) {
                text = String.format(Locale.getDefault(), "%d", Long.valueOf(value));
            } else{
                if (dataType.equals("int")) {
                    // Divides by units, scales by precision and truncates, then integer division
                    // drops the fraction again. Example: value 12345, units 1000, precision 10
                    // gives 123.45, cast to 123, divided by 10 to 12, printed as "12 " plus
                    // unitsName.
                    value = (long)((double)value / units * precision) / precision;
                    text = String.format(Locale.getDefault(), "%d %s", Long.valueOf(value), unitsName);
                } else {
                    if (dataType.equals("ipv4")) {
                        // The cast keeps only the low 32 bits of value.
                        text = ByteFormatter.formatIpv4((int)value);
                    }
                    else {
                        // Same scaling as the int case, but the last division is in double, and
                        // the output always shows one decimal whatever precision is. Example:
                        // 12345 with units 1000 and precision 10 gives 123 / 10.0 = 12.3, printed
                        // as "12.3 " plus unitsName.
                        double d = (double)(long)((double)value / units * precision) / precision;
                        text = String.format(Locale.getDefault(), "%.1f %s", Double.valueOf(d), unitsName);
                    }
                }
            }
        }
        return text;
    }
    /**
     * Builds a test request for one destination: detachPrevious set, a parameter section with
     * fixed task settings plus the type's basic parameters and default values, and one resource
     * linking source node 1 to the destination's node id.
     */
    public JSONObject buildTestRequest(int paramInt1, int paramInt2, String paramString) {
        JSONObject localJSONObject2 = getDefaultParameters(TestType.getTypeName(paramInt1));
        JSONObject localJSONObject1 = new JSONObject();
        try {
            int i;
            // A destination string seen for the first time gets the next node id, as in getNodeId.
            if (!this.nodeIds.has(paramString)) {
                i = this.nextNodeId;
                this.nextNodeId = (i + 1);
                this.nodeIds.put(paramString, i);
            } else {
                i = this.nodeIds.getInt(paramString);
            }

            localJSONObject1.put("detachPrevious", true);
            JSONObject localJSONObject3 = new JSONObject();
            localJSONObject3.put("testId", paramInt2);
            localJSONObject3.put("dependTestId", 0);
            localJSONObject3.put("testType", paramInt1);
            localJSONObject3.put("taskId", 1);
            localJSONObject3.put("taskInterval", 300000000L);
            localJSONObject3.put("taskBeginTime", 0);
            localJSONObject3.put("taskLifeTime", 0);
            localJSONObject3.put("taskExecuteCount", 1);
            // Only test type 10 gets the timeout of 80000000; every other type gets 30000000.
            if (paramInt1 == 10) {
                localJSONObject3.put("testTimeout", 80000000L);
            } else {
                localJSONObject3.put("testTimeout", 30000000L);
            }
            // If getDefaultParameters could not load this type, the section is missing,
            // getJSONObject throws, and the catch returns a request holding only detachPrevious.
            localJSONObject3.put("testParameter", localJSONObject2.getJSONObject("basicParameters"));
            localJSONObject3.put("defaultValue", localJSONObject2.getJSONObject("defaultValue"));

            localJSONObject1.put("parameter", localJSONObject3);

            localJSONObject2 = new JSONObject();
            localJSONObject2.put("id", 1);
            localJSONObject2.put("sourceNodeId", 1);
            localJSONObject2.put("sourceGroupId", 0);
            localJSONObject2.put("destNodeId", i);
            localJSONObject2.put("destGroupId", 0);
            localJSONObject2.put("sourceNodeIp", "0.0.0.0");
            localJSONObject2.put("destNodeIp", paramString);
            localJSONObject2.put("sourceAttributes", null);
            localJSONObject2.put("destAttributes", null);
            localJSONObject2.put("linkAttributes", null);
            JSONArray localJSONArray = new JSONArray();
            localJSONArray.put(localJSONObject2);
            localJSONObject1.put("resources", localJSONArray);
            return localJSONObject1;
        }
        catch (JSONException e) {
            Log.e("TestAgent", "Get request parameter failed, " + e.getMessage());
        }

        return localJSONObject1;
    }

    /**
     * Same layout as the three-argument overload, except that customParams entries are written
     * over the type's basic parameters: a custom key replaces a default of the same name and new
     * keys are added. A null or empty map gives the same body as the other overload.
     */
    public JSONObject buildTestRequest(int testType, int testId, String destNode, Map<String, Object> customParams) {
        JSONObject defaultParams = getDefaultParameters(TestType.getTypeName(testType));
        JSONObject request = new JSONObject();

        try {
            int nodeId;
            if (!nodeIds.has(destNode)) {
                nodeId = nextNodeId;
                nextNodeId++;
                nodeIds.put(destNode, nodeId);
            } else {
                nodeId = nodeIds.getInt(destNode);
            }

            // detachPrevious flag
            request.put("detachPrevious", true);

            // parameter section
            JSONObject param = new JSONObject();
            param.put("testId", testId);
            param.put("dependTestId", 0);
            param.put("testType", testType);
            param.put("taskId", 1);
            param.put("taskInterval", 300000000L);
            param.put("taskBeginTime", 0);
            param.put("taskLifeTime", 0);
            param.put("taskExecuteCount", 1);

            // different timeout by type
            if (testType == 10) {
                param.put("testTimeout", 80000000L);
            } else {
                param.put("testTimeout", 30000000L);
            }

            // merge base + custom params
            JSONObject mergedParams = defaultParams.getJSONObject("basicParameters");
            // getDefaultParameters builds a new basic parameters object on each call, so merging
            // into it here does not change the defaults for later requests.
            if (customParams != null && customParams.size() > 0) {
                for (Map.Entry<String, Object> entry : customParams.entrySet()) {
                    mergedParams.put(entry.getKey(), entry.getValue());
                }
            }
            param.put("testParameter", mergedParams);
            param.put("defaultValue", defaultParams.getJSONObject("defaultValue"));

            request.put("parameter", param);

            // resources
            JSONObject res = new JSONObject();
            res.put("id", 1);
            res.put("sourceNodeId", 1);
            res.put("sourceGroupId", 0);
            res.put("destNodeId", nodeId);
            res.put("destGroupId", 0);
            res.put("sourceNodeIp", "0.0.0.0");
            res.put("destNodeIp", destNode);
            res.put("sourceAttributes", null);
            res.put("destAttributes", null);
            res.put("linkAttributes", null);

            JSONArray resArray = new JSONArray();
            resArray.put(res);

            request.put("resources", resArray);
        } catch (JSONException e) {
            Log.e("TestAgent", "Get request parameter failed, " + e.getMessage());
        }

        return request;
    }

    /**
     * Builds two flat maps for one test type name, from TrafficInfo's traffic params and from its
     * default values. Each source entry is an object with type, defaultValue and an optional
     * ratio; int and float defaults are multiplied by ratio, which defaults to 1, string and bool
     * are copied, and other types are skipped. Example:
     * {"type":"int","ratio":1000,"defaultValue":5} gives 5000.
     */
    public JSONObject getDefaultParameters(String paramString)
    {
        JSONObject basicParameters = null;
        try {
            JSONObject localJSONObject = TrafficInfo.getInstance().getTrafficParams().getJSONObject(paramString);
            basicParameters = new JSONObject();
            Iterator<String> localIterator = localJSONObject.keys();
            while (localIterator.hasNext()) {
                String str1 = localIterator.next();
                JSONObject localJSONObject1 = localJSONObject.getJSONObject(str1);
                String str2 = localJSONObject1.getString("type");
                int i = (localJSONObject1.has("ratio")) ? localJSONObject1.getInt("ratio") : 1;
                if (str2.equals("int")) {
                    basicParameters.put(str1, i * localJSONObject1.getInt("defaultValue"));
                    continue;
                }
                if (str2.equals("float")) {
                    basicParameters.put(str1, localJSONObject1.getDouble("defaultValue") * i);
                    continue;
                }
                if (str2.equals("string")) {
                    basicParameters.put(str1, localJSONObject1.getString("defaultValue"));
                    continue;
                }
                if (str2.equals("bool")) {
                    basicParameters.put(str1, localJSONObject1.getBoolean("defaultValue"));
                }
            }
        }
        catch (JSONException e) {
            Log.e("TestAgent", "Get traffic parameter by test type (" + paramString + ") failed, " + e.getMessage());
        }
        JSONObject defaultValues = null;
        try {
            JSONObject localJSONObject = TrafficInfo.getInstance().getDefaultValues().getJSONObject(paramString);
            defaultValues = new JSONObject();
            Iterator<String> localIterator = localJSONObject.keys();
            while (localIterator.hasNext()) {
                String str1 = localIterator.next();
                JSONObject localJSONObject1 = localJSONObject.getJSONObject(str1);
                String str2 = localJSONObject1.getString("type");
                int i = (localJSONObject1.has("ratio")) ? localJSONObject1.getInt("ratio") : 1;
                if (str2.equals("int")) {
                    defaultValues.put(str1, i * localJSONObject1.getInt("defaultValue"));
                    continue;
                }
                if (str2.equals("float")) {
                    defaultValues.put(str1, localJSONObject1.getDouble("defaultValue") * i);
                    continue;
                }
                if (str2.equals("string")) {
                    defaultValues.put(str1, localJSONObject1.getString("defaultValue"));
                    continue;
                }
                if (str2.equals("bool")) {
                    defaultValues.put(str1, localJSONObject1.getBoolean("defaultValue"));
                }
            }
        }
        catch (JSONException e) {
            Log.e("TestAgent", "Get default value by test type (" + paramString + ") failed, " + e.getMessage());
        }
        JSONObject result = new JSONObject();
        try {
            // Android's JSONObject.put drops the key when the value is null, so a section that
            // failed to load is simply missing from the result.
            result.put("basicParameters", basicParameters);
            result.put("defaultValue", defaultValues);
        }
        catch (JSONException e) {
            Log.e("TestAgent", e.getMessage());
        }
        return result;
    }

    /**
     * Clearing the finished flag stops scheduleTasks from sending identity changes until the next
     * onConnectionChanged. Listeners are told with eventType 2.
     */
    @Override
    public void onDisconnected()
    {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("eventType", 2);
        } catch (JSONException e) {
            Log.e("TestAgent", e.getMessage());
        }
        this.agentConnection.setFinished(false);
        dispatchToListeners(jsonObject);
    }

    /**
     * Adds the listener once, with duplicates found by reference identity.
     */
    public void addListener(SessionListener paramSessionListener)
    {
        synchronized (this) {
            boolean found = false;
            for (SessionListener listener : this.listeners) {
                if (listener == paramSessionListener) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                this.listeners.add(paramSessionListener);
            }
            return;
        }
    }

    /**
     * Sets the finished flag whatever success holds, forwards eventType 1 with the success flag,
     * and sends a mobile status report at once rather than waiting for the next poll.
     */
    @Override
    public void onConnectionChanged(boolean success)
    {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("eventType", 1);
            jsonObject.put("data", success);
        } catch (JSONException e) {
            Log.e("TestAgent", e.getMessage());
        }
        this.agentConnection.setFinished(true);
        dispatchToListeners(jsonObject);
        reportMobileStatus();
    }


    /**
     * Sends cancelSpeedTest for the given run id, with a random number in [0, 1) added to the
     * body.
     */
    public boolean cancelTestRun(int paramInt)
    {
        JSONObject localJSONObject = new JSONObject();
        try
        {
            localJSONObject.put("random", Math.random());
            localJSONObject.put("runId", paramInt);
        }
        catch (JSONException localJSONException)
        {
            Log.e("TestAgent", localJSONException.getMessage());
        }
        return sendRequest("cancelSpeedTest", localJSONObject);
    }

    /**
     * Wraps the type and its parameters in one body and sends it as createSpeedTest.
     */
    public boolean createSpeedTestOfType(int paramInt, JSONObject paramJSONObject)
    {
        JSONObject localJSONObject = new JSONObject();
        try
        {
            localJSONObject.put("testType", paramInt);
            localJSONObject.put("testParameter", paramJSONObject);
        }
        catch (JSONException localJSONException)
        {
            Log.e("TestAgent", localJSONException.getMessage());
        }
        return sendRequest("createSpeedTest", localJSONObject);
    }

    /**
     * Keeps the context and passes it to the wake lock manager and the config registry after
     * loading the native libraries; startAgent relies on that setup. Always returns true.
     */
    public boolean init(Context paramContext)
    {
        this.context = paramContext;
        this.ndkAgent.loadLibraries();
        WakeLockManager.getInstance().initPowerManager(paramContext);
        ConfigRegistry.getInstance().init(paramContext);
        return true;
    }

    /**
     * Listeners get every handled request as eventType 3 before any status handling. Only
     * getSystemStatus replies update the stored status; a reply without a method string leaves
     * method null and is only forwarded. Always returns false.
     */
    @Override
    public boolean onRequestHandled(JSONObject paramJSONObject)
    {
        JSONObject localObject = new JSONObject();
        try
        {
            localObject.put("eventType", 3);
            localObject.put("data", paramJSONObject);
        }
        catch (JSONException localJSONException)
        {
            Log.e("TestAgent", localJSONException.getMessage());
        }
        dispatchToListeners(localObject);
        String method = null;
        try
        {
            method = paramJSONObject.getString("method");
        }
        catch (JSONException localJSONException)
        {
            Log.e("TAG", localJSONException.getMessage());
        }
        if ("getSystemStatus".equals(method))
        {
            handleSystemStatus(paramJSONObject);
        }
        return false;
    }

    /**
     * Returns the id already mapped to this destination, or gives it the next free id and records
     * it. Example: starting from an empty map, "a" gets 1 and "b" gets 2, and asking for "a" again
     * returns 1. On a JSON error it logs and returns the id chosen so far, which is 0 if none was
     * chosen.
     */
    public int getNodeId(String paramString)
    {
        int i = 0;
        try
        {
            if (this.nodeIds.has(paramString)) {
                return this.nodeIds.getInt(paramString);
            }
            i = this.nextNodeId;
            this.nextNodeId = (i + 1);
            this.nodeIds.put(paramString, i);
            return i;
        }
        catch (JSONException e)
        {
            Log.e("TestAgent", "Get destNodeId failed :" + e.getMessage());
        }
        return i;
    }

    @Override
    public void onTick()
    {
        // Ticks only while the control session is connected; tick polls first, then scheduleTasks
        // runs with the same timestamp.
        if (this.socket.isConnected())
        {
            long l = ByteFormatter.currentTime();
            tick(l);
            scheduleTasks(l);
        }
    }

    public void setContext(Context paramContext)
    {
        this.context = paramContext;
    }

    public void removeListener(SessionListener paramSessionListener)
    {
        synchronized (this) {
            if (this.listeners.indexOf(paramSessionListener) != -1)
            {
                this.listeners.remove(paramSessionListener);
                removeListener(paramSessionListener);
            }
            return;
        }
    }

    /**
     * Tells listeners first with eventType 4, then sets or cancels a one-shot wakeup alarm for
     * TestAgentAlarmReceiver. Without a context nothing happens, including the listener
     * notification.
     */
    public void scheduleAlarm(boolean enabled) {
        if (this.context != null) {
            notifyStatus(enabled);

            AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(this.context, TestAgentAlarmReceiver.class);
            // Set and cancel build the same receiver intent with request code 0, so cancel finds
            // the alarm set earlier.
            PendingIntent broadcast = PendingIntent.getBroadcast(this.context, 0, intent, 0);

            if (enabled) {
                long interval = ServerConfig.getInstance().getEffectiveInterval();
                // The interval is divided by 1000 before being added to wall-clock milliseconds.
                // Example: 60000000 becomes 60000 ms, an alarm one minute from now.
                long alarmTimeMs = interval / 1000L + System.currentTimeMillis();
                alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTimeMs, broadcast);

                // kk is the hour of day in the 1 to 24 form.
                String alarmTimeStr = DateFormat.format("kk:mm:ss", alarmTimeMs).toString();
                Log.i(TAG, String.format("Set alarm to the time(%s), about (%s) later", alarmTimeStr, ByteFormatter.formatDuration(interval)));

                String message = String.format(
                        this.context.getResources().getString(ByteFormatter.getResourceId("set_alarm_tip", "string", this.context)),
                        alarmTimeStr,
                        ByteFormatter.formatDuration(interval)
                );
                String title = this.context.getResources().getString(ByteFormatter.getResourceId("test_agent_sleep_title", "string", this.context));
            } else {
                alarmManager.cancel(broadcast);
            }
        }
    }

    /**
     * Always returns false; request replies are handled in onRequestHandled instead.
     */
    @Override
    public boolean onResponseHandled(JSONObject paramJSONObject)
    {
        return false;
    }

    /**
     * Sends the flag to every listener as eventType 4.
     */
    public void notifyStatus(boolean paramBoolean)
    {
        JSONObject localJSONObject = new JSONObject();
        try
        {
            localJSONObject.put("eventType", 4);
            localJSONObject.put("data", paramBoolean);
        }
        catch (JSONException localJSONException)
        {
            Log.e("TestAgent", localJSONException.getMessage());
        }
        dispatchToListeners(localJSONObject);
    }

    public boolean createSpeedTest(JSONObject paramJSONObject)
    {
        return sendRequest("createSpeedTest", paramJSONObject);
    }

    /**
     * Stops the session and native agent, then cancels the alarm; scheduleAlarm(false) also
     * notifies listeners with false when a context is set.
     */
    public boolean exitAgent()
    {
        Log.i("StopAgent", "TestAgent: exit");
        stopEngine();
        scheduleAlarm(false);
        return true;
    }

    public boolean createTest(JSONObject paramJSONObject)
    {
        return sendRequest("createTest", paramJSONObject);
    }

    /**
     * Resets the state and starts the native agent with the configured server name, taking a
     * positive return as the loopback port for the control session. An empty name or a
     * non-positive port leaves the result false. A session that is already started is pointed at
     * the new port with auto-reconnect instead of being started again. The result is stored as the
     * testing flag.
     */
    public boolean startAgent()
    {
        this.agentConnection.reset();
        this.ndkAgent.loadLibraries();
        boolean bool = false;
        String str = ServerConfig.getInstance().getServerName();
        if (!TextUtils.isEmpty(str))
        {
            int i = this.ndkAgent.start(str);
            if (i > 0)
            {
                Log.i("TestAgent", "=========== listenport: " + i);
                InetSocketAddress localInetSocketAddress = new InetSocketAddress("127.0.0.1", i);
                if (this.socket.isStarted())
                {
                    this.socket.setServerAddress(localInetSocketAddress);
                    this.socket.setAutoReconnect(true);
                    bool = true;
                }
                else
                {
                    bool = this.socket.start(this, localInetSocketAddress);
                }
            }
        }
        this.agentConnection.setTesting(bool);
        return bool;
    }

    public boolean cancelTest(JSONObject paramJSONObject)
    {
        return sendRequest("cancelTest", paramJSONObject);
    }

    /**
     * Stops the control session before the native agent, then clears the connection state. Always
     * returns true.
     */
    public boolean stopEngine()
    {
        Log.i("StopAgent", "execute...");
        this.socket.stop();
        this.ndkAgent.stop();
        this.agentConnection.reset();
        return true;
    }

    /**
     * Queues a disconnect and then a connect; scheduleTasks sends them in that order once the
     * connection is finished.
     */
    public boolean reconnectAgent()
    {
        requestDisconnect();
        return requestConnect();
    }

    /**
     * Queues a connect, marks the agent logged in so scheduleTasks runs its periodic checks, and
     * calls setHeld(false) on the wake lock manager. The identity change itself goes out later,
     * from onTick. Always returns true.
     */
    public boolean requestConnect()
    {
        this.pendingRequests.offer(Boolean.valueOf(true));
        this.agentConnection.setLoggedIn(true);
        WakeLockManager.getInstance().setHeld(false);
        return true;
    }

    /**
     * Queues a disconnect, clears the logged-in flag so the periodic checks stop, disables the
     * agent callback and calls setHeld(true). Always returns true.
     */
    public boolean requestDisconnect()
    {
        Log.i("TestAgent", "!!!!!!!!!   requestAgentDisconnect");
        this.pendingRequests.offer(Boolean.valueOf(false));
        this.agentConnection.setLoggedIn(false);
        ServerConfig.getInstance().getAgentCallback().setEnabled(false);
        WakeLockManager.getInstance().setHeld(true);
        return true;
    }

    /**
     * Reflects the last status read from a getSystemStatus reply, not whether the socket is open.
     */
    public boolean isConnected()
    {
        if (this.agentConnection.getStatus() == ServerStatus.STATUS_SERVER_CONNECTED) {
            return true;
        }
        return false;
    }

    /**
     * Sends getSystemStatus with a random number in [0, 1) as the only parameter; the reply is
     * handled in onRequestHandled.
     */
    public boolean requestSystemStatus()
    {
        JSONObject localJSONObject = new JSONObject();
        try
        {
            localJSONObject.put("random", Math.random());
        }
        catch (JSONException localJSONException)
        {
            Log.e("TestAgent", localJSONException.getMessage());
        }
        return sendRequest("getSystemStatus", localJSONObject);
    }

    /**
     * Sends the server JSON from ServerConfig, with userIp added, under the status key. A JSON
     * error is logged and the body is sent without that status.
     */
    public boolean reportMobileStatus()
    {
        JSONObject localJSONObject1 = new JSONObject();
        try
        {
            JSONObject localJSONObject2 = ServerConfig.getInstance().getServerJson();
            localJSONObject2.put("userIp", ServerConfig.getInstance().getHostIp());
            localJSONObject1.put("status", localJSONObject2);
        }
        catch (JSONException localJSONException)
        {
            Log.e("TestAgent", localJSONException.getMessage());
        }
        return sendRequest("reportMobileStatus", localJSONObject1);
    }

    public Context getContext()
    {
        return this.context;
    }

    /**
     * Returns the live state object held in this field, so callers see and change the agent's own
     * state.
     */
    public AgentState getAgentConnection()
    {
        return this.agentConnection;
    }

}
