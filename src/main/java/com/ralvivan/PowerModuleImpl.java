/*
 * Powers the module through the owner's modem switch, and on ST907 also through the UART3 rail and
 * GPIO pin 130. The powered flag only records ownership for obtainOrCollision, relinquish and
 * isObtainedHere; it does not follow whether power is on.
 */
package com.ralvivan;

import com.ralvivan.BuiltInDriver.GpioPin;
import com.ralvivan.BuiltInDriver.PowerRail;
import com.ralvivan.BuiltInDriver.TtyDevice;
import com.ralvivan.DeviceManager.Driver.PowerModule;
import com.ralvivan.DeviceManager.ModuleType;
import com.ralvivan.DeviceManager.ProductModel;
import com.ralvivan.support.util.SenterLog;

import java.util.HashSet;
import java.util.Set;

class PowerModuleImpl extends PowerModule {

    final DriverImpl outer;
    private boolean powered;

    PowerModuleImpl(DriverImpl outer) {
        this.outer = outer;
    }

    @Override
    public synchronized void powerOn() {

        // On ST907 the rail comes up and pin 130 is driven low before the modem is powered.
        // SerialModuleAImpl drives the same pin high, and both use ttyMSM2.
        if (DeviceManager.getInstance().getModel() == ProductModel.ST907) {
            PowerRail.UART3_3V3_EN.setEnabled(true);
            GpioPin.Pin130.setValue(false);
        }

        outer.owner.powerOnModem();
    }

    @Override
    public synchronized void powerOff() {
        if (SenterLog.isEnabled()) SenterLog.debug("SystemCtlMSM8625", "UHF powerOff");

        // Power-off runs in reverse order: the modem first, then the ST907 rail.
        outer.owner.powerOffModem();
        if (DeviceManager.getInstance().getModel() == ProductModel.ST907) {
            PowerRail.UART3_3V3_EN.setEnabled(false);
        }
    }

    @Override
    public String getPortPath() {
        return TtyDevice.ttyMSM2.getPath();
    }

    @Override
    public synchronized Set<ModuleType> obtainOrCollision() {
        if (!powered) powered = true;
        {
            Set<ModuleType> r = new HashSet<>();
            return r;
        }
    }

    @Override
    public synchronized void relinquish() {
        if (powered) powered = false;
    }

    @Override
    public synchronized boolean isObtainedHere() {
        return powered;
    }

}
