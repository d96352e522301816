/*
 * Runs a full-screen RSSI tool that first finds a target station, then gathers signal samples,
 * then plays a tone whose rate follows the live signal. show() builds the views, and initData
 * starts a Bonjour watcher and a sound player. show() then registers this object with the listener
 * for station updates and starts a polling runnable. That runnable waits until both Bonjour
 * records and station data exist and a station MAC matches a device's wlan MACs. Station updates
 * arrive through onRssiUpdateListener, which feeds target matching, then sample collection, then
 * the live readout once the user confirms. onDismiss releases the audio, the watcher, any iperf
 * run and pending callbacks.
 */
package com.Melberel.EnJet.View;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Melberel.EnJet.Dashboard.Status.Tab_DeviceDashboard_status_Ratio;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;
import com.Melberel.EnJet.storage.StationInfo;
import com.Melberel.EnJet.utility.NVMUtils;

import connect.HttpConnector;
import connect.bonjour.BonjourWatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One object serves as dialog cancel/dismiss listener, click listener and RSSI update listener, so
 * the same instance is handed to mListener.onRSSIShow.
 */
public class RssiToolDialog implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener, View.OnClickListener, Tab_DeviceDashboard_status_Ratio.RssiUpdateListener {

    private static final String TAG = RssiToolDialog.class.getSimpleName();

    private static final boolean DEBUG = false;
    private TextView textview_remote_rate;
    private TextView textview_remote_ssid_status;
    /**
     * Fixed in the constructor: below API 23 the tone plays through SoundPool, otherwise through a
     * looping MediaPlayer whose speed is changed via PlaybackParams.
     */
    private boolean isSoundPool;
    private SoundPool sp;
    /**
     * Sample id from SoundPool.load. It is set only on the SoundPool path, and onDismiss checks it
     * before stopping the stream.
     */
    private Integer sounddata;
    private int streamId;
    /**
     * Set by SoundPool's load-complete callback. On the SoundPool path, onRssiUpdateListener plays
     * nothing until it is true.
     */
    private boolean isLoaded = false;
    private boolean isPlaying = false;

    private MediaPlayer mediaPlayer;
    /**
     * collectData appends until the list holds 20 samples; the next matching update triggers the
     * average, so 21 matching updates end collection.
     */
    private static final int COLLECT_DATA_SIZE = 20;
    private static final int STARTUP_DELAY = 1000; // 1 s
    private static final int COLLECT_DATA_DELAY = 20000; // 20 s
    /**
     * Each is set once its kind of data has arrived; StartUpDelay only tries to match a target
     * when both are true.
     */
    private boolean hasBonjourData = false;
    private boolean hasWebSocketData = false;
    /**
     * Set by the guide OK button; while true, updates for the target station are sampled.
     */
    private boolean isCollectingData = false;
    /**
     * Set by the collect-success OK button; it switches onRssiUpdateListener from matching and
     * collecting to the live readout.
     */
    private boolean collectedDone = false;
    /**
     * Address of the matched device, preferring IPv6. It stays null until setiPerfTarget finds a
     * match, and polling continues while it is null.
     */
    private String iPerfTarget;
    /**
     * Uppercased station MAC of the match; updates compare against it case-insensitively.
     */
    private String iPerfTargetMac;
    private BonjourWatcher watcher = null;
    // The watcher holds its listeners weakly; this keeps the listener alive.
    private BonjourWatcher.BonjourEventListener bonjourListener;
    /**
     * Keyed by the uppercased device MAC and filled from the watcher callback.
     */
    private final Map<String, BonjourDeviceInfo> bonjourMap = new HashMap<String, BonjourDeviceInfo>();
    /**
     * Keyed by the station MAC exactly as received; the first record for each MAC is kept.
     */
    private final Map<String, StationInfo> stationMap = new HashMap<String, StationInfo>();
    private final List<StationInfo> stationList = new ArrayList<StationInfo>();

    private Handler handler = new Handler();
    private HttpConnector connector = null;
    /**
     * Number of polling ticks that have run; StartUpDelay gives up after four.
     */
    private int startupCount = 0;

    private RelativeLayout layout_collect;
    private RelativeLayout layout_collect_success;
    private RelativeLayout layout_guide;
    private RelativeLayout layout_failure;
    private LinearLayout layout_process;
    private RelativeLayout layout_progress;

    final Context mContext;
    private Dialog mDialog;
    private final ClientFilterListener mListener;

    public interface ClientFilterListener {
        void onRSSIShow(Tab_DeviceDashboard_status_Ratio.RssiUpdateListener listener);

        void onRSSIDone();
    }

    /**
     * Runs every STARTUP_DELAY ms. Trace: ticks at 1, 2, 3 and 4 s raise the count to 4, and a
     * tick at 5 s with no target found shows the failure view.
     */
    private Runnable StartUpDelay = new Runnable() {
        @Override
        public void run() {
            if (startupCount < 4) {
                startupCount++;
                if (hasBonjourData && hasWebSocketData) {
                    setiPerfTarget();
                    showProgress(false);
                    // Once a target is found the runnable is not reposted, which stops polling.
                    if (iPerfTarget == null) {
                        handler.postDelayed(this, STARTUP_DELAY);
                    } else {
                        showGuideView();
                    }
                } else {
                    handler.postDelayed(this, STARTUP_DELAY);
                }
            } else {
                showProgress(false);
                showFailureView();
            }
        }
    };

    public RssiToolDialog(Context context, ClientFilterListener listener) {
        mContext = context;
        mListener = listener;
        isSoundPool = Build.VERSION.SDK_INT < 23;
    }

    /**
     * The views are looked up before initData and before the first tick, because watcher, update
     * and polling callbacks all touch these fields.
     */
    public RssiToolDialog show() {
        /* Init */
        mDialog = new Dialog(mContext);
        mDialog.setContentView(R.layout.dialog_rssi_tool);
        mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);

        mDialog.setOnCancelListener(this);
        mDialog.setOnDismissListener(this);

        Button button;
        button = mDialog.findViewById(R.id.btn_cancel);
        button.setOnClickListener(this);
        button = mDialog.findViewById(R.id.btn_ok);
        button.setOnClickListener(this);
        button = mDialog.findViewById(R.id.bt_guide_ok);
        button.setOnClickListener(this);
        button = mDialog.findViewById(R.id.bt_collect_cancel);
        button.setOnClickListener(this);
        button = mDialog.findViewById(R.id.bt_collect_success_ok);
        button.setOnClickListener(this);
        RelativeLayout viewGroup = mDialog.findViewById(R.id.root_layout);
        viewGroup.setOnClickListener(this);
        viewGroup = mDialog.findViewById(R.id.layout_controller);
        // A null listener still marks the inner panel clickable, so taps inside it are consumed
        // there instead of reaching root_layout and cancelling the dialog.
        viewGroup.setOnClickListener(null);

        textview_remote_rate = mDialog.findViewById(R.id.textview_remote_rate);
        textview_remote_ssid_status = mDialog.findViewById(R.id.textview_remote_ssid_status);
        layout_guide = mDialog.findViewById(R.id.layout_guide);
        layout_collect = mDialog.findViewById(R.id.layout_collect);
        layout_collect_success = mDialog.findViewById(R.id.layout_collect_success);
        layout_failure = mDialog.findViewById(R.id.layout_failure);
        layout_process = mDialog.findViewById(R.id.layout_process);
        layout_progress = mDialog.findViewById(R.id.layout_progress);

        initData();

        mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        mDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

        if (mListener != null) mListener.onRSSIShow(this);

        // The progress overlay stays up until a polling tick finds a target or gives up.
        showProgress(true);

        mDialog.show();
        startProcess();

        return this;
    }

    private void startProcess() {
        handler.postDelayed(StartUpDelay, STARTUP_DELAY);
    }

    private void showProgress(boolean show) {
        layout_progress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Each of these view methods makes exactly one of the five panels visible; the progress
     * overlay is toggled separately.
     */
    private void showFailureView() {
        layout_failure.setVisibility(View.VISIBLE);
        layout_guide.setVisibility(View.GONE);
        layout_process.setVisibility(View.GONE);
        layout_collect.setVisibility(View.GONE);
        layout_collect_success.setVisibility(View.GONE);
    }

    private void showGuideView() {
        layout_failure.setVisibility(View.GONE);
        layout_guide.setVisibility(View.VISIBLE);
        layout_process.setVisibility(View.GONE);
        layout_collect.setVisibility(View.GONE);
        layout_collect_success.setVisibility(View.GONE);
    }

    private void showCollectView() {
        layout_failure.setVisibility(View.GONE);
        layout_guide.setVisibility(View.GONE);
        layout_process.setVisibility(View.GONE);
        layout_collect.setVisibility(View.VISIBLE);
        layout_collect_success.setVisibility(View.GONE);
    }

    private void showCollectDoneView() {
        layout_failure.setVisibility(View.GONE);
        layout_guide.setVisibility(View.GONE);
        layout_process.setVisibility(View.GONE);
        layout_collect.setVisibility(View.GONE);
        layout_collect_success.setVisibility(View.VISIBLE);
    }

    private void showProcessView() {
        layout_failure.setVisibility(View.GONE);
        layout_guide.setVisibility(View.GONE);
        layout_process.setVisibility(View.VISIBLE);
        layout_collect.setVisibility(View.GONE);
        layout_collect_success.setVisibility(View.GONE);
    }

    private void setiPerfTarget() {
        // Matching iterates this copy, so watcher callbacks adding entries to bonjourMap do not
        // disturb the loop.
        Map<String, BonjourDeviceInfo> tmpMap = new HashMap<String, BonjourDeviceInfo>(bonjourMap);
        synchronized (stationMap) {
            for (StationInfo stationInfo : stationMap.values()) {
                String mac = stationInfo.mac_addr.toUpperCase();
                // This check runs before the inner loop, so the outer loop stops at the station
                // after a match, and an existing target is never replaced.
                if ((iPerfTarget != null && !iPerfTarget.isEmpty())) break;
                for (BonjourDeviceInfo info : tmpMap.values()) {
                    // The station MAC is passed through NVMUtils.getConvertLast8CharOfMac and
                    // looked up in the device's wlan_macs list.
                    if (info.wlan_macs != null && info.wlan_macs.contains(NVMUtils.getConvertLast8CharOfMac(mac))) {
                        iPerfTarget = (info.ip6Address == null) ? info.ipAddress : info.ip6Address;
                        iPerfTargetMac = mac;
                        break;
                    }
                }
            }
        }
    }

    private void collectData(StationInfo data) {
        // Trace: samples 1 to 20 are added; the 21st is not added but triggers the average.
        // Clearing isCollectingData stops further calls.
        if (stationList.size() >= COLLECT_DATA_SIZE) {
            isCollectingData = false;
            calculateData();
            showCollectDoneView();
        } else {
            stationList.add(data);
        }
    }

    /** Shows the mean RSSI of the collected samples as the first readout. */
    private void calculateData() {
        int sum = 0;
        for (StationInfo i : stationList) sum += i.rssi;
        // Integer division truncates toward zero. For example, a sum of -1290 over 20 samples
        // gives -64, not -65. The list is non-empty here, because this runs only once it holds 20
        // samples.
        int rssi = sum / stationList.size();
        textview_remote_rate.setText(rssi + "");
        textview_remote_rate.setTextColor(mContext.getResources().getColor(NVMUtils.RSSIStatus.transferRSSIColor(rssi)));
        textview_remote_ssid_status.setText(mContext.getString(NVMUtils.RSSIStatus.transferRSSIStatus(rssi)));
    }

    /**
     * Also called by IperfResultHandler after each successful run, which keeps iperf traffic
     * going.
     */
    final void doIperfFunc(String address, final int timePeriod, final int interval) {
        if (connector != null) connector.doIperf(address, timePeriod, interval, handler, new IperfResultHandler(this, address, timePeriod, interval));
    }

    private void addBonjourData(String key, BonjourDeviceInfo value) {
        synchronized (bonjourMap) {
            bonjourMap.put(key, value);
        }
    }

    private void addWebSocketData(StationInfo[] datas) {
        for (StationInfo item : datas) {
            // An existing MAC is not overwritten, so stationMap only serves target matching; the
            // RSSI values in it go stale.
            if (!stationMap.containsKey(item.mac_addr)) {
                synchronized (stationMap) {
                    stationMap.put(item.mac_addr, item);
                }
            }
        }
    }

    @Override
    public void onRssiUpdateListener(StationInfo[] data) {
        boolean hasClientData = ((data != null) && (data.length > 0));
        // Live mode: the target's RSSI from this update sets the text, background and colour. If
        // the target is absent, the readout shows NA in red.
        if (collectedDone) {
            Integer rssiData = null;
            if (hasClientData) {
                for (StationInfo i : data) {
                    if (i.mac_addr.equalsIgnoreCase(iPerfTargetMac)) {
                        rssiData = i.rssi;
                        break;
                    }
                }
            }

            Resources res = mContext.getResources();
            textview_remote_ssid_status.setText(res.getString(rssiData == null ? R.string.NA : NVMUtils.RSSIStatus.transferRSSIStatus(rssiData)));
            textview_remote_ssid_status.setBackground(res.getDrawable(rssiData == null ? R.drawable.corner_ssid_rate_red : NVMUtils.RSSIStatus.transferRSSIBackgroundColor(rssiData)));
            textview_remote_rate.setText(rssiData == null ? res.getString(R.string.NA) : rssiData + "");
            textview_remote_rate.setTextColor(res.getColor(rssiData == null ? R.color.rssi_text_red : NVMUtils.RSSIStatus.transferRSSIColor(rssiData)));

            // If the target is missing or the SoundPool sample is not loaded yet, the current tone
            // keeps its last rate.
            if ((isSoundPool && !isLoaded) || (rssiData == null)) return;

            playSound(NVMUtils.RSSIStatus.getRSSISoundRate(rssiData));
        } else {
            if (hasClientData) {
                addWebSocketData(data);
                if (!hasWebSocketData) hasWebSocketData = hasClientData;
            }

            // Before any Bonjour record arrives, updates only fill stationMap.
            if (!hasBonjourData) return;

            // Only the target station's record is sampled, at most one per update.
            if (isCollectingData && hasClientData) {
                for (StationInfo i : data) {
                    if (i.mac_addr.equalsIgnoreCase(iPerfTargetMac)) {
                        collectData(i);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Dismissing triggers onDismiss, where all cleanup happens; onClick calls this with a null
        // dialog, which is not used.
        mDialog.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (isSoundPool) {
            if (sp != null) {
                if (sounddata != null) sp.stop(streamId);
                sp.release();
            }
        } else {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        }

        if (watcher != null) {
            watcher.stopBonjour();
            watcher.release();
            watcher = null;
        }

        if (connector != null) connector.cancelIperf();

        // Removing all callbacks also stops StartUpDelay if it is still polling.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_guide_ok:
                isCollectingData = true;
                // Starts iperf traffic toward the target while samples are gathered.
                if (iPerfTarget != null) doIperfFunc(iPerfTarget, 1000, 1);
                showCollectView();
                break;
            // Cancelling collection restarts from scratch: state is cleared, Bonjour is restarted
            // and polling begins again under the progress overlay.
            case R.id.bt_collect_cancel:
                showProgress(true);
                resetData();
                startProcess();
                break;
            case R.id.bt_collect_success_ok:
                collectedDone = true;
                showProcessView();
                break;
            case R.id.btn_cancel:
            case R.id.root_layout:
                onCancel(null);
                break;
            case R.id.btn_ok:
                // The listener is told the tool finished before the dialog closes.
                if (mListener != null) mListener.onRSSIDone();
                onCancel(null);
                break;
            default:
                break;
        }
    }

    private void initData() {
        connector = HttpConnector.getInstance();

        watcher = new BonjourWatcher(mContext);
        // The listener is also stored in bonjourListener; the watcher holds listeners weakly, so
        // the field keeps this one alive.
        watcher.addEventListener(bonjourListener = new BonjourWatcher.BonjourEventListener() {
            @Override
            public void onWatcherFound(String mac, BonjourDeviceInfo deviceInfo) {
                synchronized (bonjourMap) {
                    // addBonjourData locks the same monitor again, which Java's reentrant locks
                    // allow.
                    hasBonjourData = true;
                    addBonjourData(deviceInfo.macAddress.toUpperCase(), deviceInfo);
                }
            }

            @Override
            public void onWatcherLost(String mac) {
            }

            @Override
            public void onWatcherFailed(BonjourWatcher.BonjourWatchError error,
                                        int code, String message) {
            }
        });
        watcher.startBonjour(true, false);

        if (isSoundPool) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            sp = new SoundPool.Builder()
                    .setAudioAttributes(attributes)
                    .setMaxStreams(1)
                    .build();
            // Loading is asynchronous; isLoaded turns true only in the completion callback below.
            sounddata = sp.load(mContext, R.raw.medium, 1);
            sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    isLoaded = true;
                }
            });
        } else {
            mediaPlayer = MediaPlayer.create(mContext, R.raw.medium);
            // Looping keeps the tone continuous, so later updates only change its speed.
            mediaPlayer.setLooping(true);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    isLoaded = true;
                }
            });
        }
    }

    private void resetData() {
        startupCount = 0;
        // The watcher is stopped before the maps are cleared and restarted after, so matching
        // starts over with fresh records.
        watcher.stopBonjour();
        bonjourMap.clear();
        stationMap.clear();
        stationList.clear();
        collectedDone = false;
        isCollectingData = false;
        iPerfTarget = null;
        iPerfTargetMac = null;
        if (connector != null) connector.cancelIperf();
        watcher.startBonjour(true, false);
    }

    private int count = 0;
    private float lastRate;

    /**
     * The first call starts a looping tone at the given rate. Later calls change the rate only on
     * the second call whose rate differs from the last applied one. Trace: with count at 0, a new
     * rate makes count 1 and nothing changes; a second differing call makes it 2 and the rate is
     * applied. Calls with an unchanged rate do not reset the count.
     */
    public void playSound(float rate) {
        if (isSoundPool) {
            if (!isPlaying) {
                AudioManager mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                float currentVolumeIndex = (float) mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // A loop value of -1 makes SoundPool repeat the sample until stopped.
                streamId = sp.play(sounddata, currentVolumeIndex, currentVolumeIndex, 1, -1, rate);
                lastRate = rate;
                isPlaying = true;
            } else {
                if ((lastRate != rate) && (++count > 1)) {
                    count = 0;
                    lastRate = rate;
                    sp.setRate(streamId, rate);
                }
            }
        } else {
            if (!isPlaying) {
                setPlaySpeed(rate);
                lastRate = rate;
                isPlaying = true;
                mediaPlayer.start();
            } else {
                if ((lastRate != rate) && (++count > 1)) {
                    count = 0;
                    lastRate = rate;
                    setPlaySpeed(rate);
                }
            }
        }
    }

    private void setPlaySpeed(float f) {
        // MediaPlayer is used only from API 23 up, so on that path this check always passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PlaybackParams params = mediaPlayer.getPlaybackParams();
            params.setSpeed(f);
            mediaPlayer.setPlaybackParams(params);
        }
    }
}
