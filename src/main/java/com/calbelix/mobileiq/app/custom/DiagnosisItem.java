/*
 * A diagnosis list row that inflates its own layout and shows a name, a detail line, and either a
 * status icon or a progress spinner. setStatus moves the row among four states: waiting, checking,
 * normal and abnormal. setState sets only the normal or abnormal icon and text, and setImageState
 * can hide the icon. The setters guard on null views, so on a row built with the four-argument
 * constructor, which inflates nothing, they do nothing.
 */
package com.calbelix.mobileiq.app.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calbelix.mobileiq.AppResources;

public class DiagnosisItem extends LinearLayout {

    /**
     * The LinearLayout is root of all views in this group.
     */
    private LinearLayout root = null;
    private ImageView statusImage = null;
    private TextView nameText = null;
    private TextView detailText = null;
    private ProgressBar progressBar = null;

    /**
     * Codes run consecutively from 1 to 4; setStatus ignores any other value.
     */
    public static final int STATUS_WAIT_CHECK = 1;
    public static final int STATUS_CHECKING = STATUS_WAIT_CHECK + 1;
    public static final int STATUS_NORMAL = STATUS_CHECKING + 1;
    public static final int STATUS_ABNORMAL = STATUS_NORMAL + 1;

    /**
     * Inflates no layout and ignores its extra arguments, leaving every child view null.
     */
    public DiagnosisItem(Context context, int resIdTitle, int resDrawableIcon, int resIntIcon) {
        super(context);

    }

    public DiagnosisItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // inflate with this as parent attaches the layout here and returns this, so root is the
        // item itself.
        root = (LinearLayout) LayoutInflater.from(context).inflate(
                AppResources.LayoutRes.diagnosis_list_item, this);

        statusImage = (ImageView) root.findViewById(AppResources.IdRes.itemStatusImage);
        nameText = (TextView) root.findViewById(AppResources.IdRes.itemNameText);
        detailText = (TextView) root.findViewById(AppResources.IdRes.dgItemDetailText);
        progressBar = (ProgressBar) root.findViewById(AppResources.IdRes.itemProgressBar);
    }

    public void setDetailInfo(String info) {
        if (detailText != null) {
            detailText.setText(info);
        }
    }

    public void setDetailInfoColor(int color) {
        if (detailText != null) {
            detailText.setTextColor(color);
        }
    }

    /**
     * Only hides: false makes the icon INVISIBLE, keeping its space, and true changes nothing.
     * setState or setStatus show it again.
     */
    public void setImageState(boolean visible) {
        if (!visible) {
            if (statusImage != null) {
                statusImage.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Matches the normal and abnormal cases of setStatus but leaves the progress bar as it is.
     * detailText has no null check of its own, so it must exist whenever statusImage does.
     */
    public void setState(boolean isNormal){
        if(isNormal){
            if (statusImage != null) {
                statusImage.setVisibility(View.VISIBLE);
                statusImage.setImageResource(AppResources.DrawableRes.icon_narmal);
                detailText.setText(AppResources.StringRes.dgns_normal);
            }
        }else{
            if (statusImage != null) {
                statusImage.setVisibility(View.VISIBLE);
                statusImage.setImageResource(AppResources.DrawableRes.icon_innormal);
                detailText.setText(AppResources.StringRes.unnormal);
            }
        }
    }

    public void setStatus(int status) {
        switch (status) {
            // Waiting keeps the icon visible but clears its bitmap, so its space stays reserved.
            case STATUS_WAIT_CHECK:
                if (statusImage != null) {
                    statusImage.setVisibility(View.VISIBLE);
                    statusImage.setImageBitmap(null);
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if (detailText != null) {
                    detailText.setText(AppResources.StringRes.dgns_wait_check);
                }
                break;
            // Checking swaps the icon for the spinner and leaves the detail text unchanged.
            case STATUS_CHECKING:
                if (statusImage != null) {
                    statusImage.setVisibility(View.GONE);
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                break;
            case STATUS_NORMAL:
                if (statusImage != null) {
                    statusImage.setVisibility(View.VISIBLE);
                    statusImage.setImageResource(AppResources.DrawableRes.icon_narmal);
                    detailText.setText(AppResources.StringRes.dgns_normal);
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                break;
            case STATUS_ABNORMAL:
                if (statusImage != null) {
                    statusImage.setVisibility(View.VISIBLE);
                    statusImage.setImageResource(AppResources.DrawableRes.icon_innormal);
                    detailText.setText(AppResources.StringRes.unnormal);
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                break;
        }
    }

    public void setTitle(String title){
        if (nameText != null) {
            nameText.setText(title);
        }
    }
}
