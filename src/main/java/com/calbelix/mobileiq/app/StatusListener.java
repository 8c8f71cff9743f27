/*
 * Two-call contract for switching an implementer between active and inactive states.
 */
package com.calbelix.mobileiq.app;

public interface StatusListener {
    void activate();
    void deactivate();
}
