/*
 * Controller with a single start call; it re-lists LifecycleObserver, which Controller already
 * extends.
 */
package com.calbelix.mobileiq.app.controller;

import com.calbelix.mobileiq.app.LifecycleObserver;

public interface TrafficController extends Controller, LifecycleObserver {
    void start();
}
