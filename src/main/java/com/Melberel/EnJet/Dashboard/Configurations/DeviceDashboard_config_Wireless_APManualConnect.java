/*
 * Form for entering an SSID, an encryption flag, a passphrase and an auth type, which checks the
 * values on save and returns them as result extras. onCreate pre-fills the form from the intent
 * extras. The first edit, or a toggle of the checkbox, sets dirty and reveals Save. On Save,
 * onClick checks the SSID and, when encryption is on, the passphrase, then goBack packs RESULT_OK.
 * Back returns RESULT_CANCELED.
 */
package com.Melberel.EnJet.Dashboard.Configurations;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Melberel.EnJet.BaseActivity;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.fragment.LoadingFragment;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import connect.gson.metadata.GsonRules;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class DeviceDashboard_config_Wireless_APManualConnect extends BaseActivity  implements
        View.OnClickListener{
    private final static String TAG = "Config-APManual";

    private EditText et_ssid,et_passphrase;
    private CheckBox cb_encrypt;
    private TextView textview_auth,tv_save;
    private LinearLayout layout_encryption;

    private String ssidid = null;
    /**
     * Set by the first edit or encryption toggle and never reset, so Save stays visible from then
     * on.
     */
    private boolean dirty = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //------------------------------------------------------------------
        // Layout
        //------------------------------------------------------------------
        setContentView(R.layout.fragment_device_connection_groupset_apmanualconnect_info);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int flags = getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
            getWindow().setStatusBarColor(getColor(R.color.btn_color_default_grey_stroke));
        }

        //------------------------------------------------------------------
        // Menu
        //------------------------------------------------------------------
        RelativeLayout layoutBack = (RelativeLayout)findViewById(R.id.layout_back);
        layoutBack.setOnClickListener(this);

        TextView tv = (TextView)findViewById(R.id.tv_groupset);
        tv.setVisibility(View.GONE);

        tv = (TextView)findViewById(R.id.tv_site_survey);
        tv.setVisibility(View.INVISIBLE);

        tv_save = (TextView)findViewById(R.id.tv_save);
        tv_save.setOnClickListener(this);

        Button btnNext = (Button)findViewById(R.id.btn_next);
        btnNext.setVisibility(View.GONE);

        //------------------------------------------------------------------
        // SSID
        //------------------------------------------------------------------
        layout_encryption = (LinearLayout) findViewById(R.id.layout_encryption);
        cb_encrypt = (CheckBox) findViewById(R.id.cb_encrypt);
        cb_encrypt.setOnClickListener(this);

        textview_auth = (TextView) findViewById(R.id.textview_auth);
        // Default shown when the caller sends no auth type; it comes from GsonRules.AuthType,
        // while the picker offers AuthType2 values.
        textview_auth.setText(GsonRules.AuthType.AES.getTag());
        textview_auth.setOnClickListener(this);

        et_ssid = ((EditText) this.findViewById(R.id.et_ssid));
        // Both watchers only reveal Save on the first change; setText during pre-fill also fires
        // them.
        et_ssid.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before,int count) {

                if(!dirty) {
                    dirty = true;
                    tv_save.setVisibility(View.VISIBLE);
                }
            }
        });

        et_passphrase   = ((EditText) this.findViewById(R.id.et_passphrase));
        et_passphrase.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before,int count) {

                if(!dirty) {
                    dirty = true;
                    tv_save.setVisibility(View.VISIBLE);
                }
            }
        });



        // When extras are present the auth field is disabled and dimmed, so its picker cannot be
        // opened. The picker can only be reached when the screen starts without extras.
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null) {
            ssidid      = bundle.getString("ssid", null); //SSID ID

            String ssid_name = bundle.getString("ssid_name", null);
            String passphrase = bundle.getString("passphrase", null);
            Boolean encrypt = bundle.getBoolean("encryption",false);
            String auth_type  = bundle.getString("auth_type",null);

            if(ssid_name!=null) et_ssid.setText(ssid_name);
            if(passphrase!=null) et_passphrase.setText(passphrase);
            if(auth_type!=null) textview_auth.setText(auth_type);

            textview_auth.setEnabled(false);
            textview_auth.setAlpha(.5f);

            // showEncryption also sets dirty, so Save is visible as soon as a pre-filled screen
            // opens.
            cb_encrypt.setChecked(encrypt);
            showEncryption(encrypt);
        }
    }

    /**
     * The picker value is an index into optionList: 0 gives AES, 1 gives TKIP. The current text,
     * trimmed and upper-cased, is passed as the initial choice.
     */
    private void showAuthTypeDialog(){
        List optionList = new ArrayList();
        optionList.add(GsonRules.AuthType2.AES);
        optionList.add(GsonRules.AuthType2.TKIP);

        String orig = textview_auth.getText().toString().trim().toUpperCase();
        NVMUtils.showEnumListPicker(DeviceDashboard_config_Wireless_APManualConnect.this,optionList,orig,new View.OnClickListener() {
            @Override

            public void onClick(View view) {

                NumberPicker np = (NumberPicker)view;
                GsonRules.AuthType2 target = (GsonRules.AuthType2)optionList.get(np.getValue());
                textview_auth.setText(target.getTag());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        switch (id) {
            case R.id.layout_back:
                goBack(null,null,false,null);
                break;
            case R.id.cb_encrypt:
                showEncryption(((CheckBox)view).isChecked());
                break;
            case R.id.tv_save:

                // The passphrase is read even when encryption is off and is returned as entered.
                String ssid_name = et_ssid.getText().toString();
                boolean encrypt = cb_encrypt.isChecked();
                String passphrase = et_passphrase.getText().toString();
                String auth_type = null;

                String safe_rule = ".*";

                Pattern pattern = AttributeValidator.getPattern(safe_rule,true);
                // The SSID must be 1 to 32 characters; for example, a 33-character name is
                // rejected before any passphrase check.
                if(ssid_name.length()<1 || !pattern.matcher(ssid_name).matches() || ssid_name.length()>32){
                    NVMUtils.showInvalidAlert(this,String.format(getString(R.string.Is_Invalid),getString(R.string.SSID)));
                    return;
                }

                if(encrypt) {

                    // Accepts 8 to 63 ASCII characters, or exactly 64 hex digits.
                    safe_rule = "^[\\x00-\\x7F]{8,63}$|^[0-9a-fA-F]{64}$";
                    pattern = AttributeValidator.getPattern(safe_rule,true);

                    // Length is checked first so a wrong length gets its own message. Example: 64
                    // characters that are not all hex pass here but fail the pattern and show
                    // Password_Invalid.
                    if(passphrase.length()<8 || passphrase.length()>64)
                    {
                        NVMUtils.showInvalidAlert(this,getString(R.string.Password_Length_Invalid));
                        return;
                    }

                    if(!pattern.matcher(passphrase).matches())
                    {
                        NVMUtils.showInvalidAlert(this,getString(R.string.Password_Invalid));
                        return;
                    }

                    // Set only when encrypted; otherwise it stays null and goBack sends an empty
                    // string.
                    auth_type = textview_auth.getText().toString();
                }

                goBack(ssid_name,passphrase,encrypt,auth_type);
                break;
            case R.id.textview_auth:
                showAuthTypeDialog();
                break;
        }
    }

    /**
     * A non-null name yields RESULT_OK, with a null passphrase or auth type turned into "". The
     * keyboard is hidden before finishing in both cases.
     */
    private void goBack(String ssid_name,String passphrase,boolean encrypt,String auth_type){

        if(ssid_name!=null){

            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("ssid_name", ssid_name);

            if(passphrase!=null) bundle.putString("passphrase", passphrase);
            else                 bundle.putString("passphrase", "");

            bundle.putString("auth_type", (auth_type==null?"":auth_type));

            bundle.putString("ssid", ssidid);
            bundle.putBoolean("encryption",encrypt);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);

        }else setResult(RESULT_CANCELED);

        NVMUtils.hideKeyboard(this);

        finish();
    }

    /**
     * Hiding the encryption section does not clear the passphrase field, which Save still reads.
     */
    private void showEncryption(boolean show){
        if(!dirty) {
            dirty = true;
            tv_save.setVisibility(View.VISIBLE);
        }

        layout_encryption.setVisibility(show?View.VISIBLE:View.GONE);
    }

    @Override
    public void updateProgress(LoadingFragment loadingFragment, boolean b) {

    }
}
