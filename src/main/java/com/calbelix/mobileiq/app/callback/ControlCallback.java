/*
 * Adds to Callback commands to start, stop and pause, each also at an offset, plus error
 * reporting.
 */
package com.calbelix.mobileiq.app.callback;

public interface ControlCallback extends Callback {

    void start();

    void startAt(int offset);

    void stop();

    void reportError(String text);

    void stopAt(int offset);

    void pause();

    void pauseAt(int offset);
}
