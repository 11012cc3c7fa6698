/*
 * Shows a post-trip rating screen for one order, filled from intent extras: the order id and type,
 * a Base64 avatar, and any earlier rating and commentary. When an earlier rating is present, the
 * screen turns read-only and hides the submit button. Otherwise the rating bar's listener stores
 * the chosen score and shows a matching caption. A text watcher snapshots the text before each
 * edit and rolls back insertions of two or more characters that hasInvalidChar rejects. submit
 * checks the score and text, posts them, and closes the screen when the server replies "1".
 */
package com.lanvelin.reservecar.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanvelin.reservecar.AppContext;
import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.net.ApiUrls;
import com.lanvelin.reservecar.net.HttpHelper;
import com.lanvelin.reservecar.util.ToastUtils;
import com.lanvelin.reservecar.widget.HeaderView;
import com.lanvelin.reservecar.widget.MyRatingBar;

import org.apache.http.Header;

public class EvaluateActivity extends BaseActivity {
	
	private AppContext appContext;
	private HeaderView headerView;
	private ImageView headerPic;
	private MyRatingBar ratingBar;
	private TextView starContent;
	private EditText contentEdit;
	private TextView submitButton;
	private String orderId;
	private String userOrderType;
	
	/**
	 * lastText holds the text as it was before the latest user edit, and skipNextChange tells the
	 * watcher that the next change is its own rollback, not user input.
	 */
	private String lastText;
	private boolean skipNextChange;
	
	/**
	 * Earlier rating and commentary read from the extras; a rating above zero puts the screen in
	 * read-only mode.
	 */
	private float judgment;
	private String commentary;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_evaluate);
		
		appContext = (AppContext) getApplicationContext();
		
		// Views must be bound first, since the listeners and the extras both work on the fields
		// set in initViews.
		initViews();
		initListeners();
		initData();
	}
	
	/**
	 * score is set only by the rating listener, so it stays 0 until the user picks a star, and
	 * submit refuses to post until then.
	 */
	private float score;
	private int starPosition;
	
	private void initViews(){
		headerView = (HeaderView) findViewById(R.id.evaluate_hearder_div);
		headerView.showTitle("行程结束");
		headerView.showBackButton(this);
		
		ratingBar = (MyRatingBar) findViewById(R.id.evaluate_star);
		headerPic = (ImageView) findViewById(R.id.evaluate_header_pic);
		starContent = (TextView) findViewById(R.id.evaluate_star_content);
		contentEdit = (EditText) findViewById(R.id.evaluate_content);
		submitButton = (TextView) findViewById(R.id.evaluate_submit);
	}
	
	private void initData(){
		Bundle bundle = getIntent().getExtras();
		String headerPicStr = bundle.getString("headerPic");
		userOrderType = bundle.getString("userOrderType");
		orderId = bundle.getString("orderId");
		// Bundle.getFloat gives 0 when the extra is absent, which leaves the screen editable.
		judgment = bundle.getFloat("judgment");
		if(judgment > 0f){
			submitButton.setVisibility(View.GONE);
			ratingBar.setStar(judgment);
			ratingBar.setClickable(false);
			
			//禁止输入
			contentEdit.setFocusable(false);
			contentEdit.setFocusableInTouchMode(false);
		}
		commentary = bundle.getString("commentary");
		if(!TextUtils.isEmpty(commentary)){
			contentEdit.setText(commentary);
		}
		// A missing avatar string throws here and undecodable data gives a null bitmap; the catch
		// keeps the screen usable without the picture.
		try{
			byte[] buffer = Base64.decode(headerPicStr.getBytes(), Base64.DEFAULT);
			Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
			headerPic.setImageBitmap(bitmap);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void initListeners(){
		//评分
		ratingBar.setOnRatingChangeListener(new MyRatingBar.OnRatingChangeListener(){
			@Override
			public void onRatingChange(float ratingCount, int position) {
				score = ratingCount;
				starPosition = position;
				 // The cast truncates, so 3.5 picks the caption for 3; a value outside 1 to 5
				 // leaves the caption as it was.
				 switch ((int)ratingCount) {
	                case 1:
	                	starContent.setText("非常不好，绝不要再次同行");
	                    break;
	                case 2:
	                	starContent.setText("不太好，不愿再次同行");
	                    break;
	                case 3:
	                	starContent.setText("一般，再同行较勉强");
	                    break;
	                case 4:
	                	starContent.setText("较好，可以再次同行");
	                    break;
	                case 5:
	                	starContent.setText("非常好，期待再次同行");
	                    break;
	            }
			}
		});
		
		//评价内容
		contentEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(!skipNextChange){
					// Net characters added; single-character typing is never checked, while a
					// paste or a character stored as a surrogate pair reaches the check.
					int inputCount = count - before;
					if(inputCount >= 2){
						// Only the characters beyond the replaced length are checked: replacing 1
						// character at start 4 with 3 gives the range 5 to 7, the two new ones.
						// Range errors are swallowed and the edit stays.
						int startPoint = start + before;
						int endPoint = start + count;
						try{
							CharSequence input = s.subSequence(startPoint, endPoint);
							if(hasInvalidChar(input.toString())){
								// The flag is set before setText because setText fires this
								// watcher again; the flag stops beforeTextChanged from overwriting
								// lastText, and the else branch below clears it.
								skipNextChange = true;
								ToastUtils.showToast(EvaluateActivity.this, "不支持输入表情符号");
								contentEdit.setText(lastText);
								CharSequence text = contentEdit.getText();
								// Places the cursor after the restored text.
								if (text instanceof Spannable) {  
							        Selection.setSelection((Spannable) text, text.length());  
							    }
							}
						}catch(Exception e){
						}
					}
				}else{
					skipNextChange = false;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if(!skipNextChange){
					// Snapshot for the rollback above; it is skipped during a rollback so the text
					// holding the rejected insertion never becomes lastText.
					lastText = s.toString();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
	
		//提交
		submitButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}
	
	/**
	 * 提交评价
	 */
	public void submit(){
		if(score <= 0){
			ToastUtils.showToast(this, "请您为司机评分");
			return;
		}
		
		if(TextUtils.isEmpty(contentEdit.getText().toString())){
			ToastUtils.showToast(this, "请您填写评价");
			return;
		}
		
		RequestParams params = new RequestParams();
		params.put("orderId", orderId);
		// The score is sent as a whole number, dropping any fraction.
		params.put("judgment", (int)score);
		params.put("commentary", contentEdit.getText().toString());
		params.put("userOrderType", userOrderType);
		
		HttpHelper.getClient().post(ApiUrls.judgmentUrl, params, new TextHttpResponseHandler(){
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				int progress = bytesWritten * 100 / totalSize;
			}

			@Override
			public void onFailure(int arg0,Header[] headers, String responseString, Throwable e) {
				System.out.println("onFailure");
				ToastUtils.showToast(EvaluateActivity.this, responseString);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				// Only the body "1" counts as success; any other body is shown to the user as the
				// message.
				if("1".equals(response)){
					ToastUtils.showToast(EvaluateActivity.this, "评价成功");
					submitButton.setVisibility(View.GONE);
					EvaluateActivity.this.finish();
				}else{
					ToastUtils.showToast(EvaluateActivity.this, response);
				}
			}
		});
	}
	
}
