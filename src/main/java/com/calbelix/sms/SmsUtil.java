/*
 * Sends an SMS to a fixed default number or a given one, prefixing the text with a header. A
 * message of up to 130 characters goes out as one SMS behind a fixed prefix. A longer one is cut
 * into 130-character parts, each tagged with a rolling counter, the part count and the part
 * number, all as decimal digits. Each call advances the counter held by the instance, whichever
 * branch it takes.
 */
package com.calbelix.sms;

import android.app.PendingIntent;
import android.telephony.SmsManager;
import android.util.Log;

public class SmsUtil {
    private final String TAG = "SMSUtil";
    private static SmsUtil instance = new SmsUtil();
    private String phoneNumber = "13900000000";
    /**
     * Rolling id for multi-part sends. It starts at 10 and stays within 11 to 91 once incremented.
     */
    private int counter = 10;
    private String smsTag = "SMSTAG";

    public SmsUtil() {
    }

    public static SmsUtil getInstance() {
        return instance;
    }

    public boolean send(String message, PendingIntent sentPI) throws SmsException {
        return sendMessage(phoneNumber, message, sentPI);
    }


    /**
     * Throws SmsException when the number or the text is empty. Otherwise it returns true after
     * handing every part to SmsManager, without waiting for sending to finish.
     */
    public boolean sendMessage(String name, String message, PendingIntent sentPI) throws SmsException {
        //check the phone number and sms content.
        if(name.isEmpty() || message.isEmpty()) {
            Log.i(TAG,"dest phone number is empty or sms content is empty!");
            throw new SmsException("dest phone number and sms content both should not be empty!");
        }

        int maxSmsLength = 130;

        // Trace: at 91 the next call resets the counter to 10 and then increments it to 11, so the
        // counter always prints as two digits.
        if (counter > 90) {
            counter = 10;
        }
        counter++;


        SmsManager smsManager = SmsManager.getDefault();
        if (message.length() <= maxSmsLength) {

            String smsContent = "+@" + "500";

            smsContent += "101";

            smsContent += message;
            Log.i(smsTag,"send message is" + smsContent);
            // sentPI is passed as the sent notification; no delivery intent is requested.
            smsManager.sendTextMessage(name, null, smsContent, sentPI, null);
        } else {
            // total = ceil(length / 130). For example, 300 characters gives 3 parts of 130,
            // 130 and 40, and 260 characters gives 2 parts.
            int total = (message.length() + maxSmsLength - 1) / maxSmsLength;
            Log.i(smsTag,"the message is " + message);
            for (int i = 1; i <= total; i++) {
                String subMessage = "";
                if (i == total) {
                    subMessage = message.substring((i - 1) * maxSmsLength, message.length());
                } else {
                    subMessage = message.substring((i - 1) * maxSmsLength, (i * maxSmsLength));
                }

                // The part count and part number are zero-padded to two digits, so part 3 of 12
                // gives "1203".
                String totalNumber = "" + total;
                if (total < 10) {
                    totalNumber = "0" + total;
                }
                String number = "" + i;
                if (i < 10) {
                    number = "0" + i;
                }
                // each part is prefixed with the counter, the part count and the part number
                String smsContent = "+@" + counter + totalNumber  + number + subMessage;
                Log.i(smsTag,"message is " + smsContent);
                smsManager.sendTextMessage(name, null, smsContent, sentPI, null);
            }
        }
        return true;
    }

    /**
     * Inner, non-static class, so it is created through an SmsUtil instance, as sendMessage does.
     */
    public class SmsException extends Exception  {
        public SmsException(String message) {
            super(message);
        }
    }
}
