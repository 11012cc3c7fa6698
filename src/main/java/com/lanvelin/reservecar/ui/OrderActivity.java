/*
 * Shows one ride order on an AMap map and takes the user through paying for it. loadOrderInfo
 * posts to an endpoint chosen by userOrderType and by whether an orderId is known. refreshOrder
 * then switches on orderStatusCode to show or hide the driver, payment and cancelled panels, place
 * the start and end markers, start or stop the five-second driver-position polling, and request
 * drive routes whose results arrive in onDriveRouteSearched. Payment runs from the pay button
 * through an optional coupon pick (onActivityResult), then a server pre-check in payOrder, then
 * either payWithCoupon or payByMethod and one of its WeChat, Alipay, online or wallet flows. The
 * fields expense, userBalance, couponId, couponValue and couponUsed carry state between these
 * asynchronous steps, and a finished payment reloads the order.
 */
package com.lanvelin.reservecar.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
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
import com.amap.api.services.route.WalkRouteResult;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.drarobex.sdk.Activity.WYCActivity;
import com.drarobex.sdk.Interface.CallBackToQz;
import com.drarobex.sdk.Model.Router;
import com.drarobex.sdk.Utils.DraroBexManager;
import com.tencent.mm.sdk.g.d;
import com.lanvelin.reservecar.AppContext;
import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.WelcomeActivity;
import com.lanvelin.reservecar.model.CarTrack;
import com.lanvelin.reservecar.net.ApiUrls;
import com.lanvelin.reservecar.net.HttpHelper;
import com.lanvelin.reservecar.net.JsonUtil;
import com.lanvelin.reservecar.util.CoordinateUtils;
import com.lanvelin.reservecar.util.DecimalInputFilter;
import com.lanvelin.reservecar.util.ImHelper;
import com.lanvelin.reservecar.util.PayResult;
import com.lanvelin.reservecar.util.ToastUtils;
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

public class OrderActivity extends BaseActivity implements RouteSearch.OnRouteSearchListener {

	private HeaderView headerView;
	private RelativeLayout chooseLocationLayout;   //选择地点区域
	private RelativeLayout driverInfoLayout;	   //司机信息
	private RelativeLayout payInfoLayout;          //付款区域
	/**
	 * Made visible only when refreshOrder sees status "9", after the other three panels are
	 * hidden.
	 */
	private RelativeLayout cancelDialogLayout;

	private TextView fromText;
	private TextView toText;

	private RelativeLayout driverInfoAllLayout;
	private LinearLayout timeUserLayout;
	private View driverInfoView;

	private ImageView driverFaceImage;
	private TextView driverNameText;
	private TextView driverNumberText;
	private TextView driverCarTypeText;
	private ImageView callImage;
	private ImageView msgImage;

	private TextView orderTimeText;		//预定时间
	private TextView riderText;		//乘车人
	private TextView rideTypeText;        //约车 / 拼车
	private TextView priceText;			//费用
	private TextView distanceUnitText;	//费用单位  元 / 公里
	private LinearLayout priceDetailLayout;
	private TextView priceDetailText;
	private LinearLayout judgmentLayout; //评价
	private TextView judgmentStatusText;  //评价状态 - 已评价/去评价
	private TextView cancelText;

	private TextView payPriceText;//支付区域	支付费用
	private EditText payPriceEdit;
	private TextView balanceText;   //支付区域	余额
	private TextView couponMsgText;   //支付区域　优惠券已省＊＊＊元

	private TextView useCouponText; //支付区域 选择优惠券
	private RadioGroup payTypeGroup;//支付区域	支付方式
	private RadioButton zhenxingRadio;
	private TextView payButton;//支付区域	支付按钮
	/**
	 * Set true only by onActivityResult once a coupon comes back from CouponsActivity; while true,
	 * onResume skips the reload that would overwrite the discounted button text. Cleared by the
	 * pay button, by typing a new amount when userOrderType is "2", and by a status "10" refresh.
	 */
	private boolean couponUsed=false;

	private AppContext appContext;
	private String orderId;			//订单号
	/**
	 * Holds "", "1" or "2"; it is never null because onCreate maps a missing extra to "". It picks
	 * every server URL, the coupon type sent to CouponsActivity, whether routes are searched, and
	 * whether the fare is typed by the user ("2") or taken from the server.
	 */
	private String userOrderType;
	/**
	 * Fare as a decimal string. The server response replaces it on every refresh, a route-based
	 * estimate can replace it while the order waits, and for type "2" a drive-route result sets it
	 * to "".
	 */
	private String expense; //花费
	/**
	 * Filled only from status "4" and "5" responses, so it stays null until the order reaches a
	 * payment state.
	 */
	private String userBalance; //用户余额
	/**
	 * Driver id from the order, defaulted to "0" when the server sends none; sent as employeeId on
	 * every position poll.
	 */
	private String employeeId; //匹配到的司机id
	/**
	 * Coupon picked in CouponsActivity. payByMethod also overwrites it with whatever id the
	 * payment flow passes in, which can be null.
	 */
	private String couponId; //优惠券id
	private String couponValue; // 使用优惠券省去的金额

	private String driverFace;
	/**
	 * Stays 0 until a status "10" response carries a judgment other than "-1"; handed to
	 * EvaluateActivity together with commentary.
	 */
	private float judgmentScore; //评价得分
	private String commentary; //评价内容
	private LatLng startLatLng;
	private Marker startMarker;
	private LatLng endLatLng;
	private Marker endMarker;
	private String carType;
	/**
	 * Wallet balance string, set only when the wallet radio is made visible; payWithWallet
	 * subtracts the server's totalFee from it before opening the wallet SDK.
	 */
	private String pingAnBalance;
	/**
	 * Non-null exactly while polling is active. refreshOrder creates it for in-progress statuses,
	 * and refreshOrder or onDestroy cancel it, so repeated reloads never start a second timer.
	 */
	private Timer pollTimer;

	/** 地图*/
	private MapView mapView;
	private AMap aMap;

	/** 微信支付*/
	final com.tencent.mm.sdk.g.a_2 wxApi = d.a(this, null);
	/**
	 * Created in onCreate; payWithWeChat fills its fields from the server response before
	 * launchWeChatPay hands it to wxApi.
	 */
	com.tencent.mm.sdk.f.a_2 payReq;

	/** 优惠券数量*/
	private int couponCount=0;

	/**
	 * Runs on the main thread. what=1 carries the Alipay result map posted from the background pay
	 * thread, what=2 shows msg.obj in a toast, and what=3 starts the WeChat payment once
	 * payWithWeChat has filled payReq.
	 */
	private Handler payHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
				case 1:{
					PayResult payResult = new PayResult((Map<String,String>)msg.obj);
					payResult.getResultInfo();
					String resultStatus = payResult.getResultStatus();
					// resultStatus 为“9000”代表支付成功
					if (TextUtils.equals(resultStatus, "9000")){
						Toast.makeText(OrderActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
						// Announces a successful payment to other parts of the app before this
						// screen reloads the order.
						Intent counpRefresh=new Intent("com.lanvelin.reservecar.Action.PaySueecss");
						counpRefresh.putExtra("message","1");
						sendBroadcast(counpRefresh);
						// An empty id makes loadOrderInfo ask for the user's current order instead
						// of a specific one.
						if(orderId!=null&&!orderId.equals("")){
							loadOrderInfo(orderId);
						}else{
							loadOrderInfo("");
						}

					}else if( TextUtils.equals(resultStatus, "8000") ){
						Toast.makeText(OrderActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
					}else{
						// 其他值判断为支付失败
						Toast.makeText(OrderActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
					}
					break;
				}
				case 2:{
					Toast.makeText(OrderActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
					break;
				}
				case 3:
					launchWeChatPay();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Car numbers kept between polls. removeStaleCars uses what is left after removing the current
	 * numbers to decide which moving markers to destroy.
	 */
	private List<String> carNumbers = new ArrayList<>();
	/**
	 * One CarTrack per car number. Created on the first poll; entries are only added or updated,
	 * never removed.
	 */
	private Map<String, CarTrack> carMap;
	/**
	 * Fade-in markers for cars that have only one known point. Every poll destroys and empties
	 * them before new ones are added.
	 */
	private Map<String, Marker> carMarkers = new HashMap<>();
	/**
	 * The first moving marker created by moveCar. Once it is set, later moves start animating at
	 * once instead of waiting for a route search.
	 */
	private SmoothMoveMarker smoothMarker;
	private CarTrack routeCar;
	private RouteSearch routeSearch;
	/**
	 * The Timer fires on a background thread, so its tick is relayed here to run loadNearbyCars on
	 * the main thread, where the map and carMap are touched.
	 */
	private Handler pollHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what){
				case 1:
					loadNearbyCars();
					break;
				default:
					break;
			}
		}
	};
	/**
	 * Read when the start or end info window is drawn, so it must be set before showEndMarker
	 * runs.
	 */
	private boolean tripEnded = false;
	/**
	 * Tells onDriveRouteSearched what a result is for: 1 is the car-to-pickup route set by
	 * moveCar, 2 is the pickup-to-destination route set by searchRoute. It is a single shared
	 * field, so the last search issued decides how a late result is handled.
	 */
	private int routeMode = 1;

	/**
	 * Shared by the start and end markers. The text is chosen from tripEnded each time the window
	 * is drawn, reading "depart from here" before arrival and "arrived at destination" after.
	 */
	AMap.InfoWindowAdapter startInfoAdapter = new AMap.InfoWindowAdapter() {

		@Override
		public View getInfoWindow(Marker marker) {
			View infoWindow = getLayoutInflater().inflate(R.layout.map_info_window, null);
			TextView title = (TextView)infoWindow.findViewById(R.id.info_window_title);
			if(!tripEnded){
				title.setText("从这里出发");
			}else{
				title.setText("到达终点");
			}
			return infoWindow;
		}

		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}
	};
	/**
	 * Shows the marker's title, which onDriveRouteSearched sets to the distance and time from the
	 * car to the pickup point.
	 */
	AMap.InfoWindowAdapter routeInfoAdapter = new AMap.InfoWindowAdapter() {

		@Override
		public View getInfoWindow(Marker marker) {
			View infoWindow = getLayoutInflater().inflate(R.layout.map_info_window, null);
			TextView title = (TextView)infoWindow.findViewById(R.id.info_window_title);
			title.setText(marker.getTitle());
			return infoWindow;
		}

		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initViews must run before initListeners because the listeners are attached to the views
		// it looks up; payReq is created before any WeChat flow can fill it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);
		appContext = (AppContext) getApplicationContext();
		Intent intent = getIntent();
		orderId = intent.getStringExtra("orderId");
		userOrderType = TextUtils.isEmpty(intent.getStringExtra("userOrderType")) ? "" : intent.getStringExtra("userOrderType");
		/** 微信支付*/
		payReq = new com.tencent.mm.sdk.f.a_2();
		initViews(savedInstanceState);
		initListeners();
	}
	/**
	 * Reloads the order every time the screen comes back, so returning from payment, evaluation or
	 * chat shows fresh status. The reload is skipped while a coupon is pending, because
	 * refreshOrder would reset the pay button to the full fare.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(!couponUsed){
			couponMsgText.setVisibility(View.GONE);
			if(orderId!=null&&!orderId.equals("")){
				loadOrderInfo(orderId);
			}else{
				loadOrderInfo("");
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The MapView has to be told of the lifecycle. The timer is cancelled so no further ticks
		// reach pollHandler after the activity is gone.
		mapView.onDestroy();
		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer = null;
		}
	}

	private void initViews(Bundle savedInstanceState){
		mapView = (MapView) findViewById(R.id.order_map);
		mapView.onCreate(savedInstanceState);
		// The map is fetched and configured only once; later code assumes aMap is non-null.
		if (aMap == null) {
			aMap = mapView.getMap();
			initMap();
		}
		headerView = (HeaderView) findViewById(R.id.order_hearder_div);
		headerView.showBackButton(this);
		chooseLocationLayout = (RelativeLayout) findViewById(R.id.order_choose_location_rl);
		fromText = (TextView) findViewById(R.id.choose_location_from_tx);
		toText = (TextView) findViewById(R.id.choose_location_to_tx);
		driverInfoLayout = (RelativeLayout) findViewById(R.id.order_driver_info_rl);
		timeUserLayout = (LinearLayout) findViewById(R.id.driver_info_time_user);
		driverInfoView = findViewById(R.id.driver_info_view01);
		driverInfoAllLayout = (RelativeLayout) findViewById(R.id.driver_info_all);
		driverFaceImage = (ImageView) findViewById(R.id.driver_info_face);
		driverNameText = (TextView) findViewById(R.id.driver_info_name);
		driverNumberText = (TextView) findViewById(R.id.driver_info_number);
		driverCarTypeText = (TextView) findViewById(R.id.driver_info_cartype);
		callImage = (ImageView) findViewById(R.id.driver_info_call);
		msgImage = (ImageView) findViewById(R.id.driver_info_msg);
		orderTimeText = (TextView) findViewById(R.id.driver_info_order_time);
		riderText = (TextView) findViewById(R.id.driver_info_order_rider);
		rideTypeText = (TextView) findViewById(R.id.driver_info_yue_or_gong);
		priceText = (TextView) findViewById(R.id.driver_info_order_price);
		distanceUnitText = (TextView) findViewById(R.id.driver_info_order_yuan_or_gongli);
		priceDetailLayout = (LinearLayout) findViewById(R.id.driver_info_order_price_detail_ll);
		priceDetailText = (TextView) findViewById(R.id.driver_info_order_price_detail);
		judgmentLayout = (LinearLayout) findViewById(R.id.driver_info_judgment);
		judgmentStatusText = (TextView) findViewById(R.id.driver_info_judgment_status);
		cancelText = (TextView) findViewById(R.id.driver_info_order_cancel);
		payInfoLayout = (RelativeLayout) findViewById(R.id.order_pay_info_rl);
		payPriceText = (TextView) findViewById(R.id.pay_info_order_price);
		payPriceEdit = (EditText) findViewById(R.id.pay_info_order_price_write);
		balanceText = (TextView) findViewById(R.id.pay_info_balance);
		couponMsgText = (TextView) findViewById(R.id.pay_info_coupon_msg);
		useCouponText = (TextView) findViewById(R.id.pay_info_use_coupon);
		payTypeGroup = (RadioGroup) findViewById(R.id.pay_info_paytype_rg);
		zhenxingRadio = (RadioButton) findViewById(R.id.pay_info_paytype_zhenxing);
		payButton = (TextView) findViewById(R.id.pay_info_submit);
		cancelDialogLayout = (RelativeLayout) findViewById(R.id.order_cancel_dialog_rl);
		// Type "1" orders get no chat button; the chat click handler rejects type "1" as well.
		if("1".equals(userOrderType)){
			msgImage.setVisibility(View.GONE);
		}
	}
	private void initListeners() {
		// routeSearch is created here, so searchRoute and moveCar only work after initListeners.
		// They are reached only from network responses, which arrive after onCreate.
		routeSearch = new RouteSearch(this);
		routeSearch.setRouteSearchListener(this);
		payTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup arg0, int arg1) {
			}
		});

		payButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// With coupons available and none chosen, the user is asked first. A chosen coupon
				// is paid with directly, and without coupons the order is paid as is. Every path
				// clears couponUsed before payOrder, which matters for payOrder's code "2"/"3"
				// branches.
				if( couponCount > 0){
					if(!couponUsed){
						showMessageDialog(OrderActivity.this,"付款","是否使用优惠券?");
						sharedDialog.setPositiveButton("使用", new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = new Intent(OrderActivity.this, CouponsActivity.class);
								// Type "" asks for couponType "1" against the server fare, and
								// type "2" asks for "4" against the typed amount. Type "1" sends
								// neither; its coupon link is also kept hidden.
								Bundle bundle = new Bundle();
								bundle.putString("fromPage","1");
								if("".equals(userOrderType)){
									bundle.putString("couponType","1");
									bundle.putString("expense",expense);
								}else if("2".equals(userOrderType)){
									bundle.putString("couponType","4");
									bundle.putString("expense",payPriceEdit.getText().toString());
								}
								intent.putExtras(bundle);
								// Request code 1 is the one onActivityResult accepts as a coupon
								// selection.
								startActivityForResult(intent,1);
							}
						});
						sharedDialog.setNegativeButton("不使用", new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								couponUsed=false;
								payOrder(null);
							}
						});
						sharedDialog.show();
					}else{
						couponUsed=false;
						payOrder(couponId);
					}

				}else{
					couponUsed=false;
					payOrder(null);
				}

			}
		});

		judgmentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OrderActivity.this, EvaluateActivity.class);
				Bundle  bundle = new Bundle();
				bundle.putString("headerPic", driverFace);
				bundle.putString("orderId",orderId);
				bundle.putString("userOrderType",userOrderType);
				bundle.putFloat("judgment",judgmentScore);
				bundle.putString("commentary",commentary);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		cancelText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMessageDialog(OrderActivity.this,"速达出行","您确定要取消订单吗");
				sharedDialog.setPositiveButton("确定", new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// The order is reloaded only when the server reply is the exact success
						// text.
						cancelOrder();
					}
				});
				sharedDialog.setNegativeButton("取消", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
					}
				});
				sharedDialog.show();
			}
		});

		useCouponText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OrderActivity.this, CouponsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("fromPage","1");
				if("".equals(userOrderType)){
					bundle.putString("couponType","1");
					bundle.putString("expense",expense);
				}else if("2".equals(userOrderType)){
					bundle.putString("couponType","4");
					bundle.putString("expense",payPriceEdit.getText().toString());
				}
				intent.putExtras(bundle);
				startActivityForResult(intent,1);
			}
		});
		callImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is the driver's phone, set by refreshOrder once a driver is known;
				// before that the tap does nothing.
				if (v.getTag() != null) {
					Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + v.getTag().toString()));
					//检查拨号权限
					if (OrderActivity.this.checkSelfPermission(Manifest.permission.CALL_PHONE)!=PackageManager.PERMISSION_GRANTED) {
						OrderActivity.this.requestPermissions(new String[]{Manifest.permission.CALL_PHONE},1);
						return;
					}
					startActivity(intent);
				}
			}
		});
		msgImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OrderActivity.this, IMActivity.class);
				intent.putExtra("from",appContext.getUserPhone());
				intent.putExtra("to", employeeId);
				intent.putExtra("orderId",orderId);
				// driverType "7" for type "2" and "1" for type ""; type "1" stops here with a "not
				// yet available" toast.
				if("2".equals(userOrderType)){
					intent.putExtra("driverType","7");
				}else if("1".equals(userOrderType)){
					ToastUtils.showToast(OrderActivity.this,"暂未开通此功能");
					return;
				}else{
					intent.putExtra("driverType","1");
				}
				intent.putExtra("showT","true");
				startActivity(intent);
			}
		});
		// Limits the amount field to decimal input.
		DecimalInputFilter mDecimalInputFilter = new DecimalInputFilter(Integer.MAX_VALUE);
		InputFilter[] filters ={mDecimalInputFilter};
		payPriceEdit.setFilters(filters);
		payPriceEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// For type "2" a coupon was checked against the amount typed earlier, so any
				// change to the amount drops the coupon and its message.
				if("2".equals(userOrderType)){
					couponId="";
					couponValue="";
					couponMsgText.setText("");
					couponMsgText.setVisibility(View.GONE);
					couponUsed=false;
				}

				// A trailing dot is trimmed before the amount is displayed and compared, so "12."
				// shows as "12".
				String price = payPriceEdit.getText().toString();
				if( !TextUtils.isEmpty(price)){
					if(price.endsWith(".")){
						price = price.substring(0,price.length()-1);
					}
					// A zero amount greys out the pay button and makes it unclickable; a positive
					// amount shows it on a black, clickable button.
					if(Double.parseDouble(price)<=0){
						payButton.setText(getResources().getString(R.string.pay_confirm_text)+"0"+getResources().getString(R.string.yuan));
						payButton.setBackground(getResources().getDrawable(R.drawable.bg_textview_grey));
						payButton.setClickable(false);
					}else{
						payButton.setText(getResources().getString(R.string.pay_confirm_text)+price+getResources().getString(R.string.yuan));
						payButton.setBackground(getResources().getDrawable(R.drawable.bg_textview_black));
						payButton.setClickable(true);
					}
					// The payment-method choice is shown only when the amount exceeds userBalance;
					// otherwise the balance covers it.
					if(Double.parseDouble(price)<=Double.parseDouble(userBalance)){
						payTypeGroup.setVisibility(View.GONE);
					}else{
						payTypeGroup.setVisibility(View.VISIBLE);
					}
					// Applies the chosen coupon to the typed amount, both rounded to 2 places. For
					// example, 30 minus a 5.00 coupon gives 25.00, and the button reads 25.0; a
					// result of 0 or less shows 0 and hides the method choice.
					if(couponUsed){
						BigDecimal price_new=new BigDecimal(Double.valueOf(payPriceEdit.getText().toString()).doubleValue())
								.setScale(2,BigDecimal.ROUND_HALF_UP).subtract(new BigDecimal(Double.valueOf(couponValue).doubleValue()).setScale(2,BigDecimal.ROUND_HALF_UP));
						if(price_new.doubleValue()<=0){
							payTypeGroup.setVisibility(View.GONE);
							payButton.setText(getResources().getString(R.string.pay_confirm_text)+"0"+getResources().getString(R.string.yuan));

							payTypeGroup.setVisibility(View.GONE);
						}else{

							payTypeGroup.setVisibility(View.VISIBLE);

							payButton.setText(getResources().getString(R.string.pay_confirm_text)+price_new.doubleValue()+getResources().getString(R.string.yuan));

							// Even with an amount left after the coupon, the methods stay hidden
							// when the balance covers it.
							if(!TextUtils.isEmpty(userBalance)){
								BigDecimal balance=new BigDecimal(Double.valueOf(userBalance).doubleValue()).setScale(2,BigDecimal.ROUND_HALF_UP);
								if(balance.doubleValue()>=price_new.doubleValue()){
									payTypeGroup.setVisibility(View.GONE);
								}}

						}

					}
					if(couponCount>0){
						useCouponText.setVisibility(View.VISIBLE);
					}
				}else{
					payButton.setText(getResources().getString(R.string.pay_confirm_text)+"0"+getResources().getString(R.string.yuan));
					payButton.setBackground(getResources().getDrawable(R.drawable.bg_textview_grey));
					payButton.setClickable(false);
					payTypeGroup.setVisibility(View.GONE);
					useCouponText.setVisibility(View.GONE);
				}

			}
		});
	}

	private void initMap() {
		aMap.getUiSettings().setMyLocationButtonEnabled(false);// 不显示定位按钮
		aMap.getUiSettings().setZoomControlsEnabled(false);
		// Sets the default zoom of 14; showStartMarker animates to the same zoom on the pickup
		// point.
		aMap.moveCamera(CameraUpdateFactory.zoomTo(14));
		aMap.getUiSettings().setRotateGesturesEnabled(false);
	}

	/**
	 * Called only while startMarker is null, so the pickup marker and camera move happen once per
	 * screen. It also installs startInfoAdapter, replacing routeInfoAdapter if that had been set.
	 */
	private void showStartMarker() {
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(startLatLng, 14));
		MarkerOptions startOptions = new MarkerOptions()
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.start)).position(startLatLng)
				.draggable(false);
		startMarker = aMap.addMarker(startOptions);
		aMap.setInfoWindowAdapter(startInfoAdapter);
		startMarker.showInfoWindow();
	}

	private void showEndMarker(){
		if (startMarker != null) {
			startMarker.remove();
		}
		// clear removes every overlay, including car markers and animated markers, before the
		// destination marker is placed at a closer zoom of 16.
		aMap.clear();
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(endLatLng, 16));
		MarkerOptions endOptions = new MarkerOptions()
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.end)).position(endLatLng)
				.draggable(false);
		endMarker = aMap.addMarker(endOptions);
		aMap.setInfoWindowAdapter(startInfoAdapter);
		endMarker.showInfoWindow();
	}
	/**
	 * The URL depends on both inputs. Type "" uses currentOrderUrl for an empty id and
	 * assignmentOrderUrl otherwise; "1" uses backCurrentOrderUrl or backAssignmentOrderUrl; "2"
	 * uses currentTaxiOrderUrl or assignmentTaxiOrderUrl. Callers pass "" rather than null, since
	 * equals is called on orderId.
	 */
	public void loadOrderInfo(String orderId) {
		showLoading(this, "");
		RequestParams params = new RequestParams();
		params.put("account", "");
		params.put("payLogic","canCash");
		params.put("orderId",orderId);
		String loadUrl = ApiUrls.currentOrderUrl;
		if("1".equals(userOrderType)){
			loadUrl=ApiUrls.backCurrentOrderUrl;
			if(!orderId.equals("")){
				loadUrl=ApiUrls.backAssignmentOrderUrl;
			}
		}else if("2".equals(userOrderType)){
			loadUrl=ApiUrls.currentTaxiOrderUrl;
			if(!orderId.equals("")){
				loadUrl=ApiUrls.assignmentTaxiOrderUrl;
			}
		}else {
			if(!orderId.equals("")){
				loadUrl=ApiUrls.assignmentOrderUrl;
			}
		}
		HttpHelper.getClient().post(loadUrl, params,new TextHttpResponseHandler() {
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				int count = bytesWritten * 100 / totalSize;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,String content, Throwable error) {
				System.out.println("onFailure");
				dismissLoading();
				ToastUtils.showToast(OrderActivity.this, content);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
										String content) {
				// "0", "" and "500" mean there is no order data: only the spinner is dismissed and
				// the screen keeps its current state.
				if("0".equals(content)){
					dismissLoading();
				}else if("".equals(content) || "500".equals(content)){
					dismissLoading();
				}else{
					// Any other body is treated as a JSON object of string fields and drives the
					// whole screen through refreshOrder.
					Map<String, String> orderInfo = JsonUtil.parseMap(content);
					refreshOrder(orderInfo);
					dismissLoading();
				}
			}
		});
	}

	/**
	 * Server pre-check before money moves. A "0" or "500" body, or an unknown code, shows an error
	 * dialog; code "0" shows the server's message; code "1" settles through payWithCoupon; codes
	 * "2" and "3" go to payByMethod. Those last two act only while couponUsed is false, which the
	 * pay button has just ensured, so they are skipped only if a coupon was picked while the
	 * request was in flight.
	 */
	public void payOrder(String couponId) {
		showLoading(this, "");
		RequestParams params = new RequestParams();
		if (!TextUtils.isEmpty(userOrderType)) {
			params.put("userOrderType", userOrderType);
		}
		params.put("orderId", orderId);
		if (couponId != null && !couponId.equals("")) {
			params.put("couponId", couponId);
		}
		// Only type "2" sends the typed amount; the other types are priced by the server.
		if("2".equals(userOrderType)){
			params.put("expense", payPriceEdit.getText().toString());
		}

		HttpHelper.getClient().post(ApiUrls.payCheckUrl, params,
				new TextHttpResponseHandler() {
					@Override
					public void onProgress(int bytesWritten, int totalSize) {
						int count = bytesWritten * 100 / totalSize;
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
												String content, Throwable error) {
						if (loadingDialog != null) {
							dismissLoading();
						}
						ToastUtils.showToast(OrderActivity.this, content);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
												String content) {
						if (loadingDialog != null) {
							dismissLoading();
						}
						if ("0".equals(content)) {
							showMessageDialog(OrderActivity.this, "费用支付", "登录状态丢失，请从新登录");
							sharedDialog.setCancelable(false);
							sharedDialog.setPositiveButton("确定", null);
							sharedDialog.show();
						} else if ("500".equals(content)) {
							showMessageDialog(OrderActivity.this, "费用支付", "支付异常，请重新支付");
							sharedDialog.setCancelable(false);
							sharedDialog.setPositiveButton("确定", null);
							sharedDialog.show();
						} else {

							Map<String, String> payInfo = JsonUtil.parseMap(content);
							String message = payInfo.get("message");
							if ("0".equals(payInfo.get("code"))) {
								showMessageDialog(OrderActivity.this, "费用支付", message);
								sharedDialog.setCancelable(false);
								sharedDialog.setPositiveButton("确定", null);
								sharedDialog.show();
							} else if ("1".equals(payInfo.get("code"))) {
								// Code "1" completes the payment server-side without a method
								// choice, passing the same coupon on.
								payWithCoupon(couponId);

							} else if ("2".equals(payInfo.get("code"))) {
								if (couponUsed){
								} else{payByMethod(couponId);}
							} else if ("3".equals(payInfo.get("code"))) {
								if (couponUsed){
								} else{payByMethod(couponId);}
							} else {
								showMessageDialog(OrderActivity.this, "费用支付", "支付异常，请重新支付");
								sharedDialog.setCancelable(false);
								sharedDialog.setPositiveButton("确定", null);
								sharedDialog.show();
							}

						}
					}
				});
	}

	/**
	 * Posts the settlement to payUrl with the same order, coupon and type fields as the check. Any
	 * body other than "0" or "500" is shown as the result message, and confirming it reloads the
	 * order so the new status appears.
	 */
	public void payWithCoupon(String couponId) {
		RequestParams params = new RequestParams();
		params.put("orderId", orderId);
		params.put("payLogic", "canCash");
		if (couponId != null && !couponId.equals("")) {
			params.put("couponId", couponId);
		}
		if (!TextUtils.isEmpty(userOrderType)) {
			params.put("userOrderType", userOrderType);
		}
		if("2".equals(userOrderType)){
			params.put("expense", payPriceEdit.getText().toString());
		}
		HttpHelper.getClient().post(ApiUrls.payUrl, params,
				new TextHttpResponseHandler() {
					@Override
					public void onProgress(int bytesWritten, int totalSize) {
						int count = bytesWritten * 100 / totalSize;
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
												String content, Throwable error) {
						System.out.println("onFailure");
						ToastUtils.showToast(OrderActivity.this, content);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
												String content) {
						if ("0".equals(content)) {
							showMessageDialog(OrderActivity.this, "费用支付", "登录状态丢失，请从新登录");
							sharedDialog.setCancelable(false);
							sharedDialog.setPositiveButton("确定", null);
							sharedDialog.show();
						} else if ("500".equals(content)) {
							showMessageDialog(OrderActivity.this, "费用支付", "支付异常，请重新支付");
							sharedDialog.setCancelable(false);
							sharedDialog.setPositiveButton("确定", null);
							sharedDialog.show();
						} else {
							showMessageDialog(OrderActivity.this, "费用支付", content);
							sharedDialog.setCancelable(false);
							sharedDialog
									.setPositiveButton("确定", new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// 让加载框显示1秒钟
											showLoading(OrderActivity.this, "");
											try {
												Thread.sleep(1000);
												dismissLoading();
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
											loadOrderInfo(orderId);
										}
									});
							sharedDialog.show();
						}
					}
				});
	}
		/**
		 * The cancel URL is picked by userOrderType. On success the order is reloaded so
		 * refreshOrder shows whatever status the server now reports.
		 */
		public void cancelOrder(){
			RequestParams params = new RequestParams();
			params.put("orderId",orderId);
			String cancelurl=ApiUrls.cancelOrderUrl;
			if("1".equals(userOrderType)){
				cancelurl = ApiUrls.backCancelOrderUrl;
			}
			if("2".equals(userOrderType)){
				cancelurl = ApiUrls.taxiCancelUrl;
			}

			HttpHelper.getClient().post(cancelurl, params,new TextHttpResponseHandler() {
				@Override
				public void onProgress(int bytesWritten, int totalSize) {
					int count = bytesWritten * 100 / totalSize;
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,String content, Throwable error) {
					System.out.println("onFailure");
					ToastUtils.showToast(OrderActivity.this, content);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
											String content) {
					// Success is recognised only by exact equality with the server's "cancelled
					// successfully" text; anything else is shown to the user as is.
					if("取消成功".equals(content)){
						loadOrderInfo(orderId);
					}else{
						ToastUtils.showToast(OrderActivity.this, content);
					}
				}
			});
		}

	/**
	 * Stores the coupon in the field, then branches on the tag of the checked radio button matched
	 * against string resources. A checked button with a tag is a precondition. The WeChat, Alipay
	 * and wallet branches require both USERID and PWD in ImHelper and otherwise toast "please log
	 * in first"; the online branch has no such check.
	 */
	private void payByMethod(String couponId) {
		this.couponId=couponId;
		RadioButton payWayRadio = (RadioButton) findViewById(payTypeGroup.getCheckedRadioButtonId());
		ImHelper preference = new ImHelper(
				getApplicationContext());
		if (getResources().getString(R.string.pay_tag_wx).equals(
				payWayRadio.getTag().toString())) {
			if ("".equals(preference.getString("USERID"))
					|| preference.getString("USERID").length() == 0
					|| "".equals(preference.getString("PWD"))
					|| preference.getString("PWD").length() == 0) {
				Toast.makeText(OrderActivity.this, "请先登录",
						Toast.LENGTH_SHORT).show();
			} else {
				payWithWeChat(preference.getString("USERID"),
						preference.getString("PWD"), this.couponId);

			}
		} else if (getResources().getString(R.string.pay_tag_alipay).equals(
				payWayRadio.getTag().toString())) {
			if ("".equals(preference.getString("USERID"))
					|| preference.getString("USERID").length() == 0
					|| "".equals(preference.getString("PWD"))
					|| preference.getString("PWD").length() == 0) {
				Toast.makeText(OrderActivity.this, "请先登录",
						Toast.LENGTH_SHORT).show();
			} else {
				// The Alipay subject and body are the fixed recharge text, with the body built
				// from the server fare in expense.
				payWithAlipay(preference.getString("USERID"),
						preference.getString("PWD"), "充值", "充值" + expense + "元",
						this.couponId);

			}
		} else if (getResources().getString(R.string.pay_tag_union).equals(
				payWayRadio.getTag().toString())) {
			payOnline(this.couponId);
		}else if (getResources().getString(R.string.pay_tag_zhenxing).equals(
				payWayRadio.getTag().toString())) {
			if ("".equals(preference.getString("USERID"))
					|| preference.getString("USERID").length() == 0
					|| "".equals(preference.getString("PWD"))
					|| preference.getString("PWD").length() == 0) {
				Toast.makeText(OrderActivity.this, "请先登录",
						Toast.LENGTH_SHORT).show();
			} else {
				payWithWallet(preference.getString("USERID"),preference.getString("PWD"),
						this.couponId);

			}
		}
	}

	/**
	 * Any open spinner is closed before a new one with the "paying" text is shown, so only one is
	 * ever visible. The server answers with a code. Code "0" shows its message; code "1" supplies
	 * serialNumber and totalFee for the wallet SDK after a balance check.
	 */
	private void payWithWallet(String account,String password,String couponId){
		if (loadingDialog != null) {
			dismissLoading();
		}
		showLoading(OrderActivity.this, "支付中，请稍候……");
		RequestParams params = new RequestParams();
		params.put("orderId", orderId);

		if (couponId != null && !couponId.equals("")) {
			params.put("couponId", couponId);
		}
		HttpHelper.getClient().post(ApiUrls.pinganTradeUrl, params,new TextHttpResponseHandler() {
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				int count = bytesWritten * 100 / totalSize;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,String content, Throwable error) {
				System.out.println("onFailure");
				dismissLoading();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,String content) {
				dismissLoading();
				Map<String, String> info = JsonUtil.parseMap(content);
				if ("0".equals(info.get("code"))) {
					ToastUtils.showToast(OrderActivity.this,
							info.get("message"));
				} else if("1".equals(info.get("code"))){
					// Balance minus fee, both rounded half-up to 2 places. For example, 20.00
					// minus 25.50 is -5.50, which is below zero, so the user is told the wallet
					// balance is short and the SDK is not opened.
					BigDecimal price=new BigDecimal(Double.valueOf(pingAnBalance).doubleValue())
							.setScale(2,BigDecimal.ROUND_HALF_UP).subtract(new BigDecimal(Double.valueOf(info.get("totalFee")).doubleValue()).setScale(2,BigDecimal.ROUND_HALF_UP));
					if(price.doubleValue()<0){
						ToastUtils.showToast(OrderActivity.this,"振兴钱包余额不足,请选用其他方式支付");
					}else{
						// The SDK customer is built from the app's user identifiers and a confirm
						// page made by Router.getConfirm with this order, the server's serial
						// number and the fee.
						DraroBexManager.Customer customer = new DraroBexManager.Customer().setmCid(appContext.getUserPhone())
								.setMobileNo(appContext.getMobileNo())//用户手机号
								.setToken("123")
								.setPage(Router.getConfirm("00", orderId, info.get("serialNumber"), "01",info.get("totalFee")));
						// Each callback opens a screen of this app and then finishes the SDK's
						// screen, which arrives as the context and is cast to WYCActivity.
						DraroBexManager.getInstance().startSdk(OrderActivity.this, customer, new CallBackToQz() {
							@Override
							public void backToRechargeOrderResult(String resultsParam,Context context) {
								// The SDK result is a JSON string; only its "result" field is
								// forwarded to the result screen.
								Map m=JsonUtil.parseMap(resultsParam);
								String result=(String) m.get("result");
								Intent rechargeIntent = new Intent(OrderActivity.this,ZXRechargeResultActivity.class);
								rechargeIntent.putExtra("result", result);
								startActivity(rechargeIntent);
								((WYCActivity)context).finish();
							}

							@Override
							public void backToRechargePage(String resultsParam,Context context) {
								Intent rechargeIntent = new Intent(OrderActivity.this, ZXRechargeActivity.class);
								startActivity(rechargeIntent);
								((WYCActivity)context).finish();
							}

							@Override
							public void backToWallet(String resultsParam,Context context) {
								Intent backIntent = new Intent(OrderActivity.this, PurseActivity.class);
								startActivity(backIntent);
								((WYCActivity)context).finish();
							}

							@Override
							public void backToMainPage(String resultsParam,Context context) {
								Intent backIntent = new Intent(OrderActivity.this, WelcomeActivity.class);
								startActivity(backIntent);
								((WYCActivity)context).finish();
							}

							@Override
							public void backToPayOrderResult(String resultsParam,Context context) {
								Map m=JsonUtil.parseMap(resultsParam);
								String result=(String) m.get("result");
								Intent backIntent = new Intent(OrderActivity.this, ZXPayResultActivity.class);
								backIntent.putExtra("result", result);
								startActivity(backIntent);
								((WYCActivity)context).finish();
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Online payment. The URL is chosen by userOrderType, and the amount is sent only for type
	 * "2". A code "1" reply supplies a url that PayOnlineActivity opens; anything else shows the
	 * retry dialog.
	 */
	public void payOnline(String couponId){
		if(loadingDialog!=null){
			dismissLoading();
		}
		showLoading(OrderActivity.this, "支付中，请稍候……");
		String url = ApiUrls.payYeepayUrl;
		if("1".equals(userOrderType)){
			url = ApiUrls.backPayYeepayUrl;
		}else if("2".equals(userOrderType)){
			url = ApiUrls.taxiPayYeepayUrl;
		}

		RequestParams params = new RequestParams();
		params.put("orderId", orderId);
		params.put("payLogic","canCash");

		if(couponId!=null&&!couponId.equals("")){
			params.put("couponId",couponId);
		}
		if("2".equals(userOrderType)){
			params.put("expense", payPriceEdit.getText().toString());
		}else{
			params.put("expense","");
		}
		HttpHelper.getClient().post(
				url,
				params,
				new TextHttpResponseHandler() {
					@Override
					public void onProgress(int bytesWritten, int totalSize) {
						int count = bytesWritten * 100 / totalSize;
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
												String content, Throwable error) {
						System.out.println("onFailure");
						ToastUtils.showToast(OrderActivity.this,content);
						dismissLoading();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
												String content) {
						dismissLoading();
						if ("0".equals(content)) {
							showMessageDialog(OrderActivity.this, "费用支付", "登录状态丢失，请从新登录");
							sharedDialog.setCancelable(false);
							sharedDialog.setPositiveButton("确定", null);
							sharedDialog.show();
						} else if ("500".equals(content)) {
							showMessageDialog(OrderActivity.this, "费用支付", "支付异常，请重新支付");
							sharedDialog.setCancelable(false);
							sharedDialog.setPositiveButton("确定", null);
							sharedDialog.show();
						} else {
							Map<String, String> info = JsonUtil.parseMap(content);
							if("1".equals(info.get("code"))){
								String url =info.get("url");
								// The intent is built on the application context, which is why
								// FLAG_ACTIVITY_NEW_TASK is added before starting it.
								Intent intent_pay = new Intent(appContext, PayOnlineActivity.class);
								intent_pay.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent_pay.putExtra("payUrl",url);
								startActivity(intent_pay);
							}else{
								showMessageDialog(OrderActivity.this, "费用支付", "支付异常，请重新支付");
								sharedDialog.setCancelable(false);
								sharedDialog.setPositiveButton("确定", null);
								sharedDialog.show();
							}

						}
					}
				});

	}

	private void refreshOrder(Map<String, String> orderInfo) {

		// orderStatusCode must be present. The branches below handle "0"/"1" (waiting for a
		// driver), "2", "3", "4", "5", "9" and "10"; any other code only updates the driver
		// fields.
		String orderStatus = orderInfo.get("orderStatusCode");
		headerView.showTitle("速达出行");
		// When the screen opened without an id, the id from the server is adopted so later pay,
		// cancel and chat calls target this order.
		if (orderId == null || orderId.equals("")) {
			orderId = orderInfo.get("orderId");
		}
		priceText.setText(orderInfo.get("expense"));
		expense=orderInfo.get("expense");
		fromText.setText(orderInfo.get("startPoint"));
		toText.setText(orderInfo.get("endPoint"));

		// Points are "latitude;longitude" strings split on ";"; for example "31.2;121.4" becomes
		// LatLng(31.2, 121.4).
		String pointOn = orderInfo.get("pointOn");
		String pointOff = orderInfo.get("pointOff");
		// The pickup marker is placed only on the first refresh; later refreshes leave it in
		// place.
		if (startMarker == null) {
			startLatLng = new LatLng(Double.parseDouble(pointOn.split(";")[0]), Double
					.parseDouble(pointOn.split(";")[1]));
			showStartMarker();
		}
		riderText.setText(orderInfo.get("linkName")); //获取乘车人 name
		if("1".equals(userOrderType)){
			rideTypeText.setText("共");
		}else{
			rideTypeText.setText("约");
		}
		if( !TextUtils.isEmpty(orderInfo.get("reservationTime")) ){
			orderTimeText.setText(orderInfo.get("reservationTime")); //获取用车时间
		}
		// carType is "110" for type "2" and the server's car type for type "". Type "1" leaves it
		// unchanged, which is harmless because searchRoute skips type "1" and so never reaches
		// estimateFare.
		if("2".equals(userOrderType)){
			carType = "110";
		}else if(!"1".equals(userOrderType)){
			carType = orderInfo.get("carType");
		}
		if (orderStatus.equals("0") || orderStatus.equals("1")) {
			headerView.showTitle("等待接单");
			driverInfoLayout.setVisibility(View.VISIBLE);
			driverInfoAllLayout.setVisibility(View.GONE);
			cancelText.setVisibility(View.VISIBLE);
			driverInfoView.setVisibility(View.GONE);
			// The waiting state searches the pickup-to-destination route, which ends up showing an
			// estimated fare or a distance in priceText.
			searchRoute(startLatLng, pointOff);
		} else {
			driverInfoView.setVisibility(View.VISIBLE);
			driverNameText.setText(orderInfo.get("driver")); //获取司机name
			driverNumberText.setText(orderInfo.get("carNumber"));
			driverCarTypeText.setText(orderInfo.get("carTypeName"));
			callImage.setTag(orderInfo.get("phone")); //司机电话
			// The driver id falls back to "0" when the server gives none.
			employeeId = TextUtils.isEmpty(orderInfo.get("employee_id")) ? "0" : orderInfo.get("employee_id");
			// Statuses "9" and "10" are final, so polling stops and chat is hidden. Any other
			// status starts polling once; the null check keeps repeated reloads from adding
			// timers.
			if (orderStatus.equals("9") || orderStatus.equals("10")) {
				if (pollTimer != null) {
					pollTimer.cancel();
					pollTimer = null;
				}
				msgImage.setVisibility(View.GONE);
			} else {
				if (pollTimer == null) {
					pollTimer = new Timer();
					startPolling();
				}
			}
			// face is a Base64-encoded image. It is also kept raw in driverFace for the evaluation
			// screen, and a decode failure is logged while the previous image stays.
			if(orderInfo.get("face")!=null && orderInfo.get("face").length()>0){
				driverFace = orderInfo.get("face");
				try {
					byte[] originPhoto = orderInfo.get("face").getBytes();
					//Base64解码
					byte[] bitmapArray = Base64.decode(originPhoto, Base64.DEFAULT);
					//Base64解码成二进制数据，通过BitmapFactory解码成图片文件
					Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
					//显示图片
					driverFaceImage.setImageBitmap(bitmap);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
			if (orderStatus.equals("2")) {
				// For type "1", status "2" already reads as boarded and cancellation is hidden.
				// Other types still wait for the driver, can cancel, and get a route estimate.
				if(userOrderType!=null&&"1".equals(userOrderType)){
					headerView.showTitle("已上车");
					driverInfoLayout.setVisibility(View.VISIBLE);
					driverInfoAllLayout.setVisibility(View.VISIBLE);
					cancelText.setVisibility(View.GONE);
				}else{
					searchRoute(startLatLng, pointOff);
					headerView.showTitle("等待司机");
					driverInfoLayout.setVisibility(View.VISIBLE);
					driverInfoAllLayout.setVisibility(View.VISIBLE);
					cancelText.setVisibility(View.VISIBLE);
				}

			} else if (orderStatus.equals("3")) {
				if(userOrderType!=null&&"1".equals(userOrderType)){
					headerView.showTitle("行驶中");
				}else{
					searchRoute(startLatLng, pointOff);
					headerView.showTitle("已上车");
				}
				driverInfoLayout.setVisibility(View.VISIBLE);
				driverInfoAllLayout.setVisibility(View.VISIBLE);
				cancelText.setVisibility(View.GONE);
			} else if (orderStatus.equals("4")) {
				headerView.showTitle("到达终点");
				driverInfoLayout.setVisibility(View.GONE);
				balanceText.setText("余额"
						+ orderInfo
						.get("userBalance") + "元");
				userBalance=orderInfo.get("userBalance");
				if(userOrderType!=null&&"2".equals(userOrderType)){
					payPriceText.setVisibility(View.GONE);
					payPriceEdit.setVisibility(View.VISIBLE);
					String price=payPriceEdit.getText().toString();
					if(TextUtils.isEmpty(price)){
						payButton.setText(getResources().getString(R.string.pay_confirm_text)+"0"+getResources().getString(R.string.yuan));
						payButton.setBackground(getResources().getDrawable(R.drawable.bg_textview_grey));
						payButton.setClickable(false);
					}else{
						payButton.setText(getResources().getString(R.string.pay_confirm_text)+price+getResources().getString(R.string.yuan));
						payButton.setBackground(getResources().getDrawable(R.drawable.bg_textview_black));
						payButton.setClickable(true);
					}
					// The methods appear only when the typed amount exceeds the balance; for
					// example, 50 typed against a balance of 30 shows them.
					if(!TextUtils.isEmpty(price)&&Double.parseDouble(price)>Double.parseDouble(orderInfo
							.get("userBalance"))){
						payTypeGroup.setVisibility(View.VISIBLE);
					}else{
						payTypeGroup.setVisibility(View.GONE);
					}
				}else{
					payPriceText.setText(expense);
					payButton.setText(getResources().getString(
							R.string.pay_confirm_text)
							+ expense
							+ getResources().getString(
							R.string.yuan));
					if(Double.parseDouble(expense)<=Double.parseDouble(orderInfo.get("userBalance"))){
						payTypeGroup.setVisibility(View.GONE);
					}else{
						payTypeGroup.setVisibility(View.VISIBLE);
					}
				}

				// The wallet option appears only when both the app-level flag and the order's
				// isPingAn are "1"; its label shows the wallet balance that payWithWallet later
				// checks.
				if("1".equals(appContext.getPingAnFlag()) && "1".equals(orderInfo.get("isPingAn"))){
					zhenxingRadio.setVisibility(View.VISIBLE);
					zhenxingRadio.setText("速达振兴钱包(余额"+orderInfo.get("pingAnAccount")+")");
					pingAnBalance=orderInfo.get("pingAnAccount");
				}

				payInfoLayout.setVisibility(View.VISIBLE);

				// A missing, empty or "0" count leaves couponCount at its previous value. Type "1"
				// never shows the coupon link, and type "2" shows it only once an amount is typed.
				String counpcountstring=orderInfo.get("couponsCount");
				if(counpcountstring!=null&&!counpcountstring.equals("")&&!counpcountstring.equals("0")){
					couponCount=Integer.parseInt(counpcountstring);
					if(userOrderType!=null&&"1".equals(userOrderType)){
						useCouponText.setVisibility(View.GONE);
					}else if(userOrderType!=null&&"2".equals(userOrderType)){
						if(TextUtils.isEmpty(payPriceEdit.getText().toString())){
							useCouponText.setVisibility(View.GONE);
						}else{
							useCouponText.setVisibility(View.VISIBLE);
						}
					}else{
						if(couponCount>0){
							useCouponText.setVisibility(View.VISIBLE);
						}
					}
				}
				// tripEnded is set before showEndMarker so the info window already reads "arrived
				// at destination".
				tripEnded = true;
				if (endMarker == null) {
					endLatLng = new LatLng(Double.parseDouble(pointOff.split(";")[0]), Double
							.parseDouble(pointOff.split(";")[1]));
					showEndMarker();
				}
			}  else if (orderStatus.equals("5")) {
				headerView.showTitle("到达终点");
				driverInfoLayout.setVisibility(View.GONE);
				payPriceText.setText(expense);
				balanceText.setText("余额"
						+ orderInfo.get("userBalance")
						+ "元");
				userBalance=orderInfo.get("userBalance");
				payButton.setText(orderInfo.get("surplus"));
				if(Double.parseDouble(expense)<=Double.parseDouble(orderInfo.get("userBalance"))){
					payTypeGroup.setVisibility(View.GONE);
				}else{
					payTypeGroup.setVisibility(View.VISIBLE);
				}
				if("1".equals(appContext.getPingAnFlag()) && "1".equals(orderInfo.get("isPingAn"))){
					zhenxingRadio.setVisibility(View.VISIBLE);
					zhenxingRadio.setText("速达振兴钱包(余额"+orderInfo.get("pingAnAccount")+")");
					pingAnBalance = orderInfo.get("pingAnAccount");
				}

				payInfoLayout.setVisibility(View.VISIBLE);

				String counpcountstring=orderInfo.get("couponsCount");
				if (counpcountstring != null && !counpcountstring.equals("") && !counpcountstring.equals("0")) {
					couponCount = Integer.parseInt(counpcountstring);
					if (userOrderType != null && "1".equals(userOrderType)) {
						useCouponText.setVisibility(View.GONE);
					} else if(userOrderType!=null&&"2".equals(userOrderType)){
						if(TextUtils.isEmpty(payPriceEdit.getText().toString())){
							useCouponText.setVisibility(View.GONE);
						}else{
							useCouponText.setVisibility(View.VISIBLE);
						}
					}else {
						if (couponCount > 0) {
							useCouponText.setVisibility(View.VISIBLE);
						}
					}
				}
				tripEnded = true;
				if (endMarker == null) {
					endLatLng = new LatLng(Double.parseDouble(pointOff.split(";")[0]), Double
							.parseDouble(pointOff.split(";")[1]));
					showEndMarker();
				}
			} else if (orderStatus.equals("9")) {
				headerView.showTitle("取消订单");
				chooseLocationLayout.setVisibility(View.GONE);
				driverInfoLayout.setVisibility(View.GONE);
				payInfoLayout.setVisibility(View.GONE);
				cancelDialogLayout.setVisibility(View.VISIBLE);
				if (startMarker != null) {
					startMarker.remove();
				}
			} else if (orderStatus.equals("10")) {
				headerView.showTitle("行程结束");
				rideTypeText.setText("共");
				StringBuilder stringBuilder =  new StringBuilder();
				if(!TextUtils.isEmpty(orderInfo.get("startPrice"))){
					stringBuilder.append(orderInfo.get("startPriceDescribe")+orderInfo.get("startPrice")+"元,");
				}
				stringBuilder.append("总计里程"+orderInfo.get("mileage")+"公里,");
				stringBuilder.append("总计时长"+orderInfo.get("duration")+",");

				distanceUnitText.setText(getResources().getString(R.string.yuan));
				// Drops the trailing comma added by the last append; for example "...总计时长12分钟," is
				// shown without its final ",".
				priceDetailText.setText(stringBuilder.toString().substring(0,stringBuilder.toString().length()-1));
				priceDetailText.setVisibility(View.VISIBLE);
				timeUserLayout.setVisibility(View.GONE);
				cancelText.setVisibility(View.GONE);
				judgmentLayout.setVisibility(View.VISIBLE);


				driverInfoLayout.setVisibility(View.VISIBLE);
				payInfoLayout.setVisibility(View.GONE);

				// A judgment of "-1" leaves the rating entry in its unrated state; any other value
				// is parsed as a float score.
				if (!"-1".equals(orderInfo.get("judgment"))) {
					judgmentScore = Float.parseFloat(orderInfo.get("judgment"));
					commentary = orderInfo.get("commentary");
					judgmentStatusText.setText("已评价");
				}
				couponUsed=false;
				tripEnded = true;
				if (endMarker == null) {
					endLatLng = new LatLng(Double.parseDouble(pointOff.split(";")[0]), Double
							.parseDouble(pointOff.split(";")[1]));
					showEndMarker();
				}

				// Each row is {label, amount with the yuan sign, marker}. The fare rows carry ""
				// and the payment rows carry "SIGN" as the third element, which DefaultListDialog
				// receives as is.
				final ArrayList<String[]> items = new ArrayList<>();
				items.add(new String[]{"总计费用",orderInfo.get("expense")+"元",""});
				items.add(new String[]{"总计里程",orderInfo.get("mileage")+"公里",""});
				items.add(new String[]{"总计时长",orderInfo.get("duration"),""});

				if(!(orderInfo.get("startPrice") == null || orderInfo.get("startPrice").equals(""))){
					items.add(new String[]{orderInfo.get("startPriceDescribe"),orderInfo.get("startPrice") + "元",""});
					items.add(new String[]{orderInfo.get("mileageDescribe"),orderInfo.get("mileagePrice") + "元",""});
					if(!"2".equals(userOrderType)){
						items.add(new String[]{orderInfo.get("timeDescribe"),orderInfo.get("timePrice") + "元",""});
					}
				}
				if(!(orderInfo.get("mileageOutPrice") == null || orderInfo.get("mileageOutPrice").equals(""))){
					items.add(new String[]{orderInfo.get("mileageOutDescribe"),orderInfo.get("mileageOutPrice") + "元",""});
				}
				if(!(orderInfo.get("nightPrice") == null || orderInfo.get("nightPrice").equals(""))){
					items.add(new String[]{orderInfo.get("nightDescribe"),orderInfo.get("nightPrice") + "元",""});
				}
				// The minimum-pay row is added only for type ""; any exception while reading it is
				// swallowed so the rest of the list still shows.
				if(TextUtils.isEmpty(userOrderType)){
					try {
						if(!(orderInfo.get("minPay") == null || orderInfo.get("minPay").equals(""))){
							items.add(new String[]{orderInfo.get("minPayType"),orderInfo.get("minPay") + "元","SIGN"});
						}
					}catch (Exception e){}
				}
				if(!(orderInfo.get("onlinePay") == null || orderInfo.get("onlinePay").equals(""))){
					items.add(new String[]{orderInfo.get("onlinePayType"),orderInfo.get("onlinePay") + "元","SIGN"});
				}
				if(!(orderInfo.get("realPay") == null || orderInfo.get("realPay").equals(""))){
					items.add(new String[]{orderInfo.get("realPayType"),orderInfo.get("realPay") + "元","SIGN"});
				}
				if(!(orderInfo.get("couponsPay") == null || orderInfo.get("couponsPay").equals(""))){
					items.add(new String[]{orderInfo.get("couponsPayType"),orderInfo.get("couponsPay") + "元","SIGN"});
				}
				if(!(orderInfo.get("cashPay") == null || orderInfo.get("cashPay").equals(""))){
					items.add(new String[]{orderInfo.get("cashPayType"),orderInfo.get("cashPay") + "元","SIGN"});
				}
				// Each status "10" refresh replaces the listener with one bound to that refresh's
				// rows; the dialog title reads expense when tapped.
				priceDetailLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DefaultListDialog dialog = new DefaultListDialog(OrderActivity.this, expense + "元", items);
						dialog.show();
					}
				});
			}
		}
	}

	/**
	 * Does nothing without a pickup point, without a destination string, or for type "1".
	 * routeMode is set to 2 before the asynchronous search so the result is treated as a fare or
	 * distance estimate.
	 */
	private void searchRoute(LatLng start, String end){
		if(start != null && !TextUtils.isEmpty(end) && !"1".equals(userOrderType)){
			routeMode = 2;
			RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(CoordinateUtils.toLatLonPoint(start), CoordinateUtils.toLatLonPoint(
					new LatLng(Double.parseDouble(end.split(";")[0]), Double
							.parseDouble(end.split(";")[1]))));
			RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo, 2, null, null, "");
			routeSearch.calculateDriveRouteAsyn(query);
		}
	}
	/**
	 * Fetches the order string for the payment endpoint chosen by userOrderType. A "0" body means
	 * the login is wrong; any other body is handed unchanged to PayTask.payV2. That call blocks
	 * until the payment UI finishes, so it runs on a new thread and posts its result to payHandler
	 * with what=1.
	 */
	public void payWithAlipay(String account,String password,String subject,String body,String couponId){
		String url = ApiUrls.alipayTradeUrl;
		if("1".equals(userOrderType)){
			url = ApiUrls.alipayBackTradeUrl;
		}else if("2".equals(userOrderType)){
			url = ApiUrls.alipayTaxiTradeUrl;
		}
		showLoading(OrderActivity.this, "支付中，请稍候……");
		RequestParams params = new RequestParams();

		if("2".equals(userOrderType)){
			params.put("expense", payPriceEdit.getText().toString());
		}else{
			params.put("expense","");
		}
		params.put("account", account);
		params.put("password", password);
		params.put("subject", subject);
		params.put("body", body);
		params.put("couponId", couponId);
		params.put("orderId", orderId);
		HttpHelper.getClient().post(url, params,
				new TextHttpResponseHandler() {
					@Override
					public void onProgress(int bytesWritten, int totalSize) {
						int count = bytesWritten * 100 / totalSize;
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String content, Throwable error) {
						System.out.println("获得支付宝付款 url   onFailure");
						ToastUtils.showToast(OrderActivity.this, content);
						if (loadingDialog != null) {
							dismissLoading();
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, final String content) {
						System.out.println("获得支付宝付款 url:" + content);
						if (loadingDialog != null) {
							dismissLoading();
						}
						if ("0".equals(content)) {
							ToastUtils.showToast(OrderActivity.this, "登录账号有误，请重新登录!");
						} else {

							Runnable payRunnable = new Runnable() {
								@Override
								public void run() {
									PayTask alipay = new PayTask(OrderActivity.this);
									Map<String,String> result = alipay.payV2(content,true);
									Message msg = new Message();
									msg.what = 1;
									msg.obj = result;
									payHandler.sendMessage(msg);
								}
							};

							new Thread(payRunnable).start();

						}
					}
				});

	}
	/**
	 * Runs only when isWeChatReady passes. Error bodies "0", "2" and "500" close the spinner and
	 * toast. Otherwise the JSON fields are copied into payReq and launchWeChatPay is triggered
	 * through payHandler with what=3; the spinner stays up until launchWeChatPay dismisses it.
	 */
	public void payWithWeChat(String account, String password, String couponId) {
		String url=ApiUrls.wxpayInfoUrl;
		if("1".equals(userOrderType)){
			url = ApiUrls.wxpayBackInfoUrl;
		}else if("2".equals(userOrderType)){
			url = ApiUrls.wxpayTaxiInfoUrl;
		}
		if (isWeChatReady()) {
			showLoading(OrderActivity.this, "支付中，请稍候……");
			RequestParams params = new RequestParams();
			if("2".equals(userOrderType)){
				params.put("expense", payPriceEdit.getText().toString());
			}else{
				params.put("expense","");
			}
			params.put("account", account);
			params.put("password", password);
			params.put("couponId", couponId);
			params.put("orderId", orderId);
			HttpHelper.getClient().post(url, params,
					new TextHttpResponseHandler() {
						@Override
						public void onProgress(int bytesWritten, int totalSize) {
							int count = bytesWritten * 100 / totalSize;
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, String content, Throwable error) {
							System.out.println("获得微信付款 url   onFailure");
							ToastUtils.showToast(OrderActivity.this, content);
							if (loadingDialog != null) {
								dismissLoading();
							}
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers, String content) {
							System.out.println("获得微信付款 url:" + content);
							if ("0".equals(content)) {
								if (loadingDialog != null) {
									dismissLoading();
								}
								ToastUtils.showToast(OrderActivity.this, "登录账号有误，请重新登录!");
							} else if("2".equals(content)){
								if (loadingDialog != null) {
									dismissLoading();
								}
								ToastUtils.showToast(OrderActivity.this, "参数错误，请关闭本页面重新操作。");
							} else if("500".equals(content)){
								if (loadingDialog != null) {
									dismissLoading();
								}
								ToastUtils.showToast(OrderActivity.this, "参数错误，请关闭本页面重新操作。");
							} else {
								System.out.println("返回微信支付详细数据列表");
								Map<String,String> wxMap = JsonUtil.parseMap(content);
								payReq.c = wxMap.get("appid");
								payReq.d = wxMap.get("partnerid");
								payReq.e = wxMap.get("prepayid");
								payReq.h = wxMap.get("package");
								payReq.f = wxMap.get("noncestr");
								payReq.g = wxMap.get("timestamp");
								payReq.i = wxMap.get("sign");

								Message msg = new Message();
								msg.what = 3;
								payHandler.sendMessage(msg);

							}
						}
					});
		}
	}

	/**
	 * Returns true only when wxApi.b() and wxApi.c() both return true; otherwise it toasts that
	 * the WeChat client must be installed.
	 */
	private boolean isWeChatReady() {
		boolean isPaySupported = false;
		if (wxApi.b() && wxApi.c()) {
			isPaySupported = true;
		}
		if (!isPaySupported) {
			Toast.makeText(this, "微信客户端未安装，请先安装微信", Toast.LENGTH_SHORT).show();
		}
		return isPaySupported;
	}

	/**
	 * Called only from payHandler after payReq is filled. It dismisses the spinner left by
	 * payWithWeChat whatever ret is, and ret is only printed.
	 */
	private void launchWeChatPay(){
		wxApi.a("YOUR_WECHAT_APP_ID");
		boolean ret = wxApi.a(payReq);
		dismissLoading();
		System.out.println(ret);
	}


	/**
	 * Any leftover spinner is closed first. Only request code 1 with RESULT_OK is handled; the
	 * returned coupon id and saved amount are kept and shown. This runs before onResume, so
	 * setting couponUsed here is what keeps onResume from reloading and resetting the pay button.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (loadingDialog != null) {
			dismissLoading();
		}
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			couponId=data.getStringExtra("couponId");
			couponValue=data.getStringExtra("couponValue");
			couponMsgText.setText("优惠券已省"+couponValue+"元");
			couponMsgText.setVisibility(View.VISIBLE);
			String price=null;
			// Type "2" with an empty amount only records the coupon; the discounted total is left
			// to the user's later typing.
			if("2".equals(userOrderType)){
				price=payPriceEdit.getText().toString();
				if(TextUtils.isEmpty(price)){
					payTypeGroup.setVisibility(View.GONE);
					couponUsed=true;
					return;
				}
			}else{
				price=expense;
			}
			// Fare minus coupon, both rounded to 2 places. For example, 25 minus 30 is -5.00,
			// which shows 0 and hides the methods; 40 minus 10.5 is 29.50, which shows 29.5, and a
			// balance of 50 also hides the methods.
			BigDecimal price_new=new BigDecimal(Double.valueOf(price).doubleValue())
					.setScale(2,BigDecimal.ROUND_HALF_UP).subtract(new BigDecimal(Double.valueOf(couponValue).doubleValue()).setScale(2,BigDecimal.ROUND_HALF_UP));
			if(price_new.doubleValue()<=0){
				payTypeGroup.setVisibility(View.GONE);
				payButton.setText(getResources().getString(R.string.pay_confirm_text)+"0"+getResources().getString(R.string.yuan));

				payTypeGroup.setVisibility(View.GONE);
			}else{
				payTypeGroup.setVisibility(View.VISIBLE);

				payButton.setText(getResources().getString(R.string.pay_confirm_text)+price_new.doubleValue()+getResources().getString(R.string.yuan));

				if(!TextUtils.isEmpty(userBalance)){
					BigDecimal balance=new BigDecimal(Double.valueOf(userBalance).doubleValue()).setScale(2,BigDecimal.ROUND_HALF_UP);
					if(balance.doubleValue()>=price_new.doubleValue()){
						payTypeGroup.setVisibility(View.GONE);
					}
				}

			}
			couponUsed=true;

		}
	}

	/**
	 * First tick is immediate, then one every 5000 ms, matching the 5-second animation that
	 * moveCar gives each move.
	 */
	private void startPolling() {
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
	 * Polls the assigned driver's position and tracks only the first entry of "correspond", and
	 * only when "error" is "0". A known car that has not moved keeps or regains its fade-in
	 * marker; a car that has moved gets a two-point track that moveCar animates; a new car starts
	 * a one-point track with a fade-in marker.
	 */
	private void loadNearbyCars() {
		if (carMap == null) {
			carMap = new HashMap<>();
		}
		RequestParams params = new RequestParams();
		params.put("employeeId", employeeId);
		HttpHelper.getClient().post(ApiUrls.driverPositionUrl, params, new TextHttpResponseHandler() {
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				int count = bytesWritten * 100 / totalSize;
				System.out.println(count);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
							  String content, Throwable error) {
				System.out.println(content);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
							  String content) {
				Map<String, String> response = JsonUtil.parseMap(content);
				if ("0".equals(response.get("error"))) {
					List<Map<String, String>> carGroup = JsonUtil.parseList(response.get("correspond"));
					// An empty list is passed when parsing yields null, so every fade-in marker is
					// still cleared.
					removeStaleCars(carGroup != null ? carGroup : new ArrayList<Map<String, String>>());
					if (carGroup != null && carGroup.size() > 0) {
						Map<String, String> nearestCar = carGroup.get(0);
						if (carMap.get(nearestCar.get("car_number")) != null) {
							CarTrack car = carMap.get(nearestCar.get("car_number"));
							car.setDuration(nearestCar.get("duration"));
							if (car.getPoints() != null && car.getPoints().size() != 0) {
								LatLng lastPoint = car.getPoints().get(car.getPoints().size() - 1);
								// The latest position from the server, compared exactly against
								// the car's last known point.
								LatLng newPoint = new LatLng(Double.parseDouble(nearestCar.get("lat")),
										Double.parseDouble(nearestCar.get("lng")));
								// Returning here skips moveCar. removeStaleCars has just destroyed
								// the fade-in marker, so a car still on a single point gets it
								// re-added, while a car already animating keeps its moving marker.
								if (!isPositionChanged(lastPoint, newPoint)) {
									if (car.getPoints().size() == 1) {
										addCarMarker(car);
									}
									return;
								}
								// The track becomes exactly [previous point, new point], so each
								// poll animates one leg.
								List<LatLng> oneLapPoints = new ArrayList<>();
								oneLapPoints.add(lastPoint);
								oneLapPoints.add(newPoint);
								car.setPoints(oneLapPoints);
							} else {
								// A known car with no points restarts from one point; moveCar then
								// does nothing because it needs two.
								List<LatLng> oneLapPoints = new ArrayList<>();
								oneLapPoints.add(new LatLng(Double.parseDouble(nearestCar.get("lat")),
										Double.parseDouble(nearestCar.get("lng"))));
								car.setPoints(oneLapPoints);
							}
							carMap.put(nearestCar.get("car_number"), car);
							carNumbers.add(nearestCar.get("car_number"));
							moveCar(car);
						} else {
							// A car seen for the first time gets a one-point track and a fade-in
							// marker.
							CarTrack car = new CarTrack();
							List<LatLng> oneLapPoints = new ArrayList<>();
							oneLapPoints.add(new LatLng(Double.parseDouble(nearestCar.get("lat")),
									Double.parseDouble(nearestCar.get("lng"))));
							car.setPoints(oneLapPoints);
							car.setCarNumber(nearestCar.get("car_number"));
							car.setDuration(nearestCar.get("duration"));
							carMap.put(nearestCar.get("car_number"), car);
							carNumbers.add(nearestCar.get("car_number"));
							addCarMarker(car);
						}
					}
				}
			}
		});
	}

	/**
	 * Destroys every fade-in marker. It then removes the current numbers from carNumbers, so what
	 * is left are cars not reported now, and their moving markers are destroyed. For example, with
	 * carNumbers [A, B] and current [B], A's moving marker is destroyed and carNumbers ends as [A,
	 * B].
	 */
	private void removeStaleCars(List<Map<String, String>> carGroup) {
		List<String> carNumbersNow = new ArrayList<>();
		for (Map<String, String> each_car : carGroup) {
			carNumbersNow.add(each_car.get("car_number"));
		}
		for (Map.Entry<String, Marker> entry : carMarkers.entrySet()) {
			entry.getValue().destroy();
		}
		carMarkers.clear();
		carNumbers.removeAll(carNumbersNow);
		for (Map.Entry<String, CarTrack> entry : carMap.entrySet()) {
			SmoothMoveMarker item = entry.getValue().getMarker();
			if (carNumbers != null && carNumbers.contains(entry.getKey())) {
				if (item != null) {
					item.destroy();
					entry.getValue().setMarker(null);
				}
			}
		}
		carNumbers.addAll(carNumbersNow);
	}

	/**
	 * Null points count as unchanged; otherwise any exact difference in latitude or longitude
	 * counts as a move.
	 */
	private boolean isPositionChanged(LatLng lastPoint, LatLng newPoint) {
		if (lastPoint == null || newPoint == null)
			return false;
		return lastPoint.latitude != newPoint.latitude
				|| lastPoint.longitude != newPoint.longitude;
	}

	/**
	 * Needs at least two points. The car's existing moving marker is reused so one marker keeps
	 * animating across polls.
	 */
	public void moveCar(CarTrack car) {
		List<LatLng> points = car.getPoints();
		if (points != null && points.size() > 1) {
			SmoothMoveMarker smoothMarker;
			if (car.getMarker() == null) {
				smoothMarker = new SmoothMoveMarker(aMap);
			} else {
				smoothMarker = car.getMarker();
			}
			smoothMarker.setDescriptor(BitmapDescriptorFactory
					.fromResource(R.drawable.car_red));
			// drivePoint is the second-to-last point. calShortestDistancePoint returns the index
			// and point on the path nearest to it; that slot is set to drivePoint and the
			// animation runs from there. With a track of [last, new] the index is 0, so the car
			// glides from last to new.
			LatLng drivePoint = points.get(points.size() - 2);
			Pair<Integer, LatLng> pair = SpatialRelationUtil
					.calShortestDistancePoint(points, drivePoint);
			points.set(pair.first, drivePoint);
			List<LatLng> subList = points.subList(pair.first, points.size());
			smoothMarker.setPoints(subList);
			// The 5-second duration matches the 5000 ms poll period, so each leg ends about when
			// the next position arrives.
			smoothMarker.setTotalDuration(5);

			// The first car to move becomes the route car. Its animation is held back until the
			// car-to-pickup route returns, so the distance and time label can be attached first.
			if (this.smoothMarker == null) {
				this.smoothMarker = smoothMarker;
				this.routeCar = car;
				routeMode = 1;
				RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(
						CoordinateUtils.toLatLonPoint(drivePoint), CoordinateUtils.toLatLonPoint(startLatLng));
				RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo,
						2,
						null, null, "");// 第一个参数表示路径规划的起点和终点，第二个参数表示驾车模式，第三个参数表示途经点，第四个参数表示避让区域，第五个参数表示避让道路
				routeSearch.calculateDriveRouteAsyn(query);// 异步路径规划驾车模式查询
			} else {
				smoothMarker.startSmoothMove();
				car.setMarker(smoothMarker);
			}
		}
	}
	/**
	 * Only for a one-point track: adds a marker that fades in over 600 ms and records it in
	 * carMarkers, so the next poll's removeStaleCars destroys it.
	 */
	private void addCarMarker(CarTrack car) {
		List<LatLng> oneLapPoints = car.getPoints();
		if(oneLapPoints != null && oneLapPoints.size() == 1){
			BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory
					.fromResource(R.drawable.car_red);
			double startX = Double.valueOf(oneLapPoints.get(0).longitude);
			double startY = Double.valueOf(oneLapPoints.get(0).latitude);
			MarkerOptions startMarkerOption = new MarkerOptions();
			startMarkerOption.position(new LatLng(startY, startX))
					.icon(bitmapDescriptor);
			Animation startAnimation = new AlphaAnimation(0, 1);// 设置图片透明度0到1
			startAnimation.setDuration(600);// 设置动画时间毫秒
			Marker startMarker = aMap.addMarker(startMarkerOption);
			startMarker.setAnimation(startAnimation);
			startMarker.startAnimation();
			carMarkers.put(car.getCarNumber(), startMarker);
		}
	}
	@Override
	public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {

	}

	/**
	 * Uses the first path only, and only on success with at least one path; failures are ignored.
	 */
	@Override
	public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int rCode) {
		if (rCode == AMapException.CODE_AMAP_SUCCESS && driveRouteResult != null) {
			if (driveRouteResult.getPaths() != null && driveRouteResult.getPaths().size() > 0) {
				switch (routeMode) {
					case 1://和车辆位置
						// Label example: a 1500 m, 420 s path gives "距离1500.0米,用时7分钟". Durations
						// of 60 s or less show 1 minute, and longer ones use whole-minute
						// division, so 119 s also shows 1.
						DrivePath drivePath = driveRouteResult.getPaths().get(0);
						MarkerOptions options = new MarkerOptions();
						options.title("距离" + drivePath.getDistance() + "米"
								+ ",用时" + (drivePath.getDuration() > 60 ? drivePath.getDuration() / 60 : 1) + "分钟");
						smoothMarker.getMarker().setMarkerOptions(options);
						aMap.setInfoWindowAdapter(routeInfoAdapter);
						smoothMarker.getMarker().showInfoWindow();
						smoothMarker.startSmoothMove();
						routeCar.setMarker(smoothMarker);
						break;
					case 2:
						// Type "2" shows the route distance in kilometres rounded half-up to 2
						// places, for example 8260 m as 8.26 with the kilometre unit, and clears
						// expense. Other types request a fare estimate.
						DrivePath drivePath2 = driveRouteResult.getPaths().get(0);
						if("2".equals(userOrderType)){
							BigDecimal b=new BigDecimal(Double.valueOf(drivePath2.getDistance()).doubleValue()/1000).setScale(2,BigDecimal.ROUND_HALF_UP);
							priceText.setText(b.toString());
							distanceUnitText.setText(getResources().getString(R.string.gongli));
							expense="";
						}else{
							estimateFare(drivePath2.getDistance(), drivePath2.getDuration());
						}
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {

	}

	@Override
	public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int i) {

	}

	/**
	 * Asks the server for a fare from the route distance and duration. The city code comes from
	 * appContext, then from ImHelper's CITYCODE, then "0".
	 */
	private void estimateFare(final float distance, final long duration){
		ImHelper imHelper = new ImHelper(getApplicationContext());
		String city = TextUtils.isEmpty(appContext.getCityCode()) ? (TextUtils.isEmpty(imHelper.getString("CITYCODE")) ? "0" : imHelper.getString("CITYCODE")) : appContext.getCityCode();
		RequestParams params = new RequestParams();
		params.put("distance", Float.valueOf(distance));
		params.put("duration", duration);
		params.put("pointOn", "0;0");
		params.put("carType", carType);
		params.put("cityCode", city);
		HttpHelper.getClient().post(
				ApiUrls .forecastCarTypeUrl,
				params,
				new TextHttpResponseHandler() {
					@Override
					public void onProgress(int bytesWritten, int totalSize) {
						int count = bytesWritten * 100 / totalSize;
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										String content, Throwable error) {
						// Local fallback using integer arithmetic. For 5400 m and 900 s:
						// round(5.4) is 5, times 3 gives 15; 900/60 is 15, halved gives 7; plus 18
						// the fare is 40.
						int price = 18 + Math.round(distance / 1000) * 3 + Math.round(duration / 60) / 2;
						priceText.setText(String.valueOf(price));
						distanceUnitText.setText(getResources().getString(R.string.yuan));
						expense = String.valueOf(price);
						dismissLoading();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										String content) {
						dismissLoading();
						// A "0" body falls back to the same local formula.
						if (content.equals("0")) {
							int price = 18 + Math.round(distance / 1000) * 3 + Math.round(duration / 60) / 2;
							priceText.setText(String.valueOf(price));
							expense = String.valueOf(price);
						} else {
							Map<String, String> receive = JsonUtil.parseMap(content);
							// The server fare is used only when reMsg is empty; otherwise the
							// previous price and expense stay.
							if(TextUtils.isEmpty(receive.get("reMsg"))){
								priceText.setText(receive.get("expense"));
								expense=receive.get("expense");
							}
						}
						distanceUnitText.setText(getResources().getString(R.string.yuan));
					}
				});
	}
}
