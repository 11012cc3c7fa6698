/*
 * Shows one driving order on an AMap map and moves the user through its stages: waiting for a
 * driver, driver on the way, trip in progress, payment, cancellation and the final fare breakdown.
 * loadOrderStatus posts to the server and hands the parsed map to showOrderInfo, which switches
 * panels on orderStatusCode and starts or stops a 5-second poll of the driver's position. Each
 * poll calls queryDriverLocations on the main thread, which updates per-car tracks and markers and
 * animates the car with a SmoothMoveMarker. Route searches serve two ends through the shared
 * routeMode field: a driver-to-pickup route that labels the moving car, and a
 * pickup-to-destination route whose distance and duration feed a price estimate. Payment goes
 * through payOrder, optionally with a coupon chosen in CouponsActivity, and the payReady flag
 * links the submit button, onActivityResult and onResume.
 */
package com.lanvelin.reservecar.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.animation.AlphaAnimation;
import com.amap.api.maps.model.animation.Animation;
import com.amap.api.maps.utils.SpatialRelationUtil;
import com.amap.api.maps.utils.overlay.SmoothMoveMarker;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.RouteSearch.DriveRouteQuery;
import com.amap.api.services.route.RouteSearch.FromAndTo;
import com.amap.api.services.route.RouteSearch.OnRouteSearchListener;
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
import com.lanvelin.reservecar.util.TimeFormatter;
import com.lanvelin.reservecar.util.ToastUtils;
import com.lanvelin.reservecar.widget.ConfirmDialog;
import com.lanvelin.reservecar.widget.DefaultListDialog;
import com.lanvelin.reservecar.widget.HeaderView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

/**
 * Activity that implements the route search listener itself, so every asynchronous drive-route
 * result arrives in onDriveRouteSearched.
 */
public class DrivingOrderActivity extends BaseActivity implements OnRouteSearchListener {

    private MapView mapView;
    private AMap aMap;
    private HeaderView headerView;
    private AppContext appContext;
    /**
     * True once the order is in the pay-the-remainder state (status 5) or a coupon has been
     * picked; while set, onResume skips reloading, and the submit button pays at once instead of
     * asking about coupons.
     */
    private boolean payReady = false;
    /**
     * Set only for a finished trip (status 10); startInfoAdapter reads it to choose the
     * end-of-trip text for the info window.
     */
    private boolean tripEnded = false;
    private String orderId;
    /**
     * Coupon count from the last payment-stage response; zero means submit pays without offering a
     * coupon.
     */
    private int couponCount = 0;
    private LatLng startPoint, endPoint;
    private RelativeLayout chooseLocationLayout, driverInfoLayout, payInfoLayout, cancelDialogLayout;
    private RelativeLayout driverInfoContainer;
    private TextView fromText, toText, orderTimeView, riderView, typeLabel,
            priceView, driverNameView, driverNumberView, carTypeView, cancelButton,
            couponMsgView, useCouponButton, payPriceView, balanceView, submitButton;
    private LinearLayout timeUserLayout, priceDetailLayout;
    private TextView priceDetailView;
    private View driverInfoDivider;
    private ImageView driverFaceView, callButton, messageButton;
    private Marker startMarker, endMarker;
    private RouteSearch routeSearch;
    private String expense, couponId, faceImageData;
    private String employeeId;
    private Timer pollTimer;
    /**
     * Per-car tracking state keyed by car_number; created lazily by the first poll, and
     * updateCarList iterates it, so it must exist before that call.
     */
    private Map<String, CarTrack> carTracks;
    /**
     * The first SmoothMoveMarker created by moveCar; while it is null the next move triggers a
     * driver-to-pickup route search instead of starting the animation directly.
     */
    private SmoothMoveMarker smoothMarker;
    private CarTrack currentCarTrack;
    /**
     * Car numbers from the latest poll responses; updateCarList compares against it to find cars
     * that dropped out of the response.
     */
    private List<String> carNumbers = new ArrayList<>();
    /**
     * Static fade-in markers keyed by car number, used before a car has two points to animate
     * between.
     */
    private Map<String, Marker> carMarkers = new HashMap<>();
    private float rating;
    private String commentary;

    /**
     * Created on the main thread, so messages sent from the Timer's background thread are handled
     * on the main thread, where map and view calls are allowed; what 1 means poll the driver
     * position.
     */
    private Handler pollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    queryDriverLocations();
                    break;
            }
        }
    };

    /**
     * Info window for the start and end markers; before the trip ends it shows one fixed text,
     * afterwards another, so the same adapter serves both markers.
     */
    AMap.InfoWindowAdapter startInfoAdapter = new AMap.InfoWindowAdapter() {

        @Override
        public View getInfoWindow(Marker marker) {
            // A new view is inflated on every call, so the text always reflects tripEnded at the
            // moment the window is shown.
            View view = getLayoutInflater().inflate(R.layout.map_info_window, null);
            TextView title = (TextView) view.findViewById(R.id.info_window_title);
            if (!tripEnded) {
                title.setText("\u4ece\u8fd9\u91cc\u51fa\u53d1");
            } else {
                title.setText("\u5230\u8fbe\u7ec8\u70b9");
            }
            return view;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Returning null here while getInfoWindow returns a view means the custom view
            // replaces the whole window frame.
            return null;
        }
    };

    /**
     * Info window for the moving car; it shows whatever title onDriveRouteSearched put on the
     * marker, the driver's distance and time to the pickup point.
     */
    AMap.InfoWindowAdapter carInfoAdapter = new AMap.InfoWindowAdapter() {

        @Override
        public View getInfoWindow(Marker marker) {
            View view = getLayoutInflater().inflate(R.layout.map_info_window, null);
            TextView title = (TextView) view.findViewById(R.id.info_window_title);
            title.setText(marker.getTitle());
            return view;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    };

    // 路径规划用途：1 为司机到起点的路线，2 为行程估价
    private int routeMode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        appContext = (AppContext) getApplicationContext();
        // An order id may be missing; loadOrderStatus then asks for the user's current order and
        // showOrderInfo fills the id from the response.
        orderId = this.getIntent().getStringExtra("orderId");
        initViews(savedInstanceState);
        initListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onActivityResult runs before onResume when returning from CouponsActivity; because it
        // sets payReady, the reload is skipped and the discounted submit text it wrote is not
        // overwritten.
        if (!payReady) {
            // The null check has to come first, because loadOrderStatus calls equals on its
            // argument, so null is passed on as an empty string.
            if (orderId != null && !orderId.equals("")) {
                loadOrderStatus(orderId);
            } else {
                loadOrderStatus("");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Cancelling the timer stops the TimerTask from posting poll messages to pollHandler after
        // the activity is gone.
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    private void initViews(Bundle savedInstanceState) {
        mapView = (MapView) findViewById(R.id.order_map);
        // The MapView must receive onCreate with the saved state before getMap is used.
        mapView.onCreate(savedInstanceState);
        // 初始化地图
        if (aMap == null) {
            aMap = mapView.getMap();
            setupMap();
        }
        headerView = (HeaderView) findViewById(R.id.order_hearder_div);
        headerView.showBackButton(this);
        chooseLocationLayout = (RelativeLayout) findViewById(R.id.order_choose_location_rl);
        fromText = (TextView) findViewById(R.id.choose_location_from_tx);
        toText = (TextView) findViewById(R.id.choose_location_to_tx);
        driverInfoLayout = (RelativeLayout) findViewById(R.id.order_driver_info_rl);
        timeUserLayout = (LinearLayout) findViewById(R.id.driver_info_time_user);
        driverInfoDivider = findViewById(R.id.driver_info_view01);
        driverInfoContainer = (RelativeLayout) findViewById(R.id.driver_info_all);
        driverFaceView = (ImageView) findViewById(R.id.driver_info_face);
        driverNameView = (TextView) findViewById(R.id.driver_info_name);
        driverNumberView = (TextView) findViewById(R.id.driver_info_number);
        carTypeView = (TextView) findViewById(R.id.driver_info_cartype);
        callButton = (ImageView) findViewById(R.id.driver_info_call);
        messageButton = (ImageView) findViewById(R.id.driver_info_msg);
        orderTimeView = (TextView) findViewById(R.id.driver_info_order_time);
        riderView = (TextView) findViewById(R.id.driver_info_order_rider);
        typeLabel = (TextView) findViewById(R.id.driver_info_yue_or_gong);
        priceView = (TextView) findViewById(R.id.driver_info_order_price);
        priceDetailLayout = (LinearLayout) findViewById(R.id.driver_info_order_price_detail_ll);
        priceDetailView = (TextView) findViewById(R.id.driver_info_order_price_detail);
        cancelButton = (TextView) findViewById(R.id.driver_info_order_cancel);
        payInfoLayout = (RelativeLayout) findViewById(R.id.order_pay_info_rl);
        couponMsgView = (TextView) findViewById(R.id.pay_info_coupon_msg);
        useCouponButton = (TextView) findViewById(R.id.pay_info_use_coupon);
        payPriceView = (TextView) findViewById(R.id.pay_info_order_price);
        balanceView = (TextView) findViewById(R.id.pay_info_balance);
        submitButton = (TextView) findViewById(R.id.pay_info_submit);
        cancelDialogLayout = (RelativeLayout) findViewById(R.id.order_cancel_dialog_rl);
    }

    /**
     * The RouteSearch is created here before any listener can fire, since searchRoute and moveCar
     * both use it once the first order response arrives.
     */
    private void initListeners() {
        routeSearch = new RouteSearch(this);
        routeSearch.setRouteSearchListener(this);
        submitButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // With coupons available and none chosen yet, a dialog offers to pick one; once
                // payReady is true (coupon picked or status 5) payment goes ahead with couponId,
                // which may still be null.
                if (couponCount > 0) {// 有优惠卷时弹出对话框
                    if (payReady) {
                        // Cleared before paying so that a later onResume reloads the order state
                        // again.
                        payReady = false;
                        payOrder(couponId);
                    } else {
                        ConfirmDialog dialog = new ConfirmDialog(DrivingOrderActivity.this, "\u4ed8\u6b3e", "\u662f\u5426\u4f7f\u7528\u4f18\u60e0\u5238?");
                        dialog.setPositiveButton("\u4f7f\u7528", new OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                Intent couponIntent = new Intent(DrivingOrderActivity.this, CouponsActivity.class);
                                Bundle extras = new Bundle();
                                extras.putString("fromPage", "1");
                                extras.putString("couponType", "3");
                                extras.putString("expense", expense);
                                couponIntent.putExtras(extras);
                                // Request code 1 is the one onActivityResult checks to read the
                                // chosen coupon.
                                startActivityForResult(couponIntent, 1);
                            }
                        });
                        dialog.setNegativeButton("\u4e0d\u4f7f\u7528", new OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                payReady = false;
                                payOrder(null);
                            }
                        });
                        dialog.show();
                    }
                } else { // 无优惠券时
                    payReady = false;
                    payOrder(null);
                }
            }
        });
        // Asks for confirmation before cancelling; the negative button's empty listener only lets
        // the dialog close.
        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ConfirmDialog dialog = new ConfirmDialog(DrivingOrderActivity.this, "\u5168\u5728\u7528\u8f66", "\u60a8\u786e\u5b9a\u8981\u53d6\u6d88\u8ba2\u5355\u4e48");
                dialog.setPositiveButton("\u786e\u5b9a", new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        cancelOrder();
                    }
                });
                dialog.setNegativeButton("\u53d6\u6d88", new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    }
                });
                dialog.show();
            }
        });
        useCouponButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent couponIntent = new Intent(DrivingOrderActivity.this, CouponsActivity.class);
                Bundle extras = new Bundle();
                extras.putString("fromPage", "1");
                extras.putString("couponType", "3");
                extras.putString("expense", expense);
                couponIntent.putExtras(extras);
                startActivityForResult(couponIntent, 1);
            }
        });
        callButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag holds the driver's phone number, set by showOrderInfo only once a driver
                // is assigned; without it the tap does nothing. ACTION_CALL dials straight away
                // and needs the CALL_PHONE permission.
                if (v.getTag() != null) {
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel://" + v.getTag().toString()));
                    startActivity(intent);
                }
            }
        });
        messageButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Opens the chat screen addressed to the driver's employeeId, which showOrderInfo
                // sets to "0" when the response has none.
                Intent intent = new Intent(DrivingOrderActivity.this, IMActivity.class);
                intent.putExtra("from", appContext.getUserPhone());
                intent.putExtra("to", employeeId);
                intent.putExtra("orderId", orderId);
                intent.putExtra("driverType", "5");
                intent.putExtra("showT", "true");
                startActivity(intent);
            }
        });
    }

    /**
     * 设置地图
     */
    private void setupMap() {
        aMap.getUiSettings().setMyLocationButtonEnabled(false);
        // 设置是否显示地图缩放按钮
        aMap.getUiSettings().setZoomControlsEnabled(false);
        // Starting zoom only; showStartMarker and showEndMarker later animate to level 12 around
        // their point.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(14));
        // 设置地图旋转手势
        aMap.getUiSettings().setRotateGesturesEnabled(false);
    }

    /**
     * Requires startPoint to be set; showOrderInfo parses it from pointOn just before calling
     * this.
     */
    private void showStartMarker() {
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(startPoint, 12));
        MarkerOptions markerOptions = new MarkerOptions()
                .icon(BitmapDescriptorFactory
                        .fromResource(R.drawable.start))
                .position(startPoint).draggable(false);
        startMarker = aMap.addMarker(markerOptions);
        // AMap keeps one info window adapter for the whole map, so the most recent
        // setInfoWindowAdapter call decides how every info window looks.
        aMap.setInfoWindowAdapter(startInfoAdapter);
        startMarker.showInfoWindow();
    }

    /**
     * 绘制终点
     */
    private void showEndMarker() {
        // clear removes every marker and overlay, including car markers, so only the end marker
        // remains on a finished trip.
        if (startMarker != null) {
            startMarker.remove();
        }
        aMap.clear();
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(endPoint, 12));
        MarkerOptions markerOptions = new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.end))
                .position(endPoint).draggable(false);
        endMarker = aMap.addMarker(markerOptions);
        // tripEnded is already true when this runs for status 10, so the shared adapter shows the
        // end-of-trip text.
        aMap.setInfoWindowAdapter(startInfoAdapter);
        endMarker.showInfoWindow();
    }

    /**
     * 获取订单状态详情
     */
    public void loadOrderStatus(String orderId) {
        showLoading(this, "");
        RequestParams param = new RequestParams();
        param.put("account", "");
        param.put("payLogic", "canCash");
        String url = ApiUrls.currentDrivingOrderUrl;

        if (!orderId.equals("")) {
            param.put("orderId", orderId);
            url = ApiUrls.assignmentDrivingOrderUrl;
        }

        HttpHelper.getClient().post(url, param,
                new TextHttpResponseHandler() {
                    @Override
                    public void onProgress(int bytesWritten, int totalSize) {
                        int percent = (100 * bytesWritten) / totalSize;
                    }

                    @Override
                    public void onFailure(int statusCode,
                                  Header[] headers, String responseBody, Throwable error) {
                        System.out.println("onFailure");
                        dismissLoading();
                        ToastUtils
                                .showToast(DrivingOrderActivity.this,
                                        responseBody);
                    }

                    @Override
                    public void onSuccess(int statusCode,
                                  Header[] headers, String responseBody) {
                        // Responses "0" and "" carry no order, so only the loading dialog is
                        // closed and the screen stays as it was.
                        if ("0".equals(responseBody)) {
                            dismissLoading();
                        } else if ("".equals(responseBody)) {
                            dismissLoading();
                        } else {
                            Map<String, String> entity = JsonUtil.parseMap(responseBody);
                            showOrderInfo(entity);
                            dismissLoading();
                        }
                    }
                });
    }

    /**
     * 付款
     */
    public void payOrder(String couponId) {
        showLoading(this, "");
        RequestParams params = new RequestParams();
        params.put("orderId", orderId);
        params.put("payLogic", "canCash");
        if (couponId != null && !couponId.equals("")) {
            params.put("couponId", couponId);
        }
        HttpHelper.getClient().post(ApiUrls.drivingPayUrl, params,
                new TextHttpResponseHandler() {
                    @Override
                    public void onProgress(int bytesWritten, int totalSize) {
                        int percent = (100 * bytesWritten) / totalSize;
                    }

                    @Override
                    public void onFailure(int statusCode,
                                  Header[] headers, String responseBody, Throwable error) {
                        if (loadingDialog != null) {
                            dismissLoading();
                        }
                        System.out.println("onFailure");
                        ToastUtils.showToast(
                                DrivingOrderActivity.this,
                                responseBody);
                    }

                    @Override
                    public void onSuccess(int statusCode,
                                  Header[] headers, String responseBody) {
                        if (loadingDialog != null) {
                            dismissLoading();
                        }
                        // The server answers with bare codes: "0" and "500" each get a fixed
                        // message with no reload, and any other text is shown as is, with a
                        // confirm that reloads the order.
                        if ("0".equals(responseBody)) {
                            ConfirmDialog dialog = new ConfirmDialog(
                                    DrivingOrderActivity.this, "\u8d39\u7528\u652f\u4ed8",
                                    "\u767b\u5f55\u72b6\u6001\u4e22\u5931\uff0c\u8bf7\u4ece\u65b0\u767b\u5f55");
                            dialog.setCancelable(false);
                            dialog.setPositiveButton("\u786e\u5b9a", null);
                            dialog.show();
                        } else if ("500".equals(responseBody)) {
                            ConfirmDialog dialog = new ConfirmDialog(
                                    DrivingOrderActivity.this, "\u8d39\u7528\u652f\u4ed8",
                                    "\u652f\u4ed8\u5f02\u5e38\uff0c\u8bf7\u91cd\u65b0\u652f\u4ed8");
                            dialog.setCancelable(false);
                            dialog.setPositiveButton("\u786e\u5b9a", null);
                            dialog.show();
                        } else {
                            ConfirmDialog dialog = new ConfirmDialog(
                                    DrivingOrderActivity.this, "\u8d39\u7528\u652f\u4ed8",
                                    responseBody);
                            dialog.setCancelable(false);
                            dialog.setPositiveButton("\u786e\u5b9a",
                                    new OnClickListener() {

                                        @Override
                                        public void onClick(
                                                View arg0) {
                                            loadOrderStatus(orderId);
                                        }
                                    });
                            dialog.show();
                        }
                    }
                });
    }

    /**
     * 取消订单
     */
    public void cancelOrder() {
        RequestParams params = new RequestParams();
        params.put("orderId", orderId);
        HttpHelper.getClient().post(ApiUrls.drivingCancelUrl, params,
                new TextHttpResponseHandler() {
                    @Override
                    public void onProgress(int bytesWritten, int totalSize) {
                        int percent = (100 * bytesWritten) / totalSize;
                    }

                    @Override
                    public void onFailure(int statusCode,
                                  Header[] headers, String responseBody, Throwable error) {
                        System.out.println("onFailure");
                        ToastUtils.showToast(
                                DrivingOrderActivity.this,
                                responseBody);
                    }

                    @Override
                    public void onSuccess(int statusCode,
                                  Header[] headers, String responseBody) {
                        ToastUtils.showToast(
                                DrivingOrderActivity.this, responseBody);
                        if ("\u53d6\u6d88\u6210\u529f".equals(responseBody)) {
                            loadOrderStatus(orderId);
                        }
                    }
                });
    }

    /**
     * 根据订单状态不同提示不同信息
     */
    private void showOrderInfo(Map<String, String> orderInfo) {
        String status = orderInfo.get("orderStatusCode");
        headerView.showTitle("\u5168\u5728\u7528\u8f66");
        // When the activity was opened without an id, the id from the response is kept so
        // payOrder, cancelOrder and the chat screen can use it.
        if (orderId == null || orderId.equals("")) {
            orderId = orderInfo.get("orderId");
        }
        priceView.setText(orderInfo.get("expense"));
        expense = orderInfo.get("expense");
        fromText.setText(orderInfo.get("startPoint"));
        toText.setText(orderInfo.get("endPoint"));
        riderView.setText(orderInfo.get("linkName"));
        String start = orderInfo.get("pointOn");
        String end = orderInfo.get("pointOff");
        // pointOn is "lat;lng", for example "31.23;121.47" gives LatLng(31.23, 121.47); parsing
        // only while startMarker is null keeps repeated reloads from adding a second start marker.
        if (startMarker == null) {
            startPoint = new LatLng(
                    Double.parseDouble(start.split(";")[0]),
                    Double.parseDouble(start.split(";")[1]));
            showStartMarker();
        }
        if (!TextUtils.isEmpty(orderInfo.get("reservationTime"))) {
            orderTimeView.setText(orderInfo.get("reservationTime"));
        }
        typeLabel.setText("\u7ea6");
        // Before a driver is assigned, the driver card is hidden and the pickup-to-destination
        // route is searched so the price can be estimated.
        if (status.equals("0") || status.equals("1")) {
            headerView.showTitle("\u7b49\u5f85\u63a5\u5355");
            driverInfoLayout.setVisibility(View.VISIBLE);
            driverInfoContainer.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
            driverInfoDivider.setVisibility(View.GONE);
            // pointOff uses the same "lat;lng" form as pointOn; searchRoute parses it and sets
            // routeMode to 2.
            searchRoute(startPoint, end);
        } else {
            driverInfoDivider.setVisibility(View.VISIBLE);
            driverNameView.setText(orderInfo.get("driver"));
            driverNumberView.setText(orderInfo.get("carNumber"));
            carTypeView.setText(orderInfo.get("carTypeName"));
            callButton.setTag(orderInfo.get("phone"));
            // Missing or empty employee_id becomes "0", which is what the chat screen and the
            // position poll receive.
            employeeId = TextUtils.isEmpty(orderInfo.get("employee_id")) ? "0" : orderInfo.get("employee_id");
            // Cancelled (9) and finished (10) orders stop polling; any other driver state starts
            // one timer, and the null check keeps reloads from starting a second one.
            if (status.equals("9") || status.equals("10")) {
                if (pollTimer != null) {
                    pollTimer.cancel();
                    pollTimer = null;
                }
                messageButton.setVisibility(View.GONE);
            } else {
                if (pollTimer == null) {
                    pollTimer = new Timer();
                    startPolling();
                }
            }
            // The face is a Base64 image; a decode error is only printed and the previous image
            // stays.
            if (orderInfo.get("face") != null
                    && orderInfo.get("face").length() > 0) {
                faceImageData = orderInfo.get("face");
                try {
                    byte[] bytes = Base64.decode(orderInfo.get("face").getBytes(), Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    driverFaceView.setImageBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Status 2 keeps the cancel button, status 3 hides it; both re-run the route search so
            // the estimate stays shown.
            if (status.equals("2")) {
                searchRoute(startPoint, end);
                headerView.showTitle("\u7b49\u5f85\u53f8\u673a");
                driverInfoLayout.setVisibility(View.VISIBLE);
                driverInfoContainer.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
            } else if (status.equals("3")) {
                searchRoute(startPoint, end);
                headerView.showTitle("\u5df2\u4e0a\u8f66");
                driverInfoLayout.setVisibility(View.VISIBLE);
                driverInfoContainer.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
            } else if (status.equals("4")) {
                headerView.showTitle("\u5230\u8fbe\u7ec8\u70b9");
                driverInfoLayout.setVisibility(View.GONE);
                payPriceView.setText(expense);
                balanceView.setText("\u4f59\u989d" + orderInfo.get("userBalance") + "\u5143");
                submitButton.setText(getResources().getString(R.string.pay_confirm_text) + expense + getResources().getString(R.string.yuan));
                payInfoLayout.setVisibility(View.VISIBLE);
                // couponsCount is parsed only when present and not "0", so in those cases
                // couponCount keeps its earlier value; a non-numeric value would throw from
                // parseInt.
                String couponCounts = orderInfo.get("couponsCount");
                if (couponCounts != null && !couponCounts.equals("") && !couponCounts.equals("0")) {
                    couponCount = Integer.parseInt(couponCounts);
                    if (couponCount > 0) {
                        useCouponButton.setVisibility(View.VISIBLE);
                    }
                }
            } else if (status.equals("5")) {
                headerView.showTitle("\u5230\u8fbe\u7ec8\u70b9");
                driverInfoLayout.setVisibility(View.GONE);
                couponMsgView.setVisibility(View.GONE);
                useCouponButton.setVisibility(View.GONE);
                payPriceView.setText(expense);
                balanceView.setText("\u4f59\u989d" + orderInfo.get("userBalance") + "\u5143");
                // Status 5 sets payReady, so submit pays immediately and onResume no longer
                // reloads; the button text comes straight from the surplus field.
                payReady = true;
                String couponCounts;
                submitButton.setText(orderInfo.get("surplus"));
                payInfoLayout.setVisibility(View.VISIBLE);
                couponCounts = orderInfo.get("couponsCount");
                if (couponCounts != null && !couponCounts.equals("") && !couponCounts.equals("0")) {
                    couponCount = Integer.parseInt(couponCounts);
                    if (couponCount > 0) {
                        useCouponButton.setVisibility(View.VISIBLE);
                    }
                }
            } else if (status.equals("9")) {
                headerView.showTitle("\u53d6\u6d88\u8ba2\u5355");
                chooseLocationLayout.setVisibility(View.GONE);
                driverInfoLayout.setVisibility(View.GONE);
                payInfoLayout.setVisibility(View.GONE);
                cancelDialogLayout.setVisibility(View.VISIBLE);
                messageButton.setVisibility(View.GONE);
                if (startMarker != null) {
                    startMarker.remove();
                }
            } else if (status.equals("10")) {
                headerView.showTitle("\u884c\u7a0b\u7ed3\u675f");
                typeLabel.setText("\u5171");
                // Each piece ends with a comma and the duration piece is always added last, so the
                // substring drops exactly that trailing comma.
                String priceDetail = "";
                if (!TextUtils.isEmpty(orderInfo.get("startPrice"))) {
                    priceDetail += orderInfo.get("startPriceDescribe") + orderInfo.get("startPrice") + "\u5143,";
                }
                priceDetail += "\u603b\u8ba1\u91cc\u7a0b" + orderInfo.get("mileage") + "\u516c\u91cc,";
                priceDetail += "\u603b\u8fd0\u884c\u65f6\u957f" + orderInfo.get("duration") + ",";

                priceDetailView.setText(priceDetail.substring(0, priceDetail.length() - 1));
                priceDetailView.setVisibility(View.VISIBLE);
                timeUserLayout.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                driverInfoLayout.setVisibility(View.VISIBLE);
                payInfoLayout.setVisibility(View.GONE);
                messageButton.setVisibility(View.GONE);
                // A judgment of "-1" leaves rating and commentary untouched; any other value must
                // parse as a float.
                if (!"-1".equals(orderInfo.get("judgment"))) {
                    rating =
                            Float.parseFloat(orderInfo.get("judgment"));
                    commentary = orderInfo.get("commentary");
                }
                payReady = false;
                // tripEnded must be true before showEndMarker runs, because the shared info window
                // adapter reads it when the end marker's window is shown.
                tripEnded = true;
                if (endMarker == null) {
                    endPoint = new LatLng(
                            Double.parseDouble(end.split(";")[0]),
                            Double.parseDouble(end.split(";")[1]));
                    showEndMarker();
                }
                // Rows for the fare dialog, each holding a label, a value and a flag; the dialog
                // captures this final list when it is opened.
                final ArrayList<String[]> details = new ArrayList<String[]>();
                // 总计费用
                String[] expense = {"\u603b\u8ba1\u8d39\u7528"
                        , orderInfo.get("expense") + "\u5143", ""};
                // 总计里程
                String[] mileage = {"\u603b\u8ba1\u91cc\u7a0b"
                        , orderInfo.get("mileage") + "\u516c\u91cc", ""};
                // 总运行时长
                String[] duration = {"\u603b\u8fd0\u884c\u65f6\u957f"
                        , orderInfo.get("duration"), ""};
                details.add(expense);
                details.add(mileage);
                details.add(duration);
                // 服务前等时
                String[] waitFreeBefore = {orderInfo.get("waitFreeBefore")
                        , TimeFormatter.formatTime(orderInfo.get("waitTimeBefore")), ""};
                details.add(waitFreeBefore);
                // 服务中等时
                String[] waitFreeDuring = {"\u670d\u52a1\u4e2d\u7b49\u65f6"
                        , TimeFormatter.formatTime(orderInfo.get("waitTimeDuring")), ""};
                details.add(waitFreeDuring);
                // 起步价
                if (orderInfo.get("startPrice") != null && !orderInfo.get("startPrice").equals("")) {
                    String[] start_price = {orderInfo.get("startPriceDescribe")
                            , orderInfo.get("startPrice") + "\u5143", ""};
                    // 里程费
                    String[] mileage_price = {orderInfo.get("mileageDescribe")
                            , orderInfo.get("mileagePrice") + "\u5143", ""};
                    details.add(start_price);
                    details.add(mileage_price);
                }
                // 服务前等时费
                String[] waitPriceBefore = {"\u670d\u52a1\u524d\u7b49\u65f6\u8d39"
                        , orderInfo.get("waitPriceBefore") + "\u5143", ""};
                details.add(waitPriceBefore);
                // 服务中等时费
                String[] waitPriceDuring = {"\u670d\u52a1\u4e2d\u7b49\u65f6\u8d39"
                        , orderInfo.get("waitPriceDuring") + "\u5143", ""};
                details.add(waitPriceDuring);
                // 超公里费
                if (orderInfo.get("mileageOutPrice") != null && !orderInfo.get("mileageOutPrice").equals("")) {
                    String[] mileageOutDescribe = {orderInfo.get("mileageOutDescribe")
                            , orderInfo.get("mileageOutPrice") + "\u5143", ""};
                    details.add(mileageOutDescribe);
                }
                // 夜间费
                if (orderInfo.get("nightPrice") != null && !orderInfo.get("nightPrice").equals("")) {
                    String[] nightDescribe = {orderInfo.get("nightDescribe")
                            , orderInfo.get("nightPrice") + "\u5143", ""};
                    details.add(nightDescribe);
                }

                // 线上支付
                if (orderInfo.get("onlinePay") != null && !orderInfo.get("onlinePay").equals("")) {
                    String[] nightDescribe = {orderInfo.get("onlinePayType")
                            , orderInfo.get("onlinePay") + "\u5143", "SIGN"};
                    details.add(nightDescribe);
                }

                if (orderInfo.get("realPay") != null && !orderInfo.get("realPay").equals("")) {
                    String[] nightDescribe = {orderInfo.get("realPayType")
                            , orderInfo.get("realPay") + "\u5143", "SIGN"};
                    details.add(nightDescribe);
                }

                // 优惠卷付款
                if (orderInfo.get("couponsPay") != null && !orderInfo.get("couponsPay").equals("")) {
                    String[] nightDescribe = {orderInfo.get("couponsPayType")
                            , orderInfo.get("couponsPay") + "\u5143", "SIGN"};
                    details.add(nightDescribe);
                }

                // 现金付款
                if (orderInfo.get("cashPay") != null && !orderInfo.get("cashPay").equals("")) {
                    String[] nightDescribe = {orderInfo.get("cashPayType")
                            , orderInfo.get("cashPay") + "\u5143", "SIGN"};
                    details.add(nightDescribe);
                }
                priceDetailLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog title uses the expense field, the order total from this
                        // response.
                        DefaultListDialog dialog = new DefaultListDialog(DrivingOrderActivity.this, DrivingOrderActivity.this.expense + "\u5143", details);
                        dialog.show();
                    }
                });
            }
        }
    }

    /**
     * 基于高德地图路径规划
     */
    private void searchRoute(LatLng start, String end) {
        if (start != null
                && !TextUtils.isEmpty(end)) {
            // The result is routed by routeMode's value when onDriveRouteSearched runs, not when
            // the query is sent.
            routeMode = 2;
            FromAndTo fromAndTo = new FromAndTo(
                    CoordinateUtils.toLatLonPoint(start),
                    CoordinateUtils.toLatLonPoint(new LatLng(Double.parseDouble(end.split(";")[0])
                            , Double.parseDouble(end.split(";")[1]))));
            DriveRouteQuery driveRouteQuery = new DriveRouteQuery(
                    fromAndTo, 2, null,
                    null, "");
            routeSearch.calculateDriveRouteAsyn(driveRouteQuery);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (loadingDialog != null) {
            dismissLoading();
        }
        // CouponsActivity returns couponId and couponValue; the submit text shows expense minus
        // the coupon, clamped at zero, and payReady lets the next tap pay with this coupon.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            couponId = data.getStringExtra("couponId");
            String couponValue = data.getStringExtra("couponValue");
            couponMsgView.setText("\u4f18\u60e0\u5238\u5df2\u7701" + couponValue + "\u5143");
            couponMsgView.setVisibility(View.VISIBLE);
            // Both strings must be numeric; for example expense "25.5" and couponValue "10" give
            // 15.5, while "25" and "30" give -5, which is shown as 0.
            double price = new BigDecimal(java.lang.Double.valueOf(expense)).subtract(new BigDecimal(java.lang.Double.valueOf(couponValue))).doubleValue();
            if (price <= 0) {
                submitButton.setText(getResources().getString(R.string.pay_confirm_text) + "0" + getResources().getString(R.string.yuan));
            } else {
                submitButton.setText(getResources().getString(R.string.pay_confirm_text) + price + getResources().getString(R.string.yuan));
            }
            payReady = true;
        }
    }

    private void startPolling() {
        // First run at once, then every 5000 ms; each run only posts a message, so the network
        // call and map updates happen on the main thread.
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 1;
                pollHandler.sendMessage(msg);
            }
        }, 0, 5000);
    }

    /**
     * Fetches the assigned driver's position and moves that car's marker, posting employeeId and
     * expecting error "0" with a correspond list of positions carrying car_number, lat, lng and
     * duration.
     */
    private void queryDriverLocations() {
        if (carTracks == null) {
            carTracks = new HashMap<>();
        }
        RequestParams params = new RequestParams();
        params.put("employeeId", employeeId);
        HttpHelper.getClient().post(ApiUrls.driverPositionUrl,
                params, new TextHttpResponseHandler() {

                    @Override
                    public void onProgress(int bytesWritten, int totalSize) {
                        int percent = (100 * bytesWritten) / totalSize;
                        System.out.println(percent);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                  String responseBody, Throwable error) {
                        System.out.println(responseBody);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                  String responseBody) {
                        Map<String, String> orderEntity = JsonUtil.parseMap(responseBody);
                        if ("0".equals(orderEntity.get("error"))) {
                            // 刷新位置信息
                            List<Map<String, String>> drivers = JsonUtil.parseList(orderEntity.get("correspond"));
                            // updateCarList runs even for an empty list, so markers of cars
                            // missing from this response are removed every poll.
                            updateCarList(drivers != null ? drivers : new ArrayList<Map<String, String>>());
                            if (drivers != null && drivers.size() > 0) {
                                // Only the first position in the list is processed.
                                for (int i = 0; i < 1; i++) {
                                    Map<String, String> pos = drivers.get(i);
                                    if (carTracks.get(pos.get("car_number")) != null) {
                                        CarTrack carTrack = carTracks.get(pos.get("car_number"));
                                        carTrack.setDuration(pos.get("duration"));
                                        // A known car with no stored point gets its first point
                                        // but no marker yet; the next poll either draws a static
                                        // marker or starts animating.
                                        if (carTrack.getPoints() == null
                                                || carTrack.getPoints().size() == 0) {
                                            List<LatLng> points = new ArrayList<>();
                                            points.add(new LatLng(Double.parseDouble(pos.get("lat")),
                                                    Double.parseDouble(pos.get("lng"))));
                                            carTrack.setPoints(points);
                                        } else {
                                            LatLng tempPoint = carTrack.getPoints()
                                                    .get(carTrack.getPoints().size() - 1);
                                            LatLng nePoint = new LatLng(Double.parseDouble(pos.get("lat")),
                                                    Double.parseDouble(pos.get("lng")));
                                            // Exact comparison of the last stored point with the
                                            // new one: an unchanged position draws a static marker
                                            // only if the car still has a single point.
                                            if (!isPositionChanged(tempPoint, nePoint)) {
                                                // 只有一个点时新增一个marker
                                                if (carTrack.getPoints().size() == 1) {
                                                    addCarMarker(carTrack);
                                                }
                                                // Returns from onSuccess, so an unchanged position
                                                // neither records the car number nor moves the car.
                                                return;
                                            } else {
                                                // The track is reset to the last point and the new
                                                // point, so each move animates only the latest step,
                                                // for example (30.10, 120.20) to (30.11, 120.21).
                                                List<LatLng> points = new ArrayList<>();
                                                points.add(tempPoint);
                                                points.add(nePoint);
                                                carTrack.setPoints(points);
                                            }
                                        }
                                        carTracks.put(pos.get("car_number"), carTrack);
                                        carNumbers.add(pos.get("car_number"));
                                        moveCar(carTrack);
                                    } else {
                                        // A car seen for the first time starts with one point and
                                        // a fading static marker; it can animate only after a
                                        // later poll reports a different position.
                                        CarTrack carTrack = new CarTrack();
                                        List<LatLng> points = new ArrayList<>();
                                        points.add(new LatLng(Double.parseDouble(pos.get("lat")),
                                                Double.parseDouble(pos.get("lng"))));
                                        carTrack.setPoints(points);
                                        carTrack.setCarNumber(pos.get("car_number"));
                                        carTrack.setDuration(pos.get("duration"));
                                        carTracks.put(pos.get("car_number"), carTrack);
                                        carNumbers.add(pos.get("car_number"));
                                        addCarMarker(carTrack);
                                    }
                                }
                            }
                        }
                    }
                });
    }

    /**
     * 更新司机列表
     */
    private void updateCarList(List<Map<String, String>> drivers) {
        List<String> tmp = new ArrayList<>();
        for (Map<String, String> driver : drivers) {
            tmp.add(driver.get("car_number"));
        }
        // 清除无用的marker
        for (Map.Entry<String, Marker> entry : carMarkers.entrySet()) {
            Marker marker = entry.getValue();
            marker.destroy();
            carMarkers.remove(entry);
        }
        // 清除无用的司机信息
        carNumbers.removeAll(tmp);
        for (Map.Entry<String, CarTrack> entry : carTracks.entrySet()) {
            SmoothMoveMarker smoothMarker = entry.getValue().getSmoothMarker();
            if (carNumbers != null
                    && carNumbers.contains(entry.getKey())
                    && smoothMarker != null) {
                smoothMarker.destroy();
                entry.getValue().setSmoothMarker(null);
            }
        }
        carNumbers.addAll(tmp);
    }

    /**
     * 司机位置是否发生变化
     */
    private boolean isPositionChanged(LatLng point1, LatLng point2) {
        // Returns false if either point is null; otherwise true when latitude or longitude differ
        // exactly, so (30.1, 120.2) against (30.1, 120.2) is unchanged.
        return point1 != null && point2 != null
                && (point1.latitude != point2.latitude
                || point1.longitude != point2.longitude);
    }

    /**
     * 平滑移动车辆marker
     */
    public void moveCar(CarTrack car) {
        List<LatLng> points = car.getPoints();
        if (points != null && points.size() > 1) {
            SmoothMoveMarker smoothMarker;
            if (car.getSmoothMarker() == null) {
                // A car without its own SmoothMoveMarker gets a new one on the map; later moves
                // reuse the one stored on the track.
                smoothMarker = new SmoothMoveMarker(aMap);
            } else {
                smoothMarker = car.getSmoothMarker();
            }
            smoothMarker.setDescriptor(BitmapDescriptorFactory
                    .fromResource(R.drawable.car_red));
            // The second-to-last point is the car's previous position, the start of the segment to
            // animate.
            LatLng drivePoint = points.get(points.size() - 2);
            Pair<Integer, LatLng> pair = SpatialRelationUtil
                    .calShortestDistancePoint(points, drivePoint);
            // The sublist starts at the index the library reports as nearest to drivePoint, and
            // that slot is set to drivePoint so the animation begins exactly at the previous
            // position.
            points.set(pair.first, drivePoint);
            List<LatLng> subList = points.subList(pair.first, points.size());
            smoothMarker.setPoints(subList);
            // The library takes this in seconds, the same as the 5000 ms poll period, so each step
            // ends about when the next position arrives.
            smoothMarker.setTotalDuration(5);
            // For the first car, the animation is held until the route result in
            // onDriveRouteSearched adds the distance and time title; later moves start straight
            // away.
            if (this.smoothMarker == null) {
                this.smoothMarker = smoothMarker;
                currentCarTrack = car;
                // 路径规划
                routeMode = 1;
                FromAndTo fromAndTo = new FromAndTo(CoordinateUtils.toLatLonPoint(drivePoint),
                        CoordinateUtils.toLatLonPoint(startPoint));
                DriveRouteQuery driveRouteQuery = new DriveRouteQuery(fromAndTo,
                        2, null, null, "");
                routeSearch.calculateDriveRouteAsyn(driveRouteQuery);
            } else {
                smoothMarker.startSmoothMove();
                car.setSmoothMarker(smoothMarker);
            }
        }
    }

    /**
     * 添加车辆markerOptions
     */
    private void addCarMarker(CarTrack carTrack) {
        // Only a track with exactly one point gets a static marker; it fades from alpha 0 to 1
        // over 600 ms and replaces any earlier marker stored for the same car number.
        List<LatLng> points = carTrack.getPoints();
        if (points != null && points.size() == 1) {
            BitmapDescriptor descriptor = BitmapDescriptorFactory
                    .fromResource(R.drawable.car_red);
            double lon = Double.valueOf(points.get(0).longitude);
            double lat = Double.valueOf(points.get(0).latitude);
            MarkerOptions carMarker = new MarkerOptions();
            carMarker.position(new LatLng(lat, lon)).icon(descriptor);
            Animation animation = new AlphaAnimation(0, 1);
            animation.setDuration(600);
            Marker marker = aMap.addMarker(carMarker);
            marker.setAnimation(animation);
            marker.startAnimation();
            carMarkers.put(carTrack.getCarNumber(), marker);
        }
    }

    @Override
    public void onBusRouteSearched(BusRouteResult result, int errorCode) {
    }

    @Override
    public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {
        // Failed searches and empty results are ignored, so neither the car label nor the estimate
        // changes.
        if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getPaths() != null
                    && result.getPaths().size() > 0) {
                switch (routeMode) {
                    case 1:
                        // Mode 1 labels the moving car with the first path's distance and time,
                        // switches the map to carInfoAdapter, and only then starts the animation
                        // held back by moveCar.
                        DrivePath drivePath = result.getPaths().get(0);
                        MarkerOptions options = new MarkerOptions();
                        // The duration is in seconds and divided with integer arithmetic: 300
                        // gives 5 minutes, 90 gives 1, and anything up to 60 is shown as 1.
                        long duration = drivePath.getDuration() > 60
                                ? drivePath.getDuration() / 60 : 1;
                        options.title("\u8ddd\u79bb" + drivePath.getDistance() + "\u7c73"
                                + ",\u7528\u65f6" + duration + "\u5206\u949f");
                        smoothMarker.getMarker().setMarkerOptions(options);
                        aMap.setInfoWindowAdapter(carInfoAdapter);
                        smoothMarker.getMarker().showInfoWindow();
                        smoothMarker.startSmoothMove();
                        // Storing the marker on the track lets the next moveCar for this car reuse
                        // it rather than create another.
                        currentCarTrack.setSmoothMarker(smoothMarker);
                        break;
                    case 2:
                        drivePath = result.getPaths().get(0);
                        // Mode 2 turns the first path's metres and seconds into a price estimate.
                        calculateEstimatedPrice(drivePath.getDistance(), drivePath.getDuration());
                        break;
                }
            }
        }
    }

    @Override
    public void onRideRouteSearched(RideRouteResult result, int errorCode) {
    }

    @Override
    public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {
    }

    /**
     * 估价
     */
    private void calculateEstimatedPrice(final float distance, final long time) {
        ImHelper helper = new ImHelper(getApplicationContext());
        String cityCode;
        // The city code comes from the application context first, then from the value stored under
        // CITYCODE, and is "0" when both are empty.
        if (!TextUtils.isEmpty(appContext.getCityCode())) {
            cityCode = appContext.getCityCode();
        } else if (TextUtils.isEmpty(helper.getString("CITYCODE"))) {
            cityCode = "0";
        } else {
            cityCode = helper.getString("CITYCODE");
        }
        RequestParams params = new RequestParams();
        params.put("distance", Float.valueOf(distance));
        params.put("duration", time);
        params.put("pointOn", "0;0");
        params.put("carType", "");
        params.put("cityCode", cityCode);
        HttpHelper.getClient().post(ApiUrls.drivingForecastUrl, params,
                new TextHttpResponseHandler() {
                    @Override
                    public void onProgress(int bytesWritten, int totalSize) {
                        int percent = (100 * bytesWritten) / totalSize;
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                  String responseBody, Throwable error) {
                        // Local formula: round(km) times 3, plus 18, plus half the whole minutes
                        // with integer division; for example 5400 m and 900 s give 5*3 + 18 + 15/2
                        // = 15 + 18 + 7 = 40.
                        int expense = Math.round(distance / 1000) * 3 + 18 + Math.round(time / 60) / 2;
                        priceView.setText(String.valueOf(expense));
                        DrivingOrderActivity.this.expense = String.valueOf(expense);
                        dismissLoading();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                  String responseBody) {
                        dismissLoading();
                        // "0" means no server price, so the local formula is used; a non-empty
                        // answer is shown as the price, and an empty one leaves the price as it
                        // was.
                        if (responseBody.equals("0")) {
                            int expense = Math.round(distance / 1000) * 3 + 18 + Math.round(time / 60) / 2;
                            priceView.setText(String.valueOf(expense));
                            DrivingOrderActivity.this.expense = String.valueOf(expense);
                        } else if (!TextUtils.isEmpty(responseBody)) {
                            priceView.setText(responseBody);
                            DrivingOrderActivity.this.expense = responseBody;
                        }
                    }
                });
    }
}
