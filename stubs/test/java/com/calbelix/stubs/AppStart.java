package com.calbelix.stubs;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calbelix.mobileiq.app.activity.WelcomeActivity;
import com.calbelix.mobileiq.core.StringResources;
import com.calbelix.mobileiq.sdk.MobileIQManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start of the app with Robolectric as its Android host (README, "Starting the app"): the host's
 * part only. With the management server stand-in up and the app pointed at it through its own
 * server-address setting, it launches the launcher activity as Android would (the Application has
 * already run), hands each activity the app starts on to the host, and prints the texts of each
 * screen and saves a PNG of it in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    private static Dialog shownDialog;
    /** The real time the main looper's clock was last moved on to. */
    private static long looperTime = System.currentTimeMillis();
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();

    @Test
    public void start() throws Exception {
        ManagementServer server = new ManagementServer();
        MobileIQManager.setServerAddress(server.getAddress());
        host(server);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), WelcomeActivity.class);
        Activity activity = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        show(activity, "splash");
        Intent next;
        while ((next = nextStartedActivity(20000)) != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            idle(3000);
            show(activity, activity.getClass().getSimpleName());
        }
        // the last screen again, as its refreshes left it
        show(activity, activity.getClass().getSimpleName() + "-later");
        server.stop();
    }

    /**
     * The device as the host has it: on Wi-Fi (with its lease) with access points in range, a cell with
     * its operator, signal and position, a SIM and its APN; the server holds the media files, whose
     * first frame the host's decoder gives.
     */
    private static void host(ManagementServer server) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
                .newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                accessPoint("office", 2437, -52, "[WPA2-PSK-CCMP][ESS]"), accessPoint("guest", 5745, -71, "[ESS]")));
        DhcpInfo lease = new DhcpInfo();
        // its lease: address, gateway and DNS (127.0.0.1 as DHCP writes it)
        lease.ipAddress = lease.gateway = lease.dns1 = 0x0100007f;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(lease);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setNetworkOperatorName("Loopback Mobile");
        TelephonyProvider.register();
        chinaMobileSim(app);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(4321, 56789);
        shadowOf(phone).setCellLocation(cell);
        shadowOf(phone).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                Collections.<CellSignalStrength>singletonList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-95).build())).build());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.54);
        fix.setLongitude(114.06);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Bitmap frame = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xff3949ab);
        for (String name : StringResources.getStringArray("video_file_name_operation")) {
            server.putMedia(name, new byte[1024 * 1024]);
            // getFrameAtTime() asks the decoder for the frame at time 1
            ShadowMediaMetadataRetriever.addFrame("http://" + server.getAddress() + "/media/" + name, new HashMap<String, String>(), 1, frame);
        }
    }

    /** A China Mobile SIM whose one APN, the preferred one, lacks the "default" type, in the host's APN provider. */
    public static void chinaMobileSim(Application app) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator("46000");
        ContentValues apn = new ContentValues();
        apn.put("name", "China Mobile");
        apn.put("apn", "cmnet");
        apn.put("mcc", "460");
        apn.put("mnc", "00");
        apn.put("numeric", "46000");
        apn.put("type", "supl");
        apn.put("current", 1);
        ContentValues prefer = new ContentValues();
        prefer.put("apn_id", ContentUris.parseId(app.getContentResolver().insert(TelephonyProvider.CARRIERS, apn)));
        app.getContentResolver().update(TelephonyProvider.PREFER_APN, prefer, null, null);
    }

    private static ScanResult accessPoint(String ssid, int frequency, int level, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.frequency = frequency;
        result.level = level;
        result.capabilities = capabilities;
        return result;
    }

    private static Intent nextStartedActivity(long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        Intent next = null;
        while (next == null && System.currentTimeMillis() < end) {
            idle(100);
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return next;
    }

    /**
     * Runs the main looper, its clock moved on with the real time that passed, so what the app posts
     * with a delay runs as on a device; each service the app starts is created once and handed the
     * start, as Android does.
     */
    private static void idle(long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(now - looperTime, TimeUnit.MILLISECONDS);
            looperTime = now;
            Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (start != null) {
                String name = start.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), start).create());
                }
                services.get(name).withIntent(start).startCommand(0, 1);
            }
        }
    }

    /** The activity's texts and a PNG of it, then those of a dialog it shows. */
    private static void show(Activity activity, String name) throws Exception {
        save(activity.getWindow().getDecorView(), name);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog != shownDialog) {
            shownDialog = dialog;
            save(dialog.getWindow().getDecorView(), name + "-dialog");
        }
    }

    private static void save(View root, String name) throws Exception {
        System.out.println("== " + name);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("   saved " + file);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
