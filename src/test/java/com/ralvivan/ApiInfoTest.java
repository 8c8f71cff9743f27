package com.ralvivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvivan.device.Device;
import com.ralvivan.support.openapi.ApiInfo;
import com.ralvivan.support.util.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiInfoTest {
    @Test
    public void standInModelIsCompatibleWithItsDriver() {
        assertTrue(ApiInfo.isPlatformCompatible());
        assertEquals(DeviceManager.ProductModel.ST908, DeviceManager.getInstance().getModel());
        assertEquals(DeviceManager.ChipsetType.MSM8916, DeviceManager.getInstance().getChipset());
        assertEquals("1.2.3.68", ApiInfo.getVersion().toString());
    }

    @Test
    public void propertySetReadsBack() {
        SystemProperties.setSysProp("net.nc.ip", "it's 10.0.0.7");
        assertEquals("it's 10.0.0.7", SystemProperties.getSysProp("net.nc.ip"));
    }
}
