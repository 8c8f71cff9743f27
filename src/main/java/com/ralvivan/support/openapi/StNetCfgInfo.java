package com.ralvivan.support.openapi;

/**
 * 网络配置信息
 * <p/>
 * 自动获得相关的网络配置信息<br>
 */
public class StNetCfgInfo {

    /**
     * ip地址(主机模式)
     */
    private String IP;
    /**
     * 子网掩码(主机模式)
     */
    private String Netmask;
    /**
     * 默认网关(主机模式)
     */
    private String Gateway;
    /**
     * DNS ip地址一(主机模式)
     */
    private String DNS1;
    /**
     * DNS ip地址二(主机模式)
     */
    private String DNS2;

    /**
     * 默认构造
     */
    public StNetCfgInfo() {
        // Every field starts as "" rather than null, so getters return "" until a setter stores
        // something else.
        IP = "";
        Netmask = "";
        Gateway = "";
        DNS1 = "";
        DNS2 = "";
    }

    /**
     * @param iP        ip地址(主机模式)
     * @param netmask   子网掩码(主机模式)
     * @param gateway   默认网关(主机模式)
     * @param dNS1      DNS ip地址一(主机模式)
     * @param dNS2      DNS ip地址二(主机模式)
     */
    public StNetCfgInfo(String iP, String netmask, String gateway, String dNS1,
                        String dNS2) {
        // Null arguments become "", keeping the same no-null rule as the default constructor.
        if (iP != null) {
            this.IP = iP;
        } else {
            this.IP = "";
        }

        if (netmask != null) {
            this.Netmask = netmask;
        } else {
            this.Netmask = "";
        }

        if (gateway != null) {
            this.Gateway = gateway;
        } else {
            this.Gateway = "";
        }

        if (dNS1 != null) {
            this.DNS1 = dNS1;
        } else {
            this.DNS1 = "";
        }

        if (dNS2 != null) {
            this.DNS2 = dNS2;
        } else {
            this.DNS2 = "";
        }
    }

    /**
     * @return the DNS1
     */
    public String getDNS1() {
        return DNS1;
    }

    /**
     * @return the DNS2
     */
    public String getDNS2() {
        return DNS2;
    }

    /**
     * @return the gateway
     */
    public String getGateway() {
        return Gateway;
    }

    /**
     * @return the iP
     */
    public String getIP() {
        return IP;
    }

    /**
     * @return the netmask
     */
    public String getNetmask() {
        return Netmask;
    }

    /**
     * @param dNS1 the DNS1 to set
     */
    public void setDNS1(String dNS1) {
        // Setters store the value exactly as given, null included; only the constructors replace
        // null with "".
        this.DNS1 = dNS1;
    }

    /**
     * @param dNS2 the DNS2 to set
     */
    public void setDNS2(String dNS2) {
        this.DNS2 = dNS2;
    }

    /**
     * @param gateway the gateway to set
     */
    public void setGateway(String gateway) {
        this.Gateway = gateway;
    }

    /**
     * @param iP the iP to set
     */
    public void setIP(String iP) {
        this.IP = iP;
    }

    /**
     * @param netmask the netmask to set
     */
    public void setNetmask(String netmask) {
        this.Netmask = netmask;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // A null field prints as "null" here.
        return String
                .format("IP:%s,Netmask:%s,Gateway:%s,DNS1:%s,DNS2:%s",
                        this.IP, this.Netmask, this.Gateway, this.DNS1,
                        this.DNS2);
    }

}
