/*
 * Lets the user choose a target address, packet size and ping count, checks them, and opens the
 * ping result screen with them as Intent extras. While the screen is resumed a Bonjour watcher
 * runs and adds each discovered device address to a NumberPicker, and onPause stops it. The picker
 * list pickerAddresses is shared state: index 0 is always the manual-entry label,
 * showLanIpAddresses rebuilds the list and showLanIpAddress appends to it, and preparePicker must
 * run after each change so the picker range and formatter match the list. A broadcast-ping path,
 * scanLanIPAddresses then showPingResult, parses replies on a worker thread and feeds the same
 * list.
 */
package com.Melberel.EnJet.Dashboard.Tools;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;

import com.Melberel.EnJet.BaseActivity;
import com.Melberel.EnJet.Dashboard.DeviceDashboardActivity;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.fragment.LoadingFragment;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;
import com.Melberel.EnJet.utility.NVMUtils;
import com.Melberel.EnJet.utility.PingBroadcast;
import com.google.firebase.analytics.FirebaseAnalytics;

import connect.bonjour.BonjourWatcher;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class DeviceDashboard_tools_Ping extends BaseActivity implements View.OnClickListener {

    private final static String TAG = "Tools-Ping";

    /**
     * Starting value of the count field, and also the count used by the broadcast scan in
     * scanLanIPAddresses.
     */
    private final static int DEFAULT_NUM_OF_PING = 8;
    /**
     * onClick accepts packet sizes from MIN_PACK_SIZE to MAX_PACK_SIZE inclusive, so 64 and 20480
     * pass while 63 and 20481 are rejected.
     */
    private final static int MAX_PACK_SIZE = 20480;
    private final static int MIN_PACK_SIZE = 64;
    private final static int DEFAULT_PACKET_SIZE = 64;
    /**
     * onClick accepts ping counts from 1 to 200 inclusive.
     */
    private final static int MIN_NUM_PINGS = 1;
    private final static int MAX_NUM_PINGS = 200;

    private NumberPicker picker;

    private ImageButton btn_back;
    private TextView tv_back;

    private Button btn_ping;
    private EditText edittext_packet_size;
    private EditText edittext_number_of_pings;
    private EditText edittext_ip;

    private LinearLayout details;
    private LinearLayout progress;

    private TextView tv_name;

    /**
     * Picker entries. Index 0 always holds the "Specify manually" label, so real addresses start
     * at index 1, and onValueChange treats value 0 as a switch to manual entry.
     */
    private ArrayList<String> pickerAddresses = new ArrayList<String>();
    private String specAddress = "";

    /**
     * Holds the bare number text. The field itself shows it with packet_size_unit appended
     * whenever it is not focused.
     */
    private String packet_size = null;
    private String number = null;
    private String packet_size_unit = null;

    /**
     * Null means no discovery is running. The runnable posted from onResume checks this before
     * starting a watcher, and onPause resets it to null.
     */
    BonjourWatcher watcher = null;
    // The watcher holds its listeners weakly; this keeps the listener alive.
    BonjourWatcher.BonjourEventListener bonjourListener;
    /**
     * Set by scanLanIPAddresses and cleared by its worker thread when that thread ends. onPause
     * aborts it if a scan is still running.
     */
    private PingBroadcast pinger = null;

    /**
     * Own IP address, fetched lazily on first use and cached so the device never lists itself.
     */
    private String localIpaddr = null;

    //-------------------------- override functions begins --------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_dashboard_tools_ping);

        // super magic to fix the status bar...
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            this.getWindow().getDecorView().setSystemUiVisibility(flags);
        }

        // Logs one analytics event each time the screen is created.
        FirebaseAnalytics.getInstance(this).logEvent("ToolsPing", null);

        btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_back.setOnClickListener(this);
        btn_ping = (Button) findViewById(R.id.btn_ping);
        btn_ping.setOnClickListener(this);

        edittext_ip = (EditText) findViewById(R.id.edittext_ip);

        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_name.setText( DeviceDashboardActivity.getDeviceName() );

        edittext_packet_size = (EditText) findViewById(R.id.edittext_packet_size);
        // The packet field starts as the default plus the unit, for example "64 Bytes", and the
        // count field starts as "8".
        packet_size = String.valueOf( DEFAULT_PACKET_SIZE );
        number = String.valueOf( DEFAULT_NUM_OF_PING );
        packet_size_unit = getString( R.string.Bytes );

        edittext_packet_size.setText( packet_size + " "+ packet_size_unit );
        // On focus the unit is removed so only the number is edited. On blur the typed text is
        // stored and the unit is added back, so typing "128" shows "128 Bytes". If the field is
        // left empty it shows the old value again, but packet_size keeps the empty text, so the
        // next focus falls back to DEFAULT_PACKET_SIZE.
        edittext_packet_size.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    if ((packet_size != null) && !packet_size.isEmpty()) {
                        edittext_packet_size.setText(packet_size);
                    }
                    else {
                        edittext_packet_size.setText( String.valueOf(DEFAULT_PACKET_SIZE) );
                    }

                    // Selecting all the text means the first keystroke replaces the old value.
                    edittext_packet_size.selectAll();
                } else {
                    String old = packet_size;
                    packet_size = edittext_packet_size.getText().toString();
                    edittext_packet_size.setText( ( !((packet_size == null) || packet_size.isEmpty()) ? packet_size : old ) + " "+ packet_size_unit );
                }
            }
        });
        // disable edittext auto focus
        if ( edittext_packet_size.isFocused() ) {
            edittext_packet_size.clearFocus();
        }

        edittext_number_of_pings = (EditText) findViewById(R.id.edittext_number_of_pings);
        edittext_number_of_pings.setText( number );
        // Works like the packet size listener but with no unit. Empty input on blur shows the
        // previous count again.
        edittext_number_of_pings.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {

                    if ((number != null) && !number.isEmpty()) {
                        edittext_number_of_pings.setText(number);
                    }
                    else {
                        edittext_number_of_pings.setText( String.valueOf(DEFAULT_NUM_OF_PING) );
                    }

                    edittext_number_of_pings.selectAll();
                } else {
                    String old = number;
                    number = edittext_number_of_pings.getText().toString();
                    edittext_number_of_pings.setText( !number.isEmpty() ? number : old );
                }
            }
        });

        edittext_ip.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Ping stays disabled while the address field is empty, and this includes the moment a
            // picker change to manual entry clears it.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                btn_ping.setEnabled( s.length() != 0 );
            }
        });

        details = (LinearLayout) findViewById(R.id.collapse_target);
        progress = (LinearLayout) findViewById(R.id.progressbar);

        // add NumberPicker to dialog
        View vNumberPicker = findViewById(R.id.number_picker);
        // The picker comes from an embedded dialog layout. Its own buttons are hidden because a
        // picker change takes effect at once through onValueChange.
        picker = (NumberPicker) vNumberPicker.findViewById(R.id.dialog_number_picker);
        vNumberPicker.findViewById(R.id.layout_button).setVisibility( View.GONE );

    }

    @Override
    public void onResume() {

        super.onResume();
        // this will run since onCreate is finished
        // or onCreate and onResume runs at same time, onCreate runs first
        btn_back.post(new Runnable() {
            @Override
            public void run() {
                // for whatever reason, there may be more than one onResume() executions
                if (watcher == null && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {

                    // Bonjour may never report a device, so manual entry and ping stay available
                    // while the search runs.
                    details.setVisibility( View.VISIBLE );
                    btn_ping.setVisibility( View.VISIBLE );
                    progress.setVisibility( View.VISIBLE );
                    watcher = new BonjourWatcher( DeviceDashboard_tools_Ping.this );

                    // Discovery starts from a list that holds only the manual-entry option, so the
                    // picker is usable before any device is found.
                    pickerAddresses.clear();
                    pickerAddresses.add(getString(R.string.Specify_manually));
                    preparePicker();

                    bonjourListener = new BonjourWatcher.BonjourEventListener() {
                        @Override
                        public void onWatcherFound( String macAddress, BonjourDeviceInfo device ) {
                            DeviceDashboardActivity.getDeviceIp();

                            // showLanIpAddress touches views and the picker, so the update is
                            // handed to the UI thread.
                            DeviceDashboard_tools_Ping.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showLanIpAddress( device.ipAddress );
                                }
                            });
                        }

                        @Override
                        public void onWatcherLost(String macAddress) {
                            Log.d(TAG, "Removed mac : " + macAddress);
                        }

                        // A failure only hides the progress bar, which leaves the form usable for
                        // manual entry.
                        @Override
                        public void onWatcherFailed(BonjourWatcher.BonjourWatchError type, int errorCode, String message) {
                            DeviceDashboard_tools_Ping.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showProgress(false);
                                }
                            });
                        }
                    };
                    watcher.addEventListener(bonjourListener); // save for release later
                    watcher.startBonjour(true, false);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Aborting makes the scan worker skip posting results to an activity that is no longer in
        // front.
        if ( pinger != null ) {
            pinger.abort();
        }

        if ( (watcher != null) ) {
            // The watcher is stopped, released and cleared, so the next onResume builds a new one
            // and fills a fresh list.
            watcher.stopBonjour();
            watcher.release();
            watcher = null;
        }

        NVMUtils.hideKeyboard(this);
    }

    //-------------------------- LAN related functions begins --------------------------

    private void scanLanIPAddresses() {
        // Hides the form and the ping button until showPingResult or showLanIpAddresses turns
        // progress off again.
        showProgress(true);

        // get the broadcast IP and send ping
        pinger = new PingBroadcast(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] pingResult = null;
                String broadcastIp = null;
                // A lookup failure is only logged. broadcastIp then stays null and is passed to
                // ping unchanged.
                try {
                    broadcastIp = pinger.getBroadcastAddress().getHostAddress();
                    Log.d(TAG, "broadcast IP: " + broadcastIp);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                // This blocking call runs on the worker thread and sends DEFAULT_NUM_OF_PING pings
                // to the broadcast address.
                pingResult = pinger.ping(broadcastIp, DEFAULT_NUM_OF_PING);
                // Results are posted only if onPause has not aborted the scan. Posting through a
                // view runs showPingResult on the UI thread.
                if (!pinger.isAborted()) {
                    final String[] pingResultCopy = pingResult;
                    btn_back.post(new Runnable() {
                        @Override
                        public void run() {
                            showPingResult(pingResultCopy);
                        }
                    });
                }

                // clear the instance, we won't need anymore
                pinger = null;
            }
        }).start();

    }

    /**
     * Passing null leads to the "cannot get" toast. Otherwise only entries with a non-empty
     * address that differs from the device's own IP are forwarded.
     */
    private void showBonjourDevices(ArrayList<BonjourDeviceInfo> bonjourDevices) {
        if (bonjourDevices == null) {
            showLanIpAddresses(null);
        }
        else {
            String myIp = DeviceDashboardActivity.getDeviceIp();
            ArrayList<String> bonjourAddresses = new ArrayList<String>();

            for (BonjourDeviceInfo device : bonjourDevices) {

                if ( (device.ipAddress != null) && !device.ipAddress.isEmpty() && !device.ipAddress.equals(myIp) ) {
                    bonjourAddresses.add( device.ipAddress );
                }
            }

            showLanIpAddresses(bonjourAddresses);
        }
    }

    /**
     * Keeps each distinct replying address, in order of first reply. Broadcast replies repeat once
     * per ping, so duplicates are dropped.
     */
    private void showPingResult(String[] pingResult) {
        if ( (pingResult != null) && (pingResult.length != 0)) {
            List<String> list = new ArrayList<String>();

            for (int i = 0; i < pingResult.length; ++i) {
                String[] p = pingResult[i].split(" ");

                try {
                    // Lines with too few words throw an index error, and they are skipped the same
                    // way as lines that do not match.
                    if (p[1].equals("bytes") && p[2].equals("from")) {

                        String address = p[3].substring( 0, p[3].length() -1 );

                        boolean bFound = false;
                        for( String a : list ) {
                            if (a.equals(address)) {
                                bFound = true;
                                break;
                            }
                        }
                        if ( !bFound ) {
                            list.add( address );
                        }
                    }
                }
                catch (Exception e) {
                    // skip
                }
            }

            // If no line matched, the list is empty, and this gives the same toast as a null
            // result.
            showLanIpAddresses(list);
        }
        else {
            showLanIpAddresses(null);
        }
    }

    /**
     * Rebuilds the picker list from scratch, with the manual-entry option first and the device's
     * own address left out. When nothing is found the picker holds only the manual option.
     */
    private void showLanIpAddresses(List<String> addresses) {
        showProgress(false);
        pickerAddresses.clear();
        pickerAddresses.add(getString(R.string.Specify_manually));

        if ((addresses == null) || (addresses.size() == 0)) {
            Toast.makeText(this, "cannot get LAN IP bonjourAddresses!", Toast.LENGTH_SHORT).show();
        }
        else {
            if ( localIpaddr == null ) {
                localIpaddr = DeviceDashboardActivity.getDeviceIp();
            }
            for (int i = 0; i < addresses.size(); ++i) {
                String ip = addresses.get(i);
                // skip the device's own address
                if (ip.equals(localIpaddr)) {
                    continue;
                }
                pickerAddresses.add(ip);
            }
        }

        preparePicker();
    }

    /**
     * Adds one address at a time as Bonjour reports it. Duplicates return before touching the
     * progress bar. Any other non-empty address hides the progress bar, even one that is then
     * dropped because it is the device's own IP.
     */
    private void showLanIpAddress(String newAddr) {
        if ( (newAddr != null) && !newAddr.isEmpty() ) {
            if ( pickerAddresses.contains(newAddr) ) {
                return;
            }

            if ( localIpaddr == null ) {
                localIpaddr = DeviceDashboardActivity.getDeviceIp();
            }

            showProgress(false);

            if ( newAddr.equals(localIpaddr) ) {
                return;
            }

            pickerAddresses.add(newAddr);
            preparePicker();
        }
    }

    //-------------------------- private functions begins --------------------------

    private void showProgress(boolean bOn) {
        if ( bOn ) {
            details.setVisibility( View.GONE );
            progress.setVisibility( View.VISIBLE );
            btn_ping.setVisibility( View.GONE );
        }
        else {
            details.setVisibility( View.VISIBLE );
            progress.setVisibility( View.GONE );
            btn_ping.setVisibility( View.VISIBLE );
        }
    }

    private void preparePicker() {
        picker.setWrapSelectorWheel(false);
        picker.setMinValue(0);
        // The range is 0 to size-1, so a list holding only the manual option gives a picker with
        // one entry.
        picker.setMaxValue(pickerAddresses.size()-1);
        // The formatter shows the address text in place of the index.
        picker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return pickerAddresses.get(i);
            }
        });

        // Keeps the current selection when the list changes. Entries are compared to the address
        // field without regard to case or surrounding spaces, and if none matches the picker falls
        // back to index 0, the manual option.
        String selected = edittext_ip.getText().toString().trim().toUpperCase();

        int curr = 0;
        for ( int i=0; i<pickerAddresses.size(); ++i ) {
            if ( pickerAddresses.get(i).toUpperCase().equals(selected) ) {
                curr = i;
                break;
            }
        }

        picker.setValue( curr  );
        picker.setOnValueChangedListener( new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {

                String sel = "";
                // specify manually
                if ( i1 == 0 ) {
                    edittext_ip.setText("");
                    edittext_ip.setCursorVisible(true);
                    edittext_ip.setEnabled(true);
                    edittext_ip.setTextColor(getResources().getColor(R.color.text_color_grey));
                    edittext_ip.requestFocus();
                }
                else if ( i1 < pickerAddresses.size() ) {
                    sel = pickerAddresses.get(i1);

                    edittext_ip.setCursorVisible(false);
                    edittext_ip.setEnabled(false);
                    edittext_ip.setText(sel);
                    edittext_ip.setTextColor(getResources().getColor(R.color.text_color_grey));
                }

                btn_ping.setEnabled( !sel.isEmpty() );
            }
        });

        // component of the EditText inside picker is protected, fix the input so you can't type in the picker
        try {
            // Reads NumberPicker's private input field by name. If the field does not exist, the
            // error is only printed and the picker keeps its normal input.
            Field f = NumberPicker.class.getDeclaredField("mInputText");
            f.setAccessible(true);
            EditText inputText = (EditText)f.get(picker);
            //removes the cursor
            inputText.setFilters(new InputFilter[0]);
            //hide keyboard
            inputText.setVisibility( View.INVISIBLE );
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    //-------------------------- inherited function begins --------------------------

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_ping:
                String packetSize = "0";
                String numString = "0";

                // The address text must pass NVMUtils.isValidUrl before any number is checked.
                if ( !NVMUtils.isValidUrl( edittext_ip.getText().toString() ) ) {
                    NVMUtils.showErrorAlert(
                            this,
                            getString(R.string.Error),
                            String.format(getString(R.string.Is_Invalid), getString(R.string.IP_Address)),
                            null
                    );
                    return;
                }
                else {
                    packetSize = edittext_packet_size.getText().toString();
                    // The unit is removed only while the field is not focused, so "64 Bytes"
                    // becomes "64". A focused field already holds the bare number.
                    if ( packetSize.endsWith(packet_size_unit) ) {
                        packetSize = packetSize.split(" ")[0];
                    }
                    numString = edittext_number_of_pings.getText().toString();
                }

                //check range
                try {
                    // Non-numeric text such as "" or "abc" throws and gets the same error message
                    // as a value out of range, such as "10".
                    int nPktSize = Integer.parseInt(packetSize);
                    if ( (nPktSize < MIN_PACK_SIZE ) || ( nPktSize > MAX_PACK_SIZE ) ) {
                        NVMUtils.showErrorAlert(
                                this,
                                getString(R.string.Error),
                                String.format(getString(R.string.InvalidPacketSizeMessage), MIN_PACK_SIZE, MAX_PACK_SIZE),
                                null
                        );
                        return;
                    }
                }
                catch(Exception e)
                {
                    NVMUtils.showErrorAlert(
                            this,
                            getString(R.string.Error),
                            String.format(getString(R.string.InvalidPacketSizeMessage), MIN_PACK_SIZE, MAX_PACK_SIZE),
                            null
                    );
                    return;
                }

                try {
                    // The count is checked the same way, so "0", "201" and empty text are all
                    // rejected.
                    int nNumber = Integer.parseInt(numString);
                    if ( (nNumber < MIN_NUM_PINGS ) || ( nNumber > MAX_NUM_PINGS ) ) {
                        NVMUtils.showErrorAlert(
                                this,
                                getString(R.string.Error),
                                String.format(getString(R.string.InvalidPingsMessage), MIN_NUM_PINGS, MAX_NUM_PINGS),
                                null
                        );
                        return;
                    }
                }
                catch (Exception e) {
                    NVMUtils.showErrorAlert(
                            this,
                            getString(R.string.Error),
                            String.format(getString(R.string.InvalidPingsMessage), MIN_NUM_PINGS, MAX_NUM_PINGS),
                            null
                    );
                    return;
                }

                // Both parses here always succeed because the values were checked above. The
                // extras keys ip, packet_size, number and name are what the result activity
                // receives.
                Bundle extras =  new Bundle();
                extras.putString("ip", edittext_ip.getText().toString());
                extras.putInt("packet_size", Integer.parseInt(packetSize));
                extras.putInt("number", Integer.parseInt(numString));
                extras.putString("name", tv_name.getText().toString());
                Intent tools_ping_result = new Intent(this, DeviceDashboard_tools_Ping_result.class);
                tools_ping_result.putExtras(extras);
                startActivity(tools_ping_result);
                break;
            case R.id.btn_back:
            case R.id.tv_back:
                finish();

                break;
            default:
                break;
        }
    }

    /**
     * Progress changes from a LoadingFragment are ignored on this screen.
     */
    @Override
    public void updateProgress( LoadingFragment frag, boolean bVisible ) {
        // do nothing
    }


}
