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

public class Tab_DeviceDashboard_config_Wireless extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "Config-Wireless";
    /**
     * Constant false, so any code guarded by it never runs unless this is changed.
     */
    private static final boolean DEBUG=false;

    /**
     * Static field: it outlives any single fragment and points at one instance at most.
     */
    private static Tab_DeviceDashboard_config_Wireless mThis=null;

    /**
     * Lets the host learn whether spanning tree should be on after wireless changes.
     */
    public interface DashboardWirelessListener {
        void updateSpanningTree(boolean enableStp);
    }
    /**
     * Starts null, so any use must allow for no listener being set.
     */
    private DashboardWirelessListener callback=null;

    // View Components
    private RelativeLayout layout_progress;
    private LinearLayout layout_child;
    private NestedScrollView scrollView;

    private ToggleButton switch_green_mode;

    /**
     * Unlike the maps below, this one starts null, so every read must check for null before use.
     */
    private Map<GsonRules.OpModeApiType, Map<String, Object>> ssidConfigs= null;
    /**
     * Keyed by enum in a HashMap, so each band or mode holds one config and a later put replaces
     * the earlier one.
     */
    private Map<GsonRules.WdsLinkMode, WdsLinkConfig> wdsConfigMap = new HashMap<>();
    private Map<GsonRules.WifiRadioType, WifiRadioConfig> wifiRadioConfigMap = new HashMap<>();
    private Map<GsonRules.WifiRadioType, GsonRules.OpMode> opmodeMap = new HashMap<>();

    private int devTaskCount = 0;
    private GsonRules.RegDomainType reg_domain = null;
    private GsonRules.AuthType2 staAuthType = null;

    private LinearLayout wireless24gh_layout, wireless5gh_layout, wireless5_2gh_layout; // ax
    private LinearLayout layout_ax_24g, layout_ax_5g, layout_ax_5g2; // ax
    private ToggleButton switch_ax_24g, switch_ax_5g, switch_ax_5g2;

    private LinearLayout layout_p2p_24g, layout_p2p_5g, layout_p2p_5g2, layout_enjet_24g, layout_enjet_5g, layout_enjet_5g2; //EnJet
    private ToggleButton switch_p2p_24g, switch_p2p_5g, switch_p2p_5g2, switch_enjet_24g, switch_enjet_5g, switch_enjet_5g2; //EnJet

    private LinearLayout linear_ssid1, linear_ssid2, linear_ssid_enjet;
    private LinearLayout layout_ssid1_all, layout_ssid2_all;
    private EditText edittext_ssid1, edittext_ssid2;
    private TextView textview_wifi_security1, textview_wifi_security2;
    private View divider_ssid1_enable, divider_ssid2_enable;
    private LinearLayout layout_vlanid1, layout_vlanid2, layout_wifi_passphrase1, layout_wifi_passphrase2;
    private CheckBox checkbox_24g_enable1, checkbox_24g_enable2, checkbox_5g_enable1, checkbox_5g_enable2, checkbox_5g2_enable1, checkbox_5g2_enable2,
                     checkbox_24g_enable_enjet, checkbox_5g_enable_enjet, checkbox_5g2_enable_enjet;

    private ToggleButton vlan_isolation1, vlan_isolation2;
    private EditText edittext_vlan_id1, edittext_vlan_id2, edittext_password1, edittext_password2;
    private TextView textview_wifi_security_enjet;
    private ToggleButton switch_ssid1, switch_ssid2, switch_ssid_enjet, switch_vlan_isolation_enjet;
    private ToggleButton switch_guest_network1, switch_guest_network2;

    private EndCursorEditText edittext_wds_link_mac1, edittext_wds_link_mac2, edittext_wds_link_mac3, edittext_wds_link_mac4;
    private ToggleButton switch_wds_link_mac1, switch_wds_link_mac2, switch_wds_link_mac3, switch_wds_link_mac4;
    private EditText edittext_wds_link_passphrase;
    private TextView textview_wds_link_security;

    private LinearLayout layout_ssid_ap, layout_ssid_wds_ap, linear_wds_ap_ssid1, linear_wds_ap_ssid2, layout_ssid_sta;
    private EditText edittext_wifi_ssid_enjet, edittext_wifi_vlan_id_enjet, edittext_wifi_passphrase_enjet, edittext_wifi_ssid1_wds_ap, edittext_wifi_passphrase1_wds_ap, edittext_wifi_vlan_id1_wds_ap, edittext_wifi_ssid2_wds_ap, edittext_wifi_passphrase2_wds_ap, edittext_wifi_vlan_id2_wds_ap, edittext_wifi_ssid_sta, edittext_wifi_passphrase_sta; //EnJet
    private TextView textview_wifi_security_sta;
    private TextView textview_ssid_sta_title;
    private LinearLayout layout_ssid_enjet, layout_wifi_passphrase_sta, layout_wifi_passphrase_enjet, layout_wifi_passphrase1_wds_ap, layout_wifi_passphrase2_wds_ap, layout_vlanid_enjet, layout_vlanid1_wds_ap, layout_vlanid2_wds_ap; //EnJet
    private ToggleButton switch_vlan_isolation1_wds_ap, switch_vlan_isolation2_wds_ap; //EnJet
    private ToggleButton switch_ssid1_wds_ap, switch_ssid2_wds_ap; //EnJet
    private TextView textview_wifi_security1_wds_ap, textview_wifi_security2_wds_ap; //EnJet
    private LinearLayout layout_wds_link, layout_wds_link_passphrase; //EnJet
    private LinearLayout layout_radio_wrapper_24g,layout_radio_wrapper_5g,layout_radio_wrapper_5g2;
    private LinearLayout layout_ap_wrapper_24g,layout_ap_wrapper_5g,layout_ap_wrapper_5g2;
    private LinearLayout layout_distance;
    private LinearLayout layout_guest_network1, layout_guest_network2;
    private TextView textview_5g1_title;
    private LinearLayout layout_enable_bands_enjet;
    private LinearLayout layout_station_priority_24g,layout_station_priority_5g,layout_station_priority_5g2; // Station Priority
    private LinearLayout layout_ap_time_slot_24g,layout_ap_time_slot_5g,layout_ap_time_slot_5g2; // AP Time Slot
    private TextView textview_ap_time_slot_24g,textview_ap_time_slot_5g,textview_ap_time_slot_5g2; // AP Time Slot
    private View divider_ssid2_wds_ap_enable, divider_ssid1_wds_ap_enable, divider_ssid_enjet_enable;

    private TextView textview_channel_24g,textview_transmit_power_24g,textview_channel_ht_24g,textview_opmode_24g;
    private TextView textview_station_priority_24g;
    private TextView textview_channel_5g,textview_transmit_power_5g,textview_channel_ht_5g,textview_opmode_5g;
    private TextView textview_station_priority_5g;
    private TextView textview_channel_5g2,textview_transmit_power_5g2,textview_channel_ht_5g2,textview_opmode_5g2;
    private TextView textview_station_priority_5g2;

    private ImageView txpower5g2_go,txpower5g_go,txpower24g_go,country_go;

    private TextView textview_country,textview_distance;

    private String distance_km;

    /**
     * Held as text and null until set, so an empty or unset VLAN ID stays apart from a numeric
     * one.
     */
    private String vlanID0=null;
    private String vlanID1=null;
    private String vlanIDenjet=null;
    private String vlanIDwds0=null;
    private String vlanIDwds1=null;
    private boolean isOutdoor = false;

    private String distance = null;

    private boolean greenMode  = false;
    private boolean greenMode0 = false;

    /**
     * These are boxed Integers so that null can stand for a value never read, which a plain int
     * could not show.
     */
    private Integer  txpower24g0  = null;
    private Integer  txpower5g0   = null;
    private Integer  txpower5g20  = null;
    private Integer  channel24g0  = null;
    private Integer  channel5g0   = null;
    private Integer  channel5g20  = null;
    private GsonRules.ChannelHtMode channelHT24g0 = null;
    private GsonRules.ChannelHtMode channelHT5g0  = null;
    private GsonRules.ChannelHtMode channelHT5g20 = null;

    /**
     * -1 is the start value for both bounds, so a range check must treat a negative bound as not
     * yet known rather than as a real limit.
     */
    private int maxTxPower = -1;  // Tx Power Max
    private int minTxPower = -1;  // Tx Power Min
    private GsonRules.ChannelHtMode channelHt24g = null;

    private boolean supportWpa3 = false;
    private boolean support_hwmode_ax = false;  //HwMode-AX

    private boolean hasEnjet = false;

    /**
     * Starts true, so the restriction applies until something clears it.
     */
    private boolean withFccRestrict = true;

    private boolean support_wds_setting = false;

    private boolean hasAP = false;
    private boolean hasWDS_AP = false;
    private boolean hasWDS_STA = false;
    private boolean hasSTA = false;
    private boolean hasSTA_AP = false;
    private boolean hasWDS_bridge = false; //WDSBridge
    private boolean hasWDS_STA_AP = false; //WDS AP-STA

    private boolean flagCountry = false;
    /**
     * A radio with no entry here makes get() return null, and unboxing that into a boolean throws
     * NullPointerException, so read it with a default or containsKey.
     */
    private Map<GsonRules.WifiRadioType, Boolean> flag_countryMap=new HashMap<>();
    private boolean extender_edited=false;
    private boolean channel_lock=false; //Channel-Lock

    private List<GsonRules.Country> array_Country=null;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment, so
     * anything posted runs on that thread.
     */
    private Handler handler = new Handler();
    private GsonRules.Country currentCountry = null;

    /**
     * A separate map per radio type; the two maps share the same key and value types, so one can
     * be copied into the other entry by entry.
     */
    private HashMap<GsonRules.WifiRadioType,ChannelListInfo> channelHTMap = new HashMap<>();
    private HashMap<GsonRules.WifiRadioType,ChannelListInfo> channelHTMap0 = new HashMap<>();
}
