/*
 * Hosts a fragment that lists the stations connected to one radio and feeds it live data from a
 * websocket monitor. On resume it starts a Bonjour watcher, which stores discovered devices by
 * upper-cased MAC, and starts a StationInfoListMonitor. The monitor's reports store the station
 * array for radioType, and webSocketRunnable passes that array to the fragment every second.
 * Kicking a device sends kick requests per supported SSID mode and SSID slot and counts the
 * pending ones in devTaskCount. Once a success leaves none pending, it calls apply, then stops the
 * monitor and pops the back stack. The static mThis lets other code call login and read the
 * Bonjour map.
 */
package com.Melberel.EnJet.Dashboard.Status;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import com.Melberel.EnJet.BaseActivity;
import com.Melberel.EnJet.Dashboard.DeviceDashboardActivity;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.fragment.LoadingFragment;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;
import com.Melberel.EnJet.storage.StationInfo;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorsara.util.connect2.ApiException;
import com.lorsara.util.connect2.HttpConnectorBase;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import connect.HttpConnector;
import connect.StationInfoListMonitor;
import connect.WebSocketHandler;
import connect.bonjour.BonjourWatcher;
import connect.gson.KickConfig;
import connect.gson.L2AclConfig;
import connect.gson.LoginInfo;
import connect.gson.metadata.GsonRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.SocketFactory;

public class DeviceDashboard_status_StationList extends BaseActivity {
    private static final String TAG = "Dashboard_Station_List";
    private static final boolean DEBUG = false;
    private static final boolean isKickAPI = true;
    private HttpConnector conn;
    /**
     * Number of kick requests that were accepted but have not been answered yet. doApplySettings
     * does nothing while this is above zero.
     */
    private int devTaskCount = 0;
    private String deviceIp, deviceIpv6;
    /**
     * Overwritten with 8002 in onCreate, before any monitor is started.
     */
    private int devicePort = 80;
    private StationInfoListMonitor myMonitor = null;
    /**
     * True from startMonitor until the first report, error or abort, so the loading mask is hidden
     * once per start.
     */
    private boolean webSocketInit;
    private GsonRules.WifiRadioType radioType;
    /**
     * Used by login and getBonjourDeviceInfo. It is set in onCreate and cleared in onDestroy.
     */
    public static DeviceDashboard_status_StationList mThis = null;
    private RelativeLayout progressMask;
    /**
     * Keys are upper-cased MAC addresses. All writes happen on the UI thread.
     */
    private Map<String, BonjourDeviceInfo> bonjourDeviceInfos = new HashMap<>();
    private Handler handler = new Handler();
    private Fragment myFragment1;
    private List<GsonRules.SsidMode> suppotSsidModeList = new ArrayList<>();
    /**
     * Latest station array for radioType. The monitor listener writes it and webSocketRunnable
     * reads it, both on the UI thread.
     */
    private StationInfo[] webStationData = null;
    private BonjourWatcher watcher = null;
    // The watcher holds its listeners weakly; this keeps the listener alive.
    private BonjourWatcher.BonjourEventListener bonjourListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_dashboard_status_station_list);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        Bundle b = getIntent().getExtras();
        FirebaseAnalytics.getInstance(this).logEvent("StatusConnectedDevices", null);
        devTaskCount = 0;
        // Decides which entry of each report map the monitor listener keeps.
        radioType = (GsonRules.WifiRadioType) b.getSerializable("radio_type");
        ArrayList<String> getSsidModes = b.getStringArrayList("supportSsidModes");
        // fromTag returns null for tags it does not map, and those tags are dropped, so kickDevice
        // only loops over known modes.
        for (String ssidTag : getSsidModes) {
            GsonRules.SsidMode ssidMode = (GsonRules.SsidMode) AttributeValidator.RestEnum.fromTag(GsonRules.SsidMode.class, ssidTag);
            if (ssidMode != null)
                suppotSsidModeList.add(ssidMode);
        }
        deviceIp = DeviceDashboardActivity.getDeviceIp();
        deviceIpv6 = DeviceDashboardActivity.getDeviceIpv6();
        devicePort = 8002;
        conn = HttpConnector.getInstance();
        mThis = this;
        //station list tab
        myFragment1 = new Tab_DeviceDashboard_StationList();
        // The fragment receives the same extras bundle as this activity.
        myFragment1.setArguments(b);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, myFragment1)
                .commit();

        initView();
    }

    /**
     * Returns the field itself, so callers see entries that arrive later. It only works while
     * mThis is set.
     */
    public static Map<String, BonjourDeviceInfo> getBonjourDeviceInfo() {
        return mThis.bonjourDeviceInfos;
    }

    private void initView() {
        progressMask = (RelativeLayout) findViewById(R.id.progressmask);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted so the watcher is created after onResume returns. The state check skips creation
        // if the activity has left RESUMED in the meantime. The null check stops a second watcher
        // when onResume runs again without onStop.
        handler.post(() -> {
            if (watcher == null && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                watcher = new BonjourWatcher(this);
                watcher.addEventListener(bonjourListener = new BonjourWatcher.BonjourEventListener() {
                    @Override
                    public void onWatcherFound(String txtName, BonjourDeviceInfo deviceInfo) {
                        runOnUiThread(() -> {
                            // Moving the write to the UI thread keeps every change to the HashMap
                            // on one thread.
                            bonjourDeviceInfos.put(deviceInfo.macAddress.toUpperCase(), deviceInfo);
                        });
                    }
                    @Override
                    public void onWatcherLost(String s) {
                        //nothing
                    }
                    @Override
                    public void onWatcherFailed(BonjourWatcher.BonjourWatchError bonjourWatchError, int i, String s) {

                    }
                });
                watcher.startBonjour(true, true);
            }
        });
        // Restarts the station monitor that onPause stopped.
        refreshData();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (watcher != null) {
            watcher.stopBonjour();
            watcher.release();
            // Cleared so the next onResume builds a fresh watcher.
            watcher = null;
        }
    }

    @Override
    protected void onDestroy() {
        if (mThis == this) {
            mThis = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        FragmentManager f = getSupportFragmentManager();
        // Fragments on the back stack are popped before the activity itself is closed.
        if (f.getBackStackEntryCount() > 0) {
            Log.i(TAG, "popping backstack");
            f.popBackStack();
        } else {
            Log.i(TAG, "nothing on backstack, calling super");
            super.onBackPressed();
        }
    }

    /**
     * Starts a monitor only when none is running. The IPv6 address is used when the connector's
     * host is IPv6. With no connector, the socket factory is null and the IPv4 address is used.
     */
    public void refreshData() {
        //using websocket to get connected devices
        if (myMonitor == null || !myMonitor.isRunning()) {
            String targetIp = (conn != null) && conn.isHostIPv6() ? deviceIpv6 : deviceIp;
            startMonitor((conn == null) ? null : conn.cloneSocket6Factory(), targetIp, devicePort);
        }
    }

    /**
     * Sends SSID "1" for every mode, and SSID "2" for every mode except enjet. For example, the
     * modes [enjet, another] produce three requests. All the requests share one KickConfig.
     */
    public void kickDevice(String kickData) {

        for (GsonRules.SsidMode kickSsidMode : suppotSsidModeList) {
            //handle ssid1
            KickConfig kickConfig = new KickConfig();
            kickConfig.kick_mac = kickData;
            setkickConfig(kickSsidMode, "1", kickConfig);
            if (kickSsidMode == GsonRules.SsidMode.enjet)
                continue;
            //handle ssid2
            setkickConfig(kickSsidMode, "2", kickConfig);
        }
    }

    /**
     * If kickDevice accepts the request, the count goes up and the mask is shown; if it rejects
     * it, the mask is hidden and the count is unchanged. Each answer lowers the count. A success
     * then tries apply, and an error only hides the mask.
     */
    private void setkickConfig(GsonRules.SsidMode ssidMode, String ssidId, KickConfig kickConfig) {
        if (conn == null) {
            return;
        }
        if (!conn.kickDevice(kickConfig, ssidMode, ssidId, handler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object o) {
                devTaskCount--;
                doApplySettings();
            }

            @Override
            public void onError(Exception e) {
                devTaskCount--;
                showLoading(false);
            }
        })) {
            showLoading(false);
        } else {
            devTaskCount++;
            showLoading(true);
        }
    }

    private void showLoading(boolean showIt) {
        progressMask.setVisibility(showIt ? View.VISIBLE : View.GONE);
    }

    private void getL2AclConfig(GsonRules.SsidMode ssidMode, String macInfo, String ssidId) {
    }

    private void getL2AclConfigResult(L2AclConfig l2aconfig, String macInfo, GsonRules.SsidMode ssidMode, String ssidId) {
    }

    private void setL2acl(GsonRules.SsidMode ssidMode, String ssidId, L2AclConfig l2aconfig) {
    }

    /**
     * Only a success callback from a kick calls this, so apply runs once the last pending request
     * has been answered.
     */
    private void doApplySettings() {
        // apply only once every pending kick task has finished
        if (conn == null || devTaskCount > 0) {
            return;
        }
        if (!conn.apply(handler, new HttpConnectorBase.HttpResultHandler() {
            // After apply succeeds, the mask is hidden, live updates stop and the top fragment is
            // popped.
            @Override
            public void onResult(Object o) {
                showLoading(false);
                stopMonitor();
                FragmentManager f = getSupportFragmentManager();
                if (f.getBackStackEntryCount() > 0) {
                    Log.i(TAG, "popping backstack");
                    f.popBackStack();
                }
            }

            @Override
            public void onError(Exception e) {
                showLoading(false);
            }
        })) {
            showLoading(false);
        }
    }

    /**
     * Returns false when no screen is alive or no connector exists for macAddr. Returns true once
     * the login request is accepted, and the mask is then shown. The callbacks check mThis again
     * because the screen may be gone when the answer arrives. They pass the LoginInfo or the error
     * cause to Tab_DeviceDashboard_ClientInfo.loginResult only while myFragment1 is not a
     * Tab_DeviceDashboard_ClientInfo.
     */
    public static boolean login(String macAddr, String username, String password, String path, int port) {
        if (mThis == null) {
            return false;
        }
        HttpConnector connector = HttpConnector.getInstance(macAddr);
        if (connector == null) return false;
        if (connector.login(path, port, username, password, mThis.handler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object o) {
                if (mThis != null) mThis.showLoading(false);
                if (mThis != null && !(mThis.myFragment1 instanceof Tab_DeviceDashboard_ClientInfo)) {
                    Tab_DeviceDashboard_ClientInfo.loginResult((LoginInfo) o);
                }
            }

            @Override
            public void onError(Exception e) {
                if (mThis != null) mThis.showLoading(false);
                if (mThis != null && !(mThis.myFragment1 instanceof Tab_DeviceDashboard_ClientInfo)
                        && (e instanceof ApiException)) {
                    Tab_DeviceDashboard_ClientInfo.loginResult(((ApiException) e).errorCause);
                }
            }
        })) {
            mThis.showLoading(true);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onPause() {
        // Live data only flows while the screen is in the foreground; onResume starts it again
        // through refreshData.
        stopMonitor();
        super.onPause();
    }

    private void stopMonitor() {
        if (myMonitor != null) {
            Log.d(TAG, "stop monitor...");
            myMonitor.stop();
            myMonitor = null;
        }
        // The polling loop ends together with the monitor, so the fragment stops getting ticks.
        handler.removeCallbacks(webSocketRunnable);
    }

    /**
     * Shows the mask, starts the one-second polling loop and marks the start as waiting for its
     * first result before the socket opens.
     */
    private void startMonitor(SocketFactory sf, String addr, int port) {
        showLoading(true);
        handler.post(webSocketRunnable);
        webSocketInit = true;
        Log.d(TAG, "start monitor... (" + addr + ":" + port + ")");
        if (myMonitor == null) {
            myMonitor = new StationInfoListMonitor();
        }
        if (!myMonitor.isRunning()) {
            myMonitor.start(sf, addr, port, new WebSocketHandler.WebsocketEventListener<Map<GsonRules.WifiRadioType, StationInfo[]>>() {
                @Override
                public void onOpen() {
                    // The subscription is sent only after the socket has opened.
                    myMonitor.subscribe(1, 0, 0);
                }

                @Override
                public void onReport(long subid, long pubid, Map<GsonRules.WifiRadioType, StationInfo[]> data) {
                    Log.d(TAG, "onReport: " + subid + "/" + pubid);
                    if (data != null) {
                        runOnUiThread(() -> {
                            if (webSocketInit) {
                                webSocketInit = false;
                                showLoading(false);
                            }
                            // Only this screen's radio is kept. If the report has no entry for
                            // radioType, this stores null, which the runnable passes on as no
                            // data.
                            webStationData = data.get(radioType);
                        });
                    }
                }

                @Override
                public void onError(int code, long req_id, String msg) {
                    runOnUiThread(() -> {
                        if (webSocketInit) {
                            webSocketInit = false;
                            showLoading(false);
                        }
                        // Clears the data so the fragment gets null on the next tick.
                        webStationData = null;
                    });
                    Log.e(TAG, "onError: " + code + " (errs)");
                }

                @Override
                public void onAbort(String reason, String message) {
                    Log.e(TAG, "onAbort: " + reason + " (" + message + ")");
                    runOnUiThread(() -> {
                        // Stops the monitor and the polling loop; the next onResume starts them
                        // again.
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
     * Each tick compares the current array with the one passed on the tick before. An array's
     * toString is its type name plus identity hash, so equal strings mean no new report has
     * replaced it. In that case null is passed instead. For example, a report sets A, tick 1
     * passes A, and if no report comes before tick 2, tick 2 passes null.
     */
    private Runnable webSocketRunnable = new Runnable() {
        StationInfo[] data = null;

        @Override
        public void run() {
            //if websocket data stop update, then block it.
            if (webStationData != null) {
                if (data != null && data.toString().equals(webStationData.toString())) {
                    webStationData = null;
                    data = null;
                }
            } else {
                webStationData = null;
                data = null;
            }
            data = webStationData;
            if (myFragment1 instanceof Tab_DeviceDashboard_StationList)
                ((Tab_DeviceDashboard_StationList) myFragment1).showMonitorData(data);
            else if (myFragment1 instanceof Tab_DeviceDashboard_ClientInfo)
                ((Tab_DeviceDashboard_ClientInfo) myFragment1).showMonitorData(data);
            // Reschedules itself every 1000 ms until stopMonitor removes it.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void updateProgress(LoadingFragment aProgress, boolean onBackPressed) {

    }
}
