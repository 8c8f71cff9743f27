/*
 * Renders test results in a RecyclerView, one row per TestResultItem. A category header appears
 * only where the level changes, and a divider closes each category before a different level
 * starts. setItems copies the list and orders it by code, then subCode. removeDuplicateTests keeps
 * only the first level-1 item, retitles it and sets every remaining item's content to "-". Each
 * view holder reads the adapter's shared items list by position, so header and divider visibility
 * depend on the neighbouring items.
 */
package com.calbelix.mobileiq.app.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbelix.mobileiq.AppResources;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.core.StringResources;
import com.calbelix.mobileiq.model.TestResultItem;
import com.calbelix.mobileiq.sdk.MobileIQManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProfessionalTestResultAdapter extends RecyclerView.Adapter {

    private List<TestResultItem> items = new ArrayList<>();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the application context with no parent view.
        View view = View.inflate(MobileIQApplication.getInstance(), AppResources.LayoutRes.professional_test__detail_list_item, null);
        ResultViewHolder viewHolder = new ResultViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ResultViewHolder) holder).bindData(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }



    public void removeDuplicateTests() {
        boolean isFirst = false;
        // Removing with i-- lets the element that shifts into slot i be checked next; levels [1,
        // 2, 1, 1] end as [1, 2]. Neither this method nor setItems calls notifyDataSetChanged.
        for (int i = 0; i < items.size(); ++i) {
            TestResultItem item = items.get(i);
            if(item.level == 1) {
                if(isFirst){
                    items.remove(i--);
                    continue;
                }else {
                    isFirst = true;
                    // The kept item's title is rebuilt by the agent from -1L and the item's key.
                    item.title = MobileIQManager.agent.formatIndexValue(-1L, item.key);
                }
            }
            // Applies to every kept item, including those whose level is not 1.
            item.content = "-";
        }
    }

    public void setItems(List<TestResultItem> list) {
        // Copies the entries into the adapter's own list, so later changes to the caller's list do
        // not affect the rows.
        items.clear();
        items.addAll(list);

        Collections.sort(items, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                TestResultItem left = (TestResultItem) o1;
                TestResultItem right = (TestResultItem) o2;

                // Sorts by code in ascending order, then by subCode; for (2,5) and (2,3) the codes
                // tie and 5 - 3 = 2 is positive, so (2,3) sorts first.
                int code = left.code - right.code;
                if(code == 0){
                    return left.subCode - right.subCode;
                } else {
                    return code;
                }
            }
        });
    }

    class ResultViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        LinearLayout categoryLayout;
        TextView categoryTitle;
        TextView sectionTitle;
        TextView sectionResult;
        View categoryDivider;

        public ResultViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            bindViews();
        }

        void bindViews() {
            categoryLayout = (LinearLayout) rootView.findViewById(AppResources.IdRes.category_layout);
            categoryTitle = (TextView) rootView.findViewById(AppResources.IdRes.category_title);
            sectionTitle = (TextView) rootView.findViewById(AppResources.IdRes.section_title);
            sectionResult = (TextView) rootView.findViewById(AppResources.IdRes.section_result);
            categoryDivider = rootView.findViewById(AppResources.IdRes.category_divider);
        }

        void bindData(int position){
            TestResultItem item = items.get(position);
            // Levels [1, 1, 2] show headers at positions 0 and 2 only.
            if(position == 0 || item.level != items.get(position - 1).level) {
                categoryLayout.setVisibility(View.VISIBLE);
            } else {
                categoryLayout.setVisibility(View.GONE);
            }

            // The divider shows on the last row of a category that is followed by a different
            // level; with levels [1, 1, 2] it shows only at position 1.
            if(position == items.size() - 1 || item.level == items.get(position + 1).level) {
                categoryDivider.setVisibility(View.GONE);
            } else {
                categoryDivider.setVisibility(View.VISIBLE);
            }

            // Header text is set even when the header is hidden, and is looked up through the
            // item's header key.
            categoryTitle.setText(StringResources.getString(item.getHeaderKey()));
            sectionTitle.setText(item.title);
            sectionResult.setText(item.content);
        }
    }
}
