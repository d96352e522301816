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

import connect.gson.ChannelListInfo;
import connect.gson.metadata.GsonRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceConnection_groupset_WirelessSettingFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    private GsonRules.OpMode opmode = null;
    private Map<GsonRules.WifiRadioType, Boolean> enjetOnMap = new HashMap<>();
    private List<GsonRules.WifiRadioType> radioList = new ArrayList<>();
    private HashMap<GsonRules.WifiRadioType, ChannelListInfo> channelHTMap = new HashMap<>();
    private boolean hasChannel = true;

    private ToggleButton switch_ssid1, switch_ssid2;
    private CheckBox checkbox_24g_enable1, checkbox_5g_enable1, checkbox_5g2_enable1;
    private LinearLayout layout_ssid_ap;
    private LinearLayout layout_green_mode, layout_country, layout_distance, layout_enable_bands_enjet, layout_ssid_enjet;
    private CheckBox checkbox_24g_enable2, checkbox_5g_enable2, checkbox_5g2_enable2;
    private View divider_ssid1_enable, divider_ssid2_enable, divider_ssid_enjet_enable;
    private LinearLayout linear_ssid1, linear_ssid2, linear_ssid_enjet;

    private ToggleButton switch_ssid1_wds_ap, switch_ssid2_wds_ap;
    private LinearLayout layout_wds_link, layout_ssid_wds_ap;
    private View divider_ssid1_wds_ap_enable, divider_ssid2_wds_ap_enable;
    private LinearLayout linear_wds_ap_ssid1, linear_wds_ap_ssid2;

    private TextView textview_ssid_sta_title;
    private EditText edittext_wifi_ssid_sta, edittext_wifi_passphrase_sta;
    private LinearLayout layout_ssid_sta;
    private TextView textview_channel_24g, textview_channel_5g, textview_channel_5g2;
    private TextView textview_channel_ht_24g, textview_channel_ht_5g, textview_channel_ht_5g2;


    private void updateChannel(GsonRules.WifiRadioType currentRadio, GsonRules.ChannelHtMode currentHT)
    {
        // When a width is given but this radio has no channel table, the channel text is left as
        // it is. A null width skips the lookup, so the channel falls back to Auto.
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
     * Keeps the shown channel only if it is in the allowed list for the current width, otherwise
     * returns Auto. For example, "36" against {36, 40, 44} stays "36", "149" becomes Auto, and a
     * null list always gives Auto.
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
     * Checks the width shown for this radio against the widths that have channel lists. An
     * unsupported or unreadable width is replaced by the first available one, tried in the order
     * HT20, HT20_40, HT40, HT80. Returns without changes when the radio has no table or no width
     * has a list.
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

        // textView is set only when the fallback width was chosen, so a valid width already on
        // screen is not rewritten.
        if(channelHT != null && textView != null)
            textView.setText(channelHT.getDisplayTag(getActivity()));
        // Runs after the width is settled so the channel is checked against that width's list.
        updateChannel(currentRadio, channelHT);
    }

    /**
     * Matches by display tag, so the text must equal a tag exactly. Returns null for null, empty
     * or unmatched text.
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
     * Expects channelHTMap to hold currentRadio. The shown caller checks this before calling. A
     * null width counts as unsupported.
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
     * Every radio is grouped under the single stored opmode, so one call fills only one op-mode
     * group. ACCESS_POINT and WDS_AP also split into plain and Enjet groups by each radio's flag.
     * opmode must be non-null when enjetOnMap has entries, since switching on null throws
     * NullPointerException. Always returns true.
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
            // One layout holder per radio in enjetOnMap, so radios missing from that map get no
            // layout changes.
            rclObj = new RadioConfigLayouts(opmode, type);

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
            // The branches below only ever show these common rows. They are hidden only on the
            // early-return path above.
            layout_green_mode.setVisibility(View.VISIBLE);
            layout_country.setVisibility(View.VISIBLE);
            // The distance row appears only for outdoor devices.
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

            // A band can be picked for the regular SSIDs only if the device has that radio and
            // Enjet is not using it. For example, with 2.4G and 5G present and 5G under Enjet,
            // only the 2.4G checkbox is enabled.
            boolean enable_24g1 = has24g && AP_Enjet_layouts.get(GsonRules.WifiRadioType.RADIO_24G) == null && WDS_AP_Enjet_layouts.get(GsonRules.WifiRadioType.RADIO_24G) == null;
            boolean enable_5g1 = has5g && AP_Enjet_layouts.get(GsonRules.WifiRadioType.RADIO_5G) == null && WDS_AP_Enjet_layouts.get(GsonRules.WifiRadioType.RADIO_5G) == null;
            boolean enable_5g2_1 = has5g2 && AP_Enjet_layouts.get(GsonRules.WifiRadioType.RADIO_5G2) == null && WDS_AP_Enjet_layouts.get(GsonRules.WifiRadioType.RADIO_5G2) == null;

            checkbox_24g_enable1.setEnabled(enable_24g1);
            // Half alpha marks a disabled checkbox as greyed out.
            checkbox_24g_enable1.setAlpha(enable_24g1 ? 1.0f : 0.5f);

            checkbox_5g_enable1.setEnabled(enable_5g1);
            checkbox_5g_enable1.setAlpha(enable_5g1 ? 1.0f : 0.5f);

            checkbox_5g2_enable1.setEnabled(enable_5g2_1);
            checkbox_5g2_enable1.setAlpha(enable_5g2_1 ? 1.0f : 0.5f);

            // Both SSID slots share the same per-band enable rules.
            checkbox_24g_enable2.setEnabled(enable_24g1);
            checkbox_24g_enable2.setAlpha(enable_24g1 ? 1.0f : 0.5f);

            checkbox_5g_enable2.setEnabled(enable_5g1);
            checkbox_5g_enable2.setAlpha(enable_5g1 ? 1.0f : 0.5f);

            checkbox_5g2_enable2.setEnabled(enable_5g2_1);
            checkbox_5g2_enable2.setAlpha(enable_5g2_1 ? 1.0f : 0.5f);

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
                // The time-slot row is shown only for radios in AP mode with Enjet on.
                layouts.layout_ap_time_slot.setVisibility(View.VISIBLE);
                layouts.layout_ap_wrapper.setVisibility(View.VISIBLE);
            }

            // The Enjet band selector is shown only when no radio is in WDS_AP mode with Enjet on.
            layout_enable_bands_enjet.setVisibility(WDS_AP_Enjet_layouts.isEmpty() ? View.VISIBLE : View.GONE);

            // The Enjet SSID section is always expanded, unlike the regular SSIDs, which follow
            // their switches.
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

            // Because all radios share one op mode, only one of these two maps has entries. STA is
            // checked first.
            Map<GsonRules.WifiRadioType, RadioConfigLayouts> source = STA_layouts.isEmpty() ? WDS_STA_layouts : STA_layouts;

            for(Map.Entry<GsonRules.WifiRadioType, RadioConfigLayouts> entry : source.entrySet())
            {
                GsonRules.WifiRadioType type = entry.getKey();
                Boolean EnjetFlag = enjetOnMap.get(type);
                RadioConfigLayouts layouts = entry.getValue();

                layouts.layout_radio_wrapper.setVisibility(View.VISIBLE);
                // Station priority is shown only for station radios with Enjet on. A radio missing
                // from enjetOnMap counts as off.
                layouts.layout_station_priority.setVisibility(EnjetFlag != null && EnjetFlag ? View.VISIBLE : View.GONE);
                layouts.layout_ap_time_slot.setVisibility(View.GONE);
                layouts.layout_ap_wrapper.setVisibility(View.GONE);
            }

            updateApConfig(mode);
            // The title follows the stored opmode: STA, or WDS STA otherwise.
            textview_ssid_sta_title.setText(getString(opmode == GsonRules.OpMode.STA ? R.string.sta : R.string.wds_sta));

            layout_ssid_sta.setVisibility(View.VISIBLE);
        }
        else
        {
            layout_ssid_sta.setVisibility(View.GONE);
        }

        // Uses the passed mode, not the stored field. Channels apply only to ACCESS_POINT and
        // WDS_AP, and a null mode gives false.
        hasChannel = mode == GsonRules.OpMode.WDS_AP || mode == GsonRules.OpMode.ACCESS_POINT ? true : false;
        return true;
    }

    /**
     * Fills the station SSID fields from the shared AP config only when it has an SSID name.
     * Otherwise the fields keep their current text. A null passphrase leaves the passphrase field
     * untouched. Security is set to WPA2_PSK when encrypted and to DISABLED otherwise.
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

}
