/*
 * Adds to Callback a single method that selects an index.
 */
package com.calbelix.mobileiq.app.callback;

public interface IndexCallback extends Callback {
    void selectIndex(int index);
}
