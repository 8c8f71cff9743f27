/*
 * Describes a module on ttyMSM2 powered through the driver's shared power module plus the VBAT
 * rail. Its active flag is set by obtainOrCollision, which never reports a collision, and cleared
 * by relinquish.
 */
package com.ralvivan;

import com.ralvivan.BuiltInDriver.PowerRail;
import com.ralvivan.BuiltInDriver.TtyDevice;
import com.ralvivan.DeviceManager.Driver.Transceiver;
import com.ralvivan.DeviceManager.Driver.Transceiver.TransceiverModel;
import com.ralvivan.DeviceManager.ModuleType;

import java.util.HashSet;
import java.util.Set;

class TransceiverImpl extends Transceiver {

    final DriverImpl outer;
    private boolean active;

    TransceiverImpl(DriverImpl outer) {
        this.outer = outer;
    }

    @Override
    public String getPortPath() {
        return TtyDevice.ttyMSM2.getPath();
    }

    @Override
    public synchronized void powerOn(TransceiverModel model) {

        // Powers the shared module first, so on ST907 the UART3 rail and modem come up, then
        // enables VBAT; the model argument is not consulted. powerOff switches the module off
        // before dropping VBAT.
        outer.powerModule.powerOn();
        PowerRail.VBAT_EN.setEnabled(true);
    }

    @Override
    public synchronized void powerOff() {
        outer.powerModule.powerOff();
        PowerRail.VBAT_EN.setEnabled(false);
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
