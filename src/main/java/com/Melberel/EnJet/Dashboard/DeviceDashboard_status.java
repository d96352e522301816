/*
 * Shows a device's status page: a header with name, IP, internet state and operating mode, and a
 * ViewPager holding one Tab_DeviceDashboard_status_Ratio page per radio band. updateDevCapibility
 * builds fragmentList and the tabs. updateSysInfo, updateRadioConfig, updateSsidList and the
 * monitor loop reach pages only through that list, so they have no effect on pages until it is
 * filled. Station data is stored by showMonitorData in webStationMap, and a runnable started by
 * startMonitorData hands copies of it to the matching pages once per second. The static mThis lets
 * static getters read the SSID modes and tick counter of the most recently created view.
 */
package com.Melberel.EnJet.Dashboard;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.Melberel.EnJet.Adapter.ViewPagerFragmentAdapter;
import com.Melberel.EnJet.Dashboard.Status.Tab_DeviceDashboard_status_Ratio;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.storage.DeviceDetailInfo;
import com.Melberel.EnJet.storage.StationInfo;
import com.Melberel.EnJet.utility.NVMUtils;
import com.google.android.material.tabs.TabLayout;

import connect.gson.DevCapability;
import connect.gson.SysInfo;
import connect.gson.WifiRadioConfig;
import connect.gson.metadata.GsonRules.OpMode;
import connect.gson.metadata.GsonRules.SsidMode;
import connect.gson.metadata.GsonRules.WifiRadioType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceDashboard_status extends Fragment implements View.OnClickListener {
    private static final String TAG = "DeviceDashboard_status";
    private static final boolean DEBUG = false;

    private TextView textview_device_name,textview_enjet, textview_ip, textview_internet_available, textview_op_mode;
    private RelativeLayout layout_ip, layout_progress;
    private ViewPager myViewPager;
    private TabLayout mTablayout;
    private List<Fragment> fragmentList;
    private ImageView image_isOnline;
    //device information

    private Map<String, WifiRadioConfig> wifiRadioConfigMap = null;
    private DeviceDetailInfo deviceDetailInfo = null;
    /**
     * Set in onCreateView; the static getters fall back to an empty list or zero while it is still
     * null.
     */
    public static DeviceDashboard_status mThis;
    private Handler mHandler;
    /**
     * SSID mode tags collected by updateDevCapibility from the supported operating modes, the
     * present bands and EnJet support, and read through getSsidMode.
     */
    private ArrayList<String> supportSsidMode;
    /**
     * Read when the op mode label is refreshed on page change; a null capability flag leaves it
     * false.
     */
    private boolean support_wds_setting = false;

    /**
     * Latest station snapshot per band, written by showMonitorData and read or reset by
     * webSocketRunnable on each tick.
     */
    private Map<WifiRadioType, StationInfo[]> webStationMap = new HashMap<>();
    /**
     * Counts monitor ticks and is never reset; exposed through getWebSocketCounter.
     */
    private int counter = 0;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * work posted through it runs on that thread.
     */
    public DeviceDashboard_status() {
        fragmentList = new ArrayList<>();
        mHandler = new Handler();
        supportSsidMode = new ArrayList<>();
    }

    public interface OnFragmentInteractionListener {
        void messageFromParentFragment(Uri uri);
    }

    /**
     * Linear search for the page showing radioType; returns null when there are no pages or none
     * matches. Every entry is cast, so fragmentList must hold only
     * Tab_DeviceDashboard_status_Ratio pages.
     */
    public Tab_DeviceDashboard_status_Ratio getOverviewFragment(WifiRadioType radioType) {
        if(fragmentList.isEmpty())
            return null;
        fragmentList.get(0).getTag();

        for(Fragment f: fragmentList) {
            Tab_DeviceDashboard_status_Ratio fg = (Tab_DeviceDashboard_status_Ratio) f;

            if(fg.getWifiRadioType() == radioType)
                return fg;
        }

        return null;
    }

    /**
     * Returns the live field rather than a copy, so later updateDevCapibility calls show up in
     * lists already handed out.
     */
    public static ArrayList<String> getSsidMode() {
        if(mThis == null)
            return new ArrayList<>();

        return mThis.supportSsidMode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_device_dashboard_status, container, false);
        mThis = this;

        layout_ip = (RelativeLayout) view.findViewById(R.id.layout_ip);
        layout_ip.setOnClickListener(this);
        myViewPager = (ViewPager) view.findViewById(R.id.myViewPager);
        mTablayout = (TabLayout) view.findViewById(R.id.TabLayout);
        textview_device_name = (TextView) view.findViewById(R.id.textview_device_name);
        textview_enjet = (TextView) view.findViewById(R.id.textview_enjet);
        textview_ip = (TextView) view.findViewById(R.id.textview_ip);
        textview_internet_available = (TextView) view.findViewById(R.id.textview_internet_available);
        image_isOnline = (ImageView) view.findViewById(R.id.image_isOnline);
        textview_op_mode = (TextView) view.findViewById(R.id.textview_op_mode);

        myViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Page index i maps straight into fragmentList because the adapter was built from
                // that same list.
                Tab_DeviceDashboard_status_Ratio f = (Tab_DeviceDashboard_status_Ratio) fragmentList.get(i);

                // The header follows the selected band's op mode and keeps its old text when that
                // page has no mode yet.
                OpMode opMode = f.getOpMode();
                if(opMode != null)
                    textview_op_mode.setText(opMode.getDisplayTag(getContext(), support_wds_setting, false, DeviceDashboardActivity.isShowExtender()));

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        layout_progress = (RelativeLayout) view.findViewById(R.id.layout_progress);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Drops pending showLoading retries and the monitor runnable, so neither touches views
        // after they are destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    public void gotoDashboardDeviceDetail() {
        DeviceDashboardActivity.gotoDeviceDetail();
    }

    /**
     * Renames tabs by position; the second tab reads 5 GHz-1 only when a third tab exists,
     * otherwise plain 5 GHz.
     */
    private void setTabLayout() {
        mTablayout.setupWithViewPager(myViewPager);
        if (mTablayout.getTabAt(0) != null)
            mTablayout.getTabAt(0).setText(getString(R.string.tab_device_config_wireless_24ghz));
        if (mTablayout.getTabAt(1) != null)
            mTablayout.getTabAt(1).setText((mTablayout.getTabAt(2) == null) ?
                    getString(R.string.tab_device_config_wireless_5ghz) :
                    getString(R.string.tab_device_config_wireless_5_1ghz));
        if (mTablayout.getTabAt(2) != null)
            mTablayout.getTabAt(2).setText(getString(R.string.tab_device_config_wireless_5_2ghz));
    }

    /**
     * If the views are not bound yet, one retry runs 500 ms later; if layout_progress is still
     * null then, the request is dropped.
     */
    public void showLoading(boolean yes) {
        if (layout_progress == null)
            mHandler.postDelayed(
                    () -> {
                        if (layout_progress != null)
                            layout_progress.setVisibility((yes) ? View.VISIBLE : View.GONE);
                    }, 500);
        else
            layout_progress.setVisibility((yes) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.layout_ip) {
            String ip = textview_ip.getText().toString();
            if(!ip.isEmpty()) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + ip));
                startActivity(i);
            }
        }
    }

    public void updateSysInfo(SysInfo info) {
        // A null info is ignored, but info.sys_cfg and info.date must be non-null or this method
        // throws.
        if (info == null) return;

        textview_device_name.setText(info.sys_cfg.device_name);
        textview_ip.setText(info.ip_address);

        Resources resources = getResources();
        textview_internet_available.setText(resources.getText(
                (info.internet_available) ? R.string.Internet_Available : R.string.Internet_Unavailable));
        // Text color and the status dot both follow internet_available: green when true, red when
        // false.
        textview_internet_available.setTextColor(resources.getColor(
                (info.internet_available) ? R.color.setting_text_green : R.color.setting_text_red));

        image_isOnline.setImageDrawable(resources.getDrawable(
                (info.internet_available)?R.drawable.circle_green:R.drawable.circle_red));
        image_isOnline.setVisibility(View.VISIBLE);

        // Cached detail values; lan_speed becomes a String through concatenation and the uptime is
        // formatted for the current context.
        deviceDetailInfo = new DeviceDetailInfo(
                info.cpu_loading,info.mem_usage,info.lan_speed+"",
                NVMUtils.transferUptimeFormat(info.uptime, getContext()), info.date.trim(), info.firmware_version);

        for (Fragment f : fragmentList)
            ((Tab_DeviceDashboard_status_Ratio) f).updateSysInfo(info);
    }

    /**
     * Each call appends pages and SSID modes to the existing lists rather than replacing them.
     */
    public void updateDevCapibility(DevCapability info, boolean has24g, boolean has5g, boolean has5g2) {
        if (info == null) return;

        support_wds_setting = (info.support_wds_setting == null)?false:info.support_wds_setting;

        List<String> listTitle = new ArrayList<>();
        Fragment fragment;
        Bundle bundle;

        // Pages are added in the fixed order 2.4G, 5G, 5G2, so tab indexes shift with the bands
        // present; e.g. has24g false with has5g and has5g2 true gives tab 0 = 5 GHz-1 and tab 1 =
        // 5 GHz-2.
        if(has24g) {
            fragment = new Tab_DeviceDashboard_status_Ratio();
            bundle = new Bundle();
            // The band is handed to the page as a Serializable argument under the key "radioType".
            bundle.putSerializable("radioType", WifiRadioType.RADIO_24G);
            fragment.setArguments(bundle);
            fragmentList.add(fragment);
            listTitle.add(getString(R.string.tab_device_config_wireless_24ghz));
        }
        if(has5g) {
            fragment = new Tab_DeviceDashboard_status_Ratio();
            bundle = new Bundle();
            bundle.putSerializable("radioType", WifiRadioType.RADIO_5G);
            fragment.setArguments(bundle);
            fragmentList.add(fragment);
            listTitle.add(getString((has5g2) ?
                    R.string.tab_device_config_wireless_5_1ghz : R.string.tab_device_config_wireless_5ghz));
        }
        if(has5g2) {
            fragment = new Tab_DeviceDashboard_status_Ratio();
            bundle = new Bundle();
            bundle.putSerializable("radioType", WifiRadioType.RADIO_5G2);
            fragment.setArguments(bundle);
            fragmentList.add(fragment);
            listTitle.add(getString(R.string.tab_device_config_wireless_5_2ghz));
        }

        ViewPagerFragmentAdapter viewPagerFragmentAdapter = new ViewPagerFragmentAdapter(getChildFragmentManager(), fragmentList);
        myViewPager.setAdapter(viewPagerFragmentAdapter);
        // The offscreen limit equals the page count, e.g. 3 for three bands, so no band page is
        // torn down when swiping between tabs.
        if(fragmentList.size() > 0) myViewPager.setOffscreenPageLimit(fragmentList.size()); // set a limit for page to save cache
        mTablayout.setupWithViewPager(myViewPager);
        // Tab titles come from listTitle by index, after setupWithViewPager has created the tabs.
        for(int i = 0; i < listTitle.size(); i++) {
            if(mTablayout.getTabAt(i) != null)
                mTablayout.getTabAt(i).setText(listTitle.get(i));
        }

        // An access point mode adds one tag, a WDS AP mode adds one tag per present band, and
        // other modes add nothing; support_opmode must be non-null.
        for(String opmode: info.support_opmode) {
            if(OpMode.ACCESS_POINT.getTag().equals(opmode)) {
                supportSsidMode.add(SsidMode.ap.getTag());
            }

            else if(OpMode.WDS_AP.getTag().equals(opmode)) {
                if(has24g)
                    supportSsidMode.add(SsidMode.wds_ap_24g.getTag());
                if(has5g)
                    supportSsidMode.add(SsidMode.wds_ap_5g.getTag());
                if(has5g2)
                    supportSsidMode.add(SsidMode.wds_ap_5g_2.getTag());
            }
        }

        boolean support_enjet = (info.support_enjet == null)?false:info.support_enjet;
        // EnJet support adds its mode last and colors the badge blue or grey from the activity's
        // enable state; without support the badge is INVISIBLE, so it still takes up its space.
        if(support_enjet) {
            supportSsidMode.add(SsidMode.enjet.getTag());
            textview_enjet.setBackground(
                    (DeviceDashboardActivity.getEnjetEnableStatus()) ?
                            getActivity().getDrawable(R.drawable.corner_enjet_blue) :
                            getActivity().getDrawable(R.drawable.corner_enjet_grey)
            );
        }

        textview_enjet.setVisibility(
                (support_enjet) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Caches the config by band tag and passes it to the matching page. The header changes only
     * when that page is at index 0, using the support_wds_setting argument rather than the field;
     * e.g. with pages [5G, 5G2], a 5G config updates the header but a 5G2 config does not.
     */
    public void updateRadioConfig(WifiRadioType radioType, boolean support_wds_setting, WifiRadioConfig inf) {
        if(inf == null) return;

        if(wifiRadioConfigMap == null)
            wifiRadioConfigMap = new HashMap<>();
        wifiRadioConfigMap.put(radioType.getTag(), inf);

        int i = 0;
        for(Fragment f: fragmentList) {
            Tab_DeviceDashboard_status_Ratio fg = (Tab_DeviceDashboard_status_Ratio) f;
            if (radioType == fg.getWifiRadioType()) {
                fg.setRadioConfig(inf);

                if (i == 0) {
                    OpMode opMode = fg.getOpMode();
                    if (opMode != null)
                        textview_op_mode.setText(opMode.getDisplayTag(getContext(), support_wds_setting, false, DeviceDashboardActivity.isShowExtender()));
                }

                break;
            }
            i++;
        }
    }

    /**
     * Only the first page whose band matches is updated; with no match nothing happens.
     */
    public void updateSsidList(WifiRadioType radioType, Map<OpMode, Object> ssidProfileList, SsidMode selected) {
        for(Fragment f: fragmentList) {
            Tab_DeviceDashboard_status_Ratio fg = (Tab_DeviceDashboard_status_Ratio) f;
            if (radioType == fg.getWifiRadioType()) {
                fg.updateSsidList(ssidProfileList, selected);
                break;
            }
        }
    }

    /**
     * Stores the reference only; the next monitor tick copies it.
     */
    public void showMonitorData(Map<WifiRadioType, StationInfo[]> stationInfoList) {
        webStationMap = stationInfoList;
    }

    /**
     * Runs the first tick right away; each tick reposts itself every 1000 ms until stopMonitorData
     * or onDestroyView removes it.
     */
    public void startMonitorData() {
        mHandler.post(webSocketRunnable);
    }

    public void stopMonitorData() {
        mHandler.removeCallbacks(webSocketRunnable);
    }

    public static int getWebSocketCounter() {
        if(mThis == null)
            return 0;

        return mThis.counter;
    }

    private Runnable webSocketRunnable = new Runnable() {
        // Snapshot from the previous tick, compared against webStationMap to spot stale data.
        private Map<WifiRadioType, StationInfo[]> data = new HashMap<>();

        @Override
        public void run() {

            // Clear the station data when it is missing or unchanged since the last tick
            if((webStationMap == null) ||
                    ((!webStationMap.isEmpty()) && (data != null) && (data.toString().equals(webStationMap.toString())))) {
                webStationMap = new HashMap<>();
                data = new HashMap<>();
            }
            counter++;

            // An empty map becomes null, which makes every page clear its monitor display.
            data = (webStationMap.isEmpty()) ?
                    null : new HashMap<>(webStationMap);

            for(Fragment f: fragmentList) {
                Tab_DeviceDashboard_status_Ratio fg = (Tab_DeviceDashboard_status_Ratio) f;

                // With data present, only pages whose band appears in it are updated; the other
                // pages keep their previous values.
                if(data == null)
                    fg.showMonitorData(null);
                else if(data.containsKey(fg.getWifiRadioType())) {
                    fg.showMonitorData(data.get(fg.getWifiRadioType()));
                }
            }

            mHandler.postDelayed(this, 1000); //per second
        }
    };
}
