/*
 * Hosts a two-page ViewPager, repeater status then signal strength, under the device name, plus a
 * More dialog that routes to settings, reset, reboot, firmware upgrade and reconfiguration. Page
 * changes drive the children directly: selecting page 0 calls the status page's onResume, and
 * selecting page 1 pauses it and starts the signal page's request. Reset and reboot share one
 * flow. Each confirms with the user, shows loading on both pages and sends the request through the
 * shared HttpConnector. On HTTP 200 it moves to device connection; otherwise it clears loading and
 * shows a failure alert. The most recently created instance is kept in a static field so other
 * code can ask whether the status page is showing.
 */
package com.Melberel.EnJet.RepeaterSetting;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.Melberel.EnJet.Adapter.ViewPagerFragmentAdapter;
import com.Melberel.EnJet.Dashboard.More.DeviceDashboard_more_FirmwareUpgrade;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.View.RepeaterSettingDialogFragment;
import com.Melberel.EnJet.utility.NVMUtils;
import com.google.android.material.tabs.TabLayout;
import com.lorsara.util.connect2.HttpConnectorBase;
import com.lorsara.util.connect2.gson.SimpleRes;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import connect.HttpConnector;
import connect.gson.StaModeConfig;
import connect.gson.metadata.GsonRules;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class Repeater_Homepage extends Fragment implements View.OnClickListener, RepeaterSettingDialogFragment.OnAddDialogListener {
    private static final boolean DEBUG = false;
    private static final String TAG = "Repeater_Homepage";

    /**
     * Set in onCreateView and cleared in onDestroy only when it still points to this instance, so
     * an older instance being destroyed does not wipe a newer one's reference.
     */
    private static Repeater_Homepage mThis = null;

    /**
     * Created when the fragment is constructed, so it binds to that thread's Looper. It is passed
     * to every reset and reboot request.
     */
    private Handler handler = new Handler();

    private TextView textview_title;

    private ViewPager myViewPager;
    /**
     * The child pages are created with this fragment, or taken over from the child manager when it
     * restores them. The same instances feed the adapter and receive the page-change calls below.
     */
    private Repeater_DetailStatus myFragment1 = new Repeater_DetailStatus();
    private Repeater_SignalStrength myFragment2 = new Repeater_SignalStrength();
    private TabLayout mTablayout;
    private int currentPage = 0;


    public static Repeater_Homepage newInstance() {

        return new Repeater_Homepage();
    }

    public Repeater_DetailStatus getRepeater_DetailStatus(){
        return myFragment1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Published first, so isDetailStatusStartMonitor sees this instance as soon as its view is
        // being built.
        mThis = this;

        // 設定StatusBar 顏色
        NVMUtils.updateStatusBarColor(getActivity(), R.color.bg_color_grey_default);

        // 初始化頁面
        View view = inflater.inflate(R.layout.fragment_device_connection_repeater_home_page, container, false);

        // Title
        textview_title = (TextView) view.findViewById(R.id.textview_title);
        textview_title.setText(DeviceConnectionRepeaterActivity.getDeviceName());

        myViewPager = (ViewPager) view.findViewById(R.id.myViewPager);
        mTablayout = (TabLayout) view.findViewById(R.id.TabLayout);

        // More Button
        ImageButton btn_more = (ImageButton) view.findViewById(R.id.btn_more);
        btn_more.setOnClickListener(this);

        // 返回按鈕
        RelativeLayout layout_back = (RelativeLayout) view.findViewById(R.id.layout_back);
        layout_back.setOnClickListener(this);

        // View Pager
        this.setViewPager();
        return view;
    }

    /**
     * Answers true only when a live instance exists and its pager shows index 0, the status page.
     * With no instance it answers false.
     */
    public static boolean isDetailStatusStartMonitor(){

        if( mThis == null)
            return false;

        if( mThis.myViewPager.getCurrentItem() == 0)
        {
            return true;
        }
        return false;
    }

    private void setViewPager() {

        // When the fragment is re-created, the child manager already holds the restored pages.
        // Reusing them keeps the adapter, the page-change calls and showLoading pointed at the
        // pages actually on screen, not at the fresh instances made by the field initializers.
        for (Fragment restored : this.getChildFragmentManager().getFragments()) {
            if (restored instanceof Repeater_DetailStatus) {
                myFragment1 = (Repeater_DetailStatus) restored;
            } else if (restored instanceof Repeater_SignalStrength) {
                myFragment2 = (Repeater_SignalStrength) restored;
            }
        }

        // List order fixes the page indices: 0 is status and 1 is signal strength. onPageSelected,
        // isDetailStatusStartMonitor and the tab titles all depend on this order.
        List<Fragment> fragments = new ArrayList<>();
        fragments.add( myFragment1 );
        fragments.add( myFragment2);

        ViewPagerFragmentAdapter myAdapter = new ViewPagerFragmentAdapter(
                this.getChildFragmentManager(), fragments);
        myViewPager.setAdapter(myAdapter);
        myViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

                if (DEBUG)
                    Log.i(TAG, "Last : " + myViewPager.getCurrentItem() +
                            ", current : " + i);
            }

            @Override
            public void onPageSelected(int i) {

                // These are direct calls to the child's lifecycle methods, not system lifecycle
                // events. The signal request starts again every time page 1 is selected.
                switch (i) {

                    case 0:
                        myFragment1.onResume();
                        break;
                    case 1:
                        myFragment1.onPause();
                        myFragment2.startRequest();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

                switch (i) {

                    case ViewPager.SCROLL_STATE_DRAGGING:
                        // 監聽message, 當頁被拖動時收到

                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                        // 監聽message, 當要鬆開 ViewPager 顯示最終頁面時收到

                        currentPage = myViewPager.getCurrentItem();
                        break;
                    case ViewPager.SCROLL_STATE_IDLE:
                        // 監聽message, 閒置時收到

                        break;
                }
            }
        });

        // 一次加載多少頁面
        myViewPager.setOffscreenPageLimit(3);
        // setupWithViewPager builds the tabs from the adapter, so the titles must be set after
        // this call. getTabAt(0) and getTabAt(1) exist because the adapter has exactly two pages.
        mTablayout.setupWithViewPager(myViewPager);
        mTablayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        mTablayout.getTabAt(0).setText(this.getString(R.string.Status).toUpperCase() );
        mTablayout.getTabAt(1).setText(this.getString(R.string.Signal_Strength).toUpperCase());
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onDestroy() {

        if( mThis == this)
            mThis = null;

        super.onDestroy();
    }

    /**
     * Go back Home page
     */
    private void goBack() {

        getActivity().onBackPressed();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.layout_back:

                this.goBack();
                break;
            case R.id.btn_more:
                // The More dialog opens only once the activity reports that all its requests are
                // done; before that the click does nothing.
                if( !DeviceConnectionRepeaterActivity.isAllRequestDone() )
                {
                    break;
                }
                else{
                    this.showDialog();
                }
        }
    }

    private void showDialog(){
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // The dialog gets the activity's firmware-upgrade support flag and this fragment as its
        // target, so it can reach this fragment through getTargetFragment.
        RepeaterSettingDialogFragment addDialogFragment = RepeaterSettingDialogFragment.newInstance(DeviceConnectionRepeaterActivity.getSupportFwUpgrade());
        addDialogFragment.setTargetFragment(Repeater_Homepage.this, 0);
        addDialogFragment.show(ft, "dialog");
    }

    @Override
    public void onClickSettings() {

        Repeater_Configuration fragment = Repeater_Configuration.newInstance();
        DeviceConnectionRepeaterActivity.gotoNextFragment(fragment);
    }

    @Override
    public void onClickReset(){
        String msg = getString(R.string.ResetMessage);
        // The request is sent only after the user confirms. A null connector returns silently
        // before loading is shown.
        showConfirmDialog(msg, R.string.Reset, (dialog, which) -> {

            HttpConnector mHttpConnector = HttpConnector.getInstance();
            if (mHttpConnector == null) {

                return;
            }

            showLoading(true);
            // Failure is handled in three places: the request not starting (a false return), a
            // non-200 status and the error callback. Each clears loading and shows the same alert.
            // On success loading stays on, because the activity leaves for device connection.
            if (!mHttpConnector.resettoDefault(handler, new HttpConnectorBase.HttpResultHandler() {

                @Override
                public void onResult(Object obj) {

                    SimpleRes mSimpleRes = (SimpleRes) obj;
                    if (mSimpleRes.status_code == HttpURLConnection.HTTP_OK) {

                        DeviceConnectionRepeaterActivity.gotoDeviceConnection();
                    }
                    else {
                        showLoading(false);
                        showApplyDialog(R.string.AppliedFailureMessage);
                    }
                }

                @Override
                public void onError(Exception e) {

                    showLoading(false);
                    showApplyDialog(R.string.AppliedFailureMessage);
                }
            })) {

                showLoading(false);
                showApplyDialog(R.string.AppliedFailureMessage);
            }
        });
    }

    @Override
    public void onClickReboot() {

        String msg = getString(R.string.RebootMessage);
        // Same flow as reset, with the reboot request and the reboot confirmation text.
        showConfirmDialog(msg, R.string.Reboot, (dialog, which) -> {

            HttpConnector mHttpConnector = HttpConnector.getInstance();
            if (mHttpConnector == null) {

                return;
            }

            showLoading(true);
            if (!mHttpConnector.reboot(handler, new HttpConnectorBase.HttpResultHandler() {

                @Override
                public void onResult(Object obj) {

                    SimpleRes mSimpleRes = (SimpleRes) obj;
                    if (mSimpleRes.status_code == HttpURLConnection.HTTP_OK) {

                        DeviceConnectionRepeaterActivity.gotoDeviceConnection();
                    }
                    else {
                        showLoading(false);
                        showApplyDialog(R.string.AppliedFailureMessage);
                    }
                }

                @Override
                public void onError(Exception e) {

                    showLoading(false);
                    showApplyDialog(R.string.AppliedFailureMessage);
                }
            })) {

                showLoading(false);
                showApplyDialog(R.string.AppliedFailureMessage);
            }
        });
    }

    @Override
    public void onClickFWUpgrade() {

        Intent intent = new Intent(getActivity(), DeviceDashboard_more_FirmwareUpgrade.class);
        // The upgrade screen is started through the activity, so its result reaches the activity
        // with request code RESULT_FW_UPGRADE, not this fragment.
        intent.putExtra("isRepeater", true);
        intent.putExtra("device", DeviceConnectionRepeaterActivity.getDeviceName());
        intent.putExtra("model", DeviceConnectionRepeaterActivity.getDeviceModel());
        intent.putExtra("version", DeviceConnectionRepeaterActivity.getDeviceVersion());
        getActivity().startActivityForResult(intent, DeviceConnectionRepeaterActivity.RESULT_FW_UPGRADE);
    }

    @Override
    public void onClickReconfiguration() {

        // Step 2. Select an available wireless connection to be repeated
        GsonRules.WifiRadioType radioType = NVMUtils.DEFAULT_REPEATER_RADIO;
        // Looks up the stored station config for the default repeater radio. If there is none, or
        // it has no encryption string, encrypType stays null and the selection step gets only the
        // radio type.
        StaModeConfig staConfig = DeviceConnectionRepeaterActivity.getSampleStaModeConfig().get(radioType);
        GsonRules.EncryptType2 encrypType = null;
        String encryptTypeString = staConfig != null ? staConfig.encryption : null;

        if (encryptTypeString != null) {

            // Maps the stored encryption tag string to its EncryptType2 constant.
            encrypType = (GsonRules.EncryptType2) AttributeValidator.RestEnum.fromTag(
                    GsonRules.EncryptType2.class, encryptTypeString, true);
        }

        // Set re-configuration mode
        DeviceConnectionRepeaterActivity.setWizardMode(DeviceConnectionRepeaterActivity.StatusMode.ReconfigMode);

        // Go to next step
        Repeater_Selection fragment = Repeater_Selection.newInstance(radioType, encrypType);
        DeviceConnectionRepeaterActivity.gotoNextFragment(fragment);
    }

    private void showLoading(boolean show) {

        // The status page uses showLoading and the signal page uses showProgress. Both are
        // switched together, so whichever page is visible shows the busy state.
        myFragment1.showLoading(show);
        myFragment2.showProgress(show);
    }

    private void showApplyDialog(int messageID) {

        NVMUtils.showAppliedAlert(this.getActivity(), getString(R.string.Failure), getString(messageID),
                true, null);
    }

    /**
     * Show confirm dialog
     * @param message message to show
     * @param p_buttonID string id of the confirm button
     * @param plistener listener of the confirm button
     */
    private void showConfirmDialog(String message, int p_buttonID, final DialogInterface.OnClickListener plistener) {

        NVMUtils.showConfirmDialog(getActivity(), getString(R.string.Caution), message, p_buttonID, R.string.Cancel,
                true, plistener, null);
    }
}
