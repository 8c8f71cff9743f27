package com.ralvivan.example;

import com.ralvivan.BarcodePowerDownDelay.BarcodePowerDownClientFacade;
import com.ralvivan.BarcodePowerDownDelay.PowerDownServer;
import android.content.Intent;
import android.os.Looper;

import com.ralvivan.HardwareConfiguration;
import com.ralvivan.device.Device;
import com.ralvivan.support.openapi.ApiInfo;
import com.ralvivan.support.openapi.StBarcodeScanner;
import com.ralvivan.support.openapi.StKeyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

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

        HardwareConfiguration.getInstance().setBarcodeModel(HardwareConfiguration.BarcodeModel.MotorolaSE955);
        show("R8 HardwareConfiguration", "barcode model " + HardwareConfiguration.getInstance().getBarcodeModel());
        Device.showBarcode("6901234567892");
        StBarcodeScanner scanner = StBarcodeScanner.getInstance();
        show("R2 StBarcodeScanner.scan", scanner.scan() + ", scanner power pin after " + Device.read("/sys/devices/soc.0/xt_dev.68/xt_scan_en"));

        StKeyManager.ShortcutKeyMonitor f1 = StKeyManager.getInstanceOfShortcutKeyMonitor(StKeyManager.ShortcutKey.F1);
        f1.reset(RuntimeEnvironment.getApplication(), new StKeyManager.ShortcutKeyMonitor.ShortcutKeyListener.ShortcutKeyListenerHelper() {
            @Override
            public void onKeyDown(int sequence, int keyCode, int repeatCount, int metaState, boolean monitorState) {
                show("R4 StKeyManager", "key down " + keyCode);
            }

            @Override
            public void onKeyUp(int sequence, int keyCode, int repeatCount, int metaState, boolean monitorState) {
                show("R4 StKeyManager", "key up " + keyCode);
            }
        }, null);
        f1.startListen();
        for (int action = 0; action <= 1; action++)
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.ralvivan.intent.action.broadcast.keyevent.f1")
                    .putExtra("keyCode", 131).putExtra("action", action));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
