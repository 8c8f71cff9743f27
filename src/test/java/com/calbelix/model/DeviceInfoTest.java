package com.calbelix.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.calbelix.mobileiq.animation.ApnHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DeviceInfo device = DeviceInfo.getInstance();

    @Before
    public void setUp() {
        device.init(context);
    }

    private void activeNetwork(int type, int subtype) {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
                        NetworkInfo.State.CONNECTED));
    }

    @Test
    public void networkLabelAndAvailabilityFollowTheActiveNetwork() {
        activeNetwork(ConnectivityManager.TYPE_WIFI, 0);
        assertSame("WiFi", device.getNetworkLabel());
        assertTrue(device.isNetworkAvailable());
        activeNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA);
        assertEquals("3G", device.getNetworkLabel());
        activeNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("4G", device.getNetworkLabel());
        activeNetwork(ConnectivityManager.TYPE_ETHERNET, 0);
        assertSame("Other", device.getNetworkLabel());
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("No Net", device.getNetworkLabel());
        assertFalse(device.isNetworkAvailable());
    }

    @Test
    public void simOperatorCodeFollowsTheSimOperator() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String[] operators = {"46000", "46007", "46001", "46011", "310260"};
        int[] codes = {ApnHelper.OPERATOR_CMCC, ApnHelper.OPERATOR_CMCC_WAP, ApnHelper.OPERATOR_UNICOM,
                ApnHelper.OPERATOR_TELECOM, ApnHelper.OPERATOR_NONE};
        for (int i = 0; i < operators.length; i++) {
            shadowOf(telephony).setSimOperator(operators[i]);
            assertEquals(operators[i], codes[i], device.getSimOperatorType());
        }
    }

    @Test
    public void reportCarriesTheDevicesValues() throws Exception {
        activeNetwork(ConnectivityManager.TYPE_WIFI, 0);
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setLine1Number("13800138000");
        shadowOf(telephony).setDeviceId("860000000000001");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setRssi(-61);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        device.setBatteryLevel(57);

        JSONObject report = device.buildReportJson();
        assertEquals("WiFi", report.getString("networkType"));
        assertEquals("13800138000", report.getString("msisdn"));
        assertEquals("860000000000001", report.getString("imei"));
        assertEquals(-61, report.getInt("wifiSignalStrength"));
        assertEquals(31.23, report.getDouble("lat"), 1e-9);
        assertEquals(121.47, report.getDouble("longitude"), 1e-9);
        assertEquals(Build.VERSION.RELEASE, report.getString("osVersion"));
        assertEquals(57, report.getInt("battery"));
        assertEquals(device.getLocalIp(), report.getString("userIp"));
        assertTrue(report.getLong("osUpTime") < report.getLong("systemTime"));
        double memory = report.getDouble("memory");
        assertTrue("memory " + memory, memory > 0 && memory < 100);
    }

    @Test
    public void statusHoldsRamAndCpuFromProc() throws Exception {
        JSONObject status = new JSONObject();
        device.fillStatus(status);
        JSONObject ram = status.getJSONObject("ram");
        assertTrue(ram.getLong("totalBytes") > ram.getLong("availableBytes"));
        assertTrue(ram.getLong("availableBytes") > 0);
        int used = status.getJSONObject("cpu").getInt("usedPercent");
        assertTrue("cpu " + used, used >= 0 && used <= 100);
    }
}
