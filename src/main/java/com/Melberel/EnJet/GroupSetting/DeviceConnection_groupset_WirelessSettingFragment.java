/*
 * Edits the wireless settings that are applied to a group of devices. It covers per-radio values
 * (country, channel, bandwidth, transmit power, green mode, distance and EnJet role), the SSID
 * profiles for access point, WDS access point or station modes, and up to four WDS link peers.
 * onCreateView binds the views and makes the fragment their click listener. initView then attaches
 * watchers that copy typed text straight into the config objects, and initData builds those
 * objects from the activity's samples with saved values laid over them before drawing each radio.
 * While an asynchronous channel list request is outstanding, channel_lock blocks the country,
 * green mode, channel and bandwidth pickers. Next cancels that request and validates, which also
 * writes widget values back into the maps. On success it hands every map to the activity and opens
 * the system settings step.
 */
package com.Melberel.EnJet.GroupSetting;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.View.EndCursorEditText;
import com.Melberel.EnJet.storage.ValidMessage;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.HttpConnectorBase;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import connect.gson.ChannelListInfo;
import connect.gson.DevCapability;
import connect.gson.GuestNetworkConfig;
import connect.gson.StaModeConfig;
import connect.gson.WdsLinkConfig;
import connect.gson.WifiConfig;
import connect.gson.WifiRadioConfig;
import connect.gson.WifiSecurityConfig;
import connect.gson.metadata.GsonRules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The fragment is its own click and checked-change listener, so one onClick and one
 * onCheckedChanged handle every view registered with this.
 *
 * Settings screen for wireless options applied to a group of devices. One instance handles every
 * click and check change through onClick and onCheckedChanged. onCreateView binds the views and
 * registers the listeners.
 *
 * Fragment for the group wireless settings. Edits in its inputs are written straight into the
 * config objects held in the two maps below, so later readers of those maps see the user's
 * changes.
 *
 * Group wireless settings page. One onClick handles every clickable row and switch, dispatching on
 * the view id. Each "_go" row either moves focus to its edit field or opens the same picker as its
 * text view.
 *
 * Wireless setting screen of the device connection group flow.
 *
 * Fragment that manages the wireless settings applied to a device group.
 *
 * Fragment for the group wireless settings. The helpers read its widgets into the config objects
 * they are given and report problems as a list of ValidMessage instead of throwing.
 */
@SuppressWarnings("unchecked")
public class DeviceConnection_groupset_WirelessSettingFragment extends Fragment implements
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    /**
     * Log tag for this screen; the log calls below pass the same literal string instead of this
     * constant.
     */
    private static final String TAG = "Groupset-Wireless";
    private static final boolean DEBUG = false;
    private static final boolean QUIT_AS_CHANNEL_FAILED = true;
    // ===============SSIDs===================================
    private EditText edittext_ssid1, edittext_ssid2, edittext_wifi_ssid1_wds_ap, edittext_wifi_ssid2_wds_ap, edittext_wifi_ssid_sta, edittext_wifi_ssid_enjet;
    /**
     * Passphrase fields. The access point and EnJet ones copy into
     * wireless_security.wpa.passphrase of their SSID config as the user types. The station one
     * copies when it gains focus, and the WDS link one copies into the first WDS link config.
     */
    private EditText edittext_password1, edittext_password2, edittext_wifi_passphrase1_wds_ap, edittext_wifi_passphrase2_wds_ap, edittext_wifi_passphrase_enjet, edittext_wifi_passphrase_sta, edittext_wds_link_passphrase;
    /**
     * Four WDS peer MAC fields. Index 0 to 3 of nawds in the WDS link config matches fields 1 to
     * 4, and their watchers reformat input into colon-separated upper-case pairs.
     */
    private EndCursorEditText edittext_wds_link_mac1, edittext_wds_link_mac2, edittext_wds_link_mac3, edittext_wds_link_mac4;
    /**
     * VLAN id fields. When one loses focus while empty it is filled with "0", and
     * validateSsidConfig parses the text again at Next.
     */
    private EditText edittext_vlan_id1, edittext_vlan_id2, edittext_wifi_vlan_id1_wds_ap, edittext_wifi_vlan_id2_wds_ap, edittext_wifi_vlan_id_enjet;
    /**
     * Security labels show the display tag of the chosen encryption. At validation the text is
     * parsed back to an enum, so what is shown decides the saved encryption.
     */
    private TextView textview_wifi_security1, textview_wifi_security2, textview_wifi_security1_wds_ap, textview_wifi_security2_wds_ap, textview_wds_link_security, textview_wifi_security_enjet, textview_wifi_security_sta;
    private LinearLayout layout_ssid_enjet;
    /**
     * Green mode, country and per-radio station priority rows; displayOpmode shows or hides them
     * according to the op mode groups it builds.
     */
    private LinearLayout layout_green_mode,
            layout_station_priority_24g, layout_station_priority_5g, layout_station_priority_5g2;
    /**
     * Green mode switch; while checked, the transmit power pickers are refused and
     * validateRadioConfig stores a null power.
     */
    private ToggleButton switch_green_mode;
    /**
     * Guest network switches for SSID 1 and 2; turning one on disables and clears VLAN isolation
     * of the same SSID through updateVlanIsolation.
     */
    private ToggleButton switch_guest_network1, switch_guest_network2;
    /**
     * Enable switches for each SSID set and for the four WDS peers; the peer switches also decide
     * whether the 2.4G bandwidth is forced to HT40.
     */
    private ToggleButton switch_ssid1, switch_ssid2, switch_ssid1_wds_ap, switch_ssid2_wds_ap, switch_wds_link_mac1, switch_wds_link_mac2, switch_wds_link_mac3, switch_wds_link_mac4, switch_ssid_enjet;
    /**
     * VLAN isolation switches; setVlanIDLayout copies their state into vlan_isolation of the
     * matching SSID config and shows the VLAN id row only while checked.
     */
    private ToggleButton vlan_isolation1, vlan_isolation2, switch_vlan_isolation1_wds_ap, switch_vlan_isolation2_wds_ap, switch_vlan_isolation_enjet;
    private GsonRules.OpMode opmode = null;

    /**
     * Containers of the SSID detail rows for each mode; the linear_* ones collapse with their
     * enable switch and the layout_* ones hold passphrase and VLAN id rows.
     */
    private LinearLayout linear_ssid1, linear_ssid2, layout_wifi_passphrase1, layout_wifi_passphrase2,
            layout_vlanid1, layout_vlanid2, linear_wds_ap_ssid1, linear_wds_ap_ssid2, layout_wifi_passphrase1_wds_ap,
            layout_wifi_passphrase2_wds_ap, layout_vlanid1_wds_ap, layout_vlanid2_wds_ap, layout_wifi_passphrase_enjet,
            layout_vlanid_enjet, linear_ssid_enjet, layout_ssid_wds_ap, layout_ssid_ap, layout_wds_link_passphrase, layout_wifi_passphrase_sta, layout_ssid_sta;
    /**
     * Section containers: WDS link block, the three radio sections and the EnJet band row. Radio
     * sections are hidden by initDevCapability when a radio is not supported.
     */
    private LinearLayout layout_wds_link, wireless5gh_layout, wireless24gh_layout, wireless5_2gh_layout, layout_enable_bands_enjet;
    /**
     * Per-radio rows. The *_wrapper rows are handed to RadioConfigLayouts through mThis so
     * displayOpmode can toggle them together; the p2p rows show only with WDS support.
     */
    private LinearLayout layout_enjet_24g, layout_enjet_5g, layout_enjet_5g2, layout_ap_time_slot_24g, layout_ap_time_slot_5g, layout_ap_time_slot_5g2,
            layout_ap_wrapper_24g, layout_ap_wrapper_5g, layout_ap_wrapper_5g2, layout_p2p_24g,layout_p2p_5g,layout_p2p_5g2,layout_country,layout_distance;
    private LinearLayout layout_guest_network1, layout_guest_network2;
    /**
     * Title of the station profile block; set to the STA or WDS STA string by displayOpmode.
     */
    private TextView textview_ssid_sta_title;
    /**
     * Per-radio EnJet time slot labels plus country and distance labels; validateRadioConfig reads
     * the country label text straight into every radio's country field.
     */
    private TextView textview_ap_time_slot_24g, textview_ap_time_slot_5g, textview_ap_time_slot_5g2, textview_5g1_title, textview_country, textview_distance;
    /**
     * Station priority labels; validateRadioConfig stores their text as the priority of the EnJet
     * station role.
     */
    private TextView textview_station_priority_24g, textview_station_priority_5g, textview_station_priority_5g2;
    /**
     * Channel and bandwidth labels. Channel text is "Auto", a number or "--", and bandwidth text
     * is a ChannelHtMode display tag that convertStringChannelHT maps back to the enum.
     */
    private TextView textview_channel_ht_24g, textview_channel_5g, textview_channel_5g2, textview_channel_ht_5g, textview_channel_ht_5g2, textview_channel_24g;
    /**
     * Op mode labels, one per radio, filled by setOpmodeTextView from the cached op mode.
     */
    private TextView textview_opmode_24g, textview_opmode_5g, textview_opmode_5g2;
    /**
     * Transmit power labels; "Auto" stands for a stored power of 0 and a number for that power.
     */
    private TextView textview_transmit_power_24g, textview_transmit_power_5g, textview_transmit_power_5g2;

    /**
     * VLAN ids, as strings, remembered by updateSSIDConfigData for each SSID set; setVlanIDLayout
     * puts them back into the field when isolation is turned off, showing "--" when none was
     * stored.
     */
    private String vlanID01 = null, vlanID02 = null, vlanIDenjet = null, vlanIDwds0 = null, vlanIDwds1 = null;
    /**
     * Picker arrows for country and transmit power; setTxPowerAndCountryView hides them in green
     * mode, and for country only when the domain is FCC.
     */
    private ImageView country_go,txpower24g_go,txpower5g_go,txpower5g2_go;
    /**
     * Band checkboxes for SSID 1, SSID 2 and EnJet. NVMUtils.setEnableBands turns three of them
     * into the enable_bands string of a WifiConfig.
     */
    private CheckBox checkbox_24g_enable1, checkbox_24g_enable2, checkbox_24g_enable_enjet,
            checkbox_5g_enable1, checkbox_5g_enable2, checkbox_5g_enable_enjet,
            checkbox_5g2_enable1, checkbox_5g2_enable2, checkbox_5g2_enable_enjet;
    /**
     * Dividers shown and hidden together with the SSID detail containers by expandedSSIDView.
     */
    private View divider_ssid1_enable, divider_ssid2_enable,
            divider_ssid1_wds_ap_enable, divider_ssid2_wds_ap_enable, divider_ssid_enjet_enable;

    /**
     * EnJet switches, one per radio; onClick keeps at most one of them on by clearing the others.
     */
    private ToggleButton switch_enjet_24g, switch_enjet_5g, switch_enjet_5g2;
    /**
     * Per-radio p2p switches whose checked state is copied into wdsOnMap by setP2pValue.
     */
    private ToggleButton switch_p2p_24g, switch_p2p_5g, switch_p2p_5g2;

    /**
     * Outer container of each radio section; displayOpmode reaches them through
     * RadioConfigLayouts.
     */
    private LinearLayout layout_radio_wrapper_24g, layout_radio_wrapper_5g, layout_radio_wrapper_5g2;

    /**
     * Static, so it is shared by all instances. newInstance does not set it.
     *
     * Overwritten each time onCreateView runs, so it points at the fragment whose view was created
     * most recently. It stays null until the first view is created.
     *
     * RadioConfigLayouts reads this fragment's layouts through this static reference, so it must
     * be set before any RadioConfigLayouts is constructed.
     */
    private static DeviceConnection_groupset_WirelessSettingFragment mThis;

    /**
     * Distance picked, kept as a decimal string; null until a radio config or the picker sets it.
     * validateRadioConfig parses it for every radio when the device is outdoor.
     */
    private String distance = null;
    /**
     * Unit suffix loaded in onCreateView and appended to the distance label, for example "5" plus
     * a space and the unit.
     */
    private String distance_km;
    /**
     * hasFcc starts true, while both green-mode flags start false.
     *
     * Together with green mode, this decides whether the country picker may open.
     *
     * greenMode0: green mode value before the last toggle
     */
    private boolean greenMode = false, greenMode0 = false, hasFcc = true;
    /**
     * Keyed by radio type. A type never put here makes get return null, not false, so unboxing
     * that result directly throws NullPointerException.
     *
     * Radio type mapped to whether EnJet is on for that radio. It is read only when building the
     * EnJet band string.
     *
     * enjetOnMap: store enjet on WifiRadioType
     */
    private Map<GsonRules.WifiRadioType, Boolean> enjetOnMap = new HashMap<>(), wdsOnMap = new HashMap<>();
    /**
     * Boxed Integer so that null, meaning nothing stored yet, stays distinct from a stored power
     * of 0.
     *
     * Each stays null until a power is picked for that radio; 0 means auto.
     */
    private Integer txpower24g0 = null; //green mode switch, txpower
    /**
     * Last transmit power of the 5G radio, kept so that leaving green mode can show it again.
     */
    private Integer txpower5g0 = null;
    /**
     * Last transmit power of the second 5G radio, used the same way.
     */
    private Integer txpower5g20 = null;
    /**
     * Radios this screen handles, appended by initDevCapability in 2.4G, 5G, 5G2 order.
     * validateRadioConfigs walks it and requestChannelList sends it with the request.
     */
    private List<GsonRules.WifiRadioType> radioList = new ArrayList<>(); // support radio list
    /**
     * One config per radio type. Putting the same type again replaces the earlier entry.
     *
     * One radio config per supported band; green mode and enJet changes are written here.
     */
    private HashMap<GsonRules.WifiRadioType, WifiRadioConfig> wifiRadioConfigMap = new HashMap<>();      // group wifi config
    /**
     * One WDS link config per radio. Screen edits such as peer MACs, passphrase and security reach
     * only the first value the map's iterator returns.
     */
    private HashMap<GsonRules.WifiRadioType, WdsLinkConfig> wdsConfigMap = new HashMap<>();          // group wds config
    /**
     * The value lists hold plain Objects, so readers must cast each element to the type that was
     * put there.
     *
     * Keys used here: "1" and "2" map to lists whose element 0 is a WifiConfig. List "1" also
     * holds a WifiConfig at index 1 for the enjet fields. "-1" maps to a list whose element 0 is a
     * StaModeConfig. A key that is present must map to a list long enough for the index read,
     * because List.get throws on a shorter list instead of returning null.
     *
     * Keyed by SSID index "1" or "2". Index 0 of each list holds that SSID's WifiConfig.
     *
     * Keyed by SSID id: "1" and "2", or "-1" for client modes. Each list holds the normal config
     * at index 0 and the EnJet config at index 1.
     *
     * Keys "1" and "2" hold the access point SSIDs and "-1" holds the station profile. Each value
     * list is indexed as described where the SSID 1 entry is read.
     */
    private Map<String, List<Object>> ssidConfigs = new HashMap<>();

    /**
     * Set to 8 and 26 in initDevCapability. The power picker offers 0 for Auto followed by 8
     * through 26, 20 entries in all.
     */
    private int maxTxPower = -1, minTxPower = -1;
    /**
     * 2.4G bandwidth that setDefaultWdsLinkHTMode replaced with HT40; null when there is nothing
     * to restore.
     */
    private GsonRules.ChannelHtMode channelHt24g = null;
    /**
     * While true, the country picker and the green mode switch refuse changes.
     *
     * When set, leaving the screen cancels the channel list request and clears this flag.
     *
     * True while a channel list request is outstanding.
     */
    private boolean channel_lock = false;

    /**
     * Countries allowed by the device's regulatory domain, filled by initDevCapability; when null
     * the country picker only shows a toast.
     */
    private List<GsonRules.Country> array_Country = null;
    /**
     * Country the screen works with. It is set from the radio config or default in initWifiRadio
     * and again when a channel list for a country arrives.
     */
    private GsonRules.Country currentCountry = null;
    /**
     * Latest channel list per radio. It is replaced as a whole on each successful response; while
     * it has no entry for a radio, the channel and bandwidth pickers of that radio show nothing.
     */
    private HashMap<GsonRules.WifiRadioType, ChannelListInfo> channelHTMap = new HashMap<>();

    /**
     * Set by displayOpmode to true only for ACCESS_POINT or WDS_AP and passed to
     * saveWirelessSettings at Next.
     */
    private boolean hasChannel = true;

    /**
     * Returns a fresh fragment with no arguments; every piece of state is built later in
     * onCreateView.
     */
    public static DeviceConnection_groupset_WirelessSettingFragment newInstance() {
        return new DeviceConnection_groupset_WirelessSettingFragment();
    }

    /**
     * Inflates the layout, binds every view and registers this fragment as their click listener,
     * then runs initView and initData in that order. Because the watchers added in initView act
     * only while a field is focused, the text initData writes into the fields is not copied back
     * into the configs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Boxed false used as the tag of the time slot and station priority rows below.
        Boolean booleanFalse = false;
        View view = inflater.inflate(R.layout.fragment_device_connection_groupset_wireless_setting, container, false);
        // Must come before initData: initWifiRadio calls displayOpmode, which builds
        // RadioConfigLayouts objects that read this fragment's layouts through mThis.
        mThis = this;

        // groupset header
        textview_5g1_title = view.findViewById(R.id.textview_5g1_title);
        RelativeLayout layout_back = view.findViewById(R.id.layout_back);
        layout_back.setOnClickListener(this);
        // country name
        textview_country = view.findViewById(R.id.textview_country);
        textview_country.setOnClickListener(this);

        textview_opmode_24g = view.findViewById(R.id.textview_opmode_24g);
        textview_opmode_24g.setOnClickListener(this);
        textview_opmode_5g = view.findViewById(R.id.textview_opmode_5g);
        textview_opmode_5g.setOnClickListener(this);
        textview_opmode_5g2 = view.findViewById(R.id.textview_opmode_5g2);
        textview_opmode_5g2.setOnClickListener(this);

        // channel view
        layout_enjet_24g = view.findViewById(R.id.layout_enjet_24g);
        layout_enjet_5g = view.findViewById(R.id.layout_enjet_5g);
        layout_enjet_5g2 = view.findViewById(R.id.layout_enjet_5g2);
        textview_channel_24g = view.findViewById(R.id.textview_channel_24g);
        textview_channel_5g = view.findViewById(R.id.textview_channel_5g);
        textview_channel_5g2 = view.findViewById(R.id.textview_channel_5_2g);
        // set onclick listener
        textview_channel_24g.setOnClickListener(this);
        textview_channel_5g.setOnClickListener(this);
        textview_channel_5g2.setOnClickListener(this);

        // ht channel view
        textview_channel_ht_24g = view.findViewById(R.id.textview_channel_ht_24g);
        textview_channel_ht_5g = view.findViewById(R.id.textview_channel_ht_5g);
        textview_channel_ht_5g2 = view.findViewById(R.id.textview_channel_ht_5_2g);
        // set onclick listener
        textview_channel_ht_24g.setOnClickListener(this);
        textview_channel_ht_5g.setOnClickListener(this);
        textview_channel_ht_5g2.setOnClickListener(this);

        // transmit power
        textview_transmit_power_24g = view.findViewById(R.id.textview_transmit_power_24g);
        textview_transmit_power_5g = view.findViewById(R.id.textview_transmit_power_5g);
        textview_transmit_power_5g2 = view.findViewById(R.id.textview_transmit_power_5_2g);
        // onclick listener
        textview_transmit_power_24g.setOnClickListener(this);
        textview_transmit_power_5g.setOnClickListener(this);
        textview_transmit_power_5g2.setOnClickListener(this);
        // Unit text read once here and appended by initWifiRadio and the distance picker.
        distance_km = getString(R.string.KM);

        // distance
        textview_distance = view.findViewById(R.id.textview_distance);
        textview_distance.setOnClickListener(this);

        //ap time slot view
        textview_ap_time_slot_24g = view.findViewById(R.id.textview_ap_time_slot_24g);
        textview_ap_time_slot_24g.setOnClickListener(this);
        textview_ap_time_slot_5g = view.findViewById(R.id.textview_ap_time_slot_5g);
        textview_ap_time_slot_5g.setOnClickListener(this);
        textview_ap_time_slot_5g2 = view.findViewById(R.id. textview_ap_time_slot_5g2);
        textview_ap_time_slot_5g2.setOnClickListener(this);

        // station priority view
        textview_station_priority_24g = view.findViewById(R.id.textview_station_priority_24g);
        textview_station_priority_24g.setOnClickListener(this);
        textview_station_priority_5g = view.findViewById(R.id.textview_station_priority_5g);
        textview_station_priority_5g.setOnClickListener(this);
        textview_station_priority_5g2 = view.findViewById(R.id.textview_station_priority_5g2);
        textview_station_priority_5g2.setOnClickListener(this);


        // enjet switches
        switch_enjet_24g = view.findViewById(R.id.switch_enjet_24g);
        switch_enjet_24g.setOnClickListener(this);
        switch_enjet_5g = view.findViewById(R.id.switch_enjet_5g);
        switch_enjet_5g.setOnClickListener(this);
        switch_enjet_5g2 = view.findViewById(R.id.switch_enjet_5g2);
        switch_enjet_5g2.setOnClickListener(this);

        // green mode
        switch_green_mode = view.findViewById(R.id.switch_green_mode);
        switch_green_mode.setOnClickListener(this);
        switch_green_mode.setTag(GsonRules.WifiRadioType.RADIO_5G.getTag());
        // layout for guest network
        layout_guest_network1 = view.findViewById(R.id.layout_guest_network1);
        layout_guest_network2 = view.findViewById(R.id.layout_guest_network2);

        // layout for p2p
        layout_p2p_24g = view.findViewById(R.id.layout_p2p_24g);
        layout_p2p_5g = view.findViewById(R.id.layout_p2p_5g);
        layout_p2p_5g2 = view.findViewById(R.id.layout_p2p_5g2);
        // toggle button for p2p
        switch_p2p_24g = (ToggleButton) view.findViewById(R.id.switch_p2p_24g);
        switch_p2p_5g = (ToggleButton) view.findViewById(R.id.switch_p2p_5g);
        switch_p2p_5g2 = (ToggleButton) view.findViewById(R.id.switch_p2p_5g2);
        // onclick listener
        switch_p2p_24g.setOnClickListener(this);
        switch_p2p_5g.setOnClickListener(this);
        switch_p2p_5g2.setOnClickListener(this);

        // layout, text view for wds link
        layout_wds_link = view.findViewById(R.id.layout_wds_link);
        textview_wds_link_security = view.findViewById(R.id.textview_wds_link_security);
        textview_wds_link_security.setOnClickListener(this);

        // layout, edittext, icons, switch for wds link passphrase
        layout_wds_link_passphrase = view.findViewById(R.id.layout_wds_link_passphrase);
        edittext_wds_link_passphrase = view.findViewById(R.id.edittext_wds_link_passphrase);
        // Each focus listener moves the cursor to the end so typing appends to the existing text.
        edittext_wds_link_passphrase.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    edittext_wds_link_passphrase.setSelection(edittext_wds_link_passphrase.getText().length());
                }
            }
        });
        ImageView wds_link_passphrase_go = view.findViewById(R.id.wds_link_passphrase_go);
        wds_link_passphrase_go.setOnClickListener(this);
        // layout, edittext, switch for wds link MAC
        edittext_wds_link_mac1 = view.findViewById(R.id.edittext_wds_link_mac1);
        edittext_wds_link_mac1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    edittext_wds_link_mac1.setSelection(edittext_wds_link_mac1.getText().length());
                }
            }
        });
        edittext_wds_link_mac2 = view.findViewById(R.id.edittext_wds_link_mac2);
        edittext_wds_link_mac2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    edittext_wds_link_mac2.setSelection(edittext_wds_link_mac2.getText().length());
                }
            }
        });
        edittext_wds_link_mac3 = view.findViewById(R.id.edittext_wds_link_mac3);
        edittext_wds_link_mac3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    edittext_wds_link_mac3.setSelection(edittext_wds_link_mac3.getText().length());
                }
            }
        });
        edittext_wds_link_mac4 = view.findViewById(R.id.edittext_wds_link_mac4);
        edittext_wds_link_mac4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    edittext_wds_link_mac4.setSelection(edittext_wds_link_mac4.getText().length());
                }
            }
        });
        // Peer enable switches; a click goes to switchWdsLinkMacEnable with the peer index 0 to 3.
        switch_wds_link_mac1 = view.findViewById(R.id.switch_wds_link_mac1);
        switch_wds_link_mac2 = view.findViewById(R.id.switch_wds_link_mac2);
        switch_wds_link_mac3 = view.findViewById(R.id.switch_wds_link_mac3);
        switch_wds_link_mac4 = view.findViewById(R.id.switch_wds_link_mac4);
        switch_wds_link_mac1.setOnClickListener(this);
        switch_wds_link_mac2.setOnClickListener(this);
        switch_wds_link_mac3.setOnClickListener(this);
        switch_wds_link_mac4.setOnClickListener(this);

        // country
        country_go = view.findViewById(R.id.country_go);
        country_go.setOnClickListener(this);

        // ssid for sta
        ImageView wifi_ssid_go_sta = view.findViewById(R.id.wifi_ssid_go_sta);
        ImageView security_go_sta = view.findViewById(R.id.security_go_sta);
        ImageView passphrase_go_sta = view.findViewById(R.id.passphrase_go_sta);
        wifi_ssid_go_sta.setOnClickListener(this);
        security_go_sta.setOnClickListener(this);
        passphrase_go_sta.setOnClickListener(this);

        // ssid for enjet
        ImageView wifi_ssid_go_enjet = view.findViewById(R.id.wifi_ssid_go_enjet);
        ImageView security_go_enjet = view.findViewById(R.id.security_go_enjet);
        ImageView passphrase_go_enjet = view.findViewById(R.id.passphrase_go_enjet);
        ImageView vlan_id_go_enjet = view.findViewById(R.id.vlan_id_go_enjet);
        wifi_ssid_go_enjet.setOnClickListener(this);
        security_go_enjet.setOnClickListener(this);
        passphrase_go_enjet.setOnClickListener(this);
        vlan_id_go_enjet.setOnClickListener(this);

        // ssid1 for wds ap
        ImageView wifi_ssid_wds_ap_go1 = view.findViewById(R.id.wifi_ssid_wds_ap_go1);
        ImageView security_wds_ap_go1 = view.findViewById(R.id.security_wds_ap_go1);
        ImageView passphrase_wds_ap_go1 = view.findViewById(R.id.passphrase_wds_ap_go1);
        ImageView vlan_id_wds_ap_go1 = view.findViewById(R.id.vlan_id_wds_ap_go1);
        wifi_ssid_wds_ap_go1.setOnClickListener(this);
        security_wds_ap_go1.setOnClickListener(this);
        passphrase_wds_ap_go1.setOnClickListener(this);
        vlan_id_wds_ap_go1.setOnClickListener(this);

        // ssid2 for wds ap
        ImageView wifi_ssid_wds_ap_go2 = view.findViewById(R.id.wifi_ssid_wds_ap_go2);
        ImageView security_wds_ap_go2 = view.findViewById(R.id.security_wds_ap_go2);
        ImageView passphrase_wds_ap_go2 = view.findViewById(R.id.passphrase_wds_ap_go2);
        ImageView vlan_id_wds_ap_go2 = view.findViewById(R.id.vlan_id_wds_ap_go2);
        wifi_ssid_wds_ap_go2.setOnClickListener(this);
        security_wds_ap_go2.setOnClickListener(this);
        passphrase_wds_ap_go2.setOnClickListener(this);
        vlan_id_wds_ap_go2.setOnClickListener(this);

        layout_radio_wrapper_24g = view.findViewById(R.id.layout_radio_wrapper_24g);
        layout_ap_wrapper_24g = view.findViewById(R.id.layout_ap_wrapper_24g);
        layout_radio_wrapper_5g = view.findViewById(R.id.layout_radio_wrapper_5g);
        layout_ap_wrapper_5g = view.findViewById(R.id.layout_ap_wrapper_5g);

        layout_radio_wrapper_5g2 = view.findViewById(R.id.layout_radio_wrapper_5g2);
        layout_ap_wrapper_5g2 = view.findViewById(R.id.layout_ap_wrapper_5g2);

        ImageView wifi_ssid_go1 = view.findViewById(R.id.wifi_ssid_go1);
        ImageView passphrase_go1 = view.findViewById(R.id.passphrase_go1);
        ImageView security_go1 = view.findViewById(R.id.security_go1);
        ImageView vlan_id_go1 = view.findViewById(R.id.vlan_id_go1);
        wifi_ssid_go1.setOnClickListener(this);
        passphrase_go1.setOnClickListener(this);
        security_go1.setOnClickListener(this);
        vlan_id_go1.setOnClickListener(this);

        ImageView wifi_ssid_go2 = view.findViewById(R.id.wifi_ssid_go2);
        ImageView passphrase_go2 = view.findViewById(R.id.passphrase_go2);
        ImageView security_go2 = view.findViewById(R.id.security_go2);
        ImageView vlan_id_go2 = view.findViewById(R.id.vlan_id_go2);
        wifi_ssid_go2.setOnClickListener(this);
        passphrase_go2.setOnClickListener(this);
        security_go2.setOnClickListener(this);
        vlan_id_go2.setOnClickListener(this);

        ImageView distance_go = view.findViewById(R.id.distance_go);
        distance_go.setOnClickListener(this);
        ImageView channel_24g_go = view.findViewById(R.id.channel_24g_go);
        channel_24g_go.setOnClickListener(this);
        ImageView channelht_24g_go = view.findViewById(R.id.channelht_24g_go);
        channelht_24g_go.setOnClickListener(this);
        txpower24g_go = view.findViewById(R.id.txpower_24g_go);
        txpower24g_go.setOnClickListener(this);

        ImageView channel_5g_go = view.findViewById(R.id.channel_5g_go);
        channel_5g_go.setOnClickListener(this);
        ImageView channelht_5g_go = view.findViewById(R.id.channelht_5g_go);
        channelht_5g_go.setOnClickListener(this);
        txpower5g_go = view.findViewById(R.id.txpower_5g_go);
        txpower5g_go.setOnClickListener(this);

        ImageView channel_5g2_go = view.findViewById(R.id.channel_5g2_go);
        channel_5g2_go.setOnClickListener(this);
        ImageView channelht_5g2_go = view.findViewById(R.id.channelht_5g2_go);
        channelht_5g2_go.setOnClickListener(this);
        txpower5g2_go = view.findViewById(R.id.txpower_5g2_go);
        txpower5g2_go.setOnClickListener(this);

        ImageView wds_security_go = view.findViewById(R.id.wds_security_go);
        wds_security_go.setOnClickListener(this);
        ImageView time_slot_24g_go = view.findViewById(R.id.time_slot_24g_go);
        time_slot_24g_go.setOnClickListener(this);
        ImageView time_slot_5g_go = view.findViewById(R.id.time_slot_5g_go);
        time_slot_5g_go.setOnClickListener(this);
        ImageView time_slot_5g2_go = view.findViewById(R.id.time_slot_5g2_go);
        time_slot_5g2_go.setOnClickListener(this);

        ImageView priority_24g_go = view.findViewById(R.id.priority_24g_go);
        priority_24g_go.setOnClickListener(this);
        ImageView priority_5g_go = view.findViewById(R.id.priority_5g_go);
        priority_5g_go.setOnClickListener(this);
        ImageView priority_5g2_go = view.findViewById(R.id.priority_5g2_go);
        priority_5g2_go.setOnClickListener(this);

        wireless24gh_layout = view.findViewById(R.id.wireless24gh_layout);
        wireless5gh_layout = view.findViewById(R.id.wireless5gh_layout);
        wireless5_2gh_layout = view.findViewById(R.id.wireless5_2gh_layout);

        // The time slot and station priority rows start tagged false; initWifiRadio hides them and
        // displayOpmode decides whether they show.
        layout_ap_time_slot_24g = (LinearLayout) view.findViewById(R.id.layout_ap_time_slot_24g);
        layout_ap_time_slot_24g.setTag(booleanFalse);
        layout_ap_time_slot_5g = (LinearLayout) view.findViewById(R.id.layout_ap_time_slot_5g);
        layout_ap_time_slot_5g.setTag(booleanFalse);
        layout_ap_time_slot_5g2 = (LinearLayout) view.findViewById(R.id.layout_ap_time_slot_5g2);
        layout_ap_time_slot_5g2.setTag(booleanFalse);

        layout_station_priority_24g = (LinearLayout) view.findViewById(R.id.layout_station_priority_24g);
        layout_station_priority_24g.setTag(booleanFalse);
        layout_station_priority_5g = (LinearLayout) view.findViewById(R.id.layout_station_priority_5g);
        layout_station_priority_5g.setTag(booleanFalse);
        layout_station_priority_5g2 = (LinearLayout) view.findViewById(R.id.layout_station_priority_5g2);
        layout_station_priority_5g2.setTag(booleanFalse);

        layout_country = (LinearLayout) view.findViewById(R.id.layout_country);
        layout_green_mode = (LinearLayout) view.findViewById(R.id.layout_green_mode);
        layout_distance = view.findViewById(R.id.layout_distance);
        // Distance row only for outdoor devices; displayOpmode applies the same rule each time it
        // redraws.
        layout_distance.setVisibility(DeviceConnection_groupset_Activity.getIsOutdoor() ? View.VISIBLE : View.GONE);
        // ap setting
        layout_ssid_ap = view.findViewById(R.id.layout_ssid_ap);
        divider_ssid1_enable = view.findViewById(R.id.divider_ssid1_enable);
        divider_ssid2_enable = view.findViewById(R.id.divider_ssid2_enable);
        switch_ssid1 = (ToggleButton) view.findViewById(R.id.switch_ssid1);
        switch_ssid2 = (ToggleButton) view.findViewById(R.id.switch_ssid2);
        edittext_ssid1 = (EditText)view.findViewById(R.id.edittext_wifi_ssid1);
        edittext_ssid2 = (EditText)view.findViewById(R.id.edittext_wifi_ssid2);
        textview_wifi_security1 = (TextView)view.findViewById(R.id.textview_wifi_security1);
        textview_wifi_security2 = (TextView)view.findViewById(R.id.textview_wifi_security2);
        edittext_password1 = (EditText)view.findViewById(R.id.edittext_wifi_passphrase1);
        edittext_password2 = (EditText)view.findViewById(R.id.edittext_wifi_passphrase2);
        checkbox_24g_enable1 = (CheckBox) view.findViewById(R.id.checkbox_24g_enable1);
        checkbox_24g_enable2 = (CheckBox) view.findViewById(R.id.checkbox_24g_enable2);
        checkbox_5g_enable1 = (CheckBox) view.findViewById(R.id.checkbox_5g_enable1);
        checkbox_5g_enable2 = (CheckBox) view.findViewById(R.id.checkbox_5g_enable2);
        checkbox_5g2_enable1 = (CheckBox) view.findViewById(R.id.checkbox_5g2_enable1);
        checkbox_5g2_enable2 = (CheckBox) view.findViewById(R.id.checkbox_5g2_enable2);

        vlan_isolation1 = (ToggleButton) view.findViewById(R.id.switch_vlan_isolation1);
        vlan_isolation2 = (ToggleButton) view.findViewById(R.id.switch_vlan_isolation2);
        edittext_vlan_id1 = (EditText)view.findViewById(R.id.edittext_wifi_vlan_id1);
        edittext_vlan_id2 = (EditText)view.findViewById(R.id.edittext_wifi_vlan_id2);
        switch_guest_network1 = (ToggleButton) view.findViewById(R.id.switch_guest_network1);
        switch_guest_network2 = (ToggleButton) view.findViewById(R.id.switch_guest_network2);
        switch_ssid1.setOnClickListener(this);
        switch_ssid2.setOnClickListener(this);
        checkbox_24g_enable1.setOnClickListener(this);
        checkbox_24g_enable2.setOnClickListener(this);
        checkbox_5g_enable1.setOnClickListener(this);
        checkbox_5g_enable2.setOnClickListener(this);
        checkbox_5g2_enable1.setOnClickListener(this);
        checkbox_5g2_enable2.setOnClickListener(this);
        vlan_isolation1.setOnClickListener(this);
        vlan_isolation2.setOnClickListener(this);
        switch_guest_network1.setOnClickListener(this);
        switch_guest_network2.setOnClickListener(this);
        textview_wifi_security1.setOnClickListener(this);
        textview_wifi_security2.setOnClickListener(this);
        // ssid1
        linear_ssid1 = view.findViewById(R.id.linear_ssid1);
        linear_ssid2 = view.findViewById(R.id.linear_ssid2);
        layout_wifi_passphrase1 = view.findViewById(R.id.layout_wifi_passphrase1);
        layout_wifi_passphrase2 = view.findViewById(R.id.layout_wifi_passphrase2);
        layout_vlanid1 = view.findViewById(R.id.layout_vlanid1);
        layout_vlanid2 = view.findViewById(R.id.layout_vlanid2);

        // ap setting for wds ap
        layout_ssid_wds_ap = view.findViewById(R.id.layout_ssid_wds_ap);
        divider_ssid1_wds_ap_enable = view.findViewById(R.id.divider_ssid1_wds_ap_enable);
        divider_ssid2_wds_ap_enable = view.findViewById(R.id.divider_ssid2_wds_ap_enable);
        switch_ssid1_wds_ap = (ToggleButton) view.findViewById(R.id.switch_ssid1_wds_ap);
        switch_ssid2_wds_ap = (ToggleButton) view.findViewById(R.id.switch_ssid2_wds_ap);
        edittext_wifi_ssid1_wds_ap = (EditText)view.findViewById(R.id.edittext_wifi_ssid1_wds_ap);
        edittext_wifi_ssid2_wds_ap = (EditText)view.findViewById(R.id.edittext_wifi_ssid2_wds_ap);
        textview_wifi_security1_wds_ap = (TextView)view.findViewById(R.id.textview_wifi_security1_wds_ap);
        textview_wifi_security2_wds_ap = (TextView)view.findViewById(R.id.textview_wifi_security2_wds_ap);
        edittext_wifi_passphrase1_wds_ap = (EditText)view.findViewById(R.id.edittext_wifi_passphrase1_wds_ap);
        edittext_wifi_passphrase2_wds_ap = (EditText)view.findViewById(R.id.edittext_wifi_passphrase2_wds_ap);

        switch_vlan_isolation1_wds_ap = (ToggleButton) view.findViewById(R.id.switch_vlan_isolation1_wds_ap);
        switch_vlan_isolation2_wds_ap = (ToggleButton) view.findViewById(R.id.switch_vlan_isolation2_wds_ap);
        edittext_wifi_vlan_id1_wds_ap = (EditText)view.findViewById(R.id.edittext_wifi_vlan_id1_wds_ap);
        edittext_wifi_vlan_id2_wds_ap = (EditText)view.findViewById(R.id.edittext_wifi_vlan_id2_wds_ap);
        // on click
        switch_ssid1_wds_ap.setOnClickListener(this);
        switch_ssid2_wds_ap.setOnClickListener(this);
        switch_vlan_isolation1_wds_ap.setOnClickListener(this);
        switch_vlan_isolation2_wds_ap.setOnClickListener(this);
        textview_wifi_security1_wds_ap.setOnClickListener(this);
        textview_wifi_security2_wds_ap.setOnClickListener(this);
        // ssid1
        linear_wds_ap_ssid1 = view.findViewById(R.id.linear_wds_ap_ssid1);
        linear_wds_ap_ssid2 = view.findViewById(R.id.linear_wds_ap_ssid2);
        layout_wifi_passphrase1_wds_ap = view.findViewById(R.id.layout_wifi_passphrase1_wds_ap);
        layout_wifi_passphrase2_wds_ap = view.findViewById(R.id.layout_wifi_passphrase2_wds_ap);
        layout_vlanid1_wds_ap = view.findViewById(R.id.layout_vlanid1_wds_ap);
        layout_vlanid2_wds_ap = view.findViewById(R.id.layout_vlanid2_wds_ap);

        // ssid1 for sta
        layout_ssid_sta = view.findViewById(R.id.layout_ssid_sta);
        textview_ssid_sta_title = view.findViewById(R.id.textview_ssid_sta_title);
        textview_wifi_security_sta = view.findViewById(R.id.textview_wifi_security_sta);
        edittext_wifi_ssid_sta = view.findViewById(R.id.edittext_wifi_ssid_sta);
        edittext_wifi_passphrase_sta = view.findViewById(R.id.edittext_wifi_passphrase_sta);
        layout_wifi_passphrase_sta = view.findViewById(R.id.layout_wifi_passphrase_sta);
        textview_wifi_security_sta.setOnClickListener(this);

        layout_ssid_enjet = view.findViewById(R.id.layout_ssid_enjet);
        divider_ssid_enjet_enable = view.findViewById(R.id.divider_ssid_enjet_enable);
        switch_ssid_enjet = (ToggleButton) view.findViewById(R.id.switch_ssid_enjet);
        edittext_wifi_ssid_enjet = view.findViewById(R.id.edittext_wifi_ssid_enjet);
        textview_wifi_security_enjet = view.findViewById(R.id.textview_wifi_security_enjet);
        edittext_wifi_passphrase_enjet = view.findViewById(R.id.edittext_wifi_passphrase_enjet);

        checkbox_24g_enable_enjet = (CheckBox) view.findViewById(R.id.checkbox_24g_enable_enjet);
        checkbox_5g_enable_enjet = (CheckBox) view.findViewById(R.id.checkbox_5g_enable_enjet);
        checkbox_5g2_enable_enjet = (CheckBox) view.findViewById(R.id.checkbox_5g2_enable_enjet);

        switch_vlan_isolation_enjet = (ToggleButton) view.findViewById(R.id.switch_vlan_isolation_enjet);
        edittext_wifi_vlan_id_enjet = view.findViewById(R.id.edittext_wifi_vlan_id_enjet);
        // The EnJet SSID switch cannot be changed by hand; updateSSIDConfigData sets it from the
        // EnJet config.
        switch_ssid_enjet.setEnabled(false);
        switch_ssid_enjet.setAlpha(0.5f);
        switch_vlan_isolation_enjet.setOnClickListener(this);

        // The EnJet band checkboxes are read-only; updateSSIDConfigData checks them from the
        // radios whose EnJet switch is on.
        checkbox_24g_enable_enjet.setEnabled(false);
        checkbox_24g_enable_enjet.setAlpha(0.5f);
        checkbox_5g_enable_enjet.setEnabled(false);
        checkbox_5g_enable_enjet.setAlpha(0.5f);
        checkbox_5g2_enable_enjet.setEnabled(false);
        checkbox_5g2_enable_enjet.setAlpha(0.5f);
        textview_wifi_security_enjet.setOnClickListener(this);
        linear_ssid_enjet = view.findViewById(R.id.linear_ssid_enjet);
        layout_wifi_passphrase_enjet = view.findViewById(R.id.layout_wifi_passphrase_enjet);
        layout_enable_bands_enjet = view.findViewById(R.id.layout_enable_bands_enjet);
        layout_vlanid_enjet = view.findViewById(R.id.layout_vlanid_enjet);

        Button nextbutton = view.findViewById(R.id.btn_next);
        nextbutton.setOnClickListener(this);
        // initView must run before initData so that the watchers already exist, yet their focus
        // checks keep initData's setText calls from writing back into the configs.
        initView();
        initData();
        return view;
    }

    /**
     * Wires up focus and text-change listeners for the wireless settings inputs
     * (SSID, passphrase, VLAN ID, WDS link MAC addresses) so that edits are written back
     * into the matching configuration objects.
     */
    private void initView() {
        // Moves the cursor to the end whenever the SSID 1 field gains focus.
        edittext_ssid1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus)
                    edittext_ssid1.setSelection(edittext_ssid1.getText().length());
            }
        });

        edittext_password1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus)
                    edittext_password1.setSelection(edittext_password1.getText().length());
            }
        });

        // Cursor to the end on focus. On losing focus an empty field becomes "0"; since the field
        // is no longer focused, the watcher below does not copy that 0 into the config.
        edittext_vlan_id1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus) {
                    edittext_vlan_id1.setSelection(edittext_vlan_id1.getText().length());
                } else {
                    if (TextUtils.isEmpty(edittext_vlan_id1.getText()))
                        edittext_vlan_id1.setText("0");
                }
            }
        });

        edittext_ssid2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus)
                    edittext_ssid2.setSelection(edittext_ssid2.getText().length());
            }
        });

        edittext_password2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus)
                    edittext_password2.setSelection(edittext_password2.getText().length());
            }
        });

        edittext_vlan_id2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus) {
                    edittext_vlan_id2.setSelection(edittext_vlan_id2.getText().length());
                } else {
                    if (TextUtils.isEmpty(edittext_vlan_id2.getText()))
                        edittext_vlan_id2.setText("0");
                }
            }
        });

        // Copies SSID 1 text into ssid_name of the normal SSID 1 config on every keystroke, but
        // only while the field has focus, so text set by code is ignored.
        edittext_ssid1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (edittext_ssid1.isFocused()) {
                    GsonRules.OpMode opMode = GsonRules.OpMode.ACCESS_POINT;

                    // Key "1", index 0 is the normal SSID 1 config; when the key is missing or the
                    // entry is null nothing is written.
                    List<Object> configs = ssidConfigs.get("1");
                    Object config = configs == null ? null : configs.get(0);
                    if (config == null)
                        return;
                    ((WifiConfig) config).ssid_name = edittext_ssid1.getText().toString();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        edittext_password1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (edittext_password1.isFocused()) {
                    GsonRules.OpMode opMode = GsonRules.OpMode.ACCESS_POINT;

                    List<Object> configs = ssidConfigs.get("1");
                    Object config = configs == null ? null : configs.get(0);
                    if (config == null)
                        return;
                    ((WifiConfig) config).wireless_security.wpa.passphrase = edittext_password1.getText().toString();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Parses the VLAN id on each keystroke. Text that is not a number, such as an empty field,
        // returns before writing. For example, deleting "12" down to "1" stores 1, and clearing
        // the field then leaves 1 in the config.
        edittext_vlan_id1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (edittext_vlan_id1.isFocused()) {
                    GsonRules.OpMode opMode = GsonRules.OpMode.ACCESS_POINT;

                    int current_vlan_id = 0;
                    try {
                        current_vlan_id = Integer.parseInt(edittext_vlan_id1.getText().toString());
                    } catch (Exception e) {
                        return;
                    }

                    List<Object> configs = ssidConfigs.get("1");
                    Object config = configs == null ? null : configs.get(0);
                    if (config == null)
                        return;
                    ((WifiConfig) config).vlan_id = current_vlan_id;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Same as the SSID 1 watcher, but for SSID 2 at key "2", index 0.
        edittext_ssid2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (edittext_ssid2.isFocused()) {
                    GsonRules.OpMode opMode = GsonRules.OpMode.ACCESS_POINT;

                    List<Object> configs = ssidConfigs.get("2");
                    Object config = configs == null ? null : configs.get(0);
                    if (config == null)
                        return;

                    ((WifiConfig) config).ssid_name = edittext_ssid2.getText().toString();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        edittext_password2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (edittext_password2.isFocused()) {
                    GsonRules.OpMode opMode = GsonRules.OpMode.ACCESS_POINT;

                    List<Object> configs = ssidConfigs.get("2");
                    Object config = configs == null ? null : configs.get(0);
                    if (config == null)
                        return;
                    ((WifiConfig) config).wireless_security.wpa.passphrase = edittext_password2.getText().toString();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // SSID 2 VLAN id; a value that does not parse returns early and keeps the last stored
        // number.
        edittext_vlan_id2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (edittext_vlan_id2.isFocused()) {
                    GsonRules.OpMode opMode = GsonRules.OpMode.ACCESS_POINT;

                    int current_vlan_id = 0;
                    try {
                        current_vlan_id = Integer.parseInt(edittext_vlan_id2.getText().toString());
                    } catch (Exception e) {
                        return;
                    }
                    List<Object> configs = ssidConfigs.get("2");
                    Object config = configs == null ? null : configs.get(0);
                    if (config == null)
                        return;
                    ((WifiConfig) config).vlan_id = current_vlan_id;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Focus listeners for the WDS access point fields mirror the access point ones, including
        // the "0" put into an empty VLAN field on blur.
        edittext_wifi_ssid1_wds_ap.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus)
                    edittext_wifi_ssid1_wds_ap.setSelection(edittext_wifi_ssid1_wds_ap.getText().length());
            }
        });

        edittext_wifi_passphrase1_wds_ap.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus)
                    edittext_wifi_passphrase1_wds_ap.setSelection(edittext_wifi_passphrase1_wds_ap.getText().length());
            }
        });

        edittext_wifi_vlan_id1_wds_ap.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus) {
                    edittext_wifi_vlan_id1_wds_ap.setSelection(edittext_wifi_vlan_id1_wds_ap.getText().length());
                } else {
                    if (TextUtils.isEmpty(edittext_wifi_vlan_id1_wds_ap.getText()))
                        edittext_wifi_vlan_id1_wds_ap.setText("0");
                }
            }
        });

        edittext_wifi_ssid2_wds_ap.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus)
                    edittext_wifi_ssid2_wds_ap.setSelection(edittext_wifi_ssid2_wds_ap.getText().length());
            }
        });

        edittext_wifi_passphrase2_wds_ap.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus)
                    edittext_wifi_passphrase2_wds_ap.setSelection(edittext_wifi_passphrase2_wds_ap.getText().length());
            }
        });

        edittext_wifi_vlan_id2_wds_ap.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus) {
                    edittext_wifi_vlan_id2_wds_ap.setSelection(edittext_wifi_vlan_id2_wds_ap.getText().length());
                } else {
                    if (TextUtils.isEmpty(edittext_wifi_vlan_id2_wds_ap.getText()))
                        edittext_wifi_vlan_id2_wds_ap.setText("0");
                }
            }
        });

        // The WDS access point fields write into the same key "1" and "2" configs as the access
        // point fields; which set is visible depends on the op mode.
        edittext_wifi_ssid1_wds_ap.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (edittext_wifi_ssid1_wds_ap.isFocused()) {
                    GsonRules.OpMode opMode = GsonRules.OpMode.WDS_AP;

                    List<Object> configs = ssidConfigs.get("1");
                    Object config = configs == null ? null : configs.get(0);
                    if (config == null)
                        return;
                    ((WifiConfig) config).ssid_name = edittext_wifi_ssid1_wds_ap.getText().toString();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        edittext_wifi_passphrase1_wds_ap.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (edittext_wifi_passphrase1_wds_ap.isFocused()) {
                    GsonRules.OpMode opMode = GsonRules.OpMode.WDS_AP;

                    List<Object> configs = ssidConfigs.get("1");
                    Object config = configs == null ? null : configs.get(0);
                    if (config == null)
                        return;
                    ((WifiConfig) config).wireless_security.wpa.passphrase = edittext_wifi_passphrase1_wds_ap.getText().toString();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Unlike the access point VLAN watcher, a value that does not parse here stores 0.
        // Clearing the field therefore sets vlan_id to 0.
        edittext_wifi_vlan_id1_wds_ap.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (edittext_wifi_vlan_id1_wds_ap.isFocused()) {
                    GsonRules.OpMode opMode = GsonRules.OpMode.WDS_AP;

                    int current_vlan_id = 0;
                    try {
                        current_vlan_id = Integer.parseInt(edittext_wifi_vlan_id1_wds_ap.getText().toString());
                    } catch (Exception e) {
                    }
                    List<Object> configs = ssidConfigs.get("1");
                    Object config = configs == null ? null : configs.get(0);
                    if (config == null)
                        return;
                    ((WifiConfig) config).vlan_id = current_vlan_id;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        edittext_wifi_ssid2_wds_ap.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (edittext_wifi_ssid2_wds_ap.isFocused()) {
                    GsonRules.OpMode opMode = GsonRules.OpMode.WDS_AP;

                    List<Object> configs = ssidConfigs.get("2");
                    Object config = configs == null ? null : configs.get(0);
                    if (config == null)
                        return;
                    ((WifiConfig) config).ssid_name = edittext_wifi_ssid2_wds_ap.getText().toString();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        edittext_wifi_passphrase2_wds_ap.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (edittext_wifi_passphrase2_wds_ap.isFocused()) {
                    GsonRules.OpMode opMode = GsonRules.OpMode.WDS_AP;

                    List<Object> configs = ssidConfigs.get("2");
                    Object config = configs == null ? null : configs.get(0);
                    if (config == null)
                        return;
                    ((WifiConfig) config).wireless_security.wpa.passphrase = edittext_wifi_passphrase2_wds_ap.getText().toString();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // WDS access point SSID 2 VLAN id; a value that does not parse stores 0, as for SSID 1.
        edittext_wifi_vlan_id2_wds_ap.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (edittext_wifi_vlan_id2_wds_ap.isFocused()) {
                    GsonRules.OpMode opMode = GsonRules.OpMode.WDS_AP;

                    int current_vlan_id = 0;
                    try {
                        current_vlan_id = Integer.parseInt(edittext_wifi_vlan_id2_wds_ap.getText().toString());
                    } catch (Exception e) {
                    }
                    List<Object> configs = ssidConfigs.get("2");
                    Object config = configs == null ? null : configs.get(0);
                    if (config == null)
                        return;
                    ((WifiConfig) config).vlan_id = current_vlan_id;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Copies the WDS link passphrase after each change while focused. It returns when there is
        // no WDS link config at all.
        edittext_wds_link_passphrase.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (edittext_wds_link_passphrase.isFocused()) {
                    if (!hasWdsLinkConfig(null))
                        return;

                    //只判斷第一個值就好
                    WdsLinkConfig config = wdsConfigMap.values().iterator().next();
                    if (config != null)
                        config.passphrase = edittext_wds_link_passphrase.getText().toString();
                }
            }
        });

        // MAC watcher. last_char and preLength record the text before each change so a backspace
        // over ':' can be detected.
        edittext_wds_link_mac1.addTextChangedListener(new TextWatcher() {

            private String last_char;
            private int preLength;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                // Length and last character before the edit; an empty field records "" as its last
                // character.
                preLength = charSequence.length();
                last_char = charSequence.length() > 0 ? charSequence.charAt(charSequence.length() - 1) + "" : "";
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The listener is removed while editTextWdsLinkMacChanged rewrites the text,
                // because that setText would otherwise call this watcher again; it is added back
                // right after.
                edittext_wds_link_mac1.removeTextChangedListener(this);

                // isDeleting is true when the text got shorter and used to end in ':'. For
                // example, backspace on "AA:" leaves "AA", which is shortened once more to "A", so
                // the colon and the digit before it go together.
                editTextWdsLinkMacChanged(0, edittext_wds_link_mac1, preLength > charSequence.length() && last_char.equals(":"));

                edittext_wds_link_mac1.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Same MAC handling for peer 2, slot index 1.
        edittext_wds_link_mac2.addTextChangedListener(new TextWatcher() {
            private String last_char;
            private int preLength;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                preLength = charSequence.length();
                last_char = charSequence.length() > 0 ? charSequence.charAt(charSequence.length() - 1) + "" : "";
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                edittext_wds_link_mac2.removeTextChangedListener(this);

                editTextWdsLinkMacChanged(1, edittext_wds_link_mac2, preLength > charSequence.length() && last_char.equals(":"));

                edittext_wds_link_mac2.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Same MAC handling for peer 3, slot index 2.
        edittext_wds_link_mac3.addTextChangedListener(new TextWatcher() {
            private String last_char;
            private int preLength;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                preLength = charSequence.length();
                last_char = charSequence.length() > 0 ? charSequence.charAt(charSequence.length() - 1) + "" : "";
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                edittext_wds_link_mac3.removeTextChangedListener(this);

                editTextWdsLinkMacChanged(2, edittext_wds_link_mac3, preLength > charSequence.length() && last_char.equals(":"));

                edittext_wds_link_mac3.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Same MAC handling for peer 4, slot index 3.
        edittext_wds_link_mac4.addTextChangedListener(new TextWatcher() {
            private String last_char;
            private int preLength;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                preLength = charSequence.length();
                last_char = charSequence.length() > 0 ? charSequence.charAt(charSequence.length() - 1) + "" : "";
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                edittext_wds_link_mac4.removeTextChangedListener(this);

                editTextWdsLinkMacChanged(3, edittext_wds_link_mac4, preLength > charSequence.length() && last_char.equals(":"));

                edittext_wds_link_mac4.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Focus listeners for the EnJet fields; the empty VLAN field becomes "0" on blur, as for
        // the other sets.
        edittext_wifi_ssid_enjet.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus)
                    edittext_wifi_ssid_enjet.setSelection(edittext_wifi_ssid_enjet.getText().length());
            }
        });

        edittext_wifi_passphrase_enjet.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus)
                    edittext_wifi_passphrase_enjet.setSelection(edittext_wifi_passphrase_enjet.getText().length());
            }
        });

        edittext_wifi_vlan_id_enjet.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus) {
                    edittext_wifi_vlan_id_enjet.setSelection(edittext_wifi_vlan_id_enjet.getText().length());
                } else {
                    if (TextUtils.isEmpty(edittext_wifi_vlan_id_enjet.getText()))
                        edittext_wifi_vlan_id_enjet.setText("0");
                }
            }
        });

        // EnJet SSID text goes to the EnJet copy of SSID 1, stored at index 1 of key "1".
        edittext_wifi_ssid_enjet.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (edittext_wifi_ssid_enjet.isFocused()) {
                    getCurEnjtOnOpMode();

                    // Index 1 holds the EnJet config; a null entry means nothing is written.
                    List<Object> configs = ssidConfigs.get("1");
                    Object config = configs == null ? null : configs.get(1);
                    if (config == null)
                        return;
                    ((WifiConfig) config).ssid_name = edittext_wifi_ssid_enjet.getText().toString();
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // EnJet passphrase, written into the index 1 config while focused.
        edittext_wifi_passphrase_enjet.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (edittext_wifi_passphrase_enjet.isFocused()) {
                    getCurEnjtOnOpMode();

                    List<Object> configs = ssidConfigs.get("1");
                    Object config = configs == null ? null : configs.get(1);
                    if (config == null)
                        return;

                    ((WifiConfig) config).wireless_security.wpa.passphrase = edittext_wifi_passphrase_enjet.getText().toString();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // EnJet VLAN id; a value that does not parse stores 0, as in the WDS access point
        // watchers.
        edittext_wifi_vlan_id_enjet.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (edittext_wifi_vlan_id_enjet.isFocused()) {
                    getCurEnjtOnOpMode();

                    int current_vlan_id = 0;
                    try {
                        current_vlan_id = Integer.parseInt(edittext_wifi_vlan_id_enjet.getText().toString());
                    } catch (Exception e) {
                    }

                    List<Object> configs = ssidConfigs.get("1");
                    Object config = configs == null ? null : configs.get(1);
                    if (config == null)
                        return;

                    ((WifiConfig) config).vlan_id = current_vlan_id;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Copies the current station SSID text into the StaModeConfig at key "-1" when the field
        // gains focus. Later typing is not copied here; validateStaConfig reads the field again at
        // Next.
        edittext_wifi_ssid_sta.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus) {

                    List<Object> configs = ssidConfigs.get("-1");
                    Object config = configs == null ? null : configs.get(0);
                    if (config == null)
                        return;
                    ((StaModeConfig) config).ssid_name = edittext_wifi_ssid_sta.getText().toString();
                }
            }
        });

        // Copies the current station passphrase into the StaModeConfig's wpa when the field gains
        // focus; validateStaConfig reads the field again at Next.
        edittext_wifi_passphrase_sta.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus) {
                    List<Object> configs = ssidConfigs.get("-1");
                    Object config = configs == null ? null : configs.get(0);
                    if (config == null)
                        return;
                    ((StaModeConfig) config).wpa.passphrase = edittext_wifi_passphrase_sta.getText().toString();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Clears the static reference only if it still points here, so a newer fragment whose view
        // was created since keeps its reference.
        if (mThis == this) mThis = null;

        super.onDestroyView();
    }

    /**
     * Builds this screen's working data. It reads capabilities and supported radios from the
     * activity, copies the sample SSID, radio and WDS link configs for the op mode, lays saved
     * options over them, and draws each radio. Forced defaults apply only to a radio with no saved
     * config.
     */
    private void initData() {
        DevCapability cap = DeviceConnection_groupset_Activity.DeviceConfigOptions.getDevCapability();
        List<GsonRules.WifiRadioType> radios = Arrays.asList(DeviceConnection_groupset_Activity.getSupportRadioTypes());
        // 5G2 is always passed as unsupported here, so it never enters radioList and its sections
        // stay hidden.
        initDevCapability(
                cap,
                radios.contains(GsonRules.WifiRadioType.RADIO_24G),
                radios.contains(GsonRules.WifiRadioType.RADIO_5G),
                false);

        DeviceConnection_groupset_Activity.DeviceConfigOptions options = DeviceConnection_groupset_Activity.getDeviceConfigOptions();
        // Sample SSID configs for the op mode; getOpMode fills the cached opmode field on this
        // first call.
        Map<String, List<Object>> ssidConfigs = DeviceConnection_groupset_Activity.DeviceConfigOptions.getSampleSsidConfigs(getOpMode());
        Map<String, List<Object>> oldssidConfigs = options == null ? null : options.getSsidConfigs(getOpMode());

        {
            // Rebuilt from scratch: each sample list is mirrored element by element, so an entry
            // keeps its index (0 normal, 1 EnJet).
            this.ssidConfigs.clear();
            if (ssidConfigs != null) {
                for (String ssidname : ssidConfigs.keySet()) {
                    List<Object> configs = ssidConfigs.get(ssidname);
                    List<Object> old_ssidConfigs = oldssidConfigs == null ? null : oldssidConfigs.get(ssidname);
                    List<Object> result = new ArrayList<Object>();
                    // The list is put into the map first and filled in place afterwards.
                    this.ssidConfigs.put(ssidname, result);
                    for (Object cfg : configs) {
                        if (cfg == null) {
                            // Null sample entries stay as null placeholders so that later entries
                            // keep their indexes.
                            result.add(null);
                            continue;
                        }
                        if (cfg instanceof WifiConfig) {
                            result.add(new WifiConfig((WifiConfig) cfg));
                            // The saved list is read at the same index as the entry just added;
                            // refreshWifiConfig copies its non-null fields onto the new config.
                            if (old_ssidConfigs != null)
                                refreshWifiConfig((WifiConfig) old_ssidConfigs.get(result.size() - 1), ((WifiConfig) result.get(result.size() - 1)));
                        } else if (cfg instanceof StaModeConfig) {
                            result.add(new StaModeConfig((StaModeConfig) cfg));
                            if (old_ssidConfigs != null)
                                refreshStaConfig((StaModeConfig) old_ssidConfigs.get(result.size() - 1), ((StaModeConfig) result.get(result.size() - 1)));
                        }
                    }

                }
            }
        }

        {
            // Both radio maps are cleared first, so only radios present in this run end up in
            // them.
            this.wifiRadioConfigMap.clear();
            this.wdsConfigMap.clear();
            if (radios.contains(GsonRules.WifiRadioType.RADIO_24G)) {
                WifiRadioConfig new_config = DeviceConnection_groupset_Activity.DeviceConfigOptions.getSampleWifiRadioConfigMap().get(GsonRules.WifiRadioType.RADIO_24G);
                WdsLinkConfig new_wdsConfig = DeviceConnection_groupset_Activity.DeviceConfigOptions.getSampleWdsConfigMap().get(GsonRules.WifiRadioType.RADIO_24G);
                WifiRadioConfig old_config = options == null ? null : options.getWifiRadioConfigMap().get(GsonRules.WifiRadioType.RADIO_24G);
                WdsLinkConfig old_wdsConfig = options == null ? null : options.getWdsConfigMap().get(GsonRules.WifiRadioType.RADIO_24G);
                if (new_config == null) {
                    Log.e("Groupset-Wireless", "fail to get 2.4G radio config!");
                } else {
                    this.wifiRadioConfigMap.put(GsonRules.WifiRadioType.RADIO_24G, new WifiRadioConfig(new_config));
                    if (old_config != null) {
                        refreshRadioConfig(old_config, this.wifiRadioConfigMap.get(GsonRules.WifiRadioType.RADIO_24G));
                    }
                    // forceUpdate is true only when nothing was saved for the radio, and then
                    // initWifiRadio writes default country, channel, bandwidth and op mode.
                    initWifiRadio(GsonRules.WifiRadioType.RADIO_24G, (old_config == null ? true : false));
                }
                if (new_wdsConfig == null) {
                    Log.e("Groupset-Wireless", "fail to get 2.4 WDS link config!");
                } else {
                    this.wdsConfigMap.put(GsonRules.WifiRadioType.RADIO_24G, new WdsLinkConfig(new_wdsConfig));
                    if (old_wdsConfig != null) {
                        refreshWdsConfig(old_wdsConfig, this.wdsConfigMap.get(GsonRules.WifiRadioType.RADIO_24G));
                    }
                    // Draws the WDS link fields for this radio; initWdsLinkConfig does nothing
                    // outside WDS_AP.
                    initWdsLinkConfig(getOpMode(), GsonRules.WifiRadioType.RADIO_24G);
                }
            }
            if (radios.contains(GsonRules.WifiRadioType.RADIO_5G)) {
                WifiRadioConfig new_config = DeviceConnection_groupset_Activity.DeviceConfigOptions.getSampleWifiRadioConfigMap().get(GsonRules.WifiRadioType.RADIO_5G);
                WdsLinkConfig new_wdsConfig = DeviceConnection_groupset_Activity.DeviceConfigOptions.getSampleWdsConfigMap().get(GsonRules.WifiRadioType.RADIO_5G);
                WifiRadioConfig old_config = options == null ? null : options.getWifiRadioConfigMap().get(GsonRules.WifiRadioType.RADIO_5G);
                WdsLinkConfig old_wdsConfig = options == null ? null : options.getWdsConfigMap().get(GsonRules.WifiRadioType.RADIO_5G);
                if (new_config == null) {
                    Log.e("Groupset-Wireless", "fail to get 5G radio config!");
                } else {
                    this.wifiRadioConfigMap.put(GsonRules.WifiRadioType.RADIO_5G, new WifiRadioConfig(new_config));
                    if (old_config != null) {
                        refreshRadioConfig(old_config, this.wifiRadioConfigMap.get(GsonRules.WifiRadioType.RADIO_5G));
                    }
                    initWifiRadio(GsonRules.WifiRadioType.RADIO_5G, (old_config == null ? true : false));
                }
                if (new_wdsConfig == null) {
                    Log.e("Groupset-Wireless", "fail to get 5G WDS link config!");
                } else {
                    this.wdsConfigMap.put(GsonRules.WifiRadioType.RADIO_5G, new WdsLinkConfig(new_wdsConfig));
                    if (old_wdsConfig != null) {
                        refreshWdsConfig(old_wdsConfig, this.wdsConfigMap.get(GsonRules.WifiRadioType.RADIO_5G));
                    }
                    initWdsLinkConfig(getOpMode(), GsonRules.WifiRadioType.RADIO_5G);
                }
            }
        }

        {
            // The same 5G title string goes on the SSID band checkboxes and on the 5G section
            // header.
            String title_5g = getString(R.string.tab_device_config_wireless_5ghz);
            checkbox_5g_enable1.setText(title_5g);
            checkbox_5g_enable2.setText(title_5g);
            checkbox_5g_enable_enjet.setText(title_5g);
            textview_5g1_title.setText(title_5g);
        }
    }

    /**
     * Overlays a saved SSID config (new_config) onto a working one (to_config). Each non-null
     * field of the saved config replaces the target's and null fields leave it unchanged. When the
     * target has no security block, the saved one is rebuilt whole; otherwise security is merged
     * field by field. Of the guest network only enable is merged.
     */
    private void refreshWifiConfig(WifiConfig new_config, WifiConfig to_config) {
        if (new_config.enable != null) to_config.enable = new_config.enable;
        if (new_config.enable_bands != null)
            to_config.enable_bands = new_config.enable_bands;
        if (new_config.vlan_isolation != null)
            to_config.vlan_isolation = new_config.vlan_isolation;
        if (new_config.vlan_id != null) to_config.vlan_id = new_config.vlan_id;
        if (to_config.wireless_security == null) {
            to_config.wireless_security = new_config.wireless_security == null ? null : new WifiSecurityConfig(new_config.wireless_security);
        } else if (new_config.wireless_security != null) {
            if (new_config.wireless_security.encryption != null)
                to_config.wireless_security.encryption = new_config.wireless_security.encryption;
            if (new_config.wireless_security.auth_type != null)
                to_config.wireless_security.auth_type = new_config.wireless_security.auth_type;
            if (new_config.wireless_security.wpa != null)
                to_config.wireless_security.wpa = new WifiSecurityConfig.PskConfig(new_config.wireless_security.wpa);
            if (new_config.wireless_security.nasId_enable != null)
                to_config.wireless_security.nasId_enable = new_config.wireless_security.nasId_enable;
            if (new_config.wireless_security.nasId != null)
                to_config.wireless_security.nasId = new_config.wireless_security.nasId;
            if (new_config.wireless_security.nasIp_enable != null)
                to_config.wireless_security.nasIp_enable = new_config.wireless_security.nasIp_enable;
            if (new_config.wireless_security.nasIp != null)
                to_config.wireless_security.nasIp = new_config.wireless_security.nasIp;
            if (new_config.wireless_security.nasPort_enable != null)
                to_config.wireless_security.nasPort_enable = new_config.wireless_security.nasPort_enable;
            if (new_config.wireless_security.nasPort != null)
                to_config.wireless_security.nasPort = new_config.wireless_security.nasPort;
        }

        // With no guest network on the target, it takes one built from the saved block, or stays
        // null.
        if (to_config.guest_network == null) {
            to_config.guest_network = new_config.guest_network == null ? null : new GuestNetworkConfig(new_config.guest_network);
        } else {
            if (new_config.guest_network != null)
                if (new_config.guest_network.enable != null)
                    to_config.guest_network.enable = new_config.guest_network.enable;
        }
        if (new_config.ssid_name != null) to_config.ssid_name = new_config.ssid_name;
    }

    /**
     * Overlays saved station settings: encryption and SSID when non-null, and a new
     * PskSimpleConfig built from the saved wpa.
     */
    private void refreshStaConfig(StaModeConfig new_config, StaModeConfig to_config) {
        if (new_config.encryption != null) to_config.encryption = new_config.encryption;
        if (new_config.ssid_name != null) to_config.ssid_name = new_config.ssid_name;
        if (new_config.wpa != null) to_config.wpa = new StaModeConfig.PskSimpleConfig(new_config.wpa);
    }

    /**
     * Overlays every non-null saved radio field onto the working radio config; the EnJet role
     * block is replaced whole by one built from the saved value.
     */
    private void refreshRadioConfig(WifiRadioConfig new_config, WifiRadioConfig to_config) {
        if (new_config.country != null) to_config.country = new_config.country;
        if (new_config.opmode != null) to_config.opmode = new_config.opmode;
        if (new_config.tx_power != null) to_config.tx_power = new_config.tx_power;
        if (new_config.ht_mode != null) to_config.ht_mode = new_config.ht_mode;
        if (new_config.channel != null) to_config.channel = new_config.channel;
        if (new_config.green_mode != null) to_config.green_mode = new_config.green_mode;
        if (new_config.enable != null) to_config.enable = new_config.enable;
        if (new_config.enjet_enable != null) to_config.enjet_enable = new_config.enjet_enable;
        if (new_config.distance != null) to_config.distance = new_config.distance;
        if (new_config.enjet != null)
            to_config.enjet = new WifiRadioConfig.EnjetRole(new_config.enjet);
    }

    /**
     * Replaces the peer list only when the saved one is non-null, keeping only peers with a
     * non-empty MAC. For example, saved [A, null, empty MAC, B] becomes [A, B], a two-slot array.
     */
    private void refreshWdsConfig(WdsLinkConfig new_conf, WdsLinkConfig to_conf) {
        if (new_conf.nawds != null) {
            List<WdsLinkConfig.WdsLinkNode> nodes = new ArrayList<>();
            for (WdsLinkConfig.WdsLinkNode node : new_conf.nawds) {
                if (node == null) continue;
                if (node.dev_mac_addr == null || node.dev_mac_addr.isEmpty()) continue;
                nodes.add(new WdsLinkConfig.WdsLinkNode(node));
            }
            to_conf.nawds = nodes.toArray(new WdsLinkConfig.WdsLinkNode[0]);
        }
    }

    /**
     * Returns the cached op mode as soon as any radio in enjetOnMap has EnJet true, else null.
     * goNext uses a non-null result to report that EnJet is on somewhere.
     */
    private GsonRules.OpMode getCurEnjtOnOpMode() {
        for (Map.Entry<GsonRules.WifiRadioType, Boolean> one : enjetOnMap.entrySet()) {
            if (one.getValue() == null || one.getValue() == false) continue;
            return opmode;
        }
        return null;
    }

    /**
     * Maps a radio to its EnJet switch; a type not listed returns null.
     */
    private ToggleButton getEnjetSwitchView(GsonRules.WifiRadioType radioType) {
        switch (radioType) {
            case RADIO_24G:
                return switch_enjet_24g;
            case RADIO_5G:
                return switch_enjet_5g;
            case RADIO_5G2:
                return switch_enjet_5g2;
        }
        return null;
    }

    /**
     * Returns the SSID config that the current op mode expects under the key. Access point modes
     * return the WifiConfig at index 1 for EnJet or index 0 otherwise. Station modes return the
     * StaModeConfig at index 0. Anything else returns null.
     */
    private Object getLocalSsidConfig(boolean isEnjet, String ssid) {
        List<Object> ls = this.ssidConfigs.get(ssid);
        if (ls == null) return null;
        switch (getOpMode()) {
            case ACCESS_POINT:
            case WDS_AP:
                if (ls.get(isEnjet ? 1 : 0) != null && ls.get(isEnjet ? 1 : 0) instanceof WifiConfig)
                    return ls.get(isEnjet ? 1 : 0);
                break;
            case WDS_STA:
            case STA:
                if (ls.get(0) != null && ls.get(0) instanceof StaModeConfig) return ls.get(0);
                break;
        }
        return null;
    }

    /**
     * A null radio type asks whether any radio config exists; otherwise it asks about that one
     * radio.
     */
    private boolean hasWifiRadioConfig(GsonRules.WifiRadioType radioType) {
        if (radioType == null) {
            return !wifiRadioConfigMap.isEmpty();
        } else {
            return wifiRadioConfigMap.containsKey(radioType);
        }
    }

    /**
     * True when the key maps to a list; a null key is false.
     */
    private boolean hasSsidConfig(String ssidname) {
        if (ssidname == null) return false;
        return ssidConfigs.get(ssidname) != null;
    }

    /**
     * A null radio type asks whether any WDS link config exists; otherwise it asks about that one
     * radio.
     */
    private boolean hasWdsLinkConfig(GsonRules.WifiRadioType radioType) {
        if (radioType == null) {
            return !wdsConfigMap.isEmpty();
        } else {
            return wdsConfigMap.containsKey(radioType);
        }
    }

    /**
     * Applies the device capabilities to the screen. It appends the supported radios, fixes the
     * power range, chooses the country list and hasFcc from the regulatory domain, and shows or
     * hides the EnJet, time slot and per-radio sections.
     */
    private void initDevCapability(DevCapability info, boolean b24g, boolean b5g, boolean b5g2) {
        // A missing support_enjet counts as no EnJet support.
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

        maxTxPower = 26;
        minTxPower = 8;

        // Turns the reg_domain tag into an enum. An unknown tag gives null, which skips the
        // switch, so hasFcc and array_Country keep their earlier values.
        GsonRules.RegDomainType regDomainType = (GsonRules.RegDomainType) AttributeValidator.RestEnum.fromTag(
                GsonRules.RegDomainType.class,
                info.reg_domain);
        if (regDomainType != null) {
            // hasFcc is true only for FCC; an INT domain leaves it false even when the FCC list is
            // used.
            hasFcc = false;
            switch (regDomainType) {
                case FCC:
                    hasFcc = true;
                    array_Country = GsonRules.getRegdomainCountryList(GsonRules.RegDomainType.FCC);
                    break;
                case ETSI:
                    array_Country = GsonRules.getRegdomainCountryList(GsonRules.RegDomainType.ETSI);
                    break;
                case INT:
                    // An INT domain uses the ETSI list when the activity reports byETSI, else the
                    // FCC list when it reports byFCC, else the INT list.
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

        // EnJet rows show for every radio only when the device supports EnJet.
        layout_enjet_24g.setVisibility(supportEnjet ? View.VISIBLE : View.GONE);
        layout_enjet_5g.setVisibility(supportEnjet ? View.VISIBLE : View.GONE);
        layout_enjet_5g2.setVisibility(supportEnjet ? View.VISIBLE : View.GONE);

        // Time slot labels accept clicks only with EnJet support.
        textview_ap_time_slot_24g.setEnabled(supportEnjet);
        textview_ap_time_slot_5g.setEnabled(supportEnjet);
        textview_ap_time_slot_5g2.setEnabled(supportEnjet);

        wireless24gh_layout.setVisibility(b24g ? View.VISIBLE : View.GONE);
        wireless5gh_layout.setVisibility(b5g ? View.VISIBLE : View.GONE);
        wireless5_2gh_layout.setVisibility(b5g2 ? View.VISIBLE : View.GONE);

        // Without 5G2 its band checkboxes are hidden for both SSIDs and for EnJet.
        if (!b5g2) {
            checkbox_5g2_enable1.setVisibility(View.GONE);
            checkbox_5g2_enable2.setVisibility(View.GONE);
            checkbox_5g2_enable_enjet.setVisibility(View.GONE);
        }
    }

    /**
     * Loads one radio's config into the screen. With forceUpdate, defaults replace country,
     * channel, bandwidth and op mode, and EnJet is turned off. It then fills the EnJet and WDS
     * maps, redraws op mode layouts, derives the label texts and asks for a channel list when
     * needed.
     */
    private void initWifiRadio(GsonRules.WifiRadioType type, boolean forceUpdate) {
        WifiRadioConfig wifiRadioConfig = wifiRadioConfigMap.get(type);
        // Country and green mode before this radio is applied, compared at the end to decide
        // whether to request channels. The local greenMode0 is separate from the field of the same
        // name.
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
                // The default country comes from the activity's default regulatory domain;
                // currentCountry gets the enum and the config gets its tag.
                wifiRadioConfig.country = (currentCountry = NVMUtils.getDefaultCountry(
                        DeviceConnection_groupset_Activity.DeviceConfigOptions.getDefaultRegularDomain())).getTag();
                wifiRadioConfig.channel = NVMUtils.getDefaultChannel();
                wifiRadioConfig.ht_mode = NVMUtils.getDefaultHTMode();
                wifiRadioConfig.opmode = getOpMode().getTag();
            } else {
                // The saved country tag is turned back into an enum; the result becomes
                // currentCountry and the "--" label when it is null.
                currentCountry = (GsonRules.Country) AttributeValidator.RestEnum.fromTag(
                        GsonRules.Country.class,
                        wifiRadioConfig.country,
                        true);
            }

            Log.d("Groupset-Wireless", "set wifi radio " + type.getTag() + ", OP=" + this.opmode +
                    " (" + wifiRadioConfig.country + " CH=" + wifiRadioConfig.channel + ")");

            // Labels start as "Auto" and are replaced below only for a positive channel or a
            // non-zero power.
            channel = getString(R.string.Auto);
            txpower = getString(R.string.Auto);

            ap_time_slot = getString(R.string.Auto);

            ToggleButton switch_enjet = getEnjetSwitchView(type);
            // With EnJet support, enjetOnMap mirrors the config's enjet_enable and a forced update
            // first turns it off. Without support the radio is stored as null, which every reader
            // treats as off.
            if (DeviceConnection_groupset_Activity.getEnjetSupport()) {
                if (forceUpdate) {
                    wifiRadioConfig.enjet_enable = false;
                }
                enjetOnMap.put(type, wifiRadioConfig.enjet_enable);
                switch_enjet.setChecked(wifiRadioConfig.enjet_enable);
            } else {
                enjetOnMap.put(type, null);
                switch_enjet.setChecked(false);
            }

            // Whether WDS and normal SSIDs can be mixed; guest network rows show only when neither
            // that nor WDS is supported.
            boolean supportWdsAndNormalMixed = DeviceConnection_groupset_Activity.getP2pAndNormalMixed();

            layout_p2p_24g.setVisibility(supportWds ? View.VISIBLE : View.GONE);
            layout_p2p_5g.setVisibility(supportWds ? View.VISIBLE : View.GONE);
            layout_p2p_5g2.setVisibility(supportWds ? View.VISIBLE : View.GONE);

            layout_guest_network1.setVisibility(!supportWds && !supportWdsAndNormalMixed ? View.VISIBLE : View.GONE);
            layout_guest_network2.setVisibility(!supportWds && !supportWdsAndNormalMixed ? View.VISIBLE : View.GONE);

            if (supportWds) {
                if (forceUpdate) {
                    wdsOnMap.put(type, true);
                }
                // A radio with no value in wdsOnMap counts as off and is recorded so, since the
                // apply reads every radio's value; only a forced update seeds it with true.
                boolean wdsOn = Boolean.TRUE.equals(wdsOnMap.get(type));
                wdsOnMap.put(type, wdsOn);
                switch (type) {
                    case RADIO_24G: switch_p2p_24g.setChecked(wdsOn); break;
                    case RADIO_5G: switch_p2p_5g.setChecked(wdsOn); break;
                    case RADIO_5G2: switch_p2p_5g2.setChecked(wdsOn); break;
                }
            }

            // Redraws the op mode layouts and SSID fields for this radio's EnJet state. With
            // forceUpdate, updateSSIDConfigData also resets SSID encryption to the default
            // security.
            displayOpmode(opmode, switch_enjet.isChecked(), forceUpdate);

            // Green mode is read from this radio's config, so after several radios the field holds
            // the last one's value.
            this.greenMode = wifiRadioConfig.green_mode == null ? false : wifiRadioConfig.green_mode;
            this.greenMode0 = this.greenMode;

            // A null channel shows "--", zero or a negative value keeps "Auto", and any positive
            // value shows its number, such as 36 shown as "36".
            if (wifiRadioConfig.channel == null) {
                channel = null;
            } else if (wifiRadioConfig.channel > 0) {
                channel = "" + wifiRadioConfig.channel;
            }

            // The bandwidth tag becomes its localized display text; an unknown tag shows "--".
            GsonRules.ChannelHtMode channelHtMode0 = (GsonRules.ChannelHtMode) AttributeValidator.RestEnum.fromTag(
                    GsonRules.ChannelHtMode.class,
                    wifiRadioConfig.ht_mode);

            if (channelHtMode0 == null) {
                ht_mode = null;
            } else {
                ht_mode = channelHtMode0.getDisplayTag(getContext());
            }

            // A null power shows "--". In green mode or for 0 it stays "Auto", and otherwise the
            // number is shown, such as 20 shown as "20".
            if (wifiRadioConfig.tx_power == null) {
                txpower = null;
            } else if (!this.greenMode && wifiRadioConfig.tx_power != 0) {
                txpower = "" + wifiRadioConfig.tx_power;
            }

            // Distance as a string for the label and for validation; a null distance shows "--".
            this.distance = wifiRadioConfig.distance == null ? null : ("" + wifiRadioConfig.distance);

            // The time slot label shows "--" when the EnJet block or its AP role is missing,
            // "Auto" for 0, and the number otherwise, such as 3 shown as "3".
            if (wifiRadioConfig.enjet != null) {
                if (wifiRadioConfig.enjet.AP_role != null) {
                    // a zero time slot keeps the "Auto" text
                    if (wifiRadioConfig.enjet.AP_role.ap_time_slot != 0) {
                        ap_time_slot = "" + wifiRadioConfig.enjet.AP_role.ap_time_slot;
                    }
                } else {
                    ap_time_slot = null;
                }
                // Station priority is shown raw as stored; "--" when there is no station role.
                if (wifiRadioConfig.enjet.Station_role != null) {
                    station_priority = wifiRadioConfig.enjet.Station_role.priority;
                }
            } else {
                ap_time_slot = null;
            }

            textview_country.setText(currentCountry == null ? "--" : currentCountry.getTag());

            setGreenModeSwitchView(this.greenMode);
        }

        // The green mode switch follows the field, which holds the value of the radio handled most
        // recently.
        switch_green_mode.setChecked(greenMode);

        // Fills this radio's labels, using "--" for missing values, and remembers its power so
        // green mode can be turned off again without losing it.
        switch (type) {
            case RADIO_24G:
                setOpmodeTextView(textview_opmode_24g, opmode, supportWds);
                layout_ap_time_slot_24g.setVisibility(View.GONE);
                layout_station_priority_24g.setVisibility(View.GONE);
                textview_ap_time_slot_24g.setText(ap_time_slot == null ? "--" : ap_time_slot);
                textview_station_priority_24g.setText(station_priority == null ? "--" : station_priority);
                textview_channel_24g.setText(channel == null || channel.isEmpty() ? "--" : channel);
                textview_channel_ht_24g.setText(ht_mode == null || ht_mode.isEmpty() ? "--" : ht_mode);
                textview_transmit_power_24g.setText(txpower == null || txpower.isEmpty() ? "--" : txpower);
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

        // The distance label gets the unit appended, or "--" when no distance is known.
        textview_distance.setText(distance == null || distance.isEmpty() ? "--" : (this.distance + " " + distance_km));

        // Greys or restores the power and country labels and arrows for the current green mode.
        setTxPowerAndCountryView(this.greenMode);

        // refresh the channel list when green mode or country changed, or the channel is not locked
        if (this.greenMode != greenMode0 || currentCountry != country0 || !channel_lock) {
            // channel_lock is set once a request is sent. With 2.4G and then 5G on the same
            // country and green mode, only the 2.4G pass sends a request and the 5G pass skips it.
            requestChannelList(currentCountry, this.greenMode, false);
        }

    }

    /**
     * Shows the op mode's display tag in the label, or "--" when no mode is known.
     */
    private void setOpmodeTextView(TextView textView, GsonRules.OpMode opMode1, boolean supportWds) {
        textView.setText(opMode1 == null ? "--" : opMode1.getDisplayTag(getContext(), supportWds, true, false));
    }

    /**
     * Draws one radio's WDS link fields, and only in WDS_AP. The security is set to the default
     * each time. Peer MACs and enable flags are read slot by slot into four-entry arrays, then the
     * fields, colors and switches are filled and the 2.4G bandwidth rule is applied.
     */
    public void initWdsLinkConfig(GsonRules.OpMode opMode, GsonRules.WifiRadioType radio) {
        WdsLinkConfig wdsLinkConfig = wdsConfigMap.get(radio);
        boolean[] enable = new boolean[]{false, false, false, false};
        String[] macAddr = new String[]{null, null, null, null};
        switch (opMode) {
            case WDS_AP:
                // The security is overwritten with the default on every call, before being shown.
                wdsLinkConfig.security = NVMUtils.getDefaultSecurity();
                String security = wdsLinkConfig.security;
                String passphrase = wdsLinkConfig.passphrase;
                boolean isEnable = false;
                if (wdsLinkConfig.nawds != null) {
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
                // A null passphrase is shown as "--".
                edittext_wds_link_passphrase.setText(passphrase==null?"--":passphrase);
                updateWdsLinkSecurity(security);
                // Setting the MAC text runs the MAC watchers, but editTextWdsLinkMacChanged acts
                // only on a focused field, so nothing is reformatted or written back.
                edittext_wds_link_mac1.setText(macAddr[0]);
                edittext_wds_link_mac2.setText(macAddr[1]);
                edittext_wds_link_mac3.setText(macAddr[2]);
                edittext_wds_link_mac4.setText(macAddr[3]);
                setWdsLinkMacView(edittext_wds_link_mac1, enable[0]);
                setWdsLinkMacView(edittext_wds_link_mac2, enable[1]);
                setWdsLinkMacView(edittext_wds_link_mac3, enable[2]);
                setWdsLinkMacView(edittext_wds_link_mac4, enable[3]);
                switch_wds_link_mac1.setChecked(enable[0]);
                switch_wds_link_mac2.setChecked(enable[1]);
                switch_wds_link_mac3.setChecked(enable[2]);
                switch_wds_link_mac4.setChecked(enable[3]);
                // Switches on peers can force the 2.4G bandwidth to HT40; see
                // setDefaultWdsLinkHTMode.
                setDefaultWdsLinkHTMode(radio);
                break;
        }
    }

    /**
     * Shows the security of SSID 1 or of the EnJet SSID. It chooses the EnJet views when
     * enEnJetMode is set, else the access point or WDS access point views; other op modes get no
     * views, and then nothing changes. An empty tag shows "--", an unknown tag shows as raw text,
     * and DISABLED is drawn red.
     */
    private void updateSecurity1(GsonRules.OpMode opmode, String encrypt_type, boolean enEnJetMode) {
        if (encrypt_type == null || encrypt_type.isEmpty()) {
            encrypt_type = "--";
        }
        GsonRules.EncryptType encryptType = AttributeValidator.RestEnum.fromTag(GsonRules.EncryptType.class, encrypt_type);
        int texColor;
        boolean isDisabled = (encryptType == GsonRules.EncryptType.DISABLED);

        LinearLayout layout_passphrase = null;
        TextView textview_security1 = null;
        if (enEnJetMode == true) {
            layout_passphrase = layout_wifi_passphrase_enjet;
            textview_security1 = textview_wifi_security_enjet;
        } else {
            switch (opmode) {
                case ACCESS_POINT:
                    layout_passphrase = layout_wifi_passphrase1;
                    textview_security1 = textview_wifi_security1;
                    break;

                case WDS_AP:
                    layout_passphrase = layout_wifi_passphrase1_wds_ap;
                    textview_security1 = textview_wifi_security1_wds_ap;
                    break;
            }
        }

        if (textview_security1 != null) {
            String security_text = "";
            if (encryptType != null) {
                security_text = encryptType.getDisplayTag(getActivity());
                texColor = (isDisabled) ? R.color.setting_text_red : R.color.textColorSecondary;
            } else {
                security_text = encrypt_type;
                texColor = (isDisabled) ? R.color.setting_text_red : R.color.textColorSecondary;
            }
            textview_security1.setText(security_text);
            textview_security1.setTextColor(getResources().getColor(texColor));
        }

        if (layout_passphrase != null) {
            // The passphrase row is visible only when NVMUtils.checkSecurityType accepts the
            // encryption.
            layout_passphrase.setVisibility(NVMUtils.checkSecurityType(encryptType) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * SSID 2 version of updateSecurity1 for the access point and WDS access point views; other
     * modes change nothing.
     */
    private void updateSecurity2(GsonRules.OpMode opmode, String encrypt_type) {
        if (encrypt_type == null || encrypt_type.isEmpty()) {
            encrypt_type = "--";
        }
        GsonRules.EncryptType encryptType = AttributeValidator.RestEnum.fromTag(GsonRules.EncryptType.class, encrypt_type);
        int texColor;
        boolean isDisabled = (encryptType == GsonRules.EncryptType.DISABLED);

        LinearLayout layout_passphrase = null;
        TextView textview_security1 = null;
        switch (opmode) {
            case ACCESS_POINT:
                layout_passphrase = layout_wifi_passphrase2;
                textview_security1 = textview_wifi_security2;
                break;

            case WDS_AP:
                layout_passphrase = layout_wifi_passphrase2_wds_ap;
                textview_security1 = textview_wifi_security2_wds_ap;
                break;
        }

        if (textview_security1 != null) {
            String security_text = "";
            if (encryptType != null) {
                security_text = encryptType.getDisplayTag(getActivity());
                texColor = (isDisabled) ? R.color.setting_text_red : R.color.textColorSecondary;
            } else {
                security_text = encrypt_type;
                texColor = (isDisabled) ? R.color.setting_text_red : R.color.textColorSecondary;
            }
            textview_security1.setText(security_text);
            textview_security1.setTextColor(getResources().getColor(texColor));
        }

        if (layout_passphrase != null) {
            layout_passphrase.setVisibility(NVMUtils.checkSecurityType(encryptType) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Station version: parses the tag as EncryptType2 and updates the station security label and
     * passphrase row, drawing DISABLED red.
     */
    private void updateSecurity1(String encrypt_type) {
        if (encrypt_type == null || encrypt_type.isEmpty()) {
            encrypt_type = "--";
        }
        GsonRules.EncryptType2 encryptType = AttributeValidator.RestEnum.fromTag(GsonRules.EncryptType2.class, encrypt_type);
        int texColor;
        boolean isDisabled = (encryptType == GsonRules.EncryptType2.DISABLED);

        String security_text = "";
        if (encryptType != null) {
            security_text = encryptType.getDisplayTag(getActivity());
            texColor = (isDisabled) ? R.color.setting_text_red : R.color.textColorSecondary;
        } else {
            security_text = encrypt_type;
            texColor = (isDisabled) ? R.color.setting_text_red : R.color.textColorSecondary;
        }
        textview_wifi_security_sta.setText(security_text);
        textview_wifi_security_sta.setTextColor(getResources().getColor(texColor));
        layout_wifi_passphrase_sta.setVisibility(NVMUtils.checkSecurityType(encryptType) ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the WDS link security. The None type is drawn red, and the passphrase row follows
     * NVMUtils.checkSecurityType.
     */
    private void updateWdsLinkSecurity(String encrypt_type) {
        if (encrypt_type == null || encrypt_type.isEmpty()) {
            encrypt_type = "--";
        }
        GsonRules.WDSLinkSecurityType encryptType = AttributeValidator.RestEnum.fromTag(GsonRules.WDSLinkSecurityType.class, encrypt_type);
        int texColor;
        boolean isDisabled = (encryptType == GsonRules.WDSLinkSecurityType.None);

        String security_text = "";
        if (encryptType != null) {
            security_text = encryptType.getDisplayTag(getContext());
            texColor = (isDisabled) ? R.color.setting_text_red : R.color.textColorSecondary;
        } else {
            security_text = encrypt_type;
            texColor = (isDisabled) ? R.color.setting_text_red : R.color.textColorSecondary;
        }
        textview_wds_link_security.setText(security_text);
        textview_wds_link_security.setTextColor(getResources().getColor(texColor));
        layout_wds_link_passphrase.setVisibility(NVMUtils.checkSecurityType(encryptType) ? View.VISIBLE : View.GONE);
    }

    // A 2.4G WDS link does not allow HT20/40, so it is forced to HT40 and restored once no link MAC is on.
    private void setDefaultWdsLinkHTMode(GsonRules.WifiRadioType radioType) {
        if (radioType != GsonRules.WifiRadioType.RADIO_24G) {
            return;
        }
        // The rule applies only in WDS_AP with at least one peer switch on.
        boolean isOpModeWdsAp = opmode == GsonRules.OpMode.WDS_AP;
        boolean isWdsLinkMacOn = (switch_wds_link_mac1.isChecked()
                || switch_wds_link_mac2.isChecked()
                || switch_wds_link_mac3.isChecked()
                || switch_wds_link_mac4.isChecked());
        isWdsLinkMacOn = isOpModeWdsAp && isWdsLinkMacOn;
        if (isWdsLinkMacOn) {
            // The current label is parsed back to an enum. Only HT20_40 is replaced, and it is
            // kept in channelHt24g so that turning all peers off can show it again.
            GsonRules.ChannelHtMode htMode = AttributeValidator.RestEnum.fromDisplayTag(getActivity(), GsonRules.ChannelHtMode.class, textview_channel_ht_24g.getText().toString());
            if (htMode == GsonRules.ChannelHtMode.HT20_40) {
                channelHt24g = htMode;
                htMode = GsonRules.ChannelHtMode.HT40;
                textview_channel_ht_24g.setText(htMode.getDisplayTag(getActivity()));
                if (wifiRadioConfigMap != null && wifiRadioConfigMap.get(radioType) != null) {
                    wifiRadioConfigMap.get(radioType).ht_mode = htMode.getTag();
                }
            }
        } else {
            if (channelHt24g != null) {
                textview_channel_ht_24g.setText(channelHt24g.getDisplayTag(getActivity()));
                if (wifiRadioConfigMap != null && wifiRadioConfigMap.get(radioType) != null) {
                    wifiRadioConfigMap.get(radioType).ht_mode = channelHt24g.getTag();
                }
                channelHt24g = null;
            }
        }
    }

    private void switchWdsLinkMacEnable(ToggleButton compoundButton, int index, EditText textMac) {
        // Without any WDS link config the click is undone with toggle, so the switch keeps
        // matching the unchanged data.
        if (!hasWdsLinkConfig(null)) {
            compoundButton.toggle();
            return;
        }

        boolean isChecked = compoundButton.isChecked();
        // Only the first radio key of the map is updated.
        GsonRules.WifiRadioType radioType = wdsConfigMap.keySet().iterator().next();
        WdsLinkConfig wdsLinkConfig = wdsConfigMap.get(radioType);
        if (wdsLinkConfig != null) {
            // A missing or empty peer array becomes four empty slots, so any index 0 to 3 can be
            // written.
            if (wdsLinkConfig.nawds == null || wdsLinkConfig.nawds.length == 0) {
                wdsLinkConfig.nawds = new WdsLinkConfig.WdsLinkNode[4];
            }
            if (wdsLinkConfig.nawds[index] == null) {
                wdsLinkConfig.nawds[index] = new WdsLinkConfig.WdsLinkNode();
            }
            wdsLinkConfig.nawds[index].enable = isChecked;
            setWdsLinkMacView(textMac, isChecked);
            // A peer toggle can change whether the 2.4G bandwidth must be HT40.
            setDefaultWdsLinkHTMode(radioType);
        }
    }

    /**
     * Enables the MAC field and shows it blue only while its peer is on.
     */
    private void setWdsLinkMacView(EditText editTextMac, boolean isEnable) {
        editTextMac.setEnabled(isEnable);
        editTextMac.setTextColor(getResources().getColor(isEnable ? R.color.btn_color_blue : R.color.textColorSecondary));
    }

    /**
     * Reformats a MAC field while the user types and stores the result in the first WDS link
     * config's slot. A detected backspace over ':' removes one more character. Otherwise colons
     * are stripped, the text upper-cased, cut to 12 characters and regrouped in pairs. Example:
     * "aabbccddeeff0" becomes "AA:BB:CC:DD:EE:FF"; "aab" becomes "AA:B".
     */
    private void editTextWdsLinkMacChanged(int index, EditText editTextMac, boolean isDeleting) {
        if (editTextMac.isFocused()) {
            String input = editTextMac.getText().toString();
            if (isDeleting && !input.isEmpty()) {
                editTextMac.setText(input.substring(0, input.length() - 1));
            } else {
                // Reformat as upper-case hex pairs separated by ':'
                String mac = input.replace(":", "").toUpperCase();
                if (mac.length() > 12) {
                    mac = mac.substring(0, 12);
                }

                char[] chars = mac.toCharArray();
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < chars.length; i++) {
                    stringBuilder.append(chars[i]);
                    // A colon follows every second character except the twelfth, so a full address
                    // has five colons and 17 characters with none at the end.
                    if (i % 2 == 1 && i != 11) {
                        stringBuilder.append(":");
                    }
                }
                String newInput = stringBuilder.toString();
                // setText runs only when the text changed, so unchanged input keeps its state.
                if (!input.equals(newInput)) {
                    editTextMac.setText(newInput);
                }
            }
            // The cursor returns to the end after any rewrite.
            editTextMac.setSelection(editTextMac.getText().length());

            // The formatted text is also stored as dev_mac_addr; without a WDS link config only
            // the display changes.
            if (!hasWdsLinkConfig(null)) {
                return;
            }
            WdsLinkConfig wdsLinkConfig = wdsConfigMap.values().iterator().next();
            if (wdsLinkConfig != null) {
                if (wdsLinkConfig.nawds == null || wdsLinkConfig.nawds.length == 0) {
                    wdsLinkConfig.nawds = new WdsLinkConfig.WdsLinkNode[4];
                }
                if (wdsLinkConfig.nawds[index] == null) {
                    wdsLinkConfig.nawds[index] = new WdsLinkConfig.WdsLinkNode();
                }
                wdsLinkConfig.nawds[index].dev_mac_addr = editTextMac.getText().toString();
            }
        }
    }

    /**
     * Returns the op mode, caching on first use the first value of the activity's op mode map.
     * Later changes in the activity are not seen by this instance.
     */
    private GsonRules.OpMode getOpMode() {
        if (opmode == null) {
            opmode = DeviceConnection_groupset_Activity.getOpMode().values().iterator().next();
        }
        return opmode;
    }

    /**
     * Stores the p2p switch state of one radio in wdsOnMap, which goNext passes on.
     */
    private void setP2pValue(GsonRules.WifiRadioType radioType, View view) {
        ToggleButton toggleButton = (ToggleButton) view;
        wdsOnMap.put(radioType, toggleButton.isChecked());
    }

    /**
     * Single handler for every registered view, dispatching on its id. Switches whose data is
     * missing are flipped back with toggle so the screen keeps matching the configs. The "_go"
     * arrows either focus their edit field or open the same picker as the label beside them.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.layout_back:
                goBack();
                break;

            case R.id.btn_next:
                goNext();
                break;

            // SSID 1 or SSID 2 enable switch of the access point set: stores the state in enable
            // of the key "1" or "2" config at index 0 and shows or hides the detail rows.
            case R.id.switch_ssid1:
            case R.id.switch_ssid2:{
                LinearLayout linear_ssid = null;
                View divider_enable = null;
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

                if (!hasSsidConfig(ssidIdx)) {
                    ((ToggleButton) v).toggle();
                    return;
                }
                boolean enable = ((ToggleButton) v).isChecked();
                List<Object> ssidConfig = ssidConfigs.get(ssidIdx);
                if(ssidConfig.get(0) != null){
                    ((WifiConfig)ssidConfig.get(0)).enable = enable;
                }
                expandedSSIDView(enable, linear_ssid, divider_enable);
                linear_ssid.setVisibility(enable ? View.VISIBLE : View.GONE);
                divider_enable.setVisibility(enable ? View.VISIBLE : View.GONE);

                break;
            }
            // The arrow and the label both open the 0 to 30 distance picker.
            case R.id.distance_go:
            case R.id.textview_distance:
                showDistancePicker(textview_distance);
                break;

            case R.id.wds_link_passphrase_go:

                edittext_wds_link_passphrase.requestFocus();
                break;

            // Security of the WDS access point SSIDs; the picker writes encryption into key "1" or
            // "2".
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

            // WDS access point SSID enable switch; works like the access point one on the same key
            // "1" and "2" configs.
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
            // The current bandwidth is parsed from its label. When that gives null, getChannelList
            // returns null and no picker opens.
            case R.id.channel_5g_go:
            case R.id.textview_channel_5g:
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
            // In green mode the power picker does not open; its arrow is hidden as well.
            case R.id.txpower_5g_go:
            case R.id.textview_transmit_power_5g:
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


            // Any band checkbox of an SSID recomputes that SSID's whole enable_bands from its
            // three checkboxes. For example, 2.4G and 5G checked with 5G2 unchecked gives
            // setEnableBands(true, true, false).
            case R.id.checkbox_24g_enable1:
            case R.id.checkbox_24g_enable2:
            case R.id.checkbox_5g_enable1:
            case R.id.checkbox_5g_enable2: {

                boolean enable_24g = false;
                boolean enable_5g = false;
                boolean enable_5g2 = false;
                String ssid = "0";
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


                // The band string goes to index 0, the normal config; a missing list or null entry
                // leaves the data unchanged.
                List<Object> tempss = ssidConfigs.get(ssid);
                WifiConfig tempss_wificonfig = null;
                if(tempss!= null ){
                    tempss_wificonfig = (WifiConfig)tempss.get(0);
                }
                if(tempss_wificonfig!= null){
                    tempss_wificonfig.enable_bands = NVMUtils.setEnableBands(enable_24g, enable_5g, enable_5g2);
                }

                break;
            }
            // Peer switches pass their slot index 0 to 3 and their MAC field.
            case R.id.switch_wds_link_mac1:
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
            // Station security uses key "-1", the station profile.
            case R.id.security_go_sta:
            case R.id.textview_wifi_security_sta:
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

                for (GsonRules.WifiRadioType wifiRadioType : radioList) { // only show security if enjet radio is on

                    Boolean enjetRadioOn = enjetOnMap.get(wifiRadioType);
                    if(enjetRadioOn != null && enjetRadioOn){
                            // The break leaves only the for loop, so the picker opens at most once
                            // per click.
                            showSecurityPicker(opmode, true, textview_wifi_security_enjet, "1");
                            break;
                        }
                    }
                break;

            case R.id.vlan_id_go_enjet:
                edittext_wifi_vlan_id_enjet.requestFocus();
                break;

            // Each p2p switch records its radio's state in wdsOnMap.
            case R.id.switch_p2p_24g:
                setP2pValue(GsonRules.WifiRadioType.RADIO_24G, v);
                break;

            case R.id.switch_p2p_5g:
                setP2pValue(GsonRules.WifiRadioType.RADIO_5G, v);
                break;

            case R.id.switch_p2p_5g2:
                setP2pValue(GsonRules.WifiRadioType.RADIO_5G2, v);
                break;

            case R.id.country_go:
            case R.id.textview_country:
                // In green mode with FCC the click does nothing; otherwise a pending channel
                // request shows a toast.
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
                // Green mode cannot change while channels load; the click is undone and a toast is
                // shown.
                if (channel_lock){
                    ((ToggleButton) v).toggle();
                    Toast.makeText(getActivity(), getString(R.string.channel_loading_toast), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!hasWifiRadioConfig(null)) {
                    ((ToggleButton) v).toggle();
                    return;
                }
                // The previous state is kept before the new one is applied to every radio config,
                // then labels, arrows and channel list are refreshed.
                greenMode0 = greenMode;
                greenMode = ((ToggleButton) v).isChecked();
                for (Map.Entry<GsonRules.WifiRadioType, WifiRadioConfig> entry : wifiRadioConfigMap.entrySet()) {
                    entry.getValue().green_mode = greenMode;
                }
                switch_green_mode.setChecked(greenMode);
                setGreenModeSwitchView(greenMode);
                // The country label text is parsed by tag. A label of "--" parses to null, so no
                // request is sent; isCountryChanged true makes the bandwidth and channel labels be
                // checked again when the list arrives.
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
                    default:
                        return;
                }
                //取消其他硬件上的 enJet enable
                boolean enjetenable = ((ToggleButton) v).isChecked();
                for (Map.Entry<GsonRules.WifiRadioType, Boolean> entry : enjetOnMap.entrySet()) {
                    GsonRules.WifiRadioType type = entry.getKey();
                    boolean enjetOn =  entry.getValue()==null ? false : entry.getValue().booleanValue();
                    if(type == radioType){
                        entry.setValue((Boolean) enjetenable);
                        wifiRadioConfigMap.get(radioType).enjet_enable = enjetenable;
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

            // Guest network switch of SSID 1 or 2. A guest block is created on the normal config
            // when missing, its enable is set, and then VLAN isolation of the same SSID is
            // disabled or re-enabled.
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
                    if (((WifiConfig)ssidConfig.get(0)).guest_network == null) {
                        ((WifiConfig)ssidConfig.get(0)).guest_network  = new GuestNetworkConfig();
                    }
                    ((WifiConfig)ssidConfig.get(0)).guest_network.enable = enable;
                }
                updateVlanIsolation(ssidIdx);
                break;
            }
            // VLAN isolation of access point SSID 1 or 2; setVlanIDLayout stores the switch state
            // and shows or hides the id row.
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
                setVlanIDLayout(GsonRules.OpMode.ACCESS_POINT, ssidIdx, false);
                break;
            }

            // EnJet VLAN isolation; with isEnjetOn true the passed op mode does not choose the
            // views.
            case R.id.switch_vlan_isolation_enjet: {
                if (!hasSsidConfig("1")) {
                    ((ToggleButton) v).toggle();
                    return;
                }
                setVlanIDLayout(opmode, "1", true);
                break;
            }

            // VLAN isolation of the WDS access point SSIDs, handled like the access point ones.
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

    /**
     * Shows or hides an SSID detail container and its divider together.
     */
    private void expandedSSIDView(boolean expanded, LinearLayout layoutView, View divider) {
        layoutView.setVisibility(expanded ? View.VISIBLE : View.GONE);
        divider.setVisibility(expanded ? View.VISIBLE : View.GONE);
    }

    /**
     * A key other than "1" is treated as SSID 2. While the guest network switch is on, the VLAN
     * isolation switch is dimmed, disabled and unchecked, and setVlanIDLayout then stores false
     * and hides the id row.
     */
    private void updateVlanIsolation(String ssidid){
        ToggleButton guest_network;
        ToggleButton vlan_isolation;
        if("1".equals(ssidid)) {
            vlan_isolation = vlan_isolation1;
            guest_network = switch_guest_network1;
        }else{
            vlan_isolation = vlan_isolation2;
            guest_network = switch_guest_network2;
        }
        vlan_isolation.setEnabled(!guest_network.isChecked());
        vlan_isolation.setAlpha(guest_network.isChecked() ? 0.5f : 1f);

        // A guest network cannot use VLAN isolation
        if(guest_network.isChecked() ){
            vlan_isolation.setChecked(false);
            setVlanIDLayout(GsonRules.OpMode.ACCESS_POINT,ssidid,false);
        }
    }
    /**
     * Chooses the VLAN views of an SSID set, with the EnJet set winning over the op mode. It
     * copies the isolation switch into vlan_isolation of the config (index 1 for EnJet), shows the
     * id row only while isolated, and on turning isolation off puts back the remembered id text,
     * or "--".
     */
    private void setVlanIDLayout(GsonRules.OpMode opMode,String ssidid,boolean isEnjetOn){
        String vlan_id;
        LinearLayout layoutView;
        ToggleButton   vlan_isolation;
        EditText vlan_id_edit;
        if(!hasSsidConfig(ssidid))
            return;
        if(isEnjetOn){
            layoutView = layout_vlanid_enjet;
            vlan_id_edit = edittext_wifi_vlan_id_enjet;
            vlan_id = vlanIDenjet;
            vlan_isolation = switch_vlan_isolation_enjet;
        }else {
            switch (opMode) {
                case ACCESS_POINT:
                    if("1".equals(ssidid)) {
                        layoutView = layout_vlanid1;
                        vlan_id_edit = edittext_vlan_id1;
                        vlan_id = vlanID01;
                        vlan_isolation = vlan_isolation1;
                    }
                    else {
                        layoutView = layout_vlanid2;
                        vlan_id_edit = edittext_vlan_id2;
                        vlan_id = vlanID02;
                        vlan_isolation = vlan_isolation2;
                    }
                    break;
                case WDS_AP:
                    if("1".equals(ssidid)) {
                        layoutView = layout_vlanid1_wds_ap;
                        vlan_id_edit = edittext_wifi_vlan_id1_wds_ap;
                        vlan_id = vlanIDwds0;
                        vlan_isolation = switch_vlan_isolation1_wds_ap;
                    }else {
                        layoutView = layout_vlanid2_wds_ap;
                        vlan_id_edit = edittext_wifi_vlan_id2_wds_ap;
                        vlan_id = vlanIDwds1;
                        vlan_isolation = switch_vlan_isolation2_wds_ap;
                    }
                    break;
                default:
                    // Modes other than the access point ones have no VLAN views, so a toast is
                    // shown and nothing changes.
                    Toast.makeText(getActivity(), "Not support this op mode", Toast.LENGTH_LONG).show();
                    return;
            }
        }

        boolean _vlan_isolation = vlan_isolation.isChecked();
        List<Object> ssidconfig = ssidConfigs.get(ssidid);
        WifiConfig wifiConfig = (WifiConfig) (ssidconfig == null ? null : ssidconfig.get(isEnjetOn ? 1 : 0));
        if(wifiConfig != null)
            wifiConfig.vlan_isolation = _vlan_isolation;
        layoutView.setVisibility(_vlan_isolation ? View.VISIBLE : View.GONE);
        if(!_vlan_isolation){
            vlan_id_edit.setText(vlan_id == null ? "--" : vlan_id);
        }
    }

    /**
     * Validates each radio in radioList; a radio with no config adds no message.
     */
    private List<ValidMessage> validateRadioConfigs() {
        List<ValidMessage> msgs = new ArrayList<>();
        for (GsonRules.WifiRadioType radio : radioList) {
            msgs.addAll(validateRadioConfig(radio, wifiRadioConfigMap.get(radio)));
        }
        return msgs;
    }
    /**
     * Validates the SSID configs once per entry in enjetOnMap, choosing normal or EnJet configs
     * from each radio's flag. In WDS_AP and station modes every radio's pass validates the same
     * SSID objects again.
     */
    private List<ValidMessage> validateSsidConfigs() {
        List<ValidMessage> msgs = new ArrayList<>();
        boolean AccessPoint = false;
        boolean AccessPointEnjet = false;
        // With an empty map nothing is validated and no message is returned. In access point mode
        // the EnJet and the normal SSID configs are each checked at most once.
        for (Boolean enjetValue : enjetOnMap.values()) {
            boolean enjetOn = enjetValue == null ? false : enjetValue;
            // In access point mode each set of SSID configs is validated only once
            if(opmode == GsonRules.OpMode.ACCESS_POINT){
                // For example, in access point mode with 2.4G off and 5G on, the normal set is
                // checked on one pass and the EnJet set on the other; a third radio would add
                // nothing.
                if(enjetOn ? AccessPointEnjet : AccessPoint) {
                    continue;
                }else if (enjetOn)
                    AccessPointEnjet = true;
                else
                    AccessPoint = true;
            }
            switch (opmode) {
                case ACCESS_POINT:
                case WDS_AP:
                    Object config = getLocalSsidConfig(enjetOn, "1");
                    if (config == null) {
                        Log.i("Groupset-Wireless", "validate: no ssid1 config" + (enjetOn ? " (enjet)" : "") + ".");
                    } else if (config instanceof WifiConfig) {
                        msgs.addAll(validateSsidConfig(opmode, enjetOn, (WifiConfig) config, false));
                    } else {
                        msgs.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.data_invalid_opmode_error)));
                    }
                    // SSID 2 belongs only to the normal set, so it is checked only on non-EnJet
                    // passes.
                    if (!enjetOn) {
                        config = getLocalSsidConfig(false, "2");
                        if (config == null) {
                            Log.i("Groupset-Wireless", "validate: no ssid2 config.");
                        } else if (config instanceof WifiConfig) {
                            msgs.addAll(validateSsidConfig(opmode, enjetOn, (WifiConfig) config, true));
                        } else {
                            msgs.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.data_invalid_opmode_error)));
                        }
                    }
                    break;
                case WDS_STA:
                case STA:
                    // Station modes validate the profile at key "-1"; the variable is shared with
                    // the case above because of switch scoping.
                    config = getLocalSsidConfig(enjetOn, "-1");
                    if (config == null) {
                        Log.i("Groupset-Wireless", "validate: no sta config.");
                    } else if (config instanceof StaModeConfig) {
                        msgs.addAll(validateStaConfig((StaModeConfig) config));
                    } else {
                        msgs.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.data_invalid_opmode_error)));
                    }
                    break;
                // An op mode with no SSID handling adds one error for each radio's pass.
                default:
                     msgs.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.data_invalid_opmode_error)));
             }
        }
        return msgs;

    }

    /**
     * Only in WDS_AP: validates the WDS link config of the first radio, in map order, whose EnJet
     * is off, then stops. If every radio has EnJet on, nothing is checked.
     */
    private List<ValidMessage> validateWdsLinkConfigs() {
        List<ValidMessage> msgs = new ArrayList<>();
        switch (getOpMode()) {
            case WDS_AP:
                for (Map.Entry<GsonRules.WifiRadioType, Boolean> entry : enjetOnMap.entrySet()) {
                    GsonRules.WifiRadioType radio = entry.getKey();
                    boolean enjetOn = entry.getValue() == null ? false : entry.getValue();
                    if (enjetOn)
                        continue;
                    msgs.addAll(validateWdsLinkConfig(radio, wdsConfigMap.get(radio)));
                    break;
                }
                break;
        }
        return msgs;
    }

    /**
     * Runs all three validators, even after earlier failures, so every message is shown together.
     * They also write widget values into the configs. It returns false after showing the messages
     * when any exist.
     */
    private boolean validateConfigs() {
        List<ValidMessage> msgs = new ArrayList<>();
        msgs.addAll(validateRadioConfigs());
        msgs.addAll(validateSsidConfigs());
        msgs.addAll(validateWdsLinkConfigs());
        if (!msgs.isEmpty()) {
            Log.e("Groupset-Wireless", "Validate fail (" + msgs.size() + ")!");
            NVMUtils.showInvalidConfigs(getActivity(), msgs);
            return false;
        }
        return true;
    }

    /**
     * A pending channel request is cancelled through the activity and the lock cleared; with no
     * request pending it does nothing.
     */
    private void cancelAllRequests() {
        if (channel_lock) {
            DeviceConnection_groupset_Activity.cancelChannelListRequest();
            channel_lock = false;
        }
    }

    /**
     * Cancels the channel request before handing back to the activity's back handling.
     */
    private void goBack() {
        cancelAllRequests();
        getActivity().onBackPressed();
    }

    /**
     * Cancels the channel request, validates, and on success passes every map to the activity and
     * moves to the system settings fragment. The first argument reports whether any radio has
     * EnJet on.
     */
    private void goNext() {
        cancelAllRequests();
        if (!validateConfigs())
            return;
        DeviceConnection_groupset_Activity.saveWirelessSettings(
                getCurEnjtOnOpMode() != null,
                opmode,
                enjetOnMap,
                wdsOnMap,
                hasChannel,
                ssidConfigs,
                wifiRadioConfigMap,
                wdsConfigMap
        );
        DeviceConnection_groupset_Activity.gotoNextFragment(DeviceConnection_groupset_SystemSettingFragment.newInstance());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only hides the keyboard; none of the views bound here register this method with
        // setOnCheckedChangeListener.
        NVMUtils.hideKeyboard(getActivity());
        buttonView.getId();
    }

    /**
     * Opens the encryption picker for an SSID key, starting on the current label text. Station
     * modes list the supported EncryptType2 values and write to the StaModeConfig. Access point
     * modes list the supported EncryptType values and write to index 1 for EnJet or index 0, then
     * refresh the label and passphrase row.
     */
    private void showSecurityPicker(GsonRules.OpMode opmode, boolean isEnjetOn, TextView tv, final String ssidid){
        if(ssidConfigs.get(ssidid) == null)
            return;
        boolean isClient = getOpMode() == GsonRules.OpMode.WDS_STA || getOpMode() == GsonRules.OpMode.STA;
        boolean isSsid2 = ssidid.equals("2");
        if(isClient) {
            List<GsonRules.EncryptType2> encs = new ArrayList<>();
            for (GsonRules.EncryptType2 enc : (List<GsonRules.EncryptType2>) (List) AttributeValidator.RestEnum.getTags(GsonRules.EncryptType2.class, true)) {
                if (!NVMUtils.isSupportSecurityType(enc, false))
                    continue;
                encs.add(enc);
            }
            NVMUtils.showEnumListPicker(getActivity(), encs, tv.getText().toString(), (picker) -> {
                        // The callback runs later, so it checks again that the key still has
                        // configs.
                        if(!hasSsidConfig(ssidid)) {
                            return;
                        }
                        // The picker's index is the position in the filtered list, not in the
                        // enum.
                        GsonRules.EncryptType2 encrypt = encs.get(((NumberPicker) picker).getValue());
                        switch (getOpMode()) {
                            case WDS_STA:
                            case STA:
                                ((StaModeConfig)(ssidConfigs.get(ssidid).get(0))).encryption = encrypt.getTag();
                                updateSecurity1(encrypt.getTag());
                                break;
                            default:
                                Toast.makeText(getActivity(), "Not support this op mode", Toast.LENGTH_LONG).show();
                                return;
                        }
                    }
            );
        }else {
            List<GsonRules.EncryptType> encs = new ArrayList<>();
            for (GsonRules.EncryptType enc : (List<GsonRules.EncryptType>) (List) AttributeValidator.RestEnum.getTags(GsonRules.EncryptType.class, true)) {
                if (!NVMUtils.isSupportSecurityType(enc, false))
                    continue;
                encs.add(enc);
            }

            NVMUtils.showEnumListPicker(getActivity(), encs, tv.getText().toString(), (picker) -> {
                        if(!hasSsidConfig(ssidid)) {
                            return;
                        }
                        GsonRules.EncryptType encrypt = encs.get(((NumberPicker) picker).getValue());
                        switch (getOpMode()) {
                            case ACCESS_POINT:
                            case WDS_AP:
                                if(ssidConfigs.get(ssidid).get(isEnjetOn ? 1 : 0) != null)
                                    ((WifiConfig)(ssidConfigs.get(ssidid).get(isEnjetOn ? 1 : 0))).wireless_security.encryption = encrypt.getTag();
                                // SSID 2 has its own label set; SSID 1 and EnJet share
                                // updateSecurity1.
                                if(isSsid2)
                                    updateSecurity2(opmode,encrypt.getTag());
                                else
                                    updateSecurity1(opmode,encrypt.getTag(),isEnjetOn);

                                break;
                            default:
                                Toast.makeText(getActivity(), "Not support this op mode", Toast.LENGTH_LONG).show();
                                return;
                        }
                    }
            );
        }
    }

    /**
     * Lists every WDS link security type without filtering. The choice is stored only in the first
     * WDS link config and shown in the label.
     */
    private void showWdsLinkSecurityPicker(TextView tv) {
        List<GsonRules.WDSLinkSecurityType> wdsSecurityList = new ArrayList<>();
        for (GsonRules.WDSLinkSecurityType security : (List<GsonRules.WDSLinkSecurityType>) (List) AttributeValidator.RestEnum.getTags(GsonRules.WDSLinkSecurityType.class, true))
            wdsSecurityList.add(security);
        NVMUtils.showEnumListPicker(getActivity(), wdsSecurityList, tv.getText().toString(), (picker) -> {
            if(!hasWdsLinkConfig(null)) {
                return;
            }

            GsonRules.WDSLinkSecurityType security = wdsSecurityList.get(((NumberPicker) picker).getValue());

            // Only the first WDS link config is updated
            WdsLinkConfig wdsConfig = wdsConfigMap.values().iterator().next();
            if(wdsConfig != null) {
                wdsConfig.security = security.getTag();
                updateWdsLinkSecurity(security.getTag());
            }
        });
    }

    /**
     * Offers whole values 0 to 30, 31 entries, starting at the stored distance. The choice is kept
     * as a string and written to every radio config; for example, index 5 gives distance 5 and the
     * label "5" plus the unit.
     */
    private void showDistancePicker(TextView tv) {
        List<Integer> rangeList = new ArrayList<>();
        for (int i = 0; i <= 30; i++)
            rangeList.add(i);
        NVMUtils.showRangePicker(
                getActivity(),
                rangeList,
                distance,
                value -> "" + rangeList.get(value),
                (picker) -> {
                    if(!hasWifiRadioConfig(null)) {
                        return;
                    }
                    Integer range = rangeList.get(((NumberPicker) picker).getValue());
                    distance = range.toString();
                    tv.setText(distance + " " +distance_km);
                    for (Map.Entry<GsonRules.WifiRadioType, WifiRadioConfig> entry : wifiRadioConfigMap.entrySet()) {
                        entry.getValue().distance = range;
                    }
                }
        );
    }

    /**
     * Offers time slots [0, 2, 3, 4, 5, 6, 7], with 0 shown as Auto. The picker index maps into
     * that list; index 1 gives 2. The value is written only when the radio config has an EnJet AP
     * role, while the label always changes.
     */
    private void showTimeslotPicker(GsonRules.WifiRadioType radio, TextView tv_timeslot) {
        String strAuto = getString(R.string.Auto);
        List<Integer> timeslotList = new ArrayList<>();
        // 0 stands for automatic timeslot selection
        timeslotList.add(0);
        for (int i = 2; i <= 7; i++)
            timeslotList.add(i);
        NVMUtils.showRangePicker(
                getActivity(),
                timeslotList,
                tv_timeslot.getText().toString(),
                value -> value == 0 ? strAuto : ("" + timeslotList.get(value)),
                (picker) -> {
                    if(!hasWifiRadioConfig(null)) {
                        return;
                    }
                    int timeslot = ((NumberPicker) picker).getValue();
                    timeslot = timeslotList.get(timeslot);
                    if (timeslot == 0)
                        tv_timeslot.setText(strAuto);
                    else
                        tv_timeslot.setText("" + timeslot);
                    WifiRadioConfig radioConfig = wifiRadioConfigMap.get(radio);
                    if (radioConfig.enjet != null && radioConfig.enjet.AP_role != null)
                        radioConfig.enjet.AP_role.ap_time_slot = timeslot;
                }
        );
    }

    /**
     * Lists every StaPriority value. The label always shows the choice, but the config gets its
     * tag only when the radio has an EnJet station role.
     */
    private void showStaPriorityPicker(final GsonRules.WifiRadioType radioType,final TextView textView) {
        final List<GsonRules.StaPriority> l = Arrays.asList(GsonRules.StaPriority.values());
        NVMUtils.showEnumListPicker(getActivity(), l, textView.getText().toString(), view -> {
            GsonRules.StaPriority staPriority = l.get(((NumberPicker) view).getValue());
            textView.setText(staPriority.getDisplayTag(getActivity()));

            WifiRadioConfig c = wifiRadioConfigMap.get(radioType);
            if (c != null && c.enjet != null && c.enjet.Station_role != null) {
                c.enjet.Station_role.priority=staPriority.getTag();
            }
        });

    }

    /**
     * Builds the channel choices for a radio and bandwidth, with 0 for Auto in front when the op
     * mode supports it. It returns null when there is no channel list for the radio or the
     * bandwidth is null. A null array for the bandwidth throws in Arrays.asList and also gives
     * null. Example: auto supported and ht_40 = [36, 44] gives [0, 36, 44].
     */
    private ArrayList<Integer> getChannelList(GsonRules.WifiRadioType radioType, GsonRules.ChannelHtMode htMode) {

        ArrayList<Integer> channelList = null;
        ChannelListInfo channelListInfo = channelHTMap.get(radioType);
        if (channelListInfo != null) {
            if (htMode == null)
                return null;
            channelList = new ArrayList<Integer>();
            if (NVMUtils.supportAutoChannel(getOpMode())) {
                channelList.add(0);
            }
            try {
                switch (htMode) {
                    case HT20: {
                        channelList.addAll(Arrays.asList(channelListInfo.ht_20));
                        break;
                    }
                    case HT20_40: {
                        channelList.addAll(Arrays.asList(channelListInfo.ht_20_40));
                        break;
                    }
                    case HT40: {
                        channelList.addAll(Arrays.asList(channelListInfo.ht_40));
                        break;
                    }
                    case HT80: {
                        channelList.addAll(Arrays.asList(channelListInfo.ht_80));
                        break;
                    }
                }
            } catch (Exception e) {
                channelList = null;
            }
        }

        return channelList;
    }

    /**
     * Refused with a toast while channels load. The picker starts at the label text, shows index 0
     * as Auto when supported, and writes the chosen number into the radio config's channel.
     */
    private void showChannelPicker(final GsonRules.WifiRadioType type, final GsonRules.ChannelHtMode mode, final TextView textView) {
        if (channel_lock) {
            Toast.makeText(getActivity(), getString(R.string.channel_loading_toast), Toast.LENGTH_SHORT).show();
            return;
        }
        final ArrayList<Integer> c = getChannelList(type, mode);
        if (c != null) {
            final boolean supportAutoChannel = NVMUtils.supportAutoChannel(getOpMode());
            final String str_auto_channel = getString(R.string.Auto);
            NVMUtils.showRangePicker(getActivity(), c, textView.getText().toString().trim(), i -> {
                if (supportAutoChannel && (i == 0))
                    return str_auto_channel;
                return c.get(i) + "";
            }, view -> {
                if (!hasWifiRadioConfig(type)) return;
                Integer ch= c.get(((NumberPicker) view).getValue());
                wifiRadioConfigMap.get(type).channel = ch;
                if (supportAutoChannel && (ch == 0)) {
                    textView.setText(str_auto_channel);
                } else {
                    textView.setText(ch + "");
                }
            });
        }
    }

    /**
     * Refused while channels load. It offers the bandwidths from getChannelConfig, opening nothing
     * when there are none. The choice is stored as ht_mode, and updateChannel then resets the
     * channel label if the old channel is not valid for the new width.
     */
    private void showChannelHTPicker(final GsonRules.WifiRadioType type, final TextView textView) {
        if (channel_lock) {
            Toast.makeText(getActivity(), getString(R.string.channel_loading_toast), Toast.LENGTH_SHORT).show();
            return;
        }
        final ArrayList<GsonRules.ChannelHtMode> generalConfig = this.getChannelConfig(type);
        if (generalConfig != null) {
            if (generalConfig.size() == 0) return;
            NVMUtils.showEnumListPicker(getActivity(), generalConfig, textView.getText().toString().trim(), view -> {
                if (!hasWifiRadioConfig(type)) return;
                GsonRules.ChannelHtMode mode = generalConfig.get(((NumberPicker) view).getValue());
                wifiRadioConfigMap.get(type).ht_mode = mode.getTag();
                textView.setText(mode.getDisplayTag(getContext()));
                updateChannel(type, mode);
            });
        }
    }

    /**
     * Offers 0, shown as Auto, followed by minTxPower through maxTxPower; index 1 gives 8. The
     * choice is stored in the radio config and remembered for that radio so that green mode can
     * restore it.
     */
    private void showTxPowerPicker(final GsonRules.WifiRadioType type, final TextView textView) {
        final String str_auto_txpower = getString(R.string.Auto);
        final ArrayList<Integer> powerList = new ArrayList<>();
        powerList.add(0);
        for (int i = this.minTxPower; i <= maxTxPower; i++) {
            powerList.add(i);
        }

        NVMUtils.showRangePicker(getActivity(), powerList, textView.getText().toString().trim(), i -> {
            if (i == 0)
                return str_auto_txpower;
            return powerList.get(i) + "";
        }, view -> {
            if (!hasWifiRadioConfig(type)) return;
            Integer txpower = powerList.get(((NumberPicker) view).getValue());
            wifiRadioConfigMap.get(type).tx_power = txpower;

            // remember the chosen tx power of this radio for the green mode switch
            switch (type) {
                case RADIO_24G: {
                    txpower24g0 = txpower;
                    break;
                }
                case RADIO_5G: {
                    txpower5g0 = txpower;
                    break;
                }
                case RADIO_5G2: {
                    txpower5g20=txpower;
                    break;
                }
            }

            if(txpower==0){
                textView.setText(str_auto_txpower);
            }else{
                textView.setText(txpower + "");
            }
        });
    }

    /**
     * Lists the bandwidths whose channel arrays are present, in HT20, HT20_40, HT40, HT80 order.
     * It returns null when no channel list exists for the radio.
     */
    private ArrayList<GsonRules.ChannelHtMode> getChannelConfig(GsonRules.WifiRadioType radioType) {
        if (this.channelHTMap != null && this.channelHTMap.containsKey(radioType)) {
            // HT20_40 is left out for 2.4G in WDS_AP while any peer switch is on, matching the
            // forced HT40 of setDefaultWdsLinkHTMode.
            boolean disablehe40 = (radioType == GsonRules.WifiRadioType.RADIO_24G) && (opmode == GsonRules.OpMode.WDS_AP) && (switch_wds_link_mac1.isChecked() || switch_wds_link_mac2.isChecked() || switch_wds_link_mac3.isChecked() || switch_wds_link_mac4.isChecked());
            ChannelListInfo channelListInfo = this.channelHTMap.get(radioType);

            boolean hasHt20, hasHt20_40, hasHt40, hasHt80;
            hasHt20 = channelListInfo.ht_20 != null;
            hasHt20_40 = channelListInfo.ht_20_40 != null && !disablehe40;
            hasHt40 = channelListInfo.ht_40 != null;
            hasHt80 = channelListInfo.ht_80 != null;

            ArrayList<GsonRules.ChannelHtMode> list = new ArrayList<>();

            if (hasHt20)
                list.add(GsonRules.ChannelHtMode.HT20);
            if (hasHt20_40)
                list.add(GsonRules.ChannelHtMode.HT20_40);
            if (hasHt40)
                list.add(GsonRules.ChannelHtMode.HT40);
            if (hasHt80)
                list.add(GsonRules.ChannelHtMode.HT80);

            return list;
        } else {
            return null;
        }
    }

    /**
     * Lists the countries of the regulatory domain. A choice is written to every radio config,
     * green mode's previous value is synced, a channel list is requested with isCountryChanged
     * true, and the label is updated.
     */
    private void showCountryPicker() {
        if (this.array_Country == null) {
            Toast.makeText(getContext(), "Country list is null", Toast.LENGTH_LONG).show();
            return;
        }
        NVMUtils.showEnumListPicker(getActivity(), array_Country, textview_country.getText().toString().trim(), view -> {
            if (!hasWifiRadioConfig(null)) return;
            GsonRules.Country country = array_Country.get(((NumberPicker) view).getValue());
            for (Map.Entry<GsonRules.WifiRadioType, WifiRadioConfig> item : wifiRadioConfigMap.entrySet()) {
                item.getValue().country = country.getTag();
            }
            requestChannelList(country, greenMode0 = greenMode, true);
            textview_country.setText(country.getTag());
        });
    }

    /**
     * Applies green mode styling. Each power label shows Auto in green mode or when that radio's
     * remembered power is null or 0, and the number otherwise.
     */
    private void setGreenModeSwitchView(boolean isGreenMode) {
        setTxPowerAndCountryView(isGreenMode);
       String str_auto = getString(R.string.Auto);

       if(isGreenMode||(txpower24g0==null)||(txpower24g0== 0))
           textview_transmit_power_24g.setText(str_auto);
       else
           textview_transmit_power_24g.setText(txpower24g0+"");

        if(isGreenMode||(txpower5g0==null)||(txpower5g0== 0))
            textview_transmit_power_5g.setText(str_auto);
        else
            textview_transmit_power_5g.setText(txpower5g0+"");

        if(isGreenMode||(txpower5g20==null)||(txpower5g20== 0))
            textview_transmit_power_5g2.setText(str_auto);
        else
            textview_transmit_power_5g2.setText(txpower5g20+"");
    }

    /**
     * Power labels are greyed and their arrows hidden whenever green mode is on. The country is
     * greyed and its arrow hidden only when green mode meets an FCC domain, the same rule that
     * onClick uses to ignore country clicks.
     */
    private void setTxPowerAndCountryView(boolean isGreenMode) {
        boolean isGreenMode_display = isGreenMode && hasFcc;
        int color = getResources().getColor(isGreenMode ? R.color.text_color_grey : R.color.textColorSecondary);
        int color1 = getResources().getColor(isGreenMode_display ? R.color.text_color_grey : R.color.textColorSecondary);

        textview_country.setTextColor(color1);
        textview_transmit_power_24g.setTextColor(color);
        textview_transmit_power_5g.setTextColor(color);
        textview_transmit_power_5g2.setTextColor(color);

        country_go.setVisibility(isGreenMode_display ? View.GONE : View.VISIBLE);
        txpower24g_go.setVisibility(isGreenMode ? View.GONE : View.VISIBLE);
        txpower5g_go.setVisibility(isGreenMode ? View.GONE : View.VISIBLE);
        txpower5g2_go.setVisibility(isGreenMode ? View.GONE : View.VISIBLE);

    }

    /**
     * Parses a country tag, such as the country label text, and forwards it. An unknown tag or
     * "--" gives null, and the enum overload then returns at once.
     */
    private void requestChannelList(final String country, final boolean greenMode, boolean isCountryChanged) {
        if (country == null) return;
        Log.d("Groupset-Wireless", "request channel list...(" + country + (greenMode ? ", green" : "") + ")");

        final GsonRules.Country countryEnum = (GsonRules.Country) AttributeValidator.RestEnum.fromTag(GsonRules.Country.class, country);
        requestChannelList(countryEnum, greenMode, isCountryChanged);
    }

    /**
     * Asks the activity for channel lists when the op mode has channel settings; otherwise it only
     * adopts the country. On a result the lock clears and channelHTMap is replaced. After a
     * country or green mode change every radio's bandwidth and channel labels are checked again.
     * Otherwise, in WDS_AP, an Auto channel on the first radio is replaced by the list's first
     * entry.
     */
    private void requestChannelList(final GsonRules.Country countryEnum, final boolean greenMode, final boolean isCountryChanged) {
        if (countryEnum == null)
            return;

        if (DeviceConnection_groupset_Activity.hasChannelSettings(getOpMode())) {
            Log.d("Groupset-Wireless", "request channel list...(" + countryEnum.getTag() + (greenMode ? ", green" : "") + ")");

            DeviceConnection_groupset_Activity.getChannelList(countryEnum, greenMode, this.radioList, new HttpConnectorBase.HttpResultHandler<Map<GsonRules.WifiRadioType, ChannelListInfo>>() {
                @Override
                public void onResult(Map<GsonRules.WifiRadioType, ChannelListInfo> list) {
                    channel_lock = false;
                    channelHTMap.clear();
                    channelHTMap.putAll(list);
                    currentCountry = countryEnum;

                    if (isCountryChanged) {
                        // updateChannelHT returns at once for radio types missing from the new
                        // map.
                        for (GsonRules.WifiRadioType radioType : GsonRules.WifiRadioType.values()) {
                            updateChannelHT(radioType);
                        }
                    } else {
                        if ((opmode == GsonRules.OpMode.WDS_AP) && wifiRadioConfigMap != null && radioList != null && !radioList.isEmpty()) {
                            final GsonRules.WifiRadioType radioType = radioList.get(0);
                            WifiRadioConfig c = wifiRadioConfigMap.get(radioType);
                            if (c != null) {
                                if (c.channel == 0) {
                                    // channel should not be auto
                                    ArrayList<Integer> channelList = null;
                                    final TextView textView;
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
                                        default: {
                                            return;
                                        }
                                    }
                                    // The first entry is used only when the list holds more than
                                    // one entry.
                                    if (channelList != null && channelList.size() > 1) {
                                        Integer channel = channelList.get(0);
                                        wifiRadioConfigMap.get(radioType).channel = channel;
                                        textView.setText(channel + "");
                                    }
                                }
                            }
                        }
                    }
                    showLoading(false);
                }

                @Override
                public void onError(Exception e) {
                    channel_lock=false;
                    showLoading(false);
                }
            });
            // The lock is set once the request has been issued and cleared in either callback.
            channel_lock = true;
            showLoading(true);
        } else {
                // Without channel settings only the current country changes; no lock and no
                // request.
                currentCountry = countryEnum;
        }
    }

    /**
     * Keeps the channel label when its number appears in the channel array for the bandwidth, else
     * sets it to Auto. Only the label changes; validateRadioConfig later parses it into the
     * config. Example: label "44" with HT20 channels [36, 40, 44] stays "44".
     */
    private void updateChannel(GsonRules.WifiRadioType currentRadio, GsonRules.ChannelHtMode currentHT)
    {
        // With a bandwidth given but no channel list for the radio, nothing changes; a null
        // bandwidth leads to Auto.
        if(currentHT != null && !channelHTMap.containsKey(currentRadio)) return;

        Integer[] channels = null;
        if(currentHT != null)
            switch (currentHT)
            {
                case HT20:
                    channels = channelHTMap.get(currentRadio).ht_20;
                    break;
                case HT20_40:
                    channels = channelHTMap.get(currentRadio).ht_20_40;
                    break;                                
                case HT40:
                    channels = channelHTMap.get(currentRadio).ht_40;
                    break;
                case HT80:
                    channels = channelHTMap.get(currentRadio).ht_80;
                    break;
            }

        switch (currentRadio)
        {
            case RADIO_24G:
                String channel = getCurrentChannel(channels, textview_channel_24g.getText().toString());
                textview_channel_24g.setText(channel);
                break;
            case RADIO_5G:
                channel = getCurrentChannel(channels, textview_channel_5g.getText().toString());
                textview_channel_5g.setText(channel);
                break;
            case RADIO_5G2:
                channel = getCurrentChannel(channels, textview_channel_5g2.getText().toString());
                textview_channel_5g2.setText(channel);
                break;
        }
    }

    /**
     * Returns the original label when it equals one of the channel numbers as text, otherwise the
     * Auto string. A null array, or a label such as "Auto" or "--", also gives Auto.
     */
    private String getCurrentChannel(Integer[] channels, String originChannel)
    {
        String result = getString(R.string.Auto);
        if(channels == null) return result;

        for(Integer channel : channels)
        {
            if(originChannel.equals(channel.toString()))
            {
                result = originChannel;
                break;
            }
        }
        return result;
    }

    /**
     * Chooses a default bandwidth, the first with a non-null array in HT20, HT20_40, HT40, HT80
     * order. If the label's bandwidth is not offered, the label shows the default. The channel
     * label is then checked against that bandwidth. It returns early when the radio has no list or
     * no arrays.
     */
    private void updateChannelHT(GsonRules.WifiRadioType currentRadio)
    {
        if(!channelHTMap.containsKey(currentRadio)) return;
        GsonRules.ChannelHtMode defaultChannelHT;
        if(channelHTMap.get(currentRadio).ht_20 != null)
            defaultChannelHT = GsonRules.ChannelHtMode.HT20;
        else if(channelHTMap.get(currentRadio).ht_20_40 != null)
            defaultChannelHT = GsonRules.ChannelHtMode.HT20_40;
        else if(channelHTMap.get(currentRadio).ht_40 != null)
            defaultChannelHT = GsonRules.ChannelHtMode.HT40;
        else if(channelHTMap.get(currentRadio).ht_80 != null)
            defaultChannelHT = GsonRules.ChannelHtMode.HT80;
        else
            return;

        GsonRules.ChannelHtMode channelHT = null;
        String originChannelHT;
        TextView textView = null;
        switch (currentRadio)
        {
            case RADIO_24G:
                originChannelHT = textview_channel_ht_24g.getText().toString();
                channelHT = convertStringChannelHT(originChannelHT);
                if(!containsChannelHT(currentRadio, channelHT))
                {
                    channelHT = defaultChannelHT;
                    textView = textview_channel_ht_24g;
                }
                break;
            case RADIO_5G:
                originChannelHT = textview_channel_ht_5g.getText().toString();
                channelHT = convertStringChannelHT(originChannelHT);
                if(!containsChannelHT(currentRadio, channelHT))
                {
                    channelHT = defaultChannelHT;
                    textView = textview_channel_ht_5g;
                }
                break;
            case RADIO_5G2:
                originChannelHT = textview_channel_ht_5g2.getText().toString();
                channelHT = convertStringChannelHT(originChannelHT);
                if(!containsChannelHT(currentRadio, channelHT))
                {
                    channelHT = defaultChannelHT;
                    textView = textview_channel_ht_5g2;
                }
                break;
        }

        if(channelHT != null && textView != null)
            textView.setText(channelHT.getDisplayTag(getActivity()));
        updateChannel(currentRadio, channelHT);
    }

    /**
     * Finds the ChannelHtMode whose localized display text equals the label. Empty text or no
     * match, such as "--", gives null.
     */
    private GsonRules.ChannelHtMode convertStringChannelHT(String chtTag)
    {
        if(chtTag == null || chtTag.isEmpty()) return null;
        GsonRules.ChannelHtMode result = null;
        for(GsonRules.ChannelHtMode ctHT : GsonRules.ChannelHtMode.values())
        {
            if(ctHT.getDisplayTag(getContext()).equals(chtTag))
            {
                result = ctHT;
                break;
            }
        }
        return result;
    }

    /**
     * True only when the bandwidth is non-null and its channel array exists for the radio.
     */
    private boolean containsChannelHT(GsonRules.WifiRadioType currentRadio, GsonRules.ChannelHtMode channelHT)
    {
        if(channelHT == null) return false;
        switch (channelHT)
        {
            case HT20:
                return channelHTMap.get(currentRadio).ht_20 != null;
            case HT20_40:
                return channelHTMap.get(currentRadio).ht_20_40 != null;
            case HT40:
                return channelHTMap.get(currentRadio).ht_40 != null;
            case HT80:
                return channelHTMap.get(currentRadio).ht_80 != null;
            default:
                return false;
        }
    }

    /**
     * Redraws the sections for the op mode. Each radio in enjetOnMap is grouped by the cached op
     * mode and its EnJet flag, and each group's layouts and SSID blocks are shown or hidden. When
     * every radio lands in the fallback group, all is hidden and the method returns early.
     * hasChannel is then set from the passed mode.
     */
    private boolean displayOpmode(GsonRules.OpMode mode, boolean EnjetOn, boolean newConfig)
    {
        // [Important] Please call updateSSIDConfigData() at first.
        updateSSIDConfigData(EnjetOn, newConfig);

        Log.d("Groupset-Wireless", "show op mode: " + (mode != null ? mode.getTag() : "null"));

        RadioConfigLayouts rclObj;
        Map<GsonRules.WifiRadioType, RadioConfigLayouts> AP_layouts = new HashMap<>();
        Map<GsonRules.WifiRadioType, RadioConfigLayouts> WDS_AP_layouts = new HashMap<>();

        Map<GsonRules.WifiRadioType, RadioConfigLayouts> AP_Enjet_layouts = new HashMap<>();
        Map<GsonRules.WifiRadioType, RadioConfigLayouts> WDS_AP_Enjet_layouts = new HashMap<>();


        Map<GsonRules.WifiRadioType, RadioConfigLayouts> WDS_STA_layouts = new HashMap<>();
        Map<GsonRules.WifiRadioType, RadioConfigLayouts> STA_layouts = new HashMap<>();
        Map<GsonRules.WifiRadioType, RadioConfigLayouts> NONE_layouts = new HashMap<>();

        // Layouts are grouped by the stored op mode field, not the passed mode
        for(Map.Entry<GsonRules.WifiRadioType, Boolean> entry : enjetOnMap.entrySet())
        {
            GsonRules.WifiRadioType type = entry.getKey();
            Boolean EnjetFlag = entry.getValue();
            rclObj = new RadioConfigLayouts(opmode, type);

            // Each radio is checked against the WDS link bandwidth rule; only 2.4G is affected.
            setDefaultWdsLinkHTMode(type);
            switch (opmode)
            {
                case ACCESS_POINT:
                    if(EnjetFlag != null && EnjetFlag)
                        AP_Enjet_layouts.put(type, rclObj);
                    else
                        AP_layouts.put(type, rclObj);
                    break;

                case WDS_AP:
                    if(EnjetFlag != null && EnjetFlag)
                        WDS_AP_Enjet_layouts.put(type, rclObj);
                    else
                        WDS_AP_layouts.put(type, rclObj);
                    break;

                case WDS_STA:
                    WDS_STA_layouts.put(type, rclObj);
                    break;

                case STA:
                    STA_layouts.put(type, rclObj);
                    break;

                default:
                    NONE_layouts.put(type, rclObj);
                    break;
            }
        } // End of for loop()

        // None-No Ap, No Sta, return
        if(NONE_layouts.size() == enjetOnMap.size())
        {
            layout_green_mode.setVisibility(View.GONE);
            layout_country.setVisibility(View.GONE);
            layout_distance.setVisibility(View.GONE);

            layout_wds_link.setVisibility(View.GONE);
            for(RadioConfigLayouts layouts : NONE_layouts.values())
                layouts.layout_radio_wrapper.setVisibility(View.GONE);
            return true;
        }

        // AP-have Ap Config
        if(!AP_layouts.isEmpty())
        {
            layout_green_mode.setVisibility(View.VISIBLE);
            layout_country.setVisibility(View.VISIBLE);
            layout_distance.setVisibility(DeviceConnection_groupset_Activity.getIsOutdoor() ? View.VISIBLE : View.GONE);
            for(RadioConfigLayouts layouts : AP_layouts.values())
            {
                layouts.layout_radio_wrapper.setVisibility(View.VISIBLE);
                layouts.layout_station_priority.setVisibility(View.GONE);
                layouts.layout_ap_time_slot.setVisibility(View.GONE);
                layouts.layout_ap_wrapper.setVisibility(View.VISIBLE);
            }

            // Band checkboxes are enabled only for present radios that are not used by Enjet
            boolean has24g = radioList.contains(GsonRules.WifiRadioType.RADIO_24G);
            boolean has5g = radioList.contains(GsonRules.WifiRadioType.RADIO_5G);
            boolean has5g2 = radioList.contains(GsonRules.WifiRadioType.RADIO_5G2);

            // A band checkbox is enabled when its radio is present and not in an EnJet group. For
            // example, 2.4G with EnJet on and 5G off disables the 2.4G boxes of both SSIDs and
            // leaves the 5G ones enabled.
            boolean enable_24g1 = has24g && AP_Enjet_layouts.get(GsonRules.WifiRadioType.RADIO_24G) == null && WDS_AP_Enjet_layouts.get(GsonRules.WifiRadioType.RADIO_24G) == null;
            boolean enable_5g1 = has5g && AP_Enjet_layouts.get(GsonRules.WifiRadioType.RADIO_5G) == null && WDS_AP_Enjet_layouts.get(GsonRules.WifiRadioType.RADIO_5G) == null;
            boolean enable_5g2_1 = has5g2 && AP_Enjet_layouts.get(GsonRules.WifiRadioType.RADIO_5G2) == null && WDS_AP_Enjet_layouts.get(GsonRules.WifiRadioType.RADIO_5G2) == null;

            checkbox_24g_enable1.setEnabled(enable_24g1);
            checkbox_24g_enable1.setAlpha(enable_24g1 ? 1.0f : 0.5f);

            checkbox_5g_enable1.setEnabled(enable_5g1);
            checkbox_5g_enable1.setAlpha(enable_5g1 ? 1.0f : 0.5f);

            checkbox_5g2_enable1.setEnabled(enable_5g2_1);
            checkbox_5g2_enable1.setAlpha(enable_5g2_1 ? 1.0f : 0.5f);

            checkbox_24g_enable2.setEnabled(enable_24g1);
            checkbox_24g_enable2.setAlpha(enable_24g1 ? 1.0f : 0.5f);

            checkbox_5g_enable2.setEnabled(enable_5g1);
            checkbox_5g_enable2.setAlpha(enable_5g1 ? 1.0f : 0.5f);

            checkbox_5g2_enable2.setEnabled(enable_5g2_1);
            checkbox_5g2_enable2.setAlpha(enable_5g2_1 ? 1.0f : 0.5f);

            // Detail rows follow the current SSID switches, and the guest network rules are
            // applied to both SSIDs.
            expandedSSIDView(switch_ssid1.isChecked(), linear_ssid1, divider_ssid1_enable);
            expandedSSIDView(switch_ssid2.isChecked(), linear_ssid2, divider_ssid2_enable);

            updateVlanIsolation("1");
            updateVlanIsolation("2");

            layout_ssid_ap.setVisibility(View.VISIBLE);
        }
        else
        {
            layout_ssid_ap.setVisibility(View.GONE);
        }

        // Support MelbeRel Enjet-have Ap Enjet
        if(!AP_Enjet_layouts.isEmpty() || !WDS_AP_Enjet_layouts.isEmpty())
        {
            layout_green_mode.setVisibility(View.VISIBLE);
            layout_country.setVisibility(View.VISIBLE);
            layout_distance.setVisibility(DeviceConnection_groupset_Activity.getIsOutdoor() ? View.VISIBLE : View.GONE);
            for(RadioConfigLayouts layouts : AP_Enjet_layouts.values())
            {
                layouts.layout_radio_wrapper.setVisibility(View.VISIBLE);
                layouts.layout_station_priority.setVisibility(View.GONE);
                layouts.layout_ap_time_slot.setVisibility(View.VISIBLE);
                layouts.layout_ap_wrapper.setVisibility(View.VISIBLE);
            }

            // The EnJet band row shows only when no radio is an EnJet WDS access point.
            layout_enable_bands_enjet.setVisibility(WDS_AP_Enjet_layouts.isEmpty() ? View.VISIBLE : View.GONE);

            expandedSSIDView(true, linear_ssid_enjet, divider_ssid_enjet_enable);

            layout_ssid_enjet.setVisibility(View.VISIBLE);
        }
        else
        {
            layout_ssid_enjet.setVisibility(View.GONE);
        }

        // WDS AP
        if(!WDS_AP_layouts.isEmpty())
        {
            layout_green_mode.setVisibility(View.VISIBLE);
            layout_country.setVisibility(View.VISIBLE);
            layout_distance.setVisibility(DeviceConnection_groupset_Activity.getIsOutdoor() ? View.VISIBLE : View.GONE);

            layout_wds_link.setVisibility(View.VISIBLE);
            for(RadioConfigLayouts layouts : WDS_AP_layouts.values())
            {
                layouts.layout_radio_wrapper.setVisibility(View.VISIBLE);
                layouts.layout_station_priority.setVisibility(View.GONE);
                layouts.layout_ap_time_slot.setVisibility(View.GONE);
                layouts.layout_ap_wrapper.setVisibility(View.VISIBLE);
            }

            expandedSSIDView(switch_ssid1_wds_ap.isChecked(), linear_wds_ap_ssid1, divider_ssid1_wds_ap_enable);
            expandedSSIDView(switch_ssid2_wds_ap.isChecked(), linear_wds_ap_ssid2, divider_ssid2_wds_ap_enable);

            layout_ssid_wds_ap.setVisibility(View.VISIBLE);
        }
        else
        {
            layout_wds_link.setVisibility(View.GONE);
            layout_ssid_wds_ap.setVisibility(View.GONE);
        }

        // Multi-WDS STA, STA
        if(!WDS_STA_layouts.isEmpty() || !STA_layouts.isEmpty())
        {
            layout_green_mode.setVisibility(View.VISIBLE);
            layout_country.setVisibility(View.VISIBLE);
            layout_distance.setVisibility(DeviceConnection_groupset_Activity.getIsOutdoor() ? View.VISIBLE : View.GONE);

            // The cached op mode is the same for every radio, so at most one of the two station
            // maps holds entries.
            Map<GsonRules.WifiRadioType, RadioConfigLayouts> source = STA_layouts.isEmpty() ? WDS_STA_layouts : STA_layouts;

            for(Map.Entry<GsonRules.WifiRadioType, RadioConfigLayouts> entry : source.entrySet())
            {
                GsonRules.WifiRadioType type = entry.getKey();
                Boolean EnjetFlag = enjetOnMap.get(type);
                RadioConfigLayouts layouts = entry.getValue();

                layouts.layout_radio_wrapper.setVisibility(View.VISIBLE);
                // The station priority row shows only on a radio with EnJet on.
                layouts.layout_station_priority.setVisibility(EnjetFlag != null && EnjetFlag ? View.VISIBLE : View.GONE);
                layouts.layout_ap_time_slot.setVisibility(View.GONE);
                layouts.layout_ap_wrapper.setVisibility(View.GONE);
            }

            // Fills the station fields from the activity's common AP config.
            updateApConfig(mode);
            textview_ssid_sta_title.setText(getString(opmode == GsonRules.OpMode.STA ? R.string.sta : R.string.wds_sta));

            layout_ssid_sta.setVisibility(View.VISIBLE);
        }
        else
        {
            layout_ssid_sta.setVisibility(View.GONE);
        }

        // True only for the two access point modes; goNext passes it on.
        hasChannel = mode == GsonRules.OpMode.WDS_AP || mode == GsonRules.OpMode.ACCESS_POINT ? true : false;
        return true;
    }

    /**
     * When the activity's common AP config has an SSID name, it fills the station SSID and
     * passphrase. Security shows WPA2_PSK when encrypted and DISABLED otherwise.
     */
    private void updateApConfig(GsonRules.OpMode opmode)
    {
        DeviceConnection_groupset_Activity.SimpleApConfig apConfig = DeviceConnection_groupset_Activity.getCommonApConfig();
        if(apConfig != null && apConfig.ssid_name != null)
        {
            edittext_wifi_ssid_sta.setText(apConfig.ssid_name);
            if(apConfig.passphrase != null)
                edittext_wifi_passphrase_sta.setText(apConfig.passphrase);

            if(apConfig.encrypted)
                updateSecurity1(GsonRules.EncryptType2.WPA2_PSK.getTag());
            else
                updateSecurity1(GsonRules.EncryptType2.DISABLED.getTag());
        }

    }

    // Fills the SSID, passphrase, VLAN and band controls of the current operating mode
    // from the stored SSID configurations and applies their security settings.
    private void updateSSIDConfigData(boolean isEnjet, boolean isNeedChangeSecurityType) {
        // With no SSID configs nothing is drawn.
        if (ssidConfigs.isEmpty()) {
            return;
        }
        WifiConfig wifiConfig1;
        WifiConfig wifiConfig2;
        // Index 1 of key "1" is read when drawing the EnJet set, otherwise index 0.
        Object object1 = ssidConfigs.get("1") == null ? null : ssidConfigs.get("1").get(isEnjet ? 1 : 0);
        Object object2 = null;

        String ssid01 = null;
        String security01 = null;
        String passPhrase01 = null;
        String vlanID01 = null;
        boolean vlanIsolation01 = false;
        Boolean isEnable01 = null;
        Boolean isGuestNetwork01 = null;
        Boolean isEnable24G01 = null;
        Boolean isEnable5G01 = null;
        Boolean isEnable5G201 = null;
        String ssid02 = null;
        String security02 = null;
        String passPhrase02 = null;
        String vlanID02 = null;
        boolean vlanIsolation02 = false;
        Boolean isEnable02 = null;
        Boolean isGuestNetwork02 = null;
        Boolean isEnable24G02 = null;
        Boolean isEnable5G02 = null;
        Boolean isEnable5G202 = null;

        String staSecurity = null;
        Boolean isEnableBandsEnjet = null;
        EditText edittext_ssidEnjet = null;
        EditText edittext_passwordEnjet = null;
        ToggleButton switch_VLANIsolationEnjet = null;
        LinearLayout layout_vlanidEnjet = null;
        EditText edittext_vlanidEnjet = null;
        ToggleButton switch_ssidEnjet = null;
        CheckBox checkbox_24gEnjet = null;
        CheckBox checkbox_5gEnjet = null;
        CheckBox checkbox_5g2Enjet = null;
        EditText edittext_ssid02 = null;
        EditText edittext_password02 = null;
        ToggleButton switch_VLANIsolation02 = null;
        LinearLayout layout_vlanid02 = null;
        EditText edittext_vlanid02 = null;
        ToggleButton switch_ssid02 = null;
        CheckBox checkbox_24g02 = null;
        CheckBox checkbox_5g02 = null;
        CheckBox checkbox_5g202 = null;
        ToggleButton switch_guest_network01 = null;
        ToggleButton switch_guest_network02 = null;
        switch (getOpMode()) {
            case ACCESS_POINT:
                // SSID 1
                if (object1 != null && object1 instanceof WifiConfig) {
                    wifiConfig1 = (WifiConfig) object1;
                    ssid01 = wifiConfig1.ssid_name;
                    // The forced-update flag resets the stored encryption to the default before it
                    // is read for display.
                    if (isNeedChangeSecurityType) {
                        wifiConfig1.wireless_security.encryption = NVMUtils.getDefaultSecurity();
                    }
                    security01 = wifiConfig1.wireless_security.encryption;
                    passPhrase01 = wifiConfig1.wireless_security.wpa == null ? null : wifiConfig1.wireless_security.wpa.passphrase;
                    vlanID01 = wifiConfig1.vlan_id + "";
                    vlanIsolation01 = wifiConfig1.vlan_isolation == null ? false : wifiConfig1.vlan_isolation;
                    String getBand = null;
                    // For the EnJet set the band string comes from the radios with EnJet switched
                    // on rather than from the config.
                    if (isEnjet) {
                        isEnableBandsEnjet = true;
                        // Collect the radios on which EnJet is switched on
                        boolean band24g = false;
                        boolean band5g = false;
                        boolean band5g2 = false;
                        Iterator band = enjetOnMap.entrySet().iterator();

                        while(band.hasNext()) {
                            Map.Entry entry = (Map.Entry)band.next();
                            switch((GsonRules.WifiRadioType)entry.getKey()) {
                                case RADIO_24G:
                                    band24g = (Boolean)entry.getValue() == null ? false : (Boolean)entry.getValue();
                                    break;
                                case RADIO_5G:
                                    band5g = (Boolean)entry.getValue() == null ? false : (Boolean)entry.getValue();
                                    break;
                                case RADIO_5G2:
                                    band5g2 = (Boolean)entry.getValue() == null ? false : (Boolean)entry.getValue();
                            }
                        }

                        getBand = NVMUtils.setEnableBands(band24g, band5g, band5g2);
                        // wifiConfig1 is the index 1 object here. When it is off it is turned on
                        // and given the EnJet band string.
                        if (!wifiConfig1.enable) {
                            ((WifiConfig) ssidConfigs.get("1").get(1)).enable = true;
                            ((WifiConfig) ssidConfigs.get("1").get(1)).enable_bands = getBand;
                        }
                    } else {
                        // For the normal set the switch shows the config's enable and the bands
                        // come from its enable_bands. A guest network forces isolation off in both
                        // the config and the display.
                        isEnableBandsEnjet = wifiConfig1.enable;
                        getBand = wifiConfig1.enable_bands;
                        isGuestNetwork01 = wifiConfig1.guest_network == null ? false : wifiConfig1.guest_network.enable;
                        if (isGuestNetwork01) {
                            ((WifiConfig) ssidConfigs.get("1").get(0)).vlan_isolation = false;
                            vlanIsolation01 = false;
                        }
                    }
                    isEnable24G01 = getBand == null ? false : getBand.contains(GsonRules.BandOption.RADIO_24G.getTag());
                    // The 5G2 tag is removed before looking for the 5G tag, so that text of a 5G2
                    // tag does not also count as 5G.
                    isEnable5G01 = getBand == null ? false : getBand.replace(GsonRules.WifiRadioType.RADIO_5G2.getTag(), "").contains(GsonRules.BandOption.RADIO_5G.getTag());
                    isEnable5G201 = getBand == null ? false : getBand.contains(GsonRules.WifiRadioType.RADIO_5G2.getTag());

                }
                // SSID 2, only shown without EnJet
                if (!isEnjet && ssidConfigs.get("2") != null) {
                    object2 = ssidConfigs.get("2").get(0);
                }
                if (object2 != null && object2 instanceof WifiConfig) {
                    wifiConfig2 = (WifiConfig) object2;
                    ssid02 = wifiConfig2.ssid_name;
                    if (isNeedChangeSecurityType) {
                        wifiConfig2.wireless_security.encryption = NVMUtils.getDefaultSecurity();
                    }
                    security02 = wifiConfig2.wireless_security.encryption;
                    passPhrase02 = wifiConfig2.wireless_security.wpa == null ? null : wifiConfig2.wireless_security.wpa.passphrase;
                    vlanID02 = wifiConfig2.vlan_id + "";
                    vlanIsolation02 = wifiConfig2.vlan_isolation == null ? false : wifiConfig2.vlan_isolation;
                    String getBand = null;
                    isEnable02 = wifiConfig2.enable;
                    getBand = wifiConfig2.enable_bands;
                    isGuestNetwork02 = wifiConfig2.guest_network == null ? false : wifiConfig2.guest_network.enable;
                    if (isGuestNetwork02) {
                        ((WifiConfig) ssidConfigs.get("2").get(0)).vlan_isolation = false;
                        vlanIsolation02 = false;
                    }
                    isEnable24G02 = getBand == null ? false : getBand.contains(GsonRules.BandOption.RADIO_24G.getTag());
                    isEnable5G02 = getBand == null ? false : getBand.replace(GsonRules.WifiRadioType.RADIO_5G2.getTag(), "").contains(GsonRules.BandOption.RADIO_5G.getTag());
                    isEnable5G202 = getBand == null ? false : getBand.contains(GsonRules.WifiRadioType.RADIO_5G2.getTag());
                }
                // The *Enjet locals receive the EnJet widgets or the SSID 1 widgets. The SSID 2
                // and guest widgets are assigned only without EnJet, so their values are not drawn
                // otherwise.
                if (isEnjet) {
                    edittext_ssidEnjet = edittext_wifi_ssid_enjet;
                    edittext_passwordEnjet = edittext_wifi_passphrase_enjet;
                    edittext_vlanidEnjet = edittext_wifi_vlan_id_enjet;
                    switch_VLANIsolationEnjet = switch_vlan_isolation_enjet;
                    layout_vlanidEnjet = layout_vlanid_enjet;
                    switch_ssidEnjet = switch_ssid_enjet;
                    checkbox_24gEnjet = checkbox_24g_enable_enjet;
                    checkbox_5gEnjet = checkbox_5g_enable_enjet;
                    checkbox_5g2Enjet = checkbox_5g2_enable_enjet;

                    // The VLAN id is remembered per set so setVlanIDLayout can put it back when
                    // isolation is turned off.
                    vlanIDenjet = vlanID01;
                } else {
                    edittext_ssidEnjet = edittext_ssid1;
                    edittext_passwordEnjet = edittext_password1;
                    edittext_vlanidEnjet = edittext_vlan_id1;
                    switch_VLANIsolationEnjet = vlan_isolation1;
                    layout_vlanidEnjet = layout_vlanid1;
                    switch_ssidEnjet = switch_ssid1;
                    checkbox_24gEnjet = checkbox_24g_enable1;
                    checkbox_5gEnjet = checkbox_5g_enable1;
                    checkbox_5g2Enjet = checkbox_5g2_enable1;
                    switch_guest_network01 = switch_guest_network1;

                    edittext_ssid02 = edittext_ssid2;
                    edittext_password02 = edittext_password2;
                    edittext_vlanid02 = edittext_vlan_id2;
                    switch_VLANIsolation02 = vlan_isolation2;
                    layout_vlanid02 = layout_vlanid2;
                    switch_ssid02 = switch_ssid2;
                    checkbox_24g02 = checkbox_24g_enable2;
                    checkbox_5g02 = checkbox_5g_enable2;
                    checkbox_5g202 = checkbox_5g2_enable2;

                    // this. is needed because locals of the same names hide the fields.
                    this.vlanID01 = vlanID01;
                    this.vlanID02 = vlanID02;
                    switch_guest_network02 = switch_guest_network2;
                }

                break;
            // The WDS access point set has no band or guest data; only name, security, passphrase,
            // VLAN and enable are drawn.
            case WDS_AP:
                // SSID 1
                if (object1 != null && object1 instanceof WifiConfig) {
                    wifiConfig1 = (WifiConfig) object1;
                    ssid01 = wifiConfig1.ssid_name;
                    if (isNeedChangeSecurityType) {
                        wifiConfig1.wireless_security.encryption = NVMUtils.getDefaultSecurity();
                    }
                    security01 = wifiConfig1.wireless_security.encryption;
                    passPhrase01 = wifiConfig1.wireless_security.wpa == null ? null : wifiConfig1.wireless_security.wpa.passphrase;
                    vlanID01 = wifiConfig1.vlan_id + "";
                    vlanIsolation01 = wifiConfig1.vlan_isolation == null ? false : wifiConfig1.vlan_isolation;
                    if (isEnjet) {
                        isEnableBandsEnjet = true;
                        if (!wifiConfig1.enable) {
                            ((WifiConfig) ssidConfigs.get("1").get(1)).enable = true;
                        }
                    } else {
                        isEnableBandsEnjet = wifiConfig1.enable;
                    }
                }

                // SSID 2, only shown without EnJet
                if (!isEnjet && ssidConfigs.get("2") != null) {
                    object2 = ssidConfigs.get("2").get(0);
                }
                if (object2 != null && object2 instanceof WifiConfig) {
                    wifiConfig2 = (WifiConfig) object2;
                    ssid02 = wifiConfig2.ssid_name;
                    if (isNeedChangeSecurityType) {
                        wifiConfig2.wireless_security.encryption = NVMUtils.getDefaultSecurity();
                    }
                    security02 = wifiConfig2.wireless_security.encryption;
                    passPhrase02 = wifiConfig2.wireless_security.wpa == null ? null : wifiConfig2.wireless_security.wpa.passphrase;
                    vlanID02 = wifiConfig2.vlan_id + "";
                    vlanIsolation02 = wifiConfig2.vlan_isolation == null ? false : wifiConfig2.vlan_isolation;
                    isEnable02 = wifiConfig2.enable;
                }
                if (isEnjet) {
                    edittext_ssidEnjet = edittext_wifi_ssid_enjet;
                    edittext_passwordEnjet = edittext_wifi_passphrase_enjet;
                    edittext_vlanidEnjet = edittext_wifi_vlan_id_enjet;
                    switch_VLANIsolationEnjet = switch_vlan_isolation_enjet;
                    layout_vlanidEnjet = layout_vlanid_enjet;
                    switch_ssidEnjet = switch_ssid_enjet;
                    checkbox_24gEnjet = checkbox_24g_enable_enjet;
                    checkbox_5gEnjet = checkbox_5g_enable_enjet;
                    checkbox_5g2Enjet = checkbox_5g2_enable_enjet;

                    vlanIDenjet = vlanID01;
                } else {
                    edittext_ssidEnjet = edittext_wifi_ssid1_wds_ap;
                    edittext_passwordEnjet = edittext_wifi_passphrase1_wds_ap;
                    edittext_vlanidEnjet = edittext_wifi_vlan_id1_wds_ap;
                    switch_VLANIsolationEnjet = switch_vlan_isolation1_wds_ap;
                    layout_vlanidEnjet = layout_vlanid1_wds_ap;
                    switch_ssidEnjet = switch_ssid1_wds_ap;

                    edittext_ssid02 = edittext_wifi_ssid2_wds_ap;
                    edittext_password02 = edittext_wifi_passphrase2_wds_ap;
                    edittext_vlanid02 = edittext_wifi_vlan_id2_wds_ap;
                    switch_VLANIsolation02 = switch_vlan_isolation2_wds_ap;
                    layout_vlanid02 = layout_vlanid2_wds_ap;
                    switch_ssid02 = switch_ssid2_wds_ap;

                    vlanIDwds0 = vlanID01;
                    vlanIDwds1 = vlanID02;
                }
                break;
            // Both station modes draw the profile at key "-1": SSID, encryption and passphrase.
            case STA:
            case WDS_STA:
                Object object0 = ssidConfigs.get("-1") == null ? null : ssidConfigs.get("-1").get(0);
                // station profile
                if (object0 != null && object0  instanceof  StaModeConfig) {
                    StaModeConfig staModeConfig = (StaModeConfig) object0;
                    ssid01 = staModeConfig.ssid_name;
                    if (isNeedChangeSecurityType) {
                        staModeConfig.encryption = NVMUtils.getDefaultSecurity();
                    }
                    staSecurity = staModeConfig.encryption;
                    passPhrase01 = staModeConfig.wpa == null ? null : staModeConfig.wpa.passphrase;
                }
                edittext_ssidEnjet = edittext_wifi_ssid_sta;
                edittext_passwordEnjet = edittext_wifi_passphrase_sta;

                break;
        }

        // Each widget is written only when it was chosen and its value is known, so missing data
        // leaves it unchanged. A null passphrase shows as empty, and a null SSID or VLAN id shows
        // as "--".
        if (edittext_passwordEnjet != null) {
            edittext_passwordEnjet.setText(passPhrase01 == null ? "" : passPhrase01);
        }
        if (edittext_password02 != null) {
            edittext_password02.setText(passPhrase02 == null ? "" : passPhrase02);
        }
        if (security01 != null) {
            updateSecurity1(getOpMode(), security01, isEnjet);
        }
        if(staSecurity != null) {
            updateSecurity1(staSecurity);
        }
        if (security02 != null) {
            updateSecurity2(getOpMode(), security02);
        }
        if (edittext_vlanidEnjet != null) {
            edittext_vlanidEnjet.setText(vlanID01 == null ? "--" : vlanID01);
        }
        if (edittext_vlanid02 != null) {
            edittext_vlanid02.setText(vlanID02 == null ? "--" : vlanID02);
        }
        if (switch_VLANIsolationEnjet != null) {
            switch_VLANIsolationEnjet.setChecked(vlanIsolation01);
        }
        if (switch_VLANIsolation02 != null) {
            switch_VLANIsolation02.setChecked(vlanIsolation02);
        }
        if (layout_vlanidEnjet != null) {
            layout_vlanidEnjet.setVisibility(vlanIsolation01 ? View.VISIBLE : View.GONE);
        }
        if (layout_vlanid02 != null) {
            layout_vlanid02.setVisibility(vlanIsolation02 ? View.VISIBLE : View.GONE);
        }
        if (edittext_ssidEnjet != null) {
            edittext_ssidEnjet.setText(ssid01 == null ? "--" : ssid01);
        }
        if (edittext_ssid02 != null) {
            edittext_ssid02.setText(ssid02 == null ? "--" : ssid02);
        }
        // In the normal set this switch is SSID 1's enable switch and takes the config's enable.
        if (switch_ssidEnjet != null && isEnableBandsEnjet != null) {
            switch_ssidEnjet.setChecked(isEnableBandsEnjet);
        }
        if (switch_ssid02 != null && isEnable02 != null) {
            switch_ssid02.setChecked(isEnable02);
        }
        if (switch_guest_network01 != null && isGuestNetwork01 != null) {
            switch_guest_network01.setChecked(isGuestNetwork01);
        }
        if (switch_guest_network02 != null && isGuestNetwork02 != null) {
            switch_guest_network02.setChecked(isGuestNetwork02);
        }
        if (checkbox_24gEnjet != null && isEnable24G01 != null) {
            checkbox_24gEnjet.setChecked(isEnable24G01);
        }
        if (checkbox_5gEnjet != null && isEnable5G01 != null) {
            checkbox_5gEnjet.setChecked(isEnable5G01);
        }
        if (checkbox_5g2Enjet != null && isEnable5G201 != null) {
            checkbox_5g2Enjet.setChecked(isEnable5G201);
        }
        if (checkbox_24g02 != null && isEnable24G02 != null) {
            checkbox_24g02.setChecked(isEnable24G02);
        }
        if (checkbox_5g02 != null && isEnable5G02 != null) {
            checkbox_5g02.setChecked(isEnable5G02);
        }
        if (checkbox_5g202 != null && isEnable5G202 != null) {
            checkbox_5g202.setChecked(isEnable5G202);
        }

    }

    //region helper
    private List<ValidMessage> validateRadioConfig(GsonRules.WifiRadioType type, WifiRadioConfig radio) {
        List<ValidMessage> validMessages = new ArrayList<>();
        if (radio == null)
            return validMessages;

        //Distance
        if (DeviceConnection_groupset_Activity.getIsOutdoor()) {
            // The shared distance string is parsed; a null or non-numeric value adds a range
            // message. A parsed value is stored even when it lies outside the rule's range.
            try {
                String s = distance;
                Integer d = Integer.parseInt(s);
                AttributeValidator.ValidatorRule rule = AttributeValidator.getRule(WifiRadioConfig.class, "distance");
                if (d < rule.min || d > rule.max)
                    validMessages.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.data_invalid_distance_range)));
                radio.distance = d;
            } catch (Exception e) {
                validMessages.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.data_invalid_distance_range)));
            }
        } else
            radio.distance = null;

        //Country
        radio.country = textview_country.getText().toString();

        //OpMode
        radio.opmode = opmode.getTag();

        TextView textview_ap_time_slot;
        TextView textview_station_priority;
        TextView textview_channel, textview_channel_ht, textview_transmit_power;

        switch (type) {
            case RADIO_24G:
                textview_ap_time_slot = textview_ap_time_slot_24g;
                textview_station_priority = textview_station_priority_24g;
                textview_channel = textview_channel_24g;
                textview_channel_ht = textview_channel_ht_24g;
                textview_transmit_power = textview_transmit_power_24g;
                break;
            case RADIO_5G:
                textview_ap_time_slot = textview_ap_time_slot_5g;
                textview_station_priority = textview_station_priority_5g;
                textview_channel = textview_channel_5g;
                textview_channel_ht = textview_channel_ht_5g;
                textview_transmit_power = textview_transmit_power_5g;
                break;
            case RADIO_5G2:
                textview_ap_time_slot = textview_ap_time_slot_5g2;
                textview_station_priority = textview_station_priority_5g2;
                textview_channel = textview_channel_5g2;
                textview_channel_ht = textview_channel_ht_5g2;
                textview_transmit_power = textview_transmit_power_5g2;
                break;
            default:
                textview_ap_time_slot = null;
                textview_station_priority = null;
                textview_channel = null;
                textview_channel_ht = null;
                textview_transmit_power = null;
                break;
        }

        if (radio.enjet != null) {
            // The EnJet flag comes from enjetOnMap and may be null for a radio without EnJet
            // support.
            radio.enjet_enable = enjetOnMap.get(type);
            if (radio.enjet.AP_role != null) {
                String s = textview_ap_time_slot.getText().toString();
                // "Auto" stores 0, a number stores itself, and any other text keeps the old time
                // slot.
                if (s.equals(getString(R.string.Auto)))
                    radio.enjet.AP_role.ap_time_slot = 0;
                else {
                    try {
                        Integer apTimeSlot = Integer.parseInt(s);
                        radio.enjet.AP_role.ap_time_slot = apTimeSlot;
                    } catch (Exception ex) {
                    }
                }
            }
            if (radio.enjet.Station_role != null) {
                String s = textview_station_priority.getText().toString();
                // The priority label text is stored as is, whether a display tag from the picker
                // or "--".
                radio.enjet.Station_role.priority = s;
            }
        }

        //green_mode
        boolean gm = switch_green_mode.isChecked();
        radio.green_mode = gm;

        String s;
        //channel
        s = textview_channel.getText().toString();
        // "Auto" stores channel 0 and adds a message when the op mode does not allow an automatic
        // channel.
        if (s.equals(getString(R.string.Auto))) {
// region Support Auto Channel
            if (!NVMUtils.supportAutoChannel(opmode))
                validMessages.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.Channel_WDS_AP_Invalid)));
// endregion Support Auto Channel
            radio.channel = 0;
        } else {
            try {
                Integer chIdx = Integer.parseInt(s);
                radio.channel = chIdx;
            } catch (Exception ex) {
            }
        }

        //ht_mode
        try {
            s = textview_channel_ht.getText().toString();
            GsonRules.ChannelHtMode tag = convertStringChannelHT(s);
            // An unknown label gives a null enum and the exception is caught, so ht_mode keeps its
            // earlier value.
            radio.ht_mode = tag.getTag();
        } catch (Exception ex) {
        }

        //tx_power
        if (!gm) {
            s = textview_transmit_power.getText().toString();
            if (s.equals(getString(R.string.Auto))) {
                radio.tx_power = 0;
            } else {
                try {
                    Integer currentPower = Integer.parseInt(s);
                    radio.tx_power = currentPower;
                } catch (Exception ex) {
                }
            }
        } else {
            radio.tx_power = null;
        }

        return validMessages;
    }

    /**
     * Validates one SSID against its widgets and writes the result into the config. A disabled
     * config is skipped untouched. An SSID that is switched off, or is an access point SSID with
     * no usable band, is stored disabled. Otherwise the name, security, passphrase, VLAN and bands
     * are checked and written.
     */
    private List<ValidMessage> validateSsidConfig(GsonRules.OpMode opmode, boolean enjetOn, WifiConfig ssid, boolean isSsid2) {
        List<ValidMessage> validMessages = new ArrayList<>();

        if (!ssid.enable)
            return validMessages;

        ToggleButton switch_ssid;
        EditText edittext_ssid;
        EditText edittext_password;
        TextView textview_wifi_security;
        ToggleButton switch_vlan_isolation;
        EditText edittext_vlan_id;
        CheckBox checkbox_24g_enable;
        CheckBox checkbox_5g_enable;
        CheckBox checkbox_5g2_enable;

        boolean isAp = false;
        // The EnJet set counts as an access point SSID even in WDS_AP, and it uses the EnJet
        // widgets.
        if (enjetOn) {
            isAp = true;
            switch_ssid = switch_ssid_enjet;
            edittext_ssid = edittext_wifi_ssid_enjet;
            edittext_password = edittext_wifi_passphrase_enjet;
            textview_wifi_security = textview_wifi_security_enjet;
            switch_vlan_isolation = switch_vlan_isolation_enjet;
            edittext_vlan_id = edittext_wifi_vlan_id_enjet;
            checkbox_24g_enable = checkbox_24g_enable_enjet;
            checkbox_5g_enable = checkbox_5g_enable_enjet;
            checkbox_5g2_enable = checkbox_5g2_enable_enjet;
        } else {
            switch (opmode) {
                case ACCESS_POINT:
                    isAp = true;
                    if (isSsid2) {
                        switch_ssid = switch_ssid2;
                        edittext_ssid = edittext_ssid2;
                        edittext_password = edittext_password2;
                        textview_wifi_security = textview_wifi_security2;
                        switch_vlan_isolation = vlan_isolation2;
                        edittext_vlan_id = edittext_vlan_id2;
                        checkbox_24g_enable = checkbox_24g_enable2;
                        checkbox_5g_enable = checkbox_5g_enable2;
                        checkbox_5g2_enable = checkbox_5g2_enable2;
                    } else {
                        switch_ssid = switch_ssid1;
                        edittext_ssid = edittext_ssid1;
                        edittext_password = edittext_password1;
                        textview_wifi_security = textview_wifi_security1;
                        switch_vlan_isolation = vlan_isolation1;
                        edittext_vlan_id = edittext_vlan_id1;
                        checkbox_24g_enable = checkbox_24g_enable1;
                        checkbox_5g_enable = checkbox_5g_enable1;
                        checkbox_5g2_enable = checkbox_5g2_enable1;
                    }
                    break;

                // WDS access point SSIDs have no band checkboxes; isAp stays false, so the null
                // checkboxes are never read.
                case WDS_AP:
                    if (isSsid2) {
                        switch_ssid = switch_ssid2_wds_ap;
                        edittext_ssid = edittext_wifi_ssid2_wds_ap;
                        edittext_password = edittext_wifi_passphrase2_wds_ap;
                        textview_wifi_security = textview_wifi_security2_wds_ap;
                        switch_vlan_isolation = switch_vlan_isolation2_wds_ap;
                        edittext_vlan_id = edittext_wifi_vlan_id2_wds_ap;
                        checkbox_24g_enable = null;
                        checkbox_5g_enable = null;
                        checkbox_5g2_enable = null;
                    } else {
                        switch_ssid = switch_ssid1_wds_ap;
                        edittext_ssid = edittext_wifi_ssid1_wds_ap;
                        edittext_password = edittext_wifi_passphrase1_wds_ap;
                        textview_wifi_security = textview_wifi_security1_wds_ap;
                        switch_vlan_isolation = switch_vlan_isolation1_wds_ap;
                        edittext_vlan_id = edittext_wifi_vlan_id1_wds_ap;
                        checkbox_24g_enable = null;
                        checkbox_5g_enable = null;
                        checkbox_5g2_enable = null;
                    }
                    break;
                default:
                    return validMessages;
            }
        }

        String enable_bands = "";
        if (isAp) {
            // The normal sets count a band only when its checkbox is enabled and checked, since
            // disabled boxes belong to EnJet radios. The EnJet boxes are always disabled, so for
            // EnJet only checked is tested.
            enable_bands = NVMUtils.setEnableBands(
                    enjetOn ? checkbox_24g_enable.isChecked() : checkbox_24g_enable.isEnabled() && checkbox_24g_enable.isChecked(),
                    enjetOn ? checkbox_5g_enable.isChecked() : checkbox_5g_enable.isEnabled() && checkbox_5g_enable.isChecked(),
                    enjetOn ? checkbox_5g2_enable.isChecked() : checkbox_5g2_enable.isEnabled() && checkbox_5g2_enable.isChecked()
            );
        }

        //SSID ON
        if (switch_ssid.isChecked()
                && (!isAp || !enable_bands.isEmpty())
        ) {
            //SSID Name
            String ssid_name = edittext_ssid.getText().toString();

            // The name must be 1 to 32 characters long, counted as Java chars.
            if (ssid_name.length() < 1 || ssid_name.length() > 32)
                validMessages.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.SSID_Length_Invalid)));

            Pattern ssidRegx = AttributeValidator.getPattern(".*", true);
            if (!ssidRegx.matcher(ssid_name).matches())
                validMessages.add(new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), getString(R.string.SSID))));

            //Security
            String password = null;
            GsonRules.EncryptType encrypt = null;
            if (ssid.wireless_security != null) {
                String s = textview_wifi_security.getText().toString();
                // The label is parsed by display tag. If that fails, the other WPA2_PSK display
                // form is tried before adding a security message.
                encrypt = (GsonRules.EncryptType) AttributeValidator.RestEnum.fromDisplayTag(getActivity(), GsonRules.EncryptType.class, s, true);
                if (encrypt == null) {
                    if (s.equals(GsonRules.EncryptType.WPA2_PSK.getDisplayTag(getContext(), true)))
                        encrypt = GsonRules.EncryptType.WPA2_PSK;
                }
                if (encrypt == null) {
                    validMessages.add(new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), getString(R.string.Security))));
                }
                password = edittext_password.getText().toString();

                //region AttributeValidator Check
                if (encrypt == GsonRules.EncryptType.WPA2_PSK) {
                    // Accepts 8 to 63 characters in the 0x00 to 0x7F range, or exactly 64
                    // hexadecimal digits.
                    String inputRule = "^[\\x00-\\x7F]{8,63}$|^[0-9a-fA-F]{64}$";
                    Pattern regx = AttributeValidator.getPattern(inputRule, true);
                    // Length is checked first, so a 5-character password gets only the length
                    // message, and a 70-character ASCII one gets the format message.
                    if (password.length() < 8) {
                        String msg = getString(R.string.Password_Length_Invalid);
                        validMessages.add(new ValidMessage(getString(R.string.DataInvalidMessage), msg));
                    }else
                    if (!regx.matcher(password).matches()) {
                        String msg = getString(R.string.Password_Invalid);
                        validMessages.add(new ValidMessage(getString(R.string.DataInvalidMessage), msg));
                    }
                }
                //endregion AttributeValidator Check
            }

            //VlanIsolation
            ssid.vlan_isolation = switch_vlan_isolation.isChecked();

            //VlanID
            String s = edittext_vlan_id.getText().toString();
            // A VLAN id that does not parse becomes 0; the range is checked only while isolation
            // is on.
            Integer v = 0;
            try {
                v = Integer.parseInt(s);
            } catch (Exception ex) {
            }

            //region AttributeValidator Check
            if (ssid.vlan_isolation) {
                AttributeValidator.ValidatorRule rule = AttributeValidator.getRule(WifiConfig.class, "vlan_id");
                if (v < rule.min || v > rule.max)
                    validMessages.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.VLan_ID_Invalid)));
            }
            //endregion AttributeValidator Check

            //Apply SSID config
            ssid.vlan_id = v;
            ssid.ssid_name = ssid_name;
            if (isAp) {
                ssid.enable_bands = enable_bands;
            }
            if (ssid.wireless_security != null) {
                ssid.wireless_security.encryption = encrypt == null ? null : encrypt.getTag();
                // Both PSK types store the passphrase, creating a PSK block when missing, while
                // DISABLED and OWE drop the block.
                if (encrypt == GsonRules.EncryptType.WPA2_PSK
                        || encrypt == GsonRules.EncryptType.WPA2WPA3_PSK) {
                    if (ssid.wireless_security.wpa == null)
                        ssid.wireless_security.wpa = new WifiSecurityConfig.PskConfig();
                    ssid.wireless_security.wpa.passphrase = password;
                } else if (encrypt == GsonRules.EncryptType.DISABLED
                        || encrypt == GsonRules.EncryptType.OWE) {
                    ssid.wireless_security.wpa = null;
                }
                // key_interval is set to 3600 for every encryption other than DISABLED, including
                // one that could not be parsed.
                if (encrypt != GsonRules.EncryptType.DISABLED)
                    ssid.wireless_security.key_interval = 3600;
            }
        } else {
            ssid.enable = false;
            if (isAp) {
                ssid.enable_bands = null;
            }
        }

        return validMessages;
    }
    //endregion helper

    private List<ValidMessage> validateStaConfig(StaModeConfig staConfig)
    {
        // Checks the station SSID, security and passphrase from the widgets and writes them into
        // the profile. The values are stored even when a message is added; validateConfigs then
        // returns false and goNext stops before saving.
        List<ValidMessage> validMessages = new ArrayList<>();

        String stationSsid = edittext_wifi_ssid_sta.getText().toString();
        if (stationSsid.length() < 1 || stationSsid.length() > 32)
        {
            ValidMessage v = new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.SSID_Length_Invalid));
            validMessages.add(v);
        }
        Pattern patternSxmL = AttributeValidator.getPattern(".*", true);
        if (!patternSxmL.matcher(stationSsid).matches())
        {
            ValidMessage v = new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), getString(R.string.SSID)));
            validMessages.add(v);
        }

        String encryption = textview_wifi_security_sta.getText().toString();
        // The security label is parsed as EncryptType2 by display tag; no match adds a message.
        GsonRules.EncryptType2 stationEncryptionType = AttributeValidator.RestEnum.fromDisplayTag(getActivity(), GsonRules.EncryptType2.class, encryption, true);
        if (stationEncryptionType == null)
        {
            ValidMessage v = new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), getString(R.string.Security)));
            validMessages.add(v);
        }

        String passphrase = edittext_wifi_passphrase_sta.getText().toString();
        // WPA2_PSK and WPA_PSK passphrases must pass the same 8 to 63 ASCII or 64 hex rule as
        // access point SSIDs.
        if (stationEncryptionType == GsonRules.EncryptType2.WPA2_PSK || stationEncryptionType == GsonRules.EncryptType2.WPA_PSK) {
            String specialCharacters = "^[\\x00-\\x7F]{8,63}$|^[0-9a-fA-F]{64}$";
            Pattern patternSC = AttributeValidator.getPattern(specialCharacters, true);
            if (passphrase.length() < 8) {
                ValidMessage v = new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.Password_Length_Invalid));
                validMessages.add(v);
            } else if (!patternSC.matcher(passphrase).matches()) {
                ValidMessage v = new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.Password_Invalid));
                validMessages.add(v);
            }
        }

        staConfig.ssid_name = stationSsid;
        staConfig.encryption = (stationEncryptionType == null) ? null : stationEncryptionType.getTag();
        if(stationEncryptionType == GsonRules.EncryptType2.WPA2_PSK || stationEncryptionType == GsonRules.EncryptType2.WPA_PSK)
        {
            staConfig.wpa.passphrase = passphrase;
        }
        // Every type except DISABLED and WEP gets an auth_type, taken from the common AP config or
        // the AES tag when none exists.
        if(stationEncryptionType!=GsonRules.EncryptType2.DISABLED && stationEncryptionType!=GsonRules.EncryptType2.WEP)
        {
            staConfig.wpa.auth_type = DeviceConnection_groupset_Activity.getCommonApConfig()==null? GsonRules.AuthType2.AES.getTag() : DeviceConnection_groupset_Activity.getCommonApConfig().auth_type;
        }

        return validMessages;
    }

    private List<ValidMessage> validateWdsLinkConfig(GsonRules.WifiRadioType radio, WdsLinkConfig wdsLinkConfig)
    {
        // Checks the WDS link security label against the stored security, the passphrase for CCMP,
        // each peer MAC and duplicate MACs. The passphrase is stored whatever the outcome.
        List<ValidMessage> validMessages = new ArrayList<>();

        String wdsSecurity = textview_wds_link_security.getText().toString();
        GsonRules.WDSLinkSecurityType wdsLinkSecurityType = AttributeValidator.RestEnum.fromTag(GsonRules.WDSLinkSecurityType.class, wdsLinkConfig.security);
        // The label must equal the display tag of the stored security; the picker and
        // initWdsLinkConfig keep the two in step.
        if (!wdsSecurity.equals(wdsLinkSecurityType.getDisplayTag(getContext())))
        {
            ValidMessage v = new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), getString(R.string.Security)));
            validMessages.add(v);
        }

        String wdsPassphrase = edittext_wds_link_passphrase.getText().toString();
        if (wdsLinkSecurityType == GsonRules.WDSLinkSecurityType.CCMP)
        {
            String specialCharacters = "^[\\x00-\\x7F]{8,63}$|^[0-9a-fA-F]{64}$";
            Pattern patternSC = AttributeValidator.getPattern(specialCharacters, true);
            // For CCMP the checks stop at the first failure: length under 8, then a leading or
            // trailing space, then the ASCII or hex rule.
            if (wdsPassphrase.length() < 8) {
                ValidMessage v = new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.AES_Passphrase_Length_Invalid));
                validMessages.add(v);
            } else if (wdsPassphrase.startsWith(" ") || wdsPassphrase.endsWith(" ")) {
                ValidMessage v = new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.AES_Passphrase_Space_Invalid));
                validMessages.add(v);
            } else if (!patternSC.matcher(wdsPassphrase).matches()) {
                ValidMessage v = new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.AES_Passphrase_Invalid));
                validMessages.add(v);
            }
        }

        String wds_link_mac1 = edittext_wds_link_mac1.getText().toString();
        String wds_link_mac2 = edittext_wds_link_mac2.getText().toString();
        String wds_link_mac3 = edittext_wds_link_mac3.getText().toString();
        String wds_link_mac4 = edittext_wds_link_mac4.getText().toString();

        // Each peer is checked and written into its slot; a failing peer adds one message and
        // leaves its slot unchanged.
        ValidMessage v1 = validateMacAddressRule(switch_wds_link_mac1, wds_link_mac1, 0, wdsLinkConfig);
        if(v1!=null){
            validMessages.add(v1);
        }
        ValidMessage v2 = validateMacAddressRule(switch_wds_link_mac2, wds_link_mac2, 1, wdsLinkConfig);
        if(v2!=null){
            validMessages.add(v2);
        }
        ValidMessage v3 = validateMacAddressRule(switch_wds_link_mac3, wds_link_mac3, 2, wdsLinkConfig);
        if(v3!=null){
            validMessages.add(v3);
        }
        ValidMessage v4 = validateMacAddressRule(switch_wds_link_mac4, wds_link_mac4, 3, wdsLinkConfig);
        if(v4!=null){
            validMessages.add(v4);
        }

        // Only the first duplicate pair found is reported, and empty fields never count. For
        // example, peer 1 equal to peer 3 gives one message naming peer 1's MAC.
        if(!wds_link_mac1.isEmpty() && (wds_link_mac1.equals(wds_link_mac2) || wds_link_mac1.equals(wds_link_mac3) || wds_link_mac1.equals(wds_link_mac4)))
        {
            ValidMessage v = new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.DuplicateMAC), wds_link_mac1));
            validMessages.add(v);
        }
        else if(!wds_link_mac2.isEmpty() && (wds_link_mac2.equals(wds_link_mac3) || wds_link_mac2.equals(wds_link_mac4)))
        {
            ValidMessage v = new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.DuplicateMAC), wds_link_mac2));
            validMessages.add(v);
        }
        else if(!wds_link_mac3.isEmpty() && wds_link_mac3.equals(wds_link_mac4))
        {
            ValidMessage v = new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.DuplicateMAC), wds_link_mac3));
            validMessages.add(v);
        }

        wdsLinkConfig.passphrase = wdsPassphrase;

        return validMessages;
    }

    /**
     * Checks one peer MAC and, when valid, stores it upper-cased with the switch state in its
     * slot. An empty MAC is an error only while its switch is on; with the switch off it is stored
     * as an empty, disabled peer. It returns null on success and a message otherwise.
     */
    private ValidMessage validateMacAddressRule(ToggleButton toggle,String wds_ap_mac_address, int index, WdsLinkConfig wdsLinkConfig)
    {
        if (TextUtils.isEmpty(wds_ap_mac_address))
        {
            if(toggle.isChecked())
            {
                String s = getString(R.string.MAC_Address) + " " + (index + 1);
                return new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Empty_Error), s));
            }
        }
        else
        {
            // Unicast MAC: the second hex digit of the first octet must be even
            Pattern pattern = Pattern.compile("^([0-9A-F][02468ACE][:-])([0-9A-F]{2}[:-]){4}([0-9A-F]{2})$");
            if (!pattern.matcher(wds_ap_mac_address).matches())
            {
                String s = getString(R.string.MAC_Address) + " " + (index + 1);
                return new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Format_Error), s));
            }
        }

        // An array that is not exactly four slots long is replaced by four empty slots;
        // validateWdsLinkConfig calls this for indexes 0 to 3, so each call refills its own slot.
        if(wdsLinkConfig.nawds==null || wdsLinkConfig.nawds.length!=4){
            wdsLinkConfig.nawds = new WdsLinkConfig.WdsLinkNode[4];
        }

        if(wdsLinkConfig.nawds[index]==null) {
            wdsLinkConfig.nawds[index] = new WdsLinkConfig.WdsLinkNode();
        }
        wdsLinkConfig.nawds[index].dev_mac_addr = wds_ap_mac_address.toUpperCase();
        wdsLinkConfig.nawds[index].enable = toggle.isChecked();

        return null;
    }

    private void showLoading(boolean isShowDialog) {

    }

    /**
     * Holds the four per-radio layouts that displayOpmode shows or hides, taken from the fragment
     * through the static mThis.
     */
    private static class RadioConfigLayouts
    {
        public GsonRules.OpMode radioOpMode;

        public LinearLayout layout_ap_wrapper = null;

        public LinearLayout layout_radio_wrapper = null;
        public LinearLayout layout_ap_time_slot = null;

        public LinearLayout layout_station_priority = null;

        /**
         * Reads the layouts at construction, so mThis must point at a fragment whose view is
         * created.
         */
        RadioConfigLayouts(GsonRules.OpMode radioOpMode, GsonRules.WifiRadioType radio)
        {
            this.radioOpMode = radioOpMode;
            setRadioLayout(radio);
        }

        /**
         * A radio type not listed leaves all four layouts null.
         */
        private void setRadioLayout(GsonRules.WifiRadioType radioType) {
            switch (radioType) {
                case RADIO_24G:
                    this.layout_ap_wrapper = mThis.layout_ap_wrapper_24g;
                    this.layout_radio_wrapper = mThis.layout_radio_wrapper_24g;
                    this.layout_ap_time_slot = mThis.layout_ap_time_slot_24g;
                    this.layout_station_priority = mThis.layout_station_priority_24g;
                    break;
                case RADIO_5G:
                    this.layout_ap_wrapper = mThis.layout_ap_wrapper_5g;
                    this.layout_radio_wrapper = mThis.layout_radio_wrapper_5g;
                    this.layout_ap_time_slot = mThis.layout_ap_time_slot_5g;
                    this.layout_station_priority = mThis.layout_station_priority_5g;
                    break;
                case RADIO_5G2:
                    this.layout_ap_wrapper = mThis.layout_ap_wrapper_5g2;
                    this.layout_radio_wrapper = mThis.layout_radio_wrapper_5g2;
                    this.layout_ap_time_slot = mThis.layout_ap_time_slot_5g2;
                    this.layout_station_priority = mThis.layout_station_priority_5g2;
                    break;
                default:
                    break;
            }
        }
    }
}
