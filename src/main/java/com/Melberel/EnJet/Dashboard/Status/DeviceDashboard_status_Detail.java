/*
 * Shows one device's system status (LAN speed, CPU load, memory, uptime, date and firmware) from
 * the SysInfo that HttpConnector already holds, with "--" for any value that is missing. onCreate
 * fills the screen once and asks DeviceDashboardActivity to refresh; if that call returns true,
 * the progress layout stays visible over the cached values. Later results come in through the
 * static refreshData, which reaches the live screen through mThis and redraws it with the progress
 * layout hidden. onStop clears mThis and aborts the refresh, but only when this instance is
 * finishing.
 */
package com.Melberel.EnJet.Dashboard.Status;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Melberel.EnJet.BaseActivity;
import com.Melberel.EnJet.Dashboard.DeviceDashboardActivity;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.fragment.LoadingFragment;
import com.Melberel.EnJet.storage.DeviceDetailInfo;
import com.Melberel.EnJet.utility.NVMUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import connect.HttpConnector;
import connect.gson.SysInfo;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DeviceDashboard_status_Detail extends BaseActivity {
    private RelativeLayout layout_process;
    private TextView textview_device_name, textview_LanSpeed, textview_cpu,
            textview_memory, textview_uptime, textview_date,textview_firmware;
    private LinearLayout layout_back;

    /**
     * Static handle that lets refreshData reach the screen being shown. It is set in onCreate and
     * cleared in onStop only when this screen finishes.
     */
    private static DeviceDashboard_status_Detail mThis = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_dashboard_status_detail);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        FirebaseAnalytics.getInstance(this).logEvent("StatusDetails", null);

        Bundle extras = getIntent().getExtras();
        String deviceName = extras.getString("device_name", null);
        textview_device_name = findViewById(R.id.textview_device_name);
        textview_device_name.setText((deviceName == null) ? "--" : deviceName);
        textview_LanSpeed = findViewById(R.id.textview_LanSpeed);
        textview_cpu = findViewById(R.id.textview_cpu);
        textview_memory = findViewById(R.id.textview_memory);
        textview_uptime = findViewById(R.id.textview_uptime);
        textview_date = findViewById(R.id.textview_date);
        textview_firmware = findViewById(R.id.textview_firmware);
        layout_process = (RelativeLayout) findViewById(R.id.layout_progress);
        layout_back = (LinearLayout) findViewById(R.id.layout_back);
        layout_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Set before the refresh is requested, so refreshData can find this screen once new data
        // comes back.
        mThis = this;
        SysInfo my_SysInfo = HttpConnector.getInstance().getSysInfo();
        // The returned flag decides whether setData shows the progress layout over the cached
        // values.
        boolean refresh = DeviceDashboardActivity.refreshSysInfo();

        // With no cached SysInfo, setData is not called, so the text views and the progress layout
        // keep the state given by the layout file.
        if (my_SysInfo != null) {
            String cpu = my_SysInfo.cpu_loading;
            String memory = my_SysInfo.mem_usage;
            // Turned into text here; setData parses it back to an int for unit formatting.
            String lan_speed = my_SysInfo.lan_speed + "";
            String uptime = NVMUtils.transferUptimeFormat(my_SysInfo.uptime, this);
            String date = my_SysInfo.date.trim();
            String firmware = my_SysInfo.firmware_version;
            setData(new DeviceDetailInfo(cpu, memory, lan_speed, uptime, date, firmware), refresh);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (isFinishing()) {
            // A newer instance may already have replaced mThis; only the instance that still owns
            // it clears it and aborts the refresh.
            if (mThis == this) {
                mThis = null;
                DeviceDashboardActivity.abortSysInfoRefresh();
            }
        }
    }

    /**
     * Entry point for fresh SysInfo. It is ignored when no screen is shown or the screen is
     * finishing. Otherwise it builds the same DeviceDetailInfo as onCreate and always hides the
     * progress layout.
     */
    public static void refreshData(SysInfo sysInfo) {
        if (mThis != null && !mThis.isFinishing()) {
            DeviceDetailInfo myInfo = new DeviceDetailInfo(sysInfo.cpu_loading, sysInfo.mem_usage, sysInfo.lan_speed + "",
                    NVMUtils.transferUptimeFormat(sysInfo.uptime, mThis), sysInfo.date.trim(), sysInfo.firmware_version);
            mThis.setData(myInfo, false);
        }
    }

    private void setData(DeviceDetailInfo DeviceDetailInfo, boolean refresh) {
        layout_process.setVisibility(refresh ? View.VISIBLE : View.GONE);
        int int_LanSpeed = 0;
        String lanSpeed = null;
        String cpu = null;
        String memory = null;
        String uptime = null;
        String date = null;
        String firmware = null;
        if (DeviceDetailInfo != null) {
            lanSpeed = DeviceDetailInfo.lan_speed;
            cpu = DeviceDetailInfo.cpu;
            memory = DeviceDetailInfo.memory;
            uptime = DeviceDetailInfo.uptime;
            // Line separators are removed before parsing. convertStrDate receives two patterns,
            // one with a time-zone field and one without.
            if (DeviceDetailInfo.date != null)
                date = NVMUtils.convertStrDate(getBaseContext(), DeviceDetailInfo.date.replace(System.lineSeparator(), ""),
                        "EEE MMM d HH:mm:ss z yyyy",
                        "EEE MMM d HH:mm:ss yyyy");
            firmware = NVMUtils.convertFWString(DeviceDetailInfo.firmware);
            // A lan_speed that is not numeric leaves int_LanSpeed at 0, so the view shows 0 with
            // the Mbps unit; "--" appears only when the value is null.
            try {
                int_LanSpeed = Integer.parseInt(lanSpeed);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        textview_LanSpeed.setText((lanSpeed == null) ? "--" : converLanSpeed(int_LanSpeed));
        textview_cpu.setText((cpu == null) ? "--" : cpu);
        textview_memory.setText((memory == null) ? "--" : memory);
        textview_uptime.setText((uptime == null) ? "--" : uptime);
        textview_date.setText((date == null) ? "--" : date);
        textview_firmware.setText((firmware == null) ? "--" : firmware);
    }

    /**
     * Speeds of 1000 or more are divided by 1000, rounded half-up to two decimals and stripped of
     * trailing zeros: 1234 gives "1.23", 2500 gives "2.5" and 1000 gives "1", all with the Gbps
     * unit. Speeds below 1000, such as 999, stay "999" with the Mbps unit. toPlainString keeps
     * 10000 as "10" instead of "1E+1".
     */
    private String converLanSpeed(int speed) {
        boolean isGbps = speed >= 1000;
        String unit = getString(isGbps ? R.string.unit_gpbs : R.string.unit_mpbs);
        String data = isGbps ? new BigDecimal(speed / 1000.0).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() : speed + "";
        return data + unit;
    }

    @Override
    public void updateProgress(LoadingFragment aProgress, boolean onBackPressed) {

    }
}
