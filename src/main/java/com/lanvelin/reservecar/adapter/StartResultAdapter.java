/*
 * Shows a list of plain strings, one per row, in the layout chosen by the caller, which must
 * contain listitem_start_result_text. setItems replaces the list without notifying observers, and
 * getItem and getItemId return the fixed values null and 0, so a row is identified only by its
 * position.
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

public class StartResultAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;
    private List<String> items;
    private int layoutId;

    public StartResultAdapter(Context context, List<String> items, int layoutId) {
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
     * Only the reference is swapped; the caller must trigger a redraw for getCount and getView to
     * read the new list.
     */
    public void setItems(List<String> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list makes size() throw, so the constructor and setItems need a non-null list.
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StartResultHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(layoutId, null);
            holder = new StartResultHolder();
            holder.text = ((TextView) convertView.findViewById(R.id.listitem_start_result_text));
            convertView.setTag(holder);

        } else {
            holder = (StartResultHolder) convertView.getTag();
        }

        // The string is shown as is, so the list has to hold display-ready text.
        String item = items.get(position);
        holder.text.setText(item);
        return convertView;
    }

    static class StartResultHolder {
        public TextView text;
    }
}
