/*
 * Provides a form for requesting an invoice: title type (personal or company), title, a tax number
 * required only for companies, content, amount, and a mailing recipient's name, phone and address.
 * On creation it binds the views, fetches an explanation text in the background and attaches
 * listeners. Tapping the description shows that text. On submit, the required fields are checked
 * in order, the first missing one is reported in a dialog, and a confirm dialog then calls
 * submitInvoice. The server's plain-text reply decides which result dialog appears, and only "1"
 * leads to closing the screen.
 */
package com.lanvelin.reservecar.ui;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanvelin.reservecar.AppContext;
import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.net.ApiUrls;
import com.lanvelin.reservecar.net.HttpHelper;
import com.lanvelin.reservecar.net.JsonUtil;
import com.lanvelin.reservecar.util.DecimalInputFilter;
import com.lanvelin.reservecar.widget.ConfirmDialog;
import com.lanvelin.reservecar.widget.HeaderView;

import java.util.Map;

import org.apache.http.Header;

/**
 * 开具发票界面
 */
public class InvoiceActivity extends BaseActivity {
	private AppContext appContext;
	
	private HeaderView header;
	/**
	 * 发票抬头类型  个人/单位
	 */
	private RadioGroup titleTypeGroup;
	/**
	 * 发票抬头
	 */
	private EditText titleInput;
	/**
	 * 单位的纳税识别号  容器
	 */
	private LinearLayout numberLayout;
	/**
	 * titleType为单位 的纳税识别号
	 */
	private EditText numberInput;
	/**
	 * 发票内容
	 */
	private EditText contentInput;
	/**
	 * 发票金额
	 */
	private EditText priceInput;
	/**
	 * 邮寄收件人姓名input
	 */
	private EditText nameInput;
	/**
	 * 邮寄收件人手机号码input
	 */
	private EditText phoneInput;
	/**
	 * 邮寄寄件地址input
	 */
	private EditText addressInput;
	/**
	 * 开票说明，点击后弹窗显示
	 */
	private TextView descriptionView;
	
	/**
	 * 提交申请
	 */
	private Button submitButton;
	
	/**
	 * Filled in by loadInvoiceExplain. It stays null until that request succeeds, or if the reply
	 * is "0", and the description dialog shows whatever value it holds when tapped.
	 */
	private String explain;
	
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invoice);
		appContext = (AppContext) getApplicationContext();
		// initViews binds the views that bindListeners needs, so it must come first. The
		// explanation text loads in the background meanwhile.
		initViews();
		loadInvoiceData();
		bindListeners();
	}

	private void initViews() {
		
		header = (HeaderView) findViewById(R.id.invoice_hearder_div);
		header.showTitle("开具发票");
		header.showBackButton(this);
		
		titleTypeGroup =  (RadioGroup) findViewById(R.id.invoice_title_type);
		titleInput = (EditText) findViewById(R.id.invoice_title);
		numberLayout = (LinearLayout) findViewById(R.id.invoice_number_ll);
		numberInput =  (EditText) findViewById(R.id.invoice_number);
		contentInput =  (EditText) findViewById(R.id.invoice_content);
		priceInput = (EditText) findViewById(R.id.invoice_price);
		nameInput =  (EditText) findViewById(R.id.invoice_name);
		phoneInput =  (EditText) findViewById(R.id.invoice_phone);
		addressInput =  (EditText) findViewById(R.id.invoice_address);
		descriptionView =  (TextView) findViewById(R.id.invoice_discription);
		submitButton =  (Button) findViewById(R.id.invoice_submit);
	}
	
	/**
	 * 加载发票提示信息
	 */
	private void loadInvoiceData(){
		loadInvoiceExplain();
	}
	
	public void loadInvoiceExplain() {
		// Any loading dialog still showing from an earlier request is dismissed before a new one
		// is shown.
		if(loadingDialog != null){
			dismissLoading();
		}
		showLoading(this, "加载中，请稍候……");
		RequestParams param = new RequestParams();
		param.put("account", "");
		HttpHelper.getClient().post(ApiUrls.invoiceParamsUrl,param, new TextHttpResponseHandler(){

			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				int progress = (bytesWritten * 100 / totalSize);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				System.out.println("onFailure");
				dismissLoading();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				dismissLoading();
				System.out.println("onSuccess:"+responseString);
				// A reply of "0" leaves explain unchanged. Any other reply is parsed as a JSON
				// object, and its "explain" entry is kept.
				if("0".equals(responseString)){
					dismissLoading();
					return;
				}
				Map<String, String> map = JsonUtil.parseMap(responseString);
				explain = map.get("explain");
			}
		});
	}

	
	/**
	 * 绑定事件、组件内容初始化
	 */
	private void bindListeners() {
		InputFilter[] filters = {new DecimalInputFilter(Integer.MAX_VALUE)}; 
		priceInput.setFilters(filters);
		titleTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Choosing personal clears the tax number before hiding its container, so a number
				// typed under company is not sent later. The number field is always sent, and it
				// will be empty here.
				switch(checkedId){
				case R.id.invoice_title_type_person:
					numberInput.setText("");
					numberLayout.setVisibility(View.GONE);
					break;
				case R.id.invoice_title_type_company:
					numberLayout.setVisibility(View.VISIBLE);
					break;
				}
				
			}
		});
		((RadioButton)titleTypeGroup.getChildAt(0)).setChecked(true);
		descriptionView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This dialog cannot be cancelled and has only an OK button that does nothing
				// beyond closing.
				final ConfirmDialog dialog = new ConfirmDialog(InvoiceActivity.this, "示例出行", explain);
				dialog.setCancelable(false);
				dialog.setPositiveButton("确定", new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});
				dialog.show();	
			}
		});
		
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty message means every check passed. The order is title, recipient, phone,
				// address, amount, then the tax number only when company is checked. The phone
				// only has to be non-blank here.
				String message = "";
				if(titleInput.getText() == null
						|| titleInput.getText().toString().trim().length() == 0){
					message = "请填写发票抬头";
				}else if(nameInput.getText() == null
						|| nameInput.getText().toString().trim().length() == 0){
					message = "请填写收件人";
				}else if(phoneInput.getText() == null
						|| phoneInput.getText().toString().trim().length() == 0){
					message = "请填写手机号";
				}else if(addressInput.getText() == null
						|| addressInput.getText().toString().trim().length() == 0){
					message = "请填写邮寄地址";
				}else if(priceInput.getText() == null
						|| priceInput.getText().toString().trim().length() == 0){
					message = "请填写金额";
				}else{
					if(titleTypeGroup.getCheckedRadioButtonId() == R.id.invoice_title_type_company
							&&(numberInput.getText() == null
								|| numberInput.getText().toString().trim().length() == 0)){
						message = "请填写纳税识别号";
					}
				}
				if(!"".equals(message)){
					ConfirmDialog dialog = new ConfirmDialog(InvoiceActivity.this, "提示", message);
					dialog.setCancelable(false);
					dialog.setPositiveButton("确定", null);
					dialog.show();
				}else{
					ConfirmDialog	dialog = new ConfirmDialog(InvoiceActivity.this, "示例出行", "您确定要开具发票吗");
					dialog.setPositiveButton("确定", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							RequestParams param = new RequestParams();
							// The title type sent is the tag of the checked radio button as set in
							// the layout, not its id.
							param.put("invoiceTitleType", findViewById(titleTypeGroup.getCheckedRadioButtonId()).getTag());
							// Unlike the validation, these values are sent untrimmed.
							param.put("invoiceNumber", numberInput.getText().toString());
							param.put("invoiceType", contentInput.getText().toString());
							param.put("invoiceTitle", titleInput.getText().toString());
							param.put("invoiceReceiver", nameInput.getText().toString());
							param.put("invoiceRecerverPhone", phoneInput.getText().toString());
							param.put("invoiceAddress", addressInput.getText().toString());
							param.put("invoicePrice", priceInput.getText().toString());
							submitInvoice(param);
						}
					});
					dialog.setNegativeButton("取消", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
					dialog.show();
				}
			}
		});
	}
	
	public void submitInvoice(RequestParams param) {
		// As in loadInvoiceExplain, a leftover loading dialog is dismissed before the new one is
		// shown.
		if(loadingDialog != null){
			dismissLoading();
		}
		showLoading(this, "提交中，请稍候……");
		HttpHelper.getClient().post(ApiUrls.invoiceUrl, param,new TextHttpResponseHandler(){

			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				int progress = (bytesWritten * 100 / totalSize);
			}

			// The overload taking a Throwable hides the loading dialog and shows a failure message.
			@Override
			public void onFailure( int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				System.out.println("onFailure");
				dismissLoading();
				ConfirmDialog dialog = new ConfirmDialog(InvoiceActivity.this, "提示", "提交失败，请重新操作。");
				dialog.setCancelable(false);
				dialog.setPositiveButton("确定", null);
				dialog.show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				dismissLoading();
				// Reply codes are handled in order. "0" means the user is not logged in, "500"
				// means failure, and "1" means success, with OK closing the screen. Any other text
				// is shown as the message, and the form stays open in every case except "1".
				if("0".equals(responseString)){
					ConfirmDialog	dialog = new ConfirmDialog(InvoiceActivity.this, "提示", "您尚未登录，请先登录");
					dialog.setCancelable(false);
					dialog.setPositiveButton("确定", null);
					dialog.show();
					return;
				}
				if("500".equals(responseString)){
					ConfirmDialog dialog = new ConfirmDialog(InvoiceActivity.this, "提示", "提交失败，请重新操作。");
					dialog.setCancelable(false);
					dialog.setPositiveButton("确定", null);
					dialog.show();
					return;
				}
				if("1".equals(responseString)){
					ConfirmDialog	dialog = new ConfirmDialog(InvoiceActivity.this, "示例出行", "提交成功，请在开票记录中查看详细。");
					dialog.setPositiveButton("确定", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});
					dialog.setCancelable(false);
					dialog.show();
				}else{
					ConfirmDialog	dialog = new ConfirmDialog(InvoiceActivity.this, "提示", responseString);
					dialog.setCancelable(false);
					dialog.setPositiveButton("确定", null);
					dialog.show();
				}
			
			}});
	}

}
