/*
 * Public-field holder for the login type, account details, server address and session id passed
 * around during sign-in.
 */
package com.calbelix.mobileiq.model;

public class LoginInfo {

	public int loginType;

	public String imsi;

	public String account;

	public String password;

	public String operatorId;

	public String webDeviceId;

	public String verifyCode;

	public String serverUrl;

	public String sessionId;

	public String module;

	public boolean remember;

	/**
	 * Some labels differ from the field names: webDeviceID, serverURL and isRemember.
	 */
	@Override
	public String toString() {
		return "LoginInfo{" + "loginType=" + loginType + ", imsi='" + imsi
				+ '\'' + ", account='" + account + '\'' + ", password='"
				+ password + '\'' + ", operatorId='" + operatorId + '\''
				+ ", webDeviceID='" + webDeviceId + '\'' + ", verifyCode='"
				+ verifyCode + '\'' + ", serverURL='" + serverUrl + '\''
				+ ", sessionId='" + sessionId + '\'' + ", module='" + module
				+ '\'' + ", isRemember='" + remember + '\'' + '}';
	}

}
