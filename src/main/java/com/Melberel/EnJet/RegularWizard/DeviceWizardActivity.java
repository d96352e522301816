/*
 * Runs a multi-step setup wizard that reads and then writes the settings of one or more discovered
 * devices over HTTP. setBonjourDeviceList fills a static map from each device to a
 * DeviceConfigOptions wrapper. Each wrapper logs in, reads the device's capabilities and counts
 * its pending reads (requestCount) and writes (applyCount). Every callback ends in
 * checkRequestsDone, which moves the wrapper's applyStatus from QUERYING to STANDBY, and during an
 * apply from APPLYING to APPLYING_LAST to DONE, rebuilding the wizard-wide option lists along the
 * way. Fragments store the user's choices in a WizardConfig, and applySettings then sends account,
 * system, SSID or station, WDS link and radio settings to each device, holding the connected host
 * device until the end.
 */
package com.Melberel.EnJet.RegularWizard;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.Melberel.EnJet.BaseActivity;
import com.Melberel.EnJet.Dashboard.DeviceDashboard_Wireless_APConnection_Activity;
import com.Melberel.EnJet.DeviceConnectionActivity;
import com.Melberel.EnJet.ExtenderWizard.DeviceExtenderWizardActivity;
import com.Melberel.EnJet.GroupSetting.DeviceConnection_groupset_Activity;
import com.Melberel.EnJet.GroupSetting.DeviceOptionsResult;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.ReloadingActivity;
import com.Melberel.EnJet.fragment.LoadingFragment;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;
import com.Melberel.EnJet.utility.NVMUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorsara.util.connect2.ApiException;
import com.lorsara.util.connect2.HttpConnectorBase.HttpResultHandler;
import com.lorsara.util.connect2.gson.GsonRes;
import com.lorsara.util.connect2.gson.SimpleRes;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import connect.HttpConnector;
import connect.bonjour.BonjourWatcher;
import connect.gson.Account;
import connect.gson.ChannelListInfo;
import connect.gson.DevCapability;
import connect.gson.LoginInfo;
import connect.gson.StaModeConfig;
import connect.gson.SysConfig;
import connect.gson.WdsLinkConfig;
import connect.gson.WifiConfig;
import connect.gson.WifiRadioConfig;
import connect.gson.metadata.GsonRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeviceWizardActivity extends BaseActivity {

    private static final String TAG = "DeviceWizardActivity";

    private static final boolean DEBUG_TASK = false;
    private static final boolean DEBUG = false;
    private static final boolean FAKE_CHANGE_ACCOUNT = false;
    private static final boolean FAKE_APPLY = false;
    private static final boolean FAKE_APPLY_OK = true;
    private static final boolean FAKE_SETTINGS = FAKE_CHANGE_ACCOUNT || FAKE_APPLY;

    /**
     * Passed as the SSID number to setSSIDInfo for every AP, WDS AP and enjet SSID write, so each
     * of these writes addresses the same SSID number on the device.
     */
    private static final String DEFAULT_SSID1 = "1";

    /**
     * Candidate list.
     */
    private static final HashMap<BonjourDeviceInfo, DeviceConfigOptions> BonjourDeviceMap = new HashMap<>();
    /**
     * Shared by every connector call as the callback handler. Because it is static it outlives any
     * one activity, which is why onDestroy removes all of its pending callbacks and messages.
     */
    private static final Handler updateHandler = new Handler();

    /**
     * While false, getNextRadioOfConfigPage never returns RADIO_5G2, so no 5G2 config page is
     * shown. setWifiRadioConfig still sends a 5G2 radio config, fixed to ACCESS_POINT, for any
     * device whose has5g2 flag is set.
     */
    public static final boolean SUPPORT_5G_2 = false;
    /**
     * Used in two places: getDevCapabilityResult seeds channelHTMap with it for each newly
     * reported radio, and setWifiRadioConfig sends it instead of the user's choice while
     * changedChannel is still false.
     */
    public static final GsonRules.ChannelHtMode default_channelHtMode = GsonRules.ChannelHtMode.HT40;
    /**
     * Seeded into txPowerMap for each newly reported radio and sent as tx_power while
     * changedChannel is false.
     */
    private static final int default_txPower = 0;

    /**
     * Request code for the site survey activity started by gotoWifiSiteSurveyPage;
     * onActivityResult matches on it before passing the result to the config fragment.
     */
    private static final int RESULT_CODE_WIFI_SITESURVEY = 101;

    /**
     * The actual candidate list.
     */
    public void setBonjourDeviceList(List<BonjourDeviceInfo> newList) {
        // Disable old list.
        synchronized (BonjourDeviceMap) {
            // Each old wrapper is stopped before the map is cleared, so its connector's pending
            // requests are cancelled and its counters are zeroed rather than left running for a
            // device that is no longer a candidate.
            for (BonjourDeviceInfo device : BonjourDeviceMap.keySet()) {
                DeviceConfigOptions oldOpt = BonjourDeviceMap.get(device);
                oldOpt.stopRequests();
            }
            BonjourDeviceMap.clear();
            for (BonjourDeviceInfo device : newList) {
                // Keeps only devices whose outdoor flag matches wizardConfig.outdoor, the value
                // set by setIsOutdoor.
                if (wizardConfig.outdoor != device.outdoor) {
                    continue;
                }
                // In group mode (isSingleSetting false), models for which showExtenderMode is true
                // are left out. In single mode every model passes, and loginResult later sends an
                // extender model to the extender wizard instead.
                if (isSingleSetting() || !NVMUtils.showExtenderMode(device.model)) {
                    // A device must report the wizard's reg_domain tag or the INT tag. For
                    // example, with reg_domain FCC, devices tagged FCC or INT pass and an ETSI
                    // device is dropped. While reg_domain is null, only INT devices pass.
                    if ((wizardConfig.reg_domain != null && wizardConfig.reg_domain.getTag().equals(device.reg_domain)) || GsonRules.RegDomainType.INT.getTag().equals(device.reg_domain)) {
                        // The map key is a copy made with the copy constructor, while the wrapper
                        // is built from the original device. Lookups elsewhere therefore go
                        // through getBonjourDevice to find the stored key.
                        BonjourDeviceInfo newDevice = new BonjourDeviceInfo(device);
                        // The copy whose MAC exactly matches the one given to setMacAddress
                        // becomes selected_device. refreshLoading, onLoginCancel and onLoginSubmit
                        // fall back on that device.
                        if (device.macAddress.equals(wizardConfig.selected_deviceMac)) {
                            setHostInfo(newDevice);
                        }
                        BonjourDeviceMap.put(newDevice, new DeviceConfigOptions(device));
                    }
                }
            }
        }
    }

    /**
     * Get current candidate list.
     */
    public List<BonjourDeviceInfo> getBonjourDeviceList() {
        synchronized (BonjourDeviceMap) {
            // Returns a snapshot copy of the keys, so callers can iterate it while
            // removeBonjourDevice changes the map.
            return new ArrayList<>(BonjourDeviceMap.keySet());
        }
    }

    public DeviceConfigOptions getDeviceConfigOptions() {
        synchronized (BonjourDeviceMap) {
            // Returns the wrapper of the first key in HashMap iteration order, which follows
            // hashing rather than insertion order. retryRequests only continues for this wrapper,
            // and removeBonjourDevice compares the removed wrapper against it.
            Iterator<BonjourDeviceInfo> it = BonjourDeviceMap.keySet().iterator();
            if (it.hasNext()) {
                BonjourDeviceInfo device = it.next();
                return BonjourDeviceMap.get(device);
            }
            return null;
        }
    }

    public Map<BonjourDeviceInfo, DeviceConfigOptions> getDeviceConfigOptionsMap() {
        synchronized (BonjourDeviceMap) {
            // Returns the shared map itself rather than a copy, so the caller sees later changes
            // made by setBonjourDeviceList and removeBonjourDevice.
            return BonjourDeviceMap;
        }
    }

    /**
     * Get options wrapper of the specified device info.
     */
    public DeviceConfigOptions getDeviceConfigOptions(BonjourDeviceInfo device) {
        // A null device, such as selected_device before any candidate matched the selected MAC,
        // yields null without touching the map.
        if (device == null) {
            return null;
        }
        synchronized (BonjourDeviceMap) {
            return BonjourDeviceMap.get(device);
        }
    }

    /**
     * Get runtime device info.
     *
     * @param macAddress Not case sensitive
     */
    public static BonjourDeviceInfo getBonjourDevice(String macAddress) {
        BonjourDeviceInfo device = null;
        synchronized (BonjourDeviceMap) {
            Iterator<BonjourDeviceInfo> iterator = BonjourDeviceMap.keySet().iterator();
            while (iterator.hasNext()) {
                BonjourDeviceInfo tmpDevice = iterator.next();
                // Compares upper-cased forms, so "aa:bb:cc" finds a key stored as "AA:BB:CC". The
                // first match ends the scan.
                if (tmpDevice.macAddress.toUpperCase().equals(macAddress.toUpperCase())) {
                    device = tmpDevice;
                    break;
                }
            }
        }
        return device;
    }

    /**
     * Remove invalid device.
     */
    public boolean removeBonjourDevice(BonjourDeviceInfo device) {
        return removeBonjourDevice(device, true);
    }

    private boolean removeBonjourDevice(BonjourDeviceInfo device, boolean apply) {
        // Looks the device up again by MAC so that the key actually stored in the map is removed,
        // since the keys are copies of the devices passed to setBonjourDeviceList.
        device = getBonjourDevice(device.macAddress);
        if (device != null) {
            DeviceConfigOptions activeOptions = null;
            if (apply) {
                // The active wrapper, the first in map order, is captured before the removal. This
                // makes it possible to tell afterwards whether the removed device was the one
                // retryRequests was working on.
                activeOptions = getDeviceConfigOptions();
            }
            DeviceConfigOptions opt;
            boolean removeActive = false;
            synchronized (BonjourDeviceMap) {
                opt = BonjourDeviceMap.remove(device);
                if (opt != null) {
                    removeActive = (activeOptions == opt);
                    opt.stopRequests();
                    // The per-MAC connector obtained in the wrapper's constructor is released
                    // together with the wrapper.
                    HttpConnector.releaseInstance(opt.connector);
                }
            }
            if (apply) {
                synchronized (BonjourDeviceMap) {
                    // With apply set, the wizard domain is recomputed from the devices that
                    // remain: FCC is chosen over ETSI, and INT is the fallback. For example,
                    // remaining domains {ETSI, INT} give ETSI, and an empty map gives INT.
                    boolean hasValidFCC = false;
                    boolean hasValidETSI = false;
                    Iterator<BonjourDeviceInfo> iterator = BonjourDeviceMap.keySet().iterator();
                    while (iterator.hasNext()) {
                        BonjourDeviceInfo tmpDevice = iterator.next();
                        String domain = tmpDevice.reg_domain;
                        if (!hasValidFCC && domain.equalsIgnoreCase(GsonRules.RegDomainType.FCC.getTag())) {
                            hasValidFCC = true;
                        }
                        if (!hasValidETSI && domain.equalsIgnoreCase(GsonRules.RegDomainType.ETSI.getTag())) {
                            hasValidETSI = true;
                        }
                    }
                    if (hasValidFCC) {
                        wizardConfig.reg_domain = GsonRules.RegDomainType.FCC;
                    } else if (hasValidETSI) {
                        wizardConfig.reg_domain = GsonRules.RegDomainType.ETSI;
                    } else {
                        wizardConfig.reg_domain = GsonRules.RegDomainType.INT;
                    }
                }
                // If the removed wrapper was the first one, the new first wrapper is retried so
                // that the capability query carries on with another device.
                if (removeActive) {
                    DeviceConfigOptions opt1 = getDeviceConfigOptions();
                    if (opt1 != null) {
                        opt1.retryRequests();
                    }
                }
            }
            return true;
        }
        return false;
    }

    private void clearBonjourDeviceList() {
        for (BonjourDeviceInfo device : getBonjourDeviceList()) {
            removeBonjourDevice(device, false);
        }
    }

    /**
     * Start requesting current candidate list's device info.
     */
    public void startDeviceRequests() {
        synchronized (BonjourDeviceMap) {
            for (BonjourDeviceInfo device : BonjourDeviceMap.keySet()) {
                DeviceConfigOptions wrapper = BonjourDeviceMap.get(device);
                if (wrapper != null) {
                    // has5g2 is set from the advertised radio support before the requests start.
                    // resetRequests does not touch this flag, and setWifiRadioConfig reads it
                    // during an apply.
                    wrapper.has5g2 = (device.support_radio == BonjourDeviceInfo.SupportRadio.support_2_4_and_5g1_and_5g2);
                    wrapper.startRequests();
                }
            }
        }
    }

    public void retryDeviceRequest(BonjourDeviceInfo device) {
        synchronized (BonjourDeviceMap) {
            if (BonjourDeviceMap.containsKey(device)) {
                DeviceConfigOptions wrapper = BonjourDeviceMap.get(device);
                // stopRequests cancels the pending calls and zeroes both counters first, so
                // retryRequests starts from a clean count. A query in flight drops back to
                // MISSING_DATA and an apply in flight to INTERRUPTED.
                wrapper.stopRequests();
                wrapper.retryRequests();
            }
        }
    }

    /**
     * Stop requesting current candidate list's device info.
     */
    public void stopDeviceRequests() {
        synchronized (BonjourDeviceMap) {
            for (BonjourDeviceInfo device : BonjourDeviceMap.keySet()) {
                DeviceConfigOptions wrapper = BonjourDeviceMap.get(device);
                wrapper.stopRequests();
            }
        }
    }

    public interface ApplyEventListener {
        /**
         * Called by showError as soon as a write fails with APPLY_FAIL, and by checkRequestsDone
         * when a device reaches DONE. error is the device's applyError, for example APPLY_OK, or
         * RADIOCONFIG_FAILED after a failed radio write.
         */
        void onApplyDone(String macAddress, ApplyErrorCode error);
    }

    /**
     * Apply all cached options to all candidate devices.
     */
    public void applySettings(ApplyEventListener listener) {
        // mThis stays null until onCreate has run, so no apply can start before that.
        if (null == mThis) {
            return;
        }

        showLoading(true);

        // applyLock makes onBackPressed ignore back presses until the run ends. It is released
        // below when nothing was sent, and otherwise by the failure dialog's button.
        applyLock = true;
        hostDevice = null;
        applyEventListener = listener;

        List<BonjourDeviceInfo> devices = getBonjourDeviceList();
        HashMap<BonjourDeviceInfo, Boolean> map = new HashMap<>();
        for (BonjourDeviceInfo device : devices) {
            DeviceConfigOptions options = getDeviceConfigOptions(device);
            // Only devices in STANDBY (capabilities read) or INTERRUPTED (an earlier apply was
            // stopped) are sent anything. Any other device gets APPLY_FAILED and a false entry in
            // map, so the second loop skips it. For example, a device still QUERYING is logged and
            // left out.
            if (options.applyStatus == DeviceOptionsResult.ApplyStatus.STANDBY ||
                    options.applyStatus == DeviceOptionsResult.ApplyStatus.INTERRUPTED) {
                options.applyStatus = DeviceOptionsResult.ApplyStatus.APPLYING;
            } else {
                if (options.applyStatus == DeviceOptionsResult.ApplyStatus.QUERYING || options.applyStatus == DeviceOptionsResult.ApplyStatus.MISSING_DATA) {
                    Log.e(TAG, options.macAddress + " cannot POST while device still lacks some data!");
                } else {
                    Log.e(TAG, options.macAddress + " cannot POST when device with wrong status: " + options.applyStatus.name() + "!");
                }
                options.applyError = ApplyErrorCode.APPLY_FAILED;
                map.put(device, false);
            }
        }
        // Find the host device by the connected BSSID; it is applied last.
        String hostMac = null;
        // The BSSID of the phone's current Wi-Fi link identifies the device the phone is connected
        // through. Without that information the selected device's MAC is used instead.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.getConnectionInfo() != null && wifiManager.getConnectionInfo().getBSSID() != null) {
            hostMac = wifiManager.getConnectionInfo().getBSSID();
        } else {
            hostMac = mThis.wizardConfig.selected_deviceMac;
        }
        boolean hasApply = false;
        for (BonjourDeviceInfo device : devices) {
            if (map.containsKey(device)) {
                continue;
            }
            // The host is found by converting the upper-cased MAC with getConvertLast8CharOfMac
            // and looking for the result in the device's wlan_macs. If several devices match, the
            // last one checked becomes hostDevice, and the host is not sent anything in this loop.
            if ((hostMac != null) && (device.wlan_macs != null) && (device.wlan_macs.contains(NVMUtils.getConvertLast8CharOfMac(hostMac.toUpperCase())))) {
                hostDevice = device;
                continue;
            }
            DeviceConfigOptions options = getDeviceConfigOptions(device);
            // checkRequestsDone with a null code clamps negative counters to zero and reports
            // whether the device has no calls pending. Only an idle, APPLYING device starts its
            // writes, and only devices that sent something are recorded as true.
            if (options.applyStatus == DeviceOptionsResult.ApplyStatus.APPLYING
                    && checkRequestsDone(options, null) && applySettings(options)) {
                map.put(device, true);
                hasApply = true;
            }
            if (!map.containsKey(device)) {
                map.put(device, false);
            }
        }

        // The host device is applied here when no other device started applying; otherwise it
        // follows once the others are done (applyHostDeviceLast).
        if (!hasApply && hostDevice != null) {
            DeviceConfigOptions options = getDeviceConfigOptions(hostDevice);
            hasApply = applySettings(options);
        }
        // When nothing was sent, no callback will end the run, so the lock has to be released
        // here.
        if (!hasApply) {
            applyLock = false;
        }
    }

    public enum ApplyErrorCode {
        APPLY_OK, APPLY_FAILED, SYSCONFIG_FAILED, WIFICONFIG_FAILED, STACONFIG_FAILED, WDSLINK_FAILED,
        RADIOCONFIG_FAILED, ACCOUNT_FAILED
    }

    /**
     * Constant option values for current candidate devices.
     */
    public static class DeviceConfigOptions {

        /**
         * Counts the reads (login and capability) still waiting for an answer. Each call raises it
         * when sent and its callback lowers it. isAllRequestsDone treats zero or less as done.
         */
        int requestCount = 0;
        /**
         * The same kind of count for the writes of an apply, read by isPostOpsDone.
         */
        int applyCount = 0;

        public final String macAddress;
        final String ipAddress;
        final int port;
        final String regDomain;
        final String deviceName;
        final String deviceModel;
        private Account account = null;
        /**
         * Starts at MISSING_DATA. login sets QUERYING, and checkRequestsDone, showError and
         * stopRequests move it on from there.
         */
        private DeviceOptionsResult.ApplyStatus applyStatus = DeviceOptionsResult.ApplyStatus.MISSING_DATA;
        /**
         * Credentials the user typed after a login failure. login prefers them over the stored
         * account, and loginResult saves them to the database and clears them after a successful
         * login.
         */
        private Account retryLoginAccount = null;

        private DeviceOptionsResult.RequestErrorCode requestErrorCode = null;
        private ApplyErrorCode applyError = null;
        private DevCapability devCapability = null;
        /**
         * Capability flags set by getDevCapabilityResult, each false when the device omits the
         * field. supportEnjet makes setWifiRadioConfig send enjet_enable=false.
         */
        private boolean supportEnjet = false;
        private boolean support_repeater = false;
        private boolean support_wds_setting = false;
        /**
         * Per-radio enjet state read by setOpmodeConfig. A radio with no entry counts as enjet
         * off.
         */
        private Map<GsonRules.WifiRadioType, Boolean> enjetOn = new HashMap<>();
        private Map<GsonRules.WifiRadioType, GsonRules.ChannelHtMode> channelHTMap = new HashMap<>();
        /**
         * Replaced with new lists on each capability reply. After a failed capability read,
         * radioTypeList is set to null, which makes checkRequestsDone leave the device out when it
         * rebuilds the wizard lists.
         */
        private List<GsonRules.OpMode> supportOpmode = new ArrayList<>();
        private List<GsonRules.WifiRadioType> radioTypeList = new ArrayList<>();
        /**
         * Holds both station-AP forms, since a device's own WDS setting support decides which one
         * its list carries.
         */
        final GsonRules.OpMode[] WIZARD_SUPPORT_OPMODES = {GsonRules.OpMode.ACCESS_POINT, GsonRules.OpMode.WDS_AP, GsonRules.OpMode.WDS_BRIDGE, GsonRules.OpMode.WDS_STA, GsonRules.OpMode.STA, GsonRules.OpMode.STA_AP, GsonRules.OpMode.P2P_STA_AP};

        private boolean has5g2 = false;

        /**
         * One connector per MAC, obtained in the constructor and released by removeBonjourDevice.
         * All of the device's reads and writes go through it.
         */
        final HttpConnector connector;

        /**
         * Default construct constant values of the specified bonjour device into wrapper.
         */
        DeviceConfigOptions(BonjourDeviceInfo device) {
            macAddress = device.macAddress;
            // Prefers a non-empty IPv6 address and otherwise uses the IPv4 address.
            ipAddress = ((device.ip6Address != null) && !device.ip6Address.isEmpty()) ? device.ip6Address : device.ipAddress;
            port = device.port;
            regDomain = device.reg_domain;
            deviceName = device.name;
            deviceModel = device.model;
            connector = HttpConnector.getInstance(macAddress, false);
        }

        /**
         * Clears everything learned from the device but keeps retryLoginAccount and has5g2, so a
         * restart still uses the account the user typed.
         */
        void resetRequests() {
            applyCount = 0;
            requestCount = 0;
            applyStatus = DeviceOptionsResult.ApplyStatus.MISSING_DATA;
            applyError = null;
            requestErrorCode = null;
            enjetOn.clear();
            channelHTMap.clear();
            account = null;
            supportEnjet = false;
            support_wds_setting = false;
            support_repeater = false;
            supportOpmode.clear();
            radioTypeList.clear();
            devCapability = null;
        }

        boolean isAllRequestsDone() {
            // Counts can go below zero after stopRequests zeroes them while calls are still
            // answering. Using <= 0 treats such values as done, and checkRequestsDone(null) clamps
            // them back to zero.
            return (requestCount <= 0);
        }

        boolean isPostOpsDone() {
            return (applyCount <= 0);
        }

        void stopRequests() {
            // A query in flight falls back to MISSING_DATA. An apply in flight becomes
            // INTERRUPTED, which applySettings accepts for a resend, and only in that case is
            // apply mode switched off on the connector.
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

        void startRequests() {
            // Resets first so that login counts from zero. Before the activity exists, nothing is
            // sent.
            resetRequests();
            if (mThis == null) {
                return;
            }
            mThis.login(this);
        }

        void retryRequests() {
            if (mThis == null) {
                return;
            }
            // When the connector needs a login, the stored error is cleared and the whole login is
            // redone, using retryLoginAccount if one was set.
            if (connector.isLoginRequired()) {
                requestErrorCode = null;
                mThis.login(this);
                return;
            }
            // Otherwise only the first wrapper in map order continues, so the capability read is
            // retried for one device at a time.
            if (this != mThis.getDeviceConfigOptions()) {
                return;
            }
            // The old status and error are saved and replaced with QUERYING. If no read ends up
            // pending, for example because devCapability is already known and nothing was sent,
            // both are restored, so a device that was in STANDBY stays in STANDBY.
            DeviceOptionsResult.ApplyStatus oldStatus = applyStatus;
            DeviceOptionsResult.RequestErrorCode oldCode = requestErrorCode;
            applyStatus = DeviceOptionsResult.ApplyStatus.QUERYING;
            requestErrorCode = null;
            if (devCapability == null) {
                mThis.getDevCapability(this);
            }
            if (requestCount <= 0) {
                applyStatus = oldStatus;
                requestErrorCode = oldCode;
            }
        }

        public List<GsonRules.OpMode> getSupportOpmode() {
            return supportOpmode;
        }

        public List<GsonRules.WifiRadioType> getSupportRadioType() {
            return radioTypeList;
        }

        public static GsonRules.RegDomainType getDefaultRegularDomain() {
            // Reads the domain of the latest activity through mThis.
            return mThis.wizardConfig.reg_domain;
        }

        public Account getAccount() {
            // Re-reads the account from the connector on every call and caches it.
            return account = connector.getAccount();
        }

        public void setRetryAccount(Account account) {
            // Stores a copy, so later changes to the caller's Account do not affect it. null
            // clears it, which makes the next login use the stored account again.
            retryLoginAccount = (account == null) ? null : new Account(account);
        }

        public Account getRetryAccount() {
            return retryLoginAccount;
        }

        public DeviceOptionsResult.ApplyStatus getStatus() {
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
    }

    /**
     * Holds the choices made on the wizard pages together with capability data merged from all
     * devices. The apply methods read it to build each device's requests.
     */
    public static class WizardConfig {
        String selected_deviceMac;
        GsonRules.RegDomainType reg_domain = null;
        GsonRules.Country country = null;
        boolean wds_setting_enable = false;
        boolean support_wds_setting = false;

        BonjourDeviceInfo selected_device = null;
        /**
         * Stays null until setIsOutdoor is called. setBonjourDeviceList filters candidates by it.
         */
        Boolean outdoor = null;
        Boolean greenMode = true;
        int tx_power_min = 0;
        /**
         * Default range of 0 to 28. getDevCapabilityResult overwrites either end with the value
         * from any capability reply that reports it, so the last reply to arrive wins.
         */
        int tx_power_max = 28;
        Account temp_account = null;
        Boolean ignoreAccount = null;
        /**
         * Set only by ignoreAccountChanges or saveAccount. While it is null, setSysConf sends
         * nothing.
         */
        SysConfig temp_sysConfig = null;
        StaModeConfig temp_staConfig = null;
        WifiConfig temp_ssidApConfig = null;
        WifiConfig temp_ssidWdsApConfig = null;
        /**
         * The saved WDS link settings. setOpmodeConfig sends them only for radios in WDS_AP or
         * WDS_BRIDGE mode.
         */
        WdsLinkConfig temp_wdsConfig = null;
        List<GsonRules.WifiRadioType> supportRadioTypes = new ArrayList<>();
        List<GsonRules.OpMode> supportOpmode = new ArrayList<>();
        Map<GsonRules.WifiRadioType, GsonRules.OpMode> opModeMap = new HashMap<>();

        /**
         * Set by saveChannelHTAndTxPower. Until then setWifiRadioConfig ignores channelHTMap and
         * txPowerMap and sends the default HT mode and tx power.
         */
        boolean changedChannel = false;
        Map<GsonRules.WifiRadioType, Integer> txPowerMap = new HashMap<>();
        Map<GsonRules.WifiRadioType, GsonRules.ChannelHtMode> channelHTMap = new HashMap<>();

        /**
         * Filled on demand by getWizardTempConfig, one SimpleConfig per radio.
         */
        Map<GsonRules.WifiRadioType, WizardConfig2Fragment.SimpleConfig> tempConfigMap = new HashMap<>();

        /**
         * Channel lists per radio, kept separately for green mode on and off. getMinimumChannel
         * reads the map that matches the current green mode.
         */
        Map<GsonRules.WifiRadioType, ChannelListInfo> greenModeOnChannelHTMap = new HashMap<>();
        Map<GsonRules.WifiRadioType, ChannelListInfo> greenModeOffChannelHTMap = new HashMap<>();

        /**
         * Mirror supportOpmode so that getSupportOpmode can answer with a switch instead of
         * scanning the list.
         */
        private boolean hasAp = false;
        private boolean hasWDS_AP = false;
        private boolean hasWDS_STA = false;
        private boolean hasSTA = false;
        private boolean hasWDS_Bridge = false;
        private boolean hasSTA_AP = false;
        private boolean hasP2PSta_AP = false;

        WizardConfig() {
        }

        void initSupportList() {
            // New lists are assigned rather than cleared, so a list handed out earlier by
            // getSupportOpModes keeps its old contents. Channel, tx power, country and the temp
            // configs are left as they are.
            supportRadioTypes = new ArrayList<>();
            supportOpmode = new ArrayList<>();
            hasAp = false;
            hasWDS_AP = false;
            hasWDS_STA = false;
            hasSTA = false;
            hasWDS_Bridge = false;
            hasSTA_AP = false;
            hasP2PSta_AP = false;
            this.greenMode = true;
        }

        void clearData() {
            // The temp configs, temp_account, ignoreAccount, selected_deviceMac, reg_domain,
            // outdoor, opModeMap and the tx power range are not cleared here.
            supportRadioTypes = new ArrayList<>();
            supportOpmode = new ArrayList<>();
            hasAp = false;
            hasWDS_AP = false;
            hasWDS_STA = false;
            hasSTA = false;
            hasWDS_Bridge = false;
            hasSTA_AP = false;
            hasP2PSta_AP = false;
            greenMode = true;
            changedChannel = false;
            wds_setting_enable = false;
            txPowerMap.clear();
            channelHTMap.clear();
            tempConfigMap.clear();
            greenModeOnChannelHTMap.clear();
            greenModeOffChannelHTMap.clear();
            country = null;
            selected_device = null;
        }

        void setSupportRadioTypes(List<GsonRules.WifiRadioType> list) {
            // Copies the elements into the existing list, so references obtained earlier from
            // getSupportRadioTypes see the new contents.
            supportRadioTypes.clear();
            supportRadioTypes.addAll(list);
        }

        void setChannelHTMap(Map<GsonRules.WifiRadioType, ChannelListInfo> map, boolean greenMode) {
            // Replaces the contents of the matching map with the entries of map, so later changes
            // to the caller's map do not reach it.
            if (greenMode) {
                greenModeOnChannelHTMap.clear();
                greenModeOnChannelHTMap.putAll(map);
            } else {
                greenModeOffChannelHTMap.clear();
                greenModeOffChannelHTMap.putAll(map);
            }
        }

        int getMinimumChannel(GsonRules.WifiRadioType type, boolean greenmode, GsonRules.ChannelHtMode htmode) {
            // Returns the first channel in the list for the requested HT mode. It returns -1 when
            // that list is missing or empty, or when the mode is none of HT20, HT40, HT20_40 or
            // HT80. For example, ht_40 = {36, 44} gives 36.
            ChannelListInfo channelInfo = greenmode ? greenModeOnChannelHTMap.get(type) : greenModeOffChannelHTMap.get(type);
            int channel = -1;
            if (htmode == GsonRules.ChannelHtMode.HT20) {
                if (channelInfo.ht_20 != null && channelInfo.ht_20.length > 0) {
                    channel = channelInfo.ht_20[0];
                }
            } else if (htmode == GsonRules.ChannelHtMode.HT40) {
                if (channelInfo.ht_40 != null && channelInfo.ht_40.length > 0) {
                    channel = channelInfo.ht_40[0];
                }
            } else if (htmode == GsonRules.ChannelHtMode.HT20_40) {
                if (channelInfo.ht_20_40 != null && channelInfo.ht_20_40.length > 0) {
                    channel = channelInfo.ht_20_40[0];
                }
            } else if (htmode == GsonRules.ChannelHtMode.HT80) {
                if (channelInfo.ht_80 != null && channelInfo.ht_80.length > 0) {
                    channel = channelInfo.ht_80[0];
                }
            }
            return channel;
        }

        void setSupportOpmode(List<GsonRules.OpMode> opmode) {
            // Raises a flag for each known mode and copies every entry, including modes that have
            // no flag, into supportOpmode. Flags are never lowered here, which is why
            // checkRequestsDone calls initSupportList first.
            supportOpmode.clear();
            for (GsonRules.OpMode mode : opmode) {
                if (mode == GsonRules.OpMode.ACCESS_POINT) {
                    hasAp = true;
                } else if (mode == GsonRules.OpMode.WDS_AP) {
                    hasWDS_AP = true;
                } else if (mode == GsonRules.OpMode.WDS_STA) {
                    hasWDS_STA = true;
                } else if (mode == GsonRules.OpMode.STA) {
                    hasSTA = true;
                } else if (mode == GsonRules.OpMode.WDS_BRIDGE) {
                    hasWDS_Bridge = true;
                } else if (mode == GsonRules.OpMode.STA_AP) {
                    hasSTA_AP = true;
                } else if (mode == GsonRules.OpMode.P2P_STA_AP) {
                    hasP2PSta_AP = true;
                }
                supportOpmode.add(mode);
            }
        }

        boolean getSupportOpmode(GsonRules.OpMode opMode) {
            // A null mode, or any mode without a flag, reports false.
            if (opMode == null) {
                return false;
            }
            switch (opMode) {
                case ACCESS_POINT:
                    return hasAp;
                case P2P_STA_AP:
                    return hasP2PSta_AP;
                case STA_AP:
                    return hasSTA_AP;
                case WDS_BRIDGE:
                    return hasWDS_Bridge;
                case STA:
                    return hasSTA;
                case WDS_AP:
                    return hasWDS_AP;
                case WDS_STA:
                    return hasWDS_STA;
                default:
                    return false;
            }
        }
    }

    public WizardConfig getWizardConfig() {
        return wizardConfig;
    }

    public void clearWizardConfig() {
        wizardConfig.clearData();
    }

    public GsonRules.Country getCountry() {
        return wizardConfig.country;
    }

    /**
     * Static reference to the most recently created activity. The static nested wrapper class and
     * the static getBonjourDevice-based paths reach wizard state through it.
     */
    private static DeviceWizardActivity mThis = null;

    /**
     * Raised for the duration of an apply run and checked by onBackPressed.
     */
    private boolean applyLock = false;
    /**
     * Comes from the "isDefaultWizard" intent extra. It decides whether leaving the welcome page
     * can turn off the wizard prompt.
     */
    private boolean isDefaultWizard;
    /**
     * true unless setDeviceSettingType changes it. In single mode, extender models are kept as
     * candidates and then sent to the extender wizard.
     */
    private boolean isSingleSetting = true;

    // Background information.
    private WizardConfig wizardConfig = null;
    /**
     * The device reached through the phone's Wi-Fi, held back by applySettings and cleared once it
     * has been sent.
     */
    private BonjourDeviceInfo hostDevice = null;
    private RelativeLayout layout_loading;
    private ApplyEventListener applyEventListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_wizard);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        layout_loading = (RelativeLayout) findViewById(R.id.layout_loading);
        // wizardConfig is created before mThis is published, because static paths go through
        // mThis.wizardConfig.
        wizardConfig = new WizardConfig();
        mThis = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        setToolbarView(false);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.logEvent("MenuWizard", null);

        // Defaults to false when the extra is missing.
        isDefaultWizard = getIntent().getBooleanExtra("isDefaultWizard", false);

        // After recreation the fragment manager restores its own fragments, so the welcome page is
        // added only when none were restored.
        if (savedInstanceState != null) {
            int fragmentNum = getSupportFragmentManager().getFragments().size();
            if (fragmentNum > 0) {
                return;
            }
        }
        //Wizard Welcome
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, WizardWelcomeFragment.newInstance())
                .commit();
    }

    public Fragment getCurrentFragment() {
        // The last fragment the manager lists is taken as the current page. The result is null
        // when there are no fragments.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        Fragment fragment = null;
        if (!fragments.isEmpty()) {
            fragment = fragments.get(fragments.size() - 1);
        }
        return fragment;
    }

    public void setToolbarView(boolean isWhite) {

        if (isWhite) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.white));
        } else {
            getWindow().setStatusBarColor(getResources().getColor(R.color.bg_color_extender_grey));
        }
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored while an apply runs and while WizardConfig1Fragment reports
        // that it is locking.
        if (applyLock) {
            return;
        }
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        List<Fragment> fragmentList = supportFragmentManager.getFragments();
        Fragment fragment = supportFragmentManager.getFragments().get(fragmentList.size() - 1);
        if (fragment instanceof WizardConfig1Fragment) {
            WizardConfig1Fragment fragment1 = (WizardConfig1Fragment) fragment;
            if (fragment1.isLocking()) {
                return;
            }
        } else if (fragment instanceof WizardWelcomeFragment) {
            // On the welcome page of the default wizard, a checked box turns off the wizard prompt
            // with setWizardMessageAsk before the page is left.
            if (isDefaultWizard()) {
                WizardWelcomeFragment fragment2 = (WizardWelcomeFragment) fragment;
                if (fragment2.isChecked()) {
                    NVMUtils.setWizardMessageAsk(DeviceWizardActivity.this, false);
                }
            }
        }
        // Pops the previous wizard page, and finishes only from the first page.
        if (supportFragmentManager.getBackStackEntryCount() > 0) {
            supportFragmentManager.popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        // Every exit, including the ones made by the goto methods that call finish, returns
        // RESULT_OK with isWizard=true.
        Bundle bundle = new Bundle();
        bundle.putBoolean("isWizard", true);
        Intent resultIntent = new Intent();
        resultIntent.putExtras(bundle);
        setResult(RESULT_OK, resultIntent);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // The handler and the device map are static and outlive this activity, so pending
        // callbacks are dropped and all device requests are cancelled here.
        updateHandler.removeCallbacksAndMessages(null);
        stopDeviceRequests();
        super.onDestroy();
    }

    public void showLoading(boolean isLoading) {
        layout_loading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    public void gotoNextFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
        // Running the pending transaction at once makes the new page current straight away, so a
        // following findFragmentById in refreshLoading already sees it.
        fragmentManager.executePendingTransactions();
    }

    public boolean isDefaultWizard() {
        return isDefaultWizard;
    }

    public boolean isSingleSetting() {
        return isSingleSetting;
    }

    public void setDeviceSettingType(boolean isSingle) {
        isSingleSetting = isSingle;
    }

    public boolean isOpmodeSupport(GsonRules.OpMode mode) {
        return this.wizardConfig.getSupportOpmode(mode);
    }

    public void resetData() {
        if (mThis == null) {
            return;
        }
        // Clears the chosen modes and the selection. Other WizardConfig data is kept.
        mThis.wizardConfig.opModeMap = new HashMap<>();
        wizardConfig.selected_deviceMac = null;
        wizardConfig.selected_device = null;
    }

    public Map<GsonRules.WifiRadioType, GsonRules.OpMode> getOpMode() {
        if (mThis == null) {
            return null;
        }
        return mThis.wizardConfig.opModeMap;
    }

    public GsonRules.RegDomainType getRegDomain() {
        if (mThis == null) {
            return null;
        }
        return mThis.wizardConfig.reg_domain;
    }

    public boolean getSupportWdsSetting() {
        return wizardConfig.support_wds_setting;
    }

    public void resetOpMode(GsonRules.WifiRadioType radioType) {
        wizardConfig.opModeMap.remove(radioType);
    }

    public List<GsonRules.WifiRadioType> getSupportRadioTypes() {
        if (mThis == null) {
            return null;
        }
        return mThis.wizardConfig.supportRadioTypes;
    }

    public void setSupportRadioTypes(List<GsonRules.WifiRadioType> list) {
        if (mThis == null) {
            return;
        }
        wizardConfig.setSupportRadioTypes(list);
    }

    public void setChannelHTMap(Map<GsonRules.WifiRadioType, ChannelListInfo> map, boolean greenMode) {
        wizardConfig.setChannelHTMap(map, greenMode);
    }

    public WizardConfig2Fragment.SimpleConfig getWizardTempConfig(GsonRules.WifiRadioType type) {
        if (mThis == null) {
            return new WizardConfig2Fragment.SimpleConfig();
        }
        // Creates an empty SimpleConfig for the radio on first use and returns that same instance
        // afterwards, so edits made to it persist.
        if (wizardConfig.tempConfigMap.get(type) == null) {
            wizardConfig.tempConfigMap.put(type, new WizardConfig2Fragment.SimpleConfig());
        }
        return wizardConfig.tempConfigMap.get(type);
    }

    public BonjourDeviceInfo.SupportRadio getSupportRadioForEnableBands(List<GsonRules.WifiRadioType> list) {
        // Maps enabled radios to a support value. For example, [24G, 5G] gives support_2_4_and_5g,
        // [5G, 5G2] gives support_5g because of the has5G branch, and [24G, 5G2] gives
        // support_2_4g.
        if (list == null) {
            return BonjourDeviceInfo.SupportRadio.none;
        }
        boolean has24G = list.contains(GsonRules.WifiRadioType.RADIO_24G);
        boolean has5G = list.contains(GsonRules.WifiRadioType.RADIO_5G);
        boolean has5G2 = list.contains(GsonRules.WifiRadioType.RADIO_5G2);
        if (has24G && has5G && has5G2) {
            return BonjourDeviceInfo.SupportRadio.support_2_4_and_5g1_and_5g2;
        } else if (has24G && has5G) {
            return BonjourDeviceInfo.SupportRadio.support_2_4_and_5g;
        } else if (has5G) {
            return BonjourDeviceInfo.SupportRadio.support_5g;
        } else if (has24G) {
            return BonjourDeviceInfo.SupportRadio.support_2_4g;
        } else {
            return BonjourDeviceInfo.SupportRadio.none;
        }

    }

    public void setSupportOpModes(List<GsonRules.OpMode> list) {
        wizardConfig.setSupportOpmode(list);
    }

    public List<GsonRules.OpMode> getSupportOpModes() {
        return wizardConfig.supportOpmode;
    }

    /**
     * Page order is 2.4G, then 5G, then 5G2 only when SUPPORT_5G_2 is on.
     */
    public GsonRules.WifiRadioType getNextRadioOfConfigPage(GsonRules.WifiRadioType curRadio) {
        if (wizardConfig.supportRadioTypes == null) {
            return null;
        }
        boolean has24G = false;
        boolean has5G = false;
        boolean has5G2 = false;
        for (GsonRules.WifiRadioType type : wizardConfig.supportRadioTypes) {
            if (type == GsonRules.WifiRadioType.RADIO_24G) {
                has24G = true;
            } else if (type == GsonRules.WifiRadioType.RADIO_5G) {
                has5G = true;
            } else if (type == GsonRules.WifiRadioType.RADIO_5G2) {
                has5G2 = true;
            }
        }
        // A null radio asks for the first radio page: 24G if present, otherwise 5G.
        if (curRadio == null) {
            if (has24G) {
                return GsonRules.WifiRadioType.RADIO_24G;
            }
            if (has5G) {
                return GsonRules.WifiRadioType.RADIO_5G;
            }
            if (SUPPORT_5G_2 && has5G2) {
                return GsonRules.WifiRadioType.RADIO_5G2;
            }
            return null;
        } else if (curRadio == GsonRules.WifiRadioType.RADIO_24G) {
            // From 24G the next page is 5G, and only when the radios include it.
            return has5G ? GsonRules.WifiRadioType.RADIO_5G : null;
        } else if (curRadio == GsonRules.WifiRadioType.RADIO_5G) {
            // From 5G the next page is 5G2 whenever SUPPORT_5G_2 is on, whether or not 5G2 is
            // among the radios.
            if (SUPPORT_5G_2) {
                return GsonRules.WifiRadioType.RADIO_5G2;
            }
            return null;
        } else if (curRadio == GsonRules.WifiRadioType.RADIO_5G2) {
            return null;
        } else {
            return null;
        }
    }

    public String getCurrentPage(GsonRules.WifiRadioType curRadio) {
        // One page comes before the radio pages, so total is the radio count plus one. For
        // example, with radios [24G, 5G], null gives "1 of 3", 24G "2 of 3" and 5G "3 of 3". A
        // 5G-only list shows 5G as "2 of 2".
        int total = wizardConfig.supportRadioTypes.size() + 1;
        if (curRadio == null || wizardConfig.supportRadioTypes == null) {
            return "1 of " + total;
        }
        int indexNum = 2;
        boolean has24G = false;
        boolean has5G = false;
        boolean has5G2 = false;
        for (GsonRules.WifiRadioType type : wizardConfig.supportRadioTypes) {
            if (type == GsonRules.WifiRadioType.RADIO_24G) {
                has24G = true;
            } else if (type == GsonRules.WifiRadioType.RADIO_5G) {
                has5G = true;
            } else if (type == GsonRules.WifiRadioType.RADIO_5G2) {
                has5G2 = true;
            }
        }
        if (has24G && has5G) {
            if (curRadio == GsonRules.WifiRadioType.RADIO_5G) {
                indexNum = 3;
            }
        }
        if (has24G && has5G && has5G2) {
            if (curRadio == GsonRules.WifiRadioType.RADIO_5G2) {
                indexNum = 4;
            }
        }
        return indexNum + " of " + total;
    }

    public void setIsOutdoor(boolean isOutdoor) {
        if (mThis == null) {
            return;
        }
        mThis.wizardConfig.outdoor = isOutdoor;
    }

    public void setGreenMode(boolean mode) {
        if (mThis == null) {
            return;
        }
        mThis.wizardConfig.greenMode = mode;
    }

    public boolean getGreenMode() {
        if (mThis == null) {
            return true;
        }
        return mThis.wizardConfig.greenMode;
    }

    public boolean checkEditableCountry(GsonRules.RegDomainType domain) {
        // Accepts every domain, so setWifiRadioConfig always sends the wizard's country tag.
        return true;
    }


    public void setRegDomain(GsonRules.RegDomainType domain) {
        // A null domain is ignored and the previous domain is kept.
        if (mThis == null || domain == null) {
            return;
        }
        mThis.wizardConfig.reg_domain = domain;
    }

    private void setHostInfo(BonjourDeviceInfo info) {
        wizardConfig.selected_device = info;
    }

    public void setMacAddress(String deviceMac) {
        wizardConfig.selected_deviceMac = deviceMac;
    }

    public String getSelectedMacAddress() {
        return wizardConfig.selected_deviceMac;
    }

    public void setOpMode(GsonRules.WifiRadioType radioType, GsonRules.OpMode mode) {
        if (mThis == null) {
            return;
        }
        mThis.wizardConfig.opModeMap.put(radioType, mode);
    }

    public void saveWdsEnable(boolean on) {
        if (mThis == null) {
            return;
        }
        mThis.wizardConfig.wds_setting_enable = on;
    }

    public boolean getWdsEnable() {
        return mThis.wizardConfig.wds_setting_enable;
    }

    public void ignoreAccountChanges() {
        // Leaves the device account as it is. With temp_account null, setAccount sends nothing,
        // but setSysConf still sends a SysConfig with pw_ignore set.
        wizardConfig.temp_account = null;
        wizardConfig.ignoreAccount = true;
        SysConfig sysConfig = new SysConfig();
        sysConfig.pw_ignore = true;
        sysConfig.pw_changed = false;
        wizardConfig.temp_sysConfig = sysConfig;
    }

    public void saveAccount(Account temp_account) {
        // Stores a copy of the account and a SysConfig marked pw_changed. At apply time setAccount
        // sends the account first, and the other writes follow its reply.
        wizardConfig.temp_account = new Account(temp_account);
        wizardConfig.ignoreAccount = false;
        SysConfig sysConfig = new SysConfig();
        sysConfig.pw_changed = true;
        sysConfig.pw_ignore = false;
        wizardConfig.temp_sysConfig = sysConfig;
    }

    public void saveCountry(GsonRules.Country country) {
        wizardConfig.country = country;
    }

    public void saveConfiguration(WifiConfig wifiConfig, WifiConfig ssidWdsWifiConfig, StaModeConfig staConfig, WdsLinkConfig wdsConfig) {
        // A null argument keeps the earlier value, so each page can save only its own part of the
        // configuration.
        if (wifiConfig != null) {
            wizardConfig.temp_ssidApConfig = wifiConfig;
        }
        if (ssidWdsWifiConfig != null) {
            wizardConfig.temp_ssidWdsApConfig = ssidWdsWifiConfig;
        }
        if (staConfig != null) {
            wizardConfig.temp_staConfig = staConfig;
        }
        if (wdsConfig != null) {
            wizardConfig.temp_wdsConfig = wdsConfig;
        }
    }

    public void saveChannelHTAndTxPower(boolean cb_greenmode, Map<GsonRules.WifiRadioType, GsonRules.ChannelHtMode> channelHTMap, Map<GsonRules.WifiRadioType, Integer> txPowerMap) {
        // Marks the channel settings as chosen by the user. The maps are stored by reference, not
        // copied, and null maps keep the earlier ones.
        wizardConfig.changedChannel = true;
        wizardConfig.greenMode = cb_greenmode;
        if (channelHTMap != null) {
            wizardConfig.channelHTMap = channelHTMap;
        }
        if (txPowerMap != null) {
            wizardConfig.txPowerMap = txPowerMap;
        }
    }

    public void gotoReloadingPage() {
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), ReloadingActivity.class);
        intent.putExtra("isWizard", true);
        intent.putExtra("isNewActivity", false);
        startActivity(intent);
        finish();
    }

    public void gotoGroupSetPage() {
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), DeviceConnection_groupset_Activity.class);
        startActivity(intent);
        finish();
    }

    public void gotoExtenderWizardPage(BonjourDeviceInfo info) {
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), DeviceExtenderWizardActivity.class);
        Bundle bundle = new Bundle();
        // Does nothing unless info carries a support_radio with a non-negative tag. Otherwise it
        // passes radio support, MAC and domain to the extender wizard and finishes this one.
        if (info == null || info.support_radio == null || info.support_radio.getTag() < 0) {
            return;
        }
        bundle.putInt("support_radio", info.support_radio.getTag());
        bundle.putString("deviceMac", info.macAddress);
        bundle.putString("regDomain", info.reg_domain);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    public void gotoWifiSiteSurveyPage(GsonRules.WifiRadioType radioType) {
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), DeviceDashboard_Wireless_APConnection_Activity.class);
        intent.putExtra("mode", GsonRules.APConnectionMode.WIZARD_MODE.getTag());
        intent.putExtra("radioType", radioType.getTag());
        intent.putExtra("macAddress", getSelectedMacAddress());
        intent.putExtra("isP2p", getSupportWdsSetting());
        // The result comes back through onActivityResult under RESULT_CODE_WIFI_SITESURVEY.
        startActivityForResult(intent, RESULT_CODE_WIFI_SITESURVEY);
    }

    public void gotoWirelessSetting() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        startActivity(intent);
    }

    /**
     * Query login account of the specified device.
     */
    public Account getDBLoginAccount(String macAddress) {
        if (mThis == null) {
            return null;
        }
        BonjourDeviceInfo deviceInfo = BonjourWatcher.BonjourDBHelper.getInstance(mThis).queryDeviceInfo(macAddress);
        // The stored account for the MAC is used only when its name is non-empty. Otherwise the
        // default account from NVMUtils is used.
        if ((deviceInfo != null) && (deviceInfo.account != null) && (!deviceInfo.account.isEmpty())) {
            return new Account(deviceInfo.account, deviceInfo.password);
        }
        return NVMUtils.getDefaultAccount(mThis);
    }

    // Login.

    private boolean login(final DeviceConfigOptions options) {
        Account LoginAccount;
        // Credentials the user typed take precedence over the stored or default account, and a
        // copy of them is used.
        if (options.retryLoginAccount == null) {
            LoginAccount = getDBLoginAccount(options.macAddress.toUpperCase());
        } else {
            LoginAccount = new Account(options.retryLoginAccount);
        }
        // Connects to the device's IP on NVMUtils.getHostPort() rather than the wrapper's port
        // field. Either callback lowers requestCount and hands the result to loginResult.
        options.connector.login(options.ipAddress, NVMUtils.getHostPort(), LoginAccount.username, LoginAccount.password, updateHandler, new HttpResultHandler<LoginInfo>() {
            @Override
            public void onResult(LoginInfo response) {
                --options.requestCount;
                loginResult(options, response, null);
            }

            @Override
            public void onError(Exception e) {
                --options.requestCount;
                // Any failure counts as LOGIN_FAIL. It becomes LOGIN_ACCOUNT_FAIL only for an
                // ApiException whose cause is a GsonRes carrying the wrong-username-or-password
                // code.
                DeviceOptionsResult.RequestErrorCode error = DeviceOptionsResult.RequestErrorCode.LOGIN_FAIL;
                if (e instanceof ApiException) {
                    ApiException apiException = (ApiException) e;
                    if (apiException.errorCause instanceof GsonRes) {
                        GsonRes res = (GsonRes) apiException.errorCause;
                        if (res.error_code == DeviceConnectionActivity.ERROR_CODE_WRONG_USERNAME_OR_PASSWORD) {
                            error = DeviceOptionsResult.RequestErrorCode.LOGIN_ACCOUNT_FAIL;
                        }
                    }
                }
                loginResult(options, null, error);
            }
        });
        // The status and count are raised here, so refreshLoading and checkRequestsDone treat this
        // login as pending until one of its callbacks lowers the count.
        options.applyStatus = DeviceOptionsResult.ApplyStatus.QUERYING;
        ++options.requestCount;
        refreshLoading();
        return true;
    }

    private void loginResult(final DeviceConfigOptions options, LoginInfo response, DeviceOptionsResult.RequestErrorCode error) {
        // A login counts as successful only when the response carries a token.
        if ((response != null) && (response.token != null)) {
            // Typed credentials that worked are saved for this MAC, adding the device row first if
            // the database lacks it, and are then cleared so later logins use the stored account.
            if (options.retryLoginAccount != null) {
                BonjourWatcher.BonjourDBHelper dbHelper = BonjourWatcher.BonjourDBHelper.getInstance(this);
                String macAddress = options.macAddress.toUpperCase();
                if (!dbHelper.hasData(macAddress)) {
                    dbHelper.addData(getBonjourDevice(macAddress));
                }
                dbHelper.updateLoginAccount(macAddress, options.retryLoginAccount.username, options.retryLoginAccount.password);
                options.retryLoginAccount = null;
            }
            // In single mode an extender model leaves this wizard for the extender wizard. Every
            // other device goes on to read its capabilities.
            if (isSingleSetting && NVMUtils.showExtenderMode(options.deviceModel)) {
                gotoExtenderWizardPage(getBonjourDevice(options.macAddress));
                return;
            } else {
                requestInfos(options, true);
            }
        } else {
            // A failed login goes to showError, which marks the device DATA_BROKEN and records the
            // error code for refreshLoading to see.
            showError(options, error);
        }
        refreshLoading();
    }

    private void getDevCapability(final DeviceConfigOptions options) {
        options.connector.getDevCapability(updateHandler, new HttpResultHandler<DevCapability>() {
            @Override
            public void onResult(DevCapability response) {
                --options.requestCount;
                getDevCapabilityResult(options, response);
                // On success, getDevCapabilityResult has already called checkRequestsDone, which
                // moves QUERYING to STANDBY, so this second call only refreshes the loading state.
                // On error the DEVCAP_FAIL code marks the device DATA_BROKEN.
                checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.NO_ERROR);
            }

            @Override
            public void onError(Exception e) {
                --options.requestCount;
                getDevCapabilityResult(options, null);
                checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.DEVCAP_FAIL);
            }
        });
        ++options.requestCount;
        refreshLoading();
    }

    private void getDevCapabilityResult(final DeviceConfigOptions options, DevCapability info) {
        if (info == null) {
            // A null radioTypeList marks the failed read, and checkRequestsDone leaves this device
            // out of the wizard lists.
            options.radioTypeList = null;
            Log.e(TAG, "get dev capability failed (" + options.macAddress + ")!");
            return;
        } else {
            // A Boolean field the device omits counts as false.
            options.supportEnjet = ((info.support_enjet != null) && (info.support_enjet));
            options.support_wds_setting = ((info.support_wds_setting != null) && (info.support_wds_setting));
            // Repeater support is set when either the repeater module flag or the repeater SSID
            // setting flag is true.
            options.support_repeater = ((info.support_repeater_module != null && info.support_repeater_module) || (info.support_rp_ssid_setting != null && info.support_rp_ssid_setting));
            options.supportOpmode = new ArrayList<>();
            options.radioTypeList = new ArrayList<>();
            // These wizard-wide values are overwritten by each device's reply, so with several
            // devices the last reply wins.
            if (info.tx_power_max != null) wizardConfig.tx_power_max = info.tx_power_max;
            if (info.tx_power_min != null) wizardConfig.tx_power_min = info.tx_power_min;
            wizardConfig.support_wds_setting = options.support_wds_setting;

            if (info.support_opmode != null) {
                for (String tag : info.support_opmode) {
                    // How a mode tag maps to a mode depends on the device's WDS setting support.
                    GsonRules.OpMode opMode = NVMUtils.getModeEnumFromTag(options.support_wds_setting, tag, false);
                    options.supportOpmode.add(opMode);
                }
            }

            if (info.support_radio != null) {
                for (String tag : info.support_radio) {
                    GsonRules.WifiRadioType radioType = (GsonRules.WifiRadioType) AttributeValidator.RestEnum.fromTag(GsonRules.WifiRadioType.class, tag);
                    options.radioTypeList.add(radioType);
                    // Defaults are added only for radios not yet present, so values chosen earlier
                    // for a radio are kept.
                    if (wizardConfig.txPowerMap.get(radioType) == null) {
                        wizardConfig.txPowerMap.put(radioType, default_txPower);
                    }
                    if (wizardConfig.channelHTMap.get(radioType) == null) {
                        wizardConfig.channelHTMap.put(radioType, default_channelHtMode);
                    }
                }
            }
            options.devCapability = info;
        }
        checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.NO_ERROR);
    }

    private void requestInfos(final DeviceConfigOptions options, boolean isAfterLogin) {
        // Only the capability read follows a login, and isAfterLogin false sends nothing.
        if (isAfterLogin) {
            getDevCapability(options);
        }
    }

    private void refreshLoading() {
        // Nothing happens while any device still has reads or writes pending.
        if (isAllRequestsDone()) {
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
            if (currentFragment instanceof WizardConnectionFragment) {
                showLoading(false);
                int finishedDeviceNum = 0;
                for (Map.Entry<BonjourDeviceInfo, DeviceConfigOptions> entry : BonjourDeviceMap.entrySet()) {
                    DeviceOptionsResult.RequestErrorCode errorCode = entry.getValue().getRequestErrorCode();
                    DeviceOptionsResult.ApplyStatus applyStatus = entry.getValue().getStatus();
                    // Counts devices that ended with a request error or never got past
                    // MISSING_DATA.
                    if (errorCode != null || applyStatus == DeviceOptionsResult.ApplyStatus.MISSING_DATA) {
                        finishedDeviceNum += 1;
                    }
                }
                // When every device is in that state, which includes an empty map, the login
                // dialog is shown for the selected device. Otherwise at least one device read its
                // data and the login page opens. For example, with two devices where one is
                // STANDBY, the count is 1 of 2, so WizardLoginFragment opens.
                if (finishedDeviceNum == BonjourDeviceMap.size()) {
                    DeviceConfigOptions options = getDeviceConfigOptions(wizardConfig.selected_device);
                    if (options != null) {
                        ((WizardConnectionFragment) currentFragment).showAskLoginDialog(options.getAccount(), options.deviceName);
                    }
                } else {
                    WizardLoginFragment loginFragment = WizardLoginFragment.newInstance();
                    gotoNextFragment(loginFragment);
                }
            } else if (currentFragment instanceof WizardGroupResultFragment) {
                // On the group result page, the list is refreshed with the devices' current
                // status.
                showLoading(false);
                WizardGroupResultFragment resultFragment = (WizardGroupResultFragment) currentFragment;
                resultFragment.setAdapterData();
            }

        }
    }

    private boolean isAllRequestsDone() {
        // Returns true for an empty map.
        synchronized (BonjourDeviceMap) {
            for (BonjourDeviceInfo device : BonjourDeviceMap.keySet()) {
                DeviceConfigOptions options = BonjourDeviceMap.get(device);
                if (!options.isAllRequestsDone()) {
                    return false;
                }
                if (!options.isPostOpsDone()) {
                    return false;
                }
            }
            return true;
        }
    }

    private void showError(DeviceConfigOptions options, DeviceOptionsResult.RequestErrorCode errorCode) {
        // APPLY_FAIL marks the device ERROR and reports its applyError to the listener straight
        // away. Any other code marks it DATA_BROKEN and keeps the code for getRequestErrorCode.
        if (errorCode == DeviceOptionsResult.RequestErrorCode.APPLY_FAIL) {
            options.applyStatus = DeviceOptionsResult.ApplyStatus.ERROR;
            if (applyEventListener != null) {
                applyEventListener.onApplyDone(options.macAddress, options.applyError);
            }
        } else {
            options.applyStatus = DeviceOptionsResult.ApplyStatus.DATA_BROKEN;
            options.requestErrorCode = errorCode;
        }
    }

    private void showApplyResult(boolean isOK) {
        showLoading(false);

        // The dialog's button switches apply mode off on the selected device's connector, or on
        // the default connector when no MAC is selected. Success goes to the reloading page, and
        // failure releases applyLock and cancels that connector's requests.
        NVMUtils.showAppliedAlert(this, getString(isOK ? R.string.Success : R.string.Failure), getString(isOK ? R.string.AppliedMessage : R.string.AppliedFailureMessage), false, (view, which) -> {
            HttpConnector connector;
            if (getSelectedMacAddress() == null) {
                connector = HttpConnector.getInstance();
            } else {
                connector = HttpConnector.getInstance(getSelectedMacAddress());
            }
            connector.setApplyMode(false);
            if (isOK) {
                gotoReloadingPage();
            } else {
                applyLock = false;
                connector.cancelAllRequests();
            }
        });
    }

    public void showFwVersionAlertDialog(String modelName, String link) {
        // OK only dismisses the dialog. The guide button opens link with ACTION_VIEW and then
        // dismisses.
        NVMUtils.showDialog(this, getString(R.string.AlertHintTitle), String.format(getString(R.string.ModelFwCheckMessage), modelName), R.string.OK, R.string.Quick_Install_Guide, R.color.colorPrimaryCyan, R.color.colorPrimaryCyan, false, (view, which) -> {
            view.dismiss();

        }, (view, which) -> {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            startActivity(i);
            view.dismiss();
        });
    }

    /**
     * Drives each device's state machine. A null errorCode first pulls negative counters back to
     * zero. Any code other than NO_ERROR is recorded through showError before the counters are
     * checked. Once both counters reach zero, QUERYING becomes STANDBY and the wizard-wide option
     * lists are rebuilt. APPLYING becomes APPLYING_LAST and the final apply is sent. APPLYING_LAST
     * becomes DONE, and success is shown once no device is left to apply. ERROR shows the failure
     * dialog.
     */
    private boolean checkRequestsDone(final DeviceConfigOptions options, DeviceOptionsResult.RequestErrorCode errorCode) {
        if (errorCode == null) {
            // Clamping matters because stopRequests zeroes the counters while callbacks can still
            // lower them. Without it, isAllRequestsDone would accept negative counts that later
            // increments could not balance.
            if (options.applyCount < 0) {
                options.applyCount = 0;
            }
            if (options.requestCount < 0) {
                options.requestCount = 0;
            }
        } else if (errorCode != DeviceOptionsResult.RequestErrorCode.NO_ERROR) {
            showError(options, errorCode);
        }

        // While any read or write is pending, nothing moves on, so the last callback to arrive for
        // a device is the one that drives its transition.
        if (!options.isAllRequestsDone()) {
            return false;
        }

        if (!options.isPostOpsDone()) {
            return false;
        }

        // A null error code only checks whether the device is idle.
        if (errorCode != null) {
            if (options.applyStatus == DeviceOptionsResult.ApplyStatus.QUERYING) {
                options.applyStatus = DeviceOptionsResult.ApplyStatus.STANDBY;
                List<GsonRules.OpMode> modeList = new ArrayList<>();
                List<GsonRules.WifiRadioType> radioList = new ArrayList<>();
                // The lists are rebuilt from all candidates each time one device reaches STANDBY,
                // intersecting modes and uniting radios. For example, A with modes {AP, STA} and
                // radios {24G}, and B with {AP} and {24G, 5G}, give modes {AP} and radios {24G,
                // 5G}. A device reporting no modes leaves modeList empty, so the next device's
                // modes are copied rather than intersected.
                wizardConfig.initSupportList();
                for (BonjourDeviceInfo device : getBonjourDeviceList()) {
                    DeviceConfigOptions config = getDeviceConfigOptions(device);
                    // A device whose capability read failed has no radio list and is left out.
                    if (config != null && config.getSupportRadioType() != null) {
                        // opmode
                        if (modeList.isEmpty()) {
                            // A copy, so the removals below leave that device's supportOpmode as
                            // it is.
                            modeList = new ArrayList<>(config.getSupportOpmode());
                        } else {
                            // Only modes listed in WIZARD_SUPPORT_OPMODES can be removed. Any
                            // other mode taken from the first device stays in the list.
                            for (GsonRules.OpMode mode : options.WIZARD_SUPPORT_OPMODES) {
                                if (modeList.contains(mode)) {
                                    if (!config.getSupportOpmode().contains(mode)) {
                                        modeList.remove(mode);
                                    }
                                }
                            }
                        }
                        // radioType
                        if (radioList.isEmpty()) {
                            // Copied in the same way as for modes, so later additions stay out of
                            // this device's radioTypeList.
                            radioList = new ArrayList<>(config.getSupportRadioType());
                        } else {
                            List<GsonRules.WifiRadioType> list = config.getSupportRadioType();
                            for (GsonRules.WifiRadioType radioType : list) {
                                if (!radioList.contains(radioType)) {
                                    radioList.add(radioType);
                                }
                            }
                        }
                    }
                }
                setSupportOpModes(modeList);
                setSupportRadioTypes(radioList);
            } else if (options.applyStatus == DeviceOptionsResult.ApplyStatus.APPLYING) {
                // All pre-apply writes have answered without an error, so the final apply call is
                // sent and its reply comes back here as APPLYING_LAST.
                options.applyStatus = DeviceOptionsResult.ApplyStatus.APPLYING_LAST;
                applyLastSettings(options);
            } else if (options.applyStatus == DeviceOptionsResult.ApplyStatus.APPLYING_LAST) {
                options.applyStatus = DeviceOptionsResult.ApplyStatus.DONE;
                if (applyEventListener != null) {
                    applyEventListener.onApplyDone(options.macAddress, options.applyError);
                }
                // applyHostDeviceLast returns true while other devices are still sending or when
                // it has just sent the held-back host. Success is shown only when it returns
                // false.
                if (!applyHostDeviceLast()) {
                    showApplyResult(true);
                }

            } else if (options.applyStatus == DeviceOptionsResult.ApplyStatus.ERROR) {
                // The failure dialog appears only once the failed device's counters are zero,
                // after all of its other writes have answered.
                showApplyResult(false);
            }
            refreshLoading();
        }
        // true means the device had no calls pending, whatever transition did or did not happen.
        return true;
    }

    /**
     * True while the apply run goes on: another device is still sending, or the host device that
     * applySettings held back has just been sent, now that all others are done.
     */
    private boolean applyHostDeviceLast() {
        for (BonjourDeviceInfo device : getBonjourDeviceList()) {
            DeviceConfigOptions options = getDeviceConfigOptions(device);
            // A device still waiting for its final apply, or still sending its pre-apply writes,
            // means the run goes on.
            if (options.applyStatus == DeviceOptionsResult.ApplyStatus.APPLYING_LAST
                    || (options.applyStatus == DeviceOptionsResult.ApplyStatus.APPLYING && !options.isPostOpsDone())) {
                return true;
            }
        }
        DeviceConfigOptions host = getDeviceConfigOptions(hostDevice);
        // Without a held-back host, or when the host did not reach APPLYING, there is nothing left
        // to send.
        if (host == null || host.applyStatus != DeviceOptionsResult.ApplyStatus.APPLYING) {
            return false;
        }
        // hostDevice is cleared before sending, so a later completion does not send the host a
        // second time.
        hostDevice = null;
        return applySettings(host);
    }

    private void getRadioInfo(final DeviceConfigOptions options, final GsonRules.WifiRadioType type) {
        Log.d(TAG, "try get radio " + type.getTag() + " info...");
        options.connector.getRadioInfo(type, updateHandler, new HttpResultHandler<WifiRadioConfig>() {
            @Override
            public void onResult(WifiRadioConfig response) {
                --options.requestCount;
                getRadioTypeInfoResult(options, type, response);
                checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.NO_ERROR);
            }

            @Override
            public void onError(Exception e) {
                --options.requestCount;
                getRadioTypeInfoResult(options, type, null);
                checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.RADIOINFO_FAIL);
            }
        });
        ++options.requestCount;
        refreshLoading();
    }

    private void getRadioTypeInfoResult(DeviceConfigOptions options, GsonRules.WifiRadioType type, WifiRadioConfig config) {
        if (config == null) {
            return;
        }
        if (config.enjet_enable != null) {
            options.enjetOn.put(type, config.enjet_enable);
        }
        GsonRules.ChannelHtMode channelHtMode = (GsonRules.ChannelHtMode) AttributeValidator.RestEnum.fromTag(GsonRules.ChannelHtMode.class, config.ht_mode);
        options.channelHTMap.put(type, channelHtMode);
    }

    // Apply 1st.

    private boolean setAccount(final DeviceConfigOptions options) {
        final Account newAccount = wizardConfig.temp_account;
        // Without a saved account, nothing is sent and the caller starts the other writes itself.
        if (newAccount == null) {
            return false;
        }
        options.connector.changeAccount(newAccount, updateHandler, new HttpResultHandler<SimpleRes>() {
            @Override
            public void onResult(SimpleRes response) {
                --options.applyCount;
                // On success the new credentials are saved for this MAC so later logins use them,
                // the cached account is dropped, and only then are the other writes started. This
                // keeps the account change ahead of every other write.
                if (response.isOk()) {
                    BonjourWatcher.BonjourDBHelper dbHelper = BonjourWatcher.BonjourDBHelper.getInstance(getApplicationContext());
                    Log.d(TAG, "save login account for " + options.macAddress);
                    if (!dbHelper.hasData(options.macAddress.toUpperCase())) {
                        dbHelper.addData(getBonjourDevice(options.macAddress));
                    }
                    dbHelper.updateLoginAccount(options.macAddress, newAccount.username, newAccount.password);
                    options.account = null;
                    applySettings2(options);
                    // This runs after applySettings2 has raised applyCount, so the device does not
                    // look idle between the account reply and its next writes. If nothing else was
                    // sent, the device moves straight to the final apply.
                    checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.NO_ERROR);
                } else {
                    // A rejected account change sends no further writes, and the device ends in
                    // ERROR.
                    options.applyError = ApplyErrorCode.ACCOUNT_FAILED;
                    checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.APPLY_FAIL);
                }
            }

            @Override
            public void onError(Exception e) {
                --options.applyCount;
                options.applyError = ApplyErrorCode.ACCOUNT_FAILED;
                checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.APPLY_FAIL);
            }
        });
        ++options.applyCount;
        refreshLoading();
        return true;
    }

    private void applySettingsAfterAccount(DeviceConfigOptions options) {
        --options.applyCount;
        applySettings2(options);
        checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.NO_ERROR);
    }

    private boolean setWifiRadioConfig(final DeviceConfigOptions options) {
        Map<GsonRules.WifiRadioType, GsonRules.OpMode> map = getOpMode();
        List<GsonRules.WifiRadioType> radioTypes = new ArrayList<>();
        if (options.has5g2) {
            radioTypes.add(GsonRules.WifiRadioType.RADIO_5G2);
        }
        // Builds the send order: 5G2 first when has5g2, then each AP radio from opModeMap, then
        // one non-AP radio. Radios the device does not report are skipped. If two radios are
        // non-AP, only the one seen later in HashMap order is sent.
        GsonRules.WifiRadioType lastNonApType = null;
        Iterator<Map.Entry<GsonRules.WifiRadioType, GsonRules.OpMode>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<GsonRules.WifiRadioType, GsonRules.OpMode> entry = iterator.next();
            GsonRules.WifiRadioType type = entry.getKey();
            if (!options.radioTypeList.contains(type)) {
                continue;
            }
            GsonRules.OpMode mode = entry.getValue();
            if (mode != GsonRules.OpMode.ACCESS_POINT) {
                lastNonApType = type;
            } else {
                radioTypes.add(type);
            }
        }
        // The non-AP radio is configured last.
        if (lastNonApType != null) {
            radioTypes.add(lastNonApType);
        }
        boolean hasTask = false;
        for (GsonRules.WifiRadioType type : radioTypes) {
            // 5G2 is always configured as an access point, whatever opModeMap holds for it.
            GsonRules.OpMode mode = (type == GsonRules.WifiRadioType.RADIO_5G2) ? GsonRules.OpMode.ACCESS_POINT : map.get(type);

            WifiRadioConfig config = new WifiRadioConfig();
            config.enable = true;
            config.green_mode = getGreenMode();
            config.opmode = (mode == null) ? null : mode.getTag();
            config.country = (checkEditableCountry(wizardConfig.reg_domain)) ? wizardConfig.country.getTag() : null;
            if (options.supportEnjet) {
                // Enjet is switched off on every radio of a device that supports it.
                config.enjet_enable = false;
            }
            // Channel and HT mode are sent only for WDS_AP, ACCESS_POINT and WDS_BRIDGE. Station
            // modes leave both unset.
            boolean supportChannelHT = ((mode == GsonRules.OpMode.WDS_AP) || (mode == GsonRules.OpMode.ACCESS_POINT) || (mode == GsonRules.OpMode.WDS_BRIDGE)) ? true : false;
            boolean changedChannel = wizardConfig.changedChannel;
            if (supportChannelHT) {
                GsonRules.ChannelHtMode channelHtMode = changedChannel ? wizardConfig.channelHTMap.get(type) : default_channelHtMode;
                config.ht_mode = channelHtMode.getTag();
                if (mode == GsonRules.OpMode.WDS_AP || mode == GsonRules.OpMode.WDS_BRIDGE) {
                    // WDS AP and bridge radios get the first channel of the list for this radio,
                    // green mode and HT mode, which is -1 when that list is empty. A plain AP
                    // sends channel 0.
                    config.channel = wizardConfig.getMinimumChannel(type, getGreenMode(), channelHtMode);
                } else {
                    config.channel = 0;
                }
            }

            config.tx_power = (changedChannel) ? wizardConfig.txPowerMap.get(type) : default_txPower;

            // With WDS setting both supported and enabled, AP is sent as WDS_AP and STA as
            // WDS_STA. The decision about channel and HT mode above was made from the unconverted
            // mode.
            if (wizardConfig.support_wds_setting && wizardConfig.wds_setting_enable) {
                if (mode == GsonRules.OpMode.ACCESS_POINT) {
                    config.opmode = GsonRules.OpMode.WDS_AP.getTag();
                } else if (mode == GsonRules.OpMode.STA) {
                    config.opmode = GsonRules.OpMode.WDS_STA.getTag();
                }
            }

            // Each radio gets its own call and its own applyCount increment. A rejected or failed
            // write marks RADIOCONFIG_FAILED.
            options.connector.setRadioConfig(type, config, updateHandler, new HttpResultHandler<SimpleRes>() {
                @Override
                public void onResult(SimpleRes response) {
                    --options.applyCount;
                    if (response.isOk()) {
                        checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.NO_ERROR);
                    } else {
                        options.applyError = ApplyErrorCode.RADIOCONFIG_FAILED;
                        checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.APPLY_FAIL);
                    }
                    Log.d(TAG, "Set " + type.getTag() + " config done.");
                }

                @Override
                public void onError(Exception e) {
                    --options.applyCount;
                    options.applyError = ApplyErrorCode.RADIOCONFIG_FAILED;
                    checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.APPLY_FAIL);
                    Log.e(TAG, "Set " + type.getTag() + " config fail, Exception message:" + e.getMessage());
                }
            });
            ++options.applyCount;
            refreshLoading();
            hasTask = true;
        }
        // Reports true if at least one radio was sent.
        return hasTask;
    }

    private boolean setSysConf(final DeviceConfigOptions options) {
        final SysConfig sysConfig = wizardConfig.temp_sysConfig;
        if (sysConfig == null) {
            return false;
        }
        options.connector.setSysConf(sysConfig, updateHandler, new HttpResultHandler<SimpleRes>() {
            @Override
            public void onResult(SimpleRes response) {
                --options.applyCount;
                if (response.isOk()) {
                    checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.NO_ERROR);
                } else {
                    options.applyError = ApplyErrorCode.SYSCONFIG_FAILED;
                    checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.APPLY_FAIL);
                }
                Log.d(TAG, "Set sys config done.");
            }

            @Override
            public void onError(Exception e) {
                --options.applyCount;
                options.applyError = ApplyErrorCode.SYSCONFIG_FAILED;
                checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.APPLY_FAIL);
                Log.e(TAG, "Set sys config fail, Exception message:" + e.getMessage());
            }
        });
        ++options.applyCount;
        refreshLoading();
        return true;
    }

    private boolean setOpmodeConfig(DeviceConfigOptions options) {
        boolean hasTask = false;
        boolean hasAp = false;
        // Goes through the wizard-wide radio list, skipping radios this device lacks, 5G2, and
        // radios with no chosen mode.
        for (GsonRules.WifiRadioType type : wizardConfig.supportRadioTypes) {
            if (!options.radioTypeList.contains(type)) {
                continue;
            }
            if (type == GsonRules.WifiRadioType.RADIO_5G2) {
                continue;
            }
            GsonRules.OpMode mode = wizardConfig.opModeMap.get(type);
            if (mode == null) {
                continue;
            }
            boolean isSupport = false;
            for (GsonRules.OpMode opMode : options.getSupportOpmode()) {
                if (mode == opMode) {
                    isSupport = true;
                    break;
                }
            }
            // A mode the device does not list is replaced with ACCESS_POINT.
            if (!isSupport) {
                mode = GsonRules.OpMode.ACCESS_POINT;
            }
            boolean isEnjetOn = false;
            if (options.enjetOn != null && options.enjetOn.get(type) != null) {
                if (options.enjetOn.get(type)) {
                    isEnjetOn = true;
                }
            }
            // Only one plain AP SSID is configured per device.
            if (mode == GsonRules.OpMode.ACCESS_POINT && !isEnjetOn) {
                // For example, with 24G and 5G both in AP mode and enjet off, the radio that comes
                // first in supportRadioTypes sends the AP SSID and the other is skipped.
                if (hasAp) {
                    continue;
                }
                hasAp = true;
            }
            // Sends the SSID or station write that matches the mode, and records whether anything
            // was sent.
            hasTask |= setSsidConfigs(options, isEnjetOn, mode, type);
            // The link mode is picked from the radio, and the link config is sent only when one
            // was saved.
            if (wizardConfig.temp_wdsConfig != null) {
                WdsLinkConfig wdsLinkConfig = wizardConfig.temp_wdsConfig;
                if (mode == GsonRules.OpMode.WDS_AP) {
                    switch (type) {
                        case RADIO_24G:
                            setWdsLinkConf(options, GsonRules.WdsLinkMode.wds_ap_24g, wdsLinkConfig);
                            hasTask = true;
                            break;
                        case RADIO_5G:
                            setWdsLinkConf(options, GsonRules.WdsLinkMode.wds_ap_5g, wdsLinkConfig);
                            hasTask = true;
                            break;
                        case RADIO_5G2:
                            setWdsLinkConf(options, GsonRules.WdsLinkMode.wds_ap_5g_2, wdsLinkConfig);
                            hasTask = true;
                            break;
                    }
                } else if (mode == GsonRules.OpMode.WDS_BRIDGE) {
                    switch (type) {
                        case RADIO_24G:
                            setWdsLinkConf(options, GsonRules.WdsLinkMode.wds_bridge_24g, wdsLinkConfig);
                            hasTask = true;
                            break;
                        case RADIO_5G:
                            setWdsLinkConf(options, GsonRules.WdsLinkMode.wds_bridge_5g, wdsLinkConfig);
                            hasTask = true;
                            break;
                        case RADIO_5G2:
                            setWdsLinkConf(options, GsonRules.WdsLinkMode.wds_bridge_5g_2, wdsLinkConfig);
                            hasTask = true;
                            break;
                    }
                }
            }
        }
        return hasTask;
    }

    private boolean setSsidConfigs(DeviceConfigOptions options, boolean isEnjetOn, GsonRules.OpMode mode, GsonRules.WifiRadioType type) {
        boolean hasTask = false;
        WifiConfig config = null;
        GsonRules.StaMode staMode = null;
        GsonRules.SsidMode ssidMode = null;
        switch (mode) {
            case ACCESS_POINT:
                if (wizardConfig.temp_ssidApConfig != null) {
                    // A copy is used, so setting enable_bands below does not change the saved AP
                    // config.
                    config = new WifiConfig(wizardConfig.temp_ssidApConfig);
                }
                if (isEnjetOn) {
                    setSSIDInfo(options, GsonRules.SsidMode.enjet, DEFAULT_SSID1, config);
                } else {
                    if (config != null) {
                        // enable_bands is derived from this device's own radios. For example, a
                        // device with 24G and 5G gets the value for support_2_4_and_5g.
                        config.enable_bands = NVMUtils.getEnableBands(getSupportRadioForEnableBands(options.getSupportRadioType()).getTag());
                    }
                    setSSIDInfo(options, GsonRules.SsidMode.ap, DEFAULT_SSID1, config);
                }
                hasTask = true;
                break;
            case WDS_AP:
                if (isEnjetOn) {
                    // With enjet on, a WDS AP radio writes the enjet SSID from the AP config.
                    // Otherwise it writes the per-radio WDS AP SSID from the WDS AP config.
                    setSSIDInfo(options, GsonRules.SsidMode.enjet, DEFAULT_SSID1, wizardConfig.temp_ssidApConfig);
                } else {
                    switch (type) {
                        case RADIO_24G:
                            ssidMode = GsonRules.SsidMode.wds_ap_24g;
                            break;
                        case RADIO_5G:
                            ssidMode = GsonRules.SsidMode.wds_ap_5g;
                            break;
                        case RADIO_5G2:
                            ssidMode = GsonRules.SsidMode.wds_ap_5g_2;
                            break;
                    }
                    setSSIDInfo(options, ssidMode, DEFAULT_SSID1, wizardConfig.temp_ssidWdsApConfig);
                }
                hasTask = true;
                break;
            case P2P_STA_AP:
            case STA_AP:
                // The P2P variant maps to the wds_sta_ap station modes, and plain STA_AP maps to
                // the sta_ap modes of the same radio.
                boolean isP2PSta = (mode == GsonRules.OpMode.P2P_STA_AP) ? true : false;
                switch (type) {
                    case RADIO_24G:
                        if (isP2PSta) {
                            staMode = GsonRules.StaMode.wds_sta_ap_24g;
                        } else {
                            staMode = GsonRules.StaMode.sta_ap_24g;
                        }
                        break;
                    case RADIO_5G:
                        if (isP2PSta) {
                            staMode = GsonRules.StaMode.wds_sta_ap_5g;
                        } else {
                            staMode = GsonRules.StaMode.sta_ap_5g;
                        }
                        break;
                    case RADIO_5G2:
                        if (isP2PSta) {
                            staMode = GsonRules.StaMode.wds_sta_ap_5g_2;
                        } else {
                            staMode = GsonRules.StaMode.sta_ap_5g_2;
                        }
                        break;
                }
                setStaInfo(options, staMode, wizardConfig.temp_staConfig);
                hasTask = true;
                break;
            case WDS_STA:
            case STA:
                // Plain STA maps to the sta modes and WDS_STA to the wds_sta modes. Both use the
                // saved station config.
                boolean isSta = (mode == GsonRules.OpMode.STA) ? true : false;
                switch (type) {
                    case RADIO_24G:
                        if (isSta) {
                            staMode = GsonRules.StaMode.sta_24g;
                        } else {
                            staMode = GsonRules.StaMode.wds_sta_24g;
                        }
                        break;
                    case RADIO_5G:
                        if (isSta) {
                            staMode = GsonRules.StaMode.sta_5g;
                        } else {
                            staMode = GsonRules.StaMode.wds_sta_5g;
                        }
                        break;
                    case RADIO_5G2:
                        if (isSta) {
                            staMode = GsonRules.StaMode.sta_5g_2;
                        } else {
                            staMode = GsonRules.StaMode.wds_sta_5g_2;
                        }
                        break;
                }
                setStaInfo(options, staMode, wizardConfig.temp_staConfig);
                hasTask = true;
                break;
        }
        // WDS_BRIDGE and any other mode send no SSID or station write and return false.
        // setOpmodeConfig makes the WDS link write for a bridge.
        return hasTask;
    }

    private void setSSIDInfo(final DeviceConfigOptions options, final GsonRules.SsidMode mode, String number, WifiConfig config) {
        // Raises applyCount per call. A rejected or failed write sets WIFICONFIG_FAILED and
        // reports APPLY_FAIL, so the device ends in ERROR once its other writes have answered.
        options.connector.setWifiInfo(config, mode, number, updateHandler, new HttpResultHandler<SimpleRes>() {
            @Override
            public void onResult(SimpleRes response) {
                --options.applyCount;
                if (response.isOk()) {
                    checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.NO_ERROR);
                } else {
                    options.applyError = ApplyErrorCode.WIFICONFIG_FAILED;
                    checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.APPLY_FAIL);
                }
                Log.d(TAG, "Set ssid config " + mode.getTag() + " done.");
            }

            @Override
            public void onError(Exception e) {
                --options.applyCount;
                options.applyError = ApplyErrorCode.WIFICONFIG_FAILED;
                checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.APPLY_FAIL);
                Log.e(TAG, "Set ssid " + mode.getTag() + " config fail, Exception message:" + e.getMessage());
            }
        });
        ++options.applyCount;
        refreshLoading();
    }

    private void setStaInfo(final DeviceConfigOptions options, final GsonRules.StaMode mode, StaModeConfig config) {
        // Works like setSSIDInfo for a station config, with STACONFIG_FAILED on failure.
        options.connector.setStaModeConfig(mode, config, updateHandler, new HttpResultHandler<SimpleRes>() {
            @Override
            public void onResult(SimpleRes response) {
                --options.applyCount;
                if (response.isOk()) {
                    checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.NO_ERROR);
                } else {
                    options.applyError = ApplyErrorCode.STACONFIG_FAILED;
                    checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.APPLY_FAIL);
                }
                Log.d(TAG, "Set sta info done.");
            }

            @Override
            public void onError(Exception e) {
                --options.applyCount;
                options.applyError = ApplyErrorCode.STACONFIG_FAILED;
                checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.APPLY_FAIL);
                Log.e(TAG, "Set sta info fail, Exception message:" + e.getMessage());
            }
        });
        ++options.applyCount;
        refreshLoading();
    }

    private void setWdsLinkConf(final DeviceConfigOptions options, final GsonRules.WdsLinkMode mode, WdsLinkConfig config) {
        // Works like setSSIDInfo for a WDS link config, with WDSLINK_FAILED on failure.
        options.connector.setWdsLinkConfig(mode, config, updateHandler, new HttpResultHandler<SimpleRes>() {
            @Override
            public void onResult(SimpleRes response) {
                --options.applyCount;
                if (response.isOk()) {
                    checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.NO_ERROR);
                } else {
                    options.applyError = ApplyErrorCode.WDSLINK_FAILED;
                    checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.APPLY_FAIL);
                }
                Log.d(TAG, "Set wds link config done.");
            }

            @Override
            public void onError(Exception e) {
                --options.applyCount;
                options.applyError = ApplyErrorCode.WDSLINK_FAILED;
                checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.APPLY_FAIL);
                Log.e(TAG, "Set wds link config fail, Exception message:" + e.getMessage());
            }
        });
        ++options.applyCount;
        refreshLoading();
    }

    /**
     * Apply for a single device.
     *
     * @return true if any setting changed and updated to server.
     */
    private boolean applySettings(DeviceConfigOptions options) {
        // Apply mode is switched on before any write and switched off again only when nothing was
        // sent. When setAccount sends a change, the other writes wait for its reply.
        options.connector.setApplyMode(true);
        if (!setAccount(options)) {
            boolean hasUpdate = applySettings2(options);
            if (!hasUpdate) {
                options.connector.setApplyMode(false);
            }
            return hasUpdate;
        }
        return true;
    }

    private boolean applySettings2(DeviceConfigOptions options) {
        // System, mode/SSID and radio writes are issued back to back without waiting for each
        // other. Every group is sent even after an earlier one reported a task, because the
        // results are combined with ifs rather than a short-circuit.
        boolean hasTask = setSysConf(options);
        if (setOpmodeConfig(options)) {
            hasTask = true;
        }
        if (setWifiRadioConfig(options)) {
            hasTask = true;
        }
        return hasTask;
    }

    private void onFakeLastApplyDone(DeviceConfigOptions options) {
        --options.applyCount;
        options.applyError = ApplyErrorCode.APPLY_OK;
        checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.NO_ERROR);
        Log.d(TAG, "FAKE last Apply done: " + options.macAddress);
    }

    private void applyLastSettings(DeviceConfigOptions options) {
        // The final apply call, sent once the device is APPLYING_LAST. Its reply sets applyError
        // to APPLY_OK or APPLY_FAILED, leading to DONE or ERROR.
        options.connector.apply(updateHandler, new HttpResultHandler<SimpleRes>() {
            @Override
            public void onResult(SimpleRes response) {
                --options.applyCount;
                if (response.isOk()) {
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
                --options.applyCount;
                options.applyError = ApplyErrorCode.APPLY_FAILED;
                checkRequestsDone(options, DeviceOptionsResult.RequestErrorCode.APPLY_FAIL);
                Log.d(TAG, "Apply failed: " + options.macAddress);
            }
        });
        ++options.applyCount;
        refreshLoading();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful site survey result is passed on, and only when the station config page
        // is the current fragment.
        if ((resultCode == RESULT_OK) && (requestCode == RESULT_CODE_WIFI_SITESURVEY)) {
            Fragment fragment = getCurrentFragment();
            if (fragment instanceof WizardConfig2Fragment) {
                WizardConfig2Fragment fragment1 = (WizardConfig2Fragment) fragment;
                fragment1.setStationModeData(data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cancel current login operation.
     */
    public void onLoginCancel(String macAddress) {
        BonjourDeviceInfo device;
        // A null MAC falls back to selected_device. Dropping the typed account makes the next
        // login use the stored one again.
        if (macAddress != null) {
            device = getBonjourDevice(macAddress);
        } else {
            device = wizardConfig.selected_device;
        }
        if (device == null) {
            return;
        }
        getDeviceConfigOptions(device).setRetryAccount(null);
    }

    /**
     * Retry login with the submitted account.
     */
    public void onLoginSubmit(String username, String password, String macAddress) {
        BonjourDeviceInfo device;
        if (macAddress != null) {
            device = getBonjourDevice(macAddress);
        } else {
            device = wizardConfig.selected_device;
        }
        if (device != null) {
            // Stores the typed credentials as the retry account. The device found here is the
            // stored map key, so retryDeviceRequest finds it, and retryRequests logs in again with
            // these credentials when the connector reports that a login is needed.
            showLoading(true);
            getDeviceConfigOptions(device).setRetryAccount(new Account(username, password));
            retryDeviceRequest(device);
        }
    }

    @Override
    public void updateProgress(LoadingFragment fragment, boolean show) {

    }

    public void showAlertDialog(String msg, Runnable runOnYes) {
        NVMUtils.showAlertDialog(this, getString(R.string.AlertHintTitle), msg, false, (dialog, which) -> {
            // runOnYes may be null, in which case the button only closes the dialog.
            if (runOnYes != null) runOnYes.run();
        });
    }

}
