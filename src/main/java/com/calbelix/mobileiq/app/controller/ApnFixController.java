package com.calbelix.mobileiq.app.controller;

import android.content.Context;

import com.calbelix.mobileiq.app.StatusListener;
import com.calbelix.mobileiq.model.LoginInfo;

/**
 * Login controller that takes a Context on each call. logLoginFailed and logLoginSucceeded record
 * the outcome, and logins report through the given EventReceiver.
 */
public interface ApnFixController extends StatusListener, Controller{
	public void logLoginFailed(Context context);
	
	public void loginByAccount(Context context, LoginInfo loginInfo, EventReceiver receiver);
	public void login(Context context,String method, LoginInfo loginInfo, EventReceiver receiver);
	public void watchAgentConnection(EventReceiver receiver);
	public void requestLoginToken(LoginInfo loginInfo);
	
	public void logLoginSucceeded(Context context);
	
	public void loginByImsi(Context context, LoginInfo loginInfo, EventReceiver receiver);
	
	public void openSession();
	
	public void cancelLogin();
}
