/*
 * Serializable record of one task's progress and its connection details: a stage number, status
 * flags, and endpoint and session strings. Every setter writes its own field and nothing links the
 * flags, so running, finished, failed and the rest can be true together. Callers must keep them
 * consistent.
 */
package com.calbelix.mobileiq.model;

import java.io.Serializable;

public class TaskState implements Serializable {

	public static final int TYPE_DEFAULT = 0;

	public static final int TYPE_ALTERNATE = 1;

	/**
	 * Fixed at 1, so serialized instances stay readable only while the field layout is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Starts at 0 and holds whatever int is set. The class applies no range.
	 */
	private int stage = 0;

	private boolean ready = false;

	private boolean running = false;

	private boolean finished = false;

	private boolean failed = false;

	private boolean cancelled = false;

	private boolean paused = false;

	private boolean retry = false;

	/**
	 * Every String field starts as "" rather than null, so getters return a non-null value unless
	 * a setter is given null.
	 */
	private String label = "";

	/**
	 * Like the status flags, starts false.
	 */
	private boolean enabled = false;

	/**
	 * destNode and the network fields below form the endpoint details: node, ip, host, port,
	 * protocol, url, token and session.
	 */
	private String destNode = "";

	private String ip = "";

	private String host = "";

	private String port = "";

	private String protocol = "";

	private String url = "";

	private String token = "";

	private String session = "";

	/**
	 * The transfer flags start false and, like the status flags, can be set independently of one
	 * another.
	 */
	private boolean uploading = false;

	private boolean downloading = false;

	private boolean testing = false;

	private boolean completed = false;

	public void setStage(int stage) {
		this.stage = stage;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public boolean isReady() {
		return ready;
	}

	public void setDestNode(String destNode) {
		this.destNode = destNode;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public boolean isRunning() {
		return running;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}

	public boolean isFailed() {
		return failed;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setRetry(boolean retry) {
		this.retry = retry;
	}

	public boolean isRetry() {
		return retry;
	}

	/**
	 * Returns "" until setLabel is called.
	 */
	public String getLabel() {
		return label;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public void setUploading(boolean uploading) {
		this.uploading = uploading;
	}

	public boolean isEnabled() {
		return enabled;
	}
	/**
	 * Returns 0 until setStage is called.
	 */
	public int getStage() {
		return stage;
	}

	public void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}

	public String getDestNode() {
		return destNode;
	}

	public void setTesting(boolean testing) {
		this.testing = testing;
	}

	public String getIp() {
		return ip;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getUrl() {
		return url;
	}

	public String getToken() {
		return token;
	}

	public String getSession() {
		return session;
	}

	public boolean isUploading() {
		return uploading;
	}

	public boolean isDownloading() {
		return downloading;
	}

	public boolean isTesting() {
		return testing;
	}

	public boolean isCompleted() {
		return completed;
	}

}
