/*
 * Lists the user's orders page by page from the server, ten per request, and opens the detail
 * screen for the one tapped. Each resume and each pull-to-refresh builds a new adapter and fetches
 * page 0. Load-more increments page before fetching. A failed request or an empty, "0" or
 * empty-list response moves page back one step and turns load-more off. When rows do arrive,
 * load-more stays on only while the list is at least as tall as the display.
 */
package com.lanvelin.reservecar.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanvelin.reservecar.AppContext;
import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.adapter.OrderAdapter;
import com.lanvelin.reservecar.net.ApiUrls;
import com.lanvelin.reservecar.net.HttpHelper;
import com.lanvelin.reservecar.net.JsonUtil;
import com.lanvelin.reservecar.util.ToastUtils;
import com.lanvelin.reservecar.widget.HeaderView;
import com.lanvelin.reservecar.widget.XListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * 包裹列表
 */
public class PostOrdersActivity extends BaseActivity {
	private AppContext appContext;

	private HeaderView headerView;
	private XListView orderList;

	private OrderAdapter orderAdapter;

	/**
	 * Zero-based page index sent to the server; it is moved back when a fetch brings no rows, so
	 * the next load-more asks for the same page again.
	 */
	private int page = 0;

	/**
	 * Shown as the previous refresh time; stopRefreshing replaces it with the current time after
	 * each use.
	 */
	private String refreshTime = "刚刚";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_orders);
		appContext = (AppContext) getApplicationContext();
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning to the screen always reloads from the first page.
		page = 0;
		setupAdapter();
	}

	private void initViews() {
		headerView = (HeaderView) findViewById(R.id.postorders_hearder_div);
		headerView.showTitle("我的包裹");
		headerView.showBackButton(this);

		orderList = (XListView) findViewById(R.id.postorders_lv);
		orderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Adapter adapter = parent.getAdapter();
				Map order = (Map) adapter.getItem(position);
				// A missing or empty orderId is passed on as an empty string.
				String orderId = TextUtils.isEmpty((CharSequence) order.get("orderId")) ? "" : (String) order.get("orderId");
				Intent intent = new Intent(PostOrdersActivity.this, PostOrderActivity.class);
				intent.putExtra("orderId", orderId);
				startActivity(intent);
			}
		});
		orderList.setXListViewListener(new XListView.XListViewListener() {
			@Override
			public void onRefresh() {
				// Restarting at page 0 with a new adapter drops the rows loaded before.
				page = 0;
				setupAdapter();
				stopRefreshing();
			}

			@Override
			public void onLoadMore() {
				// The page is advanced before the request; a response without rows moves it back
				// again.
				page++;
				loadOrders();
				stopRefreshing();
			}
		});
	}

	/**
	 * A fresh adapter starts empty, and loadOrders then appends the fetched page to it.
	 */
	private void setupAdapter() {
		orderAdapter = new OrderAdapter(this);
		orderList.setAdapter(orderAdapter);
		loadOrders();
	}

	private void updateLoadState() {
		orderList.setPullRefreshEnable(true);
		// If the list is shorter than the display there is nothing left to scroll to, so load-more
		// is turned off; otherwise it is offered.
		if (measureListHeight(orderList) < getWindowManager().getDefaultDisplay().getHeight()) {
			orderList.setPullLoadEnable(false);
		} else {
			orderList.setPullLoadEnable(true);
		}
	}

	private void stopRefreshing() {
		orderList.stopRefresh();
		orderList.stopLoadMore();
		// The label shows the time stored by the previous call, and then the current time is saved
		// as month-day hour:minute for the next one.
		orderList.setRefreshTime(refreshTime);

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd HH:mm");
		Date date = new Date();
		refreshTime = simpleDateFormat.format(date);
	}

	private void loadOrders() {
		RequestParams params = new RequestParams();
		params.put("page", page);
		params.put("count", 10);
		HttpHelper.getClient().post(ApiUrls.postMyOrdersUrl, params, new TextHttpResponseHandler() {
			@Override
			public void onProgress(int progress, int total) {
				int percent = progress * 100 / total;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody,
						  Throwable error) {
				System.out.println("onFailure");
				// A failed request gives back the page advance and turns load-more off.
				page = page > 0 ? page - 1 : 0;
				orderList.setPullLoadEnable(false);
				ToastUtils.showToast(PostOrdersActivity.this, responseBody);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				// The bodies "0" and "" are treated as having no more orders.
				if ("0".equals(responseBody)) {
					page = page > 0 ? page - 1 : 0;
					orderList.setPullLoadEnable(false);
				} else if ("".equals(responseBody)) {
					page = page > 0 ? page - 1 : 0;
					orderList.setPullLoadEnable(false);
				} else {
					// Rows are parsed as key-value maps and added to the current adapter.
					List<Map<String, String>> data = JsonUtil.parseList(responseBody);
					if (data.size() > 0) {
						orderAdapter.addItems(data);
						updateLoadState();
					} else {
						page = page > 0 ? page - 1 : 0;
						orderList.setPullLoadEnable(false);
					}
				}
			}
		});
	}

}
