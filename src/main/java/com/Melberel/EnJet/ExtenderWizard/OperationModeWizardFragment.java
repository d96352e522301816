/*
 * A two-panel wizard step. In the first panel the user taps one of two tiles to pick access-point
 * or extender mode; the pick is highlighted and enables the choose button. For access-point mode
 * that button goes straight on; for extender mode it swaps to a second panel with a band radio
 * group. goNext stores the band (extender only) on the host activity and opens the SSID step,
 * telling it which mode was chosen. isNext and currentOpMode live on the fragment rather than the
 * view, so initView restores the panel and highlight when the view is rebuilt on the same
 * instance.
 */
package com.Melberel.EnJet.ExtenderWizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.Melberel.EnJet.R;

import connect.gson.metadata.GsonRules;

public class OperationModeWizardFragment extends BaseWizardFragment<DeviceExtenderWizardActivity> {
    private static final boolean DEBUG = false;
    private static final String TAG = "OPWizardFragment";

    /**
     * The two modes a tile can select; currentOpMode stays null until a tile is tapped, which
     * leaves the choose button disabled.
     */
    private enum OpMode{
        Access_Mode,
        Extender_Mode,
    }

    public static OperationModeWizardFragment newInstance() {
        OperationModeWizardFragment fragment = new OperationModeWizardFragment();

        return fragment;
    }

    public OperationModeWizardFragment() {
    }

    private Button btn_next;
    private Button btn_back;
    private RelativeLayout layout_cancel;

    private RelativeLayout choose_layout;
    private RelativeLayout opmode_layout;
    private Button btn_choose_next;

    private LinearLayout extender_layout;
    private RelativeLayout layout_extender;
    private RelativeLayout layout_ap;
    private RadioGroup radioGroup;

    /**
     * True while the band panel (opmode_layout) is showing; only setLayout writes it, so the flag
     * and the visible panel stay in step.
     */
    private boolean isNext = false;

    private OpMode currentOpMode = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_operation_mode_wizard, container, false);
        // findViews must run first because setListeners and initView dereference the fields it
        // fills.
        findViews(view);
        setListeners();

        initView();

        return view;
    }

    private void findViews(View view) {
        btn_next = view.findViewById(R.id.btn_next);
        btn_back = view.findViewById(R.id.btn_back);
        layout_cancel = view.findViewById(R.id.layout_cancel);

        choose_layout = view.findViewById(R.id.choose_layout);
        opmode_layout = view.findViewById(R.id.opmode_layout);
        

        btn_choose_next = view.findViewById(R.id.btn_choose_next);

        extender_layout = view.findViewById(R.id.extender_layout);
        layout_extender = view.findViewById(R.id.layout_extender);
        layout_ap = view.findViewById(R.id.layout_ap);
        radioGroup = view.findViewById(R.id.radioGroup);
    }

    private void setListeners() {
        btn_back.setOnClickListener(view -> { goBack(); });
        btn_next.setOnClickListener(view -> { goNext(); });
        layout_cancel.setOnClickListener(view -> { goCancel(); });

        btn_choose_next.setOnClickListener(view -> {
            showOpModeLayout();
        });

        layout_extender.setOnClickListener(view -> {
            setOpModeData(OpMode.Extender_Mode);
        });

        layout_ap.setOnClickListener(view -> {
            setOpModeData(OpMode.Access_Mode);
        });
    }

    private void initView() {
        // On the first panel the choose button is enabled only if a mode was already picked, e.g.
        // after returning from the band panel.
        if(isNext == false) { // show choose panel
            setChooseButton(currentOpMode != null);
        }else{ // show opMode panel
            setLayout(true);
        }

        showSelectorLayout();
    }

    /**
     * Reached from btn_next on the band panel, or directly from showOpModeLayout when access-point
     * mode was chosen.
     */
    @Override
    public void goNext() {
        boolean isApMode = currentOpMode == OpMode.Access_Mode;

        if(!isApMode) { // Extender Mode
            // 5G stays the result when no radio button is checked (getCheckedRadioButtonId gives
            // -1) or the id matches neither case.
            GsonRules.WifiRadioType selectedRadioType = GsonRules.WifiRadioType.RADIO_5G;
            int selectedId = radioGroup.getCheckedRadioButtonId();

            // find the radiobutton by returned id
            switch (selectedId) {
                case R.id.radiobutton_24g:
                    selectedRadioType = GsonRules.WifiRadioType.RADIO_24G;
                    break;
                case R.id.radiobutton_5g:
                    selectedRadioType = GsonRules.WifiRadioType.RADIO_5G;
                    break;
            }

            // Only extender mode stores a band; access-point mode moves on without touching the
            // saved radio type.
            getRootActivity().saveRadioType(selectedRadioType);
        }

        // The mode is passed as a fragment argument so the SSID step can pick its header layout.
        getRootActivity().gotoNextFragment(SSIDConfigWizardFragment.newInstance(isApMode));
    }

    @Override
    public void goBack() {
        // From the first panel this does nothing, since showChooseLayout acts only while isNext is
        // true.
        showChooseLayout();
    }

    private void setOpModeData(OpMode opMode) {
        // Tapping the same tile again repeats the same state without side effects.
        currentOpMode = opMode;

        setChooseButton(true);
        showSelectorLayout();
    }

    private void showSelectorLayout() {
        // Each tile gets the selected border only when it matches currentOpMode; with null both
        // draw unselected.
        layout_ap.setBackground(getRootActivity().getDrawable((currentOpMode == OpMode.Access_Mode) ? R.drawable.background_extender_border_selected : R.drawable.background_extender_border_unselected));
        layout_extender.setBackground(getRootActivity().getDrawable((currentOpMode == OpMode.Extender_Mode) ? R.drawable.background_extender_border_selected : R.drawable.background_extender_border_unselected));
    }

    private void setChooseButton(boolean enable) {
        // Enabled state and background change together so the button's look matches whether it can
        // be pressed.
        btn_choose_next.setEnabled(enable);
        btn_choose_next.setBackground((enable ?  getContext().getDrawable(R.drawable.btn_big_square_g) : getContext().getDrawable(R.drawable.btn_big_square_grey_g)));
    }

    private void showOpModeLayout() {
        // Access-point mode has no band choice, so the band panel is skipped.
        if(currentOpMode == OpMode.Access_Mode) {
            goNext(); // AP Mode
        }else{
            setLayout(true); // Extender Mode
        }
    }

    public void showChooseLayout() {
        if(isNext) {
            setLayout(false);

            // Going back resets the band to 5G, the same value goNext falls back to.
            radioGroup.check(R.id.radiobutton_5g);
        }
    }

    private void setLayout(boolean isNext) {
        // The parameter shadows the field, so this.isNext is needed to store it; exactly one of
        // the two panels is visible afterwards.
        this.isNext = isNext;

        choose_layout.setVisibility(isNext ? View.GONE : View.VISIBLE);
        opmode_layout.setVisibility(isNext ? View.VISIBLE : View.GONE);
    }
}
