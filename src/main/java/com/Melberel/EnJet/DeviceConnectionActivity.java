/*
 * Runs the device-list screen. It tracks the phone's Wi-Fi connection, runs a Bonjour watcher to
 * find devices on the current network, and shows found and lost devices in two tabbed fragments
 * (nearby and recent). Wi-Fi broadcasts and onResume both call setConnectionSSIDName, which sorts
 * the network by its SSID prefix, configures the watcher and restarts discovery through
 * StartBonjourWatcher. The first start waits for the nearby fragment's view, then a timeout
 * runnable keeps re-checking while no device has appeared. Static helpers reach the live instance
 * through mThis, so fragments can start a login, open device screens and drive the blurred loading
 * overlay. Login results go back to whichever fragment asked.
 */
package com.Melberel.EnJet;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.Melberel.EnJet.About.AboutInformation;
import com.Melberel.EnJet.About.AboutQuickGuide;
import com.Melberel.EnJet.About.AboutXml;
import com.Melberel.EnJet.About.DeviceConnectionDefaultLoginActivity;
import com.Melberel.EnJet.Adapter.ViewPagerFragmentAdapter;
import com.Melberel.EnJet.Dashboard.DeviceDashboardActivity;
import com.Melberel.EnJet.GroupSetting.DeviceConnection_groupset_Activity;
import com.Melberel.EnJet.RegularWizard.DeviceWizardActivity;
import com.Melberel.EnJet.RepeaterSetting.DeviceConnectionRepeaterActivity;
import com.Melberel.EnJet.View.LoginDialogFragment;
import com.Melberel.EnJet.fragment.DeviceConnection_NearbyFragment;
import com.Melberel.EnJet.fragment.DeviceConnection_RecentlyFragment;
import com.Melberel.EnJet.fragment.LoadingFragment;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;
import com.Melberel.EnJet.utility.LocaleManager;
import com.Melberel.EnJet.utility.NVMUtils;
import com.google.android.material.tabs.TabLayout;
import com.lorsara.util.connect2.ApiException;
import com.lorsara.util.connect2.HttpConnectorBase;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import connect.HttpConnector;
import connect.bonjour.BonjourWatcher;
import connect.gson.LoginInfo;
import connect.gson.metadata.GsonRules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives its own search, click and Bonjour callbacks. Watcher callbacks post their UI work
 * through handler instead of touching the views directly.
 */
public class DeviceConnectionActivity extends BaseActivity implements SearchView.OnQueryTextListener, View.OnClickListener,
        BonjourWatcher.BonjourEventListener {
    private final static String TAG = "DeviceConnectAct";
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_WIZARD = true;
    /**
     * Delay in milliseconds between discovery checks. With DNSSD_RETRY_OUT at 5, an empty search
     * gives up after about 5 × 3000 = 15 seconds.
     */
    public static final int DNSSD_DEFAULT_TIMEOUT = 3000;
    public static final int DNSSD_RETRY_OUT = 5;

    public static final int ERROR_CODE_WRONG_USERNAME_OR_PASSWORD = 7;

    private RelativeLayout layout_loading_progress, layout_loading_fail;
    private Button btn_erp_add, btn_group_set;
    private TextView textview_login_name, textview_device_name;

    private RelativeLayout layout_all, progressMask;
    private RelativeLayout layout_loading;
    private RelativeLayout layout_searchview;
    private SearchView searchview;

    private ConnectivityManager connManager;
    private WifiManager wifi;

    /**
     * Most recently created instance, used by every static helper. Those helpers return early, or
     * return false or null, while it is null.
     */
    private static DeviceConnectionActivity mThis;

    private String app_version = null;
    private boolean is_Wizard = false;
    private final Animation animation = null;

    private final String[] tabTitles = new String[2];
    private TabLayout mTablayout;
    private ViewPager mViewPager;
    private DeviceConnection_NearbyFragment myFragment1;
    private DeviceConnection_RecentlyFragment myFragment2;
    private ArrayList<String> markedList;

    private ConnectedDeviceType deviceType;
    /**
     * Index of the pager page on screen. updateProgress uses it to ignore overlay requests from
     * the page that is not visible.
     */
    private int selectedPage = 0;

    /**
     * Created in a field initializer during activity construction, so posted runnables run on the
     * UI thread. onDestroy drops every pending one.
     */
    private final Handler handler = new Handler();

    /**
     * Set only when a CONNECTING state arrives. DISCONNECTED and CONNECTED events are ignored
     * unless a connect was seen first.
     */
    private boolean isConnecting;
    private HttpConnector httpConnector = null;
    /**
     * Gates the login callbacks. doLogin sets it from the login call's result and the cancel
     * button clears it, so replies that arrive after a cancel are dropped.
     */
    private boolean alive;
    /**
     * Stays false until the first discovery attempt fails to start or runs out of retries. While
     * false, StartBonjourWatcher only schedules initBonjourRunnable.
     */
    private boolean inited = false;

    /**
     * When true, the next setConnectionSSIDName resets the watcher before restarting it, then
     * clears the flag.
     */
    private boolean ssidChanged = false;
    private BonjourWatcher bonjourWatcher;

    /**
     * Counts timeout checks. Only the retry runnable increments it.
     */
    private int timecount = 0;

    private static final int RESULT_CODE_WIFI_SETTING = 111;
    public static final int RESULT_CODE_DEVICE_DASHBOARD = 112;
    public static final int RESULT_CODE_LOGIN_SETTING = 113;
    public static final int RESULT_CODE_DEVICE_GROUP_SETTING = 114;
    public static final int RESULT_CODE_WIZARD = 115;

    /**
     * Registered in onResume and unregistered in onPause, so Wi-Fi events are only handled while
     * the screen is in front.
     */
    private final BroadcastReceiver wifiConnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) return;

            switch (action) {
                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    // A missing extra defaults to DISABLING, which matches no case here, so only
                    // an explicit DISABLED clears the SSID label.
                    final int stateInt = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                            WifiManager.WIFI_STATE_DISABLING);
                    switch (stateInt) {
                        case WifiManager.WIFI_STATE_DISABLED:
                            setConnectionSSIDName(null, true);
                            break;
                    }
                    break;
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    final NetworkInfo.State state = ((NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO)).getState();
                    if (NetworkInfo.State.DISCONNECTED == state) {
                        // A disconnect is acted on only after a CONNECTING event. It marks the
                        // SSID as changed, so the next connect resets the watcher.
                        if (!isConnecting) return;
                        ssidChanged = true;
                        handler.post(() -> {
                            removeBonjourData();
                            setConnectionSSIDName(null, false);
                        });
                    } else if (NetworkInfo.State.CONNECTING == state) {
                        isConnecting = true;
                    } else if (NetworkInfo.State.CONNECTED == state) {
                        if (!isConnecting) return;
                        isConnecting = false;
                        // Removing first means several CONNECTED events within one second collapse
                        // into a single SSID read and restart.
                        handler.removeCallbacks(connectedRunnable);
                        handler.postDelayed(connectedRunnable, 1000);
                    }
                    break;
            }
        }
    };

    private final Runnable connectedRunnable = new Runnable() {
        @Override
        public void run() {
            // getSSID may return the name wrapped in quotes. setConnectionSSIDName strips them
            // with ssidNameTrim.
            String SSID = wifi.getConnectionInfo() != null ? wifi.getConnectionInfo().getSSID() : null;
            removeBonjourData();
            setConnectionSSIDName(SSID, true);
        }
    };

    private final Runnable NsdServiceTimeOutRunnable = new Runnable() {
        public void run() {
            // Example: after a successful start, checks run at about 3, 6, 9, 12 and 15 s. At the
            // fifth check timecount reaches 5, inited becomes true and, if still no device was
            // found, the empty layout shows and the spinner stops.
            timecount++;
            if (timecount >= DNSSD_RETRY_OUT) {
                inited = true;
                if (bonjourWatcher.getDeviceList().size() == 0) {
                    Log.d(TAG, "Nsd Service TimeOut Runnable removed.");
                    myFragment1.showEmptyTextLayout();
                    myFragment1.setFragmentLoading(false);
                }
                return;
            }
            // Reschedules only while the device list is empty. Once a device is listed the chain
            // ends without setting inited.
            if (bonjourWatcher.getDeviceList().size() == 0) {
                Log.d(TAG, "Nsd Service retry Runnable...");
                handler.postDelayed(NsdServiceTimeOutRunnable, DNSSD_DEFAULT_TIMEOUT);
            }
        }
    };

    private final Runnable initBonjourRunnable = () -> {
        // Polls every 800 ms until the nearby fragment has a view, because the loading state and
        // results are applied to that fragment.
        if (myFragment1.getView() == null) {
            handler.postDelayed(this.initBonjourRunnable, 800);
            return;
        }

        // On success the timeout chain is re-armed from scratch. On failure inited is set and the
        // spinner stops, so later calls restart the watcher directly.
        if (bonjourWatcher.startBonjour(true)) {
            handler.removeCallbacks(NsdServiceTimeOutRunnable);
            handler.postDelayed(NsdServiceTimeOutRunnable, DNSSD_DEFAULT_TIMEOUT);
        } else {
            inited = true;
            myFragment1.setFragmentLoading(false);
        }
    };

    /**
     * Set in onPause and cleared in onResume. StartBonjourWatcher will not restart discovery while
     * it is set.
     */
    private boolean stopBonjourFlag = false;
    /**
     * Its order defines pager positions: index 0 is the nearby fragment and index 1 is the recent
     * fragment.
     */
    private final List<Fragment> fragmentList = new ArrayList<>();

    @Override
    public void updateProgress(LoadingFragment fragment, boolean show) {
        // Example: the recent fragment (position 1) asks for the mask while page 0 is shown, and
        // the request is ignored. onPageSelected later calls invokeProgress so that fragment can
        // re-apply its state once visible.
        if(fragment == null || !fragment.isResumed()) return;

        if (selectedPage != getFragmentPosition(fragment)) return;

        Log.d(TAG, "update progress for " + fragment.TAG + ": " + (show ? "on" : "off"));

        if (show) {
            progressMask.setVisibility(View.VISIBLE);
        } else {
            progressMask.setVisibility(View.GONE);
        }
    }

    /**
     * Clears both lists and restarts discovery with a reset. It returns false when there is no
     * instance, when the start is deferred, when the screen is paused, or when startBonjour fails.
     */
    public static boolean registerNSD() {
        if (mThis == null) return false;

        mThis.removeBonjourData();
        return mThis.StartBonjourWatcher(true);
    }

    private boolean needRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null means the framework restores no fragments or view state. The fragments are
        // always built fresh below.
        super.onCreate(null);
        setContentView(R.layout.activity_device_connection);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }

        app_version = "v1.18.2305090";
        wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        myFragment1 = new DeviceConnection_NearbyFragment(this);
        myFragment2 = new DeviceConnection_RecentlyFragment(this);

        // Drops any existing connector instances before initializing, so sessions from an earlier
        // instance do not carry over.
        HttpConnector.releaseAll();
        HttpConnector.init(this);

        // Starts as TDMA. setConnectionSSIDName replaces this once the SSID is known.
        deviceType = ConnectedDeviceType.TDMA;
        bonjourWatcher = new BonjourWatcher(this);

        // Swaps the two bottom buttons. When an ERP device is reported, the add button shows and
        // the group button hides, and the reverse when it is not.
        BonjourWatcher.BonjourErpCallback cb = state -> {
            Log.d(TAG, "ERP found:" + state);
            btn_erp_add.setVisibility(state ? View.VISIBLE : View.GONE);
            btn_group_set.setVisibility(state ? View.GONE : View.VISIBLE);
        };
        bonjourWatcher.addErpCallback(cb);

        // Must be set before initData, which passes mThis to the wizard check and may call
        // gotoDefaultWizard, which does nothing while mThis is null.
        mThis = this;
        initView();
        setViewPager();
        initData();

        alive = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        String SSID = null;
        // Added on every resume. onPause stops the watcher but does not remove the listener.
        bonjourWatcher.addEventListener(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mThis.registerReceiver(wifiConnectReceiver, intentFilter);

        boolean hasConnection = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();

        if (wifi.getConnectionInfo() != null)
            SSID = wifi.getConnectionInfo().getSSID();

        // Cleared before setConnectionSSIDName below, so the watcher may restart on resume.
        stopBonjourFlag = false;

        // Runs before the SSID is re-applied, so a pending refresh reloads the marked devices
        // first.
        refreshPage();

        // Wi-Fi is up but the SSID cannot be read, so the stale lists are cleared. The null SSID
        // below then shows the Wi-Fi setting label and does not restart discovery.
        if (hasConnection && SSID == null)
            removeBonjourData();

        setConnectionSSIDName(SSID, true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Set before stopping, so StartBonjourWatcher calls made while paused do nothing.
        // initBonjourRunnable is removed too because it calls startBonjour without checking this
        // flag.
        stopBonjourFlag = true;

        bonjourWatcher.stopBonjour();
        handler.removeCallbacks(initBonjourRunnable);
        mThis.unregisterReceiver(wifiConnectReceiver);
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        // Clears the static reference only if it still points here, so a newer instance keeps its
        // own.
        if (mThis == this) {
            mThis = null;
        }
        handler.removeCallbacksAndMessages(null);
        bonjourWatcher.release();
        super.onDestroy();
    }

    public static void closePage() {
        if (mThis != null && !mThis.isFinishing()) {
            mThis.finish();
        }
    }

    private void removeBonjourData() {
        // Clears both lists only when the nearby adapter exists and holds at least one item. With
        // an empty nearby list, the recent list is not touched either.
        if (myFragment1.mAdapter != null && myFragment1.mAdapter.getItemCount() > 0) {
            myFragment1.removeAllDevics();
            myFragment2.removeRecentlyItem(null);
        }
    }

    private void showLanguagePicker() {
        // Lists every language value, preselects the current locale's display tag in upper case,
        // and acts only when the choice differs from the current language.
        final List<Object> source = AttributeValidator.RestEnum.getTags(GsonRules.LanguageType.class, true);
        final List<GsonRules.LanguageType> displays = new ArrayList<>();
        for (Object item : source) {
            displays.add((GsonRules.LanguageType) item);
        }
        final GsonRules.LanguageType lang = (GsonRules.LanguageType) AttributeValidator.RestEnum.fromTag(GsonRules.LanguageType.class,
                LocaleManager.getLanguage(this));
        NVMUtils.showEnumListPicker(this, displays, lang.getDisplayTag(this).toUpperCase(), v -> {
            // The picker value is an index into displays, which keeps the order of source.
            final GsonRules.LanguageType type = displays.get(((NumberPicker) v).getValue());
            if (lang != type) {
                progressMask.setVisibility(View.VISIBLE);
                LocaleManager.setLocale(this, type);
                // After 500 ms the mask hides and WelcomePageActivity starts with CLEAR_TASK |
                // NEW_TASK, so the whole UI is rebuilt in the new locale and this screen finishes.
                handler.postDelayed(() -> {
                    progressMask.setVisibility(View.GONE);
                    Intent intent = new Intent(this, WelcomePageActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    mThis.finish();
                }, 500);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back sends the task to the background instead of finishing, so discovery state survives
        // until the system destroys the activity.
        moveTaskToBack(true);
    }

    private void initView() {
        layout_loading_progress = findViewById(R.id.layout_loading_progress);
        layout_loading_fail = findViewById(R.id.layout_loading_fail);

        btn_erp_add = findViewById(R.id.btn_erp_add);
        btn_erp_add.setOnClickListener(this);

        btn_group_set = findViewById(R.id.btn_group_set);
        btn_group_set.setOnClickListener(this);

        findViewById(R.id.btn_loading_cancel).setOnClickListener(this);
        findViewById(R.id.btn_loading_back).setOnClickListener(this);

        textview_login_name = findViewById(R.id.textview_login_name);
        layout_all = findViewById(R.id.layout_all);
        progressMask = findViewById(R.id.progressmask);
        layout_loading = findViewById(R.id.layout_loading);

        textview_device_name = findViewById(R.id.textview_device_name);

        LinearLayout ll_bottom = findViewById(R.id.layout_bottom);
        ll_bottom.setOnClickListener(this);

        layout_searchview = findViewById(R.id.layout_searchview);
        findViewById(R.id.btn_search_cancel).setOnClickListener(this);

        searchview = findViewById(R.id.search);
        // The SearchView's inner text field is looked up by id only to recolour its text.
        EditText searchEditText = searchview.findViewById(R.id.search_src_text);
        int textColor = getResources().getColor(R.color.search_view_hint_color_grey);
        searchEditText.setTextColor(textColor);
        searchview.setOnQueryTextListener(this);
        searchview.clearFocus();

        findViewById(R.id.imageBtn_menu).setOnClickListener(this);
        findViewById(R.id.imageBtn_searchIcon).setOnClickListener(this);

        mViewPager = findViewById(R.id.myViewPager);
        mTablayout = findViewById(R.id.TabLayout);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_erp_add:
                // Both Wi-Fi entries open the system Wi-Fi settings. No result is handled for this
                // code; on return, onResume reads the SSID again.
                startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), RESULT_CODE_WIFI_SETTING);
                break;
            case R.id.layout_bottom:
                startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), RESULT_CODE_WIFI_SETTING);
                break;
            case R.id.btn_loading_cancel:
                // Cancel falls through into the back case: it drops pending login replies and
                // requests, then hides the overlay.
                alive = false;
                if (httpConnector != null)
                    httpConnector.cancelAllRequests();
            case R.id.btn_loading_back:
                showProgress(false);
                break;
            case R.id.imageBtn_menu:
                PopupMenu popupMenu = new PopupMenu(mThis, v);
                MenuInflater inflater = popupMenu.getMenuInflater();
                inflater.inflate(R.menu.popup_menu_devicelist, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        switch (id) {
                            case R.id.about:
                                gotoInformation();
                                break;
                            case R.id.quick_guide:
                                gotoQuickGuide();
                                break;
                            case R.id.defaultlogin:
                                gotoDeviceLoginDefaultSetting();
                                break;
                            case R.id.defaultconfig:
                                // Passes true, which gotoDefaultWizard turns into an
                                // isDefaultWizard extra of false.
                                gotoDefaultWizard(true);
                                break;
                            case R.id.eula:
                                gotoxml(0);
                                break;
                            case R.id.faq:
                                gotoxml(1);
                                break;
                            case R.id.language_setting:
                                gotoLanguageSetting();
                                break;
                            default:
                                break;
                        }
                        return true;
                    }
                });
                // Shown through MenuPopupHelper so the menu icons can be forced visible.
                MenuPopupHelper mPopupHelper = new MenuPopupHelper(mThis, (MenuBuilder) popupMenu.getMenu(), v);
                mPopupHelper.setForceShowIcon(true);
                mPopupHelper.show();
                break;
            case R.id.imageBtn_searchIcon:
                layout_searchview.setVisibility(layout_searchview.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                if (layout_searchview.getVisibility() == View.VISIBLE) {
                    searchview.onActionViewExpanded();
                    searchview.setIconified(false);
                    searchview.requestFocus();
                    searchview.requestFocusFromTouch();
                } else {
                    // Clearing only a non-empty query fires onQueryTextChange with an empty
                    // string, which restores both unfiltered lists.
                    if (!searchview.getQuery().toString().isEmpty()) {
                        searchview.setQuery(null, true);
                        searchview.clearFocus();
                    }
                }
                break;
            case R.id.btn_search_cancel:
                layout_searchview.setVisibility(View.GONE);
                searchview.setQuery(null, true);
                searchview.clearFocus();
                break;
            case R.id.btn_group_set:
                // Group settings need the permissions granted and location services on. Otherwise
                // it prompts and returns without opening the screen.
                if (!checkPermissions()) return;

                if (!NVMUtils.checkLocationEnable(this)) {
                    checkGPSEnabled();
                    return;
                }

                startActivityForResult(new Intent(this, DeviceConnection_groupset_Activity.class), RESULT_CODE_DEVICE_GROUP_SETTING);
                break;
        }
    }

    @Override
    public void onWatcherFound(final String tag, final BonjourDeviceInfo info) {
        // Results are used only while Wi-Fi is connected. They are applied on the UI thread with
        // the current lower-case query, so a new entry obeys the active filter. The IPv6 flag is
        // true when ip6Address is non-empty.
        if (connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
            handler.post(() -> {
                myFragment1.getNearbyDeviceResult(info, !info.ip6Address.isEmpty() ? true : false, searchview.getQuery().toString().toLowerCase());
                myFragment2.updateRecentlyItem(info);
            });

        }
    }

    @Override
    public void onWatcherFailed(BonjourWatcher.BonjourWatchError error, int code, String msg) {
        // Any watcher failure shows the nearby fragment's empty layout. The error details are only
        // received, not used.
        handler.post(() -> myFragment1.showEmptyTextLayout());
    }

    @Override
    public void onWatcherLost(final String name) {
        handler.post(() -> {
            // A lost device is removed by name from both lists, with the nearby list re-filtered
            // by the current query.
            myFragment1.removeNearbyDeviceResult(name, searchview.getQuery().toString().toLowerCase());
            myFragment2.removeRecentlyItem(name);
        });
    }

    public enum ConnectedDeviceType {ERP, TDMA, Unknown}

    private void setConnectionSSIDName(String name, boolean reset) {
        // Example: the SSID "\"ERPMGMT-1\"" is trimmed to ERPMGMT-1. If the label shows a
        // different real name, not the Wi-Fi setting placeholder, the SSID counts as changed and
        // the watcher is reset. The type becomes ERP, the BSSID is read, the label shows
        // ERPMGMT-1, and discovery restarts.
        if (name != null) {
            name = ssidNameTrim(name);
            String textview_name = textview_device_name.getText().toString();
            // On first display the label still holds the placeholder, so the first SSID seen does
            // not count as a change.
            if (!ssidChanged && !textview_name.equals(getString(R.string.WiFi_Setting)) && !textview_name.equals(name)) {
                ssidChanged = true;
            }
        }

        if (ssidChanged) {
            ssidChanged = false;
            bonjourWatcher.reset(mThis);
        }

        // A null name yields Unknown. A name starting with ERPMGMT yields ERP, and anything else
        // yields TDMA.
        if (name == null) {
            deviceType = ConnectedDeviceType.Unknown;
        } else if (name.startsWith("ERPMGMT")) {
            deviceType = ConnectedDeviceType.ERP;
        } else {
            deviceType = ConnectedDeviceType.TDMA;
        }

        // The BSSID is read only for ERP networks. Other types pass null to the watcher.
        String bssid = (deviceType == ConnectedDeviceType.ERP) ? wifi.getConnectionInfo().getBSSID() : null;
        bonjourWatcher.setBonjourParameter(deviceType, bssid);

        // Android's unknown-SSID placeholder is shown as the Wi-Fi setting label, but such a
        // non-null name still counts as TDMA and still restarts discovery below.
        String displayName = (name != null && !name.toLowerCase().contains("unknow ssid") && !name.toLowerCase().contains("unknown ssid")) ? name : getResources().getString(R.string.WiFi_Setting);

        textview_device_name.setText(displayName);

        // Discovery restarts only for a non-null name. A null SSID leaves the watcher as it was
        // after any reset.
        if (name != null) {
            StartBonjourWatcher(reset);
        }
    }

    private String ssidNameTrim(String name) {
        // Strips one surrounding pair of quotes: "\"Home\"" becomes Home. A name quoted on only
        // one side is returned unchanged.
        if (name.indexOf("\"") == 0 && name.lastIndexOf("\"") == name.length() - 1)
            return name.substring(1, name.length() - 1);
        return name;
    }

    /**
     * Matches by identity. It returns -1 for a fragment not in the pager, so updateProgress
     * ignores it.
     */
    private int getFragmentPosition(Fragment fragment) {
        if (fragmentList == null) return -1;

        for (int i = 0; i < fragmentList.size(); i++ ) {
            if (fragmentList.get(i) == fragment)
                return i;
        }

        return -1;
    }

    /**
     * Must run before initData, since setupWithViewPager creates the tabs that initData titles
     * with getTabAt.
     */
    private void setViewPager() {
        fragmentList.add(myFragment1);
        fragmentList.add(myFragment2);

        ViewPagerFragmentAdapter adapter = new ViewPagerFragmentAdapter(getSupportFragmentManager(), fragmentList);
        mViewPager.setAdapter(adapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Keeps selectedPage in step during a drag, with position being the page at the
                // left edge. The selection callback sets it again when the page settles.
                if (selectedPage != position) {
                    selectedPage = position;
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (position != selectedPage) {
                    selectedPage = position;
                }
                // Every pager page is cast to LoadingFragment, so each fragment added to
                // fragmentList must extend it.
                LoadingFragment fragment = (LoadingFragment) fragmentList.get(position);
                fragment.invokeProgress();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mTablayout.setupWithViewPager(mViewPager);
    }

    private void initData() {
        tabTitles[0] = getString(R.string.Connected);
        tabTitles[1] = getString(R.string.All);

        for (int i = 0; i < tabTitles.length; i++) {
            mTablayout.getTabAt(i).setText(tabTitles[i]);
        }

        // A cached copy of the marked devices. It is re-read only in refreshPage.
        markedList = NVMUtils.getMarkedDevices(this);

        // The wizard opens once per application run. The stored ask setting must be on, this
        // screen must not be in the wizard, and the application flag must be unset. The flag is
        // set first so a recreated screen does not open it again.
        if (NVMUtils.getWizardMessageAsk(mThis) && !is_Wizard && !EnApplication.getInitedWizard()) {
            EnApplication.setInitedWizard();
            is_Wizard = true;
            gotoDefaultWizard(false);
        }
    }

    /**
     * Routes the account update to the nearby fragment or the recent fragment according to
     * isNearBy.
     */
    public static void updateLoginAccount(BonjourDeviceInfo info, boolean isNearBy) {
        if (mThis == null)
            return;

        if (isNearBy) {
            mThis.myFragment1.updateLoginAcount(info);
        } else {
            mThis.myFragment2.updateLoginAccount(info);
        }
    }

    /**
     * Returns the live cached list, not a copy. It is null when no instance exists.
     */
    public static ArrayList<String> getMarkedList() {
        if (mThis == null) {
            return null;
        }
        return mThis.markedList;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        s = s.toLowerCase();
        if (myFragment1.mAdapter != null)
            myFragment1.mAdapter.filter(s);
        if (myFragment2.mAdapter != null)
            myFragment2.mAdapter.filter(s);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        s = s.toLowerCase();
        if (myFragment1.mAdapter != null)
            myFragment1.mAdapter.filter(s);
        if (myFragment2.mAdapter != null)
            myFragment2.mAdapter.filter(s);
        return false;
    }

    public void gotoDeviceLoginDefaultSetting() {
        if (mThis == null)
            return;

        Intent intent = new Intent();
        intent.setClass(mThis, DeviceConnectionDefaultLoginActivity.class);
        mThis.startActivity(intent);
    }

    /**
     * The index is passed as the "type" extra. The menu uses 0 for the EULA entry and 1 for the
     * FAQ entry.
     */
    public void gotoxml(int index) {
        if (mThis == null)
            return;

        Intent intent = new Intent();
        intent.setClass(mThis, AboutXml.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", index);
        intent.putExtras(bundle);
        mThis.startActivity(intent);
    }

    public void gotoLanguageSetting() {
        if (mThis == null)
            return;

        showLanguagePicker();
    }

    public void gotoDefaultWizard(boolean showDialog) {
        if (mThis != null) {
            Intent intent = new Intent(mThis, DeviceWizardActivity.class);
            // The extra is the inverse of showDialog. The menu path passes true, giving false, and
            // the first-run path passes false, giving true.
            intent.putExtra("isDefaultWizard", !showDialog);
            mThis.startActivityForResult(intent, RESULT_CODE_WIZARD);
        }
    }

    public void gotoInformation() {
        if (mThis == null)
            return;

        Intent intent = new Intent();
        intent.setClass(mThis, AboutInformation.class);
        mThis.startActivity(intent);
    }

    public void gotoQuickGuide() {
        if (mThis == null)
            return;

        Intent intent = new Intent();
        intent.setClass(mThis, AboutQuickGuide.class);
        mThis.startActivity(intent);
    }

    /**
     * The device info travels as a Serializable. A returned device is handled under
     * RESULT_CODE_LOGIN_SETTING in onActivityResult.
     */
    public void gotoDeviceLoginSetting(BonjourDeviceInfo info) {
        if (mThis == null || info == null) return;
        Intent intent = new Intent();
        intent.setClass(mThis, DeviceConnectionLoginActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("info", info);
        intent.putExtras(bundle);
        startActivityForResult(intent, RESULT_CODE_LOGIN_SETTING);
    }

    /**
     * Shared extras identify the device. ERP models open the repeater screen with region and
     * model. Other devices open the dashboard with capability flags, where support_radio is stored
     * as its tag int. It returns false without an instance or info.
     */
    public static boolean gotoDeviceDetails(BonjourDeviceInfo info) {
        if (mThis == null || info == null) return false;

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("mac", info.macAddress);
        bundle.putString("ip", info.ipAddress);
        bundle.putString("ipv6", info.ip6Address);
        bundle.putString("name", info.name);
        bundle.putString("version", info.version);

        if (mThis.bonjourWatcher.isErpModel(info)) {
            intent.setClass(mThis, DeviceConnectionRepeaterActivity.class);
            bundle.putString("reg_domain", info.reg_domain);
            bundle.putString("model", info.model);
        } else {
            intent.setClass(mThis, DeviceDashboardActivity.class);
            bundle.putInt("position", 0);
            bundle.putString("product_name", info.model);
            bundle.putBoolean("enjet_enable", info.enjet_enable);
            bundle.putBoolean("outdoor", info.outdoor);
            bundle.putBoolean("isControlled", info.is_controlled);
            bundle.putBoolean("support_enjet", info.isEnjet);
            bundle.putInt("support_radio", info.support_radio.getTag());
            bundle.putString("regDomain", info.reg_domain);
        }

        intent.putExtras(bundle);

        mThis.startActivityForResult(intent, RESULT_CODE_DEVICE_DASHBOARD);
        return true;
    }

    public static boolean showAskLoginDialog(String ip, int port, String username, String password, String sn, Fragment fragment) {
        if (mThis == null || fragment == null) return false;
        // Hides both the progress and fail panels before the dialog appears. Any earlier
        // "asklogin" dialog is removed so only one is shown, and the transaction joins the back
        // stack.
        mThis.setProgress(false, false);

        FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
        Fragment fg = fragment.getFragmentManager().findFragmentByTag("asklogin");
        if (fg != null) {
            ft.remove(fg);
        }
        ft.addToBackStack(null);

        LoginDialogFragment loginFragment = new LoginDialogFragment();
        Bundle bundle = new Bundle();
        // The serial number is wrapped in quotes before being used as the dialog's device name.
        bundle.putString("deviceName", "\"" + sn + "\"");
        bundle.putString("username", username);
        bundle.putString("password", password);
        bundle.putString("host", ip);
        bundle.putInt("port", port);
        loginFragment.setArguments(bundle);
        // The calling fragment is set as the dialog's target so it can receive the answer.
        loginFragment.setTargetFragment(fragment, 0);
        loginFragment.show(ft, "asklogin");

        return true;
    }

    public static void showLoginFailDialog() {
        // Shows the overlay, then switches it from the progress panel to the fail panel.
        mThis.showProgress(true);
        mThis.setProgress(false, true);
    }

    public static boolean login(String model, String username, String password, String ip, int port, String sn, boolean isNearBy) {
        // Example: a null password or port 0 opens the login dialog on the fragment matching
        // isNearBy and returns false without any request.
        if (username == null || password == null || ip == null || ip.isEmpty() || port <= 0) {
            showAskLoginDialog(ip, port, username, password, sn, isNearBy ? mThis.myFragment1 : mThis.myFragment2);
            return false;
        }

        mThis.textview_login_name.setText(mThis.getString(R.string.Connecting_to_str, sn));
        boolean bRet = mThis.doLogin(model, username, password, ip, port, sn, isNearBy);

        // The overlay is shown only when the request started; otherwise it is hidden.
        mThis.showProgress(bRet);
        return bRet;
    }

    private boolean doLogin(String sn, String username, String password, String ip, int port, String model, final boolean isNearBy) {
        // Gets a connector keyed by the first argument. A null connector means no request and a
        // false result.
        httpConnector = HttpConnector.getInstance(sn);
        if (httpConnector == null) return false;

        HttpConnectorBase.HttpResultHandler<LoginInfo> resultHandle = new HttpConnectorBase.HttpResultHandler<LoginInfo>() {
            @Override
            public void onResult(LoginInfo loginInfo) {
                if (!alive) return;

                // A null reply shows the fail panel. Otherwise the login info goes to the fragment
                // that started the login.
                if (loginInfo == null) {
                    setProgress(false, true);
                } else {
                    if (isNearBy) {
                        myFragment1.loginResult(loginInfo);
                    } else {
                        myFragment2.loginResult(loginInfo);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                if (!alive) return;

                // Only an ApiException that carries an errorCause is passed to the fragment. Every
                // other error shows the fail panel.
                if (e instanceof ApiException) {
                    ApiException exception = (ApiException) e;

                    if (exception.errorCause != null) {
                        if (isNearBy) {
                            myFragment1.loginResult(exception.errorCause);
                        } else {
                            myFragment2.loginResult(exception.errorCause);
                        }
                    } else {
                        setProgress(false, true);
                    }
                } else {
                    setProgress(false, true);
                }
            }
        };

        // alive takes the start result, so callbacks count only for a request that actually
        // started.
        return (alive = httpConnector.login(ip, port, username, password, handler, resultHandle));
    }

    public static void onLoginProgress(boolean login) {
        mThis.showProgress(login);
    }

    private void setProgress(boolean show, boolean fail) {
        // The two panels are set independently. Passing true for both shows both.
        layout_loading_fail.setVisibility(fail ? View.VISIBLE : View.GONE);
        layout_loading_progress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showProgress(boolean show) {
        if (show) {
            // Does nothing before the layout is measured, when the width is 0, since no snapshot
            // can be taken yet.
            if (layout_all.getWidth() == 0) {
                return;
            }

            setProgress(true, false);

            // The blurred snapshot, with radius 15, becomes the loading background while the main
            // layout is hidden. If the blur returns null, only the progress panel was made
            // visible.
            Bitmap bitmap = NVMUtils.blur(this, NVMUtils.takeSnapshotOfView(layout_all, layout_all.getWidth(), layout_all.getHeight()), 15);
            if (bitmap == null) {
                return;
            }

            BitmapDrawable d = new BitmapDrawable(getResources(), bitmap);
            layout_all.setVisibility(View.INVISIBLE);
            layout_loading.setBackground(d);
            layout_loading.setVisibility(View.VISIBLE);
        } else {
            // Hiding restores the main layout and drops the blurred bitmap from the background.
            layout_all.setVisibility(View.VISIBLE);
            layout_loading.setVisibility(View.GONE);
            layout_loading.setBackground(null);
        }
    }

    public static void refreshLater() {
        // Only sets a flag. The refresh itself runs in refreshPage on the next onResume.
        if (mThis != null && !mThis.isFinishing()) {
            mThis.needRefresh = true;
        }
    }

    private void refreshPage() {
        if (needRefresh) {
            // Consumes the flag. It hides the overlay, re-reads the marked devices and has the
            // recent fragment apply them.
            needRefresh = false;
            showProgress(false);
            markedList = NVMUtils.getMarkedDevices(this);
            myFragment2.setMarkedDevices();
        }
    }

    private boolean StartBonjourWatcher(boolean reset) {
        Log.d(TAG, "stopBonjourFlag:" + stopBonjourFlag);
        // Before inited, the first start is deferred to initBonjourRunnable, replacing any pending
        // one, and reset is ignored because that runnable always passes true.
        if (!inited) {
            handler.removeCallbacks(initBonjourRunnable);
            handler.postDelayed(initBonjourRunnable, 800);
            return false;
        }

        // The watcher is stopped before each restart. While paused, nothing is started and the
        // result is false.
        if (!stopBonjourFlag) {
            bonjourWatcher.stopBonjour();
            return bonjourWatcher.startBonjour(reset);
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Switches on the result code first. Only RESULT_OK with non-null data is handled here,
        // and any other result goes to super.
        switch (resultCode) {
            case Activity.RESULT_OK: {
                if (data == null) return;

                Bundle bundle = data.getExtras();
                switch (requestCode) {
                    case RESULT_CODE_LOGIN_SETTING:
                        if (bundle == null) return;

                        // A returned device clears the recent fragment's shared data, then updates
                        // its entry.
                        Serializable serializable = bundle.getSerializable("info");
                        BonjourDeviceInfo info =  serializable!=null? (BonjourDeviceInfo) serializable : null;
                        if (info != null) {
                            DeviceConnection_RecentlyFragment.resetData();
                            myFragment2.updateRecentlyItem(info);
                        }
                        break;
                    case RESULT_CODE_DEVICE_DASHBOARD:
                    case RESULT_CODE_DEVICE_GROUP_SETTING:
                        // An expired session reported by the dashboard or group screen shows a
                        // connection-failed alert that the user dismisses.
                        if (bundle != null && bundle.getBoolean("isExpired", false)) {
                            NVMUtils.showAlertDialog(this, getString(R.string.Connection_Failed),
                                getString(R.string.GetConfigurationsErrorMessage), false, (dialog, which) -> {
                                    dialog.cancel();
                                });
                        }
                        break;
                    case RESULT_CODE_WIZARD:
                        if (bundle != null) {
                            // getBoolean yields false when the key is missing, which allows the
                            // wizard check to pass again.
                            is_Wizard = bundle.getBoolean("isWizard");
                        }
                        break;
                }
            } break;
            default: {
                super.onActivityResult(requestCode, resultCode, data);
            } break;
        }
    }
}
