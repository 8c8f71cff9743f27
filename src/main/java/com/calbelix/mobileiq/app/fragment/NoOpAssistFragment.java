/*
 * Abstract base fragment giving empty Callback methods: request returns null and the rest do
 * nothing, so subclasses override only the callbacks they use.
 */
package com.calbelix.mobileiq.app.fragment;

import android.app.Fragment;
import android.os.Bundle;

import com.calbelix.mobileiq.app.Dispatcher;
import com.calbelix.mobileiq.app.callback.Callback;

public abstract class NoOpAssistFragment extends Fragment implements Callback {

    @Override
    public Object request(int entity, Bundle param) {
        return null;
    }

    @Override
    public void onCodeMessage(int code, String message) {

    }

    @Override
    public void onRestore(Bundle data) {

    }

    @Override
    public void dispatch(Dispatcher.EventReceiver dispatcher, int event, Bundle data) {

    }

    @Override
    public void onMessage(String msg) {

    }
}
