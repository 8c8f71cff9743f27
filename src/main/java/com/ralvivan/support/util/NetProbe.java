package com.ralvivan.support.util;

import java.io.IOException;
import java.net.InetAddress;

public final class NetProbe {
    private NetProbe() {
    }

    /**
     * @return true when the address answers within a second
     */
    public static boolean isReachable(String ip) {
        try {
            return InetAddress.getByName(ip).isReachable(1000);
        } catch (IOException e) {
            return false;
        }
    }
}
