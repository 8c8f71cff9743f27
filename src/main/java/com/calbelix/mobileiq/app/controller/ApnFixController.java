package com.calbelix.mobileiq.app.controller;

import android.content.Context;

import com.calbelix.mobileiq.app.StatusListener;
import com.calbelix.mobileiq.model.LoginInfo;

/**
 * APN controller that takes a Context on each call. initialize and release bracket its use, and
 * loads report through the given EventReceiver.
 */
public interface ApnFixController extends StatusListener, Controller{
	public void initialize(Context context);
	
	public void loadApnList(Context context, LoginInfo loginInfo, EventReceiver receiver);
	public void fixApnEntry(Context context,String apnSelect, LoginInfo loginInfo, EventReceiver receiver);
	public void setReceiver2(EventReceiver receiver);
	public void setSettings(LoginInfo loginInfo);
	
	public void release(Context context);
	
	public void loadPresetApns(Context context, LoginInfo loginInfo, EventReceiver receiver);
	
	public void pause();
	
	public void resume();
}
