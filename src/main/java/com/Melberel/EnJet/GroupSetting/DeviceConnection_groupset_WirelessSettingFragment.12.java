package com.Melberel.EnJet.GroupSetting;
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
import connect.gson.WifiConfig;
import connect.gson.WifiRadioConfig;
import connect.gson.WifiSecurityConfig;
import connect.gson.metadata.GsonRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Fragment for the group wireless settings. The helpers read its widgets into the config objects
 * they are given and report problems as a list of ValidMessage instead of throwing.
 */
public class DeviceConnection_groupset_WirelessSettingFragment extends Fragment implements View.OnClickListener,  CompoundButton.OnCheckedChangeListener {
    //region View
    private TextView textview_country;
    //region SSID(s)
    //region SSID1
    private ToggleButton switch_ssid1;
    private EditText edittext_ssid1;
    private EditText edittext_password1;
    private TextView textview_wifi_security1;
    private ToggleButton vlan_isolation1;
    private EditText edittext_vlan_id1;
    private CheckBox checkbox_24g_enable1;
    private CheckBox checkbox_5g_enable1;
    private CheckBox checkbox_5g2_enable1;
    //endregion SSID1

    //region SSID2
    private ToggleButton switch_ssid2;
    private EditText edittext_ssid2;
    private EditText edittext_password2;
    private TextView textview_wifi_security2;
    private ToggleButton vlan_isolation2;
    private EditText edittext_vlan_id2;
    private CheckBox checkbox_24g_enable2;
    private CheckBox checkbox_5g_enable2;
    private CheckBox checkbox_5g2_enable2;
    //endregion SSID2

    // region WDS+AP
    private ToggleButton switch_ssid1_wds_ap;
    private EditText edittext_wifi_ssid1_wds_ap;
    private EditText edittext_wifi_passphrase1_wds_ap;
    private TextView textview_wifi_security1_wds_ap;
    private ToggleButton switch_vlan_isolation1_wds_ap;
    private EditText edittext_wifi_vlan_id1_wds_ap;

    private ToggleButton switch_ssid2_wds_ap;
    private EditText edittext_wifi_ssid2_wds_ap;
    private EditText edittext_wifi_passphrase2_wds_ap;
    private TextView textview_wifi_security2_wds_ap;
    private ToggleButton switch_vlan_isolation2_wds_ap;
    private EditText edittext_wifi_vlan_id2_wds_ap;
    // endregion WDS+AP

    // region WDS+STA
    private ToggleButton switch_ssid_enjet;
    private EditText edittext_wifi_ssid_enjet;
    private EditText edittext_wifi_passphrase_enjet;
    private TextView textview_wifi_security_enjet;
    private ToggleButton switch_vlan_isolation_enjet;
    private EditText edittext_wifi_vlan_id_enjet;

    private CheckBox checkbox_24g_enable_enjet;
    private CheckBox checkbox_5g_enable_enjet;
    private CheckBox checkbox_5g2_enable_enjet;
    // endregion WDS+STA
    //endregion SSID(s)

    //region Radio
    //region 2.4G
    private ToggleButton switch_green_mode;
    private TextView textview_channel_24g;
    private TextView textview_channel_ht_24g;
    private TextView textview_transmit_power_24g;
    private TextView textview_ap_time_slot_24g;
    private TextView textview_station_priority_24g;
    //endregion 2.4G

    //region 5G
    private TextView textview_channel_5g;
    private TextView textview_channel_ht_5g;
    private TextView textview_transmit_power_5g;
    private TextView textview_ap_time_slot_5g;
    private TextView textview_station_priority_5g;
    //endregion 5G
    //region 5G-2
    private TextView textview_channel_5g2;
    private TextView textview_channel_ht_5g2;
    private TextView textview_transmit_power_5g2;
    private TextView textview_ap_time_slot_5g2;
    private TextView textview_station_priority_5g2;
    //endregion 5G-2
    //endregion Radio
    //endregion View

    //region field
    //region selectedOpMode
    private GsonRules.OpMode opmode = null;

    //region selectedDistance
    private String distance = null;

    //region enableOnMap
    private Map<GsonRules.WifiRadioType, Boolean> enjetOnMap = new HashMap<GsonRules.WifiRadioType, Boolean>();
    //endregion field

    //region helper
    private List<ValidMessage> validateRadioConfig(GsonRules.WifiRadioType type, WifiRadioConfig radio) {
        // Copies widget values into radio as it goes, so radio is changed even when messages are
        // returned. A null radio gives an empty list.
        List<ValidMessage> validMessages = new ArrayList<>();
        if (radio == null)
            return validMessages;

        //Distance
        if (DeviceConnection_groupset_Activity.getIsOutdoor()) {
            try {
                String s = distance;
                // A null or non-numeric distance throws here and is reported as a range error. An
                // out-of-range number is reported but still stored in radio.distance.
                Integer d = Integer.parseInt(s);
                AttributeValidator.ValidatorRule rule = AttributeValidator.getRule(WifiRadioConfig.class, "distance");
                if (d < rule.min || d > rule.max)
                    validMessages.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.data_invalid_distance_range)));
                radio.distance = d;
            } catch (Exception e) {
                validMessages.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.data_invalid_distance_range)));
            }
        } else
            radio.distance = null;

        //Country
        radio.country = textview_country.getText().toString();

        //OpMode
        radio.opmode = opmode.getTag();

        TextView textview_ap_time_slot;
        TextView textview_station_priority;
        TextView textview_channel, textview_channel_ht, textview_transmit_power;

        // Picks the widgets for the band being validated. The default case leaves every reference
        // null.
        switch (type) {
            case RADIO_24G:
                textview_ap_time_slot = textview_ap_time_slot_24g;
                textview_station_priority = textview_station_priority_24g;
                textview_channel = textview_channel_24g;
                textview_channel_ht = textview_channel_ht_24g;
                textview_transmit_power = textview_transmit_power_24g;
                break;
            case RADIO_5G:
                textview_ap_time_slot = textview_ap_time_slot_5g;
                textview_station_priority = textview_station_priority_5g;
                textview_channel = textview_channel_5g;
                textview_channel_ht = textview_channel_ht_5g;
                textview_transmit_power = textview_transmit_power_5g;
                break;
            case RADIO_5G2:
                textview_ap_time_slot = textview_ap_time_slot_5g2;
                textview_station_priority = textview_station_priority_5g2;
                textview_channel = textview_channel_5g2;
                textview_channel_ht = textview_channel_ht_5g2;
                textview_transmit_power = textview_transmit_power_5g2;
                break;
            default:
                textview_ap_time_slot = null;
                textview_station_priority = null;
                textview_channel = null;
                textview_channel_ht = null;
                textview_transmit_power = null;
                break;
        }

        if (radio.enjet != null) {
            // Map.get gives null when the band has no entry in enjetOnMap.
            radio.enjet_enable = enjetOnMap.get(type);
            if (radio.enjet.AP_role != null) {
                String s = textview_ap_time_slot.getText().toString();
                // The Auto label is sent as 0. Text that does not parse leaves the previous
                // ap_time_slot in place.
                if (s.equals(getString(R.string.Auto)))
                    radio.enjet.AP_role.ap_time_slot = 0;
                else {
                    try {
                        Integer apTimeSlot = Integer.parseInt(s);
                        radio.enjet.AP_role.ap_time_slot = apTimeSlot;
                    } catch (Exception ex) {
                    }
                }
            }
            if (radio.enjet.Station_role != null) {
                String s = textview_station_priority.getText().toString();
                radio.enjet.Station_role.priority = s;
            }
        }

        //green_mode
        boolean gm = switch_green_mode.isChecked();
        // Green mode comes from the single 2.4G switch and is applied to every band.
        radio.green_mode = gm;

        String s;
        //channel
        s = textview_channel.getText().toString();
        // Auto is sent as channel 0 even when the op mode does not support auto channel. In that
        // case an error message is added as well.
        if (s.equals(getString(R.string.Auto))) {
// region Support Auto Channel
            if (!NVMUtils.supportAutoChannel(opmode))
                validMessages.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.Channel_WDS_AP_Invalid)));
// endregion Support Auto Channel
            radio.channel = 0;
        } else {
            try {
                Integer chIdx = Integer.parseInt(s);
                // A label that does not parse leaves the previous channel unchanged.
                radio.channel = chIdx;
            } catch (Exception ex) {
            }
        }

        //ht_mode
        try {
            s = textview_channel_ht.getText().toString();
            // Any failure in the HT conversion, including a null result, is swallowed and the
            // previous ht_mode is kept.
            GsonRules.ChannelHtMode tag = convertStringChannelHT(s);
            radio.ht_mode = tag.getTag();
        } catch (Exception ex) {
        }

        //tx_power
        if (!gm) {
            // Auto transmit power is sent as 0, and text that does not parse keeps the previous
            // value.
            s = textview_transmit_power.getText().toString();
            if (s.equals(getString(R.string.Auto))) {
                radio.tx_power = 0;
            } else {
                try {
                    Integer currentPower = Integer.parseInt(s);
                    radio.tx_power = currentPower;
                } catch (Exception ex) {
                }
            }
        } else {
            // With green mode on, transmit power is cleared instead of read from the view.
            radio.tx_power = null;
        }

        return validMessages;
    }

    /**
     * Returns an empty list when the SSID is already disabled. enjetOn wins over opmode when
     * picking the widget set. Modes other than ACCESS_POINT and WDS_AP return without touching
     * ssid. The opmode parameter hides the field of the same name.
     */
    private List<ValidMessage> validateSsidConfig(GsonRules.OpMode opmode, boolean enjetOn, WifiConfig ssid, boolean isSsid2) {
        List<ValidMessage> validMessages = new ArrayList<>();

        if (!ssid.enable)
            return validMessages;

        ToggleButton switch_ssid;
        EditText edittext_ssid;
        EditText edittext_password;
        TextView textview_wifi_security;
        ToggleButton switch_vlan_isolation;
        EditText edittext_vlan_id;
        CheckBox checkbox_24g_enable;
        CheckBox checkbox_5g_enable;
        CheckBox checkbox_5g2_enable;

        // isAp is true only for the enjet and ACCESS_POINT widget sets. WDS_AP has no band
        // checkboxes, so with isAp false their null references are never read.
        boolean isAp = false;
        if (enjetOn) {
            isAp = true;
            switch_ssid = switch_ssid_enjet;
            edittext_ssid = edittext_wifi_ssid_enjet;
            edittext_password = edittext_wifi_passphrase_enjet;
            textview_wifi_security = textview_wifi_security_enjet;
            switch_vlan_isolation = switch_vlan_isolation_enjet;
            edittext_vlan_id = edittext_wifi_vlan_id_enjet;
            checkbox_24g_enable = checkbox_24g_enable_enjet;
            checkbox_5g_enable = checkbox_5g_enable_enjet;
            checkbox_5g2_enable = checkbox_5g2_enable_enjet;
        } else {
            switch (opmode) {
                case ACCESS_POINT:
                    isAp = true;
                    if (isSsid2) {
                        switch_ssid = switch_ssid2;
                        edittext_ssid = edittext_ssid2;
                        edittext_password = edittext_password2;
                        textview_wifi_security = textview_wifi_security2;
                        switch_vlan_isolation = vlan_isolation2;
                        edittext_vlan_id = edittext_vlan_id2;
                        checkbox_24g_enable = checkbox_24g_enable2;
                        checkbox_5g_enable = checkbox_5g_enable2;
                        checkbox_5g2_enable = checkbox_5g2_enable2;
                    } else {
                        switch_ssid = switch_ssid1;
                        edittext_ssid = edittext_ssid1;
                        edittext_password = edittext_password1;
                        textview_wifi_security = textview_wifi_security1;
                        switch_vlan_isolation = vlan_isolation1;
                        edittext_vlan_id = edittext_vlan_id1;
                        checkbox_24g_enable = checkbox_24g_enable1;
                        checkbox_5g_enable = checkbox_5g_enable1;
                        checkbox_5g2_enable = checkbox_5g2_enable1;
                    }
                    break;

                case WDS_AP:
                    if (isSsid2) {
                        switch_ssid = switch_ssid2_wds_ap;
                        edittext_ssid = edittext_wifi_ssid2_wds_ap;
                        edittext_password = edittext_wifi_passphrase2_wds_ap;
                        textview_wifi_security = textview_wifi_security2_wds_ap;
                        switch_vlan_isolation = switch_vlan_isolation2_wds_ap;
                        edittext_vlan_id = edittext_wifi_vlan_id2_wds_ap;
                        checkbox_24g_enable = null;
                        checkbox_5g_enable = null;
                        checkbox_5g2_enable = null;
                    } else {
                        switch_ssid = switch_ssid1_wds_ap;
                        edittext_ssid = edittext_wifi_ssid1_wds_ap;
                        edittext_password = edittext_wifi_passphrase1_wds_ap;
                        textview_wifi_security = textview_wifi_security1_wds_ap;
                        switch_vlan_isolation = switch_vlan_isolation1_wds_ap;
                        edittext_vlan_id = edittext_wifi_vlan_id1_wds_ap;
                        checkbox_24g_enable = null;
                        checkbox_5g_enable = null;
                        checkbox_5g2_enable = null;
                    }
                    break;
                default:
                    return validMessages;
            }
        }

        // For AP sets an empty band string means no band was chosen, and the SSID is then switched
        // off in the else branch below.
        String enable_bands = "";
        if (isAp) {
            // With enjet on, a checked box counts even if disabled. Otherwise a disabled checkbox
            // counts as unchecked.
            enable_bands = NVMUtils.setEnableBands(
                    enjetOn ? checkbox_24g_enable.isChecked() : checkbox_24g_enable.isEnabled() && checkbox_24g_enable.isChecked(),
                    enjetOn ? checkbox_5g_enable.isChecked() : checkbox_5g_enable.isEnabled() && checkbox_5g_enable.isChecked(),
                    enjetOn ? checkbox_5g2_enable.isChecked() : checkbox_5g2_enable.isEnabled() && checkbox_5g2_enable.isChecked()
            );
        }

        //SSID ON
        if (switch_ssid.isChecked()
                && (!isAp || !enable_bands.isEmpty())
        ) {
            //SSID Name
            String ssid_name = edittext_ssid.getText().toString();

            // String.length counts UTF-16 units, so the 1 to 32 limit is in characters, not bytes.
            if (ssid_name.length() < 1 || ssid_name.length() > 32)
                validMessages.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.SSID_Length_Invalid)));

            Pattern ssidRegx = AttributeValidator.getPattern(".*", true);
            if (!ssidRegx.matcher(ssid_name).matches())
                validMessages.add(new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), getString(R.string.SSID))));

            //Security
            String password = null;
            GsonRules.EncryptType encrypt = null;
            if (ssid.wireless_security != null) {
                String s = textview_wifi_security.getText().toString();
                // The security label is turned back into an enum from its display text. The second
                // lookup matches the WPA2_PSK label directly when the general lookup returns null.
                encrypt = (GsonRules.EncryptType) AttributeValidator.RestEnum.fromDisplayTag(getActivity(), GsonRules.EncryptType.class, s, true);
                if (encrypt == null) {
                    if (s.equals(GsonRules.EncryptType.WPA2_PSK.getDisplayTag(getContext(), true)))
                        encrypt = GsonRules.EncryptType.WPA2_PSK;
                }
                if (encrypt == null) {
                    validMessages.add(new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), getString(R.string.Security))));
                }
                password = edittext_password.getText().toString();

                //region AttributeValidator Check
                if (encrypt == GsonRules.EncryptType.WPA2_PSK) {
                    // Accepts 8 to 63 ASCII characters or exactly 64 hex digits. The length test
                    // runs first, so a 7 character password gets only the length message. A 64
                    // character value with a non-hex letter such as 'g' fails both alternatives
                    // and gets Password_Invalid.
                    String inputRule = "^[\\x00-\\x7F]{8,63}$|^[0-9a-fA-F]{64}$";
                    Pattern regx = AttributeValidator.getPattern(inputRule, true);
                    if (password.length() < 8) {
                        String msg = getString(R.string.Password_Length_Invalid);
                        validMessages.add(new ValidMessage(getString(R.string.DataInvalidMessage), msg));
                    }else
                    if (!regx.matcher(password).matches()) {
                        String msg = getString(R.string.Password_Invalid);
                        validMessages.add(new ValidMessage(getString(R.string.DataInvalidMessage), msg));
                    }
                }
                //endregion AttributeValidator Check
            }

            //VlanIsolation
            ssid.vlan_isolation = switch_vlan_isolation.isChecked();

            //VlanID
            String s = edittext_vlan_id.getText().toString();
            // Text that is not a number leaves the VLAN ID at 0. The range rule applies only when
            // isolation is on, but the value is stored either way.
            Integer v = 0;
            try {
                v = Integer.parseInt(s);
            } catch (Exception ex) {
            }

            //region AttributeValidator Check
            if (ssid.vlan_isolation) {
                AttributeValidator.ValidatorRule rule = AttributeValidator.getRule(WifiConfig.class, "vlan_id");
                if (v < rule.min || v > rule.max)
                    validMessages.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.VLan_ID_Invalid)));
            }
            //endregion AttributeValidator Check

            //Apply SSID config
            ssid.vlan_id = v;
            ssid.ssid_name = ssid_name;
            if (isAp) {
                ssid.enable_bands = enable_bands;
            }
            if (ssid.wireless_security != null) {
                // If no encryption was recognised, null is stored as the encryption tag.
                ssid.wireless_security.encryption = encrypt == null ? null : encrypt.getTag();
                if (encrypt == GsonRules.EncryptType.WPA2_PSK
                        || encrypt == GsonRules.EncryptType.WPA2WPA3_PSK) {
                    // The PSK block is created on demand and receives the typed passphrase for
                    // both WPA2_PSK and WPA2WPA3_PSK.
                    if (ssid.wireless_security.wpa == null)
                        ssid.wireless_security.wpa = new WifiSecurityConfig.PskConfig();
                    ssid.wireless_security.wpa.passphrase = password;
                } else if (encrypt == GsonRules.EncryptType.DISABLED
                        || encrypt == GsonRules.EncryptType.OWE) {
                    // Only DISABLED and OWE drop the PSK block. Other types keep whatever wpa
                    // block was already there.
                    ssid.wireless_security.wpa = null;
                }
                // key_interval is set for every type except DISABLED, including when encrypt is
                // null.
                if (encrypt != GsonRules.EncryptType.DISABLED)
                    ssid.wireless_security.key_interval = 3600;
            }
        } else {
            // A switched-off SSID, or an AP SSID with no band, is stored as disabled with its
            // bands cleared, and nothing is validated.
            ssid.enable = false;
            if (isAp) {
                ssid.enable_bands = null;
            }
        }

        return validMessages;
    }
    //endregion helper
}
