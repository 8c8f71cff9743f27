/*
 * Logs each message to logcat at its Android priority. When enabled and a file has been opened, it
 * also appends a "[LEVEL] tag::message" line to that file and flushes after every line. One
 * eagerly created instance backs the static helpers (debug, d and log; info and i; warn; error and
 * e), and all of them funnel into writeLog. Only reopenFile opens the file, and FileWriter
 * truncates the file at logPath, so setLogPath must come before reopen to take effect. writeLog
 * and reopenFile synchronize on the instance, so lines and file switches do not interleave.
 */
package com.calbelix.log.file;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

/**
 * 日志工具
 */
public class Logger {

    private final String LEVEL_DEBUG = "DEBUG";
    private final String LEVEL_INFO =  "INFO";
    private final String LEVEL_TRACE = "TRACE";
    private final String LEVEL_ERROR = "ERROR";
    private final String LEVEL_WARN = "WARN";

    /**
     * Gates only the file output; logcat output happens regardless.
     */
    private boolean enabled = true;
    /**
     * Default target path, read only when reopenFile runs.
     */
    private String logPath = "/sdcard/mobileiq.log";
    private FileWriter writer = null;
    private static Logger instance = new Logger();


    private String formatLine(String level, String tag, String message) {
        return String.format(Locale.getDefault(), "[%s] %s::%s", level, tag, message);
    }

    public static void reopen() {
        Logger.getInstance().reopenFile();
    }

    /**
     * Reopens the same file as reopen(); the tag argument does not change the path.
     */
    public static void reopenWithTag(String tag) {
        Logger.getInstance().reopenFile();
    }

    public static void log(String tag, String message) {
        Logger.debug(tag, message);
    }

    public static Logger getInstance() {
        return Logger.instance;
    }

    public static void debug(String tag, String message) {
        Logger.getInstance().writeLog(tag, message);
    }

    public static void d(String tag, String message) { Logger.debug(tag, message); }

    public static void i(String tag, String message) { Logger.info(tag, message); }

    public static void e(String tag, String message) { Logger.error(tag, message); }

    public static void info(String tag, String message) { Logger.getInstance().writeLog(Log.INFO, Logger.getInstance().LEVEL_INFO, tag, message); }

    public static void warn(String tag, String message) { Logger.getInstance().writeLog(Log.WARN, Logger.getInstance().LEVEL_WARN, tag, message); }

    public static void error(String tag, String message) { Logger.getInstance().writeLog(Log.ERROR, Logger.getInstance().LEVEL_ERROR, tag, message); }

    private void writeLine(String message) {
        // No file is open until reopen() succeeds (e.g. where /sdcard is not writable): logcat only.
        if (writer == null) {
            return;
        }
        try {
            writer.write(message);
            writer.write("\n");
            // Flushing after each line keeps the file complete up to the last message written.
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void setWriter(FileWriter writer) {
        this.writer = writer;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public  void setLogPath(String logPath) {
        this.logPath = logPath;
    }

    public synchronized void reopenFile() {
        try {
            if(writer!=null) {
                writer.close();
                // Nulling the writer before reopening means a failed open leaves it null.
                // writeLine then skips file output instead of writing to a closed writer.
                writer = null;
            }
            writer = new FileWriter(logPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void writeLog(String tag, String message) {
        writeLog(Log.DEBUG, LEVEL_DEBUG, tag, message);
    }

    public void writeLog(int priority, String level, String tag, String message) {
        synchronized(this) {
            Log.println(priority, tag, message);
            if(enabled) {
                // Each line carries its level, e.g. "[DEBUG] Net::started".
                String line = formatLine(level, tag, message);
                writeLine(line);
            }
        }

    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getLogPath() {
        return logPath;
    }

    public FileWriter getWriter() {
        return writer;
    }
}
