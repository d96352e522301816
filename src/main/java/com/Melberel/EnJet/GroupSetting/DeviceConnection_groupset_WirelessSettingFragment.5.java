package com.Melberel.EnJet.GroupSetting;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.R;
import com.Melberel.EnJet.View.EndCursorEditText;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;
import connect.gson.DevCapability;
import connect.gson.WdsLinkConfig;
import connect.gson.WifiRadioConfig;
import connect.gson.metadata.GsonRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceConnection_groupset_WirelessSettingFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private LinearLayout wireless24gh_layout;
    private LinearLayout wireless5gh_layout;
    private LinearLayout wireless5_2gh_layout;

    private LinearLayout layout_enjet_24g, layout_enjet_5g, layout_enjet_5g2;
    private LinearLayout layout_ap_time_slot_24g, layout_ap_time_slot_5g, layout_ap_time_slot_5g2;
    private TextView textview_ap_time_slot_24g, textview_ap_time_slot_5g, textview_ap_time_slot_5g2;
    private LinearLayout layout_station_priority_24g, layout_station_priority_5g, layout_station_priority_5g2;
    private TextView textview_station_priority_24g, textview_station_priority_5g, textview_station_priority_5g2;

    private LinearLayout layout_p2p_24g, layout_p2p_5g, layout_p2p_5g2;
    private ToggleButton switch_p2p_24g, switch_p2p_5g, switch_p2p_5g2;

    private LinearLayout layout_guest_network1, layout_guest_network2;

    private TextView textview_opmode_24g, textview_opmode_5g, textview_opmode_5g2;
    private ToggleButton switch_green_mode;
    private GsonRules.OpMode opmode = null;
    private String distance = null;
    private String distance_km;
    private boolean greenMode = false;
    private boolean greenMode0 = false;
    private boolean hasFcc = true;
    private Map<GsonRules.WifiRadioType, Boolean> enjetOnMap = new HashMap<>();
    private Map<GsonRules.WifiRadioType, Boolean> wdsOnMap = new HashMap<>();
    private Integer txpower24g0 = null;
    private Integer txpower5g0 = null;
    private Integer txpower5g20 = null;

    private TextView textview_distance;
    private TextView textview_country;
    private TextView textview_channel_24g;
    private TextView textview_channel_5g;
    private TextView textview_channel_5g2;
    private TextView textview_channel_ht_24g;
    private TextView textview_channel_ht_5g;
    private TextView textview_channel_ht_5g2;
    private TextView textview_transmit_power_24g;
    private TextView textview_transmit_power_5g;
    private TextView textview_transmit_power_5g2;

    private List<GsonRules.WifiRadioType> radioList = new ArrayList<>();
    private HashMap<GsonRules.WifiRadioType, WifiRadioConfig> wifiRadioConfigMap = new HashMap<>();
    private HashMap<GsonRules.WifiRadioType, WdsLinkConfig> wdsConfigMap = new HashMap<>();

    private int maxTxPower = -1;
    private int minTxPower = -1;

    private boolean channel_lock = false;
    private List<GsonRules.Country> array_Country = null;
    private GsonRules.Country currentCountry = null;

    private CheckBox checkbox_5g2_enable1;
    private CheckBox checkbox_5g2_enable2;
    private CheckBox checkbox_5g2_enable_enjet;

    private ToggleButton switch_wds_link_mac1;
    private ToggleButton switch_wds_link_mac2;
    private ToggleButton switch_wds_link_mac3;
    private ToggleButton switch_wds_link_mac4;

    private EndCursorEditText edittext_wds_link_mac1;
    private EndCursorEditText edittext_wds_link_mac2;
    private EndCursorEditText edittext_wds_link_mac3;
    private EndCursorEditText edittext_wds_link_mac4;

    private EditText edittext_wds_link_passphrase;

    /**
     * radioList is never cleared, so each call appends again, always in the order 2.4G, 5G, 5G2.
     */
    private void initDevCapability(DevCapability info, boolean b24g, boolean b5g, boolean b5g2) {
        // A null support_enjet counts as unsupported.
        boolean supportEnjet = info.support_enjet == null ? false : info.support_enjet;

        if (b24g) {
            radioList.add(GsonRules.WifiRadioType.RADIO_24G);
        }
        if (b5g) {
            radioList.add(GsonRules.WifiRadioType.RADIO_5G);
        }
        if (b5g2) {
            radioList.add(GsonRules.WifiRadioType.RADIO_5G2);
        }

        // The transmit power range is fixed at 8 to 26 whatever the capability reports.
        maxTxPower = 26;
        minTxPower = 8;

        GsonRules.RegDomainType regDomainType = (GsonRules.RegDomainType) AttributeValidator.RestEnum.fromTag(
                GsonRules.RegDomainType.class,
                info.reg_domain);
        // An unrecognised reg_domain gives null here, so hasFcc keeps its previous value (true at
        // start) and array_Country is left unchanged.
        if (regDomainType != null) {
            hasFcc = false;
            switch (regDomainType) {
                case FCC:
                    hasFcc = true;
                    array_Country = GsonRules.getRegdomainCountryList(GsonRules.RegDomainType.FCC);
                    break;
                case ETSI:
                    array_Country = GsonRules.getRegdomainCountryList(GsonRules.RegDomainType.ETSI);
                    break;
                // For INT the list follows the activity flags: ETSI wins over FCC, and the INT
                // list is the fallback. hasFcc stays false even when the FCC list is chosen.
                case INT:
                    array_Country = DeviceConnection_groupset_Activity.byETSI()
                            ? (GsonRules.getRegdomainCountryList(GsonRules.RegDomainType.ETSI))
                            : DeviceConnection_groupset_Activity.byFCC()
                            ? GsonRules.getRegdomainCountryList(GsonRules.RegDomainType.FCC)
                            : GsonRules.getRegdomainCountryList(GsonRules.RegDomainType.INT);
                    break;
                default:
                    array_Country = null;
                    break;
            }
        }

        layout_enjet_24g.setVisibility(supportEnjet ? View.VISIBLE : View.GONE);
        layout_enjet_5g.setVisibility(supportEnjet ? View.VISIBLE : View.GONE);
        layout_enjet_5g2.setVisibility(supportEnjet ? View.VISIBLE : View.GONE);

        textview_ap_time_slot_24g.setEnabled(supportEnjet);
        textview_ap_time_slot_5g.setEnabled(supportEnjet);
        textview_ap_time_slot_5g2.setEnabled(supportEnjet);

        wireless24gh_layout.setVisibility(b24g ? View.VISIBLE : View.GONE);
        wireless5gh_layout.setVisibility(b5g ? View.VISIBLE : View.GONE);
        wireless5_2gh_layout.setVisibility(b5g2 ? View.VISIBLE : View.GONE);

        // The 5G2 checkboxes are only hidden here and are never made visible.
        if (!b5g2) {
            checkbox_5g2_enable1.setVisibility(View.GONE);
            checkbox_5g2_enable2.setVisibility(View.GONE);
            checkbox_5g2_enable_enjet.setVisibility(View.GONE);
        }
    }

    private void initWifiRadio(GsonRules.WifiRadioType type, boolean forceUpdate) {
        WifiRadioConfig wifiRadioConfig = wifiRadioConfigMap.get(type);
        // country0 and the local greenMode0 snapshot the values from before this call, so the
        // check at the end can tell whether this radio's config changed the country or green mode.
        // The local greenMode0 shadows the field of the same name, which is set separately further
        // down.
        GsonRules.Country country0 = currentCountry;
        boolean greenMode0 = greenMode;
        boolean supportWds = DeviceConnection_groupset_Activity.getWdsSupport();
        boolean supportWdsOrAp = getOpMode() == GsonRules.OpMode.ACCESS_POINT
                || getOpMode() == GsonRules.OpMode.WDS_AP;

        String channel = null;
        String ht_mode = null;
        String txpower = null;

        String ap_time_slot = null;
        String station_priority = null;

        if (wifiRadioConfig != null) {
            if (forceUpdate) {
                // A forced update overwrites the config with the defaults for the activity's
                // regulatory domain, and currentCountry is updated in the same expression.
                wifiRadioConfig.country = (currentCountry = NVMUtils.getDefaultCountry(
                        DeviceConnection_groupset_Activity.DeviceConfigOptions.getDefaultRegularDomain())).getTag();
                wifiRadioConfig.channel = NVMUtils.getDefaultChannel();
                wifiRadioConfig.ht_mode = NVMUtils.getDefaultHTMode();
                wifiRadioConfig.opmode = getOpMode().getTag();
            } else {
                currentCountry = (GsonRules.Country) AttributeValidator.RestEnum.fromTag(
                        GsonRules.Country.class,
                        wifiRadioConfig.country,
                        true);
            }

            Log.d("Groupset-Wireless", "set wifi radio " + type.getTag() + ", OP=" + this.opmode +
                    " (" + wifiRadioConfig.country + " CH=" + wifiRadioConfig.channel + ")");

            // "Auto" stays as the text when the value is present but not positive. Channel 6 shows
            // "6", channel 0 shows "Auto", and a null channel shows "--".
            channel = getString(R.string.Auto);
            txpower = getString(R.string.Auto);

            ap_time_slot = getString(R.string.Auto);

            ToggleButton switch_enjet = getEnjetSwitchView(type);
            if (DeviceConnection_groupset_Activity.getEnjetSupport()) {
                if (forceUpdate) {
                    // A forced update always turns EnJet off for this radio.
                    wifiRadioConfig.enjet_enable = false;
                }
                enjetOnMap.put(type, wifiRadioConfig.enjet_enable);
                switch_enjet.setChecked(wifiRadioConfig.enjet_enable);
            } else {
                // A null entry marks a radio whose EnJet state is unsupported, as opposed to off.
                enjetOnMap.put(type, null);
                switch_enjet.setChecked(false);
            }

            boolean supportWdsAndNormalMixed = DeviceConnection_groupset_Activity.getP2pAndNormalMixed();

            layout_p2p_24g.setVisibility(supportWds ? View.VISIBLE : View.GONE);
            layout_p2p_5g.setVisibility(supportWds ? View.VISIBLE : View.GONE);
            layout_p2p_5g2.setVisibility(supportWds ? View.VISIBLE : View.GONE);

            // Guest network rows show only when neither WDS nor the P2P-and-normal mixed mode is
            // supported.
            layout_guest_network1.setVisibility(!supportWds && !supportWdsAndNormalMixed ? View.VISIBLE : View.GONE);
            layout_guest_network2.setVisibility(!supportWds && !supportWdsAndNormalMixed ? View.VISIBLE : View.GONE);

            if (supportWds) {
                if (forceUpdate) {
                    wdsOnMap.put(type, true);
                }
                // Unboxing needs wdsOnMap to already hold a value for this radio when forceUpdate
                // is false; only a forced update seeds it here, with true.
                boolean wdsOn = wdsOnMap.get(type);
                switch (type) {
                    case RADIO_24G: switch_p2p_24g.setChecked(wdsOn); break;
                    case RADIO_5G: switch_p2p_5g.setChecked(wdsOn); break;
                    case RADIO_5G2: switch_p2p_5g2.setChecked(wdsOn); break;
                }
            }

            // This must run after the EnJet switch is set, because it reads the switch's checked
            // state.
            displayOpmode(opmode, switch_enjet.isChecked(), forceUpdate);

            // Both the field greenMode and the field greenMode0 take the config value, and a null
            // green_mode counts as off.
            this.greenMode = wifiRadioConfig.green_mode == null ? false : wifiRadioConfig.green_mode;
            this.greenMode0 = this.greenMode;

            if (wifiRadioConfig.channel == null) {
                channel = null;
            } else if (wifiRadioConfig.channel > 0) {
                channel = "" + wifiRadioConfig.channel;
            }

            GsonRules.ChannelHtMode channelHtMode0 = (GsonRules.ChannelHtMode) AttributeValidator.RestEnum.fromTag(
                    GsonRules.ChannelHtMode.class,
                    wifiRadioConfig.ht_mode);

            if (channelHtMode0 == null) {
                ht_mode = null;
            } else {
                ht_mode = channelHtMode0.getDisplayTag(getContext());
            }

            // With green mode on, or tx_power 0, the text stays "Auto". For example, tx_power 20
            // with green mode off shows "20".
            if (wifiRadioConfig.tx_power == null) {
                txpower = null;
            } else if (!this.greenMode && wifiRadioConfig.tx_power != 0) {
                txpower = "" + wifiRadioConfig.tx_power;
            }

            this.distance = wifiRadioConfig.distance == null ? null : ("" + wifiRadioConfig.distance);

            // Without an enjet block, or without an AP role, the time slot shows "--". The station
            // priority shows "--" unless a station role supplies one.
            if (wifiRadioConfig.enjet != null) {
                if (wifiRadioConfig.enjet.AP_role != null) {
                    // a zero time slot keeps the "Auto" text
                    if (wifiRadioConfig.enjet.AP_role.ap_time_slot != 0) {
                        ap_time_slot = "" + wifiRadioConfig.enjet.AP_role.ap_time_slot;
                    }
                } else {
                    ap_time_slot = null;
                }
                if (wifiRadioConfig.enjet.Station_role != null) {
                    station_priority = wifiRadioConfig.enjet.Station_role.priority;
                }
            } else {
                ap_time_slot = null;
            }

            textview_country.setText(currentCountry == null ? "--" : currentCountry.getTag());

            setGreenModeSwitchView(this.greenMode);
        }

        // This runs even when the radio has no config, and then applies the green mode left by an
        // earlier call.
        switch_green_mode.setChecked(greenMode);

        switch (type) {
            case RADIO_24G:
                setOpmodeTextView(textview_opmode_24g, opmode, supportWds);
                // The time slot and priority rows are always hidden here, although their texts are
                // still filled.
                layout_ap_time_slot_24g.setVisibility(View.GONE);
                layout_station_priority_24g.setVisibility(View.GONE);
                textview_ap_time_slot_24g.setText(ap_time_slot == null ? "--" : ap_time_slot);
                textview_station_priority_24g.setText(station_priority == null ? "--" : station_priority);
                textview_channel_24g.setText(channel == null || channel.isEmpty() ? "--" : channel);
                textview_channel_ht_24g.setText(ht_mode == null || ht_mode.isEmpty() ? "--" : ht_mode);
                textview_transmit_power_24g.setText(txpower == null || txpower.isEmpty() ? "--" : txpower);
                // This keeps the raw tx_power, null included, apart from the displayed text.
                txpower24g0 = wifiRadioConfig.tx_power;
                break;
            case RADIO_5G:
                setOpmodeTextView(textview_opmode_5g, opmode, supportWds);
                layout_ap_time_slot_5g.setVisibility(View.GONE);
                layout_station_priority_5g.setVisibility(View.GONE);
                textview_ap_time_slot_5g.setText(ap_time_slot == null ? "--" : ap_time_slot);
                textview_station_priority_5g.setText(station_priority == null ? "--" : station_priority);
                textview_channel_5g.setText(channel == null || channel.isEmpty() ? "--" : channel);
                textview_channel_ht_5g.setText(ht_mode == null || ht_mode.isEmpty() ? "--" : ht_mode);
                textview_transmit_power_5g.setText(txpower == null || txpower.isEmpty() ? "--" : txpower);
                txpower5g0 = wifiRadioConfig.tx_power;
                break;
            case RADIO_5G2:
                setOpmodeTextView(textview_opmode_5g2, opmode, supportWds);
                layout_ap_time_slot_5g2.setVisibility(View.GONE);
                layout_station_priority_5g2.setVisibility(View.GONE);
                textview_ap_time_slot_5g2.setText(ap_time_slot == null ? "--" : ap_time_slot);
                textview_station_priority_5g2.setText(station_priority == null ? "--" : station_priority);
                textview_channel_5g2.setText(channel == null || channel.isEmpty() ? "--" : channel);
                textview_channel_ht_5g2.setText(ht_mode == null || ht_mode.isEmpty() ? "--" : ht_mode);
                textview_transmit_power_5g2.setText(txpower == null || txpower.isEmpty() ? "--" : txpower);
                txpower5g20 = wifiRadioConfig.tx_power;
                break;
        }

        // The unit text is appended after a space. A distance of 3 shows as "3 " followed by
        // distance_km.
        textview_distance.setText(distance == null || distance.isEmpty() ? "--" : (this.distance + " " + distance_km));

        setTxPowerAndCountryView(this.greenMode);

        // refresh the channel list when green mode or country changed, or the channel is not locked
        if (this.greenMode != greenMode0 || currentCountry != country0 || !channel_lock) {
            requestChannelList(currentCountry, this.greenMode, false);
        }

    }

    /**
     * A null mode shows "--"; otherwise the display text depends on WDS support.
     */
    private void setOpmodeTextView(TextView textView, GsonRules.OpMode opMode1, boolean supportWds) {
        textView.setText(opMode1 == null ? "--" : opMode1.getDisplayTag(getContext(), supportWds, true, false));
    }

    /**
     * Only WDS_AP fills the link views. Any other mode leaves them as they are.
     */
    public void initWdsLinkConfig(GsonRules.OpMode opMode, GsonRules.WifiRadioType radio) {
        WdsLinkConfig wdsLinkConfig = wdsConfigMap.get(radio);
        boolean[] enable = new boolean[]{false, false, false, false};
        String[] macAddr = new String[]{null, null, null, null};
        switch (opMode) {
            case WDS_AP:
                // Security is reset to the default before it is read, so the stored security value
                // is never displayed.
                wdsLinkConfig.security = NVMUtils.getDefaultSecurity();
                String security = wdsLinkConfig.security;
                String passphrase = wdsLinkConfig.passphrase;
                boolean isEnable = false;
                if (wdsLinkConfig.nawds != null) {
                    // The views hold four slots, so nawds may carry at most four entries. A null
                    // entry leaves its slot off with no MAC address.
                    for (int i = 0; i < wdsLinkConfig.nawds.length; i++) {
                        if (wdsLinkConfig.nawds[i] != null) {
                            enable[i] = wdsLinkConfig.nawds[i].enable;
                            macAddr[i] = wdsLinkConfig.nawds[i].dev_mac_addr;
                            if (!isEnable && wdsLinkConfig.nawds[i].enable) {
                                isEnable = true;
                            }
                        }
                    }
                }
                // A missing passphrase is shown as "--" in the edit field itself.
                edittext_wds_link_passphrase.setText(passphrase==null?"--":passphrase);
                updateWdsLinkSecurity(security);
                edittext_wds_link_mac1.setText(macAddr[0]);
                edittext_wds_link_mac2.setText(macAddr[1]);
                edittext_wds_link_mac3.setText(macAddr[2]);
                edittext_wds_link_mac4.setText(macAddr[3]);
                // Each MAC field is filled before its enabled state is applied, and the matching
                // switch is set afterwards.
                setWdsLinkMacView(edittext_wds_link_mac1, enable[0]);
                setWdsLinkMacView(edittext_wds_link_mac2, enable[1]);
                setWdsLinkMacView(edittext_wds_link_mac3, enable[2]);
                setWdsLinkMacView(edittext_wds_link_mac4, enable[3]);
                switch_wds_link_mac1.setChecked(enable[0]);
                switch_wds_link_mac2.setChecked(enable[1]);
                switch_wds_link_mac3.setChecked(enable[2]);
                switch_wds_link_mac4.setChecked(enable[3]);
                setDefaultWdsLinkHTMode(radio);
                break;
        }
    }
}
