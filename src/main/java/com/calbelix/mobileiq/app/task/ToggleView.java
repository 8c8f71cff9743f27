package com.calbelix.mobileiq.app.task;

/**
 * This interface extends BaseView with a start operation and an active flag.
 */
public interface ToggleView extends BaseView {

    public void start();

    /**
     * When true, traffic baselines reset and the model restarts first.
     */
    public void setActive(boolean active);
}
