/*
 * Read-only list of one online test task. The test name becomes the section header, and five
 * title/value rows come from the launching intent's extras. The back button finishes the screen,
 * and the activity stays in the application's activity list between onCreate and onDestroy.
 */
package com.calbelix.mobileiq.app.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.calbelix.mobileiq.AppResources;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.ui.listview.CustomerListAdapter;
import com.calbelix.mobileiq.ui.listview.ListItem;
import com.calbelix.mobileiq.ui.listview.TitleValueItem;

import java.util.ArrayList;

public class OnlineTaskActivity extends ListActivity {

    private Button backButton = null;

    /**
     * Fills the list with the task details passed in the intent extras.
     */
    private void initTaskList(Intent intent) {
        CustomerListAdapter adapter = new CustomerListAdapter(OnlineTaskActivity.this);

        // The header text is the "testName" string extra as passed, with no default applied.
        adapter.addSection(intent.getStringExtra("testName"));

        ArrayList<ListItem> listItem = new ArrayList<ListItem>();
        TitleValueItem item1 = new TitleValueItem();
        item1.setTitle(getString(AppResources.StringRes.test_type));
        // String extra with no default, so a missing "testType" leaves the value null.
        item1.setValue(intent.getStringExtra("testType"));
        listItem.add(item1);

        TitleValueItem item2 = new TitleValueItem();
        item2.setTitle(getString(AppResources.StringRes.test_id));
        // Integer extras default to 0, so a missing count shows "0" instead of failing.
        item2.setValue("" + intent.getIntExtra("testId", 0));
        listItem.add(item2);

        TitleValueItem item3 = new TitleValueItem();
        item3.setTitle(getString(AppResources.StringRes.number_of_links));
        item3.setValue("" + intent.getIntExtra("resourceCount", 0));
        listItem.add(item3);

        TitleValueItem item4 = new TitleValueItem();
        item4.setTitle(getString(AppResources.StringRes.report_Count));
        item4.setValue("" + intent.getIntExtra("reportCount", 0));
        listItem.add(item4);

        TitleValueItem item5 = new TitleValueItem();
        item5.setTitle(getString(AppResources.StringRes.execute_Count));
        item5.setValue("" + intent.getIntExtra("taskExecuteCount", 0));
        listItem.add(item5);

        adapter.addItems(listItem);
        this.setListAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.online_task);
        Intent intent = getIntent();
        backButton = (Button) findViewById(AppResources.IdRes.calbelix_online_task_btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });
        // Built from getIntent once at creation; a later intent delivered to this activity does
        // not refresh the list.
        initTaskList(intent);

        MobileIQApplication.getInstance().activities.add(this);

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MobileIQApplication.getInstance().activities.remove(this);
    }

}
