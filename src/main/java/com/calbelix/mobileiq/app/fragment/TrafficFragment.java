/*
 * Monitors network traffic: total receive and send speed, mobile, Wi-Fi and total traffic, and a
 * sortable list of apps and processes. onRestore reads flags from incoming bundles. Traffic
 * figures come from the bundle itself, while the app and process lists are read from the
 * ProcessMonitor singleton at that moment. A loading overlay stays visible until the first list
 * update hides it. The sort button goes through onCodeMessage, which builds the sort dialog on
 * first use.
 */
package com.calbelix.mobileiq.app.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbelix.mobileiq.AppResources;
import com.calbelix.mobileiq.app.adapter.AppTrafficMonitorAdapter;
import com.calbelix.mobileiq.app.callback.MarkerCallback;
import com.calbelix.mobileiq.app.task.LoginView;
import com.calbelix.mobileiq.app.presenter.LoginPresenter;
import com.calbelix.mobileiq.constants.TrafficUpdateConstants;
import com.calbelix.model.AppInfo;
import com.calbelix.model.ProcessInfo;
import com.calbelix.model.ProcessMonitor;

import java.util.List;

/**
 * The LoginPresenter is given this fragment as its callback and is kept in presenter.
 */
public class TrafficFragment extends NoOpAssistFragment
        implements View.OnClickListener, MarkerCallback, TrafficUpdateConstants {
    private View rootView;

    private AppTrafficMonitorAdapter appAdapter;

    private TextView receiveSpeedText, sendSpeedText;

    private TextView mobileTrafficText, wifiTrafficText, totalTrafficText;
    private ListView appListView;
    private LoginView presenter;

    private Button sortButton, backButton;
    /**
     * Built lazily by onCodeMessage and reused for every later sort request, so it is created only
     * once.
     */
    private AlertDialog sortDialog;

    /**
     * Must run before initViews, which binds this adapter to the app list.
     */
    private void initAdapter() {
        appAdapter = new AppTrafficMonitorAdapter(getActivity());
    }

    /**
     * Stays visible until refreshList first hides it; no code here shows it again.
     */
    private RelativeLayout loadingLayout = null;

    private void initViews() {
        loadingLayout = (RelativeLayout) rootView.findViewById(AppResources.IdRes.trafficwaitRelLay);
        appListView = (ListView) rootView.findViewById(AppResources.IdRes.app_list);

        receiveSpeedText = (TextView) rootView.findViewById(AppResources.IdRes.recieve_speed_total);
        sendSpeedText = (TextView) rootView.findViewById(AppResources.IdRes.through_speed_total);

        totalTrafficText = (TextView) rootView.findViewById(AppResources.IdRes.total_traffic);
        wifiTrafficText = (TextView) rootView.findViewById(AppResources.IdRes.wifitraffic);
        mobileTrafficText = (TextView) rootView.findViewById(AppResources.IdRes.mobiletraffic);

        sortButton = (Button) rootView.findViewById(AppResources.IdRes.traffic_sort);
        backButton = (Button) rootView.findViewById(AppResources.IdRes.calbelix_btn_back);

        appListView.setAdapter(appAdapter);
        backButton.setOnClickListener(this);
        sortButton.setOnClickListener(this);
    }

    /**
     * Every text field falls back to "-" when its key is missing.
     */
    private void updateTraffic(Bundle data) {

        receiveSpeedText.setText(data.getString("key_on_update_rx", "-"));
        sendSpeedText.setText(data.getString("key_on_update_tx", "-"));

        mobileTrafficText.setText(data.getString("key_on_update_mobile_traffic", "-"));
        wifiTrafficText.setText(data.getString("key_on_update_wifi_traffic", "-"));
        totalTrafficText.setText(data.getString("key_on_update_total_traffic", "-"));
    }

    /**
     * Reads the live process list from ProcessMonitor rather than from the bundle. When that list
     * is null nothing changes, and the loading overlay stays visible.
     */
    private void updateProcessList() {
        List<ProcessInfo> memoryAppList = ProcessMonitor.getInstance().processes;
        if (memoryAppList != null) {
            appAdapter.updateProcessInfo(memoryAppList);
            refreshList();
        }
    }

    /**
     * Same as updateProcessList, but for ProcessMonitor's network app list, fed to the adapter's
     * updateList.
     */
    private void updateAppList() {
        List<AppInfo> memoryAppList = ProcessMonitor.getInstance().networkApps;
        if (memoryAppList != null) {
            appAdapter.updateList(memoryAppList);
            refreshList();
        }
    }

    /**
     * Re-selects the current selection after the redraw so the list keeps its place.
     */
    private void refreshList() {
        loadingLayout.setVisibility(View.GONE);
        appAdapter.notifyDataSetChanged();
        appListView.setSelection(appListView.getSelectedItemPosition());
    }

    /**
     * The order of these labels defines the sort-mode numbers: index 0 is name and index 7 is
     * remote server. That index is what setSortMode receives.
     */
    private void createSortDialog() {
        final String[] items = new String[] {
                getString(AppResources.StringRes.sort_name),
                getString(AppResources.StringRes.sort_recieve),
                getString(AppResources.StringRes.sort_through),
                getString(AppResources.StringRes.sort_recieve_total),
                getString(AppResources.StringRes.sort_through_total),
                getString(AppResources.StringRes.sort_cpu),
                getString(AppResources.StringRes.sort_ram),
                getString(AppResources.StringRes.sort_remote_server), };
        sortDialog = new AlertDialog.Builder(getActivity())
                .setTitle(AppResources.StringRes.sort)
                .setSingleChoiceItems(items, appAdapter.getSortMode(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The selection is saved before re-sorting and restored
                                // afterwards, so the list stays at the same position.
                                final int selectedItemPosition = appListView.getSelectedItemPosition();
                                appAdapter.setSortMode(which);
                                appAdapter.applySortMode();
                                appAdapter.notifyDataSetChanged();
                                appListView.setSelection(selectedItemPosition);

                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(AppResources.StringRes.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();
    }

    @Override
    public void onCodeMessage(int code, String message) {
        // The sort dialog is created on the first call with any code, not just code 0.
        if (sortDialog == null) {
            createSortDialog();
        }
        switch (code) {
            // code 0 opens the sort dialog
            case 0:
                sortDialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * Each flag independently triggers its update; a missing flag reads as false.
     */
    @Override
    public void onRestore(Bundle data) {

        if (data.getBoolean("key_update_traffic_info", false)) {
            updateTraffic(data);
        }

        if (data.getBoolean("key_update_app_list_info", false)) {
            updateAppList();
        }

        if (data.getBoolean("key_update_process_list_info", false)) {
            updateProcessList();
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.IdRes.calbelix_btn_back) {
            getActivity().finish();
        } else if (id == AppResources.IdRes.traffic_sort) {
            // Reuses the code-0 path so the sort dialog opens in one place.
            onCodeMessage(0, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.LayoutRes.app_traffic, container, false);

        // Adapter first, then views, so appListView is bound to an adapter that exists.
        initAdapter();
        initViews();
        presenter = new LoginPresenter(this);

        return rootView;
    }
}
