/*
 * A form for an access point's SSID, encryption choice, passphrase and auth type, prefilled from
 * the config held by DeviceConnection_groupset_Activity. Next validates the fields, writes them
 * back to that shared config and opens the network-setting fragment. The encryption checkbox both
 * shows or hides the passphrase section and decides whether any passphrase is sent. The auth-type
 * field starts as AES and is disabled, so the picker can only be reached once something enables
 * it.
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
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.R;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import connect.gson.metadata.GsonRules;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class DeviceConnection_groupset_APManualConnectFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "GroupsetAPManual";

    private EditText et_ssid, et_passphrase;
    private TextView textview_auth;
    private CheckBox cb_encrypt;
    private LinearLayout layout_encryption;

    public static DeviceConnection_groupset_APManualConnectFragment newInstance() {
        return new DeviceConnection_groupset_APManualConnectFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        NVMUtils.updateStatusBarColor(getActivity(), R.color.btn_color_default_grey_stroke);

        View view = inflater.inflate(R.layout.fragment_device_connection_groupset_apmanualconnect_info, container, false);

        RelativeLayout layout_back = (RelativeLayout) view.findViewById(R.id.layout_back);
        layout_back.setOnClickListener(this);

        Button btn_next = (Button) view.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);

        layout_encryption = (LinearLayout) view.findViewById(R.id.layout_encryption);

        textview_auth = (TextView) view.findViewById(R.id.textview_auth);
        // Defaults to the AES tag; disabled and dimmed to half opacity, so it receives no clicks
        // in this state.
        textview_auth.setText(GsonRules.AuthType.AES.getTag());
        textview_auth.setOnClickListener(this);
        textview_auth.setEnabled(false);
        textview_auth.setAlpha(0.5f);

        cb_encrypt = (CheckBox) view.findViewById(R.id.cb_encrypt);
        cb_encrypt.setOnClickListener(this);

        et_ssid = (EditText) view.findViewById(R.id.et_ssid);
        et_ssid.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        et_passphrase = (EditText) view.findViewById(R.id.et_passphrase);
        et_passphrase.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Prefill from the shared config; with no config the encryption box starts unchecked.
        DeviceConnection_groupset_Activity.SimpleApConfig config = DeviceConnection_groupset_Activity.getCommonApConfig();
        if (config != null) {
            et_ssid.setText(config.ssid_name);
            et_passphrase.setText(config.passphrase);
            cb_encrypt.setChecked(config.encrypted);
            textview_auth.setText(config.auth_type);
        } else {
            cb_encrypt.setChecked(false);
        }

        // Visibility is synced after prefill, so a stored encrypted config opens with its
        // passphrase section showing.
        boolean showEncryption = cb_encrypt.isChecked();
        showEncryption(showEncryption);

        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.layout_back:
                goBack();
                break;
            case R.id.btn_next:
                goNext();
                break;
            case R.id.cb_encrypt:
                // The checkbox's new state drives the section's visibility.
                boolean showEncryption = ((CheckBox) v).isChecked();
                showEncryption(showEncryption);
                break;
            case R.id.textview_auth:
                showAuthTypeDialog();
                break;
        }
    }

    private void goBack() {
        getActivity().onBackPressed();
    }

    private void goNext() {
        String ssid = et_ssid.getText().toString();
        // Unchecked encryption yields null here, so any text left in the hidden field is ignored
        // and later decides encrypt = false.
        String passphrase = cb_encrypt.isChecked() ? et_passphrase.getText().toString() : null;
        String auth_type = textview_auth.getText().toString();

        NVMUtils.hideKeyboard(getActivity());

        Pattern pattern = AttributeValidator.getPattern(".*", true);
        // The SSID must be 1 to 32 characters and match the pattern from getPattern(".*", true);
        // on failure an alert is shown and nothing is saved.
        if (ssid.length() < 1 || !pattern.matcher(ssid).matches() || ssid.length() > 32) {
            NVMUtils.showInvalidAlert(getActivity(), String.format(getString(R.string.Is_Invalid), getString(R.string.SSID)));
            return;
        } else if (passphrase != null) {
            Pattern passphrasePattern = AttributeValidator.getPattern("^[\\x00-\\x7F]{8,63}$|^[0-9a-fA-F]{64}$", true);
            // Length is checked first for its own message. Example: "abc" fails length; 64
            // characters containing 'g' pass length but fail the pattern, whose 64-character form
            // is hex only; 63 ASCII characters pass.
            if (passphrase.length() < 8 || passphrase.length() > 64) {
                NVMUtils.showInvalidAlert(getActivity(), getString(R.string.Password_Length_Invalid));
                return;
            } else if (!passphrasePattern.matcher(passphrase).matches()) {
                NVMUtils.showInvalidAlert(getActivity(), getString(R.string.Password_Invalid));
                return;
            }
        }

        // The encrypt flag follows the checkbox through whether a passphrase was taken.
        boolean encrypt = passphrase != null;
        DeviceConnection_groupset_Activity.setCommonApConfig(ssid, encrypt, passphrase, auth_type);
        DeviceConnection_groupset_Activity.gotoNextFragment(DeviceConnection_groupset_NetworkSettingFragment.newInstance());

    }

    private void showAuthTypeDialog() {
        List<GsonRules.AuthType2> list = new ArrayList<>();
        list.add(GsonRules.AuthType2.AES);
        list.add(GsonRules.AuthType2.TKIP);

        // The current text, trimmed and upper-cased, is passed as the picker's preselected value.
        String current = textview_auth.getText().toString().trim().toUpperCase();
        NVMUtils.showEnumListPicker(getContext(), list, current, view -> {
            NumberPicker numberPicker = (NumberPicker) view;
            // The picker value indexes the list built above: 0 is AES, 1 is TKIP.
            GsonRules.AuthType2 type = list.get(numberPicker.getValue());
            textview_auth.setText(type.getTag());
        });
    }

    private void showEncryption(boolean showEncryption) {
        // GONE removes the passphrase section from layout entirely when encryption is off.
        layout_encryption.setVisibility(showEncryption ? View.VISIBLE : View.GONE);
    }

}
