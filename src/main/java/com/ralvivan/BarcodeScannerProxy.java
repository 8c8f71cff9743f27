/*
 * Wraps one shared barcode engine behind scanner interfaces that are chosen by scanner model. The
 * proxy is a process-wide singleton holding one BarcodeModel, picked from the model passed on
 * first creation. getInterfaceAs hands out one cached scanner object whose type must fit the model
 * the worker reports. Each scanner object turns the worker's blocking reads into listener
 * callbacks on its own reader thread, which init starts and uninit stops by interrupt. startScan,
 * trigScan and stopScan throw IllegalStateException before a successful init, and
 * ModelKScanner.init clears the listener, so it must be set after init.
 */
package com.ralvivan;

import com.ralvivan.support.openapi.StBarcodeScanner;
import com.ralvivan.support.util.SenterLog;

/**
 * 条码扫描模块<br>
 */

public class BarcodeScannerProxy {// SUPPRESS CHECKSTYLE

    private static final String TAG = "StBarcodeScannerBase";

    /**
     * Shared by every scanner object this proxy creates; they all reach the hardware through
     * core.getWorker().
     */
    private final BarcodeModel core;

    private BarcodeScannerProxy(StBarcodeScanner.BarcodeScannerModel model) {
        core = BarcodeModel.getInstance(BarcodeModel.BarcodeModelType.fromScannerModel(model));
    }

    private static BarcodeScannerProxy instance = null;

    /**
     * Only the first call's model takes effect: later calls return the existing proxy even if they
     * pass a different model.
     */
    public static synchronized BarcodeScannerProxy getInstance(StBarcodeScanner.BarcodeScannerModel model) {
        if (instance == null) {
            instance = new BarcodeScannerProxy(model);
        }
        return instance;
    }

    /**
     * This is the value getInterfaceAs checks to decide which interface classes are allowed.
     */
    public StBarcodeScanner.BarcodeScannerModel getModel() {
        return core.getWorker().getScannerModel();
    }

    /**
     * Holds the first interface handed out and is only assigned while null, so a proxy serves one
     * scanner object for its lifetime.
     */
    private Object cachedInterface = null;

    // Returns the scanner interface of the requested type, creating and caching it on first use.
    public final <BarcodeScannerModelX>  // SUPPRESS CHECKSTYLE
    BarcodeScannerModelX getInterfaceAs(Class<BarcodeScannerModelX> cls) {
        if (cls == null) {
            throw new IllegalArgumentException();
        }
        if (cachedInterface == null) {
            // The generic interface is allowed for Unknown, J, H and K workers alike, so a model K
            // device can also be driven through it.
            if (cls.equals(StBarcodeScanner.BarcodeScannerModelUnknown.class)) {
                switch (core.getWorker().getScannerModel()) {
                    case BarcodeScannerModelUnknown:
                    case BarcodeScannerModelJ:
                    case BarcodeScannerModelH:
                    case BarcodeScannerModelK:
                        return cls.cast(cachedInterface = new UnknownModelScanner(core));
                    default:
                        throw new IllegalArgumentException();
                }
            } else if (cls.equals(StBarcodeScanner.BarcodeScannerModelK.class)) {
                switch (core.getWorker().getScannerModel()) {
                    case BarcodeScannerModelK:
                        return cls.cast(cachedInterface = new ModelKScanner(core));
                    default:
                        throw new IllegalArgumentException();
                }
            } else {
                // Any other requested class is rejected, and its name is logged when logging is
                // on.
                if (SenterLog.isEnabled()) {
                    SenterLog.info(TAG, "getBarcodeScannerInterfaceAs:" + cls.getName());
                }
                throw new IllegalArgumentException("current");
            }
        } else {
            // After the first call the class must fit the cached object; e.g. asking for
            // BarcodeScannerModelUnknown again returns the same object rather than a new one.
            if (cls.isInstance(cachedInterface)) {
                return cls.cast(cachedInterface);
            } else {
                throw new IllegalArgumentException();
            }
        }
    }

    public static final class ModelKScanner extends StBarcodeScanner.BarcodeScannerModelK {

        /**
         * Typed worker needed for the calls pollBarcode and setParam; the constructor throws
         * IllegalArgumentException if the worker is of another type.
         */
        private final BarcodeModel.BarcodeModelType.ZebraSE4710Worker driver;

        private ModelKScanner(BarcodeModel core) {
            final Object worker = core.getWorker();
            if (worker instanceof BarcodeModel.BarcodeModelType.ZebraSE4710Worker) {
                driver = (BarcodeModel.BarcodeModelType.ZebraSE4710Worker) worker;
            } else {
                throw new IllegalArgumentException();
            }
        }

        /**
         * Volatile because the reader thread reads it while callers replace it on their own
         * threads.
         */
        private volatile OnNewBsmkOnNewBarcodeScannedListener listener;

        private Thread readerThread;

        @Override
        synchronized public boolean init() {
            // Init is allowed only from the Uninited state, so a second init without uninit throws
            // instead of starting a second reader thread.
            if (driver.getState() != BarcodeModel.InitState.Uninited) {
                throw new IllegalStateException();
            }
            // Clearing here drops any listener registered before init, so callers must register
            // after init returns.
            listener = null;
            final boolean result = driver.init();
            // The reader thread starts only when the driver initialised; on failure no thread runs
            // and false is returned.
            if (result) {
                readerThread = new Thread() {
                    @Override
                    public void run() {
                        // Loops until an InterruptedException arrives, as uninit causes; a null
                        // poll result is skipped, not treated as the end of data.
                        while (true) {
                            try {
                                BarcodeModel.BarcodeModelType.ZebraSE4710Worker.ZebraBarcodeResult got =
                                        driver.pollBarcode();
                                if (got != null) {
                                    // Copied to a local so a listener change between the null
                                    // check and the call cannot lead to a call on null.
                                    final OnNewBsmkOnNewBarcodeScannedListener ntfr = listener;
                                    if (ntfr != null) {
                                        ntfr.onNewBarcodeScanned(got);
                                    }
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                return;
                            }
                        }
                    }
                };
                readerThread.start();
            }
            return result;
        }

        @Override
        synchronized public Boolean isInited() {
            return driver.getState() == BarcodeModel.InitState.Inited;
        }

        @Override
        public void setOnNewBsmUnknownOnNewBarcodeScannedListener(
                OnNewBsmkOnNewBarcodeScannedListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean setParameter(int parameterNumber, int para1) {
            // Passed straight to the driver, without the init check or the lock that the scan
            // methods use.
            return driver.setParam(parameterNumber, para1);
        }

        @Override
        synchronized public boolean startScan() {
            if (!isInited()) {
                throw new IllegalStateException();
            }
            // Only starts a scan; decoded results arrive later through the reader thread and the
            // listener.
            driver.prepareScan();
            return true;
        }

        @Override
        synchronized public boolean stopScan() {
            if (!isInited()) {
                throw new IllegalStateException();
            }
            driver.stopScan();
            return true;
        }

        @Override
        synchronized public void uninit() {
            // Does nothing unless inited; the reader is interrupted, not joined, before the driver
            // is shut down.
            if (isInited()) {
                if (readerThread != null) {
                    readerThread.interrupt();
                }
                driver.uninit();
            }
        }
    }

    // definition & implementation of class you can acquired from interface of scanner

    final class UnknownModelScanner extends StBarcodeScanner.BarcodeScannerModelUnknown {

        private UnknownModelScanner(BarcodeModel core) {
            this.core = core;
        }

        /**
         * Same BarcodeModel as the outer proxy's core, used by both the reader thread and the scan
         * calls.
         */
        private final BarcodeModel core;

        private Thread readerThread;

        private volatile BsmUnknownOnNewBarcodeScannedListener listener;

        @Override
        public boolean init() throws InterruptedException {
            // The worker is initialised first and its result returned at the end, while the reader
            // thread below is restarted either way.
            final boolean result = core.getWorker().init();
            // A reader left from an earlier init is interrupted and joined, so only one reader
            // consumes the worker's queue at a time.
            if (readerThread != null && readerThread.isAlive()) {
                readerThread.interrupt();
                boolean interrupted = false;
                try {
                    readerThread.join();
                } catch (InterruptedException e) {
                    interrupted = true;
                    e.printStackTrace();
                }
                // If this thread was interrupted while joining, its interrupt flag is restored for
                // the caller instead of being lost.
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
            readerThread = new Thread() {
                @Override
                public void run() {
                    // Barcodes queued before this reader started are discarded, so listeners only
                    // see scans made after init.
                    core.getWorker().clearQueue();
                    while (true) {
                        try {
                            final BarcodeModel.BarcodeData poll = core.getWorker().readBarcode();
                            if (poll != null && SenterLog.isEnabled()) {
                                SenterLog.verbose(TAG, "readingThread:POLL:", poll);
                            }
                            if (poll != null) {
                                if (poll != null && SenterLog.isEnabled()) {
                                    SenterLog.verbose(TAG, "base barcodeScannedLisenerProxy:", poll);
                                }
                                final BsmUnknownOnNewBarcodeScannedListener ntfr = listener;
                                if (ntfr != null) {
                                    if (SenterLog.isEnabled()) {
                                        SenterLog.verbose(TAG, "base Lisener:", poll);
                                    }
                                    // Each result's raw bytes are wrapped by
                                    // newInstanceOfBsmUnknownBarcode before delivery.
                                    ntfr.onNewBarcodeScanned(newInstanceOfBsmUnknownBarcode(poll.getBytes()));
                                }
                            }
                        } catch (IllegalStateException e) {
                            // An IllegalStateException from readBarcode ends the thread, as does
                            // an InterruptedException from uninit or a later init.
                            e.printStackTrace();
                            return;
                        } catch (InterruptedException e) {
                            if (SenterLog.isEnabled()) {
                                SenterLog.error(TAG, "POLL:", e.getMessage());
                            }
                            return;
                        }
                    }
                }
            };
            readerThread.start();
            return result;
        }

        @Override
        public boolean isInited() {
            return core.getWorker().getState() == BarcodeModel.InitState.Inited;
        }

        @Override
        public boolean stopScan() {
            if (!isInited()) {
                throw new IllegalStateException();
            }
            core.getWorker().stopScan();
            return true;
        }

        @Override
        public boolean trigScan() {
            if (!isInited()) {
                throw new IllegalStateException();
            }
            // trigScan maps to the worker's prepareScan; decoded data comes through the listener,
            // not this return value.
            core.getWorker().prepareScan();
            return true;
        }

        @Override
        public void uninit() {
            // Unlike init, this sends the interrupt without waiting for the reader, and it shuts
            // the worker down whatever its state.
            if (readerThread != null) {
                readerThread.interrupt();
            }
            core.getWorker().uninit();
        }

        @Override
        public void setBsmUnknownOnNewBarcodeScannedListener(BsmUnknownOnNewBarcodeScannedListener listener) {
            this.listener = listener;
        }
    }

}
