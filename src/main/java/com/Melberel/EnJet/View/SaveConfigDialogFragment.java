/*
 * Shows a three-item list dialog (Save, Discard, Cancel) and reports the choice to the target
 * fragment, along with the page number it was given in its arguments. onCreate reads currentPage
 * and takes the target fragment as the callback. onCreateDialog builds the list, and its click
 * handler maps position 0 to save, 1 to discard and any other position to cancel.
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

public class SaveConfigDialogFragment extends DialogFragment {
    private OnAddDialogListener callback;
    private List<String> stringList;
    private int currentPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Defaults to 0 when the key is absent; the arguments bundle itself must be set, since
            // it is used without a null check.
            currentPage = getArguments().getInt("currentPage", 0);
            // The cast enforces that the target implements the listener, so a target of the wrong
            // type fails during onCreate.
            callback = (OnAddDialogListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling Fragment must implement OnAddFriendListener");
        }
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        stringList = new ArrayList<String>();
        stringList.add(getString(R.string.Save));
        stringList.add(getString(R.string.btn_discard));
        stringList.add(getString(R.string.Cancel));

        return new AlertDialog.Builder(getActivity())
                .setItems(stringList.toArray(new String[stringList.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before the callback runs. Only save and discard
                        // receive the page number.
                        dismiss();
                        if ( which == 0 ) callback.onClickSave(currentPage);
                        else if ( which == 1 ) callback.onClickDiscard(currentPage);
                        else callback.onClickCancel();
                    }
                })
                .create();
    }
    public interface OnAddDialogListener {
        void onClickSave(int currentPage);
        void onClickDiscard(int currentPage);
        void onClickCancel();
    }
}
