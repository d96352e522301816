/*
 * Lists discovered devices so the user can pick a group to configure together, then hands the
 * picks to the wizard activity. A BonjourWatcher is started in onResume and torn down in onStop.
 * Its found, lost and failed events update devicelist on the UI thread, and each change is pushed
 * to the adapter through doFilterDevice, which also toggles the empty-state layout. The two band
 * checkboxes and the adapter's item clicks both edit selectedList, the MAC addresses of chosen
 * devices, and that list drives the Next button. goNext turns those MACs back into device records
 * and passes them to the activity, along with the first device's outdoor flag and regulatory
 * domain.
 */
package com.Melberel.EnJet.RegularWizard;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.Adapter.DeviceGroupsetSelectionAdapter;
import com.Melberel.EnJet.ExtenderWizard.BaseWizardFragment;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import connect.bonjour.BonjourWatcher;
import connect.gson.metadata.GsonRules;

import java.util.ArrayList;
import java.util.List;

public class WizardGroupSelectorFragment extends BaseWizardFragment<DeviceWizardActivity> {

    private static final String TAG = "WizardGroup";
    private static final boolean DEBUG = false;

    public static WizardGroupSelectorFragment newInstance() {
        WizardGroupSelectorFragment fragment = new WizardGroupSelectorFragment();
        return fragment;
    }

    // data
    private ArrayList<BonjourDeviceInfo> devicelist = new ArrayList<>();
    /**
     * MAC addresses of chosen devices, in click order; goNext keeps that order, so the first entry
     * supplies the outdoor flag and domain for the run.
     */
    private List<String> selectedList = new ArrayList<>();
    private BonjourWatcher watcher = null;
    private BonjourWatcher.BonjourEventListener listener;
    private Handler handler = new Handler();
    /**
     * Band filter flags, both on at start; the checkbox listeners only write them in their else
     * branch, so at least one stays true.
     */
    private boolean is24g = true, is5g = true;

    // adapter
    private DeviceGroupsetSelectionAdapter mAdapter;

    // view
    private Button btn_next;
    private RecyclerView recyclerview;
    private CheckBox checkbox_2_4g, checkbox_5g;
    private RelativeLayout layout_no_data;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getRootActivity().setToolbarView(false);

        // Built in onCreate rather than onCreateView, so the adapter and its data outlive a
        // recreated view; it is handed the same devicelist object this fragment mutates.
        mAdapter = new DeviceGroupsetSelectionAdapter(getContext(), devicelist);
        mAdapter.setOnItemClickListener(new DeviceGroupsetSelectionAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(NVMUtils.GroupSetSelectionResultType type, String mac, boolean selected) {
                // Only SUCCESS changes the selection: selected true adds the MAC, and false
                // removes one occurrence of it.
                if (type == NVMUtils.GroupSetSelectionResultType.SUCCESS) {
                    if (selected)
                        selectedList.add(mac);
                    else
                        selectedList.remove(mac);

                    boolean done = !selectedList.isEmpty();
                    // reset the filter when nothing is selected
                    if (!done) doFilterDevice(true);
                    setNextButton(done);

                } else if (type == NVMUtils.GroupSetSelectionResultType.WRONG_REGULAR_DOMAIN) {

                    NVMUtils.showErrorAlert(getActivity(),
                        getString(R.string.Error), getString(R.string.RegularNotAllowedMessage), null);
                }
            }
            @Override
            public void onItemClickNotificationOutdoorType(boolean isIndoor) {

                // The callback passed to the alert re-sends the current list and selection to the
                // adapter once the alert is handled.
                NVMUtils.showErrorAlert(getActivity(), getString(R.string.AlertHintTitle),
                    isIndoor? getString(R.string.FilterIndoorMessage) : getString(R.string.FilterOutdoorMessage),
                    () -> mAdapter.setdata(devicelist, selectedList)
                );
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_wizard_group_selector, container, false);
        findViews(rootView);
        setListeners(rootView);
        initView();
        return rootView;
    }

    private void findViews(View rootview) {
        btn_next = (Button) rootview.findViewById(R.id.btn_next);
        recyclerview = (RecyclerView) rootview.findViewById(R.id.recyclerview);
        checkbox_2_4g = (CheckBox) rootview.findViewById(R.id.checkbox_2_4g);
        checkbox_5g = (CheckBox) rootview.findViewById(R.id.checkbox_5g);
        layout_no_data = (RelativeLayout) rootview.findViewById(R.id.layout_no_data);
    }

    private void setListeners(View view) {
        view.findViewById(R.id.layout_cancel).setOnClickListener(v -> goCancel());

        btn_next.setOnClickListener(v -> goNext());

        checkbox_2_4g.setOnCheckedChangeListener((v, isChecked) -> {
            // Unchecking the only checked band is undone with toggle; that re-check fires this
            // listener again with isChecked true, so the else branch still runs. Any band change
            // clears the selection, so a group is always picked under the current band filter.
            if (!isChecked && !checkbox_5g.isChecked())
                v.toggle();
            else {
                is24g = isChecked;
                selectedList.clear();
                doFilterDevice(true);
                setNextButton(false);
            }
        });

        checkbox_5g.setOnCheckedChangeListener((v, isChecked) -> {
            if (!isChecked && !checkbox_2_4g.isChecked())
                v.toggle();
            else {
                is5g = isChecked;
                selectedList.clear();
                doFilterDevice(true);
                setNextButton(false);
            }
        });

        listener = new BonjourWatcher.BonjourEventListener() {
            @Override
            public void onWatcherFound(String key, BonjourDeviceInfo bonjourDevice) {

                // Events that arrive after the fragment has left its activity are dropped. The
                // work is posted to the UI thread because it edits devicelist and the adapter.
                if (getActivity() != null) {

                    getActivity().runOnUiThread(() -> {

                        // Only devices for which showExtenderMode is false and that are not
                        // already controlled are offered for grouping.
                        if (!NVMUtils.showExtenderMode(bonjourDevice.model) && !bonjourDevice.is_controlled)
                            addBonjourDevice(bonjourDevice);

                        showProgressBar(false);
                    });
                }
            }
            @Override
            public void onWatcherLost(String key) {

                if (getActivity() != null) {

                    getActivity().runOnUiThread(() -> {

                        removeBonjourDevice(key);
                        showProgressBar(false);
                    });
                }
            }
            @Override
            public void onWatcherFailed(BonjourWatcher.BonjourWatchError error, int code, String message) {

                if (getActivity() != null) {

                    getActivity().runOnUiThread(() -> {

                        // On failure the discovered list and selection are emptied in both this
                        // fragment and the adapter, then re-rendered without re-filtering, so the
                        // empty-state layout shows once the adapter reports no items.
                        devicelist.clear();
                        selectedList.clear();
                        mAdapter.removeAllSelectedItems();

                        doFilterDevice(false);
                        showProgressBar(false);
                    });
                }
            }
        };
    }

    private void initView() {
        // The selection lives in the fragment across view recreation, so Next starts enabled if
        // devices are still chosen.
        boolean enabled = !selectedList.isEmpty();
        setNextButton(enabled);

        recyclerview.setNestedScrollingEnabled(false);
        recyclerview.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerview.setAdapter(mAdapter);

        // Listeners are attached before this, so a box whose state differs from its flag fires its
        // listener, which clears the selection and refilters.
        checkbox_2_4g.setChecked(is24g);
        checkbox_5g.setChecked(is5g);

        doFilterDevice(true);
    }

    private void setNextButton(boolean enabled) {
        // set button status
        btn_next.setAlpha(enabled ? 1f : 0.5f);
        // The disabled state is also shown at half opacity.
        btn_next.setEnabled(enabled);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The null check stops a second watcher on repeated resumes, and onStop nulls it so the
        // next resume starts a fresh one. The start is posted through the handler, and onStop
        // removes pending posts, so a start queued just before stop does not run.
        if (watcher == null) {
            handler.post(() -> {
                watcher = new BonjourWatcher(getContext());
                watcher.addEventListener(listener);

                showProgressBar(true);
                watcher.startBonjour(true, true);
            });
        }
    }

    private void addBonjourDevice(BonjourDeviceInfo device) {
        boolean isExist = false;
        for (BonjourDeviceInfo boj: devicelist) {
            // Duplicates are detected by macAddress: a second found event for a MAC already listed
            // is ignored, and the first record is kept.
            if (boj.macAddress.equals(device.macAddress)) {
                isExist = true;
                break;
            }
        }

        if (!isExist) {
            devicelist.add(device);
            doFilterDevice(false);
        }
    }

    private void removeBonjourDevice(String key) {
        if (key == null) return;

        for (BonjourDeviceInfo device: devicelist) {

            if (key.equals(device.macAddress)) {
                // The break right after remove is required, because continuing the for-each after
                // removing from the ArrayList would throw ConcurrentModificationException. Only
                // the first matching device is removed.
                devicelist.remove(device);
                selectedList.remove(key);
                mAdapter.removeSelectedItem(key);
                doFilterDevice(false);
                break;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        handler.removeCallbacksAndMessages(null);

        if (watcher != null) {
            watcher.stopBonjour();
            watcher.release();
            watcher = null;
        }

        showProgressBar(false);
    }

    @Override
    public void goNext() {

        // Selected MACs are matched back to device records in selection order. For example,
        // selection [B, A] yields devices [B, A], so B sets the outdoor flag and domain; a MAC no
        // longer in devicelist is skipped.
        List<BonjourDeviceInfo> selectedDeviceList = new ArrayList<>();
        for (String selectedSN: selectedList) {
            for (BonjourDeviceInfo device: devicelist) {
                if (selectedSN.equals(device.macAddress))
                    selectedDeviceList.add(device);
            }
        }

        if (selectedDeviceList.size() == 0) return;
        // Activity state is reset first, and only then are the outdoor flag, domain and device
        // list for this run stored.
        getRootActivity().resetData();
        getRootActivity().setIsOutdoor(selectedDeviceList.get(0).outdoor);
        // The device's reg_domain tag string is looked up as a RegDomainType constant through
        // fromTag.
        getRootActivity().setRegDomain((GsonRules.RegDomainType) AttributeValidator.RestEnum.fromTag(GsonRules.RegDomainType.class, selectedDeviceList.get(0).reg_domain));
        getRootActivity().setBonjourDeviceList(selectedDeviceList);
        getRootActivity().gotoNextFragment(WizardGroupResultFragment.newInstance());
    }

    // set data
    private void doFilterDevice(boolean refresh) {

        // The band filter is applied only on refresh calls with an empty selection. Discovery
        // events (refresh false) and an active selection leave the current filter in place.
        if (refresh && selectedList.isEmpty())
            mAdapter.filter(is24g, is5g, null);

        mAdapter.setdata(devicelist, selectedList);

        // The empty-state layout follows the adapter's item count after filtering, not the size of
        // devicelist.
        layout_no_data.setVisibility((mAdapter.getItemCount() == 0)? View.VISIBLE : View.GONE);
    }

    // progress
    private void showProgressBar(boolean visible) {
    }
}
