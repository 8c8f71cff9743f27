package com.calbelix.apn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calbelix.mobileiq.strategy.StrategyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ByteFormatterTest {

    @Test
    public void bytesAndRatesStepUpTheirUnits() {
        assertEquals("1023 B", ByteFormatter.format(1023, false, true));
        assertEquals("1.50 KB", ByteFormatter.format(1536, false, true));
        assertEquals("5.00 MB/s", ByteFormatter.format(5L << 20, false, false));
        assertEquals("2.00 GB", ByteFormatter.formatBytes(2L << 30));
        // the speed dial's value and its unit beside it, in bits per second; a speed's text keeps its unit
        assertEquals("12.50", StrategyManager.formatStrategy.format(12500000));
        assertEquals("Mbps", ByteFormatter.formatUnit(12500000, true, false));
        assertEquals("999", StrategyManager.formatStrategy.format(999));
        assertEquals("12.50 Mbps", ByteFormatter.formatSpeed(12500000, true, false));
    }

    @Test
    public void updateOnlyForANewerVersion() {
        assertTrue(ByteFormatter.isNewerVersion("1.10", 0, "1.9", 5));
        assertTrue(ByteFormatter.isNewerVersion("V1.2", 3, "V1.2", 2));
        assertFalse(ByteFormatter.isNewerVersion("1.2", 2, "1.2", 2));
        assertFalse(ByteFormatter.isNewerVersion("1.2", 9, "1.2.1", 1));
        assertFalse(ByteFormatter.isNewerVersion("", 0, "1.0", 1));
    }
}
