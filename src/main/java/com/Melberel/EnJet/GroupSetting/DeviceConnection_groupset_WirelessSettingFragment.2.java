package com.Melberel.EnJet.GroupSetting;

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

import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.R;
import com.Melberel.EnJet.View.EndCursorEditText;
import connect.gson.metadata.GsonRules;

/**
 * Settings screen for wireless options applied to a group of devices. One instance handles every
 * click and check change through onClick and onCheckedChanged. onCreateView binds the views and
 * registers the listeners.
 */
public class DeviceConnection_groupset_WirelessSettingFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Overwritten each time onCreateView runs, so it points at the fragment whose view was created
     * most recently. It stays null until the first view is created.
     */
    private static DeviceConnection_groupset_WirelessSettingFragment mThis;
    private LinearLayout layout_enjet_24g, layout_enjet_5g;
    private LinearLayout layout_guest_network1, layout_guest_network2;
    private LinearLayout layout_p2p_24g, layout_p2p_5g;
    private ToggleButton switch_p2p_24g, switch_p2p_5g;
    private LinearLayout layout_wds_link;
    private LinearLayout layout_wds_link_passphrase;
    private CheckBox checkbox_24g_enable1, checkbox_24g_enable2, checkbox_5g_enable1, checkbox_5g_enable2;
    private LinearLayout linear_ssid1, linear_ssid2;
    private LinearLayout layout_radio_wrapper_24g, layout_ap_wrapper_24g, layout_radio_wrapper_5g, layout_ap_wrapper_5g;

    private LinearLayout layout_ap_time_slot_24g, layout_ap_time_slot_5g, layout_ap_time_slot_5g2;
    private LinearLayout layout_station_priority_24g, layout_station_priority_5g;
    private LinearLayout layout_country;
    private LinearLayout layout_distance;
    private LinearLayout layout_ssid_ap, layout_wifi_passphrase1, layout_wifi_passphrase2, layout_vlanid1, layout_vlanid2;
    private LinearLayout layout_ssid_wds_ap, layout_wifi_passphrase1_wds_ap, layout_wifi_passphrase2_wds_ap, layout_vlanid1_wds_ap, layout_vlanid2_wds_ap;
    private LinearLayout layout_wifi_passphrase_sta;
    private LinearLayout layout_ssid_enjet, layout_wifi_passphrase_enjet, layout_enable_bands_enjet, layout_vlanid_enjet;
    private ImageView country_go;
    private View divider_ssid1_enable, divider_ssid2_enable;
    private View divider_ssid1_wds_ap_enable, divider_ssid2_wds_ap_enable;
    private View divider_ssid_enjet_enable;
    private String distance_km;

    private EditText edittext_ssid1, edittext_ssid2;
    private EditText edittext_password1, edittext_password2;
    private EditText edittext_vlan_id1, edittext_vlan_id2;

    // wds link
    private EditText edittext_wds_link_passphrase;
    private EndCursorEditText edittext_wds_link_mac1, edittext_wds_link_mac2, edittext_wds_link_mac3, edittext_wds_link_mac4;

    // ssid for wds ap
    private EditText edittext_wifi_ssid1_wds_ap, edittext_wifi_ssid2_wds_ap;
    private EditText edittext_wifi_passphrase1_wds_ap, edittext_wifi_passphrase2_wds_ap;
    private EditText edittext_wifi_vlan_id1_wds_ap, edittext_wifi_vlan_id2_wds_ap;
    // ssid for enjet
    private EditText edittext_wifi_ssid_enjet;
    private EditText edittext_wifi_passphrase_enjet;
    private CheckBox checkbox_24g_enable_enjet, checkbox_5g_enable_enjet, checkbox_5g2_enable_enjet;
    private EditText edittext_wifi_vlan_id_enjet;
    private LinearLayout linear_ssid_enjet;
    private LinearLayout linear_wds_ap_ssid1, linear_wds_ap_ssid2;

    //ssid for sta
    private LinearLayout layout_ssid_sta;
    private EditText edittext_wifi_ssid_sta, edittext_wifi_passphrase_sta;

    // 5g2
    private LinearLayout layout_enjet_5g2;
    private ToggleButton switch_ssid1,
            switch_guest_network1,
            switch_guest_network2,
            switch_ssid1_wds_ap,
            switch_enjet_24g, switch_enjet_5g, switch_enjet_5g2;
    private CheckBox checkbox_5g2_enable1, checkbox_5g2_enable2;
    private LinearLayout layout_green_mode;
    private LinearLayout layout_p2p_5g2;
    private ToggleButton switch_p2p_5g2;
    private LinearLayout layout_ap_wrapper_5g2, layout_radio_wrapper_5g2;
    private LinearLayout layout_station_priority_5g2;

    private ToggleButton switch_green_mode;
    /**
     * Every field that initView and initData read is bound here before they are called at the end.
     * A new field must be looked up above that point, or those methods will see null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // One boxed false shared as the starting tag of the time slot and station priority rows.
        // Code that reads these tags gets a Boolean rather than null before anything else sets
        // them.
        Boolean booleanFalse = false;
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. Passing true would attach the view twice.
        View view = inflater.inflate(R.layout.fragment_device_connection_groupset_wireless_setting, container, false);
        // Set before initView and initData, so anything they trigger through mThis already sees
        // this instance.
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
        // The second 5 GHz band uses "_5_2g" in some layout ids and "5g2" in others. Copy the id
        // exactly when adding views for that band.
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
        // Read while the fragment is attached, since getString needs a context. The unit label is
        // cached for later distance text.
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
        // The green mode switch carries the 5 GHz radio tag. A handler reading the tag treats it
        // as that band.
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
        // Moves the cursor to the end of the passphrase whenever the field gains focus, so typing
        // appends rather than inserting in the middle.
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
        // Each of the four MAC fields gets the same cursor-to-end listener. They are
        // EndCursorEditText, and this listener still applies on focus gain.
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
        // The four MAC switches are stored in fields and routed to onClick. Their fields are
        // declared elsewhere in the class.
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
        // The transmit power arrows are kept in fields, unlike the other arrow icons, which are
        // locals. Code outside this method can reach them later.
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

        // Band section containers are kept in fields so they can be reached after view creation.
        wireless24gh_layout = view.findViewById(R.id.wireless24gh_layout);
        wireless5gh_layout = view.findViewById(R.id.wireless5gh_layout);
        wireless5_2gh_layout = view.findViewById(R.id.wireless5_2gh_layout);

        // Time slot rows start tagged false. The boxed value from above is reused for all three
        // bands.
        layout_ap_time_slot_24g = (LinearLayout) view.findViewById(R.id.layout_ap_time_slot_24g);
        layout_ap_time_slot_24g.setTag(booleanFalse);
        layout_ap_time_slot_5g = (LinearLayout) view.findViewById(R.id.layout_ap_time_slot_5g);
        layout_ap_time_slot_5g.setTag(booleanFalse);
        layout_ap_time_slot_5g2 = (LinearLayout) view.findViewById(R.id.layout_ap_time_slot_5g2);
        layout_ap_time_slot_5g2.setTag(booleanFalse);

        // Station priority rows start tagged false in the same way as the time slot rows.
        layout_station_priority_24g = (LinearLayout) view.findViewById(R.id.layout_station_priority_24g);
        layout_station_priority_24g.setTag(booleanFalse);
        layout_station_priority_5g = (LinearLayout) view.findViewById(R.id.layout_station_priority_5g);
        layout_station_priority_5g.setTag(booleanFalse);
        layout_station_priority_5g2 = (LinearLayout) view.findViewById(R.id.layout_station_priority_5g2);
        layout_station_priority_5g2.setTag(booleanFalse);

        layout_country = (LinearLayout) view.findViewById(R.id.layout_country);
        layout_green_mode = (LinearLayout) view.findViewById(R.id.layout_green_mode);
        layout_distance = view.findViewById(R.id.layout_distance);
        // The distance row is shown only when the group activity reports outdoor. This is checked
        // once here, so a later change to that flag does not update the row until the view is
        // recreated.
        layout_distance.setVisibility(DeviceConnection_groupset_Activity.getIsOutdoor() ? View.VISIBLE : View.GONE);
        // ap setting
        layout_ssid_ap = view.findViewById(R.id.layout_ssid_ap);
        divider_ssid1_enable = view.findViewById(R.id.divider_ssid1_enable);
        divider_ssid2_enable = view.findViewById(R.id.divider_ssid2_enable);
        // AP SSID slot 1 and slot 2 have parallel views: switch, SSID, security, passphrase,
        // per-band checkboxes, VLAN isolation and VLAN id.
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
        // Switches and band checkboxes use click listeners. These fire on user taps but not when
        // initData calls setChecked, so filling in saved state does not re-enter the handlers.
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
        // The security text views open their selection through onClick. The SSID and passphrase
        // edit texts get no listener here.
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
        // The WDS AP SSID switches and VLAN isolation switches are registered with onClick below.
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
        // Title, security and other text views for the station section are stored in fields
        // declared elsewhere in the class.
        textview_ssid_sta_title = view.findViewById(R.id.textview_ssid_sta_title);
        textview_wifi_security_sta = view.findViewById(R.id.textview_wifi_security_sta);
        edittext_wifi_ssid_sta = view.findViewById(R.id.edittext_wifi_ssid_sta);
        edittext_wifi_passphrase_sta = view.findViewById(R.id.edittext_wifi_passphrase_sta);
        layout_wifi_passphrase_sta = view.findViewById(R.id.layout_wifi_passphrase_sta);
        textview_wifi_security_sta.setOnClickListener(this);

        // The EnJet SSID section binds a switch, SSID, security, passphrase, band checkboxes and
        // VLAN views.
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
        // The EnJet SSID switch is disabled and drawn at half opacity. It gets no click listener,
        // so it shows state but cannot be toggled from this screen.
        switch_ssid_enjet.setEnabled(false);
        switch_ssid_enjet.setAlpha(0.5f);
        // Only VLAN isolation and security react to clicks in the EnJet section.
        switch_vlan_isolation_enjet.setOnClickListener(this);

        // The EnJet band checkboxes are shown dimmed and disabled with no listener, so the enabled
        // bands can be seen but not changed here.
        checkbox_24g_enable_enjet.setEnabled(false);
        checkbox_24g_enable_enjet.setAlpha(0.5f);
        checkbox_5g_enable_enjet.setEnabled(false);
        checkbox_5g_enable_enjet.setAlpha(0.5f);
        checkbox_5g2_enable_enjet.setEnabled(false);
        checkbox_5g2_enable_enjet.setAlpha(0.5f);
        textview_wifi_security_enjet.setOnClickListener(this);
        // Rows in the EnJet section that can be shown or hidden separately from the section
        // itself.
        linear_ssid_enjet = view.findViewById(R.id.linear_ssid_enjet);
        layout_wifi_passphrase_enjet = view.findViewById(R.id.layout_wifi_passphrase_enjet);
        layout_enable_bands_enjet = view.findViewById(R.id.layout_enable_bands_enjet);
        layout_vlanid_enjet = view.findViewById(R.id.layout_vlanid_enjet);

        // The next button goes through the shared onClick handler like every other control.
        Button nextbutton = view.findViewById(R.id.btn_next);
        nextbutton.setOnClickListener(this);
        // initView runs before initData. Both run only after every view lookup above, and the view
        // is returned after both finish.
        initView();
        initData();
        return view;
    }
}
