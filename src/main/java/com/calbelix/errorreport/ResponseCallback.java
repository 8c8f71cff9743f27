/*
 * Receives either an HTTP status code with its body, or an error message.
 */
package com.calbelix.errorreport;

import org.apache.http.HttpEntity;

public interface ResponseCallback {
    void onResponse(int retCode, HttpEntity entity);

    void onError(String errorMsg);
}
