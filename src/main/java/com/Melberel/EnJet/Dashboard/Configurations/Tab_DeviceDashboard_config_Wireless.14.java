package com.Melberel.EnJet.Dashboard.Configurations;

import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.fragment.app.Fragment;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.View.EndCursorEditText;
import com.Melberel.EnJet.storage.DeviceBackup_Info;
import com.Melberel.EnJet.storage.ValidMessage;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;
import connect.gson.StaModeConfig;
import connect.gson.WdsLinkConfig;
import connect.gson.metadata.GsonRules;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class Tab_DeviceDashboard_config_Wireless extends Fragment implements View.OnClickListener,CompoundButton.OnCheckedChangeListener {

    private EditText edittext_wifi_ssid_sta;                                //ssid for client
    private EditText edittext_wifi_passphrase_sta;

    private TextView textview_wifi_security_sta;
    private GsonRules.AuthType2 staAuthType =null;
    private boolean supportWpa3 =false;

    private EndCursorEditText edittext_wds_link_mac1;
    private EndCursorEditText edittext_wds_link_mac2;
    private EndCursorEditText edittext_wds_link_mac3;
    private EndCursorEditText edittext_wds_link_mac4;
    private ToggleButton switch_wds_link_mac1;
    private ToggleButton switch_wds_link_mac2;
    private ToggleButton switch_wds_link_mac3;
    private ToggleButton switch_wds_link_mac4;

    private TextView textview_wds_link_security;
    private EditText edittext_wds_link_passphrase;

    private List<ValidMessage> validateStaConfig(StaModeConfig staConfig) {
        List<ValidMessage> validMessages = new ArrayList<>();
        //check ssid
        String ssid = edittext_wifi_ssid_sta.getText().toString();
        if(ssid.length()<1|| ssid.length()>32 )
            validMessages.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.SSID_Length_Invalid)));
        Pattern ssidPattern = AttributeValidator.getPattern(".*", true);
        if(!ssidPattern.matcher(ssid).matches()) {
            validMessages.add(new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), getString(R.string.SSID))));
        }
        String securityStr = textview_wifi_security_sta.getText().toString();
        GsonRules.EncryptType2 encryption = (GsonRules.EncryptType2) AttributeValidator.RestEnum.fromDisplayTag(getActivity(), GsonRules.EncryptType2.class,securityStr,true);
        if(encryption == null ){
            // The label is tried again against the WPA2-PSK display tag, so it still maps to
            // WPA2_PSK when WPA3 is supported.
            if(supportWpa3 && securityStr.equals(GsonRules.EncryptType2.WPA2_PSK.getDisplayTag(getContext(), true)))
                encryption=GsonRules.EncryptType2.WPA2_PSK;
        }

        if(encryption == null){
            validMessages.add(new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), getString(R.string.Security))));
        }
        //check passphrase
        String psk = edittext_wifi_passphrase_sta.getText().toString();
        if( encryption == GsonRules.EncryptType2.WPA2_PSK || encryption == GsonRules.EncryptType2.WPA_PSK ) {
            String RegEx = "^[\\x00-\\x7F]{8,63}$|^[0-9a-fA-F]{64}$";
            Pattern pskPattern = AttributeValidator.getPattern(RegEx, true);
            // Length is checked before the pattern so that short keys get the length message. The
            // pattern takes 8 to 63 ASCII characters or exactly 64 hex digits. A 65-character key
            // gets Password_Invalid.
            if (psk.length()<8) {
                validMessages.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.Password_Length_Invalid)));

            }else if (!pskPattern.matcher(psk).matches()) {
                validMessages.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.Password_Invalid)));
            }
        }
        //config
        staConfig.ssid_name = ssid;
        // An unresolved security writes an empty tag, even though an error was already added.
        staConfig.encryption = (encryption!=null)?encryption.getTag():"";
        if(encryption == GsonRules.EncryptType2.WPA2_PSK || encryption == GsonRules.EncryptType2.WPA_PSK) {
            staConfig.wpa.passphrase = psk;
        }

        //set auth type when enable PSK security, AES if none is chosen
        if(encryption != GsonRules.EncryptType2.DISABLED && encryption != GsonRules.EncryptType2.WEP){
            GsonRules.AuthType2 authType = (staAuthType == null) ? GsonRules.AuthType2.AES : staAuthType;
            staConfig.wpa.auth_type = authType.getTag();
        }

        return validMessages;
    }

    public List<ValidMessage> getWdsLinkConfigValidateResult() {
        List<ValidMessage> validMessages = new ArrayList<>();
        // WDS_AP takes precedence, and WDS_BRIDGE is used only when no radio is in WDS_AP. With
        // neither, the list returned is empty.
        GsonRules.WifiRadioType radio_type = getOpmodeRadioType(GsonRules.OpMode.WDS_AP);
        boolean isWdsBridge = false;
        if(radio_type == null){
            radio_type =getOpmodeRadioType(GsonRules.OpMode.WDS_BRIDGE);
            if(radio_type != null)
                isWdsBridge = true;
        }
        if(radio_type == null)
            return validMessages;
        GsonRules.OpMode target_opmode = isWdsBridge ? GsonRules.OpMode.WDS_BRIDGE : GsonRules.OpMode.WDS_AP;
        WdsLinkConfig wdsConfig = getEditedWdsLinkConfig(target_opmode , radio_type);
        if(wdsConfig == null)
            return validMessages;
        //skip WDS link validation when editing WDS_AP while the device is currently in WDS_AP mode
        if( !(!isWdsBridge && getCurEnjtOnOpMode() == GsonRules.OpMode.WDS_AP) ){
            validMessages.addAll(validateWdsLinkConfig(isWdsBridge, wdsConfig));
        }
        validMessages.isEmpty();
        return validMessages;
    }

    private List<ValidMessage> validateWdsLinkConfig(boolean isWdsBridge, WdsLinkConfig config) {
        List<ValidMessage> validMessages = new ArrayList<>();
        //check security
        String securityStr = textview_wds_link_security.getText().toString();
        GsonRules.WDSLinkSecurityType encryption = (GsonRules.WDSLinkSecurityType) AttributeValidator.RestEnum.fromTag(GsonRules.WDSLinkSecurityType.class, config.security);
        // The shown label must match the display tag of the security already stored in config. The
        // label never changes config.security.
        if(!securityStr.equals(encryption.getDisplayTag(getContext()))){
            validMessages.add(new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), getString(R.string.Security))));
        }
        //check Network Key
        String passphrase = edittext_wds_link_passphrase.getText().toString();
        if(encryption == GsonRules.WDSLinkSecurityType.CCMP) {
            String RegEx = "^[\\x00-\\x7F]{8,63}$|^[0-9a-fA-F]{64}$";
            Pattern passphrasePattern = AttributeValidator.getPattern(RegEx, true);
            // The checks run in order: length, then edge spaces, then pattern, so only the first
            // failure is reported.
            if (passphrase.length()<8) {
                validMessages.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.AES_Passphrase_Length_Invalid)));

            }else if (passphrase.startsWith(" ")||passphrase.endsWith(" ")) {
                validMessages.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.AES_Passphrase_Space_Invalid)));

            }else if (!passphrasePattern.matcher(passphrase).matches()) {
                validMessages.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.AES_Passphrase_Invalid)));
            }

        }

        //check Remote Address 1-4
        List<ToggleButton> switchList = new ArrayList<>();
        switchList.add(switch_wds_link_mac1);
        switchList.add(switch_wds_link_mac2);
        switchList.add(switch_wds_link_mac3);
        switchList.add(switch_wds_link_mac4);
        List<String> macStrings = new ArrayList<>();
        macStrings.add(edittext_wds_link_mac1.getText().toString());
        macStrings.add(edittext_wds_link_mac2.getText().toString());
        macStrings.add(edittext_wds_link_mac3.getText().toString());
        macStrings.add(edittext_wds_link_mac4.getText().toString());

        // Index i links switch i, text field i and nawds slot i, so both lists must keep the same
        // order and size.
        for (int i = 0;  i < macStrings.size() ; i++) {
            String mac = macStrings.get(i);
            ValidMessage rule_check_error = checkMacAddresRule(switchList.get(i) , mac, i ,config );
            if(rule_check_error!=null)
                validMessages.add(rule_check_error);
            //check duplicate
            if( !mac.isEmpty() ) {
                // Each address is compared only with later entries, so every equal pair is
                // reported once. Three equal addresses give three messages. The comparison is
                // exact text, and it also covers entries whose switch is off.
                for (int j = i+1; j < macStrings.size(); j++) {
                    String next_mac = macStrings.get(j);
                    if(next_mac.equals(mac)){
                        validMessages.add(new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.DuplicateMAC), next_mac)));
                    }
                }
            }
        }
        //set
        config.passphrase = passphrase;
        return validMessages;
    }

    private ValidMessage checkMacAddresRule(ToggleButton aSwitch, String mac, int i, WdsLinkConfig config) {
        // An empty address is only an error when its switch is on. With the switch off, slot i is
        // still written with an empty address and enable false.
        if( TextUtils.isEmpty(mac) ){
            if(aSwitch.isChecked()){
                String title = getString(R.string.MAC_Address) + " " + (i+1);
                return  new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Empty_Error), title));
            }
        }else {
            // The first octet's second hex digit must be even, so the multicast bit is clear. Hex
            // digits must be uppercase, and each separator may be ':' or '-'. Example:
            // "00:1A:2B:3C:4D:5E" passes, while "01:1A:2B:3C:4D:5E" and "00:1a:2b:3c:4d:5e" fail.
            Pattern pattern = Pattern.compile("^([0-9A-F][0,2,4,6,8,A,C,E][:-])([0-9A-F]{2}[:-]){4}([0-9A-F]{2})$");
            if (!pattern.matcher(mac).matches()) {
                String title = getString(R.string.MAC_Address) + " " + (i + 1);
                return new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Format_Error), title));
            }
        }
        // A missing array or one not of length 4 is replaced, which drops any nodes it held.
        if(config.nawds == null || config.nawds.length!=4 ){
            config.nawds = new WdsLinkConfig.WdsLinkNode[4];
        }
        if(config.nawds[i] == null )
            config.nawds[i]= new WdsLinkConfig.WdsLinkNode();
        config.nawds[i].dev_mac_addr = mac.toUpperCase();
        config.nawds[i].enable = aSwitch.isChecked();
        return null;
    }

    public interface DashboardWirelessListener{
        void updateSpanningTree(boolean isChecked);
    }

    public static DeviceBackup_Info getBackupData() {
        return null;
    }

    private void setRSSISeekbarValue(String value) {
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
    }
}
