/*
 * Base for Callback implementations in which the dispatch and request methods from Dispatcher do
 * nothing and request returns null, leaving the Callback methods to subclasses.
 */
package com.calbelix.mobileiq.app.callback.impl;

import android.os.Bundle;

import com.calbelix.mobileiq.app.Dispatcher;
import com.calbelix.mobileiq.app.callback.Callback;

public abstract class DefaultCallback implements Callback {

    @Override
    public void dispatch(Dispatcher.EventReceiver host, int eventCode, Bundle params) {}

    @Override
    public Object request(int requestCode, Bundle params) { return null; }
}
