package com.ralvivan.support.util;

import java.util.List;

/**
 * eth0 and the route table through the device's busybox.
 */
public final class NetTool {
    private NetTool() {
    }

    /**
     * @return the lines of the route table, named destinations such as "default" and all
     */
    public static List<String> readRouteLines() {
        return ShellUtil.execute("busybox route");
    }

    public static final class Gateway {
        private Gateway() {
        }

        /**
         * Removes every default route through iface.
         */
        public static void clear(String iface) {
            ShellUtil.execute("while busybox route del default dev " + iface + " 2>/dev/null; do :; done");
        }

        public static boolean add(String gateway, String iface) {
            return ShellUtil.execute("busybox route add default gw " + gateway + " dev " + iface).isEmpty();
        }
    }

    public static final class Eth0 {
        private Eth0() {
        }

        public static List<String> readIfconfig() {
            return ShellUtil.execute("busybox ifconfig eth0");
        }

        /**
         * Sets eth0's address and netmask (255.255.255.0 when null).
         *
         * @return the errors reported, none when the address was set
         */
        public static List<String> findConflicts(String ip, String netmask) {
            return ShellUtil.execute("busybox ifconfig eth0 " + ip + " netmask " + (netmask != null ? netmask : "255.255.255.0"));
        }

        /**
         * @param mac twelve hex digits
         */
        public static boolean setMac(String mac) {
            return ShellUtil.execute("busybox ifconfig eth0 hw ether " + mac.replaceAll("(..)(?!$)", "$1:")).isEmpty();
        }

        public static final class Link {
            private Link() {
            }

            public static boolean up() {
                return ShellUtil.execute("busybox ifconfig eth0 up").isEmpty();
            }

            public static boolean down() {
                return ShellUtil.execute("busybox ifconfig eth0 down").isEmpty();
            }
        }
    }
}
