/*
 * Runs the diagnosis. The start button validates the "diagnosis" block of the agent config and
 * asks a ProgressPresenter, which receives this fragment as its RangeCallback, to probe. The
 * callback methods drive the screen: showRange fills three progress bars, hideAt switches the
 * button and spinner between idle, running and stopping, onRestore copies the result into the host
 * activity's intent, and show moves to the result fragment. A connectivity receiver keeps the
 * Wi-Fi or APN layout current, and the "need_rediagnosis" intent extra lets the result screen
 * request an immediate rerun.
 */
package com.calbelix.mobileiq.app.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calbelix.mobileiq.AppResources;
import com.calbelix.mobileiq.animation.AnimationHelper;
import com.calbelix.mobileiq.animation.NetworkType;
import com.calbelix.mobileiq.animation.DialogUtils;
import com.calbelix.mobileiq.app.Dispatcher;
import com.calbelix.mobileiq.app.activity.WifiDiagnosisActivity;
import com.calbelix.mobileiq.app.callback.RangeCallback;
import com.calbelix.mobileiq.app.task.ProbeView;
import com.calbelix.mobileiq.app.presenter.ProgressPresenter;
import com.calbelix.mobileiq.config2.AgentConfig;
import com.calbelix.mobileiq.model.TaskState;

import org.json.JSONObject;

/**
 * Fragment for wifi diagnosis.
 */
public class DiagnosisTestFragment extends Fragment implements View.OnClickListener, RangeCallback {
    private static final String TAG = "WifiDiagnosisFragment";

    private View rootView;
    private String networkType = "";
    private ProbeView diagnosisPresenter;
    private IntentFilter connectivityFilter;
    private BroadcastReceiver connectivityReceiver;
    private RotateAnimation rotateAnimation = null;
    /**
     * Holds a fragment switch requested while this fragment was not resumed; onResume performs it
     * and clears the field.
     */
    private Fragment pendingFragment = null;

    private RelativeLayout diagnosisTitleLayout;
    private TextView titleText;
    private TextView gatewayText;
    private Button backButton;
    private Button diagnosisButton;
    private ImageView rotateImage;
    private ImageView gatewayImage;
    private View localView;

    private ProgressBar localProgress;
    private ProgressBar optProgress;
    private ProgressBar inetProgress;


    /**
     * Must run after initViews, because applyNetworkType writes to views that initViews looks up.
     */
    private void initData() {
        diagnosisPresenter = new ProgressPresenter(this);
        networkType = NetworkType.getNetworkType();
        applyNetworkType(networkType);
    }

    /**
     * Only the exact string "wifi" shows the local progress bar, gateway icon and label; any other
     * value, including empty, hides them and uses the APN title.
     */
    private void applyNetworkType(String result) {
        if(!TextUtils.isEmpty(result) && "wifi".equals(result)) {
            titleText.setText(AppResources.StringRes.diagnosis_wifi);
            localProgress.setVisibility(View.VISIBLE);
            gatewayImage.setVisibility(View.VISIBLE);
            localView.setVisibility(View.VISIBLE);
            gatewayText.setVisibility(View.VISIBLE);
        }
        else {
            titleText.setText(AppResources.StringRes.diagnosis_apn);
            localProgress.setVisibility(View.GONE);
            gatewayImage.setVisibility(View.GONE);
            localView.setVisibility(View.GONE);
            gatewayText.setVisibility(View.GONE);
        }
    }

    private void initViews() {
        diagnosisTitleLayout = (RelativeLayout) rootView.findViewById(AppResources.IdRes.diagnosis_title);
        localView = rootView.findViewById(AppResources.IdRes.local_view);
        gatewayText = (TextView) rootView.findViewById(AppResources.IdRes.txt_gateway);
        titleText = (TextView) rootView.findViewById(AppResources.IdRes.calbelix_tv_title);
        backButton = (Button) rootView.findViewById(AppResources.IdRes.calbelix_btn_back);
        diagnosisButton = (Button) rootView.findViewById(AppResources.IdRes.diagnosis_button);
        rotateImage = (ImageView) rootView.findViewById(AppResources.IdRes.img_rotate);
        gatewayImage = (ImageView) rootView.findViewById(AppResources.IdRes.img_gateway);

        localProgress = (ProgressBar) rootView.findViewById(AppResources.IdRes.pg_localPro);
        optProgress = (ProgressBar) rootView.findViewById(AppResources.IdRes.pg_optpro);
        inetProgress = (ProgressBar) rootView.findViewById(AppResources.IdRes.pg_inetpro);
        diagnosisTitleLayout.setBackgroundColor(getActivity().getResources().getColor(AppResources.ColorRes.diagnosis_bg));
        backButton.setOnClickListener(this);
        diagnosisButton.setOnClickListener(this);

        registerNetworkReceiver();
    }

    private void registerNetworkReceiver() {
        connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Re-applies the layout on every connectivity change, so the local stage appears or
        // disappears while the screen is open.
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    networkType = NetworkType.getNetworkType();
                    applyNetworkType(networkType);
                }
            }
        };
        getActivity().registerReceiver(connectivityReceiver, connectivityFilter);
    }

    private void unregisterNetworkReceiver() {
        getActivity().unregisterReceiver(connectivityReceiver);
    }

    /**
     * Returns the screen to idle: start text, clickable button, all three secondary progress bars
     * at 0, and any spinner cancelled and dropped.
     */
    private void resetDiagnosisState() {
        diagnosisButton.setText(AppResources.StringRes.dgns_start);
        diagnosisButton.setClickable(true);
        localProgress.setSecondaryProgress(0);
        optProgress.setSecondaryProgress(0);
        inetProgress.setSecondaryProgress(0);
        if (rotateAnimation != null) {
            rotateAnimation.cancel();
            rotateAnimation = null;
        }
    }

    // The following methods are implementation from RangeCallback interface
    // -----------------------------------------------------------------------------------------

    @Override
    public void show() {
        // Resets the controls before leaving, so the screen is idle when the user comes back from
        // the result fragment.
        resetDiagnosisState();
        WifiDiagnosisActivity activity = (WifiDiagnosisActivity) getActivity();
        // If the fragment is not resumed, the target is stored and the switch is performed later
        // in onResume.
        if(isResumed()) {
            activity.switchFragment(this, activity.getResultFragment());
        }
        else {
            pendingFragment = activity.getResultFragment();
        }
    }

    @Override
    public void showAt(int index) {

    }

    @Override
    public void showRange(int index, int range) {
        // Index 0 is the local stage, 1 opt and 2 inet. Any other index is ignored. The range is
        // written as secondary progress without clamping.
        switch(index){
            case 0:
                localProgress.setSecondaryProgress(range);
                break;
            case 1:
                optProgress.setSecondaryProgress(range);
                break;
            case 2:
                inetProgress.setSecondaryProgress(range);
                break;
        }
    }

    @Override
    public void onCodeMessage(int code, String message) {
        // Only code 1 has an effect, opening the network choice dialog; other codes and the
        // message text are ignored.
        switch (code) {
            case 1:
                DialogUtils.showNetworkChoiceDialog(getActivity());
                break;
        }
    }

    @Override
    public Object request(int state, Bundle data) {
        return null;
    }

    @Override
    public void onRestore(Bundle data) {
        // Copies the result into the activity intent as "result_data" and "dgns_result", which the
        // result fragment reads when it becomes visible. A null bundle or a missing
        // "diagnosis_result" changes nothing.
        if (data != null) {
            TaskState results = (TaskState) data.getSerializable(
                    "diagnosis_result");
            if (results != null) {
                // The button stays disabled with the wait text until hideAt or resetDiagnosisState
                // makes it clickable again.
                diagnosisButton.setText(AppResources.StringRes.dgns_wait);
                diagnosisButton.setClickable(false);
                Intent intent = getActivity().getIntent();
                intent.putExtra("result_data", results);
                intent.putExtra("dgns_result",
                        data.getInt("dgns_result", 0));
            }
        }
    }

    @Override
    public void dispatch(Dispatcher.EventReceiver event, int what, Bundle data) {

    }

    @Override
    public void onMessage(String content) {
        Toast.makeText(getActivity(), content, Toast.LENGTH_SHORT).show();
    }

    public void autoStartIfBackground() {
        //根据shraePreference的变量判断是否是后台检测。
        boolean backgroundTest = getActivity().getSharedPreferences("assistTest", 0).getBoolean("isSystemBackgroundTest", false);
        if (backgroundTest) {
            if (diagnosisPresenter.isProbing()) {
                onMessage(getString(AppResources.StringRes.alert_testing_in_background));
            }
        }
        backButton.performClick();
    }

    @Override
    public void hideAt(int index) {
        // Index 0 means idle (spinner dropped, start text, clickable), 1 means running (stop text,
        // fresh spinner, clickable) and 2 means stopping (spinner dropped, stopping text, not
        // clickable). Other indexes are ignored.
        switch(index) {
            case 0:
                if (rotateAnimation != null) {
                    rotateAnimation.cancel();
                    rotateAnimation = null;
                }
                diagnosisButton.setText(AppResources.StringRes.dgns_start);
                diagnosisButton.setClickable(true);
                break;
            case 1:
                diagnosisButton.setText(AppResources.StringRes.dgns_stop);
                if (rotateAnimation != null) {
                    rotateAnimation.cancel();
                }
                // The previous spinner is cancelled before being replaced, so only one rotation
                // drives rotateImage.
                rotateAnimation = AnimationHelper.createRotateAnimation();
                rotateImage.startAnimation(rotateAnimation);
                diagnosisButton.setClickable(true);
                break;
            case 2:
                if (rotateAnimation != null) {
                    rotateAnimation.cancel();
                    rotateAnimation = null;
                }
                diagnosisButton.setText(AppResources.StringRes.dgns_stoping);
                diagnosisButton.setClickable(false);
                break;
        }
    }

    // The following methods are implementation from OnClickListener interface
    // ------------------------------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        // Back finishes the whole activity. The diagnosis button probes only after the config
        // checks pass.
        int id = v.getId();
        if (id == backButton.getId()) {
            getActivity().finish();
        }
        else if (id == diagnosisButton.getId()) {

            // Checks run in order and stop at the first failure, each with its own toast: the
            // "diagnosis" block must exist, then "operatorIps" and "internetIps" must be
            // non-empty.
            JSONObject config = AgentConfig.getInstance().getSettings();
            if(config==null || !config.has("diagnosis")) {
                Toast.makeText(getActivity(), "\u8bf7\u5728\u5e73\u53f0\u914d\u7f6e\u6545\u969c\u8bca\u65ad\u53c2\u6570", Toast.LENGTH_SHORT).show();
                return;
            }
            // optString returns an empty string for a missing key, so an absent address list fails
            // the length check.
            JSONObject json = config.optJSONObject("diagnosis");
            String operatorUrls = json.optString("operatorIps");
            String internetUrls = json.optString("internetIps");
            if(operatorUrls==null || operatorUrls.length()<=0) {
                Toast.makeText(getActivity(), "\u8bf7\u8bbe\u7f6e\u8fd0\u8425\u5546\u5730\u5740", Toast.LENGTH_SHORT).show();
                return;
            }
            if(internetUrls==null || internetUrls.length()<=0) {
                Toast.makeText(getActivity(), "\u8bf7\u8bbe\u7f6e\u4e92\u8054\u7f51\u5730\u5740", Toast.LENGTH_SHORT).show();
                return;
            }
            // The flag is cleared after the probe starts, so a rerun request is used up once it
            // leads here.
            diagnosisPresenter.probe();
            getActivity().getIntent().putExtra("need_rediagnosis", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        // initViews runs before initData, because initData's layout switch needs the bound views.
        rootView = inflater.inflate(AppResources.LayoutRes.fragment_diagnosis_test, container, false);
        initViews();
        initData();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // The spinner is stopped and the receiver from initViews is unregistered before the
        // fragment goes away.
        if (rotateAnimation != null) {
            rotateAnimation.cancel();
            rotateAnimation = null;
        }
        unregisterNetworkReceiver();
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Runs each time the fragment becomes visible again, for example after the result screen
        // switches back to it.
        if (!hidden) {
            boolean canProbe = getActivity().getIntent().getBooleanExtra("need_rediagnosis", false);//从结果返回，要求立刻进行诊断
            // The flag is cleared before the click, so a single rerun request starts at most one
            // probe.
            getActivity().getIntent().putExtra("need_rediagnosis", false);
            if (canProbe) {
                diagnosisButton.performClick();
            }
        }
    }

    @Override
    public void onResume() {
        // Performs a switch that show() deferred while the fragment was not resumed, then clears
        // it so it runs only once.
        if(pendingFragment!=null) {
            WifiDiagnosisActivity activity = (WifiDiagnosisActivity) getActivity();
            activity.switchFragment(this, pendingFragment);
            pendingFragment = null;
        }
        super.onResume();
    }

}
