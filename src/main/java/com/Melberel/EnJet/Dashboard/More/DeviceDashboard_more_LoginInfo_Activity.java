/*
 * Lets the user change a device's login account. onCreate binds the views and gets the shared
 * BonjourWatcher.BonjourDBHelper, then initData reads the device's mac, name, ip and port from the
 * intent and loads that device's stored account and password. On save, the typed current
 * credentials must equal the stored ones, and the new name and password must each be 1 to 12
 * allowed characters. They are then sent through HttpConnector.changeAccount, and a successful
 * reply updates the database and ends in showResultDialog. The "firstChange" extra switches to a
 * bottom save/ignore mode that refuses back and reports the outcome through "pw_changed",
 * "pw_changed_result" or "pw_ignore".
 */
package com.Melberel.EnJet.Dashboard.More;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Melberel.EnJet.BaseActivity;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.fragment.LoadingFragment;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;
import com.Melberel.EnJet.storage.ValidMessage;
import com.Melberel.EnJet.utility.NVMUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorsara.util.connect2.HttpConnectorBase;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import connect.HttpConnector;
import connect.bonjour.BonjourWatcher;
import connect.gson.Account;

import java.util.regex.Pattern;

public class DeviceDashboard_more_LoginInfo_Activity extends BaseActivity implements View.OnClickListener {
    private static final String    TAG = "DefaultLogin";
    @SuppressWarnings("ConstantConditions")
    private static final boolean   DEBUG = false;
    /**
     * Holds the most recently created instance. onDestroy releases the helper only while this
     * field still points at the instance being destroyed, and then clears it.
     */
    private static DeviceDashboard_more_LoginInfo_Activity mThis;

    private BonjourWatcher.BonjourDBHelper helper = null;
    private String mac;
    private String username;
    private String password;
    private String devicename;
    private String hostip;
    private int hostport;
    private RelativeLayout progressmask;
    private TextView et_name;
    private EditText et_ip;
    private EditText et_port;
    private EditText et_user_name;
    private EditText et_password;
    private EditText et_new_user_name;
    private EditText et_new_password;
    private ImageButton btn_cancel;
    private TextView tv_back;
    private TextView tv_save;
    private boolean forFirstChange;
    /**
     * Created on the thread that builds the activity. It is handed to changeAccount together with
     * the result handler.
     */
    private Handler handler = new Handler();

    // for editor dirty
    private boolean isDirty = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_dashboard_more__login_info);

        /* 上方狀態列顏色改為白底黑字 */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)                                         // 6.0以上，深色改成白色
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("MoreLoginSetting", null);

        mThis = this;
        et_name = findViewById(R.id.et_name);
        et_ip = findViewById(R.id.et_ip);
        et_port = findViewById(R.id.et_port);
        et_user_name = findViewById(R.id.et_user_name);
        et_password = findViewById(R.id.et_password);
        et_new_user_name = findViewById(R.id.et_new_user_name);
        et_new_password = findViewById(R.id.et_new_password);
        progressmask = findViewById(R.id.progressmask);

        btn_cancel = findViewById(R.id.btn_back);
        tv_back = findViewById(R.id.tv_back);
        tv_save = findViewById(R.id.tv_save);


        if (helper == null) {
            // The helper must exist before initData, which queries the stored account through it.
            helper = BonjourWatcher.BonjourDBHelper.getInstance(this);
        }

        // Runs after every view is bound, because it fills their text and attaches their
        // listeners.
        initData();
    }

    private void initData() {
        Bundle bundle = getIntent().getExtras();
        forFirstChange = bundle.getBoolean("firstChange", false);
        // First-change mode hides the header back and save controls. Only the bottom save and
        // ignore buttons remain, and system back is refused by goBack.
        if (forFirstChange){
            btn_cancel.setVisibility(View.GONE);
            tv_back.setVisibility(View.GONE);
            tv_save.setVisibility(View.GONE);

            Button btn_save = findViewById(R.id.btn_save);
            Button btn_ignore = findViewById(R.id.btn_ignore);
            btn_save.setOnClickListener(this);
            btn_ignore.setOnClickListener(this);
        }
        else {
            // Normal mode uses the header controls and hides the bottom button group.
            tv_back.setOnClickListener(this);
            btn_cancel.setOnClickListener(this);
            tv_save.setOnClickListener(this);

            // Remove save/ignore/cancel button group
            LinearLayout layout_bottom = findViewById(R.id.layout_bottom);
            layout_bottom.setVisibility(View.GONE);
        }

        // mac is required, because it is upper-cased below without a null check.
        mac = bundle.getString("mac");
        devicename = bundle.getString("device_name");
        hostip = bundle.getString("ip");
        // getInt gives 0 when the port extra is missing.
        hostport = bundle.getInt("port");

        // Records are looked up by the upper-cased MAC, the same key that is used when the account
        // is updated after a successful change. The returned record is used directly, so one must
        // exist for this device.
        BonjourDeviceInfo deviceinfo = helper.queryDeviceInfo(mac.toUpperCase());
        username = deviceinfo.account;
        password = deviceinfo.password;

        et_name.setText(devicename);
        et_ip.setText(hostip);
        // Concatenating with an empty string turns the int into text, for example 80 becomes "80".
        et_port.setText(hostport + "");

        // user input editor change listeners
        et_user_name.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                isDirty = true;
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        et_password.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                isDirty = true;
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        et_new_user_name.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                isDirty = true;
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        et_new_password.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                isDirty = true;
            }
            @Override public void afterTextChanged(Editable s) {}
        });

    }
    @Override
    public void onDestroy() {
        if(mThis == this) {
            helper.release();
            mThis = null;
        }
        super.onDestroy();
    }

    @Override
    public void updateProgress(LoadingFragment fragment, boolean bIsProgressing) {
// NO BASE ACTIVITY Loading fragment.
    }

    @Override
    public void onClick(View v) {
        // Both save ids share one path. The back ids are the last case, so they need no break.
        switch (v.getId()) {
            case R.id.btn_save:
            case R.id.tv_save:
                // The keyboard is hidden first. Only when checkRule passes is an Account built
                // from the two new fields and sent.
                NVMUtils.hideKeyboard(mThis);
                if(checkRule()){
                    Account account = new Account(et_new_user_name.getText().toString(),et_new_password.getText().toString());
                    changeAccount(account);
                }
                break;
            case R.id.btn_ignore:
                goIgnore();
                break;
            case R.id.btn_back:
            case R.id.tv_back:
                goBack();
        }
    }

    @Override
    public void onBackPressed() {
        // System back goes through goBack, so it also does nothing in first-change mode.
        goBack();
    }

    private void goBack(){
        // we don't allow back while for first change
        if (!forFirstChange){
            NVMUtils.hideKeyboard(this);
            finish();
        }
    }

    /**
     * Acts only in first-change mode. It returns RESULT_OK with "pw_ignore" set to true so the
     * caller knows the change was skipped.
     */
    private void goIgnore(){
        if (forFirstChange){
            NVMUtils.hideKeyboard(this);
            Intent extra = new Intent();
            extra.putExtra("pw_ignore", true);
            setResult(RESULT_OK, extra);
            finish();
        }
    }

    /**
     * Shows the first validation failure as "method : message" and returns false. It returns true
     * when nothing failed.
     */
    private boolean checkRule() {
        ValidMessage msg = validateAccount();
        if(msg != null){
            NVMUtils.showInvalidConfig(this,msg.method+" : "+msg.message);
            return false;
        }
        return true;
    }

    private ValidMessage validateAccount() {
        String username_input = et_user_name.getText().toString();
        String password_input = et_password.getText().toString();

        // Both current fields must exactly equal the stored account and password, including case.
        // If a stored value is null, equals returns false and validation fails.
        if( !(username_input.equals(username) && password_input.equals(password))){
            return new ValidMessage(getString(R.string.DataInvalidMessage),getString(R.string.CurrentAccountInvalidMessage));
        }

        String new_username_input = et_new_user_name.getText().toString();
        // The allowed set is letters, digits, underscore, the symbols !*@$%^()+=|<>,.?{}~ and a
        // final hyphen. The * quantifier accepts empty text, so the length test is what rejects
        // it. For example "admin_1" passes, "my name" fails on the space, and 13 characters fail
        // the length limit.
        Pattern pattern = AttributeValidator.getPattern("[A-Za-z0-9_!*@$%^()+=|<>,.?{}~-]*", true);
        if (new_username_input.length() < 1 || !pattern.matcher(new_username_input).matches() || new_username_input.length() > 12){
            return new ValidMessage(getString(R.string.DataInvalidMessage),getString(R.string.NewAccountinvalidMessage));
        }

        String new_userpassword_input = et_new_password.getText().toString();
        Pattern pattern2 = AttributeValidator.getPattern("[A-Za-z0-9_!*@$%^()+=|<>,.?{}~-]*", true);
        // The new password follows the same character and length rule and reports the same message
        // as the new username.
        if (new_userpassword_input.length() < 1 || !pattern2.matcher(new_userpassword_input).matches() || new_userpassword_input.length() > 12){
            return new ValidMessage(getString(R.string.DataInvalidMessage),getString(R.string.NewAccountinvalidMessage));
        }
        // A null result means every check passed.
        return null;
    }

    /**
     * After a change attempt, hides the loading mask. A successful first change finishes at once
     * with no dialog, and a screen the user has already left shows none.
     */
    private void showResultDialog(boolean result) {
        showLoading(false);
        if (isFinishing()) return;
        if (forFirstChange && result == true) {
            // first change succeeded: finish directly without dialog
            FinishLoginPage(true);
        }
        else{
            // In normal mode a failure only closes the dialog, leaving the form open for another
            // try.
            NVMUtils.showAppliedAlert(mThis, getString(result ? R.string.Success : R.string.Failure),
                    getString(result ? R.string.AppliedMessage : R.string.AppliedFailureMessage),!result,
                    (dialog, which) -> {
                        // finish on success, or always when this is the first change
                        if (forFirstChange || result){
                            FinishLoginPage(result);
                        }
                        dialog.cancel();
                    });

        }
    }

    /**
     * Always returns RESULT_OK and finishes. In first-change mode it adds "pw_changed" as true and
     * "pw_changed_result" with the outcome. In normal mode the intent carries no extras.
     */
    private void FinishLoginPage(boolean pw_changed){
        Intent extra = new Intent();
        if (forFirstChange) {
            extra.putExtra("pw_changed", true);
            extra.putExtra("pw_changed_result", pw_changed);
        }

        setResult(RESULT_OK, extra);
        finish();
    }

    ///////////////////////////////////////////////////////////
    // API (HTTP)
    ///////////////////////////////////////////////////////////

    @SuppressWarnings("ConstantConditions")
    private static final boolean    FAKE_CHANGE = false;
    @SuppressWarnings("ConstantConditions")
    private static final boolean    FAKE_CHANGE_OK = true;

    /**
     * With no connector instance it returns without a mask or a dialog. If the request is
     * accepted, the mask stays up until onResult or onError calls showResultDialog. If it is
     * refused, the failure dialog appears at once.
     */
    private void changeAccount(Account account) {
        final HttpConnector connector = HttpConnector.getInstance();
        if (connector == null)
            return;

        if (connector.changeAccount(account, handler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object o) {
                // The local record is updated with the new credentials under the upper-cased MAC
                // before the dialog. This makes a later current-credential check compare against
                // the new account.
                helper.updateLoginAccount(mac.toUpperCase(), account.username, account.password);
                showResultDialog(true);
                Log.d(TAG, "set changeAccount done.");
            }

            @Override
            public void onError(Exception e) {
                showResultDialog(false);
                Log.e(TAG, "Set changeAccount fail, Exception message:" + e.getMessage());
            }
        })){
            // send success.
            showLoading(true);
        }
        else{
            showResultDialog(false);
        }
    }

    private void onFakeChangeDone() {
        showResultDialog(true);
        Log.d(TAG, "set FAKE changeAccount done.");
    }
    /**
     * GONE hides the mask and removes it from layout.
     */
    private void showLoading(boolean bShow) {
        progressmask.setVisibility(bShow ? View.VISIBLE : View.GONE);
    }
}
