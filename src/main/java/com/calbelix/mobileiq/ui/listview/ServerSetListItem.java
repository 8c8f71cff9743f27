/*
 * Tappable row with a name and a checkbox. The checked state is kept in this object and copied
 * onto the checkbox whenever the view is built or rebound. The view is inflated once and kept.
 */
package com.calbelix.mobileiq.ui.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbelix.mobileiq.R;

public class ServerSetListItem implements ListItem {

	private String name = null;
	private CheckBox checkBox = null;
	/**
	 * This is what isChecked returns. Taps on the checkbox do not change it; only setChecked does,
	 * and it shows on the next createView.
	 */
	private boolean checked = false;

	private RelativeLayout rootView = null;
	private TextView nameView = null;

	@Override
	public View createView(LayoutInflater inflater, Context context, View convertView) {
		if (rootView == null) {
			rootView = (RelativeLayout) inflater.inflate(getLayoutId(), null);
			nameView = (TextView) rootView.findViewById(R.id.server_set_name);
			checkBox = (CheckBox) rootView.findViewById(R.id.server_set);
		}

		if (nameView != null) {
			nameView.setText(name);
		}

		if (checkBox != null) {
			// Re-applied on each bind, so the box always matches the stored flag after a rebind.
			checkBox.setChecked(checked);
		}
		return rootView;
	}

	@Override
	public boolean isSelectable() {
		return true;
	}

	@Override
	public int getLayoutId() {
		return R.layout.server_set_list_item;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isChecked() {
		return checked;
	}

	/**
	 * Null until createView has run once.
	 */
	public CheckBox getCheckBox() {
		return checkBox;
	}
}
