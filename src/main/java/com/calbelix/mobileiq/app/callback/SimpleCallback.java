/*
 * Adds a single flush method to the Callback contract.
 */
package com.calbelix.mobileiq.app.callback;

public interface SimpleCallback extends Callback {
    void flush();
}
