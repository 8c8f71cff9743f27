package com.baoyz.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * Stand-in for com.baoyz.widget.PullRefreshLayout, a pull-to-refresh container that no registry serves:
 * only the members the app calls, on the support library's SwipeRefreshLayout, which does the work.
 */
public class PullRefreshLayout extends SwipeRefreshLayout {

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
    }
}
