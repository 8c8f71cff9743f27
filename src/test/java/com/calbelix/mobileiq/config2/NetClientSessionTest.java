package com.calbelix.mobileiq.config2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.calbelix.lang.LangPackage;
import com.calbelix.libagent.testagent.TestListener;
import com.calbelix.mobileiq.TestApp;
import com.calbelix.mobileiq.app.Dispatcher;
import com.calbelix.mobileiq.app.callback.IndexCallback;
import com.calbelix.mobileiq.app.callback.PlainCallback;
import com.calbelix.mobileiq.app.presenter.CommitSyncPresenter;
import com.calbelix.mobileiq.app.presenter.CommitTokenPresenter;
import com.calbelix.mobileiq.feedback.FeedbackDao;
import com.calbelix.mobileiq.model.Feedback;
import com.calbelix.mobileiq.sdk.MobileIQManager;
import com.calbelix.stubs.ManagementServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's server jobs against the management server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetClientSessionTest {

    private ManagementServer server;

    /** A screen's side of a presenter: what it is told. */
    static class Screen implements IndexCallback, PlainCallback {
        final BlockingQueue<Object> told = new LinkedBlockingQueue<Object>();

        @Override
        public void selectIndex(int index) {
            told.add(index);
        }

        @Override
        public void onRestore(Bundle params) {
            told.add(params);
        }

        @Override
        public void onCodeMessage(int code, String params) {
        }

        @Override
        public void onMessage(String message) {
        }

        @Override
        public Object request(int what, Bundle input) {
            return null;
        }

        @Override
        public void dispatch(Dispatcher.EventReceiver receiver, int sessionId, Bundle input) {
        }
    }

    private static BlockingQueue<Intent> listen(String action) {
        final BlockingQueue<Intent> intents = new LinkedBlockingQueue<Intent>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, new IntentFilter(action));
        return intents;
    }

    @Before
    public void start() throws Exception {
        server = TestApp.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void connectFillsTheConfigAndReportsFailureWhenTheServerIsDown() throws Exception {
        BlockingQueue<Intent> changes = listen(MobileIQManager.ACTION_SERVER_CONNECT_CHANGED);
        MobileIQManager.getInstance().connect(null);
        assertEquals("success", TestApp.await(changes, 20).getStringExtra("status"));
        assertTrue(MobileIQManager.getConnectEnable());
        assertEquals(server.getAddress(), AgentConfig.getInstance().getTopServers(1).getJSONObject(0).getString("hostIp"));
        assertEquals("127.0.0.1", AgentConfig.getInstance().getServerIp());
        assertEquals("http://" + server.getAddress() + "/", AgentConfig.getInstance().getSettings()
                .getJSONObject("diagnosis").getString("internetWebSites"));

        server.stop();
        TestApp.settle();
        MobileIQManager.getInstance().connect(null);
        assertEquals("failed", TestApp.await(changes, 20).getStringExtra("status"));
        assertFalse(MobileIQManager.getConnectEnable());
    }

    @Test
    public void accountLoginChecksThePassword() throws Exception {
        server.addAccount("alice", "s3cret", "Alice");
        final BlockingQueue<String> logins = new LinkedBlockingQueue<String>();
        TestListener listener = new TestListener() {
            @Override
            public void onStepChanged(Step step, Status status, String message) {
                logins.add(status + " " + message);
            }
        };
        NetClientSession session = NetClientSession.getInstance();
        session.loginWithVerifyCodeAsync(listener, "alice", "s3cret", "");
        assertEquals("SUCCESS " + LangPackage.getInstance().getString("Lang.NetClient.loginSuccess"), TestApp.await(logins, 20));
        assertEquals("Alice", session.displayName);
        assertFalse(session.deviceId.isEmpty());
        session.waitForThreads();

        session.loginWithVerifyCodeAsync(listener, "alice", "wrong", "");
        assertEquals("FAILED " + LangPackage.getInstance().getString("Lang.Error.17"), TestApp.await(logins, 20));
        assertFalse(session.loggedIn);
    }

    @Test
    public void aComplaintGetsTheServersIdAndItsReplyComesBackBySync() throws Exception {
        Screen complaint = new Screen();
        Bundle form = new Bundle();
        form.putLong("key_commit_token", 7L);
        form.putString("key_type_name", "slow internet");
        form.putString("key_user_content_input", "pages stall every evening");
        new CommitTokenPresenter(complaint).restoreState(form);
        assertEquals(3, TestApp.await(complaint.told, 20));

        JSONObject item = server.received("/updateWebFeedback").get(0);
        assertTrue(item.getJSONObject("extraData").toString(), item.getJSONObject("extraData").toString().contains("pages stall every evening"));
        FeedbackDao dao = new FeedbackDao();
        Feedback stored = dao.queryAll().get(0);
        dao.close();
        assertEquals(String.valueOf(item.getLong("id")), stored.getMsgId());

        assertTrue(server.reply(item.getLong("id"), "fixed at the exchange"));
        Screen history = new Screen();
        new CommitSyncPresenter(history).dispatch(null, 7, new Bundle());
        Bundle synced = (Bundle) TestApp.await(history.told, 20);
        assertTrue(synced.getBoolean("key_status_sync_comments"));
        dao = new FeedbackDao();
        stored = dao.queryByMsgId(stored.getMsgId());
        dao.close();
        assertEquals("fixed at the exchange", stored.getReply());
        assertEquals("0", stored.getHasRead());
    }

    @Test
    public void theVersionCheckReportsANewerVersion() throws Exception {
        server.publish(AgentConfig.getInstance().getAppName(), "9.0", 900, "mobileiq-9.0.apk", new byte[]{1, 2, 3});
        BlockingQueue<Intent> checks = listen("MOBILE_IQ_CHECK_LAST_VERSION");
        NetClientSession.getInstance().checkLastVersionAsync();
        Intent check = TestApp.await(checks, 20);
        assertNotNull(check);
        assertTrue(check.getBooleanExtra("hasNewVer", false));
        assertEquals("http://" + server.getAddress() + "/data/installers/lastest/mobileiq-9.0.apk", AgentConfig.getInstance().getClientName());
    }

    @Test
    public void anUnbracketedCodeInTheServerNameStillSendsTheReport() throws Exception {
        AgentConfig.getInstance().setServerName("NMI_MOBILE_PPPOE_MULTIDIAL 81 [abcd] [2M] []");
        NetClientSession.getInstance().reportUnTest(new JSONObject().put("result", new JSONObject()));
        JSONObject report = server.received("/reportWebTestResult").get(0);
        assertEquals("NM", report.getString("provinceCode"));
        assertFalse(report.getJSONObject("result").has("account"));
    }
}
