/*
 * Reads connection settings from the launching intent, shows one of two connection fragments in
 * its container, and exposes its state to those fragments through static accessors that read the
 * live instance held in mThis. The mode extra picks the fragment: the manual-connection one for
 * extender and repeater modes, the other one for every other mode. Fragments move forward with
 * gotoNextFragment. They end the flow with saveApConnectionSetting, which builds a StaModeConfig,
 * returns it to the caller as the "config" extra with RESULT_OK and finishes the activity.
 */
package com.Melberel.EnJet.Dashboard;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.Melberel.EnJet.BaseActivity;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.fragment.LoadingFragment;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import connect.gson.StaModeConfig;
import connect.gson.metadata.GsonRules;

public class DeviceDashboard_Wireless_APConnection_Activity extends BaseActivity {
    private static final String TAG = "APConnectionActivity";
    /**
     * Holds the most recently created instance so the static accessors below can reach it. It is
     * null before the first onCreate and after that instance is destroyed, and each accessor falls
     * back to null, false or a no-op then.
     */
    private static DeviceDashboard_Wireless_APConnection_Activity mThis = null;
    private static final boolean DEBUG = false;
    private RelativeLayout layout_loading;
    /**
     * Decoded once in onCreate from the "mode" int extra. It picks the first fragment and is what
     * getAPConnectionMode and isShowExtender report.
     */
    private GsonRules.APConnectionMode mode;
    /**
     * Comes from the "opmode" string extra. saveApConnectionSetting copies the BSSID and ERP
     * fields only when this is STA_AP or P2P_STA_AP.
     */
    private GsonRules.OpMode opMode;
    private GsonRules.WifiRadioType radioType;
    private String macAddress = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_dashboard_wireless_apconnection);

        // The flag is OR-ed into the decor view's current flags, so other system UI flags already
        // set there are kept; the light status bar flag only asks for dark status bar icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int newUiOptions = getWindow().getDecorView().getSystemUiVisibility();
            newUiOptions |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
            // Set notification bar color
            getWindow().setStatusBarColor(this.getColor(R.color.btn_color_default_grey_stroke));
        }

        boolean isP2pOnly = getIntent().getBooleanExtra("isP2p", false);
        // A missing "mode" extra reads as tag 0, which goes to fromTag like any other tag.
        mode = (GsonRules.APConnectionMode) AttributeValidator.RestEnum.fromTag(GsonRules.APConnectionMode.class, getIntent().getIntExtra("mode", 0));
        opMode = NVMUtils.getModeEnumFromTag(false, getIntent().getStringExtra("opmode"), false);
        radioType = (GsonRules.WifiRadioType) AttributeValidator.RestEnum.fromTag(GsonRules.WifiRadioType.class, getIntent().getStringExtra("radioType"));
        macAddress = getIntent().getStringExtra("macAddress");
        // Set only after every field above is filled and before the fragment transaction, so a
        // fragment that calls the static accessors while it starts sees this instance's values.
        mThis = this;

        layout_loading = findViewById(R.id.layout_loading);

        Fragment fragment;
        // Only these two modes get the manual-connection fragment; any other value, including the
        // two wizard modes, falls through to the else branch.
        if (mode == GsonRules.APConnectionMode.EXTENDER_MODE || mode == GsonRules.APConnectionMode.REPEATER_MODE) {
            fragment = DeviceConnection_APManualConnectionFragment.newInstance();
        } else {
            // For the wizard modes this replaces the status bar color that was set above.
            if (mode == GsonRules.APConnectionMode.EXTENDER_WIZARD_MODE || mode == GsonRules.APConnectionMode.WIZARD_MODE) {
                this.getWindow().setStatusBarColor(getResources().getColor(R.color.bg_color_extender_grey)); // so the full color can be shown when popup progress bar
            }

            fragment = DeviceConnection_APConnectionFragment.newInstance();
        }

        // Hands the fragment every extra the activity was started with, so it can read the same
        // keys (mode, opmode, radioType, macAddress) itself.
        fragment.setArguments(getIntent().getExtras());
        // Allows the commit even after state has been saved, without throwing. On recreation the
        // restored fragments are kept.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();

        // Starts with the loading overlay hidden; showLoading is private, and this is its only
        // call in this class.
        showLoading(false);
    }


    @Override
    protected void onDestroy() {
        // Clears mThis only if it still points at this instance, so destroying an older instance
        // does not wipe the reference to a newer one that already replaced it.
        if (mThis == this) {
            mThis = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        NVMUtils.hideKeyboard(mThis);
        super.onBackPressed();
    }

    public static GsonRules.APConnectionMode getAPConnectionMode() {
        if (mThis == null) return null;
        return mThis.mode;
    }

    public static boolean isShowExtender() {
        if (mThis == null) return false;
        // Only EXTENDER_MODE gives true; REPEATER_MODE gives false even though it gets the same
        // manual-connection fragment.
        return (mThis.mode == GsonRules.APConnectionMode.EXTENDER_MODE);
    }

    public static GsonRules.WifiRadioType getRadioType() {
        if (mThis == null) return null;
        return mThis.radioType;
    }

    public static String getMacAddress() {
        if (mThis == null) return null;
        return mThis.macAddress;
    }

    /**
     * With hasPrevious true the new fragment is pushed onto the back stack, so Back returns to the
     * current one. With false, every back stack entry is popped first, then the new fragment is
     * added with no back stack entry, so Back leaves the activity.
     */
    public static void gotoNextFragment(Fragment fragment, final boolean hasPrevious) {
        if (mThis == null) return;
        FragmentManager fragmentManager = mThis.getSupportFragmentManager();
        if (hasPrevious) {
            fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
        } else {
            // popBackStack only queues a pop, so the entry count stays the same while the loop
            // runs and one pop is queued per entry; with 2 entries, 2 pops are queued.
            for (int i = 0; i < fragmentManager.getBackStackEntryCount(); ++i) {
                fragmentManager.popBackStack();
            }
            fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
        }
        // Runs the queued pops and the replace right away, so the new fragment is in place when
        // this method returns.
        fragmentManager.executePendingTransactions();
    }

    @Override
    public void updateProgress(LoadingFragment loadingFragment, boolean isForceUpdate) {
    }

    private void showLoading(boolean yes) {
        layout_loading.setVisibility(yes ? View.VISIBLE : View.GONE);
    }

    public static GsonRules.OpMode getOpMode() {
        if (mThis == null) return null;
        return mThis.opMode;
    }

    public static void setChange_ssid_ap(boolean value) {
    }

    /**
     * save Ap connection setting data, such as ssid_name, encryption
     *
     * @param ssid
     * @param enc_type
     * @param encryption
     * @param prebssid_enable  only for STA AP mode = select AP to connect successfully
     * @param bssid            only for STA AP mode = select AP to connect successfully
     * @param change_erp_ssid  only for STA AP mode = select AP to connect successfully
     */
    public static void saveApConnectionSetting(final String ssid, final GsonRules.EncryptType2 enc_type, final Object encryption, final boolean prebssid_enable, final String bssid, final StaModeConfig.ErpConfig change_erp_ssid) {
        // Does nothing when no instance is alive, and also when ssid is null, so the activity
        // stays open.
        if (mThis == null) return;
        if (ssid != null) {
            StaModeConfig sta_config = new StaModeConfig();
            sta_config.ssid_name = ssid;
            // enc_type is dereferenced here, so a caller passing a non-null ssid must pass a
            // non-null enc_type.
            sta_config.encryption = enc_type.getTag();
            if (mThis.opMode == GsonRules.OpMode.STA_AP || mThis.opMode == GsonRules.OpMode.P2P_STA_AP) {
                // The BSSID is kept only when pre-BSSID is enabled; otherwise it is sent as null
                // even if a value was passed.
                sta_config.bssid = (prebssid_enable) ? bssid : null;
                sta_config.prebssid_enable = prebssid_enable;
                sta_config.change_erp_ssid = change_erp_ssid;
            }


            // Sets at most one of wep and wpa, according to enc_type, and clears the others. If
            // encryption is not of the matching type, that field is null as well: WPA2_PSK with a
            // WepConfig leaves both wep and wpa null.
            switch (enc_type) {
                case DISABLED:

                    sta_config.enterprise = null;
                    sta_config.wep = null;
                    sta_config.wpa = null;

                    break;
                case WPA_PSK:
                case WPA2_PSK:
                    sta_config.enterprise = null;
                    sta_config.wep = null;
                    sta_config.wpa = (encryption instanceof StaModeConfig.PskSimpleConfig) ? (StaModeConfig.PskSimpleConfig) encryption : null;
                    break;
                case WEP:
                    sta_config.enterprise = null;
                    sta_config.wep = (encryption instanceof StaModeConfig.WepConfig) ? (StaModeConfig.WepConfig) encryption : null;
                    sta_config.wpa = null;

                    break;
                default:
                    // Any other type is logged and the method returns before the result is set, so
                    // the activity is not finished.
                    Log.e(TAG, "not supported encryption type for repeater STA: " + enc_type + "!");
                    return;
            }
            NVMUtils.hideKeyboard(mThis);
            Intent intent = new Intent();
            // The caller receives the whole config under the "config" key together with RESULT_OK.
            intent.putExtra("config", sta_config);
            mThis.setResult(RESULT_OK, intent);
            mThis.finish();
        }
    }


}
