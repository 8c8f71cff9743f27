/*
 * Runs an APN fix model and relays its results to a StepCallback view: start and stop go straight
 * to the model, result 1 restores the view state, result 2 shows a message, and completion code 3
 * advances the view.
 */
package com.calbelix.mobileiq.app.presenter;

import android.os.Bundle;

import com.calbelix.mobileiq.app.callback.StepCallback;
import com.calbelix.mobileiq.app.controller.ApnController;
import com.calbelix.mobileiq.app.assisttest.ApnFixModel;
import com.calbelix.mobileiq.app.task.SimpleView;
import com.calbelix.mobileiq.constants.ApnConstants;
import com.calbelix.mobileiq.core.StringResources;

public class MainPresenter extends BasePresenter<StepCallback, ApnController> implements SimpleView, ApnConstants {

    public MainPresenter(StepCallback callback) {
        super(callback, new ApnFixModel());
    }

    @Override
    public void start() {
        getModel().start();
    }

    @Override
    public void stop() {
        getModel().stop();
    }

    @Override
    protected void handleRequest(int result, Bundle data) {
        switch (result) {
            case 1:
                getView().onRestore(data);
                break;
            case 2:
                // The bundle holds a string-resource key rather than the text itself; a missing
                // key becomes "" before the lookup.
                getView().onMessage(StringResources.getString(data.getString("key_update_apn_fix_result", "")));
                break;
            default:
                break;
        }
    }

    /**
     * Only code 3 moves the view to its next step; other codes are ignored.
     */
    @Override
    protected void onCompleteEvent(int code, Bundle data) {
        switch (code) {
            case 3:
                getView().advance();
                break;
            default:
                break;
        }
    }

}
