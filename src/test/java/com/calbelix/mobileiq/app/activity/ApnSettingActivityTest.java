package com.calbelix.mobileiq.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.TestApp;
import com.calbelix.mobileiq.app.adapter.ApnSettingAdapter;
import com.calbelix.mobileiq.model.NetworkItem;
import com.calbelix.stubs.AppStart;
import com.calbelix.stubs.ManagementServer;
import com.calbelix.stubs.TelephonyProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ApnSettingActivityTest {

    /** The preferred APN's first row once the model has listed it (as normal or not), or the last one seen. */
    private static NetworkItem nameRow(ListView list, boolean normal) throws InterruptedException {
        ApnSettingAdapter rows = (ApnSettingAdapter) list.getAdapter();
        for (int i = 0; i < 100 && (rows.getItems().isEmpty() || rows.getItems().get(0).isNormal() != normal); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return rows.getItems().get(0);
    }

    @Test
    public void listsTheApnsAndFixesThemShowingTheResult() throws Exception {
        ManagementServer server = TestApp.start();
        try {
            // A China Mobile SIM whose preferred APN lacks the "default" type.
            Application app = RuntimeEnvironment.getApplication();
            AppStart.chinaMobileSim(app);

            ActivityController<ApnSettingActivity> screen = Robolectric.buildActivity(ApnSettingActivity.class).setup();
            ApnSettingActivity activity = screen.get();
            ListView preferred = (ListView) activity.findViewById(R.id.apn_default_info_list);
            ListView current = (ListView) activity.findViewById(R.id.apn_info_list);
            NetworkItem name = nameRow(preferred, false);
            assertEquals("China Mobile", name.getSubtitle());
            assertFalse(name.isNormal());

            activity.findViewById(R.id.apn_setting_button).performClick();
            assertTrue(nameRow(preferred, true).isNormal());
            Cursor row = app.getContentResolver().query(TelephonyProvider.PREFER_APN, null, null, null, null);
            assertTrue(row.moveToFirst());
            assertEquals("supl,default", row.getString(row.getColumnIndex("type")));
            // its result shows; the current list holds the one APN's five rows, also after a pause
            assertEquals("APN fixed", ShadowToast.getTextOfLatestToast());
            assertEquals(5, current.getAdapter().getCount());
            screen.pause().resume();
            ShadowLooper.idleMainLooper();
            assertEquals(5, current.getAdapter().getCount());
        } finally {
            server.stop();
        }
    }

    @Test
    public void fixesAUnicomWapApnWithUnicomsOperatorCode() throws Exception {
        ManagementServer server = TestApp.start();
        try {
            // the China Mobile SIM's APN made China Unicom's uniwap, still without "default"
            Application app = RuntimeEnvironment.getApplication();
            AppStart.chinaMobileSim(app);
            shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator("46001");
            ContentValues unicom = new ContentValues();
            unicom.put("name", "China Unicom");
            unicom.put("apn", "uniwap");
            unicom.put("mnc", "01");
            unicom.put("numeric", "46001");
            app.getContentResolver().update(TelephonyProvider.CARRIERS, unicom, null, null);

            ApnSettingActivity activity = Robolectric.buildActivity(ApnSettingActivity.class).setup().get();
            ListView preferred = (ListView) activity.findViewById(R.id.apn_default_info_list);
            assertFalse(nameRow(preferred, false).isNormal());
            activity.findViewById(R.id.apn_setting_button).performClick();
            assertTrue(nameRow(preferred, true).isNormal());
            Cursor row = app.getContentResolver().query(TelephonyProvider.PREFER_APN, null, null, null, null);
            assertTrue(row.moveToFirst());
            assertEquals("46001", row.getString(row.getColumnIndex("numeric")));
        } finally {
            server.stop();
        }
    }
}
