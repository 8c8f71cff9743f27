/*
 * Reads and rewrites Wi-Fi settings through WifiManager, using reflection on hidden platform
 * classes and fields. The constructor logs the scan results, keeps the first saved network,
 * snapshots the DHCP and connection info, and at once switches the connected saved network to
 * DHCP. describeNetwork formats that snapshot into a text report, the other public methods edit a
 * WifiConfiguration's IP assignment, address, route or DNS list by reflection, and
 * readStaticIpSettings writes and then reads back fixed static-IP entries in system settings.
 * Every reflective lookup depends on those names existing in the running platform build.
 */
package com.calbelix.mobileiq.animation;

import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.calbelix.log.file.Logger;
import com.calbelix.mobileiq.sdk.MobileIQManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public  class WifiConfigHelper {
    /**
     * The first saved network, taken in the constructor; describeNetwork passes it to addNetwork.
     */
    WifiConfiguration wificonfig;
    private WifiManager wifimanager;
    private WifiInfo wifiinfo;
    /**
     * Snapshot taken in the constructor and replaced by a fresh read inside describeNetwork.
     */
    private DhcpInfo dhcpinfo;
    private static InetAddress dns1Address = null;
    private static InetAddress dns2Address = null;

    public WifiConfigHelper(WifiManager wManager)
    {
        this.wifimanager = wManager;
        // Scan results are only logged, one entry per result.
        for(ScanResult str : wManager.getScanResults()){
            Logger.d("WifiHelper", str.toString());
        }
        wManager.getWifiState();
        List<WifiConfiguration> list = wifimanager.getConfiguredNetworks();//WiFi配置列表
        wifimanager.getConfiguredNetworks();
        // Takes the first saved network, so at least one must exist; an empty list throws
        // IndexOutOfBoundsException here.
        wificonfig = list.get(0);//获得指定wificonfig
        dhcpinfo = wifimanager.getDhcpInfo();//获取DhcpInfo.列出了有关dhcp设置的信息
        wifiinfo = wifimanager.getConnectionInfo();//表示已连接wifi网络的描述信息
        // Called from the constructor, so creating a helper already updates and saves the
        // connected network's configuration.
        setDhcpAssignment(wifimanager);
    }
    private String intToIp(int intIp) {
        return (intIp & 0xFF) + "." + ((intIp >> 8) & 0xFF) + "."
                + ((intIp >> 16) & 0xFF) + "." + (intIp >> 24 & 0xFF);
    }
    public Object getPublicField(Object obj, String fieldName) throws IllegalAccessException, NoSuchFieldException {
        // getField finds only public fields, inherited ones included, and throws
        // NoSuchFieldException when the name is absent.
        Field filed = obj.getClass().getField(fieldName);
        Object value = filed.get(obj);
        return value;
    }

    public String describeNetwork()
    {
        // The DHCP lines of the returned text come from the snapshot read before the network is
        // added below; only the wifiIp and MAC lines use the refreshed connection info.
        String ipAddress = "\nipAddress："+ intToIp(dhcpinfo.ipAddress);
        String netmask = "\nnetmask："+intToIp(dhcpinfo.netmask);
        String gateway = "\ngateway："+intToIp(dhcpinfo.gateway);
        String serverAddress = "\nserverAddress："+intToIp(dhcpinfo.serverAddress);
        String dns1 = "\ndns1："+intToIp(dhcpinfo.dns1);
        String dns2 = "\ndns2："+intToIp(dhcpinfo.dns2);
        String leaseDuration = "\nleaseDuration："+dhcpinfo.leaseDuration;

        int networkId = wifiinfo.getNetworkId();
        wifimanager.setWifiEnabled(true);//Wifi连接
        int i=8;
        dhcpinfo.dns1 = i;

        // Adds the constructor's saved configuration as a network and saves the list, then rereads
        // connection and DHCP info, which the console prints below show.
        wifimanager.addNetwork(wificonfig);//添加网络
        wifimanager.saveConfiguration();//保存配置
        wifiinfo = wifimanager.getConnectionInfo();
        dhcpinfo = wifimanager.getDhcpInfo();//获取DhcpInfo.列出了有关dhcp设置的信息
        intToIp(dhcpinfo.dns1);

        networkId = wifiinfo.getNetworkId();
        List<WifiConfiguration> list = wifimanager.getConfiguredNetworks();//WiFi配置列表

        System.out.println(intToIp(dhcpinfo.ipAddress));
        System.out.println(intToIp(dhcpinfo.netmask));
        System.out.println(intToIp(dhcpinfo.gateway));
        System.out.println(intToIp(dhcpinfo.serverAddress));
        System.out.println(intToIp(dhcpinfo.dns1));
        System.out.println(intToIp(dhcpinfo.dns2));
        System.out.println(dhcpinfo.leaseDuration);

        String wifiIpAddress = "\nIpAddress："+ intToIp(wifiinfo.getIpAddress());//获取32 位整型IP 地址
        String macAddress = "\nMacAddress："+ wifiinfo.getMacAddress();
        return "网络信息：" + ipAddress + netmask + gateway + serverAddress + dns1 + dns2 + leaseDuration+ "\nWifi信息：" + wifiIpAddress + macAddress;
    }//描述当前网络的基本信息


    //将当前连接网络的IP分配方式设置为DHCP
    public void setDhcpAssignment(WifiManager wManager) {
        // configuration stays null when no saved network matches the connected networkId.
        // Reflective failures are printed, and the update and save below still run.
        WifiConfiguration configuration = null;
        // The connected network is matched to its saved configuration by networkId, and the first
        // match wins.
        android.net.wifi.WifiInfo connectionInfo = wManager.getConnectionInfo();
        List<android.net.wifi.WifiConfiguration> configuredNetworks = wManager.getConfiguredNetworks();
        for (android.net.wifi.WifiConfiguration config : configuredNetworks) {
            if (config.networkId == connectionInfo.getNetworkId()) {
                configuration = config;
                break;
            }
        }

        try {
            String packageName = "android.net.IpConfiguration";


            // The enum type for setIpAssignment is read from IpConfiguration's public ipAssignment
            // field, so the value passed is the platform's own enum; if the class, its no-arg
            // constructor, getIpAssignment or a DHCP constant is missing, the exception lands in
            // the catch below.
            Class<?> IpAssignment = Class.forName(packageName);//类名
            IpAssignment.getMethods();//获取所有的方法，包括父类方法

            Method getIpConfiguration = IpAssignment.getMethod("getIpAssignment");
            Object newInstance = IpAssignment.newInstance();//创建一个实体类
            Object ipConfiguration = getIpConfiguration.invoke(newInstance);//获取IP分配方式
            Field[] fields = IpAssignment.getFields();//获得类的所有域

            for(int i=0;i<fields.length;i++){
                String fieldName = fields[i].getName();
                Logger.d(fieldName, fieldName);

                if(fieldName.equals("ipAssignment")){

                    Class<?> m_ipAssignment = fields[i].getType();//获取域的IP类
                    String className = fields[i].getName();
                    Field[] enumfields = m_ipAssignment.getFields();
                    String simpleName = m_ipAssignment.getSimpleName();
                    enumfields[0].setAccessible(true);
                    //设置网络IP设置方式为 DHCP
                    Method met = WifiConfiguration.class.getMethod("setIpAssignment", m_ipAssignment);

                    // With configuration still null, invoking this instance method throws
                    // NullPointerException, which the catch below prints.
                    met.invoke(configuration , Enum.valueOf((Class<Enum>)m_ipAssignment ,"DHCP"));

                    //打印结果 以验证结果
                    Object result = getIpConfiguration.invoke(IpAssignment.newInstance());
                    Logger.d("", result.toString());
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        wifimanager.updateNetwork(configuration);
        wifimanager.saveConfiguration();
        Logger.d("","true");
    }




    /**
     * 获取指定类的指定属性并修改;
     *
     * @param obj
     *            WifiConfiguration
     * @param fieldValue
     *            STATIC:静态 DHCP:动态
     * @param fieldName
     *            ipAssignment ipetc
     * @throws IllegalAccessException
     * @throws NoSuchFieldException
     */
    public void setEnumField(Object obj, String fieldValue, String fieldName)
            throws IllegalAccessException, NoSuchFieldException {
        Field field = obj.getClass().getField(fieldName);
        // field.getType() must be an enum class and fieldValue one of its constant names, or
        // Enum.valueOf throws IllegalArgumentException; only public fields are found.
        field.set(obj, Enum.valueOf((Class<Enum>) field.getType(), fieldValue));
    }//更改WifiConfiguration属性值

    public void setIpAssignment(String assign, WifiConfiguration wifiConf)
            throws IllegalAccessException, NoSuchFieldException {

        setEnumField(wifiConf, assign, "ipAssignment");
    }//设置IP分配方式（DHCP、静态、IPCONFIG）


    public void setIpAddress(InetAddress addr, int prefixLength, WifiConfiguration wifiConf)
            throws ClassNotFoundException, IllegalAccessException,
            InstantiationException, NoSuchFieldException,
            NoSuchMethodException, InvocationTargetException {
        // A missing linkProperties field throws NoSuchFieldException, while a null value makes
        // this method do nothing.
        Object linkProperties = getPublicField(wifiConf, "linkProperties");
        if (linkProperties != null) {
            Class laClass = Class.forName("android.net.LinkAddress");
            Constructor laConstructor = laClass.getConstructor(new Class[] {
                    InetAddress.class, int.class });
            Object linkAddress = laConstructor.newInstance(addr, prefixLength);

            ArrayList mLinkAddresses = (ArrayList) getDeclaredFieldValue(
                    linkProperties, "mLinkAddresses");
            // The existing address list is emptied first, so the configuration ends with exactly
            // this one address and prefix length.
            mLinkAddresses.clear();
            mLinkAddresses.add(linkAddress);
        }
    }//覆盖原始ipaddr值

    public void setRoute(InetAddress gateway, WifiConfiguration wifiConf) {
        try {
            // Same replacement as setIpAddress but for the route list; every reflective failure is
            // swallowed, so a missing field or constructor leaves the configuration unchanged with
            // no sign.
            Object linkProperties = getPublicField(wifiConf, "linkProperties");
            if (linkProperties != null) {
                Class routeInfoClass = Class.forName("android.net.RouteInfo");
                Constructor routeInfoConstructor = routeInfoClass
                        .getConstructor(new Class[] { InetAddress.class });
                Object routeInfo = routeInfoConstructor.newInstance(gateway);

                ArrayList mRoutes = (ArrayList) getDeclaredFieldValue(
                        linkProperties, "mRoutes");
                mRoutes.clear();
                mRoutes.add(routeInfo);
            }
        } catch (Exception e) {
        }
    }//Set the gateway of the WifiConfiguration into mROUTE

    public Object getDeclaredFieldValue(Object obj, String fieldName)
            throws IllegalAccessException, NoSuchFieldException {
        // getDeclaredField looks only at the object's exact class, not its superclasses, so the
        // field must be declared there; setAccessible lets private fields be read.
        Field field = obj.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(obj);
    }//根据field名获取内容

    public String readStaticIpSettings()
    {
        // Writes six fixed values into the static-IP keys of system settings and then reads the
        // same keys back, so the report shows what the settings store now holds; the writes need
        // permission to modify system settings.
        Settings.System.putString(MobileIQManager.getContext().getContentResolver(), "wifi_use_static_ip", "0");
        Settings.System.putString(MobileIQManager.getContext().getContentResolver(), "wifi_static_dns1", "192.168.0.2");
        Settings.System.putString(MobileIQManager.getContext().getContentResolver(), "wifi_static_dns2", "192.168.0.3");
        Settings.System.putString(MobileIQManager.getContext().getContentResolver(), "wifi_static_gateway", "192.168.0.1");
        Settings.System.putString(MobileIQManager.getContext().getContentResolver(), "wifi_static_netmask",  "255.255.255.0");
        Settings.System.putString(MobileIQManager.getContext().getContentResolver(), "wifi_static_ip" ,  "1");

        String dns1 = Settings.System.getString(MobileIQManager.getContext().getContentResolver(), "wifi_static_dns1");
        String dns2 = Settings.System.getString(MobileIQManager.getContext().getContentResolver(), "wifi_static_dns2");
        String gateway = Settings.System.getString(MobileIQManager.getContext().getContentResolver(), "wifi_static_gateway");
        String ipaddress = Settings.System.getString(MobileIQManager.getContext().getContentResolver(), "wifi_static_ip");
        String netmask = Settings.System.getString(MobileIQManager.getContext().getContentResolver(), "wifi_static_netmask");
        String use_static_ip = Settings.System.getString(MobileIQManager.getContext().getContentResolver(), "wifi_use_static_ip");

        String statdns1 ="\nstatdns1：" + dns1;
        String statdns2 ="\nstatdns2：" + dns2;
        String sgateway = "\nsgateway：" + gateway;
        String staticip = "\nstaticip：" + ipaddress;
        String snetmask = "\nsnetmask：" + netmask;
        String staticus = "\nstaticus：" + use_static_ip;

        System.out.println(dns1);
        System.out.println(dns2);
        System.out.println(gateway);
        System.out.println(ipaddress);
        System.out.println(netmask);
        System.out.println(use_static_ip);

        return  statdns1 + statdns2 + sgateway + staticip + snetmask + staticus;
    }


    /**
     * 设置dns服务器：已连接DHCP，需获取后用set static IP/DNS重设
     *
     * @param addr    dns服务器地址
     * @param wifiConf 原始wifi配置
     */
    public void setDnsServer(InetAddress addr, WifiConfiguration wifiConf)
            throws IllegalAccessException, NoSuchFieldException {
        // Clears the DNS list and leaves just the given address; does nothing when linkProperties
        // is null.
        Object linkProperties = getPublicField(wifiConf,
                "linkProperties");
        if (linkProperties != null) {
            ArrayList mDnses = (ArrayList) getDeclaredFieldValue(
                    linkProperties, "mDnses");
            mDnses.clear();
            mDnses.add(addr);
        }
    }//set DNS server

}
