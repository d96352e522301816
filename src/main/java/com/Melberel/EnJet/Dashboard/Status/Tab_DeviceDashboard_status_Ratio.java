/*
 * Shows the live status of one Wi-Fi radio, chosen by the "radioType" argument, in a fragment:
 * SSID, security, channel, transmit power, signal strength, station count and traffic rates and
 * totals. The view inflates, then loads a local HTML chart into a hidden WebView. Once the page
 * finishes, the labels from relation.json are handed to its script. After that, each station array
 * pushed into showMonitorData updates the text views and the chart. setRadioConfig stores op_mode
 * and enjet_enable, which updateSsidList and onClick read later, so it should run before them.
 * updateSsidList stores the SSID map that setSSIDList resolves for this radio.
 */
package com.Melberel.EnJet.Dashboard.Status;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.Dashboard.DeviceDashboardActivity;
import com.Melberel.EnJet.Dashboard.DeviceDashboard_status;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.View.RssiToolDialog;
import com.Melberel.EnJet.storage.StationInfo;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import connect.gson.StaModeConfig;
import connect.gson.SysInfo;
import connect.gson.WdsLinkConfig;
import connect.gson.WifiConfig;
import connect.gson.WifiRadioConfig;
import connect.gson.metadata.GsonRules;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tab_DeviceDashboard_status_Ratio extends Fragment implements View.OnClickListener {
    private static final String TAG = "DashboardStatusOverview";
    private static final boolean DEBUG = false;

    public GsonRules.WifiRadioType getWifiRadioType() {
        return radioType;
    }
    public GsonRules.OpMode getOpMode() {
        return op_mode;
    }

    /**
     * Read from the fragment arguments in onCreateView and used as the key for SSID maps, station
     * counts and the station list screen.
     */
    private GsonRules.WifiRadioType radioType ;
    private TextView textview_ssid_name, textview_stations, textview_security, textview_channel, textview_channelHT,
            textview_TxPower, textview_mac, textview_ssid_pwd, textview_rx_bytes, textview_tx_bytes
            ,textview_total_tx_b,textview_total_rx_b,textview_total_rx_b_unit,textview_total_tx_b_unit
            ,textview_tx_bytes_unit,textview_rx_bytes_unit,textview_tx_r,textview_tx_r_unit,textview_rx_r,textview_rx_r_unit,tv_tool
            ,textview_remote_rate,textview_remote_ssid_status,textview_detail_ap;
    private LinearLayout layout_station, layout_pwd ,layout_signal , layout_detail_ap ,layout_tx_rx;
    private String result;
    private final int DataSize = 30;
    private JSONArray labels;
    private WebView webview;
    private static final String DASHBOARD_TRAFFIC = "file:///android_asset/dashboard_traffic.html";
    /**
     * Set when the chart page finishes loading; showMonitorData only pushes chart data after it is
     * true.
     */
    private boolean isFinished;
    /**
     * Copy of the last accepted SSID map. Only its first entry is read, keyed by operating mode.
     */
    private Map<GsonRules.OpMode, Object> wifiSSIDConfigMap = null;
    /**
     * Left unchanged when setRadioConfig gets null, so the last known mode stays in effect.
     */
    private GsonRules.OpMode op_mode = null;
    private boolean enjet_enable = false;
    private RssiUpdateListener rssiUpdateListener = null;
    /**
     * Running byte totals added on every successful showMonitorData call. They are divided by the
     * dashboard's web-socket counter to show an average per update.
     */
    private long totalTxBytes = 0;
    private long totalRxBytes = 0;
    /**
     * Once set, it changes only when a repeater entry arrives; otherwise it keeps the first
     * station MAC seen.
     */
    private String web_socket_mac = null;
    /**
     * Counts consecutive null station pushes; any non-null push resets it.
     */
    private int web_socket_counter = 0;
    /**
     * Receives each station array that showMonitorData processes, or null when processing throws.
     */
    public interface RssiUpdateListener {
        void onRssiUpdateListener(StationInfo[] list);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View localView = inflater.inflate(R.layout.fragment_tab__device_dashboard_status__ratio, container, false);
        Bundle localBundle = getArguments();
        // The arguments bundle must exist and carry the radio type under "radioType".
        radioType =  (GsonRules.WifiRadioType) localBundle.getSerializable("radioType");
        textview_ssid_name = (TextView) localView.findViewById(R.id.textview_ssid_name);
        textview_rx_bytes_unit = (TextView) localView.findViewById(R.id.textview_rx_bytes_unit);
        textview_tx_bytes_unit = (TextView) localView.findViewById(R.id.textview_tx_bytes_unit);
        textview_rx_bytes = (TextView) localView.findViewById(R.id.textview_rx_bytes);
        textview_remote_rate = (TextView) localView.findViewById(R.id.textview_remote_rate);
        textview_remote_ssid_status = (TextView) localView.findViewById(R.id.textview_remote_ssid_status);
        textview_tx_bytes = (TextView) localView.findViewById(R.id.textview_tx_bytes);
        textview_stations = (TextView) localView.findViewById(R.id.textview_stations);
        textview_security = (TextView) localView.findViewById(R.id.textview_security);
        textview_channel = (TextView) localView.findViewById(R.id.textview_channel);
        textview_channelHT = (TextView) localView.findViewById(R.id.textview_channelHT);
        textview_TxPower= (TextView) localView.findViewById(R.id.textview_TxPower);
        textview_mac = (TextView) localView.findViewById(R.id.textview_mac);
        tv_tool = (TextView) localView.findViewById(R.id.tv_tool);
        tv_tool.setOnClickListener(this);
        textview_detail_ap = (TextView) localView.findViewById(R.id.textview_detail_ap);

        textview_ssid_pwd = (TextView) localView.findViewById(R.id.textview_ssid_pwd);
        layout_pwd = (LinearLayout) localView.findViewById(R.id.layout_pwd);
        layout_station = (LinearLayout) localView.findViewById(R.id.layout_station);
        layout_station.setOnClickListener(this);
        layout_signal = (LinearLayout) localView.findViewById(R.id.layout_signal);
        layout_detail_ap = (LinearLayout) localView.findViewById(R.id.layout_detail_ap);
        textview_tx_r = (TextView) localView.findViewById(R.id.textview_tx_r);
        textview_tx_r_unit = (TextView) localView.findViewById(R.id.textview_tx_r_unit);
        textview_rx_r = (TextView) localView.findViewById(R.id.textview_rx_r);
        textview_rx_r_unit = (TextView) localView.findViewById(R.id.textview_rx_r_unit);
        textview_total_tx_b = (TextView) localView.findViewById(R.id.textview_total_tx_b);
        textview_total_tx_b_unit = (TextView) localView.findViewById(R.id.textview_total_tx_b_unit);
        textview_total_rx_b = (TextView) localView.findViewById(R.id.textview_total_rx_b);
        textview_total_rx_b_unit = (TextView) localView.findViewById(R.id.textview_total_rx_b_unit);
        layout_tx_rx = (LinearLayout) localView.findViewById(R.id.layout_tx_rx);
        // Reset on every view creation so chart updates wait for the newly loaded page.
        isFinished=false;
        //webview-start
        this.webview = ((WebView) localView.findViewById(R.id.webview));
        // Kept hidden until setWebView first sends data, so the empty chart is never shown.
        webview.setVisibility(View.INVISIBLE);
        WebSettings webSettings=webview.getSettings();
        webSettings.setDomStorageEnabled(true);//若要支援Web內的JavaScript LocalStorage，此行為必加
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        //如果不設置WebViewClient，請求會跳轉系統瀏覽器
        webview.setWebViewClient(new WebViewClient(){
            // Every URL is loaded inside this WebView, and true tells the framework the load is
            // already handled.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //該方法在Build.VERSION_CODES.LOLLIPOP以前有效，從Build.VERSION_CODES.LOLLIPOP起，建議使用shouldOverrideUrlLoading(WebView, WebResourceRequest)} instead
                //返回false，意味著請求過程裡，不管有多少次的跳轉請求（即新的請求地址）均交給webView自己處理，這也是此方法的預設處理
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                isFinished = true;//網頁結束
                // A page that finishes after the fragment has left its activity is not set up.
                if (getActivity() == null) return;
                // The raw relation.json text is kept and later passed whole to the page's
                // reqListener function.
                result = NVMUtils.loadJSONFromAsset(getActivity(), "relation.json");
                if (result == null) return;
                try {
                    JSONObject jsonObject = new JSONObject(result).getJSONObject("config");
                    JSONArray mJsonArray = jsonObject.getJSONArray("labels");

                    // Builds the label list that every later updateData call sends. Each non-empty
                    // label gets the R.string.s suffix appended, while empty labels stay empty so
                    // positions line up.
                    labels = new JSONArray();
                    for (int i = 0; i < mJsonArray.length(); i++) {
                        String temp = mJsonArray.getString(i);
                        if (temp != null && !temp.isEmpty())
                            temp += getString(R.string.s);
                        labels.put(temp);
                    }
                    webview.loadUrl("javascript:reqListener(" + result + ")");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached even after a JSON error, but not when the activity is gone or
                // relation.json could not be loaded.
                layout_tx_rx.setVisibility(View.VISIBLE);

            }
        });
        webview.loadUrl(DASHBOARD_TRAFFIC);

        return localView;
    }


    /**
     * Turns one web-socket sample of station entries into rates, byte counts, signal strength and
     * running totals. A repeater entry, if present, supplies the figures; otherwise non-repeater
     * stations are summed or averaged.
     */
    public void showMonitorData(StationInfo[] sta_info){
        if (sta_info == null ) {
            web_socket_counter++;
            // With the counter starting at zero, the sixth null push in a row zeroes the station
            // count and byte fields and restarts the count.
            if (web_socket_counter >5 ){
                web_socket_counter = 0;
                textview_stations.setText("0");
                textview_rx_bytes.setText("0");
                textview_rx_bytes_unit.setText("bps");
                        textview_tx_bytes.setText("0");
                textview_tx_bytes_unit.setText("bps");
            }
            return;
        }
        else
            web_socket_counter = 0;
        try {
            int cnt = 0, tx_r = 0, rx_r = 0, rssi = 0, _rssi = 0;

            String connection_time = null;
            long rx_byte = 0, tx_byte = 0;
            long temp_rx_byte = 0, temp_tx_byte = 0;

            long rx_1_s = 0, tx_1_s = 0;
            Integer bridge_sn = null,_is_repeater = 0;
            // The counter cnt counts every non-repeater entry, even after a repeater is seen, but
            // only entries before the first repeater add to the sums.
            for (StationInfo station : sta_info) {

                if (station.is_repeater !=null &&  station.is_repeater == 1 ){
                    _is_repeater =1;
                    web_socket_mac = station.mac_addr;
                    connection_time = station.connection_time;
                    float temp_tx = station.tx_byte;
                    float temp_rx = station.rx_byte ;
                    // Repeater counters are in MB and converted to bytes; for example, 1.5 gives
                    // 1,572,864. They replace the station sums once the loop ends.
                    temp_tx_byte = (long)((temp_tx) * 1024 * 1024);
                    temp_rx_byte = (long)((temp_rx ) * 1024 * 1024);
                    tx_r = station.tx_rate;
                    rx_r = station.rx_rate;
                    rssi = station.rssi;
                }
                else{
                    cnt++;
                    if (_is_repeater ==0 ) {
                        if (connection_time == null) {
                            connection_time = station.connection_time;
                        }
                        if ( web_socket_mac == null)
                            web_socket_mac = station.mac_addr;
                        // byte counters arrive in MB
                        rx_byte = (long) (rx_byte + station.rx_byte * 1024.0 * 1024);
                        tx_byte = (long) (tx_byte + station.tx_byte * 1024.0 * 1024);
                        // Rates are summed here and divided by cnt after the loop.
                        tx_r = tx_r + station.tx_rate;
                        rx_r = rx_r + station.rx_rate;
                        // When several bridge stations appear, the last one's rssi is used.
                        if  (null != station.bridge && 1 == station.bridge.intValue())
                        {
                            bridge_sn = station.rssi;
                        }
                        // Since _rssi starts at 0, only negative readings lower it. For readings
                        // of -60 and -70 it ends at -70; for all non-negative readings it stays 0.
                        if (_rssi > station.rssi)
                            _rssi = station.rssi;
                    }
                }
            }
            // Without a repeater the rate is an integer average. For example, 100 and 50 over two
            // stations give 75, and zero stations give 0.
            tx_r = _is_repeater ==1 ? tx_r: cnt == 0 ? 0 : tx_r / cnt;
            rx_r = _is_repeater ==1 ? rx_r: cnt == 0 ? 0 : rx_r / cnt;
            // The signal shown comes from the repeater first, then a bridge station, then the
            // lowest station reading.
            rssi = _is_repeater ==1 ? rssi  :  bridge_sn != null ? bridge_sn.intValue() : _rssi;
            // The averaged rate is scaled by 1024 × 1024 before unit conversion; a rate of 54
            // becomes 56,623,104.
            rx_1_s = (long) ((rx_r) * 1024.0 * 1024);
            tx_1_s = (long) ((tx_r) * 1024.0 * 1024);
            if (_is_repeater ==1){
                tx_byte =  temp_tx_byte;
                rx_byte = temp_rx_byte;
            }
            // A total that has gone negative is reset to zero before the new sample is added.
            totalRxBytes = totalRxBytes < 0 ? 0 : totalRxBytes;
            totalTxBytes = totalTxBytes < 0 ? 0 : totalTxBytes;
            totalRxBytes = totalRxBytes + rx_byte;
            totalTxBytes = totalTxBytes + tx_byte;
            textview_stations.setText(cnt + "");
            // unitTransfer returns "value,unit", split into the number and unit views. Rates pass
            // true and byte counts pass false.
            String[] arrays = NVMUtils.unitTransfer(getContext(), rx_1_s,true).split(",");
            textview_rx_r.setText(arrays[0]);
            textview_rx_r_unit.setText(arrays[1]);

            String[] txarrays = NVMUtils.unitTransfer(getContext(), tx_1_s,true).split(",");
            textview_tx_r.setText(txarrays[0]);
            textview_tx_r_unit.setText(txarrays[1]);

            setSSIDStatus_info(textview_remote_rate,textview_remote_ssid_status, rssi);
            // Used as the divisor for the running totals; a count of zero shows 0 instead of
            // dividing.
            int cnt2 = DeviceDashboard_status.getWebSocketCounter();

            String[] arrays1 = NVMUtils.unitTransfer(getContext(), cnt2 == 0 ? 0L: totalTxBytes/cnt2,false).split(",");
            textview_total_tx_b.setText(arrays1[0]);
            textview_total_tx_b_unit.setText(arrays1[1]);
            String[] rxarrays = NVMUtils.unitTransfer(getContext(), cnt2 == 0 ? 0L: totalRxBytes/cnt2,false).split(",");
            textview_total_rx_b.setText(rxarrays[0]);
            textview_total_rx_b_unit.setText(rxarrays[1]);

            String[] tx_bytes = NVMUtils.unitTransfer(getContext(), tx_byte,false).split(",");
            String[] rx_bytes = NVMUtils.unitTransfer(getContext(), rx_byte,false).split(",");
            textview_rx_bytes.setText(rx_bytes[0]);
            textview_rx_bytes_unit.setText(rx_bytes[1]);
            textview_tx_bytes.setText(tx_bytes[0]);
            textview_tx_bytes_unit.setText(tx_bytes[1]);
            // The RSSI tool dialog, when registered, receives every successfully processed array.
            if (rssiUpdateListener != null)
                rssiUpdateListener.onRssiUpdateListener(sta_info);
            // Sends this sample's byte counts to the chart, but only once the page's script has
            // loaded.
            if (isFinished)
                setWebView(tx_byte, rx_byte);

        }catch (Exception e){
            e.printStackTrace();
            // Any failure while updating the views is reported to the listener as null.
            if (rssiUpdateListener != null)
                rssiUpdateListener.onRssiUpdateListener(null);

        }
    }

    public void addRssiUpdateListener(RssiUpdateListener updateListener) {
       rssiUpdateListener = updateListener;
    }

    //設定Webview 數據
    private void setWebView(float txSpeedData, float rxSpeedData) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("labels", labels);

            jsonObject.put("txSpeedData", txSpeedData);
            jsonObject.put("rxSpeedData", rxSpeedData);
            if (webview.getVisibility() == View.INVISIBLE)
                webview.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webview.setVisibility(View.VISIBLE);
                    }
                }, 500);
            String cmd = "javascript:updateData(" + jsonObject.toString() + ")";
            webview.loadUrl(cmd);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Hides the signal panel and the RSSI tool entry, which are not used in access-point modes.
     */
    private void initAPMode()
    {
        layout_signal.setVisibility(View.GONE);
        tv_tool.setVisibility(View.GONE);
    }

    /**
     * Fills channel, bandwidth mode, transmit power and connected SSID from the radio config. It
     * also records op_mode and enjet_enable for later calls. A null config shows "--" for channel
     * and bandwidth.
     */
    public void setRadioConfig(WifiRadioConfig inf){
        String txt_ssid = null;
        GsonRules.ChannelHtMode ht;
        String txt_channel = getString(R.string.Auto);
        boolean isUnknownCH = false;
        String txt_TxPower = null;
        if (inf != null){
            txt_ssid = inf.STA_mode_stat== null ? null:  inf.STA_mode_stat.connect_to_ssid;
            op_mode = NVMUtils.getModeEnumFromTag(false, inf.opmode,true);
            // A channel of 0 or below displays as Auto, and a positive one as its number; for
            // example, 6 shows "6".
            txt_channel = inf.cur_channel == null ? null : (inf.cur_channel >0 ? inf.cur_channel + "" :  getString(R.string.Auto) );
            txt_TxPower = inf.tx_power+ "";
            enjet_enable = inf.enjet_enable;
            ht = AttributeValidator.RestEnum.fromTag(GsonRules.ChannelHtMode.class, inf.cur_ht_mode);
        }
        else {
            ht = null;
            txt_channel = null;
        }
        if (op_mode!= null ) {
            switch (op_mode) {
                case ACCESS_POINT:
                case WDS_AP:
                    initAPMode();
                    break;
                default:
                    break;
            }
        }
        textview_detail_ap.setText( txt_ssid == null ?  "--": txt_ssid);
        // The channel is shown only when the bandwidth mode is known; a missing or NA mode turns
        // both fields into "--".
        isUnknownCH = ht == null || ht == GsonRules.ChannelHtMode.NA;
        textview_channel.setText(txt_channel == null || isUnknownCH ? "--" : txt_channel  );
        textview_TxPower.setText(txt_TxPower == null ? "--" : txt_TxPower);
        textview_channelHT.setText(isUnknownCH ? "--" : ht.getDisplayTag(getContext()));
    }

    /**
     * Accepts a new SSID map and redraws the SSID, security and password fields. The map must hold
     * at least one entry, because only its first entry is read.
     */
    public void updateSsidList( Map<GsonRules.OpMode, Object> ssid_map,GsonRules.SsidMode smode) {
        Map.Entry<GsonRules.OpMode, Object> entry_op = ssid_map.entrySet().iterator().next();
        switch (entry_op.getKey()) {
            case ACCESS_POINT:
            case WDS_AP:

                // In access-point modes, only the enjet SSID list is accepted when enjet is
                // enabled, and only the null mode otherwise; other lists are ignored.
                GsonRules.SsidMode	mode = enjet_enable ? GsonRules.SsidMode.enjet : null;
                if(smode != mode)
                    return;
                break;
            default:
                break;
        }
        wifiSSIDConfigMap = new HashMap<>(ssid_map);
        setSSIDList(radioType);
    }
    /**
     * Returns {ssid, encryption, passphrase} for the given radio tag, with null entries when
     * nothing matches.
     */
    private String[] resolveSSIDData( String  radioType) {
        String[] datas =new String[3];
        if (wifiSSIDConfigMap == null || wifiSSIDConfigMap.isEmpty())
            return datas;
        GsonRules.OpMode opMode = wifiSSIDConfigMap.keySet().iterator().next();
        Object modeObject = wifiSSIDConfigMap.values().iterator().next();
        if (modeObject == null)
            return datas;

        switch (opMode) {
            case ACCESS_POINT:
            case WDS_AP: {
                // In AP modes the value maps radio tag to named WifiConfig entries, and the first
                // entry in the map's iteration order is used.
                Map< String,  Map<String, WifiConfig> >temp_wifiSSIDConfigMap = new HashMap<>((Map<String,  Map<String, WifiConfig>> ) modeObject);
                if (temp_wifiSSIDConfigMap.containsKey(radioType)) {
                    Map<String, WifiConfig> radioMap = temp_wifiSSIDConfigMap.get(radioType);
                    if (radioMap.isEmpty())
                        return datas;
                    Map.Entry<String, WifiConfig> first = radioMap.entrySet().iterator().next();
                    datas[0] = first.getValue().ssid_name;
                    datas[1] = first.getValue().wireless_security == null ? null : first.getValue().wireless_security.encryption;
                    datas[2] = first.getValue().wireless_security == null ? null : first.getValue().wireless_security.wpa.passphrase;
                }
                break;
            }
            case STA:
            case WDS_STA:
                if (modeObject instanceof  Map){
                    Map<String, Object> ssidInfoObjectMap = (Map<String, Object>) modeObject;
                    if (ssidInfoObjectMap.containsKey(radioType) ) {
                        Object ob =   ssidInfoObjectMap.get(radioType);
                        // In station modes the radio entry is either one StaModeConfig or a map of
                        // WifiConfig, handled like the AP case.
                        if (ob instanceof StaModeConfig) {
                            StaModeConfig staModeConfig = (StaModeConfig) ob;
                            datas[0] = staModeConfig.ssid_name;
                            datas[1] = staModeConfig.encryption;
                            datas[2] = staModeConfig.wpa.passphrase;
                        }
                        else {
                            Map<String, WifiConfig> radioMap = (Map<String, WifiConfig>) ob;
                            if (radioMap.isEmpty())
                                break;
                            Map.Entry<String, WifiConfig> first = radioMap.entrySet().iterator().next();
                            datas[0] = first.getValue().ssid_name;
                            datas[1] = first.getValue().wireless_security == null ? null : first.getValue().wireless_security.encryption;
                            datas[2] = first.getValue().wireless_security == null ? null : first.getValue().wireless_security.wpa.passphrase;
                        }
                    }
                }
                break;
            case WDS_BRIDGE :
                if (modeObject instanceof  Map){
                    Map<String, Object> ssidInfoObjectMap = (Map<String, Object>) modeObject;
                    if (ssidInfoObjectMap.containsKey(radioType) ) {
                        WdsLinkConfig linkInfo = (WdsLinkConfig) ssidInfoObjectMap.get(radioType);
                        // A WDS bridge shows empty strings rather than "--", because setSSIDList
                        // only substitutes "--" for null.
                        datas[0] = "";
                        datas[1] = "";
                        datas[2] = "";
                    }
                }
                break;
            default:
                break;
        }
        return datas;
    }
    /**
     * A DISABLED encryption is shown in red as the NoneType string. A tag that resolves to no type
     * shows "--" in the normal colour.
     */
    private void setSSIDList(GsonRules.WifiRadioType type) {
        String[] datas = resolveSSIDData(type.getTag());
        String txt_ssid = datas[0];
        String txt_security_ = datas[1];
        String txt_pwd = datas[2];
        GsonRules.EncryptType security = AttributeValidator.RestEnum.fromTag(GsonRules.EncryptType.class, txt_security_);
        boolean isUnknownSecurity = false;
        textview_ssid_name.setText(txt_ssid == null ? "--" : txt_ssid);
        textview_ssid_pwd.setText(txt_pwd == null ? "--" : txt_pwd);
        isUnknownSecurity = security == GsonRules.EncryptType.DISABLED;
        textview_security.setTextColor(isUnknownSecurity ? getResources().getColor(R.color.setting_text_red) : getResources().getColor(R.color.login_text_gery));
        textview_security.setText( security == null ? "--" :   (isUnknownSecurity ? getString(R.string.NoneType) : security.getTag() ));
    }
    /**
     * Sets the MAC and the station count for this radio, looked up in station_counts by the
     * radio's tag. With no radio type the count shows 0.
     */
    public void updateSysInfo(SysInfo _inf){
        int cnt = 0;
        if (radioType!= null ) {
            cnt = _inf.station_counts.get(radioType.getTag()).counts;
        }
        textview_mac.setText(_inf.mac_address);
        textview_stations.setText(cnt + "");
    }
    /**
     * The signal value is truncated to an integer, then NVMUtils maps it to a status string, a
     * badge background and a text colour.
     */
    private void setSSIDStatus_info(TextView textview_remote_rate, TextView textview_remote_ssid_status,double rssi_){
        int rssi = (int) rssi_;
        textview_remote_rate.setText(rssi+"");
        textview_remote_ssid_status.setText(getResources().getString(NVMUtils.RSSIStatus.transferRSSIStatus(rssi)));
        textview_remote_ssid_status.setBackground(getResources().getDrawable(NVMUtils.RSSIStatus.transferRSSIBackgroundColor(rssi)));
        textview_remote_rate.setTextColor(getResources().getColor(NVMUtils.RSSIStatus.transferRSSIColor(rssi)));
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layout_station) {
                // The station list opens only once setRadioConfig has produced a known mode. It is
                // started through the activity so the result returns to the activity under its
                // station request code.
                if (op_mode != null && op_mode!= GsonRules.OpMode.UNKNOWN_MODE) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(),DeviceDashboard_status_StationList.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("op_mode", op_mode);
                    bundle.putSerializable("radio_type", radioType);
                    bundle.putString("ssidid", "1");
                    bundle.putBoolean("enjet_enable", enjet_enable);
                    bundle.putStringArrayList("supportSsidModes", DeviceDashboard_status.getSsidMode());
                    intent.putExtras(bundle);
                    getActivity().startActivityForResult(intent, DeviceDashboardActivity.RESULT_CODE_CONFIG_STATUS_STATION_LOGIN);
                }
        } else if (id == R.id.tv_tool) {
                    // The dialog registers its own listener, so later showMonitorData calls feed
                    // it station arrays. onRSSIDone does not remove that listener.
                    RssiToolDialog you_got_rssi_toollog = new RssiToolDialog(getContext(), new RssiToolDialog.ClientFilterListener() {
                        @Override
                        public void onRSSIShow(RssiUpdateListener listener) {
                            addRssiUpdateListener(listener);
                        }

                        @Override
                        public void onRSSIDone() {
                        }
                    });
                    you_got_rssi_toollog.show();
        }
    }
}
