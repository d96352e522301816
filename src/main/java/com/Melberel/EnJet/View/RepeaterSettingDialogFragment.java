/*
 * Shows a list dialog of repeater actions and routes the chosen item to the target fragment, which
 * must implement OnAddDialogListener. newInstance stores the optional supportFw flag in the
 * arguments, and onCreate reads it back and takes the target fragment as the callback.
 * onCreateDialog builds the item list, adding the firmware item only when the flag is set. Because
 * that item is inserted at position 3, the click handler checks the same flag to map positions
 * back to actions.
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

public class RepeaterSettingDialogFragment extends DialogFragment {
    private OnAddDialogListener callback;
    private List<String> stringList;
    private boolean supportFw;

    /**
     * A null argument leaves the key out of the bundle, so onCreate reads the flag as false.
     */
    public static RepeaterSettingDialogFragment newInstance(Boolean argument){
        RepeaterSettingDialogFragment fragment = new RepeaterSettingDialogFragment();
        Bundle args = new Bundle();
        if ( argument != null ) {
            args.putBoolean("supportFw", argument);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportFw = (getArguments() != null) && getArguments().getBoolean("supportFw", false);
        try {
            // The cast enforces that the target implements the listener, so a target of the wrong
            // type fails here in onCreate rather than on the first click.
            callback = (OnAddDialogListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling Fragment must implement OnAddFriendListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        stringList = new ArrayList<String>();
        stringList.add(getString(R.string.Settings));
        stringList.add(getString(R.string.Reset));
        stringList.add(getString(R.string.Reboot));
        // Inserting this item shifts Reconfigure from position 3 to position 4, which the click
        // handler must mirror.
        if ( supportFw ) stringList.add(getString(R.string.Firmware_Upgrade));
        stringList.add(getString(R.string.Reconfigure));

        return new AlertDialog.Builder(getActivity())
                .setItems(stringList.toArray(new String[stringList.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With supportFw the positions are Settings, Reset, Reboot, Firmware
                        // Upgrade, Reconfigure (0 to 4). Without it Reconfigure sits at 3, and
                        // position 4 never occurs.
                        switch (which) {
                            case 0: // Settings
                                callback.onClickSettings();
                                break;
                            case 1: // Reset
                                callback.onClickReset();
                                break;
                            case 2: // Reboot
                                callback.onClickReboot();
                                break;
                            case 3: // Firmware Upgrade, or Reconfigure when firmware upgrade is not supported
                                if ( supportFw ) callback.onClickFWUpgrade();
                                else callback.onClickReconfiguration();
                                break;
                            case 4: // Reconfigure
                                callback.onClickReconfiguration();
                                break;
                        }
                        // Every click closes the dialog, after the chosen callback has run.
                        dismiss();
                    }
                })
                .create();
    }
    public interface OnAddDialogListener {
        void onClickSettings();
        void onClickReset();
        void onClickReboot();
        void onClickFWUpgrade();
        void onClickReconfiguration();
    }
}
