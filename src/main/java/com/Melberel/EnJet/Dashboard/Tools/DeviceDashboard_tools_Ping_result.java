/*
 * Runs a ping from the connected device to a target address and shows each reply with running
 * statistics. onCreate reads the target, packet size, count and display name from the intent
 * extras and builds the list, then posts startPing. startPing opens a PingMonitor on the host
 * address from HttpConnector at port 8002 and subscribes once the socket opens. Each report goes
 * through showPingResult: calculatePingStats updates the counters at once, then a runnable posted
 * to the UI thread appends the row, refreshes the totals and stops after number results. stopPing
 * is also reached from the stop button and from onStop.
 */
package com.Melberel.EnJet.Dashboard.Tools;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.Adapter.PingItemAdapter;
import com.Melberel.EnJet.BaseActivity;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.fragment.LoadingFragment;
import com.Melberel.EnJet.storage.PingResult;

import connect.HttpConnector;
import connect.PingMonitor;
import connect.WebSocketHandler;

import java.util.ArrayList;
import java.util.Locale;

import javax.net.SocketFactory;

public class DeviceDashboard_tools_Ping_result extends BaseActivity implements View.OnClickListener{
    private final static boolean DEBUG = false;

    private HttpConnector conn;
    public PingItemAdapter mAdapter;
    private RecyclerView recyclerview;
    /**
     * Rows shown by mAdapter; showPacket appends to this list and hands the same list back to the
     * adapter.
     */
    private ArrayList<PingResult> devicelist = new ArrayList<PingResult>();
    private ImageButton btn_back;
    private TextView tv_back;
    private TextView tv_name;
    private TextView tv_stop;
    private TextView textview_packet_loss;
    private LinearLayout stat_layout;
    private ProgressBar progressbar;
    private TextView textview_total;
    private TextView textview_min;
    private TextView textview_avg;
    private TextView textview_max;

    private String ip;
    private int packetSize;
    /**
     * Packets asked for in the subscription, and also the number of shown results after which
     * showPingResult stops pinging; a missing extra gives 0, which stops after the first shown
     * result.
     */
    private int number;
    private String name;
    /**
     * Results already shown, counted inside the posted runnable; the first one hides the progress
     * bar, and reaching number resets it to 0 and stops the ping.
     */
    private int count = 0;

    /**
     * Counters filled by calculatePingStats: every valid result counts as transmitted, only those
     * with a positive timeSec count as received, and min and max use 0 to mean no reply seen yet.
     */
    private int transmittedPackets = 0;
    private int receivedPackets = 0;
    private float minRoundTrip = 0f;
    private float sumRoundTrip = 0f;
    private float maxRoundTrip = 0f;
    /**
     * True while a ping is expected to be running; it drives the progress bar through
     * showProgress.
     */
    private boolean isDoing = false;

    private PingMonitor mMonitor = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_dashboard_tools_ping_result);
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23, so older versions keep the
        // default status bar text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int systemUiVisibility = getWindow().getDecorView().getSystemUiVisibility(); //获取当前的SystemUiVisibility
            systemUiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; //字体颜色变深
            getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility); //设置SystemUiVisibility
        }
        Bundle extras = getIntent().getExtras();
        ip = extras.getString("ip",null);
        packetSize = extras.getInt("packet_size",0);
        number = extras.getInt("number",0);
        name = extras.getString("name","");
        textview_packet_loss = findViewById(R.id.textview_packet_loss);
        stat_layout = findViewById(R.id.stat_layout);
        progressbar = findViewById(R.id.progressbar);
        textview_total = findViewById(R.id.textview_total);
        textview_min = findViewById(R.id.textview_min);
        textview_avg = findViewById(R.id.textview_avg);
        textview_max = findViewById(R.id.textview_max);

        tv_name = findViewById(R.id.tv_name);
        tv_name.setText(name);
        tv_stop = findViewById(R.id.tv_stop);
        tv_stop.setOnClickListener(this);
        btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        tv_back = findViewById(R.id.tv_back);
        tv_back.setOnClickListener(this);
        recyclerview = findViewById(R.id.recyclerview);
        initView();

        // start pinging once the view is ready
        btn_back.post(this::startPing);
    }

    @Override
    public void updateProgress(LoadingFragment loadingFragment, boolean on) {
        // do nothing
    }

    private void initView(){
    // initialize UI
        textview_total.setText(String.format(getString(R.string.n_packets_received),0,number));
        stat_layout.setVisibility(View.INVISIBLE);
        mAdapter = new PingItemAdapter(this, devicelist);
        recyclerview.setLayoutManager(new LinearLayoutManager(this));
        recyclerview.setAdapter(mAdapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerview.addItemDecoration(dividerItemDecoration);
        recyclerview.setNestedScrollingEnabled(false);
    }

    private void startPing() {
        conn = HttpConnector.getInstance();
        // Without a connector nothing is started and isDoing stays false.
        if(conn == null) return;

        // mMonitor holds at most one instance, and that is the one stopPing stops.
        if(mMonitor == null) mMonitor = new PingMonitor();
        String ip_host = conn.getHostIpaddress();
        SocketFactory mFactory = conn.cloneSocket6Factory();
        mMonitor.start(mFactory, ip_host, 8002,
             new WebSocketHandler.WebsocketEventListener<PingResult>() {
            @Override
            public void onOpen() {
                // The ping request is sent from onOpen, so it goes out only after the connection
                // is open.
                mMonitor.subscribe(ip, packetSize, number, 1);
            }
            @Override
            public void onReport(long subid, long pubid, PingResult data) {
                showPingResult(data);
            }
            @Override
            public void onAbort(String code, String msg) {
                // isDoing is cleared at once, while the widget changes are posted through btn_back
                // so they run on the UI thread.
                isDoing = false;
                btn_back.post(() -> {
                    showProgress(isDoing);
                    Toast.makeText(DeviceDashboard_tools_Ping_result.this,
                            "Fail to process ping!", Toast.LENGTH_SHORT).show();
                    disableStopButton();
                });
            }
            @Override
            public void onError(int errCode, long identifier, String errMsg) {
            }
        });

        // Progress is shown as soon as the start is requested, before any report; the first shown
        // result hides it again.
        isDoing = true;
        showProgress(isDoing);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen stops the monitor, so reports stop arriving for an activity that is
        // no longer visible.
        stopPing();
    }

    private void disableStopButton(){
        tv_stop.setAlpha(0.5f);
        tv_stop.setEnabled(false);
    }

    private void stopPing(){
        // mMonitor is still null if startPing returned early for lack of a connector.
        if(mMonitor != null) mMonitor.stop();

        isDoing = false;
        disableStopButton();
        showProgress(isDoing);
    }

    private void showPacket(PingResult info){
        devicelist.add(info);
        // The whole list is handed back to the adapter each time a row is added.
        mAdapter.setdata(devicelist);
    }

    private boolean calculatePingStats(PingResult res){
        // Results without an address are dropped and counted nowhere, so they do not count toward
        // number either.
        if(res.ip == null || res.ip.isEmpty()) return false;

        transmittedPackets++;
        // Example: times 12.5, 8.0 and 0 give transmitted 3, received 2, min 8.0, max 12.5 and sum
        // 20.5.
        if(res.timeSec > 0) {
            receivedPackets++;
            if(minRoundTrip == 0.0f || res.timeSec < minRoundTrip) minRoundTrip = res.timeSec;
            if(maxRoundTrip == 0.0f || res.timeSec > maxRoundTrip) maxRoundTrip = res.timeSec;
            sumRoundTrip += res.timeSec;
        }
        return true;
    }

    private void showPingStats(int totalSend, int totalReceive, float min, float avg, float max){
        stat_layout.setVisibility(View.VISIBLE);
        textview_total.setText(String.format(getString(R.string.n_packets_received),totalReceive,number));

        // Loss is the share of packets without a reply, shown as a percentage: 2 received of 3
        // sent gives 1 - 0.667 = 0.333, shown as 33.33; zero sent counts as no loss.
        float loss = (totalSend == 0)? 0f: (float) totalReceive / totalSend;
        loss = 1- loss;
        textview_packet_loss.setText(String.format(Locale.getDefault(), "%.2f",100*loss));
        textview_min.setText(getFormattedDigit(min));
        textview_avg.setText(getFormattedDigit(avg));
        textview_max.setText(getFormattedDigit(max));

    }

    private String getFormattedDigit(float val){
        // Values of 100 or more drop their fraction, so 123.9 shows as 123; smaller ones keep two
        // decimals, so 8.5 shows as 8.50, using the locale's decimal mark.
        if(val >= 100f) {
            int i = (int) val;
            return ""+i;
        }
        else {
            return String.format(Locale.getDefault(), "%.2f", val);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // Both back controls only finish; onStop then stops the ping.
            case R.id.btn_back:
            case R.id.tv_back:
                finish();
                break;
            case R.id.tv_stop:
                stopPing();
                break;
        }
    }

    private void showProgress(boolean on) {
        progressbar.setVisibility(on? View.VISIBLE: View.GONE);
    }

    private void showPingResult(PingResult res) {
        if(res == null) return;
        // update data list
        boolean ret = calculatePingStats(res);
        if(!ret) return; // invalid data

        // The stats were updated before this post, so the runnable reads totals that already
        // include this result.
        btn_back.post(() -> {
            if(count == 0) showProgress(false);
            count++;
            showPacket(res);
            if(transmittedPackets > 0){
                float avg = receivedPackets > 0 ? sumRoundTrip / receivedPackets : 0f; // 100% loss => no average
                showPingStats(transmittedPackets, receivedPackets, minRoundTrip, avg, maxRoundTrip);
            }
            else{
                showPingStats(0, 0, 0f, 0f, 0f);
            }
            // With number 4, the fourth shown result resets count and calls stopPing, which stops
            // the monitor and disables the stop button.
            if(count >= number){
                count = 0;
                stopPing();
            }
         });
    }

}
