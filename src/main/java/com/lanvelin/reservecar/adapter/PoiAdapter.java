/*
 * Shows PoiItem search results as a title and snippet row in the layout chosen by the caller,
 * which must contain listitem_poi_title and listitem_poi_text. setItems swaps the backing list
 * without notifying observers. getItem and getItemId return the fixed values null and 0, so a
 * row's PoiItem can be reached only by taking its position into the list.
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

public class PoiAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;
    private List<PoiItem> items;
    private int layoutId;

    public PoiAdapter(Context context, List<PoiItem> items, int layoutId) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.layoutId = layoutId;
        this.items = items;
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    /**
     * Only the reference changes; getCount reads the new size once the list redraws, which the
     * caller has to trigger.
     */
    public void setItems(List<PoiItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // The list passed to the constructor or setItems must not be null, since size() is called
        // on it directly.
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PoiHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(layoutId, null);
            holder = new PoiHolder();
            holder.title = ((TextView) convertView.findViewById(R.id.listitem_poi_title));
            holder.snippet = ((TextView) convertView.findViewById(R.id.listitem_poi_text));
            convertView.setTag(holder);

        } else {
            holder = (PoiHolder) convertView.getTag();
        }

        // Title and snippet come straight from the PoiItem at this position, with no fallback when
        // either is null.
        PoiItem item = items.get(position);

        holder.title.setText(item.getTitle());
        holder.snippet.setText(item.getSnippet());
        return convertView;
    }

    static class PoiHolder {
        public TextView title;
        public TextView snippet;
    }
}
