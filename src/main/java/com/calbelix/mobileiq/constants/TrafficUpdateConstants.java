/*
 * Traffic update keys, two type values and placeholders.
 */
package com.calbelix.mobileiq.constants;

/**
 * TrafficUpdate模块常量定义
 */

public interface TrafficUpdateConstants {
    int noneValue = 0;
    String dash = "-";
    /**
     * Same string as NetInfoConstants.updateTrafficInfoKey.
     */
    String trafficInfoKey = "key_update_traffic_info";
    String appListInfoKey = "key_update_app_list_info";


    /**
     * typeOne sits beside the app list key and typeTwo beside the process list key; they are 1 and
     * 2.
     */
    int typeOne = 1;

    String processListInfoKey = "key_update_process_list_info";
    int typeTwo = 2;


    String onUpdateRxKey = "key_on_update_rx";
    String onUpdateTxKey = "key_on_update_tx";

    String onUpdateMobileTrafficKey = "key_on_update_mobile_traffic";
    String onUpdateWifiTrafficKey = "key_on_update_wifi_traffic";
    String onUpdateTotalTrafficKey = "key_on_update_total_traffic";
}
