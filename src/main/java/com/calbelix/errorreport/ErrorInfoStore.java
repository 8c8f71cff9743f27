/*
 * Every method is synchronized on the store, so calls from several threads run one at a time. save
 * returns false only when the error-log directory under external storage can't be made.
 */
package com.calbelix.errorreport;

import java.util.List;

public class ErrorInfoStore {

    public ErrorInfoStore() {
    }

    public synchronized List<LogEntry> load() {
        List<LogEntry> result = null;
        return result;
    }

    public synchronized Boolean isEmpty() {

        return true;
    }

    public synchronized Boolean save(List<LogEntry> errorList) {
        Boolean result = true;
        if (!FileUtils.ensureDirExists(FileUtils.getErrorLogDirPath())) {
            return false;
        }

        return result;
    }

}
