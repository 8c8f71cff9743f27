/*
 * Describes a serial module on ttyMSM0 at 115200 baud with 8 data bits and one stop bit, passing
 * null for parity. It is switched by GPIO pin 77 alone. obtainOrCollision always returns an empty
 * set and only sets the active flag that relinquish clears.
 */
package com.ralvivan;

import com.ralvivan.BuiltInDriver.GpioPin;
import com.ralvivan.BuiltInDriver.TtyDevice;
import com.ralvivan.DeviceManager.Driver.SerialModuleB;
import com.ralvivan.DeviceManager.ModuleType;
import com.ralvivan.support.util.SerialPort;
import com.ralvivan.support.util.SerialPortManager.PortConfigurator;

import java.util.HashSet;
import java.util.Set;

class SerialModuleBImpl extends SerialModuleB {
    final DriverImpl outer;
    private boolean active;

    SerialModuleBImpl(DriverImpl outer) {
        this.outer = outer;
    }

    @Override
    public SerialPort.SerialPortConfig getSerialPortConfig() {
        return SerialPort.SerialPortConfig.create(TtyDevice.ttyMSM0.getPath(), 115200, 258, PortConfigurator.DataBits.CSize8, null, PortConfigurator.StopBits.StopBits1);
    }

    @Override
    public synchronized void powerOn() {
        // No rail is switched for this module, so powering it is a single pin write each way.
        GpioPin.Pin77.setValue(true);
    }

    @Override
    public synchronized void powerOff() {
        GpioPin.Pin77.setValue(false);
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
