package com.calbelix.mobileiq.app.presenter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.calbelix.mobileiq.TestApp;
import com.calbelix.mobileiq.app.Dispatcher;
import com.calbelix.mobileiq.app.callback.MarkerCallback;
import com.calbelix.mobileiq.app.callback.ModuleCallback;
import com.calbelix.stubs.ManagementServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BasePresenterTest {

    /** A screen that makes its presenters and forwards none of its lifecycle to them. */
    public static class Host extends Activity implements ModuleCallback, MarkerCallback {
        final BlockingQueue<Bundle> shown = new LinkedBlockingQueue<Bundle>();
        PollingPresenter polling;
        LoginPresenter login;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            polling = new PollingPresenter(this);
            login = new LoginPresenter(this);
        }

        @Override
        public void onRestore(Bundle params) {
            params.putBoolean("on_main_thread", Looper.myLooper() == Looper.getMainLooper());
            shown.add(params);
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

    private static Bundle awaitKey(BlockingQueue<Bundle> shown, String key) throws InterruptedException {
        for (Bundle b = TestApp.await(shown, 30); b != null; b = TestApp.await(shown, 30)) {
            assertTrue(b.getBoolean("on_main_thread"));
            if (b.getBoolean(key)) {
                return b;
            }
        }
        return null;
    }

    @Test
    public void presentersFollowTheirActivityAndGetModelEventsOnTheMainThread() throws Exception {
        ManagementServer server = TestApp.start();
        try {
            ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
            Host host = controller.get();
            // onCreate started the polling, onResume the traffic load.
            assertNotNull(awaitKey(host.shown, "key_update_net_info"));
            assertNotNull(awaitKey(host.shown, "key_update_process_list_info"));
            assertFalse(host.polling.isDestroyed());

            controller.pause().stop().destroy();
            ShadowLooper.idleMainLooper();
            assertTrue(host.polling.isDestroyed());
            assertTrue(host.login.isDestroyed());
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            host.shown.clear();
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            assertNull(TestApp.await(host.shown, 2));
        } finally {
            server.stop();
        }
    }
}
