/*
 * Runs a map screen for booking rides: the reverse geocoded map center becomes the pickup, a
 * searched place becomes the drop-off, and the server supplies the city's services, car types,
 * prices and nearby cars. Service types load through two chained posts. Nearby cars refresh every
 * five seconds once the camera has been still for 500 ms. A drive route between both points feeds
 * a price request, and submitting starts a background thread whose messages make a main-thread
 * Handler poll order status until a terminal reply sets orderFinished. The routeForPickup and
 * routeForReturn flags tell the single route callback which request a result answers.
 */
package com.lanvelin.reservecar.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.utils.SpatialRelationUtil;
import com.amap.api.maps.utils.overlay.SmoothMoveMarker;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanvelin.reservecar.AppContext;
import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.model.CarTrack;
import com.lanvelin.reservecar.net.ApiUrls;
import com.lanvelin.reservecar.net.HttpHelper;
import com.lanvelin.reservecar.net.JsonUtil;
import com.lanvelin.reservecar.util.CoordinateUtils;
import com.lanvelin.reservecar.util.ImHelper;
import com.lanvelin.reservecar.util.ToastUtils;
import com.lanvelin.reservecar.widget.AddressListView;
import com.lanvelin.reservecar.widget.CityListView;
import com.lanvelin.reservecar.widget.DefaultListDialog;
import com.lanvelin.reservecar.widget.HeaderView;
import com.lanvelin.reservecar.widget.MyHorizontalScrollView;
import com.lanvelin.reservecar.widget.ReturnChooseSeatView;
import com.lanvelin.reservecar.widget.TimeSelectDialog2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;

/**
 * 主界面。
 */
public class MainActivity extends BaseActivity
        implements AMapLocationListener, AMap.OnCameraChangeListener, LocationSource,
        GeocodeSearch.OnGeocodeSearchListener, PoiSearch.OnPoiSearchListener, RouteSearch.OnRouteSearchListener {

    // 地址选择面板的初始上边距
    private static int baseTopMargin;
    /**
     * Static, so it outlives a single instance of this activity. It holds the serviceId of the
     * checked service button, and most branches compare it with "1", "2", "3" or "4". It stays
     * null until the first service reply or button check, and the submit and route callbacks treat
     * null as an empty string that matches no branch.
     */
    private static String serviceType;

    /**
     * Read from the NOW_OR_LATER extra, defaulting to 0 when absent. When it is 1, the time row
     * becomes clickable and submitOrder and submitSeatOrder refuse to send until a time is picked.
     * Services "3" and "4" also hide the pre-order panel and show a not-opened dialog in that
     * mode.
     */
    public int orderMode = 0; // 0及时/1预约
    public HeaderView headerView;
    public RelativeLayout loginRemindLayout;
    public LinearLayout cityButton;
    /**
     * Maps a city name to at most the first ten POIs of the last reverse geocode in that city.
     * showAddressChooser lists these instead of running a new search whenever the entry is
     * non-empty.
     */
    private Map<String, List<PoiItem>> poiCache = new HashMap<>();

    private RelativeLayout orderTypeLayout;
    private RelativeLayout chooseLocationLayout;
    private RelativeLayout placeOrderLayout;
    private RelativeLayout preOrderLayout;
    private CityListView cityListView;
    private AddressListView addressListView;
    private MyHorizontalScrollView orderTypeScroll;
    private RadioGroup orderTypeGroup;
    private LinearLayout leftArrowLayout;
    private LinearLayout rightArrowLayout;
    private ImageView backLocationIv;

    private LinearLayout toLayout;
    private LinearLayout fromLayout;
    private TextView toText;
    private TextView fromText;

    private RadioGroup carTypeGroup;
    private RadioButton carType10Button;
    private RadioButton carType20Button;
    private RadioButton carType30Button;
    private RadioButton carType70Button;
    /**
     * Sent as carType by the nearby-car query, which skips its request entirely while this is
     * empty. For service "1" it comes from a car button tag; the other services set fixed codes.
     * "100" adds line and seat parameters to that query, and "DJ" changes the car icon and
     * restarts each track on every reply.
     */
    private String carTypeCode;
    /**
     * Set only through ReserveTimeListener and sent as reservationTime when orderMode is 1.
     */
    private String reservationTime;

    /**
     * Whole-car flag copied from the seat view's callback. loadLinePrice reads "0" as per-seat
     * pricing, and the seat order sends it as isAll.
     */
    private String isAll;
    /**
     * Unit or whole-car price stored by loadLinePrice and sent as orderFee by submitSeatOrder.
     */
    private String orderFee;
    /**
     * Area code of the current pickup, taken from a chosen POI, a forward geocode or a reverse
     * geocode, whichever answered last, and sent with every order.
     */
    private String adCode;

    private LinearLayout riderLayout;
    private TextView riderText;
    private LinearLayout timeLayout;
    private TextView timeText;
    private RelativeLayout priceLayout;
    private TextView yueOrGongText;
    private TextView priceText;
    private TextView yuanOrGongliText;
    private TextView submitButton;
    private LinearLayout returnTimeLayout;
    private TextView returnTimeText;

    private TextView infoTimeText;
    private TextView infoDistanceText;
    private TextView infoHaveNotText;
    private LinearLayout infoHaveLayout;

    private MapView mapView;
    private AMap aMap;
    private GeocodeSearch geocodeSearch;

    private PoiSearch.Query poiQuery;
    private PoiSearch poiSearch;
    private RouteSearch routeSearch;
    private DriveRouteResult driveRouteResult;

    /**
     * Route distance stored by loadReturnPrice. Service "4" submits only while it is above zero,
     * and the order sends it as distancePlan.
     */
    private float returnDistance = 0.0F;
    /**
     * Car type sent with price and order requests. For service "1" it mirrors carTypeCode; it is
     * "110" for service "3" in immediate mode and empty for services "2" and "4".
     */
    private String carTypeValue = "";
    /**
     * 1 while the pickup field is being chosen and 2 for the drop-off. The address list and city
     * list listeners read it to decide which point a selection changes.
     */
    private int pickPointType = 1;

    /**
     * Line id from the last successful line-price reply, sent with the seat order and the line
     * nearby-car query; 0 until such a reply arrives.
     */
    private int lineId = 0;
    private ReturnChooseSeatView returnSeatView;
    /**
     * Seat layout chosen in the seat view. loadLinePrice prices only "4" and "6", reading the
     * first or second data row respectively.
     */
    private String seats;
    /**
     * Number of seats booked. It multiplies the single-seat price when the whole car is not taken,
     * and goes out as chooseSiteNum and chooseSiteNumber.
     */
    private int chooseSiteNum = 1;

    /**
     * True when the pending drive route is the pickup-to-drop-off trip, as set by calculateRoute
     * or the car-type listener. False when the route runs from the nearest car to the pickup.
     * onDriveRouteSearched reads it only when the result arrives, and there is one flag for all
     * requests, so the most recent request decides how any result is read.
     */
    private boolean routeForPickup = false;
    /**
     * Set true only by the line nearby-car query, so a car-to-pickup route for service "2" shows a
     * return wait time instead of filling the center info window.
     */
    private boolean routeForReturn = false;
    /**
     * Becomes true in showRoutePreview. While it is true, finished camera moves, service changes
     * and the idle timer's finish stop loading nearby cars.
     */
    private boolean routeDisplayed = false;
    /**
     * Lets only the first successful fix move the camera; later fixes only update the location
     * dot.
     */
    private boolean locatedOnce = false;
    private boolean serviceLoadPending = true;

    /**
     * Passed to TimeSelectDialog2.bindConfirm. The chosen string is kept as given and later sent
     * unchanged as reservationTime.
     */
    public class ReserveTimeListener implements TimeSelectDialog2.OnTimeSelectListener {
        @Override
        public void onTimeSelected(String time) {
            reservationTime = time;
        }
    }

    /************** 定位相关的属性设置 **************/
    private LatLonPoint fromPoint;
    /**
     * Drop-off point, set only when a POI is chosen with pickPointType 2, and cleared on a city
     * change. Many branches read null here as "no trip chosen yet": the start-here bubble stays
     * up, and car markers are cleared on service or car type changes.
     */
    private LatLonPoint toPoint;
    /**
     * City name from the last reverse geocode or city list choice. The pickup and drop-off fields
     * open the address chooser only when it is non-empty.
     */
    private String city;
    /**
     * City code taken from the app context, the stored CITYCODE or the last reverse geocode.
     * loadCarTypes falls back to it when the app context has none.
     */
    private String cityCode;
    /**
     * Pickup label built in onRegeocodeSearched from the formatted address and nearby POIs.
     */
    private String address;
    private AppContext appContext;
    /**
     * Listener the map hands to activate. Fixes are forwarded to it to draw the location dot, and
     * deactivate clears it.
     */
    private LocationSource.OnLocationChangedListener mListener;
    /**
     * Created lazily in startLocationClient, then stopped, destroyed and nulled in deactivate, so
     * a later activate builds a fresh client.
     */
    private AMapLocationClient mlocationClient;
    private AMapLocationClientOption mLocationOption;
    /**
     * Services of the current city in the order the server lists them. The order-type listener
     * maps the checked button ids onto this list by position, first to fourth.
     */
    private List<ServiceInfo> serviceList;
    /**
     * Divisor for the service button width, lowered to the number of services. The field keeps its
     * value between reloads and is only ever replaced by the smaller of itself and the list size,
     * so after a one-service reply it stays 1.
     */
    private int maxServiceShown = 3;

    /**
     * One entry of the services reply. A cityCode of "0" gives its button a click listener that
     * shows a not-opened dialog, and if the first entry has that code the dialog shows as soon as
     * the buttons are set up.
     */
    public class ServiceInfo {
        private String serviceId;
        private String serviceName;
        private String cityCode;

        public String getServiceId() {
            return serviceId;
        }

        public void setServiceId(String serviceId) {
            this.serviceId = serviceId;
        }

        public String getServiceName() {
            return serviceName;
        }

        public void setServiceName(String serviceName) {
            this.serviceName = serviceName;
        }

        public String getCityCode() {
            return cityCode;
        }

        public void setCityCode(String cityCode) {
            this.cityCode = cityCode;
        }

    }

    /**
     * mapView.onCreate must run before initViews calls getMap, and initViews must bind every view
     * before setupListeners attaches listeners to them. The replies to initData's requests arrive
     * later on the main thread and rely on both having run. setupListeners also builds the geocode
     * and route search objects that the camera, city and route callbacks use.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // Shared app state: city code, city and province names, login state and user details. Most
        // requests read the city code from here.
        appContext = (AppContext) this.getApplicationContext();
        mapView = (MapView) findViewById(R.id.main_map);
        mapView.onCreate(savedInstanceState);
        readIntentExtras();
        initViews();
        initData();
        setupListeners();
    }

    private void readIntentExtras() {
        // A missing extra yields 0, the immediate mode.
        orderMode = getIntent().getIntExtra("NOW_OR_LATER", 0);
    }

    /**
     * Only the service types are fetched at start; car types follow from the service reply or a
     * later service change.
     */
    private void initData() {
        loadServiceTypes();
    }

    /**
     * Binds views and sets their starting state. The map is configured here, before setupListeners
     * runs, so this activity is already registered as the map's location source and camera
     * listener when the first fix and camera move arrive.
     */
    private void initViews() {
        headerView = (HeaderView) findViewById(R.id.main_hearder_div);
        headerView.showBackButton(this);
        // showCity returns the clickable city area. The placeholder text is replaced by the city
        // name after the first reverse geocode.
        cityButton = headerView.showCity("选择城市");
        loginRemindLayout = (RelativeLayout) findViewById(R.id.main_login_remind);
        preOrderLayout = (RelativeLayout) findViewById(R.id.main_pre_order_rl);
        cityListView = (CityListView) findViewById(R.id.main_citylist_view);
        addressListView = (AddressListView) findViewById(R.id.main_addrlist_view);
        backLocationIv = (ImageView) findViewById(R.id.main_back_location_iv);

        // The login banner shows when either stored USERID or PWD is empty.
        // adjustLocationPanelMargin later reads the banner's visibility to push the location panel
        // below it.
        ImHelper imHelper = new ImHelper(getApplicationContext());
        if ("".equals(imHelper.getString("USERID")) || imHelper.getString("USERID").length() == 0 || ""
                .equals(imHelper.getString("PWD")) || imHelper.getString("PWD").length() == 0) {
            loginRemindLayout.setVisibility(View.VISIBLE);
        } else {
            loginRemindLayout.setVisibility(View.GONE);

        }

        orderTypeLayout = (RelativeLayout) findViewById(R.id.main_ordertype_rl);
        orderTypeScroll = (MyHorizontalScrollView) findViewById(R.id.ordertype_hsv);
        orderTypeGroup = (RadioGroup) findViewById(R.id.ordertype_group);
        leftArrowLayout = (LinearLayout) findViewById(R.id.ordertype_left);
        rightArrowLayout = (LinearLayout) findViewById(R.id.ordertype_right);

        // getMap needs mapView.onCreate to have run. setupMap makes this activity the location
        // source, and enabling the location layer there starts the location client through
        // activate.
        if (aMap == null) {
            aMap = mapView.getMap();
            setupMap();
        }

        chooseLocationLayout = (RelativeLayout) findViewById(R.id.main_choose_location_rl);
        fromLayout = (LinearLayout) findViewById(R.id.choose_location_from_ll);
        toLayout = (LinearLayout) findViewById(R.id.choose_location_to_ll);

        fromText = (TextView) findViewById(R.id.choose_location_from_tx);
        toText = (TextView) findViewById(R.id.choose_location_to_tx);

        carTypeGroup = (RadioGroup) findViewById(R.id.choose_cartype_rg);
        // The car type row starts visible; the service reply hides it for services other than "1".
        carTypeGroup.setVisibility(View.VISIBLE);
        carType10Button = (RadioButton) findViewById(R.id.choose_cartype_rb_10);
        carType30Button = (RadioButton) findViewById(R.id.choose_cartype_rb_30);
        carType20Button = (RadioButton) findViewById(R.id.choose_cartype_rb_20);
        carType70Button = (RadioButton) findViewById(R.id.choose_cartype_rb_70);

        placeOrderLayout = (RelativeLayout) findViewById(R.id.main_place_order_rl);
        returnTimeLayout = (LinearLayout) findViewById(R.id.place_order_return_expect_time_ll);
        returnTimeText = (TextView) findViewById(R.id.place_order_return_expect_time);

        timeLayout = (LinearLayout) findViewById(R.id.place_order_time_ll);
        riderLayout = (LinearLayout) findViewById(R.id.place_order_rider_ll);
        timeText = (TextView) findViewById(R.id.place_order_time);
        riderText = (TextView) findViewById(R.id.place_order_rider);

        priceLayout = (RelativeLayout) findViewById(R.id.place_order_price_rl);
        yueOrGongText = (TextView) findViewById(R.id.place_order_yue_or_gong);
        priceText = (TextView) findViewById(R.id.place_order_price);
        yuanOrGongliText = (TextView) findViewById(R.id.place_order_yuan_or_gongli);
        submitButton = (TextView) findViewById(R.id.place_order_submit);

        returnSeatView = (ReturnChooseSeatView) findViewById(R.id.choose_return_seat);
        // The service strip starts scrolled fully left, so only the right arrow is offered.
        leftArrowLayout.setVisibility(View.INVISIBLE);
        rightArrowLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Two chained posts. The first sends the current city and province names and treats its whole
     * text body as the city code; the second sends that code and gets JSON with an error code and
     * a services list. Only error "0" fills serviceList and the buttons; "500" hides the strip and
     * shows msg, and any other code leaves the screen unchanged. The cityCode field is chosen
     * first from the app context, then from stored CITYCODE, else "0".
     */
    private void loadServiceTypes() {
        ImHelper imHelper = new ImHelper(getApplicationContext());
        if (!TextUtils.isEmpty(appContext.getCityCode())) {
            cityCode = appContext.getCityCode();
        } else {
            cityCode = TextUtils.isEmpty(imHelper.getString("CITYCODE")) ? "0"
                    : imHelper.getString("CITYCODE");
        }

        RequestParams params = new RequestParams();
        params.put("cityName", appContext.getCityName());
        // A null province is sent as an empty string; the city name is sent as the app context
        // returns it.
        params.put("provinceName", appContext.getProvinceName() == null ? "" : appContext.getProvinceName());

        HttpHelper.getClient().post(ApiUrls.cityCodeByNameUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                int progress = bytesWritten * 100 / totalSize;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response,
                    Throwable throwable) {
                // Either request failing hides the whole service strip, so no service can be
                // chosen until a later reload succeeds.
                orderTypeLayout.setVisibility(View.GONE);
                ToastUtils.showToast(MainActivity.this, response);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                RequestParams serviceParams = new RequestParams();
                // No parsing: the raw body of the first reply is passed on as the city code.
                serviceParams.put("cityCode", response);
                HttpHelper.getClient().post(ApiUrls.serviceByCityCodeUrl, serviceParams,
                        new TextHttpResponseHandler() {
                            @Override
                            public void onProgress(int bytesWritten, int totalSize) {
                                int progress = bytesWritten * 100 / totalSize;
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String response,
                                    Throwable throwable) {
                                orderTypeLayout.setVisibility(View.GONE);
                                ToastUtils.showToast(MainActivity.this, response);
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, String response) {
                                Map<String, String> map = JsonUtil.parseMap(response);
                                if ("500".equals(map.get("error"))) {
                                    orderTypeLayout.setVisibility(View.GONE);
                                    ToastUtils.showToast(MainActivity.this, map.get("msg"));
                                } else if ("0".equals(map.get("error"))) {
                                    // serviceLoadPending is false only after a successful load.
                                    // onRegeocodeSearched reloads services on a city change only
                                    // in that state.
                                    serviceLoadPending = false;
                                    orderTypeLayout.setVisibility(View.VISIBLE);
                                    serviceList = new ArrayList<ServiceInfo>();
                                    List<Map<String, String>> list = JsonUtil.parseList(map
                                            .get("services"));
                                    for (Map<String, String> ser : list) {
                                        ServiceInfo service = new ServiceInfo();
                                        service.setServiceId(ser.get("serviceId"));
                                        service.setServiceName(ser.get("serviceName"));
                                        service.setCityCode(ser.get("cityCode"));
                                        serviceList.add(service);
                                    }
                                    // An empty list hides the strip and returns before the buttons
                                    // are touched, so serviceType keeps whatever value it had.
                                    if (list.size() == 0) {
                                        orderTypeLayout.setVisibility(View.GONE);
                                        return;
                                    }
                                    // Caps how many buttons share the screen width. With 2
                                    // services and a cap of 3 it becomes 2; with 5 services it
                                    // stays 3 and the rest are reached by scrolling.
                                    maxServiceShown = list.size() >= maxServiceShown
                                            ? maxServiceShown : list.size();
                                    // Checking the first button in here fires the order-type
                                    // listener registered in setupListeners. The branch below then
                                    // repeats part of that listener's setup for the same service.
                                    setupServiceTypeButtons();
                                    serviceType = serviceList.get(0).getServiceId();
                                    // Service "1" needs its car types before it can be priced; the
                                    // others use fixed codes. In reservation mode, "3" and "4"
                                    // hide the pre-order panel, matching the dialog their buttons
                                    // show.
                                    if ("1".equals(serviceType)) {
                                        carTypeGroup.setVisibility(View.VISIBLE);
                                        loadCarTypes();
                                    } else if ("3".equals(serviceType)) {
                                        if (orderMode == 1) {
                                            preOrderLayout.setVisibility(View.GONE);

                                        } else {
                                            carTypeValue = "110";
                                            carTypeGroup.setVisibility(View.GONE);
                                        }
                                    } else if ("2".equals(serviceType)) {
                                        carTypeValue = "";
                                        carTypeGroup.setVisibility(View.GONE);
                                        returnSeatView.reset();
                                        returnSeatView.setVisibility(View.VISIBLE);
                                    } else if ("4".equals(serviceType)) {
                                        if (orderMode == 1) {
                                            preOrderLayout.setVisibility(View.GONE);
                                        } else {
                                            carTypeValue = "";
                                            carTypeGroup.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }
                        });
            }
        });
    }

    /**
     * Sets 24 px margins on both arrows, then shows and labels one group child per service and
     * attaches a not-opened dialog to unusable services. It checks the first child and splits the
     * free width evenly. The group must have at least as many children as the reply has services,
     * and the order-type listener handles only four ids.
     */
    private void setupServiceTypeButtons() {
        DisplayMetrics dm = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int apWidth = 24;
        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) leftArrowLayout
                .getLayoutParams();
        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) rightArrowLayout
                .getLayoutParams();
        layoutParams1.setMargins(apWidth, 0, 0, 0);
        layoutParams2.setMargins(0, 0, apWidth, 0);
        leftArrowLayout.setLayoutParams(layoutParams1);
        rightArrowLayout.setLayoutParams(layoutParams2);

        List<RadioButton> buttonList = new ArrayList<RadioButton>();
        for (int i = 0; i < serviceList.size(); i++) {
            // Only the first serviceList.size() children are made visible and relabelled; later
            // children keep the visibility the layout gave them.
            orderTypeGroup.getChildAt(i).setVisibility(View.VISIBLE);
            ((RadioButton) orderTypeGroup.getChildAt(i)).setText(serviceList.get(i).getServiceName());
            // Usable services get a null click listener, so a dialog listener left over from a
            // previous city's reply stops firing.
            if ("0".equals(serviceList.get(i).getCityCode())) {
                ((RadioButton) orderTypeGroup.getChildAt(i)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMessageDialog(MainActivity.this, "畅行出行", "此区域暂未开通，请切换功能");
                        sharedDialog.setCancelable(false);
                        sharedDialog.setPositiveButton("确定", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
                        sharedDialog.show();
                    }
                });
            } else {
                ((RadioButton) orderTypeGroup.getChildAt(i)).setOnClickListener(null);
            }
            // Runs after the cityCode check, so in reservation mode the dialog listener replaces
            // whatever was set above for services "3" and "4".
            if (orderMode == 1 && ("3".equals(serviceList.get(i).getServiceId())
                    || "4".equals(serviceList.get(i).getServiceId()))) {
                ((RadioButton) orderTypeGroup.getChildAt(i)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMessageDialog(MainActivity.this, "畅行出行", "此区域暂未开通，请切换功能");
                        sharedDialog.setCancelable(false);
                        sharedDialog.setPositiveButton("确定", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
                        sharedDialog.show();
                    }
                });
            }
            buttonList.add((RadioButton) orderTypeGroup.getChildAt(i));
        }
        if (serviceList != null && serviceList.size() > 0) {
            orderTypeGroup.clearCheck();
            ((RadioButton) orderTypeGroup.getChildAt(0)).setChecked(true);
        }

        // The first service is already checked above, so when it is not open here the dialog shows
        // at once, without a click.
        if (serviceList.size() > 0 && "0".equals(serviceList.get(0).getCityCode())) {
            showMessageDialog(MainActivity.this, "畅行出行", "此区域暂未开通，请切换功能");
            sharedDialog.setCancelable(false);
            sharedDialog.setPositiveButton("确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            sharedDialog.show();
        }

        for (RadioButton button : buttonList) {
            RadioGroup.LayoutParams param = (RadioGroup.LayoutParams) button.getLayoutParams();
            // Each button gets the screen width less both arrow layout widths and the two 24 px
            // margins, divided by maxServiceShown. For example, 1080 px with arrows of layout
            // width 60 and three services gives (1080 - 60 - 60 - 48) / 3 = 304 px.
            int width = dm.widthPixels - layoutParams1.width - layoutParams2.width - apWidth * 2;
            width = width / maxServiceShown;
            param.width = width;
            button.setLayoutParams(param);
        }
    }

    /**
     * Creates the geocode and route search clients and wires every view listener. It runs once
     * from onCreate, after initViews, and must finish before any reverse geocode or route request,
     * since those go through the objects created at its start.
     */
    private void setupListeners() {
        geocodeSearch = new GeocodeSearch(this);
        geocodeSearch.setOnGeocodeSearchListener(this);
        routeSearch = new RouteSearch(this);
        routeSearch.setRouteSearchListener(this);

        loginRemindLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openLogin();
            }
        });

        cityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false makes the next city choice recentre the map and reset the trip, instead of
                // feeding the drop-off search.
                addressPickMode = false;
                loadCityList();
            }
        });

        // Switches the current service. It maps the checked id to serviceList by position,
        // restarts or stops nearby-car loading, stops return polling, and resets the center
        // bubble. It then applies the per-service panels, car codes and route or price request.
        // clearCheck also runs it with checkedId -1, which leaves serviceType unchanged but still
        // runs the rest.
        orderTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Price details stay closed until loadPriceByCarType succeeds for the new service.
                priceLayout.setClickable(false);
                // Car markers are removed only while no drop-off is chosen; once a route is shown
                // they are kept.
                if (toPoint == null) {
                    clearCarMarkers();
                }
                switch (checkedId) {
                case R.id.ordertype_tx1:
                    serviceType = serviceList.get(0).getServiceId();
                    break;
                case R.id.ordertype_tx2:
                    serviceType = serviceList.get(1).getServiceId();
                    break;
                case R.id.ordertype_tx3:
                    serviceType = serviceList.get(2).getServiceId();
                    break;
                case R.id.ordertype_tx4:
                    serviceType = serviceList.get(3).getServiceId();
                    break;
                default:
                    break;
                }
                // cameraIdle false means the 500 ms countdown is running. It is cancelled and the
                // 5 s polling stopped before the timer restarts, so its finish loads cars once for
                // the new service. Service "2" is left out because its cars come from
                // startReturnCarPolling.
                if (!routeDisplayed && !"2".equals(serviceType)) {
                    if (!cameraIdle) {
                        cameraIdleTimer.cancel();
                        if (carPollExecutor != null && !carPollExecutor.isShutdown()) {
                            carPollExecutor.shutdownNow();
                        }
                    }
                    cameraIdleTimer.start();
                }
                // Service "2" stops both the countdown and the general car polling.
                if ("2".equals(serviceType)) {
                    cameraIdleTimer.cancel();
                    if (carPollExecutor != null && !carPollExecutor.isShutdown()) {
                        carPollExecutor.shutdownNow();
                    }
                }
                // Return-car polling stops on every switch. Only loadLinePrice for service "2"
                // starts it again.
                returnTimeLayout.setVisibility(View.GONE);
                if (returnPollExecutor != null && !returnPollExecutor.isShutdown()) {
                    returnPollExecutor.shutdownNow();
                }
                // The "从这里出发" (start here) bubble shows only when no drop-off is chosen and the
                // service is not "2"; in every other case the center marker's window is hidden.
                if ("2".equals(serviceType)) {
                    if (centerMarker != null) {
                        centerMarker.hideInfoWindow();
                    }
                } else if (toPoint != null) {
                    if (centerMarker != null) {
                        centerMarker.hideInfoWindow();
                    }
                } else {
                    if (centerMarker != null) {
                        if (!centerMarker.isInfoWindowShown()) {
                            centerMarker.showInfoWindow();
                        }
                    }
                    if (infoHaveNotText != null) {
                        infoHaveNotText.setText("从这里出发");
                        infoHaveNotText.setVisibility(View.VISIBLE);
                    }
                    if (infoHaveLayout != null) {
                        infoHaveLayout.setVisibility(View.GONE);
                    }
                }
                if ("1".equals(serviceType)) {
                    yueOrGongText.setText("约");
                    // carTypesPending starts true and becomes false after the first car-type reply.
                    // false here means the buttons are already filled, so the first one is
                    // selected directly instead of fetching again.
                    if (!carTypesPending) {
                        ((RadioButton) carTypeGroup.getChildAt(0)).setChecked(true);
                        carTypeValue = ((RadioButton) carTypeGroup.getChildAt(0)).getTag()
                                .toString();
                        carTypeCode = ((RadioButton) carTypeGroup.getChildAt(0)).getTag()
                                .toString();
                        // calculateRoute only hides the order panel unless both points are set, so
                        // this is harmless before a trip exists.
                        calculateRoute();
                    } else {
                        loadCarTypes();
                    }
                    carTypeGroup.setVisibility(View.VISIBLE);
                    returnSeatView.setVisibility(View.GONE);
                    preOrderLayout.setVisibility(View.VISIBLE);
                } else if ("3".equals(serviceType)) {
                    yueOrGongText.setText("约");
                    if (orderMode == 1) {
                        preOrderLayout.setVisibility(View.GONE);
                        carTypeCode = "";
                    } else {
                        carTypeValue = "110";
                        carTypeCode = "110";
                        carTypeGroup.setVisibility(View.GONE);
                        returnSeatView.setVisibility(View.GONE);
                        preOrderLayout.setVisibility(View.VISIBLE);
                    }
                    calculateRoute();
                } else if ("2".equals(serviceType)) {
                    yueOrGongText.setText("共");
                    carTypeValue = "";
                    carTypeCode = "100";
                    carTypeGroup.setVisibility(View.GONE);
                    returnSeatView.reset();
                    returnSeatView.setVisibility(View.VISIBLE);
                    preOrderLayout.setVisibility(View.VISIBLE);
                } else if ("4".equals(serviceType)) {
                    yueOrGongText.setText("约");
                    if (orderMode == 1) {
                        preOrderLayout.setVisibility(View.GONE);
                        carTypeCode = "";
                    } else {
                        carTypeValue = "";
                        carTypeCode = "DJ";
                        carTypeGroup.setVisibility(View.GONE);
                        returnSeatView.setVisibility(View.GONE);
                        preOrderLayout.setVisibility(View.VISIBLE);
                    }
                    calculateRoute();
                }
            }
        });

        // Marks the pickup as the field to fill. Nothing opens until a city is known, which needs
        // a reverse geocode or a city list choice.
        fromLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pickPointType = 1;
                if (!TextUtils.isEmpty(city)) {
                    showAddressChooser();
                }
            }
        });

        // Same as the pickup field, but for the drop-off, which is only ever set from this
        // chooser.
        toLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pickPointType = 2;
                if (!TextUtils.isEmpty(city)) {
                    showAddressChooser();
                }
            }
        });
        // Stores the seat choice. With a drop-off the line price is fetched again; without one the
        // order panel is hidden, since nothing can be priced.
        returnSeatView.setChooseSeatListener(new ReturnChooseSeatView.ChooseSeatListener() {

            @Override
            public void onSeatChosen(String chosenSeats, int chosenSiteNum, String chosenIsAll) {
                seats = chosenSeats;
                chooseSiteNum = chosenSiteNum;
                isAll = chosenIsAll;
                if (toPoint != null) {
                    loadLinePrice();
                } else {
                    placeOrderLayout.setVisibility(View.GONE);
                }
            }
        });
        // loadCarTypes and the order-type listener check the first car button, which fires this
        // listener and sets both car type fields.
        carTypeGroup.setOnCheckedChangeListener(carTypeChangeListener);

        // Checks login, then that both address labels are filled, then dispatches by service. The
        // button is disabled before each submit call to block repeat taps. onResume re-enables it,
        // and so does each submit method when its request fails.
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!appContext.isLogin()) {
                    showMessageDialog(MainActivity.this, "畅行出行", "请先登录");
                    sharedDialog.setPositiveButton("登录", new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            openLogin();
                        }
                    });
                    sharedDialog.show();
                    return;
                }
                autoLogin();
                // Validation reads only the address labels; the submit methods then read fromPoint
                // and toPoint directly.
                if (TextUtils.isEmpty(fromText.getText().toString())) {
                    ToastUtils.showToast(MainActivity.this, "请选择上车地点");
                    return;
                }
                if (TextUtils.isEmpty(toText.getText().toString())) {
                    ToastUtils.showToast(MainActivity.this, "请选择下车地点");
                    return;
                }
                switch (serviceType == null ? "" : serviceType) {
                case "1":
                    // pickupDistance is the server's "length" value from loadPickupPrice. Above
                    // 10000, the user must first confirm the nearest car and its arrival time;
                    // "重新选择" (choose again) only closes the dialog.
                    if (pickupDistance > 10000) {
                        showMessageDialog(MainActivity.this, "畅行出行",
                                "最近车辆：" + nearestCarText + "\n到达时间：" + carArrivalText + "\n您要选择这个车型么？");
                        sharedDialog.setCancelable(false);
                        sharedDialog.setPositiveButton("确定", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                submitButton.setEnabled(false);
                                submitOrder();
                            }
                        });
                        sharedDialog.setNegativeButton("重新选择", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
                        sharedDialog.show();
                    } else {
                        submitButton.setEnabled(false);
                        submitOrder();
                    }

                    break;
                case "3":
                    if (pickupDistance > 10000) {
                        showMessageDialog(MainActivity.this, "畅行出行",
                                "最近车辆：" + nearestCarText + "\n到达时间：" + carArrivalText + "\n您要选择这个车型么？");
                        sharedDialog.setCancelable(false);
                        sharedDialog.setPositiveButton("确定", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                submitButton.setEnabled(false);
                                submitHailOrder();
                            }
                        });
                        sharedDialog.setNegativeButton("重新选择", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
                        sharedDialog.show();
                    } else {
                        submitButton.setEnabled(false);
                        submitHailOrder();
                    }
                    break;
                // Service "4" submits only after a route price has set returnDistance; without
                // one, a dialog asks for both points.
                case "4":
                    if (returnDistance > 0) {
                        submitButton.setEnabled(false);
                        submitPriceOrder();
                    } else {
                        showMessageDialog(MainActivity.this, "畅行出行", "请选择上下车地点");
                        sharedDialog.setPositiveButton("确定", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
                        sharedDialog.show();
                    }
                    break;
                // Seat orders are sent without a distance check; submitSeatOrder itself checks the
                // reservation time.
                case "2":
                    submitButton.setEnabled(false);
                    submitSeatOrder();
                    break;
                default:
                    break;
                }
            }
        });

        // The dialog writes the picked time into timeText, and ReserveTimeListener copies it into
        // reservationTime.
        timeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimeSelectDialog2 dialog = new TimeSelectDialog2(MainActivity.this);
                dialog.show();
                dialog.bindConfirm(timeText, new ReserveTimeListener(), 1);
            }
        });

        // Request code 8 comes back to onActivityResult with the chosen number.
        riderLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SelectContactsActivity.class);
                startActivityForResult(intent, 8);
            }
        });
        // Each arrow scrolls one step and then assumes the strip reached that end. The scroll-stop
        // listener corrects the arrows for partial scrolls.
        leftArrowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderTypeScroll.arrowScroll(HorizontalScrollView.FOCUS_LEFT);
                leftArrowLayout.setVisibility(View.INVISIBLE);
                rightArrowLayout.setVisibility(View.VISIBLE);
            }
        });
        rightArrowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderTypeScroll.arrowScroll(HorizontalScrollView.FOCUS_RIGHT);
                rightArrowLayout.setVisibility(View.INVISIBLE);
                leftArrowLayout.setVisibility(View.VISIBLE);
            }
        });
        // Returns false so the scroll view still handles the gesture. On ACTION_UP the custom view
        // starts watching for the scroll to stop, which drives the scrolling and reach-end
        // callbacks below.
        orderTypeScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    orderTypeScroll.startScrollCheck();
                }
                return false;
            }
        });
        orderTypeScroll.setOnScrollStopListner(new MyHorizontalScrollView.ScrollStopListener() {
            @Override
            public void onScrollStop() {

            }

            @Override
            public void onScrolling() {
                leftArrowLayout.setVisibility(View.VISIBLE);
                rightArrowLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReachRight() {
                rightArrowLayout.setVisibility(View.INVISIBLE);
                leftArrowLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReachLeft() {
                leftArrowLayout.setVisibility(View.INVISIBLE);
                rightArrowLayout.setVisibility(View.VISIBLE);
            }
        });

        // setOnClickListener above made the time row clickable, so immediate mode turns
        // clickability off afterwards. Reversing the two steps would leave the time picker
        // reachable in immediate mode.
        if (orderMode == 0) {
            timeText.setText("现在");
            timeLayout.setClickable(false);
        } else if (orderMode == 1) {
            timeText.setText("请选择时间");
            timeLayout.setClickable(true);
        }

        // Outside drop-off picking, or while the pickup is being picked, a chosen city resets the
        // trip. It forward geocodes the city name, clears the drop-off and every map overlay, and
        // adds a new center marker, because clear removed the old one. While the drop-off is being
        // picked, it only opens the address list for that city and searches with the city name as
        // keyword.
        cityListView.setChooseCityListener(new CityListView.CitySelectListener() {
            @Override
            public void onCitySelected(String ct) {
                if (!addressPickMode) {
                    city = ct;
                    GeocodeQuery query = new GeocodeQuery(ct, "");
                    geocodeSearch.getFromLocationNameAsyn(query);
                    toPoint = null;
                    toText.setText("");
                    showMainPanel();
                    placeOrderLayout.setVisibility(View.GONE);
                    aMap.clear();
                    addCenterMarker();
                } else {
                    if (pickPointType == 1) {
                        city = ct;
                        GeocodeQuery query = new GeocodeQuery(ct, "");
                        geocodeSearch.getFromLocationNameAsyn(query);
                        toPoint = null;
                        toText.setText("");
                        showMainPanel();
                        placeOrderLayout.setVisibility(View.GONE);
                        aMap.clear();
                        addCenterMarker();
                    } else if (pickPointType == 2) {
                        cityListView.setVisibility(View.GONE);
                        addressListView.updateData(null, ct);
                        addressListView.setVisibility(View.VISIBLE);
                        searchPoi(ct, ct);
                    }
                }
            }

            // Returns to the address list if the city list was opened from it; otherwise returns
            // to the main panels.
            @Override
            public void onCancel() {
                if (addressPickMode) {
                    addressListView.setVisibility(View.VISIBLE);
                    cityListView.setVisibility(View.GONE);
                } else {
                    showMainPanel();
                }
            }
        });

        // Callbacks from the address list: keyword search, POI choice, switching to the city list,
        // and cancel.
        addressListView.setChooseAddressListener(new AddressListView.AddressSelectListener() {
            @Override
            public void onSearchChanged(CharSequence keyword, String city) {
                searchPoi(keyword, city);
            }

            @Override
            public void onItemSelected(PoiItem poi) {
                // A chosen pickup replaces fromPoint and adCode. With a drop-off set, it shows the
                // route and prices it. Otherwise the camera zooms to the pickup, and that move
                // reaches onCameraChangeFinish, which reverse geocodes the new center into
                // fromPoint and the pickup label.
                if (pickPointType == 1) {
                    fromPoint = poi.getLatLonPoint();
                    adCode = poi.getAdCode();
                    fromText.setText(poi.getTitle());
                    showSearchPanel();

                    if (toPoint != null) {
                        showRoutePreview();
                        calculateRoute();
                        placeOrderLayout.setVisibility(View.VISIBLE);
                    } else {
                        aMap.animateCamera(CameraUpdateFactory
                                .newLatLngZoom(CoordinateUtils.toLatLng(fromPoint), 18));
                        placeOrderLayout.setVisibility(View.GONE);
                    }
                }
                // A drop-off leads to a route only when a pickup exists. showRoutePreview detaches
                // the camera listener first, so fitting both markers into view does not reverse
                // geocode a new pickup.
                if (pickPointType == 2) {
                    toPoint = poi.getLatLonPoint();
                    toText.setText(poi.getTitle());
                    showSearchPanel();
                    if (fromPoint != null) {
                        showRoutePreview();
                        calculateRoute();
                        placeOrderLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onCityClick() {
                // Marks that the city list now serves the address chooser, so onCitySelected
                // routes by pickPointType.
                addressPickMode = true;
                loadCityList();
                addressListView.setVisibility(View.GONE);
                cityListView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancel() {
                chooseLocationLayout.setVisibility(View.VISIBLE);
                headerView.setVisibility(View.VISIBLE);
                orderTypeLayout.setVisibility(View.VISIBLE);
                addressListView.setVisibility(View.GONE);
                chooseLocationLayout.setVisibility(View.VISIBLE);
                headerView.setVisibility(View.VISIBLE);
                // The order panel comes back only when both points exist.
                if (fromPoint != null && toPoint != null) {
                    placeOrderLayout.setVisibility(View.VISIBLE);
                } else {
                    placeOrderLayout.setVisibility(View.GONE);
                }
            }
        });

        // Recentres on the stored LOGIN_LAT and LOGIN_LNG at zoom 14. Both values must hold
        // decimal text, as Double.parseDouble requires.
        backLocationIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImHelper imHelper = new ImHelper(getApplicationContext());
                String lat = imHelper.getString("LOGIN_LAT");
                String lng = imHelper.getString("LOGIN_LNG");
                aMap.animateCamera(CameraUpdateFactory
                        .newLatLngZoom(new LatLng(Double.parseDouble(lat), Double.parseDouble(lng)), 14));
            }
        });
    }

    /**
     * Code 9 is the login screen and 8 the contact picker. A chosen contact's number becomes both
     * the rider label and its tag. The submit methods then send that text as linkName and
     * linkNumber, unless it is still the "换乘车人" label, in which case they send the account's own
     * name and phone.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 9 && resultCode == Activity.RESULT_OK) {
            if (appContext.isLogin()) {
                loginRemindLayout.setVisibility(View.GONE);
            }
        } else if (requestCode == 8 && resultCode == Activity.RESULT_OK) {
            if (appContext.isLogin()) {
                riderText.setText(data.getStringExtra("userNumber"));
                riderText.setTag(data.getStringExtra("userNumber"));
            } else {
                ToastUtils.showToast(MainActivity.this, "登录失败,请重新登录");
            }
        }
    }

    /**
     * Opened from the banner and from the submit dialog; the result returns as request code 9.
     */
    public void openLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, 9);
    }

    /************** 生命周期相关函数 **************/
    @Override
    protected void onResume() {
        // A login result may have hidden the banner, so the panel margin is recomputed. The submit
        // button is re-enabled in case a submission left it disabled.
        super.onResume();
        mapView.onResume();
        adjustLocationPanelMargin();
        submitButton.setEnabled(true);
    }

    /**
     * Stops location updates together with the map; they start again only when the map calls
     * activate.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        deactivate();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Both executors are shut down so their scheduled tasks stop posting to this activity's
     * handlers.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        if (null != mlocationClient) {
            mlocationClient.onDestroy();
        }
        if (carPollExecutor != null && !carPollExecutor.isShutdown()) {
            carPollExecutor.shutdownNow();
        }
        if (returnPollExecutor != null && !returnPollExecutor.isShutdown()) {
            returnPollExecutor.shutdownNow();
        }
    }

    /**
     * Stops both polling executors and copies the stored CITYCODE back into the app context,
     * replacing the code that onRegeocodeSearched wrote there from the map center.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (carPollExecutor != null && !carPollExecutor.isShutdown()) {
            carPollExecutor.shutdownNow();
        }
        if (returnPollExecutor != null && !returnPollExecutor.isShutdown()) {
            returnPollExecutor.shutdownNow();
        }
        String cityCode = new ImHelper(getApplicationContext()).getString("CITYCODE");
        appContext.setCityCode(cityCode);
    }

    /************** 路径搜索相关函数 **************/
    @Override
    public void onBusRouteSearched(BusRouteResult result, int errorCode) {

    }

    /**
     * Handles every drive route result. With routeForPickup true, it is the trip route and feeds
     * the price for the current service. Otherwise the route runs from the nearest car to the
     * pickup: the flag is set back to true, and the wait shows in the return row (routeForReturn,
     * service "2") or in the center bubble. Error codes 1804 and 1002 get network and key toasts.
     */
    @Override
    public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {
        if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getPaths() != null && result.getPaths().size() > 0) {
                if (routeForPickup) {
                    priceLayout.setClickable(false);
                    switch (serviceType == null ? "" : serviceType) {
                    case "1":
                        driveRouteResult = result;
                        DrivePath drivePath = driveRouteResult.getPaths().get(0);
                        // Service "1" asks the server for a price from the route's distance and
                        // duration; loadPickupPrice then closes the loading dialog.
                        loadPickupPrice(drivePath.getDistance(), drivePath.getDuration());
                        break;
                    case "3":
                        driveRouteResult = result;
                        if (loadingDialog != null) {
                            dismissLoading();
                        }
                        // Service "3" shows the distance in kilometres, rounded half up to two
                        // places, instead of a price: 12347 m gives 12.35. pickupDistance is
                        // zeroed so the submit check does not ask to confirm a far car.
                        DrivePath drivePath1 = driveRouteResult.getPaths().get(0);
                        BigDecimal priceBD = new BigDecimal(
                                Double.valueOf(drivePath1.getDistance()).doubleValue() / 1000.0);
                        priceBD = priceBD.setScale(2, BigDecimal.ROUND_HALF_UP);
                        priceText.setText(priceBD.toString());
                        yuanOrGongliText.setText(getResources().getString(R.string.gongli));
                        submitButton.setEnabled(true);
                        if (fromPoint != null && toPoint != null) {
                            placeOrderLayout.setVisibility(View.VISIBLE);
                        }
                        pickupDistance = 0;
                        break;
                    case "4":
                        driveRouteResult = result;
                        DrivePath drivePath2 = driveRouteResult.getPaths().get(0);
                        // Service "4" passes the route to loadReturnPrice, which also stores its
                        // distance in returnDistance.
                        loadReturnPrice(drivePath2.getDistance(), drivePath2.getDuration());
                        break;
                    case "2":
                    default:
                        break;
                    }
                } else {
                    if (loadingDialog != null) {
                        dismissLoading();
                    }
                    // Resets the flag so the next result defaults to being read as a trip route.
                    routeForPickup = true;
                    driveRouteResult = result;
                    DrivePath drivePath = driveRouteResult.getPaths().get(0);
                    if (routeForReturn) {
                        if ("2".equals(serviceType)) {
                            routeForReturn = false;
                            // Shows whole minutes by integer division, with a floor of 1: 150 s
                            // shows 2, and 45 s shows 1. The value fills the near_return_car_time
                            // string.
                            String timetip = String.format(
                                    getResources().getString(R.string.near_return_car_time),
                                    drivePath.getDuration() > 60 ? (drivePath.getDuration() / 60)
                                            + "" : 1 + "");
                            returnTimeText.setText(timetip);
                            returnTimeLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // The info fields stay null until the adapter first builds a window, so
                        // each is checked. The bubble switches from the start-here text to the
                        // car's minutes and its distance in metres.
                        if (infoTimeText != null) {
                            infoTimeText.setText(drivePath.getDuration() > 60
                                    ? (drivePath.getDuration() / 60) + "" : 1 + "");
                        }
                        if (infoDistanceText != null) {
                            infoDistanceText.setText("距离您" + drivePath.getDistance() + "米 ");
                        }
                        if (infoHaveNotText != null) {
                            infoHaveNotText.setVisibility(View.GONE);
                        }
                        if (infoHaveLayout != null) {
                            infoHaveLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else {
                ToastUtils.showToast(MainActivity.this, "对不起，没有搜索到相关数据！");
            }
        } else if (errorCode == 1804) {
            ToastUtils.showToast(MainActivity.this, "搜索失败,请检查网络连接！");
        } else if (errorCode == 1002) {
            ToastUtils.showToast(MainActivity.this, "key验证无效！");
        } else {
            ToastUtils.showToast(MainActivity.this, "未知错误，请稍后重试!错误码为" + errorCode);
        }
    }

    @Override
    public void onRideRouteSearched(RideRouteResult result, int errorCode) {

    }

    @Override
    public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {

    }

    /************** POI查询相关函数 **************/
    @Override
    public void onPoiItemSearched(PoiItem result, int errorCode) {

    }

    /**
     * POI查询
     */
    @Override
    public void onPoiSearched(PoiResult result, int errorCode) {
        // Puts a successful search into the address list. A visible list is updated; a gone list
        // is filled and shown; an invisible list is left alone. Empty results and error codes 1804
        // and 1002 only toast, and other codes are ignored.
        if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getQuery() != null && result.getPois() != null
                    && result.getPois().size() > 0) {
                ArrayList<PoiItem> poiList = result.getPois();

                if (addressListView.getVisibility() == View.VISIBLE) {
                    addressListView.updateData(poiList, result.getQuery().getCity());
                } else if (View.GONE == addressListView.getVisibility()) {
                    addressListView.setData(poiList, result.getQuery().getCity());
                    addressListView.setVisibility(View.VISIBLE);
                }
            } else {
                ToastUtils.showToastResId(this, R.string.no_result);
            }
        } else if (errorCode == 1804) {
            ToastUtils.showToastResId(this, R.string.error_network);
        } else if (errorCode == 1002) {
            ToastUtils.showToastResId(this, R.string.error_key);
        }
    }

    /************** 逆地址编码相关函数 **************/
    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
        // Answers the forward geocode of a chosen city. The first match becomes the camera center
        // at zoom 14 and the new pickup with its area code. The camera listener and location
        // source are registered again, because showRoutePreview may have removed the first and
        // deactivated location.
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            if (geocodeResult != null && geocodeResult.getGeocodeAddressList() != null
                    && geocodeResult.getGeocodeAddressList().size() > 0) {
                GeocodeAddress address = geocodeResult.getGeocodeAddressList().get(0);
                aMap.animateCamera(CameraUpdateFactory
                        .newLatLngZoom(CoordinateUtils.toLatLng(address.getLatLonPoint()), 14));
                fromPoint = address.getLatLonPoint();
                adCode = address.getAdcode();
                aMap.setOnCameraChangeListener(this);
                aMap.setLocationSource(this);
            } else {
                ToastUtils.showToastResId(this, R.string.no_result);
            }
        } else {
            ToastUtils.showToast(this, "定位失败");
        }
    }

    /**
     * Turns the map center into the pickup label. It saves city code and province in the app
     * context. When the city name differs from the current one, it clears car markers (if no
     * drop-off) and reloads services, provided a first load has succeeded. Up to ten POIs are
     * cached for the address chooser.
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null
                    && regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {
                RegeocodeAddress addr = regeocodeResult.getRegeocodeAddress();
                System.out.println("逆地理--------------" + addr.getCityCode());
                appContext.setCityCode(addr.getCityCode());
                appContext.setProvinceName(addr.getProvince());
                cityCode = addr.getCityCode();

                // Compared with the previous city before it is overwritten below. On the very
                // first result city is null, so that result counts as a change.
                if (!addr.getCity().equals(city)) {
                    if (toPoint == null) {
                        clearCarMarkers();
                    }
                    if (!serviceLoadPending) {
                        loadServiceTypes();
                    }
                }
                city = addr.getCity();
                headerView.showCity(city);
                adCode = addr.getAdCode();
                // The formatted address loses the first occurrence of the province, city, district
                // and township names, leaving the street part.
                address = addr.getFormatAddress();
                address = address.replaceFirst(addr.getProvince(), "");
                address = address.replaceFirst(addr.getCity(), "");
                address = address.replaceFirst(addr.getDistrict(), "");
                address = address.replaceFirst(addr.getTownship(), "");
                boolean conlocalPoi = true;
                String addLocalPoi = "";
                // Titles of POIs not of the "交通地名" (transport place name) type that appear in the
                // shortened address are prepended, so later matches come first: matches P1 then P2
                // give P2P1. With no match, the first non-transport POI title is used; if there is
                // none, the shortened address stays.
                for (int i = 0; i < addr.getPois().size(); i++) {
                    if (!addr.getPois().get(i).getTypeDes().contains("交通地名")) {
                        String temp = addr.getPois().get(i).getTitle();
                        if (address.contains(temp)) {
                            addLocalPoi = temp + addLocalPoi;
                            conlocalPoi = false;
                        }
                    }
                }
                if (conlocalPoi) {
                    for (int i = 0; i < addr.getPois().size(); i++) {
                        if (!addr.getPois().get(i).getTypeDes().contains("交通地名")) {
                            address = addr.getPois().get(i).getTitle();
                            break;
                        }
                    }
                } else if (addLocalPoi.length() > 0) {
                    address = addLocalPoi;
                }
                fromText.setText(address);
                // At most ten POIs are cached per city, replacing that city's previous list.
                // subList returns a view of the result's own POI list.
                List<PoiItem> poiList = addr.getPois().size() >= 10
                        ? addr.getPois().subList(0, 10)
                        : addr.getPois().subList(0, addr.getPois().size());
                poiCache.put(city, poiList);
            } else {
                ToastUtils.showToastResId(this, R.string.no_result);
            }
        } else if (rCode == 1804) {
            ToastUtils.showToastResId(this, R.string.error_network);
        } else if (rCode == 1002) {
            ToastUtils.showToastResId(this, R.string.error_key);
        }

    }

    /************** 地图移动事件监听相关函数 **************/
    @Override
    public void onCameraChange(CameraPosition arg0) {
    }

    /**
     * The first call only records the target, so the initial camera move does not reverse geocode.
     * Later calls take the new center as the pickup, reverse geocode it and restart the 500 ms
     * idle timer, which loads nearby cars once the map has stayed still that long. The center
     * bubble is then shown only without a drop-off and outside service "2".
     */
    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        System.out.println("onCameraChangeFinish  0--" + cameraPosition.target.longitude + ";"
                + cameraPosition.target.latitude);
        if (cameraTarget != null) {
            fromPoint = CoordinateUtils.toLatLonPoint(cameraPosition.target);
            System.out.println("onCameraChangeFinish  1");
            reverseGeocode(CoordinateUtils.toLatLonPoint(cameraPosition.target));
            // A running countdown means the map moved again within 500 ms. Cancelling it and
            // stopping polling keeps cars from loading for an intermediate center.
            if (!cameraIdle) {
                cameraIdleTimer.cancel();
                if (carPollExecutor != null && !carPollExecutor.isShutdown()) {
                    carPollExecutor.shutdownNow();
                }
            }
            if (!routeDisplayed && !"2".equals(serviceType)) {
                cameraIdleTimer.start();
            }
        }
        cameraTarget = cameraPosition.target;
        // centerLatLng is the point nearby cars are queried around, so it follows the camera on
        // each finished move.
        centerLatLng = cameraTarget;
        if (toPoint == null) {
            if (!"2".equals(serviceType)) {
                if (infoHaveNotText != null) {
                    infoHaveNotText.setText("从这里出发");
                    infoHaveNotText.setVisibility(View.VISIBLE);
                }
                if (infoHaveLayout != null) {
                    infoHaveLayout.setVisibility(View.GONE);
                }
                if (centerMarker != null) {
                    if (!centerMarker.isInfoWindowShown()) {
                        centerMarker.showInfoWindow();
                    }
                }
            } else {
                if (centerMarker != null) {
                    centerMarker.hideInfoWindow();
                }
            }
        } else {
            if (centerMarker != null) {
                centerMarker.hideInfoWindow();
            }
        }
    }

    /**
     * Asks for the address within 200 m of the point, in AMap coordinates; the answer arrives in
     * onRegeocodeSearched.
     */
    public void reverseGeocode(LatLonPoint point) {
        RegeocodeQuery query = new RegeocodeQuery(point, 200, GeocodeSearch.AMAP);
        geocodeSearch.getFromLocationAsyn(query);
    }

    // 系统定位成功回调的函数
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Forwards each good fix to the map's listener to draw the location dot. It seeds
        // centerLatLng from the first fix if the camera has not set it, and moves the camera there
        // once, at zoom 14 over 500 ms. The center marker is added on the first call even when the
        // fix reports an error.
        System.out.println("onLocationChanged-------------0" + amapLocation.getLatitude() + ";"
                + amapLocation.getLongitude());
        if (mListener != null && amapLocation != null) {
            if (amapLocation != null && amapLocation.getErrorCode() == 0) {
                if (centerLatLng == null) {
                    centerLatLng = new LatLng(amapLocation.getLatitude(),
                            amapLocation.getLongitude());
                }
                System.out.println("onLocationChanged-------------1");
                mListener.onLocationChanged(amapLocation);// 显示系统小蓝点
                if (!locatedOnce) {
                    System.out.println("onLocationChanged-------------animateCamera"
                            + amapLocation.getCityCode());
                    aMap.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                    new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude()),
                                    14),
                            500, null);
                }
                locatedOnce = true;
            }
        }
        if (centerMarker == null) {
            System.out.println("onLocationChanged-------------2");
            addCenterMarker();
        }
    }

    /**
     * The map calls this when its location layer is enabled. The listener is kept, and a client is
     * started unless one is already running.
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        mListener = listener;
        startLocationClient();
    }

    /**
     * Clears the listener and stops, destroys and forgets the client. showRoutePreview and onPause
     * call it, and a later activate builds a new client.
     */
    @Override
    public void deactivate() {
        mListener = null;
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }

    /**
     * High-accuracy mode; each result is delivered to onLocationChanged on this activity.
     */
    private void startLocationClient() {
        if (mlocationClient == null) {
            mlocationClient = new AMapLocationClient(this);
            mLocationOption = new AMapLocationClientOption();
            mlocationClient.setLocationListener(this);
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);// 设置为高精度定位模式
            mlocationClient.setLocationOption(mLocationOption);// 设置定位参数
            mlocationClient.startLocation();
        }
    }

    /**
     * Configures the map once: a custom location style, this activity as location source and
     * camera listener, no location button, zoom controls or rotate gestures, and a start zoom of
     * 14. Enabling the location layer here is what first calls activate.
     */
    private void setupMap() {
        myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationType(5);
        aMap.setMyLocationStyle(myLocationStyle);
        aMap.setLocationSource(this);
        aMap.getUiSettings().setMyLocationButtonEnabled(false);
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.setMyLocationEnabled(true);
        aMap.getUiSettings().setRotateGesturesEnabled(false);
        aMap.setOnCameraChangeListener(this);
        aMap.animateCamera(CameraUpdateFactory.zoomTo(14));

    }

    MyLocationStyle myLocationStyle = null;
    /**
     * Builds a new window view each time the map asks and rebinds the four info fields to it, so
     * they point at the last window built and stay null until the first one.
     */
    AMap.InfoWindowAdapter infoWindowAdapter = new AMap.InfoWindowAdapter() {
        @Override
        public View getInfoWindow(Marker marker) {
            View view = getLayoutInflater().inflate(R.layout.map_main_info_window, null);
            infoTimeText = (TextView) view.findViewById(R.id.info_window_time);
            infoDistanceText = (TextView) view.findViewById(R.id.info_window_distance);
            infoHaveNotText = (TextView) view.findViewById(R.id.info_window_have_not);
            infoHaveLayout = (LinearLayout) view.findViewById(R.id.info_window_have);

            return view;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }

    };

    /**
     * Start-icon marker pinned by pixel to the map view's center, so it stays in the middle while
     * the map moves under it. aMap.clear removes it, and the city-change handler adds a new one
     * after clearing.
     */
    private Marker centerMarker;
    /**
     * Car numbers recorded during the last nearby-car reply. removeStaleCars uses the list to find
     * cars that vanished from the next reply.
     */
    private List<String> activeCarNumbers = new ArrayList<String>();
    /**
     * Five-second nearby-car poller. startCarPolling rebuilds it whenever a reply finds it null or
     * shut down.
     */
    private ScheduledExecutorService carPollExecutor;
    /**
     * true while the city list was opened from the address chooser, false when it was opened from
     * the header.
     */
    boolean addressPickMode = false;
    private ArrayList<HashMap<String, String>> nearbyCarInfos = new ArrayList<HashMap<String, String>>();
    private ArrayList<HashMap<String, String>> nearbyCarInfosBackup = new ArrayList<HashMap<String, String>>();
    /**
     * Per car number, the positions seen so far and the animated marker. Created lazily on the
     * first nearby-car query and kept across rounds and across clearCarMarkers.
     */
    private Map<String, CarTrack> carTrackMap;

    /**
     * Null until the first finished camera move; until then the idle timer's finish and the camera
     * callback load no cars.
     */
    private LatLng cameraTarget;
    /**
     * Center for nearby-car queries: seeded by the first fix, then updated on each finished camera
     * move.
     */
    private LatLng centerLatLng;

    // 是否允许刷新地图附近的车辆
    private boolean cameraIdle = true;
    /**
     * How long, in ms, the map must stay still before nearby cars load.
     */
    private long cameraIdleDelayMs = 500;
    // 拖动地图时停止刷新附近车辆
    private CountDownTimer cameraIdleTimer = new CountDownTimer(cameraIdleDelayMs, 1) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Ticks every millisecond while counting down, keeping cameraIdle false so callers
            // know a countdown is running and must be cancelled before it restarts.
            cameraIdle = false;
        }

        // After 500 ms without another move, polling stops and a fresh query runs for the new
        // center; its successful reply restarts the 5 s polling.
        @Override
        public void onFinish() {
            if (cameraTarget != null) {
                if (carPollExecutor != null && !carPollExecutor.isShutdown()) {
                    carPollExecutor.shutdownNow();
                }
                if (!routeDisplayed && !"2".equals(serviceType)) {
                    loadNearbyCars();
                }
                cameraIdle = true;
            }
        }
    };

    /**
     * Chains two camera steps: an instant jump to centerLatLng at zoom 14, then zoomCallback
     * animates to zoom 16 over 500 ms.
     */
    private AMap.CancelableCallback moveToCallback = new AMap.CancelableCallback() {

        @Override
        public void onFinish() {
            System.out.println(centerLatLng.latitude + "//" + centerLatLng.longitude);
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(centerLatLng, 14), 0,
                    zoomCallback);
        }

        @Override
        public void onCancel() {
        }
    };

    private AMap.CancelableCallback zoomCallback = new AMap.CancelableCallback() {

        @Override
        public void onFinish() {
            aMap.animateCamera(CameraUpdateFactory.zoomTo(16), 500, null);
        }

        @Override
        public void onCancel() {
        }
    };

    /**
     * Main-thread end of the polling task. Each message 1 runs a nearby-car query, so the HTTP
     * call and the marker updates start on the UI thread rather than on the executor's thread.
     */
    private Handler carPollHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
            case 1:
                if (centerLatLng != null) {
                    loadNearbyCars();
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Adds a draggable start-icon marker pinned at half the map view's width and height. The info
     * window adapter is installed before showInfoWindow, because the window is built through it.
     */
    private void addCenterMarker() {
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(BitmapFactory
                .decodeResource(getResources(), R.drawable.start));
        centerMarker = aMap.addMarker(new MarkerOptions().icon(bitmapDescriptor).draggable(true));
        centerMarker.setPositionByPixels(mapView.getWidth() / 2, mapView.getHeight() / 2);
        aMap.setInfoWindowAdapter(infoWindowAdapter);
        centerMarker.showInfoWindow();
    }

    /**
     * Switches to the confirm view for a chosen trip. It detaches the camera listener and stops
     * nearby-car polling (and return polling, except for service "2"). It marks routeDisplayed,
     * clears the map and fits both markers with 300 padding, then stops location updates. Any
     * exception is printed, and the remaining steps are skipped.
     */
    private void showRoutePreview() {
        try {
            aMap.setOnCameraChangeListener(null);
            if (carPollExecutor != null && !carPollExecutor.isShutdown()) {
                carPollExecutor.shutdownNow();
            }
            if (!"2".equals(serviceType)) {
                if (returnPollExecutor != null && !returnPollExecutor.isShutdown()) {
                    returnPollExecutor.shutdownNow();
                }
            }
            routeDisplayed = true;
            aMap.clear();
            BitmapDescriptor bd1 = BitmapDescriptorFactory.fromBitmap(
                    BitmapFactory.decodeResource(appContext.getResources(), R.drawable.start));
            BitmapDescriptor bd2 = BitmapDescriptorFactory.fromBitmap(
                    BitmapFactory.decodeResource(appContext.getResources(), R.drawable.end));
            MarkerOptions markerOption = new MarkerOptions()
                    .position(new LatLng(fromPoint.getLatitude(), fromPoint.getLongitude()))
                    .visible(true).icon(bd1);
            MarkerOptions markerOption1 = new MarkerOptions()
                    .position(new LatLng(toPoint.getLatitude(), toPoint.getLongitude())).visible(true)
                    .icon(bd2);
            aMap.addMarker(markerOption1);
            aMap.addMarker(markerOption);
            LatLngBounds.Builder b = new LatLngBounds.Builder();
            b.include(markerOption.getPosition());
            b.include(markerOption1.getPosition());
            aMap.animateCamera(
                    CameraUpdateFactory.newLatLngBounds(b.build(), 0, 0, 300));
            headerView.showTitle("确认呼叫");
            deactivate();
            backLocationIv.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the address list for the current city from the cache, or searches with the city name
     * as keyword when nothing is cached, and hides every other panel.
     */
    private void showAddressChooser() {
        if (poiCache.get(city) != null && poiCache.get(city).size() != 0) {
            addressListView.setData(poiCache.get(city), city);
            addressListView.setVisibility(View.VISIBLE);
        } else {
            searchPoi(city, city);
        }
        chooseLocationLayout.setVisibility(View.GONE);
        orderTypeLayout.setVisibility(View.GONE);
        headerView.setVisibility(View.GONE);
        loginRemindLayout.setVisibility(View.GONE);
        placeOrderLayout.setVisibility(View.GONE);
    }

    private void showSearchPanel() {
        orderTypeLayout.setVisibility(View.VISIBLE);
        addressListView.setVisibility(View.GONE);
        chooseLocationLayout.setVisibility(View.VISIBLE);
        headerView.setVisibility(View.VISIBLE);
        adjustLocationPanelMargin();
    }

    private void showCityList() {
        cityListView.setVisibility(View.VISIBLE);
        returnSeatView.setVisibility(View.GONE);
        orderTypeLayout.setVisibility(View.GONE);
        headerView.setVisibility(View.GONE);
        loginRemindLayout.setVisibility(View.GONE);
    }

    private void showMainPanel() {
        cityListView.setVisibility(View.GONE);
        headerView.setVisibility(View.VISIBLE);
        orderTypeLayout.setVisibility(View.VISIBLE);
        preOrderLayout.setVisibility(View.VISIBLE);
        chooseLocationLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Trims the keyword and searches only when something remains. Results come back ten to a page,
     * first page only, to onPoiSearched. A new PoiSearch is built for each query.
     */
    private void searchPoi(CharSequence keyword, String city) {
        String tempKeyword = keyword.toString().trim();
        if (!tempKeyword.equals("") && tempKeyword != null) {
            poiQuery = new PoiSearch.Query(tempKeyword, "", city);
            poiQuery.setPageSize(10);
            poiQuery.setPageNum(0);
            poiSearch = new PoiSearch(appContext, poiQuery);
            poiSearch.setOnPoiSearchListener(this);
            poiSearch.searchPOIAsyn();
        }
    }

    /**
     * Does real work only with both points. Service "2" goes straight to the line price; the
     * others show a loading dialog and request a driving route marked as the trip route. Without a
     * drop-off, it just hides the order panel.
     */
    private void calculateRoute() {
        if (toPoint == null) {
            placeOrderLayout.setVisibility(View.GONE);
        }
        if (fromPoint != null && toPoint != null) {
            if (loadingDialog != null) {
                dismissLoading();
            }
            if ("2".equals(serviceType)) {
                yueOrGongText.setText("共");
                loadLinePrice();
            } else {
                if ("3".equals(serviceType)) {
                    yueOrGongText.setText("约");
                } else if ("4".equals(serviceType)) {
                    yueOrGongText.setText("约");
                }
                showLoading(MainActivity.this, "计算中，请稍候……");
                routeForPickup = true;
                routeForReturn = false;
                RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(fromPoint, toPoint);
                // No waypoints, avoid areas or avoid road are passed; the result arrives in
                // onDriveRouteSearched.
                RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo, 2, null, null, "");
                routeSearch.calculateDriveRouteAsyn(query);
            }
        }
    }

    /**
     * Applies a car button choice. It clears markers when there is no drop-off, restarts the idle
     * countdown so cars reload for the new type, and stops return polling. It copies the button
     * tag into both car type fields and, with both points set, requests the trip route again for a
     * new price.
     */
    private RadioGroup.OnCheckedChangeListener carTypeChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (toPoint == null) {
                clearCarMarkers();
            }
            if (!cameraIdle) {
                cameraIdleTimer.cancel();
                if (carPollExecutor != null && !carPollExecutor.isShutdown()) {
                    carPollExecutor.shutdownNow();
                }
            }
            cameraIdleTimer.start();
            returnTimeLayout.setVisibility(View.GONE);
            if (returnPollExecutor != null && !returnPollExecutor.isShutdown()) {
                returnPollExecutor.shutdownNow();
            }
            // Each button's tag holds the carTypeId that loadCarTypes stored for it.
            if (checkedId == carType10Button.getId()) {
                carTypeValue = carType10Button.getTag().toString();
                carTypeCode = carType10Button.getTag().toString();
            } else if (checkedId == carType20Button.getId()) {
                carTypeValue = carType20Button.getTag().toString();
                carTypeCode = carType20Button.getTag().toString();
            } else if (checkedId == carType30Button.getId()) {
                carTypeValue = carType30Button.getTag().toString();
                carTypeCode = carType30Button.getTag().toString();
            } else if (checkedId == carType70Button.getId()) {
                carTypeValue = carType70Button.getTag().toString();
                carTypeCode = carType70Button.getTag().toString();
            }

            if (fromPoint != null && toPoint != null) {
                if (loadingDialog != null) {
                    dismissLoading();
                }
                showLoading(MainActivity.this, "计算中，请稍候……");
                routeForPickup = true;
                routeForReturn = false;
                RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(fromPoint,
                        toPoint);
                RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo,
                        2, null, null, "");
                routeSearch.calculateDriveRouteAsyn(query);
            }
        }
    };

    /**
     * Starts true. loadCarTypes sets it false on its first reply whose body is not "500".
     */
    private boolean carTypesPending = true;

    /**
     * Fetches the charging standard for a car type. When error is "1", every non-empty item
     * becomes a row of name, value and an empty third cell; service "4" adds its waiting and part
     * items. The price area then opens a list dialog titled with the expense plus "元" (yuan).
     * Other error codes and failures leave the price area as it was.
     */
    private void loadPriceByCarType(final String expense, String carType) {
        RequestParams params = new RequestParams();
        params.put("cityCode", appContext.getCityCode());
        params.put("carType", carType);
        HttpHelper.getClient().post(ApiUrls.chargingStandardUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                int progress = bytesWritten * 100 / totalSize;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response,
                    Throwable throwable) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                Map<String, String> map = JsonUtil.parseMap(response);
                String error = map.get("error");
                if ("0".equals(error) || "500".equals(error) || "501".equals(error) || "502".equals(error)) {
                } else if ("1".equals(error)) {
                    Map<String, String> chageInfo = JsonUtil.parseMap(map.get("data"));
                    final ArrayList<String[]> priceList = new ArrayList<String[]>();
                    if (!TextUtils.isEmpty(chageInfo.get("startAt"))) {
                        String[] info1 = new String[3];
                        info1[0] = chageInfo.get("startAtName");
                        info1[1] = chageInfo.get("startAt");
                        info1[2] = "";
                        priceList.add(info1);
                    }
                    if (!TextUtils.isEmpty(chageInfo.get("minimum"))) {
                        String[] info2 = new String[3];
                        info2[0] = chageInfo.get("minimumName");
                        info2[1] = chageInfo.get("minimum");
                        info2[2] = "";
                        priceList.add(info2);
                    }
                    if (!TextUtils.isEmpty(chageInfo.get("preKm"))) {
                        String[] info3 = new String[3];
                        info3[0] = chageInfo.get("preKmName");
                        info3[1] = chageInfo.get("preKm");
                        info3[2] = "";
                        priceList.add(info3);
                    }
                    if (!TextUtils.isEmpty(chageInfo.get("preMin"))) {
                        String[] info4 = new String[3];
                        info4[0] = chageInfo.get("preMinName");
                        info4[1] = chageInfo.get("preMin");
                        info4[2] = "";
                        priceList.add(info4);
                    }

                    if (!TextUtils.isEmpty(chageInfo.get("nightRate"))) {
                        String[] info5 = new String[3];
                        info5[0] = chageInfo.get("nightRateName");
                        info5[1] = chageInfo.get("nightRate");
                        info5[2] = "";
                        priceList.add(info5);
                    }
                    if (!TextUtils.isEmpty(chageInfo.get("lDPrice"))) {
                        String[] info6 = new String[3];
                        info6[0] = chageInfo.get("lDPriceName");
                        info6[1] = chageInfo.get("lDPrice");
                        info6[2] = "";
                        priceList.add(info6);
                    }

                    if ("4".equals(serviceType)) {
                        if (!TextUtils.isEmpty(chageInfo.get("prePart"))) {
                            String[] info5 = new String[3];
                            info5[0] = chageInfo.get("prePartName");
                            info5[1] = chageInfo.get("prePart");
                            info5[2] = "";
                            priceList.add(info5);
                        }
                        if (!TextUtils.isEmpty(chageInfo.get("WaitBeforePrice"))) {
                            String[] info6 = new String[3];
                            info6[0] = chageInfo.get("WaitBefore");
                            info6[1] = chageInfo.get("WaitBeforePrice");
                            info6[2] = "";
                            priceList.add(info6);
                        }
                        if (!TextUtils.isEmpty(chageInfo.get("WaitServeringPrice"))) {
                            String[] info7 = new String[3];
                            info7[0] = chageInfo.get("WaitServering");
                            info7[1] = chageInfo.get("WaitServeringPrice");
                            info7[2] = "";
                            priceList.add(info7);
                        }
                    }
                    priceLayout.setClickable(true);
                    priceLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new DefaultListDialog(MainActivity.this, expense +
                                    "元", priceList).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Keeps the location panel below the login banner. The first call records the panel's layout
     * top margin in the static baseTopMargin. With the banner visible, the margin becomes banner
     * height plus that base (for example 120 + 20 = 140 px); otherwise it is the base alone.
     */
    public void adjustLocationPanelMargin() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) chooseLocationLayout.getLayoutParams();
        FrameLayout.LayoutParams remindParams = (FrameLayout.LayoutParams) loginRemindLayout.getLayoutParams();
        baseTopMargin = baseTopMargin == 0 ? layoutParams.topMargin : baseTopMargin;
        if (loginRemindLayout.getVisibility() == View.VISIBLE) {
            layoutParams.setMargins(0, remindParams.height + baseTopMargin, 0, 0);
            chooseLocationLayout.setLayoutParams(layoutParams);
        } else {
            layoutParams.setMargins(0, baseTopMargin, 0, 0);
        }
    }

    /**
     * Fetches the full city list with no parameters and shows it with the current city marked. A
     * failure only closes any loading dialog.
     */
    private void loadCityList() {
        RequestParams params = new RequestParams();
        HttpHelper.getClient().post(ApiUrls.allCitiesUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                int progress = bytesWritten * 100 / totalSize;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response,
                    Throwable throwable) {
                if (loadingDialog != null) {
                    dismissLoading();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                List<Map<String, String>> list = JsonUtil.parseList(response);
                cityListView.setData(list, city);
                showCityList();
                cityListView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * One thread; first run after 1 s, then 5 s after each run ends. The task only posts message
     * 1, so the query itself runs on the main thread through carPollHandler.
     */
    private void startCarPolling() {
        carPollExecutor = Executors.newScheduledThreadPool(1);
        TimerTask carPollTask = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                carPollHandler.sendMessage(message);
            }
        };
        carPollExecutor.scheduleWithFixedDelay(carPollTask, 1000, 5000, TimeUnit.MILLISECONDS);
    }

    /**
     * Queries cars of carTypeCode around centerLatLng and animates each; both values must be set.
     * Any successful reply starts 5 s polling if none is running. Under error "0", the car marked
     * "nearLest" triggers a route from that car to the pickup, with both route flags false, whose
     * result fills the center bubble. An empty list shows the server msg in the bubble instead.
     */
    private void loadNearbyCars() {
        if (!TextUtils.isEmpty(carTypeCode) && centerLatLng != null) {
            if (carTrackMap == null) {
                carTrackMap = new HashMap<>();
            }
            RequestParams params = new RequestParams();
            params.put("lng", Double.valueOf(centerLatLng.longitude));
            params.put("lat", Double.valueOf(centerLatLng.latitude));
            params.put("carType", carTypeCode);
            // Code "100" adds the line, seat layout and seat count from the last line price and
            // seat choice.
            if ("100".equals(carTypeCode)) {
                params.put("lineId", lineId);
                params.put("seats", seats);
                params.put("chooseSiteNumber", chooseSiteNum);
            }
            HttpHelper.getClient().post(ApiUrls.nearCarUrl, params, new TextHttpResponseHandler() {
                @Override
                public void onProgress(int bytesWritten, int totalSize) {
                    int progress = bytesWritten * 100 / totalSize;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String response,
                        Throwable throwable) {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    if (carPollExecutor == null || carPollExecutor.isShutdown()) {
                        startCarPolling();
                    }
                    Map<String, String> map = JsonUtil.parseMap(response);
                    if ("0".equals(map.get("error"))) {
                        List<Map<String, String>> list = JsonUtil.parseList(map.get("correspond"));
                        // Stale markers are removed first, so a car missing from this reply loses
                        // its marker before the others move.
                        removeStaleCars(list != null ? list : new ArrayList<Map<String, String>>());
                        if (list != null && list.size() > 0) {
                            for (Map<String, String> info : list) {
                                if ("nearLest".equals(info.get("duration"))) {
                                    double lat = Double.parseDouble(info.get("lat"));
                                    double lng = Double.parseDouble(info.get("lng"));
                                    // Only positive coordinates and a known pickup start the
                                    // car-to-pickup route.
                                    if (lat > 0.0 && lng > 0.0 && fromPoint != null) {
                                        routeForPickup = false;
                                        routeForReturn = false;
                                        RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(
                                                CoordinateUtils.toLatLonPoint(new LatLng(lat, lng)), fromPoint);
                                        RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo,
                                                2, null, null, "");
                                        routeSearch.calculateDriveRouteAsyn(query);
                                    }
                                }
                                CarTrack carTrack = carTrackMap.get(info.get("car_number"));
                                if (carTrack == null) {
                                    carTrack = new CarTrack();
                                    carTrackMap.put(info.get("car_number"), carTrack);
                                }
                                LatLng carLatLng = new LatLng(Double.parseDouble(info.get("lat")),
                                        Double.parseDouble(info.get("lng")));
                                // A track starts over when it is empty, and for "DJ" on every
                                // reply, so those markers sit at their latest point without a
                                // trail.
                                if (carTrack.getPoints() == null || carTrack.getPoints().size() == 0
                                        || "DJ".equals(carTypeCode)) {
                                    carTrack.setPoints(new ArrayList<LatLng>());
                                }
                                // An unchanged position is recorded as active but not animated; a
                                // new position is appended and animated.
                                if (carTrack.getPoints() != null && carTrack.getPoints().size() >= 1) {
                                    LatLng lastLatLng = carTrack.getPoints().get(carTrack.getPoints().size() - 1);
                                    if (lastLatLng.latitude == carLatLng.latitude
                                            && lastLatLng.longitude == carLatLng.longitude) {
                                        carTrackMap.put(info.get("car_number"), carTrack);
                                        activeCarNumbers.add(info.get("car_number"));
                                        continue;
                                    }
                                    carTrack.getPoints().add(carLatLng);
                                    carTrackMap.put(info.get("car_number"), carTrack);
                                    activeCarNumbers.add(info.get("car_number"));
                                    moveCar(carTrack);
                                    continue;
                                }
                                carTrack.getPoints().add(carLatLng);
                                carTrackMap.put(info.get("car_number"), carTrack);
                                activeCarNumbers.add(info.get("car_number"));
                                moveCar(carTrack);
                            }
                        } else {
                            String msg = map.get("msg");
                            if (infoHaveNotText != null) {
                                infoHaveNotText.setText(msg);
                                infoHaveNotText.setVisibility(View.VISIBLE);
                            }
                            if (infoHaveLayout != null) {
                                infoHaveLayout.setVisibility(View.GONE);
                            }
                            if (toPoint == null) {
                                clearCarMarkers();
                            }
                        }
                    }
                }
            });
        }
    }

    // 移除本次结果中已不存在的车辆标记
    private void removeStaleCars(List<Map<String, String>> list) {
        // Removes this reply's car numbers from those recorded last round; what remains are cars
        // that vanished. Their markers are destroyed, but their tracks stay. Example: previous [A,
        // B], now [B, C] leaves [A], so A's marker goes and the list is cleared for this round's
        // additions.
        List<String> currentNumbers = new ArrayList<String>();
        for (Map<String, String> info : list) {
            currentNumbers.add(info.get("car_number"));
        }
        activeCarNumbers.removeAll(currentNumbers);
        if (activeCarNumbers != null && activeCarNumbers.size() > 0) {
            for (Map.Entry<String, CarTrack> entry : carTrackMap.entrySet()) {
                SmoothMoveMarker marker = entry.getValue().getMarker();
                if (activeCarNumbers != null && activeCarNumbers.contains(entry.getKey()) && marker != null) {
                    marker.destroy();
                    entry.getValue().setMarker(null);
                }
            }
            activeCarNumbers.clear();
        }
    }

    /**
     * Animates the newest leg of a car's track over 5 s. It takes the second-to-last point (or the
     * only point) as the start, finds its index on the track with calShortestDistancePoint, writes
     * the start back at that index, and moves along the rest. A marker is created on the first
     * call and reused afterwards.
     */
    public void moveCar(CarTrack carTrack) {
        List<LatLng> points = carTrack.getPoints();
        SmoothMoveMarker marker;
        if (carTrack.getMarker() == null) {
            marker = new SmoothMoveMarker(aMap);
        } else {
            marker = carTrack.getMarker();
        }
        if ("DJ".equals(carTypeCode)) {
            marker.setDescriptor(BitmapDescriptorFactory.fromResource(R.drawable.car_driving));
        } else {
            marker.setDescriptor(BitmapDescriptorFactory.fromResource(R.drawable.car_red));
        }
        LatLng startLatLng = points.get(points.size() >= 2 ? points.size() - 2 : 0);
        Pair<Integer, LatLng> pair = SpatialRelationUtil.calShortestDistancePoint(points, startLatLng);
        points.set(pair.first, startLatLng);
        marker.setPoints(points.subList(pair.first, points.size()));
        marker.setTotalDuration(5);
        marker.startSmoothMove();
        carTrack.setMarker(marker);
    }

    /**
     * Destroys every car marker but keeps the tracks, and starts a fresh active list, so the next
     * reply creates new markers that continue the old trails.
     */
    private void clearCarMarkers() {
        activeCarNumbers = new ArrayList<String>();
        if (carTrackMap != null) {
            for (Map.Entry<String, CarTrack> entry : carTrackMap.entrySet()) {
                SmoothMoveMarker marker = entry.getValue().getMarker();
                if (marker != null) {
                    marker.destroy();
                    entry.getValue().setMarker(null);
                }
            }
        }
    }

    /**
     * Loads the city's car types, taking the city code from the app context, then the cityCode
     * field, else "0". A "500" body hides the car row, and an empty list hides the pre-order
     * panel. Otherwise all four buttons are hidden, and those whose carTypeId is "10", "20", "30"
     * or "70" are shown, tagged and named; other ids are dropped.
     */
    public void loadCarTypes() {
        preOrderLayout.setVisibility(View.VISIBLE);
        RequestParams params = new RequestParams();
        params.put("cityCode", TextUtils.isEmpty(appContext.getCityCode())
                ? (TextUtils.isEmpty(cityCode) ? "0" : cityCode) : appContext.getCityCode());
        HttpHelper.getClient().post(ApiUrls.carTypeUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                int progress = bytesWritten * 100 / totalSize;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response,
                    Throwable throwable) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (response.equals("500")) {
                    carTypeGroup.setVisibility(View.GONE);
                    return;
                }
                // The buttons are still filled for other services, so a later switch to "1" can
                // check the first one without another request.
                if (!"1".equals(serviceType)) {
                    carTypeGroup.setVisibility(View.GONE);
                }
                carTypesPending = false;
                List<Map<String, String>> list = JsonUtil.parseList(response);
                if (list == null || list.size() == 0) {
                    preOrderLayout.setVisibility(View.GONE);
                    return;
                }
                carType10Button.setVisibility(View.GONE);
                carType30Button.setVisibility(View.GONE);
                carType20Button.setVisibility(View.GONE);
                carType70Button.setVisibility(View.GONE);
                for (Map<String, String> info : list) {
                    if ("10".equals(info.get("carTypeId"))) {
                        carType10Button.setVisibility(View.VISIBLE);
                        carType10Button.setTag(info.get("carTypeId"));
                        carType10Button.setText(info.get("carTypeName"));
                    } else if ("20".equals(info.get("carTypeId"))) {
                        carType20Button.setVisibility(View.VISIBLE);
                        carType20Button.setTag(info.get("carTypeId"));
                        carType20Button.setText(info.get("carTypeName"));
                    } else if ("30".equals(info.get("carTypeId"))) {
                        carType30Button.setVisibility(View.VISIBLE);
                        carType30Button.setTag(info.get("carTypeId"));
                        carType30Button.setText(info.get("carTypeName"));
                    } else if ("70".equals(info.get("carTypeId"))) {
                        carType70Button.setVisibility(View.VISIBLE);
                        carType70Button.setTag(info.get("carTypeId"));
                        carType70Button.setText(info.get("carTypeName"));
                    }
                }
                // If the first child is visible it is checked, which fires carTypeChangeListener
                // and sets both car type fields. clearCheck first makes the check a real change
                // even when that button was already checked.
                if (carTypeGroup.getChildAt(0) != null && carTypeGroup.getChildAt(0).getVisibility() == View.VISIBLE) {
                    carTypeGroup.clearCheck();
                    ((RadioButton) carTypeGroup.getChildAt(0)).setChecked(true);
                }
            }
        });
    }

    /**
     * Sends an order for service "1"; reservation mode needs a picked time. Points go as "lat;lng"
     * text, and their labels are sent with the "上车:" and "下车:" prefixes removed; the schedule
     * fields are sent empty. A "1" reply starts the status-poll thread in immediate mode and shows
     * a success dialog in reservation mode. "0" means the login expired, and any other body is
     * shown as a message.
     */
    public void submitOrder() {
        if (orderMode == 1 && TextUtils.isEmpty(reservationTime)) {
            submitButton.setEnabled(true);
            ToastUtils.showToast(MainActivity.this, "请选择预约时间");
            return;
        }
        if (loadingDialog != null) {
            dismissLoading();
        }
        showLoading(MainActivity.this, "订单提交中，请稍候……");
        RequestParams params = new RequestParams();
        if ("换乘车人".equals(riderText.getText().toString())) {
            params.put("linkName", appContext.getUserName());
            params.put("linkNumber", appContext.getUserPhone());
        } else {
            params.put("linkName", riderText.getText().toString());
            params.put("linkNumber", riderText.getText().toString());
        }
        params.put("pointOn",
                fromPoint.getLatitude() + ";" + fromPoint.getLongitude());
        params.put("pointOnStr", fromText.getText().toString().replace("上车:", ""));
        params.put("pointOff",
                toPoint.getLatitude() + ";" + toPoint.getLongitude());
        params.put("pointOffStr", toText.getText().toString().replace("下车:", ""));
        if (orderMode == 0) {
            params.put("useType", "0");
        } else if (orderMode == 1) {
            params.put("useType", "1");
            params.put("reservationTime", reservationTime);
        }
        params.put("timeOfDay", "");
        params.put("dayOfWeek", "");
        params.put("startDate", "");
        params.put("endDate", "");
        params.put("carType", carTypeValue);
        params.put("cityCode", appContext.getCityCode());
        params.put("adCode", adCode);
        HttpHelper.getClient().post(ApiUrls.makeOrderUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                int progress = bytesWritten * 100 / totalSize;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response,
                    Throwable throwable) {
                dismissLoading();
                submitButton.setEnabled(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (orderMode == 0) {
                    submitButton.setEnabled(true);
                    // Cleared before polling so that a finished earlier order does not stop this
                    // one's status checks.
                    orderFinished = false;
                    if (loadingDialog != null) {
                        dismissLoading();
                    }
                    if ("1".equals(response)) {
                        // Posts message 1 at once, then status polls at about 1, 3, 6, 11, 16, 21,
                        // 26, 31 and 36 s, skipping the rest once orderFinished turns true. If it
                        // is still false after the last poll, the loading dialog is closed. The
                        // sleeps happen on this thread, while the handler runs each poll on the
                        // main thread.
                        Runnable runnable1 = new Runnable() {
                            @Override
                            public void run() {
                                Message message1 = new Message();
                                message1.what = 1;
                                orderStatusHandler.sendMessage(message1);

                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                Message message2 = new Message();
                                message2.what = 2;
                                orderStatusHandler.sendMessage(message2);

                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (!orderFinished) {
                                    Message message3 = new Message();
                                    message3.what = 2;
                                    orderStatusHandler.sendMessage(message3);

                                    try {
                                        Thread.sleep(3000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    if (!orderFinished) {
                                        Message message4 = new Message();
                                        message4.what = 2;
                                        orderStatusHandler.sendMessage(message4);

                                        boolean finished = false;
                                        for (int page = 0; page <= 5; page++) {
                                            try {
                                                Thread.sleep(5000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            if (orderFinished) {
                                                finished = true;
                                                break;
                                            }
                                            Message message5 = new Message();
                                            message5.what = 2;
                                            orderStatusHandler.sendMessage(message5);
                                        }
                                        if (!finished) {
                                            if (loadingDialog != null) {
                                                dismissLoading();
                                            }
                                        }
                                    }
                                }
                            }
                        };
                        Thread thread1 = new Thread(runnable1);
                        thread1.start();
                    } else if ("0".equals(response)) {
                        ToastUtils.showToast(MainActivity.this, "登录失效，请重试");
                    } else {
                        showMessageDialog(MainActivity.this, "畅行出行", response);
                        sharedDialog.setPositiveButton("确定", null);
                        sharedDialog.show();
                    }
                } else if (orderMode == 1) {
                    if (loadingDialog != null) {
                        dismissLoading();
                    }
                    if ("1".equals(response)) {
                        showMessageDialog(MainActivity.this, "畅行出行", "已经下单成功");
                        sharedDialog.setPositiveButton("查看", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(MainActivity.this, OrderActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                        sharedDialog.show();
                        sharedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (loadingDialog != null) {
                                    dismissLoading();
                                }
                            }
                        });
                    } else if ("0".equals(response)) {
                        ToastUtils.showToast(MainActivity.this, "登录失效，请重试");
                    } else {
                        showMessageDialog(MainActivity.this, "畅行出行", response);
                        sharedDialog.setPositiveButton("确定", null);
                        sharedDialog.show();
                    }
                }
            }
        });
    }

    /**
     * Message 1 swaps the loading text to the driver-dispatch notice; message 2 runs one status
     * poll.
     */
    private Handler orderStatusHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
            case 1:
                if (loadingDialog != null) {
                    dismissLoading();
                }
                showLoading(MainActivity.this, "正在分派司机，请稍等...");
                break;
            case 2:
                pollOrderStatus();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Nearest-car description and its arrival time from the last loadPickupPrice reply, shown in
     * the far-car confirmation.
     */
    private String nearestCarText = "";
    private String carArrivalText = "";
    /**
     * Set by the status polls on any terminal reply and by showRentSuccess. The poll threads read
     * it between sleeps to stop early, and the polls ignore later replies once it is set.
     */
    private boolean orderFinished = false;
    /**
     * Set when either button of the no-free-car dialog is pressed.
     */
    private boolean userWaiting = false;
    /**
     * Server "length" value from loadPickupPrice, zeroed by a service "3" route result. The submit
     * check asks for confirmation above 10000.
     */
    private double pickupDistance = 0.0;

    /**
     * Reads the last order's status for service "1". Once orderFinished is set, replies are
     * ignored; "0" and "1" keep polling. "500", "503" and "504" stop with an error toast. "2"
     * reports success, closes the address list, locks both address fields and hides the order
     * panel. "3" asks whether to wait or cancel, and "8" and "9" point to the trip list. Every
     * terminal reply sets orderFinished, which stops the thread; other bodies are ignored.
     */
    public void pollOrderStatus() {
        RequestParams params = new RequestParams();
        HttpHelper.getClient().post(ApiUrls.lastOrderStatusUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                int progress = bytesWritten * 100 / totalSize;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response,
                    Throwable throwable) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (orderFinished) {
                } else if ("0".equals(response)) {
                } else if ("500".equals(response)) {
                    orderFinished = true;
                    if (loadingDialog != null) {
                        dismissLoading();
                    }
                    ToastUtils.showToast(MainActivity.this, "订单出现异常");
                } else if ("503".equals(response)) {
                    orderFinished = true;
                    if (loadingDialog != null) {
                        dismissLoading();
                    }
                    ToastUtils.showToast(MainActivity.this, "订单类型有误");
                } else if ("504".equals(response)) {
                    orderFinished = true;
                    if (loadingDialog != null) {
                        dismissLoading();
                    }
                    ToastUtils.showToast(MainActivity.this, "订单状态有误");
                } else if ("1".equals(response)) {

                } else if ("2".equals(response)) {
                    orderFinished = true;
                    if (loadingDialog != null) {
                        dismissLoading();
                    }
                    showMessageDialog(MainActivity.this, "畅行出行", "下单成功请等待");
                    sharedDialog.setPositiveButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(MainActivity.this, OrderActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    sharedDialog.show();
                    addressListView.setVisibility(View.GONE);
                    fromLayout.setClickable(false);
                    toLayout.setClickable(false);
                    placeOrderLayout.setVisibility(View.GONE);
                } else if ("3".equals(response)) {
                    orderFinished = true;
                    if (loadingDialog != null) {
                        dismissLoading();
                    }
                    showMessageDialog(MainActivity.this, "畅行出行",
                            "附近没有空车，是否等待空车？如不操作2分钟后自动取消。");
                    sharedDialog.setCancelable(false);
                    // Either button marks userWaiting; waiting and cancelling post to their
                    // endpoints without parameters.
                    sharedDialog.setPositiveButton("确定等待", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            userWaiting = true;
                            waitForCar();
                        }
                    });
                    sharedDialog.setNegativeButton("取消订单", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            userWaiting = true;
                            cancelOrder();
                        }
                    });
                    sharedDialog.show();
                    sharedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (!userWaiting) {
                            }
                        }
                    });
                } else if ("8".equals(response)) {
                    orderFinished = true;
                    if (loadingDialog != null) {
                        dismissLoading();
                    }
                    showMessageDialog(MainActivity.this, "畅行出行", "请在我的行程中查看订单详细");
                    sharedDialog.setPositiveButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(MainActivity.this, OrderActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    sharedDialog.show();
                } else if ("9".equals(response)) {
                    orderFinished = true;
                    if (loadingDialog != null) {
                        dismissLoading();
                    }
                    showMessageDialog(MainActivity.this, "畅行出行", "请在我的行程中查看订单详细");
                    sharedDialog.setPositiveButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(MainActivity.this, OrderActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    sharedDialog.show();
                }
            }
        });
    }

    /**
     * Confirms waiting for a free car. The reply is toasted unless it is "500" or "0".
     */
    public void waitForCar() {
        if (loadingDialog != null) {
            dismissLoading();
        }
        showLoading(MainActivity.this, "提交中，请稍候……");
        RequestParams params = new RequestParams();
        HttpHelper.getClient().post(ApiUrls.affirmWaitUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                int progress = bytesWritten * 100 / totalSize;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response,
                    Throwable throwable) {
                if (loadingDialog != null) {
                    dismissLoading();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (loadingDialog != null) {
                    dismissLoading();
                }
                if (!response.equals("500") && !response.equals("0")) {
                    ToastUtils.showToast(MainActivity.this, response);
                }
            }
        });
    }

    /**
     * Cancels the order through the cancel endpoint, toasting the reply under the same rule as
     * waitForCar.
     */
    public void cancelOrder() {
        if (loadingDialog != null) {
            dismissLoading();
        }
        showLoading(MainActivity.this, "提交中，请稍候……");
        RequestParams params = new RequestParams();
        HttpHelper.getClient().post(ApiUrls.affirmCancelUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                int progress = bytesWritten * 100 / totalSize;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response,
                    Throwable throwable) {
                if (loadingDialog != null) {
                    dismissLoading();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (loadingDialog != null) {
                    dismissLoading();
                }
                if (!response.equals("500") && !response.equals("0")) {
                    ToastUtils.showToast(MainActivity.this, response);
                }
            }
        });
    }

    /**
     * Asks the server to forecast a price for the trip route. A failure or a "0" body falls back
     * to round(km) × 3 + 18 + whole minutes / 2: 12400 m and 1500 s give 12 × 3 + 18 + 25 / 2 = 36
     * + 18 + 12 = 66. Other bodies are JSON. A non-empty reMsg hides the order panel and is shown.
     * Otherwise length, nearest-car text, arrival time and expense are stored and shown, and the
     * charging standard is fetched.
     */
    public void loadPickupPrice(final float distance, final long duration) {
        RequestParams params = new RequestParams();
        params.put("distance", Float.valueOf(distance));
        params.put("duration", duration);
        params.put("pointOn", fromPoint.getLatitude() + ";" + fromPoint.getLongitude());
        params.put("carType", carTypeValue);
        params.put("cityCode", appContext.getCityCode());
        HttpHelper.getClient().post(ApiUrls.forecastCarTypeUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                int progress = bytesWritten * 100 / totalSize;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response,
                    Throwable throwable) {
                int price = Math.round(distance / 1000.0F) * 3 + 18
                        + Math.round(duration / 60L) / 2;
                priceText.setText(String.valueOf(price));
                yuanOrGongliText.setText(getResources().getString(R.string.yuan));
                dismissLoading();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                dismissLoading();
                submitButton.setEnabled(true);
                if (response.equals("0")) {
                    int price = Math.round(distance / 1000.0F) * 3 + 18
                            + Math.round(duration / 60L) / 2;
                    priceText.setText(String.valueOf(price));
                    yuanOrGongliText.setText(getResources().getString(R.string.yuan));
                } else {
                    Map<String, String> map = JsonUtil.parseMap(response);

                    String conStr = map.get("reMsg");
                    if (!TextUtils.isEmpty(conStr)) {
                        placeOrderLayout.setVisibility(View.GONE);
                        showMessageDialog(MainActivity.this, "畅行出行", conStr);
                        sharedDialog.setCancelable(false);
                        sharedDialog.setPositiveButton("确定", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Acknowledging the message keeps submitting blocked for this
                                // route.
                                submitButton.setEnabled(false);
                            }
                        });
                        sharedDialog.show();
                    } else {
                        if (fromPoint != null && toPoint != null) {
                            placeOrderLayout.setVisibility(View.VISIBLE);
                        }
                        pickupDistance = Double.parseDouble(map.get("length"));
                        nearestCarText = map.get("disRunning");
                        carArrivalText = map.get("timeRunning");
                        priceText.setText(map.get("expense"));
                        yuanOrGongliText.setText(getResources().getString(R.string.yuan));
                        loadPriceByCarType(map.get("expense"), carTypeValue);
                    }
                }
            }
        });
    }

    /**
     * Sends a service "3" order, always immediate and with the fixed car type, otherwise with the
     * same fields as submitOrder. Status polling follows the same schedule through
     * hailStatusHandler and pollHailStatus.
     */
    public void submitHailOrder() {
        if (loadingDialog != null) {
            dismissLoading();
        }
        showLoading(MainActivity.this, "订单提交中，请稍候……");
        RequestParams params = new RequestParams();
        if ("换乘车人".equals(riderText.getText().toString())) {
            params.put("linkName", appContext.getUserName());
            params.put("linkNumber", appContext.getUserPhone());
        } else {
            params.put("linkName", riderText.getText().toString());
            params.put("linkNumber", riderText.getText().toString());
        }
        params.put("pointOn",
                fromPoint.getLatitude() + ";" + fromPoint.getLongitude());
        params.put("pointOnStr", fromText.getText().toString().replace("上车:", ""));
        params.put("pointOff",
                toPoint.getLatitude() + ";" + toPoint.getLongitude());
        params.put("pointOffStr", toText.getText().toString().replace("下车:", ""));
        params.put("useType", "0");
        params.put("timeOfDay", "");
        params.put("dayOfWeek", "");
        params.put("startDate", "");
        params.put("endDate", "");
        params.put("carType", carTypeValue);
        params.put("cityCode", appContext.getCityCode());
        params.put("adCode", adCode);
        HttpHelper.getClient().post(ApiUrls.makeOrderUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                int progress = bytesWritten * 100 / totalSize;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response,
                    Throwable throwable) {
                dismissLoading();
                submitButton.setEnabled(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                submitButton.setEnabled(true);
                orderFinished = false;
                if (loadingDialog != null) {
                    dismissLoading();
                }
                if ("1".equals(response)) {
                    Runnable runnable1 = new Runnable() {
                        @Override
                        public void run() {
                            Message message1 = new Message();
                            message1.what = 1;
                            hailStatusHandler.sendMessage(message1);

                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Message message2 = new Message();
                            message2.what = 2;
                            hailStatusHandler.sendMessage(message2);

                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (!orderFinished) {
                                Message message3 = new Message();
                                message3.what = 2;
                                hailStatusHandler.sendMessage(message3);

                                try {
                                    Thread.sleep(3000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (!orderFinished) {
                                    Message message4 = new Message();
                                    message4.what = 2;
                                    hailStatusHandler.sendMessage(message4);
                                    boolean finished = false;
                                    for (int page = 0; page <= 5; page++) {
                                        try {
                                            Thread.sleep(5000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        if (orderFinished) {
                                            finished = true;
                                            break;
                                        }
                                        Message message5 = new Message();
                                        message5.what = 2;
                                        hailStatusHandler.sendMessage(message5);
                                    }
                                    if (!finished) {
                                        if (loadingDialog != null) {
                                            dismissLoading();
                                        }
                                    }
                                }
                            }
                        }
                    };
                    Thread thread1 = new Thread(runnable1);
                    thread1.start();
                } else if ("0".equals(response)) {
                    ToastUtils.showToast(MainActivity.this, "登录失效，请重试");
                } else {
                    showMessageDialog(MainActivity.this, "畅行出行", response);
                    sharedDialog.setPositiveButton("确定", null);
                    sharedDialog.show();
                }
            }
        });
    }

    /**
     * Same messages as orderStatusHandler, but polling the taxi order status.
     */
    private Handler hailStatusHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
            case 1:
                if (loadingDialog != null) {
                    dismissLoading();
                }
                showLoading(MainActivity.this, "正在分派司机，请稍等...");
                break;
            case 2:
                pollHailStatus();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Mirrors pollOrderStatus against the taxi status endpoint; the order screen it opens gets
     * userOrderType "2".
     */
    public void pollHailStatus() {
        RequestParams params = new RequestParams();
        HttpHelper.getClient().post(ApiUrls.lastTaxiOrderStatusUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                int progress = bytesWritten * 100 / totalSize;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response,
                    Throwable throwable) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (orderFinished) {
                } else if ("0".equals(response)) {
                } else if ("500".equals(response)) {
                    orderFinished = true;
                    if (loadingDialog != null) {
                        dismissLoading();
                    }
                    ToastUtils.showToast(MainActivity.this, "订单出现异常");
                } else if ("503".equals(response)) {
                    orderFinished = true;
                    if (loadingDialog != null) {
                        dismissLoading();
                    }
                    ToastUtils.showToast(MainActivity.this, "订单类型有误");
                } else if ("504".equals(response)) {
                    orderFinished = true;
                    if (loadingDialog != null) {
                        dismissLoading();
                    }
                    ToastUtils.showToast(MainActivity.this, "订单状态有误");
                } else if ("1".equals(response)) {

                } else if ("2".equals(response)) {
                    orderFinished = true;
                    if (loadingDialog != null) {
                        dismissLoading();
                    }
                    showMessageDialog(MainActivity.this, "畅行出行", "下单成功请等待");
                    sharedDialog.setPositiveButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(MainActivity.this, OrderActivity.class);
                            intent.putExtra("userOrderType", "2");
                            startActivity(intent);
                            finish();
                        }
                    });
                    sharedDialog.show();
                    addressListView.setVisibility(View.GONE);
                    fromLayout.setClickable(false);
                    toLayout.setClickable(false);
                    placeOrderLayout.setVisibility(View.GONE);
                } else if ("3".equals(response)) {
                    orderFinished = true;
                    if (loadingDialog != null) {
                        dismissLoading();
                    }
                    showMessageDialog(MainActivity.this, "畅行出行",
                            "附近没有空车，是否等待空车？如不操作2分钟后自动取消。");
                    sharedDialog.setCancelable(false);
                    sharedDialog.setPositiveButton("确定等待", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            userWaiting = true;
                            waitForCarHail();
                        }
                    });
                    sharedDialog.setNegativeButton("取消订单", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            userWaiting = true;
                            cancelHailOrder();
                        }
                    });
                    sharedDialog.show();
                    sharedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (!userWaiting) {
                            }
                        }
                    });
                } else if ("8".equals(response)) {
                    orderFinished = true;
                    if (loadingDialog != null) {
                        dismissLoading();
                    }
                    showMessageDialog(MainActivity.this, "畅行出行", "请在我的行程中查看订单详细");
                    sharedDialog.setPositiveButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(MainActivity.this, OrderActivity.class);
                            intent.putExtra("userOrderType", "2");
                            startActivity(intent);
                            finish();
                        }
                    });
                    sharedDialog.show();
                } else if ("9".equals(response)) {
                    orderFinished = true;
                    if (loadingDialog != null) {
                        dismissLoading();
                    }
                    showMessageDialog(MainActivity.this, "畅行出行", "请在我的行程中查看订单详细");
                    sharedDialog.setPositiveButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(MainActivity.this, OrderActivity.class);
                            intent.putExtra("userOrderType", "2");
                            startActivity(intent);
                            finish();
                        }
                    });
                    sharedDialog.show();
                }
            }
        });
    }

    /**
     * Same wait confirmation as waitForCar, used from the taxi status poll.
     */
    public void waitForCarHail() {
        if (loadingDialog != null) {
            dismissLoading();
        }
        showLoading(MainActivity.this, "提交中，请稍候……");
        RequestParams params = new RequestParams();
        HttpHelper.getClient().post(ApiUrls.affirmWaitUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                int progress = bytesWritten * 100 / totalSize;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response,
                    Throwable throwable) {
                if (loadingDialog != null) {
                    dismissLoading();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (loadingDialog != null) {
                    dismissLoading();
                }
                if (!response.equals("500") && !response.equals("0")) {
                    ToastUtils.showToast(MainActivity.this, response);
                }
            }
        });
    }

    /**
     * Same cancel request as cancelOrder, used from the taxi status poll.
     */
    public void cancelHailOrder() {
        if (loadingDialog != null) {
            dismissLoading();
        }
        showLoading(MainActivity.this, "提交中，请稍候……");
        RequestParams params = new RequestParams();
        HttpHelper.getClient().post(ApiUrls.affirmCancelUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                int progress = bytesWritten * 100 / totalSize;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response,
                    Throwable throwable) {
                if (loadingDialog != null) {
                    dismissLoading();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (loadingDialog != null) {
                    dismissLoading();
                }
                if (!response.equals("500") && !response.equals("0")) {
                    ToastUtils.showToast(MainActivity.this, response);
                }
            }
        });
    }

    /**
     * Prices a service "4" route. returnDistance is stored before the request, so it is set even
     * if pricing fails. A failure or "0" falls back to the same formula as loadPickupPrice, and
     * "error" hides the order panel. Any other body is the price text itself and goes to
     * loadPriceByCarType with "DJ".
     */
    public void loadReturnPrice(final float distance, final long duration) {
        if (loadingDialog != null) {
            dismissLoading();
        }
        showLoading(MainActivity.this, "计算中，请稍候……");
        returnDistance = distance;
        RequestParams params = new RequestParams();
        params.put("distance", Float.valueOf(distance));
        params.put("duration", duration);
        params.put("pointOn", fromPoint.getLatitude() + ";" + fromPoint.getLongitude());
        params.put("carType", carTypeValue);
        params.put("cityCode", appContext.getCityCode());
        HttpHelper.getClient().post(ApiUrls.drivingForecastUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                int progress = bytesWritten * 100 / totalSize;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response,
                    Throwable throwable) {
                int price = Math.round(distance / 1000.0F) * 3 + 18
                        + Math.round(duration / 60L) / 2;
                priceText.setText(String.valueOf(price));
                yuanOrGongliText.setText(getResources().getString(R.string.yuan));
                dismissLoading();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                dismissLoading();
                if (response.equals("0")) {
                    int price = Math.round(distance / 1000.0F) * 3 + 18
                            + Math.round(duration / 60L) / 2;
                    priceText.setText(String.valueOf(price));
                    yuanOrGongliText.setText(getResources().getString(R.string.yuan));
                } else if (response.equals("error")) {
                    placeOrderLayout.setVisibility(View.GONE);
                } else {
                    if (fromPoint != null && toPoint != null) {
                        placeOrderLayout.setVisibility(View.VISIBLE);
                    }
                    priceText.setText(response);
                    yuanOrGongliText.setText(getResources().getString(R.string.yuan));
                    loadPriceByCarType(response, "DJ");
                }
            }
        });
    }

    /**
     * Sends a service "4" order to its own endpoint, with distancePlan from returnDistance. Status
     * polling follows the same schedule through rentStatusHandler and pollRentStatus.
     */
    public void submitPriceOrder() {
        if (loadingDialog != null) {
            dismissLoading();
        }
        showLoading(MainActivity.this, "订单提交中，请稍候……");
        RequestParams params = new RequestParams();
        if ("换乘车人".equals(riderText.getText().toString())) {
            params.put("linkName", appContext.getUserName());
            params.put("linkNumber", appContext.getUserPhone());
        } else {
            params.put("linkName", riderText.getText().toString());
            params.put("linkNumber", riderText.getText().toString());
        }
        params.put("pointOn",
                fromPoint.getLatitude() + ";" + fromPoint.getLongitude());
        params.put("pointOnStr", fromText.getText().toString()
                .replace("上车:", ""));
        params.put("pointOff",
                toPoint.getLatitude() + ";" + toPoint.getLongitude());
        params.put("pointOffStr", toText.getText().toString()
                .replace("下车:", ""));
        params.put("useType", "0");
        params.put("timeOfDay", "");
        params.put("dayOfWeek", "");
        params.put("startDate", "");
        params.put("endDate", "");
        params.put("carType", carTypeValue);
        params.put("distancePlan", Float.valueOf(returnDistance));
        params.put("cityCode", appContext.getCityCode());
        params.put("adCode", adCode);
        HttpHelper.getClient().post(ApiUrls.drivingMakeOrderUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                int progress = bytesWritten * 100 / totalSize;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response,
                    Throwable throwable) {
                dismissLoading();
                submitButton.setEnabled(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                submitButton.setEnabled(true);
                orderFinished = false;
                if (loadingDialog != null) {
                    dismissLoading();
                }
                if ("1".equals(response)) {
                    Runnable runnable1 = new Runnable() {
                        @Override
                        public void run() {
                            Message message1 = new Message();
                            message1.what = 1;
                            rentStatusHandler.sendMessage(message1);

                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Message message2 = new Message();
                            message2.what = 2;
                            rentStatusHandler.sendMessage(message2);

                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (!orderFinished) {
                                Message message3 = new Message();
                                message3.what = 2;
                                rentStatusHandler.sendMessage(message3);

                                try {
                                    Thread.sleep(3000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (!orderFinished) {
                                    Message message4 = new Message();
                                    message4.what = 2;
                                    rentStatusHandler.sendMessage(message4);

                                    boolean finished = false;
                                    for (int page = 0; page <= 5; page++) {
                                        try {
                                            Thread.sleep(5000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        if (orderFinished) {
                                            finished = true;
                                            break;
                                        }
                                        Message message5 = new Message();
                                        message5.what = 2;
                                        rentStatusHandler.sendMessage(message5);
                                    }
                                    if (!finished) {
                                        if (loadingDialog != null) {
                                            dismissLoading();
                                        }
                                    }
                                }
                            }
                        }
                    };
                    Thread thread1 = new Thread(runnable1);
                    thread1.start();
                } else if ("0".equals(response)) {
                    ToastUtils.showToast(MainActivity.this, "登录失效，请重试");
                } else {
                    showMessageDialog(MainActivity.this, "畅行出行", response);
                    sharedDialog.setPositiveButton("确定", null);
                    sharedDialog.show();
                }
            }
        });
    }

    /**
     * Same messages as the other status handlers, but polling the driving order status.
     */
    private Handler rentStatusHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
            case 1:
                if (loadingDialog != null) {
                    dismissLoading();
                }
                showLoading(MainActivity.this, "正在分派司机，请稍等...");
                break;
            case 2:
                pollRentStatus();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Mirrors pollOrderStatus against the driving status endpoint, and opens DrivingOrderActivity
     * on success or on "8" and "9".
     */
    public void pollRentStatus() {
        RequestParams params = new RequestParams();
        HttpHelper.getClient().post(ApiUrls.lastDrivingOrderStatusUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                int progress = bytesWritten * 100 / totalSize;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response,
                    Throwable throwable) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (orderFinished) {
                } else if ("0".equals(response)) {
                } else if ("500".equals(response)) {
                    orderFinished = true;
                    if (loadingDialog != null) {
                        dismissLoading();
                    }
                    ToastUtils.showToast(MainActivity.this, "订单出现异常");
                } else if ("503".equals(response)) {
                    orderFinished = true;
                    if (loadingDialog != null) {
                        dismissLoading();
                    }
                    ToastUtils.showToast(MainActivity.this, "订单类型有误");
                } else if ("504".equals(response)) {
                    orderFinished = true;
                    if (loadingDialog != null) {
                        dismissLoading();
                    }
                    ToastUtils.showToast(MainActivity.this, "订单状态有误");
                } else if ("1".equals(response)) {

                } else if ("2".equals(response)) {
                    orderFinished = true;
                    if (loadingDialog != null) {
                        dismissLoading();
                    }
                    showMessageDialog(MainActivity.this, "畅行出行", "下单成功请等待");
                    sharedDialog.setPositiveButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(MainActivity.this, DrivingOrderActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    sharedDialog.show();
                    addressListView.setVisibility(View.GONE);
                    fromLayout.setClickable(false);
                    toLayout.setClickable(false);
                    placeOrderLayout.setVisibility(View.GONE);
                } else if ("3".equals(response)) {
                    orderFinished = true;
                    if (loadingDialog != null) {
                        dismissLoading();
                    }
                    showMessageDialog(MainActivity.this, "畅行出行",
                            "附近没有空车，是否等待空车？如不操作2分钟后自动取消。");
                    sharedDialog.setCancelable(false);
                    sharedDialog.setPositiveButton("确定等待", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            userWaiting = true;
                            waitForCarRent();
                        }
                    });
                    sharedDialog.setNegativeButton("取消订单", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            userWaiting = true;
                            cancelRentOrder();
                        }
                    });
                    sharedDialog.show();
                    sharedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (!userWaiting) {
                            }
                        }
                    });
                } else if ("8".equals(response)) {
                    orderFinished = true;
                    if (loadingDialog != null) {
                        dismissLoading();
                    }
                    showMessageDialog(MainActivity.this, "畅行出行", "请在我的行程中查看订单详细");
                    sharedDialog.setPositiveButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(MainActivity.this, DrivingOrderActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    sharedDialog.show();
                } else if ("9".equals(response)) {
                    orderFinished = true;
                    if (loadingDialog != null) {
                        dismissLoading();
                    }
                    showMessageDialog(MainActivity.this, "畅行出行", "请在我的行程中查看订单详细");
                    sharedDialog.setPositiveButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(MainActivity.this, DrivingOrderActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    sharedDialog.show();
                }
            }
        });
    }

    /**
     * Same wait confirmation as waitForCar, used from the driving status poll.
     */
    public void waitForCarRent() {
        if (loadingDialog != null) {
            dismissLoading();
        }
        showLoading(MainActivity.this, "提交中，请稍候……");
        RequestParams params = new RequestParams();
        HttpHelper.getClient().post(ApiUrls.affirmWaitUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                int progress = bytesWritten * 100 / totalSize;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response,
                    Throwable throwable) {
                if (loadingDialog != null) {
                    dismissLoading();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (loadingDialog != null) {
                    dismissLoading();
                }
                if (!response.equals("500") && !response.equals("0")) {
                    ToastUtils.showToast(MainActivity.this, response);
                }
            }
        });
    }

    /**
     * Same cancel request as cancelOrder, used from the driving status poll.
     */
    public void cancelRentOrder() {
        if (loadingDialog != null) {
            dismissLoading();
        }
        showLoading(MainActivity.this, "提交中，请稍候……");
        RequestParams params = new RequestParams();
        HttpHelper.getClient().post(ApiUrls.affirmCancelUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                int progress = bytesWritten * 100 / totalSize;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response,
                    Throwable throwable) {
                if (loadingDialog != null) {
                    dismissLoading();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (loadingDialog != null) {
                    dismissLoading();
                }
                if (!response.equals("500") && !response.equals("0")) {
                    ToastUtils.showToast(MainActivity.this, response);
                }
            }
        });
    }

    /**
     * Sends a service "2" seat order to the line endpoint: line id, seat layout, whole-car flag,
     * the fee from loadLinePrice, the points as separate longitude and latitude with labels, and
     * the seat count. Reservation mode needs a picked time. A "1" reply starts the same thread
     * schedule as the other orders, but its handler does not query status.
     */
    public void submitSeatOrder() {
        if (orderMode == 1 && TextUtils.isEmpty(reservationTime)) {
            submitButton.setEnabled(true);
            ToastUtils.showToast(MainActivity.this, "请选择预约时间");
            return;
        }
        if (loadingDialog != null) {
            dismissLoading();
        }
        showLoading(MainActivity.this, "订单提交中，请稍候……");
        RequestParams params = new RequestParams();
        params.put("lineId", lineId);
        params.put("cityCode", appContext.getCityCode());
        if ("换乘车人".equals(riderText.getText().toString())) {
            params.put("linkName", appContext.getUserName());
            params.put("linkNumber", appContext.getUserPhone());
        } else {
            params.put("linkName", riderText.getText().toString());
            params.put("linkNumber", riderText.getText().toString());
        }
        params.put("siteNum", seats);
        params.put("isAll", isAll);
        params.put("orderFee", orderFee);
        params.put("reserveStartLng", Double.valueOf(fromPoint.getLongitude()));
        params.put("reserveStartLat", Double.valueOf(fromPoint.getLatitude()));
        params.put("reserveStartPoint", fromText.getText().toString().replace("上车:", ""));
        params.put("reserveEndLng", Double.valueOf(toPoint.getLongitude()));
        params.put("reserveEndLat", Double.valueOf(toPoint.getLatitude()));
        params.put("reserveEndPoint", toText.getText().toString().replace("下车:", ""));
        params.put("chooseSiteNum", chooseSiteNum);
        if (orderMode == 0) {
            params.put("useType", "0");
        } else if (orderMode == 1) {
            params.put("useType", "1");
            params.put("reservationTime", reservationTime);
        }
        params.put("childOrderType", "0");
        params.put("adCode", adCode);
        HttpHelper.getClient().post(ApiUrls.backMakeOrderUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                int progress = bytesWritten * 100 / totalSize;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response,
                    Throwable throwable) {
                if (loadingDialog != null) {
                    dismissLoading();
                }
                submitButton.setEnabled(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                submitButton.setEnabled(true);
                orderFinished = false;
                if (loadingDialog != null) {
                    dismissLoading();
                }
                if ("1".equals(response)) {
                    Runnable runnable1 = new Runnable() {
                        @Override
                        public void run() {
                            Message message1 = new Message();
                            message1.what = 1;
                            returnStatusHandler.sendMessage(message1);

                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Message message2 = new Message();
                            message2.what = 2;
                            returnStatusHandler.sendMessage(message2);

                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (!orderFinished) {
                                Message message3 = new Message();
                                message3.what = 2;
                                returnStatusHandler.sendMessage(message3);

                                try {
                                    Thread.sleep(3000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (!orderFinished) {
                                    Message message4 = new Message();
                                    message4.what = 2;
                                    returnStatusHandler.sendMessage(message4);

                                    boolean finished = false;
                                    for (int page = 0; page <= 5; page++) {
                                        try {
                                            Thread.sleep(5000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        if (orderFinished) {
                                            finished = true;
                                            break;
                                        }
                                        Message message5 = new Message();
                                        message5.what = 2;
                                        returnStatusHandler.sendMessage(message5);
                                    }
                                    if (!finished) {
                                        if (loadingDialog != null) {
                                            dismissLoading();
                                        }
                                    }
                                }
                            }
                        }
                    };
                    Thread thread1 = new Thread(runnable1);
                    thread1.start();
                } else if ("0".equals(response)) {
                    ToastUtils.showToast(MainActivity.this, "登录失效，请重试");
                } else {
                    showMessageDialog(MainActivity.this, "畅行出行", response);
                    sharedDialog.setPositiveButton("确定", null);
                    sharedDialog.show();
                }
            }
        });
    }

    /**
     * Message 2 goes straight to showRentSuccess without a server query. That sets orderFinished,
     * so the thread stops at its 3 s check after a single success dialog.
     */
    private Handler returnStatusHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
            case 1:
                if (loadingDialog != null) {
                    dismissLoading();
                }
                showLoading(MainActivity.this, "正在分派司机，请稍等...");
                break;
            case 2:
                showRentSuccess();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Marks the order finished and shows a success dialog whose button opens OrderActivity with
     * userOrderType "1".
     */
    public void showRentSuccess() {
        orderFinished = true;
        if (loadingDialog != null) {
            dismissLoading();
        }
        showMessageDialog(MainActivity.this, "畅行出行", "已经下单成功");
        sharedDialog.setPositiveButton("查看", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, OrderActivity.class);
                intent.putExtra("userOrderType", "1");
                startActivity(intent);
                finish();
            }
        });
        sharedDialog.show();
        sharedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    /**
     * Fetches the line for the pickup and drop-off. On status "200", it stores the line id and
     * prices the seat choice from the data rows: seats "4" reads row 0 and "6" reads row 1. isAll
     * "0" gives single price × seat count; otherwise the whole-car price is used. A single price
     * of "35" with 2 seats shows "70.0". Return-car polling then starts. Other statuses toast msg
     * and hide the order panel.
     */
    private void loadLinePrice() {
        RequestParams params = new RequestParams();
        params.put("startlat", Double.valueOf(fromPoint.getLatitude()));
        params.put("startlng", Double.valueOf(fromPoint.getLongitude()));
        params.put("endlat", Double.valueOf(toPoint.getLatitude()));
        params.put("endlng", Double.valueOf(toPoint.getLongitude()));

        HttpHelper.getClient().post(ApiUrls.backCityLineInfoUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                int progress = bytesWritten * 100 / totalSize;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response,
                    Throwable throwable) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                Map<String, String> map = JsonUtil.parseMap(response);
                String status = map.get("status");
                if ("200".equals(status)) {
                    List<Map<String, String>> dataList = JsonUtil.parseList(map.get("data"));
                    lineId = Integer.parseInt(map.get("citylineid"));
                    String priceStr = "";
                    // Seat layouts other than "4" and "6" leave the price text empty and orderFee
                    // unchanged.
                    if ("4".equals(seats)) {
                        if ("0".equals(isAll)) {
                            priceStr = "" + Double.parseDouble(dataList.get(0).get("singleprice")) * chooseSiteNum;
                            orderFee = dataList.get(0).get("singleprice");
                        } else {
                            priceStr = "" + Double.parseDouble(dataList.get(0).get("allprice"));
                            orderFee = dataList.get(0).get("allprice");
                        }
                    } else if ("6".equals(seats)) {
                        if ("0".equals(isAll)) {
                            priceStr = "" + Double.parseDouble(dataList.get(1).get("singleprice")) * chooseSiteNum;
                            orderFee = dataList.get(1).get("singleprice");
                        } else {
                            priceStr = "" + Double.parseDouble(dataList.get(1).get("allprice"));
                            orderFee = dataList.get(1).get("allprice");
                        }
                    }
                    priceText.setText(priceStr);
                    yuanOrGongliText.setText(getResources().getString(R.string.yuan));
                    startReturnCarPolling();
                } else {
                    ToastUtils.showToast(MainActivity.this, map.get("msg"));
                    placeOrderLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    private ScheduledExecutorService returnPollExecutor;

    /**
     * Queries cars on the chosen line around centerLatLng. The "nearLest" car triggers a route to
     * the pickup with routeForReturn set, and its result shows the wait in the return row. An
     * empty list puts the server msg in that row for service "2".
     */
    private void loadLineNearbyCars() {
        RequestParams params = new RequestParams();
        params.put("lng", Double.valueOf(centerLatLng.longitude));
        params.put("lat", Double.valueOf(centerLatLng.latitude));
        params.put("carType", "100");
        params.put("lineId", lineId);
        params.put("seats", seats);
        params.put("chooseSiteNumber", chooseSiteNum);
        HttpHelper.getClient().post(ApiUrls.nearCarUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                int progress = bytesWritten * 100 / totalSize;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response,
                    Throwable throwable) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                Map<String, String> map = JsonUtil.parseMap(response);
                String error = map.get("error");
                if ("0".equals(error)) {
                    List<Map<String, String>> list = JsonUtil.parseList(map.get("correspond"));
                    if (list != null && list.size() > 0) {
                        for (Map<String, String> info : list) {
                            if ("nearLest".equals(info.get("duration"))) {
                                double lat = Double.parseDouble(info.get("lat"));
                                double lng = Double.parseDouble(info.get("lng"));
                                if (lat > 0 && lng > 0 && fromPoint != null) {
                                    routeForPickup = false;
                                    routeForReturn = true;
                                    RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(
                                            CoordinateUtils.toLatLonPoint(new LatLng(lat, lng)), fromPoint);
                                    RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo,
                                            2, null, null, "");
                                    routeSearch.calculateDriveRouteAsyn(query);
                                }
                            }
                        }
                    } else {
                        if ("2".equals(serviceType)) {
                            String msg = map.get("msg");
                            returnTimeText.setText(msg);
                            returnTimeLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs return-car polling only for service "2". Any old executor is stopped, then a new one
     * posts message 1 at once and again 30 s after each run. For other services it stops polling
     * and hides the return row.
     */
    private void startReturnCarPolling() {
        if (!"2".equals(serviceType)) {
            if (returnPollExecutor != null && !returnPollExecutor.isShutdown()) {
                returnPollExecutor.shutdownNow();
            }
            returnTimeLayout.setVisibility(View.GONE);
        } else {
            if (returnPollExecutor != null && !returnPollExecutor.isShutdown()) {
                returnPollExecutor.shutdownNow();
            }
            returnPollExecutor = Executors.newScheduledThreadPool(1);
            TimerTask carPollTask = new TimerTask() {
                @Override
                public void run() {
                    Message orderStatusMessage = new Message();
                    orderStatusMessage.what = 1;
                    returnCarHandler.sendMessage(orderStatusMessage);
                }
            };
            returnPollExecutor.scheduleWithFixedDelay(carPollTask, 0, 30 * 1000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Runs the line query on the main thread, but only while a center exists and service "2" is
     * still current.
     */
    private Handler returnCarHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
            case 1:
                if (centerLatLng != null && "2".equals(serviceType)) {
                    loadLineNearbyCars();
                }
                break;
            default:
                break;
            }
        }
    };

}
