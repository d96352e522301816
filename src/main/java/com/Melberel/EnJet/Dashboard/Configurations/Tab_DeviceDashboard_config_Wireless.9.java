package com.Melberel.EnJet.Dashboard.Configurations;

import static connect.gson.metadata.GsonRules.OpMode.ACCESS_POINT;
import static connect.gson.metadata.GsonRules.OpMode.P2P_STA_AP;
import static connect.gson.metadata.GsonRules.OpMode.STA;
import static connect.gson.metadata.GsonRules.OpMode.STA_AP;
import static connect.gson.metadata.GsonRules.OpMode.WDS_AP;
import static connect.gson.metadata.GsonRules.OpMode.WDS_BRIDGE;
import static connect.gson.metadata.GsonRules.OpMode.WDS_STA;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.Dashboard.DeviceDashboardActivity;
import com.Melberel.EnJet.Dashboard.DeviceDashboard_config;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator.RestEnum;
import connect.gson.ChannelListInfo;
import connect.gson.StaModeConfig;
import connect.gson.WdsLinkConfig;
import connect.gson.WifiConfig;
import connect.gson.WifiRadioConfig;
import connect.gson.WifiSecurityConfig;
import connect.gson.metadata.GsonRules.AuthType;
import connect.gson.metadata.GsonRules.ChannelHtMode;
import connect.gson.metadata.GsonRules.EncryptType;
import connect.gson.metadata.GsonRules.EncryptType2;
import connect.gson.metadata.GsonRules.OpMode;
import connect.gson.metadata.GsonRules.OpModeApiType;
import connect.gson.metadata.GsonRules.StaPriority;
import connect.gson.metadata.GsonRules.WDSLinkSecurityType;
import connect.gson.metadata.GsonRules.WdsLinkMode;
import connect.gson.metadata.GsonRules.WifiRadioType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wireless tab of the device dashboard. Each picker edits the in-memory configs held here, then
 * calls DeviceDashboard_config.setDeviceDashboardMode().
 */
public class Tab_DeviceDashboard_config_Wireless extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private ToggleButton switch_p2p_24g;
    private ToggleButton switch_p2p_5g;
    private ToggleButton switch_p2p_5g2;

    private ToggleButton switch_wds_link_mac1;
    private ToggleButton switch_wds_link_mac2;
    private ToggleButton switch_wds_link_mac3;
    private ToggleButton switch_wds_link_mac4;

    //wireless
    private Map<OpModeApiType, Map<String, Object>> ssidConfigs = null;
    /**
     * All three maps are keyed by radio type. opmodeMap holds each radio's current op mode, which
     * drives the op-mode, channel and HT pickers.
     */
    private Map<WdsLinkMode, WdsLinkConfig> wdsConfigMap = new HashMap<>();
    private Map<WifiRadioType, WifiRadioConfig> wifiRadioConfigMap = new HashMap<>();
    private Map<WifiRadioType, OpMode> opmodeMap = new HashMap<>();

    private String distance = null;
    private Integer txpower24g0 = null;
    private Integer txpower5g0 = null;
    private Integer txpower5g20 = null;

    /**
     * Both stay -1 until set. The tx power picker builds its range from them.
     */
    private int maxTxPower = -1;
    private int minTxPower = -1;
    private boolean supportWpa3 = false;

    private boolean support_wds_setting = false;

    private boolean hasAP = false;
    private boolean hasWDS_AP = false;
    private boolean hasWDS_STA = false;
    private boolean hasSTA = false;
    private boolean hasSTA_AP = false;
    private boolean hasWDS_bridge = false;
    private boolean hasWDS_STA_AP = false;

    private boolean channel_lock = false;

    private HashMap<WifiRadioType, ChannelListInfo> channelHTMap = new HashMap<>();

    private String distance_km;

    private void showSecurityPicker(OpMode opMode, boolean isEnjetOn, TextView tv_security, String ssid) {
        // Station-side modes use EncryptType2 tags on a StaModeConfig. Every other mode uses
        // EncryptType tags on a WifiConfig's wireless_security.
        boolean is_sta_mode = opMode == STA || opMode == WDS_STA || opMode == STA_AP || opMode == P2P_STA_AP;
        // This is resolved once when the picker opens. The callback uses the same key to look up
        // ssidConfigs.
        OpModeApiType opModeApiType = NVMUtils.transferToOpModeApiType(opMode, getOpmodeRadioType(opMode), isEnjetOn);
        if (is_sta_mode) {
            List<EncryptType2> encs = (List) RestEnum.getTags(EncryptType2.class, true);
            List<EncryptType2> encs_remian = new ArrayList<>();
            for (EncryptType2 enc : encs) {
                // The picker index points into this filtered list, so the pick must be read from
                // encs_remian and not from the full tag list.
                if (NVMUtils.isSupportSecurityType(enc, supportWpa3)) {
                    encs_remian.add(enc);
                }
            }
            NVMUtils.showEnumListPicker(getActivity(), encs_remian, tv_security.getText().toString(), supportWpa3, v -> {

                // While the dashboard mode is 2, the saving toast is shown and the pick is
                // dropped, leaving the config untouched. The same rule opens every picker callback
                // below.
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    Toast.makeText(getActivity(), getString(R.string.configuration_saving_toast), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!checkSsidConfig(opModeApiType, ssid)) return;
                NumberPicker numberPicker = (NumberPicker) v;
                EncryptType2 encryptType2 = encs_remian.get(numberPicker.getValue());
                Object ssidConfig = ssidConfigs.get(opModeApiType).get(ssid);
                switch (opMode) {
                    case WDS_STA:
                    case STA:
                    case STA_AP:
                    case P2P_STA_AP:
                        ((StaModeConfig) ssidConfig).encryption = encryptType2.getTag();
                        updateSecurity2(encryptType2.getTag(), ssid);
                        DeviceDashboard_config.setDeviceDashboardMode();
                        break;
                    default:
                        Toast.makeText(getActivity(), "Not support this op mode", Toast.LENGTH_LONG).show();
                }
            });
        } else {
            List<EncryptType> encs = (List) RestEnum.getTags(EncryptType.class, true);
            List<EncryptType> encs_remian = new ArrayList<>();
            for (EncryptType enc : encs) {
                if (NVMUtils.isSupportSecurityType(enc, supportWpa3)) {
                    encs_remian.add(enc);
                }
            }
            NVMUtils.showEnumListPicker(getActivity(), encs_remian, tv_security.getText().toString(), supportWpa3, v -> {
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    Toast.makeText(getActivity(), getString(R.string.configuration_saving_toast), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!checkSsidConfig(opModeApiType, ssid)) return;
                NumberPicker numberPicker = (NumberPicker) v;
                EncryptType encryptType = encs_remian.get(numberPicker.getValue());
                Object ssidConfig = ssidConfigs.get(opModeApiType).get(ssid);
                switch (opMode) {
                    case ACCESS_POINT:
                    case WDS_AP:
                        if (ssidConfig != null) {
                            WifiConfig ac_wifi_config = (WifiConfig) ssidConfig;
                            // A missing security block is created with AES as auth type before the
                            // encryption is set.
                            if(ac_wifi_config.wireless_security == null){
                                ac_wifi_config.wireless_security = new WifiSecurityConfig();
                                ac_wifi_config.wireless_security.auth_type = AuthType.AES.getTag();
                            }
                            ac_wifi_config.wireless_security.encryption = encryptType.getTag();
                        }
                        // The display is updated even when no config exists for this SSID.
                        updateSecurity(opMode, encryptType.getTag(), ssid, isEnjetOn);
                        DeviceDashboard_config.setDeviceDashboardMode();
                        break;
                    default:
                        Toast.makeText(getActivity(), "Not support this op mode", Toast.LENGTH_LONG).show();
                }
            });
        }

    }

    /**
     * Lists all WDS link security tags and writes the pick to the link config of the WDS AP radio,
     * or of the WDS bridge radio when there is no WDS AP radio.
     */
    private void showWdsLinkSecurityPicker(TextView textView) {
        List<WDSLinkSecurityType> encs = (List) RestEnum.getTags(WDSLinkSecurityType.class, true);
        NVMUtils.showEnumListPicker(getActivity(), encs, textView.getText().toString(), view -> {

            int mode = DeviceDashboardActivity.getDeviceDashboardMode();
            if (mode == 2) {
                Toast.makeText(getActivity(), getString(R.string.configuration_saving_toast), Toast.LENGTH_SHORT).show();
                return;
            }
            NumberPicker numberPicker = (NumberPicker) view;
            // Prefer the WDS AP radio, fall back to the WDS bridge radio
            OpMode wdslink_opmode = WDS_AP;
            WifiRadioType wdslink_radio = getOpmodeRadioType(WDS_AP);
            if (wdslink_radio == null) {
                wdslink_radio = getOpmodeRadioType(WDS_BRIDGE);
                if (wdslink_radio != null) {
                    wdslink_opmode = WDS_BRIDGE;
                }
            }
            // With neither a WDS AP nor a WDS bridge radio, a null radio is passed with WDS_AP. A
            // null link mode or a missing link config ends the callback without changes.
            WdsLinkMode opMode = NVMUtils.getWdsLinkMode(wdslink_opmode, wdslink_radio);
            if (opMode == null) return;
            if (!checkWdsLinkConfig(opMode)) return;
            WDSLinkSecurityType security = encs.get(numberPicker.getValue());
            WdsLinkConfig linkConfig = wdsConfigMap.get(opMode);
            if (linkConfig == null) return;
            linkConfig.security = security.getTag();
            updateWdsLinkSecurity(security.getTag());
            DeviceDashboard_config.setDeviceDashboardMode();

        });

    }

    private void showOpmodePicker(WifiRadioType radioType, TextView target_opmode_text) {
        final ArrayList<OpMode> opmodes = new ArrayList<>();
        // This compares display strings, so the check follows the text the view currently shows
        // rather than opmodeMap.
        boolean show_ap = OpMode.ACCESS_POINT.getDisplayTag(getActivity()).equals(target_opmode_text.getText().toString());
        int ap_count = 0;
        if (show_ap) {
            for (OpMode opmode : opmodeMap.values()) {
                if (opmode != ACCESS_POINT) ap_count++;
            }
        }
        // Only Access Point is offered when this view shows Access Point, more than one radio is
        // known, and at least one radio runs another mode. ap_count counts radios not in
        // ACCESS_POINT. Example: 2.4G on Access Point and 5G on WDS STA give ap_count 1, so the
        // list for the 2.4G radio holds only ACCESS_POINT.
        boolean disable_wds_settings = opmodeMap.size() > 1 && ap_count > 0;

        if (hasAP) opmodes.add(ACCESS_POINT);
        if (hasWDS_AP && !disable_wds_settings) opmodes.add(WDS_AP);
        if (hasWDS_STA && !disable_wds_settings) opmodes.add(WDS_STA);
        if (hasSTA && !disable_wds_settings) opmodes.add(STA);
        if (hasSTA_AP && !disable_wds_settings) opmodes.add(STA_AP);
        if (hasWDS_STA_AP && !disable_wds_settings) opmodes.add(P2P_STA_AP);
        if (hasWDS_bridge && !disable_wds_settings) opmodes.add(WDS_BRIDGE);
        // With no op mode to offer, no picker is shown.
        if (opmodes.isEmpty()) return;
        NVMUtils.showEnumListPicker(getActivity(), opmodes, target_opmode_text.getText().toString(), support_wds_setting, DeviceDashboardActivity.isShowExtender(), true, view -> {
            int saveing_mode = DeviceDashboardActivity.getDeviceDashboardMode();
            if (saveing_mode == 2) {
                Toast.makeText(getActivity(), getString(R.string.configuration_saving_toast), Toast.LENGTH_SHORT).show();
                return;
            }
            NumberPicker numberPicker = (NumberPicker) view;
            OpMode opMode = opmodes.get(numberPicker.getValue());
            boolean isChange = switchOpmode(radioType, opMode);
            // Nothing is written when switchOpmode reports no change.
            if (!isChange) return;
            if (!checkWifiRadioConfig(radioType)) return;
            WifiRadioConfig wifiRadioConfig = wifiRadioConfigMap.get(radioType);
            // The config stores the P2P-adjusted tag while the text shows the mode as picked, so
            // the two can differ when WDS settings are supported.
            OpMode p2pOpMode = convertOpModeToP2pTag(radioType, opMode);
            wifiRadioConfig.opmode = p2pOpMode.getTag();
            DeviceDashboard_config.setDeviceDashboardMode();
            setOpmodeTextView(target_opmode_text, opMode);
        });
    }

    /**
     * Maps WDS_AP to ACCESS_POINT and WDS_STA to STA only when WDS settings are supported. All
     * other modes pass through.
     */
    private OpMode convertP2pOpMode(OpMode opMode) {
        if (support_wds_setting) {
            if (opMode == WDS_AP) opMode = ACCESS_POINT;
            else if (opMode == WDS_STA) opMode = STA;
        }
        return opMode;
    }

    /**
     * Without WDS settings support, the mode is returned as picked. Otherwise the P2P switch of
     * the given radio decides the tag, and a radio type outside the three handled ones counts as
     * off.
     */
    private OpMode convertOpModeToP2pTag(WifiRadioType radioType, OpMode opMode) {
        if (!support_wds_setting) {
            return opMode;
        }
        boolean isOn = false;
        switch (radioType) {
            case RADIO_24G:
                isOn = switch_p2p_24g.isChecked();
                break;
            case RADIO_5G:
                isOn = switch_p2p_5g.isChecked();
                break;
            case RADIO_5G2:
                isOn = switch_p2p_5g2.isChecked();
                break;
        }
        return NVMUtils.convertP2pOpMode(opMode, isOn);
    }

    private void setOpmodeTextView(TextView target_opmode_text, OpMode opMode) {
        String msg = "--";
        if (opMode != null) {
            msg = opMode.getDisplayTag(getContext(), support_wds_setting, true, DeviceDashboardActivity.isShowExtender());
        }
        target_opmode_text.setText(msg);
    }

    private void showDistancePicker(TextView distance_text) {
        final ArrayList<Integer> dis_binding = new ArrayList<>();
        // Distances run from 0 to 30, so the picker index equals the distance.
        for (int i = 0; i <= 30; i++) {
            dis_binding.add(i);
        }
        NVMUtils.showRangePicker(getActivity(), dis_binding, distance, value -> dis_binding.get(value).toString(), view -> {
            int mode = DeviceDashboardActivity.getDeviceDashboardMode();
            if (mode == 2) {
                Toast.makeText(getActivity(), getString(R.string.configuration_saving_toast), Toast.LENGTH_SHORT).show();
                return;
            }
            // The distance is applied to every radio, so no single radio is passed to the check.
            if (!checkWifiRadioConfig(null)) return;
            NumberPicker numberPicker = (NumberPicker) view;
            Integer val = dis_binding.get(numberPicker.getValue());
            // The string form seeds the picker the next time it opens.
            distance = val.toString();
            distance_text.setText(distance + " " + distance_km);
            Set<Map.Entry<WifiRadioType, WifiRadioConfig>> entries = wifiRadioConfigMap.entrySet();
            for (Map.Entry<WifiRadioType, WifiRadioConfig> entry : entries) {
                WifiRadioConfig wifiRadioConfig = entry.getValue();
                wifiRadioConfig.distance = val;
            }

            DeviceDashboard_config.setDeviceDashboardMode();
        });

    }

    private void showTimeslotPicker(WifiRadioType radio, TextView textView) {
        String auto_msg = getString(R.string.Auto);
        final ArrayList<Integer> timeslot_binding = new ArrayList<>();
        timeslot_binding.add(0);
        for (int i = 2; i <= 7; i++) {
            timeslot_binding.add(i);
        }
        // The label callback receives a picker index, not a slot value. The list is 0, 2, 3, 4, 5,
        // 6, 7, so index 0 reads Auto and index 1 reads 2. A slot of 1 is never offered.
        NVMUtils.showRangePicker(getActivity(), timeslot_binding, textView.getText().toString(), value -> value != 0 ? "" + timeslot_binding.get(value) : auto_msg, view -> {
            int mode = DeviceDashboardActivity.getDeviceDashboardMode();
            if (mode == 2) {
                Toast.makeText(getActivity(), getString(R.string.configuration_saving_toast), Toast.LENGTH_SHORT).show();
                return;
            }
            if (!checkWifiRadioConfig(radio)) return;
            NumberPicker numberPicker = (NumberPicker) view;
            int radioIndex = numberPicker.getValue();
            Integer timeslot = 0;
            if (radioIndex == 0) {
                textView.setText(auto_msg);
            } else {
                timeslot = timeslot_binding.get(radioIndex);
                textView.setText("" + timeslot);
            }
            WifiRadioConfig wifiRadioConfig = wifiRadioConfigMap.get(radio);
            // The slot is written only when the radio has an enjet AP role, with 0 stored for
            // Auto. The text is updated either way.
            if (wifiRadioConfig.enjet != null && wifiRadioConfig.enjet.AP_role != null) {
                wifiRadioConfig.enjet.AP_role.ap_time_slot = timeslot;
            }
            DeviceDashboard_config.setDeviceDashboardMode();
        });
    }

    private void showStaPriorityPicker(WifiRadioType radio, TextView textView) {
        List<StaPriority> priorities = Arrays.asList(StaPriority.values());
        NVMUtils.showEnumListPicker(getActivity(), priorities, textView.getText().toString(), view -> {
            int mode = DeviceDashboardActivity.getDeviceDashboardMode();
            if (mode == 2) {
                Toast.makeText(getActivity(), getString(R.string.configuration_saving_toast), Toast.LENGTH_SHORT).show();
                return;
            }
            NumberPicker numberPicker = (NumberPicker) view;
            StaPriority priority = priorities.get(numberPicker.getValue());
            textView.setText(priority.getDisplayTag(getActivity()));
            WifiRadioConfig wifiRadioConfig = wifiRadioConfigMap.get(radio);
            // There is no checkWifiRadioConfig call here. A missing radio config or Station role
            // only skips the write, while the text and dashboard mode still change.
            if (wifiRadioConfig != null) {
                if (wifiRadioConfig.enjet != null && wifiRadioConfig.enjet.Station_role != null) {
                    wifiRadioConfig.enjet.Station_role.priority = priority.getTag();
                }
            }
            DeviceDashboard_config.setDeviceDashboardMode();
        });
    }

    /**
     * Returns null after a toast when the radio has no channel info, no HT mode is given, or the
     * mode has no channel list. HT modes outside the four handled ones leave channels null and
     * take the same path.
     */
    private ArrayList<Integer> getChannelList(WifiRadioType radioType, ChannelHtMode htMode) {
        ChannelListInfo channelListInfo = channelHTMap.get(radioType);
        if (channelListInfo == null) {
            Toast.makeText(getActivity(), getString(R.string.channel_empty_toast), Toast.LENGTH_SHORT).show();
            return null;
        }


        if (htMode == null) {
            Toast.makeText(getActivity(), getString(R.string.channel_ht_empty_toast), Toast.LENGTH_SHORT).show();
            return null;
        }
        ArrayList<Integer> ch_binding = new ArrayList<>();
        Integer[] channels = null;
        switch (htMode) {
            case HT20:
                channels = channelListInfo.ht_20;
                break;
            case HT20_40:
                channels = channelListInfo.ht_20_40;
                break;
            case HT80:
                channels = channelListInfo.ht_80;
                break;
            case HT40:
                channels = channelListInfo.ht_40;
                break;
        }
        if (channels == null) {
            Toast.makeText(getActivity(), getString(R.string.channel_empty_toast), Toast.LENGTH_SHORT).show();
            return null;
        }
        OpMode opMode = opmodeMap.get(radioType);
        boolean supportAutoChannel = NVMUtils.supportAutoChannel(opMode);
        // The 0 entry stands for Auto and is only added when the radio's current op mode allows
        // auto channel. Otherwise index 0 is the first real channel.
        if (supportAutoChannel) {
            ch_binding.add(0);
        }
        ch_binding.addAll(Arrays.asList(channels));
        return ch_binding;
    }

    private void showChannelPicker(WifiRadioType radioType, ChannelHtMode htMode, TextView channelText) {
        // Channel and HT pickers are refused with a loading toast while channel_lock is set.
        if (channel_lock) {
            Toast.makeText(getActivity(), getString(R.string.channel_loading_toast), Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<Integer> ch_binding = getChannelList(radioType, htMode);
        if (ch_binding == null) return;
        OpMode opMode = opmodeMap.get(radioType);
        // This must agree with getChannelList, because the leading 0 added there is what makes
        // index 0 mean Auto here. If they disagreed, a real channel would be labelled Auto, or 0
        // would be shown as a channel.
        boolean supportAutoChannel = NVMUtils.supportAutoChannel(opMode);
        String auto_msg = getString(R.string.Auto);
        NVMUtils.showRangePicker(getActivity(), ch_binding, channelText.getText().toString().trim().toUpperCase(), value -> {
            if (supportAutoChannel && value == 0) return auto_msg;
            return "" + ch_binding.get(value);
        }, view -> {
            int mode = DeviceDashboardActivity.getDeviceDashboardMode();
            if (mode == 2) {
                Toast.makeText(getActivity(), getString(R.string.configuration_saving_toast), Toast.LENGTH_SHORT).show();
                return;
            }
            if (!checkWifiRadioConfig(radioType)) return;
            NumberPicker numberPicker = (NumberPicker) view;
            int radioIndex = numberPicker.getValue();
            Integer channel;
            channel = ch_binding.get(radioIndex);
            wifiRadioConfigMap.get(radioType).channel = channel;
            DeviceDashboard_config.setDeviceDashboardMode();
            if (supportAutoChannel && channel == 0) {
                channelText.setText(auto_msg);
            } else {
                channelText.setText("" + channel);
            }

        });
    }

    private void showChannelHTPicker(WifiRadioType radioType, TextView channelHtText) {
        if (channel_lock) {
            Toast.makeText(getActivity(), getString(R.string.channel_loading_toast), Toast.LENGTH_SHORT).show();
            return;
        }

        ArrayList<ChannelHtMode> htModes = getChannelConfig(radioType);
        if (htModes == null || htModes.size() == 0) {
            Toast.makeText(getActivity(), getString(R.string.channel_ht_empty_toast), Toast.LENGTH_SHORT).show();
            return;
        }
        NVMUtils.showEnumListPicker(getActivity(), htModes, channelHtText.getText().toString().trim().toUpperCase(), view -> {
            int mode = DeviceDashboardActivity.getDeviceDashboardMode();
            if (mode == 2) {
                Toast.makeText(getActivity(), getString(R.string.configuration_saving_toast), Toast.LENGTH_SHORT).show();
                return;
            }
            if (!checkWifiRadioConfig(radioType)) return;
            NumberPicker numberPicker = (NumberPicker) view;
            int radioIndex = numberPicker.getValue();
            DeviceDashboard_config.setDeviceDashboardMode();
            ChannelHtMode htMode = htModes.get(radioIndex);
            wifiRadioConfigMap.get(radioType).ht_mode = htMode.getTag();
            channelHtText.setText(htMode.getDisplayTag(getContext()));
            // The channel arrays are chosen by HT mode, so the channel side is refreshed after the
            // HT mode changes.
            updateChannel(radioType, htMode);
        });

    }

    private void showTxPowerPicker(WifiRadioType radioType, TextView txPowerText) {
        String auto_msg = getString(R.string.Auto);
        final ArrayList<Integer> tx_power_list = new ArrayList<>();
        // Index 0 is a 0 meaning Auto, followed by minTxPower..maxTxPower inclusive. Example: min
        // 10 and max 12 give 0, 10, 11, 12. If min exceeds max, only Auto is offered. With both
        // still at -1 the list is 0 and -1.
        tx_power_list.add(0);
        for (int i = minTxPower; i <= maxTxPower; i++) {
            tx_power_list.add(i);
        }

        NVMUtils.showRangePicker(getActivity(), tx_power_list, txPowerText.getText().toString().trim().toUpperCase(), value -> {
            if (value == 0) return auto_msg;
            return "" + tx_power_list.get(value);
        }, view -> {
            int mode = DeviceDashboardActivity.getDeviceDashboardMode();
            if (mode == 2) {
                Toast.makeText(getActivity(), getString(R.string.configuration_saving_toast), Toast.LENGTH_SHORT).show();
                return;
            }
            if (!checkWifiRadioConfig(radioType)) return;
            DeviceDashboard_config.setDeviceDashboardMode();
            NumberPicker numberPicker = (NumberPicker) view;
            int radioIndex = numberPicker.getValue();
            Integer txpower = tx_power_list.get(radioIndex);
            wifiRadioConfigMap.get(radioType).tx_power = txpower;
            switch (radioType) {
                // The picked power is also cached per radio, with 0 kept as the Auto value.
                case RADIO_24G:
                    txpower24g0 = txpower;
                    break;
                case RADIO_5G:
                    txpower5g0 = txpower;
                    break;
                case RADIO_5G2:
                    txpower5g20 = txpower;
                    break;
            }
            if (txpower == 0) {
                txPowerText.setText(auto_msg);
            } else {
                txPowerText.setText("" + txpower);
            }
        });
    }

    private ArrayList<ChannelHtMode> getChannelConfig(WifiRadioType radioType) {
        // Returns null when the radio has no channel info; the HT picker treats this like an empty
        // list.
        ArrayList<ChannelHtMode> htModes = null;
        if (channelHTMap != null && channelHTMap.containsKey(radioType)) {
            htModes = new ArrayList<>();
            boolean disable_HT20 = false;
            // On the 2.4G radio in WDS AP mode with any of the four WDS link switches on, HT20_40
            // is left out of the offered modes. HT20, HT40 and HT80 are unaffected.
            if (radioType == WifiRadioType.RADIO_24G && opmodeMap.get(radioType) == WDS_AP && (switch_wds_link_mac1.isChecked() || switch_wds_link_mac2.isChecked() || switch_wds_link_mac3.isChecked() || switch_wds_link_mac4.isChecked())) {
                disable_HT20 = true;
            }
            ChannelListInfo channelListInfo = channelHTMap.get(radioType);
            boolean htMode20 = channelListInfo.ht_20 != null;
            boolean htMode20_40 = channelListInfo.ht_20_40 != null && (!disable_HT20);
            boolean htMode40 = channelListInfo.ht_40 != null;
            boolean htMode80 = channelListInfo.ht_80 != null;
            // Modes are offered in the order HT20, HT20_40, HT40, HT80, and only for arrays
            // present in the channel info.
            if (htMode20) htModes.add(ChannelHtMode.HT20);
            if (htMode20_40) htModes.add(ChannelHtMode.HT20_40);
            if (htMode40) htModes.add(ChannelHtMode.HT40);
            if (htMode80) htModes.add(ChannelHtMode.HT80);
        }
        return htModes;
    }

}
