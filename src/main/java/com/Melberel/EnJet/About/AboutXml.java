/*
 * Shows either the FAQ or the EULA in a WebView, chosen by the int extra type. For the FAQ,
 * getHtmlFile reads an HTML template from assets and swaps each placeholder for a localized
 * string, and the page is loaded from that text. If the template cannot be read, the plain
 * faq.html asset is loaded instead. The EULA asset is loaded by URL, and each branch logs its own
 * analytics event.
 */
package com.Melberel.EnJet.About;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Melberel.EnJet.BaseActivity;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.fragment.LoadingFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.InputStream;

public class AboutXml extends BaseActivity implements View.OnClickListener {
    private RelativeLayout layout_back;	
	private WebView web;
    private TextView title;
    /**
     * Default asset folder; onCreate overwrites it with the full path of the page to load.
     */
    String resource_path = "file:///android_asset/raw/"; 
    
	private static AboutXml mThis = null;
	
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			View decorView = getWindow().getDecorView();
			int flags = decorView.getSystemUiVisibility();
			flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			getWindow().getDecorView().setSystemUiVisibility(flags);
		}
        
        setContentView(R.layout.activity_about_eula);
        
        mThis = this;  
        title = (TextView) findViewById(R.id.textview_title);
        web = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = web.getSettings();
        // JavaScript, DOM storage and database storage are enabled for the pages loaded below.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        
        layout_back = (RelativeLayout) findViewById(R.id.layout_back);
		layout_back.setOnClickListener(this);

        // The intent must carry extras. A missing type key reads as 0, so only 1 shows the FAQ and
        // every other value shows the EULA.
        int type = getIntent().getExtras().getInt("type");
        if(type ==1) {
            title.setText(getResources().getString(R.string.FAQ));
            resource_path ="file:///android_asset/raw/faq.html";

            FirebaseAnalytics mFirebaseAnalytics = null;
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.logEvent("MenuFAQ", null);

            String HtmlFileString = getHtmlFile();
            // A null result means the template failed to load, so the fixed FAQ page is shown
            // instead of the filled-in one.
            if(HtmlFileString != null) {
                web.loadData(HtmlFileString, "text/html", "UTF-8");
            }else {
                web.loadUrl(resource_path); }
        }else {
            resource_path ="file:///android_asset/raw/eula.html";
            FirebaseAnalytics mFirebaseAnalytics2 = null;
            mFirebaseAnalytics2 = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics2.logEvent("MenuEULA", null);

            web.loadUrl(resource_path);
        }
    }

    /**
     * Returns the FAQ template with its question and answer placeholders filled from string
     * resources, so the page follows the app's language. Returns null on any exception.
     */
    private String getHtmlFile() {
	    String string = null;
        try {
            InputStream input = getAssets().open("raw/faq_sample.html");

            int size = input.available();
            byte[] buffer = new byte[size];
            StringBuilder strBuilder = new StringBuilder();;
            while (input.read(buffer)!=-1) {
                strBuilder.append(new String(buffer));
            }
            input.close();

            string= strBuilder.toString();
            // String.replace matches literally, so the leading $ needs no escaping. A placeholder
            // absent from the template leaves the text unchanged.
            string= string.replace("$REPLACE_Q1", getString(R.string.FAQ_Q1));
            string= string.replace("$REPLACE_Q2", getString(R.string.FAQ_Q2));
            string= string.replace("$REPLACE_Q3", getString(R.string.FAQ_Q3));
            string= string.replace("$REPLACE_Q4", getString(R.string.FAQ_Q4));
            string= string.replace("$REPLACE_Q5", getString(R.string.FAQ_Q5));
            string= string.replace("$REPLACE_Q6", getString(R.string.FAQ_Q6));
            string= string.replace("$REPLACE_Q7", getString(R.string.FAQ_Q7));
            string= string.replace("$REPLACE_Q8", getString(R.string.FAQ_Q8));
            string= string.replace("$REPLACE_A1", getString(R.string.FAQ_A1));
            // Answers 2 and 4 are split into numbered parts, each with its own placeholder and
            // string resource.
            string= string.replace("$REPLACE_A2_1", getString(R.string.FAQ_A2_1));
            string= string.replace("$REPLACE_A2_2", getString(R.string.FAQ_A2_2));
            string= string.replace("$REPLACE_A2_3", getString(R.string.FAQ_A2_3));
            string= string.replace("$REPLACE_A3", getString(R.string.FAQ_A3));
            string= string.replace("$REPLACE_A4_1", getString(R.string.FAQ_A4_1));
            string= string.replace("$REPLACE_A4_2", getString(R.string.FAQ_A4_2));
            string= string.replace("$REPLACE_A5", getString(R.string.FAQ_A5));
            string= string.replace("$REPLACE_A6", getString(R.string.FAQ_A6));
            string= string.replace("$REPLACE_A7", getString(R.string.FAQ_A7));
            string= string.replace("$REPLACE_A8", getString(R.string.FAQ_A8));

        }catch (Exception e) {
            // Any read failure, including a missing asset, makes the caller fall back to loading
            // faq.html by URL.
            return null;
        }
        return string;
    }

    private String GotSystemLanguage(){
        // Copies the system locale onto this activity's resource configuration object and returns
        // its string form, such as en_US.
        Configuration config = getResources().getConfiguration();
        config.locale=Resources.getSystem().getConfiguration().locale;
        return config.locale+"";
    }

	/**
	 * There is no loading view here, so progress updates are ignored.
	 */
	@Override
	public void updateProgress(LoadingFragment fragment, boolean bShow) {
		
	}

}
