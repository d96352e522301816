/*
 * Lists Wi-Fi devices found over Bonjour, lets the user filter them by operating mode, band, EnJet
 * and WDS through a popup, and collects a multi-device selection, which it hands to
 * DeviceConnection_groupset_Activity's static setters before moving to the login-status fragment.
 * onCreate builds the adapter and its selection callbacks, onCreateView binds views and runs
 * initData, onResume does a one-time location-permission, location-setting and Wi-Fi check and
 * starts a watcher, and onStop stops and releases it. devicelist (discovered devices) and
 * selectedList (chosen MACs) are shared by all these paths and pushed to the adapter through
 * doFilterDevice. The static mThis lets the host activity route the location-settings result back
 * through handleActivityResult.
 */
package com.Melberel.EnJet.GroupSetting;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.Adapter.DeviceGroupsetSelectionAdapter;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;
import com.Melberel.EnJet.utility.NVMUtils;

import connect.bonjour.BonjourWatcher;
import connect.gson.metadata.GsonRules;
import connect.gson.metadata.GsonRules.WifiRadioType;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Handles its own view clicks and receives EasyPermissions grant and deny callbacks for the
 * location request.
 */
public class DeviceConnection_groupset_DeviceSelectionFragment extends Fragment implements View.OnClickListener, EasyPermissions.PermissionCallbacks{
    private static final String TAG = "GroupSetDeviceSelection";
    private static final boolean DEBUG = false;
    private static final int REQUEST_PERMISSION_LOCATION = 109;

    private RecyclerView recyclerview;
    private Button btn_next;

    /**
     * Every discovered device that is not already controlled, with at most one entry per MAC; the
     * adapter gets this same list on each doFilterDevice call and does the filtering itself.
     */
    private ArrayList<BonjourDeviceInfo> devicelist = new ArrayList<>();
    private BonjourWatcher watcher = null;
    private BonjourWatcher.BonjourEventListener listener;
    private Handler handler = new Handler();
    private DeviceGroupsetSelectionAdapter mAdapter;
    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this instance, so an
     * older instance being destroyed cannot wipe a newer one's registration.
     */
    private static DeviceConnection_groupset_DeviceSelectionFragment mThis = null;

    private PopupWindow popupWindow;
    private TextView textview_opmode, textview_support_enjet, textview_24g, textview_5g, textview_wds;
    private RelativeLayout layout, layout_container,layout_title;

    // Filter parameters
    private GsonRules.OpMode opMode = GsonRules.OpMode.ACCESS_POINT, opMode0 = null;
    private boolean supportEnjet = true;
    private boolean support_wds_enable = false;
    private boolean is24g = true, is5g = true;

    /**
     * Offsets passed to showAtLocation when the filter popup is shown.
     */
    private final int x = 0, y = 190;

    /**
     * isInited stops the filter popup from opening automatically in initData; inited makes the
     * permission and Wi-Fi check in onResume run once per instance.
     */
    private boolean isInited = false;
    private boolean inited = false;
    private View view_mask;

    // selected device list
    private List<String> selectedList = new ArrayList<>();

    // Create a new instance of this fragment
    public static DeviceConnection_groupset_DeviceSelectionFragment newInstance() {
        return new DeviceConnection_groupset_DeviceSelectionFragment();
    }

    /**
     * Call before the view is created to skip the popup that initData would otherwise open on
     * first display.
     */
    public void setInited() {
        isInited = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mThis = DeviceConnection_groupset_DeviceSelectionFragment.this;

        // The adapter keeps a reference to devicelist, and it is built here rather than in
        // onCreateView so it survives view recreation along with the selection.
        mAdapter = new DeviceGroupsetSelectionAdapter(getContext(), devicelist);
        mAdapter.setOnItemClickListener(new DeviceGroupsetSelectionAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final NVMUtils.GroupSetSelectionResultType type, String mac, boolean check) {
                // On success the MAC is added or removed, and the Next button is enabled only
                // while at least one device is selected.
                if (type == NVMUtils.GroupSetSelectionResultType.SUCCESS) {
                    if (check) {
                        selectedList.add(mac);
                    } else {
                        selectedList.remove(mac);
                    }

                    boolean isListEmpty = selectedList.isEmpty();
                    // Unchecking the last device re-runs the filter, because doFilterDevice only
                    // calls filter when the selection is empty.
                    if (isListEmpty) {
                        doFilterDevice(true);
                    }

                    setNextButton(!isListEmpty);
                } else if (type == NVMUtils.GroupSetSelectionResultType.WRONG_REGULAR_DOMAIN) {
                    NVMUtils.showErrorAlert(getActivity(), getString(R.string.Error), getString(R.string.RegularNotAllowedMessage), null);
                }
            }

            @Override
            public void onItemClickNotificationOutdoorType(boolean isOutdoor) {
                // When the alert closes, the adapter is reset from devicelist and selectedList,
                // which this callback leaves untouched, so the rejected check is not kept on
                // screen.
                NVMUtils.showErrorAlert(getActivity(), getString(R.string.AlertHintTitle)
                        ,getString(isOutdoor ? R.string.FilterIndoorMessage : R.string.FilterOutdoorMessage)
                        ,() -> mAdapter.setdata(devicelist, selectedList));
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_device_connection_groupset_device_selection, container, false);

        RelativeLayout layout_back = (RelativeLayout) rootView.findViewById(R.id.layout_back);
        layout_back.setOnClickListener(this);

        btn_next = (Button) rootView.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);

        layout_container = (RelativeLayout) rootView.findViewById(R.id.layout_container);
        layout_title = (RelativeLayout) rootView.findViewById(R.id.layout_title);
        textview_opmode = (TextView) rootView.findViewById(R.id.textview_opmode);
        textview_support_enjet = (TextView) rootView.findViewById(R.id.textview_support_enjet);
        textview_24g = (TextView) rootView.findViewById(R.id.textview_24g);
        textview_5g = (TextView) rootView.findViewById(R.id.textview_5g);
        textview_wds= (TextView) rootView.findViewById(R.id.textview_wds);
        textview_opmode.setOnClickListener(this);
        textview_support_enjet.setOnClickListener(this);
        textview_wds.setOnClickListener(this);
        textview_24g.setOnClickListener(this);
        textview_5g.setOnClickListener(this);
        recyclerview = (RecyclerView) rootView.findViewById(R.id.recyclerview);

        view_mask = rootView.findViewById(R.id.view_mask);

        // Must follow the findViewById calls, because setFilterView and setNextButton write to
        // those views.
        initData();

        return rootView;
    }

    /**
     * Shows the current filter chips, sets the Next button from any selection that survived view
     * recreation, builds the watcher listener and attaches the adapter.
     */
    private void initData() {
        // set filter parameters
        setFilterView();

        setNextButton(!selectedList.isEmpty());

        // Each callback may arrive off the main thread, so it posts to the UI thread before
        // touching devicelist or the adapter, and does nothing once the fragment is detached.
        listener = new BonjourWatcher.BonjourEventListener() {
            @Override
            public void onWatcherFound(String key, BonjourDeviceInfo info) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // Devices already marked as controlled are never listed.
                        if (!info.is_controlled) {
                            addBonjourDevice(info);
                        }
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
            public void onWatcherFailed(BonjourWatcher.BonjourWatchError error, int errorCode, String errorMessage) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        devicelist.clear();
                        selectedList.clear();
                        mAdapter.removeAllSelectedItems();
                        doFilterDevice(false);
                        showProgressBar(false);
                    });
                }
            }
        };

        recyclerview.setNestedScrollingEnabled(false);
        recyclerview.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerview.setAdapter(mAdapter);

        // Applies the stored filter now; it only takes effect when nothing is selected.
        doFilterDevice(true);
        // Posted rather than called directly so the popup is built after onCreateView has returned
        // its root view.
        if (isInited == false) {
            isInited = true;
            handler.post(() -> showPopupWindow(x, y));
        }
    }

    /**
     * Disabled is shown as half-transparent as well as non-clickable.
     */
    private void setNextButton(boolean enabled) {
        btn_next.setAlpha(enabled ? 1.0f : 0.5f);
        btn_next.setEnabled(enabled);
    }

    @Override
    public void onDestroy() {
        if (mThis == this) {
            mThis = null;
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // If permissions are missing, checkPermissions starts the request, and the Wi-Fi step
        // continues from onPermissionsGranted instead.
        if (!inited) {
            inited = true;
            if (checkPermissions()) {
                checkWifiRequirement();
            }
        }

        // The watcher is created lazily and re-checked with isResumed inside the post, so a pause
        // before the post runs starts no scan; onStop nulls it so each resume creates a fresh one.
        if (watcher == null) {
            handler.post(() -> {
                if (!isResumed()) return;
                watcher = new BonjourWatcher(getContext());
                watcher.addEventListener(listener);

                showProgressBar(true);
                watcher.startBonjour(true, true);
            });
        }
    }

    /**
     * Ignores a MAC already in devicelist without refreshing; a new device triggers
     * doFilterDevice(false), which re-sends the data without re-running filter or clearing the
     * selection.
     */
    private void addBonjourDevice(BonjourDeviceInfo info) {
        boolean exits = false;
        for (BonjourDeviceInfo i : devicelist) {
            if (i.macAddress.equals(info.macAddress)) {
                exits = true;
                break;
            }
        }

        if (!exits) {
            devicelist.add(info);
            doFilterDevice(false);
        }
    }

    /**
     * Removes the first device whose MAC equals key and drops it from both selections; a null key
     * is ignored.
     */
    private void removeBonjourDevice(String key) {
        if (key == null) {
            return;
        }

        for (BonjourDeviceInfo i : devicelist) {
            if (key.equals(i.macAddress)) {
                devicelist.remove(i);
                selectedList.remove(key);
                mAdapter.removeSelectedItem(key);
                doFilterDevice(false);
                // Leaving the loop right after remove is required, since continuing a for-each
                // over a list just modified would throw ConcurrentModificationException.
                break;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops and releases the watcher so discovery does not run while the fragment is not
        // visible.
        if (watcher != null) {
            watcher.stopBonjour();
            watcher.release();
            watcher = null;
        }

        showProgressBar(false);
    }

    /**
     * Edits made in the popup stay in its widgets and in opMode0; only Apply copies them into the
     * filter fields, so dismissing any other way discards them.
     */
    public void showPopupWindow(final int x, final int y) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        layout = (RelativeLayout) inflater.inflate(R.layout.layout_popupwindow_filter, null);
        opMode0 = opMode;//用于暂存选中的 opMode
        TextView tv_opmode = (TextView) layout.findViewById(R.id.tv_opmode);
        CheckBox checkbox_2_4g = (CheckBox) layout.findViewById(R.id.checkbox_2_4g);
        CheckBox checkbox_5g = (CheckBox) layout.findViewById(R.id.checkbox_5g);
        ImageView im_opmode_go = (ImageView) layout.findViewById(R.id.im_opmode_go);
        RelativeLayout layout_wds = (RelativeLayout) layout.findViewById(R.id.layout_wds);
        // switch_enjet is bound to R.id.switch_wds and holds the WDS setting, while switch_bridge
        // below is bound to R.id.switch_enjet and holds supportEnjet.
        ToggleButton switch_enjet = (ToggleButton) layout.findViewById(R.id.switch_wds);
        switch_enjet.setChecked(support_wds_enable);
        switch_enjet.setOnCheckedChangeListener((buttonView, isChecked) -> setOpModeView(opMode0, tv_opmode, isChecked));
        //判断是否需要显示wds
        setWdsLayout(opMode0, layout_wds);
        setOpModeView(opMode0, tv_opmode, support_wds_enable);
        tv_opmode.setOnClickListener(view -> {
            showOpmodePicker(tv_opmode, layout_wds, checkbox_2_4g.isChecked(), checkbox_5g.isChecked(), switch_enjet.isChecked());
        });
        // With both bands checked the mode is locked: the arrow is hidden and the label is greyed
        // and disabled. For example, is24g true and is5g false leaves the picker open with four
        // modes.
        boolean only_11axq = (is24g && is5g);
        im_opmode_go.setVisibility(only_11axq ? View.GONE : View.VISIBLE);
        tv_opmode.setEnabled(!only_11axq);
        tv_opmode.setTextColor(getResources().getColor(only_11axq ?R.color.text_color_grey:R.color.textColorPrimary));

        ToggleButton switch_bridge = (ToggleButton) layout.findViewById(R.id.switch_enjet);
        switch_bridge.setChecked(supportEnjet);

        checkbox_2_4g.setChecked(is24g);
        // Checking 2.4G while 5G is checked forces the pending mode back to ACCESS_POINT, the only
        // mode the picker offers for dual band.
        checkbox_2_4g.setOnCheckedChangeListener((buttonView, isChecked) -> {
            boolean only_11axq1 = isChecked && checkbox_5g.isChecked();
            im_opmode_go.setVisibility(only_11axq1 ? View.GONE : View.VISIBLE);
            tv_opmode.setEnabled(!only_11axq1);
            tv_opmode.setTextColor(getResources().getColor(only_11axq1?R.color.text_color_grey:R.color.textColorPrimary));
            if (isChecked){
                if (checkbox_5g.isChecked()) {
                    opMode0 = GsonRules.OpMode.ACCESS_POINT;
                    setWdsLayout(opMode0, layout_wds);
                    setOpModeView(opMode0, tv_opmode, support_wds_enable);
                }
            }else {
                // keep at least one band checked
                if(!checkbox_5g.isChecked()){
                    // toggle re-checks the box, which fires this listener again with isChecked
                    // true; with 5G unchecked that pass only re-enables the mode label, so one
                    // band always stays checked.
                    buttonView.toggle();
                }
            }
        });
        checkbox_5g.setChecked(is5g);
        checkbox_5g.setOnCheckedChangeListener((buttonView, isChecked) -> {
            boolean only_11axq1 = isChecked && checkbox_2_4g.isChecked();
            im_opmode_go.setVisibility(only_11axq1 ? View.GONE : View.VISIBLE);
            tv_opmode.setEnabled(!only_11axq1);
            tv_opmode.setTextColor(getResources().getColor(only_11axq1?R.color.text_color_grey:R.color.textColorPrimary));
            // Mirrors the 2.4G listener: dual band resets the pending mode to ACCESS_POINT, and
            // unchecking the last band is reverted by toggle.
            if (isChecked && checkbox_2_4g.isChecked()){
                opMode0 = GsonRules.OpMode.ACCESS_POINT;
                setWdsLayout(opMode0, layout_wds);
                setOpModeView(opMode0, tv_opmode, support_wds_enable);
            }else if (!isChecked && !checkbox_2_4g.isChecked()){
                // keep at least one band checked
                buttonView.toggle();
            }
        });

        Button btn_apply = (Button) layout.findViewById(R.id.btn_apply);
        // support_wds_enable is true only if the WDS row is visible and its switch is on, so a
        // mode that hides the row clears it even when the switch was left on.
        btn_apply.setOnClickListener(view -> {
            opMode = opMode0;
            supportEnjet = switch_bridge.isChecked();
            support_wds_enable = layout_wds.getVisibility() == View.VISIBLE && switch_enjet.isChecked();
            is24g = checkbox_2_4g.isChecked();
            is5g = checkbox_5g.isChecked();
            setFilterView();

            // 清空已选设备列表
            selectedList.clear();

            doFilterDevice(true);

            setNextButton(false);

            opMode0 = null;
            // dismiss fires the dismiss listener, which restores the list; the field is then
            // nulled.
            popupWindow.dismiss();
            popupWindow = null;
        });

        popupWindow = new PopupWindow(getContext());

        // blur the list behind the popup
        Bitmap bitmapBg = NVMUtils.takeSnapshotOfView(layout_container, layout_container.getWidth(), layout_container.getHeight());
        Bitmap blurBitmapBg = NVMUtils.blur(getActivity(), bitmapBg, 15f);
        if (blurBitmapBg != null) {
            Drawable drawable = new BitmapDrawable(getResources(), blurBitmapBg);
            view_mask.setBackground(drawable);
            layout_container.setVisibility(View.GONE);
            view_mask.setVisibility(View.VISIBLE);
        }

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                view_mask.setVisibility(View.GONE);
                layout_container.setVisibility(View.VISIBLE);
            }
        });
        // A touch outside closes the popup without Apply, so staged edits are dropped and opMode0
        // is overwritten the next time the popup opens.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setContentView(layout);

        // Shown after 200 ms, anchored to the activity's R.id.container at top center and shifted
        // by x and y.
        handler.postDelayed(() -> {
            popupWindow.showAtLocation((View) getActivity().findViewById(R.id.container), Gravity.TOP | Gravity.CENTER, x, y);
        }, 200);
    }

    private void layoutTheView() {
    }

    /**
     * Each chip is hidden when its setting is off; single-band filters use the "only" strings,
     * e.g. is24g true with is5g false shows groupset_2_4g_only_text and hides the 5G chip.
     */
    private void setFilterView() {
        setOpModeView(opMode, textview_opmode, support_wds_enable);
        textview_support_enjet.setVisibility(supportEnjet ? View.VISIBLE : View.GONE);
        textview_24g.setVisibility(is24g ? View.VISIBLE : View.GONE);
        textview_24g.setText(getString(is24g && is5g ? R.string.groupset_2_4g_text : R.string.groupset_2_4g_only_text));
        textview_5g.setVisibility(is5g ? View.VISIBLE : View.GONE);
        textview_5g.setText(getString(is24g && is5g ? R.string.groupset_5g_text : R.string.groupset_5g_only_text));
        textview_wds.setVisibility(support_wds_enable ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        // Tapping any of the five filter chips reopens the filter popup.
        switch (view.getId()) {
            case R.id.btn_next:
                goNext();
                break;
            case R.id.textview_opmode:
            case R.id.textview_support_enjet:
            case R.id.textview_24g:
            case R.id.textview_5g:
            case R.id.textview_wds:
                showPopupWindow(x, y);
                break;
            case R.id.layout_back:
                goBack();
                break;
            default:
                break;
        }
    }

    private void goBack() {
        getActivity().onBackPressed();
    }

    /**
     * Builds the device list in selection order and stops at the first device whose model firmware
     * check fails, offering a dialog whose second button opens that model's upgrade URL; nothing
     * is handed on in that case.
     */
    private void goNext() {
        // save the selected device list.
        int wdscount = 0, nonwdscount = 0;
        List<BonjourDeviceInfo> deviceInfoList = new ArrayList<>();
        for (String sid : selectedList) {
            for (BonjourDeviceInfo i : devicelist) {
                if (sid.equals(i.macAddress)) {
                    if (!NVMUtils.checkModelFwVersion(i.model, i.version)){
                        String upgrade_url = NVMUtils.getModelFwUpgradeUrl(i.model);
                        NVMUtils.showDialog(requireActivity(),
                                getString(R.string.AlertHintTitle),
                                String.format(getString(R.string.ModelFwCheckMessage),i.model),
                                R.string.OK, R.string.Quick_Install_Guide,
                                R.color.colorPrimaryCyan, R.color.colorPrimaryCyan, false,
                                (dialogInterface, i1) -> dialogInterface.dismiss(),
                                (dialogInterface, i12) -> {
                                    startActivity(new Intent(Intent.ACTION_VIEW , Uri.parse(upgrade_url)));
                                    dialogInterface.dismiss();
                                });
                        return;
                    }
                    deviceInfoList.add(i);

                    // Counts devices with and without WDS support so the WDS and mixed flags can
                    // be derived below.
                    if (i.support_wds_setting){
                        wdscount++;
                    }else{
                        nonwdscount++;
                    }
                }
            }
        }

        // Empty when no selected MAC still matches a discovered device, e.g. after all of them
        // were lost.
        if (deviceInfoList.size() == 0) {
            return;
        }
        // Get the check box 2.4G, 5G is checked or not.
        WifiRadioType[] types;
        // Dual band maps to three radios (24G, 5G and 5G2), and a single band maps to just its own
        // radio.
        if (is24g && is5g) {
            types = new WifiRadioType[]{WifiRadioType.RADIO_24G, WifiRadioType.RADIO_5G,
                    WifiRadioType.RADIO_5G2};
        } else {
            WifiRadioType type = is24g ? WifiRadioType.RADIO_24G : WifiRadioType.RADIO_5G;
            types = new WifiRadioType[]{type};
        }

        // The activity's op modes are cleared first, then the chosen opMode is assigned to each
        // radio in types.
        DeviceConnection_groupset_Activity.resetOpMode();
        for(WifiRadioType type:types) {
            DeviceConnection_groupset_Activity.setOpMode(type, opMode);
        }

        DeviceConnection_groupset_Activity.setEnjetSupport(supportEnjet);
        // WDS is enabled only when every chosen device supports it; mixed is set when both kinds
        // are present, e.g. 2 WDS and 1 non-WDS gives WDS false and mixed true.
        DeviceConnection_groupset_Activity.setWdsSupport(wdscount > 0 && nonwdscount == 0);
        DeviceConnection_groupset_Activity.setP2pAndNormalMixed(wdscount > 0 && nonwdscount > 0);

        DeviceConnection_groupset_Activity.setSupportRadioTypes(types);
        // Taken from the first device in selection order.
        DeviceConnection_groupset_Activity.setIsOutdoor(deviceInfoList.get(0).outdoor);

        DeviceConnection_groupset_Activity.setBonjourDeviceList(deviceInfoList);
        DeviceConnection_groupset_Activity.gotoNextFragment(DeviceConnection_groupset_LoginStatusFragment.newInstance());
    }

    /**
     * Dual band offers only ACCESS_POINT, and a single band offers four modes; the picker starts
     * at the label's current text, and a pick updates opMode0, the WDS row and the label.
     */
    private void showOpmodePicker(TextView opmode_txtView, RelativeLayout wds_layout
            , boolean enable_24g, boolean enable_5g, boolean enable_WDS) {
        ArrayList<GsonRules.OpMode> list = new ArrayList<>();
        list.add(GsonRules.OpMode.ACCESS_POINT);
        if(!(enable_24g && enable_5g)) {
            list.add(GsonRules.OpMode.WDS_AP);
            list.add(GsonRules.OpMode.WDS_STA);
            list.add(GsonRules.OpMode.STA);
        }
        NVMUtils.showEnumListPicker(getActivity(), list, opmode_txtView.getText().toString(), numberPicker -> {
            opMode0 = list.get(((NumberPicker) numberPicker).getValue());
            boolean enable = setWdsLayout(opMode0, wds_layout);
            setOpModeView(opMode0, opmode_txtView, enable && enable_WDS);
        });
    }
    /**
     * Returns whether the WDS row is now visible, so callers can combine it with the switch state.
     */
    private boolean setWdsLayout(GsonRules.OpMode opmode, RelativeLayout wds_layout){
        boolean enable_wds = (opmode == GsonRules.OpMode.ACCESS_POINT || opmode == GsonRules.OpMode.STA);
        wds_layout.setVisibility(enable_wds?View.VISIBLE:View.GONE);
        return enable_wds;
    }

    /**
     * The label is the mode's display tag; the WDS flag does not change the text.
     */
    private void setOpModeView(GsonRules.OpMode opmode, TextView opmode_txtView, boolean isSupportWds){
        String txt = opmode.getDisplayTag(getContext(), true);
        opmode_txtView.setText(txt);
    }

    private void showProgressBar(boolean show) {
    }

    /**
     * Re-filters only when asked to and nothing is selected; otherwise it just re-sends the data
     * so an existing selection is not disturbed.
     */
    private void doFilterDevice(boolean clearSelected) {
        if (clearSelected && selectedList.isEmpty()) {
            mAdapter.filter(opMode, supportEnjet, support_wds_enable, is24g, is5g, null);
        }

        mAdapter.setdata(devicelist, selectedList);
    }

    private WifiManager wifi = null;

    /**
     * Wi-Fi is turned on only once location is already enabled; otherwise the location dialog
     * takes over and handleActivityResult only re-checks location.
     */
    private void checkWifiRequirement() {
        if (enableLocationRequest()) {
            setWifiEnable();
        }
    }

    /**
     * EasyPermissions also re-invokes this method once every permission is granted, but the Wi-Fi
     * step proceeds from onPermissionsGranted.
     */
    @AfterPermissionGranted(REQUEST_PERMISSION_LOCATION)
    private boolean checkPermissions() {
        String[] perms = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
        if ( EasyPermissions.hasPermissions(getContext(), perms) ) {
            return true;
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_ask_again), REQUEST_PERMISSION_LOCATION, perms);
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // EasyPermissions needs the raw result to dispatch the grant and deny callbacks below.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        checkWifiRequirement();
    }

    /**
     * If the user chose never to be asked again, a dialog points to app settings; otherwise an
     * error alert closes the activity when dismissed.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                .setTitle(R.string.title_settings_dialog)
                .setRationale(R.string.rationale_ask_again).build().show();
        } else {
            showPermissionErrorDialog();
        }
    }

    /**
     * The settings screen is opened via the activity's startActivityForResult, so the activity
     * receives the result and must forward it here; mThis is null when no instance is alive.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mThis == null) {
            return;
        }

        // resultCode is not used; the location setting is read again directly instead.
        if (requestCode == REQUEST_ENABLE_LOCATION) {
            if (!mThis.checkLocationEnable()) {
                mThis.showPermissionErrorDialog();
            }
        }
    }

    /**
     * Closing this alert finishes the host activity, so the flow cannot continue without location.
     */
    private void showPermissionErrorDialog() {
        NVMUtils.showErrorAlert(getActivity(),
                getString(R.string.Error),
                getString(R.string.wifi_scan_ask_enable_gps),
                () -> getActivity().finish());
    }

    private final static int REQUEST_ENABLE_LOCATION = 103;
    /**
     * Returns true when location is already on; otherwise it shows a dialog whose OK opens
     * location settings and whose Cancel shows the closing error, and returns false.
     */
    private boolean enableLocationRequest() {
        if (!checkLocationEnable()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.title_settings_gps)
                    .setMessage(getResources().getString(R.string.rationale_ask_settings_gps))
                    .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            getActivity().startActivityForResult(intent, REQUEST_ENABLE_LOCATION);
                        }
                    }).setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            showPermissionErrorDialog();
                        }
                    }).show();
            return false;
        }

        return true;
    }

    private boolean checkLocationEnable() {
        // Starts at OFF so a missing setting counts as location disabled.
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        try {
            locationMode = Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE);

        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    /**
     * Turns Wi-Fi on only if it is currently off and returns the resulting state.
     */
    private boolean setWifiEnable() {
        wifi = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        boolean enable = wifi.isWifiEnabled();
        if (!enable) {
            enable = wifi.setWifiEnabled(true);
        }

        return enable;
    }
}
