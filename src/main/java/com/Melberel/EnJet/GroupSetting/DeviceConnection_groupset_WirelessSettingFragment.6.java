package com.Melberel.EnJet.GroupSetting;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.R;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;
import connect.gson.WdsLinkConfig;
import connect.gson.WifiRadioConfig;
import connect.gson.metadata.GsonRules;
import java.util.HashMap;
import java.util.Map;

public class DeviceConnection_groupset_WirelessSettingFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private LinearLayout layout_wifi_passphrase_sta, layout_wifi_passphrase1, layout_wifi_passphrase_enjet;
    private LinearLayout layout_wifi_passphrase2, layout_wifi_passphrase1_wds_ap, layout_wifi_passphrase2_wds_ap;
    private LinearLayout layout_wds_link_passphrase;
    private TextView textview_wifi_security_sta, textview_wifi_security1, textview_wifi_security_enjet, textview_wds_link_security;
    private TextView textview_wifi_security1_wds_ap;
    private TextView textview_wifi_security2, textview_wifi_security2_wds_ap;

    private TextView textview_channel_ht_24g;
    private ToggleButton switch_wds_link_mac1, switch_wds_link_mac2, switch_wds_link_mac3, switch_wds_link_mac4;

    private GsonRules.OpMode opmode = null;
    private Map<GsonRules.WifiRadioType, Boolean> wdsOnMap = new HashMap<>();

    private HashMap<GsonRules.WifiRadioType, WifiRadioConfig> wifiRadioConfigMap = new HashMap<>();      // group wifi config
    private HashMap<GsonRules.WifiRadioType, WdsLinkConfig> wdsConfigMap = new HashMap<>();          // group wds config
    private GsonRules.ChannelHtMode channelHt24g = null;


    private void updateSecurity1(GsonRules.OpMode opmode, String encrypt_type, boolean enEnJetMode) {
        if (encrypt_type == null || encrypt_type.isEmpty()) {
            // A missing type is shown as "--". Any tag with no matching enum is shown as its raw
            // text in the secondary color.
            encrypt_type = "--";
        }
        GsonRules.EncryptType encryptType = AttributeValidator.RestEnum.fromTag(GsonRules.EncryptType.class, encrypt_type);
        int texColor;
        boolean isDisabled = (encryptType == GsonRules.EncryptType.DISABLED);

        LinearLayout layout_passphrase = null;
        TextView textview_security1 = null;
        // EnJet mode takes precedence over opmode. Op modes other than ACCESS_POINT and WDS_AP
        // leave both targets null, so nothing is updated.
        if (enEnJetMode == true) {
            layout_passphrase = layout_wifi_passphrase_enjet;
            textview_security1 = textview_wifi_security_enjet;
        } else {
            switch (opmode) {
                case ACCESS_POINT:
                    layout_passphrase = layout_wifi_passphrase1;
                    textview_security1 = textview_wifi_security1;
                    break;

                case WDS_AP:
                    layout_passphrase = layout_wifi_passphrase1_wds_ap;
                    textview_security1 = textview_wifi_security1_wds_ap;
                    break;
            }
        }

        if (textview_security1 != null) {
            String security_text = "";
            if (encryptType != null) {
                security_text = encryptType.getDisplayTag(getActivity());
                texColor = (isDisabled) ? R.color.setting_text_red : R.color.textColorSecondary;
            } else {
                security_text = encrypt_type;
                texColor = (isDisabled) ? R.color.setting_text_red : R.color.textColorSecondary;
            }
            textview_security1.setText(security_text);
            textview_security1.setTextColor(getResources().getColor(texColor));
        }

        if (layout_passphrase != null) {
            // A null encryptType, meaning an unrecognized tag, is still passed to
            // checkSecurityType to decide visibility.
            layout_passphrase.setVisibility(NVMUtils.checkSecurityType(encryptType) ? View.VISIBLE : View.GONE);
        }
    }

    private void updateSecurity2(GsonRules.OpMode opmode, String encrypt_type) {
        if (encrypt_type == null || encrypt_type.isEmpty()) {
            encrypt_type = "--";
        }
        GsonRules.EncryptType encryptType = AttributeValidator.RestEnum.fromTag(GsonRules.EncryptType.class, encrypt_type);
        int texColor;
        boolean isDisabled = (encryptType == GsonRules.EncryptType.DISABLED);

        LinearLayout layout_passphrase = null;
        TextView textview_security1 = null;
        // Only ACCESS_POINT and WDS_AP have a second SSID row. Any other mode leaves both targets
        // null and changes nothing.
        switch (opmode) {
            case ACCESS_POINT:
                layout_passphrase = layout_wifi_passphrase2;
                textview_security1 = textview_wifi_security2;
                break;

            case WDS_AP:
                layout_passphrase = layout_wifi_passphrase2_wds_ap;
                textview_security1 = textview_wifi_security2_wds_ap;
                break;
        }

        if (textview_security1 != null) {
            String security_text = "";
            if (encryptType != null) {
                security_text = encryptType.getDisplayTag(getActivity());
                texColor = (isDisabled) ? R.color.setting_text_red : R.color.textColorSecondary;
            } else {
                security_text = encrypt_type;
                texColor = (isDisabled) ? R.color.setting_text_red : R.color.textColorSecondary;
            }
            textview_security1.setText(security_text);
            textview_security1.setTextColor(getResources().getColor(texColor));
        }

        if (layout_passphrase != null) {
            layout_passphrase.setVisibility(NVMUtils.checkSecurityType(encryptType) ? View.VISIBLE : View.GONE);
        }
    }

    private void updateSecurity1(String encrypt_type) {
        if (encrypt_type == null || encrypt_type.isEmpty()) {
            encrypt_type = "--";
        }
        GsonRules.EncryptType2 encryptType = AttributeValidator.RestEnum.fromTag(GsonRules.EncryptType2.class, encrypt_type);
        int texColor;
        boolean isDisabled = (encryptType == GsonRules.EncryptType2.DISABLED);

        String security_text = "";
        if (encryptType != null) {
            security_text = encryptType.getDisplayTag(getActivity());
            texColor = (isDisabled) ? R.color.setting_text_red : R.color.textColorSecondary;
        } else {
            security_text = encrypt_type;
            texColor = (isDisabled) ? R.color.setting_text_red : R.color.textColorSecondary;
        }
        textview_wifi_security_sta.setText(security_text);
        textview_wifi_security_sta.setTextColor(getResources().getColor(texColor));
        layout_wifi_passphrase_sta.setVisibility(NVMUtils.checkSecurityType(encryptType) ? View.VISIBLE : View.GONE);
    }

    private void updateWdsLinkSecurity(String encrypt_type) {
        if (encrypt_type == null || encrypt_type.isEmpty()) {
            encrypt_type = "--";
        }
        GsonRules.WDSLinkSecurityType encryptType = AttributeValidator.RestEnum.fromTag(GsonRules.WDSLinkSecurityType.class, encrypt_type);
        int texColor;
        // For WDS links, None is the disabled state and is shown in red.
        boolean isDisabled = (encryptType == GsonRules.WDSLinkSecurityType.None);

        String security_text = "";
        if (encryptType != null) {
            security_text = encryptType.getDisplayTag(getContext());
            texColor = (isDisabled) ? R.color.setting_text_red : R.color.textColorSecondary;
        } else {
            security_text = encrypt_type;
            texColor = (isDisabled) ? R.color.setting_text_red : R.color.textColorSecondary;
        }
        textview_wds_link_security.setText(security_text);
        textview_wds_link_security.setTextColor(getResources().getColor(texColor));
        layout_wds_link_passphrase.setVisibility(NVMUtils.checkSecurityType(encryptType) ? View.VISIBLE : View.GONE);
    }

    // A 2.4G WDS link does not allow HT20/40, so it is forced to HT40 and restored once no link MAC is on.
    private void setDefaultWdsLinkHTMode(GsonRules.WifiRadioType radioType) {
        if (radioType != GsonRules.WifiRadioType.RADIO_24G) {
            return;
        }
        boolean isOpModeWdsAp = opmode == GsonRules.OpMode.WDS_AP;
        boolean isWdsLinkMacOn = (switch_wds_link_mac1.isChecked()
                || switch_wds_link_mac2.isChecked()
                || switch_wds_link_mac3.isChecked()
                || switch_wds_link_mac4.isChecked());
        // Link MAC switches count only in WDS_AP mode. In any other mode the saved HT mode is
        // restored.
        isWdsLinkMacOn = isOpModeWdsAp && isWdsLinkMacOn;
        if (isWdsLinkMacOn) {
            // The mode is parsed back from the localized label, so the label must match a
            // ChannelHtMode display tag, or the result will not equal HT20_40.
            GsonRules.ChannelHtMode htMode = AttributeValidator.RestEnum.fromDisplayTag(getActivity(), GsonRules.ChannelHtMode.class, textview_channel_ht_24g.getText().toString());
            if (htMode == GsonRules.ChannelHtMode.HT20_40) {
                // The user's HT20/40 choice is kept so it can be restored. Only HT20_40 is ever
                // saved here.
                channelHt24g = htMode;
                htMode = GsonRules.ChannelHtMode.HT40;
                textview_channel_ht_24g.setText(htMode.getDisplayTag(getActivity()));
                if (wifiRadioConfigMap != null && wifiRadioConfigMap.get(radioType) != null) {
                    // The config map is updated along with the label, so the saved settings match
                    // what is shown.
                    wifiRadioConfigMap.get(radioType).ht_mode = htMode.getTag();
                }
            }
        } else {
            if (channelHt24g != null) {
                textview_channel_ht_24g.setText(channelHt24g.getDisplayTag(getActivity()));
                if (wifiRadioConfigMap != null && wifiRadioConfigMap.get(radioType) != null) {
                    wifiRadioConfigMap.get(radioType).ht_mode = channelHt24g.getTag();
                }
                // Clearing the saved mode makes the restore happen once. A later link-on event
                // saves the current mode again.
                channelHt24g = null;
            }
        }
    }

    private void switchWdsLinkMacEnable(ToggleButton compoundButton, int index, EditText textMac) {
        if (!hasWdsLinkConfig(null)) {
            // No config can take the change, so the click is undone and the button shows its
            // previous state.
            compoundButton.toggle();
            return;
        }

        boolean isChecked = compoundButton.isChecked();
        // This takes the first key. HashMap order is unspecified, so this names a definite radio
        // only when the map holds a single entry.
        GsonRules.WifiRadioType radioType = wdsConfigMap.keySet().iterator().next();
        WdsLinkConfig wdsLinkConfig = wdsConfigMap.get(radioType);
        if (wdsLinkConfig != null) {
            // A missing or empty list becomes four slots, one per link switch. An existing
            // non-empty array keeps its length, so the index must be below that length.
            if (wdsLinkConfig.nawds == null || wdsLinkConfig.nawds.length == 0) {
                wdsLinkConfig.nawds = new WdsLinkConfig.WdsLinkNode[4];
            }
            if (wdsLinkConfig.nawds[index] == null) {
                wdsLinkConfig.nawds[index] = new WdsLinkConfig.WdsLinkNode();
            }
            wdsLinkConfig.nawds[index].enable = isChecked;
            setWdsLinkMacView(textMac, isChecked);
            setDefaultWdsLinkHTMode(radioType);
        }
    }

    private void setWdsLinkMacView(EditText editTextMac, boolean isEnable) {
        editTextMac.setEnabled(isEnable);
        editTextMac.setTextColor(getResources().getColor(isEnable ? R.color.btn_color_blue : R.color.textColorSecondary));
    }

    private void editTextWdsLinkMacChanged(int index, EditText editTextMac, boolean isDeleting) {
        // Only a focused field is reformatted and written back, so text set while the field is not
        // focused leaves the config untouched.
        if (editTextMac.isFocused()) {
            String input = editTextMac.getText().toString();
            if (isDeleting) {
                editTextMac.setText(input.substring(0, input.length() - 1));
            } else {
                // Reformat as upper-case hex pairs separated by ':'
                String mac = input.replace(":", "").toUpperCase();
                if (mac.length() > 12) {
                    mac = mac.substring(0, 12);
                }

                char[] chars = mac.toCharArray();
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < chars.length; i++) {
                    stringBuilder.append(chars[i]);
                    // Adds a colon after every second hex digit except the twelfth, so
                    // "aabbccddeeff" becomes "AA:BB:CC:DD:EE:FF" (12 digits, 17 characters) and a
                    // partial "aab" becomes "AA:B".
                    if (i % 2 == 1 && i != 11) {
                        stringBuilder.append(":");
                    }
                }
                String newInput = stringBuilder.toString();
                // The text is replaced only when formatting changed it, so text that is already
                // formatted is not set again.
                if (!input.equals(newInput)) {
                    editTextMac.setText(newInput);
                }
            }
            // Reformatting can lengthen the text, so the cursor is moved to the end to keep typing
            // at the end.
            editTextMac.setSelection(editTextMac.getText().length());

            if (!hasWdsLinkConfig(null)) {
                return;
            }
            // Uses the same first-entry rule as switchWdsLinkMacEnable, so the MAC and the enable
            // flag land in the same config only while the map has one entry.
            WdsLinkConfig wdsLinkConfig = wdsConfigMap.values().iterator().next();
            if (wdsLinkConfig != null) {
                if (wdsLinkConfig.nawds == null || wdsLinkConfig.nawds.length == 0) {
                    wdsLinkConfig.nawds = new WdsLinkConfig.WdsLinkNode[4];
                }
                if (wdsLinkConfig.nawds[index] == null) {
                    wdsLinkConfig.nawds[index] = new WdsLinkConfig.WdsLinkNode();
                }
                // The stored address is the displayed text, colons included.
                wdsLinkConfig.nawds[index].dev_mac_addr = editTextMac.getText().toString();
            }
        }
    }

    private GsonRules.OpMode getOpMode() {
        if (opmode == null) {
            // The op mode is read once from the first entry of the activity's map and cached.
            // Later changes to that map are not seen.
            opmode = DeviceConnection_groupset_Activity.getOpMode().values().iterator().next();
        }
        return opmode;
    }

    private void setP2pValue(GsonRules.WifiRadioType radioType, View view) {
        ToggleButton toggleButton = (ToggleButton) view;
        // Records the toggle's checked state for this radio.
        wdsOnMap.put(radioType, toggleButton.isChecked());
    }
}
