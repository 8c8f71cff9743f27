/*
 * Runs a ping measurement through the shared test agent and gathers what the agent reports.
 * PingBuilder assembles the JSON config, and build creates a PingTest that registers itself with
 * TestManager. start adds PingListener and asks the agent for a test of type 1. The agent's
 * request events reach handleEvent, which moves STARTING to RUNNING on createSpeedTest, appends
 * status and completion data to the results array, and returns to IDLE on completion. Each state
 * change goes to every registered observer.
 */
package com.calbelix.mobileiq.test;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.calbelix.apn.JsonUtil;
import com.calbelix.log.file.Logger;
import com.calbelix.libagent.testagent.SessionListener;
import com.calbelix.libagent.testagent.TestAgent;
import com.calbelix.mobileiq.config2.AgentConfig;
import com.calbelix.mobileiq.sdk.MobileIQManager;
import com.calbelix.model.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PingTest implements NetworkTest {

    private final static String TAG = PingTest.class.getSimpleName();

    private String hostAddress;
    private JSONObject config = null;
    private TestAgent agent;
    private JSONObject results;
    private SessionListener agentCallback;
    /**
     * Run id handed out by the agent in the createSpeedTest event. It is -1 while none has
     * arrived, and it is the value passed to cancelTestRun on stop.
     */
    private int runId;
    private String name;
    private int state = TestStates.STATE_IDLE;
    private Object userData;
    /**
     * packetCount times spacingTime from config, 0 when either key is missing, and -1 after close.
     * With the builder defaults this is 10 * 200000 = 2000000.
     */
    private long totalTime;
    private NetworkTest.ResultListener resultListener;
    private List<StateObserver> statusObservers;

    private PingTest(String name, JSONObject config){
        this.config = config;
        this.name = name;
        // config must be non-null here, because every key is read from it directly.
        hostAddress = this.config.optString("hostAddress", "");
        totalTime = this.config.optLong("packetCount") * this.config.optLong("spacingTime");
        this.agent = MobileIQManager.agent;
        agentCallback = new PingListener();

        // Registers under this object's toString(), and TestManager attaches its cleanup observer,
        // so closing the test removes it from the registry.
        TestManager.getInstance().addTest(this);
    }

    /**
     * Called from PingListener for each request event. The boolean goes back to the agent through
     * onRequestHandled and is true only when the event belonged to this run and was used.
     */
    private boolean handleEvent(JSONObject event) {
        boolean handled = false;
        int eventType = event.optInt("eventType", -1);
        // event type 3 carries a method call in its data
        if (eventType == 3) {
            JSONObject data = event.optJSONObject("data");
            if (data == null) {
                return false;
            }

            String method = data.optString("method", "");
            if ("createSpeedTest".equals(method)) {
                // The runId == -1 check accepts only the first createSpeedTest after start. The
                // STARTING check ignores one that arrives after stop or completion.
                if (state == TestStates.STATE_STARTING && runId == -1) {
                    int mRunId = data.optInt("runId", -1);
                    if (mRunId != -1) {
                        runId = mRunId;
                        setState(TestStates.STATE_RUNNING);
                        handled = true;
                    }
                }
            } else if ("reportSpeedTestCompleted".equals(method)) {
                JSONObject parameter = data.optJSONObject("parameter");
                // Completion counts only for the run id stored from createSpeedTest; events for
                // other runs fall through with handled false.
                if (parameter != null && state == TestStates.STATE_RUNNING
                        && runId == parameter.optInt("runId", -1)) {
                    // The listener is detached before observers are told of COMPLETED.
                    agent.removeListener(agentCallback);
                    setState(TestStates.STATE_COMPLETED);
                    JSONArray resultsArray = results.optJSONArray("results");
                    JsonUtil.add(resultsArray, data);
                    if(null != resultListener){
                        resultListener.onResult(this, data);
                    }
                    // Observers see COMPLETED and then IDLE within the same call. Results are
                    // kept, so getResults still returns the collected data until the next start or
                    // a stop.
                    setState(TestStates.STATE_IDLE);
                    handled = true;
                }
            } else if ("reportMobileStatus".equals(method)) {
                // Status reports in between are appended and forwarded only while RUNNING; any
                // that arrive before createSpeedTest is matched are ignored.
                if (state == TestStates.STATE_RUNNING) {
                    JSONArray resultsArray = results.optJSONArray("results");
                    JsonUtil.add(resultsArray, data);
                    if(null != resultListener){
                        resultListener.onResult(this, data);
                    }
                    handled = true;
                }
            }
        }
        return handled;
    }

    /**
     * Resets results to an object holding one empty array under "results". handleEvent appends
     * each accepted event's data to that array.
     */
    private void initResults() {
        results = new JSONObject();
        JsonUtil.put(results, "results", new JSONArray());
    }

    @Override
    public int getRunId() {
        return this.runId;
    }

    /**
     * Notifies over a copy of the list, so an observer that adds or removes observers during its
     * callback cannot disturb the loop.
     */
    protected void setState(int state){
        this.state = state;
        if(null != statusObservers){
            for(StateObserver observer : new ArrayList<>(statusObservers)){
                observer.onStateChanged(this, this.state);
            }
        }
    }
    @Override
    public void setResultListener(NetworkTest.ResultListener listener) {
        resultListener = listener;
    }

    @Override
    public void addObserver(NetworkTest.StateObserver observer) {

        // Null observers are ignored. Duplicates are not, so an observer added twice is notified
        // twice per change.
        if(null == statusObservers){
            statusObservers = new ArrayList<>();
        }
        if(null != observer)
            statusObservers.add(observer);

    }

    @Override
    public void setUserData(Object userData) {
        this.userData = userData;
    }

    /**
     * Recomputes hostAddress and totalTime from the new config, which is what the next start sends
     * to the agent.
     */
    @Override
    public void setConfig(JSONObject config) {
        this.config = config;
        hostAddress = this.config.optString("hostAddress", "");
        totalTime = this.config.optLong("packetCount") * this.config.optLong("spacingTime");
    }

    @Override
    public void setBlocking(boolean isBlock) {
        // Always throws; completion can only be learned through addObserver or setResultListener.
        throw new RuntimeException("Ping test don't support block, you have to register an observer!");
    }

    @Override
    public JSONObject getConfig() {
        return config;
    }

    @Override
    public void removeObserver(NetworkTest.StateObserver observer) {
        if (null != statusObservers && statusObservers.size() > 0)
            statusObservers.remove(observer);
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public void close() {
        // stop runs first because it still needs agent and agentCallback, which are cleared below.
        stop();

        config = null;
        name = null;
        agent = null;
        hostAddress = null;
        resultListener = null;
        agentCallback = null;

        // TestManager's observer reacts to DESTROYED by dropping this test from its registry, and
        // start refuses to run afterwards.
        setState(TestStates.STATE_DESTROYED);
        totalTime = -1;

    }

    @Override
    public Object getUserData() {
        return userData;
    }

    @Override
    public String getName() {
        return name;
    }


    @Override
    public long getTotalTime() {
        return totalTime;
    }

    @Override
    public void start() {
        // Checked before the running check because DESTROYED (255) is also greater than IDLE and
        // would otherwise get the wrong message.
        if(state == TestStates.STATE_DESTROYED){
            Logger.e(TAG, "The test has been destroyed, can't start any more!");
            return;
        }

        // Any state above IDLE, meaning STARTING, RUNNING or COMPLETED, blocks a new start.
        if(state > TestStates.STATE_IDLE){
            Logger.e(TAG, "You have start test and can't start again when running!");
            return;
        }

        initResults();
        // runId is reset, the state set and the listener added before the request, so the
        // createSpeedTest event can be matched however soon it comes.
        runId = -1;
        setState(TestStates.STATE_STARTING);
        agent.addListener(agentCallback);
        // test type 1: ping
        agent.createSpeedTestOfType(1, config);

    }

    @Override
    public void stop() {
        if(state < TestStates.STATE_STARTING ){
            Logger.d(TAG, "You do not start test and can't stop it!");
            return;
        }
        if(state == TestStates.STATE_DESTROYED){
            Logger.d(TAG, "The test has been destroyed!");
            return;
        }

        agent.removeListener(agentCallback);
        // If the createSpeedTest event has not arrived yet, runId is still -1, and that is the
        // value cancelled.
        agent.cancelTestRun(runId);
        runId = -1;
        // Unlike completion, a stop discards the collected results, so getResults returns null
        // until the next start.
        results = null;
        setState(TestStates.STATE_IDLE);
    }

    @Override
    public JSONObject getResults() {
        return results;
    }

    @Override
    public boolean isRunning() {
        // True for STARTING and RUNNING only; COMPLETED, IDLE and DESTROYED count as not running.
        return state > TestStates.STATE_IDLE && state < TestStates.STATE_COMPLETED;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    /**
     * Only onRequestHandled does anything. Responses are reported as not handled, and ticks,
     * connection changes and disconnects are ignored.
     */
    private class PingListener implements SessionListener {

        @Override
        public void onConnectionChanged(boolean isConnected) {}

        @Override
        public boolean onRequestHandled(JSONObject event) {
            return handleEvent(event);
        }

        @Override
        public boolean onResponseHandled(JSONObject request) {
            return false;
        }

        @Override
        public void onTick() {}

        @Override
        public void onDisconnected() {

        }

    }

    /**
     * Builds the JSON config for a PingTest and records in invalid whether it can. Once the
     * builder is invalid, putParam writes nothing and build returns null.
     */
    public static class PingBuilder{

        private final static String TAG = PingBuilder.class.getSimpleName();

        private JSONObject hostInfo = null;
        private JSONObject config = null;
        private boolean invalid = false;

        /**
         * Uses the first of the top servers from AgentConfig as the host. With no servers the
         * builder is invalid from the start.
         */
        public PingBuilder(){
            JSONArray hosts = AgentConfig.getInstance().getTopServers(1);
            if(null != hosts && hosts.length() > 0)
                hostInfo = hosts.optJSONObject(0);
            else
                invalid = true;

            config = new JSONObject();
            applyDefaults();
        }

        /**
         * A JSONException from malformed text is thrown to the caller.
         */
        public PingBuilder(String value) throws JSONException {
            this(new JSONObject(value));
        }

        /**
         * Takes the given object as the config without applying defaults, and only a non-empty
         * hostAddress is required. hostInfo holds it under hostIp alone, so the built test's name
         * is empty.
         */
        public PingBuilder(JSONObject masterConfig){
            config = masterConfig;
            String host = this.config.optString(PingParams.KEY_HOST_ADDRESS, "");
            if(!TextUtils.isEmpty(host)) {
                hostInfo = new JSONObject();
                JsonUtil.put(hostInfo, PingParams.KEY_HOST_IP, host);
            }else{
                invalid = true;
            }
        }

        private PingBuilder applyDefaults(){
            JSONObject settings = AgentConfig.getInstance().getSettings();

            // Without agent settings the builder is invalid, and build returns null.
            if(null ==settings) {
                invalid = true;
                return this;
            }
            if(!invalid) {

                String host = hostInfo.optString(PingParams.KEY_HOST_IP);
                JSONObject testSettings = settings.optJSONObject(PingParams.KEY_NETWORK_TEST);
                // The networktest settings object replaces the config outright, so none of the
                // per-key defaults below apply when it exists.
                if (null != testSettings) {
                    config = testSettings;
                } else {
                    putParam(PingParams.KEY_PACKET_COUNT, 10);
                    putParam(PingParams.KEY_PAYLOAD_SIZE, 64);
                    putParam(PingParams.KEY_PACKET_TIMEOUT, 1000000L);
                    putParam(PingParams.KEY_MAX_TTL, 64);
                    putParam(PingParams.KEY_SPACING_TIME, 200 * 1000L);
                    putParam(PingParams.KEY_PIECE_SIZE, defaultPieceSize());
                }

                putParam(PingParams.KEY_HOST_ADDRESS, host);
                putParam(PingParams.KEY_PROTOCOL_TYPE, 0);
                putParam(PingParams.KEY_URL, PingParams.URL_PREFIX + host);

            }
            return this;
        }

        /**
         * hostInfo and config also become null after build, so a builder builds at most once.
         */
        private boolean isValid() {
            return !invalid && null != hostInfo && null != config;
        }

        /**
         * Chooses the piece size from the network label: 32 KiB (32768) for WiFi, 4G and any
         * unlisted label, 8 KiB for 3G, and 1 KiB for 2G.
         */
        private long defaultPieceSize(){

            DeviceInfo deviceInfo = DeviceInfo.getInstance();
            String networkLabel = deviceInfo.getNetworkLabel();
            long defaultSize = 32 * 1024L;
            if(networkLabel.equals("WiFi") || networkLabel.equals("4G") )
                defaultSize = 32 * 1024L;
            else if(networkLabel.equals("3G") )
                defaultSize = 8 * 1024L;
            else if(networkLabel.equals("2G") )
                defaultSize = 1 * 1024L;

            return defaultSize;
        }

        public PingBuilder setHostAddress(@NonNull String address){
            putParam(PingParams.KEY_HOST_ADDRESS, address);
            return this;
        }
        public PingBuilder setProtocolType(int protocolType){
           putParam(PingParams.KEY_PROTOCOL_TYPE, protocolType);
            return this;
        }
        public PingBuilder setPacketCount(long packetCount){
            putParam(PingParams.KEY_PACKET_COUNT, packetCount);
            return this;
        }
        public PingBuilder setMaxTtl(int maxTtl){
            putParam(PingParams.KEY_MAX_TTL, maxTtl);
            return this;
        }
        public PingBuilder setSpacingTime(long spacingTime){
            putParam(PingParams.KEY_SPACING_TIME, spacingTime);
            return this;
        }

        public PingBuilder setPieceSize(long pieceSize){
            putParam(PingParams.KEY_PIECE_SIZE, pieceSize);
            return this;
        }
        public PingBuilder setUrl(String url){
            putParam(PingParams.KEY_URL, url);
            return this;
        }
        public PingBuilder setPacketTimeout(long packetTimeout){
            putParam(PingParams.KEY_PACKET_TIMEOUT, packetTimeout);
            return this;
        }
        public PingBuilder setPayloadSize(long payloadSize){
            putParam(PingParams.KEY_PAYLOAD_SIZE, payloadSize);
            return this;
        }

        /**
         * Dispatches on the boxed type so JSONObject receives the matching primitive overload. A
         * float widens to the double overload, and a short or byte to the int overload.
         */
        public PingBuilder putParam(@NonNull String key, Object value){
            if(isValid()) {
                try {
                    if (null == value) {
                        config.put(key, value);
                    } else if (value instanceof Long) {
                        config.put(key, (long) value);
                    } else if (value instanceof Integer) {
                        config.put(key, (int) value);
                    } else if (value instanceof Boolean) {
                        config.put(key, (boolean) value);
                    } else if (value instanceof Double) {
                        config.put(key, (double) value);
                    } else if (value instanceof Float) {
                        config.put(key, (float) value);
                    } else if (value instanceof Short) {
                        config.put(key, (short) value);
                    } else if (value instanceof Byte) {
                        config.put(key, (byte) value);
                    } else {
                        config.put(key, value);
                    }
                } catch (JSONException e) {
                    // A rejected value, such as a non-finite double, marks the builder invalid for
                    // good.
                    invalid = true;
                    Logger.e(TAG, e.getMessage());
                }
            }
            return this;
        }

        /**
         * Returns null when invalid. Otherwise it names the test from hostInfo's name key, hands
         * over the config, and clears both fields so the builder cannot build again.
         */
        public PingTest build(){
            PingTest pingTest = null;
            if(isValid()) {
                pingTest = new PingTest(hostInfo.optString("name"), config);
                config = null;
                hostInfo = null;
            }
            return pingTest;
        }


    }

    /**
     * Extends TestStates, so the state constants are reachable through PingParams as well as the
     * JSON keys.
     */
    public interface PingParams extends TestStates {

        String KEY_RESULTS = "results";

        String KEY_PACKET_COUNT = "packetCount";
        String KEY_PAYLOAD_SIZE = "payloadSize";
        String KEY_PACKET_TIMEOUT = "packetTimeout";
        String KEY_MAX_TTL = "maxTtl";
        String KEY_SPACING_TIME = "spacingTime";
        String KEY_PIECE_SIZE = "pieceSize";
        String KEY_HOST_ADDRESS = "hostAddress";
        String KEY_PROTOCOL_TYPE = "protocolType";
        String KEY_URL = "url";

        String URL_PREFIX = "http://";

        String KEY_HOST_IP = "hostIp";
        String KEY_NETWORK_TEST = "networktest";


    }
}
