/*
 * Controller whose state can be restored from a Bundle.
 */
package com.calbelix.mobileiq.app.controller;

import android.os.Bundle;

public interface SettingsController extends Controller {
    void restoreState(Bundle bundle);
}
