/*
 * Lists devices with a mark per row, where tapping a row flips the device's isMarked flag in place
 * and reports the device to an OnMarkChangedListener. The full list and the shown list hold the
 * same device objects, so a toggle made on a filtered row is seen by getMarkedItems, which scans
 * the full list and returns the MAC addresses of marked devices. On click the device is found
 * again by the MAC kept in its holder, not by position.
 */
package com.Melberel.EnJet.Adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.R;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;
import com.Melberel.EnJet.utility.NVMUtils;

import java.util.ArrayList;
import java.util.List;

public class DevicesWithCheckedAdapter extends RecyclerView.Adapter<DevicesWithCheckedAdapter.ViewHolder> {

    private Context mContext;
    private ArrayList<BonjourDeviceInfo> DeviceList_origin;
    private ArrayList<BonjourDeviceInfo> DEVICEList;

    class ViewHolder extends RecyclerView.ViewHolder {

        LinearLayout content;
        TextView name;
        TextView ip;
        TextView date;
        TextView enjet;
        ImageView isOnline,iv_mark, deviceIcon;
        /**
         * MAC of the device last bound to this holder; the click handler looks the device up by
         * it, so it is reset on every bind.
         */
        String mac;

        public ViewHolder(View itemView) {
            super(itemView);

            name = (TextView) itemView.findViewById(R.id.textview_ssidname);
            ip = (TextView) itemView.findViewById(R.id.textview_ip);
            date = (TextView) itemView.findViewById(R.id.textview_date);
            iv_mark = (ImageView) itemView.findViewById(R.id.iv_mark);
            enjet = (TextView) itemView.findViewById(R.id.textview_enjet);
            content = (LinearLayout) itemView.findViewById(R.id.layout_content);
            isOnline = (ImageView) itemView.findViewById(R.id.image_isOnline);
            deviceIcon = (ImageView) itemView.findViewById(R.id.imageview_device);
        }
    }

    public DevicesWithCheckedAdapter(Context context, OnMarkChangedListener listener, ArrayList<BonjourDeviceInfo> list) {

        this.mContext = context;
        this.listener = listener;
        this.DeviceList_origin = list;

        this.DEVICEList = new ArrayList<>();
        this.DEVICEList.addAll(DeviceList_origin);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_devices_with_checked, parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final BonjourDeviceInfo devicelist = DEVICEList.get(position);

        holder.mac = devicelist.macAddress;
        holder.name.setText(devicelist.name);
        holder.ip.setText((devicelist.ipAddress == null) ? "" : devicelist.ipAddress);
        holder.date.setText(devicelist.date);

        // set background of EnJet.
        if (devicelist.isEnjet) {
            holder.enjet.setVisibility(View.VISIBLE);

            holder.enjet.setBackgroundResource(devicelist.enjet_enable
                    ? R.drawable.corner_enjet_blue : R.drawable.corner_enjet_grey);
        }else
            holder.enjet.setVisibility(View.INVISIBLE);


        holder.isOnline.setVisibility(devicelist.isOnline ? View.VISIBLE : View.GONE);
        holder.iv_mark.setImageResource(devicelist.isMarked ? R.drawable.lab_mark : R.drawable.lab_unmark);

        Drawable md = NVMUtils.getDeviceIconDrawable(mContext,devicelist.model);
        holder.deviceIcon.setImageDrawable(md);

        holder.itemView.setOnClickListener(v -> {

            // The tag is the holder itself, set below, so the handler reads the holder's current
            // mac even after the view is recycled for another device.
            DevicesWithCheckedAdapter.ViewHolder viewHolder = (ViewHolder) v.getTag();
            // Searches the shown list only; a null result means no shown device has that MAC, and
            // the tap does nothing.
            BonjourDeviceInfo deviceInfo = getDevice(viewHolder.mac);

            if(deviceInfo != null){
                // Flips the flag on the shared object, so the change is also in the full list and
                // in getMarkedItems without a rebind.
                deviceInfo.isMarked = !deviceInfo.isMarked;
                viewHolder.iv_mark.setImageResource(deviceInfo.isMarked ? R.drawable.lab_mark : R.drawable.lab_unmark);

                // callback
                if(listener != null)
                    listener.onMarkChanged(deviceInfo);
            }
        });
        holder.itemView.setTag(holder);
    }

    @Override
    public int getItemCount() {
        return DEVICEList.size();
    }


    /**
     * Replaces the full list by reference and shows every entry of it, whatever filter was applied
     * before.
     */
    public void setdata(ArrayList<BonjourDeviceInfo> list) {
        DEVICEList.clear();
        DeviceList_origin = list;
        DEVICEList.addAll(DeviceList_origin);
        notifyDataSetChanged();
    }

    /**
     * Scans the full list, so marked devices hidden by the current filter still count; returns an
     * empty list when nothing is marked.
     */
    public List<String> getMarkedItems(){

        List<String> macs = new ArrayList<>();
        for(BonjourDeviceInfo data : DeviceList_origin) {

            if(data.isMarked) macs.add(data.macAddress);
        }
        return macs;
    }

    private OnMarkChangedListener listener = null;

    public interface OnMarkChangedListener {
        public void onMarkChanged(BonjourDeviceInfo device);
    }


    /**
     * Returns the first device in the shown list whose MAC equals macAdd, or null when none does.
     */
    private BonjourDeviceInfo getDevice(String macAdd){

        for(BonjourDeviceInfo device: DEVICEList){
            if(device.macAddress.equals(macAdd))
                return device;
        }
        return null;
    }

    /**
     * Rebuilds the shown list from the full list: empty text shows all, otherwise it keeps devices
     * whose lowercased name contains charText, e.g. "ap" keeps "Office-AP".
     */
    public void filter(String charText) {
        this.DEVICEList.clear();

        if (charText.length() == 0) {
            DEVICEList.addAll(DeviceList_origin);
        } else {
            for (BonjourDeviceInfo data : DeviceList_origin) {
                if (data.name.toLowerCase().contains(charText)) {
                    DEVICEList.add(data);
                }
            }
        }
        notifyDataSetChanged();
    }
}
