package com.calbelix.mobileiq.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.GridView;

import com.calbelix.libagent.testagent.TestAgentService;
import com.calbelix.mobileiq.AppResources;
import com.calbelix.mobileiq.TestApp;
import com.calbelix.mobileiq.app.activity.MainGridActivity;
import com.calbelix.mobileiq.app.activity.WelcomeActivity;
import com.calbelix.model.AppConfig;
import com.calbelix.stubs.ManagementServer;

import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The launcher activity, then the activity it goes on to. */
    private Intent launch() throws InterruptedException {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        return nextActivity();
    }

    private Intent nextActivity() throws InterruptedException {
        Intent next = null;
        for (long end = System.currentTimeMillis() + 20000; next == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            next = shadowOf(app).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void launchOpensTheMainGridConnectedOnlyWhileTheServerAnswers() throws Exception {
        ManagementServer server = TestApp.start();
        Intent next = launch();
        assertEquals(MainGridActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("connect_enable", false));

        server.stop();
        next = launch();
        assertEquals(MainGridActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("connect_enable", true));
    }

    @Test
    public void withoutNetworkTheSettingsDialogShowsAndCancelGoesOnUnconnected() throws Exception {
        ManagementServer server = TestApp.start();
        try {
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            TestApp.settle();
            Robolectric.buildActivity(WelcomeActivity.class).setup();
            AlertDialog dialog = null;
            for (long end = System.currentTimeMillis() + 20000; dialog == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
                ShadowLooper.idleMainLooper();
                dialog = ShadowAlertDialog.getLatestAlertDialog();
            }
            assertTrue(dialog.isShowing());
            assertEquals(app.getString(AppResources.StringRes.start_network_service_tip), shadowOf(dialog).getTitle().toString());

            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            Intent next = nextActivity();
            assertEquals(MainGridActivity.class.getName(), next.getComponent().getClassName());
            assertFalse(next.getBooleanExtra("connect_enable", true));
        } finally {
            server.stop();
        }
    }

    @Test
    public void mainGridHasATilePerEnabledModuleAndATapStartsItsActivity() throws Exception {
        Scanner config = new Scanner(app.getAssets().open("raw/app_config.xml"), "UTF-8").useDelimiter("\\A");
        Matcher enabled = Pattern.compile("<Module [^>]*enable=\"true\"").matcher(config.next());
        int count = 0;
        while (enabled.find()) {
            count++;
        }
        MainGridActivity grid = Robolectric.buildActivity(MainGridActivity.class,
                new Intent().putExtra("connect_enable", true)).setup().get();
        GridView tiles = (GridView) grid.findViewById(AppResources.IdRes.module_grid);
        assertEquals(count, tiles.getAdapter().getCount());

        for (int i = 0; i < count; i++) {
            AppConfig.ModuleConfig module = (AppConfig.ModuleConfig) tiles.getAdapter().getItem(i);
            if (module.getName().equals("wirelessInfo")) {
                shadowOf(tiles).performItemClick(i);
            }
        }
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.calbelix.mobileiq.app.activity.WirelessInfoActivity", started.getComponent().getClassName());
        assertEquals("wirelessInfo", ((AppConfig.ModuleConfig) started.getSerializableExtra("module")).getName());
    }

    @Test
    public void bootCompletedStartsTheTestAgentAndTheAppWhenAutoStartIsSet() throws Exception {
        while (shadowOf(app).getNextStartedService() != null) {
            // the Application's own start of the service
        }
        app.getSharedPreferences("assistTest", 0).edit().putBoolean("isSystemAutoSetChecked", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(TestAgentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent welcome = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertTrue(welcome.getBooleanExtra("AUTO", false));
    }
}
