/*
 * Shows a list of stations as RecyclerView rows, each with a display name, an upper-case MAC, a
 * signal value and transmit/receive traffic. The adapter keeps its own copy of the list and binds
 * rows from it by position. It writes that position into each row view's tag, so its own click and
 * long-click handlers, registered on every row in onCreateViewHolder, can pass the position on to
 * whichever listener was set. setdata swaps in a new list and redraws every row.
 */
package com.Melberel.EnJet.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.R;
import com.Melberel.EnJet.storage.StationInfo;
import com.Melberel.EnJet.utility.NVMUtils;

import java.util.ArrayList;

public class RepeaterConnectionAdapter extends RecyclerView.Adapter<RepeaterConnectionAdapter.ViewHolder> implements
        View.OnClickListener, View.OnLongClickListener {

    private final Context mContext;


    private OnItemClickListener mOnItemClickListener = null;

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }


    private OnItemLongClickListener mOnItemLongClickListener = null;

    public interface OnItemLongClickListener {
        public void onItemLongClick(View view, int position);
    }

    private ArrayList<StationInfo> DeviceList_origin;
    /**
     * Rows are bound from this copy. The constructor and setdata fill it with the same StationInfo
     * objects as the list passed in, so later additions or removals in that list do not reach the
     * adapter until setdata is called again.
     */
    private ArrayList<StationInfo> DEVICEList;


    public RepeaterConnectionAdapter(Context mContext, ArrayList<StationInfo> deviceList) {

        this.mContext = mContext;
        DeviceList_origin = deviceList;
        DEVICEList = new ArrayList<>();
        DEVICEList.addAll(DeviceList_origin);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView mac;
        TextView signal;
        TextView rx_byte;
        TextView tx_byte;

        public ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.textview_device_name);
            mac = itemView.findViewById(R.id.textview_mac);
            signal = itemView.findViewById(R.id.textview_ssid_ratio);
            tx_byte = itemView.findViewById(R.id.textview_tx);
            rx_byte = itemView.findViewById(R.id.textview_rx);

        }

    }


    @Override
    public RepeaterConnectionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_repeater_connection, parent, false);
        final RepeaterConnectionAdapter.ViewHolder holder = new RepeaterConnectionAdapter.ViewHolder(view);
        //Set Listener
        view.setOnClickListener(this);
        // The adapter itself handles clicks for every row, so the row's position has to come from
        // the view tag set in onBindViewHolder.
        view.setOnLongClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(RepeaterConnectionAdapter.ViewHolder holder, final int position) {
        StationInfo station = DEVICEList.get(position);
        // A null or empty name falls back to the localized unknown string.
        String device_name = (station.device_name == null || station.device_name.isEmpty()) ? mContext.getString
                (R.string.Unknown) : station.device_name;
        holder.name.setText(device_name);

        String mac = station.mac_addr != null ? station.mac_addr.toUpperCase() : "--";
        holder.mac.setText(mac);

        // traffic values are in MB; convert to bytes before formatting
        String tx_byte = NVMUtils.unitTransfer(this.mContext, (long) (station.tx_byte.floatValue() * 1.048576E06),
                false).replace(",", "");

        // Multiplying by 1048576 (1024 × 1024) turns, for example, 2.5 into 2621440, and the cast
        // drops any fraction. Commas are then stripped from the text that unitTransfer returns.
        String rx_byte = NVMUtils.unitTransfer(this.mContext, (long) (station.rx_byte.floatValue() * 1.048576E06),
                false).replace(",", "");

        holder.tx_byte.setText(tx_byte);
        holder.rx_byte.setText(rx_byte);

        String rssi = station.rssi != null ? ""+station.rssi : "--";
        holder.signal.setText(rssi);


        // onClick and onLongClick report this value, so it is the position as of the row's last
        // bind.
        holder.itemView.setTag(position);
    }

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
    public boolean onLongClick(View v) {
        if (mOnItemLongClickListener != null) {
            mOnItemLongClickListener.onItemLongClick(v, (int) v.getTag());
        }
        // Returning true marks the long press as handled even when no listener is set.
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
     * Clears the shown copy, refills it from the new list and redraws all rows. The passed list is
     * kept as DeviceList_origin.
     */
    public void setdata(ArrayList<StationInfo> DeviceList_origin) {
        this.DEVICEList.clear();
        this.DeviceList_origin = DeviceList_origin;
        this.DEVICEList.addAll(DeviceList_origin);
        notifyDataSetChanged();
    }

}
