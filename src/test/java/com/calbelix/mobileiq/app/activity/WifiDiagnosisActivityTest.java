package com.calbelix.mobileiq.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calbelix.libagent.testagent.SessionListener;
import com.calbelix.libagent.testagent.TestAgent;
import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.TestApp;
import com.calbelix.stubs.ManagementServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiDiagnosisActivityTest {

    private ManagementServer server;
    private WifiDiagnosisActivity activity;

    @Before
    public void setUp() throws Exception {
        // On Wi-Fi with a lease: address, gateway and DNS (127.0.0.1 as DHCP writes it).
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DhcpInfo lease = new DhcpInfo();
        lease.ipAddress = lease.gateway = lease.dns1 = 0x0100007f;
        shadowOf(app.getSystemService(WifiManager.class)).setDhcpInfo(lease);
        server = TestApp.start();
        // The agent's control session (from an earlier test, too) connects to this test's engine:
        // a test begins once it has.
        final CountDownLatch session = new CountDownLatch(1);
        TestAgent.getInstance().addListener(new SessionListener() {
            public void onTick() {
            }

            public boolean onRequestHandled(JSONObject event) {
                if (event.optInt("eventType") == 1) {
                    session.countDown();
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
        });
        TestApp.connect();
        assertTrue(session.await(20, TimeUnit.SECONDS));
        activity = Robolectric.buildActivity(WifiDiagnosisActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Taps start and runs the main looper until the result page shows. */
    private View diagnose() throws InterruptedException {
        activity.getDiagnosisFragment().getView().findViewById(R.id.diagnosis_button).performClick();
        long end = System.currentTimeMillis() + 90000;
        while (!activity.getResultFragment().isVisible() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(activity.getResultFragment().isVisible());
        return activity.getResultFragment().getView();
    }

    private static String state(View page, int item) {
        return ((TextView) page.findViewById(item).findViewById(R.id.dgItemDetailText)).getText().toString();
    }

    @Test
    public void reachableServerEndsNormal() throws Exception {
        View page = diagnose();
        assertEquals("WiFi works normally", ((TextView) page.findViewById(R.id.result_text)).getText().toString());
        for (int item : new int[]{R.id.dgnsItemIp, R.id.dgnsItemGateway, R.id.dgnsItemDns, R.id.dgnsItemOpt, R.id.dgnsItemInet, R.id.dgnsItemHttp}) {
            assertEquals("Normal", state(page, item));
        }
        assertTrue(state(page, R.id.dgnsItemSys).startsWith("Free memory: "));
    }

    @Test
    public void unreachableServerMarksFailedItems() throws Exception {
        server.stop();
        View page = diagnose();
        assertEquals("DNS works; other services fail", ((TextView) page.findViewById(R.id.result_text)).getText().toString());
        assertEquals("Abnormal", state(page, R.id.dgnsItemHttp));
        assertEquals("Normal", state(page, R.id.dgnsItemDns));
    }

    @Test
    public void complainOpensComplaintScreenWithResultText() throws Exception {
        diagnose().findViewById(R.id.btn_complaint).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FeedBackActivity.class.getName(), next.getComponent().getClassName());
        FeedBackActivity complaint = Robolectric.buildActivity(FeedBackActivity.class, next).setup().get();
        assertEquals("IP address normal,DNS normal,Gateway normal,HTTP normal,Operator network normal,Internet normal",
                ((EditText) complaint.findViewById(R.id.complaints_feedback_user_input)).getText().toString());
    }

    @Test
    public void recreatedScreenKeepsItsTwoPages() throws Exception {
        ActivityController<WifiDiagnosisActivity> screen = Robolectric.buildActivity(WifiDiagnosisActivity.class).setup();
        screen.recreate();
        activity = screen.get();
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.content_view_container)).getChildCount());
        assertTrue(activity.getDiagnosisFragment().isVisible());
    }
}
