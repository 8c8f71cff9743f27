/*
 * Assigns each error source a fixed integer code from 1 to 3.
 */
package com.calbelix.errorreport;

enum ErrorSource {
	HTTP(1), SERVER(2), MEMORY(3);

	private int code;

	private ErrorSource(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
