/*
 * Binds a list of string maps, where each row shows the map's "text" entry and getValue returns
 * its "value" entry, so the shown label and the value read back can differ. Rows use the layout
 * chosen by the caller, which must contain listitem_select_time_text, and a holder tag caches the
 * TextView. setItems swaps the list without notifying observers.
 */
package com.lanvelin.reservecar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvelin.reservecar.R;

import java.util.List;
import java.util.Map;

public class TimeSelectAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;
    private List<Map<String, String>> items;
    private int layoutId;

    public TimeSelectAdapter(Context context, List<Map<String, String>> items, int layoutId) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.layoutId = layoutId;
        this.items = items;
    }

    /**
     * Replacing the list also changes what getValue returns for each position, even before the
     * visible rows redraw.
     */
    public void setItems(List<Map<String, String>> items) {
        this.items = items;
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    /**
     * For a row map {text: "Now", value: "0"}, getValue at that position returns "0"; a position
     * outside the list throws IndexOutOfBoundsException, and a map without "value" gives null.
     */
    public String getValue(int pos) {
        return items.get(pos).get("value");
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TimeSelectHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(layoutId, null);
            holder = new TimeSelectHolder();
            holder.text = ((TextView) convertView.findViewById(R.id.listitem_select_time_text));
            convertView.setTag(holder);

        } else {
            holder = (TimeSelectHolder) convertView.getTag();
        }

        Map<String, String> item = items.get(position);
        // The row shows "text" rather than "value", so the two keys can hold different strings for
        // the same entry.
        holder.text.setText(item.get("text"));
        return convertView;
    }

    static class TimeSelectHolder {
        public TextView text;
    }
}
