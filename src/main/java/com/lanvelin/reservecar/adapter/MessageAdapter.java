/*
 * Shows one row per Order with the user's face, name and creation time, and opens IMActivity when
 * the row's container is tapped. The constructor builds imageLoader once through a_2.a and passes
 * it R.drawable.location_default. loadFace either sets R.drawable.red_logo or hands the ImageView
 * and URI to imageLoader.a. The click listener captures that row's Order and sends the current
 * user's phone, the order's user id, order id and order type as extras.
 */
package com.lanvelin.reservecar.adapter;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import c.a.a.a_2;

import com.lanvelin.reservecar.AppContext;
import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.model.Order;
import com.lanvelin.reservecar.ui.IMActivity;
import com.lanvelin.reservecar.util.ImHelper;

import java.util.List;

public class MessageAdapter extends BaseAdapter {
    private AppContext appContext;
    private List<Order> items;
    private a_2 imageLoader;

    @Override
    public Object getItem(int position) {
        return getChatItem(position);
    }

    public MessageAdapter(AppContext appContext, List<Order> items) {
        this.appContext = appContext;
        this.items = items;
        imageLoader = a_2.a(appContext);
        imageLoader.a(R.drawable.location_default);
    }

    /**
     * Only the reference is replaced and observers are not notified, so the displayed rows change
     * after the caller calls notifyDataSetChanged or the list lays out again.
     */
    public void setItems(List<Order> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public Order getChatItem(int index) {
        return items.get(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    void loadFace(ImageView face, String uri) {
        // An empty or null URI, or the literal text "null", all fall back to the red_logo resource
        // instead of reaching imageLoader.
        if (TextUtils.isEmpty(uri) || "null".equals(uri)) {
            face.setImageResource(R.drawable.red_logo);
        } else {
            imageLoader.a(face, uri);
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(appContext).inflate(R.layout.listitem_message, null);
            holder = new MessageHolder();

            holder.face = (ImageView) convertView.findViewById(R.id.message_face);
            holder.text = (TextView) convertView.findViewById(R.id.message_text);
            holder.time = (TextView) convertView.findViewById(R.id.message_time);
            holder.container = (LinearLayout) convertView.findViewById(R.id.message_ll);
            convertView.setTag(holder);
        } else {
            holder = (MessageHolder) convertView.getTag();
        }

        // Declared final so the anonymous listener can capture it; each bind sets a new listener
        // on the container, so a recycled row opens the order it currently shows.
        final Order item = items.get(position);

        loadFace(holder.face, item.getUserFace());
        holder.text.setText(item.getUserName());
        holder.time.setText(item.getCreateTime());
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An ImHelper is constructed on each tap before the activity is started, and the
                // reference is not kept.
                new ImHelper(appContext);
                Intent intent = new Intent(appContext, IMActivity.class);
                // startActivity is called on appContext rather than on an Activity, and starting
                // from a non-Activity Context requires FLAG_ACTIVITY_NEW_TASK;
                // EXCLUDE_FROM_RECENTS keeps the started task out of the recents list.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.putExtra("from", appContext.getUserPhone());
                intent.putExtra("to", item.getUserId());
                intent.putExtra("orderId", item.getOrderId());
                intent.putExtra("driverType", item.getOrderType());
                // showT is sent as the string "false", not a boolean, so the receiving activity
                // must read it with getStringExtra.
                intent.putExtra("showT", "false");
                appContext.startActivity(intent);
            }
        });
        return convertView;
    }

    static class MessageHolder {
        public ImageView face;
        public TextView text;
        public TextView time;
        public LinearLayout container;
    }

}
