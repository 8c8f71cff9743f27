package com.calbelix.agent.constants;

public class AppKeys {
	
	/** the maximum upload file size */
	public static final long maxUploadSize = 10 * 1024 * 1024L; // 10MB
	
	/**
	 * Test type codes are not contiguous. Keep each value unique, because getTypeName switches on
	 * them and duplicate case labels do not compile.
	 */
	public static class TestType{
		public static final int pingType              = 1;
		public static final int udpType               = 2;
		public static final int tcpType               = 3;
		public static final int mailType              = 4;
		public static final int dnsType               = 5;
		public static final int ftpType               = 6;
		public static final int traceType             = 10;
		public static final int httpType              = 11;
		/**
		 * Has no entry in getTypeName, so its name comes back as an empty string.
		 */
		public static final int type24                = 24;
		public static final int onlineVideoType       = 19;
		public static final int advPingType           = 38;
		public static final int hlsVideoType          = 40;
		public static final int mobileType            = 50;
		public static final int webSpeedType          = 1000;
		public static final int systemStatusType      = 63;
		public static final int type1002			  = 1002;
		
		/**
		 * Returns an empty string, never null, for codes without a case here. That includes type24
		 * and type1002.
		 */
		public static String getTypeName(int type){
			String strTypeName = "";
	    	switch(type)
			{
	    		case pingType:				strTypeName = "PING"; break;
	    		case udpType:				strTypeName = "UDP"; break;
	    		case tcpType:				strTypeName = "TCP"; break;
	    		case mailType:				strTypeName = "MAIL"; break;
	    		case dnsType:				strTypeName = "DNS"; break;
	    		case ftpType:				strTypeName = "FTP"; break;
	    		case traceType:				strTypeName = "TRACE"; break;
	    		case httpType:			    strTypeName = "HTTP"; break;
	    		case advPingType:       	strTypeName = "ADV_PING"; break;
	    		case mobileType:			strTypeName = "MOBILE"; break;
	    		case onlineVideoType:		strTypeName = "ONLINE_VIDEO"; break;
	    		case hlsVideoType:			strTypeName = "HLS_VIDEO"; break;
	    		case webSpeedType:			strTypeName = "WEB_SPEED"; break;
	    		case systemStatusType:	    strTypeName = "SYSTEM STATUS"; break;
			}
	    	return strTypeName;
		}
	}
	
	public static class ResultCode{
		public static final int codeZero = 0;
		public static final int codeSeven = 7;
		public static final int codeTwentyOne = 21;
	}
	
	/**
	 * Command names are compared as exact strings, so a changed value no longer matches a command
	 * sent under the old name.
	 */
	public static class TestCommands{
		
		public static final String createTestCommand = "createTest";
		public static final String cancelTestCommand = "cancelTest";
		public static final String createSpeedTestCommand = "createSpeedTest";
		public static final String cancelSpeedTestCommand = "cancelSpeedTest";
		public static final String changeIdentifyCommand = "changeIdentify";
		public static final String getSystemStatusCommand = "getSystemStatus";
		public static final String reportMobileStatusCommand = "reportMobileStatus";
	}
	
    /**
     * Keys for stored settings. Changing a key string addresses a different stored entry, and any
     * value saved under the old string is no longer read.
     */
    public static final String autoUpgradeKey        = "AutoUpgrade";
    /**
     * The key string differs from the constant name. Lookups match on the string as it stands.
     */
    public static final String isRegisteredKey       = "IsRegiste";

    public static final String loginTimeoutKey       = "IsLoginTimeOut";
    public static final String rememberAccountKey    = "RememberAccount";
    public static final String assistAccountKey      = "AssistAccount";
    public static final String assistPasswordKey     = "AssistPassword";
    public static final String assistMessageKey      = "AssistMessage";
    public static final String reCheckNetworkKey     = "ReCheckNetwork";
    public static final String alarmIntervalKey      = "AlarmInterval";
    public static final String alarmStartFromAlarmKey= "AlarmStartFromAlarm";
    public static final String alarmSleepKey         = "AlarmSleep";
    public static final String checkLastVersionKey   = "MOBILE_IQ_CHECK_LAST_VERSION";
    public static final String checkNetStatusKey     = "MOBILE_IQ_CHECK_NET_STATUS";
    /** the message of haveNewVersion */
    public static final String updateMsgKey          = "keyUpdateMsg";
    /** the version of new version */
    public static final String updateNewVerKey       = "keyUpdateNewVer";
    /** the auto upgrade or not */
    public static final String updateAutoKey         = "keyUpdateAuto";
    
    public static final String loginUserNameInfoKey         = "keyLoginUserNameInfo";
    
    /** the broadcast action of the global network status change  */
    public static class NetworkBroadcast{
    	/**
    	 * Senders and receivers must use this exact action string for the broadcast to be
    	 * delivered.
    	 */
    	public static final String netStatusChangeAction = "com.calbelix.mobileiq.action.NET_STATUS_CHANGE";
    }
}
