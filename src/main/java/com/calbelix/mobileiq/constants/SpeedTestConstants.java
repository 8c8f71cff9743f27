/*
 * Speed test value, state, mode, phase, index and offset numbers, update keys, sentinels and a
 * bandwidth bound.
 */
package com.calbelix.mobileiq.constants;

/**
 * speedTest 相关的一些常量宏定义
 */

public interface SpeedTestConstants {


    /**
     * Each value constant equals its number; valueMinusOne is -1.
     */
    int valueTen = 10;
    int valueEleven = 11;
    int valueTwelve = 12;
    int valueThirteen = 13;
    int valueFourteen = 14;
    int valueFifteen = 15;
    int valueMinusOne = -1;
    /**
     * stateIdle is 0 here as in CommonConstants, so a class implementing both must qualify the
     * name.
     */
    int stateIdle = 0;
    int stateOne = 1;
    int stateTwo = 2;
    int stateThree = 3;
    int stateFour = 4;
    int modeZero = 0;
    int modeOne=1;
    int modeTwo=2;
    int modeThree=3;

    /**
     * Phase values skip 3: only 0, 1, 2 and 4 are declared.
     */
    int phaseZero = 0;
    int phaseOne=1;
    int phaseTwo=2;
    int phaseFour=4;
    /**
     * The update keys and the plain keys below hold different strings, so updateTestStatusKey and
     * testStatusKey name separate entries.
     */
    String pointerAngleUpdateKey = "key_update_pointer_angle";
    String uploadSpeedUpdateKey = "key_update_upload_speed";
    String downloadSpeedUpdateKey = "key_update_download_speed";
    String updatePingTestKey = "key_update_ping_test";
    String updateTestStatusKey = "key_update_test_status";
    String updateTestProgressKey = "key_update_test_progress";
    int itemOne=1;
    String updateTestReferencePointsKey = "key_update_test_reference_points";
    String pointerAngleKey = "key_pointer_angle";
    String upTrafficKey = "key_up_traffic";
    String downTrafficKey = "key_down_traffic";
    String delayTestKey = "key_delay_test";
    String lossPackageKey = "key_loss_package";
    String testStatusKey = "key_test_status";
    String testProgressKey = "key_test_progress";
    String testTrafficMeasureKey = "key_test_traffic_measure";
    String testStatusDescKey = "key_test_status_desc";
    String testSerialIdKey = "key_test_serial_id";

    String testBandwidthRealKey = "key_test_bandwidth_real";
    String testBandwidthReachPercentKey = "key_test_bandwidth_reach_percent";
    String testBandwidthInfoKey = "key_test_bandwidth_info";

    /**
     * dash also appears in other constant interfaces; implementing two of them requires qualified
     * references.
     */
    String dash = "-";
    String testReferencePointsKey = "key_test_reference_points";

    /**
     * Same string as TestResultConstants.testResultOriginKey, so both name one key.
     */
    String testResultOriginKey = "key_test_result_origin";

    /**
     * Both are -1, below every indexN and offsetN value declared here.
     */
    int invalidIndex = -1;
    int invalidCode = -1;

    /**
     * 50000000 fits in an int, but the L suffix makes expressions with it compute in long, so
     * bandwidthLimit * 100 does not overflow.
     */
    long bandwidthLimit = 50000000L;

    /**
     * indexN and offsetN equal N; indexZero and offsetZero are 0.
     */
    int indexOne = 1;
    int indexTwo = 2;
    int indexThree = 3;
    int indexFour = 4;
    int indexFive = 5;
    int indexSix = 6;
    int indexSeven = 7;
    int indexEight = 8;
    int indexNine = 9;
    int indexTen = 10;
    int indexEleven = 11;

    int indexZero = 0;

    int offsetZero = 0;
    int offsetOne = 1;
    int offsetTwo = 2;
    int offsetThree = 3;
    int offsetFour = 4;
    int offsetFive = 5;
    int offsetSix = 6;
    int offsetSeven = 7;
    int offsetEight = 8;
    int offsetNine = 9;


}
