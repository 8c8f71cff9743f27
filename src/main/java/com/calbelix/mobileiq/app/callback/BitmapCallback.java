package com.calbelix.mobileiq.app.callback;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.calbelix.mobileiq.model.LoginInfo;

/**
 * Callback that supplies its LoginInfo source and receives a bitmap to show, along with page and
 * overall enter and exit events.
 */
public interface BitmapCallback extends Callback {

    /**
     * Returns the LoginInfo this callback is built on.
     */
    LoginInfo getSource();

    /**
     * @param bitmap bitmap to show
     */
    void onBitmapReady(Bitmap bitmap);

    /**
     * @param eventCode event code
     * @param params event parameters
     */
    void onPageEnter(int eventCode, Bundle params);

    /**
     * @param params event parameters
     */
    void onEnter(Bundle params);

    /**
     * @param eventCode event code
     * @param params event parameters
     */
    void onPageExit(int eventCode, Bundle params);

    /**
     * @param params event parameters
     */
    void onExit(Bundle params);
}
