/*
 * Adds no methods; it re-lists StatusListener, which ApnFixController already extends.
 */
package com.calbelix.mobileiq.app.controller;

import com.calbelix.mobileiq.app.StatusListener;

public interface FullApnController extends StatusListener, ApnFixController {
}
