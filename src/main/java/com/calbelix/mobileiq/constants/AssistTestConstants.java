/*
 * Adds assist-test flags, a poll interval and page locations to everything inherited from
 * CommonConstants, so implementing classes see both sets of names.
 */
package com.calbelix.mobileiq.constants;

/**
 * assistTest 页面相关常量定义
 */

public interface AssistTestConstants extends CommonConstants{
    int flagOne = 1;
    int flagTwo = 2;
    int  flagZero = 0;
    int flagThree = 3;

    /**
     * 10000 is ten seconds when read as milliseconds.
     */
    long pollIntervalMs = 10000;

    String loadPageUrl = "file:///android_asset/html/assistTest/indexLoad.html";
    String probeErrorPageUrl = "file:///android_asset/html/assistTest/indexErrorProbe.html";
    String loginErrorPageUrl = "file:///android_asset/html/assistTest/indexErrorLogin.html";
    String visitErrorPageUrl = "file:///android_asset/html/assistTest/indexErrorVisit.html";
}
