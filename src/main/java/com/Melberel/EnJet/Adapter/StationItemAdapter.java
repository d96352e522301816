/*
 * Shows connected stations in a RecyclerView, one row per StationInfo, with the device name,
 * product name, connection time, rates, byte counts and a signal value tinted by strength. The
 * adapter keeps the caller's list and a separate copy that backs the rows, and setdata replaces
 * both and redraws everything. Each bound row is tagged with its position, so the one click
 * handler and one long-click handler shared by all rows can report which row was touched.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.R;
import com.Melberel.EnJet.storage.StationInfo;
import com.Melberel.EnJet.utility.NVMUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class StationItemAdapter extends RecyclerView.Adapter<StationItemAdapter.ViewHolder>  implements View.OnClickListener, View.OnLongClickListener {
    private final Context mContext;
    private ArrayList<StationInfo> DeviceList_origin;
    private ArrayList<StationInfo> DEVICEList;
    private OnItemClickListener mOnItemClickListener = null;
    private OnItemLongClickListener mOnItemLongClickListener = null;
    private String currentDate;

    public StationItemAdapter(Context context, ArrayList<StationInfo> DeviceList_origin) {
        this.mContext = context;
        this.DeviceList_origin = DeviceList_origin;
        this.DEVICEList = new ArrayList<>();
        // Copying into a new list means later additions or removals in the caller's list are not
        // shown until setdata is called, but edits to the StationInfo objects themselves are
        // shared.
        this.DEVICEList.addAll(this.DeviceList_origin);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_station, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // This adapter is the listener for every row, and the row is told apart by the tag set in
        // onBindViewHolder.
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        currentDate = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        StationInfo item = DEVICEList.get(position);
        Resources resource = mContext.getResources();
        // transferRSSIColor gives a color resource id that is used for both the signal text and
        // the progress bar, so the two always match.
        int rssiColor = NVMUtils.RSSIStatus.transferRSSIColor(item.rssi);
        ColorStateList csl = resource.getColorStateList(rssiColor);
        holder.name.setText(item.device_name);
        holder.os.setText(NVMUtils.resolveProductName(item.product_name, mContext));
        // A null connection_time is left as is; otherwise the text is split on colons and
        // checkWebSocketConnetionTime gets the parts and the last index.
        String[] split = item.connection_time == null ? null : item.connection_time.split(":");
        // When the check fails, the field is blanked on the StationInfo itself, so the change
        // lasts in the shared object and later binds show an empty time.
        if (split != null && !NVMUtils.checkWebSocketConnetionTime(split, split.length - 1)) {
            item.connection_time = "";
        }
        holder.connection_date.setText(item.connection_time);
        // Rates are truncated to int before being multiplied by 1,048,576 (1024 × 1024), so 3.7
        // becomes 3 and then 3,145,728, and commas are removed from the formatted text.
        String tx_unit = NVMUtils.unitTransfer(mContext, (long) (item.tx_rate.intValue() * 1.048576E06), true).replace(",", "");
        String rx_unit = NVMUtils.unitTransfer(mContext, (long) (item.rx_rate.intValue() * 1.048576E06), true).replace(",", "");
        // Byte counts keep their fraction because floatValue is used, so 1.5 becomes 1,572,864,
        // and unitTransfer gets false as its last argument instead of true.
        String tx_byte_unit = NVMUtils.unitTransfer(mContext, (long) (item.tx_byte.floatValue() * 1.048576E06), false).replace(",", "");
        String rx_byte_unit = NVMUtils.unitTransfer(mContext, (long) (item.rx_byte.floatValue() * 1.048576E06), false).replace(",", "");
        holder.tx_rate.setText(rx_unit);
        holder.rx_rate.setText(tx_unit);
        holder.tx_byte.setText(rx_byte_unit);
        holder.rx_byte.setText(tx_byte_unit);
        holder.signal.setText(item.rssi + "");
        holder.signal.setTextColor(csl);
        // setProgressTintList needs API 21; below it fall back to a color filter.
        if (Build.VERSION.SDK_INT >= 21) {
            holder.progressbar.setProgressTintList(csl);
        } else {
            holder.progressbar.getProgressDrawable().setColorFilter(resource.getColor(rssiColor), PorterDuff.Mode.SRC_IN);
        }
        holder.progressbar.setProgress(NVMUtils.RSSIStatus.getRSSIPercentage(item.rssi));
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
    public boolean onLongClick(View v) {
        if (mOnItemLongClickListener != null) {
            mOnItemLongClickListener.onItemLongClick(v, (int) v.getTag());
        }
        return true;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    @Override
    public int getItemCount() {
        return DEVICEList.size();
    }

    /**
     * Replaces the rows wholesale: the displayed copy is cleared, refilled from the new list, and
     * then notifyDataSetChanged rebinds every visible row.
     */
    public void setdata(ArrayList<StationInfo> DeviceList) {
        this.DEVICEList.clear();
        this.DeviceList_origin = DeviceList;
        this.DEVICEList.addAll(this.DeviceList_origin);
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView os;
        TextView signal;
        TextView connection_date;
        TextView tx_rate;
        TextView rx_rate;
        TextView tx_byte;
        TextView rx_byte;
        TextView signalUnit;
        ProgressBar progressbar;

        public ViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.textview_device_name);
            os = (TextView) view.findViewById(R.id.textview_os);
            signal = (TextView) view.findViewById(R.id.textview_ssid_ratio);
            connection_date = (TextView) view.findViewById(R.id.textview_connection_date);
            tx_rate = (TextView) view.findViewById(R.id.textview_tx);
            rx_rate = (TextView) view.findViewById(R.id.textview_rx);
            tx_byte = (TextView) view.findViewById(R.id.textview_txByte);
            rx_byte = (TextView) view.findViewById(R.id.textview_rxByte);
            signalUnit = (TextView) view.findViewById(R.id.textview_ssid_ratio_unit);
            progressbar = (ProgressBar) view.findViewById(R.id.progressbar);
        }
    }
}
