package com.Melberel.EnJet.GroupSetting;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import com.Melberel.EnJet.View.EndCursorEditText;

import connect.gson.ChannelListInfo;
import connect.gson.WdsLinkConfig;
import connect.gson.WifiRadioConfig;
import connect.gson.metadata.GsonRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own click and checked-change listener, so one onClick and one
 * onCheckedChanged handle every view registered with this.
 */
public class DeviceConnection_groupset_WirelessSettingFragment extends Fragment implements
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "Groupset-Wireless";
    private static final boolean DEBUG = false;
    private static final boolean QUIT_AS_CHANNEL_FAILED = true;
    // ===============SSIDs===================================
    private EditText edittext_ssid1, edittext_ssid2, edittext_wifi_ssid1_wds_ap, edittext_wifi_ssid2_wds_ap, edittext_wifi_ssid_sta, edittext_wifi_ssid_enjet;
    private EditText edittext_password1, edittext_password2, edittext_wifi_passphrase1_wds_ap, edittext_wifi_passphrase2_wds_ap, edittext_wifi_passphrase_enjet, edittext_wifi_passphrase_sta, edittext_wds_link_passphrase;
    private EndCursorEditText edittext_wds_link_mac1, edittext_wds_link_mac2, edittext_wds_link_mac3, edittext_wds_link_mac4;
    private EditText edittext_vlan_id1, edittext_vlan_id2, edittext_wifi_vlan_id1_wds_ap, edittext_wifi_vlan_id2_wds_ap, edittext_wifi_vlan_id_enjet;
    private TextView textview_wifi_security1, textview_wifi_security2, textview_wifi_security1_wds_ap, textview_wifi_security2_wds_ap, textview_wds_link_security, textview_wifi_security_enjet, textview_wifi_security_sta;
    private LinearLayout layout_ssid_enjet;
    private LinearLayout layout_green_mode,
            layout_station_priority_24g, layout_station_priority_5g, layout_station_priority_5g2;
    private ToggleButton switch_green_mode;
    private ToggleButton switch_guest_network1, switch_guest_network2;
    private ToggleButton switch_ssid1, switch_ssid2, switch_ssid1_wds_ap, switch_ssid2_wds_ap, switch_wds_link_mac1, switch_wds_link_mac2, switch_wds_link_mac3, switch_wds_link_mac4, switch_ssid_enjet;
    private ToggleButton vlan_isolation1, vlan_isolation2, switch_vlan_isolation1_wds_ap, switch_vlan_isolation2_wds_ap, switch_vlan_isolation_enjet;
    private GsonRules.OpMode opmode = null;

    private LinearLayout linear_ssid1, linear_ssid2, layout_wifi_passphrase1, layout_wifi_passphrase2,
            layout_vlanid1, layout_vlanid2, linear_wds_ap_ssid1, linear_wds_ap_ssid2, layout_wifi_passphrase1_wds_ap,
            layout_wifi_passphrase2_wds_ap, layout_vlanid1_wds_ap, layout_vlanid2_wds_ap, layout_wifi_passphrase_enjet,
            layout_vlanid_enjet, linear_ssid_enjet, layout_ssid_wds_ap, layout_ssid_ap, layout_wds_link_passphrase, layout_wifi_passphrase_sta, layout_ssid_sta;
    private LinearLayout layout_wds_link, wireless5gh_layout, wireless24gh_layout, wireless5_2gh_layout, layout_enable_bands_enjet;
    private LinearLayout layout_enjet_24g, layout_enjet_5g, layout_enjet_5g2, layout_ap_time_slot_24g, layout_ap_time_slot_5g, layout_ap_time_slot_5g2,
            layout_ap_wrapper_24g, layout_ap_wrapper_5g, layout_ap_wrapper_5g2, layout_p2p_24g,layout_p2p_5g,layout_p2p_5g2,layout_country,layout_distance;
    private LinearLayout layout_guest_network1, layout_guest_network2;
    private TextView textview_ssid_sta_title;
    private TextView textview_ap_time_slot_24g, textview_ap_time_slot_5g, textview_ap_time_slot_5g2, textview_5g1_title, textview_country, textview_distance;
    private TextView textview_station_priority_24g, textview_station_priority_5g, textview_station_priority_5g2;
    private TextView textview_channel_ht_24g, textview_channel_5g, textview_channel_5g2, textview_channel_ht_5g, textview_channel_ht_5g2, textview_channel_24g;
    private TextView textview_opmode_24g, textview_opmode_5g, textview_opmode_5g2;
    private TextView textview_transmit_power_24g, textview_transmit_power_5g, textview_transmit_power_5g2;

    /**
     * Each stays null until a VLAN ID is stored for it.
     */
    private String vlanID01 = null, vlanID02 = null, vlanIDenjet = null, vlanIDwds0 = null, vlanIDwds1 = null;
    private ImageView country_go,txpower24g_go,txpower5g_go,txpower5g2_go;
    private CheckBox checkbox_24g_enable1, checkbox_24g_enable2, checkbox_24g_enable_enjet,
            checkbox_5g_enable1, checkbox_5g_enable2, checkbox_5g_enable_enjet,
            checkbox_5g2_enable1, checkbox_5g2_enable2, checkbox_5g2_enable_enjet;
    private View divider_ssid1_enable, divider_ssid2_enable,
            divider_ssid1_wds_ap_enable, divider_ssid2_wds_ap_enable, divider_ssid_enjet_enable;

    private ToggleButton switch_enjet_24g, switch_enjet_5g, switch_enjet_5g2;
    private ToggleButton switch_p2p_24g, switch_p2p_5g, switch_p2p_5g2;

    private LinearLayout layout_radio_wrapper_24g, layout_radio_wrapper_5g, layout_radio_wrapper_5g2;

    /**
     * Static, so it is shared by all instances. newInstance does not set it.
     */
    private static DeviceConnection_groupset_WirelessSettingFragment mThis;

    private String distance;
    private String distance_km;
    /**
     * hasFcc starts true, while both green-mode flags start false.
     */
    private boolean greenMode = false, greenMode0 = false, hasFcc = true;
    /**
     * Keyed by radio type. A type never put here makes get return null, not false, so unboxing
     * that result directly throws NullPointerException.
     */
    private Map<GsonRules.WifiRadioType, Boolean> enjetOnMap = new HashMap<>(), wdsOnMap = new HashMap<>();
    /**
     * Boxed Integer so that null, meaning nothing stored yet, stays distinct from a stored power
     * of 0.
     */
    private Integer txpower24g0 = null;
    private Integer txpower5g0 = null;
    private Integer txpower5g20 = null;
    private List<GsonRules.WifiRadioType> radioList = new ArrayList<>();
    /**
     * One config per radio type. Putting the same type again replaces the earlier entry.
     */
    private HashMap<GsonRules.WifiRadioType, WifiRadioConfig> wifiRadioConfigMap = new HashMap<>();
    private HashMap<GsonRules.WifiRadioType, WdsLinkConfig> wdsConfigMap = new HashMap<>();
    /**
     * The value lists hold plain Objects, so readers must cast each element to the type that was
     * put there.
     */
    private Map<String, List<Object>> ssidConfigs = new HashMap<>();

    /**
     * Both start at -1 until a real limit is assigned.
     */
    private int maxTxPower = -1, minTxPower = -1;
    private GsonRules.ChannelHtMode channelHt24g = null;
    private boolean channel_lock = false;

    /**
     * Null until a country list is assigned, which keeps "not loaded" distinct from an empty list.
     */
    private List<GsonRules.Country> array_Country = null;
    private GsonRules.Country currentCountry = null;
    private HashMap<GsonRules.WifiRadioType, ChannelListInfo> channelHTMap = new HashMap<>();

    /**
     * Starts true before any channel data is handled.
     */
    private boolean hasChannel = true;

    /**
     * Takes no arguments and sets no argument Bundle. When Android recreates the fragment it calls
     * the no-arg constructor, so every field below starts again from its declared default.
     */
    public static DeviceConnection_groupset_WirelessSettingFragment newInstance() {
        return new DeviceConnection_groupset_WirelessSettingFragment();
    }

}
