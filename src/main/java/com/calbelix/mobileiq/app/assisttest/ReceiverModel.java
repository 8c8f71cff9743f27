/*
 * Posts the given receiver to the inherited main handler as message 0, with the receiver as obj,
 * leaving its handling to the parent model.
 */
package com.calbelix.mobileiq.app.assisttest;

import android.os.Message;

import com.calbelix.mobileiq.app.controller.ResultController;

public class ReceiverModel extends AssistTestLoginModel implements ResultController {

    @Override
    public void setUpdateReceiver(EventReceiver receiver) {
        Message.obtain(getMainHandler(), 0, receiver).sendToTarget();
    }
}
