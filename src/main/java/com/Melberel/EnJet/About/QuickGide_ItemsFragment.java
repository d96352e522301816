/*
 * Shows one guide page chosen by a string key. newInstance maps the key to a layout resource and
 * stores it in layoutId. onCreateView inflates that layout and wires its back row to the host
 * activity's back action.
 */
package com.Melberel.EnJet.About;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.R;

public class QuickGide_ItemsFragment extends Fragment implements View.OnClickListener {
    private String fragmentId = null;
    /**
     * Starts at fragment_quick_gide. newInstance overwrites it only for the seven known keys, and
     * onCreateView reads it when the view is built.
     */
    private int layoutId = R.layout.fragment_quick_gide;

    public static QuickGide_ItemsFragment newInstance(String id) {
        QuickGide_ItemsFragment fragment = new QuickGide_ItemsFragment();
        // A string switch throws NullPointerException on a null id. An id matching no case falls
        // to default and keeps the initial layout, so a mistyped key still shows a page rather
        // than failing.
        switch (id){
            case "QuickGide_AddModel": {
                fragment.layoutId = R.layout.fragment_quick_gide_add_model;
                break;
            }
            case "QuickGide_GroupSettings": {
                fragment.layoutId = R.layout.fragment_quick_gide_group_settings;
                break;
            }
            case "QuickGide_EnjetRelatedConfig": {
                fragment.layoutId = R.layout.fragment_quick_gide_enjet_related_config;
                break;
            }
            case "QuickGide_ConnectingManagement": {
                fragment.layoutId = R.layout.fragment_quick_gide_connecting_management;
                break;
            }
            case "QuickGide_Discover": {
                fragment.layoutId = R.layout.fragment_quick_gide_discover;
                break;
            }
            case "QuickGide_MonitorDevices": {
                fragment.layoutId = R.layout.fragment_quick_gide_monitor_devices;
                break;
            }
            case "QuickGide_BackupRestore": {
                fragment.layoutId = R.layout.fragment_quick_gide_backup_resotre;
                break;
            }
            default:
                break;
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching, as onCreateView requires; the fragment manager adds the
        // returned view to the container itself.
        View view = inflater.inflate(layoutId, container, false);
        // Every layout selectable above must contain a RelativeLayout with id layout_back. If it
        // is absent, findViewById returns null and the next line throws.
        RelativeLayout layout_back = view.findViewById(R.id.layout_back);
        layout_back.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        // Only the back row is registered with this listener, so other ids never reach here.
        if (view.getId() == R.id.layout_back) {
            getActivity().onBackPressed();
        }
    }
}
