package com.Melberel.EnJet.Dashboard.Configurations;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.Dashboard.DeviceDashboardActivity;
import com.Melberel.EnJet.Dashboard.DeviceDashboard_config;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.View.EndCursorEditText;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;
import connect.gson.GuestNetworkConfig;
import connect.gson.WifiConfig;
import connect.gson.WifiRadioConfig;
import connect.gson.metadata.GsonRules;
import java.util.HashMap;
import java.util.Map;

/**
 * Wireless tab of the device dashboard configuration. onClick handles taps on every radio and SSID
 * control and writes the result into wifiRadioConfigMap and ssidConfigs. Each accepted edit ends
 * with DeviceDashboard_config.setDeviceDashboardMode().
 */
public class Tab_DeviceDashboard_config_Wireless extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private CheckBox checkbox_24g_enable1, checkbox_24g_enable2;
    private CheckBox checkbox_5g_enable1, checkbox_5g_enable2;
    private CheckBox checkbox_5g2_enable1, checkbox_5g2_enable2;
    private ToggleButton switch_ax_24g, switch_ax_5g, switch_ax_5g2;
    private View divider_ssid1_enable, divider_ssid1_wds_ap_enable;
    private View divider_ssid2_enable, divider_ssid2_wds_ap_enable;
    private ToggleButton switch_enjet_24g, switch_enjet_5g, switch_enjet_5g2;
    private TextView textview_opmode_24g, textview_opmode_5g, textview_opmode_5g2;
    private TextView textview_channel_24g, textview_channel_5g, textview_channel_5g2;
    private TextView textview_channel_ht_24g, textview_channel_ht_5g, textview_channel_ht_5g2;
    private TextView textview_ap_time_slot_24g, textview_ap_time_slot_5g, textview_ap_time_slot_5g2;
    private TextView textview_transmit_power_24g, textview_transmit_power_5g, textview_transmit_power_5g2;
    private TextView textview_station_priority_24g, textview_station_priority_5g, textview_station_priority_5g2;
    private TextView textview_country, textview_distance;
    private EndCursorEditText edittext_wds_link_mac1, edittext_wds_link_mac2, edittext_wds_link_mac3, edittext_wds_link_mac4;
    private TextView textview_wds_link_security;
    private EditText edittext_wds_link_passphrase;
    private EditText edittext_ssid1,edittext_password1,edittext_ssid2,edittext_password2;
    private EditText edittext_wifi_ssid1_wds_ap, edittext_wifi_passphrase1_wds_ap, edittext_wifi_ssid2_wds_ap, edittext_wifi_passphrase2_wds_ap;
    private EditText edittext_wifi_ssid_enjet, edittext_wifi_passphrase_enjet;
    private TextView textview_wifi_security1, textview_wifi_security2;
    private TextView textview_wifi_security1_wds_ap, textview_wifi_security2_wds_ap;
    private TextView textview_wifi_security_enjet;
    private EditText edittext_vlan_id1, edittext_vlan_id2, edittext_wifi_vlan_id1_wds_ap, edittext_wifi_vlan_id2_wds_ap, edittext_wifi_vlan_id_enjet;
    private LinearLayout linear_ssid1, linear_ssid2, linear_wds_ap_ssid1, linear_wds_ap_ssid2;

    private DashboardWirelessListener callback = null;
    /**
     * greenMode0 holds the green mode value from before the last accepted green mode toggle.
     */
    private boolean greenMode=false, greenMode0=false;
    private boolean withFccRestrict = true;
    private boolean channel_lock = false;
    private Map<GsonRules.WifiRadioType, WifiRadioConfig> wifiRadioConfigMap = new HashMap<>();
    /**
     * Null until assigned; handlers call checkSsidConfig before reading it. The inner map is keyed
     * by the SSID number as the string "1" or "2".
     */
    private Map<GsonRules.OpModeApiType, Map<String, Object>> ssidConfigs = null;
    private Map<GsonRules.WifiRadioType, GsonRules.OpMode> opmodeMap = new HashMap<>();

    @Override
    public void onClick(View view)
    {
        Object object=null;
        // Defaults to "2". Each two-SSID branch only sets it to "1" for the first SSID's widgets,
        // so a branch that skips that assignment writes to SSID 2.
        String ssid = "2";
        boolean enable24g, enable5g, enable5g2;
        GsonRules.OpModeApiType apiType;

        switch (view.getId())
        {
            case R.id.btn_backup:
                if (getParentFragment() instanceof DeviceDashboard_config)
                    ((DeviceDashboard_config) getParentFragment()).checkPermissionForBackupDialog();
                break;

            case R.id.operation_24g_go:
            case R.id.textview_opmode_24g:
                showOpmodePicker(GsonRules.WifiRadioType.RADIO_24G, textview_opmode_24g);
                break;

            case R.id.operation_5g_go:
            case R.id.textview_opmode_5g:
                showOpmodePicker(GsonRules.WifiRadioType.RADIO_5G, textview_opmode_5g);
                break;

            case R.id.operation_5g2_go:
            case R.id.textview_opmode_5g2:
                showOpmodePicker(GsonRules.WifiRadioType.RADIO_5G2,textview_opmode_5g2);
                break;

            case R.id.channel_24g_go:
            case R.id.textview_channel_24g:
                // The HT mode is parsed from the text currently shown. This way the channel picker
                // follows an HT change made on this screen that has not been saved yet.
                GsonRules.ChannelHtMode chmode_24g = convertStringChannelHT(textview_channel_ht_24g.getText().toString());
                showChannelPicker(GsonRules.WifiRadioType.RADIO_24G, chmode_24g, textview_channel_24g);
                break;

            case R.id.channel_5g_go:
            case R.id.textview_channel_5g:
                GsonRules.ChannelHtMode chmode_5g = convertStringChannelHT(textview_channel_ht_5g.getText().toString());
                showChannelPicker(GsonRules.WifiRadioType.RADIO_5G, chmode_5g, textview_channel_5g);
                break;

            case R.id.channel_5g2_go:
            case R.id.textview_channel_5_2g:
                GsonRules.ChannelHtMode chmode_5g2 = convertStringChannelHT(textview_channel_ht_5g2.getText().toString());
                showChannelPicker(GsonRules.WifiRadioType.RADIO_5G2, chmode_5g2, textview_channel_5g2);
                break;

            case R.id.channelht_24g_go:
            case R.id.textview_channel_ht_24g:
                showChannelHTPicker(GsonRules.WifiRadioType.RADIO_24G, textview_channel_ht_24g);
                break;

            case R.id.channelht_5g_go:
            case R.id.textview_channel_ht_5g:
                showChannelHTPicker(GsonRules.WifiRadioType.RADIO_5G, textview_channel_ht_5g);
                break;

            case R.id.channelht_5g2_go:
            case R.id.textview_channel_ht_5_2g:
                showChannelHTPicker(GsonRules.WifiRadioType.RADIO_5G2, textview_channel_ht_5g2);
                break;

            case R.id.time_slot_24g_go:
            case R.id.textview_ap_time_slot_24g:
                showTimeslotPicker(GsonRules.WifiRadioType.RADIO_24G, textview_ap_time_slot_24g);
                break;

            case R.id.time_slot_5g_go:
            case R.id.textview_ap_time_slot_5g:
                showTimeslotPicker(GsonRules.WifiRadioType.RADIO_5G, textview_ap_time_slot_5g);
                break;

            case R.id.time_slot_5g2_go:
            case R.id.textview_ap_time_slot_5g2:
                showTimeslotPicker(GsonRules.WifiRadioType.RADIO_5G2, textview_ap_time_slot_5g2);
                break;

            case R.id.txpower_24g_go:
            case R.id.textview_transmit_power_24g:
                // Transmit power cannot be picked while green mode is on; the tap does nothing.
                if(greenMode == false)
                    showTxPowerPicker(GsonRules.WifiRadioType.RADIO_24G, textview_transmit_power_24g);
                break;

            case R.id.txpower_5g_go:
            case R.id.textview_transmit_power_5g:
                if(greenMode == false)
                    showTxPowerPicker(GsonRules.WifiRadioType.RADIO_5G, textview_transmit_power_5g);
                break;

            case R.id.txpower_5g2_go:
            case R.id.textview_transmit_power_5_2g:
                if(greenMode == false)
                    showTxPowerPicker(GsonRules.WifiRadioType.RADIO_5G2, textview_transmit_power_5g2);
                break;

            case R.id.priority_24g_go:
            case R.id.textview_station_priority_24g:
                showStaPriorityPicker(GsonRules.WifiRadioType.RADIO_24G, textview_station_priority_24g);
                break;

            case R.id.priority_5g_go:
            case R.id.textview_station_priority_5g:
                showStaPriorityPicker(GsonRules.WifiRadioType.RADIO_5G, textview_station_priority_5g);
                break;

            case R.id.priority_5g2_go:
            case R.id.textview_station_priority_5g2:
                showStaPriorityPicker(GsonRules.WifiRadioType.RADIO_5G2, textview_station_priority_5g2);
                break;

            case R.id.country_go:
            case R.id.textview_country:
                // With green mode on and withFccRestrict set, the country cannot be changed and
                // the tap is ignored without a message.
                if (greenMode && withFccRestrict)
                    return;
                // While channel_lock is set, changing the country is refused with the loading
                // toast.
                if (channel_lock)
                {
                    Toast.makeText(getActivity(), getString(R.string.channel_loading_toast), Toast.LENGTH_SHORT).show();
                    return;
                }
                showCountryPicker();
                break;

            case R.id.distance_go:
            case R.id.textview_distance:
                showDistancePicker(textview_distance);
                break;

            case R.id.switch_wds_link_mac1:
                // Indexes 0 to 3 pick the four WDS link MAC slots, in the same order as the four
                // edit texts.
                switchWdsLinkMacEnable((ToggleButton) view, 0, edittext_wds_link_mac1);
                break;

            case R.id.switch_wds_link_mac2:
                switchWdsLinkMacEnable((ToggleButton) view, 1, edittext_wds_link_mac2);
                break;

            case R.id.switch_wds_link_mac3:
                switchWdsLinkMacEnable((ToggleButton) view, 2, edittext_wds_link_mac3);
                break;

            case R.id.switch_wds_link_mac4:
                switchWdsLinkMacEnable((ToggleButton) view, 3, edittext_wds_link_mac4);
                break;

            case R.id.textview_wds_link_security:
            case R.id.wds_security_go:
                showWdsLinkSecurityPicker(textview_wds_link_security);
                break;

            case R.id.security_go1:
            case R.id.textview_wifi_security1:
                showSecurityPicker(GsonRules.OpMode.ACCESS_POINT, false, textview_wifi_security1, "1");
                break;

            case R.id.security_go2:
            case R.id.textview_wifi_security2:
                showSecurityPicker(GsonRules.OpMode.ACCESS_POINT, false, textview_wifi_security2, "2");
                break;

            case R.id.security_wds_ap_go1:
            case R.id.textview_wifi_security1_wds_ap:
                showSecurityPicker(GsonRules.OpMode.WDS_AP, false, textview_wifi_security1_wds_ap, "1");
                break;

            case R.id.security_wds_ap_go2:
            case R.id.textview_wifi_security2_wds_ap:
                showSecurityPicker(GsonRules.OpMode.WDS_AP, false, textview_wifi_security2_wds_ap, "2");
                break;

            case R.id.security_go_enjet:
            case R.id.textview_wifi_security_enjet:
                // Use the opmode of the first radio that has EnJet turned on
                for (Map.Entry<GsonRules.WifiRadioType, GsonRules.OpMode> op : opmodeMap.entrySet()) {
                    Boolean enable = getCurRadioEnjetStatus(op.getKey());
                    if (enable != null && enable) {
                        showSecurityPicker(op.getValue(), true, textview_wifi_security_enjet, "1");
                        break;
                    }
                }
                break;

            case R.id.vlan_id_go1:
                edittext_vlan_id1.requestFocus();
                break;

            case R.id.vlan_id_go2:
                edittext_vlan_id2.requestFocus();
                break;

            case R.id.vlan_id_wds_ap_go1:
                edittext_wifi_vlan_id1_wds_ap.requestFocus();
                break;

            case R.id.vlan_id_wds_ap_go2:
                edittext_wifi_vlan_id2_wds_ap.requestFocus();
                break;

            case R.id.vlan_id_go_enjet:
                edittext_wifi_vlan_id_enjet.requestFocus();
                break;

            case R.id.wds_link_passphrase_go:
                edittext_wds_link_passphrase.requestFocus();
                break;

            case R.id.wifi_ssid_go1:
                edittext_ssid1.requestFocus();
                break;

            case R.id.passphrase_go1:
                edittext_password1.requestFocus();
                break;

            case R.id.wifi_ssid_go2:
                edittext_ssid2.requestFocus();
                break;

            case R.id.passphrase_go2:
                edittext_password2.requestFocus();
                break;

            case R.id.wifi_ssid_wds_ap_go1:
                edittext_wifi_ssid1_wds_ap.requestFocus();
                break;

            case R.id.passphrase_wds_ap_go1:
                edittext_wifi_passphrase1_wds_ap.requestFocus();
                break;

            case R.id.wifi_ssid_wds_ap_go2:
                edittext_wifi_ssid2_wds_ap.requestFocus();
                break;

            case R.id.passphrase_wds_ap_go2:
                edittext_wifi_passphrase2_wds_ap.requestFocus();
                break;

            case R.id.wifi_ssid_go_enjet:
                edittext_wifi_ssid_enjet.requestFocus();
                break;

            case R.id.passphrase_go_enjet:
                edittext_wifi_passphrase_enjet.requestFocus();
                break;

            case R.id.wifi_ssid_go_sta:
            case R.id.edittext_wifi_ssid_sta:
            case R.id.security_go_sta:
            case R.id.textview_wifi_security_sta:
            case R.id.passphrase_go_sta:
            case R.id.edittext_wifi_passphrase_sta:
                // STA fields are not edited on this tab. The keyboard is hidden first, then the
                // tap is handed to gotoAPConnection.
                NVMUtils.hideKeyboard(getActivity());
                gotoAPConnection("-1");
                break;

            case R.id.switch_ssid1:
            case R.id.switch_ssid2:
                // When onClick runs, the click has already flipped the switch, so toggle() puts it
                // back. While the dashboard mode is 2, no edit is accepted and only the saving
                // toast is shown. Every editing case below opens with this same guard.
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    ((ToggleButton) view).toggle();
                    Toast.makeText(getActivity(), getString(R.string.configuration_saving_toast), Toast.LENGTH_SHORT).show();
                    break;
                }
                apiType = GsonRules.OpModeApiType.ACCESS_POINT;
                LinearLayout linearLayout;
                View line;

                if (view.getId() == R.id.switch_ssid1) {
                    linearLayout = linear_ssid1;
                    line = divider_ssid1_enable;
                    ssid = "1";
                } else {
                    linearLayout = linear_ssid2;
                    line = divider_ssid2_enable;
                }

                if (!checkSsidConfig(apiType, ssid))
                {
                    ((ToggleButton) view).toggle();
                    break;
                }

                boolean isOn = ((ToggleButton) view).isChecked();
                object = ssidConfigs.get(apiType).get(ssid);
                // Without a stored WifiConfig the model is not touched, but the section still
                // expands or collapses to follow the switch.
                if (object!=null)
                    ((WifiConfig)object).enable = isOn;
                expandedSSIDView(isOn, linearLayout, line);
                // Runs only when the edit was accepted. The rejected and reverted paths above
                // break out before reaching it.
                DeviceDashboard_config.setDeviceDashboardMode();
                break;

            case R.id.switch_ssid1_wds_ap:
            case R.id.switch_ssid2_wds_ap:
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    ((ToggleButton) view).toggle();
                    Toast.makeText(getActivity(), getString(R.string.configuration_saving_toast), Toast.LENGTH_SHORT).show();
                    break;
                }
                // The WDS AP SSIDs are stored under an API type derived from whichever radio is
                // currently in WDS AP mode.
                GsonRules.WifiRadioType radioType = getOpmodeRadioType(GsonRules.OpMode.WDS_AP);
                apiType = NVMUtils.transferToOpModeApiType(GsonRules.OpMode.WDS_AP, radioType, false);
                if (view.getId() == R.id.switch_ssid1_wds_ap) {
                    linearLayout = linear_wds_ap_ssid1;
                    line = divider_ssid1_wds_ap_enable;
                    ssid = "1";
                } else {
                    linearLayout = linear_wds_ap_ssid2;
                    line = divider_ssid2_wds_ap_enable;
                }

                if (!checkSsidConfig(apiType, ssid))
                {
                    ((ToggleButton) view).toggle();
                    break;
                }

                isOn = ((ToggleButton) view).isChecked();
                object = ssidConfigs.get(apiType).get(ssid);
                if (object!=null)
                    ((WifiConfig)object).enable = isOn;
                expandedSSIDView(isOn, linearLayout, line);
                DeviceDashboard_config.setDeviceDashboardMode();
                break;

            case R.id.switch_vlan_isolation1:
            case R.id.switch_vlan_isolation2:
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    ((ToggleButton) view).toggle();
                    Toast.makeText(getActivity(), getString(R.string.configuration_saving_toast), Toast.LENGTH_SHORT).show();
                    break;
                }
                ssid = (view.getId() == R.id.switch_vlan_isolation1) ? "1" : "2";
                apiType = GsonRules.OpModeApiType.ACCESS_POINT;
                if (!checkSsidConfig(apiType, ssid))
                {
                    ((ToggleButton) view).toggle();
                    return;
                }
                setVlanIDLayout(apiType, ssid, false);
                DeviceDashboard_config.setDeviceDashboardMode();
                break;

            case R.id.switch_vlan_isolation1_wds_ap:
            case R.id.switch_vlan_isolation2_wds_ap:
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    ((ToggleButton) view).toggle();
                    Toast.makeText(getActivity(), getString(R.string.configuration_saving_toast), Toast.LENGTH_SHORT).show();
                    break;
                }
                radioType = getOpmodeRadioType(GsonRules.OpMode.WDS_AP);
                apiType = NVMUtils.transferToOpModeApiType(GsonRules.OpMode.WDS_AP, radioType, false);
                ssid = (view.getId() == R.id.switch_vlan_isolation1_wds_ap) ? "1" : "2";
                if (!checkSsidConfig(apiType, ssid))
                {
                    ((ToggleButton) view).toggle();
                    return;
                }
                setVlanIDLayout(apiType, ssid, false);
                DeviceDashboard_config.setDeviceDashboardMode();
                break;

            case R.id.switch_vlan_isolation_enjet:
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    ((ToggleButton) view).toggle();
                    Toast.makeText(getActivity(), getString(R.string.configuration_saving_toast), Toast.LENGTH_SHORT).show();
                    break;
                }
                apiType = GsonRules.OpModeApiType.ENJET_ON;
                ssid = "1";
                if (!checkSsidConfig(apiType, ssid))
                {
                    ((ToggleButton) view).toggle();
                    return;
                }
                setVlanIDLayout(apiType, ssid, true);
                DeviceDashboard_config.setDeviceDashboardMode();
                break;

            case R.id.switch_p2p_24g:
                setP2pValue(GsonRules.WifiRadioType.RADIO_24G, view);
                break;

            case R.id.switch_p2p_5g:
                setP2pValue(GsonRules.WifiRadioType.RADIO_5G, view);
                break;

            case R.id.switch_p2p_5g2:
                setP2pValue(GsonRules.WifiRadioType.RADIO_5G2, view);
                break;

            case R.id.checkbox_24g_enable1:
            case R.id.checkbox_24g_enable2:
            case R.id.checkbox_5g_enable1:
            case R.id.checkbox_5g_enable2:
            case R.id.checkbox_5g2_enable1:
            case R.id.checkbox_5g2_enable2:
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    ((CompoundButton) view).toggle();
                    Toast.makeText(getActivity(), getString(R.string.configuration_saving_toast), Toast.LENGTH_SHORT).show();
                    return;
                }
                else
                {
                    // Reads all three band checkboxes of the clicked SSID row, not just the
                    // clicked one. enable_bands is rebuilt as a whole from the three flags.
                    if (view.getId() == R.id.checkbox_24g_enable1 || view.getId() == R.id.checkbox_5g_enable1 || view.getId() == R.id.checkbox_5g2_enable1) {
                        enable24g = checkbox_24g_enable1.isChecked();
                        enable5g = checkbox_5g_enable1.isChecked();
                        enable5g2 = checkbox_5g2_enable1.isChecked();
                        ssid = "1";
                    } else {
                        enable24g = checkbox_24g_enable2.isChecked();
                        enable5g = checkbox_5g_enable2.isChecked();
                        enable5g2 = checkbox_5g2_enable2.isChecked();
                    }

                    if (!checkSsidConfig(GsonRules.OpModeApiType.ACCESS_POINT, ssid))
                    {
                        ((CompoundButton) view).toggle();
                        return;
                    }

                    object = ssidConfigs.get(GsonRules.OpModeApiType.ACCESS_POINT).get(ssid);
                    if (object!=null)
                    {
                        WifiConfig wifiConfig = ((WifiConfig) object);
                        wifiConfig.enable_bands = NVMUtils.setEnableBands(enable24g, enable5g, enable5g2);
                    }

                    DeviceDashboard_config.setDeviceDashboardMode();
                }
                break;

            case R.id.switch_guest_network1:
            case R.id.switch_guest_network2:
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    ((ToggleButton) view).toggle();
                    Toast.makeText(getActivity(), getString(R.string.configuration_saving_toast), Toast.LENGTH_SHORT).show();
                    break;
                }
                ssid = R.id.switch_guest_network1 == view.getId() ? "1" : "2";
                if (!checkSsidConfig(GsonRules.OpModeApiType.ACCESS_POINT, ssid))
                {
                    ((ToggleButton) view).toggle();
                    break;
                }
                boolean isEnable = ((ToggleButton) view).isChecked();
                object = ssidConfigs.get(GsonRules.OpModeApiType.ACCESS_POINT).get(ssid);
                if (object!=null)
                {
                    WifiConfig wifiConfig = ((WifiConfig) object);
                    // guest_network can be absent from the loaded config. It is created on the
                    // first change so the enable flag has somewhere to go.
                    if (wifiConfig.guest_network == null)
                        wifiConfig.guest_network = new GuestNetworkConfig();
                    wifiConfig.guest_network.enable = isEnable;
                }
                // The VLAN isolation settings for this SSID are updated after every guest network
                // change.
                updateVlanIsolation(ssid);
                DeviceDashboard_config.setDeviceDashboardMode();
                break;

            case R.id.switch_green_mode:
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    ((ToggleButton) view).toggle();
                    Toast.makeText(getActivity(), getString(R.string.configuration_saving_toast), Toast.LENGTH_SHORT).show();
                    break;
                }
                // While channel_lock is set, the switch is reverted and green mode stays
                // unchanged.
                if (channel_lock)
                {
                    ((ToggleButton) view).toggle();
                    Toast.makeText(getActivity(), getString(R.string.channel_loading_toast), Toast.LENGTH_SHORT).show();
                }
                else if (checkWifiRadioConfig(null)){
                    // Keeps the value from before this click, so the previous green mode state is
                    // still available after greenMode is overwritten.
                    greenMode0 = greenMode;
                    greenMode = ((ToggleButton) view).isChecked();

                    for (Map.Entry<GsonRules.WifiRadioType, WifiRadioConfig> e : wifiRadioConfigMap.entrySet()) {
                        // Green mode is a single setting written to every loaded radio, not chosen
                        // per band.
                        e.getValue().green_mode = greenMode;
                    }
                    DeviceDashboard_config.setDeviceDashboardMode();

                    String country_tag = (String) view.getTag();
                    setGreenModeSwitchView(greenMode);
                    // The channel list depends on both country and green mode, so it is requested
                    // again. The country comes from the text in textview_country, converted back
                    // to its enum by tag.
                    requestChannelList((GsonRules.Country) AttributeValidator.RestEnum.fromTag(GsonRules.Country.class, textview_country.getText().toString()), greenMode, false);
                }
                else {
                    ((ToggleButton) view).toggle();
                }
                break;

            case R.id.switch_enjet_24g:
            case R.id.switch_enjet_5g:
            case R.id.switch_enjet_5g2:
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    ((ToggleButton) view).toggle();
                    Toast.makeText(getActivity(), getString(R.string.configuration_saving_toast), Toast.LENGTH_SHORT).show();
                    break;
                }
                GsonRules.WifiRadioType curRadioType = null;
                boolean isOnEnjet = false;
                switch (view.getId()) {
                    case R.id.switch_enjet_24g:
                        curRadioType = GsonRules.WifiRadioType.RADIO_24G;
                        isOnEnjet = switch_enjet_24g.isChecked();
                        break;

                    case R.id.switch_enjet_5g:
                        curRadioType = GsonRules.WifiRadioType.RADIO_5G;
                        isOnEnjet = switch_enjet_5g.isChecked();
                        break;

                    case R.id.switch_enjet_5g2:
                        curRadioType = GsonRules.WifiRadioType.RADIO_5G2;
                        isOnEnjet = switch_enjet_5g2.isChecked();
                        break;

                    default:
                        return;
                }

                // Only one radio may have EnJet on: turn it off on the others
                for (GsonRules.WifiRadioType radio : DeviceDashboard_config.supportRadioType())
                {
                    // A supported radio without a loaded config stops the handler at this point in
                    // the loop. Radios handled earlier in the loop keep their changes.
                    if (!checkWifiRadioConfig(radio))
                        return;
                    // A null enjet_enable counts as off.
                    boolean enjetEnable = wifiRadioConfigMap.get(radio).enjet_enable==null ? false : wifiRadioConfigMap.get(radio).enjet_enable;
                    if (radio != curRadioType)
                    {
                        if (enjetEnable) {
                            switch (radio) {
                                case RADIO_24G:
                                    // setChecked does not fire onClick, so clearing the other
                                    // switches here does not re-enter this handler. The model flag
                                    // for that radio is cleared separately below.
                                    switch_enjet_24g.setChecked(false);
                                    break;

                                case RADIO_5G:
                                    switch_enjet_5g.setChecked(false);
                                    break;

                                case RADIO_5G2:
                                    switch_enjet_5g2.setChecked(false);
                                    break;

                                default:
                                    break;
                            }

                            wifiRadioConfigMap.get(radio).enjet_enable = false;
                            displayOpmode(radio, opmodeMap.get(radio));
                        }
                    }
                    else
                    {
                        wifiRadioConfigMap.get(curRadioType).enjet_enable = isOnEnjet;
                        displayOpmode(curRadioType, opmodeMap.get(curRadioType));
                    }
                }
                // Tells the listener whether any radio still has EnJet on after this change. The
                // value is true only when getCurEnjtOnOpMode returns an op mode.
                callback.updateSpanningTree(getCurEnjtOnOpMode() == null ? false : true);
                DeviceDashboard_config.setDeviceDashboardMode();
                break;

            case R.id.switch_ax_24g:
            case R.id.switch_ax_5g:
            case R.id.switch_ax_5g2:
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    ((ToggleButton) view).toggle();
                    Toast.makeText(getActivity(), getString(R.string.configuration_saving_toast), Toast.LENGTH_SHORT).show();
                    break;
                }
                GsonRules.WifiRadioType curRadioType_11ax = null;
                boolean is11ax_disable = false;
                switch (view.getId()) {
                    case R.id.switch_ax_24g:
                        curRadioType_11ax = GsonRules.WifiRadioType.RADIO_24G;
                        // A checked switch means 11ax is on, while the model stores a disable
                        // flag, hence the negation.
                        is11ax_disable = !switch_ax_24g.isChecked();
                        break;

                    case R.id.switch_ax_5g:
                        curRadioType_11ax = GsonRules.WifiRadioType.RADIO_5G;
                        is11ax_disable = !switch_ax_5g.isChecked();
                        break;

                    case R.id.switch_ax_5g2:
                        curRadioType_11ax = GsonRules.WifiRadioType.RADIO_5G2;
                        is11ax_disable = !switch_ax_5g2.isChecked();
                        break;

                    default:
                        return;
                }

                if (!checkWifiRadioConfig(curRadioType_11ax))
                    return;
                wifiRadioConfigMap.get(curRadioType_11ax).is_11ax_disable = is11ax_disable;
                DeviceDashboard_config.setDeviceDashboardMode();
                break;

            default:
                break;
        }
    }

}
