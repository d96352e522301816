package com.Melberel.EnJet.Dashboard.Configurations;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.fragment.app.Fragment;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.storage.ValidMessage;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;
import connect.gson.StaModeConfig;
import connect.gson.WifiConfig;
import connect.gson.WifiRadioConfig;
import connect.gson.WifiSecurityConfig;
import connect.gson.metadata.GsonRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class Tab_DeviceDashboard_config_Wireless extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private EditText edittext_ssid1, edittext_password1, edittext_ssid2, edittext_password2;
    private EditText edittext_vlan_id1, edittext_vlan_id2;
    private ToggleButton switch_ssid1, switch_ssid2;
    private ToggleButton vlan_isolation1, vlan_isolation2;
    private CheckBox checkbox_24g_enable1, checkbox_24g_enable2;
    private CheckBox checkbox_5g_enable1, checkbox_5g_enable2;
    private CheckBox checkbox_5g2_enable1, checkbox_5g2_enable2;
    /**Green Mode**/
    private ToggleButton switch_green_mode;
    /**Enjet**/
    private ToggleButton switch_enjet_24g, switch_enjet_5g, switch_enjet_5g2, switch_ssid_enjet, switch_vlan_isolation_enjet;
    private EditText edittext_wifi_ssid_enjet, edittext_wifi_passphrase_enjet, edittext_wifi_vlan_id_enjet;
    private CheckBox checkbox_24g_enable_enjet, checkbox_5g_enable_enjet, checkbox_5g2_enable_enjet;
    /**WDS AP**/
    private ToggleButton switch_ssid1_wds_ap, switch_ssid2_wds_ap;
    private ToggleButton switch_vlan_isolation1_wds_ap, switch_vlan_isolation2_wds_ap;
    private EditText edittext_wifi_ssid1_wds_ap, edittext_wifi_ssid2_wds_ap;
    private EditText edittext_wifi_passphrase1_wds_ap, edittext_wifi_passphrase2_wds_ap;
    private EditText edittext_wifi_vlan_id1_wds_ap, edittext_wifi_vlan_id2_wds_ap;
    private TextView textview_wifi_security1_wds_ap, textview_wifi_security2_wds_ap;

    private TextView textview_country;
    private TextView textview_wifi_security1, textview_wifi_security2;
    private TextView textview_wifi_security_enjet;
    private TextView textview_ap_time_slot_24g;
    private TextView textview_ap_time_slot_5g;
    private TextView textview_ap_time_slot_5g2;
    private TextView textview_station_priority_24g;
    private TextView textview_station_priority_5g;
    private TextView textview_station_priority_5g2;
    private TextView textview_channel_24g;
    private TextView textview_channel_5g;
    private TextView textview_channel_5g2;
    private TextView textview_channel_ht_24g;
    private TextView textview_channel_ht_5g;
    private TextView textview_channel_ht_5g2;
    private TextView textview_transmit_power_24g;
    private TextView textview_transmit_power_5g;
    private TextView textview_transmit_power_5g2;

    private boolean isOutdoor;
    /**
     * Keyed by op-mode API type, then by SSID id: "1" and "2" for AP SSIDs, "-1" for the station
     * config.
     */
    private Map<GsonRules.OpModeApiType, Map<String, Object>> ssidConfigs = null;
    private Map<GsonRules.WifiRadioType, GsonRules.OpMode> opmodeMap = new HashMap<>();
    private String distance = null;
    private boolean supportWpa3 = false;
    private boolean hasSTA_AP = false;
    private boolean hasWDS_STA_AP = false;

    /**
     * Copies the radio widgets into radioConfig and returns the validation messages. radioConfig
     * is written even when messages are returned. A null config yields an empty list.
     */
    private List<ValidMessage> validateRadioConfig(GsonRules.WifiRadioType radio, WifiRadioConfig radioConfig) {


        List<ValidMessage> messages = new ArrayList<>();

        if (radioConfig == null)
            return messages;


        String distance = this.distance;
        // A distance that fails to parse keeps -1 and is range-checked like any other value.
        Integer dis = -1;


        try {
            dis = Integer.parseInt(distance);
        } catch (Exception e) {
            // ignore this error
        }
        AttributeValidator.ValidatorRule rule = AttributeValidator.getRule(WifiRadioConfig.class, "distance");
        // The range check runs for every radio, although the distance is only sent when isOutdoor
        // is set.
        if (dis < rule.min || dis > rule.max) {
            messages.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.data_invalid_distance_range)));
        }

        radioConfig.country = textview_country.getText().toString();

        radioConfig.opmode = convertOpModeToP2pTag(radio, opmodeMap.get(radio)).getTag();
        radioConfig.distance = isOutdoor ? dis : null;
        radioConfig.enjet_enable = getCurRadioEnjetStatus(radio);

        TextView textview_ap_time_slot = null;
        TextView textview_station = null;
        TextView textview_channel = null;
        TextView textview_channel_ht = null;
        TextView textview_transmit_power = null;

        switch (radio) {
            case RADIO_24G:
                textview_ap_time_slot = textview_ap_time_slot_24g;
                textview_station = textview_station_priority_24g;
                textview_channel = textview_channel_24g;
                textview_channel_ht = textview_channel_ht_24g;
                textview_transmit_power = textview_transmit_power_24g;

                break;
            case RADIO_5G:
                textview_ap_time_slot = textview_ap_time_slot_5g;
                textview_station = textview_station_priority_5g;
                textview_channel = textview_channel_5g;
                textview_channel_ht = textview_channel_ht_5g;
                textview_transmit_power = textview_transmit_power_5g;

                break;
            case RADIO_5G2:
                textview_ap_time_slot = textview_ap_time_slot_5g2;
                textview_station = textview_station_priority_5g2;
                textview_channel = textview_channel_5g2;
                textview_channel_ht = textview_channel_ht_5g2;
                textview_transmit_power = textview_transmit_power_5g2;
                break;


        }

        // Enjet role fields are written only when the radio's enjet switch is on and the config
        // carries an enjet block.
        if (radioConfig.enjet_enable && radioConfig.enjet != null) {
            if (radioConfig.enjet.AP_role != null) {
                String value = textview_ap_time_slot.getText().toString();
                // The Auto label maps to time slot 0. An unparsable value leaves the previous slot
                // in place.
                if (value.equals(getString(R.string.Auto))) {
                    radioConfig.enjet.AP_role.ap_time_slot = 0;
                } else {
                    try {
                        Integer id = Integer.parseInt(value);
                        radioConfig.enjet.AP_role.ap_time_slot = id;
                    } catch (Exception e) {
                        // ignore this error
                    }
                }
            }

            if (radioConfig.enjet.Station_role != null){
                String value = textview_station.getText().toString();
                radioConfig.enjet.Station_role.priority = value;
            }
        }

        boolean enableGreenMode = switch_green_mode.isChecked();
        radioConfig.green_mode = enableGreenMode;

        String channel = textview_channel.getText().toString();
        // Auto is stored as channel 0 even when the op mode cannot use it. The error message is
        // the only signal.
        if (channel.equals(getString(R.string.Auto))) {
            if (!NVMUtils.supportAutoChannel(opmodeMap.get(radio))) {
                messages.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.Channel_WDS_AP_Invalid)));
            }

            radioConfig.channel = 0;
        } else {
            try {
                radioConfig.channel = Integer.parseInt(channel);
            } catch (Exception e) {
                // ignore this catch
            }
        }

        try {
            // An unrecognised HT label leaves ht_mode unchanged.
            GsonRules.ChannelHtMode channelHt = convertStringChannelHT(textview_channel_ht.getText().toString());
            radioConfig.ht_mode = channelHt.getTag();
        } catch (Exception e) {
            // ignore this catch
        }

        // Green mode clears tx_power to null. Otherwise Auto maps to 0, and an unparsable value
        // keeps the old power.
        if (!enableGreenMode) {
            String txPower = textview_transmit_power.getText().toString();
            if (txPower.equals(getString(R.string.Auto))) {
                radioConfig.tx_power = 0;
            } else {
                try {
                    radioConfig.tx_power = Integer.parseInt(txPower);
                } catch (Exception e) {
                }
            }
        } else {
            radioConfig.tx_power = null;
        }

        return messages;
    }


    /** returns false for a radio type without an enjet switch **/
    public boolean getRadioOfEnjetStatus(GsonRules.WifiRadioType radio) {
        switch (radio) {
            case RADIO_24G:
                return switch_enjet_24g.isChecked();
            case RADIO_5G:
                return switch_enjet_5g.isChecked();
            case RADIO_5G2:
                return switch_enjet_5g2.isChecked();
            default:
                return false;
        }
    }

    /**
     * Validates the SSID or station config of every radio in opmodeMap and returns all messages
     * together. An empty list means everything passed.
     */
    public List<ValidMessage> getSsidConfigValidateResult() {

        boolean hasAP = false;
        List<ValidMessage> messages = new ArrayList<>();

        // ssidConfigs is keyed by API type, so every ACCESS_POINT radio shares the same entries.
        // Only the first one is validated, so messages are not duplicated. HashMap order decides
        // which radio that is.
        for (Map.Entry<GsonRules.WifiRadioType, GsonRules.OpMode> entry : opmodeMap.entrySet()) {
            GsonRules.WifiRadioType radio = entry.getKey();
            GsonRules.OpMode opmode = entry.getValue();
            boolean isEnjetOn = getRadioOfEnjetStatus(radio);
            GsonRules.OpModeApiType type = NVMUtils.transferToOpModeApiType(opmode, radio, isEnjetOn);

            if (type == GsonRules.OpModeApiType.ACCESS_POINT) {
                if (!hasAP)
                    hasAP = true;
                else // just add single access point mode
                    continue;
            }

            // With enjet on, only SSID "1" is checked, against the enjet widgets (position 1).
            // Otherwise SSIDs "1" and "2" use their normal widgets.
            switch (opmode) {
                case ACCESS_POINT:
                case WDS_AP:
                    if (isEnjetOn)
                        messages.addAll(getValidateSsidConfigData(type, "1", 1, WifiConfig.class));
                    else {
                    messages.addAll(getValidateSsidConfigData(type, "1", 0, WifiConfig.class));
                    messages.addAll(getValidateSsidConfigData(type, "2", 0, WifiConfig.class));
                    }
                    break;
                // All station-like modes fall through to the single "-1" StaModeConfig entry.
                case STA:
                case STA_AP:
                case WDS_STA:

                case P2P_STA_AP:
                    messages.addAll(getValidateSsidConfigData(type, "-1", 0, StaModeConfig.class));
            }
        }

        if (messages.isEmpty()) {

        }


        return messages;
    }

    /**
     * Position 1 selects the enjet widgets. A missing entry gives no messages. An entry whose
     * runtime class is not assignable from Class gives an op-mode error.
     */
    private List<ValidMessage> getValidateSsidConfigData(GsonRules.OpModeApiType mode, String ssidID, int Position, Class Class) {
        Object data = null;

        if (ssidConfigs == null || ssidConfigs.get(mode) == null || ssidConfigs.get(mode).get(ssidID) == null) {
            return new ArrayList<>();
        } else {
            data = ssidConfigs.get(mode).get(ssidID);
        }

        if (data == null) {
            return new ArrayList<>();
        } else {
            List<ValidMessage> messages = new ArrayList<>();
            if (data instanceof WifiConfig && data.getClass().isAssignableFrom(Class)) {
                messages.addAll(validateSsidConfig(mode, (WifiConfig) data, ssidID, (Position == 1)));
            } else if (data instanceof StaModeConfig && data.getClass().isAssignableFrom(Class)) {
                messages.addAll(validateStaConfig((StaModeConfig) data));
            } else {
                messages.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.data_invalid_opmode_error)));
            }
            
            return messages;
        }
    }

    /**
     * Picks the widget set for this SSID, validates it and writes it into ssidConfig. An unknown
     * ssidID or op mode returns an empty list and leaves ssidConfig untouched.
     */
    private List<ValidMessage> validateSsidConfig(GsonRules.OpModeApiType opMode, WifiConfig ssidConfig, String ssidID, boolean isEnjetOn) {
        ToggleButton switch_ssid;
        EditText edittext_password;
        EditText edittext_ssid;
        EditText edittext_vlan_id;
        TextView textview_wifi_security;
        ToggleButton switch_vlan_isolation;

        CheckBox checkbox_24g_enable;
        CheckBox checkbox_5g_enable;
        CheckBox checkbox_5g2_enable;

        // band checkboxes exist only for the enjet and access point SSIDs
        boolean p2pSSID = false;

        if (isEnjetOn) {
            switch_ssid = switch_ssid_enjet;
            edittext_ssid = edittext_wifi_ssid_enjet;
            edittext_password = edittext_wifi_passphrase_enjet;
            textview_wifi_security = textview_wifi_security_enjet;
            switch_vlan_isolation = switch_vlan_isolation_enjet;
            edittext_vlan_id = edittext_wifi_vlan_id_enjet;
            checkbox_24g_enable = checkbox_24g_enable_enjet;
            checkbox_5g_enable = checkbox_5g_enable_enjet;
            checkbox_5g2_enable = checkbox_5g2_enable_enjet;
            p2pSSID = true;
        } else if (opMode ==  GsonRules.OpModeApiType.ACCESS_POINT){
            switch (ssidID) {
                case "1":
                    switch_ssid = switch_ssid1;
                    edittext_ssid = edittext_ssid1;
                    edittext_password = edittext_password1;
                    textview_wifi_security = textview_wifi_security1;
                    switch_vlan_isolation = vlan_isolation1;
                    edittext_vlan_id = edittext_vlan_id1;
                    checkbox_24g_enable = checkbox_24g_enable1;
                    checkbox_5g_enable = checkbox_5g_enable1;
                    checkbox_5g2_enable = checkbox_5g2_enable1;
                    p2pSSID = true;

                    break;
                case "2":
                    switch_ssid = switch_ssid2;
                    edittext_ssid = edittext_ssid2;
                    edittext_password = edittext_password2;
                    textview_wifi_security = textview_wifi_security2;
                    switch_vlan_isolation = vlan_isolation2;
                    edittext_vlan_id = edittext_vlan_id2;
                    checkbox_24g_enable = checkbox_24g_enable2;
                    checkbox_5g_enable = checkbox_5g_enable2;
                    checkbox_5g2_enable = checkbox_5g2_enable2;
                    p2pSSID = true;

                    break;
                default:
                    return new ArrayList<>();
            }
        } else if (getResources().getString(R.string.wds_ap).equals(opMode.getDisplayTag(getContext()))) {
            switch (ssidID) {
                case "1":
                    switch_ssid = switch_ssid1_wds_ap;
                    edittext_ssid = edittext_wifi_ssid1_wds_ap;
                    edittext_password = edittext_wifi_passphrase1_wds_ap;
                    textview_wifi_security = textview_wifi_security1_wds_ap;
                    switch_vlan_isolation = switch_vlan_isolation1_wds_ap;
                    edittext_vlan_id = edittext_wifi_vlan_id1_wds_ap;
                    break;
                case "2":
                    switch_ssid = switch_ssid2_wds_ap;
                    edittext_ssid = edittext_wifi_ssid2_wds_ap;
                    edittext_password = edittext_wifi_passphrase2_wds_ap;
                    textview_wifi_security = textview_wifi_security2_wds_ap;
                    switch_vlan_isolation = switch_vlan_isolation2_wds_ap;
                    edittext_vlan_id = edittext_wifi_vlan_id2_wds_ap;
                    break;
                default:
                    return new ArrayList<>();
            }
            // WDS AP SSIDs have no band checkboxes, so enable_bands is neither computed nor
            // written for them.
            p2pSSID = false;
            checkbox_24g_enable = null;
            checkbox_5g_enable = null;
            checkbox_5g2_enable = null;

        } else {
            return new ArrayList<>();
        }

        List<ValidMessage> messages = new ArrayList<>();
        String enableBands = "";
        if (p2pSSID) {

            // For enjet, only the checked state counts. Otherwise a disabled checkbox counts as
            // unchecked even if it is ticked.
            enableBands = NVMUtils.setEnableBands(isEnjetOn ? checkbox_24g_enable.isChecked() : checkbox_24g_enable.isEnabled()  && checkbox_24g_enable.isChecked(),
                                                  isEnjetOn ? checkbox_5g_enable.isChecked()  : checkbox_5g_enable.isEnabled()   && checkbox_5g_enable.isChecked(),
                                                  isEnjetOn ? checkbox_5g2_enable.isChecked() : checkbox_5g2_enable.isEnabled() && checkbox_5g2_enable.isChecked());

        }

        // An SSID whose switch is off, or with no band left selected, is only marked disabled.
        // None of its other fields are validated or written.
        if (!switch_ssid.isChecked() || (p2pSSID && enableBands.isEmpty())) {
            ssidConfig.enable = false;
            if (p2pSSID)ssidConfig.enable_bands = null;

        } else {

            String ssidName = edittext_ssid.getText().toString();
            // String.length counts UTF-16 units, so the 1 to 32 limit is in chars, not bytes.
            if (ssidName.length() < 1 || ssidName.length() > 32) {
                messages.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.SSID_Length_Invalid)));
            }
            if (!AttributeValidator.getPattern(".*", true).matcher(ssidName).matches()) {
                messages.add(new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), getString(R.string.SSID))));
            }


            String securityTag = textview_wifi_security.getText().toString();
            GsonRules.EncryptType type = null;
            String passwd = null;
            // When a STA_AP or WDS_STA_AP radio exists, a WEP selection drops wireless_security.
            // Security validation and security writes are then skipped. This compares against the
            // tag, not the display text.
            if ((hasSTA_AP || hasWDS_STA_AP) && securityTag.equals(GsonRules.EncryptType.WEP.getTag())) {
                ssidConfig.wireless_security = null;
            }
            if (ssidConfig.wireless_security != null) {
                type = ((GsonRules.EncryptType) AttributeValidator.RestEnum.fromDisplayTag(getActivity(), GsonRules.EncryptType.class, securityTag, false));
                // With WPA3 support, WPA2_PSK shows a different label, so that label is matched
                // separately.
                if (type == null && supportWpa3 && securityTag.equals(GsonRules.EncryptType.WPA2_PSK.getDisplayTag(getContext(), true)))
                    type = GsonRules.EncryptType.WPA2_PSK;
                if (type == null) {
                    messages.add(new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), getString(R.string.Security))));
                }

                passwd = edittext_password.getText().toString();
                if (type == GsonRules.EncryptType.WPA2_PSK || type == GsonRules.EncryptType.WPA2WPA3_PSK) {
                    // Accepts 8 to 63 ASCII chars, or exactly 64 hex digits. For example, 64 chars
                    // containing a 'g' match neither and give Password_Invalid. Under 8 chars
                    // gives the length message instead.
                    Pattern PASS_PATTERN = AttributeValidator.getPattern("^[\\x00-\\x7F]{8,63}$|^[0-9a-fA-F]{64}$", true);
                    if (passwd.length() < 8) {
                        messages.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.Password_Length_Invalid)));
                    } else if (!PASS_PATTERN.matcher(passwd).matches())
                        messages.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.Password_Invalid)));
                }
            }

            ssidConfig.vlan_isolation = switch_vlan_isolation.isChecked();

            // An unparsable VLAN id becomes 0. It is range-checked only when isolation is on, but
            // written either way.
            Integer vid = 0;
            String vid_str = edittext_vlan_id.getText().toString();

            try {
                vid = Integer.parseInt(vid_str);
            } catch (Exception e) {
                // ignore this error
            }

            if (ssidConfig.vlan_isolation) {
                AttributeValidator.ValidatorRule rule = AttributeValidator.getRule(WifiConfig.class, "vlan_id");
                if (vid < rule.min || vid > rule.max) {
                    messages.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.VLan_ID_Invalid)));
                }
            }

            ssidConfig.vlan_id = vid;
            ssidConfig.ssid_name = ssidName;
            if (p2pSSID)ssidConfig.enable_bands = enableBands;
                if (ssidConfig.wireless_security != null) {
                    // An unresolved security type is written as an empty encryption string.
                    ssidConfig.wireless_security.encryption = type != null ? type.getTag() : "";
                    if (type == GsonRules.EncryptType.WPA2_PSK || type == GsonRules.EncryptType.WPA2WPA3_PSK) {
                        if (ssidConfig.wireless_security.wpa == null)
                            ssidConfig.wireless_security.wpa = new WifiSecurityConfig.PskConfig();
                        ssidConfig.wireless_security.wpa.passphrase = passwd;
                    } else if (type == GsonRules.EncryptType.DISABLED || type == GsonRules.EncryptType.OWE) {
                        ssidConfig.wireless_security.wpa = null;
                    }

                    // Every type except DISABLED gets key_interval 3600, including an unresolved
                    // null type.
                    if (type != GsonRules.EncryptType.DISABLED) {
                        ssidConfig.wireless_security.key_interval = 3600;
                    }

            }
        }

        return messages;
    }

}
