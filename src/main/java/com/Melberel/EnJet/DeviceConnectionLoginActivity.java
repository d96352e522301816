/*
 * Edits the stored login account for a discovered device, passed in as a serialized
 * BonjourDeviceInfo under "info". Name and IP come from the device and the port is the
 * HttpConnector default. User name and password come from the Bonjour database record keyed by the
 * upper-cased MAC, or are blank if there is none. Text watchers mark the account fields dirty when
 * they differ from the loaded values. On save, dirty input is written either as a new record or as
 * an update. RESULT_OK with the item is returned only when a new record was added; other paths
 * leave through onBackPressed.
 */
package com.Melberel.EnJet;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Melberel.EnJet.fragment.LoadingFragment;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;
import com.Melberel.EnJet.utility.NVMUtils;

import connect.HttpConnector;
import connect.bonjour.BonjourWatcher;

public class DeviceConnectionLoginActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "DefaultLogin";
    private static final boolean DEBUG = false;

    /**
     * Holds the most recently created instance; onDestroy releases the helper only when the
     * instance being destroyed is still that one.
     */
    private static DeviceConnectionLoginActivity mThis = null;
    private BonjourDeviceInfo item;
    private String mac;
    private String devicename;
    private String hostip;
    private String hostport;
    private String username;
    private String password;

    /**
     * Only indexes 3 (user name) and 4 (password) are written here; checkDirty treats the form as
     * changed if any entry is true.
     */
    private boolean[] dirtyflags = {false, false, false, false, false};

    private RelativeLayout layout_back;
    private TextView textview_save;

    private TextView et_name;
    private EditText et_ip;
    private EditText et_port;
    private EditText et_user_name;
    private EditText et_password;

    private BonjourWatcher.BonjourDBHelper helper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_connection_login);
        // On Android M and later, use dark status bar icons
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            int flags = getWindow().getDecorView().getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);

        }
        mThis = this;

        et_name = (TextView) this.findViewById(R.id.et_name);
        et_ip = (EditText) this.findViewById(R.id.et_ip);
        et_port = (EditText) this.findViewById(R.id.et_port);
        et_user_name = (EditText) this.findViewById(R.id.et_user_name);
        et_password = (EditText) this.findViewById(R.id.et_password);

        layout_back = (RelativeLayout) this.findViewById(R.id.layout_back);
        layout_back.setOnClickListener(this);
        textview_save = (TextView) this.findViewById(R.id.textview_save);
        textview_save.setOnClickListener(this);

        // The helper must exist before initData, which queries it.
        if(helper == null)
            helper = BonjourWatcher.BonjourDBHelper.getInstance(this);

        initData();
    }

    private void initData() {
        Bundle mBundle = getIntent().getExtras();
        // Without an "info" extra nothing is loaded or watched: the fields stay empty, no flag can
        // turn dirty, and save just goes back.
        if(mBundle != null && mBundle.containsKey("info")) {
            item = (BonjourDeviceInfo)mBundle.getSerializable("info");
            mac = item.macAddress;
            devicename = item.name;
            hostip = item.ipAddress;
            hostport = "" + HttpConnector.DEFAULT_PORT;
            // The lookup key is upper-cased, e.g. "aa:bb" is looked up as "AA:BB".
            BonjourDeviceInfo data = helper.queryDeviceInfo(mac.toUpperCase());
            if (data == null) {
                username = "";
                password = "";
            } else {
                username = data.account;
                password = data.password;
            }

            et_name.setText(devicename);
            et_ip.setText(hostip);
            et_port.setText(hostport);
            et_user_name.setText(username);
            // setText runs before the watcher is attached, so filling the field with the loaded
            // value does not mark it dirty.
            et_user_name.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int i, int j, int k) {
                }

                @Override
                public void onTextChanged(CharSequence s, int i, int j, int k) {
                    // The flag compares against the loaded value instead of only recording an
                    // edit, so typing and then erasing back to the original clears it again.
                    dirtyflags[3] = !s.toString().equals(username);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            et_password.setText(password);
            et_password.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int i, int j, int k) {
                }

                @Override
                public void onTextChanged(CharSequence s, int i, int j, int k) {
                    // Same comparison as for the user name, against the loaded password.
                    dirtyflags[4] = !s.toString().equals(password);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }
    @Override
    public void onDestroy() {
        if(mThis == this) {
            helper.release();
            mThis = null;
        }
        super.onDestroy();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_back:
                onBackPressed();

                break;
            case R.id.textview_save:
                // True only when a new record was added; then the item carrying the typed account
                // goes back with RESULT_OK. An update, unchanged input or invalid input leaves
                // through onBackPressed instead.
                if (setLoginAccount()) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("info", item);
                    setResult(RESULT_OK, new Intent().putExtras(bundle));

                    finish();
                } else {
                    onBackPressed();
                }

                break;
            default:
                break;
        }
    }

    public void onBackPressed(){
        // Hides the keyboard before the activity closes, both for the back control and for the
        // system back key.
        NVMUtils.hideKeyboard(this);

        super.onBackPressed();
    }

    private boolean setLoginAccount() {
        // With no dirty flag, nothing is saved.
        if(checkDirty() == false)
            return false;

        String accountName = et_user_name.getText().toString();
        String accountPassword = et_password.getText().toString();

        // An empty user name is rejected with a toast; an empty password is accepted.
        if(accountName.isEmpty()) {
            procInvalidProfile();

            return false;
        }

        // For a new record the typed account is copied into item before it is stored, which is the
        // item sent back by onClick. An existing record is updated and false is returned, so no
        // result is set.
        if (helper.hasData(mac.toUpperCase()) == false) {
            item.account = accountName;
            item.password = accountPassword;
            helper.addData(item);
            return true;
        } else {
            helper.updateLoginAccount(mac, accountName, accountPassword);
            return false;
        }
    }

    /**
     * Reads all five fields, checks the IP and port pair, and stores them with the name and
     * account as the default profile through NVMUtils, returning its outcome.
     */
    private boolean procDataChange() {
        String profileName = et_name.getText().toString();
        String defaultIP = et_ip.getText().toString();
        String defaultPort = et_port.getText().toString();
        String accountName = et_user_name.getText().toString();
        String accountPassword = et_password.getText().toString();
        int iPort = 0;

        // A port that is empty or fails to parse leaves iPort at 0.
        try {
            if(defaultPort.isEmpty() == false) {
                iPort = Integer.parseInt(defaultPort);
            }
        } catch(Exception e) {
        }

        // IP and port must be both given or both absent: an IP with port "" gives 0 and fails, an
        // empty IP with port 80 fails, and any negative port fails. An empty IP with an empty port
        // passes.
        if((iPort < 0) || ((defaultIP.isEmpty() == true) && (iPort != 0)) ||
                ((defaultIP.isEmpty() == false) && (iPort == 0))) {
            return false;
        }

        return NVMUtils.setDefaultProfile(this, profileName, defaultIP, iPort, accountName, accountPassword);
    }

    private boolean checkDirty() {
        // Any single true flag is enough for a save to go ahead.
        for(int i = 0; i < dirtyflags.length; ++i) {
            if(dirtyflags[i] == true) {
                return true;
            }
        }

        return false;
    }

    private void procInvalidProfile() {
        Toast.makeText(this, "Invalid profile, please correct it.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void updateProgress(LoadingFragment fragment, boolean Progress) {

    }

}
