/*
 * Builds a complaint form and submits it through a presenter. The form has three picker rows
 * (complaint type, business type, time slot), two segmented rows (how often, where), and phone and
 * free-text fields. onCreateView runs initData and then initViews. Commit opens a confirm dialog,
 * or a different one when the phone field is empty. On OK the fragment shows a progress dialog and
 * hands buildCommitArguments() to presenter.restoreState. Status codes reach selectIndex, which
 * updates or dismisses that dialog and reports the outcome. The index fields are shared by three
 * parties: the set* methods, the picker dialogs (which preselect from them) and the commit bundle.
 */
package com.calbelix.mobileiq.app.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.calbelix.libagent.testagent.TestAgentService;
import com.calbelix.mobileiq.AppResources;
import com.calbelix.mobileiq.app.activity.FeedBackActivity;
import com.calbelix.mobileiq.app.callback.IndexCallback;
import com.calbelix.mobileiq.app.presenter.CommitTokenPresenter;
import com.calbelix.mobileiq.app.task.BundleView;
import com.calbelix.mobileiq.config2.NetClientSession;
import com.calbelix.mobileiq.constants.ComplaintConstants;
import com.calbelix.mobileiq.sdk.MobileIQManager;
import com.calbelix.mobileiq.ui.listview.CustomerListAdapter;
import com.calbelix.mobileiq.ui.listview.ListItem;
import com.calbelix.mobileiq.ui.listview.SegmentListItem;
import com.calbelix.mobileiq.ui.listview.SettingListItem;

import java.util.ArrayList;

import org.json.JSONArray;

public class FeedbackComplaintFragment extends NoOpAssistFragment implements View.OnClickListener,
        IndexCallback, ComplaintConstants {

    /**
     * Tag for the Log calls in selectIndex.
     */
    private String TAG = "FeedbackFragment";

    private View rootView;

    private Button commitButton = null;

    private Button backButton = null;

    private Button historyButton = null;

    private EditText userInput;

    private EditText phoneNumInput;

    /**
     * Index of the chosen complaint type. Its initial 0 matches the default text set in initData.
     * It also preselects the picker entry and is sent as key_complaints_type.
     */
    private int complaintTypeIndex = 0;

    /**
     * Index of the chosen business type, kept in step with the row text by setBusinessType and
     * sent as key_complaints_business_type.
     */
    private int businessTypeIndex = 0;

    /**
     * Index of the chosen time slot, kept in step with the row text by setTimeSlot and sent as
     * key_time_slot_type.
     */
    private int timeSlotIndex = 0;

    /**
     * Written only in buildCommitArguments, from the occurrence segment's selected index just
     * before it is sent.
     */
    private int problemOccursIndex = 0;

    /**
     * Text of the host activity's dgnsResult intent extra, which may be null. When null, the user
     * input starts empty and key_dgns_result carries null.
     */
    private String dgnsResult;

    /**
     * Created lazily by showProgress and reused for every later commit. selectIndex dereferences
     * it on every status.
     */
    private ProgressDialog progressDialog = null;

    private SettingListItem complaintTypeItem = null;

    private SettingListItem businessTypeItem = null;

    private SettingListItem timeSlotItem = null;

    private SegmentListItem problemOccursItem = null;

    private SegmentListItem problemPositionItem = null;

    private CustomerListAdapter listAdapter = null;

    private ListView listView = null;

    /**
     * Receives the commit bundle through restoreState. refresh is called on it when the progress
     * dialog is cancelled.
     */
    private BundleView presenter;

    /**
     * Fills the adapter in display order. The section comes first, then the three setting rows in
     * one batch, then each segment row in its own batch. The row numbers used by the click
     * listener in initViews depend on this order.
     */
    private void initData() {

        // The test agent service starts only when the manager allows connections. Otherwise only a
        // long toast is shown, and the form is still built.
        if (MobileIQManager.getInstance().getConnectEnable()) {
            getActivity().startService(new Intent(getActivity(), TestAgentService.class));
        } else {
            Toast.makeText(getActivity(), getString(AppResources.StringRes.server_reset_info),
                    Toast.LENGTH_LONG).show();
        }

        dgnsResult = getActivity().getIntent().getStringExtra("dgnsResult");

        listAdapter = new CustomerListAdapter(getActivity());

        listAdapter.addSection(getString(AppResources.StringRes.complaints_service_type));

        ArrayList<ListItem> items = new ArrayList<ListItem>();

        // 1st . complaint type.
        complaintTypeItem = new SettingListItem();
        complaintTypeItem.setTitle(getString(AppResources.StringRes.complaints_type_name));
        // Each setting row starts with the label of choice 0 of its picker, so the shown text
        // agrees with its index field's initial 0.
        complaintTypeItem.setValue(getString(AppResources.StringRes.data_service_exception));
        complaintTypeItem.setTitleColor(getResources().getColor(AppResources.ColorRes.black));
        complaintTypeItem.setValueColor(getResources().getColor(AppResources.ColorRes.feedback_text));

        items.add(complaintTypeItem);

        // 2nd. business type.
        businessTypeItem = new SettingListItem();
        businessTypeItem.setTitle(getString(AppResources.StringRes.complaints_business_type_name));
        businessTypeItem.setValue(getString(AppResources.StringRes.browse_email));
        businessTypeItem.setTitleColor(getResources().getColor(AppResources.ColorRes.black));
        businessTypeItem.setValueColor(getResources().getColor(AppResources.ColorRes.feedback_text));

        items.add(businessTypeItem);

        // 3rd. time slot.
        timeSlotItem = new SettingListItem();
        timeSlotItem.setTitle(getString(AppResources.StringRes.time_period_name));
        timeSlotItem.setValue(getString(AppResources.StringRes.five_minute));
        timeSlotItem.setTitleColor(getResources().getColor(AppResources.ColorRes.black));
        timeSlotItem.setValueColor(getResources().getColor(AppResources.ColorRes.feedback_text));

        items.add(timeSlotItem);

        listAdapter.addItems(items);

        // 4th. Problem occur times.
        ArrayList<ListItem> occurItems = new ArrayList<ListItem>();

        problemOccursItem = new SegmentListItem(listAdapter);
        problemOccursItem.setText(getString(AppResources.StringRes.problem_occurs));
        // The commit sends the selected segment's text and its place in this order, from 0.
        problemOccursItem.setSegments(new String[] {
                getString(AppResources.StringRes.problem_occus_once),
                getString(AppResources.StringRes.problem_occus_occasionally),
                getString(AppResources.StringRes.problem_occus_always)
        });

        occurItems.add(problemOccursItem);

        listAdapter.addItems(occurItems);

        // 5th. Problem position.
        ArrayList<ListItem> positionItems = new ArrayList<ListItem>();

        // Same scheme as the occurrence row. Both its selected text and its index are sent, under
        // the problem position keys.
        problemPositionItem = new SegmentListItem(listAdapter);
        problemPositionItem.setText(getString(AppResources.StringRes.problem_position));
        problemPositionItem.setSegments(new String[] {
                getString(AppResources.StringRes.problem_position_indoor),
                getString(AppResources.StringRes.problem_position_moving),
                getString(AppResources.StringRes.problem_position_outdoor)
        });

        positionItems.add(problemPositionItem);

        listAdapter.addItems(positionItems);

        // The fragment, which implements IndexCallback, is handed to the presenter; selectIndex is
        // the method that handles commit status codes.
        presenter = new CommitTokenPresenter(this);
    }

    private void initViews() {

        commitButton = (Button) rootView.findViewById(AppResources.IdRes.btn_commit_complaints_feedback);

        listView = (ListView) rootView.findViewById(AppResources.IdRes.complaints_feedback_list);

        backButton = (Button) rootView.findViewById(AppResources.IdRes.calbelix_feedback_btn_back);

        historyButton = (Button) rootView
                .findViewById(AppResources.IdRes.calbelix_feedback_btn_history);

        userInput = (EditText) rootView.findViewById(AppResources.IdRes.complaints_feedback_user_input);

        phoneNumInput = (EditText) rootView.findViewById(AppResources.IdRes.complaints_phone_num_input);

        listView.setAdapter(listAdapter);

        backButton.setOnClickListener(this);

        commitButton.setOnClickListener(this);

        historyButton.setOnClickListener(this);

        // When present, the dgnsResult text prefills the free-text field, and the user can still
        // edit it before committing.
        if (dgnsResult != null) {
            userInput.setText(dgnsResult);
        }

        // Positions 1, 2 and 3 open the complaint type, business type and time slot pickers. Any
        // other position, including 0 and the segment rows, opens nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (1 == position) {
                    showComplaintTypeDialog();
                } else if (2 == position) {
                    showBusinessTypeDialog();
                } else if (3 == position) {
                    showTimeSlotDialog();
                }
                // The adapter is notified on every click, even for rows that open no picker.
                listAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Shows a titled one-button alert with the given string resource; selectIndex uses it to
     * report how a commit ended.
     */
    private void showMessage(int resId) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
        mBuilder.setTitle(AppResources.StringRes.information);
        mBuilder.setMessage(resId);
        mBuilder.setPositiveButton(AppResources.StringRes.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mBuilder.create().show();
    }

    /**
     * Clears only the two text fields; picker and segment choices keep their values. selectIndex
     * calls it on statuses 2 to 6 but not on 1, so the text stays while the SMS step runs.
     */
    private void clearInputs() {
        phoneNumInput.setText("");
        userInput.setText("");
    }

    /**
     * Maps a picker position to an index and a label. For example, which 1 sets timeSlotIndex to 1
     * and shows fifteen_minute. Any value outside 0 to 2 changes nothing but still notifies the
     * adapter.
     */
    private void setTimeSlot(int which) {
        switch (which) {
            case 0:
                timeSlotIndex = 0;
                timeSlotItem.setValue(getString(AppResources.StringRes.five_minute));
                break;
            case 1:
                timeSlotIndex = 1;
                timeSlotItem.setValue(getString(AppResources.StringRes.fifteen_minute));
                break;
            case 2:
                timeSlotIndex = 2;
                timeSlotItem.setValue(getString(AppResources.StringRes.one_hour));
                break;

            default:
                break;
        }
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Collects the whole form into one bundle. Each picker choice is sent twice: as the text read
     * back from the row's value view, and as its index field. The set* methods are what keep the
     * two in step.
     */
    private Bundle buildCommitArguments() {
        Bundle args = new Bundle();
        // The commit token is the wall-clock time in milliseconds when the bundle is built.
        args.putLong("key_commit_token", System.currentTimeMillis());

        // complaint type name.
        args.putString("key_type_name", complaintTypeItem.getValueView().getText().toString());
        // business type name.
        args.putString("key_business_type_name", businessTypeItem.getValueView().getText().toString());
        // time slot name.
        args.putString("key_time_slot", timeSlotItem.getValueView().getText().toString());
        // phone number input.
        args.putString("key_phone_num_input", phoneNumInput.getText().toString());

        // user content input.
        args.putString("key_user_content_input", userInput.getText().toString());

        // element value.
        args.putString("key_problem_occurs_type_element_value",
                problemOccursItem.getSelectedSegment());
        args.putString("key_problem_position_type_element_value",
                problemPositionItem.getSelectedSegment());
        // Null when the activity was started without the dgnsResult extra.
        args.putString("key_dgns_result", dgnsResult);

        // complaint type index.
        args.putInt("key_complaints_type", complaintTypeIndex);

        // business type index.
        args.putInt("key_complaints_business_type", businessTypeIndex);

        // timeslot index.
        args.putInt("key_time_slot_type", timeSlotIndex);

        // problem occurs times.
        problemOccursIndex = problemOccursItem.getSelectedIndex();
        // problemOccursIndex is refreshed from the segment row just above, so the field is only
        // current once a commit has been built.
        args.putInt("key_problem_occurs_type", problemOccursIndex);

        // problem position.
        args.putInt("key_problem_position_type", problemPositionItem.getSelectedIndex());

        return args;
    }

    /**
     * Same mapping as setTimeSlot, over five choices numbered 0 to 4. The order must match the
     * array in showComplaintTypeDialog, because the dialog passes back the position it showed.
     */
    private void setComplaintType(int which) {
        switch (which) {
            case 0:
                complaintTypeIndex = 0;
                complaintTypeItem.setValue(getString(AppResources.StringRes.data_service_exception));
                break;
            case 1:
                complaintTypeIndex = 1;
                complaintTypeItem.setValue(getString(AppResources.StringRes.data_3G_4G_signal_bad));
                break;
            case 2:
                complaintTypeIndex = 2;
                complaintTypeItem.setValue(getString(AppResources.StringRes.net_speed_low_or_disconnection));
                break;
            case 3:
                complaintTypeIndex = 3;
                complaintTypeItem.setValue(getString(AppResources.StringRes.personnel_service_bad));
                break;
            case 4:
                complaintTypeIndex = 4;
                complaintTypeItem.setValue(getString(AppResources.StringRes.other_cases));
                break;
            default:
                break;
        }
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Confirm step used when a phone number was entered. OK records the statistic, shows progress
     * and passes the bundle to the presenter; Cancel only closes.
     */
    private void showCommitConfirm() {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
        mBuilder.setTitle(AppResources.StringRes.information);

        mBuilder.setMessage(AppResources.StringRes.sure_to_commit);
        mBuilder.setPositiveButton(AppResources.StringRes.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                NetClientSession.getInstance().startStatistic(9, (JSONArray) null);
                // showProgress runs before the presenter call, so the progress dialog exists
                // whenever selectIndex later dereferences it.
                showProgress();
                presenter.restoreState(buildCommitArguments());
                dialog.dismiss();
            }
        });
        mBuilder.setNegativeButton(AppResources.StringRes.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mBuilder.create().show();
    }

    /**
     * Four choices numbered 0 to 3. Their order must match the array in showBusinessTypeDialog; a
     * value outside that range changes nothing.
     */
    private void setBusinessType(int which) {
        switch (which) {
            case 0:
                businessTypeIndex = 0;
                businessTypeItem.setValue(getString(AppResources.StringRes.browse_email));
                break;
            case 1:
                businessTypeIndex = 1;
                businessTypeItem.setValue(getString(AppResources.StringRes.file_download));
                break;
            case 2:
                businessTypeIndex = 2;
                businessTypeItem.setValue(getString(AppResources.StringRes.streaming_media));
                break;
            case 3:
                businessTypeIndex = 3;
                businessTypeItem.setValue(getString(AppResources.StringRes.other_service_category));
                break;
            default:
                break;
        }
        listAdapter.notifyDataSetChanged();
    }

    /**
     * The dialog is built only on the first call; later commits show the same instance again.
     */
    private void showProgress() {

        if (progressDialog == null) {
            progressDialog = null;
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setMessage(getString(AppResources.StringRes.committing));
            progressDialog.setIndeterminate(true);
            // Being cancelable means back dismisses it, and the listener below then calls
            // presenter.refresh.
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    presenter.refresh();
                }
            });
        }
        progressDialog.show();
    }

    /**
     * Shown instead of showCommitConfirm when the phone field is empty. OK commits exactly as
     * there, without a number, and Cancel moves focus to the phone field so it can be filled.
     */
    private void showPhoneEmptyConfirm() {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
        mBuilder.setTitle(AppResources.StringRes.information);

        mBuilder.setMessage(AppResources.StringRes.sure_to_phone_empty);
        mBuilder.setPositiveButton(AppResources.StringRes.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                NetClientSession.getInstance().startStatistic(9, (JSONArray) null);
                showProgress();
                presenter.restoreState(buildCommitArguments());
                dialog.dismiss();
            }
        });
        mBuilder.setNegativeButton(AppResources.StringRes.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                phoneNumInput.requestFocus();
                dialog.dismiss();
            }
        });
        // Dismissing with back or an outside touch does nothing more: there is no commit and no
        // refocus.
        mBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        mBuilder.create().show();
    }

    /**
     * These labels must stay in the order of the cases in setComplaintType. The current index
     * preselects its entry, tapping an entry applies it and closes, and Cancel only closes.
     */
    private void showComplaintTypeDialog() {

        String[] complaintTypes = new String[] {
                getString(AppResources.StringRes.data_service_exception),
                getString(AppResources.StringRes.data_3G_4G_signal_bad),
                getString(AppResources.StringRes.net_speed_low_or_disconnection),
                getString(AppResources.StringRes.personnel_service_bad),
                getString(AppResources.StringRes.other_cases)
        };

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
        mBuilder.setTitle(AppResources.StringRes.complaints_type_name);
        mBuilder.setSingleChoiceItems(complaintTypes, complaintTypeIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setComplaintType(which);
                        dialog.dismiss();
                    }

                });
        mBuilder.setNegativeButton(AppResources.StringRes.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }

        });
        mBuilder.create().show();
    }

    /**
     * The labels follow the case order in setBusinessType, and businessTypeIndex preselects the
     * current entry.
     */
    private void showBusinessTypeDialog() {

        String[] businessTypes = new String[] {
                getString(AppResources.StringRes.browse_email),
                getString(AppResources.StringRes.file_download),
                getString(AppResources.StringRes.streaming_media),
                getString(AppResources.StringRes.other_service_category)
        };

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
        mBuilder.setTitle(AppResources.StringRes.complaints_business_type_name);
        mBuilder.setSingleChoiceItems(businessTypes, businessTypeIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setBusinessType(which);
                        dialog.dismiss();
                    }

                });
        mBuilder.setNegativeButton(AppResources.StringRes.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }

        });
        mBuilder.create().show();
    }

    /**
     * The labels follow the case order in setTimeSlot, and timeSlotIndex preselects the current
     * entry.
     */
    private void showTimeSlotDialog() {

        String[] timeSlots = new String[] {
                getString(AppResources.StringRes.five_minute),
                getString(AppResources.StringRes.fifteen_minute),
                getString(AppResources.StringRes.one_hour)
        };

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
        mBuilder.setTitle(AppResources.StringRes.time_period_name);
        mBuilder.setSingleChoiceItems(timeSlots, timeSlotIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        setTimeSlot(which);
                        dialog.dismiss();
                    }

                });
        mBuilder.setNegativeButton(AppResources.StringRes.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }

        });
        mBuilder.create().show();
    }

    /**
     * Statuses 2 to 5 clear the inputs and show an alert; 6 clears them and shows a short toast. 0
     * and values above 6 only dismiss the dialog. For example, status 3 dismisses it, clears both
     * fields and shows complaints_commit_success.
     */
    @Override
    public void selectIndex(int statusIndex) {
        // State 1 means the SMS is still being sent; every other state ends the commit.
        if (statusIndex != 1) {
            progressDialog.dismiss();
        }

        if (statusIndex == 1) {
            progressDialog.setMessage(getString(AppResources.StringRes.sms_send_info));
        } else if (statusIndex == 2) {
            Log.e(TAG, "smsSendError");
            clearInputs();
            showMessage(AppResources.StringRes.sms_send_error);
        } else if (statusIndex == 4) {
            Log.e(TAG, "commitWrong");
            clearInputs();
            showMessage(AppResources.StringRes.commit_failed);
        } else if (statusIndex == 3) {
            Log.d(TAG, "commitOk");
            clearInputs();
            showMessage(AppResources.StringRes.complaints_commit_success);
        } else if (statusIndex == 5) {
            Log.d(TAG, "netError");
            clearInputs();
            showMessage(AppResources.StringRes.net_error);
        } else if (statusIndex == 6) {
            clearInputs();
            Toast.makeText(getActivity(), AppResources.StringRes.commit_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Routes the three buttons by view id.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.IdRes.calbelix_feedback_btn_back) {
            getActivity().finish();
        } else if (id == AppResources.IdRes.btn_commit_complaints_feedback) {
            String phoneNumber = phoneNumInput.getText().toString();
            // An empty phone field asks for confirmation before committing without a number; any
            // other text goes to the normal confirm.
            if (phoneNumber == null || "".equals(phoneNumber)) {
                showPhoneEmptyConfirm();
            } else {
                showCommitConfirm();
            }
        } else if (id == AppResources.IdRes.calbelix_feedback_btn_history) {
            // Replaces this fragment with the host's feedback fragment. The cast requires the host
            // to be a FeedBackActivity.
            FeedBackActivity fbac = (FeedBackActivity) getActivity();
            fbac.switchFragment(this, fbac.getFeedbackFragment());
        }
    }

    /**
     * Order matters: initData must build the adapter and read dgnsResult before initViews binds
     * them to the views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.LayoutRes.complaintes_feedback, container, false);
        initData();
        initViews();
        return rootView;
    }

}
