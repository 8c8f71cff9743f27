/*
 * Creates one instance of each module with the driver and returns the same instance on every call.
 * Each module receives this driver, so it can reach owner, which powers the modem, and
 * TransceiverImpl reaches powerModule through it.
 */
package com.ralvivan;

import com.ralvivan.DeviceManager.Driver;

class DriverImpl extends Driver {

    final BuiltInDriver owner;
    final PowerModule powerModule = new PowerModuleImpl(this);
    private final Transceiver transceiver = new TransceiverImpl(this);
    private final SerialModuleA serialModuleA = new SerialModuleAImpl(this);
    private final SerialModuleB serialModuleB = new SerialModuleBImpl(this);

    DriverImpl(BuiltInDriver owner) {
        this.owner = owner;
    }

    @Override
    public PowerModule getUhfHandle() {
        return powerModule;
    }

    @Override
    public Transceiver getLfHandle() {
        return transceiver;
    }

    @Override
    public SerialModuleA getFarIrHandle() {
        // Only the three listed models expose this module; any other model gets
        // IllegalStateException.
        switch (DeviceManager.getInstance().getModel()) {
            case ST908:
            case ST907:
            case ST917:
                return serialModuleA;
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public SerialModuleB getFingerPrintHandle() {
        return serialModuleB;
    }
}
