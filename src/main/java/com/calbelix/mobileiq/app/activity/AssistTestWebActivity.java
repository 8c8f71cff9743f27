package com.calbelix.mobileiq.app.activity;

import android.os.Bundle;

import com.calbelix.mobileiq.AppResources;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.fragment.AssistTestWebFragment;

/**
 * Hosts AssistTestWebFragment; Back goes to its web page first.
 */
public class AssistTestWebActivity extends BaseActivity {
    private AssistTestWebFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.fragment_content_activity);
        fragment = new AssistTestWebFragment();
        getFragmentManager().beginTransaction()
                .replace(AppResources.IdRes.content_view_container, fragment).commit();
        MobileIQApplication.getInstance().activities.add(this);
    }

    @Override
    public void onBackPressed() {
        if (!fragment.handleBack()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MobileIQApplication.getInstance().activities.remove(this);
    }
}
