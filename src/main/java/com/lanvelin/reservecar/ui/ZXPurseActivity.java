/*
 * Wallet home screen that shows the balance and offers full withdrawal, partial withdrawal and
 * recharge. Each onResume posts to userInfoUrl, writes pingAnAccount into balanceView, tints the
 * withdraw button by whether the value is positive, and sets balanceLoaded. Until that happens,
 * all three buttons ignore taps. A full withdrawal asks for confirmation, then posts the displayed
 * balance text to pinganRefundUrl. A 2001 result code from the recharge screen is passed up to
 * this screen's caller, and this screen closes too.
 */
package com.lanvelin.reservecar.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanvelin.reservecar.AppContext;
import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.net.ApiUrls;
import com.lanvelin.reservecar.net.HttpHelper;
import com.lanvelin.reservecar.net.JsonUtil;
import com.lanvelin.reservecar.util.DeviceUtils;
import com.lanvelin.reservecar.util.ToastUtils;
import com.lanvelin.reservecar.widget.ConfirmDialog;
import com.lanvelin.reservecar.widget.HeaderView;

import java.util.Map;

import org.apache.http.Header;

public class ZXPurseActivity extends BaseActivity {
	private AppContext appContext;
	private HeaderView headerView; //头部
	
	private TextView balanceView; //账户余额
	private TextView withdrawButton; //提现按钮
	private TextView rechargeButton; //充值按钮
	
	/**
	 * Set only after a reply with isPingAn "1" and never reset. Once the first load succeeds, the
	 * buttons stay active across later refreshes.
	 */
	private boolean balanceLoaded = false; //记录余额是否已加载
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zx_purse);
        appContext = (AppContext)getApplicationContext();
        
        initViews();
        setListeners();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every resume, so the balance is reloaded after returning from recharge or
		// partial withdrawal.
		loadBalance();
	}

	//页面初始化
	private void initViews() {
		//头部
		headerView = (HeaderView) findViewById(R.id.zx_purse_hearder_div);
		headerView.showTitle("振兴钱包");
		headerView.showBackButton(this);
        
		balanceView = (TextView) findViewById(R.id.zx_purse_balance);
		withdrawButton = (TextView) findViewById(R.id.zx_purse_get);
		rechargeButton = (TextView) findViewById(R.id.zx_purse_recharge);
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
				System.out.println("onFailure");
				ToastUtils.showToast(ZXPurseActivity.this, "数据异常");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String content) {
				// A "500" body counts as a server error, and balanceView keeps its previous text.
				if("500".equals(content)) {
					ToastUtils.showToast(ZXPurseActivity.this, "数据异常");
				} else {
				    Map<String, String> responseMap = JsonUtil.parseMap(content);
				    if("1".equals(responseMap.get("isPingAn"))) {
					    // The view holds the server string unchanged, and withdraw() later posts
					    // this same text as the amount.
					    balanceView.setText(responseMap.get("pingAnAccount"));
					    // An empty or non-positive balance gets the grey background: "0.00" gives
					    // grey, "12.30" gives red. Only the look changes; the click handler checks
					    // the value again itself.
					    if (TextUtils.isEmpty(responseMap.get("pingAnAccount")) || Double.parseDouble(responseMap.get("pingAnAccount")) <= 0) {
						    withdrawButton.setBackground(getResources().getDrawable(R.drawable.bg_textview_grey));
					    } else {
						    withdrawButton.setBackground(getResources().getDrawable(R.drawable.bg_textview_red));
					    }
					    // setBackground can apply the drawable's padding, so the 12dp vertical
					    // padding is restored after the swap.
					    int dp12 = DeviceUtils.dp2px(appContext, 12);
					    withdrawButton.setPadding(0, dp12, 0, dp12);
					    balanceLoaded = true;
				    } else {
						ToastUtils.showToast(ZXPurseActivity.this, "开户信息有误");
				    	finish();
				    }
				}
			}
		});
	}
	
	private void setListeners() {
		//提现按钮
		withdrawButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps before the first successful load do nothing.
				if (balanceLoaded) {
					// Checks the displayed text, which holds the server value set in loadBalance.
					if (TextUtils.isEmpty(balanceView.getText().toString()) || Double.parseDouble(balanceView.getText().toString()) <= 0) {
						ToastUtils.showToast(ZXPurseActivity.this, "余额不足");
					} else {
						// Confirming withdraws the whole displayed balance. The cancel handler has
						// an empty body.
						final ConfirmDialog pricemsg = new ConfirmDialog(ZXPurseActivity.this, "蓝途出行", "您确定提取全部余额吗？");
						pricemsg.setPositiveButton("确定", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								withdraw();
							}
						});
						pricemsg.setNegativeButton("取消", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						});
						pricemsg.show();
					}
				}
			}
		});
		
		//充值按钮
		rechargeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (balanceLoaded) {
				    // Started for a result with request code 2001, although onActivityResult looks
				    // only at the result code.
				    startActivityForResult(new Intent(ZXPurseActivity.this, ZXRechargeActivity.class), 2001);
				}
			}
		});
		
		//部分提现按钮
		findViewById(R.id.zx_purse_get_part).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (balanceLoaded) {
					// Started without a result. Coming back passes through onResume, which reloads
					// the balance.
					startActivity(new Intent(ZXPurseActivity.this, ZXGetMoneyActivity.class));
				}
			}
		});
	}
	
	//提交按钮
	private void withdraw() {
		RequestParams rp = new RequestParams();
		// The amount is the displayed text, that is, the last loaded balance string.
		rp.put("amount", balanceView.getText().toString());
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
				// Same reply codes as the partial withdrawal, plus "505", which this screen
				// reports as a withdrawal request already made within 24 hours.
				if("0".equals(content)) {
					ToastUtils.showToast(ZXPurseActivity.this, "登录失败,请重新登录");
				} else if ("1".equals(content)) {
					ToastUtils.showToast(ZXPurseActivity.this, "已提交审核，请等待");
				} else if ("505".equals(content)) {
					ToastUtils.showToast(ZXPurseActivity.this, "提现申请失败，24小时内已有提现申请");
				} else {
					ToastUtils.showToast(ZXPurseActivity.this, "操作失败");
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only resultCode is checked. A 2001 coming back from the recharge chain is forwarded with
		// the same data, and this screen finishes so the chain closes back to its caller.
		if(resultCode==2001){
			setResult(2001, data);
			finish();
			return;
		}
	}
	
}
