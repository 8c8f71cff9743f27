package com.calbelix.mobileiq.app.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calbelix.agent.constants.AgentEnums.PowerMode;
import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.TestApp;
import com.calbelix.mobileiq.app.custom.EditTextStringPreference;
import com.calbelix.mobileiq.config2.AgentConfig;
import com.calbelix.mobileiq.sdk.MobileIQManager;
import com.calbelix.mobileiq.service.UpdateService;
import com.calbelix.stubs.ManagementServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The version check's update prompt, the update download, and the server address in Settings. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAndSettingsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The host's SD card, with room for the download; each test is a fresh process.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        UpdateService.apkFile = null;
    }

    /** The start: the welcome screen opens the main grid, which the host reports on top. */
    private Activity startMainGrid() throws InterruptedException {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        Intent grid = null;
        for (int i = 0; i < 200 && grid == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            grid = Shadows.shadowOf(app).getNextStartedActivity();
        }
        Activity activity = Robolectric.buildActivity(MainGridActivity.class, grid).setup().get();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = activity.getComponentName();
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        return activity;
    }

    /** The main grid's periodic check, then what it started. */
    private Intent periodicCheck() throws InterruptedException {
        final BlockingQueue<Intent> checks = new LinkedBlockingQueue<Intent>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checks.add(intent);
            }
        }, new IntentFilter("MOBILE_IQ_CHECK_LAST_VERSION"));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertNotNull(TestApp.await(checks, 20));
        ShadowLooper.idleMainLooper();
        return Shadows.shadowOf(app).getNextStartedActivity();
    }

    private static String notificationStatus(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        TextView status = (TextView) Shadows.shadowOf(manager).getAllNotifications().get(0).contentView
                .apply(context, new FrameLayout(context)).findViewById(R.id.version_download_status);
        return status.getText().toString();
    }

    @Test
    public void theSameVersionOpensNoPrompt() throws Exception {
        ManagementServer server = TestApp.start();
        server.publish(AgentConfig.getInstance().getAppName(), "1.0", 1, "mobileiq-1.0.apk", new byte[]{1});
        startMainGrid();
        assertNull(periodicCheck());
    }

    @Test
    public void aNewerVersionOpensThePromptAndUpdateDownloadsTheWholeApk() throws Exception {
        ManagementServer server = TestApp.start();
        byte[] apk = new byte[300000];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) (i * 31);
        }
        server.publish(AgentConfig.getInstance().getAppName(), "9.0", 900, "mobileiq-9.0.apk", apk);
        startMainGrid();
        Intent prompt = periodicCheck();
        assertEquals(UpdateActivity.class.getName(), prompt.getComponent().getClassName());

        Activity update = Robolectric.buildActivity(UpdateActivity.class, prompt).setup().get();
        String text = ((TextView) update.findViewById(R.id.umeng_update_content)).getText().toString();
        assertTrue(text, text.contains("1.0.1") && text.contains("9.0.900"));
        update.findViewById(R.id.umeng_update_id_ok).performClick();
        Intent service = Shadows.shadowOf(app).getNextStartedService();
        while (!service.getComponent().getClassName().equals(UpdateService.class.getName())) {
            service = Shadows.shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
        Intent install = null;
        for (int i = 0; i < 200 && install == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            install = Shadows.shadowOf(app).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(UpdateService.apkFile.getPath(), install.getData().getPath());
        assertArrayEquals(apk, Files.readAllBytes(UpdateService.apkFile.toPath()));
    }

    @Test
    public void aPausedDownloadResumesWithARangeRequest() throws Exception {
        final byte[] apk = new byte[200000];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) (i * 7);
        }
        final int half = apk.length / 2;
        final CountDownLatch released = new CountDownLatch(1);
        final BlockingQueue<String> ranges = new LinkedBlockingQueue<String>();
        // A network that stalls halfway through the first answer.
        HttpServer stalling = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        stalling.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String range = exchange.getRequestHeaders().getFirst("Range");
                try {
                    if (range == null) {
                        exchange.sendResponseHeaders(200, apk.length);
                        exchange.getResponseBody().write(apk, 0, half);
                        exchange.getResponseBody().flush();
                        released.await(20, TimeUnit.SECONDS);
                    } else {
                        ranges.add(range);
                        int from = Integer.parseInt(range.replaceAll("\\D", ""));
                        exchange.sendResponseHeaders(206, apk.length - from);
                        exchange.getResponseBody().write(apk, from, apk.length - from);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } finally {
                    exchange.close();
                }
            }
        });
        stalling.start();
        try {
            TestApp.start();
            AgentConfig.getInstance().setClientName("http://127.0.0.1:" + stalling.getAddress().getPort() + "/data/installers/lastest/m.apk");
            Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
            File file = UpdateService.apkFile;
            for (int i = 0; i < 400 && file.length() < half; i++) {
                Thread.sleep(50);
            }
            assertEquals(half, file.length());
            // The notification's button: pause, then resume.
            PendingIntent.getBroadcast(app, 0, new Intent("MOBILEIQ_VERSION_DOWNLOAD_CANCEL_BTN_CLICK"), PendingIntent.FLAG_NO_CREATE).send();
            ShadowLooper.idleMainLooper();
            assertTrue(notificationStatus(app), notificationStatus(app).endsWith("50%"));
            released.countDown();
            PendingIntent.getBroadcast(app, 0, new Intent("MOBILEIQ_VERSION_DOWNLOAD_RESUM_BTN_CLICK"), PendingIntent.FLAG_NO_CREATE).send();
            Intent install = null;
            for (int i = 0; i < 200 && install == null; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
                install = Shadows.shadowOf(app).getNextStartedActivity();
            }
            assertNotNull(install);
            assertEquals("bytes=" + half + "-", ranges.poll());
            assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        } finally {
            stalling.stop(0);
        }
    }

    @Test
    public void theTickedCustomBoxAppliesTheChosenModeAndIntervalAndTheServerNameShows() throws Exception {
        ManagementServer server = TestApp.start();
        MobileIQManager.getInstance().connect(null);
        TestApp.settle();
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_view_container);
        assertEquals("Management server " + server.getAddress(), fragment.findPreference("key_ip_info_server_name").getSummary());
        fragment.findPreference("isServerChecked").performClick(fragment.getPreferenceScreen());
        fragment.findPreference("workingMode").performClick(fragment.getPreferenceScreen());
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        fragment.findPreference("testInterval").performClick(fragment.getPreferenceScreen());
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(3, 25);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(settings.getString(R.string.work_mode_engineer), fragment.findPreference("workingMode").getSummary());
        assertEquals("03:25:00", fragment.findPreference("testInterval").getSummary());
        assertEquals(PowerMode.ENGINEER, AgentConfig.getInstance().getEffectiveWorkingMode());
        assertEquals(12300000000L, AgentConfig.getInstance().getEffectiveTestInterval());
    }

    @Test
    public void aServerAddressIsValidatedThenSavedAndConnectedAfterADeadOne() throws Exception {
        TestApp.start().stop();
        ManagementServer second = new ManagementServer();
        try {
            MobileIQManager.getInstance().connect(null);
            TestApp.settle();
            assertFalse(MobileIQManager.getConnectEnable());
            Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
            PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_view_container);
            EditTextStringPreference address = (EditTextStringPreference) fragment.findPreference("serverAddress");
            TestApp.settle();
            ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
            int row = 0;
            while (list.getAdapter().getItem(row) != address) {
                row++;
            }
            final BlockingQueue<String> connects = new LinkedBlockingQueue<String>();
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    connects.add(String.valueOf(intent.getStringExtra("status")));
                }
            }, new IntentFilter("com.calbelix.mobileiq.action.SERVER_CONNECT_CHANGED"));

            String before = AgentConfig.getInstance().getServerUrl();
            typeAddress(list, row, address, "not an address");
            assertEquals(settings.getString(R.string.server_null), ShadowToast.getTextOfLatestToast());
            assertEquals(before, AgentConfig.getInstance().getServerUrl());

            typeAddress(list, row, address, second.getAddress());
            assertEquals("success", TestApp.await(connects, 20));
            // The start-up against the new server ends with the software log it is sent.
            for (int i = 0; i < 100 && second.received("/updateClientSoftwareLog").isEmpty(); i++) {
                Thread.sleep(50);
            }
            assertFalse(second.received("/updateClientSoftwareLog").isEmpty());
            assertEquals("http://" + second.getAddress(), AgentConfig.getInstance().getServerUrl());
            assertEquals(second.getAddress(), app.getSharedPreferences("assistTest", 0).getString("serverAddress", null));
            assertTrue(app.getSharedPreferences("assistTest", 0).getStringSet("urlToHistoryList", null)
                    .contains("http://" + second.getAddress()));
        } finally {
            second.stop();
        }
    }

    @Test
    public void leavingSettingsWhileANewAddressConnectsEndsItsTimeout() throws Exception {
        TestApp.start();
        try (ServerSocket silent = new ServerSocket(0)) {
            ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
            PreferenceFragment fragment = (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(R.id.content_view_container);
            EditTextStringPreference address = (EditTextStringPreference) fragment.findPreference("serverAddress");
            ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
            int row = 0;
            while (list.getAdapter().getItem(row) != address) {
                row++;
            }
            typeAddress(list, row, address, "127.0.0.1:" + silent.getLocalPort());
            controller.pause().stop().destroy();
            // the connect timeout is 10 s; it must not run on the detached fragment
            ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        }
    }

    @Test
    public void anSmsCountTooLongForANumberIsRefusedAndTheCountKept() throws Exception {
        TestApp.start();
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_view_container);
        EditTextPreference count = (EditTextPreference) fragment.findPreference("smsAssistTestCount");
        CharSequence shown = count.getSummary();
        count.performClick(fragment.getPreferenceScreen());
        count.getEditText().setText("12345678901234567890");
        ((AlertDialog) count.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(shown, count.getSummary());
    }

    /** A tap on the row opens the history chooser; "custom" opens the edit dialog, where the text is typed and confirmed. */
    private static void typeAddress(ListView list, int row, EditTextStringPreference address, String text) {
        list.performItemClick(null, row, row);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        address.getEditText().setText(text);
        ((AlertDialog) address.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(address.getDialog() != null && address.getDialog().isShowing());
    }
}
