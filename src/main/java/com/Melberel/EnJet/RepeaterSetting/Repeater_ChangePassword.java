/*
 * Lets the user replace the repeater's login username and password, or skip that step, before
 * DeviceConnectionRepeaterActivity shows its apply dialog. initData reads the account held by the
 * shared HttpConnector, shows its username and password in two read-only fields, and builds a
 * separate working Account, account2, from it. On Save, validateConfig runs validateAccount, which
 * writes the new credentials into account2 only when every check passes, and then passes account2
 * to DeviceConnectionRepeaterActivity.saveAccount. On Ignore, the activity is told to skip the
 * account. Both paths then call showApplyDialog.
 */
package com.Melberel.EnJet.RepeaterSetting;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.R;
import com.Melberel.EnJet.storage.ValidMessage;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import connect.HttpConnector;
import connect.gson.Account;

import java.util.regex.Pattern;

public class Repeater_ChangePassword extends Fragment implements View.OnClickListener {

    /**
     * The first two fields show the current credentials and are disabled in initViews, so only the
     * last two take user input.
     */
    private EditText et_account, et_password, et_new_account, et_new_password;

    /**
     * account is the connector's record; account2 is the working object that validation fills and
     * saveAccount receives.
     */
    private Account account = null, account2 = null;//連線紀錄
    private HttpConnector connector = null;

    public static Repeater_ChangePassword newInstance() {
        return new Repeater_ChangePassword();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View oRootView = inflater.inflate(R.layout.fragment_repeater_change_password, container, false);
        // initViews must run first, because initData writes into et_account and et_password, which
        // are looked up there.
        initViews(oRootView);
        initData(oRootView);

        return oRootView;
    }

    private void initViews(View oRootView) {
        ((RelativeLayout) oRootView.findViewById(R.id.layout_back)).setOnClickListener(this);
        ((Button) oRootView.findViewById(R.id.btn_save)).setOnClickListener(this);
        ((Button) oRootView.findViewById(R.id.btn_ignore)).setOnClickListener(this);

        et_account = oRootView.findViewById(R.id.et_account);
        et_account.setEnabled(false);
        et_password = oRootView.findViewById(R.id.et_password);
        et_password.setEnabled(false);
        et_new_account = oRootView.findViewById(R.id.et_new_account);
        et_new_account.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        et_new_password = oRootView.findViewById(R.id.et_new_password);
        et_new_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    private void initData(View oRootView) {
        connector = HttpConnector.getInstance();
        account = connector.getAccount();
        // Edits go to this separate Account object, so a failed or abandoned change sets no fields
        // on the connector's account.
        account2 = new Account(account);
        et_account.setText(account.username);
        et_password.setText(account.password);
    }

    /**
     * Returns null when the input is acceptable, and only then copies the new username and
     * password into config. Otherwise it returns a ValidMessage with a title and a reason and
     * leaves config untouched. Checks run in this order: the stored record, the current fields,
     * the new username, then the new password.
     */
    private ValidMessage validateAccount(Account config) {
        if (account == null) {
            return new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.data_invalid_account_record_empty));
        } else {
            // check current account
            String acct = et_account.getText().toString();
            String pwd = et_password.getText().toString();
            // Both current fields are disabled and prefilled from account in initData, so this
            // check fails only if their text no longer matches the record.
            if (!acct.equals(account.username) || !pwd.equals(account.password)) {
                return new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.CurrentAccountInvalidMessage));
            }

            // check new account
            acct = et_new_account.getText().toString();
            // The new username must be 1 to 12 characters, each taken from this class of letters,
            // digits and the listed symbols. For example, "admin_01" passes, "my admin" fails on
            // the space, and a 13-character name fails on length.
            Pattern pattern = AttributeValidator.getPattern("[A-Za-z0-9_!*@$%^()+=|<>,.?{}~-]*", true);
            if (acct.length() < 1 || pattern.matcher(acct).matches() == false || acct.length() > 12) {
                return new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.NewAccountinvalidMessage));
            }

            // check new password
            pwd = et_new_password.getText().toString();


            // The password follows the same 1 to 12 length rule and the same character class as
            // the username. Length is checked first, so the pattern only runs on a value of
            // acceptable length.
            if (pwd.length() < 1 || pwd.length() > 12) {
                return new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.NewAccountinvalidMessage));
            } else {
                pattern = AttributeValidator.getPattern("[A-Za-z0-9_!*@$%^()+=|<>,.?{}~-]*", true);
                if (pattern.matcher(pwd).matches() == false) {
                    return new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.NewAccountinvalidMessage));
                }
            }

            // Reached only after every check has passed, so config gets both new values or
            // neither.
            config.username = acct;
            config.password = pwd;
            return null;
        }
    }

    /**
     * Returns true when account2 has been filled with valid credentials. Otherwise it shows the
     * title and reason, joined by " : ", through NVMUtils.showInvalidConfig and returns false.
     */
    private boolean validateConfig() {
        //check ap config
        ValidMessage validAttr = validateAccount(account2);
        if (validAttr != null) {
            NVMUtils.showInvalidConfig(getActivity(), validAttr.method + " : " + validAttr.message);
        } else {
            return true;
        }
        return false;
    }

    private void goBack() {
        getActivity().onBackPressed();
    }

    /**
     * When isIgnore is true, validation is skipped entirely. When it is false, account2 is saved
     * only if validateConfig succeeds, so an invalid entry keeps the user on this page with the
     * error shown.
     */
    private void goNext(boolean isIgnore) {
        if (isIgnore) {
            DeviceConnectionRepeaterActivity.ignoreAccount();
            DeviceConnectionRepeaterActivity.showApplyDialog();
        } else {
            if (validateConfig()) {
                DeviceConnectionRepeaterActivity.saveAccount(account2);
                DeviceConnectionRepeaterActivity.showApplyDialog();
            }
        }
    }


    @Override
    public void onClick(View oView) {
        switch (oView.getId()) {
            case R.id.layout_back:
                goBack();
                break;

            case R.id.btn_save:
                goNext(false);
                break;
            case R.id.btn_ignore:
                goNext(true);
                break;


        }
    }
}
