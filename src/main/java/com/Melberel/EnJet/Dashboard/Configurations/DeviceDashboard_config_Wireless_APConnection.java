/*
 * Lists the access points reported by a device site survey and hands a chosen or manually entered
 * network to the manual-connect screen, then passes that screen's answer back to the caller.
 * onCreate reads earlier settings from the intent extras and posts the first survey.
 * doSiteSurveyfunc starts or stops the survey, with isDoing as the guard, while validateProcess
 * polls every 1.5 s and gives up once the connector reports 15 tries. Results are filtered into
 * devicelist, the same list the WiFiScanAdapter shows. Tapping a row or "Manually" launches the
 * manual screen under REQUEST_CONFIG_MANUAL and stops the survey; onActivityResult restarts it
 * and, on RESULT_OK, forwards the values through goBack.
 */
package com.Melberel.EnJet.Dashboard.Configurations;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.Adapter.WiFiScanAdapter;
import com.Melberel.EnJet.BaseActivity;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.fragment.LoadingFragment;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.HttpConnectorBase;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import connect.HttpConnector;
import connect.gson.WifiScanInfo;
import connect.gson.metadata.GsonRules;

import java.util.ArrayList;
import java.util.Map;

public class DeviceDashboard_config_Wireless_APConnection extends BaseActivity  implements
        View.OnClickListener {

    private final static String TAG = "Config-APConnect";

    /**
     * Request code that onActivityResult matches to handle the manual screen's answer.
     */
    private final static int REQUEST_CONFIG_MANUAL   = 100;

    private LinearLayout layout_no_device;
    private RelativeLayout rl_loading;
    private RecyclerView recyclerView;

    private WiFiScanAdapter mAdapter;

    /**
     * Values received from the caller; "Manually" forwards them unchanged and goBack always
     * returns ssidid.
     */
    private String ssidid = null;
    private String ssid_name = null;
    private String passphrase = null;
    private String auth_type = null;
    private Boolean encrypt = false;

    /**
     * Set by a row tap; showPassphraseDialog reads its ssid_name, so a row must have been tapped
     * first.
     */
    private WifiScanInfo targetScanInfo = null;

    /**
     * Null means entries of every radio type are listed; otherwise only the map key equal to it is
     * used.
     */
    private GsonRules.WifiRadioType radioType = null;  //when constructed, keep this information
    /**
     * The very instance given to mAdapter, so it is cleared and refilled in place before each
     * setdata call.
     */
    private ArrayList<WifiScanInfo> devicelist = new ArrayList<>();

    /**
     * True while a survey is outstanding; doSiteSurveyfunc ignores a request for the state it is
     * already in.
     */
    private boolean isDoing = false;

    /**
     * Serves both as the callback handler for doSiteSurvey and as the poll timer, so
     * removeCallbacksAndMessages(null) also drops any pending validateProcess run.
     */
    private Handler handler = new Handler();

    private AlertDialog mAlertDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //------------------------------------------------------------------
        // Layout
        //------------------------------------------------------------------
        setContentView(R.layout.fragment_device_connection_groupset_apconnection);

        // The light status bar flag and getColor need API 23, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int flags = getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
            getWindow().setStatusBarColor(getColor(R.color.btn_color_default_grey_stroke));
        }

        //------------------------------------------------------------------
        // Menu
        //------------------------------------------------------------------
        TextView tv = (TextView)findViewById(R.id.tv_groupset);
        tv.setVisibility(View.GONE);

        tv = (TextView)findViewById(R.id.textview_name);
        tv.setText(getString(R.string.Back));

        tv          = (TextView)findViewById(R.id.textview_manually);
        tv.setText(Html.fromHtml("<u>"+getString(R.string.Manually)+"</u>"));
        tv.setOnClickListener(this);

        //------------------------------------------------------------------
        // Scan
        //------------------------------------------------------------------
        rl_loading = (RelativeLayout)findViewById(R.id.layout_loading);
        layout_no_device = (LinearLayout)findViewById(R.id.layout_no_device);

        RelativeLayout layoutBack = (RelativeLayout)findViewById(R.id.layout_back);
        layoutBack.setOnClickListener(this);

        tv      = (TextView)findViewById(R.id.textview_refresh);
        tv.setOnClickListener(this);

        recyclerView = (RecyclerView)this.findViewById(R.id.recyclerview);
        mAdapter   = new WiFiScanAdapter(this, devicelist,true);

        // The scan's encryption tag is parsed to ScanSecurity2 and normalised; any result other
        // than OPEN counts as encrypted. The passphrase is left null and the auth type is fixed to
        // the AES tag for the manual screen to complete.
        mAdapter.setOnItemClickListener(new WiFiScanAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                targetScanInfo = devicelist.get(position);

                GsonRules.ScanSecurity2 security = (GsonRules.ScanSecurity2) AttributeValidator.RestEnum.fromTag(GsonRules.ScanSecurity2.class,targetScanInfo.encryption);
                GsonRules.AuthType2 auth = GsonRules.AuthType2.AES;
                goNext(targetScanInfo.ssid_name,NVMUtils.convertSupportSecurity(security)!=GsonRules.ScanSecurity2.OPEN,null,auth.getTag());
            }
        });


        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);
        DividerItemDecoration decoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(decoration);
        recyclerView.setNestedScrollingEnabled(false);

        // Without extras the fields stay null/false and every radio type is shown.
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null) {
            ssidid      = bundle.getString("ssid", null); //SSID ID
            ssid_name   = bundle.getString("ssid_name", null);
            passphrase  = bundle.getString("passphrase", null);
            encrypt     = bundle.getBoolean("encryption", false);
            auth_type   = bundle.getString("auth_type", null);

            // A radio type tag from the caller restricts the list to that band's results.
            String para = bundle.getString("radioType", null);
            if(para!=null){
                radioType = (GsonRules.WifiRadioType) AttributeValidator.RestEnum.fromTag(GsonRules.WifiRadioType.class,para);
            }
        }

        // Posted so the first survey starts only after onCreate has returned and the views are set
        // up.
        handler.post(()->{doSiteSurveyfunc(true);});
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        switch (id) {
            case R.id.layout_back: {

                // A null name makes goBack answer RESULT_CANCELED.
                goBack(null,null,false,null);
            }
            break;
            case R.id.textview_refresh: {

                // Has no effect while a survey is already running, because switchOn equals
                // isDoing.
                doSiteSurveyfunc(true);
            }
            break;

            case R.id.textview_manually:{

                goNext(ssid_name,encrypt,passphrase,auth_type);
            }
            break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the survey only when the activity is really ending, for example after goBack, and
        // not when it is merely hidden.
        if(isFinishing()) doSiteSurveyfunc(false);
    }

    /**
     * Example: tapping refresh while isDoing is true returns at once; after a result or an error,
     * isDoing is false again, so the next call starts a new survey.
     */
    private void doSiteSurveyfunc(boolean switchOn){
        if(switchOn==isDoing) return;
        isDoing = switchOn;

        if(isDoing){
            // Cleared before the request because updateSiteSurveyList only appends results.
            devicelist.clear();
            mAdapter.setdata(devicelist);

            HttpConnector api = HttpConnector.getInstance();
            // doSiteSurvey reports whether the request started. Both callbacks reset isDoing and
            // empty the handler queue, which cancels the pending poll before the list and spinner
            // are updated.
            boolean enable = api.doSiteSurvey(handler,new HttpConnectorBase.HttpResultHandler<Map<GsonRules.WifiRadioType, WifiScanInfo[]>>(){
                @Override
                public void onResult(Map<GsonRules.WifiRadioType, WifiScanInfo[]> data) {
                    isDoing = false;
                    handler.removeCallbacksAndMessages(null);
                    updateSiteSurveyList(data);
                    showLoading(false);
                }

                @Override
                public void onError(Exception error) {
                    isDoing = false;
                    handler.removeCallbacksAndMessages(null);
                    updateSiteSurveyList(null);
                    showLoading(false);
                }
            });

            // The request did not start, so no spinner or poll is set up and isDoing is reset for
            // a later retry.
            if(!enable) {
                isDoing = false;
                showLoading(false);
            }else{
                showLoading(true);

                // The first timeout check runs 1.5 s after the start.
                handler.postDelayed(()->{validateProcess(api);},1500);
            }

        }else{
            // Stop path: cancels the request, pending polls and the list, then hides the spinner.
            HttpConnector.getInstance().cancelSiteSurvey();
            handler.removeCallbacksAndMessages(null);
            updateSiteSurveyList(null);
            showLoading(false);
        }
    }

    /**
     * Example: 3 tries schedules another check 1.5 s later; 15 or more cancels the survey, empties
     * the list and shows a toast. A negative count ends polling without touching the UI.
     */
    private void validateProcess(HttpConnector api){
        if(api==null)
            return;

        int tries = api.getSiteSurveyTries();
        boolean timeout = (tries >= 15 ) ? true : false;
        if (timeout) {

            api.cancelSiteSurvey();
            isDoing = false;
            updateSiteSurveyList(null);
            showLoading(false);
            Toast.makeText(this,"Fail to get site survey result!",Toast.LENGTH_SHORT).show();

        }else if(tries >=0) {
            //check if the HttpConnector is still in doSiteSurvey
            handler.postDelayed(()-> validateProcess(api),1500);
        }
    }

    /**
     * A non-null map is appended to devicelist; null empties it. Example: with radioType null and
     * two types of three entries each that all pass the filter, six rows result. Returns the row
     * count.
     */
    private int updateSiteSurveyList(Map<GsonRules.WifiRadioType, WifiScanInfo[]> obj){

        if(obj!=null) {
            for (GsonRules.WifiRadioType type : obj.keySet()) {
                if (radioType == null || type == radioType) {
                    WifiScanInfo[] cur = obj.get(type);

                    for (WifiScanInfo one : cur) {
                        // Only entries accepted by this encryption check are kept; the others are
                        // never shown.
                        if (NVMUtils.checkScanResultEncryption(false, false, one.encryption))
                            devicelist.add(one);
                    }
                }
            }
        }else devicelist.clear();

        boolean bEmpty = devicelist.isEmpty() ? true : false;

        mAdapter.setdata(devicelist);
        return devicelist.size();
    }

    /**
     * A non-null name yields RESULT_OK with extras, and a null passphrase is left out rather than
     * stored; a null name yields RESULT_CANCELED. The activity finishes in both cases.
     */
    private void goBack(String ssid_name,String passphrase,boolean encrypt,String auth_type){

        if(ssid_name!=null) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("ssid_name", ssid_name);

            if(passphrase!=null) bundle.putString("passphrase", passphrase);

            bundle.putString("ssid", ssidid);
            bundle.putBoolean("encryption",encrypt);
            bundle.putString("auth_type",auth_type);

            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
        }else setResult(RESULT_CANCELED);

        finish();
    }

    /**
     * Always forwards the caller's ssidid, then stops the survey so it does not run behind the
     * manual screen.
     */
    private void goNext(String ssid_name,boolean encrytpted,String passphrase,String auth_type){

        Intent intent = new Intent(this, DeviceDashboard_config_Wireless_APManualConnect.class);
        Bundle bundle = new Bundle();
        bundle.putString("ssid",ssidid);
        bundle.putString("ssid_name",ssid_name);
        if(passphrase!=null) bundle.putString("passphrase",passphrase);
        bundle.putBoolean("encryption",encrytpted);
        bundle.putString("auth_type",auth_type);

        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CONFIG_MANUAL);

        doSiteSurveyfunc(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case REQUEST_CONFIG_MANUAL: {

                // Restarted whatever the result; on RESULT_OK, goBack then finishes the activity
                // and onStop stops the survey again.
                doSiteSurveyfunc(true);

                if (RESULT_OK == resultCode) {

                    // On RESULT_OK the manual screen always packs these extras, so intent and
                    // bundle are non-null here.
                    Bundle bundle = intent.getExtras();
                    String ssid_name = bundle.getString("ssid_name", null);
                    String passphrase = bundle.getString("passphrase", null);
                    Boolean encrypt = bundle.getBoolean("encryption",false);
                    String auth_type  = bundle.getString("auth_type",null);

                    goBack(ssid_name,passphrase,encrypt,auth_type);
                }
            }
            break;
        }
    }

    private void showLoading(boolean show) {
        rl_loading.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Any earlier dialog is dismissed first. The buttons are built with null listeners and their
     * real handlers are set in onShow, once getButton returns them; this replaces the default
     * handler, so each handler dismisses the dialog itself.
     */
    private void showPassphraseDialog() {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }

        LayoutInflater factory = LayoutInflater.from(this);
        final View item = factory.inflate(R.layout.ssid_login_alert_dialog, null);

        mAlertDialog = new AlertDialog.Builder(this)
                .setView(item)
                .setCancelable(false)
                .setPositiveButton(R.string.Save, null)
                .setNegativeButton(R.string.Cancel, null)
                .create();

        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button positive = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setTextColor(getResources().getColor(R.color.colorPrimaryCyan));
                positive.setAllCaps(false);

                Button negative = mAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negative.setTextColor(getResources().getColor(R.color.colorPrimaryCyan));
                negative.setAllCaps(false);

                final EditText et_password = (EditText) item.findViewById(R.id.edit_password);
                final TextView textview_account = (TextView) item.findViewById(R.id.textview_account);
                textview_account.setText(targetScanInfo.ssid_name);

                Button positiveButton = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button negativeButton = mAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                NVMUtils.showKeyboard(DeviceDashboard_config_Wireless_APConnection.this, et_password);

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Save writes the entered name and passphrase into the activity fields and
                        // discards the dialog reference.
                        ssid_name = textview_account.getText().toString();
                        passphrase = et_password.getText().toString();
                        NVMUtils.hideKeyboard(DeviceDashboard_config_Wireless_APConnection.this);

                        mAlertDialog.dismiss();
                        mAlertDialog = null;
                    }
                });

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mAlertDialog.dismiss();
                        mAlertDialog = null;
                    }
                });
            }
        });

        mAlertDialog.show();
    }

    @Override
    public void updateProgress(LoadingFragment loadingFragment, boolean b) {

    }
}
