/*
 * First wizard page, where the user chooses between single-device and group setup. Next then
 * routes either to the power-up page or to the activity's group flow. The choice lives in
 * currentType and is drawn by swapping selected and unselected border drawables on the two
 * options. When the activity runs as the default wizard, a reminder row with a checkbox appears
 * and Back reads Skip instead of Cancel.
 */
package com.Melberel.EnJet.RegularWizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.Melberel.EnJet.ExtenderWizard.BaseWizardFragment;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.utility.NVMUtils;

public class WizardWelcomeFragment extends BaseWizardFragment<DeviceWizardActivity> {

    private static final String TAG = "WelcomeFragment";
    private final static boolean DEBUG = false;

    //Views
    private Button btn_back, btn_next;
    private RelativeLayout layout_cancel, layout_single, layout_group, layout_remind;
    private AppCompatCheckBox checkBox;

    private enum SettingType {
        Single_Settings,
        Group_Settings,
    }

    /**
     * Defaults to single setup. As an instance field it survives view recreation while the
     * fragment object itself is kept.
     */
    private SettingType currentType = SettingType.Single_Settings;

    public static WizardWelcomeFragment newInstance() {
        return new WizardWelcomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard_welcome, container, false);

        findViews(view);
        setListeners();
        initView();

        return view;
    }

    private void findViews(View view) {
        btn_next = view.findViewById(R.id.btn_next);
        btn_back = view.findViewById(R.id.btn_back);
        layout_cancel = view.findViewById(R.id.layout_cancel);
        layout_single = view.findViewById(R.id.layout_single);
        layout_group = view.findViewById(R.id.layout_group);
        checkBox = view.findViewById(R.id.checkout);
        layout_remind = view.findViewById(R.id.layout_remind);
    }

    private void setListeners() {
        btn_back.setOnClickListener(view -> goBack());
        btn_next.setOnClickListener(view -> goNext());
        layout_cancel.setOnClickListener(view -> goCancel());
        layout_single.setOnClickListener(view -> setSelector(SettingType.Single_Settings));
        layout_group.setOnClickListener(view -> setSelector(SettingType.Group_Settings));
    }

    private void initView() {
        // Guards against a null choice so the selector always highlights one option.
        if (currentType == null) {
            currentType = SettingType.Single_Settings;
        }

        boolean isDefaultWizard = getRootActivity().isDefaultWizard();
        layout_remind.setVisibility(isDefaultWizard ? View.VISIBLE : View.GONE);

        btn_back.setText(getString(isDefaultWizard ? R.string.Skip : R.string.Cancel));

        showSelectorLayout();

    }

    private void setSelector(SettingType type) {
        currentType = type;
        showSelectorLayout();
    }

    private void showSelectorLayout() {
        // Both backgrounds are reset on every call, so exactly one option appears selected.
        layout_single.setBackground(getRootActivity().getDrawable(currentType == SettingType.Single_Settings ? R.drawable.background_extender_border_selected : R.drawable.background_extender_border_unselected));
        layout_group.setBackground(getRootActivity().getDrawable(currentType == SettingType.Group_Settings ? R.drawable.background_extender_border_selected : R.drawable.background_extender_border_unselected));
    }

    @Override
    public void goNext() {
        boolean isSingleSettings = currentType == SettingType.Single_Settings;
        // The activity receives true for single setup and false for group setup.
        getRootActivity().setDeviceSettingType(isSingleSettings);

        // The reminder preference is stored before navigating, for either choice.
        setDefaultWizard();

        if (isSingleSettings) {
            getRootActivity().gotoNextFragment(WizardPowerUpFragment.newInstance());
        } else {
            getRootActivity().gotoGroupSetPage();
        }
    }

    @Override
    public void goBack() {
        super.goBack();
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    private void setDefaultWizard() {
        // The reminder is turned off only when running as the default wizard with the box ticked.
        // Leaving it unticked does not change the stored setting.
        if (getRootActivity().isDefaultWizard() && checkBox.isChecked()) {
            NVMUtils.setWizardMessageAsk(getRootActivity(), false);
        }
    }

}
