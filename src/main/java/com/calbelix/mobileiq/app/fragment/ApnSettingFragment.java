/*
 * Shows the device's APN settings as two lists: a default-APN list and a full APN list. Both are
 * filled from bundles that the MainPresenter pushes back through onRestore. onCreateView first
 * reads the launching intent's "type" extra and builds the presenter and both adapters, because
 * the title choice and the list bindings in initViews depend on them. The setting button starts
 * the presenter, advance() offers a dialog that leads to the system APN screen, and the back
 * button finishes the host activity.
 */
package com.calbelix.mobileiq.app.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calbelix.mobileiq.app.adapter.ApnSettingAdapter;
import com.calbelix.mobileiq.app.callback.StepCallback;
import com.calbelix.mobileiq.app.task.SimpleView;
import com.calbelix.mobileiq.app.presenter.MainPresenter;
import com.calbelix.mobileiq.AppResources;
import com.calbelix.mobileiq.constants.ApnConstants;

import java.util.ArrayList;
import java.util.List;

public class ApnSettingFragment extends NoOpAssistFragment
        implements View.OnClickListener, StepCallback, ApnConstants {
    private final String TAG = ApnSettingFragment.class.getSimpleName();

    private View rootView;
    private TextView titleText;
    private Button settingButton = null;
    private Button backButton = null;
    private TextView defaultInfoState = null;

    private ListView defaultInfoList = null;
    private ListView apnInfoList = null;
    private ApnSettingAdapter defaultAdapter = null;
    private ApnSettingAdapter apnInfoAdapter = null;
    private SimpleView presenter;
    /**
     * Copied from the launching intent's "type" extra in initPresenter; it is null when the extra
     * is absent.
     */
    private String type;

    /**
     * Built on the first advance() call and reused by every later call, so the dialog is
     * configured only once.
     */
    private AlertDialog fixDialog;

    /**
     * Must run after initPresenter, because it binds the adapters and picks the title from type,
     * which are all set there.
     */
    private void initViews() {
        defaultInfoList = (ListView) rootView.findViewById(AppResources.IdRes.apn_default_info_list);
        apnInfoList = (ListView) rootView.findViewById(AppResources.IdRes.apn_info_list);
        titleText = (TextView) rootView.findViewById(AppResources.IdRes.apn_title_text);
        settingButton = (Button) rootView.findViewById(AppResources.IdRes.apn_setting_button);
        defaultInfoState = (TextView) rootView
                .findViewById(AppResources.IdRes.apn_default_info_state);
        backButton = (Button) rootView.findViewById(AppResources.IdRes.calbelix_btn_back);
        settingButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        // The value "diagnosis" picks the diagnosis title; any other value, including null, falls
        // back to the rescue title.
        int titleRes = type != null && type.equals("diagnosis") ? AppResources.StringRes.diagnosis_apn
                : AppResources.StringRes.rescue_apn;
        titleText.setText(titleRes);

        defaultInfoList.setAdapter(defaultAdapter);
        apnInfoList.setAdapter(apnInfoAdapter);
    }

    /**
     * Creates the presenter with this fragment as its callback and makes two separate adapters, so
     * the default list and the full list never share items.
     */
    private void initPresenter() {
        presenter = new MainPresenter(this);
        type = getActivity().getIntent().getStringExtra("type");

        defaultAdapter = new ApnSettingAdapter(getActivity());
        apnInfoAdapter = new ApnSettingAdapter(getActivity());
    }

    @Override
    public void advance() {
        // Lazy creation: a second advance() skips the builder and just shows the existing dialog
        // again.
        if(fixDialog == null)
            fixDialog = new AlertDialog.Builder(getActivity()).setMessage(AppResources.StringRes.calbelix_fix_apn_root)
                .setTitle(AppResources.StringRes.information).setPositiveButton(AppResources.StringRes.calbelix_fix_apn_system,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Uses the platform's APN settings intent action, so the user
                                // edits APNs in the system screen rather than in this app.
                                Intent intent = new Intent("android.settings.APN_SETTINGS");
                                startActivity(intent);
                            }
                        })
                .setNegativeButton(AppResources.StringRes.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        fixDialog.show();
    }

    @Override
    public void advanceBy(int offset) {
        // The int overload of Toast.makeText treats its argument as a string resource id, so
        // offset must name a string resource and not a plain count.
        Toast.makeText(getActivity(), offset, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onMessage(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRestore(Bundle data) {

        // Both lists are replaced, so repeated restores show each APN once.
        if (data.getBoolean("key_apn_default", false)) {
            // The serialized value is cast without a type check, so the sender must store a List
            // under this key whenever the flag is set.
            defaultAdapter.setItems((List) data
                    .getSerializable("key_update_apn_default_list"));
            defaultAdapter.notifyDataSetChanged();
        }

        if (data.getBoolean("key_apn_info", false)) {
            apnInfoAdapter.setItems((ArrayList) data
                    .getSerializable("key_update_apn_info_list"));
            apnInfoAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Compares against the buttons' own ids, which initViews looked up from the layout.
        if (id == settingButton.getId()) {
            presenter.start();
        } else if (id == backButton.getId()) {
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(AppResources.LayoutRes.apn_setting, container, false);
        initPresenter();
        initViews();

        return rootView;
    }

    @Override
    public void onResume() {
        // Stops the presenter on every resume, before the base class handles onResume.
        presenter.stop();
        super.onResume();
    }
}
