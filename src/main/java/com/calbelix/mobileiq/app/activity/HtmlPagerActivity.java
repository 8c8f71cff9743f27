/*
 * Shows a web page in a full-screen WebView. The page address is the agent's base URL joined with
 * the "url" parameter of the module configuration passed under the "module" extra. JavaScript is
 * enabled, along with wide-viewport and overview layout, and the activity registers itself in the
 * application's activity list while alive.
 */
package com.calbelix.mobileiq.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.calbelix.model.AppConfig;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.config2.AgentConfig;

public class HtmlPagerActivity extends Activity {

    private WebView mWebView = null;
    private String mUrl = "";

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void initWebSettings() {
        WebSettings mWebSettings = mWebView.getSettings();
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebSettings.setDefaultTextEncodingName("UTF-8");
        mWebSettings.setLoadWithOverviewMode(true);
    }

    /**
     * Returns false without loading when the WebView has not been created yet, meaning before
     * onCreate.
     */
    public boolean loadUrl(String url) {
        boolean res = false;
        if (mWebView != null) {
            mWebView.loadUrl(url);
            res = true;
        }
        return res;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        setContentView(mWebView);
        // Settings are applied before any load, so the first page already uses them.
        initWebSettings();

        MobileIQApplication.getInstance().activities.add(this);

        // The intent must carry a serialized ModuleConfig under "module"; without it the next line
        // fails on a null configuration.
        AppConfig.ModuleConfig moduleConfig = (AppConfig.ModuleConfig) getIntent().getSerializableExtra("module");
        mUrl = AgentConfig.getInstance().getBaseUrl() + moduleConfig.getParam("url");
        Log.e("HtmlPagerActivity", "url : " + mUrl);
        loadUrl(mUrl);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MobileIQApplication.getInstance().activities.remove(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
