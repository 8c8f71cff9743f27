/*
 * A clickable, focusable tile that inflates its own layout with an icon, a summary line and a
 * detail line, each set from resource ids.
 */
package com.calbelix.mobileiq.app.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbelix.mobileiq.AppResources;

public class FuncIconView extends LinearLayout {

    /**
     * The LinearLayout is root of all views in this group.
     */
    private LinearLayout root = null;
    private ImageView icon = null;
    private TextView summaryText = null;
    private TextView detailText = null;

    /**
     * Inflates nothing; the setters have no null checks, so they need a view built with the
     * AttributeSet constructor.
     */
    public FuncIconView(Context context, int resIdTitle, int resDrawableIcon, int resIntIcon) {
        super(context);

    }

    public FuncIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        root = (LinearLayout) LayoutInflater.from(context).inflate(
                AppResources.LayoutRes.main_page_func_icon_item, this);

        icon = (ImageView) root.findViewById(AppResources.IdRes.func_icon_view);
        summaryText = (TextView) root.findViewById(AppResources.IdRes.func_icon_summy_text);
        detailText = (TextView) root.findViewById(AppResources.IdRes.func_icon_detail_text);
        // root is this view, because inflate returns the parent it attaches to, so the whole tile
        // takes clicks and focus.
        this.root.setClickable(true);
        this.root.setFocusable(true);
    }

    public void setDetailText(int res) {
        detailText.setText(res);
    }

    public void setImageResource(int res) {
        icon.setImageResource(res);
    }

    public void setSummayText(int res) {
        summaryText.setText(res);
    }
}
