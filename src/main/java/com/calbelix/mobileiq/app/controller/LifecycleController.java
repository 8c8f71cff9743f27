/*
 * Controller with a paired begin and end call.
 */
package com.calbelix.mobileiq.app.controller;

public interface LifecycleController extends Controller {
    public void begin();

    public void end();
}
