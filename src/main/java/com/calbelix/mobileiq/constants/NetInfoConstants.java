/*
 * Keys and values for net, system and traffic info updates.
 */
package com.calbelix.mobileiq.constants;

/**
 * 网络信息、系统信息及流量信息更新相关常量定义
 */

public interface NetInfoConstants {
    int initialValue = 0;

    String updateNetInfoKey = "key_update_net_info";
    String signalNameKey = "key_signal_name";
    String netTypeKey = "key_net_type";
    String signalLevelKey = "key_signal_level";

    String updateSystemInfoKey = "key_update_system_info";
    String memoryUsageKey = "key_memory_usage";
    String cpuUsageKey = "key_cpu_usage";

    /**
     * TrafficUpdateConstants.trafficInfoKey holds the same string, so both name one key.
     */
    String updateTrafficInfoKey = "key_update_traffic_info";
    String rxKey = "key_rx";
    /**
     * rxType and strRxType, 1 and 2, are the only type values here; the tx keys have none.
     */
    int rxType = 1;
    String strRxKey = "key_str_rx";
    int strRxType = 2;
    String txKey = "key_tx";
    String strTxKey = "key_str_tx";
    String totalBytesKey = "key_total_bytes";



}
