/*
 * An Android screen that runs a name-server lookup through the shared HttpConnector and lists the
 * parsed answer in a RecyclerView. The start button checks the typed address and starts the
 * request. The result callback then clears isDoing, fills the adapter through showResult and
 * refreshes the views with showProgress. The isDoing flag is shared by the click handler, the
 * callbacks, the delayed tries check, onStop and the back handling. showProgress works out the
 * input, loading and button states from that flag together with the visibility of the result
 * layout. Leaving while a lookup runs or after a result is shown relaunches this screen with the
 * address in the "ip" extra, which initData reads back into the input field.
 */
package com.Melberel.EnJet.Dashboard.Tools;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.Adapter.NslookUpAdapter;
import com.Melberel.EnJet.BaseActivity;
import com.Melberel.EnJet.Dashboard.DeviceDashboardActivity;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.fragment.LoadingFragment;
import com.Melberel.EnJet.utility.NVMUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorsara.util.connect2.ApiException;
import com.lorsara.util.connect2.HttpConnectorBase;
import com.lorsara.util.connect2.gson.GsonRes;

import connect.HttpConnector;
import connect.gson.NslookupInfo;

import java.util.ArrayList;

public class DeviceDashboard_tools_Nslookup extends BaseActivity {

    private static final String TAG = "Nslookup";
    private static final boolean DEBUG = false;

    private ImageButton btn_back;
    private TextView tv_back;

    private TextView tv_name, tv_title;
    private ImageButton btn_clearall;
    private RelativeLayout layoutLoading;
    private Button btn_start;
    private EditText edittext_address;
    private NslookUpAdapter mAdapter;

    /**
     * Passed to the connector with each lookup; backPressed clears its queued callbacks and
     * messages before relaunching.
     */
    private Handler myHandler = new Handler();
    private LinearLayout lo_result;
    private RecyclerView recyclerview;
    /**
     * True from the moment the connector accepts a lookup until its result, its error, a cancel in
     * onStop, or a negative tries count in validateProcess.
     */
    private boolean isDoing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_dashboard_tools_nslookup);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("ToolsNslookup",null);

        findViews();
        setListeners();
        initData();
    }

    @Override
    public void updateProgress(LoadingFragment alertDialogFragment, boolean display) {
    }

    private void findViews() {
        tv_name = (TextView) findViewById(R.id.tv_name);

        tv_title = (TextView) findViewById(R.id.textview_title);
        layoutLoading = (RelativeLayout) findViewById(R.id.layout_loading);
        btn_back = (ImageButton) findViewById(R.id.btn_back);
        tv_back = (TextView) findViewById(R.id.tv_back);
        btn_start = (Button) findViewById(R.id.btn_start);
        btn_clearall = (ImageButton) findViewById(R.id.btn_clearall);
        lo_result = (LinearLayout) findViewById(R.id.layout_result);
        edittext_address = (EditText) findViewById(R.id.edittext_address);
        recyclerview = (RecyclerView) findViewById(R.id.recyclerview);
    }

    private void setListeners() {
        btn_back.setOnClickListener(v -> backPressed());

        tv_back.setOnClickListener(v -> backPressed());

        btn_start.setOnClickListener(v -> {
            // Refuses a second lookup while one is still counted as running.
            if (isDoing){
                Toast.makeText(this, "Progress is on the go!", Toast.LENGTH_SHORT).show();
                return;
            }

            String addr = edittext_address.getText().toString();
            // An address that fails the check only shows an error alert, and no request is made.
            if (!NVMUtils.isValidUrl(addr)) {
                NVMUtils.showErrorAlert(DeviceDashboard_tools_Nslookup.this, getString(R.string.Error), getString(R.string.InputInvalidMessage), null);
                return;
            }

            HttpConnector cn = HttpConnector.getInstance();
            // With no connector the click does nothing and isDoing keeps its old value.
            if(cn == null) {
                return;
            }

            // The return value of doNslookup becomes isDoing, so false means the lookup never
            // started and leads to the toast below.
            isDoing = cn.doNslookup(addr, myHandler, new HttpConnectorBase.HttpResultHandler() {
                @Override
                public void onResult(Object obj) {
                    // Cleared before showResult, so the showProgress call that follows sees an
                    // idle state with the result visible. Input stays locked, the start button is
                    // gone and the back label reads Back.
                    isDoing = false;
                    NslookupInfo info = (NslookupInfo) obj;
                    showResult(info.result);
                    showProgress(isDoing);
                }

                @Override
                public void onError(Exception reason) {
                    isDoing = false;
                    showProgress(isDoing);
                    String message = getString(R.string.tools_nslookup_request_fail);
                    // 999 is the fallback code. A BUSY_CONN error, or a GsonRes cause whose
                    // error_code is 202, swaps in the server-busy message; any other code keeps
                    // the generic failure message.
                    int errorCode = 999;
                    if (reason instanceof ApiException) {
                        ApiException api_e = (ApiException) reason;
                        if (api_e.errorType == ApiException.ExceptionType.BUSY_CONN) {
                            errorCode = 202;
                        } else {
                            if (api_e.errorCause instanceof GsonRes) {
                                errorCode = ((GsonRes) api_e.errorCause).error_code;
                            }
                        }
                    }
                    if(errorCode == 202) {
                        message = getString(R.string.ServerIsBusyMessage);
                    }

                    Toast.makeText(DeviceDashboard_tools_Nslookup.this, message, Toast.LENGTH_SHORT).show();
                }
            });
            showProgress(isDoing);

            if (!isDoing) {
                Toast.makeText(this, "Fail to start NS lookup!", Toast.LENGTH_SHORT).show();
            } else {
                // After 1.5 s the connector's tries count is read again. The runnable is posted on
                // the view, not on myHandler, so backPressed does not remove it.
                btn_back.postDelayed(() -> validateProcess(cn), 1500);
            }
        });

        btn_clearall.setOnClickListener(v -> {
            edittext_address.setText("");
        });

        edittext_address.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int before, int i2) {
                // Clearing the text disables start. It is re-enabled only when the change replaced
                // no characters, for example typing the first character into an empty field
                // (before is 0).
                if(charSequence.length() == 0) {
                    btn_start.setEnabled(false);
                } else {
                    if(before == 0) {
                        btn_start.setEnabled(true);
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {
                // The clear button appears only when there is text and the field is enabled, so it
                // stays hidden while input is locked.
                btn_clearall.setVisibility(editable.length() > 0 && edittext_address.isEnabled() ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void initData() {
        tv_name.setText(DeviceDashboardActivity.getDeviceName());
        // Sets the starting state; the setText below fires the watcher, which updates this again.
        btn_clearall.setVisibility(TextUtils.isEmpty(edittext_address.getText()) ? View.GONE : View.VISIBLE);

        Bundle bundle = this.getIntent().getExtras();
        if(bundle != null) {
            // Reads the address that backPressed stores when it relaunches this screen.
            String startAddr = bundle.getString("ip", "");
            edittext_address.setText(startAddr);
        }

        mAdapter = new NslookUpAdapter(this, new ArrayList<>());
        recyclerview.setLayoutManager(new LinearLayoutManager(this));
        recyclerview.setAdapter(mAdapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        NVMUtils.hideKeyboard(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels a lookup still running when the screen stops, then unlocks the views.
        if(isDoing) {
            HttpConnector.getInstance().cancelNslookup();
            isDoing = false;
            showProgress(isDoing);
        }
    }

    // [start] cancel process when back pushed without waiting for server response
    @Override
    public void onBackPressed() {
        backPressed();
    }

    private void backPressed() {
        // while running or showing a result, reopen a fresh screen with the same address
        if(isDoing || lo_result.getVisibility() == View.VISIBLE) {
            myHandler.removeCallbacksAndMessages(null);
            String startAddr = edittext_address.getText().toString();
            Bundle bundle = new Bundle();
            bundle.putString("ip", startAddr);
            Intent intent = new Intent(this, DeviceDashboard_tools_Nslookup.class);
            intent.putExtras(bundle);
            startActivity(new Intent(intent));
        }
        // * This tool allow cancel process
        else {
            // When idle and no result is shown, any lookup is cancelled before closing.
            HttpConnector cn = HttpConnector.getInstance();
            if (cn != null) {
                cn.cancelNslookup();
            }
        }
        finish();
    }
    // [end]

    // [start] update "isDoing" property from the connector's remaining tries
    private void validateProcess(HttpConnector cn) {
        // Zero or more tries left means the lookup still counts as running; a negative count
        // clears the flag. The views are not refreshed here.
        isDoing = cn.getNslookupTries() >= 0;
    }
    // [end]

    private void showProgress(boolean isDoing) {
        boolean showInput = false;
        // Input is allowed only when no lookup runs and no result is on screen.
        if(isDoing || lo_result.getVisibility() == View.VISIBLE) {
            showInput = false;
        } else {
            showInput = true;
        }

        layoutLoading.setVisibility(isDoing ? View.VISIBLE : View.GONE);

        edittext_address.setEnabled(showInput);
        btn_clearall.setVisibility(showInput ? View.VISIBLE : View.GONE);
        btn_start.setEnabled(!isDoing && !edittext_address.getText().toString().isEmpty());

        // back button
        tv_back.setText(getString(showInput ? R.string.Tools : R.string.Back));

        // start button
        btn_start.setVisibility(isDoing ? View.INVISIBLE : (showInput ? View.VISIBLE : View.GONE));
    }

    private void showResult(String strResult) {
        // hide start button if result is visible
        btn_start.setVisibility(View.GONE);
        lo_result.setVisibility(View.VISIBLE);

        // The raw result string is parsed into an NslookupResult and handed to the adapter, which
        // replaces the list contents.
        NslookupInfo.NslookupResult nslookupResult = new NslookupInfo.NslookupResult(getBaseContext(), strResult);
        mAdapter.setdata(nslookupResult);
    }
}
