/*
 * Declares the contract shared by the network tests. A test is configured with JSON, started and
 * stopped, and torn down with close. It reports result objects to one listener and state changes
 * to any number of observers.
 */
package com.calbelix.mobileiq.test;

import com.calbelix.mobileiq.sdk.tester.Closeable;

import org.json.JSONObject;

public interface NetworkTest extends Closeable{

    int getRunId();

    void setResultListener(ResultListener listener);

    void addObserver(StateObserver observer);

    void setUserData(Object userdata);

    void setConfig(JSONObject config);

    void setBlocking(boolean isBlock);

    JSONObject getConfig();

    void removeObserver(StateObserver observer);

    int getState();

    @Override
    void close();

    Object getUserData();

    String getName();

    long getTotalTime();

    void start();

    void stop();

    JSONObject getResults();

    boolean isRunning();

    /**
     * PingTest compares these integers by size, so their order matters: STARTING and RUNNING lie
     * between IDLE and COMPLETED.
     */
    interface TestStates {
        int NONE = -1;
        int STATE_IDLE = 0;
        int STATE_STARTING = 1;
        int STATE_RUNNING = 2;
        int STATE_COMPLETED = 3;
        int STATE_DESTROYED = 255;


    }
    interface StateObserver{
        void onStateChanged(NetworkTest test, int state);
    }

    interface ResultListener{
        void onResult(NetworkTest test, JSONObject results);

    }

}
