/*
 * Lists backup entries with one highlighted row and a case-insensitive name filter.
 * DeviceList_origin is the full source and DEVICEList is what is shown; setdata replaces both, and
 * filter rebuilds DEVICEList from the source. Clicks and long clicks read the row position from
 * the view tag set while binding, store it as selectedItem, and rebind every row so only that one
 * draws highlighted. They then call the registered listener. Positions given to listeners index
 * DEVICEList, so after filtering they refer to the filtered list, not the source.
 */
package com.Melberel.EnJet.Adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.R;
import com.Melberel.EnJet.storage.DeviceBackup_Info;

import java.util.ArrayList;

public class BackupItemAdapter extends RecyclerView.Adapter<BackupItemAdapter.ViewHolder> implements View.OnClickListener, View.OnLongClickListener {

    private final Context mContext;
    /**
     * Holds the caller's list object itself. filter and setdata copy from it into DEVICEList,
     * which is the only list the display reads.
     */
    private ArrayList<DeviceBackup_Info> DeviceList_origin;
    private ArrayList<DeviceBackup_Info> DEVICEList;
    private OnItemClickListener mOnItemClickListener = null;
    private OnItemLongClickListener mOnItemLongClickListener = null;
    /**
     * Position in DEVICEList of the highlighted row; -1 means none. Reset whenever DEVICEList is
     * rebuilt, since old positions may then point at other entries.
     */
    private int selectedItem =  -1;

    public BackupItemAdapter(Context context, ArrayList<DeviceBackup_Info> profilelist) {
        mContext = context;
        DeviceList_origin = profilelist;
        DEVICEList = new ArrayList<>();
        DEVICEList.addAll(DeviceList_origin);
    }

    @NonNull
    @Override
    public BackupItemAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_backup_profile, parent, false);
        ViewHolder holder = new ViewHolder(v);
        v.setOnClickListener(this);
        v.setOnLongClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull BackupItemAdapter.ViewHolder holder, final int position) {

        DeviceBackup_Info device = DEVICEList.get(position);
        Resources res = mContext.getResources();

        // Highlight and normal styles set every property in both branches, so a recycled view
        // never keeps colours from its previous row.
        if( selectedItem == position ){
            holder.image.setImageDrawable(res.getDrawable(R.drawable.ic_file_selected));
            holder.name.setTextColor(res.getColor(R.color.white));
            holder.date.setTextColor(res.getColor(R.color.white));
            holder.itemView.setBackgroundColor(res.getColor(R.color.colorPrimaryCyan));
        }else{
            holder.image.setImageDrawable(res.getDrawable(R.drawable.ic_file_normal));
            holder.name.setTextColor(res.getColor(R.color.black));
            holder.date.setTextColor(res.getColor(R.color.textColorSecondary));
            holder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        }

        holder.name.setText(device.name);
        holder.date.setText(device.createDate);
        // Stores the bind-time position for the shared click handlers, which read it back instead
        // of asking the holder.
        holder.itemView.setTag(position);

    }

    @Override
    public void onClick(View v) {
        // With no click listener set, a click changes neither selection nor highlight.
        if (mOnItemClickListener != null) {
            selectedItem = (int) v.getTag();
            notifyDataSetChanged();
            mOnItemClickListener.onItemClick(v, (Integer) v.getTag());
        }

    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public boolean onLongClick(View v) {
        if (mOnItemLongClickListener != null) {
            selectedItem = (int) v.getTag();
            notifyDataSetChanged();
            mOnItemLongClickListener.onItemLongClick(v, (Integer) v.getTag());
        }

        // Returns true even without a listener, so the long press is consumed and the ordinary
        // click does not follow it.
        return true;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.mOnItemLongClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return DEVICEList.size();
    }

    public void setdata(ArrayList<DeviceBackup_Info> profilelist){
        // Clears the selection first because the new list may put a different entry at the old
        // position.
        selectedItem = -1;

        DEVICEList.clear();
        DeviceList_origin = profilelist;
        DEVICEList.addAll(profilelist);

        notifyDataSetChanged();

    }

    public void filter(String s) {
        // s must be non-null. The query is lowercased here and each name below, so "BACK" matches
        // an entry named "Daily backup".
        String str = s.toLowerCase();
        DEVICEList.clear();
        selectedItem = -1;

        // An empty query restores the full list. Both names and the query are lowercased before
        // matching, so matching ignores case.
        if (str.length() == 0) {
            DEVICEList.addAll(DeviceList_origin);
        } else {
            for (DeviceBackup_Info device : DeviceList_origin) {
                if (device.name.toLowerCase().contains(str)) {
                    DEVICEList.add(device);
                }
            }
        }
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView  name, date;
        ImageView image;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.textview_name);
            date = itemView.findViewById(R.id.textview_date);
            image = itemView.findViewById(R.id.imageview_device);
        }
    }

    public void clearSelectedItem(){
        // Only the previously highlighted row is rebound rather than the whole list.
        int lastSelectedItem = selectedItem;
        selectedItem = -1;
        notifyItemChanged(lastSelectedItem);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }
}
