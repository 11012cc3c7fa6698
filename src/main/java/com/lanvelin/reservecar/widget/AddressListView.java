/*
 * Presents a searchable list of map POI results for one city and forwards user actions to a single
 * AddressSelectListener. Each constructor inflates view_main_address into this layout and looks up
 * the child views. setData must run before updateData, because only setData creates the adapter
 * that updateData refreshes. The handlers for the city button, list rows, cancel text and search
 * box are attached only in setChooseAddressListener, so the view shows data but reacts to nothing
 * until a listener is set. Search text is not filtered here; it is handed to the listener together
 * with the current city.
 */
package com.lanvelin.reservecar.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.adapter.PoiAddressAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义View:地点列表
 */
public class AddressListView extends LinearLayout {
    private LinearLayout cityLayout;//城市切换
    private TextView cityText;//当前城市
    private TextView cancelText; // 取消
    private EditText searchEdit; // 搜索关键字
    private ListView listView; // 地址列表
    /**
     * Kept as given by the caller; the adapter receives the same list.
     */
    private List<PoiItem> poiItems; // 查询结果
    private Context context;
    /**
     * Sent with every search change so the listener can query in the city now shown.
     */
    private String city; // 当前查询的城市
    private PoiAddressAdapter addressAdapter; // 地址列表适配器

    private AddressSelectListener listener;

    public AddressListView(Context context) {
        super(context);

        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_main_address, this);

        initViews();
    }

    public AddressListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_main_address, this);

        initViews();
    }

    public AddressListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_main_address, this);

        initViews();
    }

    private void initViews() {
        cityLayout = (LinearLayout) findViewById(R.id.address_city_ll);
        cityText = (TextView) findViewById(R.id.address_city_tx);// 城市

        cancelText = (TextView) findViewById(R.id.address_cancel_tx);// 取消

        searchEdit = (EditText) findViewById(R.id.address_searchkey_tx);// 搜索关键字

        listView = (ListView) findViewById(R.id.address_lv);// 地址列表
    }

    /**
     * Builds a new PoiAddressAdapter on each call and sets it on the list, replacing any earlier
     * adapter.
     */
    public void setData(List<PoiItem> poiItems, String city) {
        this.poiItems = poiItems;
        this.city = city;
        // 城市
        cityText.setText(city);

        addressAdapter = new PoiAddressAdapter(context, this.poiItems);
        listView.setAdapter(addressAdapter);
    }

    /**
     * Swaps the items inside the existing adapter and notifies the list, keeping the same adapter
     * object instead of replacing it.
     */
    public void updateData(List<PoiItem> poiItems, String city) {
        this.poiItems = poiItems;
        this.city = city;
        // 城市
        cityText.setText(city);

        addressAdapter.setItems(poiItems);
        addressAdapter.notifyDataSetChanged();
    }

    private void bindListeners() {
        // 切换城市
        cityLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCityClick();
                }
            }
        });

        // 选择查询结果
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long longValue) {
                // The item comes from the adapter attached at click time, so it reflects the
                // latest setData or updateData list.
                PoiItem item = (PoiItem) adapterView.getAdapter().getItem(position);

                if (listener != null) {
                    listener.onItemSelected(item);
                }
            }
        });

        // 取消
        cancelText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        // 搜索查询
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int before, int count, int start) {
                new ArrayList<>();
                // Surrounding whitespace is trimmed, so a box holding only spaces reports an empty
                // string to the listener.
                String text = charSequence.toString().trim();
                if (listener != null) {
                    listener.onSearchChanged(text, city);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * 设置监听器
     */
    public void setChooseAddressListener(AddressSelectListener listener) {
        // Each call attaches the handlers again: the click listeners are replaced, but
        // addTextChangedListener adds one more watcher, so after repeated calls each search change
        // reaches the listener once per call.
        this.listener = listener;
        this.bindListeners();
    }

    /**
     * Callbacks raised by this view; each one is invoked only while a listener is set.
     */
    public interface AddressSelectListener {
        void onCityClick();

        void onItemSelected(PoiItem item);

        void onCancel();

        void onSearchChanged(CharSequence text, String city);
    }
}
