/*
 * Shows the settings screen, with a title bar and back button above a SettingsFragment placed in
 * the shared content container. The activity adds itself to the application's activity list on
 * create and removes itself on destroy.
 */
package com.calbelix.mobileiq.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbelix.mobileiq.AppResources;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.fragment.SettingsFragment;

public class SettingActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView titleText;
	private Button backButton;
	private RelativeLayout titleBar;

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == backButton.getId()) {
			Intent intent = new Intent();
			boolean assistTestChanged = getIntent().getBooleanExtra(
					"assistTestChanged", false);
			intent.putExtra("assistTestChanged", assistTestChanged);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutRes.fragment_content_activity);
		titleText = (TextView) findViewById(AppResources.IdRes.calbelix_tv_title);
		backButton = (Button) findViewById(AppResources.IdRes.calbelix_btn_back);
		titleBar = (RelativeLayout) findViewById(AppResources.IdRes.title_bar);
		titleText.setText(AppResources.StringRes.setting_txt);
		titleBar.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
		getFragmentManager()
				.beginTransaction()
				.replace(AppResources.IdRes.content_view_container,
						new SettingsFragment()).commit();
		MobileIQApplication.getInstance().activities.add(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MobileIQApplication.getInstance().activities.remove(this);
	}
}
