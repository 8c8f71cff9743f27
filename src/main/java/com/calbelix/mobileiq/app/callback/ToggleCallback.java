/*
 * Adds enabling and disabling at an offset, lock and unlock to Callback.
 */
package com.calbelix.mobileiq.app.callback;

public interface ToggleCallback extends Callback {

    void enable(int offset);

    void disable(int offset);

    void lock();

    void unlock();
}
