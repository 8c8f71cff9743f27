package com.calbelix.mobileiq.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.TestApp;
import com.calbelix.stubs.ManagementServer;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfessionalTestActivityTest {

    private ProfessionalTestActivity activity;

    /** "title: value" of each row of the HTTP page, as its list binds them. */
    private List<String> httpRows() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.professional_test_result);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            View row = holder.itemView;
            rows.add(((TextView) row.findViewById(R.id.section_title)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.section_result)).getText());
        }
        return rows;
    }

    private String pressAndAwaitToast(int id, int seconds) throws InterruptedException {
        int shown = ShadowToast.shownToastCount();
        activity.findViewById(id).performClick();
        for (int i = 0; i < seconds * 10 && ShadowToast.shownToastCount() == shown; i++) {
            TestApp.settle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void runsTheHttpTestToTheSiteReportsItAndExportsItsRows() throws Exception {
        ManagementServer server = TestApp.start();
        try {
            TestApp.connect();
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            activity = Robolectric.buildActivity(ProfessionalTestActivity.class).setup().get();
            TestApp.settle();
            EditText site = (EditText) activity.findViewById(R.id.et_destination_site);
            String address = site.getText().toString();
            assertTrue(address, address.startsWith("127.0.0.1:"));
            assertTrue(httpRows().contains("Resolve time: -"));

            // An empty site starts nothing, and there is nothing to export yet.
            site.setText("");
            activity.findViewById(R.id.btn_test_control).performClick();
            TestApp.settle();
            assertEquals(View.GONE, activity.findViewById(R.id.tv_viewpager_cover).getVisibility());
            assertEquals(activity.getString(R.string.export_no_data), pressAndAwaitToast(R.id.calbelix_btn_other, 5));

            site.setText(address);
            assertEquals(activity.getString(R.string.professional_test_completed), pressAndAwaitToast(R.id.btn_test_control, 30));
            List<String> rows = httpRows();
            assertEquals(6, rows.size());
            assertTrue(rows.get(0), rows.get(0).matches("Resolve time: [\\d.]+ ms"));
            assertTrue(rows.contains("Error code: None"));
            assertEquals(1, server.received("/reportWebTestResult").size());
            assertEquals(address, server.received("/reportWebTestResult").get(0).getString("destName"));

            Matcher path = Pattern.compile("\t(\\S+)").matcher(pressAndAwaitToast(R.id.calbelix_btn_other, 10));
            assertTrue(path.find());
            File file = new File(path.group(1));
            assertEquals(rows, Files.readAllLines(file.toPath(), Charset.forName("GBK")));
            file.delete();
        } finally {
            server.stop();
        }
    }
}
