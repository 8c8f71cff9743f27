/*
 * Connects a RunnableController built from NetworkTestPresenter to a StatusCallback. refresh runs
 * the controller, and the overridden event hooks forward what comes back to the callback. Request
 * data carries a configuration string under KEY_ON_CONFIGURATION that is handed to loadFrom. A
 * completion with MODE_NONE releases the callback, any other completion unloads it, and any result
 * triggers load.
 */
package com.calbelix.mobileiq.app.presenter;

import android.os.Bundle;

import com.calbelix.mobileiq.app.controller.RunnableController;
import com.calbelix.mobileiq.app.model.impl.NetworkTestPresenter;
import com.calbelix.mobileiq.app.task.RefreshView;
import com.calbelix.mobileiq.app.callback.StatusCallback;

public class ConfigPresenter extends BasePresenter<
        StatusCallback, RunnableController
        > implements RefreshView {

    public static final int MODE_NONE   = 0;
    public static final int MODE_READY  = 1;
    public static final int MODE_ACTIVE = 2;
    public static final int MODE_DONE   = 3;
    public static final String KEY_ON_CONFIGURATION = "key_on_configuration";

    public ConfigPresenter(StatusCallback callback) {
        super(callback, new NetworkTestPresenter());
    }

    @Override
    public void refresh() {
        getController().run();
    }

    @Override
    protected void handleRequest(int event, Bundle data) {
        if (data != null) {
            // A missing key yields the empty string, so loadFrom always receives a non-null value;
            // null data skips the callback entirely.
            String config = data.getString(KEY_ON_CONFIGURATION, "");
            getCallback().loadFrom(config);
        }
    }

    @Override
    protected void onCompleteEvent(int event, Bundle data) {
        switch (event) {
            case MODE_NONE:
                getCallback().release();
                break;
            case MODE_READY:
            case MODE_ACTIVE:
            case MODE_DONE:
            // The three named modes and any unknown event share the unload path, so only MODE_NONE
            // (0) releases.
            default:
                getCallback().unload();
                break;
        }
    }

    @Override
    protected void onResultEvent(int event, Bundle data) {
        getCallback().load();
    }

}
