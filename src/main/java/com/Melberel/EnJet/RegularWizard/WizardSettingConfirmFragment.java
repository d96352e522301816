/*
 * Shows a read-only summary of the wizard's pending settings and starts the apply step when the
 * user confirms. onCreateView binds the views and wires the buttons, then initView chooses which
 * radio sections are visible. It then fills each section from the activity's per-radio
 * operation-mode map through setLayout. setLayout reads the shared WizardConfig and shows
 * access-point, station or WDS-bridge details depending on the mode, delegating the WDS peer list
 * to setWdsLinkLayout. The applyLock field blocks Back and Next while an apply request is
 * outstanding.
 */
package com.Melberel.EnJet.RegularWizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.Melberel.EnJet.ExtenderWizard.BaseWizardFragment;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import connect.gson.WdsLinkConfig;
import connect.gson.WifiConfig;
import connect.gson.metadata.GsonRules;

import java.util.Map;

public class WizardSettingConfirmFragment extends BaseWizardFragment<DeviceWizardActivity> {

    private static final String TAG = "ConfirmFragment";
    private final static boolean DEBUG = false;

    //Views
    private Button btn_back, btn_next;
    private RelativeLayout layout_cancel;
    private View layout_24g, layout_5g, layout_5g2;
    private TextView textview_country;

    /**
     * Set by goNext before calling applySettings and cleared only when the callback reports a code
     * other than APPLY_OK, so after a successful apply both Back and Next stay inert.
     */
    private boolean applyLock = false;
    /**
     * Set by initView when another band section is shown as well; setLayout reads the flag for the
     * matching radio as isSTA, which hides that section's password divider.
     */
    private boolean divider24g = false;
    private boolean divider5g = false;

    public static WizardSettingConfirmFragment newInstance() {
        return new WizardSettingConfirmFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard_setting_confirm, container, false);

        findViews(view);
        setListeners();
        initView();

        return view;
    }

    private void findViews(View view) {
        btn_next = view.findViewById(R.id.btn_next);
        btn_back = view.findViewById(R.id.btn_back);
        layout_cancel = view.findViewById(R.id.layout_cancel);
        layout_24g = view.findViewById(R.id.layout_24g);
        layout_5g = view.findViewById(R.id.layout_5g);
        layout_5g2 = view.findViewById(R.id.layout_5g2);
        textview_country = view.findViewById(R.id.textview_country);
    }

    private void setListeners() {
        btn_back.setOnClickListener(view -> goBack());
        btn_next.setOnClickListener(view -> goNext());
        layout_cancel.setOnClickListener(view -> goCancel());
    }

    private void initView() {
        GsonRules.Country country = getRootActivity().getCountry();
        // A null country from the activity shows "--" instead of a name.
        textview_country.setText(country != null ? country.getDisplayTag(getContext()) : "--");


        // Band visibility must be settled here, before the op-mode loop below, because setLayout
        // reads divider24g and divider5g that this switch sets. An enum value not listed leaves
        // all three sections at their inflated visibility.
        BonjourDeviceInfo.SupportRadio supportRadio = getRootActivity().getSupportRadioForEnableBands(getRootActivity().getSupportRadioTypes());
        switch (supportRadio) {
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


        // Only radios present in this map are filled in. A section made visible above but missing
        // from the map keeps its inflated contents, and an entry whose mode is null is skipped
        // inside setLayout. Each radio writes to its own section, so the map's iteration order
        // does not matter.
        Map<GsonRules.WifiRadioType, GsonRules.OpMode> opModeMap = getRootActivity().getOpMode();
        for (Map.Entry<GsonRules.WifiRadioType, GsonRules.OpMode> entry : opModeMap.entrySet()) {
            GsonRules.WifiRadioType radio = entry.getKey();
            GsonRules.OpMode opMode = entry.getValue();
            if (radio == GsonRules.WifiRadioType.RADIO_24G) {
                setLayout(radio, opMode, layout_24g);
            } else if (radio == GsonRules.WifiRadioType.RADIO_5G) {
                setLayout(radio, opMode, layout_5g);
            } else if (radio == GsonRules.WifiRadioType.RADIO_5G2) {
                setLayout(radio, opMode, layout_5g2);
            }
        }

    }


    /**
     * Fills one radio's section. The view argument is that section's root, so every lookup below
     * resolves inside it even though the three sections reuse the same ids. Returns without
     * touching the section if the mode or the activity's WizardConfig is null.
     */
    private void setLayout(GsonRules.WifiRadioType radio, GsonRules.OpMode opMode, View view) {
        DeviceWizardActivity.WizardConfig wizardConfig = getRootActivity().getWizardConfig();
        if (opMode == null || wizardConfig == null) return;

        TextView tv_title_radio = view.findViewById(R.id.tv_title_radio);
        TextView textview_opmode = view.findViewById(R.id.textview_opmode);
        TextView tv_title = view.findViewById(R.id.tv_title);
        TextView textview_ssid = view.findViewById(R.id.textview_ssid);
        TextView textview_password = view.findViewById(R.id.textview_password);
        TextView textview_security = view.findViewById(R.id.textview_security);

        LinearLayout layout_normal = view.findViewById(R.id.layout_normal);
        LinearLayout layout_wds_link = view.findViewById(R.id.layout_wds_link);
        LinearLayout layout_password = view.findViewById(R.id.layout_password);
        ConstraintLayout layout_encryption = view.findViewById(R.id.layout_encryption);

        View divider_password = view.findViewById(R.id.divider_password);
        View divider_password2 = view.findViewById(R.id.divider_password2);
        View divider_security = view.findViewById(R.id.divider_security);

        boolean changedChannel = wizardConfig.changedChannel;

        LinearLayout layout_channel = view.findViewById(R.id.layout_channel);
        LinearLayout layout_channelHT = view.findViewById(R.id.layout_channelHT);
        LinearLayout layout_txpower = view.findViewById(R.id.layout_txpower);

        ToggleButton switch_green_mode = view.findViewById(R.id.switch_green_mode);
        TextView textview_channelHT = view.findViewById(R.id.textview_channelHT);
        TextView textview_txpower = view.findViewById(R.id.textview_txpower);

        // The channel row appears only when the wizard recorded a channel change.
        layout_channel.setVisibility(changedChannel ? View.VISIBLE : View.GONE);

        switch_green_mode.setChecked(wizardConfig.greenMode);
        // The channel width text is null when the map is missing or has no entry for this radio.
        textview_channelHT.setText((wizardConfig.channelHTMap != null && wizardConfig.channelHTMap.get(radio) != null) ? wizardConfig.channelHTMap.get(radio).getDisplayTag(getContext()) : null);
        // The stored power is shown only when green mode is off and the value is non-zero. For
        // example, greenMode false with 20 shows "20", while green mode on or a stored 0 shows the
        // Auto string.
        textview_txpower.setText(!wizardConfig.greenMode && wizardConfig.txPowerMap.get(radio) != 0 ? wizardConfig.txPowerMap.get(radio).toString() : getString(R.string.Auto));


        textview_opmode.setText(opMode.getDisplayTag(getContext(), getRootActivity().getSupportWdsSetting(), true));
        boolean isSTA = false;
        // The radio picks which divider flag acts as isSTA and which band title is shown;
        // RADIO_5G2 leaves isSTA false.
        switch (radio) {
            case RADIO_24G:
                isSTA = divider24g;
                tv_title_radio.setText(R.string.tab_device_config_wireless_24ghz);
                break;
            case RADIO_5G:
                isSTA = divider5g;
                tv_title_radio.setText(R.string.tab_device_config_wireless_5ghz);
                break;
            case RADIO_5G2:

                tv_title_radio.setText(R.string.tab_device_config_wireless_5_2ghz);

                break;
            default:
                break;
        }

        // This row is only ever made visible here, never hidden, so without WDS support it keeps
        // its layout visibility.
        if (wizardConfig.support_wds_setting) {
            view.findViewById(R.id.layout_wds_enable).setVisibility(View.VISIBLE);
            ((ToggleButton) view.findViewById(R.id.switch_wds_enable)).setChecked(wizardConfig.wds_setting_enable);
        }


        WifiConfig ssidConfig;
        // Modes not listed in this switch leave the section's rows as inflated.
        switch (opMode) {
            case ACCESS_POINT:
            case WDS_AP:
                layout_channelHT.setVisibility(View.VISIBLE);

                boolean isWDS = opMode == GsonRules.OpMode.WDS_AP;
                layout_normal.setVisibility(View.VISIBLE);
                layout_wds_link.setVisibility(isWDS ? View.VISIBLE : View.GONE);
                // For example, a plain access point on 2.4 GHz with divider24g set hides this
                // divider. A WDS access point always hides it and shows the second divider above
                // the link list instead.
                divider_password.setVisibility(isSTA || isWDS ? View.GONE : View.VISIBLE);
                divider_password2.setVisibility(isWDS ? View.VISIBLE : View.GONE);
                if (isWDS) {
                    setWdsLinkLayout(wizardConfig.temp_wdsConfig, view);
                }

                layout_encryption.setVisibility(View.GONE);

                tv_title.setText(R.string.AP_SSID);
                // A WDS access point reads its SSID from a separate temporary config from the
                // plain access point.
                ssidConfig = isWDS ? wizardConfig.temp_ssidWdsApConfig : wizardConfig.temp_ssidApConfig;
                if (ssidConfig != null) {
                    textview_ssid.setText(ssidConfig.ssid_name);
                    // A WPA block means a password exists, so the password and security rows are
                    // shown. An encryption tag that fromTag cannot resolve falls back to the
                    // WPA2-PSK label. Without WPA, the security text shows the disabled label.
                    if (ssidConfig.wireless_security != null && ssidConfig.wireless_security.wpa != null) {
                        GsonRules.EncryptType encryptType = (GsonRules.EncryptType) AttributeValidator.RestEnum.fromTag(GsonRules.EncryptType.class, ssidConfig.wireless_security.encryption);
                        textview_password.setText(ssidConfig.wireless_security.wpa.passphrase);

                        layout_password.setVisibility(View.VISIBLE);
                        divider_security.setVisibility(View.VISIBLE);
                        textview_security.setText(encryptType != null ? encryptType.getDisplayTag(requireContext()) : GsonRules.EncryptType.WPA2_PSK.getDisplayTag(getContext()));
                    } else {
                        textview_password.setText(null);

                        layout_password.setVisibility(View.GONE);
                        divider_security.setVisibility(View.GONE);
                        textview_security.setText(GsonRules.EncryptType.DISABLED.getDisplayTag(getContext()));
                    }

                }
                break;

            // Station-style modes read temp_staConfig and hide the channel width row. When WPA is
            // present the security label is always WPA2-PSK, not derived from a stored encryption
            // tag.
            case STA:
            case WDS_STA:
            case STA_AP:
            case P2P_STA_AP:
                layout_channelHT.setVisibility(View.GONE);

                layout_normal.setVisibility(View.VISIBLE);
                layout_wds_link.setVisibility(View.GONE);
                divider_password.setVisibility(isSTA ? View.GONE : View.VISIBLE);
                divider_password2.setVisibility(View.GONE);

                tv_title.setText(R.string.Wireless_Settings);
                if (wizardConfig.temp_staConfig != null) {
                    textview_ssid.setText(wizardConfig.temp_staConfig.ssid_name);
                    if (wizardConfig.temp_staConfig.wpa != null) {
                        textview_password.setText(wizardConfig.temp_staConfig.wpa.passphrase);

                        layout_password.setVisibility(View.VISIBLE);
                        layout_encryption.setVisibility(View.VISIBLE);
                        divider_security.setVisibility(View.VISIBLE);
                        textview_security.setText(GsonRules.EncryptType.WPA2_PSK.getDisplayTag(getContext()));
                    } else {
                        layout_password.setVisibility(View.GONE);
                        layout_encryption.setVisibility(View.GONE);
                        divider_security.setVisibility(View.GONE);
                        textview_security.setText(GsonRules.EncryptType.DISABLED.getDisplayTag(getContext()));
                    }
                }
                break;

            // A WDS bridge has no SSID of its own, so the normal block is hidden and only the peer
            // link details are shown.
            case WDS_BRIDGE:
                layout_channelHT.setVisibility(View.VISIBLE);

                layout_normal.setVisibility(View.GONE);
                layout_wds_link.setVisibility(View.VISIBLE);
                divider_password.setVisibility(View.GONE);
                divider_password2.setVisibility(View.GONE);
                layout_encryption.setVisibility(View.GONE);
                setWdsLinkLayout(wizardConfig.temp_wdsConfig, view);
                break;
        }

    }

    /**
     * Shows the link security, the passphrase row only for CCMP, and up to eight peer MAC
     * addresses. Rows two to eight start hidden, and row one keeps its layout visibility. A
     * non-null peer at index i fills and shows row i, so a null entry leaves its row hidden.
     * Entries past index 7 are dropped by the break at i == 8.
     */
    private void setWdsLinkLayout(WdsLinkConfig config, View view) {
        if (config != null) {
            LinearLayout layout_wds_link_aes = view.findViewById(R.id.layout_wds_link_aes);
            TextView textview_wds_link_security = view.findViewById(R.id.textview_wds_link_security);
            TextView textview_wds_link_aes = view.findViewById(R.id.textview_wds_link_aes);
            TextView[] textviews = new TextView[8];
            textviews[0] = view.findViewById(R.id.textview_mac1);
            textviews[1] = view.findViewById(R.id.textview_mac2);
            textviews[1].setVisibility(View.GONE);
            textviews[2] = view.findViewById(R.id.textview_mac3);
            textviews[2].setVisibility(View.GONE);
            textviews[3] = view.findViewById(R.id.textview_mac4);
            textviews[3].setVisibility(View.GONE);
            textviews[4] = view.findViewById(R.id.textview_mac5);
            textviews[4].setVisibility(View.GONE);
            textviews[5] = view.findViewById(R.id.textview_mac6);
            textviews[5].setVisibility(View.GONE);
            textviews[6] = view.findViewById(R.id.textview_mac7);
            textviews[6].setVisibility(View.GONE);
            textviews[7] = view.findViewById(R.id.textview_mac8);
            textviews[7].setVisibility(View.GONE);

            GsonRules.WDSLinkSecurityType wdsLinkSecurityType = (GsonRules.WDSLinkSecurityType) AttributeValidator.RestEnum.fromTag(GsonRules.WDSLinkSecurityType.class, config.security);

            textview_wds_link_security.setText(wdsLinkSecurityType.getDisplayTag(getContext()));
            // The passphrase text is always set, but its row is visible only when the security
            // type is CCMP.
            textview_wds_link_aes.setText(config.passphrase);

            layout_wds_link_aes.setVisibility(wdsLinkSecurityType == GsonRules.WDSLinkSecurityType.CCMP ? View.VISIBLE : View.GONE);

            // With no peer array, rows two to eight stay hidden and row one keeps its inflated
            // state.
            if (config.nawds == null) return;

            for (int i = 0; i < config.nawds.length; i++) {
                if (i == 8) break;
                TextView textView = textviews[i];
                if (config.nawds[i] != null) {
                    textView.setText(config.nawds[i].dev_mac_addr);
                    textView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void goBack() {
        // Back is ignored while an apply is in progress or after one has succeeded.
        if (applyLock) return;
        super.goBack();
    }

    @Override
    public void goNext() {
        if (applyLock) return;

        applyLock = true;

        // The callback unlocks only on failure, so the user can retry. On APPLY_OK the lock stays
        // set and the page stays frozen.
        getRootActivity().applySettings((policy, errorCode) -> {
            if (errorCode != DeviceWizardActivity.ApplyErrorCode.APPLY_OK) {
                applyLock = false;
            }
        });


    }


}
