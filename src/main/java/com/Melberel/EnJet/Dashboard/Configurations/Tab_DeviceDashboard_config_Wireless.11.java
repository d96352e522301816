package com.Melberel.EnJet.Dashboard.Configurations;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.Dashboard.DeviceDashboardActivity;
import com.Melberel.EnJet.Dashboard.DeviceDashboard_config;
import com.Melberel.EnJet.R;
import connect.gson.WifiConfig;
import connect.gson.WifiRadioConfig;
import connect.gson.metadata.GsonRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Device Dashboard > Configuration
 */
public class Tab_DeviceDashboard_config_Wireless extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static Tab_DeviceDashboard_config_Wireless mThis = null;
    private LinearLayout layout_radio_wrapper_24g, layout_radio_wrapper_5g, layout_radio_wrapper_5g2, layout_ap_wrapper_24g, layout_ap_wrapper_5g, layout_ap_wrapper_5g2;
    private LinearLayout layout_enable_bands_enjet, layout_ssid1_all, layout_station_priority_24g, layout_station_priority_5g, layout_station_priority_5g2;
    private LinearLayout layout_ap_time_slot_24g, layout_ap_time_slot_5g, layout_ap_time_slot_5g2, layout_distance, layout_wds_link;
    private LinearLayout layout_ssid_ap, layout_ssid_enjet, layout_ssid_sta, layout_ssid_wds_ap;
    private LinearLayout layout_vlanid1, layout_vlanid2, layout_vlanid1_wds_ap, layout_vlanid2_wds_ap, layout_vlanid_enjet;
    private LinearLayout linear_ssid1, linear_ssid2, linear_ssid_enjet, linear_wds_ap_ssid1, linear_wds_ap_ssid2;
    private NestedScrollView scrollView;
    private View divider_ssid1_enable, divider_ssid2_enable, divider_ssid1_wds_ap_enable, divider_ssid2_wds_ap_enable, divider_ssid_enjet_enable;
    private CheckBox checkbox_24g_enable1, checkbox_5g_enable1, checkbox_5g2_enable1, checkbox_24g_enable2, checkbox_5g_enable2, checkbox_5g2_enable2;
    private EditText edittext_vlan_id1, edittext_vlan_id2, edittext_wifi_vlan_id1_wds_ap, edittext_wifi_vlan_id2_wds_ap, edittext_wifi_vlan_id_enjet;
    private ToggleButton switch_enjet_24g, switch_enjet_5g, switch_enjet_5g2, switch_p2p_24g, switch_p2p_5g, switch_p2p_5g2;
    private ToggleButton switch_ssid1, switch_ssid2, switch_ssid1_wds_ap, switch_ssid2_wds_ap;
    private ToggleButton vlan_isolation1, vlan_isolation2, switch_vlan_isolation1_wds_ap, switch_vlan_isolation2_wds_ap, switch_vlan_isolation_enjet;
    private TextView textview_channel_24g, textview_channel_5g, textview_channel_5g2, textview_channel_ht_24g, textview_channel_ht_5g, textview_channel_ht_5g2, textview_ssid_sta_title;

    private Map<GsonRules.OpModeApiType, Map<String, Object>> ssidConfigs = null;
    private Map<GsonRules.WifiRadioType, WifiRadioConfig> wifiRadioConfigMap = new HashMap<>();
    private Map<GsonRules.WifiRadioType, GsonRules.OpMode> opmodeMap = new HashMap<>();
    private String vlanID0 = null;
    private String vlanID1 = null;
    private String vlanIDenjet = null;
    private String vlanIDwds0 = null;
    private String vlanIDwds1 = null;
    private boolean support_wds_setting = false;
    private boolean isOutdoor = false;

    /**
     * Syncs one SSID's VLAN isolation switch into its WifiConfig and shows the VLAN ID row only
     * while isolation is on. Nothing changes when checkSsidConfig rejects the op mode and SSID
     * pair.
     */
    private void setVlanIDLayout(GsonRules.OpModeApiType opModeApiType, String ssidid, boolean isEnjetOn) {
        if (!checkSsidConfig(opModeApiType, ssidid)) return;

        Map<String, Object> ssidConfigMap = ssidConfigs.get(opModeApiType);
        Object ssidConfig = ssidConfigMap.get(ssidid);

        LinearLayout targetLayout;
        EditText targetEditText;
        String targetVlanID;
        ToggleButton targetSwitch;

        // EnJet takes precedence over the op mode. Every SSID id then shares the single EnJet VLAN
        // row and switch.
        if (isEnjetOn) {
            targetLayout = layout_vlanid_enjet;
            targetEditText = edittext_wifi_vlan_id_enjet;
            targetVlanID = vlanIDenjet;
            targetSwitch = switch_vlan_isolation_enjet;
        } else {
            switch (opModeApiType) {
                case ACCESS_POINT: {
                    // Only "1" selects the SSID 1 widgets. Any other id, including null, falls
                    // through to SSID 2.
                    if ("1".equals(ssidid)) {
                        targetLayout = layout_vlanid1;
                        targetEditText = edittext_vlan_id1;
                        targetVlanID = vlanID0;
                        targetSwitch = vlan_isolation1;
                    } else {
                        targetLayout = layout_vlanid2;
                        targetEditText = edittext_vlan_id2;
                        targetVlanID = vlanID1;
                        targetSwitch = vlan_isolation2;
                    }
                    break;
                }
                case WDS_AP_24g:
                case WDS_AP_5g:
                case WDS_AP_5g2: {
                    if ("1".equals(ssidid)) {
                        targetLayout = layout_vlanid1_wds_ap;
                        targetEditText = edittext_wifi_vlan_id1_wds_ap;
                        targetVlanID = vlanIDwds0;
                        targetSwitch = switch_vlan_isolation1_wds_ap;
                    } else {
                        targetLayout = layout_vlanid2_wds_ap;
                        targetEditText = edittext_wifi_vlan_id2_wds_ap;
                        targetVlanID = vlanIDwds1;
                        targetSwitch = switch_vlan_isolation2_wds_ap;
                    }
                    break;
                }
                // Other op mode types get a toast and return before the config or the layout is
                // touched.
                default: {
                    Toast.makeText(getActivity(), "Not support this op mode", Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }
        boolean enable = targetSwitch.isChecked();
        // A missing SSID entry skips the config write, but the row below is still shown or hidden.
        if (ssidConfig != null) {
            ((WifiConfig) ssidConfig).vlan_isolation = enable;
        }

        targetLayout.setVisibility(enable ? View.VISIBLE : View.GONE);
        // When the row is hidden, the field shows the matching stored VLAN ID, or "--" if none was
        // stored.
        if (!enable) {
            targetEditText.setText(targetVlanID == null ? "--" : targetVlanID);
        }
    }

    /***
     * scroll to the AP SSID section that matches the check result
     * @param checkType - EnableBandsCheckType
     */
    public void scrollToSSIDAPLayout(GsonRules.EnableBandsCheckType checkType) {
        // BOTH and AP_SSID1 stop at the top of the AP SSID section. For example, with the section
        // at y = 800 and the SSID 1 block ending at 400, AP_SSID2 scrolls to 1200.
        int scrollTo = (int) layout_ssid_ap.getY();

        switch (checkType) {
            case BOTH: {
                //scroll to SSID 1
                break;
            }

            case AP_SSID1: {
                break;
            }

            case AP_SSID2: {
                //scroll to SSID 2
                scrollTo = scrollTo + layout_ssid1_all.getBottom();
                break;
            }

            // NONE and any other result leave the scroll position as it is.
            default : return;
        }

        scrollView.scrollTo(0, scrollTo);
    }

    /**
     * Reports which enabled AP SSIDs have no usable band ticked. A band is usable only when the
     * device has that radio and the radio runs as a plain access point with EnJet off.
     */
    public GsonRules.EnableBandsCheckType checkEnableBands() {
        Map<GsonRules.WifiRadioType, Boolean> map = isEnjetEnable();
        Map<GsonRules.WifiRadioType, Boolean> opmodeCheck = isEnjetEnable();
        boolean isOnlyAP = false;
        for (Map.Entry<GsonRules.WifiRadioType, GsonRules.OpMode> entry: mThis.opmodeMap.entrySet()) {
            GsonRules.WifiRadioType radioType = entry.getKey();

            // A radio with no EnJet entry is not counted as plain AP here, because only an
            // explicit false qualifies.
            if (entry.getValue() == GsonRules.OpMode.ACCESS_POINT
                    && map.get(radioType) != null && !map.get(radioType)) {
                isOnlyAP = true;
                opmodeCheck.put(radioType, true);
            } else {
                opmodeCheck.put(radioType, false);
            }
        }

        // If no radio is a plain AP, the result is NONE whatever the SSID switches show.
        if (isOnlyAP) {
            // The null checks keep a missing radio entry from unboxing a null Boolean. A missing
            // entry counts as unusable.
            boolean enable24g = DeviceDashboard_config.hasRadio24g() && opmodeCheck.get(GsonRules.WifiRadioType.RADIO_24G) != null &&  opmodeCheck.get(GsonRules.WifiRadioType.RADIO_24G);
            boolean enable5g = DeviceDashboard_config.hasRadio5g() && opmodeCheck.get(GsonRules.WifiRadioType.RADIO_5G) != null &&  opmodeCheck.get(GsonRules.WifiRadioType.RADIO_5G);
            boolean enable5g2 = DeviceDashboard_config.hasRadio5g2() && opmodeCheck.get(GsonRules.WifiRadioType.RADIO_5G2) != null && opmodeCheck.get(GsonRules.WifiRadioType.RADIO_5G2);

            // an enabled SSID without any usable band selected
            boolean showError1 = switch_ssid1.isChecked()
                    && (!checkbox_24g_enable1.isChecked() || !enable24g)
                    && (!checkbox_5g_enable1.isChecked() || !enable5g)
                    && (!checkbox_5g2_enable1.isChecked() || !enable5g2);
            boolean showError2 = switch_ssid2.isChecked()
                    && (!checkbox_24g_enable2.isChecked() || !enable24g)
                    && (!checkbox_5g_enable2.isChecked() || !enable5g)
                    && (!checkbox_5g2_enable2.isChecked() || !enable5g2);

            // BOTH must be tested before the single cases, or one SSID would mask the other.
            if (showError1 && showError2) {
                return GsonRules.EnableBandsCheckType.BOTH;
            } else if (showError1) {
                return GsonRules.EnableBandsCheckType.AP_SSID1;
            } else if (showError2) {
                return GsonRules.EnableBandsCheckType.AP_SSID2;
            } else {
                return GsonRules.EnableBandsCheckType.NONE;
            }
        } else {
            return GsonRules.EnableBandsCheckType.NONE;
        }
    }

    /**
     * Classifies every radio by op mode and shows only the SSID sections that apply. Only one
     * station title is shown, picked in the order STA, WDS_STA, then repeater.
     */
    private void updateSSIDLayout() {
        Map<GsonRules.WifiRadioType, Boolean> map = isEnjetEnable();
        // Ends up true only for radios in plain access point mode without EnJet. It drives which
        // band checkboxes can be used.
        Map<GsonRules.WifiRadioType, Boolean> isAccessPoint = isEnjetEnable();
        boolean hasAccessPoint = false;
        boolean hasWdsAP = false;
        boolean hasSta = false;
        boolean hasWdsSta = false;
        boolean hasStaAp = false;
        boolean hasP2pStaAp = false;
        boolean hasEnjetAP = false;
        boolean hasEnjetWdsAP = false;
        int notYetLoad = 0;

        for (Map.Entry<GsonRules.WifiRadioType, GsonRules.OpMode> entry: mThis.opmodeMap.entrySet()) {
            GsonRules.WifiRadioType radioType = entry.getKey();

            switch (entry.getValue()) {
                case ACCESS_POINT: {
                    // A null EnJet state is treated as off, so the radio counts as a plain AP.
                    if (map.get(radioType) != null && map.get(radioType)) {
                        hasEnjetAP = true;
                        isAccessPoint.put(radioType, false);
                    } else {
                        hasAccessPoint = true;
                        isAccessPoint.put(radioType, true);
                    }
                    break;
                }
                case WDS_AP: {
                    //Wds Ap enable with Enjet mode
                    if (map.get(radioType) != null && map.get(radioType)) {
                        hasEnjetWdsAP = true;
                        isAccessPoint.put(radioType, false);
                    } else {
                        hasWdsAP = true;
                        // WDS AP radios never make band checkboxes selectable, with or without
                        // EnJet.
                        isAccessPoint.put(radioType, false);
                    }
                    break;
                }
                case STA: {
                    hasSta = true;
                    isAccessPoint.put(radioType, false);
                    break;
                }
                case WDS_STA: {
                    hasWdsSta = true;
                    isAccessPoint.put(radioType, false);
                    break;
                }
                case STA_AP: {
                    hasStaAp = true;
                    isAccessPoint.put(radioType, false);
                    break;
                }
                case P2P_STA_AP: {
                    hasP2pStaAp = true;
                    isAccessPoint.put(radioType, false);
                    break;
                }
                default: {
                    // Op modes not handled above count as not yet loaded.
                    notYetLoad++;
                    isAccessPoint.put(radioType, false);
                }
            }
        }

        // When every radio is unloaded, all SSID sections are hidden. An empty opmodeMap also
        // matches here, since 0 equals 0.
        if (opmodeMap.size() == notYetLoad) {
            layout_wds_link.setVisibility(View.GONE);
            layout_ssid_ap.setVisibility(View.GONE);
            layout_ssid_enjet.setVisibility(View.GONE);
            layout_ssid_wds_ap.setVisibility(View.GONE);
            layout_ssid_sta.setVisibility(View.GONE);
            return;
        }

        if (hasAccessPoint) {
            // This uses the same band rule as checkEnableBands, so a checkbox greyed out here is
            // never counted as usable there.
            boolean enable24g = DeviceDashboard_config.hasRadio24g() && isAccessPoint.get(GsonRules.WifiRadioType.RADIO_24G) != null &&  isAccessPoint.get(GsonRules.WifiRadioType.RADIO_24G);
            boolean enable5g = DeviceDashboard_config.hasRadio5g() && isAccessPoint.get(GsonRules.WifiRadioType.RADIO_5G) != null &&  isAccessPoint.get(GsonRules.WifiRadioType.RADIO_5G);
            boolean enable5g2 = DeviceDashboard_config.hasRadio5g2() && isAccessPoint.get(GsonRules.WifiRadioType.RADIO_5G2) != null && isAccessPoint.get(GsonRules.WifiRadioType.RADIO_5G2);

            checkbox_24g_enable1.setEnabled(enable24g);
            checkbox_24g_enable1.setAlpha(enable24g ? 1.0f : 0.5f);
            checkbox_5g_enable1.setEnabled(enable5g);
            checkbox_5g_enable1.setAlpha(enable5g ? 1.0f : 0.5f);
            checkbox_5g2_enable1.setEnabled(enable5g2);
            checkbox_5g2_enable1.setAlpha(enable5g2 ? 1.0f : 0.5f);
            checkbox_24g_enable2.setEnabled(enable24g);
            checkbox_24g_enable2.setAlpha(enable24g ? 1.0f : 0.5f);
            checkbox_5g_enable2.setEnabled(enable5g);
            checkbox_5g_enable2.setAlpha(enable5g ? 1.0f : 0.5f);
            checkbox_5g2_enable2.setEnabled(enable5g2);
            checkbox_5g2_enable2.setAlpha(enable5g2 ? 1.0f : 0.5f);

            boolean isSsid1Enable = switch_ssid1.isChecked();
            boolean isSsid2Enable = switch_ssid2.isChecked();

            expandedSSIDView(isSsid1Enable, linear_ssid1, divider_ssid1_enable);
            expandedSSIDView(isSsid2Enable, linear_ssid2, divider_ssid2_enable);

            updateVlanIsolation("1");
            updateVlanIsolation("2");

            layout_ssid_ap.setVisibility(View.VISIBLE);
        } else {
            layout_ssid_ap.setVisibility(View.GONE);
        }

        if (hasEnjetAP || hasEnjetWdsAP) {
            // One EnJet WDS AP radio hides the EnJet band selection, even if another radio is an
            // EnJet AP.
            layout_enable_bands_enjet.setVisibility(hasEnjetWdsAP ? View.GONE : View.VISIBLE);
            expandedSSIDView(true, linear_ssid_enjet, divider_ssid_enjet_enable);
            layout_ssid_enjet.setVisibility(View.VISIBLE);
        } else {
            layout_ssid_enjet.setVisibility(View.GONE);
        }

        if (hasWdsAP) {
            layout_wds_link.setVisibility(View.VISIBLE);

            expandedSSIDView(switch_ssid1_wds_ap.isChecked(), linear_wds_ap_ssid1, divider_ssid1_wds_ap_enable);
            expandedSSIDView(switch_ssid2_wds_ap.isChecked(), linear_wds_ap_ssid2, divider_ssid2_wds_ap_enable);

            layout_ssid_wds_ap.setVisibility(View.VISIBLE);
        } else {
            layout_wds_link.setVisibility(View.GONE);
            layout_ssid_wds_ap.setVisibility(View.GONE);
        }

        if (hasSta) {
            textview_ssid_sta_title.setText(getString(support_wds_setting ? R.string.Station : R.string.sta));
            layout_ssid_sta.setVisibility(View.VISIBLE);
        } else if (hasWdsSta) {
            textview_ssid_sta_title.setText(getString(support_wds_setting ? R.string.Station : R.string.wds_sta));
            layout_ssid_sta.setVisibility(View.VISIBLE);
        } else if (hasStaAp || (support_wds_setting && hasP2pStaAp)) {
            textview_ssid_sta_title.setText(getString(DeviceDashboardActivity.isShowExtender() ? R.string.Extender : R.string.Repeater));
            layout_ssid_sta.setVisibility(View.VISIBLE);
        } else {
            layout_ssid_sta.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the rows that fit this radio's op mode. Unknown radio types return without changing
     * anything.
     */
    private void updateRadioLayout(GsonRules.WifiRadioType radioType, GsonRules.OpMode opmode) {
        LinearLayout layout_ap_wrapper, layout_radio_wrapper, layout_ap_time_slot, layout_station_priority;
        boolean isEnjetOn;
        ToggleButton p2p_switch;

        switch (radioType) {
            case RADIO_24G: {
                layout_ap_wrapper = layout_ap_wrapper_24g;
                layout_radio_wrapper = layout_radio_wrapper_24g;
                layout_ap_time_slot = layout_ap_time_slot_24g;
                layout_station_priority = layout_station_priority_24g;
                isEnjetOn = switch_enjet_24g.isChecked();
                p2p_switch = switch_p2p_24g;
                break;
            }
            case RADIO_5G: {
                layout_ap_wrapper = layout_ap_wrapper_5g;
                layout_radio_wrapper = layout_radio_wrapper_5g;
                layout_ap_time_slot = layout_ap_time_slot_5g;
                layout_station_priority = layout_station_priority_5g;
                isEnjetOn = switch_enjet_5g.isChecked();
                p2p_switch = switch_p2p_5g;
                break;
            }
            case RADIO_5G2: {
                layout_ap_wrapper = layout_ap_wrapper_5g2;
                layout_radio_wrapper = layout_radio_wrapper_5g2;
                layout_ap_time_slot = layout_ap_time_slot_5g2;
                layout_station_priority = layout_station_priority_5g2;
                isEnjetOn = switch_enjet_5g2.isChecked();
                p2p_switch = switch_p2p_5g2;
                break;
            }
            default: {
                return;
            }
        }

        // While the radio is in P2P_STA_AP, its P2P switch is forced on and locked. In any other
        // mode the switch is only re-enabled; its checked state is kept.
        if (support_wds_setting) {
            //Check if enable P2P STA AP
            boolean isP2pOn = (opmode == GsonRules.OpMode.P2P_STA_AP);
            p2p_switch.setEnabled(!isP2pOn);
            p2p_switch.setAlpha((isP2pOn ? 0.5f : 1.0f));
            if (isP2pOn) {
                p2p_switch.setChecked(true);
            }
        }

        switch (opmode) {
            case ACCESS_POINT: {
                // The distance row appears only on outdoor devices.
                layout_distance.setVisibility(isOutdoor ? View.VISIBLE : View.GONE);

                layout_radio_wrapper.setVisibility(View.VISIBLE);
                layout_station_priority.setVisibility(View.GONE);
                layout_ap_time_slot.setVisibility(isEnjetOn ? View.VISIBLE : View.GONE);
                layout_ap_wrapper.setVisibility(View.VISIBLE);

                break;
            }
            case WDS_BRIDGE:
            case WDS_AP: {
                // A WDS bridge hides the whole radio block and returns before any channel
                // handling.
                if (opmode == GsonRules.OpMode.WDS_BRIDGE) {
                    layout_radio_wrapper.setVisibility(View.GONE);
                    return;
                }

                layout_radio_wrapper.setVisibility(View.VISIBLE);
                layout_station_priority.setVisibility(View.GONE);
                layout_ap_wrapper.setVisibility(View.VISIBLE);

                if (opmode == GsonRules.OpMode.WDS_AP) {
                    layout_distance.setVisibility(isOutdoor ? View.VISIBLE : View.GONE);

                    layout_ap_time_slot.setVisibility(isEnjetOn ? View.VISIBLE : View.GONE);
                } else {
                    layout_ap_time_slot.setVisibility(View.GONE);
                }

                // Falls back to the dashboard's shared radio config until this fragment holds its
                // own.
                Map<GsonRules.WifiRadioType, WifiRadioConfig> map = wifiRadioConfigMap.isEmpty() ? DeviceDashboard_config.getWifiRadioConfig() : wifiRadioConfigMap;
                // In dashboard mode 2 the stored channel is never replaced.
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    //channel is left unchanged in this dashboard mode
                } else if (map != null && map.get(radioType) != null && map.get(radioType).channel == 0) {
                    if (!checkWifiRadioConfig(radioType)) return;

                    TextView textView = null;
                    ArrayList<Integer> channelList = null;

                    switch (radioType) {
                        case RADIO_24G: {
                            textView = textview_channel_24g;
                            // The width is parsed back from the HT label, so that label must
                            // already hold the current width.
                            channelList = getChannelList(radioType, convertStringChannelHT(textview_channel_ht_24g.getText().toString()));
                            break;
                        }
                        case RADIO_5G: {
                            textView = textview_channel_5g;
                            channelList = getChannelList(radioType, convertStringChannelHT(textview_channel_ht_5g.getText().toString()));
                            break;
                        }
                        case RADIO_5G2: {
                            textView = textview_channel_5g2;
                            channelList = getChannelList(radioType, convertStringChannelHT(textview_channel_ht_5g2.getText().toString()));
                            break;
                        }
                        default: return;
                    }

                    // The channel is replaced only when more than one channel is listed. With one
                    // channel or none, it stays 0.
                    if (channelList != null && channelList.size() > 1) {
                        Integer integer = channelList.get(0);
                        wifiRadioConfigMap.get(radioType).channel = integer;
                        textView.setText("" + integer);
                    }
                }

                break;
            }
            // Station-type modes hide the AP rows. The station priority row shows only with EnJet
            // on.
            case STA_AP:
            case P2P_STA_AP:
            case WDS_STA:
            case STA: {
                layout_distance.setVisibility(isOutdoor ? View.VISIBLE : View.GONE);

                layout_radio_wrapper.setVisibility(View.VISIBLE);
                layout_station_priority.setVisibility(isEnjetOn ? View.VISIBLE : View.GONE);
                layout_ap_time_slot.setVisibility(View.GONE);
                layout_ap_wrapper.setVisibility(View.GONE);

                break;
            }
            // Unlisted modes hide only the radio block. The distance row keeps its last
            // visibility.
            default: {
                layout_radio_wrapper.setVisibility(View.GONE);
            }
        }
    }
}
