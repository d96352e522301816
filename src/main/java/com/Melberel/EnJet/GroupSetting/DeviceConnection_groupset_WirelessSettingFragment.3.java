package com.Melberel.EnJet.GroupSetting;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import com.Melberel.EnJet.View.EndCursorEditText;
import connect.gson.StaModeConfig;
import connect.gson.WdsLinkConfig;
import connect.gson.WifiConfig;
import connect.gson.metadata.GsonRules;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment for the group wireless settings. Edits in its inputs are written straight into the
 * config objects held in the two maps below, so later readers of those maps see the user's
 * changes.
 */
public class DeviceConnection_groupset_WirelessSettingFragment extends Fragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    /**
     * One WDS link config per radio type. The link passphrase watcher writes to a single entry
     * only, not to every radio.
     */
    private HashMap<GsonRules.WifiRadioType, WdsLinkConfig> wdsConfigMap = new HashMap<>();
    /**
     * Keys used here: "1" and "2" map to lists whose element 0 is a WifiConfig. List "1" also
     * holds a WifiConfig at index 1 for the enjet fields. "-1" maps to a list whose element 0 is a
     * StaModeConfig. A key that is present must map to a list long enough for the index read,
     * because List.get throws on a shorter list instead of returning null.
     */
    private Map<String, List<Object>> ssidConfigs = new HashMap<>();

    /**
     * Wires up focus and text-change listeners for the wireless settings inputs
     * (SSID, passphrase, VLAN ID, WDS link MAC addresses) so that edits are written back
     * into the matching configuration objects.
     */
    private void initView() {
        edittext_ssid1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                // Moves the cursor to the end on focus so typing appends to the existing value.
                // Focus changes here never touch the config.
                if (hasfocus)
                    edittext_ssid1.setSelection(edittext_ssid1.getText().length());
            }
        });

        edittext_password1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus)
                    edittext_password1.setSelection(edittext_password1.getText().length());
            }
        });

        edittext_vlan_id1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus) {
                    edittext_vlan_id1.setSelection(edittext_vlan_id1.getText().length());
                } else {
                    // A VLAN field left blank shows "0" again when focus leaves. The watcher
                    // writes to the config only while the field is focused, so this refill runs
                    // outside the focused-edit path.
                    if (TextUtils.isEmpty(edittext_vlan_id1.getText()))
                        edittext_vlan_id1.setText("0");
                }
            }
        });

        edittext_ssid2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus)
                    edittext_ssid2.setSelection(edittext_ssid2.getText().length());
            }
        });

        edittext_password2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus)
                    edittext_password2.setSelection(edittext_password2.getText().length());
            }
        });

        edittext_vlan_id2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus) {
                    edittext_vlan_id2.setSelection(edittext_vlan_id2.getText().length());
                } else {
                    if (TextUtils.isEmpty(edittext_vlan_id2.getText()))
                        edittext_vlan_id2.setText("0");
                }
            }
        });

        edittext_ssid1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Only edits made while this field has focus reach the config. Text set from code
                // while focus is elsewhere, such as filling the form, does not overwrite the
                // model.
                if (edittext_ssid1.isFocused()) {
                    GsonRules.OpMode opMode = GsonRules.OpMode.ACCESS_POINT;

                    List<Object> configs = ssidConfigs.get("1");
                    // A missing list or a null element ends the handler silently, and the edit
                    // stays in the view only. An empty list is not covered, because get(0) throws
                    // on it.
                    Object config = configs == null ? null : configs.get(0);
                    if (config == null)
                        return;
                    ((WifiConfig) config).ssid_name = edittext_ssid1.getText().toString();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        edittext_password1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (edittext_password1.isFocused()) {
                    GsonRules.OpMode opMode = GsonRules.OpMode.ACCESS_POINT;

                    List<Object> configs = ssidConfigs.get("1");
                    Object config = configs == null ? null : configs.get(0);
                    if (config == null)
                        return;
                    ((WifiConfig) config).wireless_security.wpa.passphrase = edittext_password1.getText().toString();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        edittext_vlan_id1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (edittext_vlan_id1.isFocused()) {
                    GsonRules.OpMode opMode = GsonRules.OpMode.ACCESS_POINT;

                    int current_vlan_id = 0;
                    try {
                        // When parsing fails, the handler returns and the config keeps its last
                        // good value. For example, deleting "12" one character at a time writes 1,
                        // then "" fails to parse, so vlan_id stays 1. Text beyond int range, such
                        // as "99999999999", or non-digits also take this path. A sign is accepted,
                        // so "-5" is stored as -5.
                        current_vlan_id = Integer.parseInt(edittext_vlan_id1.getText().toString());
                    } catch (Exception e) {
                        return;
                    }

                    List<Object> configs = ssidConfigs.get("1");
                    Object config = configs == null ? null : configs.get(0);
                    if (config == null)
                        return;
                    ((WifiConfig) config).vlan_id = current_vlan_id;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        edittext_ssid2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (edittext_ssid2.isFocused()) {
                    GsonRules.OpMode opMode = GsonRules.OpMode.ACCESS_POINT;

                    List<Object> configs = ssidConfigs.get("2");
                    Object config = configs == null ? null : configs.get(0);
                    if (config == null)
                        return;

                    ((WifiConfig) config).ssid_name = edittext_ssid2.getText().toString();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        edittext_password2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (edittext_password2.isFocused()) {
                    GsonRules.OpMode opMode = GsonRules.OpMode.ACCESS_POINT;

                    List<Object> configs = ssidConfigs.get("2");
                    Object config = configs == null ? null : configs.get(0);
                    if (config == null)
                        return;
                    ((WifiConfig) config).wireless_security.wpa.passphrase = edittext_password2.getText().toString();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        edittext_vlan_id2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (edittext_vlan_id2.isFocused()) {
                    GsonRules.OpMode opMode = GsonRules.OpMode.ACCESS_POINT;

                    int current_vlan_id = 0;
                    try {
                        // Same rule as the first VLAN field: unparsable or empty text leaves
                        // vlan_id unchanged for list "2".
                        current_vlan_id = Integer.parseInt(edittext_vlan_id2.getText().toString());
                    } catch (Exception e) {
                        return;
                    }
                    List<Object> configs = ssidConfigs.get("2");
                    Object config = configs == null ? null : configs.get(0);
                    if (config == null)
                        return;
                    ((WifiConfig) config).vlan_id = current_vlan_id;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        edittext_wifi_ssid1_wds_ap.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus)
                    edittext_wifi_ssid1_wds_ap.setSelection(edittext_wifi_ssid1_wds_ap.getText().length());
            }
        });

        edittext_wifi_passphrase1_wds_ap.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus)
                    edittext_wifi_passphrase1_wds_ap.setSelection(edittext_wifi_passphrase1_wds_ap.getText().length());
            }
        });

        edittext_wifi_vlan_id1_wds_ap.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus) {
                    edittext_wifi_vlan_id1_wds_ap.setSelection(edittext_wifi_vlan_id1_wds_ap.getText().length());
                } else {
                    if (TextUtils.isEmpty(edittext_wifi_vlan_id1_wds_ap.getText()))
                        edittext_wifi_vlan_id1_wds_ap.setText("0");
                }
            }
        });

        edittext_wifi_ssid2_wds_ap.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus)
                    edittext_wifi_ssid2_wds_ap.setSelection(edittext_wifi_ssid2_wds_ap.getText().length());
            }
        });

        edittext_wifi_passphrase2_wds_ap.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus)
                    edittext_wifi_passphrase2_wds_ap.setSelection(edittext_wifi_passphrase2_wds_ap.getText().length());
            }
        });

        edittext_wifi_vlan_id2_wds_ap.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus) {
                    edittext_wifi_vlan_id2_wds_ap.setSelection(edittext_wifi_vlan_id2_wds_ap.getText().length());
                } else {
                    if (TextUtils.isEmpty(edittext_wifi_vlan_id2_wds_ap.getText()))
                        edittext_wifi_vlan_id2_wds_ap.setText("0");
                }
            }
        });

        edittext_wifi_ssid1_wds_ap.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (edittext_wifi_ssid1_wds_ap.isFocused()) {
                    GsonRules.OpMode opMode = GsonRules.OpMode.WDS_AP;

                    List<Object> configs = ssidConfigs.get("1");
                    Object config = configs == null ? null : configs.get(0);
                    if (config == null)
                        return;
                    ((WifiConfig) config).ssid_name = edittext_wifi_ssid1_wds_ap.getText().toString();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        edittext_wifi_passphrase1_wds_ap.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (edittext_wifi_passphrase1_wds_ap.isFocused()) {
                    GsonRules.OpMode opMode = GsonRules.OpMode.WDS_AP;

                    List<Object> configs = ssidConfigs.get("1");
                    Object config = configs == null ? null : configs.get(0);
                    if (config == null)
                        return;
                    ((WifiConfig) config).wireless_security.wpa.passphrase = edittext_wifi_passphrase1_wds_ap.getText().toString();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        edittext_wifi_vlan_id1_wds_ap.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (edittext_wifi_vlan_id1_wds_ap.isFocused()) {
                    GsonRules.OpMode opMode = GsonRules.OpMode.WDS_AP;

                    int current_vlan_id = 0;
                    try {
                        // Unlike the access-point fields, a parse failure here is swallowed and 0
                        // is still written. For example, clearing the field stores vlan_id 0, and
                        // "7x" also stores 0.
                        current_vlan_id = Integer.parseInt(edittext_wifi_vlan_id1_wds_ap.getText().toString());
                    } catch (Exception e) {
                    }
                    List<Object> configs = ssidConfigs.get("1");
                    Object config = configs == null ? null : configs.get(0);
                    if (config == null)
                        return;
                    ((WifiConfig) config).vlan_id = current_vlan_id;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        edittext_wifi_ssid2_wds_ap.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (edittext_wifi_ssid2_wds_ap.isFocused()) {
                    GsonRules.OpMode opMode = GsonRules.OpMode.WDS_AP;

                    List<Object> configs = ssidConfigs.get("2");
                    Object config = configs == null ? null : configs.get(0);
                    if (config == null)
                        return;
                    ((WifiConfig) config).ssid_name = edittext_wifi_ssid2_wds_ap.getText().toString();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        edittext_wifi_passphrase2_wds_ap.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (edittext_wifi_passphrase2_wds_ap.isFocused()) {
                    GsonRules.OpMode opMode = GsonRules.OpMode.WDS_AP;

                    List<Object> configs = ssidConfigs.get("2");
                    Object config = configs == null ? null : configs.get(0);
                    if (config == null)
                        return;
                    ((WifiConfig) config).wireless_security.wpa.passphrase = edittext_wifi_passphrase2_wds_ap.getText().toString();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        edittext_wifi_vlan_id2_wds_ap.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (edittext_wifi_vlan_id2_wds_ap.isFocused()) {
                    GsonRules.OpMode opMode = GsonRules.OpMode.WDS_AP;

                    int current_vlan_id = 0;
                    try {
                        // Same as the first WDS VLAN field: empty or unparsable text stores 0 in
                        // list "2".
                        current_vlan_id = Integer.parseInt(edittext_wifi_vlan_id2_wds_ap.getText().toString());
                    } catch (Exception e) {
                    }
                    List<Object> configs = ssidConfigs.get("2");
                    Object config = configs == null ? null : configs.get(0);
                    if (config == null)
                        return;
                    ((WifiConfig) config).vlan_id = current_vlan_id;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        edittext_wds_link_passphrase.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // This watcher works in afterTextChanged, unlike the other inputs. The focus check
                // keeps programmatic fills from being copied back.
                if (edittext_wds_link_passphrase.isFocused()) {
                    // Iterator.next() below throws NoSuchElementException on an empty map, so it
                    // relies on this check to rule that case out first.
                    if (!hasWdsLinkConfig(null))
                        return;

                    //只判斷第一個值就好
                    WdsLinkConfig config = wdsConfigMap.values().iterator().next();
                    // HashMap iteration order is not defined, so which radio's link config takes
                    // the passphrase is whichever entry iterates first.
                    if (config != null)
                        config.passphrase = edittext_wds_link_passphrase.getText().toString();
                }
            }
        });

        edittext_wds_link_mac1.addTextChangedListener(new TextWatcher() {

            private String last_char;
            private int preLength;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                // Length and last character are captured before the edit lands, because
                // onTextChanged only sees the new text. Each anonymous watcher keeps its own copy,
                // so the four MAC fields never share this state.
                preLength = charSequence.length();
                last_char = charSequence.length() > 0 ? charSequence.charAt(charSequence.length() - 1) + "" : "";
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The listener is detached while the shared handler runs so that any text it
                // writes back into this field does not fire this watcher again and recurse. It
                // must be re-added afterwards, or later typing would go unhandled.
                edittext_wds_link_mac1.removeTextChangedListener(this);

                // The third argument is true only when the edit shortened the text and the old
                // last character was a colon, i.e. a backspace over a separator: "00:11:" becoming
                // "00:11" gives true, while "00:11" becoming "00:1" gives false. Index 0 is the
                // first link MAC slot; mac2 to mac4 pass 1 to 3.
                editTextWdsLinkMacChanged(0, edittext_wds_link_mac1, preLength > charSequence.length() && last_char.equals(":"));

                edittext_wds_link_mac1.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        edittext_wds_link_mac2.addTextChangedListener(new TextWatcher() {
            private String last_char;
            private int preLength;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                preLength = charSequence.length();
                last_char = charSequence.length() > 0 ? charSequence.charAt(charSequence.length() - 1) + "" : "";
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                edittext_wds_link_mac2.removeTextChangedListener(this);

                editTextWdsLinkMacChanged(1, edittext_wds_link_mac2, preLength > charSequence.length() && last_char.equals(":"));

                edittext_wds_link_mac2.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        edittext_wds_link_mac3.addTextChangedListener(new TextWatcher() {
            private String last_char;
            private int preLength;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                preLength = charSequence.length();
                last_char = charSequence.length() > 0 ? charSequence.charAt(charSequence.length() - 1) + "" : "";
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                edittext_wds_link_mac3.removeTextChangedListener(this);

                editTextWdsLinkMacChanged(2, edittext_wds_link_mac3, preLength > charSequence.length() && last_char.equals(":"));

                edittext_wds_link_mac3.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        edittext_wds_link_mac4.addTextChangedListener(new TextWatcher() {
            private String last_char;
            private int preLength;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                preLength = charSequence.length();
                last_char = charSequence.length() > 0 ? charSequence.charAt(charSequence.length() - 1) + "" : "";
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                edittext_wds_link_mac4.removeTextChangedListener(this);

                editTextWdsLinkMacChanged(3, edittext_wds_link_mac4, preLength > charSequence.length() && last_char.equals(":"));

                edittext_wds_link_mac4.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        edittext_wifi_ssid_enjet.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus)
                    edittext_wifi_ssid_enjet.setSelection(edittext_wifi_ssid_enjet.getText().length());
            }
        });

        edittext_wifi_passphrase_enjet.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus)
                    edittext_wifi_passphrase_enjet.setSelection(edittext_wifi_passphrase_enjet.getText().length());
            }
        });

        edittext_wifi_vlan_id_enjet.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus) {
                    edittext_wifi_vlan_id_enjet.setSelection(edittext_wifi_vlan_id_enjet.getText().length());
                } else {
                    if (TextUtils.isEmpty(edittext_wifi_vlan_id_enjet.getText()))
                        edittext_wifi_vlan_id_enjet.setText("0");
                }
            }
        });

        edittext_wifi_ssid_enjet.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (edittext_wifi_ssid_enjet.isFocused()) {
                    // The result of this call is not used by the lines below; the target config is
                    // always list "1", index 1.
                    getCurEnjtOnOpMode();

                    List<Object> configs = ssidConfigs.get("1");
                    // The enjet inputs edit the second config in list "1" (index 1), so that list
                    // needs at least two elements whenever it exists.
                    Object config = configs == null ? null : configs.get(1);
                    if (config == null)
                        return;
                    ((WifiConfig) config).ssid_name = edittext_wifi_ssid_enjet.getText().toString();
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        edittext_wifi_passphrase_enjet.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (edittext_wifi_passphrase_enjet.isFocused()) {
                    getCurEnjtOnOpMode();

                    List<Object> configs = ssidConfigs.get("1");
                    Object config = configs == null ? null : configs.get(1);
                    if (config == null)
                        return;

                    ((WifiConfig) config).wireless_security.wpa.passphrase = edittext_wifi_passphrase_enjet.getText().toString();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        edittext_wifi_vlan_id_enjet.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (edittext_wifi_vlan_id_enjet.isFocused()) {
                    getCurEnjtOnOpMode();

                    int current_vlan_id = 0;
                    try {
                        // A parse failure leaves current_vlan_id at 0, which is then written, so
                        // clearing the field stores vlan_id 0.
                        current_vlan_id = Integer.parseInt(edittext_wifi_vlan_id_enjet.getText().toString());
                    } catch (Exception e) {
                    }

                    List<Object> configs = ssidConfigs.get("1");
                    Object config = configs == null ? null : configs.get(1);
                    if (config == null)
                        return;

                    ((WifiConfig) config).vlan_id = current_vlan_id;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        edittext_wifi_ssid_sta.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                // The STA fields have no text watchers in this method. The config takes the text
                // present at the moment the field gains focus, and typing after that is not copied
                // here.
                if (hasfocus) {

                    // The "-1" key holds the station-mode entry, and its element 0 must be a
                    // StaModeConfig for the cast below.
                    List<Object> configs = ssidConfigs.get("-1");
                    Object config = configs == null ? null : configs.get(0);
                    if (config == null)
                        return;
                    ((StaModeConfig) config).ssid_name = edittext_wifi_ssid_sta.getText().toString();
                }
            }
        });

        edittext_wifi_passphrase_sta.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus) {
                    // Same as the STA SSID field: the passphrase is copied only on gaining focus,
                    // and wpa must be non-null.
                    List<Object> configs = ssidConfigs.get("-1");
                    Object config = configs == null ? null : configs.get(0);
                    if (config == null)
                        return;
                    ((StaModeConfig) config).wpa.passphrase = edittext_wifi_passphrase_sta.getText().toString();
                }
            }
        });
    }

    private EditText edittext_ssid1;
    private EditText edittext_password1;
    private EditText edittext_vlan_id1;
    private EditText edittext_ssid2;
    private EditText edittext_password2;
    private EditText edittext_vlan_id2;
    private EditText edittext_wifi_ssid1_wds_ap;
    private EditText edittext_wifi_passphrase1_wds_ap;
    private EditText edittext_wifi_vlan_id1_wds_ap;
    private EditText edittext_wifi_ssid2_wds_ap;
    private EditText edittext_wifi_passphrase2_wds_ap;
    private EditText edittext_wifi_vlan_id2_wds_ap;

    private EditText edittext_wifi_ssid_sta;
    private EditText edittext_wifi_passphrase_sta;

    private EditText edittext_wds_link_passphrase;
    /**
     * These four use EndCursorEditText. Each has its own watcher that passes its slot index 0 to 3
     * to the shared MAC handler.
     */
    private EndCursorEditText edittext_wds_link_mac1;
    private EndCursorEditText edittext_wds_link_mac2;
    private EndCursorEditText edittext_wds_link_mac3;
    private EndCursorEditText edittext_wds_link_mac4;

    private EditText edittext_wifi_ssid_enjet;
    private EditText edittext_wifi_passphrase_enjet;
    private EditText edittext_wifi_vlan_id_enjet;
}
