package com.calbelix.mobileiq.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.TestApp;
import com.calbelix.mobileiq.app.assisttest.ComplaintSubmitModel;
import com.calbelix.mobileiq.app.fragment.FeedbackHistoryFragment;
import com.calbelix.mobileiq.feedback.FeedbackDao;
import com.calbelix.mobileiq.model.Feedback;
import com.calbelix.stubs.ManagementServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

/** The complaint screen as the main grid's tile opens it: form, history, detail. */
@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {
    private ManagementServer server;
    private FeedBackActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void open() {
        activity = Robolectric.buildActivity(FeedBackActivity.class, new Intent().putExtra("connect_enable", true))
                .setup().get();
        // the first frame lays the form out
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Presses OK on the dialog on top and gives its message. */
    private static CharSequence confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return shadowOf(dialog).getMessage();
    }

    /** Runs the main looper until an alert with a result message shows. */
    private static String awaitResult(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20; i++) {
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog)) {
                return shadowOf((AlertDialog) dialog).getMessage().toString();
            }
            Thread.sleep(50);
        }
        return null;
    }

    private void submit(String phone, String text) {
        ((EditText) activity.findViewById(R.id.complaints_phone_num_input)).setText(phone);
        ((EditText) activity.findViewById(R.id.complaints_feedback_user_input)).setText(text);
        click(R.id.btn_commit_complaints_feedback);
    }

    private static List<Feedback> stored() {
        FeedbackDao dao = new FeedbackDao();
        List<Feedback> rows = dao.queryAll();
        dao.close();
        return rows;
    }

    private ListView openHistory() throws InterruptedException {
        click(R.id.calbelix_feedback_btn_history);
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        return (ListView) activity.findViewById(R.id.feedback_list);
    }

    @Test
    public void submitReportsToTheServerAndStoresTheComplaint() throws Exception {
        open();
        // the complaint type row opens its choice dialog; the last entry is "Other"
        ListView form = (ListView) activity.findViewById(R.id.complaints_feedback_list);
        form.performItemClick(form.getChildAt(1), 1, 1);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getChildAt(4), 4, 4);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        submit("13800000000", "slow pages at home");
        assertEquals(activity.getString(R.string.sure_to_commit), confirm());
        assertEquals(activity.getString(R.string.complaints_commit_success), awaitResult(10));

        JSONObject report = server.received("/updateWebFeedback").get(0);
        assertEquals("Other", report.getString("type"));
        assertEquals("slow pages at home", report.getJSONObject("extraData").getString("Description"));
        Feedback row = stored().get(0);
        assertEquals(report.getString("id"), row.getMsgId());
        assertTrue(row.getMessage(), row.getMessage().endsWith("Phone number:13800000000,Description:slow pages at home"));
        assertEquals("", ((EditText) activity.findViewById(R.id.complaints_feedback_user_input)).getText().toString());
    }

    @Test
    public void withTheServerDownTheComplaintGoesBySms() throws Exception {
        open();
        server.stop();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        sms.clearLastSentTextMessageParams();
        submit("", "no signal in the lift");
        // an empty phone number asks first
        assertEquals(activity.getString(R.string.sure_to_phone_empty), confirm());
        for (int i = 0; i < 200 && sms.getLastSentTextMessageParams() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
        // the form's text runs past 130 characters: this is the second of two numbered parts
        assertTrue(sent.getText(), sent.getText().startsWith("+@110202"));
        assertTrue(sent.getText(), sent.getText().endsWith("no signal in the lift"));
        sent.getSentIntent().send(Activity.RESULT_OK);
        assertEquals(activity.getString(R.string.complaints_commit_success), awaitResult(5));
    }

    @Test
    public void historySyncAppliesTheReplyAndTheDetailMarksItRead() throws Exception {
        open();
        submit("13800000000", "slow pages at home");
        confirm();
        awaitResult(10);
        ShadowDialog.getLatestDialog().dismiss();
        ListView list = openHistory();
        assertEquals("0", stored().get(0).getReplyTime());
        long id = server.received("/updateWebFeedback").get(0).getLong("id");
        server.reply(id, "The cell was repaired");
        // what the list's pull does
        ((FeedbackHistoryFragment) activity.getFeedbackFragment()).onRefresh();
        for (int i = 0; i < 100 && stored().get(0).getReply().isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals("The cell was repaired", stored().get(0).getReply());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.iv_feedback_new_reply).getVisibility());

        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        ListView detail = (ListView) activity.getComplaintFragment().getView().findViewById(android.R.id.list);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < detail.getAdapter().getCount(); i++) {
            View row = detail.getAdapter().getView(i, null, detail);
            TextView value = (TextView) row.findViewById(R.id.list_item_value);
            if (value != null) shown.add(value.getText().toString());
        }
        assertTrue(shown.toString(), shown.contains("The cell was repaired"));
        assertEquals("1", stored().get(0).getHasRead());
    }

    @Test
    public void editModeDeletesOnlyTheSelectedRows() throws Exception {
        FeedbackDao dao = new FeedbackDao();
        for (int i = 1; i <= 3; i++) {
            Feedback feedback = new Feedback();
            feedback.setMsgId("4" + i);
            feedback.setMessage("Complaint type:Other,Service:Other service,Duration:1 hour");
            feedback.setSendTime("2024-05-0" + i + " 10:00:00");
            feedback.setReply("");
            feedback.setReplyTime("0");
            dao.insertMessage(feedback);
        }
        dao.close();
        open();
        ListView list = openHistory();
        assertEquals(3, list.getCount());

        // a long press enters edit mode, a tap selects the row (newest first: 43, 42, 41)
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper();
        // each row keeps its texts beside its check box
        assertTrue(list.getChildAt(1).findViewById(R.id.edit_item_btn_id).isShown());
        assertTrue(list.getChildAt(1).findViewById(R.id.history_send_time_id).isShown());
        list.performItemClick(list.getChildAt(1), 1, 1);
        click(R.id.edit_del_btn);
        assertEquals(activity.getString(R.string.feedback_history_del), confirm());
        ShadowLooper.idleMainLooper();

        List<String> left = new ArrayList<String>();
        for (Feedback feedback : stored()) left.add(feedback.getMsgId());
        assertEquals("[43, 41]", left.toString());
        assertEquals(2, list.getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.edit_lay_id).getVisibility());
    }

    @Test
    public void smsOfAnExactMultipleOf130GoesWithoutAnEmptyPart() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 260; i++) b.append((char) ('a' + i % 26));
        String text = b.toString();
        new ComplaintSubmitModel().sendSms(text, null);
        // the sequence starts at 10 and is incremented before the first part
        assertEquals("+@110202" + text.substring(130), shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void theChosenOccurrenceAndPositionSegmentsAreSentAsTheirIndexes() throws Exception {
        open();
        ListView form = (ListView) activity.findViewById(R.id.complaints_feedback_list);
        form.getChildAt(4).findViewById(R.id.radio_segment_3).performClick();
        form.getChildAt(5).findViewById(R.id.radio_segment_2).performClick();
        submit("13800000000", "slow pages at home");
        confirm();
        assertEquals(activity.getString(R.string.complaints_commit_success), awaitResult(10));
        // the fifth and sixth fields of the description are the occurrence and the position, counted from 1
        String[] fields = server.received("/updateWebFeedback").get(0).getString("description").split(",");
        assertEquals("3", fields[4]);
        assertEquals("2", fields[5]);
    }
}
