package com.calbelix.mobileiq.app.task;

import com.calbelix.mobileiq.constants.DiagnosisConstants;

/**
 * This interface extends BaseView and DiagnosisConstants to provide a probe view.
 */
public interface ProbeView extends BaseView, DiagnosisConstants {

    public void probe();

    /**
     * Lets callers avoid starting a second probe while one runs.
     */
    public boolean isProbing();
}
