/*
 * Runs an account or IMSI login and maps its events to page changes of a BitmapCallback view.
 * openSession starts the login with loginCallback. On progress the login is logged as succeeded
 * and resetCallback starts watching the agent connection, whose events later leave the page. retry
 * registers verifyCallback, whose progress delivers a verification-code image. Each callback posts
 * a message to the base handler, and handleMessage makes the matching view call unless the
 * presenter is destroyed.
 */
package com.calbelix.mobileiq.app.presenter;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;

import com.calbelix.log.file.Logger;
import com.calbelix.mobileiq.app.Dispatcher;
import com.calbelix.mobileiq.app.callback.BitmapCallback;
import com.calbelix.mobileiq.app.controller.ResultController;
import com.calbelix.mobileiq.app.assisttest.ReceiverModel;
import com.calbelix.mobileiq.app.task.RetryView;
import com.calbelix.mobileiq.constants.CommonConstants;
import com.calbelix.mobileiq.core.StringResources;
import com.calbelix.mobileiq.model.LoginInfo;
import com.calbelix.mobileiq.sdk.MobileIQManager;

public class ConnectPresenter extends BasePresenter<BitmapCallback, ResultController> implements RetryView, CommonConstants {

    static final String TAG = ConnectPresenter.class.getSimpleName();

    ResultController connector;
    private BitmapCallback view;

    public ConnectPresenter(BitmapCallback callback) {
        super(callback, new ReceiverModel());
        view = callback;
        connector = getModel();
    }

    @Override
    public void refresh() {
        connector.openSession();
    }

    @Override
    public void openSession(int type, LoginInfo info) {
        // Type 1 logs in by account and type 2 by IMSI; any other type starts nothing.
        switch (type) {
            case 1:
                connector.loginByAccount(MobileIQManager.getContext(), info, loginCallback);
                break;
            case 2:
                connector.loginByImsi(MobileIQManager.getContext(), info, loginCallback);
                break;
            default:
                break;
        }
    }

    /**
     * what 0 shows a bitmap, 4 enters, 5 and 6 open pages 3 and 1, and 10 and 11 leave; the
     * destroyed check matters because onDestroy nulls view.
     */
    @Override
    protected void handleMessage(Message msg) {
        if (!isDestroyed()) {
            switch (msg.what) {
                case 0:
                    view.onBitmapReady((Bitmap) msg.obj);
                    break;
                case 4:
                    view.onEnter((Bundle) msg.obj);
                    break;
                case 5:
                    view.onPageEnter(3, (Bundle) msg.obj);
                    break;
                case 6:
                    // Failure type 1 lands here: the failure bundle is not used, and page 1 gets a
                    // fresh bundle whose "login_info" holds the network_error string.
                    Bundle data = new Bundle();
                    data.putString("login_info", StringResources.getString("network_error"));
                    view.onPageEnter(1, data);
                    break;
                case 10:
                    view.onPageExit(7, null);
                    break;
                case 11:
                    view.onExit(null);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Receives the login outcome; progress means the login went through and cancel means it
     * failed.
     */
    private ConnectListener loginCallback = new ConnectListener() {
        @Override
        public void onProgress(int type, Bundle data) {
            if (!isDestroyed()) {
                connector.logLoginSucceeded(MobileIQManager.getContext());
                connector.watchAgentConnection(resetCallback);
                Message.obtain(getHandler(), 4, data).sendToTarget();
            }
        }

        @Override
        public void onCancel(int type, Bundle data) {
            if (!isDestroyed()) {
                connector.logLoginFailed(MobileIQManager.getContext());
                // Type 0 is only logged, type 1 shows the network-error page, and every other type
                // passes its bundle on to page 3.
                switch (type) {
                    case 0:
                        Logger.log(TAG, "login to server failed, data is " + data);
                        break;
                    case 1:
                        Message.obtain(getHandler(), 6, data).sendToTarget();
                        break;
                    default:
                        Message.obtain(getHandler(), 5, data).sendToTarget();
                        break;
                }
            }
        }
    };

    private ConnectListener verifyCallback = new ConnectListener() {
        @Override
        public void onProgress(int type, Bundle data) {
            if (!isDestroyed()) {
                // The bundle must hold a Bitmap under key_verify_code_image, because handleMessage
                // casts the message object to Bitmap.
                Message.obtain(getHandler(), 0, data.getParcelable("key_verify_code_image")).sendToTarget();
            }
        }
    };

    /**
     * Watches the agent connection after login: progress posts 11 to exit, and cancel deactivates
     * the connector and posts 10 to leave page 7.
     */
    ConnectListener resetCallback = new ConnectListener() {
        @Override
        public void onProgress(int type, Bundle data) {
            if (!isDestroyed()) {
                getHandler().sendEmptyMessage(11);
            }
        }

        @Override
        public void onCancel(int type, Bundle data) {
            if (!isDestroyed()) {
                connector.deactivate();
                getHandler().sendEmptyMessage(10);
            }
        }
    };

    @Override
    public void release() {
        connector.cancelLogin();
    }

    /**
     * Does not restart the login; it only makes verifyCallback the update receiver, so the next
     * verification image reaches the view.
     */
    @Override
    public void retry() {
        connector.setUpdateReceiver(verifyCallback);
    }

    @Override
    public void onDestroy() {
        // Callbacks and messages that arrive after this must not touch the nulled fields, which is
        // what their isDestroyed checks guard.
        super.onDestroy();
        connector = null;
        view = null;
    }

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
