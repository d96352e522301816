/*
 * Shows the release note for one firmware version. onCreate reads the version, note text, model,
 * device name and date from the launching intent's extras. It sets the title through
 * DeviceDashboard_more_FirmwareUpgrade.getVersionString and the body through getReleaseNote. Both
 * the back icon and the back label finish the activity.
 */
package com.Melberel.EnJet.Dashboard.More;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.Melberel.EnJet.BaseActivity;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.fragment.LoadingFragment;
import com.Melberel.EnJet.utility.NVMUtils;

public class DeviceDashboard_more_FirmwareUpgradeInfo extends BaseActivity{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_dashboard_more_firmwareupgrade_info);

        /* 上方狀態列顏色改為白底黑字 */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)                                         // 6.0以上，深色改成白色
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Each extra falls back to an empty string when its key is missing or maps to null, so the
        // later string building never meets null.
        String version = bundle.getString("version","");
        String detail = bundle.getString("detail","");
        String product_model = bundle.getString("model","");
        String product_name = bundle.getString("device","");
        String timestamp = bundle.getString("date","");

        TextView  textview_title = (TextView) findViewById(R.id.textview_title);
        String versionStr = DeviceDashboard_more_FirmwareUpgrade.getVersionString(this, version);
        textview_title.setText(versionStr);

        TextView  textview_detail = (TextView) findViewById(R.id.textview_detail);
        textview_detail.setText(getReleaseNote(product_name,product_model,timestamp,detail));

        ImageButton btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {            // 物件註冊
            @Override
            public void onClick(View v) {
                DeviceDashboard_more_FirmwareUpgradeInfo.this.finish();
            }
        });
        // 左上角返回字也要能回到上一頁
        TextView textview = (TextView) findViewById(R.id.tv_back);
        textview.setOnClickListener(new View.OnClickListener() {            // 物件註冊
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Resolves the raw device name into a display name through NVMUtils, then builds a header and
     * the note lines. For product "X", timestamp "T" and a note holding a\r\nb as literal
     * characters, the result is "====================\nX\nT\n====================\nRelease
     * Note:\na\nb".
     */
    private String getReleaseNote(String product, String product_model, String timestamp, String note){
        product = NVMUtils.resolveProductName(product, this);
        // the note holds literal "\r\n" sequences as line separators
        String newline = "\\\\r\\\\n";
        // A limit of -1 keeps trailing empty strings, so a note that ends with the separator gets
        // a final blank line. An empty note gives one empty element and so one blank line after
        // "Release Note:".
        String[] notes = note.split(newline, -1);
        String text = "====================\n" + product + "\n" + timestamp + "\n";
        text = text + "====================\n";
        text += "Release Note:";
        for(String s : notes){
            text = text + "\n" + s;
        }
        return text;
    }

    /**
     * The screen has no loading fragment, so progress updates are ignored.
     */
    @Override
    public void updateProgress(LoadingFragment fragment, boolean bIsProgressing) {

    }
}
