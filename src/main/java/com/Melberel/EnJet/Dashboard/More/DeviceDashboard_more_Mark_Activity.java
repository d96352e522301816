/*
 * Lists devices from the Bonjour database so the user can mark some of them. initData loads every
 * stored device. While the activity is resumed, a BonjourWatcher flags found devices as online and
 * appends new ones. Marks are kept in shared preferences through NVMUtils: restoreMarkedDevices
 * copies them onto each device's isMarked and refreshes the adapter, and each mark change from the
 * adapter rewrites the stored set. Leaving returns RESULT_OK with "isDeviceSaved" after any save,
 * otherwise RESULT_CANCELED.
 */
package com.Melberel.EnJet.Dashboard.More;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.Adapter.DevicesWithCheckedAdapter;
import com.Melberel.EnJet.BaseActivity;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.fragment.LoadingFragment;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;
import com.Melberel.EnJet.utility.NVMUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import connect.bonjour.BonjourWatcher;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Marked device activity.
 *
 */
public class DeviceDashboard_more_Mark_Activity extends BaseActivity implements View.OnClickListener, SearchView.OnQueryTextListener,
        DevicesWithCheckedAdapter.OnMarkChangedListener {
    @SuppressWarnings("ConstantConditions")
    private static final boolean   DEBUG = false;
    /**
     * Holds the latest instance. onDestroy releases the helper only when this still points at the
     * instance being destroyed.
     */
    private static DeviceDashboard_more_Mark_Activity mThis;

    /**
     * The marked MACs last read from shared preferences, replaced on each restore.
     */
    private ArrayList<String> sharedPreferenceData;

    private DevicesWithCheckedAdapter mAdapter;
    /**
     * The one list shown by the adapter. initData and the discovery callback change it in place,
     * then hand it back through setdata.
     */
    private ArrayList<BonjourDeviceInfo> devicelist = new ArrayList<>();
    private RecyclerView recyclerview;
    private BonjourWatcher.BonjourDBHelper helper = null;
    private BonjourWatcher watcher = null;
    // The watcher holds its listeners weakly; this keeps the listener alive.
    private BonjourWatcher.BonjourEventListener listener;
    private TextView  tv_note;
    /**
     * Records whether any mark change was saved and how many items the last save held. goBack
     * reads both.
     */
    private boolean isSave = false;
    private int setSize = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_dashboard_more__mark);


        /* 上方狀態列顏色改為白底黑字 */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)                                         // 6.0以上，深色改成白色
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("MoreMark", null);

        mThis = this;
        recyclerview = findViewById(R.id.recyclerview);

        ImageButton btn_cancel = findViewById(R.id.btn_back);
        btn_cancel.setOnClickListener(this);
        TextView btn_cancel2 = findViewById(R.id.tv_back);
        btn_cancel2.setOnClickListener(this);
        tv_note = (TextView) findViewById(R.id.note);
        initView();
        initData();
    }

    private void initView() {
        mAdapter = new DevicesWithCheckedAdapter(this, this, devicelist);
        //add divider
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerview.addItemDecoration(dividerItemDecoration);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerview.setLayoutManager(mLayoutManager);
        recyclerview.setAdapter(mAdapter);
    }

    private void initData() {
        if (helper == null) {
            helper = BonjourWatcher.BonjourDBHelper.getInstance(this);
        }
        // Clearing first keeps a repeated call from duplicating entries.
        devicelist.clear();
        devicelist.addAll(helper.getAllData());
        // Marks are applied before the list is first shown.
        restoreMarkedDevices();

        if(!devicelist.isEmpty()){
            tv_note.setText(getString(R.string.MarkDevicesMessage));
        }
        else{
            // With no stored devices, the note text is left as it is and the divider is hidden.
            findViewById(R.id.divider2).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The posted runnable runs later, so it checks again that no watcher exists and that the
        // activity is still resumed. If onPause ran in between, it does nothing.
        tv_note.post(() -> {
            // onResume : re-execute watcher if needed.
            if (watcher == null && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)){
                watcher = new BonjourWatcher(this);
                listener = new BonjourWatcher.BonjourEventListener() {
                    @Override
                    public void onWatcherFound(String domain, BonjourDeviceInfo bonjourData) {
                        // List and view changes are made on the UI thread.
                        DeviceDashboard_more_Mark_Activity.this.runOnUiThread(() -> {
                            // update data list and adapter.
                            boolean in_list = false;
                            for (BonjourDeviceInfo data : devicelist) {
                                // Devices are matched by MAC ignoring case. A match is only
                                // flagged online, while an unmatched device is copied, flagged
                                // online and appended.
                                if (bonjourData.macAddress.equalsIgnoreCase(data.macAddress)) {
                                    data.isOnline = true;
                                    in_list = true;
                                    break;
                                }
                            }

                            // add device to device list
                            if(!in_list){
                                BonjourDeviceInfo newdevice = new BonjourDeviceInfo(bonjourData);
                                newdevice.isOnline = true;
                                devicelist.add(newdevice);
                            }
                            // refresh marked status from shared preference
                            restoreMarkedDevices();

                            if(!devicelist.isEmpty()){
                                tv_note.setText(getString(R.string.MarkDevicesMessage));
                            }
                            else{
                                findViewById(R.id.divider2).setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onWatcherLost(String domain) {
                    }
                    @Override
                    public void onWatcherFailed(BonjourWatcher.BonjourWatchError error, int errorcode, String error_name) {

                    }
                };
                watcher.addEventListener(listener);
                watcher.startBonjour(true, true);
            }


        });
    }


    @Override
    public void onPause() {
        super.onPause();
        // onPause : destroy and stop watcher if needed.

        if(watcher != null) {
            watcher.stopBonjour();
            watcher.release();
            watcher = null;
        }
    }

    /**
     * Each device is marked only if its MAC equals a stored MAC exactly, including case. For
     * example, stored {"AA:BB"} with devices "AA:BB" and "CC:DD" marks the first and clears the
     * second.
     */
    private void restoreMarkedDevices(){
        // init and acquire from shared preference.
        sharedPreferenceData = NVMUtils.getMarkedDevices(this);

        // sharedPreferenceData to adapter. (marked status update)
        for(int i=0;i < devicelist.size(); i++){
            boolean isMark = false;
            for(String mac: sharedPreferenceData){
                if(devicelist.get(i).macAddress.equals(mac)){
                    isMark = true;
                    break;
                }
            }
            devicelist.get(i).isMarked = isMark;
        }
        // update adapter.
        mAdapter.setdata(devicelist);
    }

    @Override
    public void onDestroy() {
        if(mThis == this) {
            helper.release();
            mThis = null;
        }
        super.onDestroy();
    }

    @Override
    public void updateProgress(LoadingFragment fragment, boolean bIsProgressing) {
// NO BASE ACTIVITY Loading fragment.
    }

    // Save marked devices to shared preference
    private void saveMarkedDevices(List<String> checkedItems) {
        NVMUtils.setMarkedDevices(this, new HashSet<String>(checkedItems));
        isSave = true;
        setSize = checkedItems.size();
    }

    /**
     * For example, marking one device and leaving gives RESULT_OK with "isDeviceSaved" true.
     * Marking and then unmarking all gives RESULT_OK with false. Making no change gives
     * RESULT_CANCELED.
     */
    private void goBack(){
        if(isSave){
            Intent extra = new Intent();
            extra.putExtra("isDeviceSaved", setSize > 0);
            setResult(RESULT_OK, extra);
            finish();
        }
        else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    ///////////////////////////////////////////////////////////
    // On click listener.
    ///////////////////////////////////////////////////////////
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
            case R.id.tv_back:
                goBack();
                break;
        }
    }

    ///////////////////////////////////////////////////////////
    // Search view (query) listener.
    ///////////////////////////////////////////////////////////
    public boolean onQueryTextSubmit(String query) {
        // The query is lower-cased before filtering. Returning false leaves SearchView's default
        // handling in place.
        query = query.toLowerCase();
        if (mAdapter != null) {
            mAdapter.filter(query);
        }
        return false;
    }

    public boolean onQueryTextChange(String newText) {
        newText = newText.toLowerCase();
        if (mAdapter != null) {
            mAdapter.filter(newText);
        }
        return false;
    }

    ///////////////////////////////////////////////////////////
    // DevicesWithCheckedAdapter.OnMarkChangedListener
    ///////////////////////////////////////////////////////////
    public void onMarkChanged(BonjourDeviceInfo data) {
        // The whole marked list from the adapter is saved, not only the changed device.
        saveMarkedDevices(mAdapter.getMarkedItems());
    }

    /**
     * System back reports the same result as the back controls. goBack finishes the activity
     * itself.
     */
    public void onBackPressed() {
        goBack();
    }
}
