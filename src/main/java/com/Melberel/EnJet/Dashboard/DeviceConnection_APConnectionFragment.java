/*
 * Runs a Wi-Fi site survey through an HttpConnector chosen by the hosting activity's MAC address,
 * lists the filtered scan results and passes the chosen network on according to the connection
 * mode. onCreateView reads the mode and radio type from the activity, wires views and listeners,
 * then posts the first survey. doSiteSurveyfunc switches between starting and cancelling a survey,
 * guarded by isDoing. While a survey runs, validateProcess polls the connector's try count every
 * 1.5 s and gives up at 15. The result callback, the polls and the first survey post share one
 * Handler, so clearing its queue stops any pending poll.
 */
package com.Melberel.EnJet.Dashboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.Adapter.WiFiScanAdapter;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.HttpConnectorBase;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import connect.HttpConnector;
import connect.gson.StaModeConfig;
import connect.gson.WifiScanInfo;
import connect.gson.metadata.GsonRules;

import java.util.ArrayList;
import java.util.Map;

public class DeviceConnection_APConnectionFragment extends Fragment {
    private static final String TAG="Device-APConnect";
    private static final boolean DEBUG=false;

    /**
     * Flipped by showWifiHintDetail; false means the hint detail is hidden and the arrow is
     * rotated 180 degrees.
     */
    private boolean showWifiHint = false;

    private RelativeLayout layout_top;
    private TextView textview_title;
    private TextView textview_note;
    private LinearLayout textview_detail;
    private RelativeLayout layout_wifi_hint;
    private LinearLayout layout_wifi_hint_detail;

    private TextView textview_manually;
    private RecyclerView recyclerView;
    private TextView textview_refresh;
    private ImageView im_wifi_hint;
    private WiFiScanAdapter mAdapter = null;
    private RelativeLayout rl_loading;
    private LinearLayout layout_no_device;
    /**
     * Set in onCreateView and cleared in onDestroyView only while it still points at this
     * instance, so tearing down an older instance does not clear a newer one.
     */
    private static DeviceConnection_APConnectionFragment mThis;
    private TextView tv_wifi_network_setting,tv_wifi_description1,tv_wifi_description2;

    //APConnection parameters
    private String ssid_name = null;
    /**
     * Set from the clicked scan entry and turned into a configuration encryption by
     * getEncryptionType2 in goManualConfig.
     */
    private GsonRules.ScanSecurity2 scanSecurity = null;
    private WifiScanInfo targetScanInfo = null;
    private ArrayList<WifiScanInfo> devicelist = new ArrayList<WifiScanInfo>();
    /**
     * A null radio type makes updateSiteSurveyList accept results from every band.
     */
    private GsonRules.WifiRadioType radio_type = null;
    /**
     * Reset to null in onCreateView; only the manual-link path of goManualConfig reads it, and
     * omits the encryption while it is null.
     */
    private GsonRules.EncryptType2 encryption = null;
    private GsonRules.APConnectionMode mode = null;
    /**
     * True while a survey is in progress; doSiteSurveyfunc returns early when asked for the state
     * it is already in.
     */
    private boolean isDoing = false;

    /**
     * Created with the fragment; removeCallbacksAndMessages(null) on it drops every pending post,
     * including queued validateProcess polls.
     */
    private Handler handler = new Handler();

    /**
     * No arguments are set here; the extender path of goManualConfig reads "change_erp_config"
     * only if the caller adds it with setArguments.
     */
    public static DeviceConnection_APConnectionFragment newInstance() {
        DeviceConnection_APConnectionFragment fragment = new DeviceConnection_APConnectionFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_device_connection_apconnection,  container, false);
        mThis = this;

        //parameters
        mode = DeviceDashboard_Wireless_APConnection_Activity.getAPConnectionMode();
        radio_type = DeviceDashboard_Wireless_APConnection_Activity.getRadioType();
        encryption = null;

        setViews(view);
        setListeners(view);
        initViews();
        // Posting delays the first survey until onCreateView has returned, so the adapter and
        // views used by doSiteSurveyfunc are already bound.
        handler.post(() -> doSiteSurveyfunc(true));
        return view;
    }

    private void setViews(View view) {
        rl_loading = view.findViewById(R.id.layout_loading);
        layout_no_device = view.findViewById(R.id.layout_no_device);
        textview_detail = view.findViewById(R.id.textview_detail);
        textview_title = view.findViewById(R.id.textview_title);
        textview_note = view.findViewById(R.id.textview_note);
        layout_wifi_hint = view.findViewById(R.id.layout_wifi_hint);
        layout_wifi_hint_detail = view.findViewById(R.id.layout_wifi_hint_detail);
        textview_manually = view.findViewById(R.id.textview_manually);
        recyclerView = view.findViewById(R.id.recyclerview);
        layout_top = view.findViewById(R.id.layout_top);
        textview_refresh = view.findViewById(R.id.textview_refresh);
        im_wifi_hint = view.findViewById(R.id.im_wifi_hint);
        tv_wifi_network_setting = view.findViewById(R.id.tv_wifi_network_setting);
        tv_wifi_description1 = view.findViewById(R.id.tv_wifi_description1);
        tv_wifi_description2 = view.findViewById(R.id.tv_wifi_description2);
    }

    private void setListeners(View view) {
        // The adapter is given the same devicelist instance that the click handler indexes and
        // updateSiteSurveyList fills.
        mAdapter = new WiFiScanAdapter(getActivity(),devicelist,true);
        mAdapter.setOnItemClickListener((v, position) -> {
            targetScanInfo = devicelist.get(position);
            // The scan entry's encryption tag is turned into a ScanSecurity2 value, which NVMUtils
            // then maps to a supported security; the cast relies on fromTag returning a value of
            // the class it was given.
            AttributeValidator.RestEnum enumAttr = AttributeValidator.RestEnum.fromTag(
                    GsonRules.ScanSecurity2.class,targetScanInfo.encryption);
            scanSecurity = NVMUtils.convertSupportSecurity((GsonRules.ScanSecurity2) enumAttr);
            ssid_name = targetScanInfo.ssid_name;

            goNext();
        });

        textview_refresh.setOnClickListener(v -> doSiteSurveyfunc(true));
        // Passing false makes goManualConfig use the member encryption and skip the fields filled
        // by a list click.
        textview_manually.setOnClickListener(v -> goManualConfig(false));
        layout_wifi_hint.setOnClickListener(v -> showWifiHintDetail());
        view.findViewById(R.id.layout_back).setOnClickListener(v -> goBack());
        tv_wifi_network_setting.setOnClickListener(v -> gotoWifiSetting());
    }

    private void gotoWifiSetting() {
    }

    /**
     * Must run after setListeners, because it attaches mAdapter to the RecyclerView.
     */
    private void initViews() {

        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setNestedScrollingEnabled(false);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mAdapter);

        //update view
        switch (mode) {
            case REGULAR_MODE:
                textview_manually.setVisibility(View.VISIBLE);
                // Wrapping the label in <u> tags and passing it through Html.fromHtml shows it
                // underlined.
                textview_manually.setText(Html.fromHtml("<u>"+
                        getActivity().getString(R.string.Manually)+"</u>"));
                break;
            case EXTENDER_MODE:
            case REPEATER_MODE:
                textview_detail.setVisibility(View.VISIBLE);
                textview_title.setText(R.string.Device_Detection);
                textview_note.setText(R.string.RepeaterSettingsScanSubTitile);
                layout_wifi_hint.setVisibility(View.GONE);
                layout_top.setBackground(getContext().getDrawable(R.color.btn_color_default_grey_stroke));
                break;
            case WIZARD_MODE :
            case EXTENDER_WIZARD_MODE :
                textview_detail.setVisibility(View.GONE);
                textview_title.setText(R.string.ExtenderSettingSSIDScanTitle);
                // Both wizard modes share this layout; only the note and the first description
                // text differ.
                boolean isExtender = (mode == GsonRules.APConnectionMode.EXTENDER_WIZARD_MODE);
                textview_note.setText(isExtender?
                        R.string.ExtenderSettingSSIDScanMessage :
                        R.string.WizardSettingSSIDScanMessage);

                layout_wifi_hint.setVisibility(View.VISIBLE);
                layout_top.setBackground(getContext().getDrawable(R.color.bg_color_extender_grey));
                textview_refresh.setBackground(getContext().getDrawable(R.drawable.bg_button_blue));

                // Dimension resources are converted to pixels and truncated to int by the cast.
                textview_refresh.setPadding((int) getResources().getDimension(R.dimen.extender_button_padding_start_end),
                        (int) getResources().getDimension(R.dimen.extender_button_padding_top_bottom),
                        (int) getResources().getDimension(R.dimen.extender_button_padding_start_end),
                        (int) getResources().getDimension(R.dimen.extender_button_padding_top_bottom));

                tv_wifi_description1.setText(getString(isExtender?
                        R.string.ExtenderSettingSSIDScanMessage1 :
                        R.string.WizardSettingSSIDScanMessage1));
                tv_wifi_description2.setText(getString(R.string.WizardSettingSSIDScanMessage2));
                break;
        }
    }

    private void showWifiHintDetail() {
        // Each click flips the state, so the detail shows and the arrow sits at 0 degrees on odd
        // clicks and hides again on even ones.
        showWifiHint = !showWifiHint;
        layout_wifi_hint_detail.setVisibility(showWifiHint? View.VISIBLE:View.GONE);
        im_wifi_hint.setRotation(showWifiHint?0f:180f);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mThis == this) {
            mThis = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only cancels when the fragment is being removed, the activity is finishing or it is
        // recreated for a configuration change, so a plain stop leaves the survey running.
        if (isRemoving() || (getActivity() != null
                && (getActivity().isFinishing() || getActivity().isChangingConfigurations()))) {
            doSiteSurveyfunc(false);
        }
    }

    /**
     * True starts a survey and false cancels one; for example, tapping refresh while a survey runs
     * finds isDoing already true and returns at once.
     */
    private void doSiteSurveyfunc(boolean doSurvey) {
        if(doSurvey == isDoing) {
            return;
        }
        isDoing = doSurvey;

        String macAddr = DeviceDashboard_Wireless_APConnection_Activity.getMacAddress();
        // Without a MAC address from the activity the default connector instance is used.
        HttpConnector connector = (macAddr==null)? HttpConnector.getInstance():
                HttpConnector.getInstance(macAddr);
        if(connector == null){
            Log.e(TAG,"HttpConnector is null...");
            // Reset so that a later refresh can try again instead of being swallowed by the
            // isDoing guard.
            isDoing = false;
            return;
        }

        if (doSurvey) {
            // remove item
            devicelist.clear();
            mAdapter.setdata(devicelist);
            boolean task = connector.doSiteSurvey(handler,
                    new HttpConnectorBase.HttpResultHandler<Map<GsonRules.WifiRadioType, WifiScanInfo[]>>() {
                @Override
                public void onResult(Map<GsonRules.WifiRadioType, WifiScanInfo[]> result) {
                    isDoing = false;
                    // Drops the pending validateProcess poll so polling stops once the survey
                    // answers.
                    handler.removeCallbacksAndMessages(null);
                    updateSiteSurveyList(result);
                    showLoading(false);
                }

                @Override
                public void onError(Exception e) {
                    isDoing = false;
                    handler.removeCallbacksAndMessages(null);
                    // On error the list is emptied, which lets showLoading reveal the no-device
                    // layout.
                    updateSiteSurveyList(null);
                    showLoading(false);
                }
            });
            // A false return means no survey was started; hiding the loader with an empty list
            // shows the no-device layout.
            if(!task) {
                isDoing = false;
                showLoading(false);
            } else {
                showLoading(true);
                // First poll 1.5 s after the start; validateProcess keeps rescheduling itself.
                handler.postDelayed(() -> validateProcess(connector), 1500);
            }
        } else {
            if(connector!=null) {
                // The connector was already checked for null above, so this branch always cancels.
                cancelSiteSurvey(connector);
            }
            // Clears any queued poll left after cancelling, then shows the emptied list.
            handler.removeCallbacksAndMessages(null);
            updateSiteSurveyList(null);
            showLoading(false);
        }
    }

    /**
     * A negative try count stops polling quietly, 0 to 14 schedules another poll 1.5 s later, and
     * 15 or more cancels the survey, empties the list and shows a toast.
     */
    private void validateProcess(HttpConnector connector) {
        if(connector == null) {
            return;
        }
        boolean continueTry;
        int tries = getSiteSurveyTries(connector);
        if (tries >= 0) {
            if (tries >= 15) {
                cancelSiteSurvey(connector);
                isDoing = false;
                updateSiteSurveyList(null);
                showLoading(false);
                Toast.makeText(getActivity(), "Fail to get site survey result!", Toast.LENGTH_SHORT).show();
                continueTry = false;
            } else {
                continueTry = true;
            }
        } else {
            continueTry = false;
        }
        if (continueTry) {
            handler.postDelayed(() -> validateProcess(connector), 1500);
        }
    }

    /**
     * Appends the matching entries to devicelist, so callers clear the list before a new survey; a
     * null map clears it instead. The returned size is not used by the callers shown.
     */
    private int updateSiteSurveyList(Map<GsonRules.WifiRadioType, WifiScanInfo[]> mResults) {
        if (mResults != null) {
            for (GsonRules.WifiRadioType radio : mResults.keySet()) {
                // With radio_type null every band passes; otherwise only the entries under the
                // matching key are taken.
                if (radio_type == null || radio == radio_type) {
                    for (WifiScanInfo info : mResults.get(radio)) {
                        // Check if need to keep the encryption AP
                        if (!NVMUtils.checkScanResultEncryption(true, true, info.encryption)) {
                            continue;
                        }

                        // add new AP
                        info.radio_type = radio.getTag();
                        devicelist.add(info);
                    }
                }
            }
        } else {
            devicelist.clear();
        }
        // The adapter is refreshed even when nothing was added.
        mAdapter.setdata(devicelist);

        return devicelist.size();
    }
    // HttpConnectorBase utility functions:-- begin
    private void cancelSiteSurvey(HttpConnector connector) {
        connector.cancelSiteSurvey();
    }

    private int getSiteSurveyTries(HttpConnector connector) {
        return connector.getSiteSurveyTries();
    }
    // HttpConnectorBase utility functions:-- end

    private void goBack(){
        // Requires the fragment to be attached, since getActivity() is dereferenced directly.
        getActivity().onBackPressed();
    }

    private void goNext(){
        goManualConfig(true);
    }

    /**
     * fromList true means a list click has already set ssid_name, scanSecurity and targetScanInfo.
     * Regular mode passes plain strings, extender and repeater modes pass a serialized
     * StaModeConfig, and wizard modes return the SSID to the caller and finish.
     */
    private void goManualConfig(boolean fromList){
        Bundle args = new Bundle();

        if(mode == GsonRules.APConnectionMode.REGULAR_MODE) {
            if (radio_type != null) {
                args.putString("radio_type", radio_type.getTag());
            }

            if (fromList) {
                args.putString("ssid_name", ssid_name);
                if (scanSecurity != null) {
                    GsonRules.EncryptType2 secValue = getEncryptionType2(scanSecurity);
                    if (secValue != null) {
                        args.putString("encryption", secValue.getTag());
                    }
                }
                // Only reached on the list path, where the click handler has set targetScanInfo.
                args.putString("bssid",targetScanInfo.dev_mac_addr);
            } else {
                if (encryption != null) {
                    args.putString("encryption", encryption.getTag());
                }
            }
        } else if (mode == GsonRules.APConnectionMode.EXTENDER_MODE
                || mode == GsonRules.APConnectionMode.REPEATER_MODE) {
            StaModeConfig config = new StaModeConfig();
            // Read on both paths, so on the manual-link path targetScanInfo must have been set by
            // an earlier list click.
            config.bssid = targetScanInfo.dev_mac_addr;
            if (fromList) {
                config.ssid_name = ssid_name;
                if (scanSecurity != null) {
                    GsonRules.EncryptType2 secValue = getEncryptionType2(scanSecurity);
                    
                    if (secValue != null) {
                        config.encryption = secValue.getTag();
                    }

                    // WEP networks get an empty WepConfig for the next screen to fill.
                    if(secValue == GsonRules.EncryptType2.WEP) {
                        config.wep = new StaModeConfig.WepConfig();
                    }
                }

                boolean getConfig = false;
                if (mode == GsonRules.APConnectionMode.EXTENDER_MODE) {

                    Bundle argv = getArguments();
                    if (argv != null) {
                        // In extender mode a prepared ErpConfig passed as "change_erp_config" is
                        // used as it stands.
                        StaModeConfig.ErpConfig config_ssid = (StaModeConfig.ErpConfig) argv.getSerializable("change_erp_config");
                        if (config_ssid != null) {
                            config.change_erp_ssid = config_ssid;
                            getConfig = true;
                        }
                    }

                }

                // Otherwise a default repeater config is built: disabled, named after the scanned
                // SSID, with encryption DISABLED.
                if (!getConfig) {
                    // rp_encryption
                    config.change_erp_ssid = new StaModeConfig.ErpConfig();
                    config.change_erp_ssid.enable = false;
                    config.change_erp_ssid.rp_ssid_name = ssid_name;
                    config.change_erp_ssid.encryption = GsonRules.EncryptType3.DISABLED.getTag();
                }
            } else {
                if (encryption != null) {
                    config.encryption = encryption.getTag();
                }
            }

            args.putSerializable("config", config);
        } else if (mode == GsonRules.APConnectionMode.EXTENDER_WIZARD_MODE
                    || mode == GsonRules.APConnectionMode.WIZARD_MODE){
            // On the manual-link path ssid_name holds the last clicked SSID, or null if nothing
            // was clicked, and is returned as it is.
            Intent intent = new Intent();
            intent.putExtra("name", ssid_name);
            this.getActivity().setResult(Activity.RESULT_OK,intent);
            this.getActivity().finish();
            return;
        }

        // Reached only for regular, extender and repeater modes; the wizard modes return above.
        Fragment fragment = DeviceConnection_APManualConnectionFragment.newInstance();
        fragment.setArguments(args);
        DeviceDashboard_Wireless_APConnection_Activity.gotoNextFragment(fragment, false);
    }

    private void showLoading(boolean show){
        rl_loading.setVisibility(show?View.VISIBLE:View.GONE);
        // The no-device layout shows only when loading has ended and the list is empty.
        layout_no_device.setVisibility((show || !devicelist.isEmpty())? View.GONE : View.VISIBLE);
    }

    /**
     * Accepts 1 to 32 characters; on failure NVMUtils shows an error whose text inserts the SSID
     * label into the Is_Invalid format, and false is returned.
     */
    private boolean validSsid(String ssid) {
        // check length
        if(ssid.length() < 1 ||ssid.length()>32 ) {
            NVMUtils.showInvalidConfig(getActivity(), getString(R.string.DataInvalidMessage)
                    + String.format(getString(R.string.Is_Invalid), getString(R.string.SSID)));
            return false;
        }

        String regex = ".*";
        java.util.regex.Pattern match_pattern = AttributeValidator.getPattern(regex, true);

        if (!ssid.isEmpty() && !match_pattern.matcher(ssid).matches()) {
            NVMUtils.showInvalidConfig(getActivity(), getString(R.string.DataInvalidMessage)
                    + String.format(getString(R.string.Is_Invalid), getString(R.string.SSID)));
            return false;
        }

        // all is pass
        return true;
    }

    /**
     * Maps scanned security to a configuration encryption: WPA, WPA2 and WPA_WPA2 map to EAP
     * types, the PSK kinds map to WPA_PSK or WPA2_PSK, and mixed WPA_WPA2 maps to the WPA2 type.
     * Unlisted values return null, and callers then leave out the encryption.
     */
    private GsonRules.EncryptType2 getEncryptionType2(GsonRules.ScanSecurity2 value) {
        GsonRules.EncryptType2 retType = null;
        switch (value) {
            case OPEN:
                retType = GsonRules.EncryptType2.DISABLED;
                break;
            case WEP:
                retType = GsonRules.EncryptType2.WEP;
                break;
            case WPA:
                retType = GsonRules.EncryptType2.WPA_EAP;
                break;
            case WPA_WPA2:
                retType = GsonRules.EncryptType2.WPA2_EAP;
                break;
            case WPA_PSK:
                retType = GsonRules.EncryptType2.WPA_PSK;
                break;
            case WPA_WPA2_PSK:
                retType = GsonRules.EncryptType2.WPA2_PSK;
                break;
            case WPA2:
                retType = GsonRules.EncryptType2.WPA2_EAP;
                break;
            case WPA2_PSK:
                retType = GsonRules.EncryptType2.WPA2_PSK;
                break;
        }
        return retType;
    }
}
