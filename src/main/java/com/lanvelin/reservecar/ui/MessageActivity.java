/*
 * Shows the current account's orders as a message list. `initViews` creates the DAO and binds an
 * adapter to an empty list, and `loadMessages` then replaces the adapter's items with the orders
 * stored for `getCurrentAccount`. With no current account, the list stays empty.
 */
package com.lanvelin.reservecar.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lanvelin.reservecar.AppContext;
import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.adapter.MessageAdapter;
import com.lanvelin.reservecar.db.OrderDao;
import com.lanvelin.reservecar.model.Order;
import com.lanvelin.reservecar.widget.HeaderView;

import java.util.ArrayList;
import java.util.List;

public class MessageActivity extends BaseActivity {

    private AppContext appContext;

    private HeaderView headerView;
    private ListView listView;
    LinearLayout systemMessageLayout;

    MessageAdapter messageAdapter;
    private OrderDao orderDao;
    /**
     * Starts empty so the adapter can be created before any data is loaded.
     */
    List<Order> messages = new ArrayList<Order>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        appContext = (AppContext) getApplicationContext();

        initViews();
        loadMessages();
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        orderDao = new OrderDao(this);
        headerView = (HeaderView) findViewById(R.id.message_hearder_div);
        headerView.showBackButton(this);
        headerView.showTitle("消息");

        listView = (ListView) findViewById(R.id.message_listview);
        systemMessageLayout = (LinearLayout) findViewById(R.id.system_message_ll);
        systemMessageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        messageAdapter = new MessageAdapter(appContext, messages);
        listView.setAdapter(messageAdapter);
    }

    /**
     * 加载消息
     */
    private void loadMessages() {
        if (!TextUtils.isEmpty(appContext.getCurrentAccount())) {
            // `orderDao` and `messageAdapter` exist only after `initViews`, which is why
            // `onCreate` calls it first.
            messages = orderDao.getOrders(appContext.getCurrentAccount());
            messageAdapter.setItems(messages);
            messageAdapter.notifyDataSetChanged();
        }
    }
}
