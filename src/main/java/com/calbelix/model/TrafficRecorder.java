/*
 * Tracks how many bytes this app sends and receives, split into mobile and Wi-Fi totals, per month
 * and per day, and keeps them in a JSON file for each month. start() takes a baseline from the UID
 * counters, loads the month's file and launches a PeriodicSampler thread, which calls saveTraffic
 * every sampleIntervalMs. Each saveTraffic call gets deltas from readTrafficDeltas, adds them to
 * the in-memory totals for the current network, and rewrites the file behind a backup copy.
 * onNetworkChanged and setSuspended share the same lock as saveTraffic, so no flush or baseline
 * reset can interleave with a sample. The test counters, online time and the counters fed by
 * addTxBytes/addRxBytes are carried in the same file.
 */
package com.calbelix.model;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;

import com.calbelix.log.file.Logger;
import com.calbelix.storage.FileStorage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络流量记录
 */
public class TrafficRecorder {
    // 支持的网络类型
    public static final int NETWORK_MOBILE = 0;
    /**
     * Network codes passed to saveTraffic and updateTrafficBytes; in saveTraffic any value other
     * than NETWORK_MOBILE, NETWORK_NONE included, goes to the Wi-Fi counters.
     */
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_NONE = 2;

    // 日志标签
    private final String tag = TrafficRecorder.class.getSimpleName();

    // 流量数据存储在文件中的名称前缀
    private final String filePrefix = "traffic";

    // 上下文
    private Context context = null;

    /**
     * Sleep between two saveTraffic calls in PeriodicSampler, so each sample's deltas cover
     * roughly this many milliseconds.
     */
    private int sampleIntervalMs = 5000;
    // 当前设备使用的网络类型
    private int networkType = NETWORK_MOBILE;

    // 上次读取的流量，用于计算增量。
    private long lastUidTxBytes = 0;
    /**
     * Baselines are replaced on every readTrafficDeltas call, so each delta counts only bytes
     * since the previous call, suspended or skipped ones included.
     */
    private long lastUidRxBytes = 0;

    /**
     * Month totals per network; "web" totals come from the addTxBytes/addRxBytes counters, not
     * from the UID counters.
     */
    private long mobileTxBytes = 0;
    private long mobileRxBytes = 0;
    private long wifiTxBytes = 0;
    private long wifiRxBytes = 0;
    private long mobileWebTxBytes = 0;
    private long mobileWebRxBytes = 0;
    private long wifiWebTxBytes = 0;
    private long wifiWebRxBytes = 0;
    /**
     * Same split as the month totals but reset whenever getCurrentDay changes; loadTraffic only
     * restores them from the file entry whose "day" equals currentDay.
     */
    private long dayMobileTxBytes = 0;
    private long dayMobileRxBytes = 0;
    private long dayWifiTxBytes = 0;
    private long dayWifiRxBytes = 0;
    private long dayMobileWebTxBytes = 0;
    private long dayMobileWebRxBytes = 0;
    private long dayWifiWebTxBytes = 0;
    private long dayWifiWebRxBytes = 0;
    /**
     * Running sums fed by addTxBytes/addRxBytes; readTrafficDeltas turns them into the webTx/webRx
     * deltas by comparing with lastTxCounter/lastRxCounter.
     */
    private long txCounter = 0;
    private long rxCounter = 0;
    private long lastTxCounter = 0;
    private long lastRxCounter = 0;
    /**
     * Highest value returned so far by getMobileAppBytes / getDayMobileAppBytes, used to keep
     * those results from going down until a reset sets these back to zero.
     */
    private long mobileTotalFloor = 0;
    private long dayMobileTotalFloor = 0;

    // 在线时间
    private long onlineTime;

    // 流量监控是否暂停
    private boolean suspended = false;

    private long idleCounterA = 0;
    private long idleCounterB = 0;

    // 测试次数
    private int testNum = 0;
    /**
     * Day counterparts of the test counters, stored in the per-day entry and zeroed on a day
     * change.
     */
    private int dayTestNum = 0;

    // 测试结果成功次数，失败次数
    private int testSuccNum = 0;
    private int daySuccNum = 0;

    private int testFailNum = 0;
    private int dayFailNum = 0;


    // 当前日期
    private String currentDay = "";
    /**
     * Compared with getCurrentDay/getCurrentMonth on each sample to detect a rollover; both
     * formats are built without zero padding.
     */
    private String currentMonth = "";

    // 正在监控的UID和包名
    public int uid = -1;
    private String packageName = "";

    // 停止采样，退出线程
    private volatile boolean stopped = false;


    /**
     * Must run before any other method that uses context, since getNetworkType, getConnections and
     * the file paths rely on state set here.
     */
    public void start(Context _context) {
        this.context = _context;
        this.uid = this.context.getApplicationInfo().uid; // 获取APP的UID
        this.packageName = this.context.getApplicationInfo().packageName; //获取APP的包名

        // Taking the baseline before the sampler starts makes the first delta count only bytes
        // after start; older SDKs read TCP counters from ProcessMonitor instead of TrafficStats.
        this.lastUidTxBytes = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) ? TrafficStats.getUidTxBytes(uid)
                : ProcessMonitor.getInstance().getTcpSndBytes(uid);
        this.lastUidRxBytes = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) ? TrafficStats.getUidRxBytes(uid)
                : ProcessMonitor.getInstance().getTcpRcvBytes(uid);

        this.txCounter = 0;
        this.rxCounter = 0;
        this.lastTxCounter = 0;
        this.lastRxCounter = 0;
        this.mobileTotalFloor = 0;
        this.dayMobileTotalFloor = 0;

        this.currentDay = getCurrentDay();
        this.currentMonth = getCurrentMonth();

        this.networkType = getNetworkType();

        // Loading after currentDay is set lets loadTraffic pick out today's entry from the "day"
        // array.
        this.loadTraffic(); // 载入内存

        // 开启线程，循环监控流量
        Thread t = new Thread(new PeriodicSampler());
        // The sampler thread loops until stop() sets the volatile stopped flag; nothing else ends
        // it.
        t.start();
    }

    public void loadTraffic() {
        String content = "";
        // A backup file is preferred because saveTraffic deletes it only after a successful write;
        // if it still exists, the main file may hold a partial write.
        if (FileStorage.ensureFileExists(this.getBackupFilePath(), false)) // 存在备份文件
        {
            content = FileStorage.readFileText(this.getBackupFilePath());
            Logger.debug(tag, tag + "get traffic from bak file" + content);
        } else {
            content = FileStorage.readFileText(this.getTrafficFilePath());
            Logger.debug(tag, tag + "get traffcic from file" + content);
        }

        // An empty file, or one not yet written, starts every traffic total and both floors at
        // zero; the test counters and onlineTime keep their values.
        if (content.length() <= 0) {
            this.mobileRxBytes = this.mobileTxBytes = this.wifiWebRxBytes = 0;
            this.wifiTxBytes = this.mobileWebTxBytes = this.mobileWebRxBytes = 0;
            this.wifiWebTxBytes = this.wifiRxBytes = 0;

            this.dayMobileTxBytes = this.dayMobileRxBytes = this.dayWifiWebRxBytes = 0;
            this.dayWifiTxBytes = 0;
            this.dayMobileWebTxBytes = this.dayMobileWebRxBytes = 0;
            this.dayWifiWebTxBytes = this.dayWifiRxBytes = 0;

            this.mobileTotalFloor = 0;
            this.dayMobileTotalFloor = 0;
        } else {
            try {
                // A missing key makes getLong/getInt throw JSONException, which the catch below
                // only prints; fields read before that key keep their new values.
                JSONObject jsonObject = new JSONObject(content);
                this.mobileRxBytes = jsonObject.getLong("mobile_rx_bytes");
                this.mobileTxBytes = jsonObject.getLong("mobile_tx_bytes");
                this.wifiRxBytes = jsonObject.getLong("wifi_rx_bytes");
                this.wifiTxBytes = jsonObject.getLong("wifi_tx_bytes");
                this.wifiWebTxBytes = jsonObject
                        .getLong("wifi_web_tx_bytes");
                this.wifiWebRxBytes = jsonObject
                        .getLong("wifi_web_rx_bytes");
                this.mobileWebTxBytes = jsonObject
                        .getLong("mobile_web_tx_bytes");
                this.mobileWebRxBytes = jsonObject
                        .getLong("mobile_web_rx_bytes");

                /* 获得测试次数，成功次数，失败次数 */
                this.testNum = jsonObject.getInt("test_num");
                this.testSuccNum = jsonObject.getInt("test_result_succ_num");
                this.testFailNum = jsonObject.getInt("test_result_fail_num");

                this.onlineTime = jsonObject.getLong("onlinetime");

                JSONArray jsonArray = jsonObject.getJSONArray("day");
                // Only the entry whose "day" string matches currentDay is copied into the day
                // counters; entries for other days stay in the file and are ignored here.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject dayObj = jsonArray.getJSONObject(i);
                    String day = dayObj.getString("day");

                    if (this.currentDay.equals(day)) {
                        this.dayMobileRxBytes = dayObj
                                .getLong("mobile_rx_bytes");
                        this.dayMobileTxBytes = dayObj
                                .getLong("mobile_tx_bytes");
                        this.dayWifiRxBytes = dayObj.getLong("wifi_rx_bytes");
                        this.dayWifiTxBytes = dayObj.getLong("wifi_tx_bytes");
                        this.dayMobileWebTxBytes = dayObj
                                .getLong("mobile_web_tx_bytes");
                        this.dayMobileWebRxBytes = dayObj
                                .getLong("mobile_web_rx_bytes");
                        this.dayWifiWebTxBytes = dayObj
                                .getLong("wifi_web_tx_bytes");
                        this.dayWifiWebRxBytes = dayObj
                                .getLong("wifi_web_rx_bytes");

                        /* 获取每天的测试次数，成功次数，失败次数 */
                        this.dayTestNum = dayObj.getInt("test_num");
                        this.daySuccNum = dayObj.getInt("test_result_succ_num");
                        this.dayFailNum = dayObj.getInt("test_result_fail_num");
                    }

                }

                this.mobileTotalFloor = 0;
                this.dayMobileTotalFloor = 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getCurrentDay() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence +1; the day key has the form year-month-day with no
        // padding.
        @SuppressLint("DefaultLocale") String today = String.format("%d-%d-%d", calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
        return today;
    }

    @SuppressLint("DefaultLocale")
    public String getCurrentMonth() {
        Calendar calendar = Calendar.getInstance();
        // Underscore-separated year and month, used as the file-name suffix so each month gets its
        // own traffic and backup file.
        String month = String.format("%d_%d", calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1);
        return month;
    }

    public class PeriodicSampler implements Runnable {
        @Override
        public synchronized void run() {
            while (!stopped) {
                saveTraffic(networkType);
                try {
                    // An interrupt is only printed; the loop goes on until stopped is true.
                    Thread.sleep(sampleIntervalMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 判断网络是否切换, 如果节点发生改变，需要把之前所用节点的流量存入文件
    public void onNetworkChanged() {
        // Bytes counted since the last sample belong to the old network, so they are saved under
        // it before networkType is switched; the network is queried twice, once for the check and
        // once for the new value.
        if (this.networkType != this.getNetworkType()) {
            this.saveTraffic(this.networkType);
            this.networkType = this.getNetworkType();
        }
    }

    // 获取真实网络类型
    public int getNetworkType() {
        // NETWORK_NONE is returned for no active network, an unavailable one, any type other than
        // Wi-Fi or mobile, or any exception while querying.
        int type = NETWORK_NONE;

        ConnectivityManager cm = null;
        try {
            cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo ni = null;
            if (cm != null) {
                ni = cm.getActiveNetworkInfo();
            }

            if ((ni != null) && (cm != null) && (ni.isAvailable())) {
                int t = ni.getType();
                if (t == ConnectivityManager.TYPE_WIFI) {
                    type = NETWORK_WIFI;
                } else if (t == ConnectivityManager.TYPE_MOBILE) {
                    type = NETWORK_MOBILE;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return type;
    }

    // 保存流量到文件, 参数表示当前正在写的节点
    public void saveTraffic(int now) {
        // The lock on the recorder keeps the read of deltas, the in-memory update and the file
        // write as one step against setSuspended and other saveTraffic calls.
        synchronized (this) {
            String content = "";
            if (FileStorage.ensureFileExists(this.getBackupFilePath(), false)) {
                content = FileStorage.readFileText(this.getBackupFilePath());
            } else {
                content = FileStorage.readFileText(this.getTrafficFilePath());
            }

            try {
                JSONObject obj;
                if (content.length() <= 0) {
                    obj = new JSONObject();
                } else {
                    obj = new JSONObject(content);
                }

                // 读取自上次采样以来的流量增量
                long[] deltas = readTrafficDeltas();
                long uidRx = (deltas.length > 0) ? deltas[0] : 0;
                long uidTx = (deltas.length > 1) ? deltas[1] : 0;
                long webRx = (deltas.length > 2) ? deltas[2] : 0;
                long webTx = (deltas.length > 3) ? deltas[3] : 0;

                // 防止UID统计的错误导致统计的多个流量之和大于流量总和，之和统计1/2
                if (((webRx + webTx - (uidRx + uidTx)) > 0)) {
                    webRx = uidRx / 2;
                    webTx = uidTx / 2;
                }

                // 最新读取的流量参数有效，则写入文件
                if (uidRx == 0 && uidTx == 0)
                    return;
                if (this.suspended)
                    return;

                // 处理日期变化
                if (!this.currentDay.equals(this.getCurrentDay())) {
                    // 日期改变后，每日流量统计复位
                    this.currentDay = this.getCurrentDay();
                    this.dayMobileRxBytes = 0;
                    this.dayMobileTxBytes = 0;
                    this.dayWifiRxBytes = 0;
                    this.dayWifiTxBytes = 0;
                    this.dayMobileWebTxBytes = 0;
                    this.dayMobileWebRxBytes = 0;
                    this.dayWifiWebTxBytes = 0;
                    this.dayWifiWebRxBytes = 0;
                    this.dayMobileTotalFloor = 0;

                    this.dayTestNum = 0;
                    this.daySuccNum = 0;
                    this.dayFailNum = 0;
                }
                // 处理月份变化
                if (!this.currentMonth.equals(this.getCurrentMonth())) {
                    this.currentMonth = this.getCurrentMonth();
                    // Paths now use the new month, so this checks and loads the new month's file;
                    // when it is absent every total, test count and onlineTime starts from zero.
                    if (FileStorage.ensureFileExists(this.getTrafficFilePath(), false)) {
                        // 如果已经有月份文件，则载入，在原来流量的基础上继续
                        this.loadTraffic();
                    } else {
                        // 不存在，都表示新记录，从0开始
                        this.mobileRxBytes = 0;
                        this.mobileTxBytes = 0;
                        this.mobileWebTxBytes = 0;
                        this.mobileWebRxBytes = 0;
                        this.wifiRxBytes = 0;
                        this.wifiTxBytes = 0;
                        this.wifiWebTxBytes = 0;
                        this.wifiWebRxBytes = 0;

                        this.mobileTotalFloor = 0;

                        /* 重新初始化，测试次数、成功次数、失败次数 */
                        this.testNum = 0;
                        this.testSuccNum = 0;
                        this.testFailNum = 0;
                        this.onlineTime = 0;

                        this.currentDay = this.getCurrentDay();
                        this.dayMobileRxBytes = 0;
                        this.dayMobileTxBytes = 0;
                        this.dayWifiRxBytes = 0;
                        this.dayWifiTxBytes = 0;
                        this.dayMobileWebTxBytes = 0;
                        this.dayMobileWebRxBytes = 0;
                        this.dayWifiWebTxBytes = 0;
                        this.dayWifiWebRxBytes = 0;
                        this.dayMobileTotalFloor = 0;

                        this.dayTestNum = 0;
                        this.daySuccNum = 0;
                        this.dayFailNum = 0;
                    }
                }

                // 更新内存中的流量统计
                if (now == NETWORK_MOBILE) {
                    this.mobileRxBytes += uidRx;
                    this.mobileTxBytes += uidTx;
                    this.dayMobileRxBytes += uidRx;
                    this.dayMobileTxBytes += uidTx;

                    this.mobileWebRxBytes += webRx;
                    this.mobileWebTxBytes += webTx;
                    this.dayMobileWebRxBytes += webRx;
                    this.dayMobileWebTxBytes += webTx;
                } else {
                    this.wifiRxBytes += uidRx;
                    this.wifiTxBytes += uidTx;
                    this.dayWifiRxBytes += uidRx;
                    this.dayWifiTxBytes += uidTx;

                    this.wifiWebRxBytes += webRx;
                    this.wifiWebTxBytes += webTx;
                    this.dayWifiWebRxBytes += webRx;
                    this.dayWifiWebTxBytes += webTx;
                }

                // 保存数据到流量文件
                if (obj.has("mobile_rx_bytes")) {
                    if (this.mobileRxBytes < obj.getLong("mobile_rx_bytes")) {
                        return;
                    } else {
                        obj.put("mobile_rx_bytes", this.mobileRxBytes);
                    }
                } else {
                    obj.put("mobile_rx_bytes", this.mobileRxBytes);
                }

                if (obj.has("mobile_tx_bytes")) {
                    if (this.mobileTxBytes < obj.getLong("mobile_tx_bytes")) {
                        return;
                    } else {
                        obj.put("mobile_tx_bytes", this.mobileTxBytes);
                    }
                } else {
                    obj.put("mobile_tx_bytes", this.mobileTxBytes);
                }

                if (obj.has("wifi_rx_bytes")) {
                    if (this.wifiRxBytes < obj.getLong("wifi_rx_bytes")) {
                        return;
                    } else {
                        obj.put("wifi_rx_bytes", this.wifiRxBytes);
                    }
                } else {
                    obj.put("wifi_rx_bytes", this.wifiRxBytes);
                }

                if (obj.has("wifi_tx_bytes")) {
                    if (this.wifiTxBytes < obj.getLong("wifi_tx_bytes")) {
                        return;
                    } else {
                        obj.put("wifi_tx_bytes", this.wifiTxBytes);
                    }
                } else {
                    obj.put("wifi_tx_bytes", this.wifiTxBytes);
                }

                // Web totals, test counts and onlineTime are written without the not-below-stored
                // check that guards the four byte totals.
                obj.put("mobile_web_rx_bytes", this.mobileWebRxBytes);
                obj.put("mobile_web_tx_bytes", this.mobileWebTxBytes);
                obj.put("wifi_web_rx_bytes", this.wifiWebRxBytes);
                obj.put("wifi_web_tx_bytes", this.wifiWebTxBytes);

                obj.put("test_num", this.testNum);
                obj.put("test_result_succ_num", this.testSuccNum);
                obj.put("test_result_fail_num", this.testFailNum);
                obj.put("onlinetime", this.onlineTime);

                // 每天流量处理
                JSONArray arr;
                if (obj.has("day")) {
                    arr = obj.getJSONArray("day");
                } else {
                    arr = new JSONArray();
                }

                boolean haveToday = false;
                // getJSONObject returns the object held by the array, so puts inside this loop
                // change the array entry in place.
                for (int i = 0; i < arr.length(); i++) {
                    if (this.currentDay.equals(arr.getJSONObject(i).get("day"))) {
                        haveToday = true;
                        arr.getJSONObject(i).put("mobile_rx_bytes",
                                this.dayMobileRxBytes);
                        arr.getJSONObject(i).put("mobile_tx_bytes",
                                this.dayMobileTxBytes);
                        arr.getJSONObject(i).put("wifi_rx_bytes",
                                this.dayWifiRxBytes);
                        arr.getJSONObject(i).put("wifi_tx_bytes",
                                this.dayWifiTxBytes);
                        arr.getJSONObject(i).put("mobile_web_rx_bytes",
                                this.dayMobileWebRxBytes);
                        arr.getJSONObject(i).put("mobile_web_tx_bytes",
                                this.dayMobileWebTxBytes);
                        arr.getJSONObject(i).put("wifi_web_rx_bytes",
                                this.dayWifiWebRxBytes);
                        arr.getJSONObject(i).put("wifi_web_tx_bytes",
                                this.dayWifiWebTxBytes);
                        arr.getJSONObject(i).put("test_num", this.dayTestNum);
                        arr.getJSONObject(i).put("test_result_succ_num", this.daySuccNum);
                        arr.getJSONObject(i).put("test_result_fail_num", this.dayFailNum);
                    }
                }

                // The first sample of a new day appends a fresh entry; earlier days' entries are
                // kept, so the array grows by one entry per day the month's file is written on.
                if (!haveToday) {
                    JSONObject daju = new JSONObject();
                    daju.put("mobile_rx_bytes", this.dayMobileRxBytes);
                    daju.put("mobile_tx_bytes", this.dayMobileTxBytes);
                    daju.put("wifi_rx_bytes", this.dayWifiRxBytes);
                    daju.put("wifi_tx_bytes", this.dayWifiTxBytes);
                    daju.put("mobile_web_rx_bytes", this.dayMobileWebRxBytes);
                    daju.put("mobile_web_tx_bytes", this.dayMobileWebTxBytes);
                    daju.put("wifi_web_rx_bytes", this.dayWifiWebRxBytes);
                    daju.put("wifi_web_tx_bytes", this.dayWifiWebTxBytes);
                    daju.put("test_num", this.dayTestNum);
                    daju.put("test_result_succ_num", this.daySuccNum);
                    daju.put("test_result_fail_num", this.dayFailNum);
                    daju.put("day", this.currentDay);
                    arr.put(arr.length(), daju);
                }

                obj.put("day", arr);

                /*
                 * 写入流量监控文件
                 */
                // backup the traffic file first
                FileStorage.copyFile(this.getTrafficFilePath(),
                        this.getBackupFilePath(), true);

                // save traffic
                int ret = FileStorage.saveBytes(this.getTrafficFilePath(),
                        obj.toString().getBytes());

                // if saving successfully, delete the backup file
                if (ret == 0) {
                    // The backup is removed only when saveBytes returns 0; otherwise it remains
                    // and loadTraffic and the next saveTraffic read from it.
                    FileStorage.deleteFile(this.getBackupFilePath());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    public void setOnlineTime(long time) {
        // Negative values are ignored, leaving the current online time unchanged.
        if (time >= 0)
            onlineTime = time;
    }

    public long getOnlineTime() {
        return this.onlineTime;
    }

    public void addOnlineTime(long time) {
        // No range check here, so a negative argument can lower onlineTime; it is written to the
        // file on the next saveTraffic.
        this.onlineTime = this.onlineTime + time;
    }

    public void setTestNum(int num) {
        // Sets only the month count; dayTestNum is not touched, unlike in addTestNum.
        if (num >= 0)
            testNum = num;
    }

    public void addTestNum(int num) {
        // Adds to both the month and day counts; they reach the file on the next saveTraffic that
        // gets past its early returns.
        testNum = testNum + num;
        dayTestNum = dayTestNum + num;
    }

    public int getTestNum() {
        return testNum;
    }

    public int getDayTestNum()
    {
        return dayTestNum;
    }

    public void setTestSuccNum(int num) {
        if (num >= 0)
            testSuccNum = num;
    }

    public void addTestSuccNum(int num) {
        testSuccNum = testSuccNum + num;
        daySuccNum = daySuccNum + num;
    }

    public int getTestSuccNum() {
        return testSuccNum;
    }

    public int getDaySuccNum()
    {
        return daySuccNum;
    }

    public void setTestFailNum(int num) {
        if (num >= 0)
            testFailNum = num;
    }

    public void addTestFailNum(int num) {
        // Negative amounts are clamped so neither counter drops below zero: testFailNum=2 with
        // num=-5 gives 0; positive amounts are added without a cap.
        if (num < 0) {
            testFailNum = testFailNum + num;
            dayFailNum = dayFailNum + num;
            if(testFailNum < 0)
                testFailNum = 0;
            if(dayFailNum < 0)
                dayFailNum = 0;
        } else {
            testFailNum = testFailNum + num;
            dayFailNum = dayFailNum + num;
        }
    }

    public int getTestFailNum() {
        return testFailNum;
    }

    public int getDayFailNum()
    {
        return dayFailNum;
    }

    /**
     * Replaces, not adds to, the totals of one network, split evenly with integer division: 1001
     * becomes 500 sent and 500 received, losing one byte.
     */
    public void updateTrafficBytes(long traffic, int networkType) {
        if (traffic >= 0) {
            if (networkType == NETWORK_MOBILE) {
                mobileTxBytes = traffic / 2;
                mobileRxBytes = traffic / 2;
            }

            if (networkType == NETWORK_WIFI) {
                wifiTxBytes = traffic / 2;
                wifiRxBytes = traffic / 2;
            }

            // The new totals are only written if saveTraffic gets a nonzero UID delta and each
            // total is not below the stored value; otherwise they remain in memory.
            this.saveTraffic(networkType);

            Logger.debug(tag, "updateTrafficBytes trafficBytes:" + traffic + " mMobileTxBytes:" + mobileTxBytes + " mMobileRxBytes:" + mobileRxBytes + " mWifiRxBytes:" + wifiRxBytes + " mWifiTxBytes:" + wifiTxBytes);
        }
    }

    public String getTrafficFilePath()
    {
        // Depends on the month at call time, so every load and save after a month change uses a
        // new file.
        return String.format("%s/%s_%s.txt", FileStorage.getTrafficDirPath(), this.filePrefix, this.getCurrentMonth());
    }

    public String getBackupFilePath() {
        return String.format("%s/%s_%s_bak.txt", FileStorage.getTrafficDirPath(), this.filePrefix, this.getCurrentMonth());
    }

    // 获得、移动网络上APP产生的流量
    public long getMobileAppBytes() {
        // App bytes are the UID totals minus the web totals, held at or above mobileTotalFloor: a
        // first result of 5000 sets the floor to 5000, and a later computed 4800 still returns
        // 5000.
        long res = this.mobileTxBytes + this.mobileRxBytes - this.mobileWebTxBytes - this.mobileWebRxBytes;
        if (res < this.mobileTotalFloor)
            res = this.mobileTotalFloor;
        else
            this.mobileTotalFloor = res;
        // A negative result is reported as zero; the floor may still have been set to that
        // negative value.
        if (res >= 0)
            return res;
        else
            return 0;
    }

    public long getDayMobileAppBytes() {
        long res = this.dayMobileTxBytes + this.dayMobileRxBytes
                - this.dayMobileWebTxBytes - this.dayMobileWebRxBytes;
        // Same floor rule as getMobileAppBytes, applied to today's mobile counters with
        // dayMobileTotalFloor, which is reset on each day change.
        if (res < this.dayMobileTotalFloor)
            res = this.dayMobileTotalFloor;
        else
            this.dayMobileTotalFloor = res;
        if (res >= 0)
            return res;
        else
            return 0;
    }

    // 获得WiFi网络上APP产生的流量
    public long getWifiAppBytes() {
        // No floor is kept for Wi-Fi, so this can go down if the web totals grow faster than the
        // UID totals; only negatives are clamped to zero.
        long res = this.wifiTxBytes + this.wifiRxBytes - this.wifiWebTxBytes
                - this.wifiWebRxBytes;
        if (res >= 0)
            return res;
        else
            return 0;
    }

    public long getDayWifiAppBytes() {
        long res = this.dayWifiTxBytes + this.dayWifiRxBytes
                - this.dayWifiWebTxBytes - this.dayWifiWebRxBytes;
        if (res >= 0)
            return res;
        else
            return 0;
    }

    public void addTxBytes(long num) {
        // Feeds the webTx delta of the next sample; no lock is taken here.
        this.txCounter += num;
    }

    public void addRxBytes(long num) {
        this.rxCounter += num;
    }

    // 获得APP流量及计数器流量的增量
    private long[] readTrafficDeltas() {

        long currentUidRx = 0;
        long currentUidTx = 0;

        // 获取uidRx/uidTx
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // TrafficStats counts per UID since boot; a reboot lowers the counter below the
            // baseline and makes this delta negative.
            currentUidRx = TrafficStats.getUidRxBytes(this.uid);
            currentUidTx = TrafficStats.getUidTxBytes(this.uid);
        } else {
            currentUidRx = ProcessMonitor.getInstance().getTcpRcvBytes(
                    this.uid);
            currentUidTx = ProcessMonitor.getInstance().getTcpSndBytes(
                    this.uid);
        }

        // 获得目前计数器累计的流量
        long currentRxCounter = this.rxCounter;
        long currentTxCounter = this.txCounter;

        // 计算增量
        long[] deltas = {
                currentUidRx - this.lastUidRxBytes,
                currentUidTx - this.lastUidTxBytes,
                currentRxCounter - this.lastRxCounter,
                currentTxCounter - this.lastTxCounter};

        // 记录流量，用于下次计算增量
        this.lastUidRxBytes = currentUidRx;
        this.lastUidTxBytes = currentUidTx;
        this.lastRxCounter = currentRxCounter;
        this.lastTxCounter = currentTxCounter;

        // 返回增量
        return deltas;
    }

    // 暂停或恢复流量统计，并重置增量基准
    public void setSuspended(boolean value) {
        synchronized (this) {
            this.suspended = value;
            // Reading the deltas here moves the baselines to now, so bytes from before the switch
            // are dropped instead of landing in the next sample.
            readTrafficDeltas();
        }
    }

    // 获取本应用进程的网络连接
    public ArrayList<Connection> getConnections() {
        ArrayList<Connection> connections = new ArrayList<Connection>();

        String pkgName = this.context.getPackageName();
        ActivityManager am = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procList = am
                .getRunningAppProcesses();
        // If several processes have the package's name, the last match wins; with no match the
        // empty list is returned.
        for (int i = 0; i < procList.size(); i++) {
            ActivityManager.RunningAppProcessInfo appProcess = procList.get(i);
            if (appProcess.processName.equals(pkgName)) {
                Logger.debug(tag, "getconnections");
                // The pid and uid are passed to ConnectionScanner as decimal strings.
                connections = ConnectionScanner.getInstance()
                        .getConnectionsForPid(appProcess.pid + "",
                                appProcess.uid + "");
            }
        }

        return connections;
    }

    public void stop() {
        // Only sets the flag; the sampler thread exits after finishing its current sleep and save.
        this.stopped = true;
    }

}
