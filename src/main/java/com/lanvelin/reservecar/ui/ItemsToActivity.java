/*
 * Lets the user pick an address through keyword POI search on a map, reusing the
 * activity_items_from layout and its view ids. Typing in the address field runs a search within a
 * fixed city code. Tapping a result moves the map there, writes its title into the field and
 * stores the point's LatLng as the field's tag, and any later edit clears that tag. The header's
 * confirm button returns the address text, lat and lng as RESULT_OK only when a tagged address and
 * non-blank detail text are both present. This activity is the map's LocationSource, starting a
 * high-accuracy location client on activate and releasing it on deactivate, which onPause also
 * calls.
 */
package com.lanvelin.reservecar.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.adapter.PoiAdapter;
import com.lanvelin.reservecar.util.CoordinateUtils;
import com.lanvelin.reservecar.util.ToastUtils;
import com.lanvelin.reservecar.widget.HeaderView;

import java.util.ArrayList;
import java.util.List;

/**
 * 收货地点选择
 */
public class ItemsToActivity extends BaseActivity implements LocationSource,
        AMapLocationListener, PoiSearch.OnPoiSearchListener {
    private AMap aMap;
    private MapView mapView;
    private ListView resultList;
    /**
     * Set through activate and cleared in deactivate; fixes reach the map only while it is
     * non-null.
     */
    private LocationSource.OnLocationChangedListener locationChangedListener;
    /**
     * Created lazily by startLocation, then stopped, destroyed and nulled by deactivate.
     */
    private AMapLocationClient locationClient;
    private AMapLocationClientOption locationOption;
    private PoiSearch.Query poiQuery;
    private HeaderView headerView;
    private EditText addressInfoEdit;
    private EditText addressEdit;
    /**
     * 搜索返回结果列表
     */
    List<PoiItem> poiItems = new ArrayList<PoiItem>();
    /**
     * Receives poiItems at construction and again through setItems whenever poiItems is cleared or
     * replaced, keeping the rows in step with the list item clicks read from.
     */
    PoiAdapter poiAdapter;

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // Releases the location client while the screen is not in front; the nulled field lets
        // startLocation build a new one on the next activate.
        deactivate();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same layout and view ids as ItemsFromActivity, which is why the ids below carry
        // items_from names.
        setContentView(R.layout.activity_items_from);
        mapView = (MapView) findViewById(R.id.items_from_map);
        // MapView needs the saved state here, plus the lifecycle calls forwarded in onResume,
        // onPause, onSaveInstanceState and onDestroy.
        mapView.onCreate(savedInstanceState);

        setupViews();

    }

    private void setupViews() {
        headerView = (HeaderView) findViewById(R.id.items_hearder_div);
        headerView.showBackButton(this);
        headerView.showTitle("收货地点");
        headerView.showRightText("确定").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: the address text is not blank, a tag from a tapped result
                // is present, and the detail text is not blank. Hand-typed text leaves the tag
                // null and is refused.
                if (addressEdit.getText() != null && addressEdit.getText().toString().trim().length() != 0) {
                    if (addressEdit.getTag() == null) {
                        ToastUtils.showToast(ItemsToActivity.this, "请选择一个收货地址");
                    } else {
                        if (addressInfoEdit.getText() != null && addressInfoEdit.getText().toString().trim().length() != 0) {
                            // The returned address joins the POI title and the detail text with
                            // one space.
                            String address = addressEdit.getText().toString().trim() + " " + addressInfoEdit.getText().toString().trim();
                            Intent intent = new Intent();
                            LatLng latLng = (LatLng) addressEdit.getTag();
                            intent.putExtra("address", address);
                            intent.putExtra("lat", latLng.latitude);
                            intent.putExtra("lng", latLng.longitude);
                            // -1 is RESULT_OK; unlike ItemsFromActivity, no adcode extra is
                            // returned.
                            setResult(-1, intent);
                            finish();
                        } else {
                            ToastUtils.showToast(ItemsToActivity.this, "请填写楼号/门牌号");
                        }
                    }
                } else {
                    ToastUtils.showToast(ItemsToActivity.this, "请选择一个收货地址");
                }
            }
        });

        resultList = (ListView) findViewById(R.id.items_from_result_list);
        poiAdapter = new PoiAdapter(getApplicationContext(), poiItems, R.layout.listitem_poi_result);
        resultList.setAdapter(poiAdapter);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PoiItem item = poiItems.get(position);
                aMap.moveCamera(CameraUpdateFactory.changeLatLng(CoordinateUtils.toLatLng(item.getLatLonPoint())));
                // The watcher is detached while the title is written. Otherwise setText would
                // launch a search for the title and refill the list cleared just below.
                addressEdit.removeTextChangedListener(addressWatcher);
                addressEdit.setText(item.getTitle());
                addressEdit.setTag(CoordinateUtils.toLatLng(item.getLatLonPoint()));
                poiItems.clear();
                poiAdapter.setItems(poiItems);
                poiAdapter.notifyDataSetChanged();
                addressEdit.addTextChangedListener(addressWatcher);
            }
        });
        // Map setup happens only when no map has been fetched yet for this instance.
        if (aMap == null) {
            aMap = mapView.getMap();
            setupMap();
        }
        addressEdit = (EditText) findViewById(R.id.items_from_address);
        addressInfoEdit = (EditText) findViewById(R.id.items_from_address_info);
        // Attached after the field is found, because the watcher dereferences addressEdit each
        // time it fires.
        addressEdit.addTextChangedListener(addressWatcher);
    }

    private void setupMap() {
        MyLocationStyle myLocationStyle;
        myLocationStyle = new MyLocationStyle();//初始化定位蓝点样式类
        // Alpha-0 colours and zero stroke width leave the accuracy circle undrawn; the marker uses
        // the blank drawable.
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.blank));//设置连续定位模式下的定位标志
        myLocationStyle.strokeColor(Color.argb(0, 255, 0, 0));//设置定位蓝点精度圈的边框颜色的方法。
        myLocationStyle.radiusFillColor(Color.argb(0, 255, 0, 0));//设置定位蓝点精度圈的填充颜色的方法。
        myLocationStyle.strokeWidth(0);//设置定位蓝点精度圈的边框宽度的方法。
        aMap.setMyLocationStyle(myLocationStyle);//设置定位蓝点的Style
        // Routes the map's activate and deactivate calls to this activity's methods below.
        aMap.setLocationSource(this);
        aMap.getUiSettings().setMyLocationButtonEnabled(true);
        aMap.setMyLocationEnabled(true);
        aMap.moveCamera(CameraUpdateFactory.zoomTo(18));// 设置缩放级别
    }

    /**
     * 定位成功后回调函数
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Fixes arriving after deactivate, and null fixes, are discarded.
        if (locationChangedListener != null && amapLocation != null) {
            locationChangedListener.onLocationChanged(amapLocation);

        }
    }

    /**
     * 激活定位
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        locationChangedListener = listener;
        // Repeated activate calls keep one client, since startLocation returns early when a client
        // exists.
        startLocation();
    }

    /**
     * 停止定位
     */
    @Override
    public void deactivate() {
        locationChangedListener = null;
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
    }


    TextWatcher addressWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String keyWord = s.toString().trim();
            // Every change seen while the watcher is attached drops the chosen point, so confirm
            // refuses until a result is tapped again.
            addressEdit.setTag(null);
            // Whitespace-only text empties the list rather than searching.
            if (keyWord.length() > 0) {
                searchPoi(keyWord);
            } else {
                poiItems.clear();
                poiAdapter.setItems(poiItems);
                poiAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * 查询POI
     */
    public void searchPoi(String keyWord) {
        // 在固定城市编码范围内按关键字搜索
        poiQuery = new PoiSearch.Query(keyWord, "", "0411");
        // The city code is a fixed literal here, so unlike ItemsFromActivity no stored code is
        // needed and every call searches.
        poiQuery.setPageNum(0);// 设置查第一页

        // Only page 0 with at most 10 POIs is requested; later pages are never fetched.
        poiQuery.setPageSize(10);

        PoiSearch poiSearch = new PoiSearch(this, poiQuery);
        poiSearch.setOnPoiSearchListener(this);
        // The reply lands in onPoiSearched. Each keystroke starts its own search, and each reply
        // replaces the list as it arrives.
        poiSearch.searchPOIAsyn();// 异步搜索
    }

    /**
     * POI信息查询回调方法
     */
    @Override
    public void onPoiItemSearched(PoiItem item, int rcode) {
    }

    /**
     * POI信息查询回调方法
     */
    @Override
    public void onPoiSearched(PoiResult result, int rcode) {
        // 1000 表示搜索成功
        if (rcode == 1000) {
            // A success without POIs shows the no-result message and keeps the current list.
            if (result != null && result.getQuery() != null && result.getPois() != null && result.getPois().size() > 0) {
                // A reply that comes back after the field was cleared empties the list instead of
                // showing matches for old text.
                if (addressEdit.getText() != null && addressEdit.getText().toString().trim().length() > 0) {
                    ArrayList<PoiItem> _items = result.getPois();
                    // The previous list is cleared, then replaced by the SDK's result list, which
                    // item clicks index into from then on.
                    poiItems.clear();
                    poiItems = _items;
                    poiAdapter.setItems(poiItems);
                    poiAdapter.notifyDataSetChanged();
                } else {
                    poiItems.clear();
                    poiAdapter.setItems(poiItems);
                    poiAdapter.notifyDataSetChanged();
                }
            } else {
                ToastUtils.showToastResId(this, R.string.no_result);
            }
        } else if (rcode == 1804) {
            // The network-error and key-error strings cover those two codes; any other code is
            // appended to the generic error text.
            ToastUtils.showToastResId(this, R.string.error_network);
        } else if (rcode == 1002) {
            ToastUtils.showToastResId(this, R.string.error_key);
        } else {
            ToastUtils.showToast(this, getString(R.string.error_other) + rcode);
        }
    }

    private void startLocation() {
        // One client at a time: it is created, given its listener and options, and started in one
        // step, with options set before startLocation.
        if (locationClient == null) {
            locationClient = new AMapLocationClient(this);
            locationOption = new AMapLocationClientOption();
            // 设置定位监听
            locationClient.setLocationListener(this);
            // 设置为高精度定位模式
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // 设置定位参数
            locationClient.setLocationOption(locationOption);
            // 启动定位
            locationClient.startLocation();
        }
    }
}
