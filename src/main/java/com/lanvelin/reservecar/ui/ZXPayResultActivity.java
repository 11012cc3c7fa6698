/*
 * Shows a payment outcome passed in the "result" intent extra: "0" shows the success layout and
 * "1" the failure layout. The done button closes the screen. The extra is read in onResume, so the
 * layouts are set again each time the screen returns.
 */
package com.lanvelin.reservecar.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvelin.reservecar.AppContext;
import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.widget.HeaderView;

public class ZXPayResultActivity extends BaseActivity {
	private AppContext appContext;
	private HeaderView headerView; //头部
	
	private LinearLayout successLayout; //支付成功布局
	private LinearLayout failLayout; //支付失败布局
	private TextView doneButton; //完成按钮
	
	private String result; //返回结果
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zx_pay_result);
        appContext = (AppContext)getApplicationContext();
        
        initViews();
        setListeners();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		showResult();
	}

	//页面初始化
	private void initViews() {
		//头部
		headerView = (HeaderView) findViewById(R.id.zx_pay_result_hearder_div);
		// Only the title is set, and no back button is added to the header.
		headerView.showTitle("支付结果");
        
		successLayout = (LinearLayout) findViewById(R.id.zx_pay_success_ll);
		failLayout = (LinearLayout) findViewById(R.id.zx_pay_false_ll);
		doneButton = (TextView) findViewById(R.id.zx_pay_result_btn);
	}
	//显示支付结果
	private void showResult() {
		// Any value other than "0" or "1", including a missing extra, leaves both layouts with the
		// visibility the layout file gives them.
		result = getIntent().getStringExtra("result");
		if ("0".equals(result)) {
			successLayout.setVisibility(View.VISIBLE);
			failLayout.setVisibility(View.GONE);
		} else if ("1".equals(result)) {
			successLayout.setVisibility(View.GONE);
			failLayout.setVisibility(View.VISIBLE);
		}
	}
	
	private void setListeners() {
		//完成按钮
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
}
