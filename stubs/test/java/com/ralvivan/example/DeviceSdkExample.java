package com.ralvivan.example;

import com.ralvivan.BarcodePowerDownDelay.BarcodePowerDownClientFacade;
import com.ralvivan.BarcodePowerDownDelay.PowerDownServer;
import android.content.Intent;
import android.os.Looper;

import com.ralvivan.HardwareConfiguration;
import com.ralvivan.device.Device;
import com.ralvivan.support.openapi.ApiInfo;
import com.ralvivan.support.openapi.BandwidthMeterKit;
import com.ralvivan.support.openapi.IHandlerLikeNotify;
import com.ralvivan.support.openapi.StBandwidthMeter;
import com.ralvivan.support.openapi.StBarcodeScanner;
import com.ralvivan.support.openapi.StNetCfgInfo;
import com.ralvivan.support.openapi.StNetMnger;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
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

            public void notifyPowerDownDelay() {
            }

            public void cancelPowerDownDelay() {
            }

            public Boolean cancelDelayAndQueryPowerOn() {
                boolean was = powered;
                powered = true;
                return was;
            }

            public Boolean isPowerOn() {
                return powered;
            }

            public void notifyPoweredOn() {
                powered = true;
            }

            public void notifyPoweredDown() {
                powered = false;
            }

            public Integer version(Integer version) {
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
        show("R8 BarcodePowerDownDelay", "delay set " + delay + ", version " + facade.version()
                + ", powered before " + facade.cancelDelayAndQueryPowerOn() + ", powered now " + facade.isPowerOn());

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

        show("R5 StNetMnger", "card " + StNetMnger.getNCardState() + ", MAC " + StNetMnger.getNetcardMAC()
                + ", eth0 traffic " + StNetMnger.getNetworkNodeCurrentTraffic(StNetMnger.NetworkNode.eth0));
        final CountDownLatch[] done = {new CountDownLatch(1)};
        IHandlerLikeNotify notify = new IHandlerLikeNotify() {
            @Override
            public void onNotify(int what, int arg1, int arg2, Object obj) {
                show("R6/R7 callback", what + " " + arg1 + " " + arg2 + (obj instanceof BandwidthMeterKit
                        ? " avg " + ((BandwidthMeterKit) obj).getAvgString() + " max " + ((BandwidthMeterKit) obj).getMaxString() : ""));
                if (what != BandwidthMeterKit.WHAT || arg1 == BandwidthMeterKit.ARG1_END)
                    done[0].countDown();
            }
        };
        StNetMnger.setStaticIP(new StNetCfgInfo("192.168.1.300", "255.255.255.0", "192.168.1.1", null, null), notify);
        done[0].await();
        done[0] = new CountDownLatch(1);
        StNetMnger.setStaticIP(new StNetCfgInfo("192.168.1.50", "255.255.255.0", "192.168.1.1", "192.168.1.1", "192.168.1.2"), notify);
        done[0].await();
        StNetCfgInfo info = StNetMnger.getNCardProp();
        show("R6 setStaticIP", info.getIP() + " " + info.getNetmask() + " gw " + info.getGateway() + " dns " + info.getDNS1() + " " + info.getDNS2());
        done[0] = new CountDownLatch(1);
        StNetMnger.startDHCP(notify);
        done[0].await();
        show("R6 startDHCP", StNetMnger.getNCardProp().getIP());
        done[0] = new CountDownLatch(1);
        StNetMnger.startPPPoEDial("alice@isp", "secret", notify);
        done[0].await();
        info = StNetMnger.getPPPoEProp();
        show("R6 PPPoE", "state " + StNetMnger.getPPPoEState() + ", account " + StNetMnger.getPPPoELatestAccount().getUserName()
                + ", ip " + info.getIP() + " gw " + info.getGateway() + " dns " + info.getDNS1());
        StNetMnger.stopPPPoEDial();
        show("R6 stopPPPoEDial", "state " + StNetMnger.getPPPoEState());

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, 64 << 20);
                OutputStream out = exchange.getResponseBody();
                for (int i = 0; i < 64; i++)
                    out.write(new byte[1 << 20]);
                out.close();
            }
        });
        server.start();
        done[0] = new CountDownLatch(1);
        StBandwidthMeter.CONFIG(4, 8192);
        StBandwidthMeter.SET_TIMEOUT(3);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
        StBandwidthMeter.START(notify, url);
        done[0].await();
        done[0] = new CountDownLatch(1);
        StBandwidthMeter.START(notify, url);
        StBandwidthMeter.STOP(notify);
        done[0].await();
        server.stop(0);
    }
}
