/*
 * Lets the user top up the wallet by a typed amount of 1 to 10000 yuan, using one of three payment
 * methods picked by radio button tag. onResume reloads the displayed balance from the user-info
 * endpoint. The pay button validates the amount and the selection, then posts totalFee to the
 * chosen method's recharge endpoint. When the reply's code is "0", the WeChat path fills payReq
 * and posts message 3 to the Handler. The Alipay path runs PayTask on a worker thread and posts
 * message 1 with its result. The union path opens PayOnlineActivity with the returned URL.
 */
package com.lanvelin.reservecar.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.tencent.mm.sdk.g.d;
import com.lanvelin.reservecar.AppContext;
import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.net.ApiUrls;
import com.lanvelin.reservecar.net.HttpHelper;
import com.lanvelin.reservecar.net.JsonUtil;
import com.lanvelin.reservecar.util.DecimalInputFilter;
import com.lanvelin.reservecar.util.ImHelper;
import com.lanvelin.reservecar.util.PayResult;
import com.lanvelin.reservecar.util.ToastUtils;
import com.lanvelin.reservecar.widget.HeaderView;

import java.util.Map;

import org.apache.http.Header;

public class QZRechargeActivity extends BaseActivity {
	
	/**
	 * Created in initHint, so it exists before any pay click. requestWeixinPay fills it from the
	 * server's data and registerWxApp sends it.
	 */
	com.tencent.mm.sdk.f.a_2 payReq;
	
	/**
	 * Built in a field initializer, so it exists as soon as the activity object is constructed,
	 * before onCreate runs.
	 */
	final com.tencent.mm.sdk.g.a_2 wxApi = d.a(this, null);
	
	private AppContext appContext;

    private HeaderView headerView;

	private TextView balanceText;
	
	private EditText amountEdit;
	
	private TextView hintText;
	
	private RadioGroup payTypeGroup;
	
	private TextView payButton;
	
	/**
	 * Set by validateAmount and reused as totalFee by all three request methods, so validation
	 * must run before any of them.
	 */
	private String amountText;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qz_recharge);
        appContext = (AppContext) getApplicationContext();
        initViews();
        initHint();
        initListeners();
	}
        
    @Override
    protected void onResume() {
        super.onResume();
        
        loadBalance();
     }
    
	private void initViews(){
		headerView = (HeaderView) findViewById(R.id.qz_recharge_hearder_div);
        headerView.showTitle("钱包充值");
        headerView.showBackButton(this);
        balanceText = (TextView) findViewById(R.id.qz_recharge_balance);
        amountEdit = (EditText) findViewById(R.id.qz_recharge_price);
        hintText = (TextView) findViewById(R.id.qz_recharge_remind);
        payTypeGroup = (RadioGroup) findViewById(R.id.qz_recharge_type_rg);
        payButton = (TextView) findViewById(R.id.qz_recharge_btn);
	}
	
	private void initHint(){
		/// 微信支付请求结构体
		payReq = new com.tencent.mm.sdk.f.a_2();
		// Fills the hint template with 1 and 10000, the same bounds validateAmount enforces and
		// DecimalInputFilter is given.
		String hint = String.format(getResources().getString(R.string.qx_recharge_max_price), 1, 10000);
		hintText.setText(hint);
	}
	
    /**
     * Same user-info post as the wallet screen. Codes 501 and 500 show 0.00; otherwise the
     * server's balance string is shown as it is, with no unit.
     */
    private void loadBalance() {
        RequestParams params = new RequestParams();
        HttpHelper.getClient().post(ApiUrls.userInfoUrl, params,
                new TextHttpResponseHandler() {

                    @Override
                    public void onProgress(int bytesWritten, int totalSize) {
                        int count = bytesWritten * 100 / totalSize;
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                        System.out.println("onFailure");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                  String responseString) {
                        Map<String,String> map = JsonUtil.parseMap(responseString);
                        String returnCode = map.get("error");

                        if ("501".equals(returnCode)) {
                            ToastUtils.showToast(QZRechargeActivity.this, "登录失效,请重新登录");
                            balanceText.setText("0.00");
                        } else if ("500".equals(returnCode)) {
                            ToastUtils.showToast(QZRechargeActivity.this, "获取数据异常");
                            balanceText.setText("0.00");
                        } else {
                            balanceText.setText(map.get("balance"));
                        }

                    }
                });

    }
    
    private void initListeners(){
    	// The filter limits what can be typed; validateAmount checks the range again on click.
    	InputFilter[] filters= {new DecimalInputFilter(10000)};
    	amountEdit.setFilters(filters);
    	payButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (validateAmount()) {
					startPay();
				}
			}

		});
    }
    
    /**
     * Checks run in order, and the first failure shows its toast and returns false: empty or below
     * 1, then above 10000, then no method chosen. For example, "0.5" fails the first check,
     * "10000" passes, and "10000.01" fails the second.
     */
    private boolean validateAmount(){
    	boolean valid = false;
    	amountText = amountEdit.getText().toString();
    	if (TextUtils.isEmpty(amountText) || Double.parseDouble(amountText) < 1) {
			ToastUtils.showToast(QZRechargeActivity.this,"请输入正确的充值金额");
			return valid;
		}
		if(!TextUtils.isEmpty(amountText) && Double.parseDouble(amountText) > 10000){
			ToastUtils.showToast(QZRechargeActivity.this,"充值金额不能超过10000元");
			return valid;
		}
		
		int selectedId = payTypeGroup.getCheckedRadioButtonId();
		// getCheckedRadioButtonId returns -1 when nothing is checked, which this test catches.
		if (selectedId <= 0) {
			ToastUtils.showToast(QZRechargeActivity.this,"请选择充值方式");
			return valid;
		}
		
		valid = true;
        return valid;
    }
    
    private void startPay(){
    	
    	RadioButton rb = (RadioButton) findViewById(payTypeGroup.getCheckedRadioButtonId());
    	
		ImHelper imHelper = new ImHelper(getApplicationContext());
    	
    	// The checked button's tag is compared with the pay_tag_wx, pay_tag_alipay and
    	// pay_tag_union strings to pick the method; a tag matching none of them does nothing.
    	if(getResources().getString(R.string.pay_tag_wx).equals(rb.getTag().toString())){
    		
    		// The WeChat and Alipay paths need non-empty USERID and PWD from ImHelper, or they
    		// show a login toast. The union path has no such check.
    		if("".equals(imHelper.getString("USERID"))||imHelper.getString("USERID").length() == 0
    	    	 	  || "".equals(imHelper.getString("PWD"))||imHelper.getString("PWD").length() == 0){
    	    		Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
    	    	}else{
    	    		requestWeixinPay();
    	    	}
    		
    	}else if(getResources().getString(R.string.pay_tag_alipay).equals(rb.getTag().toString())){
    		
    		if("".equals(imHelper.getString("USERID"))||imHelper.getString("USERID").length() == 0
  	    	 	  || "".equals(imHelper.getString("PWD"))||imHelper.getString("PWD").length() == 0){
  	    		Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
  	    	}else{
  	    		requestAlipay();
  	    	}
    		
    	}else if(getResources().getString(R.string.pay_tag_union).equals(rb.getTag().toString())){
    		
    		requestUnionPay();
    	}
    }
    
    
    /// 微信支付   
    public void requestWeixinPay(){
    	// When isWxInstalled fails, it has already shown its own toast, and no loading dialog is
    	// opened.
    	if(isWxInstalled()){
    		showLoading(this, "充值中，请稍候……");
    		RequestParams params = new RequestParams();
        	params.put("totalFee",amountText);
          	HttpHelper.getClient().post( ApiUrls.wxpayRechargeUrl, params, new TextHttpResponseHandler() {
    			@Override
    			public void onProgress(int bytesWritten, int totalSize) {
    			    int count = bytesWritten * 100 / totalSize;
    			}
    		    @Override
    		    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
    		        ToastUtils.showToast(QZRechargeActivity.this, "网络异常，请重试");
    		        if (loadingDialog != null ) {
                        dismissLoading();
    		        }
    		    } 
    		    @Override
    		    public void onSuccess(int statusCode, Header[] headers, String responseString) {
    		    	// The dialog is dismissed before parsing, so every code, including unknown
    		    	// ones, clears it.
    		    	if (loadingDialog != null ) {
                        dismissLoading();
    		        }
    		        Map<String,String> map = JsonUtil.parseMap(responseString);
    		        // These payment replies carry their status in code, not in error as the
    		        // user-info reply does. Codes other than 401, 500, 400 and 0 show nothing.
    		        String returnCode = map.get("code");
    		        if("401".equals(returnCode)){
    		        	 ToastUtils.showToast(QZRechargeActivity.this,"请先登录");
    		        }else if("500".equals(returnCode)){
    		        	 ToastUtils.showToast(QZRechargeActivity.this, "系统异常，请稍候重试。");
    		        }else if("400".equals(returnCode)){
    		        	 ToastUtils.showToast(QZRechargeActivity.this, "请求错误，请稍候重试。");
    		        }else if("0".equals(returnCode)){
    		        	// data holds a nested JSON string that is parsed into its own map; seven
    		        	// of its keys are copied into payReq.
    		        	Map<String,String> dataMap = JsonUtil.parseMap(map.get("data"));
    		        	payReq.c = dataMap.get("appid");
    					payReq.d	= dataMap.get("partnerid");
    					payReq.e	= dataMap.get("prepayid");
    					payReq.h  = dataMap.get("package");
    					payReq.f	= dataMap.get("noncestr");
    					payReq.g	= dataMap.get("timestamp");
    					payReq.i	= dataMap.get("sign");
    					//pay
    		        	Message msg = new Message();
    					// Message 3 makes the Handler call registerWxApp on the main thread.
    					msg.what = 3;
    					handler.sendMessage(msg);
    		        }
    		     }   
    		});
    	}
    }
    
    private boolean isWxInstalled(){
    	
    	boolean isPaySupported = false;      
    	// Both wxApi checks must return true; otherwise this method shows the not-installed toast
    	// itself.
    	if (wxApi.b() && wxApi.c()) {
    	    isPaySupported = true;  
    	} else {
    	    Toast.makeText(QZRechargeActivity.this, "微信客户端未安装，请先安装微信", Toast.LENGTH_SHORT).show();
    	}  
    	return isPaySupported;
    }
    
    
    /// 向微信客户端发起支付请求
    private void registerWxApp(){
    	
    	 wxApi.a("YOUR_WECHAT_APP_ID");
    				
		 // Sends payReq through wxApi; the returned boolean is only printed.
		 boolean isPaySupported = wxApi.a(payReq);
		 dismissLoading();
		 System.out.println(" *** msgApi.registerApp.sendReq **** ");
		 System.out.println(isPaySupported);
		 
    }
    
    
    /// 支付请求
	public void requestAlipay() {

		showLoading(this, "充值中，请稍候……");
		RequestParams params = new RequestParams();
		params.put("totalFee", amountText);

		HttpHelper.getClient().post(ApiUrls.alipayRechargeUrl, params,

		new TextHttpResponseHandler() {
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				int count = bytesWritten * 100 / totalSize;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				ToastUtils.showToast(QZRechargeActivity.this, "网络异常，请重试");
				if (loadingDialog != null) {
					dismissLoading();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				if (loadingDialog != null) {
					dismissLoading();
				}
				Map<String, String> map = JsonUtil.parseMap(responseString);
				String returnCode = map.get("code");
				
				if ("401".equals(returnCode)) {
					ToastUtils.showToast(QZRechargeActivity.this, "请先登录");
				} else if ("500".equals(returnCode)) {
					ToastUtils.showToast(QZRechargeActivity.this, "系统异常，请稍候重试。");
				} else if ("400".equals(returnCode)) {
					ToastUtils.showToast(QZRechargeActivity.this, "请求错误，请稍候重试。");
				} else if ("0".equals(returnCode)) {
					// The whole data string is handed to payV2 as the order info.
					final String orderInfo = map.get("data");
					Runnable payRunnable = new Runnable() {

						@Override
						public void run() {
							// 构造PayTask 对象
							PayTask alipay = new PayTask(QZRechargeActivity.this);
							// 调用支付接口，获取支付结果
							Map<String, String> result = alipay.payV2(orderInfo, true);

							// payV2 returns only when the payment flow ends. Its result map goes
							// to the Handler as message 1, so the toasts and broadcast run on the
							// main thread.
							Message msg = new Message();
							msg.what = 1;
							msg.obj = result;
							handler.sendMessage(msg);
						}
					};

					// 在子线程中调用支付接口
					Thread payThread = new Thread(payRunnable);
					payThread.start();
					
				}
			}
		});

	}
    
    
    /// 银联支付请求
  	private void requestUnionPay() {

  		showLoading(this, "充值中，请稍候……");
  		RequestParams params = new RequestParams();
  		params.put("totalFee", amountText);

  		// Posts to rechargeYeepayUrl and handles the reply codes the same way as the other two
  		// methods.
  		HttpHelper.getClient().post(ApiUrls.rechargeYeepayUrl, params,
  				new TextHttpResponseHandler() {
  					@Override
  					public void onProgress(int bytesWritten, int totalSize) {
  						int count = bytesWritten * 100 / totalSize;
  					}

  					@Override
  					public void onFailure(int statusCode, Header[] headers,
  							String responseString, Throwable throwable) {
  						ToastUtils.showToast(QZRechargeActivity.this,"网络异常，请重试");
  						if (loadingDialog != null) {
  							dismissLoading();
  						}
  					}

  					@Override
  					public void onSuccess(int statusCode, Header[] headers,
                                    String responseString) {
  						if (loadingDialog != null) {
  							dismissLoading();
  						}
  						Map<String, String> map = JsonUtil.parseMap(responseString);
  						String returnCode = map.get("code");
  						
  						if ("401".equals(returnCode)) {
  							ToastUtils.showToast(QZRechargeActivity.this,"请先登录");
  						} else if ("500".equals(returnCode)) {
  							ToastUtils.showToast(QZRechargeActivity.this,"系统异常，请稍候重试。");
  						} else if ("400".equals(returnCode)) {
  							ToastUtils.showToast(QZRechargeActivity.this,"请求错误，请稍候重试。");
  						} else if ("0".equals(returnCode)) {
  							
  							String payUrl = map.get("data");
  							Intent intent = new Intent(QZRechargeActivity.this,
  									PayOnlineActivity.class);
  							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  							// PayOnlineActivity receives the URL returned in data as its payUrl
  							// extra.
  							intent.putExtra("payUrl", payUrl);
  							startActivity(intent);
  						}
  					}
  				});

  	}
    
    /**
     * Created while the activity is constructed, so its messages are handled on the main thread.
     * Message 1 carries an Alipay result map, and message 3 sends the prepared payReq.
     */
    private Handler handler = new Handler(){
    	public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				@SuppressWarnings("unchecked")
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				String resultInfo = payResult.getResult();

				String resultStatus = payResult.getResultStatus();

				// resultStatus 为“9000”则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(QZRechargeActivity.this, "充值成功",Toast.LENGTH_SHORT).show();
					// A success broadcast with message "1" goes out to any registered receiver of
					// this action.
					Intent intent = new Intent("com.lanvelin.reservecar.Action.PaySueecss");
					intent.putExtra("message", "1");
					sendBroadcast(intent);
				} else if(TextUtils.equals(resultStatus, "8000")) {
					// Status 8000 shows a pending notice and sends no broadcast; any other status
					// reports failure.
					Toast.makeText(QZRechargeActivity.this, "充值结果确认中", Toast.LENGTH_SHORT).show();
					
				} else {
					Toast.makeText(QZRechargeActivity.this, "充值失败", Toast.LENGTH_SHORT).show();
				}
				break;
			}						
			// Case 3 has no break and falls into default, which only breaks.
			case 3:{
				registerWxApp();
			}
			default:
				break;
			}
		}
	};

}
