/*
 * Lists the Wi-Fi networks found by a site survey on the connected device, so the user can pick
 * one for the repeater or switch to manual entry. Creating the view reads an optional radio type
 * and encryption from the arguments and posts a survey. doSiteSurveyfunc starts the survey through
 * the shared HttpConnector, and validateProcess polls its try count every 1500 ms until the result
 * callback arrives or the count reaches 15. Results are filtered by band and encryption into
 * devicelist, which the adapter shows. Tapping an entry or the manual link passes the chosen
 * settings to Repeater_ManualConfig through its argument bundle.
 */
package com.Melberel.EnJet.RepeaterSetting;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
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
import connect.gson.WifiScanInfo;
import connect.gson.metadata.GsonRules.EncryptType2;
import connect.gson.metadata.GsonRules.ScanSecurity2;
import connect.gson.metadata.GsonRules.WifiRadioType;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Repeater_Selection extends Fragment implements View.OnClickListener {
    private static final String TAG = "Repeater-Selection";
    private static final boolean DEBUG = false;

    /**
     * Static reference to the live instance, set in onCreate and cleared in onDestroy.
     */
    private static Repeater_Selection mThis;

    private LinearLayout layout_no_device;
    private RecyclerView recyclerView;

    private WiFiScanAdapter mAdapter;

    private String ssid_name = null;
    private ScanSecurity2 scanSecurity = null;
    private WifiScanInfo targetScanInfo = null;
    private ArrayList<WifiScanInfo> devicelist = new ArrayList<>();

    /**
     * True while a survey is in flight; doSiteSurveyfunc compares against it so that repeated
     * start or stop requests do nothing.
     */
    private boolean isDoing = false;
    private RelativeLayout rl_loading;
    /**
     * Shared by the survey callbacks and the polling; removeCallbacksAndMessages(null) on it drops
     * every pending poll at once.
     */
    private Handler handler = new Handler();

    /**
     * Band filter for the survey list and the band passed on; it starts from the arguments, but
     * onItemClick overwrites it with the picked network's band.
     */
    private WifiRadioType radio_type = null;
    private EncryptType2 encryption = null;

    /**
     * Only the enum tags go into the bundle, and a null enum leaves its key out, so onCreateView
     * reads it back as null.
     */
    public static Repeater_Selection newInstance(WifiRadioType radioType, EncryptType2 encryption) {
        Repeater_Selection fragment = new Repeater_Selection();
        Bundle args = new Bundle();
        if (radioType != null)
            args.putString("radio_type", radioType.getTag());
        if (encryption != null)
            args.putString("encryption", encryption.getTag());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mThis = this;
    }

    @Override
    public void onDestroy() {
        // The static is cleared only if it still points to this instance, so a newer instance that
        // already ran onCreate keeps its reference.
        if (mThis == this) {
            mThis = null;
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        NVMUtils.updateStatusBarColor(getActivity(), R.color.btn_color_default_grey_stroke);

        View v = inflater.inflate(R.layout.fragment_repeater_selection, container, false);
        rl_loading = v.findViewById(R.id.layout_loading);
        layout_no_device = v.findViewById(R.id.layout_no_device);
        v.findViewById(R.id.layout_back).setOnClickListener(this);

        TextView tv_title_bar = v.findViewById(R.id.textview_manually);
        tv_title_bar.setText(Html.fromHtml("<u>" + getActivity().getString(R.string.Manually) + "</u>"));
        tv_title_bar.setOnClickListener(this);
        v.findViewById(R.id.textview_refresh).setOnClickListener(this);

        RecyclerView mRecyclerView = v.findViewById(R.id.recyclerview);
        recyclerView = mRecyclerView;

        // create an Object for Adapter
        mAdapter = new WiFiScanAdapter(getActivity(), devicelist, true);

        // picking a scanned network opens the config with its settings
        mAdapter.setOnItemClickListener(new WiFiScanAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {

                // devicelist is the same list given to the adapter, so the clicked position
                // indexes it directly.
                targetScanInfo = devicelist.get(position);

                // The scan's encryption string is turned into ScanSecurity2 and then narrowed by
                // convertSupportSecurity; goManualConfig later maps the result to an EncryptType2.
                ScanSecurity2 scanSecurity2 = (ScanSecurity2) AttributeValidator.RestEnum.fromTag(ScanSecurity2.class, targetScanInfo.encryption);
                scanSecurity = NVMUtils.convertSupportSecurity(scanSecurity2);
                ssid_name = targetScanInfo.ssid_name;

                // updateSiteSurveyList stamped each result with its band tag, so this recovers the
                // band of the picked network.
                radio_type = (WifiRadioType) AttributeValidator.RestEnum.fromTag(WifiRadioType.class, targetScanInfo.radio_type);

                goNext();
            }
        });

        // create a Layout Manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());

        // attach layout manger and adapter to recyclerview
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        mRecyclerView.addItemDecoration(itemDecoration);
        mRecyclerView.setNestedScrollingEnabled(false);

        // A missing key yields null, which leaves that filter or preset unset.
        String strRadio = getArguments().getString("radio_type", null);
        String strEnc = getArguments().getString("encryption", null);
        radio_type = (strRadio != null) ? (WifiRadioType) AttributeValidator.RestEnum.fromTag(WifiRadioType.class, strRadio) : null;
        encryption = (strEnc != null) ? (EncryptType2) AttributeValidator.RestEnum.fromTag(EncryptType2.class, strEnc) : null;

        // Posted rather than called, so the first survey starts after onCreateView has returned
        // the view.
        handler.post(() -> doSiteSurveyfunc(true));
        return v;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_back:
                goBack();
                break;
            case R.id.textview_manually:
                goManualConfig(false);
                break;

            case R.id.textview_refresh:
                doSiteSurveyfunc(true);
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the survey only when this instance is going away (removed, activity finishing or
        // recreated for a configuration change); an ordinary stop leaves it running.
        if (isRemoving() || (getActivity() != null
                && (getActivity().isFinishing() || getActivity().isChangingConfigurations())))
            doSiteSurveyfunc(false);
    }

    /**
     * enable true starts a survey and false cancels it. If the request matches isDoing, it returns
     * at once, so Refresh during a running survey is ignored.
     */
    private void doSiteSurveyfunc(boolean enable) {
        if (enable == isDoing)
            return;

        isDoing = enable;
        final HttpConnector httpConnector = HttpConnector.getInstance();
        if (enable) {

            // updateSiteSurveyList appends, so old results are cleared before a new survey.
            devicelist.clear();
            mAdapter.setdata(devicelist);

            // When doSiteSurvey returns false, the survey never started: the flag is reset and
            // loading is hidden. Because the list was just cleared, this shows the empty layout.
            if (!httpConnector.doSiteSurvey(handler, new HttpConnectorBase.HttpResultHandler<Map<WifiRadioType, WifiScanInfo[]>>() {
                @Override
                public void onResult(Map<WifiRadioType, WifiScanInfo[]> wifiScanInfo) {
                    isDoing = false;
                    // Drops the pending validateProcess poll, so polling stops once a result
                    // arrives.
                    handler.removeCallbacksAndMessages(null);
                    updateSiteSurveyList(wifiScanInfo);
                    showLoading(false);
                }


                @Override
                public void onError(Exception e) {
                    isDoing = false;
                    handler.removeCallbacksAndMessages(null);
                    // Passing null empties the list, so an error shows the empty layout.
                    updateSiteSurveyList(null);
                    showLoading(false);
                }
            })) {
                isDoing = false;
                showLoading(false);
            } else {
                showLoading(true);

                // First try check after 1500 ms; validateProcess reschedules itself.
                handler.postDelayed(() -> validateProcess(httpConnector), 1500);
            }
        } else {
            if (httpConnector != null)
                cancelSiteSurvey(httpConnector);

            handler.removeCallbacksAndMessages(null);
            // Stopping also empties the list and hides loading.
            updateSiteSurveyList(null);
            showLoading(false);
        }
    }

    /**
     * Reads the connector's try count on each poll. At 3 it reschedules in 1500 ms. At 15 or more
     * it cancels, empties the list and shows a toast. A negative count ends polling without
     * cancelling, and the loading view stays until the callback hides it.
     */
    private void validateProcess(HttpConnector httpConnector) {
        if (httpConnector == null)
            return;

        int tries = getSiteSurveyTries(httpConnector);
        boolean state = false;
        if (tries >= 15) {

            cancelSiteSurvey(httpConnector);
            isDoing = false;
            updateSiteSurveyList(null);
            showLoading(false);

            Toast.makeText(getActivity(), "Fail to get site survey result!", Toast.LENGTH_SHORT).show();

        } else if (tries >= 0)
            state = true;

        if (state)
            handler.postDelayed(() -> validateProcess(httpConnector), 1500);
    }

    /**
     * Appends the results of every band, or only the band equal to radio_type when one is set. A
     * network is kept only if checkScanResultEncryption accepts its encryption. A null map clears
     * the list instead. Returns the resulting count.
     */
    private int updateSiteSurveyList(Map<WifiRadioType, WifiScanInfo[]> wifiScanInfo) {
        if (wifiScanInfo != null) {
            for (WifiRadioType radioType : wifiScanInfo.keySet()) {
                if (radio_type != null && radioType != radio_type)
                    continue;

                for (WifiScanInfo scanInfo : wifiScanInfo.get(radioType)) {
                    if (NVMUtils.checkScanResultEncryption(true, true, scanInfo.encryption)) {
                        // Stamps the band tag on the entry so onItemClick can read the band back.
                        scanInfo.radio_type = radioType.getTag();

                        devicelist.add(scanInfo);
                    }
                }
            }
        } else {
            devicelist.clear();
        }

        boolean isEmpty = devicelist.isEmpty();
        mAdapter.setdata(devicelist);
        return devicelist.size();
    }

    private void cancelSiteSurvey(HttpConnector httpConnector) {
        httpConnector.cancelSiteSurvey();
    }

    private int getSiteSurveyTries(HttpConnector httpConnector) {

        return httpConnector.getSiteSurveyTries();
    }


    private void goBack() {
        getActivity().onBackPressed();
    }

    private void goNext() {
        goManualConfig(true);
    }

    /**
     * isSetRepeater is true after a scan pick: the SSID, the mapped encryption and the BSSID of
     * targetScanInfo are sent. For manual entry, only the encryption from this fragment's
     * arguments is sent. radio_type is sent in both cases when set, and isManually is the inverse
     * flag.
     */
    private void goManualConfig(boolean isSetRepeater) {

        Fragment fragment = Repeater_ManualConfig.newInstance();
        Bundle bundle = new Bundle();

        if (radio_type != null)
            bundle.putString("radio_type", radio_type.getTag());
        if (isSetRepeater) {
            bundle.putString("ssid_name", ssid_name);
            if (scanSecurity != null) {
                EncryptType2 encryptType2 = getEncryptionType2(scanSecurity);
                if (encryptType2 != null)
                    bundle.putString("encryption", encryptType2.getTag());
            }
            // targetScanInfo is assigned in onItemClick just before goNext, the only caller with
            // true.
            bundle.putString("bssid", targetScanInfo.dev_mac_addr);
        } else {
            if (encryption != null)
                bundle.putString("encryption", encryption.getTag());
        }

        bundle.putBoolean("isManually", !isSetRepeater);

        fragment.setArguments(bundle);

        DeviceConnectionRepeaterActivity.gotoNextFragment(fragment);
    }

    /**
     * The empty layout shows only when loading is off and the list has no entries.
     */
    private void showLoading(boolean show) {
        rl_loading.setVisibility((show == true) ? View.VISIBLE : View.GONE);
        layout_no_device.setVisibility((show == true || !devicelist.isEmpty()) ? View.GONE : View.VISIBLE);
    }

    /**
     * An SSID of 0 or 33 characters fails the 1–32 length check. Otherwise it is matched against
     * the pattern from AttributeValidator. Each failure shows its own message and returns false.
     */
    private boolean validSsid(String ssid) {
        int ssid_max = 32;
        int ssid_min = 1;
        boolean isValid = false;

        if (ssid.length() < ssid_min || ssid.length() > ssid_max) {
            NVMUtils.showInvalidConfig(getActivity(), getString(R.string.DataInvalidMessage) + getString(R.string.SSID_Length_Invalid));
            return false;
        } else {
            Pattern pattern = AttributeValidator.getPattern(".*", true);
            Matcher m = pattern.matcher(ssid);
            isValid = m.matches();
            if (!isValid) {
                NVMUtils.showInvalidConfig(getActivity(), getString(R.string.DataInvalidMessage) + String.format(getString(R.string.Is_Invalid), getString(R.string.SSID)));
                return false;
            }
        }

        return true;
    }

    /**
     * Combined and WPA2 variants collapse to the WPA2 types. A value not listed returns null, and
     * goManualConfig then leaves encryption out of the bundle.
     */
    private EncryptType2 getEncryptionType2(ScanSecurity2 security2) {
        EncryptType2 encryptType2 = null;

        switch (security2) {
            case OPEN:
                encryptType2 = EncryptType2.DISABLED;
                break;
            case WPA_PSK:
                encryptType2 = EncryptType2.WPA_PSK;
                break;
            case WPA_WPA2_PSK:
            case WPA2_PSK:
                encryptType2 = EncryptType2.WPA2_PSK;
                break;
            case WEP:
                encryptType2 = EncryptType2.WEP;
                break;
            case WPA_WPA2:
            case WPA2:
                encryptType2 = EncryptType2.WPA2_EAP;
                break;
            case WPA:
                encryptType2 = EncryptType2.WPA_EAP;
                break;
        }
        return encryptType2;
    }
}
