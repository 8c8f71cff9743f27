/*
 * Diagnosis keys, flag, code, source, type and level values, and single-bit masks.
 */
package com.calbelix.mobileiq.constants;

/**
 * 诊断相关常量定义
 */

public interface DiagnosisConstants {
    int kindOne =1;


    String diagnosisResultKey="diagnosis_result";
    String diagnosisNotifyTypeKey="diagnosis_notify_type";
    String diagnosisNotifyStateKey="diagnosis_notify_state";
    String diagnosisNotifyMsgKey="diagnosis_notify_msg";
    String resultDataKey="result_data";


    String dgnsResultKey="dgns_result";
    String needRediagnosisKey="need_rediagnosis";

    int flagZero=0;
    int flagOne=1;
    int flagTwo=2;


    String testRestoreWaitingForResultKey="key_test_restore_waiting_for_result";
    /**
     * Same name and value as in RestoreTestConstants, so either reference yields the same key.
     */
    String testRestoreStatusKey="key_test_restore_status";

    int codeOne=1;
    int codeTwo=2;
    int codeZero=0;


    int sourceOne = 1;
    int sourceTwo = 2;

    int typeOne = 1;
    int typeTwo = 2;
    int typeThree = 3;
    int typeFour = 4;
    int typeFive = 5;
    int typeSix = 6;
    int typeSeven = 7;
    int levelZero = 0;
    int levelOne=1;
    int levelTwo=2;


    /**
     * Each bit constant is a distinct power of two, so they combine with | and test with & without
     * overlap; for example bitFour | bitSixteen is 20, and 20 & bitEight is 0.
     */
    int maskNone = 0;
    int bitFour=4;
    int bitEight = 8;
    int bitSixteen=16;
    int bitThirtyTwo = 32;
    int bitSixtyFour = 64;

}
