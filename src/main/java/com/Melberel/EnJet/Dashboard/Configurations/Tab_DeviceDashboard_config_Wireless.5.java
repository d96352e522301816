package com.Melberel.EnJet.Dashboard.Configurations;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.fragment.app.Fragment;
import com.Melberel.EnJet.Dashboard.DeviceDashboard_config;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;
import connect.gson.DevCapability;
import connect.gson.WdsLinkConfig;
import connect.gson.WifiRadioConfig;
import connect.gson.metadata.GsonRules;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Tab_DeviceDashboard_config_Wireless extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{

    //Local Variable Declaration Section
    private DashboardWirelessListener callback = null;


    private int devTaskCount = 0;

    //------------------------------------------------------------------------
    private String distance_km;
    //------------------------------------------------------------------------
    private int maxTxPower = -1;
    private int minTxPower = -1;

    //UI Variable Declaration Section
    private LinearLayout wireless24gh_layout, wireless5gh_layout, wireless5_2gh_layout;

    private TextView textview_country, textview_channel_24g, textview_5g1_title,
            textview_channel_5g, textview_channel_5g2,
            textview_channel_ht_24g, textview_channel_ht_5g, textview_channel_ht_5g2,
            textview_transmit_power_24g, textview_transmit_power_5g, textview_transmit_power_5g2,
            textview_distance;
    private ToggleButton switch_wds_link_mac1, switch_wds_link_mac2, switch_wds_link_mac3, switch_wds_link_mac4;
    private CheckBox checkbox_5g_enable1, checkbox_5g_enable2, checkbox_5g_enable_enjet,
            checkbox_5g2_enable1, checkbox_5g2_enable2, checkbox_5g2_enable_enjet;


    private Map<GsonRules.OpModeApiType, Map<String, Object>> ssidConfigs = null;
    private Map<GsonRules.WdsLinkMode, WdsLinkConfig> wdsConfigMap = new HashMap<>();
    private Map<GsonRules.WifiRadioType, WifiRadioConfig> wifiRadioConfigMap = new HashMap<>();
    private Map<GsonRules.WifiRadioType, GsonRules.OpMode> opmodeMap = new HashMap<>();

    private GsonRules.RegDomainType reg_domain = null;
    private String distance = null;
    private boolean greenMode = false;
    private boolean greenMode0 = false;

    private Integer txpower24g0 = null;
    private Integer txpower5g0 = null;
    private Integer txpower5g20 = null;
    private Integer channel24g0 = null;
    private Integer channel5g0 = null;
    private Integer channel5g20 = null;
    private GsonRules.ChannelHtMode channelHT24g0 = null;
    private GsonRules.ChannelHtMode channelHT5g0 = null;
    private GsonRules.ChannelHtMode channelHT5g20 = null;
    // 2.4G HT mode saved while a WDS link forces HT40
    private GsonRules.ChannelHtMode channelHt24g = null;


    private boolean supportWpa3 = false;
    private boolean support_hwmode_ax = false;
    private boolean hasEnjet = false;
    private boolean withFccRestrict = true;
    private boolean support_wds_setting = false;
    private boolean hasAP = false;
    private boolean hasWDS_AP = false;
    private boolean hasWDS_STA = false;
    private boolean hasSTA = false;
    private boolean hasSTA_AP = false;
    private boolean hasWDS_STA_AP = false;
    private boolean flagCountry = false;
    private Map<GsonRules.WifiRadioType, Boolean> flag_countryMap = new HashMap<>();
    private List<GsonRules.Country> array_Country = null;

    private LinearLayout layout_enjet_24g, layout_enjet_5g, layout_enjet_5g2,
            layout_ax_24g, layout_ax_5g, layout_ax_5g2,
            layout_ap_time_slot_24g, layout_ap_time_slot_5g, layout_ap_time_slot_5g2,
            layout_station_priority_24g, layout_station_priority_5g, layout_station_priority_5g2,
            layout_p2p_24g, layout_p2p_5g, layout_p2p_5g2,
            layout_guest_network1, layout_guest_network2;

    private ToggleButton switch_enjet_24g, switch_enjet_5g, switch_enjet_5g2,
            switch_ax_24g, switch_ax_5g, switch_ax_5g2, switch_green_mode;

    private TextView textview_opmode_24g, textview_opmode_5g, textview_opmode_5g2,
            textview_ap_time_slot_24g, textview_ap_time_slot_5g, textview_ap_time_slot_5g2,
            textview_station_priority_24g, textview_station_priority_5g, textview_station_priority_5g2;

    private GsonRules.Country currentCountry = null;

    public void setDevCapability(DevCapability info) {
        hasEnjet = info.support_enjet != null && info.support_enjet;
        supportWpa3 = info.support_wpa3 != null && info.support_wpa3;
        support_hwmode_ax = info.support_hwmode_ax != null && info.support_hwmode_ax;
        support_wds_setting =
                (info.support_wds_setting !=null) && info.support_wds_setting;

        boolean isP2pEnable = (info.support_repeater_module != null && info.support_repeater_module) ||
                (info.support_rp_ssid_setting != null && info.support_rp_ssid_setting) ||
                support_wds_setting;

        boolean has24g = DeviceDashboard_config.hasRadio24g();
        boolean has5g = DeviceDashboard_config.hasRadio5g();
        boolean has5g2 = DeviceDashboard_config.hasRadio5g2();

        // These defaults apply when the device omits its power range.
        maxTxPower = (info.tx_power_max == null) ? 26 : info.tx_power_max;
        minTxPower = (info.tx_power_min == null) ? 8 : info.tx_power_min;

        for (String s : info.support_opmode) {
            GsonRules.OpMode opmode = (GsonRules.OpMode) AttributeValidator.RestEnum.fromTag(GsonRules.OpMode.class, s);

            if (opmode != null) {
                switch (opmode) {
                    case ACCESS_POINT:
                        hasAP = true;
                        break;
                    case WDS_AP:
                        hasWDS_AP = true;
                        break;
                    case WDS_STA:
                        hasWDS_STA = true;
                        break;
                    case STA:
                        hasSTA = true;
                        break;
                    case STA_AP:
                        // STA_AP and P2P_STA_AP count only if the device supports a repeater
                        // module, repeater SSID setting or WDS setting.
                        hasSTA_AP = isP2pEnable;
                        break;
                    case P2P_STA_AP:
                        hasWDS_STA_AP = isP2pEnable;
                        break;
                }
            }
        }

        GsonRules.RegDomainType regdomain = (GsonRules.RegDomainType) AttributeValidator.RestEnum.fromTag(GsonRules.RegDomainType.class, info.reg_domain);

        reg_domain = regdomain;
        // An unknown or missing regulatory domain is treated like FCC.
        withFccRestrict = (regdomain == null) || (regdomain == GsonRules.RegDomainType.FCC);

        if (reg_domain != null) {
            // array_Country stays null when the domain tag is not recognised.
            array_Country = GsonRules.getRegdomainCountryList(reg_domain);
        }

        layout_enjet_24g.setVisibility(hasEnjet ? View.VISIBLE : View.GONE);
        layout_enjet_5g.setVisibility(hasEnjet ? View.VISIBLE : View.GONE);
        layout_enjet_5g2.setVisibility(hasEnjet ? View.VISIBLE : View.GONE);

        layout_ax_24g.setVisibility(support_hwmode_ax ? View.VISIBLE : View.GONE);
        // The 11ax row is only offered on the 2.4 GHz radio.
        layout_ax_5g.setVisibility(View.GONE);
        layout_ax_5g2.setVisibility(View.GONE);

        switch_enjet_24g.setChecked(false);
        switch_enjet_5g.setChecked(false);
        switch_enjet_5g2.setChecked(false);
        switch_ax_24g.setChecked(false);
        switch_ax_5g.setChecked(false);
        switch_ax_5g2.setChecked(false);

        layout_p2p_24g.setVisibility(support_wds_setting ? View.VISIBLE : View.GONE);
        layout_p2p_5g.setVisibility(support_wds_setting ? View.VISIBLE : View.GONE);
        layout_p2p_5g2.setVisibility(support_wds_setting ? View.VISIBLE : View.GONE);
        // Devices with WDS settings show the P2P rows in place of the guest network rows.
        layout_guest_network1.setVisibility(support_wds_setting ? View.GONE : View.VISIBLE);
        layout_guest_network2.setVisibility(support_wds_setting ? View.GONE : View.VISIBLE);

        textview_ap_time_slot_24g.setEnabled(hasEnjet);
        textview_ap_time_slot_5g.setEnabled(hasEnjet);
        textview_ap_time_slot_5g2.setEnabled(hasEnjet);

        wireless24gh_layout.setVisibility(has24g ? View.VISIBLE : View.GONE);
        wireless5gh_layout.setVisibility(has5g ? View.VISIBLE : View.GONE);
        wireless5_2gh_layout.setVisibility(has5g2 ? View.VISIBLE : View.GONE);

        // With a second 5 GHz radio, the first one takes the "5-1" style label.
        String name5g = getString(has5g2 ? R.string.tab_device_config_wireless_5_1ghz :
                R.string.tab_device_config_wireless_5ghz);

        checkbox_5g_enable1.setText(name5g);
        checkbox_5g_enable2.setText(name5g);
        checkbox_5g_enable_enjet.setText(name5g);
        textview_5g1_title.setText(name5g);

        // These are only hidden here. A later call with the second radio present does not show
        // them again.
        if (!has5g2) {
            checkbox_5g2_enable1.setVisibility(View.GONE);
            checkbox_5g2_enable2.setVisibility(View.GONE);
            checkbox_5g2_enable_enjet.setVisibility(View.GONE);
        }
    }

    public boolean isFlagDefaultCountry() {
        return flagCountry;
    }

    /**
     * Writes the default country tag only into radios flagged during loading that also pass
     * checkWifiRadioConfig.
     */
    public void setDefaultCountryValue() {
        String defaultTag = NVMUtils.getDefaultCountry(reg_domain).getTag();
        Set<GsonRules.WifiRadioType> keys = flag_countryMap.keySet();

        for(GsonRules.WifiRadioType radioType : keys){
            if(checkWifiRadioConfig(radioType)){
                wifiRadioConfigMap.get(radioType).country = defaultTag;
            }
        }
    }

    /**
     * Precondition: country must be non-null, because equals is called on it. The "none" string
     * maps to the regulatory domain's default country and flags the radio for
     * setDefaultCountryValue. An unknown tag gives null.
     */
    private GsonRules.Country checkNoneCountryToDefault(GsonRules.WifiRadioType radio, String country) {
        if (country.equals(getString(R.string.default_country_none))) {
            flagCountry = true;
            flag_countryMap.put(radio , true);
            return NVMUtils.getDefaultCountry(reg_domain);
        }
        return (GsonRules.Country) AttributeValidator.RestEnum.fromTag(GsonRules.Country.class, country);
    }

    public void setWifiRadio(boolean is5gTriBandP2pScheme, GsonRules.WifiRadioType radio, WifiRadioConfig data) {
        if (wifiRadioConfigMap == null) {
            wifiRadioConfigMap = new HashMap<>();
        } else {
            if (wifiRadioConfigMap.containsKey(radio)) {
                wifiRadioConfigMap.remove(radio);
            }
        }
        String channel = null;
        String txPower = null;
        GsonRules.ChannelHtMode htMode = null;
        String htModeDisplay = null;
        boolean is_AX_enabled = true;
        boolean enjet_enable = false;
        GsonRules.OpMode opmode = null;
        boolean isEnjetRole = false;
        String ap_time_slot = null;
        boolean isStaRole = false;
        String priority = null;

        // current ap setting
        if (data != null) {
            Log.d("Config-Wireless", "set wifi radio " + radio.getTag() + " (" + data.country + ")");

            channel = getString(R.string.Auto);
            txPower = getString(R.string.Auto);
            ap_time_slot = getString(R.string.Auto);

            // currentCountry is shared by all radios, so the last radio loaded sets the country
            // that is shown and used for channel lookups.
            currentCountry = checkNoneCountryToDefault(radio, data.country);

            enjet_enable = (data.enjet_enable == null) ? false : data.enjet_enable;
            // The device sends is_11ax_disable, and a missing flag counts as true. The AX switches
            // below show its negation, so a missing flag leaves them unchecked.
            is_AX_enabled = (data.is_11ax_disable == null) ? true : data.is_11ax_disable;

            // init enjet and ax switch status;
            switch (radio) {
                case RADIO_24G:
                    switch_enjet_24g.setChecked(enjet_enable);
                    switch_ax_24g.setChecked(!is_AX_enabled);
                    break;
                case RADIO_5G:
                    switch_enjet_5g.setChecked(enjet_enable);
                    switch_ax_5g.setChecked(!is_AX_enabled);
                    break;
                case RADIO_5G2:
                    switch_enjet_5g2.setChecked(enjet_enable);
                    switch_ax_5g2.setChecked(!is_AX_enabled);
                    break;
                default:
                    break;
            }

            if (enjet_enable) {
                // This only ever turns spanning tree on. The callback must be set before any radio
                // with EnJet enabled is loaded.
                callback.updateSpanningTree(true);
            }

            opmode = NVMUtils.getModeEnumFromTag(false, data.opmode, true);

            // initP2pLayout must receive the opmode before convertP2pOpMode rewrites it.
            if (is5gTriBandP2pScheme) {
                initP2pLayout(radio, opmode);
            }

            opmode = convertP2pOpMode(opmode);
            this.opmodeMap.put(radio, opmode);
            displayOpmode(radio, opmode);

            // Green mode is one value shared by all radios, so each radio that loads overwrites
            // it. greenMode0 records the value as loaded.
            greenMode = data.green_mode != null && data.green_mode;
            greenMode0 = greenMode;

            // a channel of 0 or less keeps "Auto"
            channel = data.channel == null ? null : (data.channel > 0 ? data.channel + ("") : channel);

            // An unknown ht_mode tag gives a null mode, and the row shows "--".
            htMode = (GsonRules.ChannelHtMode) AttributeValidator.RestEnum.fromTag(GsonRules.ChannelHtMode.class, data.ht_mode);
            htModeDisplay = htMode == null ? null : htMode.getDisplayTag(getContext());

            // green mode or a power of 0 keeps "Auto"
            txPower = (data.tx_power == null) ? null : (greenMode || data.tx_power == 0) ? txPower : (data.tx_power + (""));

            // Distance is shared too. A null data leaves the previous radio's distance on screen.
            distance = (data.distance == null) ? null : data.distance + ("");

            // enjet setting
            if (data.enjet != null) {
                // When enjet is present, its role must be non-null, because equals is called on
                // it.
                isEnjetRole = data.enjet.role.equals(GsonRules.EnjetRole.AP_role.getTag());
                isStaRole = data.enjet.role.equals(GsonRules.EnjetRole.Station_role.getTag());
            }
            if (data.enjet != null) {
                if (data.enjet.AP_role != null) {
                    // An ap_time_slot of 0 keeps "Auto". A missing AP_role or enjet block shows
                    // "--".
                    if (data.enjet.AP_role.ap_time_slot != 0) {
                        ap_time_slot = data.enjet.AP_role.ap_time_slot + ("");
                    }
                } else {
                    ap_time_slot = null;
                }
                if (data.enjet.Station_role != null) {
                    priority = data.enjet.Station_role.priority;
                }
            } else {
                ap_time_slot = null;
            }

            if(currentCountry != null){
                textview_country.setText(currentCountry.getTag());
            }

            setGreenModeSwitchView(greenMode);

        }

        // This also runs when data is null, so the switch then reapplies green mode from a
        // previously loaded radio.
        switch_green_mode.setChecked(greenMode);

        switch (radio) {
            case RADIO_24G:
                setOpmodeTextView(textview_opmode_24g, opmode);
                layout_ap_time_slot_24g.setVisibility((enjet_enable && isEnjetRole) ? View.VISIBLE : View.GONE);
                layout_station_priority_24g.setVisibility((enjet_enable && isStaRole) ? View.VISIBLE : View.GONE);
                textview_ap_time_slot_24g.setText(ap_time_slot == null ? "--" : ap_time_slot);
                textview_station_priority_24g.setText(priority == null ? "--" : priority);
                textview_channel_24g.setText((channel == null || channel.isEmpty()) ? "--" : channel);
                textview_channel_ht_24g.setText((htModeDisplay == null || htModeDisplay.isEmpty()) ? "--" : htModeDisplay);
                textview_transmit_power_24g.setText((txPower == null || txPower.isEmpty()) ? "--" : txPower);
                // The baseline keeps the raw channel and power, including 0 or negative values
                // shown as "Auto". It is null when data is null.
                channel24g0 = data != null ? data.channel : null;
                channelHT24g0 = htMode;
                txpower24g0 = data != null ? data.tx_power : null;
                break;
            case RADIO_5G:
                setOpmodeTextView(textview_opmode_5g, opmode);
                layout_ap_time_slot_5g.setVisibility((enjet_enable && isEnjetRole) ? View.VISIBLE : View.GONE);
                layout_station_priority_5g.setVisibility((enjet_enable && isStaRole) ? View.VISIBLE : View.GONE);
                textview_ap_time_slot_5g.setText(ap_time_slot == null ? "--" : ap_time_slot);
                textview_station_priority_5g.setText(priority == null ? "--" : priority);
                textview_channel_5g.setText((channel == null || channel.isEmpty()) ? "--" : channel);
                textview_channel_ht_5g.setText((htModeDisplay == null || htModeDisplay.isEmpty()) ? "--" : htModeDisplay);
                textview_transmit_power_5g.setText((txPower == null || txPower.isEmpty()) ? "--" : txPower);
                channel5g0 = data != null ? data.channel : null;
                channelHT5g0 = htMode;
                txpower5g0 = data != null ? data.tx_power : null;
                break;
            case RADIO_5G2:
                setOpmodeTextView(textview_opmode_5g2, opmode);
                layout_ap_time_slot_5g2.setVisibility((enjet_enable && isEnjetRole) ? View.VISIBLE : View.GONE);
                layout_station_priority_5g2.setVisibility((enjet_enable && isStaRole) ? View.VISIBLE : View.GONE);
                textview_ap_time_slot_5g2.setText(ap_time_slot == null ? "--" : ap_time_slot);
                textview_station_priority_5g2.setText(priority == null ? "--" : priority);
                textview_channel_5g2.setText((channel == null || channel.isEmpty()) ? "--" : channel);
                textview_channel_ht_5g2.setText((htModeDisplay == null || htModeDisplay.isEmpty()) ? "--" : htModeDisplay);
                textview_transmit_power_5g2.setText((txPower == null || txPower.isEmpty()) ? "--" : txPower);
                channel5g20 = data != null ? data.channel : null;
                channelHT5g20 = htMode;
                txpower5g20 = data != null ? data.tx_power : null;
                break;
            default:
                break;
        }

        textview_distance.setText((distance == null || distance.isEmpty()) ? "--" : (distance + " " + distance_km));
        setTxPowerAndCountryView(greenMode);

        // The channel list is requested only when no device task is counted. The country is the
        // last one loaded and may be null or come from another radio.
        if (devTaskCount == 0) {
            requestChannelList(currentCountry, greenMode, true);
        }
    }

    public void setSSIDConfigDatas(GsonRules.WifiRadioType modeRadio, GsonRules.OpMode opmode, GsonRules.OpModeApiType apiType, Object data, String ssidid) {
        if (opmode == null) {
            return;
        }

        if (ssidConfigs == null) {
            ssidConfigs = new HashMap<>();
        } else {
            if (ssidConfigs.containsKey(apiType)) {
                ssidConfigs.remove(apiType);
            }
        }

        // The earlier entry for apiType is already removed at this point, so a rejected call still
        // clears it. The opmode must match what setWifiRadio stored for this radio, so
        // setWifiRadio has to run first.
        if (modeRadio == null || opmode != opmodeMap.get(modeRadio)) {
            return;
        }

        boolean enjetOn = getRadioOfEnjetStatus(modeRadio);
        if (opmode == GsonRules.OpMode.ACCESS_POINT || opmode == GsonRules.OpMode.WDS_AP) {
            // With EnJet on in an AP mode, only ENJET_ON payloads are applied. Other payloads
            // return before the loading indicator is hidden.
            if (enjetOn && apiType != GsonRules.OpModeApiType.ENJET_ON) {
                return;
            }
        }

        updateSSIDConfigData(modeRadio, opmode, data, ssidid);

        updateSSIDLayout();

        showLoading(false);
    }

    public void setWdsLinkConfig(GsonRules.OpMode opmode, GsonRules.WifiRadioType freqType, WdsLinkConfig data) {

        // WDS configs are keyed by opmode and band combined, so each pair keeps one entry.
        GsonRules.WdsLinkMode wdsLinkMode = NVMUtils.getWdsLinkMode(opmode, freqType);

        if (wdsConfigMap == null) {
            wdsConfigMap = new HashMap<>();
        } else {
            if (wdsConfigMap.containsKey(wdsLinkMode)) {
                wdsConfigMap.remove(wdsLinkMode);
            }
        }

        wdsConfigMap.put(wdsLinkMode, data);
        updateWdsLinkSettingData(opmode, freqType);
        // This must run after the new data is applied, because it reads the WDS link switch
        // states.
        setDefaultWdsLinkHTMode(wdsLinkMode);
    }

    /**
     * Only affects 2.4 GHz WDS modes. While any WDS link is on, HT20_40 is shown and stored as
     * HT40, and the original mode is saved in channelHt24g. Once all links are off, the saved mode
     * is restored and cleared. A repeat call while a link is on reads HT40 back, so the saved mode
     * is not overwritten.
     */
    private void setDefaultWdsLinkHTMode(GsonRules.WdsLinkMode wdsLinkMode) {
        if (wdsLinkMode == GsonRules.WdsLinkMode.wds_ap_24g ||
                wdsLinkMode == GsonRules.WdsLinkMode.wds_bridge_24g) {
            GsonRules.WifiRadioType radio = GsonRules.WifiRadioType.RADIO_24G;
            boolean link_enable_flag = switch_wds_link_mac1.isChecked() ||
                    switch_wds_link_mac2.isChecked() ||
                    switch_wds_link_mac3.isChecked() ||
                    switch_wds_link_mac4.isChecked();

            if (link_enable_flag) {
                // The current mode is read back from the view's display text. Display text that
                // does not parse yields null, and the mode is left unchanged.
                GsonRules.ChannelHtMode htMode = (GsonRules.ChannelHtMode) AttributeValidator.RestEnum.fromDisplayTag(getActivity(), GsonRules.ChannelHtMode.class, textview_channel_ht_24g.getText().toString());

                if (htMode == GsonRules.ChannelHtMode.HT20_40) {
                    channelHt24g = htMode;
                    htMode = GsonRules.ChannelHtMode.HT40;
                    textview_channel_ht_24g.setText(htMode.getDisplayTag(getActivity()));

                    // A WDS config can arrive before the radio config exists, so only the view is
                    // updated then.
                    if (wifiRadioConfigMap != null && wifiRadioConfigMap.get(radio) != null) {
                        wifiRadioConfigMap.get(radio).ht_mode = htMode.getTag();
                    }
                }
            } else {
                if (channelHt24g != null) {
                    textview_channel_ht_24g.setText(channelHt24g.getDisplayTag(getActivity()));

                    if (wifiRadioConfigMap != null && wifiRadioConfigMap.get(radio) != null) {
                        wifiRadioConfigMap.get(radio).ht_mode = channelHt24g.getTag();
                    }

                    channelHt24g = null;
                }
            }
        }
    }
}
