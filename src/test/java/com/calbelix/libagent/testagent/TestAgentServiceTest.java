package com.calbelix.libagent.testagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.calbelix.agent.settings.ServerConfig;
import com.calbelix.mobileiq.TestApp;
import com.calbelix.stubs.ManagementServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TestAgentServiceTest {

    @Test
    public void startsTheEngineRegistersAndArmsTheAlarmRestart() throws Exception {
        ManagementServer server = TestApp.start();
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        final BlockingQueue<JSONObject> replies = new LinkedBlockingQueue<JSONObject>();
        SessionListener listener = new SessionListener() {
            public void onTick() {
            }

            public boolean onRequestHandled(JSONObject event) {
                JSONObject data = event.optJSONObject("data");
                if (data != null && !data.optBoolean("request")) {
                    replies.add(data);
                }
                return false;
            }

            public boolean onResponseHandled(JSONObject response) {
                return false;
            }

            public void onConnectionChanged(boolean connected) {
            }

            public void onDisconnected() {
            }
        };
        TestAgent.getInstance().addListener(listener);
        try {
            // initialize started the service; Android would now create it.
            Intent started = shadowApp.getNextStartedService();
            assertEquals(TestAgentService.class.getName(), started.getComponent().getClassName());
            ServiceController<TestAgentService> service = Robolectric.buildService(TestAgentService.class, started).create().startCommand(0, 1);
            long sessionId = 0;
            boolean status = false;
            for (JSONObject reply; (sessionId == 0 || !status) && (reply = TestApp.await(replies, 20)) != null; ) {
                if ("register".equals(reply.getString("method"))) {
                    sessionId = reply.getJSONObject("result").getLong("sessionId");
                }
                status |= "getSystemStatus".equals(reply.getString("method"));
            }
            assertTrue(sessionId > 0);
            assertTrue(status);

            ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
            assertNotNull(alarm);
            long interval = ServerConfig.getInstance().getEffectiveInterval() / 1000;
            assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - interval) < 60000);
            alarm.operation.send();
            ShadowLooper.idleMainLooper();
            assertEquals(TestAgentService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

            service.destroy();
            assertNull(alarms.getNextScheduledAlarm());
        } finally {
            TestAgent.getInstance().removeListener(listener);
            server.stop();
        }
    }
}
