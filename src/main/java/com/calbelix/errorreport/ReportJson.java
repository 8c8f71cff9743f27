/*
 * Serializes LogEntry objects to org.json values, one JSONObject per entry keyed by the names in
 * ReportKeys. The attachment list becomes the comma-separated "attachment" string that
 * AttachmentReporter later splits and checks against files on disk.
 */
package com.calbelix.errorreport;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportJson {
	private ReportJson() {

	}

	/**
	 * A null or empty list gives an empty array, and a null element becomes an empty object, so
	 * for a non-null list the array length equals the list size.
	 */
	public static JSONArray toJsonArray(List<LogEntry> entries) {
		JSONArray jsonArray = new JSONArray();
		if (entries == null || entries.size() == 0) {
			return jsonArray;
		}
		for (LogEntry entry : entries) {
			jsonArray.put(toJson(entry));
		}
		return jsonArray;
	}

	public static JSONObject toJson(LogEntry entry) {
		JSONObject result = new JSONObject();
		if (entry == null) {
			return result;
		}
		try {
			// JSONObject.put removes the key when the value is null, so unset string and enum
			// fields are left out of the output instead of being written as null.
			result.put(ReportKeys.KEY_PLATFORM, entry.getPlatform());
			result.put(ReportKeys.KEY_VENDOR, entry.getVendor());
			result.put(ReportKeys.KEY_MODEL, entry.getModel());
			result.put(ReportKeys.KEY_ARCH, entry.getArch());
			result.put(ReportKeys.KEY_OS, entry.getOs());
			result.put(ReportKeys.KEY_OS_ARCH, entry.getOsArch());
			result.put(ReportKeys.KEY_OS_VERSION, entry.getOsVersion());
			result.put(ReportKeys.KEY_IP, entry.getIp());
			result.put(ReportKeys.KEY_CPU_USAGE, entry.getCpuUsage());
			result.put(ReportKeys.KEY_MEMORY_USAGE, entry.getMemoryUsage());
			result.put(ReportKeys.KEY_DISK_USAGE, entry.getDiskUsage());
			result.put(ReportKeys.KEY_NETWORK_TYPE, entry.getNetworkType());
			result.put(ReportKeys.KEY_TIME, entry.getTime());
			result.put(ReportKeys.KEY_APPLICATION, entry.getApplication());
			result.put(ReportKeys.KEY_VERSION, entry.getAppVersion());
			result.put(ReportKeys.KEY_LEVEL, entry.getLevel());
			result.put(ReportKeys.KEY_TYPE, entry.getType());
			result.put(ReportKeys.KEY_NAME, entry.getName());
			result.put(ReportKeys.KEY_DETAIL, entry.getDetail());
			// attachment paths are joined into one comma-separated string
			int index = 0;
			String attachmentsAry = "";
			for (String attachment : entry.getAttachments()) {
				if (index++ > 0) {
					attachmentsAry += ",";
				}
				attachmentsAry += attachment;
			}
			result.put(ReportKeys.KEY_ATTACHMENT, attachmentsAry);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
