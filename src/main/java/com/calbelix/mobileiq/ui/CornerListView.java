/*
 * Picks the list's press highlight shape from the row under a touch, so end rows get rounded
 * corners. The shape is chosen when a touch-down is intercepted. The event is then always passed
 * to the standard handling, so scrolling and clicks behave as usual.
 */
package com.calbelix.mobileiq.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calbelix.mobileiq.R;

public class CornerListView extends ListView {

	public CornerListView(Context context) {
		super(context);
	}

	public CornerListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CornerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Lists that are not clickable keep their current selector.
		if (!isClickable()) {
			return super.onInterceptTouchEvent(ev);
		}

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 返回该坐标相应列表项的位置
			int m = this.pointToPosition((int) ev.getX(), (int) ev.getY());
			// Touches between or outside rows are skipped. With three rows, row 0 gets the
			// top-rounded shape, row 2 the bottom-rounded one and row 1 the plain one. With one
			// row, row 0 is both first and last, so it gets all corners rounded.
			if (m != AdapterView.INVALID_POSITION) {
				if (m == 0) {
					if (m == getAdapter().getCount() - 1) {
						setSelector(R.drawable.app_list_corner_round);
					} else {
						setSelector(R.drawable.app_list_corner_round_top);
					}
				} else {
					if (m == getAdapter().getCount() - 1) {
						setSelector(R.drawable.app_list_corner_round_bottom);
					} else {
						setSelector(R.drawable.app_list_corner_shape);
					}
				}
			}
			break;
		}

		return super.onInterceptTouchEvent(ev);
	}
}
