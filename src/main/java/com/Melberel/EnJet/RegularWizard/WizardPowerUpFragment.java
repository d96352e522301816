/*
 * Shows a pre-connection step whose layout depends on the activity's single-setting flag, then
 * moves to WizardConnectionFragment once the activity's permission check passes. isSingle is read
 * in onCreateView before findViews and setListeners, because both bind and wire different views
 * for each layout.
 */
package com.Melberel.EnJet.RegularWizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.Melberel.EnJet.ExtenderWizard.BaseWizardFragment;
import com.Melberel.EnJet.R;

public class WizardPowerUpFragment extends BaseWizardFragment<DeviceWizardActivity> {

    private static final String TAG = "PowerUpFragment";
    private static final boolean DEBUG = false;

    public static WizardPowerUpFragment newInstance() {
        WizardPowerUpFragment fragment = new WizardPowerUpFragment();
        return fragment;
    }

    // data
    private boolean isSingle = false;

    // view
    private Button btn_back, btn_next;
    private LinearLayout layout_back, layout_checkbox;
    private RelativeLayout layout_cancel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        isSingle = getRootActivity().isSingleSetting();

        View result = inflater.inflate(isSingle ? R.layout.fragment_wizard_power_up : R.layout.fragment_device_connection_groupset_note, container, false);
        findViews(result);
        setListeners();
        initView();
        return result;
    }

    private void findViews(View rootview) {
        btn_next = (Button) rootview.findViewById(R.id.btn_next);

        // Only the views of the inflated layout are looked up, and the other branch's fields stay
        // null, so setListeners must branch on the same flag.
        if (isSingle) {
            btn_back = (Button) rootview.findViewById(R.id.btn_back);
            layout_cancel = (RelativeLayout) rootview.findViewById(R.id.layout_cancel);

        } else {
            layout_back = (LinearLayout) rootview.findViewById(R.id.layout_back);
            layout_checkbox = (LinearLayout) rootview.findViewById(R.id.layout_checkbox);
        }
    }

    private void setListeners() {

        btn_next.setOnClickListener(view -> goNext());

        if (isSingle) {
            btn_back.setOnClickListener(view -> goBack());
            layout_cancel.setOnClickListener(view -> goCancel());

        } else {
            // In the group layout the back control cancels the wizard instead of stepping back,
            // and the checkbox row is hidden.
            layout_back.setOnClickListener(v -> goCancel());
            layout_checkbox.setVisibility(View.GONE);
        }
    }

    @Override
    public void goNext() {

        // If checkPermissions returns false the fragment stays on this step, and Next can be
        // pressed again.
        if (getRootActivity().checkPermissions())
            getRootActivity().gotoNextFragment(WizardConnectionFragment.newInstance());
    }

    private void initView() {

    }
}
