/*
 * Gathers network signal, CPU and memory usage, and this app's traffic counters, and reports each
 * as a Bundle to the listener. start, stop and refresh post messages 0, 1 and 2 to the main
 * handler, and onMessage maps them to the network, system and traffic updates, which report with
 * codes 0, 1 and 2. The constructor picks a fixed pool of three threads, so these updates run on
 * worker threads and may run in parallel. Traffic figures depend on counters kept between refresh
 * calls.
 */
package com.calbelix.mobileiq.app.assisttest;

import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.calbelix.apn.ByteFormatter;
import com.calbelix.model.AccountInfo;
import com.calbelix.model.DeviceInfo;
import com.calbelix.mobileiq.app.controller.RefreshableController;
import com.calbelix.mobileiq.core.StringResources;
import com.calbelix.mobileiq.sdk.MobileIQManager;

import java.util.List;

public class SystemInfoModel extends BasicModel implements RefreshableController {
    /**
     * The app's own uid, so TrafficStats reports only this app's traffic.
     */
    private int uid = 0;

    public SystemInfoModel() {
        // 3 is not one of the special mode values, so BasicModel creates a fixed pool of three
        // threads.
        super(3);
        uid = MobileIQManager.getContext()
                .getApplicationInfo().uid;
    }

    /**
     * Picks a label, a level and a dBm value by network kind, then derives the status text.
     * Integer.MIN_VALUE means no usable reading and MAX_VALUE means a wired link with an address;
     * both fall outside the dBm range checked below, so their final status comes from network
     * availability.
     */
    private void updateNetworkInfo() {
        int level = 0;
        int mdbm = Integer.MIN_VALUE;
        String mtitle = DeviceInfo.getInstance().getNetworkLabel();

        // With the "Other" label and account type 1, an Ethernet link counts as connected only if
        // it also has a non-empty local IP.
        if (mtitle.equals("Other") && AccountInfo.getInstance().getAccountType() == 1) {
            boolean isEthernetUp = DeviceInfo.isNCardConnected();
            String ipaddr = DeviceInfo.getInstance().getLocalIp();
            if (isEthernetUp && !TextUtils.isEmpty(ipaddr)) {
                mdbm = Integer.MAX_VALUE;
                level = mdbm;
            } else {
                mdbm = Integer.MIN_VALUE;
                mtitle  = StringResources.getString("network_disable");
            }
        } else if (!mtitle.equals("WiFi")) {
            level = DeviceInfo.getInstance().getCellLevel();
            mdbm = DeviceInfo.getInstance().getMobileSignalStrength();

        } else {
            mdbm = DeviceInfo.getInstance().getWifiManager().getConnectionInfo()
                    .getRssi();

            // RSSI below -200 is clamped to -113; calculateSignalLevel then maps it to a level
            // from 0 to 4.
            if (mdbm * -1 > 200)
                mdbm = -113;//wifi signal strength can't use level,using rssi.

            level = WifiManager.calculateSignalLevel(mdbm, 5);
        }

        // Built in every case but used only when mdbm is an actual reading.
        String unit = String.format("%d dBm", mdbm);
        String status = mdbm == Integer.MIN_VALUE ? "" : (mdbm == Integer.MAX_VALUE ? StringResources.getString("state_in_service") : unit);
        boolean statusFromServiceState = false;
        // For LTE, a reading of -1 or 0 is replaced by service-state text; a state other than the
        // four listed keeps the dBm text, because the range check below is skipped.
        if ((mdbm == -1 || mdbm == 0) && DeviceInfo.getInstance().isLteCell() && !mtitle.equals("WiFi")) {
            statusFromServiceState = true;
            if (DeviceInfo.getInstance().serviceState == ServiceState.STATE_IN_SERVICE) {
                status = StringResources.getString("state_in_service");

            } else if (DeviceInfo.getInstance().serviceState == ServiceState.STATE_EMERGENCY_ONLY) {
                status = StringResources.getString("state_emergency_only");
            } else if (DeviceInfo.getInstance().serviceState == ServiceState.STATE_OUT_OF_SERVICE) {
                status = StringResources.getString("state_out_service");
            }else if (DeviceInfo.getInstance().serviceState == ServiceState.STATE_POWER_OFF) {
                status = StringResources.getString("state_out_service");
            }

        }

        // Blanks status and level here, though the range check below can still set the in-service
        // text when the network reports available.
        if (mtitle.equals("No Net")) {
            mtitle = StringResources.getString("network_disable");
            status = "";
            level = 0;
        }

        // Outside the usable dBm range, except for the LTE case above, the status only tells whether the network is available
        if (!(mdbm < -1 && mdbm > -(113)) && !statusFromServiceState) {
            if (DeviceInfo.getInstance().isNetworkAvailable()) {
                status = StringResources.getString("state_in_service");
            } else
                status = "";
        }

        Bundle data = new Bundle();
        data.putBoolean("key_update_net_info", true);
        data.putInt("key_signal_level", level);
        data.putString("key_signal_name", status);
        data.putString("key_net_type", mtitle);
        getListener().onSuccess(0, data);
    }

    /**
     * CPU is clamped to 1..100, so zero or negative readings show as 1%; memory is only capped at
     * 100. Both are truncated, so 57.9 becomes "57%".
     */
    private void updateSystemInfo() {
        double cpu = DeviceInfo.getInstance().getCpuUsage();

        // Runs before getRamUsage is read.
        DeviceInfo.getInstance().updateMemory();
        if (cpu > 100) {
            cpu = 100;
        }
        if (cpu <= 0) {
            cpu = 1;
        }
        double mem = DeviceInfo.getInstance().getRamUsage();
        if (mem > 100) {
            mem = 100;
        }

        Bundle results = new Bundle();
        results.putBoolean("key_update_system_info", true);
        results.putString("key_memory_usage", String.format("%d%%", (int) mem));
        results.putString("key_cpu_usage", String.format("%d%%", (int) cpu));
        getListener().onSuccess(1, results);
    }

    /**
     * Counters from the previous refresh and the running total since the baseline, kept across
     * refresh calls.
     */
    private long lastRxBytes = 0;
    private long lastTxBytes = 0;
    private long totalBytes = 0;

    private void updateTrafficInfo() {
        long rxBytes = TrafficStats.getUidRxBytes(uid);
        long txBytes = TrafficStats.getUidTxBytes(uid);
        // The first call only records a baseline and reports nothing; a stored counter of 0 sends
        // later calls down this path again.
        if (lastRxBytes == 0 || lastTxBytes == 0) {
            lastRxBytes = rxBytes;
            lastTxBytes = txBytes;
        } else {
            // Bytes since the previous refresh: rx 1000 then 1500 gives 500, a figure per refresh
            // interval rather than per second. The total sums these deltas, so traffic before the
            // baseline is excluded.
            long inputSpeed = (rxBytes - lastRxBytes);
            long outputSpeed = (txBytes - lastTxBytes);
            totalBytes += (inputSpeed + outputSpeed);
            lastRxBytes = rxBytes;
            lastTxBytes = txBytes;
            String strRx = ByteFormatter.format(inputSpeed, false, false);
            String strTx = ByteFormatter.format(outputSpeed, false, false);
            String total = ByteFormatter.format(totalBytes, false, true);
            Bundle results = new Bundle();
            results.putBoolean("key_update_traffic_info", true);
            results.putString("key_str_rx", strRx);
            results.putString("key_str_tx", strTx);
            results.putString("key_total_bytes", total);
            results.putLong("key_rx", inputSpeed);
            results.putLong("key_tx", outputSpeed);
            getListener().onSuccess(2, results);
        }
    }

    @Override
    public void start() {
        getMainHandler().sendEmptyMessage(0);
    }

    @Override
    protected void onMessage(Message msg) {
        int what = msg.what;
        switch (what) {
            case 0:
                updateNetworkInfo();
                break;
            case 1:
                updateSystemInfo();
                break;
            case 2:
                updateTrafficInfo();
            default:
                break;
        }
    }

    @Override
    public void stop() {
        getMainHandler().sendEmptyMessage(1);
    }

    @Override
    public void refresh() {
        getMainHandler().sendEmptyMessage(2);
    }

    /**
     * Returns the dBm of the last cell in getAllCellInfo whose type is handled, or -1 when there
     * is none or the API level is below 17; WCDMA cells are read only on API 18 and up.
     */
    public int getSignalStrength() {
        int strength = -1;
        TelephonyManager telephonyManager = DeviceInfo.getInstance().getTelephonyManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();
            if (cellInfos != null) {
                Log.d("aaaa", "" + cellInfos.size());
                for (CellInfo cell : cellInfos) {
                    if (cell instanceof CellInfoGsm) {
                        strength = ((CellInfoGsm) cell).getCellSignalStrength().getDbm();

                    } else if (cell instanceof CellInfoCdma) {
                        strength = ((CellInfoCdma) cell).getCellSignalStrength().getDbm();
                    } else if (cell instanceof CellInfoWcdma) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            strength = ((CellInfoWcdma) cell).getCellSignalStrength().getDbm();
                        }
                    } else if (cell instanceof CellInfoLte) {
                        strength = ((CellInfoLte) cell).getCellSignalStrength().getDbm();
                    }
                }
            }
        }
        return strength;
    }

}
