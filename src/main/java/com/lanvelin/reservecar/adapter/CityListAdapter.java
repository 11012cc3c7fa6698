/*
 * Shows cities as an alphabetically grouped list, each city a map read through its "cityName" and
 * "firstSpell" keys. A letter header appears only on the first row of each group. A section here
 * is the character code of the first letter of firstSpell, not an index into getSections. A row
 * counts as a group's first when getPositionForSection, given that row's own section, returns the
 * row's position.
 */
package com.lanvelin.reservecar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lanvelin.reservecar.R;

import java.util.List;
import java.util.Map;

public class CityListAdapter extends BaseAdapter implements SectionIndexer {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Rows must be sorted by firstSpell for each letter group to be contiguous; otherwise a header
     * appears only where a letter first occurs.
     */
    private List<Map<String, String>> cities;

    public CityListAdapter(Context context, List<Map<String, String>> citys) {
        this.context = context;
        this.cities = citys;
        this.inflater = LayoutInflater.from(context);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CityViewHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.listitem_city, null);

            holder = new CityViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (CityViewHolder) convertView.getTag();
        }

        Map<String, String> map = cities.get(position);
        String cityCode = map.get("cityCode");
        String cityName = map.get("cityName");
        String catalog = map.get("firstSpell");
        // For firstSpell "Beijing" the section is 66 ('B'), and the header shows only if this is
        // the first row whose upper-cased first letter is 'B'.
        int section = getSectionForPosition(position);

        if (position == getPositionForSection(section)) {
            // Cities named "$" or "*" never get a header, even when they open a group.
            if (!cityName.equals("$") && !cityName.equals("*")) {
                holder.catalogView.setVisibility(View.VISIBLE);
                holder.catalogView.setText(catalog);
            } else {
                holder.catalogView.setVisibility(View.GONE);
            }
        } else {
            holder.catalogView.setVisibility(View.GONE);
        }

        holder.nameView.setText(cityName);

        return convertView;
    }

    @Override
    public Object getItem(int position) {
        // A null or empty list yields null instead of throwing.
        if (this.cities == null || this.cities.isEmpty()) return null;

        return this.cities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return this.cities != null ? this.cities.size() : 0;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getSectionForPosition(int position) {
        // A missing "firstSpell" key throws NullPointerException, and an empty value throws
        // StringIndexOutOfBoundsException.
        return this.cities.get(position).get("firstSpell").toString().charAt(0);
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // A linear scan from the top, called once per bound row, so binding n rows costs O(n²) map
        // reads. It returns -1 when no row starts with that character.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = this.cities.get(i).get("firstSpell").toUpperCase();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == sectionIndex) {
                return i;
            }
        }
        return -1;
    }

    private class CityViewHolder {
        TextView catalogView;
        TextView nameView;

        public CityViewHolder(View itemView) {
            catalogView = (TextView) itemView.findViewById(R.id.city_listitem_catalog);
            nameView = (TextView) itemView.findViewById(R.id.city_listitem_name);
        }
    }

}
