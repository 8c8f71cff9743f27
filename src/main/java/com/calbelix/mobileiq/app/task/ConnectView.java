package com.calbelix.mobileiq.app.task;

import com.calbelix.mobileiq.model.LoginInfo;

/**
 * This interface extends BaseView with the operations used to connect to the server.
 */
public interface ConnectView extends BaseView {

    /**
     * Presenters pass this straight to their model.
     */
    public void refresh();

    /**
     * Opens a session with the given login type and information.
     *
     * @param loginType the type of login
     * @param info      the login information
     */
    public void openSession(int loginType, LoginInfo info);

    /**
     * Frees what the model holds; this is separate from dispose.
     */
    public void release();
}
