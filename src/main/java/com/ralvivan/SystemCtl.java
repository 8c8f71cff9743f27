/*
 * Drives the board's add-on modules (barcode scanner, UHF, LF, far-IR, fingerprint, printer,
 * RS485) by writing sysfs power pins and steering the single UART /dev/ttyHSL1 with two route
 * pins. Each module handle pairs its own power steps with a DeviceFunction constant that owns a
 * per-function process lock. obtainOrCollision takes that lock or reports which held functions
 * block it, and relinquish drops it. DeviceFunction also holds a per-pin power table that its
 * powerOn and powerOff apply, but only once the function is obtained here. The shared lock
 * powerFlag wraps lock checks, conflict lookups and several power sequences.
 */
package com.ralvivan;

import android.os.SystemClock;

import com.ralvivan.DeviceManager.ModuleType;
import com.ralvivan.BaseSystemControl.PowerSwitch;
import com.ralvivan.BaseSystemControl.PowerSwitch.PowerMode;
import com.ralvivan.support.util.SerialPort;
import com.ralvivan.support.util.SerialPort.SerialPortConfig;
import com.ralvivan.support.util.SenterLog;
import com.ralvivan.support.util.SerialPortManager.PortConfigurator;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Hands out one barcode handle and one driver whose sub-handles are fixed per instance. Ownership
 * lives in the locks of the static DeviceFunction constants, so separate SystemCtl instances see
 * the same ownership.
 */
public class SystemCtl extends SystemCtlMsm8916 {
    private static final String TAG = "SystemCtlMsm8916St908";

    /**
     * Package-private, so only code in com.ralvivan can create an instance.
     */
    SystemCtl() {
    }

    @Override
    public DeviceManager.Base getBarcodeScannerHandle() {
        // Returns the same anonymous Base object on every call, so all callers share one scanner
        // handle.
        return barcodeHandle;
    }

    @Override
    public DeviceManager.Driver getIotHandle() {
        // Returns the same Driver on every call, so every caller gets the same set of module
        // handles.
        return handleSet;
    }

    /**
     * Lock named FunctionPowerStatementFlag; each DeviceFunction lock name extends it, e.g.
     * FunctionPowerStatementFlag.Barcode. Nested calls take it again while already holding it:
     * obtain holds it while findConflicts and isLocked lock it once more.
     */
    private static final ProcessLock powerFlag = ProcessLock.createHybridLock("FunctionPowerStatementFlag");

    @Override
    public Set<DeviceManager.ModuleType> checkFunctionCollisions(
            DeviceManager.ModuleType device) {
        // Conflicts are reported as ModuleType values, so UhfOuter and UhfInner both come
        // back as Uhf.
        // powerFlag is taken before the class monitor, the same order obtain uses.
        final Set<DeviceFunction> conflicts;
        powerFlag.lock();
        try {
            // findConflictsOf maps the module through fromDevice, so Rs485, which has no case
            // there, throws IllegalArgumentException. A function already held by this process
            // yields an empty set.
            conflicts = DeviceFunction.findConflictsOf(device);
        } finally {
            powerFlag.unlock();
        }
        final Set<DeviceManager.ModuleType> conflictModules = new HashSet<DeviceManager.ModuleType>();
        for (DeviceFunction x : conflicts) {
            conflictModules.add(x.device);
        }
        return Collections.unmodifiableSet(conflictModules);
    }

    /**
     * Scanner on /dev/ttyHSL1 at 9600 baud. Ownership goes through DeviceFunction.Barcode, but
     * power is switched here pin by pin rather than through that constant's table.
     */
    private DeviceManager.Base barcodeHandle = new DeviceManager.Base() {
        @Override
        public String getPortPath() {
            return UartDevice.ttyHSL1.getPath();
        }

        @Override
        public int getBaudRate() {
            return 9600;
        }

        @Override
        public void powerOn() {
            // Route Top drives xt_uart_a and xt_uart_b both low before xt_scan_en is raised, so
            // the port is switched before the scanner gets power.
            UartDevice.ttyHSL1.setUartRoute(UartDevice.UartRoute.Top);
            PowerPin.xt_scan_en.setPower(true);
        }

        @Override
        public void powerOff() {
            PowerPin.xt_scan_en.setPower(false);
        }

        @Override
        public void startUart() {
            // xt_uart1_start is written only here and in stopUart; powerOn and powerOff leave it
            // untouched.
            PowerPin.xt_uart1_start.setPower(true);
        }

        @Override
        public void stopUart() {
            PowerPin.xt_uart1_start.setPower(false);
        }

        @Override
        public Set<DeviceManager.ModuleType> obtainOrCollision() {
            // Returns an empty set when the lock is taken or is already held here; otherwise it
            // returns the ModuleTypes that block it.
            return DeviceFunction.Barcode.obtain();
        }

        @Override
        public boolean isObtainedHere() {
            return DeviceFunction.Barcode.isObtainedHere();
        }

        @Override
        public void relinquish() {
            // Checking first makes relinquish a no-op when this process does not hold the
            // function.
            if (DeviceFunction.Barcode.isObtainedHere())
                DeviceFunction.Barcode.release();
        }
    };
    /**
     * Driver handles for the modules that share /dev/ttyHSL1. Their ownership calls go through
     * DeviceFunction, while only the UHF handle powers its module through the DeviceFunction pin
     * table.
     */
    private final DeviceManager.Driver handleSet = new DeviceManager.Driver() {

        private final PowerModule uhfHandle = new PowerModule() {

            @Override
            public synchronized void powerOn() { // 上电
                SenterLog.debug(TAG, "uhfHandle:powerOn");
                // The table-driven powerOn throws IllegalStateException unless obtainOrCollision
                // succeeded first. For UhfOuter it raises xt_uhf_en, lowers xt_uart_a and raises
                // xt_uart_b, leaving the other pins as they are.
                DeviceFunction.fromDevice(ModuleType.Uhf).powerOn();
                // Route Out is a=0, b=1, the same pair that UhfOuter's table columns have just
                // written.
                UartDevice.ttyHSL1.setUartRoute(UartDevice.UartRoute.Out);
            }

            @Override
            public synchronized void powerOff() { // 下电
                SenterLog.debug(TAG, "uhfHandle:powerOff");
                // Drops only the pins marked l in the row. For UhfOuter these are xt_uhf_en and
                // xt_uart_b, so xt_uart_a stays low from powerOn.
                DeviceFunction.fromDevice(ModuleType.Uhf).powerOff();
            }

            @Override
            public String getPortPath() {
                return UartDevice.ttyHSL1.getPath();
            }

            @Override
            public synchronized Set<ModuleType> obtainOrCollision() {
                SenterLog.debug(TAG, "uhfHandle:obtainOrCollision");
                return DeviceFunction.fromDevice(ModuleType.Uhf).obtain();
            }

            @Override
            public synchronized void relinquish() {
                SenterLog.debug(TAG, "uhfHandle:relinquish");
                DeviceFunction aDeviceFunction = DeviceFunction.fromDevice(ModuleType.Uhf);
                if (aDeviceFunction.isObtainedHere())
                    aDeviceFunction.release();
            }

            @Override
            public synchronized boolean isObtainedHere() {
                SenterLog.debug(TAG, "uhfHandle:isObtainedHere");
                return DeviceFunction.fromDevice(ModuleType.Uhf).isObtainedHere();
            }
        };

        // LF reader on route Inner. powerOn does not read its TransceiverModel argument and raises
        // xt_lf_en directly, without the obtain check of the table-driven path.
        private final Transceiver lfHandle = new Transceiver() {

            private TransceiverModel model;

            @Override
            public String getPortPath() {
                return UartDevice.ttyHSL1.getPath();
            }

            @Override
            public synchronized void powerOn(TransceiverModel b) {
                SenterLog.debug(TAG, "lfHandle:powerOn");
                // Route Inner raises both xt_uart_a and xt_uart_b, the same levels that the Lf
                // table row writes.
                UartDevice.ttyHSL1.setUartRoute(UartDevice.UartRoute.Inner);
                PowerPin.xt_lf_en.setPower(true);

            }

            @Override
            public synchronized void powerOff() {
                SenterLog.debug(TAG, "lfHandle:powerOff");
                // The route pins stay as set; handles that need a particular route set it in their
                // own powerOn.
                PowerPin.xt_lf_en.setPower(false);
            }

            @Override
            public synchronized Set<ModuleType> obtainOrCollision() {
                SenterLog.debug(TAG, "lfHandle:obtainOrCollision");
                // An empty set means the Lf lock is now held here; a non-empty set names the
                // modules that another process holds.
                Set<ModuleType> c = DeviceFunction.fromDevice(ModuleType.Lf)
                        .obtain();
                SenterLog.debug(TAG, "lfHandle:obtainOrCollision:" + c);
                return c;
            }

            @Override
            public synchronized void relinquish() {
                SenterLog.debug(TAG, "lfHandle:relinquish");
                DeviceFunction aDeviceFunction = DeviceFunction.fromDevice(ModuleType.Lf);
                if (aDeviceFunction.isObtainedHere())
                    aDeviceFunction.release();
            }

            @Override
            public synchronized boolean isObtainedHere() {
                return DeviceFunction.fromDevice(ModuleType.Lf).isObtainedHere();
            }
        };

        // Far-IR module on /dev/ttyHSL1 at 1200 baud with 8 data bits, the Event parity setting
        // and one stop bit. How it is powered depends on the far-IR build mode.
        private final SerialModuleA farIrHandle = new SerialModuleA() {

            @Override
            public SerialPortConfig getSerialPortConfig() {
                return SerialPortConfig.create(UartDevice.ttyHSL1.getPath(), 1200, 386,
                        PortConfigurator.DataBits.CSize8, PortConfigurator.Parity.Event,
                        PortConfigurator.StopBits.StopBits1);
            }

            @Override
            public synchronized void powerOn() {
                // Holding powerFlag keeps this multi-pin sequence from interleaving with other
                // code that takes powerFlag, such as obtain, release and conflict checks.
                powerFlag.lock();
                try {

                    // Build-in mode uses the same route and enable pin as the LF reader. Jacket
                    // mode uses route Out and the three pins that the RS485 handle also drives, so
                    // far-IR and RS485 act on shared lines. Any other mode changes nothing.
                    switch (HardwareConfiguration.getInstance().getFarIrBuildMode()) {
                        case DefaultAsBuildIn:
                            UartDevice.ttyHSL1.setUartRoute(UartDevice.UartRoute.Inner);
                            PowerPin.xt_lf_en.setPower(true);//内置远距离型号
                            break;
                        case JacketAsFarIrWithRs485:
                            //Rs485:使能uhf+接收重定向rfid_io1+使能rfid_io+
                            //需要重定向为外置模块
                            UartDevice.ttyHSL1.setUartRoute(UartDevice.UartRoute.Out);
                            PowerPin.xt_uhf_en.setPower(true);
                            PowerPin.xt_reserved_rfid_io1.setPower(true);
                            PowerPin.xt_reserved_io_3v3_en.setPower(true);
                            break;
                        default:
                            break;
                    }
                } finally {
                    powerFlag.unlock();
                }
            }

            @Override
            public synchronized void powerOff() {
                powerFlag.lock();
                try {
                    // Mirrors powerOn for each mode but leaves the route pins as they were.
                    switch (HardwareConfiguration.getInstance().getFarIrBuildMode()) {
                        case DefaultAsBuildIn:
                            PowerPin.xt_lf_en.setPower(false);//内置远距离型号
                            break;
                        case JacketAsFarIrWithRs485:
                            PowerPin.xt_uhf_en.setPower(false);
                            PowerPin.xt_reserved_rfid_io1.setPower(false);
                            PowerPin.xt_reserved_io_3v3_en.setPower(false);
                            break;
                        default:
                            break;
                    }
                } finally {
                    powerFlag.unlock();
                }
            }

            @Override
            public synchronized Set<ModuleType> obtainOrCollision() {
                // The FarIr constant is used directly rather than through fromDevice.
                return DeviceFunction.FarIr.obtain();
            }

            @Override
            public synchronized void relinquish() {
                if (DeviceFunction.FarIr.isObtainedHere())
                    DeviceFunction.FarIr.release();
            }

            @Override
            public synchronized boolean isObtainedHere() {
                return DeviceFunction.FarIr.isObtainedHere();
            }

        };

        private final SerialModuleB fingerPrintHandle = new SerialModuleB() {

            // Returns no serial config.
            @Override
            public SerialPort.SerialPortConfig getSerialPortConfig() {
                return null;
            }

            @Override
            public synchronized void powerOn() {
                // Toggles xt_lf_en, the same pin used by the LF reader and the built-in far-IR. No
                // route is set, so the UART stays on whichever route was selected last.
                PowerPin.xt_lf_en.setPower(true);
            }

            @Override
            public synchronized void powerOff() {
                PowerPin.xt_lf_en.setPower(false);
            }

            @Override
            public synchronized Set<ModuleType> obtainOrCollision() {
                SenterLog.debug(TAG, "fingerPrintHandle:obtainOrCollision");
                // Returns an empty set on success, or the modules held elsewhere that block the
                // FingerPrint lock.
                return DeviceFunction.fromDevice(ModuleType.FingerPrint).obtain();
            }

            @Override
            public synchronized void relinquish() {
                SenterLog.debug(TAG, "fingerPrintHandle:relinquish");
                DeviceFunction aDeviceFunction = DeviceFunction.fromDevice(ModuleType.FingerPrint);
                if (aDeviceFunction.isObtainedHere())
                    aDeviceFunction.release();
            }

            @Override
            public synchronized boolean isObtainedHere() {
                SenterLog.debug(TAG, "fingerPrintHandle:isObtainedHere");
                return DeviceFunction.fromDevice(ModuleType.FingerPrint).isObtainedHere();
            }
        };

        // Printer on /dev/ttyHSL1 at 9600 baud with 8 data bits, no parity and one stop bit.
        private final SerialModule printerHandle = new SerialModule() {

            @Override
            public SerialPortConfig getSerialPortConfig() {
                return SerialPortConfig.create(UartDevice.ttyHSL1.getPath(), 9600, 386,
                        PortConfigurator.DataBits.CSize8, PortConfigurator.Parity.Non,
                        PortConfigurator.StopBits.StopBits1);
            }

            @Override
            public void powerOn() {
                // Unlike the other handles, power comes before the route switch: xt_dc_in_en is
                // raised first, then route Bottom sets xt_uart_a high and xt_uart_b low.
                PowerPin.xt_dc_in_en.setPower(true);
                UartDevice.ttyHSL1.setUartRoute(UartDevice.UartRoute.Bottom);
            }

            @Override
            public void powerOff() {
                // The route pins are left in the Bottom state.
                PowerPin.xt_dc_in_en.setPower(false);
            }

            @Override
            public Set<ModuleType> obtainOrCollision() {
                return DeviceFunction.Printer.obtain();
            }

            @Override
            public void relinquish() {
                if (DeviceFunction.Printer.isObtainedHere())
                    DeviceFunction.Printer.release();
            }

            @Override
            public boolean isObtainedHere() {
                return DeviceFunction.Printer.isObtainedHere();
            }
        };

        // RS485 port on /dev/ttyHSL1. What each power call does depends on the RS485 build mode,
        // and mode DefaultAsNon makes both calls throw IllegalStateException.
        private CommandDevice rs485Handle = new CommandDevice() {
            @Override
            public String getPortPath() {
                return UartDevice.ttyHSL1.getPath();
            }

            @Override
            public void powerOn() {
                //重定向为外置模块

                switch (HardwareConfiguration.getInstance().getRs485BuildMode()) {
                    case DefaultAsNon:
                        throw new IllegalStateException();
                    case JacketAsFarIrWithRs485:
                        // Jacket mode runs a timed sequence: route Out, rfid_io1 low, rfid_io2
                        // high, io_3v3 high, wait 100 ms, uhf_en high, wait 100 ms, rfid_io2 low,
                        // wait 10 ms. The caller therefore blocks for about 210 ms. A mode
                        // matching neither case leaves the switch without touching any pin.
                        UartDevice.ttyHSL1.setUartRoute(UartDevice.UartRoute.Out);
                        PowerPin.xt_reserved_rfid_io1.setPower(false);
                        PowerPin.xt_reserved_rfid_io2.setPower(true);
                        /** IO_3V3_EN  **/
                        PowerPin.xt_reserved_io_3v3_en.setPower(true);
                        // SystemClock.sleep does not throw InterruptedException, so each wait runs
                        // to its end even if the thread is interrupted.
                        SystemClock.sleep(100);
                        /** 使能uhf **/
                        PowerPin.xt_uhf_en.setPower(true);

                        // Second 100 ms wait after uhf_en rises. Only after it is rfid_io2, raised
                        // at the start, dropped again, so it stays high across the whole power-up
                        // of io_3v3 and uhf_en.
                        SystemClock.sleep(100);
                        /** RFID_IO2  **/
                        PowerPin.xt_reserved_rfid_io2.setPower(false);
                        SystemClock.sleep(10);
                        break;
                }
            }

            @Override
            public void powerOff() {
                switch (HardwareConfiguration.getInstance().getRs485BuildMode()) {
                    case DefaultAsNon:
                        throw new IllegalStateException();
                    case JacketAsFarIrWithRs485:
                        // Jacket mode raises rfid_io2 first, then drops uhf_en after 20 ms, io_3v3
                        // after another 100 ms, and rfid_io1 and rfid_io2 after 10 ms more, about
                        // 130 ms in all. The route pins stay on Out.
                        PowerPin.xt_reserved_rfid_io2.setPower(true);
                        SystemClock.sleep(20);
                        /**
                         * UHF_EN
                         */
                        PowerPin.xt_uhf_en.setPower(false);
                        /**
                         * IO_3V3_EN
                         */
                        SystemClock.sleep(100);
                        PowerPin.xt_reserved_io_3v3_en.setPower(false);
                        /**
                         * RFID_IO1
                         * RFID_IO2
                         */
                        SystemClock.sleep(10);
                        PowerPin.xt_reserved_rfid_io1.setPower(false);
                        PowerPin.xt_reserved_rfid_io2.setPower(false);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public Set<ModuleType> obtainOrCollision() {
                // Uses the Rs485 constant directly because fromDevice has no Rs485 case.
                return DeviceFunction.Rs485.obtain();
            }

            @Override
            public void relinquish() {
                if (DeviceFunction.Rs485.isObtainedHere())
                    DeviceFunction.Rs485.release();
            }

            @Override
            public boolean isObtainedHere() {
                return DeviceFunction.Rs485.isObtainedHere();
            }
        };

        @Override
        public PowerModule getUhfHandle() {
            return uhfHandle;
        }

        @Override
        public Transceiver getLfHandle() {
            return lfHandle;
        }

        @Override
        public SerialModuleA getFarIrHandle() {
            return farIrHandle;
        }

        @Override
        public SerialModuleB getFingerPrintHandle() {
            return fingerPrintHandle;
        }

        @Override
        public SerialModule getPrinterHandle() {
            return printerHandle;
        }

        @Override
        public CommandDevice getRs485Handle() {
            return rs485Handle;
        }
    };

    /**
     * One constant per powerable function. Each has a process lock for ownership across processes
     * and a table that says, for each of eleven pins, whether powerOn drives it high (l), low (o)
     * or leaves it alone (x). UHF has two rows, chosen by build mode. A null column marks a pin
     * the row does not define, and powerOn or powerOff throws IllegalStateException when it
     * reaches that pin.
     */
    private enum DeviceFunction {

        /**
         * Barcode powerOn raises xt_scan_en and lowers both UART pins, which is route Top;
         * powerOff drops only xt_scan_en.
         */
        Barcode(ModuleType.Barcode,
                PowerMode.l, PowerMode.x, PowerMode.x, PowerMode.x, PowerMode.x, PowerMode.x,
                PowerMode.x, PowerMode.x, PowerMode.x, PowerMode.o, PowerMode.o, "Barcode"),

        FingerPrint(ModuleType.FingerPrint,
                null, null, null, null, null, null, null, null, null, PowerMode.l, PowerMode.o, "FingerPrint"),

        Printer(ModuleType.Printer,
                null, null, null, null, null, null, null, null, null, PowerMode.l, PowerMode.o, "Printer"),

        UhfOuter(ModuleType.Uhf,
                PowerMode.x, PowerMode.x, PowerMode.l, PowerMode.x, PowerMode.x, PowerMode.x,
                PowerMode.x, PowerMode.x, PowerMode.x, PowerMode.o, PowerMode.l, "UhfOuter"),

        /**
         * UhfOuter and UhfInner report the same ModuleType.Uhf but get separate process
         * locks, so fromDevice must keep picking the same row for the life of a holder.
         */
        UhfInner(ModuleType.Uhf,
                null, null, null, null, null, null, null, null, null, PowerMode.l,
                PowerMode.l, "UhfInner"),

        /**
         * Only the two UART columns are set, so the table powers Lf by raising both route pins
         * (route Inner) and powers it off by lowering both; xt_lf_en is left alone.
         */
        Lf(ModuleType.Lf,
                PowerMode.x, PowerMode.x, PowerMode.x, PowerMode.x, PowerMode.x, PowerMode.x,
                PowerMode.x, PowerMode.x, PowerMode.x, PowerMode.l, PowerMode.l, "Lf"),

        FarIr(ModuleType.FarIr,
                null, null, null, null, null, null, null, null, null, PowerMode.l, PowerMode.l,
                "FarIr"),

        Rs485(ModuleType.Rs485,
                null, null, null, null, null, null, null, null, null, null, null, "Rs485");

        private final ModuleType device;

        private DeviceFunction(ModuleType aDevice, PowerMode scan_en, PowerMode dc_in_en,
                               PowerMode uhf_en, PowerMode lf_en, PowerMode rfid_5v_en, PowerMode io_3v3_en,
                               PowerMode print_io, PowerMode rfid_io1, PowerMode rfid_io2, PowerMode uartA_state,
                               PowerMode uartB_state, String aName) {
            device = aDevice;
            // The map is keyed by PowerPin in a HashMap, so powerOn and powerOff visit the pins in
            // hash order rather than column order. Null columns are stored as null values, which
            // the power methods check.
            final Map<PowerPin, PowerMode> rawMap = new HashMap<PowerPin, PowerMode>();
            rawMap.put(PowerPin.xt_scan_en, scan_en);
            rawMap.put(PowerPin.xt_dc_in_en, dc_in_en);
            rawMap.put(PowerPin.xt_uhf_en, uhf_en);
            rawMap.put(PowerPin.xt_lf_en, lf_en);
            rawMap.put(PowerPin.xt_rfid_5v_en, rfid_5v_en);
            rawMap.put(PowerPin.xt_reserved_io_3v3_en, io_3v3_en);
            rawMap.put(PowerPin.xt_reserved_print_io, print_io);
            rawMap.put(PowerPin.xt_reserved_rfid_io1, rfid_io1);
            rawMap.put(PowerPin.xt_reserved_rfid_io2, rfid_io2);
            rawMap.put(PowerPin.xt_uart_a, uartA_state);
            rawMap.put(PowerPin.xt_uart_b, uartB_state);
            powerPins = Collections.unmodifiableMap(rawMap);

            // Each row gets its own lock, e.g. FunctionPowerStatementFlag.UhfOuter, so holding one
            // function never holds another.
            lock = ProcessLock.createProcessLock("FunctionPowerStatementFlag." + aName);
        }

        private final ProcessLock lock;
        private final Map<PowerPin, PowerMode> powerPins;

        /**
         * Returns an empty set when this process already holds self. The row comes from
         * ConflictGroup, which pairs no functions, so every entry is false and any function
         * another process holds, self included, is reported. Example: another process holds
         * Printer, so Barcode's check returns {Printer}.
         */
        public static synchronized Set<DeviceFunction> findConflicts(
                DeviceFunction self) {
            if (self.isObtainedHere()) {
                return Collections.unmodifiableSet(new HashSet<DeviceFunction>());
            }
            final Set<DeviceFunction> conflicts = new HashSet<DeviceFunction>();
            try {
                powerFlag.lock();
                final Map<DeviceFunction, Boolean> conflictRow = new HashMap<DeviceFunction, Boolean>();
                conflictRow.putAll(ConflictGroup.getConflictMap().get(self));
                for (DeviceFunction x : conflictRow.keySet()) {
                    // functions not flagged in the map count as conflicting once another process holds them
                    if (conflictRow.get(x) != null && !conflictRow.get(x)) {
                        if (x.isLocked()) {
                            SenterLog.error(TAG, "发现一个冲突功能：" + x.device);
                            conflicts.add(x);
                        }
                    }
                }
            } finally {
                powerFlag.unlock();
            }
            return Collections.unmodifiableSet(conflicts);
        }

        public static synchronized Set<DeviceFunction> findConflictsOf(
                DeviceManager.ModuleType moduleType) {
            return findConflicts(DeviceFunction.fromDevice(moduleType));
        }

        /**
         * Maps a module to its row. Uhf depends on the current UHF build mode: DefaultAsBuildOut
         * gives UhfOuter and any other mode gives UhfInner. Rs485 and other unlisted modules throw
         * IllegalArgumentException, and a null argument makes the enum switch throw
         * NullPointerException.
         */
        public static DeviceFunction fromDevice(DeviceManager.ModuleType d) {
            DeviceFunction function = null;
            switch (d) {
                case Barcode:
                    function = DeviceFunction.Barcode;
                    break;
                case FarIr:
                    function = DeviceFunction.FarIr;
                    break;
                case FingerPrint:
                    function = DeviceFunction.FingerPrint;
                    break;
                case Lf:
                    function = DeviceFunction.Lf;
                    break;
                case Printer:
                    function = DeviceFunction.Printer;
                    break;
                case Uhf:
                    function = HardwareConfiguration.getInstance().getUhfBuildMode() == HardwareConfiguration.UhfMode.DefaultAsBuildOut
                            ? DeviceFunction.UhfOuter
                            : DeviceFunction.UhfInner;
                    break;
                default:
                    throw new IllegalArgumentException();
            }
            return function;
        }

        /**
         * Runs under powerFlag. If the function is already held here, it returns an empty set
         * without locking again. A non-empty conflict set is returned as ModuleTypes, and the lock
         * is not taken. Otherwise the function's process lock is taken and an empty set is
         * returned, so an empty result means success.
         */
        public Set<ModuleType> obtain() {
            powerFlag.lock();
            try {
                if (lock.isLockedHere()) {
                    SenterLog.debug(TAG, "obtain:", device.name(), " is locked here");
                    return new HashSet<DeviceManager.ModuleType>();
                }
                final Set<DeviceFunction> conflictSet = findConflicts(this);
                if (conflictSet.size() > 0) {
                    final StringBuilder conflictNames = new StringBuilder();
                    for (DeviceFunction conflict : conflictSet) {
                        conflictNames.append(" " + conflict.name());
                    }
                    SenterLog.debug(TAG, "obtain:", device.name(), " failed with collision :",
                            conflictNames);
                    final Set<DeviceManager.ModuleType> conflictModules = new HashSet<ModuleType>();
                    for (DeviceFunction conflict : conflictSet) {
                        conflictModules.add(conflict.device);
                    }
                    return Collections.unmodifiableSet(conflictModules);
                } else {
                    SenterLog.verbose(TAG, "obtain:", device.name(), " is not locked here");
                    // The conflict check and the locking happen within the same powerFlag hold, so
                    // another obtain that also takes powerFlag cannot slip in between them.
                    lock.lock();
                    SenterLog.debug(TAG, "obtain:" + device.name() + " relock success? true");
                    return new HashSet<ModuleType>();
                }
            } finally {
                powerFlag.unlock();
            }
        }

        /**
         * True only when another process holds this function's lock. A hold by this process does
         * not count, which is why findConflicts never reports the caller's own functions.
         */
        public synchronized boolean isLocked() {
            powerFlag.lock();
            try {
                return lock.isLockedByOthers();
            } finally {
                powerFlag.unlock();
            }
        }

        public synchronized boolean isObtainedHere() {
            powerFlag.lock();
            try {
                return lock.isLockedHere();
            } finally {
                powerFlag.unlock();
            }
        }

        /**
         * The handles call this only after isObtainedHere returns true.
         */
        public synchronized void release() {
            powerFlag.lock();
            try {
                lock.unlock();
            } finally {
                powerFlag.unlock();
            }
        }

        /**
         * The ownership check comes before any pin is written, so a caller that has not obtained
         * the function changes nothing and gets IllegalStateException.
         */
        public synchronized void powerOn() {
            powerFlag.lock();
            try {
                if (!isObtainedHere()) {
                    throw new IllegalStateException("Obtain the function first please");
                }

                for (PowerPin pin : powerPins.keySet()) {
                    PowerMode mode = powerPins.get(pin);
                    if (mode == null) {
                        throw new IllegalStateException("This function has not been implemented");
                    }
                    switch (mode) {
                        case l:
                            pin.setPower(true);
                            break;
                        case o:
                            pin.setPower(false);
                            break;
                        case x:
                            break;
                        default:
                            throw new IllegalArgumentException();
                    }
                }
            } finally {
                powerFlag.unlock();
            }
        }

        /**
         * Only pins marked l are driven low. Pins marked o keep the low level from powerOn and
         * pins marked x are untouched, so Barcode's UART pins stay on route Top after powerOff.
         */
        public synchronized void powerOff() {
            powerFlag.lock();
            try {
                if (!isObtainedHere()) {
                    throw new IllegalStateException("Obtain the function first please");
                }
                for (PowerPin pin : powerPins.keySet()) {
                    PowerMode mode = powerPins.get(pin);
                    if (mode == null) {
                        throw new IllegalStateException("This function has not been implemented");
                    }
                    switch (mode) {
                        case l:
                            pin.setPower(false);
                            break;
                        case o:
                        case x:
                            break;
                        default:
                            throw new IllegalArgumentException();
                    }
                }
            } finally {
                powerFlag.unlock();
            }
        }

        /**
         * Each constant names a function and the partners it may be held with; findConflicts skips
         * partner entries because they are marked true. As declared, no constant passes any
         * partner, so the loop in the static initializer never runs and every entry stays false.
         */
        private enum ConflictGroup {
            P1(DeviceFunction.Barcode),
            P2(DeviceFunction.FarIr),
            P3(DeviceFunction.FingerPrint),
            P4(DeviceFunction.Lf),
            P5(DeviceFunction.Printer),
            P6(DeviceFunction.UhfInner),
            P7(DeviceFunction.UhfOuter),
            P8(DeviceFunction.Rs485)
            ;

            private final DeviceFunction function;
            private final DeviceFunction[] conflicts;

            private ConflictGroup(DeviceFunction function, DeviceFunction... conflicts) {
                this.function = function;
                this.conflicts = conflicts;
            }

            public final static Map<DeviceFunction, Map<DeviceFunction, Boolean>> conflictMap;

            static {
                // Built in three passes. First, every pair of functions starts false. Second, each
                // listed partner is marked true. Third, each row is wrapped read-only.
                final Map<DeviceFunction, Map<DeviceFunction, Boolean>> rawMap =
                        new HashMap<DeviceFunction, Map<DeviceFunction, Boolean>>();
                {
                    for (DeviceFunction f : DeviceFunction.values()) {
                        final Map<DeviceFunction, Boolean> aMap = new HashMap<DeviceFunction, Boolean>();
                        for (DeviceFunction g : DeviceFunction.values()) {
                            aMap.put(g, false);
                        }
                        rawMap.put(f, aMap);
                    }
                }
                {
                    for (ConflictGroup a : ConflictGroup.values()) {
                        final DeviceFunction function = a.function;
                        final DeviceFunction[] conflicts = a.conflicts;
                        for (int i = 0; i < conflicts.length; i++) {
                            // Both directions are set so the table stays symmetric: listing B
                            // under A also marks A in B's row.
                            rawMap.get(function).put(conflicts[i], true);
                            rawMap.get(conflicts[i]).put(function, true);
                        }
                    }
                }
                {
                    for (DeviceFunction f : DeviceFunction.values()) {
                        rawMap.put(f, Collections.unmodifiableMap(rawMap.get(f)));
                    }
                }
                conflictMap = Collections.unmodifiableMap(rawMap);
            }

            /**
             * The only shown caller is findConflicts, so the first call triggers the static
             * initializer above once DeviceFunction's constants already exist.
             */
            public final synchronized static Map<DeviceFunction, Map<DeviceFunction, Boolean>> getConflictMap() {
                return conflictMap;
            }
        }

    }

    /**
     * The single UART. setUartRoute selects which module it reaches by writing xt_uart_a and then
     * xt_uart_b; a null route throws IllegalArgumentException.
     */
    private enum UartDevice {
        ttyHSL1("/dev/ttyHSL1");

        final private String path;

        UartDevice(String path) {
            this.path = path;
        }

        final public String getPath() {
            return path;
        }

        public void setUartRoute(UartRoute route) {
            if (route == null) {
                throw new IllegalArgumentException();
            }
            PowerPin.xt_uart_a.setPower(route.isAHigh());
            PowerPin.xt_uart_b.setPower(route.isBHigh());
        }

        public enum UartRoute {
            /**
             * Bits are given as (a, b). In the handles, the printer uses Bottom, UHF and the
             * jacket far-IR use Out, LF and the built-in far-IR use Inner, and the barcode scanner
             * uses Top.
             */
            Top(0, 0), Bottom(1, 0), Out(0, 1), Inner(1, 1);
            private final int aBit;
            private final int bBit;

            private UartRoute(int a, int b) {
                // Rejects bits other than 0 or 1, so each route maps to exactly two boolean pin
                // levels.
                if (a != 0 && a != 1) {
                    throw new IllegalArgumentException();
                }
                if (b != 0 && b != 1) {
                    throw new IllegalArgumentException();
                }
                aBit = a;
                bBit = b;
            }

            public boolean isAHigh() {
                return aBit == 1;
            }

            public boolean isBHigh() {
                return bBit == 1;
            }
        }
    }

    /**
     * Each constant writes one sysfs node in the shared xt_dev.68 directory through
     * FilePowerSwitch. The node name can differ from the constant name, e.g. xt_reserved_io_3v3_en
     * writes xt_io_3v3_en.
     */
    private enum PowerPin implements PowerSwitch {

        @Deprecated
        xt_gps_3v3_en("/sys/devices/soc.0/xt_dev.68/", "xt_gps_3v3_en"),
        xt_dc_in_en("/sys/devices/soc.0/xt_dev.68/", "xt_dc_in_en"),
        xt_lf_en("/sys/devices/soc.0/xt_dev.68/", "xt_lf_en"),
        xt_rfid_5v_en("/sys/devices/soc.0/xt_dev.68/", "xt_rfid_5v_en"),
        xt_uhf_en("/sys/devices/soc.0/xt_dev.68/", "xt_uhf_en"),
        xt_reserved_io_3v3_en("/sys/devices/soc.0/xt_dev.68/", "xt_io_3v3_en"),

        xt_reserved_print_io("/sys/devices/soc.0/xt_dev.68/", "xt_print_io"),

        xt_reserved_rfid_io1("/sys/devices/soc.0/xt_dev.68/", "xt_rfid_io1"),

        xt_reserved_rfid_io2("/sys/devices/soc.0/xt_dev.68/", "xt_rfid_io2"),

        xt_scan_en("/sys/devices/soc.0/xt_dev.68/", "xt_scan_en"),

        xt_uart1_start("/sys/devices/soc.0/xt_dev.68/", "xt_uart1_start"),

        xt_uart_a("/sys/devices/soc.0/xt_dev.68/", "xt_uart_a"),

        xt_uart_b("/sys/devices/soc.0/xt_dev.68/", "xt_uart_b"),

        ;

        private static final String sysfsRoot = "/sys/devices/soc.0/xt_dev.68/";
        final private FilePowerSwitch sysfs;

        private PowerPin(String root, String node) {
            sysfs = FilePowerSwitch.create(root, node);
        }

        @Override
        final public synchronized String getPath() {
            return sysfs.getPath();
        }

        @Override
        final public synchronized void setPower(boolean isOn) {
            sysfs.setPower(isOn);
        }

        @Override
        public Boolean isOn() {
            throw new UnsupportedOperationException();
        }
    }
}
