/*
 * JSON member names that ReportJson uses for each LogEntry field; the strings are exactly what is
 * sent, so changing one changes the format the receiver sees.
 */
package com.calbelix.errorreport;

public class ReportKeys {
	public static final String KEY_PLATFORM = "platform";
	/**
	 * The vendor field is sent under "verder", not "vendor".
	 */
	public static final String KEY_VENDOR = "verder";
	public static final String KEY_MODEL = "model";
	public static final String KEY_ARCH = "arch";
	public static final String KEY_OS = "os";
	public static final String KEY_OS_ARCH = "osArch";
	public static final String KEY_OS_VERSION = "osVersion";
	public static final String KEY_IP = "ip";
	public static final String KEY_CPU_USAGE = "cpuUsage";
	public static final String KEY_MEMORY_USAGE = "memoryUsage";
	public static final String KEY_DISK_USAGE = "diskUsage";
	public static final String KEY_NETWORK_TYPE = "networkType";
	public static final String KEY_TIME = "time";
	public static final String KEY_APPLICATION = "application";
	/**
	 * The application version is sent under the plain name "version".
	 */
	public static final String KEY_VERSION = "version";
	public static final String KEY_LEVEL = "level";
	public static final String KEY_TYPE = "type";
	public static final String KEY_NAME = "name";
	public static final String KEY_DETAIL = "detail";
	public static final String KEY_ATTACHMENT = "attachment";
}
