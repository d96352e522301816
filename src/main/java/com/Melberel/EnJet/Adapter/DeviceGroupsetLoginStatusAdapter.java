/*
 * Shows a list of devices with their name, model icon and login state, and passes retry and delete
 * taps to a listener by row position. Rows are drawn from an internal copy of the caller's list,
 * which the constructor and setdata fill. While a device's apply status is MISSING_DATA its row
 * shows a spinner. Otherwise the row shows Ready or Failed, depending on whether the device has a
 * request error code. updateItem sets a device's status to ERROR so that it leaves the spinner
 * state when the row is bound again.
 */
package com.Melberel.EnJet.Adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.GroupSetting.DeviceOptionsResult;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.utility.NVMUtils;

import java.util.ArrayList;

public class DeviceGroupsetLoginStatusAdapter extends RecyclerView.Adapter<DeviceGroupsetLoginStatusAdapter.ViewHolder> implements View.OnClickListener {
    private final Context mContext;

    private OnItemClickListener mOnItemClickListener = null;

    /**
     * Rows are bound from this list. It is a separate ArrayList holding the same device objects as
     * the caller's list, so updateItem also changes the caller's objects.
     */
    private ArrayList<DeviceOptionsResult> DEVICEList;
    /**
     * After the constructor copies this list, it is only ever reassigned.
     */
    private ArrayList<DeviceOptionsResult> DeviceList_origin;

    public DeviceGroupsetLoginStatusAdapter(Context context, ArrayList<DeviceOptionsResult> deviceList) {
        this.mContext = context;
        this.DeviceList_origin = deviceList;

        this.DEVICEList = new ArrayList<>();
        this.DEVICEList.addAll(DeviceList_origin);
    }

    /**
     * Both callbacks receive the adapter position that was captured when the row was last bound.
     */
    public interface OnItemClickListener {
        void onClickItemLogin(int postion);

        void onItemClickDelete(int postion);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_devices_login_status, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        DeviceOptionsResult device = DEVICEList.get(position);

        holder.name.setText(device.bonjourDeviceInfo.name);

        boolean isVisiblaRetry = false;

        DeviceOptionsResult.RequestErrorCode errorCode = device.getRequestErrorCode();
        // Any status other than MISSING_DATA shows Ready or Failed, and only the error code picks
        // between them. For example, a device with ERROR status and a null error code still shows
        // Ready.
        if (device.getApplyStatus() == DeviceOptionsResult.ApplyStatus.MISSING_DATA) {
            holder.status.setVisibility(View.GONE);
            setProgress(holder, true);
        } else {
            holder.status.setVisibility(View.VISIBLE);
            setProgress(holder, false);
            int status_strId;
            int color;
            if (errorCode == null) {
                status_strId = R.string.Ready;
                color = R.color.rssi_text_green;
            } else {
                isVisiblaRetry = true;
                status_strId = R.string.Failed;
                color = R.color.rssi_text_red;
            }

            holder.status.setText(mContext.getResources().getText(status_strId));
            holder.status.setTextColor(mContext.getResources().getColor(color));
        }

        // This runs after setProgress, which makes retry VISIBLE or GONE, so this line sets its
        // final state. Retry shows only on Failed rows; on other rows it is INVISIBLE and keeps
        // its space in the layout.
        holder.retry.setVisibility(isVisiblaRetry ? View.VISIBLE : View.INVISIBLE);
        holder.retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    // The row switches to the spinner at once and stays there until it is bound
                    // again, for example after updateItem or setdata.
                    setProgress(holder, true);
                    mOnItemClickListener.onClickItemLogin(position);
                }
            }
        });

        Drawable deviceIcon = NVMUtils.getDeviceIconDrawable(mContext, device.bonjourDeviceInfo.model);
        holder.imageview_device.setImageDrawable(deviceIcon);

        holder.image_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClickDelete(position);
                }
            }
        });

        holder.itemView.setTag(position);
    }

    /**
     * Switches a row between busy and idle. Busy shows the spinner and hides delete, status and
     * retry; idle reverses all four, so onBindViewHolder has to hide retry again afterwards.
     */
    private void setProgress(ViewHolder holder, boolean isShow) {
        holder.progress.setVisibility(isShow ? View.VISIBLE : View.GONE);
        holder.image_delete.setVisibility(isShow ? View.GONE : View.VISIBLE);
        holder.status.setVisibility(isShow ? View.INVISIBLE : View.VISIBLE);
        holder.retry.setVisibility(isShow ? View.GONE : View.VISIBLE);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView name, status, retry;
        ProgressBar progress;
        ImageView imageview_device, image_delete;

        public ViewHolder(View itemView) {
            super(itemView);

            imageview_device = itemView.findViewById(R.id.imageview_device);
            name = itemView.findViewById(R.id.textview_ssidname);
            status = itemView.findViewById(R.id.textview_status);
            retry = itemView.findViewById(R.id.textview_retry);
            progress = itemView.findViewById(R.id.progress);
            // The label is underlined once, through HTML, when the holder is created, so binding
            // only changes its visibility.
            retry.setText(Html.fromHtml("<u>" + mContext.getString(R.string.Retry) + "</u>"));

            image_delete = itemView.findViewById(R.id.image_delete);
        }
    }

    @Override
    public int getItemCount() {
        return DEVICEList == null ? 0 : DEVICEList.size();
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Replaces the rows with the contents of the given list and keeps that list as the new origin.
     * notifyDataSetChanged then rebinds every row.
     */
    public void setdata(ArrayList<DeviceOptionsResult> deviceList) {
        this.DEVICEList.clear();
        this.DeviceList_origin = deviceList;
        this.DEVICEList.addAll(deviceList);
        notifyDataSetChanged();
    }

    /**
     * Marks the device ERROR, which ends its spinner state on the next bind. The row then shows
     * Failed with retry only if the device has an error code. The position must be inside the
     * list.
     */
    public void updateItem(int position) {
        this.DEVICEList.get(position).setApplyStatus(DeviceOptionsResult.ApplyStatus.ERROR);
        notifyItemChanged(position);
    }
}
