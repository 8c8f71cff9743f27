/*
 * Holds every loaded language pack in one JSON object keyed by pack name, and resolves dotted keys
 * against it. load reads raw/strings.json from the app assets and stores it under "Lang" via
 * addLanguage, so keys such as "Lang.Error.3" resolve only after load has run. getString walks one
 * JSON object per dot-separated segment. It returns null as soon as a segment is missing or has
 * the wrong type. getInstance hands out a shared instance, created on first use.
 */
package com.calbelix.lang;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import com.calbelix.apn.ByteFormatter;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 多语言包类
 */
public class LangPackage  {
    public static String TAG = "MobileIq:LangPackage";
    private static LangPackage instance = null;
    /**
     * Root object that maps each pack name to that pack's parsed JSON.
     */
    private JSONObject langJson;

    public static LangPackage getInstance() {
        if (instance == null)
            instance = new LangPackage();
        return instance;
    }

    public LangPackage() {
        this.langJson = new JSONObject();
    }

    /**
     * Returns false at the first segment that is not found, and true when every segment is found.
     */
    private boolean hasPath(String p, JSONObject parent) {
        String paths[] = p.split("\\.");
        JSONObject current = null;
        for(int i=0; i<paths.length; i++) {
            if(current==null) {
                if(langJson.has(paths[i])) {
                    try {
                        current = langJson.getJSONObject(paths[i]);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    return false;
                }
            } else {
                if(current.has(paths[i])) {
                    try {
                        current = current.getJSONObject(paths[i]);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Trace for "Lang.HttpError.404": the segments Lang and HttpError select nested objects, and
     * the last segment, 404, is read as a string. A missing segment or a JSONException at any step
     * yields null.
     */
    public String getString(String p) {
        String paths[] = p.split("\\.");
        JSONObject current = null;
        String lastString = null;
        for(int i=0; i<paths.length; i++) {
            if(current==null) {
                if(langJson.has(paths[i])) {
                    try {
                        // Only the final segment is read as a string; every earlier one must be an
                        // object.
                        if(i==paths.length-1) {
                            lastString = langJson.getString(paths[i]);
                        } else {
                            current = langJson.getJSONObject(paths[i]);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return null;
                    }
                } else {
                    return null;
                }
            } else {
                if(current.has(paths[i])) {
                    try {
                        if(i==paths.length-1) {
                            lastString = current.getString(paths[i]);
                        } else {
                            current = current.getJSONObject(paths[i]);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return null;
                    }
                } else {
                    return null;
                }
            }
        }

        return lastString;
    }

    /**
     * Returns true even when the asset cannot be opened or read. In that case langStr stays null
     * and addLanguage is still called with it.
     */
    public boolean load(Context context){
        String langStr = null;
        try {
            AssetManager manager = context.getResources().getAssets();
            InputStream is = manager.open("raw/strings.json");
            langStr = ByteFormatter.streamToString(is);
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        addLanguage("Lang", langStr);
        return true;
    }

    public boolean verify(String json, int langVer) {
        return true;
    }

    /**
     * Parses langStr and stores it under name, replacing any pack of that name. On a JSONException
     * nothing is stored, and the method still returns true.
     */
    public boolean addLanguage(String name, String langStr) {
        JSONObject langPack = null;
        try {
            langPack = new JSONObject(langStr);
            langJson.put(name, langPack);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }

        return true;
    }

    public boolean isReady() {
        return true;
    }

}
