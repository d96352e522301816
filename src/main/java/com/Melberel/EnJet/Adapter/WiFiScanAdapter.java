/*
 * Lists Wi-Fi scan results in a RecyclerView, showing each network's SSID, its MAC address, and a
 * lock or open icon chosen from its encryption, plus an optional signal block. The showSignal
 * flag, fixed at construction, decides whether the RSSI value, status label and colors are filled
 * in. setdata swaps in a new list and redraws all rows, while updateData replaces one row. Clicks
 * reach the listener with the row position stored as the view tag.
 */
package com.Melberel.EnJet.Adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.R;
import com.Melberel.EnJet.utility.NVMUtils;

import connect.gson.WifiScanInfo;
import connect.gson.metadata.GsonRules;

import java.util.ArrayList;

public class WiFiScanAdapter extends RecyclerView.Adapter<WiFiScanAdapter.ViewHolder> implements View.OnClickListener {
    private final Context mContext;
    private ArrayList<WifiScanInfo> DeviceList_origin;
    private ArrayList<WifiScanInfo> DEVICEList;
    private OnItemClickListener mOnItemClickListener = null;
    private boolean showSignal;

    /**
     * Same as the three-argument constructor with showSignal false.
     */
    public WiFiScanAdapter(Context context, ArrayList<WifiScanInfo> DeviceList_origin) {
        this.mContext = context;
        this.DeviceList_origin = DeviceList_origin;
        this.DEVICEList = new ArrayList<>();
        this.DEVICEList.addAll(this.DeviceList_origin);
        this.showSignal = false;
    }

    public WiFiScanAdapter(Context context, ArrayList<WifiScanInfo> DeviceList_origin, boolean showSignal) {
        this.mContext = context;
        this.DeviceList_origin = DeviceList_origin;
        this.DEVICEList = new ArrayList<>();
        this.DEVICEList.addAll(this.DeviceList_origin);
        this.showSignal = showSignal;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ssids_connect, parent, false);
        ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        WifiScanInfo item = DEVICEList.get(position);
        holder.name.setText(item.ssid_name);
        holder.mac.setText(item.dev_mac_addr);
        // Any security other than OPEN gets the lock icon.
        if (NVMUtils.getScanResultSecurity(item.encryption) != GsonRules.ScanSecurity.OPEN) {
            holder.signal.setImageResource(R.drawable.scan_lock);
        } else {
            holder.signal.setImageResource(R.drawable.scan);
        }
        // The block is only ever made visible here; with showSignal false, its visibility is
        // whatever the layout sets.
        if (showSignal) {
            holder.ly_remote_rate.setVisibility(View.VISIBLE);
            int rssi = item.rssi;
            holder.tv_signal.setText(rssi + "");
            Resources resources = this.mContext.getResources();
            // The status text is the Signal string followed by the status word for this RSSI. The
            // background and the number color come from the same RSSI, so all three agree.
            holder.tv_status.setText(resources.getString(R.string.Signal) + resources.getString(NVMUtils.RSSIStatus.transferRSSIStatus(rssi)));
            holder.tv_status.setBackground(resources.getDrawable(NVMUtils.RSSIStatus.transferRSSIBackgroundColor(rssi)));
            holder.tv_signal.setTextColor(resources.getColor(NVMUtils.RSSIStatus.transferRSSIColor(rssi)));
        }
        // onClick casts this tag back to int to report the row position.
        holder.itemView.setTag(position);
    }

    @Override
    public void onClick(View v) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(v, (int) v.getTag());
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    @Override
    public int getItemCount() {
        return DEVICEList.size();
    }

    /**
     * The displayed list is cleared and refilled from the new one, and then notifyDataSetChanged
     * rebinds every visible row.
     */
    public void setdata(ArrayList<WifiScanInfo> DeviceList) {
        this.DEVICEList.clear();
        this.DeviceList_origin = DeviceList;
        this.DEVICEList.addAll(this.DeviceList_origin);
        notifyDataSetChanged();
    }

    /**
     * Replaces one row in the displayed copy only and rebinds just that row; DeviceList_origin is
     * unchanged, and a later setdata discards the edit. A pos outside the list makes get throw
     * IndexOutOfBoundsException, and a slot holding null is left as is.
     */
    public void updateData(int pos, WifiScanInfo device) {
        if (DEVICEList.get(pos) != null) {
            DEVICEList.set(pos, device);
            notifyItemChanged(pos);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        ImageView signal;
        TextView mac;
        RelativeLayout ly_remote_rate;
        TextView tv_status;
        TextView tv_signal;

        public ViewHolder(View view) {
            super(view);
            mac = (TextView) view.findViewById(R.id.textview_mac);
            name = (TextView) view.findViewById(R.id.textview_ssidname);
            signal = (ImageView) view.findViewById(R.id.imageview_signal);
            ly_remote_rate = (RelativeLayout) view.findViewById(R.id.ly_remote_rate);
            tv_status = (TextView) view.findViewById(R.id.tv_status);
            tv_signal = (TextView) view.findViewById(R.id.tv_signal);
        }
    }
}
