package com.calbelix.mobileiq.app.activity;

import android.os.Bundle;

import com.calbelix.mobileiq.AppResources;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.fragment.ApnSettingFragment;

/**
 * Hosts ApnSettingFragment, which reads this activity's intent extra "type".
 */
public class ApnSettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.fragment_content_activity);
        getFragmentManager().beginTransaction()
                .replace(AppResources.IdRes.content_view_container, new ApnSettingFragment()).commit();
        MobileIQApplication.getInstance().activities.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MobileIQApplication.getInstance().activities.remove(this);
    }
}
