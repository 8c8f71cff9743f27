package com.ralvivan.system.barcode.scanner.zebra;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the device's Zebra SE4710 scanner service, which the SDK reaches through this proxy.
 * Its scanner sees the barcode written in the device file /data/scanner_view (and the picture in
 * /data/scanner_view.jpg, if any): startScan answers 680 with that barcode and leaves the picture
 * in /data/xt_img.jpg as the service does; setParam answers 670 "SETPARAM SUCCESS".
 */
public class BarcodeZebraSE4710SystemApiProxy {
    private static BarcodeZebraSE4710SystemApiProxy instance;
    private OnNewBarcodeScannedListenerForSystemApiProxy listener;
    private boolean scanning;

    public static synchronized BarcodeZebraSE4710SystemApiProxy getInstance() {
        if (instance == null)
            instance = new BarcodeZebraSE4710SystemApiProxy();
        return instance;
    }

    public boolean init() {
        return new File("/data").isDirectory();
    }

    public synchronized void uninit() {
        listener = null;
    }

    public synchronized void setStatusChangeListener(OnNewBarcodeScannedListenerForSystemApiProxy l) {
        listener = l;
    }

    public void setParam(int parameter, int value) {
        answer(670, "SETPARAM SUCCESS".getBytes());
    }

    public synchronized void startScan(int mode) {
        scanning = true;
        new Thread() {
            @Override
            public void run() {
                try {
                    File view = new File("/data/scanner_view");
                    for (int i = 0; i < 30 && isScanning(); i++, Thread.sleep(100)) {
                        if (view.length() > 0) {
                            File picture = new File("/data/scanner_view.jpg");
                            if (picture.exists())
                                Files.copy(picture.toPath(), new File("/data/xt_img.jpg").toPath(), StandardCopyOption.REPLACE_EXISTING);
                            answer(680, Files.readAllBytes(view.toPath()));
                            return;
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public synchronized void stopScan() {
        scanning = false;
    }

    private synchronized boolean isScanning() {
        return scanning;
    }

    private void answer(int code, byte[] data) {
        OnNewBarcodeScannedListenerForSystemApiProxy l;
        synchronized (this) {
            l = listener;
        }
        if (l != null)
            l.onNewBarcodeScanned(code, data);
    }

    public abstract static class OnNewBarcodeScannedListenerForSystemApiProxy {
        protected abstract void onNewBarcodeScanned(int code, byte[] data);
    }
}
