/*
 * Hosts the device's configuration screen: three tab fragments (wireless, network, system) shown
 * in a ViewPager, fed with device state through the update methods and read back through static
 * getters that go through the last constructed instance. On save, the tabs are validated first,
 * and then each edited section is sent as its own asynchronous request through the per-device
 * HttpConnector. Accepted requests are counted in settingTaskCount, and any failure is latched in
 * setDataFail. A handler-driven runnable polls every 500 ms until the count reaches zero, then
 * sends the final apply and reports the outcome to DeviceDashboardActivity. Discard pushes the
 * cached device state back into the tabs. The backup flow creates a backup on the device, fetches
 * its URL, and downloads it with an AsyncTask.
 */
package com.Melberel.EnJet.Dashboard;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.Melberel.EnJet.Adapter.ViewPagerFragmentAdapter;
import com.Melberel.EnJet.Dashboard.Configurations.DeviceDashboard_config_BackupProfile_Activity;
import com.Melberel.EnJet.Dashboard.Configurations.Tab_DeviceDashboard_config_Network;
import com.Melberel.EnJet.Dashboard.Configurations.Tab_DeviceDashboard_config_System;
import com.Melberel.EnJet.Dashboard.Configurations.Tab_DeviceDashboard_config_Wireless;
import com.Melberel.EnJet.Dashboard.More.DeviceDashboard_more_LoginInfo_Activity;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.View.BackupRestoreDialogFragment;
import com.Melberel.EnJet.storage.ValidMessage;
import com.Melberel.EnJet.utility.NVMUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorsara.util.connect2.HttpConnectorBase;
import com.lorsara.util.connect2.gson.SimpleRes;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import connect.HttpConnector;
import connect.bonjour.BonjourWatcher.BonjourDBHelper;
import connect.gson.BackupConfig;
import connect.gson.GpsInfo;
import connect.gson.SysConfig;
import connect.gson.WdsLinkConfig;
import connect.gson.metadata.GsonRules;
import connect.gson.metadata.GsonRules.OpMode;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Acts as the click listener for the tab buttons, as the target of the backup/restore dialog, and
 * as the wireless tab's listener so that spanning-tree locking can be forwarded to the network
 * tab.
 */
public class DeviceDashboard_config extends Fragment implements View.OnClickListener, BackupRestoreDialogFragment.OnAddDialogListener, Tab_DeviceDashboard_config_Wireless.DashboardWirelessListener {

    private static final boolean DEBUG = false;

    private static final boolean FAKE_APPLY = false;

    private static final boolean FAKE_APPLY_OK = true;

    private static final String TAG = "DeviceDashboard_config";
    public final static String TABLE_NAME = "BackupProfile_table";

    /**
     * Tracks which tab button is highlighted. The declaration order matches the ViewPager page
     * indices 0, 1 and 2 used in onClick and onPageSelected.
     */
    public enum ConfigStatus {
        Wireless,
        Network,
        System,
    };

    /**
     * Set in the constructor and cleared in onDestroy only when it still points at the same
     * instance. Every static getter reads through it and returns null, false or an empty list
     * while no instance exists.
     */
    private static DeviceDashboard_config mThis;
    /**
     * Static so that onStop can cancel a running download. The task clears it itself in
     * onPostExecute or onCancelled, but only if it is still the registered task.
     */
    private static AsyncTask<String, String, String> downloadTask;
    private static String downloadPath;

    private ViewPager myViewPager;
    private TabLayout mTablayout;
    /**
     * The tab fragments are created eagerly so that update calls can reach them before any view
     * exists. setViewPager swaps in any instances the child fragment manager restored.
     */
    private Tab_DeviceDashboard_config_Wireless myFragment1 = new Tab_DeviceDashboard_config_Wireless();
    private Tab_DeviceDashboard_config_Network myFragment2 = new Tab_DeviceDashboard_config_Network();
    private Tab_DeviceDashboard_config_System myFragment3 = new Tab_DeviceDashboard_config_System();

    private RelativeLayout layout_progress;

    private int DeviceDashboard_Mode = 0;

    private Button btn_network, btn_system, btn_wireless, btn_backup;
    /**
     * Refreshed only when the pager enters the settling state. Read by setWirelessFirebaseEvents
     * and scrollToAPssidLayout.
     */
    private int currentPage = 0;

    /**
     * Passed to every connector request and also used to schedule the save-polling runnable and
     * the delayed showLoading retry.
     */
    private Handler handler = new Handler();

    /**
     * Cached device WDS link settings keyed by link mode. Filled by updateWdsLinkConfig and read
     * back by OnClickDiscard to undo edits.
     */
    private Map<connect.gson.metadata.GsonRules.WdsLinkMode, connect.gson.WdsLinkConfig> wdsConfigMap = new HashMap<>();
    private Map<GsonRules.WifiRadioType, connect.gson.WifiRadioConfig> wifiRadioConfig = null;
    /**
     * Two-level cache: the outer key is the op-mode API type and the inner key is the SSID id
     * string ("1", "2" or "-1"). Both maps are created lazily on first update.
     */
    private Map<GsonRules.OpModeApiType, Map<String, Object>> ssidConfigs = null;
    private connect.gson.SysInfo sysInfo;
    private connect.gson.GpsInfo gpsInfo;
    private connect.gson.EthernetInfo ethernetInfo;
    private connect.gson.SpanningTreeConfig spanningTreeConfig;
    private connect.gson.TrafficShaping trafficShaping;
    private connect.gson.BandSteeringConfig bandSteeringConfig;
    private GsonRules.OpMode currentMode = null;

    /**
     * Incremented only when the connector accepts a request, and decremented in both the result
     * and the error callback, so zero means nothing is outstanding.
     */
    private int settingTaskCount = 0; // 追蹤所有進行中的設定任務
    /**
     * Holds the first op mode seen for each radio. Later updateWifiRadio calls never overwrite it,
     * so discard restores SSID and WDS data for the mode the device first reported.
     */
    private Map<GsonRules.WifiRadioType, GsonRules.OpMode> oriOpMode = new HashMap<>();

    private HttpConnector conn = null;

    private TextView textview_device_name, textview_ip;
    private TextView textview_network_status;

    /**
     * Latched true by any rejected or failed request. While it is true, every set method returns
     * without sending. goSave resets it at the start of a save, and doApplySettings reports
     * failure instead of applying.
     */
    private boolean setDataFail = false;
    /**
     * Must be set before updateWifiRadio, because its value is passed to the wireless tab at that
     * call.
     */
    private boolean support_wds_setting = false;
    private List<GsonRules.WifiRadioType> radioList = new ArrayList<>();
    /**
     * Mirrors the flags passed to updateCapability, for the static hasRadio getters.
     */
    private boolean has24g = false, has5g = false, has5g2 = false;

    private ConfigStatus configStatus = ConfigStatus.Wireless;

    /**
     * Each flag lets the matching analytics event fire once until resetFirebaseEvents re-arms all
     * three.
     */
    private boolean first_wireless = true;
    private boolean first_network = true;
    private boolean first_system = true;

    /**
     * Registers the new instance as the one the static accessors use, replacing any earlier
     * instance.
     */
    public DeviceDashboard_config() {
        mThis = this;
    }

    public Tab_DeviceDashboard_config_Wireless getDeviceDashboard_config_Wireless() {
        return myFragment1;
    }

    public Tab_DeviceDashboard_config_Network getDeviceDashboard_config_Network() {
        return myFragment2;
    }

    public Tab_DeviceDashboard_config_System getDeviceDashboard_config_System() {
        return myFragment3;
    }

    /**
     * Only when the activity's mode is 0 does it switch the activity's button state to 1; any
     * other mode is left unchanged.
     */
    public static void setDeviceDashboardMode() {
        if(DeviceDashboardActivity.getDeviceDashboardMode() == 0) {
            DeviceDashboardActivity.setButton(1);
        }
    }

    /**
     * Without an instance, a fresh empty list is returned; otherwise the fragment's own list is
     * returned, not a copy.
     */
    public static List<GsonRules.WifiRadioType> supportRadioType() {
        List<GsonRules.WifiRadioType> noSupport = new ArrayList<>();
        if(mThis == null || mThis.radioList == null) return noSupport;

        return mThis.radioList;
    }

    public static boolean hasRadio24g() {
        if(mThis == null) return false;
        return mThis.has24g;
    }

    public static boolean hasRadio5g() {
        if(mThis == null) return false;
        return mThis.has5g;
    }

    public static boolean hasRadio5g2() {
        if(mThis == null) return false;
        return mThis.has5g2;
    }

    /**
     * Appends the supported radios in the order 2.4G, 5G, 5G2, stores the flags for the static
     * getters, and forwards the capability object to the wireless tab.
     */
    public void updateCapability(connect.gson.DevCapability cap, boolean has24g, boolean has5g, boolean has5g2) {
        if(has24g) {
            radioList.add(GsonRules.WifiRadioType.RADIO_24G);
        }

        if(has5g) {
            radioList.add(GsonRules.WifiRadioType.RADIO_5G);
        }

        if(has5g2) {
            radioList.add(GsonRules.WifiRadioType.RADIO_5G2);
        }

        this.has24g = has24g;
        this.has5g = has5g;
        this.has5g2 = has5g2;

        myFragment1.setDevCapability(cap);
    }

    /**
     * Only true is propagated; false leaves the tabs in whatever state they already had.
     */
    public void setControlled(boolean isControlled) {
        if(isControlled) {
            myFragment1.setControlled();
            myFragment2.setControlled();
            myFragment3.setControlled();
        }
    }

    public void updateSysInfo(connect.gson.SysInfo sys) {
        if(sys == null) return;
        this.sysInfo = sys;
        myFragment3.setSysInfo(sys);
    }

    /**
     * nawds is rebuilt by NVMUtils on the passed object before the mode lookup. If no link mode
     * exists for this host mode and radio, the config is neither cached nor shown.
     */
    public void updateWdsLinkConfig(GsonRules.OpMode hostMode, GsonRules.WifiRadioType type, connect.gson.WdsLinkConfig config) {
        if(config == null) return;
        config.nawds = NVMUtils.getWdsLinkNodeArray(config);
        GsonRules.WdsLinkMode linkMode = NVMUtils.getWdsLinkMode(hostMode, type);
        if(linkMode != null) {
            wdsConfigMap.put(linkMode, config);
            myFragment1.setWdsLinkConfig(hostMode, type, config);
        }
    }

    public void updateGpsInfo(connect.gson.GpsInfo gps) {
        if(gps == null) return;
        this.gpsInfo = gps;
        myFragment3.setGpsInfo(gps);
    }

    public void updateEthernetInfo(connect.gson.EthernetInfo eth) {
        if(eth == null) return;
        this.ethernetInfo = eth;
        myFragment2.setEthernetInfo(eth, false);
    }

    public void updateSpanningTreeConfig(connect.gson.SpanningTreeConfig st) {
        if(st == null) return;
        this.spanningTreeConfig = st;
        myFragment2.setSpanningTreeConfig(st, false);
    }

    /**
     * A second call with the same op-mode type and id replaces the earlier entry. For example, ids
     * "1" then "2" for one type leave both in the inner map. The raw object is then handed to the
     * wireless tab.
     */
    public void updateWifiSSIDs(GsonRules.WifiRadioType type, GsonRules.OpMode oMode, GsonRules.OpModeApiType opModeType, Object config, String id) {
        if(config == null) return;
        if(ssidConfigs == null) {
            ssidConfigs = new HashMap<>();
        }

        Map<String, Object> configs = ssidConfigs.get(opModeType);
        if(configs == null) {
            configs = new HashMap<>();
        }
        configs.put(id, config);
        ssidConfigs.put(opModeType, configs);

        myFragment1.setSSIDConfigDatas(type, oMode, opModeType, config, id);
    }

    public void setSupportWdsSettings(boolean support) {
        support_wds_setting = support;
    }

    /**
     * Only the first call for a radio records its original op mode. For example, if 2.4G first
     * arrives in one mode and later in another, oriOpMode keeps the first. The radio config itself
     * is always replaced.
     */
    public void updateWifiRadio(GsonRules.WifiRadioType type, connect.gson.WifiRadioConfig config) {
        if(config == null) return;
        if(!oriOpMode.containsKey(type)) {
            GsonRules.OpMode opmode = NVMUtils.getModeEnumFromTag(false, config.opmode, true);
            oriOpMode.put(type, opmode);
        }

        if(wifiRadioConfig == null) {
            wifiRadioConfig = new HashMap<>();
        }

        wifiRadioConfig.put(type, config);
        myFragment1.setWifiRadio(support_wds_setting, type, config);
    }

    /**
     * Returns null when there is no instance, when there are no SSID configs yet, or when there is
     * no entry for the type; otherwise it returns the object stored under the id.
     */
    public static Object getSsidConfig(GsonRules.OpModeApiType type, String id) {
        if(mThis == null || mThis.ssidConfigs == null) return null;
        if(mThis.ssidConfigs.get(type) == null) return null;

        return mThis.ssidConfigs.get(type).get(id);
    }

    public static Map<GsonRules.OpModeApiType, Map<String, Object>> getSsidConfigs() {
        if(mThis == null || mThis.ssidConfigs == null) return null;
        return mThis.ssidConfigs;
    }

    public static Map<GsonRules.WifiRadioType, connect.gson.WifiRadioConfig> getWifiRadioConfig() {
        if(mThis == null) return null;
        return mThis.wifiRadioConfig;
    }

    /**
     * Creates an empty GpsInfo on first access, so callers get null only when no fragment instance
     * exists.
     */
    public static connect.gson.GpsInfo getGpsInfo() {
        if(mThis == null) return null;
        if(mThis.gpsInfo == null) {
            mThis.gpsInfo = new GpsInfo();
        }

        return mThis.gpsInfo;
    }

    public static connect.gson.SysInfo getSysInfo() {
        if(mThis == null) return null;
        return mThis.sysInfo;
    }

    /**
     * Returns the live map, so changes made by callers are seen by discard.
     */
    public static Map<connect.gson.metadata.GsonRules.WdsLinkMode, connect.gson.WdsLinkConfig> getWdsLinkConfigs() {
        if(mThis == null) return null;
        return mThis.wdsConfigMap;
    }

    public static connect.gson.EthernetInfo getEthernetInfo() {
        if(mThis == null) return null;
        return mThis.ethernetInfo;
    }

    public static connect.gson.SpanningTreeConfig getSpanningTreeConfig() {
        if(mThis == null) return null;
        return mThis.spanningTreeConfig;
    }

    public static connect.gson.TrafficShaping getTrafficShaping() {
        if(mThis == null) return null;
        return mThis.trafficShaping;
    }

    public static connect.gson.BandSteeringConfig getBandSteeringConfig() {
        if(mThis == null) return null;
        return mThis.bandSteeringConfig;
    }

    /**
     * Falls back to NONE only if the wireless tab reference is null; otherwise it defers to the
     * tab's own check.
     */
    public GsonRules.EnableBandsCheckType checkEnableBands() {
        if(myFragment1 == null) return GsonRules.EnableBandsCheckType.NONE;
        return myFragment1.checkEnableBands();
    }

    /**
     * Switches to the wireless page (index 0) first when another page was last settled, so the tab
     * can scroll within a visible layout.
     */
    public void scrollToAPssidLayout(GsonRules.EnableBandsCheckType type) {
        if(myFragment1 == null) return;
        if(currentPage != 0) {
            myViewPager.setCurrentItem(0);
        }

        myFragment1.scrollToSSIDAPLayout(type);
    }

    /**
     * Gathers validation messages from the wireless tab (radio, SSID and WDS link) and the system
     * tab; the network tab is not checked here. Any message shows the list, resets the activity
     * button mode and stops before anything is sent. Without a connector, nothing happens at all.
     */
    public void OnClickSave() {
        if(conn == null) return;
        List<ValidMessage> lists = new ArrayList<>();
        lists.addAll(myFragment1.getRadioConfigValidateResult());
        lists.addAll(myFragment1.getSsidConfigValidateResult());
        lists.addAll(myFragment1.getWdsLinkConfigValidateResult());

        lists.addAll(myFragment3.getSysConfigValidateResult());
        if(!lists.isEmpty()) {
            NVMUtils.showInvalidConfigs(getActivity(), lists);
            setDeviceDashboardMode();
            return;
        }

        goSave();
    }

    /**
     * A password check gates the save. After that, each edited section is queued as a request, and
     * the apply is deferred until every queued request has called back.
     */
    public void goSave() {
        DeviceDashboardActivity.ChangePasswordStatus needChangePwd = DeviceDashboardActivity.needChangePassword();
        switch(needChangePwd) {
            case NEED_CHANGE_PASSWORD:
                // The dialog's action checks that the device MAC (upper-cased) is known to the
                // Bonjour database before opening the login-info screen. The result returns to the
                // activity under RESULT_CODE_CHANGE_PASSWORD.
                NVMUtils.showAlertDialog(getActivity(), getString(R.string.ChangePasswodMessageTitle), getString(R.string.ChangePasswodMessage), false, (dialog, which) -> {
                    dialog.cancel();
                    BonjourDBHelper bonjourDB = BonjourDBHelper.getInstance(getContext());
                    String current_mac = DeviceDashboardActivity.getDeviceMac();

                    if (!bonjourDB.hasData(current_mac.toUpperCase())) {
                        Toast.makeText(getContext(), "Mac address is not match.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent();
                    intent.setClass(getContext(), DeviceDashboard_more_LoginInfo_Activity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("mac", current_mac);
                    bundle.putString("device_name", DeviceDashboardActivity.getDeviceName());
                    bundle.putString("ip", DeviceDashboardActivity.getDeviceIp());
                    bundle.putInt("port", DeviceDashboardActivity.getDevicePort());
                    bundle.putBoolean("firstChange", true);
                    intent.putExtras(bundle);
                    getActivity().startActivityForResult(intent, DeviceDashboardActivity.RESULT_CODE_CHANGE_PASSWORD);
                });
                // Nothing is sent in this case; the user has to save again after changing the
                // password.
                return;
            case PASSWORD_CHANGED:
                setDataFail = false;
                break;
            // A failed change re-arms NEED_CHANGE_PASSWORD, so the next save shows the password
            // dialog again, and the save stops here.
            case PASSWORD_CHANGED_FAILED:
                setDataFail = true;
                DeviceDashboardActivity.setNeedChangePassword(DeviceDashboardActivity.ChangePasswordStatus.NEED_CHANGE_PASSWORD);
                DeviceDashboardActivity.setButton(1);
                return;
            default:
                break;
        }

        // Clears any failure latched by an earlier save so that this save's requests are not
        // skipped.
        setDataFail = false;
        showLoading(true);
        // Apply mode stays on until doApplySettings finishes by any path (success, failure,
        // rejection or latched failure), and each of those paths turns it off.
        conn.setApplyMode(true);

        // Requests are queued in this order: GPS, system, ethernet, spanning tree, then radios,
        // SSIDs and WDS links. Each call only queues an asynchronous request, so this is the
        // sending order, not the completion order.
        if(Tab_DeviceDashboard_config_System.getEditedGpsInfo() != null) {
            setToolsGps(Tab_DeviceDashboard_config_System.getEditedGpsInfo());
        }

        // When the system tab was edited, only the patch built by the tab is sent, not the full
        // edited config.
        if (Tab_DeviceDashboard_config_System.getEditedSysConfig() != null) {
            setSysConf(Tab_DeviceDashboard_config_System.getSysConfigPatch());
        } else {
            // 系統設定未修改但裝置啟用時區自動偵測時，發送 time_zone_auto_detect = false
            if (sysInfo != null && sysInfo.sys_cfg != null
                    && sysInfo.sys_cfg.time != null
                    && sysInfo.sys_cfg.time.time_zone_auto_detect != null
                    && sysInfo.sys_cfg.time.time_zone_auto_detect) {
                // Only the time-zone auto-detect field is set on the patch.
                SysConfig patch = new SysConfig();
                patch.time = new SysConfig.TimeConfig();
                patch.time.time_zone_auto_detect = false;
                setSysConf(patch);
            }
        }

        if (Tab_DeviceDashboard_config_Network.getEditedEthernetInfo() != null) {
            setEthernet(Tab_DeviceDashboard_config_Network.getEthernetInfoPatch());
        }

        if (Tab_DeviceDashboard_config_Network.getEditedSpanningTreeConfig() != null) {
            setSpanningTree(Tab_DeviceDashboard_config_Network.getSpanningTreeConfigPatch());
        }

        // Splits the radios into access-point radios first and all other modes after, each group
        // in map iteration order. For example, {2.4G: AP, 5G: STA} gives [2.4G, 5G].
        // lastTypeNotApMode is non-null exactly when notApList is non-empty.
        Map<GsonRules.WifiRadioType, OpMode> opModeMap = Tab_DeviceDashboard_config_Wireless.getCurrentOpMode();
        List<GsonRules.WifiRadioType> radioOrderList = new ArrayList<>();
        GsonRules.WifiRadioType lastTypeNotApMode = null;
        List<GsonRules.WifiRadioType> notApList = new ArrayList<>();
        for(Map.Entry<GsonRules.WifiRadioType, OpMode> entry : opModeMap.entrySet()) {
            if(entry.getValue() != OpMode.ACCESS_POINT) {
                lastTypeNotApMode = entry.getKey();
                notApList.add(entry.getKey());
            } else {
                radioOrderList.add(entry.getKey());
            }
        }

        if(lastTypeNotApMode != null) {
            radioOrderList.addAll(notApList);
        }

        // Radio configs are sent in radioOrderList order (AP radios first). Before sending, the
        // tab's edited object is changed in place: enable is forced on and min_bitrate is cleared.
        Map<GsonRules.WifiRadioType, connect.gson.WifiRadioConfig> editedRadioConf = Tab_DeviceDashboard_config_Wireless.getEditedWifiRadioConfig();
        if(editedRadioConf != null) {
            for (GsonRules.WifiRadioType type : radioOrderList) {
                connect.gson.WifiRadioConfig radioConfig = editedRadioConf.get(type);
                if(radioConfig != null) {
                    radioConfig.enable = true;
                    radioConfig.min_bitrate = null;
                    setRadioInfo(type, radioConfig);
                }
            }
        }

        Map<GsonRules.WifiRadioType, Boolean> enable_enjt = Tab_DeviceDashboard_config_Wireless.isEnjetEnable();
        Map<GsonRules.WifiRadioType, Boolean> wds_setting = Tab_DeviceDashboard_config_Wireless.isWdsSettingEnable();

        boolean hasAPmode = false;
        // The list is walked backwards, so non-AP radios have their SSID and STA settings sent
        // before AP radios. With [2.4G, 5G], the 5G entry is handled first.
        for(int i=radioOrderList.size() - 1; i >= 0; --i) {
            GsonRules.WifiRadioType radio = radioOrderList.get(i);
            Map<String, Object> configMap = new HashMap<>();
            OpMode mode = opModeMap.get(radio);
            Boolean enable = enable_enjt.get(radio);
            // The API type depends on the mode, the radio and the EnJet flag. A radio missing any
            // of the three is skipped entirely, including its WDS link config.
            GsonRules.OpModeApiType modeApi = NVMUtils.transferToOpModeApiType(mode, radio, enable);

            if(mode == null || enable == null || modeApi == null) continue;

            switch(mode) {
                case ACCESS_POINT:
                case WDS_AP:
                    // With EnJet on, only SSID slot "1" is sent.
                    if(enable) {
                        Object o = Tab_DeviceDashboard_config_Wireless.getSsidConfigPatch(modeApi, "1");
                        if(o != null) {
                            configMap.put("1", o);
                        }
                    } else {
                        // Without EnJet, only the first ACCESS_POINT radio met in the reversed
                        // walk sends slots "1" and "2". Later AP radios leave configMap empty, but
                        // break exits only the switch, so their WDS handling below still runs.
                        if(mode == OpMode.ACCESS_POINT) {
                            if(hasAPmode) break;
                            hasAPmode = true;
                        }
                        Object o = Tab_DeviceDashboard_config_Wireless.getSsidConfigPatch(modeApi, "1");
                        Object o2 = Tab_DeviceDashboard_config_Wireless.getSsidConfigPatch(modeApi, "2");
                        if(o != null) {
                            configMap.put("1", o);
                        }

                        if(o2 != null) {
                            configMap.put("2", o2);
                        }
                    }
                    break;
                case WDS_STA:
                case STA:
                case STA_AP:
                case P2P_STA_AP:
                    // Station-type modes store their single config under id "-1".
                    Object o = Tab_DeviceDashboard_config_Wireless.getSsidConfigPatch(modeApi, "-1");
                    if(o != null) {
                        configMap.put("-1", o);
                    }

                    break;
                default: break;
            }

            // A missing WDS flag counts as off. With the flag on, ACCESS_POINT is sent as WDS_AP
            // and STA as WDS_STA; every other mode, or a radio with the flag off, keeps its own
            // mode.
            boolean mode_check = wds_setting.get(radio) != null && wds_setting.get(radio);
            OpMode selectedMode = OpMode.ACCESS_POINT;
            if(mode_check) {
                switch(mode) {
                    case ACCESS_POINT:
                        selectedMode = OpMode.WDS_AP;
                        break;
                    case STA:
                        selectedMode = OpMode.WDS_STA;
                        break;
                    default:
                        selectedMode = mode;
                        break;
                }
            } else {
                selectedMode = mode;
            }

            // Entries come from a HashMap, so the SSID slots of one radio are sent in no fixed
            // order.
            for (Map.Entry<String, Object> id : configMap.entrySet()) {
                String str_id = id.getKey();
                Object object = id.getValue();

                if(object == null) continue;

                // A WifiConfig with EnJet on always goes to the enjet SSID mode. Otherwise,
                // ACCESS_POINT sends band steering, then traffic shaping, then the SSID; WDS_AP
                // picks the per-radio WDS AP mode; any other selected mode sends nothing for it.
                if(object instanceof connect.gson.WifiConfig) {
                    if(enable) {
                        setSSIDInfo(GsonRules.SsidMode.enjet, str_id, (connect.gson.WifiConfig) object);
                    } else {
                        switch(selectedMode) {
                            case ACCESS_POINT:
                                setBandSteering(GsonRules.SsidMode.ap, str_id, ((connect.gson.WifiConfig) object).band_steering);
                                setTrafficShaping(GsonRules.SsidMode.ap, str_id, ((connect.gson.WifiConfig) object).traffic_shaping);
                                setSSIDInfo(GsonRules.SsidMode.ap, str_id, (connect.gson.WifiConfig) object);
                                break;
                            case WDS_AP:
                                if(radio == GsonRules.WifiRadioType.RADIO_24G) {
                                    setSSIDInfo(GsonRules.SsidMode.wds_ap_24g, str_id, (connect.gson.WifiConfig) object);
                                }
                                else if(radio == GsonRules.WifiRadioType.RADIO_5G) {
                                    setSSIDInfo(GsonRules.SsidMode.wds_ap_5g, str_id, (connect.gson.WifiConfig) object);
                                }
                                else if(radio == GsonRules.WifiRadioType.RADIO_5G2) {
                                    setSSIDInfo(GsonRules.SsidMode.wds_ap_5g_2, str_id, (connect.gson.WifiConfig) object);
                                }
                                break;
                            default: break;
                        }
                    }
                } else if(object instanceof connect.gson.StaModeConfig) {
                    // A station config is routed by the selected mode and radio to the matching
                    // StaMode. WDS_AP and unlisted modes send nothing.
                    connect.gson.StaModeConfig staModeConf = (connect.gson.StaModeConfig) object;
                    switch(selectedMode) {
                        case WDS_AP:
                            break;
                        case STA:
                            if(radio == GsonRules.WifiRadioType.RADIO_24G) {
                                setStaInfo(GsonRules.StaMode.sta_24g, staModeConf);
                            } else if(radio == GsonRules.WifiRadioType.RADIO_5G) {
                                setStaInfo(GsonRules.StaMode.sta_5g, staModeConf);
                            } else if(radio == GsonRules.WifiRadioType.RADIO_5G2) {
                                setStaInfo(GsonRules.StaMode.sta_5g_2, staModeConf);
                            }
                            break;
                        case WDS_STA:
                            if (radio == GsonRules.WifiRadioType.RADIO_24G) {
                                setStaInfo(GsonRules.StaMode.wds_sta_24g, staModeConf);
                            } else if (radio == GsonRules.WifiRadioType.RADIO_5G) {
                                setStaInfo(GsonRules.StaMode.wds_sta_5g, staModeConf);
                            } else if (radio == GsonRules.WifiRadioType.RADIO_5G2) {
                                setStaInfo(GsonRules.StaMode.wds_sta_5g_2, staModeConf);
                            }
                            break;
                        case STA_AP:
                            if (radio == GsonRules.WifiRadioType.RADIO_24G) {
                                setStaInfo(GsonRules.StaMode.sta_ap_24g, staModeConf);
                            } else if (radio == GsonRules.WifiRadioType.RADIO_5G) {
                                setStaInfo(GsonRules.StaMode.sta_ap_5g, staModeConf);
                            } else if (radio == GsonRules.WifiRadioType.RADIO_5G2) {
                                setStaInfo(GsonRules.StaMode.sta_ap_5g_2, staModeConf);
                            }
                            break;
                        case P2P_STA_AP:
                            if (radio == GsonRules.WifiRadioType.RADIO_24G) {
                                setStaInfo(GsonRules.StaMode.wds_sta_ap_24g, staModeConf);
                            } else if (radio == GsonRules.WifiRadioType.RADIO_5G) {
                                setStaInfo(GsonRules.StaMode.wds_sta_ap_5g, staModeConf);
                            } else if (radio == GsonRules.WifiRadioType.RADIO_5G2) {
                                setStaInfo(GsonRules.StaMode.wds_sta_ap_5g_2, staModeConf);
                            }
                            break;
                        default: break;
                    }
                }
            }

            // This checks the tab's mode, not selectedMode, so an ACCESS_POINT radio promoted to
            // WDS_AP by the flag sends no link config here.
            if(mode == OpMode.WDS_AP || mode == OpMode.WDS_BRIDGE) {
                WdsLinkConfig wdsLinkConfig = Tab_DeviceDashboard_config_Wireless.getEditedWdsLinkConfig(mode, radio);
                if(wdsLinkConfig != null) {
                    WdsLinkConfig.WdsLinkNode[] nodeArray = wdsLinkConfig.nawds;
                    if (nodeArray != null) {
                        // Keeps only nodes that have a non-empty MAC. For example, four slots with
                        // two MACs filled give a new two-element array that replaces nawds before
                        // sending.
                        List<WdsLinkConfig.WdsLinkNode> tmp = new ArrayList<>();
                        for (WdsLinkConfig.WdsLinkNode node : nodeArray) {
                            if (node != null && node.dev_mac_addr != null && !node.dev_mac_addr.isEmpty()) {
                                tmp.add(node);
                            }
                        }
                        tmp.toArray(wdsLinkConfig.nawds);
                        nodeArray = new WdsLinkConfig.WdsLinkNode[tmp.size()];
                        tmp.toArray(nodeArray);
                        wdsLinkConfig.nawds = nodeArray;
                    }

                    // The link-mode path is chosen from the mode and radio; radios outside the
                    // three known types are not sent.
                    switch (mode) {
                        case WDS_AP:
                            switch (radio) {
                                case RADIO_24G:
                                    setWdsLinkConf(GsonRules.WdsLinkMode.wds_ap_24g, wdsLinkConfig);
                                    break;
                                case RADIO_5G:
                                    setWdsLinkConf(GsonRules.WdsLinkMode.wds_ap_5g, wdsLinkConfig);
                                    break;
                                case RADIO_5G2:
                                    setWdsLinkConf(GsonRules.WdsLinkMode.wds_ap_5g_2, wdsLinkConfig);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case WDS_BRIDGE:
                            switch (radio) {
                                case RADIO_24G:
                                    setWdsLinkConf(GsonRules.WdsLinkMode.wds_bridge_24g, wdsLinkConfig);
                                    break;
                                case RADIO_5G:
                                    setWdsLinkConf(GsonRules.WdsLinkMode.wds_bridge_5g, wdsLinkConfig);
                                    break;
                                case RADIO_5G2:
                                    setWdsLinkConf(GsonRules.WdsLinkMode.wds_bridge_5g_2, wdsLinkConfig);
                                    break;
                                default:
                                    break;
                            }
                    }
                }
            }
        }

        // Starts the polling that applies the settings once every queued request has called back.
        doUpdateConfigurations(myViewPager.getCurrentItem());
    }

    /**
     * For each section the tabs report as edited, the cached device value is pushed back into its
     * tab. getGpsInfo may create an empty GpsInfo for this.
     */
    public void OnClickDiscard() {
        if(Tab_DeviceDashboard_config_System.getEditedGpsInfo() != null) {
            updateGpsInfo(getGpsInfo());
        }

        if (Tab_DeviceDashboard_config_System.getEditedSysConfig() != null) {
            updateSysInfo(getSysInfo());
        }

        if (Tab_DeviceDashboard_config_Network.getEditedEthernetInfo() != null) {
            updateEthernetInfo(getEthernetInfo());
        }

        if (Tab_DeviceDashboard_config_Network.getEditedSpanningTreeConfig() != null) {
            updateSpanningTreeConfig(getSpanningTreeConfig());
        }

        // Every cached radio is re-pushed; oriOpMode is not altered, because each radio already
        // has an entry. The spanning-tree lock then follows whether the wireless tab still reports
        // an EnJet-on op mode.
        if (Tab_DeviceDashboard_config_Wireless.getEditedWifiRadioConfig() != null) {
            Map<GsonRules.WifiRadioType, connect.gson.WifiRadioConfig> radios = getWifiRadioConfig();
            for(Map.Entry<GsonRules.WifiRadioType, connect.gson.WifiRadioConfig> entry : radios.entrySet()) {
                updateWifiRadio(entry.getKey(), entry.getValue());
            }
            updateSpanningTree(Tab_DeviceDashboard_config_Wireless.getCurEnjtOnOpMode() != null);
        }

        // Resets the wireless tab's extender flag on every discard, whatever was edited.
        myFragment1.resetExtenderFlag();

        // SSID and WDS data are restored using each radio's original op mode. The API type uses
        // the cached radio's enjet_enable, where null counts as off.
        for(Map.Entry<GsonRules.WifiRadioType, GsonRules.OpMode> entry : oriOpMode.entrySet()) {
            GsonRules.WifiRadioType type = entry.getKey();
            GsonRules.OpMode mode = entry.getValue();
            GsonRules.OpModeApiType opModeApiType;

            // SSID
            if(Tab_DeviceDashboard_config_Wireless.hasEditedSsidConfigs()) {
                connect.gson.WifiRadioConfig radioConf = wifiRadioConfig.get(type);
                opModeApiType = NVMUtils.transferToOpModeApiType(mode, type, radioConf != null && radioConf.enjet_enable != null && radioConf.enjet_enable);
                if(ssidConfigs.containsKey(opModeApiType)) {
                    // Restores each of the three SSID slot ids the save path uses, when present in
                    // the cache.
                    if(ssidConfigs.get(opModeApiType).containsKey("1")) {
                        myFragment1.setSSIDConfigDatas(type, mode, opModeApiType, ssidConfigs.get(opModeApiType).get("1"), "1");
                    }

                    if(ssidConfigs.get(opModeApiType).containsKey("2")) {
                        myFragment1.setSSIDConfigDatas(type, mode, opModeApiType, ssidConfigs.get(opModeApiType).get("2"), "2");
                    }

                    if(ssidConfigs.get(opModeApiType).containsKey("-1")) {
                        myFragment1.setSSIDConfigDatas(type, mode, opModeApiType, ssidConfigs.get(opModeApiType).get("-1"), "-1");
                    }
                }
            }

            // WDS Link Config
            if(Tab_DeviceDashboard_config_Wireless.getEditedWdsLinkConfig(mode, type) != null) {
                // Restores the cached WDS link config only when the tab has an edit for this mode
                // and radio and a link mode exists for them.
                GsonRules.WdsLinkMode linkMode = NVMUtils.getWdsLinkMode(mode, type);
                if (linkMode != null) {
                    if(wdsConfigMap.containsKey(linkMode)) {
                        myFragment1.setWdsLinkConfig(mode, type, wdsConfigMap.get(linkMode));
                    }
                }
            }
        }
    }

    /**
     * Wires the three tab buttons and the backup button, builds the pager, highlights the wireless
     * tab, and fetches the connector for the current device MAC. Until this runs, conn is null and
     * the save, backup and apply paths return early.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_dashboard_config, container, false);
        myViewPager = (ViewPager) view.findViewById(R.id.myViewPager);
        mTablayout = (TabLayout) view.findViewById(R.id.TabLayout);

        btn_backup = (Button) view.findViewById(R.id.btn_backup);
        btn_backup.setOnClickListener(DeviceDashboard_config.this);
        btn_wireless = (Button) view.findViewById(R.id.btn_wireless);
        btn_wireless.setOnClickListener(DeviceDashboard_config.this);
        btn_network = (Button) view.findViewById(R.id.btn_network);
        btn_network.setOnClickListener(DeviceDashboard_config.this);
        btn_system = (Button) view.findViewById(R.id.btn_system);
        btn_system.setOnClickListener(DeviceDashboard_config.this);
        layout_progress = (RelativeLayout) view.findViewById(R.id.layout_progress);

        // The listener registered is mThis, the most recently constructed instance.
        myFragment1.setDashboardWirelessListener(mThis);
        setViewPager();
        setButtonView(ConfigStatus.Wireless);
        conn = HttpConnector.getInstance(DeviceDashboardActivity.getDeviceMac());
        return view;
    }

    /**
     * Cancelling routes the task to onCancelled, which hides the spinner. Forgetting the URL and
     * name stops the public downloadBackupConfig overload from restarting it.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadUrl = null;
            file_name = null;
        }
    }

    /**
     * If the layout is not inflated yet, a single retry runs after 500 ms; if it is still missing
     * then, the request is dropped. Hiding also hides the wireless tab's own indicator; showing
     * does not touch it.
     */
    public void showLoading(boolean show) {
        if (layout_progress == null) {
            handler.postDelayed(() -> {
                if(layout_progress != null) {
                    layout_progress.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            }, 500L);
        } else {
            layout_progress.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        if (!show) {
            myFragment1.showLoading(false);
        }
    }

    /**
     * Tab buttons map to pages 0, 1 and 2 and update the highlight directly. The backup button
     * first goes through the storage permission check.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_wireless:
                setButtonView(ConfigStatus.Wireless);
                myViewPager.setCurrentItem(0);
                break;

            case R.id.btn_network:
                setButtonView(ConfigStatus.Network);
                myViewPager.setCurrentItem(1);
                break;

            case R.id.btn_system:
                setButtonView(ConfigStatus.System);
                myViewPager.setCurrentItem(2);
                break;

            case R.id.btn_backup:
                checkPermissionForBackupDialog();
                break;

            default:
                break;

        }
    }

    /**
     * Asks for a backup file name. The name must be non-empty and must avoid the characters the
     * pattern excludes. NVMUtils.checkDataExist may return a different name before backupData
     * starts the device-side backup.
     */
    @Override
    public void onClickBackup() {
        FirebaseAnalytics.getInstance(getContext()).logEvent("ConfigurationsBackupBackup", null);
        final View item = LayoutInflater.from(mThis.getContext()).inflate(R.layout.backup_file_alert_dialog, null);
        final EditText backupFileName = (EditText)item.findViewById(R.id.edit_text);

        AlertDialog createBackup = new AlertDialog.Builder(mThis.getContext())
                .setView(item)
                .setPositiveButton(R.string.Create, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String user = backupFileName.getText().toString();
                        String regx = "[^\\\\/:*?\"<>|]*";
                        Pattern pattern = AttributeValidator.getPattern(regx, true);

                        NVMUtils.hideKeyboard(DeviceDashboard_config.this.getActivity(), item);
                        if (user.isEmpty() || !pattern.matcher(user).matches()) {
                            NVMUtils.showErrorAlert(DeviceDashboard_config.this.getActivity(), DeviceDashboard_config.this.getString(R.string.Error), DeviceDashboard_config.this.getString(R.string.InvalidBackupNameMessage), null);
                        } else {
                            DeviceDashboard_config.this.showLoading(true);
                            user = NVMUtils.checkDataExist(DeviceDashboard_config.this.getContext(), user);
                            backupData(user);
                        }
                    }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NVMUtils.hideKeyboard(DeviceDashboard_config.this.getActivity(), item);
                    }
                })
                .create();

        // Forces the soft keyboard open so the user can type the name at once.
        createBackup.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        createBackup.show();

        backupFileName.requestFocus();
        // AlertDialog buttons exist only after show(), so they are styled here rather than on the
        // builder.
        Button ok = createBackup.getButton(AlertDialog.BUTTON_POSITIVE);
        ok.setTextColor(DeviceDashboard_config.this.getActivity().getResources().getColor(R.color.colorPrimaryCyan));
        ok.setAllCaps(false);
        Button no = createBackup.getButton(AlertDialog.BUTTON_NEGATIVE);
        no.setTextColor(DeviceDashboard_config.this.getActivity().getResources().getColor(R.color.colorPrimaryCyan));
        no.setAllCaps(false);

    }

    /**
     * The chosen profile is returned to the activity under RESULT_CODE_CONFIG_DEVICE_RESTORE.
     */
    @Override
    public void onClickRestore() {
        FirebaseAnalytics.getInstance(getContext()).logEvent("ConfigurationsBackupRestore", null);
        Intent intent = new Intent();
        intent.setClass(getContext(), DeviceDashboard_config_BackupProfile_Activity.class);
        getActivity().startActivityForResult(intent, DeviceDashboardActivity.RESULT_CODE_CONFIG_DEVICE_RESTORE);
    }

    @Override
    public void onClickCancel() {

    }

    /**
     * Callback from the wireless tab; the lock state is forwarded to the network tab.
     */
    @Override
    public void updateSpanningTree(boolean val) {
        myFragment2.updateSpanningTreeLock(val);
    }

    /**
     * Records the status and marks exactly one button selected, with white text; the other two get
     * grey text.
     */
    private void setButtonView(ConfigStatus type) {
        Resources res = getResources();
        configStatus = type;
        boolean select_wireless = type == ConfigStatus.Wireless;
        boolean select_network = type == ConfigStatus.Network;
        boolean select_system = type == ConfigStatus.System;

        btn_wireless.setSelected(select_wireless);
        btn_network.setSelected(select_network);
        btn_system.setSelected(select_system);

        btn_wireless.setTextColor(select_wireless ? res.getColor(R.color.btn_text_color_white) : res.getColor(R.color.btn_text_color_grey));
        btn_network.setTextColor(select_network ? res.getColor(R.color.btn_text_color_white) : res.getColor(R.color.btn_text_color_grey));
        btn_system.setTextColor(select_system ? res.getColor(R.color.btn_text_color_white) : res.getColor(R.color.btn_text_color_grey));
    }

    /**
     * Logs the analytics event for the page in currentPage, at most once per page until the flags
     * are reset.
     */
    public void setWirelessFirebaseEvents() {
        switch(currentPage) {
            case 0:
                if(first_wireless) {
                    first_wireless = false;
                    FirebaseAnalytics.getInstance(getContext()).logEvent("ConfigurationsWireless", null);
                }

                break;
            case 1:
                if(first_network) {
                    first_network = false;
                    FirebaseAnalytics.getInstance(getContext()).logEvent("ConfigurationsNetwork", null);
                }

                break;
            case 2:
                if(first_system) {
                    first_system = false;
                    FirebaseAnalytics.getInstance(getContext()).logEvent("ConfigurationsSystem", null);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Re-arms all three flags and immediately logs the page currently recorded.
     */
    public void resetFirebaseEvents() {
        first_wireless = true;
        first_network = true;
        first_system = true;

        setWirelessFirebaseEvents();
    }

    /**
     * After a configuration change the child fragment manager already holds the tab fragments.
     * Reusing those instances keeps the adapter from adding second copies.
     */
    private void setViewPager() {
        for (Fragment restored : getChildFragmentManager().getFragments()) {
            if (restored instanceof Tab_DeviceDashboard_config_Wireless) {
                myFragment1 = (Tab_DeviceDashboard_config_Wireless) restored;
            } else if (restored instanceof Tab_DeviceDashboard_config_Network) {
                myFragment2 = (Tab_DeviceDashboard_config_Network) restored;
            } else if (restored instanceof Tab_DeviceDashboard_config_System) {
                myFragment3 = (Tab_DeviceDashboard_config_System) restored;
            }
        }
        List<Fragment> fragments = new ArrayList<>();

        fragments.add(myFragment1);
        fragments.add(myFragment2);
        fragments.add(myFragment3);

        // The adapter order defines the page indices (0 wireless, 1 network, 2 system) that
        // onClick, onPageSelected and setWirelessFirebaseEvents rely on.
        ViewPagerFragmentAdapter adapter = new ViewPagerFragmentAdapter(getChildFragmentManager(), fragments);
        myViewPager.setAdapter(adapter);
        myViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                String log = "Last : " + DeviceDashboard_config.this.myViewPager.getCurrentItem() + ", current : " + position;

            }

            // Keeps the button highlight in step with swipes and logs the first visit to each
            // page.
            @Override
            public void onPageSelected(int position) {
                int last_page = DeviceDashboard_config.this.myViewPager.getCurrentItem();
                ConfigStatus status = ConfigStatus.Wireless;
                switch (position){
                    case 0:
                        if(first_wireless) {
                            first_wireless = false;
                            FirebaseAnalytics.getInstance(getContext()).logEvent("ConfigurationsWireless", null);
                        }
                        status = ConfigStatus.Wireless;
                        break;
                    case 1:
                        if(first_network) {
                            first_network = false;
                            FirebaseAnalytics.getInstance(getContext()).logEvent("ConfigurationsNetwork", null);
                        }
                        status = ConfigStatus.Network;
                        break;
                    case 2:
                        if(first_system) {
                            first_system = false;
                            FirebaseAnalytics.getInstance(getContext()).logEvent("ConfigurationsSystem", null);
                        }
                        status = ConfigStatus.System;
                        break;
                }

                setButtonView(status);

                String log = "Last : " + last_page + ", current : " + position;

            }

            // currentPage is refreshed from the pager only when a scroll starts settling.
            @Override
            public void onPageScrollStateChanged(int i) {
                if(i == ViewPager.SCROLL_STATE_SETTLING) {
                    currentPage = DeviceDashboard_config.this.myViewPager.getCurrentItem();
                }
            }
        });

        // With three pages, a limit of 3 covers every page from any position, so no tab's view is
        // destroyed while the user switches pages.
        myViewPager.setOffscreenPageLimit(3);
        mTablayout.setupWithViewPager(myViewPager);
        mTablayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Tabs exist only after setupWithViewPager, so the titles are set afterwards. getTabAt
        // returns null if the adapter supplied fewer tabs.
        TabLayout.Tab t1 = mTablayout.getTabAt(0);
        t1.setText(getString(R.string.Wireless));

        TabLayout.Tab t2 = mTablayout.getTabAt(1);
        t2.setText(getString(R.string.Network));

        TabLayout.Tab t3 = mTablayout.getTabAt(2);
        t3.setText(getString(R.string.System));
    }

    /**
     * The first completion check runs 500 ms after the requests were queued.
     */
    private void doUpdateConfigurations(int page) {
        handler.postDelayed(saveRunnable, 500L);
    }

    // 等待所有設定任務完成後再套用
    private Runnable saveRunnable = new Runnable() {
        // Reposts itself every 500 ms while any request is outstanding. For example, with three
        // accepted requests, the apply starts at the first check after the third callback brings
        // the count to 0.
        public void run() {
            if (settingTaskCount <= 0) {
                doApplySettings();
            } else {
                handler.postDelayed(saveRunnable, 500L);
            }
        }
    };

    /**
     * Clears the static reference only if a newer instance has not already replaced it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mThis == this )
            mThis = null;
    }

    /**
     * Below Android 12 (API level S), writing the file needs WRITE_EXTERNAL_STORAGE. The request
     * result arrives at the activity under its own request code; otherwise the dialog opens at
     * once.
     */
    public void checkPermissionForBackupDialog() {
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S) && (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            getActivity().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, DeviceDashboardActivity.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_BACKUP_BTN);
        }
        else {
            showBackupDialog();
        }
    }

    /**
     * Removes any dialog already shown under the same tag so that only one exists. Adding the
     * transaction to the back stack lets back dismiss it. The target fragment receives the backup,
     * restore and cancel callbacks.
     */
    public void showBackupDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("backup_dialog");

        if (prev != null) {
            ft.remove(prev);
        }

        ft.addToBackStack(null);

        BackupRestoreDialogFragment backup = new BackupRestoreDialogFragment();
        backup.setTargetFragment(this, 0);
        backup.show(ft, "backup_dialog");
    }

    /**
     * First step of the backup: ask the device to create one. Only status 200 moves on to fetching
     * its URL. A rejected request, an error or any other status hides the spinner.
     */
    private void backupData(final String name) {
        if(conn == null) return;

        if(!conn.backupConfig(handler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object o) {
                SimpleRes res = (SimpleRes)o;
                if(res.status_code == 200) {
                    getBackupDataURL(name);
                } else {
                    showLoading(false);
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
     * Second step: read the backup file location. The URL and name are stored on the instance so
     * the download can be restarted through the public overload. The activity's static instance is
     * the context.
     */
    private void getBackupDataURL(final String name) {
        if(conn == null) return;
        if(!conn.getBackupConfig(handler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object o) {
                BackupConfig config = (BackupConfig)o;
                if(config != null && !config.backup_file.isEmpty()) {
                    downloadUrl = config.backup_file;
                    file_name = name;
                    downloadBackupConfig(DeviceDashboardActivity.mThis, file_name, downloadUrl);
                } else {
                    showLoading(false);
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
     * If the permission is still missing, it is requested and nothing is downloaded; the stored
     * URL and name let the public overload retry later. Otherwise a new task replaces the static
     * reference.
     */
    private static void downloadBackupConfig(final DeviceDashboardActivity context, final String fileName, final String url) {
        if((Build.VERSION.SDK_INT < Build.VERSION_CODES.S) && (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            context.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, DeviceDashboardActivity.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_BACKUP);
        } else {
            downloadTask = new AsyncTask<String, String, String>() {
                String thisurl = null;
                String name = null;

                // Nothing is prepared before the download; the spinner was already shown when the
                // backup name was accepted.
                @Override
                protected void onPreExecute(){
                    super.onPreExecute();
                }
                // The two arguments are the URL and the user-chosen name, in that order. The saved
                // path is the download directory, then the name, then "_model_", then the product
                // name, then ".tar.gz".
                @Override
                protected String doInBackground(String... f_url){
                    int count;
                    thisurl = f_url[0];
                    name = f_url[1];
                    downloadPath = NVMUtils.getDownloadPath(context) + name;
                    String modify_name = "_model_" + DeviceDashboardActivity.getProductName() + ".tar.gz";
                    try{
                        URL url = new URL("http://" + f_url[0]);
                        // This connection only supplies the content length; the data itself is
                        // read through url.openStream, a separate request.
                        URLConnection connection = url.openConnection();
                        connection.connect();

                        int fileLength = connection.getContentLength();
                        try (InputStream input = new BufferedInputStream(url.openStream(),8192);
                             OutputStream output = new FileOutputStream(downloadPath + modify_name)) {

                            // The bytes are copied in 1024-byte chunks until read returns -1. The
                            // try-with-resources block closes both streams even when a write
                            // fails.
                            byte data[] = new byte[1024];

                            while ((count = input.read(data)) != -1){
                                output.write(data, 0, count);
                            }

                            output.flush();
                        }
                    }catch(final Exception e){
                        // Any failure shows a toast on the UI thread and returns null, so
                        // onPostExecute hides the spinner without the completion toast.
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "Saving file error:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });

                        Log.e(TAG, "Saving file error:" + e.getMessage());
                        return null;
                    }
                    return (downloadPath + modify_name);
                }

                // Hides the spinner on whichever fragment instance is current, and shows the
                // completion toast only when a path was returned. The static reference is cleared
                // only if this is still the registered task.
                @Override
                protected void onPostExecute(String file_url){
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(mThis != null) mThis.showLoading(false);
                            if(file_url != null) Toast.makeText(context, "Download backup config done.", Toast.LENGTH_SHORT).show();
                        }
                    });

                    if(downloadTask == this)
                        downloadTask = null;
                }

                // Reached instead of onPostExecute after onStop cancels the task; it still hides
                // the spinner so the screen does not stay blocked.
                @Override
                protected void onCancelled() {
                    if(downloadTask == this)
                        downloadTask = null;

                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(mThis != null) mThis.showLoading(false);
                        }
                    });
                }
            };

            // The argument order matches f_url[0] (URL) and f_url[1] (name) in doInBackground.
            downloadTask.execute(url, fileName);
        }
    }

    /**
     * Set when the device returns a backup URL and cleared in onStop; a non-null URL means a
     * download can be restarted.
     */
    private String downloadUrl = null, file_name = null;

    /**
     * Restarts the download for the last fetched URL and name; it does nothing if onStop cleared
     * them or none was fetched.
     */
    public void downloadBackupConfig(DeviceDashboardActivity context) {
        if(downloadUrl != null) {
            Log.d(TAG, "continue downloading...");
            downloadBackupConfig(context, file_name, downloadUrl);
        }
    }

    /**
     * Runs once every queued request has finished, and only while Wi-Fi is connected. Any latched
     * failure reports failure without applying. Otherwise the apply request decides the outcome:
     * button state 0 on success, 1 on error, and 2 while the request is pending.
     */
    private void doApplySettings() {
        if(conn == null) return;

        ConnectivityManager connManager = (ConnectivityManager) getActivity().getApplicationContext().getSystemService(DeviceDashboardActivity.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (mWifi != null && mWifi.isConnected()) {
            // A single failed section request blocks the whole apply; the alert reports failure
            // and apply mode is turned off.
            if (setDataFail) {
                DeviceDashboardActivity.setButton(1);
                ((DeviceDashboardActivity) getActivity()).showChangesAppliedAlert(false);
                showLoading(false);
                HttpConnector.getInstance().setApplyMode(false);
                return;
            }

            // A true return means the request was queued, so the callbacks will finish the flow. A
            // false return turns apply mode off and hides the spinner at once.
            if (conn.apply(handler, new HttpConnectorBase.HttpResultHandler() {
                @Override
                public void onResult(Object o) {
                    Log.d(TAG, "Do apply settings done.");

                    // Success sets button state 0, shows the success alert, hides the spinner and
                    // turns apply mode off.
                    DeviceDashboardActivity.setButton(0);
                    ((DeviceDashboardActivity) getActivity()).showChangesAppliedAlert(true);
                    showLoading(false);
                    HttpConnector.getInstance().setApplyMode(false);
                }

                @Override
                public void onError(Exception e) {
                    Log.e(TAG, "Apply settings fail, Exception message:" + e.getMessage());
                    DeviceDashboardActivity.setButton(1);
                    ((DeviceDashboardActivity) getActivity()).showChangesAppliedAlert(false);
                    showLoading(false);
                    HttpConnector.getInstance().setApplyMode(false);
                }
            })) {
                DeviceDashboardActivity.setButton(2);
            } else {
                HttpConnector.getInstance().setApplyMode(false);
                showLoading(false);
            }

        } else {
            ((DeviceDashboardActivity) getActivity()).showBadResultAlert(false);
        }
    }

    /**
     * 模擬套用成功的結果，不發送網路請求
     */
    private void showFakeApplyDone() {
        Log.d(TAG, "Do fake apply settings done.");

        DeviceDashboardActivity.setButton(0);
        ((DeviceDashboardActivity) getActivity()).showChangesAppliedAlert(true);
        showLoading(false);
        HttpConnector.getInstance().setApplyMode(false);
    }

    /**
     * Shared pattern of every set method: a null config is only logged. A missing connector or a
     * latched failure skips silently without counting. A rejected request latches failure without
     * counting, because no callback will follow. An accepted request adds one to the count, and
     * each callback removes it.
     */
    private void setWdsLinkConf(GsonRules.WdsLinkMode apiModePath, connect.gson.WdsLinkConfig config) {
        if(config == null) {
            Log.d(TAG, "no data for POST WDS link config.");
            return;
        }

        if(conn == null || setDataFail) {
            return;
        }

        if(!conn.setWdsLinkConfig(apiModePath, config, handler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object o) {
                // Balances the increment made when the request was accepted, whether it succeeded
                // or failed.
                settingTaskCount--;
                Log.d(TAG, "Set wds link config done.");
            }

            @Override
            public void onError(Exception e) {
                // An error both releases the count and latches failure, so any later set calls in
                // this save are skipped and doApplySettings reports failure.
                settingTaskCount--;
                setDataFail = true;
                Log.e(TAG, "Set wds link config fail, Exception message:" + e.getMessage());
            }
        })) {
            // Rejected requests never call back, so the count is left unchanged to keep the
            // polling from waiting forever.
            setDataFail = true;
        } else {
            settingTaskCount++;
        }
    }

    /**
     * Sends a system-config patch, either the system tab's patch or the time-zone-only patch built
     * in goSave; it uses the same counting and latching rules.
     */
    private void setSysConf(connect.gson.SysConfig config) {
        if (config == null) {
            Log.d(TAG, "no data for PATCH system config.");
            return;
        }

        if(conn == null || setDataFail) {
            return;
        }

        if (!conn.setSysConf(config, handler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object o) {
                settingTaskCount--;
                Log.d(TAG, "Set sys config done.");
            }

            @Override
            public void onError(Exception e) {
                settingTaskCount--;
                setDataFail = true;
                Log.e(TAG, "Set sys config fail, Exception message:" + e.getMessage());
            }
        })) {
            setDataFail = true;
        } else {
            settingTaskCount++;
        }
    }

    /**
     * Sends edited GPS info; it is the first request goSave queues.
     */
    private void setToolsGps(connect.gson.GpsInfo gps) {

        if(gps == null) {
            Log.d(TAG, "no data for POST GPS info.");
            return;
        }

        if(conn == null || setDataFail) return;

        if(!conn.setGpsInfo(gps, handler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object o) {
                settingTaskCount--;
                Log.d(TAG, "Set tools gps done.");
            }

            @Override
            public void onError(Exception e) {
                settingTaskCount--;
                setDataFail = true;
                Log.e(TAG, "Set tools gps fail, Exception message:" + e.getMessage());
            }
        })) {
            setDataFail = true;
        } else {
            settingTaskCount++;
        }
    }

    /**
     * Sends the ethernet patch built by the network tab.
     */
    private void setEthernet(connect.gson.EthernetInfo eth) {
        if(eth == null) {
            Log.d(TAG, "no data for PATCH ethernet info.");
            return;
        }

        if(conn == null || setDataFail) return;

        if(!conn.setEthernet(eth, handler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object o) {
                settingTaskCount--;
                Log.d(TAG, "Set ethernet config done.");
            }

            @Override
            public void onError(Exception e) {
                settingTaskCount--;
                setDataFail = true;
                Log.e(TAG, "Set ethernet config fail, Exception message:" + e.getMessage());
            }
        })) {
            setDataFail = true;
        } else {
            settingTaskCount++;
        }
    }

    /**
     * Sends the spanning-tree patch built by the network tab.
     */
    private void setSpanningTree(connect.gson.SpanningTreeConfig st) {
        if(st == null) {
            Log.d(TAG, "no data for PATCH spanning tree config.");
            return;
        }

        if(conn == null || setDataFail) return;

        if(!conn.setSpanningTree(st, handler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object o) {
                settingTaskCount--;
                Log.d(TAG, "Set spanning tree done.");
            }

            @Override
            public void onError(Exception e) {
                settingTaskCount--;
                setDataFail = true;
                Log.e(TAG, "Set spanning tree fail, Exception message:" + e.getMessage());
            }
        })) {
            setDataFail = true;
        } else {
            settingTaskCount++;
        }
    }

    /**
     * Sends one radio's config. A null radio type is skipped before any request is made, and the
     * type's tag labels the log lines.
     */
    private void setRadioInfo(final GsonRules.WifiRadioType type, connect.gson.WifiRadioConfig config) {
        if(config == null) {
            Log.d(TAG, "no data for PATCH radio config.");
            return;
        }

        if(conn == null || setDataFail) return;

        if(type == null) return;

        if(!conn.setRadioConfig(type, config, handler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object o) {
                settingTaskCount--;
                Log.d(TAG, "Set " + type.getTag() + " config done.");
            }

            @Override
            public void onError(Exception e) {
                settingTaskCount--;
                setDataFail = true;
                Log.e(TAG, "Set " + type.getTag() + " config fail, Exception message:" + e.getMessage());
            }
        })) {
            setDataFail = true;
        } else {
            settingTaskCount++;
        }
    }

    /**
     * The SSID mode and slot index select which SSID on the device is patched, for example slot
     * "1" of the enjet mode.
     */
    private void setSSIDInfo(final GsonRules.SsidMode mode, final String index, connect.gson.WifiConfig wifiConf) {
        if(wifiConf == null) {
            Log.d(TAG, "no data for PATCH SSID info.");
            return;
        }

        if(conn == null || setDataFail) return;

        if(!conn.setWifiInfo(wifiConf, mode, index, handler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object o) {
                settingTaskCount--;
                Log.d(TAG, "Set ssid " + mode.getTag() + " config done.");
            }

            @Override
            public void onError(Exception e) {
                settingTaskCount--;
                setDataFail = true;
                Log.e(TAG, "Set ssid " + mode.getTag() + " config fail, Exception message:" + e.getMessage());
            }
        })) {
            setDataFail = true;
        } else {
            settingTaskCount++;
        }
    }

    /**
     * The station mode already encodes both the mode and the radio, as chosen in goSave's routing
     * switch.
     */
    private void setStaInfo(GsonRules.StaMode mode, connect.gson.StaModeConfig staConf) {
        if(staConf == null) {
            Log.d(TAG, "no data for PATCH STA mode config.");
            return;
        }

        if(conn == null || setDataFail) return;

        if(!conn.setStaModeConfig(mode, staConf, handler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object o) {
                settingTaskCount--;
                Log.d(TAG, "Set sta info done.");
            }

            @Override
            public void onError(Exception e) {
                settingTaskCount--;
                setDataFail = true;
                Log.e(TAG, "Set sta info fail, Exception message:" + e.getMessage());
            }
        })) {
            setDataFail = true;
        } else {
            settingTaskCount++;
        }
    }

    /**
     * Traffic shaping is sent per SSID mode and slot. goSave sends it only for access-point SSIDs,
     * after band steering and before the SSID itself.
     */
    private void setTrafficShaping(final GsonRules.SsidMode mode, String str_id, connect.gson.TrafficShaping traffic) {
        if(traffic == null) {
            Log.d(TAG, "no data for PATCH traffic shaping.");
            return;
        }

        if(conn == null || setDataFail) return;

        if(!conn.setTrafficShaping(traffic, mode, str_id, handler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object o) {
                settingTaskCount--;
                Log.d(TAG, "Set traffic shaping done.");
            }

            @Override
            public void onError(Exception e) {
                settingTaskCount--;
                setDataFail = true;
                Log.e(TAG, "Set traffic shaping fail, Exception message:" + e.getMessage());
            }
        })) {
            setDataFail = true;
        } else {
            settingTaskCount++;
        }
    }

    /**
     * Band steering is sent per SSID mode and slot. goSave sends it first among an access-point
     * SSID's three requests.
     */
    private void setBandSteering(final GsonRules.SsidMode mode, String str_id, connect.gson.BandSteeringConfig bandSteering) {
        if(bandSteering == null) {
            Log.d(TAG, "no data for PATCH band steering config.");
            return;
        }

        if(conn == null || setDataFail) return;

        if(!conn.setBandSteering(bandSteering, mode, str_id, handler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object o) {
                settingTaskCount--;
                Log.d(TAG, "Set band steering done.");
            }

            @Override
            public void onError(Exception e) {
                settingTaskCount--;
                setDataFail = true;
                Log.e(TAG, "Set band steering fail, Exception message:" + e.getMessage());
            }
        })) {
            setDataFail = true;
        } else {
            settingTaskCount++;
        }
    }
}
