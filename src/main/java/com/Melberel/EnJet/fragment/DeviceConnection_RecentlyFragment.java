/*
 * Lists the devices stored by the Bonjour database helper in a RecyclerView and starts a login
 * when an online row is tapped. The list is loaded from the helper once the view exists.
 * updateRecentlyItem and removeRecentlyItem then keep it in step as devices appear or vanish, and
 * updateLoginAccount does so after a login succeeds. A tap fills in stored or default credentials
 * and calls DeviceConnectionActivity.login. The result comes back through loginResult, which saves
 * the account and opens the device details, or asks for credentials again. The last instance built
 * with a parent is kept statically so resetData can reload it.
 */
package com.Melberel.EnJet.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

public class DeviceConnection_RecentlyFragment extends LoadingFragment implements LoginDialogFragment.LoginDialogListener {
    private static final boolean DEBUG = false;

    /**
     * Static handle to the last instance created with a parent. resetData reloads through it, and
     * onDestroy clears it and releases the helper only while it still points at the instance being
     * destroyed.
     */
    private static DeviceConnection_RecentlyFragment mThis = null;
    private RecyclerView recyclerview;
    public DevicesAdapter mAdapter;
    /**
     * Backing list handed to the adapter. Every change to it is followed by mAdapter.setdata so
     * the rows are redrawn from it.
     */
    private final ArrayList<BonjourDeviceInfo> devicelist = new ArrayList<>();
    private BonjourWatcher.BonjourDBHelper helper = null;
    /**
     * Copy of the tapped row. loginResult and onLoginSubmit read and update its credentials, so a
     * tap must have set it before either runs.
     */
    private BonjourDeviceInfo selectedItem;

    /**
     * Host and port of the last tap-started login, reused when the credential dialog has to be
     * shown again.
     */
    private String host;
    private int port;
    private String username;
    private String password;

    public DeviceConnection_RecentlyFragment() {
        super("RecentFrag");
    }

    public DeviceConnection_RecentlyFragment(LoadingActivity parent) {
        super("RecentFrag", parent);
        mThis = this;
    }

    public static final DeviceConnection_RecentlyFragment newInstance(LoadingActivity parent) {
        return new DeviceConnection_RecentlyFragment(parent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View container_view = inflater.inflate(R.layout.fragment_recently, container, false);
        recyclerview = container_view.findViewById(R.id.recyclerview);

        // Set up the adapter
        mAdapter = new DevicesAdapter(requireContext(), devicelist);

        // Set the OnItemClickListener on the adapter
        mAdapter.setOnItemClickListener(new DevicesAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                // A copy is taken so that filling in credentials below does not change the entry
                // held in devicelist.
                selectedItem = new BonjourDeviceInfo(devicelist.get(position));
                // Taps on offline rows are ignored.
                if (!selectedItem.isOnline) return;

                final String modelName = selectedItem.model;
                final boolean modelFwChecking = NVMUtils.checkModelFwVersion(modelName, selectedItem.version);
                // When the firmware check fails for this model, a dialog is shown whose second
                // button opens the model's upgrade URL in a browser, and no login is attempted.
                if (!modelFwChecking) {
                    final String modelFwDownloadUrl = NVMUtils.getModelFwUpgradeUrl(modelName);
                    NVMUtils.showDialog(requireActivity(),
                            getString(R.string.AlertHintTitle),
                            String.format(getString(R.string.ModelFwCheckMessage), selectedItem.model),
                            R.string.OK,
                            R.string.Quick_Install_Guide,
                            R.color.colorPrimaryCyan,
                            R.color.colorPrimaryCyan,
                            false,
                            (dialog1, which1) -> dialog1.dismiss(),
                            (dialog12, which12) -> {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(modelFwDownloadUrl));
                                startActivity(browserIntent);
                                dialog12.dismiss();
                            });
                    return;
                }

                // Stored credentials are looked up by the upper-cased MAC. If nothing is stored,
                // or the stored account is empty, the default account is used instead, with null
                // username or password turned into "".
                BonjourDeviceInfo foundData = helper.queryDeviceInfo(selectedItem.macAddress.toUpperCase());
                if (foundData == null || foundData.account == null || foundData.account.isEmpty()) {
                    Account account = NVMUtils.getDefaultAccount(requireContext());
                    selectedItem.account = account.username == null ? "" : account.username;
                    selectedItem.password = account.password != null ? account.password : "";
                } else {
                    selectedItem.account = foundData.account;
                    selectedItem.password = foundData.password;
                }
                // An IPv6 address is preferred and wrapped in brackets, for example fe80::1
                // becomes [fe80::1]. When the IPv6 address is empty, the IPv4 address is used as
                // is.
                host = selectedItem.ip6Address.isEmpty() ? selectedItem.ipAddress : ("[" + selectedItem.ip6Address + "]");
                port = NVMUtils.getHostPort();
                DeviceConnectionActivity.login(
                        selectedItem.macAddress,
                        selectedItem.account,
                        selectedItem.password,
                        host,
                        port,
                        selectedItem.name, false);
            }

            @Override
            public void onClickItemLogin(int position) {
                // Acts only when the fragment's context is a DeviceConnectionActivity.
                if (requireContext() instanceof DeviceConnectionActivity) {
                    DeviceConnectionActivity parent = (DeviceConnectionActivity) requireContext();
                    parent.gotoDeviceLoginSetting(devicelist.get(position));
                }
            }
        });
        mAdapter.setOnItemLongClickListener(new DevicesAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, final int position) {
                NVMUtils.showDeleteAlert(requireActivity(), devicelist.get(position).name, getString(R.string.ApDeleteMessage), true,
                        (dialog, which) -> {
                            BonjourDeviceInfo info = new BonjourDeviceInfo(devicelist.get(position));
                            // The row is deleted from the database and from the list only if the
                            // helper holds data for the upper-cased MAC. Otherwise confirming the
                            // dialog changes nothing.
                            if (helper.hasData(info.macAddress.toUpperCase())) {
                                helper.deleteData(info.macAddress);
                                devicelist.remove(position);
                                mAdapter.setdata(devicelist);
                            }
                        }, null);
            }
        });

        // Set up the RecyclerView
        recyclerview.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerview.setAdapter(mAdapter);

        DividerItemDecoration itemDecorator = new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL);
        recyclerview.addItemDecoration(itemDecorator);

        return container_view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading runs here, after onCreateView has created mAdapter, because addData calls
        // mAdapter.setdata.
        addData();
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
     * Returns true for a device not yet stored. In that case it is added and the whole list is
     * reloaded from the database. For a known device only the account and password are updated,
     * and the list is left as it is.
     */
    public boolean updateLoginAccount(BonjourDeviceInfo info) {
        boolean isNew;
        if (!helper.hasData(info.macAddress.toUpperCase())) {
            helper.addData(info);
            resetData();
            mAdapter.setdata(devicelist);
            isNew = true;
        } else {
            helper.updateLoginAccount(info.macAddress, info.account, info.password);
            isNew = false;
        }

        return isNew;
    }

    public void loginResult(Object response) {
        boolean isCompleted = false;
        if (response != null) {
            // A LoginInfo response means success. The credentials in selectedItem are saved, and
            // opening the details and clearing the loading state are posted to the RecyclerView's
            // UI thread.
            if (response instanceof LoginInfo) {
                isCompleted = true;
                updateLoginAccount(selectedItem);
                recyclerview.post(new Runnable() {
                    @Override
                    public void run() {
                        DeviceConnectionActivity.gotoDeviceDetails(selectedItem);
                        DeviceConnection_RecentlyFragment.this.setLoading(false);
                    }
                });
            } else if (response instanceof GsonRes) {
                final GsonRes res = (GsonRes) response;
                // A wrong username or password reopens the credential dialog with the account
                // prefilled and an empty password. Any other GsonRes error shows the failure
                // dialog.
                if (res.error_code == DeviceConnectionActivity.ERROR_CODE_WRONG_USERNAME_OR_PASSWORD) {
                    DeviceConnectionActivity.showAskLoginDialog(host, port, selectedItem.account, "", selectedItem.name, this);
                } else {
                    DeviceConnectionActivity.showLoginFailDialog();
                }
            }
        }

        // Loading stays on only on success, where the posted runnable turns it off after opening
        // the details. Null or unrecognised responses end loading here.
        setLoading(isCompleted);
    }

    private void addData() {
        // The helper is fetched on the first load and kept, so that onDestroy can release it.
        if (helper == null) {
            helper = BonjourWatcher.BonjourDBHelper.getInstance(requireContext());
        }

        devicelist.clear();
        devicelist.addAll(helper.getAllData());
        setMarkedDevices();
        mAdapter.setdata(devicelist);
    }

    /**
     * Flags each row whose MAC exactly equals an entry in the activity's marked list and unflags
     * every other row. When that list is null, the existing flags are left untouched.
     */
    public void setMarkedDevices() {
        if (DeviceConnectionActivity.getMarkedList() == null) return;

        for (int i = 0; i < devicelist.size(); i++) {
            devicelist.get(i).isMarked = false;
            for (String markedmac : DeviceConnectionActivity.getMarkedList()) {
                if (devicelist.get(i).macAddress.equals(markedmac)) {
                    devicelist.get(i).isMarked = true;
                    break;
                }
            }
        }
    }

    public static void resetData() {
        if (mThis != null) {
            mThis.addData();
        }
    }

    /**
     * Updates only devices already in the list; an unknown MAC is ignored here. The row's current
     * fields, with nulls turned into "", are compared with info, and info is written to the
     * database only when checkBonjurDataUpdate reports a change. The row is then replaced by a
     * copy of info marked online and keeping the row's previous marked flag.
     */
    public void updateRecentlyItem(BonjourDeviceInfo info) {
        // Before onCreateView has created the adapter, the call is ignored.
        if (mAdapter == null) return;

        for (int i = 0; i < devicelist.size(); i++) {
            BonjourDeviceInfo old = devicelist.get(i);
            String macAddress = old.macAddress == null ? "" : old.macAddress;
            if (macAddress.equals(info.macAddress)) {
                String modelName = old.name == null ? "" : old.name;
                String upgradeStatus = old.date == null ? "" : old.date;
                boolean isEnJetEnabled = old.enjet_enable;
                boolean isSelected = old.isMarked;
                String ip6 = old.ip6Address == null ? "" : old.ip6Address;
                String ip = old.ipAddress == null ? "" : old.ipAddress;
                boolean isUpdated = NVMUtils
                        .checkBonjurDataUpdate(info, modelName, upgradeStatus, isEnJetEnabled, isSelected, ip6, ip);
                if (isUpdated) helper.updateData(info);

                // Update item data
                info.isOnline = true;
                info.isMarked = isSelected;
                devicelist.set(i, new BonjourDeviceInfo(info));
                mAdapter.setdata(devicelist);
                break;
            }
        }
    }

    /**
     * Marks the row with this MAC offline. A null key marks every row offline instead of stopping
     * at the first match. Any pending loading state is ended either way.
     */
    public void removeRecentlyItem(final String uniqueKey) {
        for (int i = 0; i < devicelist.size(); i++) {
            if (uniqueKey == null || devicelist.get(i).macAddress.equals(uniqueKey)) {
                devicelist.get(i).isOnline = false;
                mAdapter.setdata(devicelist);
                if (uniqueKey != null) break;
            }
        }

        if (isLoading()) {
            setLoading(false);
        }
    }

    @Override
    public void onLoginCancel(String host) {
        // Tells the activity that the login attempt has stopped.
        DeviceConnectionActivity.onLoginProgress(false);
    }

    @Override
    public void onLoginSubmit(String host, int port, String username, String password, String
            managerName) {
        boolean is_ipv6host = TransferAgent.isIPv6Host(host);
        host = "https://" + (is_ipv6host && !host.startsWith("[") ? "[" + host + "]" : host);
        boolean result = DeviceConnectionActivity.login(selectedItem.macAddress, username, password, host, port, selectedItem.name, false);
        // save account and password when login succeeds
        if (result) {
            selectedItem.account = username;
            selectedItem.password = password;
        }
    }
}
