/*
 * Shows the list of past feedback with pull-to-refresh and an edit mode for selecting and deleting
 * entries. editCheckBox is the single switch for edit mode: a long press checks it, back and
 * edit-back uncheck it, and onCheckedChanged applies the change through setEditMode. Row taps and
 * row checkbox taps both go through onItemClick. In edit mode they toggle selection in
 * HistoryListAdapter and keep the select-all label in step; otherwise they open the complaint
 * fragment. Refresh sends a dispatch to the presenter on creation, on pull and whenever the
 * fragment is shown again, and onRestore reloads the list and stops the spinner.
 */
package com.calbelix.mobileiq.app.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.baoyz.widget.PullRefreshLayout;
import com.calbelix.mobileiq.AppResources;
import com.calbelix.mobileiq.app.activity.FeedBackActivity;
import com.calbelix.mobileiq.app.callback.PlainCallback;
import com.calbelix.mobileiq.app.task.ContentView;
import com.calbelix.mobileiq.app.presenter.CommitSyncPresenter;
import com.calbelix.mobileiq.constants.ComplaintConstants;
import com.calbelix.mobileiq.ui.listview.HistoryListAdapter;

public class FeedbackHistoryFragment extends NoOpAssistFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        CompoundButton.OnCheckedChangeListener, PullRefreshLayout.OnRefreshListener,
        PlainCallback, ComplaintConstants, HistoryListAdapter.CheckBoxClickListener {

    private View rootView;
    private PullRefreshLayout refreshLayout;
    private ListView listView;
    private CheckBox editCheckBox;
    private Button historyBackButton;
    /**
     * Mirrors editCheckBox; every change goes through setEditMode from onCheckedChanged.
     */
    private boolean editMode = false;
     private LinearLayout editLayout;
    private Button selectAllButton;
    /**
     * True while the select-all button reads edit_unselect_all.
     */
    private boolean allSelected = false;
    private Button editBackButton;
    private Button deleteButton;
    private ContentView presenter;

    private HistoryListAdapter listAdapter;

    /**
     * The edit bar is shown only when it is hidden and editMode is true. Every other case clears
     * all selections, resets the select-all label and hides the bar. That includes turning the
     * mode on while the bar is already visible.
     */
    private void setEditMode(boolean editMode) {
        this.editMode = editMode;
        if (editLayout.getVisibility() == View.GONE && editMode) {
            editLayout.setVisibility(View.VISIBLE);
        } else {
            selectAllButton.setText(AppResources.StringRes.edit_select_all);
            listAdapter.selectAll(false);
            allSelected = false;
            editLayout.setVisibility(View.GONE);
        }
        listAdapter.setEditMode(editMode);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Must run before initViews, which attaches this adapter and calls onRefresh on the presenter.
     */
    private void initPresenter() {
        presenter = new CommitSyncPresenter(this);
       
        listAdapter = new HistoryListAdapter(getActivity());
         listAdapter.loadHistory();
    }

    private void initViews() {
        editLayout = (LinearLayout) rootView.findViewById(AppResources.IdRes.edit_lay_id);
        selectAllButton = (Button) rootView.findViewById(AppResources.IdRes.edit_select_all_btn);
        listView = (ListView) rootView.findViewById(AppResources.IdRes.feedback_list);
        refreshLayout = (PullRefreshLayout) rootView
                .findViewById(AppResources.IdRes.swipe_refresh_layout);
        editCheckBox = (CheckBox) rootView.findViewById(AppResources.IdRes.calbelix_feedback_edit);
        historyBackButton = (Button) rootView
                .findViewById(AppResources.IdRes.calbelix_feedback_history_btn_back);
        editBackButton = (Button) rootView.findViewById(AppResources.IdRes.edit_back_btn);
        deleteButton = (Button) rootView.findViewById(AppResources.IdRes.edit_del_btn);

        listView.setAdapter(listAdapter);
        listView.setOnItemLongClickListener(this);
        listView.setOnItemClickListener(this);
        selectAllButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        editBackButton.setOnClickListener(this);
        historyBackButton.setOnClickListener(this);
        listAdapter.setOnCheckBoxClickListener(this);
        refreshLayout.setOnRefreshListener(this);
        editCheckBox.setOnCheckedChangeListener(this);

        // Starts a refresh as soon as the views are bound.
        onRefresh();
    }

    /**
     * HistoryListAdapter.selectedCount is a static count. With nothing selected, only a toast is
     * shown and no dialog opens.
     */
    private void confirmDelete() {
        if (HistoryListAdapter.selectedCount > 0) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setMessage(AppResources.StringRes.feedback_history_del);
            alert.setTitle(AppResources.StringRes.information);
            alert.setPositiveButton(AppResources.StringRes.ok,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (listAdapter != null) {
                                listAdapter.deleteSelected();
                                 listAdapter.loadHistory();
                                listAdapter.notifyDataSetChanged();
                            }
                            // Unchecking the box leaves edit mode through onCheckedChanged, which
                            // clears the selection and hides the edit bar.
                            editCheckBox.setChecked(false);
                        }
                    });
            alert.setNegativeButton(AppResources.StringRes.cancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alert.create().show();
        } else {
            showToast(AppResources.StringRes.feedback_select_nothing);
        }
    }

    @Override
    public void onRefresh() {
         // Sends the code 7 dispatch with no other arguments. It runs on creation, on pull-down
         // and when the fragment becomes visible.
         presenter.dispatch(null, 7,
         null);
    }

    public void showToast(int resId) {
        Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRestore(Bundle bundle) {

        // The list reloads only when the bundle flags a comment sync, and the spinner is stopped
        // in every case.
        if (bundle.getBoolean("key_status_sync_comments", false)) {
             listAdapter.loadHistory();
            listAdapter.notifyDataSetChanged();
        }

        refreshLayout.setRefreshing(false);
    }

    /**
     * In edit mode, back only leaves edit mode; otherwise the host switches to its home fragment.
     */
    public void handleBack() {
        if (editMode) {
            editCheckBox.setChecked(false);// back
        } else {
            FeedBackActivity fbac = (FeedBackActivity) getActivity();
            fbac.switchFragment(this, fbac.getHomeFragment());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        setEditMode(isChecked);
    }

    /**
     * Checkbox taps reuse the row tap path. onItemClick reads only the position, so the null view
     * and 0 id are not used.
     */
    @Override
    public void onClick(int position) {
        // check box
        onItemClick(listView, null, position, 0);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == historyBackButton.getId()) {
            handleBack();
        } else if (id == deleteButton.getId()) {
            confirmDelete();
        } else if (id == editBackButton.getId()) {
            editCheckBox.setChecked(false);
        } else if (id == selectAllButton.getId()) {
            // Toggles all rows and flips the label and allSelected together.
            if (allSelected) {
                ((Button) v).setText(AppResources.StringRes.edit_select_all);
                listAdapter.selectAll(false);
                listAdapter.notifyDataSetChanged();
                allSelected = false;
            } else {
                ((Button) v).setText(AppResources.StringRes.edit_unselect_all);
                listAdapter.selectAll(true);
                listAdapter.notifyDataSetChanged();
                allSelected = true;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.LayoutRes.feedback_history, container, false);
        initPresenter();
        initViews();
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Refreshes each time the fragment becomes visible again.
        if (!hidden) {
            onRefresh();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (editMode) {
            String ftype = listAdapter.getSelectFlag(position);
            // Flag "2" (unselected) and a null flag select the row; every other flag deselects
            // it.
            if (ftype != null && (!ftype.equals("2"))) {
                listAdapter.deselectItem(position);
            } else {
               listAdapter.selectItem(position);
            }
            listAdapter.notifyDataSetChanged();
            // Keeps the select-all label and flag in step after each single-row change.
            if (listAdapter.isAllSelected()) {
                selectAllButton.setText(AppResources.StringRes.edit_unselect_all);
                allSelected = true;
            } else {
                selectAllButton.setText(AppResources.StringRes.edit_select_all);
                allSelected = false;
            }
        } else {
            // Outside edit mode, the row's msgId is stored as an extra on the host activity's
            // intent, and then the host switches to its complaint fragment.
            getActivity().getIntent().putExtra("msgId", listAdapter.getMsgId(position));
            FeedBackActivity fbac = (FeedBackActivity) getActivity();
            fbac.switchFragment(this, fbac.getComplaintFragment());
        }
    }

    /**
     * A long press checks the box to enter edit mode. It returns true to consume the event, so no
     * item click follows, even when already in edit mode.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (!editMode) {
            // edit mode start
            editCheckBox.setChecked(true);
        }
        return true;
    }

}
