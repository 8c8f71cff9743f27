/*
 * Static facade for the device's wired (eth0) and PPPoE network settings. IP, netmask, gateway and
 * DNS are read from ifconfig and route output through NetTool or from system properties, and
 * written through NetTool, ndc shell commands and helper classes. Behaviour is chosen per product
 * model by switching on DeviceManager.getInstance().getModel(). ST306B, ST317, ST907 and ST307
 * mostly use eth0-specific properties, while ST327, ST917, ST908 and Unknown use network-wide or
 * DHCP properties. The public static entry points are synchronized on the class, so only one runs
 * at a time. The nested config objects are shared through the ethConfig, dnsConfig and pppConfig
 * fields.
 */
package com.ralvivan;

import android.os.SystemClock;

import com.ralvivan.support.openapi.StNetMnger;
import com.ralvivan.support.util.StringUtils;
import com.ralvivan.support.util.NetProbe;
import com.ralvivan.support.util.NetTool;
import com.ralvivan.support.util.ShellUtil;
import com.ralvivan.support.util.SystemProperties;
import com.ralvivan.support.util.ThreadRunner;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("SpellCheckingInspection")
public class NetCardManager {

    private final static String TAG_NAME = "NCardManager";

    /**
     * Result returned by setEth0Params, passed through unchanged from
     * NetworkConfigUtil.setStaticIp.
     */
    public enum ConfigResult { //网卡配置结果
        Success, //成功
        Error_ParameterCheck_InvalidIp, //不合法的Ip地址
        Error_ParameterCheck_InvalidNetmask, //不合法的子网掩码
        Error_ParameterCheck_InvalidGateway, //不合法的网关地址
        Error_ParameterCheck_InvalidDns1, //不合法的首选主机地址
        Error_ParameterCheck_InvalidDns2, //不合法的备用主机地址
        Error_Process_Eth0IPAndOrNetmaskCannotSet, //网卡ip地址及子网掩码无法修改
        Error_Process_GatewayCannotSet, //网卡默认网关无法修改
        Error_Process_Dns1CannotSet, //首选dns地址无法修改
        Error_Process_Dns2CannotSet, //备用dns地址无法修改
    }

    /**
     * Result returned by waitForConnection, taken directly from DhcpConfigurator.obtainDhcpConfig.
     */
    public enum WaitResult { //等待模块指定时间的结果
        Error_Timeout, //超时
        Success, //成功
    }

    /**
     * PPPoE拨号退出码
     */
    public enum PppExitCode {
        /**
         * Success.
         */
        EXIT_OK,

        /**
         * Constants follow pppd's exit-status order, so each ordinal equals the status number:
         * EXIT_OK is 0 and this is 1. Inserting or reordering constants shifts every later
         * ordinal.
         */
        EXIT_FATAL_ERROR,

        /**
         * pppd status 2.
         */
        EXIT_OPTION_ERROR,
        /**
         * Must be root to run pppd.
         */
        EXIT_NOT_ROOT,
        /**
         * The kernel support required was missing or unavailable.
         */
        EXIT_NO_KERNEL_SUPPORT,
        /**
         * User requested something implying successful completion.
         */
        EXIT_USER_REQUEST,
        /**
         * Lock file creation failed.
         */
        EXIT_LOCK_FAILED,
        /**
         * Failed to open device.
         */
        EXIT_OPEN_FAILED,
        /**
         * Failed to connect.
         */
        EXIT_CONNECT_FAILED,
        /**
         * Failed to execute pty command.
         */
        EXIT_PTYCMD_FAILED,
        /**
         * Failed to negotiate PPP.
         */
        EXIT_NEGOTIATION_FAILED,
        /**
         * Failed to authenticate peer.
         */
        EXIT_PEER_AUTH_FAILED,
        /**
         * Idle time limit reached.
         */
        EXIT_IDLE_TIMEOUT,
        /**
         * Connect time limit reached.
         */
        EXIT_CONNECT_TIME,

        /**
         * pppd status 14.
         */
        EXIT_CALLBACK,
        /**
         * Peer is unresponsive.
         */
        EXIT_PEER_DEAD,
        /**
         * Link hang up by modem hang up.
         */
        EXIT_HANGUP,
        /**
         * Loopback detected.
         */
        EXIT_LOOPBACK,
        /**
         * init script failed.
         */
        EXIT_INIT_FAILED,

        /**
         * pppd status 19.
         */
        EXIT_AUTH_TOPEER_FAILED,

        /**
         * pppd status 20.
         */
        EXIT_TRAFFIC_LIMIT,

        /**
         * pppd status 21, the last constant.
         */
        EXIT_CNID_AUTH_FAILED,
    }

    /**
     * 设置网卡ip地址和子网掩码、网关、首选dns主机地址、备用dns主机地址
     *
     * @param ip      ip地址
     * @param netmask 子网掩码
     * @param gateway 网关地址
     * @param dns1    首选dns主机地址
     * @param dns2    备用dns主机地址
     * @return 结果
     */
    public static final synchronized ConfigResult setEth0Params(String ip, String netmask,
                                                                String gateway, String dns1, String dns2) throws NetCardException {
        // Synchronized on NetCardManager like the other public static entry points. The validation
        // and apply steps inside NetworkConfigUtil.setStaticIp therefore cannot interleave with
        // startNetcard, resetNetcard or another setter.
        return NetworkConfigUtil.setStaticIp(ip, netmask, gateway, dns1, dns2);
    }

    /**
     * 读取当前使用的首选dns
     */
    public static synchronized String getDns1() {
        // Goes through ethConfig. The older models (ST306B, ST317, ST907, ST307) read the
        // eth0-specific property, ST327, ST917, ST908 and Unknown read the network-wide one, and
        // any other model throws IllegalStateException.
        return ethConfig.getDns1();
    }

    public static final synchronized boolean setDefaultGateway(String gateway) {
        // Delegates to NetworkConfigUtil.setGateway rather than applyGateway, so validation and
        // route handling are whatever that helper does.
        return NetworkConfigUtil.setGateway(gateway);
    }

    public static final synchronized boolean setPppoeCredentials(String cer_id, String cer_id_pwd) {
        // Always reports true. A failure in DeviceManager.setPppoeParams can surface only as an
        // exception, never as false.
        DeviceManager.getInstance().setPppoeParams(cer_id, cer_id_pwd);
        return true;
    }

    public static final synchronized PppExitCode dialPppoe(final String cer_id, final String cer_id_pwd)
            throws NetCardException, InterruptedException {
        // Dialing and the mapping of its outcome to PppExitCode happen in PppoeDialer.
        // InterruptedException is declared, so callers must handle interruption during the dial.
        return PppoeDialer.dialPppoe(cer_id, cer_id_pwd);
    }

    /**
     * 备用dns地址
     */
    public static synchronized String getDns2() {
        // Same model split as getDns1, through ethConfig.getDns2.
        return ethConfig.getDns2();
    }

    /**
     * 读取eth0的默认网关地址
     */
    public static synchronized String getGateway() {
        // Looks for a default route on eth0 in the route output. Returns an empty string, not
        // null, when none is found.
        return ethConfig.getGateway();
    }

    /**
     * 读取接口名的默认网关地址
     */
    private static final String findGateway(final InterfaceName ifaceName) {
        final String ifName = ifaceName.getName();
        String gateway = "";

        List<String> routeTableAll = NetTool.readRouteLines();
        final int size = routeTableAll.size();
        List<String> cur_routeTable = new ArrayList<>();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                String[] strArray = routeTableAll.get(i).split(" ");
                // The token list is reused for every line. It must be emptied here, or tokens from
                // earlier lines would shift the column indexes.
                cur_routeTable.clear();
                if (strArray.length > 0) {
                    for (int j = 0; j < strArray.length; j++) {
                        if (!strArray[j].equals("")) {
                            cur_routeTable.add(strArray[j].trim());
                        }
                    }

                    if (cur_routeTable.size() > 7 && cur_routeTable.get(0).equals("default")
                            && cur_routeTable.get(7).equals(ifName)) {
                        gateway = cur_routeTable.get(1);
                    }
                }
            }
        }

        return gateway.trim();
    }

    @SuppressWarnings("ConstantConditions")
    private static final boolean applyGateway(final InterfaceName ifaceName, String gateway) {
        // A null interface counts as success without touching any route.
        if (ifaceName == null) return true;
        // gateway must not be null, because isEmpty is called on it. An empty string is the only
        // way to ask for "no gateway".
        final String ifName = ifaceName.getName();
        //检查gateway 是否为有效ip
        if (!gateway.isEmpty() && !StringUtils.isValidIp(gateway)) {
            throw new IllegalArgumentException();
        }
        // Runs only after validation, so an invalid address leaves the current routes in place.
        // Clearing first means the old gateway goes even when the new value is empty, in which
        // case true is returned without adding anything.
        NetTool.Gateway.clear(ifName);
        if (!gateway.isEmpty())
            return NetTool.Gateway.add(gateway, ifName);

        return true;
    }

    /**
     * The Class DnsConfig.
     */
    public final static class DnsConfig {

        /**
         * Private, so the shared instance is the dnsConfig field.
         */
        private DnsConfig() {
        }

        /**
         * Older models read the eth0-specific DNS property, while ST327, ST917, ST908 and Unknown
         * read the DHCP property; any other model throws IllegalStateException.
         * EthernetConfig.getDns1 differs for the later group, reading the network-wide property
         * instead.
         */
        public final String getDns1Value() {
            switch (DeviceManager.getInstance().getModel()) {
                case ST306B:
                case ST317:
                case ST907:
                case ST307:
                    return SystemProperties.network.eth0.getDns1();
                case ST327:
                case ST917:
                case ST908:
                case Unknown:
                    return SystemProperties.ethernet.dhcp.getDns1();
                default:
                    throw new IllegalStateException();
            }
        }

        /**
         * @param dns1 设置Dns服务器IP 一级
         * @deprecated
         */
        @Deprecated
        public final void setDns1(final String dns1) {
            // Writes only for ST306B, ST317, ST907 and ST307. On every other model, Unknown
            // included, the call does nothing and reports no error.
            switch (DeviceManager.getInstance().getModel()) {
                case ST306B:
                case ST317:
                case ST907:
                case ST307:
                    SystemProperties.network.eth0.setDns1(dns1);
                    break;
                default:
                    break;
            }
        }

        /**
         * Same model split and sources as getDns1Value, for the second server.
         */
        public final String getDns2Value() {
            switch (DeviceManager.getInstance().getModel()) {
                case ST306B:
                case ST317:
                case ST907:
                case ST307:
                    return SystemProperties.network.eth0.getDns2();
                case ST327:
                case ST917:
                case ST908:
                case Unknown:
                    return SystemProperties.ethernet.dhcp.getDns2();
                default:
                    throw new IllegalStateException();
            }
        }

        /**
         * @param dns2 设置Dns服务器IP 二级
         * @deprecated
         */
        @Deprecated
        public final void setDns2(final String dns2) {
            // Like setDns1, this silently does nothing outside the older models.
            switch (DeviceManager.getInstance().getModel()) {
                case ST306B:
                case ST317:
                case ST907:
                case ST307:
                    SystemProperties.network.eth0.setDns2(dns2);
                    break;
                default:
                    break;
            }
        }

        /**
         * 重置Dns服务器为空
         */
        public void resetDns() {

            // ST327 is grouped with the older models here and clears the eth0 DNS properties,
            // while ST917 and ST908 empty all five DHCP properties. Unknown is not listed, so
            // unlike the getters this throws IllegalStateException for it.
            switch (DeviceManager.getInstance().getModel()) {
                case ST306B:
                case ST317:
                case ST907:
                case ST307:
                case ST327:
                    SystemProperties.network.eth0.setDns1("");
                    SystemProperties.network.eth0.setDns2("");
                    break;
                case ST917:
                case ST908:
                    SystemProperties.ethernet.dhcp.setIpAddress("");
                    SystemProperties.ethernet.dhcp.setMask("");
                    SystemProperties.ethernet.dhcp.setGateway("");
                    SystemProperties.ethernet.dhcp.setDns1("");
                    SystemProperties.ethernet.dhcp.setDns2("");
                    break;
                default:
                    throw new IllegalStateException();
            }
        }

        /**
         * Gets the dns server.
         *
         */
        public final String getDnsServer() {
            // Returns the DHCP IP-address property, only for ST327, ST917 and ST908. The older
            // models and Unknown throw IllegalStateException.
            switch (DeviceManager.getInstance().getModel()) {
                case ST306B:
                case ST317:
                case ST907:
                case ST307:
                    throw new IllegalStateException();
                case ST327:
                case ST917:
                case ST908:
                    return SystemProperties.ethernet.dhcp.getIpAddress();
                default:
                    throw new IllegalStateException();
            }
        }

        /**
         * Gets the backup dns.
         *
         */
        public final String getDnsBackup() {
            // Returns the DHCP mask property under the same model rules as getDnsServer.
            switch (DeviceManager.getInstance().getModel()) {
                case ST306B:
                case ST317:
                case ST907:
                case ST307:
                    throw new IllegalStateException();
                case ST327:
                case ST917:
                case ST908:
                    return SystemProperties.ethernet.dhcp.getMask();
                default:
                    throw new IllegalStateException();
            }
        }

        /**
         * Gets the dns status.
         *
         */
        public final String getDnsStatus() {
            // Returns the DHCP gateway property, again only for ST327, ST917 and ST908. For ST917
            // and ST908 these three getters read properties that resetDns empties.
            switch (DeviceManager.getInstance().getModel()) {
                case ST306B:
                case ST317:
                case ST907:
                case ST307:
                    throw new IllegalStateException();
                case ST327:
                case ST917:
                case ST908:
                    return SystemProperties.ethernet.dhcp.getGateway();
                default:
                    throw new IllegalStateException();
            }
        }
    }

    /**
     * The Class EthernetConfig.
     */
    @SuppressWarnings("ConstantConditions")
    public final static class EthernetConfig {

        /**
         * Private, so the shared instance is the ethConfig field.
         */
        private EthernetConfig() {
        }

        /**
         * Gets the ip.
         *
         */
        public String getIp() {
            int i = 0;
            String tem = "";
            String ip = "";

            List<String> ipConfig = NetTool.Eth0.readIfconfig();
            int size = ipConfig.size();

            if (size > 0) {
                for (int j = 0; j < size; j++) {//循环字符串数组的元素
                    tem = ipConfig.get(j).trim(); //取得当前字符串
                    if (tem.startsWith("inet addr:")) {//判断字符串是否是以inet addr开头的
                        String[] tem_lino = tem.split(" ");//分割各行数组
                        ip = "";
                        for (i = 0; i < tem_lino.length; i++) {
                            tem = tem_lino[i].trim();
                            if (tem.startsWith("addr:")) {
                                ip = tem.substring(tem_lino[i].indexOf(':') + 1);
                            }
                        }
                        // Only the first matching line is used, even if later lines also match.
                        break;
                    }
                }
            }

            return ip;
        }

        /**
         * 获取物理地址
         *
         */
        public String getMacAddress() {
            // Returns the trimmed text after "HWaddr" on the first ifconfig line containing it.
            // For example, "eth0  Link encap:Ethernet  HWaddr 00:11:22:33:44:55" gives
            // 00:11:22:33:44:55. Returns an empty string if no line contains it.
            String mac = "";

            List<String> ipConfig = NetTool.Eth0.readIfconfig();
            int size = ipConfig.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) { //循环字符串数组的元素
                    String[] tem_lino = ipConfig.get(i).split("HWaddr");//分割
                    if (tem_lino.length > 1) {
                        mac = tem_lino[1].trim();
                        break;
                    }
                }
            }
            return mac;
        }

        public void startInterface() {
            // startNetcard calls this when the card is powered but StNetMnger.getNCardState()
            // reports false.
            NetTool.Eth0.Link.up();
        }

        public void stopInterface() {
            NetTool.Eth0.Link.down();
        }

        /**
         * 获取子网掩码
         *
         */
        public String getNetmask() {
            int i = 0;
            String tem = "";
            String netmask = "";

            List<String> ipConfig = NetTool.Eth0.readIfconfig();
            int size = ipConfig.size();

            if (size > 0) {
                for (int j = 0; j < size; j++) {  //循环字符串数组的元素

                    tem = ipConfig.get(j).trim(); //取得当前字符串

                    if (tem.startsWith("inet addr:")) {//判断字符串是否是以inet addr开头的

                        String[] tem_lino = tem.split(" ");//分割各行数组
                        netmask = "";
                        for (i = 0; i < tem_lino.length; i++) {
                            tem = tem_lino[i].trim();
                            if (tem.startsWith("Mask:")) {
                                netmask = tem.substring(tem_lino[i].indexOf(':') + 1);
                            }
                        }
                        break;
                    }
                }
            }

            return netmask;
        }

        public String getGateway() {
            // Empty string when the route output has no default route on eth0.
            return findGateway(InterfaceName.Eth0);
        }

        public final boolean setGateway(String gateway) {
            // Throws IllegalArgumentException for a non-empty invalid address. An empty string
            // only clears the eth0 gateway.
            return applyGateway(InterfaceName.Eth0, gateway);
        }

        /**
         * 检查ip地址是否冲突，无冲突时返回true
         */
        public boolean checkNetworkConflict(String ip, String netmask) {
            // Cases: ip null with a netmask throws; both null returns true without probing; an
            // invalid ip, or a non-null invalid netmask, throws. A null netmask with a valid ip is
            // allowed and passed on as null.
            if (ip == null && netmask != null) throw new IllegalArgumentException();
            if (ip != null) {
                if (!StringUtils.isValidIp(ip)) throw new IllegalArgumentException();
                if (netmask != null && !StringUtils.isValidIp(netmask)) throw new IllegalArgumentException();
            } else {
                return true;
            }

            // Any entry NetTool reports counts as a conflict; only an empty list gives true.
            List<String> msg = NetTool.Eth0.findConflicts(ip, netmask);
            return !(msg.size() > 0);

        }


        /**
         * Older models read the eth0-specific property, and the later group and Unknown read the
         * network-wide one via readDns1. Any other model throws IllegalStateException.
         */
        public final String getDns1() {
            switch (DeviceManager.getInstance().getModel()) {
                case ST306B:
                case ST317:
                case ST907:
                case ST307:
                    return SystemProperties.network.eth0.getDns1();
                case ST327:
                case ST917:
                case ST908:
                case Unknown:
                    return NetCardManager.readDns1();
                default:
                    throw new IllegalStateException();
            }
        }

        /**
         * Same split as getDns1, using readDns2 for the later group.
         */
        public final String getDns2() {
            switch (DeviceManager.getInstance().getModel()) {
                case ST306B:
                case ST317:
                case ST907:
                case ST307:
                    return SystemProperties.network.eth0.getDns2();
                case ST327:
                case ST917:
                case ST908:
                case Unknown:
                    return NetCardManager.readDns2();
                default:
                    throw new IllegalStateException();
            }
        }

    }


    /**
     * Does nothing when both arguments are null. A null argument leaves that server unchanged, and
     * an empty string is accepted without the IP check. Any other invalid value throws
     * IllegalArgumentException before anything is written.
     */
    static synchronized void setDns(final String dns1, final String dns2) {
        if (dns1 != null || dns2 != null) {
            //检查dns 是否为有效ip

            if (dns1 != null && !dns1.isEmpty() && !StringUtils.isValidIp(dns1)) {
                throw new IllegalArgumentException();
            }

            if (dns2 != null && !dns2.isEmpty() && !StringUtils.isValidIp(dns2)) {
                throw new IllegalArgumentException();
            }
            switch (DeviceManager.getInstance().getModel()) {
                case ST306B:
                case ST317:
                case ST907:
                case ST307:
                    // On the older models only non-null values are written, straight to the
                    // network-wide properties.
                    if (dns1 != null) {
                        SystemProperties.network.setDns1(dns1);
                    }
                    if (dns2 != null) {
                        SystemProperties.network.setDns2(dns2);
                    }
                    break;
                case ST327:
                case ST917:
                case ST908:
                case Unknown:
                    String dnsVal1 = dns1 == null ? readDns1() : dns1;
                    String dnsVal2 = dns2 == null ? readDns2() : dns2;

                    // Sets eth0's resolver servers with an empty domain argument, flushes eth0's
                    // cache, then makes eth0 the default resolver interface and flushes the
                    // default cache. The servers are set before the caches are flushed.
                    ShellUtil.exec("ndc resolver setifdns eth0 \"\" " + dnsVal1 + " " + dnsVal2);
                    ShellUtil.exec("ndc resolver flushif eth0");
                    ShellUtil.exec("ndc resolver setdefaultif eth0");
                    ShellUtil.exec("ndc resolver flushdefaultif");

                    // Property and persistence updates are handed to ThreadRunner.runAll as five
                    // separate tasks. Each task captures dnsVal1 or dnsVal2, which the compiler
                    // allows because they are effectively final.
                    ThreadRunner.runAll(new Runnable() {
                        @Override
                        public void run() {
                            // ST917 and ST908 skip the network-wide property write and keep only
                            // the ndc and persisted values.
                            if (!DeviceManager.getInstance().getModel().equals(DeviceManager.ProductModel.ST917)
                                    && !DeviceManager.getInstance().getModel().equals(DeviceManager.ProductModel.ST908)) {
                                SystemProperties.network.setDns1(dnsVal1);
                            }
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            if (!DeviceManager.getInstance().getModel().equals(DeviceManager.ProductModel.ST917)
                                    && !DeviceManager.getInstance().getModel().equals(DeviceManager.ProductModel.ST908)) {
                                SystemProperties.network.setDns2(dnsVal2);
                            }
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            // Turns DNS recovery on only when it is off and eth0 is powered;
                            // otherwise the flag is left as it is.
                            if (!NetConfigHelper.isRecoverDnsEnabled()) {
                                if (DeviceManager.getInstance().isEth0Powered()) {
                                    NetConfigHelper.setRecoverDns(true);
                                } else {
                                    return;
                                }
                            }
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            // Persisted values are saved for every model in this group, ST917 and
                            // ST908 included.
                            NetConfigHelper.setPersistDns1(dnsVal1);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            NetConfigHelper.setPersistDns2(dnsVal2);
                        }
                    });
                    break;
                default:
                    throw new IllegalStateException();
            }

        }
    }

    /**
     * The Class PppConfig.
     */
    public final static class PppConfig {

        /**
         * Private, so the shared instance is the pppConfig field.
         */
        private PppConfig() {
        }

        /**
         * Gets the local ip.
         *
         */
        public final String getIp() {
            // Reads only the PPP local-IP property; no route table or ifconfig output is
            // consulted.
            return SystemProperties.network.ppp.getLocalIp();
        }

        /**
         * Gets the gateway, the remote end of the link.
         *
         */
        public final String getGateway() {
            // The gateway comes from the remote-IP property, not from the route table that
            // findGateway parses.
            return SystemProperties.network.ppp.getRemoteIp();
        }

        public final String getDns1() {
            return SystemProperties.network.ppp.getDns1();
        }

        public final String getDns2() {
            return SystemProperties.network.ppp.getDns2();
        }

        public final boolean setGateway(String gateway) {
            // Replaces the ppp0 gateway through applyGateway, with the same validation and
            // empty-string rule as EthernetConfig.setGateway.
            return applyGateway(InterfaceName.Ppp0, gateway);
        }
    }

    /**
     * 接口名
     */
    private enum InterfaceName {

        /**
         * Names must match the interface column of route output exactly, because findGateway
         * compares them with equals.
         */
        Eth0("eth0"), Wlan0("wlan0"), Ppp0("ppp0");

        private final String ifaceName;

        InterfaceName(String ifaceName) {
            this.ifaceName = ifaceName;
        }

        private String getName() {
            return ifaceName;
        }
    }

    /**
     * 路由表
     */
    private static final class RouteTable {

        /**
         * Filled only by readRouteTable, in route-output order; the find methods return the first
         * match in that order.
         */
        private final ArrayList<RouteTable.RouteEntry> routes = new ArrayList<>();

        private void addRoute(RouteEntry routeEntry) {
            routes.add(routeEntry);
        }

        public ArrayList<RouteEntry> getRoutes() {
            // Returns a copy, so callers cannot add or remove entries; the entries themselves have
            // only final fields.
            return new ArrayList<>(routes);
        }

        /**
         * 获取wlan0的默认网关地址
         */
        public String findWlan0Address() {
            // Returns the first default route on wlan0 (case-insensitive) whose gateway
            // NetProbe.isReachable accepts, or null. Unreachable gateways are skipped, so a later
            // entry can win.
            for (int i = 0; i < routes.size(); i++) {
                RouteEntry routeEntry = routes.get(i);
                if (routeEntry.isDefaultRoute() && routeEntry.iface.equalsIgnoreCase("wlan0")
                        && NetProbe.isReachable(routeEntry.gateway)) {
                    return routeEntry.gateway;
                }
            }
            return null;
        }

        /**
         * 获取rmnet0的默认网关地址
         */
        public String findRmnet0Address() {
            // Same search as findWlan0Address, for rmnet0.
            for (int i = 0; i < routes.size(); i++) {
                RouteEntry routeEntry = routes.get(i);
                if (routeEntry.isDefaultRoute() && routeEntry.iface.equalsIgnoreCase("rmnet0")
                        && NetProbe.isReachable(routeEntry.gateway)) {
                    return routeEntry.gateway;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return routes.toString();
        }

        public static final class RouteEntry {

            /**
             * Fields hold the eight route-table columns in their output order.
             */
            public final String destination;
            public final String gateway;
            public final String genmask;
            public final String flags;
            public final String metric;
            public final String ref;
            public final String use;
            public final String iface;

            private RouteEntry(String destination, String gateway, String genmask, String flags, String metric,
                               String ref, String use, String iface) {
                // Each column is trimmed before it is stored. Arguments must be non-null, which
                // holds for tokens produced by readRouteTable.
                destination = destination.trim();
                gateway = gateway.trim();
                genmask = genmask.trim();
                flags = flags.trim();
                metric = metric.trim();
                ref = ref.trim();
                use = use.trim();
                iface = iface.trim();
                this.destination = destination;
                this.gateway = gateway;
                this.genmask = genmask;
                this.flags = flags;
                this.metric = metric;
                this.ref = ref;
                this.use = use;
                this.iface = iface;
            }

            public boolean isDefaultRoute() {
                return destination.equalsIgnoreCase("default");
            }

            public String getIface() {
                return iface;
            }

            @Override
            public String toString() {
                return "destination:" + destination + " gateway:" + gateway + " genmask:" + genmask + " flags:" + flags
                        + " metric:" + metric + " ref:" + ref + " use:" + use + " iface:" + iface;
            }
        }

    }

    /**
     * 启动网卡
     */
    public synchronized static void startNetcard() throws NetCardException {
        // When eth0 is unpowered, saved config is cleared if the card state is down. A
        // non-External driver is then powered on and polled: a 5 s wait plus up to four 1 s
        // checks, about 9 s in all, before falling back to bringing the link up and waiting 0.5 s.
        // An External driver that is still unpowered throws at once. Either path throws
        // NetCardException if the card state is still down at the end, and turns DNS recovery on
        // when it is up.
        if (!DeviceManager.getInstance().isEth0Powered()) {
            if (!StNetMnger.getNCardState()) {
                NetConfigHelper.clearAllNetConfig();
            }
            if (DeviceManager.getInstance().getDriverType() != DeviceManager.DriverType.External) { //内置驱动
                DeviceManager.getInstance().startNetcard();
                SystemClock.sleep(5000);
                for (int i = 0; i <= 3; i++) {
                    SystemClock.sleep(1000);
                    // An early return on success skips the link-up fallback below.
                    if (StNetMnger.getNCardState()) {
                        NetConfigHelper.setRecoverDns(true);
                        return;
                    }
                }

                // Reached only after all four checks fail. The link is brought up only if the card
                // now reports power.
                if (DeviceManager.getInstance().isEth0Powered()) {
                    ethConfig.startInterface();
                    SystemClock.sleep(500);
                }
            } else if (!DeviceManager.getInstance().isEth0Powered()) {
                throw new NetCardException();
            }
            if (!StNetMnger.getNCardState()) {
                throw new NetCardException();
            } else {
                NetConfigHelper.setRecoverDns(true);
            }

        } else {
            // Already powered: the link is brought up if the card state is down, without checking
            // the result or throwing.
            if (!StNetMnger.getNCardState()) {
                ethConfig.startInterface();
                NetConfigHelper.setRecoverDns(true);
            }
        }


    }

    public synchronized static void resetNetcard() {
        // Saved config is cleared for every driver type; the card is stopped only for BuiltIn.
        NetConfigHelper.clearAllNetConfig();
        // startNetcard treats every non-External driver as built-in, but this stops the card only
        // for BuiltIn. The two agree only when those are the only driver types.
        if (DeviceManager.getInstance().getDriverType() == DeviceManager.DriverType.BuiltIn) {
            DeviceManager.getInstance().stopNetcard();
            switch (DeviceManager.getInstance().getModel()) {
                case ST306B:
                case ST317:
                case ST907:
                case ST307:
                    break;
                case ST327:
                case ST917:
                case ST908:
                case Unknown:
                    // The later models get an extra 2 s after the card stops. Unknown is included
                    // here, but any unlisted model throws.
                    SystemClock.sleep(2000);
                    break;
                default:
                    throw new IllegalStateException();
            }
        }
    }

    public final static synchronized WaitResult waitForConnection() throws NetCardException, InterruptedException {
        // The DHCP wait and its timeout are handled in DhcpConfigurator; this method only adds
        // class-level synchronization.
        return DhcpConfigurator.obtainDhcpConfig();
    }

    /**
     * The three config fields are created when NetCardManager is initialised and hold the
     * instances this class uses throughout.
     */
    static final PppConfig pppConfig = new PppConfig();
    static final DnsConfig dnsConfig = new DnsConfig();
    static final EthernetConfig ethConfig = new EthernetConfig();

    /**
     * Network-wide DNS value, used for the later models by EthernetConfig and to fill in null
     * arguments in setDns.
     */
    static String readDns1() {
        return SystemProperties.network.getDns1();
    }

    static String readDns2() {
        return SystemProperties.network.getDns2();
    }

    private static final RouteTable readRouteTable() {
        List<String> rt = NetTool.readRouteLines();
        RouteTable routeTable = new RouteTable();

        for (int i = 0; i < rt.size(); i++) {
            String line = rt.get(i);
            if (line == null)
                continue;
            String[] tokens = line.trim().split("\\s+");
            if (tokens.length != 8 || tokens[0].toUpperCase().equals("Destination".toUpperCase())) {
                continue;
            }
            String destination = tokens[0];
            String gateway = tokens[1];
            String genmask = tokens[2];
            String flags = tokens[3];
            String metric = tokens[4];
            String ref = tokens[5];
            String use = tokens[6];
            String iface = tokens[7];

            routeTable.addRoute(
                    new RouteTable.RouteEntry(destination, gateway, genmask, flags, metric, ref, use, iface));
        }

        return routeTable;
    }

}
