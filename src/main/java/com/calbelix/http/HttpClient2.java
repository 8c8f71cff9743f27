/*
 * Declares blocking HTTP calls for JSON, text and images, where JSON replies come back through a
 * one-element array, plus a session cookie getter and setter.
 */
package com.calbelix.http;

import android.graphics.Bitmap;

import org.json.JSONObject;

/**
 * HTTP客户端接口
 */
public interface HttpClient2 {
    public boolean postJson(String url, JSONObject sendBody, JSONObject[] receiveBody);
    public boolean getJson(String url, JSONObject[] receiveBody);
    public String getText(String urlString);
    public Bitmap getBitmap(String urlString);
    public String getCookie();
    public void setCookie(String cookie);
}
