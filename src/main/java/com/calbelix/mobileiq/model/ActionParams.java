/*
 * Bundles a context, login details and an event receiver into one parameter object.
 */
package com.calbelix.mobileiq.model;

import android.content.Context;

import com.calbelix.mobileiq.app.Dispatcher;

public class ActionParams {

	public Context context;

	public LoginInfo loginInfo;

	public Dispatcher.EventReceiver action;
}
