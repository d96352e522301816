/*
 * Shows and edits a device's system settings in a fragment: the device name, the LED switch, date
 * and time mode, NTP server, time zone, daylight-saving rule and user-defined GPS coordinates.
 * Device values arrive through setSysInfo and setGpsInfo, which fill the widgets and drop any
 * edited copy. The first user edit then copies the configuration held by DeviceDashboard_config
 * into sysConfig or gpsInfo, and later edits write into that copy before calling
 * DeviceDashboard_config.setDeviceDashboardMode(). Text watchers act only while their field has
 * focus, so programmatic setText calls are not recorded as edits. A static reference to the live
 * instance lets static getters hand out the edited copies and a patch against the device values.
 */
package com.Melberel.EnJet.Dashboard.Configurations;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.Dashboard.DeviceDashboardActivity;
import com.Melberel.EnJet.Dashboard.DeviceDashboard_config;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.storage.ValidMessage;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;
import com.lorsara.util.connect2.gson.metadata.DirtyPatcher;

import connect.gson.GpsInfo;
import connect.gson.SysConfig;
import connect.gson.SysInfo;
import connect.gson.metadata.GsonRules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements View.OnClickListener itself, so a single onClick dispatches on view id for every
 * clickable row, switch and arrow icon.
 */
public class Tab_DeviceDashboard_config_System extends Fragment implements View.OnClickListener {

    private static final String TAG = "Config-System";
    /**
     * While false, the Log.i calls in onClick and getSysConfigPatch are skipped.
     */
    private static final boolean DEBUG = false;

    private TextView textview_date;
    private TextView textview_time;
    private EditText edittext_device_name;
    private TextView textview_time_zone;
    private EditText edittext_ntp_server;
    private TextView textview_start_month;
    private TextView textview_start_week;
    private TextView textview_start_day;
    private TextView textview_start_time;
    private TextView textview_end_month;
    private TextView textview_end_week;
    private TextView textview_end_day;
    private TextView textview_end_time;
    private EditText et_lat, et_lng;
    private TextView textview_location;
    private LinearLayout collapse_time_zone;
    private LinearLayout layout_manually_set;
    private LinearLayout layout_date;
    private RelativeLayout layout_ntp;
    private LinearLayout layout_led;
    private ToggleButton switch_auto_set_date_time;
    private ToggleButton switch_daylight_saving;
    private ToggleButton switch_led_control;
    private ToggleButton switch_time_zone_auto;
    private NestedScrollView scrollView;
    private Button btn_backup;

    /**
     * Shown only while daylight saving is on, and hidden as INVISIBLE so the row keeps its space.
     */
    private ImageView ds_go;

    /**
     * Time zones supported by the current product, filled in onCreateView; picker indexes map
     * straight into this list.
     */
    private List<GsonRules.TimeZone> array_TimeZone;
    /**
     * Every DayLightTime value in enum order, used as the choices for the start and end time
     * pickers.
     */
    private List<GsonRules.DayLightTime> array_DayLight_Time;
    private TextView textview_auto_date;
    private TextView textview_auto_time;

    /**
     * Edited copy of the system configuration. It stays null until the first edit copies it
     * through checkSysConfig, and setSysInfo resets it to null.
     */
    private SysConfig sysConfig = null;
    /**
     * Edited copy of the GPS data, created lazily by checkGpsInfo and reset to null by setGpsInfo.
     */
    private GpsInfo gpsInfo = null;

    /**
     * Most recently constructed instance, read by the static getters; once onDestroy clears it
     * they return null.
     */
    private static Tab_DeviceDashboard_config_System mThis = null;

    /**
     * Picker state for the manual date and time; mMonth is zero-based as in Calendar, so March is
     * 2 and is shown as 03.
     */
    private int mYear, mMonth, mDay, mHour, mMinute;

    /**
     * Values last received from the device, kept so the UI can return to them: ntp_server0 when
     * switching to manual mode, and time_zone0 with the daylight-saving fields when time-zone
     * auto-detect turns on.
     */
    private String ntp_server0 = null;
    private String time_zone0 = null;
    private String start_month0 = null;
    private String start_day0 = null;
    private String start_time0 = null;
    private String end_month0 = null;
    private String end_day0 = null;
    private String end_time0 = null;
    /**
     * Zero-based week indexes. The device and the Week tags use one-based numbers, so device week
     * 2 is stored here as 1.
     */
    private int start_week0 = 0;
    private int end_week0 = 0;

    /**
     * Registers this instance for the static getters; a later instance replaces an earlier one.
     */
    public Tab_DeviceDashboard_config_System() {
        mThis = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_tab__device_dashboard_config__system, container, false);

        scrollView = view.findViewById(R.id.scrollView);
        // Loaded before setData and before any picker can open, because the time-zone picker
        // indexes into this list.
        array_TimeZone = NVMUtils.getSupportTimeZones(DeviceDashboardActivity.getProductName());

        // Arrays.asList keeps enum order, which the time picker relies on when it maps an index
        // back to a value.
        array_DayLight_Time = Arrays.asList(GsonRules.DayLightTime.values());

        layout_date = view.findViewById(R.id.layout_date);
        layout_ntp = view.findViewById(R.id.layout_ntp);
        collapse_time_zone = view.findViewById(R.id.collapse_time_zone);
        layout_led = view.findViewById(R.id.layout_led);
        // The LED row is hidden for outdoor-type devices.
        layout_led.setVisibility(DeviceDashboardActivity.getOutdoorType() ? View.GONE : View.VISIBLE);

        textview_date = view.findViewById(R.id.textview_date);
        textview_time = view.findViewById(R.id.textview_time);
        textview_date.setOnClickListener(this);
        textview_time.setOnClickListener(this);

        btn_backup = view.findViewById(R.id.btn_backup);
        btn_backup.setOnClickListener(this);

        ds_go = view.findViewById(R.id.ds_go);
        edittext_device_name = view.findViewById(R.id.edittext_device_name);
        edittext_device_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Moves the cursor to the end of the text when the field gains focus; the
                // latitude, longitude and NTP fields do the same.
                if (hasFocus) {
                    Tab_DeviceDashboard_config_System.this.edittext_device_name.setSelection(
                        Tab_DeviceDashboard_config_System.this.edittext_device_name.getText().length());
                }
            }
        });

        edittext_device_name.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start,int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // In dashboard mode 2 typing is not recorded; the other edit handlers make the
                // same check.
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    return;
                }
                // Only user typing counts. setText calls made while the field lacks focus, such as
                // those in setData, are not written back to sysConfig.
                if (!Tab_DeviceDashboard_config_System.this.edittext_device_name.isFocused()) {
                    return;
                }

                // Copies the shared configuration on the first edit; if none has been loaded yet,
                // the keystroke is not recorded.
                if (!checkSysConfig()) return;
                Tab_DeviceDashboard_config_System.this.sysConfig.device_name = Tab_DeviceDashboard_config_System.this.edittext_device_name.getText().toString();
                // Runs after each recorded edit, as in the other handlers of this class.
                DeviceDashboard_config.setDeviceDashboardMode();
            }
        });

        textview_time_zone = view.findViewById(R.id.textview_time_zone);
        textview_time_zone.setOnClickListener(this);
        et_lat = view.findViewById(R.id.et_latitude);
        et_lng = view.findViewById(R.id.et_longitude);

        // Same cursor-to-end behaviour as the device name field.
        et_lat.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    et_lat.setSelection(et_lat.getText().length());
                }
            }
        );

        et_lat.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    return;
                }
                if (!Tab_DeviceDashboard_config_System.this.et_lat.isFocused()) {
                    return;
                }

                if (!checkSysConfig()) return;
                // Passes null for the longitude, so only the latitude of the edited copy changes.
                updateGpsInfo(et_lat.getText().toString(), null);
            }
        });

        et_lng.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                et_lng.setSelection(et_lng.getText().length());
            }
        }
        );

        et_lng.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    return;
                }
                if (!Tab_DeviceDashboard_config_System.this.et_lng.isFocused()) {
                    return;
                }

                if (!checkSysConfig()) return;
                // Passes null for the latitude, so only the longitude changes.
                updateGpsInfo(null, et_lng.getText().toString());
            }
        });

        textview_location = view.findViewById(R.id.textview_location);
        textview_location.setOnClickListener(this);
        edittext_ntp_server = view.findViewById(R.id.edittext_ntp_server);
        // Same cursor-to-end behaviour as the other text fields.
        edittext_ntp_server.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    edittext_ntp_server.setSelection(edittext_ntp_server.getText().length());
                }
            }
        );
        edittext_ntp_server.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    return;
                }
                if (!Tab_DeviceDashboard_config_System.this.edittext_ntp_server.isFocused()) {
                    return;
                }

                if (!checkSysConfig()) return;
                // Requires time.Auto_set to be present in the copied configuration.
                Tab_DeviceDashboard_config_System.this.sysConfig.time.Auto_set.ntp_server = Tab_DeviceDashboard_config_System.this.edittext_ntp_server.getText().toString();
                DeviceDashboard_config.setDeviceDashboardMode();
            }

        });

        textview_auto_date = view.findViewById(R.id.textview_auto_date);
        textview_auto_time = view.findViewById(R.id.textview_auto_time);

        layout_manually_set = view.findViewById(R.id.layout_manually_set);
        switch_led_control = view.findViewById(R.id.switch_led_control);
        switch_led_control.setOnClickListener(this);
        switch_auto_set_date_time = view.findViewById(R.id.switch_auto_set_date_time);
        switch_auto_set_date_time.setOnClickListener(this);

        switch_daylight_saving = view.findViewById(R.id.switch_daylight_saving);
        switch_daylight_saving.setOnClickListener(this);

        switch_time_zone_auto = view.findViewById(R.id.switch_time_zone_auto);
        switch_time_zone_auto.setOnClickListener(this);

        textview_start_month = view.findViewById(R.id.textview_start_month);
        textview_start_month.setOnClickListener(this);
        textview_start_week = view.findViewById(R.id.textview_start_week);
        textview_start_week.setOnClickListener(this);
        textview_start_day = view.findViewById(R.id.textview_start_day);
        textview_start_day.setOnClickListener(this);
        textview_start_time = view.findViewById(R.id.textview_start_time);
        textview_start_time.setOnClickListener(this);
        textview_end_month = view.findViewById(R.id.textview_end_month);
        textview_end_month.setOnClickListener(this);
        textview_end_week = view.findViewById(R.id.textview_end_week);
        textview_end_week.setOnClickListener(this);
        textview_end_day = view.findViewById(R.id.textview_end_day);
        textview_end_day.setOnClickListener(this);
        textview_end_time = view.findViewById(R.id.textview_end_time);
        textview_end_time.setOnClickListener(this);

        ImageView tz_go = view.findViewById(R.id.tz_go);
        // The arrow icons reuse onClick: tz_go opens the time-zone picker, and the others move
        // focus into their text field.
        tz_go.setClickable(true);
        tz_go.setOnClickListener(this);

        ImageView lat_go = view.findViewById(R.id.lat_go);
        lat_go.setClickable(true);
        lat_go.setOnClickListener(this);

        ImageView lng_go = view.findViewById(R.id.lng_go);
        lng_go.setClickable(true);
        lng_go.setOnClickListener(this);

        ImageView name_go = view.findViewById(R.id.name_go);
        name_go.setClickable(true);
        name_go.setOnClickListener(this);

        ImageView ntp_go = view.findViewById(R.id.ntp_go);
        ntp_go.setClickable(true);
        ntp_go.setOnClickListener(this);

        // setData fills in placeholders and seeds the picker state with the current time until
        // setSysInfo supplies device values.
        initView();
        setData();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Clears focus from a field that was restored with focus, so that its focus-gated watcher
        // does not record later programmatic text as an edit; only the first focused field found
        // is cleared.
        if (edittext_device_name.isFocused())
            edittext_device_name.clearFocus();
        else if (edittext_ntp_server.isFocused())
            edittext_ntp_server.clearFocus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static reference only if no newer instance has replaced it, so destroying an
        // old fragment does not hide the live one from the static getters.
        if (mThis == this) {
            mThis = null;
        }
    }

    /**
     * Makes the whole tab read-only by dimming the scroll view and disabling every view below it;
     * nothing in this class turns them back on.
     */
    public void setControlled() {
        scrollView.setAlpha(0.5f);
        disableEnableControls(false, scrollView);
    }

    /**
     * Walks the view tree depth first, setting enabled and clickable on each child and recursing
     * into nested groups; the group passed in gets only setEnabled.
     */
    private void disableEnableControls(boolean enable, ViewGroup vg){
        vg.setEnabled(enable);
        for ( int i = 0; i < vg.getChildCount(); i++ ){
            View child = vg.getChildAt(i);
            child.setEnabled(enable);
            child.setClickable(enable);
            if ( child instanceof ViewGroup ){
                disableEnableControls(enable, (ViewGroup)child);
            }
        }
    }

    private void initView() {

    }

    /**
     * A null argument leaves that coordinate unchanged, and two nulls do nothing. Values are
     * stored exactly as typed; range checks happen later in validateSysConfig.
     */
    private void updateGpsInfo(String lat, String lng) {
        if (lat == null && lng == null) {
            return;
        }
        if (!checkGpsInfo()) {
            return;
        }
        // Any exception, such as one from a missing gps_usr_defined block, is caught, and the edit
        // is dropped without the mode call.
        try {
            if (lat != null) {
                gpsInfo.gps_usr_defined.latitude = lat;
            }
            if (lng != null) {
                gpsInfo.gps_usr_defined.longitude = lng;
            }
            DeviceDashboard_config.setDeviceDashboardMode();
        } catch (Exception e) {
        }
    }

    private void showGpsFailToast() {
        Toast.makeText(getContext(), "get Gps fail.", Toast.LENGTH_LONG).show();
    }

    /**
     * Loads device values into the widgets and returns early, touching nothing, when sys_cfg is
     * absent. Otherwise it drops the edited copy, so the next edit copies afresh from
     * DeviceDashboard_config, and it records the device values in the *0 fields for later
     * restores.
     */
    public void setSysInfo(SysInfo _sysInfo) {
        if (_sysInfo.sys_cfg == null) {
            return;
        }
        sysConfig = null;

        SysConfig sysCfg = _sysInfo.sys_cfg;
        edittext_device_name.setText(sysCfg.device_name);
        switch_led_control.setChecked(sysCfg.led_enable);
        // time
        if (sysCfg.time != null) {
            SysConfig.TimeConfig timeConfig = sysCfg.time;
            time_zone0 = timeConfig.time_zone;
            // A missing Auto_set block shows an empty NTP field.
            ntp_server0 = timeConfig.Auto_set == null ? "" : timeConfig.Auto_set.ntp_server;
            switch_auto_set_date_time.setChecked(
                    GsonRules.TimeMode.Auto.getTag().equals(timeConfig.mode));
            textview_time_zone.setText(
                    NVMUtils.getTimeZoneString(getContext(),
                            time_zone0,
                            DeviceDashboardActivity.getProductName(), false));
            // Auto-detect is shown off here whatever the device sent, so the manual zone row stays
            // visible after each load.
            switch_time_zone_auto.setChecked(false);
            setTimeZoneStatus(switch_time_zone_auto.isChecked());
            edittext_ntp_server.setText(ntp_server0);
            // Both stay null when current_time is absent, and the joined text then reads "null
            // null".
            String curDate = null;
            String curTime = null;
            if (timeConfig.current_time != null) {
                curDate = timeConfig.current_time.date;
                curTime = timeConfig.current_time.time;
            }
            String datetime = curDate + " " + curTime;
            // If convertStringToDate returns null, setDateTimeFromTextView keeps the current
            // moment, so the labels show the phone's date and time.
            setDateTimeFromTextView(datetime, true, true, "yyyy-MM-dd HH:mm");
            // Builds year/MM/DD, adding 1 to the zero-based month; month index 2 and day 5 give
            // the year followed by "/03/05".
            textview_date.setText(mYear + "/" + convertIntegerToString(mMonth + 1) + "/" + convertIntegerToString(mDay));
            textview_time.setText(convertIntegerToString(mHour) + ":" + convertIntegerToString(mMinute));
            // Runs after the labels are set, because auto mode copies them into the auto date and
            // time labels.
            setDateTimeStatus(switch_auto_set_date_time.isChecked());

            // With no daylight_saving block, the rule fields keep the placeholders from setData.
            SysConfig.DaylightSavingConfig daylightSavingConfig = timeConfig.daylight_saving;
            if (daylightSavingConfig != null) {

                // Device tags are mapped to enums so that their localized display text can be
                // shown.
                GsonRules.Month startMonth = (GsonRules.Month) AttributeValidator.RestEnum.fromTag(GsonRules.Month.class, daylightSavingConfig.start_month);
                GsonRules.Month endMonth = (GsonRules.Month) AttributeValidator.RestEnum.fromTag(GsonRules.Month.class, daylightSavingConfig.end_month);
                GsonRules.Weekday startDay = (GsonRules.Weekday) AttributeValidator.RestEnum.fromTag(GsonRules.Weekday.class, daylightSavingConfig.start_day);
                GsonRules.Weekday endDay = (GsonRules.Weekday) AttributeValidator.RestEnum.fromTag(GsonRules.Weekday.class, daylightSavingConfig.end_day);

                // getDisplayTag is called on the lookup results directly, so the device must send
                // month and weekday tags that are recognised.
                start_month0 = startMonth.getDisplayTag(getContext());
                start_day0 = startDay.getDisplayTag(getContext());
                start_time0 = daylightSavingConfig.start_time;

                // Converts the one-based device week to zero-based: 3 is stored as 2, while null
                // or 0 both become 0, which is week tag 1.
                if (daylightSavingConfig.start_week != null && daylightSavingConfig.start_week != 0) {
                    start_week0 = daylightSavingConfig.start_week - 1;
                } else {
                    start_week0 = 0;
                }

                end_month0 = endMonth.getDisplayTag(getContext());
                end_day0 = endDay.getDisplayTag(getContext());
                end_time0 = daylightSavingConfig.end_time;

                if (daylightSavingConfig.end_week != null && daylightSavingConfig.end_week != 0) {
                    end_week0 = daylightSavingConfig.end_week - 1;
                } else {
                    end_week0 = 0;
                }

                // The switch is set before setDaylightSavingStatus reads it to enable or dim the
                // rule fields.
                switch_daylight_saving.setChecked(daylightSavingConfig.enable);
                setDaylightSavingValue();
                setDaylightSavingStatus(switch_daylight_saving.isChecked());
            }
        }
    }

    /**
     * Lazily copies the shared GpsInfo on the first edit. It returns false when
     * DeviceDashboard_config holds none, and callers then skip the edit.
     */
    private boolean checkGpsInfo() {
        if (gpsInfo == null)
            gpsInfo = DeviceDashboard_config.getGpsInfo() == null ? null : new GpsInfo(DeviceDashboard_config.getGpsInfo());
        return gpsInfo != null;
    }

    /**
     * The copy comes from DeviceDashboard_config's current SysInfo, not from the argument last
     * passed to setSysInfo.
     */
    private boolean checkSysConfig() {
        if (sysConfig == null) {
            sysConfig = DeviceDashboard_config.getSysInfo() == null ? null : new SysConfig(DeviceDashboard_config.getSysInfo().sys_cfg);
        }
        return sysConfig != null;
    }

    /**
     * Returns null if no instance exists or nothing has been edited since the last setGpsInfo.
     */
    public static GpsInfo getEditedGpsInfo() {
        if (mThis == null)
            return null;
        return mThis.gpsInfo;
    }

    /**
     * Unlike getEditedSysConfig, this creates the edited copy when none exists, so callers get a
     * configuration even before any edit.
     */
    public static SysConfig getEditedSysConfig2() {
        if (mThis == null)
            return null;
        if (mThis.sysConfig == null) {
            mThis.sysConfig = DeviceDashboard_config.getSysInfo() == null ? null : new SysConfig(DeviceDashboard_config.getSysInfo().sys_cfg);
        }
        return mThis.sysConfig;
    }

    /**
     * Returns null when nothing has been edited since the last setSysInfo.
     */
    public static SysConfig getEditedSysConfig() {
        if (mThis == null)
            return null;

        return mThis.sysConfig;
    }

    /**
     * Builds a patch that holds only the changed fields by diffing the device's sys_cfg against
     * the edited copy with DirtyPatcher.patchClass. Without device data it returns the edited copy
     * unchanged, which may be null.
     */
    public static SysConfig getSysConfigPatch() {
        if (mThis == null)
            return null;

        if (DeviceDashboard_config.getSysInfo() == null)
            return mThis.sysConfig;

        SysConfig o = DeviceDashboard_config.getSysInfo().sys_cfg;
        SysConfig n = mThis.sysConfig;
        // Forces auto-detect off in the edited copy before the diff, so it is always compared as
        // false against the device value.
        if (n != null && n.time != null)
            n.time.time_zone_auto_detect = false;
        SysConfig patch = DirtyPatcher.patchClass(o, n);
        // Applies only when the auto-detect flag made it into the patch, and only with automatic
        // date/time on and manual zone selection; the zone then rides along even if it equals the
        // device value.
        if (patch != null && patch.time != null && patch.time.time_zone_auto_detect != null) {
            if (mThis.switch_auto_set_date_time.isChecked() && !mThis.switch_time_zone_auto.isChecked()) {
                // keep the manually chosen time zone in the patch
                patch.time.time_zone = n.time.time_zone;
            }
            if (DEBUG) Log.i(TAG, "patch time.time_zone to: " + patch.time.time_zone);
        }
        if (DEBUG) Log.i(TAG, "getSysConfigPatch(): " + patch);
        return patch;
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id. The switch branches first undo the click when edits are not
        // allowed or no configuration can be copied, so each switch keeps showing the stored
        // state.
        int id = v.getId();
        if (id == R.id.switch_auto_set_date_time) {
            if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                // restore
                ((ToggleButton) v).toggle();
                return;
            }

            if (!checkSysConfig()) {
                // restore
                ((ToggleButton) v).toggle();
                return;
            }
            boolean isAuto = switch_auto_set_date_time.isChecked();
            // Switching to manual while zone auto-detect is on shows the alert, whose button turns
            // auto-detect off.
            if (switch_time_zone_auto.isChecked() && !isAuto) {
                showTimeZoneAlertDialog();
            }
            setDateTimeStatus(isAuto);
            // Mode is written as the enum's tag string.
            sysConfig.time.mode = isAuto ? GsonRules.TimeMode.Auto.getTag() : GsonRules.TimeMode.Manual.getTag();
            // On switching to manual, the current picker date and the shown time go into
            // Manual_set, so it carries a value even if the pickers are never opened; a missing
            // Manual_set skips this.
            if (!isAuto && sysConfig.time.Manual_set != null) {
                sysConfig.time.Manual_set.date = mYear + "/" + convertIntegerToString(mMonth + 1) + "/" + convertIntegerToString(mDay);
                sysConfig.time.Manual_set.time = textview_time.getText().toString();
            }
            DeviceDashboard_config.setDeviceDashboardMode();
            if (DEBUG) Log.i(TAG, "onClick(): " + sysConfig);
        } else if (id == R.id.textview_time_zone || id == R.id.tz_go) {
            showTimezonePicker();
        } else if (id == R.id.switch_time_zone_auto) {
            if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                // restore
                ((ToggleButton) v).toggle();
                return;
            }

            if (!checkSysConfig()) {
                // restore
                ((ToggleButton) v).toggle();
                return;
            }

            // Auto-detect cannot be turned on while date/time is manual: the alert's button
            // switches it back off, and the flag in the config is written only in the other
            // branch.
            if (switch_time_zone_auto.isChecked() && !switch_auto_set_date_time.isChecked()) {
                showTimeZoneAlertDialog();
            }
            else {
                setTimeZoneStatus(switch_time_zone_auto.isChecked());
                sysConfig.time.time_zone_auto_detect = switch_time_zone_auto.isChecked();
            }

            DeviceDashboard_config.setDeviceDashboardMode();
        } else if (id == R.id.textview_date) {
            String selected_date = this.textview_date.getText().toString();
            showDatePickerDialog();
        } else if (id == R.id.textview_time) {
            String selected_time = this.textview_time.getText().toString();
            showTimePickerDialog();
        } else if (id == R.id.switch_daylight_saving) {
            if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                // restore
                ((ToggleButton) v).toggle();
                return;
            }

            if (!checkSysConfig()) {
                // restore
                ((ToggleButton) v).toggle();
                return;
            }

            boolean isDaylightSaving = switch_daylight_saving.isChecked();
            setDaylightSavingStatus(isDaylightSaving);
            sysConfig.time.daylight_saving.enable = isDaylightSaving;
            // As in the date/time switch, Manual_set is refreshed from the pickers whenever
            // date/time is manual.
            if (!switch_auto_set_date_time.isChecked()) {
                sysConfig.time.Manual_set.date = mYear + "/" + convertIntegerToString(mMonth + 1) + "/" + convertIntegerToString(mDay);
                sysConfig.time.Manual_set.time = textview_time.getText().toString();
            }
            DeviceDashboard_config.setDeviceDashboardMode();
        } else if (id == R.id.textview_start_month || id == R.id.textview_end_month) {
            // One picker method per field type handles both the start and the end row; the boolean
            // chooses which row.
            showDaylightSavingMonth(v.getId() == R.id.textview_start_month);
        } else if (id == R.id.textview_start_week || id == R.id.textview_end_week) {
            showDaylightSavingWeek(v.getId() == R.id.textview_start_week);
        } else if (id == R.id.textview_start_day || id == R.id.textview_end_day) {
            showDaylightSavingDay(v.getId() == R.id.textview_start_day);
        } else if (id == R.id.textview_start_time || id == R.id.textview_end_time) {
            showDaylightSavingTimePickerDialog(v.getId() == R.id.textview_start_time);
        } else if (id == R.id.textview_location) {
            // On API 23 and later the coarse location permission is requested first; setGps runs
            // here only when the permission is already granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.d("Config-system", "request location permission...");
                getActivity().requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, DeviceDashboardActivity.PERMISSIONS_REQUEST_CODE_ACCESS_LOCATION);
            }
            else {
                setGps();
            }
        }else if (id == R.id.switch_led_control) {
            if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                // restore
                ((ToggleButton) v).toggle();
                return;
            }

            if (!checkSysConfig()) {
                // restore
                ((ToggleButton) v).toggle();
                return;
            }
            sysConfig.led_enable = switch_led_control.isChecked();
            DeviceDashboard_config.setDeviceDashboardMode();
        } else if (id == R.id.lat_go) {
            et_lat.requestFocus();
        } else if (id == R.id.lng_go) {
            et_lng.requestFocus();
        } else if (id == R.id.name_go) {
            edittext_device_name.requestFocus();
        } else if (id == R.id.ntp_go) {
            edittext_ntp_server.requestFocus();
        } else if (id == R.id.btn_backup) {
            // Backup is handled by the parent fragment; nothing happens if the parent is of
            // another type.
            if (getParentFragment() instanceof DeviceDashboard_config) {
                ((DeviceDashboard_config) getParentFragment()).checkPermissionForBackupDialog();
            }
        }
    }

    /**
     * Fills latitude and longitude from the phone's last known location. With location services
     * off it offers to open the system location settings and stops there.
     */
    private void setGps() {
        if (!NVMUtils.checkLocationEnable(getContext())) {
            NVMUtils.showConfirmAlert(getActivity(), getString(R.string.title_settings_gps), getString(R.string.rationale_ask_settings_gps),
                    true, (dialogInterface, i) -> {
                        // go to Settings
                        Intent gpsOptionsIntent = new Intent( android.provider.Settings. ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(gpsOptionsIntent, 103);
                    }, (dialogInterface, i) -> {
                        // No action
                    });

            return;
        }

        // Checked after the location prompt, so mode 2 still shows the prompt but records nothing.
        if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
            return;
        }

        if (!checkGpsInfo()) return;
        Location location = getLastKnownLocation();
        if (location != null) {
            updateGpsInfo(location.getLatitude(), location.getLongitude());
        }
        else {
            // No known location clears both fields, because NaN makes the double overload write
            // empty strings.
            updateGpsInfo(Double.NaN, Double.NaN);
        }
        DeviceDashboard_config.setDeviceDashboardMode();
    }

    /**
     * Chooses, among enabled providers, the fix with the smallest getAccuracy value, a radius in
     * metres where smaller means more precise. For example, fixes with accuracy 20 and 5 give the
     * one with 5. Returns null if no provider has a fix.
     */
    private Location getLastKnownLocation() {
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        Location bestLocation = null;
        // Without the permission it asks through the fragment and returns null;
        // onRequestPermissionsResult retries setGps once the permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.d("Config-system", "request location permission...");
                requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, DeviceDashboardActivity.PERMISSIONS_REQUEST_CODE_ACCESS_LOCATION);
                return null;
            }
        }
        for (String provider : providers) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, since the request asks for a single permission.
        if (requestCode == DeviceDashboardActivity.PERMISSIONS_REQUEST_CODE_ACCESS_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            setGps();
        }
    }

    /**
     * Shows the device's user-defined coordinates and returns early when gps_usr_defined is
     * absent.
     */
    public void setGpsInfo(GpsInfo _gpsInfo) {
        if (_gpsInfo.gps_usr_defined == null) {
            return;
        }
        // Drops edits made against the previous values, as setSysInfo does.
        gpsInfo = null;
        et_lat.setText(_gpsInfo.gps_usr_defined.latitude);
        et_lng.setText(_gpsInfo.gps_usr_defined.longitude);
    }

    /**
     * Overload for a located fix, writing both the widgets and the edited copy. A NaN in either
     * number empties both fields; 10.5 and -20.25 become "10.5" and "-20.25" through
     * String.valueOf. gpsInfo must already exist, which setGps ensures through checkGpsInfo.
     */
    private void updateGpsInfo(double lat, double lng) {
        String lat_str = "";
        String lng_str = "";

        if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
            lat_str = String.valueOf(lat);
            lng_str = String.valueOf(lng);
        }
        et_lat.setText(lat_str);
        et_lng.setText(lng_str);
        gpsInfo.gps_usr_defined.latitude = lat_str;
        gpsInfo.gps_usr_defined.longitude = lng_str;
        DeviceDashboard_config.setDeviceDashboardMode();
    }

    /**
     * Parses datetime with the given pattern and copies only the requested parts into the picker
     * fields. When parsing returns null, the Calendar keeps the current moment; with pattern
     * yyyy-MM-dd HH:mm, a time part of 14:07 gives mHour 14 and mMinute 7.
     */
    private void setDateTimeFromTextView(String datetime, boolean isDate, boolean isTime, String parttern) {
        Date d = NVMUtils.convertStringToDate(datetime, parttern, null);
        Calendar c = Calendar.getInstance();

        if (d != null) {
            c.setTime(d);
        }
        if (isDate) {
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDay = c.get(Calendar.DAY_OF_MONTH);
        }
        if (isTime) {
            mHour = c.get(Calendar.HOUR_OF_DAY);
            mMinute = c.get(Calendar.MINUTE);
        }
    }

    /**
     * Placeholder state before device data arrives: dashes for the name, zone and rule fields,
     * 00:00 for the rule times, and picker fields seeded with the current time so the date and
     * time dialogs open at now.
     */
    private void setData() {
        // Uses the switches' initial state, which decides which date/time and daylight-saving rows
        // are visible at first.
        setDateTimeStatus(switch_auto_set_date_time.isChecked());
        edittext_device_name.setText("--");
        textview_time_zone.setText("--");
        et_lat.setText("");
        et_lng.setText("");
        edittext_ntp_server.setText("pool,ntp.org");
        setDaylightSavingStatus(switch_daylight_saving.isChecked());
        textview_start_month.setText("--");
        textview_end_month.setText("--");
        textview_start_week.setText("--");
        textview_end_week.setText("--");
        textview_start_day.setText("--");
        textview_end_day.setText("--");
        textview_start_time.setText("00:00");
        textview_end_time.setText("00:00");
        Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        mHour = c.get(Calendar.HOUR_OF_DAY);
        mMinute = c.get(Calendar.MINUTE);
        textview_date.setText("--");
        textview_time.setText("--");
    }

    /**
     * Auto shows the read-only date, time and NTP rows, hides the manual rows and copies the
     * manual labels into the auto labels. Manual replaces the NTP field text with the device's
     * value.
     */
    private void setDateTimeStatus(boolean isAuto) {
        layout_date.setVisibility(isAuto ? View.VISIBLE : View.GONE);
        layout_ntp.setVisibility(isAuto ? View.VISIBLE : View.GONE);
        layout_manually_set.setVisibility(isAuto ? View.GONE : View.VISIBLE);

        if (isAuto) {
            textview_auto_date.setText(textview_date.getText());
            textview_auto_time.setText(textview_time.getText());
        } else {
            edittext_ntp_server.setText(ntp_server0);
        }

        // Focus is dropped so that the NTP watcher ignores later programmatic text.
        edittext_ntp_server.clearFocus();
    }

    /**
     * Auto hides the manual zone row and restores the zone label and rule fields to the device
     * values held in the *0 fields; manual leaves the labels as they are.
     */
    private void setTimeZoneStatus(boolean isAuto) {
        collapse_time_zone.setVisibility(isAuto ? View.GONE : View.VISIBLE);
        if (isAuto) {
            textview_time_zone.setText(NVMUtils.getTimeZoneString(getContext(), time_zone0, DeviceDashboardActivity.getProductName(), false));
            setDaylightSavingValue();
        }
    }

    /**
     * Enables or dims the eight start and end rule fields together; disabled fields are drawn at
     * 60% opacity.
     */
    private void setDaylightSavingStatus(boolean isDaylightTime) {
        ds_go.setVisibility(isDaylightTime ? View.VISIBLE : View.INVISIBLE);
        float alpha = isDaylightTime ? 1f : 0.6f;

        textview_start_month.setEnabled(isDaylightTime);
        textview_start_month.setAlpha(alpha);
        textview_start_week.setEnabled(isDaylightTime);
        textview_start_week.setAlpha(alpha);
        textview_start_day.setEnabled(isDaylightTime);
        textview_start_day.setAlpha(alpha);
        textview_start_time.setEnabled(isDaylightTime);
        textview_start_time.setAlpha(alpha);

        textview_end_month.setEnabled(isDaylightTime);
        textview_end_month.setAlpha(alpha);
        textview_end_week.setEnabled(isDaylightTime);
        textview_end_week.setAlpha(alpha);
        textview_end_day.setEnabled(isDaylightTime);
        textview_end_day.setAlpha(alpha);
        textview_end_time.setEnabled(isDaylightTime);
        textview_end_time.setAlpha(alpha);
    }

    /**
     * Week labels are found by one-based tag, so start_week0 of 1 finds tag "2". Null stored
     * values show "--", and times are normalized to HH:mm.
     */
    private void setDaylightSavingValue() {
        GsonRules.Week startWeek = (GsonRules.Week) AttributeValidator.RestEnum.fromTag(GsonRules.Week.class,  (start_week0 + 1) + "");
        textview_start_month.setText(start_month0 == null ? "--" : start_month0);
        textview_start_day.setText(start_day0 == null ? "--" : start_day0);
        textview_start_week.setText(startWeek == null ? "--" : startWeek.getDisplayTag(getContext()));
        textview_start_time.setText(start_time0 == null ? "--" : convertTimeValue(start_time0));

        GsonRules.Week endWeek = (GsonRules.Week) AttributeValidator.RestEnum.fromTag(GsonRules.Week.class,  (end_week0 + 1) + "");
        textview_end_month.setText(end_month0 == null ? "--" : end_month0);
        textview_end_day.setText(end_day0 == null ? "--" : end_day0);
        textview_end_week.setText(endWeek == null ? "--" : endWeek.getDisplayTag(getContext()));
        textview_end_time.setText(end_time0 == null ? "--" : convertTimeValue(end_time0));
    }

    /**
     * Normalizes H:M text to two-digit HH:mm, and parsing stops at the first failure with the rest
     * left at 0. So "5:3" gives "05:03", "12" gives "12:00" because there is no minute part, and
     * "--" or "" give "00:00".
     */
    private String convertTimeValue(String time) {
        int targetHour = 0, targetMinute = 0;
        if (!time.isEmpty()){
            try {
                String[] hourMinute = time.split(":");
                targetHour = Integer.parseInt(hourMinute[0]);
                targetMinute = Integer.parseInt(hourMinute[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return convertIntegerToString(targetHour) + ":" + convertIntegerToString(targetMinute);
    }

    /**
     * Shows the auto-detect hint alert. Its button turns auto-detect off in both the edited copy
     * and the switch and shows the manual zone row again; sysConfig must exist, which the onClick
     * callers check first.
     */
    public void showTimeZoneAlertDialog() {
        NVMUtils.showAlertDialog(getActivity(), getString(R.string.AlertHintTitle), getString(R.string.TimeZoneAutoDetectHintMessage), false, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                sysConfig.time.time_zone_auto_detect = false;
                switch_time_zone_auto.setChecked(false);
                setTimeZoneStatus(false);
                dialog.cancel();
            }
        });
    }

    /**
     * Opens at the stored picker date. The chosen date is shown even in mode 2, but it is written
     * to Manual_set only when edits are allowed.
     */
    private void showDatePickerDialog() {
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                getContext(),
                R.style.BlueStyle,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        mYear = year;
                        mMonth = monthOfYear;
                        mDay = dayOfMonth;
                        // The dialog's month is zero-based, hence the +1; month index 0 and day 9
                        // give the year followed by "/01/09".
                        String date = year + "/" + convertIntegerToString(monthOfYear + 1) + "/" + convertIntegerToString(dayOfMonth);
                        textview_date.setText(date);

                        if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                            return;
                        }

                        if (!checkSysConfig()) return;
                        sysConfig.time.Manual_set.date = date;
                        DeviceDashboard_config.setDeviceDashboardMode();
                    }
                },
                mYear, mMonth, mDay);

        datePickerDialog.show();
    }

    /**
     * Opens in 24-hour mode at the stored hour and minute, and like the date dialog it updates the
     * label before the mode check.
     */
    private void showTimePickerDialog() {
        int h = mHour;
        int m  = mMinute;
        TimePickerDialog timePickerDialog = new TimePickerDialog(
                getContext(),
                R.style.BlueStyle,
                new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        mHour = hourOfDay;
                        mMinute = minute;
                        String time = convertIntegerToString(hourOfDay) + ":" + convertIntegerToString(minute);
                        textview_time.setText(time);

                        if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                            return;
                        }

                        if (!checkSysConfig()) return;
                        sysConfig.time.Manual_set.time = time;
                        DeviceDashboard_config.setDeviceDashboardMode();
                    }
                }, h, m, true);

        timePickerDialog.show();
    }

    /**
     * Reads the current label as H:M to preselect the picker, parsing it the way convertTimeValue
     * does, so a "--" label preselects 00:00.
     */
    private void showDaylightSavingTimePickerDialog(boolean isStart) {
        String time = "";
        if (isStart) {
            time = textview_start_time.getText().toString();
        }
        else {
            time = textview_end_time.getText().toString();
        }

        int targetHour = 0, targetMinute = 0;
        if (!time.isEmpty()){
            try {
                String[] hourMinute = time.split(":");
                targetHour = Integer.parseInt(hourMinute[0]);
                targetMinute = Integer.parseInt(hourMinute[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String initialValue = convertIntegerToString(targetHour) + ":" + convertIntegerToString(targetMinute);
        NVMUtils.showEnumListPicker(getActivity(), array_DayLight_Time, initialValue, v -> {
            if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                return;
            }

            if (!checkSysConfig()) return;
            // The picker value is an index into array_DayLight_Time; the picked tag goes into both
            // the label and the config.
            GsonRules.DayLightTime pickedDayLightTime = array_DayLight_Time.get(((NumberPicker) v).getValue());
            if (isStart) {
                textview_start_time.setText(pickedDayLightTime.getTag());
                sysConfig.time.daylight_saving.start_time = pickedDayLightTime.getTag();
            } else {
                textview_end_time.setText(pickedDayLightTime.getTag());
                sysConfig.time.daylight_saving.end_time = pickedDayLightTime.getTag();
            }
            DeviceDashboard_config.setDeviceDashboardMode();
        });

    }

    /**
     * Preselects by mapping the label's localized text back to a Month. The picked index selects
     * from the Month values; the config receives the tag and the label receives the display text.
     */
    private void showDaylightSavingMonth(boolean isStart) {
        String initialValue = "";
        TextView tv = null;
        if (isStart) {
            initialValue = textview_start_month.getText().toString();
            tv = textview_start_month;
        }
        else {
            initialValue = textview_end_month.getText().toString();
            tv = textview_end_month;
        }

        GsonRules.Month selectedMonth = (GsonRules.Month) AttributeValidator.RestEnum.fromDisplayTag(getContext(),GsonRules.Month.class, initialValue);

        List<GsonRules.Month> monthList = Arrays.asList(GsonRules.Month.values());
        TextView finalTv = tv;
        NVMUtils.showEnumListPicker(getActivity(), monthList, selectedMonth.getDisplayTag(getContext()), v -> {
            if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                return;
            }

            if (!checkSysConfig()) return;
            GsonRules.Month month = monthList.get(((NumberPicker) v).getValue());

            finalTv.setText(month.getDisplayTag(getContext()));
            if (isStart) {
                sysConfig.time.daylight_saving.start_month = month.getTag();
            } else {
                sysConfig.time.daylight_saving.end_month = month.getTag();
            }
            DeviceDashboard_config.setDeviceDashboardMode();
        });
    }

    /**
     * Unlike the month and day pickers, this one is preselected with the label text as it stands.
     * The picked index is zero-based and stored one-based, so index 0 writes week 1.
     */
    private void showDaylightSavingWeek(boolean isStart) {
        TextView tv =  null;
        if (isStart) {
            tv = textview_start_week;
        }
        else {
            tv = textview_end_week;
        }

        List<GsonRules.Week> weekList = Arrays.asList(GsonRules.Week.values());
        TextView finalTv = tv;
        NVMUtils.showEnumListPicker(getActivity(), weekList, tv.getText().toString(), v -> {
            if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                return;
            }

            if (!checkSysConfig()) return;
            int originValue = ((NumberPicker) v).getValue();
            // Indexes the Week values directly, in the same order as weekList.
            GsonRules.Week week = GsonRules.Week.values()[originValue];
            finalTv.setText(week.getDisplayTag(getContext()));
            if (isStart) {
                sysConfig.time.daylight_saving.start_week = originValue + 1;
            } else {
                sysConfig.time.daylight_saving.end_week = originValue + 1;
            }
            DeviceDashboard_config.setDeviceDashboardMode();
        });
    }

    /**
     * Same flow as the month picker, over the Weekday values.
     */
    private void showDaylightSavingDay(boolean isStart) {
        String initialValue = "";
        TextView tv = null;
        if (isStart) {
            initialValue = textview_start_day.getText().toString();
            tv = textview_start_day;
        }
        else {
            initialValue = textview_end_day.getText().toString();
            tv = textview_end_day;
        }

        GsonRules.Weekday selectedDay = (GsonRules.Weekday) AttributeValidator.RestEnum.fromDisplayTag(getContext(),GsonRules.Weekday.class, initialValue);
        List<GsonRules.Weekday> dayList = Arrays.asList(GsonRules.Weekday.values());

        TextView finalTv = tv;
        NVMUtils.showEnumListPicker(getActivity(), dayList, selectedDay.getDisplayTag(getContext()), v -> {
            if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                return;
            }

            if (!checkSysConfig()) return;
            GsonRules.Weekday day = dayList.get(((NumberPicker) v).getValue());

            finalTv.setText(day.getDisplayTag(getContext()));
            if (isStart) {
                sysConfig.time.daylight_saving.start_day = day.getTag();
            } else {
                sysConfig.time.daylight_saving.end_day = day.getTag();
            }
            DeviceDashboard_config.setDeviceDashboardMode();
        });
    }

    /**
     * Zero-pads to two digits using the default locale: 7 gives "07" and 12 stays "12".
     */
    private String convertIntegerToString(int num) {
        return String.format(Locale.getDefault(), "%02d", num);
    }

    /**
     * Preselects the zone currently shown if it matches, ignoring case, the display tag of a
     * supported zone; otherwise, including when the label is empty, the default_time_zone string
     * is used.
     */
    private void showTimezonePicker() {
        String initialTag = textview_time_zone.getText().toString().trim();
        String defaultString = getActivity().getString(R.string.default_time_zone);

        if (!initialTag.isEmpty()) {
            boolean found = false;
            for (int i = 0; i < array_TimeZone.size(); i++) {
                if (array_TimeZone.get(i).getDisplayTag(getContext()).equalsIgnoreCase(
                        initialTag)) {
                    found = true;
                    break;
                }
            }
            if (found) {
                defaultString = null;
            }
        }

        NVMUtils.showEnumListPicker(getActivity(),
                array_TimeZone,
                defaultString != null ? defaultString : initialTag,
                v -> {
                    if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                        return;
                    }

                    // The label is updated only after the config write, so it stays unchanged when
                    // no configuration can be copied.
                    GsonRules.TimeZone pickedTimeZone = array_TimeZone.get(((NumberPicker) v).getValue());
                    if (!checkSysConfig()) return;
                    sysConfig.time.time_zone = pickedTimeZone.getTag();
                    DeviceDashboard_config.setDeviceDashboardMode();
                    textview_time_zone.setText(
                            pickedTimeZone.getDisplayTag(getContext()));
                });
    }

    /**
     * Returns an empty list when nothing has been edited since setSysInfo, because sysConfig is
     * then null.
     */
    public List<ValidMessage> getSysConfigValidateResult() {
        List<ValidMessage> errs = new ArrayList<>();
        if (sysConfig == null) return errs;
        errs.addAll(validateSysConfig(sysConfig));
        return errs;
    }

    /**
     * Checks the text in the widgets rather than the fields of the passed config. A name of the
     * wrong length skips the pattern test, so at most one name error is added.
     */
    private List<ValidMessage> validateSysConfig(SysConfig sysConfig) {
        List<ValidMessage> errs = new ArrayList<>();

        String deviceName = edittext_device_name.getText().toString();
        String ntpServer = edittext_ntp_server.getText().toString();
        String lat = et_lat.getText().toString();
        String lng = et_lng.getText().toString();

        // Device Name must be between 1 and 32 characters.
        if (deviceName.length() < 1 || deviceName.length() > 32) {
            // For example, a 33-character name fails here and the pattern is never tested.
            errs.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.Device_Name_Length_Invalid)));
        } else if (!AttributeValidator.getPattern("^[^,#`':;&\\\"\\\\\\/\\[\\] ]+$", true).matcher(deviceName).matches()) {
            // Device Name contains illegal character.
            errs.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.Device_Name_Invalid)));
        }

        // Latitude and longitude are decimal numbers within their valid ranges.
        try {
            // Empty coordinates pass. A parse failure on either value ends both checks and adds a
            // single location error: latitude "abc" means the longitude is never checked, while
            // latitude "91" adds Latitude_Invalid and the longitude is still checked.
            if (!lat.isEmpty()) {
                double l = Double.parseDouble(lat);
                // Bounds are inclusive, so 90 and -90 pass and 90.1 fails; the longitude uses ±180
                // in the same way.
                if ( l > 90 || l < -90) {
                    errs.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.Latitude_Invalid)));
                }
            }
            if (!lng.isEmpty()) {
                double l = Double.parseDouble(lng);
                if ( l > 180 || l < -180) {
                    errs.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.Longitude_Invalid)));
                }
            }
        } catch (Exception e) {
            errs.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.data_invalid_location)));
        }

        return errs;
    }
}
