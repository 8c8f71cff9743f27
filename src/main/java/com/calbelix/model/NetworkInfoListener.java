package com.calbelix.model;

public interface NetworkInfoListener {
	public static final String IP_TYPE = "IP";
	public static final String GATEWAY_TYPE = "GATEWAY";
	public static final String DNS_TYPE = "DNS";
	public static final String OPERATOR_TYPE = "OPERATOR";
	public static final String INTERNET_TYPE="INTERNET";
	public static final String HTTP_TYPE="HTTP";
	public static final String SYSTEM_TYPE="SYSTEM";
	
	/**
	 * Levels are consecutive: 1, 2, 3.
	 */
	public static final int LEVEL_ONE = 1;
	public static final int LEVEL_TWO = LEVEL_ONE + 1;
	public static final int LEVEL_THREE = LEVEL_TWO + 1;
	
	/**
	 * type is expected to be one of the *_TYPE strings above, and level one of the LEVEL
	 * constants.
	 */
	public void onResult(String type, int level, String result);
}
