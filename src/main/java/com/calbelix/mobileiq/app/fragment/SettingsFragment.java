/*
 * A settings screen built on the framework preference API and backed by the shared-preferences
 * file "assistTest". onCreate inflates the XML screen, walks it to attach this fragment as click
 * and change listener, and fills summaries from AgentConfig. Clicks on working mode, test interval
 * and SMS threshold open dialogs that write the preference store and, for the first two, push the
 * value to ServerConfig. onPreferenceChange validates each edit, and a server address change
 * starts a connect guarded by a 10-second timeout. A broadcast receiver, registered in
 * onViewCreated and unregistered in onDestroyView, closes the connect and version-check progress
 * dialogs when results arrive.
 */
package com.calbelix.mobileiq.app.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.calbelix.agent.constants.AgentEnums.PowerMode;
import com.calbelix.agent.settings.ServerConfig;
import com.calbelix.apn.ByteFormatter;
import com.calbelix.apn.IpAddressUtils;
import com.calbelix.model.DeviceInfo;
import com.calbelix.lang.LangPackage;
import com.calbelix.mobileiq.AppResources;
import com.calbelix.mobileiq.animation.ConnectionResultHandler;
import com.calbelix.mobileiq.animation.TaskBarController;
import com.calbelix.mobileiq.app.MobileIQApplication;
import com.calbelix.mobileiq.app.custom.CustomizePreference;
import com.calbelix.mobileiq.app.custom.EditTextStringPreference;
import com.calbelix.mobileiq.app.task.ViewRegistry;
import com.calbelix.mobileiq.config.AppConfigParser;
import com.calbelix.mobileiq.config2.AgentConfig;
import com.calbelix.mobileiq.config2.NetClientSession;
import com.calbelix.mobileiq.sdk.MobileIQManager;
import com.calbelix.mobileiq.test.TestManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener, View.OnClickListener, CustomizePreference.OnBindViewListener {

    private static final String TAG = "SettingsFragment";

    /**
     * Key of the CustomizePreference row that carries the version-check button;
     * bindServerPreferences and onBind treat it apart from every other row.
     */
    private static final String KEY_VERSION_CHECK = "versionCheck";

    /**
     * The five ip_info keys name read-only rows whose summaries are filled once in
     * updateSummaries; onPreferenceChange has no branch for them.
     */
    private static final String KEY_IP_INFO_LOCATION = "key_ip_info_location";

    private static final String KEY_IP_INFO_LOCAL_IP = "key_ip_info_local_ip";

    private static final String KEY_IP_INFO_INET_IP = "key_ip_info_inet_ip";

    private static final String KEY_IP_INFO_SERVER_NAME = "key_ip_info_server_name";

    private static final String KEY_IP_INFO_CLIENT_ID_NAME = "key_ip_info_client_id_name";

    private static final String KEY_ALWAYS_USE_SERVER = "isAlwaysUseServer";

    private static final String KEY_SERVER_ADDRESS = "serverAddress";

    private static final String KEY_SERVER_CHECKED = "isServerChecked";

    private static final String KEY_WORKING_MODE = "workingMode";

    /**
     * Test interval and SMS threshold are stored as longs at 1,000,000 units per second of picked
     * time, as computed in the two time-picker dialogs.
     */
    private static final String KEY_TEST_INTERVAL = "testInterval";

    private static final String KEY_SMS_COMPLAINT_SET = "isSmsComplaintSetChecked";

    private static final String KEY_SMS_ASSIST_TEST_SET = "isSmsAssistTestSetChecked";

    private static final String KEY_SMS_TIME_THRESHOLD = "smsAssistTestTimeThreshold";

    private static final String KEY_SMS_ASSIST_TEST_COUNT = "smsAssistTestCount";

    private static final String KEY_DGNS_OPT_DEFAULT = "dgnsOptDefault";

    private static final String KEY_DGNS_INET_DEFAULT = "dgnsInetDefault";

    private static final String KEY_DGNS_HTTP_DEFAULT = "dgnsHttpDefault";

    private static final String KEY_SYSTEM_TASKBAR_SET = "isSystemTaskBarSetChecked";

    private static final String KEY_SYSTEM_BACKGROUND_TEST = "isSystemBackgroundTest";

    /**
     * Time in milliseconds before connectTimeoutTask gives up waiting for a SERVER_CONNECT_CHANGED
     * broadcast.
     */
    private static final long DELAY_TIMEOUT_MS = 10000;

    /**
     * Created on the thread that builds the fragment, so posted timeout tasks run on that thread's
     * looper.
     */
    private Handler handler = new Handler();

    /**
     * Set as the PreferenceManager file name in onCreate, so every getEditor() and
     * getSharedPreferences() call here uses this file, including the server history set.
     */
    private static final String PREF_FILE_NAME = "assistTest";

    private ListView listView;

    private EditTextStringPreference serverAddressPreference;

    private ProgressDialog connectDialog;

    private ProgressDialog versionCheckDialog;

    private IntentFilter statusIntentFilter;

    private BroadcastReceiver statusReceiver;

    /**
     * Set by the version-check button just before the async request. The receiver reads it to tell
     * a requested result from an unrequested one, then clears it.
     */
    private boolean versionCheckRequested = false;

    /**
     * Runs as the pre-dialog action of the server address preference, registered in
     * bindServerPreferences. It lists the saved server history in a single-choice chooser and
     * passes true to setSuppressDialog when it does so.
     */
    private Runnable loadServerListTask = new Runnable() {
        @Override
        public void run() {
            Context context = getActivity();
            Set<String> historySet = loadServerHistory();
            if (historySet.size() > 0) {
                serverAddressPreference.setSuppressDialog(true);
                showServerChooser(serverAddressPreference, historySet);
            } else {
                Toast.makeText(context, getString(AppResources.StringRes.server_list_empty),
                        Toast.LENGTH_SHORT).show();
                serverAddressPreference.setSuppressDialog(false);
            }
        }
    };

    /**
     * Posted by onPreferenceChange after each server address change. If the receiver has not
     * already dismissed and nulled connectDialog, this closes it and shows the no-connection
     * toast.
     */
    private Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // connectDialog is null once the receiver or onDestroy has handled it, so a late run
            // of this task shows nothing.
            if (connectDialog != null) {
                connectDialog.dismiss();
                connectDialog = null;
                Toast.makeText(getActivity(), LangPackage.getInstance().getString("Lang.NetClient.networkNoConnect"), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Kept between chooser openings; showServerChooser overwrites it only when the saved URL
     * matches a history entry, otherwise the previous index is reused.
     */
    private int selectedServerIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The file name must be set before addPreferencesFromResource, because inflation reads and
        // binds values from whichever file the manager names at that moment.
        getPreferenceManager().setSharedPreferencesName(PREF_FILE_NAME);
        addPreferencesFromResource(AppResources.XmlRes.settings_preferences);
        // Listeners are attached before summaries are filled. updateSummaries sets summaries and
        // text directly, which does not call onPreferenceChange.
        bindServerPreferences(getPreferenceScreen());
        updateSummaries(getPreferenceScreen());
    }

    /**
     * Recurses through nested PreferenceGroups so that every leaf preference, however deep, is
     * wired. The server address lookup at the top is repeated at each level and yields the same
     * object each time.
     */
    private void bindServerPreferences(PreferenceGroup parent) {
        serverAddressPreference = (EditTextStringPreference) getPreferenceScreen().findPreference(
                KEY_SERVER_ADDRESS);
        serverAddressPreference.setPreDialogAction(loadServerListTask);

        for (int i = 0; i < parent.getPreferenceCount(); i++) {
            Preference preference = parent.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                bindServerPreferences((PreferenceGroup) preference);
            } else {
                // The versionCheck row must be a CustomizePreference or the cast throws. It gets a
                // button click listener and a bind listener instead of the usual preference
                // listeners.
                if (KEY_VERSION_CHECK.equals(preference.getKey())) {
                    CustomizePreference customizePreference = (CustomizePreference) preference;
                    customizePreference.addClickListener(AppResources.IdRes.version_check_button,
                            this);
                    customizePreference.setOnBindViewListener(this);
                } else {
                    // Every other leaf, including categories' children, gets this fragment as both
                    // listeners, so onPreferenceClick and onPreferenceChange receive every key and
                    // dispatch on it.
                    preference.setOnPreferenceClickListener(this);
                    preference.setOnPreferenceChangeListener(this);
                }
            }
        }
    }

    /**
     * Builds a single-choice list from the history set, in the set's iteration order, and
     * preselects the entry that equals the saved server URL.
     */
    private void showServerChooser(final Preference preference, final Set<String> serverSet) {
        final String[] serviceArray = serverSet.toArray(new String[0]);
        String addressSaved = AgentConfig.getInstance().getServerUrl();
        if (!addressSaved.startsWith("http://") && !addressSaved.startsWith("https://")) {
            addressSaved = "http://" + addressSaved;
        }
        for (int i = 0; i < serviceArray.length; i++) {
            String item = serviceArray[i];
            if (!item.startsWith("http://") && !item.startsWith("https://")) {
                item = "http://" + item;
            }
            if (addressSaved.equals(item)) {
                selectedServerIndex = i;
                break;
            }
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(preference.getTitle());
        dialogBuilder.setSingleChoiceItems(serviceArray, selectedServerIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedServerIndex = which;
                    }
                }).setPositiveButton(AppResources.StringRes.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The bounds check covers a selectedServerIndex left over from a longer list shown
                // earlier, which could exceed this array.
                if (selectedServerIndex != -1 && selectedServerIndex < serviceArray.length) {
                    // callChangeListener runs onPreferenceChange with the chosen string, so a
                    // history entry goes through the same regex check, connect and timeout as a
                    // typed address. It does not persist the value itself.
                    serverAddressPreference.callChangeListener(serviceArray[selectedServerIndex]);
                }
            }
        }).setNegativeButton(AppResources.StringRes.cancel, null).setNeutralButton(
                AppResources.StringRes.custom, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The neutral "custom" button hands control to triggerClick on the server
                        // address preference, with the preference screen as argument.
                        serverAddressPreference.triggerClick(getPreferenceScreen());
                    }
                });
        dialogBuilder.create().show();
    }

    /**
     * loadServerHistory returns a fresh copy, so adding to it and writing it back with commit
     * replaces the stored set. Adding an existing URL leaves the set unchanged.
     */
    private void saveUrlToHistory(String url) {
        Set<String> serverSet = loadServerHistory();
        serverSet.add(url);
        SharedPreferences serverSP = getPreferenceManager().getSharedPreferences();
        serverSP.edit().putStringSet("urlToHistoryList", serverSet).commit();
    }

    /**
     * The picker opens at the current interval split into hours and minutes, in 24-hour mode.
     */
    private void showTestIntervalDialog(final Preference preference) {
        TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int i, int i1) {
                // i is the hour and i1 the minute. For 01:30, (3600 + 1800) × 1,000,000 =
                // 5,400,000,000, which getTestIntervalHour and getTestIntervalMinute turn back
                // into 1 and 30.
                long millis = 1000L * 1000;
                long intervalMillis = millis * (long) (i * 3600 + i1 * 60);
                preference.getEditor().putLong(KEY_TEST_INTERVAL, intervalMillis).commit();
                preference.setSummary(getTestIntervalText());
                // Besides the local store, the value goes to ServerConfig, and the hosting
                // activity's intent is flagged with "assistTestChanged" = true.
                ServerConfig.getInstance().setIntervalMillis(intervalMillis);
                getActivity().getIntent().putExtra("assistTestChanged", true);
            }
        };
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), onTimeSetListener,
                getTestIntervalHour(), getTestIntervalMinute(), true);
        timePickerDialog.show();
    }

    /**
     * Fills every summary from AgentConfig. The ip_info rows and the server address row are looked
     * up without null checks, so they must exist in the XML; the four editable rows after them are
     * optional.
     */
    private void updateSummaries(PreferenceGroup parent) {
        String loc = getLocationSummary();
        // A null location, for example when the JSON lacks "location", shows as an empty summary
        // rather than the text "null".
        parent.findPreference(KEY_IP_INFO_LOCATION).setSummary(loc == null ? "" : loc);

        String localIp = getLocalIpAddress();
        parent.findPreference(KEY_IP_INFO_LOCAL_IP).setSummary(localIp == null ? "" : localIp);

        JSONObject currentServer = AgentConfig.getInstance().getCurrentServer();
        // optString returns "" when the server object has no "hostIp", so the row is blank, not an
        // error.
        String hostIp = currentServer == null ? "" : currentServer.optString("hostIp");
        parent.findPreference(KEY_IP_INFO_INET_IP).setSummary(hostIp);

        JSONObject extraInfo = AgentConfig.getInstance().getExtraInfo();
        String name = extraInfo == null ? "" : extraInfo.optString("name");
        parent.findPreference(KEY_IP_INFO_SERVER_NAME).setSummary(name);

        long clientId = AgentConfig.getInstance().getClientId();
        // The client-id row shows the client id as a raw number.
        parent.findPreference(KEY_IP_INFO_CLIENT_ID_NAME).setSummary(String.valueOf(clientId));

        String currentServerAddress = AgentConfig.getInstance().getServerUrl();
        if (!currentServerAddress.startsWith("http://") && !currentServerAddress.startsWith("https://")) {
            currentServerAddress = "http://" + currentServerAddress;
        }
        EditTextPreference serverPreference = (EditTextPreference) parent
                .findPreference(KEY_SERVER_ADDRESS);
        serverPreference.setSummary(currentServerAddress);
        // setText puts the normalised URL into the edit dialog as well as the summary, so the
        // dialog opens with what is shown.
        serverPreference.setText(currentServerAddress);

        EditTextPreference workingModePreference = (EditTextPreference) parent
                .findPreference(KEY_WORKING_MODE);
        if (workingModePreference != null) {
            // Any mode other than POWERSAVING is labelled as engineer mode.
            PowerMode powerMode = AgentConfig.getInstance().getEffectiveWorkingMode();
            String workModeStr;
            if (PowerMode.POWERSAVING == powerMode) {
                workModeStr = getString(AppResources.StringRes.work_mode_powersaving);
            } else {
                workModeStr = getString(AppResources.StringRes.work_mode_engineer);
            }
            workingModePreference.setSummary(workModeStr);
        }
        EditTextPreference testIntervalPreference = (EditTextPreference) parent
                .findPreference(KEY_TEST_INTERVAL);
        if (testIntervalPreference != null) {
            testIntervalPreference.setSummary(getTestIntervalText());
        }

        EditTextPreference smsThresholdPreference = (EditTextPreference) parent
                .findPreference(KEY_SMS_TIME_THRESHOLD);
        if (smsThresholdPreference != null) {
            smsThresholdPreference.setSummary(getSmsThresholdText());
        }

        EditTextPreference smsCountPreference = (EditTextPreference) parent
                .findPreference(KEY_SMS_ASSIST_TEST_COUNT);
        if (smsCountPreference != null) {
            // The count is both the summary prefix and the dialog text. For a count of 5, the
            // summary is "5" followed by the sms_report_count_name string.
            String smsCount = "" + AgentConfig.getInstance().getEffectiveSmsCount();
            String smsCountSummary = smsCount + getString
                    (AppResources.StringRes.sms_report_count_name);
            smsCountPreference.setSummary(smsCountSummary);
            smsCountPreference.setText(smsCount);
        }
    }

    /**
     * Reuses the existing dialog when present and only changes its message, so repeated address
     * changes keep one dialog. It is cancelable by the user, which does not remove the pending
     * timeout.
     */
    private void showLoadingDialog(String msg) {
        if (connectDialog == null) {
            connectDialog = new ProgressDialog(getActivity());
            connectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            connectDialog.setIndeterminate(true);
            connectDialog.setCancelable(true);
        }
        connectDialog.setMessage(msg);
        if (!connectDialog.isShowing()) {
            connectDialog.show();
        }
    }

    private Set<String> loadServerHistory() {
        SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
        // copy, the set returned by SharedPreferences must not be modified
        Set<String> historySet = new HashSet<String>(
                preferences.getStringSet("urlToHistoryList", new HashSet<String>()));
        if (historySet.size() == 0) {
            String urlFromPlist = AgentConfig.getInstance().getServerUrl();
            if (!urlFromPlist.startsWith("http://") && !urlFromPlist.startsWith("https://")) {
                urlFromPlist = "http://" + urlFromPlist;
            }
            historySet.add(urlFromPlist);
            SharedPreferences serverSP = getPreferenceManager().getSharedPreferences();
            serverSP.edit().putStringSet("urlToHistoryList", historySet).commit();
        }
        return historySet;
    }

    /**
     * Item 0 is power saving and item 1 is engineer. The preselected index is
     * getEffectiveWorkingMode().getValue(), so PowerMode values must match this order.
     */
    private void showWorkingModeDialog(final Preference preference) {
        String[] workingModeItems = {getString(AppResources.StringRes.work_mode_powersaving),
                getString(AppResources.StringRes.work_mode_engineer)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(AppResources.StringRes.work_mode);
        builder.setSingleChoiceItems(workingModeItems, AgentConfig.getInstance()
                .getEffectiveWorkingMode().getValue(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The index of the tapped row is stored as the mode and converted back with
                // PowerMode.fromValue. The dialog closes on the first tap, without an OK button.
                preference.getEditor().putInt(KEY_WORKING_MODE, which).commit();
                PowerMode powerMode = AgentConfig.getInstance().getEffectiveWorkingMode();
                String workingMode;
                if (PowerMode.POWERSAVING == powerMode) {
                    workingMode = getString(AppResources.StringRes.work_mode_powersaving);
                } else {
                    workingMode = getString(AppResources.StringRes.work_mode_engineer);
                }
                preference.setSummary(workingMode);
                ServerConfig.getInstance().setPowerMode(PowerMode.fromValue(which));
                getActivity().getIntent().putExtra("assistTestChanged", true);
                dialog.dismiss();
            }
        }).setNegativeButton(AppResources.StringRes.cancel, new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same hour/minute conversion as the test interval dialog, but the result goes only to the
     * local store: there is no ServerConfig update and no "assistTestChanged" flag.
     */
    private void showSmsTimeThresholdDialog(final Preference preference) {
        TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int i, int i1) {
                long millis = 1000L * 1000;
                long thresholdMillis = millis * (long) (i * 3600 + i1 * 60);
                preference.getEditor().putLong(KEY_SMS_TIME_THRESHOLD, thresholdMillis).commit();
                preference.setSummary(getSmsThresholdText());
            }
        };
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), onTimeSetListener,
                getSmsThresholdHour(), getSmsThresholdMinute(), true);
        timePickerDialog.show();
    }

    /**
     * Walks interfaces and their addresses in enumeration order and returns the first non-loopback
     * address that IpAddressUtils accepts as IPv4. It returns null when none is found or the
     * interface query throws SocketException.
     */
    private String getLocalIpAddress() {
        try {
            List<NetworkInterface> ifaces = Collections.list(NetworkInterface.getNetworkInterfaces
                    ());
            for (NetworkInterface iface : ifaces) {
                List<InetAddress> addrs = Collections.list(iface.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = IpAddressUtils.isIpv4Address(sAddr);
                        if (isIPv4)
                            return sAddr;
                    }
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }

    /**
     * Builds "location name" plus a space plus "operator shortName". If only the operator lookup
     * throws JSONException, the location name alone is kept. If the location lookup throws, null
     * is returned.
     */
    private String getLocationSummary() {
        String sum = null;
        if (MobileIQApplication.getInstance() != null) {
            JSONObject currentServer = AgentConfig.getInstance().getCurrentServer();
            try {
                sum = currentServer.getJSONObject("location").getString("name");
                sum = sum + " " + currentServer.getJSONObject("operator").getString("shortName");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return sum;
    }

    /**
     * Integer division by 3,600,000,000 units. For example, 5,400,000,000 gives 1 hour, with the
     * remainder left to getSmsThresholdMinute.
     */
    private int getSmsThresholdHour() {
        long hour = 1000L * 1000 * 3600;
        return (int) (AgentConfig.getInstance().getEffectiveSmsThreshold() / hour);
    }

    private int getSmsThresholdMinute() {
        long millis = 1000L * 1000 * 3600;
        long minute = 1000L * 1000 * 60;
        // Remainder after whole hours divided by 60,000,000 units per minute. For example,
        // 5,400,000,000 % 3,600,000,000 = 1,800,000,000, which gives 30.
        return (int) (AgentConfig.getInstance().getEffectiveSmsThreshold() % millis / minute);
    }

    public String getSmsThresholdText() {
        return ByteFormatter.formatDuration(AgentConfig.getInstance().getEffectiveSmsThreshold());
    }

    /**
     * A non-positive interval, such as one saved from a 00:00 pick, is replaced by
     * AgentConfig.DEFAULT_TEST_INTERVAL. The minute and text helpers below apply the same
     * fallback.
     */
    private int getTestIntervalHour() {
        long millis = 1000L * 1000 * 3600;
        long interval = AgentConfig.getInstance().getEffectiveTestInterval();
        if (interval <= 0) {
            interval = AgentConfig.DEFAULT_TEST_INTERVAL;
        }
        return (int) (interval / millis);
    }

    private int getTestIntervalMinute() {
        long hour = 1000L * 1000 * 3600;
        long minute = 1000L * 1000 * 60;
        long recommendInterval = AgentConfig.getInstance().getEffectiveTestInterval();
        if (recommendInterval <= 0) {
            recommendInterval = AgentConfig.DEFAULT_TEST_INTERVAL;
        }
        return (int) (recommendInterval % hour / minute);
    }

    public String getTestIntervalText() {
        long recommendInterval = AgentConfig.getInstance().getEffectiveTestInterval();
        if (recommendInterval <= 0) {
            recommendInterval = AgentConfig.DEFAULT_TEST_INTERVAL;
        }
        return ByteFormatter.formatDuration(recommendInterval);
    }

    /**
     * 注册广播接收器,
     */
    private void registerStatusReceiver() {
        // Listens for two actions: the version-check result and the server connection change. Both
        // dismiss the matching progress dialog before acting.
        statusIntentFilter = new IntentFilter();
        statusIntentFilter.addAction("MOBILE_IQ_CHECK_LAST_VERSION");
        statusIntentFilter.addAction("com.calbelix.mobileiq.action.SERVER_CONNECT_CHANGED");
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("MOBILE_IQ_CHECK_LAST_VERSION")) {
                    if (versionCheckDialog != null) {
                        versionCheckDialog.cancel();
                        versionCheckDialog = null;
                    }
                    // A result that follows the button tap passes false to handleUpdateResult, and
                    // any other result passes true. Clearing the flag makes the next unrequested
                    // broadcast take the true path.
                    if (versionCheckRequested) {
                        versionCheckRequested = false;
                        ConnectionResultHandler.handleUpdateResult(getActivity(), intent, false, getActivity()
                                .getClass().getName());
                    } else {
                        ConnectionResultHandler.handleUpdateResult(getActivity(), intent, true,
                                getActivity().getClass().getName());
                    }
                } else if (action.equals("com.calbelix.mobileiq.action.SERVER_CONNECT_CHANGED")) {
                    if (connectDialog != null) {
                        connectDialog.dismiss();
                        connectDialog = null;
                    }
                    // Removing the pending timeout stops a stale no-connection toast from
                    // following a real result. Status values other than "success" and "failed"
                    // show no toast.
                    handler.removeCallbacks(connectTimeoutTask);
                    String status = intent.getStringExtra("status");
                    if ("success".equals(status)) {
                        Toast.makeText(getActivity(), LangPackage.getInstance().getString("Lang.NetClient.testsererConnected"), Toast.LENGTH_SHORT).show();
                    } else if ("failed".equals(status)) {
                        Toast.makeText(getActivity(), LangPackage.getInstance().getString("Lang.NetClient.networkNoConnect"), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        // Registration happens in onViewCreated. onDestroyView unregisters the receiver held in
        // statusReceiver.
        getActivity().registerReceiver(statusReceiver, statusIntentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending timeout so it cannot run once the fragment is gone, and dismisses the
        // connect dialog so its window does not outlive the activity.
        handler.removeCallbacks(connectTimeoutTask);
        if (connectDialog != null) {
            connectDialog.dismiss();
            connectDialog = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onViewCreated. Nulling the field keeps a second call from
        // unregistering a receiver that is no longer registered, which would throw.
        if (statusReceiver != null) {
            getActivity().unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Removes list dividers and horizontal padding while keeping the existing top and bottom
        // padding.
        listView = (ListView) view.findViewById(android.R.id.list);
        if (listView != null) {
            listView.setDivider(null);
            listView.setPadding(0, listView.getPaddingTop(), 0, listView.getPaddingBottom());
        }
        // Registered here rather than in onCreate, so each created view has exactly one receiver,
        // released in onDestroyView.
        registerStatusReceiver();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == AppResources.IdRes.version_check_button) {
            // The flag is set before the async request so that the receiver sees it when the
            // result broadcast arrives.
            versionCheckRequested = true;
            showVersionCheckDialog();
            NetClientSession.getInstance().checkLastVersionAsync();
        }
    }

    private void showVersionCheckDialog() {
        // A new dialog is created on every tap and replaces the field's reference. The receiver
        // cancels whichever one the field holds.
        versionCheckDialog = new ProgressDialog(getActivity());
        versionCheckDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        versionCheckDialog.setMessage(getString(AppResources.StringRes.version_checking));
        versionCheckDialog.setIndeterminate(true);
        versionCheckDialog.setCancelable(true);
        versionCheckDialog.show();
    }

    @Override
    public void onBind(CustomizePreference preference, ViewGroup view) {
        if (KEY_VERSION_CHECK.equals(preference.getKey())) {
            DeviceInfo properties = DeviceInfo.getInstance();
            TextView versionView = (TextView) view.findViewById(AppResources.IdRes.version_name_view);
            TextView copyRightView = (TextView) view.findViewById(AppResources.IdRes.copyRightView);
            // Joins version name and code with a dot. For example, name "2.3" and code 15 give
            // "v2.3.15".
            String version = "v" + properties.getVersionName() + "." + String.valueOf(properties.getVersionCode());
            versionView.setText(version);
            copyRightView.setText(AppConfigParser.getInstance().getConfig().getBaseSetting("CopyRight"));
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returns true only for the three keys that open a dialog here, and false for every other
        // key.
        boolean handled = true;
        String key = preference.getKey();
        if (KEY_WORKING_MODE.equals(key)) {
            showWorkingModeDialog(preference);
        } else if (KEY_TEST_INTERVAL.equals(key)) {
            showTestIntervalDialog(preference);
        } else if (KEY_SMS_TIME_THRESHOLD.equals(key)) {
            showSmsTimeThresholdDialog(preference);
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * 监听设置的变化
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        if (KEY_ALWAYS_USE_SERVER.equals(key)) {
            String serverUrl = AgentConfig.getInstance().getServerUrl();
            if (!serverUrl.startsWith("http://") && !serverUrl.startsWith("https://")) {
                serverUrl = "http://" + serverUrl;
            }
            preference.getEditor().putString(KEY_SERVER_ADDRESS, serverUrl).commit();
            getPreferenceScreen().findPreference(KEY_SERVER_ADDRESS).setSummary(serverUrl);
        } else if (KEY_SERVER_ADDRESS.equals(key)) {
            String address = newValue.toString();
            if (address == null || !address.matches("(http://)?\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}:\\d{1,5}")) {
                Context context = getActivity();
                Toast.makeText(context, AppResources.StringRes.server_null,
                        Toast.LENGTH_SHORT).show();
                return false;
            }
            if (!address.startsWith("http://")) {
                address = "http://" + address;
            }
            preference.setSummary(address);
            // Writes "manualFlag" = true to the store, then shows the loading dialog.
            preference.getEditor().putBoolean("manualFlag", true).commit();
            showLoadingDialog(LangPackage.getInstance().getString("Lang.NetClient.loadingForwardConfigDefault"));
            // Removing before posting leaves at most one pending timeout, so each new address
            // restarts the 10,000 ms wait.
            handler.removeCallbacks(connectTimeoutTask);
            handler.postDelayed(connectTimeoutTask, DELAY_TIMEOUT_MS);
            MobileIQManager.getInstance().setServerAddress(address);
            // A valid address is added to the history even before the connection result is known.
            saveUrlToHistory(address);
            return true;
        } else if (KEY_SERVER_CHECKED.equals(key)) {
            getActivity().getIntent().putExtra("assistTestChanged", true);
            boolean customEnable = ((Boolean) newValue).booleanValue();
            // Resets the stored interval and mode to AgentConfig's testInterval and workingMode
            // fields, refreshes both summaries, and pushes the same values plus the checkbox state
            // to ServerConfig.
            preference.getEditor().putLong(KEY_TEST_INTERVAL, AgentConfig.getInstance()
                    .testInterval).apply();
            preference.getEditor().putInt(KEY_WORKING_MODE, AgentConfig.getInstance()
                    .workingMode.getValue()).commit();
            getPreferenceScreen().findPreference(KEY_TEST_INTERVAL).setSummary(getTestIntervalText
                    ());
            getPreferenceScreen().findPreference(KEY_WORKING_MODE).setSummary(
                    PowerMode.POWERSAVING == AgentConfig.getInstance().getEffectiveWorkingMode() ?
                            getString(AppResources.StringRes.work_mode_powersaving) : getString
                            (AppResources.StringRes.work_mode_engineer));
            ServerConfig.getInstance().setIntervalMillis(AgentConfig.getInstance()
                    .testInterval);
            ServerConfig.getInstance().setPowerMode(AgentConfig.getInstance().workingMode);
            ServerConfig.getInstance().setUseCustomInterval(customEnable);
        } else if (KEY_SMS_COMPLAINT_SET.equals(key)) {
            // nothing to update for this setting
        } else if (KEY_SMS_ASSIST_TEST_SET.equals(key)) {
            boolean smsEnabled = ((Boolean) newValue).booleanValue();
            // Enabling seeds the threshold and count entries and their summaries with the
            // effective values. Disabling changes nothing else here.
            if (smsEnabled) {
                preference.getEditor().putLong(KEY_SMS_TIME_THRESHOLD,
                        AgentConfig.getInstance().getEffectiveSmsThreshold()).apply();
                preference.getEditor().putLong(KEY_SMS_ASSIST_TEST_COUNT,
                        AgentConfig.getInstance().getEffectiveSmsCount()).commit();
                getPreferenceScreen().findPreference(KEY_SMS_TIME_THRESHOLD).setSummary(
                        getSmsThresholdText());
                getPreferenceScreen().findPreference(KEY_SMS_ASSIST_TEST_COUNT).setSummary(
                        AgentConfig.getInstance().getEffectiveSmsCount() + getString
                                (AppResources.StringRes.sms_report_count_name));
            }
        } else if (KEY_SMS_ASSIST_TEST_COUNT.equals(key)) {
            // Only up to 18 digits are accepted, so the count always fits a long. An empty string
            // fails. Returning false keeps the previous count.
            if (newValue.toString().matches("\\d{1,18}")) {
                preference.setSummary(newValue + getString(AppResources.StringRes
                        .sms_report_count_name));
            } else {
                Log.i(TAG, "Input text does not meet the long rules!");
                return false;
            }

        } else if (KEY_DGNS_OPT_DEFAULT.equals(key)) {
            // The three dgns defaults show the entered value verbatim as their summary.
            preference.setSummary(newValue.toString());
        } else if (KEY_DGNS_INET_DEFAULT.equals(key)) {
            preference.setSummary(newValue.toString());
        } else if (KEY_DGNS_HTTP_DEFAULT.equals(key)) {
            preference.setSummary(newValue.toString());
        } else if (KEY_SYSTEM_TASKBAR_SET.equals(key)) {
            boolean setEnabled = ((Boolean) newValue).booleanValue();
            if (setEnabled) {
                // The checkbox state maps directly onto showing or cancelling the task-bar
                // notification.
                TaskBarController.showNotification(true);
            } else {
                TaskBarController.cancelNotification();
            }
        } else if (KEY_SYSTEM_BACKGROUND_TEST.equals(key)) {
            boolean setEnabled = ((Boolean) newValue).booleanValue();
            // Turning background testing off closes all tests and clears registered views. Turning
            // it on triggers nothing here.
            if (!setEnabled) {
                TestManager.getInstance().closeAll();
                ViewRegistry.getInstance().clearViews();
            }
        }
        // Every branch that does not return false earlier accepts the new value, so the framework
        // persists it.
        return true;
    }
}
