package com.ralvivan;

import com.ralvivan.support.openapi.BandwidthMeterKit;
import com.ralvivan.support.openapi.IHandlerLikeNotify;
import com.ralvivan.support.openapi.StBandwidthMeter;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * One bandwidth measurement: parallel DownloadThreads fetch the URL while this thread counts the
 * bytes each second and reports what=170 messages with a BandwidthMeterKit. It ends when the
 * seconds run out, when every download is complete, on cancel, or when the URL cannot be reached.
 */
public class BandwidthManagement extends Thread {
    public static volatile boolean working = false;
    static IHandlerLikeNotify notifier;
    static String downloadUrl;
    static int connectTimeout;
    static int readTimeout;

    private static volatile boolean cancelled;
    private static long bytes;
    private static int finished;

    private int threadCount = StBandwidthMeter.DEFAULT_THREAD_COUNT;
    private int bufferSize = StBandwidthMeter.DEFAULT_THREAD_BUFFER;
    private int seconds = StBandwidthMeter.DEFAULT_MAXIMUM_TIMEOUT;
    private int connectTries = StBandwidthMeter.DEFAULT_CONNECT_TIMEOUT_COUNT;

    public BandwidthManagement(IHandlerLikeNotify notify, String url) {
        notifier = notify;
        downloadUrl = url;
    }

    public void setThreadPool(int count, int buffer) {
        threadCount = count;
        bufferSize = buffer;
    }

    /**
     * @param maxTimeouts         seconds the measurement runs
     * @param connectTimeoutCount connect attempts that may time out before it gives up
     * @param httpTimeout         connect timeout in ms
     * @param socketTimeout       read timeout in ms
     */
    public void setTimeouts(int maxTimeouts, int connectTimeoutCount, int httpTimeout, int socketTimeout) {
        seconds = maxTimeouts;
        connectTries = connectTimeoutCount;
        connectTimeout = httpTimeout;
        readTimeout = socketTimeout;
    }

    @Override
    public synchronized void start() {
        working = true;
        cancelled = false;
        super.start();
    }

    public void cancel() {
        cancelled = true;
        interrupt();
    }

    static synchronized void updateProgress(int count) {
        bytes += count;
    }

    static boolean isCancelled(Object thread) {
        return cancelled || !working;
    }

    static void onDownloadFailed() {
        notifier.onNotify(BandwidthMeterKit.WHAT, BandwidthMeterKit.ARG1_ERROR,
                BandwidthMeterKit.ARG2_ERROR_WORKER_THREAD_EXCEPTION, null);
    }

    static synchronized void onDownloadFinished() {
        finished++;
    }

    private static synchronized long takeBytes() {
        long b = bytes;
        bytes = 0;
        return b;
    }

    private static synchronized int finishedCount() {
        return finished;
    }

    private void send(int arg1, int arg2, Object obj) {
        notifier.onNotify(BandwidthMeterKit.WHAT, arg1, arg2, obj);
    }

    /**
     * @return 0 when the URL answers 200 or 206, else the error code to report
     */
    private int probe() {
        for (int i = 0; i < connectTries; i++) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(downloadUrl).openConnection();
                c.setConnectTimeout(connectTimeout);
                c.setReadTimeout(readTimeout);
                int code = c.getResponseCode();
                c.disconnect();
                return code == 200 || code == 206 ? 0 : BandwidthMeterKit.ARG2_ERROR_BAD_RESPONSE_CODE;
            } catch (SocketTimeoutException e) {
                send(BandwidthMeterKit.ARG1_ERROR, BandwidthMeterKit.ARG2_ERROR_TIMEOUT_WHEN_CONNECT, null);
            } catch (Exception e) {
                return BandwidthMeterKit.ARG2_ERROR_BAD_RESPONSE_CODE;
            }
        }
        return BandwidthMeterKit.ARG2_ERROR_TOO_MANY_CONNECT_TIMEOUT;
    }

    @Override
    public void run() {
        bytes = 0;
        finished = 0;
        int end = BandwidthMeterKit.ARG2_END_WITH_TIME_UP;
        BandwidthMeterKit result;
        try {
            int error = probe();
            if (error != 0) {
                send(BandwidthMeterKit.ARG1_ERROR, error, null);
                return;
            }
            for (int i = 0; i < threadCount; i++)
                new DownloadThread(bufferSize).start();
            send(BandwidthMeterKit.ARG1_WORKING, BandwidthMeterKit.ARG2_WORKING_STAGE_1, null);
            float total = 0, maximum = 0, evaluation = 0;
            float[] perSecond = new float[seconds];
            int elapsed = 0;
            for (int s = 0; s < seconds; s++) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    end = BandwidthMeterKit.ARG2_END_BY_FORCE;
                    break;
                }
                float current = takeBytes();
                elapsed++;
                perSecond[s] = current;
                total += current;
                maximum = Math.max(maximum, current);
                // the evaluation is the best mean over EVA_LEAP consecutive seconds
                int leap = Math.max(1, Math.min(StBandwidthMeter.EVA_LEAP, s + 1));
                float window = 0;
                for (int k = s - leap + 1; k <= s; k++)
                    window += perSecond[k];
                evaluation = Math.max(evaluation, window / leap);
                if (s == 0)
                    send(BandwidthMeterKit.ARG1_WORKING, BandwidthMeterKit.ARG2_WORKING_STAGE_2, null);
                send(BandwidthMeterKit.ARG1_WORKING, BandwidthMeterKit.ARG2_WORKING_REPORT,
                        kit(current, total / (s + 1), maximum, evaluation));
                if (cancelled) {
                    end = BandwidthMeterKit.ARG2_END_BY_FORCE;
                    break;
                }
                if (finishedCount() >= threadCount) {
                    end = BandwidthMeterKit.ARG2_END_BY_FILE_TOO_SMALL;
                    break;
                }
            }
            result = kit(0, total / Math.max(1, elapsed), maximum, evaluation);
            result.recheckEva();
        } finally {
            working = false;
        }
        // sent once working is cleared, so a new measurement may start from END
        send(BandwidthMeterKit.ARG1_END, end, result);
    }

    private static BandwidthMeterKit kit(float current, float average, float maximum, float evaluation) {
        BandwidthMeterKit kit = new BandwidthMeterKit();
        kit.setCurrent(current);
        kit.setAverage(average);
        kit.setMaximum(maximum);
        kit.setEvaluation(evaluation);
        return kit;
    }
}
