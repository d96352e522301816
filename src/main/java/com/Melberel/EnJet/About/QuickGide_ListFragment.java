/*
 * Shows the guide's topic menu. onCreateView inflates the list layout, finds seven topic rows plus
 * a back row, and registers this fragment as the click listener for all eight. onClick turns each
 * topic row's id into the key that QuickGide_ItemsFragment.newInstance recognises and hands the
 * new page to AboutQuickGuide.gotoNextFragment. The back row defers to the host activity. The key
 * strings here must match newInstance's cases character for character, or the page silently falls
 * back to that fragment's initial layout.
 */
package com.Melberel.EnJet.About;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.R;

public class QuickGide_ListFragment extends Fragment implements View.OnClickListener {

    /**
     * Takes no arguments; everything the fragment shows comes from the fixed list layout.
     */
    public static QuickGide_ListFragment newInstance() {
        return new QuickGide_ListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quick_gide_list, container, false);

        // Each lookup assumes the id exists in fragment_quick_gide_list. A missing row gives null,
        // and its setOnClickListener call below throws.
        RelativeLayout layout_add_model = view.findViewById(R.id.layout_add_model);
        RelativeLayout layout_group_setting = view.findViewById(R.id.layout_group_setting);
        RelativeLayout layout_enjet_related_config = view.findViewById(R.id.layout_enjet_related_config);
        RelativeLayout layout_connecting_management = view.findViewById(R.id.layout_connecting_management);
        RelativeLayout layout_discover = view.findViewById(R.id.layout_discover);
        RelativeLayout layout_monitor_devices = view.findViewById(R.id.layout_monitor_devices);
        RelativeLayout layout_backup_restore = view.findViewById(R.id.layout_backup_restore);
        RelativeLayout layout_back = view.findViewById(R.id.layout_back);

        layout_add_model.setOnClickListener(this);
        layout_group_setting.setOnClickListener(this);
        layout_enjet_related_config.setOnClickListener(this);
        layout_connecting_management.setOnClickListener(this);
        layout_discover.setOnClickListener(this);
        layout_monitor_devices.setOnClickListener(this);
        layout_backup_restore.setOnClickListener(this);
        layout_back.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        // There is no default branch, so a click from any view not listed here does nothing.
        switch (view.getId()) {
            case R.id.layout_add_model: {
                // Each click builds a fresh items fragment; no page instance is kept or reused
                // between clicks.
                AboutQuickGuide.gotoNextFragment(QuickGide_ItemsFragment.newInstance("QuickGide_AddModel"));
                break;
            }
            case R.id.layout_group_setting: {
                AboutQuickGuide.gotoNextFragment(QuickGide_ItemsFragment.newInstance("QuickGide_GroupSettings"));
                break;
            }
            case R.id.layout_enjet_related_config: {
                AboutQuickGuide.gotoNextFragment(QuickGide_ItemsFragment.newInstance("QuickGide_EnjetRelatedConfig"));
                break;
            }
            case R.id.layout_connecting_management: {
                AboutQuickGuide.gotoNextFragment(QuickGide_ItemsFragment.newInstance("QuickGide_ConnectingManagement"));
                break;
            }
            case R.id.layout_discover: {
                AboutQuickGuide.gotoNextFragment(QuickGide_ItemsFragment.newInstance("QuickGide_Discover"));
                break;
            }
            case R.id.layout_monitor_devices: {
                AboutQuickGuide.gotoNextFragment(QuickGide_ItemsFragment.newInstance("QuickGide_MonitorDevices"));
                break;
            }
            case R.id.layout_backup_restore: {
                AboutQuickGuide.gotoNextFragment(QuickGide_ItemsFragment.newInstance("QuickGide_BackupRestore"));
                break;
            }
            case R.id.layout_back: {
                // Uses the same back path as the item pages, so both levels of the guide unwind
                // through the activity's own back handling.
                getActivity().onBackPressed();
                break;
            }
        }
    }
}
