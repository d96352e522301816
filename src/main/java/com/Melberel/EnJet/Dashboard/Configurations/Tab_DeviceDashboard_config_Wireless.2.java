package com.Melberel.EnJet.Dashboard.Configurations;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

import com.Melberel.EnJet.Dashboard.DeviceDashboardActivity;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.View.EndCursorEditText;
import connect.gson.metadata.GsonRules;

/**
 * Fragment for the device dashboard's wireless settings. Every tappable control registers this
 * fragment as its click listener, so one onClick implementation must tell the views apart.
 * Controls are grouped per band (2.4G, 5G, 5G2) and per SSID mode (AP, WDS-AP, STA, EnJet).
 */
public class Tab_DeviceDashboard_config_Wireless extends Fragment implements
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener{

    /**
     * Stays null until setDashboardWirelessListener is called. Anything that uses it has to handle
     * the case where no listener was attached.
     */
    private DashboardWirelessListener callback = null;

    /**
     * Read once when the view is created, so a later change in the activity's outdoor type is not
     * reflected until the view is rebuilt.
     */
    private boolean isOutdoor;

    private NestedScrollView scrollView;
    private LinearLayout layout_child;
    private RelativeLayout layout_progress;
    private TextView textview_5g1_title;
    private ImageView country_go;
    /**
     * Holds the localized kilometre unit string. It is loaded in onCreateView, so it is null
     * before the view exists.
     */
    private String distance_km;

    private LinearLayout layout_enjet_24g, layout_enjet_5g, layout_enjet_5g2;
    private LinearLayout layout_ax_24g, layout_ax_5g, layout_ax_5g2;
    private LinearLayout layout_guest_network1, layout_guest_network2;
    private LinearLayout layout_p2p_24g, layout_p2p_5g, layout_p2p_5g2;
    private ToggleButton switch_enjet_24g, switch_enjet_5g, switch_enjet_5g2;
    private ToggleButton switch_ax_24g, switch_ax_5g, switch_ax_5g2;

    private LinearLayout layout_wds_link, layout_wds_link_passphrase;
    private EditText edittext_wds_link_passphrase;
    private EndCursorEditText edittext_wds_link_mac1, edittext_wds_link_mac2, edittext_wds_link_mac3, edittext_wds_link_mac4;

    private LinearLayout layout_radio_wrapper_24g, layout_radio_wrapper_5g, layout_radio_wrapper_5g2;
    private LinearLayout layout_ap_wrapper_24g, layout_ap_wrapper_5g, layout_ap_wrapper_5g2;
    private LinearLayout layout_ap_time_slot_24g, layout_ap_time_slot_5g, layout_ap_time_slot_5g2;
    private LinearLayout layout_station_priority_24g, layout_station_priority_5g, layout_station_priority_5g2;

    private LinearLayout layout_distance;
    private LinearLayout layout_ssid_ap;
    private View divider_ssid1_enable, divider_ssid2_enable;
    private EditText edittext_ssid1, edittext_ssid2;
    private EditText edittext_password1, edittext_password2;
    private CheckBox checkbox_24g_enable1, checkbox_24g_enable2;
    private CheckBox checkbox_5g_enable1, checkbox_5g_enable2;
    private CheckBox checkbox_5g2_enable1, checkbox_5g2_enable2;
    private EditText edittext_vlan_id1, edittext_vlan_id2;
    private LinearLayout layout_ssid1_all, layout_ssid2_all;
    private LinearLayout linear_ssid1, linear_ssid2;

    private LinearLayout layout_ssid_wds_ap;
    private View divider_ssid1_wds_ap_enable, divider_ssid2_wds_ap_enable;
    private LinearLayout linear_wds_ap_ssid1, linear_wds_ap_ssid2;
    private LinearLayout layout_wifi_passphrase1_wds_ap, layout_wifi_passphrase2_wds_ap;
    private LinearLayout layout_vlanid1_wds_ap, layout_vlanid2_wds_ap;
    private EditText edittext_wifi_ssid1_wds_ap, edittext_wifi_ssid2_wds_ap;
    private EditText edittext_wifi_passphrase1_wds_ap, edittext_wifi_passphrase2_wds_ap;
    private EditText edittext_wifi_vlan_id1_wds_ap, edittext_wifi_vlan_id2_wds_ap;

    private LinearLayout layout_wifi_passphrase1, layout_wifi_passphrase2;
    private LinearLayout layout_vlanid1, layout_vlanid2;

    private LinearLayout layout_ssid_sta, layout_wifi_passphrase_sta;
    private EditText edittext_wifi_ssid_sta, edittext_wifi_passphrase_sta;

    private LinearLayout layout_ssid_enjet, linear_ssid_enjet, layout_wifi_passphrase_enjet, layout_enable_bands_enjet, layout_vlanid_enjet;
    private View divider_ssid_enjet_enable;
    private EditText edittext_wifi_ssid_enjet, edittext_wifi_passphrase_enjet;
    private EditText edittext_wifi_vlan_id_enjet;
    private CheckBox checkbox_24g_enable_enjet, checkbox_5g_enable_enjet, checkbox_5g2_enable_enjet;

    /**
     * Binds every view field and click listener, seeds view tags and applies the outdoor and EnJet
     * rules. initView() runs only after all of that is done.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tab__device_dashboard_config__wireless, container, false);

        // Lookups are cast without null checks, so every id used here must exist in this layout. A
        // missing id would throw as soon as its listener is set.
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
        // The view ids for the second 5 GHz band use "5_2g" here and in the next two groups, while
        // the field names use "5g2". Keep the two spellings in mind when renaming.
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

        // getString needs the fragment to be attached. Inside onCreateView it always is.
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
        // The green mode toggle carries the 5 GHz radio tag, so handlers reading its tag treat it
        // as a 5 GHz setting.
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
        // When the field gains focus, the cursor moves to the end of the existing text so typing
        // appends rather than inserts. Losing focus does nothing.
        edittext_wds_link_passphrase.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    edittext_wds_link_passphrase.setSelection(edittext_wds_link_passphrase.getText().length());
                }
            }
        });

        // Each of the four MAC fields gets the same move-to-end-on-focus behaviour, independently
        // of any cursor handling EndCursorEditText may have.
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

        // The per-MAC enable toggles are only clicked through this fragment. No checked-change
        // listener is attached to them here.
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

        // These arrow icons are held only in locals. After this method they are reachable only
        // through the view passed to onClick.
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

        // Each band has a radio wrapper and an AP wrapper that are bound together, so visibility
        // can be switched per band as a unit.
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
        // The transmit power arrows are stored in fields, unlike the channel arrows, so they can
        // be reached again after setup.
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

        // The backup button is not kept in a field. Its only handling comes through the click
        // listener.
        Button btn_backup = (Button) view.findViewById(R.id.btn_backup);
        btn_backup.setOnClickListener(this);

        wireless24gh_layout = (LinearLayout) view.findViewById(R.id.wireless24gh_layout);
        wireless5gh_layout = (LinearLayout) view.findViewById(R.id.wireless5gh_layout);
        wireless5_2gh_layout = (LinearLayout) view.findViewById(R.id.wireless5_2gh_layout);

        // Each time slot row starts with a Boolean false tag, so its tag holds a Boolean rather
        // than null once the view is built.
        layout_ap_time_slot_24g = (LinearLayout) view.findViewById(R.id.layout_ap_time_slot_24g);
        layout_ap_time_slot_24g.setTag(false);
        layout_ap_time_slot_5g = (LinearLayout) view.findViewById(R.id.layout_ap_time_slot_5g);
        layout_ap_time_slot_5g.setTag(false);
        layout_ap_time_slot_5g2 = (LinearLayout) view.findViewById(R.id.layout_ap_time_slot_5g2);
        layout_ap_time_slot_5g2.setTag(false);

        // Station priority rows follow the same rule: their tag is seeded with Boolean false
        // before initView() runs.
        layout_station_priority_24g = (LinearLayout) view.findViewById(R.id.layout_station_priority_24g);
        layout_station_priority_24g.setTag(false);
        layout_station_priority_5g = (LinearLayout) view.findViewById(R.id.layout_station_priority_5g);
        layout_station_priority_5g.setTag(false);
        layout_station_priority_5g2 = (LinearLayout) view.findViewById(R.id.layout_station_priority_5g2);
        layout_station_priority_5g2.setTag(false);

        layout_distance = (LinearLayout) view.findViewById(R.id.layout_distance);
        // The distance row appears only for outdoor devices. GONE removes it from the layout
        // entirely rather than leaving empty space.
        isOutdoor = DeviceDashboardActivity.getOutdoorType();
        layout_distance.setVisibility(isOutdoor ? View.VISIBLE : View.GONE);

        scrollView = (NestedScrollView) view.findViewById(R.id.scrollView);
        layout_child = (LinearLayout) view.findViewById(R.id.layout_child);

        layout_ssid_ap = (LinearLayout) view.findViewById(R.id.layout_ssid_ap);
        divider_ssid1_enable = (View)view.findViewById(R.id.divider_ssid1_enable);
        divider_ssid2_enable = (View)view.findViewById(R.id.divider_ssid2_enable);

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
        // Both SSID slots share one listener. onClick must tell them apart by view, not by type.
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
        divider_ssid1_wds_ap_enable = (View)view.findViewById(R.id.divider_ssid1_wds_ap_enable);
        divider_ssid2_wds_ap_enable = (View)view.findViewById(R.id.divider_ssid2_wds_ap_enable);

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

        // The STA SSID and passphrase EditTexts also send clicks to onClick, not only the arrow
        // icons.
        edittext_wifi_ssid_sta.setOnClickListener(this);
        edittext_wifi_passphrase_sta.setOnClickListener(this);
        textview_wifi_security_sta.setOnClickListener(this);

        // EnJet
        layout_ssid_enjet = (LinearLayout) view.findViewById(R.id.layout_ssid_enjet);
        divider_ssid_enjet_enable = (View)view.findViewById(R.id.divider_ssid_enjet_enable);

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
        // Dimming to half alpha marks the switch as read-only. setEnabled(false) alone would leave
        // it looking active.
        switch_ssid_enjet.setAlpha(0.5f);
        // The EnJet VLAN isolation toggle stays interactive, unlike the EnJet enable switch and
        // band checkboxes.
        switch_vlan_isolation_enjet.setOnClickListener(this);

        checkbox_24g_enable_enjet.setEnabled(false);
        checkbox_24g_enable_enjet.setAlpha(0.5f);
        checkbox_5g_enable_enjet.setEnabled(false);
        checkbox_5g_enable_enjet.setAlpha(0.5f);
        checkbox_5g2_enable_enjet.setEnabled(false);
        checkbox_5g2_enable_enjet.setAlpha(0.5f);

        // The EnJet security row stays tappable even though the enable controls above are locked.
        textview_wifi_security_enjet.setOnClickListener(this);

        linear_ssid_enjet = (LinearLayout) view.findViewById(R.id.linear_ssid_enjet);
        layout_wifi_passphrase_enjet = (LinearLayout) view.findViewById(R.id.layout_wifi_passphrase_enjet);
        layout_enable_bands_enjet = (LinearLayout) view.findViewById(R.id.layout_enable_bands_enjet);
        layout_vlanid_enjet = (LinearLayout) view.findViewById(R.id.layout_vlanid_enjet);

        // Keep this call after all lookups and listener setup, so every field initView() may read
        // is already bound and every tag already seeded.
        initView();

        return view;
    }

    /**
     * Implemented by the host to react when a wireless change affects spanning tree. The boolean
     * carries the requested on/off state.
     */
    public interface DashboardWirelessListener{
        public void updateSpanningTree(boolean on);
    }

    /**
     * A later call replaces the earlier listener. Passing null detaches it.
     */
    public void setDashboardWirelessListener(DashboardWirelessListener callback) {
        this.callback = callback;
    }

    /**
     * Locks the whole settings page. It needs onCreateView to have run, otherwise scrollView is
     * still null and this throws.
     */
    public void setControlled() {
        // Alpha is set on the scroll view only, so all content dims once. Child alphas, such as
        // the 0.5 EnJet controls, multiply: 0.5 × 0.5 = 0.25.
        scrollView.setAlpha(0.5f);
        // No call re-enables the page here. The dimmed, disabled state lasts until the view is
        // recreated.
        disableEnableControls(false, scrollView);
    }

    // Recursively enables or disables a view group and all of its descendants
    private void disableEnableControls(boolean enable, ViewGroup vg) {
        // The group itself is toggled for enabled state only. Its own clickable flag is left as it
        // was.
        vg.setEnabled(enable);
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            // Passing true would also re-enable the EnJet switch and band checkboxes that
            // onCreateView disabled. Only false is passed from this class.
            child.setEnabled(enable);
            // Clearing clickable keeps click listeners from firing even on views that ignore the
            // enabled flag. With true, every child would become clickable, including ones that
            // were not before.
            child.setClickable(enable);

            // Recursion depth equals the nesting depth of the layout. Every descendant under the
            // scroll view is reached, not only direct children.
            if (child instanceof ViewGroup) {
                disableEnableControls(enable, (ViewGroup) child);
            }
        }
    }

}
