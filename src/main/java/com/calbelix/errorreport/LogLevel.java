/*
 * Assigns each log level a fixed code, from FATAL 1 to WARN 3.
 */
package com.calbelix.errorreport;

enum LogLevel {
	FATAL(1), ERROR(2), WARN(3);

	private int code;

	private LogLevel(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
