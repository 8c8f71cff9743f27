/*
 * Sends a commit request through the model tagged with a fresh token and forwards the model's
 * reply for that request to the callback, marking whether comments are still syncing. Event 7 in
 * dispatch calls sendCommit, which stores the token that onCompleteEvent and onResultEvent compare
 * against, so replies to an earlier commit are dropped. A completion clears the sync flag and a
 * result sets it before onRestore is called.
 */
package com.calbelix.mobileiq.app.presenter;

import android.os.Bundle;

import com.calbelix.mobileiq.app.Dispatcher;
import com.calbelix.mobileiq.app.controller.StateHolder;
import com.calbelix.mobileiq.app.assisttest.ComplaintReplyModel;
import com.calbelix.mobileiq.app.callback.PlainCallback;
import com.calbelix.mobileiq.app.task.ContentView;
import com.calbelix.mobileiq.constants.ComplaintConstants;

public class CommitSyncPresenter extends BasePresenter<PlainCallback, StateHolder> implements ContentView, ComplaintConstants {

    /**
     * Starts at -1, so before the first commit a reply without the token key (read as 0) does not
     * match.
     */
    private long commitToken = -1;

    public CommitSyncPresenter(PlainCallback callback) {
        super(callback, new ComplaintReplyModel());
    }

    private void sendCommit() {
        // The current time becomes the token, so each new commit makes replies to the previous one
        // stale.
        commitToken = System.currentTimeMillis();
        Bundle data = new Bundle();
        data.putLong("key_commit_token", commitToken);
        getModel().dispatch(null, 7, data);
    }

    @Override
    public void dispatch(Dispatcher.EventReceiver receiver, int event, Bundle data) {
        // Only event 7 is acted on; any other event is ignored.
        switch (event) {
        case 7:
            sendCommit();
            break;
        }
    }

    @Override
    protected void onCompleteEvent(int event, Bundle data) {
        switch (event) {
        case 7:
            // Only the reply to the most recent commit is forwarded
            if (data.getLong("key_commit_token", 0) == commitToken) {
                data.putBoolean("key_status_sync_comments", false);
                getCallback().onRestore(data);
            }
            break;
        }
    }

    @Override
    protected void onResultEvent(int event, Bundle data) {
        switch (event) {
        case 7:
            if (data.getLong("key_commit_token", 0) == commitToken) {
                data.putBoolean("key_status_sync_comments", true);
                getCallback().onRestore(data);
            }
            break;
        }
    }

}
