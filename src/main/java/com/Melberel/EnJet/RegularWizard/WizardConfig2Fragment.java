/*
 * Runs one page of a setup wizard that configures a single Wi-Fi radio. The user picks an
 * operating mode, and the page shows the access-point, WDS-link or station fields for that mode.
 * Text watchers copy what the user types into a per-mode SimpleConfig draft obtained from the host
 * activity, so switching modes brings back earlier entries. On Next, saveConfigSetting validates
 * the visible fields through checkValue, builds WifiConfig, StaModeConfig and WdsLinkConfig
 * objects and hands them to the activity. It then records the mode and opens the next radio's page
 * or the confirmation page. State shared across pages (per-radio modes, WDS enable flag, channel
 * HT map) lives in the host activity.
 */
package com.Melberel.EnJet.RegularWizard;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import android.widget.ToggleButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.Adapter.WizardWdsLinkMacAdapter;
import com.Melberel.EnJet.ExtenderWizard.BaseWizardFragment;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import connect.gson.StaModeConfig;
import connect.gson.WdsLinkConfig;
import connect.gson.WifiConfig;
import connect.gson.WifiSecurityConfig;
import connect.gson.metadata.GsonRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class WizardConfig2Fragment extends BaseWizardFragment<DeviceWizardActivity> {
    private static final String TAG = "Config2Fragment";
    private static final boolean DEBUG = false;
    /**
     * Bundle key that carries the radio type from newInstance to onCreate.
     */
    private static final String ARG_RADIO = "paramRadio";
    private Button btn_next, btn_back;
    /**
     * Each field group (AP, WDS link, station) has its own error banner, chosen by showError from
     * the current mode.
     */
    private RelativeLayout layout_cancel, layout_error_ap, layout_same_as_24g, layout_error_wds_link, layout_error_sta;
    private LinearLayout layout_ap, layout_wds_link, layout_wds_link_passphrase, layout_station;
    private TextView tv_config_page_detail, tv_wifi_radio_title, textview_opmode, tv_advance, tv_error_message_wds_link, tv_error_message_ap, tv_error_message_sta, tv_wds_link_security, textview_scan;
    private EditText et_wifi_name_ap, et_pwd_ap, et_wds_link_passphrase, et_ssid_sta, et_passphrase_sta;
    private ToggleButton switch_wds_enable;
    private RecyclerView recyclerview;
    private ImageView image_add;
    private View divider, divider_wds_support;
    private WizardWdsLinkMacAdapter mAdapter;
    /**
     * Stays null if the fragment was built without arguments; getRadioTitle then returns null.
     */
    private GsonRules.WifiRadioType currentType = null;
    /**
     * Mode whose fields are on screen. The text watchers, checkValue, showError and
     * saveConfigSetting all branch on it, so it must be updated before any of them run.
     */
    private GsonRules.OpMode currentOpMode = null;
    /**
     * The initial instance is replaced in onCreate by the activity's draft for this radio. Edits
     * made through this reference land in whatever object getWizardTempConfig returned.
     */
    private SimpleConfig config = new SimpleConfig();
    private RelativeLayout rl_wds_support;

    /**
     * Stores the radio type as a Serializable argument, so it is restored from the arguments
     * bundle when the system recreates the fragment.
     */
    static public WizardConfig2Fragment newInstance(GsonRules.WifiRadioType type) {
        WizardConfig2Fragment fragment = new WizardConfig2Fragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_RADIO, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            currentType = (GsonRules.WifiRadioType) getArguments().getSerializable(ARG_RADIO);
            // One draft per radio type, so each radio page keeps its own typed values.
            config = getRootActivity().getWizardTempConfig(currentType);
            // Falls back to ACCESS_POINT when there is no draft or the draft has no remembered
            // mode.
            currentOpMode = (config == null || config.tempOpMode == null) ? GsonRules.OpMode.ACCESS_POINT : config.tempOpMode;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: findViews fills the fields that setListeners and initView use. initView
        // ends with switchOpmode, which loads the draft into the fields.
        View view = inflater.inflate(R.layout.fragment_wizard_config2, container, false);
        findViews(view);
        setListeners();
        initView();
        return view;
    }

    private void findViews(View view) {
        btn_next = view.findViewById(R.id.btn_next);
        btn_back = view.findViewById(R.id.btn_back);
        layout_cancel = view.findViewById(R.id.layout_cancel);
        layout_ap = view.findViewById(R.id.layout_ap);
        layout_wds_link = view.findViewById(R.id.layout_wds_link);
        layout_station = view.findViewById(R.id.layout_station);
        tv_config_page_detail = view.findViewById(R.id.tv_config_page_detail);
        tv_wifi_radio_title = view.findViewById(R.id.tv_wifi_radio);
        textview_opmode = view.findViewById(R.id.textview_opmode);
        tv_advance = view.findViewById(R.id.tv_advance);
        et_wifi_name_ap = view.findViewById(R.id.et_wifi_name_ap);
        et_pwd_ap = view.findViewById(R.id.et_pwd_ap);
        tv_error_message_ap = view.findViewById(R.id.tv_error_message_ap);
        layout_error_ap = view.findViewById(R.id.layout_error_ap);
        layout_same_as_24g = view.findViewById(R.id.layout_same_as_24g);
        layout_wds_link_passphrase = view.findViewById(R.id.layout_wds_link_passphrase);
        tv_wds_link_security = view.findViewById(R.id.textview_wds_link_security);
        et_wds_link_passphrase = view.findViewById(R.id.et_wds_link_passphrase);
        tv_error_message_wds_link = view.findViewById(R.id.tv_error_message_wds_link);
        layout_error_wds_link = view.findViewById(R.id.layout_error_wds_link);
        divider = view.findViewById(R.id.divider);
        image_add = view.findViewById(R.id.image_add);
        recyclerview = view.findViewById(R.id.recyclerview);
        // Created with no rows; setWdsLinkSettings fills it when a WDS mode is shown.
        mAdapter = new WizardWdsLinkMacAdapter(getContext(), new ArrayList<>());

        et_ssid_sta = view.findViewById(R.id.et_ssid_sta);
        et_passphrase_sta = view.findViewById(R.id.et_passphrase_sta);
        tv_error_message_sta = view.findViewById(R.id.tv_error_message_sta);
        textview_scan = view.findViewById(R.id.textview_scan);
        layout_error_sta = view.findViewById(R.id.layout_error_sta);

        rl_wds_support = view.findViewById(R.id.rl_wds_support);
        divider_wds_support = view.findViewById(R.id.divider_wds_support);
        // The WDS toggle row and its divider appear only when the activity reports WDS setting
        // support.
        rl_wds_support.setVisibility(getRootActivity().getSupportWdsSetting() ? View.VISIBLE : View.GONE);
        divider_wds_support.setVisibility(getRootActivity().getSupportWdsSetting() ? View.VISIBLE : View.GONE);
        switch_wds_enable = view.findViewById(R.id.switch_wds_enable);
    }

    private void setListeners() {
        // Forwards the toggle's new checked state to setP2pValue, which persists it in the
        // activity.
        switch_wds_enable.setOnClickListener(view -> setP2pValue(((ToggleButton) view).isChecked()));
        btn_back.setOnClickListener(view -> goBack());
        btn_next.setOnClickListener(view -> goNext());
        layout_cancel.setOnClickListener(view -> goCancel());
        image_add.setOnClickListener(view -> addMacLayout());
        textview_scan.setOnClickListener(view -> getRootActivity().gotoWifiSiteSurveyPage(currentType));
        tv_wds_link_security.setOnClickListener(view -> showWdsLinkSecurityPicker());
        textview_opmode.setOnClickListener(view -> showOpmodePicker());
        // Opens advanced settings without running saveConfigSetting. It first applies the 2.4GHz
        // HT-mode rule and records the current mode, so the advanced page sees the mode chosen
        // here.
        tv_advance.setOnClickListener(view -> {
            checkChannelHTMode();
            getRootActivity().setOpMode(currentType, currentOpMode);
            // Example: in WDS_AP with the adapter reporting WDS enabled, this passes true; in any
            // other mode it passes false whatever the adapter holds.
            boolean isWdsEnable = currentOpMode == GsonRules.OpMode.WDS_AP ? mAdapter.isWdsSettingEnable() : false;
            getRootActivity().gotoNextFragment(WizardAdvanceFragment.newInstance(isWdsEnable));
        });
        et_wifi_name_ap.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only typing in the focused field updates the draft. Programmatic setText calls,
                // such as the ones in switchOpmode, hit unfocused fields and are ignored, so
                // loading one mode's values cannot overwrite another mode's draft.
                if (!et_wifi_name_ap.isFocused()) return;
                // The AP fields are visible only in ACCESS_POINT and WDS_AP, so every other mode
                // writes to the WDS AP slot.
                if (currentOpMode == GsonRules.OpMode.ACCESS_POINT) {
                    if (config.apConfig == null) config.apConfig = new SimpleConfig.ConfigData();
                    config.apConfig.ssid = et_wifi_name_ap.getText().toString();
                } else {
                    if (config.wdsApConfig == null) config.wdsApConfig = new SimpleConfig.ConfigData();
                    config.wdsApConfig.ssid = et_wifi_name_ap.getText().toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        et_pwd_ap.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!et_pwd_ap.isFocused()) return;
                if (currentOpMode == GsonRules.OpMode.ACCESS_POINT) {
                    if (config.apConfig == null) config.apConfig = new SimpleConfig.ConfigData();
                    config.apConfig.password = et_pwd_ap.getText().toString();
                } else {
                    if (config.wdsApConfig == null) config.wdsApConfig = new SimpleConfig.ConfigData();
                    config.wdsApConfig.password = et_pwd_ap.getText().toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        et_ssid_sta.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!et_ssid_sta.isFocused()) return;
                // The station fields serve four modes. STA and WDS_STA have their own slots, and
                // the else branch stores both STA_AP and P2P_STA_AP in one shared slot.
                if (currentOpMode == GsonRules.OpMode.STA) {
                    if (config.staConfig == null) config.staConfig = new SimpleConfig.ConfigData();
                    config.staConfig.ssid = et_ssid_sta.getText().toString();
                } else if (currentOpMode == GsonRules.OpMode.WDS_STA) {
                    if (config.wdsStaConfig == null) config.wdsStaConfig = new SimpleConfig.ConfigData();
                    config.wdsStaConfig.ssid = et_ssid_sta.getText().toString();
                } else {
                    if (config.staApConfig == null) config.staApConfig = new SimpleConfig.ConfigData();
                    config.staApConfig.ssid = et_ssid_sta.getText().toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        et_passphrase_sta.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!et_passphrase_sta.isFocused()) return;
                if (currentOpMode == GsonRules.OpMode.STA) {
                    if (config.staConfig == null) config.staConfig = new SimpleConfig.ConfigData();
                    config.staConfig.password = et_passphrase_sta.getText().toString();
                } else if (currentOpMode == GsonRules.OpMode.WDS_STA) {
                    if (config.wdsStaConfig == null) config.wdsStaConfig = new SimpleConfig.ConfigData();
                    config.wdsStaConfig.password = et_passphrase_sta.getText().toString();
                } else {
                    if (config.staApConfig == null) config.staApConfig = new SimpleConfig.ConfigData();
                    config.staApConfig.password = et_passphrase_sta.getText().toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        et_wds_link_passphrase.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!et_wds_link_passphrase.isFocused()) return;
                // The WDS link passphrase belongs to the bridge slot in WDS_BRIDGE and to the WDS
                // AP slot otherwise. The nested link data is created on first use.
                if (currentOpMode == GsonRules.OpMode.WDS_BRIDGE) {
                    if (config.wdsBridgeConfig == null) config.wdsBridgeConfig = new SimpleConfig.ConfigData();
                    if (config.wdsBridgeConfig.wdsLinkConfig == null) config.wdsBridgeConfig.wdsLinkConfig = new SimpleConfig.WdsLinkConfigData();
                    config.wdsBridgeConfig.wdsLinkConfig.passphrase = et_wds_link_passphrase.getText().toString();
                } else {
                    if (config.wdsApConfig == null) config.wdsApConfig = new SimpleConfig.ConfigData();
                    if (config.wdsApConfig.wdsLinkConfig == null) config.wdsApConfig.wdsLinkConfig = new SimpleConfig.WdsLinkConfigData();
                    config.wdsApConfig.wdsLinkConfig.passphrase = et_wds_link_passphrase.getText().toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The adapter reports row edits and whether its row limit has been reached.
        mAdapter.setOnItemClickListener(new WizardWdsLinkMacAdapter.OnItemClickListener() {
            @Override
            public void onItemChanged(String mac, int position) {
                // Pushes the edited MAC into the current mode's draft list at the same row
                // position.
                addWdsLinkData(mac, position);
            }

            @Override
            public void onGreyOutButton(boolean MORE) {
                // When the limit is reached the add icon is dimmed to half opacity and disabled;
                // otherwise it is restored.
                image_add.setAlpha(MORE ? 0.5f : 1.0f);
                image_add.setEnabled(!MORE);
            }
        });
    }

    private void initView() {
        // A null next radio means this is the last radio page, and only that page offers the
        // Advanced Settings link.
        GsonRules.WifiRadioType nextType = getRootActivity().getNextRadioOfConfigPage(currentType);
        boolean checkLastPage = nextType == null ? true : false;
        tv_advance.setVisibility(checkLastPage ? View.VISIBLE : View.GONE);
        // Html.fromHtml wraps the label in an underline so it reads as a link.
        if(checkLastPage) tv_advance.setText(Html.fromHtml("<u>" + getActivity().getString(R.string.Advanced_Settings) + "</u>"));
        tv_config_page_detail.setText(getRootActivity().getCurrentPage(currentType));
        tv_wifi_radio_title.setText(getRadioTitle());
        textview_scan.setText(Html.fromHtml("<u>" + getActivity().getString(R.string.Scan) + "</u>"));
        // The toggle starts from the WDS enable flag held by the activity, so it matches across
        // radio pages.
        switch_wds_enable.setChecked(getRootActivity().getWdsEnable());
        recyclerview.setAdapter(mAdapter);
        recyclerview.setLayoutManager(new LinearLayoutManager(getContext()));
        // Shows the layout for the restored mode and fills its fields from the draft.
        switchOpmode(currentOpMode);
    }

    private void addMacLayout() {
        // Appends a blank row. Its MAC reaches the draft only when the adapter later calls
        // onItemChanged.
        mAdapter.addData("");
    }

    /**
     * Replaces the entry at position when the index is in range, otherwise appends. Example: with
     * two stored MACs, position 1 overwrites the second, while position 3 or -1 adds a third.
     */
    private void addWdsLinkData(String mac, int position) {
        if (currentOpMode == GsonRules.OpMode.WDS_BRIDGE) {
            if (config.wdsBridgeConfig == null) config.wdsBridgeConfig = new SimpleConfig.ConfigData();
            if (config.wdsBridgeConfig.wdsLinkConfig == null) config.wdsBridgeConfig.wdsLinkConfig = new SimpleConfig.WdsLinkConfigData();
            if (position > -1 && config.wdsBridgeConfig.wdsLinkConfig.mac.size() > position) {
                config.wdsBridgeConfig.wdsLinkConfig.mac.set(position, mac);
            } else {
                config.wdsBridgeConfig.wdsLinkConfig.mac.add(mac);
            }
        } else {
            if (config.wdsApConfig == null) config.wdsApConfig = new SimpleConfig.ConfigData();
            if (config.wdsApConfig.wdsLinkConfig == null) config.wdsApConfig.wdsLinkConfig = new SimpleConfig.WdsLinkConfigData();
            if (position > -1 && config.wdsApConfig.wdsLinkConfig.mac.size() > position) {
                config.wdsApConfig.wdsLinkConfig.mac.set(position, mac);
            } else {
                config.wdsApConfig.wdsLinkConfig.mac.add(mac);
            }
        }
    }

    /**
     * Fills the station SSID from the intent's "name" extra and clears the passphrase. It then
     * focuses the SSID field and puts the cursor at the end of the text.
     */
    public void setStationModeData(Intent data) {
        if (data == null) return;
        String ssid = data.getStringExtra("name");
        et_ssid_sta.setText(ssid);
        et_passphrase_sta.setText("");
        et_ssid_sta.requestFocus();
        et_ssid_sta.setSelection(ssid.length());
    }

    /**
     * Maps the radio type to its page title; returns null for an unset or unlisted type.
     */
    private String getRadioTitle() {
        if (currentType == null) return null;
        switch (currentType) {
            case RADIO_24G:
                return getString(R.string.tab_device_config_wireless_24ghz);
            case RADIO_5G:
                return getString(R.string.tab_device_config_wireless_5ghz);
            case RADIO_5G2:
                return getString(R.string.tab_device_config_wireless_5_2ghz);
            default:
                return null;
        }
    }

    /**
     * Builds the list of modes to offer. When the label shows Access Point, it counts
     * activity-held radio modes that are not ACCESS_POINT. If the device supports more than one
     * mode and that count is above zero, only ACCESS_POINT is offered. Example: label reads Access
     * Point, modes map {2.4G: STA, 5G: ACCESS_POINT}, two supported modes gives a count of 1, so
     * the picker lists just ACCESS_POINT.
     */
    private void showOpmodePicker() {
        final List<GsonRules.OpMode> curOpmodeList = new ArrayList<>();
        int stationCount = 0;
        if (GsonRules.OpMode.ACCESS_POINT.getDisplayTag(getActivity()).equals(textview_opmode.getText().toString())) {
            Map<GsonRules.WifiRadioType, GsonRules.OpMode> opmodes = getRootActivity().getOpMode();
            for (GsonRules.OpMode opmode : opmodes.values()) {
                if (opmode != GsonRules.OpMode.ACCESS_POINT) stationCount++;
            }
        }
        boolean isStation = getRootActivity().getSupportOpModes().size() > 1 && stationCount > 0;
        if (getRootActivity().isOpmodeSupport(GsonRules.OpMode.ACCESS_POINT)) curOpmodeList.add(GsonRules.OpMode.ACCESS_POINT);
        if (!isStation && getRootActivity().isOpmodeSupport(GsonRules.OpMode.WDS_AP)) curOpmodeList.add(GsonRules.OpMode.WDS_AP);
        if (!isStation && getRootActivity().isOpmodeSupport(GsonRules.OpMode.WDS_STA)) curOpmodeList.add(GsonRules.OpMode.WDS_STA);
        if (!isStation && getRootActivity().isOpmodeSupport(GsonRules.OpMode.STA)) curOpmodeList.add(GsonRules.OpMode.STA);
        if (!isStation && getRootActivity().isOpmodeSupport(GsonRules.OpMode.WDS_BRIDGE)) curOpmodeList.add(GsonRules.OpMode.WDS_BRIDGE);
        if (!isStation && getRootActivity().isOpmodeSupport(GsonRules.OpMode.STA_AP)) curOpmodeList.add(GsonRules.OpMode.STA_AP);
        if (!isStation && getRootActivity().isOpmodeSupport(GsonRules.OpMode.P2P_STA_AP)) curOpmodeList.add(GsonRules.OpMode.P2P_STA_AP);
        // Nothing to choose from, so no picker is shown.
        if (curOpmodeList.isEmpty()) return;

        // The picker index is read back from curOpmodeList, so the order of the adds above is the
        // order shown to the user. The chosen mode is stored in the draft, applied to the layout
        // and recorded in the activity.
        NVMUtils.showEnumListPicker(getActivity(), curOpmodeList, textview_opmode.getText().toString(), getRootActivity().getSupportWdsSetting(), true, true, view -> {
            GsonRules.OpMode value = curOpmodeList.get(((NumberPicker) view).getValue());
            currentOpMode = value;
            config.tempOpMode = currentOpMode;
            switchOpmode(value);
            getRootActivity().setOpMode(currentType, currentOpMode);
        });
    }

    /**
     * Does nothing unless WDS settings are supported. Otherwise it syncs the toggle and stores the
     * flag in the activity.
     */
    private void setP2pValue(boolean isChecked) {
        if (!getRootActivity().getSupportWdsSetting()) return;
        switch_wds_enable.setChecked(isChecked);
        getRootActivity().saveWdsEnable(isChecked);
    }

    /**
     * Sets the layout and mode label first, then locks the WDS toggle on for P2P_STA_AP. Finally
     * it loads the mode's draft values into the shared fields.
     */
    private void switchOpmode(GsonRules.OpMode opmode) {
        setOpmodeLayout(opmode);
        textview_opmode.setText(opmode.getDisplayTag(getContext(), getRootActivity().getSupportWdsSetting(), true, false));
        if (getRootActivity().getSupportWdsSetting()) {
            boolean isP2pSta = opmode == GsonRules.OpMode.P2P_STA_AP;
            switch_wds_enable.setEnabled(!isP2pSta);
            switch_wds_enable.setAlpha(isP2pSta ? 0.5f : 1f);
            // P2P_STA_AP forces WDS on; the toggle is disabled and dimmed so the user cannot turn
            // it off.
            if (isP2pSta) setP2pValue(true);
        }
        switch (opmode) {
            case ACCESS_POINT:
                // A mode with no draft passes null, which TextView shows as empty text, so
                // leftovers from the previous mode are cleared.
                String ssid = null, passphrase = null;
                if (config.apConfig != null) {
                    ssid = config.apConfig.ssid;
                    passphrase = config.apConfig.password;
                }
                et_wifi_name_ap.setText(ssid);
                et_pwd_ap.setText(passphrase);
                break;
            case WDS_AP:
                ssid = null;
                passphrase = null;
                SimpleConfig.WdsLinkConfigData wdsLinkConfigData = null;
                if (config.wdsApConfig != null) {
                    ssid = config.wdsApConfig.ssid;
                    passphrase = config.wdsApConfig.password;
                    wdsLinkConfigData = config.wdsApConfig.wdsLinkConfig;
                }
                et_wifi_name_ap.setText(ssid);
                et_pwd_ap.setText(passphrase);
                // false selects the WDS AP variant, with a limit of four MAC rows.
                setWdsLinkSettings(false, wdsLinkConfigData);
                break;
            case WDS_BRIDGE:
                wdsLinkConfigData = null;
                if (config.wdsBridgeConfig != null) wdsLinkConfigData = config.wdsBridgeConfig.wdsLinkConfig;
                setWdsLinkSettings(true, wdsLinkConfigData);
                break;
            case STA:
                ssid = null;
                passphrase = null;
                if (config.staConfig != null) {
                    ssid = config.staConfig.ssid;
                    passphrase = config.staConfig.password;
                }
                et_ssid_sta.setText(ssid);
                et_passphrase_sta.setText(passphrase);
                break;
            case WDS_STA:
                ssid = null;
                passphrase = null;
                if (config.wdsStaConfig != null) {
                    ssid = config.wdsStaConfig.ssid;
                    passphrase = config.wdsStaConfig.password;
                }
                et_ssid_sta.setText(ssid);
                et_passphrase_sta.setText(passphrase);
                break;
            case STA_AP:
            case P2P_STA_AP:
                ssid = null;
                passphrase = null;
                if (config.staApConfig != null) {
                    ssid = config.staApConfig.ssid;
                    passphrase = config.staApConfig.password;
                }
                et_ssid_sta.setText(ssid);
                et_passphrase_sta.setText(passphrase);
                break;
        }
    }

    /**
     * The adapter row limit is 8 for a bridge and 4 for WDS AP. Security is parsed back from the
     * stored display text and falls back to None when absent or unrecognised. In that case the
     * passphrase row is hidden by updateWdsLinkSecurity.
     */
    private void setWdsLinkSettings(boolean IS_BRIDGE, SimpleConfig.WdsLinkConfigData wdsLinkConfigData) {
        GsonRules.WDSLinkSecurityType security = GsonRules.WDSLinkSecurityType.None;
        int size = IS_BRIDGE ? 8 : 4;
        if (wdsLinkConfigData == null) {
            mAdapter.setData(new ArrayList<>(), size, false);
        } else {
            // The draft stores the security as display text, as written by
            // showWdsLinkSecurityPicker, so it is matched against display tags rather than
            // protocol tags.
            security = (GsonRules.WDSLinkSecurityType) AttributeValidator.RestEnum.fromDisplayTag(getContext(), GsonRules.WDSLinkSecurityType.class, wdsLinkConfigData.security);
            if (security == null) security = GsonRules.WDSLinkSecurityType.None;
            tv_wds_link_security.setText(wdsLinkConfigData.security);
            et_wds_link_passphrase.setText(wdsLinkConfigData.passphrase);
            mAdapter.setData(wdsLinkConfigData.mac, size, false);
        }
        updateWdsLinkSecurity(security);
    }

    /**
     * Offers the WDS link security types returned by getTags and preselects the label's current
     * text. The choice is stored as display text in the bridge slot in WDS_BRIDGE, or in the WDS
     * AP slot otherwise.
     */
    private void showWdsLinkSecurityPicker() {
        List<GsonRules.WDSLinkSecurityType> tags = (List<GsonRules.WDSLinkSecurityType>) (List) AttributeValidator.RestEnum.getTags(GsonRules.WDSLinkSecurityType.class, true);
        final List<GsonRules.WDSLinkSecurityType> secLst = new ArrayList<>();
        for (GsonRules.WDSLinkSecurityType sec : tags) {
            secLst.add((sec));
        }
        NVMUtils.showEnumListPicker(getActivity(),
                secLst,
                tv_wds_link_security.getText().toString(),
                view -> {
                    GsonRules.WDSLinkSecurityType fromDisplayTag = secLst.get(((NumberPicker) view).getValue());
                    if (currentOpMode == GsonRules.OpMode.WDS_BRIDGE) {
                        if (config.wdsBridgeConfig == null) config.wdsBridgeConfig = new SimpleConfig.ConfigData();
                        if (config.wdsBridgeConfig.wdsLinkConfig == null) config.wdsBridgeConfig.wdsLinkConfig = new SimpleConfig.WdsLinkConfigData();
                        config.wdsBridgeConfig.wdsLinkConfig.security = fromDisplayTag.getDisplayTag(getContext());
                    } else {
                        if (config.wdsApConfig == null) config.wdsApConfig = new SimpleConfig.ConfigData();
                        if (config.wdsApConfig.wdsLinkConfig == null) config.wdsApConfig.wdsLinkConfig = new SimpleConfig.WdsLinkConfigData();
                        config.wdsApConfig.wdsLinkConfig.security = fromDisplayTag.getDisplayTag(getContext());
                    }
                    updateWdsLinkSecurity(fromDisplayTag);
                });
    }

    /**
     * NVMUtils.checkSecurityType decides whether the passphrase row is shown. When it is not, the
     * security label turns red.
     */
    private void updateWdsLinkSecurity(GsonRules.WDSLinkSecurityType type) {
        boolean isSecEnable = NVMUtils.checkSecurityType(type);
        tv_wds_link_security.setText(type.getDisplayTag(getContext()));
        tv_wds_link_security.setTextColor(isSecEnable ? getResources().getColor(R.color.textColorPrimary) : getResources().getColor(R.color.setting_text_red));
        layout_wds_link_passphrase.setVisibility(isSecEnable ? View.VISIBLE : View.GONE);
    }

    /**
     * Chooses which blocks are visible for the mode. WDS_AP shows the AP block directly and hides
     * the same-as-2.4GHz note without consulting setApLayout. The WDS divider is shown in WDS_AP
     * and hidden in WDS_BRIDGE.
     */
    private void setOpmodeLayout(GsonRules.OpMode opmode) {
        switch (opmode) {
            case ACCESS_POINT:
                setApLayout(View.VISIBLE);
                layout_wds_link.setVisibility(View.GONE);
                layout_station.setVisibility(View.GONE);
                break;
            case WDS_AP:
                layout_ap.setVisibility(View.VISIBLE);
                layout_same_as_24g.setVisibility(View.GONE);
                layout_wds_link.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
                layout_station.setVisibility(View.GONE);
                break;
            case STA:
            case WDS_STA:
            case STA_AP:
            case P2P_STA_AP:
                setApLayout(View.GONE);
                layout_wds_link.setVisibility(View.GONE);
                layout_station.setVisibility(View.VISIBLE);
                break;
            case WDS_BRIDGE:
                setApLayout(View.GONE);
                layout_wds_link.setVisibility(View.VISIBLE);
                divider.setVisibility(View.GONE);
                layout_station.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * On a non-2.4GHz page of a multi-radio device whose 2.4GHz radio is an access point, the AP
     * fields are replaced by the same-as-2.4GHz note. Example: radios {2.4G, 5G}, this page 5G,
     * 2.4G mode ACCESS_POINT gives AP block hidden and note shown.
     */
    private void setApLayout(int visibility) {
        if(visibility == View.VISIBLE) {
            boolean isGone = getRootActivity().getSupportRadioTypes().size() > 1
                    && getRootActivity().getOpMode() != null
                    && currentType != GsonRules.WifiRadioType.RADIO_24G
                    && getRootActivity().getOpMode().get(GsonRules.WifiRadioType.RADIO_24G) == GsonRules.OpMode.ACCESS_POINT;
            layout_ap.setVisibility(isGone ? View.GONE : View.VISIBLE);
            layout_same_as_24g.setVisibility(isGone ? View.VISIBLE : View.GONE);
        } else {
            layout_ap.setVisibility(View.GONE);
            layout_same_as_24g.setVisibility(View.GONE);
        }
    }

    /**
     * Validates the page and, on success, saves the built objects to the activity. Any failure
     * shows one message and returns false before anything is saved. Unless IS_BRIDGE is set, the
     * SSID must be 1 to 32 characters. The passphrase is optional, but if given it must be 8 to 63
     * ASCII characters or exactly 64 hex digits. Example: "abc" fails on length, and a
     * 64-character hex string passes.
     */
    private boolean checkValue(boolean IS_BRIDGE, EditText et_wifi_name, EditText et_pwd) {
        List<String> mac_list = new ArrayList<>();
        String ssid = null;
        String passphrase = null;
        boolean is_passphrase = false;
        if (!IS_BRIDGE) {
            ssid = et_wifi_name.getText().toString();
            passphrase = et_pwd.getText().toString();
            is_passphrase = !passphrase.isEmpty();
            if(ssid.length() < 1 || ssid.length() > 32) {
                showError(getString(R.string.SSID_Length_Invalid));
                return false;
            }
            String regex = ".*";
            if (!AttributeValidator.getPattern(regex, true).matcher(ssid).matches()) {
                String fieldName = getString(R.string.SSID);
                showError(String.format(getString(R.string.Is_Invalid), fieldName));
                return false;
            }
            if (is_passphrase) {
                // The alternation accepts either an 8 to 63 character ASCII passphrase or a
                // 64-digit hex key; the explicit length check above gives short input its own
                // message.
                String regex1 ="^[\\x00-\\x7F]{8,63}$|^[0-9a-fA-F]{64}$";
                if (passphrase.length() < 8) {
                    showError(getString(R.string.Password_Length_Invalid));
                    return false;
                }
                if (!AttributeValidator.getPattern(regex1, true).matcher(passphrase).matches()) {
                    showError(getString(R.string.Password_Invalid));
                    return false;
                }
            }
        }
        // Link settings are built only for WDS_AP and WDS_BRIDGE; every other mode passes null as
        // the link argument to saveConfiguration.
        WdsLinkConfig wdsLinkConfig = (currentOpMode == GsonRules.OpMode.WDS_AP || currentOpMode == GsonRules.OpMode.WDS_BRIDGE) ? new WdsLinkConfig() : null;
        if (wdsLinkConfig != null) {
            String selectedSecurity = tv_wds_link_security.getText().toString();
            // Security is recovered from the label text, so a label that matches no display tag is
            // reported as an invalid Security field.
            GsonRules.WDSLinkSecurityType fromDisplayTag = (GsonRules.WDSLinkSecurityType) AttributeValidator.RestEnum.fromDisplayTag(getContext(), GsonRules.WDSLinkSecurityType.class, selectedSecurity);
            if (fromDisplayTag == null) {
                String fieldName = getString(R.string.Security);
                showError(String.format(getString(R.string.Is_Invalid), fieldName));
                return false;
            } else {
                String wds_link_passphrase = et_wds_link_passphrase.getText().toString();
                // Only CCMP requires a passphrase. It must be at least 8 characters, have no
                // leading or trailing space, and match the same ASCII-or-hex rule as the AP
                // passphrase.
                if (fromDisplayTag == GsonRules.WDSLinkSecurityType.CCMP) {
                    String regex = "^[\\x00-\\x7F]{8,63}$|^[0-9a-fA-F]{64}$";
                    if (wds_link_passphrase.length() < 8) {
                        showError(getString(R.string.AES_Passphrase_Length_Invalid));
                        return false;
                    }
                    if (wds_link_passphrase.startsWith(" ") || wds_link_passphrase.endsWith(" ")) {
                        showError(getString(R.string.AES_Passphrase_Space_Invalid));
                        return false;
                    }
                    if (!AttributeValidator.getPattern(regex, true).matcher(wds_link_passphrase).matches()) {
                        showError(getString(R.string.AES_Passphrase_Invalid));
                        return false;
                    }
                }

                // All eight slots are read whatever the row limit. The emptiness checks call
                // isEmpty on each, so getMacOfIndex must return a non-null string for every index
                // 0 to 7.
                String macAddres1 = mAdapter.getMacOfIndex(0);
                String macAddres2 = mAdapter.getMacOfIndex(1);
                String macAddres3 = mAdapter.getMacOfIndex(2);
                String macAddres4 = mAdapter.getMacOfIndex(3);
                String macAddres5 = mAdapter.getMacOfIndex(4);
                String macAddres6 = mAdapter.getMacOfIndex(5);
                String macAddres7 = mAdapter.getMacOfIndex(6);
                String macAddres8 = mAdapter.getMacOfIndex(7);
                int count = IS_BRIDGE ? 8 : 4;
                boolean first4NodeEmpty = macAddres1.isEmpty() && macAddres2.isEmpty() && macAddres3.isEmpty() && macAddres4.isEmpty();
                boolean last4NodeEmpty = macAddres5.isEmpty() && macAddres6.isEmpty() && macAddres7.isEmpty() && macAddres8.isEmpty();
                // By operator precedence, WDS AP counts as empty when the first four slots are
                // blank, while a bridge needs all eight blank. An empty page yields a nawds array
                // of count null entries.
                if ((!IS_BRIDGE && first4NodeEmpty) || (IS_BRIDGE && first4NodeEmpty) && last4NodeEmpty) {
                    wdsLinkConfig.nawds = new WdsLinkConfig.WdsLinkNode[count];
                } else {
                    // Each non-empty MAC is format-checked and written into nawds at its own
                    // index; blank slots are skipped and return true.
                    if (!checkMacAddresRule(count, macAddres1, 0, wdsLinkConfig)) return false;
                    if (!checkMacAddresRule(count, macAddres2, 1, wdsLinkConfig)) return false;
                    if (!checkMacAddresRule(count, macAddres3, 2, wdsLinkConfig)) return false;
                    if (!checkMacAddresRule(count, macAddres4, 3, wdsLinkConfig)) return false;

                    if (IS_BRIDGE && !checkMacAddresRule(count, macAddres5, 4, wdsLinkConfig)) return false;
                    if (!checkMacAddresRule(count, macAddres6, 5, wdsLinkConfig)) return false;
                    if (!checkMacAddresRule(count, macAddres7, 6, wdsLinkConfig)) return false;
                    if (!checkMacAddresRule(count, macAddres8, 7, wdsLinkConfig)) return false;
                    StringBuilder sb = new StringBuilder();
                    List<WdsLinkConfig.WdsLinkNode> nodeList = new ArrayList<>();
                    // Keeps only nodes that carry a MAC and joins those MACs into a
                    // comma-terminated string. Example: slots "00:11:22:33:44:55", "",
                    // "00:11:22:33:44:66" give two nodes and
                    // "00:11:22:33:44:55,00:11:22:33:44:66,".
                    for (WdsLinkConfig.WdsLinkNode linkNode : wdsLinkConfig.nawds) {
                        if (linkNode != null && linkNode.dev_mac_addr != null && !linkNode.dev_mac_addr.isEmpty()) {
                            nodeList.add(linkNode);
                            sb.append(linkNode.dev_mac_addr).append(",");
                        }
                    }
                    nodeList.toArray(wdsLinkConfig.nawds);
                    // nawds is replaced by an array sized to the kept nodes, so gaps left by blank
                    // rows disappear and the order of the rows is preserved.
                    wdsLinkConfig.nawds = new WdsLinkConfig.WdsLinkNode[nodeList.size()];
                    nodeList.toArray(wdsLinkConfig.nawds);

                    // Check if duplicate MAC addresses.
                    String macAddres_final = sb.toString();
                    if (!macAddres1.isEmpty()) {
                        // split drops trailing empty strings, so more than two pieces means the
                        // MAC appears at least twice. Example: "A,B,A," split on "A" gives "",
                        // ",B,", "," (three pieces), while "A,B," gives two.
                        if (macAddres_final.split(macAddres1).length > 2) {
                            showError(String.format(getString(R.string.DuplicateMAC), macAddres1));
                            return false;
                        }
                    }
                    if (!macAddres2.isEmpty()) {
                        if (macAddres_final.split(macAddres2).length > 2) {
                            showError(String.format(getString(R.string.DuplicateMAC), macAddres2));
                            return false;
                        }
                    }
                    if (!macAddres3.isEmpty()) {
                        if (macAddres_final.split(macAddres3).length > 2) {
                            showError(String.format(getString(R.string.DuplicateMAC), macAddres3));
                            return false;
                        }
                    }
                    if (IS_BRIDGE) {
                        if (!macAddres4.isEmpty()) {
                            if (macAddres_final.split(macAddres4).length > 2) {
                                showError(String.format(getString(R.string.DuplicateMAC), macAddres4));
                                return false;
                            }
                        }
                        if (!macAddres5.isEmpty()) {
                            if (macAddres_final.split(macAddres5).length > 2) {
                                showError(String.format(getString(R.string.DuplicateMAC), macAddres5));
                                return false;
                            }
                        }
                        if (!macAddres6.isEmpty()) {
                            if (macAddres_final.split(macAddres6).length > 2) {
                                showError(String.format(getString(R.string.DuplicateMAC), macAddres6));
                                return false;
                            }
                        }
                        if (!macAddres7.isEmpty()) {
                            if (macAddres_final.split(macAddres7).length > 2) {
                                showError(String.format(getString(R.string.DuplicateMAC), macAddres7));
                                return false;
                            }
                        }
                    }
                }

                // The saved config uses the protocol tag, while the draft keeps display text.
                wdsLinkConfig.security = fromDisplayTag.getTag();
                wdsLinkConfig.passphrase = wds_link_passphrase;
            }
        }
        // A non-empty passphrase yields WPA2-PSK with AES and a 3600 key interval; an empty one
        // yields DISABLED encryption with no WPA block. The first saveConfiguration argument
        // carries a plain AP config and the second a WDS AP config.
        if (currentOpMode == GsonRules.OpMode.ACCESS_POINT || currentOpMode == GsonRules.OpMode.WDS_AP) {
            WifiConfig apConfig = new WifiConfig();
            apConfig.ssid_name = ssid;
            apConfig.enable = true;
            apConfig.wireless_security = new WifiSecurityConfig();
            apConfig.wireless_security.encryption = is_passphrase ? GsonRules.EncryptType.WPA2_PSK.getTag() : GsonRules.EncryptType.DISABLED.getTag();
            if (is_passphrase) {
                apConfig.wireless_security.wpa = new WifiSecurityConfig.PskConfig();
                apConfig.wireless_security.wpa.passphrase = passphrase;
                apConfig.wireless_security.key_interval = 3600;
                apConfig.wireless_security.auth_type = "AES";
            } else {
                apConfig.wireless_security.wpa = null;
            }
            if (currentOpMode == GsonRules.OpMode.ACCESS_POINT) getRootActivity().saveConfiguration(apConfig, null, null, wdsLinkConfig);
            else getRootActivity().saveConfiguration(null, apConfig, null, wdsLinkConfig);
        } else if (currentOpMode == GsonRules.OpMode.STA || currentOpMode == GsonRules.OpMode.WDS_STA || currentOpMode == GsonRules.OpMode.STA_AP || currentOpMode == GsonRules.OpMode.P2P_STA_AP) {
            // Station modes encode the optional passphrase the same way, with an AES auth tag, and
            // pass the config in the third argument.
            StaModeConfig staModeConfig = new StaModeConfig();
            staModeConfig.ssid_name = ssid;
            staModeConfig.encryption = is_passphrase ? GsonRules.EncryptType.WPA2_PSK.getTag() : GsonRules.EncryptType.DISABLED.getTag();
            if (is_passphrase) {
                staModeConfig.wpa = new StaModeConfig.PskSimpleConfig();
                staModeConfig.wpa.auth_type = GsonRules.AuthType3.AES.getTag();
                staModeConfig.wpa.passphrase = passphrase;
            }
            getRootActivity().saveConfiguration(null, null, staModeConfig, wdsLinkConfig);
        } else if (currentOpMode == GsonRules.OpMode.WDS_BRIDGE) {
            // A bridge has no SSID or passphrase, so only the link settings are passed.
            getRootActivity().saveConfiguration(null, null, null, wdsLinkConfig);
        }
        // Reached only when every check passed; clears any banner left by an earlier attempt.
        hideErrorLayout();
        return true;
    }

    /**
     * Accepts uppercase hex only, with colon or dash separators. Example: "00:1A:2B:3C:4D:5E"
     * passes, while "01:1A:2B:3C:4D:5E" (odd second digit) and lowercase input fail. The error
     * names the 1-based row. nawds is reallocated when its length differs from size, which drops
     * any nodes it held.
     */
    private boolean checkMacAddresRule(int size, String macAddres, int which, WdsLinkConfig wdsLinkConfig) {
        // Unicast MAC address only (least significant bit of the first octet is 0)
        String MacsPattern = "^([0-9A-F][02468ACE][:-])([0-9A-F]{2}[:-]){4}([0-9A-F]{2})$";
        if (TextUtils.isEmpty(macAddres)) return true;
        Pattern pattern = Pattern.compile(MacsPattern);
        if (!pattern.matcher(macAddres).matches()) {
            String fieldName = getString(R.string.MAC_Address) + " " + (which + 1);
            showError(String.format(getString(R.string.Format_Error), fieldName));
            return false;
        }
        if (wdsLinkConfig.nawds == null || wdsLinkConfig.nawds.length != size) wdsLinkConfig.nawds = new WdsLinkConfig.WdsLinkNode[size];
        if (wdsLinkConfig.nawds[which] == null) wdsLinkConfig.nawds[which] = new WdsLinkConfig.WdsLinkNode();
        wdsLinkConfig.nawds[which].dev_mac_addr = macAddres.toUpperCase();
        wdsLinkConfig.nawds[which].enable = true;
        return true;
    }

    /**
     * Picks the banner from the current mode. In WDS_AP, SSID and passphrase errors also go to the
     * WDS link banner, and the AP banner is hidden.
     */
    private void showError(String error_message) {
        switch (currentOpMode) {
            case ACCESS_POINT:
                layout_error_ap.setVisibility(View.VISIBLE);
                tv_error_message_ap.setText(error_message);
                break;

            case WDS_AP:
            case WDS_BRIDGE:
                layout_error_ap.setVisibility(View.GONE);
                layout_error_wds_link.setVisibility(View.VISIBLE);
                tv_error_message_wds_link.setText(error_message);
                break;
            case STA:
            case WDS_STA:
            case STA_AP:
            case P2P_STA_AP:
                layout_error_sta.setVisibility(View.VISIBLE);
                tv_error_message_sta.setText(error_message);
                break;
        }
    }

    /**
     * Hides every banner regardless of mode, so none stays visible after a mode change.
     */
    private void hideErrorLayout() {
        layout_error_wds_link.setVisibility(View.GONE);
        layout_error_ap.setVisibility(View.GONE);
        layout_error_sta.setVisibility(View.GONE);
    }

    /**
     * Stays on the page when validation fails. Otherwise it opens a new instance of this page for
     * the next radio, applying the HT-mode rule first, or the confirmation page after the last
     * radio.
     */
    @Override
    public void goNext() {
        if (!saveConfigSetting()) return;
        GsonRules.WifiRadioType nextType = getRootActivity().getNextRadioOfConfigPage(currentType);
        if (nextType != null) {
            checkChannelHTMode();
            getRootActivity().gotoNextFragment(WizardConfig2Fragment.newInstance(nextType));
        } else {
            getRootActivity().gotoNextFragment(WizardSettingConfirmFragment.newInstance());
        }
    }

    /**
     * On the 2.4GHz page in WDS_AP or WDS_BRIDGE, a changed channel set to HT20_40 is reset to the
     * activity's default HT mode. A missing map entry compares unequal, so nothing changes then.
     */
    private void checkChannelHTMode() {
        if (currentType == GsonRules.WifiRadioType.RADIO_24G && (currentOpMode == GsonRules.OpMode.WDS_AP || currentOpMode == GsonRules.OpMode.WDS_BRIDGE)) {
            DeviceWizardActivity.WizardConfig wizardConfig = getRootActivity().getWizardConfig();
            boolean is24g20_40 = wizardConfig.changedChannel && wizardConfig.channelHTMap.get(GsonRules.WifiRadioType.RADIO_24G) == GsonRules.ChannelHtMode.HT20_40;
            if (is24g20_40) wizardConfig.channelHTMap.put(GsonRules.WifiRadioType.RADIO_24G, DeviceWizardActivity.default_channelHtMode);
        }
    }

    /**
     * The mode is recorded in the activity only after its fields pass validation, so a failed Next
     * leaves the activity's stored mode unchanged.
     */
    private boolean saveConfigSetting() {
        switch (currentOpMode) {
            case ACCESS_POINT:
            case WDS_AP:
                // An AP page that mirrors the 2.4GHz settings needs no validation
                if (!(currentOpMode == GsonRules.OpMode.ACCESS_POINT && layout_same_as_24g.getVisibility() == View.VISIBLE)
                        && !checkValue(false, et_wifi_name_ap, et_pwd_ap)) return false;
                break;
            case STA:
            case WDS_STA:
            case STA_AP:
            case P2P_STA_AP:
                if (!checkValue(false, et_ssid_sta, et_passphrase_sta)) return false;
                break;
            case WDS_BRIDGE:
                // The bridge has no SSID fields, so null fields are passed and checkValue skips
                // the SSID and passphrase block.
                if (!checkValue(true, null, null)) return false;
                break;
        }
        getRootActivity().setOpMode(currentType, currentOpMode);
        return true;
    }

    /**
     * Draft of one radio page, with one slot per mode so switching modes keeps each mode's
     * entries; tempOpMode remembers the last chosen mode. All six slots start non-null, so the
     * lazy creation in the watchers matters only when a slot is null.
     */
    public static class SimpleConfig {
        GsonRules.OpMode tempOpMode = null;
        ConfigData apConfig = new ConfigData();
        ConfigData wdsApConfig = new ConfigData();
        ConfigData staConfig = new ConfigData();
        ConfigData wdsStaConfig = new ConfigData();
        ConfigData staApConfig = new ConfigData();
        ConfigData wdsBridgeConfig = new ConfigData();

        SimpleConfig() {}

        /**
         * ssid and password hold the text exactly as typed; wdsLinkConfig is filled only in the
         * WDS AP and bridge slots.
         */
        public static class ConfigData {
            String ssid = null;
            String password = null;
            String error_message = null;
            WdsLinkConfigData wdsLinkConfig = null;
        }
        /**
         * security holds display text, not a protocol tag. Positions in mac follow the adapter's
         * row positions, as kept by addWdsLinkData.
         */
        public static class WdsLinkConfigData {
            String security = null;
            String passphrase = null;
            List<String> mac = new ArrayList<>();
        }
    }
}
