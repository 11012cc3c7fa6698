/*
 * Shows invoice history fetched page by page from ApiUrls.invoiceHistoryUrl in an XListView, with
 * pull-to-refresh and pull-up load-more, and opens InvoiceActivity from the header's right text.
 * pageIndex is the shared cursor. onResume and refresh reset it to 0 and rebuild the adapter, and
 * load-more advances it. Every failed or empty response steps it back, so the same page is
 * requested again next time. Each non-empty page is appended to the adapter, and then
 * updatePullState decides whether pull-up loading stays on.
 */
package com.lanvelin.reservecar.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanvelin.reservecar.AppContext;
import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.adapter.InvoiceAdapter;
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

public class InvoiceListActivity extends BaseActivity {
    private XListView listView;
    private InvoiceAdapter adapter;
    private HeaderView headerView;

    /**
     * Zero-based page number sent as "page". It is lowered only by the rollbacks in the response
     * handlers, which never take it below 0.
     */
    private int pageIndex = 0;
    /**
     * Label handed to the list as the last refresh time. It keeps this initial text until the
     * first load completes, and after that it holds a MM-dd HH:mm stamp.
     */
    private String refreshTime = "刚刚";

    private AppContext appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_list);
        appContext = (AppContext) getApplicationContext();
        bindListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page 0 with a fresh adapter means the list is reloaded from the start each time the
        // screen comes back to the front, such as on return from InvoiceActivity.
        pageIndex = 0;
        setupAdapter();
    }

    private void bindListeners() {
        headerView = (HeaderView) findViewById(R.id.invoice_list_hearder_div);
        headerView.showTitle("发票记录");
        headerView.showBackButton(this);
        headerView.showRightText("开发票").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InvoiceListActivity.this, InvoiceActivity.class);
                startActivity(intent);
            }
        });

        listView = (XListView) findViewById(R.id.invoice_lv);
        listView.setXListViewListener(new XListView.XListViewListener() {
            @Override
            public void onRefresh() {
                pageIndex = 0;
                setupAdapter();
                // Called right after the asynchronous request is posted, so the pull indicators
                // stop before the response arrives.
                onLoadComplete();
            }

            @Override
            public void onLoadMore() {
                // Advanced before the request is sent; the response handlers step it back if that
                // page yields nothing.
                pageIndex++;
                loadInvoices();
                onLoadComplete();
            }
        });
    }

    private void setupAdapter(){
        // A new adapter drops every page appended so far, so after a refresh only page 0's results
        // are shown.
        adapter = new InvoiceAdapter(this);
        listView.setAdapter(adapter);
        loadInvoices();
    }

    private void updatePullState() {
        listView.setPullRefreshEnable(true);
        // 列表不满一屏时关闭上拉加载
        if (measureListHeight(listView) < getWindowManager().getDefaultDisplay().getHeight()) {
            listView.setPullLoadEnable(false);
        } else {
            listView.setPullLoadEnable(true);
        }
    }

    private void onLoadComplete(){
        listView.stopRefresh();
        listView.stopLoadMore();
        // Shows the stamp saved by the previous call and then records the current time for the
        // next call. So the first completion shows the initial label, and a completion at time T
        // makes the following one show T.
        listView.setRefreshTime(refreshTime);
        refreshTime = new SimpleDateFormat("MM-dd HH:mm").format(new Date());
    }

    private void loadInvoices() {
        RequestParams requestParams = new RequestParams();
        requestParams.put("page", pageIndex);
        // Ten invoices per page, and "account" is sent as an empty string.
        requestParams.put("count", 10);
        requestParams.put("account", "");
        HttpHelper.getClient().post(ApiUrls.invoiceHistoryUrl, requestParams, new TextHttpResponseHandler() {
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                int progress = bytesWritten * 100 / totalSize;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String content, Throwable error) {
                System.out.println("onFailure");
                // Undoes the increment from onLoadMore, floored at 0. A failed request for page 3
                // sets pageIndex back to 2, so the next pull-up asks for page 3 again.
                pageIndex = pageIndex > 0 ? pageIndex - 1 : 0;
                listView.setPullLoadEnable(false);
                ToastUtils.showToast(InvoiceListActivity.this, content);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String result) {
                // A body of exactly "0" is treated as no more data, with the same rollback and
                // load-more shutdown as a failure.
                if ("0".equals(result)) {
                    pageIndex = pageIndex > 0 ? pageIndex - 1 : 0;
                    listView.setPullLoadEnable(false);
                } else {
                    List<Map<String, String>> items = JsonUtil.parseList(result);
                    // Non-empty pages are appended and the pull state is rechecked; an empty
                    // parsed list rolls back like the other no-data cases.
                    if (items.size() > 0) {
                        adapter.addItems(items);
                        updatePullState();
                    } else {
                        pageIndex = pageIndex > 0 ? pageIndex - 1 : 0;
                        listView.setPullLoadEnable(false);
                    }
                }
            }
        });
    }

}
