/*
 * Reads the device's APN entries through ApnHelper and reports them to the listener as NetworkItem
 * rows. On request it also applies the SIM operator's APN settings and then reports the outcome.
 * start and stop only post messages 0 and 4 to the main handler, so the work happens later in
 * onMessage, not in the caller. Message 0 runs performFix. That applies settings only on devices
 * older than API 14 or rooted ones, and otherwise reports a cancel. Message 4 only re-reads and
 * re-sends the lists.
 */
package com.calbelix.mobileiq.app.assisttest;

import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import com.calbelix.mobileiq.animation.ApnHelper;
import com.calbelix.mobileiq.app.controller.ApnController;
import com.calbelix.mobileiq.config2.NetClientSession;
import com.calbelix.mobileiq.constants.ApnConstants;
import com.calbelix.mobileiq.model.NetworkItem;
import com.calbelix.mobileiq.sdk.MobileIQManager;
import com.calbelix.model.DeviceInfo;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;

public class ApnFixModel extends BasicModel implements ApnController, ApnConstants {

    private ApnHelper apnHelper;

    /**
     * Chooses between apn_autofix_success and apn_fix_success in performFix and is reset to false
     * after every fix.
     */
    private boolean autoFixing;

    public ApnFixModel() {
        apnHelper = new ApnHelper(MobileIQManager.getContext());
    }

    /**
     * Sends two onSuccess(1, ...) updates. The first carries the preferred APN flagged
     * key_apn_default, but only when its map is non-empty. The second carries every current APN
     * flagged key_apn_info. Always returns true.
     */
    private boolean fixApns(boolean shoudApply) {
        //update apn default list
        Map<String, String> default_apn = apnHelper.getPreferredApnMap();
        // The validity result is checked against the SIM operator type and is passed as the last
        // NetworkItem flag on all five rows of the preferred APN.
        boolean valid = apnHelper.isValidApn(default_apn, DeviceInfo.getInstance().getSimOperatorType());
        if (default_apn.size() > 0) {
            Bundle data1 = new Bundle();
            data1.putSerializable("key_update_apn_default_list", buildApnList(default_apn, valid));
            data1.putBoolean("key_apn_default", true);
            getListener().onSuccess(1, data1);
        }

        //update apn info list
        ArrayList<Map<String, String>> apnMaps = apnHelper.getCurrentApnMaps();
        ArrayList<NetworkItem> list = new ArrayList<>();
        // Each APN adds five rows, so three APNs yield a 15-item list. With no APNs an empty list
        // is still sent.
        for (int i = 0; i < apnMaps.size(); i++) {
            Map<String, String> apnMap = apnMaps.get(i);
            list.addAll(buildApnList(apnMap, apnHelper.isValidApn(apnMap, DeviceInfo.getInstance().getSimOperatorType())));
        }
        Bundle data2 = new Bundle();
        data2.putSerializable("key_update_apn_info_list", list);
        data2.putBoolean("key_apn_info", true);
        getListener().onSuccess(1, data2);

        return true;
    }

    /**
     * Rows come in a fixed order: name, APN, proxy address, port, APN type. A missing key gives a
     * null value. Only the name row passes true as the fourth flag, and every row shares isBlue.
     */
    private ArrayList<NetworkItem> buildApnList(Map<String, String> apnMap, boolean isBlue) {
        ArrayList<NetworkItem> apnList = new ArrayList<>();
        String apn = apnMap.get("apn");
        String port = apnMap.get("port");
        String proxy = apnMap.get("proxy");
        String name = apnMap.get("name");
        String type = apnMap.get("type");

        apnList.add(new NetworkItem("名称", name, true, true, isBlue));
        apnList.add(new NetworkItem("APN", apn, true, false, isBlue));
        apnList.add(new NetworkItem("代理地址", proxy, true, false, isBlue));
        apnList.add(new NetworkItem("端口", port, true, false, isBlue));
        apnList.add(new NetworkItem("APN类型", type, true, false, isBlue));

        return apnList;
    }

    private void performFix() {
        // android4以上的版本需要root才可以修复
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH || DeviceInfo.getInstance().isRooted()) {
            NetClientSession.getInstance().startStatistic(14, (JSONArray) null);
            // The operator's settings are applied first, so the lists that fixApns re-reads and
            // sends afterwards show the applied state.
            apnHelper.applyApnByOperator(DeviceInfo.getInstance().getSimOperatorType(), false);
            String result = null;
            if (fixApns(true)) {
                result = autoFixing ? "apn_autofix_success" : "apn_fix_success";
            } else {
                result = "apn_fix_failed";
            }
            Bundle data = new Bundle();
            data.putString("key_update_apn_fix_result", result);
            // The result is sent as onSuccess code 2 under key_update_apn_fix_result. In the other
            // branch onCancel(3, null) is called with no bundle.
            getListener().onSuccess(2, data);

            autoFixing = false;
        } else {
            getListener().onCancel(3, null);
        }
    }

    @Override
    public void start() {
        // Message 0 is handled later by performFix in onMessage.
        getMainHandler().sendEmptyMessage(0);
    }

    @Override
    protected void onMessage(Message msg) {
        // Any other what value is ignored.
        switch (msg.what) {
            case 0:
                performFix();
                break;

            case 4:
                fixApns(false);
                break;
        }
    }

    @Override
    public void stop() {
        // Message 4 only re-reads and re-sends the APN lists; it does not undo applied settings.
        getMainHandler().sendEmptyMessage(4);
    }
}
