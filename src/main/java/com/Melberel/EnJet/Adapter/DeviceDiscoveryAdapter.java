/*
 * Shows discovered network devices with name, address, date, model icon, an Enjet badge and a
 * marked indicator, and filters them by name. It keeps the full source list and a displayed copy:
 * filter rebuilds the copy and setdata replaces both. Row positions stored in view tags are passed
 * to the click and long-click listeners, and getItem maps a position back to its entry. The marked
 * list comes from NVMUtils once, in the constructor, so later marking changes appear only after a
 * new adapter is built.
 */
package com.Melberel.EnJet.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.R;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;
import com.Melberel.EnJet.utility.NVMUtils;

import java.util.ArrayList;

public class DeviceDiscoveryAdapter extends RecyclerView.Adapter<DeviceDiscoveryAdapter.ViewHolder> implements View.OnClickListener, View.OnLongClickListener {

    private ArrayList<BonjourDeviceInfo> DeviceList_origin;
    private ArrayList<BonjourDeviceInfo> DEVICEList;
    /**
     * MAC addresses of marked devices, compared against each device's uppercased address, so
     * entries must be stored in uppercase to match.
     */
    private ArrayList<String> marks;
    private final Context mContext;
    private OnItemClickListener mOnItemClickListener = null;
    private OnItemLongClickListener mOnItemLongClickListener = null;

    public DeviceDiscoveryAdapter(Context context, ArrayList<BonjourDeviceInfo> profilelist){
        this.mContext = context;
        this.DeviceList_origin = profilelist;
        this.DEVICEList = new ArrayList<>();
        this.DEVICEList.addAll(DeviceList_origin);
        marks = NVMUtils.getMarkedDevices( context );
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_devices, parent, false);
        DeviceDiscoveryAdapter.ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceDiscoveryAdapter.ViewHolder holder, final int position) {
        BonjourDeviceInfo device = DEVICEList.get(position);
        holder.name.setText(device.name);
        holder.ip.setText( device.ipAddress == null ? "" : device.ipAddress );
        // Null address or date shows as empty text.
        holder.date.setText(device.date == null ? "" : device.date );
        holder.icon.setImageDrawable(NVMUtils.getDeviceIconDrawable( mContext, device.model ));
        // The badge is shown only for Enjet devices, and its background reflects enjet_enable.
        // Other rows use INVISIBLE, which keeps the badge's space so row layouts stay aligned.
        if( device.isEnjet ){
            holder.enjet.setVisibility(View.VISIBLE);
            holder.enjet.setBackgroundResource( device.enjet_enable ? R.drawable.corner_enjet_blue : R.drawable.corner_enjet_grey );
        }else{
            holder.enjet.setVisibility( View.INVISIBLE );
        }
        holder.itemView.setTag(position);
        // macAddress must be non-null, or toUpperCase throws while binding.
        boolean mark = marks.contains( device.macAddress.toUpperCase() );
        holder.mark.setVisibility( mark ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(View view) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(view, (Integer) view.getTag());
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public boolean onLongClick(View view) {
        if (mOnItemLongClickListener != null) {
            mOnItemLongClickListener.onItemLongClick(view, (Integer) view.getTag());
        }

        // Consumes the long press even without a listener, so no ordinary click follows it.
        return true;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.mOnItemLongClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return DEVICEList.size();
    }

    /**
     * The position indexes the displayed list, matching the tags given to the listeners.
     */
    public BonjourDeviceInfo getItem(int position) {
        return DEVICEList.get(position);
    }

    public void setdata(ArrayList<BonjourDeviceInfo> profilelist){
        DEVICEList.clear();
        DeviceList_origin = profilelist;
        DEVICEList.addAll(profilelist);
        notifyDataSetChanged();
    }

    public void filter(String s) {
        // The query is used as given while names are lowercased, so a query containing an
        // uppercase letter matches no device.
        String str = s;
        DEVICEList.clear();

        if (str.length() == 0) {
            DEVICEList.addAll(DeviceList_origin);
        } else {
            for (BonjourDeviceInfo device : DeviceList_origin) {
                if (device.name.toLowerCase().contains(str)) {
                    DEVICEList.add(device);
                }
            }
        }
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView  name, ip, date, enjet;
        ImageView icon, mark;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.textview_ssidname);
            ip = itemView.findViewById(R.id.textview_ip);
            date = itemView.findViewById(R.id.textview_date);
            enjet = itemView.findViewById(R.id.textview_enjet);
            // GONE lasts only until the first bind, which always switches the badge to VISIBLE or
            // INVISIBLE.
            enjet.setVisibility(View.GONE);
            icon = itemView.findViewById(R.id.imageview_device);
            mark = itemView.findViewById(R.id.image_marked);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }
}
