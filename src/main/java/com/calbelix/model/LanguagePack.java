/*
 * Holds JSON packages under one root object keyed by package id, and looks up strings in them by
 * dotted path. putJson parses raw text and stores it under its id. getString then walks from the
 * root through each segment of the path, so the first segment names the package. One shared
 * instance is created lazily by getInstance, and accept, isReady and isLoaded return true
 * unconditionally.
 */
package com.calbelix.model;

import com.calbelix.log.file.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguagePack {

    public static String TAG = "MobileIq:LangPackage";
    /**
     * Each key is an id passed to putJson, and each value is that package's parsed object.
     */
    private JSONObject json = new JSONObject();
    private static LanguagePack instance;


    public static LanguagePack getInstance() {
        if (instance == null) {
            instance = new LanguagePack();
        }
        return instance;
    }

    // Walks the stored packages, not the passed object
    private boolean containsPath(String path, JSONObject json) {


        // Stays true only while each segment is a key one level deeper. A JSONException from
        // getJSONObject is printed without clearing result, so a final key holding a non-object
        // value still counts as present.
        boolean result = true;

        JSONObject node = null;

        String[] keys = path.split("\\.");

        for (int i = 0; i < keys.length; i++) {

            String key = keys[i];

            if (node == null) {
                if (this.json.has(key)) {
                    try {
                        node = this.json.getJSONObject(key);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {

                    result = false;
                    break;
                }
            } else {
                if (node.has(key)) {
                    try {
                        node = node.getJSONObject(key);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {

                    result = false;
                    break;
                }
            }

        }

        return result;

    }

    /**
     * For "menu.title", the walk selects object menu from the root and then reads title from it as
     * a string. A missing key or a JSONException stops the walk and leaves the result null.
     */
    public String getString(String path) {
        String result = null;

        String[] keys = path.split("\\.");

        JSONObject node = null;

        for (int i = 0; i < keys.length; i++) {

            String key = keys[i];

            if (node == null) {
                if (json.has(key)) {
                    try {

                        // Only the last segment is read as a string; every earlier segment must
                        // resolve to an object.
                        if (i == keys.length - 1) {
                            result = json.getString(key);
                        } else {
                            node = json.getJSONObject(key);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        break;
                    }

                } else {

                    break;
                }
            } else {
                if (node.has(key)) {
                    try {
                        if (i == keys.length - 1) {
                            result = node.getString(key);
                        } else {
                            node = node.getJSONObject(key);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        break;
                    }

                } else {

                    break;
                }
            }

        }
        return result;
    }

    public boolean accept(String source, int depth) {
        return true;
    }

    public boolean isReady() {
        return true;
    }

    /**
     * Stores the parsed object under id, replacing any earlier package with that id. Returns true
     * in every case; on invalid JSON the error is printed and logged and nothing is stored.
     */
    public boolean putJson(String id, String rawJson) {
        try {
            JSONObject json = new JSONObject(rawJson);
            this.json.put(id, json);

        } catch (JSONException e) {
            e.printStackTrace();
            Logger.e(TAG, e.getMessage());
        }
        return true;
    }

    public boolean isLoaded() {


        return true;
    }
}
