/*
 * Provides a shared control layer that works mostly by running shell commands through ShellUtil
 * and reading system properties. PPPoE dialing starts and stops an init service. Its credentials
 * live in one file that setPppoeParams writes and getPppoeCredentials parses back, and its state
 * and error code come from the ppp0 operstate file and two properties. Status reads switch
 * ShellUtil's verbose output off and restore it afterwards. Icon changes go out as broadcasts, and
 * one anonymous handle powers a barcode scanner on four models.
 */
package com.ralvivan;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.ralvivan.DeviceManager.Base;
import com.ralvivan.DeviceManager.ModuleType;
import com.ralvivan.support.util.SenterLog;
import com.ralvivan.support.util.ShellUtil;
import com.ralvivan.support.util.SystemProperties;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

abstract class BaseSystemControl extends PlatformApi.PlatformStub {

    public static String dhcpStartCommand = "start dhcpcd-eth";
    public static String aimInfoPath = "/data/data/com.android.providers.telephony/aimInfo";
    public static String pppoeStartCommand = "start pppd_aim_pppoe";
    /**
     * Unlike the other values, this is a complete cat command, not a bare path.
     */
    public static String pppOperStatePath = "cat /sys/class/net/ppp0/operstate";

    public static String pppoeStopCommand = "stop pppd_aim_pppoe";

    private static final String LOG_TAG = "SystemControl";

    /**
     * Returns true when the first line of cat output that holds '=' has "1" somewhere after its
     * first '=', so "status = 1" gives true. Empty output or no such line gives false. A line
     * ending in '=' has no second split element; that exception is printed and scanning continues.
     */
    static boolean isSysFlagSet(String path) {
        List<String> lines = ShellUtil.execute("cat " + path);
        boolean isSet = false;
        for (int i = 0; i < lines.size(); i++) {
            try {
                String t = lines.get(i);
                if (t.contains("=")) {
                    isSet = lines.get(i).split("=")[1].trim().contains("1");
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isSet;
    }

    // 单引号包裹,防止参数被 shell 解释
    private static String shellQuote(String value) {
        // Each embedded quote becomes '\'' so the shell sees one literal word, for example it's
        // becomes 'it'\''s'. A null value becomes the word null.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    @Override
    public void init() {
    }

    @Override
    public Base getBarcodeScannerHandle() {
        // Only the four listed models get the scanner handle; any other model gets
        // IllegalStateException.
        switch (DeviceManager.getInstance().getModel()) {
            case ST306B:
            case ST307:
            case ST317:
            case ST907:
                return barcodeScannerHandle;
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public final String[] getPppoeCredentials() {
        // Both fields start empty, and any failed check replaces the whole result with null rather
        // than returning a partly filled pair.
        String[] cds = {"", ""};

        String cmd = "cat " + aimInfoPath;
        List<String> res = ShellUtil.execute(cmd);
        // Leading lines that contain the command text itself are dropped, so an echoed command is
        // not mistaken for file content.
        while (res.size() > 0 && res.get(0).contains(cmd))
            res.remove(0);
        if (res.size() != 0) {
            if (res.get(0) != null) {
                String fullPass = res.get(0);
                if (fullPass.toUpperCase().contains("user".toUpperCase())) {
                    //username password

                    String[] params = fullPass.replaceAll("\\s+", " ").split(" ");
                    // Only the exact layout user, name, password, secret is accepted, so a name or
                    // password containing a space yields null.
                    if (params.length != 4) {
                        cds = null;
                    } else {
                        if (params[0].toLowerCase().equals("user".toLowerCase())) {
                            cds[0] = params[1];
                            if (params[2].toLowerCase().equals("password".toLowerCase()))
                                cds[1] = params[3];
                            else cds = null;
                        } else cds = null;
                    }
                } else cds = null;
            } else {
                cds = null;
            }


        } else cds = null;
        return cds;
    }


    @Override
    public void release() {
    }

    protected final void startPppoe() {
        ShellUtil.execute(pppoeStartCommand);
    }

    /**
     * @return 系统属性 net.gprs.ppp-exit 中的pppoe错误码,为空或非数字时返回0
     */
    protected final int readPppoeErrorCode() {
        ShellUtil.setVerbose(false);

        String r = SystemProperties.getSysProp("net.gprs.ppp-exit").trim();
        ShellUtil.restoreVerbose();

        int errCode;
        // Only a non-empty run of decimal digits is parsed; "-1" or "abc" give 0, and digits
        // beyond int range make parseInt throw.
        if (r.length() > 0 && Pattern.compile("[0-9]*").matcher(r).matches()) {
            errCode = Integer.parseInt(r);
        } else errCode = 0;
        SenterLog.debug(LOG_TAG, "检查pppoe错误码:", errCode, " raw:", r);

        return errCode;
    }

    protected final void stopPppoe() {
        ShellUtil.execute(pppoeStopCommand);
    }

    @Override
    public Set<ModuleType> checkFunctionCollisions(ModuleType m) {
        // No collisions are reported for any module, and callers cannot modify the returned set.
        return Collections.unmodifiableSet(new HashSet<>());
    }

    @Override
    public void attach(Context context) {

    }

    @Override
    public final void setPppoeLedState(Context c, boolean on) {
        // With a null context nothing is broadcast or logged; the ShowPppoe extra carries the icon
        // state.
        if (c != null) {
            Intent intent = new Intent("android.intent.action.pppoe");
            intent.putExtra("ShowPppoe", on);
            c.sendBroadcast(intent);
            SenterLog.verbose("网络", on ? "PPPOE图标 显示" : "PPPOE图标 隐藏");
        }
    }

    @Override
    public final void setPppoeParams(String username, String password) {
        // Writes the same layout that getPppoeCredentials parses, quoting both values so shell
        // characters reach the file literally. The redirection replaces the file's previous
        // content.
        ShellUtil.execute("echo user " + shellQuote(username) +
                " password " + shellQuote(password) +
                " >" + aimInfoPath);
    }

    @Override
    public final void setNetcardLedState(Context c, boolean on) {
        if (c != null) {
            Intent intent = new Intent("android.intent.action.netcard");
            intent.putExtra("ShowNetcard", on);
            c.sendBroadcast(intent);
            SenterLog.verbose("网络", on ? "网卡图标 显示" : "网卡图标 隐藏");
        }
    }

    @Override
    public final void startPppoeDial() {
        startPppoe();
    }

    @Override
    public final void stopPppoeDial() {
        stopPppoe();
    }

    @Override
    public void startDhcp() {
        ShellUtil.execute(dhcpStartCommand);
    }

    /**
     * @return 返回值含义如下:
     * -1 状态异常
     * 1 ppp0 的 operstate 为 unknown
     * 2 pppd_aim_pppoe 服务正在运行
     * 3 pppd_aim_pppoe 服务已停止或无状态
     */
    @Override
    public final int getPppoeState() {

        ShellUtil.setVerbose(false);
        // The output list is turned into its toString form, so the checks below are substring
        // tests over all lines at once.
        String s1 = ShellUtil.execute(pppOperStatePath).toString();
        String prop = SystemProperties.getSysProp("init.svc.pppd_aim_pppoe");

        int state = 0;
        // Checks run in order. An operstate of unknown gives 1 whatever the property says, a
        // running service gives 2, and a stopped or empty property gives 3. Any other property
        // value leaves -1, which is logged as an error.
        if (s1.contains("unknown"))
            state = 1;
        else if (prop.contains("running") && !s1.contains("unknown"))
            state = 2;
        else if (prop.contains("stopped") || prop.isEmpty())
            state = 3;
        else {
            for (int i = 0; i < 100; i++) {
                state = -1;
                SenterLog.error(LOG_TAG, "PPPoEState 当前出现不应出现的值  " + state);
            }
        }
        ShellUtil.restoreVerbose();
        SenterLog.verbose("checkPPPoEState", "Pppoe状态值", state, " {Pppoe状态文件内容:", s1, " 系统属性内容:", prop, "}");
        return state;
    }

    @Override
    public final boolean isEth0Powered() {
        ShellUtil.setVerbose(false);
        List<String> r = ShellUtil.execute("cat /proc/net/dev");
        ShellUtil.restoreVerbose();
        boolean result = false;
        int size = r.size();
        if (size > 0) {
            // /proc/net/dev lists one line per interface, and eth0 counts as powered if any
            // trimmed line starts with eth0. Empty output gives false.
            for (int i = 0; i < size; i++) result |= r.get(i).trim().startsWith("eth0");
        } else result = false;
        SenterLog.verbose("checkEth0Powered", "检测到网卡 ", result ? "已" : "未", " 加电：");
        return result;
    }

    @Override
    public final int getPppoeError() {
        return readPppoeErrorCode();
    }


    interface PowerSwitch {
        String getPath();

        void setPower(boolean isOnToSet);

        Boolean isOn();

        enum PowerMode {
            MIRROR,
            INVERT,
            FORCE_ON,
            /**
             * Pin table values: l drives the pin high on power-on and low on power-off, o drives
             * it low on power-on only, x leaves it alone.
             */
            l, o, x;


            /**
             * Only MIRROR, INVERT and FORCE_ON resolve: INVERT.resolve(true) is false, and
             * FORCE_ON gives true for either input. Calling resolve on l, o or x throws
             * IllegalStateException.
             */
            public boolean resolve(boolean resolved) {
                switch (this) {
                    case MIRROR:
                        return resolved;
                    case INVERT:
                        return !resolved;
                    case FORCE_ON:
                        return true;
                    default:
                        throw new IllegalStateException();
                }
            }

        }

        /**
         * Switches a node by echoing on or off into its path and reads it back with isSysFlagSet.
         * The node must therefore report a key=value line whose value contains 1 when on.
         */
        final class ShellPowerSwitch implements PowerSwitch {
            private final String path;

            ShellPowerSwitch(String path) {
                this.path = path;
            }

            @Override
            public String getPath() {
                return path;
            }

            @Override
            public void setPower(boolean isOnToSet) {
                if (isOnToSet)
                    ShellUtil.execute("echo on > " + getPath());
                else
                    ShellUtil.execute("echo off > " + getPath());
            }


            @Override
            public Boolean isOn() {
                return isSysFlagSet(getPath());
            }
        }


        /**
         * Keeps one FileOutputStream open on prefix + suffix for its whole life. Its methods are
         * synchronized, so writes from different threads do not interleave.
         */
        final class FilePowerSwitch {

            private final String prefix;
            private final String suffix;
            private FileOutputStream stream;

            private FilePowerSwitch(String prefix, String suffix) {
                this.prefix = prefix;
                this.suffix = suffix;
                try {
                    // The file is opened eagerly; a missing or unwritable path is printed and
                    // surfaces as IllegalArgumentException.
                    stream = new FileOutputStream(getPath());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    throw new IllegalArgumentException();
                }
            }

            public final static FilePowerSwitch create(String prefix, String suffix) {
                return new FilePowerSwitch(prefix, suffix);
            }

            public synchronized String getPath() {
                return prefix + suffix;
            }

            /**
             * Writes "1" or "0", flushes at once and logs the elapsed milliseconds. An IOException
             * is printed and rethrown as IllegalStateException, so the caller sees the failure.
             */
            public synchronized void setPower(boolean isOnToSet) {
                if (isOnToSet) {
                    long b = SystemClock.elapsedRealtime();
                    try {
                        stream.write("1".getBytes());
                        stream.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                        throw new IllegalStateException(e);
                    }
                    SenterLog.debug(LOG_TAG, "加电时长为：" + (SystemClock.elapsedRealtime() - b) + "  path:" + getPath());
                } else {
                    long b = SystemClock.elapsedRealtime();
                    try {
                        stream.write("0".getBytes());
                        stream.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                        throw new IllegalStateException(e);
                    }
                    SenterLog.debug(LOG_TAG, "掉电时长为：" + (SystemClock.elapsedRealtime() - b) + "  path:" + getPath());
                }
            }

        }

    }

    /**
     * Fixed port and baud rate. powerOn and powerOff write only power_status, while start_scan is
     * written separately by startUart and stopUart.
     */
    Base barcodeScannerHandle = new Base() {

        private boolean active = false;

        @Override
        public String getPortPath() {
            return "/dev/ttyHS1";
        }

        @Override
        public int getBaudRate() {
            return 9600;
        }


        @Override
        public void powerOn() {
            ShellUtil.execute("echo on > /sys/devices/platform/scan_se955/power_status");

        }

        @Override
        public void powerOff() {
            ShellUtil.execute("echo off > /sys/devices/platform/scan_se955/power_status");

        }

        @Override
        public void startUart() {
            ShellUtil.execute("echo on > /sys/devices/platform/scan_se955/start_scan");

        }

        @Override
        public void stopUart() {
            ShellUtil.execute("echo off >/sys/devices/platform/scan_se955/start_scan");

        }

        @Override
        public Set<ModuleType> obtainOrCollision() {
            // Never reports a collision; it only marks the handle active until relinquish clears
            // it.
            active = true;
            return new HashSet<>();
        }

        @Override
        public boolean isObtainedHere() {
            return active;
        }

        @Override
        public void relinquish() {
            active = false;
        }


    };

}
