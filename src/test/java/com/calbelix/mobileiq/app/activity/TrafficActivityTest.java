package com.calbelix.mobileiq.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.calbelix.mobileiq.AppResources.IdRes;
import com.calbelix.mobileiq.TestApp;
import com.calbelix.stubs.ManagementServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TrafficActivityTest {

    /** An app of the device that may use the network. */
    private static void install(String packageName, String label, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = new String[]{"android.permission.INTERNET"};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = uid;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(IdRes.app_name)).getText().toString());
        }
        return names;
    }

    private static void idle(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void theListChangesOrderWithTheSortMode() throws Exception {
        ManagementServer server = TestApp.start();
        try {
            install("a.first", "Zulu", 10051);
            install("b.second", "Alpha", 10052);
            Activity activity = Robolectric.buildActivity(TrafficActivity.class).setup().get();
            idle(3000);
            ListView list = activity.findViewById(IdRes.app_list);
            // by receive speed, all equal here: the order the device lists its apps in
            assertNotEquals(Arrays.asList("Alpha", "MobileIQ", "Zulu"), names(list));
            assertEquals(3, names(list).size());

            activity.findViewById(IdRes.traffic_sort).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
            idle(500);
            assertEquals(Arrays.asList("Alpha", "MobileIQ", "Zulu"), names(list));
        } finally {
            server.stop();
        }
    }
}
