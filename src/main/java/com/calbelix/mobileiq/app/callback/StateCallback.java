/*
 * Adds open, open at an offset, close and reset to Callback.
 */
package com.calbelix.mobileiq.app.callback;

public interface StateCallback extends Callback {

    void open();

    void openAt(int offset);

    void close();

    void reset();
}
