package com.calbelix.mobileiq.app.task;

import com.calbelix.mobileiq.app.callback.ControlCallback;

import java.util.Map;

/**
 * This interface extends BaseView with the operations of a report.
 */
public interface ReportView extends BaseView {

    /**
     * Pairs with stop; isActive tells which of the two was last called.
     */
    public void start();

    /**
     * Performs the report operation.
     *
     * @param what   the type of report to be performed
     * @param url    the URL of the report
     * @param params the parameters of the report
     */
    public void report(int what, String url, Map<String, Object> params);

    public void setListener(ControlCallback listener);

    /**
     * Kept for later use; report also takes its own parameter map.
     */
    public void setParams(Map<String, Object> params);

    public void stop();

    /**
     * Lets callers check before calling start or stop again.
     */
    public boolean isActive();
}
