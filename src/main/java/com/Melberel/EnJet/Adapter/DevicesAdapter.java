/*
 * Shows a filterable list of discovered devices in a RecyclerView, keeping the full list and a
 * filtered list that holds the same device objects. filter rebuilds the shown list from the full
 * list, and updateData and setdata both pass back through it so the last filter text stays
 * applied. Each bound row is tagged with the device's index in the full list, so row clicks, long
 * clicks and the login control all report full-list positions rather than screen positions. A
 * single flag shared by all rows blocks repeat login clicks for half a second.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.ViewHolder> implements View.OnClickListener, View.OnLongClickListener {

    private final Context mContext;
    /**
     * Full, unfiltered list, stored by reference, so the caller's list object is the one read here
     * and written by updateData.
     */
    private ArrayList<BonjourDeviceInfo> DeviceList_origin;
    /**
     * Rows actually shown; getItemCount and onBindViewHolder index into this list, not the full
     * one.
     */
    private ArrayList<BonjourDeviceInfo> DEVICEList;
    private OnItemClickListener mOnItemClickListener = null;
    private OnItemLongClickListener mOnItemLongClickListener = null;
    private String currentDate;
    /**
     * One flag for the whole adapter, so a login click on any row blocks login clicks on every row
     * until the delayed reset runs.
     */
    private boolean clicked = false;
    /**
     * Last filter text, reapplied by updateData and setdata; empty means every device is shown.
     */
    private String filterChar = "";

    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView imageview_device;
        TextView name;
        TextView ip;
        TextView date;
        TextView enjet;
        ImageView isMarked;
        ImageView isOnline;
        LinearLayout layout_login_set;

        public ViewHolder(View itemView) {
            super(itemView);

            imageview_device = (ImageView) itemView.findViewById(R.id.imageview_device);
            name = (TextView) itemView.findViewById(R.id.textview_ssidname);
            ip = (TextView) itemView.findViewById(R.id.textview_ip);
            date = (TextView) itemView.findViewById(R.id.textview_date);
            enjet = (TextView) itemView.findViewById(R.id.textview_enjet);
            isMarked = (ImageView) itemView.findViewById(R.id.image_marked);
            isOnline = (ImageView) itemView.findViewById(R.id.image_isOnline);
            layout_login_set = (LinearLayout) itemView.findViewById(R.id.layout_login_set);
        }
    }

    public DevicesAdapter(Context context, ArrayList<BonjourDeviceInfo> list) {

        this.mContext = context;
        this.DeviceList_origin = list;

        this.DEVICEList = new ArrayList<>();
        this.DEVICEList.addAll(DeviceList_origin);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_devices, parent, false);
        ViewHolder vh = new ViewHolder(view);
        // The adapter itself handles clicks and long clicks for every row view and reads the
        // position from the tag set in onBindViewHolder.
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);

        currentDate = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final BonjourDeviceInfo devicelist = DEVICEList.get(position);
        // indexOf uses equals on the full list, so listeners get the device's place in the full
        // list. Example: full list A,B,C filtered down to C gives screen position 0 but
        // cur_position 2.
        final int cur_position = DeviceList_origin.indexOf(devicelist);

        // GONE removes the badge's space for non-EnJet devices; its background is set only when it
        // is shown.
        holder.enjet.setVisibility(devicelist.isEnjet ? View.VISIBLE : View.GONE);

        // set background of EnJet.
        if(devicelist.isEnjet){
            holder.enjet.setBackground(
                    devicelist.enjet_enable ? mContext.getDrawable(R.drawable.corner_enjet_blue) :
                            mContext.getDrawable(R.drawable.corner_enjet_grey));

        }

        holder.name.setText(devicelist.name);
        holder.ip.setText((devicelist.ipAddress == null) ? "" : devicelist.ipAddress);
        holder.date.setText((devicelist.date == null) ? "--" : devicelist.date);
        holder.isMarked.setVisibility(devicelist.isMarked ? View.VISIBLE : View.INVISIBLE);
        holder.isOnline.setVisibility(devicelist.isOnline ? View.VISIBLE : View.GONE);

        Drawable md = NVMUtils.getDeviceIconDrawable(mContext,devicelist.model);
        holder.imageview_device.setImageDrawable(md);

        holder.layout_login_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clicked) return;
                clicked = true;

                // prevent double clicked.
                holder.layout_login_set.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clicked = false;
                    }
                }, 500);

                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onClickItemLogin(cur_position);
                }
            }
        });
        // onClick and onLongClick cast this tag to int, so it has to be set on every bind,
        // including rebinds of recycled views.
        holder.itemView.setTag(cur_position);
    }

    @Override
    public void onClick(View v) {

        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(v, (int) v.getTag());
        }
    }

    public interface OnItemClickListener {
        void onClickItemLogin(int position);

        void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public boolean onLongClick(View v) {
        if (mOnItemLongClickListener != null) {
            mOnItemLongClickListener.onItemLongClick(v, (int) v.getTag());
        }
        // Returning true consumes the long press even when no listener is set, so a plain click
        // does not fire as well.
        return true;
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.mOnItemLongClickListener= listener;
    }


    @Override
    public int getItemCount() {

        return DEVICEList == null ? 0 : DEVICEList.size();
    }


    /**
     * position is a full-list index, the same kind the click callbacks report, not a screen
     * position; filter then rebuilds the shown rows and notifies.
     */
    public void updateData(BonjourDeviceInfo info, int position){
        DeviceList_origin.set(position,info);
        filter(filterChar);
    }


    /**
     * The new list becomes the full list by reference, and filter rebuilds the shown rows using
     * the kept filter text.
     */
    public void setdata(ArrayList<BonjourDeviceInfo> list) {
        DEVICEList.clear();
        DeviceList_origin = list;
        filter(filterChar);
        notifyDataSetChanged();
    }


    /**
     * Keeps devices whose lowercased name contains charText, e.g. "lab" keeps "Lab-AP" because
     * "lab-ap" contains "lab". The text is saved so later updates apply the same filter.
     */
    public void filter(String charText) {
        this.DEVICEList.clear();
        this.filterChar = charText;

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
