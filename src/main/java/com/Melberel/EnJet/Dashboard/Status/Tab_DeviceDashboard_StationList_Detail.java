/*
 * Inflates a station detail layout and binds its text views. There is one view per shown
 * attribute, such as name, IP address, signal, transfer rates, byte counts, connection time,
 * latency, MAC and firmware. All lookups run once in onCreateView, and setData is called only
 * after every field has been assigned.
 */
package com.Melberel.EnJet.Dashboard.Status;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.R;

import connect.gson.SysInfo;
import connect.gson.WifiRadioConfig;

public class Tab_DeviceDashboard_StationList_Detail extends Fragment {

    /**
     * Each view field stays null until onCreateView has inflated the layout and looked the view
     * up, so code that touches these fields before then finds no views.
     */
    private TextView textview_device_name;
    private TextView textview_product_name;
    private TextView textview_ip;
    private TextView textview_distance;
    private TextView textview_signal;
    private TextView textview_tx_rate;
    private TextView textview_rx_rate;
    private TextView textview_tx_bytes;
    private TextView textview_rx_bytes;
    private TextView textview_connection_time;
    private TextView textview_latency;
    private TextView textview_mac;
    private TextView textview_firmware;

    /**
     * Android re-creates fragments through this no-argument constructor, for example after a
     * configuration change, so setup has to come from arguments or onCreateView rather than from
     * constructor parameters.
     */
    public Tab_DeviceDashboard_StationList_Detail() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tab__device_dashboard_station_list_detail, container, false);

        textview_device_name = view.findViewById(R.id.textview_device_name);
        textview_product_name = view.findViewById(R.id.textview_product_name);
        textview_ip = view.findViewById(R.id.textview_ip);
        textview_distance = view.findViewById(R.id.textview_distance);
        textview_signal = view.findViewById(R.id.textview_signal);
        textview_tx_rate = view.findViewById(R.id.textview_tx_rate);
        textview_rx_rate = view.findViewById(R.id.textview_rx_rate);
        textview_tx_bytes = view.findViewById(R.id.textview_tx_bytes);
        textview_rx_bytes = view.findViewById(R.id.textview_rx_bytes);
        textview_connection_time = view.findViewById(R.id.textview_connection_time);
        textview_latency = view.findViewById(R.id.textview_latency);
        textview_mac = view.findViewById(R.id.textview_mac);
        textview_firmware = view.findViewById(R.id.textview_firmware);

        // Runs after all thirteen lookups, so every view field is already set when it is called.
        setData();

        return view;
    }

    private void setData(){

    }

    public void updateSysInfo(SysInfo sys_info){

    }

    public void updateRadioConfig(WifiRadioConfig radio_config){

    }

}
