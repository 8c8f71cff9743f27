/*
 * Samples network traffic on a timer and pushes update flags and formatted strings to the listener
 * through onSuccess(1, ...). start posts message 2. onMessage then sets running, reads the
 * interval from the collect_info_duration resource, and posts three self-rescheduling runnables on
 * the main handler: total traffic, per-app traffic and process list. Each runnable reposts itself
 * every intervalMs while running is true. onPause clears running, so each loop ends on its next
 * turn, and on that last turn the app and process loops clear their shared ProcessMonitor lists.
 */
package com.calbelix.mobileiq.app.assisttest;

import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calbelix.apn.ByteFormatter;
import com.calbelix.mobileiq.app.controller.TrafficController;
import com.calbelix.mobileiq.constants.TrafficUpdateConstants;
import com.calbelix.mobileiq.core.StringResources;
import com.calbelix.model.AppInfo;
import com.calbelix.model.ProcessMonitor;

import java.util.List;

public class TrafficMonitorModel extends BasicModel implements TrafficController, TrafficUpdateConstants {
    private static final String TAG = "AppTrafficMonitorModel";
    private boolean running = false;
    /**
     * Baselines are taken when the model is constructed. trafficRunnable subtracts them and then
     * replaces them each turn, so its first turn covers the time since construction.
     */
    private long lastRxBytes = TrafficStats.getTotalRxBytes();
    private long lastTxBytes = TrafficStats.getTotalTxBytes();
    /**
     * Delay between turns, read again on each start from the collect_info_duration integer
     * resource.
     */
    private int intervalMs;

    // update process list
    private Runnable processRunnable = new Runnable() {
        public void run() {
            // When stopped, the runnable does not repost, so this is the loop's last turn.
            if (running == false) {
                Log.d(TAG, "collect process info has been cancelled");
                // Clears the shared ProcessMonitor process list on stop; a null list is left
                // alone.
                if (ProcessMonitor.getInstance().processes != null)
                    ProcessMonitor.getInstance().processes.clear();
            } else {
                Log.d(TAG, "start collect process info");
                ProcessMonitor.getInstance().updateProcessList();
                ProcessMonitor.getInstance().updateTrafficUsage();

                Bundle data = new Bundle();
                // The bundle carries only a flag; the collected data itself stays in
                // ProcessMonitor.
                data.putBoolean("key_update_process_list_info", true);
                getListener().onSuccess(1, data);

                Handler handler = getMainHandler();
                // With a null handler the loop ends without rescheduling.
                if (handler != null) {
                    handler.postDelayed(this, intervalMs);
                }
            }
        }
    };

    // update app list
    private Runnable appRunnable = new Runnable() {
        public void run() {
            if (running == false) {
                Log.d(TAG, "collect app info has been cancelled");
                if (ProcessMonitor.getInstance().networkApps != null)
                    ProcessMonitor.getInstance().networkApps.clear();
            } else {
                Log.d(TAG, "start collect app info");

                try {
                    ProcessMonitor.getInstance().loadNetworkApps();
                    List<AppInfo> appList = ProcessMonitor.getInstance().networkApps;

                    // For each network app, the receive and send byte counts come from per-uid
                    // sources and are clamped to at least 0.
                    for (int i = 0; i < appList.size(); i++) {
                        long rcvBytes = -1, sndBytes = -1;
                        int uid = appList.get(i).getUid();

                        // Below API 18, TrafficStats per-uid counters are used directly. Otherwise
                        // the TCP counters from ProcessMonitor are tried first.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            rcvBytes = TrafficStats.getUidRxBytes(uid);
                            sndBytes = TrafficStats.getUidTxBytes(uid);
                        } else {
                            rcvBytes = ProcessMonitor.getInstance().getTcpRcvBytes(uid);
                            sndBytes = ProcessMonitor.getInstance().getTcpSndBytes(uid);
                            // If either TCP counter is -1, both are taken from TrafficStats, so
                            // the pair always comes from one source.
                            if (rcvBytes == -1 || sndBytes == -1) {
                                rcvBytes = TrafficStats.getUidRxBytes(uid);
                                sndBytes = TrafficStats.getUidTxBytes(uid);
                            }
                        }

                        // TrafficStats reports -1 when a counter is unsupported; clamping stores 0
                        // instead.
                        if (rcvBytes < 0) {
                            rcvBytes = 0;
                        }

                        if (sndBytes < 0) {
                            sndBytes = 0;
                        }

                        // Received bytes go into appSize and sent bytes into dataSize on the
                        // AppInfo.
                        appList.get(i).setAppSize(rcvBytes);
                        appList.get(i).setDataSize(sndBytes);
                    }

                    Bundle data = new Bundle();
                    data.putBoolean("key_update_app_list_info", true);
                    getListener().onSuccess(1, data);

                    if (getMainHandler() != null)
                        getMainHandler().postDelayed(this, intervalMs);
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }
    };


    // update traffic info
    private Runnable trafficRunnable = new Runnable() {
        public void run() {
            if (running == false) {
                Log.d(TAG, "collect traffic info has been cancelled");
            } else {
                Log.d(TAG, "start collect traffic info");

                long tx = -1, rx = -1;
                long td = -1;
                long teb = -1;
                long ttb = -1;

                // tx and rx are the change since the previous turn divided by 2. For example, a
                // baseline of 5,000 and a current total of 9,000 give (9,000 - 5,000) / 2 = 2,000.
                tx = TrafficStats.getTotalTxBytes();

                tx -= lastTxBytes;
                tx /= 2;

                rx = TrafficStats.getTotalRxBytes();

                rx -= lastRxBytes;
                rx /= 2;

                // New baselines for the next turn; they also supply the device total used for the
                // Wi-Fi figure below.
                lastRxBytes = TrafficStats.getTotalRxBytes();
                lastTxBytes = TrafficStats.getTotalTxBytes();

                td = TrafficStats.getMobileRxBytes();
                // A -1 (unsupported) mobile counter is counted as 0, so the sums below stay
                // non-negative on that side.
                td = (td == -1 ? 0 : td);

                teb = TrafficStats.getMobileTxBytes();
                teb = (teb == -1 ? 0 : teb);

                // wifi traffic
                ttb = lastRxBytes + lastTxBytes - (td + teb);

                // ttb is everything not counted as mobile. For example, a device total rx+tx of
                // 10,000 with 3,000 mobile gives 7,000. The total string is td + teb + ttb, which
                // therefore equals the device total.
                Bundle data = new Bundle();
                data.putBoolean("key_update_traffic_info", true);
                // Per-turn figures are formatted with flags false, false and cumulative ones with
                // true, true. The mobile and Wi-Fi values are inserted into the mobiletraffic and
                // wifitraffic format strings.
                data.putString("key_on_update_rx", ByteFormatter.format(rx, false, false));
                data.putString("key_on_update_tx", ByteFormatter.format(tx, false, false));
                data.putString("key_on_update_mobile_traffic",
                        String.format(StringResources.getString("mobiletraffic"),
                                ByteFormatter.format((td + teb), true, true)));
                data.putString("key_on_update_wifi_traffic",
                        String.format(StringResources.getString("wifitraffic"),
                                ByteFormatter.format((ttb), true, true)));
                data.putString("key_on_update_total_traffic",
                        ByteFormatter.format((td + teb + ttb), true, true));
                getListener().onSuccess(1, data);

                getMainHandler().postDelayed(this, intervalMs);
            }
        }
    };

    private void stopCollect() {
        Log.d(TAG, "stop collect info");

        // Only clears the flag. Runnables already queued still run once more and end themselves,
        // because nothing removes them here.
        running = false;
    }

    @Override
    public void start() {
        getMainHandler().sendEmptyMessage(2);
    }

    @Override
    protected void onMessage(Message msg) {
        switch (msg.what) {
            case 2:
                // Set before posting so the first turns proceed. Pending turns are removed first,
                // so each loop runs only once.
                running = true;
                // Re-read on every start, so a changed resource value applies from the next start.
                intervalMs = StringResources.getInteger("collect_info_duration");

                // Removing before posting means a repeated start does not leave duplicate loops on
                // the handler.
                getMainHandler().removeCallbacks(trafficRunnable);
                getMainHandler().removeCallbacks(appRunnable);
                getMainHandler().removeCallbacks(processRunnable);

                getMainHandler().post(trafficRunnable);
                getMainHandler().post(appRunnable);
                getMainHandler().post(processRunnable);
                break;
        }
    }

    @Override
    public void onPause() {
        // Pausing ends all three loops; collection resumes only when start is called again.
        super.onPause();

        Log.d(TAG, "AppTrafficMonitorModel:onPause stop collect info");

        stopCollect();
    }
}
