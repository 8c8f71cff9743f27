/*
 * Controller with a start and stop pair, which ApnFixModel implements.
 */
package com.calbelix.mobileiq.app.controller;

public interface ApnController extends Controller {
    public void start();
    public void stop();
}
