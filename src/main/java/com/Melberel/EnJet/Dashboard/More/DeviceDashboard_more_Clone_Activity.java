/*
 * Clones Wi-Fi settings from the device behind the default connector (the source) onto another
 * device picked from a Bonjour-discovered list (the target). Restore logs into the target when it
 * differs from the last device logged into, then fetches capabilities, per-radio configs, the
 * op-mode SSID or STA config and the SSID management config through chains of asynchronous
 * requests, where each callback starts the next stage. devTaskCount counts requests in flight, and
 * the need* flags mark stages still missing. checkRequests runs after each fetch callback; once
 * nothing is pending and no fetch flag is set, setConfigData writes merged values to the target.
 * saveRunnable then polls until the writes finish and calls apply, which closes the screen on
 * success.
 */
package com.Melberel.EnJet.Dashboard.More;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.Adapter.CloneDeviceAdapter;
import com.Melberel.EnJet.BaseActivity;
import com.Melberel.EnJet.Dashboard.DeviceDashboardActivity;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.fragment.LoadingFragment;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;
import com.Melberel.EnJet.storage.CloneRadioInfo;
import com.Melberel.EnJet.storage.CloneWifiConfig;
import com.Melberel.EnJet.storage.DeviceBackup_Info;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.LOG;
import com.lorsara.util.connect2.ApiException;
import com.lorsara.util.connect2.HttpConnectorBase;
import com.lorsara.util.connect2.TransferAgent;
import com.lorsara.util.connect2.gson.GsonRes;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import connect.HttpConnector;
import connect.bonjour.BonjourWatcher;
import connect.gson.Account;
import connect.gson.DevCapability;
import connect.gson.DeviceDiscInfo;
import connect.gson.LoginInfo;
import connect.gson.SsidConfig;
import connect.gson.StaModeConfig;
import connect.gson.TrafficShaping;
import connect.gson.WifiConfig;
import connect.gson.WifiRadioConfig;
import connect.gson.metadata.GsonRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as its own click listener for the back, search, cancel and restore controls, and as the
 * SearchView query listener that filters the device list.
 */
public class DeviceDashboard_more_Clone_Activity extends BaseActivity implements View.OnClickListener
        , SearchView.OnQueryTextListener
{
    private final static String TAG = "DeviceDashboard_Clone";
    private final static boolean DEBUG = false;
    private final static String source = "source";
    private final static String target = "target";

    /**
     * Set from the adapter's selected tag on restore; reset to -1 whenever the search text changes
     * the filtered list.
     */
    private int mPosition;
    private static final int FUNC_DEVICE_CLONE = 110;
    private DeviceDashboard_more_Clone_Activity mThis;
    private RecyclerView recyclerview;
    /**
     * Connector to the source device, taken from the default HttpConnector instance; each fetch
     * helper tests updater == conn to tell source requests from target requests.
     */
    private HttpConnector conn;
    /**
     * Connector for the selected target, looked up by its upper-cased MAC on each restore press;
     * null until the first restore.
     */
    private HttpConnector conn_device;
    private RelativeLayout layout_searchview;
    private SearchView searchview;
    private ImageButton imageBtn_searchIcon;
    private TextView btn_search_cancel;
    private CloneDeviceAdapter mAdapter;
    /**
     * Backing list shared with mAdapter; discovery callbacks append to it and hand it back through
     * setdata.
     */
    private ArrayList<DeviceDiscInfo> devicelist = new ArrayList<>();
    /**
     * Created with no looper argument during activity construction, so it uses the main thread's
     * looper; all request callbacks and the save polling run on it.
     */
    private Handler updateHandler = new Handler();
    private Button btn_restore;
    private RelativeLayout progressMask;
    /**
     * Number of fetch or set requests dispatched but not yet answered. Each callback decrements it
     * before starting follow-up requests, so checkRequests and saveRunnable can treat a value of
     * zero or less as idle.
     */
    private int devTaskCount = 0;
    /**
     * Target radio configs keyed by radio type. setConfigData overwrites fields in them, and a
     * successful radio write removes that entry, so a later getTargetData fetches it again.
     */
    private Map<GsonRules.WifiRadioType, WifiRadioConfig> wifiRadioConfig = new HashMap<>();
    /**
     * Source radio values (country, tx power, channel, HT mode, EnJet flag) to copy onto the
     * target, keyed by radio type.
     */
    private Map<GsonRules.WifiRadioType, CloneRadioInfo> wifiRadioCloneData = new HashMap<>();
    /**
     * SSID name, passphrase and related values taken from the source's op-mode config; traffic
     * shaping is kept only while the source's EnJet is off.
     */
    private CloneWifiConfig wifiConfigCloneData = null;
    /**
     * Holds the target's op-mode config as returned: a WifiConfig from the SSID fetch or a
     * StaModeConfig from the STA fetch, so its type is checked before use.
     */
    private Object ssidConfig = null;
    /**
     * SSID management config read from the source only; written unchanged to the target by
     * setMgmtConfig.
     */
    private SsidConfig wifMgmtConfig = null;
    private BonjourWatcher.BonjourDBHelper helper = null;
    /**
     * MAC of the last device logged in through this screen, stored upper case by loginResult;
     * selecting that same device again skips login.
     */
    private String source_mac = null;

    /**
     * Radio types reported by the source, in the device's order; entries are null for names
     * AttributeValidator does not recognize, and index 0 picks the radio used for the op-mode
     * config fetch.
     */
    private List<GsonRules.WifiRadioType> parent_radio_list = new ArrayList<>();
    private List<GsonRules.WifiRadioType> radio_list = new ArrayList<>();
    private boolean parent_supportEnjet = false;
    private boolean supportEnjet = false;
    private boolean parent_enjet_enable = false;
    private boolean enjet_enable = false;
    /**
     * Op mode of the first source radio answer that resolves to a mode; once set, later radio
     * answers do not change it.
     */
    private GsonRules.OpMode parent_current_Mode = null;
    private GsonRules.OpMode current_Mode = null;
    /**
     * Fetch-stage flags, source then target. While any of them is set when no request is pending,
     * checkRequests reports failure instead of writing; they are set when a stage must run or be
     * retried, and cleared when its result arrives.
     */
    private boolean needCapabilitySource = false;
    private boolean needRadioSource = false;
    private boolean needConfigSource = false;
    private boolean needMgmt = false;
    private boolean needCapabilityTarget = false;
    private boolean needRadioTarget = false;
    private boolean needConfigTarget = false;
    /**
     * True when the selected device differs from source_mac; restore then logs in before fetching
     * anything.
     */
    private boolean needLogin = false;
    /**
     * Write-stage flags for the target. setConfigData leaves a flag set when it has nothing to
     * write, and saveRunnable refuses to apply while any remains set.
     */
    private boolean needSetRadioConfig = false;
    private boolean needSetWifiConfig = false;
    private boolean needSetMgmtConfig = false;

    /**
     * Login parameters for the current target, kept so that loginResult and the login dialog can
     * reopen with the same host, port, account and device name.
     */
    private String host;
    private int port;
    private String account;
    private String password;
    private String device_name;
    private String mac;
    private DeviceBackup_Info backupProfile;
    private LinearLayout layout_back;

    /**
     * Created in onResume and stopped, released and cleared in onPause, so discovery runs only
     * while the screen is resumed.
     */
    private BonjourWatcher watcher = null;
    // The watcher holds its listeners weakly; this keeps the listener alive.
    private BonjourWatcher.BonjourEventListener bonjourListener;
    /**
     * Every device the watcher reports, including the current dashboard device; loginResult copies
     * the matching entry to save credentials for a MAC the database lacks.
     */
    private List<BonjourDeviceInfo> bonjourDeviceInfoList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_dashboard_more__clone);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }

        mThis = DeviceDashboard_more_Clone_Activity.this;
        recyclerview = (RecyclerView) findViewById(R.id.recyclerview);/*    RecyclerView    */
        layout_back = findViewById(R.id.layout_back);
        layout_back.setOnClickListener(this);

        layout_searchview = findViewById(R.id.layout_searchview);
        imageBtn_searchIcon = findViewById(R.id.imageBtn_searchIcon);
        imageBtn_searchIcon.setOnClickListener(this);
        btn_search_cancel = findViewById(R.id.btn_search_cancel);
        btn_search_cancel.setOnClickListener(this);
        searchview = (SearchView)findViewById(R.id.search);
        searchview.setOnQueryTextListener(this);
        btn_restore = (Button)findViewById(R.id.btn_restore);
        btn_restore.setOnClickListener(this);
        progressMask = (RelativeLayout) findViewById(R.id.progressmask);
        conn = HttpConnector.getInstance();
        // The source's capability and management config are fetched on the first restore; later
        // stages are flagged by the results.
        needCapabilitySource = true;
        needMgmt = true;
        mPosition = -1;

        // initView must run first because it creates mAdapter, which initData then uses.
        initView();
        initData();
    }

    private void initView() {
        // The button starts enabled; search typing disables it, and selecting an item enables it
        // again.
        setRestoreButton(true);

        /*    設定searchview文字顏色    */
        searchview = (SearchView)findViewById(R.id.search);
        // Reaches the SearchView's internal text field through the appcompat id in order to set
        // its text color.
        EditText searchEditText = (EditText) searchview.findViewById(androidx.appcompat.R.id.search_src_text);
        searchEditText.setTextColor(getResources().getColor(R.color.search_view_hint_color_grey));

        /*    返回鍵    */
        ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        TextView tv_back = (TextView) findViewById(R.id.tv_back);
        tv_back.setOnClickListener(this);

        // Expands the search box without leaving it focused, so the keyboard does not open on
        // entry; focusing it later shows the keyboard after a 200 ms delay.
        searchview.onActionViewExpanded();
        searchview.setIconified(false);
        searchview.clearFocus();
        searchview.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.postDelayed(new Runnable() {
                        @Override public void run() {
                            NVMUtils.showKeyboard(mThis, v);
                        }}, 200);
                }
            }
        });

        mAdapter = new CloneDeviceAdapter(this, devicelist);
        mAdapter.setOnItemClickListener(new CloneDeviceAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Reads the selection from the adapter rather than using position, so the chosen
                // item follows the adapter's own selection state.
                DeviceDiscInfo selectedItem = mAdapter.getSelectedItem();
                if (selectedItem == null)
                    return;

                // Upper-cased so the comparison matches source_mac, which is stored from the
                // upper-cased MAC in loginResult.
                String selectedMac = selectedItem.mac_addr.toUpperCase();
                // if selected mac is the same as parent then no login is needed
                if (source_mac != null && source_mac.equals(selectedMac))
                {
                    needLogin = false;
                }
                else
                    needLogin = true;

                // A new target discards its fetched op mode and config and requires its capability
                // to be read again and all three writes to run; the source-side data is kept.
                if (needLogin) {
                    current_Mode = null;
                    ssidConfig = null;
                    needCapabilityTarget = true;
                    needSetRadioConfig = true;
                    needSetWifiConfig = true;
                    needSetMgmtConfig = true;
                }
                setRestoreButton(true);
            }
        });

        DividerItemDecoration itemDec = new DividerItemDecoration(DeviceDashboard_more_Clone_Activity.this, DividerItemDecoration.VERTICAL);
        recyclerview.addItemDecoration(itemDec);
        recyclerview.setNestedScrollingEnabled(false);
        recyclerview.setLayoutManager(new LinearLayoutManager(this));/*    設置排版為分行式   */
        recyclerview.setAdapter(mAdapter);
    }

    private void initData() {
        // Database helper that holds saved login accounts per MAC; released in onDestroy.
        helper = BonjourWatcher.BonjourDBHelper.getInstance(this);

        mAdapter.setdata(devicelist);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted rather than run inline, and rechecks that the activity is still resumed, so a
        // pause that lands before the post runs does not leave a watcher started.
        updateHandler.post(() -> {
            if (watcher == null && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                watcher = new BonjourWatcher(this);
                watcher.addEventListener(bonjourListener = new BonjourWatcher.BonjourEventListener() {
                    @Override
                    public void onWatcherFound(String ip, BonjourDeviceInfo dev) {
                        // Discovery callbacks are moved to the UI thread because they change
                        // devicelist and the adapter.
                        runOnUiThread(() -> {
                            bonjourDeviceInfoList.add(dev);
                            // The device currently open in the dashboard is recorded in
                            // bonjourDeviceInfoList but not offered as a target.
                            if (!dev.macAddress.toUpperCase().equals(DeviceDashboardActivity.getDeviceMac()))
                            {
                                devicelist.add(new DeviceDiscInfo(
                                        dev.name,
                                        dev.model,
                                        dev.ipAddress,
                                        dev.ip6Address,
                                        dev.macAddress,
                                        dev.version));
                                mAdapter.setdata(devicelist);
                            }
                        });
                    }

                    @Override
                    public void onWatcherLost(String ip) {
                    }

                    @Override
                    public void onWatcherFailed(BonjourWatcher.BonjourWatchError errCode, int ecode, String detail) {
                    }
                });
                // Discovery begins only after the listener is registered, so no found device is
                // missed.
                watcher.startBonjour(true, true);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing watcher lets the next onResume create a new one.
        if (watcher != null) {
            watcher.stopBonjour();
            watcher.release();
            watcher = null;
        }
    }

    /**
     * Dims the restore button to half opacity when disabled and restores full opacity when
     * enabled.
     */
    private void setRestoreButton(boolean enable)
    {
        btn_restore.setEnabled(enable);
        if (enable)
            btn_restore.setAlpha(1.0f);
        else
            btn_restore.setAlpha(0.5f);
    }

    /**
     * Advances the source fetch by one stage per call, in the order capability, radios, op-mode
     * config; later stages are normally started by the previous stage's result callback, so this
     * call mainly resumes whatever is still flagged. The management config is fetched
     * independently of that chain.
     */
    private void getSourceData()
    {
        if (needCapabilitySource)
            getDevCapability(conn);
        else if (needRadioSource)
        {
            needRadioSource = false;
            // Fetches only the source radios not yet stored in wifiRadioCloneData, so radios
            // already read on an earlier attempt are skipped.
            for (GsonRules.WifiRadioType radio : parent_radio_list)
                if (!wifiRadioCloneData.containsKey(radio))
                    getRadioInfo(radio, conn);
        }
        else if (needConfigSource)
        {
            // Uses the first radio in the source's reported order; getOpModeConfigItem returns at
            // once unless needConfigSource is still set.
            getOpModeConfigItem(
                    parent_current_Mode,
                    parent_radio_list.get(0),
                    parent_supportEnjet && parent_enjet_enable,
                    conn);
        }

        if (needMgmt)
            getMgmtConfig(conn);
    }

    /**
     * Target counterpart of getSourceData, using conn_device and the target-side flags; it does
     * not fetch a management config, because that is read from the source only.
     */
    private void getTargetData()
    {
        if (needCapabilityTarget)
            getDevCapability(conn_device);
        else if (needRadioTarget)
        {
            needRadioTarget = false;
            // Fetches only target radios missing from wifiRadioConfig, including any whose earlier
            // write succeeded and removed them.
            for (GsonRules.WifiRadioType radio : radio_list)
                if (!wifiRadioConfig.containsKey(radio))
                    getRadioInfo(radio, conn_device);
        }
        else if (needConfigTarget)
        {
            getOpModeConfigItem(
                    current_Mode,
                    radio_list.get(0),
                    supportEnjet && enjet_enable,
                    conn_device);
        }
    }

    @Override
    public void onDestroy() {
        if (mThis == DeviceDashboard_more_Clone_Activity.this) {
            helper.release();
            mThis = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageBtn_searchIcon:
                // Toggles the search bar; focus is requested only when it has just become visible.
                layout_searchview.setVisibility(layout_searchview.getVisibility() == View.GONE?View.VISIBLE:View.GONE);
                if(layout_searchview.getVisibility() == View.VISIBLE){  //請求聚焦
                    searchview.requestFocus();
                    searchview.requestFocusFromTouch();
                }
                break;

            case R.id.btn_search_cancel:
                layout_searchview.setVisibility(View.GONE);
                // Clearing the query with submit set to true refilters the list to show all
                // devices.
                searchview.setQuery("", true);
                searchview.clearFocus();
                break;

            case R.id.btn_back:
            case R.id.tv_back:
                // Outstanding requests on both connectors are cancelled before the screen closes.
                if (conn_device != null)
                    conn_device.cancelAllRequests();
                if (conn != null)
                    conn.cancelAllRequests();
                finish();
                break;

            case R.id.btn_restore:

                // Restore runs the whole clone: it resolves the target, logs in if needed, then
                // lets the fetch and write chain run to apply.
                mPosition = mAdapter.getSelectedItemTag();
                DeviceDiscInfo selectedItem = mAdapter.getSelectedItem();
                if (selectedItem == null) {
                    Toast.makeText(mThis, "Restore item is null!!!", Toast.LENGTH_LONG).show();
                    break;
                }

                mac = selectedItem.mac_addr.toUpperCase();
                if (mac.isEmpty()) {
                    Toast.makeText(mThis, "Restore item mac is null!!!", Toast.LENGTH_LONG).show();
                    break;
                }

                // The connector is chosen per target MAC, and every target-side request and write
                // goes through it.
                conn_device = HttpConnector.getInstance(mac);

                if (needLogin) {

                    BonjourDeviceInfo savedDevice = helper.queryDeviceInfo(mac);

                    // Credentials saved for this MAC are preferred; if none exist, the app's
                    // default account is used, with null fields replaced by empty strings so login
                    // goes straight to doLogin instead of the dialog.
                    if (savedDevice == null || savedDevice.account == null || savedDevice.account.isEmpty())
                    {
                        Account acc = NVMUtils.getDefaultAccount(this);
                        account = acc.username != null ? acc.username : "";
                        password = acc.password != null ? acc.password : "";
                    }
                    else
                    {
                        account = savedDevice.account;
                        password = savedDevice.password;
                    }

                    // An IPv6 address is bracketed for use as a host, e.g. fe80::1 becomes
                    // [fe80::1]; with no IPv6 address the IPv4 address is used unchanged.
                    host = selectedItem.ipv6_addr.isEmpty() ? selectedItem.ip_addr : "[" + selectedItem.ipv6_addr + "]";
                    port = NVMUtils.getHostPort();
                    device_name = selectedItem.device_name;

                    login(account, password, host, port, device_name);
                } else {
                    getSourceData();
                    getTargetData();
                    checkRequests();
                }
                break;
        }
    }

    /**
     * Returns true only when a login request was actually dispatched; for a null username or
     * password, a null or empty host, or a port of zero or less, it opens the login dialog and
     * returns false.
     */
    private boolean login(String username, String password, String host, int port, String deviceName)
    {

        boolean toShowAsk = username == null || password == null || host == null || host.isEmpty() || port <= 0;
        if (toShowAsk)
        {
            showAskLoginDialog(host, port, username, password, deviceName);
        }
        else
        {
            boolean started = doLogin(username, password, host, port, deviceName);
            showLoading(started);
            return started;
        }

        return false;
    }

    private boolean doLogin(String username, String password, String host, int port, String deviceName)
    {
        if (conn_device == null)
            return false;

        // The result arrives on updateHandler and is passed to loginResult, which either starts
        // the fetch chain or reopens the dialog.
        return conn_device.login(host, port, username, password, updateHandler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object result) {
                loginResult(result);
            }

            @Override
            public void onError(Exception ex) {
                // An API error carries the device's error response, and loginResult turns it into
                // a new login prompt; other exceptions only hide the progress mask.
                if (ex instanceof ApiException) {
                    ApiException ae = (ApiException)ex;
                    loginResult(ae.errorCause);
                } else
                    showLoading(false);
            }
        });

    }

    /**
     * Only a LoginInfo result counts as success; null, a GsonRes error or any other object reopens
     * the login dialog with the account filled in and the password cleared.
     */
    private void loginResult(Object result)
    {
        if (result == null)
        {
            showAskLoginDialog(host, port, account, "", device_name);
        }
        else if (result instanceof LoginInfo)
        {
            // Saves the working credentials: a MAC already in the database gets its account
            // updated, otherwise a copy of the matching discovered device is stored with the
            // account attached. If the device is not in bonjourDeviceInfoList, nothing is saved.
            if (!helper.hasData(mac))
            {
                for (BonjourDeviceInfo dev : bonjourDeviceInfoList) {
                    if (dev.macAddress.toUpperCase().equals(mac)) {
                        BonjourDeviceInfo addDev = new BonjourDeviceInfo(dev);
                        addDev.account = account;
                        addDev.password = password;
                        helper.addData(addDev);
                        break;
                    }
                }
            }
            else
                helper.updateLoginAccount(mac, account, password);

            // Recording this MAC as source_mac lets a repeat restore on the same device skip
            // login.
            needLogin = false;
            this.source_mac = mac;
            // Both fetch chains start only after login succeeds, since the target side needs the
            // logged-in conn_device.
            getSourceData();
            getTargetData();
        }
        else if (result instanceof GsonRes)
        {
            GsonRes err = (GsonRes)result;
            showAskLoginDialog(host, port, account, "", device_name);
        }
        else
        {
            showAskLoginDialog(host, port, account, "", device_name);
        }
    }

    private void showAskLoginDialog(String host, int port, String username, String password, String deviceName) {

        // Hides the progress mask because the user now has to act.
        showLoading(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(DeviceDashboard_more_Clone_Activity.this);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_login, null);

        TextView tv_name = (TextView) view.findViewById(R.id.label_device);
        tv_name.setText(deviceName);
        EditText etusername = (EditText) view.findViewById(R.id.et_username);
        etusername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus){
                if(hasFocus)
                    etusername.setSelection(etusername.getText().length());
            }
        });
        EditText etpassword = (EditText) view.findViewById(R.id.et_password);
        etpassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus){
                if(hasFocus)
                    etpassword.setSelection(etpassword.getText().length());
            }
        });
        EditText ethostport = (EditText) view.findViewById(R.id.et_hostport);
        Button bt_cancel = (Button) view.findViewById(R.id.bt_cancel);
        Button bt_submit = (Button) view.findViewById(R.id.bt_submit);

        etusername.setText(username);
        etpassword.setText(password);
        ethostport.setText(host.isEmpty() ? "" : (host + ":" + port));

        builder.setView(view);
        final AlertDialog ad = builder.show();

        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.dismiss();
            }
        });
        bt_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String usename = etusername.getText().toString();
                String pass = etpassword.getText().toString();
                int port = 0;
                String hostname = host;
                try {
                    // parseUrl4Str splits the field; index 1 is taken as the host and index 2 as
                    // the port, and an empty port part becomes 0. A parse failure returns without
                    // dismissing, so the dialog stays open for correction.
                    String parsed[] = TransferAgent.parseUrl4Str(ethostport.getText().toString());
                    hostname = parsed[1];
                    port = parsed[2].isEmpty() ? 0 : Integer.parseInt(parsed[2]);
                } catch (Exception ex)
                {
                    return;
                }
                // Stores the typed credentials so loginResult saves these values if they work.
                DeviceDashboard_more_Clone_Activity.this.account = usename;
                DeviceDashboard_more_Clone_Activity.this.password = pass;
                // Calls doLogin directly, so the entered values skip login's completeness check.
                doLogin(usename, pass, hostname, port, deviceName);
                ad.dismiss();
            }
        });
    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        // Any filtering disables restore and forgets the position until the user picks an item
        // from the filtered list again.
        setRestoreButton(false);
        mPosition = -1;

        // Lower-cases the query before passing it to the adapter's filter; returning false leaves
        // the default SearchView handling in place.
        query = query.toLowerCase();
        if (mAdapter != null) {
            mAdapter.filter(query);
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        setRestoreButton(false);
        mPosition = -1;

        newText = newText.toLowerCase();
        if (mAdapter != null)
            mAdapter.filter(newText);

        return false;
    }

    /**
     * Fetches the SSID management config through the given connector; getSourceData calls it with
     * conn only. On failure needMgmt stays set, so a later getSourceData retries it.
     */
    private void getMgmtConfig(HttpConnector updater)
    {
        if (updater == null)
            return;

        // Captured for the callbacks so the result and any failure message name the right side.
        final boolean clone_from = updater == conn;

        updater.getSsidConfig(updateHandler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object result) {
                devTaskCount--;
                SsidConfig cfg = (SsidConfig)result;
                getMgmtConfigResult(clone_from, cfg);
                checkRequests();
            }

            @Override
            public void onError(Exception ex) {
                devTaskCount--;
                getMgmtConfigResult(clone_from, null);
                checkRequests();
            }
        });
        // The request is counted once issued, and each callback decrements the count before
        // checkRequests runs.
        devTaskCount++;
        showLoading(true);
    }

    /**
     * Stores the management config and clears needMgmt; a null result only shows a toast.
     * checkRequests does not test needMgmt, but setConfigData keeps needSetMgmtConfig set while
     * wifMgmtConfig is null.
     */
    private void getMgmtConfigResult(boolean clone_from, SsidConfig res) {
        if(res == null) {
            Toast.makeText(this, "get " + (clone_from?"source":"target") + " wifi mgmt config failed!", Toast.LENGTH_SHORT).show();
            return;
        }

        needMgmt = false;
        wifMgmtConfig = res;
    }

    /**
     * Reads the device's capability record; the result fixes EnJet support and the radio list for
     * that side and starts a radio fetch for each recognized radio.
     */
    private void getDevCapability(HttpConnector updater)
    {
        if (updater == null)
            return;

        final boolean clone_from = updater == conn;

        boolean res = updater.getDevCapability(updateHandler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object result) {
                // Decrements before handling, so radio requests started by the result are counted
                // before checkRequests looks. For example, with 1 request pending and two radios
                // reported, the count goes 1 to 0 to 2, so checkRequests waits.
                devTaskCount--;
                DevCapability cap = (DevCapability) result;
                getDevCapabilityResult(clone_from, cap, updater);
                checkRequests();
            }

            @Override
            public void onError(Exception ex) {
                devTaskCount--;
                getDevCapabilityResult(clone_from, null, updater);
                checkRequests();
            }
        });

        // A refused dispatch leaves the capability flag set, and checkRequests is still called so
        // the flow can end with a failure message once nothing is pending.
        if (res) {
            devTaskCount++;
            showLoading(true);
        } else {
            checkRequests();
        }
    }

    /**
     * Fails without clearing the side's capability flag, so checkRequests reports failure once
     * nothing else is outstanding.
     */
    private void getDevCapabilityResult(boolean clone_from, DevCapability res, HttpConnector updater) {
        if(res == null) {
            Toast.makeText(this, "get " + (clone_from?"source":"target") + " dev capability failed!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (clone_from)
        {
            needCapabilitySource = false;
            // A missing support_enjet value counts as no EnJet support.
            parent_supportEnjet = res.support_enjet == null ? false : res.support_enjet.booleanValue();
        }
        else
        {
            needCapabilityTarget = false;
            supportEnjet = res.support_enjet == null ? false : res.support_enjet.booleanValue();
        }

        List<GsonRules.WifiRadioType> list = new ArrayList<>();
        // Unrecognized radio names are added as null entries but not requested, which keeps list
        // positions in the device's order.
        for (String radioName : res.support_radio) {
            GsonRules.WifiRadioType radio = AttributeValidator.RestEnum.fromTag(GsonRules.WifiRadioType.class, radioName);
            list.add(radio);
            if (radio != null
            ) {
                getRadioInfo(radio, updater);
            }
        }
        if (clone_from)
            parent_radio_list = new ArrayList<>(list);
        else
            radio_list = new ArrayList<>(list);
    }

    /**
     * Fetches one radio's config from the given side; each answer feeds getRadioTypeInfoResult,
     * which may start the op-mode config fetch.
     */
    private void getRadioInfo(GsonRules.WifiRadioType type, HttpConnector updater) {
        if (updater == null)
            return;

        final boolean clone_from = updater == conn;
        final String TAG = "DeviceDashboard_Clone";

        LOG.d(TAG, "try get " + (clone_from?"source":"target") + " radio " + type.getTag() + " info...");
        boolean res = updater.getRadioInfo(type, updateHandler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object result) {
                devTaskCount--;
                WifiRadioConfig cfg = (WifiRadioConfig)result;
                getRadioTypeInfoResult(type, cfg, updater);
                checkRequests();
            }

            @Override
            public void onError(Exception ex) {
                devTaskCount--;
                getRadioTypeInfoResult(type, null, updater);
                checkRequests();
            }
        });

        if (res) {
            devTaskCount++;
            showLoading(true);
        } else {
            // If the request cannot be issued, the side's radio flag is set so a later
            // getSourceData or getTargetData retries the missing radios.
            if (clone_from)
                needRadioSource = true;
            else
                needRadioTarget = true;
            checkRequests();
        }
    }

    /**
     * Stores one radio's answer. A null answer sets the side's radio flag so that radio is fetched
     * again on the next restore.
     */
    private void getRadioTypeInfoResult(GsonRules.WifiRadioType radio, WifiRadioConfig info, HttpConnector updater) {

        final boolean clone_from = updater == conn;

        if(info == null) {
            if (clone_from)
                needRadioSource = true;
            else
                needRadioTarget = true;
            Toast.makeText(this, "get " + (clone_from?"source":"target") + " wifi radio " + radio + " config failed!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Resolves the radio's opmode tag to an OpMode; the result is null for an unknown tag, in
        // which case no config fetch starts from this answer.
        GsonRules.OpMode mode = AttributeValidator.RestEnum.fromTag(GsonRules.OpMode.class, info.opmode);

        // only the first radio that reports an op mode decides which config to fetch
        boolean needGetConfig;
        // The first answer on each side fixes the op mode. A later radio keeps the stored mode and
        // does not fetch the config again, even if its own mode differs.
        if (clone_from) {
            needGetConfig = parent_current_Mode == null;
            parent_current_Mode = !needGetConfig ? parent_current_Mode : mode;
            wifiRadioCloneData.put(radio, new CloneRadioInfo(
                    info.country,
                    info.tx_power,
                    info.channel,
                    info.ht_mode,
                    info.enjet_enable.booleanValue()));
        } else {
            needGetConfig = current_Mode == null;
            current_Mode = !needGetConfig ? current_Mode : mode;
            wifiRadioConfig.put(radio, info);
        }

        // For example, if the source's 2.4G radio answers first with a mode that resolves to
        // ACCESS_POINT and EnJet on, and the source supports EnJet, the source's EnJet SSID config
        // is requested.
        if (needGetConfig && mode != null)
        {
            boolean enjetEnable;
            if (clone_from) {
                enjetEnable = info.enjet_enable;
                parent_enjet_enable = enjetEnable;
                needConfigSource = true;
                enjetEnable = parent_supportEnjet && enjetEnable;
            } else {
                // When both devices support EnJet, the target's config is fetched in the source's
                // EnJet state so the two sides match; otherwise the target's own radio flag is
                // used. Either way, EnJet mode applies only if the target supports it.
                enjetEnable = (parent_supportEnjet && supportEnjet) ? parent_enjet_enable : info.enjet_enable;
                enjet_enable = enjetEnable;
                needConfigTarget = true;
                enjetEnable = supportEnjet && enjet_enable;
            }
            getOpModeConfigItem(mode, radio, enjetEnable, updater);
        }
    }

    /**
     * Fetches the SSID config for the given SSID mode and id from one side; the answer goes to
     * getSsidListResult.
     */
    private void getSsidConfig(GsonRules.SsidMode mode, String id, final GsonRules.OpMode opMode, HttpConnector updater)
    {
        if (updater == null)
            return;

        final boolean clone_from = updater == conn;
        final String TAG = "DeviceDashboard_Clone";

        LOG.d(TAG, "try get " + (clone_from?"source":"target") + " SSID Config...");
        boolean res = updater.getSsid(mode, id, updateHandler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object result) {
                devTaskCount--;
                WifiConfig cfg = (WifiConfig)result;
                getSsidListResult(clone_from, mode, opMode, cfg);
                checkRequests();
            }

            @Override
            public void onError(Exception ex) {
                devTaskCount--;
                getSsidListResult(clone_from, mode, opMode, null);
                checkRequests();
            }
        });

        // A refused request keeps the config flag set, and checkRequests lets the flow end in a
        // failure message.
        if (res) {
            devTaskCount++;
            showLoading(true);
        } else {
            checkRequests();
        }
    }

    /**
     * Source answers become the clone data, with traffic shaping dropped while the source's EnJet
     * is on; target answers are kept whole in ssidConfig for editing. A null answer leaves the
     * side's config flag set.
     */
    private void getSsidListResult(boolean clone_from, GsonRules.SsidMode mode, final GsonRules.OpMode opMode, WifiConfig wifi_config) {
        if(wifi_config == null) {
            Toast.makeText(this, "get " + (clone_from?"source":"target") + " ssid config failed!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (clone_from)
        {
            needConfigSource = false;
            wifiConfigCloneData = new CloneWifiConfig(
                    wifi_config.ssid_name,
                    wifi_config.wireless_security.wpa.passphrase,
                    wifi_config.vlan_id,
                    wifi_config.wireless_security.auth_type,
                    parent_enjet_enable ? null : wifi_config.traffic_shaping);
        } else {
            needConfigTarget = false;
            ssidConfig = wifi_config;
        }
    }

    /**
     * Fetches the STA-mode config for the given StaMode from one side; used for the STA and
     * WDS_STA op modes.
     */
    private void getStaConfig(final GsonRules.StaMode modeSta, final GsonRules.OpMode opMode, GsonRules.WifiRadioType radioType, HttpConnector updater)
    {
        if (updater == null)
            return;

        final boolean clone_from = updater == conn;
        final String TAG = "DeviceDashboard_Clone";

        LOG.d(TAG, "try get " + (clone_from?"source":"target") + " STA Config...");
        boolean res = updater.getStaModeConfig(modeSta, updateHandler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object result) {
                devTaskCount--;
                StaModeConfig cfg = (StaModeConfig)result;
                getStaResult(clone_from, opMode, radioType, cfg);
                checkRequests();
            }

            @Override
            public void onError(Exception ex) {
                devTaskCount--;
                getStaResult(clone_from, opMode, radioType, null);
                checkRequests();
            }
        });

        if (res) {
            devTaskCount++;
            showLoading(true);
        } else {
            checkRequests();
        }
    }

    /**
     * STA counterpart of getSsidListResult: the source contributes SSID name, passphrase and auth
     * type with no VLAN or traffic shaping, and the target's config is kept in ssidConfig.
     */
    private void getStaResult(boolean clone_from, GsonRules.OpMode opMode, GsonRules.WifiRadioType type, StaModeConfig wifi_config) {
        if(wifi_config == null) {
            Toast.makeText(this, "get " + (clone_from?"source":"target") + " sta config failed!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (clone_from)
        {
            needConfigSource = false;
            wifiConfigCloneData = new CloneWifiConfig(
                    wifi_config.ssid_name,
                    wifi_config.wpa.passphrase,
                    null,
                    wifi_config.wpa.auth_type,
                    null);
        } else {
            needConfigTarget = false;
            ssidConfig = wifi_config;
        }
    }

    /**
     * Chooses which config request to make from the op mode, radio and EnJet state, and returns
     * early unless the side's config flag is still set, so repeated radio answers do not refetch.
     * AP and WDS AP use SSID id 1.
     */
    private void getOpModeConfigItem(GsonRules.OpMode mode, final GsonRules.WifiRadioType type, final boolean isEnJet, HttpConnector updater) {

        if (updater == conn) {
            if (!needConfigSource)
                return;
        } else {
            if (!needConfigTarget)
                return;
        }

        GsonRules.SsidMode modeSSId = null;
        GsonRules.WifiRadioType eType = null;
        GsonRules.StaMode modeSta = null;
        // ACCESS_POINT fetches the EnJet or AP SSID; WDS_AP fetches the EnJet SSID or the WDS AP
        // SSID of the given radio; WDS_STA and STA fetch the per-radio STA config and ignore
        // EnJet. A null radio sends a null sub-mode.
        switch(mode) {
            case ACCESS_POINT:
                if (isEnJet)
                    getSsidConfig(GsonRules.SsidMode.enjet, "1", mode, updater);
                else
                    getSsidConfig(GsonRules.SsidMode.ap, "1", mode, updater);
                break;

            case WDS_AP:
                if (isEnJet)
                {
                    getSsidConfig(GsonRules.SsidMode.enjet, "1", mode, updater);
                }
                else if (type == null)
                {
                    getSsidConfig(null, "1", mode, updater);
                }
                else
                {
                    switch (type)
                    {
                        case RADIO_24G:
                            modeSSId = GsonRules.SsidMode.wds_ap_24g;
                            eType = GsonRules.WifiRadioType.RADIO_24G;
                            break;

                        case RADIO_5G:
                            modeSSId = GsonRules.SsidMode.wds_ap_5g;
                            eType = GsonRules.WifiRadioType.RADIO_5G;
                            break;

                        case RADIO_5G2:
                            modeSSId = GsonRules.SsidMode.wds_ap_5g_2;
                            eType = GsonRules.WifiRadioType.RADIO_5G2;
                            break;
                    }
                    getSsidConfig(modeSSId, "1", mode, updater);
                }
                break;

            case WDS_STA:
                if (type == null)
                {
                    getStaConfig(null, mode, null, updater);
                }
                else
                {
                    switch (type)
                    {
                        case RADIO_24G:
                            modeSta = GsonRules.StaMode.wds_sta_24g;
                            eType = GsonRules.WifiRadioType.RADIO_24G;
                            break;

                        case RADIO_5G:
                            modeSta = GsonRules.StaMode.wds_sta_5g;
                            eType = GsonRules.WifiRadioType.RADIO_5G;
                            break;

                        case RADIO_5G2:
                            modeSta = GsonRules.StaMode.wds_sta_5g_2;
                            eType = GsonRules.WifiRadioType.RADIO_5G2;
                            break;
                    }
                    getStaConfig(modeSta, mode, eType, updater);
                }
                break;

            case STA:
                if (type == null)
                {
                    getStaConfig(null, mode, null, updater);
                }
                else
                {
                    switch (type)
                    {
                        case RADIO_24G:
                            modeSta = GsonRules.StaMode.sta_24g;
                            eType = GsonRules.WifiRadioType.RADIO_24G;
                            break;

                        case RADIO_5G:
                            modeSta = GsonRules.StaMode.sta_5g;
                            eType = GsonRules.WifiRadioType.RADIO_5G;
                            break;

                        case RADIO_5G2:
                            modeSta = GsonRules.StaMode.sta_5g_2;
                            eType = GsonRules.WifiRadioType.RADIO_5G2;
                            break;
                    }
                    getStaConfig(modeSta, mode, eType, updater);
                }
                break;
        }
    }

    /**
     * Writes one target radio config. Its callbacks do not call checkRequests; saveRunnable
     * watches devTaskCount to see when writes finish.
     */
    private void setRadioInfo(final GsonRules.WifiRadioType type, WifiRadioConfig cfg) {

        if (conn_device == null)
            return;

        if (type == null)
            return;

        boolean res = conn_device.setRadioConfig(type, cfg, updateHandler, new HttpConnectorBase.HttpResultHandler() {

            @Override
            public void onResult(Object result) {
                devTaskCount--;
                // Removing the entry means a later getTargetData fetches this radio again before
                // another write.
                wifiRadioConfig.remove(type);
                // needSetRadioConfig is shared by all radios, so its final value reflects
                // whichever radio write answered last.
                needSetRadioConfig = false;
                Log.d(TAG, "Set " + type.getTag() + " config done.");
            }

            @Override
            public void onError(Exception ex) {
                devTaskCount--;
                needSetRadioConfig = true;
                Log.e(TAG, "Set " + type.getTag() + " config fail, Exception message:" + ex.getMessage());
            }
        });
        if (res)
        {
            devTaskCount++;
        } else
        {
            needSetRadioConfig = true;
            Toast.makeText(DeviceDashboardActivity.mThis, "fail to set-" + type.name() + "-info!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes a target SSID config; only success clears needSetWifiConfig, so a failure leaves the
     * flag set and saveRunnable refuses to apply.
     */
    private void setSSIDInfo(final GsonRules.SsidMode mode, String id, WifiConfig cfg) {
        if (conn_device == null)
            return;

        boolean res = conn_device.setWifiInfo(cfg, mode, id, updateHandler, new HttpConnectorBase.HttpResultHandler() {

            @Override
            public void onResult(Object result) {
                devTaskCount--;
                needSetWifiConfig = false;
                Log.d(TAG, "Set ssid " + mode.getTag() + " config done.");
            }

            @Override
            public void onError(Exception ex) {
                devTaskCount--;
                Log.e(TAG, "Set ssid " + mode.getTag() + " config fail, Exception message:" + ex.getMessage());
            }
        });
        if (res)
        {
            devTaskCount++;
        } else
        {
            Toast.makeText(DeviceDashboardActivity.mThis, "fail to set-wifi-ssid" + id + "-info!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes a target STA config; like the SSID write, only success clears needSetWifiConfig.
     */
    private void setStaInfo(final GsonRules.StaMode mode, StaModeConfig cfg) {
        if (conn_device == null)
            return;

        boolean res = conn_device.setStaModeConfig(mode, cfg, updateHandler, new HttpConnectorBase.HttpResultHandler() {

            @Override
            public void onResult(Object result) {
                devTaskCount--;
                needSetWifiConfig = false;
                Log.d(TAG, "Set sta info done.");
            }

            @Override
            public void onError(Exception ex) {
                devTaskCount--;
                Log.e(TAG, "Set sta info fail, Exception message:" + ex.getMessage());
            }
        });
        if (res)
        {
            devTaskCount++;
        } else
        {
            Toast.makeText(DeviceDashboardActivity.mThis, "fail to set-wifi-sta-info!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes the management config to the target; only success clears needSetMgmtConfig.
     */
    private void setMgmtConfig(SsidConfig cfg) {
        if (conn_device == null)
            return;

        boolean res = conn_device.setSsidConfig(cfg, updateHandler, new HttpConnectorBase.HttpResultHandler() {

            @Override
            public void onResult(Object result) {
                devTaskCount--;
                needSetMgmtConfig = false;
                Log.d(TAG, "Set wifi mgmt config done.");
            }

            @Override
            public void onError(Exception ex) {
                devTaskCount--;
                Log.e(TAG, "Set wifi mgmt config, Exception message:" + ex.getMessage());
            }
        });
        if (res)
        {
            devTaskCount++;
        } else
        {
            Toast.makeText(DeviceDashboardActivity.mThis, "fail to set-wifi-mgmt-config!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Final step: asks the target to apply the written settings. Success closes the screen, and
     * failure shows the exception message and hides the progress mask.
     */
    private void doApplySettings()
    {
        if (conn_device == null)
            return;

        boolean res = conn_device.apply(updateHandler, new HttpConnectorBase.HttpResultHandler() {

            @Override
            public void onResult(Object result) {
                Log.d(TAG, "Do apply settings done.");
                finish();
                showLoading(false);
            }

            @Override
            public void onError(Exception ex) {
                Log.e(TAG, "Apply settings fail, Exception message:" + ex.getMessage());
                Toast.makeText(mThis,
                               "Apply settings fail." + (ex.getMessage() != null ? ex.getMessage() : ""),
                               Toast.LENGTH_LONG)
                        .show();
                showLoading(false);
            }
        });
        if (res)
        {
            showLoading(true);
        } else
        {
            showLoading(false);
            Toast.makeText(DeviceDashboardActivity.mThis, "fail to apply-config!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Merges source values into the target's fetched configs and issues the writes. A write whose
     * data is missing leaves its flag set, so the save poll started at the end reports failure
     * instead of applying.
     */
    private void setConfigData()
    {
        showLoading(true);
        // With no target radio configs there is nothing to write, so the radio flag is set and the
        // save ends in failure.
        if (wifiRadioConfig == null || wifiRadioConfig.isEmpty()) {
            needSetRadioConfig = true;
        }
        else
        {
            for (Map.Entry<GsonRules.WifiRadioType, WifiRadioConfig> radio: wifiRadioConfig.entrySet()) {
                // Radios the source did not report are skipped and keep the target's settings.
                CloneRadioInfo info = wifiRadioCloneData.get(radio.getKey());
                if (info == null)
                    continue;

                radio.getValue().channel = info.channel;
                radio.getValue().country = info.country;
                radio.getValue().ht_mode = info.ht_mode;
                radio.getValue().tx_power = info.tx_power;
                // The EnJet flag is copied only when both devices support EnJet; otherwise the
                // target keeps its own value.
                if (supportEnjet && parent_supportEnjet)
                    radio.getValue().enjet_enable = info.enjet_enable;
                setRadioInfo(radio.getKey(), radio.getValue());
            }
        }

        if (needSetWifiConfig) {
            // Without the target config or a source op mode there is nothing to merge, and the
            // flag stays set.
            if (ssidConfig == null || parent_current_Mode == null) {
                needSetWifiConfig = true;
            } else {

                // ssidConfig holds what the target returned: a WifiConfig for AP and WDS AP modes,
                // a StaModeConfig for STA and WDS STA modes.
                if (ssidConfig instanceof WifiConfig) {
                    WifiConfig cfg = (WifiConfig) ssidConfig;
                    cfg.ssid_name = wifiConfigCloneData.ssid_name;
                    cfg.wireless_security.wpa.passphrase = wifiConfigCloneData.password;
                    cfg.wireless_security.encryption = wifiConfigCloneData.encryption;
                    // A null VLAN id from the source, as STA-sourced data always has, leaves the
                    // target's VLAN unchanged.
                    if (wifiConfigCloneData.vlan_id != null)
                        cfg.vlan_id = wifiConfigCloneData.vlan_id;

                    // This switch follows the target's op mode, as does the StaModeConfig branch
                    // below.
                    switch (current_Mode)
                    {
                        case ACCESS_POINT:
                            // Traffic shaping is copied only while the target's EnJet is off and
                            // the source provided it; a new TrafficShaping is built from the clone
                            // data rather than sharing the stored object.
                            if (!enjet_enable && wifiConfigCloneData.trafficShaping != null)
                                cfg.traffic_shaping = new TrafficShaping(wifiConfigCloneData.trafficShaping);
                            setSSIDInfo(GsonRules.SsidMode.ap, "1", (WifiConfig) ssidConfig);
                            break;

                        case WDS_AP:
                            // The same merged config object is written to all three WDS AP SSID
                            // modes.
                            setSSIDInfo(GsonRules.SsidMode.wds_ap_24g, "1", (WifiConfig) ssidConfig);
                            setSSIDInfo(GsonRules.SsidMode.wds_ap_5g, "1", (WifiConfig) ssidConfig);
                            setSSIDInfo(GsonRules.SsidMode.wds_ap_5g_2, "1", (WifiConfig) ssidConfig);
                            break;

                        case STA:
                        case WDS_STA:
                            setSSIDInfo(GsonRules.SsidMode.enjet, "1", (WifiConfig) ssidConfig);
                            break;
                    }
                } else if (ssidConfig instanceof StaModeConfig) {
                    StaModeConfig _cfg = (StaModeConfig) ssidConfig;
                    _cfg.ssid_name = wifiConfigCloneData.ssid_name;
                    _cfg.wpa.passphrase = wifiConfigCloneData.password;
                    _cfg.encryption = wifiConfigCloneData.encryption;
                    switch (current_Mode)
                    {
                        case STA:
                            // The merged STA config is written to all three radios' STA modes.
                            setStaInfo(GsonRules.StaMode.sta_24g, (StaModeConfig) ssidConfig);
                            setStaInfo(GsonRules.StaMode.sta_5g, (StaModeConfig) ssidConfig);
                            setStaInfo(GsonRules.StaMode.sta_5g_2, (StaModeConfig) ssidConfig);
                            break;

                        case WDS_STA:
                            setStaInfo(GsonRules.StaMode.wds_sta_24g, (StaModeConfig) ssidConfig);
                            setStaInfo(GsonRules.StaMode.wds_sta_5g, (StaModeConfig) ssidConfig);
                            setStaInfo(GsonRules.StaMode.wds_sta_5g_2, (StaModeConfig) ssidConfig);
                            break;
                    }
                }
            }
        }

        if (needSetMgmtConfig) {
            if (wifMgmtConfig == null) {
                needSetMgmtConfig = true;
            } else {
                setMgmtConfig(wifMgmtConfig);
            }
        }

        // Writes run asynchronously, so saveRunnable polls every 500 ms until none is pending.
        updateHandler.postDelayed(saveRunnable, 500);
    }

    @Override
    public void updateProgress(LoadingFragment loadingFragment, boolean b) {

    }

    /**
     * Reposts itself every 500 ms while any request is pending. When none remain, any write flag
     * still set aborts with a toast; otherwise the settings are applied.
     */
    private Runnable saveRunnable = new Runnable() {
        public void run() {
            if (devTaskCount <= 0) {
                if (needSetMgmtConfig || needSetWifiConfig || needSetRadioConfig) {
                    showLoading(false);
                    Toast.makeText(mThis, "set configs fail, please try again.", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    /* Do Apply settings here */
                    doApplySettings();
                }
            } else
                updateHandler.postDelayed(saveRunnable, 500);
        }
    };

    /**
     * Called after each fetch callback and at restore. It acts only when no request is pending:
     * any fetch flag still set ends the attempt with a failure toast, otherwise the writes begin.
     * runOnUiThread keeps the toast and view work on the main thread.
     */
    private void checkRequests()
    {
        runOnUiThread(()->{
            if (devTaskCount <= 0) {
                if (needCapabilitySource || needCapabilityTarget || needConfigSource || needConfigTarget || needRadioSource || needRadioTarget) {
                    Toast.makeText(this, "Get configs fail, please try again.", Toast.LENGTH_SHORT).show();
                    showLoading(false);
                }
                else
                    setConfigData();
            }
        });
    }

    /**
     * Shows or hides the mask that covers the screen while requests are in flight.
     */
    private void showLoading(boolean show) {
        progressMask.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
