package com.calbelix.mobileiq.app.task;

/**
 * This interface extends ConnectView with a retry operation.
 */
public interface RetryView extends ConnectView {

    /**
     * ConnectPresenter fetches a new verify code image on each call.
     */
    public void retry();
}
