/*
 * Demo list screen that fills a sectioned adapter with fixed sample rows. The result has ten
 * positions: a header at 0, five untappable title rows at 1–5, a second header at 6 and three rows
 * at 7–9.
 */
package com.calbelix.mobileiq.ui.listview;

import android.app.ListActivity;
import android.os.Bundle;

import com.calbelix.mobileiq.R;

import java.util.ArrayList;

public class CustomerListView extends ListActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		CustomerListAdapter adapter = new CustomerListAdapter(this);

		adapter.addSection("2002-3-1");
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		for (int i = 0; i < 5; i++) {
			TitleValueItem item = new TitleValueItem();
			item.setTitle("123");
			items.add(item);
		}

		adapter.addItems(items);

		adapter.addSection("2002-2-2");
		items = new ArrayList<ListItem>();
		for (int i = 0; i < 3; i++) {
			TitleValueItem item = new TitleValueItem();
			item.setTitle("123");
			items.add(item);
		}

		adapter.addItems(items);

		// The adapter is attached only after all rows are added, so no refresh call is needed.
		setListAdapter(adapter);
	}
}
