/*
 * Reports the library version and whether the library can run on the current device. The barcode
 * and UHF checks both reduce to the same platform check. Version keeps its numbers in static
 * fields, so every instance reports the same values.
 */
package com.ralvivan.support.openapi;

import com.ralvivan.DeviceManager;
import com.ralvivan.DeviceManager.ProductModel;

/**
 * 定义了一些接口方面的辅助函数
 */
public final class ApiInfo {
    private ApiInfo() {
    }

    /**
     * @deprecated
     */
    @Deprecated
    private final static float Ver = 2.7f;

    /**
     * @return float
     * @deprecated
     */
    @Deprecated
    public static float getVer() {
        // This float is separate from the numbers that getVersion reports.
        return Ver;
    }

    /**
     * 获取版本信息
     *
     * @return
     */
    public static Version getVersion() {
        // Each call returns a new instance, but all instances read the same static fields.
        return new Version();
    }

    /**
     * 判断该接口函数库是否兼容当前Android平台
     */
    public static boolean isPlatformCompatible() {
        // Barcode and UHF availability both reduce to this check, so it needs both a DeviceManager
        // instance and a known model.
        return DeviceManager.getInstance() != null && DeviceManager.getInstance().getModel() != ProductModel.Unknown;
    }

    static boolean mayBarcodeExits() {
        return isPlatformCompatible();
    }

    static boolean mayUhfExits() {
        return isPlatformCompatible();
    }

    public static final class Version {
        /**
         * 接口主版本号
         */
        private static int major = 1;

        /**
         * 接口子版本号
         */
        private static int minor = 2;

        private static int patch = 3;

        /**
         * 修订版本号
         */
        private static int revision = 68;

        private Version() {
        }

        public int getMajor() {
            return major;
        }

        public int getMinor() {
            return minor;
        }

        public int getPatch() {
            return patch;
        }

        public int getReversion() {
            return revision;
        }

        @Override
        public String toString() {
            // Joins the four parts with dots; the current values give 1.2.3.68.
            return new StringBuilder().append(major).append(".").append(minor).append(".").append(patch).append(".").append(revision).toString();
        }
    }
}
