/*
 * Discovers repeaters on the local network by Bonjour, then checks each one's uplink and shows the
 * outcome as one row per device in a RecyclerView. Found devices collect in bonjourMap keyed by
 * MAC. After the discovery window, initBonjourListData builds one DeviceSignalOptions per device
 * in the static BonjourDeviceMap and starts every device's login at once. Each device then chains
 * HTTP calls (login, device capability, radio info per radio, station-mode config), counting
 * outstanding calls in requestCount, and checkRequestsDone moves it from QUERYING to STANDBY when
 * that count returns to zero. Once no device is still querying, devices take turns in map
 * iteration order to run a websocket station monitor alongside an internet speed test, and each
 * finished device writes its row and starts the next. DeviceSignalOptions calls back into the
 * fragment through the static mThis, which is set each time a view is created.
 */
package com.Melberel.EnJet.RepeaterSetting;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.Adapter.RepeaterSignalStrengthAdapter;
import com.Melberel.EnJet.DeviceConnectionActivity;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.View.LoginDialogFragment;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;
import com.Melberel.EnJet.storage.SignalStrengthInfo;
import com.Melberel.EnJet.storage.StationInfo;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.ApiException;
import com.lorsara.util.connect2.HttpConnectorBase;
import com.lorsara.util.connect2.gson.GsonRes;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import connect.HttpConnector;
import connect.StationInfoListMonitor;
import connect.WebSocketHandler;
import connect.bonjour.BonjourWatcher;
import connect.gson.Account;
import connect.gson.DevCapability;
import connect.gson.LoginInfo;
import connect.gson.SpeedTestInfo;
import connect.gson.StaModeConfig;
import connect.gson.WifiRadioConfig;
import connect.gson.metadata.GsonRules.OpMode;
import connect.gson.metadata.GsonRules.StaMode;
import connect.gson.metadata.GsonRules.WifiRadioType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.SocketFactory;

/**
 * Implements the login dialog's listener so a device whose login failed can be retried with typed
 * credentials; showAskLoginDialog makes this fragment the dialog's target.
 */
public class Repeater_SignalStrength extends Fragment implements LoginDialogFragment.LoginDialogListener {
    private static final String TAG = "Repeater_SignalPage";
    private static final boolean DEBUG = false;
    /**
     * Fragment that DeviceSignalOptions calls into for logins, HTTP calls, row updates and the
     * handler; it is reassigned in each onCreateView.
     */
    private static com.Melberel.EnJet.RepeaterSetting.Repeater_SignalStrength mThis;
    /**
     * How long, in milliseconds, startRequest lets discovery run before stopping it and building
     * the list.
     */
    private static final int BONJOUR_DELAY = 3000;
    /**
     * Delay in milliseconds between opening a device's station monitor and the first run of its
     * webSocketRunnable.
     */
    private static final int WEBSOCKET_DELAY = 3000;
    /**
     * Shared state of every device under test, keyed by its discovery record. Being static, it is
     * seen by every instance and every DeviceSignalOptions, and the helpers below lock on it. Its
     * iteration order also sets the order of the rows and of the phase-2 turns.
     */
    private static final HashMap<BonjourDeviceInfo, DeviceSignalOptions> BonjourDeviceMap = new HashMap<>();
    /**
     * Rows backing the adapter, one per device; a row is matched back to its device through
     * repeater_mac_addr.
     */
    private ArrayList<SignalStrengthInfo> devicelist = new ArrayList<>();
    public RepeaterSignalStrengthAdapter mAdapter;
    private RecyclerView recyclerview;
    private RelativeLayout image_refresh;
    private RelativeLayout layout_progress;
    /**
     * Row index last tapped; onLoginSubmit and onLoginCancel use it to find the device, since they
     * do not read their macAddress argument.
     */
    private int position;
    private BonjourWatcher.BonjourDBHelper helper = null;
    private BonjourWatcher watcher = null;
    // The watcher holds its listeners weakly; this keeps the listener alive.
    private BonjourWatcher.BonjourEventListener bonjourListener;
    /**
     * Passed to every HTTP call and used for the discovery timer and each webSocketRunnable;
     * clearing its messages cancels all pending timers at once.
     */
    private Handler handler = new Handler();

    /**
     * Drops any typed retry account so the next login falls back to the stored or default account.
     */
    @Override
    public void onLoginCancel(String macAddress) {
        DeviceSignalOptions info = getDeviceSignalOptions(bonjourMap.get(devicelist.get(position).repeater_mac_addr));
        info.setRetryAccount(null);
    }


    /**
     * Retries the tapped device with the credentials typed in the dialog: the row shows
     * PROCESSING, the account becomes the retry account, and retryDeviceRequest stops and restarts
     * that device; login then uses this account and, on success, saves it to the database.
     */
    @Override
    public void onLoginSubmit(String host, int port, String username, String password, String macAddress) {
        mAdapter.setProcessStatus(position, RepeaterSignalStatus.PROCESSING);
        BonjourDeviceInfo device = bonjourMap.get(devicelist.get(position).repeater_mac_addr);
        DeviceSignalOptions info = getDeviceSignalOptions(device);
        info.setRetryAccount(new Account(username, password));
        retryDeviceRequest(device);
    }

    /**
     * Rebuilds the shared map from the devices found by discovery: every old entry's calls, speed
     * test and monitor are stopped before the map is cleared, then one fresh DeviceSignalOptions
     * is made per device in bonjourMap.
     */
    public void setBonjourDeviceList() {
        synchronized (BonjourDeviceMap) {
            for (BonjourDeviceInfo key : BonjourDeviceMap.keySet()) {
                DeviceSignalOptions options = BonjourDeviceMap.get(key);
                options.stopRequests();
            }
            BonjourDeviceMap.clear();

            for (BonjourDeviceInfo key : bonjourMap.values()) {
                BonjourDeviceMap.put(key, new DeviceSignalOptions(key));
            }

        }
    }

    /**
     * Finds the discovery record whose MAC equals macAddress ignoring case, by a linear scan of
     * the shared map's keys; returns null when none matches. loginResult uses it to add a device
     * to the database.
     */
    public BonjourDeviceInfo getBonjourDevice(String macAddress) {
        synchronized (BonjourDeviceMap) {
            BonjourDeviceInfo device = null;
            for (BonjourDeviceInfo key : BonjourDeviceMap.keySet()) {
                if (key.macAddress.toUpperCase().equals(macAddress.toUpperCase())) {
                    device = key;
                    break;
                }
            }
            return device;
        }
    }

    /**
     * Looks up a device's state; returns null for a null record or one not in the shared map.
     */
    public static DeviceSignalOptions getDeviceSignalOptions(BonjourDeviceInfo deviceInfo) {
        if (deviceInfo == null) return null;
        synchronized (BonjourDeviceMap) {
            return BonjourDeviceMap.get(deviceInfo);
        }
    }

    /**
     * Returns the live shared map itself; the lock covers only reading the reference, so
     * setDevicelistData iterates it outside the lock.
     */
    public static Map<BonjourDeviceInfo, DeviceSignalOptions> getDeviceSignalOptionsMap() {
        synchronized (BonjourDeviceMap) {
            return BonjourDeviceMap;
        }
    }

    /**
     * Starts phase one for every device at once: each entry resets its data and sends a login
     * through mThis.
     */
    public static void startDeviceRequests() {
        synchronized (BonjourDeviceMap) {
            for (BonjourDeviceInfo key : BonjourDeviceMap.keySet()) {
                DeviceSignalOptions options = BonjourDeviceMap.get(key);

                options.startRequests();

            }
        }
    }

    // Starts the websocket and speed test for the device after cur_options,
    // or for the first standby device when cur_options is null.
    public static void startWebSocketAndSpeedTestRequests(DeviceSignalOptions cur_options) {
        // With cur_options, entries up to and including cur_options are skipped, the next one
        // starts only if it is STANDBY, and the loop stops; if cur_options is last, nothing
        // starts. With null, the first STANDBY entry ends the search and starts only when it has
        // no outstanding calls. Example: entries A, B, C all STANDBY; finishing A starts B,
        // finishing B starts C, finishing C starts nothing.
        synchronized (BonjourDeviceMap) {
            boolean startNext = false;

            for (DeviceSignalOptions options : BonjourDeviceMap.values()) {
                if (startNext) {
                    if (options.requestStatus == DeviceSignalOptions.RequestStatus.STANDBY) {
                        options.startRequestsPath2();
                    }
                    break;
                }
                if (cur_options == null && options.requestStatus == DeviceSignalOptions.RequestStatus.STANDBY) {
                    if (options.isAllRequestsDone()) {
                        options.startRequestsPath2();
                    }
                    break;
                }
                if (options == cur_options) {
                    startNext = true;
                    continue;
                }
            }

        }
    }

    /**
     * Restarts one device: its calls, speed test and monitor are stopped, which zeroes its count,
     * then retryRequests resumes from the first missing piece of data. Records not in the shared
     * map are ignored.
     */
    public static void retryDeviceRequest(BonjourDeviceInfo deviceInfo) {
        synchronized (BonjourDeviceMap) {
            if (BonjourDeviceMap.containsKey(deviceInfo)) {
                DeviceSignalOptions options = BonjourDeviceMap.get(deviceInfo);
                options.stopRequests();
                options.retryRequests();
            }
        }
    }

    /**
     * Stops every device; called on refresh and in onDestroy. Entries left in QUERYING fall back
     * to MISSING_DATA.
     */
    public static void stopDeviceRequests() {
        synchronized (BonjourDeviceMap) {
            for (BonjourDeviceInfo key : BonjourDeviceMap.keySet()) {
                DeviceSignalOptions options = BonjourDeviceMap.get(key);
                options.stopRequests();
            }
        }
    }

    /**
     * True when no device has an outstanding call; row taps are refused until then.
     */
    private static boolean isAllRequestsDone() {
        synchronized (BonjourDeviceMap) {
            for (BonjourDeviceInfo key : BonjourDeviceMap.keySet()) {

                DeviceSignalOptions options = BonjourDeviceMap.get(key);
                if (!options.isAllRequestsDone()) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * True when every device has no outstanding calls and has left MISSING_DATA and QUERYING.
     * checkRequestsDone uses it to hold the phase-2 hand-off until the slowest device has finished
     * its config phase.
     */
    private static boolean isAllApiRequestsDone() {
        synchronized (BonjourDeviceMap) {
            for (BonjourDeviceInfo key : BonjourDeviceMap.keySet()) {
                DeviceSignalOptions options = BonjourDeviceMap.get(key);
                if (!options.isAllRequestsDone()) {
                    return false;
                }
                if (options.requestStatus != DeviceSignalOptions.RequestStatus.DONE &&
                        options.requestStatus != DeviceSignalOptions.RequestStatus.ERROR &&
                        options.requestStatus != DeviceSignalOptions.RequestStatus.STANDBY
                ) {
                    return false;
                }
            }
            return true;
        }
    }

    private SignalEventListener signalEventListener = null;
    /**
     * Lets startRequest arm its timer once per discovery run; the refresh button sets it back to
     * true, and onCreateView shows the progress view and starts discovery only while it is true.
     */
    private boolean flag = true;

    /**
     * Callback type for a finished device, identified by its MAC.
     */
    public interface SignalEventListener {
        void onRequestDone(String macAddress);
    }


    /**
     * Builds the list and wires the refresh button and row taps; mThis points at this instance
     * before any device can call back, and the database helper is fetched once and kept across
     * view rebuilds.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_repeater__signal_strength, container, false);
        mThis = this;
        if (helper == null) {
            helper = BonjourWatcher.BonjourDBHelper.getInstance(getActivity());
        }
        image_refresh = view.findViewById(R.id.layout_refresh);
        // Refresh throws away the whole run: rows, outstanding calls, pending timers and both maps
        // are cleared before discovery restarts, and startRequest then builds the new list
        // BONJOUR_DELAY later.
        image_refresh.setOnClickListener(v -> {
            showProgress(true);

            mAdapter.setdata(new ArrayList<>());
            stopDeviceRequests();
            // Removing all handler messages also cancels any pending webSocketRunnable and an
            // earlier discovery timer.
            handler.removeCallbacksAndMessages(null);
            bonjourMap.clear();
            devicelist.clear();
            BonjourDeviceMap.clear();
            flag = true;
            startBonjour();
            startRequest();
        });
        layout_progress = view.findViewById(R.id.layout_progress);
        recyclerview = view.findViewById(R.id.recyclerview);
        mAdapter = new RepeaterSignalStrengthAdapter(getActivity(), devicelist);
        mAdapter.setOnItemClickListener(new RepeaterSignalStrengthAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {

                // A tap is only acted on once every device has settled, so the row's status is
                // final when it picks the action below.
                if (!isAllRequestsDone()) {
                    Toast.makeText(com.Melberel.EnJet.RepeaterSetting.Repeater_SignalStrength.this.getContext(), "Processing...", Toast.LENGTH_LONG).show();
                    return;
                }
                // Stored on mThis so the login dialog's callbacks can find the row.
                mThis.position = position;
                SignalStrengthInfo signalStrengthInfo = devicelist.get(position);

                BonjourDeviceInfo device = bonjourMap.get(signalStrengthInfo.repeater_mac_addr);
                DeviceSignalOptions info = getDeviceSignalOptions(device);

                // LOGIN_FAIL asks for credentials, prefilled with the last typed account or else
                // the stored or default one; DONE, REQUEST_FAIL and NO_INTERNET retry at once with
                // the stored account; PROCESSING does nothing.
                switch (signalStrengthInfo.status) {
                    case LOGIN_FAIL:
                        if (info != null) {
                            Account account = info.getRetryAccount() == null ? getDBLoginAccount(info.macAddress.toUpperCase()) : info.getRetryAccount();
                            showAskLoginDialog(account,info.getDeviceName());
                        }
                        break;
                    case DONE:
                    case REQUEST_FAIL:
                    case NO_INTERNET:
                        if (info != null) {
                            mAdapter.setProcessStatus(position, RepeaterSignalStatus.PROCESSING);
                            info.setRetryAccount(null);
                            retryDeviceRequest(device);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        recyclerview.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerview.setAdapter(mAdapter);

        // Discovery starts on a later handler turn, not inside onCreateView.
        if (flag) {
            showProgress(true);
            handler.post(() -> {
                startBonjour();
            });
        }

        return view;
    }

    /**
     * Replaces any running watcher with a new one and clears the rows. Found devices go to
     * addDeviceResult and lost ones to removeDeviceResult, and discovery keeps adding to
     * bonjourMap until startRequest's timer stops it.
     */
    private void startBonjour() {
        if (watcher != null) {
            watcher.stopBonjour();
            watcher.release();
        }
        watcher = new BonjourWatcher(getContext());
        bonjourListener = new BonjourWatcher.BonjourEventListener() {
            @Override
            public void onWatcherFound(String device_name, BonjourDeviceInfo info) {
                // A record counts as IPv4 when its IPv6 address is empty, and as IPv6 otherwise.
                boolean IsIpv4 = info.ip6Address.isEmpty();
                addDeviceResult(info, !IsIpv4);
            }
            public void onWatcherLost(String device_name) {
                removeDeviceResult(device_name);
            }
            public void onWatcherFailed(BonjourWatcher.BonjourWatchError error, int code, String description) {

            }
        };
        devicelist.clear();
        watcher.addEventListener(bonjourListener);
        watcher.setBonjourParameter(DeviceConnectionActivity.ConnectedDeviceType.ERP, null);

        watcher.startBonjour(true, true);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Arms a one-shot timer that ends discovery after BONJOUR_DELAY and builds the list from
     * whatever bonjourMap holds then; repeated calls do nothing until the refresh button sets flag
     * again.
     */
    public void startRequest() {
        if (flag) {
            flag = false;
            handler.postDelayed(() -> {
                if (watcher != null)
                    watcher.stopBonjour();
                initBonjourListData();
            }, BONJOUR_DELAY);
        }
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Stops discovery, cancels every pending handler message and stops all devices before the
     * fragment goes.
     */
    @Override
    public void onDestroy() {
        if (watcher != null) {
            watcher.stopBonjour();
            watcher.release();
            watcher = null;
        }
        handler.removeCallbacksAndMessages(null);
        stopDeviceRequests();
        super.onDestroy();
    }


    /**
     * With nothing found, only the progress view is hidden. Otherwise the shared map is rebuilt, a
     * PROCESSING row is added per device, and every device starts its login.
     */
    private void initBonjourListData() {
        if (bonjourMap.size() == 0) {
            showProgress(false);
            return;
        }
        setBonjourDeviceList();
        setDevicelistData();
        showProgress(false);
        startDeviceRequests();
    }

    /**
     * Devices found by discovery, keyed by the MAC string as reported; rows carry the same string
     * in repeater_mac_addr, which is how rows, records and device state are tied together.
     */
    private Map<String, BonjourDeviceInfo> bonjourMap = new HashMap<>();
    private BonjourDeviceInfo hostDevice = null;

    /**
     * Adds one row per shared-map entry in the map's iteration order. Rows are appended, so
     * devicelist must already be empty; startBonjour and the refresh button clear it.
     */
    private void setDevicelistData() {
        Map<BonjourDeviceInfo, DeviceSignalOptions> items = getDeviceSignalOptionsMap();
        for (Map.Entry<BonjourDeviceInfo, DeviceSignalOptions> itemsmap : items.entrySet()) {

            BonjourDeviceInfo item = itemsmap.getKey();

            SignalStrengthInfo info = new SignalStrengthInfo(item.name, item.macAddress, item.model, RepeaterSignalStatus.PROCESSING);

            DeviceSignalOptions options = itemsmap.getValue();
            if (options != null) {
                info.status = RepeaterSignalStatus.PROCESSING;
            } else {
                info.status = RepeaterSignalStatus.REQUEST_FAIL;

            }

            devicelist.add(info);

        }

        mAdapter.setdata(devicelist);
    }


    /**
     * Writes one device's final results into its row and then hands the phase-2 turn to the next
     * device. SSID and BSSID come from the station config; rssi, product name and speeds come only
     * with station data. Example: config present, no station data, no stored error: hasError is
     * set and the error code is null, so the row shows REQUEST_FAIL.
     */
    private void updateDeviceListWebSocketData(String mac_addr, StationInfo websocket_data, SpeedTestInfo speedTestInfo) {
        DeviceSignalOptions options = getDeviceSignalOptions(bonjourMap.get(mac_addr));
        if (options != null) {
            boolean hasError = false;

            // Only the first row with this MAC is updated.
            for (int i = 0; i < devicelist.size(); i++) {
                SignalStrengthInfo deviceinfo = devicelist.get(i);
                if (deviceinfo.repeater_mac_addr.equals(mac_addr)) {

                    if (options.staConfig != null) {
                        deviceinfo.device_name = options.staConfig.ssid_name;
                        deviceinfo.mac_addr = options.staConfig.bssid;
                    } else
                        hasError = true;
                    deviceinfo.hw_mode = options.hw_mode;

                    if (websocket_data != null) {
                        deviceinfo.rssi = websocket_data.rssi;
                        // A non-empty station MAC and name replace the values taken from the
                        // config; otherwise the config values stay.
                        deviceinfo.mac_addr = websocket_data.mac_addr == null || websocket_data.mac_addr.isEmpty() ? deviceinfo.mac_addr : websocket_data.mac_addr;
                        deviceinfo.device_name = websocket_data.device_name == null || websocket_data.device_name.isEmpty() ? deviceinfo.device_name : websocket_data.device_name;
                        deviceinfo.product_name = websocket_data.product_name;
                        if (speedTestInfo != null) {
                            deviceinfo.upload = speedTestInfo.Upload;
                            deviceinfo.download = speedTestInfo.Download;
                        }
                    } else
                        hasError = true;
                    DeviceSignalOptions.ErrorCode errorCode = options.getRequestErrorCode();
                    // On an error, the row shows NO_INTERNET only when websocket data arrived but
                    // the speed test failed, LOGIN_FAIL when the login failed, and REQUEST_FAIL
                    // otherwise. With no error, a missing speed test result still shows NO_INTERNET.
                    if (hasError || errorCode != null && errorCode != DeviceSignalOptions.ErrorCode.NO_ERROR) {
                        if (websocket_data != null && errorCode == DeviceSignalOptions.ErrorCode.SPEED_TEST_FAIL) {
                            deviceinfo.status = RepeaterSignalStatus.NO_INTERNET;
                        } else if (errorCode == DeviceSignalOptions.ErrorCode.LOGIN_FAIL || errorCode == DeviceSignalOptions.ErrorCode.LOGIN_ACCOUNT_FAIL) {
                            deviceinfo.status = RepeaterSignalStatus.LOGIN_FAIL;
                        } else
                            deviceinfo.status = RepeaterSignalStatus.REQUEST_FAIL;
                    } else {
                        if (speedTestInfo == null)
                            deviceinfo.status = RepeaterSignalStatus.NO_INTERNET;
                        else
                            deviceinfo.status = RepeaterSignalStatus.DONE;

                    }

                    mAdapter.updateData(i, deviceinfo);
                    // Runs after the matching row is updated, whatever status it got, so a failed
                    // device still passes the turn on.
                    startWebSocketAndSpeedTestRequests(options);
                    break;
                }
            }
        }

    }

    /**
     * Shows the login dialog in place of any open one under the same tag and adds it to the back
     * stack. The device name is passed wrapped in double quotes, a null account is replaced by new
     * Account() before its fields are read, and the dialog reports back through this fragment's
     * listener methods. Always returns true.
     */
    private boolean showAskLoginDialog(Account account, String deviceName) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("asklogin");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        LoginDialogFragment newFragment = new LoginDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("deviceName", "\"" + deviceName + "\"");
        if (account == null) {
            account = new Account();
        }
        bundle.putString("username", account.username);
        bundle.putString("password", account.password);

        newFragment.setArguments(bundle);
        newFragment.setTargetFragment(this, 0);
        newFragment.show(ft, "asklogin");
        return true;
    }


    /**
     * While shown, the refresh button is disabled and drawn at half opacity.
     */
    public void showProgress(boolean show) {
        layout_progress.setVisibility(show ? View.VISIBLE : View.GONE);
        image_refresh.setClickable(!show);
        image_refresh.setAlpha(show ? .5f : 1.f);
    }


    /**
     * Records a discovered device, keyed by MAC. A repeat announcement keeps the first record and
     * edits it in place. When the name is unchanged and the event is IPv6, a different IPv6
     * address triggers the update; in every other case a different IPv4 address does. The update
     * takes the new name and writes the address of the event's own family. Null records are
     * ignored.
     */
    public void addDeviceResult(BonjourDeviceInfo item, boolean isIpv6) {
        if (item == null) {
            return;
        }

        boolean isOverwrite = false;
        if (bonjourMap.get(item.macAddress) != null) {
            isOverwrite = true;
            BonjourDeviceInfo info = bonjourMap.get(item.macAddress);
            if ((info.name.equals(item.name) && isIpv6)
                    ? !info.ip6Address.equals(item.ip6Address)
                    : !info.ipAddress.equals(item.ipAddress)) {
                info.name = item.name;
                if (isIpv6) {
                    info.ip6Address = item.ip6Address;
                } else {
                    info.ipAddress = item.ipAddress;
                }
            }

        }

        if (isOverwrite == false) {
            bonjourMap.put(item.macAddress, item);
        }


    }

    /**
     * Drops the device stored under this key; null or unknown keys are ignored.
     */
    public void removeDeviceResult(String macAddress) {
        if (macAddress == null) {
            return;
        }
        if (bonjourMap.get(macAddress) != null) {
            bonjourMap.remove(macAddress);
        }
    }

    /**
     * Credentials for a device from the discovery database, keyed by the given MAC (callers pass
     * it upper-cased); with no record or an empty account name, NVMUtils supplies the default
     * account instead.
     */
    public Account getDBLoginAccount(String macAddress) {
        Account account = null;
        BonjourDeviceInfo dbInfo = helper.queryDeviceInfo(macAddress);
        if (dbInfo == null || dbInfo.account == null || dbInfo.account.isEmpty()) {
            account = NVMUtils.getDefaultAccount(getContext());
        } else {
            account = new Account(dbInfo.account, dbInfo.password);
        }
        return account;
    }


    /**
     * Row status shown by the adapter; only LOGIN_FAIL, DONE, REQUEST_FAIL and NO_INTERNET react
     * to a tap.
     */
    public enum RepeaterSignalStatus {
        PROCESSING,
        DONE,
        NO_INTERNET,
        LOGIN_FAIL,
        REQUEST_FAIL
    }

    /**
     * Per-device state for one run: identity and address taken from discovery, the collected
     * config and station data, and the counter and status that drive the phase changes in
     * checkRequestsDone. It reaches the fragment only through mThis.
     */
    public static class DeviceSignalOptions {
        public final String macAddress;
        final String ipAddress;
        final int port;
        final String deviceName;
        final String deviceModel;
        final HttpConnector connector;
        private boolean webSocketInit;

        /**
         * Filled by getDevCapabilityResult and read by getConfigOfRadio, so it must be set before
         * radio info is requested; it holds at most STA_AP.
         */
        private List<OpMode> supportOpmode = null;

        /**
         * Outstanding HTTP calls for this device. Each starter increments it after issuing the
         * call and each result handler decrements it before processing, so calls started by a
         * handler are counted before checkRequestsDone looks. Values at or below zero mean idle.
         */
        int requestCount = 0;
        /**
         * Phase of this device, advanced by checkRequestsDone; stopRequests returns QUERYING to
         * MISSING_DATA, and resetRequests leaves it alone.
         */
        private RequestStatus requestStatus = DeviceSignalOptions.RequestStatus.MISSING_DATA;
        /**
         * Last error recorded by showError, or null. NO_ERROR is never stored here, since
         * showError only runs for other codes.
         */
        private ErrorCode requestErrorCode = null;

        private StationInfoListMonitor myMonitor = null;

        private Account account = null;
        private Account retryLoginAccount = null;
        private DevCapability devCapability = null;
        private List<WifiRadioType> radioTypeList = new ArrayList<>();
        private StaModeConfig staConfig = null;
        private String hw_mode = null;
        private HashMap<WifiRadioType, WifiRadioConfig> wifiRadioConfigMap = new HashMap<>();

        private Map<WifiRadioType, StationInfo[]> webStationMap = new HashMap<>();
        private SpeedTestInfo speedTestInfo = null;

        /**
         * Copies the discovery record's fields, so later edits by addDeviceResult do not reach
         * this entry; the HTTP connector is obtained per MAC from HttpConnector.getInstance.
         */
        DeviceSignalOptions(BonjourDeviceInfo deviceInfo) {
            macAddress = deviceInfo.macAddress;
            // A non-empty IPv6 address is preferred over the IPv4 one.
            ipAddress = (deviceInfo.ip6Address == null || deviceInfo.ip6Address.isEmpty()) ? deviceInfo.ipAddress : deviceInfo.ip6Address;
            port = deviceInfo.port;
            deviceName = deviceInfo.name;
            deviceModel = deviceInfo.model;
            connector = HttpConnector.getInstance(macAddress, false);
        }

        /**
         * Clears the count, error and all collected data before a fresh run; the retry account,
         * status and supported modes are kept.
         */
        void resetRequests() {
            requestCount = 0;
            requestErrorCode = null;

            radioTypeList.clear();
            devCapability = null;
            staConfig = null;
            hw_mode = null;
            wifiRadioConfigMap.clear();

            webStationMap.clear();
            account = null;
            speedTestInfo = null;
        }

        /**
         * Counts at or below zero both mean idle; checkRequestsDone clamps a negative count to
         * zero only when given a null code.
         */
        boolean isAllRequestsDone() {
            return requestCount <= 0;
        }

        /**
         * Cancels the speed test, every HTTP call and the monitor, and zeroes the count. A device
         * stopped mid-query drops back to MISSING_DATA, which keeps isAllApiRequestsDone false
         * until it runs again; later statuses are kept.
         */
        void stopRequests() {
            if (requestStatus == RequestStatus.QUERYING) {
                requestStatus = RequestStatus.MISSING_DATA;
            }
            connector.cancelInternetSpeedTest();
            connector.cancelAllRequests();
            stopMonitor();
            requestCount = 0;
        }

        /**
         * Begins phase one from scratch: collected data is cleared, then login starts the chain.
         * Without a fragment only the reset happens.
         */
        void startRequests() {

            resetRequests();

            if (mThis != null) {
                mThis.login(this);
            }
        }

        /**
         * Starts the websocket phase for this device. The monitor connects to this entry's
         * ipAddress on the web port held by DeviceConnectionRepeaterActivity. IPv6 uses this
         * entry's connector's socket factory, and IPv4 passes a null socket factory.
         */
        void startRequestsPath2() {
            // A running monitor is reused; a new one is opened only otherwise.
            if (this.myMonitor == null || !this.myMonitor.isRunning()) {
                boolean isIpv6 = connector.isHostIPv6();
                SocketFactory sf = isIpv6 ? connector.cloneSocket6Factory() : null;
                this.startMonitor(sf, ipAddress, DeviceConnectionRepeaterActivity.getDeviceWebPort());
            }
            // The speed test always starts, and its result is what moves this device from STANDBY
            // to DONE.
            mThis.startInternetSpeedTest(this);
        }

        /**
         * Ends the monitor and reports this device's row. The first station with bridge equal to
         * 1, searched radio by radio in map order, supplies the station data; with none, the row
         * is updated without station data. Either way the update starts the next device.
         */
        void resolveWebSocketData() {
            stopMonitor();
            if (webStationMap != null && !webStationMap.isEmpty()) {
                for (StationInfo[] stations : webStationMap.values()) {
                    for (StationInfo station : stations) {
                        if (station.bridge == 1) {
                            mThis.updateDeviceListWebSocketData(macAddress, station, speedTestInfo);
                            return;
                        }
                    }
                }
            }

            mThis.updateDeviceListWebSocketData(macAddress, null, speedTestInfo);
        }

        /**
         * Opens the station websocket and schedules webSocketRunnable WEBSOCKET_DELAY later; the
         * runnable is posted even when a running monitor is reused. Reports and errors are moved
         * onto the UI thread through the fragment's activity and are dropped once the fragment has
         * no activity.
         */
        void startMonitor(SocketFactory factory, String ipaddress, int port) {

            webSocketInit = true;
            mThis.handler.postDelayed(webSocketRunnable, WEBSOCKET_DELAY);
            if (this.myMonitor == null)
                this.myMonitor = new StationInfoListMonitor();
            if (this.myMonitor.isRunning() == false) {
                this.myMonitor.start(factory, ipaddress, port,
                        new WebSocketHandler.WebsocketEventListener<Map<WifiRadioType, StationInfo[]>>() {
                            @Override
                            public void onOpen() {
                                myMonitor.subscribe(1, 0, 0);
                            }

                            @Override
                            public void onReport(long subid, long pubid, final Map<WifiRadioType, StationInfo[]> report) {
                                // A null report is ignored, so an earlier report is kept.
                                if (report != null) {
                                    FragmentActivity activity = mThis.getActivity();
                                    if (activity == null) {
                                        return;
                                    }
                                    activity.runOnUiThread(() -> {
                                        if (webSocketInit) {
                                            webSocketInit = false;
                                        }
                                        // Each report replaces the previous one whole; the latest
                                        // one is what resolveWebSocketData reads.
                                        webStationMap = report;
                                    });
                                }

                            }

                            @Override
                            public void onError(int code, long req_id, String errorMessage) {
                                FragmentActivity activity = mThis.getActivity();
                                if (activity == null) {
                                    return;
                                }
                                activity.runOnUiThread(() -> {
                                    if (webSocketInit) {
                                        webSocketInit = false;
                                    }
                                });
                            }

                            @Override
                            public void onAbort(String reason, String message) {
                                FragmentActivity activity = mThis.getActivity();
                                if (activity == null) {
                                    return;
                                }
                                activity.runOnUiThread(() -> {
                                    // An aborted socket is torn down at once; any report already
                                    // received stays in webStationMap.
                                    stopMonitor();
                                    if (webSocketInit) {
                                        webSocketInit = false;
                                    }
                                });
                            }
                        });
            }
        }

        /**
         * Stops and forgets the monitor so the next startMonitor creates a new one; with no
         * monitor it does nothing.
         */
        void stopMonitor() {
            if (this.myMonitor != null) {
                this.myMonitor.stop();
                this.myMonitor = null;
            }
        }

        /**
         * Timed check run WEBSOCKET_DELAY after the monitor opens. While the speed test is still
         * out, it only closes the socket once a report is in hand, leaving that report for the
         * later speed-test result. After a failed speed test with no result it does nothing, as
         * that failure reports the row through checkRequestsDone. Otherwise it reports the row
         * itself.
         */
        Runnable webSocketRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isAllRequestsDone()) {
                    if (webStationMap != null && !webStationMap.isEmpty()) {
                        stopMonitor();
                    }
                    return;
                }
                if (requestErrorCode == ErrorCode.SPEED_TEST_FAIL && speedTestInfo == null) {
                    return;
                }
                resolveWebSocketData();
            }
        };

        /**
         * Resumes a stopped device from the first step whose data is missing: login if the
         * connector needs one, else device capability, else radio info for every radio. Status
         * becomes QUERYING and config data is cleared first; if no call is issued, the previous
         * status and error are restored so the row's state is unchanged.
         */
        void retryRequests() {
            if (mThis == null) {
                return;
            }
            if (connector.isLoginRequired()) {
                requestErrorCode = null;
                mThis.login(this);
            } else {
                RequestStatus requestStatus_BAK = this.requestStatus;
                ErrorCode requestErrorCode_BAK = this.requestErrorCode;

                this.requestStatus = RequestStatus.QUERYING;
                this.requestErrorCode = null;

                this.wifiRadioConfigMap.clear();
                this.staConfig = null;
                this.hw_mode = null;
                this.speedTestInfo = null;

                if (this.devCapability == null) {
                    mThis.getDevCapability(this);
                } else if (!mThis.getConfigOfRadio(this)) {
                    for (Map.Entry<WifiRadioType, WifiRadioConfig> entry : wifiRadioConfigMap.entrySet()) {
                        mThis.getRadioTypeOfSta(this, entry.getKey(), entry.getValue());
                    }
                } else if (this.staConfig != null) {
                    this.requestStatus = RequestStatus.STANDBY;
                    this.startRequestsPath2();
                }
                if (requestCount <= 0) {
                    requestStatus = requestStatus_BAK;
                    requestErrorCode = requestErrorCode_BAK;
                }
            }
        }

        /**
         * Refreshes the cached account from the connector before returning it.
         */
        public Account getAccount() {
            account = connector.getAccount();
            return this.account;
        }

        /**
         * Stores a new Account built from the given one, or clears the retry account on null;
         * login prefers it over the stored account.
         */
        public void setRetryAccount(Account account) {
            retryLoginAccount = null;
            if (account != null) {
                retryLoginAccount = new Account(account);
            }
        }

        public Account getRetryAccount() {
            return retryLoginAccount;
        }

        public ErrorCode getRequestErrorCode() {
            return requestErrorCode;
        }

        /**
         * MISSING_DATA: not started, or stopped mid-query. QUERYING: login and config calls under
         * way. STANDBY: config phase ended, waiting for its phase-2 turn. DONE: speed test ended.
         * ERROR: a call failed, at any stage.
         */
        public enum RequestStatus {
            MISSING_DATA,
            QUERYING,
            STANDBY,
            DONE,
            ERROR
        }

        /**
         * LOGIN_ACCOUNT_FAIL marks a wrong username or password reported by the device,
         * SPEED_TEST_FAIL a failed speed test, and the others the matching HTTP calls; NO_ERROR is
         * only passed to checkRequestsDone by successful calls.
         */
        public enum ErrorCode {
            NO_ERROR,
            LOGIN_FAIL,
            LOGIN_ACCOUNT_FAIL,
            DEVCAP_FAIL,
            RADIOINFO_FAIL,
            STACONFIG_FAIL,
            SPEED_TEST_FAIL
        }


        public String getDeviceName() {
            return deviceName;
        }

        public String getDeviceModel() {
            return deviceModel;
        }

        public StaModeConfig getStaConfig() {
            return staConfig;
        }

        public List<WifiRadioType> getRadioTypeList() {
            return radioTypeList;
        }

        public Map<WifiRadioType, WifiRadioConfig> getWifiRadioConfigMap() {
            return wifiRadioConfigMap;
        }

    }

    /**
     * Runs the device's internet speed test as one outstanding call. Success stores the result and
     * failure stores null, and both then report to checkRequestsDone, which at zero turns STANDBY
     * into DONE and reports the row.
     */
    private void startInternetSpeedTest(DeviceSignalOptions options) {
        if (options.connector != null) {
            options.connector.cancelIperf();
        }

        options.connector.doInternetSpeedTest(handler, new HttpConnectorBase.HttpResultHandler<SpeedTestInfo>() {
            @Override
            public void onResult(SpeedTestInfo InternetSpeedTestInfo) {
                options.requestCount--;
                getSpeedTestResult(options, InternetSpeedTestInfo);
                checkRequestsDone(options, DeviceSignalOptions.ErrorCode.NO_ERROR);
            }


            @Override
            public void onError(Exception apiException) {
                options.requestCount--;
                getSpeedTestResult(options, null);
                checkRequestsDone(options, DeviceSignalOptions.ErrorCode.SPEED_TEST_FAIL);
            }
        });

        options.requestCount++;
        refreshLoading();

    }

    private void getSpeedTestResult(DeviceSignalOptions options, SpeedTestInfo speedTestInfo) {
        options.speedTestInfo = speedTestInfo;
    }

    /**
     * Logs in with the retry account when one was typed, else the stored or default account, on
     * this entry's chosen address and NVMUtils' host port rather than the discovered port. The
     * device enters QUERYING with one outstanding call. Always returns true.
     */
    private boolean login(DeviceSignalOptions options) {
        Account account;
        if (options.retryLoginAccount == null) {
            account = getDBLoginAccount(options.macAddress.toUpperCase());
        } else {
            account = new Account(options.retryLoginAccount);
        }

        options.connector.login(options.ipAddress, NVMUtils.getHostPort(), account.username, account.password,
                handler, new HttpConnectorBase.HttpResultHandler<LoginInfo>() {
                    @Override
                    public void onResult(LoginInfo login_info) {
                        options.requestCount--;
                        loginResult(options, login_info, null);
                    }

                    @Override
                    public void onError(Exception v) {
                        options.requestCount--;
                        DeviceSignalOptions.ErrorCode loginErrorCode = DeviceSignalOptions.ErrorCode.LOGIN_FAIL;
                        // Only an API error whose cause carries the wrong-credentials code becomes
                        // LOGIN_ACCOUNT_FAIL; any other failure stays LOGIN_FAIL. Both show the
                        // row as LOGIN_FAIL.
                        if (v instanceof ApiException) {
                            ApiException e = (ApiException) v;
                            if (e.errorCause instanceof GsonRes) {
                                GsonRes cause = (GsonRes) e.errorCause;
                                if (cause.error_code == DeviceConnectionActivity.ERROR_CODE_WRONG_USERNAME_OR_PASSWORD) {
                                    loginErrorCode = DeviceSignalOptions.ErrorCode.LOGIN_ACCOUNT_FAIL;
                                } else {
                                    loginErrorCode = DeviceSignalOptions.ErrorCode.LOGIN_FAIL;
                                }
                            }
                        }
                        loginResult(options, null, loginErrorCode);

                    }
                });
        options.requestStatus = DeviceSignalOptions.RequestStatus.QUERYING;
        options.requestCount++;
        refreshLoading();
        return true;
    }

    /**
     * On a token, a typed retry account is saved for this MAC, adding the device to the database
     * first if absent, and then cleared so later logins read the saved one; the chain continues
     * with device capability. A result without a token, or an error, is reported as a failure,
     * with LOGIN_FAIL when no code was given.
     */
    private void loginResult(DeviceSignalOptions options, LoginInfo logininfo, DeviceSignalOptions.ErrorCode errorcode) {
        if (logininfo != null && logininfo.token != null) {

            if (options.retryLoginAccount != null) {
                String macAddress = options.macAddress.toUpperCase();
                if (!helper.hasData(macAddress)) {
                    helper.addData(getBonjourDevice(macAddress));
                }
                helper.updateLoginAccount(macAddress, options.retryLoginAccount.username, options.retryLoginAccount.password);
                options.retryLoginAccount = null;
            }
            // No check is made here; the capability call is counted before any result can be
            // checked.
            requestInfos(options);
        } else {
            checkRequestsDone(options, errorcode == null ? DeviceSignalOptions.ErrorCode.LOGIN_FAIL : errorcode);
        }
        refreshLoading();
    }

    private void requestInfos(DeviceSignalOptions options) {
        getDevCapability(options);
    }

    /**
     * Central step after every result. A code other than NO_ERROR marks the device ERROR with that
     * code. While calls are still out it returns false and does nothing more. A null code only
     * clamps a negative count and returns true.
     */
    private boolean checkRequestsDone(DeviceSignalOptions options, DeviceSignalOptions.ErrorCode errorcode) {
        if (errorcode == null) {
            if (options.requestCount < 0) {
                options.requestCount = 0;
            }
        } else if (errorcode != DeviceSignalOptions.ErrorCode.NO_ERROR) {
            showError(options, errorcode);
        }
        if (!options.isAllRequestsDone())
            return false;


        // Each time a device's outstanding requests reach zero, its status advances one step.
        // QUERYING becomes STANDBY when the config phase ends. STANDBY becomes DONE when the speed
        // test ends. ERROR goes straight to showing its result, whatever the other devices do.
        // Nothing else moves on until every device has left MISSING_DATA and QUERYING.
        if (errorcode != null) {
            // Example: devices A and B in QUERYING; A finishes first and becomes STANDBY, but
            // isAllApiRequestsDone is false while B queries. When B reaches STANDBY the check
            // passes, and startWebSocketAndSpeedTestRequests(null) starts whichever STANDBY entry
            // comes first in map order.
            Boolean startWebSocket = null;
            if (options.requestStatus == DeviceSignalOptions.RequestStatus.QUERYING) {
                options.requestStatus = DeviceSignalOptions.RequestStatus.STANDBY;
                startWebSocket = false;
            } else if (options.requestStatus == DeviceSignalOptions.RequestStatus.STANDBY) {
                options.requestStatus = DeviceSignalOptions.RequestStatus.DONE;
                startWebSocket = true;
            } else if (options.requestStatus == DeviceSignalOptions.RequestStatus.ERROR) {
                startWebSocket = true;
            }

            // An ERROR device reports its row at once, which also offers the turn to the device
            // after it.
            if (startWebSocket != null && (isAllApiRequestsDone() || options.requestStatus == DeviceSignalOptions.RequestStatus.ERROR)) {
                if (startWebSocket) {
                    options.resolveWebSocketData();
                } else {
                    startWebSocketAndSpeedTestRequests(null);
                }
            }
            refreshLoading();
        }
        return true;
    }

    /**
     * Requests the device capability; on success the handler queues radio info calls before the
     * check, so the device stays in QUERYING until those finish.
     */
    private void getDevCapability(DeviceSignalOptions options) {
        options.connector.getDevCapability(handler, new HttpConnectorBase.HttpResultHandler<DevCapability>() {
            @Override
            public void onResult(DevCapability c) {
                options.requestCount--;
                getDevCapabilityResult(options, c);
                checkRequestsDone(options, DeviceSignalOptions.ErrorCode.NO_ERROR);
            }

            @Override
            public void onError(Exception v) {
                options.requestCount--;
                getDevCapabilityResult(options, null);
                checkRequestsDone(options, DeviceSignalOptions.ErrorCode.DEVCAP_FAIL);
            }
        });
        options.requestCount++;
        refreshLoading();
    }

    /**
     * On a null result nothing is stored and no radio call is made. Otherwise STA_AP is kept as
     * the only mode of interest and only radio tags that map to a known WifiRadioType are kept,
     * then getConfigOfRadio asks for each radio's config.
     */
    private void getDevCapabilityResult(DeviceSignalOptions options, DevCapability info) {
        if (info != null) {
            options.supportOpmode = new ArrayList<>();
            if (info.support_opmode != null)
                for (String tag : info.support_opmode) {
                    OpMode mode = NVMUtils.getModeEnumFromTag(false, tag, false);
                    if (mode != null) {
                        // The loop stops at the first STA_AP, so the list holds it at most once.
                        if (mode == OpMode.STA_AP) {
                            options.supportOpmode.add(mode);
                            break;
                        }
                    }
                }
            options.radioTypeList = new ArrayList<>();
            if (info.support_radio != null)
                for (String radio : info.support_radio) {
                    WifiRadioType radioType = (WifiRadioType) AttributeValidator.RestEnum.fromTag(WifiRadioType.class, radio);
                    if (radioType != null) {
                        options.radioTypeList.add(radioType);
                    }
                }
            options.devCapability = info;

            getConfigOfRadio(options);
        }
    }

    /**
     * Requests the config of each listed radio not yet in the config map, only when STA_AP is
     * supported, and returns whether any call went out. A device without STA_AP issues nothing
     * here, so its station config stays null, which updateDeviceListWebSocketData treats as an
     * error.
     */
    private boolean getConfigOfRadio(DeviceSignalOptions options) {
        boolean requesting = false;
        if (options.supportOpmode.contains(OpMode.STA_AP)) {
            for (WifiRadioType radio : options.radioTypeList) {
                if (options.getWifiRadioConfigMap().get(radio) == null) {
                    requesting = true;
                    getRadioInfo(options, radio);
                }
            }
        }
        return requesting;
    }


    private void getRadioInfo(DeviceSignalOptions options, WifiRadioType radioType) {
        options.connector.getRadioInfo(radioType, handler,
                new HttpConnectorBase.HttpResultHandler<WifiRadioConfig>() {
                    @Override
                    public void onResult(WifiRadioConfig radioInfo) {
                        options.requestCount--;
                        getRadioTypeInfoResult(options, radioType, radioInfo);
                        checkRequestsDone(options, DeviceSignalOptions.ErrorCode.NO_ERROR);
                    }

                    @Override
                    public void onError(Exception e) {
                        options.requestCount--;
                        getRadioTypeInfoResult(options, radioType, null);
                        checkRequestsDone(options, DeviceSignalOptions.ErrorCode.RADIOINFO_FAIL);
                    }
                });
        options.requestCount++;
        refreshLoading();
    }

    /**
     * A failed radio call stores nothing; a success stores the config and may queue the
     * station-config call.
     */
    private void getRadioTypeInfoResult(DeviceSignalOptions options, WifiRadioType radioType, WifiRadioConfig radioconfig) {
        if (radioconfig == null) return;

        options.getWifiRadioConfigMap().put(radioType, radioconfig);
        getRadioTypeOfSta(options, radioType, radioconfig);
    }

    /**
     * Only a radio running in STA_AP mode leads to a station-config call, and its hw_mode becomes
     * the device's, so with two such radios the later result wins. 2.4 GHz and 5 GHz radios map to
     * their station modes; any other type passes a null mode.
     */
    private void getRadioTypeOfSta(DeviceSignalOptions options, WifiRadioType radioType, WifiRadioConfig radioconfig) {
        if (OpMode.STA_AP.getTag().equals(radioconfig.opmode)) {
            options.hw_mode = radioconfig.hw_mode;
            StaMode staMode = null;
            switch (radioType) {
                case RADIO_24G:
                    staMode = StaMode.sta_ap_24g;
                    break;
                case RADIO_5G:
                    staMode = StaMode.sta_ap_5g;
                    break;
            }
            getStaConfig(options, radioType, staMode);
        }
    }

    /**
     * Fetches one radio's station-mode config; with two STA_AP radios the later result overwrites
     * the earlier, and a failure leaves any earlier config in place.
     */
    private void getStaConfig(DeviceSignalOptions options, WifiRadioType radioType, StaMode stamode) {
        options.connector.getStaModeConfig(stamode, handler, new HttpConnectorBase.HttpResultHandler<StaModeConfig>() {
            @Override
            public void onResult(StaModeConfig config) {
                options.requestCount--;
                getStaConfigResult(options, config);
                checkRequestsDone(options, DeviceSignalOptions.ErrorCode.NO_ERROR);
            }

            @Override
            public void onError(Exception e) {
                options.requestCount--;
                getStaConfigResult(options, null);
                checkRequestsDone(options, DeviceSignalOptions.ErrorCode.STACONFIG_FAIL);
            }
        });
        options.requestCount++;
        refreshLoading();
    }

    private void getStaConfigResult(DeviceSignalOptions options, StaModeConfig staConfig) {
        if (staConfig == null) return;
        options.staConfig = staConfig;
    }

    /**
     * Marks the device failed; with ERROR set, the next time its count reaches zero its row is
     * reported straight away.
     */
    private void showError(DeviceSignalOptions options, DeviceSignalOptions.ErrorCode errorcode) {
        options.requestStatus = DeviceSignalOptions.RequestStatus.ERROR;
        options.requestErrorCode = errorcode;
    }


    private void refreshLoading() {

    }


}
