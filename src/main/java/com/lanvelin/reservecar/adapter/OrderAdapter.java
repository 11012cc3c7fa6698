/*
 * Accumulates order rows as string maps and shows each one's creation date, two place fields and
 * status in R.layout.item_orders. Callers append batches with addItems, which notifies the
 * attached list to redraw. getView binds the map from getItem into four TextViews cached in an
 * OrderHolder that is stored as the view's tag.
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

public class OrderAdapter extends BaseAdapter {

    /**
     * Starts as an empty list that addItems only grows; rows keep the order in which batches
     * arrive.
     */
    List<Map<String, String>> items = new ArrayList<Map<String, String>>();

    private LayoutInflater inflater;
    private Context context;

    public OrderAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * The batch is appended after earlier rows, so repeating a page duplicates its rows. The
     * notify call after addAll makes the list read the new count.
     */
    public void addItems(List<Map<String, String>> more) {
        items.addAll(more);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // The null result for an empty list is not reached through the list, because getCount is
        // then 0 and getView is never called.
        return ((items == null || items.isEmpty()) ? null : items.get(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OrderHolder holder;
        if (convertView == null) {
            convertView = (View) inflater.inflate(R.layout.item_orders, null);
            holder = new OrderHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (OrderHolder) convertView.getTag();
        }
        // The map is fetched after the holder is resolved, and the unchecked cast holds because
        // addItems only adds Map<String, String> elements.
        Map<String, String> map = (Map<String, String>) getItem(position);
        holder.time.setText(map.get("createDate"));
        // The start field shows "destinationOn" and the end field shows "destination"; a missing
        // key passes null to setText.
        holder.start.setText(map.get("destinationOn"));
        holder.end.setText(map.get("destination"));
        holder.status.setText(map.get("status"));
        return convertView;
    }

    private class OrderHolder {

        TextView time;
        TextView start;
        TextView end;
        TextView status;

        public OrderHolder(View view) {
            super();
            time = (TextView) view.findViewById(R.id.item_orders_time);
            start = (TextView) view.findViewById(R.id.item_orders_start);
            end = (TextView) view.findViewById(R.id.item_orders_end);
            status = (TextView) view.findViewById(R.id.item_orders_status);
        }
    }
}
