/*
 * Controls a board whose modem, PON module, lights and network card are switched by echoing on or
 * off into /proc nodes or by running scripts. Its main work is the eth0 MAC address kept in the
 * net.nc.mac property. attach derives one from the serial number and device id. init and
 * startNetcard wait for eth0 to appear and then apply the stored address, creating one from the
 * clock if the property is missing or not 12 characters.
 */
package com.ralvivan;

import android.content.Context;
import android.os.SystemClock;

import com.ralvivan.support.util.DeviceIdUtils;
import com.ralvivan.support.util.SenterLog;
import com.ralvivan.support.util.ShellUtil;
import com.ralvivan.support.util.SystemProperties;

import java.util.Date;
import java.util.List;
import java.util.Locale;

final class SystemControl7627 extends BaseSystemControl {

    public static final String MAC_PREFIX = "D8800F";

    public static final String MAC_PROP_KEY = "net.nc.mac";
    private final String logTag;

    protected SystemControl7627() {
        this.logTag = "SYSCTL_" + "7627";
    }

    private void waitForNetworkAndApply() {
        // Polls up to nine times with a 600 ms sleep after each miss, so it waits about 5.4 s at
        // most. If eth0 never appears, nothing is applied and no error is raised.
        for (int i = 0; i < 9; i++) {
            if (isEth0Powered()) {
                applyMacAddress();
                break;
            } else {
                try {
                    Thread.sleep(600);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private boolean applyMacAddress() {
        String macString = getOrCreateMac();
        SenterLog.verbose(logTag, "当前取到的MAC地址为" + macString);
        // The link goes down before the change and comes up after a 100 ms pause. The result is
        // true only if all three steps succeeded.
        boolean c = com.ralvivan.support.util.NetTool.Eth0.Link.down();
        boolean s = com.ralvivan.support.util.NetTool.Eth0.setMac(macString);

        SystemClock.sleep(100);

        boolean a = com.ralvivan.support.util.NetTool.Eth0.Link.up();

        return c && s && a;
    }

    private String getOrCreateMac() {
        String mac = SystemProperties.getSysProp(MAC_PROP_KEY);
        if (mac == null || mac.length() != 12) {
            // Takes the last four decimal digits of the millisecond clock and makes them even,
            // going up or, from 9999, down. For example 4567 becomes 4568, giving D8800F114568,
            // which setprop stores for reuse.
            Long seed = new Date().getTime() % 10000;
            if (seed % 2 > 0) {
                if (seed != 9999) seed++;
                else seed--;
            }
            mac = MAC_PREFIX + "11" + String.format("%04d", seed);

            ShellUtil.execute("setprop " + MAC_PROP_KEY + " " + mac);
        }
        return mac;
    }

    private void setMacFromSerial(Context context) {
        ShellUtil.execute("setprop " + MAC_PROP_KEY + " " + buildMac(context));
    }

    private String buildMac(Context context) {
        String macString;

        String serialNo = SystemProperties.getSysProp("ro.serialno").trim();
        // A serial number under six characters or a device id under four throws
        // IllegalStateException.
        if (serialNo == null || serialNo.length() < 6)
            throw new IllegalStateException("cannot get seialno");

        String imei = DeviceIdUtils.getDeviceId(context);
        if (imei.length() < 4) throw new IllegalStateException("cannot get meid");
        String prefix = "24";
        // Example: serial ABC12345 and a device id ending 7890 give h1 2345 and h2 7890. h3 comes
        // from C1 & 0xfe = c0, so the result is 2423457890C0. A non-hex character in those two
        // serial digits makes parsing throw.
        String h1 = serialNo.substring(serialNo.length() - 4);
        String h2 = imei.substring(imei.length() - 4);
        String h3 = String.format("%02x", Integer.valueOf(serialNo.substring(serialNo.length() - 6, serialNo.length() - 4), 16) & 0xfe);

        macString = prefix + h1 + h2 + h3;

        return macString.toUpperCase(Locale.ENGLISH).trim();
    }

    @Override
    public void init() {
        waitForNetworkAndApply();
    }

    @Override
    public String getPonSerialPortPath() {
        return "/dev/ttyMSM2";
    }

    @Override
    public void attach(Context context) {
        // After a five second wait, the serial-based address is stored and then read back through
        // getOrCreateMac. That method creates a clock-based address only if the stored value is
        // not 12 characters.
        SystemClock.sleep(5000);
        setMacFromSerial(context);
        getOrCreateMac();
    }

    @Override
    public void powerOnModem() {
        ShellUtil.execute("echo on > /proc/usb_dc");
    }

    @Override
    public void powerOffModem() {
        ShellUtil.execute("echo off > /proc/usb_dc");
    }

    @Override
    public void powerOnPon() {
        ShellUtil.execute("echo on > /proc/gpio16_ctl");
    }

    @Override
    public void powerOffPon() {
        ShellUtil.execute("echo off > /proc/gpio16_ctl");
    }

    @Override
    public void startNetcard() {
        ShellUtil.execute("/system/etc/openlan.sh");
        // After the open script runs, the MAC is applied once eth0 is listed.
        waitForNetworkAndApply();
    }

    @Override
    public void stopNetcard() {
        ShellUtil.execute("/system/etc/closelan.sh");
    }

    @Override
    //--------------------------提供外部实现的方法------------------------------//
    public boolean isBusy() {
        boolean isLocked = false;
        List<String> buffer = ShellUtil.execute("cat /proc/usb_dc");
        // Busy when a line's key contains "usb dc value" in any case and its value after '='
        // contains 1. A matching key with nothing after '=' is printed and skipped, and no
        // matching line gives false.
        for (int i = 0; i < buffer.size(); i++) {
            try {
                String[] token = buffer.get(i).split("=");
                if (token[0].toLowerCase(Locale.ENGLISH).contains("usb dc value".toLowerCase(Locale.ENGLISH))) {
                    isLocked = token[1].contains("1");
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isLocked;
    }

    @Override
    public boolean isLocked() {
        // Reports the same usb_dc state as isBusy.
        return isBusy();
    }

    @Override
    public final void redLightOn() {
        ShellUtil.execute("echo on > /proc/gpio13_ctl");
    }

    @Override
    public final void redLightOff() {
        ShellUtil.execute("echo off > /proc/gpio13_ctl");
    }

    @Override
    public void lookforOn() {
        ShellUtil.execute("echo on > /proc/gpio12_ctl");
    }

    @Override
    public void lookforOff() {
        ShellUtil.execute("echo off > /proc/gpio12_ctl");
    }
}
