/*
 * Runs a LifecycleController built from SpeedTestModel and reports to a StateCallback, routing
 * every controller event through the presenter's Handler so view updates happen in handleMessage.
 * handleRequest maps requests to messages (3→11, 5→8, 6→9, 11→10, 12→5). onCompleteEvent ends the
 * controller and maps completions (1→2, 3→3, 13→7). testState is set to 2 by stop, which begins
 * the controller and posts progress 0, is set to 1 while switching, and goes back to 0 on most
 * messages. With no callback attached, sendToView merges updates into pendingBundle so getState
 * can hand them over later.
 */
package com.calbelix.mobileiq.app.presenter;

import android.os.Bundle;
import android.os.Message;

import com.calbelix.mobileiq.app.controller.LifecycleController;
import com.calbelix.mobileiq.app.assisttest.SpeedTestModel;
import com.calbelix.mobileiq.app.task.SettingsView;
import com.calbelix.mobileiq.app.callback.StateCallback;
import com.calbelix.mobileiq.constants.SpeedTestConstants;
import com.calbelix.mobileiq.core.StringResources;
import com.calbelix.mobileiq.animation.NetworkType;

public class SpeedTestPresenter extends BasePresenter<
        StateCallback, LifecycleController
        > implements SettingsView, SpeedTestConstants {

    /**
     * Armed by restoreState, or by setListener(null) during a test; only while it is set does
     * sendToView buffer.
     */
    private boolean hasPendingBundle;
    private Bundle pendingBundle;
    // 0 = idle, 1 = switching, 2 = test running
    private int testState = 0;

    public SpeedTestPresenter(StateCallback callback) {
        this(callback, true);
    }

    public SpeedTestPresenter(StateCallback callback, boolean asTimerModel) {
        super(callback, new SpeedTestModel(), asTimerModel);
    }

    @Override
    protected void handleMessage(Message msg) {
        // Messages that arrive after release are dropped.
        if (isReleased()) {
            return;
        }
        StateCallback callback = getCallback();
        switch (msg.what) {
            case 2:
                testState = 0;
                if (callback != null) {
                    callback.openAt(0);
                }
                break;
            case 3:
                testState = 0;
                if (callback != null) {
                    callback.openAt(1);
                }
                break;
            case 5:
                // Message 5 only forwards data and leaves testState alone, so updates during a run
                // keep the test marked as running.
                sendToView((Bundle) msg.obj);
                break;
            case 7:
                testState = 0;
                if (callback != null) {
                    callback.open();
                }
                break;
            case 8:
                testState = 0;
                sendToView((Bundle) msg.obj);
                if (callback != null) {
                    callback.openAt(2);
                }
                break;
            case 9:
                testState = 0;
                sendToView((Bundle) msg.obj);
                if (callback != null) {
                    callback.open();
                    callback.onCodeMessage(6, (String) null);
                }
                // testState is already 0 here, so this goes through the idle branch of start
                // and starts another test, or opens view 4 on an "apn" network.
                start();
                break;
            case 10:
                testState = 0;
                sendToView((Bundle) msg.obj);
                if (callback != null) {
                    callback.reset();
                }
                break;
            case 11:
                testState = 0;
                if (callback != null) {
                    callback.close();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void handleRequest(int what, Bundle data) {
        switch (what) {
            case 3:
                getHandler().sendEmptyMessage(11);
                break;
            case 5:
                // The bundle travels as msg.obj, and handleMessage casts it back to Bundle on the
                // Handler's thread.
                Message.obtain(getHandler(), 8, (Object) data).sendToTarget();
                break;
            case 6:
                Message.obtain(getHandler(), 9, (Object) data).sendToTarget();
                break;
            case 11:
                Message.obtain(getHandler(), 10, (Object) data).sendToTarget();
                break;
            case 12:
                Message.obtain(getHandler(), 5, (Object) data).sendToTarget();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onErrorEvent(int event, Bundle data) {
        getHandler().sendEmptyMessage(4);
    }

    @Override
    protected void onCompleteEvent(int event, Bundle data) {
        if (isReleased()) {
            return;
        }
        LifecycleController controller = getController();
        // end is called for every completion, including events with no mapped message.
        controller.end();
        switch (event) {
            case 1:
                getHandler().sendEmptyMessage(2);
                break;
            case 3:
                getHandler().sendEmptyMessage(3);
                break;
            case 13:
                getHandler().sendEmptyMessage(7);
                break;
            default:
                break;
        }
    }

    @Override
    public void setListener(StateCallback listener) {
        setCallback(listener);
        // Detaching mid-test arms buffering, but sendToView merges only into a pendingBundle that
        // restoreState has created.
        if (listener == null && isReady()) {
            hasPendingBundle = true;
        }
    }

    @Override
    public void start() {
        if (isReleased()) {
            return;
        }
        // Works as a toggle. When idle, it opens view 4 on an "apn" network and otherwise calls
        // stop, which begins a test. When running, it cancels. While switching (1), it does
        // nothing.
        switch (testState) {
            case 0:
                String networkType = NetworkType.getNetworkTypeLabel();
                if ("apn".equals(networkType)) {
                    StateCallback callBack = getCallback();
                    if (callBack != null) {
                        callBack.openAt(4);
                    }
                } else {
                    stop();
                }
                break;
            case 2:
                // Marks the switch, shows the canceling_test status with key_test_status 1, then
                // ends the controller.
                testState = 1;
                Bundle bundle = new Bundle();
                bundle.putBoolean("key_update_test_status", true);
                bundle.putString("key_test_status_desc",
                        StringResources.getString("canceling_test"));
                bundle.putInt("key_test_status", 1);
                sendToView(bundle);
                getController().end();
            default:
                break;
        }
    }

    @Override
    public void stop() {
        if (isReleased()) {
            return;
        }
        StateCallback callback = getCallback();
        // State 1 covers the span while begin is running; 2 is set only after both bundles are
        // sent.
        testState = 1;
        if (callback != null) {
            callback.open();
        }
        Bundle bundle = new Bundle();
        bundle.putString("key_test_status_desc", StringResources.getString("cancel_test"));
        bundle.putBoolean("key_update_test_status", true);
        bundle.putInt("key_test_status", 1);
        sendToView(bundle);
        getController().begin();
        // The same bundle is reused, so the second send carries status 2 and progress 0 together
        // with the cancel_test description from the first.
        bundle.putInt("key_test_status", 2);
        bundle.putBoolean("key_update_test_progress", true);
        bundle.putInt("key_test_progress", 0);
        sendToView(bundle);
        testState = 2;
    }

    @Override
    public boolean isReady() {
        // True both while switching and while running.
        return testState != 0;
    }

    @Override
    public void restoreState(Bundle state) {
        // A null state is replaced by an empty bundle so sendToView has something to merge into.
        hasPendingBundle = true;
        if (state != null) {
            pendingBundle = state;
        } else {
            pendingBundle = new Bundle();
        }
    }

    @Override
    public Bundle getState() {
        // The bundle is handed over once and buffering is disarmed; later calls return null until
        // restoreState is called again.
        Bundle bundle = pendingBundle;
        pendingBundle = null;
        hasPendingBundle = false;
        return bundle;
    }

    private void sendToView(Bundle data) {
        StateCallback callBack = getCallback();
        if (callBack != null) {
            callBack.onRestore(data);
        } else {
            // With no callback and nothing armed, the update is dropped.
            if (hasPendingBundle && pendingBundle != null) {
                pendingBundle.putAll(data);
            }
        }
    }
}
