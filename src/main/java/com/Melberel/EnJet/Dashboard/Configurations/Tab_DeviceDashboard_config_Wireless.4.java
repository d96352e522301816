package com.Melberel.EnJet.Dashboard.Configurations;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;
import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.Dashboard.DeviceDashboardActivity;
import com.Melberel.EnJet.Dashboard.DeviceDashboard_config;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.ApiRequest;
import com.lorsara.util.connect2.gson.metadata.DirtyPatcher;
import connect.gson.StaModeConfig;
import connect.gson.WdsLinkConfig;
import connect.gson.WifiConfig;
import connect.gson.WifiRadioConfig;
import connect.gson.WifiSecurityConfig;
import connect.gson.metadata.GsonRules;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the user's edited copies of the wireless settings. The static getters read them through
 * mThis and return null, false or an empty map while no instance is set.
 */
public class Tab_DeviceDashboard_config_Wireless extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Static handle to the instance, read by every static getter below.
     */
    private static Tab_DeviceDashboard_config_Wireless mThis;
    private ToggleButton switch_enjet_24g;
    private ToggleButton switch_enjet_5g;
    private ToggleButton switch_enjet_5g2;
    private Map<GsonRules.OpModeApiType, Map<String, Object>> ssidConfigs = null;
    private Map<GsonRules.WdsLinkMode, WdsLinkConfig> wdsConfigMap = new HashMap<>();
    private Map<GsonRules.WifiRadioType, WifiRadioConfig> wifiRadioConfigMap = new HashMap<>();
    private Map<GsonRules.WifiRadioType, GsonRules.OpMode> opmodeMap = new HashMap<>();   //目前使用了哪些Opmode，以及他們對應哪些頻段
    private GsonRules.AuthType2 staAuthType = null;
    private boolean support_wds_setting = false;
    private boolean hasSTA_AP = false;
    private boolean hasWDS_STA_AP = false;
    private boolean extender_edited = false;

    public static Map<GsonRules.WifiRadioType, GsonRules.OpMode> getCurrentOpMode() {
        if (mThis == null) return new HashMap<>();
        return mThis.opmodeMap;
    }

    public static Map<GsonRules.WifiRadioType, Boolean> isEnjetEnable() {
        Map<GsonRules.WifiRadioType, Boolean> map = new HashMap<>();
        if (mThis == null) return map;
        if (DeviceDashboard_config.hasRadio24g()) {
            map.put(GsonRules.WifiRadioType.RADIO_24G, mThis.switch_enjet_24g.isChecked());
        }
        if (DeviceDashboard_config.hasRadio5g()) {
            map.put(GsonRules.WifiRadioType.RADIO_5G, mThis.switch_enjet_5g.isChecked());
        }
        if (DeviceDashboard_config.hasRadio5g2()) {
            map.put(GsonRules.WifiRadioType.RADIO_5G2, mThis.switch_enjet_5g2.isChecked());
        }
        return map;
    }

    public static Map<GsonRules.WifiRadioType, Boolean> isWdsSettingEnable() {
        Map<GsonRules.WifiRadioType, Boolean> map = new HashMap<>();
        if (mThis == null) return map;
        if (DeviceDashboard_config.hasRadio24g()) {
            map.put(GsonRules.WifiRadioType.RADIO_24G, mThis.switch_p2p_24g.isChecked());
        }
        if (DeviceDashboard_config.hasRadio5g()) {
            map.put(GsonRules.WifiRadioType.RADIO_5G, mThis.switch_p2p_5g.isChecked());
        }
        if (DeviceDashboard_config.hasRadio5g2()) {
            map.put(GsonRules.WifiRadioType.RADIO_5G2, mThis.switch_p2p_5g2.isChecked());
        }
        return map;
    }

    public static Boolean getCurRadioEnjetStatus(GsonRules.WifiRadioType radio) {
        if (mThis == null) return null;
        switch(radio) {
            case RADIO_24G: return mThis.switch_enjet_24g.isChecked();
            case RADIO_5G: return mThis.switch_enjet_5g.isChecked();
            case RADIO_5G2: return mThis.switch_enjet_5g2.isChecked();
        }
        return null;
    }
    /**
     * Radios are tested in a fixed order: 2.4G, then 5G, then 5G2. The first radio whose enjet
     * switch is on decides, so with 2.4G and 5G both on, the 2.4G op mode is returned.
     */
    public static GsonRules.OpMode getCurEnjtOnOpMode() {
        if (mThis == null || mThis.opmodeMap == null) return null;
        if (DeviceDashboard_config.hasRadio24g() && mThis.switch_enjet_24g.isChecked()) {
            return mThis.opmodeMap.get(GsonRules.WifiRadioType.RADIO_24G);
        } else if (DeviceDashboard_config.hasRadio5g() && mThis.switch_enjet_5g.isChecked()) {
            return mThis.opmodeMap.get(GsonRules.WifiRadioType.RADIO_5G);
        } else if (DeviceDashboard_config.hasRadio5g2() && mThis.switch_enjet_5g2.isChecked()) {
            return mThis.opmodeMap.get(GsonRules.WifiRadioType.RADIO_5G2);
        } else {
            return null;
        }
    }
    /**
     * HashMap order is unspecified. If two radios share the same op mode, which radio comes back
     * is not fixed.
     */
    public static GsonRules.WifiRadioType getOpmodeRadioType(GsonRules.OpMode target_opmode) {
        if (mThis == null) return null;
        for (Map.Entry<GsonRules.WifiRadioType, GsonRules.OpMode> entry : mThis.opmodeMap.entrySet()) {
            if (entry.getValue() == target_opmode) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * With a null opMode, radioType is ignored and an arbitrary stored link config is returned.
     * Otherwise radioType must be non-null, since switching on a null enum throws
     * NullPointerException.
     */
    public static WdsLinkConfig getEditedWdsLinkConfig(GsonRules.OpMode opMode, GsonRules.WifiRadioType radioType) {
        if (mThis == null || mThis.wdsConfigMap == null || mThis.wdsConfigMap.isEmpty()) return null;
        if (opMode == null) {
            return mThis.wdsConfigMap.values().iterator().next();   //return any WDS Config
        }
        ToggleButton switch_enjet;
        switch (radioType) {
            case RADIO_24G: switch_enjet = mThis.switch_enjet_24g; break;
            case RADIO_5G: switch_enjet = mThis.switch_enjet_5g; break;
            case RADIO_5G2: switch_enjet = mThis.switch_enjet_5g2; break;
            default: return null;
        }
        GsonRules.WdsLinkMode wdsLinkMode = NVMUtils.getWdsLinkMode(opMode, radioType);
        if (wdsLinkMode == null) return null;
        // WDS_AP on a radio whose enjet switch is on yields null, even when a link config is
        // stored for that link mode.
        if (opMode == GsonRules.OpMode.WDS_AP && switch_enjet.isChecked()) {    //若為enjet on
            return null;
        }
        return mThis.wdsConfigMap.get(wdsLinkMode);
    }

    public static boolean hasEditedSsidConfigs() {
        if (mThis == null) return false;
        return mThis.ssidConfigs != null && !mThis.ssidConfigs.isEmpty();
    }

    /**
     * Builds what is sent for one opmode/ssid: the fields DirtyPatcher finds changed against the
     * device config, plus fields forced in for some modes. Returns null when nothing was edited
     * for this pair, or when the opmode is not listed below.
     */
    public static Object getSsidConfigPatch(GsonRules.OpModeApiType opmode, String ssid) {
        if (mThis == null || mThis.ssidConfigs == null) return null;
        Object config = null;
        if (mThis.ssidConfigs.containsKey(opmode)) {
            config = mThis.ssidConfigs.get(opmode).get(ssid);
        }

        Object device_config = DeviceDashboard_config.getSsidConfig(opmode, ssid);
        if (config == null) {
            return null;
        }

        // need_enable_change marks the modes whose ssid, security and extender fields are copied
        // into the patch in full, even when they did not change.
        boolean need_enable_change = false;
        switch (opmode) {
            case ENJET_ON:
            case WDS_AP_24g:
            case WDS_AP_5g:
            case WDS_AP_5g2:
            case WDS_STA_24g:
            case WDS_STA_5g:
            case WDS_STA_5g2:
            case STA_24g:
            case STA_5g:
            case STA_5g2:
                need_enable_change = false;
                break;
            case ACCESS_POINT:
                if (mThis.hasSTA_AP || mThis.hasWDS_STA_AP) {  //表示有WDS_STA_AP/STA_AP 其中一種
                    // For ACCESS_POINT only SSID "1" is forced, and only while some radio runs
                    // STA_AP or P2P_STA_AP.
                    if ("1".equals(ssid)) {
                        //目前的opmode中是否有STA_AP或P2P_STA_AP
                        Map<GsonRules.WifiRadioType, GsonRules.OpMode> opmodeMap = getCurrentOpMode();
                        for (GsonRules.OpMode opMode : opmodeMap.values()) {
                            if (opMode == GsonRules.OpMode.STA_AP
                                    || opMode == GsonRules.OpMode.P2P_STA_AP) {
                                need_enable_change = true;
                                break;
                            }
                        }
                    }
                }
                break;
            case STA_AP_24g:
            case STA_AP_5g:
            case STA_AP_5g2:
            case P2P_STA_AP_24g:
            case P2P_STA_AP_5g:
            case P2P_STA_AP_5g2:
                need_enable_change = true;
                break;
            // Opmodes not listed never produce a patch.
            default:
                return null;
        }

        if (config instanceof WifiConfig) {
            WifiConfig patch_config = (WifiConfig) DirtyPatcher.patchClass((WifiConfig) device_config, (WifiConfig) config);
            // When the patch comes back null for the "wds_ap" tag, a patch holding only the edited
            // enable value is sent instead, so that value still reaches the device.
            if (patch_config == null && opmode.getTag().equals("wds_ap")) {
                WifiConfig ww = new WifiConfig();
                ww.enable = ((WifiConfig) config).enable;
                patch_config = ww;
            }
            if (patch_config != null) {
                if (need_enable_change && mThis.isEnHero5()) {
                    if (((WifiConfig)config).ssid_name != null) {
                        patch_config.ssid_name = ((WifiConfig)config).ssid_name;
                    }
                    if (((WifiConfig)config).wireless_security != null) {
                        if (patch_config.wireless_security == null) {
                            patch_config.wireless_security = new WifiSecurityConfig();
                            // 3600 is used only when the patch had no security block of its own.
                            patch_config.wireless_security.key_interval = 3600;
                        }
                        String encryption = ((WifiConfig)config).wireless_security.encryption;
                        // Only WPA2_PSK and DISABLED are copied over. Any other edited encryption
                        // leaves the patch's value as DirtyPatcher produced it.
                        if (GsonRules.EncryptType2.WPA2_PSK.getTag().equals(encryption)) {
                            patch_config.wireless_security.encryption = encryption;
                        } else if (GsonRules.EncryptType2.DISABLED.getTag().equals(encryption)) {
                            patch_config.wireless_security.encryption = encryption;
                        }

                        // The passphrase is copied only when the resulting encryption is WPA2_PSK
                        // and the edited config carries a wpa block.
                        if (GsonRules.EncryptType2.WPA2_PSK.getTag().equals(patch_config.wireless_security.encryption) &&
                                ((WifiConfig)config).wireless_security.wpa != null) {
                            if (patch_config.wireless_security.wpa == null) {
                                patch_config.wireless_security.wpa = new WifiSecurityConfig.PskConfig();
                            }
                            patch_config.wireless_security.wpa.passphrase = ((WifiConfig)config).wireless_security.wpa.passphrase;
                        }
                    }
                }
            }
            return patch_config;
        } else if (config instanceof StaModeConfig) {
            StaModeConfig patch_config = (StaModeConfig) DirtyPatcher.patchClass((StaModeConfig) device_config, (StaModeConfig) config);

            // extender 被修改過但沒有差異時, 直接使用修改後的設定
            if (need_enable_change &&
                    mThis.extender_edited &&
                    patch_config == null) {
                patch_config = (StaModeConfig) config;
            }

            if (patch_config != null) {
                // Any non-null STA patch always carries ssid_name, encryption and prebssid_enable
                // from the edited config, whether or not they changed.
                patch_config.ssid_name = ((StaModeConfig) config).ssid_name;
                patch_config.encryption = ((StaModeConfig) config).encryption;
                patch_config.prebssid_enable = ((StaModeConfig) config).prebssid_enable;
                // bssid is sent only while prebssid_enable is true. Otherwise it is cleared so no
                // earlier bssid goes out with the patch.
                if (patch_config.prebssid_enable != null && patch_config.prebssid_enable) {
                    patch_config.bssid = ((StaModeConfig) config).bssid;
                } else {
                    patch_config.bssid = null;
                }

                String encryption = patch_config.encryption;
                // The wpa and wep blocks are exclusive: PSK keeps wpa and clears wep, WEP keeps
                // wep and clears wpa, and any other encryption clears both.
                if (GsonRules.EncryptType2.WPA2_PSK.getTag().equals(encryption) ||
                        GsonRules.EncryptType2.WPA_PSK.getTag().equals(encryption)) {
                    patch_config.wpa = ((StaModeConfig) config).wpa;
                    patch_config.wep = null;
                    if (patch_config.wpa == null) {
                        patch_config.wpa = new StaModeConfig.PskSimpleConfig();
                        // A missing wpa block gets auth_type from staAuthType, or AES when that is
                        // unset.
                        patch_config.wpa.auth_type = mThis.staAuthType == null ?
                                GsonRules.AuthType2.AES.getTag() :
                                mThis.staAuthType.getTag();
                    }
                } else if (GsonRules.EncryptType2.WEP.getTag().equals(encryption)) {
                    StaModeConfig.WepConfig wepConfig = ((StaModeConfig) config).wep;
                    if (wepConfig != null) {
                        // Null WEP keys become empty strings. This writes into the edited config
                        // held in ssidConfigs, not into the patch alone.
                        if (wepConfig.key1 == null)
                            wepConfig.key1 = "";
                        if (wepConfig.key2 == null)
                            wepConfig.key2 = "";
                        if (wepConfig.key3 == null)
                            wepConfig.key3 = "";
                        if (wepConfig.key4 == null)
                            wepConfig.key4 = "";
                    }
                    patch_config.wpa = null;
                    patch_config.wep = wepConfig;
                } else {
                    patch_config.wpa = null;
                    patch_config.wep = null;
                }
                if (DeviceDashboardActivity.isShowExtender() && need_enable_change) {
                    if (patch_config.change_erp_ssid == null) {
                        patch_config.change_erp_ssid = new StaModeConfig.ErpConfig();
                    }
                    Boolean isErpEnable = null;
                    if (patch_config.change_erp_ssid.enable != null) {
                        isErpEnable = patch_config.change_erp_ssid.enable;
                    } else {
                        // Falls back to the edited config's extender block. Here the edited config
                        // must carry a non-null change_erp_ssid.
                        isErpEnable = ((StaModeConfig) config).change_erp_ssid.enable;
                    }
                    if (isErpEnable != null && isErpEnable) {
                        patch_config.change_erp_ssid.enable = true;
                        patch_config.change_erp_ssid.rp_ssid_name = ((StaModeConfig) config).change_erp_ssid.rp_ssid_name;
                        String change_erp_encryption = ((StaModeConfig) config).change_erp_ssid.encryption;
                        if (GsonRules.EncryptType2.WPA2_PSK.getTag().equals(change_erp_encryption)) {
                            patch_config.change_erp_ssid.encryption = change_erp_encryption;
                            patch_config.change_erp_ssid.passphrase = ((StaModeConfig) config).change_erp_ssid.passphrase;
                            // The extender SSID always uses AES with WPA2_PSK.
                            patch_config.change_erp_ssid.auth_type = GsonRules.AuthType.AES.getTag();
                        } else if (GsonRules.EncryptType2.DISABLED.getTag().equals(change_erp_encryption)) {
                            patch_config.change_erp_ssid.encryption = change_erp_encryption;
                        }
                    } else {
                        // When the extender SSID is off, every other field is nulled, so only
                        // enable=false is sent.
                        patch_config.change_erp_ssid.enable = false;
                        patch_config.change_erp_ssid.auth_type = null;
                        patch_config.change_erp_ssid.encryption = null;
                        patch_config.change_erp_ssid.passphrase = null;
                        patch_config.change_erp_ssid.rp_ssid_name = null;
                    }
                }
            }
            return patch_config;
        }
        return null;
    }


    /**
     * With support_wds_setting, only the changed fields per radio are returned. Otherwise the full
     * edited map is returned.
     */
    public static Map<GsonRules.WifiRadioType, WifiRadioConfig> getEditedWifiRadioConfig() {
        if (mThis == null) {
            return null;
        } else if (mThis.support_wds_setting) {
            return getWifiRadioConfigPatch();
        } else {
            return mThis.wifiRadioConfigMap;
        }
    }

    public static Map<GsonRules.WifiRadioType, WifiRadioConfig> getWifiRadioConfigPatch() {
        if (mThis == null ||
                mThis.wifiRadioConfigMap == null) {
            return null;
        }
        Map<GsonRules.WifiRadioType, WifiRadioConfig> original = DeviceDashboard_config.getWifiRadioConfig();
        Map<GsonRules.WifiRadioType, WifiRadioConfig> modified = mThis.wifiRadioConfigMap;

        Map<GsonRules.WifiRadioType, WifiRadioConfig> patches = new HashMap<>();
        // Radios whose patch is null are left out, so an empty map means no radio changed.
        for (GsonRules.WifiRadioType key : modified.keySet()) {
            WifiRadioConfig patch = DirtyPatcher.patchClass(original.get(key), modified.get(key));
            if (patch != null) {
                patches.put(key, patch);
            }
        }
        return patches;
    }

    /**
     * On first use, fills wifiRadioConfigMap with a new WifiRadioConfig built from each device
     * entry. Edits are then made on these, and getWifiRadioConfigPatch compares them against the
     * device map. The copy runs only while the map is empty, so it retries if the device config
     * was null before. A null radio asks whether any radio config exists.
     */
    private boolean checkWifiRadioConfig(GsonRules.WifiRadioType radio) {
        if (wifiRadioConfigMap.isEmpty()) {
            if (DeviceDashboard_config.getWifiRadioConfig() != null) {
                for (Map.Entry<GsonRules.WifiRadioType, WifiRadioConfig> entry : DeviceDashboard_config.getWifiRadioConfig().entrySet()) {
                    wifiRadioConfigMap.put(entry.getKey(), new WifiRadioConfig(entry.getValue()));
                }
            }
        }
        if (radio == null) return !wifiRadioConfigMap.isEmpty();
        return wifiRadioConfigMap.containsKey(radio);
    }
    /**
     * Copies the device config for one opmode/ssid on first use. Entries already present are never
     * replaced, so earlier edits survive repeated calls. Opmodes not listed below are not copied,
     * and the method then returns false.
     */
    private boolean checkSsidConfig(GsonRules.OpModeApiType opmode, String ssid) {
        if (ssidConfigs == null) ssidConfigs = new HashMap<>();
        if (ssidConfigs.isEmpty() ||
                !ssidConfigs.containsKey(opmode) ||
                !ssidConfigs.get(opmode).containsKey(ssid)) {
            if (DeviceDashboard_config.getSsidConfig(opmode, ssid) != null) {
                ApiRequest ssid_config = null;
                Object config = DeviceDashboard_config.getSsidConfig(opmode, ssid);
                switch (opmode) {
                    case ENJET_ON:
                    case WDS_AP_24g:
                    case WDS_AP_5g:
                    case WDS_AP_5g2: case ACCESS_POINT:
                        ssid_config = new WifiConfig((WifiConfig) config);
                        break;
                    case WDS_STA_24g: case STA_24g: case STA_AP_24g: case P2P_STA_AP_24g:
                    case WDS_STA_5g: case STA_5g: case STA_AP_5g: case P2P_STA_AP_5g:
                    case WDS_STA_5g2: case STA_5g2: case STA_AP_5g2: case P2P_STA_AP_5g2:
                        ssid_config = new StaModeConfig((StaModeConfig) config);
                        break;
                }
                if (ssid_config != null) {
                    Map<String, Object> ssid_map;
                    if (ssidConfigs.get(opmode) == null) {
                        ssid_map = new HashMap<>();
                    } else {
                        ssid_map = ssidConfigs.get(opmode);
                    }
                    ssid_map.put(ssid, ssid_config);
                    ssidConfigs.put(opmode, ssid_map);
                }
            }
        }
        return !ssidConfigs.isEmpty() &&
                ssidConfigs.containsKey(opmode) &&
                ssidConfigs.get(opmode).containsKey(ssid);
    }
    /**
     * Same lazy copy as checkWifiRadioConfig, for WDS link configs. A null mode asks whether any
     * link config exists.
     */
    private boolean checkWdsLinkConfig(GsonRules.WdsLinkMode mode) {
        if (wdsConfigMap.isEmpty()) {
            if (DeviceDashboard_config.getWdsLinkConfigs() != null) {
                for (Map.Entry<GsonRules.WdsLinkMode, WdsLinkConfig> entry : DeviceDashboard_config.getWdsLinkConfigs().entrySet()) {
                    wdsConfigMap.put(entry.getKey(), new WdsLinkConfig(entry.getValue()));
                }
            }
        }
        if (mode == null) return !wdsConfigMap.isEmpty();
        return wdsConfigMap.containsKey(mode);
    }
}
