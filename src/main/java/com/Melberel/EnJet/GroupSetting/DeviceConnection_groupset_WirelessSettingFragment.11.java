package com.Melberel.EnJet.GroupSetting;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import com.Melberel.EnJet.utility.NVMUtils;
import connect.gson.StaModeConfig;
import connect.gson.WifiConfig;
import connect.gson.metadata.GsonRules;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// Fragment that manages the wireless settings applied to a device group.
public class DeviceConnection_groupset_WirelessSettingFragment extends Fragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private LinearLayout layout_vlanid1;
    private LinearLayout layout_vlanid2;
    private LinearLayout layout_vlanid_enjet;
    private LinearLayout layout_vlanid1_wds_ap;
    private LinearLayout layout_vlanid2_wds_ap;
    private ToggleButton switch_guest_network1;
    private ToggleButton vlan_isolation1;
    private ToggleButton vlan_isolation2;
    private ToggleButton switch_vlan_isolation_enjet;
    private ToggleButton switch_vlan_isolation1_wds_ap;
    private ToggleButton switch_vlan_isolation2_wds_ap;
    private ToggleButton switch_guest_network2;
    private ToggleButton switch_ssid1;
    private ToggleButton switch_ssid2;
    private ToggleButton switch_ssid_enjet;
    private ToggleButton switch_ssid1_wds_ap;
    private ToggleButton switch_ssid2_wds_ap;
    private EditText edittext_password1;
    private EditText edittext_password2;
    private EditText edittext_wifi_passphrase_sta;
    private EditText edittext_ssid1;
    private EditText edittext_ssid2;
    private EditText edittext_wifi_ssid_sta;
    private EditText edittext_vlan_id1;
    private EditText edittext_vlan_id2;
    private EditText edittext_wifi_passphrase_enjet;
    private EditText edittext_wifi_passphrase1_wds_ap;
    private EditText edittext_wifi_passphrase2_wds_ap;
    private EditText edittext_wifi_ssid_enjet;
    private EditText edittext_wifi_ssid1_wds_ap;
    private EditText edittext_wifi_ssid2_wds_ap;
    private EditText edittext_wifi_vlan_id_enjet;
    private EditText edittext_wifi_vlan_id1_wds_ap;
    private EditText edittext_wifi_vlan_id2_wds_ap;
    private CheckBox checkbox_24g_enable1;
    private CheckBox checkbox_5g_enable1;
    private CheckBox checkbox_5g2_enable1;
    private CheckBox checkbox_24g_enable2;
    private CheckBox checkbox_5g_enable2;
    private CheckBox checkbox_5g2_enable2;
    private CheckBox checkbox_24g_enable_enjet;
    private CheckBox checkbox_5g_enable_enjet;
    private CheckBox checkbox_5g2_enable_enjet;
    private String vlanID01 = null;
    private String vlanID02 = null;
    private String vlanIDenjet = null;
    private String vlanIDwds0 = null;
    private String vlanIDwds1 = null;

    /**
     * Radio type mapped to whether EnJet is on for that radio. It is read only when building the
     * EnJet band string.
     */
    private Map<GsonRules.WifiRadioType, Boolean> enjetOnMap = new HashMap<>();
    /**
     * Keys "1" and "2" hold the access point SSIDs and "-1" holds the station profile. Each value
     * list is indexed as described where the SSID 1 entry is read.
     */
    private Map<String, List<Object>> ssidConfigs = new HashMap<>();

    // Fills the SSID, passphrase, VLAN and band controls of the current operating mode
    // from the stored SSID configurations and applies their security settings.
    private void updateSSIDConfigData(boolean isEnjet, boolean isNeedChangeSecurityType) {
        // With no stored configs the method returns before touching any widget, so the screen
        // keeps whatever it showed before.
        if (ssidConfigs.isEmpty()) {
            return;
        }
        WifiConfig wifiConfig1;
        WifiConfig wifiConfig2;
        // Each ssidConfigs list holds the normal config at index 0 and the EnJet config at index
        // 1, so the EnJet view reads the second entry of SSID "1".
        Object object1 = ssidConfigs.get("1") == null ? null : ssidConfigs.get("1").get(isEnjet ? 1 : 0);
        Object object2 = null;

        String ssid01 = null;
        String security01 = null;
        String passPhrase01 = null;
        // This local shadows the vlanID01 field. Only the non-EnJet access point branch copies it
        // to the field, so the field still holds an older value unless that branch runs.
        String vlanID01 = null;
        boolean vlanIsolation01 = false;
        Boolean isEnable01 = null;
        Boolean isGuestNetwork01 = null;
        Boolean isEnable24G01 = null;
        Boolean isEnable5G01 = null;
        Boolean isEnable5G201 = null;
        String ssid02 = null;
        String security02 = null;
        String passPhrase02 = null;
        String vlanID02 = null;
        boolean vlanIsolation02 = false;
        Boolean isEnable02 = null;
        Boolean isGuestNetwork02 = null;
        Boolean isEnable24G02 = null;
        Boolean isEnable5G02 = null;
        Boolean isEnable5G202 = null;

        String staSecurity = null;
        Boolean isEnableBandsEnjet = null;
        EditText edittext_ssidEnjet = null;
        EditText edittext_passwordEnjet = null;
        ToggleButton switch_VLANIsolationEnjet = null;
        LinearLayout layout_vlanidEnjet = null;
        EditText edittext_vlanidEnjet = null;
        ToggleButton switch_ssidEnjet = null;
        CheckBox checkbox_24gEnjet = null;
        CheckBox checkbox_5gEnjet = null;
        CheckBox checkbox_5g2Enjet = null;
        EditText edittext_ssid02 = null;
        EditText edittext_password02 = null;
        ToggleButton switch_VLANIsolation02 = null;
        LinearLayout layout_vlanid02 = null;
        EditText edittext_vlanid02 = null;
        ToggleButton switch_ssid02 = null;
        CheckBox checkbox_24g02 = null;
        CheckBox checkbox_5g02 = null;
        CheckBox checkbox_5g202 = null;
        ToggleButton switch_guest_network01 = null;
        ToggleButton switch_guest_network02 = null;
        // Each mode fills only some of the widget variables. WDS_AP has no band checkboxes or
        // guest network switches. STA and WDS_STA set only the SSID and passphrase. Any other mode
        // leaves them all null, so nothing on screen changes.
        switch (getOpMode()) {
            case ACCESS_POINT:
                // SSID 1
                if (object1 != null && object1 instanceof WifiConfig) {
                    wifiConfig1 = (WifiConfig) object1;
                    ssid01 = wifiConfig1.ssid_name;
                    // The default encryption overwrites the stored value before it is read, so the
                    // screen and any later save both use the default. wireless_security is
                    // dereferenced without a check and must be non-null.
                    if (isNeedChangeSecurityType) {
                        wifiConfig1.wireless_security.encryption = NVMUtils.getDefaultSecurity();
                    }
                    security01 = wifiConfig1.wireless_security.encryption;
                    passPhrase01 = wifiConfig1.wireless_security.wpa == null ? null : wifiConfig1.wireless_security.wpa.passphrase;
                    vlanID01 = wifiConfig1.vlan_id + "";
                    vlanIsolation01 = wifiConfig1.vlan_isolation == null ? false : wifiConfig1.vlan_isolation;
                    String getBand = null;
                    if (isEnjet) {
                        // The EnJet SSID switch is always shown as on, whatever wifiConfig1.enable
                        // holds.
                        isEnableBandsEnjet = true;
                        // Collect the radios on which EnJet is switched on
                        boolean band24g = false;
                        boolean band5g = false;
                        boolean band5g2 = false;
                        Iterator band = enjetOnMap.entrySet().iterator();

                        while(band.hasNext()) {
                            Map.Entry entry = (Map.Entry)band.next();
                            switch((GsonRules.WifiRadioType)entry.getKey()) {
                                case RADIO_24G:
                                    // A radio missing from enjetOnMap, or mapped to null, counts
                                    // as off.
                                    band24g = (Boolean)entry.getValue() == null ? false : (Boolean)entry.getValue();
                                    break;
                                case RADIO_5G:
                                    band5g = (Boolean)entry.getValue() == null ? false : (Boolean)entry.getValue();
                                    break;
                                case RADIO_5G2:
                                    band5g2 = (Boolean)entry.getValue() == null ? false : (Boolean)entry.getValue();
                            }
                        }

                        getBand = NVMUtils.setEnableBands(band24g, band5g, band5g2);
                        // In EnJet mode wifiConfig1 is the same object as get(1). A disabled EnJet
                        // config is switched on in the stored map and given the bands from
                        // enjetOnMap, so a later save sends it enabled. An already enabled config
                        // keeps its stored enable_bands, but the checkboxes below still show the
                        // enjetOnMap bands.
                        if (!wifiConfig1.enable) {
                            ((WifiConfig) ssidConfigs.get("1").get(1)).enable = true;
                            ((WifiConfig) ssidConfigs.get("1").get(1)).enable_bands = getBand;
                        }
                    } else {
                        isEnableBandsEnjet = wifiConfig1.enable;
                        getBand = wifiConfig1.enable_bands;
                        isGuestNetwork01 = wifiConfig1.guest_network == null ? false : wifiConfig1.guest_network.enable;
                        // A guest network forces VLAN isolation off, both in the stored config
                        // (the same object as wifiConfig1 here) and on screen. The VLAN ID row is
                        // then hidden as well.
                        if (isGuestNetwork01) {
                            ((WifiConfig) ssidConfigs.get("1").get(0)).vlan_isolation = false;
                            vlanIsolation01 = false;
                        }
                    }
                    isEnable24G01 = getBand == null ? false : getBand.contains(GsonRules.BandOption.RADIO_24G.getTag());
                    // The 5G2 tag is removed before looking for the 5G tag. If one tag contains
                    // the other, a 5G2-only band string would otherwise also tick the 5G box.
                    isEnable5G01 = getBand == null ? false : getBand.replace(GsonRules.WifiRadioType.RADIO_5G2.getTag(), "").contains(GsonRules.BandOption.RADIO_5G.getTag());
                    isEnable5G201 = getBand == null ? false : getBand.contains(GsonRules.WifiRadioType.RADIO_5G2.getTag());

                }
                // SSID 2, only shown without EnJet
                if (!isEnjet && ssidConfigs.get("2") != null) {
                    object2 = ssidConfigs.get("2").get(0);
                }
                if (object2 != null && object2 instanceof WifiConfig) {
                    wifiConfig2 = (WifiConfig) object2;
                    ssid02 = wifiConfig2.ssid_name;
                    if (isNeedChangeSecurityType) {
                        wifiConfig2.wireless_security.encryption = NVMUtils.getDefaultSecurity();
                    }
                    security02 = wifiConfig2.wireless_security.encryption;
                    passPhrase02 = wifiConfig2.wireless_security.wpa == null ? null : wifiConfig2.wireless_security.wpa.passphrase;
                    vlanID02 = wifiConfig2.vlan_id + "";
                    vlanIsolation02 = wifiConfig2.vlan_isolation == null ? false : wifiConfig2.vlan_isolation;
                    String getBand = null;
                    isEnable02 = wifiConfig2.enable;
                    getBand = wifiConfig2.enable_bands;
                    isGuestNetwork02 = wifiConfig2.guest_network == null ? false : wifiConfig2.guest_network.enable;
                    if (isGuestNetwork02) {
                        ((WifiConfig) ssidConfigs.get("2").get(0)).vlan_isolation = false;
                        vlanIsolation02 = false;
                    }
                    isEnable24G02 = getBand == null ? false : getBand.contains(GsonRules.BandOption.RADIO_24G.getTag());
                    isEnable5G02 = getBand == null ? false : getBand.replace(GsonRules.WifiRadioType.RADIO_5G2.getTag(), "").contains(GsonRules.BandOption.RADIO_5G.getTag());
                    isEnable5G202 = getBand == null ? false : getBand.contains(GsonRules.WifiRadioType.RADIO_5G2.getTag());
                }
                if (isEnjet) {
                    edittext_ssidEnjet = edittext_wifi_ssid_enjet;
                    edittext_passwordEnjet = edittext_wifi_passphrase_enjet;
                    edittext_vlanidEnjet = edittext_wifi_vlan_id_enjet;
                    switch_VLANIsolationEnjet = switch_vlan_isolation_enjet;
                    layout_vlanidEnjet = layout_vlanid_enjet;
                    switch_ssidEnjet = switch_ssid_enjet;
                    checkbox_24gEnjet = checkbox_24g_enable_enjet;
                    checkbox_5gEnjet = checkbox_5g_enable_enjet;
                    checkbox_5g2Enjet = checkbox_5g2_enable_enjet;

                    // EnJet mode keeps its VLAN ID in vlanIDenjet. The vlanID01 and vlanID02
                    // fields are left unchanged.
                    vlanIDenjet = vlanID01;
                } else {
                    edittext_ssidEnjet = edittext_ssid1;
                    edittext_passwordEnjet = edittext_password1;
                    edittext_vlanidEnjet = edittext_vlan_id1;
                    switch_VLANIsolationEnjet = vlan_isolation1;
                    layout_vlanidEnjet = layout_vlanid1;
                    switch_ssidEnjet = switch_ssid1;
                    checkbox_24gEnjet = checkbox_24g_enable1;
                    checkbox_5gEnjet = checkbox_5g_enable1;
                    checkbox_5g2Enjet = checkbox_5g2_enable1;
                    switch_guest_network01 = switch_guest_network1;

                    edittext_ssid02 = edittext_ssid2;
                    edittext_password02 = edittext_password2;
                    edittext_vlanid02 = edittext_vlan_id2;
                    switch_VLANIsolation02 = vlan_isolation2;
                    layout_vlanid02 = layout_vlanid2;
                    switch_ssid02 = switch_ssid2;
                    checkbox_24g02 = checkbox_24g_enable2;
                    checkbox_5g02 = checkbox_5g_enable2;
                    checkbox_5g202 = checkbox_5g2_enable2;

                    this.vlanID01 = vlanID01;
                    this.vlanID02 = vlanID02;
                    switch_guest_network02 = switch_guest_network2;
                }

                break;
            case WDS_AP:
                // SSID 1
                if (object1 != null && object1 instanceof WifiConfig) {
                    wifiConfig1 = (WifiConfig) object1;
                    ssid01 = wifiConfig1.ssid_name;
                    if (isNeedChangeSecurityType) {
                        wifiConfig1.wireless_security.encryption = NVMUtils.getDefaultSecurity();
                    }
                    security01 = wifiConfig1.wireless_security.encryption;
                    passPhrase01 = wifiConfig1.wireless_security.wpa == null ? null : wifiConfig1.wireless_security.wpa.passphrase;
                    vlanID01 = wifiConfig1.vlan_id + "";
                    vlanIsolation01 = wifiConfig1.vlan_isolation == null ? false : wifiConfig1.vlan_isolation;
                    // Unlike access point mode, WDS_AP does not touch enable_bands when it enables
                    // the EnJet config.
                    if (isEnjet) {
                        isEnableBandsEnjet = true;
                        if (!wifiConfig1.enable) {
                            ((WifiConfig) ssidConfigs.get("1").get(1)).enable = true;
                        }
                    } else {
                        isEnableBandsEnjet = wifiConfig1.enable;
                    }
                }

                // SSID 2, only shown without EnJet
                if (!isEnjet && ssidConfigs.get("2") != null) {
                    object2 = ssidConfigs.get("2").get(0);
                }
                if (object2 != null && object2 instanceof WifiConfig) {
                    wifiConfig2 = (WifiConfig) object2;
                    ssid02 = wifiConfig2.ssid_name;
                    if (isNeedChangeSecurityType) {
                        wifiConfig2.wireless_security.encryption = NVMUtils.getDefaultSecurity();
                    }
                    security02 = wifiConfig2.wireless_security.encryption;
                    passPhrase02 = wifiConfig2.wireless_security.wpa == null ? null : wifiConfig2.wireless_security.wpa.passphrase;
                    vlanID02 = wifiConfig2.vlan_id + "";
                    vlanIsolation02 = wifiConfig2.vlan_isolation == null ? false : wifiConfig2.vlan_isolation;
                    isEnable02 = wifiConfig2.enable;
                }
                if (isEnjet) {
                    edittext_ssidEnjet = edittext_wifi_ssid_enjet;
                    edittext_passwordEnjet = edittext_wifi_passphrase_enjet;
                    edittext_vlanidEnjet = edittext_wifi_vlan_id_enjet;
                    switch_VLANIsolationEnjet = switch_vlan_isolation_enjet;
                    layout_vlanidEnjet = layout_vlanid_enjet;
                    switch_ssidEnjet = switch_ssid_enjet;
                    checkbox_24gEnjet = checkbox_24g_enable_enjet;
                    checkbox_5gEnjet = checkbox_5g_enable_enjet;
                    checkbox_5g2Enjet = checkbox_5g2_enable_enjet;

                    vlanIDenjet = vlanID01;
                } else {
                    edittext_ssidEnjet = edittext_wifi_ssid1_wds_ap;
                    edittext_passwordEnjet = edittext_wifi_passphrase1_wds_ap;
                    edittext_vlanidEnjet = edittext_wifi_vlan_id1_wds_ap;
                    switch_VLANIsolationEnjet = switch_vlan_isolation1_wds_ap;
                    layout_vlanidEnjet = layout_vlanid1_wds_ap;
                    switch_ssidEnjet = switch_ssid1_wds_ap;

                    edittext_ssid02 = edittext_wifi_ssid2_wds_ap;
                    edittext_password02 = edittext_wifi_passphrase2_wds_ap;
                    edittext_vlanid02 = edittext_wifi_vlan_id2_wds_ap;
                    switch_VLANIsolation02 = switch_vlan_isolation2_wds_ap;
                    layout_vlanid02 = layout_vlanid2_wds_ap;
                    switch_ssid02 = switch_ssid2_wds_ap;

                    // WDS_AP keeps its VLAN IDs in separate fields from access point mode.
                    vlanIDwds0 = vlanID01;
                    vlanIDwds1 = vlanID02;
                }
                break;
            case STA:
            case WDS_STA:
                // Station modes read their single profile from key "-1", index 0. It is a
                // StaModeConfig, not a WifiConfig.
                Object object0 = ssidConfigs.get("-1") == null ? null : ssidConfigs.get("-1").get(0);
                // station profile
                if (object0 != null && object0  instanceof  StaModeConfig) {
                    StaModeConfig staModeConfig = (StaModeConfig) object0;
                    ssid01 = staModeConfig.ssid_name;
                    // This replaces the stored station encryption in the same way as for the
                    // access point SSIDs.
                    if (isNeedChangeSecurityType) {
                        staModeConfig.encryption = NVMUtils.getDefaultSecurity();
                    }
                    staSecurity = staModeConfig.encryption;
                    passPhrase01 = staModeConfig.wpa == null ? null : staModeConfig.wpa.passphrase;
                }
                edittext_ssidEnjet = edittext_wifi_ssid_sta;
                edittext_passwordEnjet = edittext_wifi_passphrase_sta;

                break;
        }

        // Every widget write below is null-guarded because each mode assigns only a subset of the
        // widget variables.
        if (edittext_passwordEnjet != null) {
            edittext_passwordEnjet.setText(passPhrase01 == null ? "" : passPhrase01);
        }
        if (edittext_password02 != null) {
            edittext_password02.setText(passPhrase02 == null ? "" : passPhrase02);
        }
        // security01 and security02 are set only in the access point modes, and staSecurity only
        // in the station modes. At most one of the two updateSecurity1 overloads runs.
        if (security01 != null) {
            updateSecurity1(getOpMode(), security01, isEnjet);
        }
        if(staSecurity != null) {
            updateSecurity1(staSecurity);
        }
        if (security02 != null) {
            updateSecurity2(getOpMode(), security02);
        }
        // "--" marks a missing SSID config. With a config present, the ID string is built with +
        // "", so this placeholder is not used.
        if (edittext_vlanidEnjet != null) {
            edittext_vlanidEnjet.setText(vlanID01 == null ? "--" : vlanID01);
        }
        if (edittext_vlanid02 != null) {
            edittext_vlanid02.setText(vlanID02 == null ? "--" : vlanID02);
        }
        if (switch_VLANIsolationEnjet != null) {
            switch_VLANIsolationEnjet.setChecked(vlanIsolation01);
        }
        if (switch_VLANIsolation02 != null) {
            switch_VLANIsolation02.setChecked(vlanIsolation02);
        }
        // The VLAN ID row is shown only while isolation is on.
        if (layout_vlanidEnjet != null) {
            layout_vlanidEnjet.setVisibility(vlanIsolation01 ? View.VISIBLE : View.GONE);
        }
        if (layout_vlanid02 != null) {
            layout_vlanid02.setVisibility(vlanIsolation02 ? View.VISIBLE : View.GONE);
        }
        if (edittext_ssidEnjet != null) {
            edittext_ssidEnjet.setText(ssid01 == null ? "--" : ssid01);
        }
        if (edittext_ssid02 != null) {
            edittext_ssid02.setText(ssid02 == null ? "--" : ssid02);
        }
        // A null Boolean means the mode did not supply the value, so the switch keeps its current
        // state.
        if (switch_ssidEnjet != null && isEnableBandsEnjet != null) {
            switch_ssidEnjet.setChecked(isEnableBandsEnjet);
        }
        if (switch_ssid02 != null && isEnable02 != null) {
            switch_ssid02.setChecked(isEnable02);
        }
        if (switch_guest_network01 != null && isGuestNetwork01 != null) {
            switch_guest_network01.setChecked(isGuestNetwork01);
        }
        if (switch_guest_network02 != null && isGuestNetwork02 != null) {
            switch_guest_network02.setChecked(isGuestNetwork02);
        }
        // Band checkboxes keep their state when no band information was read.
        if (checkbox_24gEnjet != null && isEnable24G01 != null) {
            checkbox_24gEnjet.setChecked(isEnable24G01);
        }
        if (checkbox_5gEnjet != null && isEnable5G01 != null) {
            checkbox_5gEnjet.setChecked(isEnable5G01);
        }
        if (checkbox_5g2Enjet != null && isEnable5G201 != null) {
            checkbox_5g2Enjet.setChecked(isEnable5G201);
        }
        if (checkbox_24g02 != null && isEnable24G02 != null) {
            checkbox_24g02.setChecked(isEnable24G02);
        }
        if (checkbox_5g02 != null && isEnable5G02 != null) {
            checkbox_5g02.setChecked(isEnable5G02);
        }
        if (checkbox_5g202 != null && isEnable5G202 != null) {
            checkbox_5g202.setChecked(isEnable5G202);
        }

    }

}
