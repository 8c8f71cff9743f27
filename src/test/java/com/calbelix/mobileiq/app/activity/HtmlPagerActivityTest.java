package com.calbelix.mobileiq.app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.calbelix.mobileiq.TestApp;
import com.calbelix.mobileiq.config.AppConfigParser;
import com.calbelix.model.AppConfig;
import com.calbelix.stubs.ManagementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HtmlPagerActivityTest {

    @Test
    public void theWebPageModuleLoadsItsUrlOnTheServer() throws Exception {
        ManagementServer server = TestApp.start();
        try {
            Intent tile = null;
            for (AppConfig.ModuleConfig module : AppConfigParser.getInstance().getConfig().getViewModule().getModules()) {
                if (module.getName().equals("webPage")) {
                    tile = new Intent(RuntimeEnvironment.getApplication(), HtmlPagerActivity.class).putExtra("module", module);
                }
            }
            HtmlPagerActivity page = Robolectric.buildActivity(HtmlPagerActivity.class, tile).setup().get();
            WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals("http://" + server.getAddress() + "/", shadowOf(web).getLastLoadedUrl());
        } finally {
            server.stop();
        }
    }
}
