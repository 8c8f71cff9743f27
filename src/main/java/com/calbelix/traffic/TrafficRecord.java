package com.calbelix.traffic;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One process row of `top -n 1`: toolbox "PID PR CPU% S #THR VSS RSS [PCY] UID Name" or toybox
 * "PID USER PR NI VIRT RES SHR S %CPU %MEM TIME+ ARGS". A header or other line throws.
 */
public class TrafficRecord {
    private static final Pattern APP_USER = Pattern.compile("u(\\d+)_a(\\d+)");

    public String processName;
    public int pid;
    public int uid = -1;
    public int usage;

    public TrafficRecord(String line) {
        String[] words = line.trim().split("\\s+");
        boolean toolbox = words[2].endsWith("%");
        pid = Integer.parseInt(words[0]);
        usage = (int) Double.parseDouble((toolbox ? words[2] : words[8]).replace("%", ""));
        processName = words[words.length - 1];
        // app users are u<user>_a<app id>, i.e. uid = user * 100000 + 10000 + app id
        Matcher user = APP_USER.matcher(toolbox ? words[words.length - 2] : words[1]);
        if (user.matches()) {
            uid = Integer.parseInt(user.group(1)) * 100000 + 10000 + Integer.parseInt(user.group(2));
        }
    }
}
