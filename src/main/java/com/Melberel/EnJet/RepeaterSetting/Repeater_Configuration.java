/*
 * Builds a settings screen where a repeater's 2.4G and 5G radios are edited, one acting as the
 * repeater link (STA_AP) and the other as an access point. updateData copies the activity's sample
 * radio, station and SSID configs into three per-radio maps, picks an op mode for each radio
 * through switchOpMode, and fills the views from those maps. Typing, switches and pickers then
 * write into the map copies, while channel and HT choices are limited to a channel list fetched
 * through HttpConnector for the resolved country and green mode. channel_lock is set while such a
 * request is in flight and blocks the channel, HT and green mode controls. Save runs validation,
 * which also copies view values into the maps, and then hands the maps to
 * DeviceConnectionRepeaterActivity and either opens the next wizard page or shows the apply
 * dialog.
 */
package com.Melberel.EnJet.RepeaterSetting;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.R;
import com.Melberel.EnJet.RepeaterSetting.DeviceConnectionRepeaterActivity.StatusMode;
import com.Melberel.EnJet.storage.ValidMessage;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.HttpConnectorBase;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import connect.HttpConnector;
import connect.gson.ChannelListInfo;
import connect.gson.StaModeConfig;
import connect.gson.WifiConfig;
import connect.gson.WifiRadioConfig;
import connect.gson.metadata.GsonRules;
import connect.gson.metadata.GsonRules.AuthType;
import connect.gson.metadata.GsonRules.AuthType3;
import connect.gson.metadata.GsonRules.ChannelHtMode;
import connect.gson.metadata.GsonRules.Country;
import connect.gson.metadata.GsonRules.EncryptType;
import connect.gson.metadata.GsonRules.EncryptType3;
import connect.gson.metadata.GsonRules.OpMode;
import connect.gson.metadata.GsonRules.WifiRadioType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import static connect.gson.metadata.GsonRules.WifiRadioType.RADIO_24G;
import static connect.gson.metadata.GsonRules.WifiRadioType.RADIO_5G;

/**
 * A fragment and also the click listener for every clickable view it inflates, so each button,
 * switch, label and arrow icon is dispatched by view id in onClick.
 */
public class Repeater_Configuration extends Fragment implements View.OnClickListener {
    private static final boolean DEBUG = false;
    private static final String TAG = "Repeater_Conifg";
    /**
     * Static reference to the live instance, set at the end of onCreateView and cleared in
     * onDestroy only when it still points at the instance being destroyed, so destroying an older
     * fragment does not clear a newer one.
     */
    private static Repeater_Configuration mThis;
    private Button btn_save;
    private ToggleButton switch_wireless24g_change_erp,switch_wireless24g_enabel,switch_wireless5g_enabel,switch_wireless5g_change_erp,switch_green_mode_5g,switch_green_mode_24g;
    private TextView textview_wifi_24g_security, textview_wifi_5g_security,textview_channel_ht_24g,textview_channel_ht_5g, textview_channel_24g, textview_channel_5g, textview_5g_operation_mode, textview_24g_operation_mode, textview_5g_config_title, textview_24g_config_title
            , tv_change_ssid_24g_title, tv_change_ssid_5g_title, tv_wireless24g, tv_wireless5g;

    private EditText edittext_wifi_24g_passphrase, edittext_wifi_5g_passphrase, edittext_wifi_24g_ssid, edittext_wifi_5g_ssid ;
    /**
     * True from the moment a channel-list request is accepted until its result or error arrives;
     * while true, the channel and HT pickers and both green mode switches refuse input and show a
     * loading toast.
     */
    private boolean channel_lock = false;

    private RelativeLayout layout_back, layout_progress;
    private LinearLayout linear_ssid24g_setting,linear_ssid24g_setting2,linear_ssid5g_setting,linear_ssid5g_setting2,layout_wireless24g_enabel,layout_wireless5g_enabel,layout_wifi_24g_passphrase,layout_wifi_5g_passphrase
            ,wireless24gh_layout,wireless5gh_layout;
    private View divider_24g_change_erp,divider_5g_change_erp,divider_24g_enable,divider_5g_enable;
    private ImageView wifi_24g_ssid_go, wifi_5g_ssid_go, security_24g_go, security_5g_go, passphrase_24g_go,
            passphrase_5g_go, operation_5g_go, operation_24g_go, channel_24g_go, channel_5g_go,channelht_24g_go,channelht_5g_go;

    /**
     * Read once in onCreateView. WizardMode switches the save button to Next and makes doApply
     * open the password page, and any value other than NormalMode makes updateSSIDConfigData show
     * the activity's STA_AP values instead of the stored config.
     */
    private DeviceConnectionRepeaterActivity.StatusMode isWizardMode;
    /**
     * Per-radio working copies of the activity's samples; all edits land here and reach the
     * activity only through saveConfiguration in doApply.
     */
    private Map<WifiRadioType, WifiRadioConfig> radioConfigMap = new HashMap<>();
    private Map<WifiRadioType, StaModeConfig> staConfigMap = new HashMap<>();
    private Map<WifiRadioType, WifiConfig> ssidConfigMap = new HashMap<>();

    /**
     * Op modes offered by the op mode picker, rebuilt in updateData from the device's support list
     * with ACCESS_POINT first and STA_AP second; the picker's index is used directly into this
     * list.
     */
    private List<OpMode> opModeConfigs = new ArrayList<>();
    /**
     * Current op mode for each radio. Null means the radio is missing or the mode is unsupported,
     * in which case the text watchers write nothing into the maps and the SSID section is left
     * unfilled.
     */
    private OpMode opmode24g = null, opmode5g = null;
    /**
     * Number of channel-list requests that are still pending; showLoading keeps the progress
     * overlay visible while it is not zero.
     */
    private int devTaskCount = 0;
    /**
     * Resolved once by updateRadioConfig from the first radio config whose country tag maps to a
     * Country, otherwise from the regulatory-domain default; flagCountry is set only in the
     * default case and makes validateRadioConfigs write that country into every radio config.
     */
    private Country country = null;
    private boolean flagCountry = false;    //true : need modify
    private boolean hasAp = false, hasStaAp = false;
    private boolean has5g = false, has24g = false;
    /**
     * Set by any user edit; the back button asks for confirmation only when this is true.
     */
    private boolean isEdited = false;

    /**
     * Created on the thread that constructs the fragment; used to deliver HttpConnector callbacks
     * and by showLoading to post a visibility change.
     */
    private Handler handler = new Handler();
    /**
     * channelHTMap holds the latest channel list per radio and is replaced on every successful
     * request; channelHTMap0 is filled from the first successful result only, while it is still
     * empty.
     */
    private HashMap<WifiRadioType, ChannelListInfo> channelHTMap = new HashMap<>();
    private HashMap<WifiRadioType, ChannelListInfo> channelHTMap0 = new HashMap<>();

    /**
     * greenMode is the value applied to all radio configs; greenMode0 keeps the value before the
     * last toggle so a failed channel-list request can restore it.
     */
    private boolean greenMode = false, greenMode0 = false;

    public Repeater_Configuration() {
    }

    /**
     * Factory that attaches an empty argument Bundle; the fragment reads everything it needs from
     * DeviceConnectionRepeaterActivity's static state instead of its arguments.
     */
    public static Repeater_Configuration newInstance() {
        Repeater_Configuration fragment = new Repeater_Configuration();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        NVMUtils.updateStatusBarColor(getActivity(), R.color.bg_color_grey_default);
        View view = inflater.inflate(R.layout.fragment_device_connection_repeater_configuration, container, false);
        // Captured before any view setup because initView uses it for the save button label.
        isWizardMode = DeviceConnectionRepeaterActivity.isWizardMode();

        // Each setting has both a value view and an arrow icon; both get this fragment as
        // listener, and onClick groups their ids into the same case so tapping either opens the
        // same picker.
        btn_save = view.findViewById(R.id.btn_save);
        wireless5gh_layout = view.findViewById(R.id.wireless5gh_layout);
        wireless24gh_layout = view.findViewById(R.id.wireless24gh_layout);
        tv_wireless24g = view.findViewById(R.id.tv_wireless24g);
        tv_wireless5g = view.findViewById(R.id.tv_wireless5g);
        layout_back = view.findViewById(R.id.layout_back);
        layout_back.setOnClickListener(this);
        layout_progress = view.findViewById(R.id.layout_progress);

        linear_ssid24g_setting = view.findViewById(R.id.linear_ssid24g_setting);
        linear_ssid5g_setting = view.findViewById(R.id.linear_ssid5g_setting);
        layout_wireless24g_enabel = view.findViewById(R.id.layout_wireless24g_enabel);
        layout_wireless5g_enabel = view.findViewById(R.id.layout_wireless5g_enabel);
        layout_wifi_5g_passphrase = view.findViewById(R.id.layout_wifi_5g_passphrase);
        layout_wifi_24g_passphrase = view.findViewById(R.id.layout_wifi_24g_passphrase);
        linear_ssid24g_setting2 = view.findViewById(R.id.linear_ssid24g_setting2);
        linear_ssid5g_setting2 = view.findViewById(R.id.linear_ssid5g_setting2);
        divider_24g_change_erp = view.findViewById(R.id.divider_24g_change_erp);
        divider_5g_change_erp = view.findViewById(R.id.divider_5g_change_erp);
        switch_wireless24g_change_erp = view.findViewById(R.id.switch_wireless24g_change_erp);
        switch_wireless24g_change_erp.setOnClickListener(this);
        switch_wireless5g_change_erp = view.findViewById(R.id.switch_wireless5g_change_erp);
        switch_wireless5g_change_erp.setOnClickListener(this);
        divider_24g_enable = view.findViewById(R.id.divider_24g_enable);
        divider_5g_enable = view.findViewById(R.id.divider_5g_enable);
        textview_24g_operation_mode = view.findViewById(R.id.textview_24g_operation_mode);
        textview_24g_operation_mode.setOnClickListener(this);
        textview_channel_24g = view.findViewById(R.id.textview_channel_24g);
        textview_channel_24g.setOnClickListener(this);
        textview_channel_ht_24g = view.findViewById(R.id.textview_channel_ht_24g);
        textview_channel_ht_24g.setOnClickListener(this);
        textview_wifi_24g_security = view.findViewById(R.id.textview_wifi_24g_security);
        textview_wifi_24g_security.setOnClickListener(this);
        edittext_wifi_24g_ssid = view.findViewById(R.id.edittext_wifi_24g_ssid);
        edittext_wifi_24g_passphrase = view.findViewById(R.id.edittext_wifi_24g_passphrase);
        operation_24g_go = view.findViewById(R.id.operation_24g_go);
        operation_24g_go.setOnClickListener(this);
        channel_24g_go = view.findViewById(R.id.channel_24g_go);
        channel_24g_go.setOnClickListener(this);
        channelht_24g_go = view.findViewById(R.id.channelht_24g_go);
        channelht_24g_go.setOnClickListener(this);
        wifi_24g_ssid_go = view.findViewById(R.id.wifi_24g_ssid_go);
        wifi_24g_ssid_go.setOnClickListener(this);
        security_24g_go = view.findViewById(R.id.security_24g_go);
        security_24g_go.setOnClickListener(this);
        passphrase_24g_go = view.findViewById(R.id.passphrase_24g_go);
        passphrase_24g_go.setOnClickListener(this);
        switch_green_mode_24g = view.findViewById(R.id.switch_green_mode_24g);
        switch_green_mode_24g.setOnClickListener(this);
        switch_wireless24g_enabel = view.findViewById(R.id.switch_wireless24g_enabel);
        switch_wireless24g_enabel.setOnClickListener(this);
        tv_change_ssid_24g_title = view.findViewById(R.id.tv_change_ssid_24g_title);
        tv_change_ssid_5g_title = view.findViewById(R.id.tv_change_ssid_5g_title);
        textview_24g_config_title = view.findViewById(R.id.textview_24g_config_title);
        textview_5g_config_title = view.findViewById(R.id.textview_5g_config_title);
        textview_5g_operation_mode = view.findViewById(R.id.textview_5g_operation_mode);
        textview_5g_operation_mode.setOnClickListener(this);
        textview_channel_5g = view.findViewById(R.id.textview_channel_5g);
        textview_channel_5g.setOnClickListener(this);
        textview_channel_ht_5g = view.findViewById(R.id.textview_channel_ht_5g);
        textview_channel_ht_5g.setOnClickListener(this);
        textview_wifi_5g_security = view.findViewById(R.id.textview_wifi_5g_security);
        textview_wifi_5g_security.setOnClickListener(this);
        edittext_wifi_5g_ssid = view.findViewById(R.id.edittext_wifi_5g_ssid);
        edittext_wifi_5g_passphrase = view.findViewById(R.id.edittext_wifi_5g_passphrase);
        operation_5g_go = view.findViewById(R.id.operation_5g_go);
        operation_5g_go.setOnClickListener(this);
        channel_5g_go = view.findViewById(R.id.channel_5g_go);
        channel_5g_go.setOnClickListener(this);
        channelht_5g_go = view.findViewById(R.id.channelht_5g_go);
        channelht_5g_go.setOnClickListener(this);
        wifi_5g_ssid_go = view.findViewById(R.id.wifi_5g_ssid_go);
        wifi_5g_ssid_go.setOnClickListener(this);
        security_5g_go = view.findViewById(R.id.security_5g_go);
        security_5g_go.setOnClickListener(this);
        passphrase_5g_go = view.findViewById(R.id.passphrase_5g_go);
        passphrase_5g_go.setOnClickListener(this);
        switch_green_mode_5g = view.findViewById(R.id.switch_green_mode_5g);
        switch_green_mode_5g.setOnClickListener(this);
        switch_wireless5g_enabel = view.findViewById(R.id.switch_wireless5g_enabel);
        switch_wireless5g_enabel.setOnClickListener(this);

        // initView runs before any data is shown so the text watchers are in place first; they
        // only react while the field is focused, so the setText calls made while filling data do
        // not mark the screen edited.
        initView();
        // When the activity has not finished its requests or either sample map is empty, the
        // activity is asked to fetch them; otherwise the views are filled at once from the cached
        // samples.
        if (isNeedRequestInfo()) {
            DeviceConnectionRepeaterActivity.requestInfos(true);
        } else {
            updateData();
        }

        // Published only after the views exist, so code reaching the fragment through this
        // reference finds its views set up.
        mThis = this;
        return view;
    }

    @Override
    public void onDestroy() {
        // Stops every request the activity still has running before the instance goes away, then
        // drops the static reference if it is this one.
        DeviceConnectionRepeaterActivity.stopAllRequest();
        if (mThis == this) mThis = null;
        super.onDestroy();
    }

    private boolean isNeedRequestInfo() {
        // Any one of three conditions forces a new fetch: requests still pending, no sample radio
        // configs, or no sample station configs. The sample SSID configs are not checked here.
        boolean isNeedRequest = (!DeviceConnectionRepeaterActivity.isAllRequestDone()
                || DeviceConnectionRepeaterActivity.getSampleWifiRadioConfig().isEmpty()
                || DeviceConnectionRepeaterActivity.getSampleStaModeConfig().isEmpty());
        return isNeedRequest;
    }

    private void initView(){
        // Both section headers use a format string whose placeholder is filled with an empty
        // suffix here; the per-radio config titles get their "- AP" or "- Repeater" suffix later
        // in updateSSIDConfigData.
        tv_wireless24g.setText(String.format(getString(R.string.repeater_24g), ""));
        tv_wireless5g.setText(String.format(getString(R.string.repeater_5g), ""));
        isEdited = false;

        // Copies typed 2.4G SSID text into the config that matches the radio's op mode: ssid_name
        // for ACCESS_POINT, change_erp_ssid.rp_ssid_name for STA_AP. A missing config returns
        // before setEdited, while a null op mode skips the switch but still marks the screen
        // edited.
        edittext_wifi_24g_ssid.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (edittext_wifi_24g_ssid.isFocused()) {
                    String ssid = edittext_wifi_24g_ssid.getText().toString();
                    if (opmode24g != null) switch (opmode24g) {
                        case ACCESS_POINT:
                            if (!hasSsidConfig(RADIO_24G)) return;
                            ssidConfigMap.get(RADIO_24G).ssid_name = ssid;
                            break;
                        case STA_AP:
                            if (!hasStaConfig(RADIO_24G)) return;
                            staConfigMap.get(RADIO_24G).change_erp_ssid.rp_ssid_name = ssid;
                            break;
                    }
                    setEdited();
                }
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        // Same pattern for the 2.4G passphrase: ACCESS_POINT writes
        // wireless_security.wpa.passphrase, STA_AP writes change_erp_ssid.passphrase, and only a
        // focused field reacts so programmatic setText is ignored.
        edittext_wifi_24g_passphrase.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (edittext_wifi_24g_passphrase.isFocused()) {
                    String passphrase = edittext_wifi_24g_passphrase.getText().toString();
                    if (opmode24g != null) switch (opmode24g) {
                        case ACCESS_POINT:
                            if (!hasSsidConfig(RADIO_24G)) return;
                            ssidConfigMap.get(RADIO_24G).wireless_security.wpa.passphrase = passphrase;
                            break;
                        case STA_AP:
                            if (!hasStaConfig(RADIO_24G)) return;
                            staConfigMap.get(RADIO_24G).change_erp_ssid.passphrase = passphrase;
                            break;
                    }
                    setEdited();
                }
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        // Mirror of the 2.4G SSID watcher for the 5G field, using opmode5g and the RADIO_5G map
        // entries.
        edittext_wifi_5g_ssid.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (edittext_wifi_5g_ssid.isFocused()) {
                    String ssid = edittext_wifi_5g_ssid.getText().toString();
                    if (opmode5g != null) switch (opmode5g) {
                        case ACCESS_POINT:
                            if (!hasSsidConfig(RADIO_5G)) return;
                            ssidConfigMap.get(RADIO_5G).ssid_name = ssid;
                            break;
                        case STA_AP:
                            if (!hasStaConfig(RADIO_5G)) return;
                            staConfigMap.get(RADIO_5G).change_erp_ssid.rp_ssid_name = ssid;
                            break;
                    }
                    setEdited();
                }
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        // Mirror of the 2.4G passphrase watcher for the 5G field, using opmode5g and the RADIO_5G
        // map entries.
        edittext_wifi_5g_passphrase.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (edittext_wifi_5g_passphrase.isFocused()) {
                    String passphrase = edittext_wifi_5g_passphrase.getText().toString();
                    if (opmode5g != null) switch (opmode5g) {
                        case ACCESS_POINT:
                            if (!hasSsidConfig(RADIO_5G)) return;
                            ssidConfigMap.get(RADIO_5G).wireless_security.wpa.passphrase = passphrase;
                            break;
                        case STA_AP:
                            if (!hasStaConfig(RADIO_5G)) return;
                            staConfigMap.get(RADIO_5G).change_erp_ssid.passphrase = passphrase;
                            break;
                    }
                    setEdited();
                }
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        btn_save.setOnClickListener(this);
        // The same button saves in normal mode and advances in the wizard; doApply chooses the
        // matching action.
        btn_save.setText(getString(isWizardMode == StatusMode.WizardMode ? R.string.Next : R.string.Save));
    }

    /**
     * Fills the whole screen from the activity's cached data. Order matters: radio presence is set
     * first because switchOpMode and the later updates read has24g and has5g, the maps are filled
     * next, then op modes are chosen, and only then are the per-radio sections drawn from the
     * maps.
     */
    public void updateData() {
        List<WifiRadioType> radioTypeList = DeviceConnectionRepeaterActivity.RepeaterConfig.getRadioTypeList();
        // With no radio list there is nothing to edit, so both radio sections are hidden and maps,
        // op modes and views are left as they were.
        if (radioTypeList == null || radioTypeList.isEmpty()) {
            wireless5gh_layout.setVisibility(View.GONE);
            wireless24gh_layout.setVisibility(View.GONE);
            return;
        }
        has5g = radioTypeList.contains(RADIO_5G);
        has24g = radioTypeList.contains(RADIO_24G);
        wireless5gh_layout.setVisibility(has5g ? View.VISIBLE : View.GONE);
        wireless24gh_layout.setVisibility(has24g ? View.VISIBLE : View.GONE);

        // Maps are filled only while empty, so a second call after data arrives again keeps any
        // edits already made; each entry is stored as a new object built from the sample entry
        // rather than the sample object itself.
        if (radioConfigMap.isEmpty() && DeviceConnectionRepeaterActivity.getSampleWifiRadioConfig() != null) {
            for (Map.Entry<WifiRadioType, WifiRadioConfig> entry : DeviceConnectionRepeaterActivity.getSampleWifiRadioConfig().entrySet())
                radioConfigMap.put(entry.getKey(), new WifiRadioConfig(entry.getValue()));
        }
        if (staConfigMap.isEmpty() && DeviceConnectionRepeaterActivity.getSampleStaModeConfig() != null) {
            for (Map.Entry<WifiRadioType, StaModeConfig> entry : DeviceConnectionRepeaterActivity.getSampleStaModeConfig().entrySet())
                staConfigMap.put(entry.getKey(), new StaModeConfig(entry.getValue()));
        }
        if (ssidConfigMap.isEmpty() && DeviceConnectionRepeaterActivity.getSampleWifiConfig() != null) {
            for (Map.Entry<WifiRadioType, WifiConfig> entry : DeviceConnectionRepeaterActivity.getSampleWifiConfig().entrySet())
                ssidConfigMap.put(entry.getKey(), new WifiConfig(entry.getValue()));
        }

        // A null support list leaves opModeConfigs and the op mode fields untouched, so the op
        // mode picker stays empty and radios whose mode is still null show no SSID data.
        List<OpMode> supportList = DeviceConnectionRepeaterActivity.RepeaterConfig.getSupportOpmodeList();
        if (supportList != null) {
            hasAp = supportList.contains(OpMode.ACCESS_POINT);
            hasStaAp = supportList.contains(OpMode.STA_AP);
            opModeConfigs.clear();
            if (hasAp) opModeConfigs.add(OpMode.ACCESS_POINT);
            if (hasStaAp) opModeConfigs.add(OpMode.STA_AP);

            // The radio the activity marks as the repeater link becomes STA_AP and the other
            // radio, if present, becomes ACCESS_POINT. For example, with RADIO_5G, STA_AP
            // supported and a 2.4G radio present, opmode5g becomes STA_AP and opmode24g becomes
            // ACCESS_POINT, and the same pairing is then written into the radio configs and
            // labels.
            WifiRadioType repeaterRadio = DeviceConnectionRepeaterActivity.getRepeaterRadio();
            switchOpMode(repeaterRadio, OpMode.STA_AP);
            setOpModeValueWithSTA_AP(repeaterRadio);
        }

        // updateRadioConfig runs before updateSSIDConfigData for each radio so the op mode label
        // and greyed-out channel state are set before the SSID section is filled.
        for (WifiRadioType radioType : radioTypeList) {
            updateRadioConfig(radioType);
            updateSSIDConfigData(radioType);
        }
    }

    /**
     * Writes the op mode tags into both radio configs and labels so that repeaterRadio is STA_AP
     * and the other radio ACCESS_POINT, then records repeaterRadio on the activity. A radio
     * without a config keeps its label and tag, and any repeaterRadio other than 2.4G or 5G,
     * including null, returns with nothing changed.
     */
    private void setOpModeValueWithSTA_AP(WifiRadioType repeaterRadio){
        WifiRadioConfig config24 = radioConfigMap.get(RADIO_24G);
        WifiRadioConfig config5 = radioConfigMap.get(RADIO_5G);

        OpMode mode24g, mode5g;
        if (repeaterRadio == RADIO_24G) {
            if (config24 != null) {
                config24.opmode = OpMode.STA_AP.getTag();
            }
            if (config5 != null) {
                config5.opmode = OpMode.ACCESS_POINT.getTag();
            }
            mode24g = OpMode.STA_AP;
            mode5g = OpMode.ACCESS_POINT;
        } else if (repeaterRadio == RADIO_5G) {
            mode24g = OpMode.ACCESS_POINT;
            mode5g = OpMode.STA_AP;
        } else {
            return;
        }

        if (config5 != null) {
            textview_5g_operation_mode.setText(mode5g.getDisplayTag(getContext()));
            config5.opmode = mode5g.getTag();
        }
        if (config24 != null) {
            textview_24g_operation_mode.setText(mode24g.getDisplayTag(getContext()));
            config24.opmode = mode24g.getTag();
        }
        DeviceConnectionRepeaterActivity.setRepeaterRadio(repeaterRadio);
    }

    /**
     * Reads the op mode back from the label text rather than the op mode fields. 5G is checked
     * first, so if both labels showed STA_AP the result would be RADIO_5G; null when neither label
     * maps to STA_AP.
     */
    private WifiRadioType getStaRadioType() {
        {
            String textotpmode5g = textview_5g_operation_mode.getText().toString();
            OpMode mode5g = AttributeValidator.RestEnum.fromDisplayTag(getContext(),OpMode.class,textotpmode5g);
            if (mode5g == OpMode.STA_AP) {
                return RADIO_5G;
            }
        }
        {
            String textotpmode24g = textview_24g_operation_mode.getText().toString();
            OpMode mode24g = AttributeValidator.RestEnum.fromDisplayTag(getContext(), OpMode.class, textotpmode24g);
            if (mode24g == OpMode.STA_AP) {
                return RADIO_24G;
            }
        }
        return null;
    }

    private boolean hasWifiRadioConfig(WifiRadioType tmpType){
        // A null radio type asks whether any radio config exists at all; otherwise only the given
        // radio's entry is checked.
        if (tmpType == null) {
            return !radioConfigMap.isEmpty();
        } else {
            WifiRadioConfig radioConfig = radioConfigMap.get(tmpType);
            return radioConfig != null;
        }
    }

    /**
     * Presence checks used before every map dereference on user input, so a radio whose config
     * never arrived ignores edits instead of failing.
     */
    private boolean hasSsidConfig(WifiRadioType tmpType){
        WifiConfig wifiConfig = ssidConfigMap.get(tmpType);
        return wifiConfig != null;
    }
    private boolean hasStaConfig(WifiRadioType tmpType){
        StaModeConfig config = staConfigMap.get(tmpType);
        return config != null;
    }

    /**
     * The locals keep 5G names but point at whichever radio's views and op mode match tmpType, so
     * the same body fills either section. Any other radio type returns before touching views.
     */
    private void updateRadioConfig(WifiRadioType tmpType) {
        TextView textview_5g_operation_mode, textview_channel_5g
                , textview_channel_ht_5g;
        ToggleButton switch_green_mode_5g;
        OpMode opmode5g;
        if (tmpType == RADIO_5G) {
            textview_5g_operation_mode = this.textview_5g_operation_mode;
            textview_channel_5g = this.textview_channel_5g;
            textview_channel_ht_5g = this.textview_channel_ht_5g;
            switch_green_mode_5g = this.switch_green_mode_5g;
            opmode5g = this.opmode5g;
        } else if (tmpType == RADIO_24G) {
            textview_5g_operation_mode = this.textview_24g_operation_mode;
            textview_channel_5g = this.textview_channel_24g;
            textview_channel_ht_5g = this.textview_channel_ht_24g;
            switch_green_mode_5g = this.switch_green_mode_24g;
            opmode5g = this.opmode24g;
        } else {
            return;
        }
        WifiRadioConfig tmpConfig = radioConfigMap.get(tmpType);
        String opmode = null, channel = null, channel_ht = null;
        boolean green_mode = false;
        if (tmpConfig != null) {
            // A missing green_mode is shown as off.
            green_mode = tmpConfig.green_mode != null ? tmpConfig.green_mode : false;
            // Channel display rule: null channel shows "--", a positive channel shows its number,
            // and 0 or a negative value shows the Auto string. For example 36 becomes "36" and 0
            // becomes Auto.
            channel = getString(R.string.Auto);
            if(tmpConfig.channel == null)channel = null;
            else if(tmpConfig.channel > 0)channel = ""+tmpConfig.channel;

            // An ht_mode tag that matches no ChannelHtMode leaves channel_ht null, which is shown
            // as "--".
            ChannelHtMode channelHT = AttributeValidator.RestEnum.fromTag(ChannelHtMode.class, tmpConfig.ht_mode);
            channel_ht = channelHT == null ? null : channelHT.getDisplayTag(getContext());

            opmode = opmode5g == null ? null : opmode5g.getDisplayTag(getContext());
            // The country is fixed by the first radio processed: a later radio's country tag is
            // ignored once country is set. Only when no tag maps to a Country is the default used
            // and flagCountry raised so the default is saved later.
            if (country == null) {
                country = AttributeValidator.RestEnum.fromTag(Country.class, tmpConfig.country);
                Log.d(TAG, "country is " + (country == null ? "null" : country.getTag()));
                if (country == null) {
                    country = NVMUtils.getDefaultCountry(DeviceConnectionRepeaterActivity.getRegDomainType());
                    Log.d(TAG, "set country to default : " + (country != null ? country.getTag() : "null"));
                    flagCountry = true;
                }
            }
            // The channel list is requested once country is resolved. Once a request is accepted,
            // channel_lock stops a second one.
            if (channelHTMap.isEmpty() && !channel_lock) {
                // initFlag true makes the result only store the channel list, leaving the channel
                // and HT labels that were just drawn from the stored config as they are.
                requestChannelList(green_mode, true);
            }
        }

        // Both the current and the rollback value come from this radio's config, so with two
        // radios the last one in the radio list decides greenMode, while each switch still shows
        // its own radio's stored value until a toggle syncs them.
        greenMode = greenMode0 = green_mode;
        textview_5g_operation_mode.setText(opmode == null || opmode.isEmpty() ? "--" : opmode);
        textview_channel_5g.setText(channel == null || channel.isEmpty() ? "--" : channel);
        textview_channel_ht_5g.setText(channel_ht == null || channel_ht.isEmpty() ? "--" : channel_ht);
        switch_green_mode_5g.setChecked(green_mode);
        // Channel and HT controls are greyed and their arrows hidden when this radio is in STA_AP
        // mode.
        setRadioContentGreyOut(tmpType);
    }

    /**
     * Accepts either an EncryptType (ACCESS_POINT configs) or an EncryptType3 (STA_AP configs).
     * Any other object, including null, leaves secTag null and disabled true, so the label shows
     * "--" in red.
     */
    private void updateSecurity(WifiRadioType tmpType, Object tmpEncryptionType) {
        TextView textview_wifi_24g_security;
        LinearLayout layout_wifi_24g_passphrase;

        if (tmpType == RADIO_24G) {
            textview_wifi_24g_security = this.textview_wifi_24g_security;
            layout_wifi_24g_passphrase = this.layout_wifi_24g_passphrase;
        } else if (tmpType == RADIO_5G) {
            textview_wifi_24g_security = this.textview_wifi_5g_security;
            layout_wifi_24g_passphrase = this.layout_wifi_5g_passphrase;
        } else {
            return;
        }

        String secTag = null;
        boolean disabled = true;
        if (tmpEncryptionType instanceof EncryptType) {
            disabled = tmpEncryptionType == EncryptType.DISABLED;
            secTag = ((EncryptType)tmpEncryptionType).getDisplayTag(getActivity());
        } else if (tmpEncryptionType instanceof EncryptType3) {
            disabled = tmpEncryptionType == EncryptType3.DISABLED;
            secTag = ((EncryptType3)tmpEncryptionType).getDisplayTag(getActivity());
        }

        textview_wifi_24g_security.setText(secTag == null ? "--" : secTag);
        // Red marks an unsecured or unknown setting; any real encryption type uses the normal
        // secondary colour.
        textview_wifi_24g_security.setTextColor(disabled ? getResources().getColor(R.color.setting_text_red) : getResources().getColor(R.color.textColorSecondary));
        // The passphrase row is shown or hidden by NVMUtils.checkSecurityType on the same object
        // that set the label.
        layout_wifi_24g_passphrase.setVisibility(NVMUtils.checkSecurityType(tmpEncryptionType) ? View.VISIBLE : View.GONE);
    }

    /**
     * Only reached after validateConfigs returns true, which has already copied the view values
     * into the three maps handed over here. The wizard then moves on to Repeater_ChangePassword;
     * in any other mode the activity's apply dialog is shown.
     */
    private void doApply() {
        //apply dialog
        DeviceConnectionRepeaterActivity.saveConfiguration(radioConfigMap, ssidConfigMap,staConfigMap);
        if (isWizardMode == DeviceConnectionRepeaterActivity.StatusMode.WizardMode) {
            DeviceConnectionRepeaterActivity.gotoNextFragment(Repeater_ChangePassword.newInstance());
        } else {
            DeviceConnectionRepeaterActivity.showApplyDialog();
        }
    }

    /**
     * Routes through the activity's back handling, so whatever the activity does on back also
     * applies here.
     */
    private void goBack() {
        getActivity().onBackPressed();
    }

    /**
     * Runs SSID validation for each present radio according to its op mode and then the
     * radio-level pass, collecting every message before deciding. Any message blocks saving and is
     * shown in one list. The validators also write view values into the maps, so those writes
     * happen even when saving is refused.
     */
    private boolean validateConfigs() {
        List<ValidMessage> validInfo = new ArrayList<>();
        if (has24g) validInfo.addAll(validateSsidConfigs(RADIO_24G, opmode24g));
        if (has5g) validInfo.addAll(validateSsidConfigs(RADIO_5G, opmode5g));
        validInfo.addAll(validateRadioConfigs());
        if (!validInfo.isEmpty()) {
            Log.e(TAG, "Validate fail (" + validInfo.size() + ")!");
            NVMUtils.showInvalidConfigs(getActivity(), validInfo);
            return false;
        }
        return true;
    }

    /**
     * Adds no messages; it copies the view state into every radio config: green mode, channel from
     * its label and HT mode from its label, plus the default country when flagCountry is set.
     */
    private List<ValidMessage> validateRadioConfigs() {
        List<ValidMessage> validInfo = new ArrayList<>();
        for (Map.Entry<WifiRadioType, WifiRadioConfig> entry : radioConfigMap.entrySet()) {
            WifiRadioType rfType = entry.getKey();
            WifiRadioConfig config = entry.getValue();
            if (config == null) break;
            TextView channel, channel_ht;

            switch (rfType) {
                case RADIO_24G:
                    channel = textview_channel_24g;
                    channel_ht = textview_channel_ht_24g;
                    break;
                case RADIO_5G:
                    channel = textview_channel_5g;
                    channel_ht = textview_channel_ht_5g;
                    break;
                default:
                    return validInfo;
            }

            config.green_mode = greenMode;
            String channelChooser = channel.getText().toString();

            // The Auto string is stored as channel 0. A numeric label such as "40" is stored as
            // 40, while "--" fails to parse and the catch leaves the previous channel in place.
            if (channelChooser.equals(getString(R.string.Auto))) {
                config.channel = 0;
            } else {
                try {
                    config.channel = Integer.parseInt(channelChooser);
                } catch ( Exception ee){

                }
            }
            try{
                // A label of "--" or any text that is no HT display tag converts to null, so
                // getTag throws and the catch keeps the existing ht_mode.
                config.ht_mode = convertStringChannelHT(channel_ht.getText().toString()).getTag();
            } catch ( Exception ee){

            }
            if (flagCountry) {
                config.country = country.getTag();
            }
        }
        return validInfo;
    }

    /**
     * Chooses the validator by op mode: ACCESS_POINT checks the SSID config, STA_AP checks the
     * station config, and any other mode yields a single invalid op mode message.
     */
    private List<ValidMessage> validateSsidConfigs(WifiRadioType rfType, OpMode mode) {
        List<ValidMessage> validInfo = new ArrayList<>();
        switch (mode) {
            case ACCESS_POINT:
                validInfo.addAll(validateSsidConfig(rfType, ssidConfigMap.get(rfType)));
                break;
            case STA_AP:
                validInfo.addAll(validateStaConfig(rfType, staConfigMap.get(rfType)));
                break;
            default:
                validInfo.add(new ValidMessage(getString(R.string.DataInvalidMessage)
                        , getString(R.string.data_invalid_opmode_error)));
                break;
        }
        return validInfo;
    }

    /**
     * Checks and stores the access point SSID section. It returns no messages and writes nothing
     * when the radio is disabled or the change switch is off, but records the switch state on the
     * activity first.
     */
    private List<ValidMessage> validateSsidConfig(WifiRadioType rfType, WifiConfig config) {
        List<ValidMessage> validInfo = new ArrayList<>();
        getStaRadioType();
        EditText ssid, passphrase;
        TextView security;
        ToggleButton btn_change_erp;
        if(rfType == rfType.RADIO_24G) {
            ssid = this.edittext_wifi_24g_ssid;
            passphrase = this.edittext_wifi_24g_passphrase;
            security = this.textview_wifi_24g_security;
            btn_change_erp = this.switch_wireless24g_change_erp;
        } else if (rfType == rfType.RADIO_5G) {
            ssid = edittext_wifi_5g_ssid;
            passphrase = edittext_wifi_5g_passphrase;
            security = this.textview_wifi_5g_security;
            btn_change_erp = this.switch_wireless5g_change_erp;
        } else {
            return validInfo;
        }

        if (!config.enable) {     //validation not for wireless
            return validInfo;
        }
        // The switch state is handed to the activity before the early return, so the activity sees
        // the latest value even when nothing else is written.
        Boolean isAPInterface =  btn_change_erp.isChecked();
        DeviceConnectionRepeaterActivity.setChange_ssid_ap(isAPInterface);
        if(!isAPInterface){
            return validInfo;
        }
        String ssidName = ssid.getText().toString();
        // Length is counted in Java chars: an empty name or one of 33 chars adds the length
        // message, while 1 to 32 passes.
        if (ssidName.length() < 1 || ssidName.length() > 32) {
            validInfo.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.SSID_Length_Invalid)));
        }
        Pattern PATTERN = AttributeValidator.getPattern(".*", true);
        if (!PATTERN.matcher(ssidName).matches()) {
            validInfo.add(new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), getString(R.string.SSID))));
        }

        String tmpPass = null;
        EncryptType tmpEncType = null;
        if (config.wireless_security != null) {
            // The security label is parsed back into an EncryptType; text that matches no display
            // tag adds an invalid security message and leaves tmpEncType null.
            tmpEncType = AttributeValidator.RestEnum.fromDisplayTag(getActivity(), EncryptType.class, security.getText().toString(), true);
            if (tmpEncType == null) {
                validInfo.add(new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), getString(R.string.Security))));
            }
            tmpPass = passphrase.getText().toString();
            // Passphrase rules run for WPA2_PSK only. Under 8 chars gives the length message;
            // otherwise it must be 8 to 63 chars in the 0x00-0x7F range or exactly 64 hex digits.
            // For example "abc" fails on length, 64 hex digits pass, and 64 chars containing 'g'
            // fail the pattern.
            if (tmpEncType == EncryptType.WPA2_PSK) {
                Pattern pattern = AttributeValidator.getPattern("^[\\x00-\\x7F]{8,63}$|^[0-9a-fA-F]{64}$", true);
                if (tmpPass.length() < 8) {
                    validInfo.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.Password_Length_Invalid)));
                } else if (!pattern.matcher(tmpPass).matches()) {
                    validInfo.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.Password_Invalid)));
                }
            }
        }
        // Values are written back even when messages were added above; for WPA and WPA2 PSK the
        // passphrase, a 3600 key interval and AES auth are stored together.
        config.ssid_name = ssidName;
        if (config.wireless_security != null) {
            config.wireless_security.encryption = tmpEncType == null ? null : tmpEncType.getTag();
            if (tmpEncType == EncryptType.WPA_PSK || tmpEncType == EncryptType.WPA2_PSK) {
                config.wireless_security.wpa.passphrase = tmpPass;
                config.wireless_security.key_interval = 3600;
                config.wireless_security.auth_type = AuthType.AES.getTag();
            }
        }
        return validInfo;
    }

    /**
     * Checks and stores the repeater SSID section of a station config. With the change switch off
     * it only clears change_erp_ssid.enable and returns no messages; otherwise the same SSID and
     * WPA2 passphrase rules as the access point path apply, using EncryptType3.
     */
    private List<ValidMessage> validateStaConfig(WifiRadioType rfType, StaModeConfig config) {
        List<ValidMessage> validInfo = new ArrayList<>();
        EditText ssid, passphrase;
        TextView security;
        ToggleButton change_erp_enable;
        if(rfType == rfType.RADIO_24G) {
            ssid = this.edittext_wifi_24g_ssid;
            passphrase = this.edittext_wifi_24g_passphrase;
            security = this.textview_wifi_24g_security;
            change_erp_enable = this.switch_wireless24g_change_erp;
        } else if (rfType == rfType.RADIO_5G) {
            ssid = this.edittext_wifi_5g_ssid;
            passphrase = this.edittext_wifi_5g_passphrase;
            security = this.textview_wifi_5g_security;
            change_erp_enable = this.switch_wireless5g_change_erp;
        } else {
            return validInfo;
        }

        if (!change_erp_enable.isChecked()) {
            config.change_erp_ssid.enable = false;
            return validInfo;
        }
        String ssidName = ssid.getText().toString();
        if (ssidName.length() < 1 || ssidName.length() > 32) {
            validInfo.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.SSID_Length_Invalid)));
        }
        Pattern PATTERN = AttributeValidator.getPattern(".*", true);
        if (!PATTERN.matcher(ssidName).matches()) {
            validInfo.add(new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), getString(R.string.SSID))));
        }

        EncryptType3 tmpEncType = AttributeValidator.RestEnum.fromDisplayTag(getActivity(), EncryptType3.class, security.getText().toString(), true);
        if (tmpEncType == null) {
            validInfo.add(new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), getString(R.string.Security))));
        }
        String tmpPass = passphrase.getText().toString();
        if (tmpEncType == EncryptType3.WPA2_PSK) {
            Pattern pattern = AttributeValidator.getPattern("^[\\x00-\\x7F]{8,63}$|^[0-9a-fA-F]{64}$", true);
            if (tmpPass.length() < 8) {
                validInfo.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.Password_Length_Invalid)));
            } else if (!pattern.matcher(tmpPass).matches()) {
                validInfo.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.Password_Invalid)));
            }
        }

        config.change_erp_ssid.rp_ssid_name = ssidName;
        config.change_erp_ssid.encryption = tmpEncType == null ? null : tmpEncType.getTag();
        // The passphrase is stored only for WPA2_PSK; other types keep whatever passphrase the
        // config already held.
        if (tmpEncType == EncryptType3.WPA2_PSK) {
            config.change_erp_ssid.passphrase = tmpPass;
        }

        // AES auth is set for every type except DISABLED and WEP, which includes a null type from
        // an unreadable security label.
        if (tmpEncType != EncryptType3.DISABLED && tmpEncType != EncryptType3.WEP) {
            config.change_erp_ssid.auth_type = AuthType3.AES.getTag();
        }
        return validInfo;
    }

    private void setEdited() {
        isEdited = true;
    }

    @Override
    public void onClick(View v) {
        // Every listener registered in onCreateView and initView lands here; ids not handled below
        // fall through to the empty default.
        switch (v.getId()) {
            case R.id.btn_save:
                if (validateConfigs()) {
                    doApply();
                }
                break;
            case R.id.layout_back:
                // Unsaved edits need a confirmation before leaving; the positive button runs
                // goBack and the negative one does nothing.
                if (isEdited) {
                    NVMUtils.showConfirmAlert(getActivity(), getString(R.string.Confirm),
                            getString(R.string.NoneSaveChangedMessage), true,
                            (dialog, which) -> goBack(), null);
                } else {
                    goBack();
                }
                break;

            // The arrow icons only move focus to their field, which also lets the focus-gated text
            // watchers record what is typed next.
            case R.id.wifi_5g_ssid_go:
                edittext_wifi_5g_ssid.requestFocus();
                break;
            case R.id.passphrase_5g_go:
                edittext_wifi_5g_passphrase.requestFocus();
                break;

            case R.id.wifi_24g_ssid_go:
                edittext_wifi_24g_ssid.requestFocus();
                break;
            case R.id.passphrase_24g_go:
                edittext_wifi_24g_passphrase.requestFocus();
                break;

            case R.id.operation_5g_go:
            case R.id.textview_5g_operation_mode:
                showOpmodePicker(RADIO_5G, textview_5g_operation_mode);
                break;
            case R.id.operation_24g_go:
            case R.id.textview_24g_operation_mode:
                showOpmodePicker(RADIO_24G, textview_24g_operation_mode);
                break;
            case R.id.security_5g_go:
            case R.id.textview_wifi_5g_security:
                showSecurityPicker(RADIO_5G, textview_wifi_5g_security);
                break;
            case R.id.security_24g_go:
            case R.id.textview_wifi_24g_security:
                showSecurityPicker(RADIO_24G, textview_wifi_24g_security);
                break;
            case R.id.channel_5g_go:
            case R.id.textview_channel_5g:
                // Channel and HT pickers are ignored while the radio's label shows STA_AP,
                // matching the hidden arrows set by setRadioContentGreyOut; the check reads the
                // label text, not opmode5g.
                if(textview_5g_operation_mode.getText().toString().equals(OpMode.STA_AP.getDisplayTag(getContext()))){
                    break;
                }
                // The HT used to filter channels is read back from the HT label; "--" gives null
                // and getChannelList then shows a toast and opens nothing.
                ChannelHtMode htMode5 = convertStringChannelHT(textview_channel_ht_5g.getText().toString());
                showChannelPicker(RADIO_5G, htMode5, textview_channel_5g);
                break;
            case R.id.channel_24g_go:
            case R.id.textview_channel_24g:
                if(textview_24g_operation_mode.getText().toString().equals(OpMode.STA_AP.getDisplayTag(getContext()))){
                    break;
                }
                ChannelHtMode htMode = convertStringChannelHT(textview_channel_ht_24g.getText().toString());
                showChannelPicker(RADIO_24G, htMode, textview_channel_24g);
                break;
            case R.id.channelht_5g_go:
            case R.id.textview_channel_ht_5g:
                if(textview_5g_operation_mode.getText().toString().equals(OpMode.STA_AP.getDisplayTag(getContext()))){
                    break;
                }
                showChannelHTPicker(RADIO_5G, textview_channel_ht_5g);
                break;
            case R.id.channelht_24g_go:
            case R.id.textview_channel_ht_24g:
                if(textview_24g_operation_mode.getText().toString().equals(OpMode.STA_AP.getDisplayTag(getContext()))){
                    break;
                }
                showChannelHTPicker(RADIO_24G, textview_channel_ht_24g);
                break;

            // Turns a radio's access point on or off. Only ACCESS_POINT radios accept it; without
            // a config the click is reverted by toggling back.
            case R.id.switch_wireless5g_enabel:
            case R.id.switch_wireless24g_enabel:
                {
                    LinearLayout esid_settings;
                    View divider;
                    WifiRadioType tmpRadioType;
                    OpMode opmode;
                    if (v.getId() == R.id.switch_wireless5g_enabel) {
                        esid_settings = this.linear_ssid5g_setting;
                        divider = this.divider_5g_enable;
                        tmpRadioType = RADIO_5G;
                        opmode = this.opmode5g;
                    } else {
                        esid_settings = this.linear_ssid24g_setting;
                        divider = this.divider_24g_enable;
                        tmpRadioType = RADIO_24G;
                        opmode = this.opmode24g;
                    }

                    if (opmode != OpMode.ACCESS_POINT) {
                        Toast.makeText(getActivity() , "Not support this op mode", Toast.LENGTH_LONG).show();
                        break;
                    }
                    if (!hasSsidConfig(tmpRadioType)) {
                        ((ToggleButton)v).toggle();
                        break;
                    }

                    setEdited();
                    boolean isEnable = ((ToggleButton)v).isChecked();
                    ssidConfigMap.get(tmpRadioType).enable = isEnable;
                    // A disabled radio gets an empty enable_bands string; an enabled one gets the
                    // value NVMUtils.setEnableBands builds from which radios exist.
                    ssidConfigMap.get(tmpRadioType).enable_bands = !isEnable ? "" :
                            NVMUtils.setEnableBands(has24g, has5g, false);
                    divider.setVisibility(isEnable ? View.VISIBLE : View.GONE);
                    esid_settings.setVisibility(isEnable ? View.VISIBLE : View.GONE);
                }
                break;

            // Shows or hides the second SSID block. In STA_AP mode the switch state goes to
            // change_erp_ssid.enable, and any encryption other than the DISABLED tag, including
            // WEP or null, is replaced by WPA2_PSK; in ACCESS_POINT mode only WEP is replaced by
            // WPA2_PSK. With a missing config the click is reverted.
            case R.id.switch_wireless5g_change_erp:
            case R.id.switch_wireless24g_change_erp:
                {
                    WifiRadioType tmpRadioType;
                    LinearLayout esid_settings2;
                    View divider_change_erp;
                    OpMode opmode;
                    if (v.getId() == R.id.switch_wireless5g_change_erp) {
                        esid_settings2 = this.linear_ssid5g_setting2;
                        divider_change_erp = this.divider_5g_change_erp;
                        tmpRadioType = RADIO_5G;
                        opmode = this.opmode5g;
                    } else {
                        esid_settings2 = this.linear_ssid24g_setting2;
                        divider_change_erp = this.divider_24g_change_erp;
                        tmpRadioType = RADIO_24G;
                        opmode = this.opmode24g;
                    }
                    ToggleButton toggleButton = ((ToggleButton)v);
                    boolean isEnable = toggleButton.isChecked();
                    if (opmode == OpMode.STA_AP) {
                        if (!hasStaConfig(tmpRadioType)) {
                            toggleButton.toggle();
                            break;
                        }
                        staConfigMap.get(tmpRadioType).change_erp_ssid.enable = isEnable;
                        if (!GsonRules.EncryptType3.DISABLED.getTag().equals(staConfigMap.get(tmpRadioType).change_erp_ssid.encryption)){
                            String encryptionType = GsonRules.EncryptType3.WPA2_PSK.getTag();
                            staConfigMap.get(tmpRadioType).change_erp_ssid.encryption = encryptionType;
                            updateSecurity(tmpRadioType, GsonRules.EncryptType3.WPA2_PSK);
                        }
                    } else if (opmode == OpMode.ACCESS_POINT) {
                        if (!hasSsidConfig(tmpRadioType)) {
                            toggleButton.toggle();
                            break;
                        }
                        if (ssidConfigMap.get(tmpRadioType).wireless_security.encryption.equals(GsonRules.EncryptType.WEP.getTag())) {
                            String encryptionType = GsonRules.EncryptType.WPA2_PSK.getTag();
                            ssidConfigMap.get(tmpRadioType).wireless_security.encryption = encryptionType;
                            updateSecurity(tmpRadioType, GsonRules.EncryptType.WPA2_PSK);
                        }
                    }

                    // With a null op mode neither branch runs, yet the screen is still marked
                    // edited and the block visibility follows the switch.
                    setEdited();
                    divider_change_erp.setVisibility(isEnable ? View.VISIBLE : View.GONE);
                    esid_settings2.setVisibility(isEnable ? View.VISIBLE : View.GONE);
                }
                break;

            case R.id.switch_green_mode_5g:
            case R.id.switch_green_mode_24g:
                {
                    // A toggle during a pending channel-list request is undone at once so the
                    // switch keeps matching greenMode.
                    if (channel_lock) {
                        ((ToggleButton)v).toggle();
                        Toast.makeText(getActivity(), getString(R.string.channel_loading_toast), Toast.LENGTH_SHORT).show();
                        break;
                    }

                    // The 24G switch id selects RADIO_24G and any other id reaching this case
                    // selects RADIO_5G.
                    final WifiRadioType tmpRadioType = v.getId() == R.id.switch_green_mode_24g
                            ? WifiRadioType.RADIO_24G : WifiRadioType.RADIO_5G;
                    if (!hasWifiRadioConfig(tmpRadioType)) {
                        ((ToggleButton)v).toggle();
                        break;
                    }
                    setEdited();
                    boolean isGreenMode = ((ToggleButton)v).isChecked();
                    // The previous value is kept in greenMode0. Green mode applies to every radio
                    // config and to both switches, and a new channel list is fetched for it.
                    // Because initFlag is false, a failed request restores the old value and a
                    // successful one revalidates the shown channel and HT.
                    greenMode0 = greenMode;
                    greenMode = isGreenMode;
                    syncGreenModeSwitch(isGreenMode);
                    for (Map.Entry<WifiRadioType, WifiRadioConfig> entry : radioConfigMap.entrySet()) {
                        entry.getValue().green_mode = isGreenMode;
                    }
                    requestChannelList(isGreenMode, false);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Keeps both switches showing the single greenMode value, since green mode is applied to every
     * radio config at once.
     */
    private void syncGreenModeSwitch(boolean isEnable) {
        switch_green_mode_24g.setChecked(isEnable);
        switch_green_mode_5g.setChecked(isEnable);
    }

    /**
     * Opens a security picker for the radio's current op mode: STA_AP offers supported
     * EncryptType3 values and writes change_erp_ssid.encryption, ACCESS_POINT offers supported
     * EncryptType values and writes wireless_security.encryption. The picker's value is used as an
     * index into the same filtered list it was given.
     */
    private void showSecurityPicker(WifiRadioType tmpRadioType, TextView tmpEtSecuritySelect) {
        boolean staMode = false;
        if (tmpRadioType == RADIO_24G) {
            staMode = opmode24g == OpMode.STA_AP;
        } else if (tmpRadioType == RADIO_5G) {
            staMode = opmode5g == OpMode.STA_AP;
        } else {
            return;
        }

        if (staMode) {
            if (!hasStaConfig(tmpRadioType)) return;

            final List<EncryptType3> secTagList = new ArrayList<>();
            for (EncryptType3 tag : AttributeValidator.RestEnum.getTags(EncryptType3.class, true)) {
                if(NVMUtils.isSupportSecurityType(tag, false)) {
                    secTagList.add(tag);
                }
            }
            NVMUtils.showEnumListPicker(getActivity(), secTagList, tmpEtSecuritySelect.getText().toString(), valuePicker -> {
                setEdited();
                EncryptType3 secTag = secTagList.get(((NumberPicker) valuePicker).getValue());
                staConfigMap.get(tmpRadioType).change_erp_ssid.encryption = secTag.getTag();
                updateSecurity(tmpRadioType, secTag);
            });
        } else {
            if (!hasSsidConfig(tmpRadioType)) return;

            final List<EncryptType> secTagList = new ArrayList<>();
            for (EncryptType tag : AttributeValidator.RestEnum.getTags(EncryptType.class, true)) {
                if(NVMUtils.isSupportSecurityType(tag, false)) {
                    secTagList.add(tag);
                }
            }
            NVMUtils.showEnumListPicker(getActivity(), secTagList, tmpEtSecuritySelect.getText().toString(), valuePicker -> {
                setEdited();
                EncryptType secTag = secTagList.get(((NumberPicker) valuePicker).getValue());
                ssidConfigMap.get(tmpRadioType).wireless_security.encryption = secTag.getTag();
                updateSecurity(tmpRadioType, secTag);
            });
        }
    }

    /**
     * Offers channel 0, shown as Auto, followed by the channels of the chosen HT bucket. For
     * example with list [0, 36, 40, 44] index 0 stores 0 and shows Auto, while index 2 stores 40
     * and shows "40".
     */
    private void showChannelPicker(WifiRadioType tmpRadioType, ChannelHtMode channelht, TextView tmpChannel) {
        if (channel_lock) {
            Toast.makeText(getActivity(), getString(R.string.channel_loading_toast), Toast.LENGTH_SHORT).show();
            return;
        }

        final ArrayList<Integer> channelList = getChannelList(tmpRadioType, channelht);
        // A null list means a toast was already shown for missing channel data or HT, so no picker
        // opens.
        if (channelList == null) return;

        final String AUTO = getString(R.string.Auto);
        NVMUtils.showRangePicker(getActivity(), channelList, tmpChannel.getText().toString().trim(),
                index -> (index == 0) ? AUTO : "" + channelList.get(index),
                valuePicker -> {
                    // The config is checked again when the choice is made, so a radio without a
                    // config ignores the pick.
                    if (!hasWifiRadioConfig(tmpRadioType)) return;
                    setEdited();
                    int index = ((NumberPicker) valuePicker).getValue();
                    Integer chan = channelList.get(index);
                    radioConfigMap.get(tmpRadioType).channel = chan;
                    if (chan == 0) tmpChannel.setText(AUTO);
                    else tmpChannel.setText("" + chan);
                });
    }

    /**
     * Offers only the HT modes present in the current channel list. After a pick the tag and label
     * are updated and the channel label is rechecked, so a channel missing from the new HT bucket
     * falls back to Auto.
     */
    private void showChannelHTPicker(WifiRadioType tmpRadioType, TextView target) {
        if (channel_lock) {
            Toast.makeText(getActivity(), getString(R.string.channel_loading_toast), Toast.LENGTH_SHORT).show();
            return;
        }

        final ArrayList<ChannelHtMode> channelHTs = getChannelConfig(tmpRadioType, channelHTMap);
        if (channelHTs == null || channelHTs.size() == 0) {
            Toast.makeText(getActivity(), "No channel HT available!", Toast.LENGTH_SHORT).show();
            return;
        }

        NVMUtils.showEnumListPicker(getActivity(), channelHTs, target.getText().toString().trim(),
                valuePicker -> {
                    if (!hasWifiRadioConfig(tmpRadioType)) return;
                    setEdited();
                    int index = ((NumberPicker) valuePicker).getValue();
                    ChannelHtMode channelHT = channelHTs.get(index);
                    radioConfigMap.get(tmpRadioType).ht_mode = channelHT.getTag();
                    target.setText(channelHT.getDisplayTag(getContext()));
                    //update channel
                    updateChannel(tmpRadioType, channelHT);
                });
    }

    /**
     * Builds the picker list with 0 (Auto) first. A null map gives an empty list, a radio with no
     * channel info or a null HT gives null after a toast, and the four HT modes each append their
     * own bucket.
     */
    private ArrayList<Integer> getChannelList(WifiRadioType tmpRadioType, final ChannelHtMode channelHT) {
        if (channelHTMap == null) {
            Toast.makeText(getActivity(), "No channel configs!", Toast.LENGTH_SHORT).show();
            return new ArrayList<>();
        }
        ChannelListInfo channelInfo = channelHTMap.get(tmpRadioType);
        if (channelInfo == null) {
            Toast.makeText(getActivity(), "No channel configs!", Toast.LENGTH_SHORT).show();
            return null;
        }

        if (channelHT == null) {
            Toast.makeText(getActivity(), "Channel HT is null!", Toast.LENGTH_SHORT).show();
            return null;
        }

        ArrayList<Integer> channels = new ArrayList<>();
        channels.add(0);

        switch (channelHT) {
            case HT20:
                channels.addAll(Arrays.asList(channelInfo.ht_20));
                break;
            case HT20_40:
                channels.addAll(Arrays.asList(channelInfo.ht_20_40));
                break;
            case HT40:
                channels.addAll(Arrays.asList(channelInfo.ht_40));
                break;
            case HT80:
                channels.addAll(Arrays.asList(channelInfo.ht_80));
                break;
        }
        return channels;
    }

    /**
     * Lists the HT modes whose channel array exists, always in the order HT20, HT20_40, HT40,
     * HT80; for example arrays for ht_20 and ht_40 give [HT20, HT40]. Null map or no entry for the
     * radio gives null.
     */
    private ArrayList<ChannelHtMode> getChannelConfig(WifiRadioType tmpRadioType, HashMap<WifiRadioType, ChannelListInfo> channelHTMap) {
        if (channelHTMap == null || channelHTMap.get(tmpRadioType) == null) {
            return null;
        }
        ChannelListInfo channelInfo = channelHTMap.get(tmpRadioType);
        boolean has20 = channelInfo.ht_20 != null;
        boolean has40 = channelInfo.ht_40 != null;
        boolean has80 = channelInfo.ht_80 != null;
        boolean has2040 = channelInfo.ht_20_40 != null;
        ArrayList<ChannelHtMode> ht_mode = new ArrayList<>();
        if (has20) {
            ht_mode.add(ChannelHtMode.HT20);
        }
        if (has2040) {
            ht_mode.add(ChannelHtMode.HT20_40);
        }
        if (has40) {
            ht_mode.add(ChannelHtMode.HT40);
        }
        if (has80) {
            ht_mode.add(ChannelHtMode.HT80);
        }
        return ht_mode;
    }

    /**
     * Lets the user pick an op mode for one radio; choosing the mode already shown does nothing.
     * Otherwise both radios' modes are recomputed, a channel list is requested if none was loaded
     * yet, and the op mode tags are written for whichever radio is now STA_AP, checking 2.4G
     * first.
     */
    private void showOpmodePicker(final WifiRadioType tmpRadioType, TextView target) {
        if(opModeConfigs.isEmpty())return;
        final String beforemode = target.getText().toString();

        NVMUtils.showEnumListPicker(getActivity(), opModeConfigs, beforemode,
                valuePicker -> {
                    int index = ((NumberPicker) valuePicker).getValue();
                    OpMode op = opModeConfigs.get(index);
                    if (op.getDisplayTag(getContext()).equals(beforemode)) {
                        return;
                    }
                    Log.d(TAG, "set op mode: " + op.getTag());
                    setEdited();
                    if(displayOpmode(tmpRadioType, op)){
                        if (channelHTMap.isEmpty()) {
                            requestChannelList(greenMode, true);
                        }
                        if (opmode24g == OpMode.STA_AP) {
                            setOpModeValueWithSTA_AP(RADIO_24G);
                        } else if (opmode5g == OpMode.STA_AP) {
                            setOpModeValueWithSTA_AP(RADIO_5G);
                        }
                    }
                });
    }

    /**
     * Applies the mode pair and redraws the SSID section and channel grey-out of each present
     * radio; it always reports true.
     */
    private boolean displayOpmode(WifiRadioType tmpRadioType, OpMode op) {
        switchOpMode(tmpRadioType, op);

        if (has24g) {
            updateSSIDConfigData(RADIO_24G);
            setRadioContentGreyOut(RADIO_24G);
        }
        if (has5g) {
            updateSSIDConfigData(RADIO_5G);
            setRadioContentGreyOut(RADIO_5G);
        }
        Log.d(TAG, "show op mode: " + (op != null ? op.getTag() : "null"));
        return true;
    }

    /**
     * In STA_AP mode the channel and HT texts turn grey and their arrows are hidden; the texts
     * still receive clicks, which onClick ignores by checking the op mode label.
     */
    private void setRadioContentGreyOut(WifiRadioType rfType) {
        boolean staMode = false;
        TextView tmpChannel, tmpChannel_ht;
        View tmpChannelGo, tmpChannelHT;
        if (rfType == RADIO_24G) {
            staMode = opmode24g == OpMode.STA_AP;
            tmpChannel = textview_channel_24g;
            tmpChannel_ht = textview_channel_ht_24g;
            tmpChannelGo = channel_24g_go;
            tmpChannelHT = channelht_24g_go;
        } else if (rfType == RADIO_5G) {
            staMode = opmode5g == OpMode.STA_AP;
            tmpChannel = textview_channel_5g;
            tmpChannel_ht = textview_channel_ht_5g;
            tmpChannelGo = channel_5g_go;
            tmpChannelHT = channelht_5g_go;
        } else {
            return;
        }
        int colorId = staMode ? R.color.text_color_grey : R.color.textColorSecondary;
        int color = getResources().getColor(colorId);
        tmpChannel.setTextColor(color);
        tmpChannel_ht.setTextColor(color);
        tmpChannelGo.setVisibility(staMode ? View.GONE : View.VISIBLE);
        tmpChannelHT.setVisibility(staMode ? View.GONE : View.VISIBLE);
    }

    /**
     * Sets the given radio to op and the other to the opposite mode, or to null when op is
     * unsupported or the other radio is absent. Example: RADIO_24G with ACCESS_POINT, hasAp and
     * has5g true gives 24G ACCESS_POINT and 5G STA_AP; with hasAp false the 5G mode becomes null.
     */
    private void switchOpMode(final WifiRadioType tmpRadioType, OpMode op) {
        boolean hasOp;
        OpMode notIdx;
        if (op == OpMode.ACCESS_POINT) {
            notIdx = OpMode.STA_AP;
            hasOp = hasAp;
        } else {
            notIdx = OpMode.ACCESS_POINT;
            hasOp = hasStaAp;
        }
        if (tmpRadioType == RADIO_24G) {
            opmode24g = op;
            opmode5g = !hasOp || !has5g ? null : notIdx;
        } else if (tmpRadioType == RADIO_5G) {
            opmode24g = !hasOp || !has24g ? null : notIdx;
            opmode5g = op;
        } else {
            // For a radio type that is neither 2.4G nor 5G: with both radios, 2.4G becomes
            // ACCESS_POINT and 5G STA_AP when supported; with one radio that radio becomes STA_AP
            // and the other field keeps its old value.
            if (has5g && has24g) {
                opmode24g = hasAp ? OpMode.ACCESS_POINT : null;
                opmode5g = hasStaAp ? OpMode.STA_AP : null;
            } else if (has24g) {
                opmode24g = OpMode.STA_AP;
            } else {
                opmode5g = OpMode.STA_AP;
            }
        }
    }

    /**
     * The locals keep 2.4G names but point at whichever radio's views match tmpRadioType. The SSID
     * section is filled from the config that matches the op mode; a null op mode or a missing
     * config leaves SSID and security data unset, and a missing config returns before any view
     * changes.
     */
    private void updateSSIDConfigData(final WifiRadioType tmpRadioType) {
        TextView textview_24g_config_title;
        LinearLayout linear_wifi_24g_setting, linear_wifi_24g_setting2;
        EditText edittext_wifi_24g_ssid, edittext_wifi_24g_passphrase;
        ToggleButton ic_wireless_24g_enable, ic_wireless_change_erp;
        OpMode opmode;
        LinearLayout rl_wireless_24g_enable;
        View divider_24g_enable, divider_24g_change_erp;
        if (tmpRadioType == RADIO_24G) {
            textview_24g_config_title = this.textview_24g_config_title;
            linear_wifi_24g_setting = this.linear_ssid24g_setting;
            linear_wifi_24g_setting2 = this.linear_ssid24g_setting2;
            edittext_wifi_24g_ssid = this.edittext_wifi_24g_ssid;
            edittext_wifi_24g_passphrase = this.edittext_wifi_24g_passphrase;
            ic_wireless_24g_enable = this.switch_wireless24g_enabel;
            opmode = this.opmode24g;
            rl_wireless_24g_enable = this.layout_wireless24g_enabel;
            ic_wireless_change_erp = this.switch_wireless24g_change_erp;
            divider_24g_enable = this.divider_24g_enable;
            divider_24g_change_erp = this.divider_24g_change_erp;
        } else if (tmpRadioType == RADIO_5G) {
            textview_24g_config_title = this.textview_5g_config_title;
            linear_wifi_24g_setting = this.linear_ssid5g_setting;
            linear_wifi_24g_setting2 = this.linear_ssid5g_setting2;
            edittext_wifi_24g_ssid = this.edittext_wifi_5g_ssid;
            edittext_wifi_24g_passphrase = this.edittext_wifi_5g_passphrase;
            ic_wireless_24g_enable = this.switch_wireless5g_enabel;
            opmode = this.opmode5g;
            rl_wireless_24g_enable = this.layout_wireless5g_enabel;
            ic_wireless_change_erp = this.switch_wireless5g_change_erp;
            divider_24g_enable = this.divider_5g_enable;
            divider_24g_change_erp = this.divider_5g_change_erp;
        } else {
            return;
        }

        WifiConfig wifiConfig;
        StaModeConfig staModeConfig;
        String ssidName = null, passphrase = null;
        EncryptType3 tmpEncType = null;
        EncryptType optEncType = null;
        Boolean optChange_erp = null;
        Boolean enableWireless = null;

        if (opmode != null)
        {
            // Shadows the field: every mode other than NormalMode counts as wizard here and takes
            // SSID, encryption and passphrase from the activity's STA_AP values.
            boolean isWizardMode = this.isWizardMode != StatusMode.NormalMode;
            switch (opmode) {
                case ACCESS_POINT: {
                    if (!hasSsidConfig(tmpRadioType)) return;
                    wifiConfig = ssidConfigMap.get(tmpRadioType);
                    // A null encryption from the activity falls back to the DISABLED tag.
                    String tmpEncryptType = isWizardMode ? DeviceConnectionRepeaterActivity.getSTA_AP_EncryptType() == null ? EncryptType.DISABLED.getTag()
                            : DeviceConnectionRepeaterActivity.getSTA_AP_EncryptType().getTag() : wifiConfig.wireless_security.encryption;
                    if(!isWizardMode){
                        if (wifiConfig.wireless_security.wpa != null) {
                            passphrase = wifiConfig.wireless_security.wpa.passphrase;
                        }
                    } else {
                        if (DeviceConnectionRepeaterActivity.getSTA_AP_PskConfig() != null) {
                            passphrase = DeviceConnectionRepeaterActivity.getSTA_AP_PskConfig().passphrase;
                        }
                    }
                    ssidName = isWizardMode ? DeviceConnectionRepeaterActivity.getSTA_AP_SSID() : wifiConfig.ssid_name;
                    // WEP is shown as WPA2_PSK with an empty passphrase, so the user must enter a
                    // new one.
                    if (tmpEncryptType.equals(EncryptType.WEP.getTag())) {
                        optEncType = EncryptType.WPA2_PSK;
                        passphrase = null;
                    } else {
                        optEncType = AttributeValidator.RestEnum.fromTag(EncryptType.class, tmpEncryptType);
                    }
                    enableWireless = wifiConfig.enable;
                    // The change switch starts on only in normal mode and when the stored
                    // encryption is not WEP.
                    optChange_erp = !isWizardMode && !EncryptType.WEP.getTag().equals(wifiConfig.wireless_security.encryption);

                    linear_wifi_24g_setting.setVisibility(enableWireless ? View.VISIBLE : View.GONE);
                    rl_wireless_24g_enable.setVisibility(View.VISIBLE);
                    textview_24g_config_title.setText(String.format(getString(tmpRadioType == RADIO_5G ? R.string.repeater_5g : R.string.repeater_24g), "- " + getString(R.string.ap)));
                    break;
                }
                case STA_AP:
                    if (!hasStaConfig(tmpRadioType)) return;
                    staModeConfig = staConfigMap.get(tmpRadioType);
                    String tmpEncryptType = isWizardMode ? DeviceConnectionRepeaterActivity.getSTA_AP_EncryptType() == null ? EncryptType3.DISABLED.getTag()
                            : DeviceConnectionRepeaterActivity.getSTA_AP_EncryptType().getTag() : staModeConfig.change_erp_ssid.encryption;
                    if(!isWizardMode){
                        if (staModeConfig.change_erp_ssid != null) {
                            passphrase = staModeConfig.change_erp_ssid.passphrase;
                        }
                    } else {
                        if (DeviceConnectionRepeaterActivity.getSTA_AP_PskConfig() != null) {
                            passphrase = DeviceConnectionRepeaterActivity.getSTA_AP_PskConfig().passphrase;
                        }
                    }
                    ssidName = isWizardMode ? DeviceConnectionRepeaterActivity.getSTA_AP_SSID() : staModeConfig.change_erp_ssid.rp_ssid_name;
                    if (tmpEncryptType.equals(EncryptType3.WEP.getTag())) {
                        tmpEncType = EncryptType3.WPA2_PSK;
                        passphrase = null;
                    } else {
                        tmpEncType = AttributeValidator.RestEnum.fromTag(EncryptType3.class, tmpEncryptType);
                    }
                    // The change switch is off in wizard mode, when change_erp_ssid is missing or
                    // when the stored encryption is WEP; otherwise it follows the stored enable,
                    // with null read as false. The result is written back into the config so
                    // validation and the view agree.
                    optChange_erp = isWizardMode || staModeConfig.change_erp_ssid == null || EncryptType3.WEP.getTag().equals(staModeConfig.change_erp_ssid.encryption) ? false
                            : staModeConfig.change_erp_ssid.enable == null ? false : staModeConfig.change_erp_ssid.enable;
                    staModeConfig.change_erp_ssid.enable = optChange_erp;
                    linear_wifi_24g_setting.setVisibility(View.VISIBLE);
                    rl_wireless_24g_enable.setVisibility(View.GONE);

                    textview_24g_config_title.setText(String.format(getString(tmpRadioType == RADIO_5G ? R.string.repeater_5g : R.string.repeater_24g), "- " + getString(R.string.Repeater)));
                    break;
            }
        }

        // These setText calls do not reach the maps because the watchers only act on focused
        // fields.
        edittext_wifi_24g_ssid.setText(ssidName == null ? "--" : ssidName);
        edittext_wifi_24g_passphrase.setText(passphrase == null ? "" : passphrase);
        // Only one of the two encryption types is set per call: optEncType in ACCESS_POINT mode,
        // tmpEncType in STA_AP mode.
        if (optEncType != null) {
            updateSecurity(tmpRadioType, optEncType);
        }
       if (tmpEncType != null) {
            updateSecurity(tmpRadioType, tmpEncType);
        }
        // The enable switch is only updated in ACCESS_POINT mode; STA_AP hides its row instead.
        if(enableWireless != null) {
            ic_wireless_24g_enable.setChecked(enableWireless);
            divider_24g_enable.setVisibility(enableWireless ? View.VISIBLE : View.GONE);
        }
        if(optChange_erp != null){
            ic_wireless_change_erp.setChecked(optChange_erp);
            linear_wifi_24g_setting2.setVisibility(optChange_erp ? View.VISIBLE : View.GONE);
            divider_24g_change_erp.setVisibility(optChange_erp ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Without a resolved country no request is made. getChannelList reports whether it accepted
     * the request; an accepted one raises devTaskCount, sets channel_lock and shows loading, and
     * each callback undoes those. initFlag false means the request came from a green mode toggle,
     * so its result revalidates the shown HT and channel and its failure restores the previous
     * green mode.
     */
    private void requestChannelList(final boolean greenOn, final boolean initFlag) {
        if (country == null) {
            return;
        }
        HttpConnector connector = HttpConnector.getInstance(DeviceConnectionRepeaterActivity.getDeviceMac());
        Log.d(TAG, "request channel list..." + "(" + country.getTag()
                + (greenOn ? ", green" : "") + ")");
        if (connector.getChannelList(country.getTag(), greenOn, handler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object result) {
                devTaskCount--;
                channel_lock = false;
                // The result is cast to a map of channel lists per radio; the previous list is
                // replaced entirely.
                Map<WifiRadioType, ChannelListInfo> chanList = (Map<WifiRadioType, ChannelListInfo>) result;
                //update channel HT
                channelHTMap.clear();
                channelHTMap.putAll(chanList);
                if (channelHTMap0.isEmpty()) {
                    for (Map.Entry<WifiRadioType, ChannelListInfo> entry : channelHTMap.entrySet()) {
                        channelHTMap0.put(entry.getKey(), new ChannelListInfo(entry.getValue()));
                    }
                }

                if (!initFlag) {
                    // Every radio type is revalidated; types other than 2.4G and 5G, and radios
                    // missing from the new list, return early in updateChannelHT.
                    for (WifiRadioType radioType : WifiRadioType.values()) {
                        updateChannelHT(radioType);
                    }
                }
                showLoading(false);
            }

            @Override
            public void onError(Exception e) {
                devTaskCount--;
                if (!initFlag) {
                    greenMode = greenMode0;
                    syncGreenModeSwitch(greenMode0);
                }
                channel_lock = false;
                showLoading(false);
            }

            private void showChannelListError() {
                Toast.makeText(getActivity(), "Get channel list error!", Toast.LENGTH_SHORT).show();
            }
        })) {
            devTaskCount++;
            channel_lock = true;
            showLoading(true);
        } else {
            showLoading(false);
        }
    }

    private void showChannelListFailed() {
        Toast.makeText(getActivity(), "Get channel list failed!", Toast.LENGTH_SHORT).show();
    }

    /**
     * After a new channel list, keeps the shown HT if the list still supports it, else replaces it
     * with the first available of HT20_40, HT40, HT80; when none of those exist it returns without
     * changes. Example: label HT80 and a list with only ht_20_40 and ht_40 changes the label to
     * HT20_40 and rechecks the channel against ht_20_40.
     */
    private void updateChannelHT(WifiRadioType tmpRadioType) {
        TextView textview_channel_ht_24g;
        if (tmpRadioType == RADIO_24G) {
            textview_channel_ht_24g = this.textview_channel_ht_24g;
        } else if (tmpRadioType == RADIO_5G) {
            textview_channel_ht_24g = this.textview_channel_ht_5g;
        } else {
            return;
        }
        if (channelHTMap == null || channelHTMap.get(tmpRadioType) == null) {
            return;
        }
        ChannelHtMode ht = ChannelHtMode.HT20;
        if (channelHTMap.get(tmpRadioType).ht_20_40 != null) {
            ht = ChannelHtMode.HT20_40;
        } else if (channelHTMap.get(tmpRadioType).ht_40 != null) {
            ht = ChannelHtMode.HT40;
        } else if (channelHTMap.get(tmpRadioType).ht_80 != null) {
            ht = ChannelHtMode.HT80;
        } else {
            return;
        }
        ChannelHtMode tmpHT = convertStringChannelHT(textview_channel_ht_24g.getText().toString());
        boolean contain = containsChannelHT(tmpRadioType, tmpHT, channelHTMap);
        if (!contain) {
            textview_channel_ht_24g.setText(ht.getDisplayTag(getContext()));
        } else {
            ht = tmpHT;
        }
        updateChannel(tmpRadioType, ht);
    }

    /**
     * Rechecks the shown channel against the channel array of the given HT; a null HT or an absent
     * array resets the label to Auto, and a radio missing from the list returns without change.
     */
    private void updateChannel(WifiRadioType tmpRadioType, ChannelHtMode ht) {
        TextView textview_channel_24g;
        if (tmpRadioType == RADIO_24G) {
            textview_channel_24g = this.textview_channel_24g;
        } else if (tmpRadioType == RADIO_5G) {
            textview_channel_24g = this.textview_channel_5g;
        } else {
            return;
        }
        Integer[] chanList = null;
        if (ht != null) {
            if (channelHTMap.get(tmpRadioType) == null) return;
            switch (ht) {
                case HT20:
                    chanList = channelHTMap.get(tmpRadioType).ht_20;
                    break;
                case HT20_40:
                    chanList = channelHTMap.get(tmpRadioType).ht_20_40;
                    break;
                case HT40:
                    chanList = channelHTMap.get(tmpRadioType).ht_40;
                    break;
                case HT80:
                    chanList = channelHTMap.get(tmpRadioType).ht_80;
                    break;
            }
        }
        String trueChannel = checkChannel(chanList, textview_channel_24g.getText().toString());
        textview_channel_24g.setText(trueChannel);
    }

    /**
     * Keeps the label only when it equals one of the channels as text; Auto, "--" and any channel
     * not in the list become Auto. For example "40" with [36, 40] stays, while "52" becomes Auto.
     */
    private String checkChannel(Integer[] chanList, String strChannel) {
        String AUTO = getString(R.string.Auto);
        if (chanList == null) return AUTO;
        for (Integer chan : chanList) {
            if (strChannel.equals(chan.toString())) return strChannel;
        }
        return AUTO;
    }

    /**
     * Maps an HT label back to its mode by comparing display tags; "--", empty or unknown text
     * gives null.
     */
    private ChannelHtMode convertStringChannelHT(String ht) {
        if (ht == null || ht.isEmpty()) {
            return null;
        }
        for (ChannelHtMode mode : ChannelHtMode.values()) {
            if (mode.getDisplayTag(getContext()).equals(ht)) {
                return mode;
            }
        }
        return null;
    }

    /**
     * The caller must have checked that channelHTMap holds an entry for the radio; a null HT
     * counts as not contained.
     */
    private boolean containsChannelHT(WifiRadioType tmpRadioType, ChannelHtMode ht, HashMap<WifiRadioType, ChannelListInfo> channelHTMap) {
        if (ht == null) {
            return false;
        }
        switch (ht) {
            case HT20:
                return channelHTMap.get(tmpRadioType).ht_20 != null;
            case HT20_40:
                return channelHTMap.get(tmpRadioType).ht_20_40 != null;
            case HT40:
                return channelHTMap.get(tmpRadioType).ht_40 != null;
            case HT80:
                return channelHTMap.get(tmpRadioType).ht_80 != null;
        }
        return false;
    }

    /**
     * The overlay stays visible while any request is pending even when asked to hide: with two
     * requests in flight, the first result calls this with false but devTaskCount is still 1, so
     * it remains shown until the second finishes.
     */
    public void showLoading(boolean on) {
        boolean show = on || devTaskCount != 0;
        if (layout_progress == null) {
            boolean showPost = show;
            handler.post(() -> {
                layout_progress.setVisibility(showPost ? View.VISIBLE : View.GONE);
            });
        } else {
            layout_progress.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

}
