/*
 * Untappable row showing a title and a value, with a horizontal or vertical layout. The view is
 * inflated once and kept, and each createView writes the current title and value onto it.
 */
package com.calbelix.mobileiq.ui.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbelix.mobileiq.R;

public class TitleValueItem implements ListItem {

	public static final int LAYOUT_HORIZONTAL = 0;
	public static final int LAYOUT_VERTICAL = 1;

	private String title;
	private String value;
	private TextView titleView = null;
	private TextView valueView = null;
	private LinearLayout rootView = null;
	/**
	 * getLayoutId reads this only while no view has been built. Calling setLayoutType after the
	 * first createView leaves the shown layout unchanged.
	 */
	private int layoutType = LAYOUT_HORIZONTAL;

	@Override
	public View createView(LayoutInflater inflater, Context context, View convertView) {
		if (rootView == null) {
			rootView = (LinearLayout) inflater.inflate(getLayoutId(), null);
			titleView = (TextView) rootView.findViewById(R.id.list_item_title);
			valueView = (TextView) rootView.findViewById(R.id.list_item_value);
		}

		if (titleView != null) {
			titleView.setText(title);
		}

		if (valueView != null) {
			valueView.setText(value);
		}

		return rootView;
	}

	public String getTitle() {
		return title;
	}

	public void setLayoutType(int layoutType) {
		this.layoutType = layoutType;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public int getLayoutId() {
		// Any value other than LAYOUT_VERTICAL, not only LAYOUT_HORIZONTAL, picks the horizontal
		// layout.
		return LAYOUT_VERTICAL == layoutType ? R.layout.iterator_vertical_list_item
				: R.layout.iterator_list_item;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public boolean isSelectable() {
		// False makes the adapter disable this row, so it shows data but cannot be tapped.
		return false;
	}

	public String getValue() {
		return value;
	}
}
