/*
 * Android fragment for a dashboard: a grid of configured modules, live network, CPU, memory and
 * traffic readings with a traffic curve, and an account bar. onCreateView inflates the layout,
 * then initData creates a PollingPresenter with this fragment as its callback and builds the
 * module adapter from the parsed app config, and initViews binds the widgets, adds the curve and
 * wires the grid. New readings arrive through onRestore as a Bundle whose boolean flags pick which
 * view groups to refresh. Tapping a grid cell launches the activity class that the module's config
 * names.
 */
package com.calbelix.mobileiq.app.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.calbelix.model.AccountInfo;
import com.calbelix.model.DeviceInfo;
import com.calbelix.model.AppConfig.ModuleConfig;
import com.calbelix.mobileiq.AppResources;
import com.calbelix.mobileiq.app.adapter.ModuleAdapter;
import com.calbelix.mobileiq.app.callback.ModuleCallback;
import com.calbelix.mobileiq.app.custom.CurveView;
import com.calbelix.mobileiq.app.Dispatcher.EventReceiver;
import com.calbelix.mobileiq.app.task.FullView;
import com.calbelix.mobileiq.app.presenter.PollingPresenter;
import com.calbelix.mobileiq.config.AppConfigParser;
import com.calbelix.mobileiq.sdk.MobileIQManager;

import java.util.List;

public class MainGridFragment extends Fragment implements ModuleCallback {
    private static final String TAG = "MainGridFragment";
    private TextView userAccountText = null;
    private TextView bandWidthText = null;
    private TextView serviceTypeText = null;
    private TextView userAddressText = null;
	private ImageView signalIcon;
	private TextView networkTypeText;
	private TextView networkSignalText;
	private TextView cpuUsageText;
	private TextView memoryUsageText;
	private TextView uploadSpeedText;
	private TextView downloadSpeedText;
	private TextView totalTrafficText;
    private GridView moduleGrid;
    private CurveView trafficCurve;
    private LinearLayout trafficCurveContainer;
	/**
	 * Holds the PollingPresenter made in initData, which gets this fragment as its ModuleCallback.
	 */
	private FullView dataProvider;
	/**
	 * Same list handed to moduleAdapter, so a grid position indexes straight into it in the click
	 * handler.
	 */
	private List<ModuleConfig> modules;
	private ModuleAdapter moduleAdapter;
	private View rootView;
	private TableLayout accountInfoBar;

	/**
	 * Cached from SharedPreferences by loadAccountInfo each time the account bar is shown.
	 */
	private String account;
	private String bandWidth;
	private String region;
	private String serviceType;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(
				AppResources.LayoutRes.new_main_grid_layout,
				container, false);
		// initData must run first: setupModuleGrid, called from initViews, reads moduleAdapter and
		// modules, which would still be null otherwise.
		initData();
		initViews();
		return rootView;
	}

	private void initViews() {
		accountInfoBar = (TableLayout) rootView
				.findViewById(AppResources.IdRes.band_account_info_bar);
        userAccountText = (TextView) rootView.findViewById(AppResources.IdRes.user_account);
        bandWidthText = (TextView) rootView.findViewById(AppResources.IdRes.band_width);
        serviceTypeText = (TextView) rootView.findViewById(AppResources.IdRes.service_type);
        userAddressText= (TextView) rootView.findViewById(AppResources.IdRes.user_address);
		networkTypeText = (TextView) rootView
				.findViewById(AppResources.IdRes.networktype);
		networkSignalText = (TextView) rootView
				.findViewById(AppResources.IdRes.networksignal);
		cpuUsageText = (TextView) rootView.findViewById(AppResources.IdRes.cpu_local);
		memoryUsageText = (TextView) rootView
				.findViewById(AppResources.IdRes.memory_local);
		uploadSpeedText = (TextView) rootView
				.findViewById(AppResources.IdRes.upload_local);
		downloadSpeedText = (TextView) rootView
				.findViewById(AppResources.IdRes.download_loacl);
		totalTrafficText = (TextView) rootView
				.findViewById(AppResources.IdRes.total_loacl);
		signalIcon = (ImageView) rootView
				.findViewById(AppResources.IdRes.img_networksignal);
        moduleGrid = (GridView) rootView.findViewById(AppResources.IdRes.module_grid);
        trafficCurveContainer = (LinearLayout) rootView.findViewById(AppResources.IdRes.traffic_curve);
        // The curve is built in code and added to the layout's container rather than inflated.
        trafficCurve = new CurveView(getActivity());
        int[] screenSize = DeviceInfo.getInstance().getScreenSize(getActivity());
        // The container's tag must hold an integer string; Integer.parseInt throws on anything
        // else. The third entry of the screen-size array is passed along with it.
        trafficCurve.setLabels(new String[]{"0", "1KB/s", "2KB/s", "4KB/s"},screenSize[2],Integer.parseInt(trafficCurveContainer.getTag().toString()));
        trafficCurveContainer.addView(trafficCurve);
        setupModuleGrid();
		// Unregistered users never see the account bar; refreshAccountInfo repeats this same check
		// later.
		if (AccountInfo.getInstance().isRegistered()) {
			loadAccountInfo();
		} else {
			accountInfoBar.setVisibility(View.GONE);
		}
	}

	private void initData() {
		dataProvider = new PollingPresenter(this);
		modules = AppConfigParser.getInstance().getConfig().getViewModule().getModules();
		moduleAdapter = new ModuleAdapter(getActivity(), modules);
	}

	@Override
	public Object request(int what, Bundle param) {
		// Every request gets null, whatever its code or parameters.
		return null;
	}

	@Override
	public void onRestore(Bundle state) {
		// A null bundle is ignored, and each flag is checked on its own, so one call can refresh
		// any mix of the three groups; a flag left out reads as false.
		if (state != null) {
			if (state.getBoolean("key_update_net_info")) {
				updateNetworkInfo(state);
			}
			if (state.getBoolean("key_update_system_info")) {
				updateSystemInfo(state);
			}
			if (state.getBoolean("key_update_traffic_info")) {
				updateTrafficInfo(state);
			}
		}
	}

	private void updateNetworkInfo(Bundle state) {
		// Missing values fall back to level 0 (the networksignal0 icon) and "-" for the texts.
		int signalLevel = state.getInt("key_signal_level", 0);
		String signalName = state.getString("key_signal_name", "-");
		String type = state.getString("key_net_type", "-");
		signalIcon.setImageResource(signalLevelIcon(signalLevel));
		networkTypeText.setText(type);
		networkSignalText.setText(signalName);
	}

	private void updateSystemInfo(Bundle state) {
		String memory = state.getString("key_memory_usage", "-");
		String cpu = state.getString("key_cpu_usage", "-");
		memoryUsageText.setText(memory);
		cpuUsageText.setText( cpu);
	}

	private void updateTrafficInfo(Bundle state) {
	    String strRx = state.getString("key_str_rx", "-");
	    String strTx = state.getString("key_str_tx", "-");
	    String strTotal = state.getString("key_total_bytes", "-");
	    // Displayed speeds come from preformatted strings, while the curve takes the raw rx and tx
	    // numbers, which default to 0 when absent.
	    long rx = state.getLong("key_rx", 0);
	    long tx = state.getLong("key_tx", 0);
	    downloadSpeedText.setText(strRx);
	    uploadSpeedText.setText(strTx);
	    totalTrafficText.setText(strTotal);
	    // Arguments go in tx, rx order, upload first.
	    trafficCurve.addSample(tx, rx);
	}

    @Override
	public void onCodeMessage(int what, String msg) {
	}

	@Override
	public void onMessage(String text) {
	}

	@Override
	public void dispatch(EventReceiver receiver, int what, Bundle args) {
	}

	/**
	 * Picks the highest threshold the level reaches: 5 or 4 give networksignal4, 2 gives
	 * networksignal2, and 0 or any negative level gives networksignal0.
	 */
	private int signalLevelIcon(int level) {
		return (level >= 4) ? AppResources.DrawableRes.networksignal4
				: ((level >= 3) ? AppResources.DrawableRes.networksignal3
						: ((level >= 2) ? AppResources.DrawableRes.networksignal2
								: ((level >= 1) ? AppResources.DrawableRes.networksignal1
										: AppResources.DrawableRes.networksignal0)));
	}

    private void setupModuleGrid() {
        moduleGrid.setAdapter(moduleAdapter);
        moduleGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    ModuleConfig mInfo = modules.get(position);
                    // The module names its activity by class name
                    String clz = mInfo.getActivity();
                    // A module with a null or empty activity name is shown but does nothing on
                    // tap.
                    if(TextUtils.isEmpty(clz)) {
                        return ;
                    }
                    // An unknown class name throws here; the catch below prints it and nothing is
                    // launched.
                    Class<?> clazz = Class.forName(clz);
                    Intent it = new Intent(getActivity(), clazz);
                    // The whole module config goes to the launched activity under "module", along
                    // with the manager's current connect-enable flag.
                    it.putExtra("module", mInfo);
                    it.putExtra("connect_enable", MobileIQManager.getInstance().getConnectEnable());
                    startActivity(it);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
	private void loadAccountInfo() {
		// Mode 0 is the private mode; a key that is missing is shown as an empty string.
		SharedPreferences sp = getActivity().getSharedPreferences(
				"acountInfo", 0);
		account = sp.getString("account", "");
		bandWidth = sp.getString("bandWidth", "");
		region = sp.getString("region", "");
		serviceType = sp.getString("serviceType", "");
		accountInfoBar.setVisibility(View.VISIBLE);
		userAccountText.setText(account);
		bandWidthText.setText(bandWidth);
		serviceTypeText.setText(serviceType);
		userAddressText.setText(region);
	}

	/**
	 * The intent is not read; this only rechecks registration, and it needs onCreateView to have
	 * run first because accountInfoBar is bound there.
	 */
	public void refreshAccountInfo(Intent intent) {
		if (AccountInfo.getInstance().isRegistered()) {
			loadAccountInfo();
		} else {
			accountInfoBar.setVisibility(View.GONE);
		}
	}
}
