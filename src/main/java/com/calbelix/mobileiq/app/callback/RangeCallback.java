/*
 * Adds showing all, showing or hiding at an index and showing a range to Callback, and inherits
 * DiagnosisConstants.
 */
package com.calbelix.mobileiq.app.callback;

import com.calbelix.mobileiq.constants.DiagnosisConstants;

public interface RangeCallback extends Callback, DiagnosisConstants {

    void show();

    void showAt(int index);

    void showRange(int from, int to);

    void hideAt(int index);
}
