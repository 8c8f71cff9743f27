/*
 * An editable preference stored as a long. The dialog accepts digits, and setText parses the text
 * and persists it with persistLong while keeping it as text in currentText. An optional action
 * runs before each dialog request, and the dialog itself can be suppressed.
 */
package com.calbelix.mobileiq.app.custom;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public class EditTextLongPreference extends EditTextPreference {

    private static final String TAG = "EditTextLongPreference";
    /**
     * Holds the value as text; the superclass's own text is never set, because setText here does
     * not call super.
     */
    private String currentText;
    private boolean suppressDialog = false;
    private Runnable preDialogAction = null;

    public EditTextLongPreference(Context context) {
        super(context);
    }

    public EditTextLongPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextLongPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EditTextLongPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Set the action to be performed before the dialog is shown
     * @param action runnable to be called before the dialog is shown.
     */
    public void setPreDialogAction(Runnable action) {
        this.preDialogAction = action;
    }

    /**
     * Set this to true to suppress the dialog
     * @param suppress true: suppress the dialog; false: show it
     */
    public void setSuppressDialog(boolean suppress) {
        this.suppressDialog = suppress;
    }

    @Override
    public boolean callChangeListener(Object newValue) {
        return super.callChangeListener(newValue);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        EditText editText = getEditText();
        editText.setSelectAllOnFocus(true);
        // Number input without sign or decimal flags, so only digits can be entered.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Replaces whatever the superclass put in the field, since the value lives in currentText.
        editText.setText(currentText);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default must be numeric text, or Long.valueOf throws NumberFormatException.
        return Long.valueOf(String.valueOf(a.getText(index)));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, an absent stored value reads as 0; otherwise the default is passed on as
        // text.
        setText(restoreValue ? ""+getPersistedLong(0) : defaultValue.toString());
    }

    /**
     * Persists only when the text differs from currentText. Long.parseLong throws
     * NumberFormatException on empty or non-numeric text, and by then currentText has already been
     * replaced.
     */
    @Override
    public void setText(String text) {
        boolean changed = !TextUtils.equals(currentText, text);
        currentText = text;
        if (changed) {
            persistLong(Long.parseLong(text));
            notifyDependencyChange(shouldDisableDependents());
            notifyChanged();
        }
    }

    @Override
    protected void showDialog(Bundle state) {
        // The action runs even when the dialog is suppressed.
        if (preDialogAction != null) {
            preDialogAction.run();
        }

        if (!suppressDialog) {
            super.showDialog(state);
        }
    }
}
