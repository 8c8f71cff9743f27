/*
 * Shared lifecycle for network tests run through the agent, plus the builder that assembles their
 * JSON request. A TestBuilder subclass fills one config object (parameter, testParameter,
 * defaultValue, resources) through fluent setters. Its build step then calls the concrete test's
 * (String, JSONObject) constructor reflectively and empties the builder. On start, the test sends
 * its config to the agent and registers a TaskCallback. Agent requests reach handleReport, which
 * matches a reportResult by testId, stores it, notifies the ResultListener and returns to idle.
 * Every state change goes to the StateObservers; stop and close cancel the request, and close
 * leaves the object unusable.
 */
package com.calbelix.mobileiq.test;

import android.support.annotation.NonNull;

import com.calbelix.log.file.Logger;
import com.calbelix.apn.TimeoutTimer;
import com.calbelix.libagent.testagent.SessionListener;
import com.calbelix.libagent.testagent.TestAgent;
import com.calbelix.mobileiq.sdk.MobileIQManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one request in flight per object: start refuses unless the state is idle. On success the
 * state moves idle, starting, running, completed, idle; stop also returns it to idle.
 */
@SuppressWarnings("WeakerAccess")
class BaseTest implements NetworkTest {
    protected static final String TAG = BaseTest.class.getSimpleName();
    /**
     * Set to the whole data object of the matching report (method plus parameter with results),
     * not just the results array; null before completion and after close.
     */
    protected JSONObject result;
    /**
     * Receives onResult once per matched report, between the completed and idle notifications.
     */
    protected NetworkTest.ResultListener resultCallback;
    /**
     * Created lazily by addObserver; null until then and again after close, which setState
     * tolerates.
     */
    protected List<NetworkTest.StateObserver> listeners;
    /**
     * Set only through setBlocking; when true, start arms the timer with timeout.
     */
    protected boolean timeoutEnabled;
    // 0 空闲，1..2 运行中，3 完成，255 已销毁
    protected int state = TestStates.STATE_IDLE;
    /**
     * Read from parameter.testTimeout; optLong yields 0 when the key is missing, and close sets it
     * to -1.
     */
    protected long timeout;
    protected String name;
    protected JSONObject config;
    /**
     * Read from parameter.testId, -1 when absent; start refuses any value below 0, and stop resets
     * it to -1.
     */
    protected int testId;
    protected Object userData;
    /**
     * Taken from the shared MobileIQManager.agent at construction; used to send and cancel the
     * request and to route reports back.
     */
    protected TestAgent taskScheduler;
    /**
     * One callback per test: added in start, removed on completion or stop, so reports reach
     * handleReport only while this test has a request out.
     */
    protected SessionListener testCallback;
    protected TimeoutTimer timer;

    /**
     * Delegates with no user data.
     */
    protected BaseTest(String name, @NonNull JSONObject config) {
        this(name, config, null);
    }

    /**
     * The config must hold a parameter object, because testId and the timeout are read from it
     * here; each test gets its own TaskCallback and TimeoutTimer.
     */
    protected BaseTest(String name, @NonNull JSONObject config, Object userData) {
        this.name = name;
        this.config = config;
        this.userData = userData;
        this.taskScheduler = MobileIQManager.agent;
        testId = config.optJSONObject(BuilderFields.PARAMETER).optInt(BuilderFields.TEST_ID, -1);
        timeout = config.optJSONObject(BuilderFields.PARAMETER).optLong("testTimeout");
        this.testCallback = new TaskCallback();
        this.timer = new TimeoutTimer();
    }

    @Override
    public int getRunId() {
        return testId;
    }

    /**
     * Assigns first and then notifies, so an observer calling getState or isRunning inside
     * onStateChanged sees the new value.
     */
    protected void setState(int state) {
        this.state = state;
        if (listeners != null) {
            // Iterates over a copy so observers may add or remove observers inside onStateChanged
            // without a ConcurrentModificationException.
            for (NetworkTest.StateObserver listener : new ArrayList<>(listeners)) {
                listener.onStateChanged(this, this.state);
            }
        }
    }

    @Override
    public void setResultListener(NetworkTest.ResultListener listener) {
        this.resultCallback = listener;
    }

    @Override
    public synchronized void addObserver(NetworkTest.StateObserver listener) {
        if (listeners == null)
            listeners = new ArrayList<>();
        // Null is ignored and duplicates are skipped, so each observer hears every change once.
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    @Override
    public void setUserData(Object userData) {
        this.userData = userData;
    }

    /**
     * Replaces the config and rereads testTimeout from its parameter object, but keeps testId,
     * name and any agent registration as they were.
     */
    @Override
    public void setConfig(JSONObject config) {
        this.config = config;
        timeout = this.config.optJSONObject(BuilderFields.PARAMETER).optLong("testTimeout");
    }

    @Override
    public void setBlocking(boolean blocking) {
        this.timeoutEnabled = blocking;
        if (!blocking)
            timer.stop();
    }

    @Override
    public JSONObject getConfig() {
        return config;
    }

    @Override
    public synchronized void removeObserver(NetworkTest.StateObserver listener) {
        if (listeners != null)
            this.listeners.remove(listener);
    }

    /**
     * Consumes an agent report only when every check passes: state running, eventType 3,
     * data.method reportResult, and a non-empty parameter.results whose first entry carries this
     * testId. For example, {eventType:3, data:{method:reportResult,
     * parameter:{results:[{testId:7}]}}} completes test 7. The same report seen by test 8 returns
     * false and leaves it running. Returns true only when it completed this test.
     */
    protected boolean handleReport(JSONObject report) {
        if (state == TestStates.STATE_RUNNING) {
            int eventType = report.optInt(BuilderFields.EVENT_TYPE, -1);
            if (eventType == BuilderFields.EVENT_TYPE_REPORT) {
                JSONObject data = report.optJSONObject("data");
                if (data != null) {
                    String method = data.optString(BuilderFields.METHOD, "");
                    if (BuilderFields.REPORT_RESULT.equals(method)) {
                        JSONObject parameter = data.optJSONObject(BuilderFields.PARAMETER);
                        if (parameter == null)
                            return false;

                        JSONArray results = parameter.optJSONArray(BuilderFields.RESULTS);
                        if (results != null && results.length() != 0) {
                            int id = results.optJSONObject(0).optInt(BuilderFields.TEST_ID, -1);
                            if (id == testId) {
                                // Unregisters first, then reports completed, hands data to the
                                // result listener and returns to idle. Observers therefore see
                                // completed followed at once by idle.
                                taskScheduler.removeListener(testCallback);
                                setState(TestStates.STATE_COMPLETED);
                                result = data;
                                if (resultCallback != null)
                                    resultCallback.onResult(this, result);
                                setState(TestStates.STATE_IDLE);
                                // Unlike stop, completion keeps testId, so the same object can be
                                // started again.
                                timer.stop();
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public void close() {
        if (state == TestStates.STATE_DESTROYED)
            Logger.warn(TAG, "The test has been destroyed!");
        else {
            stop();
            this.config = null;
            this.result = null;
            this.name = null;
            this.taskScheduler = null;
            this.resultCallback = null;
            this.testCallback = null;
            this.timeout = -1;
            // Observers are notified before the list is cleared; in the other order they would
            // never learn of the destroyed state.
            setState(TestStates.STATE_DESTROYED);
            if (listeners != null) {
                listeners.clear();
                listeners = null;
            }
        }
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
        return timeout;
    }

    @Override
    public void start() {
        if (state == TestStates.STATE_DESTROYED) {
            Logger.error(TAG, "The test has been destroyed, can't start any more!");
        } else if (state > TestStates.STATE_IDLE)
            Logger.error(TAG, "You have start test and can't start again when running!");
        else {
            // Valid ids are 0 and up; a test that was stopped holds testId -1 and is refused here.
            if (testId > -1) {
                try {
                    // Writes testId into the request's parameter, the same key that handleReport
                    // compares with the first result entry.
                    config.optJSONObject(BuilderFields.PARAMETER).put(BuilderFields.TEST_ID, testId);
                } catch (JSONException e) {
                    Logger.error(TAG, e.getMessage());
                }
                setState(TestStates.STATE_STARTING);
                setState(TestStates.STATE_RUNNING);
                if (timeoutEnabled) {
                    timer.setTimeout(timeout);
                    timer.start();
                }
                taskScheduler.addListener(testCallback);
                taskScheduler.createTest(config);
            } else
                Logger.error(TAG, "Your test id is invalid, can't start test!");
        }

    }

    @Override
    public void stop() {
        if (state < TestStates.STATE_STARTING)
            Logger.warn(TAG, "You didn't start test so you can't stop it!");
        else if (state == TestStates.STATE_DESTROYED)
            Logger.warn(TAG, "The test has been destroyed!");
        else {
            timer.stop();
            taskScheduler.removeListener(testCallback);
            taskScheduler.cancelTest(config);
            testId = -1;
            setState(TestStates.STATE_IDLE);
        }

    }

    @Override
    public JSONObject getResults() {
        return result;
    }

    @Override
    public boolean isRunning() {
        // Counts only the states strictly between idle and completed.
        return state > TestStates.STATE_IDLE &&
                state < TestStates.STATE_COMPLETED;
    }

    /**
     * Bridges the agent's SessionListener to this test; only incoming requests are examined, and
     * every other event is ignored.
     */
    protected class TaskCallback implements SessionListener {

        @Override
        public void onTick() {
        }

        @Override
        public boolean onRequestHandled(JSONObject request) {
            // True only when the request was this test's result report.
            return handleReport(request);
        }

        @Override
        public boolean onResponseHandled(JSONObject response) {
            return false;
        }

        @Override
        public void onDisconnected() {

        }

        @Override
        public void onConnectionChanged(boolean connect) {

        }
    }

    /**
     * 客户端请求发送包字段
     */
    public interface BuilderFields {

        /**
         * Besides building requests, handleReport uses testId, eventType, method and results to
         * read the agent's reports.
         */
        String TEST_ID = "testId";
        String TASK_INTERVAL = "taskInterval";
        String TASK_BEGIN_TIME = "taskBeginTime";
        String TASK_LIFE_TIME = "taskLifeTime";
        String TASK_EXECUTE_COUNT = "taskExecuteCount";
        String ID = "id";
        String SOURCE_NODE_ID = "sourceNodeId";
        String SOURCE_GROUP_ID = "sourceGroupId";
        String DEST_NODE_ID = "destNodeId";
        String DEST_GROUP_ID = "destGroupId";
        String SOURCE_NODE_IP = "sourceNodeIp";
        String DEST_NODE_IP = "destNodeIp";
        String TEST_TIMEOUT = "testTimeout";
        String DEPEND_TEST_ID = "dependTestId";
        String TEST_TYPE = "testType";
        String TASK_ID = "taskId";
        String PARAMETER = "parameter";
        String DEFAULT_VALUE = "defaultValue";
        String DETACH_PREVIOUS = "detachPrevious";
        String RESOURCES = "resources";
        String TEST_PARAMETER = "testParameter";
        String VALID_RESPONSE_CODES = "validResponseCodes";
        String MAX_PAGE_DEPTH = "maxPageDepth";
        String ITEM_TIMEOUT_TIME = "itemTimeoutTime";
        String PRIMARY_RESULT_INDEX = "primaryResultIndex";
        String PACKET_COUNT = "packetCount";
        String SPACING_TIME = "spacingTime";
        String IGNORE_COUNT = "ignoreCount";
        String ROUND_ITEM_COUNT = "roundItemCount";
        String EXCLUDE_FAILED = "excludeFailed";
        String HEAD_ONLY = "headOnly";
        String MAX_DOWNLOAD_SIZE = "maxDownloadSize";
        String MAX_LOAD_TIME = "maxLoadTime";
        String MIN_LOAD_PERCENT = "minLoadPercent";
        String USER_AGENT = "userAgent";
        String MAX_SUB_COUNT = "maxSubCount";
        String SAVE_SUB_RESULT = "saveSubResult";
        String PACKET_TIMEOUT = "packetTimeout";
        String RESOLVE_TIME = "resolveTime";
        String RESULTS = "results";
        String DNS_SERVER_IP = "dnsServerIp";
        String DNS_SERVER_PORT = "dnsServerPort";
        String TEST_DOMAIN = "testDomain";
        String METHOD = "method";
        String REPORT_RESULT = "reportResult";
        String EVENT_TYPE = "eventType";
        // 上报结果事件的 eventType 值
        int EVENT_TYPE_REPORT = 3;
    }

    /**
     * 请求包参数
     *
     * @see TestStates
     */
    public interface TestConstants extends TestStates {
        /**
         * Starting value of each builder's destIp, which becomes the test name at build unless a
         * destIp setter replaces it first.
         */
        String DEFAULT_DEST_IP = "www.baidu.com";
    }

    /**
     * Fluent builder over one request JSON; T is the concrete builder type that each setter
     * returns. The constructor runs init, which fills in missing structure and resources and then
     * calls onInit. All of this runs inside the superclass constructor, so subclass hooks run
     * before the subclass's own field initializers.
     */
    abstract static class TestBuilder<T> {
        protected static final String TAG = TestBuilder.class.getSimpleName();

        protected JSONObject config;
        /**
         * Set once any JSON write fails; only instantiate clears it, and that also empties the
         * builder.
         */
        protected boolean invalid = false;
        protected String destIp = TestConstants.DEFAULT_DEST_IP;
        protected JSONObject parameter, defaultValues;
        protected JSONObject testParameter;
        protected JSONArray resources;
        /**
         * Id for the next resource made by initResources or setDestIp; the default resource takes
         * 1, leaving 2.
         */
        protected int nextResourceId = 1;
        /**
         * Taken from TestAgent.debugLevel in init; written into parameter.testId only when
         * ensureStructure has to create the parameter object.
         */
        protected int testId = -1;
        protected int testType;
        /**
         * True only inside ensureStructure, letting putValue write while isValid is still false
         * because resources is not yet set.
         */
        private boolean ensuring;

        /**
         * TestAgent.debugLevel is read and incremented here for buildTestRequest, and again in
         * init, so this path advances it by two.
         */
        protected TestBuilder(int type) {
            this.testType = type;
            init(MobileIQManager.agent.buildTestRequest(type, TestAgent.debugLevel++, this.destIp));
        }

        /**
         * The string is parsed first; a malformed string throws JSONException before any structure
         * is built.
         */
        protected TestBuilder(int type, String localConfig) throws JSONException {
            this(type, new JSONObject(localConfig));
        }

        /**
         * The given object is filled in place; a null config is replaced by a fresh one in
         * ensureStructure.
         */
        protected TestBuilder(int type, JSONObject localConfig) {
            this.testType = type;
            init(localConfig);
        }

        /**
         * 设置任务执行次数
         *
         * @param count 执行次数
         */
        @SuppressWarnings("unchecked")
        public T setTaskExecuteCount(int count) {
            return (T) putValue(parameter, BuilderFields.TASK_EXECUTE_COUNT, count);
        }

        /**
         * 设置指定资源的目的地址（destNodeIp）
         *
         * @see DnsTest
         * @see HttpTest
         */
        @SuppressWarnings("unchecked")
        public T setResourceDestIp(int index, String destIp) {
            // An index outside the array logs an error and changes nothing. On success the
            // builder's destIp also takes this value, so the last address set supplies the test
            // name.
            if (isValid()) {
                JSONObject resource = resources.optJSONObject(index);
                if (resource == null) {
                    Logger.error(TAG, "The resource (index = " + index + " ) is not exits!");
                } else {
                    this.destIp = destIp;
                    putValue(resource, BuilderFields.DEST_NODE_IP, destIp);
                    return (T) this;
                }
            }
            return (T) this;
        }

        /**
         * 设置指定资源的字段
         *
         * @param key   字段
         * @param value 字段值
         * @see #setDestIp
         */
        @SuppressWarnings("unchecked")
        public T setResourceField(int index, String key, Object value) {
            if (isValid()) {
                JSONObject resource = resources.optJSONObject(index);
                if (resource == null) {
                    Logger.error(TAG, "The resource (index = " + index + " ) is not exits!");
                } else {
                    // Returns putValue's result, which is this builder, so the chain continues
                    // either way.
                    return putValue(resource, key, value);
                }
            }
            return (T) this;
        }

        /**
         * 设置测试超时
         *
         * @param timeout 超时时间
         */
        @SuppressWarnings("unchecked")
        public T setTestTimeout(long timeout) {
            return putValue(parameter, BuilderFields.TEST_TIMEOUT, timeout);
        }

        /**
         * Calls clazz's declared (String, JSONObject) constructor reflectively, passing destIp as
         * the name plus the config. Every built test class must therefore declare exactly that
         * parameter list, even as a private constructor. Returns null when the builder is not
         * valid.
         */
        protected Object instantiate(Class clazz) throws IllegalAccessException,
                InstantiationException, NoSuchMethodException, InvocationTargetException {

            if (isValid()) {
                Class[] argTypes = {String.class, JSONObject.class};
                Object[] args = {destIp, config};

                Constructor ctr = clazz.getDeclaredConstructor(argTypes);
                ctr.setAccessible(true);
                Object obj = ctr.newInstance(args);

                // Hands the config to the new test and empties the builder: with config null,
                // isValid stays false, so further setters do nothing and another build returns
                // null.
                invalid = false;
                destIp = null;
                config = null;
                parameter = null;
                defaultValues = null;
                testParameter = null;
                resources = null;
                nextResourceId = -1;
                testId = -1;

                return obj;
            } else {
                return null;
            }
        }

        protected abstract Object build();

        /**
         * 任务ID
         *
         * @see BuilderFields#TASK_ID
         */
        @SuppressWarnings("unchecked")
        public T setTaskId(int taskId) {
            return putValue(parameter, BuilderFields.TASK_ID, taskId);
        }

        /**
         * 测试ID
         *
         * @see BuilderFields#TEST_ID
         */
        @SuppressWarnings("unchecked")
        public T setTestId(int testId) {
            return putValue(parameter, BuilderFields.TEST_ID, testId);
        }

        /**
         * 任务有效时间
         *
         * @see BuilderFields#TASK_LIFE_TIME
         */
        @SuppressWarnings("unchecked")
        public T setTaskLifeTime(long taskLifeTime) {
            return putValue(parameter, BuilderFields.TASK_LIFE_TIME, taskLifeTime);
        }

        /**
         * 任务执行间隔
         *
         * @see BuilderFields#TASK_INTERVAL
         */
        @SuppressWarnings("unchecked")
        public T setTaskInterval(long interval) {
            return putValue(parameter, BuilderFields.TASK_INTERVAL, interval);
        }

        /**
         * 依赖的测试ID
         *
         * @param id 依赖测试的{@link BuilderFields#TEST_ID}
         * @see BuilderFields#DEPEND_TEST_ID
         */
        @SuppressWarnings("unchecked")
        public T setDependTestId(int id) {
            return putValue(parameter, BuilderFields.DEPEND_TEST_ID, id);
        }

        /**
         * 任务开始时间
         *
         * @see BuilderFields#TASK_BEGIN_TIME
         */
        @SuppressWarnings("unchecked")
        public T setTaskBeginTime(long taskBeginTime) {
            return putValue(parameter, BuilderFields.TASK_BEGIN_TIME, taskBeginTime);
        }

        /**
         * Fills in only the missing parts of the request, without overwriting anything: config,
         * parameter with default task fields, testParameter and defaultValue. The subclass
         * initializers are called only for objects it creates here.
         */
        protected void ensureStructure() {
            ensuring = true;

            // A null config gets detachPrevious set to true; a supplied config keeps whatever it
            // has for that key.
            if (config == null) {
                config = new JSONObject();
                putValue(config, BuilderFields.DETACH_PREVIOUS, true);
            }

            // An existing parameter is kept as is, so none of the defaults below, testId included,
            // are written into it.
            parameter = config.optJSONObject(BuilderFields.PARAMETER);

            if (parameter == null) {
                parameter = new JSONObject();
                putValue(config, BuilderFields.PARAMETER, parameter);
                putValue(parameter, BuilderFields.TEST_ID, testId);
                putValue(parameter, BuilderFields.DEPEND_TEST_ID, 0);
                putValue(parameter, BuilderFields.TEST_TYPE, testType);
                putValue(parameter, BuilderFields.TASK_ID, 1);
                putValue(parameter, BuilderFields.TASK_INTERVAL, 300000000);
                putValue(parameter, BuilderFields.TASK_BEGIN_TIME, 0);
                putValue(parameter, BuilderFields.TASK_LIFE_TIME, 0);
                putValue(parameter, BuilderFields.TASK_EXECUTE_COUNT, 1);
                putValue(parameter, BuilderFields.TEST_TIMEOUT, 80000000);
                this.testParameter = new JSONObject();
                putValue(parameter, BuilderFields.TEST_PARAMETER, testParameter);
                initTestParameter(testParameter);
            }

            // For a freshly created parameter this finds the object just made; for a supplied one
            // it picks up the existing test settings, creating them only if absent.
            this.testParameter = parameter.optJSONObject(BuilderFields.TEST_PARAMETER);
            if (testParameter == null) {
                this.testParameter = new JSONObject();
                putValue(parameter, BuilderFields.TEST_PARAMETER, testParameter);
                initTestParameter(testParameter);
            }


            // As with testParameter, subclass defaults are applied only when the parameter lacks a
            // defaultValue object.
            this.defaultValues = parameter.optJSONObject(BuilderFields.DEFAULT_VALUE);
            if (defaultValues == null) {
                defaultValues = new JSONObject();
                putValue(parameter, BuilderFields.DEFAULT_VALUE, defaultValues);
                initDefaultValues(defaultValues);
            }
            ensuring = false;

        }

        protected abstract void initTestParameter(JSONObject testParam);

        protected abstract void initDefaultValues(JSONObject defaultValue);

        /**
         * False before initResources has run and after instantiate. Outside ensureStructure,
         * putValue and every setter silently do nothing while this is false.
         */
        public boolean isValid() {
            return !invalid && config != null && parameter != null
                    && testParameter != null && defaultValues != null && resources != null;
        }

        @SuppressWarnings("unchecked")
        public T addResource(JSONObject resource) {
            // The resource is appended as given; unlike setDestIp, it is not assigned an id.
            if (isValid()) {
                resources.put(resource);
            }
            return (T) this;
        }

        /**
         * 设置目的测试服务器地址（无资源时新建一个资源，否则设置到全部资源）
         *
         * @param destIp 服务器地址
         */
        @SuppressWarnings("unchecked")
        public T setDestIp(String destIp) {
            if (isValid()) {
                // With no resources, a new one is created with the next id and default node
                // fields; otherwise every existing resource gets this address through
                // setResourceDestIp. After a plain init there is already one resource (id 1), so
                // the loop branch runs.
                if (resources.length() == 0) {
                    JSONObject resource = new JSONObject();
                    putValue(resource, BuilderFields.ID, nextResourceId++);
                    putValue(resource, BuilderFields.SOURCE_NODE_ID, 1);
                    putValue(resource, BuilderFields.SOURCE_GROUP_ID, 0);
                    putValue(resource, BuilderFields.DEST_NODE_ID, 1);
                    putValue(resource, BuilderFields.DEST_GROUP_ID, 0);
                    putValue(resource, BuilderFields.SOURCE_NODE_IP, "0.0.0.0");
                    putValue(resource, BuilderFields.DEST_NODE_IP, destIp);
                    resources.put(resource);
                    this.destIp = destIp;
                } else {
                    for (int i = 0; i < resources.length(); i++) {
                        setResourceDestIp(i, destIp);
                    }
                }
            }
            return (T) this;
        }

        /**
         * 对全部资源设置字段
         *
         * @see #setResourceField
         */
        @SuppressWarnings("unchecked")
        public T setAllResourcesField(String key, Object value) {
            // Applies setResourceField to each index in turn; with no resources, nothing changes.
            if (isValid()) {
                for (int i = 0; i < resources.length(); i++) {
                    setResourceField(i, key, value);
                }
            }
            return (T) this;
        }

        /**
         * 设置测试参数
         *
         * @param key   字段名
         * @param value 字段值（值为null时将删除此字段）
         * @see #putValue(JSONObject, String, Object)
         */
        @SuppressWarnings("unchecked")
        public T setTestParameter(String key, String value) {
            // The value is a String here; numeric test parameters go through the typed subclass
            // setters.
            return putValue(testParameter, key, value);
        }

        /**
         * 设置JSONObject配置
         *
         * @param key   字段名
         * @param value 字段值（值为null时将删除此字段）
         * @see #putValue(JSONObject, String, Object)
         */
        @SuppressWarnings("unchecked")
        public T setConfigField(@NonNull String key, Object value) {
            // Writes straight into the top-level config, beside parameter and resources.
            return putValue(config, key, value);
        }

        @SuppressWarnings("unchecked")
        protected T putValue(@NonNull JSONObject config, @NonNull String key, Object value) {
            if (isValid() || ensuring)
                try {
                    // The casts pick JSONObject's typed put overloads: Float goes through the
                    // double overload, Short and Byte through the int overload. So 0.1f is stored
                    // as 0.10000000149011612; String, JSONObject and JSONArray values go to
                    // put(String, Object).
                    if (value == null)
                        config.put(key, value);
                    else if (value instanceof Long)
                        config.put(key, (long) value);
                    else if (value instanceof Integer)
                        config.put(key, (int) value);
                    else if (value instanceof Boolean)
                        config.put(key, (boolean) value);
                    else if (value instanceof Double)
                        config.put(key, (double) value);
                    else if (value instanceof Float)
                        config.put(key, (float) value);
                    else if (value instanceof Short)
                        config.put(key, (short) value);
                    else if (value instanceof Byte)
                        config.put(key, (byte) value);
                    else
                        config.put(key, value);
                } catch (JSONException e) {
                    // Any failure, for example a NaN or infinite double, marks the builder invalid
                    // permanently. Later writes outside ensureStructure are then ignored and build
                    // returns null.
                    invalid = true;
                    Logger.error(TAG, e.getMessage());
                }
            return (T) this;
        }

        /**
         * Runs after ensureStructure, when ensuring is already false. resources must be assigned
         * before any putValue call here, because only then does isValid pass and the writes take
         * effect. A supplied config that has a resources array keeps it untouched.
         */
        protected void initResources() {
            resources = config.optJSONArray(BuilderFields.RESOURCES);
            if (resources == null) {
                resources = new JSONArray();
                putValue(config, BuilderFields.RESOURCES, resources);
                JSONObject resource = new JSONObject();
                // The empty resource joins the array first; the fields written below appear in the
                // array because it holds the same object.
                resources.put(resource);
                putValue(resource, BuilderFields.ID, nextResourceId++);
                putValue(resource, BuilderFields.SOURCE_NODE_ID, 1);
                putValue(resource, BuilderFields.SOURCE_GROUP_ID, 0);
                putValue(resource, BuilderFields.DEST_NODE_ID, 1);
                putValue(resource, BuilderFields.DEST_GROUP_ID, 0);
                putValue(resource, BuilderFields.SOURCE_NODE_IP, "0.0.0.0");
                putValue(resource, BuilderFields.DEST_NODE_IP, destIp);
            }
        }

        /**
         * Hook for subclasses, called last in init with structure and resources in place, so
         * setters work here; it runs during the superclass constructor.
         */
        protected void onInit(JSONObject config) {

        }

        /**
         * Called from every constructor; order matters because resources need the structure built
         * first, and onInit needs both.
         */
        protected void init(JSONObject localConfig) {
            // testId comes from TestAgent.debugLevel, which is read and then incremented.
            testId = TestAgent.debugLevel++;
            this.config = localConfig;
            ensureStructure();
            initResources();
            onInit(config);
        }
    }
}
