/*
 * Builds a complaint from the selections in an argument Bundle plus device readings, submits it to
 * the server, and falls back to SMS when the server call returns nothing. Submission starts from
 * restoreState, which posts the Bundle to the main handler; with the default single-worker mode
 * inherited from BasicModel, onMessage and submitComplaint then run on that worker thread. Every
 * outcome is reported to the listener as a numeric code with a Bundle carrying the commit token.
 * Successful server submissions are stored through FeedbackDao, and sendSms splits long text into
 * numbered 130-character parts.
 */
package com.calbelix.mobileiq.app.assisttest;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.util.Log;

import com.calbelix.model.DeviceInfo;
import com.calbelix.mobileiq.animation.NetworkType;
import com.calbelix.mobileiq.app.controller.SettingsController;
import com.calbelix.mobileiq.config2.NetClientSession;
import com.calbelix.mobileiq.constants.ComplaintConstants;
import com.calbelix.mobileiq.core.StringResources;
import com.calbelix.mobileiq.feedback.FeedbackDao;
import com.calbelix.mobileiq.model.Feedback;
import com.calbelix.mobileiq.sdk.MobileIQManager;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplaintSubmitModel extends BasicModel implements SettingsController, ComplaintConstants {
    private String tag = "FeedbackModel";
    private final int retryLimit = 2;
    /**
     * Fallback destination only: sendSms replaces it with the "destinedPhoneNum" config value on
     * every send, and that value becomes the fallback for the next send.
     */
    private String destinationPhone = "10000000000";
    /**
     * Sequence number written into multi-part SMS headers; sendSms resets it to 10 once it passes
     * 90 and then increments, so the values sent run from 11 to 91 and always have two digits.
     */
    private int messageSeq = 10;
    private String smsTag = "SMSTAG";

    /**
     * Builds two payloads from the same input: contentSms, a comma-separated record passed to the
     * server, and contentField, labelled name:value pairs used as the SMS text and as the stored
     * feedback message. The sleeps and the network call block the calling thread, which under
     * BasicModel's worker modes is a pool thread.
     */
    private void submitComplaint(final Bundle args) {
        Bundle results = new Bundle();
        // Copied into the results Bundle passed with every listener callback; a missing token
        // becomes 0.
        final long commitToken = args.getLong("key_commit_token", 0);
        results.putLong("key_commit_token", commitToken);

        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String phoneNum = DeviceInfo.getInstance().getPhoneNumber();
        // An empty or missing phone number is sent as the literal text "null".
        if (phoneNum == "" || phoneNum == null || phoneNum.equals("") || phoneNum.length() == 0) {
            phoneNum = "null";
        }
        String dB = String.valueOf(DeviceInfo.getInstance().getMobileSignalStrength());
        // "-1:-1" marks an unknown location; otherwise longitude comes before latitude.
        String lunitude = "-1:-1";
        if (DeviceInfo.getInstance().getLocation() != null) {
            lunitude = DeviceInfo.getInstance().getLocation().getLongitude() + ":" +
                    DeviceInfo.getInstance().getLocation().getLatitude();
        }
        // Each selection index is sent one-based, so a complaint type index of 0, which is also
        // the default when the key is absent, is written as 1. Field order is date, five
        // selections, signal dBm, cell id, phone, subscriber id, location.
        String contentSms = simpleDateFormat.format(date) + "," +
                (args.getInt("key_complaints_type", 0) + 1) + "," +
                (args.getInt("key_complaints_business_type", 0) + 1) + "," +
                (args.getInt("key_time_slot_type", 0) + 1) + "," +
                (args.getInt("key_problem_occurs_type", 0) + 1) + "," +
                (args.getInt("key_problem_position_type", 0) + 1) + "," +
                dB + "," +
                DeviceInfo.getInstance().getCellId() + "," +
                phoneNum + "," +
                DeviceInfo.getInstance().getSubscriberId() + "," +
                lunitude;

        JSONObject jsonObject = new JSONObject();
        String contentField = "";
        try {
            String complaintsTypeName = args.getString("key_type_name", "");
            // Each label comes from string resources and serves both as the JSON key and as the
            // prefix in contentField, so the SMS text and the JSON carry the same labels.
            String name = StringResources.getString("complaints_type_name");
            contentField += name + ":" + complaintsTypeName;
            jsonObject.put(name, complaintsTypeName);

            complaintsTypeName = args.getString("key_business_type_name", "");
            name = StringResources.getString("complaints_business_type_name");
            contentField += "," + name + ":" + complaintsTypeName;
            jsonObject.put(name, complaintsTypeName);

            complaintsTypeName = args.getString("key_time_slot", "");
            name = StringResources.getString("time_period_name");
            contentField += "," + name + ":" + complaintsTypeName;
            jsonObject.put(name, complaintsTypeName);

            complaintsTypeName = args.getString("key_problem_occurs_type_element_value", "");
            Log.i(tag, "problemOccusTypeElement" + complaintsTypeName);
            name = StringResources.getString("problem_occurs");
            contentField += "," + name + ":" + complaintsTypeName;
            jsonObject.put(name, complaintsTypeName);

            complaintsTypeName = args.getString("key_problem_position_type_element_value", "");
            Log.i(tag, "problemPositionTypeElement" + complaintsTypeName);
            name = StringResources.getString("problem_position");
            contentField += "," + name + ":" + complaintsTypeName;
            jsonObject.put(name, complaintsTypeName);

            // Phone number and user text are added only when present; the diagnosis result is read
            // only inside the user-text branch, so it is dropped whenever there is no user text.
            complaintsTypeName = args.getString("key_phone_num_input");
            if (complaintsTypeName != null) {
                name = StringResources.getString("conplaint_phone_id");
                contentField += "," + name + ":" + complaintsTypeName;
                jsonObject.put(name, complaintsTypeName);
            }
            complaintsTypeName = args.getString("key_user_content_input");
            if (complaintsTypeName != null) {
                Log.i(tag, "problemPositionTypeElement" + complaintsTypeName);
                name = StringResources.getString("problem_userinput");
                contentField += "," + name + ":" + complaintsTypeName;
                jsonObject.put(name, complaintsTypeName);
                complaintsTypeName = args.getString("key_dgns_result");
                if (complaintsTypeName != null) {
                    name = StringResources.getString("diagnosis");
                    contentField += "," + name + ":" + complaintsTypeName;
                    jsonObject.put(name, complaintsTypeName);
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        String typeName = args.getString("key_type_name");
        JSONObject resultObject = null;
        // A null result is treated as the server being unreachable and leads to the SMS path.
        resultObject = NetClientSession.getInstance().submitFeedback(2, typeName, contentSms, jsonObject);
        // SMS fallback counts as enabled when the setting has never been stored.
        boolean isSmsComplaintSetChecked = NetworkType.getBoolean("assistTest", "isSmsComplaintSetChecked", true);
        if (resultObject == null) {//submit by sms

            if (!isSmsComplaintSetChecked) {

                // With the fallback disabled, the listener gets code 5, then code 4 one second
                // later.
                getListener().onSuccess(5, results);
                SystemClock.sleep(1000);
                getListener().onSuccess(4, results);
            } else {
                SystemClock.sleep(1000);
                // Code 1 is reported before sending; the final outcome arrives later from the
                // broadcast receiver as code 3 on RESULT_OK or code 2 otherwise.
                getListener().onSuccess(1, results);
                Log.e(tag, "net can not connect");

                try {
                    String SENT = "SMS_SENT";
                    PendingIntent sentPI = PendingIntent.getBroadcast(MobileIQManager.getContext(), 0,
                            new Intent(SENT), 0);
                    BroadcastReceiver smsSendReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // The receiver removes itself on the first broadcast it gets, so for a
                            // multi-part message only the first result that arrives reaches the
                            // listener.
                            MobileIQManager.getContext().unregisterReceiver(this);
                            switch (getResultCode()) {
                                case Activity.RESULT_OK:
                                    Log.d(tag, "send sms OK");
                                    getListener().onSuccess(3, results);
                                    break;
                                default:
                                    Log.e(tag, "send sms wrong");
                                    getListener().onSuccess(2, results);
                                    break;
                            }

                        }
                    };
                    // Registered before sending so the sent broadcast cannot arrive before a
                    // receiver exists.
                    MobileIQManager.getContext().registerReceiver(smsSendReceiver, new IntentFilter(SENT));
                    try {
                        sendSms(contentField, sentPI);
                    } catch (RuntimeException e) {
                        // If sending throws, no broadcast will come to remove the receiver, so it
                        // is removed here; the rethrown exception reaches the outer catch, which
                        // reports code 2.
                        MobileIQManager.getContext().unregisterReceiver(smsSendReceiver);
                        throw e;
                    }

                } catch (Exception e1) {
                    e1.printStackTrace();

                    getListener().onSuccess(2, results);

                }


            }
        } else {
            // A response without errorCode leaves it at 0 and so counts as success.
            int errorCode = 0;
            //获得errorCode
            try {
                errorCode = resultObject.getInt("errorCode");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //失败
            if (errorCode != 0) {
                // Any nonzero errorCode is reported as code 6 and nothing is stored.
                getListener().onSuccess(6, results);
            } else {
                //成功，将反馈存储在数据库中
                FeedbackDao feedbackDao = new FeedbackDao();
                try {
                    // Only the id of the first element of "results" is kept, stored with
                    // contentField as the message and empty reply fields; a parse failure skips
                    // the insert, but the DAO is still closed and code 3 is still reported.
                    JSONArray jsonArray = resultObject.getJSONArray("results");
                    JSONObject jsonObject2 = jsonArray.getJSONObject(0);
                    String msgId = jsonObject2.getString("id");
                    Feedback feedback = new Feedback();
                    feedback.setMsgId(msgId);
                    feedback.setMessage(contentField);
                    feedback.setSendTime(simpleDateFormat.format(date));
                    feedback.setReply("");
                    feedback.setReplyTime("");
                    feedbackDao.insertMessage(feedback);
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    if (feedbackDao != null) feedbackDao.close();
                }
                getListener().onSuccess(3, results);
            }

        }
    }

    @Override
    protected void onMessage(Message msg) {
        // msg.obj must be the argument Bundle, as posted by restoreState.
        Bundle args = (Bundle) msg.obj;

        submitComplaint(args);
    }

    /**
     * Content of up to 130 characters goes as one text after a fixed prefix; longer content is
     * split into 130-character parts, each prefixed with "+@", the sequence number, the two-digit
     * part count and the two-digit part index. The return value is always true; failures show up
     * as exceptions or through sentPI.
     */
    public boolean sendSms(String content, PendingIntent sentPI) {
        boolean isSmsOk = true;

        if (messageSeq > 90) {
            messageSeq = 10;
        }
        messageSeq++;
        SmsManager smsManager = SmsManager.getDefault();
        if (content.length() <= 130) {
            String message = "+@500101" + content;
            destinationPhone = NetworkType.getString("mobileIqConfig", "destinedPhoneNum", destinationPhone);
            Log.i(smsTag, "send message is" + message);
            smsManager.sendTextMessage(destinationPhone, null, message, sentPI, null);

        } else {
            // Part count is floor((length - 1) / 130) + 1. For example 300 chars give 3 parts of 130,
            // 130 and 40.
            int i = new BigDecimal(content.length() - 1).divideToIntegralValue(new BigDecimal(130)).intValueExact() + 1;
            Log.i(smsTag, "the message is " + content);
            for (int j = 1; j <= i; j++) {
                String message = null;
                if (j == i) {
                    // The last part takes whatever remains, from 1 to 130 characters.
                    message = content.substring(130 * (j - 1), content.length());
                } else {
                    message = content.substring(130 * (j - 1), 130 * j);
                }
                // Example: part 2 of 3 with sequence 11 gets the header "+@110302" ahead of its
                // 130 characters.
                String sNum = i < 10 ? "0" + i : "" + i;
                String sJ = j < 10 ? "0" + j : "" + j;
                message = "+@" + messageSeq + sNum + sJ + message;
                Log.i(smsTag, "message is " + message);
                destinationPhone = NetworkType.getString("mobileIqConfig", "destinedPhoneNum", destinationPhone);
                smsManager.sendTextMessage(destinationPhone, null, message, sentPI, null);
            }

        }
        return isSmsOk;
    }

    @Override
    public void restoreState(Bundle savedState) {
        // Posts the saved Bundle as msg.obj with what 0; BasicModel's handler passes it to the
        // worker thread, which calls onMessage, so the submission runs asynchronously and this
        // method returns at once.
        Message msg = Message.obtain(getMainHandler(), 0, savedState);
        msg.sendToTarget();
    }
}
