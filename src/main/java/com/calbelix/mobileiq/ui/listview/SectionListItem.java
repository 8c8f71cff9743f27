/*
 * Untappable header row showing a title. Its view is inflated once and kept, and each createView
 * writes the current title.
 */
package com.calbelix.mobileiq.ui.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbelix.mobileiq.R;

public class SectionListItem implements ListItem {

	private String title = "";
	private LinearLayout rootView = null;
	private TextView titleView = null;

	@Override
	public View createView(LayoutInflater inflater, Context context, View convertView) {
		if (rootView == null) {
			rootView = (LinearLayout) inflater.inflate(getLayoutId(), null);
			titleView = (TextView) rootView.findViewById(R.id.section_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}

		return rootView;
	}

	@Override
	public boolean isSelectable() {
		// False makes the adapter's isEnabled turn this header's position off.
		return false;
	}

	@Override
	public int getLayoutId() {
		return R.layout.iterator_list_section;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
