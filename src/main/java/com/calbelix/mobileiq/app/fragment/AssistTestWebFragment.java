/*
 * Hosts the web-based assist test. It reads the module's server address and optional manager
 * account from the activity intent, configures a fresh WebView, and hands both to an
 * AssistTestPresenter, which loads pages through showText. The WebViewClient arms a ten-second
 * timer on each page start and cancels it on finish. Timeouts, load errors and a finished page
 * whose title holds the server host all call presenter.cancel(). loginPageReached is set when a
 * finished URL contains the server URL and cleared by the bundled asset pages or clearText; it
 * decides how handleBack treats the back key.
 */
package com.calbelix.mobileiq.app.fragment;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.calbelix.log.file.Logger;
import com.calbelix.model.AppConfig.ModuleConfig;
import com.calbelix.mobileiq.AppResources;
import com.calbelix.mobileiq.app.Dispatcher;
import com.calbelix.mobileiq.app.callback.TextCallback;
import com.calbelix.mobileiq.app.task.AssistView;
import com.calbelix.mobileiq.app.presenter.AssistTestPresenter;
import com.calbelix.mobileiq.config2.AgentConfig;
import com.calbelix.mobileiq.constants.AssistTestConstants;
import com.calbelix.mobileiq.model.LoginInfo;

import java.util.Timer;
import java.util.TimerTask;

public class AssistTestWebFragment extends Fragment implements TextCallback, AssistTestConstants {

    private static final String TAG = "AssistTestWebFragment";
    private View rootView = null;
    private WebView webView;
    private AssistView presenter;
    private LoginInfo moduleAccount;
    /**
     * One timer shared by all page loads; onDestroy cancels it for good.
     */
    private Timer timer = new Timer();
    /**
     * At most one pending timeout exists. Each page start or finish cancels the previous one, and
     * purge removes it from the timer queue.
     */
    private TimerTask timeoutTask = null;
    private boolean loginPageReached = false;
    /**
     * Filled by readModuleArgs before the presenter receives it.
     */
    private String startUrl = "";

    @Override
    public Object request(int entity, Bundle param) {
        return null;
    }

    @Override
    public void onCodeMessage(int code, String message) {

    }

    @Override
    public void onRestore(Bundle data) {

    }

    /**
     * Clears cookies, history, form data and cache, so each creation starts without earlier
     * session state.
     */
    private void configureWebView(WebView webView) {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                if (null != timeoutTask) {
                    timeoutTask.cancel();
                    timer.purge();
                }
                timeoutTask = null;

                String serverUrl = presenter.getServerUrl();
                // A finished URL containing the server URL marks the login page. The four bundled
                // load and error pages below reset the flag even if they also matched.
                if (null != url && url.contains(serverUrl)) {
                    loginPageReached = true;
                }
                if ("file:///android_asset/html/assistTest/indexLoad.html".equals(url)
                        || "file:///android_asset/html/assistTest/indexErrorLogin.html".equals(url)
                        || "file:///android_asset/html/assistTest/indexErrorProbe.html".equals(url)
                        || "file:///android_asset/html/assistTest/indexErrorVisit.html".equals(url)) {
                    loginPageReached = false;
                }

                if (view.getTitle().contains(serverUrl.substring(serverUrl.indexOf("/") + 2))) {
                    presenter.cancel();
                }

                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                if (null != timeoutTask) {
                    timeoutTask.cancel();
                    timer.purge();
                }
                timeoutTask = new TimerTask() {
                    @Override
                    public void run() {
                        presenter.cancel();
                    }
                };

                // 10000 ms: if the page has not finished within ten seconds, the presenter is
                // cancelled from the timer's background thread.
                timer.schedule(timeoutTask, 10000);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                presenter.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled = true;

                do {
                    if (null == url || url.equals("")) {
                        handled = false;
                        break;
                    }

                    Uri uri = Uri.parse(url);
                    String action = uri.getQueryParameter("mobile_action");
                    if ("exit".equals(action)) {
                        getActivity().finish();
                    } else if ("reconnect".equals(action)) {
                        presenter.setCallback(null);
                    } else {
                        handled = false;
                    }
                } while (false);

                if (!handled) {
                    handled = super.shouldOverrideUrlLoading(view, url);
                }

                return handled;
            }
        });

        webView.setWebChromeClient(new WebChromeClient());

        CookieSyncManager.createInstance(webView.getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();

        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");

        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setLoadsImagesAutomatically(true);

        webSettings.setDisplayZoomControls(false);
    }

    private void readModuleArgs() {
        // Expects a ModuleConfig under the "module" extra of the activity intent.
        ModuleConfig module = (ModuleConfig) getActivity().getIntent().getSerializableExtra("module");

        String serverIP = module.getParam("serverIP");
        String url = module.getParam("url");

        // An empty serverIP falls back to the configured base URL, and the url parameter is
        // appended in either case.
        startUrl = TextUtils.isEmpty(serverIP) ? AgentConfig.getInstance().getBaseUrl() + url : serverIP + url;

        String managerAccount = module.getParam("managerAccount");
        if (!TextUtils.isEmpty(managerAccount)) {
            // Used only when the value splits into exactly two parts: "a,b" gives account a and
            // password b. Any other number of commas leaves moduleAccount null.
            String[] account = managerAccount.split(",");
            if (2 == account.length) {
                moduleAccount = new LoginInfo();
                moduleAccount.loginType = 1;

                moduleAccount.account = account[0];
                moduleAccount.password = account[1];
                moduleAccount.module = "web";
            }
        }
    }

    private void bindWebView() {
        webView = (WebView) rootView.findViewById(AppResources.IdRes.web_view);
        configureWebView(webView);
    }

    @Override
    public void dispatch(Dispatcher.EventReceiver dispatcher, int event, Bundle data) {

    }

    @Override
    public void onMessage(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true when the back key was consumed. On the login page, the page's own back() script
     * runs. Otherwise history goes back unless the current page is a bundled asset page. When the
     * previous entry is an asset page, the navigation still happens but false is returned.
     */
    public boolean handleBack() {
        boolean handled = false;

        if (loginPageReached) {
            webView.loadUrl("javascript:back()");
            handled = true;
        } else if (null != webView && webView.canGoBack()) {
            String url = webView.getOriginalUrl();
            if (!"file:///android_asset/html/assistTest/indexLoad.html".equals(url)
                    && !"file:///android_asset/html/assistTest/indexErrorLogin.html".equals(url)
                    && !"file:///android_asset/html/assistTest/indexErrorProbe.html".equals(url)
                    && !"file:///android_asset/html/assistTest/indexErrorVisit.html".equals(url)) {
                WebBackForwardList history = webView.copyBackForwardList();
                // Index current minus one exists because canGoBack returned true.
                String back = history.getItemAtIndex(history.getCurrentIndex() - 1).getOriginalUrl();
                webView.goBack();
                if (!"file:///android_asset/html/assistTest/indexLoad.html".equals(back)
                        && !"file:///android_asset/html/assistTest/indexErrorLogin.html".equals(back)
                        && !"file:///android_asset/html/assistTest/indexErrorProbe.html".equals(back)
                        && !"file:///android_asset/html/assistTest/indexErrorVisit.html".equals(back)) {
                    handled = true;
                }
            }
        }

        return handled;
    }

    @Override
    public void clearText() {
        loginPageReached = false;
    }

    @Override
    public void showText(String text) {
        // The text received here is loaded as a URL into the same WebView.
        webView.loadUrl(text);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = View.inflate(getActivity(), AppResources.LayoutRes.fragment_assist_web, null);

        readModuleArgs();
        bindWebView();

        presenter = new AssistTestPresenter(this);
        presenter.setServerUrl(startUrl);
        presenter.setInfo(moduleAccount);
        presenter.openSession(2, new LoginInfo());

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Blanks the page and detaches the WebView before destroying it. timer.cancel then drops
        // any pending timeout.
        webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        ((ViewGroup) webView.getParent()).removeView(webView);
        webView.destroy();
        webView = null;
        timer.cancel();
        Logger.debug(TAG, "AssistTestWebFragment destoried");
        super.onDestroy();
    }

}
