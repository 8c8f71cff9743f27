/*
 * Drives the account, IMSI and verify-code login screen. Credentials are stored in the
 * "accountInfo" preferences and restored into the form. A ConnectPresenter, held as a RetryView,
 * runs the connection through openSession, retry and release, and reports back through the
 * callbacks here. onPageEnter handles a returned message, onPageExit reports a connect failure,
 * and onExit swaps in AssistTestFragment. One lazily created progress dialog is shown with code 6
 * and dismissed with code 5. onCreateView fixes the order: preferences are loaded, then views are
 * bound, then the presenter is created.
 */
package com.calbelix.mobileiq.app.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calbelix.log.file.Logger;
import com.calbelix.lang.LangPackage;
import com.calbelix.model.DeviceInfo;
import com.calbelix.mobileiq.AppResources;
import com.calbelix.mobileiq.app.Dispatcher;
import com.calbelix.mobileiq.app.callback.BitmapCallback;
import com.calbelix.mobileiq.app.task.RetryView;
import com.calbelix.mobileiq.app.presenter.ConnectPresenter;
import com.calbelix.mobileiq.config2.AgentConfig;
import com.calbelix.mobileiq.constants.CommonConstants;
import com.calbelix.mobileiq.core.PrefStore;
import com.calbelix.mobileiq.model.LoginInfo;

import java.util.HashMap;
import java.util.Map;

public class AssistTestLoginFragment extends Fragment implements
        View.OnClickListener, BitmapCallback, CommonConstants {

    private final String TAG = this.getClass().getSimpleName();
    private View rootView;
    private Button loginButton;
    private Button imsiLoginButton;
    private TextView imsiInfoText;

    private Button backButton = null;

    private EditText accountEdit;
    private EditText passwordEdit;
    private EditText verifyCodeEdit;
    private ImageView verifyCodeImage;
    private CheckBox rememberCheck;
    private LinearLayout verifyCodeLayout;

    /**
     * Working copies of the trimmed input. login() and getSource() overwrite them from the fields,
     * and onPageEnter keys its failure counts by account.
     */
    private String account;
    private String password;
    private String verifyCode;

    /**
     * Subscriber id read once in loadSettings. When it is null, IMSI login only shows a message
     * and the IMSI label keeps its layout text.
     */
    private String imsi;
    /**
     * Both flags are restored from preferences, and either one being set makes the remember
     * checkbox start checked.
     */
    private boolean serverChecked;
    private boolean autoAssistChecked;
    private RetryView controller;

    /**
     * Created on first use by onCodeMessage and reused afterwards; onDestroy dismisses it and sets
     * it back to null.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Number of onPageEnter calls per account, kept only for the life of this fragment instance.
     */
    private Map<String, Integer> failCounts = new HashMap<String, Integer>();

    /**
     * Holds the next fragment when onExit arrives while this fragment is not resumed, so that
     * onResume can perform the replacement.
     */
    private Fragment pendingFragment = null;

    /**
     * The user name is always written. The password and the isServerChecked flag are written only
     * when remember is checked, so an unchecked box leaves an earlier saved password in place
     * until clearSavedPassword runs.
     */
    private void saveAccount() {

        // 将登录的用户名，密码保存在Preference中
        SharedPreferences setting = getActivity().getSharedPreferences("accountInfo", Context.MODE_PRIVATE);
        String a = accountEdit.getText().toString();
        String p = passwordEdit.getText().toString();

        SharedPreferences.Editor edit = setting.edit();
        edit.putString("user", a);
        if (rememberCheck.isChecked()) {
            edit.putString("passwd", p);
            edit.putBoolean("isServerChecked", true);
        }
        edit.commit();
    }

    /**
     * Blanks the password and clears the flag but keeps the user name, so the account field is
     * still prefilled next time.
     */
    private void clearSavedPassword() {

        SharedPreferences setting = getActivity().getSharedPreferences("accountInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = setting.edit();
        edit.putString("passwd", "");
        edit.putBoolean("isServerChecked", false);
        edit.commit();
    }

    /**
     * Checks the trimmed input in the order account, password, verify code. It focuses the first
     * empty one and sends no request. The verify code counts only when AgentConfig requires it for
     * this account.
     */
    private void login() {
        this.account = accountEdit.getText().toString();
        this.password = passwordEdit.getText().toString();
        this.verifyCode = verifyCodeEdit.getText().toString();
        this.account = account.trim();
        this.password = password.trim();
        this.verifyCode = verifyCode.trim();

        if (this.account.equals("")) {
            accountEdit.requestFocus();
        } else if (this.password.equals("")) {
            passwordEdit.requestFocus();
        } else if (this.verifyCode.equals("")
                && AgentConfig.getInstance().needsVerifyCode(this.account)) {
            verifyCodeEdit.requestFocus();
        } else {
            String connectionStart = LangPackage.getInstance().getString("Lang.AppModule.ASSIST_TEST.dialStateStart");
            // Code 6 shows the progress dialog with the start text before the session opens.
            onCodeMessage(6, connectionStart);
            controller.openSession(1, getSource());
            // Credentials are saved only after a session request has been issued, never for input
            // that failed the checks above.
            saveAccount();
        }
    }

    /**
     * Must run before bindViews, which reads account, password, imsi and both flags to fill the
     * views.
     */
    private void loadSettings() {

        imsi = DeviceInfo.getInstance().getSubscriberId();
        SharedPreferences setting = getActivity().getSharedPreferences("accountInfo", Context.MODE_PRIVATE);
        account = setting.getString("user", "");
        password = setting.getString("passwd", "");
        serverChecked = setting.getBoolean("isServerChecked", false);
        autoAssistChecked = getActivity().getSharedPreferences("assistTest",Context.MODE_PRIVATE).getBoolean("isSystemAutoAssistSetChecked", false);
        //加入PrefStore中自动升级配置
        PrefStore.getInstance().putBoolean("AutoUpgrade", false);

    }

    private void bindViews() {

        verifyCodeLayout = (LinearLayout) rootView.findViewById(AppResources.IdRes.verifycode_layout);
        // Shown at once only when the config already requires a code for the restored account;
        // onPageEnter can reveal it later.
        if (AgentConfig.getInstance().needsVerifyCode(account)) {
            verifyCodeLayout.setVisibility(View.VISIBLE);
        }

        accountEdit = (EditText) rootView.findViewById(AppResources.IdRes.account_edit);

        passwordEdit = (EditText) rootView.findViewById(AppResources.IdRes.password_edit);

        verifyCodeEdit = (EditText) rootView.findViewById(AppResources.IdRes.verifycode_edit);
        verifyCodeImage = (ImageView) rootView.findViewById(AppResources.IdRes.verifycode_imag);

        rememberCheck = (CheckBox) rootView.findViewById(AppResources.IdRes.remember_password_check);

        loginButton = (Button) rootView.findViewById(AppResources.IdRes.login_button);

        imsiLoginButton = (Button) rootView.findViewById(AppResources.IdRes.imsi_login_button);

        backButton = (Button) rootView.findViewById(AppResources.IdRes.calbelix_assist_btn_back);

        imsiInfoText = (TextView) rootView.findViewById(AppResources.IdRes.imsi_info_text);

        if (imsi != null) {
            String info = "IMSI:" + imsi;
            imsiInfoText.setText(info);
        }

        accountEdit.setText(account);
        passwordEdit.setText(password);
        // Set before the listener below is attached, so restoring the checkbox state neither saves
        // nor clears anything.
        rememberCheck.setChecked(serverChecked || autoAssistChecked);

        loginButton.setOnClickListener(this);
        imsiLoginButton.setOnClickListener(this);
        verifyCodeImage.setOnClickListener(this);

        // Toggling persists at once: checking saves the current input, and unchecking wipes the
        // stored password.
        rememberCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    saveAccount();
                } else {
                    clearSavedPassword();
                }
            }
        });

        backButton.setOnClickListener(this);
    }

    @Override
    public LoginInfo getSource() {

        account = accountEdit.getText().toString();
        password = passwordEdit.getText().toString();
        verifyCode = verifyCodeEdit.getText().toString();
        account = account.trim();
        password = password.trim();
        verifyCode = verifyCode.trim();
        LoginInfo s = new LoginInfo();
        s.account = account;
        s.password = password;
        s.verifyCode = verifyCode;
        s.imsi = DeviceInfo.getInstance().getSubscriberId();
        s.remember = rememberCheck.isChecked();
        return s;
    }

    @Override
    public Object request(int entity, Bundle param) {

        return null;
    }

    @Override
    public void onCodeMessage(int code, String message) {
        if (progressDialog != null) {

            progressDialog.dismiss();
            if (code == 5) {
                return;
            }
        }

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setIndeterminate(true);
            // Cancelling the dialog, for example with the back key, releases the controller.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    controller.release();
                }
            });
            progressDialog.setCancelable(true);

        }

        progressDialog.setMessage(message);
        progressDialog.show();

    }

    @Override
    public void onBitmapReady(Bitmap bitmap) {

        verifyCodeImage.setImageBitmap(bitmap);

    }

    @Override
    public void onRestore(Bundle data) {

    }

    @Override
    public void dispatch(Dispatcher.EventReceiver dispatcher, int event, Bundle data) {

    }

    @Override
    public void onMessage(String msg) {

        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPageEnter(int event, Bundle data) {

        String info = data.getString("login_info");

        String res = LangPackage.getInstance().getString("Lang.Error.17");

        // When the message equals the text under that language key, the saved password is dropped
        // and the verify input is cleared.
        if (res.equals(info)) {
            clearSavedPassword();
            controller.retry();
            verifyCodeEdit.setText("");
        }

        Integer count = failCounts.get(this.account);
        failCounts.put(this.account, null == count ? 1 : ++count);

        if (AgentConfig.getInstance().needsVerifyCode(this.account)
                || (null != count && count >= 3)) {

            verifyCodeLayout.setVisibility(View.VISIBLE);
            controller.retry();
            verifyCodeEdit.setText("");
        }

        if (info != null) {
            Toast.makeText(getActivity(), info, Toast.LENGTH_LONG).show();
        }
        // Closes the progress dialog that login opened.
        onCodeMessage(5, null);
    }

    @Override
    public void onEnter(Bundle data) {
        String connectionStart = LangPackage.getInstance().getString("Lang.AppModule.ASSIST_TEST.startingAgent");
        onCodeMessage(6, connectionStart);
    }

    @Override
    public void onPageExit(int event, Bundle data) {

        onCodeMessage(5, null);
        Toast.makeText(getActivity(), getActivity().getString(AppResources.StringRes.agent_connect_failed), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onExit(Bundle data) {
        Logger.info(TAG, "agent start work");
        onCodeMessage(5, null);

        getActivity().getIntent().putExtra("key_new_action", true);
        // Committing a transaction after the state is saved throws IllegalStateException. So when
        // the fragment is not resumed, the replacement is deferred to onResume.
        if (isResumed()) {
            getActivity().getFragmentManager().beginTransaction()
                    .replace(AppResources.IdRes.content_view_container, new AssistTestFragment()).commit();
        } else {
            pendingFragment = new AssistTestFragment();
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        if (id == AppResources.IdRes.login_button) {
            login();
        } else if (id == AppResources.IdRes.remember_password_check) {
            saveAccount();
        } else if (id == AppResources.IdRes.imsi_login_button) {
            if (imsi == null) {
                onMessage(getString(AppResources.StringRes.imsi_info));
            } else {
                String connectionStart = LangPackage.getInstance().getString("Lang.AppModule.ASSIST_TEST.dialStateStart");
                onCodeMessage(6, connectionStart);
                controller.openSession(2, getSource());
            }
        } else if (id == AppResources.IdRes.verifycode_imag) {
            controller.retry();
        } else if (id == AppResources.IdRes.calbelix_assist_btn_back) {
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(AppResources.LayoutRes.assist_test_login_fragment, container, false);

        loadSettings();

        bindViews();

        this.controller = new ConnectPresenter(this);

        controller.refresh();
        controller.retry();

        return rootView;
    }

    @Override
    public void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        if (controller != null) {
            controller.release();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        if (null != pendingFragment) {
            getActivity().getFragmentManager().beginTransaction()
                    .replace(AppResources.IdRes.content_view_container, pendingFragment).commit();
            pendingFragment = null;
        }
        super.onResume();
    }
}
