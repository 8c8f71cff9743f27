/*
 * Runs the speed-test screen: it inflates the layout, binds the gauge, result fields and buttons,
 * and hands each test run to a SpeedTestPresenter held in testTask. The presenter reports back
 * through the StateCallback methods. onRestore applies a Bundle of flagged updates, onCodeMessage
 * turns numeric codes into dialogs or a progress spinner, and open, close and reset restore the
 * idle views or show toasts. onCreateView must run initData before initViews, because initViews
 * displays networkStatus and bandWidthText, which initData fills. When background testing is
 * enabled, onDestroy packs the visible state into the presenter and parks it in ViewRegistry under
 * tag, where restoreBackgroundTest later finds it and replays it.
 */
package com.calbelix.mobileiq.app.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calbelix.apn.ByteFormatter;
import com.calbelix.model.AccountInfo;
import com.calbelix.model.AgentLocationManager;
import com.calbelix.model.DeviceInfo;
import com.calbelix.mobileiq.AppResources;
import com.calbelix.mobileiq.AppResources.DrawableRes;
import com.calbelix.mobileiq.AppResources.IdRes;
import com.calbelix.mobileiq.AppResources.LayoutRes;
import com.calbelix.mobileiq.animation.AnimationHelper;
import com.calbelix.mobileiq.app.Dispatcher;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.activity.BaseActivity;
import com.calbelix.mobileiq.app.activity.FeedBackActivity;
import com.calbelix.mobileiq.app.activity.SpeedTestActivity;
import com.calbelix.mobileiq.app.activity.WifiDiagnosisActivity;
import com.calbelix.mobileiq.app.callback.StateCallback;
import com.calbelix.mobileiq.app.presenter.SpeedTestPresenter;
import com.calbelix.mobileiq.app.task.BaseView;
import com.calbelix.mobileiq.app.task.SettingsView;
import com.calbelix.mobileiq.app.task.ViewRegistry;
import com.calbelix.mobileiq.config2.AgentConfig;
import com.calbelix.mobileiq.constants.SpeedTestConstants;
import com.calbelix.mobileiq.config2.NetClientSession;
import com.calbelix.mobileiq.core.PrefStore;
import com.calbelix.mobileiq.sdk.MobileIQManager;
import com.calbelix.mobileiq.strategy.StrategyManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeedTestFragment extends Fragment implements View.OnClickListener,
		StateCallback, SpeedTestConstants {

	private View rootView;
	/**
	 * Key for storing and finding the presenter in ViewRegistry; onDestroy and
	 * restoreBackgroundTest must use the same value or a parked test is never found.
	 */
	private String tag = "SpeedTestFragment";
	private Button controlButton = null;
	private Button backButton = null;
	private TextView serialIdView = null;

	private TextView downValue = null;
	private TextView downMeasure = null;
	private TextView upValue = null;
	private TextView upMeasure = null;
	private TextView delayView = null;
	private TextView packetLossView = null;
	private TextView dashView = null;
	private LinearLayout statusLayout;
	private TextView bandWidthView = null;
	private TextView bandWidthRealView = null;
	private TextView complianceRateView = null;
	private TextView referencePointView = null;
	private ImageView pointerView = null;
	private ImageView dashboardView = null;
	private ProgressBar testProgressBar = null;
	private Interpolator interpolator = new AccelerateDecelerateInterpolator();
	private Animation rotateAnimation = null;
	/**
	 * Target angle, in degrees, of the last pointer rotation; each new rotation starts from it so
	 * successive animations chain without a jump, and buildStateBundle saves it.
	 */
	private float pointerAngle = 0;
	/**
	 * 30 dp converted to pixels in initData and passed to the expand animator of the status
	 * layout; for example, density 2.0 gives 60.
	 */
	private int pointerOffset = 0;
	private ProgressDialog progressDialog;
	private String bandWidthText;
	private TableLayout bandWidthBar;
	private String networkStatus;
	private BroadcastReceiver networkReceiver;
	private boolean connectEnable;
	/**
	 * Last reported traffic values; zero means none arrived yet, so buildStateBundle leaves the
	 * matching speed update out of the saved state.
	 */
	private long upTraffic;
	private long downTraffic;
	/**
	 * Presenter for the current test; set in restoreBackgroundTest, started from onClick, stopped
	 * from the traffic warning, and either parked or disposed in onDestroy.
	 */
	private SettingsView testTask;
	/**
	 * Built on the first onCodeMessage call and reused afterwards; each code overwrites its
	 * message and buttons before a dialog is created from it.
	 */
	private AlertDialog.Builder alertBuilder;

	/**
	 * Rotates from pointerAngle to angle around the view's center over 300 ms. Fill-after keeps
	 * the end rotation visible, because the animation does not change the view's own properties.
	 * Going from -30 to 90 turns the pointer 120 degrees.
	 */
	private void rotatePointer(float angle) {
		rotateAnimation = new RotateAnimation(pointerAngle, angle,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(300);
		rotateAnimation.setFillAfter(true);
		rotateAnimation.setInterpolator(interpolator);
		pointerView.startAnimation(rotateAnimation);
		pointerAngle = angle;
	}

	/**
	 * Writes only while the status layout is shown; a missing key yields empty text.
	 */
	private void updateBandwidth(Bundle data) {
		if (statusLayout.getVisibility() == View.VISIBLE) {
			bandWidthRealView.setText(data.getString(
					"key_test_bandwidth_real", ""));
			complianceRateView.setText(data.getString(
					"key_test_bandwidth_reach_percent", ""));
		}
	}

	/**
	 * The first progress update makes the bar visible; resetViews and status 4 in updateTestStatus
	 * hide it again.
	 */
	private void updateTestProgress(int progress) {
		testProgressBar.setVisibility(View.VISIBLE);
		testProgressBar.setProgress(progress);
	}

	/**
	 * A missing key counts as zero traffic. The number goes through formatStrategy and the unit
	 * through ByteFormatter, so value and unit sit in separate views. upTraffic is kept for
	 * buildStateBundle.
	 */
	private void updateUploadSpeed(Bundle data) {
		upTraffic = data.getLong("key_up_traffic", 0);
		upValue.setText(StrategyManager.formatStrategy.format(upTraffic));
		upMeasure.setText(ByteFormatter.formatUnit(upTraffic, true, false));
		upMeasure.setVisibility(View.VISIBLE);
	}

	private void restoreBackgroundTest() {
		SharedPreferences preferneces = getActivity().getSharedPreferences("assistTest", Context.MODE_PRIVATE);
		boolean systemBackgroundTest = preferneces.getBoolean("isSystemBackgroundTest", false);
		// Looks for a presenter that onDestroy parked under tag during an earlier background test.
		BaseView view = ViewRegistry.getInstance().getView(tag);
		// A registered view is reused only when background testing is on and it is a
		// SpeedTestPresenter. Otherwise a new presenter is made, and its flag is the inverse of
		// the background setting.
		if (systemBackgroundTest&&view != null&&view instanceof SpeedTestPresenter) {
			testTask = (SpeedTestPresenter) view;
			// The parked presenter had its listener cleared in onDestroy, so this fragment must
			// attach itself again before any state is replayed.
			testTask.setListener(this);
			// A non-null state is replayed through onRestore, which rebuilds the gauge, fields and
			// button from the saved keys.
			Bundle restoreData = testTask.getState();
			if (restoreData != null) {
				onRestore(restoreData);
			}
		} else {
			testTask = new SpeedTestPresenter(this, !systemBackgroundTest);
		}
	}

	/**
	 * Same steps as updateUploadSpeed, applied to the download fields; downTraffic is kept for
	 * buildStateBundle.
	 */
	private void updateDownloadSpeed(Bundle data) {
		downTraffic = data.getLong("key_down_traffic", 0);
		downValue.setText(StrategyManager.formatStrategy.format(downTraffic));
		downMeasure.setText(ByteFormatter.formatUnit(downTraffic, true, false));
		downMeasure.setVisibility(View.VISIBLE);
	}

	/**
	 * Binds every view from rootView, so it must run after inflation. It wires both buttons to
	 * onClick, picks the dashboard image from connectPending, parks the pointer at its resting
	 * angle and shows the bandwidth bar only for registered accounts.
	 */
	private void initViews() {
		statusLayout = (LinearLayout) rootView
				.findViewById(IdRes.test_result_status);
		bandWidthBar = (TableLayout) rootView
				.findViewById(IdRes.band_width_situation_bar);
		bandWidthView = (TextView) rootView.findViewById(IdRes.band_width);
		bandWidthRealView = (TextView) rootView
				.findViewById(IdRes.band_width_real);
		complianceRateView = (TextView) rootView
				.findViewById(IdRes.compliance_rate);
		downValue = (TextView) rootView.findViewById(IdRes.downValue);
		downMeasure = (TextView) rootView.findViewById(IdRes.measure_download);
		upValue = (TextView) rootView.findViewById(IdRes.uploadValue);
		upMeasure = (TextView) rootView.findViewById(IdRes.measure_upload);
		pointerView = (ImageView) rootView.findViewById(IdRes.pointer);
		dashboardView = (ImageView) rootView.findViewById(IdRes.dashboard);
		testProgressBar = (ProgressBar) rootView
				.findViewById(IdRes.test_situation_bar);
		serialIdView = (TextView) rootView.findViewById(IdRes.test_serial_id);
		dashView = (TextView) rootView.findViewById(IdRes.dash);
		delayView = (TextView) rootView.findViewById(IdRes.delayValue);
		packetLossView = (TextView) rootView.findViewById(IdRes.packetLoss);
		referencePointView = (TextView) rootView
				.findViewById(IdRes.reference_point);
		controlButton = (Button) rootView.findViewById(IdRes.test_control_btn);
		backButton = (Button) rootView.findViewById(IdRes.calbelix_speed_btn_back);
		controlButton.setClickable(true);
		controlButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		if (MobileIQManager.connectPending == true) {
			dashboardView
					.setImageResource(DrawableRes.dashboard_high_band_width);
		} else {
			dashboardView.setImageResource(DrawableRes.dashboard);
		}
		// The display height is read in pixels; on a display shorter than 480 px the control
		// button is hidden, and then only the presenter's own flow drives a test.
		if(getActivity().getWindowManager().getDefaultDisplay().getHeight() < 480){
			controlButton.setVisibility(View.GONE);
		}
		dashView.setText(networkStatus);
		// -30 degrees is the resting angle; resetViews uses the same value, so both idle states
		// match.
		rotatePointer(-30);
		refreshReferencePoint();
		//根据登录状态设置宽带提示无/有
		if (AccountInfo.getInstance().isRegistered()){
			bandWidthBar.setVisibility(View.VISIBLE);
			bandWidthView.setText(bandWidthText);
			bandWidthRealView.setText("");
			complianceRateView.setText("");
		}else{
			bandWidthBar.setVisibility(View.GONE);
		}

	}

	/**
	 * The strings are set as read, so an absent key leaves the field with no text rather than a
	 * dash.
	 */
	private void updatePingTest(Bundle data) {
		String delayTest = data.getString("key_delay_test");
		String packetLoss = data.getString("key_loss_package");
		delayView.setText(delayTest);
		packetLossView.setText(packetLoss);

	}

	/**
	 * Converts the pointer offset, loads the stored bandwidth for registered users and builds the
	 * network label. "No Net" is replaced by a localized string, then inserted into the networking
	 * template. With connections enabled, an active GPS starts the periodic device task; otherwise
	 * a GPS prompt may follow.
	 */
	private void initData() {
		pointerOffset = (int) (getActivity().getResources()
				.getDisplayMetrics().density * 30);
		if (AccountInfo.getInstance().isRegistered()) {
			loadBandWidth();
		}
		networkStatus = DeviceInfo.getInstance().getNetworkLabel();
		if (networkStatus.equals("No Net")) {
			networkStatus = getString(AppResources.StringRes.network_disable);
		}
		networkStatus = String.format(getString(AppResources.StringRes.networking), networkStatus);
		connectEnable = MobileIQManager.getInstance().getConnectEnable();
		if(connectEnable){
			final AgentLocationManager gpsUtil = AgentLocationManager.getInstance();
			if(gpsUtil.isGpsEnabled()){
				DeviceInfo.getInstance().startPeriodicTask();
			}else{
				SharedPreferences preferneces = getActivity().getSharedPreferences("assistTest", Context.MODE_PRIVATE);
				boolean isChecked = preferneces.getBoolean("isSystemOpenGpsSetChecked", false);
				if(isChecked){ //系统GPS打开提醒
					// onCodeMessage(4) re-reads the same preference and also shows its dialog only
					// while MobileIQApplication.checkingUpdate is false.
					onCodeMessage(4, null);
				}
			}
			PrefStore.getInstance().putBoolean("AlarmStartFromAlarm", false);
		}else{
			Toast.makeText(getActivity(), getString(AppResources.StringRes.server_reset_info), Toast.LENGTH_LONG).show();
		}
		if (AccountInfo.getInstance().isRegistered()) {
			NetClientSession.getInstance().getUserInfoAsync();
		}
	}

	/**
	 * The button text defaults to the begin-test string. Status 1 makes the button unclickable and
	 * 2 makes it clickable. Status 4 ends a run by hiding the progress bar and showing the serial
	 * id only when one is present. For -1 or any other value, only the text changes.
	 */
	private void updateTestStatus(Bundle data) {
		String text = data.getString("key_test_status_desc",
				getString(AppResources.StringRes.begin_test));
		controlButton.setText(text);
		switch (data.getInt("key_test_status", -1)) {
		case 1:
			controlButton.setClickable(false);
			break;
		case 2:
			controlButton.setClickable(true);
			break;
		case 4:
			String serialId = data.getString("key_test_serial_id");
			testProgressBar.setVisibility(View.GONE);
			if (serialId == null) {
				serialIdView.setVisibility(View.GONE);
			} else {
				serialIdView.setVisibility(View.VISIBLE);
				serialIdView.setText(serialId);
			}
			break;
		}
	}

	private void loadBandWidth() {
		SharedPreferences pref = getActivity().getSharedPreferences("acountInfo",
				Context.MODE_PRIVATE);
		// Reads the "acountInfo" preferences; with no stored value the bandwidth shows as empty
		// text.
		bandWidthText = pref.getString("bandWidth", "");
	}

	/**
	 * Returns every result field to its idle look: dashes for values, hidden units, status layout,
	 * serial id and progress, progress zero, and the pointer at -30.
	 */
	private void resetViews() {
		controlButton.setClickable(true);
		controlButton.setText(getString(AppResources.StringRes.begin_test));
		upValue.setText("-");
		downValue.setText("-");
		delayView.setText("-");
		packetLossView.setText("-");
		bandWidthRealView.setText("");
		complianceRateView.setText("");
		statusLayout.setVisibility(View.GONE);
		upMeasure.setVisibility(View.GONE);
		downMeasure.setVisibility(View.GONE);
		serialIdView.setVisibility(View.GONE);
		testProgressBar.setVisibility(View.GONE);
		testProgressBar.setProgress(0);
		rotatePointer(-30);
	}

	/**
	 * The data argument is used only as the first message when the builder is created. Code 2
	 * defers to the activity's network dialog, 3 offers feedback when there is no network, 4 asks
	 * to open GPS settings, and 5 and 6 end server lookup. Code 13 shows the lookup spinner, 14
	 * hides it and 8 warns about traffic. Any other code only ensures the builder exists.
	 */
	@Override
	public void onCodeMessage(int code, String data) {
		if(alertBuilder==null){
			alertBuilder = new AlertDialog.Builder(getActivity()).setTitle(AppResources.StringRes.information).setMessage(data).setNegativeButton(AppResources.StringRes.cancel,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
		}
		switch(code){
		case 2:
			((BaseActivity)getActivity()).showNetworkServiceDialog();
			break;
			
		case 3: //无网络
			alertBuilder.setMessage(AppResources.StringRes.disconnectionnet).setPositiveButton(AppResources.StringRes.feedback1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent intentFeedBackActivity = new Intent(getActivity(),
							FeedBackActivity.class);
					intentFeedBackActivity.putExtra(
							"connect_enable", true);
					startActivity(intentFeedBackActivity);
				}
			});
			alertBuilder.create().show();
			break;
			
		case 4: //无GPS
			SharedPreferences preferneces = getActivity().getSharedPreferences("assistTest", Context.MODE_PRIVATE);
			boolean isChecked = preferneces.getBoolean("isSystemOpenGpsSetChecked", false);
			if(isChecked){
				alertBuilder.setMessage(AppResources.StringRes.calbelix_open_gps);
				alertBuilder.setPositiveButton(AppResources.StringRes.ok,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
						DeviceInfo.getInstance().startPeriodicTask();
						dialog.dismiss();
						MobileIQApplication.connected = true;
						MobileIQApplication.checkingUpdate = true;
					}
				});
				alertBuilder.setNegativeButton(AppResources.StringRes.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
				        MobileIQApplication.checkingUpdate = true;
					}
				});
				// Either GPS button sets checkingUpdate to true, so once the prompt is answered it
				// is not shown again while that flag stays true.
				if(MobileIQApplication.checkingUpdate==false){
					alertBuilder.create().show();
				}
			}
			break;
		case 5://获取提示服务器失败，请检查后重试
			// Codes 5 and 6 first route through 14 to dismiss the spinner that code 13 opened for
			// the server lookup.
			onCodeMessage(14, null);
			alertBuilder.setMessage(getString(AppResources.StringRes.calbelix_geting_refers_failed_diag));
			alertBuilder.setPositiveButton(getString(AppResources.StringRes.ok),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					Intent intentWifiDiagnosisActivity = new Intent(
							getActivity(), WifiDiagnosisActivity.class);
					startActivity(intentWifiDiagnosisActivity);
				}
			});
			alertBuilder.create().show();
			break;
		case 6:
			onCodeMessage(14, null);
			break;
		case 13://正在获取服务器，请稍后…
			// The spinner is created once and reused; later code 13 calls only show it again, and
			// it can be cancelled by the user.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
				progressDialog
						.setMessage(getString(AppResources.StringRes.calbelix_geting_refers));
				progressDialog.setTitle(getString(AppResources.StringRes.information));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(true);
			}
			progressDialog.show();
			break;
		case 14://完成获取服务器操作
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			break;
		case 8: //流量测试提示
			alertBuilder.setMessage(AppResources.StringRes.calbelix_test_traffic);
			alertBuilder.setPositiveButton(AppResources.StringRes.ok,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					// Confirming the traffic warning calls stop on the current task.
					testTask.stop();
				}
			});
			alertBuilder.create().show();
			break;
		}
	}

	/**
	 * Each part is applied only when its flag key is true, so a partial bundle touches only those
	 * views. The first update also expands the hidden status layout with an animation. For
	 * example, a bundle whose only flag is key_update_test_progress, with progress 40, expands the
	 * layout and sets the bar to 40.
	 */
	@Override
	public void onRestore(Bundle data) {
		if (statusLayout.getVisibility() == View.GONE) {
			statusLayout.setVisibility(View.VISIBLE);
			AnimationHelper.createExpandAnimator(statusLayout, pointerOffset).start();
		}
		if (data.getBoolean("key_test_bandwidth_info", false)) {
			updateBandwidth(data);
		}
		if (data.getBoolean("key_update_pointer_angle", false)) {
			rotatePointer(data.getFloat("key_pointer_angle", 0));
		}
		if (data.getBoolean("key_update_test_progress", false)) {
			int K = data.getInt("key_test_progress", 0);
			updateTestProgress(K);
		}
		if (data.getBoolean("key_update_upload_speed", false)) {
			updateUploadSpeed(data);
		}
		if (data.getBoolean("key_update_download_speed", false)) {
			updateDownloadSpeed(data);
		}
		if (data.getBoolean("key_update_ping_test", false)) {
			updatePingTest(data);
		}
		if (data.getBoolean("key_update_test_status", false)) {
			updateTestStatus(data);
		}
		if (data.getBoolean("key_update_test_reference_points", false)) {
			refreshReferencePoint();
		}
	}

	public void showToastMessage(int resId) {
		Toast.makeText(getActivity(), resId, Toast.LENGTH_LONG).show();
	}

	/**
	 * Listens for three actions. A version-check result goes to the activity's handler, with
	 * SpeedTestActivity's class name. A server-connection change refreshes both the network label
	 * and the reference point, while a connectivity change refreshes only the label. The receiver
	 * is unregistered in onDestroy.
	 */
	private void registerNetworkReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("MOBILE_IQ_CHECK_LAST_VERSION");
		intentFilter.addAction("com.calbelix.mobileiq.action.SERVER_CONNECT_CHANGED");
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		networkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("MOBILE_IQ_CHECK_LAST_VERSION")) {
					((BaseActivity)getActivity()).handleVersionCheckResult(intent, true, SpeedTestActivity.class.getName());
				}
				if (intent.getAction().equals("com.calbelix.mobileiq.action.SERVER_CONNECT_CHANGED")) {
					refreshNetworkStatus();
					refreshReferencePoint();
				}
				if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					refreshNetworkStatus();
				}
			}
		};
		getActivity().registerReceiver(networkReceiver, intentFilter);
	}

	private void unregisterNetworkReceiver() {
		getActivity().unregisterReceiver(networkReceiver);
	}

	/**
	 * Same mapping as initData, but writes straight into dashView, so it needs initViews to have
	 * run.
	 */
	private void refreshNetworkStatus() {
		networkStatus = DeviceInfo.getInstance().getNetworkLabel();
		if (networkStatus.equals("No Net")) {
			networkStatus = getString(AppResources.StringRes.network_disable);
		}
		dashView.setText(String.format(getString(AppResources.StringRes.networking),
				networkStatus));
	}
	/**
	 * Shows the name of the first entry from getTopServers(1). The name stays "-" when the array
	 * is null or empty, or when the entry or its "name" field cannot be read as JSON.
	 */
	private void refreshReferencePoint() {
		String name = "-";
		JSONArray jarray = AgentConfig
				.getInstance().getTopServers(1);
		if (jarray != null&&jarray.length()>0) {
			JSONObject json;
			try {
				json = jarray.getJSONObject(0);
				name = json.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		referencePointView
				.setText(getString(AppResources.StringRes.reference_point) + ": " + name);
	}

	@Override
	public Object request(int code, Bundle data) {
		return null;
	}

	@Override
	public void open() {
		resetViews();
	}

	/**
	 * Resets the views, then maps the index to a message code: 0 to 2, 1 to 3, 2 to 5 plus a
	 * no-reference-point toast, and 4 to 8. Any other index only resets.
	 */
	@Override
	public void openAt(int i) {
		this.open();
		switch (i) {
		case 0:
			onCodeMessage(2, null);
			break;
		case 1:
			onCodeMessage(3, null);
			break;
		case 2:
			onCodeMessage(5, null);
			showToastMessage(AppResources.StringRes.referencespoint_none);
			break;
		case 4:
			onCodeMessage(8, null);
			break;
		}
	}

	/**
	 * Snapshots the visible screen into the keys onRestore reads, setting each update flag it can
	 * fill. Speeds are included only when nonzero. The button's clickability is stored as status 2
	 * when clickable and 1 otherwise; for example, a run in progress with an unclickable button
	 * restores as 1, which disables it again.
	 */
	private Bundle buildStateBundle() {
		Bundle data = new Bundle();
		data.putBoolean("key_test_bandwidth_info", true);
		data.putString("key_test_bandwidth_real", bandWidthRealView.getText()
				.toString());
		data.putString("key_test_bandwidth_reach_percent", complianceRateView
				.getText().toString());
		data.putBoolean("key_update_pointer_angle", true);
		data.putFloat("key_pointer_angle", pointerAngle);
		data.putBoolean("key_update_test_progress", true);
		data.putInt("key_test_progress", testProgressBar.getProgress());
		if (upTraffic != 0) {
			data.putBoolean("key_update_upload_speed", true);
			data.putLong("key_up_traffic", upTraffic);
		}
		if (downTraffic != 0) {
			data.putBoolean("key_update_download_speed", true);
			data.putLong("key_down_traffic", downTraffic);
		}
		data.putBoolean("key_update_ping_test", true);
		data.putString("key_delay_test", delayView.getText().toString());
		data.putString("key_loss_package", packetLossView.getText().toString());
		data.putBoolean("key_update_test_status", true);
		data.putString("key_test_status_desc", controlButton.getText().toString());
		int status = controlButton.isClickable() ? 2
				: 1;
		data.putInt("key_test_status", status);
		data.putBoolean("key_update_test_reference_points", true);
		return data;
	}

	@Override
	public void close() {
		this.open();
		this.showToastMessage(AppResources.StringRes.speed_test_cancel);
	}

	@Override
	public void dispatch(Dispatcher.EventReceiver receiver, int arg1, Bundle arg2) {
	}

	@Override
	public void onMessage(String arg0) {
		Toast.makeText(getActivity(), arg0, Toast.LENGTH_LONG).show();
	}

	@Override
	public void reset() {
		this.showToastMessage(AppResources.StringRes.speed_test_completed);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == IdRes.calbelix_speed_btn_back) {
			getActivity().onBackPressed();
		} else if (id == IdRes.test_control_btn) {
			if (MobileIQManager.connectPending == true) {
				dashboardView.setImageResource(DrawableRes.dashboard_high_band_width);
			} else {
				dashboardView.setImageResource(DrawableRes.dashboard);
			}
			testTask.start();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(LayoutRes.new_speed_test, container, false);
		initData();
		initViews();
		restoreBackgroundTest();
		registerNetworkReceiver();
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		unregisterNetworkReceiver();
		SharedPreferences preferneces = getActivity().getSharedPreferences("assistTest", Context.MODE_PRIVATE);
		boolean systemBackgroundTest = preferneces.getBoolean("isSystemBackgroundTest", false);
		if (testTask != null) {
			if(systemBackgroundTest&& testTask.isReady()){
				onMessage(getString(AppResources.StringRes.alert_testing_in_background));
				testTask.setListener((StateCallback) null);
				testTask.restoreState(buildStateBundle());
				ViewRegistry.getInstance().putView(tag, testTask);
			}else{
				testTask.dispose();
			}
		}
		super.onDestroy();
	}
}
