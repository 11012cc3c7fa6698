/*
 * Lists Contact entries, showing name and number, in a row layout chosen by the caller, grouped by
 * each contact's sort letter. It uses the same section scheme as the city list: the section is the
 * character code of the sort letter's first character, and the header shows only on a group's
 * first row. setContacts swaps the list without notifying, so notifyDataSetChanged must follow it
 * for the view to refresh.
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
import com.lanvelin.reservecar.util.Contact;

import java.util.List;

public class ContactsListAdapter extends BaseAdapter implements SectionIndexer {

    private Context context;
    private List<Contact> contacts;
    private LayoutInflater inflater;
    /**
     * The supplied layout must contain the catalog, name and number ids looked up in getView.
     */
    private int layoutId;

    public ContactsListAdapter(Context context, List<Contact> contacts, int layoutResourceId) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.layoutId = layoutResourceId;
        this.contacts = contacts;
    }

    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactsViewHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(this.layoutId, null);

            holder = new ContactsViewHolder();
            holder.catalogView = (TextView) convertView.findViewById(R.id.contacts_listitem_catalog);
            holder.nameView = (TextView) convertView.findViewById(R.id.contacts_listitem_name);
            holder.numberView = (TextView) convertView.findViewById(R.id.contacts_listitem_number);

            convertView.setTag(holder);
        } else {
            holder = (ContactsViewHolder) convertView.getTag();
        }

        // The list must be non-null; getCount and this lookup don't check for null.
        Contact contact = this.contacts.get(position);
        // With sort letters A, A, B: position 1 has section 65, whose first row is 0, so its
        // header is hidden; position 2 has section 66, whose first row is 2, so it shows "B".
        if (position == getPositionForSection(getSectionForPosition(position))) {
            System.out.println(contact.getSortLetter());
            // Sort letters "$" and "*" never get a header.
            if (!contact.getSortLetter().equals("$") && !contact.getSortLetter().equals("*")) {
                holder.catalogView.setVisibility(View.VISIBLE);
                holder.catalogView.setText(contact.getSortLetter());
            } else {
                holder.catalogView.setVisibility(View.GONE);
            }
        } else {
            holder.catalogView.setVisibility(View.GONE);
        }

        holder.nameView.setText(contact.getName());
        holder.numberView.setText(contact.getNumber());
        return convertView;
    }

    /**
     * Every row reports a null item and id 0, so item lookups through the adapter carry no contact
     * data.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getCount() {
        return this.contacts.size();
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    // 根据位置获取分类的首字母ASCII值
    public int getSectionForPosition(int position) {
        return this.contacts.get(position).getSortLetter().charAt(0);
    }

    /**
     * 根据分类首字母的Char ascii值获取其第一次出现的位置
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        // A linear scan per call; -1 means no contact's sort letter starts with that character.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = contacts.get(i).getSortLetter().toUpperCase();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == sectionIndex) {
                return i;
            }
        }
        return -1;
    }

    static class ContactsViewHolder {
        public TextView catalogView;
        public TextView nameView;
        public TextView numberView;
    }

}
