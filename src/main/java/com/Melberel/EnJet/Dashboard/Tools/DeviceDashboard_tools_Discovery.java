/*
 * Shows devices found on the local network by a BonjourWatcher, lets the user filter them, and
 * logs into the one tapped over HTTPS, handing it back to the caller as the activity result.
 * Discovery starts in onResume and is torn down in onStop, and a check 6 seconds after each start
 * stops it if nothing was found. Found devices pass through addDiscDevice into devicelist, which
 * the adapter shows. A tap runs loginTo, then tryLogin; a 401 opens a credentials dialog that
 * retries, and success saves the credentials and finishes with RESULT_OK.
 */
package com.Melberel.EnJet.Dashboard.Tools;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.Adapter.DeviceDiscoveryAdapter;
import com.Melberel.EnJet.BaseActivity;
import com.Melberel.EnJet.Dashboard.DeviceDashboardActivity;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.fragment.LoadingFragment;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;
import com.Melberel.EnJet.utility.NVMUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorsara.util.connect2.ApiException;
import com.lorsara.util.connect2.HttpConnectorBase;
import com.lorsara.util.connect2.gson.GsonRes;

import connect.HttpConnector;
import connect.bonjour.BonjourWatcher;
import connect.gson.Account;
import connect.gson.LoginInfo;

import java.util.ArrayList;

public class DeviceDashboard_tools_Discovery extends BaseActivity
        implements View.OnClickListener, SearchView.OnQueryTextListener {
    private static final boolean DEBUG = false;
    private static final boolean FAKE_TEST = false;
    private static final String TAG = "ToolsDiscovery";
    /**
     * Static reference to the latest instance; onDestroy clears it only while it still points at
     * the instance being destroyed, so an older instance's teardown leaves a newer one's reference
     * in place.
     */
    private static DeviceDashboard_tools_Discovery mThis = null;

    private ImageButton btn_back;
    private TextView tv_name;
    private LinearLayout layout_all;
    private RelativeLayout layout_mask;
    private RelativeLayout layout_loading;
    private RecyclerView recyclerview;
    private TextView tv_back;
    private TextView tv_redo;
    private ProgressBar progress2;
    private Button btn_discovery;
    private ImageButton btn_search;
    private SearchView searchview;

    private DeviceDiscoveryAdapter mAdapter;
    /**
     * Backing list shared with the adapter; addDiscDevice appends to it and a restart clears it in
     * place, so the adapter keeps the same list object.
     */
    private ArrayList<BonjourDeviceInfo> devicelist = new ArrayList<>();
    /**
     * Starts true because onResume starts the watcher before its first refreshProgress; goSearch
     * compares requests against it and ignores any that would not change the state.
     */
    private boolean isDiscovering = true;
    private Handler handler = new Handler();
    /**
     * Held as one instance so goSearch can cancel a pending check with removeCallbacks before
     * posting a new one.
     */
    private final Runnable validateRunnable = this::validateProcess;
    private BonjourWatcher.BonjourDBHelper helper = null;

    /**
     * Created in onResume and released and nulled in onStop; goSearch treats null as a stopped
     * search and only shows a toast.
     */
    BonjourWatcher watcher = null;
    // The watcher holds its listeners weakly; this keeps the listener alive.
    BonjourWatcher.BonjourEventListener listener;

    /**
     * The device being logged into; loginTo sets it and the other three fields, which tryLogin,
     * the dialog and saveAccountPassword then read.
     */
    private BonjourDeviceInfo bonjourInfo = null;
    private String bonjourMac = null;
    private String bonjourHost = null;
    /**
     * Connector keyed by the upper-cased MAC; it is released before each new login and in onStop,
     * unless a successful login has already nulled it.
     */
    private HttpConnector connector2 = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mThis = this;
        setContentView(R.layout.activity_device_dashboard_tools_discovery);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            // OR-ed into the current flags so any other system UI flags already set stay on.
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("ToolsDeviceDiscovery", null);

        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_name.setText(DeviceDashboardActivity.getDeviceName());
        layout_all = (LinearLayout) findViewById(R.id.layout_all);
        layout_mask = (RelativeLayout) findViewById(R.id.loading_mask);
        layout_loading = (RelativeLayout) findViewById(R.id.layout_loading);
        recyclerview = (RecyclerView) findViewById(R.id.recyclerview);
        btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_back.setOnClickListener(this);
        tv_redo = (TextView) findViewById(R.id.tv_redo);
        tv_redo.setOnClickListener(this);
        progress2 = (ProgressBar) findViewById(R.id.progressbar2);

        btn_discovery = (Button) findViewById(R.id.btn_discovery);
        btn_discovery.setOnClickListener(this);

        btn_search = (ImageButton)findViewById(R.id.ib_search);
        btn_search.setOnClickListener(this);
        searchview = (SearchView) findViewById(R.id.search);
        searchview.setOnQueryTextListener(this);

        // Credentials store read by loginTo and written by saveAccountPassword.
        helper = BonjourWatcher.BonjourDBHelper.getInstance(this);

        initView();
    }

    @Override
    public void onDestroy() {
        if (mThis == this){
            mThis = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (watcher != null) {
            watcher.stopBonjour();
            watcher.release();
            watcher = null;
        }
        // A null token removes every pending callback and message on this handler, not only the
        // discovery check.
        handler.removeCallbacksAndMessages(null);
        if (connector2 != null) {
            HttpConnector.releaseInstance(connector2);
            connector2 = null;
        }
        // Hides the login mask so it is not left covering the screen when the activity comes back.
        showLoginMask(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted so it runs after the current frame; the state is checked again inside because the
        // activity may have left RESUMED by then, and the null check stops a second watcher if
        // onResume runs again before onStop.
        btn_back.post(() -> {
            if (watcher == null && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                watcher = new BonjourWatcher(this);
                listener = new BonjourWatcher.BonjourEventListener() {
                    @Override
                    public void onWatcherFound(String key, BonjourDeviceInfo mac) {
                        String hostmac = DeviceDashboardActivity.getDeviceMac();
                        // runOnUiThread keeps every change to devicelist and the adapter on the UI
                        // thread.
                        runOnUiThread(() -> addDiscDevice(hostmac, mac));
                    }
                    @Override
                    public void onWatcherLost(String key) {
                        // Lost devices are only logged; they stay in the list until the next
                        // restart clears it.
                        Log.d(TAG, "Removed mac : " + key);
                    }
                    @Override
                    public void onWatcherFailed(BonjourWatcher.BonjourWatchError error, int errorCode, String errorMessage) {
                    }
                };
                // Each fresh watcher starts with an empty list and a hidden search bar, and the
                // empty check is scheduled 6000 ms later.
                devicelist.clear();
                searchview.setVisibility(View.GONE);
                watcher.addEventListener(listener);
                watcher.startBonjour(true, true);
                isDiscovering = true;
                refreshProgress();
                handler.postDelayed(validateRunnable, 6000L);
            }
        });
    }

    private void initView() {
        // Expanded and not iconified, so the field is ready for typing whenever the search button
        // makes it visible.
        searchview.onActionViewExpanded();
        searchview.setIconified(false);
        mAdapter = new DeviceDiscoveryAdapter(this,devicelist);
        mAdapter.setOnItemClickListener(new DeviceDiscoveryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    BonjourDeviceInfo deviceProfile = mAdapter.getItem(position);
                    // An entry needs a MAC and at least one address, IPv4 or IPv6. Any exception
                    // from here or from the login path is caught and only printed.
                    if ( deviceProfile.macAddress.isEmpty() || (deviceProfile.ipAddress.isEmpty() && deviceProfile.ip6Address.isEmpty()) ) {
                        showLoginError("illegal profile!");
                    } else {
                        loginTo(deviceProfile);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this,
                DividerItemDecoration.VERTICAL);
        recyclerview.addItemDecoration(itemDecoration);
        recyclerview.setLayoutManager(new LinearLayoutManager(this));
        recyclerview.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_back:
            case R.id.tv_back:
                finish();
                break;
            case R.id.tv_redo:
            case R.id.btn_discovery:
                // Works as a toggle: while discovering this pauses, otherwise it restarts
                // discovery.
                goSearch(!isDiscovering);
                break;
            case R.id.ib_search:
                showSearchBar();
                break;
            default:
                break;
        }
    }

    /**
     * Toggles the search bar; before hiding, a non-empty query is cleared and focus dropped. A bar
     * that is INVISIBLE is left as it is.
     */
    private void showSearchBar() {
        int visibility = searchview.getVisibility();
        if (visibility == View.VISIBLE) {
            if (!searchview.getQuery().toString().isEmpty()) {
                searchview.setQuery(null, true);
                searchview.clearFocus();
            }
            searchview.setVisibility(View.GONE);
        } else if (visibility == View.GONE){
            searchview.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Skips entries without a MAC, the dashboard's own device and MACs already listed, all
     * compared upper-cased. For example "aa:bb:cc:dd:ee:ff" matches "AA:BB:CC:DD:EE:FF" and is
     * dropped; a null hostmac skips only the self check.
     */
    private void addDiscDevice(String hostmac, BonjourDeviceInfo instance) {
        if (instance.macAddress == null)
            return;
        if (hostmac != null)
            if (hostmac.toUpperCase().equals(instance.macAddress.toUpperCase())) {
                return;
            }

        for (BonjourDeviceInfo device : devicelist) {
            if (device.macAddress != null)
                if (device.macAddress.toUpperCase().equals(instance.macAddress.toUpperCase()))
                    return;
        }

        devicelist.add(instance);
        mAdapter.setdata(devicelist);
        refreshProgress();
    }

    /**
     * Discovering with an empty list shows the full loading layout and hides the list, search
     * button and Pause/Start text. Discovering with devices shows the list with the small progress
     * bar and "Pause". When not discovering, no progress is shown and the text reads "Start".
     */
    private void refreshProgress() {
        boolean isListEmpty = devicelist.isEmpty();
        layout_loading.setVisibility( (isDiscovering && isListEmpty) ? View.VISIBLE: View.GONE);
        progress2.setVisibility( (isDiscovering && !isListEmpty) ? View.VISIBLE: View.GONE);
        layout_all.setVisibility( isListEmpty ? View.GONE:View.VISIBLE);
        btn_search.setVisibility( isListEmpty ? View.GONE:View.VISIBLE);
        tv_redo.setVisibility( (isDiscovering && isListEmpty) ? View.GONE:View.VISIBLE);

        String strActionButton = getString(isDiscovering? R.string.Pause: R.string.Start);
        tv_redo.setText(strActionButton);
    }

    /**
     * Runs 6 seconds after discovery starts and acts only if discovery is still on with no
     * devices. Here goSearch(!isDiscovering) is goSearch(false), so discovery stops and the toast
     * is posted to the UI queue.
     */
    private void validateProcess() {
        if (isDiscovering) {
            if (devicelist.size() == 0) {
                btn_back.post(() -> {
                    Toast.makeText(this, "Sorry, no device found!", Toast.LENGTH_SHORT).show();
                });
                goSearch(! isDiscovering);
            }
        }
    }

    /**
     * stopBonjour is always called first, so a pause only stops the watcher. A restart also clears
     * the query, hides the search bar, empties the list, restarts the watcher with the same flags
     * and replaces any pending empty check with a fresh 6-second one.
     */
    private void goSearch(boolean bToStart) {
        if (isDiscovering == bToStart)
            return;

        if (watcher == null) {
            btn_back.post(() -> {
                Toast.makeText(this, "Sorry, search is stopped.", Toast.LENGTH_SHORT).show();
            });
            return;
        }

        isDiscovering = bToStart;

        watcher.stopBonjour();
        if (bToStart) {
            // reset
            searchview.setVisibility(View.GONE);
            searchview.setQuery("", false);
            searchview.clearFocus();
            //remove all on the device list
            devicelist.clear();
            // start dicovery
            watcher.startBonjour(true, true);
            handler.removeCallbacks(validateRunnable);
            handler.postDelayed(validateRunnable, 6000L);
        }
        refreshProgress();
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // perform query
        String text = s.toLowerCase();
        // Both query callbacks filter the adapter with the lower-cased text, so the list narrows
        // as each character is typed. Returning false leaves the SearchView's default handling in
        // place.
        if (mAdapter != null) {
            mAdapter.filter(text);
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        String text = s.toLowerCase();
        if (mAdapter != null) {
            mAdapter.filter(text);
        }
        return false;
    }

    private void loginTo(BonjourDeviceInfo deviceProfile) {
        bonjourInfo = deviceProfile;
        bonjourMac = deviceProfile.macAddress.toUpperCase();
        String username = "";
        String password = "";

        // check and load from database
        BonjourDeviceInfo profile = helper.queryDeviceInfo(bonjourMac);
        if (profile != null && profile.account != null && !profile.account.isEmpty()) {
            username = profile.account;
            password = profile.password;
        } else {
            Account account = NVMUtils.getDefaultAccount(this);
            username = account.username;
            password = account.password;
        }
        boolean isV6 = !deviceProfile.ip6Address.isEmpty();
        int port = NVMUtils.getHostPort();
        bonjourHost = (isV6) ? deviceProfile.ip6Address : deviceProfile.ipAddress;
        bonjourHost = (isV6) ? ("https://[" + bonjourHost + "]:" + port): ("https://" + bonjourHost + ":" + port);

        // Releases any connector from an earlier attempt before tryLogin fetches a new one for
        // this MAC.
        if (connector2 != null) {
            HttpConnector.releaseInstance(connector2);
            connector2 = null;
        }

        // tryLogin returns false only when no connector could be obtained; request failures arrive
        // later through its onError.
        if (! tryLogin(username, password)) {
            runOnUiThread(() -> {
                Toast.makeText(getApplicationContext(), "Sorry, internal error!", Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * Opened after a 401, prefilled with the credentials that failed, with the host shown
     * read-only. Submit retries through tryLogin and closes the dialog whether or not a connector
     * was obtained.
     */
    private void showAskLoginDialog(final String username, final String password) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_login, null);

        TextView label_device = (TextView)dialogView.findViewById(R.id.label_device);
        label_device.setText(bonjourInfo.name);

        final EditText etusername = (EditText) dialogView.findViewById(R.id.et_username);
        etusername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    etusername.setSelection(etusername.getText().length());
            }
        });

        final EditText etpassword = (EditText) dialogView.findViewById(R.id.et_password);
        etpassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    etpassword.setSelection(etpassword.getText().length());
            }
        });

        final EditText etcHost = (EditText) dialogView.findViewById(R.id.et_hostport);
        final Button btcancel = (Button) dialogView.findViewById(R.id.bt_cancel);
        final Button btsubmit = (Button) dialogView.findViewById(R.id.bt_submit);

        //Default
        etusername.setText(username);
        etpassword.setText(password);
        etcHost.setText(bonjourHost);
        etcHost.setEnabled(false);

        builder.setView(dialogView);

        // show() returns the dialog that the button listeners below need in order to dismiss it,
        // so they are attached after it.
        final AlertDialog ad = builder.show();
        btcancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.dismiss();
            }
        });
        btsubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String user = etusername.getText().toString();
                String pass = etpassword.getText().toString();
                if (! tryLogin(user, pass)) {
                    runOnUiThread(() -> {
                        Toast.makeText(getApplicationContext(), "Sorry, internal error!", Toast.LENGTH_SHORT).show();
                    });
                }
                ad.dismiss();
            }
        });
    }

    private void showLoginMask(boolean bEnable) {
        layout_mask.setVisibility((bEnable)? View.VISIBLE: View.GONE);
    }

    private void showLoginError(String text) {
        Toast.makeText(this, "Login failed: " + text, Toast.LENGTH_SHORT).show();
    }

    private boolean tryLogin(final String username, final String password) {
        connector2 = HttpConnector.getInstance(bonjourMac);
        if (connector2 == null) {
            return false;
        }

        // The mask covers the screen while the request is pending; onError hides it, and a success
        // finishes the activity.
        showLoginMask(true);
        connector2.login(bonjourHost, username, password, handler, new HttpConnectorBase.HttpResultHandler<LoginInfo>() {
            @Override
            public void onResult(LoginInfo obj) {
                saveAccountPassword(username, password);

                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("info", bonjourInfo);
                intent.putExtras(bundle);

                setResult(RESULT_OK, intent);
                // Nulled before finish so onStop does not release the connector that just logged
                // in.
                connector2 = null;
                finish();
            }
            @Override
            public void onError(Exception e) {
                showLoginMask(false);
                // Error mapping: a GsonRes cause gives "reason (code)", so status 401 with
                // "Unauthorized" gives "Unauthorized (401)" and reopens the dialog. An Exception
                // cause gives its message, an ApiException with no cause gives its own message,
                // and any other cause gives "". A non-ApiException error gets a fixed message.
                if (e instanceof ApiException) {
                    ApiException ex = (ApiException) e;
                    String errorMessage = "";
                    if (ex.errorCause == null) {
                        errorMessage = ex.errorMessage;
                    }
                    boolean bAuthFail = false;
                    if (ex.errorCause instanceof GsonRes) {
                        GsonRes res = (GsonRes) ex.errorCause;
                        errorMessage = res.reason_phrase + " (" + res.status_code + ")";
                        bAuthFail = (res.status_code == 401)? true: false;
                    } else if (ex.errorCause instanceof Exception) {
                        errorMessage = ((Exception) ex.errorCause).getMessage();
                    }
                    Log.e(TAG, "login error: " + errorMessage);
                    if (bAuthFail) {
                        showAskLoginDialog(username, password);
                    } else {
                        showLoginError(errorMessage);
                    }
                } else {
                    showLoginError("Login fail, Unexpected error.");
                }
            }
        });
        return true;
    }

    /**
     * Copies the credentials into the selected device. If the store has no row for the MAC, the
     * first devicelist entry with that MAC (case-insensitive) gets them and is inserted; if none
     * matches, nothing is stored. An existing row only has its account and password updated.
     */
    private void saveAccountPassword(final String username, final String password) {
        // update model variable
        bonjourInfo.account = username;
        bonjourInfo.password = password;

        // if there is no data on the table
        if (! helper.hasData(bonjourMac)) {
            // update data from device list
            for (BonjourDeviceInfo info : devicelist) {
                if (info.macAddress.equalsIgnoreCase(bonjourMac)) {
                    // add to model variable
                    info.account = username;
                    info.password = password;
                    // add account and password to profile then save to table
                    helper.addData(info);
                    return;
                }
            }
            return;
        }
        // update data to table
        helper.updateLoginAccount(bonjourMac, username, password);
    }

    /**
     * Required by the base class; this screen shows its own loading layouts, so fragment progress
     * is ignored.
     */
    @Override
    public void updateProgress(LoadingFragment fragment, boolean on) {
    }

}
