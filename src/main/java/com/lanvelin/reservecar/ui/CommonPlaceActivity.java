/*
 * Lets the user set or clear a saved home and company address, keeping the edit fields, the icons
 * and the copies held in the application object in step. onCreate fills each row from AppContext
 * and wires the icons: the add icon opens PlaceActivity for a result, and the cancel icon calls
 * clearAddress. onActivityResult writes the chosen place into the row and calls saveAddress at
 * once. Both save and clear post to the server and change AppContext only when the reply is "1".
 * For each row, exactly one of the add and cancel icons is visible at a time.
 */
package com.lanvelin.reservecar.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanvelin.reservecar.AppContext;
import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.net.ApiUrls;
import com.lanvelin.reservecar.net.HttpHelper;
import com.lanvelin.reservecar.util.ToastUtils;
import com.lanvelin.reservecar.widget.HeaderView;

import org.apache.http.Header;

public class CommonPlaceActivity extends BaseActivity{
	private HeaderView header;
	private ImageView homeIcon;
	private ImageView companyIcon;
	private ImageView homeCancelIcon;
	private ImageView companyCancelIcon;
	private EditText homeEdit;
	private EditText companyEdit;
	/**
	 * Shared store of the saved addresses; it is read when the screen opens and written only after
	 * the server confirms a change.
	 */
	private AppContext app;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_place);
		app = (AppContext)getApplication();
		header = (HeaderView)findViewById(R.id.common_place_hearder_div);
		header.showBackButton(this);
		header.showTitle("常用地址");
		
		homeIcon = (ImageView) findViewById(R.id.common_place_home_ico);
		companyIcon = (ImageView) findViewById(R.id.common_place_company_ico);
		homeCancelIcon = (ImageView) findViewById(R.id.common_place_home_cancel_ico);
		companyCancelIcon = (ImageView) findViewById(R.id.common_place_company_cancel_ico);
		homeEdit = (EditText) findViewById(R.id.common_place_home);
		companyEdit = (EditText) findViewById(R.id.common_place_company);
		
		// A row counts as set only when both its name and point are non-empty; otherwise it shows
		// the add icon. The tag here holds the stored point alone, with no "/city" part, so
		// saveAddress is never called for it until the picker replaces the tag.
		if(app.getHomeAddressName()!=null&&app.getHomeAddressName().length()>0&&app.getHomeAddressPoint()!=null&&app.getHomeAddressPoint().length()>0){
			homeEdit.setText(app.getHomeAddressName());
			homeEdit.setTag(app.getHomeAddressPoint());
			homeCancelIcon.setVisibility(View.VISIBLE);
			homeIcon.setVisibility(View.GONE);
		}else{
			homeCancelIcon.setVisibility(View.GONE);
			homeIcon.setVisibility(View.VISIBLE);
		}
		
		if(app.getCompanyAddressName()!=null&&app.getCompanyAddressName().length()>0&&app.getCompanyAddressPoint()!=null&&app.getCompanyAddressPoint().length()>0){
			companyEdit.setText(app.getCompanyAddressName());
			companyEdit.setTag(app.getCompanyAddressPoint());
			companyCancelIcon.setVisibility(View.VISIBLE);
			companyIcon.setVisibility(View.GONE);
		}else{
			companyCancelIcon.setVisibility(View.GONE);
			companyIcon.setVisibility(View.VISIBLE);
		}
		
		// Request code 1 marks a pick for home, and code 2 below marks a pick for company;
		// onActivityResult uses these codes to choose the row.
		homeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(CommonPlaceActivity.this,PlaceActivity.class);
				startActivityForResult(i, 1);
			}
		});
		
		companyIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(CommonPlaceActivity.this,PlaceActivity.class);
				startActivityForResult(i, 2);
			}
		});
		
		// The row is emptied only after the server accepts the delete; see clearAddress.
		homeCancelIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearAddress("home");
			}
		});
		
		companyCancelIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearAddress("company");
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick, or any other request code, changes nothing. A missing latitude or
		// longitude reads as 0.
		if(requestCode == 1&&resultCode==RESULT_OK){
			String name = data.getStringExtra("name");
			double point_lat = data.getDoubleExtra("point_lat", 0);
			double point_lng = data.getDoubleExtra("point_lng", 0);
			String cityCode = data.getStringExtra("cityCode");
			homeEdit.setText(name);
			// The tag packs the place as "lat;lng/cityCode", for example 31.2;121.5 with code 021
			// gives "31.2;121.5/021". saveAddress splits on "/" to get the point and the city, so
			// the order here must match.
			homeEdit.setTag(point_lat+";"+point_lng+"/"+cityCode);
			homeCancelIcon.setVisibility(View.VISIBLE);
			homeIcon.setVisibility(View.GONE);
			// The icons switch before the server replies; AppContext is not updated until the
			// reply is "1".
			saveAddress("home");
		}else if(requestCode == 2 &&resultCode==RESULT_OK){
			String name = data.getStringExtra("name");
			double point_lat = data.getDoubleExtra("point_lat", 0);
			double point_lng = data.getDoubleExtra("point_lng", 0);
			String cityCode = data.getStringExtra("cityCode");
			companyEdit.setText(name);
			companyEdit.setTag(point_lat+";"+point_lng+"/"+cityCode);
			companyCancelIcon.setVisibility(View.VISIBLE);
			companyIcon.setVisibility(View.GONE);
			saveAddress("company");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * 保存常用地点
	 * @param type :home或者company
	 */
	public void saveAddress(final String type){
		// The loading dialog is dismissed in both onFailure and onSuccess.
		showLoading(this, "设置中，请稍候……");
		RequestParams params = new RequestParams();
		params.put("type", type);
		if("home".equals(type)){
			params.put("addressName", homeEdit.getText().toString());
			// With the tag "31.2;121.5/021", element 0 is "31.2;121.5" (sent as addressPoint) and
			// element 1 is "021" (sent as addressCity).
			params.put("addressPoint", homeEdit.getTag().toString().split("/")[0]);
			params.put("addressCity", homeEdit.getTag().toString().split("/")[1]);
		}else if("company".equals(type)){
			params.put("addressName", companyEdit.getText().toString());
			params.put("addressPoint", companyEdit.getTag().toString().split("/")[0]);
			params.put("addressCity", companyEdit.getTag().toString().split("/")[1]);
		}else{
			ToastUtils.showToast(this, "设置成功，请重新操作。");
			return;
		}
		
		// The server replies with plain text: "0" means the login is invalid, "1" means success,
		// and anything else is a failure.
		HttpHelper.getClient().post(ApiUrls.saveCommonPlaceUrl, params, new TextHttpResponseHandler() {
			@Override
			public void onProgress(int progress, int total) {
				int num = (progress*100)/total;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				System.out.println("onFailure");
				// On failure the raw response text is shown as the toast.
				ToastUtils.showToast(CommonPlaceActivity.this, responseString);
				dismissLoading();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				dismissLoading();
				if("0".equals(responseString)){
					ToastUtils.showToast(CommonPlaceActivity.this, "登录账号有误，请重新登录!");
				}else if("1".equals(responseString)){
					// The same type string that chose the request params chooses which row and
					// which AppContext fields to update.
					if("home".equals(type)){
						homeCancelIcon.setVisibility(View.VISIBLE);
						homeIcon.setVisibility(View.GONE);
						app.setHomeAddressName(homeEdit.getText().toString());
						app.setHomeAddressPoint(homeEdit.getTag().toString().split("/")[0]);
						app.setHomeAddressCity(homeEdit.getTag().toString().split("/")[1]);
					}else if("company".equals(type)){
						companyCancelIcon.setVisibility(View.VISIBLE);
						companyIcon.setVisibility(View.GONE);
						app.setCompanyAddressName(companyEdit.getText().toString());
						
						app.setCompanyAddressPoint(companyEdit.getTag().toString().split("/")[0]);
						app.setCompanyAddressCity(companyEdit.getTag().toString().split("/")[1]);
					}
					ToastUtils.showToast(CommonPlaceActivity.this, "设置成功");
				}else{
					ToastUtils.showToast(CommonPlaceActivity.this, "设置失败，请重新操作。");
					return;
				}
			}
		});
	}
	
	/**
	 * 清除常用地点
	 * @param type:home或者company
	 */
	public void clearAddress(final String type){
		showLoading(this, "设置中，请稍候……");
		RequestParams params = new RequestParams();
		params.put("type", type);
		
		// Only the type is sent; the server decides which saved place to delete.
		HttpHelper.getClient().post(ApiUrls.deleteCommonPlaceUrl, params, new TextHttpResponseHandler() {
			@Override
			public void onProgress(int progress, int total) {
				int num = (progress*100)/total;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				System.out.println("onFailure");
				ToastUtils.showToast(CommonPlaceActivity.this, responseString);
				dismissLoading();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				dismissLoading();
				if("0".equals(responseString)){
					ToastUtils.showToast(CommonPlaceActivity.this, "登录账号有误，请重新登录!");
				}else if("1".equals(responseString)){
					// On success the row goes back to its empty state with the add icon, and the
					// name and point are cleared in AppContext so the row reads as unset the next
					// time onCreate runs.
					if("home".equals(type)){
						homeEdit.setText("");
						homeEdit.setTag(null);
						app.setHomeAddressName(null);
						app.setHomeAddressPoint(null);
						homeCancelIcon.setVisibility(View.GONE);
						homeIcon.setVisibility(View.VISIBLE);
					}else if("company".equals(type)){
						companyEdit.setText("");
						companyEdit.setTag(null);
						app.setCompanyAddressName(null);
						app.setCompanyAddressPoint(null);
						companyCancelIcon.setVisibility(View.GONE);
						companyIcon.setVisibility(View.VISIBLE);
					}
					ToastUtils.showToast(CommonPlaceActivity.this, "设置成功");
				}else{
					ToastUtils.showToast(CommonPlaceActivity.this, "设置失败，请重新操作。");
					return;
				}
			}
		});
	}
}
