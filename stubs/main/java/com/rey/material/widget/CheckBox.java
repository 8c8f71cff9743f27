package com.rey.material.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for com.rey.material.widget.CheckBox of com.github.rey5137:material, whose widgets call their own
 * com.rey.material.util.ThemeUtil, another class than the app's under that name: a plain framework check box.
 */
public class CheckBox extends android.widget.CheckBox {

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
