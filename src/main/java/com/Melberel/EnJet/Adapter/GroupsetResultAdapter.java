/*
 * Shows the per-device outcome of applying a group setting, each row holding a name, an icon and
 * either a spinner or a Done/Failed label. Results arrive by MAC address through the public
 * showErrorCode, which stores them in a map and updates the row at once if its holder is on
 * screen. onBindViewHolder reads the same map, so a row scrolled away and bound again later still
 * shows its stored result instead of the spinner. Row clicks report the device's MAC to an
 * OnItemEventListener.
 */
package com.Melberel.EnJet.Adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.GroupSetting.DeviceConnection_groupset_Activity;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.utility.NVMUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupsetResultAdapter extends RecyclerView.Adapter<GroupsetResultAdapter.ViewHolder> {
    private static final String TAG = "GroupsetResultAdapter";

    private final Context mContext;
    /**
     * The adapter's own list; the constructor and setdata copy entries in, so later changes to the
     * caller's list appear only after setdata.
     */
    private ArrayList<DeviceConnection_groupset_Activity.DeviceConfigOptions> DEVICEList;
    private OnItemEventListener mOnItemClickListener = null;
    /**
     * Result per MAC address; no entry means the result is still pending and the row shows the
     * spinner.
     */
    private final Map<String, DeviceConnection_groupset_Activity.ApplyErrorCode> mResults = new HashMap<>();

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        TextView status;
        ImageView icon;
        ProgressBar progress;

        public ViewHolder(View itemView) {
            super(itemView);

            name = (TextView) itemView.findViewById(R.id.tv_name);
            status = (TextView) itemView.findViewById(R.id.tv_status);
            icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            progress = (ProgressBar) itemView.findViewById(R.id.progress);
        }
    }

    public GroupsetResultAdapter(Context context, List<DeviceConnection_groupset_Activity.DeviceConfigOptions> list) {

        this.mContext = context;
        this.DEVICEList = new ArrayList<>();
        this.DEVICEList.addAll(list);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_groupset_result, parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final DeviceConnection_groupset_Activity.DeviceConfigOptions devicelist = DEVICEList.get(position);

        holder.name.setText(devicelist.getDeviceName());

        Drawable md = NVMUtils.getDeviceIconDrawable(mContext, devicelist.getDeviceModel());
        holder.icon.setImageDrawable(md);

        holder.itemView.setOnClickListener(view -> {

            // The MAC comes from the tag set on each bind, so it follows whichever device is bound
            // to the recycled view.
            String macAddress = (String) view.getTag();

            if (mOnItemClickListener != null)
                mOnItemClickListener.onItemClick(view, macAddress);
        });

        holder.itemView.setTag(devicelist.macAddress);

        // show the reported result, or default ui.
        showErrorCode(holder, mResults.get(devicelist.macAddress));
    }

    @Override
    public int getItemCount() {
        return DEVICEList == null ? 0 : DEVICEList.size();
    }

    /**
     * Only the rows are replaced; stored results are kept, so a MAC that appears again shows its
     * earlier result.
     */
    public void setdata(ArrayList<DeviceConnection_groupset_Activity.DeviceConfigOptions> list) {
        DEVICEList.clear();
        DEVICEList.addAll(list);
        notifyDataSetChanged();
    }

    public interface OnItemEventListener {
        void onItemClick(View view, String data);
    }

    /**
     * Returns the adapter position of the first row with this MAC, or -1 if no row has it. The row
     * updates now if it has a holder on screen, and shows the result whenever it is bound.
     */
    public int showErrorCode(RecyclerView view, String macaddr, DeviceConnection_groupset_Activity.ApplyErrorCode code) {

        int position = -1;
        // Linear search for the first row with this MAC; with duplicate MACs only that first
        // position is returned and refreshed now, though every row with the MAC shows the stored
        // result when bound.
        for (int i = 0; i < DEVICEList.size(); i++) {

            if (DEVICEList.get(i).macAddress.equals(macaddr)) {
                position = i;
                break;
            }
        }

        if (position == -1) {
            Log.e(TAG, "fail to update adapter item: " + macaddr + "!");
            return position;
        }
        // Stored before the holder check, so an off-screen row keeps the result and shows it when
        // it is bound.
        mResults.put(macaddr, code);
        // Null when no holder is attached at that position.
        ViewHolder holder = (ViewHolder) view.findViewHolderForAdapterPosition(position);

        // the item may be scrolled out of view and have no holder
        if (holder != null) {
            showErrorCode(holder, code);
        }
        return position;
    }

    private void showErrorCode(ViewHolder holder, DeviceConnection_groupset_Activity.ApplyErrorCode code) {

        // No stored result: hide the label and show the spinner, which also resets a recycled view
        // that showed another device's result.
        if (code == null) {
            holder.status.setVisibility(View.INVISIBLE);
            holder.progress.setVisibility(View.VISIBLE);
            return;
        }

        switch (code) {
            case APPLY_OK:
                holder.status.setText(mContext.getString(R.string.Done));
                holder.status.setBackgroundResource(R.drawable.corner_groupset_green);
                holder.status.setVisibility(View.VISIBLE);
                holder.progress.setVisibility(View.INVISIBLE);
                break;

            // Every code other than APPLY_OK is shown as Failed on a red background.
            default:
                holder.status.setText(mContext.getString(R.string.Failed));
                holder.status.setBackgroundResource(R.drawable.corner_groupset_red);
                holder.status.setVisibility(View.VISIBLE);
                holder.progress.setVisibility(View.INVISIBLE);
                break;
        }
    }
}
