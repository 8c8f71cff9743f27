package com.calbelix.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.calbelix.mobileiq.TestApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ProcessMonitorTest {

    @Test
    public void networkAppsAreTheInstalledAppsAllowedTheInternet() throws Exception {
        TestApp.start().stop();
        ShadowPackageManager installed = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo offline = new PackageInfo();
        offline.packageName = "com.example.offline";
        installed.installPackage(offline);
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.example.browser";
        browser.requestedPermissions = new String[]{"android.permission.INTERNET"};
        installed.installPackage(browser);

        ProcessMonitor.getInstance().loadNetworkApps();
        List<String> names = new ArrayList<String>();
        for (AppInfo app : ProcessMonitor.getInstance().networkApps) {
            names.add(app.getPackageName());
        }
        assertTrue(names.contains("com.example.browser"));
        assertFalse(names.contains("com.example.offline"));
        assertTrue(names.contains(RuntimeEnvironment.getApplication().getPackageName()));
    }
}
