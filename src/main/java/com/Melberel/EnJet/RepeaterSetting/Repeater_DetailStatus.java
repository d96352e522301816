/*
 * Shows the repeater's station-mode link and, for each band, the stations connected to it,
 * refreshed live over a WebSocket. On creation it either asks DeviceConnectionRepeaterActivity to
 * request the device configs, or, when they are already loaded, calls updateData. updateData picks
 * the first radio found in STA_AP mode and fills the link fields from that radio's config and its
 * station-mode config. While the fragment is resumed, a StationInfoListMonitor stores each station
 * report in webStationMap on the UI thread, and webSocketRunnable polls that map once a second and
 * hands new snapshots to showMonitorData. onPause stops both the monitor and the polling.
 */
package com.Melberel.EnJet.RepeaterSetting;

import android.os.Bundle;
import android.os.Handler;
import android.util.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.Adapter.RepeaterConnectionAdapter;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.storage.StationInfo;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import connect.HttpConnector;
import connect.StationInfoListMonitor;
import connect.WebSocketHandler;
import connect.gson.StaModeConfig;
import connect.gson.WifiRadioConfig;
import connect.gson.metadata.GsonRules;
import connect.gson.metadata.GsonRules.AuthType2;
import connect.gson.metadata.GsonRules.EncryptType;
import connect.gson.metadata.GsonRules.EncryptType2;
import connect.gson.metadata.GsonRules.RadioHWMode;
import connect.gson.metadata.GsonRules.WifiRadioType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.SocketFactory;

public class Repeater_DetailStatus extends Fragment implements View.OnClickListener {
    private static final String TAG = "Repeater_DetailStatus";
    private static final boolean DEBUG = false;
    private LinearLayout layout_connection_list_24g, layout_connection_list_5g,
            layout_no_device_24g, layout_no_device_5g;
    private RelativeLayout layout_progress;
    private RecyclerView recyclerview24g, recyclerview5g;
    private TextView textview_wireless_mode, textview_channel, textview_ssid, textview_bssid, textview_security,
            textview_tx_data, textview_signal, tv_connection_list_24g, tv_connection_list_5g, textview_status_title;
    private StationInfoListMonitor myMonitor = null;
    /**
     * Holds the latest report from the monitor. onReport replaces it as a whole, onError empties
     * it, and webSocketRunnable reads it on each tick.
     */
    private Map<WifiRadioType, StationInfo[]> webStationMap = new HashMap<>();
    private RepeaterConnectionAdapter mAdapter24g, mAdapter5g;
    private boolean webSocketInit;
    private Map<WifiRadioType, ArrayList<StationInfo>> stationMap = new ArrayMap<>();

    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment; webSocketRunnable is scheduled on it.
     */
    private Handler handler = new Handler();
    private Runnable webSocketRunnable = new Runnable() {//websocket
        // Holds the snapshot last passed to showMonitorData, kept so the next tick can detect an
        // unchanged report.
        Map<WifiRadioType, StationInfo[]> data = new HashMap<>();

        @Override
        public void run() {
            // drop the report if it has not changed since the last run
            if (webStationMap == null || (!webStationMap.isEmpty() &&
                    data != null && data.toString().equals(webStationMap.toString()))) {
                // Example: report R arrives, and the first tick finds data differs from R, so it
                // copies R and shows it. The next tick, with no newer report, sees the same text,
                // clears both maps and then passes null. The lists therefore keep their last
                // contents instead of being redrawn. The comparison uses toString, so it depends
                // on how the map and its entries print.
                webStationMap = new HashMap<>();
                data = new HashMap<>();
            }
            // An empty map becomes null, which showMonitorData ignores, so both "no report yet"
            // and an error leave the screen as it was.
            data = webStationMap.isEmpty() ? null : new HashMap<>(webStationMap);

            showMonitorData(data);
            // Reschedules itself every second until stopMonitor removes it.
            handler.postDelayed(webSocketRunnable, 1 * 1000);
        }
    };

    public static Repeater_DetailStatus newInstance() {
        return new Repeater_DetailStatus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View oRootView = inflater.inflate(R.layout.fragment_device_connection_repeater_detail_status, container, false);
        ((LinearLayout) oRootView.findViewById(R.id.layout_wifi_setting)).setOnClickListener(this);
        layout_connection_list_24g = (LinearLayout) oRootView.findViewById(R.id.layout_connection_list_24g);
        layout_connection_list_5g = (LinearLayout) oRootView.findViewById(R.id.layout_connection_list_5g);
        layout_no_device_24g = (LinearLayout) oRootView.findViewById(R.id.layout_no_device_24g);
        layout_no_device_5g = (LinearLayout) oRootView.findViewById(R.id.layout_no_device_5g);

        textview_status_title = (TextView) oRootView.findViewById(R.id.textview_status_title);
        // The title starts with an empty band suffix; setRadioData replaces it once a STA_AP radio
        // is found.
        textview_status_title.setText(String.format(getString(R.string.RepeaterSettingConnectionStatusTitle), ""));
        textview_ssid = (TextView) oRootView.findViewById(R.id.textview_ssid);
        textview_bssid = (TextView) oRootView.findViewById(R.id.textview_bssid);
        textview_wireless_mode = (TextView) oRootView.findViewById(R.id.textview_wireless_mode);
        textview_channel = (TextView) oRootView.findViewById(R.id.textview_channel);
        textview_security = (TextView) oRootView.findViewById(R.id.textview_security);
        textview_tx_data = (TextView) oRootView.findViewById(R.id.textview_tx_data);
        textview_signal = (TextView) oRootView.findViewById(R.id.textview_signal);
        recyclerview24g = (RecyclerView) oRootView.findViewById(R.id.recyclerview24g);
        recyclerview5g = (RecyclerView) oRootView.findViewById(R.id.recyclerview5g);
        layout_progress = (RelativeLayout) oRootView.findViewById(R.id.layout_progress);
        tv_connection_list_5g = (TextView) oRootView.findViewById(R.id.tv_connection_list_5g);
        tv_connection_list_24g = (TextView) oRootView.findViewById(R.id.tv_connection_list_24g);

        initData();
        DeviceConnectionRepeaterActivity.setWizardMode(DeviceConnectionRepeaterActivity.StatusMode.NormalMode);
        // Configs are fetched again when the activity has not finished its requests or either
        // sample map is empty. Otherwise the cached configs are shown at once.
        if (isNeedRequestInfo()) {
            DeviceConnectionRepeaterActivity.requestInfos(false);
        } else {
            updateData();
        }
        return oRootView;
    }

    private void initData() {
        mAdapter24g = new RepeaterConnectionAdapter(getActivity(), new ArrayList<>());
        mAdapter5g = new RepeaterConnectionAdapter(getActivity(), new ArrayList<>());


        // The same divider decoration instance is added to both lists.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        recyclerview24g.addItemDecoration(dividerItemDecoration);
        recyclerview24g.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerview24g.setAdapter(mAdapter24g);

        recyclerview5g.addItemDecoration(dividerItemDecoration);
        recyclerview5g.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerview5g.setAdapter(mAdapter5g);

        tv_connection_list_5g.setText(String.format(getString(R.string.RepeaterSettingConnectionListTitle)
                , getString(R.string.tab_device_config_wireless_5ghz)));
        tv_connection_list_24g.setText(String.format(getString(R.string.RepeaterSettingConnectionListTitle)
                , getString(R.string.tab_device_config_wireless_24ghz)));
    }


    private boolean isNeedRequestInfo() {
        return (!DeviceConnectionRepeaterActivity.isAllRequestDone() || DeviceConnectionRepeaterActivity.getSampleWifiRadioConfig().isEmpty()
                || DeviceConnectionRepeaterActivity.getSampleStaModeConfig().isEmpty());
    }

    /**
     * Fills the link fields from the cached configs. Because of the break, only the first radio
     * found whose opmode is STA_AP is used. Its station-mode config is looked up under the same
     * radio type. The SSID, encryption, security object, pre-BSSID flag and BSSID are passed to
     * saveApConnection before the screen is updated.
     */
    public void updateData() {
        Map<WifiRadioType, WifiRadioConfig> sampleWifiRadioMaps = DeviceConnectionRepeaterActivity.getSampleWifiRadioConfig();
        Map<WifiRadioType, StaModeConfig> sampleStaModeMaps = DeviceConnectionRepeaterActivity.getSampleStaModeConfig();

        if (sampleWifiRadioMaps != null) {
            for (Map.Entry<WifiRadioType, WifiRadioConfig> entry : sampleWifiRadioMaps.entrySet()) {
                if (GsonRules.OpMode.STA_AP.getTag().equals(entry.getValue().opmode)) {
                    WifiRadioType wifitype = entry.getKey();
                    StaModeConfig staModeConfig = sampleStaModeMaps.get(wifitype);
                    // The encryption tag is mapped to EncryptType2 here for the saved connection,
                    // while setRadioData maps the same tag to EncryptType for display.
                    EncryptType2 encryptType = (EncryptType2) AttributeValidator.RestEnum.fromTag(EncryptType2.class, staModeConfig.encryption);
                    Object oObj = getSecurityObject(encryptType, staModeConfig);

                    DeviceConnectionRepeaterActivity.saveApConnection(staModeConfig.ssid_name, encryptType, oObj, wifitype, staModeConfig.prebssid_enable, staModeConfig.bssid);
                    setRadioData(wifitype, entry.getValue(), staModeConfig);
                    break;
                }
            }
        }
    }

    /**
     * WPA-PSK and WPA2-PSK produce a PskSimpleConfig holding the auth type and passphrase. WEP
     * produces a new WepConfig copied field by field from the station config. DISABLED and any
     * other value produce null.
     */
    private Object getSecurityObject(EncryptType2 encryptType, StaModeConfig staModeConfig) {
        if (encryptType == EncryptType2.WPA_PSK || encryptType == EncryptType2.WPA2_PSK) {
            GsonRules.AuthType2 eAuthType = (GsonRules.AuthType2) AttributeValidator.RestEnum.fromTag(AuthType2.class, staModeConfig.wpa.auth_type);
            final String psk = staModeConfig.wpa.passphrase;

            return new StaModeConfig.PskSimpleConfig(eAuthType, psk);
        } else if (encryptType == EncryptType2.WEP) {
            StaModeConfig.WepConfig wep = new StaModeConfig.WepConfig();
            wep.default_key = staModeConfig.wep.default_key;
            wep.input_type = staModeConfig.wep.input_type;
            wep.auth_type = staModeConfig.wep.auth_type;
            wep.key1 = staModeConfig.wep.key1;
            wep.key2 = staModeConfig.wep.key2;
            wep.key3 = staModeConfig.wep.key3;
            wep.key4 = staModeConfig.wep.key4;
            wep.key_length = staModeConfig.wep.key_length;
            return wep;
        } else if (encryptType == EncryptType2.DISABLED) {
            return null;
        }
        return null;
    }

    private void setRadioData(WifiRadioType type, WifiRadioConfig config, StaModeConfig staConfig) {
        String channel = null, ssid = null, bssid = null, hw_mode = null;

        if (config != null) {
            // The display text is taken from the RadioHWMode that hw_mode's tag resolves to.
            hw_mode = ((RadioHWMode) AttributeValidator.RestEnum.fromTag(RadioHWMode.class, config.hw_mode)).getDisplayTag(getContext());
            // Channel text works out as follows: a null cur_channel shows "--", a positive value
            // shows its number (6 gives "6"), and zero or below shows the localized Auto string.
            channel = getString(R.string.Auto);
            if (config.cur_channel == null)
                channel = null;
            else if (config.cur_channel > 0)
                channel = config.cur_channel + "";
        }
        EncryptType encryptType = null;
        if (staConfig != null) {
            ssid = staConfig.ssid_name;
            encryptType = (EncryptType) AttributeValidator.RestEnum.fromTag(EncryptType.class, staConfig.encryption);
            bssid = staConfig.bssid.toUpperCase();
        }

        textview_wireless_mode.setText(hw_mode == null || hw_mode.isEmpty() ? "--" : hw_mode);
        textview_channel.setText(channel == null || channel.isEmpty() ? "--" : channel);
        textview_ssid.setText(ssid == null || ssid.isEmpty() ? "--" : ssid);
        textview_bssid.setText(bssid == null || bssid.isEmpty() ? "--" : bssid);
        // The raw encryption tag is shown first, then replaced by the enum's display text in
        // updateSecurity when the tag resolves.
        textview_security.setText(staConfig != null ? staConfig.encryption : "--");
        // For RADIO_24G or RADIO_5G the title is formatted with "- " plus that band's label; any
        // other type gets the title string unformatted.
        String title = type == WifiRadioType.RADIO_24G ? String.format(getString(R.string.RepeaterSettingConnectionStatusTitle),
                "- " + getString(R.string.tab_device_config_wireless_24ghz)) : type == WifiRadioType.RADIO_5G ? String.format(getString(R.string.RepeaterSettingConnectionStatusTitle),
                "- " + getString(R.string.tab_device_config_wireless_5ghz)) : getString(R.string.RepeaterSettingConnectionStatusTitle);

        textview_status_title.setText(title);
        if (encryptType != null)
            updateSecurity(encryptType);

        // Records the chosen radio type in DeviceConnectionRepeaterActivity.
        DeviceConnectionRepeaterActivity.setRepeaterRadio(type);
    }


    private void updateSecurity(EncryptType security) {
        // An open network's security text is drawn in the red setting colour and any other in the
        // secondary text colour; a null display tag shows "--".
        boolean isOpen = security == GsonRules.EncryptType.DISABLED;

        String securityMode = security.getDisplayTag(getActivity());
        textview_security.setText(securityMode == null ? "--" : securityMode);
        textview_security.setTextColor(isOpen ? getResources().getColor(R.color.setting_text_red) : getResources().getColor(R.color.textColorSecondary));
    }


    @Override
    public void onClick(View oView) {
        switch (oView.getId()) {
            case R.id.layout_wifi_setting:
                DeviceConnectionRepeaterActivity.gotoGuidePage();
                break;

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The monitor starts only when Repeater_Homepage allows it and none is running, so
        // repeated resumes do not open a second connection.
        if (Repeater_Homepage.isDetailStatusStartMonitor() && (myMonitor == null || !myMonitor.isRunning())) {
            // check web socket connection
            HttpConnector connector = HttpConnector.getInstance();
            // An IPv6 host gets a cloned IPv6 socket factory and the device's IPv6 address.
            // Otherwise a null factory and getDeviceIp are passed. The same web port is used
            // either way.
            boolean isIPv6 = connector != null && connector.isHostIPv6();

            startMonitor(isIPv6 ? connector.cloneSocket6Factory() : null,
                    isIPv6 ? DeviceConnectionRepeaterActivity.getDeviceIpv6() : DeviceConnectionRepeaterActivity.getDeviceIp(),
                    DeviceConnectionRepeaterActivity.getDeviceWebPort());
        }
    }

    @Override
    public void onPause() {
        // Stopping before super.onPause ends socket callbacks and the once-a-second poll while
        // paused, and hides any spinner left by startMonitor.
        stopMonitor();
        showLoading(false);
        super.onPause();
    }

    private void stopMonitor() {
        if (myMonitor != null) {
            Log.d(TAG, "stop monitor...");

            myMonitor.stop();
            // Clearing the reference lets the next onResume build a fresh monitor.
            myMonitor = null;
        }

        // The runnable is removed even when there is no monitor, because startMonitor posts it
        // before creating one.
        handler.removeCallbacks(webSocketRunnable);
    }

    public void showLoading(boolean isShow) {
        layout_progress.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    private void startMonitor(SocketFactory socketFactory, String ip, int port) {
        // The spinner stays until the first report, error or abort; each of these checks
        // webSocketInit and hides the spinner once.
        showLoading(true);

        // start polling the latest station report
        handler.post(webSocketRunnable);
        webSocketInit = true;

        // create and start the monitor
        Log.d(TAG, "start monitor... (" + ip + ":" + port + ")");

        if (myMonitor == null) {
            myMonitor = new StationInfoListMonitor();
        }

        if (!myMonitor.isRunning()) {
            myMonitor.start(socketFactory, ip, port, new WebSocketHandler.WebsocketEventListener<Map<WifiRadioType, StationInfo[]>>() {
                @Override
                public void onOpen() {
                    // The subscription is sent only after the socket reports open.
                    myMonitor.subscribe(1, 0, 0);
                }

                @Override
                public void onReport(long subid, long pubid, Map<WifiRadioType, StationInfo[]> data) {

                    Log.d(TAG, "onReport: " + subid + "/" + pubid);
                    if (data != null) {
                        // The report is handed to the UI thread before views or webStationMap are
                        // touched.
                        getActivity().runOnUiThread(() -> {
                            if (webSocketInit) {
                                webSocketInit = false;
                                showLoading(false);
                            }

                            // Only the reference is stored here; the runnable makes its own copy
                            // on its next tick.
                            webStationMap = data;
                        });
                    }

                }

                @Override
                public void onError(int errcode, long req_id, String message) {
                    getActivity().runOnUiThread(() -> {
                        if (webSocketInit) {
                            webSocketInit = false;
                            showLoading(false);
                        }
                        // An empty map makes the next tick pass null, so the lists last shown stay
                        // on screen.
                        webStationMap = new HashMap<>();
                    });

                    Log.e(TAG, "onError: " + errcode + " (" + message + ")");
                }

                @Override
                public void onAbort(String ip, String message) {
                    Log.e(TAG, "onAbort: " + ip + " (" + message + ")");
                    getActivity().runOnUiThread(() -> {
                        // An abort ends both the monitor and the poll; neither restarts until
                        // onResume runs again.
                        stopMonitor();
                        if (webSocketInit) {
                            webSocketInit = false;
                            showLoading(false);
                        }
                    });
                }
            });
        }
    }

    /**
     * For each band in the report, stations with bridge equal to 1 fill the tx rate, signal and
     * BSSID fields, and all other stations form the list for that band. Only RADIO_24G and
     * RADIO_5G are drawn, and an empty list shows that band's no-device layout.
     */
    private void showMonitorData(Map<WifiRadioType, StationInfo[]> data) {
        if (data == null) {
            return;
        }

        for (Map.Entry<WifiRadioType, StationInfo[]> entry : data.entrySet()) {
            ArrayList<StationInfo> list = new ArrayList<>();
            StationInfo[] infos = entry.getValue();
            for (StationInfo info : infos) {
                if (info.bridge == 1) {
                    // tx_rate is multiplied by 1,048,576 (1024 × 1024) before unitTransfer. Its
                    // result is split on commas: a two-part result "a,b" shows as "a b", and any
                    // other number of parts shows "--".
                    String show = NVMUtils.unitTransfer(getContext(), (long) (info.tx_rate * 1.048576E06), true);
                    String[] parts = show.split(",");
                    String unitTx = parts.length == 2 ? parts[0] + " " + parts[1] : null;
                    textview_tx_data.setText(unitTx == null ? "--" : unitTx);
                    textview_signal.setText(info.rssi == null ? "--" : info.rssi + getString(R.string.ssid_ratio_unit));
                    textview_bssid.setText(info.mac_addr == null ? "--" : info.mac_addr.toUpperCase());
                } else {
                    list.add(info);
                }
            }

            boolean noDevice = list.isEmpty() ? true : false;

            if (entry.getKey() == WifiRadioType.RADIO_24G) {
                layout_no_device_24g.setVisibility(noDevice ? View.VISIBLE : View.GONE);
                mAdapter24g.setdata(list);
            } else if (entry.getKey() == WifiRadioType.RADIO_5G) {
                layout_no_device_5g.setVisibility(noDevice ? View.VISIBLE : View.GONE);
                mAdapter5g.setdata(list);
            }
        }
    }
}
