package com.calbelix.mobileiq.app.task;

import com.calbelix.mobileiq.app.LifecycleObserver;

/**
 * This interface extends BaseView and LifecycleObserver with a single load operation.
 */
public interface LoginView extends BaseView, LifecycleObserver {

    /**
     * LoginPresenter calls this again on every resume, so it must be safe to repeat.
     */
    public void load();
}
