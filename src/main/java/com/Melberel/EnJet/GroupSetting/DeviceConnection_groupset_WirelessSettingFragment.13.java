package com.Melberel.EnJet.GroupSetting;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.R;
import com.Melberel.EnJet.View.EndCursorEditText;
import com.Melberel.EnJet.storage.ValidMessage;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;
import connect.gson.StaModeConfig;
import connect.gson.WdsLinkConfig;
import connect.gson.metadata.GsonRules;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class DeviceConnection_groupset_WirelessSettingFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * RadioConfigLayouts reads this fragment's layouts through this static reference, so it must
     * be set before any RadioConfigLayouts is constructed.
     */
    private static DeviceConnection_groupset_WirelessSettingFragment mThis;

    private LinearLayout layout_ap_wrapper_24g;
    private LinearLayout layout_radio_wrapper_24g;
    private LinearLayout layout_ap_time_slot_24g;
    private LinearLayout layout_station_priority_24g;
    private LinearLayout layout_ap_wrapper_5g;
    private LinearLayout layout_radio_wrapper_5g;
    private LinearLayout layout_ap_time_slot_5g;
    private LinearLayout layout_station_priority_5g;
    private LinearLayout layout_ap_wrapper_5g2;
    private LinearLayout layout_radio_wrapper_5g2;
    private LinearLayout layout_ap_time_slot_5g2;
    private LinearLayout layout_station_priority_5g2;

    private EditText edittext_wifi_ssid_sta;
    private TextView textview_wifi_security_sta;
    private EditText edittext_wifi_passphrase_sta;


    private EditText edittext_wds_link_passphrase;
    private TextView textview_wds_link_security;

    private ToggleButton switch_wds_link_mac1;
    private EndCursorEditText edittext_wds_link_mac1;
    private ToggleButton switch_wds_link_mac2;
    private EndCursorEditText edittext_wds_link_mac2;
    private ToggleButton switch_wds_link_mac3;
    private EndCursorEditText edittext_wds_link_mac3;
    private ToggleButton switch_wds_link_mac4;
    private EndCursorEditText edittext_wds_link_mac4;

    /**
     * Reads the station fields from the UI and copies them into staConfig. It returns one message
     * per failed rule, and an empty list means valid. staConfig is written even when messages are
     * returned, so callers must check the list before using it.
     */
    private List<ValidMessage> validateStaConfig(StaModeConfig staConfig)
    {
        List<ValidMessage> validMessages = new ArrayList<>();

        String stationSsid = edittext_wifi_ssid_sta.getText().toString();
        // Length is counted in Java chars, so the allowed range is 1 to 32.
        if (stationSsid.length() < 1 || stationSsid.length() > 32)
        {
            ValidMessage v = new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.SSID_Length_Invalid));
            validMessages.add(v);
        }
        Pattern patternSxmL = AttributeValidator.getPattern(".*", true);
        if (!patternSxmL.matcher(stationSsid).matches())
        {
            ValidMessage v = new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), getString(R.string.SSID)));
            validMessages.add(v);
        }

        String encryption = textview_wifi_security_sta.getText().toString();
        GsonRules.EncryptType2 stationEncryptionType = AttributeValidator.RestEnum.fromDisplayTag(getActivity(), GsonRules.EncryptType2.class, encryption, true);
        if (stationEncryptionType == null)
        {
            ValidMessage v = new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), getString(R.string.Security)));
            validMessages.add(v);
        }

        String passphrase = edittext_wifi_passphrase_sta.getText().toString();
        if (stationEncryptionType == GsonRules.EncryptType2.WPA2_PSK || stationEncryptionType == GsonRules.EncryptType2.WPA_PSK) {
            // Accepts either 8 to 63 ASCII characters or exactly 64 hex digits. For example,
            // "abcdefgh" passes, while a 64-character key with any non-hex character fails.
            // Anything shorter than 8 is caught first by the length check, so it gets the length
            // message instead.
            String specialCharacters = "^[\\x00-\\x7F]{8,63}$|^[0-9a-fA-F]{64}$";
            Pattern patternSC = AttributeValidator.getPattern(specialCharacters, true);
            if (passphrase.length() < 8) {
                ValidMessage v = new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.Password_Length_Invalid));
                validMessages.add(v);
            } else if (!patternSC.matcher(passphrase).matches()) {
                ValidMessage v = new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.Password_Invalid));
                validMessages.add(v);
            }
        }

        staConfig.ssid_name = stationSsid;
        // An unrecognised security label is stored as a null encryption.
        staConfig.encryption = (stationEncryptionType == null) ? null : stationEncryptionType.getTag();
        if(stationEncryptionType == GsonRules.EncryptType2.WPA2_PSK || stationEncryptionType == GsonRules.EncryptType2.WPA_PSK)
        {
            // For non-PSK types the passphrase field is left with whatever value it already held.
            staConfig.wpa.passphrase = passphrase;
        }
        // A null type from an unrecognised security label also takes this branch, because null
        // differs from both DISABLED and WEP.
        if(stationEncryptionType!=GsonRules.EncryptType2.DISABLED && stationEncryptionType!=GsonRules.EncryptType2.WEP)
        {
            // Without a common AP config, the AES tag is used as the auth type.
            staConfig.wpa.auth_type = DeviceConnection_groupset_Activity.getCommonApConfig()==null? GsonRules.AuthType2.AES.getTag() : DeviceConnection_groupset_Activity.getCommonApConfig().auth_type;
        }

        return validMessages;
    }

    private List<ValidMessage> validateWdsLinkConfig(GsonRules.WifiRadioType radio, WdsLinkConfig wdsLinkConfig)
    {
        List<ValidMessage> validMessages = new ArrayList<>();

        String wdsSecurity = textview_wds_link_security.getText().toString();
        GsonRules.WDSLinkSecurityType wdsLinkSecurityType = AttributeValidator.RestEnum.fromTag(GsonRules.WDSLinkSecurityType.class, wdsLinkConfig.security);
        // The displayed label must equal the display text of the security already held in
        // wdsLinkConfig.
        if (!wdsSecurity.equals(wdsLinkSecurityType.getDisplayTag(getContext())))
        {
            ValidMessage v = new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), getString(R.string.Security)));
            validMessages.add(v);
        }

        String wdsPassphrase = edittext_wds_link_passphrase.getText().toString();
        if (wdsLinkSecurityType == GsonRules.WDSLinkSecurityType.CCMP)
        {
            String specialCharacters = "^[\\x00-\\x7F]{8,63}$|^[0-9a-fA-F]{64}$";
            Pattern patternSC = AttributeValidator.getPattern(specialCharacters, true);
            if (wdsPassphrase.length() < 8) {
                ValidMessage v = new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.AES_Passphrase_Length_Invalid));
                validMessages.add(v);
            } else if (wdsPassphrase.startsWith(" ") || wdsPassphrase.endsWith(" ")) {
                ValidMessage v = new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.AES_Passphrase_Space_Invalid));
                validMessages.add(v);
            } else if (!patternSC.matcher(wdsPassphrase).matches()) {
                ValidMessage v = new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.AES_Passphrase_Invalid));
                validMessages.add(v);
            }
        }

        String wds_link_mac1 = edittext_wds_link_mac1.getText().toString();
        String wds_link_mac2 = edittext_wds_link_mac2.getText().toString();
        String wds_link_mac3 = edittext_wds_link_mac3.getText().toString();
        String wds_link_mac4 = edittext_wds_link_mac4.getText().toString();

        // The index passed here is the nawds slot that gets written, 0 to 3.
        ValidMessage v1 = validateMacAddressRule(switch_wds_link_mac1, wds_link_mac1, 0, wdsLinkConfig);
        if(v1!=null){
            validMessages.add(v1);
        }
        ValidMessage v2 = validateMacAddressRule(switch_wds_link_mac2, wds_link_mac2, 1, wdsLinkConfig);
        if(v2!=null){
            validMessages.add(v2);
        }
        ValidMessage v3 = validateMacAddressRule(switch_wds_link_mac3, wds_link_mac3, 2, wdsLinkConfig);
        if(v3!=null){
            validMessages.add(v3);
        }
        ValidMessage v4 = validateMacAddressRule(switch_wds_link_mac4, wds_link_mac4, 3, wdsLinkConfig);
        if(v4!=null){
            validMessages.add(v4);
        }

        // Only the first duplicate pair found is reported, checked in slot order 1 to 4. A slot
        // counts only if its own text is non-empty. Comparison is on the raw text, so
        // "00:11:22:33:44:55" and "00-11-22-33-44-55" are not treated as equal.
        if(!wds_link_mac1.isEmpty() && (wds_link_mac1.equals(wds_link_mac2) || wds_link_mac1.equals(wds_link_mac3) || wds_link_mac1.equals(wds_link_mac4)))
        {
            ValidMessage v = new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.DuplicateMAC), wds_link_mac1));
            validMessages.add(v);
        }
        else if(!wds_link_mac2.isEmpty() && (wds_link_mac2.equals(wds_link_mac3) || wds_link_mac2.equals(wds_link_mac4)))
        {
            ValidMessage v = new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.DuplicateMAC), wds_link_mac2));
            validMessages.add(v);
        }
        else if(!wds_link_mac3.isEmpty() && wds_link_mac3.equals(wds_link_mac4))
        {
            ValidMessage v = new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.DuplicateMAC), wds_link_mac3));
            validMessages.add(v);
        }

        // The passphrase is stored whatever the security type is.
        wdsLinkConfig.passphrase = wdsPassphrase;

        return validMessages;
    }

    /**
     * Checks one peer MAC entry and, if it passes, writes it into nawds[index]. It returns null on
     * success. On an error it returns before writing, so that slot keeps its previous contents.
     */
    private ValidMessage validateMacAddressRule(ToggleButton toggle,String wds_ap_mac_address, int index, WdsLinkConfig wdsLinkConfig)
    {
        if (TextUtils.isEmpty(wds_ap_mac_address))
        {
            // An empty entry is only an error when its switch is on. An empty, unchecked entry is
            // still written, with enable false.
            if(toggle.isChecked())
            {
                // Slots are shown to the user numbered from 1.
                String s = getString(R.string.MAC_Address) + " " + (index + 1);
                return new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Empty_Error), s));
            }
        }
        else
        {
            // Unicast MAC: the second hex digit of the first octet must be even
            Pattern pattern = Pattern.compile("^([0-9A-F][0,2,4,6,8,A,C,E][:-])([0-9A-F]{2}[:-]){4}([0-9A-F]{2})$");
            // Only upper-case hex digits match, because no case flag is given. The separator may
            // be ':' or '-' independently at each position. For example, "02-1A:2B-3C:4D-5E"
            // matches and "01:1A:2B:3C:4D:5E" does not.
            if (!pattern.matcher(wds_ap_mac_address).matches())
            {
                String s = getString(R.string.MAC_Address) + " " + (index + 1);
                return new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Format_Error), s));
            }
        }

        // Any array that is not exactly four slots long is replaced, which drops all of its
        // existing entries.
        if(wdsLinkConfig.nawds==null || wdsLinkConfig.nawds.length!=4){
            wdsLinkConfig.nawds = new WdsLinkConfig.WdsLinkNode[4];
        }

        if(wdsLinkConfig.nawds[index]==null) {
            wdsLinkConfig.nawds[index] = new WdsLinkConfig.WdsLinkNode();
        }
        // The stored address is upper-cased. An empty entry is stored as "".
        wdsLinkConfig.nawds[index].dev_mac_addr = wds_ap_mac_address.toUpperCase();
        wdsLinkConfig.nawds[index].enable = toggle.isChecked();

        return null;
    }

    private void showLoading(boolean isShowDialog) {

    }

    private static class RadioConfigLayouts
    {
        public GsonRules.OpMode radioOpMode;

        public LinearLayout layout_ap_wrapper = null;

        public LinearLayout layout_radio_wrapper = null;
        public LinearLayout layout_ap_time_slot = null;

        public LinearLayout layout_station_priority = null;

        RadioConfigLayouts(GsonRules.OpMode radioOpMode, GsonRules.WifiRadioType radio)
        {
            this.radioOpMode = radioOpMode;
            setRadioLayout(radio);
        }

        /**
         * Any other radio type leaves all four layouts null.
         */
        private void setRadioLayout(GsonRules.WifiRadioType radioType) {
            switch (radioType) {
                case RADIO_24G:
                    this.layout_ap_wrapper = mThis.layout_ap_wrapper_24g;
                    this.layout_radio_wrapper = mThis.layout_radio_wrapper_24g;
                    this.layout_ap_time_slot = mThis.layout_ap_time_slot_24g;
                    this.layout_station_priority = mThis.layout_station_priority_24g;
                    break;
                case RADIO_5G:
                    this.layout_ap_wrapper = mThis.layout_ap_wrapper_5g;
                    this.layout_radio_wrapper = mThis.layout_radio_wrapper_5g;
                    this.layout_ap_time_slot = mThis.layout_ap_time_slot_5g;
                    this.layout_station_priority = mThis.layout_station_priority_5g;
                    break;
                case RADIO_5G2:
                    this.layout_ap_wrapper = mThis.layout_ap_wrapper_5g2;
                    this.layout_radio_wrapper = mThis.layout_radio_wrapper_5g2;
                    this.layout_ap_time_slot = mThis.layout_ap_time_slot_5g2;
                    this.layout_station_priority = mThis.layout_station_priority_5g2;
                    break;
                default:
                    break;
            }
        }
    }
}
