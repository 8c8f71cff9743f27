package com.calbelix.mobileiq.app.controller;

/**
 * Controller with a single run2 entry point.
 */
public interface RunnableController extends Controller {
    void run2();
}
