/*
 * Shows one delivery order on a map screen and lets the user cancel it, pay it (optionally with a
 * coupon), call the driver and open the evaluation screen. onResume fetches the order with
 * loadOrder, and the response map goes to showOrderInfo. That method sets the texts, picks the
 * layout by orderStatusCode, places the pickup or drop-off marker and, for orders in progress,
 * starts a Timer. The Timer posts message 1 to the handler every five seconds, which calls
 * loadCarPositions; its response updates carTracks, carNumbers and carMarkers and animates the
 * driver's car. Pay and cancel requests reload the order when the server returns their success
 * text, and the couponUsed flag links onActivityResult, onResume and the pay button.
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
import com.amap.api.maps.utils.SpatialRelationUtil;
import com.amap.api.maps.utils.overlay.SmoothMoveMarker;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanvelin.reservecar.AppContext;
import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.model.CarTrack;
import com.lanvelin.reservecar.net.ApiUrls;
import com.lanvelin.reservecar.net.HttpHelper;
import com.lanvelin.reservecar.net.JsonUtil;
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

public class PostOrderActivity extends BaseActivity {
	
	/**
	 * The activity forwards onCreate and onDestroy to this view; map is taken from it once in
	 * initViews.
	 */
	private MapView mapView;
    private AMap map;
    private HeaderView header;
    private RelativeLayout locationLayout;
    private TextView fromAddressText, sendInfoText, toAddressText, receiveInfoText;
    private RelativeLayout driverInfoLayout, driverInfoAllLayout;
    private ImageView driverFaceImage;
    private TextView driverNameText, driverNumberText, carTypeText;
    private ImageView callImage;
    private TextView sendTypeText, goodsTypeText;
    private TextView balanceText, priceText;
    private LinearLayout priceDetailLayout;
    private TextView priceDetailText;
    private LinearLayout judgmentLayout;
    private TextView judgmentStatusText;  
    private TextView cancelText;
    private TextView paySubmitText;
    private RelativeLayout cancelDialogLayout;
    
    /**
     * Read from the launching intent; showOrderInfo fills it from the response only if it is null
     * or empty, and every request sends it.
     */
    private String orderId;
    /**
     * Coupon id returned by CouponsActivity in onActivityResult; the pay button sends it only
     * while couponUsed is true.
     */
    private String couponId;
    /**
     * Order price string from the response; passed to the coupon screen, used in the price-detail
     * dialog title and parsed as a double when a coupon is subtracted.
     */
    private String expense;
    /**
     * Raw Base64 driver photo string from the response, forwarded unchanged to the evaluation
     * screen.
     */
    private String headerPic;
    private String commentary;
    /**
     * Driver id sent with every position poll; showOrderInfo sets it to "0" when the response has
     * none.
     */
    private String employeeId;
    /**
     * Rating parsed from the "judgment" field for finished orders; it stays 0 when the server
     * sends "-1", which the code treats as not yet rated.
     */
    private float judgment;
    
    /**
     * Parsed from "pointFrom"/"pointTo"; a non-null marker field stops showOrderInfo from adding
     * the same marker again on each reload.
     */
    private LatLng startPoint;
    private Marker startMarker;
    private LatLng endPoint;
    private Marker endMarker;
    /**
     * Non-null only while position polling runs: showOrderInfo creates it for statuses other than
     * 0, 5 and 9, cancels it for 5 and 9, and onDestroy cancels it.
     */
    private Timer refreshTimer;
    
    private AppContext appContext;
    
    /**
     * True between picking a coupon in onActivityResult and the next press of the pay button.
     */
    private boolean couponUsed = false;
    /**
     * Coupons offered for the order, each a map with "id" and "value"; its size decides whether
     * the pay button asks about coupons.
     */
    private List<Map<String,String>> couponList = new ArrayList<Map<String,String>>();
	
	/**
	 * Tracks keyed by car number, created on the first poll; each holds the last one or two
	 * positions of a car and its sliding marker.
	 */
	private Map<String, CarTrack> carTracks;
	/**
	 * Car numbers seen in earlier responses; updateCarMarkers uses it to find cars that dropped
	 * out of the latest response.
	 */
	private List<String> carNumbers = new ArrayList<String>();
	/**
	 * Static markers added by showCarMarker for cars with a single known position, keyed by car
	 * number.
	 */
	private Map<String, Marker> carMarkers = new HashMap<String, Marker>();
	/**
	 * Created on the activity's thread, so messages posted from the Timer thread run
	 * loadCarPositions on that thread, where the map and views can be touched.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                // 查询车辆位置
                case 1:
                    // Message 1 is only sent by the TimerTask in startPolling.
                    loadCarPositions();
                    break;
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // orderId must be read here because onResume, which runs after onCreate, loads the order;
	    // initViews runs before bindListeners because the listeners attach to the views it looks
	    // up.
	    super.onCreate(savedInstanceState);
	
	    setContentView(R.layout.activity_post_order);
	    appContext = (AppContext) this.getApplicationContext();
	    orderId = getIntent().getStringExtra("orderId");
	    initViews(savedInstanceState);
	    bindListeners();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Skipped while a coupon is applied, so returning from CouponsActivity does not reload the
		// order and overwrite the discounted price set in onActivityResult.
		if (!couponUsed) {
			// A missing id closes the screen with an error toast, so loadOrder is never called
			// with null from here.
			if (orderId != null && !orderId.equals("")) {
			    loadOrder(orderId);
			} else {
				ToastUtils.showToast(this, "订单信息错误，请重新操作");
				finish();
			}
		}
	}

	/**
	 * The map view's onCreate must receive savedInstanceState before the map is used; the null
	 * check keeps setupMap to a single run.
	 */
	private void initViews(Bundle savedInstanceState) {
	    mapView = (MapView) findViewById(R.id.post_order_map);
	    mapView.onCreate(savedInstanceState);
	    if (map == null) {
	        map = mapView.getMap();
	        setupMap();
	    }
	    
	    header = (HeaderView) findViewById(R.id.post_order_hearder_div);
	    header.showBackButton(this);
	    locationLayout  = (RelativeLayout) findViewById(R.id.post_order_choose_location_rl);
	    fromAddressText = (TextView) findViewById(R.id.choose_location_from_tx);
	    sendInfoText = (TextView) findViewById(R.id.post_order_send_info);
	    toAddressText = (TextView) findViewById(R.id.choose_location_to_tx);
	    receiveInfoText = (TextView) findViewById(R.id.post_order_receive_info);
	    
	    driverInfoLayout = (RelativeLayout) findViewById(R.id.post_order_driver_info_rl);
	    driverInfoAllLayout = (RelativeLayout) findViewById(R.id.driver_info_all);
	    driverFaceImage = (ImageView) findViewById(R.id.driver_info_face);
	    driverNameText = (TextView) findViewById(R.id.driver_info_name);
	    driverNumberText = (TextView) findViewById(R.id.driver_info_number);
	    carTypeText = (TextView) findViewById(R.id.driver_info_cartype);
	    callImage = (ImageView) findViewById(R.id.driver_info_call);
	    sendTypeText = (TextView) findViewById(R.id.post_order_send_type);
	    goodsTypeText = (TextView) findViewById(R.id.post_order_goods_type);
	    balanceText = (TextView) findViewById(R.id.driver_info_yue_or_gong);
	    priceText = (TextView) findViewById(R.id.driver_info_order_price);
	    priceDetailLayout = (LinearLayout) findViewById(R.id.driver_info_order_price_detail_ll);
	    priceDetailText = (TextView) findViewById(R.id.driver_info_order_price_detail);
	    judgmentLayout = (LinearLayout) findViewById(R.id.driver_info_judgment);
	    judgmentStatusText = (TextView) findViewById(R.id.driver_info_judgment_status);
	    cancelText = (TextView) findViewById(R.id.driver_info_order_cancel);
	    paySubmitText = (TextView) findViewById(R.id.driver_info_order_paysubmit);
	    cancelDialogLayout = (RelativeLayout) findViewById(R.id.post_order_cancel_dialog_rl);
	}
	
	/**
	 * The listeners read fields that showOrderInfo or onActivityResult fill, and they read them at
	 * click time, so a click before the order loads sees null or empty values.
	 */
	private void bindListeners() {
		
		judgmentLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The evaluation screen receives the driver photo, the order id and any existing
				// rating and comment so it can show them.
				Intent intent = new Intent(PostOrderActivity.this, PostEvaluateActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("headerPic", headerPic);
				bundle.putString("orderId", orderId);
				bundle.putFloat("judgment", judgment);
				bundle.putString("commentary", commentary);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		
		cancelText.setOnClickListener(
			new OnClickListener() {

				@Override
				public void onClick(View v) {
					final ConfirmDialog dialog = new ConfirmDialog(PostOrderActivity.this, "全在用车", "您确定要取消订单么");
					dialog.setPositiveButton(
						"确定",
						new OnClickListener() {
		
							@Override
							public void onClick(View v) {
								// cancelOrder sends the cancel request. On "取消成功" it reloads the
								// order, which then shows the cancelled layout (status 9).
								cancelOrder();
							}
						}
					);
					dialog.setNegativeButton(
						"取消",
						new OnClickListener() {
		
							@Override
							public void onClick(View v) {
								
							}
						}
					);
					dialog.show();
				}
			}
		);
		

        callImage.setOnClickListener(
            new OnClickListener() {
		
		        @Override
		        public void onClick(View v) {
			        // The tag is the driver's phone number set by showOrderInfo; before driver
			        // details arrive it is null and the click does nothing.
			        if (v.getTag() != null) {
			        	// ACTION_CALL places the call directly instead of opening the dialer,
			        	// which requires the call-phone permission.
			        	Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel://"+v.getTag().toString()));  
			        	startActivity(intent);
			        }
		        }
	        }
        );
      
      paySubmitText.setOnClickListener(
		new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With coupons available and none chosen, the user is asked first. Using one opens
				// CouponsActivity with request code 1, handled in onActivityResult; declining pays
				// without a coupon.
				if (couponList.size() > 0) {
		            if (!couponUsed) {
		                final ConfirmDialog dialog = new ConfirmDialog(PostOrderActivity.this, "付款", "是否使用优惠券?");
		                dialog.setPositiveButton(
	                        "使用",
	                        new OnClickListener() {
		
		                        @Override
		                        public void onClick(View v) {
			                        Intent intent = new Intent(PostOrderActivity.this, CouponsActivity.class);
			                        Bundle bundle = new Bundle();
			                        bundle.putString("fromPage", "1");
			                        bundle.putString("couponType", "2");
			                        bundle.putString("expense", expense);
			                        intent.putExtras(bundle);
			                        startActivityForResult(intent, 1);
		                        }
	                        }
		                );
		                dialog.setNegativeButton(
	                        "不使用",
	                        new OnClickListener() {
		
		                        @Override
		                        public void onClick(View v) {
			                        payOrder(null);
		                        }
	                        }
		                );
		                dialog.show();
		            } else {
		                // A coupon was already chosen: the flag is cleared so the next onResume
		                // reloads the order, then the order is paid with the chosen id, or with
		                // none if the id is empty.
		                couponUsed = false;
		                payOrder(!TextUtils.isEmpty(couponId) ? couponId : null);
		            }
		        } else {
		            // No coupons for this order, so it is paid at full price.
		            payOrder(null);
		        }
			}
		}
      );
      
      priceDetailText.setOnClickListener(
		new OnClickListener(){
			
			@Override			
			public void onClick(View v) {
				// Opens the same coupon picker as the pay dialog, with the same extras and request
				// code 1, so onActivityResult handles both.
				Intent intent = new Intent(PostOrderActivity.this,CouponsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("fromPage", "1");
				bundle.putString("couponType", "2");
				bundle.putString("expense", expense);
				intent.putExtras(bundle);
				startActivityForResult(intent, 1);		
			}
		}
     );
	}
	
	private void setupMap() {
    	// The location and zoom buttons are hidden and rotation is disabled; the camera starts at
    	// zoom 14, and the marker methods later zoom to 12 around their point.
    	map.getUiSettings().setMyLocationButtonEnabled(false);
    	map.getUiSettings().setZoomControlsEnabled(false);
    	map.moveCamera(CameraUpdateFactory.zoomTo(14));
    	map.getUiSettings().setRotateGesturesEnabled(false);
	}
	
	private void showStartMarker () {
		// startPoint must already be set. The info window comes from startInfoAdapter, whose text
		// depends on orderFinished.
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(startPoint, 12));
    	MarkerOptions markerOption = new MarkerOptions()
    			.icon(BitmapDescriptorFactory.fromResource(R.drawable.start))
        		.position(startPoint)
        		.draggable(false);
    	startMarker = map.addMarker(markerOption);
    	map.setInfoWindowAdapter(startInfoAdapter);
    	startMarker.showInfoWindow();
	}
	
	private void showEndMarker() {
		if (startMarker != null) {
		    startMarker.remove();
		}
        // clear removes every marker and overlay, car markers included, so only the drop-off
        // marker remains for a finished order.
        map.clear();
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(endPoint, 12));
    	MarkerOptions markerOption = new MarkerOptions()
    			.icon(BitmapDescriptorFactory.fromResource(R.drawable.end))
        		.position(endPoint)
        		.draggable(false);
    	endMarker = map.addMarker(markerOption);
    	// The same adapter is reused; orderFinished is already true when this runs, so the window
    	// shows the delivered text.
    	map.setInfoWindowAdapter(startInfoAdapter);
    	endMarker.showInfoWindow();
	}
		
	public void loadOrder(String orderId) {
		
		// An empty orderId asks for the user's current order, and a non-empty one asks for that
		// order by id. The loading dialog is dismissed on every response path.
		showLoading(this, "");
		
		RequestParams params = new RequestParams();
		params.put("account", "");
		String url = ApiUrls.postCurrentOrderUrl;
		if (!orderId.equals("")) {
			params.put("orderId", orderId);
			url = ApiUrls.postAssignmentOrderUrl;
		}
		
		HttpHelper.getClient().post(url, params, new TextHttpResponseHandler() {

			@Override
			public void onProgress(int byteSent, int byteAll) {
				int progress = byteSent * 100 / byteAll;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String error, Throwable t) {
				System.out.println("onFailure");
				dismissLoading();
				ToastUtils.showToast(PostOrderActivity.this, error);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				// "0" and an empty body both carry no order data; the screen is left unchanged.
				if ("0".equals(responseString)) {
					dismissLoading();
				} else if ("".equals(responseString)) {
					dismissLoading();
				} else {
					System.out.println(responseString);
					// The body is parsed into a flat string map whose keys showOrderInfo reads
					// directly.
					Map<String, String> orderMap = JsonUtil.parseMap(responseString);
					showOrderInfo(orderMap);
					dismissLoading();
				}
			}
			
		});
	}
	
	public void payOrder(String couponId) {
		
		// A null or empty couponId sends no couponId field at all.
		RequestParams params = new RequestParams();
		params.put("orderId", orderId);
		if (couponId != null && !couponId.equals("")) {
			params.put("couponId", couponId);
		}
		HttpHelper.getClient().post(ApiUrls.postPayUrl, params, new TextHttpResponseHandler() {

			@Override
			public void onProgress(int byteSent, int byteAll) {
				int progress = byteSent * 100 / byteAll;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String error, Throwable t) {
				System.out.println("onFailure");
				ToastUtils.showToast(PostOrderActivity.this, error);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				// "0" gets a message about the lost login state. Any other reply is shown as a
				// toast, and only the exact payment-success text reloads the order so the new
				// status appears.
				if ("0".equals(responseString)) {
					ToastUtils.showToast(PostOrderActivity.this, "登录状态丢失，请从新登录");
				} else {
					ToastUtils.showToast(PostOrderActivity.this, responseString);
					if ("支付成功".equals(responseString)) {
						loadOrder(orderId);
					}
				}
			}
			
		});
	}
	
	public void cancelOrder() {
		
		// Only the order id is posted; the server's reply is always shown as a toast.
		RequestParams params = new RequestParams();
		params.put("orderId", orderId);
		HttpHelper.getClient().post(ApiUrls.postCancelOrderUrl, params, new TextHttpResponseHandler() {

			@Override
			public void onProgress(int byteSent, int byteAll) {
				int progress = byteSent * 100 / byteAll;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String error, Throwable t) {
				System.out.println("onFailure");
				ToastUtils.showToast(PostOrderActivity.this, error);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				ToastUtils.showToast(PostOrderActivity.this, responseString);
				if ("取消成功".equals(responseString)) {
					loadOrder(orderId);
				}
			}
			
		});
	}
	
	private void showOrderInfo(Map<String,String> orderMap) {
		
		// Shared fields are filled first, then the code branches on orderStatusCode. "0" shows the
		// dispatch layout without driver details; "9" stops polling and shows the cancelled
		// layout; "5" stops polling and shows the drop-off marker and rating; other codes start
		// polling. The marker and timer null checks keep repeated reloads from adding them twice.
		String status = orderMap.get("orderStatusCode");
		
		header.showTitle("全在用车");
		// Replaced only when empty, as when the current order was requested without an id.
		if (orderId == null || orderId.equals("")) {
		    orderId = orderMap.get("orderId");
        }
		priceText.setText(orderMap.get("expense"));
		expense = orderMap.get("expense");
		fromAddressText.setText(orderMap.get("addressFrom"));
		toAddressText.setText(orderMap.get("addressTo"));
		sendInfoText.setText(orderMap.get("nameFrom") + " " + orderMap.get("createTime"));
		// completeTime may be missing, empty or the text "null"; each of these falls back to the
		// not-yet-delivered label.
		receiveInfoText.setText(orderMap.get("nameTo") + " " +
			(!TextUtils.isEmpty(orderMap.get("completeTime")) && !"null".equals(orderMap.get("completeTime")) ? orderMap.get("completeTime") : "尚未送达"));
		sendTypeText.setText(orderMap.get("postType"));
		goodsTypeText.setText(orderMap.get("itemsType"));
        String pointFrom = orderMap.get("pointFrom");
        String pointTo = orderMap.get("pointTo");
		if (status.equals("0")) {
            header.showTitle("正在分派");
            driverInfoLayout.setVisibility(View.VISIBLE);
            driverInfoAllLayout.setVisibility(View.GONE);
            cancelText.setVisibility(View.VISIBLE);
            priceDetailLayout.setVisibility(View.GONE);
            if (startMarker == null) {
        	    // pointFrom holds "latitude;longitude"; for example, "31.2;121.5" gives
        	    // LatLng(31.2, 121.5).
        	    startPoint = new LatLng(Double.parseDouble(pointFrom.split(";")[0]), Double.parseDouble(pointFrom.split(";")[1]));
                showStartMarker();
        	}
        } else {
        	if (status.equals("9")) {
        		// A cancelled order stops polling. A start marker placed here is removed again in
        		// the status-9 branch below.
        		if (refreshTimer != null) {
			    	refreshTimer.cancel();
			    	refreshTimer = null;
			    }	
                if (startMarker == null) {
        	    startPoint = new LatLng(Double.parseDouble(pointFrom.split(";")[0]), Double.parseDouble(pointFrom.split(";")[1]));
                    showStartMarker();
                }
            } else if(status.equals("5")) {
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                    refreshTimer = null;
                }
            	// Set before showEndMarker so startInfoAdapter shows the delivered text on the
            	// drop-off marker.
            	orderFinished = true;
                if (endMarker == null) {
                    endPoint = new LatLng(Double.parseDouble(pointTo.split(";")[0]), Double.parseDouble(pointTo.split(";")[1]));
			        showEndMarker();
                }
		    } else {
                if (startMarker == null) {
        	        startPoint = new LatLng(Double.parseDouble(pointFrom.split(";")[0]), Double.parseDouble(pointFrom.split(";")[1]));
                    showStartMarker();
        	    }	
			    // The timer is created once; later reloads with the same status find it non-null
			    // and schedule no second task.
			    if (refreshTimer == null) {
				    refreshTimer = new Timer();
				    startPolling();
            	}
			}
		    // The face field is a Base64 image decoded with default flags. A decoding failure is
		    // caught and logged, and the image view keeps its previous bitmap.
		    if (orderMap.get("face") != null && orderMap.get("face").length() > 0) {
				headerPic = orderMap.get("face");
				try {
					byte[] decodedByte = Base64.decode(orderMap.get("face").getBytes(), 0);
					Bitmap photoBitmap = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
					driverFaceImage.setImageBitmap(photoBitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Every status except 0 shows the driver, car and phone details.
			driverInfoAllLayout.setVisibility(View.VISIBLE);
			priceDetailLayout.setVisibility(View.VISIBLE);
			driverNameText.setText(orderMap.get("driver"));
			driverNumberText.setText(orderMap.get("carNumber"));
			carTypeText.setText(orderMap.get("carTypeName"));
			callImage.setTag(orderMap.get("phone"));
			
			// An empty employeeId becomes "0", and loadCarPositions sends that value.
			employeeId = TextUtils.isEmpty(orderMap.get("employeeId")) ? "0" : orderMap.get("employeeId");
			
			if (status.equals("9")) {
				header.showTitle("取消订单");
				locationLayout.setVisibility(View.GONE);
				driverInfoLayout.setVisibility(View.GONE);
				cancelDialogLayout.setVisibility(View.VISIBLE);		
		    	if (startMarker != null) {	
        	    	startMarker.remove();	
        		}
			} else if (status.equals("1")) {
			    header.showTitle("已接单");
			    driverInfoLayout.setVisibility(View.VISIBLE);
				cancelText.setVisibility(View.VISIBLE);
			} else if (status.equals("2")) {
			    header.showTitle("已取件");
			    driverInfoLayout.setVisibility(View.VISIBLE);
			    cancelText.setVisibility(View.GONE);
				// payType "1" is the only case that shows the pay button and builds the coupon
				// list; the list is cleared first so reloads do not duplicate entries.
				paySubmitText.setVisibility("1".equals(orderMap.get("payType")) ? View.VISIBLE : View.GONE);
				if ("1".equals(orderMap.get("payType"))) {
					couponList.clear();
					String couponCount = orderMap.get("couponsCount");
					// Coupons arrive as indexed keys: couponsCount "2" reads
					// couponsId0/couponsValue0 and couponsId1/couponsValue1.
					if (couponCount != null && !couponCount.equals("") && !couponCount.equals("0")) { 
						int numCount = Integer.parseInt(couponCount);
						for (int m = 0 ; m < numCount ; m++) {
							Map<String,String> couponMap = new HashMap<String,String>();
							couponMap.put("id", orderMap.get("couponsId" + m));
							couponMap.put("value", orderMap.get("couponsValue" + m));
							couponList.add(couponMap);
						}
						if (numCount > 0) {
							priceDetailText.setText("使用优惠券");
							priceDetailText.setVisibility(View.VISIBLE);
						}
					} 
				}
			} else if (status.equals("3")) {
			    header.showTitle("配送中");
			    driverInfoLayout.setVisibility(View.VISIBLE);
			    cancelText.setVisibility(View.GONE);
			    paySubmitText.setVisibility(View.GONE);
			    priceDetailText.setVisibility(View.GONE);
				// For payType "2" or "5" with a couponsPay amount, the saved amount is shown and
				// the price is replaced by realPay. The note is made non-clickable so it no longer
				// opens the coupon picker.
				if ("2".equals(orderMap.get("payType")) || "5".equals(orderMap.get("payType"))) {
					if (!TextUtils.isEmpty(orderMap.get("couponsPay")) && !"null".equals(orderMap.get("couponsPay"))) {
						priceDetailText.setText("优惠券已省" + orderMap.get("couponsPay") + "元");
						priceText.setText(orderMap.get("realPay"));
						priceDetailText.setVisibility(View.VISIBLE);		
                        priceDetailText.setClickable(false);
					}
				}
			} else if (status.equals("4")) {
				header.showTitle("已送达");
				driverInfoLayout.setVisibility(View.VISIBLE);
				cancelText.setVisibility(View.GONE);
			} else if (status.equals("5")) {
				header.showTitle("订单完成");
				driverInfoLayout.setVisibility(View.VISIBLE);
				cancelText.setVisibility(View.GONE);
				judgmentLayout.setVisibility(View.VISIBLE);
				// "-1" means no rating yet; otherwise the rating and comment are kept for the
				// evaluation screen and the status reads as rated.
				if (!"-1".equals(orderMap.get("judgment"))) {
					judgment = Float.parseFloat(orderMap.get("judgment"));
					commentary = orderMap.get("commentary");
			    	judgmentStatusText.setText("已评价");
				}
				// Rows for the price dialog, each {label, value, ""}; the two payment rows are
				// added only when their amounts are non-empty. The list is final so the click
				// listener can read it.
				final ArrayList<String[]> details = new ArrayList<String[]>();
				String[] info1 = {"路程(公里)", orderMap.get("away"), ""};
			    String[] info2 = {"重量(公斤)", orderMap.get("weight"), ""};
			    String[] info3 = {"价值(元)", orderMap.get("value"), ""};
			    details.add(info1);
			    details.add(info2);
			    details.add(info3);
			    if (orderMap.get("realPay") != null && !orderMap.get("realPay").equals("")) {
				    String[] info4 = {orderMap.get("realPayType") + "(元)", orderMap.get("realPay"), ""};
				    details.add(info4);   
			    }
			    if (orderMap.get("couponsPay") != null && !orderMap.get("couponsPay").equals("")) {
				    String[] info5 = {orderMap.get("couponsPayType") + "(元)", orderMap.get("couponsPay"), ""};
				    details.add(info5);   
			    }
				priceDetailLayout.setOnClickListener(new OnClickListener(){
					
					@Override			
					public void onClick(View v) {
						DefaultListDialog defaultListDialog = new DefaultListDialog(PostOrderActivity.this, expense + "元", details);
						defaultListDialog.show();
					}
				});
			}
		}
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A loading dialog may still be open; onActivityResult runs before onResume when returning
		// from another screen.
		if (loadingDialog != null) {
			dismissLoading();
		}

		// 返回卡卷列表
		if (1 == requestCode && resultCode == RESULT_OK) {
			// Request code 1 with RESULT_OK is the coupon picker. The discount is shown only on
			// screen, and couponUsed keeps onResume from reloading over it.
			couponId = data.getStringExtra("couponId");
            String couponValue = data.getStringExtra("couponValue");
            priceDetailText.setText("优惠券已省" + couponValue + "元");
			priceDetailText.setVisibility(View.VISIBLE);
            // Both amounts are rounded half up to two places before subtracting. For example,
            // expense "25.5" minus coupon "5" gives 20.5, while a coupon of "30" gives -4.5, which
            // is shown as "0".
            BigDecimal bigPrice = new BigDecimal(Double.valueOf(expense));
            bigPrice = bigPrice.setScale(2, BigDecimal.ROUND_HALF_UP);
			BigDecimal bigCoupon = new BigDecimal(Double.valueOf(couponValue));
			bigCoupon = bigCoupon.setScale(2, BigDecimal.ROUND_HALF_UP);
            double amount = bigPrice.subtract(bigCoupon).doubleValue();
			if (amount <= 0) {
				priceText.setText("0");
			} else {
			    priceText.setText(String.valueOf(amount));
			}
			couponUsed = true;
		}
	}

    /**
    * 启动定时任务
    */
    private void startPolling() {	
        // The first run is immediate (delay 0), then one every 5000 ms. The task only posts
        // message 1, so the request and the marker work run on the handler's thread.
        refreshTimer.schedule(
            new TimerTask() {
	
		        @Override
		        public void run() {
			        Message message = new Message();
			        message.what = 1;
			        handler.sendMessage(message);
		        }
	        },
	        0,
	        5000
        );
    }
    
    /**
    * 查询车辆位置
    */
    private void loadCarPositions() {
	
        // updateCarMarkers iterates this map, so it must exist before that call.
        if (carTracks == null) {
            carTracks = new HashMap<String, CarTrack>();
        }
    	
    	RequestParams params = new RequestParams();
    	params.put("employeeId", employeeId);
    	HttpHelper.getClient().post(ApiUrls.driverPositionUrl, params, new TextHttpResponseHandler() {

    		@Override
    		public void onProgress(int byteSent, int byteAll) {
    			int progress = byteSent * 100 / byteAll;
    			System.out.println(progress);
    		}

    		@Override
    		public void onFailure(int statusCode, Header[] headers, String error, Throwable t) {
    			System.out.println(error);
    		}

    		@Override
    		public void onSuccess(int statusCode, Header[] headers, String responseString) {
    			Map<String, String> map = JsonUtil.parseMap(responseString);
    			// error "0" means success, and "correspond" holds the list of car records; any
    			// other reply is ignored until the next poll.
    			if ("0".equals(map.get("error"))) {
    				List<Map<String, String>> list = JsonUtil.parseList(map.get("correspond"));
    				if (list != null) {
    					// Markers are reconciled against every car in the list, but only the first
    					// record is tracked and animated below.
    					updateCarMarkers(list);
    				}
                    if (list != null && list.size() > 0) {
                    	Map<String, String> carMap = list.get(0);
    					if (carTracks.get(carMap.get("car_number")) != null) {
    						CarTrack carTrack = carTracks.get(carMap.get("car_number"));
    						carTrack.setDuration(carMap.get("duration"));
    						// A known car with no points gets its single point stored;
    						// startCarMove needs two points, so it does nothing yet.
    						if (carTrack.getPoints() == null || carTrack.getPoints().size() == 0) {
    							List<LatLng> newPoints = new ArrayList<LatLng>();
    							LatLng newPoint = new LatLng(Double.parseDouble(carMap.get("lat")), Double.parseDouble(carMap.get("lng")));
    							newPoints.add(newPoint);
    							carTrack.setPoints(newPoints);
    							carTracks.put(carMap.get("car_number"), carTrack);
                                CarTrack carTrack2 = carTracks.get(carMap.get("car_number"));
    					        carNumbers.add(carMap.get("car_number"));
    					        startCarMove(carTrack2);
    						} else {
    							List<LatLng> pointsHistory = carTrack.getPoints();
    							LatLng pointHistory = pointsHistory.get(pointsHistory.size() - 1);
    							LatLng newPoint = new LatLng(Double.parseDouble(carMap.get("lat")), Double.parseDouble(carMap.get("lng")));
    							// If the position has not changed, a one-point track gets a static
    							// marker and the callback returns without animating.
    							if (!isPositionChanged(pointHistory, newPoint)) {
    								if (carTrack.getPoints().size() == 1) {
    									showCarMarker(carTrack);
    								}
    								return;
    							}
    							// The track keeps only the previous and the new point, e.g. [A,
    							// B], so each slide covers the most recent five-second step.
    							List<LatLng> newPoints = new ArrayList<LatLng>();
    							newPoints.add(pointHistory);
    							newPoints.add(newPoint);
    							carTrack.setPoints(newPoints);
    							carTracks.put(carMap.get("car_number"), carTrack);
                                CarTrack carTrack3 = carTracks.get(carMap.get("car_number"));
    					        carNumbers.add(carMap.get("car_number"));
    					        startCarMove(carTrack3);
    						}
    					} else {
    						// On a car's first sighting, a one-point track is created and a static
    						// marker is shown, since there is nothing to slide between yet.
    						CarTrack carTrack = new CarTrack();
    						List<LatLng> newPoints = new ArrayList<LatLng>();
    						LatLng newPoint = new LatLng(Double.parseDouble(carMap.get("lat")), Double.parseDouble(carMap.get("lng")));
    						newPoints.add(newPoint);
    						carTrack.setPoints(newPoints);
    						carTrack.setCarNumber(carMap.get("car_number"));
    						carTrack.setDuration(carMap.get("duration"));
    						carTracks.put(carMap.get("car_number"), carTrack);
    						carNumbers.add(carMap.get("car_number"));
                            CarTrack carTrack4 = carTracks.get(carMap.get("car_number"));
    					    showCarMarker(carTrack4);
    					}
    				}
    			}
    		}
    		
    	});   
    }
    
    private void updateCarMarkers(List<Map<String, String>> infoList) {
    	// The static car markers are destroyed first. After removeAll, carNumbers holds only cars
    	// missing from the latest list, and their tracks' sliding markers are destroyed. Example:
    	// carNumbers [A, B] and a list of [B, C] leave [A], A's sliding marker is destroyed, and
    	// carNumbers ends as [A, B, C].
    	List<String> carNewNumbers = new ArrayList<String>();
    	for (Map<String, String> map : infoList) {
		    carNewNumbers.add(map.get("car_number"));
    	}
    	for (Map.Entry<String, Marker> entry : carMarkers.entrySet()) {
            entry.getValue().destroy();
    		carMarkers.remove(entry);
    	}
		carNumbers.removeAll(carNewNumbers);
		for (Map.Entry<String, CarTrack> entry : carTracks.entrySet()) {
			SmoothMoveMarker smoothMarker = entry.getValue().getSmoothMarker();
			if (carNumbers != null && carNumbers.contains(entry.getKey()) && smoothMarker != null) {
			    smoothMarker.destroy();
                entry.getValue().setSmoothMarker(null);
			}
    	}
		carNumbers.addAll(carNewNumbers);
    }
    
    /**
    * 比较俩个坐标点
    */
    private boolean isPositionChanged(LatLng p1, LatLng p2) {
    	// Null on either side counts as unchanged; otherwise the coordinates are compared exactly,
    	// so any difference counts as movement.
    	if (p1 == null || p2 == null) {
    		return false;
    	}
    	if (p1.latitude == p2.latitude && p1.longitude == p2.longitude) {
    		return false;
    	}
    	return true;
    }
    
    
    /**
    * 开启角标移动
    */
    public void startCarMove(CarTrack carTrack) {
	
	    List<LatLng> points = carTrack.getPoints();
	    // Needs at least two points, otherwise nothing happens; the car's existing sliding marker
	    // is reused when it has one.
	    if (points != null && points.size() > 1) {
		    SmoothMoveMarker smoothMarker;
		    if (carTrack.getSmoothMarker() == null) {
			    smoothMarker = new SmoothMoveMarker(map);
		    } else {
                smoothMarker = carTrack.getSmoothMarker();
		    }
		    smoothMarker.setDescriptor(BitmapDescriptorFactory.fromResource(R.drawable.car_red));
		    // calShortestDistancePoint returns a pair whose first value is used as an index into
		    // points. That element is replaced with the second-to-last point, and the slide runs
		    // from there to the end, so with the two-point lists built in loadCarPositions it goes
		    // from the previous position to the new one.
		    LatLng drivePoint = points.get(points.size() - 2); // 倒数第2个
		    Pair<Integer, LatLng> pair = SpatialRelationUtil.calShortestDistancePoint(points, drivePoint);
		    points.set(pair.first, drivePoint);
		    List<LatLng> subList = points.subList(pair.first, points.size());
		    // 设置滑动的轨迹坐标点
		    smoothMarker.setPoints(subList);
		    // The five-unit duration matches the five-second poll period, so each slide ends about
		    // when the next position arrives.
		    smoothMarker.setTotalDuration(5);
		    // 开始滑动
		    smoothMarker.startSmoothMove();
			
			// Stored so the next move reuses this marker and updateCarMarkers can destroy it.
			carTrack.setSmoothMarker(smoothMarker);
	    }
    }
    
    /**
    * 显示汽车marker
    */
    private void showCarMarker(CarTrack carTrack) {
	
	    List<LatLng> points = carTrack.getPoints();
	    // Only one-point tracks get a static car icon. It fades in over 600 ms and is recorded in
	    // carMarkers so updateCarMarkers can remove it.
	    if (points != null && points.size() == 1) {
		    BitmapDescriptor des = BitmapDescriptorFactory.fromResource(R.drawable.car_red);

		    Double lng = Double.valueOf(points.get(0).longitude);
		    Double lat = Double.valueOf(points.get(0).latitude);

		    MarkerOptions markerOption = new MarkerOptions();
		    markerOption.position(new LatLng(lat, lng)).icon(des);

		    
		    AlphaAnimation animation = new AlphaAnimation(0f, 1f);
		    animation.setDuration(600);
            Marker marker = map.addMarker(markerOption);
            marker.setAnimation(animation);
            marker.startAnimation();
            carMarkers.put(carTrack.getCarNumber(), marker);
	    }
    }

    /**
     * False until status 5 is handled; startInfoAdapter reads it to choose the window text.
     */
    private boolean orderFinished = false;
    /**
     * getInfoWindow returns a full view inflated from map_info_window, which replaces the whole
     * default window; that is why getInfoContents can return null.
     */
    AMap.InfoWindowAdapter startInfoAdapter = new AMap.InfoWindowAdapter() {
        @Override
        public View getInfoWindow(Marker marker) {
            View infoContent = getLayoutInflater().inflate(R.layout.map_info_window,null);
            TextView title = (TextView) infoContent.findViewById(R.id.info_window_title);
            if (!orderFinished) {
		        title.setText("在这取件");
            } else {
            	title.setText("邮件送达");
            }
            return infoContent;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    };
    
    AMap.InfoWindowAdapter titleInfoAdapter = new AMap.InfoWindowAdapter() {
        @Override
        public View getInfoWindow(Marker marker) {
            View infoContent = getLayoutInflater().inflate(R.layout.map_info_window,null);
            TextView title = (TextView) infoContent.findViewById(R.id.info_window_title);
		    title.setText(marker.getTitle());
            return infoContent;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    };

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops further position polls once the screen is gone.
        super.onDestroy();
        mapView.onDestroy();
        if (refreshTimer != null) {
	        refreshTimer.cancel();
	        refreshTimer = null;
		}
    }
}
