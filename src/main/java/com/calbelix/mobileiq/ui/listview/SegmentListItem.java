/*
 * Tappable row with a caption and three buttons acting as one-of-three choices. createView
 * inflates a fresh layout on every call, wires the buttons and reapplies the labels, caption and
 * highlight. Buttons map to segments and highlights by order: index 0 is the first button, 1 the
 * second and 2 the third. The chosen index lives in this object, so it survives each rebuild.
 * updateButtons and selectSegment use the buttons and root view, so they need createView to have
 * run first.
 */
package com.calbelix.mobileiq.ui.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbelix.mobileiq.R;

import java.util.ArrayList;
import java.util.List;

public class SegmentListItem implements ListItem {
	private static final String TAG = "SegmentListElement";

	private Button button1 = null;
	private Button button2 = null;
	private Button button3 = null;

	private TextView segmentText = null;
	/**
	 * Filled by createView in button order, so list index equals segment index.
	 */
	private List<Button> buttons = new ArrayList<Button>();

	/**
	 * Always three labels; setSegments overwrites them in place.
	 */
	private String[] segments = new String[] { "", "", "" };
	private String text = "";

	private int selectedIndex = 0;

	private CustomerListAdapter adapter = null;
	private LinearLayout rootView = null;

	private String label = "";

	public SegmentListItem(CustomerListAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Set on the row root. It selects the segment whose button was the clicked view, then asks the
	 * owning adapter, if any, to rebind the list.
	 */
	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v == button1) {
				selectSegment(0);
			}
			if (v == button2) {
				selectSegment(1);
			}
			if (v == button3) {
				selectSegment(2);
			}

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public View createView(LayoutInflater inflater, Context context, View convertView) {
		// Clearing the root forces a new layout on every call. This means the buttons, caption and
		// listener wiring always belong to the view being returned.
		if (rootView != null) {
			rootView = null;
		}
		if (rootView == null) {
			rootView = (LinearLayout) inflater.inflate(getLayoutId(), null);
			button1 = (Button) rootView.findViewById(R.id.radio_segment_1);
			button2 = (Button) rootView.findViewById(R.id.radio_segment_2);
			button3 = (Button) rootView.findViewById(R.id.radio_segment_3);
			segmentText = (TextView) rootView.findViewById(R.id.segment_text);

			// These button listeners update the highlight directly and do not notify the adapter.
			button1.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					selectedIndex = 0;
					selectSegment(selectedIndex);
				}
			});

			button2.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					selectedIndex = 1;
					selectSegment(selectedIndex);
				}
			});

			button3.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					selectedIndex = 2;
					selectSegment(selectedIndex);
				}
			});

			rootView.setOnClickListener(clickListener);

			// Cleared first so the list holds only the three buttons of the new layout.
			this.buttons.clear();
			this.buttons.add(button1);
			this.buttons.add(button2);
			this.buttons.add(button3);
		}

		if (segmentText != null) {
			segmentText.setText(text);
		}

		// Every button gets its label. updateButtons runs only for the selected index, so an index
		// outside 0–2 leaves the buttons with the layout's default look.
		for (int i = 0; i < buttons.size(); i++) {
			if (i < this.segments.length) {
				this.buttons.get(i).setText(segments[i]);

				if (this.selectedIndex == i) {
					updateButtons(i);
				}
			}
		}

		return rootView;
	}

	public String getSelectedSegment() {
		// An index at or past three gives an empty string.
		if (selectedIndex < segments.length) {
			return segments[selectedIndex];
		}
		return "";
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * For an index outside 0–2, updateButtons matches no case. The index is then reset to 0, and
	 * only the first button's background changes; text colours are left alone. For example,
	 * selectSegment(5) or selectSegment(-1) ends with index 0.
	 */
	public void selectSegment(int index) {
		this.selectedIndex = index;
		updateButtons(index);
		if (index < 0 || index >= this.buttons.size()) {
			if (this.buttons.size() > 0) {
				selectedIndex = 0;
				buttons.get(0).setBackgroundResource(R.drawable.http_btn_focused);
			}
		}
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Copies into the fixed three-slot array. Fewer entries keep the old labels in the remaining
	 * slots, and more than three throws ArrayIndexOutOfBoundsException.
	 */
	public void setSegments(String[] segments) {
		for (int i = 0; i < segments.length; i++) {
			this.segments[i] = segments[i];
		}

	}

	@Override
	public boolean isSelectable() {
		return true;
	}

	@Override
	public int getLayoutId() {
		return R.layout.list_segment_item;
	}

	/**
	 * Gives the chosen button its focused background and white text, and the other two their
	 * unfocused backgrounds and feedback text colour. Values other than 0–2 change nothing.
	 */
	public void updateButtons(int selectedIndex) {

		switch (selectedIndex) {
		case 0:
			buttons.get(0).setBackgroundResource(
					R.drawable.http_btn_focused);
			buttons.get(0).setTextColor(
					rootView.getResources().getColor(R.color.white));

			buttons.get(1).setBackgroundResource(
					R.drawable.mping_btn_unfocused);
			buttons.get(1).setTextColor(
					rootView.getResources().getColor(R.color.feedback_text));

			buttons.get(2).setBackgroundResource(
					R.drawable.ping_btn_unfocused);
			buttons.get(2).setTextColor(
					rootView.getResources().getColor(R.color.feedback_text));

			break;
		case 1:
			buttons.get(0).setBackgroundResource(
					R.drawable.http_btn_unfocused);
			buttons.get(0).setTextColor(
					rootView.getResources().getColor(R.color.feedback_text));
			buttons.get(1).setBackgroundResource(
					R.drawable.mping_btn_focused);
			buttons.get(1).setTextColor(
					rootView.getResources().getColor(R.color.white));
			buttons.get(2).setBackgroundResource(
					R.drawable.ping_btn_unfocused);
			buttons.get(2).setTextColor(
					rootView.getResources().getColor(R.color.feedback_text));

			break;
		case 2:
			buttons.get(0).setBackgroundResource(
					R.drawable.http_btn_unfocused);
			buttons.get(0).setTextColor(
					rootView.getResources().getColor(R.color.feedback_text));
			buttons.get(1).setBackgroundResource(
					R.drawable.mping_btn_unfocused);
			buttons.get(1).setTextColor(
					rootView.getResources().getColor(R.color.feedback_text));
			buttons.get(2).setBackgroundResource(
					R.drawable.ping_btn_focused);
			buttons.get(2).setTextColor(
					rootView.getResources().getColor(R.color.white));
			break;
		}
	}
}
