/*
 * Lists the Wi-Fi networks found by a site survey run through DeviceConnection_groupset_Activity,
 * and lets the user pick one or enter a network by hand. Both paths store an access-point config
 * in the activity and then open the manual-connect fragment. A survey starts once the view is
 * built and again on refresh. While it runs, validateProcess re-checks every 1500 ms until the
 * result or error callback arrives or the try count hits its limit. The isDoing flag and the
 * shared handler tie this together, and each way a survey ends clears the handler so no poll
 * outlives it.
 */
package com.Melberel.EnJet.GroupSetting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.Adapter.WiFiScanAdapter;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.HttpConnectorBase;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import connect.gson.WifiScanInfo;
import connect.gson.metadata.GsonRules;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class DeviceConnection_groupset_APConnectionFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "Groupset-APConnect";

    /**
     * Hold the chosen network's values handed to goNext; the list pick resets passphrase to null
     * each time, and the Save button overwrites both.
     */
    private String ssid_name = null;
    private String passphrase = null;
    /**
     * Last tapped scan entry; the passphrase dialog reads its SSID for the account label.
     */
    private WifiScanInfo targetScanInfo = null;

    private RecyclerView recyclerView;
    private WiFiScanAdapter mAdapter;
    /**
     * Backing list shared with the adapter: cleared when a survey starts, stops or fails, and
     * appended to when results arrive.
     */
    private ArrayList<WifiScanInfo> devicelist = new ArrayList<>();
    /**
     * True while a survey is in flight; doSiteSurveyfunc compares the requested state against it,
     * so a second start or stop in a row does nothing.
     */
    private boolean isDoing = false;
    /**
     * Carries the deferred first survey and every polling post; removeCallbacksAndMessages(null)
     * cancels them all at once.
     */
    private Handler handler = new Handler();
    /**
     * Options fetched at survey start and kept so that polling and cancelling act on that same
     * survey.
     */
    private DeviceConnection_groupset_Activity.DeviceConfigOptions options = null;
    private RelativeLayout rl_loading;
    private LinearLayout layout_no_device;


    /**
     * AlertDialog
     */
    private AlertDialog mAlertDialog = null;

    public static DeviceConnection_groupset_APConnectionFragment newInstance() {
        return new DeviceConnection_groupset_APConnectionFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        NVMUtils.updateStatusBarColor(getActivity(), R.color.btn_color_default_grey_stroke);

        View view = inflater.inflate(R.layout.fragment_device_connection_groupset_apconnection, container, false);

        //loading view
        rl_loading = (RelativeLayout) view.findViewById(R.id.layout_loading);

        //no device layout
        layout_no_device = (LinearLayout) view.findViewById(R.id.layout_no_device);

        //set top-bar back
        RelativeLayout layout_back = (RelativeLayout) view.findViewById(R.id.layout_back);
        layout_back.setOnClickListener(this);

        //set manually
        TextView textview_manually = (TextView) view.findViewById(R.id.textview_manually);
        String manually = "<u>" + getActivity().getString(R.string.Manually) + "</u>";
        textview_manually.setText(Html.fromHtml(manually));
        textview_manually.setOnClickListener(this);

        TextView textview_refresh = (TextView) view.findViewById(R.id.textview_refresh);
        textview_refresh.setOnClickListener(this);

        //init recyclerview for wifi devices
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        //Adapter
        mAdapter = new WiFiScanAdapter(getActivity(), devicelist, true);
        mAdapter.setOnItemClickListener(new WiFiScanAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // The position indexes devicelist, the same list handed to the adapter, so the row
                // and the entry match.
                targetScanInfo = devicelist.get(position);
                // The entry's encryption tag is mapped onto ScanSecurity2; after
                // convertSupportSecurity, comparing it with OPEN decides the encrypt flag.
                GsonRules.ScanSecurity2 security = (GsonRules.ScanSecurity2) AttributeValidator.RestEnum.fromTag(GsonRules.ScanSecurity2.class, targetScanInfo.encryption);
                passphrase = null;

                ssid_name = targetScanInfo.ssid_name;
                // Example: an entry whose converted security is OPEN gives encrypt false, and
                // anything else gives true. The passphrase passed here is null and the auth type
                // is AES either way.
                goNext(ssid_name, NVMUtils.convertSupportSecurity(security) != GsonRules.ScanSecurity2.OPEN , passphrase, GsonRules.AuthType2.AES.getTag());
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mAdapter);

        DividerItemDecoration itemDecor = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(itemDecor);
        recyclerView.setNestedScrollingEnabled(false);

        // Runs the first survey on a later turn of the handler's queue rather than inside
        // onCreateView itself.
        handler.post(() -> {
            doSiteSurveyfunc(true);
        });

        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            //top bar back btn
            case R.id.layout_back:
                goBack();
                break;
            case R.id.textview_refresh:
                doSiteSurveyfunc(true);
                break;
            case R.id.textview_manually:
                // Manual entry stores an empty SSID, encryption off and an empty passphrase as the
                // config the next screen reads back.
                goNext("", false, "", GsonRules.AuthType2.AES.getTag());
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The survey is stopped only when the fragment is being removed or its activity is
        // finishing; any other stop leaves it running.
        if (isRemoving()) {
            doSiteSurveyfunc(false);
        } else {
            if (getActivity() != null && getActivity().isFinishing()) {
                doSiteSurveyfunc(false);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Also stops here; the isDoing guard makes this harmless if onStop already stopped it.
        doSiteSurveyfunc(false);
        super.onDestroy();
    }

    private void doSiteSurveyfunc(boolean turnOn) {
        // Guard: starting while running, or stopping while idle, returns at once.
        if (turnOn == isDoing) return;
        isDoing = turnOn;
        if (turnOn) {
            // Old results are cleared from the screen before the new request goes out.
            devicelist.clear();
            mAdapter.setdata(devicelist);
            options = DeviceConnection_groupset_Activity.getDeviceConfigOptions();
            // A false return is handled as "not started": the flag is reset and the loading view
            // hidden without polling.
            boolean result = DeviceConnection_groupset_Activity.doSiteSurvey(options, new HttpConnectorBase.HttpResultHandler<Map<GsonRules.WifiRadioType, WifiScanInfo[]>>() {
                @Override
                public void onResult(Map<GsonRules.WifiRadioType, WifiScanInfo[]> value) {
                    isDoing = false;
                    // Clearing the handler drops the pending validateProcess post, ending the
                    // polling once results arrive.
                    handler.removeCallbacksAndMessages(null);
                    updateSiteSurveyList(value);
                    showLoading(false);
                }

                @Override
                public void onError(Exception exc) {
                    isDoing = false;
                    handler.removeCallbacksAndMessages(null);
                    // On error the list is emptied rather than keeping partial data.
                    updateSiteSurveyList(null);
                    showLoading(false);
                }
            });
            if (result) {
                showLoading(true);
                // First check runs 1500 ms after the request starts; validateProcess then re-posts
                // itself.
                handler.postDelayed(() -> {
                    validateProcess(options);
                }, 1500);
            } else {
                isDoing = false;
                showLoading(false);
            }
        } else {
            // options is null if no survey has ever started, leaving nothing to cancel.
            if (options != null) {
                DeviceConnection_groupset_Activity.cancelSiteSurvey(options);
            }
            handler.removeCallbacksAndMessages(null);
            updateSiteSurveyList(null);
            showLoading(false);
        }
    }

    private void validateProcess(@Nullable DeviceConnection_groupset_Activity.DeviceConfigOptions opt) {
        if (opt == null) return;

        // Example: tries 3 schedules another check in 1500 ms; tries 15 or more cancels the
        // survey, empties the list and shows a toast; a negative count ends polling with no other
        // change.
        final int MAX_SWAP_TRIES = 15;
        int tries = DeviceConnection_groupset_Activity.getSiteSurveyTries(opt);
        boolean shouldRetry = (tries >= 0);
        if (tries >= MAX_SWAP_TRIES) {
            //fail and timeout
            DeviceConnection_groupset_Activity.cancelSiteSurvey(opt);
            isDoing = false;
            updateSiteSurveyList(null);
            showLoading(false);
            Toast.makeText(getActivity(), "Fail to get site survey result!", Toast.LENGTH_SHORT).show();
        } else {
            if (shouldRetry) {
                //still polling
                handler.postDelayed(() -> {
                    validateProcess(opt);
                }, 1500);
            }
        }
    }

    /**
     * Appends to devicelist instead of replacing it, relying on doSiteSurveyfunc having cleared it
     * at start. Each radio's entries are kept only when checkScanResultEncryption(false, false,
     * encryption) accepts them. Returns the resulting size.
     */
    private int updateSiteSurveyList(Map<GsonRules.WifiRadioType, WifiScanInfo[]> value) {
        if (value != null) {
            Iterator<GsonRules.WifiRadioType> iterator = value.keySet().iterator();
            while (iterator.hasNext()) {
                GsonRules.WifiRadioType type = iterator.next();
                WifiScanInfo[] scanLists = value.get(type);
                for (WifiScanInfo scanInfo : scanLists) {
                    if (NVMUtils.checkScanResultEncryption(false, false, scanInfo.encryption)) {
                        devicelist.add(scanInfo);
                    }
                }
            }
        } else {
            devicelist.clear();
        }

        mAdapter.setdata(devicelist);
        return devicelist.size();
    }

    private void goBack() {
        getActivity().onBackPressed();
    }

    /**
     * Both the list pick and the manual link come through here, so they land on the same manual
     * screen with the config already stored.
     */
    private void goNext(String ssid_name, boolean encrypt, String passphrase, String auth_type) {
        DeviceConnection_groupset_Activity.setCommonApConfig(ssid_name, encrypt, passphrase, auth_type);
        goSSIDManually();
    }

    private void goSSIDManually() {
        DeviceConnection_groupset_Activity.gotoNextFragment(DeviceConnection_groupset_APManualConnectFragment.newInstance());
    }

    /**
     * Toggles the loading overlay; GONE rather than INVISIBLE so it takes no space when hidden.
     */
    private void showLoading(boolean turnOn) {
        rl_loading.setVisibility(turnOn ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds a non-cancelable passphrase dialog for targetScanInfo, dismissing any earlier one
     * first. Button handlers are attached after show, so Save and Cancel control dismissal
     * themselves.
     */
    private void showPassphraseDialog() {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }

        final View item = LayoutInflater.from(getActivity()).inflate(R.layout.ssid_login_alert_dialog, null);
        mAlertDialog = new AlertDialog.Builder(getActivity())
                .setView(item)
                .setCancelable(false)
                .setPositiveButton(R.string.Save, null) //Set to null. We override the onclick
                .setNegativeButton(R.string.Cancel, null)
                .create();

        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // getButton returns null before the dialog is shown, which is why button styling
                // happens in the show listener.
                Button positiveButton = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setAllCaps(false);
                positiveButton.setTextColor(getResources().getColor(R.color.colorPrimaryCyan));
                Button negativeButton = mAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setAllCaps(false);
                negativeButton.setTextColor(getResources().getColor(R.color.colorPrimaryCyan));

                final EditText et_password = item.findViewById(R.id.edit_password);
                final TextView textview_account = item.findViewById(R.id.textview_account);
                textview_account.setText(targetScanInfo.ssid_name);

                Button connect = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button cancelButton = mAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                NVMUtils.showKeyboard(getActivity(), et_password);

                connect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Save takes the SSID from the label and the typed passphrase, always
                        // marks the config encrypted with AES, and clears mAlertDialog so the next
                        // call builds a fresh dialog.
                        ssid_name = textview_account.getText().toString();
                        passphrase = et_password.getText().toString();
                        NVMUtils.hideKeyboard(getActivity(), connect);
                        goNext(ssid_name, true, passphrase, GsonRules.AuthType2.AES.getTag());
                        mAlertDialog.dismiss();
                        mAlertDialog = null;
                    }
                });

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mAlertDialog.dismiss();
                        mAlertDialog = null;
                    }
                });
            }
        });

        //show this the dialog
        mAlertDialog.show();
    }

}
