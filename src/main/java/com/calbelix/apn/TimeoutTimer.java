package com.calbelix.apn;

/**
 * The timeout (µs) of a running test and when it was armed; BaseTest arms it on start and
 * disarms it on stop or result.
 */
public class TimeoutTimer {
    private long timeout;
    private long startTime;

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void start() {
        startTime = ByteFormatter.currentTime();
    }

    public void stop() {
        startTime = 0;
    }
}
