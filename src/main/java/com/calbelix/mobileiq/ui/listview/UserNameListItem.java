/*
 * Tappable row showing a user name and a connection status. The view is inflated once and kept,
 * and each createView writes both current strings onto it. Either may be null, which leaves that
 * label empty.
 */
package com.calbelix.mobileiq.ui.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbelix.mobileiq.R;

public class UserNameListItem implements ListItem {
	private String userName = null;
	private String connectStatus = null;
	private TextView userNameView = null;
	private TextView connectStatusView = null;

	private RelativeLayout rootView = null;

	@Override
	public View createView(LayoutInflater inflater, Context context, View convertView) {
		// Inflated only on the first call, so the adapter's recycled view is never used.
		if (rootView == null) {
			rootView = (RelativeLayout) inflater.inflate(getLayoutId(), null);
			userNameView = (TextView) rootView.findViewById(R.id.user_name_value);
			connectStatusView = (TextView) rootView.findViewById(R.id.connect_status_value);
		}

		if (userNameView != null) {
			userNameView.setText(userName);
		}

		// The status is re-applied on each bind, so a setConnectStatus call shows up after the
		// next rebind.
		if (connectStatusView != null) {
			connectStatusView.setText(connectStatus);
		}
		return rootView;
	}

	@Override
	public boolean isSelectable() {
		return true;
	}

	@Override
	public int getLayoutId() {
		return R.layout.user_name_item;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setConnectStatus(String connectStatus) {
		this.connectStatus = connectStatus;
	}
}
