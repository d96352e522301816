package com.Melberel.EnJet.Dashboard.Configurations;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.fragment.app.Fragment;
import com.Melberel.EnJet.Dashboard.DeviceDashboard_config;
import com.Melberel.EnJet.storage.ValidMessage;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;
import connect.gson.StaModeConfig;
import connect.gson.WifiConfig;
import connect.gson.WifiRadioConfig;
import connect.gson.metadata.GsonRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tab_DeviceDashboard_config_Wireless extends Fragment implements
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener
{

    /**
     * SSID configs by API type, then by SSID id ("1", "2"); null until loaded, so writes go
     * through checkSsidConfig first.
     */
    private Map<GsonRules.OpModeApiType, Map<String, Object>> ssidConfigs = null;
    private Map<GsonRules.WifiRadioType, WifiRadioConfig> wifiRadioConfigMap = new HashMap<>();
    /**
     * Current op mode per radio; updateSSIDConfigData only accepts data for this mode.
     */
    private Map<GsonRules.WifiRadioType, GsonRules.OpMode> opmodeMap = new HashMap<>();
    private GsonRules.AuthType2 staAuthType = null;
    private String vlanID0 = null, vlanID1 = null, vlanIDenjet = null;
    private String vlanIDwds0 = null, vlanIDwds1 = null;

    private TextView  textview_wifi_security1, textview_wifi_security2, textview_wifi_security_enjet, textview_wifi_security_sta, textview_wifi_security1_wds_ap, textview_wifi_security2_wds_ap;
    private EditText
            edittext_ssid1, edittext_ssid2,
            edittext_password1, edittext_password2,
            edittext_vlan_id1, edittext_vlan_id2, edittext_wifi_ssid_enjet,
            edittext_wifi_passphrase_enjet,
            edittext_wifi_vlan_id_enjet,
            edittext_wifi_ssid_sta,
            edittext_wifi_passphrase_sta,
            edittext_wifi_ssid1_wds_ap,
            edittext_wifi_passphrase1_wds_ap,
            edittext_wifi_vlan_id1_wds_ap,
            edittext_wifi_ssid2_wds_ap ,
            edittext_wifi_passphrase2_wds_ap ,
            edittext_wifi_vlan_id2_wds_ap
           ;
    private LinearLayout layout_vlanid1,layout_vlanid2, layout_vlanid_enjet, layout_vlanid1_wds_ap,layout_vlanid2_wds_ap;
    private ToggleButton
            switch_ssid1,  switch_ssid2,
             switch_ssid_enjet,
            vlan_isolation1,vlan_isolation2,
            switch_guest_network1,
            switch_guest_network2,
            switch_vlan_isolation_enjet,
            switch_ssid1_wds_ap,
            switch_ssid2_wds_ap,
            switch_vlan_isolation1_wds_ap,
            switch_vlan_isolation2_wds_ap
           ;
    private CheckBox
            checkbox_24g_enable1,
            checkbox_5g_enable1,
            checkbox_5g2_enable1,
            checkbox_24g_enable2,
            checkbox_5g_enable2,
            checkbox_5g2_enable2,
            checkbox_24g_enable_enjet,
            checkbox_5g_enable_enjet,
            checkbox_5g2_enable_enjet
           ;

    /**
     * Fills the controls of one SSID slot from device data for the given radio and mode. AP and
     * WDS AP data must be a WifiConfig; station modes take a StaModeConfig. An SSID id other than
     * "1" or "2" leaves the screen unchanged unless EnJet is on.
     */
    private void updateSSIDConfigData(GsonRules.WifiRadioType radio, GsonRules.OpMode opMode, Object data, String ssidid) {
        // Data for a mode the radio is not currently set to is ignored, so a late or stale
        // response cannot overwrite the controls of the active mode.
        if (data == null || opMode != opmodeMap.get(radio)) {
            return;
        }
        if (ssidid == null) {
            return;
        }

        Map<GsonRules.WifiRadioType, Boolean> enjetEnableMap = isEnjetEnable();
        // A radio missing from the map counts as EnJet off instead of failing on unboxing.
        boolean isEnjetOn = enjetEnableMap.get(radio) != null && enjetEnableMap.get(radio).booleanValue();

        String ssidName = null, passphrase = null, vlanId = null;
        String encryption = null;     // security of AP / WDS AP ssids
        String staEncryption = null;  // security of station modes
        boolean vlanIsolation = false;
        Boolean ssidEnable = null, guestEnable = null;
        Boolean band24gEnable = null, band5gEnable = null, band5g2Enable = null;

        EditText ssidView = null, passphraseView = null, vlanIdView = null;
        TextView securityView = null;
        ToggleButton vlanIsolationSwitch = null, ssidSwitch = null, guestSwitch = null;
        CheckBox band24gCheckbox = null, band5gCheckbox = null, band5g2Checkbox = null;
        LinearLayout vlanIdLayout = null;

        switch (opMode) {
            case ACCESS_POINT: {
                GsonRules.OpModeApiType type = isEnjetOn ? GsonRules.OpModeApiType.ENJET_ON : GsonRules.OpModeApiType.ACCESS_POINT;
                if (!(data instanceof WifiConfig)) {
                    break;
                }
                WifiConfig config = (WifiConfig) data;
                ssidName = config.ssid_name;
                encryption = config.wireless_security.encryption;
                passphrase = config.wireless_security.wpa == null ? null : config.wireless_security.wpa.passphrase;
                vlanId = "" + config.vlan_id;
                vlanIsolation = config.vlan_isolation != null && config.vlan_isolation;

                String enableBands;
                if (!isEnjetOn) {
                    ssidEnable = config.enable;
                    enableBands = config.enable_bands;
                    guestEnable = config.guest_network == null ? false : config.guest_network.enable.booleanValue();
                    // guest network and vlan isolation exclude each other
                    if (guestEnable && checkSsidConfig(type, ssidid)) {
                        ((WifiConfig) ssidConfigs.get(type).get(ssidid)).vlan_isolation = false;
                        // The stored config and the local value are both cleared, so the isolation
                        // switch and the VLAN row match what will be saved.
                        vlanIsolation = false;
                    }
                } else {
                    // an enjet ssid is always enabled on its own radio only
                    ssidEnable = true;
                    // An EnJet SSID gets a band string holding only the band of the radio being
                    // shown, whatever bands the device reported.
                    enableBands = NVMUtils.setEnableBands(radio == GsonRules.WifiRadioType.RADIO_24G,
                            radio == GsonRules.WifiRadioType.RADIO_5G,
                            radio == GsonRules.WifiRadioType.RADIO_5G2);
                    // The stored config is changed as well as the screen, so a later save sends
                    // the SSID as enabled on this radio's band rather than the disabled value the
                    // device reported.
                    if (!config.enable && checkSsidConfig(type, ssidid)) {
                        ((WifiConfig) ssidConfigs.get(type).get(ssidid)).enable = true;
                        ((WifiConfig) ssidConfigs.get(type).get(ssidid)).enable_bands = enableBands;
                    }
                }

                band24gEnable = enableBands != null
                        && enableBands.contains(GsonRules.BandOption.RADIO_24G.getTag());
                // The 5G2 tag is removed before looking for the 5G tag, so a value that names only
                // the second 5 GHz band does not also tick the 5G box when one tag contains the
                // other.
                band5gEnable = enableBands != null
                        && enableBands.replace(GsonRules.WifiRadioType.RADIO_5G2.getTag(), "")
                        .contains(GsonRules.BandOption.RADIO_5G.getTag());
                band5g2Enable = enableBands != null
                        && enableBands.contains(GsonRules.WifiRadioType.RADIO_5G2.getTag());

                if (isEnjetOn) {
                    ssidView = edittext_wifi_ssid_enjet;
                    passphraseView = edittext_wifi_passphrase_enjet;
                    vlanIdView = edittext_wifi_vlan_id_enjet;
                    securityView = textview_wifi_security_enjet;
                    vlanIsolationSwitch = switch_vlan_isolation_enjet;
                    vlanIdLayout = layout_vlanid_enjet;
                    ssidSwitch = switch_ssid_enjet;
                    band24gCheckbox = checkbox_24g_enable_enjet;
                    band5gCheckbox = checkbox_5g_enable_enjet;
                    band5g2Checkbox = checkbox_5g2_enable_enjet;
                    // The shown VLAN ID is remembered per slot: vlanID0 and vlanID1 for AP SSIDs 1
                    // and 2, vlanIDwds0 and vlanIDwds1 for WDS, vlanIDenjet for EnJet.
                    vlanIDenjet = vlanId;
                } else if (ssidid.equals("1")) {
                    ssidView = edittext_ssid1;
                    passphraseView = edittext_password1;
                    vlanIdView = edittext_vlan_id1;
                    securityView = textview_wifi_security1;
                    vlanIsolationSwitch = vlan_isolation1;
                    vlanIdLayout = layout_vlanid1;
                    ssidSwitch = switch_ssid1;
                    band24gCheckbox = checkbox_24g_enable1;
                    band5gCheckbox = checkbox_5g_enable1;
                    band5g2Checkbox = checkbox_5g2_enable1;
                    guestSwitch = switch_guest_network1;
                    vlanID0 = vlanId;
                } else if (ssidid.equals("2")) {
                    ssidView = edittext_ssid2;
                    passphraseView = edittext_password2;
                    vlanIdView = edittext_vlan_id2;
                    securityView = textview_wifi_security2;
                    vlanIsolationSwitch = vlan_isolation2;
                    vlanIdLayout = layout_vlanid2;
                    ssidSwitch = switch_ssid2;
                    band24gCheckbox = checkbox_24g_enable2;
                    band5gCheckbox = checkbox_5g_enable2;
                    band5g2Checkbox = checkbox_5g2_enable2;
                    guestSwitch = switch_guest_network2;
                    vlanID1 = vlanId;
                } else {
                    return;
                }
                break;
            }
            case WDS_AP: {
                GsonRules.OpModeApiType type = NVMUtils.transferToOpModeApiType(opMode, radio, isEnjetOn);
                if (!(data instanceof WifiConfig)) {
                    break;
                }
                WifiConfig config = (WifiConfig) data;
                ssidName = config.ssid_name;
                encryption = config.wireless_security.encryption;
                passphrase = config.wireless_security.wpa == null ? null : config.wireless_security.wpa.passphrase;
                vlanId = "" + config.vlan_id;
                vlanIsolation = config.vlan_isolation != null && config.vlan_isolation;

                // WDS AP has no band checkboxes, so EnJet here only forces the SSID on.
                if (isEnjetOn) {
                    ssidEnable = true;
                    if (!config.enable && checkSsidConfig(type, ssidid)) {
                        ((WifiConfig) ssidConfigs.get(type).get(ssidid)).enable = true;
                    }
                } else {
                    ssidEnable = config.enable;
                }

                if (isEnjetOn) {
                    ssidView = edittext_wifi_ssid_enjet;
                    passphraseView = edittext_wifi_passphrase_enjet;
                    vlanIdView = edittext_wifi_vlan_id_enjet;
                    securityView = textview_wifi_security_enjet;
                    vlanIsolationSwitch = switch_vlan_isolation_enjet;
                    vlanIdLayout = layout_vlanid_enjet;
                    ssidSwitch = switch_ssid_enjet;
                    vlanIDenjet = vlanId;
                } else if (ssidid.equals("1")) {
                    ssidView = edittext_wifi_ssid1_wds_ap;
                    passphraseView = edittext_wifi_passphrase1_wds_ap;
                    vlanIdView = edittext_wifi_vlan_id1_wds_ap;
                    securityView = textview_wifi_security1_wds_ap;
                    vlanIsolationSwitch = switch_vlan_isolation1_wds_ap;
                    vlanIdLayout = layout_vlanid1_wds_ap;
                    ssidSwitch = switch_ssid1_wds_ap;
                    vlanIDwds0 = vlanId;
                } else if (ssidid.equals("2")) {
                    ssidView = edittext_wifi_ssid2_wds_ap;
                    passphraseView = edittext_wifi_passphrase2_wds_ap;
                    vlanIdView = edittext_wifi_vlan_id2_wds_ap;
                    securityView = textview_wifi_security2_wds_ap;
                    vlanIsolationSwitch = switch_vlan_isolation2_wds_ap;
                    vlanIdLayout = layout_vlanid2_wds_ap;
                    ssidSwitch = switch_ssid2_wds_ap;
                    vlanIDwds1 = vlanId;
                } else {
                    return;
                }
                break;
            }
            case WDS_STA:
            case STA:
            case STA_AP:
            case P2P_STA_AP:
                // Any other data type still falls through, and the station fields show "--" and an
                // empty passphrase.
                if (data instanceof StaModeConfig) {
                    StaModeConfig config = (StaModeConfig) data;
                    ssidName = config.ssid_name;
                    staEncryption = config.encryption;
                    passphrase = config.wpa == null ? null : config.wpa.passphrase;
                    // With no WPA block the station auth type falls back to AES; it is kept in a
                    // field, not shown directly.
                    staAuthType = config.wpa == null ? GsonRules.AuthType2.AES
                            : (GsonRules.AuthType2) AttributeValidator.RestEnum.fromTag(GsonRules.AuthType2.class, config.wpa.auth_type);
                }
                ssidView = edittext_wifi_ssid_sta;
                passphraseView = edittext_wifi_passphrase_sta;
                securityView = textview_wifi_security_sta;
                break;
            default:
                return;
        }

        ssidView.setText(ssidName == null ? "--" : ssidName);
        ssidView.setTag("");
        passphraseView.setTag("");
        passphraseView.setText(passphrase == null ? "" : passphrase);
        securityView.setTag("");
        // AP and WDS AP security go through updateSecurity; station security goes through
        // updateSecurity2.
        if (encryption != null) {
            updateSecurity(opMode, encryption, ssidid, isEnjetOn);
        }
        if (staEncryption != null) {
            updateSecurity2(staEncryption, ssidid);
        }
        if (vlanIdView != null) {
            vlanIdView.setText(vlanId == null ? "--" : vlanId);
            vlanIdView.setTag("");
        }
        if (vlanIsolationSwitch != null) {
            vlanIsolationSwitch.setChecked(vlanIsolation);
        }
        // Controls a mode lacks stay null and are skipped, so WDS and station screens keep their
        // guest and band controls as they were.
        if (ssidEnable != null && ssidSwitch != null) {
            ssidSwitch.setChecked(ssidEnable);
        }
        if (guestEnable != null && guestSwitch != null) {
            guestSwitch.setChecked(guestEnable);
        }
        if (band24gEnable != null && band24gCheckbox != null) {
            band24gCheckbox.setChecked(band24gEnable);
        }
        if (band5gEnable != null && band5gCheckbox != null) {
            band5gCheckbox.setChecked(band5gEnable);
        }
        if (band5g2Enable != null && band5g2Checkbox != null) {
            band5g2Checkbox.setChecked(band5g2Enable);
        }
        if (vlanIdLayout != null) {
            // The VLAN ID row is shown only while VLAN isolation is on.
            vlanIdLayout.setVisibility(vlanIsolation ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Collects validation messages for every supported radio; an empty list means nothing failed.
     */
    public List<ValidMessage> getRadioConfigValidateResult() {
        List<ValidMessage> result = new ArrayList<ValidMessage>();

        for (GsonRules.WifiRadioType radioType : DeviceDashboard_config.supportRadioType()) {
            // A radio with no stored config is passed as null.
            List<ValidMessage> messages = validateRadioConfig(radioType, wifiRadioConfigMap.get(radioType));
            result.addAll(messages);
        }
        // Both paths return the same list, empty or not.
        if (result.isEmpty()) {
            return result;
        }
        return result;
    }
}
