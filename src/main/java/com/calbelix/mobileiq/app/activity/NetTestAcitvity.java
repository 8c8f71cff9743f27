/*
 * Speed-test screen with four tabs and a speed gauge. Start runs a loop on the UI handler:
 * speedTestTask draws a random speed, shows it and posts its needle angle. handleMessage rotates
 * the needle from the last angle over one second, and the animation's end posts the task again
 * while testing is true. Cancel clears the flag and removes pending work, so the loop stops after
 * the running animation.
 */
package com.calbelix.mobileiq.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.calbelix.mobileiq.AppResources;
import com.calbelix.mobileiq.app.MobileIQApplication;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Random;

public class NetTestAcitvity extends Activity {
    private TabHost tabHost = null;
    private TabWidget tabWidget = null;
    private Button beginButton = null;
    private Button cancelButton = null;
    private ImageView pointerImage = null;
    private ImageView starImage = null;
    private TextView speedLabel = null;
    private ProgressBar progressBar = null;

    private int currentTab = 0;
    private int progressValue = 0;

    private Animation rotateAnimation = null;

    private float lastAngle = 0;
    private boolean testing = false;

    private TextView downValue = null;

    /**
     * The title, content and icon arrays are parallel by tab index and each must hold the four
     * entries setupTabs reads.
     */
    private int[] tabTitles = {
            AppResources.StringRes.network_speed_test,
            AppResources.StringRes.assist_test,
            AppResources.StringRes.professeional_test,
            AppResources.StringRes.feedback
    };

    private int[] tabContents = {
            AppResources.IdRes.network_speed_test,
            AppResources.IdRes.assist_test,
            AppResources.IdRes.professional_test,
            AppResources.IdRes.complaints_feedback
    };

    private int[] tabIcons = {
            AppResources.DrawableRes.network_speed_test,
            AppResources.DrawableRes.assist_test,
            AppResources.DrawableRes.professional_test,
            AppResources.DrawableRes.cmcc
    };

    /**
     * Runs on uiHandler, so updating downValue here is done on the UI thread. Each reading raises
     * progress by 5 before the handler draws it.
     */
    Runnable speedTestTask = new Runnable() {
        private int angle = 20;

        @Override
        public void run() {

            Message msg = uiHandler.obtainMessage();
            // Fixed US symbols keep the dot as decimal separator, so parseDouble accepts the
            // formatted text in any default locale.
            DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
            double speed;
            speed = Double.parseDouble(df.format(randomSpeed()));

            angle = speedToAngle(speed);
            downValue.setText(speed + "bps");
            msg.arg1 = angle;
             progressValue = progressValue + 5;
            uiHandler.sendMessage(msg);
        }
    };

    Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {

            // Pivot at the centre of the needle image; fill-after keeps it at the new angle, which
            // becomes the start of the next rotation.
            rotateAnimation =
                    new RotateAnimation(lastAngle, msg.arg1, Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF,
                            0.5f);
            rotateAnimation.setDuration(1000);
            rotateAnimation.setFillAfter(true);

            progressBar.setProgress(progressValue);

            rotateAnimation.setAnimationListener(new AnimationEndListener());
            pointerImage.startAnimation(rotateAnimation);
            lastAngle = msg.arg1;
        }
    };

    class AnimationEndListener implements Animation.AnimationListener {
        @Override
        public void onAnimationEnd(Animation animation) {
            if (testing) {
                uiHandler.post(speedTestTask);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Random placeholder speed between 0 and 50.
     */
    private double randomSpeed() {
        // nextFloat lies in [0, 1), so the result lies in [0, 50); a zero speed keeps
        // speedToAngle's default of 20.
        float min = 0;
        float max = 50;
        double speed = 0.00;
        Random random = new Random();
        speed = min + random.nextFloat() * (max - min);
        return speed;
    }

    /**
     * Piecewise linear map from speed to degrees with finer scales at low speeds: up to 2 maps
     * near 0 to 80, 2 to 5 near 80 to 140, 5 to 10 near 140 to 160, and 10 to 50 to 160 to 240.
     * The cast truncates before doubling, so the angle is always even. Example: 7.0 gives 70 + 2.0
     * / 0.5 = 74, doubled to 148; 20 gives (80 + 10) * 2 = 180.
     */
    private int speedToAngle(double speed) {
        int angle = 20;
        if (speed > 0 && speed <= 2) {
            angle = (int) (speed / 0.05) * 2;
        } else if (speed > 2 && speed <= 5) {
            angle = (int) (40 + (speed - 2.0) / 0.1) * 2;
        } else if (speed > 5 && speed <= 10) {
            angle = (int) (70 + (speed - 5.0) / 0.5) * 2;
        } else if (speed > 10 && speed <= 50) {
            angle = (int) (80 + (speed - 10.0) / 1.0) * 2;
        }
        return angle;
    }

    class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            System.out.println("################beginTest################");

            // Both buttons share this listener; the begin button's visibility tells which one was
            // pressed.
            if (beginButton.getVisibility() == View.VISIBLE) {
                beginButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                speedLabel.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                starImage.setVisibility(View.GONE);
                progressBar.setProgress(progressValue);
                testing = true;
                // A pointer animation still running continues the chain when it ends.
                if (rotateAnimation == null || rotateAnimation.hasEnded()) {
                    uiHandler.post(speedTestTask);
                }
            } else {
                cancelButton.setVisibility(View.GONE);
                beginButton.setVisibility(View.VISIBLE);
                starImage.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                progressValue = 0;
                System.out.println("cancelTestBtn  GONE");
                testing = false;
                // Removes both a queued speed task and an undelivered angle message; with testing
                // false, an animation still running will not post again.
                uiHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    private void styleTabs() {

        for (int i = 0; i < tabWidget.getChildCount(); i++) {

            tabWidget.getChildAt(i).setBackgroundResource(AppResources.DrawableRes.tab_bg);

            TextView textView = (TextView) tabWidget.getChildAt(i).findViewById(
                    android.R.id.title);
            textView.setTextSize(12f);// 设置tab栏字体大小
            textView.setTextColor(0xFFC1E7F2);
            textView.setPadding(0, 0, 0, 10);
        }
    }

    private void setupTabs() {
        // Each tab uses the same tag and is located by index, so tab order follows the arrays.
        for (int i = 0; i < 4; i++) {
            tabHost.addTab(tabHost
                    .newTabSpec("tabTxt")
                    .setIndicator(getString(tabTitles[i]).toString(), getResources()
                            .getDrawable(tabIcons[i]))
                    .setContent(tabContents[i]));
        }
    }

    class TabChangeListener implements TabHost.OnTabChangeListener {

        @Override
        public void onTabChanged(String tabId) {

            // currentTab still holds the previously selected index here; that tab is reset to the
            // unselected look before the new one is highlighted.
            tabWidget.getChildAt(currentTab).setBackgroundResource(AppResources.DrawableRes.tab_bg);

            TextView textView = (TextView) tabWidget.getChildAt(currentTab).findViewById(
                    android.R.id.title);
            textView.setTextColor(0xFFC1E7F2);

            int curTabNum = tabHost.getCurrentTab();
            currentTab = curTabNum;

            tabWidget.getChildAt(curTabNum).setBackgroundResource(
                    AppResources.DrawableRes.tab_press_bg);

            TextView view = (TextView) tabWidget.getChildAt(curTabNum).findViewById(
                    android.R.id.title);
            view.setTextColor(0xFFFFFFFF);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(AppResources.LayoutRes.mobile_iq);

        beginButton = (Button) findViewById(AppResources.IdRes.beginBtn);
        cancelButton = (Button) findViewById(AppResources.IdRes.cancelBtn);
        tabHost = (TabHost) findViewById(AppResources.IdRes.tabhost);
        tabWidget = (TabWidget) findViewById(android.R.id.tabs);
        pointerImage = (ImageView) findViewById(AppResources.IdRes.pointer);
        starImage = (ImageView) findViewById(AppResources.IdRes.star);
        speedLabel = (TextView) findViewById(AppResources.IdRes.speedLabel);
        progressBar = (ProgressBar) findViewById(AppResources.IdRes.test_situation_bar);

        downValue = (TextView) findViewById(AppResources.IdRes.downValue);

        beginButton.setOnClickListener(new ButtonClickListener());
        cancelButton.setOnClickListener(new ButtonClickListener());

        // setup must run before addTab for a TabHost found by id, and tabs must exist before
        // styleTabs can style their child views.
        tabHost.setup();
        setupTabs();
        styleTabs();
        tabWidget.setStripEnabled(false);

        tabHost.setCurrentTab(currentTab);

        // The listener is attached only afterwards, so the first selected tab is highlighted by
        // hand here.
        tabWidget.getChildAt(currentTab).setBackgroundResource(AppResources.DrawableRes.tab_press_bg);

        TextView view = (TextView) tabWidget.getChildAt(currentTab).findViewById(
                android.R.id.title);
        view.setTextColor(0xFFFFFFFF);

        tabHost.setOnTabChangedListener(new TabChangeListener());
        MobileIQApplication.getInstance().activities.add(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MobileIQApplication.getInstance().activities.remove(this);
    }
}
