/*
 * Shows, as a list, the per-device status of the group requests run by
 * DeviceConnection_groupset_Activity. Requests start on the first view creation and stop when the
 * fragment is destroyed. setAdapterData rebuilds the rows from the activity's options map and
 * enables Done only when no device reports an error code or missing data. Tapping a row either
 * opens a login dialog for a device whose login failed or simply retries its request. The dialog
 * reports back through the LoginDialogListener callbacks, which rely on the stored row index, and
 * Done picks the next fragment from the operating mode.
 */
package com.Melberel.EnJet.GroupSetting;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.Adapter.DeviceGroupsetLoginStatusAdapter;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.View.LoginDialogFragment;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;
import com.Melberel.EnJet.utility.NVMUtils;

import connect.gson.Account;
import connect.gson.metadata.GsonRules;

import java.util.ArrayList;
import java.util.Map;

public class DeviceConnection_groupset_LoginStatusFragment extends Fragment implements View.OnClickListener,
        LoginDialogFragment.LoginDialogListener
{
    private static final boolean DEBUG = false;
    private static final String TAG = "GroupSetLoginStatus";

    private RecyclerView recyclerview;
    private ProgressBar progressbar;

    private Button btn_done;

    /**
     * Rows rebuilt by setAdapterData. The field is replaced rather than cleared, so the item
     * listeners always read the current list.
     */
    private ArrayList<DeviceOptionsResult> devicelist = new ArrayList<>();
    private DeviceGroupsetLoginStatusAdapter mAdapter;

    /**
     * processStatus keeps the Done state across view recreation. isInit limits loading data and
     * starting requests to the first view creation of this instance.
     */
    private boolean processStatus = false, isInit = true;

    public static DeviceConnection_groupset_LoginStatusFragment newInstance() {
        return new DeviceConnection_groupset_LoginStatusFragment();    }

    /**
     * Index of the row whose login dialog is open. onLoginCancel and onLoginSubmit read this
     * instead of their macAddr argument.
     */
    private int position = 0;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        NVMUtils.updateStatusBarColor(getActivity(), R.color.bg_color_grey_default);
        View rootView = inflater.inflate(R.layout.fragment_device_connection_groupset_login_status, container, false);

        RelativeLayout layout_back = rootView.findViewById(R.id.layout_back);
        layout_back.setOnClickListener(this);

        btn_done = rootView.findViewById(R.id.btn_done);
        btn_done.setOnClickListener(this);

        recyclerview = rootView.findViewById(R.id.recyclerview);
        progressbar = rootView.findViewById(R.id.progressbar);

        mAdapter = new DeviceGroupsetLoginStatusAdapter(getContext(), devicelist);
        mAdapter.setOnItemClickListener(new DeviceGroupsetLoginStatusAdapter.OnItemClickListener() {
            @Override
            public void onItemClickDelete(int position) {
                // isLast is true when only one row remains. Confirming that delete leaves the
                // screen instead of removing the device.
                showDeleteAlertDialog(position, devicelist.size() > 1 ? false : true);
            }

            @Override
            public void onClickItemLogin(int position) {
                DeviceConnection_groupset_Activity.DeviceConfigOptions configOptions = DeviceConnection_groupset_Activity.getDeviceConfigOptions(devicelist.get(position).bonjourDeviceInfo);
                // A login failure reopens the login dialog, prefilled with the last retry
                // credentials or, failing that, the stored account looked up by upper-cased MAC.
                // Any other state clears the retry account and retries straight away.
                if (configOptions.getRequestErrorCode() == DeviceOptionsResult.RequestErrorCode.LOGIN_ACCOUNT_FAIL) {
                    DeviceConnection_groupset_LoginStatusFragment.this.position = position;
                    Account retryAccount = configOptions.getRetryAccount() != null ? configOptions.getRetryAccount() : DeviceConnection_groupset_Activity.getDBLoginAccount(configOptions.macAddress.toUpperCase());
                    showAskLoginDialog(retryAccount, configOptions.getDeviceName());
                } else {
                    configOptions.setRetryAccount(null);
                    DeviceConnection_groupset_Activity.retryDeviceRequest(devicelist.get(position).bonjourDeviceInfo);
                }

            }
        });

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        recyclerview.addItemDecoration(dividerItemDecoration);
        recyclerview.setNestedScrollingEnabled(false);
        recyclerview.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerview.setAdapter(mAdapter);

        if(isInit){
            isInit = false;
            setAdapterData();
            // Requests start only here, once per fragment instance, and stop in onDestroy.
            DeviceConnection_groupset_Activity.startDeviceRequests(); //Start Requesting
        }

        // Runs on every view creation, so a recreated Done button matches the last computed
        // status.
        setNextButton(processStatus);

        return rootView;
    }

    private void showDeleteAlertDialog(int position , boolean isLast)
    {
        NVMUtils.showDeleteAlert(getActivity(),
                devicelist.get(position).bonjourDeviceInfo.name,
                getString(R.string.ApDeleteMessage),
                true,
                (dialog, id) -> {
                    if (isLast) {
                        getActivity().onBackPressed();
                    }
                    else {
                        DeviceConnection_groupset_Activity.removeBonjourDevice(devicelist.get(position).bonjourDeviceInfo);
                        setAdapterData();
                    }
                },
                null);
    }

    private void showProgress(boolean show) {
    }

    /**
     * Removes any open "asklogin" dialog and passes the device name in quotes plus the prefill
     * credentials. It sets this fragment as target so the dialog can report back. A null account
     * is swapped for a new Account before its fields are read, and the method always returns true.
     */
    private boolean showAskLoginDialog(Account account, String deviceName) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("asklogin");

        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        LoginDialogFragment dlog = new LoginDialogFragment();
        Bundle args = new Bundle();
        args.putString("deviceName", "\"" +deviceName+ "\"");
        if(account == null){
            account = new Account();
        }
        args.putString("username", account.username);
        args.putString("password", account.password);
        dlog.setArguments(args);
        dlog.setTargetFragment(DeviceConnection_groupset_LoginStatusFragment.this, 0);
        dlog.show(ft, "asklogin");

        return true;
    }

    private void setNextButton(boolean enable)
    {
        // The disabled state is shown at half opacity.
        btn_done.setAlpha(enable?1:(float)0.5);
        btn_done.setEnabled(enable);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {

        switch(v.getId())
        {
            case R.id.btn_done:
                goNext();
                break;

            case R.id.layout_back:
                goBack();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with startDeviceRequests in onCreateView. Because it is tied to onDestroy rather
        // than onDestroyView, requests keep running while only the view is torn down.
        DeviceConnection_groupset_Activity.stopDeviceRequests();
        super.onDestroy();
    }

    private void goBack(){
        getActivity().onBackPressed();
    }

    private void goNext(){
        // The first value of the op-mode map decides the route, so the map needs at least one
        // entry. STA and WDS_STA go to AP connection; every other mode goes to network settings.
        GsonRules.OpMode opMode = com.Melberel.EnJet.GroupSetting.DeviceConnection_groupset_Activity.getOpMode().values().iterator().next();
        if (opMode == GsonRules.OpMode.STA || opMode == GsonRules.OpMode.WDS_STA)
            com.Melberel.EnJet.GroupSetting.DeviceConnection_groupset_Activity.gotoNextFragment(DeviceConnection_groupset_APConnectionFragment.newInstance());
        else
            com.Melberel.EnJet.GroupSetting.DeviceConnection_groupset_Activity.gotoNextFragment(DeviceConnection_groupset_NetworkSettingFragment.newInstance());

    }

    /**
     * Rebuilds the rows from the activity's options map, hands them to the adapter and recomputes
     * whether Done is allowed.
     */
    public void setAdapterData()
    {

        Log.d(TAG,"setAdapterData");

        devicelist = new ArrayList<>();

        boolean isntWorking = false;
        for (Map.Entry<BonjourDeviceInfo, DeviceConnection_groupset_Activity.DeviceConfigOptions> entry : DeviceConnection_groupset_Activity.getDeviceConfigOptionsMap().entrySet()) {
            DeviceOptionsResult.RequestErrorCode errorCode = entry.getValue().getRequestErrorCode();
            DeviceOptionsResult.ApplyStatus applyStatus = entry.getValue().getStatus();

            // One device with a non-null error code or MISSING_DATA status flips this to true, and
            // |= keeps it there. Example: three devices, one with an error code, disables Done.
            isntWorking |= errorCode != null || applyStatus == DeviceOptionsResult.ApplyStatus.MISSING_DATA;

            devicelist.add(new DeviceOptionsResult(entry.getKey(), errorCode, applyStatus));
        }

        mAdapter.setdata(devicelist);
        processStatus = !isntWorking;
        setNextButton(processStatus);
    }

    @Override
    public void onLoginCancel(String macAddr) {
        // Clears the retry credentials, so a later tap on a still-failing row prefills from the
        // stored account, then redraws that row.
        DeviceConnection_groupset_Activity.DeviceConfigOptions deviceConfig = DeviceConnection_groupset_Activity.getDeviceConfigOptions(devicelist.get(position).bonjourDeviceInfo);
        deviceConfig.setRetryAccount(null);
        mAdapter.updateItem(position);
    }
    @Override
    public void onLoginSubmit(String host, int port, String username, String password, String macAddr) {
        DeviceConnection_groupset_Activity.DeviceConfigOptions deviceConfig = DeviceConnection_groupset_Activity.getDeviceConfigOptions(devicelist.get(position).bonjourDeviceInfo);
        // The submitted credentials are stored as the retry account before retrying, so they
        // prefill the dialog if the login fails again.
        deviceConfig.setRetryAccount(new Account(username, password));
        DeviceConnection_groupset_Activity.retryDeviceRequest(devicelist.get(position).bonjourDeviceInfo);
    }
}
