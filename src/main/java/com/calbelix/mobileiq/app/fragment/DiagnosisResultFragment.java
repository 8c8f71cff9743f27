/*
 * Shows the outcome of a diagnosis that the test fragment stores in the host activity's intent,
 * and offers APN repair, reboot, complaint feedback and rediagnosis actions. onCreateView reads
 * the intent extras, binds the views and registers a connectivity receiver, but the result itself
 * is drawn only when the fragment becomes visible, in onHiddenChanged. That method rereads the
 * extras, picks the APN or Wi-Fi layout and fills each DiagnosisItem. The TaskState field is
 * shared by showResult, updateNetworkView (which sets its stage) and buildResultSummary. The host
 * must be a WifiDiagnosisActivity, which performs the switch back to the diagnosis fragment.
 */
package com.calbelix.mobileiq.app.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calbelix.log.file.Logger;
import com.calbelix.model.DeviceInfo;
import com.calbelix.mobileiq.AppResources;
import com.calbelix.mobileiq.animation.ApnHelper;
import com.calbelix.mobileiq.animation.NetworkType;
import com.calbelix.mobileiq.animation.DialogUtils;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.activity.FeedBackActivity;
import com.calbelix.mobileiq.app.activity.WifiDiagnosisActivity;
import com.calbelix.mobileiq.app.custom.DiagnosisItem;
import com.calbelix.mobileiq.constants.DiagnosisConstants;
import com.calbelix.mobileiq.model.TaskState;

import java.util.Map;

/**
 * Fragment to provide result information of the diagnosis task
 */
public class DiagnosisResultFragment extends Fragment implements View.OnClickListener, DiagnosisConstants {
    private static final String TAG = DiagnosisResultFragment.class.getSimpleName();

    private View rootView;
    private ApnHelper networkChecker;
    /**
     * Refreshed from NetworkType.getNetworkType(); only the exact string "apn" selects the APN
     * layout and summary, and every other value, including empty or null, is handled as Wi-Fi.
     */
    private String networkType = "";
    /**
     * Stays null until a "result_data" extra is found. showResult tolerates null by logging and
     * returning, but buildResultSummary calls its getters directly, so it needs a non-null value.
     */
    private TaskState diagnosisResult = null;
    /**
     * Falls back to 0 when the "dgns_result" extra is absent.
     */
    private int resultCode = 0;
    private IntentFilter connectivityFilter;
    private BroadcastReceiver connectivityReceiver;
    /**
     * Set to true by repairAndCheck only when the preferred APN map is empty, and reset to false
     * at the start of every check.
     */
    private boolean needsRecheck = false;

    private RelativeLayout diagnosisTitleLayout;
    private TextView titleText;
    private TextView resultText;
    private Button backButton;
    private ImageView resultIcon;
    private ImageButton rescueButton;
    private ImageButton restartButton;
    private ImageButton complaintButton;
    private Button rediagnosisButton;
    private Button complaintTextButton;

    private DiagnosisItem apnItem;
    private DiagnosisItem ipItem;
    private DiagnosisItem gatewayItem;
    private DiagnosisItem dnsItem;
    private DiagnosisItem optItem;
    private DiagnosisItem inetItem;
    private DiagnosisItem httpItem;
    private DiagnosisItem sysItem;

    /**
     * Position matters: initViews titles the items by index, 0 IP, 1 gateway, 2 DNS, 3 opt, 4
     * inet, 5 HTTP, 6 sys and 7 APN, so reordering this array mislabels the rows.
     */
    private Integer[] itemTitleIds = new Integer[]{
            AppResources.StringRes.dgns_ip, AppResources.StringRes.dgns_gateway,
            AppResources.StringRes.dgns_dns, AppResources.StringRes.dgns_opt, AppResources.StringRes.dgns_inet,
            AppResources.StringRes.dgns_http, AppResources.StringRes.dgns_sys, AppResources.StringRes.dgns_apn
    };

    private void prepareResult() {
        readResultArguments();
    }

    /**
     * Requires rootView to be inflated already. Looks up every view, titles the eight
     * DiagnosisItems, routes all six buttons to this fragment's onClick, and registers the
     * connectivity receiver that onDestroy unregisters.
     */
    private void initViews() {
        diagnosisTitleLayout = (RelativeLayout) rootView.findViewById(AppResources.IdRes.diagnosis_title);
        titleText = (TextView) rootView.findViewById(AppResources.IdRes.calbelix_tv_title);
        resultText = (TextView) rootView.findViewById(AppResources.IdRes.result_text);
        backButton = (Button) rootView.findViewById(AppResources.IdRes.calbelix_btn_back);
        resultIcon = (ImageView) rootView.findViewById(AppResources.IdRes.img_result_state);

        rescueButton = (ImageButton) rootView.findViewById(AppResources.IdRes.imgbtn_rescue);
        restartButton = (ImageButton) rootView.findViewById(AppResources.IdRes.imgbtn_restart);
        complaintButton = (ImageButton) rootView.findViewById(AppResources.IdRes.imgbtn_complaint);

        rediagnosisButton = (Button) rootView.findViewById(AppResources.IdRes.rediagnosis);
        complaintTextButton = (Button) rootView.findViewById(AppResources.IdRes.btn_complaint);

        apnItem = (DiagnosisItem) rootView.findViewById(AppResources.IdRes.dgnsItemApn);
        ipItem = (DiagnosisItem) rootView.findViewById(AppResources.IdRes.dgnsItemIp);
        gatewayItem = (DiagnosisItem) rootView.findViewById(AppResources.IdRes.dgnsItemGateway);
        dnsItem = (DiagnosisItem) rootView.findViewById(AppResources.IdRes.dgnsItemDns);
        optItem = (DiagnosisItem) rootView.findViewById(AppResources.IdRes.dgnsItemOpt);
        inetItem = (DiagnosisItem) rootView.findViewById(AppResources.IdRes.dgnsItemInet);
        httpItem = (DiagnosisItem) rootView.findViewById(AppResources.IdRes.dgnsItemHttp);
        sysItem = (DiagnosisItem) rootView.findViewById(AppResources.IdRes.dgnsItemSys);

        diagnosisTitleLayout.setBackgroundColor(getActivity().getResources().getColor(AppResources.ColorRes.diagnosis_bg));
        ipItem.setTitle(getString(itemTitleIds[0]));
        gatewayItem.setTitle(getString(itemTitleIds[1]));
        dnsItem.setTitle(getString(itemTitleIds[2]));
        optItem.setTitle(getString(itemTitleIds[3]));
        inetItem.setTitle(getString(itemTitleIds[4]));
        httpItem.setTitle(getString(itemTitleIds[5]));
        sysItem.setTitle(getString(itemTitleIds[6]));
        apnItem.setTitle(getString(itemTitleIds[7]));

        backButton.setOnClickListener(this);
        rediagnosisButton.setOnClickListener(this);
        rescueButton.setOnClickListener(this);
        restartButton.setOnClickListener(this);
        complaintButton.setOnClickListener(this);
        complaintTextButton.setOnClickListener(this);

        registerNetworkReceiver();
    }

    /**
     * Called from onCreateView and again on each onHiddenChanged(false), so a result that the test
     * fragment wrote into the intent after this fragment was created is still picked up.
     */
    private void readResultArguments() {
        networkType = NetworkType.getNetworkType();
        diagnosisResult = (TaskState)
                getActivity().getIntent().getSerializableExtra("result_data");
        resultCode = getActivity().getIntent().getIntExtra("dgns_result", 0);
    }

    private void registerNetworkReceiver() {
        connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // On every connectivity change, re-queries the network type and re-applies the APN or
        // Wi-Fi layout while the fragment is alive.
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    networkType = NetworkType.getNetworkType();
                    updateNetworkView();
                }
            }
        };
        // Registered on the activity, not the fragment, so the matching unregisterReceiver in
        // onDestroy must use the same activity.
        getActivity().registerReceiver(connectivityReceiver, connectivityFilter);
    }

    private void unregisterNetworkReceiver() {
        getActivity().unregisterReceiver(connectivityReceiver);
    }

    /**
     * Switches between the APN layout (APN row shown; IP, gateway and DNS rows hidden) and the
     * Wi-Fi layout (the reverse), and records the chosen layout in the shared TaskState.
     */
    private void updateNetworkView() {
        networkType = NetworkType.getNetworkType();

        if (!TextUtils.isEmpty(networkType) && "apn".equals(networkType)) {
            titleText.setText(AppResources.StringRes.diagnosis_apn);
            ipItem.setVisibility(View.GONE);
            gatewayItem.setVisibility(View.GONE);
            dnsItem.setVisibility(View.GONE);
            apnItem.setVisibility(View.VISIBLE);
            titleText.setText(AppResources.StringRes.diagnosis_apn);
            if (diagnosisResult != null) {
                // Stage 0x01 marks the APN layout; the else branch writes 0x00 for Wi-Fi. A null
                // TaskState only skips this step and leaves the layout switch in effect.
                diagnosisResult.setStage(0x01);
            }
        } else {
            titleText.setText(AppResources.StringRes.diagnosis_wifi);
            apnItem.setVisibility(View.GONE);
            ipItem.setVisibility(View.VISIBLE);
            gatewayItem.setVisibility(View.VISIBLE);
            dnsItem.setVisibility(View.VISIBLE);
            titleText.setText(AppResources.StringRes.diagnosis_wifi);
            if (diagnosisResult != null) {
                diagnosisResult.setStage(0x00);
            }
        }
    }

    /**
     * Paints the header icon and session text, then gives each row its own TaskState flag.
     * buildResultSummary reads the same flag for the same row, so the screen and the feedback text
     * agree.
     */
    private void showResult() {
        if (diagnosisResult == null) {
            Logger.e(TAG, "The diagnosis result is null!");
            return;
        }
        // An incomplete task shows the diagnosis_innarmal icon and a completed one shows
        // diagnosis_narmal.
        if (!diagnosisResult.isCompleted()) {
            resultIcon.setImageResource(AppResources.DrawableRes.diagnosis_innarmal);
        } else {
            resultIcon.setImageResource(AppResources.DrawableRes.diagnosis_narmal);
        }
        resultText.setText(diagnosisResult.getSession());

        // Pairs each row with a flag: APN uses isEnabled, IP isPaused, gateway isRunning, DNS
        // isCancelled, opt isFinished, inet isFailed and HTTP isRetry.
        apnItem.setState(diagnosisResult.isEnabled());
        ipItem.setState(diagnosisResult.isPaused());
        gatewayItem.setState(diagnosisResult.isRunning());
        dnsItem.setState(diagnosisResult.isCancelled());
        optItem.setState(diagnosisResult.isFinished());
        inetItem.setState(diagnosisResult.isFailed());
        httpItem.setState(diagnosisResult.isRetry());
        // The sys row gets detail text from getLabel instead of a true/false state.
        sysItem.setDetailInfo(diagnosisResult.getLabel());
    }

    /**
     * In the write-access branch one tap runs runApnFix once; its result decides the text and icon.
     */
    private void autoFixApn() {
        // Without APN write access the system APN settings page is opened instead
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && NetworkType.isRooted() == false) {
            // Taken on ICE_CREAM_SANDWICH or later when NetworkType.isRooted() is false; on older
            // releases, or when rooted, the in-place reset below runs instead.
            DialogUtils.showApnFixDialog(getActivity());
        } else {
            // These text and icon values overwrite the ones set by showResult until the next
            // onHiddenChanged(false) repaints the screen.
            if (runApnFix()) {
                resultText.setText(AppResources.StringRes.dgns_manual_fix_apn_suc);
                resultIcon.setImageResource(AppResources.DrawableRes.diagnosis_narmal);
            } else {
                resultText.setText(AppResources.StringRes.dgns_manual_fix_apn_failed);
                resultIcon.setImageResource(AppResources.DrawableRes.diagnosis_innarmal);
            }
        }
    }

    /**
     * Resets the preferred APN for the operator type reported by DeviceInfo, then re-reads it
     * through repairAndCheck to verify. It shows a toast either way and returns true only if the
     * check passes.
     */
    private boolean runApnFix() {
        boolean fixed = false;
        int providerType = DeviceInfo.getInstance().getOperatorType();
        // Created lazily on the first repair and reused afterwards. repairAndCheck relies on it
        // being set, so runApnFix must run first.
        if (networkChecker == null) {
            networkChecker = new ApnHelper(getActivity());
        }

        networkChecker.resetApnByOperator(providerType);
        // Passing false makes repairAndCheck only verify, so it never calls back into runApnFix
        // from here.
        if (repairAndCheck(false)) {
            Toast.makeText(getActivity(), getString(AppResources.StringRes.apn_autofix_success),
                    Toast.LENGTH_SHORT).show();
            fixed = true;
        } else {
            Toast.makeText(getActivity(), getString(AppResources.StringRes.apn_autofix_failed),
                    Toast.LENGTH_SHORT).show();
        }
        return fixed;
    }

    /**
     * The local named fixed actually means the APN needs repair. With a non-empty map it is true
     * when isValidApn rejects the APN; an empty map also counts as needing repair and sets
     * needsRecheck. With find false the method returns the inverse, so a valid APN gives true and
     * an empty map gives false.
     */
    private boolean repairAndCheck(boolean find) {
        boolean fixed = false;
        needsRecheck = false;
        Map<String, String> apn = networkChecker.getPreferredApnMap();
        if (apn.size() > 0) {
            int providerType = DeviceInfo.getInstance().getOperatorType();
            fixed = !networkChecker.isValidApn(apn, providerType);
        } else {
            fixed = true;
            needsRecheck = true;
        }

        // With find true and an APN that needs repair, a single reset is attempted. That reset
        // calls repairAndCheck(false), so the recursion is at most one level deep.
        if (fixed && find) {
            return runApnFix();
        }
        return !fixed;
    }

    /**
     * Builds the comma-separated text sent to feedback, one "<item><error|normal>" pair per check.
     * For example, an APN network with isEnabled false and the other flags true gives
     * dgns_apn+dgns_result_error, then ",", dgns_http+dgns_result_normal, and so on for opt and
     * inet.
     */
    private String buildResultSummary() {
        String dgnsResult = "";
        // The null check comes first, so a null type falls through to the Wi-Fi branch instead of
        // throwing.
        if (networkType != null && networkType.equals("apn")) {
            if (!diagnosisResult.isEnabled()) {
                dgnsResult = getString(AppResources.StringRes.dgns_apn) + getString(AppResources.StringRes.dgns_result_error);
            } else {
                dgnsResult = getString(AppResources.StringRes.dgns_apn) + getString(AppResources.StringRes.dgns_result_normal);
            }
            if (!diagnosisResult.isRetry()) {
                dgnsResult += "," + getString(AppResources.StringRes.dgns_http) + getString(AppResources.StringRes.dgns_result_error);
            } else {
                dgnsResult += "," + getString(AppResources.StringRes.dgns_http) + getString(AppResources.StringRes.dgns_result_normal);
            }
            if (!diagnosisResult.isFinished()) {
                dgnsResult += "," + getString(AppResources.StringRes.dgns_opt) + getString(AppResources.StringRes.dgns_result_error);
            } else {
                dgnsResult += "," + getString(AppResources.StringRes.dgns_opt) + getString(AppResources.StringRes.dgns_result_normal);
            }
            if (!diagnosisResult.isFailed()) {
                dgnsResult += "," + getString(AppResources.StringRes.dgns_inet) + getString(AppResources.StringRes.dgns_result_error);
            } else {
                dgnsResult += "," + getString(AppResources.StringRes.dgns_inet) + getString(AppResources.StringRes.dgns_result_normal);
            }
        } else {
            // The Wi-Fi summary has six entries in the order IP, DNS, gateway, HTTP, opt, inet.
            // The first entry has no leading comma.
            if (!diagnosisResult.isPaused()) {
                dgnsResult += getString(AppResources.StringRes.dgns_ip) + getString(AppResources.StringRes.dgns_result_error);
            } else {
                dgnsResult += getString(AppResources.StringRes.dgns_ip) + getString(AppResources.StringRes.dgns_result_normal);
            }
            if (!diagnosisResult.isCancelled()) {
                dgnsResult += "," + getString(AppResources.StringRes.dgns_dns) + getString(AppResources.StringRes.dgns_result_error);
            } else {
                dgnsResult += "," + getString(AppResources.StringRes.dgns_dns) + getString(AppResources.StringRes.dgns_result_normal);
            }
            if (!diagnosisResult.isRunning()) {
                dgnsResult += "," + getString(AppResources.StringRes.dgns_gateway) + getString(AppResources.StringRes.dgns_result_error);
            } else {
                dgnsResult += "," + getString(AppResources.StringRes.dgns_gateway) + getString(AppResources.StringRes.dgns_result_normal);
            }
            if (!diagnosisResult.isRetry()) {
                dgnsResult += "," + getString(AppResources.StringRes.dgns_http) + getString(AppResources.StringRes.dgns_result_error);
            } else {
                dgnsResult += "," + getString(AppResources.StringRes.dgns_http) + getString(AppResources.StringRes.dgns_result_normal);
            }
            if (!diagnosisResult.isFinished()) {
                dgnsResult += "," + getString(AppResources.StringRes.dgns_opt) + getString(AppResources.StringRes.dgns_result_error);
            } else {
                dgnsResult += "," + getString(AppResources.StringRes.dgns_opt) + getString(AppResources.StringRes.dgns_result_normal);
            }
            if (!diagnosisResult.isFailed()) {
                dgnsResult += "," + getString(AppResources.StringRes.dgns_inet) + getString(AppResources.StringRes.dgns_result_error);
            } else {
                dgnsResult += "," + getString(AppResources.StringRes.dgns_inet) + getString(AppResources.StringRes.dgns_result_normal);
            }
        }
        return dgnsResult;
    }

    // The following methods are implementation from OnClickListener interface
    // ------------------------------------------------------------------------------------------------------------------

    public void backPressed() {
        // Lets the host send a back press through the same onClick path as the on-screen back
        // button.
        backButton.performClick();
    }

    @Override
    public void onClick(View view) {
        // Matches the clicked id against each bound button. Both complaint buttons share one
        // branch.
        int id = view.getId();
        if (id == rediagnosisButton.getId()) {
            // The flag is set before the switch so that the diagnosis fragment, once shown, reads
            // it and starts a new run at once.
            getActivity().getIntent().putExtra("need_rediagnosis", true);
            backButton.performClick();
        } else if (id == backButton.getId()) {
            // Throws ClassCastException if the host is not a WifiDiagnosisActivity.
            WifiDiagnosisActivity activity = (WifiDiagnosisActivity) getActivity();
            activity.switchFragment(this, activity.getDiagnosisFragment());
        } else if (id == rescueButton.getId()) {
            autoFixApn();
        } else if (id == restartButton.getId()) {
            DialogUtils.showRebootDialog(getActivity());
        } else if (id == complaintButton.getId() || id == complaintTextButton.getId()) {
            // commit writes the tab index synchronously, so it is stored before the feedback
            // activity starts.
            getActivity().getSharedPreferences("assistTest", 0).edit()
                    .putInt("current_tab_index", 3).commit();
            Intent intent = new Intent();
            intent.putExtra("connect_enable", true);
            intent.putExtra("dgnsResult", buildResultSummary());
            // The activity is started from the application context, which is not an Activity, so
            // Android requires FLAG_ACTIVITY_NEW_TASK.
            intent.setClass(MobileIQApplication.getInstance(), FeedBackActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MobileIQApplication.getInstance().startActivity(intent);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // readResultArguments runs before initViews. No result is drawn here; showResult runs only
        // when onHiddenChanged reports that the fragment is visible.
        rootView = inflater.inflate(AppResources.LayoutRes.fragment_diagnosis_result, container, false);
        prepareResult();
        initViews();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Balances the registerReceiver in initViews; without it the activity keeps a receiver
        // that points at a destroyed fragment.
        unregisterNetworkReceiver();
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Order matters: the extras are re-read first, then the layout and TaskState stage are
        // set, and only then are the rows filled from that TaskState.
        if (!hidden) {
            readResultArguments();
            updateNetworkView();
            showResult();
        }
    }

}
