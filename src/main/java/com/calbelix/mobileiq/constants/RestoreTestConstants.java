/*
 * Restore test result keys and state values from -1 to 10.
 */
package com.calbelix.mobileiq.constants;

/**
 * restore 测试相关常量统一
 */

public interface RestoreTestConstants {

    String onGetResultKey = "key_on_get_result";
    String onGetVideoFirstFrameKey = "key_on_get_video_first_frame";

    /**
     * States run 0 to 10 in order, with stateMinusOne as the one negative value.
     */
    int stateZero = 0 ;
    int stateOne = 1 ;
    int stateTwo= 2 ;
    int stateThree = 3 ;
    int stateFour = 4 ;
    int stateFive = 5 ;
    int stateSix = 6 ;
    int stateSeven = 7 ;
    int stateEight = 8 ;
    int stateNine = 9 ;
    int stateTen = 10 ;
    int stateMinusOne = -1 ;

    String testResultOriKey = "key_test_result_ori" ;
    String testRestoreProgressKey = "key_test_restore_progress" ;
    /**
     * Same value as DiagnosisConstants.testRestoreStatusKey.
     */
    String testRestoreStatusKey = "key_test_restore_status" ;
    String testWaitingForLastResultKey = "key_test_waiting_for_last_result" ;

}
