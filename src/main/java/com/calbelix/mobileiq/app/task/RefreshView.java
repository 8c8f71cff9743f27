package com.calbelix.mobileiq.app.task;

/**
 * This interface extends BaseView with a refresh operation.
 */
public interface RefreshView extends BaseView {
    /**
     * This has the same signature as refresh in ConnectView and BundleView, so one class can
     * satisfy all three.
     */
    public void refresh();
}
