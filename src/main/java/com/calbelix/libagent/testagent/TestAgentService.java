package com.calbelix.libagent.testagent;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * The service's lifetime drives the agent: creation starts it and destruction exits it.
 */
public class TestAgentService extends Service {

    public static final String TAG = "MobileIq:TestAgentService";

    @Override
    public void onCreate() {
        Log.i(TAG, "Mobile IQ test agent service create");
        TestAgent agent = TestAgent.getInstance();

        // getInstance may yield null, so both lifecycle callbacks check before use.
        if (agent != null) {
            agent.startAgent();
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Mobile IQ test agent service destroy");
        TestAgent agent = TestAgent.getInstance();

        if (agent != null) {
            agent.exitAgent();
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.i(TAG, "Mobile IQ test agent start");
        // Every start (the app, boot, the complaint screen, the alarm itself) arms the next alarm
        // restart; exitAgent cancels it when the service is destroyed.
        TestAgent.getInstance().scheduleAlarm(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }
}
