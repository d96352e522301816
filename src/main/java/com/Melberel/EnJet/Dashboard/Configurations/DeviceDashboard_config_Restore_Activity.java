/*
 * Lets the user pick a discovered device of the same model as a backup and push that backup's
 * configuration to it. The backup name, local file path and model arrive as intent extras, a
 * BonjourWatcher started in onResume fills the device list, and the search box filters that list
 * through the adapter. Pressing restore either logs in first, when the chosen device differs from
 * the last one logged into, or goes straight to the restore chain. That chain uploads the file,
 * fetches the uploaded file's checksum and size, compares them with the local file, then asks the
 * device to apply it, each step starting the next from its result callback. Login credentials come
 * from the device database, a default account or a dialog, and a successful login saves them back
 * to the database.
 */
package com.Melberel.EnJet.Dashboard.Configurations;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.Adapter.CloneDeviceAdapter;
import com.Melberel.EnJet.BaseActivity;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.fragment.LoadingFragment;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;
import com.Melberel.EnJet.storage.DeviceBackup_Info;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.ApiException;
import com.lorsara.util.connect2.HttpConnectorBase;
import com.lorsara.util.connect2.TransferAgent;
import com.lorsara.util.connect2.gson.GsonRes;
import com.lorsara.util.connect2.gson.SimpleRes;

import connect.HttpConnector;
import connect.bonjour.BonjourWatcher;
import connect.gson.Account;
import connect.gson.DeviceDiscInfo;
import connect.gson.FwImageInfo;
import connect.gson.LoginInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeviceDashboard_config_Restore_Activity extends BaseActivity implements View.OnClickListener, androidx.appcompat.widget.SearchView.OnQueryTextListener {
     /**
      * Set to this in onCreate and cleared in onDestroy; the network callbacks use it as the
      * Context for their toasts.
      */
     private DeviceDashboard_config_Restore_Activity mThis;
    private TextView textview_backup_file_name;
    private RecyclerView recyclerview;
    private RelativeLayout progressMask;
    private Button btn_cancel;
    private Button btn_restore;
    private LinearLayout layout_back;
    private SearchView searchview;
    /**
     * Device database singleton, used to look up and store per-device login accounts; released in
     * onDestroy.
     */
    private BonjourWatcher.BonjourDBHelper helper = null;

    private CloneDeviceAdapter mAdapter;
    /**
     * Display name, local file path and model of the backup, read once from the intent extras;
     * backupUrl is both the file that is uploaded and the file checked against the device's
     * checksum.
     */
    private String backupname;
    private String backupUrl;
    /**
     * Upper-case MAC of the device last logged into successfully; null until the first login, so
     * the first restore always asks to log in.
     */
    private String source_mac = null;
    private DeviceBackup_Info backupProfile;
    private String backupmodel;

    private static final boolean DEBUG = false;
    private static final String TAG = "DeviceDashboard_Restore";

   private BonjourWatcher watcher = null;
   // The watcher holds its listeners weakly; this keeps the listener alive.
   private BonjourWatcher.BonjourEventListener listener;
    /**
     * Every device the watcher reports, of any model; loginResult searches it to copy a device's
     * details into the database.
     */
    private List<BonjourDeviceInfo> bonjourDeviceInfoList = new ArrayList<BonjourDeviceInfo>();
    /**
     * Devices shown in the list: only those matching the backup model, with no MAC appearing
     * twice.
     */
    private ArrayList<DeviceDiscInfo> devicelist = new ArrayList<>();
    /**
     * Created on the UI thread with the activity, and passed to every connector call in this
     * class.
     */
    private Handler handler = new Handler();
    /**
     * Last login target and credentials. loginResult reuses them to prefill the retry dialog, and
     * mac also keys the database entry.
     */
    private String account;
    private String password;
    private String host;
    private int port;
    private String device_name;
    private String mac;
    /**
     * True when the selected device needs a login before restoring; recomputed on each list click
     * and cleared after a successful login.
     */
    private boolean needLogin = false;
    /**
     * Starts as the shared connector; onClick swaps it for the connector of the selected MAC when
     * they differ.
     */
    private HttpConnector conn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_dashboard_config__restore);
        // Dark status-bar icons are available only from API 23, so the flag is added to the
        // existing visibility bits only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView =getWindow().getDecorView();
            int uiOptions =decorView.getSystemUiVisibility()| View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

            decorView.setSystemUiVisibility(uiOptions);

        }

        // get Backup filename and backup file url
        Bundle extra =getIntent().getExtras();
        // Missing extras fall back to empty strings. An empty model matches no device, so the list
        // would then stay empty.
        backupname=extra.getString("backupName","");
        backupUrl=extra.getString("url","");
        backupmodel=extra.getString("model","");
        mThis=this;
        textview_backup_file_name=findViewById(R.id.textview_backup_file_name);
        textview_backup_file_name.setText(backupname);

        recyclerview=findViewById(R.id.recyclerview);
        btn_restore=findViewById(R.id.btn_restore);
        btn_cancel=findViewById(R.id.btn_cancel);
        layout_back=findViewById(R.id.layout_back);

        searchview=findViewById(R.id.search);
        searchview.setOnQueryTextListener(this);
        progressMask=findViewById(R.id.progressmask);

        btn_restore.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        layout_back.setOnClickListener(this);

        // The connector must be set before initView, since the views built there end up calling
        // methods that use conn.
        conn = HttpConnector.getInstance();
        initView();
        initData();


    }

    private void initView() {

        setRestoreButton(true);

        // Reaches into the SearchView's inner text field to recolour its typed text, which
        // SearchView does not expose directly.
        EditText edSearchText = (EditText) searchview.findViewById(androidx.appcompat.R.id.search_src_text);
        edSearchText.setTextColor(getResources().getColor(R.color.search_view_hint_color_grey));
        // Expands the search box so it is always open, then drops focus so the keyboard does not
        // pop up when the screen opens.
        searchview.onActionViewExpanded();
        searchview.setIconified(false);
        searchview.clearFocus();
        searchview.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        NVMUtils.showKeyboard(mThis, v);
                        }
                    }, 200);
                }
            }
        });
        // The adapter keeps its own selection; getSelectedItem returns null until a row is
        // clicked.
        mAdapter = new CloneDeviceAdapter(this,devicelist);
        mAdapter.setOnItemClickListener(new CloneDeviceAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                DeviceDiscInfo info = mAdapter.getSelectedItem();
                if (info == null)
                    return;
                // MACs are compared upper-case. For example, after logging into aa:bb:cc:dd:ee:ff,
                // source_mac is AA:BB:CC:DD:EE:FF, so clicking that row again gives needLogin
                // false and clicking any other row gives true.
                String macAddress = info.mac_addr.toUpperCase();
                // A click re-enables restore, which typing in the search box had turned off.
                needLogin = source_mac == null ? true : !source_mac.equals(macAddress);
                setRestoreButton(true);

            }
        });
        DividerItemDecoration dividerItem = new DividerItemDecoration(this,LinearLayoutManager.VERTICAL);
        recyclerview.addItemDecoration(dividerItem);
        recyclerview.setNestedScrollingEnabled(false);
        recyclerview.setLayoutManager(new LinearLayoutManager(this));
        recyclerview.setAdapter(mAdapter);
    }
    /**
     * Binds the adapter to the still-empty device list; rows appear as the watcher finds devices.
     */
    private void initData() {

        helper = BonjourWatcher.BonjourDBHelper.getInstance(this);
        mAdapter.setdata(devicelist);

    }
    /**
     * The watcher is started from a posted runnable, so it runs after the current frame; the
     * RESUMED check skips the start if the activity paused in between, and the null check keeps a
     * second resume from creating a second watcher.
     */
    @Override
    protected void onResume() {
        super.onResume();
        btn_restore.post(()->{

            if (watcher == null && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                watcher = new BonjourWatcher(this);
                listener = new BonjourWatcher.BonjourEventListener() {
                    public void onWatcherFound(String key, BonjourDeviceInfo deviceInfo) {
                        runOnUiThread(()->{

                            // Watcher events are handled on the UI thread because they change the
                            // adapter's list and the shared lists.
                            bonjourDeviceInfoList.add(deviceInfo);
                            // only list devices of the same model as the backup
                            if (backupmodel.equalsIgnoreCase(deviceInfo.model)) {
                                boolean isFound = false;

                                // The duplicate check is an exact, case-sensitive match on the MAC
                                // string, so a device announced twice is listed once.
                                for (DeviceDiscInfo info : devicelist) {
                                    if (info.mac_addr.equals(deviceInfo.macAddress)) {
                                        isFound = true;

                                    }
                                }
                                if (!isFound) {
                                    devicelist.add(new DeviceDiscInfo(deviceInfo.name, deviceInfo.model, deviceInfo.ipAddress, deviceInfo.ip6Address, deviceInfo.macAddress, deviceInfo.version));
                                    // The same list object is handed back to the adapter to
                                    // refresh it after the add.
                                    mAdapter.setdata(devicelist);

                                }
                            }


                        });

                    }
                    public void onWatcherLost(String key) {
                    }


                    public void onWatcherFailed(BonjourWatcher.BonjourWatchError error, int code, String message) {
                    }
                };
                watcher.addEventListener(listener);
                watcher.startBonjour(true, true);
            }


        });

    }
    /**
     * Stops discovery and drops the watcher so the next onResume builds a fresh one; devices
     * already listed stay in devicelist.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.watcher != null) {
            this.watcher.stopBonjour();
            this.watcher.release();
            this.watcher = null;
        }

    }

    @Override
    public void onDestroy() {
        // Guards against releasing the database helper twice, since mThis is cleared after the
        // first release.
        if(mThis == this ) {
            helper.release();
            mThis = null;
        }
        super.onDestroy();

    }

    @Override
    public void updateProgress(LoadingFragment fragment, boolean start) {

    }

        /**
         * A disabled button is also drawn at half opacity so its state is visible.
         */
        private void setRestoreButton(boolean enable) {
            btn_restore.setEnabled(enable);
            btn_restore.setAlpha(enable ? 1.0f : 0.5f);
        }

        /**
         * First step of the restore chain. Its result goes to uploadRestoreConfigResult, which on
         * success calls checkUploadedRestoreConfigInfo.
         */
        private void uploadRestoreConfig()
        {
            if(conn == null) {
            return;

        }
            conn.uploadRestoreConfig(backupUrl, mThis.handler,
                new HttpConnectorBase.HttpResultHandler() {

                    public void onResult(Object response) {

                        SimpleRes simpleRes = (SimpleRes)response;
                        uploadRestoreConfigResult(simpleRes);
                    }
                    // On error the null result makes uploadRestoreConfigResult hide the mask and
                    // show the failure toast, so the extra showLoading(false) just repeats that.
                    public void onError(Exception error) {
                        uploadRestoreConfigResult((SimpleRes) null);
                        showLoading(false);
                    }
                });
        }


        /**
         * Continues the chain only when the response exists and its reason phrase equals OK in any
         * letter case; otherwise the mask is hidden and a toast shown.
         */
        private void uploadRestoreConfigResult(SimpleRes result) {
            if(result == null) {
                showLoading(false);

                Toast.makeText(this, "fail in upload restore config!", Toast.LENGTH_SHORT).show();
                return;
            }
            if(!result.reason_phrase.equalsIgnoreCase("OK")) {
                showLoading(false);

                Toast.makeText(this,"fail in upload restore config!" , Toast.LENGTH_SHORT).show();
                return ;
            }
            checkUploadedRestoreConfigInfo();
        }

        /**
         * Second step: asks the device for the checksum and size of the file it received.
         */
        private void checkUploadedRestoreConfigInfo() {
            if(conn == null) {
                return;
            }
            boolean result = conn.checkUploadedRestoreConfigInfo(handler, new HttpConnectorBase.HttpResultHandler() {
                @Override
                public void onResult(Object o) {
                    FwImageInfo info = (FwImageInfo) o;
                    checkUploadedRestoreConfigInfoResult(info);

                }

                @Override
                public void onError(Exception e) {
                    checkUploadedRestoreConfigInfoResult((FwImageInfo) null);
                    showLoading(false);
                }
            });
            // A false return means the request was never sent, so no callback will follow and the
            // mask must be hidden here.
            if(!result) {
                showLoading(false);

                Toast.makeText(this, "fail to get restore checksum for " + backupname + "!", Toast.LENGTH_SHORT).show();


            }

        }

        /**
         * The local backup file must exist, match the reported checksum and match the reported
         * size before the device is told to apply it. For example, a 2048-byte file passes the
         * size test only if image_size is 2048; int is widened to long for the comparison.
         */
        private void checkUploadedRestoreConfigInfoResult(FwImageInfo info)
        {
            if(info == null) {
                Toast.makeText(this, "get checksum result failed!", Toast.LENGTH_SHORT).show();
                showLoading(false);
                return ;
            }
            File file = new File(backupUrl);
            if(file.exists() == false) {
                Toast.makeText(this, "Backup config file not found!", Toast.LENGTH_SHORT).show();
                showLoading(false);

                return ;
            }
            if(NVMUtils.checkMD5(info.image_checksum, file) == false) {
                Toast.makeText(this, "Checksum result is not correct!", Toast.LENGTH_SHORT).show();
                showLoading(false);

                return ;
            }
            if(info.image_size.intValue() != file.length()) {
                Toast.makeText(this, "File size is not correct!", Toast.LENGTH_SHORT).show();
                showLoading(false);

                return ;
            }

            doRestoreDevice();


        }
        /**
         * Last step: tells the device to apply the uploaded configuration; any non-200 status
         * keeps the screen open and shows an error.
         */
        private void doRestoreDevice() {
            if(conn == null) {
                return;
            }
            boolean ret = conn.restoreConfig(handler, new HttpConnectorBase.HttpResultHandler() {
                        @Override
                        public void onResult(Object o) {
                            SimpleRes simpleRes = (SimpleRes) o;
                            // Only status 200 closes the screen. The result is RESULT_OK, and
                            // isDeviceUpdate=true tells the caller a device was changed.
                            if (simpleRes.status_code == 200) {
                                Intent intent = new Intent();
                                intent.putExtra("isDeviceUpdate", true);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                Toast.makeText(mThis, "Restore config for " + backupname + " error! ", Toast.LENGTH_SHORT).show();
                            }
                            showLoading(false);
                        }

                        @Override
                        public void onError(Exception e) {
                            showLoading(false);

                            Toast.makeText(mThis, "Restore config for " + backupname + " error! " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
            // As with the checksum request, false means nothing was sent and no callback will hide
            // the mask.
            if(!ret) {
                showLoading(false);

                Toast.makeText(this, "fail to restore config for " + backupname + "!", Toast.LENGTH_SHORT).show();
            }
        }

    /**
     * Restore runs the chain or a login first; cancel stops pending requests and returns RESULT_OK
     * with isDeviceUpdate false; back stops requests and finishes without a result, so the caller
     * gets the platform default of RESULT_CANCELED.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btn_restore:
            {
                DeviceDiscInfo selItem = mAdapter.getSelectedItem();
                if (selItem == null)
                {
                    Toast.makeText(mThis, "Restore item is null!!!", Toast.LENGTH_LONG).show();
                    return;
                }
                // The selected MAC is upper-cased here so it matches source_mac and the database
                // keys used in loginResult.
                mac = selItem.mac_addr.toUpperCase();

                if (mac.isEmpty())
                {
                    Toast.makeText(mThis, "Restore item mac is null!!!", Toast.LENGTH_LONG).show();
                    return;
                }
                // Without a login, the chain starts directly on the current connector, which
                // source_mac showed is already logged into this device.
                if (needLogin) {

                    // Credentials stored for this device win; the default account is used only
                    // when nothing is stored or the stored account is empty, with null fields
                    // turned into empty strings.
                    BonjourDeviceInfo bonjourInfo = helper.queryDeviceInfo(mac);
                    if (bonjourInfo != null && bonjourInfo.account != null && !bonjourInfo.account.isEmpty())  {
                        account = bonjourInfo.account;
                        password = bonjourInfo.password;
                    }
                    else {

                        Account defaultAccount = NVMUtils.getDefaultAccount(this);
                        account = defaultAccount.username == null ? "" : defaultAccount.username;
                        password = defaultAccount.password == null ? "" : defaultAccount.password;
                    }
                    // An IPv6 address wins and is bracketed for use in a host:port string; for
                    // example fe80::1 becomes [fe80::1], while an empty IPv6 field falls back to
                    // the IPv4 address.
                    host = selItem.ipv6_addr.isEmpty() ? selItem.ip_addr : "[" + selItem.ipv6_addr + "]";
                    port = NVMUtils.getHostPort();
                    device_name = selItem.device_name;


                    // The connector must be the one for the selected MAC before logging in, so a
                    // connector bound to a different address is replaced.
                    if (conn != null) {
                        if (!conn.getMacAddress().equalsIgnoreCase(mac)) {
                            conn = HttpConnector.getInstance(mac);
                        }
                    } else {
                        conn = HttpConnector.getInstance();
                        if (conn == null) {
                            return;
                        }
                    }
                    // login either sends the request or opens the credentials dialog when a value
                    // is missing.
                    login(account,password,host,port,device_name);

                } else {
                    showLoading(true);
                    uploadRestoreConfig();
                }




            }
            break;
            case R.id.btn_cancel:
            {
                if(conn != null) {
                    conn.cancelAllRequests();
                }
                Intent intent = new Intent();
                intent.putExtra("isDeviceUpdate", false);
                setResult(RESULT_OK, intent);
                finish();

            }
            break;
            case R.id.layout_back:
                {
                    if(conn != null) {
                        conn.cancelAllRequests();                    }
                    finish();
                }

        }

    }

    /**
     * Both submit and every keystroke filter the list on the lower-cased text and disable restore
     * until a row is clicked again, since the old selection may have been filtered out; returning
     * false leaves default handling in place.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        setRestoreButton(false);
        String userInput = query.toLowerCase();
        if(mAdapter != null)
            mAdapter.filter(userInput);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        setRestoreButton(false);
        String userInput = query.toLowerCase();
        if(mAdapter != null)
            mAdapter.filter(userInput);
        return false;
    }

    /**
     * Any null credential, an empty or null host, or a port of zero or less opens the dialog
     * instead of sending a request.
     */
    private boolean login(String account, String password, String host, int port, String device_name) {
        if (account == null || password == null || host == null || host.isEmpty() || port <= 0) {
            showAskLoginDialog(host, port, account, password, device_name);

            return false;
        } else {

           boolean ret = doLogin(account, password, host, port, device_name);
                // The mask is shown only when the login request was accepted.
                showLoading(ret);
           return ret;

        }

    }

    /**
     * Returns whether the request was sent; the outcome arrives later through loginResult.
     */
    private boolean doLogin(String account, String password, String host, int port, String device_name) {
        if (conn == null)
            return false;
        return this.conn.login(host, port, account, password, handler, new HttpConnectorBase.HttpResultHandler() {
            @Override
            public void onResult(Object response) {
                loginResult(response);
            }

            @Override
            public void onError(Exception error) {

                // An ApiException carries the server's error cause, which loginResult turns into a
                // retry dialog; any other error only hides the mask.
                if (error instanceof ApiException)
                {
                    ApiException apie = (ApiException) error;
                    loginResult(apie.errorCause);
                }
                else {
                    showLoading(false);
                }

            }
        });
    }
    /**
     * A LoginInfo result means success; null, a GsonRes error or anything else reopens the dialog
     * with the account kept and the password cleared.
     */
    private void loginResult(Object result)
    {
        if (result == null)
        {
            showAskLoginDialog(host, port, account, "", device_name);
        }
        else if (result instanceof LoginInfo) {

            // remember the login account for this device
            boolean need_add = !helper.hasData(mac);
            // A device not yet in the database is added by copying its watcher entry with the new
            // credentials. If no watcher entry has that MAC, nothing is stored. A known device
            // only has its account and password updated.
            if (need_add) {
                for (BonjourDeviceInfo info : bonjourDeviceInfoList) {
                    if (info.macAddress.toUpperCase().equals(mac)) {
                        BonjourDeviceInfo deviceInfo = new BonjourDeviceInfo(info);
                        deviceInfo.account = account;
                        deviceInfo.password = password;
                        helper.addData(deviceInfo);
                        break;
                    }
                }

            } else
                helper.updateLoginAccount(mac, account, password);


            // Remembering the MAC lets a later restore on the same device skip the login.
            needLogin = false;
            source_mac = mac;
            showLoading(true);
            uploadRestoreConfig();


        }
        else if (result instanceof GsonRes) {
            GsonRes res = (GsonRes)result;

            showAskLoginDialog(host, port, account, "", device_name);
        }
        else  {
            showAskLoginDialog(host, port, account, "", device_name);
        }



    }
    /**
     * Always hides the mask first, since it can be reached while a login request was showing it.
     */
    private void showAskLoginDialog(String host, int port, String account, String password, String device_name) {


        showLoading(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View v = getLayoutInflater().inflate(R.layout.dialog_login,null);
        TextView label_device = (TextView) v.findViewById(R.id.label_device);
        label_device.setText(device_name);
        EditText etdialog_username = (EditText) v.findViewById(R.id.et_username);
        etdialog_username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus)
                    etdialog_username.setSelection(etdialog_username.getText().length());
            }
        });
        EditText etdialog_password = (EditText) v.findViewById(R.id.et_password);
        etdialog_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus)
                    etdialog_password.setSelection(etdialog_password.getText().length());

            }
        });
        EditText etdialog_hostport = (EditText) v.findViewById(R.id.et_hostport);
        Button bt_cancel = (Button)v.findViewById(R.id.bt_cancel);
        Button bt_submit = (Button)v.findViewById(R.id.bt_submit);

        etdialog_username.setText(account);
        etdialog_password.setText(password);
        String  hostport = host.isEmpty() ? "" : host + ":" + port;
        etdialog_hostport.setText(hostport);
        builder.setView(v);
        AlertDialog alertDialog = builder.show();

        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        // Submitting parses the host:port field, saves the typed credentials to the fields and
        // starts a new login.
        bt_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String account_input = etdialog_username.getText().toString();
                String password_input = etdialog_password.getText().toString();
                String host_input = null;
                int port_input = 0;
                try
                {
                    // Parts 1 and 2 of the parsed string are taken as host and port, and an empty
                    // port becomes 0.
                    String[] urlParts = TransferAgent.parseUrl4Str(etdialog_hostport.getText().toString());
                    host_input = urlParts[1];
                    port_input = urlParts[2].isEmpty() ? 0 : Integer.parseInt(urlParts[2]);
                }
                catch(Exception ex)
                {
                    // If parsing throws, the dialog stays open and nothing is sent.
                    return;
                }
                // check login
                DeviceDashboard_config_Restore_Activity.this.account = account_input;
                DeviceDashboard_config_Restore_Activity.this.password = password_input;
                doLogin(account_input, password_input, host_input, port_input, device_name);

                // The dialog closes whether or not doLogin managed to send the request.
                alertDialog.dismiss();
            }

        });
    }

    /**
     * The progress mask is a full overlay. It stays visible until a callback or failure path sets
     * it to GONE.
     */
    private void showLoading(boolean showProgress) {
        progressMask.setVisibility(showProgress ? View.VISIBLE : View.GONE);
    }

}
