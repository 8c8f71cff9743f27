/*
 * Prepares error report entries for upload. Each entry's comma-separated "attachment" paths are
 * checked on disk, the existing paths are gathered for the upload, and the entry's field is
 * rewritten in place to just their file names. The rebuilt array and the path list then go to the
 * inherited upload method, whose result is returned.
 */
package com.calbelix.errorreport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentReporter extends BaseUploader {
	public Boolean reportWithAttachments(String targetUrl, JSONArray jsonAry) {
		JSONArray ary = new JSONArray();
		List<String> fileNames = new ArrayList<String>();
		try {
			for (int i = 0; i < jsonAry.length(); i++) {
				JSONObject json = (JSONObject) jsonAry.get(i);
				if (json == null) {
					continue;
				}
				// getString throws JSONException when the key is missing, and the catch sits
				// outside the loop, so later entries are dropped while those already copied are
				// still uploaded. Example: "logs/a.txt,logs/gone.txt" with only a.txt present adds
				// "logs/a.txt" and stores "a.txt".
				String fileName = json.getString("attachment");
				if (fileName.length() > 0) {
					// keep only existing files; the entry carries their bare names
					String fileNameAry[] = fileName.split(",");
					String fileNameTemp = "";
					for (String file : fileNameAry) {
						File target_file = new File(file);
						if (target_file.isFile() && target_file.exists()) {
							fileNames.add(file);
							fileNameTemp += (fileNameTemp.length() > 0 ? "," : "") + target_file.getName();
						}
					}
					json.put("attachment", fileNameTemp);
				}
				ary.put(json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return upload(targetUrl, ary.toString(), fileNames);
	}
}
