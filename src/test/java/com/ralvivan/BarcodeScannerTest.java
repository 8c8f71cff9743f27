package com.ralvivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvivan.device.Device;
import com.ralvivan.support.openapi.StBarcodeScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerTest {
    private static final String PINS = "/sys/devices/soc.0/xt_dev.68/";

    @Test
    public void scanReadsTheBarcodeAndPowersDown() throws Exception {
        HardwareConfiguration.getInstance().setBarcodeModel(HardwareConfiguration.BarcodeModel.MotorolaSE955);
        StBarcodeScanner scanner = StBarcodeScanner.getInstance();
        Device.showBarcode(null);
        assertNull(scanner.scan());

        // the scan that read nothing leaves no listener of its own to take the next barcode
        Device.showBarcode("6901234567892");
        final BlockingQueue<byte[]> got = new ArrayBlockingQueue<byte[]>(4);
        assertTrue(scanner.init());
        scanner.setOnBarcodeScannedLisener(new StBarcodeScanner.BarcodeScannerModelUnknown.BsmUnknownOnNewBarcodeScannedListener() {
            @Override
            public void onNewBarcodeScanned(StBarcodeScanner.BarcodeScannerModelUnknown.BsmUnknownBarcode barcode) {
                got.add(barcode.getBarcodeBytes());
            }
        });
        assertEquals("1", Device.read(PINS + "xt_scan_en"));
        scanner.trigScan();
        assertEquals("6901234567892\r\n", new String(got.poll(5, TimeUnit.SECONDS)));
        scanner.stopScan();
        scanner.uninit();
        assertEquals("0", Device.read(PINS + "xt_uart1_start"));
        assertEquals("0", Device.read(PINS + "xt_scan_en"));

        assertEquals("6901234567892", scanner.scan());
        assertEquals("0", Device.read(PINS + "xt_scan_en"));
    }
}
