package com.ralvivan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvivan.device.Device;
import com.ralvivan.support.openapi.StBarcodeScanner;
import com.ralvivan.support.openapi.StBarcodeScanner.BarcodeScannerModelK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ModelKScannerTest {
    @Test
    public void setsParameterAndScansWithImage() throws Exception {
        HardwareConfiguration.getInstance().setBarcodeModel(HardwareConfiguration.BarcodeModel.ZebraSE4710);
        BarcodeScannerModelK scanner = StBarcodeScanner.getInstance(StBarcodeScanner.BarcodeScannerModel.BarcodeScannerModelK)
                .getBarcodeScannerInterfaceAs(BarcodeScannerModelK.class);
        final BlockingQueue<BarcodeScannerModelK.BsmkBarcode> got = new ArrayBlockingQueue<BarcodeScannerModelK.BsmkBarcode>(4);
        assertTrue(scanner.init());
        scanner.setOnNewBsmUnknownOnNewBarcodeScannedListener(new BarcodeScannerModelK.OnNewBsmkOnNewBarcodeScannedListener() {
            @Override
            public void onNewBarcodeScanned(BarcodeScannerModelK.BsmkBarcode barcode) {
                got.add(barcode);
            }
        });
        assertTrue(scanner.setParameter(8, 1));
        byte[] picture = {(byte) 0xff, (byte) 0xd8, 1, 2, (byte) 0xff, (byte) 0xd9};
        Files.write(Paths.get("/data/scanner_view.jpg"), picture);
        Device.showBarcode("QR-42");
        scanner.startScan();
        BarcodeScannerModelK.BsmkBarcode barcode = got.poll(5, TimeUnit.SECONDS);
        assertEquals("QR-42", new String(barcode.getBarcodeBytes()));
        assertArrayEquals(picture, barcode.getDecodedImage());
        scanner.stopScan();
        scanner.uninit();
    }
}
