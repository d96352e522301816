/*
 * Shows and edits a device's wireless settings: per-radio op mode, channel, HT mode, transmit
 * power, country, distance, green mode, EnJet and 11ax, plus AP, WDS-AP, EnJet and station SSIDs
 * and four WDS link peers. Device data arrives through setDevCapability, setWifiRadio,
 * setSSIDConfigDatas and setWdsLinkConfig, which fill the widgets and opmodeMap. Edits go into
 * copies that the check methods make on first use from DeviceDashboard_config's data. At save
 * time, the validate methods copy widget values into those copies and collect errors. Static
 * getters reached through mThis return the copies or DirtyPatcher differences. Channel lists
 * arrive asynchronously from HttpConnector.
 */
package com.Melberel.EnJet.Dashboard.Configurations;

import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import com.Melberel.EnJet.View.EndCursorEditText;
import connect.gson.ChannelListInfo;
import connect.gson.WdsLinkConfig;
import connect.gson.WifiRadioConfig;
import connect.gson.metadata.GsonRules;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import com.Melberel.EnJet.Dashboard.DeviceDashboardActivity;
import com.Melberel.EnJet.R;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import com.Melberel.EnJet.Dashboard.DeviceDashboard_config;
import com.Melberel.EnJet.utility.NVMUtils;
import connect.gson.WifiConfig;
import com.lorsara.util.connect2.ApiRequest;
import com.lorsara.util.connect2.gson.metadata.DirtyPatcher;
import connect.gson.StaModeConfig;
import connect.gson.WifiSecurityConfig;
import android.util.Log;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;
import connect.gson.DevCapability;
import java.util.Set;
import android.widget.Toast;
import connect.gson.GuestNetworkConfig;
import android.app.Activity;
import android.content.Intent;
import com.Melberel.EnJet.Dashboard.DeviceDashboard_Wireless_APConnection_Activity;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator.RestEnum;
import connect.HttpConnector;
import connect.gson.metadata.GsonRules.APConnectionMode;
import connect.gson.metadata.GsonRules.AuthType2;
import connect.gson.metadata.GsonRules.EncryptType2;
import connect.gson.metadata.GsonRules.OpMode;
import connect.gson.metadata.GsonRules.OpModeApiType;
import connect.gson.metadata.GsonRules.WdsLinkMode;
import connect.gson.metadata.GsonRules.WifiRadioType;
import static connect.gson.metadata.GsonRules.OpMode.ACCESS_POINT;
import static connect.gson.metadata.GsonRules.OpMode.P2P_STA_AP;
import static connect.gson.metadata.GsonRules.OpMode.STA;
import static connect.gson.metadata.GsonRules.OpMode.STA_AP;
import static connect.gson.metadata.GsonRules.OpMode.WDS_AP;
import static connect.gson.metadata.GsonRules.OpMode.WDS_BRIDGE;
import static connect.gson.metadata.GsonRules.OpMode.WDS_STA;
import android.widget.NumberPicker;
import connect.gson.metadata.GsonRules.AuthType;
import connect.gson.metadata.GsonRules.ChannelHtMode;
import connect.gson.metadata.GsonRules.EncryptType;
import connect.gson.metadata.GsonRules.StaPriority;
import connect.gson.metadata.GsonRules.WDSLinkSecurityType;
import java.util.ArrayList;
import java.util.Arrays;
import com.lorsara.util.connect2.HttpConnectorBase;
import connect.gson.metadata.GsonRules.Country;
import com.Melberel.EnJet.storage.ValidMessage;
import java.util.regex.Pattern;
import com.Melberel.EnJet.storage.DeviceBackup_Info;

/**
 * Fragment for the device dashboard's wireless settings. Every tappable control registers this
 * fragment as its click listener, so one onClick implementation must tell the views apart.
 * Controls are grouped per band (2.4G, 5G, 5G2) and per SSID mode (AP, WDS-AP, STA, EnJet).
 *
 * Wireless tab of the device dashboard configuration. It holds fields for access point SSIDs 1 and
 * 2, the WDS AP SSIDs, the WDS link passphrase and MACs, the EnJet SSID and the STA fields. User
 * edits are written straight into the config objects in ssidConfigs and wdsConfigMap, and each
 * accepted edit calls DeviceDashboard_config.setDeviceDashboardMode.
 *
 * Holds the user's edited copies of the wireless settings. The static getters read them through
 * mThis and return null, false or an empty map while no instance is set.
 *
 * Wireless tab of the device configuration. It shows security and passphrase fields per op mode
 * and lets the P2P switches move a radio between AP/STA and the WDS modes.
 *
 * Wireless tab of the device dashboard configuration. onClick handles taps on every radio and SSID
 * control and writes the result into wifiRadioConfigMap and ssidConfigs. Each accepted edit ends
 * with DeviceDashboard_config.setDeviceDashboardMode().
 *
 * Wireless configuration tab. The static mThis lets the static handleActivityResult reach the live
 * instance.
 *
 * Wireless tab of the device dashboard. Each picker edits the in-memory configs held here, then
 * calls DeviceDashboard_config.setDeviceDashboardMode().
 *
 * Wireless configuration tab of the device dashboard: country and channel selection,
 * transmit power, radio enable toggles and operation mode switching.
 *
 * Device Dashboard > Configuration
 */
public class Tab_DeviceDashboard_config_Wireless extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "Config-Wireless";
    private static final boolean DEBUG=false;

    /**
     * Static field: it outlives any single fragment and points at one instance at most.
     *
     * Static handle to the instance, read by every static getter below.
     *
     * Set in onCreate and cleared in onDestroy.
     */
    private static Tab_DeviceDashboard_config_Wireless mThis=null;

    /**
     * Lets the host learn whether spanning tree should be on after wireless changes.
     *
     * Implemented by the host to react when a wireless change affects spanning tree. The boolean
     * carries the requested on/off state.
     */
    public interface DashboardWirelessListener {
        /**
         * Called with true from setWifiRadio when a radio's loaded data has enjet_enable set. The
         * EnJet switch handler also calls it, with true only while getCurEnjtOnOpMode still finds
         * a radio whose EnJet switch is on. Both callers invoke it on the field without a null
         * check, so the listener has to be set before radio data or EnJet taps arrive.
         */
        void updateSpanningTree(boolean enableStp);
    }
    //Local Variable Declaration Section
    /**
     * Starts null, so any use must allow for no listener being set.
     *
     * Stays null until setDashboardWirelessListener is called. Anything that uses it has to handle
     * the case where no listener was attached.
     */
    private DashboardWirelessListener callback=null;

    // View Components
    // Others
    private RelativeLayout layout_progress;
    /**
     * Looked up in onCreateView together with the scroll view that holds the settings.
     */
    private LinearLayout layout_child;
    /**
     * setControlled dims this view and disables everything under it, and scrollToSSIDAPLayout
     * scrolls it to the AP SSID section.
     */
    private NestedScrollView scrollView;

    /**Green Mode**/
    private ToggleButton switch_green_mode;

    //wireless
    /**
     * Unlike the maps below, this one starts null, so every read must check for null before use.
     *
     * Keyed by opmode API type, then by slot "1" or "2"; the values are cast to WifiConfig when
     * read. It starts null.
     *
     * Null until assigned; handlers call checkSsidConfig before reading it. The inner map is keyed
     * by the SSID number as the string "1" or "2".
     *
     * Keyed by op-mode API type, then by SSID index string. "-1" holds the station entry, and "1"
     * holds the first AP SSID.
     *
     * SSID configs by API type, then by SSID id ("1", "2"); null until loaded, so writes go
     * through checkSsidConfig first.
     *
     * Keyed by op-mode API type, then by SSID id: "1" and "2" for AP SSIDs, "-1" for the station
     * config.
     */
    private Map<GsonRules.OpModeApiType, Map<String, Object>> ssidConfigs= null;
    /**
     * Keyed by enum in a HashMap, so each band or mode holds one config and a later put replaces
     * the earlier one.
     *
     * WDS link settings keyed by link mode. The passphrase watcher writes into the entry for the
     * link mode worked out from the current radios.
     *
     * WDS link settings keyed by link mode. Only updateWdsLinkSettingData reads them here.
     *
     * All three maps are keyed by radio type. opmodeMap holds each radio's current op mode, which
     * drives the op-mode, channel and HT pickers.
     */
    private Map<GsonRules.WdsLinkMode, WdsLinkConfig> wdsConfigMap = new HashMap<>();
    /**
     * Edited per-radio settings. checkWifiRadioConfig copies every radio from
     * DeviceDashboard_config, but only while this map is completely empty. setWifiRadio removes
     * the entry of the radio it is loading. Pickers and switches write channel, ht_mode, tx_power,
     * country, distance, green mode, EnJet and 11ax values here, and validateRadioConfig later
     * overwrites most fields from the widgets.
     */
    private Map<GsonRules.WifiRadioType, WifiRadioConfig> wifiRadioConfigMap = new HashMap<>();
    /**
     * Current op mode per radio. setP2pValue reads it to choose the mode to write.
     *
     * Current op mode per radio; updateSSIDConfigData only accepts data for this mode.
     */
    private Map<GsonRules.WifiRadioType, GsonRules.OpMode> opmodeMap = new HashMap<>();   //目前使用了哪些Opmode，以及他們對應哪些頻段

    /**
     * Counts channel-list requests in flight. It goes up when HttpConnector accepts a request and
     * down in both the result callback and the error callback. setWifiRadio starts a request only
     * while it is zero, and showLoading keeps the overlay up while it is not zero.
     */
    private int devTaskCount = 0;
    /**
     * Regulatory domain parsed from the capability info, or null when the tag maps to no
     * RegDomainType. It chooses the country list and the default country used for radios whose
     * country is the 'none' string.
     */
    private GsonRules.RegDomainType reg_domain = null;
    /**
     * Auth type of the station SSID, taken from loaded station data or from the AP connection
     * result. Every reader treats null as AES.
     */
    private GsonRules.AuthType2 staAuthType = null;

    //UI Variable Declaration Section
    private LinearLayout wireless24gh_layout, wireless5gh_layout, wireless5_2gh_layout; // ax
    /**
     * setDevCapability shows only the 2.4G row, and only when the device reports
     * support_hwmode_ax. The 5G rows always stay hidden.
     */
    private LinearLayout layout_ax_24g, layout_ax_5g, layout_ax_5g2; // ax
    /**
     * Checked means 11ax is on. setWifiRadio checks each switch as the inverse of the loaded
     * is_11ax_disable, and the click handler stores the inverse of the switch back.
     */
    private ToggleButton switch_ax_24g, switch_ax_5g, switch_ax_5g2;

    /**
     * The p2p rows appear only when support_wds_setting is true. The EnJet rows appear only when
     * the device reports support_enjet.
     */
    private LinearLayout layout_p2p_24g, layout_p2p_5g, layout_p2p_5g2, layout_enjet_24g, layout_enjet_5g, layout_enjet_5g2; //EnJet
    /**Enjet**/
    private ToggleButton switch_p2p_24g, switch_p2p_5g, switch_p2p_5g2, switch_enjet_24g, switch_enjet_5g, switch_enjet_5g2; //EnJet

    /**
     * linear_ssid* hold the SSID details that expandedSSIDView collapses when the SSID is switched
     * off. layout_ssid*_all wrap each whole SSID block.
     */
    private LinearLayout linear_ssid1, linear_ssid2, linear_ssid_enjet;
    /**
     * scrollToSSIDAPLayout adds the bottom edge of the SSID 1 block to reach SSID 2.
     */
    private LinearLayout layout_ssid1_all, layout_ssid2_all;
    private EditText edittext_ssid1, edittext_ssid2;
    private TextView textview_wifi_security1, textview_wifi_security2;
    /**
     * Shown and hidden together with the SSID detail layout by expandedSSIDView.
     */
    private View divider_ssid1_enable, divider_ssid2_enable;
    //AP
    private LinearLayout layout_vlanid1, layout_vlanid2, layout_wifi_passphrase1, layout_wifi_passphrase2;
    /**
     * Band checkboxes for the two AP SSIDs and the EnJet SSID. updateSSIDLayout enables a band
     * only when its radio runs plain ACCESS_POINT without EnJet. Their states are combined into
     * enable_bands through NVMUtils.setEnableBands. The EnJet boxes are always disabled and drawn
     * at half alpha.
     */
    private CheckBox checkbox_24g_enable1, checkbox_24g_enable2, checkbox_5g_enable1, checkbox_5g_enable2, checkbox_5g2_enable1, checkbox_5g2_enable2,
                     checkbox_24g_enable_enjet, checkbox_5g_enable_enjet, checkbox_5g2_enable_enjet;

    /**
     * These switches are disabled and forced off while the guest network of the same SSID is on
     * (updateVlanIsolation).
     */
    private ToggleButton vlan_isolation1, vlan_isolation2;
    /**
     * An empty VLAN ID field is refilled with "0" when it loses focus. The text watchers parse the
     * field and store 0 for text that does not parse.
     */
    private EditText edittext_vlan_id1, edittext_vlan_id2, edittext_password1, edittext_password2;
    private TextView textview_wifi_security_enjet;
    /**
     * switch_ssid_enjet is shown read-only: it is disabled in onCreateView and only set from
     * loaded data.
     */
    private ToggleButton switch_ssid1, switch_ssid2, switch_ssid_enjet, switch_vlan_isolation_enjet;
    // Setting: Guest Network
    private ToggleButton switch_guest_network1, switch_guest_network2;

    /**
     * WDS peer MAC fields. Their watchers reformat typing into colon-separated uppercase pairs and
     * store the result in the edited link config at nawds index 0 to 3.
     */
    private EndCursorEditText edittext_wds_link_mac1, edittext_wds_link_mac2, edittext_wds_link_mac3, edittext_wds_link_mac4;
    /**
     * The enable toggles for the four peer slots. While any of them is checked,
     * setDefaultWdsLinkHTMode swaps a 2.4G HT20_40 choice for HT40, and getChannelConfig leaves
     * HT20_40 out of the 2.4G list for a WDS AP radio.
     */
    private ToggleButton switch_wds_link_mac1, switch_wds_link_mac2, switch_wds_link_mac3, switch_wds_link_mac4;
    /**
     * The link passphrase field. Its watcher writes into the edited config of the WDS AP radio, or
     * of the WDS bridge radio when no WDS AP exists.
     */
    private EditText edittext_wds_link_passphrase;
    /**
     * The label shows the display tag of the link security. validateWdsLinkConfig compares it with
     * the security stored in the config.
     */
    private TextView textview_wds_link_security;

    /**
     * Section containers. updateSSIDLayout decides which of them are visible from opmodeMap and
     * the EnJet switches.
     */
    private LinearLayout layout_ssid_ap, layout_ssid_wds_ap, linear_wds_ap_ssid1, linear_wds_ap_ssid2, layout_ssid_sta;
    // edittext_wifi_ssid_sta: ssid for client
    /**
     * The EnJet fields write into the ENJET_ON entry of ssidConfigs, slot "1".
     *
     * The STA fields open gotoAPConnection on focus and are not edited in place.
     */
    private EditText edittext_wifi_ssid_enjet, edittext_wifi_vlan_id_enjet, edittext_wifi_passphrase_enjet, edittext_wifi_ssid1_wds_ap, edittext_wifi_passphrase1_wds_ap, edittext_wifi_vlan_id1_wds_ap, edittext_wifi_ssid2_wds_ap, edittext_wifi_passphrase2_wds_ap, edittext_wifi_vlan_id2_wds_ap, edittext_wifi_ssid_sta, edittext_wifi_passphrase_sta; //EnJet
    /**
     * The station security label. Its text also feeds the encryption flag passed to the plain AP
     * connection screen and is parsed back by validateStaConfig.
     */
    private TextView textview_wifi_security_sta;
    /**
     * Titled Station, STA, WDS STA, Extender or Repeater by updateSSIDLayout, depending on the
     * station-like mode and support_wds_setting.
     */
    private TextView textview_ssid_sta_title;
    //WDS_AP
    //STA
    //ENJET, WDS link
    private LinearLayout layout_ssid_enjet, layout_wifi_passphrase_sta, layout_wifi_passphrase_enjet, layout_wifi_passphrase1_wds_ap, layout_wifi_passphrase2_wds_ap, layout_vlanid_enjet, layout_vlanid1_wds_ap, layout_vlanid2_wds_ap; //EnJet
    /**
     * Isolation switches for the two WDS AP SSIDs. Clicks go through setVlanIDLayout with the WDS
     * AP radio's API type.
     */
    private ToggleButton switch_vlan_isolation1_wds_ap, switch_vlan_isolation2_wds_ap; //EnJet
    /**WDS AP**/
    private ToggleButton switch_ssid1_wds_ap, switch_ssid2_wds_ap; //EnJet
    /**
     * Security labels for the WDS AP SSIDs; they open the EncryptType picker for WDS_AP.
     */
    private TextView textview_wifi_security1_wds_ap, textview_wifi_security2_wds_ap; //EnJet
    /**
     * layout_wds_link is shown only for a radio that runs WDS_AP without EnJet. The passphrase row
     * inside it follows the link security.
     */
    private LinearLayout layout_wds_link, layout_wds_link_passphrase; //EnJet
    /**
     * updateRadioLayout hides the whole radio block for WDS_BRIDGE and for unhandled modes.
     */
    private LinearLayout layout_radio_wrapper_24g,layout_radio_wrapper_5g,layout_radio_wrapper_5g2;
    /**
     * updateRadioLayout hides the AP-only rows for station-like modes.
     */
    private LinearLayout layout_ap_wrapper_24g,layout_ap_wrapper_5g,layout_ap_wrapper_5g2;
    /**
     * Visible only for outdoor devices.
     */
    private LinearLayout layout_distance;
    /**
     * Hidden when support_wds_setting is true.
     */
    private LinearLayout layout_guest_network1, layout_guest_network2;
    /**
     * Relabelled 5-1 GHz by setDevCapability when the device also has a second 5G radio.
     */
    private TextView textview_5g1_title;
    /**
     * Hidden when EnJet runs on a WDS AP radio. It stays visible for EnJet on a plain AP radio.
     */
    private LinearLayout layout_enable_bands_enjet;
    /**
     * Station priority rows. They are visible only while EnJet is on and the radio runs a
     * station-like mode or has the Station role.
     */
    private LinearLayout layout_station_priority_24g,layout_station_priority_5g,layout_station_priority_5g2; // Station Priority
    /**
     * AP time slot rows. They are visible only while EnJet is on and the radio is in AP role or in
     * an AP-type mode.
     */
    private LinearLayout layout_ap_time_slot_24g,layout_ap_time_slot_5g,layout_ap_time_slot_5g2; // AP Time Slot
    /**
     * These labels show "Auto" for slot 0, otherwise the slot number. validateRadioConfig parses
     * them back.
     */
    private TextView textview_ap_time_slot_24g,textview_ap_time_slot_5g,textview_ap_time_slot_5g2; // AP Time Slot
    /**
     * Dividers paired with the WDS AP and EnJet detail layouts in expandedSSIDView.
     */
    private View divider_ssid2_wds_ap_enable, divider_ssid1_wds_ap_enable, divider_ssid_enjet_enable;

    /**
     * The channel, HT and power labels are the values that validateRadioConfig parses at save
     * time. Changing a picker therefore only matters if the label is updated too.
     */
    private TextView textview_channel_24g,textview_transmit_power_24g,textview_channel_ht_24g,textview_opmode_24g;
    private TextView textview_station_priority_24g;
    private TextView textview_channel_5g,textview_transmit_power_5g,textview_channel_ht_5g,textview_opmode_5g;
    private TextView textview_station_priority_5g;
    private TextView textview_channel_5g2,textview_transmit_power_5g2,textview_channel_ht_5g2,textview_opmode_5g2;
    private TextView textview_station_priority_5g2;

    /**
     * The tx power arrows are hidden while green mode is on. country_go is hidden when green mode
     * and the FCC restriction both hold.
     */
    private ImageView txpower5g2_go,txpower5g_go,txpower24g_go,country_go;

    // Setting: Country
    private TextView textview_country,textview_distance;

    //------------------------------------------------------------------------
    private String distance_km;

    /**
     * The VLAN ID text last loaded for each SSID. setVlanIDLayout puts it back into the field when
     * isolation is switched off, or "--" when it is null.
     */
    private String vlanID0=null;
    private String vlanID1=null;
    private String vlanIDenjet=null;
    private String vlanIDwds0=null;
    private String vlanIDwds1=null;
    /**
     * Read once from DeviceDashboardActivity in onCreateView. It controls the distance row and
     * whether validateRadioConfig stores a distance at all.
     */
    private boolean isOutdoor = false;

    /**
     * Distance as text, shared by all radios. validateRadioConfig parses it, and text that does
     * not parse becomes -1 before the range check.
     */
    private String distance = null;

    // Setting: Transmit Power
    private boolean greenMode  = false;
    /**
     * Value of greenMode before the last change. A failed channel-list request restores greenMode
     * from it.
     */
    private boolean greenMode0 = false;

    /**
     * Last known tx power of each radio, from device data or the picker. setGreenModeSwitchView
     * shows these again when green mode goes off, and null or 0 is shown as Auto.
     */
    private Integer  txpower24g0  = null;
    private Integer  txpower5g0   = null;
    private Integer  txpower5g20  = null;
    /**
     * Channel and HT mode of each radio as set by setWifiRadio from device data.
     */
    private Integer  channel24g0  = null;
    private Integer  channel5g0   = null;
    private Integer  channel5g20  = null;
    private GsonRules.ChannelHtMode channelHT24g0 = null;
    private GsonRules.ChannelHtMode channelHT5g0  = null;
    private GsonRules.ChannelHtMode channelHT5g20 = null;

    //------------------------------------------------------------------------
    /**
     * -1 is the start value for both bounds, so a range check must treat a negative bound as not
     * yet known rather than as a real limit.
     *
     * Both stay -1 until set. The tx power picker builds its range from them.
     */
    private int maxTxPower = -1;  // Tx Power Max
    /**
     * showTxPowerPicker lists Auto and then every integer from minTxPower to maxTxPower.
     */
    private int minTxPower = -1;  // Tx Power Min
    // 2.4G HT mode saved while a WDS link forces HT40
    private GsonRules.ChannelHtMode channelHt24g = null;

    /**
     * Passed to the display tags and to NVMUtils.isSupportSecurityType, which filter the security
     * choices offered.
     */
    private boolean supportWpa3 = false; // 是否支援WPA3
    /**
     * When false, setDevCapability hides the 11ax row.
     */
    private boolean support_hwmode_ax = false;  //HwMode-AX

    /**
     * From support_enjet. It shows the EnJet rows and enables the AP time slot labels.
     */
    private boolean hasEnjet = false;

    /**
     * True when the reg domain is FCC or unknown. Combined with green mode, it blocks the country
     * picker and hides its arrow.
     */
    private boolean withFccRestrict = true;

    /**
     * Turns on the p2p switches, hides guest network rows, and makes getEditedWifiRadioConfig
     * return patches instead of the whole map. It also makes the op-mode conversion fold WDS_AP
     * into ACCESS_POINT and WDS_STA into STA.
     */
    private boolean support_wds_setting = false; // 是否支援WDS

    /**
     * The op modes that showOpmodePicker may offer, set from support_opmode in setDevCapability.
     */
    private boolean hasAP = false;
    private boolean hasWDS_AP = false;
    private boolean hasWDS_STA = false;
    private boolean hasSTA = false;
    /**
     * STA_AP and P2P_STA_AP are offered only when isP2pEnable held in setDevCapability.
     */
    private boolean hasSTA_AP = false;
    private boolean hasWDS_bridge = false; //WDSBridge
    private boolean hasWDS_STA_AP = false; //WDS AP-STA

    /**
     * Set when a radio's loaded country equals the localized 'none' string. setDefaultCountryValue
     * then writes the default country into every radio recorded in flag_countryMap.
     */
    private boolean flagCountry = false;
    private Map<GsonRules.WifiRadioType, Boolean> flag_countryMap=new HashMap<>();
    /**
     * Set only when the dialog shown after an extender AP connection result is confirmed. It lets
     * getSsidConfigPatch send the whole edited station config even when DirtyPatcher finds no
     * difference.
     */
    private boolean extender_edited=false;
    private String ssidSettingId = "1"; // the AP SSID whose band steering or traffic shaping screen is open
    /**
     * True while a channel-list request is outstanding. The channel, HT, country and green-mode
     * controls refuse input until a callback clears it.
     */
    private boolean channel_lock=false; //Channel-Lock

    /**
     * Countries for reg_domain, filled in setDevCapability. While it is null the country picker
     * only shows a toast.
     */
    private List<GsonRules.Country> array_Country=null;
    /**
     * Created with the fragment. HttpConnector delivers channel-list callbacks through it, and
     * showLoading posts its delayed retry on it.
     */
    private Handler handler = new Handler();
    /**
     * Country of the latest radio data or successful channel request. Requests need it non-null,
     * and errors restore the country label from it.
     */
    private GsonRules.Country currentCountry = null;

    /**
     * The latest channel lists per radio, each split by HT mode. Every successful request replaces
     * the whole map.
     */
    private HashMap<GsonRules.WifiRadioType,ChannelListInfo> channelHTMap = new HashMap<>();
    /**
     * Deep copy of the first channel list received. It is filled once, while still empty.
     */
    private HashMap<GsonRules.WifiRadioType,ChannelListInfo> channelHTMap0 = new HashMap<>();

    /**
     * Inflates the tab, looks up every view, and registers this fragment as click listener for
     * pickers, switches and arrow icons. onClick tells them apart by view id. initView runs last
     * because its listeners use the fields assigned here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tab__device_dashboard_config__wireless, container, false);

        layout_progress = (RelativeLayout) view.findViewById(R.id.layout_progress);
        textview_5g1_title = (TextView) view.findViewById(R.id.textview_5g1_title);
        textview_country = (TextView) view.findViewById(R.id.textview_country);
        textview_country.setOnClickListener(this);
        textview_opmode_24g = (TextView) view.findViewById(R.id.textview_opmode_24g);
        textview_opmode_24g.setOnClickListener(this);
        textview_opmode_5g = (TextView) view.findViewById(R.id.textview_opmode_5g);
        textview_opmode_5g.setOnClickListener(this);
        textview_opmode_5g2 = (TextView) view.findViewById(R.id.textview_opmode_5g2);
        textview_opmode_5g2.setOnClickListener(this);
        layout_enjet_24g = (LinearLayout) view.findViewById(R.id.layout_enjet_24g);
        layout_enjet_5g = (LinearLayout) view.findViewById(R.id.layout_enjet_5g);
        layout_enjet_5g2 = (LinearLayout) view.findViewById(R.id.layout_enjet_5g2);
        layout_ax_24g = (LinearLayout) view.findViewById(R.id.layout_ax_24g);
        layout_ax_5g = (LinearLayout) view.findViewById(R.id.layout_ax_5g);
        layout_ax_5g2 = (LinearLayout) view.findViewById(R.id.layout_ax_5g2);
        layout_guest_network1 = (LinearLayout) view.findViewById(R.id.layout_guest_network1);
        layout_guest_network2 = (LinearLayout) view.findViewById(R.id.layout_guest_network2);
        layout_p2p_24g = (LinearLayout) view.findViewById(R.id.layout_p2p_24g);
        layout_p2p_5g = (LinearLayout) view.findViewById(R.id.layout_p2p_5g);
        layout_p2p_5g2 = (LinearLayout) view.findViewById(R.id.layout_p2p_5g2);
        switch_p2p_24g = (ToggleButton) view.findViewById(R.id.switch_p2p_24g);
        switch_p2p_5g = (ToggleButton) view.findViewById(R.id.switch_p2p_5g);
        switch_p2p_5g2 = (ToggleButton) view.findViewById(R.id.switch_p2p_5g2);
        switch_p2p_24g.setOnClickListener(this);
        switch_p2p_5g.setOnClickListener(this);
        switch_p2p_5g2.setOnClickListener(this);

        textview_channel_24g = (TextView) view.findViewById(R.id.textview_channel_24g);
        textview_channel_5g = (TextView) view.findViewById(R.id.textview_channel_5g);
        textview_channel_5g2 = (TextView) view.findViewById(R.id.textview_channel_5_2g);
        textview_channel_24g.setOnClickListener(this);
        textview_channel_5g.setOnClickListener(this);
        textview_channel_5g2.setOnClickListener(this);

        textview_channel_ht_24g = (TextView) view.findViewById(R.id.textview_channel_ht_24g);
        textview_channel_ht_5g = (TextView) view.findViewById(R.id.textview_channel_ht_5g);
        textview_channel_ht_5g2 = (TextView) view.findViewById(R.id.textview_channel_ht_5_2g);
        textview_channel_ht_24g.setOnClickListener(this);
        textview_channel_ht_5g.setOnClickListener(this);
        textview_channel_ht_5g2.setOnClickListener(this);

        textview_transmit_power_24g = (TextView) view.findViewById(R.id.textview_transmit_power_24g);
        textview_transmit_power_5g = (TextView) view.findViewById(R.id.textview_transmit_power_5g);
        textview_transmit_power_5g2 = (TextView) view.findViewById(R.id.textview_transmit_power_5_2g);
        textview_transmit_power_24g.setOnClickListener(this);
        textview_transmit_power_5g.setOnClickListener(this);
        textview_transmit_power_5g2.setOnClickListener(this);

        distance_km = getString(R.string.KM);
        textview_distance = (TextView) view.findViewById(R.id.textview_distance);
        textview_distance.setOnClickListener(this);
        textview_ap_time_slot_24g = (TextView) view.findViewById(R.id.textview_ap_time_slot_24g);
        textview_ap_time_slot_24g.setOnClickListener(this);
        textview_ap_time_slot_5g = (TextView) view.findViewById(R.id.textview_ap_time_slot_5g);
        textview_ap_time_slot_5g.setOnClickListener(this);
        textview_ap_time_slot_5g2 = (TextView) view.findViewById(R.id.textview_ap_time_slot_5g2);
        textview_ap_time_slot_5g2.setOnClickListener(this);

        textview_station_priority_24g = (TextView) view.findViewById(R.id.textview_station_priority_24g);
        textview_station_priority_24g.setOnClickListener(this);
        textview_station_priority_5g = (TextView) view.findViewById(R.id.textview_station_priority_5g);
        textview_station_priority_5g.setOnClickListener(this);
        textview_station_priority_5g2 = (TextView) view.findViewById(R.id.textview_station_priority_5g2);
        textview_station_priority_5g2.setOnClickListener(this);

        switch_enjet_24g = (ToggleButton) view.findViewById(R.id.switch_enjet_24g);
        switch_enjet_24g.setOnClickListener(this);
        switch_enjet_5g = (ToggleButton) view.findViewById(R.id.switch_enjet_5g);
        switch_enjet_5g.setOnClickListener(this);
        switch_enjet_5g2 = (ToggleButton) view.findViewById(R.id.switch_enjet_5g2);
        switch_enjet_5g2.setOnClickListener(this);

        switch_green_mode = (ToggleButton) view.findViewById(R.id.switch_green_mode);
        switch_green_mode.setOnClickListener(this);
        // The tag stores the 5G radio tag as text; onClick reads it back as a String.
        switch_green_mode.setTag(GsonRules.WifiRadioType.RADIO_5G.getTag());

        switch_ax_24g = (ToggleButton) view.findViewById(R.id.switch_ax_24g);
        switch_ax_24g.setOnClickListener(this);
        switch_ax_5g = (ToggleButton) view.findViewById(R.id.switch_ax_5g);
        switch_ax_5g.setOnClickListener(this);
        switch_ax_5g2 = (ToggleButton) view.findViewById(R.id.switch_ax_5g2);
        switch_ax_5g2.setOnClickListener(this);

        layout_wds_link = (LinearLayout) view.findViewById(R.id.layout_wds_link);
        textview_wds_link_security = (TextView) view.findViewById(R.id.textview_wds_link_security);
        textview_wds_link_security.setOnClickListener(this);
        layout_wds_link_passphrase = (LinearLayout) view.findViewById(R.id.layout_wds_link_passphrase);
        edittext_wds_link_passphrase = (EditText) view.findViewById(R.id.edittext_wds_link_passphrase);
        // Each focus listener moves the cursor to the end when the field gains focus, so typing
        // continues after the existing text.
        edittext_wds_link_passphrase.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    edittext_wds_link_passphrase.setSelection(edittext_wds_link_passphrase.getText().length());
                }
            }
        });

        edittext_wds_link_mac1 = (EndCursorEditText) view.findViewById(R.id.edittext_wds_link_mac1);
        edittext_wds_link_mac1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    edittext_wds_link_mac1.setSelection(edittext_wds_link_mac1.getText().length());
                }
            }
        });
        edittext_wds_link_mac2 = (EndCursorEditText) view.findViewById(R.id.edittext_wds_link_mac2);
        edittext_wds_link_mac2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    edittext_wds_link_mac2.setSelection(edittext_wds_link_mac2.getText().length());
                }
            }
        });
        edittext_wds_link_mac3 = (EndCursorEditText) view.findViewById(R.id.edittext_wds_link_mac3);
        edittext_wds_link_mac3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    edittext_wds_link_mac3.setSelection(edittext_wds_link_mac3.getText().length());
                }
            }
        });
        edittext_wds_link_mac4 = (EndCursorEditText) view.findViewById(R.id.edittext_wds_link_mac4);
        edittext_wds_link_mac4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    edittext_wds_link_mac4.setSelection(edittext_wds_link_mac4.getText().length());
                }
            }
        });

        // A tap reaches onClick, which passes the slot index 0 to 3 to switchWdsLinkMacEnable.
        switch_wds_link_mac1 = (ToggleButton) view.findViewById(R.id.switch_wds_link_mac1);
        switch_wds_link_mac2 = (ToggleButton) view.findViewById(R.id.switch_wds_link_mac2);
        switch_wds_link_mac3 = (ToggleButton) view.findViewById(R.id.switch_wds_link_mac3);
        switch_wds_link_mac4 = (ToggleButton) view.findViewById(R.id.switch_wds_link_mac4);
        switch_wds_link_mac1.setOnClickListener(this);
        switch_wds_link_mac2.setOnClickListener(this);
        switch_wds_link_mac3.setOnClickListener(this);
        switch_wds_link_mac4.setOnClickListener(this);

        country_go = (ImageView) view.findViewById(R.id.country_go);
        country_go.setOnClickListener(this);

        ImageView wifi_ssid_go_sta = (ImageView) view.findViewById(R.id.wifi_ssid_go_sta);
        wifi_ssid_go_sta.setOnClickListener(this);
        ImageView security_go_sta = (ImageView) view.findViewById(R.id.security_go_sta);
        security_go_sta.setOnClickListener(this);
        ImageView passphrase_go_sta = (ImageView) view.findViewById(R.id.passphrase_go_sta);
        passphrase_go_sta.setOnClickListener(this);

        ImageView wifi_ssid_go_enjet = (ImageView) view.findViewById(R.id.wifi_ssid_go_enjet);
        wifi_ssid_go_enjet.setOnClickListener(this);
        ImageView security_go_enjet = (ImageView) view.findViewById(R.id.security_go_enjet);
        security_go_enjet.setOnClickListener(this);
        ImageView passphrase_go_enjet = (ImageView) view.findViewById(R.id.passphrase_go_enjet);
        passphrase_go_enjet.setOnClickListener(this);
        ImageView vlan_id_go_enjet = (ImageView) view.findViewById(R.id.vlan_id_go_enjet);
        vlan_id_go_enjet.setOnClickListener(this);

        ImageView wifi_ssid_wds_ap_go1 = (ImageView) view.findViewById(R.id.wifi_ssid_wds_ap_go1);
        wifi_ssid_wds_ap_go1.setOnClickListener(this);
        ImageView security_wds_ap_go1 = (ImageView) view.findViewById(R.id.security_wds_ap_go1);
        security_wds_ap_go1.setOnClickListener(this);
        ImageView passphrase_wds_ap_go1 = (ImageView) view.findViewById(R.id.passphrase_wds_ap_go1);
        passphrase_wds_ap_go1.setOnClickListener(this);
        ImageView vlan_id_wds_ap_go1 = (ImageView) view.findViewById(R.id.vlan_id_wds_ap_go1);
        vlan_id_wds_ap_go1.setOnClickListener(this);
        ImageView wifi_ssid_wds_ap_go2 = (ImageView) view.findViewById(R.id.wifi_ssid_wds_ap_go2);
        wifi_ssid_wds_ap_go2.setOnClickListener(this);
        ImageView security_wds_ap_go2 = (ImageView) view.findViewById(R.id.security_wds_ap_go2);
        security_wds_ap_go2.setOnClickListener(this);
        ImageView passphrase_wds_ap_go2 = (ImageView) view.findViewById(R.id.passphrase_wds_ap_go2);
        passphrase_wds_ap_go2.setOnClickListener(this);
        ImageView vlan_id_wds_ap_go2 = (ImageView) view.findViewById(R.id.vlan_id_wds_ap_go2);
        vlan_id_wds_ap_go2.setOnClickListener(this);
        ImageView wds_link_passphrase_go = (ImageView) view.findViewById(R.id.wds_link_passphrase_go);
        wds_link_passphrase_go.setOnClickListener(this);

        layout_radio_wrapper_24g = (LinearLayout) view.findViewById(R.id.layout_radio_wrapper_24g);
        layout_ap_wrapper_24g = (LinearLayout) view.findViewById(R.id.layout_ap_wrapper_24g);
        ImageView operation_24g_go = (ImageView) view.findViewById(R.id.operation_24g_go);
        operation_24g_go.setOnClickListener(this);

        layout_radio_wrapper_5g = (LinearLayout) view.findViewById(R.id.layout_radio_wrapper_5g);
        layout_ap_wrapper_5g = (LinearLayout) view.findViewById(R.id.layout_ap_wrapper_5g);
        ImageView operation_5g_go = (ImageView) view.findViewById(R.id.operation_5g_go);
        operation_5g_go.setOnClickListener(this);

        layout_radio_wrapper_5g2 = (LinearLayout) view.findViewById(R.id.layout_radio_wrapper_5g2);
        layout_ap_wrapper_5g2 = (LinearLayout) view.findViewById(R.id.layout_ap_wrapper_5g2);
        ImageView operation_5g2_go = (ImageView) view.findViewById(R.id.operation_5g2_go);
        operation_5g2_go.setOnClickListener(this);

        ImageView wifi_ssid_go_1 = (ImageView) view.findViewById(R.id.wifi_ssid_go1);
        wifi_ssid_go_1.setOnClickListener(this);
        ImageView passphrase_go_1 = (ImageView) view.findViewById(R.id.passphrase_go1);
        passphrase_go_1.setOnClickListener(this);
        ImageView security_go_1 = (ImageView) view.findViewById(R.id.security_go1);
        security_go_1.setOnClickListener(this);
        ImageView vlan_id_go_1 = (ImageView) view.findViewById(R.id.vlan_id_go1);
        vlan_id_go_1.setOnClickListener(this);
        // The steering and shaping rows for SSID 1 fall through to the SSID 2 code in onClick,
        // which opens the matching activity with that SSID's blocks.
        view.findViewById(R.id.layout_band_steering1).setOnClickListener(this);
        view.findViewById(R.id.layout_traffic_shaping1).setOnClickListener(this);
        view.findViewById(R.id.layout_band_steering2).setOnClickListener(this);
        view.findViewById(R.id.layout_traffic_shaping2).setOnClickListener(this);

        ImageView wifi_ssid_go_2 = (ImageView) view.findViewById(R.id.wifi_ssid_go2);
        wifi_ssid_go_2.setOnClickListener(this);
        ImageView passphrase_go_2 = (ImageView) view.findViewById(R.id.passphrase_go2);
        passphrase_go_2.setOnClickListener(this);
        ImageView security_go_2 = (ImageView) view.findViewById(R.id.security_go2);
        security_go_2.setOnClickListener(this);
        ImageView vlan_id_go_2 = (ImageView) view.findViewById(R.id.vlan_id_go2);
        vlan_id_go_2.setOnClickListener(this);

        ImageView distance_go = (ImageView) view.findViewById(R.id.distance_go);
        distance_go.setOnClickListener(this);

        ImageView time_slot_24g_go = (ImageView) view.findViewById(R.id.time_slot_24g_go);
        time_slot_24g_go.setOnClickListener(this);
        ImageView time_slot_5g_go = (ImageView) view.findViewById(R.id.time_slot_5g_go);
        time_slot_5g_go.setOnClickListener(this);
        ImageView time_slot_5g2_go = (ImageView) view.findViewById(R.id.time_slot_5g2_go);
        time_slot_5g2_go.setOnClickListener(this);
        ImageView priority_24g_go = (ImageView) view.findViewById(R.id.priority_24g_go);
        priority_24g_go.setOnClickListener(this);
        ImageView priority_5g_go = (ImageView) view.findViewById(R.id.priority_5g_go);
        priority_5g_go.setOnClickListener(this);
        ImageView priority_5g2_go = (ImageView) view.findViewById(R.id.priority_5g2_go);
        priority_5g2_go.setOnClickListener(this);

        ImageView channel_24g_go = (ImageView) view.findViewById(R.id.channel_24g_go);
        channel_24g_go.setOnClickListener(this);
        ImageView channelht_24g_go = (ImageView) view.findViewById(R.id.channelht_24g_go);
        channelht_24g_go.setOnClickListener(this);
        txpower24g_go = (ImageView) view.findViewById(R.id.txpower_24g_go);
        txpower24g_go.setOnClickListener(this);

        ImageView channel_5g_go = (ImageView) view.findViewById(R.id.channel_5g_go);
        channel_5g_go.setOnClickListener(this);
        ImageView channelht_5g_go = (ImageView) view.findViewById(R.id.channelht_5g_go);
        channelht_5g_go.setOnClickListener(this);
        txpower5g_go = (ImageView) view.findViewById(R.id.txpower_5g_go);
        txpower5g_go.setOnClickListener(this);

        ImageView channel_5g2_go = (ImageView) view.findViewById(R.id.channel_5g2_go);
        channel_5g2_go.setOnClickListener(this);
        ImageView channelht_5g2_go = (ImageView) view.findViewById(R.id.channelht_5g2_go);
        channelht_5g2_go.setOnClickListener(this);
        txpower5g2_go = (ImageView) view.findViewById(R.id.txpower_5g2_go);
        txpower5g2_go.setOnClickListener(this);

        ImageView wds_security_go = (ImageView) view.findViewById(R.id.wds_security_go);
        wds_security_go.setOnClickListener(this);

        // onClick forwards the backup button to the parent DeviceDashboard_config, if that is the
        // parent fragment.
        Button btn_backup = (Button) view.findViewById(R.id.btn_backup);
        btn_backup.setOnClickListener(this);

        wireless24gh_layout = (LinearLayout) view.findViewById(R.id.wireless24gh_layout);
        wireless5gh_layout = (LinearLayout) view.findViewById(R.id.wireless5gh_layout);
        wireless5_2gh_layout = (LinearLayout) view.findViewById(R.id.wireless5_2gh_layout);

        // Each time-slot and priority row starts tagged false. setWifiRadio and updateRadioLayout
        // later decide whether it is visible.
        layout_ap_time_slot_24g = (LinearLayout) view.findViewById(R.id.layout_ap_time_slot_24g);
        layout_ap_time_slot_24g.setTag(false);
        layout_ap_time_slot_5g = (LinearLayout) view.findViewById(R.id.layout_ap_time_slot_5g);
        layout_ap_time_slot_5g.setTag(false);
        layout_ap_time_slot_5g2 = (LinearLayout) view.findViewById(R.id.layout_ap_time_slot_5g2);
        layout_ap_time_slot_5g2.setTag(false);

        layout_station_priority_24g = (LinearLayout) view.findViewById(R.id.layout_station_priority_24g);
        layout_station_priority_24g.setTag(false);
        layout_station_priority_5g = (LinearLayout) view.findViewById(R.id.layout_station_priority_5g);
        layout_station_priority_5g.setTag(false);
        layout_station_priority_5g2 = (LinearLayout) view.findViewById(R.id.layout_station_priority_5g2);
        layout_station_priority_5g2.setTag(false);

        layout_distance = (LinearLayout) view.findViewById(R.id.layout_distance);
        // The outdoor type is read once, here. updateRadioLayout uses the same flag whenever it
        // reapplies the distance row.
        isOutdoor = DeviceDashboardActivity.getOutdoorType();
        layout_distance.setVisibility(isOutdoor ? View.VISIBLE : View.GONE);

        scrollView = (NestedScrollView) view.findViewById(R.id.scrollView);
        layout_child = (LinearLayout) view.findViewById(R.id.layout_child);

        layout_ssid_ap = (LinearLayout) view.findViewById(R.id.layout_ssid_ap);
        divider_ssid1_enable = view.findViewById(R.id.divider_ssid1_enable);
        divider_ssid2_enable = view.findViewById(R.id.divider_ssid2_enable);

        switch_ssid1 = (ToggleButton)view.findViewById(R.id.switch_ssid1);
        switch_ssid2 = (ToggleButton)view.findViewById(R.id.switch_ssid2);

        edittext_ssid1 = (EditText)view.findViewById(R.id.edittext_wifi_ssid1);
        edittext_ssid2 = (EditText)view.findViewById(R.id.edittext_wifi_ssid2);

        textview_wifi_security1 = (TextView)view.findViewById(R.id.textview_wifi_security1);
        textview_wifi_security2 = (TextView)view.findViewById(R.id.textview_wifi_security2);

        edittext_password1 = (EditText)view.findViewById(R.id.edittext_wifi_passphrase1);
        edittext_password2 = (EditText)view.findViewById(R.id.edittext_wifi_passphrase2);

        checkbox_24g_enable1 = (CheckBox)view.findViewById(R.id.checkbox_24g_enable1);
        checkbox_24g_enable2 = (CheckBox)view.findViewById(R.id.checkbox_24g_enable2);

        checkbox_5g_enable1 = (CheckBox)view.findViewById(R.id.checkbox_5g_enable1);
        checkbox_5g_enable2 = (CheckBox)view.findViewById(R.id.checkbox_5g_enable2);

        checkbox_5g2_enable1 = (CheckBox)view.findViewById(R.id.checkbox_5g2_enable1);
        checkbox_5g2_enable2 = (CheckBox)view.findViewById(R.id.checkbox_5g2_enable2);

        vlan_isolation1 = (ToggleButton)view.findViewById(R.id.switch_vlan_isolation1);
        vlan_isolation2 = (ToggleButton)view.findViewById(R.id.switch_vlan_isolation2);

        edittext_vlan_id1 = (EditText)view.findViewById(R.id.edittext_wifi_vlan_id1);
        edittext_vlan_id2 = (EditText)view.findViewById(R.id.edittext_wifi_vlan_id2);

        switch_guest_network1 = (ToggleButton)view.findViewById(R.id.switch_guest_network1);
        switch_guest_network2 = (ToggleButton)view.findViewById(R.id.switch_guest_network2);

        // event for Enable toggle
        switch_ssid1.setOnClickListener(this);
        switch_ssid2.setOnClickListener(this);

        // event for 24Ghz_enable checkbox
        checkbox_24g_enable1.setOnClickListener(this);
        checkbox_24g_enable2.setOnClickListener(this);

        // event for 5Ghz_enable checkbox
        checkbox_5g_enable1.setOnClickListener(this);
        checkbox_5g_enable2.setOnClickListener(this);

        // event for 5Ghz-2_enable checkbox
        checkbox_5g2_enable1.setOnClickListener(this);
        checkbox_5g2_enable2.setOnClickListener(this);

        vlan_isolation1.setOnClickListener(this);
        vlan_isolation2.setOnClickListener(this);

        // event for Guest Network toggle
        switch_guest_network1.setOnClickListener(this);
        switch_guest_network2.setOnClickListener(this);

        // event for security textview
        textview_wifi_security1.setOnClickListener(this);
        textview_wifi_security2.setOnClickListener(this);

        layout_ssid1_all = (LinearLayout)view.findViewById(R.id.layout_ssid1_all);
        layout_ssid2_all = (LinearLayout)view.findViewById(R.id.layout_ssid2_all);

        linear_ssid1 = (LinearLayout)view.findViewById(R.id.linear_ssid1);
        linear_ssid2 = (LinearLayout)view.findViewById(R.id.linear_ssid2);

        layout_wifi_passphrase1 = (LinearLayout)view.findViewById(R.id.layout_wifi_passphrase1);
        layout_wifi_passphrase2 = (LinearLayout)view.findViewById(R.id.layout_wifi_passphrase2);

        layout_vlanid1 = (LinearLayout)view.findViewById(R.id.layout_vlanid1);
        layout_vlanid2 = (LinearLayout)view.findViewById(R.id.layout_vlanid2);

        // WDS-AP/Client ssid
        layout_ssid_wds_ap = (LinearLayout)view.findViewById(R.id.layout_ssid_wds_ap);
        divider_ssid1_wds_ap_enable = view.findViewById(R.id.divider_ssid1_wds_ap_enable);
        divider_ssid2_wds_ap_enable = view.findViewById(R.id.divider_ssid2_wds_ap_enable);

        switch_ssid1_wds_ap = (ToggleButton)view.findViewById(R.id.switch_ssid1_wds_ap);
        switch_ssid2_wds_ap = (ToggleButton)view.findViewById(R.id.switch_ssid2_wds_ap);

        edittext_wifi_ssid1_wds_ap = (EditText)view.findViewById(R.id.edittext_wifi_ssid1_wds_ap);
        edittext_wifi_ssid2_wds_ap = (EditText)view.findViewById(R.id.edittext_wifi_ssid2_wds_ap);

        textview_wifi_security1_wds_ap = (TextView)view.findViewById(R.id.textview_wifi_security1_wds_ap);
        textview_wifi_security2_wds_ap = (TextView)view.findViewById(R.id.textview_wifi_security2_wds_ap);

        edittext_wifi_passphrase1_wds_ap = (EditText)view.findViewById(R.id.edittext_wifi_passphrase1_wds_ap);
        edittext_wifi_passphrase2_wds_ap = (EditText)view.findViewById(R.id.edittext_wifi_passphrase2_wds_ap);

        switch_vlan_isolation1_wds_ap = (ToggleButton)view.findViewById(R.id.switch_vlan_isolation1_wds_ap);
        switch_vlan_isolation2_wds_ap = (ToggleButton)view.findViewById(R.id.switch_vlan_isolation2_wds_ap);

        edittext_wifi_vlan_id1_wds_ap = (EditText)view.findViewById(R.id.edittext_wifi_vlan_id1_wds_ap);
        edittext_wifi_vlan_id2_wds_ap = (EditText)view.findViewById(R.id.edittext_wifi_vlan_id2_wds_ap);

        switch_ssid1_wds_ap.setOnClickListener(this);
        switch_ssid2_wds_ap.setOnClickListener(this);
        switch_vlan_isolation1_wds_ap.setOnClickListener(this);
        switch_vlan_isolation2_wds_ap.setOnClickListener(this);
        textview_wifi_security1_wds_ap.setOnClickListener(this);
        textview_wifi_security2_wds_ap.setOnClickListener(this);

        linear_wds_ap_ssid1 = (LinearLayout)view.findViewById(R.id.linear_wds_ap_ssid1);
        linear_wds_ap_ssid2 = (LinearLayout)view.findViewById(R.id.linear_wds_ap_ssid2);

        layout_wifi_passphrase1_wds_ap = (LinearLayout)view.findViewById(R.id.layout_wifi_passphrase1_wds_ap);
        layout_wifi_passphrase2_wds_ap = (LinearLayout)view.findViewById(R.id.layout_wifi_passphrase2_wds_ap);

        layout_vlanid1_wds_ap = (LinearLayout)view.findViewById(R.id.layout_vlanid1_wds_ap);
        layout_vlanid2_wds_ap = (LinearLayout)view.findViewById(R.id.layout_vlanid2_wds_ap);

        // STA
        layout_ssid_sta = (LinearLayout)view.findViewById(R.id.layout_ssid_sta);
        textview_ssid_sta_title = (TextView)view.findViewById(R.id.textview_ssid_sta_title);
        textview_wifi_security_sta = (TextView)view.findViewById(R.id.textview_wifi_security_sta);

        edittext_wifi_ssid_sta = (EditText)view.findViewById(R.id.edittext_wifi_ssid_sta);
        edittext_wifi_passphrase_sta = (EditText)view.findViewById(R.id.edittext_wifi_passphrase_sta);

        layout_wifi_passphrase_sta = (LinearLayout)view.findViewById(R.id.layout_wifi_passphrase_sta);

        edittext_wifi_ssid_sta.setOnClickListener(this);
        edittext_wifi_passphrase_sta.setOnClickListener(this);
        textview_wifi_security_sta.setOnClickListener(this);

        // EnJet
        layout_ssid_enjet = (LinearLayout) view.findViewById(R.id.layout_ssid_enjet);
        divider_ssid_enjet_enable = view.findViewById(R.id.divider_ssid_enjet_enable);

        switch_ssid_enjet = (ToggleButton)view.findViewById(R.id.switch_ssid_enjet);

        edittext_wifi_ssid_enjet = (EditText)view.findViewById(R.id.edittext_wifi_ssid_enjet);
        textview_wifi_security_enjet = (TextView)view.findViewById(R.id.textview_wifi_security_enjet);
        edittext_wifi_passphrase_enjet = (EditText)view.findViewById(R.id.edittext_wifi_passphrase_enjet);

        // EnJet 2.4G,5G,5G2 enable checkBox
        checkbox_24g_enable_enjet = (CheckBox)view.findViewById(R.id.checkbox_24g_enable_enjet);
        checkbox_5g_enable_enjet = (CheckBox)view.findViewById(R.id.checkbox_5g_enable_enjet);
        checkbox_5g2_enable_enjet = (CheckBox)view.findViewById(R.id.checkbox_5g2_enable_enjet);

        switch_vlan_isolation_enjet = (ToggleButton)view.findViewById(R.id.switch_vlan_isolation_enjet);
        edittext_wifi_vlan_id_enjet = (EditText)view.findViewById(R.id.edittext_wifi_vlan_id_enjet);


        // EnJet enable switch and band checkboxes are shown read-only
        switch_ssid_enjet.setEnabled(false);
        switch_ssid_enjet.setAlpha(0.5f);
        switch_vlan_isolation_enjet.setOnClickListener(this);

        checkbox_24g_enable_enjet.setEnabled(false);
        checkbox_24g_enable_enjet.setAlpha(0.5f);
        checkbox_5g_enable_enjet.setEnabled(false);
        checkbox_5g_enable_enjet.setAlpha(0.5f);
        checkbox_5g2_enable_enjet.setEnabled(false);
        checkbox_5g2_enable_enjet.setAlpha(0.5f);

        textview_wifi_security_enjet.setOnClickListener(this);

        linear_ssid_enjet = (LinearLayout) view.findViewById(R.id.linear_ssid_enjet);
        layout_wifi_passphrase_enjet = (LinearLayout) view.findViewById(R.id.layout_wifi_passphrase_enjet);
        layout_enable_bands_enjet = (LinearLayout) view.findViewById(R.id.layout_enable_bands_enjet);
        layout_vlanid_enjet = (LinearLayout) view.findViewById(R.id.layout_vlanid_enjet);

        // Runs after every field above has been assigned, because the listeners it installs
        // reference those fields.
        initView();

        return view;
    }

    /**
     * Stores the host listener. setWifiRadio and the EnJet switch handler call it without checking
     * for null.
     */
    public void setDashboardWirelessListener(DashboardWirelessListener callback) {
        this.callback = callback;
    }

    /**
     * Makes the whole tab read-only: the scroll view is drawn at half alpha and every view under
     * it is disabled and made non-clickable.
     */
    public void setControlled() {
        scrollView.setAlpha(0.5f);
        disableEnableControls(false, scrollView);
    }

    // Recursively enables or disables a view group and all of its descendants
    private void disableEnableControls(boolean enable, ViewGroup vg) {
        // The group is disabled first. Each child is then disabled and made non-clickable, and
        // nested groups are handled by recursion, so views at every depth are reached.
        vg.setEnabled(enable);
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            child.setEnabled(enable);
            child.setClickable(enable);

            if (child instanceof ViewGroup) {
                disableEnableControls(enable, (ViewGroup) child);
            }
        }
    }




    /**
     * Sets up the focus and text-change listeners of the wireless settings fields,
     * which push the edits into the stored configs.
     */
    private void initView() {
        edittext_ssid1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edittext_ssid1.setSelection(edittext_ssid1.getText().length());
                }
            }
        });
        edittext_password1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edittext_password1.setSelection(edittext_password1.getText().length());
                }
            }
        });
        edittext_vlan_id1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edittext_vlan_id1.setSelection(edittext_vlan_id1.getText().length());
                } else {
                    // An emptied VLAN ID field shows "0" again when focus leaves. The watcher
                    // ignores this setText because the field is no longer focused, and the copy
                    // already holds 0 from parsing the empty text.
                    if (TextUtils.isEmpty(edittext_vlan_id1.getText()))
                        edittext_vlan_id1.setText("0");
                }
            }
        });

        edittext_ssid2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edittext_ssid2.setSelection(edittext_ssid2.getText().length());
                }
            }
        });
        edittext_password2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edittext_password2.setSelection(edittext_password2.getText().length());
                }
            }
        });
        edittext_vlan_id2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edittext_vlan_id2.setSelection(edittext_vlan_id2.getText().length());
                } else {
                    if (TextUtils.isEmpty(edittext_vlan_id2.getText()))
                        edittext_vlan_id2.setText("0");
                }
            }
        });


        edittext_ssid1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // In dashboard mode 2, for which the rest of the tab shows the
                // configuration-saving toast, typed text is not stored. The isFocused test limits
                // writes to user typing: updateSSIDConfigData and handleActivityResult call
                // setText on unfocused fields, and that must not overwrite the edited copies.
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    return;
                } else if (edittext_ssid1.isFocused()) {
                    GsonRules.OpModeApiType opMode = GsonRules.OpModeApiType.ACCESS_POINT;
                    // checkSsidConfig makes the edited copy from DeviceDashboard_config's data on
                    // first use. When the device has no such SSID, the typing is dropped and the
                    // dashboard mode is not changed.
                    if (!checkSsidConfig(opMode, "1")) {
                        return;
                    }
                    WifiConfig ssid_1_opmode_config = (WifiConfig) ssidConfigs.get(opMode).get("1");
                    if (ssid_1_opmode_config != null) {
                        String ssidstr = edittext_ssid1.getText().toString();
                        ssid_1_opmode_config.ssid_name = ssidstr;
                    }
                    DeviceDashboard_config.setDeviceDashboardMode();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        edittext_password1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    return;
                } else if (edittext_password1.isFocused()) {
                    GsonRules.OpModeApiType opMode = GsonRules.OpModeApiType.ACCESS_POINT;
                    if (!checkSsidConfig(opMode, "1")) {
                        return;
                    }
                    WifiConfig ssid_1_opmode_config = (WifiConfig) ssidConfigs.get(opMode).get("1");
                    if (ssid_1_opmode_config != null) {
                        String passwordstr = edittext_password1.getText().toString();
                        // Assumes the copied config already has wireless_security and its wpa
                        // block, since both are written through without creating them.
                        ssid_1_opmode_config.wireless_security.wpa.passphrase = passwordstr;
                    }
                    DeviceDashboard_config.setDeviceDashboardMode();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        edittext_vlan_id1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    return;
                } else if (edittext_vlan_id1.isFocused()) {
                    GsonRules.OpModeApiType opMode = GsonRules.OpModeApiType.ACCESS_POINT;
                    if (!checkSsidConfig(opMode, "1")) {
                        return;
                    }
                    // Text that does not parse, including an empty field, is stored as 0.
                    int vlanValue = 0;
                    try {
                        vlanValue = Integer.parseInt(edittext_vlan_id1.getText().toString());
                    } catch (Exception e) {
                    }

                    WifiConfig ssid_1_opmode_config = (WifiConfig) ssidConfigs.get(opMode).get("1");
                    if (ssid_1_opmode_config != null) {
                        // Only vlan_id changes here. Whether isolation is on is decided by the
                        // switch and setVlanIDLayout.
                        ssid_1_opmode_config.vlan_id = vlanValue;
                    }
                    DeviceDashboard_config.setDeviceDashboardMode();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        edittext_ssid2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    return;
                } else if (edittext_ssid2.isFocused()) {
                    GsonRules.OpModeApiType opMode = GsonRules.OpModeApiType.ACCESS_POINT;
                    if (!checkSsidConfig(opMode, "2")) {
                        return;
                    }
                    WifiConfig ssid_2_opmode_config = (WifiConfig) ssidConfigs.get(opMode).get("2");
                    if (ssid_2_opmode_config != null) {
                        String ssidstr = edittext_ssid2.getText().toString();
                        ssid_2_opmode_config.ssid_name = ssidstr;
                    }
                    DeviceDashboard_config.setDeviceDashboardMode();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        edittext_password2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    return;
                } else if (edittext_password2.isFocused()) {
                    GsonRules.OpModeApiType opMode = GsonRules.OpModeApiType.ACCESS_POINT;
                    if (!checkSsidConfig(opMode, "2")) {
                        return;
                    }
                    WifiConfig ssid_2_opmode_config = (WifiConfig) ssidConfigs.get(opMode).get("2");
                    if (ssid_2_opmode_config != null) {
                        String passwordstr = edittext_password2.getText().toString();
                        ssid_2_opmode_config.wireless_security.wpa.passphrase = passwordstr;
                    }
                    DeviceDashboard_config.setDeviceDashboardMode();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        edittext_vlan_id2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    return;
                } else if (edittext_vlan_id2.isFocused()) {
                    GsonRules.OpModeApiType opMode = GsonRules.OpModeApiType.ACCESS_POINT;
                    if (!checkSsidConfig(opMode, "2")) {
                        return;
                    }

                    int vlanValue = 0;
                    try {
                        vlanValue = Integer.parseInt(edittext_vlan_id2.getText().toString());
                    } catch (Exception e) {
                    }

                    WifiConfig ssid_2_opmode_config = (WifiConfig) ssidConfigs.get(opMode).get("2");
                    if (ssid_2_opmode_config != null) {
                        ssid_2_opmode_config.vlan_id = vlanValue;
                    }
                    DeviceDashboard_config.setDeviceDashboardMode();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });


        edittext_wifi_ssid1_wds_ap.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edittext_wifi_ssid1_wds_ap.setSelection(edittext_wifi_ssid1_wds_ap.getText().length());
                }
            }
        });
        edittext_wifi_passphrase1_wds_ap.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edittext_wifi_passphrase1_wds_ap.setSelection(edittext_wifi_passphrase1_wds_ap.getText().length());
                }
            }
        });
        edittext_wifi_vlan_id1_wds_ap.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edittext_wifi_vlan_id1_wds_ap.setSelection(edittext_wifi_vlan_id1_wds_ap.getText().length());
                } else {
                    if (TextUtils.isEmpty(edittext_wifi_vlan_id1_wds_ap.getText()))
                        edittext_wifi_vlan_id1_wds_ap.setText("0");
                }
            }
        });

        edittext_wifi_ssid2_wds_ap.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edittext_wifi_ssid2_wds_ap.setSelection(edittext_wifi_ssid2_wds_ap.getText().length());
                }
            }
        });
        edittext_wifi_passphrase2_wds_ap.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edittext_wifi_passphrase2_wds_ap.setSelection(edittext_wifi_passphrase2_wds_ap.getText().length());
                }
            }
        });
        edittext_wifi_vlan_id2_wds_ap.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edittext_wifi_vlan_id2_wds_ap.setSelection(edittext_wifi_vlan_id2_wds_ap.getText().length());
                } else {
                    if (TextUtils.isEmpty(edittext_wifi_vlan_id2_wds_ap.getText()))
                        edittext_wifi_vlan_id2_wds_ap.setText("0");
                }
            }
        });



        edittext_wifi_ssid1_wds_ap.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    return;
                } else if (edittext_wifi_ssid1_wds_ap.isFocused()) {
                    // The WDS AP fields write into the API type of whichever radio currently runs
                    // WDS_AP. getOpmodeRadioType returns the first such radio in opmodeMap, or
                    // null.
                    GsonRules.WifiRadioType target_radio_type = Tab_DeviceDashboard_config_Wireless.getOpmodeRadioType(GsonRules.OpMode.WDS_AP);
                    GsonRules.OpModeApiType opMode = NVMUtils.transferToOpModeApiType(GsonRules.OpMode.WDS_AP, target_radio_type, false);
                    if (!checkSsidConfig(opMode, "1")) {
                        return;
                    }
                    WifiConfig ssid_1_opmode_config = (WifiConfig) ssidConfigs.get(opMode).get("1");
                    if (ssid_1_opmode_config != null) {
                        String ssidstr = edittext_wifi_ssid1_wds_ap.getText().toString();
                        ssid_1_opmode_config.ssid_name = ssidstr;
                    }
                    DeviceDashboard_config.setDeviceDashboardMode();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        edittext_wifi_passphrase1_wds_ap.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    return;
                } else if (edittext_wifi_passphrase1_wds_ap.isFocused()) {
                    GsonRules.WifiRadioType target_radio_type = Tab_DeviceDashboard_config_Wireless.getOpmodeRadioType(GsonRules.OpMode.WDS_AP);
                    GsonRules.OpModeApiType opMode = NVMUtils.transferToOpModeApiType(GsonRules.OpMode.WDS_AP, target_radio_type, false);
                    if (!checkSsidConfig(opMode, "1")) {
                        return;
                    }
                    WifiConfig ssid_1_opmode_config = (WifiConfig) ssidConfigs.get(opMode).get("1");
                    if (ssid_1_opmode_config != null) {
                        String passwordstr = edittext_wifi_passphrase1_wds_ap.getText().toString();
                        ssid_1_opmode_config.wireless_security.wpa.passphrase = passwordstr;
                    }
                    DeviceDashboard_config.setDeviceDashboardMode();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        edittext_wifi_vlan_id1_wds_ap.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    return;
                } else if (edittext_wifi_vlan_id1_wds_ap.isFocused()) {
                    GsonRules.WifiRadioType target_radio_type = Tab_DeviceDashboard_config_Wireless.getOpmodeRadioType(GsonRules.OpMode.WDS_AP);
                    GsonRules.OpModeApiType opMode = NVMUtils.transferToOpModeApiType(GsonRules.OpMode.WDS_AP, target_radio_type, false);
                    if (!checkSsidConfig(opMode, "1")) {
                        return;
                    }
                    int vlanValue = 0;
                    try {
                        vlanValue = Integer.parseInt(edittext_wifi_vlan_id1_wds_ap.getText().toString());
                    } catch (Exception e) {
                    }

                    WifiConfig ssid_1_opmode_config = (WifiConfig) ssidConfigs.get(opMode).get("1");
                    if (ssid_1_opmode_config != null) {
                        ssid_1_opmode_config.vlan_id = vlanValue;
                    }
                    DeviceDashboard_config.setDeviceDashboardMode();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        edittext_wifi_ssid2_wds_ap.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    return;
                } else if (edittext_wifi_ssid2_wds_ap.isFocused()) {
                    GsonRules.WifiRadioType target_radio_type = Tab_DeviceDashboard_config_Wireless.getOpmodeRadioType(GsonRules.OpMode.WDS_AP);
                    GsonRules.OpModeApiType opMode = NVMUtils.transferToOpModeApiType(GsonRules.OpMode.WDS_AP, target_radio_type, false);
                    if (!checkSsidConfig(opMode, "2")) {
                        return;
                    }
                    WifiConfig ssid_2_opmode_config = (WifiConfig) ssidConfigs.get(opMode).get("2");
                    if (ssid_2_opmode_config != null) {
                        String ssidstr = edittext_wifi_ssid2_wds_ap.getText().toString();
                        ssid_2_opmode_config.ssid_name = ssidstr;
                    }
                    DeviceDashboard_config.setDeviceDashboardMode();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        edittext_wifi_passphrase2_wds_ap.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    return;
                } else if (edittext_wifi_passphrase2_wds_ap.isFocused()) {
                    GsonRules.WifiRadioType target_radio_type = Tab_DeviceDashboard_config_Wireless.getOpmodeRadioType(GsonRules.OpMode.WDS_AP);
                    GsonRules.OpModeApiType opMode = NVMUtils.transferToOpModeApiType(GsonRules.OpMode.WDS_AP, target_radio_type, false);
                    if (!checkSsidConfig(opMode, "2")) {
                        return;
                    }
                    WifiConfig ssid_2_opmode_config = (WifiConfig) ssidConfigs.get(opMode).get("2");
                    if (ssid_2_opmode_config != null) {
                        String passwordstr = edittext_wifi_passphrase2_wds_ap.getText().toString();
                        ssid_2_opmode_config.wireless_security.wpa.passphrase = passwordstr;
                    }
                    DeviceDashboard_config.setDeviceDashboardMode();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        edittext_wifi_vlan_id2_wds_ap.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    return;
                } else if (edittext_wifi_vlan_id2_wds_ap.isFocused()) {
                    GsonRules.WifiRadioType target_radio_type = Tab_DeviceDashboard_config_Wireless.getOpmodeRadioType(GsonRules.OpMode.WDS_AP);
                    GsonRules.OpModeApiType opMode = NVMUtils.transferToOpModeApiType(GsonRules.OpMode.WDS_AP, target_radio_type, false);
                    if (!checkSsidConfig(opMode, "2")) {
                        return;
                    }

                    int vlanValue = 0;
                    try {
                        vlanValue = Integer.parseInt(edittext_wifi_vlan_id2_wds_ap.getText().toString());
                    } catch (Exception e) {
                    }

                    WifiConfig ssid_2_opmode_config = (WifiConfig) ssidConfigs.get(opMode).get("2");
                    if (ssid_2_opmode_config != null) {
                        ssid_2_opmode_config.vlan_id = vlanValue;
                    }
                    DeviceDashboard_config.setDeviceDashboardMode();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });



        // Unlike the SSID watchers, this one stores the text in afterTextChanged.
        edittext_wds_link_passphrase.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Mode 2 and unfocused changes are skipped for the same reason as in the SSID
                // watchers. updateWdsLinkSettingData's setText runs on an unfocused field.
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    return;
                } else if (edittext_wds_link_passphrase.isFocused()) {
                    GsonRules.WifiRadioType wds_ap_radio_type = Tab_DeviceDashboard_config_Wireless.getOpmodeRadioType(GsonRules.OpMode.WDS_AP);
                    GsonRules.OpMode target_opmode = GsonRules.OpMode.WDS_AP;
                    // Fall back to the WDS bridge radio only when it exists
                    if (wds_ap_radio_type == null) {
                        wds_ap_radio_type = Tab_DeviceDashboard_config_Wireless.getOpmodeRadioType(GsonRules.OpMode.WDS_BRIDGE);
                        if (wds_ap_radio_type != null) {
                            target_opmode = GsonRules.OpMode.WDS_BRIDGE;
                        }
                    }

                    // When neither WDS_AP nor WDS_BRIDGE is in opmodeMap, the radio stays null and
                    // the mode chosen is whatever NVMUtils.getWdsLinkMode returns. A null link
                    // mode drops the edit.
                    GsonRules.WdsLinkMode wdsLinkMode = NVMUtils.getWdsLinkMode(target_opmode, wds_ap_radio_type);

                    if (wdsLinkMode != null) {
                        if (!checkWdsLinkConfig(wdsLinkMode)) {
                            return;
                        }

                        WdsLinkConfig wds_link_config = wdsConfigMap.get(wdsLinkMode);

                        if (wds_link_config != null) {
                            String passphrase = edittext_wds_link_passphrase.getText().toString();
                            wds_link_config.passphrase = passphrase;
                        }
                        DeviceDashboard_config.setDeviceDashboardMode();
                    }
                }
            }
        });


        // Each MAC watcher keeps the length and last character from just before the change. This
        // lets onTextChanged recognise a backspace that removed a colon.
        edittext_wds_link_mac1.addTextChangedListener(new TextWatcher() {
            private String last_char;
            private int preLength;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Example: for "AA:" followed by a backspace, preLength is 3 and last_char is ":".
                // The new length of 2 then counts as a delete over the colon.
                preLength = s.length();
                last_char = s.length() > 0 ? "" + s.charAt(s.length() - 1) : "";
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The watcher detaches itself while editTextWdsLinkMacChanged may call setText,
                // which would otherwise re-enter this watcher, and reattaches afterwards.
                edittext_wds_link_mac1.removeTextChangedListener(this);
                // When isDelete is true, editTextWdsLinkMacChanged drops one more character: "AA:"
                // plus backspace gives "AA" and then "A". Removing the colon alone would just
                // bring it back through reformatting.
                boolean isDelete = preLength > s.length() && last_char.equals(":");
                editTextWdsLinkMacChanged(0, edittext_wds_link_mac1, isDelete);
                edittext_wds_link_mac1.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        edittext_wds_link_mac2.addTextChangedListener(new TextWatcher() {
            private String last_char;
            private int preLength;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                preLength = s.length();
                last_char = s.length() > 0 ? "" + s.charAt(s.length() - 1) : "";
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                edittext_wds_link_mac2.removeTextChangedListener(this);
                boolean isDelete = preLength > s.length() && last_char.equals(":");
                editTextWdsLinkMacChanged(1, edittext_wds_link_mac2, isDelete);
                edittext_wds_link_mac2.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        edittext_wds_link_mac3.addTextChangedListener(new TextWatcher() {
            private String last_char;
            private int preLength;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                preLength = s.length();
                last_char = s.length() > 0 ? "" + s.charAt(s.length() - 1) : "";
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                edittext_wds_link_mac3.removeTextChangedListener(this);
                boolean isDelete = preLength > s.length() && last_char.equals(":");
                editTextWdsLinkMacChanged(2, edittext_wds_link_mac3, isDelete);
                edittext_wds_link_mac3.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        edittext_wds_link_mac4.addTextChangedListener(new TextWatcher() {
            private String last_char;
            private int preLength;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                preLength = s.length();
                last_char = s.length() > 0 ? "" + s.charAt(s.length() - 1) : "";
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                edittext_wds_link_mac4.removeTextChangedListener(this);
                boolean isDelete = preLength > s.length() && last_char.equals(":");
                editTextWdsLinkMacChanged(3, edittext_wds_link_mac4, isDelete);
                edittext_wds_link_mac4.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });








        edittext_wifi_ssid_enjet.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edittext_wifi_ssid_enjet.setSelection(edittext_wifi_ssid_enjet.getText().length());
                }
            }
        });
        edittext_wifi_passphrase_enjet.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edittext_wifi_passphrase_enjet.setSelection(edittext_wifi_passphrase_enjet.getText().length());
                }
            }
        });
        edittext_wifi_vlan_id_enjet.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edittext_wifi_vlan_id_enjet.setSelection(edittext_wifi_vlan_id_enjet.getText().length());
                } else {
                    if (TextUtils.isEmpty(edittext_wifi_vlan_id_enjet.getText()))
                        edittext_wifi_vlan_id_enjet.setText("0");
                }
            }
        });



        edittext_wifi_ssid_enjet.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    return;
                } else if (edittext_wifi_ssid_enjet.isFocused()) {
                    GsonRules.OpModeApiType opMode = GsonRules.OpModeApiType.ENJET_ON;
                    if (!checkSsidConfig(opMode, "1")) {
                        return;
                    }
                    WifiConfig ssid_1_opmode_config = (WifiConfig) ssidConfigs.get(opMode).get("1");
                    if (ssid_1_opmode_config != null) {
                        String ssidstr = edittext_wifi_ssid_enjet.getText().toString();
                        ssid_1_opmode_config.ssid_name = ssidstr;
                    }
                    DeviceDashboard_config.setDeviceDashboardMode();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        edittext_wifi_passphrase_enjet.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    return;
                } else if (edittext_wifi_passphrase_enjet.isFocused()) {
                    GsonRules.OpModeApiType opMode = GsonRules.OpModeApiType.ENJET_ON;
                    if (!checkSsidConfig(opMode, "1")) {
                        return;
                    }
                    WifiConfig ssid_1_opmode_config = (WifiConfig) ssidConfigs.get(opMode).get("1");
                    if (ssid_1_opmode_config != null) {
                        String passwordstr = edittext_wifi_passphrase_enjet.getText().toString();
                        ssid_1_opmode_config.wireless_security.wpa.passphrase = passwordstr;
                    }
                    DeviceDashboard_config.setDeviceDashboardMode();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        edittext_wifi_vlan_id_enjet.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    return;
                } else if (edittext_wifi_vlan_id_enjet.isFocused()) {
                    GsonRules.OpModeApiType opMode = GsonRules.OpModeApiType.ENJET_ON;
                    if (!checkSsidConfig(opMode, "1")) {
                        return;
                    }
                    int vlanValue = 0;
                    try {
                        vlanValue = Integer.parseInt(edittext_wifi_vlan_id_enjet.getText().toString());
                    } catch (Exception e) {
                    }

                    WifiConfig ssid_1_opmode_config = (WifiConfig) ssidConfigs.get(opMode).get("1");
                    if (ssid_1_opmode_config != null) {
                        ssid_1_opmode_config.vlan_id = vlanValue;
                    }
                    DeviceDashboard_config.setDeviceDashboardMode();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });


        // The station fields are never edited in place. Hiding the cursor and the long-press menu
        // keeps them from acting as text input, and focus opens the AP connection screen instead.
        edittext_wifi_ssid_sta.setCursorVisible(false);
        edittext_wifi_ssid_sta.setLongClickable(false);
        edittext_wifi_ssid_sta.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    gotoAPConnection("-1");
                }
            }
        });
        edittext_wifi_passphrase_sta.setCursorVisible(false);
        edittext_wifi_passphrase_sta.setLongClickable(false);
        edittext_wifi_passphrase_sta.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    gotoAPConnection("-1");
                }
            }
        });
    }

    /**
     * Returns the live map, so callers see later changes and could change it. Without an instance
     * it returns a new empty map.
     */
    public static Map<GsonRules.WifiRadioType, GsonRules.OpMode> getCurrentOpMode() {
        if (mThis == null) return new HashMap<>();
        return mThis.opmodeMap;
    }

    /**
     * Reports the EnJet switches, not the configs. Only radios the device has become keys, so a
     * missing key means no such radio, and any use of it has to check for null.
     */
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

    /**
     * Same shape as isEnjetEnable, built from the p2p switches.
     */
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

    /**
     * Returns null without an instance and for a radio type outside the three handled cases.
     */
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
     * Checks 2.4G, then 5G, then 5G2, and returns the op mode of the first radio whose EnJet
     * switch is on. It returns null when none is on.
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
     * Linear search over opmodeMap. When two radios share the mode, HashMap iteration order
     * decides which one is returned.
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
     * Returns the edited link config for an op mode and radio. A null op mode gives any one entry.
     * A null result means no instance, no edited configs, a radio type outside the three switches,
     * no link mode for the pair, or WDS_AP on a radio whose EnJet switch is on.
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
     * Builds what gets sent for one SSID: the DirtyPatcher difference between the device config
     * and the edited copy, plus fields that must go along with it. need_enable_change marks SSIDs
     * tied to a STA_AP or P2P_STA_AP radio. These are the STA_AP and P2P_STA_AP station types, and
     * AP SSID "1" while such a radio is in opmodeMap. Types without a case return null.
     */
    public static Object getSsidConfigPatch(GsonRules.OpModeApiType opmode, String ssid) {
        if (mThis == null || mThis.ssidConfigs == null) return null;
        Object config = null;
        if (mThis.ssidConfigs.containsKey(opmode)) {
            config = mThis.ssidConfigs.get(opmode).get(ssid);
        }

        // Fetched before the null check on the edited copy; without an edited copy nothing is sent
        // for this SSID.
        Object device_config = DeviceDashboard_config.getSsidConfig(opmode, ssid);
        if (config == null) {
            return null;
        }

        // The ENJET_ON, WDS and plain STA cases only send what DirtyPatcher finds.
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
            default:
                return null;
        }

        // WifiConfig covers AP, EnJet and WDS AP SSIDs, and StaModeConfig covers every station
        // type.
        if (config instanceof WifiConfig) {
            WifiConfig patch_config = DirtyPatcher.patchClass((WifiConfig) device_config, (WifiConfig) config);
            // A null patch means nothing differs. For a type whose tag is "wds_ap", a patch
            // holding only the edited enable flag is sent anyway.
            if (patch_config == null && opmode.getTag().equals("wds_ap")) {
                WifiConfig enablePatch = new WifiConfig();
                enablePatch.enable = ((WifiConfig) config).enable;
                patch_config = enablePatch;
            }
            if (patch_config != null) {
                // For SSIDs tied to a STA_AP radio on devices where isEnHero5 holds, the name is
                // always sent. The encryption is sent when it is WPA2_PSK or DISABLED, and the
                // passphrase too under WPA2_PSK, even if unchanged. These extras are added only
                // when some patch already exists.
                if (need_enable_change && mThis.isEnHero5()) {
                    if (((WifiConfig)config).ssid_name != null) {
                        patch_config.ssid_name = ((WifiConfig)config).ssid_name;
                    }
                    if (((WifiConfig)config).wireless_security != null) {
                        if (patch_config.wireless_security == null) {
                            patch_config.wireless_security = new WifiSecurityConfig();
                            // A security block made up for the patch gets key_interval 3600, the
                            // same value validateSsidConfig writes for non-disabled SSIDs.
                            patch_config.wireless_security.key_interval = 3600;
                        }
                        String encryption = ((WifiConfig)config).wireless_security.encryption;
                        if (GsonRules.EncryptType2.WPA2_PSK.getTag().equals(encryption)) {
                            patch_config.wireless_security.encryption = encryption;
                        } else if (GsonRules.EncryptType2.DISABLED.getTag().equals(encryption)) {
                            patch_config.wireless_security.encryption = encryption;
                        }

                        // The passphrase goes along only when the patch's encryption ended up as
                        // WPA2_PSK and the edited copy has a wpa block.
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
            // For a station SSID the patch always carries name, encryption and prebssid_enable
            // once it exists. bssid is sent only while prebssid_enable is true and cleared
            // otherwise.
            StaModeConfig patch_config = DirtyPatcher.patchClass((StaModeConfig) device_config, (StaModeConfig) config);

            // extender 被修改過但沒有差異時, 直接使用修改後的設定
            if (need_enable_change &&
                    mThis.extender_edited &&
                    patch_config == null) {
                // The whole edited config is used when the extender dialog was confirmed but
                // DirtyPatcher reports no difference.
                patch_config = (StaModeConfig) config;
            }

            // Reached only with a patch, whether from DirtyPatcher or the fallback above.
            if (patch_config != null) {
                patch_config.ssid_name = ((StaModeConfig) config).ssid_name;
                patch_config.encryption = ((StaModeConfig) config).encryption;
                patch_config.prebssid_enable = ((StaModeConfig) config).prebssid_enable;
                if (patch_config.prebssid_enable != null && patch_config.prebssid_enable) {
                    patch_config.bssid = ((StaModeConfig) config).bssid;
                } else {
                    patch_config.bssid = null;
                }

                String encryption = patch_config.encryption;
                // WPA and WPA2 PSK send wpa and clear wep. If the edited copy has no wpa, a fresh
                // one is made with staAuthType's tag, or AES when that is null. WEP sends wep and
                // clears wpa, and every other encryption clears both.
                if (GsonRules.EncryptType2.WPA2_PSK.getTag().equals(encryption) ||
                        GsonRules.EncryptType2.WPA_PSK.getTag().equals(encryption)) {
                    patch_config.wpa = ((StaModeConfig) config).wpa;
                    patch_config.wep = null;
                    if (patch_config.wpa == null) {
                        patch_config.wpa = new StaModeConfig.PskSimpleConfig();
                        patch_config.wpa.auth_type = mThis.staAuthType == null ?
                                GsonRules.AuthType2.AES.getTag() :
                                mThis.staAuthType.getTag();
                    }
                } else if (GsonRules.EncryptType2.WEP.getTag().equals(encryption)) {
                    StaModeConfig.WepConfig wepConfig = ((StaModeConfig) config).wep;
                    if (wepConfig != null) {
                        // Null WEP keys become empty strings in the edited copy itself, not only
                        // in the patch.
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
                // Only for the extender display on SSIDs tied to a STA_AP radio: the patch's
                // change_erp_ssid block is completed from the edited copy.
                if (DeviceDashboardActivity.isShowExtender() && need_enable_change) {
                    if (patch_config.change_erp_ssid == null) {
                        patch_config.change_erp_ssid = new StaModeConfig.ErpConfig();
                    }
                    // The patch's own enable flag wins. Only when the patch leaves it null is the
                    // edited copy's flag used.
                    Boolean isErpEnable = null;
                    if (patch_config.change_erp_ssid.enable != null) {
                        isErpEnable = patch_config.change_erp_ssid.enable;
                    } else {
                        isErpEnable = ((StaModeConfig) config).change_erp_ssid.enable;
                    }
                    // Enabled: the name is sent, plus the passphrase and AES auth when encryption
                    // is WPA2_PSK. Encryption is sent only for WPA2_PSK or DISABLED.
                    if (isErpEnable != null && isErpEnable) {
                        patch_config.change_erp_ssid.enable = true;
                        patch_config.change_erp_ssid.rp_ssid_name = ((StaModeConfig) config).change_erp_ssid.rp_ssid_name;
                        String change_erp_encryption = ((StaModeConfig) config).change_erp_ssid.encryption;
                        if (GsonRules.EncryptType2.WPA2_PSK.getTag().equals(change_erp_encryption)) {
                            patch_config.change_erp_ssid.encryption = change_erp_encryption;
                            patch_config.change_erp_ssid.passphrase = ((StaModeConfig) config).change_erp_ssid.passphrase;
                            patch_config.change_erp_ssid.auth_type = GsonRules.AuthType.AES.getTag();
                        } else if (GsonRules.EncryptType2.DISABLED.getTag().equals(change_erp_encryption)) {
                            patch_config.change_erp_ssid.encryption = change_erp_encryption;
                        }
                    } else {
                        // Disabled: every ERP field except enable is cleared in the patch.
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
     * With support_wds_setting the result holds only radios whose settings differ. Otherwise it is
     * the live edited map itself. It is null without an instance.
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

    /**
     * Compares each edited radio with DeviceDashboard_config's original through DirtyPatcher and
     * keeps radios whose patch is not null. An empty result means no radio changed, for example
     * when only the 5G channel was edited, only RADIO_5G is a key.
     */
    public static Map<GsonRules.WifiRadioType, WifiRadioConfig> getWifiRadioConfigPatch() {
        if (mThis == null ||
                mThis.wifiRadioConfigMap == null) {
            return null;
        }
        Map<GsonRules.WifiRadioType, WifiRadioConfig> original = DeviceDashboard_config.getWifiRadioConfig();
        Map<GsonRules.WifiRadioType, WifiRadioConfig> modified = mThis.wifiRadioConfigMap;

        Map<GsonRules.WifiRadioType, WifiRadioConfig> patches = new HashMap<>();
        for (GsonRules.WifiRadioType key : modified.keySet()) {
            WifiRadioConfig patch = DirtyPatcher.patchClass(original.get(key), modified.get(key));
            if (patch != null) {
                patches.put(key, patch);
            }
        }
        return patches;
    }

    private boolean checkWifiRadioConfig(GsonRules.WifiRadioType radio) {
        if (wifiRadioConfigMap.isEmpty()) {
            if (DeviceDashboard_config.getWifiRadioConfig() != null) {
                for (Map.Entry<GsonRules.WifiRadioType, WifiRadioConfig> entry : DeviceDashboard_config.getWifiRadioConfig().entrySet()) {
                    // Each radio gets a copy made with the WifiRadioConfig copy constructor, so
                    // edits never reach DeviceDashboard_config's objects.
                    wifiRadioConfigMap.put(entry.getKey(), new WifiRadioConfig(entry.getValue()));
                }
            }
        }
        // null asks whether any radio copy exists, which the all-radio pickers (country, distance,
        // green mode) need.
        if (radio == null) return !wifiRadioConfigMap.isEmpty();
        return wifiRadioConfigMap.containsKey(radio);
    }
    /**
     * Ensures ssidConfigs has an edited copy for the API type and SSID id, copying from
     * DeviceDashboard_config on first use. AP, EnJet and WDS AP types are copied as WifiConfig,
     * and station types as StaModeConfig. An existing copy is never replaced, so earlier edits
     * survive. Returns false when the device has no data for that pair.
     */
    private boolean checkSsidConfig(GsonRules.OpModeApiType opmode, String ssid) {
        // ssidConfigs starts null and is created here or in setSSIDConfigDatas.
        if (ssidConfigs == null) ssidConfigs = new HashMap<>();
        if (ssidConfigs.isEmpty() ||
                !ssidConfigs.containsKey(opmode) ||
                !ssidConfigs.get(opmode).containsKey(ssid)) {
            // A type without a case in the switch leaves ssid_config null, so nothing is stored
            // and the method returns false.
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
                    // The inner map is reused, so other SSIDs of the same type keep their copies.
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
        // The result reflects whether the entry exists now, whether it was just made or already
        // there.
        return !ssidConfigs.isEmpty() &&
                ssidConfigs.containsKey(opmode) &&
                ssidConfigs.get(opmode).containsKey(ssid);
    }
    /**
     * Same lazy-copy pattern as checkWifiRadioConfig. All link modes are copied from
     * DeviceDashboard_config, but only while wdsConfigMap is empty, so entries placed by
     * setWdsLinkConfig block the copy.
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

    /**
     * Reads device capability flags and lays the tab out for them. setWifiRadio's op-mode folding
     * depends on support_wds_setting set here, and the tx power picker depends on the bounds.
     */
    public void setDevCapability(DevCapability info) {
        hasEnjet = info.support_enjet != null && info.support_enjet;
        supportWpa3 = info.support_wpa3 != null && info.support_wpa3;
        support_hwmode_ax = info.support_hwmode_ax != null && info.support_hwmode_ax;
        support_wds_setting =
                (info.support_wds_setting !=null) && info.support_wds_setting;

        // STA_AP and P2P_STA_AP count as supported only with repeater, RP SSID or WDS setting
        // support.
        boolean isP2pEnable = (info.support_repeater_module != null && info.support_repeater_module) ||
                (info.support_rp_ssid_setting != null && info.support_rp_ssid_setting) ||
                support_wds_setting;

        boolean has24g = DeviceDashboard_config.hasRadio24g();
        boolean has5g = DeviceDashboard_config.hasRadio5g();
        boolean has5g2 = DeviceDashboard_config.hasRadio5g2();

        // The bounds fall back to 26 and 8 when the device reports none.
        maxTxPower = (info.tx_power_max == null) ? 26 : info.tx_power_max;
        minTxPower = (info.tx_power_min == null) ? 8 : info.tx_power_min;

        // Tags that RestEnum cannot map come back null and are skipped. A supported mode only
        // turns its flag on here, so a mode missing from the list leaves its flag as it was.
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
                        hasSTA_AP = isP2pEnable;
                        break;
                    case P2P_STA_AP:
                        hasWDS_STA_AP = isP2pEnable;
                        break;
                    case WDS_BRIDGE:
                        hasWDS_bridge = true;
                        break;
                }
            }
        }

        GsonRules.RegDomainType regdomain = (GsonRules.RegDomainType) AttributeValidator.RestEnum.fromTag(GsonRules.RegDomainType.class, info.reg_domain);

        reg_domain = regdomain;
        // An unknown reg domain is treated like FCC. The country list stays unset for it, so the
        // country picker will only show a toast.
        withFccRestrict = (regdomain == null) || (regdomain == GsonRules.RegDomainType.FCC);

        if (reg_domain != null) {
            array_Country = GsonRules.getRegdomainCountryList(reg_domain);
        }

        layout_enjet_24g.setVisibility(hasEnjet ? View.VISIBLE : View.GONE);
        layout_enjet_5g.setVisibility(hasEnjet ? View.VISIBLE : View.GONE);
        layout_enjet_5g2.setVisibility(hasEnjet ? View.VISIBLE : View.GONE);

        layout_ax_24g.setVisibility(support_hwmode_ax ? View.VISIBLE : View.GONE);
        // The 5G 11ax rows are always hidden.
        layout_ax_5g.setVisibility(View.GONE);
        layout_ax_5g2.setVisibility(View.GONE);

        // Every EnJet and 11ax switch is reset. setWifiRadio sets the real states as each radio's
        // data arrives.
        switch_enjet_24g.setChecked(false);
        switch_enjet_5g.setChecked(false);
        switch_enjet_5g2.setChecked(false);
        switch_ax_24g.setChecked(false);
        switch_ax_5g.setChecked(false);
        switch_ax_5g2.setChecked(false);

        layout_p2p_24g.setVisibility(support_wds_setting ? View.VISIBLE : View.GONE);
        layout_p2p_5g.setVisibility(support_wds_setting ? View.VISIBLE : View.GONE);
        layout_p2p_5g2.setVisibility(support_wds_setting ? View.VISIBLE : View.GONE);
        layout_guest_network1.setVisibility(support_wds_setting ? View.GONE : View.VISIBLE);
        layout_guest_network2.setVisibility(support_wds_setting ? View.GONE : View.VISIBLE);

        // Without EnJet support the time slot labels are disabled, but the arrow icons next to
        // them still open the picker through onClick.
        textview_ap_time_slot_24g.setEnabled(hasEnjet);
        textview_ap_time_slot_5g.setEnabled(hasEnjet);
        textview_ap_time_slot_5g2.setEnabled(hasEnjet);

        wireless24gh_layout.setVisibility(has24g ? View.VISIBLE : View.GONE);
        wireless5gh_layout.setVisibility(has5g ? View.VISIBLE : View.GONE);
        wireless5_2gh_layout.setVisibility(has5g2 ? View.VISIBLE : View.GONE);

        // With a second 5G radio the first 5G band is labelled 5-1 GHz in all three checkboxes and
        // the section title.
        String name5g = getString(has5g2 ? R.string.tab_device_config_wireless_5_1ghz :
                R.string.tab_device_config_wireless_5ghz);

        checkbox_5g_enable1.setText(name5g);
        checkbox_5g_enable2.setText(name5g);
        checkbox_5g_enable_enjet.setText(name5g);
        textview_5g1_title.setText(name5g);

        // The 5G2 checkboxes are only ever hidden here; nothing in this method shows them again.
        if (!has5g2) {
            checkbox_5g2_enable1.setVisibility(View.GONE);
            checkbox_5g2_enable2.setVisibility(View.GONE);
            checkbox_5g2_enable_enjet.setVisibility(View.GONE);
        }
    }

    /**
     * True once any radio's loaded country was the 'none' string.
     */
    public boolean isFlagDefaultCountry() {
        return flagCountry;
    }

    /**
     * Writes reg_domain's default country into the edited copy of every radio whose loaded country
     * was 'none', creating the copies if needed. Radios without a copy are skipped.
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
     * Maps a loaded country tag to a Country. The localized 'none' string sets both flags and
     * yields the reg domain's default. Any other unknown tag gives null, and setWifiRadio then
     * leaves the country label unchanged.
     */
    private GsonRules.Country checkNoneCountryToDefault(GsonRules.WifiRadioType radio, String country) {
        if (country.equals(getString(R.string.default_country_none))) {
            flagCountry = true;
            flag_countryMap.put(radio , true);
            return NVMUtils.getDefaultCountry(reg_domain);
        }
        return (GsonRules.Country) AttributeValidator.RestEnum.fromTag(GsonRules.Country.class, country);
    }

    /**
     * Shows one radio's loaded settings: op mode, p2p, EnJet and 11ax switches, channel, HT,
     * power, EnJet role rows, distance, country and green mode. It also records baseline values.
     * It is called per radio, and country, green mode and distance are shared, so the last call
     * wins. With null data only the labels and baselines are reset.
     */
    public void setWifiRadio(boolean is5gTriBandP2pScheme, GsonRules.WifiRadioType radio, WifiRadioConfig data) {
        // The radio's edited copy is dropped. checkWifiRadioConfig copies again only when the
        // whole map is empty.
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
            // Channel, power and time slot start as "Auto". The conversions below replace that
            // with a number, keep Auto, or turn it into null, which shows as "--".
            Log.d("Config-Wireless", "set wifi radio " + radio.getTag() + " (" + data.country + ")");

            // These defaults only exist when data is present. With null data the labels below show
            // "--".
            channel = getString(R.string.Auto);
            txPower = getString(R.string.Auto);
            ap_time_slot = getString(R.string.Auto);

            // Country and the 'none' flags are updated before any label is written, and the label
            // is only set further down when a country was resolved.
            currentCountry = checkNoneCountryToDefault(radio, data.country);

            enjet_enable = (data.enjet_enable == null) ? false : data.enjet_enable;
            // is_AX_enabled holds is_11ax_disable, with true when absent, and the switch shows its
            // inverse. A missing flag therefore leaves the 11ax switch off, and is_11ax_disable
            // false turns it on.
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

            // The host hears only about EnJet turning on here; loading a radio with EnJet off
            // sends nothing.
            if (enjet_enable) {
                callback.updateSpanningTree(true);
            }

            // The p2p switch is set from the unfolded mode before convertP2pOpMode folds WDS_AP
            // into ACCESS_POINT and WDS_STA into STA. The switch keeps the WDS part that the
            // displayed mode drops, and convertOpModeToP2pTag later rebuilds it from the switch.
            opmode = NVMUtils.getModeEnumFromTag(false, data.opmode, true);

            if (is5gTriBandP2pScheme) {
                initP2pLayout(radio, opmode);
            }

            opmode = convertP2pOpMode(opmode);
            // The mode is recorded before displayOpmode, which then sees no change and skips its
            // check that SSID data is available.
            this.opmodeMap.put(radio, opmode);
            displayOpmode(radio, opmode);

            // Green mode is shared by all radios. Both the value and its rollback baseline come
            // from this radio's data. Below, channel null becomes null ("--"), 0 or less stays
            // "Auto" and 36 becomes "36". tx_power null becomes null, green mode or 0 stays "Auto"
            // and 20 becomes "20".
            greenMode = data.green_mode != null && data.green_mode;
            greenMode0 = greenMode;

            // a channel of 0 or less keeps "Auto"
            channel = data.channel == null ? null : (data.channel > 0 ? data.channel + ("") : channel);

            // An HT tag that maps to no ChannelHtMode gives null, and the label then shows "--".
            htMode = (GsonRules.ChannelHtMode) AttributeValidator.RestEnum.fromTag(GsonRules.ChannelHtMode.class, data.ht_mode);
            htModeDisplay = htMode == null ? null : htMode.getDisplayTag(getContext());

            // green mode or a power of 0 keeps "Auto"
            txPower = (data.tx_power == null) ? null : (greenMode || data.tx_power == 0) ? txPower : (data.tx_power + (""));

            // The shared distance takes the value of the radio loaded last. Its label is written
            // after the switch below.
            distance = (data.distance == null) ? null : data.distance + ("");

            // enjet setting
            if (data.enjet != null) {
                // The role text decides which of the time slot and station priority rows can
                // appear. Both are still gated by enjet_enable below.
                isEnjetRole = data.enjet.role.equals(GsonRules.EnjetRole.AP_role.getTag());
                isStaRole = data.enjet.role.equals(GsonRules.EnjetRole.Station_role.getTag());
            }
            if (data.enjet != null) {
                if (data.enjet.AP_role != null) {
                    // A slot of 0 keeps "Auto". A missing AP_role, or a missing enjet block, shows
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

            // An unknown country leaves the label as it was.
            if(currentCountry != null){
                textview_country.setText(currentCountry.getTag());
            }

            // Applied before this radio's power label is written below, so the switch statement
            // decides the final text for this radio.
            setGreenModeSwitchView(greenMode);

        }

        // With null data the switch keeps the previous greenMode.
        switch_green_mode.setChecked(greenMode);

        // Each case writes one radio's labels and stores its baseline channel, HT and power, which
        // are all null when data is null.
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

        // Example: distance "3" shows as "3" followed by the localized KM unit. A null or empty
        // distance shows "--".
        textview_distance.setText((distance == null || distance.isEmpty()) ? "--" : (distance + " " + distance_km));
        // Colours the power and country controls from the same green mode as above.
        setTxPowerAndCountryView(greenMode);

        // Only the first radio loaded while no request is outstanding starts a channel request.
        // isInitial is true, so the HT and channel labels written here are not re-checked.
        if (devTaskCount == 0) {
            requestChannelList(currentCountry, greenMode, true);
        }
    }

    public void setSSIDConfigDatas(GsonRules.WifiRadioType modeRadio, GsonRules.OpMode opmode, GsonRules.OpModeApiType apiType, Object data, String ssidid) {
        // A null op mode is ignored before anything is cleared.
        if (opmode == null) {
            return;
        }

        // The edited copy for this API type is dropped before the checks below, even when the data
        // ends up unused.
        if (ssidConfigs == null) {
            ssidConfigs = new HashMap<>();
        } else {
            if (ssidConfigs.containsKey(apiType)) {
                ssidConfigs.remove(apiType);
            }
        }

        // Data for a radio whose current mode differs is ignored.
        if (modeRadio == null || opmode != opmodeMap.get(modeRadio)) {
            return;
        }

        // On AP and WDS AP radios with EnJet on, only ENJET_ON data is shown. The normal SSID data
        // would fill the same section.
        boolean enjetOn = getRadioOfEnjetStatus(modeRadio);
        if (opmode == GsonRules.OpMode.ACCESS_POINT || opmode == GsonRules.OpMode.WDS_AP) {
            if (enjetOn && apiType != GsonRules.OpModeApiType.ENJET_ON) {
                return;
            }
        }

        // Fills the widgets from the device data, and for EnJet or guest-network data may create
        // edited copies.
        updateSSIDConfigData(modeRadio, opmode, data, ssidid);

        updateSSIDLayout();

        // Hides the overlay only if every dashboard task is done and no channel request is
        // outstanding.
        showLoading(false);
    }

    /**
     * Stores a loaded link config and shows it. The map keeps the object passed in, not a copy, so
     * later edits change that object.
     */
    public void setWdsLinkConfig(GsonRules.OpMode opmode, GsonRules.WifiRadioType freqType, WdsLinkConfig data) {

        // getWdsLinkMode decides the key, and a null key is stored like any other.
        GsonRules.WdsLinkMode wdsLinkMode = NVMUtils.getWdsLinkMode(opmode, freqType);

        if (wdsConfigMap == null) {
            wdsConfigMap = new HashMap<>();
        } else {
            if (wdsConfigMap.containsKey(wdsLinkMode)) {
                wdsConfigMap.remove(wdsLinkMode);
            }
        }

        // A non-empty map also stops checkWdsLinkConfig from copying DeviceDashboard_config's link
        // configs.
        wdsConfigMap.put(wdsLinkMode, data);
        updateWdsLinkSettingData(opmode, freqType);
        // The peer switches were just set by updateWdsLinkSettingData, so the 2.4G HT rule uses
        // the loaded peers.
        setDefaultWdsLinkHTMode(wdsLinkMode);
    }

    /**
     * Applies the 2.4G WDS HT rule. While any peer is enabled, an HT20_40 choice becomes HT40 and
     * the old mode is saved in channelHt24g. When no peer is enabled, a saved mode is restored and
     * cleared. Link modes other than the 2.4G WDS AP and bridge are ignored.
     */
    private void setDefaultWdsLinkHTMode(GsonRules.WdsLinkMode wdsLinkMode) {
        if (wdsLinkMode == GsonRules.WdsLinkMode.wds_ap_24g ||
                wdsLinkMode == GsonRules.WdsLinkMode.wds_bridge_24g) {
            GsonRules.WifiRadioType radio = GsonRules.WifiRadioType.RADIO_24G;
            // Read from the switches, so the rule follows what is shown and not the config.
            boolean link_enable_flag = switch_wds_link_mac1.isChecked() ||
                    switch_wds_link_mac2.isChecked() ||
                    switch_wds_link_mac3.isChecked() ||
                    switch_wds_link_mac4.isChecked();

            if (link_enable_flag) {
                // The current HT mode is read back from the label's display text.
                GsonRules.ChannelHtMode htMode = (GsonRules.ChannelHtMode) AttributeValidator.RestEnum.fromDisplayTag(getActivity(), GsonRules.ChannelHtMode.class, textview_channel_ht_24g.getText().toString());

                // Example: label HT20_40 and one peer checked leads to HT40 in the label and
                // edited copy, with HT20_40 saved. Unchecking the last peer later restores
                // HT20_40.
                if (htMode == GsonRules.ChannelHtMode.HT20_40) {
                    channelHt24g = htMode;
                    htMode = GsonRules.ChannelHtMode.HT40;
                    textview_channel_ht_24g.setText(htMode.getDisplayTag(getActivity()));

                    if (wifiRadioConfigMap != null && wifiRadioConfigMap.get(radio) != null) {
                        wifiRadioConfigMap.get(radio).ht_mode = htMode.getTag();
                    }
                }
            } else {
                // Only a mode saved by the swap above is restored. An HT40 chosen by the user
                // stays.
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

    private void updateWdsLinkSettingData(GsonRules.OpMode opMode, GsonRules.WifiRadioType mode){
        // Skips when the radio no longer runs this mode, so a late result does not overwrite
        // another mode's view.
        if(opmodeMap.get(mode) != opMode)
            return;

        GsonRules.WdsLinkMode wdsLinkMode = NVMUtils.getWdsLinkMode(opMode, mode);
        if(wdsLinkMode == null)
            return;

        WdsLinkConfig config = wdsConfigMap.get(wdsLinkMode);
        if(config == null)
            return;

        // One slot per peer row. Slots missing from the config stay disabled with no MAC.
        boolean[] nodeEnables = new boolean[]{false, false, false, false};
        String[] nodeMac = new String[]{null, null, null, null};
        String security = null;
        String passphrase = null;
        boolean foundEnable = false;

        security = config.security;
        passphrase = config.passphrase;

        // Null peers are skipped and keep the defaults.
        if(config.nawds != null){
            WdsLinkConfig.WdsLinkNode[] nodeList = config.nawds;
            for(int idx = 0; idx < nodeList.length; idx++){
                if(nodeList[idx]==null)
                    continue;
                nodeEnables[idx] = nodeList[idx].enable;
                nodeMac[idx] = nodeList[idx].dev_mac_addr;
                if(!foundEnable){
                    if(nodeList[idx].enable)
                        foundEnable = true;
                }
            }
        }

        // A missing passphrase shows the literal "--". The field is not focused, so the watcher
        // does not store it.
        edittext_wds_link_passphrase.setText(passphrase==null?"--":passphrase);
        updateWdsLinkSecurity(security);
        // setText on the MAC fields runs while unfocused, so editTextWdsLinkMacChanged neither
        // reformats nor stores it.
        edittext_wds_link_mac1.setText(nodeMac[0]);
        edittext_wds_link_mac2.setText(nodeMac[1]);
        edittext_wds_link_mac3.setText(nodeMac[2]);
        edittext_wds_link_mac4.setText(nodeMac[3]);

        setWdsLinkMacView(edittext_wds_link_mac1, nodeEnables[0]);
        setWdsLinkMacView(edittext_wds_link_mac2, nodeEnables[1]);
        setWdsLinkMacView(edittext_wds_link_mac3, nodeEnables[2]);
        setWdsLinkMacView(edittext_wds_link_mac4, nodeEnables[3]);

        switch_wds_link_mac1.setChecked(nodeEnables[0]);
        switch_wds_link_mac2.setChecked(nodeEnables[1]);
        switch_wds_link_mac3.setChecked(nodeEnables[2]);
        switch_wds_link_mac4.setChecked(nodeEnables[3]);
    }

    /**
     * Shows an AP-type SSID's security: the label is red when DISABLED, and the passphrase row
     * appears only when NVMUtils.checkSecurityType accepts the type. The EnJet flag takes
     * precedence over the op mode. An SSID id other than "1" or "2", or a mode other than
     * ACCESS_POINT or WDS_AP, changes nothing.
     */
    private void updateSecurity(GsonRules.OpMode opMode, String securityTag, String ssid, boolean isEnjetMac){
        LinearLayout passphrase_layout = null;
        TextView security_view = null;

        // An empty tag becomes "--". It maps to no type and is then shown as is.
        if(securityTag == null || securityTag.isEmpty())
            securityTag = "--";

        GsonRules.EncryptType type = (GsonRules.EncryptType) AttributeValidator.RestEnum.fromTag(GsonRules.EncryptType.class, securityTag);
        // An unknown type counts as not disabled and gets the normal colour.
        boolean enable_passphrase_field = type != GsonRules.EncryptType.DISABLED; 
        // The EnJet SSID has one set of widgets, used for both AP and WDS AP radios.
        if(isEnjetMac){
            passphrase_layout = layout_wifi_passphrase_enjet;
            security_view = textview_wifi_security_enjet;
        }
        else if(opMode == GsonRules.OpMode.ACCESS_POINT) {
            switch (ssid){
                case "1":
                    passphrase_layout = layout_wifi_passphrase1;
                    security_view = textview_wifi_security1;
                    break;
                case "2":
                    passphrase_layout = layout_wifi_passphrase2;
                    security_view = textview_wifi_security2;
                    break;
            }
        } else if(opMode == GsonRules.OpMode.WDS_AP) {
            switch (ssid){
                case "1":
                    passphrase_layout = layout_wifi_passphrase1_wds_ap;
                    security_view = textview_wifi_security1_wds_ap;
                    break;
                case "2":
                    passphrase_layout = layout_wifi_passphrase2_wds_ap;
                    security_view = textview_wifi_security2_wds_ap;
                    break;
            }
        }

        // The label uses the WPA3-aware display text when supportWpa3 is set.
        if(security_view!=null) {
            security_view.setText(type != null ? type.getDisplayTag(getActivity(), supportWpa3) : securityTag);
            security_view.setTextColor(enable_passphrase_field ? getResources().getColor(R.color.textColorSecondary) : getResources().getColor(R.color.setting_text_red));
        }
        if(passphrase_layout!=null)
            passphrase_layout.setVisibility(!NVMUtils.checkSecurityType(type)?View.GONE:View.VISIBLE);
    }

    /**
     * Station version of updateSecurity using EncryptType2. Only SSID id "-1" has widgets, so any
     * other id changes nothing.
     */
    private void updateSecurity2(String securityTag, String ssid){
        LinearLayout passphrase_layout = null;
        TextView security_view = null;

        if(securityTag == null || securityTag.isEmpty())
            securityTag = "--";

        GsonRules.EncryptType2 type = (GsonRules.EncryptType2) AttributeValidator.RestEnum.fromTag(GsonRules.EncryptType2.class, securityTag);
        boolean enable_passphrase_field = type != GsonRules.EncryptType2.DISABLED;
        switch (ssid){
            case "-1":
                passphrase_layout = layout_wifi_passphrase_sta;
                security_view = textview_wifi_security_sta;
                break;
        }

        if(security_view!=null) {
            security_view.setText(type != null ? type.getDisplayTag(getActivity(), supportWpa3) : securityTag);
            security_view.setTextColor(enable_passphrase_field ? getResources().getColor(R.color.textColorSecondary) : getResources().getColor(R.color.setting_text_red));
        }
        if(passphrase_layout!=null)
            passphrase_layout.setVisibility(!NVMUtils.checkSecurityType(type)?View.GONE:View.VISIBLE);
    }

    /**
     * Shows or hides an SSID's details together with its divider.
     */
    private void expandedSSIDView(boolean isExpanded, LinearLayout configurationLayout, View line){
        int visibility = isExpanded?View.VISIBLE:View.GONE;
        configurationLayout.setVisibility(visibility);
        line.setVisibility(visibility);
    }

    /**
     * Shows the link security: None is drawn red, and the passphrase row follows
     * NVMUtils.checkSecurityType. An unknown tag is shown as is.
     */
    private void updateWdsLinkSecurity(String securityTag){
        if(securityTag == null || securityTag.isEmpty())
            securityTag = "--";

        GsonRules.WDSLinkSecurityType type = (GsonRules.WDSLinkSecurityType) AttributeValidator.RestEnum.fromTag(GsonRules.WDSLinkSecurityType.class, securityTag);
        boolean disable_passphrase_field = type == GsonRules.WDSLinkSecurityType.None;
        textview_wds_link_security.setText(type!=null?type.getDisplayTag(getContext()):securityTag);
        textview_wds_link_security.setTextColor(disable_passphrase_field?getResources().getColor(R.color.setting_text_red):getResources().getColor(R.color.textColorSecondary));
        layout_wds_link_passphrase.setVisibility(!NVMUtils.checkSecurityType(type)?View.GONE:View.VISIBLE);
    }

    /**
     * Sets a radio's p2p switch from its unfolded mode: on for WDS_AP, WDS_STA and P2P_STA_AP, off
     * for everything else.
     */
    private void initP2pLayout(GsonRules.WifiRadioType radioType, GsonRules.OpMode opMode){
        boolean status = (opMode == GsonRules.OpMode.WDS_AP || opMode == GsonRules.OpMode.WDS_STA || opMode == GsonRules.OpMode.P2P_STA_AP);
        switch (radioType){
            case RADIO_24G:
                switch_p2p_24g.setChecked(status);
                break;
            case RADIO_5G:
                switch_p2p_5g.setChecked(status);
                break;
            case RADIO_5G2:
                switch_p2p_5g2.setChecked(status);
                break;
        }
        Log.d("Config-Wireless", "initP2pLayout: "+opMode.getTag()+". "+status);
    }

    /**
     * Handles a p2p switch tap. The toggle has already flipped when onClick runs, so undoing it
     * means toggling again. The radio's edited op mode becomes WDS_AP or ACCESS_POINT, or WDS_STA
     * or STA, following the folded mode in opmodeMap. opmodeMap itself does not change.
     */
    private void setP2pValue(GsonRules.WifiRadioType radioType, View v){
        // Without WDS support the switch is simply flipped back.
        if(!support_wds_setting) {
            ((ToggleButton)v).toggle();
            return;
        }

        // mode 2: configuration is being saved
        if(DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
            ((ToggleButton) v).toggle();
            Toast.makeText(getActivity(), getString(R.string.configuration_saving_toast), Toast.LENGTH_SHORT).show();
            return;
        }

        // Without an edited radio copy the method returns and the switch stays flipped.
        if(!checkWifiRadioConfig(radioType))
            return;

        // Example: with 5G in ACCESS_POINT and the switch now on, the 5G copy's opmode becomes the
        // WDS_AP tag. Switching it off again writes the ACCESS_POINT tag.
        boolean status = ((ToggleButton)v).isChecked();
        GsonRules.OpMode opMode = opmodeMap.get(radioType);

        // Modes other than ACCESS_POINT and STA are written back unchanged.
        if(opMode == GsonRules.OpMode.ACCESS_POINT)
            opMode = status?GsonRules.OpMode.WDS_AP:GsonRules.OpMode.ACCESS_POINT;
        else if(opMode == GsonRules.OpMode.STA)
            opMode = status?GsonRules.OpMode.WDS_STA:GsonRules.OpMode.STA;

        // The write uses the folded mode, even though the displayed mode stays as it was.
        if(opMode != null)
            wifiRadioConfigMap.get(radioType).opmode = opMode.getTag();

        DeviceDashboard_config.setDeviceDashboardMode();
    }

    /**
     * Single dispatcher for every registered view, switching on the view id. Most edit branches
     * follow one pattern. In mode 2 they undo the toggle and show the saving toast. Otherwise they
     * make sure the edited copy exists, flipping the control back if it cannot. Then they write
     * the value, update the views that depend on it, and call setDeviceDashboardMode.
     */
    @Override
    public void onClick(View view)
    {
        Object object=null;
        // Starts as "2". SSID 1 branches set "1", and the band steering and traffic shaping rows
        // reach the shared code through case fall-through.
        String ssid = "2";
        boolean enable24g, enable5g, enable5g2;
        GsonRules.OpModeApiType apiType;

        switch (view.getId())
        {
            case R.id.btn_backup:
                // Backup only works when this tab is hosted by DeviceDashboard_config.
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
                // The HT mode comes from its label, so the channel list matches the HT mode shown.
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
                // While green mode is on, taps on the power rows do nothing.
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
                // Green mode under FCC or an unknown reg domain locks the country, matching the
                // hidden arrow.
                if (greenMode && withFccRestrict)
                    return;
                // A pending channel request blocks the country change, since that change would
                // start another request.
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
                    // opmodeMap is a HashMap, so with EnJet on several radios, iteration order
                    // decides which op mode the picker gets.
                    Boolean enable = getCurRadioEnjetStatus(op.getKey());
                    if (enable != null && enable) {
                        showSecurityPicker(op.getValue(), true, textview_wifi_security_enjet, "1");
                        break;
                    }
                }
                break;

            case R.id.vlan_id_go1:
                // The arrow icons next to text fields only move focus into the field.
                edittext_vlan_id1.requestFocus();
                break;

            case R.id.layout_band_steering1:
            case R.id.layout_traffic_shaping1:
                // No break: the code below runs with "1". The SSID 2 rows enter directly with the
                // default "2".
                ssid = "1";
            case R.id.layout_band_steering2:
            case R.id.layout_traffic_shaping2: {
                // A missing AP SSID copy stops the tap. ssidSettingId remembers the SSID so
                // handleActivityResult writes the result back there.
                if (!checkSsidConfig(GsonRules.OpModeApiType.ACCESS_POINT, ssid)) break;
                ssidSettingId = ssid;
                // The edited copy's block is sent as "config" and the device's original block as
                // "ori_config".
                WifiConfig ap = (WifiConfig) ssidConfigs.get(GsonRules.OpModeApiType.ACCESS_POINT).get(ssid);
                // Both steering rows open the band steering screen, and both shaping rows open the
                // traffic shaping screen.
                boolean steering = view.getId() == R.id.layout_band_steering1 || view.getId() == R.id.layout_band_steering2;
                Intent intent = new Intent(getActivity(), steering ? DeviceDashboard_config_Wireless_BandSteering_Activity.class : DeviceDashboard_config_Wireless_TrafficShaping_Activity.class);
                // The casts to Serializable pick the Serializable putExtra overload.
                // handleActivityResult reads the result back with getSerializableExtra.
                intent.putExtra("config", steering ? (java.io.Serializable) ap.band_steering : ap.traffic_shaping);
                // The original comes straight from DeviceDashboard_config and not from the edited
                // copy.
                intent.putExtra("ori_config", steering ? (java.io.Serializable) ((WifiConfig) DeviceDashboard_config.getSsidConfig(GsonRules.OpModeApiType.ACCESS_POINT, ssid)).band_steering : ((WifiConfig) DeviceDashboard_config.getSsidConfig(GsonRules.OpModeApiType.ACCESS_POINT, ssid)).traffic_shaping);
                intent.putExtra("device_name", DeviceDashboardActivity.getDeviceName());
                // Started on the host activity, so the result goes to the activity, and only
                // handleActivityResult stores it into this tab.
                getActivity().startActivityForResult(intent, steering ? DeviceDashboardActivity.RESULT_CODE_CONFIG_CONFIG_BAND_STEERING : DeviceDashboardActivity.RESULT_CODE_CONFIG_CONFIG_TRAFFIC_SHAPING);
                break;
            }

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
                // Every station row opens the AP connection screen instead of editing in place.
                NVMUtils.hideKeyboard(getActivity());
                gotoAPConnection("-1");
                break;

            case R.id.switch_ssid1:
            case R.id.switch_ssid2:
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    ((ToggleButton) view).toggle();
                    Toast.makeText(getActivity(), getString(R.string.configuration_saving_toast), Toast.LENGTH_SHORT).show();
                    break;
                }
                // The AP SSID switches write into the shared ACCESS_POINT copy. Radio-specific API
                // types are used only for WDS AP and station SSIDs.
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

                // Without a copy the device has no such SSID, so the switch is flipped back.
                if (!checkSsidConfig(apiType, ssid))
                {
                    ((ToggleButton) view).toggle();
                    break;
                }

                boolean isOn = ((ToggleButton) view).isChecked();
                // Stores the new enable state and collapses or expands the details to match.
                object = ssidConfigs.get(apiType).get(ssid);
                if (object!=null)
                    ((WifiConfig)object).enable = isOn;
                // Only the view changes here. validateSsidConfig later also disables an enabled
                // SSID that has no usable band.
                expandedSSIDView(isOn, linearLayout, line);
                DeviceDashboard_config.setDeviceDashboardMode();
                break;

            case R.id.switch_ssid1_wds_ap:
            case R.id.switch_ssid2_wds_ap:
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    ((ToggleButton) view).toggle();
                    Toast.makeText(getActivity(), getString(R.string.configuration_saving_toast), Toast.LENGTH_SHORT).show();
                    break;
                }
                // The WDS AP switches use the API type of the radio currently running WDS_AP.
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
                // The isolation switches only store the new state through setVlanIDLayout, which
                // also shows or hides the VLAN ID row.
                ssid = (view.getId() == R.id.switch_vlan_isolation1) ? "1" : "2";
                apiType = GsonRules.OpModeApiType.ACCESS_POINT;
                if (!checkSsidConfig(apiType, ssid))
                {
                    ((ToggleButton) view).toggle();
                    return;
                }
                // setVlanIDLayout reads the switch, which has already flipped.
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
                // The EnJet SSID always uses the ENJET_ON type with SSID "1".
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
                // Each p2p switch maps to its radio.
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
                    // A tap on any of an SSID's three band boxes reads all three and rewrites
                    // enable_bands as a whole.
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

                    // Without the SSID copy the tapped box is flipped back.
                    if (!checkSsidConfig(GsonRules.OpModeApiType.ACCESS_POINT, ssid))
                    {
                        ((CompoundButton) view).toggle();
                        return;
                    }

                    object = ssidConfigs.get(GsonRules.OpModeApiType.ACCESS_POINT).get(ssid);
                    if (object!=null)
                    {
                        WifiConfig wifiConfig = ((WifiConfig) object);
                        // Disabled boxes are read as they are here. validateSsidConfig ignores
                        // disabled boxes when it rebuilds enable_bands at save time.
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
                // The guest network state is stored in a GuestNetworkConfig on the SSID copy.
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
                    // The guest block is created on first use.
                    if (wifiConfig.guest_network == null)
                        wifiConfig.guest_network = new GuestNetworkConfig();
                    wifiConfig.guest_network.enable = isEnable;
                }
                // Guest network on forces VLAN isolation off for the same SSID and locks its
                // switch.
                updateVlanIsolation(ssid);
                DeviceDashboard_config.setDeviceDashboardMode();
                break;

            case R.id.switch_green_mode:
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    ((ToggleButton) view).toggle();
                    Toast.makeText(getActivity(), getString(R.string.configuration_saving_toast), Toast.LENGTH_SHORT).show();
                    break;
                }
                // Green mode changes the channel list, so it waits for any pending request.
                if (channel_lock)
                {
                    ((ToggleButton) view).toggle();
                    Toast.makeText(getActivity(), getString(R.string.channel_loading_toast), Toast.LENGTH_SHORT).show();
                }
                else if (checkWifiRadioConfig(null)){
                    // The old value becomes the rollback baseline before the new one is taken.
                    // Green mode is written into every radio's copy.
                    greenMode0 = greenMode;
                    greenMode = ((ToggleButton) view).isChecked();

                    // Every radio gets the same green flag.
                    for (Map.Entry<GsonRules.WifiRadioType, WifiRadioConfig> e : wifiRadioConfigMap.entrySet()) {
                        e.getValue().green_mode = greenMode;
                    }
                    DeviceDashboard_config.setDeviceDashboardMode();

                    String country_tag = (String) view.getTag();
                    setGreenModeSwitchView(greenMode);
                    // A new channel list is requested for the country in the label. It is not
                    // initial, so HT and channel labels are re-checked when it arrives.
                    // setGreenModeSwitchView has already switched the power labels.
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
                // Picks the tapped radio and its new switch state.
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
                    // The loop stops at the first radio without a copy. That skips the
                    // spanning-tree update and setDeviceDashboardMode for this tap.
                    if (!checkWifiRadioConfig(radio))
                        return;
                    // Other radios are judged by their edited enjet_enable, not by their switch.
                    boolean enjetEnable = wifiRadioConfigMap.get(radio).enjet_enable==null ? false : wifiRadioConfigMap.get(radio).enjet_enable;
                    if (radio != curRadioType)
                    {
                        if (enjetEnable) {
                            switch (radio) {
                                case RADIO_24G:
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

                            // EnJet is turned off on every other radio, so at most one radio has
                            // it on.
                            wifiRadioConfigMap.get(radio).enjet_enable = false;
                            // Redisplaying the radio swaps its SSID section between EnJet and the
                            // normal SSIDs.
                            displayOpmode(radio, opmodeMap.get(radio));
                        }
                    }
                    else
                    {
                        // The tapped radio's flag follows its switch, and its display is
                        // refreshed.
                        wifiRadioConfigMap.get(curRadioType).enjet_enable = isOnEnjet;
                        displayOpmode(curRadioType, opmodeMap.get(curRadioType));
                    }
                }
                // The host is asked for spanning tree on while any radio still has EnJet on.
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
                        // is_11ax_disable is the inverse of the switch, matching how setWifiRadio
                        // set it.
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

                // The value is stored only when the radio's copy exists. The switch stays as
                // tapped either way.
                if (!checkWifiRadioConfig(curRadioType_11ax))
                    return;
                wifiRadioConfigMap.get(curRadioType_11ax).is_11ax_disable = is11ax_disable;
                DeviceDashboard_config.setDeviceDashboardMode();
                break;

            default:
                break;
        }
    }
    /**
     * Clears the flag that lets getSsidConfigPatch send an unchanged station config in full.
     */
    public void resetExtenderFlag() {
        extender_edited = false;
    }

    /**
     * Static entry point for activity results passed on by the host, working through mThis. An AP
     * connection result fills the station SSID copy and its fields. Band steering and traffic
     * shaping results replace the matching block of the AP SSID chosen in onClick.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Results that arrive while no instance exists are dropped.
        if (mThis == null) return;
        switch (requestCode)
        {
            case DeviceDashboardActivity.RESULT_CONFIG_APCONNECT:
                Activity parent_activity = mThis.getActivity();
                // The keyboard is hidden whether the connection screen returned OK or not.
                if (resultCode == Activity.RESULT_OK)
                {
                    OpModeApiType opModeApiType = null;
                    // The first station-like radio in opmodeMap decides the API type. Without one,
                    // the result cannot be stored.
                    for(Map.Entry<WifiRadioType, OpMode> el : mThis.opmodeMap.entrySet()) {
                        if(el.getValue() == OpMode.WDS_STA || el.getValue() == OpMode.STA || el.getValue() == OpMode.STA_AP || el.getValue() == OpMode.P2P_STA_AP) {
                            opModeApiType = NVMUtils.transferToOpModeApiType(el.getValue(), el.getKey(), false);
                            break;
                        }
                    }
                    if (opModeApiType == null) {
                        Log.e("Config-Wireless", "fail to config SSID in non-sta mode!");
                        return;
                    }

                    boolean s_is_ap_mode = false;
                    // When the API type's tag equals the STA_AP or P2P_STA_AP tag, the result
                    // carries a full StaModeConfig under "config". Otherwise it carries plain
                    // extras.
                    if(OpMode.STA_AP.getTag().equals(opModeApiType.getTag()) || OpMode.P2P_STA_AP.getTag().equals(opModeApiType.getTag()) ) {
                        s_is_ap_mode = true;
                    }

                    String authType = null, name = null, passKey = null;
                    EncryptType2 encType = null;
                    StaModeConfig.WepConfig wep = null;
                    Boolean s_prebssid_enable = null;
                    String s_bssid = null;
                    Boolean s_change_erp_ssid_enable = null;
                    String s_change_erp_ssid_rp = null, s_change_erp_ssid_auth = null, s_change_erp_ssid_enc = null, s_change_erp_ssid_pass = null;
                    Bundle bundle = intent.getExtras();
                    // The SSID id defaults to "-1", the station slot.
                    String ssid = bundle.getString("ssid", "-1");
                    // The station copy has to exist, or there is nothing to write into.
                    if (!mThis.checkSsidConfig(opModeApiType, ssid)) {
                        return;
                    }
                    // Every value from the returned config is pulled into locals first and applied
                    // to the edited copy below.
                    if(s_is_ap_mode)   {
                        StaModeConfig config = (StaModeConfig) bundle.get("config");
                        name = config.ssid_name;
                        if(config.wpa != null) {
                            passKey = config.wpa.passphrase;    /*password*/
                            authType = config.wpa.auth_type;
                        }
                        encType = (EncryptType2) RestEnum.fromTag(EncryptType2.class, config.encryption); /*encryption*/
                        wep = config.wep;
                        s_prebssid_enable = config.prebssid_enable;
                        s_bssid = config.bssid;

                        if(config.change_erp_ssid != null) {
                            s_change_erp_ssid_enable = config.change_erp_ssid.enable;
                            s_change_erp_ssid_rp = config.change_erp_ssid.rp_ssid_name;
                            s_change_erp_ssid_auth = config.change_erp_ssid.auth_type;
                            s_change_erp_ssid_pass = config.change_erp_ssid.passphrase;
                            s_change_erp_ssid_enc = config.change_erp_ssid.encryption;
                        }
                    }
                    else {
                        // The plain screen returns only an encryption on/off flag, which maps to
                        // WPA2_PSK or DISABLED.
                        encType = bundle.getBoolean("encryption", false) ? EncryptType2.WPA2_PSK : EncryptType2.DISABLED;
                        name = bundle.getString("ssid_name", "");
                        passKey = bundle.getString("passphrase", "");
                        authType = bundle.getString("auth_type", "");
                    }
                    // The returned auth type becomes staAuthType. An unknown tag gives null, which
                    // readers treat as AES.
                    mThis.staAuthType = (AuthType2) RestEnum.fromTag(AuthType2.class, authType);
                    mThis.edittext_wifi_ssid_sta.setText(name);
                    mThis.edittext_wifi_passphrase_sta.setText(passKey);

                    // The field texts above are set while unfocused, and the copy is updated
                    // directly here.
                    StaModeConfig config = (StaModeConfig)mThis.ssidConfigs.get(opModeApiType).get(ssid);
                    if(config != null)  {
                        config.ssid_name = name;
                        config.encryption = encType.getTag();
                        // WPA settings are written for every encryption other than DISABLED and
                        // WEP. A missing wpa block is created with AES first.
                        if(encType != EncryptType2.DISABLED && encType != EncryptType2.WEP) {
                            if(config.wpa == null) {
                                config.wpa = new StaModeConfig.PskSimpleConfig(AuthType2.AES, null);
                            }
                            config.wpa.passphrase = passKey;
                            config.wpa.auth_type = authType;
                        }
                        if(s_is_ap_mode) {
                            // bssid is replaced only when prebssid is enabled. Otherwise the copy
                            // keeps whatever bssid it had.
                            if(s_prebssid_enable != null) {
                                config.prebssid_enable = s_prebssid_enable;
                                if(s_prebssid_enable) { config.bssid = s_bssid; }
                            }

                            // WEP keys are copied into a new WepConfig rather than shared with the
                            // result.
                            if(encType == EncryptType2.WEP && wep != null)
                                config.wep = new StaModeConfig.WepConfig(wep);

                            // The ERP settings apply only to devices where isEnHero5 holds.
                            if(mThis.isEnHero5()) {
                                if(config.change_erp_ssid == null) {
                                    config.change_erp_ssid = new StaModeConfig.ErpConfig();
                                }

                                // When ERP is enabled every field is copied. Otherwise only the
                                // enable flag is taken, which may be null.
                                if(s_change_erp_ssid_enable != null && s_change_erp_ssid_enable) {
                                    config.change_erp_ssid.enable = true;
                                    config.change_erp_ssid.rp_ssid_name = s_change_erp_ssid_rp;
                                    config.change_erp_ssid.auth_type = s_change_erp_ssid_auth;
                                    config.change_erp_ssid.passphrase = s_change_erp_ssid_pass;
                                    config.change_erp_ssid.encryption = s_change_erp_ssid_enc;
                                } else {
                                    config.change_erp_ssid.enable = s_change_erp_ssid_enable;
                                }

                                // With more than one radio in opmodeMap, AP SSID 1 loses its name
                                // and security in the copy, and its fields show the station's
                                // values. The fields are unfocused, so the watchers store nothing.
                                if(Tab_DeviceDashboard_config_Wireless.getCurrentOpMode().size() > 1) {
                                    OpModeApiType rpModeApiType = OpModeApiType.ACCESS_POINT;
                                    if (mThis.checkSsidConfig(rpModeApiType, "1")) {
                                        ((WifiConfig) mThis.ssidConfigs.get(rpModeApiType).get("1")).ssid_name = null;
                                        ((WifiConfig)mThis.ssidConfigs.get(rpModeApiType).get("1")).wireless_security = null;
                                    }

                                    // updateSecurity recolours the label and sets the passphrase
                                    // row for the new encryption.
                                    mThis.edittext_ssid1.setText(name);
                                    mThis.textview_wifi_security1.setText(encType.getDisplayTag(mThis.getContext()));
                                    mThis.edittext_password1.setText(passKey);
                                    mThis.updateSecurity(OpMode.ACCESS_POINT, encType.getTag(), "1", false);
                                }
                            }

                            // extender_edited is set only when the dialog is confirmed.
                            NVMUtils.showAlertDialog(parent_activity, parent_activity.getString(R.string.AlertHintTitle), parent_activity.getString(R.string.ApplyHintMessage), false, (dialog, which) -> {
                                mThis.extender_edited = true;
                            });
                        }
                    }
                    // The station label and passphrase row follow the returned encryption.
                    mThis.updateSecurity2(encType.getTag(), ssid);

                    DeviceDashboard_config.setDeviceDashboardMode();
                }
                NVMUtils.hideKeyboard(parent_activity);
                break;
            case DeviceDashboardActivity.RESULT_CODE_CONFIG_CONFIG_BAND_STEERING:
            case DeviceDashboardActivity.RESULT_CODE_CONFIG_CONFIG_TRAFFIC_SHAPING: {
                // The edited block goes into the AP SSID's edited config; DeviceDashboard_config sends it at save.
                if (resultCode != Activity.RESULT_OK || !mThis.checkSsidConfig(OpModeApiType.ACCESS_POINT, mThis.ssidSettingId)) break;
                // ssidSettingId is the SSID whose screen onClick opened, and the returned block
                // replaces the copy's block.
                WifiConfig ap = (WifiConfig) mThis.ssidConfigs.get(OpModeApiType.ACCESS_POINT).get(mThis.ssidSettingId);
                // The request code decides whether the result is band steering or traffic shaping.
                if (requestCode == DeviceDashboardActivity.RESULT_CODE_CONFIG_CONFIG_BAND_STEERING)
                    ap.band_steering = (connect.gson.BandSteeringConfig) intent.getSerializableExtra("config");
                else
                    ap.traffic_shaping = (connect.gson.TrafficShaping) intent.getSerializableExtra("config");
                DeviceDashboard_config.setDeviceDashboardMode();
                break;
            }
        }
    }

    /**
     * Decides the extender-only handling from the product name through NVMUtils.showExtenderMode.
     */
    private boolean isEnHero5() {
        String modelName = DeviceDashboardActivity.getProductName();
        return NVMUtils.showExtenderMode(modelName);
    }


    /**
     * Opens the AP connection screen for the first station-like radio. STA_AP and P2P_STA_AP use
     * DeviceDashboard_Wireless_APConnection_Activity with the edited StaModeConfig. STA and
     * WDS_STA use DeviceDashboard_config_Wireless_APConnection with the current field texts.
     * Returns false in mode 2, when no radio runs a station-like mode, or when the copy cannot be
     * made.
     */
    private boolean gotoAPConnection(String ssid)
    {
        // The focus listeners also call this, so in mode 2 focusing a station field only shows the
        // toast.
        if(DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
            Toast.makeText(getActivity(), getString(R.string.configuration_saving_toast), Toast.LENGTH_SHORT).show();
            return false;
        }

        WifiRadioType radioType = null;
        OpMode sta_opmode = null;
        // The search goes through mThis rather than this.
        for(Map.Entry<WifiRadioType, OpMode> el : mThis.opmodeMap.entrySet()) {
            if (el.getValue() == OpMode.WDS_STA || el.getValue() == OpMode.STA ||
                el.getValue() == OpMode.STA_AP || el.getValue() == OpMode.P2P_STA_AP) {
                sta_opmode = el.getValue();
                radioType = el.getKey();
                break;
            }
        }

        Intent ap_conn_intent = new Intent();
        Bundle bd = new Bundle();
        // STA_AP and P2P_STA_AP get a radio-specific API type, chosen here from the radio.
        if (OpMode.STA_AP == sta_opmode || OpMode.P2P_STA_AP == sta_opmode) {
            ap_conn_intent.setClass(getActivity(), DeviceDashboard_Wireless_APConnection_Activity.class);
            OpModeApiType opModeApiType = null;
            switch (radioType)
            {
                case RADIO_24G:
                    opModeApiType = OpMode.STA_AP == sta_opmode ? OpModeApiType.STA_AP_24g : OpModeApiType.P2P_STA_AP_24g;
                    break;
                case RADIO_5G2:
                    opModeApiType = OpMode.STA_AP == sta_opmode ? OpModeApiType.STA_AP_5g2 : OpModeApiType.P2P_STA_AP_5g2;
                    break;
                case RADIO_5G:
                    opModeApiType = OpMode.STA_AP == sta_opmode ? OpModeApiType.STA_AP_5g : OpModeApiType.P2P_STA_AP_5g;
                    break;
            }

            // The "-1" slot holds the station config.
            if(!this.checkSsidConfig(opModeApiType, "-1")) {
                return false;
            }
            if(ssidConfigs.get(opModeApiType).get("-1") instanceof StaModeConfig) {
                StaModeConfig config = (StaModeConfig)ssidConfigs.get(opModeApiType).get("-1");
                if(config != null) {
                    ap_conn_intent.putExtra("isP2p", OpMode.P2P_STA_AP == sta_opmode);
                    ap_conn_intent.putExtra("config", config);
                    // Repeater-capable devices get extender or repeater mode depending on
                    // isShowExtender; all others get regular mode.
                    ap_conn_intent.putExtra("mode", DeviceDashboardActivity.supportRepeater()? (DeviceDashboardActivity.isShowExtender() ? APConnectionMode.EXTENDER_MODE.getTag() : APConnectionMode.REPEATER_MODE.getTag()) : APConnectionMode.REGULAR_MODE.getTag());
                    bd.putString("radioType", radioType!=null ? radioType.getTag() : null);
                }
            }
        }
        else if(OpMode.STA == sta_opmode || OpMode.WDS_STA == sta_opmode){
            // The plain screen gets the values from the visible fields, not from the edited copy.
            ap_conn_intent.setClass(getActivity(), DeviceDashboard_config_Wireless_APConnection.class);
            // Any label other than the DISABLED display text counts as encrypted.
            bd.putBoolean("encryption", !textview_wifi_security_sta.getText().toString().equals(EncryptType2.DISABLED.getDisplayTag(getActivity())));
            bd.putString("ssid_name", edittext_wifi_ssid_sta.getText().toString());
            bd.putString("passphrase", edittext_wifi_passphrase_sta.getText().toString());
            bd.putString("radioType", radioType!=null ? radioType.getTag() : null);
            // WDS_STA always gets AES. Other modes get staAuthType, or AES when it is null.
            bd.putString("auth_type", (staAuthType != null && OpMode.WDS_STA != sta_opmode?staAuthType:AuthType2.AES).getTag());
        }
        else {
            return false;
        }
        // The op mode and SSID id go back to handleActivityResult inside the result bundle.
        bd.putString("opmode", sta_opmode.getTag());
        bd.putString("ssid",  ssid);
        bd.putString("macAddress", DeviceDashboardActivity.getDeviceMac());
        ap_conn_intent.putExtras(bd);
        // Started on the host activity with RESULT_CONFIG_APCONNECT, which handleActivityResult
        // handles.
        this.getActivity().startActivityForResult(ap_conn_intent, DeviceDashboardActivity.RESULT_CONFIG_APCONNECT);

        return true;
    }

    /**
     * Enables or disables one peer slot in the edited link config. The WDS AP radio is preferred,
     * with the WDS bridge radio as fallback. The switch is flipped back in mode 2 or when no link
     * config can be found.
     */
    private void switchWdsLinkMacEnable(ToggleButton switch_view, int index, EditText ed_text)
    {
        if(DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
            switch_view.toggle();
            Toast.makeText(getActivity(), getString(R.string.configuration_saving_toast), Toast.LENGTH_SHORT).show();
            return;
        }

        // The same WDS AP then bridge fallback as the passphrase watcher and the security picker.
        WifiRadioType radioType = getOpmodeRadioType(OpMode.WDS_AP);
        boolean is_bridge = false;
        if(radioType == null) {
            radioType = getOpmodeRadioType(OpMode.WDS_BRIDGE);
            is_bridge = (radioType != null);
        }
        WdsLinkMode mode = NVMUtils.getWdsLinkMode(is_bridge ? OpMode.WDS_BRIDGE : OpMode.WDS_AP, radioType);
        if(mode == null || !checkWdsLinkConfig(mode)) {
            switch_view.toggle();
            return;
        }

        boolean is_checked = switch_view.isChecked();
        WdsLinkConfig config = wdsConfigMap.get(mode);
        if(config != null) {
            // A missing or empty peer array is replaced by four empty slots.
            if(config.nawds == null || config.nawds.length == 0) {
                config.nawds = new WdsLinkConfig.WdsLinkNode[4];
            }
            if(config.nawds[index] == null) {
                config.nawds[index] = new WdsLinkConfig.WdsLinkNode();
            }
            // Only the enable flag changes here. The MAC is written by the text watcher or at
            // validation.
            config.nawds[index].enable = is_checked;
            setWdsLinkMacView(ed_text, is_checked);
            // The HT rule is re-applied, since the number of enabled peers decides whether 2.4G
            // must use HT40.
            setDefaultWdsLinkHTMode(mode);
            DeviceDashboard_config.setDeviceDashboardMode();
        }
    }

    /**
     * A disabled peer field cannot be edited and is shown in the secondary colour. An enabled one
     * is blue.
     */
    private void setWdsLinkMacView(EditText ed_text, boolean enable) {
        ed_text.setEnabled(enable);
        ed_text.setTextColor(getResources().getColor(enable ? R.color.btn_color_blue:R.color.textColorSecondary));
    }

    /**
     * Formats a typed MAC and stores it at the given peer slot of the edited link config. Only
     * focused fields are handled, so setText from loading leaves values as they arrived.
     */
    private void editTextWdsLinkMacChanged(int index, EditText ed_text, boolean is_del)
    {
        if(ed_text.isFocused()) {
            String tempMac = ed_text.getText().toString();
            // A delete over a colon removes one more character; see the watcher above.
            if(is_del && !tempMac.isEmpty()) {
                tempMac = tempMac.substring(0, tempMac.length()-1);
                ed_text.setText(tempMac);
            }
            else {
                // Keep at most 12 hex digits and insert a colon after every pair
                String newMac = tempMac.replace(":", "").toUpperCase();
                if(newMac.length() > 12) {
                    newMac = newMac.substring(0, 12);
                }
                char[] charsmac = newMac.toCharArray();
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < charsmac.length; i++) {
                    sb.append(charsmac[i]);
                    // The i != 11 test keeps a colon off the end. Example: "aabbccddeeff" becomes
                    // "AA:BB:CC:DD:EE:FF", "aab" becomes "AA:B", and a 13th character is cut off.
                    if ((i + 1) % 2 == 0 && i != 11)
                        sb.append(":");
                }
                newMac = sb.toString();
                // setText only runs when the text changes, so the cursor is not moved needlessly.
                // The watcher is detached during the call.
                if(!tempMac.equals(newMac)) {
                    ed_text.setText(newMac);
                }
            }
            // The cursor goes back to the end after a rewrite.
            ed_text.setSelection(ed_text.getText().length());

            // In mode 2 the text is still reformatted but not stored.
            if(DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                Toast.makeText(getActivity(), getString(R.string.configuration_saving_toast), Toast.LENGTH_SHORT).show();
                return;
            }

            // The same WDS AP then bridge choice as switchWdsLinkMacEnable.
            WifiRadioType radioType = getOpmodeRadioType(OpMode.WDS_AP);
            boolean is_bridge = false;
            if(radioType == null) {
                radioType = getOpmodeRadioType(OpMode.WDS_BRIDGE);
                is_bridge = (radioType != null);
            }
            WdsLinkMode mode = NVMUtils.getWdsLinkMode(is_bridge ? OpMode.WDS_BRIDGE : OpMode.WDS_AP, radioType);
            if(mode == null || !checkWdsLinkConfig(mode)) {
                return;
            }
            WdsLinkConfig config = wdsConfigMap.get(mode);
            if(config != null) {
                if(config.nawds == null || config.nawds.length == 0) {
                    config.nawds = new WdsLinkConfig.WdsLinkNode[4];
                }
                if(config.nawds[index] == null) {
                    config.nawds[index] = new WdsLinkConfig.WdsLinkNode();
                }
                // The formatted text is stored as typed, and checkMacAddresRule later uppercases
                // it again at save.
                config.nawds[index].dev_mac_addr = ed_text.getText().toString();
                DeviceDashboard_config.setDeviceDashboardMode();
            }
        }
    }

    /**
     * mThis points at the instance created last, which the static getters and handleActivityResult
     * use.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mThis = this;
    }

    @Override
    public void onDestroy()
    {
        // mThis is cleared only if it still points here, so a newer instance keeps its handle. Any
        // outstanding channel-list request is cancelled as well.
        if(mThis == this)
        {
            mThis = null;

            // getInstance() without a MAC may return null, which is checked.
            HttpConnector conn = HttpConnector.getInstance();
            if(conn != null)
            {
                conn.cancelChannelListRequest();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard when the tab pauses.
        Activity parent_activity = this.getActivity();
        NVMUtils.hideKeyboard(parent_activity);
    }

    /**
     * Offers the security types the device supports: EncryptType2 for station modes and
     * EncryptType for AP modes, filtered through NVMUtils.isSupportSecurityType. On a pick, in
     * mode 2 it only shows the toast. Otherwise it writes the tag into the edited copy and updates
     * the label and passphrase row.
     */
    private void showSecurityPicker(OpMode opMode, boolean isEnjetOn, TextView tv_security, String ssid) {
        // The station-like modes decide which enum and which write path are used.
        boolean is_sta_mode = opMode == STA || opMode == WDS_STA || opMode == STA_AP || opMode == P2P_STA_AP;
        // The API type is worked out once, when the picker opens.
        OpModeApiType opModeApiType = NVMUtils.transferToOpModeApiType(opMode, getOpmodeRadioType(opMode), isEnjetOn);
        if (is_sta_mode) {
            List<EncryptType2> encs = (List) RestEnum.getTags(EncryptType2.class, true);
            List<EncryptType2> encs_remain = new ArrayList<>();
            for (EncryptType2 enc : encs) {
                // The picker index points into this filtered list, so the pick must be read from
                // encs_remain and not from the full tag list.
                if (NVMUtils.isSupportSecurityType(enc, supportWpa3)) {
                    encs_remain.add(enc);
                }
            }
            // The current label text tells the picker which entry to preselect.
            NVMUtils.showEnumListPicker(getActivity(), encs_remain, tv_security.getText().toString(), supportWpa3, v -> {

                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    Toast.makeText(getActivity(), getString(R.string.configuration_saving_toast), Toast.LENGTH_SHORT).show();
                    return;
                }
                // A missing copy drops the choice without a message.
                if (!checkSsidConfig(opModeApiType, ssid)) return;
                NumberPicker numberPicker = (NumberPicker) v;
                // Example: without WPA3 support a WPA3 entry is filtered out, so index 2 may name
                // a different type in the full enum than in this list.
                EncryptType2 encryptType2 = encs_remain.get(numberPicker.getValue());
                Object ssidConfig = ssidConfigs.get(opModeApiType).get(ssid);
                // A station copy only gets its encryption here. validateStaConfig fills the
                // passphrase and auth type at save.
                switch (opMode) {
                    case WDS_STA:
                    case STA:
                    case STA_AP:
                    case P2P_STA_AP:
                        ((StaModeConfig) ssidConfig).encryption = encryptType2.getTag();
                        // A station pick for any other op mode only shows the "Not support" toast.
                        updateSecurity2(encryptType2.getTag(), ssid);
                        DeviceDashboard_config.setDeviceDashboardMode();
                        break;
                    default:
                        Toast.makeText(getActivity(), "Not support this op mode", Toast.LENGTH_LONG).show();
                }
            });
        } else {
            List<EncryptType> encs = (List) RestEnum.getTags(EncryptType.class, true);
            List<EncryptType> encs_remain = new ArrayList<>();
            for (EncryptType enc : encs) {
                if (NVMUtils.isSupportSecurityType(enc, supportWpa3)) {
                    encs_remain.add(enc);
                }
            }
            NVMUtils.showEnumListPicker(getActivity(), encs_remain, tv_security.getText().toString(), supportWpa3, v -> {
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    Toast.makeText(getActivity(), getString(R.string.configuration_saving_toast), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!checkSsidConfig(opModeApiType, ssid)) return;
                NumberPicker numberPicker = (NumberPicker) v;
                EncryptType encryptType = encs_remain.get(numberPicker.getValue());
                Object ssidConfig = ssidConfigs.get(opModeApiType).get(ssid);
                switch (opMode) {
                    case ACCESS_POINT:
                    case WDS_AP:
                        if (ssidConfig != null) {
                            WifiConfig ac_wifi_config = (WifiConfig) ssidConfig;
                            // A missing security block is created with AES auth before the
                            // encryption is set.
                            if(ac_wifi_config.wireless_security == null){
                                ac_wifi_config.wireless_security = new WifiSecurityConfig();
                                ac_wifi_config.wireless_security.auth_type = AuthType.AES.getTag();
                            }
                            ac_wifi_config.wireless_security.encryption = encryptType.getTag();
                        }
                        // Only the label and passphrase row change. The passphrase text stays as
                        // it was.
                        updateSecurity(opMode, encryptType.getTag(), ssid, isEnjetOn);
                        DeviceDashboard_config.setDeviceDashboardMode();
                        break;
                    default:
                        Toast.makeText(getActivity(), "Not support this op mode", Toast.LENGTH_LONG).show();
                }
            });
        }

    }

    private void showWdsLinkSecurityPicker(TextView textView) {
        // Every link security type is offered, without filtering.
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
            WdsLinkMode opMode = NVMUtils.getWdsLinkMode(wdslink_opmode, wdslink_radio);
            if (opMode == null) return;
            if (!checkWdsLinkConfig(opMode)) return;
            // Same WDS AP then bridge fallback as the other link editors. A missing link config
            // drops the choice.
            WDSLinkSecurityType security = encs.get(numberPicker.getValue());
            WdsLinkConfig linkConfig = wdsConfigMap.get(opMode);
            if (linkConfig == null) return;
            // The config and the label both change. validateWdsLinkConfig later checks that they
            // still match.
            linkConfig.security = security.getTag();
            updateWdsLinkSecurity(security.getTag());
            DeviceDashboard_config.setDeviceDashboardMode();

        });

    }

    /**
     * Builds the op-mode choices from the capability flags. When the radio shows Access Point and
     * opmodeMap has more than one radio, any of which is not ACCESS_POINT, only ACCESS_POINT is
     * offered.
     */
    private void showOpmodePicker(WifiRadioType radioType, TextView target_opmode_text) {
        final ArrayList<OpMode> opmodes = new ArrayList<>();
        // show_ap compares display text, so it depends on the label's current wording.
        boolean show_ap = OpMode.ACCESS_POINT.getDisplayTag(getActivity()).equals(target_opmode_text.getText().toString());
        int ap_count = 0;
        if (show_ap) {
            for (OpMode opmode : opmodeMap.values()) {
                // Despite its name, ap_count counts the radios whose mode is not ACCESS_POINT.
                if (opmode != ACCESS_POINT) ap_count++;
            }
        }
        // Example: 2.4G in ACCESS_POINT and 5G in WDS_AP; opening the 2.4G picker gives ap_count 1
        // and size 2, so only ACCESS_POINT is listed.
        boolean disable_wds_settings = opmodeMap.size() > 1 && ap_count > 0;

        // A list with no modes at all means no picker is shown.
        if (hasAP) opmodes.add(ACCESS_POINT);
        if (hasWDS_AP && !disable_wds_settings) opmodes.add(WDS_AP);
        if (hasWDS_STA && !disable_wds_settings) opmodes.add(WDS_STA);
        if (hasSTA && !disable_wds_settings) opmodes.add(STA);
        if (hasSTA_AP && !disable_wds_settings) opmodes.add(STA_AP);
        if (hasWDS_STA_AP && !disable_wds_settings) opmodes.add(P2P_STA_AP);
        if (hasWDS_bridge && !disable_wds_settings) opmodes.add(WDS_BRIDGE);
        if (opmodes.isEmpty()) return;
        NVMUtils.showEnumListPicker(getActivity(), opmodes, target_opmode_text.getText().toString(), support_wds_setting, DeviceDashboardActivity.isShowExtender(), true, view -> {
            int saveing_mode = DeviceDashboardActivity.getDeviceDashboardMode();
            if (saveing_mode == 2) {
                Toast.makeText(getActivity(), getString(R.string.configuration_saving_toast), Toast.LENGTH_SHORT).show();
                return;
            }
            NumberPicker numberPicker = (NumberPicker) view;
            OpMode opMode = opmodes.get(numberPicker.getValue());
            // switchOpmode returns false for an unchanged mode, or when the new mode's SSID data
            // is not loaded. Nothing is written then.
            boolean isChange = switchOpmode(radioType, opMode);
            if (!isChange) return;
            // The config is checked after the display has already switched, so a radio without a
            // copy shows the new mode but keeps the old config.
            if (!checkWifiRadioConfig(radioType)) return;
            WifiRadioConfig wifiRadioConfig = wifiRadioConfigMap.get(radioType);
            // The copy gets the p2p-converted tag, while opmodeMap and the label keep the folded
            // mode.
            OpMode p2pOpMode = convertOpModeToP2pTag(radioType, opMode);
            wifiRadioConfig.opmode = p2pOpMode.getTag();
            DeviceDashboard_config.setDeviceDashboardMode();
            // The label is updated last, after the copy was written.
            setOpmodeTextView(target_opmode_text, opMode);
        });
    }

    /**
     * With WDS support, WDS_AP is shown as ACCESS_POINT and WDS_STA as STA, and the p2p switch
     * carries the WDS part. Without WDS support the mode passes through.
     */
    private OpMode convertP2pOpMode(OpMode opMode) {
        if (support_wds_setting) {
            if (opMode == WDS_AP) opMode = ACCESS_POINT;
            else if (opMode == WDS_STA) opMode = STA;
        }
        return opMode;
    }

    /**
     * Turns a folded mode back into the mode to send, using the radio's p2p switch and
     * NVMUtils.convertP2pOpMode. Without WDS support the mode passes through.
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
        // An unmatched radio type leaves isOn false.
        return NVMUtils.convertP2pOpMode(opMode, isOn);
    }

    private void setOpmodeTextView(TextView target_opmode_text, OpMode opMode) {
        String msg = "--";
        if (opMode != null) {
            // A null mode shows "--".
            msg = opMode.getDisplayTag(getContext(), support_wds_setting, true, DeviceDashboardActivity.isShowExtender());
        }
        target_opmode_text.setText(msg);
    }

    /**
     * Offers distances 0 to 30, so the picker index equals the value. The pick is written into
     * every radio's copy.
     */
    private void showDistancePicker(TextView distance_text) {
        final ArrayList<Integer> dis_binding = new ArrayList<>();
        // 31 entries, 0 through 30.
        for (int i = 0; i <= 30; i++) {
            dis_binding.add(i);
        }
        NVMUtils.showRangePicker(getActivity(), dis_binding, distance, value -> dis_binding.get(value).toString(), view -> {
            int mode = DeviceDashboardActivity.getDeviceDashboardMode();
            if (mode == 2) {
                Toast.makeText(getActivity(), getString(R.string.configuration_saving_toast), Toast.LENGTH_SHORT).show();
                return;
            }
            // Distance is shared, so all radio copies have to exist.
            if (!checkWifiRadioConfig(null)) return;
            NumberPicker numberPicker = (NumberPicker) view;
            Integer val = dis_binding.get(numberPicker.getValue());
            distance = val.toString();
            distance_text.setText(distance + " " + distance_km);
            // Every radio gets the same distance. validateRadioConfig stores it only for outdoor
            // devices.
            Set<Map.Entry<WifiRadioType, WifiRadioConfig>> entries = wifiRadioConfigMap.entrySet();
            for (Map.Entry<WifiRadioType, WifiRadioConfig> entry : entries) {
                WifiRadioConfig wifiRadioConfig = entry.getValue();
                wifiRadioConfig.distance = val;
            }

            DeviceDashboard_config.setDeviceDashboardMode();
        });

    }

    /**
     * Offers AP time slots [0, 2, 3, 4, 5, 6, 7], with index 0 shown as Auto. Example: index 3
     * means slot 4.
     */
    private void showTimeslotPicker(WifiRadioType radio, TextView textView) {
        String auto_msg = getString(R.string.Auto);
        final ArrayList<Integer> timeslot_binding = new ArrayList<>();
        // 0 stands for Auto, and slots 2 through 7 follow.
        timeslot_binding.add(0);
        for (int i = 2; i <= 7; i++) {
            timeslot_binding.add(i);
        }
        // The label function receives the picker index, so only index 0 shows Auto.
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
            // Index 0 stores 0 and shows Auto.
            if (radioIndex == 0) {
                textView.setText(auto_msg);
            } else {
                timeslot = timeslot_binding.get(radioIndex);
                textView.setText("" + timeslot);
            }
            WifiRadioConfig wifiRadioConfig = wifiRadioConfigMap.get(radio);
            // The slot is stored only when the copy has an AP role. The label changes regardless,
            // and validateRadioConfig later reads the label.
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
            if (!checkWifiRadioConfig(radio)) return;
            NumberPicker numberPicker = (NumberPicker) view;
            StaPriority priority = priorities.get(numberPicker.getValue());
            textView.setText(priority.getDisplayTag(getActivity()));
            WifiRadioConfig wifiRadioConfig = wifiRadioConfigMap.get(radio);
            // A missing Station role only skips the write, while the text and dashboard mode still change.
            if (wifiRadioConfig != null) {
                if (wifiRadioConfig.enjet != null && wifiRadioConfig.enjet.Station_role != null) {
                    wifiRadioConfig.enjet.Station_role.priority = priority.getTag();
                }
            }
            DeviceDashboard_config.setDeviceDashboardMode();
        });
    }

    private ArrayList<Integer> getChannelList(WifiRadioType radioType, ChannelHtMode htMode) {
        // A radio without a received list gives a toast and null.
        ChannelListInfo channelListInfo = channelHTMap.get(radioType);
        if (channelListInfo == null) {
            Toast.makeText(getActivity(), getString(R.string.channel_empty_toast), Toast.LENGTH_SHORT).show();
            return null;
        }


        // A missing HT mode, such as a "--" label, gives a toast and null.
        if (htMode == null) {
            Toast.makeText(getActivity(), getString(R.string.channel_ht_empty_toast), Toast.LENGTH_SHORT).show();
            return null;
        }
        ArrayList<Integer> ch_binding = new ArrayList<>();
        Integer[] channels = null;
        // Each HT mode has its own channel array from the device.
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
        // Whether 0 (Auto) leads the list depends on the radio's op mode, as decided by
        // NVMUtils.supportAutoChannel.
        boolean supportAutoChannel = NVMUtils.supportAutoChannel(opMode);
        if (supportAutoChannel) {
            ch_binding.add(0);
        }
        // Example: ht_20 of [1, 6, 11] with auto allowed gives [0, 1, 6, 11], and without auto [1,
        // 6, 11].
        ch_binding.addAll(Arrays.asList(channels));
        return ch_binding;
    }

    private void showChannelPicker(WifiRadioType radioType, ChannelHtMode htMode, TextView channelText) {
        // Refused while a channel request is outstanding, since the list may be replaced.
        if (channel_lock) {
            Toast.makeText(getActivity(), getString(R.string.channel_loading_toast), Toast.LENGTH_SHORT).show();
            return;
        }
        // Returns without a picker when no list is available; getChannelList has already shown a
        // toast.
        ArrayList<Integer> ch_binding = getChannelList(radioType, htMode);
        if (ch_binding == null) return;
        OpMode opMode = opmodeMap.get(radioType);
        boolean supportAutoChannel = NVMUtils.supportAutoChannel(opMode);
        String auto_msg = getString(R.string.Auto);
        // The label is upper-cased and trimmed to match the picker's entries.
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
            // The picked channel goes into the copy, with 0 meaning Auto.
            wifiRadioConfigMap.get(radioType).channel = channel;
            DeviceDashboard_config.setDeviceDashboardMode();
            // 0 is shown as Auto only when auto is allowed. Otherwise it is shown as a number.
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

        // The HT choices come from getChannelConfig, which drops HT20_40 on a 2.4G WDS AP with
        // peers enabled.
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
            // The mode change is signalled before the HT value is stored.
            DeviceDashboard_config.setDeviceDashboardMode();
            ChannelHtMode htMode = htModes.get(radioIndex);
            // The HT tag is stored and the label shows the display text.
            wifiRadioConfigMap.get(radioType).ht_mode = htMode.getTag();
            channelHtText.setText(htMode.getDisplayTag(getContext()));
            // updateChannel only resets the channel label to Auto when the old channel is missing
            // from the new list. The copy's channel is corrected when validateRadioConfig parses
            // the label.
            updateChannel(radioType, htMode);
        });

    }

    private void showTxPowerPicker(WifiRadioType radioType, TextView txPowerText) {
        String auto_msg = getString(R.string.Auto);
        final ArrayList<Integer> tx_power_list = new ArrayList<>();
        // Index 0 stands for Auto and stores 0.
        tx_power_list.add(0);
        // With the defaults 8 and 26 the list is [0, 8, 9, …, 26], 20 entries. If setDevCapability
        // never ran, both bounds are -1 and the list is [0, -1].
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
            // The copy and the baseline below both take the pick, so turning green mode off again
            // shows it.
            wifiRadioConfigMap.get(radioType).tx_power = txpower;
            // The baseline feeds setGreenModeSwitchView.
            switch (radioType) {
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
            // 0 shows Auto, and other values show the number.
            if (txpower == 0) {
                txPowerText.setText(auto_msg);
            } else {
                txPowerText.setText("" + txpower);
            }
        });
    }

    private ArrayList<ChannelHtMode> getChannelConfig(WifiRadioType radioType) {
        ArrayList<ChannelHtMode> htModes = null;
        // Returns null when no list has arrived for the radio, and showChannelHTPicker treats that
        // as empty.
        if (channelHTMap != null && channelHTMap.containsKey(radioType)) {
            htModes = new ArrayList<>();
            boolean disable_HT20 = false;
            // On a 2.4G WDS AP with any peer enabled, HT20_40 is left out. This matches
            // setDefaultWdsLinkHTMode, which replaces it with HT40.
            if (radioType == WifiRadioType.RADIO_24G && opmodeMap.get(radioType) == WDS_AP && (switch_wds_link_mac1.isChecked() || switch_wds_link_mac2.isChecked() || switch_wds_link_mac3.isChecked() || switch_wds_link_mac4.isChecked())) {
                disable_HT20 = true;
            }
            ChannelListInfo channelListInfo = channelHTMap.get(radioType);
            boolean htMode20 = channelListInfo.ht_20 != null;
            // Only HT modes that have a channel array are offered, in the order HT20, HT20_40,
            // HT40, HT80.
            boolean htMode20_40 = channelListInfo.ht_20_40 != null && (!disable_HT20);
            boolean htMode40 = channelListInfo.ht_40 != null;
            boolean htMode80 = channelListInfo.ht_80 != null;
            if (htMode20) htModes.add(ChannelHtMode.HT20);
            if (htMode20_40) htModes.add(ChannelHtMode.HT20_40);
            if (htMode40) htModes.add(ChannelHtMode.HT40);
            if (htMode80) htModes.add(ChannelHtMode.HT80);
        }
        return htModes;
    }

    // Country Logic
    private void showCountryPicker() {
        // Shows the country picker for reg_domain's list. Without a list it only shows a toast.
        if (array_Country == null) {
            Toast.makeText(getContext(), "Country list is null", Toast.LENGTH_LONG).show();
            return;
        }

        // The picked country goes into every radio's copy and the label, and a new channel list is
        // requested for it.
        NVMUtils.showEnumListPicker(getActivity(), array_Country, textview_country.getText().toString().trim().toUpperCase(), view -> {
            if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                Toast.makeText(getActivity(), getString(R.string.configuration_saving_toast), Toast.LENGTH_SHORT).show();
            } else if (checkWifiRadioConfig(null)) {
                // Radio copies must exist, because the country is shared across radios.
                Country country = array_Country.get(((NumberPicker) view).getValue());

                // Every radio gets the same country tag.
                for (Map.Entry<WifiRadioType, WifiRadioConfig> entry : wifiRadioConfigMap.entrySet()) {
                    WifiRadioConfig fullWifiRadioConfig = entry.getValue();
                    fullWifiRadioConfig.country = country.getTag();
                }
                DeviceDashboard_config.setDeviceDashboardMode();
                // greenMode0 = greenMode inside the argument makes the rollback baseline equal to
                // the current value. A failed request then restores only the country label.
                requestChannelList(country, greenMode0 = greenMode, false);
                textview_country.setText(country.getTag());
            }
        });
    }

    // TX Power Logic
    private void setGreenModeSwitchView(boolean isEnable) {
        // Colours and arrows follow first. When green mode is on every power label shows Auto;
        // otherwise each shows its saved power, with null or 0 shown as Auto.
        setTxPowerAndCountryView(isEnable);

        String autoText = getString(R.string.Auto);

        // Example: txpower24g0 of 18 shows "18" with green mode off, and Auto with it on.
        textview_transmit_power_24g.setText(isEnable ? autoText :
                (txpower24g0 != null && txpower24g0 != 0) ? "" + txpower24g0 : autoText);

        textview_transmit_power_5g.setText(isEnable ? autoText :
                (txpower5g0 != null && txpower5g0 != 0) ? "" + txpower5g0 : autoText);

        textview_transmit_power_5g2.setText(isEnable ? autoText :
                (txpower5g20 != null && txpower5g20 != 0) ? "" + txpower5g20 : autoText);
    }

    private void setTxPowerAndCountryView(boolean isEnable) {
        // The country is locked only when green mode and the FCC restriction both hold. Power is
        // locked whenever green mode is on.
        boolean disable = isEnable && withFccRestrict;

        int fgColor = getResources().getColor(isEnable ? R.color.text_color_grey : R.color.textColorSecondary);
        int fgColorCountry = getResources().getColor(!disable ? R.color.textColorSecondary : R.color.text_color_grey);

        textview_country.setTextColor(fgColorCountry);
        // Hiding the arrow matches the early return in onClick.
        country_go.setVisibility(disable ? View.GONE : View.VISIBLE);

        textview_transmit_power_24g.setTextColor(fgColor);
        textview_transmit_power_5g.setTextColor(fgColor);
        textview_transmit_power_5g2.setTextColor(fgColor);

        // Without the arrows, taps on the power labels still reach onClick, which ignores them in
        // green mode.
        txpower24g_go.setVisibility(isEnable ? View.GONE : View.VISIBLE);
        txpower5g_go.setVisibility(isEnable ? View.GONE : View.VISIBLE);
        txpower5g2_go.setVisibility(isEnable ? View.GONE : View.VISIBLE);
    }

    // Radio Logic
    private void setRadioLayoutEnableChanged(boolean checked) {
        // Replaces each radio's copy with a fresh copy carrying the new enable flag. It stops at
        // the first radio without a copy, leaving later radios unchanged.
        for (WifiRadioType type : DeviceDashboard_config.supportRadioType()) {
            if (!checkWifiRadioConfig(type)) return;
            WifiRadioConfig fullWifiRadioConfig = new WifiRadioConfig(wifiRadioConfigMap.get(type));
            fullWifiRadioConfig.enable = checked;
            // Replacing the object means any reference taken earlier still sees the old values.
            wifiRadioConfigMap.put(type, fullWifiRadioConfig);
        }
    }

    /**
     * Same replace-with-copy pattern for enjet_enable.
     */
    private void setRadioLayoutEnableEnjetChanged(boolean checked) {
        for (WifiRadioType type : DeviceDashboard_config.supportRadioType()) {
            if (!checkWifiRadioConfig(type)) return;
            WifiRadioConfig fullWifiRadioConfig = new WifiRadioConfig(wifiRadioConfigMap.get(type));
            fullWifiRadioConfig.enjet_enable = checked;
            wifiRadioConfigMap.put(type, fullWifiRadioConfig);
        }
    }

    /**
     * Same replace-with-copy pattern for green_mode.
     */
    private void setRadioLayoutGreenModeChanged(boolean checked) {
        for (WifiRadioType type : DeviceDashboard_config.supportRadioType()) {
            if (!checkWifiRadioConfig(type)) return;
            WifiRadioConfig fullWifiRadioConfig = new WifiRadioConfig(wifiRadioConfigMap.get(type));
            fullWifiRadioConfig.green_mode = checked;
            wifiRadioConfigMap.put(type, fullWifiRadioConfig);
        }
    }

    // Channel Logic
    private void requestChannelList(final Country country, boolean green, final boolean isInitial) {
        // Asks the device for channel lists for a country and green flag. A null country returns
        // quietly and no request is made.
        if (country == null) return;

        // The connector is looked up by the device MAC.
        HttpConnector api = HttpConnector.getInstance(DeviceDashboardActivity.getDeviceMac());

        Log.d("Config-Wireless", "request channel list...(" + country.getTag() + (green ? ", green" : "") + ")");
        // A false return means the request was not queued. The label is restored and the overlay
        // re-evaluated, without counting a task or locking.
        if (!api.getChannelList(country.getTag(), green, handler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object msg) {
                // Both callbacks undo the count and the lock, so the pickers unlock whatever the
                // outcome.
                devTaskCount--;
                channel_lock = false;
                Map<WifiRadioType, ChannelListInfo> result = (Map<WifiRadioType, ChannelListInfo>) msg;
                // The new lists replace the old ones entirely.
                Tab_DeviceDashboard_config_Wireless.this.channelHTMap.clear();
                Tab_DeviceDashboard_config_Wireless.this.channelHTMap.putAll(result);
                // keep a copy of the first channel list received
                if (Tab_DeviceDashboard_config_Wireless.this.channelHTMap0.isEmpty()) {
                    // Entries are deep-copied through the ChannelListInfo copy constructor.
                    for (Map.Entry<WifiRadioType, ChannelListInfo> entry : Tab_DeviceDashboard_config_Wireless.this.channelHTMap.entrySet()) {
                        Tab_DeviceDashboard_config_Wireless.this.channelHTMap0.put(entry.getKey(), new ChannelListInfo(entry.getValue()));
                    }
                }
                // currentCountry changes only on success. Errors restore the label from it.
                Tab_DeviceDashboard_config_Wireless.this.currentCountry = country;
                // Non-initial requests re-check every radio's HT and channel labels against the
                // new lists. Radios missing from the result are skipped inside updateChannelHT.
                if (!isInitial) {
                    for (WifiRadioType radioType : WifiRadioType.values()) {
                        updateChannelHT(radioType);
                    }
                }
                showLoading(false);
            }

            @Override
            public void onError(Exception ex) {
                // An error after a user change restores the country label, and green mode too when
                // it differed from its baseline.
                devTaskCount--;
                // roll back country and green mode shown to the user
                if (currentCountry != null && !isInitial) {
                    textview_country.setText(currentCountry.getTag());
                    if (greenMode != greenMode0) {
                        greenMode = greenMode0;
                        switch_green_mode.setChecked(greenMode);
                        setGreenModeSwitchView(greenMode);
                    }
                }
                // The lock is cleared after the rollback.
                channel_lock = false;
                showLoading(false);
            }

            // Defined inside the callback class; the callbacks above do not call it.
            private void showChannelListErrorToast() {
                Toast.makeText(getActivity(), "Get channel list error!", Toast.LENGTH_SHORT).show();
            }
        })) {
            // A rejected request leaves currentCountry as the label and recomputes the overlay.
            if (currentCountry != null && !isInitial) textview_country.setText(currentCountry.getTag());
            showLoading(false);
        } else {
            // An accepted request is counted and locks channel-dependent controls until a
            // callback.
            devTaskCount++;
            channel_lock = true;
        }
    }

    /**
     * Shows the "failed" toast.
     */
    private void showChannelListFailedToast() {
        Toast.makeText(getActivity(), "Get channel list failed!", Toast.LENGTH_SHORT).show();
    }

    //////////////////////////////////////////////////////////
    // ui update
    public void showLoading(boolean isShow) {
        // The overlay hides only when asked to hide, every dashboard task has finished, and no
        // channel request is outstanding. Asking to hide with work still pending keeps it visible.
        boolean hide = !isShow && DeviceDashboardActivity.checkAllTaskFinished() && devTaskCount == 0;

        // Before onCreateView has set the view, the update is retried once after 500 ms with the
        // state computed now.
        if (layout_progress == null) {
            final boolean finalHide = hide;

            handler.postDelayed(() -> {
                if(layout_progress != null){
                    layout_progress.setVisibility(finalHide ? View.GONE : View.VISIBLE);
                }
            }, 500);


        } else {
            // With the view present the visibility is set right away.
            layout_progress.setVisibility(hide ? View.GONE : View.VISIBLE);
        }
    }

    private void updateChannel(WifiRadioType radioType, ChannelHtMode channelHT) {
        Integer[] channelArray = null;
        // A null HT mode leaves channelArray null, and checkChannel then returns Auto.
        if (channelHT != null) {
            // A radio without a list keeps its label.
            if (channelHTMap.get(radioType) == null) return;
            switch (channelHT) {
                case HT20:
                    channelArray = channelHTMap.get(radioType).ht_20;
                    break;
                case HT20_40:
                    channelArray = channelHTMap.get(radioType).ht_20_40;
                    break;
                case HT40:
                    channelArray = channelHTMap.get(radioType).ht_40;
                    break;
                case HT80:
                    channelArray = channelHTMap.get(radioType).ht_80;
                    break;
            }
        }
        // Only the label changes. The copy's channel follows at save when validateRadioConfig
        // parses it.
        switch (radioType) {
            case RADIO_24G:
                String channel = checkChannel(channelArray, textview_channel_24g.getText().toString());
                textview_channel_24g.setText(channel);
                break;
            case RADIO_5G:
                String channel5 = checkChannel(channelArray, textview_channel_5g.getText().toString());
                textview_channel_5g.setText(channel5);
                break;
            case RADIO_5G2:
                String channel52 = checkChannel(channelArray, textview_channel_5g2.getText().toString());
                textview_channel_5g2.setText(channel52);
                break;
        }
    }

    private String checkChannel(Integer[] channelArray, String channel) {
        String defaultChannel = getString(R.string.Auto);
        // Resets the shown channel to Auto unless it appears in channelArray. Example: "13"
        // against [1, 6, 11] gives Auto, and "6" stays.
        if (channelArray == null) return defaultChannel;

        // Comparison is by text, so "Auto" never matches a number and stays Auto.
        for (Integer chTmp : channelArray) {
            if (channel.equals(chTmp.toString())) return channel;
        }
        return defaultChannel;
    }

    private void updateChannelHT(WifiRadioType radioType) {
        if (channelHTMap == null) return;
        if (!channelHTMap.containsKey(radioType)) return;

        ChannelHtMode channelHT = null;
        // The default HT mode is the first one that has channels, in the order HT20, HT20_40,
        // HT40, HT80. With none, the labels stay as they are.
        if (channelHTMap.get(radioType).ht_20 != null) channelHT = ChannelHtMode.HT20;
        else if (channelHTMap.get(radioType).ht_20_40 != null) channelHT = ChannelHtMode.HT20_40;
        else if (channelHTMap.get(radioType).ht_40 != null) channelHT = ChannelHtMode.HT40;
        else if (channelHTMap.get(radioType).ht_80 != null) channelHT = ChannelHtMode.HT80;
        else return;

        ChannelHtMode selectedChannelHT = null;

        // The shown HT mode is kept if the new list still has channels for it. Otherwise the label
        // switches to the default. Example: HT80 shown, but the list has only ht_20 and ht_40, so
        // it becomes HT20.
        switch (radioType) {
            case RADIO_24G:
                selectedChannelHT = convertStringChannelHT(textview_channel_ht_24g.getText().toString());
                if (!containsChannelHT(radioType, selectedChannelHT)) {
                    selectedChannelHT = channelHT;
                    textview_channel_ht_24g.setText(selectedChannelHT.getDisplayTag(getActivity()));
                }
                break;
            case RADIO_5G:
                selectedChannelHT = convertStringChannelHT(textview_channel_ht_5g.getText().toString());
                if (!containsChannelHT(radioType, selectedChannelHT)) {
                    selectedChannelHT = channelHT;
                    textview_channel_ht_5g.setText(selectedChannelHT.getDisplayTag(getActivity()));
                }
                break;
            case RADIO_5G2:
                selectedChannelHT = convertStringChannelHT(textview_channel_ht_5g2.getText().toString());
                if (!containsChannelHT(radioType, selectedChannelHT)) {
                    selectedChannelHT = channelHT;
                    textview_channel_ht_5g2.setText(selectedChannelHT.getDisplayTag(getActivity()));
                }
                break;
        }
        // The channel label is then checked against the chosen HT mode.
        if (selectedChannelHT != null) updateChannel(radioType, selectedChannelHT);
    }

    private ChannelHtMode convertStringChannelHT(String channelHT) {
        if (channelHT == null || channelHT.isEmpty()) return null;
        // Matches by display text, so "--" or unknown text gives null.
        for (ChannelHtMode channelHtMode : ChannelHtMode.values()) {
            if (channelHtMode.getDisplayTag(getContext()).equals(channelHT)) {
                return channelHtMode;
            }
        }
        return null;
    }

    private boolean containsChannelHT(WifiRadioType radioType, ChannelHtMode channelHT) {
        // Assumes channelHTMap has the radio, as updateChannelHT checks first.
        if (channelHT == null) return false;
        switch (channelHT) {
            case HT20:
                return channelHTMap.get(radioType).ht_20 != null;
            case HT20_40:
                return channelHTMap.get(radioType).ht_20_40 != null;
            case HT40:
                return channelHTMap.get(radioType).ht_40 != null;
            case HT80:
                return channelHTMap.get(radioType).ht_80 != null;
        }
        return false;
    }

    //////////////////////////////////////////////////////////
    // logic process

    private boolean switchOpmode(WifiRadioType radioType, OpMode opmode) {
        // Applies a newly picked op mode to the display. It returns false when the mode is
        // unchanged or when displayOpmode refuses because the new mode's SSID data is not loaded.
        if (opmode == opmodeMap.get(radioType)) return false;
        Log.d("Config-Wireless", "set op mode: " + (opmode != null ? opmode.getTag() : "null"));

        // While any radio runs ACCESS_POINT, both AP SSID copies are made first, so their current
        // values survive the switch.
        for (OpMode op : opmodeMap.values()) {
            if (op == OpMode.ACCESS_POINT) {
                checkSsidConfig(OpModeApiType.ACCESS_POINT, "1");
                checkSsidConfig(OpModeApiType.ACCESS_POINT, "2");
                break;
            }
        }
        // displayOpmode records the new mode in opmodeMap only when it returns true.
        if (!displayOpmode(radioType, opmode)) return false;

        // AP-type modes need a channel list. One is requested here if none has been received, as
        // initial so the labels are not reset.
        if ((opmode == OpMode.ACCESS_POINT || opmode == OpMode.WDS_AP || opmode == OpMode.WDS_BRIDGE) && channelHTMap.isEmpty()) {
            requestChannelList(currentCountry, greenMode, true);
        }
        return true;
    }

    private boolean displayOpmode(WifiRadioType radioType, OpMode newOpMode) {
        boolean radioEnjetStatus = getCurRadioEnjetStatus(radioType);
        // Unboxes getCurRadioEnjetStatus, which returns null when no instance is set.
        boolean require, isEnjetOn;
        // The API type takes EnJet into account, so an AP radio with EnJet on maps to the EnJet
        // type.
        OpModeApiType requireOpModeType = NVMUtils.transferToOpModeApiType(newOpMode, radioType,radioEnjetStatus);
        // The same mode as recorded skips the check that SSID data is available.
        if (newOpMode == opmodeMap.get(radioType)) {
            isEnjetOn = radioEnjetStatus;

        } else {
            isEnjetOn = radioEnjetStatus;
            require = false;
            switch (newOpMode) {
                case ACCESS_POINT:
                case WDS_AP:
                    // AP types need SSID "1", and SSID "2" as well unless EnJet is on.
                    boolean ssid1Missing = DeviceDashboard_config.getSsidConfig(requireOpModeType, "1") == null;
                    boolean ssid2Missing = !isEnjetOn && DeviceDashboard_config.getSsidConfig(requireOpModeType, "2") == null;
                    require = ssid1Missing || ssid2Missing;
                    break;

                case WDS_STA:
                case STA:
                case STA_AP:
                case P2P_STA_AP:
                    // Station-like modes need the "-1" station slot.
                    require = DeviceDashboard_config.getSsidConfig(requireOpModeType, "-1") == null;
                    break;
            }

            // SSID config for the new mode is not loaded yet
            if (require) {
                // With data missing the switch is refused. The overlay and loading toast appear
                // only while dashboard tasks are still running.
                if (!DeviceDashboardActivity.checkAllTaskFinished()) {
                    showLoading(true);
                    Toast.makeText(getContext(), getString(R.string.configuration_loading_toast), Toast.LENGTH_LONG).show();
                }
                return false;
            }
            // The mode is recorded only after the data check has passed.
            opmodeMap.put(radioType, newOpMode);
        }
        // True when edited copies exist for the API type. Those copies are then shown instead of
        // the device data, so unsaved edits reappear.
        boolean selectedOpMode = this.ssidConfigs != null && this.ssidConfigs.containsKey(requireOpModeType);

        switch (newOpMode) {
            case ACCESS_POINT:
            case WDS_AP:
                // EnJet on fills only the EnJet SSID, from slot "1".
                Boolean radioEnjetStatus1 = getCurRadioEnjetStatus(radioType);
                if (radioEnjetStatus1 != null && radioEnjetStatus1) {
                    Object ssid1Config;
                    // An edited copy wins over the device data.
                    ssid1Config = selectedOpMode && this.ssidConfigs.get(requireOpModeType).containsKey("1") ?
                            this.ssidConfigs.get(requireOpModeType).get("1") :
                            DeviceDashboard_config.getSsidConfig(requireOpModeType, "1");
                    updateSSIDConfigData(radioType, newOpMode, ssid1Config, "1");
                } else {
                    // A WDS AP without EnJet also shows its link settings.
                    if (newOpMode == OpMode.WDS_AP) {
                        updateWdsLinkSettingData(newOpMode,radioType);
                    }
                    Object ssid1Config;
                    Object ssid2Config;
                    ssid1Config = selectedOpMode && this.ssidConfigs.get(requireOpModeType).containsKey("1") ?
                            this.ssidConfigs.get(requireOpModeType).get("1") :
                            DeviceDashboard_config.getSsidConfig(requireOpModeType, "1");
                    updateSSIDConfigData(radioType, newOpMode, ssid1Config, "1");

                    ssid2Config = selectedOpMode && this.ssidConfigs.get(requireOpModeType).containsKey("2") ?
                            this.ssidConfigs.get(requireOpModeType).get("2") :
                            DeviceDashboard_config.getSsidConfig(requireOpModeType, "2");
                    updateSSIDConfigData(radioType, newOpMode, ssid2Config, "2");

                }
                break;

            case WDS_STA:
            case STA:
            case STA_AP:
            case P2P_STA_AP:
                Object staConfig;
                // The station slot is filled the same way, from the copy if present.
                staConfig = selectedOpMode && this.ssidConfigs.get(requireOpModeType).containsKey("-1") ?
                        this.ssidConfigs.get(requireOpModeType).get("-1") :
                        DeviceDashboard_config.getSsidConfig(requireOpModeType, "-1");
                updateSSIDConfigData(radioType, newOpMode, staConfig, "-1");
                break;
        }
        Log.d("Config-Wireless", "show op mode: " + newOpMode.getTag());
        // The layouts are refreshed after the data, since updateSSIDLayout reads switches the data
        // has just set.
        updateRadioLayout(radioType, newOpMode);
        updateSSIDLayout();
        // Only the 2.4G WDS AP and bridge link modes have an effect in setDefaultWdsLinkHTMode.
        setDefaultWdsLinkHTMode(NVMUtils.getWdsLinkMode(newOpMode, radioType));
        return true;
    }

    private void updateVlanIsolation(String ssidid) {
        ToggleButton switch_vlan_isolation;
        boolean guestNetwork;
        if ("1".equals(ssidid)) {
            switch_vlan_isolation = this.vlan_isolation1;
            guestNetwork = switch_guest_network1.isChecked();
        } else {
            switch_vlan_isolation = this.vlan_isolation2;
            guestNetwork = switch_guest_network2.isChecked();
        }
        // Guest network on disables the isolation switch and draws it at half alpha. Guest off
        // re-enables it without changing its state.
        switch_vlan_isolation.setEnabled(!guestNetwork);
        switch_vlan_isolation.setAlpha((float) (guestNetwork ? 0.5 : 1));
        // Forcing the switch off and calling setVlanIDLayout writes isolation false into the copy
        // and hides the VLAN row.
        if (guestNetwork) {
            switch_vlan_isolation.setChecked(false);
            setVlanIDLayout(OpModeApiType.ACCESS_POINT, ssidid, false);
        }
    }

    private void setVlanIDLayout(GsonRules.OpModeApiType opModeApiType, String ssidid, boolean isEnjetOn) {
        // Writes the isolation switch state into the SSID copy and shows the VLAN ID row only
        // while it is on. With it off, the field is reset to the VLAN ID last loaded. Unsupported
        // API types show a toast.
        if (!checkSsidConfig(opModeApiType, ssidid)) return;

        Map<String, Object> ssidConfigMap = ssidConfigs.get(opModeApiType);
        Object ssidConfig = ssidConfigMap.get(ssidid);

        LinearLayout targetLayout;
        EditText targetEditText;
        String targetVlanID;
        ToggleButton targetSwitch;

        // The EnJet flag picks the EnJet widgets regardless of API type.
        if (isEnjetOn) {
            targetLayout = layout_vlanid_enjet;
            targetEditText = edittext_wifi_vlan_id_enjet;
            targetVlanID = vlanIDenjet;
            targetSwitch = switch_vlan_isolation_enjet;
        } else {
            switch (opModeApiType) {
                case ACCESS_POINT: {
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
                default: {
                    Toast.makeText(getActivity(), "Not support this op mode", Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }
        // The switch's current state is the value stored.
        boolean enable = targetSwitch.isChecked();
        if (ssidConfig != null) {
            ((WifiConfig) ssidConfig).vlan_isolation = enable;
        }

        // The VLAN ID row follows the switch.
        targetLayout.setVisibility(enable ? View.VISIBLE : View.GONE);
        // The reset happens while the field is unfocused, so the copy's vlan_id keeps its last
        // value.
        if (!enable) {
            targetEditText.setText(targetVlanID == null ? "--" : targetVlanID);
        }
    }

    /***
     * scroll to the AP SSID section that matches the check result
     * @param checkType - EnableBandsCheckType
     */
    public void scrollToSSIDAPLayout(GsonRules.EnableBandsCheckType checkType) {
        // The scroll target starts at the AP section's top. SSID 2 adds the bottom of the SSID 1
        // block, and NONE or other values do not scroll.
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

            default : return;
        }

        // Scrolls to the computed offset.
        scrollView.scrollTo(0, scrollTo);
    }

    public GsonRules.EnableBandsCheckType checkEnableBands() {
        // Both maps start from the EnJet switches. opmodeCheck is then overwritten with whether
        // each radio runs plain ACCESS_POINT without EnJet.
        Map<GsonRules.WifiRadioType, Boolean> map = isEnjetEnable();
        Map<GsonRules.WifiRadioType, Boolean> opmodeCheck = isEnjetEnable();
        boolean isOnlyAP = false;
        for (Map.Entry<GsonRules.WifiRadioType, GsonRules.OpMode> entry: mThis.opmodeMap.entrySet()) {
            GsonRules.WifiRadioType radioType = entry.getKey();

            // A radio counts only if its mode is ACCESS_POINT and its EnJet switch is off.
            if (entry.getValue() == GsonRules.OpMode.ACCESS_POINT
                    && map.get(radioType) != null && !map.get(radioType)) {
                isOnlyAP = true;
                opmodeCheck.put(radioType, true);
            } else {
                opmodeCheck.put(radioType, false);
            }
        }

        // Without any plain AP radio there is no AP SSID to check, so NONE is returned.
        if (isOnlyAP) {
            // A band counts as usable only if the device has that radio and the radio runs plain
            // AP.
            boolean enable24g = DeviceDashboard_config.hasRadio24g() && opmodeCheck.get(GsonRules.WifiRadioType.RADIO_24G) != null &&  opmodeCheck.get(GsonRules.WifiRadioType.RADIO_24G);
            boolean enable5g = DeviceDashboard_config.hasRadio5g() && opmodeCheck.get(GsonRules.WifiRadioType.RADIO_5G) != null &&  opmodeCheck.get(GsonRules.WifiRadioType.RADIO_5G);
            boolean enable5g2 = DeviceDashboard_config.hasRadio5g2() && opmodeCheck.get(GsonRules.WifiRadioType.RADIO_5G2) != null && opmodeCheck.get(GsonRules.WifiRadioType.RADIO_5G2);

            // an enabled SSID without any usable band selected
            boolean showError1 = switch_ssid1.isChecked()
                    && (!checkbox_24g_enable1.isChecked() || !enable24g)
                    && (!checkbox_5g_enable1.isChecked() || !enable5g)
                    && (!checkbox_5g2_enable1.isChecked() || !enable5g2);
            // Same test for SSID 2. Example: 2.4G in STA and 5G in AP; SSID 2 enabled with only
            // 2.4G checked gives showError2.
            boolean showError2 = switch_ssid2.isChecked()
                    && (!checkbox_24g_enable2.isChecked() || !enable24g)
                    && (!checkbox_5g_enable2.isChecked() || !enable5g)
                    && (!checkbox_5g2_enable2.isChecked() || !enable5g2);

            // Both failing gives BOTH, and scrollToSSIDAPLayout then goes to SSID 1.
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

    private void updateSSIDLayout() {
        // Decides which SSID sections are visible from opmodeMap and the EnJet switches. It also
        // enables each AP band checkbox only for radios running plain AP without EnJet.
        Map<GsonRules.WifiRadioType, Boolean> map = isEnjetEnable();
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

        // Reads the mode map through mThis.
        for (Map.Entry<GsonRules.WifiRadioType, GsonRules.OpMode> entry: mThis.opmodeMap.entrySet()) {
            GsonRules.WifiRadioType radioType = entry.getKey();

            switch (entry.getValue()) {
                case ACCESS_POINT: {
                    // ACCESS_POINT with EnJet on counts as an EnJet AP, and the radio's band is
                    // not available to the normal AP SSIDs.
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
                        // A WDS AP with EnJet on shows the EnJet section without the band row.
                        hasEnjetWdsAP = true;
                        isAccessPoint.put(radioType, false);
                    } else {
                        hasWdsAP = true;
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
                // Modes without a case, WDS_BRIDGE among them, are counted as not loaded.
                default: {
                    notYetLoad++;
                    isAccessPoint.put(radioType, false);
                }
            }
        }

        // When every radio's mode is unhandled, and also when opmodeMap is empty, every SSID
        // section and the WDS link section are hidden.
        if (opmodeMap.size() == notYetLoad) {
            layout_wds_link.setVisibility(View.GONE);
            layout_ssid_ap.setVisibility(View.GONE);
            layout_ssid_enjet.setVisibility(View.GONE);
            layout_ssid_wds_ap.setVisibility(View.GONE);
            layout_ssid_sta.setVisibility(View.GONE);
            return;
        }

        // The AP section appears when at least one radio runs plain AP.
        if (hasAccessPoint) {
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

            // Details follow the switches, which updateSSIDConfigData has set from the data.
            boolean isSsid1Enable = switch_ssid1.isChecked();
            boolean isSsid2Enable = switch_ssid2.isChecked();

            expandedSSIDView(isSsid1Enable, linear_ssid1, divider_ssid1_enable);
            expandedSSIDView(isSsid2Enable, linear_ssid2, divider_ssid2_enable);

            // Re-applies the guest network lock to both isolation switches.
            updateVlanIsolation("1");
            updateVlanIsolation("2");

            layout_ssid_ap.setVisibility(View.VISIBLE);
        } else {
            layout_ssid_ap.setVisibility(View.GONE);
        }

        // The EnJet section is always expanded, since its enable switch is read-only.
        if (hasEnjetAP || hasEnjetWdsAP) {
            // The EnJet band row is hidden when EnJet runs on a WDS AP.
            layout_enable_bands_enjet.setVisibility(hasEnjetWdsAP ? View.GONE : View.VISIBLE);
            expandedSSIDView(true, linear_ssid_enjet, divider_ssid_enjet_enable);
            layout_ssid_enjet.setVisibility(View.VISIBLE);
        } else {
            layout_ssid_enjet.setVisibility(View.GONE);
        }

        // The link section appears only for a WDS AP without EnJet; WDS_BRIDGE does not show it
        // here.
        if (hasWdsAP) {
            layout_wds_link.setVisibility(View.VISIBLE);

            expandedSSIDView(switch_ssid1_wds_ap.isChecked(), linear_wds_ap_ssid1, divider_ssid1_wds_ap_enable);
            expandedSSIDView(switch_ssid2_wds_ap.isChecked(), linear_wds_ap_ssid2, divider_ssid2_wds_ap_enable);

            layout_ssid_wds_ap.setVisibility(View.VISIBLE);
        } else {
            layout_wds_link.setVisibility(View.GONE);
            layout_ssid_wds_ap.setVisibility(View.GONE);
        }

        // The station title is chosen in this order: STA first, then WDS_STA, then a STA_AP or
        // P2P_STA_AP repeater or extender.
        if (hasSta) {
            textview_ssid_sta_title.setText(getString(support_wds_setting ? R.string.Station : R.string.sta));
            layout_ssid_sta.setVisibility(View.VISIBLE);
        } else if (hasWdsSta) {
            textview_ssid_sta_title.setText(getString(support_wds_setting ? R.string.Station : R.string.wds_sta));
            layout_ssid_sta.setVisibility(View.VISIBLE);
        } else if (hasStaAp || (support_wds_setting && hasP2pStaAp)) {
            // P2P_STA_AP counts only with WDS support.
            textview_ssid_sta_title.setText(getString(DeviceDashboardActivity.isShowExtender() ? R.string.Extender : R.string.Repeater));
            layout_ssid_sta.setVisibility(View.VISIBLE);
        } else {
            layout_ssid_sta.setVisibility(View.GONE);
        }
    }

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

        // With WDS support, P2P_STA_AP locks the p2p switch on and draws it at half alpha. Other
        // modes unlock it without changing its state.
        if (support_wds_setting) {
            //Check if enable P2P STA AP
            boolean isP2pOn = (opmode == GsonRules.OpMode.P2P_STA_AP);
            // A radio in P2P_STA_AP cannot switch its p2p setting off.
            p2p_switch.setEnabled(!isP2pOn);
            p2p_switch.setAlpha((isP2pOn ? 0.5f : 1.0f));
            if (isP2pOn) {
                p2p_switch.setChecked(true);
            }
        }

        switch (opmode) {
            case ACCESS_POINT: {
                layout_distance.setVisibility(isOutdoor ? View.VISIBLE : View.GONE);

                layout_radio_wrapper.setVisibility(View.VISIBLE);
                layout_station_priority.setVisibility(View.GONE);
                layout_ap_time_slot.setVisibility(isEnjetOn ? View.VISIBLE : View.GONE);
                layout_ap_wrapper.setVisibility(View.VISIBLE);

                break;
            }
            case WDS_BRIDGE:
            case WDS_AP: {
                // A bridge hides the radio rows and returns before any channel handling.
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

                // A WDS AP whose channel is 0 gets the first channel of the current list.
                // validateRadioConfig rejects Auto for modes without auto-channel support. The
                // edited copy is used if any exists, else the device's data.
                Map<GsonRules.WifiRadioType, WifiRadioConfig> map = wifiRadioConfigMap.isEmpty() ? DeviceDashboard_config.getWifiRadioConfig() : wifiRadioConfigMap;
                // In mode 2 the channel is left alone, as the comment below says.
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    //channel is left unchanged in this dashboard mode
                } else if (map != null && map.get(radioType) != null && map.get(radioType).channel == 0) {
                    // A copy is needed before the channel can be written.
                    if (!checkWifiRadioConfig(radioType)) return;

                    TextView textView = null;
                    ArrayList<Integer> channelList = null;

                    switch (radioType) {
                        case RADIO_24G: {
                            textView = textview_channel_24g;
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

                    // At least two entries are required. With auto unsupported the first entry is
                    // a real channel.
                    if (channelList != null && channelList.size() > 1) {
                        Integer integer = channelList.get(0);
                        wifiRadioConfigMap.get(radioType).channel = integer;
                        textView.setText("" + integer);
                    }
                }

                break;
            }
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
            default: {
                layout_radio_wrapper.setVisibility(View.GONE);
            }
        }
    }

    private void updateSSIDConfigData(GsonRules.WifiRadioType radio, GsonRules.OpMode opMode, Object data, String ssidid) {
        // Fills one SSID's widgets from a config, choosing the widget set by mode, EnJet state and
        // SSID id. Data for a radio whose mode has since changed is ignored. setText here runs on
        // unfocused fields, so the watchers store nothing.
        if (data == null || opMode != opmodeMap.get(radio)) {
            return;
        }
        if (ssidid == null) {
            return;
        }

        // EnJet on this radio sends AP and WDS AP data to the EnJet widgets.
        Map<GsonRules.WifiRadioType, Boolean> enjetEnableMap = isEnjetEnable();
        boolean isEnjetOn = enjetEnableMap.get(radio) != null && enjetEnableMap.get(radio).booleanValue();

        String ssidName = null, passphrase = null, vlanId = null;
        String encryption = null;     // security of AP / WDS AP ssids
        String staEncryption = null;  // security of station modes
        boolean vlanIsolation = false;
        Boolean ssidEnable = null, guestEnable = null;
        Boolean band24gEnable = null, band5gEnable = null, band5g2Enable = null;

        EditText ssidView = null, passphraseView = null, vlanIdView = null;
        TextView securityView = null;
        ToggleButton vlanIsolationSwitch = null, ssidSwitch = null, guestSwitch = null;
        CheckBox band24gCheckbox = null, band5gCheckbox = null, band5g2Checkbox = null;
        LinearLayout vlanIdLayout = null;

        switch (opMode) {
            case ACCESS_POINT: {
                // The API type only matters for the copies written below.
                GsonRules.OpModeApiType type = isEnjetOn ? GsonRules.OpModeApiType.ENJET_ON : GsonRules.OpModeApiType.ACCESS_POINT;
                if (!(data instanceof WifiConfig)) {
                    break;
                }
                WifiConfig config = (WifiConfig) data;
                ssidName = config.ssid_name;
                encryption = config.wireless_security == null ? null : config.wireless_security.encryption;
                passphrase = (config.wireless_security == null || config.wireless_security.wpa == null) ? null : config.wireless_security.wpa.passphrase;
                vlanId = "" + config.vlan_id;
                vlanIsolation = config.vlan_isolation != null && config.vlan_isolation;

                String enableBands;
                // Normal AP SSIDs take enable, bands and guest state from the data.
                if (!isEnjetOn) {
                    ssidEnable = config.enable;
                    enableBands = config.enable_bands;
                    // A missing guest block counts as off.
                    guestEnable = config.guest_network == null ? false : config.guest_network.enable.booleanValue();
                    // guest network and vlan isolation exclude each other
                    if (guestEnable && checkSsidConfig(type, ssidid)) {
                        ((WifiConfig) ssidConfigs.get(type).get(ssidid)).vlan_isolation = false;
                        vlanIsolation = false;
                    }
                } else {
                    // an enjet ssid is always enabled on its own radio only
                    ssidEnable = true;
                    // An EnJet SSID is always shown as enabled on its own radio only. A disabled
                    // one is switched on in its copy, with its bands limited to that radio.
                    enableBands = NVMUtils.setEnableBands(radio == GsonRules.WifiRadioType.RADIO_24G,
                            radio == GsonRules.WifiRadioType.RADIO_5G,
                            radio == GsonRules.WifiRadioType.RADIO_5G2);
                    // Only an existing or creatable copy is changed.
                    if (!config.enable && checkSsidConfig(type, ssidid)) {
                        ((WifiConfig) ssidConfigs.get(type).get(ssidid)).enable = true;
                        ((WifiConfig) ssidConfigs.get(type).get(ssidid)).enable_bands = enableBands;
                    }
                }

                // The band flags are found by looking for each band's tag inside enable_bands.
                band24gEnable = enableBands != null
                        && enableBands.contains(GsonRules.BandOption.RADIO_24G.getTag());
                // The 5G2 tag is removed before testing for 5G, so a 5G2-only value does not count
                // as 5G.
                band5gEnable = enableBands != null
                        && enableBands.replace(GsonRules.WifiRadioType.RADIO_5G2.getTag(), "")
                        .contains(GsonRules.BandOption.RADIO_5G.getTag());
                // 5G2 is tested on the full string.
                band5g2Enable = enableBands != null
                        && enableBands.contains(GsonRules.WifiRadioType.RADIO_5G2.getTag());

                // The widget set is chosen by EnJet first and SSID id second. The VLAN ID is also
                // saved for later restoration.
                if (isEnjetOn) {
                    ssidView = edittext_wifi_ssid_enjet;
                    passphraseView = edittext_wifi_passphrase_enjet;
                    vlanIdView = edittext_wifi_vlan_id_enjet;
                    securityView = textview_wifi_security_enjet;
                    vlanIsolationSwitch = switch_vlan_isolation_enjet;
                    vlanIdLayout = layout_vlanid_enjet;
                    ssidSwitch = switch_ssid_enjet;
                    band24gCheckbox = checkbox_24g_enable_enjet;
                    band5gCheckbox = checkbox_5g_enable_enjet;
                    band5g2Checkbox = checkbox_5g2_enable_enjet;
                    vlanIDenjet = vlanId;
                } else if (ssidid.equals("1")) {
                    ssidView = edittext_ssid1;
                    passphraseView = edittext_password1;
                    vlanIdView = edittext_vlan_id1;
                    securityView = textview_wifi_security1;
                    vlanIsolationSwitch = vlan_isolation1;
                    vlanIdLayout = layout_vlanid1;
                    ssidSwitch = switch_ssid1;
                    band24gCheckbox = checkbox_24g_enable1;
                    band5gCheckbox = checkbox_5g_enable1;
                    band5g2Checkbox = checkbox_5g2_enable1;
                    guestSwitch = switch_guest_network1;
                    vlanID0 = vlanId;
                } else if (ssidid.equals("2")) {
                    ssidView = edittext_ssid2;
                    passphraseView = edittext_password2;
                    vlanIdView = edittext_vlan_id2;
                    securityView = textview_wifi_security2;
                    vlanIsolationSwitch = vlan_isolation2;
                    vlanIdLayout = layout_vlanid2;
                    ssidSwitch = switch_ssid2;
                    band24gCheckbox = checkbox_24g_enable2;
                    band5gCheckbox = checkbox_5g_enable2;
                    band5g2Checkbox = checkbox_5g2_enable2;
                    guestSwitch = switch_guest_network2;
                    vlanID1 = vlanId;
                } else {
                    return;
                }
                break;
            }
            case WDS_AP: {
                // The WDS AP API type is radio-specific and includes the EnJet state.
                GsonRules.OpModeApiType type = NVMUtils.transferToOpModeApiType(opMode, radio, isEnjetOn);
                if (!(data instanceof WifiConfig)) {
                    break;
                }
                WifiConfig config = (WifiConfig) data;
                ssidName = config.ssid_name;
                encryption = config.wireless_security == null ? null : config.wireless_security.encryption;
                passphrase = (config.wireless_security == null || config.wireless_security.wpa == null) ? null : config.wireless_security.wpa.passphrase;
                vlanId = "" + config.vlan_id;
                vlanIsolation = config.vlan_isolation != null && config.vlan_isolation;

                // An EnJet WDS AP SSID is shown as enabled and switched on in its copy.
                if (isEnjetOn) {
                    ssidEnable = true;
                    if (!config.enable && checkSsidConfig(type, ssidid)) {
                        ((WifiConfig) ssidConfigs.get(type).get(ssidid)).enable = true;
                    }
                } else {
                    ssidEnable = config.enable;
                }

                if (isEnjetOn) {
                    ssidView = edittext_wifi_ssid_enjet;
                    passphraseView = edittext_wifi_passphrase_enjet;
                    vlanIdView = edittext_wifi_vlan_id_enjet;
                    securityView = textview_wifi_security_enjet;
                    vlanIsolationSwitch = switch_vlan_isolation_enjet;
                    vlanIdLayout = layout_vlanid_enjet;
                    ssidSwitch = switch_ssid_enjet;
                    vlanIDenjet = vlanId;
                } else if (ssidid.equals("1")) {
                    ssidView = edittext_wifi_ssid1_wds_ap;
                    passphraseView = edittext_wifi_passphrase1_wds_ap;
                    vlanIdView = edittext_wifi_vlan_id1_wds_ap;
                    securityView = textview_wifi_security1_wds_ap;
                    vlanIsolationSwitch = switch_vlan_isolation1_wds_ap;
                    vlanIdLayout = layout_vlanid1_wds_ap;
                    ssidSwitch = switch_ssid1_wds_ap;
                    vlanIDwds0 = vlanId;
                } else if (ssidid.equals("2")) {
                    ssidView = edittext_wifi_ssid2_wds_ap;
                    passphraseView = edittext_wifi_passphrase2_wds_ap;
                    vlanIdView = edittext_wifi_vlan_id2_wds_ap;
                    securityView = textview_wifi_security2_wds_ap;
                    vlanIsolationSwitch = switch_vlan_isolation2_wds_ap;
                    vlanIdLayout = layout_vlanid2_wds_ap;
                    ssidSwitch = switch_ssid2_wds_ap;
                    vlanIDwds1 = vlanId;
                } else {
                    return;
                }
                break;
            }
            case WDS_STA:
            case STA:
            case STA_AP:
            case P2P_STA_AP:
                if (data instanceof StaModeConfig) {
                    StaModeConfig config = (StaModeConfig) data;
                    ssidName = config.ssid_name;
                    staEncryption = config.encryption;
                    passphrase = config.wpa == null ? null : config.wpa.passphrase;
                    // Loading station data also sets staAuthType: AES without a wpa block,
                    // otherwise the mapped tag, which may be null.
                    staAuthType = config.wpa == null ? GsonRules.AuthType2.AES
                            : (GsonRules.AuthType2) AttributeValidator.RestEnum.fromTag(GsonRules.AuthType2.class, config.wpa.auth_type);
                }
                ssidView = edittext_wifi_ssid_sta;
                passphraseView = edittext_wifi_passphrase_sta;
                securityView = textview_wifi_security_sta;
                break;
            default:
                return;
        }

        // A missing name shows "--". A missing passphrase shows empty text.
        ssidView.setText(ssidName == null ? "--" : ssidName);
        ssidView.setTag("");
        passphraseView.setTag("");
        passphraseView.setText(passphrase == null ? "" : passphrase);
        securityView.setTag("");
        // AP data sets encryption and station data sets staEncryption, so only one of these runs.
        if (encryption != null) {
            updateSecurity(opMode, encryption, ssidid, isEnjetOn);
        }
        if (staEncryption != null) {
            updateSecurity2(staEncryption, ssidid);
        }
        // Widgets the chosen mode does not have stay null and are skipped.
        if (vlanIdView != null) {
            vlanIdView.setText(vlanId == null ? "--" : vlanId);
            vlanIdView.setTag("");
        }
        if (vlanIsolationSwitch != null) {
            vlanIsolationSwitch.setChecked(vlanIsolation);
        }
        if (ssidEnable != null && ssidSwitch != null) {
            ssidSwitch.setChecked(ssidEnable);
        }
        if (guestEnable != null && guestSwitch != null) {
            guestSwitch.setChecked(guestEnable);
        }
        if (band24gEnable != null && band24gCheckbox != null) {
            band24gCheckbox.setChecked(band24gEnable);
        }
        if (band5gEnable != null && band5gCheckbox != null) {
            band5gCheckbox.setChecked(band5gEnable);
        }
        if (band5g2Enable != null && band5g2Checkbox != null) {
            band5g2Checkbox.setChecked(band5g2Enable);
        }
        // The VLAN row follows the isolation value just loaded.
        if (vlanIdLayout != null) {
            vlanIdLayout.setVisibility(vlanIsolation ? View.VISIBLE : View.GONE);
        }
    }

    public List<ValidMessage> getRadioConfigValidateResult() {
        List<ValidMessage> result = new ArrayList<ValidMessage>();

        // Runs validateRadioConfig for each supported radio. That also writes widget values into
        // the edited copies, and radios without a copy are skipped.
        for (GsonRules.WifiRadioType radioType : DeviceDashboard_config.supportRadioType()) {
            List<ValidMessage> messages = validateRadioConfig(radioType, wifiRadioConfigMap.get(radioType));
            result.addAll(messages);
        }
        // The list is returned as built, empty when every radio passed.
        if (result.isEmpty()) {
            return result;
        }
        return result;
    }

    private List<ValidMessage> validateRadioConfig(GsonRules.WifiRadioType radio, WifiRadioConfig radioConfig) {


        List<ValidMessage> messages = new ArrayList<>();

        // No copy means nothing to check or fill.
        if (radioConfig == null)
            return messages;


        // The shared distance text is used for every radio.
        String distance = this.distance;
        Integer dis = -1;


        // Text that does not parse, such as "--", leaves -1 to be checked against the rule.
        try {
            dis = Integer.parseInt(distance);
        } catch (Exception e) {
            // ignore this error
        }
        // The range comes from WifiRadioConfig's validator rule for distance.
        AttributeValidator.ValidatorRule rule = AttributeValidator.getRule(WifiRadioConfig.class, "distance");
        if (dis < rule.min || dis > rule.max) {
            messages.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.data_invalid_distance_range)));
        }

        // The country label is stored as the country tag.
        radioConfig.country = textview_country.getText().toString();

        // The op mode is converted back through the p2p switch.
        radioConfig.opmode = convertOpModeToP2pTag(radio, opmodeMap.get(radio)).getTag();
        // Non-outdoor devices send no distance.
        radioConfig.distance = isOutdoor ? dis : null;
        // Unboxed below. The switch read decides whether EnJet fields are processed.
        radioConfig.enjet_enable = getCurRadioEnjetStatus(radio);

        TextView textview_ap_time_slot = null;
        TextView textview_station = null;
        TextView textview_channel = null;
        TextView textview_channel_ht = null;
        TextView textview_transmit_power = null;

        switch (radio) {
            case RADIO_24G:
                textview_ap_time_slot = textview_ap_time_slot_24g;
                textview_station = textview_station_priority_24g;
                textview_channel = textview_channel_24g;
                textview_channel_ht = textview_channel_ht_24g;
                textview_transmit_power = textview_transmit_power_24g;

                break;
            case RADIO_5G:
                textview_ap_time_slot = textview_ap_time_slot_5g;
                textview_station = textview_station_priority_5g;
                textview_channel = textview_channel_5g;
                textview_channel_ht = textview_channel_ht_5g;
                textview_transmit_power = textview_transmit_power_5g;

                break;
            case RADIO_5G2:
                textview_ap_time_slot = textview_ap_time_slot_5g2;
                textview_station = textview_station_priority_5g2;
                textview_channel = textview_channel_5g2;
                textview_channel_ht = textview_channel_ht_5g2;
                textview_transmit_power = textview_transmit_power_5g2;
                break;


        }

        // EnJet fields are written only while EnJet is on and the copy has an enjet block.
        if (radioConfig.enjet_enable && radioConfig.enjet != null) {
            if (radioConfig.enjet.AP_role != null) {
                // "Auto" stores 0, a number is stored, and other text leaves the slot as it was.
                String value = textview_ap_time_slot.getText().toString();
                if (value.equals(getString(R.string.Auto))) {
                    radioConfig.enjet.AP_role.ap_time_slot = 0;
                } else {
                    try {
                        Integer id = Integer.parseInt(value);
                        radioConfig.enjet.AP_role.ap_time_slot = id;
                    } catch (Exception e) {
                        // ignore this error
                    }
                }
            }

            // The priority label's text is stored as is.
            if (radioConfig.enjet.Station_role != null){
                String value = textview_station.getText().toString();
                radioConfig.enjet.Station_role.priority = value;
            }
        }

        // Green mode follows the switch.
        boolean enableGreenMode = switch_green_mode.isChecked();
        radioConfig.green_mode = enableGreenMode;

        // An Auto channel is an error for modes without auto-channel support, and 0 is stored
        // either way.
        String channel = textview_channel.getText().toString();
        if (channel.equals(getString(R.string.Auto))) {
            if (!NVMUtils.supportAutoChannel(opmodeMap.get(radio))) {
                messages.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.Channel_WDS_AP_Invalid)));
            }

            // 0 means Auto.
            radioConfig.channel = 0;
        } else {
            try {
                radioConfig.channel = Integer.parseInt(channel);
            } catch (Exception e) {
                // ignore this catch
            }
        }

        // An unknown HT label gives null, and the exception it triggers is caught, leaving ht_mode
        // unchanged.
        try {
            GsonRules.ChannelHtMode channelHt = convertStringChannelHT(textview_channel_ht.getText().toString());
            radioConfig.ht_mode = channelHt.getTag();
        } catch (Exception e) {
            // ignore this catch
        }

        // With green mode on tx_power is null. Otherwise Auto is 0 and a number is parsed, while
        // other text leaves the value.
        if (!enableGreenMode) {
            String txPower = textview_transmit_power.getText().toString();
            if (txPower.equals(getString(R.string.Auto))) {
                radioConfig.tx_power = 0;
            } else {
                try {
                    radioConfig.tx_power = Integer.parseInt(txPower);
                } catch (Exception e) {
                }
            }
        } else {
            // Green mode sends no power value.
            radioConfig.tx_power = null;
        }

        return messages;
    }


    /** returns false for a radio type without an enjet switch **/
    public boolean getRadioOfEnjetStatus(GsonRules.WifiRadioType radio) {
        // Reads the EnJet switch of one radio; other radio types give false.
        switch (radio) {
            case RADIO_24G:
                return switch_enjet_24g.isChecked();
            case RADIO_5G:
                return switch_enjet_5g.isChecked();
            case RADIO_5G2:
                return switch_enjet_5g2.isChecked();
            default:
                return false;
        }
    }

    /**
     * Validates each radio's SSID copies. ACCESS_POINT is checked once, even when several radios
     * share it. AP-type modes check SSID "1" when EnJet is on, or SSIDs "1" and "2" otherwise.
     * Station modes check "-1", and WDS_BRIDGE has nothing to check.
     */
    public List<ValidMessage> getSsidConfigValidateResult() {

        boolean hasAP = false;
        List<ValidMessage> messages = new ArrayList<>();

        // Missing copies are skipped without a message.
        for (Map.Entry<GsonRules.WifiRadioType, GsonRules.OpMode> entry : opmodeMap.entrySet()) {
            GsonRules.WifiRadioType radio = entry.getKey();
            GsonRules.OpMode opmode = entry.getValue();
            boolean isEnjetOn = getRadioOfEnjetStatus(radio);
            GsonRules.OpModeApiType type = NVMUtils.transferToOpModeApiType(opmode, radio, isEnjetOn);

            // This local hasAP hides the field of the same name.
            if (type == GsonRules.OpModeApiType.ACCESS_POINT) {
                if (!hasAP)
                    hasAP = true;
                else // just add single access point mode
                    continue;
            }

            // STA, STA_AP and WDS_STA fall through to P2P_STA_AP.
            switch (opmode) {
                case ACCESS_POINT:
                case WDS_AP:
                    // The position value 1 tells getValidateSsidConfigData that this is the EnJet
                    // SSID.
                    if (isEnjetOn)
                        messages.addAll(getValidateSsidConfigData(type, "1", 1, WifiConfig.class));
                    else {
                    messages.addAll(getValidateSsidConfigData(type, "1", 0, WifiConfig.class));
                    messages.addAll(getValidateSsidConfigData(type, "2", 0, WifiConfig.class));
                    }
                    break;
                case STA:
                case STA_AP:
                case WDS_STA:

                // The station slot is validated as a StaModeConfig.
                case P2P_STA_AP:
                    messages.addAll(getValidateSsidConfigData(type, "-1", 0, StaModeConfig.class));
            }
        }

        if (messages.isEmpty()) {

        }


        return messages;
    }

    private List<ValidMessage> getValidateSsidConfigData(GsonRules.OpModeApiType mode, String ssidID, int Position, Class Class) {
        Object data = null;

        // Without a copy there is nothing to validate.
        if (ssidConfigs == null || ssidConfigs.get(mode) == null || ssidConfigs.get(mode).get(ssidID) == null) {
            return new ArrayList<>();
        } else {
            data = ssidConfigs.get(mode).get(ssidID);
        }

        if (data == null) {
            return new ArrayList<>();
        } else {
            List<ValidMessage> messages = new ArrayList<>();
            // isAssignableFrom holds when the expected class is the data's class or one of its
            // subclasses. Data of the wrong type gives the op-mode error.
            if (data instanceof WifiConfig && data.getClass().isAssignableFrom(Class)) {
                messages.addAll(validateSsidConfig(mode, (WifiConfig) data, ssidID, (Position == 1)));
            } else if (data instanceof StaModeConfig && data.getClass().isAssignableFrom(Class)) {
                messages.addAll(validateStaConfig((StaModeConfig) data));
            } else {
                // The op-mode error is added for data of an unexpected type.
                messages.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.data_invalid_opmode_error)));
            }
            
            return messages;
        }
    }

    /**
     * Validates one AP-type SSID from its widgets and writes name, bands, security, passphrase,
     * isolation and VLAN ID into the copy. Unknown SSID ids and other API types return no
     * messages.
     */
    private List<ValidMessage> validateSsidConfig(GsonRules.OpModeApiType opMode, WifiConfig ssidConfig, String ssidID, boolean isEnjetOn) {
        ToggleButton switch_ssid;
        EditText edittext_password;
        EditText edittext_ssid;
        EditText edittext_vlan_id;
        TextView textview_wifi_security;
        ToggleButton switch_vlan_isolation;

        CheckBox checkbox_24g_enable;
        CheckBox checkbox_5g_enable;
        CheckBox checkbox_5g2_enable;

        // band checkboxes exist only for the enjet and access point SSIDs
        boolean p2pSSID = false;

        // EnJet takes precedence, then the plain ACCESS_POINT type, then a type whose display tag
        // equals the WDS AP string.
        if (isEnjetOn) {
            switch_ssid = switch_ssid_enjet;
            edittext_ssid = edittext_wifi_ssid_enjet;
            edittext_password = edittext_wifi_passphrase_enjet;
            textview_wifi_security = textview_wifi_security_enjet;
            switch_vlan_isolation = switch_vlan_isolation_enjet;
            edittext_vlan_id = edittext_wifi_vlan_id_enjet;
            checkbox_24g_enable = checkbox_24g_enable_enjet;
            checkbox_5g_enable = checkbox_5g_enable_enjet;
            checkbox_5g2_enable = checkbox_5g2_enable_enjet;
            p2pSSID = true;
        } else if (opMode ==  GsonRules.OpModeApiType.ACCESS_POINT){
            switch (ssidID) {
                case "1":
                    switch_ssid = switch_ssid1;
                    edittext_ssid = edittext_ssid1;
                    edittext_password = edittext_password1;
                    textview_wifi_security = textview_wifi_security1;
                    switch_vlan_isolation = vlan_isolation1;
                    edittext_vlan_id = edittext_vlan_id1;
                    checkbox_24g_enable = checkbox_24g_enable1;
                    checkbox_5g_enable = checkbox_5g_enable1;
                    checkbox_5g2_enable = checkbox_5g2_enable1;
                    p2pSSID = true;

                    break;
                case "2":
                    switch_ssid = switch_ssid2;
                    edittext_ssid = edittext_ssid2;
                    edittext_password = edittext_password2;
                    textview_wifi_security = textview_wifi_security2;
                    switch_vlan_isolation = vlan_isolation2;
                    edittext_vlan_id = edittext_vlan_id2;
                    checkbox_24g_enable = checkbox_24g_enable2;
                    checkbox_5g_enable = checkbox_5g_enable2;
                    checkbox_5g2_enable = checkbox_5g2_enable2;
                    p2pSSID = true;

                    break;
                default:
                    return new ArrayList<>();
            }
        } else if (getResources().getString(R.string.wds_ap).equals(opMode.getDisplayTag(getContext()))) {
            // The WDS AP SSIDs have no band checkboxes, so bands are not checked.
            switch (ssidID) {
                case "1":
                    switch_ssid = switch_ssid1_wds_ap;
                    edittext_ssid = edittext_wifi_ssid1_wds_ap;
                    edittext_password = edittext_wifi_passphrase1_wds_ap;
                    textview_wifi_security = textview_wifi_security1_wds_ap;
                    switch_vlan_isolation = switch_vlan_isolation1_wds_ap;
                    edittext_vlan_id = edittext_wifi_vlan_id1_wds_ap;
                    break;
                case "2":
                    switch_ssid = switch_ssid2_wds_ap;
                    edittext_ssid = edittext_wifi_ssid2_wds_ap;
                    edittext_password = edittext_wifi_passphrase2_wds_ap;
                    textview_wifi_security = textview_wifi_security2_wds_ap;
                    switch_vlan_isolation = switch_vlan_isolation2_wds_ap;
                    edittext_vlan_id = edittext_wifi_vlan_id2_wds_ap;
                    break;
                default:
                    return new ArrayList<>();
            }
            p2pSSID = false;
            checkbox_24g_enable = null;
            checkbox_5g_enable = null;
            checkbox_5g2_enable = null;

        } else {
            return new ArrayList<>();
        }

        List<ValidMessage> messages = new ArrayList<>();
        String enableBands = "";
        // Only SSIDs with band checkboxes rebuild enable_bands.
        if (p2pSSID) {

            // For normal AP SSIDs, a disabled box counts as off even if checked, since its radio
            // is not in plain AP. EnJet boxes are read as they are.
            enableBands = NVMUtils.setEnableBands(isEnjetOn ? checkbox_24g_enable.isChecked() : checkbox_24g_enable.isEnabled()  && checkbox_24g_enable.isChecked(),
                                                  isEnjetOn ? checkbox_5g_enable.isChecked()  : checkbox_5g_enable.isEnabled()   && checkbox_5g_enable.isChecked(),
                                                  isEnjetOn ? checkbox_5g2_enable.isChecked() : checkbox_5g2_enable.isEnabled() && checkbox_5g2_enable.isChecked());

        }

        // A switched-off SSID, or one without a usable band, is disabled and nothing else is
        // checked.
        if (!switch_ssid.isChecked() || (p2pSSID && enableBands.isEmpty())) {
            ssidConfig.enable = false;
            if (p2pSSID)ssidConfig.enable_bands = null;

        } else {

            // The name is checked and stored as typed.
            String ssidName = edittext_ssid.getText().toString();
            // The length limit of 1 to 32 counts Java characters.
            if (ssidName.length() < 1 || ssidName.length() > 32) {
                messages.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.SSID_Length_Invalid)));
            }
            // Checked against the pattern from AttributeValidator.getPattern(".*", true).
            if (!AttributeValidator.getPattern(".*", true).matcher(ssidName).matches()) {
                messages.add(new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), getString(R.string.SSID))));
            }


            // The security is read back from the label's display text.
            String securityTag = textview_wifi_security.getText().toString();
            GsonRules.EncryptType type = null;
            String passwd = null;
            // With STA_AP or P2P_STA_AP support, a label equal to the WEP tag drops the security
            // block.
            if ((hasSTA_AP || hasWDS_STA_AP) && securityTag.equals(GsonRules.EncryptType.WEP.getTag())) {
                ssidConfig.wireless_security = null;
            }
            // Without a security block, security and passphrase are neither checked nor written.
            if (ssidConfig.wireless_security != null) {
                type = ((GsonRules.EncryptType) AttributeValidator.RestEnum.fromDisplayTag(getActivity(), GsonRules.EncryptType.class, securityTag, false));
                // The WPA3-aware display text of WPA2_PSK is also accepted as WPA2_PSK.
                if (type == null && supportWpa3 && securityTag.equals(GsonRules.EncryptType.WPA2_PSK.getDisplayTag(getContext(), true)))
                    type = GsonRules.EncryptType.WPA2_PSK;
                if (type == null) {
                    messages.add(new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), getString(R.string.Security))));
                }

                // The passphrase is read whatever the type, but checked only for WPA2 modes.
                passwd = edittext_password.getText().toString();
                // WPA2 passphrases need 8 to 63 ASCII characters or exactly 64 hex digits. Under 8
                // characters gives the length message. Otherwise a mismatch, such as 70
                // characters, gives the format message.
                if (type == GsonRules.EncryptType.WPA2_PSK || type == GsonRules.EncryptType.WPA2WPA3_PSK) {
                    // The pattern joins two alternatives: 8 to 63 characters in the 0x00 to 0x7F
                    // range, or 64 hex digits.
                    Pattern PASS_PATTERN = AttributeValidator.getPattern("^[\\x00-\\x7F]{8,63}$|^[0-9a-fA-F]{64}$", true);
                    if (passwd.length() < 8) {
                        messages.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.Password_Length_Invalid)));
                    } else if (!PASS_PATTERN.matcher(passwd).matches())
                        messages.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.Password_Invalid)));
                }
            }

            ssidConfig.vlan_isolation = switch_vlan_isolation.isChecked();

            // An unparsable VLAN ID becomes 0.
            Integer vid = 0;
            String vid_str = edittext_vlan_id.getText().toString();

            try {
                vid = Integer.parseInt(vid_str);
            } catch (Exception e) {
                // ignore this error
            }

            // The VLAN ID range is checked only while isolation is on. The ID is stored either
            // way.
            if (ssidConfig.vlan_isolation) {
                AttributeValidator.ValidatorRule rule = AttributeValidator.getRule(WifiConfig.class, "vlan_id");
                if (vid < rule.min || vid > rule.max) {
                    messages.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.VLan_ID_Invalid)));
                }
            }

            // Values are written even when messages were added, so the copy reflects the screen.
            ssidConfig.vlan_id = vid;
            ssidConfig.ssid_name = ssidName;
            if (p2pSSID)ssidConfig.enable_bands = enableBands;
                // Security fields are written only when the copy has a security block.
                if (ssidConfig.wireless_security != null) {
                    // An unknown type stores an empty encryption.
                    ssidConfig.wireless_security.encryption = type != null ? type.getTag() : "";
                    if (type == GsonRules.EncryptType.WPA2_PSK || type == GsonRules.EncryptType.WPA2WPA3_PSK) {
                        if (ssidConfig.wireless_security.wpa == null)
                            ssidConfig.wireless_security.wpa = new WifiSecurityConfig.PskConfig();
                        ssidConfig.wireless_security.wpa.passphrase = passwd;
                    } else if (type == GsonRules.EncryptType.DISABLED || type == GsonRules.EncryptType.OWE) {
                        ssidConfig.wireless_security.wpa = null;
                    }

                    // Non-disabled types get key_interval 3600.
                    if (type != GsonRules.EncryptType.DISABLED) {
                        ssidConfig.wireless_security.key_interval = 3600;
                    }

            }
        }

        return messages;
    }

    private List<ValidMessage> validateStaConfig(StaModeConfig staConfig) {
        List<ValidMessage> validMessages = new ArrayList<>();
        //check ssid
        String ssid = edittext_wifi_ssid_sta.getText().toString();
        // Validates the station SSID from its widgets and writes name, encryption, passphrase and
        // auth type into the copy. The name must be 1 to 32 characters.
        if(ssid.length()<1|| ssid.length()>32 )
            validMessages.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.SSID_Length_Invalid)));
        Pattern ssidPattern = AttributeValidator.getPattern(".*", true);
        if(!ssidPattern.matcher(ssid).matches()) {
            validMessages.add(new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), getString(R.string.SSID))));
        }
        String securityStr = textview_wifi_security_sta.getText().toString();
        // The security comes from the label, with the WPA3-aware WPA2_PSK text accepted as a
        // fallback.
        GsonRules.EncryptType2 encryption = (GsonRules.EncryptType2) AttributeValidator.RestEnum.fromDisplayTag(getActivity(), GsonRules.EncryptType2.class,securityStr,true);
        if(encryption == null ){
            if(supportWpa3 && securityStr.equals(GsonRules.EncryptType2.WPA2_PSK.getDisplayTag(getContext(), true)))
                encryption=GsonRules.EncryptType2.WPA2_PSK;
        }

        if(encryption == null){
            validMessages.add(new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), getString(R.string.Security))));
        }
        //check passphrase
        String psk = edittext_wifi_passphrase_sta.getText().toString();
        // WPA and WPA2 passphrases follow the same 8 to 63 ASCII or 64-hex rule as the AP SSIDs.
        if( encryption == GsonRules.EncryptType2.WPA2_PSK || encryption == GsonRules.EncryptType2.WPA_PSK ) {
            String RegEx = "^[\\x00-\\x7F]{8,63}$|^[0-9a-fA-F]{64}$";
            Pattern pskPattern = AttributeValidator.getPattern(RegEx, true);
            if (psk.length()<8) {
                validMessages.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.Password_Length_Invalid)));

            }else if (!pskPattern.matcher(psk).matches()) {
                validMessages.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.Password_Invalid)));
            }
        }
        //config
        staConfig.ssid_name = ssid;
        // An unknown encryption is stored as an empty tag.
        staConfig.encryption = (encryption!=null)?encryption.getTag():"";
        if(encryption == GsonRules.EncryptType2.WPA2_PSK || encryption == GsonRules.EncryptType2.WPA_PSK) {
            staConfig.wpa.passphrase = psk;
        }

        //set auth type when enable PSK security, AES if none is chosen
        if(encryption != GsonRules.EncryptType2.DISABLED && encryption != GsonRules.EncryptType2.WEP){
            // Any encryption other than DISABLED and WEP, including an unknown one, gets
            // staAuthType or AES written into wpa.
            GsonRules.AuthType2 authType = (staAuthType == null) ? GsonRules.AuthType2.AES : staAuthType;
            staConfig.wpa.auth_type = authType.getTag();
        }

        return validMessages;
    }

    public List<ValidMessage> getWdsLinkConfigValidateResult() {
        List<ValidMessage> validMessages = new ArrayList<>();
        // Validates the link of the WDS AP radio, or of the bridge radio when no WDS AP exists.
        // Without either there is nothing to check.
        GsonRules.WifiRadioType radio_type = getOpmodeRadioType(GsonRules.OpMode.WDS_AP);
        boolean isWdsBridge = false;
        if(radio_type == null){
            radio_type =getOpmodeRadioType(GsonRules.OpMode.WDS_BRIDGE);
            if(radio_type != null)
                isWdsBridge = true;
        }
        // No WDS radio means no messages.
        if(radio_type == null)
            return validMessages;
        GsonRules.OpMode target_opmode = isWdsBridge ? GsonRules.OpMode.WDS_BRIDGE : GsonRules.OpMode.WDS_AP;
        // getEditedWdsLinkConfig gives null for WDS_AP with EnJet on, which skips validation.
        WdsLinkConfig wdsConfig = getEditedWdsLinkConfig(target_opmode , radio_type);
        if(wdsConfig == null)
            return validMessages;
        //skip WDS link validation when editing WDS_AP while the device is currently in WDS_AP mode
        if( !(!isWdsBridge && getCurEnjtOnOpMode() == GsonRules.OpMode.WDS_AP) ){
            // validateWdsLinkConfig also writes the peers and passphrase into the config.
            validMessages.addAll(validateWdsLinkConfig(isWdsBridge, wdsConfig));
        }
        validMessages.isEmpty();
        return validMessages;
    }

    private List<ValidMessage> validateWdsLinkConfig(boolean isWdsBridge, WdsLinkConfig config) {
        List<ValidMessage> validMessages = new ArrayList<>();
        //check security
        String securityStr = textview_wds_link_security.getText().toString();
        // The label must show the display text of the config's stored security. Any mismatch or
        // unknown tag gives a security error.
        GsonRules.WDSLinkSecurityType encryption = (GsonRules.WDSLinkSecurityType) AttributeValidator.RestEnum.fromTag(GsonRules.WDSLinkSecurityType.class, config.security);
        if(encryption == null || !securityStr.equals(encryption.getDisplayTag(getContext()))){
            validMessages.add(new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), getString(R.string.Security))));
        }
        //check Network Key
        String passphrase = edittext_wds_link_passphrase.getText().toString();
        // Only CCMP needs a passphrase. It must have at least 8 characters, no leading or trailing
        // space, and match the 8 to 63 ASCII or 64-hex pattern.
        if(encryption == GsonRules.WDSLinkSecurityType.CCMP) {
            String RegEx = "^[\\x00-\\x7F]{8,63}$|^[0-9a-fA-F]{64}$";
            Pattern passphrasePattern = AttributeValidator.getPattern(RegEx, true);
            if (passphrase.length()<8) {
                validMessages.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.AES_Passphrase_Length_Invalid)));

            }else if (passphrase.startsWith(" ")||passphrase.endsWith(" ")) {
                validMessages.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.AES_Passphrase_Space_Invalid)));

            }else if (!passphrasePattern.matcher(passphrase).matches()) {
                validMessages.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.AES_Passphrase_Invalid)));
            }

        }

        //check Remote Address 1-4
        List<ToggleButton> switchList = new ArrayList<>();
        // The four peer switches and MAC texts are paired by index.
        switchList.add(switch_wds_link_mac1);
        switchList.add(switch_wds_link_mac2);
        switchList.add(switch_wds_link_mac3);
        switchList.add(switch_wds_link_mac4);
        List<String> macStrings = new ArrayList<>();
        macStrings.add(edittext_wds_link_mac1.getText().toString());
        macStrings.add(edittext_wds_link_mac2.getText().toString());
        macStrings.add(edittext_wds_link_mac3.getText().toString());
        macStrings.add(edittext_wds_link_mac4.getText().toString());

        // Each slot is checked, and each non-empty MAC is compared with every later one.
        for (int i = 0;  i < macStrings.size() ; i++) {
            String mac = macStrings.get(i);
            // checkMacAddresRule also stores each valid slot in the config.
            ValidMessage rule_check_error = checkMacAddresRule(switchList.get(i) , mac, i ,config );
            if(rule_check_error!=null)
                validMessages.add(rule_check_error);
            //check duplicate
            if( !mac.isEmpty() ) {
                // Every later equal MAC adds a message. Example: three equal MACs give three
                // messages, two for the first and one for the second.
                for (int j = i+1; j < macStrings.size(); j++) {
                    String next_mac = macStrings.get(j);
                    if(next_mac.equals(mac)){
                        validMessages.add(new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.DuplicateMAC), next_mac)));
                    }
                }
            }
        }
        //set
        config.passphrase = passphrase;
        // The passphrase field is written into the config after the checks.
        return validMessages;
    }

    private ValidMessage checkMacAddresRule(ToggleButton aSwitch, String mac, int i, WdsLinkConfig config) {
        // An empty MAC is an error only while its switch is on; otherwise it is stored as empty
        // and disabled.
        if( TextUtils.isEmpty(mac) ){
            if(aSwitch.isChecked()){
                String title = getString(R.string.MAC_Address) + " " + (i+1);
                return  new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Empty_Error), title));
            }
        }else {
            // Six uppercase hex pairs separated by ':' or '-'. The second digit of the first pair
            // must be even, so the lowest bit of the first byte is 0. Example: "02:11:22:33:44:55"
            // passes and "01:11:22:33:44:55" fails.
            Pattern pattern = Pattern.compile("^([0-9A-F][02468ACE][:-])([0-9A-F]{2}[:-]){4}([0-9A-F]{2})$");
            if (!pattern.matcher(mac).matches()) {
                String title = getString(R.string.MAC_Address) + " " + (i + 1);
                return new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Format_Error), title));
            }
        }
        // Any array whose length is not four is replaced by four empty slots.
        if(config.nawds == null || config.nawds.length!=4 ){
            config.nawds = new WdsLinkConfig.WdsLinkNode[4];
        }
        if(config.nawds[i] == null )
            config.nawds[i]= new WdsLinkConfig.WdsLinkNode();
        // Slots that fail return early above and keep their old values. Those that pass get the
        // uppercased MAC and the switch state.
        config.nawds[i].dev_mac_addr = mac.toUpperCase();
        config.nawds[i].enable = aSwitch.isChecked();
        return null;
    }

    /**
     * Always returns null.
     */
    public static DeviceBackup_Info getBackupData() {
        return null;
    }

    /**
     * Has no body.
     */
    private void setRSSISeekbarValue(String value) {
    }

    /**
     * Implements CompoundButton.OnCheckedChangeListener with no action.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
    }
}
