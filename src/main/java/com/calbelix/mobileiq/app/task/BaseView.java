package com.calbelix.mobileiq.app.task;

import com.calbelix.mobileiq.app.Dispatcher;
import com.calbelix.mobileiq.app.LifecycleObserver;

/**
 * This interface is the base interface of the views kept in {@link ViewRegistry}.
 * It extends the Dispatcher and LifecycleObserver interfaces.
 */
public interface BaseView extends Dispatcher, LifecycleObserver {

    /**
     * Disposes the view when it is no longer needed.
     */
    void dispose();
}
