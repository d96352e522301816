/*
 * Fragment for the network configuration tab: it shows the Ethernet addressing mode and the
 * spanning tree state as labels, keeps locally edited copies of both configs, and opens an editor
 * activity for each. The dashboard pushes values in through setEthernetInfo and
 * setSpanningTreeConfig, and reads edits back through the static getters. These getters work
 * through mThis, the most recently constructed instance. Patches combine the server copy held by
 * DeviceDashboard_config with the edited copy through DirtyPatcher. Backup data is read from the
 * labels exactly as they are displayed.
 */
package com.Melberel.EnJet.Dashboard.Configurations;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.Dashboard.DeviceDashboardActivity;
import com.Melberel.EnJet.Dashboard.DeviceDashboard_config;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.storage.DeviceBackup_Info;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.gson.metadata.DirtyPatcher;

import connect.gson.EthernetInfo;
import connect.gson.SpanningTreeConfig;
import connect.gson.metadata.GsonRules;

public class Tab_DeviceDashboard_config_Network extends Fragment implements View.OnClickListener {
    private static final boolean DEBUG = false;
    private TextView textview_network_management,textview_spanning_tree;
    private ImageView iv_spanning_go;
    private NestedScrollView scrollView;
    /**
     * Set by every constructor call, so the newest instance wins; cleared in onDestroy, after
     * which every static getter returns null.
     */
    private static Tab_DeviceDashboard_config_Network mThis;
    /**
     * Edited copy; null means there is no local edit and readers fall back to
     * DeviceDashboard_config's server value.
     */
    private EthernetInfo ethernetInfo;
    private SpanningTreeConfig spanningTreeConfig;
    private Button btn_backup;
    // flag to lock/unlock spanning tree controls
    private boolean spanningTreeLock = false;

    public Tab_DeviceDashboard_config_Network() {
        mThis = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_tab__device_dashboard_config__network, container, false);
        textview_spanning_tree=(TextView)view.findViewById(R.id.textview_spanning_tree);
        textview_spanning_tree.setOnClickListener(this);
        textview_network_management=(TextView)view.findViewById(R.id.textview_network_management);
        textview_network_management.setOnClickListener(this);
        scrollView=(NestedScrollView) view.findViewById(R.id.scrollView);
        ImageView iv_network_go=(ImageView)view.findViewById(R.id.iv_network_go);
        iv_network_go.setOnClickListener(this);

        iv_spanning_go=(ImageView) view.findViewById(R.id.iv_spanning_go);
        iv_spanning_go.setOnClickListener(this);
        btn_backup=(Button) view.findViewById(R.id.btn_backup);
        btn_backup.setOnClickListener(this);
        setData();

        return view;
    }

    private void setData(){
        // Placeholder until a set call supplies real values; getBackupData reads these labels
        // back.
        textview_network_management.setText("--");
        textview_spanning_tree.setText("--");
    }

    /**
     * Ethernet controls
     */
    public void setEthernetInfo(EthernetInfo ethernetInfo, boolean dirty) {
        // A dirty value is kept as a new EthernetInfo built from the argument; a clean value
        // clears the edit, so later reads use the server copy. The label is refreshed in both
        // cases.
        this.ethernetInfo = dirty ? new EthernetInfo(ethernetInfo) : null;
        if(ethernetInfo != null) {
            // The label shows DHCP only when mode equals the DHCP tag; any other mode, including
            // null, shows Static IP.
            boolean isDHCP = GsonRules.DhcpMode.DHCP.getTag().equals(ethernetInfo.mode);
            textview_network_management.setText(getString(isDHCP ? R.string.DHCP : R.string.Static_IP));
        }
    }

    private boolean checkEthernetInfo() {
        // Lazily seeds the edit from a copy of the server config, so editing never changes the
        // server object; returns false when neither exists.
        if(this.ethernetInfo == null) {
            this.ethernetInfo = (DeviceDashboard_config.getEthernetInfo() == null) ? null : new EthernetInfo(DeviceDashboard_config.getEthernetInfo());
        }
        return (this.ethernetInfo != null);
    }

    public static EthernetInfo getEditedEthernetInfo() {
        return mThis == null ? null : mThis.ethernetInfo;
    }

    public static EthernetInfo getEthernetInfoPatch() {
        if(mThis == null) {
            return null;
        }

        // With no server config there is nothing to patch against, so the edited copy itself
        // (possibly null) is returned; otherwise the result comes from DirtyPatcher.patchClass
        // applied to the server value and the edit.
        return (DeviceDashboard_config.getEthernetInfo() == null) ? mThis.ethernetInfo :
                DirtyPatcher.patchClass(DeviceDashboard_config.getEthernetInfo(), mThis.ethernetInfo);
    }

    /**
     * Spanning tree
     */
    public void setSpanningTreeConfig(SpanningTreeConfig spanningTreeConfig, boolean dirty) {
        // Same dirty rule as setEthernetInfo: copy on dirty, clear on clean, and the label follows
        // the argument either way.
        this.spanningTreeConfig = dirty ? new SpanningTreeConfig(spanningTreeConfig) : null;
        if(spanningTreeConfig != null) {
            textview_spanning_tree.setText(getString(spanningTreeConfig.enable ? R.string.Enable : R.string.Disable));
        }
    }

    private boolean checkSpanningTreeConfig() {
        if(this.spanningTreeConfig == null) {
            this.spanningTreeConfig = (DeviceDashboard_config.getSpanningTreeConfig() == null) ? null : new SpanningTreeConfig(DeviceDashboard_config.getSpanningTreeConfig());
        }
        return (this.spanningTreeConfig != null);
    }

    public static SpanningTreeConfig getSpanningTreeConfigPatch() {
        if(mThis == null) {
            return null;
        }

        // This patch does not consult spanningTreeLock; only getEditedSpanningTreeConfig does.
        return (DeviceDashboard_config.getSpanningTreeConfig() == null) ? mThis.spanningTreeConfig :
                DirtyPatcher.patchClass(DeviceDashboard_config.getSpanningTreeConfig(), mThis.spanningTreeConfig);
    }

    public static SpanningTreeConfig getEditedSpanningTreeConfig() {
        // While locked, callers see no edited spanning tree config even if one is stored.
        return (mThis == null || mThis.spanningTreeLock) ? null : mThis.spanningTreeConfig;
    }

    public void updateSpanningTreeLock(boolean lockFlag) {
        spanningTreeLock = lockFlag;

        // A locked row is disabled, dimmed to half alpha, and its arrow is removed from the layout
        // (GONE), so it cannot be tapped.
        textview_spanning_tree.setEnabled(!spanningTreeLock);
        textview_spanning_tree.setAlpha(spanningTreeLock ? 0.5f : 1.0f);

        iv_spanning_go.setEnabled(!spanningTreeLock);
        iv_spanning_go.setVisibility(spanningTreeLock ? View.GONE : View.VISIBLE);
    }

    public void setControlled() {
        // Makes the whole tab read-only: it is dimmed and every descendant is disabled through the
        // recursion below.
        scrollView.setAlpha((float) 0.5);
        disableEnableControls(false, scrollView);
    }
    /**
     * Depth-first walk: each child is set enabled and clickable and nested groups are recursed
     * into; the root group itself only gets setEnabled.
     */
    private void disableEnableControls(boolean enable, ViewGroup vg){
        vg.setEnabled(enable);
        for (int i = 0; i < vg.getChildCount(); i++){
            View child = vg.getChildAt(i);
            child.setEnabled(enable);
            child.setClickable(enable);
            if (child instanceof ViewGroup){
                disableEnableControls(enable, (ViewGroup)child);
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent=new Intent();
        Bundle bundle=new Bundle();
        switch(v.getId()) {
            case R.id.textview_network_management:
            case R.id.iv_network_go:
                EthernetInfo ethernetInfo = DeviceDashboard_config.getEthernetInfo();

                // use edited ethernetInfo if present elsewhere go to server
                EthernetInfo selectedInfo = (this.ethernetInfo == null) ? ethernetInfo : this.ethernetInfo;
                // if there is no config information then return
                if(selectedInfo == null) {
                    return;
                }

                // DHCP state is taken from the server config
                boolean isDHCP = ethernetInfo != null && GsonRules.DhcpMode.DHCP.getTag().equals(ethernetInfo.mode);

                intent.setClass(getActivity(), DeviceDashboard_config_Network_Management.class);
                bundle.putSerializable("config", selectedInfo);
                bundle.putString("device_name", DeviceDashboardActivity.getDeviceName());
                bundle.putString("dhcp_ip", isDHCP ? DeviceDashboardActivity.getDeviceIp() : null);
                intent.putExtras(bundle);
                // Started from the host activity, so the result arrives in DeviceDashboardActivity
                // under this request code, not in this fragment.
                getActivity().startActivityForResult(intent, DeviceDashboardActivity.RESULT_CODE_CONFIG_NETWORK_MANAGEMENT);
                break;

            case R.id.textview_spanning_tree:
            case R.id.iv_spanning_go:
                // use edited spanningTreeConfig if present elsewhere go to server
                SpanningTreeConfig spanningTreeConfig = this.spanningTreeConfig;
                spanningTreeConfig = (spanningTreeConfig == null) ? DeviceDashboard_config.getSpanningTreeConfig() : spanningTreeConfig;

                // if there is no config information then return
                if(spanningTreeConfig == null) {
                    return;
                }

                intent.setClass(getActivity(), DeviceDashboard_config_Network_SpanningTree.class);
                bundle.putSerializable("config", spanningTreeConfig);
                bundle.putString("device_name", DeviceDashboardActivity.getDeviceName());
                intent.putExtras(bundle);
                getActivity().startActivityForResult(intent, DeviceDashboardActivity.RESULT_CODE_CONFIG_NETWORK_SPANNING);
                break;

            case R.id.btn_backup:
                // Backup is handled only when the parent fragment is a DeviceDashboard_config;
                // otherwise the tap does nothing.
                if(getParentFragment() instanceof DeviceDashboard_config) {
                    ((DeviceDashboard_config) getParentFragment()).checkPermissionForBackupDialog();
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static reference only if it still points here, so destroying an older
        // instance does not drop a newer one.
        if(mThis == this) {
            mThis = null;
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        NVMUtils.hideKeyboard(getActivity());
    }

    /**
     * provide the backup data for DeviceDashboard_Config
     * @return null if there is no instance else the DeviceBackup_Info instance
     */
    public static DeviceBackup_Info getBackupData() {
        if(mThis == null) {
            return null;
        }

        DeviceBackup_Info backupInfo = new DeviceBackup_Info();
        // Backup takes the labels as shown, so before any set call they hold "--".
        // spanningTreeProtocol is false only when the label equals the Disable string resource; "--"
        // counts as true.
        backupInfo.network_managerment = mThis.textview_network_management.getText().toString();
        // The Disable string is looked up through the label's own context before the comparison.
        backupInfo.spanningTreeProtocol = !mThis.textview_spanning_tree.getText().toString().equals(mThis.textview_spanning_tree.getContext().getString(R.string.Disable));

        return backupInfo;
    }
}
