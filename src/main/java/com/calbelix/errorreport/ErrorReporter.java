/*
 * Sends error entries to the server. Entries go to the store while the device is offline or when
 * the send fails, and queued entries are placed ahead of new ones on the next online call.
 */
package com.calbelix.errorreport;

import com.calbelix.agent.settings.ServerConfig;
import com.calbelix.model.DeviceInfo;

import java.util.List;

public class ErrorReporter {
    private DeviceInfo settings = DeviceInfo.getInstance();
    private ErrorInfoStore cache = new ErrorInfoStore();

    private AttachmentReporter sender = new AttachmentReporter();

    public Boolean report(List<LogEntry> errorList) {
        if (!settings.isNetworkAvailable()) {

            cache.save(errorList);
            return true;
        }
        if (!cache.isEmpty()) {
            List<LogEntry> cachedErrorLogs = cache.load();
            if (null != errorList) {
                for (LogEntry unsent : errorList) {
                    cachedErrorLogs.add(unsent);
                }
            }
            errorList = cachedErrorLogs;
        }

        boolean sended = sender.reportWithAttachments(ServerConfig.getInstance().getBaseUrl() + ApiPaths.REPORT_ERROR_INFO_PATH,
                ReportJson.toJsonArray(errorList));
        if (!sended) {
            cache.save(errorList);
        }
        // True on both exits, whether the entries were sent or cached. Only a thrown exception
        // escapes.
        return true;
    }

}
