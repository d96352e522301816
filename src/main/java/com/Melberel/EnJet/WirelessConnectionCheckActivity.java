/*
 * Decides which status the device connection screen opens with, from permission, location-service
 * and Wi-Fi state. It then starts DeviceConnectionActivity with that status and the SSID and
 * finishes. Each resume runs the check unless a permanent permission denial was recorded. Location
 * services are checked first; if they are off, a dialog offers the system location settings, whose
 * result re-enters the Wi-Fi step. The alwaysRefuse flag is shared by onResume, the denial
 * callback and the app-settings result, and mThis is the instance used to start the next activity.
 */
package com.Melberel.EnJet;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.Melberel.EnJet.fragment.LoadingFragment;
import com.Melberel.EnJet.utility.NVMUtils;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class WirelessConnectionCheckActivity extends BaseActivity {

    private String ssid = null;
    private boolean alwaysRefuse = false;

    public static WirelessConnectionCheckActivity mThis = null;
    /**
     * Wi-Fi network info, read once in onCreate and not refreshed by this class.
     */
    private NetworkInfo mNetwork;

    private static final int KEY_INTENT_GPS_SETTING = 112;
    /**
     * These values must match the string literals in the switch of gotoNextActivity, which
     * compares against literals rather than these constants.
     */
    private static final String KEY_DISABLE_WIFI = "Key_DISABLE_WIFI";
    private static final String KEY_PERMISSION_LOCATION = "KEY_PERMISSION_LOCATION";

    private static final int PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION = 103;

    private static final String KEY_SEARCHING_SSID = "KEY_SEARCHING_SSID";
    private static final String KEY_CONNECTION_SSID = "KEY_CONNECTION_SSID";
    private static final String KEY_PERMISSION_WIFI = "KEY_PERMISSION_WIFI";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wireless_connection_check);
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        mThis = this;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Once a permission has been reported permanently denied, resuming no longer starts the
        // check. The flag is cleared only when app settings return with permissions in place. A
        // result that already moved on (finishing) is not checked again.
        if (!alwaysRefuse && !isFinishing() && checkPermissions()) checkWifiRequirement();
    }

    /**
     * Hands off to DeviceConnectionActivity with the SSID, which is null unless a connected SSID
     * was read. The status is 1 for KEY_DISABLE_WIFI, 2 for KEY_CONNECTION_SSID, 0 for
     * KEY_SEARCHING_SSID and 3 for either permission key; an unknown key sends no status.
     * Finishing keeps back from returning to this screen.
     */
    private void gotoNextActivity(String key) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        intent.setClass(mThis, DeviceConnectionActivity.class);
        bundle.putString("ssid", ssid);
        switch (key) {
            case "Key_DISABLE_WIFI":
                bundle.putInt("status", 1);
                break;
            case "KEY_CONNECTION_SSID":
                bundle.putInt("status", 2);
                break;
            case "KEY_SEARCHING_SSID":
                bundle.putInt("status", 0);
                break;
            case "KEY_PERMISSION_LOCATION":
            case "KEY_PERMISSION_WIFI":
                bundle.putInt("status", 3);
                break;
            default:
                break;
        }
        intent.putExtras(bundle);
        mThis.startActivity(intent);
        finish();
    }

    @Override
    public void updateProgress(LoadingFragment fragment, boolean bShow) {
    }

    @Override
    public void onDestroy() {
        if (mThis == this) mThis = null;
        super.onDestroy();
    }

    private void checkWifiRequirement() {
        // Location services must be on before the Wi-Fi details are read; otherwise the user is
        // asked to turn them on.
        if (NVMUtils.checkLocationEnable(this))
            getWifiConnectionInfo();
        else
            showLocationRequest();
    }

    private void getWifiConnectionInfo() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Checked before connectivity, so Wi-Fi being off gives status 1 whatever the connection
        // state.
        if (!wifiManager.isWifiEnabled()) {
            gotoNextActivity(KEY_DISABLE_WIFI);
        } else if (mNetwork != null && mNetwork.isConnected()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                ssid = wifiInfo.getSSID();
                // Drops the first and last characters, the quotes around the name, so "HomeNet"
                // becomes HomeNet.
                ssid = ssid.substring(1, ssid.length() - 1);
                // An SSID that passes the prefix check gives status 2. Any other connected SSID
                // gives 0, as do missing connection info and no connection.
                gotoNextActivity(NVMUtils.checkSSIDPrefix(ssid) ? KEY_CONNECTION_SSID : KEY_SEARCHING_SSID);
            } else
                gotoNextActivity(KEY_SEARCHING_SSID);
        } else
            gotoNextActivity(KEY_SEARCHING_SSID);
    }

    private void showLocationRequest() {
        DialogInterface.OnClickListener first = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // The result comes back in onActivityResult under KEY_INTENT_GPS_SETTING, which
                // checks location again.
                startActivityForResult(intent, KEY_INTENT_GPS_SETTING);
            }
        };
        DialogInterface.OnClickListener second = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Declining sends the user on with status 3.
                gotoNextActivity(KEY_PERMISSION_LOCATION);
            }
        };
        NVMUtils.showConfirmAlert(mThis, getString(R.string.title_settings_gps), getString(R.string.rationale_ask_settings_gps), true, first, second);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        // A grant restarts the check from the location step.
        checkWifiRequirement();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        // The flag stops onResume from checking again, and the user is still moved on with status
        // 3.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, list) && !alwaysRefuse) alwaysRefuse = true;
        gotoNextActivity(KEY_PERMISSION_WIFI);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from location settings: the code goes on to the Wi-Fi check if location is now on,
        // otherwise it moves on with status 3.
        if (requestCode == KEY_INTENT_GPS_SETTING)
            if (NVMUtils.checkLocationEnable(this))
                getWifiConnectionInfo();
            else
                gotoNextActivity(KEY_PERMISSION_LOCATION);
        else if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            // Back from the EasyPermissions app settings screen: if permissions are now in place,
            // the refusal flag is cleared and the check restarts; otherwise the user moves on with
            // status 3.
            if (checkPermissions()) {
                alwaysRefuse = false;
                checkWifiRequirement();
            } else
                gotoNextActivity(KEY_PERMISSION_WIFI);
        }
    }
}
