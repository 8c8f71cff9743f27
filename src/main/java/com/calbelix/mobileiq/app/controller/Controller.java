/*
 * Base controller type combining the Dispatcher and LifecycleObserver contracts with a settable
 * event receiver.
 */
package com.calbelix.mobileiq.app.controller;

import com.calbelix.mobileiq.app.Dispatcher;
import com.calbelix.mobileiq.app.LifecycleObserver;

public interface Controller extends Dispatcher, LifecycleObserver {
    public void setReceiver(EventReceiver receiver);
}
