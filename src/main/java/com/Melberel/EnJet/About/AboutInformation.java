/*
 * Shows the about screen. onCreate logs an analytics event, puts a fixed version label into the
 * version view and wires the back row, whose click goes back through the stored instance.
 */
package com.Melberel.EnJet.About;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Melberel.EnJet.BaseActivity;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.fragment.LoadingFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AboutInformation extends BaseActivity implements View.OnClickListener {
    private RelativeLayout layout_back;	
    private TextView information;
    private TextView version; 
	private String app_version;
	/**
	 * Set to the newest instance in onCreate and never cleared in this class; onClick calls
	 * onBackPressed through it.
	 */
	private static AboutInformation mThis = null;
	
	public void onResume() {
		super.onResume();
	}
    @Override
    public void onClick(View v) {
    	if (v.getId() == R.id.layout_back) {
            mThis.onBackPressed();
        }
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The light status-bar flag exists only from API 23. It is OR-ed into the current flags so
        // that flags already set are kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			View decorView = getWindow().getDecorView();
			int flags = decorView.getSystemUiVisibility();
			flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			getWindow().getDecorView().setSystemUiVisibility(flags);
		}

        FirebaseAnalytics mFirebaseAnalytics = null;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("MenuAboutEnWiFi", null);

        setContentView(R.layout.activity_about_information);
        
        mThis = this;        
        information = (TextView) findViewById(R.id.information);
        version = (TextView) findViewById(R.id.version);
        // A fixed literal, so the shown version changes only when this line is edited.
        app_version = "v1.18.2305090";
        version.setText(app_version);
        
        layout_back = (RelativeLayout) findViewById(R.id.layout_back);
		layout_back.setOnClickListener(this);
    }

	/**
	 * This screen has no loading view, so progress requests are ignored.
	 */
	@Override
	public void updateProgress(LoadingFragment fragment, boolean bShow) {
		
	}

}
