/*
 * Runs a three-page network test screen for HTTP, traceroute and ping, where each page of the
 * ViewPager is a result fragment. The activity drives the tests through a ReportView controller
 * that holds it as its ControlCallback listener. onCreate builds the fragments, binds the views,
 * then picks or creates the controller and calls its start. Configuration arrives through
 * onRestore, which fills the per-type site maps and result lists. The testType field is the shared
 * state: page selection sets it, and it decides which site map, selected site and fragment the
 * site dialog, site field and start path use.
 */
package com.calbelix.mobileiq.app.activity;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gigamole.navigationtabstrip.NavigationTabStrip;
import com.calbelix.mobileiq.AppResources.DrawableRes;
import com.calbelix.mobileiq.AppResources.IdRes;
import com.calbelix.mobileiq.AppResources.LayoutRes;
import com.calbelix.mobileiq.AppResources.StringRes;
import com.calbelix.mobileiq.animation.AnimationHelper;
import com.calbelix.mobileiq.app.Dispatcher;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.adapter.ProfessionalTestViewPaperAdapter;
import com.calbelix.mobileiq.app.callback.ControlCallback;
import com.calbelix.mobileiq.app.fragment.ProfessionalTestFragment;
import com.calbelix.mobileiq.app.task.BaseView;
import com.calbelix.mobileiq.app.task.ReportView;
import com.calbelix.mobileiq.app.task.ViewRegistry;
import com.calbelix.mobileiq.app.presenter.NetworkTestPresenter;
import com.calbelix.mobileiq.constants.TestResultConstants;
import com.calbelix.mobileiq.core.PrefStore;
import com.calbelix.mobileiq.model.TestResultItem;
import com.calbelix.mobileiq.sdk.MobileIQManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfessionalTestActivity extends FragmentActivity implements
		OnPageChangeListener, OnClickListener, ControlCallback,
		TestResultConstants {
	/**
	 * Also the key under which a still-active controller is parked in ViewRegistry on back and
	 * looked up again by initTestController, so both places must use this same string.
	 */
	private static final String TAG = "ProfessionalTestActivity";
	private ViewPager viewPager;
	private NavigationTabStrip tabStrip;
	private ProfessionalTestViewPaperAdapter pagerAdapter;
	private ProfessionalTestFragment httpFragment;
	private ProfessionalTestFragment traceFragment;
	private ProfessionalTestFragment pingFragment;
	/**
	 * List order fixes page order (0 HTTP, 1 traceroute, 2 ping), which onPageSelected and
	 * onRestore rely on when mapping between page index and testType.
	 */
	private List<Fragment> fragments;
	private Button backButton;
	private Button exportButton;
	private Button destinationButton;
	private Button testControlButton;
	/**
	 * Shown over the tab strip and pager by start and hidden again by stop.
	 */
	private TextView tabCover;
	private TextView viewPagerCover;
	private TextView titleText;
	private String currentSite;
	private EditText siteEditText;
	private AlertDialog siteDialog;
	private AlertDialog messageDialog = null;
	/**
	 * Each array holds the key set of the matching site map and is null until applySites runs; the
	 * selected-site fields stay null until the user picks from the dialog.
	 */
	private String[] httpSiteNames = null;
	private String[] traceSiteNames = null;
	private String[] pingSiteNames = null;
	private String[] currentSiteNames = null;
	private String httpSelectedSite = null;
	private String traceSelectedSite = null;
	private String pingSelectedSite = null;
	/**
	 * Aliases one of the three per-type map and name-array pairs, chosen by selectSiteMap from
	 * testType.
	 */
	private Map<String, String> currentSiteMap;
	private Map<String, String> httpSites;
	private Map<String, String> traceSites;
	private Map<String, String> pingSites;
	/**
	 * Holds the three result lists under the key_*_test_items keys; built by applyTestItems,
	 * handed to the controller, and read back by restoreTestItems.
	 */
	private Map<String, Object> testItems;
	// 11: HTTP, 10: traceroute, 38: ping
	private int testType = 11;
	private ProgressBar statusBar;
	private ValueAnimator progressAnimator;
	private LinearLayout progressLayout;
	private ReportView testController;

	@Override
	public Object request(int callType, Bundle params) {
		// No request type is served; every call gets null.
		return null;
	}

	@Override
	public void start() {
		// Only the running type's fragment is cleared first. The progress bar is reset to 0 before
		// the slide animator plays, so a new run never shows the last run's value.
		startCurrentTest();
		tabCover.setVisibility(View.VISIBLE);
		viewPagerCover.setVisibility(View.VISIBLE);
		siteEditText.setEnabled(false);
		destinationButton.setClickable(false);
		testControlButton.setBackgroundResource(DrawableRes.icon_test_stop);
		statusBar.setProgress(0);
		statusBar.setVisibility(View.VISIBLE);
		progressAnimator.start();
	}

	@Override
	public void startAt(int idx) {
		// The index is used directly as the progress value.
		statusBar.setProgress(idx);
	}

	@Override
	public void onCodeMessage(int message, String source) {
		// Only code 6 is handled, as a dialog; other codes are ignored. reportError routes through
		// this same code.
		switch (message) {
		case 6:
			showMessage(source);
			break;
		}
	}

	@Override
	public void onRestore(Bundle bundle) {
		// The config block must run before the status block: status restore reads httpSiteNames[0]
		// as its default site, and setParams needs testItems, which applyTestItems creates. A null
		// payload only shows the server-reset toast.
		if (bundle.getBoolean("key_on_update_config", false)) {
			Serializable value = bundle.getSerializable("key_update_config_content");
			if (value == null)
				pauseAt(StringRes.server_reset_info);
			else {
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) value;
				applySites(map);
				applyTestItems(map);
				testController.setParams(testItems);
			}
		}

		if (bundle.getBoolean("key_restore_status", false)) {
			testType = bundle.getInt("key_restore_status_test_type", 11);
			currentSite = bundle.getString("key_restore_status_test_web_site",
					httpSiteNames[0]);
			// Maps the restored type to its page, with unknown types falling to page 0; for
			// example, type 38 selects page 2.
			switch (testType) {
			case 11:
			default:
				viewPager.setCurrentItem(0);
				break;
			case 10:
				viewPager.setCurrentItem(1);
				break;
			case 38:
				viewPager.setCurrentItem(2);
				break;
			}

			// Re-runs start so the locked inputs and progress bar come back for a test that was
			// running.
			if (bundle.getBoolean("key_restore_status_test_running", false)) {
				start();
			}
		}
	}

	@Override
	public void dispatch(Dispatcher.EventReceiver src, int event, Bundle params) {
	}

	@Override
	public void onMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void stop() {
		tabCover.setVisibility(View.GONE);
		viewPagerCover.setVisibility(View.GONE);
		siteEditText.setEnabled(true);
		destinationButton.setClickable(true);
		testControlButton.setBackgroundResource(DrawableRes.icon_test_start);
		statusBar.setVisibility(View.GONE);
		// Reversing the slide animator undoes the offset that start played. restoreTestItems then
		// reloads all three fragments from testItems, so this relies on configuration having been
		// applied.
		progressAnimator.reverse();
		restoreTestItems();
	}

	@Override
	public void stopAt(int reason) {
		// Reason codes 1, 3 and 4 map to toasts; any other reason shows nothing.
		switch (reason) {
		case 1:
			pauseAt(StringRes.server_reset_info);
			break;
		case 3:
			pauseAt(StringRes.sdcard_none);
			break;
		case 4:
			pauseAt(StringRes.export_no_data);
			break;
		}
	}

	@Override
	public void reportError(String error) {
		onCodeMessage(6, error);
	}

	@Override
	public void pause() {
		// A full stop, with the UI unlocked and results restored, followed by a completion toast.
		stop();
		pauseAt(StringRes.professional_test_completed);
	}

	@Override
	public void pauseAt(int reason) {
		// The int is a string resource id, so this uses the resource overload of Toast.makeText.
		Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onBackPressed() {
		SharedPreferences settings = getSharedPreferences("assistTest",
				Context.MODE_PRIVATE);
		boolean isSystemBackground = settings.getBoolean(
				"isSystemBackgroundTest", false);

		if (null != testController) {
			// With the background preference on and the controller active, the listener is
			// detached so the controller stops calling this finishing activity, and the controller
			// is stored for the next instance. Otherwise it is disposed. Either way, super then
			// finishes the activity.
			if (isSystemBackground && testController.isActive()) {
				onMessage(getString(StringRes.alert_testing_in_background));
				testController.setListener((ControlCallback) null);
				ViewRegistry.getInstance().putView(TAG, testController);
			} else {
				testController.dispose();
			}
		}
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Buttons are matched by view id. The control button reads the edit text at click time, so
		// a typed address overrides the dialog choice before report is called with the current
		// type.
		if (id == backButton.getId()) {
			onBackPressed();
		} else if (id == exportButton.getId()) {
			testController.stop();
		} else if (id == destinationButton.getId()) {
			showSiteDialog();
		} else if (id == testControlButton.getId()) {
			currentSite = siteEditText.getText().toString();
			testController.report(testType, currentSite, testItems);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.activity_professional_test);

		// The order is required. initFragments creates the pagerAdapter that initViews attaches,
		// initViews creates the progressAnimator that start uses, and the controller must exist
		// before its start is called.
		initFragments();
		initViews();
		initTestController();
		testController.start();
	}

	private void initTestController() {
		SharedPreferences settings = getSharedPreferences("assistTest",
				Context.MODE_PRIVATE);
		boolean isSystemBackground = settings.getBoolean(
				"isSystemBackgroundTest", false);

		// Reuse a controller left running in the background, if any
		BaseView view = ViewRegistry.getInstance().getView(TAG);
		// A registry entry is reused only when the preference is on and the entry is a
		// NetworkTestPresenter; this activity is then reattached as its listener.
		if (isSystemBackground && null != view
				&& view instanceof NetworkTestPresenter) {
			testController = (ReportView) view;
			testController.setListener(this);
		} else {
			testController = new NetworkTestPresenter(this, !isSystemBackground);
		}
	}

	private void initFragments() {
		// When the connection is enabled, the "AlarmStartFromAlarm" flag is reset to false;
		// otherwise only a warning toast is shown, and the screen still builds.
		if (MobileIQManager.getInstance().getConnectEnable()) {
			PrefStore.getInstance().putBoolean("AlarmStartFromAlarm",
					false);
		} else {
			pauseAt(StringRes.server_reset_info);
		}

		fragments = new ArrayList<Fragment>();
		httpFragment = new ProfessionalTestFragment();
		traceFragment = new ProfessionalTestFragment();
		pingFragment = new ProfessionalTestFragment();
		fragments.add(httpFragment);
		fragments.add(traceFragment);
		fragments.add(pingFragment);
		pagerAdapter = new ProfessionalTestViewPaperAdapter(
				getSupportFragmentManager(), fragments);

		// Added to the application's activity list here and removed in onDestroy.
		MobileIQApplication.getInstance().activities.add(this);
	}

	private void initViews() {
		progressLayout = (LinearLayout) findViewById(IdRes.test_progress_layout);
		destinationButton = (Button) findViewById(IdRes.btn_destination_sites);
		testControlButton = (Button) findViewById(IdRes.btn_test_control);
		siteEditText = (EditText) findViewById(IdRes.et_destination_site);
		statusBar = (ProgressBar) findViewById(IdRes.test_status_bar);
		viewPager = (ViewPager) findViewById(IdRes.viewpager);
		tabStrip = (NavigationTabStrip) findViewById(IdRes.viewpager_tab);
		backButton = (Button) findViewById(IdRes.calbelix_btn_back);
		exportButton = (Button) findViewById(IdRes.calbelix_btn_other);
		
		titleText = (TextView) findViewById(IdRes.calbelix_tv_title);
		tabCover = (TextView) findViewById(IdRes.tv_tab_cover);
		viewPagerCover = (TextView) findViewById(IdRes.tv_viewpager_cover);

		backButton.setOnClickListener(this);
		exportButton.setOnClickListener(this);
		destinationButton.setOnClickListener(this);
		testControlButton.setOnClickListener(this);

		titleText.setText(StringRes.professeional_test);
		exportButton.setBackgroundResource(DrawableRes.professional_export);

		viewPager.setAdapter(pagerAdapter);
		tabStrip.setViewPager(viewPager);
		tabStrip.setOnPageChangeListener(this);

		// The slide distance is 20 dp converted to pixels and truncated; at density 2.0 this is 40
		// px, and at 1.5 it is 30 px.
		progressAnimator = AnimationHelper.createSlideAnimator(
				progressLayout,
				(int) (getResources().getDisplayMetrics().density * 20.0F));
	}

	private void updateSiteField() {
		// Prefers the user's last pick for this type; otherwise it uses the address that the first
		// name maps to. For example, on the ping page with no pick, the field shows
		// pingSites.get(pingSiteNames[0]). It must run after selectSiteMap.
		switch (testType) {
		case 11:
			currentSite = httpSelectedSite != null ? httpSelectedSite
					: currentSiteMap.get(currentSiteNames[0]);
			break;
		case 10:
			currentSite = traceSelectedSite != null ? traceSelectedSite
					: currentSiteMap.get(currentSiteNames[0]);
			break;
		case 38:
			currentSite = pingSelectedSite != null ? pingSelectedSite
					: currentSiteMap.get(currentSiteNames[0]);
			break;
		}

		siteEditText.setText(currentSite);
	}

	private void selectSiteMap() {
		// Dropping the cached dialog forces showSiteDialog to rebuild it, because a built dialog
		// keeps the item list it was created with.
		siteDialog = null;
		switch (testType) {
		case 11:
			currentSiteNames = httpSiteNames;
			currentSiteMap = httpSites;
			break;
		case 10:
			currentSiteNames = traceSiteNames;
			currentSiteMap = traceSites;
			break;
		case 38:
			currentSiteNames = pingSiteNames;
			currentSiteMap = pingSites;
			break;
		}
	}

	private void startCurrentTest() {
		// Only the fragment of the type about to run is cleared; the other pages keep their
		// results.
		switch (testType) {
		case 11:
			httpFragment.clearResults();
			break;
		case 10:
			traceFragment.clearResults();
			break;
		case 38:
			pingFragment.clearResults();
			break;
		}
	}

	@SuppressWarnings("unchecked")
	private void restoreTestItems() {
		// Gives each fragment back its stored list from testItems.
		httpFragment.setResults((List<TestResultItem>) testItems
				.get("key_http_test_items"));
		traceFragment.setResults((List<TestResultItem>) testItems
				.get("key_trace_test_items"));
		pingFragment.setResults((List<TestResultItem>) testItems
				.get("key_ping_test_items"));
	}

	private void showSiteDialog() {
		if (currentSiteNames == null)
			pauseAt(StringRes.server_reset_info);
		else {
			// The dialog is reused on later opens until the site names change.
			if (siteDialog == null)
				siteDialog = new AlertDialog.Builder(this)
						.setTitle(StringRes.select_common_ip)
						.setItems(currentSiteNames,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The chosen address becomes both this type's saved pick
										// and currentSite. report is then called at once, the same
										// call the control button makes.
										switch (testType) {
										case 11:
											currentSite = httpSelectedSite = currentSiteMap
													.get(currentSiteNames[which]);
											break;
										case 10:
											currentSite = traceSelectedSite = currentSiteMap
													.get(currentSiteNames[which]);
											break;
										case 38:
											currentSite = pingSelectedSite = currentSiteMap
													.get(currentSiteNames[which]);
											break;
										}

										siteEditText.setText(currentSite);
										testController.report(testType,
												currentSite, testItems);
									}
								}).create();
			siteDialog.show();
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int idx) {
		// Indices outside 0 to 2 leave testType unchanged. Either way, the names, map and site
		// field are refreshed for the type.
		switch (idx) {
		case 0:
			testType = 11;
			break;
		case 1:
			testType = 10;
			break;
		case 2:
			testType = 38;
			break;
		}

		selectSiteMap();
		updateSiteField();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The animator is cancelled and the dialogs are dismissed so that nothing still refers to
		// the destroyed window.
		if (null != progressAnimator) {
			progressAnimator.cancel();
			progressAnimator = null;
		}
		if (null != siteDialog) {
			siteDialog.dismiss();
		}
		if (null != messageDialog) {
			messageDialog.dismiss();
		}

		{
			// The site and result references are cleared with the activity.
			currentSite = null;
			httpSelectedSite = null;
			traceSelectedSite = null;
			pingSelectedSite = null;
			currentSiteMap = null;
			httpSiteNames = null;
			traceSiteNames = null;
			pingSiteNames = null;
			currentSiteNames = null;
			httpSites = null;
			traceSites = null;
			pingSites = null;
			testItems = null;
		}

		MobileIQApplication.getInstance().activities.remove(this);
	}

	@SuppressWarnings("unchecked")
	private void applySites(Map<String, Object> map) {
		httpSites = (Map<String, String>) map.get("key_http_web_sites");
		traceSites = (Map<String, String>) map.get("key_trace_web_sites");
		pingSites = (Map<String, String>) map.get("key_ping_web_sites");
		// Dialog names come from each map's key set, so their order follows that map's iteration
		// order. A chosen name is later turned back into an address through the same map. All
		// three maps must be present.
		httpSiteNames = httpSites.keySet().toArray(new String[0]);
		traceSiteNames = traceSites.keySet().toArray(new String[0]);
		pingSiteNames = pingSites.keySet().toArray(new String[0]);

		selectSiteMap();
		updateSiteField();
	}

	@SuppressWarnings("unchecked")
	private void applyTestItems(Map<String, Object> map) {
		List<TestResultItem> httpTestItems = (List<TestResultItem>) map
				.get("key_http_test_items");
		List<TestResultItem> traceTestItems = (List<TestResultItem>) map
				.get("key_trace_test_items");
		List<TestResultItem> pingTestItems = (List<TestResultItem>) map
				.get("key_ping_test_items");
		// The references given to the fragments are also stored in a fresh testItems map, which
		// stop later uses to refill the fragments.
		httpFragment.setResults(httpTestItems);
		traceFragment.setResults(traceTestItems);
		pingFragment.setResults(pingTestItems);
		testItems = new HashMap<String, Object>();
		testItems.put("key_http_test_items", httpTestItems);
		testItems.put("key_trace_test_items", traceTestItems);
		testItems.put("key_ping_test_items", pingTestItems);
	}

	private void showMessage(String msg) {
		// The dialog is built once; later calls only replace its message, and OK just dismisses
		// it.
		if (messageDialog == null) {
			messageDialog = new AlertDialog.Builder(this)
					.setTitle(StringRes.information)
					.setNegativeButton(StringRes.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
		}

		messageDialog.setMessage(msg);
		messageDialog.show();
	}
}
