/*
 * Holds basic-info index values, string keys and a dash placeholder.
 */
package com.calbelix.mobileiq.constants;

/**
 * basic info 相关常量的统一定义
 */
public interface BasicInfoConstants {
    int indexZero = 0;
    int indexOne = 1;

    String basicInfoKey = "key_on_updte_basic_info";
    String currentTelephonyKey = "key_on_update_current_telephony";
    String stationSignalKey = "key_on_update_station_singal";

    /**
     * Matching code compares these literal values, so producers and consumers must use the exact
     * strings as written.
     */
    String latitudeKey = "key_on_udpate_latitude";
    String longitudeKey = "key_on_udpate_longitude";
    String signalLevelKey = "key_on_udpate_signal_level";

    String dash = "-";
}
