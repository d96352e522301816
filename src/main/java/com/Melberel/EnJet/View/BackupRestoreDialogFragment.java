/*
 * Shows a three-item list of Backup, Restore and Cancel, and reports the choice to the target
 * fragment through OnAddDialogListener. The target is cast in onCreate, and each tap dismisses the
 * dialog before the callback runs.
 */
package com.Melberel.EnJet.View;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.Melberel.EnJet.R;

import java.util.ArrayList;
import java.util.List;

public class BackupRestoreDialogFragment extends DialogFragment {
    private List<String> stringList;
    private OnAddDialogListener callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // A target of the wrong type is rethrown with a message. A null target passes the cast
            // and leaves callback null.
            callback = (BackupRestoreDialogFragment.OnAddDialogListener) getTargetFragment();
        } catch (ClassCastException e){
            throw new ClassCastException("Calling Fragment must implement OnAddFriendListener");
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        stringList = new ArrayList<String>();
        stringList.add(getString(R.string.Backup));
        stringList.add(getString(R.string.Restore));
        stringList.add(getString(R.string.Cancel));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Indices follow the stringList order: 0 is backup, 1 is restore, and any other index is
        // cancel.
        return builder.setItems(stringList.toArray(new String[stringList.size()]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
                if (which == 0) {
                    callback.onClickBackup();
                } else if (which == 1) {
                    callback.onClickRestore();
                } else {
                    callback.onClickCancel();
                }
            }
        }).create();

    }

    public interface OnAddDialogListener {
        void onClickBackup();
        void onClickRestore();
        void onClickCancel();
    }
}
