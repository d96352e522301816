/*
 * Lists discovered devices with one radio button per row, for choosing a single device, plus a
 * name filter. lastCheckedPosition decides which button is checked: row clicks and radio clicks
 * set it and rebind all rows, and onBindViewHolder checks only the matching row. Row clicks and
 * radio checks both notify mOnItemClickListener with the position tagged on the row view.
 * getSelectedItem and getSelectedItemTag read the choice back against the displayed list.
 */
package com.Melberel.EnJet.Adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.R;
import com.Melberel.EnJet.utility.NVMUtils;

import connect.gson.DeviceDiscInfo;

import java.util.ArrayList;

public class CloneDeviceAdapter extends RecyclerView.Adapter<CloneDeviceAdapter.ViewHolder> implements View.OnClickListener {

    private final Context mContext;
    private ArrayList<DeviceDiscInfo> DeviceList_origin;
    private ArrayList<DeviceDiscInfo> DEVICEList;
    private OnItemClickListener mOnItemClickListener = null;
    /**
     * Index into DEVICEList of the checked row; -1 means none. setdata and filter reset it because
     * they change what each position refers to.
     */
    private int lastCheckedPosition = -1;

    public CloneDeviceAdapter(Context context, ArrayList<DeviceDiscInfo> profilelist) {
        mContext = context;
        DeviceList_origin = profilelist;
        DEVICEList = new ArrayList<>();
        DEVICEList.addAll(DeviceList_origin);
    }

    @NonNull
    @Override
    public CloneDeviceAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_clone, parent, false);

        RadioButton radioButton = v.findViewById(R.id.radiobutton);
        // This fires on every checked change, including checking, unchecking and the setChecked
        // call during binding. On a check it calls mOnItemClickListener with no null check, so the
        // listener must be set before any row binds.
        radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The button's tag holds the item view, whose tag holds the position
                if (!b) {
                    return;
                }
                View itemView = (View)compoundButton.getTag();
                mOnItemClickListener.onItemClick(itemView, (Integer) itemView.getTag());
            }
        });
        radioButton.setTag(v);

        ViewHolder holder = new ViewHolder(v);
        v.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull CloneDeviceAdapter.ViewHolder holder, final int position) {
        DeviceDiscInfo device = DEVICEList.get(position);
        holder.name.setText(device.device_name);
        // A device with no address shows an empty field rather than the text "null".
        holder.ip.setText( device.ip_addr == null ? "" : device.ip_addr );
        String model_id = device.product_name;

        // The row icon is chosen from the product name, not from the device name.
        Drawable drawable = NVMUtils.getDeviceIconDrawable( mContext, model_id );
        holder.imageview_device.setImageDrawable( drawable );

        holder.itemView.setTag(position);
        // Binding sets the checked state through setChecked, so when a recycled button flips from
        // unchecked to checked here, the check listener above also runs and calls
        // mOnItemClickListener for this row.
        holder.radiobutton.setChecked(position == lastCheckedPosition);
    }

    @Override
    public void onClick(View v) {
        // Without a listener, row clicks select nothing. The radio button's own click handler in
        // ViewHolder still sets the selection.
        if (mOnItemClickListener != null) {
            lastCheckedPosition = (int) v.getTag();
            notifyDataSetChanged();
            mOnItemClickListener.onItemClick(v, (Integer) v.getTag());
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return DEVICEList.size();
    }

    public void setdata(ArrayList<DeviceDiscInfo> profilelist){
        DEVICEList.clear();
        DeviceList_origin = profilelist;
        DEVICEList.addAll(profilelist);
        lastCheckedPosition = -1;
        notifyDataSetChanged();
    }

    public void filter(String s) {
        // Only device names are lowercased, so the query must already be lowercase to match.
        // "printer" finds "Office Printer"; "Printer" finds nothing.
        String str = s;
        DEVICEList.clear();
        lastCheckedPosition = -1;
        if (str.length() == 0) {
            DEVICEList.addAll(DeviceList_origin);
        } else {
            for (DeviceDiscInfo device : DeviceList_origin) {
                if (device.device_name.toLowerCase().contains(str)) {
                    DEVICEList.add(device);
                }
            }
        }
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView  name, ip;
        ImageView imageview_device;
        RadioButton radiobutton;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.textview_ssidname);
            ip = itemView.findViewById(R.id.textview_ip);
            imageview_device = itemView.findViewById(R.id.imageview_device);
            radiobutton = itemView.findViewById(R.id.radiobutton);
            radiobutton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition returns RecyclerView.NO_POSITION (-1) when the holder has
                    // no current position; that leaves lastCheckedPosition at -1, the no-selection
                    // value.
                    lastCheckedPosition = getAdapterPosition();
                    notifyDataSetChanged();
                }
            });

        }
    }

    /**
     * Null with no selection (lastCheckedPosition -1).
     */
    public DeviceDiscInfo getSelectedItem(){
        return lastCheckedPosition < 0 ? null : DEVICEList.get(lastCheckedPosition);
    }

    /**
     * Returns the raw position into the displayed list, or -1 when nothing is checked.
     */
    public int getSelectedItemTag(){
        return lastCheckedPosition;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
