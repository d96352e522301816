/*
 * Shows one Wi-Fi client's details and live traffic, and drives a login to that client.
 * onCreateView binds the views, loads a local chart page into two WebViews and fills the fixed
 * fields from the arguments through setData. showMonitorData then takes station snapshots, updates
 * the numbers and pushes values to each chart once its page has loaded. Login starts from the
 * dialog opened by the more button and goes through DeviceDashboard_status_StationList.login. The
 * result comes back through the static loginResult, which reaches the live fragment through mThis:
 * success saves the credentials and finishes the activity, and any other outcome reopens a login
 * dialog.
 */
package com.Melberel.EnJet.Dashboard.Status;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.Melberel.EnJet.R;
import com.Melberel.EnJet.View.ClientInfoDialogFragment;
import com.Melberel.EnJet.View.LoginDialogFragment;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;
import com.Melberel.EnJet.storage.StationInfo;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.TransferAgent;
import com.lorsara.util.connect2.gson.GsonRes;

import connect.bonjour.BonjourWatcher;
import connect.gson.Account;
import connect.gson.LoginInfo;
import connect.gson.metadata.GsonRules;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Dashboard(Status) -- > Wlan(wifi) -- > client info.
 */
public class Tab_DeviceDashboard_ClientInfo extends Fragment implements View.OnClickListener, ClientInfoDialogFragment.OnAddDialogListener, LoginDialogFragment.LoginDialogListener {
    private static final String TAG = "Dashboard_ClientInfo";
    private static final boolean DEBUG = false;

    /**
     * Local HTML chart page loaded into both traffic WebViews; the code calls its reqListener and
     * updateData functions through javascript: URLs.
     */
    private static final String DASHBOARD_TRAFFIC = "file:///android_asset/dashboard_traffic.html";
    private TextView textview_title;
    private TextView textview_device_name;
    private TextView textview_product_name;
    private TextView textview_ip;
    private TextView textview_signal;
    private TextView textview_signal_status;
    private TextView textview_tx_rate;
    private TextView textview_rx_rate;
    private TextView textview_rx_rate_unit;
    private TextView textview_tx_rate_unit;
    private TextView textview_connection_time;
    private TextView textview_tx_bytes;
    private TextView textview_rx_bytes;
    private TextView textview_tx_bytes_unit;
    private TextView textview_rx_bytes_unit;
    private RelativeLayout layout_device;
    private LinearLayout layout_firmware;
    private TextView textview_mac;
    private TextView textview_firmware;
    private ImageButton btn_more;

    private RelativeLayout layout_tx;
    private RelativeLayout layout_rx;
    private WebView webview_tx;
    private WebView webview_rx;

    private LinearLayout layout_back;
    /**
     * Client MAC from the arguments. It is shown as the MAC, is used as the title for other
     * products, and is matched as a substring against each station's upper-cased MAC in
     * showMonitorData.
     */
    private String wlan_mac;
    /**
     * MAC of the discovered device info; it keys the credential database and is passed to the
     * login call.
     */
    private String mac = null; // device mac address
    private String device_name; // host name;
    private String ip6Address; //ip6 address
    private String username;
    private String password;
    private String result_rx;
    private String result_tx;
    private boolean isEnjetProduct = false;
    /**
     * Set when the matching chart page finishes loading; showMonitorData pushes data to a chart
     * only once its flag is true.
     */
    private boolean isFinished_rx = false;
    private boolean isFinished_tx = false;

    /**
     * Chart labels built from relation.json by whichever page finishes loading. Both pages build
     * the same list from the same file, and setWebView sends it with every update.
     */
    private JSONArray labels;
    private ImageView imageview_device;
    private GsonRules.OpMode op_mode;
    private BonjourWatcher.BonjourDBHelper helper = null;
    /**
     * Device port for login, taken from NVMUtils.getHostPort in setData.
     */
    int port;
    private BonjourDeviceInfo bonjourDeviceInfo = null;

    public Tab_DeviceDashboard_ClientInfo() {
    }
    /**
     * Creates the fragment without arguments; setData needs a bundle holding "info", so callers
     * must set one before the view is created.
     */
    public static Tab_DeviceDashboard_ClientInfo newInstance() {
        Tab_DeviceDashboard_ClientInfo fragment = new Tab_DeviceDashboard_ClientInfo();
        return fragment;
    }
    public static Tab_DeviceDashboard_ClientInfo mThis;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_tab__device_dashboard__client_info, container, false);
        // Static hook for loginResult; it points at the most recently created view of this
        // fragment until that view is destroyed.
        mThis = this;
        textview_title = (TextView) view.findViewById(R.id.textview_title);
        textview_device_name = (TextView) view.findViewById(R.id.textview_device_name);
        textview_product_name = (TextView) view.findViewById(R.id.textview_product_name);
        textview_ip = (TextView) view.findViewById(R.id.textview_ip);
        textview_signal = (TextView) view.findViewById(R.id.textview_signal);
        textview_signal_status = (TextView) view.findViewById(R.id.textview_signal_status);
        textview_tx_rate = (TextView) view.findViewById(R.id.textview_tx_rate);
        textview_tx_rate_unit = (TextView) view.findViewById(R.id.textview_tx_rate_unit);
        textview_rx_rate = (TextView) view.findViewById(R.id.textview_rx_rate);
        textview_rx_rate_unit = (TextView) view.findViewById(R.id.textview_rx_rate_unit);
        textview_tx_bytes = (TextView) view.findViewById(R.id.textview_tx_bytes);
        textview_tx_bytes_unit = (TextView) view.findViewById(R.id.textview_tx_bytes_unit);
        textview_rx_bytes = (TextView) view.findViewById(R.id.textview_rx_bytes);
        textview_rx_bytes_unit = (TextView) view.findViewById(R.id.textview_rx_bytes_unit);
        textview_connection_time = (TextView) view.findViewById(R.id.textview_connection_time);
        textview_mac = (TextView) view.findViewById(R.id.textview_mac);
        textview_firmware = (TextView) view.findViewById(R.id.textview_firmware);
        layout_device = view.findViewById(R.id.layout_device);
        layout_firmware = view.findViewById(R.id.layout_firmware);
        layout_back = (LinearLayout) view.findViewById(R.id.layout_back);
        layout_back.setOnClickListener(this);
        btn_more = (ImageButton) view.findViewById(R.id.btn_more);
        btn_more.setOnClickListener(this);

        // Credential database shared by onClickLogIn and saveAccountPassword.
        helper = BonjourWatcher.BonjourDBHelper.getInstance(getActivity());

        imageview_device = view.findViewById(R.id.imageview_device);

        layout_tx = view.findViewById(R.id.layout_tx);
        layout_rx = view.findViewById(R.id.layout_rx);
        webview_tx = view.findViewById(R.id.webview_tx);
        webview_rx = view.findViewById(R.id.webview_rx);
        // The chart stays hidden until setWebView first sends data and then appears 500 ms later;
        // its container is shown when the page finishes loading.
        webview_rx.setVisibility(View.INVISIBLE);

        WebSettings web_setting = webview_rx.getSettings();
        // 儲存內, 保存数据,以保证HTML5-Storage得以使用
        web_setting.setDomStorageEnabled(true);
        // 啟用JavaScript
        web_setting.setJavaScriptEnabled(true);
        // 不允许打开JavaScript窗口
        web_setting.setJavaScriptCanOpenWindowsAutomatically(false);
        // 顯示縮放控制項
        web_setting.setBuiltInZoomControls(true);
        web_setting.setSupportZoom(false);
        // h5 快取模式
        web_setting.setCacheMode(-1);

        //Set this if you want the webview to stay in the app and not open the browser when you hit a link
        webview_rx.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Every link loads inside the same WebView; returning true keeps the system from
                // handing it to another app.
                view.loadUrl(url);
                return true;
            }

            public void onPageFinished(WebView view, String url) {
                // The flag is set before the activity and JSON checks, so updates are still pushed
                // even when the labels could not be built.
                isFinished_rx = true;
                // A page that finishes after the fragment has left its activity is not set up.
                if (getActivity() == null) return;
                // 解析JSON資料
                result_rx = NVMUtils.loadJSONFromAsset(getActivity(), "relation.json");
                if (result_rx == null) {
                    return;
                }
                try {
                    JSONObject jsonResult = new JSONObject(result_rx);
                    JSONObject obj = new JSONObject();

                    // 元件參數
                    JSONObject config = jsonResult.getJSONObject("config");
                    JSONArray labels_s = config.getJSONArray("labels");
                    labels = new JSONArray();
                    for (int i = 0; i < labels_s.length(); i++) {
                        String lable_ss = labels_s.getString(i);
                        // A non-empty label gets the R.string.s text appended and an empty one is
                        // kept. For example, ["5","","10"] becomes 5 plus that text, "", and 10
                        // plus that text.
                        labels.put((lable_ss != null && lable_ss.isEmpty() == false) ? (lable_ss + getString(R.string.s)) : lable_ss);
                    }
                    // Passes the whole relation.json text to the page's reqListener as a
                    // JavaScript object literal.
                    webview_rx.loadUrl("javascript:reqListener(" + result_rx + ")");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The container becomes visible even after a JSON error, but not when
                // relation.json could not be read.
                layout_rx.setVisibility(View.VISIBLE);
            }
        });
        // Loading starts here; the onPageFinished above runs later, on the main thread.
        webview_rx.loadUrl(DASHBOARD_TRAFFIC);

        webview_tx.setVisibility(View.INVISIBLE);

        WebSettings web_setting2 = webview_tx.getSettings();
        // 儲存內, 保存数据,以保证HTML5-Storage得以使用
        web_setting2.setDomStorageEnabled(true);
        // 啟用JavaScript
        web_setting2.setJavaScriptEnabled(true);
        // 不允许打开JavaScript窗口
        web_setting2.setJavaScriptCanOpenWindowsAutomatically(false);
        // 顯示縮放控制項
        web_setting2.setBuiltInZoomControls(true);
        web_setting2.setSupportZoom(false);
        // h5 快取模式
        web_setting2.setCacheMode(-1);

        //Set this if you want the webview to stay in the app and not open the browser when you hit a link
        webview_tx.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                view.loadUrl(url);
                return true;
            }

            public void onPageFinished(WebView view, String url) {
                // Same steps as the receive chart. Both pages rebuild the shared labels field from
                // the same file.
                isFinished_tx = true;
                // A page that finishes after the fragment has left its activity is not set up.
                if (getActivity() == null) return;
                // 解析JSON資料
                result_tx = NVMUtils.loadJSONFromAsset(getActivity(), "relation.json");
                if (result_tx == null) {
                    return;
                }
                try {
                    JSONObject jsonResult = new JSONObject(result_tx);
                    JSONObject obj = new JSONObject();

                    // 元件參數
                    JSONObject config = jsonResult.getJSONObject("config");
                    JSONArray labels_s = config.getJSONArray("labels");
                    labels = new JSONArray();
                    for (int i = 0; i < labels_s.length(); i++) {
                        String lable_ss = labels_s.getString(i);
                        labels.put((lable_ss != null && lable_ss.isEmpty() == false) ? (lable_ss + getString(R.string.s)) : lable_ss);
                    }
                    webview_tx.loadUrl("javascript:reqListener(" + result_tx + ")");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                layout_tx.setVisibility(View.VISIBLE);
            }
        });
        webview_tx.loadUrl(DASHBOARD_TRAFFIC);

        // setData writes to the views bound above and reads the arguments, so it runs last.
        setData();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the static hook only if it still points here, so destroying an older view does
        // not cut off a newer fragment that set it.
        if (mThis == this) {
            mThis = null;
        }
    }

    /**
     * Requires an arguments bundle with a BonjourDeviceInfo under "info"; without either, the
     * calls below throw. Product devices show name, model, icon and firmware. Other clients show
     * the MAC as the title and hide the device and firmware sections.
     */
    private void setData() {
        Bundle bundle = getArguments();
        isEnjetProduct = bundle.getBoolean("isEnjetProduct", false);
        wlan_mac = bundle.getString("wlan_mac", null);
        op_mode = (GsonRules.OpMode) (bundle.getSerializable("op_mode") == null ? null : bundle.getSerializable("op_mode"));
        bonjourDeviceInfo = (BonjourDeviceInfo) bundle.getSerializable("info");
        mac = bonjourDeviceInfo.macAddress;
        device_name = bonjourDeviceInfo.name;
        ip6Address = bonjourDeviceInfo.ip6Address;
        port = NVMUtils.getHostPort();

        textview_mac.setText(wlan_mac);
        textview_ip.setText(bonjourDeviceInfo.ipAddress);
        // The more button is hidden only for a non-product client whose op_mode is STA or WDS_STA;
        // a null op_mode keeps it visible.
        btn_more.setVisibility((isEnjetProduct == false && (op_mode == GsonRules.OpMode.STA || op_mode == GsonRules.OpMode.WDS_STA))? View.GONE : View.VISIBLE);
        if (isEnjetProduct) {
            textview_title.setText(device_name);
            textview_device_name.setText(device_name);
            textview_product_name.setText(NVMUtils.resolveProductName(bonjourDeviceInfo.model, getActivity()));
            imageview_device.setImageDrawable(NVMUtils.getDeviceIconDrawable(getActivity(), bonjourDeviceInfo.model));
            textview_firmware.setText(bonjourDeviceInfo.version);
        } else {
            textview_title.setText(wlan_mac);
            layout_device.setVisibility(View.GONE);
            layout_firmware.setVisibility(View.GONE);
        }
    }

    /**
     * Takes the first station whose upper-cased MAC is a substring of wlan_mac and shows its
     * figures. With no match, every number is 0 and the connection time is null. Because size is
     * at most 1, the divisions below return the matched values unchanged. A null array leaves the
     * views as they were.
     */
    public void showMonitorData(StationInfo[] stationInfos) {
        if (stationInfos == null) {
            return;
        }

        String connection_time = null;
        float tx_bytes = 0; // bytes
        float rx_bytes = 0; // bytes
        int tx_rates = 0;
        int rx_rates = 0;
        int rssis = 0;
        int size = 0;
        connection_time = null;
        for (StationInfo info : stationInfos) {
            String client_mac = info.mac_addr.toUpperCase();
            if (wlan_mac != null && wlan_mac.contains(client_mac)) {
                connection_time = info.connection_time;
                // Byte counters are multiplied by 1024*1024 before display; for example, a tx_byte
                // of 2 becomes 2097152.
                tx_bytes += info.tx_byte.floatValue() * Long.valueOf(1024*1024);
                rx_bytes += info.rx_byte.floatValue() * Long.valueOf(1024*1024);
                tx_rates += info.tx_rate;
                rx_rates += info.rx_rate;
                rssis += info.rssi;
                size = 1;
                break;
            }
        }

        rx_rates = size == 0 ? 0 : rx_rates / size;
        tx_rates = size == 0 ? 0 : tx_rates / size;
        rssis = size == 0 ? 0 : rssis / size;
        // Rates are multiplied by 1024*1024 too and flagged true, while byte totals are flagged
        // false. The result is split on a comma into number and unit, and index 1 assumes a comma
        // is present. The station's tx rate fills the rx rate views and its rx rate fills the tx
        // views.
        String[] tx_speeds = NVMUtils.unitTransfer(getContext(), tx_rates * Long.valueOf(1024*1024), true).split(",");
        textview_rx_rate.setText(tx_speeds[0]);
        textview_rx_rate_unit.setText(tx_speeds[1]);
        String[] rx_speeds = NVMUtils.unitTransfer(getContext(), rx_rates * Long.valueOf(1024*1024), true).split(",");
        textview_tx_rate.setText(rx_speeds[0]);
        textview_tx_rate_unit.setText(rx_speeds[1]);

        setSSIDStatus_info(rssis);

        textview_connection_time.setText(NVMUtils.transferDateTime(getContext(), connection_time));

        // Byte totals are crossed the same way: the station's rx bytes fill the tx byte views and
        // its tx bytes fill the rx byte views.
        String[] speeds = NVMUtils.unitTransfer(getContext(), (long) rx_bytes, false).split(",");
        tx_speeds = NVMUtils.unitTransfer(getContext(), (long) tx_bytes, false).split(",");
        textview_rx_bytes.setText(tx_speeds[0]);
        textview_rx_bytes_unit.setText(tx_speeds[1]);
        textview_tx_bytes.setText(speeds[0]);
        textview_tx_bytes_unit.setText(speeds[1]);

        // The tx chart gets the station's rx bytes as its tx series, and the rx chart gets the
        // station's tx bytes as its rx series. A chart whose page has not finished loading gets
        // nothing this round.
        if (isFinished_tx) {
            setWebView(webview_tx, rx_bytes, 0);
        }

        if (isFinished_rx) {
            setWebView(webview_rx, 0, tx_bytes);
        }
    }

    /**
     * Sends the labels plus one tx and one rx value to the page's updateData. The first call on a
     * still-hidden WebView schedules it to appear 500 ms later; later calls find it already
     * visible.
     */
    private void setWebView(WebView webView, float txbytes, float rxbytes) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("labels", labels);
            obj.put("txSpeedData", txbytes);
            obj.put("rxSpeedData", rxbytes);
            if (webView.getVisibility() == View.INVISIBLE) {
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.setVisibility(View.VISIBLE);
                    }
                }, 500);
            }
            webView.loadUrl("javascript:updateData(" + obj.toString() + ")");
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Shows the RSSI and maps it through NVMUtils.RSSIStatus to a label string, a text color and a
     * status background; with no matching station, the value shown is 0.
     */
    private void setSSIDStatus_info(int rssis) {
        textview_signal.setText(rssis + "");
        Resources resources = getResources();
        textview_signal_status.setText(resources.getString(NVMUtils.RSSIStatus.transferRSSIStatus(rssis)));
        textview_signal.setTextColor(resources.getColor(NVMUtils.RSSIStatus.transferRSSIColor(rssis)));
        Drawable drawable = resources.getDrawable(NVMUtils.RSSIStatus.transferRSSIBackgroundColor(rssis));
        textview_signal_status.setBackground(drawable);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_back: // back
                getActivity().onBackPressed();
                break;
            case R.id.btn_more: // more
                showDialog();
                break;
        }
    }

    /**
     * Replaces any fragment tagged "dialog" in one back-stack transaction and opens
     * ClientInfoDialogFragment with isLogin taken from isEnjetProduct and with the op mode. This
     * fragment is set as the target and implements the dialog's listener through onClickLogIn,
     * onClickKickOut and onClickCancel.
     */
    private void showDialog() {
        //get fragment manager
        FragmentManager fm = getFragmentManager();
        //transaction insures that only one instance of the dialog can be seen
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        //show the dialog
        ClientInfoDialogFragment pairingDialog = new ClientInfoDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isLogin", isEnjetProduct);
        bundle.putSerializable("op_mode", op_mode);
        pairingDialog.setArguments(bundle);
        pairingDialog.setTargetFragment(this, 0);
        pairingDialog.show(ft, "dialog");
    }

    /**
     * Pops the latest back-stack entry of this fragment's manager; with no manager or no entries,
     * nothing happens.
     */
    public void backToStationListFragment() {
        FragmentManager fm = getFragmentManager();
        if (fm != null && fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        }
    }
    /**
     * Looks up stored credentials under the device's upper-cased MAC, falling back to the default
     * account when there is no row or no stored account. Null default fields become empty strings,
     * and login rejects only nulls, so an empty pair is still sent. A stored IPv6 address fills
     * ip6Address only when none came with the arguments.
     */
    @Override
    public void onClickLogIn() {
        // 登入
        BonjourDeviceInfo info = helper.queryDeviceInfo(mac.toUpperCase());
        if (info == null || info.account == null || info.account.isEmpty()) {
            Account account = NVMUtils.getDefaultAccount(getActivity());
            username = account.username == null ? "" : account.username;
            password = account.password == null ? "" : account.password;
        } else {
            username = info.account;
            password = info.password;
        }
        if (info != null && (ip6Address == null || ip6Address.isEmpty())) {
            ip6Address = info.ip6Address;
        }
        // The bare address is passed without brackets or a scheme, unlike in onLoginSubmit. The
        // boolean is ignored, and the username and password fields are already set either way.
        login(username, password, ip6Address, port);
    }

    /**
     * Saves the credentials before checking the activity, so they are stored even after the
     * fragment has left it. It then returns the device info, now carrying the account and
     * password, as RESULT_OK and closes the activity.
     */
    private void gotoDeviceDashboard() {
        saveAccountPassword();
        if (getActivity() == null) return;
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("info", bonjourDeviceInfo);
        intent.putExtras(bundle);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Static entry point for the login outcome. Only a LoginInfo counts as success; null, GsonRes
     * or anything else reopens the login dialog with the username filled in and the password
     * blank. Nothing happens before a view has been created or after it has been destroyed.
     */
    public static void loginResult(Object obj) {
        if (mThis == null) {
            return;
        }
        if (obj == null) {// login time out
            // Failed attempts reopen the dialog with the raw IPv6 address; showAskLoginDialog adds
            // the brackets.
            mThis.showAskLoginDialog(mThis.ip6Address, mThis.port, mThis.username, "", mThis.device_name);
        } else if (obj instanceof LoginInfo) {// login ok
            mThis.gotoDeviceDashboard();
        } else if (obj instanceof GsonRes) {// login fail
            GsonRes res = (GsonRes) obj;
            mThis.showAskLoginDialog(mThis.ip6Address, mThis.port, mThis.username, "", mThis.device_name);
        } else {// time out
            mThis.showAskLoginDialog(mThis.ip6Address, mThis.port, mThis.username, "", mThis.device_name);
        }
    }


    //save account & password
    private void saveAccountPassword() {
        // The in-memory device always gets the credentials. A database row found under the
        // upper-cased MAC is updated. Otherwise the device from the station list's map, looked up
        // by the MAC as given, is added with them. If the map has no entry, nothing is written.
        BonjourDeviceInfo info = DeviceDashboard_status_StationList.getBonjourDeviceInfo().get(mac);
        bonjourDeviceInfo.account = username;
        bonjourDeviceInfo.password = password;
        if (helper.hasData(mac.toUpperCase())) {
            helper.updateLoginAccount(mac, username, password);
        } else {
            if (info == null) {
                return;
            }
            info.account = username;
            info.password = password;
            helper.addData(info);
        }
    }

    /**
     * Replaces any fragment tagged "asklogin" and opens LoginDialogFragment with the host in
     * brackets, so fe80::1 becomes [fe80::1]. This fragment is the target and handles
     * onLoginSubmit and onLoginCancel. It always returns true.
     */
    public boolean showAskLoginDialog(final String ip6Address, final int port
            , final String defaultAcc, final String defaultPwd, final String hostname) {
        FragmentManager fm = getFragmentManager();
        //transaction insures that only one instance of the dialog can be seen
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("asklogin");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        //show the dialog
        LoginDialogFragment newFragment = new LoginDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("deviceName", hostname);
        bundle.putString("username", defaultAcc);
        bundle.putString("password", defaultPwd);
        bundle.putString("host", "[" + ip6Address + "]");
        bundle.putInt("port", port);
        newFragment.setArguments(bundle);
        newFragment.setTargetFragment(this, 0);
        newFragment.show(ft, "asklogin");
        return true;
    }


    /**
     * Cancelling the client dialog needs no action here.
     */
    @Override
    public void onClickCancel() {
    }

    @Override
    public void onClickKickOut() {
        // Kicking works only when the host activity is DeviceDashboard_status_StationList; that
        // activity gets the client MAC from the arguments.
        if (getActivity() != null && getActivity() instanceof DeviceDashboard_status_StationList) {
            ((DeviceDashboard_status_StationList) getActivity()).kickDevice(wlan_mac);
        }
    }

    @Override // 用戶取消登入. 取消顯示登入畫面.
    public void onLoginCancel(String macAddress) {
        // Goes back one back-stack entry instead of closing the activity.
        backToStationListFragment();
    }

    @Override
    public void onLoginSubmit(String host, int port, String username, String password, String mac_address) {
        boolean isIPv6 = TransferAgent.isIPv6Host(host);
        String h = isIPv6 ? (host.startsWith("[") ? host : ("[" + host + "]")) : host;
        String url = "https://" + h;
        if (login(username, password, url, port)) {
            this.username = username;
            this.password = password;
        }
    }

    /**
     * Returns false without a request for null credentials, a null or empty host, or a port of
     * zero or less; an empty username or password still passes. Otherwise it passes the device MAC
     * and these arguments to DeviceDashboard_status_StationList.login and returns that call's
     * boolean.
     */
    private boolean login(String username, String password, String ipv6, int port) {
        if (username == null || password == null || ipv6 == null || ipv6.isEmpty() || port <= 0) {
            return false;
        }
        return DeviceDashboard_status_StationList.login(mac, username, password, ipv6, port);
    }
}
