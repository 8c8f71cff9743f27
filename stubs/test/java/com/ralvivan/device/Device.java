package com.ralvivan.device;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Device stand-in, for the SDK's tests and example: what a person does to the device from outside
 * (its properties, the barcode held in front of the scanner) and what can be seen of it (pin files).
 */
public final class Device {
    private Device() {
    }

    public static void setprop(String key, String value) throws Exception {
        new ProcessBuilder("setprop", key, value).start().waitFor();
    }

    /** Holds a barcode in front of the scanner; null takes it away. */
    public static void showBarcode(String barcode) throws IOException {
        Files.write(Paths.get("/data/scanner_view"), barcode == null ? new byte[0] : barcode.getBytes(StandardCharsets.US_ASCII));
    }

    /** @return the last value written to a device file, such as a power pin */
    public static String read(String path) throws IOException {
        String s = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.US_ASCII).trim();
        return s.isEmpty() ? s : s.substring(s.length() - 1);
    }
}
