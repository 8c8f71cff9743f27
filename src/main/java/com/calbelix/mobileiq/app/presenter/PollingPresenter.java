/*
 * Polls a system-info model once per second from onCreate until onDestroy, running start, stop and
 * refresh on it each time. Request events 0 to 2 are forwarded to the callback as restore data
 * unless the presenter is destroyed. onDestroy removes the pending poll before the base teardown.
 */
package com.calbelix.mobileiq.app.presenter;

import android.os.Bundle;

import com.calbelix.mobileiq.app.controller.RefreshableController;
import com.calbelix.mobileiq.app.assisttest.SystemInfoModel;
import com.calbelix.mobileiq.app.callback.ModuleCallback;
import com.calbelix.mobileiq.app.task.FullView;

public class PollingPresenter extends BasePresenter<ModuleCallback, RefreshableController> implements FullView {

    private static final long POLL_INTERVAL_MS = 1000;

    // Refreshes the model once per interval until the presenter is destroyed
    private Runnable pollTask = new Runnable() {

        @Override
        public void run() {
            // A run already queued when the presenter is destroyed does nothing and does not
            // reschedule.
            if (!isDestroyed()) {
                refreshAll();
                getHandler().postDelayed(this, POLL_INTERVAL_MS);
            }
        }

    };

    public PollingPresenter(ModuleCallback callback) {
        super(callback, new SystemInfoModel());
    }

    private void refreshAll() {
        // The three calls are made in this order on every tick.
        getModel().start();
        getModel().stop();
        getModel().refresh();
    }

    private void stopPolling() {
        getHandler().removeCallbacks(pollTask);
    }

    @Override
    public void onCreate(Bundle extra) {
        getHandler().post(pollTask);
        super.onCreate(extra);
    }

    @Override
    protected void handleRequest(int event, Bundle data) {
        // Requests arriving after destruction are ignored, so the callback is not touched.
        if (!isDestroyed()) {
            switch (event) {
            case 0:
            case 1:
            case 2:
                getCallback().onRestore(data);
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Removing the poll first keeps it from running against a torn-down presenter.
        stopPolling();
        super.onDestroy();
    }

}
