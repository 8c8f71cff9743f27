package com.calbelix.mobileiq.sdk.tester;

/**
 * Registered objects are closed once, in registration order, by MobileIQManager.close().
 */
public interface Closeable {
	/**
	 * Close the object. This method must be included and auto invoked in
	 * uninitialize methods
	 */
	public void close();
}
