/*
 * Implements the HTTP client on one OkHttp client, built once per instance with a 10-second
 * connect timeout and an optional HTTP proxy. JSON calls run synchronously on the calling thread.
 * They write either the parsed reply or an error object into slot 0 of the caller's array. They
 * return false when the transport fails, the status is not successful, the body is not JSON, the
 * reply lacks errorCode, or errorCode is positive. Failure text goes under the key "result" and
 * comes from LangPackage, so the language pack should be loaded first; otherwise the lookup yields
 * null. Only request and getBitmap send the cookie field, as an nts-session-id cookie.
 */
package com.calbelix.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.calbelix.log.file.Logger;
import com.calbelix.lang.LangPackage;
import com.calbelix.model.DeviceInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpClientImpl implements HttpClient2 {
    private final String TAG = "HttpImpl";
    public static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Session id sent as the nts-session-id cookie value. It stays empty until setCookie is
     * called, and then the header reads "nts-session-id=" with no value.
     */
    private String cookie = "";
    private OkHttpClient client = null;

    /**
     * Proxy settings are read from DeviceInfo only here, so later changes to them do not affect an
     * instance that already exists.
     */
    public HttpClientImpl(){
        OkHttpClient.Builder builder = new OkHttpClient.Builder().
                connectTimeout(10, TimeUnit.SECONDS);

        if(DeviceInfo.getInstance().needProxy){
            String host = DeviceInfo.getInstance().proxyHost;
            int port = DeviceInfo.getInstance().proxyPort;
            InetSocketAddress proxyAddress = new InetSocketAddress(host, port);
            builder.proxy(new Proxy(Proxy.Type.HTTP, proxyAddress));
        }
        client = builder.build();
    }

    @Override
    public String getCookie() {
        return cookie;
    }

    @Override
    public void setCookie(String cookie) {
        this.cookie = cookie;
    }


    /**
     * Sends a POST when sendBody is non-null and a GET otherwise, with the session cookie and any
     * extra headers. receiveBody must hold at least one slot. Slot 0 receives either the parsed
     * reply or a new object whose "result" holds localized error text.
     */
    public boolean request(String url, Map<String, String> headers,
                           JSONObject sendBody, JSONObject[] receiveBody) {
        boolean result = true;
        Request.Builder builder = new Request.Builder();
        builder.addHeader("Cookie", "nts-session-id=" + cookie);
        builder.url(url);
        if(headers != null) {
            for (String key : headers.keySet()) {
                builder.addHeader(key, headers.get(key));
            }
        }
        if(sendBody != null) {
            RequestBody body = RequestBody.create(JSON_TYPE, sendBody.toString());
            builder.post(body);
        }
        Request request = builder.build();
        String exception = "";
        String exceptionMsg = "";
        String retStr = "";

        try {
            Response  response = client.newCall(request).execute();
            if(response.isSuccessful()) {
                // string() reads the whole body and closes it. The failure branch below never
                // reads the body, so it closes it explicitly.
                retStr = response.body().string();
            } else{
                exception =  String.format(Locale.getDefault(), "Http post(%s) failed, reply code(%d)", url, response.code());
                // For example, a 404 reply looks up Lang.HttpError.404 in the language pack.
                String strKey = String.format(Locale.getDefault(), "Lang.HttpError.%d", response.code());
                exceptionMsg = LangPackage.getInstance().getString(strKey);
                response.body().close();
            }
        } catch (IOException e) {
            exception =  e.toString();
            exceptionMsg = LangPackage.getInstance().getString("Lang.NetClient.networkException");
        }

        // A non-empty exception string marks a transport or status failure. The error object then
        // replaces whatever slot 0 held.
        if(exception!=null && !exception.equals("")){
            receiveBody[0] = new JSONObject();
            Logger.e(TAG, "====================:" + exception);
            try{
                receiveBody[0].put("result", exceptionMsg);
            }
            catch(JSONException e){
                Log.e(TAG, e.getMessage());
            }catch(NullPointerException e ){
                e.printStackTrace();
                return false;
            }
            result = false;
        }else{
            int errorCode = 0;
            try {
                if(retStr!=null){
                    receiveBody[0] = new JSONObject(retStr);
                }
                // A reply without an errorCode field throws JSONException here and counts as a
                // failure. An errorCode of zero or below counts as success.
                errorCode = receiveBody[0].getInt("errorCode");
                // For example, errorCode 3 sets "result" to the text at Lang.Error.3 and keeps the
                // other reply fields.
                if(errorCode >0){
                    String strKey = String.format(Locale.getDefault(), "Lang.Error.%d", errorCode);
                    String strMsg = LangPackage.getInstance().getString(strKey);
                    Logger.e(TAG, "--------------------------------"+String.format(Locale.getDefault(), "Http post(%s)  failed, reply code(%d)", url, errorCode));
                    try{
                        receiveBody[0].put("result", strMsg);
                    }catch(JSONException e){
                        Log.e(TAG, e.getMessage());
                    }
                    catch(NullPointerException e ){
                        e.printStackTrace();
                        result =  false;
                    }
                    result = false;
                }
            } catch (JSONException e) {
                result = false;
                Log.e(TAG, e.getMessage());
            }catch(NullPointerException e ){
                e.printStackTrace();
                return false;
            }
        }
        return result;
    }

    @Override
    public boolean postJson(String urlStr, JSONObject jsonObject, JSONObject[] retObject) {
        return request(urlStr, null, jsonObject, retObject);
    }

    /**
     * Works like request for a GET, but sends no cookie or extra headers, logs to logcat only
     * rather than through the file Logger, and returns as soon as a failure is known.
     */
    @Override
    public boolean getJson(String urlStr, JSONObject[] retObject) {
        Request.Builder builder = new Request.Builder();
        builder.url(urlStr);

        Request request = builder.build();
        String strRespose = null;
        String exception = "";
        String exceptionMsg = "";

        try {
            Response  response = client.newCall(request).execute();
            if(response.isSuccessful()) {
                strRespose = response.body().string();

            } else{
                exception =  String.format(Locale.getDefault(), "%s failed, reply code(%d)", urlStr, response.code());
                String strKey = String.format(Locale.getDefault(), "Lang.HttpError.%d", response.code());
                exceptionMsg = LangPackage.getInstance().getString(strKey);
                response.body().close();
            }
        } catch (IOException e) {
            exception =  e.toString();
            exceptionMsg = LangPackage.getInstance().getString("Lang.NetClient.networkException");
        }

        if(exception!=null && !exception.equals("")){
            retObject[0] = new JSONObject();
            Log.e(TAG, exception);
            try{
                retObject[0].put("result", exceptionMsg);
            }
            catch(JSONException e){
                Log.e(TAG, e.getMessage());
            }
            catch(NullPointerException e ){
                e.printStackTrace();
            }
            return false;
        }else{
            int errorCode = 0;
            try {
                if(strRespose!=null){
                    retObject[0] = new JSONObject(strRespose);
                }
                errorCode = retObject[0].getInt("errorCode");
                if(errorCode >0){
                    String strKey = String.format(Locale.getDefault(), "Lang.Error.%d", errorCode);
                    String strMsg = LangPackage.getInstance().getString(strKey);

                    Log.e(TAG, String.format(Locale.getDefault(), "Http get(%s)  failed, reply code(%d)", urlStr, errorCode));
                    try{
                        retObject[0].put("result", strMsg);
                    }catch(JSONException e){
                        Log.e(TAG, e.getMessage());
                    }
                    catch(NullPointerException e ){
                        e.printStackTrace();
                        return false;
                    }
                    return false;
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
                return false;
            }catch(NullPointerException e ){
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    @Override
    public String getText(String urlStr) {
        String ret = "";
        Request.Builder builder = new Request.Builder();
        builder.url(urlStr);
        Request request = builder.build();

        try {
            Response response = client.newCall(request).execute();
            if (response.body() != null) {
                ret = response.body().string();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public Bitmap getBitmap(String urlStr) {
        Bitmap bm = null;
        Request.Builder builder = new Request.Builder();
        builder.url(urlStr);
        builder.addHeader("Content-Type", "image/gif");
        builder.addHeader("Cookie", "nts-session-id="+cookie);
        Request request = builder.build();

        try {
            Response  response = client.newCall(request).execute();
            if(response.isSuccessful()) {
                // bytes() buffers the whole image in memory before decoding.
                byte[] bytes = response.body().bytes();
                bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } else {
                response.body().close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bm;
    }
}
