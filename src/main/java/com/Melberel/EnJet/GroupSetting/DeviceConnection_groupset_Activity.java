/*
 * Coordinates configuring a group of discovered devices as one: a static map pairs each device
 * with a DeviceConfigOptions that owns its HTTP connector, outstanding-request counters, status
 * and pending settings. Every device is logged in, but only the first device in map order is
 * queried for capability, system, ethernet, spanning-tree, radio and SSID data, which is kept in
 * static sample fields for the fragments. Fragments call the static save methods, which copy
 * edited values into every device; applySettings then posts them per device and ends with an apply
 * call. checkRequestsDone advances each status as the counters reach zero, and the device serving
 * the phone's Wi-Fi is applied last.
 */
package com.Melberel.EnJet.GroupSetting;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.Melberel.EnJet.BaseActivity;
import com.Melberel.EnJet.DeviceConnectionActivity;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.ReloadingActivity;
import com.Melberel.EnJet.GroupSetting.DeviceOptionsResult.ApplyStatus;
import com.Melberel.EnJet.GroupSetting.DeviceOptionsResult.RequestErrorCode;
import com.Melberel.EnJet.fragment.LoadingFragment;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;
import com.Melberel.EnJet.utility.NVMUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorsara.util.connect2.ApiException;
import com.lorsara.util.connect2.HttpConnectorBase;
import com.lorsara.util.connect2.gson.GsonRes;
import com.lorsara.util.connect2.gson.SimpleRes;

import connect.HttpConnector;
import connect.bonjour.BonjourWatcher.BonjourDBHelper;
import connect.gson.Account;
import connect.gson.ChannelListInfo;
import connect.gson.DevCapability;
import connect.gson.EthernetInfo;
import connect.gson.GpsInfo;
import connect.gson.GuestNetworkConfig;
import connect.gson.LoginInfo;
import connect.gson.SpanningTreeConfig;
import connect.gson.SsidConfig;
import connect.gson.StaModeConfig;
import connect.gson.SysConfig;
import connect.gson.SysInfo;
import connect.gson.WdsLinkConfig;
import connect.gson.WdsLinkConfig.WdsLinkNode;
import connect.gson.WifiConfig;
import connect.gson.WifiRadioConfig;
import connect.gson.WifiSecurityConfig;
import connect.gson.metadata.GsonRules;
import connect.gson.metadata.GsonRules.Country;
import connect.gson.metadata.GsonRules.DhcpMode;
import connect.gson.metadata.GsonRules.EncryptType;
import connect.gson.metadata.GsonRules.OpMode;
import connect.gson.metadata.GsonRules.RegDomainType;
import connect.gson.metadata.GsonRules.SsidMode;
import connect.gson.metadata.GsonRules.StaMode;
import connect.gson.metadata.GsonRules.WdsLinkMode;
import connect.gson.metadata.GsonRules.WifiRadioType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceConnection_groupset_Activity extends BaseActivity {
    private static final String TAG = "DeviceConnectGroupSet";
    private static final boolean DEBUG_TASK = false;
    /**
     * When true, the radio, spanning-tree, ethernet and system setters send nothing and
     * applyLastSettings completes through fakeLastApplyDone instead of calling the device.
     */
    private static final boolean FAKE_APPLY = false; // for debugging only !
    private static final boolean FAKE_APPLY_OK = true;// for debugging only !
    /**
     * Request codes that onActivityResult routes to the static result handlers of the
     * device-selection and network-setting fragments.
     */
    public final static int REQUEST_CONFIG_SPANNING_TREE = 101;
    public static final int REQUEST_SETTING_GPS_DEVSELECTION = 103;

    private static final boolean DEBUG = false;

    /**
     * When true, cancelChannelListRequest returns at once without touching the first device's
     * connector.
     */
    private static final boolean OFFLINE_CHANNEL_LIST = false;
    private static final boolean FAKE_CHANGE_ACCOUNT = false;

    /**
     * Shared by every instance and guarded by synchronizing on the map itself. Keys are copies of
     * the discovered device info, and each value owns an HttpConnector that is released whenever
     * its entry is removed or the list is replaced.
     */
    private static final HashMap<BonjourDeviceInfo, DeviceConfigOptions> BonjourDeviceMap = new HashMap<>();
    /**
     * Every connector request in this class passes this handler for delivering its result. It is
     * created with the no-argument constructor when the class loads, so it binds to that thread's
     * Looper.
     */
    private static final Handler updateHandler = new Handler();

    /**
     * Keys into the per-mode SSID maps and the SSID index passed to the device: "-1" holds the
     * single station config, "1" and "2" the two access-point SSID slots.
     */
    public static final String DEFAULT_STASSID = "-1";
    public static final String DEFAULT_SSID1 = "1";
    public static final String DEFAULT_SSID2 = "2";

    /**
     * The most recently created activity; the static accessors go through it and fall back to
     * defaults when it is null. onDestroy clears it only if it still points at the instance being
     * destroyed.
     */
    private static DeviceConnection_groupset_Activity mThis = null;
    /**
     * Operation mode chosen per radio by the UI. setOpmodeConfig posts settings for these modes,
     * and getDevCapabilityResult keeps only device-supported modes that appear among its values.
     */
    private Map<GsonRules.WifiRadioType, GsonRules.OpMode> opMode = null;
    private Boolean enjetSupport = null;
    private Boolean wdsSupport;
    private Boolean p2pAndNormalMixed;
    private Boolean outdoor = null;
    private GsonRules.WifiRadioType[] supportRadioTypes = null;
    private SimpleApConfig commonApConfig = null;
    /**
     * Becomes true once a management SSID passphrase post succeeds; exposed through
     * isShowMgmtDialog.
     */
    private boolean isMgmtAlertDialog =false ;

    private String mgmtPassphrase = null;
    /**
     * True while an apply is in progress, so onBackPressed ignores the back key; cleared when
     * nothing could be started or when refreshLoading finds the whole group idle with no host
     * device left to apply.
     */
    private boolean noBack = false;
    /**
     * The group member whose wireless MAC list matches the phone's current BSSID. It is held back
     * during applySettings and applied by refreshLoading after every other device is idle, so the
     * phone's link stays up until the end.
     */
    private BonjourDeviceInfo hostDevice = null;

    @Override
    public void updateProgress(LoadingFragment loading, boolean show) {
    }

    /**
     * Returns RESULT_OK, adding an "isExpired" extra only for an expired session. The isFinishing
     * check keeps a second call from setting another result after finish has begun.
     */
    public void goLogout(boolean isExpired) {
        if (isFinishing() == true) {
            return;
        }
        Intent intent = new Intent();
        if (isExpired == true) {
            Bundle bundle=new Bundle();
            bundle.putBoolean("isExpired", true);
            intent.putExtras(bundle);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Returns false when no activity exists.
     */
    public static boolean isShowMgmtDialog(){
        if (mThis == null) {
            return false;
        }
        return mThis.isMgmtAlertDialog;
    }

    public static String getMgmtPassphrase(){
        if (mThis == null) {
            return null;
        }
        return mThis.mgmtPassphrase;
    }

    /**
     * Returns false, storing nothing, when no activity exists, so the caller can tell whether the
     * value was kept.
     */
    public static boolean setCommonApConfig(String ssid_name, boolean encrypted, String passphrase, String auth_type) {
        if (mThis == null) {
            return false;
        }
        mThis.commonApConfig = new SimpleApConfig(ssid_name, encrypted, passphrase, auth_type);
        return true;
    }

    public static SimpleApConfig getCommonApConfig() {
        if (mThis == null) {
            return null;
        }
        return mThis.commonApConfig;
    }

    /**
     * Immutable snapshot of a shared access-point setting read back through getCommonApConfig.
     */
    public static class SimpleApConfig {
        public final String ssid_name;
        public final Boolean encrypted;
        public final String auth_type;
        public final String passphrase;

        public SimpleApConfig(String ssid, boolean encrypted, String pw, String auth_type) {
            this.ssid_name = ssid;
            this.encrypted = encrypted;
            // The passphrase is kept only for an encrypted SSID: new SimpleApConfig("x", false,
            // "pw", t) stores a null passphrase.
            this.passphrase = encrypted ? pw : null;
            this.auth_type = auth_type;
        }
    }

    /**
     * Replaces the whole group. Each old entry's requests are stopped and its connector released
     * before the map is cleared, so no callback lands on a dropped entry; the regulatory flags are
     * then rebuilt from the new list. A new entry does not start any request until
     * startDeviceRequests runs.
     */
    public static void setBonjourDeviceList(List<BonjourDeviceInfo> devices) {
        synchronized (BonjourDeviceMap) {
            Set<BonjourDeviceInfo> keys = BonjourDeviceMap.keySet();
            for (BonjourDeviceInfo oldMac : keys) {
                DeviceConfigOptions oldConf = BonjourDeviceMap.get(oldMac);
                oldConf.stopRequests();
                HttpConnector.releaseInstance(oldConf.connector);
            }
            BonjourDeviceMap.clear();
            byFCC = false;
            byETSI = false;

            for (BonjourDeviceInfo newMac : devices) {
                // Each flag turns true if any device reports that regulatory-domain tag, compared
                // case-insensitively; the flags feed getDefaultRegularDomain.
                if(!byFCC && newMac.reg_domain.equalsIgnoreCase(GsonRules.RegDomainType.FCC.getTag()))
                    byFCC = true;
                if(!byETSI && newMac.reg_domain.equalsIgnoreCase(GsonRules.RegDomainType.ETSI.getTag()))
                    byETSI = true;
                // The key is a copy of the discovered info, while the options are built from the
                // original.
                BonjourDeviceMap.put(new BonjourDeviceInfo(newMac), new DeviceConfigOptions(newMac));
            }
        }
    }

    /**
     * Returns a snapshot list, so callers can iterate it and remove devices without touching the
     * map's own key set.
     */
    public static List<BonjourDeviceInfo> getBonjourDeviceList() {
        synchronized (BonjourDeviceMap) {
            return new ArrayList<>(BonjourDeviceMap.keySet());
        }
    }

    /**
     * Linear, case-insensitive MAC match made by upper-casing both sides; returns null when no
     * device matches.
     */
    public static BonjourDeviceInfo getBonjourDevice(String macAddress) {
        BonjourDeviceInfo result = null;
        synchronized (BonjourDeviceMap) {
            Set<BonjourDeviceInfo> keys = BonjourDeviceMap.keySet();
            for (BonjourDeviceInfo key : keys) {
                if (key.macAddress.toUpperCase().equals(macAddress.toUpperCase())) {
                    result = key;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Derived from the group's reg_domain values by setBonjourDeviceList and removeBonjourDevice;
     * getDefaultRegularDomain prefers ETSI, then FCC.
     */
    private static boolean byFCC = false;
    private static boolean byETSI = false;

    public static boolean byFCC(){
        return byFCC;
    }
    public static boolean byETSI(){
        return byETSI;
    }

    /**
     * The "first" device is simply the first key in HashMap iteration order, not insertion order,
     * and it can change whenever the map changes. Only this device receives the full information
     * queries in loginResult and retryRequests. Returns null for an empty group.
     */
    public static DeviceConfigOptions getDeviceConfigOptions() {
        synchronized (BonjourDeviceMap) {
            Set<BonjourDeviceInfo> keys = BonjourDeviceMap.keySet();
            Iterator<BonjourDeviceInfo> value = keys.iterator();
            if (value.hasNext()) {
                return BonjourDeviceMap.get(value.next());
            }
        }

        return null;
    }
    /**
     * Returns the live map rather than a copy; the lock only covers the return, so any caller
     * iterating the map afterwards does so outside the lock.
     */
    public static Map<BonjourDeviceInfo, DeviceConfigOptions> getDeviceConfigOptionsMap() {
        synchronized (BonjourDeviceMap) {
            return BonjourDeviceMap;
        }
    }

    /**
     * Null-safe lookup that relies on BonjourDeviceInfo equality for the key.
     */
    public static DeviceConfigOptions getDeviceConfigOptions(BonjourDeviceInfo bonjour) {
        if (bonjour == null)
            return null;
        synchronized (BonjourDeviceMap) {
            return BonjourDeviceMap.get(bonjour);
        }
    }

    public static boolean removeBonjourDevice(BonjourDeviceInfo device) {
        return removeBonjourDevice(device, true);
    }

    /**
     * Finds the entry by MAC, so any instance with the same address works. Before removing it, it
     * notes whether it was the first device; if so, the new first device retries its requests so
     * the shared sample data still comes from a device in the group. With updateGroup false, as
     * when clearing, the flag rebuild and the retry are skipped.
     */
    private static boolean removeBonjourDevice(BonjourDeviceInfo device, boolean updateGroup) {
        BonjourDeviceInfo removeDevice;
        if ((removeDevice = getBonjourDevice(device.macAddress)) != null) {
            boolean old = false;
            DeviceConfigOptions oldFirst = null;
            if(updateGroup)
                oldFirst = getDeviceConfigOptions();
            synchronized (BonjourDeviceMap) {
                DeviceConfigOptions conf = BonjourDeviceMap.remove(removeDevice);
                if (conf != null) {
                    // Identity comparison: true only if the removed options are the object that
                    // was first before removal.
                    old = oldFirst == conf;
                    // Stopping before release cancels outstanding requests and zeroes the
                    // counters, so nothing later decrements a dropped entry.
                    conf.stopRequests();
                    HttpConnector.releaseInstance(conf.connector);
                }
            }


            // Flags are recomputed from scratch, so removing the only ETSI device turns byETSI
            // back to false.
            if (updateGroup) {
                synchronized (BonjourDeviceMap) {
                    byFCC = false;
                    byETSI = false;
                    Set<BonjourDeviceInfo> keys = BonjourDeviceMap.keySet();
                    for (BonjourDeviceInfo key : keys) {
                        if (!byFCC && key.reg_domain.equalsIgnoreCase(GsonRules.RegDomainType.FCC.getTag()))
                            byFCC = true;
                        if (!byETSI && key.reg_domain.equalsIgnoreCase(GsonRules.RegDomainType.ETSI.getTag()))
                            byETSI = true;
                    }
                }
            }


            // Done outside the lock; retryRequests logs in again or fetches only the samples still
            // missing.
            if (old) {
                DeviceConfigOptions first = getDeviceConfigOptions();
                if (first != null) {
                    first.retryRequests();
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Works from a snapshot and removes without group updates, so no retry starts while the group
     * is being emptied.
     */
    private static void clearBonjourDeviceList() {
        List<BonjourDeviceInfo> devices = getBonjourDeviceList();

        for (BonjourDeviceInfo key : devices) {
            removeBonjourDevice(key, false);
        }
    }

    /**
     * Call after setBonjourDeviceList. Clears every static sample before any device is queried, so
     * the UI never mixes data from an earlier group, then starts each device: startRequests resets
     * its pending state and logs in.
     */
    public static void startDeviceRequests() {
        // sample data reset
        DeviceConfigOptions.supportEnjet = false;
        DeviceConfigOptions.supportOpmode = null;
        DeviceConfigOptions.radioTypeList = null;
        DeviceConfigOptions.devCapability = null;
        DeviceConfigOptions.sysInfo = null;
        DeviceConfigOptions.sampleEthernetInfo = null;
        DeviceConfigOptions.sampleSpanningTreeConfig = null;
        // The inner SSID maps are emptied before the outer map, so any caller still holding one
        // from getSampleSsidConfigs also sees it empty.
        for (OpMode key : DeviceConfigOptions.sampleSsidConfigs.keySet()) {
            DeviceConfigOptions.sampleSsidConfigs.get(key).clear();
        }
        DeviceConfigOptions.sampleSsidConfigs.clear();
        DeviceConfigOptions.sampleWdsConfigMap.clear();
        DeviceConfigOptions.sampleWifiRadioConfigMap.clear();

        synchronized (BonjourDeviceMap) {
            Set<BonjourDeviceInfo> keys = BonjourDeviceMap.keySet();
            for (BonjourDeviceInfo oldMac : keys) {
                DeviceConfigOptions options = BonjourDeviceMap.get(oldMac);

                // Only devices reporting all three radios get the second 5 GHz radio configured in
                // setWifiRadioConfig.
                options.has5g2 = oldMac.support_radio == BonjourDeviceInfo.SupportRadio.support_2_4_and_5g1_and_5g2;
                options.startRequests();
            }
        }
    }

    /**
     * Does nothing for a device outside the group. Stopping first cancels outstanding calls and
     * zeroes the counters, so the retry begins with clean counts.
     */
    public static void retryDeviceRequest(BonjourDeviceInfo bonjour) {
        synchronized (BonjourDeviceMap) {
            if (BonjourDeviceMap.containsKey(bonjour)) {
                DeviceConfigOptions config = BonjourDeviceMap.get(bonjour);
                config.stopRequests();
                config.retryRequests();
            }
        }
    }

    public static void stopDeviceRequests() {
        synchronized (BonjourDeviceMap) {
            Set<BonjourDeviceInfo> keys = BonjourDeviceMap.keySet();
            for (BonjourDeviceInfo oldMac : keys) {
                BonjourDeviceMap.get(oldMac).stopRequests();
            }
        }
    }

    /**
     * True only when every device has neither outstanding queries nor outstanding posts; an empty
     * group counts as done.
     */
    private static boolean isAllRequestsDone() {
        synchronized (BonjourDeviceMap) {
            Set<BonjourDeviceInfo> keys = BonjourDeviceMap.keySet();
            boolean done = true;
            for (BonjourDeviceInfo mac : keys) {
                DeviceConfigOptions options = BonjourDeviceMap.get(mac);
                if (!options.isAllRequestsDone()) {
                    done = false;
                    break;
                }
                if (!options.isPostOpsDone()) {
                    done = false;
                    break;
                }
            }
            return done;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so static calls made while fragments are created already reach
        // this instance.
        mThis = this;

        // The group map is static and may still hold devices from an earlier instance; clearing
        // stops and releases them.
        clearBonjourDeviceList();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_connection_groupset);

        // A light status bar on API 23 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }

        //FirebaseAnalytics
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Records a "GroupSet" event with Firebase Analytics each time the activity is created.
        mFirebaseAnalytics.logEvent("GroupSet", null);

        int fragcount = getSupportFragmentManager().getFragments().size();
        // On recreation the fragment manager restores the fragments itself, so none is added; only
        // a restored device-selection fragment on top is told it is initialised.
        if (savedInstanceState != null && fragcount > 0) {
            Fragment curf = getSupportFragmentManager().getFragments().get(fragcount - 1);
            if (curf instanceof DeviceConnection_groupset_DeviceSelectionFragment) {
                ((DeviceConnection_groupset_DeviceSelectionFragment) curf).setInited();
            }
        } else {
            Fragment fg;

            // A stored preference decides whether the note page comes before device selection.
            if (NVMUtils.getGroupSetMessageAsk(this)) {
                fg = DeviceConnection_groupset_NoteFragment.newInstance();
            } else {
                fg = DeviceConnection_groupset_DeviceSelectionFragment.newInstance();
            }

            getSupportFragmentManager().beginTransaction().replace(R.id.container, fg).commit();
        }
    }

    @Override
    protected void onDestroy() {
        // Only the current instance tears down the shared state, so an older instance destroyed
        // after a newer one was created cannot empty the newer group.
        if (mThis == this) {
            mThis = null;
            clearBonjourDeviceList();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // While an apply runs the back key does nothing, so the group cannot be left halfway
        // through.
        if (noBack) {
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        Log.i(TAG, "getBackStackEntryCount:" + fm.getBackStackEntryCount());
        // Pops fragment pages first; only an empty back stack lets the activity handle back
        // itself.
        if (fm.getBackStackEntryCount() > 0) {
            Log.i(TAG, "popping backstack");
            fm.popBackStack();
        } else {
            Log.i(TAG, "nothing on backstack, calling super");
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are forwarded, each to the static handler of the fragment that
        // asked for it.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_SETTING_GPS_DEVSELECTION:
                    DeviceConnection_groupset_DeviceSelectionFragment.handleActivityResult(requestCode, resultCode, data);
                    break;
                case REQUEST_CONFIG_SPANNING_TREE:
                    DeviceConnection_groupset_NetworkSettingFragment.handleActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

    /**
     * Does nothing without an activity. executePendingTransactions makes the replacement happen
     * immediately, so the new fragment is attached when this returns; the back stack entry lets
     * onBackPressed return to the previous page.
     */
    public static void gotoNextFragment(Fragment fg) {
        if (mThis == null) {
            return;
        }

        FragmentManager fm = mThis.getSupportFragmentManager();
        fm.beginTransaction().replace(R.id.container, fg).addToBackStack(null).commit();
        fm.executePendingTransactions();
    }

    /**
     * Closes the device connection page and starts the reloading activity from mThis, which must
     * be non-null here.
     */
    public static void gotoReloadingPage() {
        DeviceConnectionActivity.closePage();
        Intent it = new Intent();
        it.setClass(mThis, ReloadingActivity.class);
        mThis.startActivity(it);
    }

    /**
     * Returns null without an activity or before any mode has been set.
     */
    public static Map<GsonRules.WifiRadioType, GsonRules.OpMode> getOpMode(){
        if (mThis == null) {
            return null;
        }
        return mThis.opMode;
    }
    /**
     * Creates the map on first use; a later call for the same radio replaces its mode.
     */
    public static void setOpMode(WifiRadioType radiotype, GsonRules.OpMode mode) {
        if (mThis == null) {
            return;
        }

        if ( mThis.opMode == null)
            mThis.opMode = new HashMap<>();
        mThis.opMode.put(radiotype, mode);
    }

    /**
     * Leaves an empty map rather than null, so later get calls on it return null instead of
     * failing.
     */
    public static void resetOpMode(){
        if (mThis==null) return;
        mThis.opMode=new HashMap<>();
    }

    public static GsonRules.WifiRadioType[] getSupportRadioTypes() {
        if ( mThis == null)
            return null;
        return mThis.supportRadioTypes;
    }
    public static void setSupportRadioTypes(WifiRadioType[] rft) {
        if ( mThis != null) {
            mThis.supportRadioTypes = rft;
        }
    }

    public static void setIsOutdoor(boolean outdoor) {
        if ( mThis != null) {
            mThis.outdoor = outdoor;
        }
    }

    /**
     * Returns true when no activity exists.
     */
    public static boolean getIsOutdoor() {
        return mThis == null? true : mThis.outdoor;
    }

    /**
     * Null means no activity exists or support has not been set yet.
     */
    public static Boolean getEnjetSupport() {
        return mThis == null? null : mThis.enjetSupport;
    }
    public static void setEnjetSupport(boolean support) {
        if ( mThis != null) {
            mThis.enjetSupport = support;
        }
    }

    /**
     * Returns false without an activity; wdsSupport decides whether operation modes are converted
     * to their point-to-point forms and whether guest networks are dropped.
     */
    public static Boolean getWdsSupport() {
        return mThis == null? false: mThis.wdsSupport;
    }
    public static void setWdsSupport(boolean support) {
        if ( mThis != null) {
            mThis.wdsSupport = support;
        }
    }

    /**
     * Returns false without an activity; when wdsSupport is false, this flag makes setSsidConfigs
     * disable a guest network instead of dropping it.
     */
    public static Boolean getP2pAndNormalMixed() {
        return mThis == null? false: mThis.p2pAndNormalMixed;
    }
    public static void setP2pAndNormalMixed(boolean support) {
        if ( mThis != null) {
            mThis.p2pAndNormalMixed = support;
        }
    }

    /**
     * Acts only on true, and only on devices whose pending system config already exists, so it
     * must follow saveSystemSettings; false leaves earlier flags unchanged.
     */
    public static void ignoreAccountChanges(boolean ignore) {
        if (!ignore) return;

        List<BonjourDeviceInfo> group = getBonjourDeviceList();
        for (BonjourDeviceInfo device : group) {
            DeviceConfigOptions config = getDeviceConfigOptions(device);

            if (config.sysConfig != null) {
                config.sysConfig.pw_ignore = true;
            }
        }
    }

    /**
     * Every device gets its own copy of the spanning-tree settings and a fresh ethernet config
     * holding only the DHCP mode tag.
     */
    public static void saveNetworkSettings(EthernetInfo ethinfo, SpanningTreeConfig spconfig) {
        SpanningTreeConfig sampleespconfig = DeviceConfigOptions.sampleSpanningTreeConfig;
        EthernetInfo sampleethinfo = DeviceConfigOptions.sampleEthernetInfo;

        List<BonjourDeviceInfo> group = getBonjourDeviceList();
        for (BonjourDeviceInfo dbdi: group) {
            DeviceConfigOptions config = getDeviceConfigOptions(dbdi);

            config.spanningTreeConfig = new SpanningTreeConfig(spconfig);
            config.ethernetInfo = new EthernetInfo();
            config.ethernetInfo.mode = DhcpMode.DHCP.getTag();
        }
    }

    /**
     * Copies the edited wireless settings into every device. isEnjet is stored for applySettings2,
     * which then skips spanning-tree posting. When supported radio types are known, the radio and
     * WDS maps are rebuilt; the SSID set for wifimode alone is replaced by deep copies, leaving
     * other modes' sets as they were.
     */
    public static void saveWirelessSettings(boolean isEnjetOn, OpMode wifimode,
                                            Map<WifiRadioType, Boolean> enjeton,
                                            Map<WifiRadioType, Boolean> wdson,
                                            boolean fullStaMode,
                                            Map<String, List<Object>> ssidcfg,
                                            Map<WifiRadioType, WifiRadioConfig> wificfg,
                                            Map<WifiRadioType, WdsLinkConfig> wdscfg) {
        isEnjet = isEnjetOn;

        List<BonjourDeviceInfo> devices = getBonjourDeviceList();
        for (BonjourDeviceInfo bonjourdevice : devices) {
            DeviceConfigOptions config = getDeviceConfigOptions(bonjourdevice);
            WifiRadioType[] rfList = getSupportRadioTypes();

            if (rfList != null) {
                config.wifiRadioConfigMap.clear();
                for (WifiRadioType rft : rfList) {
                    // The second 5 GHz radio gets no entry of its own; setWifiRadioConfig sends it
                    // the RADIO_5G entry.
                    if (rft==WifiRadioType.RADIO_5G2) continue;

                    // wificfg must hold an entry for every other listed radio type, since
                    // saveRadioConfig reads fields of the entry it is given.
                    WifiRadioConfig cfg = rft == null ? null : wificfg.get(rft);
                    saveRadioConfig(config.wifiRadioConfigMap, rft, cfg, fullStaMode);
                }

                config.wdsConfigMap.clear();
                for (WifiRadioType rft : rfList) {
                    WdsLinkConfig cfg = rft == null ? null : wdscfg.get(rft);
                    // The link config is copied so later edits in the UI do not reach the stored
                    // device settings.
                    cfg = cfg == null ? null : new WdsLinkConfig(cfg);

                    if (cfg != null) {
                        if (cfg.nawds != null) {
                            List<WdsLinkNode> wdslist = new ArrayList<>();

                            // Keeps copies of nodes with a non-empty MAC only: nodes [A with "aa",
                            // B with "", null] become [copy of A].
                            for (WdsLinkNode wds : cfg.nawds) {
                                if (wds != null && wds.dev_mac_addr != null && !wds.dev_mac_addr.isEmpty()) {
                                    WdsLinkNode keep = new WdsLinkNode(wds);

                                    wdslist.add(keep);
                                }
                            }

                            cfg.nawds = wdslist.toArray(new WdsLinkConfig.WdsLinkNode[0]);
                        }

                        config.wdsConfigMap.put(rft, cfg);
                    }

                }
            }

            // Per-radio flags are kept only when the capability said the feature is supported, and
            // WDS flags only when WDS support is on; otherwise null is stored.
            config.enjetOn = DeviceConfigOptions.supportEnjet? enjeton : null;
            config.wdsOnMap = mThis.wdsSupport? wdson : null;

            // The previous set for this mode is removed and its lists emptied before the new set
            // is built.
            Map<String, List<Object>> allcfg = config.ssidConfigs.remove(wifimode);
            if (allcfg != null) {
                Set<String> ssids = allcfg.keySet();

                for (String ssid : ssids) {
                    List<Object> lo = allcfg.get(ssid);
                    lo.clear();
                }
            }

            Map<String, List<Object>> configset = new HashMap<>();
            Set<String> ssids = ssidcfg.keySet();

            for (String ssid : ssids) {
                List<Object> configs = new ArrayList<>();

                List<Object> ssidconfig = ssidcfg.get(ssid);
                // saveSsidConfigs copies each slot, keeping null slots so the index positions stay
                // aligned.
                saveSsidConfigs(configs, ssidconfig);

                configset.put(ssid, configs);
            }

            config.ssidConfigs.put(wifimode, configset);
        }
    }

    /**
     * Each device gets a fresh SysConfig carrying only the LED flag and a copy of the time
     * settings. Name and model stay null, the current time is cleared, and time-zone
     * auto-detection is turned off.
     */
    public static void saveSystemSettings(SysConfig sysinfo, GpsInfo gpsinfo) {
        List<BonjourDeviceInfo> devices = getBonjourDeviceList();
        for (BonjourDeviceInfo bonjourdevice : devices) {
            DeviceConfigOptions config = getDeviceConfigOptions(bonjourdevice);

            config.sysConfig = new SysConfig();
            config.sysConfig.device_name = null;
            config.sysConfig.model = null;
            config.sysConfig.led_enable = sysinfo.led_enable;
            config.sysConfig.time = new SysConfig.TimeConfig(sysinfo.time);
            config.sysConfig.time.current_time = null;
            config.sysConfig.time.time_zone_auto_detect = false;
        }
    }

    /**
     * A null account clears any pending account change; an account with a password replaces it
     * with a copy; one without a password only changes the username of an existing pending change.
     * A null mgmt clears the pending management config; otherwise the config is created if absent
     * and the passphrase updated only when given.
     */
    public static void savePasswords(Account account, SsidConfig mgmt) {
        List<BonjourDeviceInfo> devices = getBonjourDeviceList();

        if (mgmt != null) {
            // Kept on the activity for getMgmtPassphrase.
            mThis.mgmtPassphrase = mgmt.passphrase;
        }
        for (BonjourDeviceInfo bonjourdevice : devices) {
            DeviceConfigOptions config = getDeviceConfigOptions(bonjourdevice);

            if (account == null) {
                config.account = null;
            } else {
                if (account.password != null) {
                    config.account = new Account(account);
                } else if (config.account != null) {
                    config.account.username = account.username;
                }
            }
            if (mgmt == null) {
                config.mgmtConfig = null;
            } else {
                if (config.mgmtConfig == null) {
                    config.mgmtConfig = new SsidConfig();
                }
                if (mgmt.passphrase != null) {
                    config.mgmtConfig.passphrase = mgmt.passphrase;
                }
            }
        }
    }

    /**
     * First step of an apply. Returns false when no account change is pending, so applySettings
     * sends the other settings directly. When a change is sent, the other settings wait for its
     * result: on success the credentials are stored in the local device database and the pending
     * account is cleared before applySettings2 runs; on failure nothing else is sent.
     */
    private boolean setAccount(DeviceConfigOptions config) {
        if (config.account == null) {
            return false;
        }

        final DeviceConfigOptions options = config;

        config.connector.changeAccount(config.account, updateHandler, new HttpConnectorBase.HttpResultHandler<SimpleRes>() {
            @Override
            public void onResult(SimpleRes apiResponse) {
                options.applyCount--;
                if (apiResponse.isOk()) {
                    if (options.sysConfig != null) {
                        // The system config posted next will carry this flag.
                        options.sysConfig.pw_changed = true;
                    }
                    BonjourDBHelper dbHelper = BonjourDBHelper.getInstance(getApplicationContext());
                    Log.d(TAG, "save login account for " + options.macAddress);
                    // The row is added first when missing so updateLoginAccount has a record to
                    // update.
                    if (!dbHelper.hasData(options.macAddress.toUpperCase())) {
                        dbHelper.addData(getBonjourDevice(options.macAddress));
                    }
                    dbHelper.updateLoginAccount(options.macAddress, options.account.username, options.account.password);
                    options.account = null;

                    // applySettings2 raises applyCount for each new post before checkRequestsDone
                    // runs, so the device is not moved to its final apply while those posts are
                    // outstanding.
                    applySettings2(options);
                    checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.NO_ERROR);
                } else {
                    options.applyError = ApplyErrorCode.ACCOUNT_FAILED;
                    checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.APPLY_FAIL);
                }
            }

            @Override
            public void onError(Exception e) {
                options.applyCount--;
                options.applyError = ApplyErrorCode.ACCOUNT_FAILED;
                checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.APPLY_FAIL);
            }
        });
        // Raised right after the request is issued; each result callback lowers it again.
        config.applyCount++;
        refreshLoading();

        return true;
    }

    /**
     * Treats the account step as finished: lowers applyCount, sends the remaining settings, then
     * lets checkRequestsDone advance the status.
     */
    private void continueAfterAccount(DeviceConfigOptions config) {
        final DeviceConfigOptions options = config;

        options.applyCount--;
        applySettings2(options);
        checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.NO_ERROR);
    }

    /**
     * Nothing is sent unless a management passphrase is pending.
     */
    private boolean setMgmtConfig(DeviceConfigOptions config) {
        if (config.mgmtConfig == null || config.mgmtConfig.passphrase == null) {
            return false;
        }

        final DeviceConfigOptions options = config;

        config.connector.setSsidConfig(config.mgmtConfig, updateHandler, new HttpConnectorBase.HttpResultHandler<SimpleRes>() {
            @Override
            public void onResult(SimpleRes apiResponse) {
                options.applyCount--;
                if (apiResponse.isOk()) {
                    // isShowMgmtDialog reports this flag.
                    isMgmtAlertDialog = true;
                    checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.NO_ERROR);
                } else {
                    options.applyError = ApplyErrorCode.MGMTCONFIG_FAILED;
                    checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.APPLY_FAIL);
                }
            }

            @Override
            public void onError(Exception e) {
                options.applyCount--;
                options.applyError = ApplyErrorCode.MGMTCONFIG_FAILED;
                checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.APPLY_FAIL);
            }
        });
        config.applyCount++;
        refreshLoading();

        return true;
    }

    /**
     * Posts one radio config per supported radio type; the second 5 GHz radio is skipped on
     * devices without it. Returns true if at least one post was made. Example: types [24G, 5G,
     * 5G2] with has5g2 false gives two posts, one per remaining radio with a stored config.
     */
    private boolean setWifiRadioConfig(DeviceConfigOptions config) {
        boolean has = false;
        if (!FAKE_APPLY) {

            for (WifiRadioType rft : supportRadioTypes) {
                if (rft == WifiRadioType.RADIO_5G2 && !config.has5g2)
                    continue;

                // The second 5 GHz radio has no stored entry of its own and reuses the RADIO_5G
                // one.
                WifiRadioConfig cfg = config.wifiRadioConfigMap.get(rft == WifiRadioType.RADIO_5G2? WifiRadioType.RADIO_5G: rft);
                if (cfg != null) {
                    final DeviceConfigOptions options = config;
                    final WifiRadioType type = rft;

                    // Each post works on a copy with the radio forced on, so the stored config
                    // stays unchanged across radios.
                    cfg = new WifiRadioConfig(cfg);
                    cfg.enable = true;
                    //P2P Mode
                    if ( wdsSupport && rft != WifiRadioType.RADIO_5G2) {
                        // The device's WDS flag for this radio is unboxed here, so wdsOnMap must
                        // hold that radio whenever WDS support is on.
                        boolean wdson = options.wdsOnMap.get(rft);
                        cfg.opmode = NVMUtils.convertP2pOpMode(opMode.get(rft), wdson).getTag();
                    }
                    //5G2 default
                    if ( rft == WifiRadioType.RADIO_5G2) {
                        // For the second 5 GHz radio, channel, HT mode and transmit power are left
                        // unset, and the enjet role is switched off when that feature is
                        // supported.
                        cfg.channel = null;
                        cfg.ht_mode = null;
                        cfg.tx_power = null;
                        if(enjetSupport) {
                            cfg.enjet_enable=false;
                            cfg.enjet=null;
                        }
                    }

                    config.connector.setRadioConfig(rft, cfg, updateHandler, new HttpConnectorBase.HttpResultHandler<SimpleRes>() {
                        @Override
                        public void onResult(SimpleRes apiResponse) {
                            options.applyCount--;
                            if (apiResponse.isOk()) {
                                checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.NO_ERROR);
                            } else {
                                options.applyError = ApplyErrorCode.RADIOCONFIG_FAILED;
                                checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.APPLY_FAIL);
                            }
                            Log.d(TAG, "Set " + type.getTag() + " config done.");
                        }

                        @Override
                        public void onError(Exception e) {
                            options.applyCount--;
                            options.applyError = ApplyErrorCode.RADIOCONFIG_FAILED;
                            checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.APPLY_FAIL);
                            Log.e(TAG, "Set " + type.getTag() + " config fail, Exception message:" + e.getMessage());
                        }
                    });
                    config.applyCount++;
                    refreshLoading();

                    has = true;
                }
            }
        }

        return has;
    }

    /**
     * Posts one WDS link config; its result updates the counters through checkRequestsDone like
     * every other post.
     */
    private void setWdsLinkConf(DeviceConfigOptions config, WdsLinkMode mode, WdsLinkConfig cfg) {
        final DeviceConfigOptions options = config;

        config.connector.setWdsLinkConfig(mode, cfg, updateHandler, new HttpConnectorBase.HttpResultHandler<SimpleRes>() {
            @Override
            public void onResult(SimpleRes gsonRes) {
                options.applyCount--;
                if (gsonRes.isOk()) {
                    checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.NO_ERROR);
                } else {
                    options.applyError = ApplyErrorCode.WDSLINK_FAILED;
                    checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.APPLY_FAIL);
                }
                Log.d(TAG, "Set wds link config done.");
            }

            @Override
            public void onError(Exception e) {
                options.applyCount--;
                options.applyError = ApplyErrorCode.WDSLINK_FAILED;
                checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.APPLY_FAIL);
                Log.e(TAG, "Set wds link config fail, Exception message:" + e.getMessage());
            }
        });
        config.applyCount++;
        refreshLoading();
    }

    /**
     * Posts SSID and WDS link settings for each radio with a chosen mode. noEnjet stays true
     * unless enjetOn has more than one entry and one of them is true, and while it is true the
     * loop stops after the first radio that has a mode. Example: {24G:false, 5G:true} processes
     * both radios; {24G:true} alone leaves noEnjet true and processes only one.
     */
    private boolean setOpmodeConfig(DeviceConfigOptions config) {
        boolean noEnjet = true;

        if (config.enjetOn != null && config.enjetOn.size() > 1) {
            Collection<Boolean> col = config.enjetOn.values();
            for (Boolean enjet : col) {
                if (enjet!= null && (boolean)enjet) {
                    noEnjet = false;
                    break;
                }
            }
        }

        boolean has = false;

        boolean gotcha = false;

        for (WifiRadioType wifiRadioType : supportRadioTypes) {
            if (wifiRadioType == WifiRadioType.RADIO_5G2)
                continue;

            OpMode mode = opMode.get(wifiRadioType);
            if ( mode != null) {
                // A missing or null per-radio flag counts as off.
                final boolean enjet = config.enjetOn != null && config.enjetOn.get(wifiRadioType) != null && config.enjetOn.get(wifiRadioType);
                OpMode p2pMode = wdsSupport ? NVMUtils.convertP2pOpMode(mode, config.wdsOnMap != null ? config.wdsOnMap.get(wifiRadioType): false) : mode;
                // Plain access-point SSIDs are shared by all radios, so only the first such radio
                // sends them.
                if (p2pMode ==OpMode.ACCESS_POINT && !enjet) {
                    // plain AP SSIDs are set for the first such radio only
                    if (gotcha) continue;

                    gotcha = true;
                }
                has |= setSsidConfigs(config, enjet, mode, p2pMode, wifiRadioType);

                // The WDS link is chosen by the stored mode, not the converted point-to-point
                // mode.
                if (config.wdsConfigMap != null && mode == OpMode.WDS_AP) {
                    WdsLinkConfig wdsCfg = config.wdsConfigMap.get(wifiRadioType);
                    if (wdsCfg != null) {
                        switch (wifiRadioType) {
                            case RADIO_24G:
                                setWdsLinkConf(config, WdsLinkMode.wds_ap_24g, wdsCfg);
                                has = true;
                                break;
                            case RADIO_5G:
                                setWdsLinkConf(config, WdsLinkMode.wds_ap_5g, wdsCfg);
                                has = true;
                                break;
                            case RADIO_5G2:
                                setWdsLinkConf(config, WdsLinkMode.wds_ap_5g_2, wdsCfg);
                                has = true;
                                break;
                        }
                    }
                }
                if (noEnjet)
                    break;
            }
        }

        return has;
    }

    /**
     * Picks the stored configs for this mode and posts them. Station modes use slot 0 of the "-1"
     * entry; access-point modes with the feature on use slot 1 of SSID "1", which updateWifiSSIDs
     * reserves for it; otherwise slot 0 of SSIDs "1" and "2". Missing slots are logged and
     * skipped, and the result is true if anything was posted.
     */
    private boolean setSsidConfigs(DeviceConfigOptions config, boolean enjetOn, OpMode mode, OpMode p2pMode, WifiRadioType rft) {
        Map<String, List<Object>> options = config.ssidConfigs.get(mode);
        if (options == null) {
            return false;
        }

        boolean has = false;
        Map<String, Object> ssids = new HashMap<>();

        switch (mode) {
            case STA:
            case WDS_STA:
                if (true) {
                    List<Object> cfg = options.get(DEFAULT_STASSID);

                    if (cfg == null || cfg.size() < 1 || cfg.get(0) == null) {
                        Log.e(TAG, "missing STA config for " + mode.getTag() + "!");
                    } else {
                        ssids.put(DEFAULT_STASSID, cfg.get(0));
                    }
                }
                break;
            case WDS_AP:
            case ACCESS_POINT:
                if (enjetOn) {
                    List<Object> cfg = options.get(DEFAULT_SSID1);

                    if (cfg == null || cfg.size() < 2 || cfg.get(1) == null) {
                        Log.e(TAG, "missing SSID1 config for " + mode.getTag() + " (enjet)!");
                    } else {
                        ssids.put(DEFAULT_SSID1, cfg.get(1));
                    }
                } else {
                    if( true) {
                        List<Object> cfg = options.get(DEFAULT_SSID1);

                        if (cfg == null || cfg.size() < 1 || cfg.get(0) == null) {
                            Log.e(TAG, "missing SSID1 config for " + mode.getTag() + "!");
                        } else {

                            ssids.put(DEFAULT_SSID1, cfg.get(0));
                        }
                    }

                    if (true) {
                        List<Object> cfg = options.get(DEFAULT_SSID2);

                        if (cfg == null || cfg.size() < 1 || cfg.get(0) == null) {
                            Log.e(TAG, "missing SSID2 config for " + mode.getTag() + "!");
                        } else {

                            ssids.put(DEFAULT_SSID2, cfg.get(0));
                        }
                    }
                }
                break;
        }

        Set<String> keys = ssids.keySet();
        for (String key : keys) {
            Object cfgs = ssids.get(key);

            if (cfgs == null) {
                continue;
            }

            if (cfgs instanceof WifiConfig) {
                if (enjetOn) {
                    setSSIDInfo(config, SsidMode.enjet, key, (WifiConfig) cfgs);
                } else {
                    // With WDS support the guest network is removed from the posted config; in
                    // mixed point-to-point mode it is sent disabled. Both changes are made on the
                    // stored object itself.
                    if (wdsSupport) {
                        ((WifiConfig)cfgs).guest_network = null;
                    } else if (p2pAndNormalMixed) {
                        WifiConfig wificonfig = (WifiConfig)cfgs;
                        if (wificonfig.guest_network != null) {
                            wificonfig.guest_network.enable = false;
                        }
                    }
                    // The SSID endpoint follows the converted mode and, for WDS access points, the
                    // radio; any other mode posts nothing for this entry.
                    switch (p2pMode) {
                        case ACCESS_POINT:
                            setSSIDInfo(config, SsidMode.ap, key, (WifiConfig) cfgs);
                            break;
                        case WDS_AP:
                            switch (rft) {
                                case RADIO_24G:
                                    setSSIDInfo(config, SsidMode.wds_ap_24g, key, (WifiConfig) cfgs);
                                    break;
                                case RADIO_5G:
                                    setSSIDInfo(config, SsidMode.wds_ap_5g, key, (WifiConfig) cfgs);
                                    break;
                                case RADIO_5G2:
                                    setSSIDInfo(config, SsidMode.wds_ap_5g_2, key, (WifiConfig) cfgs);
                                    break;
                            }
                            break;
                        default:
                            continue;
                    }
                }
                has = true;
            }
            else if (cfgs instanceof StaModeConfig) {
                // Station configs go to the endpoint matching both the stored mode and the radio.
                switch (mode) {
                    case STA:
                        switch ( rft) {
                            case RADIO_24G:
                                setStaInfo(config, StaMode.sta_24g, (StaModeConfig) cfgs);
                                break;
                            case RADIO_5G:
                                setStaInfo(config, StaMode.sta_5g, (StaModeConfig) cfgs);
                                break;
                            case RADIO_5G2:
                                setStaInfo(config, StaMode.sta_5g_2, (StaModeConfig) cfgs);
                                break;
                        }
                        break;
                    case WDS_STA:
                        switch (rft) {
                            case RADIO_24G:
                                setStaInfo(config, StaMode.wds_sta_24g, (StaModeConfig) cfgs);
                                break;
                            case RADIO_5G:
                                setStaInfo(config, StaMode.wds_sta_5g, (StaModeConfig) cfgs);
                                break;
                            case RADIO_5G2:
                                setStaInfo(config, StaMode.wds_sta_5g_2, (StaModeConfig) cfgs);
                                break;
                        }
                        break;
                    default:
                        continue;
                }
                has = true;
            }
        }

        return has;
    }

    /**
     * Returns false with nothing to send; on failure the device is marked ERROR by showError and
     * no final apply follows.
     */
    private boolean setSpanningTree(DeviceConfigOptions config) {
        if (config.spanningTreeConfig == null || FAKE_APPLY) {
            return false;
        }

        final DeviceConfigOptions options = config;

        config.connector.setSpanningTree(config.spanningTreeConfig, updateHandler, new HttpConnectorBase.HttpResultHandler<SimpleRes>() {
            @Override
            public void onResult(SimpleRes gsonRes) {
                options.applyCount--;
                if (gsonRes.isOk()) {
                    checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.NO_ERROR);
                } else {
                    options.applyError = ApplyErrorCode.SPTREE_FAILED;
                    checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.APPLY_FAIL);
                }
                Log.d(TAG, "Set spanning tree done (" + options.macAddress + ")");
            }

            @Override
            public void onError(Exception e) {
                options.applyCount--;
                options.applyError = ApplyErrorCode.SPTREE_FAILED;
                checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.APPLY_FAIL);
                Log.e(TAG, "Set spanning tree fail, Exception message:" + e.getMessage());
            }
        });
        config.applyCount++;
        refreshLoading();

        return true;
    }

    /**
     * Sends the DHCP-only ethernet config prepared by saveNetworkSettings; false when none is
     * pending.
     */
    private boolean setEthernet(DeviceConfigOptions config) {
        if (config.ethernetInfo == null || FAKE_APPLY) {
            return false;
        }

        final DeviceConfigOptions options = config;

        config.connector.setEthernet(config.ethernetInfo, updateHandler, new HttpConnectorBase.HttpResultHandler<SimpleRes>() {
            @Override
            public void onResult(SimpleRes gsonRes) {
                options.applyCount--;
                if (gsonRes.isOk()) {
                    checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.NO_ERROR);
                } else {
                    options.applyError = ApplyErrorCode.ETHINFO_FAILED;
                    checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.APPLY_FAIL);
                }
                Log.d(TAG, "Set ethernet config done.");
            }

            @Override
            public void onError(Exception e) {
                options.applyCount--;
                options.applyError = ApplyErrorCode.ETHINFO_FAILED;
                checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.APPLY_FAIL);
                Log.e(TAG, "Set ethernet config fail, Exception message:" + e.getMessage());
            }
        });
        config.applyCount++;
        refreshLoading();

        return true;
    }

    /**
     * Sends the pending system config, including any pw_changed or pw_ignore flag set earlier.
     */
    private boolean setSysConf(DeviceConfigOptions config) {
        if (config.sysConfig == null || FAKE_APPLY) {
            return false;
        }

        final DeviceConfigOptions options = config;

        config.connector.setSysConf(config.sysConfig, updateHandler, new HttpConnectorBase.HttpResultHandler<SimpleRes>() {
            @Override
            public void onResult(SimpleRes gsonRes) {
                options.applyCount--;
                if (gsonRes.isOk()) {
                    checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.NO_ERROR);
                } else {
                    options.applyError = ApplyErrorCode.SYSCONFIG_FAILED;
                    checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.APPLY_FAIL);
                }
                Log.d(TAG, "Set sys config done.");
            }

            @Override
            public void onError(Exception e) {
                options.applyCount--;
                options.applyError = ApplyErrorCode.SYSCONFIG_FAILED;
                checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.APPLY_FAIL);
                Log.e(TAG, "Set sys config fail, Exception message:" + e.getMessage());
            }
        });
        config.applyCount++;
        refreshLoading();

        return true;
    }

    /**
     * Posts one SSID config to the endpoint given by ssidmode and the SSID index.
     */
    private void setSSIDInfo(DeviceConfigOptions config, SsidMode ssidmode, String ssid, WifiConfig apConfig) {
        final DeviceConfigOptions options = config;
        final SsidMode mode = ssidmode;

        config.connector.setWifiInfo(apConfig, ssidmode, ssid, updateHandler, new HttpConnectorBase.HttpResultHandler<SimpleRes>() {
            @Override
            public void onResult(SimpleRes gsonRes) {
                options.applyCount--;
                if (gsonRes.isOk()) {
                    checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.NO_ERROR);
                } else {
                    options.applyError = ApplyErrorCode.WIFICONFIG_FAILED;
                    checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.APPLY_FAIL);
                }
                Log.d(TAG, "Set ssid config " + mode.getTag() + " done.");
            }

            @Override
            public void onError(Exception e) {
                options.applyCount--;
                options.applyError = ApplyErrorCode.WIFICONFIG_FAILED;
                checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.APPLY_FAIL);
                Log.e(TAG, "Set ssid " + mode.getTag() + " config fail, Exception message:" + e.getMessage());
            }
        });
        config.applyCount++;
        refreshLoading();
    }

    /**
     * Posts one station config for the given station mode.
     */
    private void setStaInfo(DeviceConfigOptions config, StaMode mode, StaModeConfig staConfig) {
        final DeviceConfigOptions options = config;

        config.connector.setStaModeConfig(mode, staConfig, updateHandler, new HttpConnectorBase.HttpResultHandler<SimpleRes>() {
            @Override
            public void onResult(SimpleRes gsonRes) {
                options.applyCount--;
                if (gsonRes.isOk()) {
                    checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.NO_ERROR);
                } else {
                    options.applyError = ApplyErrorCode.STACONFIG_FAILED;
                    checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.APPLY_FAIL);
                }
                Log.d(TAG, "Set sta info done.");
            }

            @Override
            public void onError(Exception e) {
                options.applyCount--;
                options.applyError = ApplyErrorCode.STACONFIG_FAILED;
                checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.APPLY_FAIL);
                Log.e(TAG, "Set sta info fail, Exception message:" + e.getMessage());
            }
        });
        config.applyCount++;
        refreshLoading();
    }

    /**
     * Completes the final step without a network call, as a successful apply would.
     */
    private void fakeLastApplyDone(DeviceConfigOptions config) {
        final DeviceConfigOptions options = config;

        options.applyCount--;
        options.applyError = ApplyErrorCode.APPLY_OK;
        checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.NO_ERROR);
        Log.d(TAG, "FAKE last Apply done: " + options.macAddress);
    }

    /**
     * The final step, reached when checkRequestsDone moves a device from APPLYING to APPLYING_LAST
     * with no posts outstanding. Its result, after lowering applyCount, moves the device to DONE
     * or ERROR.
     */
    private void applyLastSettings(DeviceConfigOptions config) {
        if (FAKE_APPLY) {
            fakeLastApplyDone(config);
            return;
        }

        final DeviceConfigOptions options = config;

        options.connector.apply(updateHandler, new HttpConnectorBase.HttpResultHandler<SimpleRes>() {
            @Override
            public void onResult(SimpleRes simpleRes) {
                options.applyCount--;
                if (simpleRes.isOk()) {
                    options.applyError = ApplyErrorCode.APPLY_OK;
                    checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.NO_ERROR);
                } else {
                    options.applyError = ApplyErrorCode.APPLY_FAILED;
                    checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.APPLY_FAIL);
                }
                Log.d(TAG, "Apply done: " + options.macAddress);
            }

            @Override
            public void onError(Exception e) {
                options.applyCount--;
                options.applyError = ApplyErrorCode.APPLY_FAILED;
                checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.APPLY_FAIL);
                Log.d(TAG, "Apply failed: " + options.macAddress);
            }
        });
        config.applyCount++;
        refreshLoading();
    }

    /**
     * Switches the connector to apply mode before any post. When no account change is pending the
     * other settings are sent directly, and if there is nothing at all to send apply mode is
     * switched off again and false returned. When the account change is sent, true is returned and
     * the rest follows in its callback.
     */
    private boolean applySettings(DeviceConfigOptions config) {
        config.connector.setApplyMode(true);

        if (!setAccount(config)) {
            boolean has = applySettings2(config);
            if (!has) {
                config.connector.setApplyMode(false);
            }
            return has;
        }

        return true;
    }

    /**
     * Each setter returns true only if it issued a post, so the result tells whether this device
     * has anything in flight.
     */
    private boolean applySettings2(DeviceConfigOptions config) {
        boolean has = false;

        if (setSysConf(config)) has = true;
        if (setEthernet(config)) has = true;
        // Spanning-tree settings are not posted while the wireless settings have the enjet option
        // on.
        if (!isEnjet) {
            if (setSpanningTree(config)) has = true;
        }
        if (setOpmodeConfig(config)) has = true;
        if (setWifiRadioConfig(config)) has = true;
        if (setMgmtConfig(config)) has = true;

        return has;
    }

    /**
     * Phase one fails every device not in STANDBY or INTERRUPTED and marks the rest APPLYING.
     * Phase two holds back the device serving the phone's Wi-Fi and starts the others that have
     * nothing outstanding. If none started, the held device is applied now; otherwise
     * refreshLoading applies it once the rest are idle. Failures are reported on the UI thread.
     * Returns false only without an activity.
     */
    public static boolean applySettings(ApplyEventListener listener) {
        if (mThis == null) {
            return false;
        }

        // Blocks back navigation until refreshLoading or the end of this method releases it.
        mThis.noBack = true;
        mThis.hostDevice = null;
        mThis.applyEventListener = listener;

        List<BonjourDeviceInfo> devices = getBonjourDeviceList();
        Map<BonjourDeviceInfo, Boolean> map = new HashMap<>();

        for ( BonjourDeviceInfo info: devices) {
            DeviceConfigOptions config = getDeviceConfigOptions(info);

            // Querying or missing data means the device has not finished loading its data; any
            // other status also fails it.
            if (config.applyStatus != DeviceOptionsResult.ApplyStatus.STANDBY && config.applyStatus != DeviceOptionsResult.ApplyStatus.INTERRUPTED) {
                // wrong status. stop and turn error
                if (config.applyStatus == DeviceOptionsResult.ApplyStatus.QUERYING || config.applyStatus == DeviceOptionsResult.ApplyStatus.MISSING_DATA) {
                    Log.e(TAG, config.macAddress + " cannot POST while device still lacks some data!");
                    config.applyError = ApplyErrorCode.APPLY_FAILED;
                } else {
                    Log.e(TAG, config.macAddress + " cannot POST when device with wrong status: " + config.applyStatus.name() + "!");
                    config.applyError = ApplyErrorCode.APPLY_FAILED;
                }
                map.put(info, false);
            } else {
                config.applyStatus = DeviceOptionsResult.ApplyStatus.APPLYING;
            }
        }

        boolean started = false;
        // Null when the phone has no Wi-Fi connection, in which case no host device is chosen.
        String bssid = mThis.getWifiConnectionBssid();
        for ( BonjourDeviceInfo info: devices) {
            if ( map.containsKey(info))
                continue;

            boolean processed = false;
            // The device is the host when its wireless MAC list contains the form that
            // NVMUtils.getConvertLast8CharOfMac derives from the upper-cased BSSID.
            if (bssid != null && info.wlan_macs != null && info.wlan_macs.contains(NVMUtils.getConvertLast8CharOfMac(bssid.toUpperCase()))) {
                mThis.hostDevice = info;
                processed = true;
            }
            if ( !processed ) {
                DeviceConfigOptions config = getDeviceConfigOptions(info);
                // With a null code checkRequestsDone only clamps negative counters and reports
                // whether the device is idle; it leaves the status alone.
                if (config.applyStatus == DeviceOptionsResult.ApplyStatus.APPLYING && mThis.checkRequestsDone(config, null) && mThis.applySettings(config)) {
                    map.put(info, true);
                    started = true;
                }
            }
            // the host device is applied last and is not reported here
            if ( !processed && !map.containsKey(info))
                map.put(info, false);
        }

        // With nothing else running no later callback would trigger the host, so it is applied
        // here directly.
        if (!started && mThis.hostDevice != null) {
            DeviceConfigOptions config = getDeviceConfigOptions(mThis.hostDevice);
            started = mThis.applySettings(config);
            if (!started) {
                map.put(mThis.hostDevice, false);
            }
        }

        //notify
        Set<BonjourDeviceInfo> infos = map.keySet();
        for ( BonjourDeviceInfo info: infos) {
            // Reporting goes through the UI thread; only devices mapped to false are reported as
            // failed.
            mThis.runOnUiThread(() -> {
                if (mThis.applyEventListener != null) {
                    if (!map.get(info)) {
                        String mac = info.macAddress;
                        mThis.applyEventListener.onApplyDone(mac, ApplyErrorCode.APPLY_FAILED);
                    }
                }
            });
        }

        // If nothing started no callback will follow, so back navigation is released here.
        if (!started) {
            mThis.noBack = false;
        }

        return true;
    }

    /**
     * Reads the BSSID of the current Wi-Fi connection through WifiManager.
     */
    private String getWifiConnectionBssid() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        return wifiManager.getConnectionInfo().getBSSID();
    }

    /**
     * Stored credentials for the MAC from the local device database when an account name is saved,
     * otherwise the default account from NVMUtils; null without an activity.
     */
    public static Account getDBLoginAccount(String mac) {
        if (mThis == null) {
            return null;
        }

        BonjourDeviceInfo info = BonjourDBHelper.getInstance(mThis).queryDeviceInfo(mac);
        if (info!= null && info.account != null && !info.account.isEmpty()) {
            return new Account(info.account, info.password);
        }

        return NVMUtils.getDefaultAccount(mThis);
    }

    /**
     * Runs a site survey on the given device's connector with the shared handler; the result goes
     * to callBack.
     */
    public static boolean doSiteSurvey(DeviceConfigOptions config, HttpConnectorBase.HttpResultHandler callBack) {
        return config.connector.doSiteSurvey(updateHandler, callBack);
    }

    public static void cancelSiteSurvey(DeviceConfigOptions config) {
        config.connector.cancelSiteSurvey();
    }

    public static int getSiteSurveyTries(DeviceConfigOptions config) {
        return config.connector.getSiteSurveyTries();
    }

    /**
     * Logs in with a copy of the retry account if one was set, otherwise with stored or default
     * credentials. The device becomes QUERYING and requestCount counts the login. Always returns
     * true.
     */
    private boolean login(DeviceConfigOptions config) {
        Account account;

        if (config.retryLoginAccount == null) {
            account = getDBLoginAccount(config.macAddress.toUpperCase());
        } else {
            account = new Account(config.retryLoginAccount);
        }

        final DeviceConfigOptions options = config;

        config.connector.login(config.ipAddress, NVMUtils.getHostPort(), account.username, account.password, updateHandler, new HttpConnectorBase.HttpResultHandler<LoginInfo>() {
            @Override
            public void onResult(LoginInfo loginInfo) {
                options.requestCount--;
                loginResult(options, loginInfo, null);
            }

            @Override
            public void onError(Exception e) {
                options.requestCount--;
                RequestErrorCode code = RequestErrorCode.LOGIN_FAIL;
                if (e instanceof ApiException) {
                    ApiException exception = (ApiException) e;
                    if (exception.errorCause instanceof GsonRes) {
                        GsonRes res = (GsonRes) exception.errorCause;
                        // Only the device's wrong-credentials error code becomes
                        // LOGIN_ACCOUNT_FAIL; every other failure is LOGIN_FAIL.
                        code = res.error_code == DeviceConnectionActivity.ERROR_CODE_WRONG_USERNAME_OR_PASSWORD ? RequestErrorCode.LOGIN_ACCOUNT_FAIL : RequestErrorCode.LOGIN_FAIL;
                    }
                }
                loginResult(options, null, code);
            }
        });
        config.applyStatus = DeviceOptionsResult.ApplyStatus.QUERYING;
        config.requestCount++;
        refreshLoading();

        return true;
    }

    /**
     * A missing response or token fails the device through showError. On success, a retry account
     * that worked is saved to the local database and cleared. Only the first device goes on to
     * request information; the others stop here, and checkRequestsDone with no outstanding
     * requests moves them from QUERYING to STANDBY.
     */
    private void loginResult(DeviceConfigOptions config, LoginInfo info, RequestErrorCode codes) {
        if (info == null || info.token == null) {
            showError(config, codes);
        } else {
            if (config.retryLoginAccount != null) {
                BonjourDBHelper dbHelper = BonjourDBHelper.getInstance(this);
                String macAddress = config.macAddress.toUpperCase();
                if (!dbHelper.hasData(macAddress)) {
                    dbHelper.addData(DeviceConnection_groupset_Activity.getBonjourDevice(macAddress));
                }
                dbHelper.updateLoginAccount(macAddress, config.retryLoginAccount.username, config.retryLoginAccount.password);
                config.retryLoginAccount = null;
            }

            if (config == getDeviceConfigOptions()) {
                requestInfos(config);
            } else {
                // login only
                checkRequestsDone(config, RequestErrorCode.NO_ERROR);
            }
        }
        refreshLoading();
    }

    /**
     * Four independent queries; the capability result also starts the radio and SSID queries.
     */
    private void requestInfos(DeviceConfigOptions config) {
        getDevCapability(config);
        getSysInfo(config);
        getEthernet(config);
        getSpanningTree(config);
    }

    /**
     * Advances a device's status. A null code only clamps negative counters and reports idleness;
     * any error code first marks the device through showError. It returns false while queries or
     * posts are outstanding. Otherwise, with a code given, QUERYING becomes STANDBY, APPLYING
     * becomes APPLYING_LAST and issues the final apply, APPLYING_LAST becomes DONE and notifies
     * the listener, and ERROR leaves apply mode.
     */
    private boolean checkRequestsDone(DeviceConfigOptions config, RequestErrorCode code) {
        if (code == null) {
            if (config.applyCount < 0) {
                config.applyCount = 0;
            }
            if (config.requestCount < 0) {
                config.requestCount = 0;
            }
        } else if (code != RequestErrorCode.NO_ERROR) {
            showError(config, code);
        }

        if (!config.isAllRequestsDone()) return false;
        if (!config.isPostOpsDone()) return false;

        if (code != null) {
            // Example: three posts outstanding; the third callback sees zero and moves APPLYING to
            // APPLYING_LAST, the final apply raises applyCount to one, and its callback lowers it
            // to zero and reaches DONE.
            if (config.applyStatus == DeviceOptionsResult.ApplyStatus.QUERYING) {
                config.applyStatus = DeviceOptionsResult.ApplyStatus.STANDBY;
            } else if (config.applyStatus == DeviceOptionsResult.ApplyStatus.APPLYING) {
                config.applyStatus = DeviceOptionsResult.ApplyStatus.APPLYING_LAST;
                applyLastSettings(config);
            } else if (config.applyStatus == DeviceOptionsResult.ApplyStatus.APPLYING_LAST) {
                config.applyStatus = DeviceOptionsResult.ApplyStatus.DONE;
                if (applyEventListener != null) {
                    applyEventListener.onApplyDone(config.macAddress, config.applyError);
                }
                config.connector.setApplyMode(false);
            } else if (config.applyStatus == DeviceOptionsResult.ApplyStatus.ERROR) {
                config.connector.setApplyMode(false);
            }
            refreshLoading();
        }

        return true;
    }

    /**
     * Fetches one radio's current config into the static sample map; a failure leaves that radio
     * unset and marks the device DATA_BROKEN.
     */
    private void getRadioInfo(DeviceConfigOptions config, WifiRadioType rft) {
        Log.d(TAG, "try get radio " + rft.getTag() + " info...");

        final DeviceConfigOptions options = config;
        final WifiRadioType type = rft;

        config.connector.getRadioInfo(rft, updateHandler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object apiResponse) {
                options.requestCount--;
                WifiRadioConfig gsonRes = (WifiRadioConfig) apiResponse;
                getRadioTypeInfoResult(options, type, gsonRes);
                checkRequestsDone(options, RequestErrorCode.NO_ERROR);
            }

            @Override
            public void onError(Exception e) {
                options.requestCount--;
                getRadioTypeInfoResult(options, type, null);
                checkRequestsDone(options, RequestErrorCode.RADIOINFO_FAIL);
            }
        });
        config.requestCount++;
        refreshLoading();
    }

    private void getRadioTypeInfoResult(DeviceConfigOptions config, WifiRadioType rft, WifiRadioConfig wifiRadioConfig) {
        if (wifiRadioConfig == null) {
            return;
        }

        DeviceConfigOptions.sampleWifiRadioConfigMap.put(rft, wifiRadioConfig);
    }

    /**
     * Requires supportOpmode and radioTypeList, which getDevCapabilityResult fills in before
     * calling it. Access-point mode queries SSIDs "1" and "2" plus, when supported, the enjet SSID
     * "1". For the WDS and station modes each radio gets its WDS access-point SSIDs and link
     * config, and its station configs.
     */
    private void getOpModeConfigs(DeviceConfigOptions config) {
        boolean hasWds = DeviceConfigOptions.supportOpmode.contains(OpMode.WDS_BRIDGE);
        boolean hasWdsAp = DeviceConfigOptions.supportOpmode.contains(OpMode.WDS_AP);
        boolean hasAp = DeviceConfigOptions.supportOpmode.contains(OpMode.ACCESS_POINT);
        boolean hasSta = DeviceConfigOptions.supportOpmode.contains(OpMode.STA);
        boolean hasWdsSta = DeviceConfigOptions.supportOpmode.contains(OpMode.WDS_STA);

        if (hasAp) {
            getSsidConfig(config, SsidMode.ap, DEFAULT_SSID1, OpMode.ACCESS_POINT);
            getSsidConfig(config, SsidMode.ap, DEFAULT_SSID2, OpMode.ACCESS_POINT);

            if (DeviceConfigOptions.supportEnjet) {
                getSsidConfig(config, SsidMode.enjet, DEFAULT_SSID1, OpMode.ACCESS_POINT);
            }
        }

        if (hasWds || hasWdsAp || hasSta || hasWdsSta) {
            int enjet = 0;

            for (WifiRadioType rft : DeviceConfigOptions.radioTypeList) {
                SsidMode mode;
                StaMode staMode, staMode2;
                WdsLinkMode wdsMode;

                switch (rft) {
                    case RADIO_24G:
                        mode = SsidMode.wds_ap_24g;
                        staMode = StaMode.sta_24g;
                        staMode2 = StaMode.wds_sta_24g;
                        wdsMode = WdsLinkMode.wds_ap_24g;
                        break;
                    case RADIO_5G:
                        mode = SsidMode.wds_ap_5g;
                        staMode = StaMode.sta_5g;
                        staMode2 = StaMode.wds_sta_5g;
                        wdsMode = WdsLinkMode.wds_ap_5g;
                        break;
                    case RADIO_5G2:
                        mode = SsidMode.wds_ap_5g_2;
                        staMode = StaMode.sta_5g_2;
                        staMode2 = StaMode.wds_sta_5g_2;
                        wdsMode = WdsLinkMode.wds_ap_5g_2;
                        break;
                    default:
                        continue;
                }

                if (hasWdsAp) {
                    getSsidConfig(config, mode, DEFAULT_SSID1, OpMode.WDS_AP);
                    getSsidConfig(config, mode, DEFAULT_SSID2, OpMode.WDS_AP);
                    getWdsLinkConfig(config, wdsMode, OpMode.WDS_AP, rft);

                    // The enjet SSID is shared by all radios, so the counter limits that query to
                    // the first radio handled.
                    if (DeviceConfigOptions.supportEnjet && enjet == 0) {
                        getSsidConfig(config, SsidMode.enjet, DEFAULT_SSID1, OpMode.WDS_AP);
                        enjet++;
                    }
                }
                if (hasSta) {
                    getStaConfig(config, staMode, OpMode.STA, rft);
                }
                if (hasWdsSta) {
                    getStaConfig(config, staMode2, OpMode.WDS_STA, rft);
                }
            }
        }
    }

    private void getSsidConfig(DeviceConfigOptions config, SsidMode mode, String ssid, OpMode opmode) {
        Log.d(TAG, "try get SSID Config (" + config.macAddress + ")...");

        final DeviceConfigOptions options = config;

        config.connector.getSsid(mode, ssid, updateHandler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object apiResponse) {
                options.requestCount--;
                WifiConfig wifiConfig = (WifiConfig) apiResponse;
                getSsidConfigResult(options, mode, opmode, wifiConfig, ssid);
                checkRequestsDone(options, RequestErrorCode.NO_ERROR);
            }

            @Override
            public void onError(Exception e) {
                options.requestCount--;
                getSsidConfigResult(options, mode, opmode, null, ssid);
                checkRequestsDone(options, RequestErrorCode.SSIDCONFIG_FAIL);
            }
        });
        config.requestCount++;
        refreshLoading();
    }

    /**
     * A failed query stores nothing; the error code has already been passed to checkRequestsDone
     * by the caller.
     */
    private void getSsidConfigResult(DeviceConfigOptions config, SsidMode ssidMode, OpMode opmode, WifiConfig wifiConfig, String ssid) {
        if (wifiConfig == null) {
            Log.e(TAG, "get ssid config failed (" + config.macAddress + ")!");
            return;
        }

        updateWifiSSIDs(config, opmode, ssidMode, ssid, wifiConfig);
    }

    private void getStaConfig(DeviceConfigOptions config, StaMode mode, OpMode opmode, WifiRadioType rft) {
        Log.d(TAG, "try get STA Config (" + config.macAddress + ")...");

        final DeviceConfigOptions options = config;

        config.connector.getStaModeConfig(mode, updateHandler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object apiResponse) {
                options.requestCount--;
                StaModeConfig wifiConfig = (StaModeConfig) apiResponse;
                getStaConfigResult(options, opmode, rft, wifiConfig);
                checkRequestsDone(options, RequestErrorCode.NO_ERROR);
            }

            @Override
            public void onError(Exception e) {
                options.requestCount--;
                getStaConfigResult(options, opmode, rft, null);
                checkRequestsDone(options, RequestErrorCode.STACONFIG_FAIL);
            }
        });
        config.requestCount++;
        refreshLoading();
    }

    /**
     * Stored under the "-1" station key. updateWifiSSIDs keeps only the first station config per
     * mode, so when several radios answer, the first response to arrive is kept.
     */
    private void getStaConfigResult(DeviceConfigOptions config, OpMode opMode, WifiRadioType rft, StaModeConfig staModeConfig) {
        if (staModeConfig == null) {
            Log.e(TAG, "get sta config failed (" + config.macAddress + ")!");
            return;
        }

        updateWifiSSIDs(config, opMode, null, DEFAULT_STASSID, staModeConfig);
    }

    private void getWdsLinkConfig(DeviceConfigOptions config, WdsLinkMode mode, OpMode opMode, WifiRadioType rft) {
        Log.d(TAG, "try get WDS link Config (" + config.macAddress + ")...");

        final DeviceConfigOptions options = config;

        config.connector.getWdsLinkConfig(mode, updateHandler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object apiResponse) {
                options.requestCount--;
                WdsLinkConfig wdsLinkConfig = (WdsLinkConfig) apiResponse;
                getWdsLinkResult(options, opMode, rft, wdsLinkConfig);
                checkRequestsDone(options, RequestErrorCode.NO_ERROR);
            }

            @Override
            public void onError(Exception e) {
                options.requestCount--;
                getWdsLinkResult(options, opMode, rft, null);
                checkRequestsDone(options, RequestErrorCode.WDSLINK_FAIL);
            }
        });
        config.requestCount++;
        refreshLoading();
    }

    /**
     * The node array is normalised by NVMUtils before the config is stored for the radio.
     */
    private void getWdsLinkResult(DeviceConfigOptions config, OpMode opMode, WifiRadioType rft, WdsLinkConfig httpResult) {
        if (httpResult == null) {
            Log.e(TAG, "get wds link config failed (" + config.macAddress + ")!");
            return;
        }

        httpResult.nawds = NVMUtils.getWdsLinkNodeArray(httpResult);

        DeviceConfigOptions.sampleWdsConfigMap.put(rft, httpResult);
    }

    private void getDevCapability(DeviceConfigOptions config) {
        final DeviceConfigOptions options = config;
        config.connector.getDevCapability(updateHandler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object apiResponse) {
                options.requestCount--;
                DevCapability info = (DevCapability) apiResponse;
                getDevCapabilityResult(options, info);
                checkRequestsDone(options, RequestErrorCode.NO_ERROR);
            }

            @Override
            public void onError(Exception e) {
                options.requestCount--;
                getDevCapabilityResult(options, null);
                checkRequestsDone(options, RequestErrorCode.DEVCAP_FAIL);
            }
        });
        config.requestCount++;
        refreshLoading();
    }

    /**
     * On failure radioTypeList is cleared and nothing further is queried. Otherwise the supported
     * modes are the device's tags that parse to an OpMode the UI has chosen, without duplicates:
     * tags for AP, STA and WDS_AP with chosen values {AP, WDS_AP} give [AP, WDS_AP]. Radio info is
     * fetched only for 2.4 GHz and 5 GHz, then the SSID queries start.
     */
    private void getDevCapabilityResult(DeviceConfigOptions config, DevCapability devCapability) {
        if (devCapability == null) {
            DeviceConfigOptions.radioTypeList = null;
            Log.e(TAG, "get dev capability failed (" + config.macAddress + ")!");
            return;
        }

        DeviceConfigOptions.supportEnjet = (devCapability.support_enjet != null && devCapability.support_enjet);
        DeviceConfigOptions.supportOpmode = new ArrayList<>();

        if ( devCapability.support_opmode != null) {
            for (String tag : devCapability.support_opmode) {
                OpMode mode = NVMUtils.getModeEnumFromTag(false, tag, false);

                // getOpMode() must already hold the UI's choices here.
                for ( OpMode m: getOpMode().values()) {
                    if (mode != null && mode == m && !DeviceConfigOptions.supportOpmode.contains(m)) {
                        DeviceConfigOptions.supportOpmode.add(mode);
                    }
                }

            }
        }

        DeviceConfigOptions.radioTypeList = new ArrayList<>();
        if(getSupportRadioTypes()!=null) {
            WifiRadioType[] types = getSupportRadioTypes();
            for (WifiRadioType type : types) {
                if (type != null) {
                    DeviceConfigOptions.radioTypeList.add(type);
                    switch (type) {
                        case RADIO_24G:
                            getRadioInfo(config, type);
                            break;
                        case RADIO_5G:
                            getRadioInfo(config, type);
                            break;
                    }

                }
            }
        }
        DeviceConfigOptions.devCapability = devCapability;

        getOpModeConfigs(config);
    }

    private void getSysInfo(DeviceConfigOptions config) {
        final DeviceConfigOptions options = config;
        config.connector.getSysInfo(updateHandler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object apiResponse) {
                options.requestCount--;
                SysInfo info = (SysInfo) apiResponse;
                getSysInfoResult(options, info);
                checkRequestsDone(options, RequestErrorCode.NO_ERROR);
            }

            @Override
            public void onError(Exception e) {
                options.requestCount--;
                getSysInfoResult(options, null);
                checkRequestsDone(options, RequestErrorCode.SYSINFO_FAIL);
            }
        });
        config.requestCount++;
        refreshLoading();
    }

    /**
     * The info is stored even when it belongs to another device; a MAC mismatch marks the device
     * DATA_BROKEN with SYSINFO_FAIL.
     */
    private void getSysInfoResult(DeviceConfigOptions config, SysInfo info) {
        if (info == null) {
            Log.e(TAG, "get sys info failed (" + config.macAddress + ")!");
            return;
        }

        DeviceConfigOptions.sysInfo = info;

        if (!config.macAddress.equalsIgnoreCase(info.mac_address)) {
            Log.e(TAG, "wrong MAC address: " + info.mac_address + " != " + config.macAddress + "!");
            showError(config, RequestErrorCode.SYSINFO_FAIL);
        }
    }

    private void getEthernet(DeviceConfigOptions config) {
        final DeviceConfigOptions options = config;
        config.connector.getEthernet(updateHandler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object apiResponse) {
                options.requestCount--;
                EthernetInfo info = (EthernetInfo) apiResponse;
                getEthernetResult(options, info);
                checkRequestsDone(options, RequestErrorCode.NO_ERROR);
            }

            @Override
            public void onError(Exception e) {
                options.requestCount--;
                getEthernetResult(options, null);
                checkRequestsDone(options, RequestErrorCode.ETHINFO_FAIL);
            }
        });
        config.requestCount++;
        refreshLoading();
    }

    /**
     * A failed query leaves the sample unset, so retryRequests asks for it again.
     */
    private void getEthernetResult(DeviceConfigOptions config, EthernetInfo info) {
        if (info == null) {
            Log.e(TAG, "get ethernet info failed (" + config.macAddress + ")!");
            return;
        }

        DeviceConfigOptions.sampleEthernetInfo = info;
    }

    private void getSpanningTree(DeviceConfigOptions config) {
        final DeviceConfigOptions options = config;
        config.connector.getSpanningTree(updateHandler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object apiResponse) {
                options.requestCount--;
                SpanningTreeConfig info = (SpanningTreeConfig) apiResponse;
                getSpanningTreeResult(options, info);
                checkRequestsDone(options, RequestErrorCode.NO_ERROR);
            }

            @Override
            public void onError(Exception e) {
                options.requestCount--;
                getSpanningTreeResult(options, null);
                checkRequestsDone(options, RequestErrorCode.SPANNINGTREE_FAIL);
            }
        });
        config.requestCount++;
        refreshLoading();
    }

    /**
     * A failed query leaves the sample unset, so retryRequests asks for it again.
     */
    private void getSpanningTreeResult(DeviceConfigOptions config, SpanningTreeConfig info) {
        if (info == null) {
            Log.e(TAG, "get spanning tree failed (" + config.macAddress + ")!");
            return;
        }

        DeviceConfigOptions.sampleSpanningTreeConfig = info;
    }

    /**
     * Builds a fresh radio config from selected fields of wificfg and stores it under rft. Channel
     * and HT mode are copied only in full station mode and stay null otherwise; the enjet role is
     * deep-copied.
     */
    private static void saveRadioConfig(Map<WifiRadioType, WifiRadioConfig> configs, WifiRadioType rft, WifiRadioConfig wificfg, boolean fullStaMode) {
        OpMode mode = NVMUtils.getModeEnumFromTag(false, wificfg.opmode, false);
        WifiRadioConfig cfg = new WifiRadioConfig();

        configs.put(rft, cfg);

        cfg.country = wificfg.country;
        cfg.tx_power = wificfg.tx_power;
        if (fullStaMode) {
            cfg.ht_mode = wificfg.ht_mode;
            cfg.channel = wificfg.channel;
        }
        cfg.green_mode = wificfg.green_mode;
        cfg.enable = wificfg.enable;
        cfg.opmode = wificfg.opmode;

        cfg.enjet_enable = wificfg.enjet_enable;
        cfg.distance = wificfg.distance;

        if (wificfg.enjet != null) {
            cfg.enjet = new WifiRadioConfig.EnjetRole(wificfg.enjet);
        } else {
            cfg.enjet = null;
        }
    }

    /**
     * Deep-copies each slot, appending null for a null slot so slot 0 and slot 1 keep their
     * meaning. Objects of other types are not added.
     */
    private static void saveSsidConfigs(List<Object> configs, List<Object> ssidconfig) {
        for (int x = 0; x < ssidconfig.size(); x++) {
            Object cfg = ssidconfig.get(x);
            if (cfg == null) {
                configs.add(null);
            } else if (cfg instanceof WifiConfig) {
                WifiConfig config = new WifiConfig();
                WifiConfig input = (WifiConfig) cfg;

                config.enable = input.enable;
                // A disabled SSID is copied with only its enable flag; every other field stays
                // unset.
                if (input.enable) {
                    config.enable_bands = input.enable_bands;
                    config.vlan_isolation = input.vlan_isolation;
                    // The VLAN id is kept only when isolation is explicitly true.
                    if (config.vlan_isolation != null && config.vlan_isolation) {
                        config.vlan_id = input.vlan_id;
                    }
                    if (input.wireless_security != null) {
                        config.wireless_security = new WifiSecurityConfig(input.wireless_security);

                        // Without encryption, or with the disabled tag, the authentication type
                        // and WPA settings are dropped.
                        if (config.wireless_security.encryption == null || config.wireless_security.encryption.equals(EncryptType.DISABLED.getTag())) {
                            config.wireless_security.auth_type = null;
                            config.wireless_security.wpa = null;
                        }

                        // Each NAS field is kept only when its own enable flag is true.
                        if (config.wireless_security.nasId_enable == null || !config.wireless_security.nasId_enable) {
                            config.wireless_security.nasId = null;
                        }
                        if (config.wireless_security.nasIp_enable == null || !config.wireless_security.nasIp_enable) {
                            config.wireless_security.nasIp = null;
                        }
                        if (config.wireless_security.nasPort_enable == null || !config.wireless_security.nasPort_enable) {
                            config.wireless_security.nasPort = null;
                        }
                    }

                    if (input.guest_network != null) {
                        // Only the guest network's enable flag is carried over.
                        config.guest_network = new GuestNetworkConfig();
                        config.guest_network.enable = input.guest_network.enable;
                    }

                    config.ssid_name = input.ssid_name;
                }

                configs.add(config);
            } else if (cfg instanceof StaModeConfig) {
                StaModeConfig config = new StaModeConfig();
                StaModeConfig input = (StaModeConfig) cfg;

                config.encryption = input.encryption;
                config.ssid_name = input.ssid_name;

                // WPA settings are copied unless encryption equals the disabled tag; a null
                // encryption still copies them.
                if (!EncryptType.DISABLED.getTag().equals(config.encryption)) {
                    if (input.wpa != null) {
                        config.wpa = new StaModeConfig.PskSimpleConfig(input.wpa);
                    }
                }

                configs.add(config);
            }
        }
    }

    /**
     * Merges one fetched config into the static sample list for the mode and SSID key, building a
     * new list from the old one so earlier readers are unaffected. Access-point modes use two
     * slots, 0 for the normal config and 1 for the enjet one; station and bridge modes keep only
     * the first config received. Other modes store nothing.
     */
    private void updateWifiSSIDs(DeviceConfigOptions config, OpMode opmode, SsidMode mode, String ssid, Object ssidInfo) {
        if (ssidInfo == null)
            return;

        boolean hasMode = DeviceConfigOptions.sampleSsidConfigs.containsKey(opmode);
        List<Object> ssids;

        if (hasMode && DeviceConfigOptions.sampleSsidConfigs.get(opmode).containsKey(ssid)) {
            ssids = new ArrayList<>(DeviceConfigOptions.sampleSsidConfigs.get(opmode).get(ssid));
        }
        else {
            ssids = new ArrayList<>();
        }

        switch (opmode) {
            case WDS_BRIDGE:
                if (ssids.isEmpty()) {
                    ssids.add(ssidInfo);
                }
                break;
            case WDS_AP:
            case ACCESS_POINT:
                // Example: an ap response for SSID "1" then an enjet response gives [ap, enjet];
                // in the reverse order the slots end up the same.
                if (ssids.isEmpty()) {
                    ssids.add(null);
                    ssids.add(null);
                }
                if (SsidMode.enjet == mode) {
                    ssids.set(1, ssidInfo);
                } else {
                    ssids.set(0, ssidInfo);
                }
                break;
            case WDS_STA:
            case STA:
                if (ssids.isEmpty()) {
                    ssids.add(ssidInfo);
                }
                break;
        }

        if (ssids.isEmpty()) {
            return;
        }

        if (!hasMode) {
            DeviceConfigOptions.sampleSsidConfigs.put(opmode, new HashMap<>());
        }
        DeviceConfigOptions.sampleSsidConfigs.get(opmode).put(ssid, ssids);
    }

    /**
     * Finishes the activity unless it is already finishing; onDestroy then clears the group.
     */
    public static void leaveGroupset() {
        if (mThis == null) {
            return;
        }

        if (!mThis.isFinishing()) {
            mThis.finish();
        }
    }

    /**
     * Cancels on the first device, the one getChannelList uses; this expects a non-empty group.
     */
    public static void cancelChannelListRequest() {
        if (OFFLINE_CHANNEL_LIST) return;

        DeviceConnection_groupset_Activity.DeviceConfigOptions options = getDeviceConfigOptions();
        options.connector.cancelChannelListRequest();
    }

    /**
     * Per-device state plus static samples shared by every device. The statics are filled from the
     * first device only and shown to the UI as templates; the instance fields hold what will be
     * posted to that device.
     */
    public static class DeviceConfigOptions {
        public final String macAddress;
        final String deviceName, deviceModel;
        final String ipAddress, regDomain;
        final int port;
        final HttpConnector connector;

        /**
         * requestCount counts outstanding queries and applyCount outstanding posts. Callbacks
         * lower them, and both read as done at zero or below.
         */
        int requestCount = 0;
        int applyCount = 0;
        /**
         * radioTypeList and supportOpmode are set by getDevCapabilityResult and read by
         * getOpModeConfigs and retryRequests.
         */
        static List<WifiRadioType> radioTypeList;
        static List<OpMode> supportOpmode;
        static boolean supportEnjet = false;
        private SysConfig sysConfig = null;
        private EthernetInfo ethernetInfo = null;
        private SpanningTreeConfig spanningTreeConfig = null;
        private Account account = null;
        private SsidConfig mgmtConfig = null;

        // status query
        private DeviceOptionsResult.ApplyStatus applyStatus = DeviceOptionsResult.ApplyStatus.MISSING_DATA;
        private Account retryLoginAccount = null;
        private DeviceOptionsResult.RequestErrorCode requestErrorCode = null;
        private ApplyErrorCode applyError = null;
        /**
         * Set by startDeviceRequests from the discovered radio support.
         */
        private boolean has5g2 = false;

        // samples for UI
        private static SysInfo sysInfo;
        private static EthernetInfo sampleEthernetInfo;
        private static SpanningTreeConfig sampleSpanningTreeConfig;
        private static DevCapability devCapability;
        private static HashMap<OpMode, Map<String, List<Object>>> sampleSsidConfigs = new HashMap<>();
        private static HashMap<WifiRadioType, WdsLinkConfig> sampleWdsConfigMap = new HashMap<>();
        private static HashMap<WifiRadioType, WifiRadioConfig> sampleWifiRadioConfigMap = new HashMap<>();

        // actual configs
        private HashMap<OpMode, Map<String, List<Object>>> ssidConfigs = new HashMap<>();
        private Map<WifiRadioType, Boolean> enjetOn = new HashMap<>();
        private HashMap<WifiRadioType, WdsLinkConfig> wdsConfigMap = new HashMap<>();
        private HashMap<WifiRadioType, WifiRadioConfig> wifiRadioConfigMap = new HashMap<>();
        private Map<WifiRadioType, Boolean> wdsOnMap = new HashMap<>();

        DeviceConfigOptions(BonjourDeviceInfo device) {
            macAddress = device.macAddress;
            // An IPv6 address is preferred when present and non-empty.
            ipAddress = device.ip6Address != null && !device.ip6Address.isEmpty()? device.ip6Address: device.ipAddress;
            port = device.port;
            regDomain = device.reg_domain;
            deviceName = device.name;
            deviceModel = device.model;

            // One connector per MAC; the group removal paths release it.
            connector = HttpConnector.getInstance(this.macAddress, false);
        }

        /**
         * Clears counters, status, errors and every pending setting, leaving this device as
         * freshly discovered; the static samples are not touched.
         */
        void resetRequests() {
            applyCount = 0;
            requestCount = 0;
            applyStatus = DeviceOptionsResult.ApplyStatus.MISSING_DATA;
            applyError = null;
            requestErrorCode = null;

            enjetOn.clear();
            wdsOnMap.clear();
            ssidConfigs.clear();
            wdsConfigMap.clear();
            wifiRadioConfigMap.clear();

            sysConfig = null;
            ethernetInfo = null;
            spanningTreeConfig = null;
            account = null;
            mgmtConfig = null;
        }

        boolean isAllRequestsDone() {
            return requestCount <= 0;
        }

        boolean isPostOpsDone() {
            return applyCount <= 0;
        }

        /**
         * QUERYING falls back to MISSING_DATA and APPLYING becomes INTERRUPTED with apply mode
         * off, which applySettings accepts again; other statuses stay. Counters are zeroed after
         * cancelling, so late decrements only make them negative, which still reads as done.
         */
        void stopRequests() {
            if (applyStatus == DeviceOptionsResult.ApplyStatus.QUERYING) {
                applyStatus = DeviceOptionsResult.ApplyStatus.MISSING_DATA;
            } else if (applyStatus == DeviceOptionsResult.ApplyStatus.APPLYING) {
                applyStatus = DeviceOptionsResult.ApplyStatus.INTERRUPTED;
                connector.setApplyMode(false);
            }
            connector.cancelAllRequests();
            applyCount = 0;
            requestCount = 0;
        }

        /**
         * Does nothing beyond the reset when no activity exists.
         */
        void startRequests() {
            resetRequests();
            if (mThis != null) {
                mThis.login(this);
            }
        }

        /**
         * If the connector needs a login, logs in again and loginResult takes over. Otherwise only
         * the first device re-queries the samples that are missing, with its status set to
         * QUERYING meanwhile. Without capability data that query chains to everything else; with
         * it, missing radios are fetched and all SSID configs are queried again. If nothing was
         * issued the previous status and error code are restored.
         */
        void retryRequests() {
            if (mThis == null) {
                return;
            }

            if (connector.isLoginRequired()) {
                requestErrorCode = null;
                mThis.login(this);
            } else if (this == getDeviceConfigOptions()) {//only do for first
                DeviceOptionsResult.ApplyStatus restoreApplyStatus = applyStatus;
                DeviceOptionsResult.RequestErrorCode restoreErrorCode = requestErrorCode;
                applyStatus = DeviceOptionsResult.ApplyStatus.QUERYING;
                requestErrorCode = null;

                if (devCapability == null) {
                    mThis.getDevCapability(this);
                } else {
                    WifiRadioType[] rfList = getSupportRadioTypes();
                    for (WifiRadioType rft : rfList) {
                        if (rft != null && radioTypeList.contains(rft) && !sampleWifiRadioConfigMap.containsKey(rft)) {
                            mThis.getRadioInfo(this, rft);
                        }
                    }
                    mThis.getOpModeConfigs(this);
                }

                if (sysInfo == null) {
                    mThis.getSysInfo(this);
                }
                if (sampleEthernetInfo == null) {
                    mThis.getEthernet(this);
                }
                if (sampleSpanningTreeConfig == null) {
                    mThis.getSpanningTree(this);
                }

                // The SSID queries count whenever a supported mode needs them, so the status is
                // restored only when nothing at all was requested.
                if (requestCount <= 0) {
                    applyStatus = restoreApplyStatus;
                    requestErrorCode = restoreErrorCode;
                }
            }
        }

        /**
         * ETSI wins over FCC: a group with one FCC and one ETSI device gives ETSI; with neither,
         * INT.
         */
        public static RegDomainType getDefaultRegularDomain() {
            if(DeviceConnection_groupset_Activity.byETSI)
                return RegDomainType.ETSI;
            if(DeviceConnection_groupset_Activity.byFCC)
                return RegDomainType.FCC;
            return RegDomainType.INT;
        }

        public static DevCapability getDevCapability() {
            return devCapability;
        }
        public static SysInfo getSysInfo() {
            return sysInfo;
        }
        public SysConfig getSysConfig() {
            return sysConfig;
        }
        public static EthernetInfo getSampleEthernetInfo() {
            return sampleEthernetInfo;
        }
        public static SpanningTreeConfig getSampleSpanningTreeConfig() {
            return sampleSpanningTreeConfig;
        }
        public EthernetInfo getEthernetInfo() {
            return ethernetInfo;
        }
        public SpanningTreeConfig getSpanningTreeConfig() {
            return spanningTreeConfig;
        }
        /**
         * Also replaces the pending account with the connector's current account, so a later apply
         * issues an account change whenever this returns non-null.
         */
        public Account getAccount() {
            return account = connector.getAccount();
        }
        /**
         * Stores a copy, so later changes to the caller's object do not reach the next login.
         */
        public void setRetryAccount(Account account) {
            retryLoginAccount = account == null? null : new Account(account);
        }
        public Account getRetryAccount() {
            return retryLoginAccount;
        }

        public ApplyStatus getStatus() {
            return applyStatus;
        }
        public DeviceOptionsResult.RequestErrorCode getRequestErrorCode() {
            return requestErrorCode;
        }
        public String getDeviceName() {
            return deviceName;
        }
        public String getDeviceModel() {
            return deviceModel;
        }
        /**
         * Returns the live inner map, or null when nothing was fetched for that mode.
         */
        public static Map<String, List<Object>> getSampleSsidConfigs(OpMode mode) {
            return sampleSsidConfigs.get(mode);
        }
        public static Map<WifiRadioType, WdsLinkConfig> getSampleWdsConfigMap() {
            return sampleWdsConfigMap;
        }
        public static Map<WifiRadioType, WifiRadioConfig> getSampleWifiRadioConfigMap() {
            return sampleWifiRadioConfigMap;
        }
        public Map<String, List<Object>> getSsidConfigs(OpMode mode) {
            return ssidConfigs.get(mode);
        }
        public Map<WifiRadioType, WdsLinkConfig> getWdsConfigMap() {
            return wdsConfigMap;
        }
        public Map<WifiRadioType, WifiRadioConfig> getWifiRadioConfigMap() {
            return wifiRadioConfigMap;
        }
    }
    /**
     * Called with the device's final result. A device can be reported more than once, since
     * showError reports every failed post.
     */
    public interface ApplyEventListener {
        public void onApplyDone(String mac, ApplyErrorCode applyErrorCode);
    }
    private ApplyEventListener applyEventListener = null;

    /**
     * Set by saveWirelessSettings and read in applySettings2.
     */
    private static boolean isEnjet = false;

    /**
     * A null mode counts as having channel settings; otherwise only the access-point modes do.
     */
    public static boolean hasChannelSettings(OpMode mode) {
        return mode == null? true: (mode == OpMode.ACCESS_POINT || mode == OpMode.WDS_AP);
    }

    /**
     * Asks the first device for the channel list for the given country and green mode; the result
     * goes to call through the shared handler. Does nothing without an activity.
     */
    public static void getChannelList(Country country, boolean greenOn, List<WifiRadioType> radioList, HttpConnectorBase.HttpResultHandler<Map<WifiRadioType, ChannelListInfo>> call) {
        if (mThis == null) {
            return;
        }

        DeviceConfigOptions options = getDeviceConfigOptions();
        Log.d(TAG, "request channel list...(" + country.getTag() + (greenOn? ", green": "") + ")");
        options.connector.getChannelList(country.getTag(), greenOn, updateHandler, call);
    }

    /**
     * Delivers the lists directly on the calling thread.
     */
    private static void notifyChannelList(HttpConnectorBase.HttpResultHandler<Map<WifiRadioType, ChannelListInfo>> call, Map<WifiRadioType, ChannelListInfo> lists) {
        call.onResult(lists);
    }

    /**
     * Called after every counter change. It acts only when the whole group is idle: during an
     * apply the held host device is applied now, and if there was none or it had nothing to send,
     * back navigation is released. Example: with host A and device B, B finishing starts A; when A
     * finishes, no host is left and noBack clears.
     */
    private void refreshLoading() {
        if (isAllRequestsDone()) {
            if (noBack) {
                String mac = null;
                boolean has = false;
                if (hostDevice != null) {
                    mac = hostDevice.macAddress;
                    DeviceConfigOptions device = getDeviceConfigOptions(hostDevice);

                    has = device == null? false: applySettings(device);
                    hostDevice = null;
                }
                if (!has) {
                    if(mac != null && applyEventListener != null) {
                        // The host is reported as failed only when it existed but had nothing to
                        // post.
                        applyEventListener.onApplyDone(mac, ApplyErrorCode.APPLY_FAILED);
                    }
                    noBack = false;
                }
            }

            Fragment curFrag = getSupportFragmentManager().findFragmentById(R.id.container);

            // A visible login status page rebuilds its list to show the new states.
            if (curFrag instanceof DeviceConnection_groupset_LoginStatusFragment) {
                ((DeviceConnection_groupset_LoginStatusFragment) curFrag).setAdapterData();
            }
        }
    }

    /**
     * A failed post marks the device ERROR and reports its stored apply error at once; any other
     * code, including null, marks it DATA_BROKEN and keeps the code for getRequestErrorCode.
     */
    private void showError(DeviceConfigOptions config, RequestErrorCode code) {
        if (code == RequestErrorCode.APPLY_FAIL) {
            config.applyStatus = ApplyStatus.ERROR;
            if (applyEventListener != null) {
                applyEventListener.onApplyDone(config.macAddress, config.applyError);
            }
        } else {
            config.applyStatus = ApplyStatus.DATA_BROKEN;
            config.requestErrorCode = code;
        }
    }

    /**
     * Each value names the step whose failure ended the apply; APPLY_OK is set only when the final
     * apply succeeds.
     */
    public enum ApplyErrorCode {
        APPLY_OK,
        APPLY_FAILED,
        GPSINFO_FAILED,
        SYSCONFIG_FAILED,
        ETHINFO_FAILED,
        SPTREE_FAILED,
        WIFICONFIG_FAILED,
        STACONFIG_FAILED,
        WDSLINK_FAILED,
        RADIOCONFIG_FAILED,
        ACCOUNT_FAILED,
        MGMTCONFIG_FAILED
    }
}
