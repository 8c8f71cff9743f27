package com.calbelix.mobileiq.app.task;

import com.calbelix.mobileiq.app.Dispatcher;
import com.calbelix.mobileiq.model.LoginInfo;

/**
 * This interface extends ConnectView with the operations of the assistant test.
 */
public interface AssistView extends ConnectView {

    /**
     * AssistTestPresenter does not keep the callback; it resets, then starts a type 2 session
     * login.
     */
    public void setCallback(Dispatcher.EventReceiver callback);

    /**
     * Sets the login information used by the assistant test.
     *
     * @param info the login information
     */
    public void setInfo(LoginInfo info);

    /**
     * Sets the server URL used by the assistant test.
     *
     * @param url the server URL
     */
    public void setServerUrl(String url);

    /**
     * In AssistTestPresenter this only shows the visit error page.
     */
    public void cancel();

    /**
     * Gets the server URL used by the assistant test.
     *
     * @return the server URL
     */
    public String getServerUrl();
}
