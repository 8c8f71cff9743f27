/*
 * Restarts the test agent when an alarm broadcast arrives: it logs the time to logcat and the file
 * logger, sets the agent callback to enabled, unpaused and not running, then starts
 * TestAgentService.
 */
package com.calbelix.libagent.testagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.util.Log;

import com.calbelix.agent.settings.ServerConfig;
import com.calbelix.log.file.Logger;

public class TestAgentAlarmReceiver extends BroadcastReceiver {
    public static final int ACTION_START = 1;
    private static final String TAG = "MobileIq:TestAgentAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent){
        long now = System.currentTimeMillis();
        String logStr = String.format("Alarm activate at (%s) to start agent",
                DateFormat.format("yyyy:MM:dd kk:mm:ss", now).toString());
        Log.i(TAG, logStr);
        Logger.log(TAG, logStr);

        // The callback from ServerConfig.getInstance() must already be set, since it is
        // dereferenced here without a check.
        ServerConfig.getInstance().getAgentCallback().setEnabled(true);
        ServerConfig.getInstance().getAgentCallback().setPaused(false);
        ServerConfig.getInstance().getAgentCallback().setRunning(false);
        context.startService(new Intent(context, TestAgentService.class));
    }
}
