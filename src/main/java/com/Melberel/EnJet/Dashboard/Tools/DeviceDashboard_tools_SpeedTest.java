/*
 * Runs a network speed test from the device dashboard. The user enters a target address, a test
 * period and a check interval, and onCreate wires three text watchers that enable Start only when
 * all three are non-empty. doSpeedTestfunc validates and parses these values and starts the test
 * through the shared HttpConnector, with callbacks on mHandler. The callbacks store either the
 * IperfInfo result or an error text, and showProgress then switches the screen between input,
 * loading and result states. Back cancels the test and, when a test has run, reopens this screen
 * with the same field values.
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

import com.Melberel.EnJet.BaseActivity;
import com.Melberel.EnJet.Dashboard.DeviceDashboardActivity;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.fragment.LoadingFragment;
import com.Melberel.EnJet.utility.NVMUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import com.lorsara.util.connect2.ApiException;
import com.lorsara.util.connect2.HttpConnectorBase;
import com.lorsara.util.connect2.gson.GsonRes;

import connect.HttpConnector;
import connect.gson.IperfInfo;

/**
 * Handles its own button clicks; the shared fields isDoing, info and errors are what showProgress
 * and the back button read to tell an idle, running or finished test apart.
 */
public class DeviceDashboard_tools_SpeedTest extends BaseActivity implements View.OnClickListener {
    private final static String TAG = "Speedtest";
    private final static boolean DEBUG = false;

    /**
     * Result of validParams: the first parameter that failed its check, or Unknown when every
     * check passed.
     */
    private enum IperfParamType {
        TargetAddress,
        TargetPort,
        TimePeriod,
        CheckInterval,
        Unknown
    }

    /**
     * Inclusive bounds for the period and interval; they are also filled into the error messages
     * so the shown range matches the check.
     */
    private static final int MIN_PERIOD = 1;
    private static final int MAX_PERIOD = 9999;
    private static final int MIN_INTERVAL = 1;
    private static final int MAX_INTERVAL = 60;
    /**
     * Static reference to the live instance, used as the context for error alerts raised from
     * connector callbacks; onStop clears it only if it still points at this instance.
     */
    private static DeviceDashboard_tools_SpeedTest mThis = null;
    private ImageButton btn_back, btn_clearall;
    private TextView tv_back, tv_name;
    private Button btn_start;
    private LinearLayout layout_result, layout_detail;
    private RelativeLayout layout_loading;
    private EditText edittext_address, edittext_time_period, edittext_check_interval;
    private TextView tv_txrate, tv_rxrate;
    private TextView tv_txbytes, tv_rxbytes;
    private TextView tv_txrate_unit, tv_rxrate_unit;
    private TextView tv_txbytes_unit, tv_rxbytes_unit;
    /**
     * Copies of the three fields' text, kept current by the text watchers so each watcher can
     * check all three without reading the other views.
     */
    private String address = "";
    private String period = "";
    private String interval = "";

    /**
     * Created on the thread that builds the activity; the connector posts its results here and the
     * delayed validation check runs here, so all view updates stay on that thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * True while a test is believed to be running; it also decides whether Start begins or stops a
     * test.
     */
    private boolean isDoing = false;
    private HttpConnector connector = null;
    private IperfInfo info = null;
    private String errors = null;

    /**
     * The views must be looked up and the watchers attached before the extras are applied, because
     * setText on a field fires its watcher and updates the Start button.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mThis = this;
        setContentView(R.layout.activity_device_dashboard_tools_speedtest);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int flag = getWindow().getDecorView().getSystemUiVisibility();
            flag = flag | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flag);
        }

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("ToolsSpeedTest", null);

        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_name.setText(DeviceDashboardActivity.getDeviceName());
        layout_result = (LinearLayout) findViewById(R.id.layout_result);
        layout_loading = (RelativeLayout) findViewById(R.id.layout_loading);
        layout_detail = (LinearLayout) findViewById(R.id.layout_detail);

        tv_txrate = (TextView) findViewById(R.id.tv_tx_rate);
        tv_rxrate = (TextView) findViewById(R.id.tv_rx_rate);
        tv_txbytes = (TextView) findViewById(R.id.tv_tx);
        tv_rxbytes = (TextView) findViewById(R.id.tv_rx);
        tv_txrate_unit = (TextView) findViewById(R.id.tv_tx_rate_unit);
        tv_rxrate_unit = (TextView) findViewById(R.id.tv_rx_rate_unit);
        tv_txbytes_unit = (TextView) findViewById(R.id.tv_tx_unit);
        tv_rxbytes_unit = (TextView) findViewById(R.id.tv_rx_unit);

        btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_back.setOnClickListener(this);
        btn_start = (Button) findViewById(R.id.btn_start);
        btn_start.setOnClickListener(this);
        btn_clearall = (ImageButton) findViewById(R.id.btn_clearall);
        btn_clearall.setOnClickListener(this);

        edittext_address = (EditText) findViewById(R.id.edittext_address);
        // The clear button appears only when the address has text and the field is enabled;
        // showProgress disables the field while running or finished, so the button stays hidden
        // then.
        edittext_address.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                btn_clearall.setVisibility((s.length() > 0 && edittext_address.isEnabled()) ? View.VISIBLE : View.GONE);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Start is enabled only when all three fields are non-empty; the isEnabled checks
            // avoid redundant setEnabled calls on every keystroke.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                address = s.toString();
                if (address.isEmpty() || interval.isEmpty() || period.isEmpty()) {
                    if (btn_start.isEnabled())
                        btn_start.setEnabled(false);
                } else if (!btn_start.isEnabled())
                    btn_start.setEnabled(true);
            }
        });

        edittext_time_period = (EditText) findViewById(R.id.edittext_time_period);
        edittext_time_period.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                period = s.toString();
                if (address.isEmpty() || interval.isEmpty() || period.isEmpty()) {
                    if (btn_start.isEnabled())
                        btn_start.setEnabled(false);
                } else if (!btn_start.isEnabled())
                    btn_start.setEnabled(true);
            }
        });

        edittext_check_interval = (EditText) findViewById(R.id.edittext_check_interval);
        edittext_check_interval.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                interval = s.toString();
                if (address.isEmpty() || interval.isEmpty() || period.isEmpty()) {
                    if (btn_start.isEnabled())
                        btn_start.setEnabled(false);
                } else if (!btn_start.isEnabled())
                    btn_start.setEnabled(true);
            }
        });

        initView();

        // Extras come from the back-button path in onClick, which relaunches this screen with the
        // previous ip, period and interval so they are prefilled.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String ip = extras.getString("ip", "");
            String tmpPeriod = extras.getString("period", "");
            String tmpInterval = extras.getString("interval", "");
            edittext_address.setText(ip);
            edittext_time_period.setText(tmpPeriod);
            edittext_check_interval.setText(tmpInterval);
        }

        // The fields are read again here because, with no extras, no setText has fired the
        // watchers, and the Start state must still reflect the fields' initial text.
        address = edittext_address.getText().toString();
        period = edittext_time_period.getText().toString();
        interval = edittext_check_interval.getText().toString();
        if (address.isEmpty() || interval.isEmpty() || period.isEmpty()) {
            if (btn_start.isEnabled())
                btn_start.setEnabled(false);
        } else if (!btn_start.isEnabled())
            btn_start.setEnabled(true);
        btn_clearall.setVisibility(TextUtils.isEmpty(edittext_address.getText()) ? View.GONE : View.VISIBLE);
    }

    protected void onPause() {
        super.onPause();
        NVMUtils.hideKeyboard(this);
    }

    @Override
    public void onStop() {
        // Cleanup runs only when the activity is really finishing, so going to the background or a
        // configuration change does not cancel a running test.
        if (isFinishing()) {
            if (mThis == this)
                mThis = null;

            if (connector != null) {
                connector.cancelIperf();
            }

            mHandler.removeCallbacksAndMessages(null);
        }
        super.onStop();
    }

    /**
     * Routes the system back key through the same logic as the on-screen back button.
     */
    public void onBackPressed() {
        btn_back.performClick();
    }

    /**
     * At startup info and errors are null, so showProgress(false) shows the inputs, the Start
     * button and the "Tools" label, and hides the loading and result panels.
     */
    private void initView() {
        edittext_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layout_detail.getVisibility() == View.GONE)
                    layout_detail.setVisibility(View.VISIBLE);
            }
        });
        showProgress(false);
    }

    /**
     * With prepare true it cancels any earlier test, validates the inputs and starts a new one;
     * with prepare false it only cancels and returns the screen to its input state.
     */
    private void doSpeedTestfunc(boolean prepare) {
        if (prepare) {
            NVMUtils.hideKeyboard(this);
            // Any test already running is cancelled before a new one starts, so callbacks from two
            // tests cannot overlap.
            connector = HttpConnector.getInstance();
            if (connector != null) {
                connector.cancelIperf();
            }
            isDoing = false;

            String tmpAddress = edittext_address.getText().toString();
            // Text that is not a valid int leaves the value at 0, which is below both minimums, so
            // validParams rejects it instead of a parse error reaching the user.
            int tmpInterval = 0;
            String str1 = edittext_check_interval.getText().toString();
            if (!str1.isEmpty()) {
                try {
                    tmpInterval = Integer.parseInt(str1);
                } catch (Exception ex) {
                }
            }
            int tmpPeriod = 0;
            String str2 = edittext_time_period.getText().toString();
            if (!str2.isEmpty()) {
                try {
                    tmpPeriod = Integer.parseInt(str2);
                } catch (Exception ex) {
                }
            }
            // The port is fixed at 8080, so the port check always passes. For example, period "0"
            // returns TimePeriod and the user sees InvalidPeriodMessage filled with 1 and 9999.
            IperfParamType valid = validParams(tmpAddress, tmpPeriod, tmpInterval, 8080);
            if (valid == IperfParamType.Unknown && connector != null) {
                // isDoing takes the return value of doIperf, so a request the connector refuses
                // leads to the failure alert below, not to the loading state.
                isDoing = connector.doIperf(tmpAddress, tmpPeriod, tmpInterval, mHandler, new HttpConnectorBase.HttpResultHandler() {
                    public void onResult(Object obj) {
                        isDoing = false;
                        info = (IperfInfo) obj;
                        showProgress(false);
                    }

                    public void onError(Exception ex) {
                        isDoing = false;
                        // 999 is the default code; a BUSY_CONN exception maps to 202, and
                        // otherwise a GsonRes cause supplies its own error_code. Only 202 selects
                        // the busy message.
                        int err = 999;
                        if (ex instanceof ApiException) {
                            ApiException apiException = (ApiException) ex;
                            if (apiException.errorType == ApiException.ExceptionType.BUSY_CONN) {
                                err = 202;
                            } else {
                                if (apiException.errorCause instanceof GsonRes)
                                    err = ((GsonRes) apiException.errorCause).error_code;
                            }
                        }
                        String body = (err == 202) ? getString(R.string.SpeedTestBusyMessage) :
                                String.format(getString(R.string.SpeedTestResultFailedMessage), tmpAddress);
                        NVMUtils.showErrorAlert(mThis, getString(R.string.Error), body, null);
                        // Setting errors before showProgress marks the test as finished, so the
                        // address stays disabled, the details panel is hidden and the back label
                        // reads "Back".
                        errors = ex.getMessage();
                        showProgress(false);
                    }
                });
            }
            showProgress(isDoing);

            // Failure text is picked by the validation result; if validation passed but the
            // connector did not start, the else branch gives the generic failure message.
            if (!isDoing) {
                String error = "";
                if (valid == IperfParamType.TargetAddress)
                    error = String.format(getString(R.string.Is_Invalid), getString(R.string.IP_Address));
                else if (valid == IperfParamType.CheckInterval)
                    error = String.format(getString(R.string.InvalidIntervalMessage), MIN_INTERVAL, MAX_INTERVAL);
                else if (valid == IperfParamType.TimePeriod)
                    error = String.format(getString(R.string.InvalidPeriodMessage), MIN_PERIOD, MAX_PERIOD);
                else
                    error = String.format(getString(R.string.SpeedTestResultFailedMessage), tmpAddress);
                NVMUtils.showErrorAlert(mThis, getString(R.string.Error), error, null);
            } else {
                // Earlier results are cleared so the screen does not treat this run as finished;
                // the check 1.5 seconds later updates isDoing from the connector's try count.
                info = null;
                errors = null;
                mHandler.postDelayed(() -> {
                    validateProcess(connector);
                }, 1500);
            }
        } else {
            // Stops the test and shows the input state; any info or errors from an earlier run
            // still shape what showProgress displays.
            isDoing = false;
            if (connector != null) {
                connector.cancelIperf();
            }

            showProgress(isDoing);
        }
    }

    // Returns the first invalid parameter, or Unknown when all are valid
    private IperfParamType validParams(String addr, int period, int inter, int port) {
        if (addr.isEmpty() || !NVMUtils.isValidUrl(addr)) {
            return IperfParamType.TargetAddress;
        }
        if (period < MIN_PERIOD || period > MAX_PERIOD) {
            return IperfParamType.TimePeriod;
        }
        if (inter < MIN_INTERVAL || inter > MAX_INTERVAL) {
            return IperfParamType.CheckInterval;
        }
        // Unreachable with the fixed 8080 passed by doSpeedTestfunc; it rejects only zero or
        // negative ports.
        if (port <= 0) {
            return IperfParamType.TargetPort;
        }
        return IperfParamType.Unknown;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_clearall:
                edittext_address.setText("");
                break;
            case R.id.btn_start:
                // Start begins a test when idle and stops it when isDoing is true.
                doSpeedTestfunc(!isDoing);
                break;
            case R.id.btn_back:
            case R.id.tv_back:
                // Once a test is running or has produced a result or error, back relaunches this
                // screen with the current field values and then finishes. The new instance starts
                // with no result and the fields prefilled.
                if (isDoing || info != null || errors != null) {
                    if (connector != null) {
                        connector.cancelIperf();
                    }

                    mHandler.removeCallbacksAndMessages(null);
                    String addr = edittext_address.getText().toString();
                    String time = edittext_time_period.getText().toString();
                    String inter = edittext_check_interval.getText().toString();
                    Bundle bundle = new Bundle();
                    bundle.putString("ip", addr);
                    bundle.putString("period", time);
                    bundle.putString("interval", inter);
                    Intent intent = new Intent(this, DeviceDashboard_tools_SpeedTest.class);
                    intent.putExtras(bundle);
                    startActivity(new Intent(intent));
                } else {
                    // With nothing started, back only cancels any pending connector work and
                    // closes the screen.
                    doSpeedTestfunc(false);
                }
                finish();
                break;
            default:
                break;
        }
    }

    public void updateProgress(LoadingFragment loadingFragment, boolean show) {

    }

    private void showProgress(final boolean showState) {
        // Finished means a result or an error is stored; a finished screen keeps the address
        // locked and the details panel hidden until it is relaunched.
        boolean isFinished = (info != null || errors != null);
        // Start stays hidden while loading or once a result exists, but shows again after an
        // error, with info still null.
        btn_start.setVisibility((!showState && info == null) ? View.VISIBLE : View.GONE);
        tv_back.setText((!showState && !isFinished) ? getString(R.string.Tools) : getString(R.string.Back));
        edittext_address.setTextColor(showState ? getResources().getColor(R.color.divider_color) : getResources().getColor(R.color.textColorPrimary));
        edittext_address.setEnabled(!showState && !isFinished);
        edittext_address.clearFocus();
        btn_clearall.setVisibility((!showState && !isFinished) ? View.VISIBLE : View.GONE);
        layout_loading.setVisibility(showState ? View.VISIBLE : View.GONE);
        // Results appear only when not loading and info is set; updateResult then fills the four
        // values.
        layout_result.setVisibility(!showState && this.info != null ? View.VISIBLE : View.GONE);
        layout_detail.setVisibility((!showState && !isFinished) ? View.VISIBLE : View.GONE);
        if (!showState && info != null)
            updateResult();
    }

    /**
     * Shows a byte count with a unit; the limits are strict, so exactly 1024 shows as "1024"
     * bytes. Example: 5,000,000 / 1048576 is about 4.77, and two significant digits give "4.8" in MB; 200,000,000
     * gives 190.7, which is 100 or more and is shown truncated as "190".
     */
    private void updateLoad(TextView tv, TextView unit, Integer value) {
        if (value == null) {
            tv.setText("--");
            unit.setText("--");
        } else if (value > 1024) {
            if (value > 1048576) {
                float tmp = (value / 1048576f);
                if (tmp >= 100.0f)
                    tv.setText((int) tmp + "");
                else
                    tv.setText(formatTwoDigits(value / 1048576f));
                unit.setText(getString(R.string.tab_device_tools_mbytes));
            } else {
                float tmp = (value / 1024f);
                if (tmp >= 100.0f)
                    tv.setText((int) tmp + "");
                else
                    tv.setText(formatTwoDigits(value / 1024f));
                unit.setText(getString(R.string.tab_device_tools_kbytes));
            }
        } else {
            tv.setText("" + value);
            unit.setText(getString(R.string.Bytes));
        }
    }

    /**
     * Same thresholds and rounding as updateLoad, but labelled as bit rates. For example,
     * 2,500,000 / 1048576 is about 2.38, which is under 100, so it shows "2.4" in the Mbits per
     * second unit.
     */
    private void updateRate(TextView tv, TextView unit, Integer value) {
        if (value == null) {
            tv.setText("--");
            unit.setText("--");
        } else if (value > 1024) {
            if (value > 1048576) {
                float tmp = (value / 1048576f);
                if (tmp >= 100.0f)
                    tv.setText((int) tmp + "");
                else
                    tv.setText(formatTwoDigits(value / 1048576f));
                unit.setText(getString(R.string.u_Mbits_per_sec));
            } else {
                float tmp = (value / 1024f);
                if (tmp >= 100.0f)
                    tv.setText((int) tmp + "");
                else
                    tv.setText(formatTwoDigits(value / 1024f));
                unit.setText(getString(R.string.u_Kbits_per_sec));
            }
        } else {
            tv.setText("" + value);
            unit.setText(getString(R.string.u_bits_per_sec));
        }
    }

    /**
     * Rounds to two significant digits with HALF_UP and prints exactly as many decimals as the
     * rounded scale. 4.768 becomes 4.8 with scale 1, so "%.1f" gives "4.8", and 12.34 becomes 12
     * with scale 0, giving "12".
     */
    private static String formatTwoDigits(float v) {
        // Going through Float.toString gives the short decimal form, such as "4.768", instead of
        // the float's full binary expansion.
        BigDecimal rounded = new BigDecimal(Float.toString(v)).round(new MathContext(2, RoundingMode.HALF_UP));
        // Rounding can yield a negative scale, for example 99.96 becomes 1.0E+2 with scale -1.
        // Math.max keeps the format at "%.0f" and prints "100". String.format uses the default
        // locale, so the decimal separator follows it.
        return String.format("%." + Math.max(0, rounded.scale()) + "f", rounded);
    }

    /**
     * Upload maps to the tx views and download to the rx views; a null field in info shows "--"
     * for both value and unit.
     */
    private void updateResult() {
        updateRate(tv_txrate, tv_txrate_unit, info.upload_rate);
        updateRate(tv_rxrate, tv_rxrate_unit, info.download_rate);
        updateLoad(tv_txbytes, tv_txbytes_unit, info.upload_bytes);
        updateLoad(tv_rxbytes, tv_rxbytes_unit, info.download_bytes);
    }

    /**
     * Runs once, 1.5 seconds after a start; it does not reschedule itself or refresh the views, it
     * only sets isDoing from whether the connector's try count is zero or more.
     */
    private void validateProcess(HttpConnector connector) {
        if (connector == null)
            return;

        isDoing = (connector.getIperfTries() >= 0);
    }
}
