/*
 * Activity for viewing and editing the device's automatic reboot schedule: an on/off switch, a set
 * of weekdays and a time of day. On creation it fetches the current RebootConfig through the
 * shared HttpConnector and fills in the form; the switch stays inert until that fetch succeeds.
 * Each weekday's selection is stored only as the visibility of its check mark, and the time is
 * stored in mHour and mMinute. Saving builds a new RebootConfig from that state, sends it, then
 * calls apply, and finishes the activity only after apply succeeds. A loading mask covers the
 * screen while each request is in flight.
 */
package com.Melberel.EnJet.Dashboard.More;

import android.app.TimePickerDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.Melberel.EnJet.BaseActivity;
import com.Melberel.EnJet.Dashboard.DeviceDashboardActivity;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.fragment.LoadingFragment;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorsara.util.connect2.HttpConnectorBase;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import connect.HttpConnector;
import connect.gson.RebootConfig;
import connect.gson.metadata.GsonRules;

import java.util.ArrayList;

public class DeviceDashboard_more_AutoRebootSetting_Activity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = "Dashboard_AutoReboot";
    private static final boolean DEBUG = false;
    private ImageView iv_go, ck_sun, ck_mon, ck_tue, ck_wed, ck_thu, ck_fri, ck_sat;
    private RelativeLayout rl_sun, rl_mon, rl_tue, rl_wed, rl_thu, rl_fri, rl_sat, progressMask;
    private TextView tv_save, tv_time;
    private LinearLayout collapse_network;
    private ToggleButton switch_status;
    /**
     * Created on the thread that constructs the activity and passed to every HttpConnector call.
     */
    private Handler handler = new Handler();
    private HttpConnector conn;
    /**
     * Becomes true only after a successful fetch; until then switch clicks are ignored.
     */
    private boolean inited = false;
    /**
     * Current schedule time in 24-hour form. It is set from the server response or the time picker
     * and read by the label, the picker and getTriggerTime.
     */
    private int mHour = 0;
    private int mMinute = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_dashboard_more__auto_reboot_setting);
        // below api 23 no light mode
        if (Build.VERSION.SDK_INT >= 23) {
            int flags = this.getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;  //SYSTEM_UI_FLAG_LIGHT_STATUS_BAR is LIGHT MODE
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }

        // firebase analytics
        FirebaseAnalytics.getInstance(this).logEvent("MoreAutoRebootSetting", null);

        initView();

        // Must precede getAutoRebootConfig, which returns without doing anything while conn is
        // null.
        conn = HttpConnector.getInstance();

        getAutoRebootConfig();
    }

    private void initView() {
        collapse_network = (LinearLayout) findViewById(R.id.collapse_network);

        rl_sun = (RelativeLayout) findViewById(R.id.layout_sunday);
        rl_sun.setOnClickListener(this);
        rl_mon = (RelativeLayout) findViewById(R.id.layout_monday);
        rl_mon.setOnClickListener(this);
        rl_tue = (RelativeLayout) findViewById(R.id.layout_tuesday);
        rl_tue.setOnClickListener(this);
        rl_wed = (RelativeLayout) findViewById(R.id.layout_wednesday);
        rl_wed.setOnClickListener(this);
        rl_thu = (RelativeLayout) findViewById(R.id.layout_thursday);
        rl_thu.setOnClickListener(this);
        rl_fri = (RelativeLayout) findViewById(R.id.layout_friday);
        rl_fri.setOnClickListener(this);
        rl_sat = (RelativeLayout) findViewById(R.id.layout_saturday);
        rl_sat.setOnClickListener(this);

        ck_sun = (ImageView) findViewById(R.id.check_sun);
        ck_mon = (ImageView) findViewById(R.id.check_mon);
        ck_tue = (ImageView) findViewById(R.id.check_tue);
        ck_wed = (ImageView) findViewById(R.id.check_wed);
        ck_thu = (ImageView) findViewById(R.id.check_thu);
        ck_fri = (ImageView) findViewById(R.id.check_fri);
        ck_sat = (ImageView) findViewById(R.id.check_sat);
        tv_save = (TextView) findViewById(R.id.tv_save);
        tv_save.setOnClickListener(this);
        tv_save.setVisibility(View.GONE);
        ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        TextView tv_back = (TextView) findViewById(R.id.tv_back);
        tv_back.setOnClickListener(this);
        iv_go = (ImageView) findViewById(R.id.iv_go);
        iv_go.setOnClickListener(this);
        tv_time = (TextView) findViewById(R.id.textview_time);
        tv_time.setOnClickListener(this);
        switch_status = (ToggleButton) findViewById(R.id.switch_status);
        progressMask = (RelativeLayout) findViewById(R.id.progressmask);
        switch_status.setOnClickListener(this);

        // default states
        setScheduleEnabled(false);
    }

    /**
     * include AUTO-REBOOT-CONFIG, Day-of-week, Time configuration
     * method: get the Reboot information from server, including Status-On/Off, time and weekdays
     */
    private void getAutoRebootConfig(){
        if(conn == null) {
            return;
        }

        // getRebootConfig returns whether the request was issued; the mask is shown only then. If
        // it returns false, no callback runs and no toast is shown.
        if (conn.getRebootConfig(handler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object result) {
                getAutoRebootResult((RebootConfig) result);
            }

            @Override
            public void onError(Exception ex) {
                getAutoRebootResult(null);
            }
        })) {
            showLoading(true);
        }
    }

    private void getAutoRebootResult(RebootConfig info) {
        // On failure the form keeps its disabled defaults and inited stays false.
        showLoading(false);

        if(info == null) {
            Toast.makeText(this, "get auto reboot failed!", Toast.LENGTH_SHORT).show();
        }
        else {
            if(info.trigger_day != null) {
                ArrayList<GsonRules.Weekday> weekdays = new ArrayList<>();
                // Tags that fromTag does not recognise come back as null and are skipped.
                for(String day : info.trigger_day) {
                    GsonRules.Weekday weekday = (GsonRules.Weekday) AttributeValidator.RestEnum.fromTag(GsonRules.Weekday.class, day);
                    if(weekday != null) {
                        weekdays.add(weekday);
                    }
                }
                // checkWeekday toggles rather than sets, so a day listed twice ends up unchecked
                // again. This relies on every mark starting hidden.
                for (GsonRules.Weekday weekday : weekdays) {
                    switch (weekday) {
                        case SUN:
                            this.checkWeekday(this.ck_sun);
                            break;
                        case MON:
                            this.checkWeekday(this.ck_mon);
                            break;
                        case TUE:
                            this.checkWeekday(this.ck_tue);
                            break;
                        case WED:
                            this.checkWeekday(this.ck_wed);
                            break;
                        case THU:
                            this.checkWeekday(this.ck_thu);
                            break;
                        case FRI:
                            this.checkWeekday(this.ck_fri);
                            break;
                        case SAT:
                            this.checkWeekday(this.ck_sat);
                            break;
                    }
                }
            }
            // update the time
            this.setupTime(info.trigger_time, this.tv_time);
            // update schedule control enable flag
            this.switch_status.setChecked(info.enable);
            this.setScheduleEnabled(switch_status.isChecked());

            inited = true;
        }
    }

    private void setRebootConfig(RebootConfig config) {
        if(conn == null) {
            return;
        }

        if (conn.setRebootConfig(config, handler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object result) {
                Log.e(TAG, "set reboot config done.");
                // The loading mask stays up through the apply step, which follows a successful
                // set.
                doApplySettings();
            }

            @Override
            public void onError(Exception ex) {
                showLoading(false);
                Log.e(TAG, "set reboot config, Exception message:" + ex.getMessage());
                Toast.makeText(DeviceDashboard_more_AutoRebootSetting_Activity.this, "Set reboot config fail." +
                        (ex.getMessage()!=null? ex.getMessage():""), Toast.LENGTH_LONG).show();
            }
        }))
        {
            showLoading(true);
            Log.e(TAG, "try to set-auto-reboot-config...");
        }
        else {
            showLoading(false);
            // When the request cannot be started, the toast is shown on
            // DeviceDashboardActivity.mThis rather than this activity.
            Toast.makeText(DeviceDashboardActivity.mThis, "fail to set-auto-reboot-config!", Toast.LENGTH_SHORT).show();
        }
    }

    private void doApplySettings() {
        if(conn == null) {
            return;
        }

        if (conn.apply(handler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object result) {
                // The activity closes only after apply succeeds; on an error it stays open so the
                // user can retry Save.
                finish();
            }

            @Override
            public void onError(Exception ex) {
                showLoading(false);
                Log.e(TAG, "Apply settings fail, Exception message:" + ex.getMessage());
                Toast.makeText(DeviceDashboard_more_AutoRebootSetting_Activity.this, "Apply settings fail." +
                        (ex.getMessage()!=null? ex.getMessage():""), Toast.LENGTH_LONG).show();
            }
        }))
        {
            showLoading(true);
        }
        else {
            showLoading(false);
            Toast.makeText(DeviceDashboardActivity.mThis, "fail to apply-config!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        // tv_save is shown after the switch when a setting was touched
        boolean showSave = false;
        switch (v.getId()) {
            case R.id.btn_back:
            case R.id.tv_back:
                // Back leaves without sending anything, discarding unsaved changes.
                finish();
                break;

            case R.id.textview_time:
            case R.id.iv_go:
                showTimePickerDialog();
                break;
            case R.id.layout_sunday:
                this.checkWeekday(ck_sun);
                showSave = true;
                break;
            case R.id.layout_monday:
                this.checkWeekday(ck_mon);
                showSave = true;
                break;
            case R.id.layout_tuesday:
                this.checkWeekday(ck_tue);
                showSave = true;
                break;
            case R.id.layout_wednesday:
                this.checkWeekday(ck_wed);
                showSave = true;
                break;
            case R.id.layout_thursday:
                this.checkWeekday(ck_thu);
                showSave = true;
                break;
            case R.id.layout_friday:
                this.checkWeekday(ck_fri);
                showSave = true;
                break;
            case R.id.layout_saturday:
                this.checkWeekday(ck_sat);
                showSave = true;
                break;
            case R.id.tv_save:
                RebootConfig config = new RebootConfig();
                // When the switch is off, both days and time are sent as null; see getTriggerDays
                // and getTriggerTime.
                config.enable = switch_status.isChecked();
                config.trigger_day = getTriggerDays(config.enable);
                config.trigger_time = getTriggerTime(config.enable);
                this.setRebootConfig(config);
                showSave = true;
                break;
            case R.id.switch_status:
                // Before a successful fetch the toggle still flips visually, but the schedule
                // controls and Save are not updated.
                if(!inited) {
                    return;
                }
                this.setScheduleEnabled(switch_status.isChecked());
                showSave = true;
                break;
        }
        if(showSave) {
            tv_save.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void updateProgress(LoadingFragment f, boolean on) {
    }

    private void showLoading(boolean on) {
        progressMask.setVisibility( (on) ? View.VISIBLE : View.GONE);
    }

    private void setupTime(String time, TextView tv) {
        // Example: "7:5" sets mHour 7 and mMinute 5 and shows "07 : 05". A null value or one
        // without a colon leaves the label untouched.
        if(time != null && time.contains(":")) {
            String setTime[] = time.split(":");
            // If either part fails to parse (e.g. "7:" or "ab:cd"), both fields keep their earlier
            // values because they are assigned only after both parses; the label is still redrawn
            // with those values.
            try {
                Integer hour = Integer.parseInt(setTime[0]);
                Integer min = Integer.parseInt(setTime[1]);
                mHour = hour;
                mMinute = min;
            }
            catch (Exception ex) {
                // do nothing
            }
            setupTime(tv);
        }
    }

    private void setupTime(TextView tv) {
        // Both parts are zero-padded for display only; e.g. 9 and 3 give "09 : 03".
        String text = (mHour < 10 ? "0" : "") + mHour + " : " + (mMinute < 10 ? "0" : "") + mMinute;
        tv.setText(text);
    }

    /**
     * The day rows, time label and arrow are disabled when the schedule is off. The check marks
     * keep their visibility, so turning the switch back on restores the earlier selection.
     */
    private void setScheduleEnabled(boolean enable) {
        rl_sun.setEnabled(enable);
        rl_mon.setEnabled(enable);
        rl_tue.setEnabled(enable);
        rl_thu.setEnabled(enable);
        rl_fri.setEnabled(enable);
        rl_sat.setEnabled(enable);
        rl_wed.setEnabled(enable);
        tv_time.setEnabled(enable);
        iv_go.setEnabled(enable);

        // use invisible to keep layout mostly as is
        collapse_network.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    private void showTimePickerDialog() {
        // 24-hour picker, seeded with the current mHour and mMinute.
        TimePickerDialog timePicker = new TimePickerDialog(this, R.style.BlueStyle,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Picking a time marks the form changed even if the chosen time equals the
                        // old one.
                        tv_save.setVisibility(View.VISIBLE);
                        mHour = hourOfDay;
                        mMinute = minute;
                        setupTime(tv_time);
                    }
                }, mHour, mMinute, true);
        timePicker.show();
    }

    /**
     * Returns null when the schedule is off. When it is on, it returns the tags of the visible
     * check marks in Sunday-to-Saturday order, which may be an empty array if no day is checked.
     */
    private String[] getTriggerDays(boolean state) {
        String[] trigger_days = null;
        if(!state) {
            return trigger_days;
        }
        ArrayList<String> days = new ArrayList<>();
        if(ck_sun.getVisibility() == View.VISIBLE)
            days.add(GsonRules.Weekday.SUN.getTag());
        if(ck_mon.getVisibility() == View.VISIBLE)
            days.add(GsonRules.Weekday.MON.getTag());
        if(ck_tue.getVisibility() == View.VISIBLE)
            days.add(GsonRules.Weekday.TUE.getTag());
        if(ck_wed.getVisibility() == View.VISIBLE)
            days.add(GsonRules.Weekday.WED.getTag());
        if(ck_thu.getVisibility() == View.VISIBLE)
            days.add(GsonRules.Weekday.THU.getTag());
        if(ck_fri.getVisibility() == View.VISIBLE)
            days.add(GsonRules.Weekday.FRI.getTag());
        if(ck_sat.getVisibility() == View.VISIBLE)
            days.add(GsonRules.Weekday.SAT.getTag());

        trigger_days = days.toArray(new String[days.size()]);
        return trigger_days;
    }

    private void checkWeekday(View view)
    {
        // A mark is either visible (selected) or INVISIBLE; getTriggerDays treats anything that is
        // not VISIBLE as unselected.
        if(view.getVisibility() == View.VISIBLE)
        {
            view.setVisibility(View.INVISIBLE);
        }
        else
        {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns null when the schedule is off.
     */
    private String getTriggerTime(boolean state) {
        String trigger_time = null;
        if(!state) {
            return trigger_time;
        }

        // Unlike the label, this is not zero-padded: 7 and 5 give "7:5", which setupTime parses
        // back to the same time.
        trigger_time = mHour + ":" + mMinute;
        return trigger_time;
    }
}
