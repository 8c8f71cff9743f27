/*
 * Starts a traffic monitor and forwards each of its updates to a MarkerCallback view:
 * handleRequest posts the update bundle as message 1, and handleMessage passes it to onRestore on
 * the handler's thread.
 */
package com.calbelix.mobileiq.app.presenter;

import android.os.Bundle;
import android.os.Message;

import com.calbelix.mobileiq.app.callback.MarkerCallback;
import com.calbelix.mobileiq.app.controller.TrafficController;
import com.calbelix.mobileiq.app.assisttest.TrafficMonitorModel;
import com.calbelix.mobileiq.app.task.LoginView;
import com.calbelix.mobileiq.constants.TrafficUpdateConstants;

public class LoginPresenter extends BasePresenter<MarkerCallback, TrafficController> implements LoginView, TrafficUpdateConstants {

    public LoginPresenter(MarkerCallback callback) {
        super(callback, new TrafficMonitorModel());
    }

    @Override
    public void load() {
        TrafficController controller = getModel();
        controller.start();
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // The view may already be gone, so it is fetched and null-checked for each
                // message.
                MarkerCallback view = getView();
                if (view != null) {
                    view.onRestore((Bundle) msg.obj);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void handleRequest(int result, Bundle data) {
        Message.obtain(getHandler(), 1, data).sendToTarget();
    }

    /**
     * Each resume calls load, which starts the controller again.
     */
    @Override
    public void onResume() {
        super.onResume();
        load();
    }

}
