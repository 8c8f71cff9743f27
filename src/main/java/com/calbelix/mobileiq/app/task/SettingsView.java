package com.calbelix.mobileiq.app.task;

import android.os.Bundle;

import com.calbelix.mobileiq.app.callback.StateCallback;

/**
 * This interface extends BaseView with the operations of the settings.
 */
public interface SettingsView extends BaseView {

    public void start();

    public void setListener(StateCallback listener);

    public void stop();

    /**
     * Restores the state of the settings from the given bundle.
     *
     * @param state the bundle containing the state to be restored
     */
    public void restoreState(Bundle state);

    /**
     * Check this before reading getState.
     */
    public boolean isReady();

    /**
     * The bundle returned here is the kind restoreState takes back.
     */
    public Bundle getState();
}
