/*
 * Runs one network test at a time through the model, tracks its progress on the handler and
 * collects per-type result strings into three queues for export. report starts a test when none
 * runs and a website is given, or cancels the running one. Request event 3 starts the progress
 * task with the model's timeout, and request event 5 ends the test, while result event 5 queues
 * results only as long as the test runs. If the listener detaches mid-test, setParams replays the
 * test state to the next callback, and stop hands the queues to the model only when external
 * storage is mounted and some queue has entries.
 */
package com.calbelix.mobileiq.app.presenter;

import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.calbelix.apn.ByteFormatter;
import com.calbelix.mobileiq.app.controller.QueueController;
import com.calbelix.mobileiq.app.assisttest.ProfessionalTestModel;
import com.calbelix.mobileiq.app.callback.Callback;
import com.calbelix.mobileiq.app.callback.ControlCallback;
import com.calbelix.mobileiq.app.task.ReportView;
import com.calbelix.mobileiq.core.StringResources;
import com.calbelix.mobileiq.constants.TestResultConstants;
import com.calbelix.mobileiq.sdk.MobileIQManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class NetworkTestPresenter extends BasePresenter<ControlCallback, QueueController> implements ReportView, TestResultConstants {

    private boolean testRunning = false;
    private Map<String, Object> extras;
    /**
     * Default of 10 s, replaced by the scaled value from request event 3.
     */
    private int timeoutMs = 10 * 1000;
    private long startTime = 0;
    private Queue<String> httpResults = new LinkedList<String>();
    private Queue<String> traceResults = new LinkedList<String>();
    private Queue<String> pingResults = new LinkedList<String>();
    /**
     * Filled in the constructor and handed whole to loadQueue in stop.
     */
    private Map<String, Queue<String>> resultQueues = new HashMap<String, Queue<String>>();
    /**
     * Set in setListener when the listener is cleared during a test and consumed once in
     * setParams.
     */
    private boolean pendingRestore;
    private int testType = -1;
    private String website = "";

    // Reports progress every second and ends the test once the timeout has passed
    private Runnable progressTask = new Runnable() {

        @Override
        public void run() {
            if (!isDestroyed()) {
                // Elapsed time as a percentage of the timeout, e.g. 6000 ms elapsed of 12000 gives
                // 50; the multiplication is done in long before the int cast.
                int progress = (int) ((ByteFormatter.currentTimeMillis() - startTime) * 100 / timeoutMs);
                // With a 12000 ms timeout, 12120 ms elapsed gives 101 and ends the test, while
                // exactly 12000 gives 100 and keeps it running.
                boolean busyTimeout = progress > 100;
                ControlCallback callback = getCallback();
                if (callback != null) {
                    callback.startAt(busyTimeout ? 100 : progress);
                }
                // Both a timeout and a test already marked stopped flush the model and report the
                // timeout message.
                if (busyTimeout || !testRunning) {
                    testRunning = false;
                    getModel().flush();
                    if (callback != null) {
                        callback.startAt((busyTimeout ? 100 : progress));
                        callback.stop();
                        callback.reportError(StringResources.getString("test_timeout"));
                    }
                } else {
                    // Reschedules itself each second until the test ends or the task is removed.
                    getHandler().postDelayed(this, 1000);
                }
            }
        }

    };

    public NetworkTestPresenter(ControlCallback callback) {
        this(callback, true);
    }

    public NetworkTestPresenter(ControlCallback callback, boolean returnResults) {
        super(callback, new ProfessionalTestModel(), returnResults);
        resultQueues.put("key_http_test_results", httpResults);
        resultQueues.put("key_trace_test_results", traceResults);
        resultQueues.put("key_ping_test_results", pingResults);
    }

    private void storeResult(Bundle data) {
        String result = data.getString("key_test_result");
        // Type 10 goes to the trace queue, 11 to http and 38 to ping; any other type is dropped.
        switch (data.getInt("key_test_type")) {
        case 10:
            traceResults.offer(result);
            break;
        case 11:
            httpResults.offer(result);
            break;
        case 38:
            pingResults.offer(result);
            break;
        }
    }

    @Override
    public void start() {
        getModel().clear();
    }

    @Override
    public void setParams(Map<String, Object> params) {
        if (extras != null) {
            // Extras from the last report overwrite matching keys in the caller's map.
            params.putAll(extras);
        }
        ControlCallback callback = getCallback();
        // The restore is replayed only once per detach, and only when a callback is present.
        if (callback != null && pendingRestore) {
            pendingRestore = false;
            Bundle data = new Bundle();
            data.putInt("key_restore_status_test_type", testType);
            data.putString("key_restore_status_test_web_site", website);
            data.putBoolean("key_restore_status_test_running", testRunning);
            data.putBoolean("key_restore_status", true);
            callback.onRestore(data);
            // A test that finished while no listener was attached leaves the new listener paused.
            if (!testRunning) {
                callback.pause();
            }
        }

    }

    @Override
    public void report(int testType, String website, Map<String, Object> params) {
        this.testType = testType;
        this.website = website;
        this.extras = params;
        // With connection disabled the test is neither started nor cancelled, though type, website
        // and extras are already stored.
        if (!MobileIQManager.getInstance().getConnectEnable()) {
            ControlCallback callback = getCallback();
            if (callback != null) {
                callback.stopAt(1);
            }
        } else if (testRunning) {
            getModel().flush();
            ControlCallback callback = getCallback();
            if (callback != null) {
                callback.stop();
            }
            getHandler().removeCallbacks(progressTask);
            testRunning = false;
        } else if (!TextUtils.isEmpty(website)) {
            testRunning = true;
            ControlCallback callback = getCallback();
            if (callback != null) {
                callback.start();
            }
            getModel().postUpdate(testType, website, params);
        }

    }

    @Override
    public void setListener(ControlCallback listener) {
        setCallback((Callback) listener);
        // A running test has to be restored once a listener attaches again
        if (listener == null && testRunning) {
            pendingRestore = true;
        }
    }

    @Override
    protected void onResultEvent(int event, Bundle data) {
        switch (event) {
        // Event 0 passes the bundle straight to onRestore, and event 6 passes the exported result
        // text as a message.
        case 0:
            ControlCallback callback = getCallback();
            if (callback != null) {
                callback.onRestore(data);
            }
            break;
        case 6:
            callback = getCallback();
            if (callback != null) {
                callback.onMessage(data.getString("key_export_test_result"));
            }
            break;
        }
    }

    @Override
    protected void handleResult(int event, Bundle data) {
        // Results are queued after the base handling and only while a test is running.
        super.handleResult(event, data);
        if (testRunning) {
            switch (event) {
            case 5:
                storeResult(data);
                break;
            }
        }
    }

    @Override
    protected void handleRequest(int event, Bundle data) {
        if (testRunning) {
            switch (event) {
            case 3:
                // The model's timeout is stretched by 1.2, e.g. 10000 ms becomes 12000 ms, which
                // is also the value when the key is absent.
                timeoutMs = (int) (data.getInt("key_test_time_out", 1000 * 10) * 1.2);
                startTime = ByteFormatter.currentTimeMillis();
                getHandler().post(progressTask);
                break;
            // Ending the test removes the progress task so no timeout error follows a normal
            // finish.
            case 5:
                testRunning = false;
                getHandler().removeCallbacks(progressTask);
                ControlCallback callback = getCallback();
                if (callback != null) {
                    callback.onRestore(data);
                    callback.pause();
                }
                break;
            }
        }
    }

    @Override
    public void stop() {
        // Codes 3 and 4 signal unmounted storage and no results respectively; the storage check
        // comes first.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            ControlCallback callback = getCallback();
            if (callback != null) {
                callback.stopAt(3);
            }
        } else if (httpResults.isEmpty() && traceResults.isEmpty() && pingResults.isEmpty()) {
            ControlCallback callback = getCallback();
            if (callback != null) {
                callback.stopAt(4);
            }
        } else {
            getModel().loadQueue(resultQueues);
        }
    }

    @Override
    public boolean isActive() {
        return testRunning;
    }

}
