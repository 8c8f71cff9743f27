/*
 * Keeps localized strings as a JSON tree and looks them up by dotted paths. loadStrings reads a
 * language-specific strings.json asset into the top-level key "Lang", so paths take the form
 * "Lang.key". The instance is created on the first getInstance call, without synchronization.
 */
package com.calbelix.agent.settings;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class StringResources {

	private final static String TAG = StringResources.class.getSimpleName();

	private static StringResources INSTANCE;

	private JSONObject strings;

	private StringResources() {
		strings = new JSONObject();
	}

	public static StringResources getInstance() {
		if (INSTANCE == null) INSTANCE = new StringResources();

		return INSTANCE;
	}

	private void putSection(String section, String json) {
		try {
			JSONObject object = new JSONObject(json);
			strings.put(section, object);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks the path one key at a time, descending into objects for every key but the last and
	 * reading the last as a string; e.g. "Lang.testIndexName.x" enters Lang, then testIndexName,
	 * then reads x. A missing key returns null at once.
	 */
	public String getString(String nodeName) {
		JSONObject rootNode = null;
		String[] nodeNames = nodeName.split("\\.");
		String ret = null;
		for (int i = 0; i < nodeNames.length; i++) {
			String node = nodeNames[i];
			if (rootNode == null) {
				if (strings.has(node)) {
					try {
						if (i == nodeNames.length - 1) ret = strings.getString(node);
						else rootNode = strings.getJSONObject(node);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					return ret;
				}
			} else {
				if (rootNode.has(node)) {
					try {
						if (i == nodeNames.length - 1) ret = rootNode.getString(node);
						else rootNode = rootNode.getJSONObject(node);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					return ret;
				}
			}
		}
		return ret;
	}

	public void loadStrings(Context context) {
		Locale locale = Locale.getDefault();
		String prefix = "raw/";
		// Any default language other than zh reads raw-en/ instead of raw/.
		if (!"zh".equals(locale.getLanguage())) prefix = "raw-en/";

		try {
			String strings = com.calbelix.apn.ByteFormatter.readAsString(context.getResources().getAssets().open(prefix + "strings.json"));
			putSection("Lang", strings);
		} catch (Resources.NotFoundException e) {
			Log.e(TAG, e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
	}
}
