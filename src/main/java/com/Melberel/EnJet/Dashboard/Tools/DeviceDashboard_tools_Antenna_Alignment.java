/*
 * Shows live link-quality readings for two sides of a wireless link. Readings come from an
 * AntennaAlignmentMonitor aimed at the dashboard device's IP on port 8080. The monitor delivers
 * each reading as a Handler message. showMonitorData converts the tx and rx chain values to signed
 * figures, colours and labels them through NVMUtils.RSSIStatus, keeps per-chain maxima and adds
 * bars to two graphs. The monitor is restarted in onCreate and onResume and stopped in onPause,
 * where queued messages are also dropped. isRunning gates every screen update.
 */
package com.Melberel.EnJet.Dashboard.Tools;

import android.app.FragmentManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Melberel.EnJet.BaseActivity;
import com.Melberel.EnJet.Dashboard.DeviceDashboardActivity;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.fragment.LoadingFragment;
import com.Melberel.EnJet.utility.NVMUtils;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.DataPoint;
import com.lorsara.util.LOG;

import connect.AntennaAlignmentMonitor;

import java.util.LinkedList;

public class DeviceDashboard_tools_Antenna_Alignment extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "DeviceDashboard_tools_Antenna_Alignment";
    private static final boolean DEBUG = false;

    /**
     * The message `what` code the monitor is given and that handleUpdateMessage switches on; both
     * sides must use the same value.
     */
    private static final int MESSAGE_GETMONITORDATA = 1;
    private TextView textview_local_ssid_status, textview_local_rate, textview_local_chain0_rate, textview_local_chain0_unit, textview_local_chain1_rate, textview_local_chain1_unit, textview_local_chain0_max, textview_local_chain1_max;
    private TextView textview_remote_ssid_status, textview_remote_rate, textview_remote_chain0_rate, textview_remote_chain0_unit, textview_remote_chain1_rate, textview_remote_chain1_unit, textview_remote_chain0_max, textview_remote_chain1_max;
    private RelativeLayout layout_local_bg_color, layout_remote_bg_color;
    private ImageButton btn_back;

    private GraphView graph_local, graph_remote;
    /**
     * Caps the history kept in both graphs at 20 points, which matches the X axis range 0–20 set
     * in initGraphView, so the full history fits the view.
     */
    private final int DataSize = 20;
    private BarGraphSeries<DataPoint> mSeries1, mSeries2;
    /**
     * Holds up to DataSize recent txChain0 values for the local graph; generateData rebuilds the
     * series from it on every update.
     */
    private LinkedList<Integer> data = new LinkedList<>();
    private double graph1LastXValue = 5d;
    /**
     * X position of the next remote bar: it is incremented before each append, so the first bar
     * lands at 7, the next at 8, and so on.
     */
    private double graph2LastXValue = 6d;

    /**
     * Running maxima of the converted readings (raw minus 100); -100 equals a raw value of 0, so
     * any higher reading replaces it. They are never reset while this activity instance lives.
     */
    private double local_chain0_max = -100;
    private double remote_chain0_max = -100;
    private double local_chain1_max = -100;
    private double remote_chain1_max = -100;

    private AntennaAlignmentMonitor myMonitor = null;
    /**
     * Cleared by stopMonitor so that messages still queued or delivered after a stop are ignored
     * by showMonitorData.
     */
    private boolean isRunning = false;
    private String ip;
    private int port;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_dashboard_tools_antennaalign);
        // The light status bar flag exists from API 23; it switches status bar icons to a dark
        // tint.
        if (Build.VERSION.SDK_INT >= 23) {
            View decor = getWindow().getDecorView();
            int ui = decor.getSystemUiVisibility();
            ui |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(ui);
        }
        graph_local = (GraphView) findViewById(R.id.graph_local);
        graph_remote = (GraphView) findViewById(R.id.graph_remote);

        textview_local_ssid_status = (TextView) findViewById(R.id.textview_local_ssid_status);
        textview_local_chain0_rate = (TextView) findViewById(R.id.textview_local_chain0_rate);
        textview_local_chain0_unit = (TextView) findViewById(R.id.textview_local_chain0_unit);
        textview_local_chain0_max = (TextView) findViewById(R.id.textview_local_chain0_max);
        textview_local_rate = (TextView) findViewById(R.id.textview_local_rate);
        textview_local_chain1_rate = (TextView) findViewById(R.id.textview_local_chain1_rate);
        textview_local_chain1_unit = (TextView) findViewById(R.id.textview_local_chain1_unit);
        textview_local_chain1_max = (TextView) findViewById(R.id.textview_local_chain1_max);
        textview_remote_ssid_status = (TextView) findViewById(R.id.textview_remote_ssid_status);
        textview_remote_chain0_rate = (TextView) findViewById(R.id.textview_remote_chain0_rate);
        textview_remote_chain0_unit = (TextView) findViewById(R.id.textview_remote_chain0_unit);
        textview_remote_chain0_max = (TextView) findViewById(R.id.textview_remote_chain0_max);
        textview_remote_rate = (TextView) findViewById(R.id.textview_remote_rate);
        textview_remote_chain1_rate = (TextView) findViewById(R.id.textview_remote_chain1_rate);
        textview_remote_chain1_unit = (TextView) findViewById(R.id.textview_remote_chain1_unit);
        textview_remote_chain1_max = (TextView) findViewById(R.id.textview_remote_chain1_max);
        layout_local_bg_color = (RelativeLayout) findViewById(R.id.layout_local_bg_color);
        layout_remote_bg_color = (RelativeLayout) findViewById(R.id.layout_remote_bg_color);
        btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        initGraphView();

        // The IP is taken from the dashboard activity at creation; the port is fixed at 8080.
        ip = DeviceDashboardActivity.getDeviceIp();
        port = 8080;
        // Android calls onResume right after onCreate, so this first monitor is stopped and
        // replaced almost at once; startMonitor's own stopMonitor call keeps it from running
        // twice.
        startMonitor();
    }

    @Override
    public void onResume() {
        super.onResume();
        startMonitor();
    }

    @Override
    public void onPause() {
        // The monitor is stopped before the queue is cleared, so it cannot post new results after
        // the clear.
        stopMonitor();
        clearUpdateMessages();
        super.onPause();
    }

    /**
     * Configures both graphs identically: fixed Y range 0–100, fixed X range 0–20, and no grid
     * lines or axis labels, so only the bars show.
     */
    private void initGraphView() {
        mSeries1 = new BarGraphSeries<>();
        mSeries1.setSpacing(50);
        graph_local.addSeries(mSeries1);
        graph_local.getViewport().setYAxisBoundsManual(true);
        graph_local.getViewport().setMinY(0);
        graph_local.getViewport().setMaxY(100);
        graph_local.getViewport().setXAxisBoundsManual(true);
        graph_local.getViewport().setMinX(0);
        graph_local.getViewport().setMaxX(20);
        graph_local.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.NONE);
        graph_local.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        graph_local.getGridLabelRenderer().setVerticalLabelsVisible(false);

        mSeries2 = new BarGraphSeries<>();
        mSeries2.setSpacing(50);
        graph_remote.addSeries(mSeries2);
        graph_remote.getViewport().setYAxisBoundsManual(true);
        graph_remote.getViewport().setMinY(0);
        graph_remote.getViewport().setMaxY(100);
        graph_remote.getViewport().setXAxisBoundsManual(true);
        graph_remote.getViewport().setMinX(0);
        graph_remote.getViewport().setMaxX(20);
        graph_remote.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.NONE);
        graph_remote.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        graph_remote.getGridLabelRenderer().setVerticalLabelsVisible(false);
    }

    //================================================================================
    // monitor
    //================================================================================
    private void startMonitor() {
        // stop a monitor that is still running so it is not leaked
        stopMonitor();
        isRunning = true;
        // The monitor posts each result to updateHandler with MESSAGE_GETMONITORDATA as `what` and
        // the data object as `obj`.
        myMonitor = new AntennaAlignmentMonitor(ip, port, updateHandler, MESSAGE_GETMONITORDATA);
        myMonitor.start();
    }

    private void stopMonitor() {
        if (myMonitor != null) {
            // isRunning is cleared only when a monitor exists; startMonitor sets it again before
            // creating a new one.
            isRunning = false;
            myMonitor.stop();
            myMonitor = null;
        }
    }

    /**
     * Built with the no-argument constructor while the activity is being created, so it is bound
     * to that thread's looper and handleMessage runs on the UI thread, where touching views is
     * allowed.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleUpdateMessage(msg.what, msg.obj);
            super.handleMessage(msg);
        }
    };

    private void handleUpdateMessage(int what, Object message) {
        switch (what) {
            case MESSAGE_GETMONITORDATA: {
                // A null or wrongly typed payload is passed on as null, which showMonitorData
                // ignores, so bad messages leave the screen unchanged.
                if (message != null && message instanceof AntennaAlignmentMonitor.AntennaAlignmentMonitorData) {
                    showMonitorData((AntennaAlignmentMonitor.AntennaAlignmentMonitorData) message);
                } else {
                    showMonitorData(null);
                }
            }
            break;
            default:
                LOG.e(TAG, "unknown update message: " + what + "!");
                break;
        }
    }

    private void clearUpdateMessages() {
        updateHandler.removeMessages(MESSAGE_GETMONITORDATA);
    }

    private void showMonitorData(AntennaAlignmentMonitor.AntennaAlignmentMonitorData data) {
        if (data == null || isRunning == false) return;

        graph1LastXValue += 1d;
        // The two graphs are fed in different ways. The local series is replaced with a freshly
        // indexed array from generateData. The remote series appends one point, scrolls to the end
        // and keeps at most DataSize points.
        mSeries1.resetData(generateData(data.txChain0));
        graph2LastXValue += 1d;
        mSeries2.appendData(new DataPoint(graph2LastXValue, data.rxChain0), true, DataSize);

        Resources resources = getResources();
        // Each chain is shifted down by 100 and each side's rate is the mean of its two chains.
        // Example: txChain0 70 and txChain1 60 give -30 and -40, so local_rate is -35.0.
        double local_chain0_rate = data.txChain0 - 100;
        double local_chain1_rate = data.txChain1 - 100;
        double local_rate = (local_chain0_rate + local_chain1_rate) / 2;
        double remote_chain0_rate = data.rxChain0 - 100;
        double remote_chain1_rate = data.rxChain1 - 100;
        double remote_rate = (remote_chain0_rate + remote_chain1_rate) / 2;

        // The (int) cast truncates toward zero, so an average of -35.5 is classed as -35.
        // transferRSSIColor returns a colour resource id, which getColor resolves below.
        int local_chain0_rate_color = NVMUtils.RSSIStatus.transferRSSIColor((int) local_chain0_rate);
        int local_chain1_rate_color = NVMUtils.RSSIStatus.transferRSSIColor((int) local_chain1_rate);
        int local_rate_color = NVMUtils.RSSIStatus.transferRSSIColor((int) local_rate);
        int remote_chain0_rate_color = NVMUtils.RSSIStatus.transferRSSIColor((int) remote_chain0_rate);
        int remote_chain1_rate_color = NVMUtils.RSSIStatus.transferRSSIColor((int) remote_chain1_rate);
        int remote_rate_color = NVMUtils.RSSIStatus.transferRSSIColor((int) remote_rate);

        // The same truncated average picks both the status text and the background colour of this
        // side's panel.
        textview_local_ssid_status.setText(NVMUtils.RSSIStatus.transferRSSIStatus(resources, (int) local_rate));
        layout_local_bg_color.setBackgroundColor(resources.getColor(local_rate_color));
        textview_local_rate.setText(local_rate + "");
        textview_local_chain0_rate.setText(local_chain0_rate + "");
        textview_local_chain0_rate.setTextColor(resources.getColor(local_chain0_rate_color));
        textview_local_chain0_unit.setTextColor(resources.getColor(local_chain0_rate_color));
        // Each chain maximum only rises. Example: readings -40, then -30, then -35 leave it at
        // -30.
        local_chain0_max = (local_chain0_max < local_chain0_rate) ? local_chain0_rate : local_chain0_max;
        textview_local_chain0_max.setText(local_chain0_max + "");
        textview_local_chain1_rate.setText(local_chain1_rate + "");
        textview_local_chain1_rate.setTextColor(resources.getColor(local_chain1_rate_color));
        textview_local_chain1_unit.setTextColor(resources.getColor(local_chain1_rate_color));
        local_chain1_max = (local_chain1_max < local_chain1_rate) ? local_chain1_rate : local_chain1_max;
        textview_local_chain1_max.setText(local_chain1_max + "");

        textview_remote_ssid_status.setText(NVMUtils.RSSIStatus.transferRSSIStatus(resources, (int) remote_rate));
        layout_remote_bg_color.setBackgroundColor(resources.getColor(remote_rate_color));
        textview_remote_rate.setText(remote_rate + "");
        textview_remote_chain0_rate.setText(remote_chain0_rate + "");
        textview_remote_chain0_rate.setTextColor(resources.getColor(remote_chain0_rate_color));
        textview_remote_chain0_unit.setTextColor(resources.getColor(remote_chain0_rate_color));
        remote_chain0_max = (remote_chain0_max < remote_chain0_rate) ? remote_chain0_rate : remote_chain0_max;
        textview_remote_chain0_max.setText(remote_chain0_max + "");
        textview_remote_chain1_rate.setText(remote_chain1_rate + "");
        textview_remote_chain1_rate.setTextColor(resources.getColor(remote_chain1_rate_color));
        textview_remote_chain1_unit.setTextColor(resources.getColor(remote_chain1_rate_color));
        remote_chain1_max = (remote_chain1_max < remote_chain1_rate) ? remote_chain1_rate : remote_chain1_max;
        textview_remote_chain1_max.setText(remote_chain1_max + "");
    }

    /**
     * Keeps a sliding window of the last DataSize values and re-indexes them from x = 0. Example:
     * after 25 calls the list holds calls 6–25, plotted at x 0–19. The oldest value is removed
     * before the new one is added, so the size never exceeds 20.
     */
    private DataPoint[] generateData(int value) {
        if (data.size() >= DataSize) {
            data.remove(0);
        }
        data.add(value);

        DataPoint[] values = new DataPoint[data.size()];
        for (int i = 0; i < data.size(); i++) {
            double y = data.get(i);
            DataPoint v = new DataPoint(i, y);
            values[i] = v;
        }
        return values;
    }

    @Override
    public void updateProgress(LoadingFragment loading, boolean enable) {

    }

    @Override
    public void onClick(View view) {
        // Only the back button is registered with this listener in onCreate; any other id falls
        // through to default.
        switch (view.getId()) {
            case R.id.btn_back:
                // Pops the whole fragment back stack inclusively, not just the top entry, and
                // closes the screen.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                finish();
                break;
            default:
                break;
        }
    }
}
