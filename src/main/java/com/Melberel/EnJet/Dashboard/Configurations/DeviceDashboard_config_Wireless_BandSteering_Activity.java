/*
 * Shows a band steering configuration taken from the launching intent, lets the user edit it, and
 * returns the edited config as the activity result. onCreate builds a working config from the
 * "config" extra and wires the enable switch, three mode rows and two seek bars. setData then
 * pushes the config into those widgets. Only user gestures set isModify; setData's own updates
 * never do. On back, checkRule writes the widget state into the working config, which is returned
 * with RESULT_OK only when isModify is set, and otherwise a null config goes back with
 * RESULT_CANCELED.
 */
package com.Melberel.EnJet.Dashboard.Configurations;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.Melberel.EnJet.BaseActivity;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.fragment.LoadingFragment;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import connect.gson.BandSteeringConfig;
import connect.gson.metadata.GsonRules.SteeringType;

public class DeviceDashboard_config_Wireless_BandSteering_Activity extends BaseActivity implements View.OnClickListener {
    private LinearLayout layout_back;
    /**
     * Set only by user gestures (clicks and finished seek bar drags), never by setData, so just
     * loading the config does not count as an edit; it decides whether the back press returns the
     * config.
     */
    private boolean isModify;
    /**
     * Working config; checkRule overwrites its enable, percent, threshold and steering type from
     * the widgets before it is returned.
     */
    private BandSteeringConfig config = null;

    private Switch switch_enable;
    private RelativeLayout layout_prefer, layout_force,layout_band_balance;
    private ImageView imageview_prefer, imageview_force,imageview_band_balance;
    private LinearLayout layout_percent,layout_rssi,layout_force_note;
    private View rssi_divider;
    private SeekBar seekbar_5g_percent, seekbar_5g_rssi;
    private TextView textview_5g_rssi,textview_name, textview_percent;
    /**
     * Offset between RSSI seek bar progress and the threshold, so progress 0 stands for -99.
     */
    private final int miniValue = -99;
    /**
     * Selected mode; it stays prefer_5g when the config's steering_type does not map to a
     * SteeringType.
     */
    private SteeringType type = SteeringType.prefer_5g;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_dashboard_config_wireless_band_steering);
        // Dark status bar icons
        if (Build.VERSION.SDK_INT >= 23) {
            int visibility = this.getWindow().getDecorView().getSystemUiVisibility();
            visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(visibility);
        }
        Bundle bundle = this.getIntent().getExtras();
        // getExtras() must be non-null here, since the "config" entry is read from it without a
        // check.
        config = new BandSteeringConfig((BandSteeringConfig) bundle.getSerializable("config"));

        String deviceName = bundle.getString("device_name","");

        switch_enable = (Switch) findViewById(R.id.switch_enable);
        // The click listener marks the screen modified, while the checked-change listener, which
        // also fires on a programmatic setChecked, only enables or disables the other controls.
        switch_enable.setOnClickListener(this);
        switch_enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btton, boolean isChecked) {
                setStatus(isChecked);
            }
        });
        layout_back = (LinearLayout) findViewById(R.id.layout_back);
        layout_back.setOnClickListener(this);

        layout_prefer = (RelativeLayout) findViewById(R.id.layout_prefer);
        layout_prefer.setOnClickListener(this);
        layout_force = (RelativeLayout) findViewById(R.id.layout_force);
        layout_force.setOnClickListener(this);
        layout_band_balance = (RelativeLayout) findViewById(R.id.layout_band_balance);
        layout_band_balance.setOnClickListener(this);

        imageview_prefer = (ImageView) findViewById(R.id.imageview_prefer);
        imageview_force = (ImageView) findViewById(R.id.imageview_force);
        imageview_band_balance = (ImageView) findViewById(R.id.imageview_band_balance);

        textview_name = (TextView) findViewById(R.id.textview_name);
        textview_name.setText(deviceName);

        rssi_divider = findViewById(R.id.rssi_divider);
        layout_rssi = (LinearLayout) findViewById(R.id.layout_rssi);
        layout_percent = (LinearLayout) findViewById(R.id.layout_percent);
        layout_force_note = (LinearLayout) findViewById(R.id.layout_force_note);


        textview_5g_rssi = (TextView)findViewById(R.id.textview_5g_rssi);
        textview_percent = (TextView) findViewById(R.id.textview_percent);

        seekbar_5g_rssi = (SeekBar) findViewById(R.id.seekbar_5g_rssi);
        seekbar_5g_rssi.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progresValue = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress 0..98 to -99..-1, for example progress 29 shows -70.
                progresValue = progress-99;
                textview_5g_rssi.setText(""+progresValue);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only a finished drag counts as an edit; setProgress from setData also reaches
                // onProgressChanged but never this callback.
                isModify = true;
            }
        });
        // A max of 98 caps the threshold at -1; SeekBar clamps any larger progress to this max.
        seekbar_5g_rssi.setMax(99 - 1);

        seekbar_5g_percent = (SeekBar) findViewById(R.id.seekbar_5g_percent);
        seekbar_5g_percent.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progresValue = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progresValue = progress;
                textview_percent.setText("" + progresValue);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isModify  = true;
            }
        });
        // The 5 GHz client percent maps one to one onto progress 0..100.
        seekbar_5g_percent.setMax(100);

        // Starts unmodified; the setData call below never sets the flag, so only later user
        // actions do.
        isModify = false;
        // setData must run after every view above is bound, because it sets the switch, the seek
        // bars, the texts and the mode views.
        setData();
        initView();
    }

    /**
     * Writes the widget state into config; the threshold is progress plus -99, so progress 29
     * gives -70. It always returns true, so the back press never stops at this check.
     */
    private boolean checkRule() {
        config.enable = switch_enable.isChecked();
        config.R5g_client_percent = seekbar_5g_percent.getProgress();
        // Seekbar progress is offset by 99 from the RSSI threshold
        config.R5g_rssi_threshold = seekbar_5g_rssi.getProgress() + miniValue;
        config.steering_type = type.name();
        return true;
    }

    private void setData(){
        // An unknown or missing tag yields null, and the default prefer_5g in type is kept.
        SteeringType stype = AttributeValidator.RestEnum.fromTag(SteeringType.class,config.steering_type);
        if(stype != null )
          type = stype;

        // setChecked fires the checked listener only when the state actually changes, so setStatus
        // is also called directly to cover an unchanged state.
        switch_enable.setChecked(config.enable);
        setImageView(type);
        setStatus(config.enable);
        // Adding 99 inverts the offset used in checkRule, so -70 becomes progress 29.
        seekbar_5g_rssi.setProgress(config.R5g_rssi_threshold + 99);
        seekbar_5g_percent.setProgress(config.R5g_client_percent);
        // The texts are set directly because setProgress does not call onProgressChanged when the
        // progress is unchanged.
        textview_5g_rssi.setText(""+config.R5g_rssi_threshold);
        textview_percent.setText("" + config.R5g_client_percent);
    }

    /**
     * Stores the chosen mode in type and shows its check mark. prefer_5g shows only the percent
     * panel, force_5g only the note, and band_balance both the RSSI and percent panels with the
     * divider.
     */
    private void setImageView(SteeringType type){
        this.type = type;
        switch (type){
            case prefer_5g:
                imageview_prefer.setVisibility(View.VISIBLE);
                imageview_force.setVisibility(View.GONE);
                imageview_band_balance.setVisibility(View.GONE);

                layout_rssi.setVisibility(View.GONE);
                rssi_divider.setVisibility(View.INVISIBLE);
                layout_force_note.setVisibility(View.GONE);
                layout_percent.setVisibility(View.VISIBLE);
                break;
            case force_5g:
                imageview_prefer.setVisibility(View.GONE);
                imageview_force.setVisibility(View.VISIBLE);
                imageview_band_balance.setVisibility(View.GONE);

                layout_rssi.setVisibility(View.GONE);
                layout_percent.setVisibility(View.GONE);
                layout_force_note.setVisibility(View.VISIBLE);
                break;
            case band_balance:
                imageview_prefer.setVisibility(View.GONE);
                imageview_force.setVisibility(View.GONE);
                imageview_band_balance.setVisibility(View.VISIBLE);

                layout_rssi.setVisibility(View.VISIBLE);
                rssi_divider.setVisibility(View.VISIBLE);
                layout_force_note.setVisibility(View.GONE);
                layout_percent.setVisibility(View.VISIBLE);
                break;
        }
    }
    /**
     * Enables or disables the mode rows and both seek bars together; the switch is left alone so
     * steering can be turned back on.
     */
    private void setStatus(boolean enable){
        layout_prefer.setEnabled(enable);
        layout_force.setEnabled(enable);
        layout_band_balance.setEnabled(enable);
        seekbar_5g_rssi.setEnabled(enable);
        seekbar_5g_percent.setEnabled(enable);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_back:
                // checkRule runs even when nothing was modified, so config always matches the
                // widgets, but it is handed back only when isModify is set.
                if (!checkRule()) return;
                Intent newIntent = new Intent();
                Bundle bundle = new Bundle();
                BandSteeringConfig cfg = null;
                // When unmodified, the result carries a null config under RESULT_CANCELED.
                if (isModify) cfg = config;
                bundle.putSerializable("config", cfg);
                newIntent.putExtras(bundle);
                this.setResult(isModify ? RESULT_OK : RESULT_CANCELED, newIntent);
                finish();
                break;
            case R.id.switch_enable:
                isModify = true;
                break;
            case R.id.layout_prefer:
                isModify = true;
                setImageView(SteeringType.prefer_5g);
                break;
            case R.id.layout_force:
                isModify = true;
                setImageView(SteeringType.force_5g);
                break;
            case R.id.layout_band_balance:
                isModify = true;
                setImageView(SteeringType.band_balance);
                break;
            default:
                break;
        }
    }
    /**
     * Empty override, so loading-state changes do nothing on this screen.
     */
    @Override
    public void updateProgress(LoadingFragment fragment, boolean isShow) {

    }

    /**
     * Called last in onCreate; its body is empty, so all view setup happens in onCreate and
     * setData.
     */
    private void initView(){

    }
}
