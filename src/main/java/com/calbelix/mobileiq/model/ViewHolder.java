/*
 * Caches the widgets of one list row (icon, row view, container, text) plus a free tag object, so
 * an adapter can reuse a row without searching its views again. The fields are public, and the
 * accessors read and write the same fields.
 */
package com.calbelix.mobileiq.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewHolder {

	public ImageView icon;

	public View itemView;

	public LinearLayout container;

	public TextView text;

	/**
	 * Holds any object the caller attaches to the row. This class never reads it.
	 */
	public Object tag;

	public ImageView getIcon() {
		return icon;
	}

	public void setItemView(View itemView) {
		this.itemView = itemView;
	}

	public void setIcon(ImageView icon) {
		this.icon = icon;
	}

	public void setContainer(LinearLayout container) {
		this.container = container;
	}

	public void setText(TextView text) {
		this.text = text;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public TextView getText() {
		return text;
	}

	public View getItemView() {
		return itemView;
	}

	public LinearLayout getContainer() {
		return this.container;
	}

	public Object getTag() {
		return tag;
	}

}
