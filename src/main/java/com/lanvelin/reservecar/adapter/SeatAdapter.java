/*
 * Lists a fixed array of strings in R.layout.listitem_return_seat and colours the row at
 * selectedIndex main_red and every other row text_black. setSelectedIndex only stores the index,
 * so the colours change on the next getView pass.
 */
package com.lanvelin.reservecar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvelin.reservecar.R;

public class SeatAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;
    private String[] items;
    /**
     * Starts at 0, so the first row is highlighted until setSelectedIndex is called; an index
     * outside 0 to items.length - 1 matches no row and highlights none.
     */
    private int selectedIndex = 0;

    public SeatAdapter(Context context, String[] items) {
        this.context = context;
        inflater = LayoutInflater.from(context);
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
        return items.length;
    }

    /**
     * No redraw is requested here; the caller must call notifyDataSetChanged for visible rows to
     * recolour.
     */
    public void setSelectedIndex(int sel) {
        selectedIndex = sel;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SeatHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_return_seat, null);
            holder = new SeatHolder();
            holder.text = ((TextView) convertView.findViewById(R.id.listitem_return_seat_text));
            convertView.setTag(holder);

        } else {
            holder = (SeatHolder) convertView.getTag();
        }

        String item = items[position];

        holder.text.setText(item);

        // Both branches set a colour because a recycled view keeps the colour of the row it showed
        // before; with selectedIndex 2, row 2 turns red and a view reused from it for row 5 turns
        // black again.
        if(selectedIndex == position){
        	holder.text.setTextColor(context.getResources().getColor(R.color.main_red));
        }else{
        	holder.text.setTextColor(context.getResources().getColor(R.color.text_black));
        }
        
        return convertView;
    }

    static class SeatHolder {
        public TextView text;
    }
}
