/*
 * Shows the rating screen for one order and posts its star rating and text to the server. The
 * intent extras supply the order id, a Base64 avatar, and any existing judgment and commentary. A
 * positive judgment makes the screen read-only by hiding submit and locking the rating bar and
 * text box. A text watcher undoes inserts of two or more characters that hasInvalidChar flags,
 * using previousText and the suppressWatcher flag so that its own reset is not checked again.
 * Submitting needs a rating above zero and non-empty text, and the screen closes when the server
 * answers "1".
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

/**
 * 点评界面
 */
public class PostEvaluateActivity extends BaseActivity {
	private AppContext appContext;

	private HeaderView headerView;
	private MyRatingBar ratingBar;
	private ImageView headerImage;
	private EditText contentInput;
	private TextView submitButton;

	private String orderId;
	/**
	 * Existing score passed in through the intent; any value above zero means the order was
	 * already rated.
	 */
	private float judgment;
	private String commentary;

	/**
	 * Written only by the rating bar's change listener; submitEvaluation requires it to be above
	 * zero.
	 */
	private float rating;
	/**
	 * Text captured before each user edit, and restored when an insert is rejected.
	 */
	private String previousText;
	/**
	 * Set just before the watcher's own setText, so the callbacks that reset fires skip capturing
	 * and checking; the next onTextChanged clears it again.
	 */
	private boolean suppressWatcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_evaluate);
		appContext = (AppContext) getApplicationContext();
		initViews();
		bindListeners();
		loadExtras();
	}

	private void initViews() {
		headerView = (HeaderView) findViewById(R.id.post_evaluate_hearder_div);
		headerView.showTitle("配送结束");
		headerView.showBackButton(this);

		ratingBar = (MyRatingBar) findViewById(R.id.evaluate_star);
		headerImage = (ImageView) findViewById(R.id.evaluate_header_pic);
		contentInput = (EditText) findViewById(R.id.evaluate_content);
		submitButton = (TextView) findViewById(R.id.evaluate_submit);
	}

	private void loadExtras() {
		Bundle bundle = getIntent().getExtras();
		String image = bundle.getString("headerPic");
		orderId = bundle.getString("orderId");
		judgment = bundle.getFloat("judgment");
		// A positive judgment hides submit and locks both inputs, so an order that was already
		// rated can only be viewed.
		if (judgment > 0) {
			submitButton.setVisibility(View.GONE);
			ratingBar.setStar(judgment);
			ratingBar.setClickable(false);
			contentInput.setFocusable(false);
			contentInput.setFocusableInTouchMode(false);
		}
		commentary = bundle.getString("commentary");
		if (!TextUtils.isEmpty(commentary)) {
			contentInput.setText(commentary);
		}

		// Any decoding failure is caught and printed, and the avatar view is left unchanged.
		try {
			byte[] bytes = Base64.decode(image.getBytes(), Base64.DEFAULT);
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			headerImage.setImageBitmap(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void bindListeners() {
		ratingBar.setOnRatingChangeListener(new MyRatingBar.OnRatingChangeListener() {
			@Override
			public void onRatingChange(float ratingValue, int dataFrom) {
				rating = ratingValue;
			}
		});

		contentInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if (!suppressWatcher) {
					previousText = s.toString();
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!suppressWatcher) {
					// Only edits that grow the text by two or more characters are checked. For
					// example, inserting two characters at index 5 with nothing replaced gives
					// start 5, before 0 and count 2, so the slice from 5 to 7 is checked.
					if ((count - before) >= 2) {
						try {
							String input = s.subSequence(start + before, start + count).toString();
							if (hasInvalidChar(input)) {
								suppressWatcher = true;
								ToastUtils.showToast(PostEvaluateActivity.this, "不支持输入表情符号");
								// Puts back the text from before the edit and moves the cursor to
								// the end; the exception catch silently ignores any slicing
								// errors.
								contentInput.setText(previousText);
								CharSequence text = contentInput.getText();
								if (text instanceof Spannable) {
									Spannable spanText = (Spannable) text;
									Selection.setSelection(spanText, text.length());
								}
							}
						} catch (Exception e) {
						}
					}
				} else {
					suppressWatcher = false;
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitEvaluation();
			}
		});
	}

	public void submitEvaluation() {
		if (rating <= 0) {
			ToastUtils.showToast(PostEvaluateActivity.this, "请您为我们的服务评分");
		} else if (TextUtils.isEmpty(contentInput.getText().toString())) {
			ToastUtils.showToast(PostEvaluateActivity.this, "请您为我们的服务评价");
		} else {
			RequestParams params = new RequestParams();
			params.put("orderId", orderId);
			// The rating is cut to an int before it is sent, so 3.5 becomes 3.
			params.put("judgment", (int) rating);
			params.put("commentary", contentInput.getText().toString());
			HttpHelper.getClient().post(ApiUrls.postJudgmentUrl, params, new TextHttpResponseHandler() {
				@Override
				public void onProgress(int progress, int total) {
					int percent = progress * 100 / total;
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseBody,
							  Throwable error) {
					System.out.println("onFailure");
					ToastUtils.showToast(PostEvaluateActivity.this, responseBody);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseBody) {
					// Only the exact body "1" counts as success; any other body is shown to the
					// user as a toast.
					if ("1".equals(responseBody)) {
						ToastUtils.showToast(PostEvaluateActivity.this, "评价成功");
						submitButton.setVisibility(View.GONE);
						finish();
					} else {
						ToastUtils.showToast(PostEvaluateActivity.this, responseBody);
					}
				}
			});
		}
	}
}
