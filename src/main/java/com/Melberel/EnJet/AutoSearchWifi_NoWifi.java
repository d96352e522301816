/*
 * Shows a no-Wi-Fi screen and sends the user to the system Wi-Fi settings. The icon and message
 * come from an integer "status" extra. Tapping either the settings row or its button opens the
 * settings screen for a result. When that screen returns, whatever its result, this activity
 * starts the connection check screen and finishes itself, so the check runs again with whatever
 * Wi-Fi state the user left.
 */
package com.Melberel.EnJet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Melberel.EnJet.fragment.LoadingFragment;

public class AutoSearchWifi_NoWifi extends BaseActivity implements View.OnClickListener {

    private Button btn_wifi_setting;
    private RelativeLayout layout_wifi_setting;
    private static final int KEY_INTENT_WIFI_SETTING = 111;
    private ImageView imageview_wifi;
    private TextView textview_wifi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_search_wifi__no_wifi);

        // A missing extra gives -1, which matches no case in initView, so the icon and text keep
        // the values set in the layout.
        int status = getIntent().getIntExtra("status",-1);
        layout_wifi_setting = (RelativeLayout) this.findViewById(R.id.layout_wifi_setting);
        layout_wifi_setting.setOnClickListener(this);

        btn_wifi_setting = (Button) this.findViewById(R.id.btn_wifi_setting);
        btn_wifi_setting.setOnClickListener(this);

        textview_wifi = (TextView) this.findViewById(R.id.textview_wifi);
        imageview_wifi = (ImageView) this.findViewById(R.id.imageview_wifi);

        initView(status);

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void initView(int status)
    {
        // Cases 0 and 1 share the same icon and differ only in message; any other value leaves
        // both views untouched.
        switch (status)
        {
            case 0:
                imageview_wifi.setImageResource(R.drawable.tab_ssid);

                textview_wifi.setText(getResources().getString(R.string.wireless_connection_no_wifi_connection));
                break;
            case 1:
                imageview_wifi.setImageResource(R.drawable.tab_ssid);

                textview_wifi.setText(getResources().getString(R.string.wireless_connection_wifi_not_enable));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        switch (i){
            // The row and the button fall through to the same launch, so either tap opens the
            // Wi-Fi settings.
            case R.id.layout_wifi_setting:
            case R.id.btn_wifi_setting:
                startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), KEY_INTENT_WIFI_SETTING);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code is checked; the result code and data are ignored, so leaving
        // settings by any means, even back with no change, triggers the re-check.
        switch (requestCode) {
            case KEY_INTENT_WIFI_SETTING:
                Intent intent = new Intent(AutoSearchWifi_NoWifi.this, WirelessConnectionCheckActivity.class);
                startActivity(intent);
                finish();
                break;
        }
    }

    @Override
    public void updateProgress(LoadingFragment fragment, boolean Progress) {

    }
}
