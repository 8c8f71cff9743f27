/*
 * Mutable holder for a single name, null until set.
 */
package com.calbelix.mobileiq.model;

public class NameHolder {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
