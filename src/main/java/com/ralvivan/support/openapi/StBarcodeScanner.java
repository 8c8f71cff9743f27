/*
 * Wraps the device barcode scanner behind one shared instance and offers two ways to read a
 * barcode. The first is init, a listener and trigScan, with barcodes delivered asynchronously; the
 * second is scan, which blocks until one barcode arrives or about 3 seconds pass. Each operation
 * delegates to a module interface fetched once from BarcodeScannerProxy as
 * BarcodeScannerModelUnknown and then cached. init installs a private proxy listener on that
 * module. Each scanned barcode goes through the proxy, which passes it to scan's one-shot listener
 * if one is set, or else to the listener given to setOnBarcodeScannedLisener.
 */
package com.ralvivan.support.openapi;

import com.ralvivan.BarcodeScannerProxy;
import com.ralvivan.GatherProxy;
import com.ralvivan.support.util.SenterLog;
import com.ralvivan.support.util.SerialCommandProcessor;

import java.util.concurrent.atomic.AtomicReference;

/**
 * 条码扫描器实体(内置全功能)<br>
 * <p/>
 * 使用本条码头功能步骤<br>
 * (1)初始化(会清除此前设置的监听器)<br>
 * <code>boolean init()</code><br>
 * (2)设置接受条码的监听器<br>
 * <code>void setOnBarcodeScannedLisener(BsmUnknownOnNewBarcodeScannedListener lisener)</code><br>
 * (3)触发扫描<br>
 * <code>void trigScan()</code><br>
 * 此后用户可以针对此动作进行类似非阻塞的初始化操作<br>
 * (4)在等待扫描时或以后,如果用户放弃扫描，调用<br>
 * <code>void stopScan()</code><br>
 * (5)在等待扫描后或以后,如果用户放弃扫描，调用<br>
 * <code>void uninit()</code><br>
 * <p/>
 * 或者调用<br>
 * (3') <code>String scan()</code><br>
 * 此调用会阻塞当前线程(最多约3秒)<br>
 * (4')在等待扫描时或以后,如果用户放弃扫描，调用<br>
 * <code>void stopScan()</code><br>
 * 或<code>void uninit()</code><br>
 *
 * @note 仅当存在条码扫描器时可用,条码的设备接口以及成员可用性依赖于条码设备的实现，不同版本中可能存在一定差异。
 */
public final class StBarcodeScanner {

    /**
     * 条码扫描模块模式
     */
    public static enum BarcodeScannerModel {
        /**
         * The chosen value is passed to BarcodeScannerProxy.getInstance when the shared instance
         * is first created. getInstance(BarcodeScannerModel) later compares the requested value
         * with the model the proxy reports.
         */
        BarcodeScannerModelH, BarcodeScannerModelJ, BarcodeScannerModelK, BarcodeScannerModelUnknown
    }

    /**
     * 条码扫描模块模式
     */
    @Deprecated
    public static enum Module {
        /**
         * Read only by the deprecated getInstance(Module), which maps module_h to
         * BarcodeScannerModelH and module_j to BarcodeScannerModelJ.
         */
        @Deprecated module_h, @Deprecated module_j;
    }

    /**
     * 条目扫描的调用接口父类<br>
     * <p/>
     * 当用户实例监听器，同时回调得到条码字符时，将在条码扫描的线程回调<br>
     * 用户需要考虑条码的逻辑是否会阻塞很久，从而影响其使用<br>
     */
    @Deprecated
    public static abstract class BarcodeScannedLisener extends
            BarcodeScannerModelUnknown.BsmUnknownOnNewBarcodeScannedListener {

        /**
         * 当前存在此监听器实例时,条码扫描时,将回调此方法,参数为所扫描条码的字节量<br>
         *
         * @param barcodeBytes 条码字符的字节量
         */
        public abstract void onBarcodeScanned(byte[] barcodeBytes);

        /**
         * Adapts the module callback to the byte-array callback and is final, so subclasses
         * implement only onBarcodeScanned. The bytes are passed on without any line terminator
         * being stripped, unlike the string that scan returns.
         */
        @Override
        public final void onNewBarcodeScanned(
                BarcodeScannerModelUnknown.BsmUnknownBarcode arg) {
            onBarcodeScanned(arg.getBarcodeBytes());
        }

    }

    private final static String TAG = "StBarcodeScanner";

    /**
     * 共享实体
     */
    private static StBarcodeScanner mSinglton = null;

    /**
     * 自身所提供的实现
     */
    private final BarcodeScannerProxy mBase;

    /**
     * The module interface cached by the first non-null getBarcodeScannerInterfaceAs result. Later
     * calls must ask for a type that this object is an instance of, otherwise they throw
     * IllegalArgumentException.
     */
    private Object moduleApi;

    /**
     * The user listener set by setOnBarcodeScannedLisener. init resets it to null, so it has to be
     * set after init to receive barcodes.
     */
    private BarcodeScannerModelUnknown.BsmUnknownOnNewBarcodeScannedListener BsmUnknownOnNewBarcodeScannedListener;

    /**
     * Every module call in this class goes through this accessor, so the cached interface is
     * always requested as BarcodeScannerModelUnknown.
     */
    private BarcodeScannerModelUnknown barcodeScannerModelUnknown() {
        return this.getBarcodeScannerInterfaceAs(BarcodeScannerModelUnknown.class);
    }

    /**
     * init installs this as the module's listener. Each target field is read once into a local
     * before the null check, so a concurrent reset of the field to null cannot land between the
     * check and the call.
     */
    private final BarcodeScannerModelUnknown.BsmUnknownOnNewBarcodeScannedListener BsmUnknownOnNewBarcodeScannedListenerProxy = new BarcodeScannerModelUnknown.BsmUnknownOnNewBarcodeScannedListener() {
        @Override
        public void onNewBarcodeScanned(BarcodeScannerModelUnknown.BsmUnknownBarcode arg) {
            if (SenterLog.isEnabled())
                SenterLog.verbose(TAG, "BsmUnknownOnNewBarcodeScannedListenerProxy:", arg);

            // 单次扫描的监听器优先于用户设置的监听器
            final BarcodeScannerModelUnknown.BsmUnknownOnNewBarcodeScannedListener lScanOnce = BsmUnknownOnNewBarcodeScannedListenerScanOnce;
            if (lScanOnce != null) {
                if (SenterLog.isEnabled())
                    SenterLog.verbose(TAG, "BsmUnknownOnNewBarcodeScannedListenerProxy:ScanOnce", arg);
                lScanOnce.onNewBarcodeScanned(arg);
            } else {
                final BarcodeScannerModelUnknown.BsmUnknownOnNewBarcodeScannedListener l = BsmUnknownOnNewBarcodeScannedListener;
                if (l != null) {
                    if (SenterLog.isEnabled())
                        SenterLog.verbose(TAG, "BsmUnknownOnNewBarcodeScannedListenerProxy:Lisener", arg);
                    l.onNewBarcodeScanned(arg);
                }
            }
        }

    };

    /**
     * Non-null only from the moment scan() sets it until its first delivery or until scan() stops
     * waiting, whichever comes first.
     */
    private BarcodeScannerModelUnknown.BsmUnknownOnNewBarcodeScannedListener BsmUnknownOnNewBarcodeScannedListenerScanOnce;

    /**
     * 获取共享实体
     *
     * @return
     */
    public static synchronized StBarcodeScanner getInstance() {
        StBarcodeScanner retVal = null;
        // Returns null without creating anything when ApiInfo.mayUhfExits() is false. The first
        // successful call creates the instance with a null model, and later calls return that same
        // instance whatever its model.
        if (!ApiInfo.mayUhfExits()) return null;
        if (mSinglton == null) {
            StBarcodeScanner.mSinglton = new StBarcodeScanner(null);
        }
        retVal = mSinglton;
        return retVal;
    }

    /**
     * 获取条码扫描器的共享实体
     *
     * @param module
     * @return
     * @deprecated 请使用getInstance(BarcodeScannerModel barcodeScannerModel)
     */
    @Deprecated
    public static synchronized StBarcodeScanner getInstance(Module module) {
        if (!ApiInfo.mayUhfExits()) {
            return null;
        }
        if (module == null) {
            throw new IllegalArgumentException("pamrameter is null");
        }
        StBarcodeScanner retVal = null;

        // An existing instance is returned without comparing its model to module, unlike
        // getInstance(BarcodeScannerModel), which throws on a mismatch.
        if (mSinglton == null) {
            switch (module) {
                case module_h:
                    // Calls into the model overload while holding the class lock. This works
                    // because static synchronized methods share the class monitor and Java
                    // monitors are reentrant.
                    retVal = StBarcodeScanner
                            .getInstance(BarcodeScannerModel.BarcodeScannerModelH);
                    break;
                case module_j:
                    retVal = StBarcodeScanner
                            .getInstance(BarcodeScannerModel.BarcodeScannerModelJ);
                    break;
                default:
                    throw new IllegalStateException();
            }
        } else {
            retVal = mSinglton;
        }

        return retVal;
    }

    /**
     * 获取条码扫描器的共享实体<br>
     *
     * @param barcodeScannerModel
     * @return
     */
    public static synchronized StBarcodeScanner getInstance(final BarcodeScannerModel barcodeScannerModel) {
        if (!ApiInfo.mayUhfExits()) return null;
        if (barcodeScannerModel == null)
            throw new IllegalArgumentException("pamrameter is null");
        if (mSinglton == null) {
            StBarcodeScanner.mSinglton = new StBarcodeScanner(barcodeScannerModel);
        }
        // Throws when the shared instance reports another model, for example when it was first
        // created for BarcodeScannerModelH and BarcodeScannerModelJ is now requested. The check
        // runs after creation, so it also throws if the proxy reports a model other than the one
        // just requested.
        if (barcodeScannerModel != mSinglton.getBarcodeScannerModel())
            throw new IllegalArgumentException();
        return mSinglton;
    }

    private StBarcodeScanner(BarcodeScannerModel barcodeScannerModel) {
        // barcodeScannerModel is null when the instance is created through getInstance(), and it
        // is passed on to the proxy as is.
        this.mBase = BarcodeScannerProxy.getInstance(barcodeScannerModel);
    }

    /**
     * 去除条码字节中带有的终结符,如"123456\n"
     *
     * @param bytes
     * @return
     */
    private final static String pure(final byte[] bytes) {
        // Returns null for null or empty input. scan hands this null back as its failure result,
        // for example after a 3 second timeout.
        if (bytes == null || bytes.length == 0)
            return null;
        // Decodes the bytes with the platform default charset.
        String s = new String(bytes);
        // Removes at most one trailing terminator, trying \r\n before \r and \n. So "123\r\n"
        // becomes "123" and "123\n\n" becomes "123\n". A barcode of only "\r\n" yields "", which
        // scan treats as a success.
        if (s.endsWith("\r\n")) {
            s = s.substring(0, s.lastIndexOf("\r\n"));
        } else if (s.endsWith("\r")) {
            s = s.substring(0, s.lastIndexOf("\r"));
        } else if (s.endsWith("\n")) {
            s = s.substring(0, s.lastIndexOf("\n"));
        }
        return s;
    }

    /**
     * Asks the proxy for the interface of the given type and caches it in moduleApi. A null answer
     * leaves moduleApi null, so the next call asks the proxy again.
     */
    public final <BarcodeScannerModelX> BarcodeScannerModelX getBarcodeScannerInterfaceAs(final Class<BarcodeScannerModelX> barcodeScannerModelX) {
        if (barcodeScannerModelX == null)
            throw new IllegalArgumentException();
        if (moduleApi == null) {
            BarcodeScannerModelX retVal = mBase.getInterfaceAs(barcodeScannerModelX);
            moduleApi = retVal;
            return retVal;
        } else {
            if (!barcodeScannerModelX.isInstance(moduleApi))
                throw new IllegalArgumentException();
            else
                return barcodeScannerModelX.cast(moduleApi);
        }
    }

    public BarcodeScannerModel getBarcodeScannerModel() {
        return this.mBase.getModel();
    }

    /**
     * 初始化<br>
     *
     * @return
     * @throws InterruptedException
     */
    public synchronized boolean init() throws InterruptedException {
        // Clearing the user listener means a listener from an earlier session receives nothing
        // more until setOnBarcodeScannedLisener is called again.
        this.BsmUnknownOnNewBarcodeScannedListener = null;
        barcodeScannerModelUnknown().setBsmUnknownOnNewBarcodeScannedListener(BsmUnknownOnNewBarcodeScannedListenerProxy);
        // The proxy listener is installed before the module's own init runs, and it stays
        // installed even when init returns false.
        return barcodeScannerModelUnknown().init();
    }

    public synchronized boolean isInited() {
        return barcodeScannerModelUnknown().isInited();
    }

    /**
     * 扫描证条码<br>
     *
     * @return 放弃或错误导致失败返回null,成功则返回条码字符串
     * @throws InterruptedException 中断导致失败
     * @throws IllegalStateException 当存在已初始化的接口时，抛出<br>
     */
    public synchronized String scan() throws InterruptedException {
        // scan runs the whole init-to-uninit cycle itself, so it refuses to start while the module
        // is already inited.
        if (barcodeScannerModelUnknown().isInited())
            throw new IllegalStateException(
                    "this method must be called when the device is not inited");
        // A failed init returns null before any listener or trigger is set up, and no uninit is
        // called.
        if (!init())
            return null;
        // Holds the first barcode delivered. It is also the monitor for the wait below, so the
        // callback thread's set and notifyAll pair with the read and wait here.
        final AtomicReference<byte[]> valBuffer = new AtomicReference<byte[]>();
        StBarcodeScanner.this.BsmUnknownOnNewBarcodeScannedListenerScanOnce = new BarcodeScannerModelUnknown.BsmUnknownOnNewBarcodeScannedListener() {
            @Override
            public void onNewBarcodeScanned(BarcodeScannerModelUnknown.BsmUnknownBarcode arg) {
                if (SenterLog.isEnabled())
                    SenterLog.verbose(TAG, "BsmUnknownOnNewBarcodeScannedListenerScanOnce ", arg);
                // Only the first delivery is stored. The listener then clears its own field, so
                // later deliveries take the proxy's other branch.
                if (valBuffer.get() == null) {
                    synchronized (valBuffer) {
                        valBuffer.set(arg.getBarcodeBytes());
                        valBuffer.notifyAll();
                    }
                    StBarcodeScanner.this.BsmUnknownOnNewBarcodeScannedListenerScanOnce = null;
                }
            }
        };

        byte[] barcodeBytes = null;
        try {
        // The trigger is sent only after the one-shot listener is in place, so a barcode that
        // arrives at once is not lost.
        barcodeScannerModelUnknown().trigScan();
        synchronized (valBuffer) {
            // The value is read again under the lock before waiting, because the callback may
            // already have stored it; otherwise the wait would run the full timeout.
            barcodeBytes = valBuffer.get();
            if (barcodeBytes == null) {
                // Waits at most 3000 ms. On timeout barcodeBytes stays null, and pure turns that
                // into a null result.
                valBuffer.wait(3000);
                barcodeBytes = valBuffer.get();
            }
        }
        } catch (InterruptedException e) {
            // On interruption the scanner is stopped and released before the exception is
            // rethrown, so the caller is not left with an inited module.
            stopScan();
            uninit();
            throw e;
        } finally {
            // Cleared on every path, so a barcode arriving after the wait ends is not written into
            // this call's buffer.
            StBarcodeScanner.this.BsmUnknownOnNewBarcodeScannedListenerScanOnce = null;
        }
        SerialCommandProcessor.Logs.BytesLog.logVerboseBytes(TAG,"条码",barcodeBytes);
        String val = StBarcodeScanner.pure(barcodeBytes);
        // stopScan and uninit run after both a success and a timeout. The report between them is
        // sent only when pure produced a string.
        stopScan();
        if (val != null) {
            GatherProxy.getInstance().reportBarcode();
        }
        uninit();
        return val;
    }

    /**
     * Passing null stops delivery to user code. While scan runs, its one-shot listener still takes
     * precedence over this one.
     */
    public synchronized void setOnBarcodeScannedLisener(BarcodeScannerModelUnknown.BsmUnknownOnNewBarcodeScannedListener l) {
        BsmUnknownOnNewBarcodeScannedListener = l;
    }

    /**
     * 中断扫描
     */
    public synchronized void stopScan() {
        barcodeScannerModelUnknown().stopScan();
    }

    /**
     * 触发扫描(非阻塞)
     */
    public synchronized void trigScan() {
        barcodeScannerModelUnknown().trigScan();
    }

    /**
     * 释放资源
     */
    public synchronized void uninit() {
        barcodeScannerModelUnknown().uninit();
    }

    /**
     * 具备扫描能力的条码读取
     */
    public static abstract class BarcodeScannerModelUnknown {
        /**
         * Lets module implementations wrap raw bytes as a barcode event. getBarcodeBytes returns
         * the array that was given, not a copy.
         */
        protected final static BsmUnknownBarcode newInstanceOfBsmUnknownBarcode(final byte[] bytes) {
            return new BsmUnknownBarcode() {

                @Override
                public byte[] getBarcodeBytes() {
                    return bytes;
                }
            };
        }

        /**
         * 获取条码触发动作成功回调时所提供的条码相关信息<br>
         *
         * @note 注意，当接受触发动作后，这里提供的是切实可供分析字符
         */
        public static abstract class BsmUnknownBarcode {

            public BsmUnknownBarcode() {
            }

            /**
             * 取条码当前所捕捉的原始字节（含终止符）<br>
             * 如"123"的传统ASCII码形式为\x31\x32\x33<br>
             *
             * @return
             */
            public abstract byte[] getBarcodeBytes();

            @Override
            public String toString() {
                // Shows the bytes as hex, so terminators and non-printable bytes stay visible in
                // logs.
                return "BsmUnknownBarcode: " +
                        " barcodeBytes:" + SerialCommandProcessor.ByteUtils.toHexString(getBarcodeBytes());
            }
        }

        /**
         * 扫描到新条码时的事件回调监听器<br>
         */
        public static abstract class BsmUnknownOnNewBarcodeScannedListener {

            /**
             * @param barcodeReading
             * @note 回调在某一线程内进行<br>
             */
            public abstract void onNewBarcodeScanned(BsmUnknownBarcode barcodeReading);
        }

        /**
         * 构造<br>
         */
        public BarcodeScannerModelUnknown() {
        }

        /**
         * 初始化模块<br>
         *
         * @return 是否初始化成功<br>
         * @throws InterruptedException
         */
        public abstract boolean init() throws InterruptedException;

        /**
         * 检测当前模块是否已被初始化<br>
         * 这里的测试应立刻返回<br>
         *
         * @return
         */
        public abstract boolean isInited();

        /**
         * 注册一具记录条码事件的监听器<br>
         *
         * @param lisener
         */
        public abstract void setBsmUnknownOnNewBarcodeScannedListener(BsmUnknownOnNewBarcodeScannedListener lisener);

        /**
         * 中止扫描动作
         *
         * @return
         */
        public abstract boolean stopScan();

        /**
         * 触发扫描<br>
         * 此方法应立刻返回,而非等待“触发成功或失败”<br>
         *
         * @return <code>true</code>,触发动作取决于是否成功送出触发命令(或发送给触发按键做触发动作)<br>
         * <code>false</code>,启动发送失败
         */
        public abstract boolean trigScan();

        /**
         * 释放模块<br>
         */
        public abstract void uninit();
    }

    public static abstract class BarcodeScannerModelK {
        public static abstract class BsmkBarcode {
            /**
             * 取条码当前所捕捉的原始字节（含终止符）<br>
             * 如"123"的传统ASCII码形式为\x31\x32\x33<br>
             *
             * @return
             */
            public abstract byte[] getBarcodeBytes();

            public abstract byte[] getDecodedImage();

            /**
             * 是否提供了编码图像
             *
             * @return
             */
            public abstract boolean isDecodedImageAttached();
        }

        public static abstract class OnNewBsmkOnNewBarcodeScannedListener {

            /**
             * @param barcodeReading
             * @note 回调在某一线程内进行<br>
             */
            public abstract void onNewBarcodeScanned(BsmkBarcode barcodeReading);
        }

        public abstract boolean init();

        public abstract Boolean isInited();

        public abstract void setOnNewBsmUnknownOnNewBarcodeScannedListener(OnNewBsmkOnNewBarcodeScannedListener listener);

        @Deprecated
        public abstract boolean setParameter(int key, int value);

        public abstract boolean startScan();

        public abstract boolean stopScan();

        public abstract void uninit();
    }
}
