/*
 * Adds a single refresh method to the Callback contract.
 */
package com.calbelix.mobileiq.app.callback;

public interface ResetCallback extends Callback {

    void refresh();
}
