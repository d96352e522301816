/*
 * Runs a Wi-Fi site survey on the connected device through HttpConnector and lists the scanned
 * networks behind a text filter. onCreate logs an analytics event, wires the views and posts a
 * first scan. doSiteSurveyfunc(true) clears the list, starts the survey and polls validateProcess
 * every 1500 ms, while the result handler appends every radio's entries and ends the busy state.
 * isDoing is set only by showProgress and gates doSiteSurveyfunc, so a start while busy or a stop
 * while idle does nothing. The search view passes lowercase text to the adapter's filter.
 */
package com.Melberel.EnJet.Dashboard.Tools;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.Adapter.SiteSurveyAdapter;
import com.Melberel.EnJet.BaseActivity;
import com.Melberel.EnJet.Dashboard.DeviceDashboardActivity;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.fragment.LoadingFragment;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorsara.util.connect2.HttpConnectorBase;

import connect.HttpConnector;
import connect.gson.WifiScanInfo;
import connect.gson.metadata.GsonRules;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DeviceDashboard_tools_Site_Survey extends BaseActivity implements View.OnClickListener, androidx.appcompat.widget.SearchView.OnQueryTextListener{
    private final static boolean DEBUG = false;

    private SiteSurveyAdapter mAdapter;
    private RecyclerView recyclerview;
    /**
     * Scan rows shared with mAdapter; cleared only when a new scan starts, and appended to by
     * updateSiteSurveyList.
     */
    private ArrayList<WifiScanInfo> devicelist = new ArrayList<>();
    private ImageButton btn_back;
    private ImageButton btn_search;
    private TextView tv_back;
    private TextView tv_name;
    private TextView tv_redo;
    private TextView tv_nodata;
    private Button btn_discovery;
    private RelativeLayout layout_all;
    private RelativeLayout layout_loading;

    private SearchView searchview;

    /**
     * Tied to the looper of the thread that constructs the activity, and passed to doSiteSurvey
     * together with the result handler.
     */
    private Handler handler = new Handler();
    /**
     * Busy flag, written only in showProgress.
     */
    private boolean isDoing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_dashboard_tools_sitesurvey);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int systemUiVisibility = getWindow().getDecorView().getSystemUiVisibility(); //获取当前的SystemUiVisibility
            systemUiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; //字体颜色变深
            getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility); //设置SystemUiVisibility
        }
        FirebaseAnalytics.getInstance(this).logEvent("ToolsSiteSurvey", null);
        layout_all = findViewById(R.id.layout_all);
        layout_loading = findViewById(R.id.layout_loading);

        recyclerview = findViewById(R.id.recyclerview);
        tv_name = findViewById(R.id.tv_name);
        tv_name.setText(DeviceDashboardActivity.getDeviceName());
        tv_redo = findViewById(R.id.tv_redo);
        tv_redo.setOnClickListener(this);
        btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btn_search = findViewById(R.id.ib_search);
        btn_search.setOnClickListener(this);
        tv_nodata = findViewById(R.id.no_data);
        tv_back = findViewById(R.id.tv_back);
        tv_back.setOnClickListener(this);
        btn_discovery = findViewById(R.id.btn_discovery);
        btn_discovery.setOnClickListener(this);
        searchview = findViewById(R.id.search);
        searchview.setOnQueryTextListener(this);
        initView();

        btn_back.post(() -> doSiteSurveyfunc(true)); // post after initView
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only a finishing activity cancels the scan; when isDoing is false the call returns at
        // its guard and does nothing.
        if (isFinishing()) doSiteSurveyfunc(false);
    }

    private void initView(){
        // Expands the search view so its text field shows open rather than as an icon.
        searchview.onActionViewExpanded(); // support menu -> search
        searchview.setIconified(false); // support menu -> search
        mAdapter = new SiteSurveyAdapter(this, devicelist);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this,
                DividerItemDecoration.VERTICAL);
        recyclerview.addItemDecoration(dividerItemDecoration);
        recyclerview.setLayoutManager(new LinearLayoutManager(this));
        recyclerview.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
            case R.id.tv_back: finish(); break;
            // btn_discovery stops a running scan; when nothing is running, the guard makes it a
            // no-op.
            case R.id.btn_discovery: doSiteSurveyfunc(false); break;
            case R.id.ib_search: showSearchBar();  break;
            // Redo clears the filter text without submitting it and drops focus, then starts a
            // fresh scan.
            case R.id.tv_redo:
                searchview.setQuery("", false);
                searchview.clearFocus();
                doSiteSurveyfunc(true);
                break;
        }
    }

    private void doSiteSurveyfunc(boolean requested) {
        HttpConnector conn = HttpConnector.getInstance();
        // Returns when the request matches the current state, that is, starting while busy or
        // stopping while idle.
        if(requested == isDoing) return;

        // The search view is hidden whenever a start or a stop gets past the guard.
        searchview.setVisibility(View.GONE);
        if (requested) {
            // The list is cleared before a new scan so results from the last run are not appended
            // to.
            devicelist.clear();

            // With no connector, the empty list is pushed to the adapter and isDoing stays false,
            // since showProgress is not called.
            if(conn == null) {
                updateSiteSurveyList(null);
                return;
            }
            // A false return from doSiteSurvey counts as a failed start: the failure shows at once
            // and no polling begins.
            if(!conn.doSiteSurvey(handler,
                new HttpConnectorBase.HttpResultHandler() {
                        @Override
                        public void onResult(Object o)
                        {
                                // The result maps each radio type to its scanned entries;
                                // showProgress(false) runs after the list is filled, so the
                                // no-data text and search button reflect the new contents.
                                Map<GsonRules.WifiRadioType, WifiScanInfo[]> result = (Map<GsonRules.WifiRadioType, WifiScanInfo[]>) o;
                                updateSiteSurveyList(result);
                                showProgress(false);
                        }
                        @Override
                        public void onError(Exception e)
                        {
                                showProgress(false);
                                Toast.makeText(DeviceDashboard_tools_Site_Survey.this, "fail to get site survey result!", Toast.LENGTH_SHORT).show();
                                updateSiteSurveyList(null);
                        }
                    }
                    )) {
                showProgress(false);
                updateSiteSurveyList(null);
                Toast.makeText(this, "fail to start site survey!", Toast.LENGTH_SHORT).show();
            }
            else {
                showProgress(true);

                // Polling starts 1500 ms after a successful start; validateProcess posts itself
                // again while the survey is still running.
                btn_back.postDelayed(() -> validateProcess(conn), 1500);
            }
        }
        else {
            if(conn != null) {
                conn.cancelSiteSurvey();
            }
            showProgress(false);
            // With a null result the list is only sent to the adapter again, which keeps any rows
            // already shown.
            updateSiteSurveyList(null);
        }
    }

    private int updateSiteSurveyList(Map<GsonRules.WifiRadioType, WifiScanInfo[]> result) {
        if(result != null) {
            // Entries of every radio type are appended in the map's iteration order, so two radios
            // with 3 and 5 entries give 8 rows.
            Set<GsonRules.WifiRadioType> rateSet = result.keySet();
            Iterator<GsonRules.WifiRadioType> iter = rateSet.iterator();
            while (iter.hasNext()) {
                GsonRules.WifiRadioType rate = iter.next();
                WifiScanInfo[] scanResults = result.get(rate);

                for (WifiScanInfo info : scanResults) {
                    devicelist.add(info);
                }
            }
            // The toast shows only when a real result held no entries; a null result stays silent.
            if(devicelist.isEmpty()){
                Toast.makeText(this, "No site survey result!",Toast.LENGTH_SHORT).show();
            }
        }
        mAdapter.setdata(devicelist);
        // Returns the row count after the update.
        return devicelist.size();
    }

    private void showProgress(boolean on){
        // Example: on shows the loading layout and hides the list and no-data text; off with an
        // empty list shows the no-data text and hides search; off with rows hides the no-data text
        // and shows search.
        isDoing = on;
        boolean isEmpty = devicelist.isEmpty();
        tv_nodata.setVisibility(on || !isEmpty? View.GONE : View.VISIBLE);
        layout_loading.setVisibility(on? View.VISIBLE : View.GONE);
        layout_all.setVisibility(on? View.GONE : View.VISIBLE);
        btn_search.setVisibility(on || isEmpty? View.GONE : View.VISIBLE);
        tv_redo.setVisibility(on? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Filtering uses lowercase text; returning false lets the SearchView also run its default
        // handling.
        String userInput = query.toLowerCase();
        if(mAdapter != null) {
            mAdapter.filter(userInput);
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        final String userInput = newText.toLowerCase();
        if(mAdapter != null) {
            mAdapter.filter(userInput);
        }
        return false;
    }

    // poll the site survey state until it finishes, giving up after 15 tries
    private void validateProcess(HttpConnector conn) {
        // The try count comes from the connector: 15 or more cancels and reports failure, 0 to 14
        // keeps progress shown and polls again in 1500 ms, and a negative value hides progress and
        // ends polling.
        int i = conn.getSiteSurveyTries();
        if (i >= 15) {
            conn.cancelSiteSurvey();
            showProgress(false);
            updateSiteSurveyList(null);
            Toast.makeText(this, "Fail to get site survey result!", Toast.LENGTH_SHORT).show();
        } else {
            boolean retry = (i >= 0);
            showProgress(retry);
            if(retry) btn_back.postDelayed(() -> validateProcess(conn), 1500);
        }
    }
    private void showSearchBar(){
        // Toggles the search bar; hiding it first clears any typed text through setQuery, which
        // reaches the query listeners and resets the filter.
        switch (searchview.getVisibility()){
            case View.VISIBLE:
                String text = searchview.getQuery().toString();

                if(!text.isEmpty()) {
                    searchview.setQuery(null, true);
                    searchview.clearFocus();
                }
                searchview.setVisibility(View.GONE);
                break;
            // An INVISIBLE state matches neither case and is left as it is.
            case View.GONE:
                searchview.setVisibility(View.VISIBLE);
                break;

        }
    }

    @Override
    public void updateProgress(LoadingFragment fragment, boolean on) {
    }
}
