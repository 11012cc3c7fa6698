/*
 * Lets the user pick an address through keyword POI search on a map. Typing in the address field
 * runs a search whose results fill the list. Tapping a result moves the map there, writes its
 * title into the field and stores the point's LatLng as the field's tag. Any later edit of the
 * field clears that tag. The header's confirm button returns the address text, lat, lng and adcode
 * as RESULT_OK only when a tagged address and non-blank detail text are both present. The map's
 * location layer uses this activity as its LocationSource, which starts a high-accuracy location
 * client on activate and releases it on deactivate, also called from onPause.
 */
package com.lanvelin.reservecar.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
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
import com.lanvelin.reservecar.AppContext;
import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.adapter.PoiAdapter;
import com.lanvelin.reservecar.util.CoordinateUtils;
import com.lanvelin.reservecar.util.ImHelper;
import com.lanvelin.reservecar.util.ToastUtils;
import com.lanvelin.reservecar.widget.HeaderView;

import java.util.ArrayList;
import java.util.List;

/**
 * 发货地点选择
 */
public class ItemsFromActivity extends BaseActivity implements LocationSource,
        AMapLocationListener, PoiSearch.OnPoiSearchListener {
    private AMap aMap;
    private MapView mapView;
    private ListView resultList;
    /**
     * Set through activate and cleared in deactivate; location fixes are forwarded only while it
     * is non-null.
     */
    private OnLocationChangedListener locationChangedListener;
    /**
     * Created lazily by startLocation, then stopped, destroyed and nulled by deactivate.
     */
    private AMapLocationClient locationClient;
    private AMapLocationClientOption locationOption;
    private PoiSearch.Query poiQuery;
    private HeaderView headerView;
    private EditText addressInfoEdit;
    /**
     * 搜索返回结果列表
     */
    List<PoiItem> poiItems = new ArrayList<PoiItem>();
    /**
     * Receives poiItems at construction and again through setItems whenever poiItems is cleared or
     * replaced, so it always renders the list that item clicks index into.
     */
    PoiAdapter poiAdapter;
    private EditText addressEdit;
    /**
     * Area code of the last tapped POI, returned as the "adcode" extra; it stays null until a
     * result is tapped.
     */
    private String adCode;

    private AppContext appContext;

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // Releases the location client while the screen is not in front; startLocation builds a
        // fresh one on the next activate because the field is nulled.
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
        setContentView(R.layout.activity_items_from);
        appContext = (AppContext) getApplicationContext();
        mapView = (MapView) findViewById(R.id.items_from_map);
        // MapView needs the saved state here, plus the matching lifecycle calls forwarded in
        // onResume, onPause, onSaveInstanceState and onDestroy.
        mapView.onCreate(savedInstanceState);

        setupViews();

    }

    private void setupViews() {
        headerView = (HeaderView) findViewById(R.id.items_hearder_div);
        headerView.showBackButton(this);
        headerView.showTitle("发货地点");
        headerView.showRightText("确定").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three checks in order: the address text is not blank, the tag set by tapping a
                // result is present, and the detail text is not blank. Text typed by hand leaves
                // the tag null, so it is rejected.
                if (addressEdit.getText() != null && addressEdit.getText().toString().trim().length() != 0) {
                    if (addressEdit.getTag() == null) {
                        ToastUtils.showToast(ItemsFromActivity.this, "请选择一个发货地址");
                    } else {
                        if (addressInfoEdit.getText() != null && addressInfoEdit.getText().toString().trim().length() != 0) {
                            // The returned address is the POI title and the detail text joined by
                            // one space.
                            String address = addressEdit.getText().toString().trim() + " " + addressInfoEdit.getText().toString().trim();
                            Intent intent = new Intent();
                            LatLng latLng = (LatLng) addressEdit.getTag();
                            intent.putExtra("address", address);
                            intent.putExtra("lat", latLng.latitude);
                            intent.putExtra("lng", latLng.longitude);
                            intent.putExtra("adcode", adCode);
                            // -1 is RESULT_OK; the caller receives address, lat and lng as
                            // doubles, and adcode.
                            setResult(-1, intent);
                            finish();
                        } else {
                            ToastUtils.showToast(ItemsFromActivity.this, "请填写楼号/门牌号");
                        }
                    }
                } else {
                    ToastUtils.showToast(ItemsFromActivity.this, "请选择一个发货地址");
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
                // start a new search for the title and refill the list that is cleared below.
                addressEdit.removeTextChangedListener(addressWatcher);
                addressEdit.setText(item.getTitle());
                addressEdit.setTag(CoordinateUtils.toLatLng(item.getLatLonPoint()));
                // City code and province of the tapped POI are stored on the shared AppContext.
                appContext.setCityCode(item.getCityCode());
                appContext.setProvinceName(item.getProvinceName());
                adCode = item.getAdCode();
                poiItems.clear();
                poiAdapter.setItems(poiItems);
                poiAdapter.notifyDataSetChanged();
                addressEdit.addTextChangedListener(addressWatcher);
            }
        });
        // Map setup runs only when no map has been fetched yet for this activity instance.
        if (aMap == null) {
            aMap = mapView.getMap();
            setupMap();
        }
        addressEdit = (EditText) findViewById(R.id.items_from_address);
        addressInfoEdit = (EditText) findViewById(R.id.items_from_address_info);
        // Attached only after the field is found, since the watcher reads addressEdit whenever it
        // fires.
        addressEdit.addTextChangedListener(addressWatcher);
    }

    private void setupMap() {
        MyLocationStyle myLocationStyle;
        myLocationStyle = new MyLocationStyle();//初始化定位蓝点样式类
        // Alpha-0 colours and a zero stroke width keep the accuracy circle from being drawn; the
        // marker uses the blank drawable.
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.blank));//设置连续定位模式下的定位标志
        myLocationStyle.strokeColor(Color.argb(0, 255, 0, 0));//设置定位蓝点精度圈的边框颜色的方法。
        myLocationStyle.radiusFillColor(Color.argb(0, 255, 0, 0));//设置定位蓝点精度圈的填充颜色的方法。
        myLocationStyle.strokeWidth(0);//设置定位蓝点精度圈的边框宽度的方法。
        aMap.setMyLocationStyle(myLocationStyle);//设置定位蓝点的Style
        // Registering this activity as LocationSource routes the map's activate and deactivate
        // calls to the methods below.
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
        // Fixes that arrive after deactivate, and null fixes, are dropped.
        if (locationChangedListener != null && amapLocation != null) {
            locationChangedListener.onLocationChanged(amapLocation);

        }
    }

    /**
     * 激活定位
     */
    @Override
    public void activate(OnLocationChangedListener listener) {
        locationChangedListener = listener;
        // startLocation does nothing while a client exists, so repeated activate calls keep a
        // single client.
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
            // Any change while the watcher is attached invalidates the chosen point, so confirm is
            // refused until a result is tapped again.
            addressEdit.setTag(null);
            // Blank or whitespace-only text clears the result list instead of searching.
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
        ImHelper helper = new ImHelper(getApplicationContext());
        // A search needs a city code stored under CITYCODE. Until one exists, the user is asked to
        // retry and no search runs.
        if (TextUtils.isEmpty(helper.getValue("CITYCODE"))) {
            ToastUtils.showToast(this, "定位中请稍后重试");
        } else {
            // 在已保存的城市编码范围内按关键字搜索
            poiQuery = new PoiSearch.Query(keyWord, "", helper.getValue("CITYCODE"));
            poiQuery.setPageNum(0);// 设置查第一页

            // At most 10 POIs are requested, and because the page is fixed at 0, later results are
            // never fetched; typing more starts a new search instead.
            poiQuery.setPageSize(10);

            PoiSearch poiSearch = new PoiSearch(this, poiQuery);
            poiSearch.setOnPoiSearchListener(this);
            // The reply arrives in onPoiSearched. Each keystroke starts its own search, and each
            // reply replaces the list when it arrives.
            poiSearch.searchPOIAsyn();// 异步搜索
        }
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
            // A successful search with no POIs shows the no-result message and leaves the current
            // list untouched.
            if (result != null && result.getQuery() != null && result.getPois() != null && result.getPois().size() > 0) {
                // If the field was cleared while the search was running, the late reply empties
                // the list instead of showing matches for old text.
                if (addressEdit.getText() != null && addressEdit.getText().toString().trim().length() > 0) {
                    ArrayList<PoiItem> _items = result.getPois();
                    // The old list is emptied first, then the reference is swapped for the SDK's
                    // list, which from then on is what item clicks and later clears act on.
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
        // Keeps one client at a time. It is built, given its listener and options, and started
        // together, and the options are set before startLocation is called.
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
