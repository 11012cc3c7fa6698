/*
 * Shows a user's trips as a paged list that can hold four order types (0 to 3), with one radio
 * button per type in a horizontally scrolling strip that has an arrow button at each end. Choosing
 * a type, resuming the screen or pulling to refresh resets pageIndex and the adapter, then posts a
 * page request to the URL for that type. Load-more raises pageIndex, and an empty or failed
 * response lowers it again. A second request fills the ride count and mileage labels. orderType
 * picks the URLs for reloads, and selectedButton's tag picks which detail screen an item tap
 * opens.
 */
package com.lanvelin.reservecar.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanvelin.reservecar.AppContext;
import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.net.ApiUrls;
import com.lanvelin.reservecar.net.HttpHelper;
import com.lanvelin.reservecar.net.JsonUtil;
import com.lanvelin.reservecar.adapter.OrderAdapter;
import com.lanvelin.reservecar.util.ToastUtils;
import com.lanvelin.reservecar.widget.HeaderView;
import com.lanvelin.reservecar.widget.MyHorizontalScrollView;
import com.lanvelin.reservecar.widget.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * 我的行程Activity
 *
 */
public class OrdersActivity extends BaseActivity{
     
	/**
	 * Read from the intent extra "userId". When it is null or empty, no "userId" is sent with page
	 * requests, and bindListeners makes rows clickable.
	 */
	private String userId;
	OrderAdapter adapter;
	private XListView listView;
	/**
	 * Zero-based page number sent as "page". Load-more raises it, resetAndLoad sets it to 0, and
	 * an empty or failed response lowers it by one, never below 0.
	 */
	private int pageIndex = 0;
	/**
	 * Each call to finishRefresh shows this text and then replaces it with the current time, so
	 * the label always shows when the previous refresh finished.
	 */
	private String refreshTime = "刚刚";
	private AppContext appContext;
	private TextView timesText;
	private TextView mileageText;
	private RadioGroup typeGroup;
	private LinearLayout leftArrow;
	private LinearLayout rightArrow;
	private RadioButton changeButton;
	private RadioButton drivingButton;
	private RadioButton intercityButton;
	private RadioButton rentalButton;
	private MyHorizontalScrollView scrollView;
	private int orderType = 0;	//订单类型 0:专车 1:代驾 2:城际车 3:出租车
	/**
	 * Divides the usable width in layoutOrderTypeButtons, so three of the four type buttons fit on
	 * screen and the fourth is reached by scrolling.
	 */
	private int columnCount = 3;
	private HeaderView header;
	/**
	 * Its tag decides in the item click listener which detail screen opens. It starts as
	 * changeButton, which matches orderType 0.
	 */
	private TextView selectedButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orders);
		appContext = (AppContext) getApplicationContext();
		userId = getIntent().getStringExtra("userId");
		// initViews must run first because it finds the views that layoutOrderTypeButtons and
		// bindListeners use.
		initViews();
		layoutOrderTypeButtons();
		bindListeners();
	}
	
	private void initViews() {
		header = (HeaderView) findViewById(R.id.orders_hearder_div);
		header.showTitle("我的行程");
		header.showBackButton(this);
		timesText = (TextView) findViewById(R.id.orders_order_times);
		mileageText = (TextView) findViewById(R.id.orders_order_mileage);
		listView = (XListView) findViewById(R.id.orders_lv);
		scrollView = (MyHorizontalScrollView) findViewById(R.id.ordertype_hsv);
		typeGroup = (RadioGroup) findViewById(R.id.ordertype_group);
		leftArrow = (LinearLayout) findViewById(R.id.ordertype_left);
		rightArrow = (LinearLayout) findViewById(R.id.ordertype_right);
		changeButton = (RadioButton) findViewById(R.id.orders_order_change);
		selectedButton = changeButton;
		changeButton.setTag("0");
		changeButton.setText("专车订单");
		changeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if("0".equals(changeButton.getTag().toString())) {
	    			// Each type button records itself as selected, stores its type, then reloads
	    			// page 0 and the statistics for that type. The three listeners below follow
	    			// the same steps.
	    			selectedButton = changeButton;
	    			orderType = 0;
	    			resetAndLoad(userId, 0);
	    			loadStatistics(0);
				}
			}
		});
		// This default check matches orderType 0 and selectedButton. setChecked does not fire the
		// click listener, so the first load comes from onResume.
		changeButton.setChecked(true);
		drivingButton = (RadioButton) findViewById(R.id.orders_order_change1);
		drivingButton.setTag("1");
		drivingButton.setText("代驾订单");
		drivingButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if("1".equals(drivingButton.getTag().toString())) {
	    			selectedButton = drivingButton;
	    			orderType = 1;
	    			resetAndLoad(userId, 1);
	    			loadStatistics(1);
				}
			}
		});
		intercityButton = (RadioButton) findViewById(R.id.orders_order_change2);
		intercityButton.setTag("2");
		intercityButton.setText("城际车订单");
		intercityButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if("2".equals(intercityButton.getTag().toString())) {
	    			selectedButton = intercityButton;
	    			orderType = 2;
	    			resetAndLoad(userId, 2);
	    			loadStatistics(2);
				}
			}
		});
		rentalButton = (RadioButton) findViewById(R.id.orders_order_change3);
		rentalButton.setTag("3");
		rentalButton.setText("出租车订单");
		rentalButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if("3".equals(rentalButton.getTag().toString())) {
	    			selectedButton = rentalButton;
	    			orderType = 3;
	    			resetAndLoad(userId, 3);
	    			loadStatistics(3);
				}
			}
		});
		// The strip starts at its left edge, so only the right arrow is shown.
		leftArrow.setVisibility(View.INVISIBLE);
		rightArrow.setVisibility(View.VISIBLE);
		listView.setXListViewListener(new XListView.XListViewListener() {
			
			@Override
            public void onRefresh() {
				pageIndex = 0;
				resetAndLoad(userId, orderType);
                finishRefresh();
            }

            @Override
            public void onLoadMore() {
            	// The next page is appended to the current adapter. If that page is empty or
            	// fails, loadOrders lowers pageIndex again.
            	pageIndex++;
            	loadOrders(userId, orderType);
            	finishRefresh();
            }

        });
	}
	
	private void resetAndLoad(String userId, int orderType) {
		pageIndex = 0;
		// A fresh empty adapter drops the rows of the previous type or page set, so new results
		// are not appended to old ones.
		adapter = new OrderAdapter(this);
		listView.setAdapter(adapter);
    	loadOrders(userId, orderType);
	}
	
	private void updateLoadEnable() {
        listView.setPullRefreshEnable(true);
        // Load-more is enabled only when the measured list height reaches the display height. For
        // example, rows measuring 900 px on a 1280 px display leave load-more off.
        if (measureListHeight(listView) < getWindowManager().getDefaultDisplay().getHeight()) {
        	listView.setPullLoadEnable(false);
        } else {
        	listView.setPullLoadEnable(true);
        }
    }

	private void bindListeners() {
		// Rows open detail screens only when no userId was given or when it equals the phone
		// stored in appContext. Otherwise no item listener is set.
		if(userId == null || userId.length() == 0 || appContext.getUserPhone().equals(userId)) {
			System.out.println("lookId:" + userId + "/getUserId:" + appContext.getUserPhone());
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					@SuppressWarnings("unchecked")
					Map<String, String> orderMap = (Map<String, String>) parent.getAdapter().getItem(position);
					String orderId;
					// A missing or empty "orderId" becomes "", so the extra is always a non-null
					// string.
					if(TextUtils.isEmpty(orderMap.get("orderId"))) {
						orderId = "";
					} else {
						orderId = orderMap.get("orderId");
					}
					// Driving orders (tag "1") open DrivingOrderActivity. Every other type opens
					// OrderActivity and passes "userOrderType" when the row has one.
					if("1".equals(selectedButton.getTag().toString())) {
						Intent activityIntent = new Intent(OrdersActivity.this, DrivingOrderActivity.class);
				    	activityIntent.putExtra("orderId", orderId);
				        startActivity(activityIntent);
					} else {
						Intent activityIntent = new Intent(OrdersActivity.this, OrderActivity.class);
				    	activityIntent.putExtra("orderId", orderId);
				    	if(orderMap != null && !TextUtils.isEmpty(orderMap.get("userOrderType"))) {
				    		activityIntent.putExtra("userOrderType", orderMap.get("userOrderType"));
				    	}
				        startActivity(activityIntent);
					}
				}
			});
		}
		leftArrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An arrow tap scrolls the strip one step toward that end and swaps which arrow is
				// visible.
				scrollView.arrowScroll(View.FOCUS_LEFT);
    			leftArrow.setVisibility(View.INVISIBLE);
    			rightArrow.setVisibility(View.VISIBLE);
			}
		});
		rightArrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				scrollView.arrowScroll(View.FOCUS_RIGHT);
				rightArrow.setVisibility(View.INVISIBLE);
				leftArrow.setVisibility(View.VISIBLE);
			}
		});
		scrollView.setOnTouchListener(new View.OnTouchListener() {  
		    @Override  
		    public boolean onTouch(View v, MotionEvent event) {  
		    	// When the finger lifts, the scroll view starts watching for the fling to stop.
		    	// Returning false leaves its own touch scrolling intact.
		    	if(event.getAction()==MotionEvent.ACTION_UP) {  
                    scrollView.startScrollCheck();  
                }  
                 return false;  
		    }  
		});
		// After touch scrolls, the arrows follow the position: the left arrow hides at the left
		// edge, the right arrow hides at the right edge, and both show in between.
		scrollView.setOnScrollStopListner(new MyHorizontalScrollView.ScrollStopListener() {
			
			@Override
			public void onReachRight() {
				rightArrow.setVisibility(View.INVISIBLE);
				leftArrow.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onScrolling() {
				leftArrow.setVisibility(View.VISIBLE);
				rightArrow.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onReachLeft() {
				leftArrow.setVisibility(View.INVISIBLE);
				rightArrow.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onScrollStop() {
			}
		});
	}

    private void finishRefresh() {
        // Both indicators are stopped because this runs after either a refresh or a load-more.
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime(refreshTime);
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
		refreshTime = sdf.format(new Date());
    }
	
	/**
	 * 按屏幕宽度设置箭头边距和订单类型按钮宽度
	 */
    public void layoutOrderTypeButtons() {  
    	DisplayMetrics dm = new DisplayMetrics();  
    	getWindowManager().getDefaultDisplay().getMetrics(dm);  
    	RelativeLayout.LayoutParams leftLL = (RelativeLayout.LayoutParams) leftArrow.getLayoutParams();
    	RelativeLayout.LayoutParams rightLL = (RelativeLayout.LayoutParams) rightArrow.getLayoutParams();
    	// The 48 subtracted below is these two 24 px margins.
    	leftLL.setMargins(24, 0, 0, 0);
    	rightLL.setMargins(0, 0, 24, 0);
    	leftArrow.setLayoutParams(leftLL);
    	rightArrow.setLayoutParams(rightLL);
		List<RadioButton> buttons = new ArrayList<RadioButton>();
		buttons.add(changeButton);
		buttons.add(drivingButton);
		buttons.add(intercityButton);
		buttons.add(rentalButton);
    	for(RadioButton rb : buttons) {
    		RadioGroup.LayoutParams rbLL = (RadioGroup.LayoutParams) rb.getLayoutParams();
    		// For example, widthPixels 1080 with arrow widths of 60 each gives (1080 - 60 - 60 -
    		// 48) / 3 = 304 px per button.
    		rbLL.width = (dm.widthPixels - leftLL.width - rightLL.width - 48) / columnCount;
    		rb.setLayoutParams(rbLL);
		}
    } 
	   
	public void loadOrders(String userId, int orderType) {
    	// Any earlier loading dialog is closed first, so overlapping loads show only one dialog.
    	if(loadingDialog != null) dismissLoading();
    	showLoading(this, "");
    	RequestParams rp = new RequestParams();
    	rp.put("page", pageIndex);
    	// Each page asks for ten orders.
    	rp.put("count", 10);
    	if(userId != null && userId.length() > 0) {
    		rp.put("userId", userId);
    	}
    	// Types 1, 2 and 3 have their own URLs, and any other value uses the type 0 URL.
    	String url = ApiUrls.myOrdersUrl;
    	if(orderType == 1) {
    		url = ApiUrls.myDrivingOrdersUrl;
    	} else if(orderType == 2) {
    		url = ApiUrls.backMyOrdersUrl;
    	} else if(orderType == 3) {
    		url = ApiUrls.myTaxiOrdersUrl;
    	}
    	HttpHelper.getClient().post(url, rp, new TextHttpResponseHandler(){

			@Override
			public void onProgress(int bytesWritten, int totalSize) {
	            int progress = (bytesWritten * 100) / totalSize;  
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				System.out.println("onFailure"); 
				// Rolling back means the next load-more asks for the same page again. At page 0
				// the value stays 0.
				if(pageIndex > 0) {
					pageIndex--;
				} else {
					pageIndex = 0;
				}
				// After a failure only load-more is switched off, so pull-to-refresh can still
				// retry.
				listView.setPullLoadEnable(false);
				dismissLoading();
				ToastUtils.showToast(OrdersActivity.this, responseString);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				// A body of "0" or "" means there are no orders. It gets the same rollback as a
				// failure, but no toast is shown.
				if("0".equals(responseString)) {
					if(pageIndex > 0) {
						pageIndex--;
					} else {
						pageIndex = 0;
					}
					listView.setPullLoadEnable(false);
					dismissLoading();
				} else if("".equals(responseString)){
					if(pageIndex > 0) {
						pageIndex--;
					} else {
						pageIndex = 0;
					}
					listView.setPullLoadEnable(false);
					dismissLoading();
				} else {
					List<Map<String, String>> orderList = JsonUtil.parseList(responseString);
					if(orderList.size() > 0) {
						// A non-empty page is appended, and the list height is then checked again
						// to decide whether load-more stays available.
						adapter.addItems(orderList);
						updateLoadEnable();
					} else {
						if(pageIndex > 0) {
							pageIndex--;
						} else {
							pageIndex = 0;
						}
						listView.setPullLoadEnable(false);
					}
					dismissLoading();
				}
			}
    		
    	});
    }
    
	public void loadStatistics(int orderType) {
    	RequestParams rp = new RequestParams();
    	// Only an empty "account" is sent. The reply's "times" and "mileage" fields fill the two
    	// labels.
    	rp.put("account", "");
    	String url = ApiUrls.getInfoUrl;
    	if(orderType == 1) {
    		url = ApiUrls.drivingInfoUrl;
    	} else if(orderType == 2) {
    		url = ApiUrls.backCarInfoUrl;
    	} else if(orderType == 3) {
    		url = ApiUrls.taxiInfoUrl;
    	}
    	HttpHelper.getClient().post(url, rp, new TextHttpResponseHandler(){

			@Override
			public void onProgress(int bytesWritten, int totalSize) {
	            int progress = (bytesWritten * 100) / totalSize;  
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				System.out.println("onFailure"); 
				ToastUtils.showToast(OrdersActivity.this, responseString);
				// On failure both labels fall back to zero after the toast.
				timesText.setText("用车次数:" + 0 + "次");
				mileageText.setText("用车里程:" + 0 + "公里");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				// A response of "0" shows zeros. Missing fields show 0.
				if(!"0".equals(responseString)) {
					Map<String, String> statisticsMap = JsonUtil.parseMap(responseString);
					timesText.setText("用车次数:" + (TextUtils.isEmpty(statisticsMap.get("times"))?0:statisticsMap.get("times")) + "次");
					mileageText.setText("用车里程:" + (TextUtils.isEmpty(statisticsMap.get("mileage"))?0:statisticsMap.get("mileage")) + "公里");
				} else {
					timesText.setText("用车次数:" + 0 + "次");
					mileageText.setText("用车里程:" + 0 + "公里");
				}
			}
    		
    	});
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This also runs right after onCreate, so the first statistics and page 0 load here. Each
		// return to the screen reloads the list from page 0.
		loadStatistics(orderType);
		resetAndLoad(userId, orderType);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
