/*
 * Shows the name of the Wi-Fi network the phone is connected to and offers three actions: cancel
 * (a back press), opening the hosting activity's Wi-Fi guide page, and scan, which hands the
 * activity a new Repeater_Selection with no preset radio or encryption. The network name is read
 * in a runnable posted to the name view, so it runs on the main thread after the view has been
 * built.
 */
package com.Melberel.EnJet.RepeaterSetting;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.R;

public class Repeater_Detection extends Fragment implements View.OnClickListener {
    private static final boolean DEBUG = false;
    private static final String TAG = "Repeater-Detect";

    public static Repeater_Detection newInstance() {

        return new Repeater_Detection();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // 初始化頁面
        View view = inflater.inflate(R.layout.fragment_repeater_detection, container, false);
        TextView textview_device_name = (TextView) view.findViewById(R.id.textview_device_name);

        // 取消按鈕
        TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(this);

        // Wi-Fi 設定
        LinearLayout layout_wifi_setting = (LinearLayout) view.findViewById(R.id.layout_wifi_setting);
        layout_wifi_setting.setOnClickListener(this);

        // 搜尋按鈕
        Button btn_scan = (Button) view.findViewById(R.id.btn_scan);
        btn_scan.setOnClickListener(this);

        // Get wifi info
        textview_device_name.post(() -> {

            // WifiInfo
            WifiManager wifi = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean wifiConnected = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
            String ssid = null;

            // Without a Wi-Fi connection, ssid stays null and the view keeps the text the layout
            // gave it.
            if (wifiConnected && wifi.getConnectionInfo() != null) {

                ssid = wifi.getConnectionInfo().getSSID();
            }

            if (ssid != null) {

                // WifiInfo reports a UTF-8 network name wrapped in double quotes. Each quote is
                // stripped on its own, so "\"Home\"" becomes "Home", and an unquoted name passes
                // through unchanged.
                if (ssid.startsWith("\"")) {

                    ssid = ssid.substring(1);
                }

                if (ssid.endsWith("\"")) {


                    ssid = ssid.substring(0, ssid.length() - 1);
                }

                // A name that is empty after stripping, such as "\"\"", also leaves the layout
                // text in place.
                if (!ssid.isEmpty()) {

                    textview_device_name.setText(ssid);
                }
            }
        });
        return view;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.tv_cancel:

                this.goBack();
                break;
            case R.id.layout_wifi_setting:

                DeviceConnectionRepeaterActivity.gotoGuidePage();
                break;
            case R.id.btn_scan:

                this.goNext();
                break;
        }
    }

    /**
     * Go back
     */
    private void goBack() {

        getActivity().onBackPressed();
    }

    /**
     * Go to next steps
     */
    private void goNext() {

        // Both nulls mean no radio type or encryption is preselected, unlike the reconfiguration
        // path in Repeater_Homepage, which passes the stored values.
        Repeater_Selection fragment = Repeater_Selection.newInstance(null, null);
        DeviceConnectionRepeaterActivity.gotoNextFragment(fragment);
    }
}
