/*
 * Runs a three-phase network speed test (ping, then upload, then download) and reports the
 * outcome. Results from each NetworkTest arrive through onResult and are routed by onTestMessage.
 * Step messages update the live speed, the gauge angle and the progress. Completion messages read
 * the shared phase field either to start the next test or, after download, to close the tests,
 * show the bandwidth reach and send the JSON report through NetClientSession. The report's step
 * callbacks in onStepChanged end the run by setting phase to 3, and begin and end post handler
 * messages so startTest and finishTest run on the main handler.
 */
package com.calbelix.mobileiq.app.assisttest;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.calbelix.apn.ByteFormatter;
import com.calbelix.log.file.Logger;
import com.calbelix.diagnosis.Constants;
import com.calbelix.libagent.testagent.TestListener;
import com.calbelix.mobileiq.app.controller.LifecycleController;
import com.calbelix.mobileiq.config2.AgentConfig;
import com.calbelix.mobileiq.config2.NetClientSession;
import com.calbelix.mobileiq.constants.SpeedTestConstants;
import com.calbelix.mobileiq.core.StringResources;
import com.calbelix.mobileiq.sdk.MobileIQManager;
import com.calbelix.mobileiq.test.NetworkTest;
import com.calbelix.mobileiq.test.PingTest;
import com.calbelix.mobileiq.test.SpeedTest;
import com.calbelix.model.AccountInfo;
import com.calbelix.model.AppConfig;
import com.calbelix.model.DeviceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeedTestModel extends BasicModel implements TestListener, LifecycleController, SpeedTestConstants,
        NetworkTest.ResultListener {

    private final static String TAG = SpeedTestModel.class.getSimpleName();

    private String account;
    private String cityCode;
    private String cityName;
    private String provinceCode;
    private String customerIp;
    private String bandwidthText; // unit is Mbps
    /**
     * Stays -1 unless the stored bandwidth text contains "M"; then it is the number before "M"
     * times 1,000,000. Ratios and the reach percentage are only computed when it is positive.
     */
    private long bandwidthBps; // unit is bits per second
    // 0 = ping, 1 = upload, 2 = download, 3 = finished
    private int phase;
    private PingTest pingTest;
    private SpeedTest uploadTest;
    private SpeedTest downloadTest;
    /**
     * Kept across calls because fillProgress only recomputes it in phases 0 to 2; in any other
     * phase the last value is reported again. finishTest resets it to 0.
     */
    private int progress = 0;
    /**
     * Total time of the current upload or download test, used as the divisor when fillProgress
     * handles those phases.
     */
    private long testLength;
    private long phaseStartTime;
    private long pingTotal;
    private long avgDelay;
    private int lossPercent = 0;
    /**
     * Latest step speed in bit/s, not an average, so the reported upload and download throughput
     * are the last value of each phase.
     */
    private long uploadSpeed;
    private long downloadSpeed;
    /**
     * Copied from downloadSpeed in reportBandwidth, which runs before reportResult so that the
     * isValid check sees the final value.
     */
    private long finalDownloadBps;
    private long beginTime;
    private long endTime;
    private String destName;
    private String destInfo;
    private JSONObject resultJson;
    /**
     * Every step speed of a phase, used for the reported maximum and for the connectPending
     * decision; cleared when a run starts and again after its report is sent.
     */
    private List<Long> uploadSamples;
    private List<Long> downloadSamples;

    /**
     * Fallback used when a ping reports 100% loss. Because loss starts at 100, an all-lost first
     * ping stays at 100% and shows "-" as its delay, while later all-lost pings repeat the most
     * recent figures.
     */
    private long lastAvgDelay = 0;
    private int lastLossPercent = 100;

    /**
     * Preferences are read only here, so the context from MobileIQManager must be ready when the
     * model is built, and later preference changes are not seen by this instance.
     */
    public SpeedTestModel() {
        loadAccountInfo();
        uploadSamples = new ArrayList<Long>();
        downloadSamples = new ArrayList<Long>();
    }

    // Maps a speed in Mbit/s to the gauge pointer angle; a wider scale is used when the flag is set
    private float speedToAngle(double bps) {
        // Non-positive speeds pin the pointer to -30. Callers pass bit/s divided by 1024×1024.
        if (bps <= 0) {
            return -30f;
        }
        // With connectPending the scale runs to 1000, and each band starts where the last one
        // ended: 2 gives 0, 5 gives 30, 10 gives 60, 20 gives 90, 50 gives 120, 200 gives 150, 500
        // gives 180 and 1000 gives 210. Anything above returns 215.
        if (MobileIQManager.connectPending) {
            if (bps > 0 && bps <= 2) {
                return (float) (bps * 15 - 30);
            } else if (bps > 2 && bps <= 5) {
                return (float) ((bps - 2) * 10);
            } else if (bps > 5 && bps <= 10) {
                return (float) (10 * 3 + (bps - 5) * 6);
            } else if (bps > 10 && bps <= 20) {
                return (float) (10 * 3 + 5 * 6 + (bps - 10) * 3);
            } else if (bps > 20 && bps <= 50) {
                return (float) (10 * 3 + 5 * 6 + 10 * 3 + (bps - 20) * 1);
            } else if (bps > 50 && bps <= 200) {
                return (float) (10 * 3 + 5 * 6 + 10 * 3 + 30 * 1 + (bps - 50) * 0.2);
            } else if (bps > 200 && bps <= 500) {
                return (float) (10 * 3 + 5 * 6 + 10 * 3 + 30 * 1 + 150 * 0.2 + (bps - 200) * 0.1);
            } else if (bps > 500 && bps <= 1000) {
                return (float) (10 * 3 + 5 * 6 + 10 * 3 + 30 * 1 + 150 * 0.2 + 300 * 0.1 + (bps - 500)
                        * 0.06);
            }

            return 215f;
        } else {

            // The narrow scale ends at 80: 1 gives 0, 3 gives 60, 5 gives 90, 10 gives 120, 20
            // gives 150, 40 gives 180 and 80 gives 210. So 30 lands at 150 + 10 × 1.5 = 165, and
            // anything above 80 returns 215.
            if (bps > 0 && bps <= 1) {
                return (float) (bps * 30 - 30);
            } else if (bps > 1 && bps <= 3) {
                return (float) ((bps - 1) * 30);
            } else if (bps > 3 && bps <= 5) {
                return (float) (60 + (bps - 3) * 15);
            } else if (bps > 5 && bps <= 10) {
                return (float) (60 + 2 * 15 + (bps - 5) * 6);
            } else if (bps > 10 && bps <= 20) {
                return (float) (60 + 2 * 15 + 5 * 6 + (bps - 10) * 3);
            } else if (bps > 20 && bps <= 40) {
                return (float) (60 + 2 * 15 + 5 * 6 + 10 * 3 + (bps - 20) * 1.5);
            } else if (bps > 40 && bps <= 80) {
                return (float) (60 + 2 * 15 + 5 * 6 + 10 * 3 + 20 * 1.5 + (bps - 40) * 0.75);
            }

            return 215f;
        }
    }

    /**
     * Treats delay as microseconds: 2,500 gives "2.5 ms" and 1,500,000 gives "1.5 s", while
     * anything under 1,000 shows as under one millisecond.
     */
    private String formatDelay(long delay) {
        if (delay < 1000) {
            return String.format("< 1ms", delay);
        } else if (delay < 1000 * 1000) {
            return String.format("%.1f ms", delay / 1000.0);
        } else {
            return String.format("%.1f s", delay / 1000000.0);
        }
    }

    /**
     * Returns null for null input, for a non-zero errorCode, for a missing errorCode (the
     * JSONException is caught) or for an empty results array. Otherwise the first result's
     * resultId is formatted and prefixed with the localized "test_serial_id" label.
     */
    private String parseSerialId(String resultJson) {
        String serialId = null;
        try {
            if (resultJson != null) {
                JSONObject json = new JSONObject(resultJson);
                if (json != null && 0 == json.getInt("errorCode") && json.has("results")) {
                    JSONArray results = json.getJSONArray("results");
                    if (results != null && results.length() >= 1) {
                        JSONObject result = (JSONObject) results.get(0);
                        serialId = ByteFormatter.formatSerialId(true, 1000, result.getLong("resultId"));
                        serialId = StringResources.getString("test_serial_id") + ": " + serialId;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return serialId;
    }

    /**
     * Speeds are held in bit/s and reported divided by 8, i.e. in bytes/s. An empty sample list
     * gives a maximum of 0.
     */
    private void reportResult(int errorCode) {
        JSONObject main = new JSONObject();
        // The device report JSON is the base that gains the measured values. It is also kept in
        // resultJson so the TEST_REPORT success callback can pass it to the listener.
        JSONObject results = DeviceInfo.getInstance().buildReportJson();

        try {
            main.put("testType", 1000);
            main.put("account", "");
            main.put("applicationType", Constants.applicationType);

            String destIpAddr = "";

            // destInfo is read as host:port, so the text before the first colon becomes destIp.
            // Without a colon destIp stays empty, and destName falls back to it when the ping test
            // gave no name.
            if (!TextUtils.isEmpty(destInfo) && destInfo.contains(":")) {
                destIpAddr = destInfo.substring(0, destInfo.indexOf(":"));
            }
            String dstName = destName;

            if (TextUtils.isEmpty(dstName)) {
                dstName = destIpAddr;
            }
            main.put("destName", dstName);
            main.put("destIp", destIpAddr);

            // The report's errorCode here is the string "0"; the errorCode argument only reaches
            // the NetClientSession call.
            main.put("errorCode", "0");

            results.put("uploadThroughput", uploadSpeed / 8);
            results.put("uploadMaxThroughput", maxSample(uploadSamples) / 8);
            if (bandwidthBps > 0) {
                // Integer percentage of the subscribed bandwidth; for example, 50,000,000 bit/s
                // against 100,000,000 gives 50.
                results.put("uploadRatio", uploadSpeed * 100 / bandwidthBps);
            }
            results.put("downloadThroughput", downloadSpeed / 8);
            results.put("downloadMaxThroughput", maxSample(downloadSamples) / 8);
            if (bandwidthBps > 0) {
                results.put("downloadRatio", downloadSpeed * 100 / bandwidthBps);
            }
            results.put("avgDelay", avgDelay);
            results.put("lossPercent", lossPercent);
            // main holds a reference to results, so the account fields added below still appear in
            // the sent report.
            main.put("result", results);

            if (AccountInfo.getInstance().isRegistered()) {
                results.put("account", account);
                results.put("bandwidth", bandwidthBps / 8);
                results.put("beginTime", beginTime);
                results.put("endTime", endTime);
                results.put("customerIp", customerIp);
                results.put("cityCode", cityCode);
                results.put("cityName", cityName);
                results.put("provinceCode", provinceCode);
                // Set to 1 when the bandwidth is unknown (negative) or the final download exceeds
                // 90% of it; for example, 95,000,000 against 100,000,000 gives 0.95, so 1.
                results.put("isValid", (bandwidthBps < 0 || ((1.0 * finalDownloadBps / bandwidthBps) > 0.9)) ? 1 : 0);
                // The threshold compares bit/s: with 100,000,000 of bandwidth and a percent of 80,
                // any upload under 80,000,000 is marked invalid.
                int percent = AgentConfig.getInstance().getWebSpeedInvalidPercent();
                // A non-positive invalid percent disables the mark and leaves it false.
                if (percent > 0 && uploadSpeed < (bandwidthBps * percent / 100)) {
                    results.put("invalidMark", true);
                } else {
                    results.put("invalidMark", false);
                }

                results.put("invalidPercent", percent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Stored before sending so the success callback in onStepChanged can attach it; it is
        // cleared there after use.
        resultJson = results;
        // configVersion 1 sends the single object through reportUnTestAsync; otherwise it is
        // wrapped in a one-element array. In both cases this model is the listener, so the outcome
        // arrives in onStepChanged.
        if (AppConfig.configVersion == 1) {
            NetClientSession.getInstance().reportUnTestAsync(this, errorCode, main);
        } else {
            JSONArray arr = new JSONArray();
            arr.put(main);
            NetClientSession.getInstance().reportSpeedTestAsync(this, errorCode, arr);
        }
    }

    /**
     * Completion handler that drives the phase sequence. In phase 0 the object holds ping
     * statistics and upload starts next; in phase 1 download starts; in phase 2 the run is closed
     * and reported; in phase 3 the call is ignored. The object is read only in phase 0.
     */
    private void onTestResult(int errorCode, JSONObject object) {
        if (0 == phase) {
            try {
                avgDelay = object.getLong("avgDelay");
                lossPercent = object.getInt("lossPercent");
                // An all-lost ping keeps the previous delay and loss instead of overwriting them.
                if (100 == lossPercent) {
                    avgDelay = lastAvgDelay;
                    lossPercent = lastLossPercent;
                }

                if (lossPercent < 0) {
                    lossPercent = 0;
                }
                lastAvgDelay = avgDelay;
                lastLossPercent = lossPercent;

                Bundle bundle = new Bundle();
                bundle.putBoolean("key_update_ping_test", true);
                bundle.putString("key_delay_test", 100 == lossPercent ? "-" : formatDelay(avgDelay));
                bundle.putString("key_loss_package", String.format("%d%%", lossPercent));
                fillProgress(bundle);
                getListener().onSuccess(12, bundle);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Phase moves on before the next test starts, because handleSpeedStep and fillProgress
            // choose their branch from it.
            phase = 1;
            SpeedTest upload = new SpeedTest.SpeedTestBuilder(1).build();
            // A failed build is only logged; phase has already moved on by this point.
            if (upload != null) {
                uploadTest = upload;
                testLength = uploadTest.getTotalTime();
                uploadTest.setResultListener(this);
                uploadTest.start();
            } else {
                Logger.e(TAG, "Upload test create failed");
            }
            // Progress for the new phase is measured from this moment.
            phaseStartTime = System.currentTimeMillis();
        } else if (1 == phase) {
            phase = 2;
            SpeedTest download = new SpeedTest.SpeedTestBuilder(2).build();
            if (download != null) {
                downloadTest = download;
                testLength = downloadTest.getTotalTime();
                downloadTest.start();
                downloadTest.setResultListener(this);
            } else {
                Logger.e(TAG, "Download test create failed");
            }
            phaseStartTime = System.currentTimeMillis();
        } else if (3 != phase) {
            closeTests();
            endTime = System.currentTimeMillis();
            // Once true, connectPending stays true. Otherwise it becomes true when either phase's
            // peak sample reaches bandwidthLimit, which switches speedToAngle to the wider scale
            // for later runs.
            MobileIQManager.connectPending = MobileIQManager.connectPending ? MobileIQManager.connectPending : (maxSample(downloadSamples) >= bandwidthLimit || maxSample(uploadSamples) >= bandwidthLimit);

            // reportBandwidth must come before reportResult because it sets finalDownloadBps,
            // which isValid reads. Phase stays 2 until the TEST_REPORT callback or finishTest sets
            // it to 3.
            reportBandwidth();
            reportResult(errorCode);
            uploadSamples.clear();
            downloadSamples.clear();
        }
    }

    /**
     * Collections.max throws on an empty list, so a phase with no samples reports 0.
     */
    private static long maxSample(List<Long> samples) {
        return samples.isEmpty() ? 0 : Collections.max(samples);
    }

    /**
     * Dispatches on the message's "method". Step data goes to handleSpeedStep. Completion goes to
     * onTestResult with the parameter's errorCode (0 when absent), but only if a result object
     * exists. Mobile status during the ping phase just refreshes progress, and other methods are
     * ignored.
     */
    private void onTestMessage(JSONObject message) {
        String method = message.optString("method", "");
        if ("reportSpeedTestStep".equals(method)) {
            JSONObject param = message.optJSONObject("parameter");
            if (param != null) {
                JSONObject stepData = param.optJSONObject("stepData");
                if (stepData != null) {
                    handleSpeedStep(stepData);
                }
            }
        } else if ("reportSpeedTestCompleted".equals(method)) {
            JSONObject param = message.optJSONObject("parameter");
            int errorcode = param.optInt("errorCode");
            JSONObject result = param.optJSONObject("result");
            if (result != null) {
                onTestResult(errorcode, result);
            }
        } else if (phase == 0 && "reportMobileStatus".equals(method)) {
            Bundle bundle = new Bundle();
            fillProgress(bundle);
            getListener().onSuccess(12, bundle);
        }
    }

    /**
     * Maps each phase to a band of the 0 to 100 progress: ping up to 30, upload 30 to 65 and
     * download 65 to 100, each capped at its top. Upload and download add 35 times
     * elapsed×1000/testLength to their base. A pingTotal of 0 is treated as 1 so the division
     * still works.
     */
    private void fillProgress(Bundle bundle) {
        double proportion = 30000.0 / (pingTotal == 0 ? 1 : pingTotal);
        if (phase == 0) {
            progress = (int) (proportion * (System.currentTimeMillis() - phaseStartTime));
            progress = progress > 30 ? 30 : progress;
        }

        if (1 == phase) {
            progress = (int) (30 + 35 * ((System.currentTimeMillis() - phaseStartTime) * 1000.0 / testLength));
            progress = progress > 65 ? 65 : progress;
        }
        if (2 == phase) {
            progress = (int) (65 + 35 * ((System.currentTimeMillis() - phaseStartTime) * 1000.0 / testLength));
            progress = progress > 100 ? 100 : progress;
        }
        bundle.putBoolean("key_update_test_progress", true);
        bundle.putInt("key_test_progress", progress);
    }

    /**
     * Step speeds are multiplied by 8 into bit/s. For example, 1,310,720 becomes 10,485,760 bit/s,
     * which is 10 after dividing by 1024×1024 and gives a 120 degree pointer on the narrow scale.
     * Steps arriving in phases 0 and 3 are ignored.
     */
    private void handleSpeedStep(JSONObject stepData) {
        if (1 == phase) {
            try {
                uploadSpeed = stepData.getLong("speed") * 8;
                uploadSamples.add(uploadSpeed);
                float angle = speedToAngle(uploadSpeed * 1.0 / (1024 * 1024));
                Bundle bundle = new Bundle();
                bundle.putBoolean("key_update_upload_speed", true);
                bundle.putLong("key_up_traffic", uploadSpeed);
                bundle.putBoolean("key_update_pointer_angle", true);
                bundle.putFloat("key_pointer_angle", angle);
                fillProgress(bundle);
                getListener().onSuccess(12, bundle);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (2 == phase) {
            try {
                downloadSpeed = stepData.getLong("speed") * 8;
                downloadSamples.add(downloadSpeed);
                float angle = speedToAngle(downloadSpeed * 1.0 / (1024 * 1024));
                Bundle bundle = new Bundle();
                bundle.putBoolean("key_update_download_speed", true);
                bundle.putLong("key_down_traffic", downloadSpeed);
                bundle.putBoolean("key_update_pointer_angle", true);
                bundle.putFloat("key_pointer_angle", angle);
                fillProgress(bundle);
                getListener().onSuccess(12, bundle);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Without a network the run is cancelled with code 1 before any state is reset.
     */
    private void startTest() {
        if (!DeviceInfo.getInstance().isNetworkAvailable()) {
            getListener().onCancel(1, null);
            return;
        }

        // Each run resets phase, progress, samples and speeds, so no figures carry over from the
        // last run apart from lastAvgDelay and lastLossPercent.
        NetClientSession.getInstance().startStatistic(5, (JSONArray) null);
        phase = 0;
        progress = 0;
        uploadSamples.clear();
        downloadSamples.clear();
        uploadSpeed = 0;
        downloadSpeed = 0;
        PingTest.PingBuilder pb = new PingTest.PingBuilder();

        PingTest ping = pb.build();
        if (ping != null) {
            pingTest = ping;
            // The name and host address of the ping target are kept for the report's destName and
            // destIp.
            destName = pingTest.getName();
            pingTotal = pingTest.getTotalTime();
            destInfo = pingTest.getHostAddress();
            pingTest.setResultListener(this);
            pingTest.start();
            // beginTime and phaseStartTime are taken after the ping has started.
            phaseStartTime = System.currentTimeMillis();
            beginTime = System.currentTimeMillis();
        } else {
            // When no ping test can be built, any running network thread is interrupted and a
            // network check is started with this model as listener. The run is then cancelled with
            // code 13.
            if (NetClientSession.getInstance().networkThread != null && NetClientSession.getInstance().networkThread.isAlive()) {
                NetClientSession.getInstance().networkThread.interrupt();
            }
            NetClientSession.getInstance().checkNetworkAsync(this);
            getListener().onCancel(13, null);
            return;
        }
    }

    /**
     * References are nulled after closing, so a second call closes nothing again.
     */
    private void closeTests() {
        if (pingTest != null) {
            pingTest.close();
            pingTest = null;
        }

        if (uploadTest != null) {
            uploadTest.close();
            uploadTest = null;
        }

        if (downloadTest != null) {
            downloadTest.close();
            downloadTest = null;
        }
    }

    /**
     * Setting phase 3 makes onTestResult ignore any completion that arrives afterwards.
     */
    private void finishTest() {
        closeTests();
        progress = 0;
        phase = 3;
        getListener().onSuccess(3, null);
    }

    private void loadAccountInfo() {
        Context context = MobileIQManager.getContext();
        SharedPreferences sp = context.getSharedPreferences("acountInfo", Context.MODE_PRIVATE);
        account = sp.getString("account", null);
        cityCode = sp.getString("cityCode", null);
        cityName = sp.getString("cityName", null);
        provinceCode = sp.getString("provinceCode", null);
        customerIp = sp.getString("ip", null);

        // Text such as "100M" is cut to "100" and becomes 100,000,000, while text without "M"
        // leaves bandwidthBps at -1.
        bandwidthText = sp.getString("bandWidth", "");
        bandwidthBps = -1;
        if (!TextUtils.isEmpty(bandwidthText) && bandwidthText.contains("M")) {
            bandwidthText = bandwidthText.substring(0, bandwidthText.indexOf('M'));
            bandwidthBps = Long.parseLong(bandwidthText) * 1000000;
        }
    }

    /**
     * Shows the final download rate and, when the bandwidth is known, its share to two decimals;
     * for example, 95,000,000 against 100,000,000 gives "95.00%".
     */
    private void reportBandwidth() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("key_test_bandwidth_info", true);
        finalDownloadBps = downloadSpeed;
        bundle.putString("key_test_bandwidth_real", ByteFormatter.formatRate(finalDownloadBps, true, false));
        if (bandwidthBps > 0) {
            bundle.putString("key_test_bandwidth_reach_percent",
                    String.format("%.2f%%", finalDownloadBps * 100.0 / bandwidthBps));
        }
        getListener().onSuccess(12, bundle);
    }

    @Override
    public void begin() {
        // Posts message 1 so startTest runs on the main handler; end posts 6 for finishTest in the
        // same way.
        getMainHandler().sendEmptyMessage(1);
    }

    /**
     * A FAILED connectivity or config step sends a reference-points update. A failed TEST_REPORT
     * shows the restart status, ends the run with phase 3 and clears the session listeners. A
     * successful config step sends the same update under another code. A successful TEST_REPORT
     * adds the serial id when it can be parsed, along with the stored result JSON.
     */
    @Override
    public void onStepChanged(Step step, Status status, String result) {
        if (status == Status.FAILED) {
            switch (step) {
                case CHECK_NETWORK_CONNECTIVITY:
                case LOAD_SERVER_CONFIG:
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("key_update_test_reference_points", true);
                    getListener().onSuccess(5, bundle);
                    break;
                case TEST_REPORT:
                    bundle = new Bundle();
                    bundle.putBoolean("key_update_test_status", true);
                    bundle.putInt("key_test_status", 4);
                    bundle.putString("key_test_status_desc", StringResources.getString("restart_test"));
                    fillProgress(bundle);
                    getListener().onSuccess(11, bundle);
                    phase = 3;
                    NetClientSession.getInstance().clearListeners();
                    break;
            }
        }

        if (status == Status.SUCCESS) {
            Bundle bundle = null;
            switch (step) {
                case LOAD_SERVER_CONFIG:
                    Log.i(TAG, "SUCCESS_FORWARD_CONFIG");
                    bundle = new Bundle();
                    bundle.putBoolean("key_update_test_reference_points", true);
                    getListener().onSuccess(6, bundle);
                    break;
                case TEST_REPORT:
                    String serialId = parseSerialId(result);
                    bundle = new Bundle();
                    if (serialId != null) {
                        bundle.putString("key_test_serial_id", serialId);
                    }
                    bundle.putBoolean("key_update_test_status", true);
                    bundle.putInt("key_test_status", 4);
                    bundle.putString("key_test_status_desc", StringResources.getString("restart_test"));
                    bundle.putString("key_test_result_origin", resultJson.toString());
                    fillProgress(bundle);
                    resultJson = null;
                    phase = 3;
                    NetClientSession.getInstance().clearListeners();
                    getListener().onSuccess(11, bundle);
                    break;

            }
        }
    }

    @Override
    public void onResult(NetworkTest test, JSONObject result) {
        // Test results go straight to onTestMessage, not through the handler.
        onTestMessage(result);
    }

    @Override
    public void end() {
        getMainHandler().sendEmptyMessage(6);
    }

    @Override
    protected void onMessage(Message msg) {
        switch (msg.what) {
            case 1:
                startTest();
                break;
            case 6:
                finishTest();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // finishTest runs directly here rather than through end(), and the session listeners are
        // cleared before the base class tears down.
        finishTest();
        NetClientSession.getInstance().clearListeners();
        super.onDestroy();
    }

}
