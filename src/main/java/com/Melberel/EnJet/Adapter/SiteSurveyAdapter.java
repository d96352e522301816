/*
 * Lists Wi-Fi scan results as RecyclerView rows showing SSID, MAC and RSSI. The RSSI text and a
 * progress bar are coloured by signal level, and a lock or open icon is chosen by encryption. The
 * full scan list is kept in DeviceList_origin, while rows are bound from DEVICEList; filter
 * narrows DEVICEList by SSID text and setdata resets it to a new full list. Every row's click goes
 * to the adapter, which passes the position stored in the row's tag to the listener.
 */
package com.Melberel.EnJet.Adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.R;
import com.Melberel.EnJet.utility.NVMUtils;

import connect.gson.WifiScanInfo;
import connect.gson.metadata.GsonRules;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SiteSurveyAdapter extends RecyclerView.Adapter<SiteSurveyAdapter.ViewHolder> implements
        View.OnClickListener {

    private final Context mContext;


    private OnItemClickListener mOnItemClickListener = null;

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }


    private ArrayList<WifiScanInfo> DeviceList_origin;
    /**
     * Positions given to the click listener index this shown, possibly filtered, list rather than
     * DeviceList_origin.
     */
    private ArrayList<WifiScanInfo> DEVICEList;
    private String currentDate;

    public SiteSurveyAdapter(Context mContext, ArrayList<WifiScanInfo> deviceList) {
        this.mContext = mContext;
        DeviceList_origin = deviceList;
        DEVICEList = new ArrayList<>();
        DEVICEList.addAll(DeviceList_origin);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView mac;
        TextView signal;
        TextView signalUnit;
        ProgressBar progressbar;
        ImageView logo;


        public ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.textview_device_namename);
            mac = itemView.findViewById(R.id.textview_mac);
            signal = itemView.findViewById(R.id.textview_ssid_ratio);
            signalUnit = itemView.findViewById(R.id.textview_ssid_ratio_unit);
            progressbar = itemView.findViewById(R.id.progressbar);
            logo = itemView.findViewById(R.id.iv_logo);

        }

    }


    @Override
    public SiteSurveyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_site_survey, parent, false);
        final SiteSurveyAdapter.ViewHolder holder = new SiteSurveyAdapter.ViewHolder(view);
        //Set Listener
        view.setOnClickListener(this);


        // Refreshes currentDate to today's date as year/month/day from the device clock each time
        // a row view is created.
        currentDate = new SimpleDateFormat("yyyy/MM/dd").format(new Date());

        return holder;
    }

    @Override
    public void onBindViewHolder(SiteSurveyAdapter.ViewHolder holder, final int position) {
        WifiScanInfo wifiScanInfo = DEVICEList.get(position);
        Resources resources = this.mContext.getResources();

        // transferRSSIColor returns a colour resource id, which is used for both the RSSI text and
        // the progress bar tint.
        int color = NVMUtils.RSSIStatus.transferRSSIColor(wifiScanInfo.rssi);
        ColorStateList colorStateList = resources.getColorStateList(color);
        holder.name.setText(wifiScanInfo.ssid_name);

        holder.mac.setText(wifiScanInfo.dev_mac_addr);
        holder.signal.setText("" + wifiScanInfo.rssi);
        holder.signal.setTextColor(colorStateList);

        // setProgressTintList exists from Lollipop on; older versions tint the progress drawable
        // with an SRC_IN colour filter instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.progressbar.setProgressTintList(colorStateList);
        } else {
            holder.progressbar.getProgressDrawable().setColorFilter(
                    resources.getColor(color), PorterDuff.Mode.SRC_IN);
        }
        holder.progressbar.setProgress(NVMUtils.RSSIStatus.getRSSIPercentage(wifiScanInfo.rssi));

        // Any encryption other than the OPEN tag shows the lock icon.
        if (!wifiScanInfo.encryption.equals(GsonRules.ScanSecurity2.OPEN.getTag()))
            holder.logo.setImageResource(R.drawable.scan_lock);
        else
            holder.logo.setImageResource(R.drawable.scan);

        holder.itemView.setTag(position);
    }

    //重寫點選監聽
    @Override
    public void onClick(View v) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(v, (int) v.getTag());
        }

    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }


    @Override
    public int getItemCount() {
        return DEVICEList.size();
    }


    public void setdata(ArrayList<WifiScanInfo> DeviceList_origin) {
        this.DEVICEList.clear();
        this.DeviceList_origin = DeviceList_origin;
        this.DEVICEList.addAll(DeviceList_origin);
        notifyDataSetChanged();
    }

    /**
     * Matches case-insensitively on SSID substrings taken from the full list. For example, query
     * "Home" keeps "MyHome_5G" but not "Office". An empty query restores every entry, and calling
     * setdata afterwards shows the whole new list again.
     */
    public void filter(String query) {
        query = query.toLowerCase();
        DEVICEList.clear();
        if (query.length() == 0) {
            DEVICEList.addAll(DeviceList_origin);
        } else {
            for (WifiScanInfo wifiScanInfo : DeviceList_origin) {

                String name = wifiScanInfo.ssid_name.toLowerCase();
                if (name.contains(query)) {
                    DEVICEList.add(wifiScanInfo);
                }
            }
        }
        notifyDataSetChanged();
    }

}
