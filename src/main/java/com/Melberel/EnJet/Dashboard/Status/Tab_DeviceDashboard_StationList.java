/*
 * Shows the stations reported for a device in a RecyclerView and opens a client-info fragment when
 * a station is tapped. Station arrays arrive through showMonitorData. It drops repeaters, matches
 * each station MAC against the Bonjour device map held by DeviceDashboard_status_StationList,
 * renames the matched stations and passes the list to the adapter. While anything sits on the back
 * stack, the data goes to the fragment tagged ClientInfo instead. stationMacCompareMap keeps
 * matches across calls and is read again on a tap to pick the model sent to the detail screen.
 */
package com.Melberel.EnJet.Dashboard.Status;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.Adapter.StationItemAdapter;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;
import com.Melberel.EnJet.storage.StationInfo;
import com.Melberel.EnJet.utility.NVMUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Tab_DeviceDashboard_StationList extends Fragment implements View.OnClickListener {
    private static final String TAG = "DashboardStationList";
    private ImageButton imageButton;
    private RecyclerView recyclerview;
    private StationItemAdapter mAdapter;

    private ArrayList<StationInfo> devicelist;
    private LinearLayout layout_back;
    private TextView tv_back;
    /**
     * Maps an uppercased station MAC to the key of its entry in the Bonjour map; only successful
     * matches are stored, so unmatched stations are searched again on every refresh.
     */
    private Map<String, String> stationMacCompareMap = new HashMap<>();

    /**
     * Set to the instance whose view was last created, giving other code a static handle to it.
     */
    public static Tab_DeviceDashboard_StationList mThis = null;

    public static Tab_DeviceDashboard_StationList newInstance() {
        Tab_DeviceDashboard_StationList fragment = new Tab_DeviceDashboard_StationList();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab__device_dashboard__station_list, container, false);
        mThis = this;

        tv_back = view.findViewById(R.id.tv_back);
        layout_back = view.findViewById(R.id.layout_back);
        layout_back.setOnClickListener(this);

        // The adapter starts empty and is filled by showMonitorData, so no item can be clicked
        // while devicelist is still null.
        mAdapter = new StationItemAdapter(getActivity(), new ArrayList<>());
        mAdapter.setOnItemClickListener(new StationItemAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int postion) {
                // The position indexes devicelist, the same list last handed to the adapter, and
                // the entry is wrapped in a new StationInfo for the detail screen.
                StationInfo station_data = new StationInfo(devicelist.get(postion));
                Fragment fragment = Tab_DeviceDashboard_ClientInfo.newInstance();

                boolean isEnjetProduct = false;
                String station_mac = station_data.mac_addr.toUpperCase();
                // Resolves the tapped MAC through the cache filled by showMonitorData; finding a
                // model marks the station as an EnJet product.
                BonjourDeviceInfo target_model = DeviceDashboard_status_StationList.getBonjourDeviceInfo().get(stationMacCompareMap.get(station_mac));
                if(target_model != null){
                    isEnjetProduct = true;
                } else {
                    // For a station with no matching model, a minimal one is built from the
                    // station's own name, uppercased MAC and IPv4 address, with no IPv6 address
                    // and no model.
                    target_model = new BonjourDeviceInfo();
                    target_model.name = station_data.device_name;
                    target_model.macAddress = station_mac;
                    target_model.ipAddress = station_data.ipaddress;
                    target_model.ip6Address = null;
                    target_model.model = null;
                }

                Bundle args = new Bundle();
                args.putBoolean("isEnjetProduct", isEnjetProduct);
                // op_mode is passed through from this fragment's own arguments, so it must be
                // created with a Bundle holding that key; if getArguments() returns null, this
                // line throws.
                args.putSerializable("op_mode", getArguments().getSerializable("op_mode"));
                args.putSerializable("info", target_model);
                args.putString("wlan_mac", station_mac);
                fragment.setArguments(args);
                // The ClientInfo tag and the back-stack entry are what showMonitorData checks when
                // it forwards later updates to the detail fragment.
                getFragmentManager().beginTransaction()
                        .replace(R.id.container,
                                fragment, "ClientInfo")
                        .addToBackStack(null)
                        .commit();


            }
        });

        recyclerview = view.findViewById(R.id.recyclerview);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(),
                DividerItemDecoration.VERTICAL);
        recyclerview.addItemDecoration(dividerItemDecoration);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerview.setLayoutManager(linearLayoutManager);
        recyclerview.setAdapter(mAdapter);

        imageButton = (ImageButton) view.findViewById(R.id.btn_back);
        imageButton.setOnClickListener(this);

        view.setBackgroundColor(Color.WHITE);

        // Returning true consumes every touch, so touches do not reach views beneath this white
        // overlay.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        initData();

        return view;
    }

    private void showLoading(boolean show){

    }

    private void initData(){

    }

    @Override
    public void onClick(View v) {
        // The back image button and the back layout both hand control to the activity's back
        // handling.
        switch (v.getId()) {
            case R.id.btn_back:
            case R.id.layout_back:
                getActivity().onBackPressed();
                break;
        }

    }

    public void showMonitorData(StationInfo[] data){
        if(data == null){
            return;
        }

        // Any back-stack entry is taken to mean the detail fragment is on top, so the list is left
        // unchanged and the data goes to it; if no fragment carries the tag, the data is dropped.
        if(getFragmentManager().getBackStackEntryCount() > 0){
            Tab_DeviceDashboard_ClientInfo fragment = (Tab_DeviceDashboard_ClientInfo) getFragmentManager()
                    .findFragmentByTag("ClientInfo");

            if(fragment != null){
                fragment.showMonitorData(data);
            }
        } else {

            // A fresh list replaces the old one on each refresh, which keeps item clicks in step
            // with what the adapter shows.
            devicelist = new ArrayList<StationInfo>();
            for(StationInfo station_data : data) {
                // Stations whose is_repeater equals 1 are left out; a null flag counts as a normal
                // station.
                if(station_data.is_repeater != null && station_data.is_repeater == 1){
                    continue;
                }

                String enjet_mac = null;
                String station_mac = station_data.mac_addr.toUpperCase();

                // Matching tries three steps in order: first the cache, then the station MAC as a
                // direct key of the Bonjour map, then a scan for the first model whose wlan_macs
                // contain the converted last eight characters of the MAC.
                if(stationMacCompareMap.containsKey(station_mac)){
                    enjet_mac = stationMacCompareMap.get(station_mac);
                } else if(DeviceDashboard_status_StationList.getBonjourDeviceInfo().containsKey(station_mac)){
                    enjet_mac = station_mac;
                    stationMacCompareMap.put(station_mac, enjet_mac);
                } else {
                    for(Map.Entry<String, BonjourDeviceInfo> entry : DeviceDashboard_status_StationList.getBonjourDeviceInfo().entrySet()) {
                        BonjourDeviceInfo model = entry.getValue();

                        if (model.wlan_macs != null && model.wlan_macs.contains(NVMUtils.getConvertLast8CharOfMac(station_mac.toUpperCase()))) {
                            enjet_mac = model.macAddress;
                            stationMacCompareMap.put(station_mac, enjet_mac);
                            break;
                        }
                    }
                }

                // A matched station shows the model's name and the model_melberel string; if the
                // cached key no longer has a model, the station keeps its reported name. An
                // unmatched station is named by its uppercased MAC, so "aa:bb:cc:dd:ee:ff" becomes
                // "AA:BB:CC:DD:EE:FF".
                if(enjet_mac != null) {
                    BonjourDeviceInfo target_model = DeviceDashboard_status_StationList.getBonjourDeviceInfo().get(enjet_mac);
                    if(target_model != null){
                        station_data.device_name = target_model.name;
                        station_data.product_name = getString(R.string.model_melberel);
                    }
                } else {
                    station_data.device_name = station_data.mac_addr.toUpperCase();
                }

                devicelist.add(station_data);
            }
            mAdapter.setdata(devicelist);
        }
    }



}
