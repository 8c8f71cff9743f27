package com.calbelix.agent.ndk;

public class Agent {
	
	private static Agent instance = new Agent();
	
	private static boolean libraryLoaded = false;
	
	private Agent(){}
	
	public static Agent getInstance(){
		return instance;
	}
	
	public native int start(String xmlParams);
	
	public native boolean stop();
	
	/**
	 * 加载 native library
	 */
	public static void loadLibraries(){
		// Order matters. cloudagent is loaded last, after every library listed before it is
		// already in memory.
		System.loadLibrary("ssl");
		System.loadLibrary("crypto");
		System.loadLibrary("iconv");
		System.loadLibrary("xml2");
		System.loadLibrary("v8android");
		System.loadLibrary("cloudagent");
	}
}
