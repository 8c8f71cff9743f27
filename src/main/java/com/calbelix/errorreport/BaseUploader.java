/*
 * Posts an error text plus a list of files to a URL as one multipart form over OkHttp, with a
 * session cookie on the request. Call setSessionId before upload, otherwise the cookie carries an
 * empty value.
 */
package com.calbelix.errorreport;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class BaseUploader extends HttpRequester {

    /**
     * A fixed boundary is given to the builder in place of a generated one, so every request from
     * this class uses the same part separator.
     */
    String boundary = "xx--------------------------------------------------------------xx";
    private String sessionId = "";
    private OkHttpClient httpClient;

    public BaseUploader() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        httpClient = builder.build();
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean upload(String url, String errorInfo, List<String> files) {
        Request.Builder builder = new Request.Builder();
        builder.addHeader("Cookie", "nts-session-id=" + this.sessionId);
        builder.url(url);

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder(boundary).setType(MultipartBody.FORM)
                .addFormDataPart("errorInfo", errorInfo);
        for (String path : files) {
            File file = new File(path);
            // Each file goes in its own part named file, with the full path as its filename. The
            // file is read only when the body is written, so a missing file surfaces as the
            // IOException caught below.
            multipartBuilder.addFormDataPart("file", path,
                    RequestBody.create(MediaType.parse("application/octet-stream"), file));
        }
        RequestBody requestBody = multipartBuilder.build();
        builder.post(requestBody);

        Request request = builder.build();
        boolean success = true;
        try {
            Response response = httpClient.newCall(request).execute();
            // isSuccessful is true only for 2xx codes, so a redirect or a server error also
            // returns false.
            success = response.isSuccessful();
            response.close();
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    public String getSessionId() {
        return sessionId;
    }

}
