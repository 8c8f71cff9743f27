/*
 * Shows Wi-Fi scan results as rows in a list. updateResults replaces the adapter's own copy of the
 * results, and getView builds or reuses a row for each position, filling in the SSID, channel,
 * frequency, signal icon, padlock, RSSI and capability text. updateResults does not notify
 * observers, so the list redraws only when the caller asks it to.
 */
package com.calbelix.mobileiq.app.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbelix.model.DeviceInfo;
import com.calbelix.mobileiq.AppResources;
import com.calbelix.mobileiq.animation.NetworkType;

import java.util.ArrayList;
import java.util.List;

public class AccessPointAdapter extends BaseAdapter {

	private final String TAG = "Mobileiq:" + AccessPointAdapter.class.getSimpleName();

	private static final int[] ENCRYPTED_STATE = { AppResources.Attr.state_encrypted };
	private static final int[] EMPTY_STATE = {};

	private LayoutInflater inflater = null;
	private List<ScanResult> scanResults = new ArrayList<ScanResult>();

	public AccessPointAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * The list is cleared and then refilled, so the adapter keeps its own copy and later changes
	 * to the caller's list do not show. results must be non-null, because addAll is called on it.
	 */
	public void updateResults(List<ScanResult> results) {
		if (scanResults != null) {
			scanResults.clear();
		}

		scanResults.addAll(results);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public int getCount() {
		return scanResults == null ? 0 : scanResults.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A recycled row is reused only when its tag is this adapter's ViewHolder; any other view
		// is replaced by a freshly inflated row.
		if (convertView != null && convertView.getTag() instanceof ViewHolder) {
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			convertView = inflater.inflate(AppResources.LayoutRes.wireless_signal_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.ssidAndBssid = (TextView) convertView.findViewById(AppResources.IdRes.item_ssidAndBssid);
			viewHolder.channel = (TextView) convertView.findViewById(AppResources.IdRes.channel);
			viewHolder.frequency = (TextView) convertView.findViewById(AppResources.IdRes.frequency);
			viewHolder.signalImage = (ImageView) convertView.findViewById(AppResources.IdRes.SignalImage);
			viewHolder.signalLock = (ImageView) convertView.findViewById(AppResources.IdRes.SignalLock);
			viewHolder.secure = (TextView) convertView.findViewById(AppResources.IdRes.secure);
			viewHolder.rssi = (TextView) convertView.findViewById(AppResources.IdRes.rssi);
			convertView.setTag(viewHolder);
		}

		if (scanResults != null) {
			ScanResult item = null;
			// A position past the end leaves item null, so the row keeps whatever content a
			// recycled view already had.
			if (position < scanResults.size()) {
				item = scanResults.get(position);
			}

			DeviceInfo devInfo = DeviceInfo.getInstance();
			if (item != null) {
				viewHolder.ssidAndBssid.setText(item.SSID);
				// The channel is derived from the frequency by NetworkType.getWifiChannel. The
				// frequency text is the raw value plus a suffix, so 2437 shows as "2437MHZ".
				viewHolder.channel.setText(String.valueOf(NetworkType.getWifiChannel(item.frequency)));
				viewHolder.frequency.setText(String.valueOf(item.frequency) + "MHZ");
				viewHolder.signalImage.setImageResource(AppResources.DrawableRes.wifi_signal);
				// A security type of 0 hides the padlock; any other value shows it.
				if (devInfo.getSecurityType(item) == 0) {
					viewHolder.signalLock.setVisibility(View.GONE);
				} else {
					viewHolder.signalLock.setVisibility(View.VISIBLE);
				}
				// The drawable state is reset before the level is applied, so the icon is drawn
				// from the level returned by DeviceInfo.getSignalLevel.
				viewHolder.signalImage.setImageState(EMPTY_STATE, true);
				viewHolder.signalImage.setImageLevel(devInfo.getSignalLevel(item));
				// The raw level is shown with its unit, so -62 shows as "-62 dBm".
				viewHolder.rssi.setText(item.level + " dBm");
				viewHolder.secure.setText(item.capabilities);
			}
		}
		return convertView;
	}

	/**
	 * Caches a row's child views so that findViewById runs only when a row is inflated.
	 */
	static class ViewHolder {
		private TextView ssidAndBssid;
		private TextView channel;
		private TextView frequency;
		private ImageView signalImage;
		private ImageView signalLock;
		private TextView secure;
		private TextView rssi;
	}

}
