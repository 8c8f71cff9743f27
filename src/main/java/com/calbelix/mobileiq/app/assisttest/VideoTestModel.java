/*
 * Runs one video playback test against a media file on the first top server and reports its
 * playThroughput and buffer times. startTest builds and starts a TrafficTest, and its results and
 * the report callback are posted to the main handler. There, parseResultParameter builds the
 * VideoTestResult and sends the report, and onResultReport adds the serial id, hands the result to
 * the listener and asks for the media's first frame. reset and getState let a running test outlive
 * the model: reset parks it in TestManager, and getState takes it back and either restores
 * progress or replays its finished results.
 */
package com.calbelix.mobileiq.app.assisttest;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.calbelix.apn.ByteFormatter;
import com.calbelix.log.file.Logger;
import com.calbelix.diagnosis.Constants;
import com.calbelix.libagent.testagent.TestListener;
import com.calbelix.mobileiq.app.controller.StatefulController;
import com.calbelix.mobileiq.config2.AgentConfig;
import com.calbelix.mobileiq.config2.NetClientSession;
import com.calbelix.mobileiq.constants.RestoreTestConstants;
import com.calbelix.mobileiq.core.StringResources;
import com.calbelix.mobileiq.model.VideoTestResult;
import com.calbelix.mobileiq.test.NetworkTest;
import com.calbelix.mobileiq.test.TestManager;
import com.calbelix.mobileiq.test.TrafficTest;
import com.calbelix.model.DeviceInfo;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoTestModel extends BasicModel implements TestListener, StatefulController, RestoreTestConstants,
        NetworkTest.ResultListener {
    private VideoTestResult testResult;
    private String mediaUrl;
    /**
     * Set by getState when a restored test has already finished; sent once with the delivered
     * result and then cleared.
     */
    private boolean waitingForLastResult;

    private static final String TAG = "VideoTestModel";
    private TrafficTest videoTest;

    /**
     * Receives testResult.destNodeName through message 9, which parseResultParameter set to the
     * test's name.
     */
    private void extractFirstFrame(String serialId) {
        if (TextUtils.isEmpty(serialId)) {
            Logger.e(TAG, "Can't get first frame, because path is invalid!");
            return;
        }

        MediaMetadataRetriever ret = new MediaMetadataRetriever();
        // The retriever is released only after the frame has been handed to the listener. A media
        // server that can't be reached gives no frame.
        Bitmap firstFrame = null;
        try {
            // An empty header map is passed along with the address.
            ret.setDataSource(serialId, new HashMap<String, String>());
            firstFrame = ret.getFrameAtTime();
        } catch (RuntimeException e) {
            Logger.e(TAG, "Can't get first frame: " + e.getMessage());
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("key_on_get_video_first_frame", firstFrame);
        getListener().onSuccess(9, bundle);
        try {
            ret.release();
        } catch (IOException e) {
            Logger.e(TAG, e.getMessage());
        }
    }

    private String buildMediaUrl() {
        String mediaUrl = null;
        JSONArray arr = AgentConfig.getInstance().getTopServers(0);
        if (arr.length() > 0) {
            JSONObject b = arr.optJSONObject(0);
            String ip = b.optString("hostIp");
            if (!TextUtils.isEmpty(ip)) {
                String[] fileNames = StringResources.getStringArray("video_file_name_operation");
                mediaUrl = String.format("http://%s/media/%s", ip, fileNames[fileNames.length - 1]);
            }
        }
        return mediaUrl;
    }

    private void startTest() {
        mediaUrl = buildMediaUrl();
        TrafficTest.TrafficTestBuilder ttb = new TrafficTest.TrafficTestBuilder();
        ttb.setDestIp(mediaUrl);
        TrafficTest test = ttb.buildTrafficTest();
        // A missing test or URL ends the run through finishTest and cancels it with code 2.
        if (test == null || mediaUrl == null) {
            finishTest();
            getListener().onCancel(2, null);
            return;
        }
        videoTest = test;
        // the start time is kept on the test so progress can be restored later
        videoTest.setUserData(System.currentTimeMillis());
        // The listener is attached before start so that results from the very beginning reach
        // onResult.
        videoTest.setResultListener(this);

        videoTest.start();
        getListener().onSuccess(3, null);
    }

    private void closeVideoTest() {
        if (videoTest != null) {
            videoTest.close();
            videoTest = null;
        }
    }

    private void finishTest() {
        // Dropping testResult makes any later onResultReport deliver nothing for this run.
        testResult = null;
        closeVideoTest();
        getListener().onSuccess(4, null);
    }

    @Override
    public void open() {
        getMainHandler().sendEmptyMessage(0);
    }

    @Override
    public void onStepChanged(Step step, Status status, String result) {
        // Only a successful TEST_REPORT matters; it is posted as message 7 so onResultReport runs
        // on the main handler.
        if (status == Status.SUCCESS && step == Step.TEST_REPORT) {
            Message.obtain(getMainHandler(), 7, result).sendToTarget();
        }
    }

    @Override
    public void onResult(NetworkTest test, JSONObject result) {
        // Posted as message 6 so parseResultParameter runs on the main handler.
        Message.obtain(getMainHandler(), 6, result).sendToTarget();
    }

    /**
     * Uses the first result's resultId as the formatted serial id. When testResult is null,
     * because the run finished or was already answered, nothing is sent. Otherwise the result goes
     * to the listener, frame extraction is queued with the media name, and testResult and the
     * session listeners are cleared.
     */
    public void onResultReport(String resultJson) {
        JSONObject json = null;
        try {
            json = new JSONObject(resultJson);
            if (json.has("results")) {
                JSONArray results = new JSONArray(json.getString("results"));
                JSONObject tmp = results.getJSONObject(0);
                String serialId = ByteFormatter.formatSerialId(true, 1000, tmp.getLong("resultId"));
                if (testResult != null) {
                    testResult.serialId = serialId;
                    testResult.rawJson.put("serialId", serialId);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("key_on_get_result", testResult);
                    bundle.putString("key_test_result_ori", testResult.rawJson.toString());
                    bundle.putBoolean("key_test_waiting_for_last_result", waitingForLastResult);
                    waitingForLastResult = false;
                    getListener().onProgress(5, bundle);
                    Message.obtain(getMainHandler(), 9, testResult.destNodeName).sendToTarget();
                    testResult = null;
                    NetClientSession.getInstance().clearListeners();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the first entry of parameter.results and records the test's name as both mediaUrl and
     * destNodeName. It then reports the resultParameter with taskErrorCode before closing the
     * test. A JSONException before the report leaves the test open with nothing reported.
     */
    public void parseResultParameter(JSONObject result) {
        try {
            JSONObject parameter = result.optJSONObject("parameter");
            JSONArray results = parameter.optJSONArray("results");
            JSONObject urlResult = results.optJSONObject(0);
            mediaUrl = videoTest.getName();
            testResult = new VideoTestResult(urlResult);
            testResult.destNodeName = mediaUrl;
            JSONObject resultParameter = urlResult.getJSONObject("resultParameter");
            int errorCode = urlResult.getInt("taskErrorCode");
            reportResult(resultParameter, errorCode);
            closeVideoTest();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The local JSONObject named testResult is separate from the field. getLong throws when a
     * figure is missing, and in that case the report is not sent.
     */
    public void reportResult(JSONObject result, int errCode) {
        try {
            JSONArray testCases = new JSONArray();
            JSONObject testResult = new JSONObject();
            JSONObject results = new JSONObject();
            testResult.put("applicationType", Constants.applicationType);
            testResult.put("testType", 19);
            testResult.put("destName", mediaUrl);
            testResult.put("destIp", "");
            results.put("playThroughput", result.getLong("playThroughput"));
            results.put("firstBufferTime", result.getLong("firstBufferTime"));
            results.put("totalBufferTime", result.getLong("totalBufferTime"));
            testResult.put("result", results);
            testResult.put("mobileAgentStatus", DeviceInfo.getInstance().buildReportJson());
            testCases.put(testResult);

            NetClientSession.getInstance().reportSpeedTestAsync(this, errCode, testCases);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void close() {
        getMainHandler().sendEmptyMessage(1);
    }

    @Override
    protected void onMessage(Message msg) {
        switch (msg.what) {
            case 0:
                startTest();
                break;
            case 1:
                finishTest();
                break;
            case 9:
                extractFirstFrame((String) msg.obj);
                break;
            case 7:
                onResultReport((String) msg.obj);
                break;
            case 6:
                JSONObject object = (JSONObject) msg.obj;
                parseResultParameter(object);
            default:
                break;
        }
    }

    @Override
    public Bundle getState() {
        // Returns null when TestManager holds no parked TrafficTest under this TAG.
        Bundle bundle = null;
        NetworkTest test = TestManager.getInstance().removeTest(TAG);
        if (test == null || !(test instanceof TrafficTest)) {
            Logger.info(TAG, "There is not any last test status!");
        } else {
            videoTest = (TrafficTest) test;
            videoTest.setResultListener(this);
            bundle = new Bundle();
            bundle.putBoolean("key_test_restore_status", true);
            // A running test reports progress as elapsed × 100000 / getTotalTime, using the start
            // time stored in its user data. A finished test has its results replayed through
            // onResult with waitingForLastResult set.
            if (videoTest.isRunning()) {
                long testDuration = videoTest.getTotalTime();
                long startTime = ((Long) videoTest.getUserData());
                bundle.putInt("key_test_restore_progress", (int) ((System.currentTimeMillis() - startTime) * 100000 / testDuration));
            } else {
                waitingForLastResult = true;
                onResult(videoTest, videoTest.getResults());
            }
        }
        return bundle;
    }

    @Override
    public void reset() {
        // Only a running test is parked under TAG, and its listener is detached so it no longer
        // calls this model.
        if (videoTest != null && videoTest.isRunning()) {
            TestManager.getInstance().registerTest(TAG, videoTest);
            videoTest.setResultListener((NetworkTest.ResultListener) null);
        } else {
            Logger.info(TAG, "Test is not running, it will not be saved!");
        }
    }

    @Override
    public void onDestroy() {
        NetClientSession.getInstance().clearListeners();
        // close() only posts message 1, so finishTest runs later on the handler.
        close();
        super.onDestroy();
    }

}
