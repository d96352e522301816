/*
 * Builds a client menu whose entries depend on the arguments and reports the tapped entry to the
 * target fragment. Login appears when isLogin is set, and Kick Out appears when op_mode is present
 * and passes checkOpMode. Cancel is always added last, and the click handler maps positions back
 * to actions from that order.
 */
package com.Melberel.EnJet.View;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.Melberel.EnJet.R;
import com.Melberel.EnJet.utility.NVMUtils;

import connect.gson.metadata.GsonRules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ClientInfoDialogFragment extends DialogFragment {
    private List<String> stringList;
    private OnAddDialogListener callback;

    private boolean isLogin;
    private boolean supportKickout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            isLogin = getArguments().getBoolean("isLogin");

            Serializable op_mode_serial = getArguments().getSerializable("op_mode");
            GsonRules.OpMode op_mode = (op_mode_serial == null)? null : (GsonRules.OpMode) op_mode_serial;
            // A missing op_mode means Kick Out is not offered.
            supportKickout = (op_mode != null) && NVMUtils.checkOpMode(op_mode);
            callback = (ClientInfoDialogFragment.OnAddDialogListener) getTargetFragment();
        } catch (ClassCastException e){
            throw new ClassCastException("Calling Fragment must implement OnAddFriendListener");
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        stringList = new ArrayList<String>();
        if(isLogin) stringList.add(getString(R.string.Login));
        if(supportKickout) stringList.add(getString(R.string.Kick_Out));
        stringList.add(getString(R.string.Cancel));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        return builder.setItems(stringList.toArray(new String[stringList.size()]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
                // Cancel is always the last index. With isLogin, index 0 is Login, and any other
                // index is Kick Out. For example, [Kick Out, Cancel] maps 0 to kick out, while
                // [Login, Kick Out, Cancel] maps 0 to login and 1 to kick out.
                if (which == stringList.size()-1) {
                    callback.onClickCancel();
                }else{
                    if(isLogin && which==0){
                        callback.onClickLogIn();
                    }else{
                        callback.onClickKickOut();
                    }
                }
            }
        }).create();
    }

    public interface OnAddDialogListener {
        void onClickLogIn();
        void onClickKickOut();
        void onClickCancel();
    }
}
