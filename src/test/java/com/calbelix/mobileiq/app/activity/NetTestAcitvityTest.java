package com.calbelix.mobileiq.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.calbelix.mobileiq.R;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetTestAcitvityTest {

    @Test
    public void aStepRunsUnderALocaleWithADecimalComma() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            NetTestAcitvity screen = Robolectric.buildActivity(NetTestAcitvity.class).setup().get();
            // one test step, as begin posts it
            screen.speedTestTask.run();
            String shown = ((TextView) screen.findViewById(R.id.downValue)).getText().toString();
            assertTrue(shown, shown.matches("\\d+\\.\\d+bps"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void tabsSwitchAndBeginRunsAStepASecondUntilCancel() throws Exception {
        final NetTestAcitvity screen = Robolectric.buildActivity(NetTestAcitvity.class).setup().get();
        TabHost tabs = (TabHost) screen.findViewById(R.id.tabhost);
        tabs.getTabWidget().getChildTabViewAt(2).performClick();
        assertEquals(R.id.professional_test, tabs.getCurrentView().getId());
        assertEquals(0xFFFFFFFF, ((TextView) tabs.getTabWidget().getChildTabViewAt(2).findViewById(android.R.id.title)).getCurrentTextColor());
        assertEquals(0xFFC1E7F2, ((TextView) tabs.getTabWidget().getChildTabViewAt(0).findViewById(android.R.id.title)).getCurrentTextColor());
        tabs.getTabWidget().getChildTabViewAt(0).performClick();

        final ProgressBar progress = (ProgressBar) screen.findViewById(R.id.test_situation_bar);
        final int[] atCancel = new int[1];
        screen.findViewById(R.id.beginBtn).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.speedLabel).getVisibility());
        // the user cancels after 3.5 s: a step at 0, 1, 2 and 3 s, each turning the needle for 1 s
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                atCancel[0] = progress.getProgress();
                screen.findViewById(R.id.cancelBtn).performClick();
            }
        }, 3500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(20, atCancel[0]);
        assertTrue(((TextView) screen.findViewById(R.id.downValue)).getText().toString().endsWith("bps"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.beginBtn).getVisibility());
        assertEquals(View.GONE, progress.getVisibility());
    }
}
