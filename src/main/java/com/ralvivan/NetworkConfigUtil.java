/*
 * Validates and applies static Ethernet settings for the card. setStaticIp checks every address,
 * starts the card and releases the device. It then applies IP and netmask, then the gateway, then
 * works out and writes the two DNS values, and finally pushes IP, netmask and gateway through
 * NetConfigHelper as parallel tasks. applyDns repeats only the DNS part, and setGateway forwards
 * one checked gateway. All three methods are static synchronized, so calls from different threads
 * run one at a time.
 */
package com.ralvivan;

import com.ralvivan.NetCardManager.ConfigResult;
import com.ralvivan.support.util.StringUtils;
import com.ralvivan.support.util.ThreadRunner;

import java.util.concurrent.atomic.AtomicReference;

/**
 * @hide 封装网口操作的复合式函数
 */
class NetworkConfigUtil {

    /**
     * 静态设置与网口有关的配置：IP、子网、网关、DNS
     */
    public static final synchronized ConfigResult setStaticIp(

            final String ip,

            /**
             * 若为<code>null</code>则子网设置为255.255.255.0
             * <p>
             * <code>nullable</code>
             */
            final String netmask,

            /**
             * 为<code>null</code>则保留现有网关设置
             */
            final String gateway,

            /**
             * 为<code>null</code>则保留现有DNS1设置
             */
            String dns1,

            /**
             * 如果<code>dns1</code>不是有效地址，则会把<code>dns2</code>
             * 设置为<code>dns1</code>。
             * <ul>
             * <li>为<code>null</code>则保留现有DNS2设置
             * </ul>
             */
            String dns2

    ) throws NetCardException {
        // IP is the only required value; null or malformed returns before any hardware call is
        // made.
        if (ip == null || !StringUtils.isValidIp(ip)) {
            return ConfigResult.Error_ParameterCheck_InvalidIp;
        }


        // Unlike the gateway and DNS checks, an empty netmask is not exempt and goes to isValidIp,
        // while null skips the check and later becomes 255.255.255.0.
        if (netmask != null && !StringUtils.isValidIp(netmask)) {
            return ConfigResult.Error_ParameterCheck_InvalidNetmask;
        }


        // Null or empty gateway, DNS1 and DNS2 values skip validation; only a non-empty value that
        // isValidIp rejects stops the whole call.
        if (gateway != null && !gateway.isEmpty() && !StringUtils.isValidIp(gateway)) {
            return ConfigResult.Error_ParameterCheck_InvalidGateway;
        }


        if (dns1 != null && !dns1.isEmpty() && !StringUtils.isValidIp(dns1)) {
            return ConfigResult.Error_ParameterCheck_InvalidDns1;
        }


        if (dns2 != null && !dns2.isEmpty() && !StringUtils.isValidIp(dns2)) {
            return ConfigResult.Error_ParameterCheck_InvalidDns2;
        }


    /*
     * 网络配置过程
	 */

        try {
            // Starting the card comes before every setting below; a failure is logged and
            // rethrown, so the caller gets the exception rather than a ConfigResult.
            NetCardManager.startNetcard();
        } catch (NetCardException e) {
            e.printStackTrace();
            throw e;
        }

        DeviceManager.getInstance().release();

        // IP and netmask go through checkNetworkConflict with netmask possibly still null; a false
        // result returns here, before gateway and DNS are touched.
        if (!(NetCardManager.ethConfig.checkNetworkConflict(ip, netmask))) {// 设置IP、子网失败
            return ConfigResult.Error_Process_Eth0IPAndOrNetmaskCannotSet;
        }


        // Only null leaves out the gateway step; an empty string is passed on to setGateway.
        if (gateway != null) { // 设置网关
            if (!(NetCardManager.ethConfig.setGateway(gateway))) {
                return ConfigResult.Error_Process_GatewayCannotSet;
            }
        }

        {
            // AtomicReferences let the anonymous tasks replace these values, which captured locals
            // could not; whichever value is null gets filled with the currently configured one.
            final AtomicReference<String> dns1Ref = new AtomicReference<String>(dns1);
            final AtomicReference<String> dns2Ref = new AtomicReference<String>(dns2);
            if (dns1Ref.get() != null || dns2Ref.get() != null) { // 只有与dns一项有关才处理
                // Each task either writes the given DNS entry or, when it was null, reads the
                // current entry into its reference for the fallback and writes below.
                ThreadRunner.runAll(
                        new Runnable() { // 设置或取得dns1
                            @Override
                            public void run() {
                                if (dns1Ref.get() != null) { // 指定设置dns1
                                    NetCardManager.dnsConfig.setDns1(dns1Ref.get());
                                } else { // 取得已有的dns1
                                    dns1Ref.set(NetCardManager.readDns1());
                                }//                  if
                            }

                            ;
                        },
                        new Runnable() { // 设置或取得dns2
                            @Override
                            public void run() {
                                if (dns2Ref.get() != null) { // 指定设置dns2
                                    NetCardManager.dnsConfig.setDns2(dns2Ref.get());
                                } else { // 取得已有的dns2
                                    dns2Ref.set(NetCardManager.readDns2());
                                }//                  if
                            }

                            ;
                        });//		runAll
                // When dns1Ref holds a value isValidIp rejects, DNS2's value replaces it, so the
                // pair written below is (dns2, dns2).
                if (!StringUtils.isValidIp(dns1Ref.get())) {
                    dns1Ref.set(dns2Ref.get());
                }//           if

                // The resolved pair is written once through NetCardManager, then each non-null
                // entry is also handed to NetConfigHelper.
                NetCardManager.setDns(dns1Ref.get(), dns2Ref.get());

                // 校正DNS
                if (dns1Ref.get() != null) {
                    NetConfigHelper.setDns1(dns1Ref.get());
                }
                if (dns2Ref.get() != null) {
                    NetConfigHelper.setDns2(dns2Ref.get());
                }

            }
        }

        ThreadRunner.runAll(
                new Runnable() { // 设置IP
                    @Override
                    public void run() {
                        NetConfigHelper.setIp(ip);
                    }
                },
                new Runnable() { // 设置子网
                    @Override
                    public void run() {
                        NetConfigHelper.setSubmask(netmask != null ? netmask : "255.255.255.0");
                    }
                },
                new Runnable() { // 设置网关
                    @Override
                    public void run() {
                        if (gateway != null) {
                            NetConfigHelper.setGateway(gateway);
                        }
                    }
                }
        );//		runAll

        return ConfigResult.Success;
    }


    /**
     * Null, empty or well-formed gateways reach ethConfig.setGateway and its result is returned;
     * only a non-empty malformed value gives false without a call.
     */
    public static final synchronized boolean setGateway(String gateway) {
        if ((gateway == null || gateway.isEmpty() || StringUtils
                .isValidIp(gateway))
                ) {
            return NetCardManager.ethConfig.setGateway(gateway);
        } else {
            return false;
        }
    }

    /**
     * Same DNS flow as setStaticIp, but only DNS1 is checked and the second task is empty, so a
     * null dns2 is never read back and stays null. Returns true once DNS is written, false when
     * DNS1 is malformed or both values are null.
     */
    public static final synchronized boolean applyDns(String dns1, String dns2) {
        if (dns1 != null && !dns1.isEmpty() && !StringUtils
                .isValidIp(dns1)
                ) {
            return false;
        }//       if
        {
            final AtomicReference<String> dns1Ref = new AtomicReference<String>(dns1);
            final AtomicReference<String> dns2Ref = new AtomicReference<String>(dns2);
            if (dns1Ref.get() != null || dns2Ref.get() != null) { // 只有与dns一项有关才处理
                ThreadRunner.runAll(
                        new Runnable() { // 设置或取得dns1
                            @Override
                            public void run() {
                                if (dns1Ref.get() != null) { // 指定设置dns1
                                    NetCardManager.dnsConfig.setDns1(dns1Ref.get());
                                } else { // 取得已有的dns1
                                    dns1Ref.set(NetCardManager.readDns1());
                                }//                  if
                            }

                            ;
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                            }

                            ;
                        });//		runAll
                // With a null dns2 this turns an invalid DNS1 into null, and both entries passed
                // to setDns are then null.
                if (!StringUtils.isValidIp(dns1Ref.get())) {
                    dns1Ref.set(dns2Ref.get());
                }//           if

                NetCardManager.setDns(dns1Ref.get(), dns2Ref.get());

                // 校正DNS
                if (dns1Ref.get() != null) {
                    NetConfigHelper.setDns1(dns1Ref.get());
                }
                if (dns2Ref.get() != null) {
                    NetConfigHelper.setDns2(dns2Ref.get());
                }
                return true;
            }
        }
        return false;
    }
}
