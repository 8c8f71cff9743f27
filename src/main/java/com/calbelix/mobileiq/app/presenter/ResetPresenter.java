/*
 * Registers an agent after resetting the traffic counters, then waits up to 30 seconds for its
 * report. setActive shows the registering message, schedules timeoutTask and sets resetCallback as
 * listener. A non-empty report is posted as message 14, which cancels the timeout and restores the
 * view. Both the report path and the timeout path end with onCodeMessage(5, null). The listener is
 * set again on resume, and the service is paused on pause.
 */
package com.calbelix.mobileiq.app.presenter;

import android.os.Bundle;
import android.os.Message;

import com.calbelix.lang.LangPackage;
import com.calbelix.mobileiq.app.Dispatcher;
import com.calbelix.mobileiq.app.callback.ResetCallback;
import com.calbelix.mobileiq.app.controller.ListenableController;
import com.calbelix.mobileiq.app.assisttest.AssistTestReportModel;
import com.calbelix.mobileiq.app.task.ToggleView;
import com.calbelix.mobileiq.constants.CommonConstants;
import com.calbelix.mobileiq.core.StringResources;
import com.calbelix.mobileiq.model.TrafficCounter;

public class ResetPresenter extends BasePresenter<ResetCallback, ListenableController> implements ToggleView, CommonConstants {

    /**
     * Empty bundles are dropped, so the timeout still fires if only empty reports arrive.
     */
    private ResetListener resetCallback = new ResetListener() {
        @Override
        public void onSuccess(int type, Bundle data) {
            if (!data.isEmpty()) {
                Message.obtain(getHandler(), 14, data).sendToTarget();
            }
        }
    };

    // Shows the reset info if the server did not answer in time.
    private Runnable timeoutTask = new Runnable() {

        @Override
        public void run() {
            if (!isDestroyed()) {
                view.onMessage(StringResources.getString("server_reset_info"));
                view.onCodeMessage(5, (String) null);
                // Gives up on this registration: the service is deactivated and the view
                // refreshed.
                service.deactivate();
                view.refresh();
            }
        }
    };

    private ResetCallback view;
    private ListenableController service;

    public ResetPresenter(ResetCallback callback) {
        super(callback, new AssistTestReportModel());
        this.view = callback;
        service = getModel();
    }

    @Override
    public void start() {
        service.deactivate();
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case 14:
                // An update that arrives after destroy has no view to show it.
                if (view == null) {
                    break;
                }
                // Removes every pending post of timeoutTask, so the timeout message is not shown
                // after a report has arrived.
                getHandler().removeCallbacks(timeoutTask);
                view.onRestore((Bundle) msg.obj);
                view.onCodeMessage(5, (String) null);
                break;
            default:
                break;
        }
    }

    @Override
    public void setActive(boolean active) {
        // Only when active are the rx and tx baselines and the start time reset and the service
        // activated; with false the message, timeout and listener are still set.
        if (active) {
            TrafficCounter.resetRxBaseline();
            TrafficCounter.resetTxBaseline();
            TrafficCounter.resetStartTime();
            service.activate();
        }
        view.onCodeMessage(6, LangPackage.getInstance().getString("Lang.AppModule.ASSIST_TEST.registeringAgent"));
        // 30000 ms is 30 seconds.
        getHandler().postDelayed(timeoutTask, 30000L);
        service.setListener(resetCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registers the listener, so reports reach resetCallback again after a pause.
        service.setListener(resetCallback);
    }

    @Override
    public void onPause() {
        super.onPause();
        service.pause();
    }

    @Override
    public void onDestroy() {
        // After this, the timeout task stops at its isDestroyed check and message 14 stops at its
        // view null check.
        super.onDestroy();
        this.view = null;
        service = null;
    }

    class ResetListener implements Dispatcher.EventReceiver {

        @Override
        public void onSuccess(int type, Bundle data) {
        }

        @Override
        public void onFailure(int type, Bundle data) {
        }

        @Override
        public void onProgress(int type, Bundle data) {
        }

        @Override
        public void onCancel(int type, Bundle data) {
        }
    }

}
