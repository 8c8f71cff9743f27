package com.ralvivan;

import static org.junit.Assert.assertFalse;

import com.ralvivan.device.Device;
import com.ralvivan.support.openapi.ApiInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnknownDeviceTest {
    @Test
    public void otherDeviceIsNotCompatible() throws Exception {
        Device.setprop("ro.product.name", "generic_x86");
        Device.setprop("pt.label", "");
        Device.setprop("ro.product.brand", "generic");
        assertFalse(ApiInfo.isPlatformCompatible());
    }
}
