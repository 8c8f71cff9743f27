/*
 * Lets callers register click listeners by child view id and attaches them each time the row view
 * is bound. After that, an optional bind listener can adjust the row further.
 */
package com.calbelix.mobileiq.app.custom;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

public class CustomizePreference extends Preference {
    /**
     * One listener per id; adding the same id again replaces the earlier listener.
     */
    private Map<Integer, View.OnClickListener> clickListeners = new HashMap<Integer, View.OnClickListener>();
    private OnBindViewListener bindListener;

    public void addClickListener(int id, View.OnClickListener listener) {
        clickListeners.put(id, listener);
    }

    public CustomizePreference(Context context) {
        super(context);
    }

    public CustomizePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomizePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomizePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    /**
     * Runs on every bind, so listeners added later apply from the next bind, and ids not found in
     * the row are skipped. The cast requires the row's root view to be a ViewGroup.
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ViewGroup group = (ViewGroup)view;
        for (Map.Entry<Integer, View.OnClickListener> e : clickListeners.entrySet()) {
            View v = group.findViewById(e.getKey());
            if (v != null) {
                v.setOnClickListener(e.getValue());
            }
        }

        if (bindListener != null) bindListener.onBind(this, (ViewGroup) view);
    }

    public void setOnBindViewListener(OnBindViewListener listener) {
        this.bindListener = listener;
    }

    public interface OnBindViewListener {
        void onBind(CustomizePreference preference, ViewGroup view);
    }
}
