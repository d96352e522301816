/*
 * Runs the network step of a group-setting wizard. It loads Ethernet and spanning tree settings
 * from the activity's shared options, falling back to sample values, and builds the working
 * objects info2 and config2 from them. Tapping the spanning tree row opens the spanning tree
 * editor for a result. That result reaches the activity, which hands it to the static
 * handleActivityResult, and that method finds the live fragment through mThis. Next validates
 * config2, saves both working objects to the activity and moves on to the wireless step.
 */
package com.Melberel.EnJet.GroupSetting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.Dashboard.Configurations.DeviceDashboard_config_Network_SpanningTree;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import connect.gson.EthernetInfo;
import connect.gson.SpanningTreeConfig;
import connect.gson.metadata.GsonRules;

public class DeviceConnection_groupset_NetworkSettingFragment extends Fragment implements View.OnClickListener {

    /**
     * Points at the fragment whose view is currently live. It is set in onCreateView and cleared
     * in onDestroyView. While it is null, handleActivityResult drops incoming results.
     */
    private static DeviceConnection_groupset_NetworkSettingFragment mThis = null;

    public DeviceConnection_groupset_NetworkSettingFragment() {
        // Required empty public constructor
    }

    public static DeviceConnection_groupset_NetworkSettingFragment newInstance() {
        return new DeviceConnection_groupset_NetworkSettingFragment();
    }

    private TextView tv_ip_setting, tv_spannig_tree;
    private EthernetInfo info = null, info2 = null;
    private SpanningTreeConfig config = null, config2 = null;

    /**
     * Set once a spanning tree result comes back. Until then validConfig accepts config2 without
     * running the validator.
     */
    private boolean dirty = false;
    private boolean refreshing = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        NVMUtils.updateStatusBarColor(getActivity(), R.color.bg_color_grey_default);
        mThis = this;
        View view = inflater.inflate(R.layout.fragment_device_connection_groupset_network_setting, container, false);

        // Must run before refreshViews, which reads config2.
        initData();

        RelativeLayout layout_back       = (RelativeLayout) view.findViewById(R.id.layout_back);
        LinearLayout   layout_ip_setting = (LinearLayout) view.findViewById(R.id.layout_ip_setting);
        LinearLayout   layout_spanning_tree = (LinearLayout) view.findViewById(R.id.layout_spanning_tree);
        Button         btn_next          = (Button) view.findViewById(R.id.btn_next);

        tv_ip_setting = (TextView)view.findViewById(R.id.tv_ip_setting);
        tv_spannig_tree = (TextView)view.findViewById(R.id.tv_spannig_tree);

        layout_back.setOnClickListener(this);
        layout_ip_setting.setOnClickListener(this);
        layout_spanning_tree.setOnClickListener(this);
        btn_next.setOnClickListener(this);

        refreshViews();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Clears the pointer only when it still refers to this instance, so a newer fragment that
        // already registered itself is not unset by an older fragment's teardown.
        if (mThis == this) mThis = null;
        super.onDestroyView();
    }

    private void initData() {

        DeviceConnection_groupset_Activity.DeviceConfigOptions options =
                DeviceConnection_groupset_Activity.getDeviceConfigOptions();

        info = options == null ? null : options.getEthernetInfo();
        config = options == null ? null : options.getSpanningTreeConfig();

        // If either value is missing, both are replaced by the sample pair. For example, real
        // Ethernet info paired with no spanning tree config still yields the sample Ethernet info.
        if (info == null || config == null) {
            info = DeviceConnection_groupset_Activity.DeviceConfigOptions.getSampleEthernetInfo();
            config = DeviceConnection_groupset_Activity.DeviceConfigOptions.getSampleSpanningTreeConfig();
        }

        if (info != null) {
            info2 = new EthernetInfo(info);
        } else {
            // default
            info2 = new EthernetInfo();
            info2.mode = GsonRules.DhcpMode.DHCP.getTag();
            info2.ipv4 = new EthernetInfo.IPv4Info("0.0.0.0", "255.255.255.0", "0.0.0.0","0.0.0.0", "0.0.0.0");
            info2.ipv6 = new EthernetInfo.IPv6Info();
        }

        if (config != null) {
            config2 = new SpanningTreeConfig(config);
        } else {
            config2 = new SpanningTreeConfig(
                    false,
                    1,
                    6,
                    4,
                    0);
        }
    }

    private void refreshViews() {
        refreshing = true;
        // Only the spanning tree label is filled in. A null config or a null enable flag shows
        // "--" instead of Enable or Disable.
        if (config2 == null || config2.enable == null) {
            tv_spannig_tree.setText("--");
        } else {
            tv_spannig_tree.setText(getString(config2.enable ? R.string.Enable : R.string.Disable));
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.layout_back) {
            goBack();
        } else if (id == R.id.btn_next) {
            goNext();
        } else if (id == R.id.layout_spanning_tree) {
            // Nothing opens while config2 is null, which is the state after a returned result
            // could not be read.
            if (config2 != null) {
                Intent intent2 = new Intent(getActivity(), DeviceDashboard_config_Network_SpanningTree.class);
                Bundle bundle = new Bundle();
                // The editor receives the working config under "config" along with a groupset
                // flag, and handleActivityResult reads the edited config back under the same key.
                bundle.putSerializable("config",config2);
                bundle.putBoolean("groupset", true);
                intent2.putExtras(bundle);
                // Started through the activity rather than the fragment, so the result arrives in
                // the activity's callback, not the fragment's.
                getActivity().startActivityForResult(intent2, DeviceConnection_groupset_Activity.REQUEST_CONFIG_SPANNING_TREE);
            }
        }
    }

    private void goBack() {
        getActivity().onBackPressed();
    }

    private void goNext() {
        if (validConfig()) {
            // Saving happens only after validation passes, so an invalid or missing config2 never
            // reaches the activity.
            DeviceConnection_groupset_Activity.saveNetworkSettings(info2, config2);
            DeviceConnection_groupset_Activity.gotoNextFragment(DeviceConnection_groupset_WirelessSettingFragment.newInstance());
        }
    }

    /**
     * Returns false for a null config and true without checking when nothing was edited. Otherwise
     * it runs the class validator and rejects on the first reported result, showing that result's
     * source and code. Any exception during validation counts as invalid.
     */
    private boolean validConfig() {
        if (config2 == null)
            return false;
        if (!dirty)
            return true;
        try {
            AttributeValidator.ValidateResult[] results = AttributeValidator.validateClass(config2, true, false);
            if (results != null && results.length > 0) {
                NVMUtils.showInvalidConfig(getActivity(), results[0].errorFrom + ": " + results[0].errorCode);
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mThis == null) return;
        // Only a successful spanning tree result is handled; any other result leaves config2 and
        // the dirty flag untouched.
        if (requestCode == DeviceConnection_groupset_Activity.REQUEST_CONFIG_SPANNING_TREE && resultCode == Activity.RESULT_OK) {
            mThis.dirty = true;
            try {
                Bundle bundle = data.getExtras();
                // A null intent or a value of the wrong type throws into the catch, which clears
                // config2. The label then shows "--", the editor cannot be reopened and goNext
                // refuses to continue.
                mThis.config2 = (SpanningTreeConfig) bundle.getSerializable("config");
                mThis.refreshViews();
            } catch (Exception e) {
                mThis.config2 = null;
            }
            mThis.refreshViews();
        }
    }

}
