/*
 * Displays one RecyclerView row per repeater with its model icon, its name and the access point it
 * links to. The row's panels are switched by the repeater's signal-test status: a waiting
 * animation while processing; link details with upload/download speeds or a no-internet panel once
 * done; or a login-failure or request-failure panel. Rows are bound from the adapter's own copy of
 * the list. updateData replaces one entry and setProcessStatus changes one entry's status, and
 * each redraws only that row. Clicks from every row go to the adapter, which forwards the position
 * stored in the row's tag to the listener.
 */
package com.Melberel.EnJet.Adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.R;
import com.Melberel.EnJet.RepeaterSetting.Repeater_SignalStrength;
import com.Melberel.EnJet.storage.SignalStrengthInfo;
import com.Melberel.EnJet.utility.NVMUtils;

import java.util.ArrayList;

public class RepeaterSignalStrengthAdapter extends RecyclerView.Adapter<RepeaterSignalStrengthAdapter.ViewHolder> implements View.OnClickListener {

    private final Context mContext;


    private OnItemClickListener mOnItemClickListener = null;

    public interface OnItemClickListener {
        public void onItemClick(int position);
    }


    private ArrayList<SignalStrengthInfo> DeviceList_origin;
    /**
     * Shown list. It holds the same SignalStrengthInfo objects as the list passed in, so status
     * changes made through setProcessStatus are also seen by whoever holds that list.
     */
    private ArrayList<SignalStrengthInfo> DEVICEList;


    public RepeaterSignalStrengthAdapter(Context mContext, ArrayList<SignalStrengthInfo> deviceList) {
        this.mContext = mContext;
        DeviceList_origin = deviceList;
        DEVICEList = new ArrayList<>();
        DEVICEList.addAll(DeviceList_origin);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView repeater_icon;
        TextView repeater_name;
        TextView ap_mac;
        TextView wireless_mode;
        TextView ap_name;
        TextView signal;
        TextView upload;
        TextView download;

        ImageView loading_gif;
        RelativeLayout layout_upload_download;
        RelativeLayout layout_no_internet;
        LinearLayout layout_waiting;
        RelativeLayout layout_login_fail;
        RelativeLayout layout_fail;
        RelativeLayout layout_done;
        LinearLayout layout_dot_right;
        LinearLayout layout_dot_left;

        private AnimationDrawable animationDrawable;

        public ViewHolder(View itemView) {
            super(itemView);
            repeater_icon = itemView.findViewById(R.id.imageview_icon);
            repeater_name = itemView.findViewById(R.id.textview_device_name);
            ap_name = itemView.findViewById(R.id.textview_ap_device_name);
            ap_mac = itemView.findViewById(R.id.textview_ap_mac);
            wireless_mode = itemView.findViewById(R.id.textview_wireless_mode);
            signal = itemView.findViewById(R.id.textview_ssid_ratio);
            upload = itemView.findViewById(R.id.textview_tx);
            download = itemView.findViewById(R.id.textview_rx);

            loading_gif = itemView.findViewById(R.id.loading_gif);
            layout_upload_download = itemView.findViewById(R.id.layout_upload_download);
            layout_no_internet = itemView.findViewById(R.id.layout_no_internet);
            layout_waiting = itemView.findViewById(R.id.layout_waiting);
            layout_login_fail = itemView.findViewById(R.id.layout_login_fail);
            layout_fail = itemView.findViewById(R.id.layout_fail);
            layout_done = itemView.findViewById(R.id.layout_done);
            layout_dot_right = itemView.findViewById(R.id.layout_dot_right);
            layout_dot_left = itemView.findViewById(R.id.layout_dot_left);

        }

    }


    @Override
    public RepeaterSignalStrengthAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_repeater_signal_strength, parent, false);
        final RepeaterSignalStrengthAdapter.ViewHolder holder = new RepeaterSignalStrengthAdapter.ViewHolder(view);
        //Set Listener
        view.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(RepeaterSignalStrengthAdapter.ViewHolder holder, final int position) {
        SignalStrengthInfo station = DEVICEList.get(position);

        holder.repeater_name.setText(station.repeater_name);

        boolean isEmpty;
        isEmpty = (station.device_name == null || station.device_name.isEmpty());
        // Only a null AP name falls back to the N/A string; an empty one is shown as empty text.
        // isEmpty covers both cases for the MAC decision below.
        holder.ap_name.setText(station.device_name == null
                ? mContext.getString(R.string.NA) : station.device_name);

        String mac;
        if (station.mac_addr == null || station.mac_addr.isEmpty()) {
            // With no MAC, the field stays blank when the AP name is also missing and shows N/A
            // only when a name exists. For example, name "AP1" with no MAC shows N/A.
            mac = isEmpty ? "" : mContext.getString(R.string.NA);
        } else
            mac = station.mac_addr.toUpperCase();

        holder.ap_mac.setText(mac);

        holder.repeater_icon.setImageDrawable(NVMUtils.getDeviceIconDrawable(mContext, station.repeater_model));

        //init
        holder.layout_upload_download.setVisibility(View.INVISIBLE);
        holder.layout_no_internet.setVisibility(View.INVISIBLE);
        // The loading image's background must be an AnimationDrawable for this cast. A recycled
        // holder may still be animating from an earlier PROCESSING bind, so the animation is
        // stopped for any other status.
        holder.animationDrawable = (AnimationDrawable) holder.loading_gif.getBackground();
        if ((station.status != Repeater_SignalStrength.RepeaterSignalStatus.PROCESSING && holder.animationDrawable.isRunning())) {
            holder.animationDrawable.stop();
        }


        // Because holders are recycled, the upload/download and no-internet panels hidden just
        // above are shown again only in the DONE/NO_INTERNET case. Every listed case sets
        // clickability and the waiting, done, fail and login-fail panels itself. A status without
        // a case here leaves those as the last bind set them.
        switch (station.status) {
            case PROCESSING:
                // A row under test cannot be clicked until its status moves on.
                holder.itemView.setClickable(false);

                holder.layout_done.setVisibility(View.GONE);
                holder.layout_fail.setVisibility(View.GONE);
                holder.wireless_mode.setVisibility(View.INVISIBLE);
                holder.layout_waiting.setVisibility(View.VISIBLE);
                holder.layout_login_fail.setVisibility(View.GONE);
                holder.animationDrawable.start();
                break;

            case DONE:
            case NO_INTERNET:
                holder.itemView.setClickable(true);
                holder.layout_done.setVisibility(View.VISIBLE);
                holder.layout_fail.setVisibility(View.GONE);
                holder.wireless_mode.setVisibility(View.VISIBLE);
                holder.layout_waiting.setVisibility(View.GONE);
                holder.layout_login_fail.setVisibility(View.GONE);

                // hw_mode gets the prefix "802.", so "11ac" becomes "802.11ac"; a missing or empty
                // value shows "--".
                String hw_mode = station.hw_mode != null && !station.hw_mode.isEmpty() ? "802." + station.hw_mode : "--";
                holder.wireless_mode.setText(hw_mode);


                if (station.status == Repeater_SignalStrength.RepeaterSignalStatus.DONE) {
                    holder.layout_upload_download.setVisibility(View.VISIBLE);
                    // Missing or empty speed strings show as "0 Mbps".
                    String upload = station.upload != null && !station.upload.isEmpty() ? station.upload
                            : "0 Mbps";
                    String download = station.download != null && !station.download.isEmpty() ? station.download :
                            "0 Mbps";
                    holder.upload.setText(upload);
                    holder.download.setText(download);

                } else {
                    holder.layout_no_internet.setVisibility(View.VISIBLE);
                }

                // -90 is the value used for the background and dot colours when no RSSI is
                // reported; the text then shows "--".
                int rssi = -90;
                if (station.rssi != null) {
                    holder.signal.setText(NVMUtils.RSSIStatus.transferRepeaterRSSIStatus(station.rssi));
                    rssi = station.rssi;
                } else
                    holder.signal.setText("--");


                holder.signal.setBackground(this.mContext.getResources().getDrawable(NVMUtils.RSSIStatus.transferRSSIBackgroundColor2(rssi)));


                // Only the first min(left, right) children of each dot row are coloured. With 4
                // left and 3 right dots, the fourth left dot keeps its previous drawable. Children
                // that are not ImageViews are skipped.
                int left = holder.layout_dot_left.getChildCount();
                int right = holder.layout_dot_right.getChildCount();
                int min = Math.min(left, right);

                // One drawable instance, chosen by RSSI, is set on all of those dots.
                Drawable dot_color = this.mContext.getDrawable(NVMUtils.RSSIStatus.transferRSSIDotsColor(rssi));
                for (int i = 0; i < min; i++) {
                    View left_child = holder.layout_dot_left.getChildAt(i);
                    View right_child = holder.layout_dot_right.getChildAt(i);
                    if (left_child instanceof ImageView)
                        ((ImageView) left_child).setImageDrawable(dot_color);
                    if (right_child instanceof ImageView)
                        ((ImageView) right_child).setImageDrawable(dot_color);
                }
                break;

            case LOGIN_FAIL:
                holder.itemView.setClickable(true);
                holder.layout_done.setVisibility(View.GONE);
                holder.layout_fail.setVisibility(View.GONE);
                holder.wireless_mode.setVisibility(View.INVISIBLE);
                holder.layout_waiting.setVisibility(View.GONE);
                holder.layout_login_fail.setVisibility(View.VISIBLE);
                break;

            case REQUEST_FAIL:
                holder.itemView.setClickable(true);
                holder.layout_done.setVisibility(View.GONE);
                holder.layout_fail.setVisibility(View.VISIBLE);
                holder.wireless_mode.setVisibility(View.INVISIBLE);
                holder.layout_waiting.setVisibility(View.GONE);
                holder.layout_login_fail.setVisibility(View.GONE);
                break;

        }
        holder.itemView.setTag(position);
    }

    //重寫點選監聽
    @Override
    public void onClick(View v) {
        if (mOnItemClickListener != null) {
            // Passes only the bound position, not the view.
            mOnItemClickListener.onItemClick((int) v.getTag());
        }

    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return DEVICEList.size();
    }


    /**
     * Resets the shown list to the new one and redraws every row.
     */
    public void setdata(ArrayList<SignalStrengthInfo> DeviceList_origin) {
        this.DEVICEList.clear();
        this.DeviceList_origin = DeviceList_origin;
        this.DEVICEList.addAll(DeviceList_origin);
        notifyDataSetChanged();
    }

    /**
     * Replaces the entry at position and redraws just that row, but only when the current entry is
     * non-null. Position must lie within the list, or get throws.
     */
    public void updateData(int position, SignalStrengthInfo info) {
        if (DEVICEList.get(position) != null) {
            DEVICEList.set(position, info);
            notifyItemChanged(position);
        }
    }

    /**
     * Changes the status of the shown entry in place unless that entry is PROCESSING. Once a row
     * is processing, only updateData can give it a new status. For example, a REQUEST_FAIL row can
     * be set to PROCESSING, but any later call here is ignored until updateData replaces the
     * entry.
     */
    public void setProcessStatus(final int position, Repeater_SignalStrength.RepeaterSignalStatus status) {
        if (DEVICEList.get(position) != null && DEVICEList.get(position).status != Repeater_SignalStrength.RepeaterSignalStatus.PROCESSING) {
            DEVICEList.get(position).status = status;
            notifyItemChanged(position);
        }
    }
}
