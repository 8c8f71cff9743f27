package com.ralvivan.support.util;

import java.util.List;

/**
 * A command to an app of the device, sent as a broadcast to its package through the shell.
 */
public final class ShellCommand {
    private ShellCommand() {
    }

    public static List<String> execute(Builder builder) {
        return ShellUtil.execute(builder.command.toString());
    }

    private static String quote(String text) {
        return "'" + String.valueOf(text).replace("'", "'\\''") + "'";
    }

    public static final class Builder {
        private final StringBuilder command = new StringBuilder("am broadcast");

        public Builder forPackage(String packageName) {
            command.append(" -p ").append(quote(packageName));
            return this;
        }

        public Builder withArg(String key, String value) {
            command.append(" --es ").append(quote(key)).append(' ').append(quote(value));
            return this;
        }
    }
}
