/*
 * Groups APN mode codes and string keys in one interface, so implementing classes can use them
 * unqualified.
 */
package com.calbelix.mobileiq.constants;

/**
 * apn相关的Constant定义
 */

public interface ApnConstants {
    /**
     * apn mode相关常量定义
     */
    int modeNone = 0;
    /**
     * Modes are declared out of numeric order; the five values 0 to 4 are all distinct.
     */
    int modeFixed =3 ;
    int modeAuto = 1;
    int modeCustom = 4;
    int modeManual = 2;

    String updateApnInfoListKey = "key_update_apn_info_list";
    String updateApnDefaultListKey = "key_update_apn_default_list";
    String updateApnFixResultKey = "key_update_apn_fix_result";

    String apnInfoKey = "key_apn_info";
    String apnDefaultKey = "key_apn_default";

}
