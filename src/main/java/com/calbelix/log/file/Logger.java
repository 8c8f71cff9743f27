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

    /**
     * File output needs reopen(), reopenWithTag() or setWriter() first; until then writer is null.
     */
    private boolean enabled = true;
    private String logPath = "/sdcard/mobileiq.log";
    private FileWriter writer = null;
    private static Logger instance = new Logger();


    private String formatLine(String level, String tag, String message) {
        return String.format(Locale.getDefault(), "[%s] %s::%s", level, tag, message);
    }

    public static void reopen() {
        Logger.getInstance().reopenFile();
    }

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

    private void writeLine(String message) {
        try {
            writer.write(message);
            writer.write("\n");
            // Flushing each line keeps the file complete up to the last call.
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

    public void reopenFile() {
        try {
            if(writer!=null) {
                writer.close();
            }
            // FileWriter(path) truncates any existing file at logPath.
            writer = new FileWriter(logPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void writeLog(String tag, String message) {
        // Locked so that lines from different threads do not interleave; every static entry point
        // goes through this single instance.
        synchronized(this) {
            Log.d(tag, message);
            if(enabled) {
                // Every line is written at DEBUG level, e.g. "[DEBUG] Net::started".
                String line = formatLine(LEVEL_DEBUG, tag, message);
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
