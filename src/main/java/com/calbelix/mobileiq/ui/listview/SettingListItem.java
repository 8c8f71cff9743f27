/*
 * Tappable settings row with a title, value and icon. The view is inflated once and kept, and each
 * createView writes the stored text, colours and highlight state onto it. Setters only change
 * fields, so their effect appears after the list rebinds.
 */
package com.calbelix.mobileiq.ui.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbelix.mobileiq.R;

public class SettingListItem implements ListItem {

	private String title = null;
	private String value = null;
	private TextView titleView = null;
	private TextView valueView = null;
	private ImageView iconView = null;

	private boolean highlighted = false;
	/**
	 * Only read by its getter and never set here, so it stays 0.
	 */
	private int extraValue = 0;
	/**
	 * Stored only; createView does not use it.
	 */
	private int indent = 0;
	/**
	 * Colours are ARGB ints; the leading FF makes them opaque.
	 */
	private int valueColor = 0xFF7FAED0;
	private int titleColor = 0xFFBEC8D4;
	private RelativeLayout rootView = null;

	@Override
	public View createView(LayoutInflater inflater, Context context, View convertView) {
		if (rootView == null) {
			rootView = (RelativeLayout) inflater.inflate(getLayoutId(), null);
			titleView = (TextView) rootView.findViewById(R.id.setting_item_name);
			valueView = (TextView) rootView.findViewById(R.id.setting_item_name_value);
			iconView = (ImageView) rootView.findViewById(R.id.show_icon);
		}

		if (titleView != null) {
			titleView.setText(title);
		}

		if (valueView != null) {
			valueView.setText(value);
		}

		// Both branches give the value the stored colour. Highlighting only changes the title,
		// which turns opaque black instead of titleColor.
		if (!highlighted) {
			if (valueView != null) {
				valueView.setTextColor(valueColor);
			}

			if (titleView != null) {
				titleView.setTextColor(titleColor);
			}
		} else {
			if (valueView != null) {
				valueView.setTextColor(valueColor);
			}

			if (titleView != null) {
				titleView.setTextColor(0xff000000);
			}
		}

		// The view is cached, so the icon background is cleared when highlighting is turned off.
		if (iconView != null) {
			// Resource id 0 leaves the icon with no background.
			iconView.setBackgroundResource(highlighted ? R.drawable.logout_bg : 0);
		}

		return rootView;
	}

	public TextView getTitleView() {
		return titleView;
	}

	/**
	 * 设置标题缩进值
	 * 
	 * @param indent
	 */
	public void setIndent(int indent) {
		this.indent = indent;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * 设置高亮
	 * 
	 * @param highlighted
	 */
	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	@Override
	public boolean isSelectable() {
		return true;
	}

	@Override
	public int getLayoutId() {
		return R.layout.setting_list_item;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	/**
	 * Returns 0 before the view exists, and also before the title has been measured.
	 */
	public int getTitleWidth() {
		return titleView != null ? titleView.getMeasuredWidth() : 0;
	}

	public void setValueColor(int valueColor) {
		this.valueColor = valueColor;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}

	public int getExtraValue() {
		return extraValue;
	}

	public TextView getValueView() {
		return valueView;
	}

	public ImageView getIconView() {
		return iconView;
	}
}
