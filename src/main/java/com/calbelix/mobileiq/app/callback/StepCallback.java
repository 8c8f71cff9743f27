/*
 * Adds advancing by one step or by a given count to Callback.
 */
package com.calbelix.mobileiq.app.callback;

public interface StepCallback extends Callback {
    void advance();
    void advanceBy(int steps);
}
