/*
 * Controller that takes a separate listener, can be paused, and can be activated or deactivated.
 */
package com.calbelix.mobileiq.app.controller;

import com.calbelix.mobileiq.app.StatusListener;

public interface ListenableController extends StatusListener, Controller {
	void setListener(EventReceiver listener);
	public void pause();
}
