/*
 * Collects the sender's and receiver's names and phone numbers for an express order whose route,
 * price and item details arrive as intent extras, then posts the whole order to the server.
 * onCreate copies the extras into fields, and initViews shows the summary and wires the submit
 * button. The submit handler checks the inputs in a fixed order and toasts the first problem it
 * finds. Only a fully valid form reaches the confirm dialog, whose positive button calls
 * submitOrder. A plain-text reply of "1" ends the activity; any other reply leaves the form open.
 */
package com.lanvelin.reservecar.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanvelin.reservecar.AppContext;
import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.net.ApiUrls;
import com.lanvelin.reservecar.net.HttpHelper;
import com.lanvelin.reservecar.util.ToastUtils;
import com.lanvelin.reservecar.widget.ConfirmDialog;
import com.lanvelin.reservecar.widget.HeaderView;

import org.apache.http.Header;

/**
 * 快递输入页
 */
public class ExpressInfoActivity extends BaseActivity {
	private HeaderView header;

	private AppContext appContext;

	private TextView timeView, priceView, fromView, toView;
	private EditText fromNameInput, fromNumberInput, toNameInput, toNumberInput,
			explainInput;
	private RadioGroup payTypeGroup;

	private Button submitButton;

	/**
	 * These hold the intent extras, copied once in readIntentExtras and sent unchanged by
	 * submitOrder; each is null if its extra was not supplied.
	 */
	private String time, price, from, fromPoint, to, toPoint, pickTime,
			itemsType, itemsName, away, weight, value, postMode, adCode;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_express_info);
		appContext = (AppContext) getApplicationContext();

		// readIntentExtras must run first: initViews writes time, price, from and to into the
		// views.
		readIntentExtras();
		initViews();
	}

	public void initViews() {
		header = (HeaderView) findViewById(R.id.express_info_hearder_div);
		header.showBackButton(this);
		header.showTitle("详细信息");

		timeView = (TextView) findViewById(R.id.express_info_time);
		timeView.setText(time);
		priceView = (TextView) findViewById(R.id.express_info_price);
		// The price extra is shown with a currency-unit suffix appended.
		priceView.setText(price + "元");
		fromView = (TextView) findViewById(R.id.express_info_from);
		fromView.setText(from);
		toView = (TextView) findViewById(R.id.express_info_to);
		toView.setText(to);

		fromNameInput = (EditText) findViewById(R.id.express_info_from_name);
		fromNumberInput = (EditText) findViewById(R.id.express_info_from_number);
		toNameInput = (EditText) findViewById(R.id.express_info_to_name);
		toNumberInput = (EditText) findViewById(R.id.express_info_to_number);
		explainInput = (EditText) findViewById(R.id.express_info_explain);

		payTypeGroup = (RadioGroup) findViewById(R.id.express_info_group);

		submitButton = (Button) findViewById(R.id.express_send_but);

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks run in the order sender name, sender phone, receiver name, receiver
				// phone. The first failure shows a toast and no dialog opens.
				if (fromNameInput.getText() != null
						&& !"".equals(fromNameInput.getText().toString().trim())) {
					// A phone is accepted when its trimmed text is non-empty, starts with "1" and
					// is exactly 11 characters long; for example " 13800000000 " passes after
					// trimming, while "23800000000" fails. The empty check comes before
					// substring(0, 1), and because && short-circuits, an empty field never reaches
					// substring and cannot throw.
					if (fromNumberInput.getText() != null
							&& !"".equals(fromNumberInput.getText().toString()
									.trim())
							&& "1".equals(fromNumberInput.getText().toString()
									.trim().substring(0, 1))
							&& fromNumberInput.getText().toString().trim()
									.length() == 11) {
						// The receiver name, like the sender name, only has to be non-blank after
						// trimming.
						if (toNameInput.getText() != null
								&& !"".equals(toNameInput.getText().toString()
										.trim())) {
							// The receiver phone uses the same rule and the same short-circuit
							// order as the sender phone.
							if (toNumberInput.getText() != null
									&& !"".equals(toNumberInput.getText()
											.toString().trim())
									&& "1".equals(toNumberInput.getText()
											.toString().trim().substring(0, 1))
									&& toNumberInput.getText().toString()
											.trim().length() == 11) {
								// Nothing is sent until the user confirms in this dialog.
								final ConfirmDialog dialog = new ConfirmDialog(
										ExpressInfoActivity.this, "示例出行",
										"您确定要提交快递订单吗");
								dialog.setPositiveButton("确定",
										new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												// The texts are trimmed again here, so the server
												// receives the same trimmed strings that passed
												// validation rather than the raw field contents.
												String fromName = fromNameInput.getText().toString().trim(), fromNumber = fromNumberInput.getText().toString().trim(), toName = toNameInput.getText().toString().trim(), toNumber = toNumberInput.getText().toString().trim();
												submitOrder(fromName,
														fromNumber, toName,
														toNumber);
											}
										});
								// Cancel does nothing, so the form stays filled in for editing.
								dialog.setNegativeButton("取消",
										new View.OnClickListener() {

											@Override
											public void onClick(View v) {

											}
										});
								dialog.show();
							} else
								ToastUtils.showToast(ExpressInfoActivity.this,
										"请输入正确的收货人手机号码");
						} else {
							ToastUtils.showToast(ExpressInfoActivity.this,
									"请输入收货人姓名");
						}
					} else {
						ToastUtils.showToast(ExpressInfoActivity.this,
								"请输入正确的发货人手机号码");
					}
				} else {
					ToastUtils.showToast(ExpressInfoActivity.this, "请输入发货人姓名");
				}

			}
		});
	}

	/**
	 * Every key is read with getStringExtra, which returns null for a missing key; the summary
	 * views and request parameters then carry that null.
	 */
	private void readIntentExtras() {
		Intent intent = getIntent();
		time = intent.getStringExtra("time");
		price = intent.getStringExtra("price");
		from = intent.getStringExtra("from");
		fromPoint = intent.getStringExtra("fromPoint");
		to = intent.getStringExtra("to");
		toPoint = intent.getStringExtra("toPoint");
		pickTime = intent.getStringExtra("pickTime");
		itemsType = intent.getStringExtra("itemsType");
		itemsName = intent.getStringExtra("itemsName");
		away = intent.getStringExtra("away");
		weight = intent.getStringExtra("weight");
		value = intent.getStringExtra("value");
		postMode = intent.getStringExtra("postMode");
		adCode = intent.getStringExtra("adCode");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void submitOrder(String fromName, String fromNumber, String toName,
			String toNumber) {
		// The loading dialog shown here is dismissed in both onFailure and onSuccess.
		showLoading(this, "提交中，请稍候……");
		RequestParams params = new RequestParams();
		params.put("from", from);
		params.put("fromPoint", fromPoint);
		params.put("to", to);
		params.put("toPoint", toPoint);
		params.put("pickTime", pickTime);
		params.put("itemsType", itemsType);
		params.put("itemsName", itemsName);
		params.put("away", away);
		params.put("weight", weight);
		params.put("value", value);
		params.put("postMode", postMode);
		params.put("fromName", fromName);
		params.put("fromNumber", fromNumber);
		params.put("toName", toName);
		params.put("toNumber", toNumber);
		// The optional note is added only when it is non-blank after trimming; otherwise the
		// request has no "explain" key at all.
		if (explainInput.getText() != null
				&& explainInput.getText().toString().trim().length() > 0) {
			params.put("explain", explainInput.getText().toString().trim());
		}

		// The checked radio button maps to payType as follows: member gives "1", cash at start
		// gives "3", cash at end gives "4". When no button is checked, no payType parameter is
		// sent.
		switch (payTypeGroup.getCheckedRadioButtonId()) {
		case R.id.express_info_group_member:
			params.put("payType", "1");
			break;
		case R.id.express_info_group_cash_start:
			params.put("payType", "3");
			break;
		case R.id.express_info_group_cash_end:
			params.put("payType", "4");
			break;
		}

		// The city code comes from the application-wide AppContext, while adCode comes from this
		// screen's intent.
		params.put("cityCode", appContext.getCityCode());
		params.put("adCode", adCode);

		HttpHelper.getClient().post(ApiUrls.postMakeOrderUrl, params,
				new TextHttpResponseHandler() {

					@Override
					public void onProgress(int bytesWritten, int totalSize) {
						int progress = (bytesWritten * 100 / totalSize);
					}

					@Override
					public void onFailure(int statusCode,
							org.apache.http.Header[] headers,
							String responseString, Throwable throwable) {
						System.out.println("onFailure");
						// On a failed request, the response body is shown to the user as it is.
						ToastUtils.showToast(ExpressInfoActivity.this,
								responseString);
						dismissLoading();
					}

					@Override
					public void onSuccess(int statusCode,
							org.apache.http.Header[] headers,
							String responseString) {
						dismissLoading();
						// The reply is a bare status string. "0" or "500" triggers a re-login
						// prompt. "1" means success, shows a toast and closes the screen. Every
						// reply other than "1", including "0" and "500", also reaches the else
						// branch and is toasted verbatim.
						if ("0".equals(responseString)||"500".equals(responseString)) {
							ToastUtils.showToast(ExpressInfoActivity.this, "状态丢失，请重新登录");
						}
						if ("1".equals(responseString)) {
							ToastUtils.showToast(ExpressInfoActivity.this,
									"下单成功");
							finish();
						} else {
							ToastUtils.showToast(ExpressInfoActivity.this,
									responseString);
						}

					}
				});
	}
}
