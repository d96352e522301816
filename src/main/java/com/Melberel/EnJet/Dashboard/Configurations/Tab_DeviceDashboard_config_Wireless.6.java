package com.Melberel.EnJet.Dashboard.Configurations;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.Dashboard.DeviceDashboardActivity;
import com.Melberel.EnJet.Dashboard.DeviceDashboard_config;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.View.EndCursorEditText;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;
import connect.gson.WdsLinkConfig;
import connect.gson.WifiRadioConfig;
import connect.gson.metadata.GsonRules;
import java.util.HashMap;
import java.util.Map;

/**
 * Wireless tab of the device configuration. It shows security and passphrase fields per op mode
 * and lets the P2P switches move a radio between AP/STA and the WDS modes.
 */
public class Tab_DeviceDashboard_config_Wireless extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    //AP
    private LinearLayout layout_wifi_passphrase1, layout_wifi_passphrase2;
    private TextView  textview_wifi_security1, textview_wifi_security2;

    //WDS_AP
    private LinearLayout layout_wifi_passphrase1_wds_ap, layout_wifi_passphrase2_wds_ap;
    private TextView  textview_wifi_security1_wds_ap, textview_wifi_security2_wds_ap;

    //STA
    private LinearLayout layout_wifi_passphrase_sta;
    private TextView  textview_wifi_security_sta;

    //ENJET, WDS link
    private LinearLayout layout_wifi_passphrase_enjet, layout_wds_link_passphrase;
    private TextView textview_wifi_security_enjet, textview_wds_link_security;
    private EditText edittext_wds_link_passphrase;
    private EndCursorEditText edittext_wds_link_mac1, edittext_wds_link_mac2, edittext_wds_link_mac3, edittext_wds_link_mac4;
    private ToggleButton switch_wds_link_mac1, switch_wds_link_mac2, switch_wds_link_mac3, switch_wds_link_mac4;

    private ToggleButton switch_p2p_24g, switch_p2p_5g, switch_p2p_5g2;

    /**
     * WDS link settings keyed by link mode. Only updateWdsLinkSettingData reads them here.
     */
    private Map<GsonRules.WdsLinkMode, WdsLinkConfig> wdsConfigMap = new HashMap<>();
    private Map<GsonRules.WifiRadioType, WifiRadioConfig> wifiRadioConfigMap = new HashMap<>();

    /**
     * Current op mode per radio. setP2pValue reads it to choose the mode to write.
     */
    private Map<GsonRules.WifiRadioType, GsonRules.OpMode> opmodeMap = new HashMap<>();

    private boolean supportWpa3 = false; // 是否支援WPA3
    private boolean support_wds_setting = false; // 是否支援WDS

    private void updateWdsLinkSettingData(GsonRules.OpMode opMode, GsonRules.WifiRadioType mode){
        // Refreshes only when the radio's stored op mode equals the one passed, so a call for
        // another mode leaves the WDS link views untouched.
        if(opmodeMap.get(mode) != opMode)
            return;

        GsonRules.WdsLinkMode wdsLinkMode = NVMUtils.getWdsLinkMode(opMode, mode);
        if(wdsLinkMode == null)
            return;

        WdsLinkConfig config = wdsConfigMap.get(wdsLinkMode);
        if(config == null)
            return;

        boolean[] nodeEnables = new boolean[]{false, false, false, false};
        String[] nodeMac = new String[]{null, null, null, null};
        String security = null;
        String passphrase = null;
        boolean foundEnable = false;

        security = config.security;
        passphrase = config.passphrase;

        if(config.nawds != null){
            WdsLinkConfig.WdsLinkNode[] nodeList = config.nawds;
            // The node arrays have four slots, so nawds must hold at most four entries. Null
            // entries leave their slot disabled with a null MAC.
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

        // A missing passphrase shows as "--".
        edittext_wds_link_passphrase.setText(passphrase==null?"--":passphrase);
        updateWdsLinkSecurity(security);
        // Slots without a node get null text.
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

    private void updateSecurity(GsonRules.OpMode opMode, String securityTag, String ssid, boolean isEnjetMac){
        LinearLayout passphrase_layout = null;
        TextView security_view = null;

        // A null or empty tag becomes "--", which is also the text shown when no enum matches it.
        if(securityTag == null || securityTag.isEmpty())
            securityTag = "--";

        GsonRules.EncryptType type = (GsonRules.EncryptType) AttributeValidator.RestEnum.fromTag(GsonRules.EncryptType.class, securityTag);
        // An unrecognized tag gives a null type, which counts as enabled and keeps the secondary
        // text color.
        boolean enable_passphrase_field = type != GsonRules.EncryptType.DISABLED; 
        // The EnJet views take precedence over the op mode and ssid.
        if(isEnjetMac){
            passphrase_layout = layout_wifi_passphrase_enjet;
            security_view = textview_wifi_security_enjet;
        }
        else if(opMode == GsonRules.OpMode.ACCESS_POINT) {
            // A null ssid throws here. Only "1" and "2" have views, so any other value updates
            // nothing.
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

        if(security_view!=null) {
            // Unknown types show the raw tag.
            security_view.setText(type != null ? type.getDisplayTag(getActivity(), supportWpa3) : securityTag);
            security_view.setTextColor(enable_passphrase_field ? getResources().getColor(R.color.textColorSecondary) : getResources().getColor(R.color.setting_text_red));
        }
        if(passphrase_layout!=null)
            passphrase_layout.setVisibility(!NVMUtils.checkSecurityType(type)?View.GONE:View.VISIBLE);
    }

    private void updateSecurity2(String securityTag, String ssid){
        LinearLayout passphrase_layout = null;
        TextView security_view = null;

        if(securityTag == null || securityTag.isEmpty())
            securityTag = "--";

        GsonRules.EncryptType2 type = (GsonRules.EncryptType2) AttributeValidator.RestEnum.fromTag(GsonRules.EncryptType2.class, securityTag);
        boolean enable_passphrase_field = type != GsonRules.EncryptType2.DISABLED;
        switch (ssid){
            // Only the STA entry "-1" has views. Any other ssid updates nothing.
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

    private void expandedSSIDView(boolean isExpanded, LinearLayout configurationLayout, View line){
        int visibility = isExpanded?View.VISIBLE:View.GONE;
        configurationLayout.setVisibility(visibility);
        line.setVisibility(visibility);
    }

    private void updateWdsLinkSecurity(String securityTag){
        if(securityTag == null || securityTag.isEmpty())
            securityTag = "--";

        GsonRules.WDSLinkSecurityType type = (GsonRules.WDSLinkSecurityType) AttributeValidator.RestEnum.fromTag(GsonRules.WDSLinkSecurityType.class, securityTag);
        // Unlike the Wi-Fi security views, red is used only for None. An unrecognized tag stays in
        // the secondary color.
        boolean disable_passphrase_field = type == GsonRules.WDSLinkSecurityType.None;
        textview_wds_link_security.setText(type!=null?type.getDisplayTag(getContext()):securityTag);
        textview_wds_link_security.setTextColor(disable_passphrase_field?getResources().getColor(R.color.setting_text_red):getResources().getColor(R.color.textColorSecondary));
        layout_wds_link_passphrase.setVisibility(!NVMUtils.checkSecurityType(type)?View.GONE:View.VISIBLE);
    }

    private void initP2pLayout(GsonRules.WifiRadioType radioType, GsonRules.OpMode opMode){
        // The P2P switch is on for WDS_AP, WDS_STA and P2P_STA_AP, and off for every other mode.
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
        // opMode must be non-null, or getTag throws.
        Log.d("Config-Wireless", "initP2pLayout: "+opMode.getTag()+". "+status);
    }

    private void setP2pValue(GsonRules.WifiRadioType radioType, View v){
        // The click has already flipped the switch, so toggling it back reverts the switch
        // whenever the change is refused.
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

        if(!checkWifiRadioConfig(radioType))
            return;

        boolean status = ((ToggleButton)v).isChecked();
        GsonRules.OpMode opMode = opmodeMap.get(radioType);

        // Only ACCESS_POINT and STA are flipped, to WDS_AP or WDS_STA while the switch is on. Any
        // other mode is written back unchanged.
        if(opMode == GsonRules.OpMode.ACCESS_POINT)
            opMode = status?GsonRules.OpMode.WDS_AP:GsonRules.OpMode.ACCESS_POINT;
        else if(opMode == GsonRules.OpMode.STA)
            opMode = status?GsonRules.OpMode.WDS_STA:GsonRules.OpMode.STA;

        // The radio config must already be in the map for this radio type. The mode is stored as
        // its tag.
        if(opMode != null)
            wifiRadioConfigMap.get(radioType).opmode = opMode.getTag();

        // Runs only after the new op mode is stored.
        DeviceDashboard_config.setDeviceDashboardMode();
    }
}
