package com.calbelix.mobileiq.app.model.impl;

import android.os.Bundle;
import android.os.Message;

import com.calbelix.libagent.testagent.TestListener;
import com.calbelix.mobileiq.app.assisttest.BasicModel;
import com.calbelix.mobileiq.app.controller.RunnableController;
import com.calbelix.mobileiq.app.presenter.ConfigPresenter;
import com.calbelix.mobileiq.sdk.MobileIQManager;

/**
 * Start-up model: runs MobileIQManager's connect. Each step's text goes out as success with the
 * step's code, a loaded server config as progress, and a failure as cancel with the failed step's
 * code (0: no network, 1: no server, 3: no config).
 */
public class NetworkTestPresenter extends BasicModel implements RunnableController, TestListener {

    @Override
    public void run() {
        MobileIQManager.getInstance().connect(this);
    }

    @Override
    public void onStepChanged(Step step, Status status, String message) {
        Bundle data = new Bundle();
        data.putString(ConfigPresenter.KEY_ON_CONFIGURATION, message);
        getListener().onSuccess(step.getCode(), data);
        if (status == Status.FAILED) {
            getListener().onCancel(step.getCode(), null);
        } else if (status == Status.SUCCESS && step == Step.LOAD_SERVER_CONFIG) {
            getListener().onProgress(step.getCode(), null);
        }
    }

    @Override
    protected void onMessage(Message msg) {
    }
}
