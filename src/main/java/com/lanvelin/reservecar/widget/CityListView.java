/*
 * Lets the user pick a city from a list of maps, filter the list by typed text, and jump to a
 * letter using a side bar. The constructors inflate view_main_city and look up the child views;
 * setData stores the full list, shows the current city name and sets a CityListAdapter over it.
 * Listeners are attached only in setChooseCityListener, and they need setData to have run first,
 * because the search and side-bar handlers read the stored list and adapter. Selections and cancel
 * are forwarded to the CitySelectListener; filtering and letter jumps are handled here.
 */
package com.lanvelin.reservecar.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.adapter.CityListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CityListView extends LinearLayout {
    private TextView cancelText; // 取消
    private EditText searchEdit; // 搜索关键字
    private ListView listView; // 城市列表
    private SideBar sideBar; // 侧边栏
    private TextView cityNameText; // 当前城市名称

    private CityListAdapter cityAdapter;//城市列表适配器
    private Context context;
    private String city; // 当前城市
    /**
     * Full, unfiltered list; each map is read through its "cityName" key, and the search handler
     * only reads this list.
     */
    private List<Map<String, String>> cities;

    private CitySelectListener cityListener;

    public CityListView(Context context) {
        super(context);

        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_main_city, this);

        initViews();

    }

    public CityListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_main_city, this);

        initViews();
    }

    public CityListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_main_city, this);
        initViews();
    }

    private void initViews() {
        cityNameText = (TextView) findViewById(R.id.city_name);
        cancelText = (TextView) findViewById(R.id.city_cancel);
        searchEdit = (EditText) findViewById(R.id.city_searchkey);
        listView = (ListView) findViewById(R.id.city_lv);
        sideBar = (SideBar) findViewById(R.id.city_sidrbar);
    }

    /**
     * 设置数据
     */
    public void setData(List<Map<String, String>> cities, String cityName) {
        this.cities = cities;
        this.city = cityName;
        this.cityNameText.setText(cityName);

        this.cityAdapter = new CityListAdapter(context, this.cities);
        listView.setAdapter(cityAdapter);
    }

    private void bindListeners() {

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long longValue) {
                // The item comes from the adapter attached at click time, so a row picked from a
                // filtered list maps to the right city.
                Map<String, String> map = (Map<String, String>) adapterView.getAdapter().getItem(position);
                String cityName = map.get("cityName");

                if(cityListener != null) {
                    cityListener.onCitySelected(cityName);
                }
            }
        });

        cancelText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(cityListener != null) {
                    cityListener.onCancel();
                }
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int before, int count, int start) {
                // Collects the maps whose "cityName" contains the trimmed text; every map must
                // carry that key, since contains is called on its value.
                List<Map<String, String>> cities = new ArrayList<Map<String, String>>();
                String str = charSequence.toString().trim();
                for(Map<String, String> map : CityListView.this.cities) {
                    if(map.get("cityName").contains(str)) {
                        cities.add(map);
                    }
                }

                // An empty box restores the full list; a box of only spaces trims to "", which
                // every name contains, so it also shows every city, through the filtered copy.
                if(TextUtils.isEmpty(searchEdit.getText())) {
                    cityAdapter = new CityListAdapter(context, CityListView.this.cities);
                    listView.setAdapter(cityAdapter);
                }
                else {
                    // A new adapter is set on each keystroke, and cityAdapter follows it so the
                    // side bar looks up positions in the list now shown.
                    cityAdapter = new CityListAdapter(context, cities);
                    listView.setAdapter(cityAdapter);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String letter) {
                // 该字母首次出现的位置
                int position = cityAdapter.getPositionForSection(letter.charAt(0));
                if(position != -1) {
                    listView.setSelection(position);
                }
            }
        });
    }

    /**
     * Each call attaches the handlers again, and addTextChangedListener adds one more watcher each
     * time.
     */
    public void setChooseCityListener(CitySelectListener cityListener) {
        this.cityListener = cityListener;
        this.bindListeners();
    }

    /**
     * Callbacks from this view; each is invoked only while a listener is set.
     */
    public interface CitySelectListener {
        void onCitySelected(String city);

        void onCancel();
    }
}
