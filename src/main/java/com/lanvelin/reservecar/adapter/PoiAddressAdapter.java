/*
 * Lists map points of interest from the AMap search library, showing each item's title and, under
 * it, the area name joined directly to the snippet. setItems replaces the list without notifying,
 * so notifyDataSetChanged must follow it before the list shows the new items.
 */
package com.lanvelin.reservecar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.lanvelin.reservecar.R;

import java.util.List;

public class PoiAddressAdapter extends BaseAdapter {

    private Context context;
    private List<PoiItem> items;
    private LayoutInflater inflater;

    public PoiAddressAdapter(Context context, List<PoiItem> items) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = items;
    }

    /**
     * Swaps the backing list by reference; passing null makes getCount report 0.
     */
    public void setItems(List<PoiItem> items) {
        this.items = items;
    }

    @Override
    public Object getItem(int position) {
        // A null or empty list yields null; getView is only called for positions below getCount,
        // so it never gets null here.
        if (this.items == null || this.items.isEmpty()) return null;
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AddressViewHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.listitem_addr, null);

            holder = new AddressViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (AddressViewHolder) convertView.getTag();
        }

        PoiItem item = (PoiItem) getItem(position);
        holder.nameView.setText(item.getTitle().toString());
        // The two strings are joined with no separator: area "AreaX" and snippet "Street 1" give
        // "AreaXStreet 1", and a null snippet appends "null".
        holder.infoView.setText((item.getAdName() + item.getSnippet()).toString());

        return convertView;
    }

    private class AddressViewHolder {
        TextView nameView;
        TextView infoView;

        public AddressViewHolder(View itemView) {
            nameView = (TextView) itemView.findViewById(R.id.addr_name_tx);
            infoView = (TextView) itemView.findViewById(R.id.addr_info_tx);
        }
    }

}
