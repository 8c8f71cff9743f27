package com.calbelix.mobileiq.app.presenter;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calbelix.mobileiq.app.Dispatcher;
import com.calbelix.mobileiq.app.LifecycleObserver;
import com.calbelix.mobileiq.app.callback.Callback;
import com.calbelix.mobileiq.app.controller.Controller;
import com.calbelix.mobileiq.app.task.BaseView;

/**
 * Owns the model, receives its events and hands each one to a hook on the main thread: onSuccess
 * to handleResult and then handleRequest, onProgress to onResultEvent, onCancel to
 * onCompleteEvent and onFailure to onErrorEvent. A bound presenter follows the lifecycle of its
 * callback when that is an Activity or a Fragment; an unbound one (a test parked in the
 * background) ends only through dispose().
 */
public abstract class BasePresenter<V extends Callback, C extends Controller> implements BaseView {

    private V callback;
    private final C controller;
    private boolean destroyed = false;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            BasePresenter.this.handleMessage(msg);
        }
    };

    public BasePresenter(V callback, C controller) {
        this(callback, controller, true);
    }

    public BasePresenter(V callback, C controller, boolean bound) {
        this.callback = callback;
        this.controller = controller;
        controller.setReceiver(new EventRelay());
        if (bound) {
            // The host is already in its onCreate, so its create event is posted: the subclass
            // fields are set by the time it runs.
            deliver(LifecycleObserver.Event.ON_CREATE);
            if (callback instanceof Activity) {
                ((Activity) callback).getApplication().registerActivityLifecycleCallbacks(new ActivityWatcher((Activity) callback));
            } else if (callback instanceof Fragment) {
                ((Fragment) callback).getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentWatcher((Fragment) callback), false);
            }
        }
    }

    public V getCallback() {
        return callback;
    }

    public V getView() {
        return callback;
    }

    public C getModel() {
        return controller;
    }

    public C getController() {
        return controller;
    }

    @SuppressWarnings("unchecked")
    public void setCallback(Callback callback) {
        this.callback = (V) callback;
    }

    public Handler getHandler() {
        return handler;
    }

    protected void handleMessage(Message msg) {
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public boolean isReleased() {
        return destroyed;
    }

    protected void handleResult(int event, Bundle data) {
    }

    protected void handleRequest(int event, Bundle data) {
    }

    protected void onResultEvent(int event, Bundle data) {
    }

    protected void onCompleteEvent(int event, Bundle data) {
    }

    protected void onErrorEvent(int event, Bundle data) {
    }

    @Override
    public Object request(int what, Bundle input) {
        return controller.request(what, input);
    }

    @Override
    public void dispatch(Dispatcher.EventReceiver receiver, int sessionId, Bundle input) {
        controller.dispatch(receiver, sessionId, input);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        controller.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        controller.onStart();
    }

    @Override
    public void onResume() {
        controller.onResume();
    }

    @Override
    public void onPause() {
        controller.onPause();
    }

    @Override
    public void onStop() {
        controller.onStop();
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        controller.onDestroy();
    }

    @Override
    public void dispose() {
        if (!destroyed) {
            onDestroy();
        }
    }

    /**
     * Posts a host lifecycle event, so events reach the presenter in the order the host had them.
     */
    private void deliver(final LifecycleObserver.Event event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                switch (event) {
                    case ON_CREATE: onCreate(null); break;
                    case ON_START: onStart(); break;
                    case ON_RESUME: onResume(); break;
                    case ON_PAUSE: onPause(); break;
                    case ON_STOP: onStop(); break;
                    case ON_DESTROY: onDestroy(); break;
                }
            }
        });
    }

    /**
     * Model events come from worker threads; the hooks run on the main thread and not after
     * destroy.
     */
    private class EventRelay implements Dispatcher.EventReceiver {

        private void post(final int kind, final int event, final Bundle data) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (destroyed) {
                        return;
                    }
                    switch (kind) {
                        case 0: handleResult(event, data); handleRequest(event, data); break;
                        case 1: onErrorEvent(event, data); break;
                        case 2: onResultEvent(event, data); break;
                        default: onCompleteEvent(event, data); break;
                    }
                }
            });
        }

        @Override
        public void onSuccess(int event, Bundle data) {
            post(0, event, data);
        }

        @Override
        public void onFailure(int event, Bundle data) {
            post(1, event, data);
        }

        @Override
        public void onProgress(int event, Bundle data) {
            post(2, event, data);
        }

        @Override
        public void onCancel(int event, Bundle data) {
            post(3, event, data);
        }
    }

    private class ActivityWatcher implements Application.ActivityLifecycleCallbacks {

        private final Activity host;

        ActivityWatcher(Activity host) {
            this.host = host;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (activity == host) deliver(LifecycleObserver.Event.ON_START);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (activity == host) deliver(LifecycleObserver.Event.ON_RESUME);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (activity == host) deliver(LifecycleObserver.Event.ON_PAUSE);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (activity == host) deliver(LifecycleObserver.Event.ON_STOP);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity == host) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                deliver(LifecycleObserver.Event.ON_DESTROY);
            }
        }
    }

    private class FragmentWatcher extends FragmentManager.FragmentLifecycleCallbacks {

        private final Fragment host;

        FragmentWatcher(Fragment host) {
            this.host = host;
        }

        @Override
        public void onFragmentStarted(FragmentManager fm, Fragment f) {
            if (f == host) deliver(LifecycleObserver.Event.ON_START);
        }

        @Override
        public void onFragmentResumed(FragmentManager fm, Fragment f) {
            if (f == host) deliver(LifecycleObserver.Event.ON_RESUME);
        }

        @Override
        public void onFragmentPaused(FragmentManager fm, Fragment f) {
            if (f == host) deliver(LifecycleObserver.Event.ON_PAUSE);
        }

        @Override
        public void onFragmentStopped(FragmentManager fm, Fragment f) {
            if (f == host) deliver(LifecycleObserver.Event.ON_STOP);
        }

        @Override
        public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
            if (f == host) {
                fm.unregisterFragmentLifecycleCallbacks(this);
                deliver(LifecycleObserver.Event.ON_DESTROY);
            }
        }
    }
}
