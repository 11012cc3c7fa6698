/*
 * Shows the user's travel coupons in a paged pull-to-refresh list and lets the user redeem a code
 * for a new coupon. When fromPage is "1", the list is filtered by the couponType and expense
 * extras, and tapping an item returns that coupon to the caller. loadCoupons fetches one page of
 * 10 and appends it to the adapter. On an empty, failed or "0" reply the page counter steps back
 * and load-more is turned off. Refresh and a successful redemption rebuild the adapter from page
 * 0.
 */
package com.lanvelin.reservecar.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanvelin.reservecar.AppContext;
import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.adapter.CouponsAdapter;
import com.lanvelin.reservecar.net.ApiUrls;
import com.lanvelin.reservecar.net.HttpHelper;
import com.lanvelin.reservecar.net.JsonUtil;
import com.lanvelin.reservecar.util.ToastUtils;
import com.lanvelin.reservecar.widget.ConfirmDialog;
import com.lanvelin.reservecar.widget.HeaderView;
import com.lanvelin.reservecar.widget.XListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class CouponsActivity extends BaseActivity {
	private String fromPage; //判断从哪个界面过来，0:跳转我的出行券列表界面；1:下单界面用出行券
	private TextView emptyView;
	private String refreshTime = "刚刚";
	/**
	 * Optional filters, filled only when fromPage is "1"; an empty value is left out of the
	 * request.
	 */
	private String couponType = "";
	private String expense = "";
	
	/**
	 * Zero-based index of the page last requested; loadCoupons reads it, and it is stepped back
	 * when a page brings nothing.
	 */
	private int page = 0;
	private AppContext app;
	private HeaderView header;
	private XListView listView;
	private CouponsAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupons);
		app = (AppContext)getApplicationContext();
		Bundle bundle = getIntent().getExtras();
		fromPage = bundle.getString("fromPage");
		if("1".equals(fromPage)){
			couponType = bundle.getString("couponType");
			expense = bundle.getString("expense");
		}
		
		initViews();
		reloadCoupons();
		initListView();
	}
	
	
	private void initViews(){
		header = (HeaderView)findViewById(R.id.coupons_hearder_div);
		header.showTitle("我的出行券");
		header.showBackButton(this);
		// Redeeming needs a login, so a logged-out user gets a login prompt instead of the code
		// dialog.
		header.showRightText("兑换").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!app.isLoggedIn()) { // 未登录
					ConfirmDialog loginDialog = new ConfirmDialog(CouponsActivity.this, "出行助手", "请先登录");
					loginDialog.setPositiveButton("登录", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(CouponsActivity.this, LoginActivity.class);
							startActivityForResult(i, 9);
						}
					});
					loginDialog.show();
				}else {
					final EditText editText=new EditText(CouponsActivity.this);
					ConfirmDialog editDialog = new ConfirmDialog(CouponsActivity.this, "出行助手", "请输入兑换码");
					editDialog.setCancelable(false);
					editDialog.setCustomView(editText);
					editDialog.setPositiveButton("确定", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						  String exchangeCode = editText.getText().toString();
						  // An empty code is rejected in exchangeCode before any request is sent.
						  exchangeCode(exchangeCode);
						}
					});
					editDialog.setNegativeButton("取消", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
					editDialog.show();
				}
			}
		});
		listView = (XListView) findViewById(R.id.coupons_lv);
		emptyView = (TextView) findViewById(R.id.coupons_toast);
	}
	
	private void reloadCoupons(){
		// A fresh adapter drops every item already loaded, so this must be paired with page 0.
		adapter = new CouponsAdapter(this);
		listView.setAdapter(adapter);
		loadCoupons();
	}
	
	private void initListView() {
		listView.setPullRefreshEnable(true);
		// Load-more is offered only when the measured list is at least as tall as the screen, so a
		// short list cannot page further. The check runs again after each page that appends items.
		if (measureListHeight(listView) < getWindowManager().getDefaultDisplay().getHeight()) {
			listView.setPullLoadEnable(false);
		} else {
			listView.setPullLoadEnable(true);
		}
		listView.setXListViewListener(new XListView.XListViewListener() {
			@Override
			public void onRefresh() {
				page = 0;
				reloadCoupons();
				// The indicators stop right away, without waiting for the request to finish.
				finishRefresh();
			}
			@Override
			public void onLoadMore() {
				// Moves to the next page; if that page comes back empty or fails, loadCoupons
				// steps the counter back.
				page += 1;
				loadCoupons();
				finishRefresh();
			}
		});
		if("1".equals(fromPage)){
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View view, int position, long rowId) {
					// 选择优惠券
					Map<String, String>data=(Map<String, String>)adapter.getAdapter().getItem(position);
					Intent intent = new Intent();
					// The item's couponsId and faceValue are passed back as couponId and
					// couponValue.
					intent.putExtra("couponId", data.get("couponsId"));
					intent.putExtra("couponValue", data.get("faceValue"));
					setResult(RESULT_OK, intent);
					finish();
				}
			});
		}
	}

	private void loadCoupons() {
		emptyView.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		if(!TextUtils.isEmpty(couponType)){
			params.put("type", couponType);
		}
		params.put("page", page);
		// Pages hold 10 items; page 2, for example, asks for the server's third block of 10.
		params.put("count", 10);
		if(!TextUtils.isEmpty(expense)){
			params.put("expense", expense);
		}
		HttpHelper.getClient().post(ApiUrls.myCouponsTwoUrl, params, new TextHttpResponseHandler() {
			@Override
			public void onProgress(int progress, int total) {
				int num = (progress * 100) / total;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				System.out.println("onFailure");
				// Stepping back means the next load-more asks for the same page again; for
				// example, a failed page 2 leaves the counter at 1. The counter never goes below
				// 0.
				page = page >0?page-1:0;
				listView.setPullLoadEnable(false);
				ToastUtils.showToast(CouponsActivity.this, responseString);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				// A reply of "0" or "" appends nothing and ends paging like an empty list.
				if ("0".equals(responseString)) {
					page = page >0?page-1:0;
					listView.setPullLoadEnable(false);
				}else if("".equals(responseString)){
					page = page >0?page-1:0;
					listView.setPullLoadEnable(false);
				}else {
					List<Map<String, String>> list = JsonUtil.parseList(responseString);
					if (list.size() > 0) {
						adapter.appendItems(list);
						initListView();
					}else {
						// The empty message appears only when the first page is empty, and its
						// text depends on the mode.
						if(page == 0&&"1".equals(fromPage))	{
							emptyView.setText("没有可用优惠券");
							emptyView.setVisibility(View.VISIBLE);
						}
						if(page == 0&&"0".equals(fromPage))	{
							emptyView.setText("您还没有优惠券");
							emptyView.setVisibility(View.VISIBLE);
						}
						page = page >0?page-1:0;
						listView.setPullLoadEnable(false);
					}
				}
			}
		});
	}
	private void finishRefresh() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// The label shows the time of the previous refresh and then records the current time, so
		// the first refresh shows the initial text.
		listView.setRefreshTime(refreshTime);
		refreshTime = new SimpleDateFormat("MM-dd HH:mm").format(new Date());
	}
	
	/**
	 * 兑换出行券
	 * @param code 兑换码
	 */
	public void exchangeCode(String code){
		RequestParams params = new RequestParams();
		if (TextUtils.isEmpty(code)) {
			ToastUtils.showToast(CouponsActivity.this, "请输入正确的兑换码");
		}else{
			params.put("couponCode", code);
			HttpHelper.getClient().post(ApiUrls.codeToCouponsUrl, params, new TextHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					System.out.println("onFailure");
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					if ("0".equals(responseString)) {
						ToastUtils.showToast(CouponsActivity.this, "登录失效");
					} else if("".equals(responseString)){
						ToastUtils.showToast(CouponsActivity.this, "兑换失败");
					} else {
						Map<String, String> data = JsonUtil.parseMap(responseString);
						ToastUtils.showToast(CouponsActivity.this, data.get("message"));
						// A parsed reply shows the server's message and reloads the list from the
						// first page, so a new coupon can appear.
						page = 0;
						reloadCoupons();
						finishRefresh();
					}
				}
			});
		}
	}
}
