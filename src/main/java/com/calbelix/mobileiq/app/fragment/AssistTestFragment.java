/*
 * Shows assist-test status: a header with user id, connection state, time and traffic, three
 * result rows, and a list of online tasks under a section header. The ResetPresenter sends bundles
 * to onRestore, and flags in each bundle choose which of the header, result rows or task rows to
 * refresh. onCreateView must call loadItems before initViews, because loadItems creates the
 * adapter that initViews binds to the list. Tapping a task row opens OnlineTaskActivity with that
 * task's fields. Logout and back both end in refresh(), which finishes the activity.
 */
package com.calbelix.mobileiq.app.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calbelix.agent.constants.AgentEnums;
import com.calbelix.diagnosis.Constants;
import com.calbelix.lang.LangPackage;
import com.calbelix.mobileiq.AppResources.IdRes;
import com.calbelix.mobileiq.AppResources.LayoutRes;
import com.calbelix.mobileiq.AppResources.StringRes;
import com.calbelix.mobileiq.app.Dispatcher;
import com.calbelix.mobileiq.app.activity.OnlineTaskActivity;
import com.calbelix.mobileiq.app.callback.ResetCallback;
import com.calbelix.mobileiq.app.task.ToggleView;
import com.calbelix.mobileiq.app.presenter.ResetPresenter;
import com.calbelix.mobileiq.config2.AgentConfig;
import com.calbelix.mobileiq.constants.CommonConstants;
import com.calbelix.mobileiq.core.PrefStore;
import com.calbelix.mobileiq.ui.listview.CustomerListAdapter;
import com.calbelix.mobileiq.ui.listview.ListItem;
import com.calbelix.mobileiq.ui.listview.SectionListItem;
import com.calbelix.mobileiq.ui.listview.OnlineTaskListItem;
import com.calbelix.mobileiq.ui.listview.TitleValueItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssistTestFragment extends Fragment
        implements View.OnClickListener, AdapterView.OnItemClickListener, ResetCallback, CommonConstants {

    private final String TAG = AssistTestFragment.class.getSimpleName();

    /**
     * Created in buildItems rather than at declaration, so it stays null until loadItems has run.
     */
    private CustomerListAdapter adapter = null;

    /**
     * Fixed leading rows: three TitleValueItems at positions 0–2 and the online-task section
     * header at 3. updateTasks puts them back ahead of the task rows on every task update.
     */
    private ArrayList<ListItem> items = new ArrayList<>();
    private ToggleView presenter;

    private View rootView = null;
    private TextView titleText = null;
    private TextView userIdText;
    private Button backButton = null;
    private TextView logoutButton = null;
    private TextView connectStateText = null;
    private TextView usedTimeText = null;
    private TextView upThroughputText = null;
    private TextView downThroughputText = null;
    private ListView listView = null;

    /**
     * Builds the adapter and the fixed rows, then adds those rows once; initViews relies on the
     * adapter existing by then.
     */
    private void loadItems() {

        buildItems();

        adapter.addItems(items);

        Log.i(TAG, TAG + " initializes data finished");
    }

    /**
     * Any key that is missing from the bundle shows "-" in its field.
     */
    private void updateStatus(Bundle data) {
        userIdText.setText(data.getString("key_agent_user_id", "-"));
        connectStateText.setText(data.getString("key_agent_connect_status", "-"));
        usedTimeText.setText(data.getString("key_agent_connected_total_time", "-"));
        upThroughputText.setText(data.getString("key_agent_connected_upload_traffic", "-"));
        downThroughputText.setText(data.getString("key_agent_connected_download_traffic", "-"));

    }

    private void initViews() {
        titleText = (TextView) rootView.findViewById(IdRes.assist_test_title);
        userIdText = (TextView) rootView.findViewById(IdRes.user_id);
        logoutButton = (TextView) rootView.findViewById(IdRes.btn_logout);
        connectStateText = (TextView) rootView.findViewById(IdRes.connect_state);
        usedTimeText = (TextView) rootView.findViewById(IdRes.used_time);
        upThroughputText = (TextView) rootView.findViewById(IdRes.up_througput);
        downThroughputText = (TextView) rootView.findViewById(IdRes.down_througput);

        backButton = (Button) rootView.findViewById(IdRes.calbelix_assist_btn_back);
        listView = (ListView) rootView.findViewById(android.R.id.list);

        backButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);

        // In power-saving mode the base title is followed by the power-saving label in
        // parentheses, giving the form "Title(Label)".
        String title = String.format("%s", getActivity().getResources().getString(StringRes.assist_test));
        AgentEnums.PowerMode powerMode = AgentConfig.getInstance().getEffectiveWorkingMode();
        if (powerMode == AgentEnums.PowerMode.POWERSAVING) {
            title = String.format("%s(%s)", title,
                    getActivity().getResources().getString(StringRes.work_mode_powersaving));
        }
        titleText.setText(title);

        Log.i(TAG, TAG + " initializes views finished");
    }

    /**
     * Reaches rows by position, so it depends on buildItems adding remaining time, report count
     * and last report time in exactly that order. A missing report count shows "0" rather than
     * "-".
     */
    private void updateResults(Bundle data) {

        ((TitleValueItem) adapter.getItem(0)).setValue(data.getString("key_agent_connected_time_left", "-"));
        ((TitleValueItem) adapter.getItem(1)).setValue(data.getString("key_agent_report_count", "0"));
        ((TitleValueItem) adapter.getItem(2)).setValue(data.getString("key_agent_last_report_time", "-"));
    }

    /**
     * Each call appends four rows to items and replaces the adapter; it is only reached through
     * loadItems.
     */
    private void buildItems() {

        LangPackage locale = LangPackage.getInstance();

        adapter = new CustomerListAdapter(getActivity());

        TitleValueItem item = new TitleValueItem();
        item.setTitle(locale.getString("Lang.AppModule.ASSIST_TEST.remainTime"));
        item.setValue("-");
        items.add(item);

        item = new TitleValueItem();
        item.setTitle(locale.getString("Lang.AppModule.ASSIST_TEST.reportCount"));
        item.setValue("-");
        items.add(item);

        item = new TitleValueItem();
        item.setTitle(locale.getString("Lang.AppModule.ASSIST_TEST.lastReportTime"));
        item.setValue("-");
        items.add(item);

        SectionListItem section = new SectionListItem();
        section.setTitle(getString(StringRes.onlineTask));
        items.add(section);
    }

    /**
     * Expects an array of arrays of task objects and flattens them in order. For example,
     * [[a,b],[c]] puts rows a, b and c at list positions 4, 5 and 6.
     */
    private void updateTasks(Bundle data) {

        ArrayList<ListItem> taskItems = new ArrayList<>();
        // A JSONException stops parsing where it occurs, but rows parsed before it are still
        // shown. A missing key_agent_tasks parses as "[]" and leaves no task rows.
        try {
            JSONArray jsonTaskArray = new JSONArray(data.getString("key_agent_tasks", "[]"));

            for (int i = 0; i < jsonTaskArray.length(); i++) {
                JSONArray tasks = jsonTaskArray.getJSONArray(i);
                for (int j = 0; j < tasks.length(); j++) {
                    JSONObject jTask = tasks.getJSONObject(j);
                    OnlineTaskListItem item = new OnlineTaskListItem();
                    // The JSON-to-item mapping is read back by onItemClick: testId goes to
                    // taskType, step to taskId, resourceCount to taskState and reportCount to
                    // taskResult.
                    item.setTypeValue(Constants.getTypeName(jTask.getInt("testType")));
                    item.setNameValue(jTask.getString("name"));
                    item.setTaskType(jTask.getInt("testId"));
                    item.setTaskId(jTask.getInt("step"));
                    item.setTaskState(jTask.getInt("resourceCount"));
                    item.setTaskResult(jTask.getInt("reportCount"));

                    taskItems.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Rebuilds the whole list from the fixed rows plus the new tasks, so earlier task rows are
        // replaced rather than piling up.
        adapter.clear();
        adapter.addItems(items);
        adapter.addItems(taskItems);
        adapter.notifyDataSetChanged();
    }

    /**
     * Created lazily by the first onCodeMessage and reused afterwards; it can be cancelled by the
     * user.
     */
    private ProgressDialog progressDialog = null;

    @Override
    public Object request(int mark, Bundle data) {
        return null;
    }

    /**
     * Finishes the host activity; both the back button and the logout confirmation end here.
     */
    @Override
    public void refresh() {
        getActivity().finish();
    }

    @Override
    public void onCodeMessage(int code, String msg) {
        // Built here on first use, so code 5 arriving first finds a dialog that is not showing and
        // does nothing.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
        }
        switch (code) {
            // 5 hides the progress dialog, 6 shows it with the given message
            case 5:
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                break;
            case 6:
                progressDialog.setMessage(msg);
                progressDialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * Each section refreshes only when its flag is true, so one bundle can update any combination
     * of header, results and tasks.
     */
    @Override
    public void onRestore(Bundle data) {

        if (data.getBoolean("key_update_title_status", false)) {
            updateStatus(data);
        }

        if (data.getBoolean("key_update_result_status", false)) {
            updateResults(data);
        }

        if (data.getBoolean("key_update_task_status", false)) {
            updateTasks(data);
        }
    }

    @Override
    public void dispatch(Dispatcher.EventReceiver sender, int event, Bundle data) {
    }

    @Override
    public void onMessage(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == IdRes.btn_logout) {
            showLogoutDialog();
        } else if (id == IdRes.calbelix_assist_btn_back) {
            refresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.assist_test_fragment, container, false);

        // Order matters: loadItems creates the adapter and rows, then initViews binds that adapter
        // to the list view.
        loadItems();
        initViews();

        presenter = new ResetPresenter(this);
        // Presenter activity follows the intent's boolean extra key_new_action, which is false
        // when it is absent.
        presenter.setActive(getActivity().getIntent().getBooleanExtra("key_new_action", false));

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // the first four rows are the status items and the section header
        if (position > 3) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), OnlineTaskActivity.class);
            // Rows past position 3 come only from updateTasks, so they are OnlineTaskListItems.
            // The extras map back to the JSON names, and taskId is sent as taskExecuteCount.
            OnlineTaskListItem item = (OnlineTaskListItem) adapter.getItem(position);
            intent.putExtra("testId", item.getTaskType());
            intent.putExtra("testName", item.getNameValue());
            intent.putExtra("testType", item.getTypeValue());
            intent.putExtra("taskExecuteCount", item.getTaskId());
            intent.putExtra("resourceCount", item.getTaskState());
            intent.putExtra("reportCount", item.getTaskResult());

            startActivity(intent);
        }
    }

    /**
     * Confirming starts the presenter and then finishes the activity; cancel does nothing beyond
     * closing the dialog.
     */
    private void showLogoutDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(StringRes.information)
                .setMessage(StringRes.logout_tip)
                .setPositiveButton(StringRes.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenter.start();
                        refresh();
                    }
                }).setNegativeButton(StringRes.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create().show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The login-timeout preference is only logged here; nothing else on this screen reacts to
        // it.
        if (PrefStore.getInstance().getBoolean("IsLoginTimeOut", false)) {
            Log.i(TAG, TAG + " Login Timeout");
        }
    }
}
