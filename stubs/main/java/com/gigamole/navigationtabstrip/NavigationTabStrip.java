/*
 * Stand-in for com.gigamole.navigationtabstrip.NavigationTabStrip, an outside tab-strip widget that no
 * registry serves. Written from its caller, ProfessionalTestActivity, with only the members it calls: a row
 * of tabs titled by the layout's android:entries that follows a ViewPager, selects the pager's page when a
 * tab is tapped, and forwards the pager's page changes to the listener it is given.
 */
package com.gigamole.navigationtabstrip;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NavigationTabStrip extends LinearLayout implements OnPageChangeListener {
	private ViewPager viewPager;
	private OnPageChangeListener listener;

	public NavigationTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray array = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.entries });
		CharSequence[] titles = array.getTextArray(0);
		array.recycle();
		for (int i = 0; titles != null && i < titles.length; i++) {
			final int index = i;
			TextView tab = new TextView(context);
			tab.setText(titles[i]);
			tab.setGravity(Gravity.CENTER);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (viewPager != null)
						viewPager.setCurrentItem(index);
				}
			});
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		select(0);
	}

	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		viewPager.addOnPageChangeListener(this);
		select(viewPager.getCurrentItem());
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		this.listener = listener;
	}

	/** The selected tab is white on blue, the others dark grey on light grey. */
	private void select(int index) {
		for (int i = 0; i < getChildCount(); i++) {
			TextView tab = (TextView) getChildAt(i);
			tab.setSelected(i == index);
			tab.setTextColor(i == index ? Color.WHITE : Color.DKGRAY);
			tab.setBackgroundColor(i == index ? Color.rgb(33, 110, 200) : Color.rgb(225, 225, 225));
		}
	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {
		if (listener != null)
			listener.onPageScrolled(position, offset, offsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		select(position);
		if (listener != null)
			listener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null)
			listener.onPageScrollStateChanged(state);
	}
}
