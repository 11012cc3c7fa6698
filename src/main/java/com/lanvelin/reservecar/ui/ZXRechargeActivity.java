/*
 * Lets the user pick one of five preset recharge amounts or type one, then hands the amount to
 * DraroBexManager.startSdk. A preset's amount comes from its view tag and is kept in
 * selectedAmount. Focusing the text field clears the presets and selectedAmount, and tapping a
 * preset clears the field. Through CallBackToQz, the SDK then opens a result screen, this screen
 * again, the wallet or the welcome screen, finishing its WYCActivity each time. A 2001 result code
 * from the recharge result screen is passed to the caller and closes this screen.
 */
package com.lanvelin.reservecar.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.drarobex.sdk.Activity.WYCActivity;
import com.drarobex.sdk.Interface.CallBackToQz;
import com.drarobex.sdk.Model.Router;
import com.drarobex.sdk.Utils.DraroBexManager;
import com.lanvelin.reservecar.AppContext;
import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.WelcomeActivity;
import com.lanvelin.reservecar.net.JsonUtil;
import com.lanvelin.reservecar.util.DecimalInputFilter;
import com.lanvelin.reservecar.util.ToastUtils;
import com.lanvelin.reservecar.widget.HeaderView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ZXRechargeActivity extends BaseActivity {
	private AppContext appContext;
	private HeaderView headerView; //头部
	
	/**
	 * Made unclickable in setListeners, so it only shows the recharge method.
	 */
	private RadioButton typeRadio; //充值方式单选按钮
	
	private EditText amountEdit;//充值输入框
	
	/**
	 * The presets are split across two RadioGroups, so neither group alone can keep a single
	 * choice. selectPriceButton clears both groups and sets the choice by hand.
	 */
	private RadioGroup priceGroup1;//充值面额1
	private RadioGroup priceGroup2;//充值面额2
	private RadioButton priceRadio1;//充值面额选项1
	private RadioButton priceRadio2;//充值面额选项2
	private RadioButton priceRadio3;//充值面额选项3
	private RadioButton priceRadio4;//充值面额选项4
	private RadioButton priceRadio5;//充值面额选项5
	
	private TextView submitButton; //提交按钮
	
	/**
	 * Holds the five presets in order for the loops in submitRecharge and selectPriceButton.
	 */
	private List<RadioButton> priceRadios; //存储选项按钮集合
	/**
	 * Empty or null means no preset is chosen. Otherwise it holds the tag text of the last tapped
	 * preset, or the typed amount once submitRecharge copies it in.
	 */
	private String selectedAmount; //选中的金额
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zx_recharge);
        appContext = (AppContext)getApplicationContext();
        
        initViews();
        setListeners();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		stopLocation();
	}

	//页面初始化
	private void initViews() {
		//头部
		headerView = (HeaderView) findViewById(R.id.zx_recharge_hearder_div);
		headerView.showTitle("振兴钱包充值");
		headerView.showBackButton(this);
        
		//充值方式单选按钮
		typeRadio = (RadioButton) findViewById(R.id.zx_recharge_type_rb);
		
		//充值输入框
		amountEdit = (EditText) findViewById(R.id.zx_recharge_price_ed);
		
		//充值面额
		priceGroup1 = (RadioGroup) findViewById(R.id.zx_recharge_price_rg1);
		priceGroup2 = (RadioGroup) findViewById(R.id.zx_recharge_price_rg2);
		priceRadio1 = (RadioButton) findViewById(R.id.zx_recharge_price_rb1);
		priceRadio2 = (RadioButton) findViewById(R.id.zx_recharge_price_rb2);
		priceRadio3 = (RadioButton) findViewById(R.id.zx_recharge_price_rb3);
		priceRadio4 = (RadioButton) findViewById(R.id.zx_recharge_price_rb4);
		priceRadio5 = (RadioButton) findViewById(R.id.zx_recharge_price_rb5);
		
		//提交按钮
		submitButton = (TextView) findViewById(R.id.zx_recharge_btn);
		
		
		priceRadios = new ArrayList<RadioButton>();
		priceRadios.add(priceRadio1);
		priceRadios.add(priceRadio2);
		priceRadios.add(priceRadio3);
		priceRadios.add(priceRadio4);
		priceRadios.add(priceRadio5);
		
	}
	
	private void stopLocation() {
		
	}
	
	private void setListeners(){
		//充值方式不可点击
		typeRadio.setClickable(false);
		
		//金额输入过滤
        InputFilter[] filters = {new DecimalInputFilter(Integer.MAX_VALUE)};
        amountEdit.setFilters(filters);
        
		//充值金额输入框焦点监听
		amountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus means the user is about to type, so the presets and selectedAmount
				// are cleared. Losing focus changes nothing.
				if (hasFocus) {
					priceGroup1.clearCheck();
					priceGroup2.clearCheck();
					selectedAmount = "";
				}
			}
		});
		
		//选项1点击按钮
		priceRadio1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// selectedAmount is set after selectPriceButton, so the tag value survives even if
				// clearing the field's focus fires the focus listener, which empties
				// selectedAmount.
				selectPriceButton(v.getId());
				selectedAmount = v.getTag().toString();
			}
		});
		
		//选项2点击按钮
		priceRadio2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectPriceButton(v.getId());
				selectedAmount = v.getTag().toString();
			}
		});
		
		//选项3点击按钮
		priceRadio3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectPriceButton(v.getId());
				selectedAmount = v.getTag().toString();
			}
		});
		
		//选项4点击按钮
		priceRadio4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectPriceButton(v.getId());
				selectedAmount = v.getTag().toString();
			}
		});
		
		//选项5点击按钮
		priceRadio5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectPriceButton(v.getId());
				selectedAmount = v.getTag().toString();
			}
		});
		
		//充值按钮
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitRecharge();
			}
		});
	}
	
	private void submitRecharge(){
		// With no preset amount, the typed text must be non-empty and positive. "" shows the
		// choose-amount toast, "0" shows the invalid-amount toast, and "50" sets selectedAmount to
		// "50".
		if (TextUtils.isEmpty(selectedAmount)) {
			if (TextUtils.isEmpty(amountEdit.getText().toString())) {
				ToastUtils.showToast(this, "请选择充值金额");
				return;
			}
			if (Double.parseDouble(amountEdit.getText().toString()) <= 0) {
				ToastUtils.showToast(this, "请输入正确的充值金额");
				return;
			}
			selectedAmount = amountEdit.getText().toString();
		} else {
			// flag stays true when selectedAmount holds a value but no preset is checked any more.
			// In that case the typed amount must be valid, and it replaces the old value.
			boolean flag = true;
			for (RadioButton priceRadio : priceRadios) {
				if (priceRadio.isChecked()) {
					flag = false;
					break;
				}
			}
			if (flag) {
				if (TextUtils.isEmpty(amountEdit.getText().toString()) || Double.parseDouble(amountEdit.getText().toString()) <= 0) {
					ToastUtils.showToast(this, "请输入正确的充值金额");
					return;
				}
				selectedAmount = amountEdit.getText().toString();
			}
		}
		
		// The Customer carries the customer id and mobile number from AppContext. Its page is
		// built by Router.getRecharge from the chosen amount.
		DraroBexManager.Customer customer = new DraroBexManager.Customer().setmCid(appContext.getCustomerId()).setMobileNo(appContext.getMobileNo()).setToken("123").setPage(Router.getRecharge(selectedAmount));

		DraroBexManager.getInstance().startSdk(this, customer, new CallBackToQz() {
			@Override
			public void backToRechargeOrderResult(String s, Context context) {
				// The SDK string is parsed as JSON and its "result" value is forwarded as the
				// extra. Using request code 2001 lets that screen's 2001 reply reach
				// onActivityResult.
				Map<String, String> resultMap = JsonUtil.parseMap(s);
				String result = resultMap.get("result");
				Intent intent = new Intent(ZXRechargeActivity.this, ZXRechargeResultActivity.class);
				intent.putExtra("result", result);
				startActivityForResult(intent, 2001);
				((WYCActivity) context).finish();
			}
			
			@Override
			public void backToRechargePage(String s, Context context) {
				// Opens a fresh recharge screen on top of this one rather than returning to it.
				startActivity(new Intent(ZXRechargeActivity.this, ZXRechargeActivity.class));
				((WYCActivity) context).finish();
			}
			
			@Override
			public void backToWallet(String s, Context context) {
				// Opens PurseActivity, not ZXPurseActivity.
				startActivity(new Intent(ZXRechargeActivity.this, PurseActivity.class));
				((WYCActivity) context).finish();
			}
			
			@Override
			public void backToMainPage(String s, Context context) {
				startActivity(new Intent(ZXRechargeActivity.this, WelcomeActivity.class));
				((WYCActivity) context).finish();
			}
			
			@Override
			public void backToPayOrderResult(String s, Context context) {
				Map<String, String> resultMap = JsonUtil.parseMap(s);
				String result = resultMap.get("result");
				// Started without a result. ZXPayResultActivity reads this "result" extra,
				// treating "0" as success and "1" as failure.
				Intent intent = new Intent(ZXRechargeActivity.this, ZXPayResultActivity.class);
				intent.putExtra("result", result);
				startActivity(intent);
				((WYCActivity) context).finish();
			}
		});
	}
	
	
	//选项按钮选中效果
	private void selectPriceButton(int chosenIndex) {
		// Both groups are cleared first, then the loop checks only the matching id. Tapping
		// priceRadio4 empties the text field and leaves priceRadio4 as the only checked preset.
		priceGroup1.clearCheck();
		priceGroup2.clearCheck();
		// Any id other than -1 clears the text field. Every caller shown passes the tapped view's
		// id.
		if (chosenIndex != -1) {
			amountEdit.setText("");
			amountEdit.clearFocus();
		}
		for (RadioButton priceRadio : priceRadios) {
			if (chosenIndex == priceRadio.getId()) {
				if (!priceRadio.isChecked()) {
					priceRadio.setChecked(true);
				}
			} else {
				if (priceRadio.isChecked()) {
					priceRadio.setChecked(false);
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only resultCode is checked. A 2001 from the recharge result screen is forwarded with its
		// data, and this screen finishes so ZXPurseActivity receives it next.
		if(resultCode==2001){
			setResult(2001, data);
			finish();
			return;
		}
	}
	
}
