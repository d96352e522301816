/*
 * Shows traceroute hops in a RecyclerView, one row per TracerouteResult with a 1-based hop number,
 * the address and the round-trip time. setdata rebuilds the rows from a SparseArray and redraws
 * the list, and rows alternate between a white background and the row layout's own background.
 */
package com.Melberel.EnJet.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.R;
import com.Melberel.EnJet.storage.TracerouteResult;

import java.util.ArrayList;
import java.util.Locale;

public class TracerouteItemAdapter extends RecyclerView.Adapter<TracerouteItemAdapter.ViewHolder> {
    private static final String TAG = "TracerouteAdapter";
    private static final boolean DEBUG = false;
    private final Context mContext;
    private ArrayList<TracerouteResult> DEVICEList;

    /**
     * Rows are copied into a new list, so later changes to the caller's list are not tracked.
     */
    public TracerouteItemAdapter(Context context, ArrayList<TracerouteResult> DeviceList_origin) {
        this.mContext = context;
        this.DEVICEList = new ArrayList<>();
        this.DEVICEList.addAll(DeviceList_origin);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_traceroute_layout, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        TracerouteResult item = DEVICEList.get(position);
        holder.seq.setText((position + 1) + "");
        // A missing address or the literal "*" marks a hop with no reply: the address and time
        // both show "*" and the unit is blanked.
        if (item.ip == null || item.ip.equals("*")) {
            holder.ip.setText("*");
            holder.time.setText("*");
            holder.unit.setText("");
        } else {
            holder.ip.setText(item.ip);
            // The time is shown with two decimals in the device locale, so 12.3456 shows as 12.35,
            // or as 12,35 where a comma is the decimal separator.
            holder.time.setText(String.format(Locale.getDefault(), "%.2f", item.time));
            holder.unit.setText((item.timeUnit == TracerouteResult.TimeUnit.MSEC) ? " ms" : " ---");
        }
        holder.itemView.setTag(position);
        // Both branches set a background because a recycled holder keeps whatever the previous row
        // left; odd rows get back the drawable captured when the holder was made.
        if (position % 2 == 0) {
            holder.holder.setBackground(new ColorDrawable(Color.WHITE));
        } else {
            holder.holder.setBackground(holder.defaultBackground);
        }
    }

    @Override
    public int getItemCount() {
        return DEVICEList.size();
    }

    public void setdata(SparseArray<TracerouteResult> sparseArray) {
        this.DEVICEList.clear();
        final ArrayList<TracerouteResult> resList = new ArrayList<>();
        // SparseArray indices run in ascending key order, so rows follow the keys and gaps close
        // up: keys 1, 2 and 5 become rows numbered 1, 2 and 3.
        for (int i = 0; i < sparseArray.size(); i++) {
            resList.add(sparseArray.get(sparseArray.keyAt(i)));
        }
        this.DEVICEList.addAll(resList);
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView seq;
        TextView ip;
        TextView time;
        TextView unit;
        View holder;
        Drawable defaultBackground;

        public ViewHolder(View view) {
            super(view);
            this.holder = view;
            this.defaultBackground = view.getBackground();
            seq = (TextView) view.findViewById(R.id.textview_seq);
            ip = (TextView) view.findViewById(R.id.textview_ip);
            time = (TextView) view.findViewById(R.id.textview_time);
            unit = (TextView) view.findViewById(R.id.textview_time_unit);
        }
    }
}
