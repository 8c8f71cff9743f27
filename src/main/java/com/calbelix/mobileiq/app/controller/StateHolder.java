/*
 * Marker interface: a Controller that adds no methods of its own.
 */
package com.calbelix.mobileiq.app.controller;

public interface StateHolder extends Controller {
}
