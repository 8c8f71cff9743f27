/*
 * Holds the message codes for bandwidth-test notifications and a mutable set of speed figures with
 * text formatting. WHAT goes in what, the ARG1_ codes give the state and the ARG2_ codes a
 * sub-state. Speeds are stored in byte units. genStringSpeed multiplies by 8 when bit display is
 * on and scales by 1024 to K or M. recheckEva rounds the evaluation when it is expressed in Mbit.
 */
package com.ralvivan.support.openapi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BandwidthMeterKit {
    public final static int WHAT = 170;

    /**
     * 当前状态<br>
     * 属于异步消息的arg1
     */
    public final static int ARG1_WORKING = 1;

    public final static int ARG1_STOPPED = 2;

    public final static int ARG1_END = 3;

    public final static int ARG1_ERROR = 4;


    /**
     * 当前状态的细分状态<br>
     * 属于异步消息的arg2
     */
    public final static int ARG2_WORKING_BUILD = 1;

    public final static int ARG2_WORKING_STAGE_1 = 2;

    public final static int ARG2_WORKING_STAGE_2 = 3;

    public final static int ARG2_WORKING_REPORT = 5;

    public final static int ARG2_END_WITH_TIME_UP = 1;
    public final static int ARG2_END_BY_FILE_TOO_SMALL = 2;
    public final static int ARG2_END_BY_FORCE = 3;

    public final static int ARG2_ERROR_ALREADY_WORKING = 1;
    /**
     * 取消时就尚未开始
     */
    public final static int ARG2_ERROR_NOT_STARTED = 2;
    public final static int ARG2_ERROR_BAD_RESPONSE_CODE = 3;
    public final static int ARG2_ERROR_TIMEOUT_WHEN_CONNECT = 4;
    public final static int ARG2_ERROR_WORKER_THREAD_EXCEPTION = 5;
    public final static int ARG2_ERROR_WORKER_THREAD_BAD_RESPONSE_CODE = 6;
    public final static int ARG2_ERROR_TOO_MANY_CONNECT_TIMEOUT = 7;

    private float current = 0;
    private float average = 0;
    private float maximum = 0;
    private float evaluation = 0;


    private String genStringSpeed(float speed) {
        String unit = "Bps";
        if ((isBitShow == true)) {
            unit = "bps";
            speed *= 8;

        }

        // Thresholds apply after any ×8 conversion. Example: 200000 in bit mode becomes 1600000,
        // which is above 1048576, so it prints "1.53 Mbps".
        return (speed > 1024 * 1024 ? String.format("%.2f M%s", speed / 1024 / 1024, unit) : (speed > 1024 ? String.format(
                "%.2f K%s", speed / 1024, unit) : String.format("%.2f %s", speed, unit)));
    }

    private boolean isBitShow = false;


    /**
     * Clears the four figures but keeps the bit-display setting.
     */
    public void reset() {
        current = 0;
        average = 0;
        maximum = 0;
        evaluation = 0;
    }

    /**
     * @param url
     * @return
     */
    public static boolean isNetworkURL(String url) {
        String p = "^http://([\\w-]+\\.)+[\\w-]+(:\\d+)?(/[\\w- ./?%&=+_:;,@-]*)?$";
        Pattern pattern = Pattern.compile(p, Pattern.CASE_INSENSITIVE);
        Matcher rob = pattern.matcher(url);
        return rob.find();
    }

    public float getMaximum() {
        return maximum;
    }

    public float getCurrent() {
        return current;
    }


    public float getEvaluation() {
        return evaluation;
    }

    public float getAverage() {
        return average;
    }


    /**
     * 字符形式的速度，可切换bit/Byte模式来显示
     */
    public String getMaxString() {
        return genStringSpeed(maximum);
    }

    /**
     * 字符形式的速度，可切换bit/Byte模式来显示
     */
    public String getCurrString() {

        return genStringSpeed(current);
    }


    /**
     * 字符形式的速度，可切换bit/Byte模式来显示
     *
     * @return 评估值小于0时为"N/A"
     */
    public String getEvaString() {
        // A negative evaluation prints "N/A" instead of a formatted speed.
        return ((evaluation < 0) ? "N/A" : genStringSpeed(evaluation));
    }


    public String getAvgString() {
        return genStringSpeed(average);
    }

    public void setCurrent(float current) {
        this.current = current;
    }

    public void setAverage(float average) {
        this.average = average;
    }

    public void setMaximum(float maximum) {
        this.maximum = maximum;
    }

    public void setEvaluation(float evaluation) {
        this.evaluation = evaluation;
    }

    public void setBitShow(boolean isBitShow) {
        this.isBitShow = isBitShow;
    }

    /**
     * 把评估值换算为Mbps，若小数第一位大于5则把小数部分调整为.9
     */
    public void recheckEva() {
        // Converts to Mbit, and if the first decimal digit exceeds 5 raises it to 9 and converts
        // back. Example: 9.76 gives digit 7, so it becomes 9.9 and evaluation is set to 9.9 ×
        // 131072. A value of 9.5 is left untouched.
        float _100M = evaluation / 1024 / 1024 * 8;
        int last = (int) (_100M * 10) % 10;
        if (last > 5) {
            _100M = (float) ((int) (_100M * 10) - last + 9) / 10;
            this.evaluation = _100M * 1024 * 1024 / 8;
        }
    }

}
