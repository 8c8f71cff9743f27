/*
 * Maps each arbitrated peripheral function (barcode, far IR, fingerprint, low-frequency, UHF) to
 * sysfs GPIO power pins, a tty path and a per-function mutex, and hands these out through one Base
 * object and one Driver object. Before powering a module, callers use obtainOrCollision, which
 * goes to DeviceHandle.obtain. Under the static flagLock, obtain checks the coexistence table for
 * occupied functions that would clash, and it tries the function's own lock only when none are
 * found. relinquish releases a lock only when this process holds it. Power-off paths for a pin
 * shared by two functions first check the other function's lock, so a function that is still
 * locked keeps its power.
 */
package com.ralvivan;

import com.ralvivan.BaseSystemControl.PowerSwitch;
import com.ralvivan.BaseSystemControl.PowerSwitch.FilePowerSwitch;
import com.ralvivan.DeviceManager.Base;
import com.ralvivan.DeviceManager.Driver;
import com.ralvivan.DeviceManager.Driver.PowerModule;
import com.ralvivan.DeviceManager.Driver.SerialModuleA;
import com.ralvivan.DeviceManager.Driver.SerialModuleB;
import com.ralvivan.DeviceManager.Driver.Transceiver;
import com.ralvivan.DeviceManager.Driver.Transceiver.TransceiverModel;
import com.ralvivan.DeviceManager.ModuleType;
import com.ralvivan.support.util.SerialPort;
import com.ralvivan.support.util.SerialPortManager;
import com.ralvivan.support.util.LogUtil;
import com.ralvivan.support.util.SenterLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 电源管理
 */
public class PeripheralPowerControl extends SystemCtlMsm8916 {
    /**
     * One static guard shared by every DeviceHandle and by serialModuleA.powerOff; reads and
     * changes of the per-function locks happen while it is held. obtain acquires it again through
     * findLockedConflicts and isOccupied while already holding it, so every acquire here is paired
     * with a release in a finally block.
     */
    private static final ReentrantMutexGuard flagLock;

    static {
        flagLock = new ReentrantMutexGuard("FunctionPowerStatementFlag");
    }

    /**
     * Package-private, so instances are created only from inside com.ralvivan.
     */
    PeripheralPowerControl() {
    }

    @Override
    public Base getBarcodeScannerHandle() {
        // Returns the Base built when this object was constructed, so every caller shares the same
        // instance.
        return barcodeHandle;
    }

    @Override
    public Driver getIotHandle() {
        // The UHF, low-frequency, far IR and fingerprint handles are all reached through this one
        // Driver object.
        return handles;
    }

    /**
     * Goes through DeviceHandle.findConflicts, so a ModuleType other than Barcode, FarIr,
     * FingerPrint, Lf or Uhf raises IllegalArgumentException from toHandle. The result is empty
     * when this process already holds the function's lock or when no clashing function is
     * occupied, and this check locks nothing.
     */
    @Override
    public Set<ModuleType> checkFunctionCollisions(ModuleType function) {
        Set<ModuleType> collidedDevices = new HashSet<>();
        Set<DeviceHandle> collidedHandle = DeviceHandle.findConflicts(function);
        for (DeviceHandle each : collidedHandle) {
            collidedDevices.add(each.device);
        }
        return Collections.unmodifiableSet(collidedDevices);
    }

    /**
     * Each constant owns one sysfs file switch in the same device directory. Modules are powered
     * by setting these pins, and some pins, such as XT_SCAN_EN, XT_VBAT_OUT_EN, XT_DC_IN_EN and
     * XT_GPIO_112, are driven by more than one module.
     */
    public enum GpioPin implements PowerSwitch {
        XT_DC_IN_EN("xt_dc_in_en"),
        XT_GPIO_112("xt_gpio_112"),
        XT_GPIO_114("xt_gpio_114"),
        XT_GPIO_118("xt_gpio_118"),
        XT_GPIO_119("xt_gpio_119"),
        XT_GPIO_49("xt_gpio_49"),
        XT_LF_EN("xt_lf_en"),
        XT_UART1_START("xt_uart1_start"),
        XT_VBAT_OUT_EN("xt_vbat_out_en"),
        XT_VCC_3V3_EN("xt_vcc_3v3_en"),
        XT_SCAN_EN("xt_scan_en");
        private final FilePowerSwitch pinFile;

        GpioPin(final String filename) {
            // The switch is created once in the enum constructor, so each pin's path is fixed for
            // the life of the class.
            pinFile = FilePowerSwitch.create(
                    "/sys/devices/soc.0/xt_dev.68/", filename);

        }

        @Override
        public synchronized String getPath() {
            return pinFile.getPath();
        }

        /**
         * Synchronized on the constant, so two writers of the same pin run one at a time while
         * different pins do not wait on each other. Because the guard below drops every off
         * request for XT_VBAT_OUT_EN, the off requests from uhfPower and others leave that pin as
         * it was.
         */
        @Override
        public synchronized void setPower(boolean power) {

            // XT_VBAT_OUT_EN 只打开，从不在此关闭
            if (this == XT_VBAT_OUT_EN && !power) return;

            SenterLog.verbose(TAG, getPath() + " enabled:" + power);
            pinFile.setPower(power);
        }

        @Override
        public Boolean isOn() {
            return null;
        }
    }

    /**
     * Pairs each arbitrated function with its own named SingleInstanceMutex. The string passed in
     * is used only to build the mutex name and need not match the constant name, as FingerPrint
     * with "Pon" shows.
     */
    private enum DeviceHandle {
        Barcode(ModuleType.Barcode, "Barcode"), FingerPrint(
                ModuleType.FingerPrint, "Pon"), Lf(ModuleType.Lf,
                "CableTester"), Uhf(ModuleType.Uhf, "RedLight"), FarIr(
                ModuleType.FarIr, "Lookfor");

        private final ModuleType device;
        private final SingleInstanceMutex lock;

        DeviceHandle(ModuleType device, String name) {
            this.device = device;
            this.lock = new SingleInstanceMutex("FunctionPowerStatementFlag."
                    + name);
        }

        //@formatter:off
        /**
         * 给定功能，返回冲突功能
         *
         * @return 冲突功能集，非空
         */
        public static synchronized Set<DeviceHandle> findLockedConflicts(
                DeviceHandle handle) {
            // A holder in this process gets no conflicts without the table being consulted. This
            // also keeps the handle's own false self entry from being reported as a clash against
            // itself.
            if (handle.isObtainedHere()) {// 如果本身持有，不用算
                return Collections
                        .unmodifiableSet(new HashSet<DeviceHandle>());
            }

            final Set<DeviceHandle> conflictDeviceSet = new HashSet<>();
            try {
                flagLock.acquire();

                // The row is copied into a new map. The static block gives every row an entry for
                // each DeviceHandle, so the loop visits all five constants.
                final Map<DeviceHandle, Boolean> conflictTable = new HashMap<>();
                conflictTable.putAll(ConflictTable.getConflictTable()
                        .get(handle));

                for (DeviceHandle each : conflictTable.keySet()) {
                    if (conflictTable.get(each) == null) {
                        ;
                    } else if (!conflictTable.get(each)) {// 如果设备间有矛盾
                        if (each.isOccupied())
                            conflictDeviceSet.add(each);// 测试是否被占用
                    }
                }
            } finally {
                flagLock.release();
            }
            return Collections.unmodifiableSet(conflictDeviceSet);
        }

        //@formatter:on

        public static Set<DeviceHandle> findConflicts(
                ModuleType function) {
            // Takes flagLock before the DeviceHandle class monitor that findLockedConflicts
            // takes, in the same order as obtain.
            try {
                flagLock.acquire();
                // toHandle runs before findLockedConflicts, so an unmapped ModuleType throws while
                // flagLock is held, and the finally still releases it.
                return findLockedConflicts(toHandle(function));
            } finally {
                flagLock.release();
            }
        }

        /**
         * Only the five arbitrated functions map to a handle. Any other ModuleType reaches default
         * and throws IllegalArgumentException, which checkFunctionCollisions lets propagate.
         */
        public static DeviceHandle toHandle(ModuleType function) {
            DeviceHandle target = null;
            switch (function) {
                case Barcode:
                    target = Barcode;
                    break;
                case FarIr:
                    target = FarIr;
                    break;
                case FingerPrint:
                    target = FingerPrint;
                    break;
                case Lf:
                    target = Lf;
                    break;
                case Uhf:
                    target = Uhf;
                    break;
                default:
                    throw new IllegalArgumentException();
            }
            return target;
        }

        /**
         * @return 如果功能能被获取，为空；否则包含冲突功能集
         */
        public Set<ModuleType> obtain() {
            // An empty result means either the lock was already held here, or no conflicts were
            // found and tryLock succeeded. A non-empty result lists the blocking functions,
            // and in that case nothing is locked.
            try {
                flagLock.acquire();
                // A repeated obtain by the holder returns empty without calling tryLock again, so
                // obtain can be called more than once by the same holder.
                if (this.lock.isHeld()) {
                    SenterLog.debug(TAG, "obtain:", device.name(),
                            " is locked here");
                    return new HashSet<>();
                }
                // Example: Barcode.obtain while FarIr is held elsewhere finds nothing, because
                // every other entry in Barcode's row is true. Only the Barcode lock being held
                // elsewhere would show up, reported as Barcode itself.
                final Set<DeviceHandle> collisionDevices = findLockedConflicts(this);

                if (collisionDevices.size() > 0) {
                    final StringBuilder deviceString = new StringBuilder();
                    for (DeviceHandle each : collisionDevices) {
                        deviceString.append(" " + each.name());
                    }
                    SenterLog.debug(TAG, "obtain:" + device.name()
                            + " failed with collision :"
                            + deviceString.toString());


                    // Handles are mapped back to ModuleType so the private enum never leaves this
                    // class.
                    final Set<ModuleType> collisionFuncs = new HashSet<>();
                    for (DeviceHandle each : collisionDevices) {
                        collisionFuncs.add(each.device);
                    }
                    return Collections.unmodifiableSet(collisionFuncs);
                } else {
                    SenterLog.verbose(TAG, "obtain:", device.name(),
                            " is not locked here");
                    // tryLock still runs under flagLock, so lock changes made through these
                    // DeviceHandle methods cannot fall between the conflict scan and this attempt.
                    boolean succeedLocked = this.lock.tryLock();
                    SenterLog.debug(TAG, "obtain:" + device.name()
                            + " relock success? " + succeedLocked);
                    {
                        // A failed tryLock is reported as a collision with the function itself.
                        // The result therefore stays non-empty, which keeps the rule that a
                        // non-empty result means nothing was locked.
                        if (!succeedLocked) {
                            LogUtil.error(TAG,
                                    "obtain:" + device.name()
                                            + " relock success? " + succeedLocked);
                            return Collections.singleton(device);
                        }
                    }
                    return new HashSet<>();
                }
            } finally {
                flagLock.release();
            }
        }

        /**
         * Returns whether the lock is held, here or elsewhere, under flagLock. findLockedConflicts
         * treats true as "taken".
         */
        public synchronized boolean isOccupied() {
            try {
                flagLock.acquire();
                return this.lock.isLockedOrAcquired();
            } finally {
                flagLock.release();
            }
        }

        /**
         * Performs the same check as isOccupied. The power-off paths for shared pins use it to ask
         * whether the other function is still locked, here or elsewhere.
         */
        public synchronized boolean isLocked() {
            try {
                flagLock.acquire();
                return this.lock.isLockedOrAcquired();
            } finally {
                flagLock.release();
            }
        }

        /**
         * True only when this process holds the lock. The module handles' relinquish and
         * isObtainedHere methods rely on this.
         */
        public synchronized boolean isObtainedHere() {
            try {
                flagLock.acquire();
                return this.lock.isHeld();
            } finally {
                flagLock.release();
            }
        }

        public synchronized void release() {
            try {
                flagLock.acquire();
                // Unlocking is skipped unless the lock is held here, so releasing a lock owned
                // elsewhere, or releasing twice, does nothing.
                if (this.lock.isHeld()) {
                    this.lock.unlock();
                }
            } finally {
                flagLock.release();
            }
        }

        /**
         * Each row's array (named conflicts) lists the functions that may run alongside its owner.
         * The static block turns the rows into a symmetric boolean matrix in which unlisted pairs,
         * and each function paired with itself, stay false and count as clashes.
         */
        private enum ConflictTable {
            P1(DeviceHandle.Barcode, new DeviceHandle[]{DeviceHandle.FarIr,
                    DeviceHandle.FingerPrint, DeviceHandle.Lf, DeviceHandle.Uhf}),
            P2(DeviceHandle.FarIr, new DeviceHandle[]{DeviceHandle.Barcode,
                    DeviceHandle.FingerPrint, DeviceHandle.Lf}),
            P3(DeviceHandle.FingerPrint, new DeviceHandle[]{
                    DeviceHandle.Barcode, DeviceHandle.FarIr, DeviceHandle.Lf,
                    DeviceHandle.Uhf}),
            P4(DeviceHandle.Lf, new DeviceHandle[]{DeviceHandle.Barcode,
                    DeviceHandle.FarIr, DeviceHandle.FingerPrint,
                    DeviceHandle.Uhf}),
            P5(DeviceHandle.Uhf, new DeviceHandle[]{DeviceHandle.Barcode,
                    DeviceHandle.FingerPrint, DeviceHandle.Lf});
            private final DeviceHandle[] conflicts;
            private final DeviceHandle owner;
            public static final Map<DeviceHandle, Map<DeviceHandle, Boolean>> conflictTable;

            static {
                // Runs after the five constants are built, so owner and conflicts are already set
                // when they are read below. Every cell starts false, so a pair that no row
                // mentions is a clash by default.
                Map<DeviceHandle, Map<DeviceHandle, Boolean>> ssdT = new HashMap<>();
                for (DeviceHandle each : DeviceHandle.values()) {
                    Map<DeviceHandle, Boolean> ssd = new HashMap<>();
                    for (DeviceHandle each2 : DeviceHandle.values()) {
                        ssd.put(each2, false);
                    }
                    ssdT.put(each, ssd);
                }
                ConflictTable[] pt = ConflictTable.values();
                for (ConflictTable p : pt) {
                    // 列出的设备可以共存，双向标记为 true；其余（含自身）为 false
                    DeviceHandle a = p.owner;
                    DeviceHandle[] conflicts = p.conflicts;
                    for (int i = 0; i < conflicts.length; i++) {
                        DeviceHandle c = conflicts[i];
                        ssdT.get(a).put(c, true);
                        // Marking both directions makes a pair compatible if either row lists it.
                        // FarIr and Uhf do not list each other, so that pair stays false both ways
                        // and the two exclude each other, while Barcode, FingerPrint and Lf can
                        // coexist with all the others.
                        ssdT.get(c).put(a, true);
                    }
                }
                DeviceHandle[] dhs = DeviceHandle.values();

                // Each row and then the outer map are wrapped as unmodifiable, so the table cannot
                // change after this block.
                for (DeviceHandle eachDevice : dhs) {
                    Map<DeviceHandle, Boolean> m = ssdT.get(eachDevice);
                    m = Collections.unmodifiableMap(m);
                    ssdT.put(eachDevice, m);
                }

                conflictTable = Collections.unmodifiableMap(ssdT);

            }

            ConflictTable(DeviceHandle owner, DeviceHandle[] conflicts) {
                this.owner = owner;
                this.conflicts = conflicts;
            }

            /**
             * Returns the table built once in the static block; callers get the same unmodifiable
             * map on every call.
             */
            public static final synchronized Map<DeviceHandle, Map<DeviceHandle, Boolean>> getConflictTable() {
                return conflictTable;
            }
        }
    }

    /**
     * Fixed tty nodes. ttysWK2 is used by the UHF module, by serialModuleA for far IR and by the
     * low-frequency transceiver in BuildOut mode, and FarIr and Uhf are also the one pair that the
     * coexistence table keeps apart.
     */
    private enum TtyPath {
        ttysWK0_BarcodeOnly("/dev/ttysWK0"), ttysWK1_FingerPrintOnly(
                "/dev/ttysWK1"), ttysWK2_Uhf_FarIr("/dev/ttysWK2"), ttysWK3_LfOnly(
                "/dev/ttysWK3");
        private final String path;

        TtyPath(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }

    /**
     * Log tag used by this class and all of its nested handles.
     */
    private static final String TAG = "SystemCtlMsm8916St917";

    /**
     * Barcode has its own tty at 9600 baud and is powered by XT_SCAN_EN, a pin that serialModuleA
     * also drives.
     */
    private Base barcodeHandle = new Base() {

        @Override
        public String getPortPath() {
            return TtyPath.ttysWK0_BarcodeOnly.getPath();
        }

        @Override
        public int getBaudRate() {
            return 9600;
        }

        @Override
        public void powerOn() {
            GpioPin.XT_SCAN_EN.setPower(true);
        }

        @Override
        public void powerOff() {
            // XT_SCAN_EN stays on while FarIr is still locked, here or elsewhere, because
            // serialModuleA powers the same pin.
            if (!DeviceHandle.FarIr.isLocked())
                GpioPin.XT_SCAN_EN.setPower(false);
        }

        @Override
        public Set<ModuleType> obtainOrCollision() {
            // An empty result means the Barcode lock is now held by this process or already was; a
            // non-empty result names the blocking functions.
            return DeviceHandle.Barcode.obtain();
        }

        @Override
        public boolean isObtainedHere() {
            return DeviceHandle.Barcode.isObtainedHere();
        }

        @Override
        public void relinquish() {
            // The check makes relinquish without a prior successful obtain a no-op.
            if (DeviceHandle.Barcode.isObtainedHere()) {
                DeviceHandle.Barcode.release();
            }
        }

        @Override
        public void startUart() {
            // The UART start pin is separate from XT_SCAN_EN, so starting the UART and powering
            // the scanner are independent calls.
            GpioPin.XT_UART1_START.setPower(true);
        }

        @Override
        public void stopUart() {
            GpioPin.XT_UART1_START.setPower(false);
        }
    };
    /**
     * currentModel records the model last powered so that powerOff knows which pins to drop; null
     * means nothing is on through this object.
     */
    private final Transceiver lfTransceiver = new Transceiver() {
        private TransceiverModel currentModel;

        @Override
        public String getPortPath() {
            {
                SenterLog.info(TAG, "当前低频配置为：", HardwareConfiguration
                        .getInstance().getLfMode());
            }
            final String path;
            // The port follows the low-frequency mode at the time of the call. DefaultAsBuildIn
            // uses its own tty, BuildOut uses ttysWK2, and any other mode throws
            // UnsupportedOperationException.
            switch (HardwareConfiguration.getInstance().getLfMode()) {
                case DefaultAsBuildIn:
                    path = TtyPath.ttysWK3_LfOnly.getPath();
                    break;
                case BuildOut:
                    path = TtyPath.ttysWK2_Uhf_FarIr.getPath();
                    break;
                default:
                    throw new UnsupportedOperationException();
            }
            return path;
        }

        @Override
        public synchronized void powerOn(TransceiverModel model) {
            if (model == null)
                throw new IllegalArgumentException();
            // Switching models runs powerOff for the previous model first, and that clears
            // currentModel before the new model is stored.
            if (currentModel != null)
                powerOff();

            // currentModel is stored before the mode switch, so if the switch throws for an
            // unknown mode or model, a later powerOff still sees a model.
            currentModel = model;

            {
                SenterLog.info(TAG, "当前低频配置为：", HardwareConfiguration
                        .getInstance().getLfMode());
            }
            // In DefaultAsBuildIn every model uses XT_LF_EN. In BuildOut, models A, B, B2 and C
            // use XT_VBAT_OUT_EN, which GpioPin never switches off, and model D uses XT_DC_IN_EN.
            switch (HardwareConfiguration.getInstance().getLfMode()) {
                case DefaultAsBuildIn:
                    GpioPin.XT_LF_EN.setPower(true);
                    break;
                case BuildOut:
                    switch (model) {
                        case TransceiverModelA:
                        case TransceiverModelB:
                        case TransceiverModelB2:
                        case TransceiverModelC:
                            GpioPin.XT_VBAT_OUT_EN.setPower(
                                    true

                            );
                            break;
                        case TransceiverModelD:
                            GpioPin.XT_DC_IN_EN.setPower(
                                    true
                            );
                            break;
                        default:
                            throw new IllegalStateException("unknown lf model");
                    }
                    break;
                default:
                    throw new UnsupportedOperationException(
                            "unknown lf configuration");

            }
        }

        @Override
        public synchronized void powerOff() {
            if (currentModel != null) {
                {
                    SenterLog.info(TAG, "当前低频配置为：", HardwareConfiguration
                            .getInstance().getLfMode());
                }
                // The mode is read again here rather than remembered from powerOn, so the pins are
                // chosen by the mode current at power-off. Only XT_LF_EN (built-in mode, every
                // model but C) and XT_DC_IN_EN (BuildOut, model D) are actually driven low.
                switch (HardwareConfiguration.getInstance().getLfMode()) {
                    case DefaultAsBuildIn:
                        switch (currentModel) {
                            case TransceiverModelA:
                            case TransceiverModelB:
                            case TransceiverModelB2:
                                GpioPin.XT_LF_EN.setPower(false);
                                break;
                            case TransceiverModelC:
                                break;
                            case TransceiverModelD:
                                GpioPin.XT_LF_EN.setPower(false);
                                break;
                            default:
                                throw new IllegalStateException(
                                        "unknown lf model");
                        }
                        break;
                    case BuildOut:
                        switch (currentModel) {
                            case TransceiverModelA:
                            case TransceiverModelB:
                            case TransceiverModelB2:
                            case TransceiverModelC:
                                break;
                            case TransceiverModelD:
                                GpioPin.XT_DC_IN_EN.setPower(
                                        false
                                );
                                break;
                            default:
                                throw new IllegalStateException(
                                        "unknown lf model");
                        }
                        break;
                    default:
                        throw new UnsupportedOperationException(
                                "unknown lf configuration");
                }
                // Cleared only after the switch completes; an exception leaves currentModel set.
                currentModel = null;
            }
        }

        // Synchronized on this anonymous object, so obtain, relinquish and isObtainedHere for Lf
        // run one at a time per handle, in addition to flagLock inside DeviceHandle.
        @Override
        public synchronized Set<ModuleType> obtainOrCollision() {
            Set<ModuleType> conflicts = DeviceHandle.Lf.obtain();
            SenterLog.info(TAG, "lfHandle:obtainOrCollision:", conflicts);
            return conflicts;
        }

        @Override
        public synchronized void relinquish() {
            SenterLog.info(TAG, "lfHandle:relinquish");
            if (DeviceHandle.Lf.isObtainedHere()) {
                DeviceHandle.Lf.release();
                SenterLog.info(TAG, "lfHandle:relinquish:isObtainedHere==true,relinquish");
            } else {
                SenterLog.info(TAG, "lfHandle:relinquish:isObtainedHere==false,do nothing");
            }

        }

        @Override
        public synchronized boolean isObtainedHere() {
            boolean isObtainedHere = DeviceHandle.Lf.isObtainedHere();
            SenterLog.info(TAG, "lfHandle:isObtainedHere==", isObtainedHere);
            return isObtainedHere;
        }
    };

    /**
     * UHF power turns on XT_DC_IN_EN and XT_VBAT_OUT_EN and holds XT_GPIO_112 low, while
     * serialModuleA drives XT_GPIO_112 high for far IR on the same tty.
     */
    private final PowerModule uhfPower = new PowerModule() {


        @Override
        public synchronized void powerOn() {
            GpioPin.XT_DC_IN_EN.setPower(true);
            GpioPin.XT_VBAT_OUT_EN.setPower(
                    true);
            GpioPin.XT_GPIO_112.setPower(false);
            SenterLog.info(TAG, "uhfHandle:powerOn");
        }

        @Override
        public synchronized void powerOff() {
            // GpioPin.setPower drops the XT_VBAT_OUT_EN request here, so only XT_DC_IN_EN actually
            // goes low, and XT_GPIO_112 is left as it was.
            GpioPin.XT_DC_IN_EN.setPower(false);
            GpioPin.XT_VBAT_OUT_EN.setPower(
                    false
            );
            SenterLog.info(TAG, "uhfHandle:powerOff");
        }

        @Override
        public synchronized Set<ModuleType> obtainOrCollision() {
            Set<ModuleType> conflicts = DeviceHandle.Uhf.obtain();
            SenterLog.info(TAG, "uhfHandle:obtainOrCollision:", conflicts);
            return conflicts;
        }

        @Override
        public synchronized void relinquish() {
            SenterLog.info(TAG, "uhfHandle:relinquish");
            if (DeviceHandle.Uhf.isObtainedHere()) {
                DeviceHandle.Uhf.release();
                SenterLog.info(TAG, "uhfHandle:relinquish:isObtainedHere==true,relinquish");
            } else {
                SenterLog.info(TAG, "uhfHandle:relinquish:isObtainedHere==false,do nothing");
            }
        }

        @Override
        public synchronized boolean isObtainedHere() {
            boolean isObtainedHere = DeviceHandle.Uhf.isObtainedHere();
            SenterLog.info(TAG, "uhfHandle:isObtainedHere==", isObtainedHere);
            return isObtainedHere;
        }

        @Override
        public String getPortPath() {
            return TtyPath.ttysWK2_Uhf_FarIr.getPath();
        }
    };

    /**
     * The far IR module is powered by XT_SCAN_EN (shared with Barcode), XT_VBAT_OUT_EN and
     * XT_GPIO_112 driven high, and it is arbitrated through DeviceHandle.FarIr.
     */
    private final SerialModuleA serialModuleA = new SerialModuleA() {
        @Override
        public SerialPort.SerialPortConfig getSerialPortConfig() {
            // Uses 1200 baud on ttysWK2 with 8 data bits and one stop bit; the other arguments are
            // passed to SerialPortConfig.create as written.
            return SerialPort.SerialPortConfig.create(TtyPath.ttysWK2_Uhf_FarIr.getPath(),
                    1200, 386, SerialPortManager.PortConfigurator.DataBits.CSize8,
                    SerialPortManager.PortConfigurator.Parity.Event, SerialPortManager.PortConfigurator.StopBits.StopBits1);

        }

        @Override
        public synchronized void powerOn() {

            GpioPin.XT_SCAN_EN.setPower(true);
            GpioPin.XT_VBAT_OUT_EN.setPower(true);
            PeripheralPowerControl.GpioPin.XT_GPIO_112.setPower(true);


        }

        @Override
        public synchronized void powerOff() {
            // Holding flagLock means no lock change made through DeviceHandle can fall between the
            // Barcode check and the XT_SCAN_EN write; isLocked acquires the guard again inside.
            flagLock.acquire();
            try {
                if (!DeviceHandle.Barcode.isLocked())
                    GpioPin.XT_SCAN_EN.setPower(false);
                // XT_GPIO_112 is dropped without any condition, and the XT_VBAT_OUT_EN raised in
                // powerOn is not lowered here.
                PeripheralPowerControl.GpioPin.XT_GPIO_112.setPower(false);
            } finally {
                flagLock.release();
            }
        }

        @Override
        public synchronized Set<ModuleType> obtainOrCollision() {
            return DeviceHandle.FarIr.obtain();
        }

        @Override
        public synchronized void relinquish() {
            if (DeviceHandle.FarIr.isObtainedHere()) {
                DeviceHandle.FarIr.release();
            }
        }

        @Override
        public synchronized boolean isObtainedHere() {
            return DeviceHandle.FarIr.isObtainedHere();
        }
    };

    /**
     * The fingerprint module has its own tty at 115200 and its own enable pin, XT_VCC_3V3_EN,
     * which no other handle here drives.
     */
    private final SerialModuleB serialModuleB = new SerialModuleB() {
        @Override
        public SerialPort.SerialPortConfig getSerialPortConfig() {
            return SerialPort.SerialPortConfig.create(TtyPath.ttysWK1_FingerPrintOnly.getPath(),
                    115200, 386);
        }

        @Override
        public synchronized void powerOn() {
            GpioPin.XT_VCC_3V3_EN.setPower(true);
        }

        @Override
        public synchronized void powerOff() {
            GpioPin.XT_VCC_3V3_EN.setPower(false);
        }

        @Override
        public synchronized Set<ModuleType> obtainOrCollision() {
            return DeviceHandle.FingerPrint.obtain();
        }

        @Override
        public synchronized void relinquish() {
            if (DeviceHandle.FingerPrint.isObtainedHere()) {
                DeviceHandle.FingerPrint.release();
            }
        }

        @Override
        public synchronized boolean isObtainedHere() {
            return DeviceHandle.FingerPrint.isObtainedHere();
        }
    };

    /**
     * Each getter returns the same field instance, so module state such as the low-frequency
     * currentModel persists across calls.
     */
    private final Driver handles = new Driver() {

        @Override
        public PowerModule getUhfHandle() {
            return uhfPower;
        }

        @Override
        public Transceiver getLfHandle() {
            return lfTransceiver;
        }

        @Override
        public SerialModuleA getFarIrHandle() {
            return serialModuleA;
        }

        @Override
        public SerialModuleB getFingerPrintHandle() {
            return serialModuleB;
        }
    };

}
