/*
 * Singleton that gathers per-process statistics on an Android device. It runs `top` once per
 * request, parses its rows by column offset from the PID header, reads per-uid TCP counters from
 * /proc/uid_stat, and asks ActivityManager and PackageManager for memory, labels and system flags.
 * `init` must run first, because it sets the managers and creates `topRows` and `networkApps`,
 * which later calls use without null checks. `buildProcessList` turns TrafficRecords parsed from
 * `top` output into one ProcessInfo per uid in `processes`. `updateCpuUsage` or
 * `updateTrafficUsage` then fills each entry's cpu value and sets `totalUsage`.
 */
package com.calbelix.model;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Debug.MemoryInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.calbelix.traffic.TrafficRecord;
import com.calbelix.apn.ByteFormatter;

public class ProcessMonitor {
    public static final String TAG = ProcessMonitor.class.getSimpleName();
    private static ProcessMonitor instance = null;
    public List<ProcessInfo> processes = null;
    public List<TrafficRecord> trafficRecords;
    /**
     * Filled on the first `getPidByName` call and never reloaded here, so later lookups see that
     * first snapshot.
     */
    List<RunningAppProcessInfo> runningProcesses = null;
    /**
     * Loaded lazily by `findAppRecords` and reloaded on every `loadNetworkApps` call.
     */
    public List<Connection> appRecords = null;
    private Context context = null;
    ActivityManager activityManager = null;
    /**
     * Loaded once by `findAppInfo` or `preloadApps` and then kept for the life of the singleton.
     */
    private List<ApplicationInfo> installedApps = null;
    private PackageManager packageManager = null;
    /**
     * Maps pid to the whole-number CPU percent from the last `updateCpuUsage`; `buildProcessList`
     * copies these values into fresh entries.
     */
    private HashMap<Integer, Integer> cpuByPid = new HashMap<Integer, Integer>();


    /**
     * Filled by `DeviceInfo.fillStatus` in `logStats`, which then reads its "ram" and "cpu"
     * objects.
     */
    private JSONObject statsJson = new JSONObject();

    private double totalUsage;
    /**
     * With a base of -1, the defaults below are pid at word 0 and cpu at word 1 until a header has
     * been parsed.
     */
    private static int indexBase = -1;

    // Column positions in the output of top, relative to the PID column
    private static int pidIndex = indexBase + 1;
    /**
     * Static and rewritten by `parseTop` on each header, so it holds the CPU column offset from
     * the most recent `top` output.
     */
    private static int cpuIndex = indexBase + 2;
    private final static int reservedIndex3 = indexBase + 3;
    private final static int reservedIndex4 = indexBase + 4;
    private final static int reservedIndex5 = indexBase + 5;
    private final static int reservedIndex6 = indexBase + 6;
    private final static int reservedIndex7 = indexBase + 7;
    private final static int reservedIndex8 = indexBase + 8;
    private final static int reservedIndex9 = indexBase + 9;
    private final static int unusedCount = 9;
    /**
     * Holds the split data rows after the header of the last parsed output; `parseTop` clears it
     * first, so it must already exist (see `init`).
     */
    private List<String[]> topRows = null;

    public List<AppInfo> networkApps = null;

    public static ProcessMonitor getInstance() {
        if (instance == null) {
            instance = new ProcessMonitor();
        }
        return instance;
    }

    ProcessMonitor() {
    }

    /**
     * Lines before the first one containing "PID" are dropped. That header sets the column
     * offsets, and every later line without "PID" is trimmed and split on runs of spaces. Example
     * header "  PID USER CPU% S" splits to ["", "PID", "USER", "CPU%", "S"], so PID is at 1, CPU%
     * at 3 and cpuIndex becomes 2. The row "1234 u0_a5 3% S" then gives words[0]="1234" and
     * words[2]="3%". Returns the number of rows kept.
     */
    private int parseTop(String content) {
        topRows.clear();
        String[] lines = content.split("[\n]+");
        boolean topRowStarted = false;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.indexOf("PID") == -1) {
                if (topRowStarted) {
                    String[] words = line.trim().split("[ ]+");
                    topRows.add(words);
                }
            } else {
                if (line.indexOf("PID") >= 0) {
                    String[] words = line.split("[ ]+");
                    // Data rows are trimmed, so PID is taken as their first word. Measuring the
                    // CPU column from PID keeps the untrimmed header's leading empty word from
                    // shifting the offset.
                    pidIndex = 0;
                    int index = 0;
                    for (int j = 0; j < words.length; j++) {
                        if (words[j].equals("PID"))
                            index = j;
                        if (words[j].equals("%CPU") || words[j].equals("CPU%"))
                            cpuIndex = j - index;
                    }
                    topRowStarted = true;
                }
            }
        }
        return topRows.size();
    }

    /**
     * Compares each connection's uid string with the decimal form of `uid`. Returns null rather
     * than an empty list when nothing matches.
     */
    private List<Connection> findAppRecords(int uid) {
        if (appRecords == null) {
            appRecords = ConnectionScanner.getInstance().getAllConnections();
        }
        List<Connection> ret = null;
        for (int i = 0; i < appRecords.size(); i++) {
            Connection conn = appRecords.get(i);
            if (String.valueOf(uid).equals(conn.uid)) {
                if (ret == null) {
                    ret = new ArrayList<Connection>();
                }
                ret.add(conn);
            }
        }
        return ret;
    }

    /**
     * Runs `top -n 1` from /system/bin/ through DeviceInfo. The result goes straight to the
     * parsers; only `readTrafficRecords` checks it for null.
     */
    private String fetchProcessInfo() {
        Log.d(TAG, "start fetch_process_info. . . . ");
        String[] cmd = {"/system/bin/top", "-n", "1"};
        String result = DeviceInfo.getInstance().runCommand(cmd, "/system/bin/");
        return result;
    }

    /**
     * Matches against each ApplicationInfo's processName, not its packageName. Returns null for a
     * null name or when no installed app matches.
     */
    public ApplicationInfo findAppInfo(String packageName) {
        if (packageName != null) {
            if (installedApps == null) {
                installedApps = packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
            }
            for (ApplicationInfo app : installedApps) {
                if (packageName.equals(app.processName)) {
                    return app;
                }
            }
        }
        return null;
    }

    /**
     * Runs `top` afresh and takes the CPU column of the first row whose PID word equals `pId`. The
     * value is truncated to an int before it is stored as a double, so "3.7%" returns "3.0"; no
     * match returns "0.0". A row too short for the column indexes throws, which ends the scan at
     * that point.
     */
    public String getCpuUsage(int pId) {
        double cpuUsage = 0.0;
        if (processes == null) {
            processes = new ArrayList<ProcessInfo>();
        }
        parseTop(fetchProcessInfo());

        try {
            loopPidCpu:
            for (String[] words : topRows) {
                if (words[pidIndex] != null) {
                    if (words[pidIndex].equals(String.format("%d", pId))) {
                        String cpu = words[cpuIndex];
                        if (cpu.indexOf("%") >= 0) {
                            cpuUsage += (int) Double.parseDouble(cpu.replace("%", ""));
                        } else {
                            cpuUsage += (int) Double.parseDouble(cpu);
                        }
                        break loopPidCpu;
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return String.valueOf(cpuUsage);

    }

    public void setTotalUsage(double totalUsage) {
        this.totalUsage = totalUsage;
    }

    /**
     * Must be called before any method that uses the managers or `topRows`. Each call replaces
     * `processes` with an empty list, while `topRows` and `networkApps` are created only once.
     */
    public void init(Context ctx) {
        this.context = ctx;
        activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        packageManager = ctx.getApplicationContext().getPackageManager();
        processes = new ArrayList<ProcessInfo>();
        if (topRows == null)
            topRows = new ArrayList<String[]>();
        if (networkApps == null) {
            networkApps = new ArrayList<AppInfo>();
        }
    }

    /**
     * True only when FLAG_SYSTEM is set and FLAG_UPDATED_SYSTEM_APP is clear, so a system app that
     * has been updated counts as a user app.
     */
    public boolean isSystemApp(ApplicationInfo app) {
        boolean isSystemApp = false;
        if (((app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) && ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0)) {
            isSystemApp = true;
        }
        return isSystemApp;
    }

    /**
     * Each string is handed to `killBackgroundProcesses`, which takes a package name. The result
     * is true whenever the loop completes.
     */
    public boolean killProcesses(List<String> pids) {
        boolean done = false;
        for (int i = 0; i < pids.size(); i++) {
            activityManager.killBackgroundProcesses(pids.get(i));
        }
        done = true;
        return done;
    }

    /**
     * Returns -1 when no running process in the cached snapshot has this exact name.
     */
    public int getPidByName(String procName) {
        int pid = -1;
        if (runningProcesses == null) {
            runningProcesses = activityManager.getRunningAppProcesses();
        }
        for (RunningAppProcessInfo procInfo : runningProcesses) {
            if (procName.equals(procInfo.processName)) {
                pid = procInfo.pid;
                break;
            }
        }
        return pid;
    }

    /**
     * `getTotalPrivateDirty` is in kB, so it is scaled by 1024. For example, 2048 kB gives 2097152
     * bytes, returned as the formatted size followed by " ramUsed:2097152".
     */
    public String getMemoryUsage(int pid) {
        int[] pids = new int[]{pid};
        MemoryInfo[] memInfo = activityManager.getProcessMemoryInfo(pids);
        return ByteFormatter.format(memInfo[0].getTotalPrivateDirty() * 1024, false, true) + " ramUsed:" + memInfo[0].getTotalPrivateDirty() * 1024;
    }

    /**
     * Fills the same cache that `findAppInfo` reads, so later lookups skip the PackageManager
     * query.
     */
    public void preloadApps() {
        if (installedApps == null) {
            installedApps = packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        }
    }

    /**
     * Any failure, such as a missing file or an unparsable line, yields -1.
     */
    public long getTcpRcvBytes(int uid) {
        long tcp_rcv = -1l;
        try {
            // The per-uid counter file holds one decimal number on its first line.
            FileReader o_rcv = new FileReader("/proc/uid_stat/" + uid + "/tcp_rcv");
            BufferedReader rcv = new BufferedReader(o_rcv);
            tcp_rcv = Long.parseLong(rcv.readLine());
            rcv.close();
            rcv = null;
            o_rcv = null;
        } catch (Exception e) {
        }
        return tcp_rcv;
    }

    public ActivityManager getActivityManager() {
        return activityManager;
    }

    /**
     * Any failure, such as a missing file or an unparsable line, yields -1.
     */
    public long getTcpSndBytes(int uid) {
        long tcp_snd = -1l;
        try {
            FileReader o_snd = new FileReader("/proc/uid_stat/" + uid + "/tcp_snd");
            BufferedReader snd = new BufferedReader(o_snd);
            tcp_snd = Long.parseLong(snd.readLine());
            snd.close();
            snd = null;
            o_snd = null;
        } catch (Exception e) {
        }
        return tcp_snd;
    }

    public void loadTrafficRecords() {
        trafficRecords = readTrafficRecords();
    }

    public void updateProcessList() {
        buildProcessList();
    }

    /**
     * Each record in `processes` gets its memory from ActivityManager and its cpu from `cpuByPid`.
     * Its label and system flag come from the installed app, if any. `processes` is not cleared
     * here, so entries persist across calls and are only replaced per uid, as described below.
     */
    public void buildProcessList() {
        loadTrafficRecords();

        for (int i = 0; i < trafficRecords.size(); i++) {
            TrafficRecord trafficRecord = trafficRecords.get(i);
            ProcessInfo processInfo = new ProcessInfo();
            processInfo.setProcessName(trafficRecord.processName);
            processInfo.setPid(trafficRecord.pid);
            processInfo.setUid(trafficRecord.uid);


            // A one-element pid array, so `memInfo[0]` belongs to this process.
            int[] pids = new int[]{trafficRecord.pid};
            MemoryInfo[] memInfo = activityManager.getProcessMemoryInfo(pids);

            processInfo.setRamUsed(memInfo[0].getTotalPrivateDirty() * 1024);
            processInfo.setMemory(ByteFormatter.format(memInfo[0].getTotalPrivateDirty() * 1024, false, true));


            ApplicationInfo app = findAppInfo(trafficRecord.processName);
            // Only pids seen by an earlier `updateCpuUsage` have a value; other entries keep
            // ProcessInfo's default.
            if (cpuByPid.get(trafficRecord.pid) != null) {
                processInfo.setCpu(cpuByPid.get(trafficRecord.pid));
            }
            if (app != null) {
                processInfo.setProgramName(app.loadLabel(packageManager).toString());
                processInfo.setSystem(isSystemApp(app));
            } else {
                processInfo.setProgramName(trafficRecord.processName);
                processInfo.setSystem(true);
            }

            // processes keeps one entry per uid. A later app record with the same uid replaces the
            // earlier entry in place; a process with no installed app only fills a new uid.
            boolean newApp = true;
            for (int k = 0; k < processes.size(); k++) {
                if (processes.get(k).getUid() == processInfo.getUid()) {
                    newApp = false;
                    if (app != null) {
                        processes.set(k, processInfo);
                    }
                    break;
                }
            }
            if (newApp) {
                processes.add(processInfo);
            }

        }

    }

    /**
     * Needs `trafficRecords` to be loaded already, by `buildProcessList` or `loadTrafficRecords`.
     * Each process takes the usage of the first record with its pid, and `totalUsage` becomes the
     * sum of the matched values.
     */
    public void updateTrafficUsage() {
        if (processes == null) {
            processes = new ArrayList<ProcessInfo>();
        }
        double sum = 0.0;
        for (ProcessInfo process : processes) {
            for (TrafficRecord trafficRecord : trafficRecords) {
                if (process.getPid() == trafficRecord.pid) {
                    process.setCpu(trafficRecord.usage);
                    sum += trafficRecord.usage;
                    break;
                }
            }
        }
        totalUsage = sum;
    }

    /**
     * Runs `top` again. For each row, the first process with the same pid gets the truncated CPU
     * percent, which is also recorded in `cpuByPid`. Rows for pids not in `processes` are ignored.
     * If a short row throws, the remaining rows are skipped, but the partial sum is still stored.
     */
    public void updateCpuUsage() {
        if (processes == null) {
            processes = new ArrayList<ProcessInfo>();
        }
        parseTop(fetchProcessInfo());
        double sum = 0.0;
        try {
            for (String[] words : topRows) {
                for (int i = 0; i < processes.size(); i++) {
                    if (words[pidIndex] != null) {
                        if (words[pidIndex].equals(String.format("%d", processes.get(i).getPid()))) {
                            int cpuUsed = 0;
                            String cpu = words[cpuIndex];
                            if (cpu.indexOf("%") >= 0) {
                                cpuUsed = (int) Double.parseDouble(cpu.replace("%", ""));
                            } else {
                                cpuUsed = (int) Double.parseDouble(cpu);
                            }
                            cpuByPid.put(Integer.parseInt(words[pidIndex]), cpuUsed);
                            processes.get(i).setCpu(cpuUsed);
                            sum += cpuUsed;
                            break;
                        }
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        totalUsage = sum;
    }

    /**
     * Runs `top` on its own rather than reusing `topRows`, and passes every line, header included,
     * to TrafficRecord. Lines whose constructor throws are logged and dropped, and a null result
     * gives an empty list.
     */
    public List<TrafficRecord> readTrafficRecords() {
        List<TrafficRecord> records = new ArrayList<TrafficRecord>();
        String top = fetchProcessInfo();
        List<String> lines = top == null ? null : Arrays.asList(top.split("\n"));
        if (lines != null) {
            for (String line : lines) {
                try {
                    TrafficRecord record = new TrafficRecord(line);
                    records.add(record);
                } catch (Exception e) {
                    Log.d(TAG, "Failed parsing line " + line);
                }
            }
        }
        return records;
    }

    /**
     * Does nothing until `processes` exists. If "ram" or "cpu" or one of their fields is missing,
     * the JSONException leaves the summary as an empty string, which is still logged. Each
     * per-process line ends with a label that marks it as a system or user process.
     */
    public void logStats() {
        if (processes != null) {
            DeviceInfo.getInstance().fillStatus(statsJson);
            JSONObject ram = null;
            JSONObject cpu = null;
            if (statsJson != null) {
                String item = "";
                try {
                    ram = statsJson.getJSONObject("ram");
                    long totalBytes = ram.getLong("totalBytes");
                    String total = ByteFormatter.format(totalBytes, false, true);
                    String available = ByteFormatter.format(ram.getLong("availableBytes"), false, true);
                    cpu = statsJson.getJSONObject("cpu");
                    item = String.format("ProcessNum:%d,TotolMemory:%s ; availableMemory:%s ; memoryUsed:%d %% ; cpu:%d", processes.size(), total, available, ram.getInt("usedPercent"), cpu.getInt("usedPercent"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, item);
            }
            for (int i = 0; i < processes.size(); i++) {
                String name = processes.get(i).getProgramName();
                String processName = processes.get(i).getProcessName();
                int cpuUse = processes.get(i).getCpu();
                String mem = processes.get(i).getMemory();
                int pid = processes.get(i).getPid();
                int uid = processes.get(i).getUid();
                boolean isSystem = processes.get(i).isSystem();

                String logItem = String.format("Name:%s ; ProcessName:%s ;cpu:%s ; mem:%s; pID:%d ; uId:%d ; %s ",
                        name, processName, cpuUse, mem, pid, uid, (isSystem ? "系统进程" : "用户进程"));
                Log.d(TAG, logItem);
            }
        }
    }

    public double getTotalUsage() {
        return totalUsage;
    }

    /**
     * Rebuilds `networkApps` from every installed app except those whose INTERNET permission check
     * returns PERMISSION_DENIED. Connections are reloaded first, so each app gets the current list
     * for its uid, or null when it has none. Any exception stops the loop and leaves the list
     * partly filled.
     */
    public void loadNetworkApps() {
        try {
            List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
            if (installedApplications != null) {
                networkApps.clear();
                appRecords = ConnectionScanner.getInstance().getAllConnections();
                for (int i = 0; i < installedApplications.size(); i++) {
                    ApplicationInfo app = installedApplications.get(i);
                    int isAccessingInternet = packageManager.checkPermission("android.permission.INTERNET", app.packageName);
                    if (isAccessingInternet == PackageManager.PERMISSION_DENIED) {
                        continue;
                    }
                    AppInfo appInfo = new AppInfo();
                    appInfo.setUid(app.uid);
                    appInfo.setName(app.loadLabel(packageManager).toString());
                    appInfo.setPackageName(app.packageName);
                    appInfo.setSystemApp(isSystemApp(app));
                    appInfo.setApplicationInfo(app);
                    appInfo.setConnections(findAppRecords(app.uid));
                    networkApps.add(appInfo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
