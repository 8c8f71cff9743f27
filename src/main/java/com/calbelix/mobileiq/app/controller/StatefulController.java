/*
 * Controller with open and close calls, whose state can be read as a Bundle and reset.
 */
package com.calbelix.mobileiq.app.controller;

import android.os.Bundle;

public interface StatefulController extends Controller {

    void open();

    void close();

    Bundle getState();
    void reset();
}
