/*
 * Builds a speed-test configuration from the agent settings, then runs it through the shared
 * TestAgent and tracks its progress from agent events. SpeedTestBuilder reads the "speedtest"
 * settings when it is constructed, lets callers adjust parameters, and in build() adds reference
 * URLs before creating a SpeedTest, which registers itself with TestManager. start() resets the
 * results, sets STATE_STARTED, registers an EventCallback and asks the agent to create the run.
 * Incoming events reach handleEvent through onRequestHandled: createSpeedTest assigns the runId
 * and moves the test to STATE_RUNNING, step reports are appended to the results, and the
 * completion report ends the run. Every state change goes through setState, which notifies the
 * observers.
 */
package com.calbelix.mobileiq.test;

import android.support.annotation.NonNull;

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

public class SpeedTest implements NetworkTest {
    public static final int STATE_STARTED = 1;
    public static final int STATE_RUNNING = 2;
    private static final String TAG = SpeedTest.class.getSimpleName();
    private TestAgent agent;
    private SessionListener callback;
    /**
     * -1 means no run has been assigned yet, and handleEvent only takes a runId from
     * createSpeedTest while the field is still -1.
     */
    private int runId = -1;
    private JSONObject config;
    private long maxTestTime;
    /**
     * Holds a "results" array of every matching report; start() creates a new one and stop() sets
     * it to null.
     */
    private JSONObject result;
    private ResultListener listener;
    private String name;
    private Object userData;
    private List<StateObserver> observers;
    /**
     * The order of the state values matters: start() refuses any state above STATE_IDLE, and
     * isRunning() checks a range.
     */
    private int state = TestStates.STATE_IDLE;

    private SpeedTest(String name, JSONObject config) {
        this.config = config;
        this.name = name;
        // The default 1000 * 15000 = 15,000,000 is the same as
        // SpeedTestKeys.DEFAULT_MAX_TEST_TIME, and the literal key is the same as
        // KEY_MAX_TEST_TIME.
        this.maxTestTime = config.optLong("maxTestTime", 1000 * 15000L);
        // The agent is read from the static field once, at construction; close() clears it.
        this.agent = MobileIQManager.agent;
        this.callback = new EventCallback();
        // Every SpeedTest is registered with TestManager as soon as it is created.
        TestManager.getInstance().addTest(this);
    }

    /**
     * Returns true only when the event belongs to this test's current run and changed its state or
     * results; the value is passed back through onRequestHandled.
     */
    private boolean handleEvent(JSONObject event) {
        boolean handled = false;
        // Only events whose eventType is 3 are examined; any other event returns false.
        if (event.optInt("eventType", -1) == 3) {

            JSONObject data = event.optJSONObject("data");
            if (data != null) {
                String method = data.optString("method", "");
                if ("createSpeedTest".equals(method)) {
                    // A createSpeedTest is taken only right after start(), so a duplicate one, or
                    // one that arrives when no start is pending, is ignored.
                    if (state == STATE_STARTED && runId == -1) {
                        int runId = data.optInt("runId", -1);
                        // An event without a runId leaves the test in STATE_STARTED, waiting for
                        // another createSpeedTest.
                        if (runId != -1) {
                            this.runId = runId;
                            setState(STATE_RUNNING);
                            handled = true;
                        }
                    }

                } else if ("reportSpeedTestCompleted".equals(method)) {

                    JSONObject parameter = data.optJSONObject("parameter");

                    // A report must carry the runId taken from createSpeedTest, so reports from
                    // other runs or without parameters are ignored.
                    if (parameter != null && state == STATE_RUNNING && runId == parameter.optInt("runId", -1)) {

                        // The listener is removed before anyone is notified, so no later agent
                        // event reaches this test.
                        agent.removeListener(callback);
                        setState(TestStates.STATE_COMPLETED);

                        // The whole data object is appended, so a run with two steps ends with
                        // three entries in results: two steps, then the completion.
                        JsonUtil.append(result.optJSONArray(SpeedTestKeys.KEY_RESULTS), data);

                        if (listener != null) {
                            listener.onResult(this, data);
                        }

                        // Observers see STATE_COMPLETED, then STATE_IDLE, and the idle state lets
                        // start() be called again.
                        setState(TestStates.STATE_IDLE);
                        handled = true;
                    }

                } else if ("reportSpeedTestStep".equals(method)) {

                    JSONObject parameter = data.optJSONObject("parameter");

                    // Step reports do not change the state; they only add to the results and go to
                    // the result listener.
                    if (parameter != null && state == STATE_RUNNING && runId == parameter.optInt("runId", -1)) {

                        JsonUtil.append(result.optJSONArray(SpeedTestKeys.KEY_RESULTS), data);

                        if (listener != null) {
                            listener.onResult(this, data);
                        }

                        handled = true;
                    }
                }
            }
        }
        return handled;
    }

    /**
     * Replaces any earlier result object, so results from a previous run are dropped when a new
     * run starts.
     */
    private void initResult() {
        result = new JSONObject();
        JsonUtil.putValue(result, SpeedTestKeys.KEY_RESULTS, new JSONArray());
    }

    @Override
    public int getRunId() {
        return runId;
    }

    /**
     * The state is written before observers are copied. The copy is made under the lock so that
     * add/removeObserver calls during a callback cannot disturb the loop, and the callbacks run
     * outside the lock on the calling thread.
     */
    protected void setState(int state) {
        this.state = state;
        List<StateObserver> snapshot;
        synchronized (this) {
            snapshot = observers != null ? new ArrayList<StateObserver>(observers) : null;
        }
        if (snapshot != null) {
            for (StateObserver observer : snapshot) {
                observer.onStateChanged(this, this.state);
            }
        }
    }

    @Override
    public void setResultListener(ResultListener resultListener) {
        listener = resultListener;
    }

    @Override
    public synchronized void addObserver(StateObserver observer) {
        if (observers == null) {
            observers = new ArrayList<StateObserver>();
        }

        // A null observer is ignored, although the list is still created.
        if (observer != null) {
            observers.add(observer);
        }
    }

    @Override
    public void setUserData(Object o) {
        this.userData = o;
    }

    @Override
    public void setConfig(JSONObject config) {
        this.config = config;
        // Only maxTestTime is recomputed here; the new config is sent to the agent at the next
        // start().
        this.maxTestTime = this.config.optLong(SpeedTestKeys.KEY_MAX_TEST_TIME, SpeedTestKeys.DEFAULT_MAX_TEST_TIME);
    }

    @Override
    public void setBlocking(boolean blocking) {
        // Always throws, so callers must learn of completion through a StateObserver or the
        // ResultListener.
        throw new RuntimeException("Transmission test don't support block, you have to register an observer!");
    }

    @Override
    public JSONObject getConfig() {
        return config;
    }

    @Override
    public synchronized void removeObserver(StateObserver observer) {
        if (observers != null) {
            observers.remove(observer);
        }
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public void close() {
        // stop() must run before agent and callback are cleared, because it uses both to cancel a
        // run in progress.
        stop();
        config = null;
        name = null;
        agent = null;
        listener = null;
        callback = null;
        // 255 marks the test as destroyed
        setState(TestStates.STATE_DESTROYED);
        // After close, getTotalTime() returns -1.
        maxTestTime = -1;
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
        // Returns the configured maximum test time, not a measured duration.
        return maxTestTime;
    }

    @Override
    public void start() {
        // The destroyed check comes first so that a destroyed test gets its own message instead of
        // the "already running" one.
        if (state == TestStates.STATE_DESTROYED) {
            Logger.error(TAG, "The test has been destroyed, can't start any more!");
        } else if (state > TestStates.STATE_IDLE) {
            Logger.error(TAG, "You have start test and can't start again when running!");
        } else {
            // The previous run's results are discarded here.
            initResult();

            // runId is cleared and the state set to STATE_STARTED before the request, so that
            // handleEvent accepts the next createSpeedTest however soon it comes.
            runId = -1;
            setState(STATE_STARTED);
            // The listener is registered before the request is sent, so the agent's
            // createSpeedTest reply cannot arrive unheard.
            agent.addListener(callback);
            agent.createSpeedTestOfType(1000, config);
        }
    }

    @Override
    public void stop() {
        // A test that was never started has nothing to cancel.
        if (state < STATE_STARTED) {
            Logger.debug(TAG, "You do not start test and can't stop it!");
        } else if (state == TestStates.STATE_DESTROYED) {
            Logger.debug(TAG, "The test has been destroyed!");
        } else {
            agent.removeListener(callback);
            agent.cancelTestRun(runId);
            runId = -1;
            // After stop, getResults() returns null until the next start().
            result = null;
            setState(TestStates.STATE_IDLE);
        }
    }

    @Override
    public JSONObject getResults() {
        return result;
    }

    @Override
    public boolean isRunning() {
        // True for the states strictly between STATE_IDLE and STATE_COMPLETED, which include
        // STATE_STARTED and STATE_RUNNING.
        return state > TestStates.STATE_IDLE && state < TestStates.STATE_COMPLETED;
    }

    public interface SpeedTestKeys extends TestStates {
        int TYPE_UPLOAD = 1;
        long DEFAULT_UPLOAD_SIZE = 50000L;
        long DEFAULT_DOWNLOAD_SIZE = 500000L;
        boolean DEFAULT_MULTI_THREAD = true;
        /**
         * 1,000,000 * 15 = 15,000,000, the same value as the default in the SpeedTest constructor.
         */
        long DEFAULT_MAX_TEST_TIME = 1000000 * 15L;

        String KEY_RESULTS = "results";
        String KEY_MULTI_THREAD = "multiThread";
        String KEY_CONTINUE_COUNT = "continueCount";
        String KEY_JITTER_THROUGHPUT = "jitterThrougput";
        String KEY_MAX_TEST_TIME = "maxTestTime";
        String KEY_MIN_TEST_TIME = "minTestTime";
        String KEY_PIECE_SIZE = "pieceSize";
        String KEY_UPLOAD = "upload";

        String KEY_SPEEDTEST = "speedtest";
        String KEY_HOST_IP = "hostIp";
        String KEY_URL = "url";
        String KEY_PAYLOAD_SIZE = "payloadSize";

        String KEY_THREAD_COUNT_HIGH = "threadCountHigh";
        String KEY_THREAD_COUNT_LOW = "threadCountLow";
        String KEY_UPLOAD_SIZE_HIGH = "uploadSizeHigh";
        String KEY_UPLOAD_SIZE_LOW = "uploadSizeLow";
        String KEY_DOWNLOAD_SIZE_HIGH = "downloadSizeHigh";
        String KEY_DOWNLOAD_SIZE_LOW = "downloadSizeLow";
        String KEY_REFERENCES = "references";
    }

    /**
     * Collects the speed-test parameters into a JSON config. Each instance gives only one test,
     * because build() clears the fields it needs.
     */
    public static class SpeedTestBuilder {
        private static final String TAG = SpeedTestBuilder.class.getSimpleName();
        private final int type;
        private JSONObject config = null;
        private JSONObject speedTestConfig = null;
        private JSONArray references = null;
        private boolean error = false;
        private boolean highMode = false;
        private int threadCount = 1;
        /**
         * The initial upload and download sizes equal the defaults, and putReferences treats a
         * value still equal to the default as unset and replaces it from the settings.
         */
        private long uploadSize = 50000L;
        private long downloadSize = 500000L;
        private boolean built;

        /**
         * Loads the settings at once; if they are missing, the error flag makes isValid() false
         * and build() returns null.
         */
        public SpeedTestBuilder(int type) {
            this.type = type;
            loadConfig();
        }

        @Deprecated
        public SpeedTestBuilder(int type, String config) throws JSONException {
            this(type, new JSONObject(config));
        }

        /**
         * Marks the builder as built, so isValid() is always true and build() uses this config as
         * given, without adding references.
         */
        @Deprecated
        public SpeedTestBuilder(int type, JSONObject config) {
            this.type = type;
            this.config = config;
            this.built = true;
        }

        /**
         * Cycles over the references until threadCount URLs exist. For example, 2 references and
         * threadCount 3 give the URLs for host 0, host 1, then host 0. A threadCount of 0 or less
         * still gives one URL. The only caller passes a non-empty array.
         */
        private JSONArray buildUrls(JSONArray references, String constantPort, long referencePayloadSize, int threadCount) throws JSONException {
            if (isValid()) {
                JSONArray urls = new JSONArray();
                int count = 0;
                boolean next = true;
                do {
                    for (int i = 0; i < references.length(); i++) {
                        String hostIP = ((JSONObject) references.get(i)).getString(SpeedTestKeys.KEY_HOST_IP);
                        // The pattern's %s is replaced by the reference's host IP.
                        String url = String.format(constantPort, hostIP);
                        JSONObject urlJSON = new JSONObject();
                        urlJSON.put(SpeedTestKeys.KEY_URL, url);
                        urlJSON.put(SpeedTestKeys.KEY_PAYLOAD_SIZE, referencePayloadSize);
                        urls.put(urlJSON);
                        if (++count >= threadCount) {
                            next = false;
                            break;
                        }
                    }
                } while (next);
                return urls;
            }
            return null;
        }

        private void putReferences(JSONObject config) throws JSONException {
            if (isValid()) {

                if (references != null) {
                    config.put(SpeedTestKeys.KEY_REFERENCES, references);
                } else {
                    // The thread count is taken from the settings only while it is still 1:
                    // threadCountHigh in high mode, threadCountLow otherwise, each defaulting to
                    // 1.
                    threadCount = (threadCount == 1 ? (highMode ? speedTestConfig.optInt(SpeedTestKeys.KEY_THREAD_COUNT_HIGH, 1) : speedTestConfig.optInt(SpeedTestKeys.KEY_THREAD_COUNT_LOW, 1)) : threadCount);
                    references = AgentConfig.getInstance().getTopServers(threadCount);
                }
                if (references != null && references.length() > 0) {
                    JSONArray urls;
                    String urlPattern = "";
                    if (type == SpeedTestKeys.TYPE_UPLOAD) {
                        // The settings value is multiplied by 1024. For example, uploadSizeLow 100
                        // gives 102,400, and a missing setting gives 50,000 * 1024.
                        uploadSize = (uploadSize == SpeedTestKeys.DEFAULT_UPLOAD_SIZE ? 1024 * (highMode ? speedTestConfig.optLong(SpeedTestKeys.KEY_UPLOAD_SIZE_HIGH, SpeedTestKeys.DEFAULT_UPLOAD_SIZE) : speedTestConfig.optLong(SpeedTestKeys.KEY_UPLOAD_SIZE_LOW, SpeedTestKeys.DEFAULT_UPLOAD_SIZE)) : uploadSize);
                        urlPattern = "http://%s/uri-for-speed-test-only";
                    } else if (type == 2) {
                        downloadSize = (downloadSize == SpeedTestKeys.DEFAULT_DOWNLOAD_SIZE ? (highMode ? speedTestConfig.optLong(SpeedTestKeys.KEY_DOWNLOAD_SIZE_HIGH, SpeedTestKeys.DEFAULT_DOWNLOAD_SIZE) : speedTestConfig.optLong(SpeedTestKeys.KEY_DOWNLOAD_SIZE_LOW, SpeedTestKeys.DEFAULT_DOWNLOAD_SIZE)) : downloadSize);
                        // Only the URL uses the multiplied value. For example, downloadSize 500
                        // gives "/speed/500.data?size=512000".
                        long bytes = 1024L * downloadSize;
                        urlPattern = "http://%s" + "/speed/" + downloadSize + ".data?size=" + bytes + "&client=speedtester";
                    }

                    urls = buildUrls(references, urlPattern, uploadSize, threadCount);

                    config.put(SpeedTestKeys.KEY_REFERENCES, urls);
                } else {
                    // With no references from the caller or from AgentConfig, the builder is
                    // marked as failed.
                    error = true;
                    Logger.error(TAG, "No reference found!");
                }
            }
        }

        /**
         * WiFi, 4G and any unlisted label use 32 KiB pieces, 3G uses 8 KiB and 2G uses 1 KiB.
         */
        private long getPieceSize() {
            long pieceSize = 1024 * 32L;
            String networkLabel = DeviceInfo.getInstance().getNetworkLabel();
            if (networkLabel.equals("WiFi") || networkLabel.equals("4G")) {
                pieceSize = 1024 * 32L;
            } else if (networkLabel.equals("2G")) {
                pieceSize = 1024 * 1L;
            } else if (networkLabel.equals("3G")) {
                pieceSize = 1024 * 8L;
            }
            return pieceSize;
        }

        private SpeedTestBuilder loadConfig() {
            // High mode starts from MobileIQManager.connectPending; setHighMode can override it
            // before build().
            highMode = MobileIQManager.connectPending;
            speedTestConfig = AgentConfig.getInstance().getSettings().optJSONObject(SpeedTestKeys.KEY_SPEEDTEST);
            if (speedTestConfig != null) {
                // config must exist before the putParam calls, because putParam does nothing
                // unless isValid() sees both speedTestConfig and config.
                config = new JSONObject();

                putParam(SpeedTestKeys.KEY_MULTI_THREAD, SpeedTestKeys.DEFAULT_MULTI_THREAD);
                putParam(SpeedTestKeys.KEY_CONTINUE_COUNT, speedTestConfig.optInt(SpeedTestKeys.KEY_CONTINUE_COUNT, 0));
                putParam(SpeedTestKeys.KEY_JITTER_THROUGHPUT, speedTestConfig.optLong(SpeedTestKeys.KEY_JITTER_THROUGHPUT, 0));
                putParam(SpeedTestKeys.KEY_MAX_TEST_TIME, speedTestConfig.optLong(SpeedTestKeys.KEY_MAX_TEST_TIME, 0));
                putParam(SpeedTestKeys.KEY_MIN_TEST_TIME, speedTestConfig.optLong(SpeedTestKeys.KEY_MIN_TEST_TIME, 0));

                putParam(SpeedTestKeys.KEY_PIECE_SIZE, getPieceSize());
                putParam(SpeedTestKeys.KEY_UPLOAD, type == SpeedTestKeys.TYPE_UPLOAD);
            } else {
                error = true;
                Logger.error(TAG, "No config found!");
            }
            return this;
        }

        public SpeedTestBuilder setThreadCount(int threadCount) {
            this.threadCount = threadCount;
            return this;
        }

        public SpeedTestBuilder setUploadSize(long size) {
            this.uploadSize = size;
            return this;
        }

        /**
         * Boxed numbers are unwrapped so that the matching primitive put overload is used. A
         * JSONException marks the builder as failed, and the call does nothing once the builder is
         * invalid.
         */
        public SpeedTestBuilder putParam(@NonNull String key, Object value) {
            if (isValid()) {
                try {
                    if (value == null) {
                        config.put(key, value);
                    } else if (value instanceof Long) {
                        config.put(key, ((Long) value).longValue());
                    } else if (value instanceof Integer) {
                        config.put(key, ((Integer) value).intValue());
                    } else if (value instanceof Boolean) {
                        config.put(key, ((Boolean) value).booleanValue());
                    } else if (value instanceof Double) {
                        config.put(key, ((Double) value).doubleValue());
                    } else if (value instanceof Float) {
                        config.put(key, ((Float) value).floatValue());
                    } else if (value instanceof Short) {
                        config.put(key, ((Short) value).shortValue());
                    } else if (value instanceof Byte) {
                        config.put(key, ((Byte) value).byteValue());
                    } else {
                        config.put(key, value);
                    }
                } catch (JSONException e) {
                    error = true;
                    Logger.error(TAG, e.getMessage());
                }
            }
            return this;
        }

        public SpeedTestBuilder setReferences(JSONArray references) {
            this.references = references;
            return this;
        }

        public SpeedTestBuilder setHighMode(boolean highMode) {
            this.highMode = highMode;
            return this;
        }

        /**
         * Returns null when the builder is invalid. On success, every field is cleared, so a
         * second call on the same builder returns null.
         */
        public SpeedTest build() {
            SpeedTest test = null;
            if (isValid()) {
                if (!built) {
                    try {
                        putReferences(config);
                    } catch (JSONException e) {
                        error = true;
                        Logger.error(TAG, e.getMessage());
                        return null;
                    }
                }
                // The test's name is the "name" of the first reference server, not of a built URL;
                // without references it is "".
                JSONObject reference = references != null ? references.optJSONObject(0) : null;
                String name = reference != null ? reference.optString("name") : "";
                test = new SpeedTest(name, config);
                config = null;
                speedTestConfig = null;
                references = null;
                error = false;
                highMode = false;
                built = false;
                threadCount = -1;
                uploadSize = -1;
                downloadSize = -1;
            }
            return test;
        }

        public SpeedTestBuilder setContinueCount(int count) {
            putParam(SpeedTestKeys.KEY_CONTINUE_COUNT, count);
            return this;
        }

        public SpeedTestBuilder setDownloadSize(long size) {
            this.downloadSize = size;
            return this;
        }

        public SpeedTestBuilder setMultiThread(boolean multiThread) {
            putParam(SpeedTestKeys.KEY_MULTI_THREAD, multiThread);
            return this;
        }

        public boolean isValid() {
            // This reads as built || (!error && speedTestConfig != null && config != null).
            return built || !error && speedTestConfig != null && config != null;
        }

        public SpeedTestBuilder setPieceSize(long size) {
            putParam(SpeedTestKeys.KEY_PIECE_SIZE, size);
            return this;
        }

        public SpeedTestBuilder setMinTestTime(long time) {
            putParam(SpeedTestKeys.KEY_MIN_TEST_TIME, time);
            return this;
        }

        public SpeedTestBuilder setMaxTestTime(long time) {
            putParam(SpeedTestKeys.KEY_MAX_TEST_TIME, time);
            return this;
        }

        public SpeedTestBuilder setJitterThroughput(long time) {
            putParam(SpeedTestKeys.KEY_JITTER_THROUGHPUT, time);
            return this;
        }
    }

    /**
     * Only onRequestHandled is forwarded; the other callbacks do nothing, and onResponseHandled
     * reports that it did not handle the event.
     */
    private class EventCallback implements SessionListener {
        @Override
        public void onDisconnected() {

        }

        @Override
        public void onConnectionChanged(boolean connected) {

        }

        @Override
        public boolean onRequestHandled(JSONObject event) {
            return handleEvent(event);
        }

        @Override
        public void onTick() {

        }

        @Override
        public boolean onResponseHandled(JSONObject event) {
            return false;
        }
    }
}
