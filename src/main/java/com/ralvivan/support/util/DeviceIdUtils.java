/*
 * Reads device identifiers: IMEI and MEID from a getprop shell pipeline, the telephony device id,
 * and Wi-Fi and network card MACs. The MAC methods fall back to a fixed or randomly built value
 * rather than failing.
 */
package com.ralvivan.support.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ralvivan.support.openapi.StNetMnger;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceIdUtils {
    public static String getImei() {
        String result = "";
        // Returns the first run of 5 to 20 digits on a line naming gsm.phone.imei, e.g.
        // "[gsm.phone.imei]: [123456789012345]" gives 123456789012345, else an empty string.
        List<String> sList = com.ralvivan.support.util.ShellUtil.runCommand("getprop | busybox grep \"gsm.phone.imei\"");
        for (String s : sList) {
            if (s.contains("gsm.phone.imei")) {
                Pattern pattern = Pattern.compile("[0-9]{5,20}");
                Matcher matcher = pattern.matcher(s);
                if (matcher.find()) {
                    return matcher.group(0);
                }
            }
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    public static String getDeviceId(Context context) {
        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Throws SecurityException without the phone-state permission and may return null.
        String imei = telMgr.getDeviceId();
        return imei;
    }

    public static String getMeid() {
        String result = "0";
        // Takes the second colon-separated field without brackets, e.g. "[gsm.phone.meid]: [A1B2]"
        // gives A1B2; a later matching line overrides an earlier one, and no match leaves "0".
        List<String> sList = com.ralvivan.support.util.ShellUtil.runCommand("getprop | busybox grep \"gsm.phone.meid\"");
        for (String s : sList) {
            if (s.contains("gsm.phone.meid")) {
                String[] arr = s.split(":");
                result = arr[1].trim();
                result = result.replace("[", "");
                result = result.replace("]", "");
            }
        }
        return result;
    }

    public static String getWifiMacAddress(Context context) {
        String result = "\u200eBC:5F:F4:C8:54:B3";
        try {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            if (info != null) {
                if (TextUtils.isEmpty(info.getMacAddress())) {
                    result = "\u200eBC:5F:F4:C8:54:B3";
                } else {
                    // Real addresses lose their colons and are uppercased, e.g. aa:bb:cc:dd:ee:ff
                    // becomes AABBCCDDEEFF, while the fixed fallback keeps its form.
                    result = info.getMacAddress().replace(":", "").toUpperCase(Locale.ENGLISH);
                }
            } else {
                result = "\u200eBC:5F:F4:C8:54:B3";
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        return result;
    }

    public static String getNetcardMac() {
        String nif = "";
        if (StNetMnger.getNCardState()) nif = StNetMnger.getNetcardMAC();
        else {
            // Appends characters 1 to 6 of a dash-free uppercase UUID in pairs; e.g. "3F2A9C7D..."
            // gives "BC:5F:F4:F2:A9:C7", always 17 characters.
            String ssid = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
            ssid = ssid.replace("-", "");
            if (TextUtils.isEmpty(ssid)){
                ssid = "DFA4952A1CE411E6B6BA3E1D05DEFE78";
            }
            char[] sarr = ssid.toCharArray();
            nif = "BC:5F:F4:" + sarr[1] + sarr[2] + ":" + sarr[3] + sarr[4] + ":" + sarr[5] + sarr[6];
        }
        // Overwrites indexes 6 and 7, so that example becomes "BC:5F:06:F2:A9:C7"; a card MAC
        // under 17 characters, or null, is returned as is.
        if (null != nif && nif.length() >= 17) {
            // 第三段固定为06
            char[] cMac = nif.trim().toCharArray();
            cMac[6] = '0';
            cMac[7] = '6';
            nif = new String(cMac);
        }
        return nif;
    }
}
