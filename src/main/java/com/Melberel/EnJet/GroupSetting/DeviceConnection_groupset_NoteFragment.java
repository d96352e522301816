/*
 * Shows the introductory note of the group-setting wizard, with a "don't show again" checkbox and
 * Back and Next controls. The inverse of the checkbox state is passed to
 * NVMUtils.setGroupSetMessageAsk. This is written on Next and again when the fragment is
 * destroyed, so leaving through Back also stores the choice. Next moves the wizard on to device
 * selection.
 */
package com.Melberel.EnJet.GroupSetting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.R;
import com.Melberel.EnJet.utility.NVMUtils;

public class DeviceConnection_groupset_NoteFragment extends Fragment implements View.OnClickListener {
    private CheckBox dontshowagain;

    public DeviceConnection_groupset_NoteFragment() {
        // Required empty public constructor
    }

    public static DeviceConnection_groupset_NoteFragment newInstance() {
        return new DeviceConnection_groupset_NoteFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Relies on onCreateView having run, since dontshowagain is only assigned there.
        NVMUtils.setGroupSetMessageAsk(getActivity(), !dontshowagain.isChecked());
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_connection_groupset_note, container, false);
        // The box is toggled through taps on its surrounding layout, handled in onClick.
        dontshowagain = view.findViewById(R.id.checkbox_nomore);
        LinearLayout layout_checkbox = view.findViewById(R.id.layout_checkbox);
        layout_checkbox.setOnClickListener(this);
        LinearLayout layout_back = (LinearLayout) view.findViewById(R.id.layout_back);
        layout_back.setOnClickListener(this);

        Button btn_next = (Button) view.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.layout_checkbox) {
            dontshowagain.setChecked(!dontshowagain.isChecked());
        } else if (id == R.id.layout_back) {
            goBack();
        } else if (id == R.id.btn_next) {
            goNext();
        }
    }

    private void goBack() {
        getActivity().onBackPressed();
    }

    private void goNext() {
        // Writes the choice before moving on; onDestroy will write it again when this fragment is
        // torn down.
        NVMUtils.setGroupSetMessageAsk(getActivity(), !dontshowagain.isChecked());
        DeviceConnection_groupset_Activity.gotoNextFragment(DeviceConnection_groupset_DeviceSelectionFragment.newInstance());
    }

}
