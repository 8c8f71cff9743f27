/*
 * Detects which handheld product model the app runs on from system properties, picks one platform
 * driver for it, and forwards hardware operations to that driver. The private constructor reads
 * the product name and label properties, maps them to a ProductModel, and stores a matching driver
 * in a static field shared by all instances. getInstance builds the singleton and drops it again
 * when no driver was chosen. Most public methods are thin pass-throughs to that driver, while two
 * traffic readers run shell commands themselves and parse byte counters from the output. Nested
 * enums and abstract classes describe models, modules, dial states, chipsets and the hardware
 * handles a driver hands out.
 */
package com.ralvivan;

import android.content.Context;
import android.os.SystemClock;

import com.ralvivan.support.openapi.StNetMnger;
import com.ralvivan.support.util.LogUtil;
import com.ralvivan.support.util.SenterLog;
import com.ralvivan.support.util.SerialPort;
import com.ralvivan.support.util.ShellUtil;
import com.ralvivan.support.util.SystemProperties;

import java.util.List;
import java.util.Locale;
import java.util.Set;

public class DeviceManager {
    public static final String TAG = "SystemOper";
    /**
     * Static and set only by the constructor, and never cleared in this class. Once it is
     * non-null, a later construction skips detection entirely.
     */
    private static PlatformApi driver = null;
    private static DeviceManager instance = null;
    ChipsetType chipset;
    /**
     * Stays null when no rule matches and the brand is not the vendor's. In that case driver stays
     * null too.
     */
    ProductModel model;
    private DeviceManager() {
        if (driver == null) {
            // Earlier checks win. st306b and ST307 are case-sensitive prefix tests, and the rest
            // are case-insensitive substring tests. A name like "demo_st317" therefore becomes
            // ST317, while an upper-case "ST306B" misses the first test and falls through to the
            // label rules.
            String name = SystemProperties.getSysProp("ro.product.name");
            if (name.startsWith("st306b")) {
                this.model = ProductModel.ST306B;
            } else if (name.startsWith("ST307")) {
                this.model = ProductModel.ST307;
            } else if (name.toUpperCase(Locale.ENGLISH).contains("ST308")) {
                // ST308 and ST309 names are treated as ST317, so they get BuiltInDriver.
                this.model = ProductModel.ST317;
            } else if (name.toUpperCase(Locale.ENGLISH).contains("ST309")) {
                this.model = ProductModel.ST317;
            } else if (name.toUpperCase(Locale.ENGLISH).contains("ST317")) {
                this.model = ProductModel.ST317;
            } else if (name.toUpperCase(Locale.ENGLISH).contains("PDA_")) {

                // A PDA_ name is resolved by its label. A label containing ST-3 means ST317.
                // Otherwise only a vendor-brand device gets Unknown, and any other brand keeps
                // model null.
                if (SystemProperties.getSysProp("pt.label").contains("ST-3")) {
                    this.model = ProductModel.ST317;
                }else {
                    if(isVendorBrand()){
                        // only devices of the vendor's own brand fall back to the unknown model
                        this.model = ProductModel.Unknown;
                    }
                }

            } else if (name.toUpperCase(Locale.ENGLISH).contains("ST907")) {
                // An ST907 name splits on the label: ST-T002 anywhere in it, in any case, gives
                // ST917, and anything else gives ST907.
                if (SystemProperties.getSysProp("pt.label").toUpperCase().contains("ST-T002".toUpperCase())) {
                    this.model = ProductModel.ST917;
                } else {
                    this.model = ProductModel.ST907;
                }
            } else if (name.toUpperCase(Locale.ENGLISH).contains("ST327")) {
                this.model = ProductModel.ST327;
            } else if (name.toUpperCase(Locale.ENGLISH).contains("ST917")) {
                this.model = ProductModel.ST917;
            } else {
                // With no name match the label alone decides, tested in this order: ST-T1 to
                // ST907, ST-T002 to ST917, ST-T003 to ST908, ST-4 to ST327. For example, a label
                // "st-t10" contains ST-T1 once upper-cased and becomes ST907.
                String label = SystemProperties.getSysProp("pt.label");
                if (label.toUpperCase().contains("ST-T1".toUpperCase())) {
                    this.model = ProductModel.ST907;
                } else if (label.toUpperCase().contains("ST-T002".toUpperCase())) {
                    this.model = ProductModel.ST917;
                } else if (label.toUpperCase().contains("ST-T003".toUpperCase())) {
                    this.model = ProductModel.ST908;
                } else if (label.toUpperCase().contains("ST-4".toUpperCase())) {
                    this.model = ProductModel.ST327;
                } else {
                    if(isVendorBrand()){
                        this.model = ProductModel.Unknown;
                    }
                }
            }
            if (this.model != null) {

                // Models with their own driver class return straight away. ST327 and Unknown break
                // out of the switch to reach the assignment below, and Unknown logs the
                // compatibility notice first.
                switch (this.model) {
                    case ST317:
                    case ST907:
                        driver = new BuiltInDriver();
                        return;

                        case ST327:
                        break;
                    case Unknown:
                        reportCompatibilityMode();
                        break;


                    case ST908:
                        driver = new SystemCtl();
                        return;
                    case ST917:
                        driver = new PeripheralPowerControl();
                        return;
                    case ST306B:
                    case ST307:
                        driver = new SystemControl7627();
                        return;
                }

                // ST327 and unknown models use the default driver
                driver = new DefaultBuiltInDriver();



            }
        }
    }

    /**
     * Called when no driver could be chosen. It logs each message in Chinese and English, and
     * non-vendor brands get a variant that asks to confirm the product.
     */
    private static void reportUnknownModelError() {
        if (isVendorBrand()) {
            LogUtil.error("SDK", "无法检测到当前运行的产品型号，请联系公司更新SDK");
            LogUtil.error("SDK", "Unable to detect the current product model,please contact company for updating the SDK");
        }else{
            LogUtil.error("SDK", "无法检测到当前运行的产品型号，请确认当前运行的产品并联系公司更新SDK");
            LogUtil.error("SDK", "Unable to detect the current product model,please confirm the product and contact company for updating the SDK");
        }

    }
    /**
     * Logs only on vendor-brand devices, which matches the only paths that assign Unknown.
     */
    private static void reportCompatibilityMode() {
        if (isVendorBrand()) {
            LogUtil.error("SDK", "无法检测到当前运行的产品型号，将以兼容模式运行，请联系公司更新SDK");
            LogUtil.error("SDK", "Unable to detect the current product model,will run in compatible mode,please contact company for updating the SDK");
        }
    }
    /**
     * Case-insensitive substring test on the trimmed ro.product.brand property, so any brand value
     * containing the vendor name counts.
     */
    private static  boolean isVendorBrand(){
        return  SystemProperties.getSysProp("ro.product.brand").trim().toUpperCase(Locale.ENGLISH).contains("Senter".toUpperCase(Locale.ENGLISH));
    }


    /**
     * Returns null when detection finds no driver. The failed instance is not kept, so each later
     * call repeats detection and logs the error again.
     */
    public static synchronized DeviceManager getInstance() {
        DeviceManager deviceManager;
        synchronized (DeviceManager.class) {
            if (instance == null) {
                instance = new DeviceManager();
                if (driver == null) {
                    // no driver fits this device
                    instance = null;
                    reportUnknownModelError();
                }
            }
            deviceManager = instance;
        }
        return deviceManager;
    }

    /**
     * This and the other null-checked wrappers do nothing when driver is null. The wrappers
     * without a check rely on getInstance handing out an instance only after a driver was chosen.
     */
    public void telephoneOff() {
        if (driver != null) {
            driver.telephoneOff();
        }
    }

    /**
     * Returns false when there is no driver, so false alone does not show that a driver reported
     * the device idle.
     */
    public boolean isBusy() {
        if (driver != null) {
            return driver.isBusy();
        }
        return false;
    }

    public boolean isLocked() {
        if (driver != null) {
            return driver.isLocked();
        }
        return false;
    }

    public void lookforOn() {
        if (driver != null) {
            driver.lookforOn();
        }
    }

    public void lookforOff() {
        if (driver != null) {
            driver.lookforOff();
        }
    }

    /**
     * Calls the driver's init. It is separate from init(Context), which attaches a context to the
     * driver.
     */
    public void initModules() {
        if (driver != null) {
            driver.init();
        }
    }

    public void dmmPowerOn() {
        if (driver != null) {
            driver.dmmPowerOn();
        }
    }

    public void fsmPowerOn() {
        if (driver != null) {
            driver.fsmPowerOn();
        }
    }

    public void fsmPowerOff() {
        if (driver != null) {
            driver.fsmPowerOff();
        }
    }

    public void onuPowerOn() {
        if (driver != null) {
            driver.onuPowerOn();
        }
    }

    public void onuPowerOff() {
        if (driver != null) {
            driver.onuPowerOff();
        }
    }

    public void dmmPowerOff() {
        if (driver != null) {
            driver.dmmPowerOff();
        }
    }

    public void onuPowerOnAlt() {
        if (driver != null) {
            driver.onuPowerOnAlt();
        }
    }

    public void onuPowerOffAlt() {
        if (driver != null) {
            driver.onuPowerOffAlt();
        }
    }

    public String getCableTesterSerialPortPath() {
        return driver.getCableTesterSerialPortPath();
    }

    public String getPonSerialPortPath() {
        return driver.getPonSerialPortPath();
    }

    public String getTelephoneSerialPortPath() {
        return driver.getTelephoneSerialPortPath();
    }

    public Base getBarcodeScannerHandle() {
        return driver.getBarcodeScannerHandle();
    }

    public void release() {
        driver.release();
    }

    /**
     * Returns the driver's module handles. The base Driver throws IllegalAccessError for every
     * handle a subclass does not override.
     */
    public final Driver getIotHandle() {
        return driver.getIotHandle();
    }

    public enum ProductModel {
        Unknown,
        ST306B,
        ST307,
        ST317,
        ST907,
        ST327,
        ST917,
        ST908

    }

    /**
     * A null model makes the switch throw NullPointerException. Unknown runs the built-in driver
     * of ST327.
     */
    public DriverType getDriverType() {
        switch (this.getModel()) {
            case ST907:
            case ST908:
            case ST917:
                return DriverType.External;
            case ST306B:
            case ST307:
            case ST317:
            case ST327:
            case Unknown:
                return DriverType.BuiltIn;
            default:
                throw new UnsupportedOperationException("this sdk is running in unknown product");
        }

    }

    public enum ModuleType {
        Route,
        Fsm,
        Dmm,
        Pon,
        Lookfor,
        RedLight,
        Xdsl,
        Onu,
        TelephoneLineTester,
        CableTester,
        Barcode,
        FingerPrint,
        Lf,
        Uhf,
        FarIr,
        Printer,
        Rs485,
        ;
    }

    /**
     * Passes the requested module to the driver's collision check and returns the set of modules
     * it reports.
     */
    public Set<ModuleType> getModules(ModuleType functionModule) {
        return driver.checkFunctionCollisions(functionModule);
    }

    public void init(Context context) {
        if (driver != null) {
            driver.attach(context);
        }
    }

    public void setPppoeLedState(Context context, boolean on) {
        driver.setPppoeLedState(context, on);
    }

    public void setPppoeParams(String user, String password) {
        driver.setPppoeParams(user, password);
    }

    public long[] getTrafficStats(StNetMnger.NetworkNode networkNode) {
        if (networkNode == null) {
            throw new IllegalArgumentException("node can't be null");
        }
        long[] stats = null;
        String iface = networkNode.name();

        ShellUtil.open(false);
        // The grep keeps the line with RX bytes. awk field 2 is the receive counter and field 6
        // the transmit counter, and tr deletes every character of "bytes:". For "RX bytes:1234
        // (1.2 KiB)  TX bytes:5678 (5.5 KiB)" the two commands yield 1234 and 5678.
        List<String> l = ShellUtil.exec("busybox ifconfig -a " + iface + "|busybox grep 'RX bytes'|busybox awk '{print $2}'|busybox tr -d 'bytes:'");
        List<String> p = ShellUtil.exec("busybox ifconfig -a " + iface + "|busybox grep 'RX bytes'|busybox awk '{print $6}'|busybox tr -d 'bytes:'");
        ShellUtil.close();
        // Returns null when either command gives no output, when either line contains "error", or
        // when a value does not parse as a long.
        if (l == null || p == null || l.size() == 0 || p.size() == 0) {
            return null;
        } else {
            String rec = l.get(0).trim();
            String send = p.get(0).trim();
            if (rec.contains("error") || send.contains("error")) {
                SenterLog.verbose("网络检测", "检测到PPPOE 未 连接");
                return null;
            }
            // On NumberFormatException stats stays null, so null is returned after the
            // not-connected log.
            try {
                stats = new long[]{Long.valueOf(rec), Long.valueOf(send)};
                SenterLog.verbose("网络检测", "检测到PPPOE 已 连接");

            } catch (NumberFormatException e) {
                SenterLog.verbose("网络检测", "检测到PPPOE 未 连接");
            }
            return stats;
        }

    }

    /**
     * Codes match the driver's PPPoE state values: 1 maps to DialSuc, 2 to Dialing, 3 to NoDial.
     */
    public enum DialState {
        NoDial(3),
        Dialing(2),
        DialSuc(1);

        private final int code;

        DialState(int code) {
            this.code = code;
        }

        /**
         * Any code other than 1, 2 or 3 gives null, so getDialStateEnum can return null.
         */
        static DialState fromCode(int i) {
            switch (i) {
                case 1:
                    return DialSuc;
                case 2:
                    return Dialing;
                case 3:
                    return NoDial;
            }
            return null;
        }

        public int getCode() {
            return code;
        }

        /**
         * Returns the constant name, for example "DialSuc".
         */
        public String getDescription() {
            return name();
        }
    }

    @Deprecated
    public ChipsetType getChipset() {
        // Derives the chipset from the driver's class, not from the chipset field.
        // SystemControl7627 gives MSM7627 and BuiltInDriver gives MSM8625. DefaultBuiltInDriver,
        // PeripheralPowerControl and SystemCtl all give MSM8916.
        if (driver == null) {
            return ChipsetType.Unknown;
        } else if (driver instanceof SystemControl7627) {
            return ChipsetType.MSM7627;
        } else if (driver instanceof BuiltInDriver) {
            return ChipsetType.MSM8625;
        } else if (driver instanceof DefaultBuiltInDriver) {
            return ChipsetType.MSM8916;
        } else if (driver instanceof PeripheralPowerControl) {
            return ChipsetType.MSM8916;
        } else if (driver instanceof SystemCtl) {
            return ChipsetType.MSM8916;
        } else {
            return ChipsetType.Unknown;
        }
    }

    public void setNetcardLedState(Context context, boolean on) {
        driver.setNetcardLedState(context, on);
    }

    /**
     * false here covers both a missing driver and a driver that reports no private storage.
     */
    public boolean hasPrivateStorage(Context context) {
        if (driver != null) {
            return driver.hasPrivateStorage(context);
        } else {
            return false;
        }
    }

    public enum ChipsetType {
        Unknown,
        MSM7627,
        MSM8625,
        MSM8916
    }

    public enum DriverType {
        External,
        BuiltIn
    }

    public ProductModel getModel() {
        return model;
    }

    public boolean canWritePrivateStorage(Context context) {
        if (driver != null) {
            return driver.canWritePrivateStorage(context);
        } else {
            return false;
        }

    }

    /**
     * Stops the SDK's ThreadRunner. It does not touch the driver, which release() handles.
     */
    public void shutdownSdk() {
        com.ralvivan.support.util.ThreadRunner.shutdown();
    }

    public boolean canReadPrivateStorage(Context context) {
        if (driver != null) {
            return driver.canReadPrivateStorage(context);
        } else {
            return false;
        }
    }

    public void powerOnModem() {
        driver.powerOnModem();

    }

    public void powerOffModem() {
        driver.powerOffModem();
    }

    public void powerOnPon() {
        driver.powerOnPon();
        // Blocks the calling thread for 200 ms after the driver call. No other power method here
        // waits.
        SystemClock.sleep(200);
    }

    public void powerOffPon() {
        driver.powerOffPon();
    }

    public void startNetcard() {
        SenterLog.verbose(TAG, "startNetcard");
        driver.startNetcard();
    }

    public void stopNetcard() {
        SenterLog.verbose(TAG, "stopNetcard");
        driver.stopNetcard();
    }

    /**
     * Returns the raw driver code. getDialStateEnum maps the same value to DialState.
     */
    public int getDialState() {
        return driver.getPppoeState();
    }

    public DialState getDialStateEnum() {
        return DialState.fromCode(driver.getPppoeState());
    }

    /**
     * Clears the eth0 gateway through NetTool directly, without going through the driver.
     */
    public void clearEth0Gateway() {
        com.ralvivan.support.util.NetTool.Gateway.clear("eth0");
    }

    public boolean isEth0Powered() {
        return driver.isEth0Powered();
    }

    public void startDhcp() {
        driver.startDhcp();
    }

    public void startPppoeDial() {
        driver.startPppoeDial();
    }

    public void stopPppoeDial() {
        driver.stopPppoeDial();
    }

    public int getPppoeError() {
        return driver.getPppoeError();
    }

    public long[] getPppTraffic() {
        ShellUtil.open(false);
        // Scans /proc/net/dev for the first line containing "ppp". After the colon, the first
        // column is received bytes and the ninth is transmitted bytes, so "ppp0: 1500 10 0 0 0 0 0
        // 0 900 8 ..." returns {1500, 900}.
        List<String> l = ShellUtil.exec("cat /proc/net/dev");
        ShellUtil.close();

        // A null shell result returns null without logging. Output with no ppp line logs not
        // connected and then returns null.
        if (l != null) {
            for (int i = 0; i < l.size(); i++) {
                String statStr = l.get(i);
                if (statStr.contains("ppp")) {
                    String s = statStr.split(":")[1].trim().replaceAll("\\s+", " ");
                    String[] ss = s.split(" ");
                    SenterLog.verbose("网络检测", "检测到PPPOE 已 连接");
                    // received bytes and transmitted bytes columns
                    return new long[]{Long.valueOf(ss[0]), Long.valueOf(ss[8])};
                }

            }

            SenterLog.verbose("网络检测", "检测到PPPOE 未 连接");

        }

        return null;
    }

    public final String[] getPppoeCredentials() {
        return driver.getPppoeCredentials();
    }

    public void redLightOn() {
        if (driver != null) {
            driver.redLightOn();
        }
    }

    public void redLightOff() {
        if (driver != null) {
            driver.redLightOff();
        }
    }

    public void cableTesterOn() {
        if (driver != null) {
            driver.cableTesterOn();
        }
    }

    public void cableTesterOff() {
        if (driver != null) {
            driver.cableTesterOff();
        }
    }

    public void telephoneOnLine0() {
        if (driver != null) {
            driver.telephoneOnLine0();
        }
    }

    public void telephoneOnLine1() {
        if (driver != null) {
            driver.telephoneOnLine1();
        }
    }

    /**
     * Abstract hardware handle whose package-private constructor limits subclasses to this
     * package. It pairs port, baud rate, power and UART control with obtainOrCollision,
     * isObtainedHere and relinquish.
     */
    public abstract static class Base {
        Base() {
        }

        public abstract String getPortPath();

        public abstract int getBaudRate();

        public abstract void powerOn();

        public abstract void powerOff();

        public abstract void startUart();

        public abstract void stopUart();

        public abstract Set<ModuleType> obtainOrCollision();

        public abstract boolean isObtainedHere();

        public abstract void relinquish();
    }

    /**
     * Handle set returned by getIotHandle. Each getter below throws IllegalAccessError unless a
     * subclass overrides it, so callers can use only the handles the current driver provides.
     */
    public abstract static class Driver {
        /**
         * SerialModule, SerialModuleA and SerialModuleB declare the same members and differ only
         * by type. This lets the printer, far-IR and fingerprint getters return distinct types.
         */
        public abstract static class SerialModule extends BaseModule {
            public abstract SerialPort.SerialPortConfig getSerialPortConfig();

            public abstract void powerOn();

            public abstract void powerOff();
        }

        public abstract static class SerialModuleA extends BaseModule {

            public abstract SerialPort.SerialPortConfig getSerialPortConfig();

            public abstract void powerOn();

            public abstract void powerOff();
        }
        public abstract static class SerialModuleB extends BaseModule {

            public abstract SerialPort.SerialPortConfig getSerialPortConfig();

            public abstract void powerOn();

            public abstract void powerOff();
        }
        public abstract static class CommandDevice extends BaseModule {
            public abstract String getPortPath();

            public abstract void powerOn();

            public abstract void powerOff();
        }

        public abstract static class Transceiver extends BaseModule {
            public abstract String getPortPath();

            /**
             * Unlike the other modules, power-on here takes the transceiver model to use.
             */
            public abstract void powerOn(TransceiverModel transceiverModel);

            public abstract void powerOff();

            public enum TransceiverModel {
                TransceiverModelA,
                TransceiverModelB,
                TransceiverModelB2,
                TransceiverModelC,
                TransceiverModelD
            }
        }

        public abstract static class PowerModule extends BaseModule {
            public abstract void powerOn();

            public abstract void powerOff();

            public abstract String getPortPath();
        }

        public SerialModuleA getFarIrHandle() {
            throw new IllegalAccessError();
        }

        public SerialModuleB getFingerPrintHandle() {
            throw new IllegalAccessError();
        }

        public SerialModule getPrinterHandle() {
            throw new IllegalAccessError();
        }

        public CommandDevice getRs485Handle() {
            throw new IllegalAccessError();
        }

        public PowerModule getUhfHandle() {
            throw new IllegalAccessError();
        }

        public Transceiver getLfHandle() {
            throw new IllegalAccessError();
        }

        /**
         * Private to Driver, so only its nested module classes extend it and share these three
         * members.
         */
        private abstract static class BaseModule {
            public abstract void relinquish();

            public abstract Set<ModuleType> obtainOrCollision();

            public abstract boolean isObtainedHere();
        }

    }
}
