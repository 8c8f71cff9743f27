/*
 * Describes a serial module on ttyMSM2 at 1200 baud with 8 data bits and one stop bit, powered by
 * the VBAT and UART3 rails plus GPIO pin 130. obtainOrCollision never reports a collision and only
 * sets the active flag that relinquish clears.
 */
package com.ralvivan;

import com.ralvivan.BuiltInDriver.GpioPin;
import com.ralvivan.BuiltInDriver.PowerRail;
import com.ralvivan.BuiltInDriver.TtyDevice;
import com.ralvivan.DeviceManager.Driver.SerialModuleA;
import com.ralvivan.DeviceManager.ModuleType;
import com.ralvivan.support.util.SerialPort;
import com.ralvivan.support.util.SerialPortManager.PortConfigurator;

import java.util.HashSet;
import java.util.Set;

class SerialModuleAImpl extends SerialModuleA {

    final DriverImpl outer;
    private boolean active;

    SerialModuleAImpl(DriverImpl outer) {
        this.outer = outer;
    }

    @Override
    public SerialPort.SerialPortConfig getSerialPortConfig() {
        return SerialPort.SerialPortConfig.create(TtyDevice.ttyMSM2.getPath(), 1200, 386, PortConfigurator.DataBits.CSize8, PortConfigurator.Parity.Event, PortConfigurator.StopBits.StopBits1);
    }

    @Override
    public synchronized void powerOn() {
        // The rails come up first, then pin 130 goes high. PowerModuleImpl drives the same pin low
        // on ST907.
        PowerRail.VBAT_EN.setEnabled(true);
        PowerRail.UART3_3V3_EN.setEnabled(true);
        GpioPin.Pin130.setValue(true);
    }

    @Override
    public synchronized void powerOff() {
        // Power-off clears the UART3 rail and pin 130. VBAT_EN, which TransceiverImpl also
        // switches, is not written here.
        PowerRail.UART3_3V3_EN.setEnabled(false);
        GpioPin.Pin130.setValue(false);
    }

    @Override
    public synchronized Set<ModuleType> obtainOrCollision() {
        if (!active) active = true;
        {
            Set<ModuleType> r = new HashSet<>();
            return r;
        }
    }

    @Override
    public synchronized void relinquish() {
        if (active) active = false;
    }

    @Override
    public synchronized boolean isObtainedHere() {
        return active;
    }
}
