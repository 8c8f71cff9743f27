/*
 * Converts dip and sp to pixels and reads attribute types, strings and theme colors with
 * fallbacks. Each color getter passes one attribute to resolveColor, which resolves it against the
 * context's theme; from API 21 the framework attributes are used, below that the library's own
 * attributes of the same name.
 */
package com.rey.material.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.TypedValue;

import com.rey.material.R;

/**
 * ThemeUtil is static methods helpling to integrate theme system into views
 *
 */
public class ThemeUtil {
    /**
     * Reused by every resolveColor call, so its contents hold only until the next call.
     */
    private static TypedValue sTempValue;

    public static int dipToPx(Context context, int dip){
        // Adding 0.5 before the int cast rounds non-negative results to nearest; 10 dip at density
        // 1.5 gives 15.0 + 0.5, cast to 15, and 3 dip gives 4.5 + 0.5, cast to 5.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics()) + 0.5F);
    }

    public static int spToPx(Context context, int sp){
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics()) + 0.5F);
    }

    /**
     * Return the type of the attribute at index.
     *
     * @param ta The current attribute set.
     *
     * @param index Id of the attribute to retrieve.
     *
     */
    public static int getAttrType(TypedArray ta, int index){
        int type = 0;
        // TypedArray.getType exists only from API 21; older versions read the type from the raw
        // TypedValue, and 0 is returned when the index holds no value.
        if(Build.VERSION.SDK_INT >= 21)
            type = ta.getType(index);
        else {
            TypedValue tv = ta.peekValue(index);
            if(tv != null)
                type = tv.type;
        }

        return type;
    }

    /**
     * Retrieve the string value for a particular index. If the value doesn't exist or unable to be converted to string,
     * a default value will be returned.
     * */
    public static CharSequence getStringOrDefault(TypedArray ta, int index, CharSequence def){
        String value = ta.getString(index);
        // def is returned only when getString yields null.
        if(value != null)
            return value;
        return def;
    }

    private static int resolveColor(Context context, int resId, int defaultValue){
        if(sTempValue == null)
            sTempValue = new TypedValue();

        try {
            Resources.Theme theme = context.getTheme();
            // Passing true follows references, so an attribute pointing at another attribute or a
            // color arrives as its final value.
            if (theme != null && theme.resolveAttribute(resId, sTempValue, true)) {
                // Inline colors arrive as one of the integer types with the ARGB value in data; a
                // string type means the attribute names a resource file, which is loaded as a
                // color by its resource id.
                if (sTempValue.type >= TypedValue.TYPE_FIRST_INT && sTempValue.type <= TypedValue.TYPE_LAST_INT) {
                    return sTempValue.data;
                } else if (sTempValue.type == TypedValue.TYPE_STRING) {
                    return context.getResources().getColor(sTempValue.resourceId);
                }
            }
        }catch (Exception e){}

        // Reached when the theme is null, the attribute does not resolve, its type is neither
        // integer nor string, or any lookup threw.
        return defaultValue;
    }

    public static int getWindowBackground(Context context, int defaultColor){
        return resolveColor(context, android.R.attr.windowBackground, defaultColor);
    }

    public static int getTextColorPrimary(Context context, int defaultColor){
        return resolveColor(context, android.R.attr.textColorPrimary, defaultColor);
    }

    public static int getTextColorSecondary(Context context, int defaultColor){
        return resolveColor(context, android.R.attr.textColorSecondary, defaultColor);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static int getColorPrimary(Context context, int defaultColor){
        // The framework attribute exists only from API 21; older themes define it through the
        // library's attribute.
        if(Build.VERSION.SDK_INT >= 21)
            return resolveColor(context, android.R.attr.colorPrimary, defaultColor);
        else
            return resolveColor(context, R.attr.colorPrimary, defaultColor);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static int getColorPrimaryDark(Context context, int defaultColor){
        if(Build.VERSION.SDK_INT >= 21)
            return resolveColor(context, android.R.attr.colorPrimaryDark, defaultColor);
        else
            return resolveColor(context, R.attr.colorPrimaryDark, defaultColor);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static int getColorAccent(Context context, int defaultColor){
        if(Build.VERSION.SDK_INT >= 21)
            return resolveColor(context, android.R.attr.colorAccent, defaultColor);
        else
            return resolveColor(context, R.attr.colorAccent, defaultColor);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static int getColorControlNormal(Context context, int defaultColor){
        if(Build.VERSION.SDK_INT >= 21)
            return resolveColor(context, android.R.attr.colorControlNormal, defaultColor);
        else
            return resolveColor(context, R.attr.colorControlNormal, defaultColor);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static int getColorControlActivated(Context context, int defaultColor){
        if(Build.VERSION.SDK_INT >= 21)
            return resolveColor(context, android.R.attr.colorControlActivated, defaultColor);
        else
            return resolveColor(context, R.attr.colorControlActivated, defaultColor);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static int getColorControlHighlight(Context context, int defaultColor){
        if(Build.VERSION.SDK_INT >= 21)
            return resolveColor(context, android.R.attr.colorControlHighlight, defaultColor);
        else
            return resolveColor(context, R.attr.colorControlHighlight, defaultColor);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static int getColorButtonNormal(Context context, int defaultColor){
        if(Build.VERSION.SDK_INT >= 21)
            return resolveColor(context, android.R.attr.colorButtonNormal, defaultColor);
        else
            return resolveColor(context, R.attr.colorButtonNormal, defaultColor);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static int getColorSwitchThumbNormal(Context context, int defaultColor){
        // Unlike the other color getters, always uses the library attribute regardless of API
        // level.
        return resolveColor(context, R.attr.colorSwitchThumbNormal, defaultColor);
    }
}
