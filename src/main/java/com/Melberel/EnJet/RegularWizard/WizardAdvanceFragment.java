/*
 * Builds the wizard's advanced-settings page, where each radio band gets a block with a green-mode
 * switch, a channel HT field and a transmit power field. onCreateView finds the views and wires
 * Back and Next. initView then shows the band blocks the device supports and fills each one from
 * the activity's WizardConfig and that radio's operation mode. Edits live in this fragment's
 * copies of the channel HT and power maps plus the shared greenMode flag, and goNext is where they
 * are handed to the activity. The channel HT choices come from the green-mode-on or green-mode-off
 * channel lists, so one band can offer different modes depending on the switch.
 */
package com.Melberel.EnJet.RegularWizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.Melberel.EnJet.ExtenderWizard.BaseWizardFragment;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;
import com.Melberel.EnJet.utility.NVMUtils;

import connect.gson.ChannelListInfo;
import connect.gson.metadata.GsonRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WizardAdvanceFragment extends BaseWizardFragment<DeviceWizardActivity> {
    private static final String TAG = "AdvanceFragment";
    private static final boolean DEBUG = false;
    private static final String ARG_WDS_MAC = "paramMacEnable";

    private Button btn_next;
    private Button btn_back;
    private RelativeLayout layout_cancel;
    private View layout_24g, layout_5g, layout_5g2;
    private boolean divider24g = false, divider5g = false;

    /**
     * Shared by every band: flipping any switch sets it, it selects which channel HT list
     * getChannelConfig reads, and while true the power fields show Auto and ignore taps.
     */
    boolean greenMode = false; // false: disable, true: enable
    /**
     * Inclusive bounds, with maxTxPower below, of the values the power picker offers after Auto;
     * both are read from the wizard config in initView.
     */
    int minTxPower = 0;
    int maxTxPower = 0;
    /**
     * Per-radio power level, where 0 means Auto; replaced in initView by a copy of the config's
     * map, so picker edits stay local until goNext.
     */
    Map<GsonRules.WifiRadioType, Integer> mapTxPower = new HashMap<>();
    /**
     * Per-radio channel HT mode, copied from the config the same way; setLayout reads the entry
     * for each radio it draws.
     */
    Map<GsonRules.WifiRadioType, GsonRules.ChannelHtMode> mapChannelHT = new HashMap<>();
    /**
     * Filled by setLayout so that a change on one band's switch can be pushed to the switches of
     * the other bands.
     */
    Map<GsonRules.WifiRadioType, ToggleButton> toggleButtonMap = new HashMap<>();
    private boolean isWdsApMacEnable;

    /**
     * Stores the WDS AP MAC flag in the arguments; onCreate reads it back, and it stays false when
     * there are no arguments.
     */
    public static WizardAdvanceFragment newInstance(boolean isWdsApMacEnable) {
        WizardAdvanceFragment fragment = new WizardAdvanceFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_WDS_MAC, isWdsApMacEnable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isWdsApMacEnable = getArguments().getBoolean(ARG_WDS_MAC, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard_advance, container, false);
        findViews(view);
        setListeners();
        initView();
        return view;
    }

    private void findViews(View view) {
        btn_next = view.findViewById(R.id.btn_next);
        btn_back = view.findViewById(R.id.btn_back);

        layout_24g = view.findViewById(R.id.layout_24g);
        layout_5g = view.findViewById(R.id.layout_5g);
        layout_5g2 = view.findViewById(R.id.layout_5g2);
    }

    private void setListeners() {
        btn_back.setOnClickListener(v -> goBack());
        btn_next.setOnClickListener(v -> goNext());
    }

    private void initView() {
        // The supported-radio mode decides which of the three band blocks are visible; for a
        // device with 2.4 GHz and one 5 GHz band, the 5G2 block stays GONE.
        BonjourDeviceInfo.SupportRadio enablingBandsMode = getRootActivity()
                .getSupportRadioForEnableBands(getRootActivity().getSupportRadioTypes());

        // setup layout's visibility based on the device info
        switch (enablingBandsMode) {
            case support_2_4g:
                layout_24g.setVisibility(View.VISIBLE);
                layout_5g.setVisibility(View.GONE);
                layout_5g2.setVisibility(View.GONE);
                break;
            case support_5g:
                layout_24g.setVisibility(View.GONE);
                layout_5g.setVisibility(View.VISIBLE);
                layout_5g2.setVisibility(View.GONE);
                break;
            case support_2_4_and_5g:
                layout_24g.setVisibility(View.VISIBLE);
                layout_5g.setVisibility(View.VISIBLE);
                layout_5g2.setVisibility(View.GONE);
                divider24g = true;
                break;
            case support_2_4_and_5g1_and_5g2:
                layout_24g.setVisibility(View.VISIBLE);
                layout_5g.setVisibility(View.VISIBLE);
                layout_5g2.setVisibility(View.VISIBLE);
                divider24g = true;
                divider5g = false;
                break;
        }

        DeviceWizardActivity.WizardConfig wizardConfig = getRootActivity().getWizardConfig();
        // Without a config there is nothing to fill in, so the visible blocks keep their layout
        // text and get no listeners.
        if (wizardConfig == null) return;

        greenMode = getRootActivity().getGreenMode();
        maxTxPower = wizardConfig.tx_power_max;
        minTxPower = wizardConfig.tx_power_min;
        // Copies, so the pickers change these maps and not the config until goNext saves them.
        mapTxPower = new HashMap<>(wizardConfig.txPowerMap);
        mapChannelHT = new HashMap<>(wizardConfig.channelHTMap);

        // setup UIs for all radios,user may enable a band by operation mode
        Map<GsonRules.WifiRadioType, GsonRules.OpMode> tempOpModeMap = getRootActivity().getOpMode();
        // Only radios present in the operation-mode map are set up; a visible block whose radio
        // has no entry keeps its layout defaults.
        for (Map.Entry<GsonRules.WifiRadioType, GsonRules.OpMode> entry : tempOpModeMap.entrySet()) {
            GsonRules.WifiRadioType radioType = entry.getKey();
            GsonRules.OpMode opMode = entry.getValue();
            if (radioType == GsonRules.WifiRadioType.RADIO_24G) {
                setLayout(radioType, opMode, wizardConfig,
                        layout_24g);
            } else if (radioType == GsonRules.WifiRadioType.RADIO_5G) {
                setLayout(radioType, opMode, wizardConfig,
                        layout_5g);
            } else if (radioType == GsonRules.WifiRadioType.RADIO_5G2) {
                setLayout(radioType, opMode, wizardConfig,
                        layout_5g2);
            }
        }
    }

    /**
     * Wires one band block: a title chosen by radio, a switch kept in step with greenMode, channel
     * HT text from mapChannelHT, and tap handlers that open a picker only when the operation mode
     * or green mode allows it.
     */
    private void setLayout(final GsonRules.WifiRadioType radioType,
                           final GsonRules.OpMode opMode,
                           final DeviceWizardActivity.WizardConfig config,
                           final View container) {
        TextView title = container.findViewById(R.id.tv_title_radio);
        final ToggleButton toggle = container
                .findViewById(R.id.switch_green_mode);
        final TextView channelht = container
                .findViewById(R.id.textview_channel_ht);
        final TextView txpower = container
                .findViewById(R.id.textview_transmit_power);
        final ImageView channelht_go = container
                .findViewById(R.id.channelht_go);
        final ImageView txpower_go = container
                .findViewById(R.id.txpower_go);

        switch (radioType) {
            case RADIO_24G:
                title.setText(R.string.tab_device_config_wireless_24ghz);
                break;
            case RADIO_5G:
                title.setText(R.string.tab_device_config_wireless_5ghz);
                break;
            case RADIO_5G2:
                title.setText(R.string.tab_device_config_wireless_5_2ghz);
                break;
        }

        toggleButtonMap.put(radioType, toggle);
        toggle.setChecked(greenMode);
        channelht.setText(mapChannelHT.get(radioType).getDisplayTag(getContext()));

        // disable ChannelHT UI if opMode is not [AP | WDS Bridge | WDS AP]
        final boolean htState = opMode == GsonRules.OpMode.ACCESS_POINT || opMode == GsonRules.OpMode.WDS_BRIDGE ||
                opMode == GsonRules.OpMode.WDS_AP ;

        // setChecked on the other switches fires their own listeners only when their state really
        // changes, so each of them refreshes its own band's power field; on that second pass every
        // switch already matches and the loop stops.
        toggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            greenMode = isChecked;
            // sync other toggle buttons
            for (ToggleButton t : toggleButtonMap.values()) {
                t.setChecked(greenMode);
            }
            // update txpower ui
            Integer tx= mapTxPower.get(radioType);
            setTxPowerLayout(greenMode,txpower,txpower_go,tx);
        });

        // The text and its arrow open the same picker, and both ignore taps when the operation
        // mode is not AP, WDS bridge or WDS AP.
        channelht.setOnClickListener(v -> {
            if (htState) {
                showChannelHTPicker(radioType, channelht);
            }
        });

        // Power can be edited only while green mode is off; with it on the field reads Auto.
        View.OnClickListener txPowerListener = v -> {
            if (!greenMode) {
                showTxPowerPicker(radioType, txpower);
            }
        };
        channelht_go.setOnClickListener(v -> {
            if (htState) {
                showChannelHTPicker(radioType, channelht);
            }
        });
        txpower.setOnClickListener(txPowerListener);
        txpower_go.setOnClickListener(txPowerListener);

        // In the disabled state the field is dimmed to half opacity and loses its arrow, but it
        // still receives taps, which the listeners above drop.
        if (!htState) {
            channelht_go.setVisibility(View.GONE);
            channelht.setAlpha(0.5f);
        }else
        {
            channelht_go.setVisibility(View.VISIBLE);
            channelht.setAlpha(1.0f);
        }

        setTxPowerLayout(greenMode,txpower,txpower_go,mapTxPower.get(radioType));
    }
    /**
     * True when the fragment was created with the flag set; otherwise only the 2.4 GHz radio can
     * qualify, either in WDS bridge mode or in WDS AP mode when its temporary config holds at
     * least one non-empty link MAC. A missing config, radio entry or link config gives false.
     */
    private boolean checkIsWdsApMacSettingEnable(GsonRules.WifiRadioType radioType,
                                                 DeviceWizardActivity.WizardConfig wizardConfig)
    {
        if(isWdsApMacEnable)
            return true;

        Map<GsonRules.WifiRadioType, GsonRules.OpMode> tempOpModeMap = getRootActivity().getOpMode();
        GsonRules.OpMode opMode = tempOpModeMap.get(radioType);
        if (radioType == GsonRules.WifiRadioType.RADIO_24G) {
            if(opMode == GsonRules.OpMode.WDS_BRIDGE)
                return true;
            else if(opMode == GsonRules.OpMode.WDS_AP) {
                if (wizardConfig == null) return false;
                if(wizardConfig.tempConfigMap.get(GsonRules.WifiRadioType.RADIO_24G) ==null ||
                        wizardConfig.tempConfigMap.get(GsonRules.WifiRadioType.RADIO_24G).wdsApConfig.wdsLinkConfig ==null)
                    return false;
                for (String mac : wizardConfig.tempConfigMap.get(GsonRules.WifiRadioType.RADIO_24G).wdsApConfig.wdsLinkConfig.mac) {
                    if (!mac.isEmpty()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Both callers pass greenMode as the first flag: when it is true the arrow is hidden and the
     * text dimmed. The text is Auto when greenMode is set or the stored power is 0, and the number
     * otherwise.
     */
    private void setTxPowerLayout(boolean htState,TextView channelht, ImageView channelht_go,Integer txpower)
    {
        //set visibility of go button
        channelht_go.setVisibility((htState) ? View.GONE : View.VISIBLE);
        //set alpha
        channelht.setAlpha((htState) ? 0.5f : 1.0f);

        //set text
        String powerAuto = getString(R.string.Auto);
        if (greenMode || txpower == 0) {
            channelht.setText(powerAuto);
        } else {
            channelht.setText(txpower.toString());
        }
    }
    @Override
    public void goNext() {
        // Green mode and both per-radio maps go to the activity in one call; goNext is the only
        // place in this fragment that passes the edits on.
        getRootActivity().saveChannelHTAndTxPower(greenMode, mapChannelHT, mapTxPower);
        // return to the previous page
        super.goBack();
    }


    /**
     * A null or empty list, for example when the current green-mode list has no entry for this
     * radio, shows a toast instead of the picker. The field's text, trimmed and upper-cased, is
     * passed as the preselected entry, and the chosen picker index maps straight into the list.
     */
    private void showChannelHTPicker(GsonRules.WifiRadioType radioType, TextView view) {
        ArrayList<GsonRules.ChannelHtMode> list = getChannelConfig(radioType);
        if (list == null || list.size() == 0) {
            Toast.makeText(getActivity(), getString(R.string.channel_ht_empty_toast), Toast.LENGTH_SHORT).show();
            return;
        }

        NVMUtils.showEnumListPicker(getActivity(), list,
                view.getText().toString().trim().toUpperCase(),
                picker -> {
                    int index = ((NumberPicker) picker).getValue();
                    GsonRules.ChannelHtMode mode = list.get(index);
                    mapChannelHT.put(radioType, mode);
                    view.setText(mode.getDisplayTag(getContext()));
                });
    }

    /**
     * Index 0 is always Auto, followed by every value from minTxPower to maxTxPower; with min 10
     * and max 12 the list is [0, 10, 11, 12], so picking index 2 stores 11. If min is above max
     * only Auto is offered.
     */
    private void showTxPowerPicker(GsonRules.WifiRadioType radioType, TextView view) {
        final String powerAuto = getString(R.string.Auto);
        final ArrayList<Integer> list = new ArrayList<>();
        list.add(0);
        for (int i = minTxPower; i <= maxTxPower; i++) {
            list.add(i);
        }

        NVMUtils.showRangePicker(getActivity(), list,
                view.getText().toString().trim().toUpperCase(), (value) -> {
                    if (value == 0) return powerAuto;
                    return (list.get(value) + "");
                }, picker -> {
                    int index = ((NumberPicker) picker).getValue();
                    Integer value = list.get(index);
                    mapTxPower.put(radioType, value);
                    if (value == 0) {
                        view.setText(powerAuto);
                    } else {
                        view.setText(value + "");
                    }
                });
    }

    /**
     * Reads the channel list for the current green mode and returns null if it has no entry for
     * the radio. A mode is offered when its list in ChannelListInfo is non-null, always in the
     * order HT20, HT20/40, HT40, HT80, and HT20/40 is also dropped whenever
     * checkIsWdsApMacSettingEnable returns true.
     */
    private ArrayList<GsonRules.ChannelHtMode> getChannelConfig(GsonRules.WifiRadioType radioType){
        DeviceWizardActivity.WizardConfig config = getRootActivity().getWizardConfig();
        Map<GsonRules.WifiRadioType, ChannelListInfo> chanlist = new HashMap<>(greenMode
                ? config.greenModeOnChannelHTMap : config.greenModeOffChannelHTMap);
        if (!chanlist.containsKey(radioType)) return null;
        boolean wdsApMacEnable=checkIsWdsApMacSettingEnable(radioType,config);
        ChannelListInfo radioConfig = chanlist.get(radioType);
        boolean HT20 = radioConfig.ht_20 != null;
        boolean HT20_40 = radioConfig.ht_20_40 != null &&wdsApMacEnable==false;   //disable channel_HT setting in BWDS & RWDS mode
        boolean HT40 = radioConfig.ht_40 != null;
        boolean HT80 = radioConfig.ht_80 != null;

        ArrayList<GsonRules.ChannelHtMode> list = new ArrayList<>();
        if (HT20) list.add(GsonRules.ChannelHtMode.HT20);
        if (HT20_40) list.add(GsonRules.ChannelHtMode.HT20_40);
        if (HT40) list.add(GsonRules.ChannelHtMode.HT40);
        if (HT80) list.add(GsonRules.ChannelHtMode.HT80);
        return list;
    }

}
