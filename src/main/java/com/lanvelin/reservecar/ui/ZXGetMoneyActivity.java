/*
 * Lets the user withdraw part of the wallet balance. Each onResume posts to userInfoUrl and keeps
 * the returned pingAnAccount value as the upper limit, which is also shown in the amount hint. If
 * isPingAn is not "1", the screen closes instead. A TextWatcher enables the submit button only for
 * a positive amount. submitWithdraw checks the amount against the kept limit, then posts it to
 * pinganRefundUrl and shows a toast for the server's reply code.
 */
package com.lanvelin.reservecar.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanvelin.reservecar.AppContext;
import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.net.ApiUrls;
import com.lanvelin.reservecar.net.HttpHelper;
import com.lanvelin.reservecar.net.JsonUtil;
import com.lanvelin.reservecar.util.DecimalInputFilter;
import com.lanvelin.reservecar.util.DeviceUtils;
import com.lanvelin.reservecar.util.ToastUtils;
import com.lanvelin.reservecar.widget.HeaderView;

import java.math.BigDecimal;
import java.util.Map;

import org.apache.http.Header;

public class ZXGetMoneyActivity extends BaseActivity {
	private AppContext appContext;
	private HeaderView headerView; //头部
	
	private EditText priceEdit; //提现金额输入框
	private TextView submitButton; //提交按钮
	
	/**
	 * Limit text from the last successful userInfoUrl reply. It stays null until one arrives, and
	 * submitWithdraw checks for that before comparing.
	 */
	private String pingAnAccount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zx_getmoney);
        appContext = (AppContext)getApplicationContext();
        
        initViews();
        setListeners();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Called on every resume, so the limit is fetched again each time the screen comes back to
		// the foreground.
		loadBalance();
	}

	//页面初始化
	private void initViews() {
		//头部
		headerView = (HeaderView) findViewById(R.id.zx_getmoney_hearder_div);
		headerView.showTitle("振兴钱包提现");
		headerView.showBackButton(this);
        
		priceEdit = (EditText) findViewById(R.id.zx_getmoney_price_ed);
		submitButton = (TextView) findViewById(R.id.zx_getmoney_btn);
	}
	//获取钱包余额
	private void loadBalance() {
		RequestParams rp = new RequestParams();
		HttpHelper.getClient().post(ApiUrls.userInfoUrl, rp, new TextHttpResponseHandler() {
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				//progress percentage
				@SuppressWarnings("unused")
				int percent = bytesWritten * 100 / totalSize;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String content, Throwable error) {
				// A network failure only logs, so pingAnAccount keeps its previous value.
				System.out.println("onFailure");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String content) {
				// A body of exactly "500" is treated as a server error and ignored, and the limit
				// is left unchanged.
				if(!"500".equals(content)) {
				    Map<String, String> responseMap = JsonUtil.parseMap(content);
				    // Only isPingAn "1" may withdraw. Any other value, including a missing key,
				    // shows an error toast and closes the screen.
				    if("1".equals(responseMap.get("isPingAn"))) {
					    pingAnAccount = responseMap.get("pingAnAccount");
					    // The hint uses the raw server string; a limit of "100.50" shows as
					    // "最高提现100.50元".
					    priceEdit.setHint("最高提现" + pingAnAccount + "元");
				    } else {
						ToastUtils.showToast(ZXGetMoneyActivity.this, "开户信息有误");
				    	finish();
				    }
				}
			}
		});
	}
	
	
	private void setListeners() {
		//提交按钮
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitWithdraw();
			}
		});
		
		//金额输入过滤
		InputFilter[] filters = {new DecimalInputFilter(Integer.MAX_VALUE)};
        priceEdit.setFilters(filters);
        //提现金额输入监听
        priceEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {				
			}
			@Override
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {				
			}
			@Override
			public void afterTextChanged(Editable editable) {
				// afterTextChanged runs after every edit, so the button state always follows the
				// current text, and an empty field disables it.
				if (!TextUtils.isEmpty(priceEdit.getText().toString())) {
					BigDecimal money = new BigDecimal(Double.valueOf(priceEdit.getText().toString()));
					// The amount is rounded to two decimals half-up before the sign test. For
					// example, "0.004" becomes 0.00 and keeps the button disabled, while "0.005"
					// becomes 0.01 and enables it.
					money = money.setScale(2, BigDecimal.ROUND_HALF_UP);
					if (money.doubleValue() <= 0) {
						submitButton.setBackground(getResources().getDrawable(R.drawable.bg_textview_grey));
						submitButton.setClickable(false);
					} else {
						submitButton.setBackground(getResources().getDrawable(R.drawable.bg_textview_red));
						submitButton.setClickable(true);
					}
				} else {
					submitButton.setBackground(getResources().getDrawable(R.drawable.bg_textview_grey));
					submitButton.setClickable(false);
				}
			    // setBackground can apply the drawable's own padding, so the 12dp vertical padding
			    // is set again after every background swap.
			    int dp12 = DeviceUtils.dp2px(appContext, 12);
			    submitButton.setPadding(0, dp12, 0, dp12);
			}
        });
	}
	
	//提交按钮
	private void submitWithdraw() {
		// This raw text is what gets posted as "amount", not the rounded value used in the check
		// below.
		String amount = priceEdit.getText().toString();
		if (TextUtils.isEmpty(amount)) {
			ToastUtils.showToast(this, "请输入提现金额");
			return;
		}
		// No limit yet: its request is pending or failed, so it is asked for again.
		if (TextUtils.isEmpty(pingAnAccount)) {
			loadBalance();
			return;
		}
		// Limit and amount are both rounded to two decimals half-up before comparing. With limit
		// "100.50", an amount of "100.504" rounds to 100.50, the difference is 0 and the request
		// goes ahead. An amount of "100.51" gives -0.01 and is rejected.
		BigDecimal balanceMoney = new BigDecimal(Double.valueOf(pingAnAccount));
    	balanceMoney = balanceMoney.setScale(2, BigDecimal.ROUND_HALF_UP); 
    	BigDecimal req = new BigDecimal(Double.valueOf(amount));
    	req = req.setScale(2, BigDecimal.ROUND_HALF_UP); 
    	if (balanceMoney.subtract(req).doubleValue() < 0) {
			ToastUtils.showToast(this, "已超出最大金额");
			return;
		}
		RequestParams rp = new RequestParams();
		rp.put("amount", amount);
		HttpHelper.getClient().post(ApiUrls.pinganRefundUrl, rp, new TextHttpResponseHandler() {
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				//progress percentage
				@SuppressWarnings("unused")
				int percent = bytesWritten * 100 / totalSize;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String content, Throwable error) {
				System.out.println("onFailure");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String content) {
				// The reply body is a bare code: "0" means the login is no longer valid and "1"
				// means the request went to review. Anything else gets a generic failure toast;
				// unlike the full-balance withdrawal, there is no separate "505" case.
				if("0".equals(content)) {
					ToastUtils.showToast(ZXGetMoneyActivity.this, "登录失败,请重新登录");
				} else if ("1".equals(content)) {
					ToastUtils.showToast(ZXGetMoneyActivity.this, "已提交审核，请等待");
				} else {
					ToastUtils.showToast(ZXGetMoneyActivity.this, "操作失败");
				}
			}
		});
	}
	
}
