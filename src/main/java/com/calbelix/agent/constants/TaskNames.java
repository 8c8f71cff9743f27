package com.calbelix.agent.constants;

/**
 * Names for background tasks. All values differ, and a duplicate would make two tasks
 * indistinguishable by name.
 */
public class TaskNames {
	
	public static final String appStartupInitTask = "APP_STARTUP_INIT";
	public static final String checkNetworkTask = "THREAD_CHECK_NETWORK";
	public static final String loadConfigInfoTask = "LOAD_CONFIG_INFO";
	public static final String userLoginUsernameTask = "THREAD_USER_LOGIN_USERNAME";
	public static final String userLoginImsiTask = "THREAD_USER_LOGIN_IMSI";
	public static final String checkLastVersionTask = "THREAD_CHECK_LAST_VERSION";
	public static final String getBaseInfoTask = "THREAD_GET_BASE_INFO";
	public static final String setupStatisticCloseTask = "APP_SETUP_STATISTIC_CLOSE";
	public static final String speedTestReportIdTask = "THREAD_SPEED_TEST_REPORT_ID";
	public static final String getMobileBaseInfoTask = "GET_MOBILE_BASE_INFO";
	public static final String nmUnAaaUserInfoTask = "THREAD_NM_UN_AAA_USERINFO";
	public static final String nmUnTestReportIdTask = "THREAD_NM_UN_TEST_REPORT_ID";
	
}
