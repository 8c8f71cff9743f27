package com.calbelix.mobileiq.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calbelix.mobileiq.AppResources.IdRes;
import com.calbelix.mobileiq.TestApp;
import com.calbelix.model.TrafficRecorderTest.HostCounters;
import com.calbelix.stubs.ManagementServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostCounters.class)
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

    /** Each row's name, or its name with its received and sent traffic. */
    private static List<String> rows(ListView list, boolean traffic) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(IdRes.app_name)).getText() + (traffic ? " " + ((TextView) row.findViewById(IdRes.recieve_traffic)).getText()
                    + " | " + ((TextView) row.findViewById(IdRes.through_traffic)).getText() : ""));
        }
        return rows;
    }

    private static void sortBy(Activity activity, int mode) throws InterruptedException {
        activity.findViewById(IdRes.traffic_sort).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, mode, mode);
        idle(500);
    }

    private static void idle(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void theListShowsEachAppsTrafficAndChangesOrderWithTheSortMode() throws Exception {
        ManagementServer server = TestApp.start();
        try {
            install("a.first", "Zulu", 10051);
            install("b.second", "Alpha", 10052);
            install("c.third", "Mike", 10053);
            HostCounters.rx.put(10051, 7L << 20);
            HostCounters.tx.put(10051, 256L << 10);
            HostCounters.rx.put(10052, 512L << 10);
            HostCounters.tx.put(10052, 3L << 20);
            HostCounters.rx.put(10053, 2L << 20);
            HostCounters.tx.put(10053, 1L << 20);
            Activity activity = Robolectric.buildActivity(TrafficActivity.class).setup().get();
            idle(3000);
            ListView list = activity.findViewById(IdRes.app_list);
            // by receive speed, all equal here: the order the device lists its apps in
            assertNotEquals(Arrays.asList("Alpha", "Mike", "MobileIQ", "Zulu"), rows(list, false));
            assertEquals(4, rows(list, false).size());

            sortBy(activity, 0);
            assertEquals(Arrays.asList("Alpha", "Mike", "MobileIQ", "Zulu"), rows(list, false));
            sortBy(activity, 3);
            assertEquals(Arrays.asList("Zulu 7.34 MB | 262.14 KB", "Mike 2.10 MB | 1.05 MB", "Alpha 524.29 KB | 3.15 MB"),
                    rows(list, true).subList(0, 3));
            sortBy(activity, 4);
            assertEquals(Arrays.asList("Alpha", "Mike", "Zulu", "MobileIQ"), rows(list, false));
        } finally {
            server.stop();
        }
    }
}
