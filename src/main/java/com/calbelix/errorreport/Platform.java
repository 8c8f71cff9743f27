/*
 * Assigns each platform a fixed integer code from 1 to 3.
 */
package com.calbelix.errorreport;

enum Platform {
	WINDOW(1), ANDROID(2), IOS(3);

	private int code;
	
	private Platform(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
