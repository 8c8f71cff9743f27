package com.calbelix.mobileiq.app.task;

import android.os.Bundle;

/**
 * This interface extends BaseView with a refresh operation and state restoring.
 */
public interface BundleView extends BaseView {

    /**
     * Reloads the shown content; restoreState brings back saved state instead.
     */
    public void refresh();

    /**
     * Restores the state of the view from the given bundle.
     *
     * @param state the bundle containing the state to be restored
     */
    public void restoreState(Bundle state);
}
