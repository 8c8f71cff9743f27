package com.ralvivan;

import com.ralvivan.DeviceManager.ModuleType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Driver of ST327 and of unknown models: the MSM8916 services, the scanner handle of the built-in
 * models, and no functions that collide.
 */
class DefaultBuiltInDriver extends SystemCtlMsm8916 {

    DefaultBuiltInDriver() {
    }

    @Override
    public DeviceManager.Base getBarcodeScannerHandle() {
        return barcodeScannerHandle;
    }

    @Override
    public Set<ModuleType> checkFunctionCollisions(ModuleType m) {
        return Collections.unmodifiableSet(new HashSet<ModuleType>());
    }
}
