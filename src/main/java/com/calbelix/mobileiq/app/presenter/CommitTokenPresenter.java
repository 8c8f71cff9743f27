/*
 * Filters model requests by a commit token. restoreState takes the token from the extras and then
 * hands the same extras to the model, and handleRequest forwards the event to the callback only
 * when the request bundle carries that token. refresh resets the token to -1, after which only
 * requests explicitly carrying -1 pass.
 */
package com.calbelix.mobileiq.app.presenter;

import android.os.Bundle;

import com.calbelix.mobileiq.app.controller.SettingsController;
import com.calbelix.mobileiq.app.assisttest.ComplaintSubmitModel;
import com.calbelix.mobileiq.app.callback.IndexCallback;
import com.calbelix.mobileiq.app.task.BundleView;
import com.calbelix.mobileiq.constants.ComplaintConstants;

public class CommitTokenPresenter extends BasePresenter<IndexCallback, SettingsController> implements BundleView, ComplaintConstants {

    private long commitToken = -1;

    public CommitTokenPresenter(IndexCallback callback) {
        super(callback, new ComplaintSubmitModel());
    }

    @Override
    public void refresh() {
        commitToken = -1;
    }

    @Override
    protected void handleRequest(int event, Bundle data) {
        // Ignore events that belong to an earlier commit
        if (data.getLong("key_commit_token", 0) == commitToken) {
            // The event number itself is passed as the index to select.
            getCallback().selectIndex(event);
        }
    }

    @Override
    public void restoreState(Bundle extra) {
        // A missing key yields 0, so requests that also lack the key will match after such a
        // restore.
        commitToken = extra.getLong("key_commit_token", 0);
        getModel().restoreState(extra);
    }

}
