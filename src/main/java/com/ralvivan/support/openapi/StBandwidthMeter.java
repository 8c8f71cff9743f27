/*
 * Static front end for one bandwidth test at a time. Static setters store thread-pool and timeout
 * values, START copies them into a new BandwidthManagement thread and starts it, and STOP cancels
 * that thread. Values changed after START only affect the next START. Busy and not-started
 * conditions are reported through the notify callback with BandwidthMeterKit codes.
 */
package com.ralvivan.support.openapi;

import com.ralvivan.BandwidthManagement;

public class StBandwidthMeter {

    /**
     * 评估增长参数，默认为5
     */
    public static int EVA_LEAP = 5;
    /**
     * Holds only the latest test; each successful START replaces it.
     */
    private static BandwidthManagement management = null;
    /**
     * 默认构造函数配置值
     */
    private static int THREAD_COUNT, THREAD_BUFFER, TIMEOUT, CONNECT_TIMEOUT, HTTP_TIMEOUT, SOCKET_TIMEOUT;
    public static final int DEFAULT_THREAD_COUNT = 20;
    public static final int DEFAULT_THREAD_BUFFER = 5555;
    public static final int DEFAULT_MAXIMUM_TIMEOUT = 10;
    public static final int DEFAULT_CONNECT_TIMEOUT_COUNT = 10;
    public static final int DEFAULT_HTTP_TIMEOUT = 10000;
    public static final int DEFAULT_SOCKET_TIMEOUT = 10000;

    static {
        THREAD_COUNT = StBandwidthMeter.DEFAULT_THREAD_COUNT;
        THREAD_BUFFER = StBandwidthMeter.DEFAULT_THREAD_BUFFER;
        TIMEOUT = StBandwidthMeter.DEFAULT_MAXIMUM_TIMEOUT;
        CONNECT_TIMEOUT = StBandwidthMeter.DEFAULT_CONNECT_TIMEOUT_COUNT;
        HTTP_TIMEOUT = StBandwidthMeter.DEFAULT_HTTP_TIMEOUT;
        SOCKET_TIMEOUT = StBandwidthMeter.DEFAULT_SOCKET_TIMEOUT;
    }

    /**
     * 设置带宽测试过程的线程池配置
     *
     * @param threadCount
     * @param threadBuffer
     */
    public static void CONFIG(int threadCount, int threadBuffer) {
        THREAD_COUNT = threadCount;
        THREAD_BUFFER = threadBuffer;
    }

    /**
     * @param connectTimeout Connect超时定义
     * @param httpTimeout    Http请求过程超时定义
     * @param socketTimeout  Socket IO过程超时定义
     */
    public static void SET_CONNECT_TIMEOUT(int connectTimeout, int httpTimeout, int socketTimeout) {
        CONNECT_TIMEOUT = connectTimeout;
        HTTP_TIMEOUT = httpTimeout;
        SOCKET_TIMEOUT = socketTimeout;
    }

    /**
     * 设置峰值预算的枚举增长数<br>
     * <b>默认为EVA_LEAP=5</b>
     *
     * @param count leap
     */
    public static void SET_EVALUATION_LEAP(int count) {
        EVA_LEAP = count;
    }

    /**
     * @param count 最大超时次数<br>
     *              默认为{@link #DEFAULT_MAXIMUM_TIMEOUT}
     */
    public static void SET_TIMEOUT(int count) {
        TIMEOUT = count;
    }

    public static void START(IHandlerLikeNotify notify, String path) {
        // The run counts as busy only while a manager exists and the static
        // BandwidthManagement.working flag is set, so a finished run lets a new START go ahead.
        if (management != null && BandwidthManagement.working) {
            if (notify != null) {
                notify.onNotify(BandwidthMeterKit.WHAT, BandwidthMeterKit.ARG1_ERROR,
                        BandwidthMeterKit.ARG2_ERROR_ALREADY_WORKING, null);
            }//          if
            return;
        }//    if

        // A null notify makes START do nothing, not even an error notice.
        if (notify != null) {
            management = new BandwidthManagement(notify, path);

            management.setThreadPool(THREAD_COUNT, THREAD_BUFFER);
            management.setTimeouts(TIMEOUT, CONNECT_TIMEOUT, HTTP_TIMEOUT, SOCKET_TIMEOUT);
            management.setPriority(Thread.MAX_PRIORITY);
            management.start();

            // The BUILD notice is sent after start, so the worker thread may already be running
            // when the listener receives it.
            notify.onNotify(BandwidthMeterKit.WHAT, BandwidthMeterKit.ARG1_WORKING,
                    BandwidthMeterKit.ARG2_WORKING_BUILD, null);
        }
    }

    public static void STOP(IHandlerLikeNotify notify) {
        // Only cancels the running test; no stop notice is sent from here.
        if (management == null || !BandwidthManagement.working) {
            if (notify != null) {
                notify.onNotify(BandwidthMeterKit.WHAT, BandwidthMeterKit.ARG1_ERROR,
                        BandwidthMeterKit.ARG2_ERROR_NOT_STARTED, null);
            }//          if
            return;
        }//    if
        management.cancel();
    }
}
