/*
 * Assigns each network type a fixed code, from CABLE 1 to Data_4G 5.
 */
package com.calbelix.errorreport;

enum NetworkType {
	CABLE(1), WIFI(2), Data_2G(3), Data_3G(4), Data_4G(5);

	private int code;

	private NetworkType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
