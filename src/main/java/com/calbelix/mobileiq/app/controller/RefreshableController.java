/*
 * Controller with start, stop and refresh calls that also inherits the NetInfoConstants values.
 */
package com.calbelix.mobileiq.app.controller;

import com.calbelix.mobileiq.constants.NetInfoConstants;

public interface RefreshableController extends Controller, NetInfoConstants {
    void start();
    void stop();
    void refresh();
}
