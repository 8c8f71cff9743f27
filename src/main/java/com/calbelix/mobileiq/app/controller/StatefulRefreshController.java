/*
 * Controller with start and stop calls, Bundle state that can be read and reset, and the
 * DiagnosisConstants values.
 */
package com.calbelix.mobileiq.app.controller;

import android.os.Bundle;

import com.calbelix.mobileiq.constants.DiagnosisConstants;

public interface StatefulRefreshController extends Controller, DiagnosisConstants {
    void start();
    void stop();

    Bundle getState();
    void reset();
}
