/*
 * Turns one name-lookup result into rows for a RecyclerView: a server row, a server-address row, a
 * queried-name row, then one row per resolved address. setdata rebuilds the whole row list from an
 * NslookupInfo.NslookupResult and refreshes, while onBindViewHolder styles rows by fixed position,
 * showing the domain area only from the fourth row on and the divider only under the second. Row
 * clicks report the adapter position through OnItemClickListener.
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

import connect.gson.NslookupInfo;

import java.util.ArrayList;

public class NslookUpAdapter extends RecyclerView.Adapter<NslookUpAdapter.ViewHolder> implements View.OnClickListener {

    private Context mContext;
    private ArrayList<NslookupData> DEVICEList;
    private OnItemClickListener mOnItemClickListener = null;

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView textview_address;
        TextView tv_address_title;
        TextView textview_domain;
        LinearLayout layout_domain;
        View divider;

        public ViewHolder(View itemView) {
            super(itemView);

            tv_address_title = (TextView)itemView.findViewById(R.id.tv_address_title);
            textview_address = (TextView) itemView.findViewById(R.id.textview_address);
            textview_domain = (TextView) itemView.findViewById(R.id.textview_domain);
            divider = itemView.findViewById(R.id.divider);
            layout_domain = (LinearLayout) itemView.findViewById(R.id.layout_domain);
        }
    }

    public NslookUpAdapter(Context context, ArrayList<NslookupData> list) {

        this.mContext = context;
        // Copies the given list, so the caller's list is not changed by setdata.
        this.DEVICEList = new ArrayList<>(list);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.nslookup_item, parent, false);
        view.setOnClickListener(this);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        NslookupData data = DEVICEList.get(position);

        holder.tv_address_title.setText(data.name);
        holder.textview_address.setText(data.address);
        // Position-based styling relies on the fixed row order built by setdata: rows 0 to 2 are
        // header rows without a domain, so only rows 3 and up show one.
        holder.layout_domain.setVisibility(position > 2 ? View.VISIBLE: View.GONE);
        holder.textview_domain.setText(data.domain);
        holder.divider.setVisibility(position == 1 ? View.VISIBLE : View.GONE);


        // Read back by onClick as the position passed to the listener.
        holder.itemView.setTag(position);
    }

    @Override
    public void onClick(View v) {

        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(v, (int) v.getTag());
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return DEVICEList == null ? 0 : DEVICEList.size();
    }

    /**
     * 0 Server        server
     * 1 server_name   server address
     * 2 Name          name
     * 3.. address_name  address   domain
     */

    public void setdata(NslookupInfo.NslookupResult res){

        DEVICEList.clear();
        DEVICEList.add(new NslookupData(mContext.getString(R.string.Server), res.server, null));

        // Only the first server address is shown; when it has two or more parts, the first two are
        // joined with a space, e.g. {"x", "y"} gives "x y".
        if(res.serverAddresses.size() > 0) {
            String[] stringArray = res.serverAddresses.get(0);

            String SNAME = res.server_name;
            String SADDRESS = stringArray.length > 1 ? stringArray[0] + " " + stringArray[1] : stringArray[0];
            DEVICEList.add(new NslookupData(SNAME, SADDRESS, null));
        }else{
            // Keeps row 1 present even with no server address, so the later rows stay at their
            // fixed positions.
            DEVICEList.add(new NslookupData("----", "----", null));
        }
        String NAME = mContext.getString(R.string.Name);
        // The queried name is shown only when at least one address came back; otherwise the row
        // reads "----".
        String ADDRESS = res.addresses.size() > 0 ? res.name : "----";
        DEVICEList.add(new NslookupData(NAME, ADDRESS, null));

        // Walks to the longer of the two lists and pads the shorter one with null. Example: 1
        // title and 2 addresses give rows 3 and 4, with row 4's title null.
        int max = Math.max(res.address_name.size(), res.addresses.size());
        for(int i=0; i < max; i++){

            String TITLE = i >= res.address_name.size() ? null : res.address_name.get(i);
            String[] stringArray =  i >= res.addresses.size() ? null : res.addresses.get(i);

            ADDRESS = null;
            String DOMAIN = null;
            if(stringArray != null){
                // The first element is the address; an optional second element is the domain.
                ADDRESS = stringArray[0];
                DOMAIN = stringArray.length > 1 ? stringArray[1] : null;
            }

            DEVICEList.add(new NslookupData(TITLE, ADDRESS, DOMAIN));
        }

        // placeholder row when no address was resolved.
        if(DEVICEList.size() == 3){
            DEVICEList.add(new NslookupData("", "----", "----"));
        }
        notifyDataSetChanged();
    }


    /**
     * Plain holder for one row's title, address and domain; any of the three may be null.
     */
    private static class NslookupData{

        public String name;
        public String domain;
        public String address;
        public NslookupData(String title, String address, String domain){

            this.name = title;
            this.domain = domain;
            this.address = address;
        }
    }
}
