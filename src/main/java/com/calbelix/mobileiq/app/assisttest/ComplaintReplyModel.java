package com.calbelix.mobileiq.app.assisttest;

import android.os.Bundle;
import android.os.Message;

import com.calbelix.mobileiq.app.Dispatcher;
import com.calbelix.mobileiq.app.controller.StateHolder;
import com.calbelix.mobileiq.config2.NetClientSession;
import com.calbelix.mobileiq.constants.ComplaintConstants;
import com.calbelix.mobileiq.feedback.FeedbackDao;
import com.calbelix.mobileiq.model.Feedback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only what 7 is handled. It refreshes the stored replies on a worker thread and reports 7 to the
 * receiver.
 */
public class ComplaintReplyModel extends BasicModel implements StateHolder, ComplaintConstants {

    /**
     * Outcomes: onCancel(7) for a null response, a nonzero errorCode or a malformed row.
     * onProgress(7) only after all rows are written.
     */
    private void fetchReplies(Bundle args) {
        String ids = "";
        // Locking on the class object serializes database access across all instances of this
        // model.
        synchronized (ComplaintReplyModel.class) {
            FeedbackDao feedbackDao = new FeedbackDao();
            List<Feedback> feedbacks = feedbackDao.queryAll();
            for (Feedback f : feedbacks) {
                // Ids are joined with a trailing comma, e.g. ids 12 and 15 give "12,15,". With no
                // stored feedback the string stays empty.
                ids += f.getMsgId() + ",";
            }
            feedbackDao.close();
        }
        JSONObject json = NetClientSession.getInstance().getWebFeedbackList(ids);
        if (json == null) {
            getListener().onCancel(7, args);
        } else {
            int errorCode = 0;
            // A missing errorCode leaves 0, which is treated as success.
            try {
                errorCode = json.getInt("errorCode");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (errorCode != 0) {
                getListener().onCancel(7, args);
            } else {
                synchronized (ComplaintReplyModel.class) {
                    FeedbackDao feedbackDao = new FeedbackDao();
                    try {
                        JSONArray jsonArray = json.getJSONArray("rows");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String msgid = jsonArray.getJSONObject(i).getString("id");
                            String reply = jsonArray.getJSONObject(i).getString("replyDescription");
                            String setReplyTime = jsonArray.getJSONObject(i).getString("replyTime");
                            long replyTimeLong = Long.parseLong(setReplyTime);
                            replyTimeLong /= 1000l;//将时间戳转换为时间
                            // After the division, a result of 0 or less keeps the raw string. For
                            // example "999" becomes 0 and is stored as "999".
                            if (replyTimeLong > 0) {
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Date date = new Date(replyTimeLong);
                                setReplyTime = format.format(date);
                            }
                            Feedback feedback = feedbackDao.queryByMsgId(msgid);
                            if (feedback != null) {
                                // 将该记录的回复结果写入本地数据库，回复时间变化时设置为未读
                                String replyTime = setReplyTime;
                                String oldReplyTime = feedback.getReplyTime();
                                feedback.setReplyTime(replyTime);
                                feedback.setReply(reply);
                                String hasRead = "0";
                                // The row stays read ("1") only when the reply time is unchanged
                                // and it was already read. Any new time marks it unread ("0").
                                if (replyTime.equals(oldReplyTime) && "1".equals(feedback.getHasRead()))
                                    hasRead = "1";
                                feedback.setHasRead(hasRead);
                            }
                            if (feedback != null) feedbackDao.updateByMsgId(msgid, feedback);
                        }
                    } catch (JSONException e) {
                        // Rows already written before the bad row stay updated. The finally block
                        // still closes the DAO.
                        getListener().onCancel(7, args);
                        return;
                    } finally {
                        if (feedbackDao != null) feedbackDao.close();
                    }
                }
                getListener().onProgress(7, args);
            }
        }
    }

    @Override
    protected void onMessage(Message msg) {
        switch (msg.what) {
            /*
             * fetch reply
			 */
            case 7: {
                fetchReplies((Bundle) msg.obj);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void dispatch(Dispatcher.EventReceiver listener, int what, Bundle args) {
        Message msg;
        switch (what) {
            case 7: {
                // Only what 7 is queued. Other codes are ignored, and results go to the receiver
                // from setReceiver.
                msg = Message.obtain(getMainHandler(), 7, args);
                msg.sendToTarget();
                break;
            }
            default:
                break;
        }
    }


}
