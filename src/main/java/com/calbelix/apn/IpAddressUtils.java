package com.calbelix.apn;

import org.apache.http.conn.util.InetAddressUtils;

public class IpAddressUtils {
    public static boolean isIpv4Address(String address) {
        return InetAddressUtils.isIPv4Address(address);
    }
}
