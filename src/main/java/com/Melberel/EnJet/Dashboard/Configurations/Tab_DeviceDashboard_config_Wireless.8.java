package com.Melberel.EnJet.Dashboard.Configurations;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.Dashboard.DeviceDashboardActivity;
import com.Melberel.EnJet.Dashboard.DeviceDashboard_Wireless_APConnection_Activity;
import com.Melberel.EnJet.Dashboard.DeviceDashboard_config;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator.RestEnum;

import connect.HttpConnector;
import connect.gson.StaModeConfig;
import connect.gson.WdsLinkConfig;
import connect.gson.WifiConfig;
import connect.gson.metadata.GsonRules.APConnectionMode;
import connect.gson.metadata.GsonRules.AuthType2;
import connect.gson.metadata.GsonRules.EncryptType2;
import connect.gson.metadata.GsonRules.OpMode;
import connect.gson.metadata.GsonRules.OpModeApiType;
import connect.gson.metadata.GsonRules.WdsLinkMode;
import connect.gson.metadata.GsonRules.WifiRadioType;
import java.util.HashMap;
import java.util.Map;

/**
 * Wireless configuration tab. The static mThis lets the static handleActivityResult reach the live
 * instance.
 */
public class Tab_DeviceDashboard_config_Wireless extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    /**
     * Set in onCreate and cleared in onDestroy.
     */
    private static Tab_DeviceDashboard_config_Wireless mThis;
    /**
     * Keyed by op-mode API type, then by SSID index string. "-1" holds the station entry, and "1"
     * holds the first AP SSID.
     */
    private Map<OpModeApiType, Map<String, Object>> ssidConfigs = null;
    private Map<WdsLinkMode, WdsLinkConfig> wdsConfigMap = new HashMap<>();
    private Map<WifiRadioType, OpMode> opmodeMap = new HashMap<>();
    private EditText edittext_wifi_ssid_sta;
    private TextView textview_wifi_security_sta;
    private EditText edittext_wifi_passphrase_sta;
    private AuthType2 staAuthType = null;
    private EditText edittext_ssid1;
    private TextView textview_wifi_security1;
    private EditText edittext_password1;

    private boolean extender_edited = false;
    public void resetExtenderFlag() {
        extender_edited = false;
    }

    /**
     * Request code 116 matches the code gotoAPConnection passes to startActivityForResult.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (mThis == null) return;
        switch (requestCode)
        {
            case 116:
                Activity parent_activity = mThis.getActivity();
                if (resultCode == Activity.RESULT_OK)
                {
                    OpModeApiType opModeApiType = null;
                    // The first station-type entry in the map's iteration order decides the API
                    // type. This is the same set of modes gotoAPConnection searches.
                    for(Map.Entry<WifiRadioType, OpMode> el : mThis.opmodeMap.entrySet()) {
                        if(el.getValue() == OpMode.WDS_STA || el.getValue() == OpMode.STA || el.getValue() == OpMode.STA_AP || el.getValue() == OpMode.P2P_STA_AP) {
                            opModeApiType = NVMUtils.transferToOpModeApiType(el.getValue(), el.getKey(), false);
                            break;
                        }
                    }
                    if (opModeApiType == null) {
                        Log.e("Config-Wireless", "fail to config SSID in non-sta mode!");
                        return;
                    }

                    boolean s_is_ap_mode = false;
                    if(OpMode.STA_AP.getTag().equals(opModeApiType.getTag()) || OpMode.P2P_STA_AP.getTag().equals(opModeApiType.getTag()) ) {
                        s_is_ap_mode = true;
                    }

                    String authType = null, name = null, passKey = null;
                    EncryptType2 encType = null;
                    StaModeConfig.WepConfig wep = null;
                    Boolean s_prebssid_enable = null;
                    String s_bssid = null;
                    Boolean s_change_erp_ssid_enable = null;
                    String s_change_erp_ssid_rp = null, s_change_erp_ssid_auth = null, s_change_erp_ssid_enc = null, s_change_erp_ssid_pass = null;
                    Bundle bundle = intent.getExtras();
                    // "-1" is the station entry key that gotoAPConnection sends.
                    String ssid = bundle.getString("ssid", "-1");
                    if (!mThis.checkSsidConfig(opModeApiType, ssid)) {
                        return;
                    }
                    // STA_AP and P2P_STA_AP results come back as a StaModeConfig under "config".
                    // Plain STA and WDS_STA results come back as the flat extras that
                    // gotoAPConnection put in.
                    if(s_is_ap_mode)   {
                        StaModeConfig config = (StaModeConfig) bundle.get("config");
                        name = config.ssid_name;
                        if(config.wpa != null) {
                            passKey = config.wpa.passphrase;    /*password*/
                            authType = config.wpa.auth_type;
                        }
                        encType = (EncryptType2) RestEnum.fromTag(EncryptType2.class, config.encryption); /*encryption*/
                        wep = config.wep;
                        s_prebssid_enable = config.prebssid_enable;
                        s_bssid = config.bssid;

                        if(config.change_erp_ssid != null) {
                            s_change_erp_ssid_enable = config.change_erp_ssid.enable;
                            s_change_erp_ssid_rp = config.change_erp_ssid.rp_ssid_name;
                            s_change_erp_ssid_auth = config.change_erp_ssid.auth_type;
                            s_change_erp_ssid_pass = config.change_erp_ssid.passphrase;
                            s_change_erp_ssid_enc = config.change_erp_ssid.encryption;
                        }
                    }
                    else {
                        // The boolean flag maps only to WPA2_PSK or DISABLED.
                        encType = bundle.getBoolean("encryption", false) ? EncryptType2.WPA2_PSK : EncryptType2.DISABLED;
                        name = bundle.getString("ssid_name", "");
                        passKey = bundle.getString("passphrase", "");
                        authType = bundle.getString("auth_type", "");
                    }
                    // Kept so the next gotoAPConnection call sends the same auth type.
                    mThis.staAuthType = (AuthType2) RestEnum.fromTag(AuthType2.class, authType);
                    mThis.edittext_wifi_ssid_sta.setText(name);
                    mThis.edittext_wifi_passphrase_sta.setText(passKey);

                    StaModeConfig config = (StaModeConfig)mThis.ssidConfigs.get(opModeApiType).get(ssid);
                    if(config != null)  {
                        config.ssid_name = name;
                        config.encryption = encType.getTag();
                        // The wpa block is touched only for PSK-style encryption. When absent, it
                        // is created with AES before the passphrase and auth type are set.
                        if(encType != EncryptType2.DISABLED && encType != EncryptType2.WEP) {
                            if(config.wpa == null) {
                                config.wpa = new StaModeConfig.PskSimpleConfig(AuthType2.AES, null);
                            }
                            config.wpa.passphrase = passKey;
                            config.wpa.auth_type = authType;
                        }
                        if(s_is_ap_mode) {
                            if(s_prebssid_enable != null) {
                                config.prebssid_enable = s_prebssid_enable;
                                // The BSSID is copied only when pre-BSSID is enabled. Otherwise
                                // the stored value stays.
                                if(s_prebssid_enable) { config.bssid = s_bssid; }
                            }

                            if(encType == EncryptType2.WEP && wep != null)
                                config.wep = new StaModeConfig.WepConfig(wep);

                            if(mThis.isEnHero5()) {
                                if(config.change_erp_ssid == null) {
                                    config.change_erp_ssid = new StaModeConfig.ErpConfig();
                                }

                                // A true enable flag copies every ERP field. Otherwise only the
                                // flag is copied, which may be null, and the other ERP fields keep
                                // their previous values.
                                if(s_change_erp_ssid_enable != null && s_change_erp_ssid_enable) {
                                    config.change_erp_ssid.enable = true;
                                    config.change_erp_ssid.rp_ssid_name = s_change_erp_ssid_rp;
                                    config.change_erp_ssid.auth_type = s_change_erp_ssid_auth;
                                    config.change_erp_ssid.passphrase = s_change_erp_ssid_pass;
                                    config.change_erp_ssid.encryption = s_change_erp_ssid_enc;
                                } else {
                                    config.change_erp_ssid.enable = s_change_erp_ssid_enable;
                                }

                                // With more than one op mode active, the stored AP SSID "1" loses
                                // its name and security, and the AP views mirror the uplink values
                                // instead.
                                if(Tab_DeviceDashboard_config_Wireless.getCurrentOpMode().size() > 1) {
                                    OpModeApiType rpModeApiType = OpModeApiType.ACCESS_POINT;
                                    if (mThis.checkSsidConfig(rpModeApiType, "1")) {
                                        ((WifiConfig) mThis.ssidConfigs.get(rpModeApiType).get("1")).ssid_name = null;
                                        ((WifiConfig)mThis.ssidConfigs.get(rpModeApiType).get("1")).wireless_security = null;
                                    }

                                    mThis.edittext_ssid1.setText(name);
                                    mThis.textview_wifi_security1.setText(encType.getDisplayTag(mThis.getContext()));
                                    mThis.edittext_password1.setText(passKey);
                                    mThis.updateSecurity(OpMode.ACCESS_POINT, encType.getTag(), "1", false);
                                }
                            }

                            // extender_edited becomes true only after the user dismisses this
                            // dialog. resetExtenderFlag clears it.
                            NVMUtils.showAlertDialog(parent_activity, parent_activity.getString(R.string.AlertHintTitle), parent_activity.getString(R.string.ApplyHintMessage), false, (dialog, which) -> {
                                mThis.extender_edited = true;
                            });
                        }
                    }
                    // Runs for both result shapes, even when no stored config was found.
                    mThis.updateSecurity2(encType.getTag(), ssid);

                    DeviceDashboard_config.setDeviceDashboardMode();
                }
                // The keyboard is hidden whatever the result code.
                NVMUtils.hideKeyboard(parent_activity);
                break;
        }
    }

    private boolean isEnHero5() {
        String modelName = DeviceDashboardActivity.getProductName();
        return NVMUtils.showExtenderMode(modelName);
    }


    private boolean gotoAPConnection(String ssid)
    {
        // Mode 2 is treated as a save in progress, so edits are refused with a toast.
        if(DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
            Toast.makeText(getActivity(), getString(R.string.configuration_saving_toast), Toast.LENGTH_SHORT).show();
            return false;
        }

        WifiRadioType radioType = null;
        OpMode sta_opmode = null;
        for(Map.Entry<WifiRadioType, OpMode> el : mThis.opmodeMap.entrySet()) {
            if (el.getValue() == OpMode.WDS_STA || el.getValue() == OpMode.STA ||
                el.getValue() == OpMode.STA_AP || el.getValue() == OpMode.P2P_STA_AP) {
                sta_opmode = el.getValue();
                radioType = el.getKey();
                break;
            }
        }

        Intent ap_conn_intent = new Intent();
        Bundle bd = new Bundle();
        if (OpMode.STA_AP == sta_opmode || OpMode.P2P_STA_AP == sta_opmode) {
            ap_conn_intent.setClass(getActivity(), DeviceDashboard_Wireless_APConnection_Activity.class);
            OpModeApiType opModeApiType = null;
            // Only these three radio types map to an API type.
            switch (radioType)
            {
                case RADIO_24G:
                    opModeApiType = OpMode.STA_AP == sta_opmode ? OpModeApiType.STA_AP_24g : OpModeApiType.P2P_STA_AP_24g;
                    break;
                case RADIO_5G2:
                    opModeApiType = OpMode.STA_AP == sta_opmode ? OpModeApiType.STA_AP_5g2 : OpModeApiType.P2P_STA_AP_5g2;
                    break;
                case RADIO_5G:
                    opModeApiType = OpMode.STA_AP == sta_opmode ? OpModeApiType.STA_AP_5g : OpModeApiType.P2P_STA_AP_5g;
                    break;
            }

            if(!this.checkSsidConfig(opModeApiType, "-1")) {
                return false;
            }
            // The instanceof check guards the cast.
            if(ssidConfigs.get(opModeApiType).get("-1") instanceof StaModeConfig) {
                StaModeConfig config = (StaModeConfig)ssidConfigs.get(opModeApiType).get("-1");
                if(config != null) {
                    ap_conn_intent.putExtra("isP2p", OpMode.P2P_STA_AP == sta_opmode);
                    ap_conn_intent.putExtra("config", config);
                    // Extender mode applies only when repeater mode is supported and the extender
                    // is shown. Repeater is used when supported, and regular mode otherwise.
                    ap_conn_intent.putExtra("mode", DeviceDashboardActivity.supportRepeater()? (DeviceDashboardActivity.isShowExtender() ? APConnectionMode.EXTENDER_MODE.getTag() : APConnectionMode.REPEATER_MODE.getTag()) : APConnectionMode.REGULAR_MODE.getTag());
                    bd.putString("radioType", radioType!=null ? radioType.getTag() : null);
                }
            }
        }
        else if(OpMode.STA == sta_opmode || OpMode.WDS_STA == sta_opmode){
            ap_conn_intent.setClass(getActivity(), DeviceDashboard_config_Wireless_APConnection.class);
            // Encryption counts as on whenever the displayed security text differs from the
            // DISABLED label.
            bd.putBoolean("encryption", !textview_wifi_security_sta.getText().toString().equals(EncryptType2.DISABLED.getDisplayTag(getActivity())));
            bd.putString("ssid_name", edittext_wifi_ssid_sta.getText().toString());
            bd.putString("passphrase", edittext_wifi_passphrase_sta.getText().toString());
            bd.putString("radioType", radioType!=null ? radioType.getTag() : null);
            // WDS_STA always sends AES. STA sends the auth type last returned by the picker, or
            // AES if none has been returned yet.
            bd.putString("auth_type", (staAuthType != null && OpMode.WDS_STA != sta_opmode?staAuthType:AuthType2.AES).getTag());
        }
        else {
            return false;
        }
        // Reached only for the four station modes, so sta_opmode is set here.
        bd.putString("opmode", sta_opmode.getTag());
        bd.putString("ssid",  ssid);
        bd.putString("macAddress", DeviceDashboardActivity.getDeviceMac());
        ap_conn_intent.putExtras(bd);
        // Started on the host activity with request code 116, the code handleActivityResult
        // handles.
        this.getActivity().startActivityForResult(ap_conn_intent, 116);

        return true;
    }

    /**
     * When the edit is refused during a save or for a missing config, the switch is toggled back
     * so it keeps matching the stored value.
     */
    private void switchWdsLinkMacEnable(ToggleButton switch_view, int index, EditText ed_text)
    {
        if(DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
            switch_view.toggle();
            Toast.makeText(getActivity(), getString(R.string.configuration_saving_toast), Toast.LENGTH_SHORT).show();
            return;
        }

        // A WDS_AP radio takes precedence. The bridge mode is used only when no radio runs WDS_AP.
        WifiRadioType radioType = getOpmodeRadioType(OpMode.WDS_AP);
        boolean is_bridge = false;
        if(radioType == null) {
            radioType = getOpmodeRadioType(OpMode.WDS_BRIDGE);
            is_bridge = (radioType != null);
        }
        WdsLinkMode mode = NVMUtils.getWdsLinkMode(is_bridge ? OpMode.WDS_BRIDGE : OpMode.WDS_AP, radioType);
        if(mode == null || !checkWdsLinkConfig(mode)) {
            switch_view.toggle();
            return;
        }

        boolean is_checked = switch_view.isChecked();
        WdsLinkConfig config = wdsConfigMap.get(mode);
        if(config != null) {
            // When absent, four link slots are allocated, so index must then be 0 to 3.
            if(config.nawds == null || config.nawds.length == 0) {
                config.nawds = new WdsLinkConfig.WdsLinkNode[4];
            }
            if(config.nawds[index] == null) {
                config.nawds[index] = new WdsLinkConfig.WdsLinkNode();
            }
            config.nawds[index].enable = is_checked;
            setWdsLinkMacView(ed_text, is_checked);
            setDefaultWdsLinkHTMode(mode);
            DeviceDashboard_config.setDeviceDashboardMode();
        }
    }

    private void setWdsLinkMacView(EditText ed_text, boolean enable) {
        ed_text.setEnabled(enable);
        ed_text.setTextColor(getResources().getColor(enable ? R.color.btn_color_blue:R.color.textColorSecondary));
    }

    private void editTextWdsLinkMacChanged(int index, EditText ed_text, boolean is_del)
    {
        // Only acts while the field has focus.
        if(ed_text.isFocused()) {
            String tempMac = ed_text.getText().toString();
            if(is_del) {
                // On delete, the last character is removed from the text.
                tempMac = tempMac.substring(0, tempMac.length()-1);
                ed_text.setText(tempMac);
            }
            else {
                // Keep at most 12 hex digits and insert a colon after every pair
                String newMac = tempMac.replace(":", "").toUpperCase();
                if(newMac.length() > 12) {
                    newMac = newMac.substring(0, 12);
                }
                char[] charsmac = newMac.toCharArray();
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < charsmac.length; i++) {
                    sb.append(charsmac[i]);
                    // For example, "aabbccddeeff" becomes "AA:BB:CC:DD:EE:FF". No colon follows
                    // the twelfth digit, and an odd count such as "AAB" gives "AA:B".
                    if ((i + 1) % 2 == 0 && i != 11)
                        sb.append(":");
                }
                newMac = sb.toString();
                // The text is replaced only when formatting changed it.
                if(!tempMac.equals(newMac)) {
                    ed_text.setText(newMac);
                }
            }
            // The cursor is kept at the end after any rewrite.
            ed_text.setSelection(ed_text.getText().length());

            // Formatting still applies during a save, but the value is not stored.
            if(DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                Toast.makeText(getActivity(), getString(R.string.configuration_saving_toast), Toast.LENGTH_SHORT).show();
                return;
            }

            WifiRadioType radioType = getOpmodeRadioType(OpMode.WDS_AP);
            boolean is_bridge = false;
            if(radioType == null) {
                radioType = getOpmodeRadioType(OpMode.WDS_BRIDGE);
                is_bridge = (radioType != null);
            }
            WdsLinkMode mode = NVMUtils.getWdsLinkMode(is_bridge ? OpMode.WDS_BRIDGE : OpMode.WDS_AP, radioType);
            if(mode == null || !checkWdsLinkConfig(mode)) {
                return;
            }
            WdsLinkConfig config = wdsConfigMap.get(mode);
            if(config != null) {
                if(config.nawds == null || config.nawds.length == 0) {
                    config.nawds = new WdsLinkConfig.WdsLinkNode[4];
                }
                if(config.nawds[index] == null) {
                    config.nawds[index] = new WdsLinkConfig.WdsLinkNode();
                }
                // The stored MAC is the formatted text, colons included.
                config.nawds[index].dev_mac_addr = ed_text.getText().toString();
                DeviceDashboard_config.setDeviceDashboardMode();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mThis = this;
    }

    @Override
    public void onDestroy()
    {
        // Clear the static reference only if it still points at this instance, so a newer fragment
        // created before this one is destroyed keeps its own reference.
        if(mThis == this)
        {
            mThis = null;

            HttpConnector conn = HttpConnector.getInstance();
            if(conn != null)
            {
                // Cancels any channel list request still running for this screen.
                conn.cancelChannelListRequest();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        Activity parent_activity = this.getActivity();
        NVMUtils.hideKeyboard(parent_activity);
    }

}
