package com.calbelix.mobileiq.app.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.calbelix.mobileiq.TestApp;
import com.calbelix.mobileiq.app.Dispatcher;
import com.calbelix.mobileiq.app.callback.StatusCallback;
import com.calbelix.stubs.ManagementServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ConfigPresenterTest {

    /** The splash screen's side: the status texts it shows and where it goes next. */
    static class Splash implements StatusCallback {
        final List<String> texts = new ArrayList<String>();
        final BlockingQueue<String> next = new LinkedBlockingQueue<String>();

        @Override
        public void load() {
            next.add("load");
        }

        @Override
        public void unload() {
            next.add("unload");
        }

        @Override
        public void loadFrom(String host) {
            texts.add(host);
        }

        @Override
        public void release() {
            next.add("release");
        }

        @Override
        public void onCodeMessage(int code, String params) {
        }

        @Override
        public void onRestore(Bundle params) {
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

    @Test
    public void loadsWhenTheServerAnswersAndReleasesWithoutNetwork() throws Exception {
        ManagementServer server = TestApp.start();
        try {
            Splash splash = new Splash();
            new ConfigPresenter(splash).refresh();
            assertEquals("load", TestApp.await(splash.next, 20));
            assertTrue(splash.texts.size() >= 6);
            assertTrue(server.received("/updateClientSoftwareLog").size() >= 1);

            ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
            TestApp.settle();
            splash = new Splash();
            new ConfigPresenter(splash).refresh();
            assertEquals("release", TestApp.await(splash.next, 20));
        } finally {
            server.stop();
        }
    }
}
