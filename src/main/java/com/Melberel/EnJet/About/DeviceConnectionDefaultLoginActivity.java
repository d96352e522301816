/*
 * Edits the default login used for device connections. The stored account is loaded into two
 * fields, and text watchers mark a field dirty whenever it differs from the loaded value. Save
 * writes the account through NVMUtils only if something changed and the user name is not empty,
 * then closes the screen. Back and the back row close without saving, hiding the keyboard first.
 */
package com.Melberel.EnJet.About;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Melberel.EnJet.BaseActivity;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.fragment.LoadingFragment;
import com.Melberel.EnJet.utility.NVMUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import connect.gson.Account;

public class DeviceConnectionDefaultLoginActivity extends BaseActivity implements View.OnClickListener {
    private static final boolean DEBUG = false;

    private static final String TAG = "DefaultLogin";
    private static DeviceConnectionDefaultLoginActivity mThis = null;
    /**
     * Five change flags. Only slots 3 (user name) and 4 (password) are set in this class, but
     * checkDirty scans all of them.
     */
    private boolean[] dirtyflags = new boolean[] { false, false, false, false, false };

    private LinearLayout layout_back;
    private TextView textview_save;
    private EditText et_user_name;
    private EditText et_password;

    /**
     * Values as loaded, used by the watchers as the baseline for dirtiness.
     */
    private String username ;
    private String password ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_connection_default_login);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = getWindow().getDecorView();
            int flags = decorView.getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }

        FirebaseAnalytics mFirebaseAnalytics = null;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("MenuDefaultconnectSetting", null);

        mThis = this;
        et_user_name = (EditText) findViewById(R.id.et_user_name);
        et_password = (EditText) findViewById(R.id.et_password);
        layout_back = (LinearLayout) findViewById(R.id.layout_back);
        layout_back.setOnClickListener(this);
        textview_save = (TextView) findViewById(R.id.textview_save);
        textview_save.setOnClickListener(this);

        initData();
    }

    private void initData() {
        Account defaultAccount = NVMUtils.getDefaultAccount(this);
        // Null account fields become empty strings, so the watchers' equals checks and setText
        // always get a non-null value.
        username = defaultAccount.username == null ? "" : defaultAccount.username;
        password = defaultAccount.password == null ? "" : defaultAccount.password;
        // The text is set before the watcher is attached, so filling in the loaded value does not
        // mark the field dirty.
        et_user_name.setText(username);
        et_user_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For example, with a loaded name of admin, typing admin2 sets the flag and
                // deleting back to admin clears it again.
                dirtyflags[3] = !s.toString().equals(username);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        et_password.setText(password);
        et_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                dirtyflags[4] = !s.toString().equals(password);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (mThis == this)
            mThis = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layout_back) {
            goBack();
        } else if (id == R.id.textview_save) {
            // onBackPressed is overridden to goBack, so a successful save hides the keyboard and
            // finishes. A failed save keeps the screen open.
            if (setLoginAccount())
                mThis.onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void updateProgress(LoadingFragment fragment, boolean bShow) {
    }

    private void goBack() {
        NVMUtils.hideKeyboard(this);
        finish();
    }


    private boolean setLoginAccount() {
        // Nothing changed, so it reports success without writing and the screen simply closes.
        if (!checkDirty())
            return true;

        String username = et_user_name.getText().toString();
        String password = et_password.getText().toString();

        // Only the user name is required, and it is not trimmed, so a name made of spaces passes.
        // An empty password is saved as is.
        if (username.isEmpty()) {
            procInvalidProfile();
            return false;
        }

        NVMUtils.setDefaultProfile(this, username, password);

        return true;
    }

    private boolean checkDirty() {
        for (int i = 0; i < dirtyflags.length; i++)
            if (dirtyflags[i])
                return true;
        return false;
    }

    private void procInvalidProfile() {
        // Duration 0 is Toast.LENGTH_SHORT.
        Toast.makeText(this, "Invalid profile, please correct it.", 0).show();
    }

    private void showProgress(final boolean bShow) {

    }

}
