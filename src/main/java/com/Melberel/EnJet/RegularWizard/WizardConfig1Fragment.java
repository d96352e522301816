/*
 * Runs the wizard's country page: it shows the activity's country, or the regulatory domain's
 * default, and lets the user pick another from that domain's list. On Next it fetches channel
 * lists for the chosen country in two steps, green mode first and then non-green, each guarded by
 * its own lock flag, and the page advances only once neither request is pending. If the country is
 * the one the activity already holds, no request is made. goNext then saves the country and opens
 * WizardConfig2Fragment for the next radio.
 */
package com.Melberel.EnJet.RegularWizard;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Melberel.EnJet.ExtenderWizard.BaseWizardFragment;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.HttpConnectorBase;

import connect.HttpConnector;
import connect.gson.ChannelListInfo;
import connect.gson.metadata.GsonRules;

import java.util.List;
import java.util.Map;

public class WizardConfig1Fragment extends BaseWizardFragment<DeviceWizardActivity> {
    private static final String TAG = "Config1Fragment";
    private static final boolean DEBUG = false;

    private Button btn_next;
    private Button btn_back;
    private RelativeLayout layout_cancel;
    private ImageView country_go;
    private TextView textview_country;

    /**
     * Countries allowed by the regulatory domain; stays null when the activity has no domain, and
     * then the picker only shows a toast.
     */
    private List<GsonRules.Country> array_Country = null;
    private GsonRules.RegDomainType reg_domain = null;
    private GsonRules.Country current_country = null;
    /**
     * Given to the connector with each channel-list request; goCancel clears its pending callbacks
     * and messages.
     */
    private Handler handler = new Handler();
    private TextView tv_config_page;
    /**
     * True while the green-mode channel request is pending, as channel_lock_off is for the
     * non-green one; either blocks Back and a repeat of that request.
     */
    private boolean channel_lock_on = false;
    private boolean channel_lock_off = false;

    public static WizardConfig1Fragment newInstance() {
        WizardConfig1Fragment fragment = new WizardConfig1Fragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a regulatory domain the country list and current country stay null, so Next only
        // shows an alert.
        reg_domain = getRootActivity().getRegDomain();
        if (reg_domain != null) {
            array_Country = GsonRules.getRegdomainCountryList(reg_domain);
            current_country = (getRootActivity().getCountry() == null) ?
                    NVMUtils.getDefaultCountry(reg_domain) : getRootActivity().getCountry();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard_config1, container, false);
        findViews(view);
        setListeners();
        initView();
        return view;
    }

    private void findViews(View view) {
        btn_next = view.findViewById(R.id.btn_next);
        btn_back = view.findViewById(R.id.btn_back);
        layout_cancel = view.findViewById(R.id.layout_cancel);
        textview_country = view.findViewById(R.id.textview_country);
        country_go = view.findViewById(R.id.country_go);
        tv_config_page = view.findViewById(R.id.tv_config_page);
    }

    private void setListeners() {
        btn_back.setOnClickListener(v -> goBack());
        btn_next.setOnClickListener(v -> {
            if (current_country == null) {
                getRootActivity().showAlertDialog("country", null);
                return;
            }

            // Always starts with the green-mode list; the non-green one is chained from that
            // request's callback.
            requestChannelList(current_country, true);
        });
        layout_cancel.setOnClickListener(v -> goCancel());
        textview_country.setOnClickListener(v -> showCountryPicker());
        country_go.setOnClickListener(v -> showCountryPicker());
    }

    private void initView() {
        textview_country.setText(current_country == null ? "--" : current_country.getTag());
        tv_config_page.setText(getRootActivity().getCurrentPage(null));
        // When the domain's country can't be edited, the arrow is hidden and the text disabled and
        // dimmed, so the picker can't be opened.
        if (!getRootActivity().checkEditableCountry(reg_domain)) {
            country_go.setVisibility(View.GONE);
            textview_country.setEnabled(false);
            textview_country.setAlpha(0.5f);
        }
    }

    @Override
    public void goNext() {
        // Returns without saving the country when the activity reports no next radio.
        GsonRules.WifiRadioType nextRadio = getRootActivity().getNextRadioOfConfigPage(null);
        if (nextRadio == null) {
            getRootActivity().showAlertDialog("next radio", null);
            return;
        }

        getRootActivity().saveCountry(current_country);
        getRootActivity().gotoNextFragment(WizardConfig2Fragment.newInstance(nextRadio));
    }

    @Override
    public void goBack() {
        // Ignored while either channel request is pending.
        if (channel_lock_on || channel_lock_off) {
            return;
        }

        super.goBack();
    }

    @Override
    public void goCancel() {
        handler.removeCallbacksAndMessages(null);
        super.goCancel();
    }

    private void showCountryPicker() {
        if (array_Country == null) {
            Toast.makeText(getContext(), "Country list is null", Toast.LENGTH_LONG).show();
            return;
        }

        // Picking only updates current_country and its text; nothing reaches the activity until
        // goNext.
        NVMUtils.showEnumListPicker(getActivity(), array_Country,
                textview_country.getText().toString().trim().toUpperCase(),
                picker -> {
                    int index = ((NumberPicker) picker).getValue();
                    GsonRules.Country country = array_Country.get(index);
                    current_country = country;
                    textview_country.setText(current_country.getTag());
                });
    }

    private void requestChannelList(final GsonRules.Country country, final boolean greenMode) {
        if (country == null) {
            return;
        }

        if (greenMode) {
            if (channel_lock_on) return;
        } else {
            if (channel_lock_off) return;
        }

        // The same country object as the activity already holds means its stored channel lists are
        // kept and the page moves on at once.
        if (country == getRootActivity().getCountry()) {
            goNext();
            return;
        }

        getRootActivity().showLoading(true);

        connect.HttpConnector connector = connect.HttpConnector.getInstance(getRootActivity().getSelectedMacAddress());
        Log.d(TAG, "request channel list..."
                + "(" + country.getTag() + ((greenMode) ? ", green" : "") + ")");
        // A false return means the request did not start, so loading is hidden and no lock is set;
        // on true this mode's lock is held until a callback clears it.
        if (!connector.getChannelList(country.getTag(), greenMode, handler,
                new HttpConnectorBase.HttpResultHandler() {
                    @Override
                    public void onResult(Object result) {
                        // The green lock is cleared before the non-green request is chained, and
                        // that request sets its own lock, so the check below fails during the
                        // green result. Trace: green result leaves on false and off true, so no
                        // goNext; the non-green result then clears off, hides loading and calls
                        // goNext.
                        setChannelLock(greenMode, false);
                        if (greenMode) {
                            requestChannelList(current_country, false);
                        }

                        Map<GsonRules.WifiRadioType, ChannelListInfo> info = (Map<GsonRules.WifiRadioType, ChannelListInfo>) result;
                        getRootActivity().setChannelHTMap(info, greenMode);
                        if (!channel_lock_on && !channel_lock_off) {
                            getRootActivity().showLoading(false);
                            goNext();
                        }
                    }

                    @Override
                    public void onError(final Exception e) {
                        // An error also chains the non-green request but never calls goNext;
                        // loading is hidden once nothing is pending, leaving the user on this
                        // page.
                        setChannelLock(greenMode, false);
                        if (greenMode) {
                            requestChannelList(current_country, false);
                        }

                        if (!channel_lock_on && !channel_lock_off) {
                            getRootActivity().showLoading(false);
                        }
                    }
                })) {
            getRootActivity().showLoading(false);
        } else {
            setChannelLock(greenMode, true);
        }
    }

    private void setChannelLock(boolean greenMode, boolean lock) {
        if (greenMode) {
            channel_lock_on = lock;
        } else {
            channel_lock_off = lock;
        }
    }

    /**
     * Reports whether either channel-list request is still pending.
     */
    public boolean isLocking() {
        return channel_lock_off || channel_lock_on;
    }
}
