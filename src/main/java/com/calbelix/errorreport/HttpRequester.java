/*
 * Runs Apache HttpClient requests. createClient builds a client with 5-second timeouts and the
 * device's proxy, execute sends a request and passes the status and body to a callback, and
 * executeRequest joins the two using a fresh client for each call.
 */
package com.calbelix.errorreport;

import com.calbelix.lang.LangPackage;
import com.calbelix.model.DeviceInfo;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpRequester {
    public Boolean executeRequest(HttpRequestBase request, ResponseCallback callback) {
        HttpClient client = this.createClient();
        try {
            return this.execute(client, request, callback);
        } finally {
            // Runs even when execute throws or returns false, because each call owns its own
            // client.
            client.getConnectionManager().shutdown();
        }
    }

    public Boolean execute(final HttpClient client, final HttpRequestBase request, final ResponseCallback callback) {
        Boolean result = true;
        if (null == client) {
            return false;
        }
        if (null == request) {
            return false;
        }
        try {
            // Any status code, 404 and 500 included, counts as success here. Only an exception,
            // such as a timeout, yields false.
            HttpResponse response = client.execute(request);
            if (null != response && null != callback) {
                callback.onResponse(response.getStatusLine().getStatusCode(),
                        response.getEntity());
            }
        } catch (Exception e) {
            String message = e.getMessage();
            LangPackage lang = LangPackage.getInstance();
            String networkException = lang.getString("Lang.NetClient.networkException");
            if (null != callback) {
                // The message is the localized network-error text followed by the exception
                // message. The concatenation produces the text null when the exception has no
                // message.
                callback.onError(networkException + message);
            }
            result = false;
        }
        return result;
    }

    public HttpClient createClient() {
        HttpClient client = new DefaultHttpClient();
        client.getParams().setIntParameter("http.socket.timeout", 5 * 1000); //设置读取超时为5秒
        client.getParams().setIntParameter("http.connection.timeout", 5 * 1000); //设置连接超时为5秒
        if (DeviceInfo.getInstance().needProxy) {
            String host = DeviceInfo.getInstance().proxyHost;
            int port = DeviceInfo.getInstance().proxyPort;
            HttpHost proxy = new HttpHost(host, port);
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }
        return client;
    }
}
