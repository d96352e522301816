/*
 * Fragment screen where the user enters the access point a repeater should join: SSID, security
 * mode with either a WPA passphrase or up to four WEP keys, and an optional preferred BSSID.
 * onCreateView fills the fields from the last saved ManualConfig or, failing that, from the
 * fragment arguments. From then on the security-mode TextView's display text is the only record of
 * the chosen EncryptType2; onViewCreated, the picker callback and goNext each parse it back into
 * an enum. goNext builds a PskSimpleConfig or WepConfig, runs validateApConnection, and on success
 * passes everything to DeviceConnectionRepeaterActivity.saveApConnection before moving on.
 * adjustLayout keeps visible only the input block that matches the chosen mode.
 */
package com.Melberel.EnJet.RepeaterSetting;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.R;
import com.Melberel.EnJet.RepeaterSetting.DeviceConnectionRepeaterActivity.StatusMode;
import com.Melberel.EnJet.storage.ValidMessage;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator.RestEnum;

import connect.gson.StaModeConfig;
import connect.gson.StaModeConfig.PskSimpleConfig;
import connect.gson.StaModeConfig.WepConfig;
import connect.gson.metadata.GsonRules.AuthType;
import connect.gson.metadata.GsonRules.AuthType2;
import connect.gson.metadata.GsonRules.EncryptType2;
import connect.gson.metadata.GsonRules.WepAuthType;
import connect.gson.metadata.GsonRules.WepInputType;
import connect.gson.metadata.GsonRules.WepKeyLength;
import connect.gson.metadata.GsonRules.WifiRadioType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Repeater_ManualConfig extends Fragment implements OnClickListener{

    private static final String TAG = "Repeater-Manual";

    private LinearLayout layout_passphrase;
    private LinearLayout layout_wep;

    private TextView tv_security_mode;
    private TextView tv_auth_type;
    private EditText et_ssid;
    private EditText et_passphrase;

    private TextView tv_wep_default_key;
    private TextView tv_wep_mode;
    private TextView tv_wep_input_type;
    private EditText et_wepkey1;
    private EditText et_wepkey2;
    private EditText et_wepkey3;
    private EditText et_wepkey4;

    private LinearLayout layout_bssid;
    private ToggleButton switch_prefer_bssid;
    private EditText et_bssid;

    /**
     * Radio band taken from the "radio_type" argument. It stays null when no such argument is
     * given, and goNext then sends NVMUtils.DEFAULT_REPEATER_RADIO instead.
     */
    private WifiRadioType radioType = null;

    /**
     * Values stored by the last successful goNext. The fragment object outlives its view, so when
     * the view is rebuilt onCreateView restores from this first and ignores the arguments.
     */
    private ManualConfig manualConfig = null;
    /**
     * Drives the title, the subtitle and whether the details block is shown. It stays true unless
     * the arguments carry an SSID together with an "isManually" flag of false.
     */
    private boolean isManually = true;

    public static Repeater_ManualConfig newInstance() {
        Repeater_ManualConfig fragment = new Repeater_ManualConfig();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        NVMUtils.updateStatusBarColor(getActivity(), R.color.btn_color_default_grey_stroke);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_repeater_manual_config, container, false);
        layout_passphrase = view.findViewById(R.id.layout_passphrase);
        layout_wep = view.findViewById(R.id.layout_wep);
        view.findViewById(R.id.layout_back).setOnClickListener(this);
        Button next = (Button) view.findViewById(R.id.btn_next);
        next.setOnClickListener(this);
        // In NormalMode this screen saves directly rather than continuing a wizard, so the button
        // is relabelled Save.
        if (DeviceConnectionRepeaterActivity.isWizardMode() == StatusMode.NormalMode)
            next.setText(getString(R.string.Save));


        tv_security_mode = (TextView) view.findViewById(R.id.tv_security_mode);
        tv_security_mode.setOnClickListener(this);
        tv_auth_type = (TextView) view.findViewById(R.id.tv_auth_type);
        // Auth type is fixed to AES
        tv_auth_type.setText(AuthType.AES.getTag());
        tv_auth_type.setOnClickListener(this);
        // Disabling the view blocks its click listener, so the auth type stays at the AES tag that
        // goNext later reads back from this text.
        tv_auth_type.setEnabled(false);
        tv_auth_type.setAlpha(0.5F);

        tv_wep_default_key = (TextView) view.findViewById(R.id.tv_wep_default_key);
        tv_wep_mode = (TextView) view.findViewById(R.id.tv_wep_mode);
        tv_wep_input_type = (TextView) view.findViewById(R.id.tv_wep_input_type);
        tv_wep_default_key.setOnClickListener(this);
        tv_wep_input_type.setOnClickListener(this);
        tv_wep_mode.setOnClickListener(this);

        et_ssid = (EditText) view.findViewById(R.id.et_ssid);
        // This watcher and the ones on the passphrase and WEP key fields have empty bodies. Their
        // text is read only when goNext runs.
        et_ssid.addTextChangedListener(new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        et_passphrase = (EditText) view.findViewById(R.id.et_passphrase);
        et_passphrase.addTextChangedListener(new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        et_wepkey1 = (EditText) view.findViewById(R.id.et_wepkey1);
        et_wepkey1.addTextChangedListener(new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        et_wepkey2 = (EditText) view.findViewById(R.id.et_wepkey2);
        et_wepkey2.addTextChangedListener(new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        et_wepkey3 = (EditText) view.findViewById(R.id.et_wepkey3);
        et_wepkey3.addTextChangedListener(new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        et_wepkey4 = (EditText) view.findViewById(R.id.et_wepkey4);
        et_wepkey4.addTextChangedListener(new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        layout_bssid = (LinearLayout) view.findViewById(R.id.layout_bssid);
        switch_prefer_bssid = (ToggleButton) view.findViewById(R.id.switch_prefer_bssid);
        switch_prefer_bssid.setOnClickListener(this);
        et_bssid = (EditText) view.findViewById(R.id.et_bssid);
        // Moving the caret to the end on focus keeps edits at the end of the text, which the MAC
        // formatter below assumes when it trims or regroups characters.
        et_bssid.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    et_bssid.setSelection(et_bssid.getText().length());
                }
            }
        });
        et_bssid.addTextChangedListener(new TextWatcher(){
            // These fields are snapshots taken before each edit. They let onTextChanged tell a
            // backspace over a ':' separator apart from any other change.
            private int preLength;
            private String last_char;
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The watcher detaches itself while the formatter calls setText; otherwise that
                // change would re-enter onTextChanged. It is attached again right after.
                et_bssid.removeTextChangedListener(this);
                // isDelete is true only when the text got shorter and its last character before
                // the edit was ':'. For example "AB:" becoming "AB" passes true, and the formatter
                // then also removes the "B", so the backspace clears the whole octet boundary.
                editTextBssidMacChanged(0, preLength > s.length() && last_char.equals(":"));
                et_bssid.addTextChangedListener(this);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                preLength = s.length();
                // Empty text yields an empty string, so the ':' comparison in onTextChanged never
                // runs on null.
                last_char = (s.length() > 0)?(""+s.charAt(s.length() - 1)):"";
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        ((ImageView)view.findViewById(R.id.security_go)).setOnClickListener(this);
        ((ImageView)view.findViewById(R.id.wep_mode_go)).setOnClickListener(this);
        ((ImageView)view.findViewById(R.id.wep_input_type_go)).setOnClickListener(this);
        ((ImageView)view.findViewById(R.id.wepkey_default_key_go)).setOnClickListener(this);

        Bundle bundle = getArguments();
        TextView tv_title = view.findViewById(R.id.textview_title);
        TextView tv_note = view.findViewById(R.id.textview_note);
        LinearLayout ll_details = view.findViewById(R.id.textview_details);

        EncryptType2 encryptType = null;
        String bundle_radioType = null, bundle_encryptType = null, bundle_bssid = null;

        // A saved ManualConfig wins over the arguments. isManually, radioType and the bundle's
        // encryption are then left as they are.
        if (manualConfig != null) {
            et_ssid.setText(manualConfig.ssid_name);
            encryptType = manualConfig.encryptType;
            et_bssid.setText(manualConfig.BSSID);
            // A null preSSID leaves the toggle in its layout default state.
            if (manualConfig.preSSID != null) {
                switch_prefer_bssid.setChecked(manualConfig.preSSID);
            }
        } else if (bundle != null) {
            String bundle_SSIDName = bundle.getString("ssid_name", null);
            // Arguments without an "ssid_name" are ignored completely, including the isManually
            // flag.
            if (bundle_SSIDName != null) {
                isManually = bundle.getBoolean("isManually", true);

                et_ssid.setText(bundle_SSIDName);
                bundle_radioType = bundle.getString("radio_type", null);
                bundle_encryptType = bundle.getString("encryption", null);
                bundle_bssid = bundle.getString("bssid", null);

                if (bundle_encryptType != null) {
                    // The arguments carry tag strings, so they go through fromTag. The TextView,
                    // by contrast, holds display tags that are read with fromDisplayTag.
                    encryptType = RestEnum.fromTag(EncryptType2.class, bundle_encryptType);
                }
                if (bundle_radioType != null) {
                    radioType = RestEnum.fromTag(WifiRadioType.class, bundle_radioType);
                }
                if (bundle_bssid != null) {
                    et_bssid.setText(bundle_bssid);
                }
            }
        }

        tv_title.setText(getString(isManually ? R.string.Repeater_Settings : R.string.Security_Key));
        tv_note.setText(getString(isManually ? R.string.RepeaterSSIDSettingSubtitle : R.string.RepeaterSSIDSubtitle));
        // In manual mode the details block is hidden. When the SSID came from the arguments it is
        // shown.
        ll_details.setVisibility(isManually ? View.GONE : View.VISIBLE);
        ((TextView) view.findViewById(R.id.tv_wepkey1)).setText(String.format(getString(R.string.WEP_Key), 1));
        ((TextView) view.findViewById(R.id.tv_wepkey2)).setText(String.format(getString(R.string.WEP_Key), 2));
        ((TextView) view.findViewById(R.id.tv_wepkey3)).setText(String.format(getString(R.string.WEP_Key), 3));
        ((TextView) view.findViewById(R.id.tv_wepkey4)).setText(String.format(getString(R.string.WEP_Key), 4));

        // When neither the saved config nor the arguments name a mode, WPA2_PSK is used.
        if (encryptType == null) {
            encryptType = EncryptType2.WPA2_PSK;
        }

        // Only the display text is stored here. onViewCreated and goNext must be able to map it
        // back with fromDisplayTag, or they receive a type that adjustLayout and goNext do not
        // handle.
        tv_security_mode.setText(encryptType.getDisplayTag(getContext()));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after onCreateView has bound every field. It applies the BSSID row and the
        // security-block visibility for whatever state was just restored.
        super.onViewCreated(view, savedInstanceState);

        String encryptType = tv_security_mode.getText().toString();
        EncryptType2 type = RestEnum.fromDisplayTag(this.getActivity(), EncryptType2.class, encryptType);

        boolean prefer_bssid = switch_prefer_bssid.isChecked();
        setBSSIDLayout(prefer_bssid);
        adjustLayout(type);
    }

    @Override
    public void onClick(View v) {
        // Used only by the prefer-BSSID case.
        Boolean checked = false;
        // Each picker opens from either its label or its arrow icon, so both IDs share a case.
        switch(v.getId()){
        case R.id.layout_back:
            goBack();
            break;
        case R.id.btn_next:
            goNext();
            break;
        case R.id.tv_security_mode:
        case R.id.security_go:
            showEncryptionPicker();
            break;
        case R.id.tv_auth_type:
        case R.id.auth_type_go:
            showAuthTypeDialog();
            break;
        case R.id.tv_wep_input_type:
        case R.id.wep_input_type_go:
            showWepInputTypePicker();
            break;
        case R.id.tv_wep_mode:
        case R.id.wep_mode_go:
            showWepModePicker();
            break;
        case R.id.tv_wep_default_key:
        case R.id.wepkey_default_key_go:
            showWepDefaultKeyPicker();
            break;
        case R.id.switch_prefer_bssid:
            checked = switch_prefer_bssid.isChecked();
            setBSSIDLayout(checked);
            break;
        default:
            break;
        }
    }

    /**
     * GONE removes the BSSID row from the layout. The typed BSSID text is kept, but goNext ignores
     * it while the toggle is off.
     */
    private void setBSSIDLayout(boolean prefer_bssid){
        layout_bssid.setVisibility(prefer_bssid?View.VISIBLE:View.GONE);
    }

    // Reformats the BSSID input as an upper-case MAC address with ':' separators
    private void editTextBssidMacChanged(int start, boolean isDelete){
        // The formatter runs only while the field has focus, so the setText calls in onCreateView
        // that restore a BSSID are not reformatted.
        if(this.et_bssid.isFocused()){
            String string = et_bssid.getText().toString();
            if(isDelete){
                // On a backspace over ':' one more character is dropped, taking the digit in front
                // of the separator as well.
                String new_str = string.isEmpty() ? string : string.substring(0, string.length()-1);
                et_bssid.setText(new_str);
            }else{
                // Separators are stripped and letters upper-cased, then the text is capped at 12
                // hex digits, which is six octets.
                String hex = string.replace(":", "").toUpperCase();
                if(hex.length() > 12)
                    hex = hex.substring(0, 12);
                char[] str = hex.toCharArray();
                StringBuilder sb = new StringBuilder();
                for(int i = 0; i < str.length; i++) {
                    sb.append(str[i]);
                    // A ':' follows every second digit except the twelfth. For example "a1b2c3"
                    // becomes "A1:B2:C3:", and twelve digits become "A1:B2:C3:D4:E5:F6" with no
                    // trailing colon.
                    if ((i + 1) % 2 == 0 && i != 11) {
                        sb.append(":");
                    }
                }
                String new_str = sb.toString();
                // Text that is already formatted is not set again, which avoids a needless text
                // change and caret reset.
                if(!string.equals(new_str))
                    et_bssid.setText(new_str);
            }
            // The caret goes back to the end, because setText would otherwise leave it at the
            // start.
            et_bssid.setSelection(et_bssid.getText().length());
        }
    }
    private void goBack() {
        getActivity().onBackPressed();
    }

    private void goNext() {
        String ssid = et_ssid.getText().toString();
        String encryptType = tv_security_mode.getText().toString();
        boolean prefer_bssid = switch_prefer_bssid.isChecked();
        String bssid = et_bssid.getText().toString();

        // The enum is recovered from the label's display text. A label that maps to nothing gives
        // a type that falls through to the final else below.
        EncryptType2 type = RestEnum.fromDisplayTag(this.getActivity(), EncryptType2.class, encryptType);

        ValidMessage message = null;
        Object encConfig = null;

        // The BSSID is checked first. A failure shows a message and returns before any security
        // settings are read or saved.
        if(prefer_bssid){
            if (TextUtils.isEmpty(bssid)) {
               message = new ValidMessage(getString(R.string.DataInvalidMessage), String.format( getString(R.string.Empty_Error), getString(R.string.BSSID) ));
            }
            // The pattern needs six upper-case hex octets split by ':' or '-'. The second digit of
            // the first octet must be even, so that octet's lowest bit is clear. For example
            // "00:11:22:33:44:55" matches, while "01:11:22:33:44:55" does not.
            Pattern patternMAC = Pattern.compile("^([0-9A-F][02468ACE][:-])([0-9A-F]{2}[:-]){4}([0-9A-F]{2})$");
            Matcher matcherMac = patternMAC.matcher(bssid);
            // An empty string also fails this match, so for an empty BSSID this format message
            // replaces the empty-field message set just above.
            if (!matcherMac.matches()) {
               message = new ValidMessage(getString(R.string.DataInvalidMessage), String.format( getString(R.string.Format_Error), getString(R.string.BSSID) ));
            }
            if(message != null){
                NVMUtils.showInvalidConfig(getActivity(), message.method + ":\n" + message.message);
                return;
            }
        }

        // Both WPA variants share one passphrase config. Its auth type comes from the fixed
        // auth-type label.
        if (type == EncryptType2.WPA2_PSK || type == EncryptType2.WPA_PSK) {
            String authType = tv_auth_type.getText().toString();
            AuthType2 selectAuthType = RestEnum.fromTag(AuthType2.class, authType);
            String psk = et_passphrase.getText().toString();

            PskSimpleConfig pskSimpleConfig = new PskSimpleConfig(selectAuthType, psk);
            message = validateApConnection(ssid, type, pskSimpleConfig);
            encConfig = pskSimpleConfig;
        } else if (type == EncryptType2.WEP){
            String authType = tv_wep_mode.getText().toString();
            String inputType = tv_wep_input_type.getText().toString();
            String defaultKey = tv_wep_default_key.getText().toString();

            String key1 = et_wepkey1.getText().toString();
            String key2 = et_wepkey2.getText().toString();
            String key3 = et_wepkey3.getText().toString();
            String key4 = et_wepkey4.getText().toString();

            WepConfig wepConfig = new StaModeConfig.WepConfig();
            try {
                // When the default-key label is not a number, the exception is swallowed and
                // default_key keeps its initial value. validateApConnection then judges that
                // value.
                wepConfig.default_key = Integer.parseInt(defaultKey);
            } catch(NumberFormatException e) {}
            WepInputType input_type = RestEnum.fromDisplayTag(getActivity(), WepInputType.class, inputType);
            WepAuthType auth_type = RestEnum.fromDisplayTag(getActivity(), WepAuthType.class, authType);

            // A label that does not map back to an enum leaves a null tag, which
            // validateApConnection rejects as an invalid WEP setting.
            wepConfig.input_type = (input_type == null) ? null : input_type.getTag();
            wepConfig.auth_type = (auth_type == null) ? null : auth_type.getTag();
            // Empty key fields become null, so validation skips them rather than checking them
            // against the key length.
            wepConfig.key1 = key1.isEmpty() ? null : key1;
            wepConfig.key2 = key2.isEmpty() ? null : key2;
            wepConfig.key3 = key3.isEmpty() ? null : key3;
            wepConfig.key4 = key4.isEmpty() ? null : key4;

            String key = null;
            boolean isInputASCII = (input_type == WepInputType.ascii);
            // Only the default key sets the key length for the whole config; any default_key
            // outside 1..4 leaves key null.
            if (wepConfig.default_key == 1) {
                key = key1;
            } else if (wepConfig.default_key == 2) {
                key = key2;
            } else if (wepConfig.default_key == 3) {
                key = key3;
            } else if (wepConfig.default_key == 4) {
                key = key4;
            }
            // The length comes from the character count in the chosen input type. For example, a
            // 26-character hex key gives WEP_104, and a 13-character ASCII key gives WEP_104 as
            // well.
            WepKeyLength key_length = getWepKeyLength(isInputASCII, key);
            // A key of any other length gives null here, and validation reports the default key as
            // invalid.
            wepConfig.key_length = (key_length == null) ? null : key_length.getTag();

            message = validateApConnection(ssid, type, wepConfig);
            encConfig = wepConfig;
        } else if (type == EncryptType2.DISABLED) {
            // Open networks send no encryption config, so only the SSID is checked.
            message = validateApConnection(ssid, type, null);
        } else {
            // Any type not handled above, including one whose label could not be parsed, is
            // reported as an invalid security setting.
            message = new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), getString(R.string.Security)));
        }

        if (message != null) {
            NVMUtils.showInvalidConfig(getActivity(), message.method + ":\n" + message.message);
        } else {

            // Settings are saved only after every check has passed. A missing radio type falls
            // back to the default repeater radio.
            DeviceConnectionRepeaterActivity.saveApConnection(ssid, type, encConfig,
                    radioType == null ? NVMUtils.DEFAULT_REPEATER_RADIO : radioType, prefer_bssid, bssid);

            // Keep the entered settings so they are restored when the view is recreated
            manualConfig = new ManualConfig();
            // These values are kept only after a successful save, so a failed attempt never
            // overwrites what onCreateView will restore.
            manualConfig.ssid_name = ssid;
            manualConfig.encryptType = type;
            manualConfig.preSSID = prefer_bssid;
            manualConfig.BSSID = bssid;
            manualConfig.config = encConfig;

            // In wizard mode the activity shows its configuration options. Otherwise the next
            // fragment, Repeater_Configuration, is pushed.
            if (DeviceConnectionRepeaterActivity.isWizardMode() == StatusMode.WizardMode) {
                DeviceConnectionRepeaterActivity.showConfigOption();
            } else {
                Fragment fragment = Repeater_Configuration.newInstance();
                DeviceConnectionRepeaterActivity.gotoNextFragment(fragment);
            }
        }
    }

    private void showAuthTypeDialog() {
        List<AuthType2> array = new ArrayList<AuthType2>();
        array.add(AuthType2.AES);
        array.add(AuthType2.TKIP);
        // The current label is trimmed and upper-cased before being passed as the selection, so it
        // can be compared with the entries' tags.
        NVMUtils.showEnumListPicker(getContext(), array, tv_auth_type.getText().toString().trim().toUpperCase(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NumberPicker numberPicker = (NumberPicker) v;
                // The picker's value is an index into this list, so the list order decides which
                // entry each position means.
                AuthType2 auth_type = array.get(numberPicker.getValue());
                tv_auth_type.setText(auth_type.getTag());
            }
        });
    }

    private void showEncryptionPicker(){
        // The double cast through the raw List only changes the static type so that the tags can
        // be iterated as EncryptType2.
        List<EncryptType2> all_types = (List<EncryptType2>) (List) RestEnum.getTags(EncryptType2.class, false);
        ArrayList<EncryptType2> enc_types = new ArrayList<>();
        for(EncryptType2 each: all_types){
            // Only types that NVMUtils.isSupportSecurityType accepts are offered. The list can
            // therefore be shorter than the full enum.
            if(NVMUtils.isSupportSecurityType(each, true, true)) enc_types.add(each);
        }
        final ArrayList<EncryptType2> array = enc_types;

        NVMUtils.showEnumListPicker(getActivity(), array, tv_security_mode.getText().toString(), new OnClickListener(){
            public void onClick(View v) {
                NumberPicker numberPicker = (NumberPicker)v;
                EncryptType2 type = array.get(numberPicker.getValue());
                String encryptType = type.getDisplayTag(getActivity());
                tv_security_mode.setText(encryptType);

                // The input blocks switch as soon as a type is chosen, without waiting for goNext.
                adjustLayout(type);
            }
        });
    }

    private void showWepDefaultKeyPicker() {
        ArrayList<String> array = new ArrayList<>();
        array.add("1");
        array.add("2");
        array.add("3");
        array.add("4");
        // These strings are parsed back with Integer.parseInt in goNext, so they must stay the
        // digits 1 to 4.
        NVMUtils.showStringListPicker(getActivity(), array, tv_wep_default_key.getText().toString(), new OnClickListener(){
            @Override
            public void onClick(View v) {
                NumberPicker numberPicker = (NumberPicker)v;
                String default_key = array.get(numberPicker.getValue());
                tv_wep_default_key.setText( default_key );
            }

        });
    }

    private void showWepInputTypePicker() {
        ArrayList<WepInputType> array = new ArrayList<>();
        array.add(WepInputType.hex);
        array.add(WepInputType.ascii);
        NVMUtils.showEnumListPicker(getActivity(), array, tv_wep_input_type.getText().toString(), new OnClickListener(){
            @Override
            public void onClick(View v) {
                NumberPicker numberPicker = (NumberPicker)v;
                WepInputType type = array.get(numberPicker.getValue());
                // The display tag is stored, and goNext converts it back with fromDisplayTag
                // before sending its tag.
                tv_wep_input_type.setText( type.getDisplayTag(getActivity()) );
            }
        });
    }

    private void showWepModePicker() {
        ArrayList<WepAuthType> array = new ArrayList<>();
        array.add(WepAuthType.open);
        array.add(WepAuthType.shared);

        NVMUtils.showEnumListPicker(getActivity(), array, tv_wep_mode.getText().toString(), new OnClickListener(){
            @Override
            public void onClick(View v) {
                NumberPicker numberPicker = (NumberPicker)v;
                WepAuthType wepMode = array.get(numberPicker.getValue());
                // As with the input type, the display tag is stored here and converted back to an
                // enum in goNext.
                tv_wep_mode.setText(wepMode.getDisplayTag(getActivity()));
            }

        });
    }

    /**
     * Returns null when the settings are acceptable, otherwise the message for the first check
     * that fails. The order is SSID, then the type-specific rules, and within WEP the default key
     * before keys 1 to 4.
     */
    private ValidMessage validateApConnection(String ssid_name, EncryptType2 encryptType2, Object encryptConfig) {

        if (ssid_name != null) {
            // SSIDs must be between 1 and 32 characters long. A null SSID skips both SSID checks.
            if (ssid_name.length() < 1 || ssid_name.length() > 32)
                return new ValidMessage( getString(R.string.DataInvalidMessage), getString(R.string.SSID_Length_Invalid));
            Pattern pattern = AttributeValidator.getPattern(".*",true);
            if (!pattern.matcher(ssid_name).matches())
                return new ValidMessage( getString(R.string.DataInvalidMessage), String.format( getString(R.string.Is_Invalid), getString(R.string.SSID) ));
        }
        if (encryptType2 == EncryptType2.DISABLED) {
            /*Nothing to do */
        } else if (encryptType2 == EncryptType2.WPA2_PSK || encryptType2 == EncryptType2.WPA_PSK) {
            // instanceof is false for null, so a missing config is reported as an invalid password
            // rather than causing an exception.
            if (!(encryptConfig instanceof PskSimpleConfig))
                return new ValidMessage( getString(R.string.DataInvalidMessage), getString(R.string.Password_Invalid));
            PskSimpleConfig pskSimpleConfig = (PskSimpleConfig)encryptConfig;
            if(pskSimpleConfig.passphrase == null || pskSimpleConfig.auth_type == null){
                return new ValidMessage( getString(R.string.DataInvalidMessage), getString(R.string.Password_Invalid));
            }
            // Passphrases shorter than 8 characters get the specific length message before the
            // pattern check runs.
            if(pskSimpleConfig.passphrase.length() < 8)
                return new ValidMessage( getString(R.string.DataInvalidMessage), getString(R.string.Password_Length_Invalid));
            // Accepted are 8 to 63 characters in the 0x00 to 0x7F range, or exactly 64 hex digits.
            // For example, 64 hex digits pass, but 64 'z' characters fail both alternatives.
            if (!AttributeValidator.getPattern("^[\\x00-\\x7F]{8,63}$|^[0-9a-fA-F]{64}$", true).matcher(pskSimpleConfig.passphrase).matches())
                return new ValidMessage( getString(R.string.DataInvalidMessage), getString(R.string.Password_Invalid));
        } else if (encryptType2 == EncryptType2.WEP) {
            if (!(encryptConfig instanceof WepConfig))
                return new ValidMessage( getString(R.string.DataInvalidMessage), String.format( getString(R.string.Is_Invalid), getString(R.string.wep_setting) ));
            WepConfig wepConfig = (WepConfig)encryptConfig;
            // The auth type and input type must have parsed, and the default key must be 1, 2, 3
            // or 4.
            if(wepConfig.auth_type == null || wepConfig.input_type == null
                || wepConfig.default_key == null || wepConfig.default_key <= 0 || wepConfig.default_key > 4)
                return new ValidMessage( getString(R.string.DataInvalidMessage), String.format( getString(R.string.Is_Invalid), getString(R.string.wep_setting) ));

            String key = null;
            if (wepConfig.default_key == 1) {
                key = wepConfig.key1;
            } else if (wepConfig.default_key == 2) {
                key = wepConfig.key2;
            } else if (wepConfig.default_key == 3) {
                key = wepConfig.key3;
            } else if (wepConfig.default_key == 4) {
                key = wepConfig.key4;
            }
            // key_length is null when goNext could not classify the default key's length. key is
            // null when the chosen slot was left empty.
            if ( wepConfig.key_length == null || key == null )
                return new ValidMessage( getString(R.string.DataInvalidMessage), String.format( getString(R.string.Is_Invalid),
                        String.format(getString(R.string.WEP_Key), wepConfig.default_key) ));

            boolean isInputASCII = wepConfig.input_type.equals(WepInputType.ascii.getTag()); 
            // The stored tag is turned back into a character count. For example, WEP_40 with hex
            // input gives 10, while an unknown tag gives 0, which is rejected next.
            int key_length = getWepKeyLength(isInputASCII, RestEnum.fromTag(WepKeyLength.class, wepConfig.key_length));
            if (key_length == 0)
                return new ValidMessage( getString(R.string.DataInvalidMessage), String.format( getString(R.string.Is_Invalid),
                        String.format(getString(R.string.WEP_Key), wepConfig.default_key) ));
            // ASCII keys are limited to letters, digits and the listed punctuation, while hex keys
            // allow only 0 to 9 and A to F in either case.
            Pattern keyPattern = AttributeValidator.getPattern( (isInputASCII) ? "[A-Za-z0-9_!*@$%^()+=|<>,.?{}~\"`'#&/:;\\[\\]\\\\”‘´-]*" : "[A-Fa-f0-9]*", true);
            if (!keyPattern.matcher(key).matches())
                return new ValidMessage( getString(R.string.DataInvalidMessage), String.format( getString(R.string.Is_Invalid),
                        String.format(getString(R.string.WEP_Key), wepConfig.default_key) ));
            // Every other non-empty key must match the default key's length and character set. For
            // example, with hex input and a 26-digit default key 1, a 10-digit key 2 is rejected
            // as "WEP Key 2".
            if (wepConfig.default_key != 1) {
                if (wepConfig.key1 != null && wepConfig.key1.length() != key_length)
                    return new ValidMessage( getString(R.string.DataInvalidMessage), String.format( getString(R.string.Is_Invalid),
                            String.format(getString(R.string.WEP_Key), 1) ));
                else if (wepConfig.key1 != null && !keyPattern.matcher(wepConfig.key1).matches())
                    return new ValidMessage( getString(R.string.DataInvalidMessage), String.format( getString(R.string.Is_Invalid),
                            String.format(getString(R.string.WEP_Key), 1) ));
            }
            if (wepConfig.default_key != 2) {
                if (wepConfig.key2 != null && wepConfig.key2.length() != key_length)
                    return new ValidMessage( getString(R.string.DataInvalidMessage), String.format( getString(R.string.Is_Invalid),
                            String.format(getString(R.string.WEP_Key), 2) ));
                else if (wepConfig.key2 != null && !keyPattern.matcher(wepConfig.key2).matches())
                    return new ValidMessage( getString(R.string.DataInvalidMessage), String.format( getString(R.string.Is_Invalid),
                            String.format(getString(R.string.WEP_Key), 2) ));
            }
            if (wepConfig.default_key != 3) {
                if (wepConfig.key3 != null && wepConfig.key3.length() != key_length)
                    return new ValidMessage( getString(R.string.DataInvalidMessage), String.format( getString(R.string.Is_Invalid),
                            String.format(getString(R.string.WEP_Key), 3) ));
                else if (wepConfig.key3 != null && !keyPattern.matcher(wepConfig.key3).matches())
                    return new ValidMessage( getString(R.string.DataInvalidMessage), String.format( getString(R.string.Is_Invalid),
                            String.format(getString(R.string.WEP_Key), 3) ));
            }
            if (wepConfig.default_key != 4) {
                if (wepConfig.key4 != null && wepConfig.key4.length() != key_length)
                    return new ValidMessage( getString(R.string.DataInvalidMessage), String.format( getString(R.string.Is_Invalid),
                            String.format(getString(R.string.WEP_Key), 4) ));
                else if (wepConfig.key4 != null && !keyPattern.matcher(wepConfig.key4).matches())
                    return new ValidMessage( getString(R.string.DataInvalidMessage), String.format( getString(R.string.Is_Invalid),
                            String.format(getString(R.string.WEP_Key), 4) ));
            }
        }


        // Reaching the end means every check for the chosen type has passed.
        return null;
    }

    /**
     * Shows at most one of the passphrase and WEP blocks, based on the encryption type.
     */
    private void adjustLayout(EncryptType2 encryptType) {
        if (encryptType == EncryptType2.DISABLED) {
            layout_passphrase.setVisibility(View.GONE);
            layout_wep.setVisibility(View.GONE);
        } else if (encryptType == EncryptType2.WEP) {
            layout_passphrase.setVisibility(View.GONE);
            layout_wep.setVisibility(View.VISIBLE);
        } else if (encryptType == EncryptType2.WPA2_PSK || encryptType == EncryptType2.WPA_PSK) {
            layout_passphrase.setVisibility(View.VISIBLE);
            layout_wep.setVisibility(View.GONE);
        } else {
            // Unhandled types, including null, are only logged, and the current visibility stays
            // as it is.
            Log.e(TAG, "sorry no support for "+encryptType+"!");
        }
    }

    /**
     * Converts a WEP key size into the character count that a key must have. ASCII uses one
     * character per byte and hex uses two; for example, WEP_104 gives 13 ASCII or 26 hex
     * characters.
     */
    private int getWepKeyLength(boolean isAscii, WepKeyLength wepKeyLength) {

        if (wepKeyLength == null)
            return 0;
        if (wepKeyLength == WepKeyLength.WEP_40)
            return (isAscii) ? 5 : 10;
        if (wepKeyLength == WepKeyLength.WEP_104)
            return (isAscii) ? 13 : 26;
        if (wepKeyLength == WepKeyLength.WEP_128)
            return (isAscii) ? 16 : 32;
        return 0;
    }

    /**
     * The reverse mapping: a key's character count picks the WEP size. For example, 10 hex
     * characters give WEP_40, while any length not listed, such as 12, gives null.
     */
    private WepKeyLength getWepKeyLength(boolean isAscii, String key) {
        if (key == null || key.isEmpty())
            return null;
        if (isAscii) {
            if ( key.length() == 5 )
                return WepKeyLength.WEP_40;
            else if ( key.length() == 13 )
                return WepKeyLength.WEP_104;
            else if ( key.length() == 16 )
                return WepKeyLength.WEP_128;
        } else {
            if ( key.length() == 10 )
                return WepKeyLength.WEP_40;
            else if ( key.length() == 26 )
                return WepKeyLength.WEP_104;
            else if ( key.length() == 32 )
                return WepKeyLength.WEP_128;
        }
        return null;
    }

    // Settings entered by the user, restored when the view is recreated
    private class ManualConfig {
        String ssid_name = null;
        /**
         * The mode parsed from the label at save time. onCreateView turns it back into label text.
         */
        EncryptType2 encryptType = null;
        String BSSID = null;
        /**
         * Holds the prefer-BSSID toggle state. It is a Boolean, so null means nothing was stored
         * and onCreateView leaves the toggle unchanged.
         */
        Boolean preSSID = null;
        /**
         * The PskSimpleConfig or WepConfig built by goNext, or null for open networks.
         */
        Object config = null;
    }
}
