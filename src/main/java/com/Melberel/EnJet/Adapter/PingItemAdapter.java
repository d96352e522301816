/*
 * Shows ping results in a RecyclerView, one row per result, with the address, a TTL and
 * packet-size line, and the time. A result whose timeSec is zero or less is drawn as a lost packet
 * with the detail areas hidden. setdata replaces the list and redraws every row.
 */
package com.Melberel.EnJet.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.R;
import com.Melberel.EnJet.storage.PingResult;

import java.util.ArrayList;
import java.util.Locale;

public class PingItemAdapter extends RecyclerView.Adapter<PingItemAdapter.ViewHolder> {

    private final Context mContext;
    /**
     * Caller's list, kept by reference; the rows shown come from the separate list below.
     */
    private ArrayList<PingResult> DeviceList_origin;
    private ArrayList<PingResult> DEVICEList;

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView ip;              // IPv4 Address
        TextView ttl;             // TTL
        TextView time;            // Transfer Time
        LinearLayout layout_ttl;
        LinearLayout layout_time;

        public ViewHolder(View itemView) {
            super(itemView);

            ip = (TextView) itemView.findViewById(R.id.textview_ip);
            ttl = (TextView) itemView.findViewById(R.id.textview_ttl);
            time = (TextView) itemView.findViewById(R.id.textview_time);
            layout_ttl = (LinearLayout) itemView.findViewById(R.id.layout_ttl);
            layout_time = (LinearLayout) itemView.findViewById(R.id.layout_time);
        }
    }

    public PingItemAdapter(Context context, ArrayList<PingResult> list) {

        this.mContext = context;
        this.DeviceList_origin = list;

        this.DEVICEList = new ArrayList<>();
        this.DEVICEList.addAll(DeviceList_origin);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ping_layout, parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final PingResult devicelist = DEVICEList.get(position);

        // timeSec above zero marks a received reply; zero or negative is drawn as a loss.
        if(devicelist.timeSec > 0){

            holder.ip.setText(devicelist.ip);
            // The template from resources gets ttl and then packetSize as its arguments, in that
            // order.
            holder.ttl.setText(String.format(mContext.getString(R.string.PingResultTTLMessage), devicelist.ttl, devicelist.packetSize));
            // Two decimals in the device locale, e.g. 1.5 becomes "1.50" in an English locale.
            holder.time.setText(String.format(Locale.getDefault(),"%.2f",devicelist.timeSec));
            holder.layout_time.setVisibility(View.VISIBLE);
            holder.layout_ttl.setVisibility(View.VISIBLE);
        }else{

            // The loss message takes the place of the address.
            holder.ip.setText(mContext.getString(R.string.Ping_Loss));
            // INVISIBLE rather than GONE keeps loss rows the same height as reply rows; both
            // branches set both layouts, so a recycled row never keeps the other state's
            // visibility.
            holder.layout_time.setVisibility(View.INVISIBLE);
            holder.layout_ttl.setVisibility(View.INVISIBLE);
        }
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return DEVICEList.size();
    }

    /**
     * Replaces the kept list by reference and copies its entries into the shown list.
     */
    public void setdata(ArrayList<PingResult> list) {
        DEVICEList.clear();
        DeviceList_origin = list;
        DEVICEList.addAll(DeviceList_origin);
        notifyDataSetChanged();
    }
}
