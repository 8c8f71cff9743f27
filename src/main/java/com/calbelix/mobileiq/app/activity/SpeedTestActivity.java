/*
 * Hosts a SpeedTestFragment in the shared content container. Window feature 1 is requested before
 * setContentView, because Android requires window features to be requested before content is set.
 */
package com.calbelix.mobileiq.app.activity;

import android.os.Bundle;

import com.calbelix.mobileiq.AppResources;
import com.calbelix.mobileiq.app.fragment.SpeedTestFragment;

public class SpeedTestActivity extends BaseActivity {
	private SpeedTestFragment speedTestFragment;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(1);
		setContentView(AppResources.LayoutRes.fragment_content_activity);
		speedTestFragment = new SpeedTestFragment();
		getFragmentManager().beginTransaction()
				.replace(AppResources.IdRes.content_view_container, speedTestFragment)
				.commit();
	}

}
