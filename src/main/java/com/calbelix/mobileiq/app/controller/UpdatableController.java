/*
 * Controller with a single update call; it re-lists LifecycleObserver, which Controller already
 * extends.
 */
package com.calbelix.mobileiq.app.controller;

import com.calbelix.mobileiq.app.LifecycleObserver;

public interface UpdatableController extends Controller, LifecycleObserver {
    void update();
}
