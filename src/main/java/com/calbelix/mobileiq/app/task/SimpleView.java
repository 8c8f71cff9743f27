package com.calbelix.mobileiq.app.task;

/**
 * This interface extends BaseView with a start and a stop operation.
 */
public interface SimpleView extends BaseView {

    /**
     * Begins the view's work; stop below ends it.
     */
    public void start();

    public void stop();
}
