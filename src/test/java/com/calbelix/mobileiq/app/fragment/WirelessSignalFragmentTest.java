package com.calbelix.mobileiq.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.TestApp;
import com.calbelix.mobileiq.app.activity.WirelessInfoActivity;
import com.calbelix.stubs.ManagementServer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class WirelessSignalFragmentTest {

    private static ScanResult accessPoint(String ssid, int frequency, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.frequency = frequency;
        result.level = -60;
        result.capabilities = capabilities;
        return result;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheScannedAccessPointsWithTheirChannels() throws Exception {
        ManagementServer server = TestApp.start();
        try {
            Context app = RuntimeEnvironment.getApplication();
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                            true, NetworkInfo.State.CONNECTED));
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                    accessPoint("office", 2437, "[WPA2-PSK-CCMP][ESS]"), accessPoint("lobby", 5745, "[ESS]")));
            Activity activity = Robolectric.buildActivity(WirelessInfoActivity.class).setup().get();
            ShadowLooper.idleMainLooper();
            ListView list = (ListView) activity.findViewById(R.id.ap_list);
            assertEquals(2, list.getChildCount());
            View secured = list.getChildAt(0);
            View open = list.getChildAt(1);
            assertEquals("office", text(secured, R.id.item_ssidAndBssid));
            assertEquals("6", text(secured, R.id.channel));
            assertEquals(View.VISIBLE, secured.findViewById(R.id.SignalLock).getVisibility());
            assertEquals("lobby", text(open, R.id.item_ssidAndBssid));
            assertEquals("149", text(open, R.id.channel));
            assertEquals(View.GONE, open.findViewById(R.id.SignalLock).getVisibility());
        } finally {
            server.stop();
        }
    }
}
