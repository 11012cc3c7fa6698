/*
 * Screen for setting or changing a password that is sent to ApiUrls.setPaPassUrl. Each onResume
 * asks the server through paPassUrl whether an old password exists, then shows or hides the
 * old-password row and sets hasOldPassword. validateInput reads that flag, so it reflects the
 * server's answer only after that reply has arrived. Each of the three fields has a text watcher
 * that shows its clear icon while the field has text, and a clear icon that empties the field.
 * Submit runs validateInput and, only if it passes, posts the new and old values and finishes when
 * the reply is "1".
 */
package com.lanvelin.reservecar.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanvelin.reservecar.AppContext;
import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.net.ApiUrls;
import com.lanvelin.reservecar.net.HttpHelper;
import com.lanvelin.reservecar.util.ToastUtils;
import com.lanvelin.reservecar.widget.HeaderView;

import org.apache.http.Header;

/**
 * 修改密码界面
 *
 */
public class UpdPasswordActivity extends BaseActivity {

	private HeaderView header;

	private TextView submitButton;
    /**
     * Row containers; only the old-password row is shown or hidden, based on the server reply.
     */
    private LinearLayout oldPwdLayout,newPwdLayout, confirmPwdLayout;
    private TextView oldPwdText,  newPwdText, confirmPwdText;
    /**
     * Clear icons, one per field, each shown only while its field has text.
     */
    private ImageView oldPwdClear, newPwdClear, confirmPwdClear;

	private AppContext appContext;
    /**
     * Stays false until the status reply is "1", and goes back to false on "2"; while false the
     * new-equals-old check in validateInput is skipped.
     */
    private boolean hasOldPassword = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upd_password);
        appContext = (AppContext) getApplicationContext();
        initViews();
		
		bindListeners();
	}

    @Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the old-password state is fetched again each time the screen
		// comes back to the front.
		loadOldPasswordState();
	}

	private void initViews() {

		header = (HeaderView) findViewById(R.id.upd_pwd_hearder_div);
		header.showTitle("修改密码");
		header.showBackButton(this);

		submitButton = (TextView) findViewById(R.id.upd_pwd_btn);

        oldPwdLayout = (LinearLayout) findViewById(R.id.upd_pwd_old_ll);
        oldPwdText = (TextView) findViewById(R.id.upd_pwd_old_tx);
        oldPwdClear = (ImageView) findViewById(R.id.upd_pwd_old_del);

        newPwdLayout = (LinearLayout) findViewById(R.id.upd_pwd_new_ll);
        newPwdText = (TextView) findViewById(R.id.upd_pwd_new_tx);
        newPwdClear = (ImageView) findViewById(R.id.upd_pwd_new_del);

        confirmPwdLayout = (LinearLayout) findViewById(R.id.upd_pwd_confirm_ll);
        confirmPwdText = (TextView) findViewById(R.id.upd_pwd_confirm_tx);
        confirmPwdClear = (ImageView) findViewById(R.id.upd_pwd_confirm_del);
	}

	private void loadOldPasswordState() {
        RequestParams params;
        params = new RequestParams();

        // The status request is posted with an empty parameter set.
        HttpHelper.getClient().post(ApiUrls.paPassUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onProgress(int bytesWritten, int totalSize) {//下载进度
                int count = bytesWritten * 100 / totalSize;

            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {//下载失败
                System.out.println("onFailure");
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {//下载成功
                // The reply body is matched as a plain string: "1" shows the old-password row and
                // sets the flag, "2" hides it and clears the flag, "0" and "500" only show a toast
                // and leave row and flag as they were, and any other body changes nothing.
                switch (responseString) {
                    case "1": //存在
                        oldPwdLayout.setVisibility(View.VISIBLE);
                        hasOldPassword = true;
                        break;
                    case "2":
                        oldPwdLayout.setVisibility(View.GONE);
                        hasOldPassword = false;
                        break;
                    case "0":
                        ToastUtils.showToast(UpdPasswordActivity.this, "登录失效，请登录");
                        break;
                    case "500": //异常
                        ToastUtils.showToast(UpdPasswordActivity.this, "获取信息异常");
                        break;
                    default:
                        break;
                }
            }
        });
    }

	private void bindListeners() {



        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent unless every check in validateInput passes; each failed check
                // shows its own toast.
                if (validateInput()) {
                    submitPassword();
                }
            }
        });

        oldPwdText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The icon shows while the field has text and hides when it is emptied, including
                // by the clear icon, since setText("") also fires afterTextChanged.
                if (oldPwdText.getText().length() > 0) {
                    oldPwdClear.setVisibility(View.VISIBLE);
                } else {
                    oldPwdClear.setVisibility(View.GONE);
                }
            }
        });
        oldPwdClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the field fires the watcher above, which then hides this icon.
                oldPwdText.setText("");
            }
        });

        newPwdText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same toggle as the old-password field, applied to the new-password field and its
                // icon.
                if (newPwdText.getText().length() > 0) {
                    newPwdClear.setVisibility(View.VISIBLE);
                } else {
                    newPwdClear.setVisibility(View.GONE);
                }
            }
        });
        newPwdClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing this way also hides the icon through the watcher.
                newPwdText.setText("");
            }
        });

        confirmPwdText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same toggle again, for the confirmation field and its icon.
                if (confirmPwdText.getText().length() > 0) {
                    confirmPwdClear.setVisibility(View.VISIBLE);
                } else {
                    confirmPwdClear.setVisibility(View.GONE);
                }
            }
        });
        confirmPwdClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The watcher above hides the icon once this clears the field.
                confirmPwdText.setText("");
            }
        });
	}

    /**
     * 验证输入
     */
    private boolean validateInput() {
        //判断密码是否为6位
        if (TextUtils.isEmpty(newPwdText.getText().toString())
                || newPwdText.getText().toString().length() != 6) {
            // The length must be exactly 6, so both "12345" and "1234567" are rejected here.
            ToastUtils.showToast(UpdPasswordActivity.this, "请输入6位密码");
            return false;
        }

        // Runs only after the length check, so a confirmation that differs from a valid new
        // password is caught here.
        if (!confirmPwdText.getText().toString().equals(newPwdText.getText().toString())) {
            ToastUtils.showToast(UpdPasswordActivity.this, "密码输入不一致");
            return false;
        }

        // Example: old "123456", new "123456", confirm "123456" is rejected when hasOldPassword is
        // true but passes when it is false, because the old field is then not compared.
        if (hasOldPassword && oldPwdText.getText().toString().equals(newPwdText.getText().toString())) {
            ToastUtils.showToast(UpdPasswordActivity.this, "新密码不可与原密码相同");
            return false;
        }

        return true;
    }

    /**
     * 提交密码
     */
    private void submitPassword() {
        RequestParams params = new RequestParams();
        // Both values are always sent; oldPAPassword is whatever the old field holds, even while
        // its row is hidden.
        params.put("newPAPassword", newPwdText.getText().toString());
        params.put("oldPAPassword", oldPwdText.getText().toString());
        HttpHelper.getClient().post(ApiUrls.setPaPassUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onProgress(int bytesWritten, int totalSize) {//下载进度
                int count = bytesWritten * 100 / totalSize;

            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {//下载失败
                System.out.println("onFailure");
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {//下载成功
                // Only the body "1" counts as success and finishes the screen; any other body
                // shows a failure toast and keeps the user here to retry.
                switch (responseString) {
                    case "1": //成功
                        ToastUtils.showToast(UpdPasswordActivity.this, "修改密码成功");
                        UpdPasswordActivity.this.finish();
                        break;
                    default: //失败
                        ToastUtils.showToast(UpdPasswordActivity.this, "修改密码失败");
                        break;
                }
            }
        });
    }

}
