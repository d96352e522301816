/*
 * Collects a new account name and password, checks them, and stores them on the wizard activity
 * before moving to WizardConfig1Fragment. Next only advances when checkValue passes, Ignore calls
 * ignoreAccountChanges and advances with no checks, and cancel leaves through goCancel.
 */
package com.Melberel.EnJet.RegularWizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Melberel.EnJet.ExtenderWizard.BaseWizardFragment;
import com.Melberel.EnJet.R;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import connect.gson.Account;

import java.util.regex.Pattern;

public class WizardLoginFragment extends BaseWizardFragment<DeviceWizardActivity> {

    private static final String TAG = "LoginWizardFragment";
    private static final boolean DEBUG = false;
    /**
     * Allowed characters are letters, digits, underscore and the listed symbols, with the trailing
     * hyphen taken literally. The star also accepts an empty string, so checkValue enforces the
     * length limits separately.
     */
    private static final String ACCOUNT_PATTERN = "[A-Za-z0-9_!*@$%^()+=|<>,.?{}~-]*";

    public static WizardLoginFragment newInstance() {
        WizardLoginFragment fragment = new WizardLoginFragment();
        return fragment;
    }

    // view
    private EditText et_username, et_new_pwd, et_confirm_pwd;
    private TextView tv_error_message;
    private Button btn_next, btn_ignore;
    private RelativeLayout layout_cancel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_wizard_login, container, false);
        findViews(rootView);
        setListeners();

        return rootView;
    }

    private void findViews(View rootview) {
        et_username = (EditText) rootview.findViewById(R.id.et_username);
        et_new_pwd = (EditText) rootview.findViewById(R.id.et_new_pwd);
        et_confirm_pwd = (EditText) rootview.findViewById(R.id.et_confirm_pwd);
        tv_error_message = (TextView) rootview.findViewById(R.id.tv_error_message);
        btn_ignore = (Button) rootview.findViewById(R.id.btn_ignore);
        btn_next = (Button) rootview.findViewById(R.id.btn_next);

        layout_cancel = (RelativeLayout) rootview.findViewById(R.id.layout_cancel);
    }

    private void setListeners() {

        // Skips validation entirely; nothing typed in the fields is saved on this path.
        btn_ignore.setOnClickListener(view -> {
            getRootActivity().ignoreAccountChanges();
            goNext();
        });

        btn_next.setOnClickListener(v -> {
            if (checkValue())
                goNext();
        });

        layout_cancel.setOnClickListener(view -> goCancel());
    }

    @Override
    public void goNext() {
        getRootActivity().gotoNextFragment(WizardConfig1Fragment.newInstance());
    }

    // method
    private boolean checkValue() {

        String username = et_username.getText().toString();
        // Name and password share one rule: 1 to 12 characters, all from ACCOUNT_PATTERN. For
        // example, "admin_1" passes, "my admin" fails on the space, and a 13-character name fails
        // on length; every failure shows the same message.
        Pattern patternUs = AttributeValidator.getPattern(ACCOUNT_PATTERN, true);
        if (username.length() < 1 || !patternUs.matcher(username).matches() || username.length() > 12) {
            showErrorMessage(getString(R.string.NewAccountinvalidMessage));
            return false;
        }

        String passwd = et_new_pwd.getText().toString();
        Pattern pattern = AttributeValidator.getPattern(ACCOUNT_PATTERN, true);
        if (passwd.length() < 1 || !pattern.matcher(passwd).matches() || passwd.length() > 12) {
            showErrorMessage(getString(R.string.NewAccountinvalidMessage));
            return false;
        }

        // Checked only after the password itself is valid, so a bad password reports the invalid
        // message rather than the mismatch.
        String confirm = et_confirm_pwd.getText().toString();
        if (!passwd.equals(confirm)) {
            showErrorMessage(getString(R.string.ConfirmPasswordNotMatchMessage));
            return false;
        }
        // The error is hidden and the account saved before returning true, so goNext runs with the
        // account already stored.
        tv_error_message.setVisibility(View.GONE);
        getRootActivity().saveAccount(new Account(username, passwd));
        return true;
    }

    private void showErrorMessage(String message) {

        // The error text stays visible until a later check passes and hides it.
        tv_error_message.setText(message);
        tv_error_message.setVisibility(View.VISIBLE);
    }
}
