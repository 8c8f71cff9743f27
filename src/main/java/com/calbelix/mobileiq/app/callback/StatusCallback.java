/*
 * Adds load, load from a host, unload and release to Callback.
 */
package com.calbelix.mobileiq.app.callback;

public interface StatusCallback extends Callback {
    void load();
    void unload();
    void loadFrom(String host);
    void release();
}
