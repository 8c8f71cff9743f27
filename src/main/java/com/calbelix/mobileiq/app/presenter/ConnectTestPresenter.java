/*
 * Drives a StatefulController built from VideoTestModel and reports to a ToggleCallback, using two
 * flags: running, meaning a test is in progress, and waitingResult, meaning a result arrived and a
 * follow-up may come. If the controller already holds state at construction, the presenter marks a
 * test as running and replays that state to the callback. begin closes any running test, then
 * opens a new one only when MobileIQManager reports connection tests enabled. Request events 3 and
 * 4 lock and unlock the callback, result 5 delivers results, request 9 delivers one follow-up, and
 * completion 2 disables. onDestroy may reset a controller that is still running.
 */
package com.calbelix.mobileiq.app.presenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.calbelix.mobileiq.app.controller.StatefulController;
import com.calbelix.mobileiq.app.assisttest.VideoTestModel;
import com.calbelix.mobileiq.app.task.StatusView;
import com.calbelix.mobileiq.app.callback.ToggleCallback;
import com.calbelix.mobileiq.constants.RestoreTestConstants;
import com.calbelix.mobileiq.sdk.MobileIQManager;

public class ConnectTestPresenter extends BasePresenter<
        ToggleCallback, StatefulController
        > implements StatusView, RestoreTestConstants {

    private boolean running = false;
    private boolean waitingResult = false;

    public ConnectTestPresenter(ToggleCallback callback) {
        super(callback, new VideoTestModel());
        // A non-null state means the controller already holds a test; setting running makes begin
        // close it first and lets onDestroy reset it.
        Bundle bundle = getController().getState();
        if (bundle != null) {
            running = true;
            getCallback().onRestore(bundle);
        }
    }

    @Override
    public void begin() {
        // Cleared before anything else so a stale event 9 from an earlier run is ignored.
        waitingResult = false;
        if (running) {
            running = false;
            getController().close();
        }
        boolean b = MobileIQManager.getInstance().getConnectEnable();
        if (b) {
            getController().open();
        } else {
            getCallback().disable(8);
        }
    }

    @Override
    public void end() {
        waitingResult = false;
        StatefulController controller = getController();
        // The null check lets end run without a controller; waitingResult is cleared either way.
        if (controller != null) {
            controller.close();
        }
    }

    @Override
    protected void handleRequest(int event, Bundle data) {
        switch (event) {
            case 3:
                // Each guard makes its branch idempotent: repeated 3s lock once, and unlock only
                // follows a lock.
                if (!running) {
                    running = true;
                    getCallback().lock();
                }
                break;
            case 4:
                if (running) {
                    running = false;
                    getCallback().unlock();
                }
                break;
            case 9:
                // Event 9 is honoured only after result 5 has set waitingResult, and it is
                // consumed once.
                if (waitingResult) {
                    waitingResult = false;
                    getCallback().onRestore(data);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    protected void onResultEvent(int event, Bundle data) {
        switch (event) {
            case 5:
                // A result is accepted while running, or when the data flags
                // key_test_waiting_for_last_result, which covers a result arriving after event 4
                // or begin cleared running. data must be non-null here, because getBoolean is
                // called on it directly.
                if (running || data.getBoolean("key_test_waiting_for_last_result", false)) {
                    running = false;
                    waitingResult = true;
                    getCallback().onRestore(data);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCompleteEvent(int event, Bundle data) {
        switch (event) {
            case 2:
                // Because result 5 clears running, a completion 2 that follows a delivered result
                // does not disable the callback.
                if (running) {
                    running = false;
                    getCallback().disable(2);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        SharedPreferences preferences = MobileIQManager.getContext().getSharedPreferences(
                "assistTest", Context.MODE_PRIVATE);
        // The default is true, so without a stored preference a running test is reset on destroy;
        // ProgressPresenter defaults the same key to false.
        boolean b = preferences.getBoolean("isSystemBackgroundTest", true);
        StatefulController controller = getController();
        if (b && controller != null && running) {
            controller.reset();
        }
        // The reset happens before super.onDestroy, while the controller is still reachable.
        super.onDestroy();
    }
}
