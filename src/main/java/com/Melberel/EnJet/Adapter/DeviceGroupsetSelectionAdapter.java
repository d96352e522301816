/*
 * Lists devices for group setup in FCC, INT and ETSI sections, each led by a header shown only
 * when that section has devices, and lets the user tick devices. filter stores the criteria and
 * setdata applies them: it drops devices that fail, sorts the rest into sections, restores ticks
 * from a MAC list and derives the current regulatory domain. getItemCount, getItemViewType and
 * getItem all map positions from the three section counts, so they must agree with DEVICEList's
 * FCC, INT, ETSI order. Each tick updates the selection, domain and outdoor state, tells the
 * listener and rebinds all rows.
 */
package com.Melberel.EnJet.Adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.R;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;
import com.Melberel.EnJet.utility.NVMUtils;

import connect.gson.metadata.GsonRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeviceGroupsetSelectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The three header types also serve as the tag stored on header views. Every device row uses
     * TYPE_ITEM.
     */
    private static final int TYPE_HEADER_FCC = 0;
    private static final int TYPE_HEADER_ETSI = 1;
    private static final int TYPE_HEADER_INT = 2;
    private static final int TYPE_ITEM = 3;

    private Context mContext;
    private OnItemClickListener mOnItemClickListener = null;

    private ArrayList<BonjourDeviceInfo> DeviceList_origin;
    private ArrayList<BonjourDeviceInfo> DEVICEList;

    /**
     * These count the listed devices per section and are set by setdata. A count of zero removes
     * that section's header from the layout.
     */
    private int fccCount = 0;
    private int intCount = 0;
    private int etsiCount = 0;

    /**
     * These hold localized section labels loaded by the constructor, and device reg_domain values
     * are compared against them. Because they are static, each new adapter overwrites them for all
     * instances.
     */
    private static String REG_DOMAIN_TYPE_FCC;
    private static String REG_DOMAIN_TYPE_INT;
    private static String REG_DOMAIN_TYPE_ETSI;

    private GsonRules.OpMode opMode = null;
    /**
     * This is null when nothing is ticked. Otherwise it is a non-INT domain from the selection
     * when one exists, else the INT label.
     */
    private String current_reg_domain = null;
    private Map<String, String> selectedItems = new HashMap<>(); // mac address, reg domain
    /**
     * When this is null, there is no Enjet filter. Otherwise only devices whose isEnjet equals it
     * are listed.
     */
    private Boolean enjet_support;
    private boolean support_wds_enable;
    private boolean support_24g;
    private boolean support_5g;
    /**
     * This is the outdoor filter: null lists both kinds. Ticking a device sets it when it is
     * unset, and emptying the selection resets it to null.
     */
    private Boolean isOutdoor;
    /**
     * setdata sets this when the listed devices mix outdoor and non-outdoor values. While it is
     * true, every tick reports the device's outdoor value to the listener.
     */
    boolean isNeedShowOutdoorDialog = false;
    public DeviceGroupsetSelectionAdapter(Context context, ArrayList<BonjourDeviceInfo> deviceList) {
        this.mContext = context;

        this.DeviceList_origin = deviceList;

        this.DEVICEList = new ArrayList<>();
        this.DEVICEList.addAll(DeviceList_origin);

        REG_DOMAIN_TYPE_FCC = mContext.getString(R.string.groupset_fcc);
        REG_DOMAIN_TYPE_INT = mContext.getString(R.string.groupset_int);
        REG_DOMAIN_TYPE_ETSI = mContext.getString(R.string.groupset_etsi);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_devices_groupset_selected, parent, false);
            holder = new ViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_devices_groupset_selected_header, parent, false);
            // The view type is stored as the tag so that onBindViewHolder can tell which header it
            // is binding.
            view.setTag(viewType);
            holder = new ViewHeaderHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Log.d("adapter", "position:" + position + "deivcelist count:" + DEVICEList.size());
        holder.itemView.setVisibility(DEVICEList.isEmpty() ? View.GONE:View.VISIBLE);
        if (holder instanceof ViewHolder) {
            BonjourDeviceInfo deviceInfo = getItem(position);
            // getItem returns null for a position outside the list, and such a row is left
            // unbound.
            if(deviceInfo == null)
                return;

            String reg_domain = deviceInfo.reg_domain;

            ViewHolder viewHolder = (ViewHolder) holder;

            // 1. 表單內尚無任何項目(豁免)
            // 2. 該項目的 reg_domain 與表單項目一致
            // 3. 該項目為 INT(代表此項目可使用任意表單內項目之 reg_domain)
            boolean isSameDomain = (selectedItems.size() == 0)
                    || (REG_DOMAIN_TYPE_INT.equals(current_reg_domain))
                    || (reg_domain != null && (reg_domain.equals(current_reg_domain) || reg_domain.equalsIgnoreCase(REG_DOMAIN_TYPE_INT)));

            viewHolder.mac = deviceInfo.macAddress;
            viewHolder.name.setText(deviceInfo.name);

            String ipAddress = deviceInfo.ipAddress == null ? "" : deviceInfo.ipAddress;
            viewHolder.ip.setText(ipAddress);

            // Dividers are hidden only on the last row of a section that another section follows;
            // see hideDivider.
            viewHolder.divider.setVisibility(hideDivider(position) ? View.GONE:View.VISIBLE);

            // The badge is blue when Enjet is enabled and grey when it is not. For non-Enjet
            // devices it is INVISIBLE, so the row layout keeps its shape.
            if (deviceInfo.isEnjet) {
                viewHolder.enjet.setVisibility(View.VISIBLE);
                viewHolder.enjet.setBackgroundResource(deviceInfo.enjet_enable ? R.drawable.corner_enjet_blue : R.drawable.corner_enjet_grey);
            } else {
                viewHolder.enjet.setVisibility(View.INVISIBLE);
            }

            // isSameDomain is fixed at bind time and captured by both handlers. It stays current
            // because every tick calls notifyDataSetChanged, which rebinds every row.
            boolean isChecked = selectedItems.containsKey(deviceInfo.macAddress);
            viewHolder.checkout.setChecked(isChecked);
            viewHolder.checkout.setOnClickListener(v -> {
                ((androidx.appcompat.widget.AppCompatCheckBox) v).toggle();
                if (!isSameDomain) {
                    // The listener is called directly, so setOnItemClickListener must be called
                    // before any row can be clicked.
                    mOnItemClickListener.onItemClick(NVMUtils.GroupSetSelectionResultType.WRONG_REGULAR_DOMAIN, deviceInfo.macAddress, false);
                } else {
                    setCheckedBehavior((androidx.appcompat.widget.AppCompatCheckBox) v, deviceInfo);
                }
            });

            Drawable deviceIcon = NVMUtils.getDeviceIconDrawable(mContext, deviceInfo.model);
            viewHolder.deviceIcon.setImageDrawable(deviceIcon);

            viewHolder.itemView.setOnClickListener(v -> {
                if (!isSameDomain) {
                    mOnItemClickListener.onItemClick(NVMUtils.GroupSetSelectionResultType.WRONG_REGULAR_DOMAIN, deviceInfo.macAddress, false);
                } else {
                    AppCompatCheckBox checkBox = v.findViewById(R.id.checkout);
                    setCheckedBehavior(checkBox, deviceInfo);
                }
            });

        } else if (holder instanceof ViewHeaderHolder) {
            ViewHeaderHolder viewHolder = (ViewHeaderHolder) holder;
            // The tag set in onCreateViewHolder decides which label the header shows.
            switch ((int) viewHolder.itemView.getTag()) {
                case TYPE_HEADER_FCC:
                    viewHolder.itemView.setVisibility(fccCount == 0 ? View.GONE : View.VISIBLE);
                    viewHolder.domain.setText(mContext.getText(R.string.groupset_fcc));
                    break;

                case TYPE_HEADER_ETSI:
                    viewHolder.itemView.setVisibility(etsiCount == 0 ? View.GONE : View.VISIBLE);
                    viewHolder.domain.setText(mContext.getText(R.string.groupset_etsi));
                    break;

                case TYPE_HEADER_INT:
                    viewHolder.itemView.setVisibility(intCount == 0 ? View.GONE : View.VISIBLE);
                    viewHolder.domain.setText(mContext.getText(R.string.groupset_int));
                    break;
            }
        }
    }

    /**
     * Example with fcc=2, int=1, etsi=2: z_fccCount is 3, so position 2, the last FCC row, loses
     * its divider. Then 3+2-1 gives position 4, the INT row just before the ETSI header. The last
     * ETSI row keeps its divider.
     */
    private boolean hideDivider(int position) {
        // hide the divider of the last item in a section when another section follows
        int z_fccCount = fccCount + (fccCount == 0 ? 0 : 1);
        int z_intCount = intCount + (intCount == 0 ? 0 : 1);

        return ((position == z_fccCount - 1)
                && (etsiCount + intCount > 0)) // last FCC item, INT or ETSI items follow
                || ((position == z_fccCount + z_intCount - 1)
                && (etsiCount > 0)); // last item before the ETSI header
    }

    /**
     * Flips the box, then adds or removes the device's MAC together with its domain. After a
     * removal the flag passed on is true, so the remaining selection is rescanned; after an
     * addition it is false, so the new device's domain is used.
     */
    private void setCheckedBehavior(androidx.appcompat.widget.AppCompatCheckBox checkBox, BonjourDeviceInfo deviceInfo) {
        boolean isChecked = !checkBox.isChecked();
        checkBox.setChecked(isChecked);

        if (isChecked) {
            selectedItems.put(deviceInfo.macAddress, deviceInfo.reg_domain);
        } else {
            selectedItems.remove(deviceInfo.macAddress);
        }

        setCurrentRegDomainAndOutdoorType(!isChecked, deviceInfo.reg_domain, deviceInfo.outdoor);

        mOnItemClickListener.onItemClick(NVMUtils.GroupSetSelectionResultType.SUCCESS, deviceInfo.macAddress, isChecked);
        notifyDataSetChanged();
    }

    /**
     * When isSelected is true, the domain is rebuilt from the remaining selection and the first
     * non-INT value seen wins. For example, {FCC, INT} gives FCC and an all-INT selection gives
     * INT; HashMap order decides which value comes first among several non-INT values. An empty
     * selection gives null and clears isOutdoor. When isSelected is false, an INT device keeps the
     * existing domain, or INT if there is none, any other device sets its own domain, and
     * isOutdoor is taken from the device when unset.
     */
    private void setCurrentRegDomainAndOutdoorType(boolean isSelected, String reg_domain, boolean deviceisOutdoor) {
        String newRegDomain = null;
        if (isSelected) {
            if (selectedItems.size() != 0) {
                for (String domain : selectedItems.values()) {
                    newRegDomain = domain;
                    if (!REG_DOMAIN_TYPE_INT.equals(newRegDomain)) {
                        break;
                    }
                }
            }else {
                isOutdoor=null;
            }
        } else {
            if (REG_DOMAIN_TYPE_INT.equals(reg_domain)) {
                newRegDomain = current_reg_domain != null ? current_reg_domain : reg_domain;
            } else {
                newRegDomain = reg_domain;
            }
            if(isOutdoor==null)
                isOutdoor=deviceisOutdoor;
            if (isNeedShowOutdoorDialog)
                mOnItemClickListener.onItemClickNotificationOutdoorType(deviceisOutdoor);
        }

        current_reg_domain = newRegDomain;
    }

    /**
     * Example with fcc=2, int=1, etsi=2: the rows are FCC header 0, FCC 1-2, INT header 3, INT 4,
     * ETSI header 5, ETSI 6-7. Positions 6 and 7 map to indices 3 and 4, position 4 maps to index
     * 2, and positions 1 and 2 map to indices 0 and 1.
     */
    private BonjourDeviceInfo getItem(int position) {
        BonjourDeviceInfo result = null;
        if (DEVICEList.isEmpty()) {
            return result;
        }
        // there has a header for each type of ports
        int x = 0, y = 0, z = 0,result_index=-1;
        x = fccCount == 0 ? 0 : 1;
        y = intCount == 0 ? 0:1;
        z = etsiCount == 0 ? 0:1;
        // The checks go from the last section to the first, subtracting the number of headers that
        // come before the position.
        if(etsiCount!=0 && position> x + y + z+fccCount+intCount-1)//etsi
            result_index = position - (x+y+z);
        else if(intCount!=0 && position>x+y+z+fccCount-2)//int
            result_index = position - (x+y);
        else if(fccCount!=0 && position>0)//fcc
            result_index = position - 1;

        // The range check returns null instead of throwing, including for header positions that
        // reach this point.
        if (result_index >= 0 && result_index<=DEVICEList.size()-1) {
            result = DEVICEList.get(result_index);
        }
        return result;
    }

    @Override
    public int getItemCount() {
        int item_count = 0, header_count = 0;
        if (DEVICEList != null) {
            header_count += fccCount == 0 ? 0 : 1;
            header_count += intCount == 0 ? 0 : 1;
            header_count += etsiCount == 0 ? 0 : 1;
            item_count = header_count + DEVICEList.size();
        }
        return item_count;
    }

    @Override
    public int getItemViewType(int position) {
        int x = 0, y = 0, z = 0;
        x = fccCount == 0 ? 0 : 1;
        y = intCount == 0 ? 0 : 1;
        z = etsiCount == 0 ? 0 : 1;

        return etsiCount != 0 && position == fccCount + intCount + x + y + z - 1 ?
                TYPE_HEADER_ETSI : (intCount != 0 && position == fccCount + (fccCount == 0 ? 0 : 1)) ?
                TYPE_HEADER_INT : (fccCount != 0 && position == 0) ?
                TYPE_HEADER_FCC : TYPE_ITEM;
    }

    public interface OnItemClickListener {
        void onItemClick(NVMUtils.GroupSetSelectionResultType regularDomainRulesError, String macAddress, boolean isChecked);

        void onItemClickNotificationOutdoorType(boolean isOutdoorDevice);
    }

    /**
     * The date layout and the online icon are always hidden in this list.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        String mac;
        TextView name, ip, enjet;
        LinearLayout content, layout_date;
        ImageView image_isOnline;
        androidx.appcompat.widget.AppCompatCheckBox checkout;
        View divider;
        ImageView deviceIcon;

        public ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.textview_ssidname);
            ip = itemView.findViewById(R.id.textview_ip);
            enjet = itemView.findViewById(R.id.textview_enjet);
            content = itemView.findViewById(R.id.layout_content);
            layout_date = itemView.findViewById(R.id.layout_date);
            layout_date.setVisibility(View.GONE);
            image_isOnline = itemView.findViewById(R.id.image_isOnline);
            image_isOnline.setVisibility(View.GONE);
            checkout = itemView.findViewById(R.id.checkout);
            deviceIcon = itemView.findViewById(R.id.imageview_device);
            divider = itemView.findViewById(R.id.divider);
        }
    }

    class ViewHeaderHolder extends RecyclerView.ViewHolder {
        TextView domain;

        public ViewHeaderHolder(View itemView) {
            super(itemView);
            domain = itemView.findViewById(R.id.textview_domain);
        }
    }

    //add the items to the DEVICEList

    public void setdata(ArrayList<BonjourDeviceInfo> deviceList, List<String> current_macs) {
        // Rebuilds the rows from deviceList using the criteria last passed to filter. current_macs
        // lists the MACs to show ticked.
        this.DEVICEList.clear();
        this.selectedItems.clear();
        this.DeviceList_origin = deviceList;
        isNeedShowOutdoorDialog=false;
        fccCount = 0;
        intCount = 0;
        etsiCount = 0;
        Boolean isAllOutdoor=null;// outdoor value of the first listed device, to detect a mixed list
        // A null or empty current_macs clears the outdoor filter set by filter, so both kinds of
        // device are listed.
        isOutdoor= (current_macs == null || current_macs.size() == 0)? null :isOutdoor;
        ArrayList<BonjourDeviceInfo> fcc_list = new ArrayList<>();
        ArrayList<BonjourDeviceInfo> int_list = new ArrayList<>();
        ArrayList<BonjourDeviceInfo> etsi_list = new ArrayList<>();
        for (BonjourDeviceInfo deviceInfo : DeviceList_origin) {
            // The filters, in order: Enjet match, WDS support when wds_enable was set, an exact
            // radio match, outdoor match, and never a controlled device.
            if (enjet_support != null && deviceInfo.isEnjet != enjet_support) {
                continue;
            }
            if (support_wds_enable && !deviceInfo.support_wds_setting) {
                continue;
            }
            if (!checkSupportRadio(deviceInfo.support_radio)) {
                continue;
            }

            if(isOutdoor !=null && deviceInfo.outdoor !=isOutdoor)
                continue;

            if(deviceInfo.is_controlled)
                continue;

            int listedBefore = fccCount + intCount + etsiCount;

            if (opMode == null) {
                setFccCount(deviceInfo, current_macs, fcc_list, int_list, etsi_list);
            } else {
                // When an op mode is set, a device is listed only if its support_opmode contains
                // that mode. A null support_opmode drops the device.
                if (deviceInfo.support_opmode != null) {
                    for (GsonRules.OpMode support_opmode : deviceInfo.support_opmode) {
                        if (support_opmode == opMode) {
                            setFccCount(deviceInfo, current_macs, fcc_list, int_list, etsi_list);
                            break;
                        }
                    }
                }
            }

            // Counted only for listed devices, so a device dropped by the op-mode check does not
            // count toward the mixed-outdoor flag.
            if (fccCount + intCount + etsiCount > listedBefore) {
                if (isAllOutdoor == null) {
                    isAllOutdoor=deviceInfo.outdoor;
                }else if (isAllOutdoor!=deviceInfo.outdoor) {
                    isNeedShowOutdoorDialog=true;
                }
            }
        }
        // This order must match the header layout that getItemViewType and getItem assume.
        this.DEVICEList.addAll(fcc_list);
        this.DEVICEList.addAll(int_list);
        this.DEVICEList.addAll(etsi_list);
        // With ticks restored, passing true rescans them for the domain and leaves isOutdoor
        // alone. With no ticks, only the domain is cleared.
        if (selectedItems.isEmpty()) {
            current_reg_domain = null;
        } else {
            setCurrentRegDomainAndOutdoorType(true, null, false);
        }
        notifyDataSetChanged();
    }

    /**
     * Any reg_domain other than FCC or INT, including null, goes into ETSI. current_macs must be
     * non-null here, since contains is called on it.
     */
    private void setFccCount(BonjourDeviceInfo deviceInfo, final List<String> current_macs, ArrayList<BonjourDeviceInfo> fcc_list, ArrayList<BonjourDeviceInfo> int_list, ArrayList<BonjourDeviceInfo> etsi_list) {
        if (REG_DOMAIN_TYPE_FCC.equalsIgnoreCase(deviceInfo.reg_domain)) {
            fcc_list.add(deviceInfo);
            fccCount++;
        } else if (REG_DOMAIN_TYPE_INT.equalsIgnoreCase(deviceInfo.reg_domain)) {
            int_list.add(deviceInfo);
            intCount++;
        } else {
            etsi_list.add(deviceInfo);
            etsiCount++;
        }

        if (current_macs.contains(deviceInfo.macAddress)) {
            selectedItems.put(deviceInfo.macAddress, deviceInfo.reg_domain);
        }
    }

    /**
     * Requires an exact match with the requested bands. For example, support_24g=true with
     * support_5g=false accepts only support_2_4g devices, not dual-band ones. Two false flags
     * accept only none.
     */
    private boolean checkSupportRadio(BonjourDeviceInfo.SupportRadio supportRadio) {
        boolean needFilterSupport24 = support_24g;
        boolean needFilterSupport5 = support_5g;
        switch (supportRadio) {
            case none:
                return !needFilterSupport24 && !needFilterSupport5;

            case support_2_4g:
                return needFilterSupport24 && !needFilterSupport5;

            case support_5g:
                return !needFilterSupport24 && needFilterSupport5;

            case support_2_4_and_5g:
            case support_2_4_and_5g1_and_5g2:
                return needFilterSupport24 && needFilterSupport5;

            default:
                return false;
        }
    }

    /**
     * Only stores the criteria; they take effect at the next setdata.
     */
    public void filter(GsonRules.OpMode opMode, boolean enjet_support, boolean wds_enable, boolean support_24g, boolean support_5g, Boolean isOutdoor) {
        this.enjet_support = enjet_support;
        this.opMode = opMode;
        this.support_wds_enable= wds_enable;
        this.support_24g=support_24g;
        this.support_5g=support_5g;
        this.isOutdoor=isOutdoor;
    }

    /**
     * Drops the Enjet, op-mode and WDS filters and keeps only the radio and outdoor criteria.
     */
    public void filter(boolean support_24g, boolean support_5g, Boolean isOutdoor) {
        this.enjet_support = null;
        this.opMode = null;
        this.support_wds_enable = false;
        this.support_24g=support_24g;
        this.support_5g=support_5g;
        this.isOutdoor=isOutdoor;
    }

    /**
     * Removing the last tick clears the domain and isOutdoor. Removing an unknown MAC still
     * recomputes the domain and rebinds every row.
     */
    public void removeSelectedItem(String mac) {
        String regDomain = selectedItems.get(mac);
        selectedItems.remove(mac);
        setCurrentRegDomainAndOutdoorType(true, regDomain,false);
        notifyDataSetChanged();
    }

    public void removeAllSelectedItems() {
        // The domain and outdoor state are reset along with the selection.
        selectedItems.clear();
        setCurrentRegDomainAndOutdoorType(true, null, false);
        notifyDataSetChanged();
    }
}
