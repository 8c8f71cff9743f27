package com.calbelix.mobileiq.app.assisttest;

import android.os.Bundle;
import android.os.Message;

import com.calbelix.mobileiq.app.controller.StatefulRefreshController;
import com.calbelix.mobileiq.core.NetworkDiagnosis;
import com.calbelix.mobileiq.test.NetworkTest;
import com.calbelix.mobileiq.test.TestManager;

import org.json.JSONObject;

/**
 * Diagnosis model around NetworkDiagnosis: its result goes out as progress 1 and a stop as
 * progress 2. A running diagnosis can be parked in TestManager under TAG by reset and picked up
 * again by getState, which replays a result that came in meanwhile as cancel 1.
 */
public class WifiDiagnosisPresenter extends BasicModel implements StatefulRefreshController, NetworkTest.ResultListener {

    private static final String TAG = "WifiDiagnosisPresenter";
    private NetworkDiagnosis diagnosis;
    private boolean running = false;

    @Override
    public void start() {
        if (diagnosis == null) {
            diagnosis = new NetworkDiagnosis();
            diagnosis.setResultListener(this);
        }
        running = true;
        diagnosis.start();
    }

    @Override
    public void stop() {
        running = false;
        if (diagnosis != null) {
            diagnosis.stop();
        }
        getListener().onProgress(codeTwo, null);
    }

    @Override
    public void onResult(NetworkTest test, JSONObject result) {
        running = false;
        getListener().onProgress(codeOne, (Bundle) result.opt(NetworkDiagnosis.DiagnosisConstants.KEY_RESULT_CONTENT));
    }

    @Override
    public Bundle getState() {
        NetworkTest test = TestManager.getInstance().removeTest(TAG);
        if (!(test instanceof NetworkDiagnosis)) {
            return null;
        }
        diagnosis = (NetworkDiagnosis) test;
        running = true;
        diagnosis.setResultListener(this);
        JSONObject result = diagnosis.getResults();
        if (result != null) {
            running = false;
            getListener().onCancel(codeOne, (Bundle) result.opt(NetworkDiagnosis.DiagnosisConstants.KEY_RESULT_CONTENT));
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean(testRestoreStatusKey, true);
        return bundle;
    }

    @Override
    public void reset() {
        // Only a running diagnosis is parked; it keeps its result for getState.
        if (diagnosis != null && running) {
            diagnosis.setResultListener(null);
            TestManager.getInstance().registerTest(TAG, diagnosis);
            diagnosis = null;
        }
    }

    @Override
    public void onDestroy() {
        if (diagnosis != null) {
            diagnosis.close();
            diagnosis = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onMessage(Message msg) {
    }
}
