package com.Melberel.EnJet.GroupSetting;

import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.R;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.HttpConnectorBase;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import connect.gson.ChannelListInfo;
import connect.gson.WifiRadioConfig;
import connect.gson.metadata.GsonRules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceConnection_groupset_WirelessSettingFragment extends Fragment implements View.OnClickListener,CompoundButton.OnCheckedChangeListener {

    private TextView textview_channel_24g;
    private TextView textview_channel_ht_24g;
    private ImageView country_go,
            txpower24g_go,txpower5g_go,txpower5g2_go;
   private TextView textview_country, textview_transmit_power_24g,textview_transmit_power_5g,textview_transmit_power_5g2;
    private TextView textview_channel_5g;
    private TextView textview_channel_ht_5g;
    private TextView textview_channel_5g2;
    private TextView textview_channel_ht_5g2;
    private ToggleButton switch_wds_link_mac1;
    private ToggleButton switch_wds_link_mac2;
    private ToggleButton switch_wds_link_mac3;
    private ToggleButton switch_wds_link_mac4;

    private GsonRules.OpMode opmode=null;
    private boolean greenMode = false, greenMode0 = false,hasFcc=true;

    /**
     * Each stays null until a power is picked for that radio; 0 means auto.
     */
    private Integer txpower24g0=null,//green mode switch, txpower
            txpower5g0=null,txpower5g20=null;

    private List<GsonRules.WifiRadioType> radioList = new ArrayList<>();
    private HashMap<GsonRules.WifiRadioType, WifiRadioConfig> wifiRadioConfigMap = new HashMap<>();
    private int maxTxPower = -1,minTxPower=-1;


    private void showStaPriorityPicker(final GsonRules.WifiRadioType radioType,final TextView textView) {
        final List<GsonRules.StaPriority> l = Arrays.asList(GsonRules.StaPriority.values());
        NVMUtils.showEnumListPicker(getActivity(), l, textView.getText().toString(), view -> {
            // The picker value indexes StaPriority.values() order.
            GsonRules.StaPriority staPriority = l.get(((NumberPicker) view).getValue());
            textView.setText(staPriority.getDisplayTag(getActivity()));

            WifiRadioConfig c = wifiRadioConfigMap.get(radioType);
            // The text updates even when the config lacks enjet or Station_role. In that case the
            // choice is not stored.
            if (c != null && c.enjet != null && c.enjet.Station_role != null) {
                c.enjet.Station_role.priority=staPriority.getTag();
            }
        });

    }

    /**
     * True while a channel list request is outstanding.
     */
    private boolean channel_lock = false;
    private List<GsonRules.Country> array_Country = null;
    private GsonRules.Country currentCountry = null;
    private HashMap<GsonRules.WifiRadioType, ChannelListInfo> channelHTMap = new HashMap<>();

    private ArrayList<Integer> getChannelList(GsonRules.WifiRadioType radioType, GsonRules.ChannelHtMode htMode) {

        ArrayList<Integer> channelList = null;
        ChannelListInfo channelListInfo = channelHTMap.get(radioType);
        if (channelListInfo != null) {
            if (htMode == null)
                return null;
            channelList = new ArrayList<Integer>();
            // When the opmode supports auto channel, slot 0 holds 0, meaning auto. Picker indices
            // and the "Auto" label in showChannelPicker rely on this.
            if (NVMUtils.supportAutoChannel(getOpMode())) {
                channelList.add(0);
            }
            // A null array for the chosen mode makes Arrays.asList throw. The whole list then
            // becomes null and no picker is shown.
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
                // Index 0 is labelled "Auto" only when slot 0 really holds the auto entry added by
                // getChannelList.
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
                // The config stores the tag; the view shows the display tag.
                wifiRadioConfigMap.get(type).ht_mode = mode.getTag();
                textView.setText(mode.getDisplayTag(getContext()));
                updateChannel(type, mode);
            });
        }
    }

    private void showTxPowerPicker(final GsonRules.WifiRadioType type, final TextView textView) {
        final String str_auto_txpower = getString(R.string.Auto);
        // Slot 0 is auto and the rest run from minTxPower to maxTxPower inclusive. For example,
        // min 5 and max 7 give [0, 5, 6, 7], so picker index 2 means power 6.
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
     * Returns null when no channel info is loaded for the radio. It returns an empty list when the
     * info has no mode arrays, and showChannelHTPicker then opens nothing.
     */
    private ArrayList<GsonRules.ChannelHtMode> getChannelConfig(GsonRules.WifiRadioType radioType) {
        if (this.channelHTMap != null && this.channelHTMap.containsKey(radioType)) {
            // HT20_40 is withheld only for the 2.4G radio in WDS_AP while any of the four WDS link
            // toggles is on.
            boolean disablehe40 = (radioType == GsonRules.WifiRadioType.RADIO_24G) && (opmode == GsonRules.OpMode.WDS_AP) && (switch_wds_link_mac1.isChecked() || switch_wds_link_mac2.isChecked() || switch_wds_link_mac3.isChecked() || switch_wds_link_mac4.isChecked());
            ChannelListInfo channelListInfo = this.channelHTMap.get(radioType);

            boolean hasHt20, hasHt20_40, hasHt40, hasHt80;
            hasHt20 = channelListInfo.ht_20 != null;
            hasHt20_40 = channelListInfo.ht_20_40 != null && !disablehe40;
            hasHt40 = channelListInfo.ht_40 != null;
            hasHt80 = channelListInfo.ht_80 != null;

            // Modes are always added in the order HT20, HT20_40, HT40, HT80. The picker value
            // indexes this list, not the enum.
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

    private void showCountryPicker() {
        if (this.array_Country == null) {
            Toast.makeText(getContext(), "Country list is null", Toast.LENGTH_LONG).show();
            return;
        }
        NVMUtils.showEnumListPicker(getActivity(), array_Country, textview_country.getText().toString().trim(), view -> {
            if (!hasWifiRadioConfig(null)) return;
            GsonRules.Country country = array_Country.get(((NumberPicker) view).getValue());
            // Every radio config gets the same country tag, so all radios always share one
            // country.
            for (Map.Entry<GsonRules.WifiRadioType, WifiRadioConfig> item : wifiRadioConfigMap.entrySet()) {
                item.getValue().country = country.getTag();
            }
            // The assignment inside the call records the green mode in effect when this country
            // request was made in greenMode0. Passing true for isCountryChanged makes the result
            // refresh the HT mode of every radio type.
            requestChannelList(country, greenMode0 = greenMode, true);
            textview_country.setText(country.getTag());
        });
    }

    private void setGreenModeSwitchView(boolean isGreenMode) {
        setTxPowerAndCountryView(isGreenMode);
       String str_auto = getString(R.string.Auto);

       // Green mode always shows "Auto" whatever power was picked. A power never picked (null) or
       // picked as 0 also shows "Auto".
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

    private void setTxPowerAndCountryView(boolean isGreenMode) {
        // The country row is greyed and its arrow hidden only when green mode and hasFcc are both
        // true. The tx power rows follow green mode alone.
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


    private void requestChannelList(final String country, final boolean greenMode, boolean isCountryChanged) {
        // A null country tag sends no request.
        if (country == null) return;
        Log.d("Groupset-Wireless", "request channel list...(" + country + (greenMode ? ", green" : "") + ")");

        final GsonRules.Country countryEnum = (GsonRules.Country) AttributeValidator.RestEnum.fromTag(GsonRules.Country.class, country);
        requestChannelList(countryEnum, greenMode, isCountryChanged);
    }

    private void requestChannelList(final GsonRules.Country countryEnum, final boolean greenMode, final boolean isCountryChanged) {
        if (countryEnum == null)
            return;

        if (DeviceConnection_groupset_Activity.hasChannelSettings(getOpMode())) {
            Log.d("Groupset-Wireless", "request channel list...(" + countryEnum.getTag() + (greenMode ? ", green" : "") + ")");

            DeviceConnection_groupset_Activity.getChannelList(countryEnum, greenMode, this.radioList, new HttpConnectorBase.HttpResultHandler<Map<GsonRules.WifiRadioType, ChannelListInfo>>() {
                @Override
                public void onResult(Map<GsonRules.WifiRadioType, ChannelListInfo> list) {
                    // The result replaces the whole channel map, so modes or radios missing from
                    // the new list vanish from the pickers. currentCountry changes only on
                    // success; onError leaves it as it was.
                    channel_lock = false;
                    channelHTMap.clear();
                    channelHTMap.putAll(list);
                    currentCountry = countryEnum;

                    if (isCountryChanged) {
                        for (GsonRules.WifiRadioType radioType : GsonRules.WifiRadioType.values()) {
                            updateChannelHT(radioType);
                        }
                    } else {
                        if ((opmode == GsonRules.OpMode.WDS_AP) && wifiRadioConfigMap != null && radioList != null && !radioList.isEmpty()) {
                            final GsonRules.WifiRadioType radioType = radioList.get(0);
                            WifiRadioConfig c = wifiRadioConfigMap.get(radioType);
                            if (c != null) {
                                // In WDS_AP the first radio of radioList is not left on auto
                                // (channel 0). Its channel becomes the first entry of the list for
                                // the HT mode its HT text view shows.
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
                                    // The channel is only replaced when the list has more than one
                                    // entry. A null list, for an unknown HT label or missing
                                    // channel info, leaves the channel as it is.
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
            // The lock is set after the request is issued and cleared by either callback. While it
            // is set, the channel and HT pickers show a toast instead of opening.
            channel_lock = true;
            showLoading(true);
        } else {
                // Opmodes without channel settings send no request and never set the lock, so only
                // the current country is recorded.
                currentCountry = countryEnum;
        }
    }


}
