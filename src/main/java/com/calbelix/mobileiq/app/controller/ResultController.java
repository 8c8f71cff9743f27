/*
 * Login controller that also accepts a separate update receiver; ReceiverModel implements it.
 */
package com.calbelix.mobileiq.app.controller;

public interface ResultController extends ApnFixController{
	public void setUpdateReceiver(EventReceiver receiver);
}
