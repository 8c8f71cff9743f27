/*
 * Mutable record of one error report: device details, resource usage, network type and time,
 * application name and version, and the error's level, source, name, detail and attachment paths.
 * Instances come from create(), are filled through setters, and are read back through getters by
 * ReportJson.toJson, which turns each field into one JSON member. No setter checks its argument.
 */
package com.calbelix.errorreport;

import java.util.ArrayList;
import java.util.List;

public class LogEntry {

	/**
	 * The only public way to get an entry; it starts with null references, zero numbers and an
	 * empty attachment list.
	 */
	public static LogEntry create() {
		LogEntry entry = new LogEntry();
		return entry;
	}

	private Platform platform;
	private String vendor;
	private String model;
	private String arch;
	private String os;
	private String osArch;
	private String osVersion;

	private String ip;
	private int cpuUsage;
	private int memoryUsage;
	private int diskUsage;
	private NetworkType networkType;
	private long time;

	private String application;
	private String appVersion;

	private LogLevel level;
	private ErrorSource type;
	private String name;
	private String detail;
	/**
	 * Starts as an empty list so that ReportJson.toJson can iterate it even when no attachment was
	 * set; a null list would make that loop throw NullPointerException.
	 */
	private List<String> attachments = new ArrayList<String>();

	private LogEntry() {

	}

	/**
	 * Takes every field at once and keeps the given attachment list itself rather than a copy.
	 */
	private LogEntry(Platform platform, String vendor, String model, String arch, String os,
			String osArch, String osVersion, String ip, int cpuUsage, int memoryUsage,
			int diskUsage, NetworkType networkType, long time, String application,
			String appVersion, LogLevel level, ErrorSource type, String name, String detail,
			List<String> attachments) {
		this.platform = platform;
		this.vendor = vendor;
		this.model = model;
		this.arch = arch;
		this.os = os;
		this.osArch = osArch;
		this.osVersion = osVersion;
		this.ip = ip;
		this.cpuUsage = cpuUsage;
		this.memoryUsage = memoryUsage;
		this.diskUsage = diskUsage;
		this.networkType = networkType;
		this.time = time;
		this.application = application;
		this.appVersion = appVersion;
		this.level = level;
		this.type = type;
		this.name = name;
		this.detail = detail;
		this.attachments = attachments;
	}

	public void setCpuUsage(int cpuUsage) {
		this.cpuUsage = cpuUsage;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setLevel(LogLevel level) {
		this.level = level;
	}

	public void setNetworkType(NetworkType networkType) {
		this.networkType = networkType;
	}

	public void setPlatform(Platform platform) {
		this.platform = platform;
	}

	public void setType(ErrorSource type) {
		this.type = type;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	/**
	 * Stores the caller's list by reference, so later changes to it show up in this entry; the
	 * list must be non-null for the reason given on the field.
	 */
	public void setAttachments(List<String> attachments) {
		this.attachments = attachments;
	}

	public Platform getPlatform() {
		return platform;
	}

	public void setMemoryUsage(int memoryUsage) {
		this.memoryUsage = memoryUsage;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setDiskUsage(int diskUsage) {
		this.diskUsage = diskUsage;
	}

	public String getVendor() {
		return vendor;
	}

	public void setArch(String arch) {
		this.arch = arch;
	}

	public String getModel() {
		return model;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getArch() {
		return arch;
	}

	public void setOsArch(String osArch) {
		this.osArch = osArch;
	}

	public String getOs() {
		return os;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getOsArch() {
		return osArch;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public String getIp() {
		return ip;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public int getCpuUsage() {
		return cpuUsage;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getMemoryUsage() {
		return memoryUsage;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public int getDiskUsage() {
		return diskUsage;
	}

	public NetworkType getNetworkType() {
		return networkType;
	}

	public long getTime() {
		return time;
	}

	public String getApplication() {
		return application;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public LogLevel getLevel() {
		return level;
	}

	public ErrorSource getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getDetail() {
		return detail;
	}

	/**
	 * Returns the internal list, so callers can add paths to it directly without calling
	 * setAttachments.
	 */
	public List<String> getAttachments() {
		return attachments;
	}

}
