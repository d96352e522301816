package com.Melberel.EnJet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Melberel.EnJet.fragment.LoadingFragment;

/**
 * Guide shown while no device network is joined: it asks the user to connect the phone to the
 * device's Wi-Fi ("isErp" for a repeater's ERPMGMT network) in the system settings, then runs the
 * connection check again.
 */
public class AutoSearchWifi_Searching extends BaseActivity implements View.OnClickListener {

    private static final int KEY_INTENT_WIFI_SETTING = 111;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_search_wifi__searching);

        boolean isErp = getIntent().getBooleanExtra("isErp", false);

        RelativeLayout layout_wifi_setting = (RelativeLayout) this.findViewById(R.id.layout_wifi_setting);
        layout_wifi_setting.setOnClickListener(this);

        Button btn_wifi_setting = (Button) this.findViewById(R.id.btn_wifi_setting);
        btn_wifi_setting.setOnClickListener(this);

        TextView textview_wifi = (TextView) this.findViewById(R.id.textview_wifi);
        if (isErp)
            textview_wifi.setText(R.string.wireless_connection_searching_erp);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_wifi_setting:
            case R.id.btn_wifi_setting:
                startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), KEY_INTENT_WIFI_SETTING);
                break;
            default:
                break;
        }
    }

    /**
     * Any return from the Wi-Fi settings re-runs the connection check, and this guide finishes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == KEY_INTENT_WIFI_SETTING) {
            startActivity(new Intent(this, WirelessConnectionCheckActivity.class));
            finish();
        }
    }

    @Override
    public void updateProgress(LoadingFragment fragment, boolean Progress) {

    }
}
