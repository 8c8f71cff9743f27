/*
 * Declares no members beyond Callback, so it serves only as a type.
 */
package com.calbelix.mobileiq.app.callback;

public interface MarkerCallback extends Callback {
}
