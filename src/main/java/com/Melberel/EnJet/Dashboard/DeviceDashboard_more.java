/*
 * Shows the device maintenance menu and sends each row, and its icon where one exists, to the same
 * action: mark, clone, reboot or schedule, factory reset, login setting, firmware upgrade, or
 * opening the device's web page in a browser. Reboot and reset go through a choice dialog and then
 * a request on the HttpConnector singleton. The progress layout is visible while that request
 * runs. A status 200 hands control to DeviceDashboardActivity.gotoDeviceConnection, and any other
 * outcome hides the progress again. Results from the child screens come back through
 * onActivityResult, where only RESULT_OK is handled and only the firmware and clone results lead
 * anywhere.
 */
package com.Melberel.EnJet.Dashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.Dashboard.More.DeviceDashboard_more_AutoRebootSetting_Activity;
import com.Melberel.EnJet.Dashboard.More.DeviceDashboard_more_Clone_Activity;
import com.Melberel.EnJet.Dashboard.More.DeviceDashboard_more_Mark_Activity;
import com.Melberel.EnJet.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorsara.util.connect2.HttpConnectorBase;
import com.lorsara.util.connect2.gson.SimpleRes;

import connect.HttpConnector;

import java.util.ArrayList;
import java.util.List;

public class DeviceDashboard_more extends Fragment implements View.OnClickListener {
    private RelativeLayout relativeLayout_mark, relativeLayout_firmware_upgrade, relativeLayout_reboot, relativeLayout_reset_to_default,relativeLayout_browser,relativeLayout_default_login,layout_progress;
    private ImageView iv_mark, iv_firmware_upgrade, iv_reboot, iv_reset_to_default,iv_browser,iv_default_login;
    /**
     * Created together with the fragment and passed to both connector requests. The same instance
     * serves every reboot and reset request this fragment makes.
     */
    private Handler handler = new Handler();
    /**
     * Filled in onCreateView from DeviceDashboardActivity.getDeviceIp with an https scheme, and
     * opened by the browser row. It is built only when the view is created, so it keeps the IP
     * that held at that time.
     */
    private String strURL;


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_device_dashboard_more,parent,false);

        relativeLayout_browser = v.findViewById(R.id.relativeLayout_browser);
        relativeLayout_browser.setOnClickListener(this);
        relativeLayout_reset_to_default = v.findViewById(R.id.relativeLayout_reset_to_default);
        relativeLayout_reset_to_default.setOnClickListener(this);
        relativeLayout_reboot = v.findViewById(R.id.relativeLayout_reboot);
        relativeLayout_reboot.setOnClickListener(this);
        layout_progress = v.findViewById(R.id.layout_progress);
        relativeLayout_mark =v.findViewById(R.id.relativeLayout_mark);
        relativeLayout_mark.setOnClickListener(this);
        relativeLayout_firmware_upgrade =v.findViewById(R.id.relativeLayout_firmware_upgrade);
        relativeLayout_firmware_upgrade.setOnClickListener(this);
        relativeLayout_default_login = v.findViewById(R.id.relativeLayout_default_login);
        relativeLayout_default_login.setOnClickListener(this);
        // The clone row is the only action with no icon listener and no field; only the row itself
        // reacts.
        v.findViewById(R.id.relativeLayout_clone).setOnClickListener(this);
        iv_firmware_upgrade = v.findViewById(R.id.iv_firmware_upgrade);
        iv_firmware_upgrade.setOnClickListener(this);
        iv_default_login = v.findViewById(R.id.iv_default_login);
        iv_default_login.setOnClickListener(this);
        iv_mark = v.findViewById(R.id.iv_mark);
        iv_mark.setOnClickListener(this);
        iv_reboot = v.findViewById(R.id.iv_reboot);
        iv_reboot.setOnClickListener(this);
        iv_reset_to_default = v.findViewById(R.id.iv_reset_to_default);
        iv_reset_to_default.setOnClickListener(this);
        iv_browser = v.findViewById(R.id.iv_browser);
        iv_browser.setOnClickListener(this);

        // An IP that changes after this point is not reflected until the view is created again.
        strURL = "https://" + DeviceDashboardActivity.getDeviceIp();

        return v;
    }//public View onCreateView

    /**
     * A true flag dims the reset row to half opacity and disables both the row and its icon, so
     * neither reacts to taps. A false flag restores full opacity and enables both.
     */
    public void greyOutResetToDefaultLayout(boolean flg){
        relativeLayout_reset_to_default.setAlpha(flg? 0.5f: 1.0f);

        relativeLayout_reset_to_default.setEnabled(!flg);
        iv_reset_to_default.setEnabled(!flg);
    }

    /**
     * Toggles the progress overlay. Both request flows call it with true before sending and with
     * false on every path except a status 200 response.
     */
    public void showLoading(boolean yes) {
        layout_progress.setVisibility(yes?View.VISIBLE:View.GONE);
    }

    @Override
    public void onClick(View view) {
        Bundle bundle;
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.relativeLayout_mark:
            case R.id.iv_mark:
                bundle = new Bundle();
                intent.setClass(getContext(), DeviceDashboard_more_Mark_Activity.class);
                // The request code brings the result back to onActivityResult in this fragment,
                // where the mark result leads to no further action.
                startActivityForResult(intent, DeviceDashboardActivity.RESULT_MORE_DEVICE_MARK);
                break;
            case R.id.relativeLayout_clone:
                // If the clone screen reports isDeviceUpdate, onActivityResult sends the user back
                // to device connection.
                startActivityForResult(new Intent(getContext(), DeviceDashboard_more_Clone_Activity.class), DeviceDashboardActivity.RESULT_MORE_DEVICE_CLONE);
                break;
            case R.id.relativeLayout_reboot:
            case R.id.iv_reboot:
                showRebootDialog();
                break;
            case R.id.relativeLayout_reset_to_default:
            case R.id.iv_reset_to_default:
                showResetToDefaultDialog();
                break;
            case R.id.relativeLayout_default_login:
            case R.id.iv_default_login:
                // The login setting and firmware upgrade screens are opened by static methods on
                // the dashboard activity, not by this fragment.
                DeviceDashboardActivity.launchLoginSetting();
                break;
            case R.id.relativeLayout_firmware_upgrade:
            case R.id.iv_firmware_upgrade:
                DeviceDashboardActivity.launchFirmwareUpgrade();
                break;
            case R.id.relativeLayout_browser:
            case R.id.iv_browser:
                // The analytics event is logged before the browser intent is started.
                FirebaseAnalytics.getInstance(getContext()).logEvent("MoreOpeninBrowser", null);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strURL)));
                break;
        }
    }//public void onClick

    /**
     * The dialog lists three items whose positions are the "which" values in the listener: 0
     * schedule, 1 reboot, 2 cancel. Choosing cancel runs neither branch and just closes the
     * dialog.
     */
    private void showRebootDialog() {
        List<CharSequence> cl = new ArrayList<>();

        cl.add(getText(R.string.tab_device_more_reboot_option_schedule));
        cl.add(getText(R.string.tab_device_more_reboot_option_reboot));
        cl.add(getText(R.string.tab_device_more_reboot_option_cancel));


        // The title view is inflated with the builder's themed context, so it follows the dialog
        // theme rather than the fragment's.
        View view = LayoutInflater.from(new AlertDialog.Builder(this.getContext()).getContext()).inflate(R.layout.title_dialog_reboot, null);


        AlertDialog.Builder adBuilder = new AlertDialog.Builder(getContext());
        adBuilder.setCustomTitle(view)
                .setItems(
                        cl.toArray(new CharSequence[0]),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Position 1 is reboot now; reordering the list above would also
                                // require changing these index checks.
                                if (which == 1) {
                                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

                                    mFirebaseAnalytics.logEvent("MoreReboot", null);
                                    HttpConnector connector = HttpConnector.getInstance();
                                    // When there is no connector instance the method returns
                                    // before the progress layout is shown, so the user sees
                                    // nothing happen.
                                    if (connector == null) return;
                                    showLoading(true);
                                    // A false return means the request was not started, so the
                                    // progress layout is hidden straight away because no callback
                                    // will arrive to hide it.
                                    if (!connector.reboot(handler, new HttpConnectorBase.HttpResultHandler() {
                                        @Override
                                        public void onResult(Object result) {
                                            // The result is cast to SimpleRes, so the connector
                                            // must deliver that type here.
                                            SimpleRes res = (SimpleRes) result;
                                            // Only status 200 counts as success. The progress
                                            // layout then stays visible while gotoDeviceConnection
                                            // takes over; any other code hides it and leaves the
                                            // user on this screen.
                                            if (res.status_code == 200) {
                                                DeviceDashboardActivity.gotoDeviceConnection();
                                            } else {
                                                showLoading(false);
                                            }
                                        }

                                        @Override
                                        public void onError(Exception e) {
                                            showLoading(false);
                                        }
                                    })) {
                                        showLoading(false);
                                    }
                                } else if (which == 0) {
                                    // Schedule opens the auto-reboot setting screen with an empty
                                    // bundle and no request code, so its result never reaches
                                    // onActivityResult.
                                    android.content.Intent intent = new android.content.Intent();
                                    intent.setClass(getContext(), DeviceDashboard_more_AutoRebootSetting_Activity.class);
                                    Bundle bundle = new Bundle();
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }

                            }


                        }
                );
        AlertDialog adTitle = adBuilder.create();
        adTitle.show();
    }

    /**
     * This dialog has two items, 0 reset and 1 cancel, and only position 0 sends a request.
     */
    private void showResetToDefaultDialog() {
        List<CharSequence> cl = new ArrayList<>();

        cl.add(getText(R.string.tab_device_more_reboot_option_reset));
        cl.add(getText(R.string.tab_device_more_reboot_option_cancel));


        View view = LayoutInflater.from(new AlertDialog.Builder(this.getContext()).getContext()).inflate(R.layout.title_dialog_reset, null);


        AlertDialog.Builder adBuilder = new AlertDialog.Builder(getContext());
        adBuilder.setCustomTitle(view)
                .setItems(
                        cl.toArray(new CharSequence[0]),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

                                    mFirebaseAnalytics.logEvent("MoreResettoFactoryDefault", null);
                                    HttpConnector connector = HttpConnector.getInstance();
                                    // The reset flow handles a missing connector, an unstarted
                                    // request and the response exactly as the reboot flow does.
                                    if (connector == null) return;
                                    showLoading(true);
                                    if (!connector.resettoDefault(handler, new HttpConnectorBase.HttpResultHandler() {
                                        @Override
                                        public void onResult(Object result) {
                                            SimpleRes res = (SimpleRes) result;
                                            // A status 200 after reset is handled like a reboot:
                                            // control goes to device connection and the progress
                                            // layout stays shown.
                                            if (res.status_code == 200) {
                                                DeviceDashboardActivity.gotoDeviceConnection();
                                            } else {
                                                showLoading(false);
                                            }
                                        }

                                        @Override
                                        public void onError(Exception e) {
                                            showLoading(false);
                                        }
                                    })) {
                                        showLoading(false);
                                    }
                                }

                            }


                        }
                );
        AlertDialog adTitle = adBuilder.create();
        adTitle.show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any result other than RESULT_OK is ignored entirely, including the super call
        // in the default branch.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // This fragment itself starts only the mark and clone screens with a request code,
                // yet the firmware upgrade code is also matched here and always returns to device
                // connection.
                case DeviceDashboardActivity.RESULT_MORE_FW_UPGRADE:
                    DeviceDashboardActivity.gotoDeviceConnection();
                    break;

                case DeviceDashboardActivity.RESULT_MORE_DEVICE_CLONE:
                    // The clone screen must put isDeviceUpdate in its result; if the flag is
                    // absent it reads as false and the user stays on this screen.
                    final boolean isDeviceUpdate = intent.getBooleanExtra("isDeviceUpdate", false);
                    if (isDeviceUpdate) {
                        DeviceDashboardActivity.gotoDeviceConnection();
                    }
                    break;

                case DeviceDashboardActivity.RESULT_MORE_DEVICE_MARK:
                    boolean isDeviceSaved = intent.getBooleanExtra("isDeviceSaved", false);
                    break;

                default:
                    // Request codes this fragment does not know go to the default Fragment
                    // handling, but only when the result is RESULT_OK.
                    super.onActivityResult(requestCode, resultCode, intent);
                    break;
            }
        }
    }
}
