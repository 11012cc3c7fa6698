/*
 * Collects a same-city delivery request and gets a price quote for it. Pickup and drop-off
 * addresses come back from two child screens through onActivityResult, which sets fromPoint,
 * toPoint and adCode. Delivery modes are fetched from the server into sendTypes when the screen is
 * created. Pressing the price button requires a login, checks the form, then starts an
 * asynchronous driving route search. onDriveRouteSearched turns the route length into whole
 * kilometres and hands it to calculatePrice, which posts the quote request and, when both time and
 * price come back, opens ExpressInfoActivity with the form data and the quote.
 */
package com.lanvelin.reservecar.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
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
import com.lanvelin.reservecar.net.ApiUrls;
import com.lanvelin.reservecar.net.HttpHelper;
import com.lanvelin.reservecar.net.JsonUtil;
import com.lanvelin.reservecar.util.ToastUtils;
import com.lanvelin.reservecar.widget.ConfirmDialog;
import com.lanvelin.reservecar.widget.HeaderView;
import com.lanvelin.reservecar.widget.ListDialog;
import com.lanvelin.reservecar.widget.TimeSelectDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class ExpressActivity extends BaseActivity implements RouteSearch.OnRouteSearchListener {
	private AppContext appContext;
	private HeaderView headerView;
	
	private TextView cityText;
	private Button priceButton;
	
	private LinearLayout pickTimeLayout;
	private TextView pickTimeText;
	private LinearLayout fromLayout;
	private TextView fromText;
	private LinearLayout toLayout;
	private TextView toText;
	private LinearLayout typeLayout;
	private TextView typeText;
	private LinearLayout nameLayout;
	private EditText nameEdit;
	private LinearLayout priceLayout;
	private EditText priceEdit;
	private LinearLayout weightLayout;
	private EditText weightEdit;
	private LinearLayout sendTypeLayout;
	private TextView sendTypeText;
	
	/**
	 * routeSearch reports back to this activity through onDriveRouteSearched; routeResult keeps
	 * the last result that had a path.
	 */
	private RouteSearch routeSearch;
	private DriveRouteResult routeResult;
	
	/**
	 * Area code from the pickup address result; it is reset to empty when that address is rejected
	 * and passed on with the quote.
	 */
	private String adCode;
	
	/**
	 * These stay null until a child screen returns a usable coordinate, and the price button stops
	 * while either is null.
	 */
	LatLonPoint fromPoint = null;
	LatLonPoint toPoint = null;
	
	/**
	 * Delivery modes as maps with "id" (server code) and "value" (display name). loadSendTypes
	 * fills the list and the delivery mode dialog reads it, so it stays empty until the server
	 * response is parsed.
	 */
	List<Map<String,String>> sendTypes = new ArrayList<Map<String,String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_express);
		
		appContext = (AppContext) getApplicationContext();
		
		initViews();
		// The request is asynchronous, so the form is usable before the delivery modes arrive.
		loadSendTypes();
	}
	
	public void initViews(){
		headerView = (HeaderView) findViewById(R.id.express_hearder_div);
		headerView.showBackButton(this);
		headerView.showTitle("同城快递");
		cityText = (TextView)findViewById(R.id.express_city_text);
		cityText.setText(appContext.getCityName());
		
		priceButton = (Button)findViewById(R.id.express_price_but);
		priceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a login, only a dialog offering the login screen is shown and no quote
				// is started.
				if(!appContext.isLogin()){
					ConfirmDialog loginDialog = new ConfirmDialog(ExpressActivity.this, "示例出行", "请先登录");
					loginDialog.setConfirmButton("登录", new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(ExpressActivity.this, LoginActivity.class);
							ExpressActivity.this.startActivity(intent);
						}});
					loginDialog.show();
				}else{
					//显示费用计算结果
					if(fromPoint == null){
						ToastUtils.showToast(ExpressActivity.this, "请选择发货地址");
						return;
					}
					if(toPoint == null){
						ToastUtils.showToast(ExpressActivity.this, "请选择收货地址");
						return;
					}
					// Each check stops at the first missing field with its own message, so one
					// problem is reported per press.
					if(typeText.getText() == null || typeText.getText().toString().trim().length()==0){
						ToastUtils.showToast(ExpressActivity.this, "请选择物品类型");
						return;
					}
					if(priceEdit.getText() == null || priceEdit.getText().toString().trim().length()==0){
						ToastUtils.showToast(ExpressActivity.this, "请填写物品价值");
						return;
					}
					if(weightEdit.getText() == null || weightEdit.getText().toString().trim().length()==0){
						ToastUtils.showToast(ExpressActivity.this, "请填写物品重量");
						return;
					}
					if(nameEdit.getText() == null || nameEdit.getText().toString().trim().length()==0){
						ToastUtils.showToast(ExpressActivity.this, "请填写物品名称");
						return;
					}
					// Delivery mode is checked by its tag rather than its text, since the tag
					// carries the server code sent as postMode.
					if(sendTypeText.getTag() == null){
						ToastUtils.showToast(ExpressActivity.this, "请选择配送方式");
						return;
					}
					
					//先获取物品距离
					RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(fromPoint, toPoint);
					RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo, 2, null, null,"");// 第一个参数表示路径规划的起点和终点，第二个参数表示驾车模式，第三个参数表示途经点，第四个参数表示避让区域，第五个参数表示避让道路
		            // The result arrives later in onDriveRouteSearched, which carries the quote
		            // on; this handler does nothing more.
		            routeSearch.calculateDriveRouteAsyn(query);
				}
			}
		});
		
		
		pickTimeLayout = (LinearLayout)findViewById(R.id.express_pick_time_div);
		pickTimeText = (TextView)findViewById(R.id.express_pick_time_text);
		pickTimeText.setText("马上取货");
		// Tag "0" marks pickup right away; calculatePrice sends "0" as pickTime for that tag and
		// the shown text otherwise.
		pickTimeText.setTag("0");
		pickTimeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//选取取件时间
				TimeSelectDialog dialog = new TimeSelectDialog(ExpressActivity.this);
				dialog.show();
				dialog.bindTarget(pickTimeText);
			}
		});
		fromLayout = (LinearLayout)findViewById(R.id.express_from_div);
		fromText = (TextView)findViewById(R.id.express_from_text);
		fromText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//发货地址选择
				Intent intent = new Intent(ExpressActivity.this, ItemsFromActivity.class);
				// Request code 1 is the pickup address and 2 (below) the drop-off;
				// onActivityResult tells the two results apart by these codes.
				startActivityForResult(intent,1);
			}
		});
		toLayout = (LinearLayout)findViewById(R.id.express_to_div);
		toText = (TextView)findViewById(R.id.express_to_text);
		toText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//收货地址选择
				Intent intent = new Intent(ExpressActivity.this, ItemsToActivity.class);
				startActivityForResult(intent,2);
			}
		});
		typeLayout = (LinearLayout)findViewById(R.id.express_type_div);
		typeText = (TextView)findViewById(R.id.express_type_text);
		typeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//物品类型
				final ListDialog typeDialog = new ListDialog(ExpressActivity.this, "物品类型", "请选择物品类型");
				
				// Item types are fixed in the client and rebuilt on each click; id and value hold
				// the same text, and only the value is copied into typeText.
				final List<Map<String,String>> types = new ArrayList<Map<String,String>>();
				Map<String,String> t1 = new HashMap<String, String>();
				t1.put("id", "休闲食品");
				t1.put("value", "休闲食品");
				Map<String,String> t2 = new HashMap<String, String>();
				t2.put("id", "鲜花/蛋糕");
				t2.put("value", "鲜花/蛋糕");
				Map<String,String> t3 = new HashMap<String, String>();
				t3.put("id", "生鲜果蔬");
				t3.put("value", "生鲜果蔬");
				Map<String,String> t4 = new HashMap<String, String>();
				t4.put("id", "办公/居家");
				t4.put("value", "办公/居家");
				Map<String,String> t5 = new HashMap<String, String>();
				t5.put("id", "其他");
				t5.put("value", "其他");
				types.add(t1);
				types.add(t2);
				types.add(t3);
				types.add(t4);
				types.add(t5);
				
				typeDialog.setData(types);
				typeDialog.setItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int pos, long id) {
						Map<String,String> select = types.get(pos);
						typeText.setText(select.get("value"));
					}});
				typeDialog.show();
			}
		});
		nameLayout = (LinearLayout)findViewById(R.id.express_name_div);
		nameEdit = (EditText)findViewById(R.id.express_name_edit);
		priceLayout = (LinearLayout)findViewById(R.id.express_price_div);
		priceEdit = (EditText)findViewById(R.id.express_price_edit);
		weightLayout = (LinearLayout)findViewById(R.id.express_weight_div);
		weightEdit = (EditText)findViewById(R.id.express_weight_edit);
		sendTypeLayout = (LinearLayout)findViewById(R.id.express_sendtype_div);
		sendTypeText = (TextView)findViewById(R.id.express_sendtype_text);
		sendTypeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//配送方式
				ListDialog listDialog = new ListDialog(ExpressActivity.this, "配送方式", "请选择配送方式");
				listDialog.setData(sendTypes);
				listDialog.setItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The display name goes into the text and the server code into the tag,
						// which the price check and postMode use.
						Map<String,String> dd = sendTypes.get(position);
						sendTypeText.setText(dd.get("value"));
						sendTypeText.setTag(dd.get("id"));
					}});
				listDialog.show();
			}
		});
		
		// Created while onCreate runs, before any click can be handled, so a price-button press
		// finds the search and its listener in place.
		routeSearch = new RouteSearch(this);
        routeSearch.setRouteSearchListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode,int responseCode,Intent intent){
		// A cancelled child screen changes nothing, leaving any earlier address in place.
		if(responseCode == RESULT_OK){
			if(requestCode == 1){
				//发货地址
				String address = intent.getStringExtra("address");
				// The default of 0 covers a missing coordinate, and only strictly positive
				// latitude and longitude are accepted; anything else clears the address and its
				// point.
				double lat = intent.getDoubleExtra("lat", 0);
				double lng = intent.getDoubleExtra("lng", 0);
				// adCode comes from the pickup result only; it is read before the coordinate check
				// and cleared again if the check fails.
				adCode = intent.getStringExtra("adcode");
				if(lat > 0 && lng > 0){
					fromText.setText(address);
					fromPoint = new LatLonPoint(lat,lng);
					
					System.out.println(lat+"/"+lng);
				}else{
					fromText.setText("");
					fromPoint = null;
					adCode = "";
					ToastUtils.showToast(this, "发货地址无效，请重新选择");
				}
			}else if(requestCode == 2){
				//收货地址
				String address = intent.getStringExtra("address");
				double lat = intent.getDoubleExtra("lat", 0);
				double lng = intent.getDoubleExtra("lng", 0);
				if(lat > 0 && lng > 0){
					toText.setText(address);
					toPoint = new LatLonPoint(lat,lng);
					
					System.out.println(lat+"/"+lng);
				}else{
					toText.setText("");
					toPoint = null;
					ToastUtils.showToast(this, "收货地址无效，请重新选择");
				}
			}
		}
	}
	
	
	@Override
	public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {
		// Only code 1000 with at least one path leads to a quote; every other case ends with a
		// message and no request.
		if (errorCode == 1000) {
            if (result != null && result.getPaths() != null
                    && result.getPaths().size() > 0) {
                routeResult = result;
                // Only the first planned path is used for the distance.
                DrivePath drivePath = routeResult.getPaths().get(0);
                System.out.println("规划路径距离："+drivePath.getDistance());
                
                // Weight and value are parsed as whole numbers from the fields as they stand when
                // the route comes back.
                int weight = Integer.parseInt(weightEdit.getText().toString());
				int price = Integer.parseInt(priceEdit.getText().toString());
				String postMode = sendTypeText.getTag().toString();
				// The route length is divided by 1000 and rounded up, so 2300 becomes 2.3 and then
				// 3 kilometres; the pickup point goes as "lat;lng" text.
				calculatePrice((int)Math.ceil(drivePath.getDistance()/1000f), weight, price, postMode,fromPoint.getLatitude()+";"+fromPoint.getLongitude());
            } else {
            	ToastUtils.showToast(this, "对不起，没有搜索到相关数据！");
            }
        } else if (errorCode == 1804) {
        	ToastUtils.showToast(this, "搜索失败,请检查网络连接！");
        } else if (errorCode == 1002) {
        	ToastUtils.showToast(this,"key验证无效！");
        } else {
        	ToastUtils.showToast(this,"未知错误，请稍后重试!错误码为" + errorCode);
        }
	}

	
	/**
	 * Required by the listener interface; this class starts only driving searches, so the bus,
	 * ride and walk callbacks do nothing.
	 */
	@Override
	public void onBusRouteSearched(BusRouteResult arg0, int arg1) {
		
	}

	
	@Override
	public void onRideRouteSearched(RideRouteResult arg0, int arg1) {
		
	}

	
	@Override
	public void onWalkRouteSearched(WalkRouteResult arg0, int arg1) {
		
	}
	
	/**
	 * Fetches delivery modes when the screen opens; the bodies "0" and "500" count as no data and
	 * leave sendTypes as it was.
	 */
	public void loadSendTypes(){
		RequestParams params = new RequestParams();
		
		HttpHelper.getClient().post(ApiUrls.postTypeUrl, params, new TextHttpResponseHandler(){
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				int progress = bytesWritten * 100 / totalSize;
			}

			@Override
			public void onFailure(int arg0,Header[] headers, String responseString, Throwable e) {
				System.out.println("onFailure");
				ToastUtils.showToast(ExpressActivity.this, responseString);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				if( ! ("0".equals(response) || "500".equals(response))){
					List<Map<String,String>> dd = JsonUtil.parseList(response);
					
					// Cleared before refilling so a repeated load does not add duplicates.
					sendTypes.clear();
					for(Map<String,String> d : dd){
						Map<String,String> nd = new HashMap<String,String>();
						nd.put("id", d.get("code"));
						nd.put("value", d.get("name"));
						
						sendTypes.add(nd);
						// An entry whose default field is "0" is preselected; if several match,
						// the last one wins because each overwrites the text and the tag.
						if("0".equals(d.get("default"))){
							sendTypeText.setText(d.get("name"));
							sendTypeText.setTag(d.get("code"));
						}
					}
				}
			}
		});
	}
	
	/**
	 * away is whole kilometres, weight and value are the parsed fields, postMode is the delivery
	 * code and pointOn is the pickup as "lat;lng"; cityCode is added from the app context.
	 */
	public void calculatePrice(final int away,final int weight,final int value,final String postMode,String pointOn){
		// The loading dialog is dismissed in both callbacks, so a failed or rejected quote still
		// clears it.
		showLoading(this,"计算费用，请稍等...");
		
		RequestParams params = new RequestParams();
		params.put("away", away);
		params.put("weight", weight);
		params.put("value", value);
		params.put("postMode", postMode);
		params.put("cityCode", appContext.getCityCode());
		params.put("pointOn", pointOn);
		
		HttpHelper.getClient().post(ApiUrls.postPriceUrl, params, new TextHttpResponseHandler(){
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				int progress = bytesWritten * 100 / totalSize;
			}

			@Override
			public void onFailure(int arg0,Header[] headers, String responseString, Throwable e) {
				System.out.println("onFailure");
				ToastUtils.showToast(ExpressActivity.this, responseString);
				if(loadingDialog != null){
					dismissLoading();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				if(loadingDialog != null){
					dismissLoading();
				}
				
				// The bodies "0" and "-1" end the quote quietly: the loading dialog is gone but no
				// message is shown.
				if( !"0".equals(response) && !"-1".equals(response)){
					Map<String,String> feeTime = JsonUtil.parseMap(response);
					
					String time = feeTime.get("time");
					String price = feeTime.get("price");
					
					// Both time and price must be non-empty; otherwise the user is asked to start
					// again.
					if(time != null && time.length()!=0 && price != null && price.length()!=0){
						Intent intent = new Intent(ExpressActivity.this, ExpressInfoActivity.class);
						intent.putExtra("time", time);
						intent.putExtra("price", price);
						
						//页面已放入
						intent.putExtra("from", fromText.getText().toString());
						// Points go as "lat;lng" text, read from the fields at the time the reply
						// arrives.
						intent.putExtra("fromPoint", fromPoint.getLatitude()+";"+fromPoint.getLongitude());
						intent.putExtra("to", toText.getText().toString());
						intent.putExtra("toPoint", toPoint.getLatitude()+";"+toPoint.getLongitude());
						// pickTime is "0" for immediate pickup and otherwise the time text shown
						// in the form.
						if("0".equals(pickTimeText.getTag().toString())){
							intent.putExtra("pickTime", "0");
						}else{
							intent.putExtra("pickTime", pickTimeText.getText().toString());
						}
						intent.putExtra("itemsType", typeText.getText().toString());
						intent.putExtra("itemsName", nameEdit.getText().toString());
						
						//计算时得到的
						intent.putExtra("away", away + "");	//物品距离,单位："KM"
						// These come from the parameters captured when the request was sent, not
						// from the current fields.
						intent.putExtra("weight", weight + "");
						intent.putExtra("value", value + "");
						intent.putExtra("postMode", postMode);
						intent.putExtra("adCode", adCode);
						
						ExpressActivity.this.startActivity(intent);
					}else{
						ToastUtils.showToast(ExpressActivity.this, "计算失败，请重新操作");
					}
				}
			}
		});
	}
	
	
}
