package com.calbelix.apn;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * org.json access without checked exceptions: a missing key reads as 0, "" or null.
 */
public class JsonUtil {
    private static final String TAG = "JsonUtil";

    public static int getInt(JSONObject json, String key) {
        return json.optInt(key);
    }

    public static String getString(JSONObject json, String key) {
        return json.optString(key);
    }

    public static JSONArray getJSONArray(JSONObject json, String key) {
        return json.optJSONArray(key);
    }

    public static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, "put " + key + ": " + e.getMessage());
        }
    }

    public static void putValue(JSONObject json, String key, Object value) {
        put(json, key, value);
    }

    /** Puts the value only where the key is absent, so values already there (e.g. from the server) win. */
    public static void update(JSONObject json, String key, Object value) {
        if (!json.has(key)) {
            put(json, key, value);
        }
    }

    public static void append(JSONArray array, Object value) {
        array.put(value);
    }

    public static void add(JSONArray array, Object value) {
        array.put(value);
    }
}
