/*
 * Runs a traceroute from the device to an address the user types, and shows the hops and a
 * one-line summary. onCreate wires the views, fills the address from an optional "ip" extra, and
 * uses a text watcher to switch the start and clear buttons. Start checks the address, then calls
 * doTraceroute on the shared HttpConnector with callbacks delivered through myHandler. The isDoing
 * flag and showProgress decide whether the loading overlay shows and which controls are usable.
 * onResult fills the list through showResult, onError picks a message from the error code, and
 * stopProcess cancels the run on result, on error and in onStop.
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

import com.Melberel.EnJet.Adapter.TracerouteItemAdapter;
import com.Melberel.EnJet.BaseActivity;
import com.Melberel.EnJet.Dashboard.DeviceDashboardActivity;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.fragment.LoadingFragment;
import com.Melberel.EnJet.storage.TracerouteResult;
import com.Melberel.EnJet.utility.NVMUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorsara.util.connect2.ApiException;
import com.lorsara.util.connect2.HttpConnectorBase;
import com.lorsara.util.connect2.gson.GsonRes;

import connect.HttpConnector;
import connect.gson.TracerouteInfo;

import java.util.ArrayList;

public class DeviceDashboard_tools_Traceroute extends BaseActivity implements View.OnClickListener {


    private ArrayList<TracerouteResult> devicelist = new ArrayList<>();
    private RecyclerView recyclerview;
    private Handler myHandler = new Handler();
    private static final String TAG = "Traceroute";
    private static final boolean DEBUG = false;
    private Button btn_start;
    private TextView tv_name, tv_title, tv_summary, tv_back;
    private ImageButton btn_back, btn_clearall;
    private EditText edittext_address;
    private LinearLayout lo_result;
    private RelativeLayout layoutLoading;
    private HttpConnector conn = null;
    /**
     * True while a traceroute is taken to be running: set from doTraceroute's return value,
     * cleared by stopProcess or validateProcess, and checked to refuse a second start.
     */
    private boolean isDoing = false;

    public TracerouteItemAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // Always call the superclass method first
        setContentView(R.layout.activity_device_dashboard_tools_traceroute);

        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR only exists from API 23, so older devices keep the
        // default status bar.
        if (Build.VERSION.SDK_INT >= 23) {
            int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
            uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        }
        FirebaseAnalytics.getInstance(this).logEvent("ToolsTraceroute", null);
        tv_summary = findViewById(R.id.tv_summary);
        tv_title = findViewById(R.id.textview_title);

        btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        tv_back = findViewById(R.id.tv_back);
        tv_back.setOnClickListener(this);

        mAdapter = new TracerouteItemAdapter(this, devicelist);
        recyclerview = findViewById(R.id.recyclerview);
        recyclerview.setLayoutManager(new LinearLayoutManager(this));
        recyclerview.setAdapter(mAdapter);
        recyclerview.setNestedScrollingEnabled(false);

        lo_result = findViewById(R.id.layout_result);

        btn_start = findViewById(R.id.btn_start);
        btn_start.setOnClickListener(this);

        btn_clearall = findViewById(R.id.btn_clearall);
        btn_clearall.setOnClickListener(this);

        tv_name = findViewById(R.id.tv_name);
        tv_name.setText(DeviceDashboardActivity.getDeviceName());

        layoutLoading = findViewById(R.id.layout_loading);

        edittext_address = findViewById(R.id.edittext_address);
        edittext_address.addTextChangedListener(new TextWatcher() {
            // An empty field disables start; otherwise start is enabled only when the edit
            // replaced no characters (before == 0), such as typing into an empty field.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0)
                    btn_start.setEnabled(false);
                else
                    if (before == 0) btn_start.setEnabled(true);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {
                // The clear button shows only for non-empty text in an editable field, so it stays
                // hidden while showProgress has the field locked.
                btn_clearall.setVisibility(s.length() > 0 && edittext_address.isEnabled() ? View.VISIBLE : View.GONE);
            }
        });
        // The back handler relaunches this screen with an "ip" extra; setting the text here also
        // fires the watcher, which updates the start and clear buttons.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String ip = extras.getString("ip", "");
            edittext_address.setText(ip);
        }
        // Without extras the watcher never fires, so the clear button's first state is set here
        // from the current text.
        btn_clearall.setVisibility(TextUtils.isEmpty(edittext_address.getText())?View.GONE:View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        NVMUtils.hideKeyboard(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // conn is still null before the first start, but stopProcess only uses it when isDoing is
        // true, which happens only after conn is assigned.
        stopProcess(conn);
    }

    @Override
    public void onBackPressed() {
        // The hardware back key runs the same branch as the two back controls.
        btn_back.performClick();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
            case R.id.tv_back:
                // While running or showing results, back drops anything queued on myHandler and
                // starts a fresh copy of this screen with the same address, giving a clean input
                // form; otherwise any traceroute on the connector is cancelled and the screen just
                // closes.
                if (isDoing || lo_result.getVisibility() == View.VISIBLE) {
                    myHandler.removeCallbacksAndMessages(null);
                    String ip = edittext_address.getText().toString();
                    Bundle bundle = new Bundle();
                    bundle.putString("ip", ip);
                    final Intent intent = new Intent(this, DeviceDashboard_tools_Traceroute.class);
                    intent.putExtras(bundle);
                    startActivity(new Intent(intent));
                } else {
                    HttpConnector conn = HttpConnector.getInstance();
                    if (conn != null)
                        conn.cancelTraceroute();
                }
                finish();
                break;
            case R.id.btn_clearall:
                edittext_address.setText("");
                break;
            case R.id.btn_start:
                if (isDoing) {
                    NVMUtils.showErrorAlert(this, getString(R.string.Error), getString(R.string.already_in_use), null);
                } else {
                    final String address = edittext_address.getText().toString();
                    // An address that isValidUrl rejects only shows an alert; nothing is started
                    // and isDoing stays false.
                    if (!NVMUtils.isValidUrl(address)) {
                        NVMUtils.showErrorAlert(this, getString(R.string.Error), getString(R.string.InputInvalidMessage), null);
                        return;
                    }

                    conn = HttpConnector.getInstance();
                    if (conn == null) return;
                    // isDoing takes doTraceroute's return value; false means the run did not start
                    // and the toast below reports it.
                    isDoing = conn.doTraceroute(address, myHandler, new HttpConnectorBase.HttpResultHandler() {
                        @Override
                        public void onResult(Object result) {
                            TracerouteInfo res = (TracerouteInfo) result;
                            // showResult runs before stopProcess, so lo_result is already visible
                            // when showProgress recomputes allowEdit: !false && (VISIBLE == GONE)
                            // is false, so the field stays locked, start is hidden and back reads
                            // "Back".
                            showResult(address, res.result);
                            stopProcess(conn);
                        }

                        @Override
                        public void onError(Exception error) {
                            stopProcess(conn);
                            String info = getString(R.string.SpeedTestFailedMessage);
                            // 999 is the default code: BUSY_CONN becomes 202, otherwise a GsonRes
                            // cause gives its error_code; only 202 switches to the server-busy
                            // message, and every other code keeps the generic failure text.
                            int errorcode = 999;
                            if (error instanceof ApiException) {
                                ApiException ae = ((ApiException) error);
                                if(ae.errorType == ApiException.ExceptionType.BUSY_CONN) {
                                    errorcode = 202;
                                } else {
                                    if(ae.errorCause instanceof GsonRes) {
                                        errorcode = ((GsonRes) ae.errorCause).error_code;
                                    }
                                }
                            }
                            switch (errorcode) {
                                case 202:
                                    info = getString(R.string.ServerIsBusyMessage);
                                    break;
                                default:
                                    break;
                            }
                            NVMUtils.showErrorAlert(DeviceDashboard_tools_Traceroute.this, getString(R.string.Error), info, null);
                        }
                    });
                    showProgress(isDoing);
                    if (!isDoing) {
                        Toast.makeText(this, "Fail to start traceroute!", Toast.LENGTH_SHORT).show();
                    } else {
                        // Rechecks the connector after 1.5 s. A negative try count clears isDoing
                        // and resets the UI.
                        btn_back.postDelayed(() -> validateProcess(conn), 1500);
                    }
                }
                break;
        }
    }

    /**
     * Left empty; the loading overlay on this screen is driven by showProgress.
     */
    @Override
    public void updateProgress(LoadingFragment loadingFragment, boolean inProgress) {

    }

    /**
     * Guarded by isDoing, so a second call, such as onStop after onResult, does not cancel again
     * or redraw.
     */
    private void stopProcess(HttpConnector conn) {
        if (isDoing) {
            conn.cancelTraceroute();
            isDoing = false;
            showProgress(isDoing);
        }
    }

    /**
     * Runs once, from the 1.5 s post in the start branch; a non-negative try count leaves isDoing
     * and the UI unchanged, and no cancel is sent.
     */
    private void validateProcess(HttpConnector conn) {
        isDoing = conn.getTracerouteTries() >= 0;
        if (!isDoing) showProgress(isDoing);
    }

    private void showProgress(boolean isDoing) {
        // For example, idle with no result gives allowEdit true: editable field, clear button
        // shown, back label "Tools", start visible. While running, allowEdit is false and the
        // overlay shows. Once results are shown, allowEdit stays false even after the run ends.
        boolean allowEdit = !isDoing && lo_result.getVisibility() == View.GONE;
        layoutLoading.setVisibility(isDoing ? View.VISIBLE : View.GONE);
        edittext_address.setEnabled(allowEdit);

        btn_clearall.setVisibility(allowEdit ? View.VISIBLE : View.GONE);
        btn_start.setEnabled(!isDoing && !edittext_address.getText().toString().isEmpty());
        tv_back.setText(!allowEdit ? getString(R.string.Back) : getString(R.string.Tools));

        // INVISIBLE while running keeps the button's space in the layout, while GONE after a
        // result removes it.
        if (isDoing)
            btn_start.setVisibility(View.INVISIBLE);
        else btn_start.setVisibility(allowEdit ? View.VISIBLE : View.GONE);
    }

    private void showResult(final String address, String result) {
        // The raw result string is parsed into routes and headText; null routes show an error with
        // " (0)" and leave the layout as it was.
        TracerouteInfo.TracerouteResultSummary tr = new TracerouteInfo.TracerouteResultSummary(result);
        if (tr.routes == null) {
            NVMUtils.showErrorAlert(this, getString(R.string.Error), getString(R.string.SpeedTestFailedMessage) + " (0)", null);
        } else {
            btn_start.setVisibility(View.GONE);
            lo_result.setVisibility(View.VISIBLE);
            String headText = tr.headText;
            // Capitalises the first letter and adds a period, e.g. "trace to host" becomes "Trace
            // to host."; headText must have at least one character for substring(0, 1).
            headText = headText.substring(0, 1).toUpperCase() + headText.substring(1) + ".";

            tv_summary.setText(headText);
            mAdapter.setdata(tr.routes);
        }
    }
}
