/*
 * Accumulates invoice rows as string maps and shows each one's title, type and price in
 * R.layout.item_invoice. Callers append batches through addItems, which notifies the attached list
 * so it asks getCount and getView again. getView fetches its map through getItem and binds three
 * TextViews cached in an InvoiceHolder built from the inflated view.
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

public class InvoiceAdapter extends BaseAdapter {
    /**
     * Starts as an empty list and addItems only appends, so rows stay in arrival order.
     */
    List<Map<String, String>> items = new ArrayList<Map<String, String>>();

    private LayoutInflater inflater;
    private Context context;

    public InvoiceAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * The batch is appended after the existing rows, so passing the same list twice shows its rows
     * twice. notifyDataSetChanged must follow addAll so the list redraws with the new count.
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
        // The null result for an empty list is never reached through the list view, since getCount
        // is then 0 and no row is requested.
        return ((items == null || items.isEmpty()) ? null : items.get(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InvoiceHolder holder;
        // The unchecked cast relies on addItems being the only way rows are added, which keeps
        // every element a Map<String, String>.
        Map<String, String> map = (Map<String, String>) getItem(position);
        if (convertView == null) {
            convertView = (View) inflater.inflate(R.layout.item_invoice, null);
            holder = new InvoiceHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (InvoiceHolder) convertView.getTag();
        }
        holder.title.setText(map.get("invoiceTitle"));
        holder.content.setText(map.get("invoiceType"));
        // The price is shown with 元 appended, e.g. "120" becomes "120元"; a missing invoicePrice
        // key gives "null元", because string concatenation writes null as "null".
        holder.price.setText(map.get("invoicePrice") + "元");
        return convertView;
    }

    private class InvoiceHolder {
        TextView title;
        TextView content;
        TextView price;

        /**
         * All three lookups happen once per inflated view, and the holder is then reused through
         * the view's tag.
         */
        public InvoiceHolder(View view) {
            super();
            title = (TextView) view.findViewById(R.id.item_invoice_title);
            content = (TextView) view.findViewById(R.id.item_invoice_content);
            price = (TextView) view.findViewById(R.id.item_invoice_price);
        }
    }
}
