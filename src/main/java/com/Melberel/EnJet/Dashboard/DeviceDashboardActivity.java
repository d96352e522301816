package com.Melberel.EnJet.Dashboard;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.Adapter.ViewPagerFragmentAdapter;
import com.Melberel.EnJet.BaseActivity;
import com.Melberel.EnJet.Dashboard.Configurations.Tab_DeviceDashboard_config_System;
import com.Melberel.EnJet.Dashboard.Configurations.Tab_DeviceDashboard_config_Wireless;
import com.Melberel.EnJet.Dashboard.More.DeviceDashboard_more_FirmwareUpgrade;
import com.Melberel.EnJet.Dashboard.More.DeviceDashboard_more_LoginInfo_Activity;
import com.Melberel.EnJet.Dashboard.Status.DeviceDashboard_status_Detail;
import com.Melberel.EnJet.Dashboard.Status.Tab_DeviceDashboard_status_Ratio;
import com.Melberel.EnJet.Dashboard.Tools.DeviceDashboard_tools_Discovery;
import com.Melberel.EnJet.DeviceConnectionActivity;
import com.Melberel.EnJet.ExtenderWizard.DeviceExtenderWizardActivity;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.ReloadingActivity;
import com.Melberel.EnJet.View.ViewPagerWithBottomNavigationBar;
import com.Melberel.EnJet.fragment.LoadingFragment;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;
import com.Melberel.EnJet.storage.StationInfo;
import com.Melberel.EnJet.utility.NVMUtils;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorsara.util.connect2.HttpConnectorBase;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import connect.HttpConnector;
import connect.StationInfoListMonitor;
import connect.WebSocketHandler;
import connect.bonjour.BonjourWatcher;
import connect.gson.ControlledInfo;
import connect.gson.DevCapability;
import connect.gson.DeviceDiscInfo;
import connect.gson.EthernetInfo;
import connect.gson.GpsInfo;
import connect.gson.SpanningTreeConfig;
import connect.gson.StaModeConfig;
import connect.gson.SysConfig;
import connect.gson.SysInfo;
import connect.gson.WdsLinkConfig;
import connect.gson.WifiConfig;
import connect.gson.WifiRadioConfig;
import connect.gson.WifiScanInfo;
import connect.gson.metadata.GsonRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.SocketFactory;

public class DeviceDashboardActivity extends BaseActivity {
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_PASSWORD = false;
    private static final boolean TEST_API = false;
    private static final String TAG = "DeviceDashboardActivity";

    private static final boolean DEBUG_Extender_Wizard = false;
    /**
     * The one dashboard that the static helpers act on; set in onCreate and cleared in onDestroy
     * only if it still points to the instance being destroyed, so a newer dashboard that started
     * before an older one was destroyed keeps its reference.
     */
    public static DeviceDashboardActivity mThis = null;

    /**
     * SSID ids passed as the ssid argument of getSsid; only results for id "1" reach the status
     * fragment, and for ap or enjet mode only id "1" seeds every radio in wifiRadioSSIDMap.
     */
    public static final String defaultSSIDid1 = "1";

    public static final String defaultSSIDid2 = "2";

    /**
     * Key used in place of an SSID id when a station config is handed to the config fragment's
     * updateWifiSSIDs.
     */
    public static final String defaultSta = "-1";

    /**
     * Permission request codes, handled in onRequestPermissionsResult; they are matched separately
     * from the activity result codes below, so sharing the value 103 with one of them does not
     * clash.
     */
    public static final int PERMISSIONS_REQUEST_CODE_ACCESS_LOCATION = 103;

    public static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_BACKUP = 109;

    public static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_BACKUP_BTN = 110;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult only when the child
     * screen returns RESULT_OK; this class itself launches with 111, 114 and 115.
     */
    public static final int RESULT_CODE_CONFIG_NETWORK_MANAGEMENT = 101;
    public static final int RESULT_CODE_CONFIG_NETWORK_SPANNING = 102;
    public static final int RESULT_CODE_CONFIG_CONFIG_BAND_STEERING = 103;
    public static final int RESULT_CODE_CONFIG_CONFIG_TRAFFIC_SHAPING = 104;
    public static final int RESULT_CODE_CONFIG_STATUS_STATION_LOGIN = 105;
    public static final int RESULT_CODE_CONFIG_DEVICE_RESTORE = 108;
    public static final int RESULT_MORE_FW_UPGRADE = 111;
    public static final int RESULT_MORE_DEVICE_CLONE = 112;
    public static final int RESULT_MORE_DEVICE_MARK = 113;
    public static final int RESULT_TOOLS_DEVICEDISC = 114;
    public static final int RESULT_MORE_LOGIN_SETTING = 115;
    public static final int RESULT_CONFIG_APCONNECT = 116;
    public static final int RESULT_CODE_CHANGE_PASSWORD = 117;

    private String deviceIp;
    private String deviceIpv6;
    private String deviceMac;
    /**
     * Both ports are replaced in onCreate; the web port feeds the station monitor socket and the
     * API port is what getDevicePort hands to other screens.
     */
    private int    deviceWebPort          = 80;
    private int    deviceApiPort          = 80;
    /**
     * Index of the page on show: 0 status, 1 config, 2 tools, 3 more, in the order setViewPager
     * adds the fragments; checkRequests and showBadResultAlert test it for the config page.
     */
    private int pageNumber;
    private String deviceName;

    private boolean isOutdoor;
    private boolean isControlled;
    private String productName;
    private String version;
    private boolean enjet_enable;

    /**
     * Radio tags from the capability reply; null until that reply arrives or after it fails, and
     * while null setWifiRadioSSIDMap adds nothing.
     */
    private String[]    support_radio          = null;
    private Window window;
    /**
     * False until the first onResume; the firmware prompt sets it back to false while loads are
     * still pending, so the next onResume calls DeviceConnectionActivity.refreshLater again.
     */
    private boolean      inited                 = false;

    /**
     * Pager pages in order; the casts used throughout assume myFragment1 is a
     * DeviceDashboard_status and myFragment2 a DeviceDashboard_config, and setViewPager may swap
     * in restored instances.
     */
    public Fragment myFragment1;
    public Fragment myFragment2;
    public Fragment myFragment3;
    public Fragment myFragment4;

    private Button btn_save;
    private Button btn_detail;
    private LinearLayout actionbar_layout;
    private TextView textview_devicename;
    private ImageView image_logout;
    private BottomNavigationView bottomNavigationBar;
    private ViewPagerWithBottomNavigationBar myViewPager;
    private boolean isNeedRefresh;

    /**
     * Op mode each radio reported, after getRadioInfo folds WDS_AP into ACCESS_POINT and WDS_STA
     * into STA; an SSID or station result reaches the status fragment only when its op mode equals
     * this entry.
     */
    public static Map<GsonRules.WifiRadioType, GsonRules.OpMode> originalOpMode;

    /**
     * Number of accepted requests whose callback has not yet run; stopRequests resets it to zero.
     */
    private int            devTaskCount           = 0;
    private String regDomain = null;

    private StationInfoListMonitor myMonitor = null;
    /**
     * Created with the activity and passed to every connector call; it also runs the scan and
     * discovery polls and the back-press timer, all of which stopRequests clears.
     */
    private Handler                updateHandler          = new Handler();
    /**
     * Set when a request is accepted and cleared by checkRequests at zero pending; refreshData
     * does not start a new round of loads while it is set.
     */
    private boolean                isLoading              = false;

    /**
     * Non-null while the error dialog is on screen, so that repeated failures open only one
     * dialog.
     */
    private AlertDialog configErrorDialog = null;
    private boolean                supportEnjet           = false;
    public enum ChangePasswordStatus {NEED_CHANGE_PASSWORD, PASSWORD_CHANGED, PASSWORD_CHANGED_FAILED};
    /**
     * Reset to PASSWORD_CHANGED when a counted system-info request starts; getSysInfoResult moves
     * it to NEED_CHANGE_PASSWORD and the password screen's result sets the final value.
     */
    private ChangePasswordStatus needChangePassword = ChangePasswordStatus.PASSWORD_CHANGED;
    private boolean support_repeater = false;
    private boolean support_repeater_change_rp = false;

    private boolean doubleBackToExitPressedOnce = false;

    /**
     * 0 idle with the save button hidden, 1 unsaved edits with it shown, 2 loading; normally set
     * through setButton, though getAllOpModeConfig writes 2 directly without touching the button.
     */
    private int DeviceDashboard_Mode = 0;

    private HttpConnector conn;

    /**
     * Rebuilt from scratch by each SSID result, mapping a radio tag to SSID id to config.
     */
    private Map<String, Map<String, WifiConfig>> wifiRadioSSIDMap = null;
    /**
     * Station configs keyed by radio tag; only the first config that arrives for a radio is kept,
     * later ones for that radio leave the entry as it is.
     */
    private Map<String, StaModeConfig> staConfigMap = new HashMap<>();
    private Map<String, Object>   wifiSSIDMap    = null;

    /**
     * Each flag means "still to be fetched"; the matching result method clears it whether the
     * request succeeded or failed.
     */
    private boolean needSysInfo = false;
    private boolean needRadio5gInfo = false;
    private boolean needRadio24gInfo = false;
    /**
     * Built by the capability reply and may hold null for unknown radio tags; getAllOpModeConfig
     * only walks it when a per-radio flag is set, and only that same reply sets those flags.
     */
    List<GsonRules.WifiRadioType> radioTypeList;

    private boolean needConfig_ap               = false;
    private boolean needConfig_sta24g           = false;
    private boolean needConfig_sta5g            = false;
    private boolean needConfig_sta5g2           = false;
    private boolean needConfig_wds_ap24g        = false;
    private boolean needConfig_wds_ap5g         = false;
    private boolean needConfig_wds_ap5g2        = false;
    private boolean needConfig_wds_sta24g       = false;
    private boolean needConfig_wds_sta5g        = false;
    private boolean needConfig_wds_sta5g2       = false;
    private boolean needConfig_sta_ap24g        = false;
    private boolean needConfig_sta_ap5g         = false;
    private boolean needConfig_sta_ap5g2        = false;
    private boolean needConfig_wds_sta_ap24g    = false;
    private boolean needConfig_wds_sta_ap5g     = false;
    private boolean needConfig_wds_sta_ap5g2    = false;
    private boolean needConfig_wds_bridge24g    = false;
    private boolean needConfig_wds_bridge5g     = false;
    private boolean needConfig_wds_bridge5g2    = false;
    private boolean needConfig_ap_enjet         = false;
    private boolean needGpsInfo                 = false;
    private boolean needRadio5g2Info            = false;
    private boolean needScan                    = false;
    private boolean needDevdisc                 = false;
    private boolean needDevCapability           = false;
    private boolean needEthernet                = false;
    private boolean needSpanningTree            = false;
    private boolean needControlledInfo          = false;

    /**
     * Per-radio flags for the WDS link requests made by getWdsLinkConfig, cleared in
     * getWdsLinkResult.
     */
    private boolean needWdsLink_wds_ap24g       = false;
    private boolean needWdsLink_wds_ap5g        = false;
    private boolean needWdsLink_wds_ap5g2       = false;
    private boolean needWdsLink_wds_bridge24g   = false;
    private boolean needWdsLink_wds_bridge5g    = false;
    private boolean needWdsLink_wds_bridge5g2   = false;

    /**
     * Set by any failed load and cleared at the start of refreshData; while set, saving and
     * opening the config tab show the error dialog instead.
     */
    private boolean badResults                  = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On API 23 and up the light status-bar flag gives dark status icons on the grey bar set
        // just below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int flag = getWindow().getDecorView().getSystemUiVisibility();
            flag|=View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flag);
        }

        window = getWindow();
        window.setStatusBarColor(getResources().getColor(R.color.bg_color_grey_default));

        setContentView(R.layout.activity_device_dashboard);

        Bundle bundle = this.getIntent().getExtras();

        pageNumber = bundle.getInt("position", 0);

        deviceMac = bundle.getString("mac", "");
        regDomain = bundle.getString("regDomain", "");
        // The connector must already exist for this MAC; without it the screen reports an expired
        // login to its caller and closes before touching any view.
        conn = HttpConnector.getInstance(deviceMac);
        if (conn == null) {
            goLogout(true);
            finish();
            return;
        }

        deviceIp = bundle.getString("ip", "");
        deviceIpv6 = bundle.getString("ipv6", "");
        // The web port is fixed here while the API port comes from NVMUtils, so the monitor and
        // the REST helpers can use different ports.
        deviceWebPort = 8002;
        deviceApiPort = NVMUtils.getHostPort();
        deviceName = bundle.getString("name", "");
        // Defaults to outdoor when the extra is missing, matching getOutdoorType's default; the
        // capability reply may override it.
        isOutdoor = bundle.getBoolean("outdoor", true);
        isControlled = bundle.getBoolean("isControlled", false);
        productName = bundle.getString("product_name", "");
        version = bundle.getString("version", "");
        enjet_enable = bundle.getBoolean("enjet_enable", false);
        supportEnjet = bundle.getBoolean("support_enjet", false);

        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, productName);
        FirebaseAnalytics.getInstance(this).logEvent("LoginViaDeviceList", analyticsBundle);
        // New instances are made on every create; setViewPager replaces them with fragments the
        // fragment manager restored, if any.
        myFragment1 = new DeviceDashboard_status();
        myFragment2 = new DeviceDashboard_config();
        myFragment3 = new DeviceDashboard_tools();
        myFragment4 = new DeviceDashboard_more();

        actionbar_layout = findViewById(R.id.actionbar_layout);

        textview_devicename = findViewById(R.id.textview_devicename);
        textview_devicename.setText(deviceName);
        btn_save = findViewById(R.id.btn_save);
        btn_save.setVisibility(View.INVISIBLE);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving needs checkEnableBands to return NONE; any other value shows the band
                // alert and no confirmation dialog.
                NVMUtils.hideKeyboard(mThis);
                GsonRules.EnableBandsCheckType enableBandsCheckType = ((DeviceDashboard_config)myFragment2).checkEnableBands();
                if (enableBandsCheckType == GsonRules.EnableBandsCheckType.NONE) {
                    int page = getCurrentPage();
                    showSavingDialog(page);
                } else {
                    showEnableBandsAlertDialog(enableBandsCheckType);
                }
            }
        });

        image_logout = findViewById(R.id.image_logout);
        image_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message;
                // Mode 1 means unsaved edits, so the logout dialog warns that they will be lost.
                if (DeviceDashboard_Mode == 1){
                    message = getString(R.string.ConfirmLogoutWithNoneSaveChangedMessage);
                }
                else {
                    message = getString(R.string.LogoutMessage);
                }

                showingLogoutConfirmDialog(message);
            }
        });

        btn_detail = findViewById(R.id.btn_detail);
        btn_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DeviceDashboard_status)myFragment1).gotoDashboardDeviceDetail();
            }
        });
        myViewPager = findViewById(R.id.myViewPager);
        // Swiping is off, so pages change only through the bottom bar, which keeps pageNumber and
        // the toolbar in step; an offscreen limit of 3 keeps all four pages alive for the fragment
        // calls made from callbacks.
        myViewPager.setEnableSwipe(false);
        myViewPager.setOffscreenPageLimit(3);
        // Set before the pager and navigation are built and before any request, because static
        // helpers and callbacks reach the activity only through it.
        mThis = this;
        initBottomNavigationBar();
        setViewPager();

        // First-load flags: requestInfos fetches controlled info, capability and system info on
        // resume, while ethernet, spanning tree and GPS wait for getAllOpModeConfig when the
        // config tab opens.
        needDevCapability = true;
        needSysInfo = true;
        needControlledInfo = true;
        needEthernet = true;
        needSpanningTree = true;
        needGpsInfo = true;
        isNeedRefresh = true;
        originalOpMode = new HashMap<>();

        // The stored device record carries the ignoreFW flag that the prompt's Ignore button
        // writes, so an ignored firmware prompt is not shown again for this MAC.
        BonjourWatcher.BonjourDBHelper dbHelper = BonjourWatcher.BonjourDBHelper.getInstance(mThis);
        BonjourDeviceInfo bonjourDeviceInfo = dbHelper.queryDeviceInfo(deviceMac);
        if (supportEnjet && !bonjourDeviceInfo.ignoreFW) {
            try {
                // Compares the first three dot-separated parts with 3, 6, 6 as numbers and
                // stops at the first difference. "3.5.9": 6 against 5 is positive, so the
                // prompt shows. "3.10.0": negative, so no prompt. "3.6.6": all equal, so no prompt.
                // Any exception skips the prompt.
                String[] current_fw_ver = version.split("\\.");
                boolean needUpdate = false;
                for (int i = 0; i < current_fw_ver.length; i++) {
                    if (i > 2) break;
                    if (needUpdate) {
                        break;
                    }

                    int result = 0;
                    switch (i) {
                        case 0:
                            result = Integer.compare(3, Integer.parseInt(current_fw_ver[i]));
                            break;
                        case 1:
                            result = Integer.compare(6, Integer.parseInt(current_fw_ver[i]));
                            break;
                        default:
                            result = Integer.compare(6, Integer.parseInt(current_fw_ver[i]));
                            break;
                    }
                    // Once needUpdate is true the next pass breaks at the top of the loop, so a
                    // later part cannot undo it.
                    if (result < 0) break;
                    else if (result > 0) needUpdate = true;
                    else needUpdate = false;
                }

                if (needUpdate) {
                    NVMUtils.showDialog(this,
                            getString(R.string.FirmwareUpgradeAttentionAlertTitle),
                            getString(R.string.FirmwareUpgradeAttentionAlertMessage),
                            R.string.OK, R.string.Ignore,
                            R.color.colorPrimaryCyan, R.color.colorPrimaryCyan, false,
                            (dialog, which) -> {
                                // OK moves to the More tab and, if loads are still pending, clears
                                // inited so the next onResume asks for a connection-list refresh
                                // again before the upgrade screen opens.
                                bottomNavigationBar.setSelectedItemId(R.id.action_more);

                                if (!checkAllTaskFinished())
                                    inited = false;

                                launchFirmwareUpgrade();
                            },
                            (dialog, which) -> {
                                dbHelper.updateIgnore(deviceMac, true);
                            });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public int getCurrentPage(){
        return myViewPager.getCurrentItem();
    }

    /**
     * Only the registered instance releases the shared connector and clears mThis, so destroying
     * an older dashboard leaves a newer one working.
     */
    @Override
    protected void onDestroy() {
        if (mThis == this) {
            if (conn != null) {
                HttpConnector.releaseInstance(conn);
                conn = null;
            }
            mThis = null;
        }

        super.onDestroy();
    }

    /**
     * Hides the save button and resets the mode to idle before the config fragment starts its
     * save.
     */
    private void saveData(){
        setButton(0);
        ((DeviceDashboard_config)myFragment2).OnClickSave();
    }

    private void showSavingDialog(int position){

        // Saving with failed loads is refused; passing false shows the error dialog on any page.
        if (badResults) {
            showBadResultAlert(false);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.ConfirmApplyTitle));
        builder.setMessage(getString(R.string.ConfirmApplyMessage));

        // Add the buttons
        builder.setPositiveButton(getString(R.string.Apply), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                saveData();
                dialog.cancel();
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
        // The buttons exist only after show(), so their colour and case are set afterwards.
        Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnPositive.setTextColor(getResources().getColor(R.color.colorPrimaryCyan));
        btnPositive.setAllCaps(false);
        Button btnNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnNegative.setTextColor(getResources().getColor(R.color.colorPrimaryCyan));
        btnNegative.setAllCaps(false);
    }


    /**
     * Band text: BOTH gives "1/2", AP_SSID1 gives "1", any other type gives "2"; the format string
     * takes it twice.
     */
    private void showEnableBandsAlertDialog(GsonRules.EnableBandsCheckType checkType) {
        DialogInterface.OnClickListener command = (dialog, which) -> dialog.cancel();

        String band;
        if (checkType == GsonRules.EnableBandsCheckType.BOTH)
            band = "1/2";
        else if (checkType == GsonRules.EnableBandsCheckType.AP_SSID1)
            band = "1";
        else
            band = "2";
        String message = String.format(getString(R.string.BandsEnableInvalidMessage), band, band);

        NVMUtils.showAlertDialog(mThis, getString(R.string.AlertHintTitle), message, false, command);
    }

    /**
     * The connection list refresh is requested only on the first resume, while refreshData runs on
     * every resume.
     */
    @Override
    public void onResume(){
        super.onResume();

        if (!inited) {
            inited = true;
            DeviceConnectionActivity.refreshLater();
        }

        refreshData();
    }

    /**
     * Starts the station monitor if none is running, using the IPv6 address and a cloned IPv6
     * socket factory when the connector talks IPv6, else the IPv4 address with a null factory.
     * isNeedRefresh is false for one resume after onActivityResult (which runs before onResume),
     * so returning from a child screen skips one reload and re-arms the flag.
     */
    public void refreshData() {
        if (myMonitor == null || !myMonitor.isRunning()) {
            boolean useIpv6 = conn != null && conn.isHostIPv6();
            String ip = useIpv6? deviceIpv6: deviceIp;
            SocketFactory socketFactory = useIpv6? conn.cloneSocket6Factory(): null;
            startMonitor(socketFactory, ip, deviceWebPort);
        }

        badResults = false;

        if (isNeedRefresh && !isLoading) {
            requestInfos();
        } else
            isNeedRefresh = true;
    }

    private void requestInfos() {
        // Any of these loads puts the dashboard in loading mode (2) with the save button hidden
        // until checkRequests sees no pending tasks.
        if (needDevCapability || needSysInfo || needScan || needDevdisc)
            setButton(2);
        if (needControlledInfo)
            getControlledInfo();
        if (needDevCapability)
            getDevCapability();
        if (needSysInfo)
            getSysInfo(true);
        if (needScan)
            testScan();
        if (needDevdisc)
            testDevdisc();
    }

    /**
     * Runs on the UI thread and does nothing once the activity is finishing. With nothing pending
     * (zero or below) on the config page, when the wireless tab flags a default country it applies
     * that value and hides only the config spinner; otherwise it hides both spinners. Either way
     * the save button is hidden and isLoading cleared.
     */
    void checkRequests() {
        runOnUiThread(() -> {
            if (mThis == null || mThis.isFinishing())
                return;
            if (devTaskCount <= 0) {
                if (pageNumber == 1 && (((DeviceDashboard_config)myFragment2).getDeviceDashboard_config_Wireless()).isFlagDefaultCountry()) {
                    setButton(0);
                    (((DeviceDashboard_config)myFragment2).getDeviceDashboard_config_Wireless()).setDefaultCountryValue();
                    showProgressbar(myFragment2, false);
                } else {
                    setButton(0);
                    showProgressbar(myFragment1, false);
                    showProgressbar(myFragment2, false);
                }
                showLoading(false);
            }
        });
    }

    /**
     * False when no dashboard exists; otherwise true only with exactly zero pending tasks.
     */
    public static boolean checkAllTaskFinished() {
        if (mThis == null)
            return false;

        return mThis.devTaskCount == 0;
    }

    public static String getRegdomain() {
        if (mThis == null)
            return null;
        return mThis.regDomain;
    }

    /**
     * Only the station monitor stops here; outstanding REST requests keep running until their
     * callbacks fire or stopRequests is called.
     */
    @Override
    public void onPause(){

        stopMonitor();

        super.onPause();
    }

    private void stopMonitor() {
        if (myMonitor != null) {
            Log.d(TAG, "stop monitor...");
            myMonitor.stop();
            myMonitor = null;
        }
        ((DeviceDashboard_status)myFragment1).stopMonitorData();
    }

    /**
     * Clears the handler first so no scan or discovery poll or back-press reset fires later,
     * cancels scan and discovery only while they are still pending, then every connector request,
     * and resets the count so the next checkRequests treats loading as finished.
     */
    public void stopRequests() {
        updateHandler.removeCallbacksAndMessages(null);

        cancelPendingRequests();
        if (conn != null) {
            conn.cancelAllRequests();
        }

        devTaskCount = 0;
    }

    /**
     * Only records the flag; the spinners are driven by showProgressbar.
     */
    private void showLoading(boolean enable) {
        isLoading = enable;
    }

    private Tab_DeviceDashboard_status_Ratio getStatusRatioFragment(GsonRules.WifiRadioType modeRadio){
        return ((DeviceDashboard_status)myFragment1).getOverviewFragment(modeRadio);
    }

    /**
     * With no dashboard the status reads as PASSWORD_CHANGED, so callers do not prompt for a
     * password change.
     */
    public static ChangePasswordStatus needChangePassword(){
        if (mThis == null)
            return ChangePasswordStatus.PASSWORD_CHANGED;
        else
            return mThis.needChangePassword;
    }

    public static void setNeedChangePassword(ChangePasswordStatus status){
        if(mThis == null)
            return;

        mThis.needChangePassword = status;
    }

    public static void launchFirmwareUpgrade(){
        if (mThis == null)
            return;

        Intent intent = new Intent(mThis, DeviceDashboard_more_FirmwareUpgrade.class);
        mThis.startActivityForResult(intent, RESULT_MORE_FW_UPGRADE);
    }

    private void launchChangePassword(){
    }

    /**
     * The login-info screen opens only when the device database holds the upper-cased MAC; its
     * result (115) sends the user back to the connection screen.
     */
    public static void launchLoginSetting(){
        if (mThis == null)
            return;

        BonjourWatcher.BonjourDBHelper dbHelper = BonjourWatcher.BonjourDBHelper.getInstance(mThis);
        String deviceMac = DeviceDashboardActivity.getDeviceMac();
        if (!dbHelper.hasData(deviceMac.toUpperCase())) {
            Toast.makeText(mThis, "Mac address is not match.", Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(mThis, DeviceDashboard_more_LoginInfo_Activity.class);
        Bundle bundle  = new Bundle();
        bundle.putString("mac", deviceMac);
        bundle.putString("device_name", DeviceDashboardActivity.getDeviceName());
        bundle.putString("ip", DeviceDashboardActivity.getDeviceIp());
        bundle.putInt("port", DeviceDashboardActivity.getDevicePort());
        intent.putExtras(bundle);
        mThis.startActivityForResult(intent, RESULT_MORE_LOGIN_SETTING);
    }

    public static void launchToolsDiscovery(){
        if (mThis == null)
            return;

        Intent intent = new Intent(mThis, DeviceDashboard_tools_Discovery.class);
        mThis.startActivityForResult(intent, RESULT_TOOLS_DEVICEDISC);
    }

    public static int getDeviceDashboardMode(){
        if (mThis == null)
            return 0;
        return mThis.DeviceDashboard_Mode;
    }

    /**
     * 0 and 2 both hide the save button and 1 shows it; any other value leaves the button as it is
     * but is still stored as the mode.
     */
    public static void setButton(int Mode){
        if (mThis == null)
            return;
        switch (Mode){
            case 0:
                mThis.btn_save.setVisibility(View.INVISIBLE);
                break;
            case 1:
                mThis.btn_save.setVisibility(View.VISIBLE);
                break;
            case 2:
                mThis.btn_save.setVisibility(View.INVISIBLE);
                break;
        }
        mThis.DeviceDashboard_Mode = Mode;
    }

    public static String getDeviceMac() {
        return mThis == null? "": mThis.deviceMac;
    }

    public static String getDeviceIp() {
        return mThis == null? "": mThis.deviceIp;
    }

    public static int getDevicePort() {
        return mThis == null? 0: mThis.deviceApiPort;
    }

    public static String getDeviceIpv6() {
        return mThis == null? "": mThis.deviceIpv6;
    }

    public static String getFirmwareVersion() {
        return mThis == null? "": mThis.version;
    }

    public static String getProductName() {
        return mThis == null? "": mThis.productName;
    }

    public static String getDeviceName() {
        return mThis == null? "": mThis.deviceName;
    }

    public static boolean getOutdoorType(){
        return mThis == null? true: mThis.isOutdoor;
    }

    public static boolean getIsControlled(){
        return mThis == null? false: mThis.isControlled;
    }

    public static Boolean getEnjetEnableStatus(){
        return mThis == null? false: mThis.enjet_enable;
    }

    /**
     * Unlike the other getters this returns null, not false, when there is no dashboard, so
     * callers unboxing it need a live dashboard.
     */
    public static Boolean getEnjetSupport(){
        return mThis == null? null: mThis.supportEnjet;
    }

    /**
     * Both repeater values come from the capability reply and stay false until it arrives.
     */
    public static boolean isShowExtender() {
        return mThis == null ? false : mThis.support_repeater_change_rp;
    }

    public static boolean supportRepeater() {
        return mThis == null ? false : mThis.support_repeater;
    }

    /**
     * The status page uses the grey theme with the detail button and dark back icon and hides the
     * device name; every other page uses cyan with the name shown.
     */
    private void setToolbarView(int position){
        if(position == 0){
            window.setStatusBarColor(getResources().getColor(R.color.bg_color_grey_default));
            actionbar_layout.setBackground(getDrawable(R.color.bg_color_grey_default));
            btn_detail.setVisibility(View.VISIBLE);
            textview_devicename.setVisibility(View.INVISIBLE);
            image_logout.setImageDrawable(getDrawable(R.drawable.ic_goback));
        }
        else{
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryCyan));
            actionbar_layout.setBackground(getDrawable(R.color.colorPrimaryCyan));
            btn_detail.setVisibility(View.GONE);
            textview_devicename.setVisibility(View.VISIBLE);
            image_logout.setImageDrawable(getDrawable(R.drawable.ic_goback_white));
        }
    }

    private void initBottomNavigationBar() {
        bottomNavigationBar = findViewById(R.id.act_bottom);
        bottomNavigationBar.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener(){

            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                int position = 0;
                switch (item.getItemId()) {
                    // Entering the config tab from another page resets its analytics events and
                    // either shows the error dialog, if a load failed, or fetches any config still
                    // missing.
                    case R.id.action_config:
                        position = 1;

                        if (pageNumber != 1)
                        {
                            (((DeviceDashboard_config)myFragment2)).resetFirebaseEvents();
                            if (badResults)
                                showBadResultAlert(false);
                            else
                                getAllOpModeConfig();
                        }

                        break;
                    case R.id.action_tool:
                        position = 2;
                        break;
                    case R.id.action_more:
                        position = 3;
                        break;
                    default:
                        position = 0;
                        break;
                }

                // Re-selecting the current page is accepted with no change.
                if (pageNumber == position) {
                    return true;
                }

                // With unsaved edits the switch waits for confirmation and false keeps the old
                // item highlighted. On confirm, pageNumber and mode 0 are set before
                // setSelectedItemId, which re-enters this listener; that second pass finds
                // pageNumber equal to the position and just returns true, so the item is
                // highlighted without a second fetch.
                if(DeviceDashboard_Mode == 1) {
                    int finalPosition = position;
                    DialogInterface.OnClickListener positiveListener = (dialog, which) -> {
                        setButton(2);
                        (((DeviceDashboard_config)myFragment2)).OnClickDiscard();
                        myViewPager.setCurrentItem(finalPosition);
                        pageNumber = finalPosition;
                        setButton(0);
                        setToolbarView(finalPosition);
                        bottomNavigationBar.setSelectedItemId(item.getItemId());
                        dialog.cancel();
                    };
                    DialogInterface.OnClickListener negativeListener = (dialog, which) -> {dialog.cancel();};

                    showingSavingConfirmDialog(positiveListener, negativeListener);
                    return false;
                }
                else {
                    setToolbarView(position);
                    myViewPager.setCurrentItem(position);
                    pageNumber = position;
                    // Re-evaluates spinners and the save button for the new page, such as the
                    // default-country step on the config page, when no load is pending.
                    checkRequests();
                }
                return true;
            }
        });
    }

    /**
     * After the activity is recreated the fragment manager already holds the old pages; taking
     * those keeps myFragment1 to myFragment4 pointing at the instances the pager shows rather than
     * the new, unattached ones from onCreate.
     */
    private void setViewPager() {
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            if (restored instanceof DeviceDashboard_status) myFragment1 = restored;
            else if (restored instanceof DeviceDashboard_config) myFragment2 = restored;
            else if (restored instanceof DeviceDashboard_tools) myFragment3 = restored;
            else if (restored instanceof DeviceDashboard_more) myFragment4 = restored;
        }
        List<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(myFragment1);
        fragmentList.add(myFragment2);
        fragmentList.add(myFragment3);
        fragmentList.add(myFragment4);
        ViewPagerFragmentAdapter pagerFragmentAdapter = new ViewPagerFragmentAdapter(getSupportFragmentManager(), fragmentList);
        myViewPager.setAdapter(pagerFragmentAdapter);
    }

    private void  showingSavingConfirmDialog(DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        NVMUtils.showConfirmAlert(mThis, getString(R.string.Confirm), getString(R.string.NoneSaveChangedMessage), true, positiveListener, negativeListener);
    }

    /**
     * Confirming returns RESULT_OK without extras and calls the base onBackPressed, which bypasses
     * the double-press override below.
     */
    private void showingLogoutConfirmDialog(String message) {
        DialogInterface.OnClickListener positiveListener = (dialog, which) -> {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            super.onBackPressed();
            dialog.cancel();
        };

        NVMUtils.showConfirmAlert(mThis, getString(R.string.LogoutTitle), message, true, positiveListener, null);
    }

    /**
     * Does nothing while finishing; an expired login returns RESULT_OK with isExpired set, and any
     * other case shows the error dialog.
     */
    public void goLogout(boolean forLoginExpired) {
        if (isFinishing())
            return;

        if (forLoginExpired) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putBoolean("isExpired", true);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            super.onBackPressed();
        } else {
            showBadResultAlert(false);
        }
    }

    /**
     * tab false always shows the dialog; tab true shows it only on the config page. For example,
     * system info failing on the status page only sets badResults, and the dialog appears later
     * when the config tab opens or on save. The dialog's callback finishes the activity and clears
     * the field.
     */
    public void showBadResultAlert(boolean tab) {
        boolean action = !tab;
        if (!action)
            action = pageNumber == 1;
        if (action && configErrorDialog == null) {
            configErrorDialog = NVMUtils.showErrorAlert(this, getString(R.string.Connection_Failed), getString(R.string.GetConfigurationsErrorMessage), () -> {
                DeviceDashboardActivity.this.finish();
                DeviceDashboardActivity.this.configErrorDialog = null;
            });
        }
    }

    /**
     * On success the connection page is closed, the reloading screen started and this dashboard
     * finished; on failure the dialog just closes.
     */
    public void showChangesAppliedAlert(boolean success) {
        DialogInterface.OnClickListener positiveListener =  (dialog, which) -> {
            if (success) {
                DeviceConnectionActivity.closePage();
                Intent intent = new Intent();
                intent.setClass(mThis, ReloadingActivity.class);
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                mThis.startActivity(intent);

                finish();
            }
            dialog.dismiss();
        };

        NVMUtils.showAppliedAlert(mThis, getString(success? R.string.Success:R.string.Failure), getString(success? R.string.AppliedMessage:R.string.AppliedFailureMessage), false, positiveListener);
    }

    /**
     * The first back press starts a 2000 ms window and shows a toast; a second press inside it
     * opens the logout confirmation, and the delayed reset closes the window otherwise.
     */
    public void onBackPressed()
    {
        if (doubleBackToExitPressedOnce) {

            String message = "";
            if (DeviceDashboard_Mode == 1){
                message = getString(R.string.ConfirmLogoutWithNoneSaveChangedMessage);
            }
            else {
                message = getString(R.string.LogoutMessage);
            }

            showingLogoutConfirmDialog(message);
        }
        else {
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Please click back again to exit", Toast.LENGTH_SHORT).show();
            updateHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce=false;
                }
            }, 2000L);
        }
    }

    /**
     * The launching intent must carry support_radio; when it is missing (-1) the wizard is not
     * opened.
     */
    private void gotoExtenderWizard() {
        Intent intent = new Intent();
        intent.setClass(mThis, DeviceExtenderWizardActivity.class);
        Bundle bundle  = new Bundle();

        int support_radio = this.getIntent().getIntExtra("support_radio", -1);
        if (support_radio < 0)
            return;

        bundle.putInt("support_radio", support_radio);
        bundle.putString("deviceMac", deviceMac);
        bundle.putString("regDomain", regDomain);

        intent.putExtras(bundle);
        startActivity(intent);
    }

    public static void closePage() {
        if (mThis != null && !mThis.isFinishing())
            mThis.finish();
    }

    /**
     * Closes any existing connection screen, opens a new one and finishes the dashboard; this
     * needs a live mThis.
     */
    public static void gotoDeviceConnection() {
        DeviceConnectionActivity.closePage();
        Intent intent = new Intent();
        intent.setClass(mThis, DeviceConnectionActivity.class);
        Bundle bundle  = new Bundle();
        intent.putExtras(bundle);
        mThis.startActivity(intent);
        mThis.finish();
    }

    public static void gotoDeviceDetail() {
        Intent intent = new Intent();
        intent.setClass(mThis, DeviceDashboard_status_Detail.class);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", DeviceDashboardActivity.getDeviceName());
        intent.putExtras(bundle);
        mThis.startActivity(intent);
    }

    /**
     * Gathers the loads still flagged: radio-level ones (AP SSIDs, enjet, ethernet, spanning tree,
     * GPS) and per-radio op-mode ones. Returns without changing state when nothing is flagged.
     * Because result methods clear their flags, opening the config tab again fetches only what is
     * still missing, and whatever getOpModeConfigItem already loaded for a radio's current mode is
     * skipped.
     */
    public static void getAllOpModeConfig() {
        if (mThis == null)
            return;

        boolean needRadioConfig = mThis.needConfig_ap ||
                                    ((mThis.supportEnjet && mThis.needConfig_ap_enjet))
                                    || mThis.needEthernet
                                    || mThis.needSpanningTree
                                    || mThis.needGpsInfo;

        boolean needOpModeConfig = mThis.needConfig_wds_bridge24g ||
                                   mThis.needConfig_wds_bridge5g||
                                   mThis.needConfig_wds_bridge5g2 ||

                                   mThis.needConfig_sta24g ||
                                   mThis.needConfig_sta5g ||
                                   mThis.needConfig_sta5g2 ||

                                   mThis.needConfig_wds_ap24g ||
                                   mThis.needConfig_wds_ap5g||
                                   mThis.needConfig_wds_ap5g2 ||

                                   mThis.needConfig_wds_sta24g ||
                                   mThis.needConfig_wds_sta5g ||
                                   mThis.needConfig_wds_sta5g2 ||

                                   mThis.needConfig_sta_ap24g ||
                                   mThis.needConfig_sta_ap5g ||
                                   mThis.needConfig_sta_ap5g2 ||

                                   mThis.needConfig_wds_sta_ap24g ||
                                   mThis.needConfig_wds_sta_ap5g ||
                                   mThis.needConfig_wds_sta_ap5g2;

        if (!needRadioConfig && !needOpModeConfig)
            return;

        // Loading mode is written directly here, so the save button keeps its current visibility.
        mThis.DeviceDashboard_Mode = 2;

        mThis.showProgressbar(mThis.myFragment2, true);

        if (needOpModeConfig) {
            // Example: a device with 2.4G and 5G radios that lists STA gets needConfig_sta24g and
            // needConfig_sta5g set, so this loop issues two getStaConfig calls, one per radio.
            for (GsonRules.WifiRadioType wifiRadioType: mThis.radioTypeList) {
                GsonRules.SsidMode ssidMode_wds_ap;
                GsonRules.StaMode  ssidMode_sta;
                GsonRules.StaMode  ssidMode_wds_sta;
                GsonRules.WdsLinkMode wdsMode_ap;
                GsonRules.WdsLinkMode wdsMode_bridge;
                GsonRules.StaMode  staMode_sta_ap;
                boolean needConfig_wds_ap;
                boolean needConfig_sta;
                boolean needConfig_wds_sta;
                boolean needConfig_sta_ap;
                boolean needConfig_wds_sta_ap;
                boolean wds_ap;
                boolean wds_bridge;
                if (wifiRadioType == null)
                    continue;
                switch (wifiRadioType) {
                    case RADIO_24G :
                        ssidMode_wds_ap = GsonRules.SsidMode.wds_ap_24g;
                        ssidMode_sta = GsonRules.StaMode.sta_24g;
                        ssidMode_wds_sta = GsonRules.StaMode.wds_sta_24g;
                        wdsMode_ap = GsonRules.WdsLinkMode.wds_ap_24g;
                        wdsMode_bridge = GsonRules.WdsLinkMode.wds_bridge_24g;
                        staMode_sta_ap = GsonRules.StaMode.sta_ap_24g;

                        needConfig_sta_ap = mThis.needConfig_sta_ap24g;
                        needConfig_wds_sta_ap = mThis.needConfig_wds_sta_ap24g;
                        needConfig_wds_ap = mThis.needConfig_wds_ap24g;
                        needConfig_wds_sta = mThis.needConfig_wds_sta24g;
                        needConfig_sta = mThis.needConfig_sta24g;
                        wds_ap = mThis.needWdsLink_wds_ap24g;
                        wds_bridge = mThis.needWdsLink_wds_bridge24g;
                        break;
                    case RADIO_5G :
                        ssidMode_wds_ap = GsonRules.SsidMode.wds_ap_5g;
                        ssidMode_sta = GsonRules.StaMode.sta_5g;
                        ssidMode_wds_sta = GsonRules.StaMode.wds_sta_5g;
                        wdsMode_ap = GsonRules.WdsLinkMode.wds_ap_5g;
                        wdsMode_bridge = GsonRules.WdsLinkMode.wds_bridge_5g;
                        staMode_sta_ap = GsonRules.StaMode.sta_ap_5g;

                        needConfig_sta_ap = mThis.needConfig_sta_ap5g;
                        needConfig_wds_sta_ap = mThis.needConfig_wds_sta_ap5g;
                        needConfig_wds_ap = mThis.needConfig_wds_ap5g;
                        needConfig_wds_sta = mThis.needConfig_wds_sta5g;
                        needConfig_sta = mThis.needConfig_sta5g;
                        wds_ap = mThis.needWdsLink_wds_ap5g;
                        wds_bridge = mThis.needWdsLink_wds_bridge5g;
                        break;
                    case RADIO_5G2 :
                        ssidMode_wds_ap = GsonRules.SsidMode.wds_ap_5g_2;
                        ssidMode_sta = GsonRules.StaMode.sta_5g_2;
                        ssidMode_wds_sta = GsonRules.StaMode.wds_sta_5g_2;
                        wdsMode_ap = GsonRules.WdsLinkMode.wds_ap_5g_2;
                        wdsMode_bridge = GsonRules.WdsLinkMode.wds_bridge_5g_2;
                        staMode_sta_ap = GsonRules.StaMode.sta_ap_5g_2;

                        needConfig_sta_ap = mThis.needConfig_sta_ap5g2;
                        needConfig_wds_sta_ap = mThis.needConfig_wds_sta_ap5g2;
                        needConfig_wds_ap = mThis.needConfig_wds_ap5g2;
                        needConfig_wds_sta = mThis.needConfig_wds_sta5g2;
                        needConfig_sta = mThis.needConfig_sta5g2;
                        wds_ap = mThis.needWdsLink_wds_ap5g2;
                        wds_bridge = mThis.needWdsLink_wds_bridge5g2;
                        break;
                    default:
                        continue;
                }

                if (needConfig_wds_ap) {
                    mThis.getSsidConfig(null, ssidMode_wds_ap, defaultSSIDid1, GsonRules.OpMode.WDS_AP);
                    mThis.getSsidConfig(null, ssidMode_wds_ap, defaultSSIDid2, GsonRules.OpMode.WDS_AP);
                }

                if (needConfig_sta) {
                    mThis.getStaConfig(ssidMode_sta, GsonRules.OpMode.STA, wifiRadioType);
                }

                if (needConfig_wds_sta) {
                    mThis.getStaConfig(ssidMode_wds_sta, GsonRules.OpMode.WDS_STA, wifiRadioType);
                }

                if (wds_ap) {
                    mThis.getWdsLinkConfig(wdsMode_ap, GsonRules.OpMode.WDS_AP, wifiRadioType);
                }
                if (wds_bridge) {
                    mThis.getWdsLinkConfig(wdsMode_bridge, GsonRules.OpMode.WDS_BRIDGE, wifiRadioType);
                }

                if (needConfig_sta_ap) {
                    mThis.getStaConfig(staMode_sta_ap, GsonRules.OpMode.STA_AP, wifiRadioType);
                }
                if (needConfig_wds_sta_ap) {
                    // The P2P station mode is found by prefixing "wds_" to the STA_AP name, e.g.
                    // sta_ap_24g becomes wds_sta_ap_24g, which relies on StaMode having an entry
                    // with that exact name.
                    mThis.getStaConfig(GsonRules.StaMode.valueOf("wds_" + staMode_sta_ap.name()), GsonRules.OpMode.P2P_STA_AP, wifiRadioType);
                }

            }
        }

        // These requests pass a null radio, so their SSID results go to the config fragment only.
        if (mThis.needConfig_ap) {
            mThis.getSsidConfig(null, GsonRules.SsidMode.ap, DeviceDashboardActivity.defaultSSIDid1, GsonRules.OpMode.ACCESS_POINT);
            mThis.getSsidConfig(null, GsonRules.SsidMode.ap, DeviceDashboardActivity.defaultSSIDid2, GsonRules.OpMode.ACCESS_POINT);
        }

        if (mThis.supportEnjet && mThis.needConfig_ap_enjet) {
            mThis.getSsidConfig(null, GsonRules.SsidMode.enjet, DeviceDashboardActivity.defaultSSIDid1, GsonRules.OpMode.WDS_AP);
        }

        if (mThis.needEthernet) {
            mThis.getEthernet();
        }

        if (mThis.needSpanningTree) {
            mThis.getSpanningTree();
        }

        if (mThis.needGpsInfo) {
            mThis.getGpsInfo();
        }
    }

    /**
     * Every fetch here follows one pattern: the connector returns true when it accepts the
     * request, which raises devTaskCount and marks loading; a rejected request just re-runs
     * checkRequests. Both callbacks lower the count before handing the data, or null on error, to
     * a result method and then call checkRequests.
     */
    private void getRadioInfo(final GsonRules.WifiRadioType modeRadio, final boolean support_wds_setting) {
        if (conn == null)
            return;
        Log.d(TAG, "try get radio " + modeRadio.getTag() + " info...");
        if (conn.getRadioInfo(modeRadio, updateHandler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object o) {
                devTaskCount--;

                WifiRadioConfig radioConfig = (WifiRadioConfig) o;

                GsonRules.OpMode opMode = NVMUtils.getModeEnumFromTag(false, radioConfig.opmode, false);

                // A missing enjet_enable is treated as false so the enjet branch in
                // getOpModeConfigItem gets a plain boolean.
                if (radioConfig.enjet_enable == null)
                    radioConfig.enjet_enable = false;

                // With WDS settings supported, WDS_AP is treated as ACCESS_POINT and WDS_STA as
                // STA, so the follow-up fetch and the status match use the plain modes.
                if (support_wds_setting) {
                    if (opMode == GsonRules.OpMode.WDS_AP)
                        opMode = GsonRules.OpMode.ACCESS_POINT;
                    else if (opMode == GsonRules.OpMode.WDS_STA)
                        opMode = GsonRules.OpMode.STA;
                }

                // Stored even when the reported mode is unknown (null), so later SSID and station
                // results for this radio do not reach the status fragment.
                originalOpMode.put(modeRadio, opMode);

                if (opMode != null) {
                    getOpModeConfigItem(opMode, modeRadio, radioConfig.enjet_enable);
                }
                getRadioTypeInfoResult(modeRadio, radioConfig, support_wds_setting);

                checkRequests();
            }

            @Override
            public void onError(Exception e) {
                devTaskCount--;
                getRadioTypeInfoResult(modeRadio, null, false);
                checkRequests();
            }
        })) {
            devTaskCount++;
            showLoading(true);
        }
        else {
            checkRequests();
        }
    }

    /**
     * Clears the radio's flag first so a failed radio is not fetched again; the fragment updates
     * are queued on the pager's message queue and skipped if the activity is finishing by then.
     */
    private void getRadioTypeInfoResult(GsonRules.WifiRadioType modeRadio, WifiRadioConfig radioConfig, boolean support_wds_setting) {
        switch (modeRadio) {
            case RADIO_24G:
                needRadio24gInfo = false;
                break;

            case RADIO_5G:
                needRadio5gInfo = false;
                break;

            case RADIO_5G2:
                needRadio5g2Info = false;
                break;
        }

        if (radioConfig == null)
            return;

        myViewPager.post(() -> {
            if (mThis == null || mThis.isFinishing())
                return;

            ((DeviceDashboard_status) myFragment1).updateRadioConfig(modeRadio, support_wds_setting, radioConfig);
            DeviceDashboard_config fragment2 = (DeviceDashboard_config)myFragment2;
            fragment2.setSupportWdsSettings(support_wds_setting);
            fragment2.updateWifiRadio(modeRadio, radioConfig);
        });
    }

    /**
     * Fetches the config of the op mode the radio is in, only while its flag is still set.
     * ACCESS_POINT asks for enjet SSID 1 when enjet is on, otherwise AP SSIDs 1 and 2, and clears
     * that flag at once rather than waiting for the result. WDS_BRIDGE needs nothing here.
     */
    private void getOpModeConfigItem(GsonRules.OpMode opModeSta, final GsonRules.WifiRadioType modeRadio, boolean isEnjet){
        switch (opModeSta){
            case ACCESS_POINT:
                if (!needConfig_ap_enjet && !needConfig_ap)
                    break;

                if (isEnjet) {
                    getSsidConfig(modeRadio, GsonRules.SsidMode.enjet, DeviceDashboardActivity.defaultSSIDid1, opModeSta);
                    needConfig_ap_enjet = false;
                } else {
                    getSsidConfig(modeRadio, GsonRules.SsidMode.ap, DeviceDashboardActivity.defaultSSIDid1, opModeSta);
                    getSsidConfig(modeRadio, GsonRules.SsidMode.ap, DeviceDashboardActivity.defaultSSIDid2, opModeSta);
                    needConfig_ap = false;
                }

                break;

            case WDS_AP:
                // Enjet in WDS_AP mode fetches only SSID 1; otherwise the radio's WDS AP SSIDs 1
                // and 2 are fetched if its flag is still set.
                GsonRules.SsidMode ssiMode = null;
                if (isEnjet) {
                    if (!needConfig_ap_enjet)
                        break;

                    getSsidConfig(modeRadio, GsonRules.SsidMode.enjet, DeviceDashboardActivity.defaultSSIDid1, opModeSta);
                    needConfig_ap_enjet = false;
                } else {
                    boolean needConfig = false;
                    switch (modeRadio) {
                        case RADIO_24G:
                            needConfig = needConfig_wds_ap24g;
                            ssiMode = GsonRules.SsidMode.wds_ap_24g;
                            break;
                        case RADIO_5G:
                            needConfig = needConfig_wds_ap5g;
                            ssiMode = GsonRules.SsidMode.wds_ap_5g;
                            break;
                        case RADIO_5G2:
                            needConfig = needConfig_wds_ap5g2;
                            ssiMode = GsonRules.SsidMode.wds_ap_5g_2;
                            break;
                    }

                    if (!needConfig)
                        break;

                    getSsidConfig(modeRadio, ssiMode, DeviceDashboardActivity.defaultSSIDid1, opModeSta);
                    getSsidConfig(modeRadio, ssiMode, DeviceDashboardActivity.defaultSSIDid2, opModeSta);
                }

                break;

            case STA:
                boolean needSta = false;
                GsonRules.StaMode staMode = null;
                switch (modeRadio) {
                    case RADIO_24G:
                        needSta = needConfig_sta24g;
                        staMode = GsonRules.StaMode.sta_24g;
                        break;
                    case RADIO_5G:
                        needSta = needConfig_sta5g;
                        staMode = GsonRules.StaMode.sta_5g;
                        break;
                    case RADIO_5G2:
                        needSta = needConfig_sta5g2;
                        staMode = GsonRules.StaMode.sta_5g_2;
                        break;
                }

                if (!needSta)
                    break;

                getStaConfig(staMode, opModeSta, modeRadio);
                break;

            case WDS_STA:
                boolean needWdsSta = false;
                GsonRules.StaMode wdsStaMode = null;
                switch (modeRadio) {
                    case RADIO_24G:
                        needWdsSta = needConfig_wds_sta24g;
                        wdsStaMode = GsonRules.StaMode.wds_sta_24g;
                        break;
                    case RADIO_5G:
                        needWdsSta = needConfig_wds_sta5g;
                        wdsStaMode = GsonRules.StaMode.wds_sta_5g;
                        break;
                    case RADIO_5G2:
                        needWdsSta = needConfig_wds_sta5g2;
                        wdsStaMode = GsonRules.StaMode.wds_sta_5g_2;
                        break;
                }

                if (!needWdsSta)
                    break;

                getStaConfig(wdsStaMode, opModeSta, modeRadio);
                break;

            case WDS_BRIDGE:
                switch (modeRadio) {
                    case RADIO_24G:
                    case RADIO_5G:
                    case RADIO_5G2:
                        break;

                }
                break;

            case STA_AP:
                boolean needSta_ap = false;
                GsonRules.StaMode sta_ap = null;
                switch (modeRadio){
                    case RADIO_24G:
                        needSta_ap = needConfig_sta_ap24g;
                        sta_ap = GsonRules.StaMode.sta_ap_24g;
                        break;
                    case RADIO_5G:
                        needSta_ap = needConfig_sta_ap5g;
                        sta_ap = GsonRules.StaMode.sta_ap_5g;
                        break;
                    case RADIO_5G2:
                        needSta_ap = needConfig_sta_ap5g2;
                        sta_ap = GsonRules.StaMode.sta_ap_5g_2;
                        break;
                }

                if (!needSta_ap)
                    break;

                getStaConfig(sta_ap, opModeSta, modeRadio);
                break;

            case P2P_STA_AP:
                boolean needP2pSta_ap = false;
                GsonRules.StaMode p2pSta_ap = null;
                switch (modeRadio){
                    case RADIO_24G:
                        needP2pSta_ap = needConfig_wds_sta_ap24g;
                        p2pSta_ap = GsonRules.StaMode.wds_sta_ap_24g;
                        break;
                    case RADIO_5G:
                        needP2pSta_ap = needConfig_wds_sta_ap5g;
                        p2pSta_ap = GsonRules.StaMode.wds_sta_ap_5g;
                        break;
                    case RADIO_5G2:
                        needP2pSta_ap = needConfig_wds_sta_ap5g2;
                        p2pSta_ap = GsonRules.StaMode.wds_sta_ap_5g_2;
                        break;
                }

                if (!needP2pSta_ap)
                    break;

                getStaConfig(p2pSta_ap, opModeSta, modeRadio);
                break;
        }
    }

    /**
     * Only the config and status fragments have a spinner; any other fragment is ignored.
     */
    private void showProgressbar(Fragment fm, boolean isVisible){
        if(fm instanceof DeviceDashboard_config){
            DeviceDashboard_config fragment2 = (DeviceDashboard_config) fm;
            fragment2.showLoading(isVisible);
        }
        else if (fm instanceof DeviceDashboard_status) {
            DeviceDashboard_status fragment1 = (DeviceDashboard_status) fm;
            fragment1.showLoading(isVisible);
        }
    }

    private void getSsidList() {
        if (conn == null)
            return;
        Log.d(TAG, "try get SSID list...");
        if (conn.getSsidList(updateHandler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object o) {
                devTaskCount--;

                Map<String, WifiConfig> ssideListInfo = (Map<String, WifiConfig>) o;
                Map<String, WifiConfig> ssidListInfo = new HashMap<>();
                for (String key: ssideListInfo.keySet())
                    ssidListInfo.put(key, ssideListInfo.get(key));
                checkRequests();
            }

            @Override
            public void onError(Exception e) {
                devTaskCount--;
                checkRequests();
            }
        })) {
            devTaskCount++;
            showLoading(true);
        }
        else {
            checkRequests();
        }
    }

    /**
     * modeRadio is null for calls from getAllOpModeConfig; originalOpMode never holds a null key,
     * so the lookup returns null and such results reach only the config fragment.
     */
    private void getSsidConfig(final GsonRules.WifiRadioType modeRadio, final GsonRules.SsidMode ssidMode, final String ssid, final GsonRules.OpMode opModeSta) {
        if (conn == null)
            return;
        Log.d(TAG, "try get SSID Config...");
        if (conn.getSsid(ssidMode, ssid, updateHandler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object o) {
                devTaskCount--;

                WifiConfig ssidListInfo = (WifiConfig) o;
                getSsidListResult(modeRadio, ssidMode, opModeSta, ssidListInfo, ssid);
                checkRequests();
            }

            @Override
            public void onError(Exception e) {
                devTaskCount--;
                getSsidListResult(modeRadio, ssidMode, opModeSta, null, ssid);
                checkRequests();
            }
        })) {
            devTaskCount++;
            showLoading(true);
        }
        else {
            checkRequests();
        }
    }

    /**
     * Clears the flag for the SSID mode and picks the matching API type; a failed load marks
     * badResults and may show the error dialog. wifiRadioSSIDMap is rebuilt on every call, so it
     * holds only this one SSID.
     */
    private void getSsidListResult(final GsonRules.WifiRadioType modeRadio, final GsonRules.SsidMode mode, final GsonRules.OpMode opMode, WifiConfig SSIDListResult, final String ssid) {
        String modeSta = null;
        GsonRules.OpModeApiType v2Mode = null;
        switch (mode) {
            case ap: // access_point
                needConfig_ap = false;
                v2Mode = GsonRules.OpModeApiType.ACCESS_POINT;
                break;
            case wds_ap_24g: // wds_ap_24g
                needConfig_wds_ap24g = false;
                v2Mode = GsonRules.OpModeApiType.WDS_AP_24g;
                break;
            case wds_ap_5g: // wds_ap_5g
                needConfig_wds_ap5g = false;
                v2Mode = GsonRules.OpModeApiType.WDS_AP_5g;
                break;
            case wds_ap_5g_2: // wds_ap_5g2
                needConfig_wds_ap5g2 = false;
                v2Mode = GsonRules.OpModeApiType.WDS_AP_5g2;
                break;
            case enjet:
                needConfig_ap_enjet = false;
                v2Mode = GsonRules.OpModeApiType.ENJET_ON;
                break;
        }

        if (SSIDListResult == null) {
            badResults = true;
            showBadResultAlert(true);
            return;
        }

        wifiRadioSSIDMap = new HashMap<>();

        Map<String, WifiConfig> wifiRadioSSID = new HashMap<>();
        wifiRadioSSID.put(ssid, SSIDListResult);
        // For AP or enjet with two radio tags A and B: SSID "1" is placed under both A and B
        // through setWifiRadioSSIDMap, reaching size 2 so the loop after it is skipped; SSID "2"
        // skips the first step and the loop then adds {"2": config} under A and B. With
        // support_radio null nothing is added and the method returns below.
        if (mode == GsonRules.SsidMode.ap || mode == GsonRules.SsidMode.enjet) {
            if (ssid.equals(defaultSSIDid1)) {
                setWifiRadioSSIDMap(defaultSSIDid1, wifiRadioSSID.get(defaultSSIDid1));
            }
            if (support_radio == null) {
                if (wifiRadioSSIDMap.size() == 0) {
                    for (String key : wifiRadioSSID.keySet()) {
                        setWifiRadioSSIDMap(key, wifiRadioSSID.get(key));
                    }
                }
            } else if (wifiRadioSSIDMap.size() != support_radio.length) {
                for (String key : wifiRadioSSID.keySet()) {
                    setWifiRadioSSIDMap(key, wifiRadioSSID.get(key));
                }
            }
        } else if (opMode == GsonRules.OpMode.WDS_AP) {
            switch (mode) {
                case wds_ap_24g:
                    modeSta = GsonRules.WifiRadioType.RADIO_24G.getTag();
                    break;

                case wds_ap_5g:
                    modeSta = GsonRules.WifiRadioType.RADIO_5G.getTag();
                    break;

                case wds_ap_5g_2:
                    modeSta = GsonRules.WifiRadioType.RADIO_5G2.getTag();
                    break;
            }

            if (!wifiRadioSSIDMap.containsKey(modeSta))
                wifiRadioSSIDMap.put(modeSta, wifiRadioSSID);
        }

        if (wifiRadioSSIDMap.size() == 0)
            return;

        final GsonRules.OpModeApiType v2ModeFinal = v2Mode;
        final Map<String, Map<String, WifiConfig>> wifiRadioSSIDMapFinal = wifiRadioSSIDMap;
        myViewPager.post(() -> {
            // The status fragment gets only SSID 1 of the mode the radio actually runs, and only
            // enjet is passed through as a marker; the config fragment gets every SSID.
            if (originalOpMode.get(modeRadio) == opMode && DeviceDashboardActivity.defaultSSIDid1.equals(ssid)) {
                Map<GsonRules.OpMode, Object> staSSID = new HashMap<>();
                staSSID.put(opMode, wifiRadioSSIDMapFinal);
                ((DeviceDashboard_status)myFragment1).updateSsidList(modeRadio, staSSID, mode == GsonRules.SsidMode.enjet? mode: null);
            }
            ((DeviceDashboard_config) myFragment2).updateWifiSSIDs(modeRadio, opMode, v2ModeFinal, SSIDListResult, ssid);
        });
    }

    /**
     * Same accept, count and callback pattern as getRadioInfo, with the result handled by
     * getStaResult.
     */
    private void getStaConfig(final GsonRules.StaMode modeSta, final GsonRules.OpMode opModeSta, final GsonRules.WifiRadioType modeRadio) {
        if (conn == null)
            return;
        Log.d(TAG, "try get STA Config..." + opModeSta.getTag());
        if (conn.getStaModeConfig(modeSta, updateHandler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object o) {
                devTaskCount--;

                StaModeConfig staListInfo = (StaModeConfig) o;
                getStaResult(opModeSta, modeRadio, staListInfo);
                checkRequests();
            }

            @Override
            public void onError(Exception e) {
                devTaskCount--;
                getStaResult(opModeSta, modeRadio, null);
                checkRequests();
            }
        })) {
            devTaskCount++;
            showLoading(true);
        }
        else {
            checkRequests();
        }
    }

    /**
     * Clears the flag for this op mode and radio and picks the API type, before the null check so
     * a failed station load is not retried by getAllOpModeConfig.
     */
    private void getStaResult(final GsonRules.OpMode opMode, final GsonRules.WifiRadioType modeRadio, StaModeConfig staListInfo) {
        GsonRules.OpModeApiType v2Mode = null;
        switch (opMode) {
            case STA:
                switch (modeRadio) {
                    case RADIO_24G:
                        needConfig_sta24g = false;
                        v2Mode = GsonRules.OpModeApiType.STA_24g;
                        break;

                    case RADIO_5G:
                        needConfig_sta5g = false;
                        v2Mode = GsonRules.OpModeApiType.STA_5g;
                        break;

                    case RADIO_5G2:
                        needConfig_sta5g2 = false;
                        v2Mode = GsonRules.OpModeApiType.STA_5g2;
                        break;

                }
                break;

            case WDS_STA:
                switch (modeRadio) {
                    case RADIO_24G:
                        needConfig_wds_sta24g = false;
                        v2Mode = GsonRules.OpModeApiType.WDS_STA_24g;
                        break;

                    case RADIO_5G:
                        needConfig_wds_sta5g = false;
                        v2Mode = GsonRules.OpModeApiType.WDS_STA_5g;
                        break;

                    case RADIO_5G2:
                        needConfig_wds_sta5g2 = false;
                        v2Mode = GsonRules.OpModeApiType.WDS_STA_5g2;
                        break;
                }
                break;

            case STA_AP:
                switch (modeRadio) {
                    case RADIO_24G:
                        needConfig_sta_ap24g = false;
                        v2Mode = GsonRules.OpModeApiType.STA_AP_24g;
                        break;

                    case RADIO_5G:
                        needConfig_sta_ap5g = false;
                        v2Mode = GsonRules.OpModeApiType.STA_AP_5g;
                        break;

                    case RADIO_5G2:
                        needConfig_sta_ap5g2 = false;
                        v2Mode = GsonRules.OpModeApiType.STA_AP_5g2;
                        break;
                }
                break;

            case P2P_STA_AP:
                switch (modeRadio) {
                    case RADIO_24G:
                        needConfig_wds_sta_ap24g = false;
                        v2Mode = GsonRules.OpModeApiType.P2P_STA_AP_24g;
                        break;

                    case RADIO_5G:
                        needConfig_wds_sta_ap5g = false;
                        v2Mode = GsonRules.OpModeApiType.P2P_STA_AP_5g;
                        break;

                    case RADIO_5G2:
                        needConfig_wds_sta_ap5g2 = false;
                        v2Mode = GsonRules.OpModeApiType.P2P_STA_AP_5g2;
                        break;
                }
                break;
        }

        final GsonRules.OpModeApiType v2ModeFinal = v2Mode;
        if (staListInfo == null) {
            badResults = true;
            showBadResultAlert(true);
            return;
        }

        // Only the first station config per radio tag is stored; the config fragment still
        // receives every result under the "-1" key.
        String modeSta = modeRadio.getTag();
        if (!staConfigMap.keySet().contains(modeSta))
            staConfigMap.put(modeSta, staListInfo);

        if (staConfigMap.size() == 0) {
            Toast.makeText(this, "wifi sta config list data is illegal!", Toast.LENGTH_SHORT).show();
            return;
        }

        myViewPager.post(() -> {
            // The status fragment is updated only when this op mode is the one the radio reported.
            if (originalOpMode.get(modeRadio) == opMode) {
                Map<GsonRules.OpMode, Object> staSSID = new HashMap<>();
                staSSID.put(opMode, staConfigMap);
                ((DeviceDashboard_status) myFragment1).updateSsidList(modeRadio, staSSID, null);
            }

            (((DeviceDashboard_config) myFragment2)).updateWifiSSIDs(modeRadio, opMode, v2ModeFinal, staListInfo, defaultSta);
        });
    }

    private void getWdsLinkConfig(final GsonRules.WdsLinkMode modeWDSLink, final GsonRules.OpMode opModeWDS, final GsonRules.WifiRadioType modeRadio) {
        if (conn == null)
            return;
        Log.d(TAG, "try get WDS link Config...");
        if (conn.getWdsLinkConfig(modeWDSLink, updateHandler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object o) {
                devTaskCount--;
                WdsLinkConfig wdsLinkConfig = (WdsLinkConfig) o;
                getWdsLinkResult(opModeWDS, modeRadio, wdsLinkConfig);
                checkRequests();
            }

            @Override
            public void onError(Exception e) {
                devTaskCount--;
                getWdsLinkResult(opModeWDS, modeRadio, null);
                checkRequests();
            }
        })) {
            devTaskCount++;
            showLoading(true);
        }
        else {
            checkRequests();
        }
    }

    /**
     * Clears the WDS link flag for the mode and radio, then on success queues the config fragment
     * update; failure marks badResults.
     */
    private void getWdsLinkResult(final GsonRules.OpMode opMode, final GsonRules.WifiRadioType modeRadio, WdsLinkConfig wdsLinkConfig) {
        switch (opMode) {
            case WDS_AP:
                switch (modeRadio) {
                    case RADIO_24G:
                        needWdsLink_wds_ap24g = false;
                        break;
                    case RADIO_5G:
                        needWdsLink_wds_ap5g = false;
                        break;
                    case RADIO_5G2:
                        needWdsLink_wds_ap5g2 = false;
                        break;
                }
                break;

            case WDS_BRIDGE:
                switch (modeRadio) {
                    case RADIO_24G:
                        needWdsLink_wds_bridge24g = false;
                        break;
                    case RADIO_5G:
                        needWdsLink_wds_bridge5g = false;
                        break;
                    case RADIO_5G2:
                        needWdsLink_wds_bridge5g2 = false;
                        break;
                }
                break;
        }

        if (wdsLinkConfig == null) {
            badResults = true;
            showBadResultAlert(true);
            return;
        }

        myViewPager.post(new Runnable() {
            @Override
            public void run() {
                ((DeviceDashboard_config) myFragment2).updateWdsLinkConfig(opMode, modeRadio, wdsLinkConfig);
            }
        });
    }

    /**
     * Adds the entry under every supported radio tag, but only while the map does not yet have one
     * entry per radio; with support_radio null it does nothing.
     */
    private void setWifiRadioSSIDMap(final String key, final WifiConfig SSIDListResult) {
        if (support_radio == null)
            return;

        if (wifiRadioSSIDMap.size() != support_radio.length) {
            Map<String, WifiConfig> wifiRadioSSIDList = new HashMap<>();
            wifiRadioSSIDList.put(key, SSIDListResult);
            for (String type: support_radio)
                setSsidListValue(type, wifiRadioSSIDList);
        }
    }

    /**
     * An existing inner map takes the new entries; otherwise the given map itself is stored, so
     * radios added in one call share the same inner map.
     */
    private void setSsidListValue(final String type, final Map<String, WifiConfig> SSIDSet) {
        if (wifiRadioSSIDMap.containsKey(type))
            wifiRadioSSIDMap.get(type).putAll(SSIDSet);
        else
            wifiRadioSSIDMap.put(type, SSIDSet);
    }

    private void getDevCapability() {
        if (conn == null)
            return;
        if (conn.getDevCapability(updateHandler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object object) {
                devTaskCount--;

                DevCapability devCapability = (DevCapability)object;

                needDevCapability = false;

                // Missing capability fields read as false; outdoor is changed only when the device
                // reports it, otherwise the value from the intent stays.
                supportEnjet = devCapability.support_enjet != null && devCapability.support_enjet;
                regDomain = devCapability.reg_domain;
                if (devCapability.outdoor != null)
                    isOutdoor = devCapability.outdoor;

                boolean support_wds_setting = devCapability.support_wds_setting != null && devCapability.support_wds_setting;
                DeviceDashboardActivity.this.support_repeater_change_rp = devCapability.support_rp_ssid_setting != null && devCapability.support_rp_ssid_setting;
                // Repeater support is true when WDS settings, a repeater module or RP SSID setting
                // is reported.
                DeviceDashboardActivity.this.support_repeater = support_wds_setting || (devCapability.support_repeater_module != null && devCapability.support_repeater_module) || DeviceDashboardActivity.this.support_repeater_change_rp;
                // With WDS settings the first STA_AP tag in the list is renamed P2P_STA_AP, so the
                // loop below sets needWdsStaAp instead of needStaAp for it.
                if (support_wds_setting && devCapability.support_opmode != null) {
                    int index = -1;
                    for (int i = 0; i < devCapability.support_opmode.length; i++) {
                        if (GsonRules.OpMode.STA_AP.getTag().equals(devCapability.support_opmode[i])) {
                            index = i;
                            break;
                        }
                    }

                    if (index != -1)
                        devCapability.support_opmode[index] = GsonRules.OpMode.P2P_STA_AP.getTag();
                }

                // A null list becomes a single empty tag so the loop can run over it.
                String[] opModes = devCapability.support_opmode == null? new String[] { "" } : devCapability.support_opmode;

                boolean needSta = false;
                boolean needWdsSta = false;
                boolean needStaAp = false;
                boolean needWdsStaAp = false;
                boolean needWdsLinkAp = false;

                // The op-mode loop must finish before the radio loop, which reads needSta and the
                // other locals it sets; enjet SSID loading is requested only when the device
                // supports enjet.
                for(String opMode: opModes) {
                    GsonRules.OpMode opModeEnum = (GsonRules.OpMode) AttributeValidator.RestEnum.fromTag(GsonRules.OpMode.class, opMode);
                    if (opModeEnum == null)
                        continue;

                    switch (opModeEnum) {
                        case ACCESS_POINT:
                            needConfig_ap = true;
                            needConfig_ap_enjet = supportEnjet;
                            break;

                        case WDS_AP:
                            needConfig_ap_enjet = supportEnjet;
                            needWdsLinkAp = true;
                            break;

                        case STA:
                            needSta = true;
                            break;

                        case WDS_STA:
                            needWdsSta = true;
                            break;

                        case STA_AP:
                            needStaAp = support_repeater;
                            break;

                        case P2P_STA_AP:
                            needWdsStaAp = support_repeater;
                            break;
                    }
                }

                // Unknown radio tags are still added as null so the list follows support_radio,
                // but they set no flags and get no radio fetch.
                radioTypeList = new ArrayList<>();
                String[] supportRadios = devCapability.support_radio;
                for (String support_radio: supportRadios) {
                    GsonRules.WifiRadioType wifiRadioType = (GsonRules.WifiRadioType) AttributeValidator.RestEnum.fromTag(GsonRules.WifiRadioType.class, support_radio);
                    radioTypeList.add(wifiRadioType);
                    if (wifiRadioType == null)
                        continue;

                    switch (wifiRadioType) {
                        case RADIO_24G:
                            needRadio24gInfo = true;
                            if (needWdsLinkAp) {
                                needConfig_wds_ap24g = true;
                            }
                            if (needWdsSta) {
                                needConfig_wds_sta24g = true;
                            }
                            if (needSta) {
                                needConfig_sta24g = true;
                            }
                            if (needStaAp) {
                                needConfig_sta_ap24g = true;
                            }
                            if (needWdsStaAp) {
                                needConfig_wds_sta_ap24g = true;
                            }
                            if (needWdsLinkAp) {
                                needWdsLink_wds_ap24g = true;
                            }
                            // Each radio's flags are set before getRadioInfo because its result
                            // calls getOpModeConfigItem, which checks them.
                            getRadioInfo(wifiRadioType, support_wds_setting);
                            break;

                        case RADIO_5G:
                            needRadio5gInfo = true;
                            if (needWdsLinkAp) {
                                needConfig_wds_ap5g = true;
                            }
                            if (needWdsSta) {
                                needConfig_wds_sta5g = true;
                            }
                            if (needSta) {
                                needConfig_sta5g = true;
                            }
                            if (needStaAp) {
                                needConfig_sta_ap5g = true;
                            }
                            if (needWdsStaAp) {
                                needConfig_wds_sta_ap5g = true;
                            }
                            if (needWdsLinkAp) {
                                needWdsLink_wds_ap5g = true;
                            }
                            getRadioInfo(wifiRadioType, support_wds_setting);
                            break;

                        case RADIO_5G2:
                            needRadio5g2Info = true;
                            if (needWdsLinkAp) {
                                needConfig_wds_ap5g2 = true;
                            }
                            if (needWdsSta) {
                                needConfig_wds_sta5g2 = true;
                            }
                            if (needSta) {
                                needConfig_sta5g2 = true;
                            }
                            if (needStaAp) {
                                needConfig_sta_ap5g2 = true;
                            }
                            if (needWdsStaAp) {
                                needConfig_wds_sta_ap5g2 = true;
                            }
                            if (needWdsLinkAp) {
                                needWdsLink_wds_ap5g2 = true;
                            }
                            getRadioInfo(wifiRadioType, support_wds_setting);
                            break;
                    }
                }

                getDevCapabilityResult(devCapability, needRadio24gInfo, needRadio5gInfo, needRadio5g2Info);
                checkRequests();
            }

            @Override
            public void onError(Exception e) {
                devTaskCount--;
                needDevCapability = false;
                getDevCapabilityResult(null, false, false, false);
                checkRequests();
            }
        })) {
            devTaskCount++;
            showLoading(true);
        }
        else {
            checkRequests();
        }
    }

    /**
     * On failure support_radio is cleared, badResults set and the error dialog may show; on
     * success both fragments get the capability with the radio flags passed in.
     */
    private void getDevCapabilityResult(DevCapability devCapability, boolean needRadio24gInfo, boolean needRadio5gInfo, boolean needRadio5g2Info) {
        if (devCapability == null) {
            support_radio = null;
            badResults = true;
            showBadResultAlert(true);
            return;
        }

        support_radio = devCapability.support_radio;
        (((DeviceDashboard_status)myFragment1)).updateDevCapibility(devCapability, needRadio24gInfo, needRadio5gInfo, needRadio5g2Info);
        (((DeviceDashboard_config)myFragment2)).updateCapability(devCapability, needRadio24gInfo, needRadio5gInfo, needRadio5g2Info);
    }

    /**
     * Unlike the other loads, both callbacks leave the decrement to getControlledInfoResult.
     */
    private void getControlledInfo() {
        if (conn == null)
            return;
        if (conn.getControlledInfo(updateHandler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object object) {
                getControlledInfoResult((ControlledInfo) object);
                checkRequests();
            }

            @Override
            public void onError(Exception e) {
                getControlledInfoResult(null);
                checkRequests();
            }
        })) {
            devTaskCount++;
            showLoading(true);
        }
        else {
            checkRequests();
        }
    }

    private void getControlledInfoResult(ControlledInfo controlledInfo) {
        devTaskCount--;
        needControlledInfo = false;

        // A reply without a controlled value counts as not controlled; a failed load keeps the
        // value from the intent, and the config fragment is updated in both cases.
        if (controlledInfo != null)
            isControlled = controlledInfo.controlled != null ? controlledInfo.controlled: false;

        (((DeviceDashboard_config) myFragment2)).setControlled(isControlled);
    }

    /**
     * Refuses while the first system-info load is still pending; otherwise cancels requests tagged
     * GetSysInfo and fetches again uncounted, so a background refresh does not toggle spinners or
     * the password status.
     */
    public static boolean refreshSysInfo() {
        if (mThis == null)
            return false;
        if (mThis.needSysInfo)
            return false;

        if (mThis.conn != null) {
            mThis.conn.cancelHttpRequests("GetSysInfo");
            mThis.getSysInfo(false);
            return true;
        }

        return false;
    }

    /**
     * Cancels a background system-info refresh, but not the counted first load.
     */
    public static void abortSysInfoRefresh() {
        if (mThis == null)
            return;
        if (mThis.needSysInfo)
            return;

        if (mThis.conn != null) {
            mThis.conn.cancelHttpRequests("GetSysInfo");
        }
    }

    /**
     * localUse marks the counted load from requestInfos; only it moves devTaskCount and resets the
     * password status when it starts.
     */
    private void getSysInfo(final boolean localUse) {
        if (conn == null)
            return;
        if (conn.getSysInfo(updateHandler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object object) {
                SysInfo sysInfo = (SysInfo)object;

                getSysInfoResult(sysInfo);
                if (localUse) {
                    devTaskCount--;
                    checkRequests();
                }
            }

            @Override
            public void onError(Exception e) {
                getSysInfoResult(null);
                if (localUse) {
                    devTaskCount--;
                    checkRequests();
                }
            }
        })) {
            if (localUse) {
                devTaskCount++;
                needChangePassword = ChangePasswordStatus.PASSWORD_CHANGED;
                showLoading(true);
            }
        }
        else {
            checkRequests();
        }
    }

    private void getSysInfoResult(final SysInfo sysInfo) {
        // Cleared first, even on failure, so refreshSysInfo can run afterwards.
        needSysInfo = false;

        if (sysInfo == null) {
            badResults = true;
            showBadResultAlert(true);
            return;
        }

        deviceMac.equalsIgnoreCase(sysInfo.mac_address);

        deviceName = sysInfo.sys_cfg.device_name;

        // Both flags must be present and false to require a password change; if the extender
        // option exists, the extender wizard opens first.
        if (sysInfo.sys_cfg.pw_changed != null && !sysInfo.sys_cfg.pw_changed && sysInfo.sys_cfg.pw_ignore != null && !sysInfo.sys_cfg.pw_ignore ){
            if (isShowExtender()){
                gotoExtenderWizard(); // try to pop up the extender wizard first
            }

            needChangePassword = ChangePasswordStatus.NEED_CHANGE_PASSWORD;
        }

        deviceIp = sysInfo.ip_address;

        // Fragment and detail-screen updates run on the UI thread; deviceName and deviceIp are
        // already updated, so static getters return the new values.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((DeviceDashboard_status) myFragment1).updateSysInfo(sysInfo);
                (((DeviceDashboard_config) myFragment2)).updateSysInfo(sysInfo);
                DeviceDashboard_status_Detail.refreshData(sysInfo);
            }
        });
    }

    private void getGpsInfo() {
        if (conn == null)
            return;
        if (conn.getGpsInfo(updateHandler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object object) {
                devTaskCount--;

                GpsInfo gpsInfo = (GpsInfo) object;

                getGpsInfoResult(gpsInfo);
                checkRequests();
            }

            @Override
            public void onError(Exception e) {
                devTaskCount--;
                getGpsInfoResult(null);
                checkRequests();
            }
        })) {
            devTaskCount++;
            showLoading(true);
        }
        else {
            checkRequests();
        }
    }

    /**
     * GPS, ethernet and spanning tree use the getRadioInfo request pattern: clear the flag, mark
     * badResults on failure, otherwise queue the config fragment update.
     */
    private void getGpsInfoResult(GpsInfo gpsInfo) {
        needGpsInfo = false;
        if (gpsInfo == null){
            badResults = true;
            showBadResultAlert(true);
            return;
        }

        myViewPager.post(new Runnable() {
            @Override
            public void run() {
                (((DeviceDashboard_config) myFragment2)).updateGpsInfo(gpsInfo);
            }
        });
    }

    private void getEthernet() {
        if (conn == null)
            return;
        if (conn.getEthernet(updateHandler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object o) {
                devTaskCount--;

                EthernetInfo ethernetInfo = (EthernetInfo) o;
                getEthernetResult(ethernetInfo);
                checkRequests();
            }

            @Override
            public void onError(Exception e) {
                devTaskCount--;
                getEthernetResult(null);
                checkRequests();
            }
        })) {
            devTaskCount++;
            showLoading(true);
        }
        else {
            checkRequests();
        }
    }

    private void getEthernetResult(EthernetInfo ethernetInfo) {
        needEthernet = false;

        if (ethernetInfo == null){
            badResults = true;
            showBadResultAlert(true);
            return;
        }

        myViewPager.post(new Runnable() {
            @Override
            public void run() {
                (((DeviceDashboard_config) myFragment2)).updateEthernetInfo(ethernetInfo);
            }
        });
    }

    private void getSpanningTree() {
        if (conn == null)
            return;
        if (conn.getSpanningTree(updateHandler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object o) {
                devTaskCount--;

                SpanningTreeConfig spanningTreeConfig = (SpanningTreeConfig) o;
                getSpanningTreeResult(spanningTreeConfig);
                checkRequests();
            }

            @Override
            public void onError(Exception e) {
                devTaskCount--;
                getSpanningTreeResult(null);
                checkRequests();
            }
        })) {
            devTaskCount++;
            showLoading(true);
        }
        else {
            checkRequests();
        }
    }

    private void getSpanningTreeResult(SpanningTreeConfig spanningTreeConfig) {
        needSpanningTree = false;

        if (spanningTreeConfig == null){
            badResults = true;
            showBadResultAlert(true);
            return;
        }

        myViewPager.post(new Runnable() {
            @Override
            public void run() {
                (((DeviceDashboard_config) myFragment2)).updateSpanningTreeConfig(spanningTreeConfig);
            }
        });
    }

    /**
     * After acceptance the survey is also polled every 1500 ms through validateScan, which can
     * stop it before any callback arrives.
     */
    private void testScan() {
        if (conn == null)
            return;
        Log.d(TAG, "try test scan...");
        if (conn.doSiteSurvey(updateHandler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object o) {
                devTaskCount--;

                Map<GsonRules.WifiRadioType, WifiScanInfo[]> wifiScanInfos = (Map<GsonRules.WifiRadioType, WifiScanInfo[]>) o;
                testScanResult(wifiScanInfos);
                checkRequests();
            }

            @Override
            public void onError(Exception e) {
                devTaskCount--;
                testScanResult(null);
                checkRequests();
            }
        })) {
            devTaskCount++;
            updateHandler.postDelayed(() -> validateScan(conn), 1500);
            showLoading(true);
        }
        else {
            checkRequests();
        }
    }

    private void testScanResult(final Map<GsonRules.WifiRadioType, WifiScanInfo[]> wifiScanInfos) {
        needScan = false;
    }

    /**
     * Polls the connector's try count: below 15 and not negative it polls again in 1.5 s; negative
     * stops polling quietly; 15 or more cancels the survey, clears needScan and runs
     * checkRequests.
     */
    private void validateScan(final HttpConnector conn) {
        final int validationTries = conn.getSiteSurveyTries();
        if (validationTries < 15) {
            if (validationTries >= 0)
                updateHandler.postDelayed(() -> validateScan(conn), 1500);
        } else {
            conn.cancelSiteSurvey();
            testScanResult(null);
            checkRequests();
        }
    }

    /**
     * Same as testScan, but polled by validateDevdisc.
     */
    private void testDevdisc() {
        if (conn == null)
            return;
        Log.d(TAG, "try test discovery...");
        if (conn.doDeviceDiscovery(updateHandler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object o) {
                devTaskCount--;

                DeviceDiscInfo[] deviceDiscInfos = (DeviceDiscInfo[])o;
                testDevdiscResult(deviceDiscInfos);
                checkRequests();
            }

            @Override
            public void onError(Exception e) {
                devTaskCount--;
                testDevdiscResult(null);
                checkRequests();
            }
        })) {
            devTaskCount++;
            updateHandler.postDelayed(() -> validateDevdisc(conn), 1500);
            showLoading(true);
        }
        else {
            checkRequests();
        }
    }

    private void testDevdiscResult(final DeviceDiscInfo[] deviceDiscInfos) {
        needDevdisc = false;
    }

    /**
     * Like validateScan, with the limit at 6 tries before discovery is cancelled.
     */
    private void validateDevdisc(final HttpConnector conn) {
        final int validationTries = conn.getDeviceDescoveryTries();
        if (validationTries < 6) {
            if (validationTries >= 0)
                updateHandler.postDelayed(() -> validateDevdisc(conn), 1500);
        } else {
            conn.cancelDeviceDiscovery();
            testDevdiscResult(null);
            checkRequests();
        }
    }

    /**
     * Scan and discovery are cancelled only while their flags show them still pending.
     */
    private void cancelPendingRequests() {
        if (conn == null)
            return;
        if (needDevdisc)
            conn.cancelDeviceDiscovery();
        if (needScan)
            conn.cancelSiteSurvey();
    }

    /**
     * The status fragment is told first even when a monitor is already running; a monitor that
     * fails to start is cleared through stopMonitor so the next refreshData can try again.
     */
    private void startMonitor(SocketFactory socketFactory, String ip, int port) {
        Log.d(TAG, "start monitor... (" + ip + ":" + port + ")");

        ((DeviceDashboard_status)myFragment1).startMonitorData();

        if (myMonitor == null)
            myMonitor = new StationInfoListMonitor();
        if (myMonitor.isRunning())
            return;

        if (!myMonitor.start(socketFactory, ip, port, new WebSocketHandler.WebsocketEventListener<Map<GsonRules.WifiRadioType, StationInfo[]>>() {
            @Override
            public void onOpen() {
                myMonitor.subscribe(1, 0, 0);
            }

            @Override
            public void onReport(long id, long notifyId, final Map<GsonRules.WifiRadioType, StationInfo[]> data) {
                // Socket events are moved to the UI thread before touching the fragment; an error
                // shows an empty map.
                runOnUiThread(() -> {
                    ((DeviceDashboard_status) myFragment1).showMonitorData(data);
                });
            }

            @Override
            public void onError(int error, long suback, String errorString) {
                runOnUiThread(() -> {
                    ((DeviceDashboard_status) myFragment1).showMonitorData(new HashMap<>());
                });
            }

            @Override
            public void onAbort(String reason, String errorString) {
                // An aborted socket stops the monitor, and the next refreshData creates a new one.
                runOnUiThread(() -> stopMonitor());
            }
        }))
            stopMonitor();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Location results go to the config system tab; the backup write permission downloads
            // at once, while the button variant posts the backup dialog so it opens after this
            // callback returns.
            case PERMISSIONS_REQUEST_CODE_ACCESS_LOCATION: {
                Tab_DeviceDashboard_config_System fragment = ((DeviceDashboard_config)myFragment2).getDeviceDashboard_config_System();
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            }

            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_BACKUP: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ((DeviceDashboard_config)myFragment2).downloadBackupConfig(this);
                }
                return;
            }

            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_BACKUP_BTN: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    updateHandler.post(() -> {
                        ((DeviceDashboard_config)myFragment2).showBackupDialog();
                    });
                }
                return;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Set before the result check, so even a cancelled child screen makes the following
        // onResume skip one reload.
        isNeedRefresh = false;

        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case RESULT_CODE_CONFIG_NETWORK_MANAGEMENT:
            {
                DeviceDashboard_config fragment = (DeviceDashboard_config)myFragment2;
                // A returned config enables editing and shows the save button; a missing one
                // passes null with editing off.
                if (fragment.getDeviceDashboard_config_Network() != null) {
                    EthernetInfo ethernetInfo = (EthernetInfo) data.getSerializableExtra("config");
                    boolean editable = ethernetInfo != null;
                    fragment.getDeviceDashboard_config_Network().setEthernetInfo(ethernetInfo, editable);

                    if (editable) {
                        setButton(1);
                    }
                }
                break;
            }

            case RESULT_CODE_CONFIG_NETWORK_SPANNING:
            {
                DeviceDashboard_config fragment = (DeviceDashboard_config)myFragment2;
                if (fragment.getDeviceDashboard_config_Network() != null) {
                    SpanningTreeConfig spanningTreeConfig = (SpanningTreeConfig)data.getSerializableExtra("config");
                    boolean editable = spanningTreeConfig != null;
                    fragment.getDeviceDashboard_config_Network().setSpanningTreeConfig(spanningTreeConfig, editable);

                    if (editable) {
                        setButton(1);
                    }
                }
                break;
            }

            case RESULT_TOOLS_DEVICEDISC:
            case RESULT_CODE_CONFIG_STATUS_STATION_LOGIN:
            {
                // Switching device reuses this activity's intent with the chosen device's extras,
                // makes its upper-cased MAC the default connector and restarts the dashboard with
                // no transition.
                Intent intent = getIntent();

                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    BonjourDeviceInfo info = (BonjourDeviceInfo) bundle.getSerializable("info");
                    HttpConnector.setDefaultInstance(info.macAddress.toUpperCase(), true);
                    DeviceConnectionActivity.updateLoginAccount(info, true);
                    bundle = new Bundle();
                    bundle.putInt("position", 0);
                    bundle.putString("mac", info.macAddress);
                    bundle.putString("ip", info.ipAddress);
                    bundle.putString("ipv6", info.ip6Address);
                    bundle.putString("name", info.name);
                    bundle.putString("product_name", info.model);
                    bundle.putString("version", info.version);
                    bundle.putBoolean("enjet_enable", info.enjet_enable);
                    bundle.putBoolean("outdoor", info.outdoor);
                    bundle.putBoolean("support_enjet", info.isEnjet);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                }
                break;
            }

            case RESULT_MORE_LOGIN_SETTING:
            {
                gotoDeviceConnection();
                break;
            }

            case RESULT_MORE_FW_UPGRADE:
            {
                gotoDeviceConnection();
                break;
            }

            case RESULT_CODE_CONFIG_DEVICE_RESTORE:
            {
                // Only a restore that updated the device closes the dashboard with RESULT_OK.
                boolean update = data.getBooleanExtra("isDeviceUpdate", false);
                if (update) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            }

            case RESULT_CODE_CONFIG_CONFIG_BAND_STEERING:
            case RESULT_CODE_CONFIG_CONFIG_TRAFFIC_SHAPING:
            case RESULT_CONFIG_APCONNECT:
            {
                Tab_DeviceDashboard_config_Wireless.handleActivityResult(requestCode, resultCode, data);
                break;
            }

            case RESULT_CODE_CHANGE_PASSWORD:
            {
                // pw_changed sets the status from pw_changed_result and marks the edited system
                // config when it succeeded; pw_ignore counts as changed and marks the config as
                // ignored. goSave is called in every case, even when data is null.
                if (data != null) {
                    SysConfig changingSysConfig = Tab_DeviceDashboard_config_System.getEditedSysConfig2();
                    if (data.getBooleanExtra("pw_changed", false)){
                        boolean result = data.getBooleanExtra("pw_changed_result", false);
                        needChangePassword = result? ChangePasswordStatus.PASSWORD_CHANGED: ChangePasswordStatus.PASSWORD_CHANGED_FAILED;
                        if (result && changingSysConfig != null)
                            changingSysConfig.pw_changed = true;
                    }
                    else if (data.getBooleanExtra("pw_ignore", false)){
                        needChangePassword = ChangePasswordStatus.PASSWORD_CHANGED;
                        if (changingSysConfig != null)
                            changingSysConfig.pw_ignore = true;
                    }
                }

                ((DeviceDashboard_config)myFragment2).goSave();
                break;
            }
       }
    }

    /**
     * BaseActivity's progress callback is not used by this screen.
     */
    @Override
    public void updateProgress(LoadingFragment fragment, boolean on) {}
}
