package com.calbelix.mobileiq.app.task;

/**
 * This interface extends the BaseView interface to provide a status view.
 */
public interface StatusView extends BaseView {

    public void begin();

    public void end();

    /**
     * Tells whether work started by begin is still going.
     */
    public boolean isRunning();
}
