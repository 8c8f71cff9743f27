package com.ralvivan.example;

import com.ralvivan.support.openapi.ApiInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Start example of the com.ralvivan SDK on its device stand-in: an app's calls, one per job, with
 * what each gives printed. Run: mvn -B test -Dsdk.test=DeviceSdkExample -Dtest=NONE
 * -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSdkExample {
    private static void show(String job, Object result) {
        System.out.println("[example] " + job + ": " + result);
    }

    @Test
    public void run() throws Exception {
        show("R1 ApiInfo", "version " + ApiInfo.getVersion() + ", ver " + ApiInfo.getVer()
                + ", platform compatible " + ApiInfo.isPlatformCompatible());
    }
}
