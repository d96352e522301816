/*
 * Lets the user enter a new device login (username and password) and a new wireless passphrase, or
 * tick either skip option to fill those fields with fixed defaults and lock them. initData builds
 * account2 from the account of the group's active device options in
 * DeviceConnection_groupset_Activity and creates an SsidConfig. On Next, the validators read the
 * three text fields and write accepted values into account2 and config2. Only when both checks
 * pass are those objects handed to the activity's savePasswords, followed by a move to the result
 * fragment. A failed check goes to NVMUtils.showInvalidConfig and keeps the user on this screen.
 */
package com.Melberel.EnJet.GroupSetting;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.R;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;
import com.Melberel.EnJet.storage.ValidMessage;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import connect.gson.Account;
import connect.gson.SsidConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceConnection_groupset_ChangePasswordFragment extends Fragment implements View.OnClickListener  {

    private TextView tv_new_account, tv_new_password, tv_new_password2;
    private EditText et_new_account, et_new_password, et_new_password2;
    private CheckBox skip1, skip2;
    private TextView tv_skip1, tv_skip2;
    private RelativeLayout loading_mask;
    private Button btn_next;

    /**
     * Working objects that the validators fill and goNext passes to savePasswords. They are only
     * assigned in initData, so they stay null until onCreateView has run.
     */
    private SsidConfig config2 = null;
    private Account account2 = null;


    public static DeviceConnection_groupset_ChangePasswordFragment newInstance() {
        return new DeviceConnection_groupset_ChangePasswordFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_device_connection_groupset_change_password, container, false);

        initViews(rootView);
        initData(rootView);

        return rootView;
    }

    private void initViews(View rootView){
        RelativeLayout layout_back = rootView.findViewById(R.id.layout_back);
        layout_back.setOnClickListener(this);

        loading_mask = rootView.findViewById(R.id.loading_mask);

        btn_next = rootView.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);

        skip1 = rootView.findViewById(R.id.cb_skip1);
        skip1.setOnClickListener(this);
        skip2 = rootView.findViewById(R.id.cb_skip2);
        skip2.setOnClickListener(this);
        tv_skip1 = rootView.findViewById(R.id.tv_skip1);
        tv_skip1.setOnClickListener(this);
        tv_skip2 = rootView.findViewById(R.id.tv_skip2);
        tv_skip2.setOnClickListener(this);

        tv_new_account = rootView.findViewById(R.id.tv_new_account);
        et_new_account = rootView.findViewById(R.id.et_new_account);
        et_new_account.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }

        });
        tv_new_password = rootView.findViewById(R.id.tv_new_password);
        et_new_password = rootView.findViewById(R.id.et_new_password);
        et_new_password.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }

        });
        tv_new_password2 = rootView.findViewById(R.id.tv_new_password2);
        et_new_password2 = rootView.findViewById(R.id.et_new_password2);
        et_new_password2.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }

        });
    }

    /**
     * Walks the discovered device list, asking the activity for each device's options. account2 is
     * built only for the device whose options object is the one returned for the whole group.
     */
    private void initData(View rootView){


        DeviceConnection_groupset_Activity.DeviceConfigOptions configOptions = DeviceConnection_groupset_Activity.getDeviceConfigOptions();
        List<BonjourDeviceInfo> deviceInfoList = DeviceConnection_groupset_Activity.getBonjourDeviceList();

        for (BonjourDeviceInfo deviceInfo: deviceInfoList) {
            DeviceConnection_groupset_Activity.DeviceConfigOptions devOption = DeviceConnection_groupset_Activity.getDeviceConfigOptions(deviceInfo);

            Account account = devOption.getAccount();

            // This is an identity comparison: it needs the very same options instance, not one
            // with equal contents.
            if (devOption == configOptions) {
                account2 = new Account(account);
            }
            // Replaced on every pass, so after the loop config2 is a freshly constructed
            // SsidConfig. Its passphrase is set later, by validateSsidConfig.
            config2 = new SsidConfig();
        }
    }

    /**
     * Reads the username and password fields, not the parameter's current values. It copies them
     * into account only after both pass, so any failure returns a ValidMessage and leaves account
     * untouched. A null return means valid.
     */
    private ValidMessage validateAccount(Account account)
    {
        String username = et_new_account.getText().toString();
        // Both fields must be 1 to 12 characters. An empty field or a 13-character entry fails
        // here, before the character check.
        if(username.length() < 1 || username.length() > 12)
            return new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.NewAccountinvalidMessage));
        // The class accepts letters, digits, underscore and a fixed set of punctuation. A space or
        // any non-ASCII letter makes matches() fail.
        Pattern p = AttributeValidator.getPattern("[A-Za-z0-9_!*@$%^()+=|<>,.?{}~-]*", true);
        Matcher m = p.matcher(username);
        if(!m.matches())
            return new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.NewAccountinvalidMessage));

        String password = et_new_password.getText().toString();
        // Same 1 to 12 rule and same error text as the username, so the message does not say which
        // field failed.
        if(password.length() < 1 || password.length() > 12)
            return new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.NewAccountinvalidMessage));
        p = AttributeValidator.getPattern("[A-Za-z0-9_!*@$%^()+=|<>,.?{}~-]*", true);
        m = p.matcher(password);
        if(!m.matches())
            return new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.NewAccountinvalidMessage));

        account.username = username;
        account.password = password;

        return null;
    }

    /**
     * Checks the wireless passphrase field and, on success, stores it in config.passphrase. The
     * two failure cases return different messages.
     */
    private ValidMessage validateSsidConfig(SsidConfig config)
    {
        // Accepts either 8 to 63 ASCII characters or exactly 64 hexadecimal digits.
        String wpa2_pattern = "^[\\x00-\\x7F]{8,63}$|^[0-9a-fA-F]{64}$";

        String psk = et_new_password2.getText().toString();
        // Short input gets the length message. Longer invalid input passes this check and gets the
        // pattern message instead: for example, 64 characters that are not all hex, or any
        // 65-character entry.
        if (psk.length() < 8)
            return new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.NewManagement_Length_Invalid));
        Pattern p = AttributeValidator.getPattern(wpa2_pattern, true);
        Matcher m = p.matcher(psk);

        if(!m.matches())
            return new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.NewManagementPasswordinvalidMessage));

        config.passphrase = psk;
        return null;
    }

    /**
     * Runs the account check before the passphrase check and stops at the first failure, joining
     * the ValidMessage's method and message with " : ". Because validateAccount writes into
     * account2 on success, a later passphrase failure still leaves account2 updated but unsaved.
     */
    private boolean validateConfig(){

        String msg;

        ValidMessage ethernetValidmsg = validateAccount(account2);
        if(ethernetValidmsg != null){
            msg = ethernetValidmsg.method + " : " + ethernetValidmsg.message;
            NVMUtils.showInvalidConfig(getActivity(), msg);
            return false;
        }

        ValidMessage wireless2GValidmsg = validateSsidConfig(config2);
        if(wireless2GValidmsg != null){
            msg = wireless2GValidmsg.method + " : " + wireless2GValidmsg.message;
            NVMUtils.showInvalidConfig(getActivity(), msg);
            return false;
        }

        return true;
    }

    private void goBack(){
        getActivity().onBackPressed();
    }

    /**
     * Saving happens only after validateConfig returns true, so savePasswords receives account2
     * and config2 holding the values just checked.
     */
    private void goNext(){
        if(validateConfig()==true){
            DeviceConnection_groupset_Activity.savePasswords(account2, config2);
            DeviceConnection_groupset_Activity.gotoNextFragment(DeviceConnection_groupset_ResultFragment.newInstance());
        }
    }

    @Override
    public void onClick(View v) {

        boolean checked;
        switch(v.getId())
        {
            case R.id.btn_next:
                goNext();
                break;

            case R.id.layout_back:
                goBack();
                break;

            case R.id.cb_skip1:
            case R.id.tv_skip1:
                // A CheckBox has already toggled itself when its click listener runs, so a tap on
                // the box keeps its new state. The label toggles nothing, so a tap on it inverts
                // the box's state. Example: box unchecked, label tapped gives true != false, so
                // checked becomes true.
                checked = ((v.getId() == R.id.tv_skip1) != skip1.isChecked());
                skip1.setChecked(checked);
                // Checked fields are disabled and drawn in the secondary text color. Unchecking
                // restores the primary color and editing.
                int color1 = getResources().getColor(checked ? R.color.textColorSecondary : R.color.textColorPrimary);

                et_new_account.setEnabled(!checked);
                et_new_account.setTextColor(color1);
                et_new_password.setEnabled(!checked);
                et_new_password.setTextColor(color1);
                tv_new_password.setTextColor(color1);
                tv_new_account.setTextColor(color1);

                // Ticking fills both fields with fixed defaults that satisfy validateAccount.
                // Unticking does not clear them; it only re-enables the fields.
                if (checked) {
                    et_new_account.setText("admin");
                    et_new_password.setText("admin");
                }

                break;
            case R.id.cb_skip2:
            case R.id.tv_skip2:
                // Same toggle rule as the first option, applied to the passphrase field and its
                // label.
                checked = ((v.getId() == R.id.tv_skip2) != skip2.isChecked());
                skip2.setChecked(checked);
                int color2 = getResources().getColor(checked ? R.color.textColorSecondary : R.color.textColorPrimary);

                et_new_password2.setEnabled(!checked);
                et_new_password2.setTextColor(color2);
                tv_new_password2.setTextColor(color2);

                if (checked) {
                    // The default is eight characters, the minimum validateSsidConfig accepts.
                    et_new_password2.setText("12345678");
                }
                break;
        }
    }




}
