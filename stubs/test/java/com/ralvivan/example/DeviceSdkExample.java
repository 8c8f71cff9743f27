package com.ralvivan.example;

import com.ralvivan.BarcodePowerDownDelay.BarcodePowerDownClientFacade;
import com.ralvivan.BarcodePowerDownDelay.PowerDownServer;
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

        // the device's barcode service keeps the power-down delay; an app asks it over local sockets
        PowerDownServer.create(new PowerDownServer.Callback() {
            private Integer delay = 0;
            private boolean powered;

            public void notifyPowerDownDelay3() {
            }

            public void cancelPowerDownDelay() {
            }

            public Boolean cancelDelayAndQueryPowerOn() {
                boolean was = powered;
                powered = true;
                return was;
            }

            public Boolean isPowerOn3() {
                return powered;
            }

            public void notifyPoweredOn3() {
                powered = true;
            }

            public void notifyPoweredDown3() {
                powered = false;
            }

            public Integer version3(Integer version) {
                return version;
            }

            public Integer setPowerDownDelay(Integer msDelay) {
                return delay = msDelay;
            }
        }).start();
        BarcodePowerDownClientFacade facade = BarcodePowerDownClientFacade.getInstance();
        Integer delay = null;
        for (int i = 0; i < 50 && delay == null; i++, Thread.sleep(100))
            delay = facade.setPowerDownDelay(2000);
        show("R8 BarcodePowerDownDelay", "delay set " + delay + ", version " + facade.version4()
                + ", powered before " + facade.cancelDelayAndQueryPowerOn() + ", powered now " + facade.isPowerOn4());
    }
}
