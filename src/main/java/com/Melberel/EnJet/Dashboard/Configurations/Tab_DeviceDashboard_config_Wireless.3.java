package com.Melberel.EnJet.Dashboard.Configurations;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.Dashboard.DeviceDashboardActivity;
import com.Melberel.EnJet.Dashboard.DeviceDashboard_config;
import com.Melberel.EnJet.View.EndCursorEditText;
import com.Melberel.EnJet.utility.NVMUtils;
import connect.gson.WdsLinkConfig;
import connect.gson.WifiConfig;
import connect.gson.metadata.GsonRules;
import java.util.HashMap;
import java.util.Map;

/**
 * Wireless tab of the device dashboard configuration. It holds fields for access point SSIDs 1 and
 * 2, the WDS AP SSIDs, the WDS link passphrase and MACs, the EnJet SSID and the STA fields. User
 * edits are written straight into the config objects in ssidConfigs and wdsConfigMap, and each
 * accepted edit calls DeviceDashboard_config.setDeviceDashboardMode.
 */
public class Tab_DeviceDashboard_config_Wireless extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Keyed by opmode API type, then by slot "1" or "2"; the values are cast to WifiConfig when
     * read. It starts null.
     */
    private Map<GsonRules.OpModeApiType, Map<String, Object>> ssidConfigs = null;
    private EditText edittext_ssid1, edittext_password1, edittext_vlan_id1;
    private EditText edittext_ssid2, edittext_password2, edittext_vlan_id2;
    /**
     * Four MAC fields whose watchers pass indexes 0 to 3, in the order listed.
     */
    private EndCursorEditText edittext_wds_link_mac1, edittext_wds_link_mac2, edittext_wds_link_mac3, edittext_wds_link_mac4;
    private EditText edittext_wds_link_passphrase;
    private EditText edittext_wifi_ssid1_wds_ap, edittext_wifi_passphrase1_wds_ap, edittext_wifi_vlan_id1_wds_ap;
    private EditText edittext_wifi_ssid2_wds_ap, edittext_wifi_passphrase2_wds_ap, edittext_wifi_vlan_id2_wds_ap;
    /**
     * WDS link settings keyed by link mode. The passphrase watcher writes into the entry for the
     * link mode worked out from the current radios.
     */
    private Map<GsonRules.WdsLinkMode, WdsLinkConfig> wdsConfigMap = new HashMap<>();


    /**
     * The EnJet fields write into the ENJET_ON entry of ssidConfigs, slot "1".
     */
    private EditText edittext_wifi_ssid_enjet, edittext_wifi_passphrase_enjet, edittext_wifi_vlan_id_enjet;
    /**
     * The STA fields open gotoAPConnection on focus and are not edited in place.
     */
    private EditText edittext_wifi_ssid_sta, edittext_wifi_passphrase_sta;




    /**
     * Sets up the focus and text-change listeners of the wireless settings fields,
     * which push the edits into the stored configs.
     */
    private void initView() {
        edittext_ssid1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Moves the cursor to the end of the existing text when the field gains focus.
                    // The other focus listeners do the same for their own fields.
                    edittext_ssid1.setSelection(edittext_ssid1.getText().length());
                }
            }
        });
        edittext_password1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edittext_password1.setSelection(edittext_password1.getText().length());
                }
            }
        });
        edittext_vlan_id1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edittext_vlan_id1.setSelection(edittext_vlan_id1.getText().length());
                } else {
                    // Empty VLAN text becomes "0" when focus leaves. The field is no longer
                    // focused by then, so the watcher skips this text. The stored vlan_id is
                    // already 0, because the empty text failed to parse while the field was
                    // focused.
                    if (TextUtils.isEmpty(edittext_vlan_id1.getText()))
                        edittext_vlan_id1.setText("0");
                }
            }
        });

        edittext_ssid2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edittext_ssid2.setSelection(edittext_ssid2.getText().length());
                }
            }
        });
        edittext_password2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edittext_password2.setSelection(edittext_password2.getText().length());
                }
            }
        });
        edittext_vlan_id2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edittext_vlan_id2.setSelection(edittext_vlan_id2.getText().length());
                } else {
                    if (TextUtils.isEmpty(edittext_vlan_id2.getText()))
                        edittext_vlan_id2.setText("0");
                }
            }
        });


        edittext_ssid1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // While the dashboard mode is 2, edits stay in the field and are not copied into
                // ssidConfigs. Every SSID, passphrase and VLAN watcher below starts with this same
                // check.
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    return;
                } else if (edittext_ssid1.isFocused()) {
                    GsonRules.OpModeApiType opMode = GsonRules.OpModeApiType.ACCESS_POINT;
                    // ssidConfigs.get(opMode) is dereferenced only after checkSsidConfig passes.
                    // On false nothing is written and setDeviceDashboardMode is not called.
                    if (!checkSsidConfig(opMode, "1")) {
                        return;
                    }
                    WifiConfig ssid_1_opmode_config = (WifiConfig) ssidConfigs.get(opMode).get("1");
                    // The slot entry may be null. The edit is then dropped, but
                    // setDeviceDashboardMode below still runs.
                    if (ssid_1_opmode_config != null) {
                        String ssidstr = edittext_ssid1.getText().toString();
                        ssid_1_opmode_config.ssid_name = ssidstr;
                    }
                    DeviceDashboard_config.setDeviceDashboardMode();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        edittext_password1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    return;
                } else if (edittext_password1.isFocused()) {
                    GsonRules.OpModeApiType opMode = GsonRules.OpModeApiType.ACCESS_POINT;
                    if (!checkSsidConfig(opMode, "1")) {
                        return;
                    }
                    WifiConfig ssid_1_opmode_config = (WifiConfig) ssidConfigs.get(opMode).get("1");
                    if (ssid_1_opmode_config != null) {
                        String passwordstr = edittext_password1.getText().toString();
                        ssid_1_opmode_config.wireless_security.wpa.passphrase = passwordstr;
                    }
                    DeviceDashboard_config.setDeviceDashboardMode();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        edittext_vlan_id1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    return;
                } else if (edittext_vlan_id1.isFocused()) {
                    GsonRules.OpModeApiType opMode = GsonRules.OpModeApiType.ACCESS_POINT;
                    if (!checkSsidConfig(opMode, "1")) {
                        return;
                    }
                    // Any text Integer.parseInt rejects leaves the value at 0. That includes empty
                    // text, "12a", "-" and "2147483648", which is beyond int range. "-3" parses
                    // and is stored as -3.
                    int vlanValue = 0;
                    try {
                        vlanValue = Integer.parseInt(edittext_vlan_id1.getText().toString());
                    } catch (Exception e) {
                    }

                    WifiConfig ssid_1_opmode_config = (WifiConfig) ssidConfigs.get(opMode).get("1");
                    if (ssid_1_opmode_config != null) {
                        ssid_1_opmode_config.vlan_id = vlanValue;
                    }
                    DeviceDashboard_config.setDeviceDashboardMode();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        edittext_ssid2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    return;
                } else if (edittext_ssid2.isFocused()) {
                    // The slot "2" fields write into the same ACCESS_POINT map as slot "1", under
                    // key "2", so the two SSIDs stay separate entries.
                    GsonRules.OpModeApiType opMode = GsonRules.OpModeApiType.ACCESS_POINT;
                    if (!checkSsidConfig(opMode, "2")) {
                        return;
                    }
                    WifiConfig ssid_2_opmode_config = (WifiConfig) ssidConfigs.get(opMode).get("2");
                    if (ssid_2_opmode_config != null) {
                        String ssidstr = edittext_ssid2.getText().toString();
                        ssid_2_opmode_config.ssid_name = ssidstr;
                    }
                    DeviceDashboard_config.setDeviceDashboardMode();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        edittext_password2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    return;
                } else if (edittext_password2.isFocused()) {
                    GsonRules.OpModeApiType opMode = GsonRules.OpModeApiType.ACCESS_POINT;
                    if (!checkSsidConfig(opMode, "2")) {
                        return;
                    }
                    WifiConfig ssid_2_opmode_config = (WifiConfig) ssidConfigs.get(opMode).get("2");
                    if (ssid_2_opmode_config != null) {
                        String passwordstr = edittext_password2.getText().toString();
                        ssid_2_opmode_config.wireless_security.wpa.passphrase = passwordstr;
                    }
                    DeviceDashboard_config.setDeviceDashboardMode();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        edittext_vlan_id2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    return;
                } else if (edittext_vlan_id2.isFocused()) {
                    GsonRules.OpModeApiType opMode = GsonRules.OpModeApiType.ACCESS_POINT;
                    if (!checkSsidConfig(opMode, "2")) {
                        return;
                    }

                    int vlanValue = 0;
                    try {
                        vlanValue = Integer.parseInt(edittext_vlan_id2.getText().toString());
                    } catch (Exception e) {
                    }

                    WifiConfig ssid_2_opmode_config = (WifiConfig) ssidConfigs.get(opMode).get("2");
                    if (ssid_2_opmode_config != null) {
                        ssid_2_opmode_config.vlan_id = vlanValue;
                    }
                    DeviceDashboard_config.setDeviceDashboardMode();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });


        edittext_wifi_ssid1_wds_ap.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edittext_wifi_ssid1_wds_ap.setSelection(edittext_wifi_ssid1_wds_ap.getText().length());
                }
            }
        });
        edittext_wifi_passphrase1_wds_ap.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edittext_wifi_passphrase1_wds_ap.setSelection(edittext_wifi_passphrase1_wds_ap.getText().length());
                }
            }
        });
        edittext_wifi_vlan_id1_wds_ap.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edittext_wifi_vlan_id1_wds_ap.setSelection(edittext_wifi_vlan_id1_wds_ap.getText().length());
                } else {
                    if (TextUtils.isEmpty(edittext_wifi_vlan_id1_wds_ap.getText()))
                        edittext_wifi_vlan_id1_wds_ap.setText("0");
                }
            }
        });

        edittext_wifi_ssid2_wds_ap.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edittext_wifi_ssid2_wds_ap.setSelection(edittext_wifi_ssid2_wds_ap.getText().length());
                }
            }
        });
        edittext_wifi_passphrase2_wds_ap.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edittext_wifi_passphrase2_wds_ap.setSelection(edittext_wifi_passphrase2_wds_ap.getText().length());
                }
            }
        });
        edittext_wifi_vlan_id2_wds_ap.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edittext_wifi_vlan_id2_wds_ap.setSelection(edittext_wifi_vlan_id2_wds_ap.getText().length());
                } else {
                    if (TextUtils.isEmpty(edittext_wifi_vlan_id2_wds_ap.getText()))
                        edittext_wifi_vlan_id2_wds_ap.setText("0");
                }
            }
        });



        edittext_wifi_ssid1_wds_ap.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    return;
                } else if (edittext_wifi_ssid1_wds_ap.isFocused()) {
                    // The WDS AP opmode key is worked out again on each keystroke from the current
                    // WDS AP radio type, so the edit lands under whatever key that radio maps to
                    // at the time. The same derivation repeats in each WDS AP watcher below.
                    GsonRules.WifiRadioType target_radio_type = Tab_DeviceDashboard_config_Wireless.getOpmodeRadioType(GsonRules.OpMode.WDS_AP);
                    GsonRules.OpModeApiType opMode = NVMUtils.transferToOpModeApiType(GsonRules.OpMode.WDS_AP, target_radio_type, false);
                    if (!checkSsidConfig(opMode, "1")) {
                        return;
                    }
                    WifiConfig ssid_1_opmode_config = (WifiConfig) ssidConfigs.get(opMode).get("1");
                    if (ssid_1_opmode_config != null) {
                        String ssidstr = edittext_wifi_ssid1_wds_ap.getText().toString();
                        ssid_1_opmode_config.ssid_name = ssidstr;
                    }
                    DeviceDashboard_config.setDeviceDashboardMode();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        edittext_wifi_passphrase1_wds_ap.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    return;
                } else if (edittext_wifi_passphrase1_wds_ap.isFocused()) {
                    GsonRules.WifiRadioType target_radio_type = Tab_DeviceDashboard_config_Wireless.getOpmodeRadioType(GsonRules.OpMode.WDS_AP);
                    GsonRules.OpModeApiType opMode = NVMUtils.transferToOpModeApiType(GsonRules.OpMode.WDS_AP, target_radio_type, false);
                    if (!checkSsidConfig(opMode, "1")) {
                        return;
                    }
                    WifiConfig ssid_1_opmode_config = (WifiConfig) ssidConfigs.get(opMode).get("1");
                    if (ssid_1_opmode_config != null) {
                        String passwordstr = edittext_wifi_passphrase1_wds_ap.getText().toString();
                        ssid_1_opmode_config.wireless_security.wpa.passphrase = passwordstr;
                    }
                    DeviceDashboard_config.setDeviceDashboardMode();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        edittext_wifi_vlan_id1_wds_ap.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    return;
                } else if (edittext_wifi_vlan_id1_wds_ap.isFocused()) {
                    GsonRules.WifiRadioType target_radio_type = Tab_DeviceDashboard_config_Wireless.getOpmodeRadioType(GsonRules.OpMode.WDS_AP);
                    GsonRules.OpModeApiType opMode = NVMUtils.transferToOpModeApiType(GsonRules.OpMode.WDS_AP, target_radio_type, false);
                    if (!checkSsidConfig(opMode, "1")) {
                        return;
                    }
                    // This follows the same parse rule as the access point VLAN fields: text that
                    // does not parse as an int stores 0.
                    int vlanValue = 0;
                    try {
                        vlanValue = Integer.parseInt(edittext_wifi_vlan_id1_wds_ap.getText().toString());
                    } catch (Exception e) {
                    }

                    WifiConfig ssid_1_opmode_config = (WifiConfig) ssidConfigs.get(opMode).get("1");
                    if (ssid_1_opmode_config != null) {
                        ssid_1_opmode_config.vlan_id = vlanValue;
                    }
                    DeviceDashboard_config.setDeviceDashboardMode();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        edittext_wifi_ssid2_wds_ap.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    return;
                } else if (edittext_wifi_ssid2_wds_ap.isFocused()) {
                    GsonRules.WifiRadioType target_radio_type = Tab_DeviceDashboard_config_Wireless.getOpmodeRadioType(GsonRules.OpMode.WDS_AP);
                    GsonRules.OpModeApiType opMode = NVMUtils.transferToOpModeApiType(GsonRules.OpMode.WDS_AP, target_radio_type, false);
                    if (!checkSsidConfig(opMode, "2")) {
                        return;
                    }
                    WifiConfig ssid_2_opmode_config = (WifiConfig) ssidConfigs.get(opMode).get("2");
                    if (ssid_2_opmode_config != null) {
                        String ssidstr = edittext_wifi_ssid2_wds_ap.getText().toString();
                        ssid_2_opmode_config.ssid_name = ssidstr;
                    }
                    DeviceDashboard_config.setDeviceDashboardMode();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        edittext_wifi_passphrase2_wds_ap.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    return;
                } else if (edittext_wifi_passphrase2_wds_ap.isFocused()) {
                    GsonRules.WifiRadioType target_radio_type = Tab_DeviceDashboard_config_Wireless.getOpmodeRadioType(GsonRules.OpMode.WDS_AP);
                    GsonRules.OpModeApiType opMode = NVMUtils.transferToOpModeApiType(GsonRules.OpMode.WDS_AP, target_radio_type, false);
                    if (!checkSsidConfig(opMode, "2")) {
                        return;
                    }
                    WifiConfig ssid_2_opmode_config = (WifiConfig) ssidConfigs.get(opMode).get("2");
                    if (ssid_2_opmode_config != null) {
                        String passwordstr = edittext_wifi_passphrase2_wds_ap.getText().toString();
                        ssid_2_opmode_config.wireless_security.wpa.passphrase = passwordstr;
                    }
                    DeviceDashboard_config.setDeviceDashboardMode();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        edittext_wifi_vlan_id2_wds_ap.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    return;
                } else if (edittext_wifi_vlan_id2_wds_ap.isFocused()) {
                    GsonRules.WifiRadioType target_radio_type = Tab_DeviceDashboard_config_Wireless.getOpmodeRadioType(GsonRules.OpMode.WDS_AP);
                    GsonRules.OpModeApiType opMode = NVMUtils.transferToOpModeApiType(GsonRules.OpMode.WDS_AP, target_radio_type, false);
                    if (!checkSsidConfig(opMode, "2")) {
                        return;
                    }

                    int vlanValue = 0;
                    try {
                        vlanValue = Integer.parseInt(edittext_wifi_vlan_id2_wds_ap.getText().toString());
                    } catch (Exception e) {
                    }

                    WifiConfig ssid_2_opmode_config = (WifiConfig) ssidConfigs.get(opMode).get("2");
                    if (ssid_2_opmode_config != null) {
                        ssid_2_opmode_config.vlan_id = vlanValue;
                    }
                    DeviceDashboard_config.setDeviceDashboardMode();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });



        edittext_wds_link_passphrase.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // The link passphrase is written in afterTextChanged, unlike the SSID, passphrase and
            // VLAN fields, which write in onTextChanged. The same mode and focus checks apply.
            @Override
            public void afterTextChanged(Editable editable) {
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    return;
                } else if (edittext_wds_link_passphrase.isFocused()) {
                    // The radio type is looked up again on every change, so the passphrase goes to
                    // whichever link mode the current radios give.
                    GsonRules.WifiRadioType wds_ap_radio_type = Tab_DeviceDashboard_config_Wireless.getOpmodeRadioType(GsonRules.OpMode.WDS_AP);
                    GsonRules.OpMode target_opmode = GsonRules.OpMode.WDS_AP;
                    // Fall back to the WDS bridge radio only when it exists
                    if (wds_ap_radio_type == null) {
                        wds_ap_radio_type = Tab_DeviceDashboard_config_Wireless.getOpmodeRadioType(GsonRules.OpMode.WDS_BRIDGE);
                        if (wds_ap_radio_type != null) {
                            target_opmode = GsonRules.OpMode.WDS_BRIDGE;
                        }
                    }

                    // If neither the WDS AP radio nor the WDS bridge radio is found, target_opmode
                    // stays WDS_AP and a null radio type is passed here. When the link mode comes
                    // back null, the passphrase is not written and setDeviceDashboardMode is not
                    // called.
                    GsonRules.WdsLinkMode wdsLinkMode = NVMUtils.getWdsLinkMode(target_opmode, wds_ap_radio_type);

                    if (wdsLinkMode != null) {
                        // wdsConfigMap is read only after checkWdsLinkConfig passes. On false the
                        // edit is dropped and the dashboard mode is not set.
                        if (!checkWdsLinkConfig(wdsLinkMode)) {
                            return;
                        }

                        WdsLinkConfig wds_link_config = wdsConfigMap.get(wdsLinkMode);

                        // If the map holds no entry for this link mode, the passphrase is dropped,
                        // but setDeviceDashboardMode below still runs.
                        if (wds_link_config != null) {
                            String passphrase = edittext_wds_link_passphrase.getText().toString();
                            wds_link_config.passphrase = passphrase;
                        }
                        DeviceDashboard_config.setDeviceDashboardMode();
                    }
                }
            }
        });


        // None of the four MAC watchers checks the dashboard mode or focus. Every change reaches
        // editTextWdsLinkMacChanged, including text set from code while the mode is 2.
        edittext_wds_link_mac1.addTextChangedListener(new TextWatcher() {
            private String last_char;
            private int preLength;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // These values are captured before the change is applied, because onTextChanged
                // only sees the new text. Each MAC watcher keeps its own preLength and last_char,
                // so the four fields never share state.
                preLength = s.length();
                last_char = s.length() > 0 ? "" + s.charAt(s.length() - 1) : "";
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The watcher is detached while editTextWdsLinkMacChanged runs and reattached
                // afterwards, so any text the handler sets on this field does not call back into
                // this watcher. Keep the add call after the handler, or the handler's own edits
                // would re-enter it.
                edittext_wds_link_mac1.removeTextChangedListener(this);
                // isDelete is true only when the text got shorter and the old text ended in ':'.
                // For example, "00:1A:" (6 characters) becoming "00:1A" (5) gives true, while
                // "00:1A" becoming "00:1" gives false because the old last character was 'A'. The
                // test looks at the old last character, not the removed one, so deleting anywhere
                // while the text still ends in ':' also counts as a delete.
                boolean isDelete = preLength > s.length() && last_char.equals(":");
                // The index tells the handler which of the four MAC fields changed: 0 for mac1
                // through 3 for mac4, in the same order as the fields.
                editTextWdsLinkMacChanged(0, edittext_wds_link_mac1, isDelete);
                edittext_wds_link_mac1.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        edittext_wds_link_mac2.addTextChangedListener(new TextWatcher() {
            private String last_char;
            private int preLength;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                preLength = s.length();
                last_char = s.length() > 0 ? "" + s.charAt(s.length() - 1) : "";
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                edittext_wds_link_mac2.removeTextChangedListener(this);
                boolean isDelete = preLength > s.length() && last_char.equals(":");
                editTextWdsLinkMacChanged(1, edittext_wds_link_mac2, isDelete);
                edittext_wds_link_mac2.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        edittext_wds_link_mac3.addTextChangedListener(new TextWatcher() {
            private String last_char;
            private int preLength;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                preLength = s.length();
                last_char = s.length() > 0 ? "" + s.charAt(s.length() - 1) : "";
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                edittext_wds_link_mac3.removeTextChangedListener(this);
                boolean isDelete = preLength > s.length() && last_char.equals(":");
                editTextWdsLinkMacChanged(2, edittext_wds_link_mac3, isDelete);
                edittext_wds_link_mac3.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        edittext_wds_link_mac4.addTextChangedListener(new TextWatcher() {
            private String last_char;
            private int preLength;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                preLength = s.length();
                last_char = s.length() > 0 ? "" + s.charAt(s.length() - 1) : "";
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                edittext_wds_link_mac4.removeTextChangedListener(this);
                boolean isDelete = preLength > s.length() && last_char.equals(":");
                editTextWdsLinkMacChanged(3, edittext_wds_link_mac4, isDelete);
                edittext_wds_link_mac4.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });








        edittext_wifi_ssid_enjet.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edittext_wifi_ssid_enjet.setSelection(edittext_wifi_ssid_enjet.getText().length());
                }
            }
        });
        edittext_wifi_passphrase_enjet.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edittext_wifi_passphrase_enjet.setSelection(edittext_wifi_passphrase_enjet.getText().length());
                }
            }
        });
        edittext_wifi_vlan_id_enjet.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edittext_wifi_vlan_id_enjet.setSelection(edittext_wifi_vlan_id_enjet.getText().length());
                } else {
                    if (TextUtils.isEmpty(edittext_wifi_vlan_id_enjet.getText()))
                        edittext_wifi_vlan_id_enjet.setText("0");
                }
            }
        });



        edittext_wifi_ssid_enjet.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    return;
                } else if (edittext_wifi_ssid_enjet.isFocused()) {
                    // The EnJet fields use slot "1" of ENJET_ON only; nothing here writes a second
                    // slot for that opmode.
                    GsonRules.OpModeApiType opMode = GsonRules.OpModeApiType.ENJET_ON;
                    if (!checkSsidConfig(opMode, "1")) {
                        return;
                    }
                    WifiConfig ssid_1_opmode_config = (WifiConfig) ssidConfigs.get(opMode).get("1");
                    if (ssid_1_opmode_config != null) {
                        String ssidstr = edittext_wifi_ssid_enjet.getText().toString();
                        ssid_1_opmode_config.ssid_name = ssidstr;
                    }
                    DeviceDashboard_config.setDeviceDashboardMode();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        edittext_wifi_passphrase_enjet.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    return;
                } else if (edittext_wifi_passphrase_enjet.isFocused()) {
                    GsonRules.OpModeApiType opMode = GsonRules.OpModeApiType.ENJET_ON;
                    if (!checkSsidConfig(opMode, "1")) {
                        return;
                    }
                    WifiConfig ssid_1_opmode_config = (WifiConfig) ssidConfigs.get(opMode).get("1");
                    if (ssid_1_opmode_config != null) {
                        String passwordstr = edittext_wifi_passphrase_enjet.getText().toString();
                        ssid_1_opmode_config.wireless_security.wpa.passphrase = passwordstr;
                    }
                    DeviceDashboard_config.setDeviceDashboardMode();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        edittext_wifi_vlan_id_enjet.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    return;
                } else if (edittext_wifi_vlan_id_enjet.isFocused()) {
                    GsonRules.OpModeApiType opMode = GsonRules.OpModeApiType.ENJET_ON;
                    if (!checkSsidConfig(opMode, "1")) {
                        return;
                    }
                    int vlanValue = 0;
                    try {
                        vlanValue = Integer.parseInt(edittext_wifi_vlan_id_enjet.getText().toString());
                    } catch (Exception e) {
                    }

                    WifiConfig ssid_1_opmode_config = (WifiConfig) ssidConfigs.get(opMode).get("1");
                    if (ssid_1_opmode_config != null) {
                        ssid_1_opmode_config.vlan_id = vlanValue;
                    }
                    DeviceDashboard_config.setDeviceDashboardMode();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });


        // The STA SSID and passphrase cannot be typed into: the cursor is hidden, long-press is
        // disabled and no text watcher is attached. Gaining focus opens gotoAPConnection with "-1"
        // instead.
        edittext_wifi_ssid_sta.setCursorVisible(false);
        edittext_wifi_ssid_sta.setLongClickable(false);
        edittext_wifi_ssid_sta.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // This runs on every focus gain, so focus returning to the field calls
                    // gotoAPConnection again.
                    gotoAPConnection("-1");
                }
            }
        });
        edittext_wifi_passphrase_sta.setCursorVisible(false);
        edittext_wifi_passphrase_sta.setLongClickable(false);
        edittext_wifi_passphrase_sta.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    gotoAPConnection("-1");
                }
            }
        });
    }



}
