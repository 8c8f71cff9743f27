/*
 * Shows one feedback record as a sectioned list: the reply section first, then the sent message
 * split into labelled rows. The record is read by msgId from the activity intent through
 * FeedbackDao, which also marks it read. Loading and display run in onStart and whenever the
 * fragment is shown again, and both the data map and the adapter are cleared on stop or hide. The
 * back button asks FeedBackActivity to switch back to its list fragment.
 */
package com.calbelix.mobileiq.app.fragment;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calbelix.mobileiq.AppResources;
import com.calbelix.mobileiq.app.activity.FeedBackActivity;
import com.calbelix.mobileiq.feedback.FeedbackDao;
import com.calbelix.mobileiq.model.Feedback;
import com.calbelix.mobileiq.ui.listview.CustomerListAdapter;
import com.calbelix.mobileiq.ui.listview.ListItem;
import com.calbelix.mobileiq.ui.listview.TitleValueItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FeedbackDetailFragment extends ListFragment {

    private String TAG = "FeedbackDetailFragment";

    private View rootView;

    private View backButton;

    private String msgId;

    /**
     * Built by loadFeedback; showDetail reads it, so loading must come first.
     */
    private Map<String, String> detailData = null;

    private CustomerListAdapter listAdapter = null;

    public FeedbackDetailFragment() {

    }

    private void initViews() {
        listAdapter = new CustomerListAdapter(getActivity());
        backButton = rootView.findViewById(AppResources.IdRes.calbelix_btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                backToList();
            }
        });
    }

    /**
     * Reading the record also writes it back with hasRead set to "1", so opening the detail marks
     * the record read.
     */
    private void loadFeedback() {
        // 获取上一个fragment传递过来的数据，即反馈回来的的那条数据的_id
        msgId = getActivity().getIntent().getStringExtra("msgId");
        // 查询此条数据
        FeedbackDao feedbackDao = new FeedbackDao();
        Feedback feedback = feedbackDao.queryByMsgId(msgId);
        detailData = new HashMap<String, String>();
        detailData.put("sendTime", feedback.getSendTime());
        detailData.put("replyTime", feedback.getReplyTime());
        detailData.put("message", feedback.getMessage());
        detailData.put("replyContent", feedback.getReply());
        // 把这条信息的是否已读，状态改为已读
        feedback.setHasRead("1");
        feedbackDao.updateByMsgId(msgId, feedback);
        feedbackDao.close();
    }

    private void showDetail() {
        // 展示回复信息
        listAdapter.clear();
        listAdapter.addSection(getString(AppResources.StringRes.feedback_history_reply));
        ArrayList<ListItem> replyList = new ArrayList<>();
        String replyTime = detailData.get("replyTime").toString();
        // 回复时间
        TitleValueItem rtvi = new TitleValueItem();
        rtvi.setTitle(getString(AppResources.StringRes.feedback_reply_time));
        rtvi.setValue(replyTime);
        replyList.add(rtvi);
        // The reply content row is added only when the reply time is not the string "0".
        if (!(replyTime.equals("0"))) {
            // 回复内容
            TitleValueItem rti = new TitleValueItem();
            rti.setLayoutType(1);
            rti.setTitle(getString(AppResources.StringRes.feedback_reply_content) + ": ");
            rti.setValue(detailData.get("replyContent").toString());
            replyList.add(rti);
        }
        listAdapter.addItems(replyList);
        // 展示反馈信息
        listAdapter.addSection(getString(AppResources.StringRes.feedback_content));
        ArrayList<ListItem> messageList = new ArrayList<>();
        // 反馈时间
        TitleValueItem mtvi = new TitleValueItem();
        mtvi.setTitle(getString(AppResources.StringRes.feedback_send_time));
        mtvi.setValue(detailData.get("sendTime").toString());
        messageList.add(mtvi);
        // 反馈内容
        String message = detailData.get("message").toString();
        // The message is parsed as comma-separated title:value pairs; for example, "A:1,B:2" gives
        // rows A/1 and B/2. A pair whose title equals the user-input label gets layout type 1 and
        // a trailing ": ". Text after a second colon in a pair is dropped.
        String[] messages = message.split(",");
        for (int i = 0; i < messages.length; i++) {
            String[] detail = messages[i].toString().split(":");
            if (detail.length >= 2) {
                String detailTitle = detail[0].toString();
                if (detailTitle.equals(getString(AppResources.StringRes.problem_userinput))) {
                    TitleValueItem item = new TitleValueItem();
                    item.setLayoutType(1);
                    item.setTitle(detail[0].toString() + ": ");
                    item.setValue(detail[1].toString());
                    messageList.add(item);
                } else {
                    TitleValueItem item = new TitleValueItem();
                    item.setTitle(detail[0].toString());
                    item.setValue(detail[1].toString());
                    messageList.add(item);
                }

            } else if (detail.length == 1) {
                String data = detail[0].toString();
                if (data.equals(getString(AppResources.StringRes.problem_userinput))) {
                    TitleValueItem item = new TitleValueItem();
                    item.setLayoutType(1);
                    item.setTitle(detail[0].toString() + ": ");
                    messageList.add(item);
                } else {
                    if (data.equals(getString(AppResources.StringRes.conplaint_phone_id))) {
                        TitleValueItem item = new TitleValueItem();
                        item.setTitle(detail[0].toString() + ": ");
                        messageList.add(item);
                    }
                }
            }
        }
        listAdapter.addItems(messageList);
        setListAdapter(listAdapter);
    }

    /**
     * 返回到列表界面
     */
    public void backToList() {
        FeedBackActivity feedbackActivty = (FeedBackActivity) getActivity();
        feedbackActivty.switchFragment(FeedbackDetailFragment.this,
                feedbackActivty.getFeedbackFragment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.LayoutRes.feedback_detail, container, false);
        initViews();
        return rootView;
    }

    /**
     * Fragments switched by hide and show do not get onStart again, so the reload happens here
     * when the fragment is shown.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if(hidden) {
            detailData.clear();
            listAdapter.clear();
        } else {
            loadFeedback();
            showDetail();
        }
    }

    @Override
    public void onStart() {
        loadFeedback();
        showDetail();
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        detailData.clear();
        listAdapter.clear();
    }

}
