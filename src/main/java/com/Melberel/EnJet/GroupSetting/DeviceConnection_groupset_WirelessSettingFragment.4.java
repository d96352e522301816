package com.Melberel.EnJet.GroupSetting;

import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.R;
import connect.gson.DevCapability;
import connect.gson.GuestNetworkConfig;
import connect.gson.StaModeConfig;
import connect.gson.WdsLinkConfig;
import connect.gson.WifiConfig;
import connect.gson.WifiRadioConfig;
import connect.gson.WifiSecurityConfig;
import connect.gson.metadata.GsonRules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceConnection_groupset_WirelessSettingFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private GsonRules.OpMode opmode = null;
    private Map<String, List<Object>> ssidConfigs = new HashMap<>();

    private static DeviceConnection_groupset_WirelessSettingFragment mThis;

    private ToggleButton switch_enjet_24g;
    private ToggleButton switch_enjet_5g;
    private ToggleButton switch_enjet_5g2;
    private CheckBox checkbox_5g_enable1;
    private CheckBox checkbox_5g_enable2;
    private CheckBox checkbox_5g_enable_enjet;
    private TextView textview_5g1_title;

    @Override
    public void onDestroyView() {
        // Clears the static reference only if it still points to this instance, so a newer
        // fragment that has already set it is not cut off.
        if (mThis == this) mThis = null;

        super.onDestroyView();
    }

    private void initData() {
        DevCapability cap = DeviceConnection_groupset_Activity.DeviceConfigOptions.getDevCapability();
        List<GsonRules.WifiRadioType> radios = Arrays.asList(DeviceConnection_groupset_Activity.getSupportRadioTypes());
        initDevCapability(
                cap,
                radios.contains(GsonRules.WifiRadioType.RADIO_24G),
                radios.contains(GsonRules.WifiRadioType.RADIO_5G),
                false);

        DeviceConnection_groupset_Activity.DeviceConfigOptions options = DeviceConnection_groupset_Activity.getDeviceConfigOptions();
        // The sample configs give the structure and defaults, and the saved options give the
        // values to lay on top. The options may be null, in which case the samples are used as
        // they are.
        Map<String, List<Object>> ssidConfigs = DeviceConnection_groupset_Activity.DeviceConfigOptions.getSampleSsidConfigs(getOpMode());
        Map<String, List<Object>> oldssidConfigs = options == null ? null : options.getSsidConfigs(getOpMode());

        {
            // Rebuilt from scratch on every call, so an SSID missing from the samples does not
            // keep an entry from an earlier load.
            this.ssidConfigs.clear();
            if (ssidConfigs != null) {
                for (String ssidname : ssidConfigs.keySet()) {
                    List<Object> configs = ssidConfigs.get(ssidname);
                    List<Object> old_ssidConfigs = oldssidConfigs == null ? null : oldssidConfigs.get(ssidname);
                    List<Object> result = new ArrayList<Object>();
                    this.ssidConfigs.put(ssidname, result);
                    // Lists are matched by position: the saved entry at the same index as the copy
                    // just added is overlaid onto it. The saved list must therefore keep the
                    // sample list's order and element types.
                    for (Object cfg : configs) {
                        // A null slot is kept so the positions of later entries do not shift;
                        // getLocalSsidConfig reads slot 0 as the normal SSID and slot 1 as the
                        // EnJet SSID.
                        if (cfg == null) {
                            result.add(null);
                            continue;
                        }
                        if (cfg instanceof WifiConfig) {
                            result.add(new WifiConfig((WifiConfig) cfg));
                            if (old_ssidConfigs != null)
                                refreshWifiConfig((WifiConfig) old_ssidConfigs.get(result.size() - 1), ((WifiConfig) result.get(result.size() - 1)));
                        } else if (cfg instanceof StaModeConfig) {
                            result.add(new StaModeConfig((StaModeConfig) cfg));
                            if (old_ssidConfigs != null)
                                refreshStaConfig((StaModeConfig) old_ssidConfigs.get(result.size() - 1), ((StaModeConfig) result.get(result.size() - 1)));
                        }
                    }

                }
            }
        }

        {
            // Cleared first so a radio that is no longer supported does not keep an entry from an
            // earlier load.
            this.wifiRadioConfigMap.clear();
            this.wdsConfigMap.clear();
            // Only the 2.4G and 5G radios are loaded here; RADIO_5G2 never gets a map entry from
            // this method.
            if (radios.contains(GsonRules.WifiRadioType.RADIO_24G)) {
                WifiRadioConfig new_config = DeviceConnection_groupset_Activity.DeviceConfigOptions.getSampleWifiRadioConfigMap().get(GsonRules.WifiRadioType.RADIO_24G);
                WdsLinkConfig new_wdsConfig = DeviceConnection_groupset_Activity.DeviceConfigOptions.getSampleWdsConfigMap().get(GsonRules.WifiRadioType.RADIO_24G);
                WifiRadioConfig old_config = options == null ? null : options.getWifiRadioConfigMap().get(GsonRules.WifiRadioType.RADIO_24G);
                WdsLinkConfig old_wdsConfig = options == null ? null : options.getWdsConfigMap().get(GsonRules.WifiRadioType.RADIO_24G);
                // With no sample config the radio gets no map entry, and hasWifiRadioConfig then
                // reports false for it.
                if (new_config == null) {
                    Log.e("Groupset-Wireless", "fail to get 2.4G radio config!");
                } else {
                    this.wifiRadioConfigMap.put(GsonRules.WifiRadioType.RADIO_24G, new WifiRadioConfig(new_config));
                    if (old_config != null) {
                        refreshRadioConfig(old_config, this.wifiRadioConfigMap.get(GsonRules.WifiRadioType.RADIO_24G));
                    }
                    // True when there is no saved config for this radio, meaning it is loaded from
                    // sample defaults only.
                    initWifiRadio(GsonRules.WifiRadioType.RADIO_24G, (old_config == null ? true : false));
                }
                if (new_wdsConfig == null) {
                    Log.e("Groupset-Wireless", "fail to get 2.4 WDS link config!");
                } else {
                    this.wdsConfigMap.put(GsonRules.WifiRadioType.RADIO_24G, new WdsLinkConfig(new_wdsConfig));
                    if (old_wdsConfig != null) {
                        refreshWdsConfig(old_wdsConfig, this.wdsConfigMap.get(GsonRules.WifiRadioType.RADIO_24G));
                    }
                    initWdsLinkConfig(getOpMode(), GsonRules.WifiRadioType.RADIO_24G);
                }
            }
            if (radios.contains(GsonRules.WifiRadioType.RADIO_5G)) {
                WifiRadioConfig new_config = DeviceConnection_groupset_Activity.DeviceConfigOptions.getSampleWifiRadioConfigMap().get(GsonRules.WifiRadioType.RADIO_5G);
                WdsLinkConfig new_wdsConfig = DeviceConnection_groupset_Activity.DeviceConfigOptions.getSampleWdsConfigMap().get(GsonRules.WifiRadioType.RADIO_5G);
                WifiRadioConfig old_config = options == null ? null : options.getWifiRadioConfigMap().get(GsonRules.WifiRadioType.RADIO_5G);
                WdsLinkConfig old_wdsConfig = options == null ? null : options.getWdsConfigMap().get(GsonRules.WifiRadioType.RADIO_5G);
                if (new_config == null) {
                    Log.e("Groupset-Wireless", "fail to get 5G radio config!");
                } else {
                    this.wifiRadioConfigMap.put(GsonRules.WifiRadioType.RADIO_5G, new WifiRadioConfig(new_config));
                    if (old_config != null) {
                        refreshRadioConfig(old_config, this.wifiRadioConfigMap.get(GsonRules.WifiRadioType.RADIO_5G));
                    }
                    initWifiRadio(GsonRules.WifiRadioType.RADIO_5G, (old_config == null ? true : false));
                }
                if (new_wdsConfig == null) {
                    Log.e("Groupset-Wireless", "fail to get 5G WDS link config!");
                } else {
                    this.wdsConfigMap.put(GsonRules.WifiRadioType.RADIO_5G, new WdsLinkConfig(new_wdsConfig));
                    if (old_wdsConfig != null) {
                        refreshWdsConfig(old_wdsConfig, this.wdsConfigMap.get(GsonRules.WifiRadioType.RADIO_5G));
                    }
                    initWdsLinkConfig(getOpMode(), GsonRules.WifiRadioType.RADIO_5G);
                }
            }
        }

        {
            // All three 5G checkboxes and the title share one label.
            String title_5g = getString(R.string.tab_device_config_wireless_5ghz);
            checkbox_5g_enable1.setText(title_5g);
            checkbox_5g_enable2.setText(title_5g);
            checkbox_5g_enable_enjet.setText(title_5g);
            textview_5g1_title.setText(title_5g);
        }
    }

    /**
     * Copies each non-null field of the first argument onto the second, so a null in the source
     * keeps the sample default. Nested objects are copied through their copy constructors, so the
     * target never shares them with the source.
     */
    private void refreshWifiConfig(WifiConfig new_config, WifiConfig to_config) {
        if (new_config.enable != null) to_config.enable = new_config.enable;
        if (new_config.enable_bands != null)
            to_config.enable_bands = new_config.enable_bands;
        if (new_config.vlan_isolation != null)
            to_config.vlan_isolation = new_config.vlan_isolation;
        if (new_config.vlan_id != null) to_config.vlan_id = new_config.vlan_id;
        // With no security block on the target, the source block is copied whole. Otherwise only
        // its non-null fields are merged.
        if (to_config.wireless_security == null) {
            to_config.wireless_security = new_config.wireless_security == null ? null : new WifiSecurityConfig(new_config.wireless_security);
        } else if (new_config.wireless_security != null) {
            if (new_config.wireless_security.encryption != null)
                to_config.wireless_security.encryption = new_config.wireless_security.encryption;
            if (new_config.wireless_security.auth_type != null)
                to_config.wireless_security.auth_type = new_config.wireless_security.auth_type;
            if (new_config.wireless_security.wpa != null)
                to_config.wireless_security.wpa = new WifiSecurityConfig.PskConfig(new_config.wireless_security.wpa);
            if (new_config.wireless_security.nasId_enable != null)
                to_config.wireless_security.nasId_enable = new_config.wireless_security.nasId_enable;
            if (new_config.wireless_security.nasId != null)
                to_config.wireless_security.nasId = new_config.wireless_security.nasId;
            if (new_config.wireless_security.nasIp_enable != null)
                to_config.wireless_security.nasIp_enable = new_config.wireless_security.nasIp_enable;
            if (new_config.wireless_security.nasIp != null)
                to_config.wireless_security.nasIp = new_config.wireless_security.nasIp;
            if (new_config.wireless_security.nasPort_enable != null)
                to_config.wireless_security.nasPort_enable = new_config.wireless_security.nasPort_enable;
            if (new_config.wireless_security.nasPort != null)
                to_config.wireless_security.nasPort = new_config.wireless_security.nasPort;
        }

        // With an existing guest network on the target, only its enable flag is taken from the
        // source.
        if (to_config.guest_network == null) {
            to_config.guest_network = new_config.guest_network == null ? null : new GuestNetworkConfig(new_config.guest_network);
        } else {
            if (new_config.guest_network != null)
                if (new_config.guest_network.enable != null)
                    to_config.guest_network.enable = new_config.guest_network.enable;
        }
        if (new_config.ssid_name != null) to_config.ssid_name = new_config.ssid_name;
    }

    private void refreshStaConfig(StaModeConfig new_config, StaModeConfig to_config) {
        if (new_config.encryption != null) to_config.encryption = new_config.encryption;
        if (new_config.ssid_name != null) to_config.ssid_name = new_config.ssid_name;
        if (new_config.wpa != null) to_config.wpa = new StaModeConfig.PskSimpleConfig(new_config.wpa);
    }

    private void refreshRadioConfig(WifiRadioConfig new_config, WifiRadioConfig to_config) {
        if (new_config.country != null) to_config.country = new_config.country;
        if (new_config.opmode != null) to_config.opmode = new_config.opmode;
        if (new_config.tx_power != null) to_config.tx_power = new_config.tx_power;
        if (new_config.ht_mode != null) to_config.ht_mode = new_config.ht_mode;
        if (new_config.channel != null) to_config.channel = new_config.channel;
        if (new_config.green_mode != null) to_config.green_mode = new_config.green_mode;
        if (new_config.enable != null) to_config.enable = new_config.enable;
        if (new_config.enjet_enable != null) to_config.enjet_enable = new_config.enjet_enable;
        if (new_config.distance != null) to_config.distance = new_config.distance;
        if (new_config.enjet != null)
            to_config.enjet = new WifiRadioConfig.EnjetRole(new_config.enjet);
    }

    /**
     * A non-null source list replaces the target list completely rather than merging with it. Null
     * nodes and nodes without a MAC address are dropped, so an all-invalid or empty source leaves
     * the target with an empty array. A null source list keeps the sample list.
     */
    private void refreshWdsConfig(WdsLinkConfig new_conf, WdsLinkConfig to_conf) {
        if (new_conf.nawds != null) {
            List<WdsLinkConfig.WdsLinkNode> nodes = new ArrayList<>();
            for (WdsLinkConfig.WdsLinkNode node : new_conf.nawds) {
                if (node == null) continue;
                if (node.dev_mac_addr == null || node.dev_mac_addr.isEmpty()) continue;
                nodes.add(new WdsLinkConfig.WdsLinkNode(node));
            }
            to_conf.nawds = nodes.toArray(new WdsLinkConfig.WdsLinkNode[0]);
        }
    }

    /**
     * Returns the fragment's current opmode if any radio has EnJet switched on, else null. A null
     * flag counts as off.
     */
    private GsonRules.OpMode getCurEnjtOnOpMode() {
        for (Map.Entry<GsonRules.WifiRadioType, Boolean> one : enjetOnMap.entrySet()) {
            if (one.getValue() == null || one.getValue() == false) continue;
            return opmode;
        }
        return null;
    }

    private ToggleButton getEnjetSwitchView(GsonRules.WifiRadioType radioType) {
        switch (radioType) {
            case RADIO_24G:
                return switch_enjet_24g;
            case RADIO_5G:
                return switch_enjet_5g;
            case RADIO_5G2:
                return switch_enjet_5g2;
        }
        return null;
    }

    /**
     * In ACCESS_POINT and WDS_AP the list holds a WifiConfig at 0 (normal) and 1 (EnJet). In
     * WDS_STA and STA only slot 0 is used, and it must be a StaModeConfig. Returns null for an
     * unknown SSID or a slot of the wrong type.
     */
    private Object getLocalSsidConfig(boolean isEnjet, String ssid) {
        List<Object> ls = this.ssidConfigs.get(ssid);
        if (ls == null) return null;
        switch (getOpMode()) {
            case ACCESS_POINT:
            case WDS_AP:
                if (ls.get(isEnjet ? 1 : 0) != null && ls.get(isEnjet ? 1 : 0) instanceof WifiConfig)
                    return ls.get(isEnjet ? 1 : 0);
                break;
            case WDS_STA:
            case STA:
                if (ls.get(0) != null && ls.get(0) instanceof StaModeConfig) return ls.get(0);
                break;
        }
        return null;
    }

    private HashMap<GsonRules.WifiRadioType, WifiRadioConfig> wifiRadioConfigMap = new HashMap<>();
    private HashMap<GsonRules.WifiRadioType, WdsLinkConfig> wdsConfigMap = new HashMap<>();
    private Map<GsonRules.WifiRadioType, Boolean> enjetOnMap = new HashMap<>();

    /**
     * A null radioType asks whether any radio config is loaded at all.
     */
    private boolean hasWifiRadioConfig(GsonRules.WifiRadioType radioType) {
        if (radioType == null) {
            return !wifiRadioConfigMap.isEmpty();
        } else {
            return wifiRadioConfigMap.containsKey(radioType);
        }
    }

    private boolean hasSsidConfig(String ssidname) {
        if (ssidname == null) return false;
        return ssidConfigs.get(ssidname) != null;
    }

    /**
     * A null radioType asks whether any WDS link config is loaded at all.
     */
    private boolean hasWdsLinkConfig(GsonRules.WifiRadioType radioType) {
        if (radioType == null) {
            return !wdsConfigMap.isEmpty();
        } else {
            return wdsConfigMap.containsKey(radioType);
        }
    }

}
