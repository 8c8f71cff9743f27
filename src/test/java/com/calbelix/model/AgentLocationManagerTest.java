package com.calbelix.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.calbelix.mobileiq.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgentLocationManagerTest {

    @Test
    public void aFixIsFoundOnceTheHostHasALocation() throws Exception {
        TestApp.start().stop();
        LocationManager host = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(host).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AgentLocationManager locations = AgentLocationManager.getInstance();
        locations.stopLocating();
        assertFalse(locations.requestLocation());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.2304);
        here.setLongitude(121.4737);
        here.setTime(System.currentTimeMillis());
        shadowOf(host).simulateLocation(here);
        assertTrue(locations.requestLocation());
        assertEquals(31.2304, locations.getLastLocation().x, 1e-9);
        assertEquals(121.4737, locations.getLastLocation().y, 1e-9);
    }
}
