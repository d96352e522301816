/*
 * The last wizard step, which collects the network name and password, with a header chosen by the
 * mode flag that newInstance stores in the arguments. On next it validates the input, builds a
 * WifiConfig for access-point mode or a StaModeConfig for extender mode, and hands it to the
 * activity through saveConfiguration before applySettings runs. The first failed check writes its
 * message into an inline error panel and stops. setData lets a scanned network name be filled in,
 * which also clears the password.
 */
package com.Melberel.EnJet.ExtenderWizard;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Melberel.EnJet.R;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import connect.gson.StaModeConfig;
import connect.gson.WifiConfig;
import connect.gson.WifiSecurityConfig;
import connect.gson.metadata.GsonRules;

import java.util.regex.Pattern;

public class SSIDConfigWizardFragment extends BaseWizardFragment<DeviceExtenderWizardActivity> {
    private static final boolean DEBUG = false;
    private static final String TAG = "SSIDWizardFragment";


    /**
     * Arguments bundle key; the mode is kept in arguments because Android restores them when it
     * recreates the fragment.
     */
    private static final String ARG_PARAM = "paramOpMode";

    /**
     * Boxed so "never set" can be told apart from false; it stays null only when the fragment was
     * built without arguments.
     */
    private Boolean isApMode = null;

    public static SSIDConfigWizardFragment newInstance(boolean isApMode) {
        SSIDConfigWizardFragment fragment = new SSIDConfigWizardFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_PARAM, isApMode);
        fragment.setArguments(args);
        return fragment;
    }

    public SSIDConfigWizardFragment() {
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Bundle.getBoolean returns false when the key is absent, so a bundle without this key
            // means extender mode.
            isApMode = getArguments().getBoolean(ARG_PARAM);
        }
    }

    private EditText et_wifi_name;
    private EditText et_pwd;
    private Button btn_next;
    private Button btn_back;

    private RelativeLayout layout_cancel;
    private RelativeLayout layout_ap_cancel;
    private TextView textview_wifi_scan;
    private RelativeLayout layout_extender_top;
    private RelativeLayout layout_ap_top;

    private RelativeLayout layout_error;
    private TextView tv_error_message;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_config_wizard, container, false);

        findViews(view);
        setListeners();
        initView();

        return view;
    }

    private void findViews(View view) {
        textview_wifi_scan = view.findViewById(R.id.textview_wifi_scan);
        tv_error_message = view.findViewById(R.id.tv_error_message);
        layout_error = view.findViewById(R.id.layout_error);
        layout_extender_top = view.findViewById(R.id.layout_extender_top);
        layout_ap_top = view.findViewById(R.id.layout_ap_top);
        et_wifi_name = view.findViewById(R.id.et_wifi_name);
        et_pwd = view.findViewById(R.id.et_pwd);

        btn_next = view.findViewById(R.id.btn_next);
        btn_back = view.findViewById(R.id.btn_back);
        layout_cancel = view.findViewById(R.id.layout_cancel);
        layout_ap_cancel = view.findViewById(R.id.layout_ap_cancel);
    }

    private void setListeners() {
        textview_wifi_scan.setOnClickListener(view -> { getRootActivity().gotoWifiSiteSurveyPage(); });

        btn_back.setOnClickListener(view -> { goBack(); });
        btn_next.setOnClickListener(view -> { goNext(); });

        layout_cancel.setOnClickListener(view -> { goCancel(); });
        layout_ap_cancel.setOnClickListener(view -> { goCancel(); });
    }

    private void initView() {
        if(isApMode == null) {
            // Without a mode neither header is switched; the alert's callback sends the user back
            // to the previous step.
            NVMUtils.showErrorAlert(getRootActivity(), getString(R.string.Error), getString(R.string.data_invalid_opmode_error), () -> { goBack(); });
        }else{
            layout_extender_top.setVisibility( isApMode ? View.GONE : View.VISIBLE);
            layout_ap_top.setVisibility(isApMode ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void goNext() {
        // The keyboard is hidden before validation, so it closes whether or not the checks pass.
        NVMUtils.hideKeyboard(getRootActivity());

        // applySettings runs only after checkValue has already handed a configuration to the
        // activity.
        if (checkValue()) { // validate the inputs and store the configuration before applying
            getRootActivity().applySettings();
        }
    }

    /**
     * Validates the fields and, as a side effect, saves the built configuration on the activity;
     * returns false right after showing the first error.
     */
    private boolean checkValue() {
        String ssid = et_wifi_name.getText().toString();
        String pwd = et_pwd.getText().toString();

        // An empty password means an open network; any non-empty password must pass both password
        // checks below.
        boolean hasPwd = pwd.isEmpty() == false;

        // check ssid invalid
        if ((ssid.length() < 1 || ssid.length() > 32)) {
            showError(getString(R.string.SSID_Length_Invalid));
            return false;
        }

        Pattern SSID_Pattern = AttributeValidator.getPattern(".*", true);
        boolean matches = SSID_Pattern.matcher(ssid).matches();
        if (!matches) {
            showError(String.format(getString(R.string.Is_Invalid), getString(R.string.SSID)));
            return false;
        }

        if(hasPwd) {
            // Accepts either 8–63 ASCII characters or exactly 64 hex digits; e.g. "abc12345"
            // matches the first branch, and a 65-char string matches neither.
            Pattern pattern = AttributeValidator.getPattern("^[\\x00-\\x7F]{8,63}$|^[0-9a-fA-F]{64}$", true);

            // Checked before the pattern so that a short password like "abc" gets the length
            // message instead of the generic one.
            if(pwd.length() < 8) {
                showError(getString(R.string.Password_Length_Invalid));
                return false;
            }

            matches = pattern.matcher(pwd).matches();
            if (!matches) {
                showError(getString(R.string.Password_Invalid));
                return false;
            }
        }

        if(isApMode) { // AP Mode
            int device_support_radio = getRootActivity().getSupport_radio();

            // The enabled-band string comes from the radio support value the activity holds for
            // the device.
            String enableBands = NVMUtils.getEnableBands(device_support_radio);

            WifiConfig wifiConfig = new WifiConfig();
            wifiConfig.ssid_name = ssid;
            wifiConfig.enable = true;
            wifiConfig.enable_bands = enableBands;
            wifiConfig.wireless_security = new WifiSecurityConfig();
            // WPA2-PSK when a password was given, otherwise encryption is disabled.
            wifiConfig.wireless_security.encryption = hasPwd ? GsonRules.EncryptType.WPA2_PSK.getTag() : GsonRules.EncryptType.DISABLED.getTag();

            if (hasPwd) {
                wifiConfig.wireless_security.wpa = new WifiSecurityConfig.PskConfig();
                wifiConfig.wireless_security.wpa.passphrase = pwd;
                // Key interval and auth type are set only for the secured case, with fixed values.
                wifiConfig.wireless_security.key_interval = 3600;
                wifiConfig.wireless_security.auth_type = "AES";

            } else {
                // Cleared explicitly so an open network carries no PSK block.
                wifiConfig.wireless_security.wpa = null;
            }

            // Access-point settings go in the second slot of saveConfiguration, and extender
            // settings below go in the third.
            getRootActivity().saveConfiguration(null, wifiConfig, null);

        }else{ // Extender Mode
            StaModeConfig staModeConfig = new StaModeConfig();
            staModeConfig.ssid_name = ssid;

            // Same rule as access-point mode: a password selects WPA2-PSK, here with AES auth
            // inside the simpler PSK block.
            staModeConfig.encryption = hasPwd ? GsonRules.EncryptType.WPA2_PSK.getTag() : GsonRules.EncryptType.DISABLED.getTag();
            if (hasPwd) {
                staModeConfig.wpa = new StaModeConfig.PskSimpleConfig();
                staModeConfig.wpa.auth_type = GsonRules.AuthType3.AES.getTag();
                staModeConfig.wpa.passphrase = pwd;
            }

            getRootActivity().saveConfiguration(null, null, staModeConfig);
        }

        // The error panel is hidden only once every check has passed.
        layout_error.setVisibility(View.GONE);

        return true;
    }

    private void showError(String message) {
        layout_error.setVisibility(View.VISIBLE);
        tv_error_message.setText(message);
    }

    public void setData(Intent data) {
        // A null result, e.g. from a cancelled scan, leaves both fields untouched.
        if(data == null) return;

        et_wifi_name.setText(data.getStringExtra("name"));
        // The password is cleared so that one typed for the earlier name is not sent with the
        // newly picked network.
        et_pwd.setText("");
    }
}
