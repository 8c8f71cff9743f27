/*
 * Runs a StatefulRefreshController built from WifiDiagnosisPresenter and animates a three-range
 * progress display on a RangeCallback. probe picks one of three actions: it starts a diagnosis and
 * a statistic when idle with a network, shows view 0 when there is no network, or stops the
 * controller and hides view 2 while active. When a completion, or result 1, arrives during an
 * active probe, the callback gets the data and progressTicker steps progress by 5 every 20 ms
 * through ranges 0, 1 and 2. The active flag is shared by probe, the event hooks, the ticker and
 * onDestroy.
 */
package com.calbelix.mobileiq.app.presenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.calbelix.model.DeviceInfo;
import com.calbelix.mobileiq.app.controller.StatefulRefreshController;
import com.calbelix.mobileiq.app.assisttest.WifiDiagnosisPresenter;
import com.calbelix.mobileiq.app.task.ProbeView;
import com.calbelix.mobileiq.app.callback.RangeCallback;
import com.calbelix.mobileiq.config2.NetClientSession;
import com.calbelix.mobileiq.sdk.MobileIQManager;
import com.calbelix.mobileiq.animation.NetworkType;

import org.json.JSONArray;

public class ProgressPresenter extends BasePresenter<
        RangeCallback, StatefulRefreshController
        > implements ProbeView {

    public String tag = ProgressPresenter.class.getSimpleName();

    public ProgressPresenter(RangeCallback callback) {
        this(callback, true);
    }

    public ProgressPresenter(RangeCallback callback, boolean asMessageModel) {
        super(callback, new WifiDiagnosisPresenter(), asMessageModel);
        // Existing controller state means a diagnosis is already under way, so the presenter
        // resumes as active with progress reset.
        if (getController().getState() != null) {
            active = true;
            startProgress();
        }
    }

    private void startProgress() {
        String networkType = NetworkType.getNetworkTypeLabel();
        // On an "apn" network the ticker starts at 100 and skips range 0: its first tick gives
        // 105, which becomes showRange(1, 5). Otherwise the first tick gives 5, which becomes
        // showRange(0, 5).
        progress = "apn".equals(networkType) ? 100 : 0;
        getCallback().hideAt(1);
    }

    // 2 = running, 1 = no network, 0 = ready to start
    private int resolveState() {
        if (active) {
            return 2;
        } else if (!DeviceInfo.getInstance().isNetworkAvailable()) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public void probe() {
        switch (resolveState()) {
            case 0:
                active = true;
                startProgress();
                getController().start();
                NetClientSession.getInstance().startStatistic(6, (JSONArray) null);
                break;
            case 1:
                getCallback().showAt(0);
                break;
            case 2:
                // active stays true here; only a completion event or result 1 or 2 clears it, so a
                // second probe calls stop again.
                getController().stop();
                getCallback().hideAt(2);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCompleteEvent(int event, Bundle data) {
        if (isReleased()) {
            return;
        }
        // super runs before the active check, so base handling happens even when no probe is
        // active.
        super.onCompleteEvent(event, data);
        if (!active) {
            return;
        }

        getCallback().hideAt(0);
        getCallback().onRestore(data);
        // active is cleared right after posting, so once the ticker passes 300 it finds no active
        // probe and finishes with show.
        getHandler().post(progressTicker);
        active = false;
    }

    @Override
    protected void onResultEvent(int event, Bundle data) {
        if (isReleased() || !active) {
            return;
        }
        switch (event) {
            case 1:
                getCallback().hideAt(0);
                getCallback().onRestore(data);
                getHandler().post(progressTicker);
                active = false;
                break;
            case 2:
                // Result 2 ends the probe without data and without starting the ticker.
                getCallback().hideAt(0);
                active = false;
                break;
            default:
                break;
        }
    }

    @Override
    public boolean isProbing() {
        return active;
    }

    @Override
    public void onDestroy() {
        SharedPreferences preferences = MobileIQManager.getContext().getSharedPreferences(
                "assistTest", Context.MODE_PRIVATE);
        // The default is false here, so the controller is reset only when the preference is
        // explicitly true.
        boolean b = preferences.getBoolean("isSystemBackgroundTest", false);
        StatefulRefreshController controller = getController();
        if (b && controller != null && active) {
            controller.reset();
        }
        super.onDestroy();
    }

    private boolean active = false;
    /**
     * Each tick adds 5, so progress runs from its start value up to 355.
     */
    private int progress = 0;
    private Runnable progressTicker = new Runnable() {

        @Override
        public void run() {
            if (isReleased()) {
                return;
            }
            // Traced: 5..100 goes to range 0 with offset progress, 105..200 to range 1 with
            // progress - 100, and 205..300 to range 2 with progress - 200; for example, 250 gives
            // showRange(2, 50).
            progress += 5;
            if (progress > 350) {
                getCallback().show();
            } else {
                // From 305 to 350 nothing is drawn. With no active probe, show ends the loop;
                // while a new probe is active the ticker keeps rescheduling until 355, where show
                // ends it without another post.
                if (progress > 300) {
                    if (!active) {
                        getCallback().show();
                        return;
                    }
                } else if (progress > 200) {
                    getCallback().showRange(2, progress - 200);
                } else if (progress > 100) {
                    getCallback().showRange(1, progress - 100);
                } else if (progress >= 0) {
                    getCallback().showRange(0, progress - 0);
                }
                // At 20 ms a tick, going from 0 to 300 takes 60 ticks, about 1.2 s plus scheduling
                // delay.
                getHandler().postDelayed(this, 20);
            }
        }
    };

}
