package com.Melberel.EnJet.GroupSetting;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.R;
import com.Melberel.EnJet.storage.ValidMessage;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;
import connect.gson.StaModeConfig;
import connect.gson.WdsLinkConfig;
import connect.gson.WifiConfig;
import connect.gson.WifiRadioConfig;
import connect.gson.metadata.GsonRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wireless setting screen of the device connection group flow.
 */
@SuppressWarnings("unchecked")
public class DeviceConnection_groupset_WirelessSettingFragment extends Fragment
                                                               implements  View.OnClickListener,
                                                                           CompoundButton.OnCheckedChangeListener {
    private GsonRules.OpMode  opmode = null;
    private Map<GsonRules.WifiRadioType, Boolean> enjetOnMap = new HashMap<>();
    private Map<GsonRules.WifiRadioType, Boolean> wdsOnMap = new HashMap<>();
    private List<GsonRules.WifiRadioType> radioList = new ArrayList<>();
    private HashMap<GsonRules.WifiRadioType, WifiRadioConfig> wifiRadioConfigMap = new HashMap<>();
    private HashMap<GsonRules.WifiRadioType, WdsLinkConfig> wdsConfigMap = new HashMap<>();
    /**
     * Keyed by SSID id: "1" and "2", or "-1" for client modes. Each list holds the normal config
     * at index 0 and the EnJet config at index 1.
     */
    private Map<String, List<Object>> ssidConfigs = new HashMap<>();
    private String  distance = null;
    /**
     * When set, leaving the screen cancels the channel list request and clears this flag.
     */
    private boolean channel_lock = false;
    private boolean hasChannel = true;
    private String  distance_km;
    private LinearLayout layout_vlanid1;
    private LinearLayout layout_vlanid2;
    private LinearLayout layout_vlanid1_wds_ap;
    private LinearLayout layout_vlanid2_wds_ap;
    private LinearLayout layout_vlanid_enjet;
    private ToggleButton vlan_isolation1, vlan_isolation2;
    private ToggleButton switch_vlan_isolation1_wds_ap,switch_vlan_isolation2_wds_ap;
    private String vlanID01 = null;
    private String vlanID02 = null;
    private String vlanIDenjet = null;
    private String vlanIDwds0 = null;
    private String vlanIDwds1 = null;
    private EditText edittext_vlan_id1, edittext_vlan_id2;
    private EditText edittext_wifi_vlan_id1_wds_ap,edittext_wifi_vlan_id2_wds_ap;
    private ToggleButton switch_vlan_isolation_enjet;
    private EditText edittext_wifi_vlan_id_enjet;
    private ToggleButton switch_guest_network1;
    private ToggleButton switch_guest_network2;

    /**
     * The SSID block and its divider are always shown or hidden together.
     */
    private void expandedSSIDView(boolean expanded, LinearLayout layoutView, View divider) {
        layoutView.setVisibility(expanded ? View.VISIBLE : View.GONE);
        divider.setVisibility(expanded ? View.VISIBLE : View.GONE);
    }

    private void updateVlanIsolation(String ssidid){
        ToggleButton guest_network;
        ToggleButton vlan_isolation;
        // Any id other than "1" selects the second SSID's controls.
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
            // Isolation is switched off and the access point layout for this SSID is refreshed,
            // which hides its VLAN ID row.
            vlan_isolation.setChecked(false);
            setVlanIDLayout(GsonRules.OpMode.ACCESS_POINT,ssidid,false);
        }
    }
    private void setVlanIDLayout(GsonRules.OpMode opMode,String ssidid,boolean isEnjetOn){
        String vlan_id;
        LinearLayout layoutView;
        ToggleButton   vlan_isolation;
        EditText vlan_id_edit;
        // Without a config for this SSID the controls are left untouched.
        if(!hasSsidConfig(ssidid))
            return;
        // The EnJet branch uses one shared set of controls, whatever the op mode.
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
                // For other op modes only the toast is shown and nothing else changes.
                default:
                    Toast.makeText(getActivity(), "Not support this op mode", Toast.LENGTH_LONG).show();
                    return;
            }
        }

        boolean _vlan_isolation = vlan_isolation.isChecked();
        List<Object> ssidconfig = ssidConfigs.get(ssidid);
        // The toggle state is written into the slot that matches the EnJet state, so the EnJet and
        // normal configs keep separate isolation values.
        WifiConfig wifiConfig = (WifiConfig) (ssidconfig == null ? null : ssidconfig.get(isEnjetOn ? 1 : 0));
        if(wifiConfig != null)
            wifiConfig.vlan_isolation = _vlan_isolation;
        layoutView.setVisibility(_vlan_isolation ? View.VISIBLE : View.GONE);
        if(!_vlan_isolation){
            // When isolation is off, the field shows the stored VLAN ID, or "--" if none was set.
            vlan_id_edit.setText(vlan_id == null ? "--" : vlan_id);
        }
    }

    private List<ValidMessage> validateRadioConfigs() {
        List<ValidMessage> msgs = new ArrayList<>();
        for (GsonRules.WifiRadioType radio : radioList) {
            msgs.addAll(validateRadioConfig(radio, wifiRadioConfigMap.get(radio)));
        }
        return msgs;
    }
    private List<ValidMessage> validateSsidConfigs() {
        List<ValidMessage> msgs = new ArrayList<>();
        boolean AccessPoint = false;
        // With an empty map nothing is validated and no message is returned. In access point mode
        // only the first value in HashMap iteration order decides whether the EnJet or the normal
        // SSID 1 config is checked.
        for (Boolean enjetValue : enjetOnMap.values()) {
            boolean enjetOn = enjetValue == null ? false : enjetValue;
            // In access point mode the SSID configs are validated only once
            if(opmode == GsonRules.OpMode.ACCESS_POINT){
                if(AccessPoint == true) {
                    continue;
                }else
                    AccessPoint = true;
            }
            // Switching on a null opmode throws a NullPointerException, so opmode must be set
            // before any radio is recorded in enjetOnMap.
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
                    // SSID 2 is validated only when EnJet is off. The final true marks the config
                    // as the second SSID.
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
                    // Client modes keep a single StaModeConfig under "-1" instead of "1" and "2".
                    config = getLocalSsidConfig(enjetOn, "-1");
                    if (config == null) {
                        Log.i("Groupset-Wireless", "validate: no sta config.");
                    } else if (config instanceof StaModeConfig) {
                        msgs.addAll(validateStaConfig((StaModeConfig) config));
                    } else {
                        msgs.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.data_invalid_opmode_error)));
                    }
                    break;
                default:
                     msgs.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.data_invalid_opmode_error)));
             }
        }
        return msgs;

    }


    private List<ValidMessage> validateWdsLinkConfigs() {
        List<ValidMessage> msgs = new ArrayList<>();
        switch (getOpMode()) {
            case WDS_AP:
                // Only the first radio with EnJet off is validated, and then the loop stops. Other
                // op modes add no WDS messages.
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


    private boolean validateConfigs() {
        // All three validators run so every problem appears in one dialog instead of stopping at
        // the first.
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

    private void cancelAllRequests() {
        // Clearing the flag makes repeated calls do nothing.
        if (channel_lock) {
            DeviceConnection_groupset_Activity.cancelChannelListRequest();
            channel_lock = false;
        }
    }

    private void goBack() {
        // Any pending channel list request is cancelled before leaving.
        cancelAllRequests();
        getActivity().onBackPressed();
    }

    private void goNext() {
        // The channel list request is cancelled before validation. It is cancelled even when
        // validation fails and the screen stays open.
        cancelAllRequests();
        // Settings are saved and the next screen opened only when every radio, SSID and WDS check
        // passes.
        if (!validateConfigs())
            return;
        // The first argument is true when getCurEnjtOnOpMode() returns a value.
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
        NVMUtils.hideKeyboard(getActivity());
        buttonView.getId();
    }

    private void showSecurityPicker(GsonRules.OpMode opmode, boolean isEnjetOn, TextView tv, final String ssidid){
        if(ssidConfigs.get(ssidid) == null)
            return;
        // The client or AP branch is chosen when the picker opens. The callback reads the op mode
        // again and ignores modes outside that branch.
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
                        // The config may be gone by the time the user confirms, so it is checked
                        // again inside the callback.
                        if(!hasSsidConfig(ssidid)) {
                            return;
                        }
                        // The picker index refers to the filtered list, so encs must keep the same
                        // order as the list shown.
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
                                // The EnJet or normal slot may be empty. Only a present config is
                                // updated, but the label is refreshed either way.
                                if(ssidConfigs.get(ssidid).get(isEnjetOn ? 1 : 0) != null)
                                    ((WifiConfig)(ssidConfigs.get(ssidid).get(isEnjetOn ? 1 : 0))).wireless_security.encryption = encrypt.getTag();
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

    private void showWdsLinkSecurityPicker(TextView tv) {
        List<GsonRules.WDSLinkSecurityType> wdsSecurityList = new ArrayList<>();
        for (GsonRules.WDSLinkSecurityType security : (List<GsonRules.WDSLinkSecurityType>) (List) AttributeValidator.RestEnum.getTags(GsonRules.WDSLinkSecurityType.class, true))
            wdsSecurityList.add(security);
        // The full list is offered, without the support filter used by the security picker.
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

    private void showDistancePicker(TextView tv) {
        List<Integer> rangeList = new ArrayList<>();
        // Here the picker index equals the distance value, from 0 to 30.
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
                    // The chosen distance is applied to every radio, not just one.
                    for (Map.Entry<GsonRules.WifiRadioType, WifiRadioConfig> entry : wifiRadioConfigMap.entrySet()) {
                        entry.getValue().distance = range;
                    }
                }
        );
    }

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
                    // The picker value is an index into timeslotList, not the timeslot itself.
                    // Index 0 gives 0 (Auto), index 1 gives 2 and index 6 gives 7, so 1 is never
                    // offered.
                    int timeslot = ((NumberPicker) picker).getValue();
                    timeslot = timeslotList.get(timeslot);
                    if (timeslot == 0)
                        tv_timeslot.setText(strAuto);
                    else
                        tv_timeslot.setText("" + timeslot);
                    WifiRadioConfig radioConfig = wifiRadioConfigMap.get(radio);
                    // The label changes even when the radio has no EnJet AP role, and in that case
                    // nothing is stored.
                    if (radioConfig.enjet != null && radioConfig.enjet.AP_role != null)
                        radioConfig.enjet.AP_role.ap_time_slot = timeslot;
                }
        );
    }
}
