/*
 * Lets the user enter by hand the Wi-Fi network a device should join: the SSID, a security mode
 * with either a PSK passphrase or four WEP keys, and, in STA_AP or P2P_STA_AP mode, a preferred
 * BSSID and an optional changed SSID for the re-broadcast network. onCreateView binds the views,
 * reads the op mode from the host activity, lets initView show or hide the mode-specific rows,
 * then lets initData fill the form from the fragment arguments. Pickers opened from onClick write
 * an enum's tag or display tag into a TextView. goNext later parses that text back into enums,
 * validates it and passes the result to the host activity's saveApConnectionSetting. The TextViews
 * therefore hold the form's state, and their text must stay something the enum lookups can read
 * back.
 */
package com.Melberel.EnJet.Dashboard;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.R;
import com.Melberel.EnJet.storage.ValidMessage;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator.RestEnum;

import connect.gson.StaModeConfig;
import connect.gson.StaModeConfig.ErpConfig;
import connect.gson.StaModeConfig.PskSimpleConfig;
import connect.gson.StaModeConfig.WepConfig;
import connect.gson.metadata.GsonRules;
import connect.gson.metadata.GsonRules.AuthType;
import connect.gson.metadata.GsonRules.AuthType2;
import connect.gson.metadata.GsonRules.EncryptType2;
import connect.gson.metadata.GsonRules.EncryptType3;
import connect.gson.metadata.GsonRules.WepAuthType;
import connect.gson.metadata.GsonRules.WepInputType;
import connect.gson.metadata.GsonRules.WepKeyLength;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Implements View.OnClickListener itself, so every clickable label, arrow icon, toggle and
 * checkbox registers this fragment, and onClick dispatches on the view id.
 */
public class DeviceConnection_APManualConnectionFragment extends Fragment implements View.OnClickListener {

    /**
     * Log tag used by both adjustLayout overloads when they get an encryption type they cannot lay
     * out.
     */
    private static final String TAG = "Device-APManual";
    private final static boolean DEBUG = false;

    private TextView textview_scan;
    private TextView textview_title;
    private LinearLayout layout_passphrase;
    private LinearLayout layout_wep;
    private LinearLayout layout_prefer_bssid;
    private LinearLayout layout_change_erp;
    private View layout_divider;
    private LinearLayout layout_bssid;
    private EditText et_ssid;
    private EditText et_passphrase;
    private TextView tv_security_mode;
    private TextView tv_auth_type;
    private GsonRules.WifiRadioType radioType = null;
    /**
     * Set once in onCreateView from the host activity. initView, initData, goNext and
     * showEncryptionPicker all branch on it, so it must be assigned before initView runs.
     */
    private GsonRules.OpMode opMode = null;
    private EditText et_wepkey1;
    private EditText et_wepkey2;
    private EditText et_wepkey3;
    private EditText et_wepkey4;
    private TextView tv_wep_default_key;
    private TextView tv_wep_mode;
    private TextView tv_wep_input_type;
    /**
     * Its checked state decides whether layout_bssid is visible and whether goNext validates the
     * BSSID text at all.
     */
    private ToggleButton switch_prefer_bssid;
    private EditText et_bssid;
    /**
     * Checked means the extender should broadcast a changed SSID. It toggles layout_change_ssid
     * and decides whether goNext validates the repeater fields.
     */
    private CheckBox cb_change_erp;
    private LinearLayout layout_change_ssid;
    private EditText et_repeater_ssid;
    private TextView tv_repeater_security_mode;
    private TextView tv_repeater_auth_type;
    private EditText et_repeater_passphrase;
    private LinearLayout layout_repeater_passphrase;

    public DeviceConnection_APManualConnectionFragment() {
        // Required empty public constructor
    }

    /**
     * Sets no arguments. A caller that wants the form prefilled must call setArguments with
     * "config", or with "ssid_name", "encryption" and "bssid", before the fragment is created,
     * because initData reads them in onCreateView.
     */
    public static DeviceConnection_APManualConnectionFragment newInstance() {
        DeviceConnection_APManualConnectionFragment fragment = new DeviceConnection_APManualConnectionFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_device_connection_apmanual_connection, container, false);

        // back, next
        view.findViewById(R.id.layout_back).setOnClickListener(this);
        view.findViewById(R.id.btn_next).setOnClickListener(this);

        // Every field bound here is read by initView and initData, so all lookups must finish
        // before either of them is called below.
        textview_scan = ((TextView)view.findViewById(R.id.textview_scan));
        textview_title = ((TextView)view.findViewById(R.id.textview_title));

        layout_passphrase = ((LinearLayout)view.findViewById(R.id.layout_passphrase));
        layout_wep = ((LinearLayout)view.findViewById(R.id.layout_wep));
        layout_change_erp = view.findViewById(R.id.layout_change_erp);
        layout_divider = view.findViewById(R.id.layout_divider);
        cb_change_erp = (CheckBox) view.findViewById(R.id.cb_change_erp);
        cb_change_erp.setOnClickListener(this);
        layout_change_ssid = (LinearLayout) view.findViewById(R.id.layout_change_ssid);
        et_repeater_ssid = (EditText) view.findViewById(R.id.et_repeater_ssid);
        tv_repeater_security_mode = (TextView) view.findViewById(R.id.tv_repeater_security_mode);
        tv_repeater_security_mode.setOnClickListener(this);
        layout_repeater_passphrase = (LinearLayout) view.findViewById(R.id.layout_repeater_passphrase);
        tv_repeater_auth_type = (TextView) view.findViewById(R.id.tv_repeater_auth_type);
        {
            // Starts the repeater auth type at AES's tag. initData may overwrite it when the
            // arguments carry a change_erp_ssid block.
            GsonRules.AuthType authType = GsonRules.AuthType.AES;
            String value = authType.getTag();
            tv_repeater_auth_type.setText(value);
        }
        tv_repeater_auth_type.setOnClickListener(this);

        et_repeater_passphrase = (EditText) view.findViewById(R.id.et_repeater_passphrase);

        et_ssid = (EditText) view.findViewById(R.id.et_ssid);
        et_ssid.addTextChangedListener(new TextWatcher() {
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

        et_passphrase = (EditText) view.findViewById(R.id.et_passphrase);

        et_passphrase.addTextChangedListener(new TextWatcher() {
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

        tv_security_mode = (TextView) view.findViewById(R.id.tv_security_mode);
        tv_security_mode.setOnClickListener(this);

        // Like the repeater row, the main auth type text starts as AES's tag. goNext reads it back
        // with fromTag.
        tv_auth_type = (TextView) view.findViewById(R.id.tv_auth_type);
        {
            GsonRules.AuthType authType = GsonRules.AuthType.AES;
            String value = authType.getTag();
            tv_auth_type.setText(value);
        }
        tv_auth_type.setOnClickListener(this);

        et_wepkey1 = (EditText) view.findViewById(R.id.et_wepkey1);
        et_wepkey2 = (EditText) view.findViewById(R.id.et_wepkey2);
        et_wepkey3 = (EditText) view.findViewById(R.id.et_wepkey3);
        et_wepkey4 = (EditText) view.findViewById(R.id.et_wepkey4);

        tv_wep_default_key = (TextView) view.findViewById(R.id.tv_wep_default_key);
        tv_wep_mode = (TextView) view.findViewById(R.id.tv_wep_mode);
        tv_wep_input_type = (TextView) view.findViewById(R.id.tv_wep_input_type);
        {
            // WEP mode starts at open's display tag, which is the form goNext expects when it
            // calls fromDisplayTag.
            WepAuthType wepAuthType = WepAuthType.open;
            String value = wepAuthType.getDisplayTag(getContext());
            tv_wep_mode.setText(value);
        }
        layout_prefer_bssid = (LinearLayout) view.findViewById(R.id.layout_prefer_bssid);
        layout_bssid = (LinearLayout) view.findViewById(R.id.layout_bssid);

        switch_prefer_bssid = (ToggleButton) view.findViewById(R.id.switch_prefer_bssid);
        et_bssid = (EditText) view.findViewById(R.id.et_bssid);

        // The arrow icon next to the security label opens the same picker as the label, through
        // the shared case in onClick.
        view.findViewById(R.id.security_go).setOnClickListener(this);

        // Must be read before initView and initData, because both choose their branch from it.
        opMode = DeviceDashboard_Wireless_APConnection_Activity.getOpMode();

        // initView runs before initData so that initData's visibility calls (setBSSIDLayout,
        // adjustLayout, showChangeErpLayout) override initView's defaults. For example, initView
        // shows layout_bssid, and initData then hides it again when the config has prebssid_enable
        // off.
        initView(view);

        // fill the form from the arguments
        initData();
        return view;
    }

    /**
     * For STA_AP and P2P_STA_AP it shows the BSSID, scan and repeater rows and registers their
     * listeners. Those listeners therefore exist only in these two modes. STA and WDS_STA hide the
     * rows. Any other mode leaves the XML visibility unchanged. In every mode the repeater auth
     * type row ends up disabled.
     */
    private void initView(View view) {
        // extender or repeater setup
        if (opMode == GsonRules.OpMode.STA_AP || opMode == GsonRules.OpMode.P2P_STA_AP) {
            layout_prefer_bssid.setVisibility(View.VISIBLE);
            layout_bssid.setVisibility(View.VISIBLE);
            // The same isShowExtender flag also picks the title between extender and repeater
            // settings on the next line, so the title and the changed-SSID row stay consistent.
            layout_change_erp.setVisibility(DeviceDashboard_Wireless_APConnection_Activity.isShowExtender() ? View.VISIBLE : View.GONE);
            textview_scan.setVisibility(View.VISIBLE);
            layout_divider.setVisibility(View.GONE);
            textview_title.setText(getString(DeviceDashboard_Wireless_APConnection_Activity.isShowExtender() ? R.string.Extender_Settings : R.string.Repeater_Settings));
            // Wraps the localized word in an underline tag so the scan text reads like a link. It
            // is clickable only in these two modes.
            textview_scan.setText(Html.fromHtml("<u>" + getActivity().getString(R.string.Scan) + "</u>"));
            textview_scan.setOnClickListener(this);
            switch_prefer_bssid.setOnClickListener(this);
            // Puts the cursor at the end on focus, because the formatter below always builds the
            // text from the start and then places the cursor at the end.
            et_bssid.setOnFocusChangeListener((v, hasFocus) -> {
                if(hasFocus){
                    et_bssid.setSelection(et_bssid.getText().length());
                }
            });
            // Reformats the BSSID as it is typed. It keeps the length and last character from
            // before each edit in its own fields so that onTextChanged can detect that a colon was
            // deleted.
            et_bssid.addTextChangedListener(new TextWatcher() {
                private int preLength;
                private String last_char;
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Records the state before the edit. For an empty field last_char is "", so
                    // the isDel test below cannot match.
                    preLength = s.length();
                    last_char = s.length()>0? s.charAt(s.length()-1)+"" : "";
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Detaches itself first, because editTextBssidMacChanged calls setText, which
                    // would otherwise fire this watcher again and recurse. It is re-attached right
                    // after.
                    et_bssid.removeTextChangedListener(this);

                    // a colon was deleted: the character before it goes as well
                    boolean isDel = preLength > s.length() && last_char.equals(":");
                    // Worked example: "AA:BB:" with backspace gives "AA:BB", preLength 6 > 5 and
                    // last_char ":", so isDel is true and the method drops the "B", leaving
                    // "AA:B". Without this, reformatting "AABB" would give back "AA:BB:" and the
                    // backspace would seem to do nothing. The first argument is ignored.
                    editTextBssidMacChanged(0,isDel);

                    et_bssid.addTextChangedListener(this);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            tv_wep_default_key.setOnClickListener(this);
            tv_wep_input_type.setOnClickListener(this);
            tv_wep_mode.setOnClickListener(this);

            ((TextView)view.findViewById(R.id.tv_wepkey1)).setText(String.format(getString(R.string.WEP_Key), 1));
            ((TextView)view.findViewById(R.id.tv_wepkey2)).setText(String.format(getString(R.string.WEP_Key), 2));
            ((TextView)view.findViewById(R.id.tv_wepkey3)).setText(String.format(getString(R.string.WEP_Key), 3));
            ((TextView)view.findViewById(R.id.tv_wepkey4)).setText(String.format(getString(R.string.WEP_Key), 4));
            et_wepkey1.addTextChangedListener(new TextWatcher() {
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
            et_wepkey2.addTextChangedListener(new TextWatcher() {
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
            et_wepkey3.addTextChangedListener(new TextWatcher() {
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
            et_wepkey4.addTextChangedListener(new TextWatcher() {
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

            ((ImageView) view.findViewById(R.id.wep_mode_go)).setOnClickListener(this);
            ((ImageView) view.findViewById(R.id.wep_input_type_go)).setOnClickListener(this);
            ((ImageView) view.findViewById(R.id.wepkey_default_key_go)).setOnClickListener(this);

            ((ImageView) view.findViewById(R.id.repeater_security_go)).setOnClickListener(this);
            ((ImageView) view.findViewById(R.id.repeater_auth_type_go)).setOnClickListener(this);
        } else if (opMode == GsonRules.OpMode.STA || opMode == GsonRules.OpMode.WDS_STA) {
            // client connection
            layout_prefer_bssid.setVisibility(View.GONE);
            layout_bssid.setVisibility(View.GONE);
            layout_change_erp.setVisibility(View.GONE);
            textview_scan.setVisibility(View.GONE);
            layout_divider.setVisibility(View.VISIBLE);
        }
        setAuthTypeEnable(false);
        // Leaves the repeater auth type row disabled and at half opacity. Nothing in this class
        // calls it with true.
        setRepeaterAuthTypeEnable(false);
    }

    private void setAuthTypeEnable(boolean yes) {
    }

    /**
     * Disables and dims the repeater auth type TextView, so tapping it no longer opens the auth
     * type picker.
     */
    private void setRepeaterAuthTypeEnable(boolean yes) {
        tv_repeater_auth_type.setEnabled(yes);
        tv_repeater_auth_type.setAlpha(yes ? 1f : .5f);
    }

    /**
     * Called from initData with whether the stored auth type is AES, and from the auth type
     * picker. While disabled, the field is shown at half opacity.
     */
    private void setPassPhraseEnable(boolean yes) {
        et_passphrase.setEnabled(yes);
        et_passphrase.setAlpha(yes ? 1f : .5f);
    }

    /**
     * Fills the form from the fragment arguments. With no arguments, the defaults from
     * onCreateView stay. In STA_AP and P2P_STA_AP mode it reads a StaModeConfig under "config", or
     * builds one from the scan list's "ssid_name", "encryption" and "bssid", and returns early if
     * neither is there. In every other mode it reads "ssid_name" and "encryption".
     */
    private void initData() {
        Bundle bundle = getArguments();

        if (bundle == null) return;
        String ssid = null;
        EncryptType2 securityType = null;
        StaModeConfig staConfig = null;

        // auth type
        boolean isSupportAES = false;

        // check if is extender or repeater
        if (this.opMode == GsonRules.OpMode.STA_AP || this.opMode == GsonRules.OpMode.P2P_STA_AP) {
            // A complete StaModeConfig passed under "config" takes priority. The loose strings are
            // used only when it is absent.
            staConfig = (StaModeConfig) bundle.get("config");
            // REGULAR mode's scan list hands the chosen AP as plain strings.
            if (staConfig == null && bundle.getString("ssid_name") != null) {
                staConfig = new StaModeConfig();
                staConfig.ssid_name = bundle.getString("ssid_name");
                staConfig.encryption = bundle.getString("encryption");
                staConfig.bssid = bundle.getString("bssid");
            }

            if (staConfig == null) return;

            ssid = staConfig.ssid_name;
            String bssid = staConfig.bssid;
            // A null Boolean counts as off, so a config without prebssid_enable leaves the switch
            // unchecked.
            boolean isPreBssidEnabled = staConfig.prebssid_enable != null && staConfig.prebssid_enable;

            if (staConfig.encryption != null) {
                // If fromTag finds no match, securityType stays null and the fallback below makes
                // it WPA2_PSK. The same happens when encryption is missing.
                securityType = (EncryptType2) RestEnum.fromTag(EncryptType2.class, staConfig.encryption);
            }

            if (securityType == null) {
                securityType = EncryptType2.WPA2_PSK;
            }

            // wpa
            if (staConfig.wpa != null) {
                et_passphrase.setText(staConfig.wpa.passphrase);

                // A missing auth_type is taken as AES, so a wpa block without it shows AES and
                // keeps the passphrase editable.
                String authType = staConfig.wpa.auth_type == null ? AuthType.AES.getTag() : staConfig.wpa.auth_type;
                AuthType autoType = (AuthType) RestEnum.fromTag(AuthType.class, authType);
                if (autoType != null) tv_auth_type.setText(autoType.getDisplayTag(this.getContext()));

                // The passphrase stays editable only when the auth type resolves to AES. Any other
                // known type disables and dims the field, and an unknown tag also counts as not
                // AES.
                isSupportAES = (autoType == AuthType.AES);

                setAuthTypeEnable(true);
                setPassPhraseEnable(isSupportAES);
            }

            // wep
            if (staConfig.wep != null) {

                // Missing WEP auth and input types default to open and hex, matching what the
                // pickers offer first.
                String authTypeWep = staConfig.wep.auth_type == null ? WepAuthType.open.getTag() : staConfig.wep.auth_type;
                WepAuthType wepAuthType = (WepAuthType) RestEnum.fromTag(WepAuthType.class, authTypeWep);

                String inputTypeWep = staConfig.wep.input_type == null ? WepInputType.hex.getTag() : staConfig.wep.input_type;
                WepInputType wepInputType = (WepInputType) RestEnum.fromTag(WepInputType.class, inputTypeWep);

                tv_wep_input_type.setText(wepInputType.getDisplayTag(this.getContext()));
                tv_wep_mode.setText(wepAuthType.getDisplayTag(this.getContext()));
                // A null or zero default_key is shown as 1, so goNext's key selection starts from
                // a real slot. Any other value is shown as it is: default_key 3 shows "3".
                int default_key = staConfig.wep.default_key != null && staConfig.wep.default_key != 0 ? staConfig.wep.default_key : 1;
                tv_wep_default_key.setText(default_key + "");
                et_wepkey1.setText(staConfig.wep.key1);
                et_wepkey2.setText(staConfig.wep.key2);
                et_wepkey3.setText(staConfig.wep.key3);
                et_wepkey4.setText(staConfig.wep.key4);
            }

            // bssid
            if (bssid != null) {
                et_bssid.setText(bssid);
            }
            // Only the switch is set here. The row's visibility follows when setBSSIDLayout runs
            // at the end of initData.
            switch_prefer_bssid.setChecked(isPreBssidEnabled);

            // Defaults used when the config has no change_erp_ssid block: repeater off, no SSID or
            // passphrase, security DISABLED, auth AES.
            boolean isRepeaterEnabled = false;
            String repeaterSSIDName = null;
            String passphrase = null;
            EncryptType3 encryptionType3 = EncryptType3.DISABLED;
            AuthType2 authType2 = AuthType2.AES;
            if (staConfig.change_erp_ssid != null) {
                isRepeaterEnabled = staConfig.change_erp_ssid.enable == null ? false : staConfig.change_erp_ssid.enable;
                repeaterSSIDName = staConfig.change_erp_ssid.rp_ssid_name;
                passphrase = staConfig.change_erp_ssid.passphrase;
                // A missing encryption becomes DISABLED's tag, but a present tag that fromTag
                // cannot match becomes WPA2_PSK on the line below. For example, null shows
                // DISABLED, while an unrecognized string shows WPA2_PSK and reveals the passphrase
                // row.
                String encryption = staConfig.change_erp_ssid.encryption == null ? EncryptType3.DISABLED.getTag() : staConfig.change_erp_ssid.encryption;
                String auth_type = staConfig.change_erp_ssid.auth_type == null ? AuthType2.AES.getTag() : staConfig.change_erp_ssid.auth_type;

                encryptionType3 = (EncryptType3) RestEnum.fromTag(EncryptType3.class, encryption);
                if (encryptionType3 == null) encryptionType3 = EncryptType3.WPA2_PSK;
                authType2 = (AuthType2) RestEnum.fromTag(AuthType2.class, auth_type);
            }
            cb_change_erp.setChecked(isRepeaterEnabled);
            et_repeater_ssid.setText(repeaterSSIDName);
            // Shown as a display tag, because goScan and goNext read this text back with
            // fromDisplayTag.
            tv_repeater_security_mode.setText(encryptionType3.getDisplayTag(getActivity()));
            if (authType2 != null) tv_repeater_auth_type.setText(authType2.getDisplayTag(getActivity()));
            et_repeater_passphrase.setText(passphrase);
            // Shows the repeater passphrase row only for WPA2_PSK, through the EncryptType3
            // overload. It is separate from the main security layout handled at the end.
            adjustLayout(encryptionType3);
            showChangeErpLayout(isRepeaterEnabled);
        } else {
            // client connection
            ssid = bundle.getString("ssid_name", null);
            // Client modes take only the SSID and encryption strings, so the passphrase and WEP
            // keys stay empty. Without ssid_name the encryption string is not read at all.
            if (ssid != null) {
                String encryption = bundle.getString("encryption", null);

                if (encryption != null) {
                    securityType = (EncryptType2) RestEnum.fromTag(EncryptType2.class, encryption);
                }

                if (securityType == null) {
                    securityType = EncryptType2.WPA2_PSK;
                }
            }
        }

        et_ssid.setText(ssid);
        tv_security_mode.setText(securityType.getDisplayTag(this.getContext()));

        // Runs after the op-mode branches, so the BSSID row always ends up following the switch's
        // current checked state.
        setBSSIDLayout(switch_prefer_bssid.isChecked());

        // Chooses between the passphrase section and the WEP section for the resolved main
        // security type.
        adjustLayout(securityType);
    }

    @Override
    public void onClick(View v) {
        // Each label shares its case with its arrow icon, so both open the same picker. The picker
        // methods take the target TextView, which lets the main and repeater rows reuse them.
        switch (v.getId()) {
            case R.id.layout_back:
                goBack();
                break;
            case R.id.textview_scan:
                goScan();
                break;
            case R.id.btn_next:
                goNext();
                break;
            case R.id.tv_security_mode:
            case R.id.security_go:
                showEncryptionPicker(tv_security_mode);
                break;
            case R.id.tv_auth_type:
            case R.id.auth_type_go:
                showAuthTypeDialog(tv_auth_type);
                break;
            case R.id.tv_wep_default_key:
            case R.id.wepkey_default_key_go:
                showWepDefaultKeyPicker();
                break;
            case R.id.tv_wep_input_type:
            case R.id.wep_input_type_go:
                showWepInputTypePicker();
                break;
            case R.id.tv_wep_mode:
            case R.id.wep_mode_go:
                showWepModePicker();
                break;

            case R.id.switch_prefer_bssid:
                // The toggle has already flipped when the click arrives, so isChecked is the new
                // state.
                boolean isBSSIDEnable = ((ToggleButton) v).isChecked();
                setBSSIDLayout(isBSSIDEnable);
                break;
            case R.id.cb_change_erp:
                CheckBox cb_change_erp = (CheckBox) v;
                // As with the toggle, the checkbox state read here is already the new one after
                // the click.
                boolean isChecked = cb_change_erp.isChecked();
                showChangeErpLayout(isChecked);
                break;
            case R.id.tv_repeater_security_mode:
            case R.id.repeater_security_go:
                showEncryptionPicker(tv_repeater_security_mode);
                break;
            case R.id.tv_repeater_auth_type:
            case R.id.repeater_auth_type_go:
                showAuthTypeDialog(tv_repeater_auth_type);
                break;
        }
    }

    private void showChangeErpLayout(boolean checked) {
        layout_change_ssid.setVisibility(checked ? View.VISIBLE: View.GONE);
    }

    private void setBSSIDLayout(boolean isBSSIDEnable) {
        layout_bssid.setVisibility(isBSSIDEnable ? View.VISIBLE: View.GONE);
    }

    /**
     * Formats the BSSID field as an upper-case MAC address with colons.
     *
     * @param start unused
     * @param isDel 是否是刪除狀態
     */
    private void editTextBssidMacChanged(int start,boolean isDel) {

        // Formats only while the field has focus, so text set from initData, when the field is not
        // focused, is left exactly as passed in.
        if(et_bssid.isFocused()){
            String string = et_bssid.getText().toString();
            String resultStr = "";

            // Deletion case: trims one more character, the one before the removed colon, and skips
            // reformatting.
            if(isDel && !string.isEmpty()){
                et_bssid.setText(string.substring(0,string.length()-1));
            }else {
                // Strips colons, upper-cases and keeps at most 12 characters. It does not check
                // for hex digits; goNext's pattern rejects anything else.
                String newStr = string.replace(":", "").toUpperCase();

                if (newStr.length() > 12) {// 12個字母加5個冒號=17
                    newStr = newStr.substring(0, 12);
                }
                char[] bytes = newStr.toCharArray();
                StringBuilder sb = new StringBuilder();
                // Adds a colon after every second character except the twelfth. Example:
                // "aabbccddeeff" becomes "AA:BB:CC:DD:EE:FF", and a partial "aab" becomes "AA:B",
                // so a colon appears as soon as a pair is complete.
                for (int i = 0; i < bytes.length; i++) {
                    sb.append(bytes[i]);
                    if ((i + 1) % 2 == 0 && i!=11) {
                        sb.append(":");
                    }
                }
                resultStr = sb.toString();
                // Calls setText only when the text changed, so an already-formatted value is not
                // rewritten.
                if (!string.equals(resultStr)) et_bssid.setText(resultStr);
            }

            // The cursor always goes to the end, even after an edit in the middle, because the
            // text is rebuilt from scratch.
            et_bssid.setSelection(et_bssid.getText().length());
        }
    }

    private void goBack() {
        // Hands the back press to the host activity, which decides what screen to return to.
        getActivity().onBackPressed();
    }

    /**
     * Opens the scan fragment and passes the current repeater entries to it as an ErpConfig under
     * "change_erp_config", so the user's repeater input goes along with the switch to scanning.
     */
    private void goScan() {
        Fragment fragment = DeviceConnection_APConnectionFragment.newInstance();
        Bundle bundle = new Bundle();

        ErpConfig erpConfig = new ErpConfig();

        boolean isChecked = cb_change_erp.isChecked();
        String ssidField = et_repeater_ssid.getText().toString();
        String securityField = tv_repeater_security_mode.getText().toString();
        String passphraseField = et_repeater_passphrase.getText().toString();
        // The auth type text is read with fromTag and the security text with fromDisplayTag,
        // matching what showAuthTypeDialog and showEncryptionPicker write into those TextViews.
        AuthType2 authType2 = (AuthType2)RestEnum.fromTag(AuthType2.class, tv_repeater_auth_type.getText().toString());

        EncryptType3 encryptType3 = (EncryptType3)RestEnum.fromDisplayTag(getActivity(), EncryptType3.class, securityField);
        erpConfig.enable = isChecked;
        erpConfig.rp_ssid_name = ssidField;
        erpConfig.encryption = encryptType3.getTag();
        erpConfig.auth_type = authType2.getTag();
        erpConfig.passphrase = passphraseField;
        bundle.putSerializable("change_erp_config", erpConfig);
        fragment.setArguments(bundle);

        DeviceDashboard_Wireless_APConnection_Activity.gotoNextFragment(fragment, true);
    }

    /**
     * Collects the form in three stages (BSSID, repeater section, main security) and stops at the
     * first stage that fails, showing its message instead of saving. Within one stage a later
     * failing check replaces the message of an earlier one.
     */
    private void goNext() {
        String ssid = null;
        boolean isPreBssidEnabled = false;
        String bssid = null;
        ErpConfig erpConfig = null;

        ValidMessage dummyMessage = null;
        Object object = null;

        String ssidField = et_ssid.getText().toString();
        ssid = ssidField;

        String securityField = tv_security_mode.getText().toString();
        // The security text holds a display tag, so it is mapped back with fromDisplayTag. For the
        // label's initial text this needs initData to have set a display tag.
        EncryptType2 encryptType = (EncryptType2) RestEnum.fromDisplayTag(getActivity(), EncryptType2.class, securityField);

        isPreBssidEnabled = switch_prefer_bssid.isChecked();
        // The BSSID is read in every mode but checked only in the extender and repeater modes
        // below. It is still passed to the save call in client modes.
        bssid = et_bssid.getText().toString();

        if(opMode == GsonRules.OpMode.STA_AP || opMode == GsonRules.OpMode.P2P_STA_AP) {
            if (isPreBssidEnabled) {
                if (TextUtils.isEmpty(bssid)) {
                    dummyMessage = new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Empty_Error), getString(R.string.BSSID)));
                }
                //00:11:22:33:44:55 for example, it must be unicast bssid ,first byte's lowest bits is 0bxxxxxxx0
                Pattern pattern = Pattern.compile("^([0-9A-F][02468ACE][:-])([0-9A-F]{2}[:-]){4}([0-9A-F]{2})$");
                // Upper-case hex only, ':' or '-' between pairs, and an even second digit. For
                // example, 00:11:22:33:44:55 matches, while 01:11:22:33:44:55 fails because 1 is
                // odd. Lower case also fails, which is why the formatter upper-cases.
                if (!pattern.matcher(bssid).matches()) dummyMessage = new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Format_Error), getString(R.string.BSSID)));

                if (dummyMessage != null) {
                    NVMUtils.showInvalidConfig(getActivity(), dummyMessage.method + ":\n" + dummyMessage.message);
                    return;
                }
            }

            // The repeater section is validated and sent only in extender mode. Otherwise
            // erpConfig stays null in the save call.
            if (DeviceDashboard_Wireless_APConnection_Activity.isShowExtender()) {
                boolean isRepeaterEnabled = cb_change_erp.isChecked();
                ErpConfig newConfig = new ErpConfig();

                // When the repeater is off, only enable=false is sent, with no SSID, encryption or
                // passphrase.
                newConfig.enable = isRepeaterEnabled;

                if(isRepeaterEnabled) {
                    String ssidField2 = et_repeater_ssid.getText().toString();
                    String securityField2 = tv_repeater_security_mode.getText().toString();
                    String passphraseField2;
                    AuthType2 authType2 = (AuthType2)RestEnum.fromTag(AuthType2.class, tv_repeater_auth_type.getText().toString());

                    EncryptType3 encryptType3 = (EncryptType3)RestEnum.fromDisplayTag(getActivity(), EncryptType3.class, securityField2);
                    if (encryptType3 == EncryptType3.WPA2_PSK) {
                        passphraseField2 = et_repeater_passphrase.getText().toString();
                        // Accepts 8 to 63 ASCII characters or exactly 64 hex digits. A
                        // 64-character non-hex string passes the length check but fails here, and
                        // this message replaces the length message.
                        Pattern pattern = AttributeValidator.getPattern("^[\\x00-\\x7F]{8,63}$|^[0-9a-fA-F]{64}$", true);

                        if (passphraseField2.length() < 8 || passphraseField2.length() > 64){
                            dummyMessage = new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.Password_Length_Invalid));
                        }
                        if (!pattern.matcher(passphraseField2).matches()) {
                            dummyMessage = new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.Password_Invalid));
                        }
                    } else {
                        // Only WPA2_PSK and DISABLED are accepted. DISABLED sends a null
                        // passphrase even if the field still holds text.
                        if (encryptType3 != EncryptType3.DISABLED) {
                            dummyMessage = new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), getString(R.string.Security)));
                        }
                        passphraseField2 = null;
                    }

                    //validate ssid field
                    Pattern pattern = AttributeValidator.getPattern(".*", true);
                    // The repeater SSID must be 1 to 32 characters. This message replaces any
                    // security message set just above.
                    if (ssidField2.length() < 1 || !pattern.matcher(ssidField2).matches() || ssidField2.length() > 32) {
                        dummyMessage = new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), getString(R.string.SSID)));
                    }

                    //show error message if dummyMessage is not null.
                    if (dummyMessage != null) {
                        NVMUtils.showInvalidConfig(getActivity(), dummyMessage.method + ":\n" + dummyMessage.message);
                        return;
                    }
                    newConfig.rp_ssid_name = ssidField2;
                    newConfig.encryption = encryptType3.getTag();
                    // Only the repeater's own enum tags are sent, not the display text shown in
                    // the form.
                    newConfig.auth_type = authType2.getTag();
                    newConfig.passphrase = passphraseField2;
                }
                erpConfig = newConfig;
            }
        }

        // For either PSK type the auth type tag and the passphrase go into one PskSimpleConfig.
        // The same object is validated and then saved.
        if (encryptType == EncryptType2.WPA2_PSK || encryptType == EncryptType2.WPA_PSK) {
            AuthType2 authType2 = (AuthType2) RestEnum.fromTag(AuthType2.class, tv_auth_type.getText().toString());
            String passphrase = et_passphrase.getText().toString();
            PskSimpleConfig pskSimpleConfig = new PskSimpleConfig(authType2, passphrase);
            object = pskSimpleConfig;

            dummyMessage = validateApConnection(ssid, encryptType, pskSimpleConfig);

        } else if (encryptType == EncryptType2.WEP) {
            String wep_mode = tv_wep_mode.getText().toString();
            String wep_input_type = tv_wep_input_type.getText().toString();
            String wep_default_key = tv_wep_default_key.getText().toString();

            String key1 = et_wepkey1.getText().toString();
            String key2 = et_wepkey2.getText().toString();
            String key3 = et_wepkey3.getText().toString();
            String key4 = et_wepkey4.getText().toString();

            WepConfig wepConfigSimpleConfig = new WepConfig();

            // A non-numeric default key leaves default_key null, which validateApConnection
            // rejects as an invalid WEP setting.
            try {
                wepConfigSimpleConfig.default_key = Integer.parseInt(wep_default_key);
            } catch (NumberFormatException e) {}

            // Both WEP texts hold display tags. Text that no enum matches leaves the tag null,
            // which the validator rejects.
            WepInputType inputType = (WepInputType) RestEnum.fromDisplayTag(getActivity(), WepInputType.class, wep_input_type);
            WepAuthType authType = (WepAuthType) RestEnum.fromDisplayTag(getActivity(), WepAuthType.class, wep_mode);
            String strInputType = inputType == null ? null : inputType.getTag();
            String strAuthType = authType == null ? null : authType.getTag();
            wepConfigSimpleConfig.input_type = strInputType;
            wepConfigSimpleConfig.auth_type = strAuthType;
            // Empty key fields become null, so the validator skips length and pattern checks for
            // unused slots.
            wepConfigSimpleConfig.key1 = key1.isEmpty() ? null : key1;
            wepConfigSimpleConfig.key2 = key2.isEmpty() ? null : key2;
            wepConfigSimpleConfig.key3 = key3.isEmpty() ? null : key3;
            wepConfigSimpleConfig.key4 = key4.isEmpty() ? null : key4;
            object = wepConfigSimpleConfig;

            boolean isAscii = inputType == WepInputType.ascii;
            String key = null;
            // key_length is derived from the selected key's own length. For example, an ASCII key
            // of 13 characters gives WEP_104 and a hex key of 26 gives WEP_104, while any other
            // length, or an empty key, gives null and is rejected.
            int defaultKey = wepConfigSimpleConfig.default_key != null ? wepConfigSimpleConfig.default_key : 0;
            if (defaultKey == 1) {
                key = key1;
            } else if (defaultKey == 2) {
                key = key2;
            } else if (defaultKey == 3) {
                key = key3;
            } else if (defaultKey == 4) {
                key = key4;
            }
            WepKeyLength wepKeyLength = getWepKeyLength(isAscii, key);
            String keyLength = wepKeyLength == null ? null : wepKeyLength.getTag();
            wepConfigSimpleConfig.key_length = keyLength;
            dummyMessage = validateApConnection(ssid, encryptType, wepConfigSimpleConfig);
        } else if (encryptType != EncryptType2.DISABLED) {
            // Any other security type is rejected here. For DISABLED, object stays null and the
            // save call gets no security config.
            dummyMessage = new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), getString(R.string.Security)));
        }

        if (dummyMessage != null) {
            NVMUtils.showInvalidConfig(getActivity(), dummyMessage.method + ":\n" + dummyMessage.message);
            return;
        }
        // object is a PskSimpleConfig, a WepConfig or null, depending on encryptType. erpConfig is
        // non-null only in extender mode.
        DeviceDashboard_Wireless_APConnection_Activity.saveApConnectionSetting(ssid, encryptType, object, isPreBssidEnabled, bssid, erpConfig);
    }

    /**
     * Offers AES as the only choice and passes the current text, trimmed and upper-cased, as the
     * preselection. A pick writes AES's tag, and setPassPhraseEnable acts on the main passphrase
     * field whichever TextView was passed in.
     */
    private void showAuthTypeDialog(TextView textView) {
        List<AuthType2> values = new ArrayList<>();

        values.add(AuthType2.AES);
        String authTypeValue = textView.getText().toString().trim().toUpperCase();

        NVMUtils.showEnumListPicker(this.getContext(), values, authTypeValue, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NumberPicker picker = (NumberPicker) v;
                AuthType2 authType = values.get(picker.getValue());

                setPassPhraseEnable(authType == AuthType2.AES);

                textView.setText(authType.getTag());
            }
        });
    }

    private void showEncryptionPicker(TextView textView) {
        // Chooses the list by which TextView was passed. The repeater row lists EncryptType3
        // values and the main row lists EncryptType2 values. Each list is filtered by
        // NVMUtils.isSupportSecurityType for the current op mode.
        if (textView == tv_repeater_security_mode) {
            // repeater encryption picker
            List<EncryptType3> encryptTypeList = new ArrayList<>();
            List<EncryptType3> repeaterEncryptTypes = (List<EncryptType3>) (List) RestEnum.getTags(EncryptType3.class, true);

            boolean isSupportSTA = opMode == GsonRules.OpMode.STA_AP || opMode == GsonRules.OpMode.P2P_STA_AP;

            for (EncryptType3 encryptType : repeaterEncryptTypes) {
                if (NVMUtils.isSupportSecurityType(encryptType, isSupportSTA)) encryptTypeList.add(encryptType);
            }

            NVMUtils.showEnumListPicker(getActivity(), encryptTypeList, textView.getText().toString(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NumberPicker picker = (NumberPicker) v;
                    // The picker value indexes the filtered list, not the full enum list, so both
                    // must be built from the same encryptTypeList.
                    EncryptType3 encryptType = encryptTypeList.get(picker.getValue());
                    textView.setText(encryptType.getDisplayTag(getActivity()));

                    // The EncryptType3 overload toggles only the repeater passphrase row.
                    adjustLayout(encryptType);
                }
            });
            return;
        }
        if (textView == tv_security_mode) {
            List<EncryptType2> encryptTypeList = new ArrayList<>();
            List<EncryptType2> encryptTypes = (List<EncryptType2>) (List) RestEnum.getTags(EncryptType2.class, false);

            boolean isSupportSTA = opMode == GsonRules.OpMode.STA_AP || opMode == GsonRules.OpMode.P2P_STA_AP;

            for (EncryptType2 encryptType : encryptTypes) {
                if (NVMUtils.isSupportSecurityType(encryptType, isSupportSTA, true)) encryptTypeList.add(encryptType);
            }

            NVMUtils.showEnumListPicker(getActivity(), encryptTypeList, textView.getText().toString(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NumberPicker picker = (NumberPicker) v;
                    EncryptType2 encryptType = encryptTypeList.get(picker.getValue());
                    textView.setText(encryptType.getDisplayTag(getActivity()));

                    // The EncryptType2 overload switches between the main passphrase and WEP
                    // sections right after the choice.
                    adjustLayout(encryptType);
                }
            });
            return;
        }
    }

    private void showWepDefaultKeyPicker() {
        // Slot numbers as plain strings. goNext parses the chosen text with Integer.parseInt.
        List<String> values = new ArrayList<>();
        values.add("1");
        values.add("2");
        values.add("3");
        values.add("4");

        NVMUtils.showStringListPicker(getActivity(), values, tv_wep_default_key.getText().toString(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NumberPicker picker = (NumberPicker) v;
                String secMode = values.get(picker.getValue());
                tv_wep_default_key.setText(secMode);
            }
        });
    }

    private void showWepInputTypePicker() {
        // Hex comes first, then ASCII. The display tag written here is what goNext maps back with
        // fromDisplayTag.
        List<WepInputType> values = new ArrayList<>();
        values.add(WepInputType.hex);
        values.add(WepInputType.ascii);

        NVMUtils.showEnumListPicker(getActivity(), values, tv_wep_input_type.getText().toString(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NumberPicker picker = (NumberPicker) v;
                WepInputType updateMode = values.get(picker.getValue());
                String mode = updateMode.getDisplayTag(getActivity());
                tv_wep_input_type.setText(mode);
            }
        });
    }

    private void showWepModePicker() {
        // Offers open and shared. As with the input type, the display tag goes into the TextView
        // and is parsed back in goNext.
        List<WepAuthType> values = new ArrayList<>();
        values.add(WepAuthType.open);
        values.add(WepAuthType.shared);

        NVMUtils.showEnumListPicker(getActivity(), values, tv_wep_mode.getText().toString(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NumberPicker picker = (NumberPicker) v;
                int index = picker.getValue();
                WepAuthType wepAuth = values.get(index);
                tv_wep_mode.setText(wepAuth.getDisplayTag(getActivity()));
            }
        });
    }

    /**
     * Returns null when the settings are valid. Otherwise it returns the message of the first
     * failing check, in this order: SSID, then the checks for the chosen security type. Each check
     * returns immediately.
     */
    private ValidMessage validateApConnection(String ssidName, EncryptType2 encryptType, Object encryptConfig) {
        ValidMessage result = null;

        // A null SSID skips the SSID checks. goNext always passes the field text, which is never
        // null.
        if (ssidName != null) {
            if (ssidName.length() < 1 || ssidName.length() > 32) {
                result = new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.SSID_Length_Invalid));
                return result;
            } else {
                Pattern pattern = AttributeValidator.getPattern(".*", true);

                if (!pattern.matcher(ssidName).matches()) {
                    result = new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), getString(R.string.SSID)));
                    return result;
                }
            }
        }

        // An open network needs nothing beyond the SSID checks.
        if (encryptType == EncryptType2.DISABLED) return null;

        if (encryptType == EncryptType2.WPA2_PSK || encryptType == EncryptType2.WPA_PSK) {
            if (!(encryptConfig instanceof PskSimpleConfig)) {
                result = new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.Password_Invalid));
                return result;
            }
            PskSimpleConfig pskConfig = (PskSimpleConfig) encryptConfig;
            if (pskConfig.passphrase == null  || pskConfig.auth_type == null) {
                result = new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.Password_Invalid));
                return result;
            }
            Pattern passphrasePattern = AttributeValidator.getPattern("^[\\x00-\\x7F]{8,63}$|^[0-9a-fA-F]{64}$", true);
            // Only too-short input gets the length message. Input over 64 characters, or 64
            // characters that are not all hex, fails the pattern and gets the general password
            // message.
            if (pskConfig.passphrase.length() < 8) {
                result = new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.Password_Length_Invalid));
                return result;
            } else if (!passphrasePattern.matcher(pskConfig.passphrase).matches()) {
                result = new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.Password_Invalid));
                return result;
            }
        } else if (encryptType == EncryptType2.WEP) {
            if (!(encryptConfig instanceof WepConfig)) {
                result = new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), getString(R.string.wep_setting)));
                return result;
            }

            WepConfig wepConfig = (WepConfig) encryptConfig;

            // default_key must be 1 to 4, so the final else below can only mean key 4.
            if (wepConfig.auth_type == null || wepConfig.input_type == null || wepConfig.default_key == null || wepConfig.default_key <= 0 || wepConfig.default_key > 4) {
                result = new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), getString(R.string.wep_setting)));
                return result;
            }

            String wep_selected_key = null;
            if (wepConfig.default_key == 1) {
                wep_selected_key = wepConfig.key1;
            } else if (wepConfig.default_key == 2) {
                wep_selected_key = wepConfig.key2;
            } else if (wepConfig.default_key == 3) {
                wep_selected_key = wepConfig.key3;
            } else {
                wep_selected_key = wepConfig.key4;
            }

            // key_length is null when the selected key's length matched no WEP size in goNext, so
            // this is also the wrong-length message.
            if (wepConfig.key_length == null || wep_selected_key == null) {
                result = new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), String.format(getString(R.string.WEP_Key), wepConfig.default_key)));
                return result;
            }

            boolean isAscii = wepConfig.input_type.equals(WepInputType.ascii.getTag());

            WepKeyLength wepKeyLength = (WepKeyLength) RestEnum.fromTag(WepKeyLength.class, wepConfig.key_length);
            // Turns the size back into a character count. For example, WEP_40 gives 5 in ASCII and
            // 10 in hex, and an unknown size gives 0.
            int keyLength = getWepKeyLength(isAscii, wepKeyLength); //"WEP_40", "WEP_104", "WEP_128"

            if (keyLength == 0) {
                result = new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), String.format(getString(R.string.WEP_Key), wepConfig.default_key)));
                return result;
            }

            // ASCII mode accepts letters, digits and a fixed set of punctuation. Hex mode accepts
            // only hex digits. Both patterns also match an empty string.
            String wep_key_pattern_string = isAscii ? "[A-Za-z0-9_!*@$%^()+=|<>,.?{}~\"`'#&/:;\\[\\]\\\\\u201d\u2018\u00b4-]*" : "[A-Fa-f0-9]*";
            Pattern wep_key_pattern = AttributeValidator.getPattern(wep_key_pattern_string, true);

            //check if selected key is valid
            if (!wep_key_pattern.matcher(wep_selected_key).matches()) {
                result = new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), String.format(getString(R.string.WEP_Key), wepConfig.default_key)));
                return result;
            }

            // Each other key is checked only if set, and must have the selected key's length and
            // character set. For example, with default key 2 as a 13-character ASCII key, a
            // 5-character key1 is reported as an invalid WEP Key 1.
            if (wepConfig.default_key != 1) {
                // check size if key is set
                if (wepConfig.key1 != null && wepConfig.key1.length() != keyLength) {
                    result = new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), String.format(getString(R.string.WEP_Key), 1)));
                    return result;
                } else if (wepConfig.key1 != null && !wep_key_pattern.matcher(wepConfig.key1).matches()) {
                    result = new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), String.format(getString(R.string.WEP_Key), 1)));
                    return result;
                }
            }
            if (wepConfig.default_key != 2) {
                // check size if key is set
                if (wepConfig.key2 != null && wepConfig.key2.length() != keyLength) {
                    result = new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), String.format(getString(R.string.WEP_Key), 2)));
                    return result;
                } else if (wepConfig.key2 != null && !wep_key_pattern.matcher(wepConfig.key2).matches()) {
                    result = new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), String.format(getString(R.string.WEP_Key), 2)));
                    return result;
                }
            }
            if (wepConfig.default_key != 3) {
                // check size if key is set
                if (wepConfig.key3 != null && wepConfig.key3.length() != keyLength) {
                    result = new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), String.format(getString(R.string.WEP_Key), 3)));
                    return result;
                } else if (wepConfig.key3 != null && !wep_key_pattern.matcher(wepConfig.key3).matches()) {
                    result = new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), String.format(getString(R.string.WEP_Key), 3)));
                    return result;
                }
            }
            if (wepConfig.default_key != 4) {
                // check size if key is set
                if (wepConfig.key4 != null && wepConfig.key4.length() != keyLength) {
                    result = new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), String.format(getString(R.string.WEP_Key), 4)));
                    return result;
                } else if (wepConfig.key4 != null && !wep_key_pattern.matcher(wepConfig.key4).matches()) {
                    result = new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), String.format(getString(R.string.WEP_Key), 4)));
                    return result;
                }
            }
        }

        return result;
    }

    /**
     * Shows exactly one of the passphrase and WEP sections, or neither for DISABLED. Any other
     * type changes nothing and is only logged.
     */
    private void adjustLayout(EncryptType2 type) {
        // parse into layout view
        if (type == EncryptType2.DISABLED) {
            layout_passphrase.setVisibility(View.GONE);
            layout_wep.setVisibility(View.GONE);
        }
        else if (type == EncryptType2.WEP) {
            layout_passphrase.setVisibility(View.GONE);
            layout_wep.setVisibility(View.VISIBLE);
        } else if (type == EncryptType2.WPA_PSK || type == EncryptType2.WPA2_PSK) {
            layout_passphrase.setVisibility(View.VISIBLE);
            layout_wep.setVisibility(View.GONE);
        } else {
            Log.e(TAG, "sorry no support for " + type + "!");
        }
    }

    /**
     * The repeater row has only a passphrase. It is shown for WPA2_PSK, and any other type hides
     * it, with unsupported ones also logged.
     */
    private void adjustLayout(EncryptType3 type) {
        // parse into layout view
        if (type == EncryptType3.DISABLED) {
            layout_repeater_passphrase.setVisibility(View.GONE);
        } else if (type == EncryptType3.WPA2_PSK) {
            layout_repeater_passphrase.setVisibility(View.VISIBLE);
        } else {
            layout_repeater_passphrase.setVisibility(View.GONE);
            Log.e(TAG, "sorry no support for " + type + "!");
        }
    }

    /**
     * Character count for a WEP key size. ASCII uses one character per key byte and hex uses two:
     * 5/10, 13/26 or 16/32. It returns 0 for null or an unknown size, which validateApConnection
     * treats as invalid.
     */
    private int getWepKeyLength(boolean isAscii, WepKeyLength wepKeyLength) {
        if (wepKeyLength == null) return 0;

        if (wepKeyLength == WepKeyLength.WEP_40) return isAscii ? 5 : 10;
        if (wepKeyLength == WepKeyLength.WEP_104) return isAscii ? 13 : 26;
        if (wepKeyLength == WepKeyLength.WEP_128) return isAscii ? 16 : 32;
        return 0;
    }

    /**
     * The inverse of the overload above: it infers the size from the key's length. For example, 10
     * hex characters give WEP_40, but 10 ASCII characters give null. Empty or null keys also give
     * null.
     */
    private WepKeyLength getWepKeyLength(boolean isAscii, String wepKey) {
        if (wepKey == null || wepKey.isEmpty()) return null;
        if (isAscii) {
            if (wepKey.length() == 5) return WepKeyLength.WEP_40;
            if (wepKey.length() == 13) return WepKeyLength.WEP_104;
            if (wepKey.length() == 16) return WepKeyLength.WEP_128;
        } else {
            if (wepKey.length() == 10) return WepKeyLength.WEP_40;
            if (wepKey.length() == 26) return WepKeyLength.WEP_104;
            if (wepKey.length() == 32) return WepKeyLength.WEP_128;
        }
        return null;
    }
}
