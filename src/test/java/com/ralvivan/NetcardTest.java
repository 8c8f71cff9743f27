package com.ralvivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvivan.device.Device;
import com.ralvivan.support.openapi.StNetMnger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetcardTest {
    @Test
    public void builtInCardIsPoweredOffAndOn() throws Exception {
        Device.setprop("ro.product.name", "ST327");
        assertEquals(DeviceManager.ProductModel.ST327, DeviceManager.getInstance().getModel());
        StNetMnger.disableNcard();
        assertFalse(StNetMnger.getNCardState());
        StNetMnger.enableNcard();
        assertTrue(StNetMnger.getNCardState());
        assertEquals("00:0A:F5:3C:10:42", StNetMnger.getNetcardMAC());
    }
}
