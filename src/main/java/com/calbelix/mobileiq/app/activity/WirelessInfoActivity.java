/*
 * Shows a WirelessSignalFragment in the shared fragment container and keeps the activity in the
 * application's activity list from onCreate to onDestroy.
 */
package com.calbelix.mobileiq.app.activity;

import android.os.Bundle;

import com.calbelix.mobileiq.AppResources;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.fragment.WirelessSignalFragment;

public class WirelessInfoActivity extends BaseActivity {
    private final String tag = WirelessInfoActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.calbelix.mobileiq.AppResources.LayoutRes.fragment_content_activity);
        // replace swaps out whatever the container holds. It runs on every onCreate, including
        // recreation, so a new fragment takes the place of any restored one.
        getFragmentManager().beginTransaction()
                .replace(AppResources.IdRes.content_view_container, new WirelessSignalFragment()).commit();
        MobileIQApplication.getInstance().activities.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MobileIQApplication.getInstance().activities.remove(this);
    }
}
