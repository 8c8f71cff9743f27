/*
 * Shows an alert dialog whose message counts down once per second, then dismisses itself and
 * notifies a listener. startCountdown sets the base text and count, show opens the dialog and
 * posts the first tick after 200 ms, and each tick reposts itself one second later until the count
 * ends or cancelCountdown removes the pending tick.
 */
package com.calbelix.mobileiq.app.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

public class CountdownDialog {
    private static final int MSG_COUNTDOWN = 1;

    public interface OnCountdownFinishListener {
        void onCountdownFinished();
    }

    private Context context;
    private AlertDialog dialog;
    private OnCountdownFinishListener finishListener;
    private int secondsLeft;
    private String message;
    private String baseMessage;

    /**
     * A tick that finds seconds left decrements and redraws the text, so a count of 3 shows 3, 2,
     * 1 and then the bare base text. The tick that finds zero dismisses the dialog and calls the
     * listener, which must be set by then.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_COUNTDOWN) {
                if (secondsLeft > 0) {
                    secondsLeft--;
                    String countdownText = formatCountdownText(baseMessage, secondsLeft);
                    dialog.setMessage(countdownText);
                    handler.sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
                }
                else {
                    dialog.dismiss();
                    finishListener.onCountdownFinished();
                }
            }
        };
    };

    public CountdownDialog(Context context) {
        this.context = context;
        dialog = new AlertDialog.Builder(this.context).create();
        dialog.setTitle("提示");
    }
    

    /**
     * Cuts the base at its first "(" and appends the count, so ("Wait (5)", 4) gives "Wait ( 4 )".
     * A "(" at index 0 is kept, and null, empty or a count of 0 returns base unchanged.
     */
    private String formatCountdownText(String base, int seconds) {
        String countdownText = base;
        if (base != null && base.length() > 0 && seconds > 0) {
            int start = base.indexOf("(");
            if (start > 0) {
                countdownText = base.substring(0, start);
            }
            countdownText += "( " + seconds + " )";
        }
        return countdownText;
    }

    public void show() {
        dialog.show();
        handler.sendEmptyMessageDelayed(MSG_COUNTDOWN, 200);
    }

    public void setOnFinishListener(OnCountdownFinishListener finishListener) {
        this.finishListener = finishListener;
    }

    /**
     * Call before show so the first visible message carries the full count.
     */
    public void startCountdown(String message, int seconds) {
        secondsLeft = seconds;
        baseMessage = message;
        this.message = formatCountdownText(baseMessage, seconds);
        dialog.setMessage(this.message);
    }

    public void setButton(String text, DialogInterface.OnClickListener clickListener) {
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, text, clickListener);
    }

    /**
     * Stops further ticks only; the dialog stays open and the listener is not called.
     */
    public void cancelCountdown() {
        handler.removeMessages(MSG_COUNTDOWN);
    }
}
