/*
 * Edits a spanning-tree configuration passed in through the intent extra "config" and returns the
 * result to the caller through setResult. onCreate copies the config's values into working fields
 * and views. The picker dialogs and the priority text box then update those fields, and any edit
 * or switch tap marks the screen dirty and shows the save button. On save, an unchanged screen
 * hands back the original config. A changed one is validated against the AttributeValidator rules
 * for SpanningTreeConfig (only while enabled) and rebuilt as a new object, while turning the
 * switch off greys out the inputs and restores the incoming values.
 */
package com.Melberel.EnJet.Dashboard.Configurations;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import com.Melberel.EnJet.BaseActivity;
import com.Melberel.EnJet.Dashboard.DeviceDashboardActivity;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.fragment.LoadingFragment;
import com.Melberel.EnJet.storage.ValidMessage;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import connect.gson.SpanningTreeConfig;

import java.util.ArrayList;
import java.util.List;

public class DeviceDashboard_config_Network_SpanningTree extends BaseActivity
        implements View.OnClickListener, TextView.OnEditorActionListener {
    private static final String TAG = "Network-Spanning";

    /**
     * Config received from the caller; it is never modified here, serves as the source for resets
     * and is returned as-is when nothing was edited.
     */
    private SpanningTreeConfig config = null;

    private LinearLayout layout_back;
    private TextView tv_save;

    private ToggleButton switch_status;

    private TextView tv_hello_time;
    private ImageView hello_go;
    private TextView tv_max_age;
    private ImageView maxage_go;
    private TextView tv_forward_delay;
    private ImageView delay_go;
    private EditText et_priority;
    private ImageView priority_go;

    /**
     * Set once by setDirty and never cleared; decides whether save returns the original config or
     * builds a new one.
     */
    private boolean isModify;
    /**
     * Suffix of a space plus the sec string resource, appended to each time value shown.
     */
    private String timeunit;

    /**
     * Range rules for each SpanningTreeConfig attribute; their min and max bound both the picker
     * lists and validation.
     */
    AttributeValidator.ValidatorRule hello_time = AttributeValidator.getRule(SpanningTreeConfig.class, "hello_time");
    AttributeValidator.ValidatorRule forward_delay = AttributeValidator.getRule(SpanningTreeConfig.class, "forward_delay");
    AttributeValidator.ValidatorRule max_age = AttributeValidator.getRule(SpanningTreeConfig.class, "max_age");
    AttributeValidator.ValidatorRule priority = AttributeValidator.getRule(SpanningTreeConfig.class, "priority");

    /**
     * Working values shown on screen, seeded from config by setDefaultData and overwritten by the
     * pickers; priority2 is only refreshed from the text box during validation.
     */
    private Integer hello2;
    private Integer age2;
    private Integer delay2;
    private Integer priority2;
    private boolean enable2;

    private boolean byGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_dashboard_config_network_spanning_tree);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        Bundle extras = getIntent().getExtras();
        // The caller must supply a SpanningTreeConfig under "config", since its fields are read
        // directly below.
        config = (SpanningTreeConfig) extras.getSerializable("config");
        byGroup = extras.getBoolean("groupset", false);

        layout_back = findViewById(R.id.layout_back);
        layout_back.setOnClickListener(this);

        tv_save = findViewById(R.id.textview_save);
        tv_save.setOnClickListener(this);

        switch_status = findViewById(R.id.switch_status);
        switch_status.setOnClickListener(this);

        // Runs on every checked-state change, including the programmatic setChecked below; the
        // click listener above separately marks the screen dirty, so only user taps count as
        // edits.
        switch_status.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "check changed: " + (isChecked ? "true" : "false"));

                enable2 = isChecked;
                setStatus(isChecked);

                // Switching off discards pending edits by reloading the incoming values, so a
                // disabled save carries the original timings and priority.
                if (!isChecked) {
                    setDefaultData();
                    NVMUtils.hideKeyboard(DeviceDashboard_config_Network_SpanningTree.this);
                }
            }
        });

        tv_hello_time = findViewById(R.id.textview_hello_time);
        tv_max_age = findViewById(R.id.textview_max_age);
        tv_forward_delay = findViewById(R.id.textview_forward_delay);
        et_priority = findViewById(R.id.edittext_priority);

        hello_go = findViewById(R.id.hello_go);
        hello_go.setOnClickListener(this);

        maxage_go = findViewById(R.id.maxage_go);
        maxage_go.setOnClickListener(this);

        delay_go = findViewById(R.id.delay_go);
        delay_go.setOnClickListener(this);

        priority_go = findViewById(R.id.priority_go);
        priority_go.setOnClickListener(this);

        isModify = false;
        timeunit = " " + getString(R.string.sec);

        // A null enable flag is treated as disabled.
        enable2 = config.enable != null ? config.enable : false;

        // Fills the views before initListeners attaches the text watcher, so setting the priority
        // text here does not mark the screen dirty.
        setDefaultData();

        // init UI from config's value
        switch_status.setChecked(enable2);
        // Called directly as well, because setChecked fires the listener only when the state
        // actually changes.
        setStatus(enable2);

        initListeners();
    }

    @Override
    protected void onPause() {
        super.onPause();

        NVMUtils.hideKeyboard(this);
    }

    private void initListeners() {
        tv_hello_time.setOnClickListener(this);
        tv_max_age.setOnClickListener(this);
        tv_forward_delay.setOnClickListener(this);
        et_priority.setOnEditorActionListener(this);

        et_priority.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                setDirty();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false leaves the default Done handling in place after the keyboard is hidden.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            switch (v.getId()) {
                case R.id.edittext_priority:
                    NVMUtils.hideKeyboard(this);
                    break;
            }
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        switch (viewId) {

            case R.id.layout_back:
                goBack(null, Activity.RESULT_CANCELED);
                break;

            // Save: a null result means validation failed and its messages are already shown, so
            // the screen stays open.
            case R.id.btn_next:
            case R.id.textview_save:
                SpanningTreeConfig newConfig = getNewConfig();
                if (newConfig == null) {
                    return;
                } else if (DeviceDashboardActivity.getDeviceDashboardMode() == 2) {
                    showBusyAbortDialog();
                } else {
                    goBack(newConfig, Activity.RESULT_OK);
                }
                break;

            case R.id.switch_status:
                NVMUtils.hideKeyboard(this);
                setDirty();
                break;

            case R.id.hello_go:
            case R.id.textview_hello_time:
                // Pickers open only while enabled, and each range comes from the matching
                // validator rule.
                if (enable2)
                    showTextViewPicker(viewId, hello_time.min.intValue(), hello_time.max.intValue());
                break;

            case R.id.maxage_go:
            case R.id.textview_max_age:
                if (enable2)
                    showTextViewPicker(viewId, max_age.min.intValue(), max_age.max.intValue());
                break;

            case R.id.delay_go:
            case R.id.textview_forward_delay:
                if (enable2)
                    showTextViewPicker(viewId, forward_delay.min.intValue(), forward_delay.max.intValue());
                break;

            case R.id.priority_go:
                // Priority has no picker; the icon only focuses the text box for typing.
                if (enable2)
                    et_priority.requestFocus();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        goBack(null, Activity.RESULT_CANCELED);
    }

    /**
     * Shows the save button on the first edit only; later calls do nothing.
     */
    private void setDirty() {
        if (!isModify) {
            isModify = true;
            tv_save.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The config extra is written even when null, so a cancel result carries a null config under
     * the same key.
     */
    private void goBack(SpanningTreeConfig config, int resultCode) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("config", config);
        intent.putExtras(bundle);
        setResult(resultCode, intent);

        finish();
    }

    private void showBusyAbortDialog() {
        NVMUtils.hideKeyboard(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Confirm);
        builder.setMessage(R.string.tab_device_config_data_loading_content);

        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                goBack(null, Activity.RESULT_CANCELED);
                dialog.cancel();
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.cancel();
            }
        });

        AlertDialog dlg = builder.create();
        dlg.show();
    }

    private void showTextViewPicker(int vid, int minRange, int maxRange) {
        NVMUtils.hideKeyboard(this);

        final List<Integer> records = new ArrayList<>();

        // Builds the inclusive list of choices: min 1 and max 10 give ten entries, 1 to 10, with
        // index 0 holding min; if max is below min the list is empty.
        for (int i = 0; i < (maxRange - minRange + 1); i++) {
            records.add(minRange + i);
        }

        // Preselects the current working value for the field behind the tapped view; the icon and
        // the text view share each case.
        Integer selectedItem = null;

        switch (vid) {
            case R.id.hello_go:
            case R.id.textview_hello_time:
                selectedItem = hello2;
                break;
            case R.id.maxage_go:
            case R.id.textview_max_age:
                selectedItem = age2;
                break;
            case R.id.delay_go:
            case R.id.textview_forward_delay:
                selectedItem = delay2;
                break;
        }

        NVMUtils.showRangePicker(this,
                records,
                selectedItem + "",
                id -> {
                    // Labels each picker index with its record, so with min 1 index 3 reads 4.
                    return records.get(id) + "";
                },
                view -> {
                    // The picker's value is an index into records, mapped back to the actual
                    // number before it is stored.
                    int value = (int) records.get(((NumberPicker) view).getValue());

                    switch (vid) {
                        case R.id.hello_go:
                        case R.id.textview_hello_time:
                            tv_hello_time.setText(value + timeunit);
                            hello2 = value;
                            break;
                        case R.id.maxage_go:
                        case R.id.textview_max_age:
                            tv_max_age.setText(value + timeunit);
                            age2 = value;
                            break;
                        case R.id.delay_go:
                        case R.id.textview_forward_delay:
                            tv_forward_delay.setText(value + timeunit);
                            delay2 = value;
                            break;
                    }
                    setDirty();
                }
        );
    }

    /**
     * An unedited screen returns the incoming object itself, not a copy.
     */
    private SpanningTreeConfig getNewConfig() {
        if (!isModify) {
            return config;
        } else {
            // Validation runs only while enabled; a disabled config is rebuilt from the working
            // values, which the switch-off path reset to the incoming ones.
            if (enable2) {
                List<ValidMessage> messages = validateSpanningTreeConfig();
                if (!messages.isEmpty()) {
                    NVMUtils.showInvalidConfigs(this, messages);
                    return null;
                }
            }
            // Builds the result from the working values; when enabled, priority2 was just parsed
            // from the text box by validation.
            return new SpanningTreeConfig(enable2, hello2, age2, delay2, priority2);
        }
    }

    /**
     * Collects one message per missing or out-of-range value, checking forward delay, hello time,
     * max age, then priority, so an empty list means every check passed.
     */
    private List<ValidMessage> validateSpanningTreeConfig() {
        List<ValidMessage> messages = new ArrayList<>();

        if (!isValidInt(delay2, forward_delay.min.intValue(), forward_delay.max.intValue()))
            messages.add(new ValidMessage(getString(R.string.DataInvalidMessage),
                    getString(R.string.tab_device_config_network_warning3)));

        if (!isValidInt(hello2, hello_time.min.intValue(), hello_time.max.intValue()))
            messages.add(new ValidMessage(getString(R.string.DataInvalidMessage),
                    getString(R.string.tab_device_config_network_warning1)));

        if (!isValidInt(age2, max_age.min.intValue(), max_age.max.intValue()))
            messages.add(new ValidMessage(getString(R.string.DataInvalidMessage),
                    getString(R.string.tab_device_config_network_warning2)));

        // Side effect: stores the parsed priority for getNewConfig. The placeholder "--", or any
        // text that is not a number, parses to null and fails the check.
        priority2 = getIntData(et_priority.getText().toString());
        if (!isValidInt(priority2, priority.min.intValue(), priority.max.intValue()))
            messages.add(new ValidMessage(getString(R.string.DataInvalidMessage),
                    getString(R.string.Priority_Invalid)));

        return messages;
    }

    /**
     * Returns null for null, empty or unparsable text; surrounding spaces are trimmed first, so "
     * 12 " gives 12.
     */
    private Integer getIntData(String data) {
        if (data == null || data.isEmpty()) {
            return null;
        } else {
            try {
                return Integer.parseInt(data.trim());
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Bounds are inclusive, and null counts as invalid, so a field that was never set fails
     * validation.
     */
    private boolean isValidInt(Integer data, int min, int max) {
        if (data == null) {
            return false;
        } else {
            return (data >= min && data <= max);
        }
    }

    /**
     * Resets every working value and view from the incoming config, showing null values as "--".
     */
    private void setDefaultData() {
        hello2 = config.hello_time;
        age2 = config.max_age;
        delay2 = config.forward_delay;
        priority2 = config.priority;

        tv_hello_time.setText(hello2 == null ? "--" : hello2 + timeunit);
        tv_max_age.setText(age2 == null ? "--" : age2 + timeunit);
        tv_forward_delay.setText(delay2 == null ? "--" : delay2 + timeunit);
        et_priority.setText(priority2 != null ? priority2 + "" : "--");
    }

    /**
     * Applies the enabled state to the colour, icon visibility and enabled flag of all four inputs
     * together; disabled icons are GONE, not just invisible.
     */
    private void setStatus(boolean status) {
        int color = getResources().getColor(
                status ? R.color.textColorSecondary : R.color.text_color_grey);

        tv_hello_time.setTextColor(color);
        hello_go.setVisibility(status ? View.VISIBLE : View.GONE);

        tv_max_age.setTextColor(color);
        maxage_go.setVisibility(status ? View.VISIBLE : View.GONE);

        tv_forward_delay.setTextColor(color);
        delay_go.setVisibility(status ? View.VISIBLE : View.GONE);

        et_priority.setTextColor(color);
        priority_go.setVisibility(status ? View.VISIBLE : View.GONE);

        tv_hello_time.setEnabled(status);
        tv_max_age.setEnabled(status);
        tv_forward_delay.setEnabled(status);
        et_priority.setEnabled(status);
    }

    @Override
    public void updateProgress(LoadingFragment frag, boolean custom) {

    }
}
