/*
 * Static entry points for the Ethernet card and for PPPoE dialing. Each one forwards to
 * NetworkControl, NetCardManager or DeviceManager and adapts the result. Raw arrays from
 * DeviceManager become small immutable value objects: index 0 is taken as received bytes or user
 * name, and index 1 as sent bytes or password. A null array becomes a null result. DHCP, static IP
 * and dialing report progress through an IHandlerLikeNotify callback rather than a return value.
 */
package com.ralvivan.support.openapi;

import com.ralvivan.NetCardException;
import com.ralvivan.NetCardManager;
import com.ralvivan.NetworkControl;

/**
 * 统一网络管理
 * <p/>
 * 提供如下功能<br>
 * 1.N卡相关管理<br>
 * 2.PPPOE相关管理<br>
 */
public final class StNetMnger {

    /**
     * 工具类
     */
    private StNetMnger() {

    }

    /**
     * 禁用网卡
     */
    public static void disableNcard() {
        // Disables the card by calling NetCardManager.resetNetcard; no result is returned to the
        // caller.
        NetCardManager.resetNetcard();
    }

    /**
     * 启用网卡
     */
    public static void enableNcard() {
        // A NetCardException is only printed, so callers cannot tell from this call whether the
        // card started; getNCardState reports eth0 power afterwards.
        try {
            NetCardManager.startNetcard();
        } catch (NetCardException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取N卡当前配置信息
     *
     * @return ...
     */
    public static StNetCfgInfo getNCardProp() {
        StNetCfgInfo netCfgInfo = new StNetCfgInfo();
        // If fillNetCfgInfo reports failure, every field is reset to "", so a partly filled object
        // is not returned.
        if (!NetworkControl.fillNetCfgInfo(netCfgInfo)) {
            netCfgInfo.setIP("");
            netCfgInfo.setNetmask("");
            netCfgInfo.setGateway("");
            netCfgInfo.setDNS1("");
            netCfgInfo.setDNS2("");
        }
        return netCfgInfo;
    }

    /**
     * 获取N卡状态信息
     *
     * @return
     */
    public static boolean getNCardState() {
        return com.ralvivan.DeviceManager.getInstance().isEth0Powered();
    }

    /**
     * 获取本机对应网卡的MAC地址<br>
     *
     * @return MAC地址,无法获取时为""
     */
    public static String getNetcardMAC() {
        // A null MAC becomes "", so callers need no null check.
        String mac = NetworkControl.getEthMacAddress();
        if (mac == null)
            return "";
        else
            return mac;
    }

    /**
     * 获取某网络节点在上电后的的流量<br>
     *
     * @return
     */
    public static NetworkNodeTraffic getNetworkNodeCurrentTraffic(
            final NetworkNode networkNode) {
        // The array is read as received then sent byte counts. For example, {1024, 512} gives rx
        // 1024 and tx 512, and a null array gives null.
        long[] traffic = com.ralvivan.DeviceManager.getInstance()
                .getTrafficStats(networkNode);
        if (traffic == null)
            return null;
        else
            return new NetworkNodeTraffic(traffic[0], traffic[1]);
    }

    /**
     * 获取PPPoE当前的最新流量
     *
     * @return
     * @deprecated
     */
    @Deprecated
    public static PPPoETraffic getPPPoECurrentTraffic() {
        long[] traffic = com.ralvivan.DeviceManager.getInstance().getPppTraffic();
        if (traffic == null)
            return null;
        else
            return new PPPoETraffic(traffic[0], traffic[1]);
    }

    /**
     * 获取PPPoE拨号的最新使用帐号<br>
     * 注意，这里的取值不代表当前所拨的账号<br>
     *
     * @return
     */
    public static PPPoEAccount getPPPoELatestAccount() {
        String[] credentials = com.ralvivan.DeviceManager.getInstance().getPppoeCredentials();
        // credentials[0] is taken as the user name and credentials[1] as the password. It is the
        // latest logged account, not necessarily the one currently dialled.
        if (credentials == null)
            return null;
        else
            return new StNetMnger.PPPoEAccount(credentials[0], credentials[1]);
    }

    /**
     * 获取PPPoE的当前配置信息
     *
     * @return the result
     */
    public static StNetCfgInfo getPPPoEProp() {
        // Unlike getNCardProp, the object is returned exactly as NetworkControl gives it, with no
        // empty-string fallback.
        return NetworkControl.getPppoeCfgInfo();
    }

    /**
     * 获取PPPoE当前的连接状态
     *
     * @return
     */
    public static int getPPPoEState() {
        // The int state code is passed through unchanged from DeviceManager.getDialState.
        return com.ralvivan.DeviceManager.getInstance().getDialState();
    }

    /**
     * 为当前设备配置静态IP
     *
     * @param settings
     * @param y4MyCallback
     */
    public static void setStaticIP(StNetCfgInfo settings,
                                   IHandlerLikeNotify y4MyCallback) {
        NetworkControl.setNetCfgInfo(settings, y4MyCallback);
    }

    /**
     * 开始DHCP配置网络
     *
     * @param y4MyCallback 非阻塞回调
     * @return 始终为false
     */
    public static boolean startDHCP(IHandlerLikeNotify y4MyCallback) {
        // The DHCP outcome arrives only through the callback. The return value is a constant false
        // and says nothing about success.
        NetworkControl.startDhcp(y4MyCallback);
        return false;
    }

    /**
     * 启用PPPoE拨号
     *
     * @param username     拨号用户名
     * @param password     拨号用户密码
     * @param notifyMyInfo 消息回调
     */
    public static void startPPPoEDial(String username, String password,
                                      IHandlerLikeNotify notifyMyInfo) {
        NetworkControl.startPppoe(username, password, notifyMyInfo);
    }

    /**
     * 停止当前拨号并重新启用网卡
     *
     * @return
     */
    public static boolean stopPPPoEDial() {
        // A dial is stopped by re-enabling the normal network, and the boolean returned is
        // NetworkControl.enableNetwork's result.
        return NetworkControl.enableNetwork();
    }

    /**
     * 最新账号信息
     */
    public static final class PPPoEAccount {

        private final String userName;

        private final String password;

        /**
         * Built only inside this class, from the credentials returned by DeviceManager.
         */
        private PPPoEAccount(String username, String password) {
            super();
            this.userName = username;
            this.password = password;
        }

        /**
         * @note 注意，这里的取值不代表当前所拨的账号,不能作为当次拨号密码参考
         */
        public String getPassWord() {
            return this.password;
        }

        /**
         * @note 注意，这里的取值不代表当前所拨的账号,不能作为当次拨号用户名参考
         */
        public String getUserName() {
            return this.userName;
        }

    }

    /**
     * 流量记录<br>
     * 仅在ppp0拨号适用(拨号中或拨号后)
     */
    @Deprecated
    public static final class PPPoETraffic {

        private final long rx;

        private final long tx;

        /**
         * Built only by getPPPoECurrentTraffic, from the two values returned by
         * DeviceManager.getPppTraffic.
         */
        private PPPoETraffic(final long rx, final long tx) {
            super();
            this.rx = rx;
            this.tx = tx;
        }

        /**
         * @return rx
         */
        public long getRxByByte() {
            return this.rx;
        }

        /**
         * @return the tx
         */
        public long getTxByByte() {
            return this.tx;
        }

    }

    public static final class NetworkNodeTraffic {
        private final long rx;

        private final long tx;

        /**
         * Built only by getNetworkNodeCurrentTraffic, so rx and tx are the two counters
         * DeviceManager returned for the chosen node.
         */
        private NetworkNodeTraffic(final long rx, final long tx) {
            super();
            this.rx = rx;
            this.tx = tx;
        }

        /**
         * @return rx
         */
        public long getRxByByte() {
            return rx;
        }

        /**
         * @return the tx
         */
        public long getTxByByte() {
            return tx;
        }

        @Override
        public String toString() {
            return "NetworkNodeTraffic{" +
                    "rx=" + rx +
                    ", tx=" + tx +
                    '}';
        }
    }

    /**
     * Passed to DeviceManager.getTrafficStats to choose which interface's counters are read.
     */
    public enum NetworkNode {eth0, ppp0}
}
