/*
 * Public entry points for the Ethernet card: start DHCP, apply static settings, dial or hang up
 * PPPoE, and read back the current configuration. Each start method spawns its own Thread, returns
 * at once, and reports through an IHandlerLikeNotify. The what code is fixed per operation (162
 * PPPoE, 163 DHCP, 164 static), arg1 is 0 on success or -1 on failure, and arg2 carries a detail
 * code. The Handler variants wrap that listener and forward to an Android Handler.
 */
package com.ralvivan;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ralvivan.NetCardManager.ConfigResult;
import com.ralvivan.NetCardManager.PppExitCode;
import com.ralvivan.NetCardManager.WaitResult;
import com.ralvivan.support.openapi.IHandlerLikeNotify;
import com.ralvivan.support.openapi.StNetCfgInfo;
import com.ralvivan.support.util.SenterLog;

/**
 * <p>
 * 管理Usb网卡的类
 *
 */
public class NetworkControl {

    /**
     * @hide
     */
    public static boolean enableNetwork() {
        // Only hangs up PPPoE and always returns true; no other step is taken.
        PppoeDialer.stopPppoe();//挂断网络
        return true;
    }

    /**
     * @param handler 监视DHCP动作的对象，成功时收到0，失败时收到-1
     * @return 始终为false
     */
    public static boolean startDhcpWithHandler(final Handler handler) {
        // Only arg1 (0 or -1) reaches the Handler, as the what of an empty message; arg2 and the
        // text are dropped. The false return says nothing about the DHCP result.
        startDhcp(new IHandlerLikeNotify() {
            @Override
            public void onNotify(int what, int arg1, int arg2, Object obj) {
                if (handler != null) {
                    handler.sendEmptyMessage(arg1);
                }//     if
            }
        });
        return false;
    }

    /**
     * @hide
     */
    public static boolean startDhcp(final IHandlerLikeNotify listener) {


        /**
         * 通过DHCP获取网络配置数据
         */
        class DhcpThread extends Thread {
            public void run() {
                try {
                    // obtainDhcpConfig can throw InterruptedException, so it runs on this worker
                    // thread; any WaitResult other than Success is reported with arg2 272 and a
                    // timeout message.
                    WaitResult result = DhcpConfigurator.obtainDhcpConfig();

                    if (listener != null) {
                        if (result == WaitResult.Success) {
                            listener.onNotify(163, 0, 0, null);
                        } else {
                            listener.onNotify(163, -1, 272, "DHCP 超时");
                        }
                    }
                } catch (InterruptedException e) {
                    // Interruption is only logged, and the listener receives no notification at
                    // all.
                    e.printStackTrace();
                } catch (NetCardException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onNotify(163, -1, 512, "网卡打开失败");
                    }
                }
            }

        }//       class

        // The thread is not kept, so callers cannot join or cancel it.
        DhcpThread dt = new DhcpThread();
        dt.start();
        return false;
    }

    /**
     * 获取网卡的网络信息
     *
     * @return 是否已连接并填入了配置
     */
    public static boolean fillNetCfgInfo(StNetCfgInfo info) {
        // re is never changed, so a powered card always yields true.
        boolean re= true;
        // All five fields are cleared first, so a false return leaves info empty rather than
        // holding earlier values.
        info.setIP(null);
        info.setNetmask(null);
        info.setGateway(null);
        info.setDNS1(null);
        info.setDNS2(null);
        if (!DeviceManager.getInstance().isEth0Powered()) {
            return false;
        }//        if

        // DNS values here are read from ethConfig, while the write paths go through dnsConfig and
        // NetCardManager.setDns.
        info.setIP(NetCardManager.ethConfig.getIp());
        info.setNetmask(NetCardManager.ethConfig.getNetmask());
        info.setGateway(NetCardManager.ethConfig.getGateway());
        info.setDNS1(NetCardManager.ethConfig.getDns1());
        info.setDNS2(NetCardManager.ethConfig.getDns2());
        return re;
    }

    public static boolean setNetCfgInfo(final StNetCfgInfo info, final IHandlerLikeNotify listener) {
        class StaticIpThread extends Thread {
            public void run() {

                // 256 is the default detail code: it also covers a missing IP and any result the
                // switch below does not map.
                int resultCode = 256;


                final String ip = info.getIP();
                String mask = info.getNetmask();
                final String gate = info.getGateway();
                final String dns1 = info.getDNS1();
                final String dns2 = info.getDNS2();

                // A null or empty IP is rejected before any config call, with the same 256 code as
                // an invalid IP.
                if (ip == null || ip.isEmpty()) {
                    if (listener != null) {
                        listener.onNotify(164, -1, 256,
                                null);
                    }
                    return;
                }

                // 空字符串的子网使用默认子网，null原样传递
                final String netmask = (mask != null && mask.isEmpty()) ? "255.255.255.0" : mask;

                try {
                    // Blocks this worker thread until the settings are applied; the ConfigResult
                    // is turned into a detail code below.
                    final ConfigResult result = NetCardManager.setEth0Params(ip, netmask, gate, dns1, dns2);
                    if (listener != null) {
                        if (result == ConfigResult.Success) {
                            listener.onNotify(164, 0, 0, null);
                        } else {
                            // Parameter and process errors for the same field share a code: IP
                            // 256, netmask 257, gateway 258, DNS1 259, DNS2 260. For example,
                            // Error_Process_GatewayCannotSet gives onNotify(164, -1, 258, null).
                            switch (result) {
                                case Error_ParameterCheck_InvalidIp:
                                    resultCode = 256;
                                    break;
                                case Error_ParameterCheck_InvalidNetmask:
                                    resultCode = 257;
                                    break;
                                case Error_ParameterCheck_InvalidGateway:
                                    resultCode = 258;
                                    break;
                                case Error_ParameterCheck_InvalidDns1:
                                    resultCode = 259;
                                    break;
                                case Error_ParameterCheck_InvalidDns2:
                                    resultCode = 260;
                                    break;

                                case Error_Process_Eth0IPAndOrNetmaskCannotSet:
                                    resultCode = 256;
                                    break;
                                case Error_Process_GatewayCannotSet:
                                    resultCode = 258;
                                    break;
                                case Error_Process_Dns1CannotSet:
                                    resultCode = 259;
                                    break;
                                case Error_Process_Dns2CannotSet:
                                    resultCode = 260;
                                    break;
                                default:
                                    break;
                            }
                            listener.onNotify(164, -1, resultCode, null);
                        }
                    }
                } catch (NetCardException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        // 512 marks a NetCardException, the same code the DHCP and PPPoE threads
                        // send.
                        listener.onNotify(164, -1, 512, null);
                    }
                }
            }
        }
        StaticIpThread st = new StaticIpThread();
        st.start();
        return false;
    }

    /**
     * 以PPPOE方式拨号
     *
     * @param account  帐号
     * @param password 密码
     * @param handler  处理拨号情况的对象
     * @return 始终为false
     */
    public static boolean startPppoeWithHandler(final String account, final String password,
                                                final Handler handler) {
        startPppoe(account, password, new IHandlerLikeNotify() {

            @Override
            public void onNotify(int what, int arg1, int arg2, Object obj) {
                if (handler != null) {
                    // Success becomes empty message 0; failure becomes message -1 with arg2 stored
                    // under PPPoEError in its data; any other arg1 is dropped.
                    switch (arg1) {
                        case 0:
                            handler.sendEmptyMessage(0);
                            break;
                        case -1:
                            Message m = new Message();
                            m.what = -1;
                            Bundle b = new Bundle();
                            b.putInt("PPPoEError", arg2);
                            m.setData(b);
                            handler.sendMessage(m);
                            break;
                        default:
                            break;
                    }//        switch
                }//     if
            }
        });
        return false;
    }

    /**
     * 以PPPOE方式拨号
     *
     * @param account  帐号
     * @param password 密码
     * @param listener 监听拨号结果的对象
     * @return 已处于拨号连接或连接中状态时为true，否则开始拨号并返回false
     */
    public static boolean startPppoe(final String account, final String password, final IHandlerLikeNotify listener) {
        boolean result = true;

        // Dial state 1 or 2 returns true without starting a thread or notifying the listener; any
        // other state starts a dial and returns false.
        if (DeviceManager.getInstance().getDialState() == 2 || DeviceManager.getInstance().getDialState() == 1) {
            return result;
        }//    	if

        result = false;
        /**
         * 拨号线程
         */
        class PppoeThread extends Thread {
            public void run() {
                try {
                    // Blocks until dialing ends. A failing exit code is reported by its ordinal as
                    // arg2, so reordering PppExitCode changes the codes callers receive.
                    PppExitCode exitCode = PppoeDialer.dialPppoe(account, password);
                    if (listener != null) {
                        if (exitCode == PppExitCode.EXIT_OK) {
                            listener.onNotify(162, 0, 0, null);
                        } else {
                            SenterLog.verbose("NCOperUtil", "PPPOE拨号失败发出通知", exitCode.ordinal());
                            listener.onNotify(162, -1, exitCode.ordinal(), null);
                        }//       if
                    }
                } catch (InterruptedException e) {
                    // As with DHCP, an interrupted dial only logs and sends the listener nothing.
                    e.printStackTrace();
                } catch (NetCardException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onNotify(162, -1, 512, null);
                    }
                }
            }

        }
        PppoeThread pt = new PppoeThread();

        pt.start();

        return result;
    }

    /**
     * 启动网卡，给网卡设置固定IP等信息
     *
     * @param ip
     * @param netmask
     * @param gateway
     * @param dns1
     * @param dns2
     * @param handler  成功时收到0，失败时收到-1
     * @return 始终为false
     */
    public static boolean setStaticIpWithHandler(final String ip, final String netmask,
                                                 final String gateway, final String dns1, final String dns2,
                                                 final Handler handler) {


        setNetCfgInfo(new StNetCfgInfo(ip, netmask, gateway, dns1, dns2), new IHandlerLikeNotify() {
            @Override
            public void onNotify(int what, int arg1, int arg2, Object obj) {
                if (handler != null) {
                    handler.sendEmptyMessage(arg1);
                }
            }
        });

        return false;
    }

    public static final String getEthMacAddress() {
        return NetCardManager.ethConfig.getMacAddress();
    }

    /**
     * 获取PPPOE连接的网络信息，未处于该状态时各项为空
     */
    public static StNetCfgInfo getPppoeCfgInfo() {
        StNetCfgInfo info = new StNetCfgInfo();
        if (DeviceManager.getInstance().getDialState() == 1) {
            info.setIP(NetCardManager.pppConfig.getIp());
            info.setGateway(NetCardManager.pppConfig.getGateway());
            info.setDNS1(NetCardManager.pppConfig.getDns1());
            info.setDNS2(NetCardManager.pppConfig.getDns2());
            info.setNetmask("255.255.255.0");
        }
        return info;
    }
}
