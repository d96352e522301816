/*
 * Shows a login form prefilled from the arguments and reports the outcome, keyed by MAC address,
 * to the target fragment's LoginDialogListener. Submit parses the single host:port field and calls
 * onLoginSubmit. The Cancel button, a parse failure, or cancelling the dialog without a submit
 * calls onLoginCancel. clickOk links the submit path and onCancel, so a submitted login is not
 * also reported as cancelled.
 */
package com.Melberel.EnJet.View;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.Melberel.EnJet.R;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.TransferAgent;

public class LoginDialogFragment extends DialogFragment{
    private EditText etusername;
    private EditText etpassword;
    private EditText ethostport;

    private LoginDialogFragment.LoginDialogListener callback;

    private String username, password, host;
    private int port;
    private String deviceName, macAddress;
    /**
     * Set only after a successful submit, and checked by onCancel.
     */
    private boolean clickOk;

    public interface LoginDialogListener{
        void onLoginSubmit(String host, int port, String username, String password, String macAddress);
        void onLoginCancel(String macAddress);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.deviceName = getArguments().getString("deviceName");
        this.username = getArguments().getString("username");
        this.password = getArguments().getString("password");
        this.host = getArguments().getString("host");
        this.port = getArguments().getInt("port");
        this.macAddress = getArguments().getString("mac");
        this.clickOk = false;
        // Null credentials become empty strings, so the fields and the callback never receive
        // null.
        if (this.username == null)
            this.username = "";
        if (this.password == null)
            this.password = "";
        if (this.host == null || this.host.isEmpty() || this.port <= 0) {
            this.host = "";
            this.port = 0;
        }
        try{
            callback =  (LoginDialogFragment.LoginDialogListener)getTargetFragment();
        }catch (ClassCastException e){
            throw new ClassCastException("Calling Fragment must implement LoginDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogLayout = inflater.inflate(R.layout.dialog_login, null);
        ((TextView) dialogLayout.findViewById(R.id.label_device)).setText(this.deviceName);

        etusername = (EditText) dialogLayout.findViewById(R.id.et_username);
        // Moves the cursor to the end of the prefilled text when the field gains focus.
        etusername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b == true) {
                    etusername.setSelection(etusername.getText().length());
                }
            }
        });
        etpassword = (EditText) dialogLayout.findViewById(R.id.et_password);
        etpassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b == true) {
                    etpassword.setSelection(etpassword.getText().length());
                }
            }
        });
        ethostport = (EditText) dialogLayout.findViewById(R.id.et_hostport);
        Button btcancel = (Button) dialogLayout.findViewById(R.id.bt_cancel);
        Button btsubmit = (Button) dialogLayout.findViewById(R.id.bt_submit);
        // The combined field shows "host:port" only when a host survived the check in onCreate.
        ethostport.setText(this.host.isEmpty() ? "" : this.host + ":" + this.port);
        btcancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() does not trigger onCancel, so this cancel is reported once.
                callback.onLoginCancel(macAddress);

                dismiss();
            }
        });
        btsubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                username = etusername.getText().toString();
                password = etpassword.getText().toString();
                try {
                    // Element 1 is taken as the host and element 2 as the port, and an empty port
                    // becomes 0. Any exception, including a non-numeric port from parseInt, is
                    // handled as a cancel.
                    String urls[] = TransferAgent.parseUrl4Str(ethostport.getText().toString());
                    host = urls[1];
                    port =  (urls[2].isEmpty()) ? 0 : Integer.parseInt(urls[2]);
                }catch (Exception e) {

                    host = "";
                    port = 0;
                    callback.onLoginCancel(macAddress);

                    dismiss();
                    return;
                }

                // Set before the dismiss below, so onCancel cannot report a cancel for this
                // submit.
                clickOk = true;
                NVMUtils.hideKeyboard(getActivity(), btsubmit);
                callback.onLoginSubmit(host, port, username, password, macAddress);

                dismiss();
            }
        });
        builder.setView(dialogLayout);
        return builder.create();
    }

    /**
     * Runs on back press or outside touch. It reports a cancel only when no submit went through.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (!clickOk)
            this.callback.onLoginCancel(macAddress);
        super.onCancel(dialog);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
