/*
 * Holds a flat, ordered list of row objects, with section headers mixed among ordinary items. Each
 * row builds its own view and decides whether it can be tapped. Adding or removing rows does not
 * refresh the list, so callers must call notifyDataSetChanged afterwards.
 */
package com.calbelix.mobileiq.ui.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class CustomerListAdapter extends BaseAdapter {
	
	private Context context = null;
	private final String TAG = "CustomerListAdapter";

	/**
	 * Positions in this list are the ListView positions. A section added between two addItems
	 * calls sits between those two groups.
	 */
	protected ArrayList<ListItem> items = new ArrayList<ListItem>();
	private LayoutInflater inflater = null;

	public CustomerListAdapter(Context context) {
		this.context = context;
		inflater = null;
		inflater = LayoutInflater.from(context);
	}

	public void clear() {
		items.clear();
	}

	public void removeItem(int index) {
		items.remove(index);
	}

	public void addSection(String title) {
		SectionListItem sectionItem = new SectionListItem();
		sectionItem.setTitle(title);
		// 添加新section
		items.add(sectionItem);

	}

	public void addItems(List<ListItem> contacts) {
		items.addAll(contacts);
	}

	/**
	 * Returning false makes ListView ask isEnabled for each position, which lets section headers
	 * stay untappable.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	public int getSize() {
		return items.size();
	}

	/**
	 * Returns the adapter's own list object, so changes to it change what the adapter shows.
	 */
	public ArrayList<ListItem> getItems() {
		return items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids change when rows before it are removed.
		return position;
	}

	/**
	 * 生成呈现列表的界面
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItem item = items.get(position);

		// 根据listitem来生成界面
		if (item != null) {
			// The row object supplies its own view. The row types in this package keep their view
			// after first building it, so the recycled convertView goes unused.
			return item.createView(inflater, context, convertView);
		}
		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		// Positions past the end are reported as disabled instead of throwing.
		if(position < items.size()){
			return items.get(position).isSelectable();
		}
		return false;
	}
}
