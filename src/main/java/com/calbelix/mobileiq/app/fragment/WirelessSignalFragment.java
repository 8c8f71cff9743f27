/*
 * Shows nearby Wi-Fi access points and the current signal details, and keeps the list in step with
 * system broadcasts. onCreateView inflates the layout, gets the shared WifiManager, builds the
 * list adapter, binds the views, then creates a WifiScanPresenter for this fragment and binds it
 * to the manager. Between onStart and onStop a receiver does three things: it refreshes the list
 * on scan results, rebinds the presenter on connectivity changes and passes version-check
 * broadcasts to the host activity. The overridden flush and onRestore either reset the screen or
 * apply a Bundle of signal values.
 */
package com.calbelix.mobileiq.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calbelix.mobileiq.AppResources;
import com.calbelix.mobileiq.app.activity.BaseActivity;
import com.calbelix.mobileiq.app.activity.WirelessInfoActivity;
import com.calbelix.mobileiq.app.adapter.AccessPointAdapter;
import com.calbelix.mobileiq.app.callback.SimpleCallback;
import com.calbelix.mobileiq.app.task.WifiView;
import com.calbelix.mobileiq.app.presenter.WifiScanPresenter;
import com.calbelix.mobileiq.config2.NetClientSession;
import com.calbelix.mobileiq.constants.BasicInfoConstants;
import com.calbelix.model.DeviceInfo;

import java.util.List;

import org.json.JSONArray;

public class WirelessSignalFragment extends NoOpAssistFragment implements
		View.OnClickListener, SimpleCallback, BasicInfoConstants {

	/**
	 * Set in onCreateView, and every findViewById in initViews searches inside it, so it must be
	 * inflated before initViews runs.
	 */
	private View rootView = null;
	private Button btn_back;
	private WifiManager wifiManager;
	private List<ScanResult> results;
	private AccessPointAdapter baseAdapter;
	private TextView currentTeleohony, scanningText;
	private LinearLayout listLayout;
	private ListView listView;
	private ImageView StationSingalImage;
	private TextView stationSingalIdText;
	private TextView latitude, longitude;
	private BroadcastReceiver wifiReceiver;
	private IntentFilter intentFilter;
	private WifiView presenter;

	/**
	 * Must run before initViews, because initViews hands baseAdapter to the list view and would
	 * otherwise pass null.
	 */
	private void initManagers() {

		this.wifiManager = DeviceInfo.getInstance()
				.getWifiManager();

		baseAdapter = new AccessPointAdapter(getActivity());

		NetClientSession.getInstance().startStatistic(15, (JSONArray) null);
	}

	/**
	 * A missing key falls back to "-" for the texts and to level 0 for the icon, so a partial
	 * Bundle still fills every field. The keys are read exactly as spelled here.
	 */
	private void updateSignalInfo(Bundle data) {
		
		currentTeleohony.setText(data.getString(
				"key_on_update_current_telephony", "-"));
		stationSingalIdText.setText(data.getString(
				"key_on_update_station_singal", "-"));
		latitude.setText(data.getString("key_on_udpate_latitude", "-"));
		longitude.setText(data.getString("key_on_udpate_longitude", "-"));
		StationSingalImage.setImageLevel(
				data.getInt("key_on_udpate_signal_level", 0));
	}

	/**
	 * Caches every widget from rootView and wires the back button to this fragment's onClick.
	 */
	private void initViews() {

		listView = (ListView) rootView
				.findViewById(AppResources.IdRes.ap_list);

		currentTeleohony = (TextView) rootView
				.findViewById(AppResources.IdRes.currentTeleohony);
		stationSingalIdText = (TextView) rootView
				.findViewById(AppResources.IdRes.station_singal_id);
		latitude = (TextView) rootView
				.findViewById(AppResources.IdRes.latitude);
		longitude = (TextView) rootView
				.findViewById(AppResources.IdRes.longitude);
		StationSingalImage = (ImageView) rootView
				.findViewById(AppResources.IdRes.StationSingalImage);
		scanningText = (TextView) rootView
				.findViewById(AppResources.IdRes.wlan_scanning_view);
		listLayout = (LinearLayout) rootView
				.findViewById(AppResources.IdRes.task_list_layout);
		btn_back = (Button) rootView.findViewById(AppResources.IdRes.calbelix_btn_back);
		btn_back.setOnClickListener(this);

		listView.setAdapter(baseAdapter);

		// Starts the icon at level 0, the same level that flush resets to, until a Bundle supplies
		// a real level.
		StationSingalImage.setImageResource(AppResources.DrawableRes.signal_icon);
		StationSingalImage.setImageLevel(0);

	}

	/**
	 * Shows the list whenever getScanResults returns non-null, even when the list is empty. Only a
	 * null result hides the list and shows the "no access point" text in place of the scanning
	 * text.
	 */
	private void refreshApList() {

		scanningText.setText(getString(AppResources.StringRes.wlan_scanning));
		results = wifiManager.getScanResults();
		if (results != null) {
			scanningText.setVisibility(View.GONE);
			listLayout.setVisibility(View.VISIBLE);
			baseAdapter.updateResults(results);
			baseAdapter.notifyDataSetChanged();

		} else {
			listLayout.setVisibility(View.GONE);
			scanningText.setVisibility(View.VISIBLE);
			scanningText.setText(getString(AppResources.StringRes.wlan_ap_null));
		}

	}

	@Override
	public View onCreateView(android.view.LayoutInflater inflater,
			android.view.ViewGroup container,
			android.os.Bundle savedInstanceState) {

		// Passing false for attachToRoot leaves attaching the view to the fragment framework,
		// which adds the returned view itself.
		this.rootView = inflater.inflate(
				AppResources.LayoutRes.wireless_signal,
				container, false);

		initManagers();

		initViews();

		// Created only after the views and the manager exist, so the presenter can work with this
		// fragment and the bound manager at once.
		this.presenter = new WifiScanPresenter(this);
		this.presenter.bindWifi(this.wifiManager);

		return this.rootView;
	}

	/**
	 * The filter and the receiver are built on the first call only and reused on later onStart
	 * calls. Registration itself happens on every call.
	 */
	private void registerScanReceiver() {
		if (intentFilter == null) {
			intentFilter = new IntentFilter();
			intentFilter.addAction("MOBILE_IQ_CHECK_LAST_VERSION");
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		}

		if (wifiReceiver == null) {

			// The receiver handles three actions. The version-check action casts the host activity
			// to BaseActivity, so this fragment needs a BaseActivity host or that branch throws
			// ClassCastException.
			wifiReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION
							.equals(action)) {
						// Scan results update the list only while the device reports "WiFi" as its
						// network label. Otherwise the broadcast is ignored.
						if (DeviceInfo.getInstance().getNetworkLabel().equals("WiFi")) {
							WirelessSignalFragment.this.refreshApList();
						}

					} else if ("MOBILE_IQ_CHECK_LAST_VERSION"
							.equals(action)) {
						((BaseActivity) WirelessSignalFragment.this
								.getActivity()).handleVersionCheckResult(
								intent, true,
								WirelessInfoActivity.class.getName());
					} else if (ConnectivityManager.CONNECTIVITY_ACTION
							.equals(action)) {
						// Any connectivity change binds the presenter to the same WifiManager
						// again.
						WirelessSignalFragment.this.presenter
								.bindWifi(WirelessSignalFragment.this.wifiManager);
					}
				}
			};
		}

		getActivity().registerReceiver(wifiReceiver,
				this.intentFilter);
	}

	/**
	 * Android throws IllegalArgumentException when a receiver that is not registered is
	 * unregistered, so this relies on the onStart/onStop pairing.
	 */
	private void unregisterScanReceiver() {
		getActivity().unregisterReceiver(wifiReceiver);

	}

	/**
	 * Registering in onStart and unregistering in onStop keeps the receiver active only while the
	 * fragment is started, with one register for each unregister.
	 */
	@Override
	public void onStart() {
		registerScanReceiver();
		super.onStart();
	}

	@Override
	public void onStop() {

		super.onStop();
		unregisterScanReceiver();
	}

	/**
	 * Puts the screen into the "WLAN closed" state: the list is hidden, the message is shown and
	 * the signal icon goes back to level 0.
	 */
	@Override
	public void flush() {
		StationSingalImage.setImageLevel(0);
		scanningText.setVisibility(View.VISIBLE);
		scanningText.setText(getString(AppResources.StringRes.wlan_close));
		listLayout.setVisibility(View.GONE);
	}

	/**
	 * A Bundle without a true "key_on_updte_basic_info" flag is ignored entirely.
	 */
	@Override
	public void onRestore(Bundle data) {
		if (data.getBoolean("key_on_updte_basic_info", false)) {
			updateSignalInfo(data);
		}
	}

	/**
	 * Only the back button is wired to this listener, and it closes the whole host activity.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == AppResources.IdRes.calbelix_btn_back) {
			this.getActivity().finish();
		}
	}

}
