package com.Melberel.EnJet.Dashboard.Configurations;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.Dashboard.DeviceDashboardActivity;
import com.Melberel.EnJet.Dashboard.DeviceDashboard_config;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.HttpConnectorBase;

import connect.HttpConnector;
import connect.gson.ChannelListInfo;
import connect.gson.WifiRadioConfig;
import connect.gson.metadata.GsonRules.ChannelHtMode;
import connect.gson.metadata.GsonRules.Country;
import connect.gson.metadata.GsonRules.OpMode;
import connect.gson.metadata.GsonRules.OpModeApiType;
import connect.gson.metadata.GsonRules.WifiRadioType;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wireless configuration tab of the device dashboard: country and channel selection,
 * transmit power, radio enable toggles and operation mode switching.
 */
public class Tab_DeviceDashboard_config_Wireless extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    // Setting: Country
    private TextView textview_country;
    private ImageView country_go;

    private TextView textview_channel_24g;
    private TextView textview_channel_5g;
    private TextView textview_channel_5g2;

    private TextView textview_channel_ht_24g;
    private TextView textview_channel_ht_5g;
    private TextView textview_channel_ht_5g2;

    // Setting: Transmit Power
    private boolean greenMode = false;
    private boolean greenMode0 = false;
    private Integer txpower24g0 = null;
    private Integer txpower5g0 = null;
    private Integer txpower5g20 = null;
    private TextView textview_transmit_power_24g;
    private TextView textview_transmit_power_5g;
    private TextView textview_transmit_power_5g2;
    private ImageView txpower24g_go;
    private ImageView txpower5g_go;
    private ImageView txpower5g2_go;

    // Setting: Guest Network
    private ToggleButton switch_guest_network1;
    private ToggleButton switch_guest_network2;
    private ToggleButton vlan_isolation1;
    private ToggleButton vlan_isolation2;

    // Others
    private RelativeLayout layout_progress;
    private ToggleButton switch_green_mode;

    private Map<OpModeApiType, Map<String, Object>> ssidConfigs = null;
    private Map<WifiRadioType, WifiRadioConfig> wifiRadioConfigMap = new HashMap<>();
    private Map<WifiRadioType, OpMode> opmodeMap = new HashMap<>();

    private int devTaskCount = 0;
    private boolean withFccRestrict = true;

    private boolean channel_lock = false;
    private List<Country> array_Country = null;
    private Handler handler = new Handler();
    private Country currentCountry = null;

    private HashMap<WifiRadioType, ChannelListInfo> channelHTMap = new HashMap<>();
    private HashMap<WifiRadioType, ChannelListInfo> channelHTMap0 = new HashMap<>();

    // Country Logic
    private void showCountryPicker() {
        if (array_Country == null) {
            Toast.makeText(getContext(), "Country list is null", Toast.LENGTH_LONG).show();
            return;
        }

        // The picker preselects the entry matching the current label, trimmed and upper-cased.
        NVMUtils.showEnumListPicker(getActivity(), array_Country, textview_country.getText().toString().trim().toUpperCase(), view -> {
            // In dashboard mode 2 the selection is rejected with the saving toast and nothing
            // changes.
            if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                Toast.makeText(getActivity(), getString(R.string.configuration_saving_toast), Toast.LENGTH_SHORT).show();
            } else if (checkWifiRadioConfig(null)) {
                Country country = array_Country.get(((NumberPicker) view).getValue());

                // The new country tag is written in place into every radio's config before the
                // channel list for that country is requested.
                for (Map.Entry<WifiRadioType, WifiRadioConfig> entry : wifiRadioConfigMap.entrySet()) {
                    WifiRadioConfig fullWifiRadioConfig = entry.getValue();
                    fullWifiRadioConfig.country = country.getTag();
                }
                DeviceDashboard_config.setDeviceDashboardMode();
                // The assignment snapshots the current green mode into greenMode0 before the
                // request starts, so a failed request can roll the switch back to this value.
                requestChannelList(country, greenMode0 = greenMode, false);
                textview_country.setText(country.getTag());
            }
        });
    }

    // TX Power Logic
    private void setGreenModeSwitchView(boolean isEnable) {
        setTxPowerAndCountryView(isEnable);

        String autoText = getString(R.string.Auto);

        // Green mode always shows Auto. Otherwise a null or zero power value also shows Auto, and
        // for example 17 shows as "17".
        textview_transmit_power_24g.setText(isEnable ? autoText :
                (txpower24g0 != null && txpower24g0 != 0) ? "" + txpower24g0 : autoText);

        textview_transmit_power_5g.setText(isEnable ? autoText :
                (txpower5g0 != null && txpower5g0 != 0) ? "" + txpower5g0 : autoText);

        textview_transmit_power_5g2.setText(isEnable ? autoText :
                (txpower5g20 != null && txpower5g20 != 0) ? "" + txpower5g20 : autoText);
    }

    private void setTxPowerAndCountryView(boolean isEnable) {
        // The country picker is locked only when green mode is on and the FCC restriction applies.
        // Transmit power is locked whenever green mode is on.
        boolean disable = isEnable && withFccRestrict;

        int fgColor = getResources().getColor(isEnable ? R.color.text_color_grey : R.color.textColorSecondary);
        int fgColorCountry = getResources().getColor(!disable ? R.color.textColorSecondary : R.color.text_color_grey);

        textview_country.setTextColor(fgColorCountry);
        country_go.setVisibility(disable ? View.GONE : View.VISIBLE);

        textview_transmit_power_24g.setTextColor(fgColor);
        textview_transmit_power_5g.setTextColor(fgColor);
        textview_transmit_power_5g2.setTextColor(fgColor);

        txpower24g_go.setVisibility(isEnable ? View.GONE : View.VISIBLE);
        txpower5g_go.setVisibility(isEnable ? View.GONE : View.VISIBLE);
        txpower5g2_go.setVisibility(isEnable ? View.GONE : View.VISIBLE);
    }

    // Radio Logic
    private void setRadioLayoutEnableChanged(boolean checked) {
        // This stops at the first radio that fails checkWifiRadioConfig, so radios earlier in the
        // list keep the new value. Each radio's config is replaced with a modified copy rather
        // than edited in place.
        for (WifiRadioType type : DeviceDashboard_config.supportRadioType()) {
            if (!checkWifiRadioConfig(type)) return;
            WifiRadioConfig fullWifiRadioConfig = new WifiRadioConfig(wifiRadioConfigMap.get(type));
            fullWifiRadioConfig.enable = checked;
            wifiRadioConfigMap.put(type, fullWifiRadioConfig);
        }
    }

    private void setRadioLayoutEnableEnjetChanged(boolean checked) {
        for (WifiRadioType type : DeviceDashboard_config.supportRadioType()) {
            if (!checkWifiRadioConfig(type)) return;
            WifiRadioConfig fullWifiRadioConfig = new WifiRadioConfig(wifiRadioConfigMap.get(type));
            fullWifiRadioConfig.enjet_enable = checked;
            wifiRadioConfigMap.put(type, fullWifiRadioConfig);
        }
    }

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
        if (country == null) return;

        HttpConnector api = HttpConnector.getInstance(DeviceDashboardActivity.getDeviceMac());

        Log.d("Config-Wireless", "request channel list...(" + country.getTag() + (green ? ", green" : "") + ")");
        // A false return means no request was started. In that case the country label is restored
        // and the spinner cleared right away, and no task is counted.
        if (!api.getChannelList(country.getTag(), green, handler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object msg) {
                devTaskCount--;
                channel_lock = false;
                Map<WifiRadioType, ChannelListInfo> result = (Map<WifiRadioType, ChannelListInfo>) msg;
                // The new list replaces the old one completely. Radios missing from the result
                // lose their channel data.
                Tab_DeviceDashboard_config_Wireless.this.channelHTMap.clear();
                Tab_DeviceDashboard_config_Wireless.this.channelHTMap.putAll(result);
                // keep a copy of the first channel list received
                if (Tab_DeviceDashboard_config_Wireless.this.channelHTMap0.isEmpty()) {
                    for (Map.Entry<WifiRadioType, ChannelListInfo> entry : Tab_DeviceDashboard_config_Wireless.this.channelHTMap.entrySet()) {
                        Tab_DeviceDashboard_config_Wireless.this.channelHTMap0.put(entry.getKey(), new ChannelListInfo(entry.getValue()));
                    }
                }
                Tab_DeviceDashboard_config_Wireless.this.currentCountry = country;
                // Initial loads only store the list. Any other load re-checks every radio's
                // bandwidth and channel labels against the new country's list.
                if (!isInitial) {
                    for (WifiRadioType radioType : WifiRadioType.values()) {
                        updateChannelHT(radioType);
                    }
                }
                showLoading(false);
            }

            @Override
            public void onError(Exception ex) {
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
                channel_lock = false;
                showLoading(false);
            }

            private void showChannelListErrorToast() {
                Toast.makeText(getActivity(), "Get channel list error!", Toast.LENGTH_SHORT).show();
            }
        })) {
            if (currentCountry != null && !isInitial) textview_country.setText(currentCountry.getTag());
            showLoading(false);
        } else {
            // This increment must pair with exactly one decrement in onResult or onError.
            // Otherwise devTaskCount never returns to zero and showLoading keeps the spinner up.
            devTaskCount++;
            // channel_lock stays true until either callback clears it.
            channel_lock = true;
        }
    }

    private void showChannelListFailedToast() {
        Toast.makeText(getActivity(), "Get channel list failed!", Toast.LENGTH_SHORT).show();
    }

    //////////////////////////////////////////////////////////
    // ui update
    public void showLoading(boolean isShow) {
        // The spinner hides only when hiding is requested, the activity reports all tasks
        // finished, and this tab has no channel request pending. Any other case shows it.
        boolean hide = !isShow && DeviceDashboardActivity.checkAllTaskFinished() && devTaskCount == 0;

        // If the view is not inflated yet, the decision made now is applied 500 ms later. Nothing
        // happens if the view is still missing then.
        if (layout_progress == null) {
            final boolean finalHide = hide;

            handler.postDelayed(() -> {
                if(layout_progress != null){
                    layout_progress.setVisibility(finalHide ? View.GONE : View.VISIBLE);
                }
            }, 500);


        } else {
            layout_progress.setVisibility(hide ? View.GONE : View.VISIBLE);
        }
    }

    private void updateChannel(WifiRadioType radioType, ChannelHtMode channelHT) {
        Integer[] channelArray = null;
        if (channelHT != null) {
            // With no channel data for this radio the label is left as is. A null bandwidth gives
            // a null array, so the label falls back to Auto.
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

    /**
     * The displayed channel is kept only if it appears in the allowed list. For example, "6" with
     * [1, 6, 11] stays "6", but "13" or a null list gives Auto.
     */
    private String checkChannel(Integer[] channelArray, String channel) {
        String defaultChannel = getString(R.string.Auto);
        if (channelArray == null) return defaultChannel;

        for (Integer chTmp : channelArray) {
            if (channel.equals(chTmp.toString())) return channel;
        }
        return defaultChannel;
    }

    /**
     * The fallback bandwidth is the first one the list supports, in the order HT20, HT20/40, HT40,
     * HT80. A radio with none of them is left untouched.
     */
    private void updateChannelHT(WifiRadioType radioType) {
        if (channelHTMap == null) return;
        if (!channelHTMap.containsKey(radioType)) return;

        ChannelHtMode channelHT = null;
        if (channelHTMap.get(radioType).ht_20 != null) channelHT = ChannelHtMode.HT20;
        else if (channelHTMap.get(radioType).ht_20_40 != null) channelHT = ChannelHtMode.HT20_40;
        else if (channelHTMap.get(radioType).ht_40 != null) channelHT = ChannelHtMode.HT40;
        else if (channelHTMap.get(radioType).ht_80 != null) channelHT = ChannelHtMode.HT80;
        else return;

        // A bandwidth label that is still supported is kept. Otherwise it is replaced by the
        // fallback, and the channel is then re-validated for the chosen bandwidth.
        ChannelHtMode selectedChannelHT = null;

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
        if (selectedChannelHT != null) updateChannel(radioType, selectedChannelHT);
    }

    /**
     * This matches against the localized display tag, so the result depends on the current
     * locale's strings. Unknown or empty text gives null.
     */
    private ChannelHtMode convertStringChannelHT(String channelHT) {
        if (channelHT == null || channelHT.isEmpty()) return null;
        for (ChannelHtMode channelHtMode : ChannelHtMode.values()) {
            if (channelHtMode.getDisplayTag(getContext()).equals(channelHT)) {
                return channelHtMode;
            }
        }
        return null;
    }

    /**
     * The caller has already checked that channelHTMap holds radioType. Without that check the
     * lookup below would throw on a missing entry.
     */
    private boolean containsChannelHT(WifiRadioType radioType, ChannelHtMode channelHT) {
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
        // Selecting the mode already in effect is a no-op and reports no change.
        if (opmode == opmodeMap.get(radioType)) return false;
        Log.d("Config-Wireless", "set op mode: " + (opmode != null ? opmode.getTag() : "null"));

        // If any radio is currently in AP mode, access-point SSIDs 1 and 2 are checked before
        // switching.
        for (OpMode op : opmodeMap.values()) {
            if (op == OpMode.ACCESS_POINT) {
                checkSsidConfig(OpModeApiType.ACCESS_POINT, "1");
                checkSsidConfig(OpModeApiType.ACCESS_POINT, "2");
                break;
            }
        }
        if (!displayOpmode(radioType, opmode)) return false;

        // AP-type modes need a channel list. One is fetched only if none has been loaded, marked
        // initial so labels are not rewritten.
        if ((opmode == OpMode.ACCESS_POINT || opmode == OpMode.WDS_AP || opmode == OpMode.WDS_BRIDGE) && channelHTMap.isEmpty()) {
            requestChannelList(currentCountry, greenMode, true);
        }
        return true;
    }

    /**
     * This returns false and leaves opmodeMap unchanged when the SSID config the new mode needs
     * has not been loaded yet. Redisplaying the current mode skips that check.
     */
    private boolean displayOpmode(WifiRadioType radioType, OpMode newOpMode) {
        boolean radioEnjetStatus = getCurRadioEnjetStatus(radioType);
        boolean require, isEnjetOn;
        OpModeApiType requireOpModeType = NVMUtils.transferToOpModeApiType(newOpMode, radioType,radioEnjetStatus);
        if (newOpMode == opmodeMap.get(radioType)) {
            isEnjetOn = radioEnjetStatus;

        } else {
            isEnjetOn = radioEnjetStatus;
            require = false;
            switch (newOpMode) {
                case ACCESS_POINT:
                case WDS_AP:
                    boolean ssid1Missing = DeviceDashboard_config.getSsidConfig(requireOpModeType, "1") == null;
                    // SSID 2 is only required when EnJet is off for this radio.
                    boolean ssid2Missing = !isEnjetOn && DeviceDashboard_config.getSsidConfig(requireOpModeType, "2") == null;
                    require = ssid1Missing || ssid2Missing;
                    break;

                case WDS_STA:
                case STA:
                case STA_AP:
                case P2P_STA_AP:
                    // Station-type modes use the single SSID id "-1".
                    require = DeviceDashboard_config.getSsidConfig(requireOpModeType, "-1") == null;
                    break;
            }

            // SSID config for the new mode is not loaded yet
            if (require) {
                // While loads are still running, the spinner and a toast are shown. Once
                // everything has finished, the switch fails silently.
                if (!DeviceDashboardActivity.checkAllTaskFinished()) {
                    showLoading(true);
                    Toast.makeText(getContext(), getString(R.string.configuration_loading_toast), Toast.LENGTH_LONG).show();
                }
                return false;
            }
            opmodeMap.put(radioType, newOpMode);
        }
        // Configs edited locally in ssidConfigs take precedence over those held by
        // DeviceDashboard_config.
        boolean selectedOpMode = this.ssidConfigs != null && this.ssidConfigs.containsKey(requireOpModeType);

        switch (newOpMode) {
            case ACCESS_POINT:
            case WDS_AP:
                Boolean radioEnjetStatus1 = getCurRadioEnjetStatus(radioType);
                // With EnJet on, only SSID 1 is shown. Otherwise both SSIDs are shown, plus WDS
                // link data for WDS_AP.
                if (radioEnjetStatus1 != null && radioEnjetStatus1) {
                    Object ssid1Config;
                    ssid1Config = selectedOpMode && this.ssidConfigs.get(requireOpModeType).containsKey("1") ?
                            this.ssidConfigs.get(requireOpModeType).get("1") :
                            DeviceDashboard_config.getSsidConfig(requireOpModeType, "1");
                    updateSSIDConfigData(radioType, newOpMode, ssid1Config, "1");
                } else {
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
                staConfig = selectedOpMode && this.ssidConfigs.get(requireOpModeType).containsKey("-1") ?
                        this.ssidConfigs.get(requireOpModeType).get("-1") :
                        DeviceDashboard_config.getSsidConfig(requireOpModeType, "-1");
                updateSSIDConfigData(radioType, newOpMode, staConfig, "-1");
                break;
        }
        Log.d("Config-Wireless", "show op mode: " + newOpMode.getTag());
        updateRadioLayout(radioType, newOpMode);
        updateSSIDLayout();
        setDefaultWdsLinkHTMode(NVMUtils.getWdsLinkMode(newOpMode, radioType));
        return true;
    }

    private void updateVlanIsolation(String ssidid) {
        ToggleButton switch_vlan_isolation;
        boolean guestNetwork;
        // Any id other than "1" uses the second SSID's switches.
        if ("1".equals(ssidid)) {
            switch_vlan_isolation = this.vlan_isolation1;
            guestNetwork = switch_guest_network1.isChecked();
        } else {
            switch_vlan_isolation = this.vlan_isolation2;
            guestNetwork = switch_guest_network2.isChecked();
        }
        // A guest network forces VLAN isolation off and dims the switch, which also hides the VLAN
        // ID layout.
        switch_vlan_isolation.setEnabled(!guestNetwork);
        switch_vlan_isolation.setAlpha((float) (guestNetwork ? 0.5 : 1));
        if (guestNetwork) {
            switch_vlan_isolation.setChecked(false);
            setVlanIDLayout(OpModeApiType.ACCESS_POINT, ssidid, false);
        }
    }

}
