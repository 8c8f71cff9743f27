package com.calbelix.mobileiq.app.activity;

import android.os.Bundle;

import com.calbelix.mobileiq.AppResources;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.fragment.AssistTestLoginFragment;

/**
 * Hosts AssistTestLoginFragment, which hands the container over to AssistTestFragment once the
 * agent is connected.
 */
public class AssistTestActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.fragment_content_activity);
        getFragmentManager().beginTransaction()
                .replace(AppResources.IdRes.content_view_container, new AssistTestLoginFragment()).commit();
        MobileIQApplication.getInstance().activities.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MobileIQApplication.getInstance().activities.remove(this);
    }
}
