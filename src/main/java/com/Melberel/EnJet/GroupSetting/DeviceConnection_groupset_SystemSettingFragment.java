/*
 * Lets the user edit a device group's system settings during setup: the LED switch, automatic or
 * manual date and time, the NTP server, the time zone and the daylight-saving rule. Everything is
 * edited on one working copy, sysConfig2. setData builds it from the activity's device system
 * info, overlays values already stored in the activity's config options, and then initSysConfig
 * pushes it into the widgets. Click handlers, text watchers and list pickers then write each user
 * change back into both the labels and sysConfig2. Next checks the NTP server name, saves the copy
 * through the activity and asks whether to change the password before moving on.
 */
package com.Melberel.EnJet.GroupSetting;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.R;
import com.Melberel.EnJet.storage.ValidMessage;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import connect.gson.GpsInfo;
import connect.gson.SysConfig;
import connect.gson.metadata.GsonRules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DeviceConnection_groupset_SystemSettingFragment extends Fragment implements View.OnClickListener {

    /**
     * Request code sent with the coarse-location permission request and matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_LOCATION = 103;

    private ToggleButton switch_led_control;

    // Date/Time
    private ToggleButton switch_auto_set_date_time, switch_daylight_saving, switch_time_zone_auto;
    private TextView textview_time_zone, textview_date, textview_time;
    private RelativeLayout layout_ntp;
    private TextView textview_auto_date, textview_auto_time;
    private LinearLayout layout_manually_set;
    private LinearLayout layout_date;
    private LinearLayout collapse_time_zone;
    private TextView textview_start_month, textview_end_month;
    private TextView textview_start_week, textview_end_week;
    private TextView textview_start_day, textview_end_day;
    private TextView textview_start_time, textview_end_time;
    private ImageView  ds_go;

    private LinearLayout layout_led;

    /**
     * Working copy of the system config that is saved on Next. It stays null until setData runs,
     * and every handler below dereferences it and its time block.
     */
    private SysConfig sysConfig2 = null;

    // Date/Time
    private List<GsonRules.TimeZone> array_TimeZone;
    private List<GsonRules.DayLightTime> array_DayLight_Time;
    /**
     * The fields ending in 0 are a snapshot taken in initSysConfig. setTimeZoneStatus,
     * setDaylightSavingValue and setDateTimeStatus read them to refill labels, and the pickers
     * never update them.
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
     * Weeks are kept zero-based here, while the config stores them one-based: a stored start_week
     * of 3 becomes 2, and setDaylightSavingValue adds one back to look up the Week tag "3".
     */
    private int start_week0 = 0;
    private int end_week0 = 0;

    // GPS
    private EditText et_lat, et_lng;
    private TextView textview_location;

    private EditText edittext_ntp_server;

    /**
     * Date and time fields in java.util.Calendar form. They seed the date and time pickers and
     * build the manual date text; mMonth is zero-based, so 0 is shown as "01".
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;


    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment DeviceConnection_groupset_SystemSettingFragment.
     */
    public static DeviceConnection_groupset_SystemSettingFragment newInstance() {
        // No arguments bundle is set; the fragment reads its data from the static activity state
        // in setData.
        DeviceConnection_groupset_SystemSettingFragment fragment = new DeviceConnection_groupset_SystemSettingFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_device_connection_groupset_system_setting, container, false);

        RelativeLayout layout_back = (RelativeLayout) view.findViewById(R.id.layout_back);
        layout_back.setOnClickListener(this);

        Button btn_next = (Button) view.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);

        // The order of this list is what the time-zone picker indexes into when it maps the chosen
        // row back to a zone.
        array_TimeZone = NVMUtils.getSupportTimeZones(null);
        // Picker rows for daylight-saving times follow the enum declaration order, so index n is
        // values()[n].
        array_DayLight_Time = Arrays.asList(GsonRules.DayLightTime.values());

        // Date/Time
        layout_date = (LinearLayout) view.findViewById(R.id.layout_date);
        layout_ntp = (RelativeLayout) view.findViewById(R.id.layout_ntp);
        collapse_time_zone = (LinearLayout) view.findViewById(R.id.collapse_time_zone);

        layout_led = (LinearLayout) view.findViewById(R.id.layout_led);
        // The LED row is hidden whenever the activity reports an outdoor device.
        layout_led.setVisibility(DeviceConnection_groupset_Activity.getIsOutdoor() ? View.GONE : View.VISIBLE);

        textview_date = (TextView) view.findViewById(R.id.textview_date);
        textview_time = (TextView) view.findViewById(R.id.textview_time);
        textview_date.setOnClickListener(this);
        textview_time.setOnClickListener(this);


        ds_go  = (ImageView) view.findViewById(R.id.ds_go);

        textview_time_zone = (TextView) view.findViewById(R.id.textview_time_zone);
        textview_time_zone.setOnClickListener(this);


        // GPS
        et_lat = (EditText) view.findViewById(R.id.et_latitude);
        et_lng = (EditText) view.findViewById(R.id.et_longitude);

        // Placing the caret at the end on focus lets the user append to existing text.
        et_lat.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)et_lat.setSelection(et_lat.getText().length());
        });
        et_lat.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The isFocused guard keeps programmatic setText calls from setData and
                // initSysConfig from being treated as user input.
                if (et_lat.isFocused())updateGpsInfo(et_lat.getText().toString(), null);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });

        et_lng.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)et_lng.setSelection(et_lng.getText().length());
        });
        et_lng.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (et_lng.isFocused())updateGpsInfo(null, et_lng.getText().toString());
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });

        textview_location = (TextView) view.findViewById(R.id.textview_location);
        textview_location.setOnClickListener(this);


        // NTP Server
        edittext_ntp_server = (EditText) view.findViewById(R.id.edittext_ntp_server);
        // Same caret-to-end behavior as the coordinate fields.
        edittext_ntp_server.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)edittext_ntp_server.setSelection(edittext_ntp_server.getText().length());
        });
        edittext_ntp_server.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Only typing while the field has focus reaches the config, so the placeholder and
                // snapshot text written by setData and setDateTimeStatus never overwrite the
                // stored server.
                if (edittext_ntp_server.isFocused()) {
                    // Auto_set is created on the first edit so the typed name has somewhere to go.
                    // The time block is already non-null at this point because initSysConfig
                    // guarantees it.
                    if (sysConfig2.time.Auto_set == null) sysConfig2.time.Auto_set = new SysConfig.NtpConfig();
                    sysConfig2.time.Auto_set.ntp_server = edittext_ntp_server.getText().toString();
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });


        textview_auto_date = (TextView) view.findViewById(R.id.textview_auto_date);
        textview_auto_time = (TextView) view.findViewById(R.id.textview_auto_time);
        layout_manually_set = (LinearLayout) view.findViewById(R.id.layout_manually_set);

        switch_led_control = (ToggleButton) view.findViewById(R.id.switch_led_control);
        switch_led_control.setOnClickListener(this);

        switch_auto_set_date_time = (ToggleButton) view.findViewById(R.id.switch_auto_set_date_time);
        switch_auto_set_date_time.setOnClickListener(this);

        switch_daylight_saving = (ToggleButton) view.findViewById(R.id.switch_daylight_saving);
        switch_daylight_saving.setOnClickListener(this);

        switch_time_zone_auto = (ToggleButton) view.findViewById(R.id.switch_time_zone_auto);
        switch_time_zone_auto.setOnClickListener(this);

        // Day Saving Time
        textview_start_month = (TextView) view.findViewById(R.id.textview_start_month);
        textview_start_month.setOnClickListener(this);

        textview_start_week = (TextView) view.findViewById(R.id.textview_start_week);
        textview_start_week.setOnClickListener(this);

        textview_start_day = (TextView) view.findViewById(R.id.textview_start_day);
        textview_start_day.setOnClickListener(this);

        textview_start_time = (TextView) view.findViewById(R.id.textview_start_time);
        textview_start_time.setOnClickListener(this);

        textview_end_month = (TextView) view.findViewById(R.id.textview_end_month);
        textview_end_month.setOnClickListener(this);

        textview_end_week = (TextView) view.findViewById(R.id.textview_end_week);
        textview_end_week.setOnClickListener(this);

        textview_end_day = (TextView) view.findViewById(R.id.textview_end_day);
        textview_end_day.setOnClickListener(this);

        textview_end_time = (TextView) view.findViewById(R.id.textview_end_time);
        textview_end_time.setOnClickListener(this);


        // The arrow icons act as larger tap targets for the row next to them. tz_go opens the same
        // picker as the zone label, and the others move focus into their edit field.
        ImageView tz_go = view.findViewById(R.id.tz_go);
        tz_go.setClickable(true);
        tz_go.setOnClickListener(this);

        ImageView lat_go = view.findViewById(R.id.lat_go);
        lat_go.setClickable(true);
        lat_go.setOnClickListener(this);

        ImageView lng_go = view.findViewById(R.id.lng_go);
        lng_go.setClickable(true);
        lng_go.setOnClickListener(this);

        ImageView ntp_go = view.findViewById(R.id.ntp_go);
        ntp_go.setClickable(true);
        ntp_go.setOnClickListener(this);

        // setData must run after every view above is bound, because it and initSysConfig write
        // into all of them.
        initView();
        setData();

        return view;
    }

    private void initGpsInfo(GpsInfo gpsInfo) {
        GpsInfo.GpsLocation location = gpsInfo.gps_usr_defined;
        if (location == null)return;

        if (location.latitude != null)et_lat.setText(location.latitude);
        if (location.longitude != null)et_lng.setText(location.longitude);
    }

    /**
     * Copies the config into the widgets and fills the snapshot fields. A null config leaves the
     * placeholders from setData in place.
     */
    private void initSysConfig(SysConfig sysConfig) {
        if (sysConfig == null)return;
        // Creating an empty time block here is what lets the click handlers write into
        // sysConfig2.time without their own null checks.
        if (sysConfig.time == null)sysConfig.time = new SysConfig.TimeConfig();

        switch_led_control.setChecked(sysConfig.led_enable);

        if (sysConfig.time != null) {
            SysConfig.TimeConfig timeConfig = sysConfig.time;

            time_zone0 = timeConfig.time_zone;
            // When the config has no Auto_set the snapshot becomes an empty string. Manual mode
            // later restores this into the NTP field.
            ntp_server0 = timeConfig.Auto_set == null ? "" : timeConfig.Auto_set.ntp_server;

            switch_auto_set_date_time.setChecked(GsonRules.TimeMode.Auto.getTag().equals(timeConfig.mode));

            textview_time_zone.setText(NVMUtils.getTimeZoneString(getContext(), time_zone0, null, true));
            // The auto-detect switch always starts unchecked, whatever time_zone_auto_detect
            // holds, so the manual time-zone section starts visible.
            switch_time_zone_auto.setChecked(false);

            setTimeZoneStatus(switch_time_zone_auto.isChecked());

            edittext_ntp_server.setText(ntp_server0);

            String current_date = null;
            String current_time = null;
            if (timeConfig.current_time != null) {
                current_date = timeConfig.current_time.date;
                current_time = timeConfig.current_time.time;
            }

            // When the config has no current time, the text holds the word null. If the parse
            // yields no Date, setDateTimeFromTextView keeps the current clock time, so the labels
            // still show a valid value.
            setDateTimeFromTextView(current_date + " " + current_time, true, true, "yyyy-MM-dd HH:mm");
            // The label uses the yyyy/MM/dd form. The zero-based month gets one added, so an
            // mMonth of 2 shows as "03".
            textview_date.setText(mYear + "/" + convertIntegerToString(mMonth + 1) + "/" + convertIntegerToString(mDay));
            textview_time.setText(convertIntegerToString(mHour) + ":" + convertIntegerToString(mMinute));

            setDateTimeStatus(switch_auto_set_date_time.isChecked());

            SysConfig.DaylightSavingConfig daylightSaving = timeConfig.daylight_saving;
            if (daylightSaving != null) {
                // Stored tags are turned into enums so the labels can show localized display text.
                // Tags that are not recognized give null and later show as "--".
                GsonRules.Month startMonth = AttributeValidator.RestEnum.fromTag(GsonRules.Month.class, daylightSaving.start_month);
                GsonRules.Month endMonth = AttributeValidator.RestEnum.fromTag(GsonRules.Month.class, daylightSaving.end_month);

                GsonRules.Weekday startDay = AttributeValidator.RestEnum.fromTag(GsonRules.Weekday.class, daylightSaving.start_day);
                GsonRules.Weekday endDay = AttributeValidator.RestEnum.fromTag(GsonRules.Weekday.class, daylightSaving.end_day);

                start_month0 = startMonth == null ? null : startMonth.getDisplayTag(getContext());
                start_day0 = startDay == null ? null : startDay.getDisplayTag(getContext());
                start_time0 = daylightSaving.start_time;
                // A missing or zero week maps to index 0; otherwise the stored one-based week
                // drops by one, so 5 becomes 4.
                start_week0 = daylightSaving.start_week == null || daylightSaving.start_week == 0 ? 0 : daylightSaving.start_week - 1;

                end_month0 = endMonth == null ? null : endMonth.getDisplayTag(getContext());
                end_day0 = endDay == null ? null : endDay.getDisplayTag(getContext());
                end_time0 = daylightSaving.end_time;
                end_week0 = daylightSaving.end_week == null || daylightSaving.end_week == 0 ? 0 : daylightSaving.end_week - 1;

                switch_daylight_saving.setChecked(daylightSaving.enable);
                // The labels are filled before their enabled state is set, so a disabled rule
                // still shows its stored values, dimmed.
                setDaylightSavingValue();
                setDaylightSavingStatus(switch_daylight_saving.isChecked());
            }
        }
    }

    public void onClick(View v) {
        // Dispatches on the id of the tapped view. Several ids share a branch, with a boolean
        // deciding between the start and end side.
        switch (v.getId()) {

            case R.id.layout_back:
                goBack();
                break;

            case R.id.btn_next:
                goNext();
                break;

            case R.id.switch_led_control:
                // Only the working copy changes here; nothing reaches the device until Next.
                sysConfig2.led_enable = switch_led_control.isChecked();
                break;

            case R.id.lat_go:
                et_lat.requestFocus();
                break;


            case R.id.lng_go:
                et_lng.requestFocus();
                break;

            case R.id.ntp_go:
                edittext_ntp_server.requestFocus();
                break;


            case R.id.switch_auto_set_date_time:
                boolean autoDateTime = switch_auto_set_date_time.isChecked();
                // Turning automatic date and time off while time-zone auto-detect is on raises a
                // dialog whose OK handler switches auto-detect back off.
                if (switch_time_zone_auto.isChecked() && !autoDateTime) {
                    showTimeZoneAlertDialog();
                }

                setDateTimeStatus(autoDateTime);
                sysConfig2.time.mode = autoDateTime ? GsonRules.TimeMode.Auto.getTag() : GsonRules.TimeMode.Manual.getTag();
                // Manual mode pushes the shown date and time into Manual_set when one exists. The
                // date is rebuilt from the m fields, while the time is taken from the label text.
                if (!autoDateTime && sysConfig2.time.Manual_set != null) {
                    sysConfig2.time.Manual_set.date = mYear + "/" + convertIntegerToString(mMonth + 1) + "/" + convertIntegerToString(mDay);
                    sysConfig2.time.Manual_set.time = textview_time.getText().toString();
                }
                break;

            case R.id.switch_daylight_saving:
                setDaylightSavingStatus(switch_daylight_saving.isChecked());
                if (sysConfig2.time.daylight_saving != null) sysConfig2.time.daylight_saving.enable = switch_daylight_saving.isChecked();

                // Toggling the daylight-saving rule also refreshes the manual date and time in the
                // config whenever manual mode is active.
                if (!switch_auto_set_date_time.isChecked() && sysConfig2.time.Manual_set != null) {
                    sysConfig2.time.Manual_set.date = mYear + "/" + convertIntegerToString(mMonth + 1) + "/" + convertIntegerToString(mDay);
                    sysConfig2.time.Manual_set.time = textview_time.getText().toString();
                }
                break;

            case R.id.switch_time_zone_auto:
                // Auto-detect is only accepted while automatic date and time is on. Otherwise the
                // dialog resets it, and neither the layout nor the config is changed here.
                if (switch_time_zone_auto.isChecked() && !switch_auto_set_date_time.isChecked()) {
                    showTimeZoneAlertDialog();
                } else {
                    setTimeZoneStatus(switch_time_zone_auto.isChecked());
                    sysConfig2.time.time_zone_auto_detect = switch_time_zone_auto.isChecked();
                }
                break;

            case R.id.textview_date:
                textview_date.getText().toString();
                showDatePickerDialog();
                break;

            case R.id.textview_time:
                textview_time.getText().toString();
                showTimePickerDialog();
                break;

            case R.id.textview_time_zone:
            case R.id.tz_go:
                showTimezonePicker();
                break;

            case R.id.textview_start_time:
            case R.id.textview_end_time:
                showDaylightSavingTimePickerDialog(v.getId() == R.id.textview_start_time);
                break;

            case R.id.textview_start_month:
            case R.id.textview_end_month:
                showDaylightSavingMonth(v.getId() == R.id.textview_start_month);
                break;

            case R.id.textview_start_week:
            case R.id.textview_end_week:
                showDaylightSavingWeek(v.getId() == R.id.textview_start_week);
                break;

            case R.id.textview_start_day:
            case R.id.textview_end_day:
                showDaylightSavingDay(v.getId() == R.id.textview_start_day);
                break;

            case R.id.textview_location:
                // On API 23 and above the coarse-location permission is checked at runtime and, if
                // missing, requested through the activity with REQUEST_CODE_LOCATION. Otherwise
                // the location is applied directly.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                   getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Log.d("Config-system", "request location permission...");
                    getActivity().requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_LOCATION);
                } else {
                    setGps();
                }
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    
        // Clearing focus keeps the soft keyboard from opening on the NTP field when the page
        // appears.
        if (edittext_ntp_server.isFocused()) edittext_ntp_server.clearFocus();
    }

    private Location getLastKnownLocation() {
        LocationManager mLocationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d("Config-system", "request location permission...");
            this.requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_LOCATION);
            return null;
        }
        
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = mLocationManager.getLastKnownLocation(provider);
            if ( l == null ) continue;
            
            if ( bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy() ) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }

    // request location permission callback
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Acts only on the location request code and only when the first result is a grant. An
        // empty result array, as from a cancelled request, is ignored.
        if (requestCode == REQUEST_CODE_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setGps();
        }
    }

    /**
     * Parses text with the given pattern and copies the chosen Calendar fields into the m fields.
     * If no Date comes back, the calendar keeps the current time, so the fields are never left
     * unset. With the yyyy-MM-dd HH:mm pattern, a month part of 03 gives mMonth 2 and an hour part
     * of 14 gives mHour 14.
     */
    private void setDateTimeFromTextView(String text, boolean setDate, boolean setTime, String format) {
        Date date = NVMUtils.convertStringToDate(text, format, null);
        Calendar cal = Calendar.getInstance();
        if (date != null) cal.setTime(date);

        if (setDate) {
            mYear = cal.get(Calendar.YEAR);
            mMonth = cal.get(Calendar.MONTH);
            mDay = cal.get(Calendar.DATE);
        }

        if (setTime) {
            mHour = cal.get(Calendar.HOUR_OF_DAY);
            mMinute = cal.get(Calendar.MINUTE);
        }
    }

    /**
     * Resets every widget to a placeholder, seeds the m fields with the current time and then
     * builds sysConfig2. The copy starts from the device's sys_cfg, or an empty config, and is
     * then overlaid with each non-null field of the stored options. Finally it is shown through
     * initSysConfig.
     */
    private void setData() {

        setDateTimeStatus(switch_auto_set_date_time.isChecked());

        textview_time_zone.setText("--");
        et_lat.setText("");
        et_lng.setText("");

        // This placeholder text is never sent to the config, because the field is not focused.
        // initSysConfig replaces it with the snapshot value.
        edittext_ntp_server.setText("pool.ntp.org");

        setDaylightSavingStatus(switch_daylight_saving.isChecked());
        textview_start_month.setText("--");
        textview_end_month.setText("--");
        textview_start_week.setText("--");
        textview_end_week.setText("--");
        textview_start_day.setText("--");
        textview_end_day.setText("--");
        textview_start_time.setText("00:00");
        textview_end_time.setText("00:00");

        // Pickers opened before any config time is known start at the current clock time.
        final Calendar cal = Calendar.getInstance();
        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH);
        mDay = cal.get(Calendar.DAY_OF_MONTH);
        mHour = cal.get(Calendar.HOUR_OF_DAY);
        mMinute = cal.get(Calendar.MINUTE);
        textview_date.setText("--");
        textview_time.setText("--");



        SysConfig sysConfig = DeviceConnection_groupset_Activity.DeviceConfigOptions.getSysInfo().sys_cfg;
        // Copying the device config keeps edits on this page off the activity's original until
        // saveSystemSettings is called.
        sysConfig2 = sysConfig == null ? new SysConfig() : new SysConfig(sysConfig);

        DeviceConnection_groupset_Activity.DeviceConfigOptions deviceConfigOptions = DeviceConnection_groupset_Activity.getDeviceConfigOptions();
        SysConfig confSys = deviceConfigOptions == null ? null : deviceConfigOptions.getSysConfig();
        if (confSys != null) {
            if (confSys.led_enable != null) sysConfig2.led_enable = confSys.led_enable;

            if (sysConfig2.time == null) {
                // If the device had no time block, the stored one is copied instead, or left null,
                // in which case initSysConfig creates an empty one.
                sysConfig2.time = confSys.time == null ? null :new SysConfig.TimeConfig(confSys.time);
            } else if (confSys.time != null) {
                // Each stored value replaces the device value only when present. Nested blocks
                // such as Auto_set, daylight_saving and Manual_set are assigned whole, not merged
                // field by field.
                if (confSys.time.mode != null) sysConfig2.time.mode = confSys.time.mode;
                if (confSys.time.Auto_set != null) sysConfig2.time.Auto_set = confSys.time.Auto_set;

                if (confSys.time.time_zone_auto_detect != null) sysConfig2.time.time_zone_auto_detect = confSys.time.time_zone_auto_detect;
                if (confSys.time.time_zone != null) sysConfig2.time.time_zone = confSys.time.time_zone;

                if (confSys.time.daylight_saving != null) sysConfig2.time.daylight_saving = confSys.time.daylight_saving;
                if (confSys.time.Manual_set != null) sysConfig2.time.Manual_set = confSys.time.Manual_set;
            }
        }

        initSysConfig(sysConfig2);
    }

    private void initView() {

    }

    private void setGps() {

    }


    private void updateGpsInfo(String lat, String lng) {

    }

    // Date/Time
    private void setDateTimeStatus(boolean autoDateTime) {
        layout_date.setVisibility(autoDateTime? View.VISIBLE : View.GONE);
        layout_ntp.setVisibility(autoDateTime? View.VISIBLE : View.GONE);

        layout_manually_set.setVisibility(autoDateTime? View.GONE : View.VISIBLE);
        if (autoDateTime) {
            textview_auto_date.setText(textview_date.getText());
            textview_auto_time.setText(textview_time.getText());
        } else {
            edittext_ntp_server.setText(ntp_server0);
        }

        edittext_ntp_server.clearFocus();  //Do not show keyboard when start
    }

    /**
     * Auto-detect hides the manual zone section and restores the zone label and daylight-saving
     * labels from the snapshot fields, not from any unsaved picker choices.
     */
    private void setTimeZoneStatus(boolean autoTimeZone) {
        collapse_time_zone.setVisibility(autoTimeZone ? View.GONE : View.VISIBLE);

        if (autoTimeZone) {
            textview_time_zone.setText(NVMUtils.getTimeZoneString(getContext(), time_zone0, null, true));
            setDaylightSavingValue();
        }
    }

    /**
     * A disabled rule keeps its labels readable but dims them to 0.6 alpha and stops them from
     * opening pickers. The arrow becomes INVISIBLE rather than GONE, so the row layout does not
     * shift.
     */
    private void setDaylightSavingStatus(boolean enable) {
        ds_go.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        float alpha = enable ? 1.0f : 0.6f;

        textview_start_month.setEnabled(enable); textview_start_month.setAlpha(alpha);
        textview_start_week.setEnabled(enable); textview_start_week.setAlpha(alpha);
        textview_start_day.setEnabled(enable); textview_start_day.setAlpha(alpha);
        textview_start_time.setEnabled(enable); textview_start_time.setAlpha(alpha);

        textview_end_month.setEnabled(enable); textview_end_month.setAlpha(alpha);
        textview_end_week.setEnabled(enable); textview_end_week.setAlpha(alpha);
        textview_end_day.setEnabled(enable); textview_end_day.setAlpha(alpha);
        textview_end_time.setEnabled(enable); textview_end_time.setAlpha(alpha);
    }

    /**
     * Rebuilds all eight daylight-saving labels from the snapshot fields, using "--" for any
     * missing value. The zero-based week index goes back to a one-based tag: 0 looks up Week tag
     * "1".
     */
    private void setDaylightSavingValue() {
        GsonRules.Week startWeek = AttributeValidator.RestEnum.fromTag(GsonRules.Week.class, "" + (start_week0 + 1));
        textview_start_month.setText(start_month0 == null ? "--" : start_month0);
        textview_start_day.setText(start_day0 == null ? "--" : start_day0);
        textview_start_week.setText(startWeek == null ? "--" : startWeek.getDisplayTag(getContext()));
        textview_start_time.setText(start_time0 == null ? "--" : convertTimeValue(start_time0));

        GsonRules.Week endWeek = AttributeValidator.RestEnum.fromTag(GsonRules.Week.class, "" + (end_week0 + 1));
        textview_end_month.setText(end_month0 == null ? "--" : end_month0);
        textview_end_day.setText(end_day0 == null ? "--" : end_day0);
        textview_end_week.setText(endWeek == null ? "--" : endWeek.getDisplayTag(getContext()));
        textview_end_time.setText(end_time0 == null ? "--" : convertTimeValue(end_time0));
    }

    /**
     * Normalizes a stored H:M time to a zero-padded form, so "7:5" becomes "07:05". An empty
     * string gives "00:00". A failed parse keeps whatever was read before it: "9" parses hour 9,
     * then array[1] throws, and the result is "09:00".
     */
    private String convertTimeValue(String time) {
        int hour = 0, minute = 0;
        if (!time.isEmpty()) {
            try {
                String[] array = time.split(":");
                hour = Integer.parseInt(array[0]);
                minute = Integer.parseInt(array[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return convertIntegerToString(hour) + ":" + convertIntegerToString(minute);
    }

    /**
     * The positive action unchecks auto-detect in both the switch and the config, then shows the
     * manual time-zone section again.
     */
    public void showTimeZoneAlertDialog() {
        NVMUtils.showAlertDialog(getActivity(), getString(R.string.AlertHintTitle), getString(R.string.TimeZoneAutoDetectHintMessage), false, (dialog, id) -> {
            switch_time_zone_auto.setChecked(false);
            sysConfig2.time.time_zone_auto_detect = false;

            setTimeZoneStatus(false);
            dialog.cancel();
        });
    }

    /**
     * The picker opens on the m fields, so it shows the last chosen or loaded date. The listener
     * stores the pick back into those fields, so the next opening starts there.
     */
    private void showDatePickerDialog() {

        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), R.style.BlueStyle,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        mYear = year;
                        mMonth = monthOfYear;
                        mDay = dayOfMonth;
                        // The same yyyy/MM/dd text is used for the label and for Manual_set, so
                        // both stay in step. Manual_set is only written when it already exists.
                        String date = year + "/" + convertIntegerToString(monthOfYear + 1) + "/" + convertIntegerToString(dayOfMonth);
                        textview_date.setText(date);
                        if (sysConfig2.time.Manual_set != null) sysConfig2.time.Manual_set.date = date;

                    }
                }, mYear, mMonth, mDay);
        datePickerDialog.show();
    }

    private void showTimePickerDialog() {
        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), R.style.BlueStyle,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        mHour = hourOfDay;
                        mMinute = minute;
                        String time = convertIntegerToString(hourOfDay) + ":" + convertIntegerToString(minute);
                        textview_time.setText(time);
                        if (sysConfig2.time.Manual_set != null) sysConfig2.time.Manual_set.time = time;
                    }
                }, mHour, mMinute, true);
        timePickerDialog.show();
    }

    /**
     * Normalizes the current label to zero-padded HH:mm and passes it as the row to preselect in
     * the DayLightTime list. The chosen enum's raw tag is written to both the label and the
     * config.
     */
    private void showDaylightSavingTimePickerDialog(boolean isStart) {
        String text = (isStart ? textview_start_time : textview_end_time).getText().toString();

        int hour = 0, minute = 0;
        if (!text.isEmpty()) {
            try {
                String[] array = text.split(":");
                hour = Integer.parseInt(array[0]);
                minute = Integer.parseInt(array[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Parsing follows the same rules as convertTimeValue: a label of "--" fails on the first
        // parse and falls back to "00:00".
        text = convertIntegerToString(hour) + ":" + convertIntegerToString(minute);

        NVMUtils.showEnumListPicker(getActivity(), array_DayLight_Time, text, picker -> {
            GsonRules.DayLightTime daylightTime = array_DayLight_Time.get(((NumberPicker) picker).getValue());
            if (isStart) {
                textview_start_time.setText(daylightTime.getTag());
                if (sysConfig2.time.daylight_saving != null) sysConfig2.time.daylight_saving.start_time = daylightTime.getTag();
            } else {
                textview_end_time.setText(daylightTime.getTag());
                if (sysConfig2.time.daylight_saving != null) sysConfig2.time.daylight_saving.end_time = daylightTime.getTag();
            }
        });
    }

    private void showDaylightSavingMonth(boolean isStart) {
        TextView view = isStart ? textview_start_month : textview_end_month;

        // The label holds localized display text, so the current month is looked up by display
        // tag. The config, by contrast, stores the enum tag.
        GsonRules.Month currentMonth = AttributeValidator.RestEnum.fromDisplayTag(getContext(), GsonRules.Month.class, view.getText().toString());

        NVMUtils.showEnumListPicker(getActivity(), Arrays.asList(GsonRules.Month.values()), currentMonth.getDisplayTag(getContext()), picker -> {
            // The picker index maps straight to the enum declaration order.
            GsonRules.Month month = GsonRules.Month.values()[((NumberPicker) picker).getValue()];
            view.setText(month.getDisplayTag(getContext()));

            // Only the label changes when the config has no daylight-saving block.
            if (sysConfig2.time.daylight_saving == null) return;
            if (isStart) sysConfig2.time.daylight_saving.start_month = month.getTag();
            else sysConfig2.time.daylight_saving.end_month = month.getTag();
        });
    }

    private void showDaylightSavingWeek(boolean isStart) {
        TextView view = isStart ? textview_start_week : textview_end_week;

        String tag = view.getText().toString();

        // Unlike the month and day pickers, the label text is passed through unchanged as the
        // preselected value.
        NVMUtils.showEnumListPicker(getActivity(), Arrays.asList(GsonRules.Week.values()), tag, picker -> {
            int value = ((NumberPicker) picker).getValue();
            GsonRules.Week week = GsonRules.Week.values()[value];
            view.setText(week.getDisplayTag(getContext()));

            if (sysConfig2.time.daylight_saving == null) return;
            // The picker index is zero-based and the config is one-based, so the first row stores
            // 1. This matches the minus one in initSysConfig.
            if (isStart) sysConfig2.time.daylight_saving.start_week = value + 1;
            else sysConfig2.time.daylight_saving.end_week = value + 1;
        });
    }

    private void showDaylightSavingDay(boolean isStart) {
        TextView view = isStart ? textview_start_day : textview_end_day;

        // The weekday label is converted from its localized display text back to an enum, the same
        // way as for months.
        GsonRules.Weekday currentDay = AttributeValidator.RestEnum.fromDisplayTag(getContext(), GsonRules.Weekday.class, view.getText().toString());

        NVMUtils.showEnumListPicker(getActivity(), Arrays.asList(GsonRules.Weekday.values()), currentDay.getDisplayTag(getContext()), picker -> {
            GsonRules.Weekday day = GsonRules.Weekday.values()[((NumberPicker) picker).getValue()];
            view.setText(day.getDisplayTag(getContext()));

            if (sysConfig2.time.daylight_saving == null) return;
            if (isStart) sysConfig2.time.daylight_saving.start_day = day.getTag();
            else sysConfig2.time.daylight_saving.end_day = day.getTag();
        });
    }

    /**
     * Zero-pads to at least two digits with the default locale, so 7 becomes "07" and 12 stays
     * "12".
     */
    private String convertIntegerToString(int value) {
        return String.format(Locale.getDefault(), "%02d", value);
    }

    /**
     * Preselects the label's zone when it matches a supported zone's display text, ignoring case.
     * Otherwise, as for the "--" placeholder, it preselects the default_time_zone string resource.
     */
    private void showTimezonePicker() {
        String currentTimeZone = textview_time_zone.getText().toString().trim();


        String defaultTimeZone = getActivity().getString(R.string.default_time_zone);
        if (!currentTimeZone.isEmpty()) {
            int size = array_TimeZone.size();
            for (int i = 0; i < size; i++) {
                if (array_TimeZone.get(i).getDisplayTag(getContext()).equalsIgnoreCase(currentTimeZone)) {
                    defaultTimeZone = null;
                    break;
                }
            }
        }

        NVMUtils.showEnumListPicker(getActivity(), array_TimeZone, defaultTimeZone == null ? currentTimeZone : defaultTimeZone, picker -> {
            GsonRules.TimeZone timezone = array_TimeZone.get(((NumberPicker) picker).getValue());
            // Only the config and the label change. time_zone0 keeps the loaded zone, so turning
            // auto-detect on restores the label to it.
            sysConfig2.time.time_zone = timezone.getTag();
            textview_time_zone.setText(timezone.getDisplayTag(getContext()));
        });
    }

    /**
     * Collects every validation message and shows them all at once. Any message blocks saving.
     * Only the system config is checked here.
     */
    private boolean validateConfig() {
        if (sysConfig2 == null)return false;

        List<ValidMessage> invalidList = new ArrayList<>();

        invalidList.addAll(validateSysConfig(sysConfig2));

        if (!invalidList.isEmpty()) {
            NVMUtils.showInvalidConfigs(getActivity(), invalidList);
            return false;
        }

        return true;
    }

    private List<ValidMessage> validateGpsInfo(GpsInfo gpsInfo) {
        List<ValidMessage> invalidList = new ArrayList<>();

        String lat = et_lat.getText().toString();
        String lng = et_lng.getText().toString();

        try {
            gpsInfo.gps_usr_defined.latitude = lat;
            gpsInfo.gps_usr_defined.longitude = lng;

            if(!lat.isEmpty()) {
                double dLat = Double.parseDouble(lat);
                if (dLat < -90 || dLat > 90)invalidList.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.Latitude_Invalid)));

            }

            if (!lng.isEmpty()) {
                double dLng = Double.parseDouble(lng);
                if (dLng < -180 || dLng > 180)invalidList.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.Longitude_Invalid)));
            }

        } catch (NumberFormatException e) {
            invalidList.add(new ValidMessage(getString(R.string.DataInvalidMessage), getString(R.string.data_invalid_location)));
        }

        return invalidList;
    }

    private List<ValidMessage> validateSysConfig(SysConfig sysConfig) {
        List<ValidMessage> invalidList = new ArrayList<>();

        String server = sysConfig.time.Auto_set == null ? null : sysConfig.time.Auto_set.ntp_server;

        String patternString = "^((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,6}$";
        if (server == null || !AttributeValidator.getPattern(patternString, true).matcher(server).matches()) {
            invalidList.add(new ValidMessage(getString(R.string.DataInvalidMessage), String.format(getString(R.string.Is_Invalid), getString(R.string.NTP_Server))));
        }

        return invalidList;
    }

    /**
     * The dialog cannot be dismissed without a choice. Change opens the password fragment; Skip
     * marks account changes as ignored before opening the result fragment.
     */
    private void showChangePasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.ChangePasswodMessageTitle));
        builder.setMessage(getString(R.string.GroupSetUseChangePasswodMessage));
        builder.setCancelable(false);

        builder.setPositiveButton(getString(R.string.Change),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        DeviceConnection_groupset_Activity.gotoNextFragment(DeviceConnection_groupset_ChangePasswordFragment.newInstance());
                    }
                });

        builder.setNegativeButton(getString(R.string.Skip),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DeviceConnection_groupset_Activity.ignoreAccountChanges(true);
                        dialog.cancel();
                        DeviceConnection_groupset_Activity.gotoNextFragment(DeviceConnection_groupset_ResultFragment.newInstance());
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // Button colors and casing are set after show(), because an AlertDialog's buttons are only
        // available once it has been shown.
        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(getResources().getColor(R.color.colorPrimaryCyan));
        positiveButton.setAllCaps(false);
        Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setTextColor(getResources().getColor(R.color.colorPrimaryCyan));
        negativeButton.setAllCaps(false);
    }

    /**
     * Leaves through the activity's normal back handling, so nothing from this page is saved.
     */
    private void goBack() {
        getActivity().onBackPressed();
    }

    /**
     * Saving happens only after validation passes, and the password dialog follows the save, so
     * either branch of that dialog moves on with the settings already stored.
     */
    private void goNext() {
        if (validateConfig()) {
            DeviceConnection_groupset_Activity.saveSystemSettings(sysConfig2, null);

            showChangePasswordDialog();
        }
    }
}
