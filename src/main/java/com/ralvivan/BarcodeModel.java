/*
 * Picks one barcode-scanner driver for the device, builds it once and hands it out through a
 * process-wide singleton. getInstance maps an explicit BarcodeModelType, or else the product model
 * and configured scanner, to an enum constant, and that constant supplies the cached
 * BarcodeWorker. Workers follow one lifecycle: init claims the scanner handle and powers or
 * connects the module, prepareScan and stopScan bracket each scan, readBarcode blocks for the
 * result, and uninit releases everything. Serial-port scanners share AbstractBarcodeWorker, which
 * queues raw chunks from a Transceiver. The Zebra SE4710 worker instead receives replies and
 * decoded barcodes through a system API listener and picks up a decode image from a file.
 */
package com.ralvivan;

import android.os.SystemClock;

import com.ralvivan.BarcodePowerDownDelay.BarcodePowerDownClientFacade;
import com.ralvivan.support.openapi.StBarcodeScanner.BarcodeScannerModel;
import com.ralvivan.support.openapi.StBarcodeScanner.BarcodeScannerModelK.BsmkBarcode;
import com.ralvivan.support.util.SenterLog;
import com.ralvivan.support.util.SerialCommandProcessor;
import com.ralvivan.support.util.SerialCommandProcessor.ByteUtils;
import com.ralvivan.support.util.SerialCommandProcessor.ByteUtils.ByteBuilder;
import com.ralvivan.support.util.SerialCommandProcessor.Logs;
import com.ralvivan.support.util.SerialCommandProcessor.Transceiver;
import com.ralvivan.support.util.ShellUtil;
import com.ralvivan.system.barcode.scanner.zebra.BarcodeZebraSE4710SystemApiProxy;
import com.ralvivan.system.barcode.scanner.zebra.BarcodeZebraSE4710SystemApiProxy.OnNewBarcodeScannedListenerForSystemApiProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public final class BarcodeModel {
    private static final String TAG = "BarcodeModelAbstract";

    /**
     * Set by the first getInstance call that resolves a type; later calls return it unchanged.
     */
    private static BarcodeModel instance;

    /**
     * Only the first successful call decides the worker: after that the argument is ignored. With
     * a null argument the type comes from the device model. If DeviceManager reports no model,
     * nothing is built and null is returned, so a later call can still try again. Synchronized so
     * that two threads cannot each build an instance.
     */
    public static final synchronized BarcodeModel getInstance(BarcodeModelType barcodeModelType) {
        if (instance != null)
            return instance;
        if (null != barcodeModelType)
            instance = new BarcodeModel(barcodeModelType);
        else {
            DeviceManager.ProductModel model = DeviceManager.getInstance().getModel();
            if (model != null)
                switch (model) {
                    // ST917 maps the configured scanner to its own type, and any scanner not
                    // listed falls back to CompatibleTrigPin.
                    case ST917:
                        HardwareConfiguration.BarcodeModel barcodeModel = HardwareConfiguration.getInstance().getBarcodeModel();
                        if (SenterLog.isEnabled())
                            SenterLog.warn(TAG, "st908barcodeModel:", barcodeModel);
                        switch (HardwareConfiguration.getInstance().getBarcodeModel()) {
                            case MotorolaSE655:
                                instance = new BarcodeModel(BarcodeModelType.MotorolaSE655);
                                break;
                            case MotorolaSE955:
                                instance = new BarcodeModel(BarcodeModelType.MotorolaSE955);
                                break;
                            case HoneywellN4313:
                                instance = new BarcodeModel(BarcodeModelType.HoneywellN4313);
                                break;
                            case NewLandEm3070:
                                instance = new BarcodeModel(BarcodeModelType.NewLandEm3070);
                                break;
                            case NewLandEm3096:
                                instance = new BarcodeModel(BarcodeModelType.NewLandEm3096);
                                break;
                            case MindeouE966:
                                instance = new BarcodeModel(BarcodeModelType.MindeoUe966);
                                break;
                            case ZebraEm1350:
                                instance = new BarcodeModel(BarcodeModelType.ZebraEm1350);
                                break;
                            default:
                                instance = new BarcodeModel(BarcodeModelType.CompatibleTrigPin);
                                break;
                        }
                        break;
                    // ST908 supports a different set of scanners, and an unlisted one gets
                    // St908NoSelected, whose reads return fixed bytes.
                    case ST908:
                        HardwareConfiguration.BarcodeModel st908barcodeModel = HardwareConfiguration.getInstance().getBarcodeModel();
                        if (SenterLog.isEnabled())
                            SenterLog.warn(TAG, "st908barcodeModel:", st908barcodeModel);
                        switch (HardwareConfiguration.getInstance().getBarcodeModel()) {
                            case MotorolaSE955:
                                instance = new BarcodeModel(BarcodeModelType.MotorolaSE955);
                                break;
                            case HoneywellN4313:
                                instance = new BarcodeModel(BarcodeModelType.HoneywellN4313);
                                break;
                            case NewLandEm3096:
                                instance = new BarcodeModel(BarcodeModelType.NewLandEm3096);
                                break;
                            case ZebraEm1350:
                                instance = new BarcodeModel(BarcodeModelType.ZebraEm1350);
                                break;
                            case HoneywellN3680:
                                instance = new BarcodeModel(BarcodeModelType.HoneywellN3680);
                                break;
                            case ZebraSE4710:
                                instance = new BarcodeModel(BarcodeModelType.Zebra4710);
                                break;
                            default:
                                instance = new BarcodeModel(BarcodeModelType.St908NoSelected);
                                break;
                        }

                        break;
                    // These models have no scanner choice and always use the trigger-pin worker.
                    case ST306B:
                    case ST307:
                    case ST327:
                    case ST907:
                    case ST317:
                        instance = new BarcodeModel(BarcodeModelType.CompatibleTrigPin);
                        break;

                    // A product model outside the cases above is not supported and fails at once.
                    default:
                        throw new IllegalStateException();
                }
        }
        return instance;
    }

    private final BarcodeWorker worker;

    /**
     * The worker comes from the enum constant's cache, so two BarcodeModel objects built from the
     * same type would share one worker.
     */
    private BarcodeModel(BarcodeModelType barcodeModelType) {
        super();
        if (barcodeModelType == null)
            throw new IllegalArgumentException();
        this.worker = barcodeModelType.createWorker();
    }

    public synchronized BarcodeWorker getWorker() {
        return worker;
    }

    /**
     * Contract every scanner driver follows. Call init first and stop when it returns false. Each
     * scan is then prepareScan, readBarcode (null when the timeout passes with no data) and
     * stopScan. uninit ends the session. The Zebra worker throws IllegalStateException if
     * prepareScan or stopScan comes before a successful init.
     */
    public interface BarcodeWorker {

        boolean init() throws InterruptedException;

        void clearQueue();

        void prepareScan();

        int getReadTimeout();

        int getInterval();

        BarcodeData readBarcode() throws InterruptedException;

        void stopScan();

        void uninit();

        InitState getState();

        BarcodeScannerModel getScannerModel();

        BarcodeParams getParams();

        /**
         * Mutable timing settings in milliseconds, read live by the serial workers on their next
         * scan or init.
         */
        interface BarcodeParams {

            int getInterval();

            void setInterval(int interval);

            int getReadTimeout();

            void setReadTimeout(int readTimeout);

            int getInitDelay();

            void setInitDelay(int initDelay);

        }

    }

    /**
     * The serial workers pass through Initing and Uniniting while init and uninit run. The Zebra
     * worker only ever reports Inited or Uninited.
     */
    public enum InitState {
        Initing, Inited, Uniniting, Uninited
    }

    /**
     * Each constant owns a factory for its worker and caches the result in cachedWorker. Most
     * constants pass a ready AbstractBarcodeWorker, so those workers, and the Transceivers in
     * their field initializers, are built when the enum class loads. Zebra4710 passes a Callable
     * instead, so its worker and its system proxy are built only when createWorker runs.
     */
    public enum BarcodeModelType {
        /**
         * Arguments are initDelay, readTimeout and interval in milliseconds: for example 400 ms of
         * power-up wait, 3000 ms to wait for a barcode, and at least 75 ms between the last
         * received data and the next scan.
         */
        CompatibleTrigPin(new AbstractBarcodeWorker(400, 3000, 75) {}),
        BarcodeScannerModelH(new AbstractBarcodeWorker(10000, 3000, 75) {}),
        BarcodeScannerModelJ(new AbstractBarcodeWorker(1600, 3000, 75) {}),
        /**
         * Reports no scanner model at all, rather than falling back to Unknown.
         */
        Test(new AbstractBarcodeWorker(100, 3000, 75) {
            @Override
            public BarcodeScannerModel getScannerModel() {
                return null;
            }
        }),
        MotorolaSE655(new AbstractBarcodeWorker(0, 3000, 70) {}),
        MotorolaSE955(new AbstractBarcodeWorker(7, 3000, 2) {}),
        ZebraEm1350(new AbstractBarcodeWorker(110, 3000, 2) {}),

        /**
         * Built through a Callable so that ZebraSE4710Worker, which takes the system proxy in its
         * constructor, is only created when this type is chosen.
         */
        Zebra4710(new Callable() {
            public BarcodeWorker newZebraWorker() {
                return new ZebraSE4710Worker(3, 3000, 5);
            }

            @Override
            public Object call() {
                return newZebraWorker();
            }

        }),
        HoneywellN4313(new AbstractBarcodeWorker(285, 3000, 3) {}),
        HoneywellN3680(new AbstractBarcodeWorker(3, 3000, 5) {}),
        /**
         * Waits an extra 5 ms after the base stopScan has stopped the UART.
         */
        NewLandEm3096(new AbstractBarcodeWorker(3, 3000, 3) {
            @Override
            public void stopScan() {
                super.stopScan();
                SystemClock.sleep(5L);
            }
        }),
        NewLandEm3070(new AbstractBarcodeWorker(400, 3000, 75) {
            @Override
            public void stopScan() {
                super.stopScan();
                SystemClock.sleep(5L);
            }
        }),
        MindeoUe966(new AbstractBarcodeWorker(400, 3000, 75) {}),

        // no scanner selected: hands out a fixed placeholder barcode once a scan was requested
        St908NoSelected(new AbstractBarcodeWorker(2, 3000, 2) {
            // Set by prepareScan and read by readBarcode on another thread, so every access goes
            // through a synchronized method.
            private boolean prepared = false;

            // Reads and resets the flag in one locked step, so one prepareScan yields exactly one
            // barcode even if readBarcode is called again.
            private synchronized boolean consumePrepared() {
                final boolean wasPrepared = prepared;
                prepared = false;
                return wasPrepared;
            }

            @Override
            public synchronized void prepareScan() {
                prepared = true;
            }

            // Blocks without a timeout, checking once a second, until a scan has been requested.
            // It only returns early by throwing InterruptedException.
            @Override
            public BarcodeData readBarcode() throws InterruptedException {
                while (!consumePrepared()) {
                    Thread.sleep(1000L);
                }
                return BarcodeData.BarcodeDataFactory.fromBytes("0000000".getBytes());
            }

            // Clears a pending request, so a scan that was stopped before it was read produces
            // nothing.
            @Override
            public synchronized void stopScan() {
                prepared = false;
            }
        }),

        ;

        /**
         * Called at most once per constant, through createWorker.
         */
        private final Callable<BarcodeWorker> workerFactory;
        /**
         * Also read by AbstractBarcodeWorker.getScannerModel to find which constant owns a worker,
         * so it stays null until createWorker has run.
         */
        private BarcodeWorker cachedWorker;

        /**
         * Wraps an already built worker in a Callable that returns that same object.
         */
        BarcodeModelType(final BarcodeWorker worker) {
            this(new Callable() {
                public BarcodeWorker supplyWorker() {
                    return worker;
                }

                @Override
                public Object call() {
                    return supplyWorker();
                }
            });
        }

        BarcodeModelType(Callable<BarcodeWorker> workerFactory) {
            this.workerFactory = workerFactory;
        }

        /**
         * Only models H and J have a matching type; any other model, and null, give null.
         */
        public static final BarcodeModelType fromScannerModel(BarcodeScannerModel barcodeScannerModel) {
            BarcodeModelType result = null;
            if (barcodeScannerModel != null)
                switch (barcodeScannerModel) {
                    case BarcodeScannerModelH:
                        result = BarcodeModelType.BarcodeScannerModelH;
                        break;
                    case BarcodeScannerModelJ:
                        result = BarcodeModelType.BarcodeScannerModelJ;
                        break;
                }
            return result;
        }

        /**
         * Builds the worker on first use and returns the same object afterwards. Any exception
         * from the factory is printed and turned into IllegalStateException. It is not
         * synchronized, and its only caller here is the constructor reached from the synchronized
         * getInstance.
         */
        private BarcodeWorker createWorker() {
            if (cachedWorker == null)
                try {
                    cachedWorker = workerFactory.call();
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new IllegalStateException();
                }
            return cachedWorker;
        }

        /**
         * The reverse of fromScannerModel: every other constant gives null.
         */
        public final BarcodeScannerModel toScannerModel() {
            BarcodeScannerModel result = null;
            switch (this) {
                case BarcodeScannerModelH:
                    result = BarcodeScannerModel.BarcodeScannerModelH;
                    break;
                case BarcodeScannerModelJ:
                    result = BarcodeScannerModel.BarcodeScannerModelJ;
                    break;
            }
            return result;
        }

        /**
         * Drives an SE4710 through BarcodeZebraSE4710SystemApiProxy instead of a serial port. The
         * proxy calls scanListener, which sorts events by code: parameter replies go to
         * packetQueue for setParam, and decoded barcodes go to barcodeQueue for readBarcode. The
         * decode image is taken from a fixed file when each barcode arrives.
         */
        public static final class ZebraSE4710Worker implements BarcodeWorker {

            private static final String TAG = "BarcodeScannerModuleWorkerZebraSE4710";
            private final BarcodeZebraSE4710SystemApiProxy proxy;
            private final OnNewBarcodeScannedListenerForSystemApiProxy scanListener;
            /**
             * Fair and bounded at 1000 entries. The listener uses add, which throws
             * IllegalStateException once the queue is full.
             */
            private final ArrayBlockingQueue<ZebraBarcodeResult> barcodeQueue;
            /**
             * Holds only code-670 replies, consumed one at a time by setParam.
             */
            private final ArrayBlockingQueue<ReceivedPacket> packetQueue;

            protected int initDelay;
            protected int readTimeout;
            protected int interval;

            /**
             * initialized starts false, so barcode events are ignored until init succeeds.
             */
            ZebraSE4710Worker(int initDelay, int readTimeout, int interval) {
                proxy = BarcodeZebraSE4710SystemApiProxy.getInstance();
                initialized = false;
                barcodeQueue = new ArrayBlockingQueue<ZebraBarcodeResult>(1000, true);
                packetQueue = new ArrayBlockingQueue<ReceivedPacket>(1000, true);
                scanListener = new OnNewBarcodeScannedListenerForSystemApiProxy() {

                    protected void onNewBarcodeScanned(int arg0, byte[] bs) {
                        if (SenterLog.isEnabled())
                            SenterLog.verbose(TAG, "onNewBarcodeScanned:arg0:" + arg0);
                        if (SenterLog.isEnabled())
                            SenterLog.verbose(TAG, "onNewBarcodeScanned:img exists:" + ScanImageFile.imageExists());
                        if (SenterLog.isEnabled())
                            SenterLog.verbose(TAG, "onNewBarcodeScanned:bs:" + new String(bs));
                        // The event codes are numbers from the proxy. Codes other than the three
                        // handled here are only logged above.
                        switch (arg0) {
                            // reply to a parameter request, awaited by setParam
                            case 670:
                                // Any image file left at this point is deleted so that it is not
                                // attached to the next decoded barcode.
                                if (ScanImageFile.imageExists())
                                    ScanImageFile.clearImage();
                                packetQueue.add(new ReceivedPacket(arg0, bs));
                                break;
                            // decoded barcode, with the image the scanner may have written
                            case 680:
                                // Barcodes that arrive after uninit, or before init finishes, are
                                // dropped. readImage also empties the image file, so each image
                                // goes with at most one barcode.
                                if (initialized)
                                    barcodeQueue.add(new ZebraBarcodeResult(bs, ScanImageFile.readImage()));
                                break;
                            case 260:
                                if (SenterLog.isEnabled())
                                    SenterLog.debug(TAG, "260:" + new String(bs));
                                break;
                        }
                    }

                };

                this.initDelay = initDelay;
                this.readTimeout = readTimeout;
                this.interval = interval;
            }

            /**
             * Throws if already initialized. It returns false without touching the proxy when
             * another module holds a conflicting claim on the scanner handle, and it logs each
             * conflicting module.
             */
            @Override
            public synchronized boolean init() {
                if (SenterLog.isEnabled())
                    SenterLog.verbose(TAG, "init:begian");
                if (initialized)
                    throw new IllegalStateException();
                Set<DeviceManager.ModuleType> conflicts = DeviceManager.getInstance().getBarcodeScannerHandle().obtainOrCollision();
                boolean result = false;
                if (conflicts.size() != 0) {
                    Iterator<DeviceManager.ModuleType> iterator = conflicts.iterator();
                    while (iterator.hasNext()) {
                        DeviceManager.ModuleType moduleType = (DeviceManager.ModuleType) iterator.next();
                        SenterLog.info(TAG, "冲突的功能为：" + moduleType);
                    }
                    result = false;
                } else {
                    SenterLog.info(TAG, "冲突的功能 没有被发现");
                    // Any pending delayed power-down is cancelled before the proxy starts the
                    // module.
                    BarcodePowerDownClientFacade.getInstance().cancelDelayAndQueryPowerOn();
                    result = proxy.init();
                    initialized = result;
                    if (result) {
                        // Barcodes left from an earlier session are dropped before the listener is
                        // attached.
                        barcodeQueue.clear();
                        proxy.setStatusChangeListener(scanListener);
                        ScanImageFile.clearImage();
                    } else
                        DeviceManager.getInstance().getBarcodeScannerHandle().relinquish();
                    if (SenterLog.isEnabled())
                        SenterLog.verbose(TAG, "init:over");
                }
                return result;
            }

            /**
             * Sends one parameter write and waits up to 1000 ms for the proxy's reply. It returns
             * true only for a code-670 reply whose text contains "SETPARAM SUCCESS", in any letter
             * case. A timeout, an interrupt or any other reply gives false. It must follow a
             * successful init, or it throws.
             */
            public synchronized boolean setParam(int n, int n2) {
                if (SenterLog.isEnabled())
                    SenterLog.verbose(TAG, "init:begian");
                if (!initialized) {
                    throw new IllegalStateException();
                }
                // Clears older replies first, so that the poll below can only match the reply to
                // this request.
                packetQueue.clear();
                proxy.setParam(n, n2);
                ReceivedPacket receivedPacket = null;
                try {
                    receivedPacket = packetQueue.poll(1000, TimeUnit.MILLISECONDS);
                    if (receivedPacket == null) {
                        return false;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // The interrupt flag is set again so that callers further up still see the
                    // interrupt.
                    Thread.currentThread().interrupt();
                    return false;
                }
                if (receivedPacket.type != 670) {
                    return false;
                } else if (new String(receivedPacket.data).toUpperCase().contains("SETPARAM SUCCESS")) {
                    if (SenterLog.isEnabled())
                        SenterLog.verbose(TAG, "setParameter: item:" + n + " value:" + n2);
                    if (SenterLog.isEnabled())
                        SenterLog.verbose(TAG, "init:over");
                    return true;
                } else {
                    return false;
                }
            }

            /**
             * Drops decoded barcodes that have not been read yet.
             */
            @Override
            public synchronized void clearQueue() {
                barcodeQueue.clear();
            }

            /**
             * Asks the proxy to start decoding. The result arrives later through the listener, not
             * from this call.
             */
            @Override
            public synchronized void prepareScan() {
                if (SenterLog.isEnabled())
                    SenterLog.verbose(TAG, "startScan:begain");
                if (!initialized) {
                    throw new IllegalStateException();
                }
                proxy.startScan(0);
                if (SenterLog.isEnabled())
                    SenterLog.verbose(TAG, "startScan:over");
            }

            @Override
            public int getReadTimeout() {
                return readTimeout;
            }

            @Override
            public int getInterval() {
                return interval;
            }

            /**
             * This worker has no adjustable parameters, so callers must handle null here.
             */
            @Override
            public BarcodeParams getParams() {
                return null;
            }

            /**
             * Waits a fixed 3000 ms through pollBarcode, and returns null when no barcode arrives
             * in that time.
             */
            @Override
            public BarcodeData readBarcode() throws InterruptedException {
                return pollBarcode();
            }

            @Override
            public synchronized void stopScan() {
                if (SenterLog.isEnabled())
                    SenterLog.verbose(TAG, "untrig:begain");
                if (!initialized) {
                    throw new IllegalStateException();
                }
                proxy.stopScan();
                if (SenterLog.isEnabled())
                    SenterLog.verbose(TAG, "untrig:over");
            }

            /**
             * Does nothing if not initialized. Otherwise it stops decoding, arms the delayed
             * power-down before the proxy shuts down, clears the image file and gives the scanner
             * handle back.
             */
            @Override
            public synchronized void uninit() {
                if (SenterLog.isEnabled())
                    SenterLog.verbose(TAG, "uninit:begain");
                if (initialized) {
                    proxy.stopScan();
                    BarcodePowerDownClientFacade.getInstance().notifyPowerDownDelay();
                    proxy.uninit();
                    initialized = false;
                    ScanImageFile.clearImage();
                    DeviceManager.getInstance().getBarcodeScannerHandle().relinquish();
                    if (SenterLog.isEnabled())
                        SenterLog.verbose(TAG, "uninit:over");
                }
            }

            @Override
            public InitState getState() {
                return initialized ? InitState.Inited : InitState.Uninited;
            }

            @Override
            public BarcodeScannerModel getScannerModel() {
                return BarcodeScannerModel.BarcodeScannerModelK;
            }

            /**
             * Written only inside synchronized methods, but read by the listener and getState
             * without the lock.
             */
            private boolean initialized;

            public ZebraBarcodeResult pollBarcode() throws InterruptedException {
                ZebraBarcodeResult receivedData = barcodeQueue.poll(3000, TimeUnit.MILLISECONDS);
                if (receivedData != null && SenterLog.isEnabled())
                    SenterLog.verbose(TAG, "mReceivedData.poll:" + receivedData);
                return receivedData;
            }

            /**
             * A decoded barcode with the optional image read at decode time. Both getters return
             * copies, so callers cannot change the stored arrays.
             */
            public static final class ZebraBarcodeResult extends BsmkBarcode implements BarcodeData {
                private final byte[] barcodeBytes;
                private final byte[] decodedImage;

                public ZebraBarcodeResult(final byte[] barcodeBytes, final byte[] decodedImage) {
                    super();
                    this.barcodeBytes = barcodeBytes;
                    this.decodedImage = decodedImage;
                }

                @Override
                public byte[] getBytes() {
                    return barcodeBytes == null ? null : barcodeBytes.clone();
                }

                @Override
                public byte[] getBarcodeBytes() {
                    return getBytes();
                }

                @Override
                public byte[] getDecodedImage() {
                    return decodedImage == null ? null : decodedImage.clone();
                }

                @Override
                public boolean isDecodedImageAttached() {
                    return decodedImage != null;
                }

                @Override
                public String toString() {
                    return "BarcodeZebraSE4710: "
                            + " barcodeBytes:" + ByteUtils.toHexString(getBytes())
                            + " isDecodedImageAttached:" + isDecodedImageAttached();
                }

            }

            /**
             * Access to the file where the decode image is expected. readImage empties the file
             * after each read, so an image is handed out at most once.
             */
            private static final class ScanImageFile {
                private static final String IMAGE_PATH = "/data/xt_img.jpg";

                // empties the image file so the next scan does not pick up an old image
                public static void clearImage() {
                    File file = new File(IMAGE_PATH);
                    // A missing or already empty file needs no work.
                    if (file.exists() && file.length() != 0) {
                        if (SenterLog.isEnabled())
                            ShellUtil.run("cp /data/xt_img.jpg /data/xt_img2.jpg ");
                        FileOutputStream outputStream = null;
                        try {
                            // Opening a FileOutputStream without append truncates the file to zero
                            // length, which is what clearing means here.
                            outputStream = new FileOutputStream(IMAGE_PATH);
                            outputStream.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If truncating fails, the file is removed with a shell command
                            // instead.
                            ShellUtil.run("rm /data/xt_img.jpg");
                        }
                    }
                }

                public static boolean imageExists() {
                    return new File(IMAGE_PATH).exists();
                }

                /**
                 * Returns the whole file as bytes, or null when the file is missing, empty,
                 * shorter than its reported length, or unreadable. For a 20000-byte file the loop
                 * keeps reading until 20000 bytes are filled.
                 */
                public static byte[] readImage() {
                    File file = new File(IMAGE_PATH);
                    byte[] image = null;
                    if (file.exists() && file.length() != 0) {
                        image = new byte[(int) file.length()];
                        if (SenterLog.isEnabled())
                            SenterLog.warn(TAG, "BarcodeZebraSE4710:DecodedImg:fileLength:" + image.length);
                        InputStream inputStream = null;
                        try {
                            inputStream = new FileInputStream(file);
                            int readed = 0;
                            do {
                                final int size = inputStream.read(image, readed, image.length - readed);
                                // End of stream before the buffer is full means the file shrank
                                // while it was being read, so no partial image is returned.
                                if (size < 0) {
                                    if (SenterLog.isEnabled())
                                        SenterLog.warn(TAG, "读取图片时中检测到截断情况");
                                    image = null;
                                    return image;
                                }
                                readed += size;
                            } while (readed != image.length);
                            if (SenterLog.isEnabled())
                                SenterLog.warn(TAG, "读取图片完成，长度:" + readed);
                            return image;
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            image = null;
                            return image;
                        } catch (IOException e) {
                            e.printStackTrace();
                            image = null;
                            return image;
                        } finally {
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Runs on every path, including the early returns, so even a failed
                            // read leaves the file empty.
                            clearImage();
                        }
                    }
                    return image;
                }
            }

            /**
             * One proxy event held for setParam: its code and raw bytes, with no copy made.
             */
            private static final class ReceivedPacket {
                private final int type;
                private final byte[] data;

                public ReceivedPacket(int arg, byte[] bs) {
                    type = arg;
                    data = bs;
                }
            }

        }

        /**
         * Base for the serial-port scanners. A Transceiver listener pushes each non-trivial chunk
         * into receiveQueue and stamps lastReceiveTime. readBarcode drains the queue, while
         * prepareScan and stopScan only switch the handle's UART. Subclasses above just pick the
         * timing values, and some extend stopScan.
         */
        public static abstract class AbstractBarcodeWorker implements BarcodeWorker {

            /**
             * Reads and writes go straight to the enclosing worker's fields, so changes apply from
             * the next scan or init.
             */
            public class ParamsAccessor implements BarcodeParams {

                @Override
                public int getInterval() {
                    return interval;
                }

                @Override
                public void setInterval(int interval) {
                    AbstractBarcodeWorker.this.interval = interval;
                }

                @Override
                public int getReadTimeout() {
                    return readTimeout;
                }

                @Override
                public void setReadTimeout(int readTimeout) {
                    AbstractBarcodeWorker.this.readTimeout = readTimeout;
                }

                @Override
                public int getInitDelay() {
                    return initDelay;
                }

                @Override
                public void setInitDelay(int initDelay) {
                    AbstractBarcodeWorker.this.initDelay = initDelay;
                }
            }

            private final ParamsAccessor params = new ParamsAccessor();
            protected int initDelay;

            protected int readTimeout;

            protected int interval;

            /**
             * Private, so workers can only be made inside this enum, as the anonymous subclasses
             * of the constants above.
             */
            private AbstractBarcodeWorker(final int initDelay, final int readTimeout, final int interval) {
                super();
                this.initDelay = initDelay;
                this.readTimeout = readTimeout;
                this.interval = interval;
            }

            /**
             * Built in the field initializer from the scanner handle's port path and baud rate at
             * the moment the worker is constructed. A later change to the handle's port does not
             * reach this worker.
             */
            private SerialCommandProcessor.Transceiver transceiver = Transceiver.createWithId(5L, DeviceManager.getInstance().getBarcodeScannerHandle().getPortPath(), DeviceManager.getInstance()
                    .getBarcodeScannerHandle().getBaudRate());

            private InitState state = InitState.Uninited;

            /**
             * SystemClock.elapsedRealtime of the last accepted chunk. While it is 0 the gap in
             * prepareScan is huge, so the first scan never waits.
             */
            private long lastReceiveTime = 0;

            /**
             * Fair and bounded at 1000 chunks. The listener uses offer, so chunks that arrive when
             * the queue is full are dropped silently.
             */
            private final ArrayBlockingQueue<byte[]> receiveQueue = new ArrayBlockingQueue<byte[]>(1000, true);

            /**
             * Must start from Uninited, or it throws. It returns false with the state unchanged
             * when the scanner handle is already claimed by a conflicting module. On an
             * IOException, a false result, or an InterruptedException during the wait, the finally
             * block stops the transceiver, powers the module off, gives the handle back and resets
             * the state.
             */
            @Override
            public synchronized boolean init() throws InterruptedException {

                if (this.getState() != InitState.Uninited) {
                    if (SenterLog.isEnabled())
                        SenterLog.error(TAG, "init:State", this.getState());
                    throw new IllegalStateException();
                }

                if (SenterLog.isEnabled())
                    SenterLog.error(TAG, "init");

                // stays true when the scanner had already been powered on
                boolean result = true;

                if (DeviceManager.getInstance().getBarcodeScannerHandle().obtainOrCollision().size() != 0)
                    return false;

                // True means a delayed power-down was still pending, so the module never lost
                // power and waitPowerOn can be skipped. Null or false means it must boot.
                Boolean poweredOn = BarcodePowerDownClientFacade.getInstance().cancelDelayAndQueryPowerOn();
                // Power is switched on in both cases.
                DeviceManager.getInstance().getBarcodeScannerHandle().powerOn();
                if (poweredOn != null && poweredOn) {
                    if (SenterLog.isEnabled())
                        SenterLog.verbose(TAG, "init:had been powered On");
                } else if (SenterLog.isEnabled())
                    SenterLog.verbose(TAG, "init:powered On");

                state = InitState.Initing;

                // Chunks from an earlier session are dropped before the new listener attaches.
                receiveQueue.clear();
                boolean error = true;
                try {

                    transceiver.setDataListener(new Transceiver.DataListener() {

                        @Override
                        public void onData(final byte[] data) {
                            // a single zero byte is not a reply
                            if (data != null && data.length != 0) {
                                if (!(data.length == 1 && data[0] == 0)) {
                                    lastReceiveTime = SystemClock.elapsedRealtime();
                                    if (Logs.BytesLog.isEnabled())
                                        Logs.BytesLog.logVerboseBytes(TAG, "收到串口来的回复：[" + data.length + "]", data);
                                    // The listener runs on the transceiver's thread, so it only
                                    // queues the data. Callers read it through pollData.
                                    receiveQueue.offer(data);
                                }
                            }
                        }
                    });

                    if (SenterLog.isEnabled())
                        SenterLog.verbose(TAG, "init:Transceiver.startWork pre");
                    transceiver.start();
                    if (SenterLog.isEnabled())
                        SenterLog.verbose(TAG, "init:Transceiver.startWork post");
                    // Only a fresh power-on waits initDelay for the module to start.
                    if (poweredOn == null || !poweredOn) {
                        result = waitPowerOn();
                    }
                    if (SenterLog.isEnabled())
                        SenterLog.verbose(TAG, "init:WaitingAvalibleAfterPowerOn");

                    // Reached only if nothing above threw. Together with result, this decides in
                    // the finally block whether init rolls back.
                    error = false;
                } catch (final IOException e) {
                    e.printStackTrace();
                    result = false;
                    error = true;
                } finally {
                    if (error || result == false) {
                        transceiver.stop();
                        state = InitState.Uninited;
                        DeviceManager.getInstance().getBarcodeScannerHandle().powerOff();
                        DeviceManager.getInstance().getBarcodeScannerHandle().relinquish();
                    } else {
                        state = InitState.Inited;
                    }
                }
                if (SenterLog.isEnabled())
                    SenterLog.verbose(TAG, "init:return:" + result);
                return result;
            }

            /**
             * Sleeps initDelay milliseconds and then drops whatever the module sent while
             * starting, so that bytes sent during start-up are not returned by readBarcode. It
             * always returns true.
             */
            protected final boolean waitPowerOn()
                    throws InterruptedException {
                Thread.sleep(initDelay);
                receiveQueue.clear();
                return true;
            }

            @Override
            public final synchronized void clearQueue() {
                receiveQueue.clear();
            }

            /**
             * Enforces the minimum interval after the last received data. With interval 75 and
             * data received 30 ms ago, it sleeps 45 ms and then enables the UART.
             */
            @Override
            public synchronized void prepareScan() {
                final long sinceLastReceived = SystemClock.elapsedRealtime() - lastReceiveTime;
                final long toSleep = getInterval() - sinceLastReceived;
                if (toSleep > 0)
                    SystemClock.sleep(toSleep);
                DeviceManager.getInstance().getBarcodeScannerHandle().startUart();
            }

            @Override
            public final int getReadTimeout() {
                return readTimeout;
            }

            @Override
            public final int getInterval() {
                return interval;
            }

            @Override
            public BarcodeParams getParams() {
                return getParamsAccessor();
            }

            /**
             * Waits readTimeout for the first chunk and returns null if none comes. On ST917 and
             * ST908 a chunk of 34 or more bytes is taken as one piece of a longer barcode. Further
             * chunks are appended until one shorter than 34 arrives or the gap times out. A
             * 34-byte chunk followed by a 10-byte chunk gives one 44-byte result.
             */
            @Override
            public BarcodeData readBarcode() throws InterruptedException {

                byte[] incoming = pollData(readTimeout);
                if (incoming == null)
                    return null;
                else
                    switch (DeviceManager.getInstance().getModel()) {
                        case ST917:
                            if (incoming.length < 34)
                                return BarcodeData.BarcodeDataFactory.fromBytes(incoming);
                            else {
                                final ByteBuilder byteBuilder = ByteUtils.newByteBuilder();
                                byteBuilder.append(incoming);
                                // ST917 waits up to 60 ms for each further chunk. A gap any longer
                                // ends the barcode with what has been gathered so far.
                                while ((incoming = pollData(60)) != null) {
                                    if (incoming.length < 34) {
                                        byteBuilder.append(incoming);
                                        break;
                                    } else
                                        byteBuilder.append(incoming);
                                }
                                return BarcodeData.BarcodeDataFactory.fromBytes(byteBuilder.toByteArray());
                            }
                        case ST908:
                            if (incoming.length < 34)// 判断第一次获取的byte[]是否满足条号信息要求。
                                return BarcodeData.BarcodeDataFactory.fromBytes(incoming);
                            else { // 不满足情况下，开始获取余下片段的条号。
                                final ByteBuilder byteBuilder = ByteUtils.newByteBuilder();
                                byteBuilder.append(incoming);
                                // ST908 allows up to 200 ms between chunks.
                                while ((incoming = pollData(200)) != null) {
                                    if (incoming.length < 34) {
                                        byteBuilder.append(incoming);
                                        break;
                                    } else
                                        byteBuilder.append(incoming);
                                }
                                return BarcodeData.BarcodeDataFactory.fromBytes(byteBuilder.toByteArray());
                            }
                        // Other models return the first chunk as it is, without joining.
                        default:
                            return BarcodeData.BarcodeDataFactory.fromBytes(incoming);
                    }
            }

            /**
             * Only the UART is stopped, and the session stays open until uninit.
             */
            @Override
            public synchronized void stopScan() {
                DeviceManager.getInstance().getBarcodeScannerHandle().stopUart();
            }

            /**
             * Does nothing if already Uninited. The transceiver is stopped before the power
             * decision, so no chunk arrives while the module powers down.
             */
            @Override
            public synchronized void uninit() {
                if (SenterLog.isEnabled())
                    SenterLog.error(TAG, "uninit");

                if (this.state == InitState.Uninited)
                    return;

                // Visible through getState while the teardown runs.
                this.state = InitState.Uniniting;

                receiveQueue.clear();
                transceiver.stop();
                // The resource is released here only when notifyPowerDownDelay returns false.
                if (!BarcodePowerDownClientFacade.getInstance().notifyPowerDownDelay())
                    DeviceManager.getInstance().getBarcodeScannerHandle().powerOff();
                // The handle is given back even when power stays on for the delayed power-down.
                DeviceManager.getInstance().getBarcodeScannerHandle().relinquish();
                this.state = InitState.Uninited;
            }

            @Override
            public InitState getState() {
                return state;
            }

            /**
             * cachedWorker is set only by createWorker, so a worker that has not been handed out
             * yet also reports Unknown.
             */
            @Override
            public BarcodeScannerModel getScannerModel() {
                // the model of the type that owns this worker; types without one are Unknown
                for (BarcodeModelType type : BarcodeModelType.values())
                    if (type.cachedWorker == this && type.toScannerModel() != null)
                        return type.toScannerModel();
                return BarcodeScannerModel.BarcodeScannerModelUnknown;
            }

            /**
             * Returns the next chunk, or null after timeoutInMs milliseconds with no data.
             */
            private byte[] pollData(final int timeoutInMs) throws InterruptedException {
                final byte[] result = receiveQueue.poll(timeoutInMs, TimeUnit.MILLISECONDS);
                if (result != null)
                    if (SenterLog.isEnabled())
                        SenterLog.verbose(TAG, "BarcodeScanner:BarcodeScannerModuleAbstract:getDataPiece:length="
                                + (result != null ? result.length : 0));
                return result;
            }

            /**
             * Gives subclasses access to the shared port connection, for example to send commands.
             */
            protected final SerialCommandProcessor.Transceiver getTransceiver() {
                return transceiver;
            }

            public ParamsAccessor getParamsAccessor() {
                return params;
            }

        }

    }

    /**
     * A scan result as raw bytes. ZebraBarcodeResult returns copies, while fromBytes returns the
     * array it was given.
     */
    public interface BarcodeData {

        byte[] getBytes();

        public static abstract class BarcodeDataFactory {
            private BarcodeDataFactory() {
            }

            /**
             * Wraps the array without copying it, so a later change to that array shows through
             * getBytes.
             */
            public static BarcodeData fromBytes(final byte[] bytes) {
                return new BarcodeData() {
                    @Override
                    public byte[] getBytes() {
                        return bytes;
                    }
                };
            }
        }

    }
}
