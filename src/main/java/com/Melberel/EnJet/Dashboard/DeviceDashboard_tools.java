/*
 * Shows the menu of diagnostic tools and starts the tool chosen by the user. Each row's click
 * comes back to onClick, which opens that tool's activity with an explicit Intent. Device
 * discovery is the one exception: it is delegated to DeviceDashboardActivity.launchToolsDiscovery.
 */
package com.Melberel.EnJet.Dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.Dashboard.Tools.DeviceDashboard_tools_Antenna_Alignment;
import com.Melberel.EnJet.Dashboard.Tools.DeviceDashboard_tools_Nslookup;
import com.Melberel.EnJet.Dashboard.Tools.DeviceDashboard_tools_Ping;
import com.Melberel.EnJet.Dashboard.Tools.DeviceDashboard_tools_Site_Survey;
import com.Melberel.EnJet.Dashboard.Tools.DeviceDashboard_tools_SpeedTest;
import com.Melberel.EnJet.Dashboard.Tools.DeviceDashboard_tools_Traceroute;
import com.Melberel.EnJet.R;

public class DeviceDashboard_tools extends Fragment implements View.OnClickListener {
    private RelativeLayout relativeLayout_ping, relativeLayout_trace_route, relativeLayout_nslookup;
    private RelativeLayout relativeLayout_speed_test, relativeLayout_device_discovery, relativeLayout_site_survey;

    public DeviceDashboard_tools() {
        // Required empty public constructor
    }

    /**
     * Registers this fragment as the click listener for all seven tool rows.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_device_dashboard_tools, container, false);

        relativeLayout_ping = (RelativeLayout) view.findViewById(R.id.relativeLayout_ping);
        relativeLayout_ping.setOnClickListener(this);
        relativeLayout_trace_route = (RelativeLayout) view.findViewById(R.id.relativeLayout_trace_route);
        relativeLayout_trace_route.setOnClickListener(this);
        relativeLayout_nslookup = (RelativeLayout) view.findViewById(R.id.relativeLayout_nslookup);
        relativeLayout_nslookup.setOnClickListener(this);
        relativeLayout_speed_test = (RelativeLayout) view.findViewById(R.id.relativeLayout_speed_test);
        relativeLayout_speed_test.setOnClickListener(this);
        relativeLayout_device_discovery = (RelativeLayout) view.findViewById(R.id.relativeLayout_device_discovery);
        relativeLayout_device_discovery.setOnClickListener(this);
        relativeLayout_site_survey = (RelativeLayout) view.findViewById(R.id.relativeLayout_site_survey);
        relativeLayout_site_survey.setOnClickListener(this);
        // The antenna alignment row is never kept in a field, because it only needs its click
        // listener.
        view.findViewById(R.id.relativeLayout_antenna_alignment).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; an id that matches no case is ignored.
        switch (v.getId()) {
            case R.id.relativeLayout_ping:
                // Each tool screen is started from the hosting activity, so getActivity() must be
                // non-null and the fragment must still be attached when the click arrives.
                startActivity(new Intent(getActivity(), DeviceDashboard_tools_Ping.class));
                break;
            case R.id.relativeLayout_trace_route:
                startActivity(new Intent(getActivity(), DeviceDashboard_tools_Traceroute.class));
                break;
            case R.id.relativeLayout_nslookup:
                startActivity(new Intent(getActivity(), DeviceDashboard_tools_Nslookup.class));
                break;
            case R.id.relativeLayout_speed_test:
                startActivity(new Intent(getActivity(), DeviceDashboard_tools_SpeedTest.class));
                break;
            case R.id.relativeLayout_device_discovery:
                // Discovery goes through a static method of DeviceDashboardActivity instead of an
                // Intent built here.
                DeviceDashboardActivity.launchToolsDiscovery();
                break;
            case R.id.relativeLayout_site_survey:
                startActivity(new Intent(getActivity(), DeviceDashboard_tools_Site_Survey.class));
                break;
            case R.id.relativeLayout_antenna_alignment:
                startActivity(new Intent(getActivity(), DeviceDashboard_tools_Antenna_Alignment.class));
                break;
        }
    }
}
