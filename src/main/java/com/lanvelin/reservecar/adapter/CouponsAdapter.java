/*
 * Shows coupons in a list that grows by appending batches of maps. Each row copies the title,
 * validEnd, faceValue, minPrice and description values into its text views. The adapter owns its
 * list, which starts empty, and appendItems is the only way entries arrive; it also notifies the
 * list itself.
 */
package com.lanvelin.reservecar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvelin.reservecar.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CouponsAdapter extends BaseAdapter {

    private Context context;
    /**
     * Starts empty and is never replaced, so getCount is 0 until the first append.
     */
    List<Map<String, String>> coupons = new ArrayList<Map<String, String>>();
    private LayoutInflater inflater;

    public CouponsAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Adds the entries of the given list to this one; passing null throws NullPointerException,
     * and an empty list only triggers a redraw.
     */
    public void appendItems(List<Map<String, String>> list) {
        this.coupons.addAll(list);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return coupons != null ? coupons.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        if (coupons == null || coupons.isEmpty()) return null;
        return coupons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getView is only asked for positions below getCount, so the non-empty branch of getItem
        // applies and map is non-null.
        Map<String, String> map = (Map<String, String>) getItem(position);

        CouponViewHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.item_coupons, null);

            holder = new CouponViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (CouponViewHolder) convertView.getTag();
        }

        // A missing key gives null, which TextView shows as empty text.
        holder.titleView.setText(map.get("title"));
        holder.timeView.setText(map.get("validEnd"));
        holder.priceView.setText(map.get("faceValue"));
        // Wraps the threshold in a fixed label: minPrice "100" gives "满100元可用", and a missing key
        // gives "满null元可用".
        holder.minPriceView.setText("满" + map.get("minPrice") + "元可用");
        holder.contentView.setText(map.get("description"));

        return convertView;
    }

    private class CouponViewHolder {
        TextView titleView;
        TextView timeView;
        TextView priceView;
        TextView minPriceView;
        TextView contentView;

        public CouponViewHolder(View itemView) {
            titleView = (TextView) itemView.findViewById(R.id.item_coupons_title);
            timeView = (TextView) itemView.findViewById(R.id.item_coupons_time);
            priceView = (TextView) itemView.findViewById(R.id.item_coupons_price);
            minPriceView = (TextView) itemView.findViewById(R.id.item_coupons_min_price);
            contentView = (TextView) itemView.findViewById(R.id.item_coupons_content);
        }
    }

}
