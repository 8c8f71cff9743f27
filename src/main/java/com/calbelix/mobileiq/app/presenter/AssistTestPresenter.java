/*
 * Drives the assistant-test login flow and shows each outcome as a page address in the
 * TextCallback view. setCallback resets everything and opens a session of type 2, which requests a
 * login token from sessionInfo. The type-2 result then runs startLogin, an IMSI login; its
 * progress starts watching the agent connection, and that watch's progress shows the test page
 * built from serverUrl, requestInfo and sessionInfo. Each step posts to AssistHandler, so view
 * updates run on the handler's thread. setInfo and setServerUrl must run before a flow starts, and
 * each callback checks isDestroyed because onDestroy nulls service and view.
 */
package com.calbelix.mobileiq.app.presenter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.calbelix.log.file.Logger;
import com.calbelix.mobileiq.AppResources;
import com.calbelix.mobileiq.app.Dispatcher;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.callback.TextCallback;
import com.calbelix.mobileiq.app.controller.FullApnController;
import com.calbelix.mobileiq.app.assisttest.AssistTestLoginWrapper;
import com.calbelix.mobileiq.app.task.AssistView;
import com.calbelix.mobileiq.constants.AssistTestConstants;
import com.calbelix.mobileiq.model.LoginInfo;

public class AssistTestPresenter extends BasePresenter<TextCallback, FullApnController> implements AssistView, AssistTestConstants {

    /**
     * Request being built for the current run: openSession replaces it and stamps the login type,
     * startLogin stamps the server URL, and the test page reads webDeviceId and operatorId from
     * it.
     */
    LoginInfo requestInfo;
    /**
     * Set by setInfo. loginWithSession needs its account and password to be non-empty, and the
     * agent-connection callback reads its sessionId, so it must be set before a run.
     */
    LoginInfo sessionInfo;
    String logTag = "AssistTestWebFragmentPresenter";
    String serverUrl = "";
    /**
     * Created with the presenter; the no-argument Handler constructor binds it to the constructing
     * thread's Looper, so the presenter must be built on a Looper thread and view updates arrive
     * on that thread.
     */
    AssistHandler handler = new AssistHandler();
    FullApnController service;
    TextCallback view;

    public AssistTestPresenter(TextCallback view) {
        super(view, new AssistTestLoginWrapper());
        this.view = view;
        this.service = getModel();
    }

    private void startLogin(LoginInfo info) {
        // Shows the loading page before the IMSI login starts, because that login answers
        // asynchronously through probeCallback.
        Message.obtain(handler, 0, "file:///android_asset/html/assistTest/indexLoad.html").sendToTarget();
        this.requestInfo = info;
        this.requestInfo.serverUrl = this.serverUrl;
        service.loginByImsi(MobileIQApplication.getInstance(), this.requestInfo, this.probeCallback);
    }

    /**
     * Watches the agent connection once the IMSI login has progressed; progress opens the test
     * page, cancel drops the connection and shows the probe-error page.
     */
    ConnectListener loginCallback = new ConnectListener() {
        @Override
        public void onProgress(int type, Bundle data) {
            if (!isDestroyed()) {
                // For serverUrl "base", device "d1", operator "7" and session "s9" this yields
                // "base?webdeviceid=d1&operatorid=7&sessionid=s9".
                String url = AssistTestPresenter.this.serverUrl + "?webdeviceid=" + AssistTestPresenter.this.requestInfo.webDeviceId + "&operatorid=" + AssistTestPresenter.this.requestInfo.operatorId + "&sessionid=" + AssistTestPresenter.this.sessionInfo.sessionId;
                Logger.log(logTag, "Server url is " + AssistTestPresenter.this.serverUrl);
                Message.obtain(AssistTestPresenter.this.handler, 0, url).sendToTarget();
            }
        }

        @Override
        public void onCancel(int type, Bundle data) {
            if (!isDestroyed()) {
                AssistTestPresenter.this.service.deactivate();
                AssistTestPresenter.this.view.clearText();
                Message.obtain(AssistTestPresenter.this.handler, 0, "file:///android_asset/html/assistTest/indexErrorProbe.html").sendToTarget();
            }
        }
    };
    /**
     * Receives the IMSI login outcome: progress hands over to loginCallback by watching the agent
     * connection, cancel shows the login-error page.
     */
    private ConnectListener probeCallback = new ConnectListener() {
        @Override
        public void onProgress(int type, Bundle data) {
            if (!isDestroyed()) {
                AssistTestPresenter.this.service.watchAgentConnection(AssistTestPresenter.this.loginCallback);
            }
        }

        @Override
        public void onCancel(int type, Bundle data) {
            if (!isDestroyed()) {
                AssistTestPresenter.this.service.deactivate();
                AssistTestPresenter.this.view.clearText();
                Message.obtain(AssistTestPresenter.this.handler, 0, "file:///android_asset/html/assistTest/indexErrorLogin.html").sendToTarget();
                // Type 1 also posts a what-1 message, so the view shows the network-error text
                // next to the error page; other types show the page only.
                switch (type) {
                    case 1:
                        Message.obtain(AssistTestPresenter.this.handler, 1, MobileIQApplication.getInstance().getString(AppResources.StringRes.network_error)).sendToTarget();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    public void refresh() {
        service.openSession();
    }

    @Override
    public void openSession(int loginType, LoginInfo info) {
        this.requestInfo = info;
        this.requestInfo.loginType = loginType;
        switch (loginType) {
            case 2:
                loginWithSession();
                break;
            default:
                break;
        }
    }

    /**
     * Restarts the flow without keeping the passed receiver: the controller is deactivated and the
     * text cleared before a type-2 session opens with a fresh LoginInfo.
     */
    @Override
    public void setCallback(Dispatcher.EventReceiver callback) {
        service.deactivate();
        view.clearText();
        openSession(2, new LoginInfo());
    }

    @Override
    public void setInfo(LoginInfo info) {
        this.sessionInfo = info;
    }

    @Override
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    @Override
    public void release() {
        service.cancelLogin();
    }

    @Override
    public void cancel() {
        Message.obtain(handler, 0, "file:///android_asset/html/assistTest/indexErrorVisit.html").sendToTarget();
    }

    /**
     * Error 3 ends the run like a failed probe, with deactivate, clear and the login-error page;
     * other codes are ignored.
     */
    @Override
    protected void onCompleteEvent(int error, Bundle data) {
        if (!isDestroyed()) {
            switch (error) {
                case 3:
                    service.deactivate();
                    view.clearText();
                    Message.obtain(handler, 0, "file:///android_asset/html/assistTest/indexErrorLogin.html").sendToTarget();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * With no session info, or with an empty account or password, no token is requested and the
     * login-error page is shown at once.
     */
    private void loginWithSession() {
        if (sessionInfo == null || TextUtils.isEmpty(sessionInfo.account) || TextUtils.isEmpty(sessionInfo.password)) {
            Message.obtain(handler, 0, "file:///android_asset/html/assistTest/indexErrorLogin.html").sendToTarget();
        } else {
            Message.obtain(handler, 0, "file:///android_asset/html/assistTest/indexLoad.html").sendToTarget();
            service.requestLoginToken(sessionInfo);
        }
    }


    @Override
    public String getServerUrl() {
        return this.serverUrl;
    }

    /**
     * Result 2 starts the IMSI login with the request built by openSession; other results are
     * ignored.
     */
    @Override
    protected void onResultEvent(int result, Bundle data) {
        if (!isDestroyed()) {
            switch (result) {
                case 2:
                    startLogin(requestInfo);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Deactivation and clearing run before the fields are nulled; after that, late callbacks and
     * handler messages stop at their isDestroyed checks.
     */
    @Override
    public void onDestroy() {
        service.deactivate();
        view.clearText();
        super.onDestroy();
        service = null;
        view = null;
        Logger.log(logTag, logTag + " destroyed");
    }

    /**
     * Message what 0 carries a page address for showText and what 1 a text for onMessage; any
     * other what is ignored.
     */
    class AssistHandler extends Handler {

        private AssistHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            if (!AssistTestPresenter.this.isDestroyed()) {
                switch (msg.what) {
                    case 0:
                        AssistTestPresenter.this.view.showText((String) msg.obj);
                        break;
                    case 1:
                        AssistTestPresenter.this.view.onMessage((String) msg.obj);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Receiver with empty methods, so each anonymous listener overrides only the events it handles
     * and the rest are dropped.
     */
    class ConnectListener implements Dispatcher.EventReceiver {
        @Override
        public void onSuccess(int type, Bundle data) {
        }

        @Override
        public void onFailure(int type, Bundle data) {
        }

        @Override
        public void onProgress(int type, Bundle data) {
        }

        @Override
        public void onCancel(int type, Bundle data) {
        }
    }

}
