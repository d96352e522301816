/*
 * Base for the app's screens: it wraps each context with the locale from LocaleManager and runs a
 * location-permission check followed by a location-service check. A screen calls checkPermissions.
 * If fine and coarse location are both held, it returns true at once; otherwise it requests them
 * and returns false. EasyPermissions routes the answer to onPermissionsGranted, which moves on to
 * checkGPSEnabled, or to onPermissionsDenied. The final outcome goes to mOnPermissionListener when
 * it is non-null.
 */
package com.Melberel.EnJet;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.Melberel.EnJet.utility.LocaleManager;
import com.Melberel.EnJet.utility.NVMUtils;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public abstract class BaseActivity extends LoadingActivity implements EasyPermissions.PermissionCallbacks {
    private static final String TAG = "BaseActivity";
    private static final boolean DEBUG = false;

    private static final int PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION = 103;
    private static final int KEY_INTENT_GPS_SETTING = 112;

    private OnPermissionListener mOnPermissionListener  = null;

    /**
     * Read in onPermissionsDenied: when false (its starting value) a permanent denial shows the
     * app-settings dialog; when true it is reported straight to the listener.
     */
    private boolean alwaysRefuse = false;

    /**
     * Receives the end of the location check: granted only when the permissions are held and
     * location is on; denied with a string resource id for the prompt.
     */
    public interface OnPermissionListener{
        public void onRequestsDenied(int promptId);
        public void onRequestsGranted();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * Runs before onCreate, so each subclass resolves its resources with the locale LocaleManager
     * applies.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.onAttach(newBase));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * The annotation makes EasyPermissions call this method again once every permission requested
     * with code 103 has been granted.
     */
    @AfterPermissionGranted(PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION)
    public boolean checkPermissions() {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return true;
        } else {
            String[] perms = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            // On API 23 and later the platform request is made directly; either way the answer
            // arrives in onRequestPermissionsResult with the same request code.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                requestPermissions(perms, PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION);
            } else{
                EasyPermissions.requestPermissions(this, getString(R.string.rationale_ask_again),
                        PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

            }
            // False means a request is pending; callers learn the outcome later through the
            // listener, not from this value.
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions splits the raw result into onPermissionsGranted and onPermissionsDenied,
        // and runs the annotated method when all were granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        checkGPSEnabled();

    }

    /**
     * Reached after permissions are granted: if location services are off, it asks the user to
     * open location settings, and the negative button reports denial; if they are on, it reports
     * granted.
     */
    public void checkGPSEnabled() {
        if(!NVMUtils.checkLocationEnable(this)) {
            NVMUtils.showConfirmAlert(this,
                    getString(R.string.title_settings_gps),
                    getString(R.string.rationale_ask_settings_gps),
                    true,
                    (dialogInterface, i) -> {
                        // This callback only opens settings; nothing is reported to the listener
                        // from here.
                        startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), KEY_INTENT_GPS_SETTING);
                    },
                    (dialogInterface, i) -> {
                        if(mOnPermissionListener != null)
                            mOnPermissionListener.onRequestsDenied(R.string.WiFi_Settings);
                    }
            );

        } else{
            if(mOnPermissionListener != null)
                mOnPermissionListener.onRequestsGranted();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        // A permanent ("don't ask again") denial can only be undone in the app's system settings,
        // hence the settings dialog; an ordinary denial is just reported.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            if(!alwaysRefuse) {
                new AppSettingsDialog.Builder(this)
                        .setTitle(R.string.title_settings_dialog)
                        .setRationale(R.string.rationale_ask_again)
                        .build()
                        .show();
            } else{
                if(mOnPermissionListener != null)
                    mOnPermissionListener.onRequestsDenied(R.string.WiFi_Settings);
            }
        } else{
            if(mOnPermissionListener != null)
                mOnPermissionListener.onRequestsDenied(R.string.WiFi_Settings);
        }

    }

}
