package com.calbelix.mobileiq.app.custom;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import java.lang.reflect.Method;

/**
 * String EditTextPreference with an optional action before its dialog, a switch to suppress the
 * dialog, and a way to force it open.
 */
public class EditTextStringPreference extends EditTextPreference {

    private boolean suppressDialog = false;
    private boolean dialogAllowed = true;
    private Runnable preDialogAction = null;

    public EditTextStringPreference(Context context) {
        super(context);
    }

    public EditTextStringPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextStringPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EditTextStringPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Trigger the click of this preference; the dialog is then shown without the pre-dialog action.
     * @param parent root of preference
     */
    public void triggerClick(PreferenceScreen parent) {
        // Makes the next showDialog skip the pre-dialog action and suppression. If the lookup or
        // call below fails, the exception is only printed and the flag stays false until the next
        // showDialog.
        dialogAllowed = false;
        Method method = null;
        try {
            // getMethod finds only public methods, including inherited ones.
            method = this.getClass().getMethod("performClick", PreferenceScreen.class);
            method.invoke(this, parent);
        } catch (Exception e) {
            e.printStackTrace();
        }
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
    }

    @Override
    protected void showDialog(Bundle state) {
        if (dialogAllowed) {
            if (preDialogAction != null) {
                preDialogAction.run();
            }

            if (!suppressDialog) {
                super.showDialog(state);
            }
        } else {
            dialogAllowed = true;
            super.showDialog(state);
        }
    }
}
