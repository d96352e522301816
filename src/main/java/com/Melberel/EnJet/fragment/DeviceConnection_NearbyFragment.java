/*
 * Lists devices discovered nearby over Bonjour and logs into the one the user taps. Discovery
 * results reach the fragment through getNearbyDeviceResult and removeNearbyDeviceResult, which
 * merge them by MAC address into devicelist and push it to DevicesAdapter with the current filter.
 * A tap checks the firmware, fills in credentials from the BonjourDBHelper database or the default
 * account, and calls DeviceConnectionActivity.login. The activity reports back through
 * loginResult, which stores the account and opens the device details or asks again for a password.
 * A static mThis lets static callers reach the live instance.
 */
package com.Melberel.EnJet.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.Melberel.EnJet.Adapter.DevicesAdapter;
import com.Melberel.EnJet.DeviceConnectionActivity;
import com.Melberel.EnJet.LoadingActivity;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.View.LoginDialogFragment;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.TransferAgent;
import com.lorsara.util.connect2.gson.GsonRes;

import connect.bonjour.BonjourWatcher;
import connect.gson.Account;
import connect.gson.LoginInfo;

import java.util.ArrayList;

public class DeviceConnection_NearbyFragment extends LoadingFragment
        implements LoginDialogFragment.LoginDialogListener {

    private static final boolean DEBUG = false;
    /**
     * Set in onCreateView and cleared in onDestroy only by the instance it points to;
     * getNearbyDeviceResult() and setFragmentLoading work through it and do nothing when it is
     * null.
     */
    private static DeviceConnection_NearbyFragment mThis;
    private RecyclerView recyclerview;
    private LinearLayout layout_no_device;
    public DevicesAdapter mAdapter;
        /**
         * Backing list for mAdapter, matched by MAC address; every change is followed by setdata
         * so the adapter sees it.
         */
        private final ArrayList<BonjourDeviceInfo> devicelist = new ArrayList<>();
    /**
     * Host and port of the last tapped device, kept so a wrong-password result can reopen the
     * login dialog for the same target.
     */
    private String host;
    private int port;
    /**
     * Entry built from the tapped row; carries the credentials through login, loginResult and
     * onLoginSubmit.
     */
    BonjourDeviceInfo selectedItem;
    private SwipeRefreshLayout refresh_layout;

    private BonjourWatcher.BonjourDBHelper helper = null;

    public DeviceConnection_NearbyFragment() {
        super("NearbyFrag");
    }

    public DeviceConnection_NearbyFragment(LoadingActivity activity) {
        super("NearbyFrag", activity);
    }

    public static final DeviceConnection_NearbyFragment newInstance(LoadingActivity activity) {
        DeviceConnection_NearbyFragment fragment = new DeviceConnection_NearbyFragment(activity);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mThis = this;
        View root = inflater.inflate(R.layout.fragment_nearby, container, false);

        // Init recyclerview
        recyclerview = root.findViewById(R.id.recyclerview);
        layout_no_device = root.findViewById(R.id.layout_no_device);
        refresh_layout = root.findViewById(R.id.refresh_layout);
        refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Calls registerNSD again and stops the spinner at once; devices arrive later
                // through getNearbyDeviceResult.
                DeviceConnectionActivity.registerNSD();
                refresh_layout.setRefreshing(false);

            }
        });

        mAdapter = new DevicesAdapter(requireContext(), devicelist);
        mAdapter.setOnItemClickListener(new DevicesAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                selectedItem = new BonjourDeviceInfo(devicelist.get(position));
                String model = selectedItem.model;

                // When checkModelFwVersion fails, no login is attempted; the dialog's second
                // button opens the model's upgrade URL through an ACTION_VIEW intent.
                if (!NVMUtils.checkModelFwVersion(model, selectedItem.version)){
                    String url = NVMUtils.getModelFwUpgradeUrl(model);
                    NVMUtils.showDialog(requireActivity(), getString(R.string.AlertHintTitle), String.format(getString(R.string.ModelFwCheckMessage), selectedItem.model), R.string.OK, R.string.Quick_Install_Guide, R.color.colorPrimaryCyan, R.color.colorPrimaryCyan, false, (dialog, which) -> dialog.dismiss(), (dialog, which) -> {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        dialog.dismiss();
                    });
                    return;
                }

                // Saved credentials are looked up by upper-cased MAC; without a stored non-empty
                // account the default account is used, with null fields turned into empty strings.
                BonjourDeviceInfo dbRawData = helper.queryDeviceInfo(selectedItem.macAddress.toUpperCase());
                if (dbRawData == null || dbRawData.account == null || dbRawData.account.isEmpty()) {
                    Account default_account = NVMUtils.getDefaultAccount(requireContext());
                    selectedItem.account = default_account.username == null ? "" : default_account.username;
                    selectedItem.password = default_account.password == null ? "" : default_account.password;
                } else {
                    selectedItem.account = dbRawData.account;
                    selectedItem.password = dbRawData.password;
                }

                host = selectedItem.ip6Address.isEmpty() ? selectedItem.ipAddress : "[" + selectedItem.ip6Address + "]";
                port = NVMUtils.getHostPort();
                DeviceConnectionActivity.login(selectedItem.macAddress, selectedItem.account, selectedItem.password, host, port, selectedItem.name, true);

            }

            @Override
            public void onClickItemLogin(int position) {
                // Opens the login settings only when the fragment is hosted by
                // DeviceConnectionActivity.
                if (requireContext() instanceof DeviceConnectionActivity)
                    ((DeviceConnectionActivity)requireContext()).gotoDeviceLoginSetting(devicelist.get(position));

            }
        });
        recyclerview.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerview.setAdapter(mAdapter);
        // Set device dividing
        DividerItemDecoration divider =
                new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL);
        recyclerview.addItemDecoration(divider);

        // The helper is fetched once per instance here and released in onDestroy.
        if (helper == null)
            helper = BonjourWatcher.BonjourDBHelper.getInstance(requireContext());

        // Loading stays on until a discovery result, a removal or removeAllDevics turns it off.
        setLoading(true);

        return root;
    }

    @Override
    public void onDestroy() {
        if (mThis == this) {
            helper.release();

            mThis = null;
        }
        super.onDestroy();
    }

    /**
     * For a MAC not yet stored, adds the whole entry, calls
     * DeviceConnection_RecentlyFragment.resetData and returns true; for a known one, updates only
     * account and password, passing the MAC as given rather than upper-cased, and returns false.
     */
    public boolean updateLoginAcount(BonjourDeviceInfo newdata) {

        if (!helper.hasData(newdata.macAddress.toUpperCase())) {
            helper.addData(newdata);

            DeviceConnection_RecentlyFragment.resetData();

            mAdapter.setdata(devicelist);
            return true;

        } else {
            helper.updateLoginAccount(newdata.macAddress,
                    newdata.account, newdata.password);
        }
        return false;
    }

    /**
     * On LoginInfo, saves the credentials and posts navigation to the device details, which also
     * ends loading; offLoading keeps loading on until that runnable runs. A GsonRes with the
     * wrong-credentials code reopens the login dialog with an empty password and this fragment as
     * listener, any other error shows the failure dialog, and null or other types just end
     * loading.
     */
    public void loginResult(Object result) {
        boolean offLoading = false;
        if (result != null) {
            if (result instanceof LoginInfo) {
                offLoading = true;
                helper = BonjourWatcher.BonjourDBHelper.getInstance(requireContext());
                updateLoginAcount(selectedItem);

                recyclerview.post(new Runnable() {
                @Override
                public void run() {
                    DeviceConnectionActivity.gotoDeviceDetails( selectedItem );
                    setLoading(false);
                }
            });
            } else if (result instanceof GsonRes) {
                GsonRes resp = (GsonRes) result;
                if (resp.error_code != DeviceConnectionActivity.ERROR_CODE_WRONG_USERNAME_OR_PASSWORD) {
                    DeviceConnectionActivity.showLoginFailDialog();
                } else {
                    DeviceConnectionActivity.showAskLoginDialog(host, port, selectedItem.account, "", selectedItem.name, this);
                }
            }
        }


        setLoading(offLoading);
    }

    /**
     * Does nothing before onCreateView has found the layout.
     */
    public void showEmptyTextLayout() {
        if (layout_no_device != null)
            layout_no_device.setVisibility(
                    mAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns an array built from the live instance's list, or null when no instance is alive.
     */
    public static BonjourDeviceInfo[] getNearbyDeviceResult() {

        if (mThis == null)
            return null;

        BonjourDeviceInfo[] devicelists = mThis.devicelist.toArray(new BonjourDeviceInfo[0]);

        return devicelists;
    }

    public void getNearbyDeviceResult(BonjourDeviceInfo result, boolean isIpv6, String filter) {

        if (result == null)
            return;

        if (mAdapter == null)
            return;

        // The device is marked when its MAC appears exactly in the activity's marked list.
        boolean mark = false;
        if (DeviceConnectionActivity.getMarkedList() != null) {
            for (String mac : DeviceConnectionActivity.getMarkedList()) {
                if (result.macAddress.equals(mac)) {
                    mark = true;
                    break;
                }
            }
        }

        boolean isFound = false;
        for (int i = 0; i < devicelist.size(); i++) {
            if (devicelist.get(i).macAddress.equals(result.macAddress)) {
                isFound = true;

                Log.d(TAG, "checkBonjurDataUpdate, new:" + result.name
                        + " vs old:" + devicelist.get(i).name);
                // Only the address family of this result is compared and replaced: an IPv4 result
                // for a known MAC keeps the stored ip6Address, and an IPv6 one keeps ipAddress.
                boolean isItemUpdated = NVMUtils.checkBonjurDataUpdate(devicelist.get(i), result.name,
                        result.date, result.enjet_enable, mark, isIpv6 ? result.ip6Address : devicelist.get(i).ip6Address,
                        !isIpv6 ? result.ipAddress : devicelist.get(i).ipAddress);
                if (isItemUpdated) {
                    devicelist.get(i).isMarked = mark;
                    devicelist.get(i).name = result.name;
                    devicelist.get(i).enjet_enable = result.enjet_enable;
                    devicelist.get(i).date = result.date;
                    if (isIpv6)
                        devicelist.get(i).ip6Address = result.ip6Address;
                    else
                        devicelist.get(i).ipAddress = result.ipAddress;
                    mAdapter.setdata(devicelist);

                    mAdapter.filter(filter);
                }

                break;
            }
        }

        // A MAC not seen before is added as online, with the filter reapplied.
        if (!isFound) {
            result.isOnline = true;
            result.isMarked = mark;
            devicelist.add(new BonjourDeviceInfo(result));
            mAdapter.setdata(devicelist);

            mAdapter.filter(filter);
        }
        showEmptyTextLayout();
        // Any merged result ends the initial loading state.
        if (isLoading()) {
            setLoading(false);
        }
    }

    /**
     * Clears every device without reapplying a filter.
     */
    public void removeAllDevics(){
        devicelist.clear();
        mAdapter.setdata(devicelist);

        showEmptyTextLayout();
        if (isLoading()) {
            setLoading(false);
        }
    }

    /**
     * Only the first entry with an exactly equal MAC is removed; a null or unknown MAC leaves the
     * list as it is.
     */
    public void removeNearbyDeviceResult(String mac, String filter) {

        if (mac == null)
            return;

        for (int i = 0; i < devicelist.size(); i++) {
            if (devicelist.get(i).macAddress.equals(mac)) {
                devicelist.remove(i);
                mAdapter.setdata(devicelist);

                mAdapter.filter(filter);
                break;
            }
        }

        showEmptyTextLayout();
        if (isLoading()) {
            setLoading(false);
        }
    }

    /**
     * Acts on mThis, not necessarily this instance; starting to load also empties the list so
     * stale devices are not shown.
     */
    public void setFragmentLoading(boolean isLoading) {
        if (mThis == null)
            return;

        mThis.setLoading(isLoading);

        if (isLoading) {
            mThis.devicelist.clear();
            mThis.mAdapter.setdata(mThis.devicelist);
        }
    }

    @Override
    public void onLoginCancel(String mac) {
        // Cancelling only ends the activity's login progress; selectedItem keeps its earlier
        // credentials.
        DeviceConnectionActivity.onLoginProgress(false);
    }

    @Override
    public void onLoginSubmit(String host, int port, String account, String password, String mac) {
        boolean isIpv6 = TransferAgent.isIPv6Host(host);

        host = "https://" + ((isIpv6 && !host.startsWith("[")) ? "[" + host + "]" : host);

        // Uses selectedItem's MAC and name rather than the mac argument, and keeps the new account
        // and password only when login returns true.
        if (DeviceConnectionActivity.login(selectedItem.macAddress, account, password, host, port, selectedItem.name, true)){
            selectedItem.account = account;
            selectedItem.password = password;
        }
    }
}
