/*
 * Edits a device's Ethernet IPv4 settings, received as an EthernetInfo under "config" together
 * with an optional "dhcp_ip", and hands the edited settings back to the caller as the activity
 * result. onCreate binds the views and runs displayData, which chooses DHCP or static mode from
 * info.mode and fills the fields. Only after that does initView attach the text watchers, so the
 * initial fill does not mark the screen as modified. Any later edit or mode tap calls setDirty,
 * which reveals Save. Save calls getNewInfo, which either returns the original object, builds a
 * DHCP config from the stored values, or validates the static fields; every exit path goes through
 * goBack, which sets the result and finishes.
 */
package com.Melberel.EnJet.Dashboard.Configurations;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.Melberel.EnJet.BaseActivity;
import com.Melberel.EnJet.Dashboard.DeviceDashboardActivity;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.fragment.LoadingFragment;
import com.Melberel.EnJet.storage.ValidMessage;
import com.Melberel.EnJet.utility.NVMUtils;

import connect.gson.EthernetInfo;
import connect.gson.metadata.GsonRules;

import java.util.ArrayList;
import java.util.List;

public class DeviceDashboard_config_Network_Management extends BaseActivity implements View.OnClickListener{
    /**
     * The configuration as received; it is the source of the DHCP values and the base for any new
     * EthernetInfo.
     */
    private EthernetInfo info = null;
    private RelativeLayout layout_dhcp, layout_static;
    private ImageView imageview_dhcp, imageview_static;
    private TextView tv_save;
    private LinearLayout layout_back;
    private EditText edittext_ip_address,edittext_subnet_mask,edittext_gateway,edittext_primary_dns,edittext_secondary;
    private View mask_divider;
    private LinearLayout layout_gateway,layout_primary_dns,layout_secondary,layout_subnet_mask,layout_ip_address;
    /**
     * When null, the IP row is hidden in DHCP mode because there is no address to show.
     */
    private String dhcp_ip;
    /**
     * Set once by setDirty and never reset, so Save stays visible after the first change.
     */
    private boolean isModify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_dashboard_config_network_management);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        Bundle bundle = getIntent().getExtras();
        // The bundle and the "config" entry are dereferenced without checks, so the starting
        // intent must supply both.
        info = (EthernetInfo)bundle.getSerializable("config");
        dhcp_ip = bundle.getString("dhcp_ip",null);
        layout_back = findViewById(R.id.layout_back);
        layout_back.setOnClickListener(this);
        layout_dhcp = findViewById(R.id.layout_dhcp);
        layout_dhcp.setOnClickListener(this);
        layout_static = findViewById(R.id.layout_static);
        layout_static.setOnClickListener(this);
        imageview_dhcp = findViewById(R.id.imageview_dhcp);
        imageview_static = findViewById(R.id.imageview_static);
        tv_save = findViewById(R.id.textview_save);
        tv_save.setOnClickListener(this);
        mask_divider = findViewById(R.id.mask_divider);
        edittext_ip_address = findViewById(R.id.edittext_ip_address);
        edittext_subnet_mask= findViewById(R.id.edittext_subnet_mask);
        edittext_gateway = findViewById(R.id.edittext_gateway);
        edittext_primary_dns = findViewById(R.id.edittext_primary_dns);
        edittext_secondary = findViewById(R.id.edittext_secondary);
        layout_gateway = findViewById(R.id.layout_gateway);
        layout_primary_dns = findViewById(R.id.layout_primary_dns);
        layout_secondary = findViewById(R.id.layout_secondary);
        layout_subnet_mask = findViewById(R.id.layout_subnet_mask);
        layout_ip_address = findViewById(R.id.layout_ip_address);
        isModify = false;
        // displayData must run before initView; otherwise the watchers would see the initial
        // setText calls and mark the screen dirty at once.
        displayData();
        initView();
    }

    private void initView(){
        // The five watchers differ only in their field and just mark the screen dirty after any
        // edit, including setText calls made by initTextData when the mode changes.
        edittext_ip_address.addTextChangedListener (new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable et) {
                setDirty();
            }
        });
        edittext_subnet_mask.addTextChangedListener (new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable et) {
                setDirty();
            }
        });
        edittext_gateway.addTextChangedListener (new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable et) {
                setDirty();
            }
        });
        edittext_primary_dns.addTextChangedListener (new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable et) {
                setDirty();
            }
        });
        edittext_secondary.addTextChangedListener (new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable et) {
                setDirty();
            }
        });
        // On focus, the cursor moves to the end of the existing text so the user can append to or
        // erase the address.
        edittext_ip_address.setOnFocusChangeListener (new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    EditText et = (EditText)view;
                    et.setSelection(et.getText().length());
                }
            }
        });
        edittext_subnet_mask.setOnFocusChangeListener (new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    EditText et = (EditText)view;
                    et.setSelection(et.getText().length());
                }
            }
        });
        edittext_gateway.setOnFocusChangeListener (new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    EditText et = (EditText)view;
                    et.setSelection(et.getText().length());
                }
            }
        });
        edittext_primary_dns.setOnFocusChangeListener (new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    EditText et = (EditText)view;
                    et.setSelection(et.getText().length());
                }
            }
        });
        edittext_secondary.setOnFocusChangeListener (new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    EditText et = (EditText)view;
                    et.setSelection(et.getText().length());
                }
            }
        });
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.layout_back:{
                // Back returns a null config with RESULT_CANCELED.
                goBack(null, RESULT_CANCELED);
                break;
            }
            case R.id.layout_dhcp:{
                // Tapping a mode counts as a change even when that mode is already selected.
                setDirty();
                // Refilling from info discards anything the user typed in the fields.
                initTextData(true);
                adjustLayout(true);
                NVMUtils.hideKeyboard(this);
                break;
            }
            case R.id.layout_static:{
                setDirty();
                initTextData(false);
                adjustLayout(false);
                NVMUtils.hideKeyboard(this);
                break;
            }
            case R.id.textview_save:{
                EthernetInfo newinfo = getNewInfo();
                // Null means the static fields failed validation; the errors have already been
                // shown and the screen stays open.
                if(newinfo==null){
                    return;
                }

                int device_mode = DeviceDashboardActivity.getDeviceDashboardMode();
                // In mode 2 the new config is never returned: OK in the dialog leaves with
                // RESULT_CANCELED and Cancel keeps the screen open.
                if(device_mode == 2){
                    showBusyAbortDialog();
                }else {
                    goBack(newinfo, RESULT_OK);
                }
                break;
            }
        }
    }
    @Override
    public void onBackPressed() {
        goBack(null,RESULT_CANCELED);
    }

    /**
     * Only the first call does any work; later calls see isModify already set.
     */
    private void setDirty() {
        if ( ! isModify) {
            isModify = true;
            tv_save.setVisibility(View.VISIBLE);
        }
    }

    private void showBusyAbortDialog() {
        NVMUtils.hideKeyboard(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Confirm);
        builder.setMessage(R.string.tab_device_config_data_loading_content);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                goBack(null, RESULT_CANCELED);
                dialog.cancel();
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * "config" is always put into the result, holding null on the cancel paths. The keyboard is
     * hidden before finishing.
     */
    private void goBack(EthernetInfo netInfo, int result) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("config", netInfo);
        intent.putExtras(bundle);
        setResult(result, intent);
        NVMUtils.hideKeyboard(this);
        finish();
    }

    private EthernetInfo getNewInfo() {
        if ( ! isModify) {
            // Without changes the very object received is returned, so Save yields RESULT_OK with
            // the unchanged config.
            return info;
        }
        boolean ok_to_go = false;
        // The mode is read back from whichever check icon adjustLayout made visible.
        boolean is_dhcp = imageview_dhcp.getVisibility() == View.VISIBLE ? true : false;
        String ip_address = edittext_ip_address.getText().toString();
        String subnet = edittext_subnet_mask.getText().toString();
        String gateway = edittext_gateway.getText().toString();
        String primary_dns = edittext_primary_dns.getText().toString();
        String secondary_dns = edittext_secondary.getText().toString();
        if(is_dhcp){
            // DHCP ignores the text fields, reuses the stored ipv4 values without validation, and
            // only flips the mode flag.
            ip_address = info.ipv4.ip;
            subnet = info.ipv4.mask;
            gateway = info.ipv4.gateway;
            primary_dns = info.ipv4.primary_dns;
            secondary_dns = info.ipv4.secondary_dns;
            ok_to_go = true;
        }else {
            // All problems are collected, so the user sees every invalid field in one go.
            List<ValidMessage> messages = validateNetworkConfig(ip_address, subnet, gateway, primary_dns, secondary_dns);
            if (! messages.isEmpty()) {
                NVMUtils.showInvalidConfigs(this, messages);
                ok_to_go = false;
            } else {
                ok_to_go = true;
            }
        }
        if (ok_to_go) {
            return new EthernetInfo(info, is_dhcp, ip_address, subnet, gateway, primary_dns, secondary_dns);
        }
        return null;
    }

    private List<ValidMessage> validateNetworkConfig(String ip_address, String subnet, String gateway, String primary_dns, String secondary_dns) {
        List<ValidMessage> messages = new ArrayList<>();
        // The mask is turned into a bit index, which the checks below use as the count of leading
        // network bits.
        int netmask_index = NVMUtils.getNetmaskIndex(NVMUtils.getIpv4BinaryString(subnet));
        boolean validSubnet = NVMUtils.isValidNetmaskIndex(ip_address, netmask_index);
        if (!validSubnet){
            messages.add(new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid),getString(R.string.Subnet_Mask))));
        }
        String[] ip_address_binary = NVMUtils.getIpv4BinaryString(ip_address);
        // The address is rejected if it is empty, does not match the dotted IPv4 pattern, or, when
        // the mask is valid, has host bits that are all 0 or all 1.
        if (NVMUtils.isEmptyIpAddress(ip_address)
                || ! Patterns.IP_ADDRESS.matcher(ip_address).matches()
                || (validSubnet && ! isValidIpv4Host(ip_address_binary, netmask_index))) {
            messages.add(new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid),getString(R.string.IP_Address))));
        }
        // The gateway is optional; when present, its subnet is compared with the address only
        // after its own format and host checks pass.
        if ( ! NVMUtils.isEmptyIpAddress(gateway)) {
            String[] gateway_binary = NVMUtils.getIpv4BinaryString(gateway);
            if ( ! Patterns.IP_ADDRESS.matcher(gateway).matches()
                    || (validSubnet && ! isValidIpv4Host(gateway_binary, netmask_index))) {
                messages.add(new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid),getString(R.string.Gateway))));
            }
            else if (!isSameSubnet(gateway_binary,ip_address_binary,netmask_index)){
                messages.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.IP_Gateway_Segment)));
            }
        }
        if (!NVMUtils.isEmptyIpAddress(primary_dns) && ! Patterns.IP_ADDRESS.matcher(primary_dns).matches()) {
            messages.add(new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid),getString(R.string.Primary_DNS))));
        }
        if (!NVMUtils.isEmptyIpAddress(secondary_dns) && ! Patterns.IP_ADDRESS.matcher(secondary_dns).matches()) {
            messages.add(new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid),getString(R.string.Secondary_DNS))));
        }
        // A secondary DNS without a primary one is reported against the primary field.
        if (NVMUtils.isEmptyIpAddress(primary_dns) && !NVMUtils.isEmptyIpAddress(secondary_dns)) {
            messages.add(new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), getString(R.string.Primary_DNS))));
        }
        return messages;
    }

    /**
     * Requires four octets of eight '0'/'1' characters. The bits before maskIndex are network
     * bits, and the remaining host bits must include at least one 0 and one 1, which rules out
     * network and broadcast addresses. With maskIndex 24, a last octet of 00000000 or 11111111
     * gives false and 00001010 gives true; maskIndex 31 or 32 always gives false.
     */
    private boolean isValidIpv4Host(String[] ipaddr, int maskIndex) {
        boolean hasHostBit_0 = false;
        boolean hasHostBit_1 = false;

        if (ipaddr == null || ipaddr.length != 4) {
            return false;
        }

        for (int i = 0; i < ipaddr.length; i++) {
            if (ipaddr[i] == null || ipaddr[i].length() != 8) {
                return false;
            }

            for (int j = 0; j < ipaddr[i].length(); j++) {
                char c = ipaddr[i].charAt(j);
                if (j + (i * 8) < maskIndex) {
                    if (c != '0' && c != '1')
                        return false;
                } else {
                    if (c == '0')
                        hasHostBit_0 = true;
                    else if (c == '1')
                        hasHostBit_1 = true;
                    else
                        return false;
                }
            }
        }

        if (hasHostBit_0 && hasHostBit_1)
            return true;

        return false;
    }

    /**
     * Compares only the first maskIndex bits of the two addresses and returns false for anything
     * other than four 8-character octets.
     */
    private boolean isSameSubnet(String[] gateway_binary, String[] ip_address_binary, int maskIndex) {
        if (gateway_binary == null || ip_address_binary == null || gateway_binary.length != 4 || ip_address_binary.length != 4)
            return false;

        for(int i = 0; i < 4; i++){
            if(gateway_binary[i].length()!=8 || ip_address_binary[i].length()!=8)
                return false;
            int endIndex = 8;
            // Octets fully inside the mask compare all eight bits; otherwise only the leading part
            // is compared. With maskIndex 20, octets 0 and 1 compare 8 bits, octet 2 compares 4,
            // and octet 3 gets -4, so its loop does not run.
            if(8*(i+1) > maskIndex){
                endIndex = maskIndex-(8*i);
            }else {
                endIndex = 8;
            }
            for(int j=0; j<endIndex; j++){
                if (gateway_binary[i].charAt(j) != ip_address_binary[i].charAt(j))
                    return false;
            }
        }
        return true;
    }

    private void displayData(){
        // Only a mode equal to the DHCP tag selects DHCP; any other value, including null, shows
        // static mode.
        boolean is_dhcp = GsonRules.DhcpMode.DHCP.getTag().equals(info.mode);
        initTextData(is_dhcp);
        adjustLayout(is_dhcp);
    }
    private void adjustLayout(boolean is_dhcp){
        // INVISIBLE rather than GONE keeps the hidden rows' space, so the layout does not shift
        // when the mode changes.
        imageview_dhcp.setVisibility(is_dhcp ? View.VISIBLE : View.INVISIBLE);
        imageview_static.setVisibility(is_dhcp ? View.INVISIBLE : View.VISIBLE);
        // In DHCP mode the IP row is shown only when a dhcp_ip was supplied.
        layout_ip_address.setVisibility(is_dhcp && dhcp_ip == null ? View.INVISIBLE : View.VISIBLE);
        mask_divider.setVisibility(is_dhcp ? View.INVISIBLE : View.VISIBLE);
        layout_gateway.setVisibility(is_dhcp ? View.INVISIBLE : View.VISIBLE);
        layout_primary_dns.setVisibility(is_dhcp ? View.INVISIBLE : View.VISIBLE);
        layout_secondary.setVisibility(is_dhcp ? View.INVISIBLE : View.VISIBLE);
        layout_subnet_mask.setVisibility(is_dhcp ? View.INVISIBLE : View.VISIBLE);
    }
    private void initTextData(boolean is_dhcp){
        // DHCP shows the supplied dhcp_ip read-only; static mode shows the stored address as
        // editable. The other four fields are always reset to the stored values.
        edittext_ip_address.setText(is_dhcp ? dhcp_ip : info.ipv4.ip);
        edittext_ip_address.setEnabled(is_dhcp ? false : true);
        edittext_subnet_mask.setText(info.ipv4.mask);
        edittext_gateway.setText(info.ipv4.gateway);
        edittext_primary_dns.setText(info.ipv4.primary_dns);
        edittext_secondary.setText(info.ipv4.secondary_dns);
    }

    /**
     * No loading state is shown on this screen, so progress updates are ignored.
     */
    @Override
    public void updateProgress(LoadingFragment fragment, boolean bbusy) {

    }
}
