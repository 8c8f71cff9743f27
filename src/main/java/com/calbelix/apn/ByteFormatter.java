package com.calbelix.apn;

import android.content.Context;

import com.calbelix.mobileiq.animation.ApnHelper;
import com.calbelix.mobileiq.animation.Md5Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Static helpers: streams, clocks, and the byte, rate, duration and address texts the screens show.
 * Times in the agent are microseconds.
 */
public class ByteFormatter {

    private static final String[] BYTES = {"B", "KB", "MB", "GB", "TB"};
    private static final String[] BYTE_RATES = {"B/s", "KB/s", "MB/s", "GB/s", "TB/s"};
    private static final String[] BIT_RATES = {"bps", "Kbps", "Mbps", "Gbps", "Tbps"};

    public static String readAsString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }

    public static String streamToString(InputStream in) throws IOException {
        return readAsString(in);
    }

    public static String readString(InputStream in) throws IOException {
        return readAsString(in);
    }

    public static String readStream(InputStream in) throws IOException {
        return readAsString(in);
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /** Wall clock in microseconds. */
    public static long currentTime() {
        return System.currentTimeMillis() * 1000L;
    }

    public static long currentTimeMicros() {
        return currentTime();
    }

    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    public static long getCurrentTime() {
        return currentTime();
    }

    public static long getTimestamp() {
        return currentTimeMillis();
    }

    /**
     * si: steps of 1000 (rates in bits), else steps of 1024 ("12.50 KB/s"). total: an amount
     * ("3.00 MB") rather than a rate. A rate in bits is its value alone ("12.50"), which the speed
     * dial shows beside formatUnit's unit; formatSpeed and formatRate give it with its unit.
     */
    public static String format(long value, boolean si, boolean total) {
        int step = unitStep(value, si);
        String scaled = String.format(Locale.US, step == 0 ? "%.0f" : "%.2f", value / Math.pow(si ? 1000 : 1024, step));
        return si && !total ? scaled : scaled + " " + formatUnit(value, si, total);
    }

    public static String formatUnit(long value, boolean si, boolean total) {
        return (total ? BYTES : si ? BIT_RATES : BYTE_RATES)[unitStep(value, si)];
    }

    private static int unitStep(long value, boolean si) {
        int step = 0;
        for (double v = Math.abs((double) value); v >= (si ? 1000 : 1024) && step < BYTES.length - 1; v /= si ? 1000 : 1024) {
            step++;
        }
        return step;
    }

    public static String formatBytes(long bytes) {
        return format(bytes, false, true);
    }

    public static String formatBytes(long value, boolean si, boolean total) {
        return format(value, si, total);
    }

    public static String formatRate(long value, boolean si, boolean total) {
        return formatSpeed(value, si, total);
    }

    public static String formatSpeed(long value, boolean si, boolean total) {
        return si && !total ? format(value, si, total) + " " + formatUnit(value, si, total) : format(value, si, total);
    }

    /** A time in microseconds, in milliseconds ("12.50 ms") or as a duration. */
    public static String formatTime(long micros, boolean millis) {
        return millis ? String.format(Locale.US, "%.2f ms", micros / 1000.0) : formatDuration(micros, false);
    }

    public static String formatDuration(long micros) {
        return formatDuration(micros, true);
    }

    /** clock: "01:30:00"; else seconds, "2.50 s". */
    public static String formatDuration(long micros, boolean clock) {
        long s = micros / 1000000L;
        return clock ? String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%.2f s", micros / 1000000.0);
    }

    /** The test type followed by the result id, zero-padded to 8 digits when padded. */
    public static String formatSerialId(boolean padded, int type, long id) {
        return type + (padded ? String.format(Locale.US, "%08d", id) : String.valueOf(id));
    }

    /** An address int as DHCP and Wi-Fi give it (lowest byte first) in dotted form. */
    public static String intToIp(int ip) {
        return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, ip >> 8 & 0xff, ip >> 16 & 0xff, ip >>> 24);
    }

    public static String formatIpv4(int ip) {
        return intToIp(ip);
    }

    public static byte[] intToBytes(int ip) {
        return new byte[]{(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >>> 24)};
    }

    public static String digest(String text) {
        return Md5Utils.md5Hex(text);
    }

    public static boolean isNetworkAvailable(Context context) {
        return ApnHelper.isNetworkConnected(context);
    }

    public static int getResourceId(String name, String type, Context context) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /** Compares the dotted names number by number ("1.10" is newer than "1.9"), then the codes. */
    public static boolean isNewerVersion(String verName, int verCode, String curName, int curCode) {
        String[] a = verName.split("\\.");
        String[] b = curName.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? versionPart(a[i]) : 0;
            long y = i < b.length ? versionPart(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return verCode > curCode;
    }

    private static long versionPart(String part) {
        String digits = part.replaceAll("^\\D*(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    public static int generateClientId() {
        return new Random().nextInt(Integer.MAX_VALUE);
    }

    public static String versionSuffix() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /**
     * A 0..max score: the mean of a time score (half at 1 s from lookup to last byte, in µs) and
     * a throughput score (half at 125000 bytes/s, i.e. 1 Mbit/s).
     */
    public static double calcMeanQuality(double max, long resolveTime, long connectTime, long firstByteTime,
                                         long downloadTime, long throughput) {
        double time = max * 1000000.0 / (1000000.0 + resolveTime + connectTime + firstByteTime + downloadTime);
        double rate = max * throughput / (throughput + 125000.0);
        return (time + rate) / 2;
    }
}
