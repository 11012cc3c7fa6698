/*
 * Backs a list of string maps, showing each map's "value" entry in one TextView of the layout
 * chosen by the caller. getView inflates that layout only when no recycled row is offered, caches
 * the TextView in a holder stored as the view's tag, and on later calls rebinds only the text.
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

public class DialogListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;
    private List<Map<String, String>> items;
    private int layoutId;

    public DialogListAdapter(Context context, List<Map<String, String>> items, int layoutId) {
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

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DialogListHolder holder = null;
        if (convertView == null) {
            // The caller's layout must contain listitem_dialog_list_text; findViewById returns
            // null otherwise, and setText below would then throw.
            convertView = inflater.inflate(layoutId, null);
            holder = new DialogListHolder();
            holder.text = ((TextView) convertView.findViewById(R.id.listitem_dialog_list_text));
            // The else branch reads this tag back, so it relies on every recycled view having been
            // created here with a DialogListHolder attached.
            convertView.setTag(holder);

        } else {
            holder = (DialogListHolder) convertView.getTag();
        }

        // Rows map one to one onto list positions, so a position at or beyond items.size() throws
        // IndexOutOfBoundsException.
        Map<String, String> item = items.get(position);
        holder.text.setText(item.get("value"));
        return convertView;
    }

    static class DialogListHolder {
        public TextView text;
    }
}
