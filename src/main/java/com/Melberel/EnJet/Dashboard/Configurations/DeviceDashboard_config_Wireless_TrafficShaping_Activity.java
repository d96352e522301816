/*
 * Shows an upload and download traffic shaping configuration from the launching intent, lets the
 * user edit it, and returns it as the activity result. Two extras are read. "config" becomes the
 * working copy shown in the widgets, while "ori_config" supplies the values restored whenever the
 * user turns the switch off. Only user gestures set isModify. On back, checkRule copies the
 * widgets into the working copy, which is returned with RESULT_OK when modified, and otherwise a
 * null config goes back with RESULT_CANCELED.
 */
package com.Melberel.EnJet.Dashboard.Configurations;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.Melberel.EnJet.BaseActivity;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.fragment.LoadingFragment;

import connect.gson.TrafficShaping;

public class DeviceDashboard_config_Wireless_TrafficShaping_Activity extends BaseActivity implements View.OnClickListener {
    private LinearLayout layout_back;
    /**
     * Set only by user gestures, never by setData or by the reset on switch-off; it decides
     * whether the back press returns the config.
     */
    private boolean isModify;
    private TrafficShaping config = null;
    private Switch switch_enable;
    private SeekBar seekbar_upload, seekbar_download;
    private TextView textview_upload, textview_download,textview_name;
    private CheckBox checkbox_download,checkbox_upload;
    /**
     * Snapshot of the ori_config per-client flags and limits, used only to reset config and the
     * widgets when the switch is turned off.
     */
    private boolean upload_peruser, download_peruser;
    private Integer upload, dowload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_dashboard_config_wireless_traffic_shaping);
        // Dark status bar icons
        if (Build.VERSION.SDK_INT >= 23) {
            int visibility = this.getWindow().getDecorView().getSystemUiVisibility();
            visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(visibility);
        }
        Bundle bundle = this.getIntent().getExtras();
        // getExtras() must be non-null, since "config" is read from it without a check.
        config = new TrafficShaping((TrafficShaping) bundle.getSerializable("config"));
        // ori_config is used as read from the extras; only its four fields are kept, and it must
        // be present.
        TrafficShaping tempConfig = (TrafficShaping) bundle.getSerializable("ori_config");
        dowload = tempConfig.download_limit;
        upload = tempConfig.upload_limit;
        upload_peruser = tempConfig.perclient_upload_limit;
        download_peruser = tempConfig.perclient_download_limit;

        String deviceName = bundle.getString("device_name","");
        layout_back = (LinearLayout) findViewById(R.id.layout_back);
        layout_back.setOnClickListener(this);
        switch_enable = (Switch) findViewById(R.id.switch_enable);
        // The click listener marks the screen modified and handles the reset, while the
        // checked-change listener, which also fires on a programmatic setChecked, only enables or
        // disables the controls.
        switch_enable.setOnClickListener(this);
        switch_enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btton, boolean isChecked) {
                setStatus(isChecked);
            }
        });

        textview_upload = (TextView) findViewById(R.id.textview_upload);
        textview_download = (TextView) findViewById(R.id.textview_download);
        textview_name = (TextView) findViewById(R.id.textview_name);
        textview_name.setText(deviceName);

        seekbar_download = (SeekBar) findViewById(R.id.seekbar_download);
        seekbar_download.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progresValue = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is the limit itself with no offset, within 0..900.
                progresValue = progress;
                textview_download.setText("" + progresValue);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only a finished drag counts as an edit; setProgress calls reach
                // onProgressChanged but not this callback.
                isModify = true;
            }
        });
        // A stored limit above 900 is clamped by setProgress, and checkRule then saves 900.
        seekbar_download.setMax(900);

        seekbar_upload = (SeekBar) findViewById(R.id.seekbar_upload);
        seekbar_upload.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progresValue = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progresValue = progress;
                textview_upload.setText("" + progresValue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isModify = true;
            }
        });

        seekbar_upload.setMax(900);

        checkbox_download = (CheckBox) findViewById(R.id.checkbox_download);
        // The checkboxes use click listeners only, so setChecked from setData or from the reset
        // does not mark the screen modified.
        checkbox_download.setOnClickListener(this);
        checkbox_upload = (CheckBox) findViewById(R.id.checkbox_upload);
        checkbox_upload.setOnClickListener(this);

        isModify = false;
        // setData runs after every widget is bound and after isModify is cleared.
        setData();
    }


    /**
     * Copies all five widget values into config and always returns true, so the back press never
     * stops at this check.
     */
    private boolean checkRule() {
        config.enable = switch_enable.isChecked();
        config.upload_limit = seekbar_upload.getProgress();
        config.download_limit = seekbar_download.getProgress();
        config.perclient_download_limit = checkbox_download.isChecked();
        config.perclient_upload_limit = checkbox_upload.isChecked();
        return true;
    }


    private void setData(){
        // setStatus runs first because the setChecked call below triggers the checked listener
        // only when the state changes.
        setStatus(config.enable);
        switch_enable.setChecked(config.enable);
        seekbar_download.setProgress(config.download_limit);
        seekbar_upload.setProgress(config.upload_limit);
        // The texts are set directly because setProgress does not call onProgressChanged for an
        // unchanged progress.
        textview_upload.setText("" + config.upload_limit);
        textview_download.setText("" + config.download_limit);
        checkbox_download.setChecked(config.perclient_download_limit);
        checkbox_upload.setChecked(config.perclient_upload_limit);
    }

    /**
     * Enables or disables the checkboxes and seek bars together; the switch stays usable.
     */
    private void setStatus(boolean enable){
        checkbox_download.setEnabled(enable);
        checkbox_upload.setEnabled(enable);
        seekbar_download.setEnabled(enable);
        seekbar_upload.setEnabled(enable);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_back:
                if (!checkRule()) return;
                Intent newIntent = new Intent();
                Bundle bundle = new Bundle();
                TrafficShaping cfg = null;
                // An unmodified screen returns a null config under RESULT_CANCELED.
                if (isModify)
                    cfg = config;
                bundle.putSerializable("config", cfg);
                newIntent.putExtras(bundle);
                this.setResult(isModify ? RESULT_OK : RESULT_CANCELED, newIntent);
                this.finish();
                break;
            case R.id.switch_enable:
                isModify = true;
                // Restore the original values when shaping is turned off
                if(!switch_enable.isChecked()){
                    // Resets both config and the widgets to the snapshot; for example, a download
                    // dragged to 300 goes back to the ori_config value, and checkRule writes that
                    // same value again on back.
                    config.download_limit = dowload;
                    config.upload_limit = upload;
                    config.perclient_upload_limit = upload_peruser;
                    config.perclient_download_limit = download_peruser;
                    seekbar_download.setProgress(dowload);
                    seekbar_upload.setProgress(upload);
                    textview_upload.setText("" + upload);
                    textview_download.setText("" + dowload);
                    checkbox_download.setChecked(download_peruser);
                    checkbox_upload.setChecked(upload_peruser);
                }
                break;
            case R.id.checkbox_download:
            case R.id.checkbox_upload:
                // Either checkbox click counts as an edit; the checked state itself is read only
                // in checkRule.
                isModify = true;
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
}
