package com.calbelix.model;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;

import com.calbelix.apn.ByteFormatter;
import com.calbelix.log.file.Logger;
import com.calbelix.mobileiq.animation.ApnHelper;
import com.calbelix.mobileiq.core.ScheduleTimer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * The device as the app and its libraries see it: network, telephony, Wi-Fi, location, CPU and
 * memory, version, screen and notification. init must run first, on a thread with a Looper.
 */
public class DeviceInfo {
    private static final String TAG = "DeviceInfo";
    /** The task-bar notification's id, the same one TaskBarController uses. */
    private static final int NOTIFICATION_ID = 1024 * 1024;

    private static DeviceInfo instance = new DeviceInfo();

    /** The current network's HTTP proxy, refreshed on every connectivity change. */
    public boolean needProxy = false;
    public String proxyHost = null;
    public int proxyPort = -1;
    /** ServiceState.STATE_*, as the phone last reported it. */
    public int serviceState = ServiceState.STATE_OUT_OF_SERVICE;

    private Context context;
    private SignalStrength signalStrength;
    private ScheduleTimer locationTimer;
    private int batteryLevel = -1;
    private long startupTime;
    private long totalMemory;
    private long availableMemory;
    private long lastCpuTotal;
    private long lastCpuIdle;

    public static DeviceInfo getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        startupTime = ByteFormatter.getCurrentTime();
        getTelephonyManager().listen(new PhoneStateListener() {
            @Override
            public void onServiceStateChanged(ServiceState state) {
                serviceState = state.getState();
            }

            @Override
            public void onSignalStrengthsChanged(SignalStrength strength) {
                signalStrength = strength;
            }
        }, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        this.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateProxy();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        updateProxy();
        updateMemory();
    }

    private void updateProxy() {
        proxyHost = Proxy.getHost(context);
        proxyPort = Proxy.getPort(context);
        needProxy = proxyHost != null && proxyHost.length() > 0 && proxyPort > 0;
    }

    private ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public TelephonyManager getTelephonyManager() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public WifiManager getWifiManager() {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /** TelephonyManager.NETWORK_TYPE_* of the cellular network. */
    public static int getNetworkType(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType();
    }

    /** True when the wired (Ethernet) card is connected. */
    public static boolean isNCardConnected() {
        NetworkInfo info = instance.getConnectivityManager().getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        return info != null && info.isConnected();
    }

    public boolean isNetworkAvailable() {
        return ApnHelper.isNetworkConnected(context);
    }

    /**
     * "No Net", "WiFi", "Other" (a wired or other non-cellular network) or the cellular generation
     * "2G", "3G", "4G", "5G" ("Mobile" when unknown). Callers compare these literals with ==.
     */
    public String getNetworkLabel() {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        if (!isNetworkAvailable()) {
            return "No Net";
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WiFi";
        } else if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return "Other";
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "Mobile";
        }
    }

    /** ApnHelper's carrier code (OPERATOR_*) of the SIM's operator. */
    public int getSimOperatorType() {
        return toOperatorType(getTelephonyManager().getSimOperator());
    }

    /** ApnHelper's carrier code (OPERATOR_*) of the network the phone is registered on. */
    public int getOperatorType() {
        return toOperatorType(getTelephonyManager().getNetworkOperator());
    }

    /** MCC and MNC to a carrier code: 46000 CMCC, China Mobile's other MNCs CMCC_WAP. */
    private static int toOperatorType(String numeric) {
        if ("46000".equals(numeric)) {
            return ApnHelper.OPERATOR_CMCC;
        } else if ("46002".equals(numeric) || "46004".equals(numeric) || "46007".equals(numeric)
                || "46008".equals(numeric)) {
            return ApnHelper.OPERATOR_CMCC_WAP;
        } else if ("46001".equals(numeric) || "46006".equals(numeric) || "46009".equals(numeric)) {
            return ApnHelper.OPERATOR_UNICOM;
        } else if ("46003".equals(numeric) || "46005".equals(numeric) || "46011".equals(numeric)) {
            return ApnHelper.OPERATOR_TELECOM;
        }
        return ApnHelper.OPERATOR_NONE;
    }

    public String getSubscriberId() {
        return getTelephonyManager().getSubscriberId();
    }

    public String getPhoneNumber() {
        return getTelephonyManager().getLine1Number();
    }

    /** The serving cell's id, or -1 when it is not known. */
    public int getCellId() {
        CellLocation location = getTelephonyManager().getCellLocation();
        if (location instanceof GsmCellLocation) {
            return ((GsmCellLocation) location).getCid();
        } else if (location instanceof CdmaCellLocation) {
            return ((CdmaCellLocation) location).getBaseStationId();
        }
        return -1;
    }

    /** Signal level 0..4 of the cellular network. */
    public int getCellLevel() {
        return signalStrength == null ? 0 : signalStrength.getLevel();
    }

    /** Cellular signal in dBm, or -1 when none was reported. */
    public int getMobileSignalStrength() {
        List<CellSignalStrength> strengths = signalStrength == null ? null : signalStrength.getCellSignalStrengths();
        return strengths == null || strengths.isEmpty() ? -1 : strengths.get(0).getDbm();
    }

    public boolean isLteCell() {
        return getNetworkType(context) == TelephonyManager.NETWORK_TYPE_LTE;
    }

    /** The newest fix that GPS or the network provider holds, or null. */
    public Location getLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location network = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        return gps == null || (network != null && network.getTime() > gps.getTime()) ? network : gps;
    }

    /** Starts the timer that keeps requesting a location fix. */
    public void startPeriodicTask() {
        if (locationTimer == null) {
            AgentLocationManager.getInstance().init(context);
            locationTimer = new ScheduleTimer();
            locationTimer.start();
        }
    }

    public void stopPeriodicTask() {
        if (locationTimer != null) {
            locationTimer.stopTimer();
            AgentLocationManager.getInstance().stopLocating();
            locationTimer = null;
        }
    }

    /** The first IPv4 address of an interface that is up, other than loopback; "" if none. */
    public String getLocalIp() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif.isUp() && !nif.isLoopback()) {
                    for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                        if (address instanceof Inet4Address) {
                            return address.getHostAddress();
                        }
                    }
                }
            }
        } catch (IOException e) {
            Logger.e(TAG, "getLocalIp: " + e.getMessage());
        }
        return "";
    }

    public String getIpv4Address() {
        return getLocalIp();
    }

    /** The Wi-Fi DHCP address, as an int in the same byte order as DhcpInfo's other fields. */
    public int getIpAddressInt() {
        return getWifiManager().getDhcpInfo().ipAddress;
    }

    /** The connected Wi-Fi network's SSID without its quotes, or null. */
    public String getSsid() {
        String ssid = getWifiManager().getConnectionInfo().getSSID();
        return ssid == null ? null : ssid.replace("\"", "");
    }

    public boolean isWifiConnected() {
        NetworkInfo info = getConnectivityManager().getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    public void disableWifi() {
        getWifiManager().setWifiEnabled(false);
    }

    /** 0 open, 1 WEP, 2 WPA/WPA2 PSK, 3 EAP. */
    public int getSecurityType(ScanResult result) {
        String capabilities = result.capabilities;
        return capabilities.contains("WEP") ? 1 : capabilities.contains("PSK") ? 2 : capabilities.contains("EAP") ? 3 : 0;
    }

    /** The access point's level 0..4. */
    public int getSignalLevel(ScanResult result) {
        return WifiManager.calculateSignalLevel(result.level, 5);
    }

    public boolean isMobileDataEnabled(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).isDataEnabled();
    }

    /** Needs the system's permission to change the phone state; without it the call is logged. */
    public void setMobileData(Context context, boolean enabled) {
        try {
            ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(enabled);
        } catch (SecurityException e) {
            Logger.e(TAG, "setMobileData: " + e.getMessage());
        }
    }

    public boolean isRooted() {
        return ApnHelper.isRooted("su");
    }

    /** Runs cmd in workDir and returns what it wrote to stdout, or "" when it could not run. */
    public String runCommand(String[] cmd, String workDir) {
        try {
            Process process = new ProcessBuilder(cmd).directory(new File(workDir)).start();
            try {
                return ByteFormatter.readAsString(process.getInputStream());
            } finally {
                process.destroy();
            }
        } catch (IOException e) {
            Logger.e(TAG, "runCommand: " + e.getMessage());
            return "";
        }
    }

    private static String readLine(String path, String prefix) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(path));
            try {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    if (line.startsWith(prefix)) {
                        return line;
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            Logger.e(TAG, "read " + path + ": " + e.getMessage());
        }
        return null;
    }

    /** The kernel release from /proc/version, e.g. "4.9.186". */
    public String readKernelVersion() {
        String line = readLine("/proc/version", "Linux version ");
        return line == null ? null : line.split("\\s+")[2];
    }

    public String getProductModel() {
        return Build.PRODUCT;
    }

    private PackageInfo getPackageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getVersionName() {
        return getPackageInfo().versionName;
    }

    public int getVersionCode() {
        return getPackageInfo().versionCode;
    }

    /** The moment the system booted, on ByteFormatter.getCurrentTime's clock. */
    public long getUpTime() {
        return ByteFormatter.getCurrentTime() - SystemClock.elapsedRealtime() * 1000L;
    }

    /** Percent of CPU time busy since the previous call (since boot on the first), from /proc/stat. */
    public double getCpuUsage() {
        String line = readLine("/proc/stat", "cpu ");
        if (line == null) {
            return 0;
        }
        String[] fields = line.trim().split("\\s+");
        long total = 0;
        // user, nice, system, idle, iowait, irq, softirq, steal; guest time is already in user
        for (int i = 1; i < Math.min(fields.length, 9); i++) {
            total += Long.parseLong(fields[i]);
        }
        long idle = Long.parseLong(fields[4]) + (fields.length > 5 ? Long.parseLong(fields[5]) : 0);
        double usage = total == lastCpuTotal ? 0 : 100.0 * (1 - (double) (idle - lastCpuIdle) / (total - lastCpuTotal));
        lastCpuTotal = total;
        lastCpuIdle = idle;
        return usage;
    }

    /** Reads total and available memory from /proc/meminfo. */
    public void updateMemory() {
        totalMemory = readMemInfo("MemTotal:");
        availableMemory = readMemInfo("MemAvailable:");
    }

    private static long readMemInfo(String key) {
        String line = readLine("/proc/meminfo", key);
        return line == null ? 0 : Long.parseLong(line.replaceAll("\\D", "")) * 1024L;
    }

    /** Percent of memory in use, as of the last updateMemory. */
    public double getRamUsage() {
        return totalMemory == 0 ? 0 : 100.0 * (totalMemory - availableMemory) / totalMemory;
    }

    public void setBatteryLevel(int level) {
        batteryLevel = level;
    }

    /** Puts ram{totalBytes, availableBytes, usedPercent} and cpu{usedPercent}. */
    public void fillStatus(JSONObject status) {
        updateMemory();
        try {
            status.put("ram", new JSONObject().put("totalBytes", totalMemory)
                    .put("availableBytes", availableMemory).put("usedPercent", (int) getRamUsage()));
            status.put("cpu", new JSONObject().put("usedPercent", (int) getCpuUsage()));
        } catch (JSONException e) {
            Logger.e(TAG, "fillStatus: " + e.getMessage());
        }
    }

    /** The mobileAgentStatus object that the reports and the test agent send. */
    public JSONObject buildReportJson() {
        JSONObject json = new JSONObject();
        TelephonyManager telephony = getTelephonyManager();
        WifiInfo wifi = getWifiManager().getConnectionInfo();
        NetworkInfo active = getConnectivityManager().getActiveNetworkInfo();
        StatFs data = new StatFs(Environment.getDataDirectory().getPath());
        updateMemory();
        try {
            json.put("userIp", getLocalIp());
            json.put("networkType", getNetworkLabel());
            json.put("phoneType", telephony.getPhoneType());
            json.put("imei", telephony.getDeviceId());
            json.put("msisdn", getPhoneNumber());
            json.put("simState", telephony.getSimState());
            json.put("apn", active != null && active.getType() == ConnectivityManager.TYPE_MOBILE ? active.getExtraInfo() : "");
            json.put("noiseStrength", getMobileSignalStrength());
            json.put("noiseSignal", getCellLevel());
            json.put("wifiSignalStrength", wifi.getRssi());
            json.put("bitRates", wifi.getLinkSpeed());
            Location location = getLocation();
            if (location != null) {
                json.put("lng", location.getLongitude());
                json.put("longitude", location.getLongitude());
                json.put("lat", location.getLatitude());
                json.put("latitude", location.getLatitude());
            }
            json.put("platform", "Android");
            json.put("osVersion", Build.VERSION.RELEASE);
            json.put("phoneModel", Build.MODEL);
            json.put("productModel", getProductModel());
            json.put("osUpTime", getUpTime());
            json.put("startupTime", startupTime);
            json.put("systemTime", ByteFormatter.getCurrentTime());
            json.put("cpu", Runtime.getRuntime().availableProcessors());
            json.put("cpuUsage", getCpuUsage());
            json.put("memory", getRamUsage());
            json.put("battery", batteryLevel);
            if (data.getTotalBytes() > 0) {
                json.put("disk", 100.0 * (data.getTotalBytes() - data.getAvailableBytes()) / data.getTotalBytes());
            }
        } catch (JSONException e) {
            Logger.e(TAG, "buildReportJson: " + e.getMessage());
        }
        return json;
    }

    /** [0] width and [1] height in pixels, [2] width and [3] height in dp. */
    public int[] getScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new int[]{metrics.widthPixels, metrics.heightPixels,
                (int) (metrics.widthPixels / metrics.density), (int) (metrics.heightPixels / metrics.density)};
    }

    public int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** True when className is the activity on top of this app's current task. */
    public boolean isTopActivity(String className) {
        List<ActivityManager.RunningTaskInfo> tasks =
                ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
        return !tasks.isEmpty() && tasks.get(0).topActivity.getClassName().equals(className);
    }

    public void sendBroadcastIntent(Intent intent) {
        context.sendBroadcast(intent);
    }

    /** The task-bar notification for releases without Notification.Builder.build(). */
    @SuppressWarnings("deprecation")
    public void showNotification(String text, Context context, Intent intent, boolean ongoing) {
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setTicker(text)
                .setWhen(System.currentTimeMillis())
                .setOngoing(ongoing)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, 0))
                .getNotification();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
    }

    public void cancelNotification() {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }
}
