/*
 * Runs the final step of the group-setting wizard. It lists each selected device that has config
 * options, starts applying the settings, and tracks the result for each device. The adapter maps
 * every applySettings callback to a row index, and the fragment marks that row done and records
 * whether it succeeded. The Done button stays disabled until every row has reported. Done then
 * closes the activity, first showing the changed management passphrase when the activity asks for
 * it, and opening the reloading page only if every device succeeded.
 */
package com.Melberel.EnJet.GroupSetting;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.Adapter.GroupsetResultAdapter;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;
import com.Melberel.EnJet.utility.NVMUtils;

import java.util.ArrayList;

public class DeviceConnection_groupset_ResultFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "GroupsetResult";

    public DeviceConnection_groupset_ResultFragment() {
        // Required empty public constructor
    }

    public static DeviceConnection_groupset_ResultFragment newInstance() {
        return new DeviceConnection_groupset_ResultFragment();
    }

    /**
     * Holds only devices that have options, so its indexes, the adapter's rows and the flag arrays
     * all line up.
     */
    private ArrayList<DeviceConnection_groupset_Activity.DeviceConfigOptions> OptionsArray = new ArrayList<>();

    private GroupsetResultAdapter adapter = null;
    private RecyclerView recyclerView = null;

    /**
     * Parallel to OptionsArray. doneFlags marks rows that have reported, and okFlags records
     * whether that report was APPLY_OK.
     */
    private boolean[] doneFlags = null;
    private boolean[] okFlags = null;
    private Button btn_done = null;

    private boolean isAllSuccess = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_connection_groupset_result, container, false);

        RelativeLayout layout_back = (RelativeLayout) view.findViewById(R.id.layout_back);
        layout_back.setOnClickListener(this);

        btn_done = view.findViewById(R.id.btn_done);
        btn_done.setOnClickListener(this);

        // Order matters: btn_done must be found before showProgress disables it, and initView must
        // create the adapter before initData hands it the list.
        showProgress(true);
        initView(view);
        initData();

        // Posting defers applying to the main thread's queue, so it starts only after onCreateView
        // has returned.
        view.post(() -> DeviceConnection_groupset_Activity.applySettings((response, errorCode) -> {
            int item = adapter.showErrorCode(recyclerView, response, errorCode);
            // A negative row index or a null error code is ignored and leaves every flag
            // unchanged.
            if (item >= 0 && errorCode != null) {
                doneFlags[item] = true;
                okFlags[item] = errorCode == DeviceConnection_groupset_Activity.ApplyErrorCode.APPLY_OK;

                boolean isSuccess = true;
                int i = 0;
                // Scans from the first row and stops at the first row still pending, so completion
                // is detected only once every row is done, whatever order the rows report in. For
                // example, with three rows reporting in the order 2, 0, 1, only the third callback
                // lets i reach 3.
                for (; i < doneFlags.length ; i ++) {
                    if (doneFlags[i] == false) break;
                    if (!okFlags[i]) isSuccess = false;
                }

                // every device has reported its result
                if (i == doneFlags.length) {
                    // isSuccess is false if any row failed, and that decides whether gotoNextPage
                    // opens the reloading page.
                    isAllSuccess = isSuccess;
                    showProgress(false);
                }
            }
        }));
        return view;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.layout_back) {
            goBack();
        } else if (id == R.id.btn_done) {
            goNext();
        }
    }

    private void initView(View view) {
        adapter = new GroupsetResultAdapter(getActivity(), OptionsArray);
        DividerItemDecoration dividerItemDecoration =new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
    }

    private void initData() {

        for (BonjourDeviceInfo bonjourDeviceInfo : DeviceConnection_groupset_Activity.getBonjourDeviceList()) {
            DeviceConnection_groupset_Activity.DeviceConfigOptions deviceConfigOptions = DeviceConnection_groupset_Activity.getDeviceConfigOptions(bonjourDeviceInfo);
            // Devices without options are skipped, so the list can be shorter than the device
            // list.
            if (deviceConfigOptions == null) {
                continue;
            }
            OptionsArray.add(deviceConfigOptions);
        }

        adapter.setdata(OptionsArray);

        doneFlags = new boolean[OptionsArray.size()];
        okFlags = new boolean[OptionsArray.size()];

        Log.d(TAG, "apply with " + doneFlags.length + " devices");
    }

    private void goBack() {
        getActivity().finish();
    }

    private void goNext() {
        String pass = DeviceConnection_groupset_Activity.getMgmtPassphrase();
        // The hint appears only when the activity requests it and a passphrase is available. The
        // passphrase is formatted into the message, and dismissing the dialog continues to the
        // next page.
        if (DeviceConnection_groupset_Activity.isShowMgmtDialog() && pass != null) {
            NVMUtils.showAlertDialog(getActivity(),
                    getString(R.string.AlertHintTitle),
                    String.format(getString(R.string.HintManagementPasswordChangedMessage), pass),
                    false,
                    (dialogInterface, i) -> {gotoNextPage();});
        } else {
            gotoNextPage();
        }
    }

    private void gotoNextPage() {
        // The activity is finished in every case; the reloading page opens first only when all
        // devices applied successfully.
        if (isAllSuccess) DeviceConnection_groupset_Activity.gotoReloadingPage();
        getActivity().finish();
    }

    /**
     * Progress is shown only as a disabled Done button; re-enabling it is the only signal that
     * every device has reported.
     */
    private void showProgress(boolean bShow) {
        btn_done.setEnabled(!bShow);
    }

}
