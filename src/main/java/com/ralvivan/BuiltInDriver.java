package com.ralvivan;

import com.ralvivan.support.util.ShellUtil;

/**
 * Driver of the MSM8625 models (ST317, ST907): the modem rail, the network card services and the
 * IoT handles, whose pins and rails are switched through sysfs.
 */
class BuiltInDriver extends BaseSystemControl {

    BuiltInDriver() {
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
    public void startNetcard() {
        ShellUtil.execute("start openlan");
    }

    @Override
    public void stopNetcard() {
        ShellUtil.execute("start closelan");
    }

    @Override
    public DeviceManager.Driver getIotHandle() {
        return new DriverImpl(this);
    }

    enum GpioPin {
        Pin77(77), Pin130(130);

        private final int number;

        GpioPin(int number) {
            this.number = number;
        }

        void setValue(boolean high) {
            ShellUtil.execute("echo " + (high ? 1 : 0) + " > /sys/class/gpio/gpio" + number + "/value");
        }
    }

    enum PowerRail {
        VBAT_EN, UART3_3V3_EN;

        void setEnabled(boolean on) {
            new PowerSwitch.ShellPowerSwitch("/sys/devices/platform/msm8625_rails/" + name().toLowerCase()).setPower(on);
        }
    }

    enum TtyDevice {
        ttyMSM0, ttyMSM2;

        String getPath() {
            return "/dev/" + name();
        }
    }
}
