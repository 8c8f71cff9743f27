package com.calbelix.mobileiq;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.calbelix.libagent.testagent.TestAgent;
import com.calbelix.libagent.testagent.TestAgentService;
import com.calbelix.mobileiq.config2.NetClientSession;
import com.calbelix.mobileiq.core.NetworkMonitor;
import com.calbelix.mobileiq.sdk.MobileIQManager;
import com.calbelix.mobileiq.test.NetworkTest;
import com.calbelix.stubs.ManagementServer;
import com.calbelix.stubs.TelephonyProvider;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part for tests: the app initialized as its Application does, pointed at a server
 * stand-in through its server-address setting, with the host's APN provider stand-in.
 */
public final class TestApp {

    public static ManagementServer start() throws Exception {
        // The test agent of an earlier test ends, its control session before its engine, as at the app's exit.
        TestAgent.getInstance().stopEngine();
        ManagementServer server = new ManagementServer();
        Application app = RuntimeEnvironment.getApplication();
        TelephonyProvider.register();
        app.getSharedPreferences("assistTest", 0).edit().putBoolean("isAlwaysUseServer", true)
                .putString("serverAddress", "http://" + server.getAddress()).commit();
        MobileIQManager.skipAutoConnect = true;
        // Each test has a fresh Application; the SDK is initialized again for it, not yet connected.
        MobileIQManager.getInstance().resetInitialized();
        MobileIQManager.getInstance().setConnectEnable(false);
        // A start-up left running by an earlier test belongs to its session, not to this one.
        NetClientSession.instance = null;
        MobileIQManager.initialize(app);
        // The network was up before: its monitor starts no connect of its own in the test's midst.
        NetworkMonitor.getInstance().init(app, true);
        settle();
        return server;
    }

    /**
     * A connect made while another start-up runs is dropped, and the network monitor starts one on
     * each change it sees: this waits such a start-up out.
     */
    public static void settle() throws InterruptedException {
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        } while (NetClientSession.getInstance().isStartupPending());
    }

    /** The app's connect (its start-up on a thread of its own), then the test-agent service Android would create. */
    public static void connect() throws InterruptedException {
        MobileIQManager.getInstance().connect(null);
        settle();
        assertTrue(MobileIQManager.getConnectEnable());
        Robolectric.buildService(TestAgentService.class).create();
    }

    /** Starts the test; the queue gets each result it reports. */
    public static BlockingQueue<JSONObject> run(NetworkTest test) {
        final BlockingQueue<JSONObject> results = new LinkedBlockingQueue<JSONObject>();
        test.setResultListener(new NetworkTest.ResultListener() {
            @Override
            public void onResult(NetworkTest t, JSONObject result) {
                results.add(result);
            }
        });
        test.start();
        return results;
    }

    /** Runs the main looper until the queue has an item. */
    public static <T> T await(BlockingQueue<T> queue, long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        T item = null;
        while (item == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            item = queue.poll(50, TimeUnit.MILLISECONDS);
        }
        return item;
    }
}
