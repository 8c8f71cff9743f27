/*
 * Keys for http, trace and ping test configuration and results, plus code, type, level and mode
 * values.
 */
package com.calbelix.mobileiq.constants;

/**
 * http/trace/ping 测试配置与结果相关常量定义
 */

public interface TestResultConstants {
    /**
     * Same string as SpeedTestConstants.testResultOriginKey, so both name one key.
     */
    String testResultOriginKey = "key_test_result_origin";
    String httpTestResultsKey = "key_http_test_results";
    String traceTestResultsKey = "key_trace_test_results";
    String pingTestResultsKey = "key_ping_test_results";
    String testTypeKey = "key_test_type";

    String exportTestResultKey = "key_export_test_result";
    String restoreStatusTestTypeKey = "key_restore_status_test_type";
    String restoreStatusTestWebSiteKey = "key_restore_status_test_web_site";
    String restoreStatusTestRunningKey = "key_restore_status_test_running";
    String restoreStatusKey = "key_restore_status";

    String dash = "-";
    /**
     * Codes run 0 to 6, levels 1 to 5, and modes and types 1 and 2; the declarations are
     * interleaved rather than sorted.
     */
    int zeroCode=0;
    int codeThree=3;
    int codeFour=4;
    int codeFive=5;
    int codeSix = 6;
    int  codeTwo = 2;
    int  codeOne=1;
    int  typeTwo = 2;
    int  typeOne = 1;
    int levelOne=1;
    int levelTwo=2;
    int levelThree = 3;
    int modeOne= 1;
    int levelFour = 4;
    int modeTwo = 2;
    int levelFive = 5;
    /**
     * onUpdateConfigKey and updateConfigContentKey are separate strings, as are each websites key
     * and its matching test items key.
     */
    String onUpdateConfigKey = "key_on_update_config";
    String updateConfigContentKey = "key_update_config_content";
    String httpWebSitesKey = "key_http_web_sites";

    String traceWebSitesKey = "key_trace_web_sites";
    String pingWebSitesKey = "key_ping_web_sites";
    String httpTestItemsKey = "key_http_test_items";
    String traceTestItemsKey = "key_trace_test_items";
    String pingTestItemsKey = "key_ping_test_items";
    String testTimeOutKey = "key_test_time_out";
    String testResultKey = "key_test_result";


}
