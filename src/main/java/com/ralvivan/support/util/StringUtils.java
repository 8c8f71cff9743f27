package com.ralvivan.support.util;

import java.util.regex.Pattern;

public final class StringUtils {
    private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    private StringUtils() {
    }

    /**
     * @return true for a dotted IPv4 address such as 192.168.1.10; false for null
     */
    public static boolean isValidIp(String ip) {
        return ip != null && IPV4.matcher(ip).matches();
    }

    public static boolean hasText(String s) {
        return s != null && !s.trim().isEmpty();
    }
}
