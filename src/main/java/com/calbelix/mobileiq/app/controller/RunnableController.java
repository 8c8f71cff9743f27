package com.calbelix.mobileiq.app.controller;

/**
 * Controller with a single run entry point.
 */
public interface RunnableController extends Controller {
    void run();
}
