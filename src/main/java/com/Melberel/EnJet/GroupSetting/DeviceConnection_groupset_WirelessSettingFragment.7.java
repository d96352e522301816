package com.Melberel.EnJet.GroupSetting;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.R;
import com.Melberel.EnJet.View.EndCursorEditText;
import com.Melberel.EnJet.utility.NVMUtils;
import connect.gson.GuestNetworkConfig;
import connect.gson.WifiConfig;
import connect.gson.WifiRadioConfig;
import connect.gson.metadata.GsonRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Group wireless settings page. One onClick handles every clickable row and switch, dispatching on
 * the view id. Each "_go" row either moves focus to its edit field or opens the same picker as its
 * text view.
 */
public class DeviceConnection_groupset_WirelessSettingFragment extends Fragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private CheckBox checkbox_24g_enable1, checkbox_5g_enable1, checkbox_5g2_enable1;
    private CheckBox checkbox_24g_enable2, checkbox_5g_enable2, checkbox_5g2_enable2;

    private LinearLayout linear_wds_ap_ssid1, linear_ssid1;
    private LinearLayout linear_wds_ap_ssid2, linear_ssid2;
    private View divider_ssid1_enable, divider_ssid1_wds_ap_enable;
    private View divider_ssid2_enable, divider_ssid2_wds_ap_enable;

    private EditText edittext_ssid1, edittext_password1, edittext_vlan_id1;
    private EditText edittext_ssid2, edittext_password2, edittext_vlan_id2;
    private EndCursorEditText edittext_wds_link_mac1, edittext_wds_link_mac2;
    private EndCursorEditText edittext_wds_link_mac3, edittext_wds_link_mac4;
    private EditText edittext_wds_link_passphrase;
    private EditText edittext_wifi_ssid1_wds_ap, edittext_wifi_passphrase1_wds_ap, edittext_wifi_vlan_id1_wds_ap;
    private EditText edittext_wifi_ssid2_wds_ap, edittext_wifi_passphrase2_wds_ap, edittext_wifi_vlan_id2_wds_ap;
    private EditText edittext_wifi_ssid_enjet, edittext_wifi_passphrase_enjet, edittext_wifi_vlan_id_enjet;
    private EditText edittext_wifi_ssid_sta, edittext_wifi_passphrase_sta;

    private ToggleButton switch_green_mode;

    private TextView textview_ap_time_slot_24g, textview_ap_time_slot_5g, textview_ap_time_slot_5g2;
    private TextView textview_channel_24g, textview_channel_5g, textview_channel_5g2;
    private TextView textview_channel_ht_24g, textview_channel_ht_5g, textview_channel_ht_5g2;
    private TextView textview_country;
    private TextView textview_distance;
    private TextView textview_station_priority_24g, textview_station_priority_5g, textview_station_priority_5g2;
    private TextView textview_transmit_power_24g, textview_transmit_power_5g, textview_transmit_power_5g2;
    private TextView textview_wds_link_security;
    private TextView textview_wifi_security1, textview_wifi_security1_wds_ap;
    private TextView textview_wifi_security2, textview_wifi_security2_wds_ap;
    private TextView textview_wifi_security_enjet;
    private TextView textview_wifi_security_sta;

    /**
     * Stays null until an operation mode is set; it is passed unchanged to the security pickers
     * and displayOpmode.
     */
    private GsonRules.OpMode opmode = null;

    private boolean greenMode = false;
    private boolean greenMode0 = false; // green mode value before the last toggle
    /**
     * Together with green mode, this decides whether the country picker may open.
     */
    private boolean hasFcc = true;

    private Map<GsonRules.WifiRadioType, Boolean> enjetOnMap = new HashMap<>(); // store enjet on WifiRadioType
    private List<GsonRules.WifiRadioType> radioList = new ArrayList<>(); // support radio list

    /**
     * One radio config per supported band; green mode and enJet changes are written here.
     */
    private HashMap<GsonRules.WifiRadioType, WifiRadioConfig> wifiRadioConfigMap = new HashMap<>();
    /**
     * Keyed by SSID index "1" or "2". Index 0 of each list holds that SSID's WifiConfig.
     */
    private Map<String, List<Object>> ssidConfigs  = new HashMap<>();



    /**
     * While true, the country picker and the green mode switch refuse changes.
     */
    private boolean channel_lock = false;





    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.layout_back:
                goBack();
                break;

            case R.id.btn_next:
                goNext();
                break;

            case R.id.switch_ssid1:
            case R.id.switch_ssid2:{
                LinearLayout linear_ssid = null;
                View divider_enable = null;
                // "0" is only a default; both branches below replace it with "1" or "2".
                String ssidIdx = "0";
                if(v.getId()==R.id.switch_ssid1){
                     linear_ssid = this.linear_ssid1;
                     divider_enable = this.divider_ssid1_enable;
                     ssidIdx = "1";

                }
                else {
                    linear_ssid = linear_ssid2;
                    divider_enable = divider_ssid2_enable;
                    ssidIdx = "2";
                }

                // A ToggleButton has already flipped its checked state when onClick runs, so
                // toggle() here puts it back. The switch stays as it was while no config exists
                // for this SSID.
                if (!hasSsidConfig(ssidIdx)) {
                    ((ToggleButton) v).toggle();
                    return;
                }
                boolean enable = ((ToggleButton) v).isChecked();
                // Index 0 of each ssidConfigs list is cast to WifiConfig. A null there leaves the
                // config unchanged, but the views below still expand or collapse.
                List<Object> ssidConfig = ssidConfigs.get(ssidIdx);
                if(ssidConfig.get(0) != null){
                    ((WifiConfig)ssidConfig.get(0)).enable = enable;
                }
                expandedSSIDView(enable, linear_ssid, divider_enable);
                // Only the AP SSID rows set visibility here as well; the WDS AP rows rely on
                // expandedSSIDView alone.
                linear_ssid.setVisibility(enable ? View.VISIBLE : View.GONE);
                divider_enable.setVisibility(enable ? View.VISIBLE : View.GONE);

                break;
            }
            case R.id.distance_go:
            case R.id.textview_distance:
                showDistancePicker(textview_distance);
                break;

            case R.id.wds_link_passphrase_go:

                edittext_wds_link_passphrase.requestFocus();
                break;

            case R.id.security_wds_ap_go1:
            case R.id.textview_wifi_security1_wds_ap:
                showSecurityPicker(GsonRules.OpMode.WDS_AP, false, textview_wifi_security1_wds_ap, "1");
                break;
            case R.id.security_wds_ap_go2:
            case R.id.textview_wifi_security2_wds_ap:
                showSecurityPicker(GsonRules.OpMode.WDS_AP, false, textview_wifi_security2_wds_ap, "2");
                break;
            case R.id.passphrase_wds_ap_go1:

                edittext_wifi_passphrase1_wds_ap.requestFocus();
                break;
            case R.id.passphrase_wds_ap_go2:
                edittext_wifi_passphrase2_wds_ap.requestFocus();
                break;

            case R.id.wds_security_go:
            case R.id.textview_wds_link_security:
                showWdsLinkSecurityPicker(textview_wds_link_security);

                break;

            case R.id.switch_ssid1_wds_ap:
            case R.id.switch_ssid2_wds_ap:{
                LinearLayout linear_ssid = null;
                View divider_enable = null;
                String ssidIdx = "0";
                if(v.getId()==R.id.switch_ssid1_wds_ap){
                    linear_ssid = this.linear_wds_ap_ssid1;
                    divider_enable =  this.divider_ssid1_wds_ap_enable;
                    ssidIdx = "1";
                }
                else {
                    linear_ssid = linear_wds_ap_ssid2;
                    divider_enable = divider_ssid2_wds_ap_enable;
                    ssidIdx = "2";
                }
                // The switch is reverted because it has already flipped before onClick.
                if (!hasSsidConfig(ssidIdx)) {
                    ((ToggleButton) v).toggle();
                    return;
                }
                boolean enable = ((ToggleButton) v).isChecked();
                List<Object>  ssidConfig = ssidConfigs.get(ssidIdx);
                if(ssidConfig.get(0) != null)
                    ((WifiConfig)ssidConfig.get(0)).enable = enable;
                expandedSSIDView(enable, linear_ssid, divider_enable);
                break;
            }
            case R.id.time_slot_5g_go:
            case R.id.textview_ap_time_slot_5g:
                showTimeslotPicker(GsonRules.WifiRadioType.RADIO_5G, textview_ap_time_slot_5g);
                break;
            case R.id.channel_5g_go:
            case R.id.textview_channel_5g:
                // The current bandwidth is parsed from its label so the channel picker offers only
                // channels that match it.
                GsonRules.ChannelHtMode ht_5g = convertStringChannelHT(textview_channel_ht_5g.getText().toString());
                showChannelPicker(GsonRules.WifiRadioType.RADIO_5G, ht_5g, textview_channel_5g);
                break;
            case R.id.channelht_5g_go:
            case R.id.textview_channel_ht_5g:
                showChannelHTPicker(GsonRules.WifiRadioType.RADIO_5G, textview_channel_ht_5g);

                break;
            case R.id.priority_5g_go:
            case R.id.textview_station_priority_5g:
                showStaPriorityPicker(GsonRules.WifiRadioType.RADIO_5G, textview_station_priority_5g);
                break;
            case R.id.txpower_5g_go:
            case R.id.textview_transmit_power_5g:
                // The transmit power picker is disabled while green mode is on. The same rule
                // holds for each band.
                if (!greenMode)
                    showTxPowerPicker(GsonRules.WifiRadioType.RADIO_5G, textview_transmit_power_5g);
                break;
            case R.id.time_slot_5g2_go:
            case R.id.textview_ap_time_slot_5g2:
                showTimeslotPicker(GsonRules.WifiRadioType.RADIO_5G2, textview_ap_time_slot_5g2);

                break;

            case R.id.channel_5g2_go:
            case R.id.textview_channel_5_2g:
                GsonRules.ChannelHtMode ht_5g2 = convertStringChannelHT(textview_channel_ht_5g2.getText().toString());
                showChannelPicker(GsonRules.WifiRadioType.RADIO_5G2, ht_5g2, textview_channel_5g2);
                break;
            case R.id.channelht_5g2_go:
            case R.id.textview_channel_ht_5_2g:
                showChannelHTPicker(GsonRules.WifiRadioType.RADIO_5G2, textview_channel_ht_5g2);
                break;

            case R.id.priority_5g2_go:
            case R.id.textview_station_priority_5g2:
                showStaPriorityPicker(GsonRules.WifiRadioType.RADIO_5G2, textview_station_priority_5g2);
                break;
            case R.id.txpower_5g2_go:
            case R.id.textview_transmit_power_5_2g:
                if (!greenMode)
                    showTxPowerPicker(GsonRules.WifiRadioType.RADIO_5G2, textview_transmit_power_5g2);
                break;


            case R.id.time_slot_24g_go:
            case R.id.textview_ap_time_slot_24g:

                showTimeslotPicker(GsonRules.WifiRadioType.RADIO_24G, textview_ap_time_slot_24g);
                break;
            case R.id.channel_24g_go:
            case R.id.textview_channel_24g:
                GsonRules.ChannelHtMode ht_24g = convertStringChannelHT(textview_channel_ht_24g.getText().toString());
                showChannelPicker(GsonRules.WifiRadioType.RADIO_24G, ht_24g, textview_channel_24g);
                break;
            case R.id.channelht_24g_go:
            case R.id.textview_channel_ht_24g:
                showChannelHTPicker(GsonRules.WifiRadioType.RADIO_24G, textview_channel_ht_24g);
                break;

            case R.id.priority_24g_go:
            case R.id.textview_station_priority_24g:
                showStaPriorityPicker(GsonRules.WifiRadioType.RADIO_24G, textview_station_priority_24g);
                break;
            case R.id.txpower_24g_go:
            case R.id.textview_transmit_power_24g:
                if (!greenMode)
                    showTxPowerPicker(GsonRules.WifiRadioType.RADIO_24G, textview_transmit_power_24g);

                break;

            case R.id.wifi_ssid_go1:
                edittext_ssid1.requestFocus();
                break;
            case R.id.passphrase_go1:
                edittext_password1.requestFocus();
                break;
            case R.id.security_go1:
            case R.id.textview_wifi_security1:
                showSecurityPicker(GsonRules.OpMode.ACCESS_POINT, false, textview_wifi_security1, "1");
                break;
            case R.id.vlan_id_go1:
                edittext_vlan_id1.requestFocus();
                break;
            case R.id.wifi_ssid_go2:
                edittext_ssid2.requestFocus();

                break;
            case R.id.passphrase_go2:
                edittext_password2.requestFocus();
                break;
            case R.id.security_go2:
            case R.id.textview_wifi_security2:
                showSecurityPicker(GsonRules.OpMode.ACCESS_POINT, false, textview_wifi_security2, "2");
                break;
            case R.id.vlan_id_go2:
                edittext_vlan_id2.requestFocus();
                break;


            case R.id.checkbox_24g_enable1:
            case R.id.checkbox_24g_enable2:
            case R.id.checkbox_5g_enable1:
            case R.id.checkbox_5g_enable2: {

                boolean enable_24g = false;
                boolean enable_5g = false;
                boolean enable_5g2 = false;
                String ssid = "0";
                // Any id other than the three SSID 1 boxes is treated as SSID 2.
                if(v.getId()== R.id.checkbox_24g_enable1 || v.getId()== R.id.checkbox_5g_enable1 || v.getId()==R.id.checkbox_5g2_enable1){
                    enable_24g = checkbox_24g_enable1.isChecked();
                    enable_5g = checkbox_5g_enable1.isChecked();
                    enable_5g2 = checkbox_5g2_enable1.isChecked();
                    ssid = "1";
                    }
                else {
                    enable_24g = checkbox_24g_enable2.isChecked();
                    enable_5g = checkbox_5g_enable2.isChecked();
                    enable_5g2 = checkbox_5g2_enable2.isChecked();
                    ssid = "2";
                }


                List<Object> tempss = ssidConfigs.get(ssid);
                WifiConfig tempss_wificonfig = null;
                if(tempss!= null ){
                    tempss_wificonfig = (WifiConfig)tempss.get(0);
                }
                if(tempss_wificonfig!= null){
                    // The bands are rebuilt from all three checkboxes of the SSID, not only the
                    // one clicked. Nothing changes when the SSID has no config list or its first
                    // entry is null.
                    tempss_wificonfig.enable_bands = NVMUtils.setEnableBands(enable_24g, enable_5g, enable_5g2);
                }

                break;
            }
            case R.id.switch_wds_link_mac1:
                // WDS link MAC slots are numbered 0 to 3, in the order of the four switches.
                switchWdsLinkMacEnable((ToggleButton) v, 0, edittext_wds_link_mac1);
                break;
            case R.id.switch_wds_link_mac2:
                switchWdsLinkMacEnable((ToggleButton) v, 1, edittext_wds_link_mac2);
                break;
            case R.id.switch_wds_link_mac3:
                    switchWdsLinkMacEnable((ToggleButton) v, 2,edittext_wds_link_mac3);

                break;
            case R.id.switch_wds_link_mac4:
                switchWdsLinkMacEnable((ToggleButton) v, 3, edittext_wds_link_mac4);
                break;


            case R.id.vlan_id_wds_ap_go1:
                edittext_wifi_vlan_id1_wds_ap.requestFocus();
                break;
            case R.id.vlan_id_wds_ap_go2:
                edittext_wifi_vlan_id2_wds_ap.requestFocus();
                break;
            case R.id.wifi_ssid_wds_ap_go1:
                edittext_wifi_ssid1_wds_ap.requestFocus();
                break;
            case R.id.wifi_ssid_wds_ap_go2:
                edittext_wifi_ssid2_wds_ap.requestFocus();
                break;
            case R.id.wifi_ssid_go_sta:
                edittext_wifi_ssid_sta.requestFocus();
                break;
            case R.id.passphrase_go_sta:
                edittext_wifi_passphrase_sta.requestFocus();
                break;
            case R.id.security_go_sta:
            case R.id.textview_wifi_security_sta:
                // "-1" is the SSID index used for the station security picker, which has no
                // numbered SSID.
                showSecurityPicker(opmode, false, textview_wifi_security_sta, "-1");
                break;

            case R.id.wifi_ssid_go_enjet:
                edittext_wifi_ssid_enjet.requestFocus();
                break;
            case R.id.passphrase_go_enjet:
                edittext_wifi_passphrase_enjet.requestFocus();
                break;
            case R.id.security_go_enjet:
            case R.id.textview_wifi_security_enjet:

                // The inner break leaves the loop after the first radio with enJet on, so the
                // picker opens at most once. It does not open when no radio has enJet on.
                for (GsonRules.WifiRadioType wifiRadioType : radioList) { // only show security if enjet radio is on

                    Boolean enjetRadioOn = enjetOnMap.get(wifiRadioType);
                    if(enjetRadioOn != null && enjetRadioOn){
                            // The enJet security picker is the only one called with true and
                            // always uses SSID "1".
                            showSecurityPicker(opmode, true, textview_wifi_security_enjet, "1");
                            break;
                        }
                    }
                break;

            case R.id.vlan_id_go_enjet:
                edittext_wifi_vlan_id_enjet.requestFocus();
                break;

            case R.id.switch_p2p_24g:
                setP2pValue(GsonRules.WifiRadioType.RADIO_24G, v);
                break;

            case R.id.switch_p2p_5g:
                setP2pValue(GsonRules.WifiRadioType.RADIO_5G, v);
                break;

            case R.id.switch_p2p_5g2:
                setP2pValue(GsonRules.WifiRadioType.RADIO_5G2, v);
                break;

            // Green mode with FCC keeps the country fixed, so the click does nothing.
            case R.id.country_go:
            case R.id.textview_country:
                if(greenMode && hasFcc){
                    // country is fixed while green mode is on with FCC
                }
                else if (channel_lock){
                    Toast.makeText(getActivity(), getString(R.string.channel_loading_toast), Toast.LENGTH_SHORT).show();
                    return;
                }
                else
                    showCountryPicker();
                break;

            case R.id.switch_green_mode:
                // Green mode also drives the channel list, so it is blocked during loading and the
                // switch is flipped back.
                if (channel_lock){
                    ((ToggleButton) v).toggle();
                    Toast.makeText(getActivity(), getString(R.string.channel_loading_toast), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Green mode needs at least one radio config, so without any the switch is
                // reverted.
                if (!hasWifiRadioConfig(null)) {
                    ((ToggleButton) v).toggle();
                    return;
                }
                // The old value must be saved before greenMode is overwritten, or greenMode0 would
                // hold the new state.
                greenMode0 = greenMode;
                greenMode = ((ToggleButton) v).isChecked();
                // Green mode is written to every radio config, not only one band.
                for (Map.Entry<GsonRules.WifiRadioType, WifiRadioConfig> entry : wifiRadioConfigMap.entrySet()) {
                    entry.getValue().green_mode = greenMode;
                }
                // This keeps the switch in step with the field; setChecked does not call onClick
                // again.
                switch_green_mode.setChecked(greenMode);
                setGreenModeSwitchView(greenMode);
                // Green mode changes the channel list, so it is requested again for the country
                // shown.
                requestChannelList(textview_country.getText().toString(), greenMode, true);
                break;

            case R.id.switch_enjet_24g:
            case R.id.switch_enjet_5g:
            case R.id.switch_enjet_5g2:
                GsonRules.WifiRadioType radioType = null;
                switch (v.getId()) {
                    case R.id.switch_enjet_24g:
                        radioType = GsonRules.WifiRadioType.RADIO_24G;
                        break;
                    case R.id.switch_enjet_5g:
                        radioType =  GsonRules.WifiRadioType.RADIO_5G;
                        break;
                    case R.id.switch_enjet_5g2:
                        radioType =  GsonRules.WifiRadioType.RADIO_5G2;
                        break;
                    // Only reachable if a new id is added to the outer case labels without a
                    // matching radio.
                    default:
                        return;
                }
                //取消其他硬件上的 enJet enable
                boolean enjetenable = ((ToggleButton) v).isChecked();
                // enJet is exclusive across radios: the clicked radio takes the switch's new state
                // and every other radio that was on is turned off, both in enjetOnMap and in
                // wifiRadioConfigMap. Only radios already keyed in enjetOnMap are visited, so a
                // radio missing from the map is left unchanged.
                for (Map.Entry<GsonRules.WifiRadioType, Boolean> entry : enjetOnMap.entrySet()) {
                    GsonRules.WifiRadioType type = entry.getKey();
                    // A null map value counts as off, so such a radio is neither switched off nor
                    // redrawn.
                    boolean enjetOn =  entry.getValue()==null ? false : entry.getValue().booleanValue();
                    if(type == radioType){
                        // Changing a value through the entry is not a structural change, so it is
                        // allowed while iterating.
                        entry.setValue((Boolean) enjetenable);
                        wifiRadioConfigMap.get(radioType).enjet_enable = enjetenable;
                        // displayOpmode runs once for the clicked radio and once more for each
                        // other radio that gets switched off.
                        displayOpmode(opmode, enjetenable, false);
                        continue;
                    }
                    if(!enjetOn)
                        continue;
                    entry.setValue(false);
                    getEnjetSwitchView(type).setChecked(false);
                    wifiRadioConfigMap.get(type).enjet_enable = false;
                    displayOpmode(opmode, false, false);
                }

                break;

            case R.id.switch_guest_network1:
            case R.id.switch_guest_network2: {
                boolean enable = false;
                String ssidIdx = "0";
                if(v.getId()==R.id.switch_guest_network1){

                    ssidIdx = "1";

                }
                else {
                    ssidIdx = "2";
                }
                if (!hasSsidConfig(ssidIdx)) {
                    ((ToggleButton) v).toggle();
                    return;
                }
                enable = ((ToggleButton) v).isChecked();
                List<Object>  ssidConfig = ssidConfigs.get(ssidIdx);

                if(ssidConfig.get(0) != null){
                    // The guest network block is created on first use, so an SSID without one can
                    // still be switched.
                    if (((WifiConfig)ssidConfig.get(0)).guest_network == null) {
                        ((WifiConfig)ssidConfig.get(0)).guest_network  = new GuestNetworkConfig();
                    }
                    ((WifiConfig)ssidConfig.get(0)).guest_network.enable = enable;
                }
                // This runs even when the SSID's first config entry is null.
                updateVlanIsolation(ssidIdx);
                break;
            }
            case R.id.switch_vlan_isolation1:
            case R.id.switch_vlan_isolation2: {
                String ssidIdx = "0";
                boolean ssid2 = v.getId()==R.id.switch_vlan_isolation2;
                if(!ssid2){

                    ssidIdx = "1";

                }
                else {
                    ssidIdx = "2";
                }

                if (!hasSsidConfig(ssidIdx)) {
                    ((ToggleButton) v).toggle();
                    return;
                }
                // This switch writes no config here; it only updates the VLAN ID layout for the AP
                // SSID. The WDS AP switches below do the same with OpMode.WDS_AP.
                setVlanIDLayout(GsonRules.OpMode.ACCESS_POINT, ssidIdx, false);
                break;
            }

            case R.id.switch_vlan_isolation_enjet: {
                // enJet settings are stored on SSID "1".
                if (!hasSsidConfig("1")) {
                    ((ToggleButton) v).toggle();
                    return;
                }
                setVlanIDLayout(opmode, "1", true);
                break;
            }

            case R.id.switch_vlan_isolation1_wds_ap:
            case R.id.switch_vlan_isolation2_wds_ap: {
                String ssidIdx = "0";
                boolean ssid2 = v.getId()==R.id.switch_vlan_isolation2_wds_ap;
                if(!ssid2){

                    ssidIdx = "1";

                }
                else {
                    ssidIdx = "2";
                }

                if (!hasSsidConfig(ssidIdx)) {
                    ((ToggleButton) v).toggle();
                    return;
                }
                setVlanIDLayout(GsonRules.OpMode.WDS_AP, ssidIdx, false);
                break;
            }


        }

    }
}
