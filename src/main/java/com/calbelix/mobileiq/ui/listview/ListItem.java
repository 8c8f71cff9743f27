/*
 * Contract for rows in the sectioned list: each row builds its own view, says whether it can be
 * tapped, and names its layout.
 */
package com.calbelix.mobileiq.ui.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public interface ListItem {
	public View createView(LayoutInflater inflater,Context context,View convertView);

	public boolean isSelectable();

	public int getLayoutId();
}
