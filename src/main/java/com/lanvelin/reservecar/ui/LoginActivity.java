/*
 * Implements phone-number login with a server-issued verification code. The send-code button
 * validates the number, requests a code and starts a countdown, while `codeCountingDown` decides
 * whether typing may recolor that button. The login button posts the number, the typed code, the
 * code reply kept in `verifyCode`, the stored location and device details. On success it fills the
 * shared `AppContext` with the user's profile, saves the credentials through `ImHelper`, starts
 * `DataService` and finishes with `RESULT_OK`. The login button only works while the agreement box
 * is checked.
 */
package com.lanvelin.reservecar.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lanvelin.reservecar.AppContext;
import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.net.ApiUrls;
import com.lanvelin.reservecar.net.HttpHelper;
import com.lanvelin.reservecar.net.JsonUtil;
import com.lanvelin.reservecar.service.DataService;
import com.lanvelin.reservecar.util.DeviceUtils;
import com.lanvelin.reservecar.util.ImHelper;
import com.lanvelin.reservecar.util.SendCodeTimer;
import com.lanvelin.reservecar.util.ToastUtils;
import com.lanvelin.reservecar.widget.ConfirmDialog;
import com.lanvelin.reservecar.widget.HeaderView;

import java.util.Map;

import org.apache.http.Header;

public class LoginActivity extends BaseActivity {

    private EditText usernameInput;
    private EditText passwordInput;
    private TextView sendCodeView;
    private TextView loginButton;
    private CheckBox agreementCheckBox;
    private TextView agreementText;
    private HeaderView headerView;

    /**
     * Raw reply body from the last successful send-code request, echoed back as `verifyRandomCode`
     * on login; it stays null until that request succeeds.
     */
    private String verifyCode;

    private AppContext appContext;

    /**
     * Used from a background thread in `loadFaceImage` to fetch the avatar synchronously.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Set to true by the timer's `onFinish` and back to false by `onReset`; while true, typing
     * leaves the send-code background unchanged.
     */
    private boolean codeCountingDown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The application object is cast to `AppContext` so login results can be written into its
        // shared user state.
        appContext = (AppContext) getApplicationContext();

        // `initViews` must run first, because the listeners are attached to the views it looks up.
        initViews();
        initListeners();
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        headerView = (HeaderView) findViewById(R.id.login_hearder_div);
        headerView.showBackButton(this);
        headerView.showTitle("登录");

        usernameInput = (EditText) findViewById(R.id.login_username);
        passwordInput = (EditText) findViewById(R.id.login_password);
        sendCodeView = (TextView) findViewById(R.id.login_send_code);
        loginButton = (TextView) findViewById(R.id.login_btn);
        agreementCheckBox = (CheckBox) findViewById(R.id.login_agreement);
        agreementText = (TextView) findViewById(R.id.login_agreement_text);
    }

    private void initListeners() {
        usernameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Unless the flag blocks it, the send-code button is recolored on every edit: red
                // once the trimmed input is exactly 11 characters, grey otherwise.
                if (!codeCountingDown) {
                    if (usernameInput.getText().toString().trim().length() == 11) {
                        sendCodeView.setBackgroundColor(getResources().getColor(R.color.main_red));
                    } else {
                        sendCodeView.setBackgroundColor(getResources().getColor(R.color.main_hui2));

                    }
                }
            }
        });

        sendCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty check must come before the prefix check, because `substring(0, 1)` on
                // an empty trimmed string would throw; a number is accepted only if it starts with
                // "1" and has 11 characters, so "13800000000" passes and "23800000000" or
                // "1380000" are rejected.
                if (usernameInput.getText() == null || usernameInput.getText().toString().trim().equals("")) {
                    ToastUtils.showToast(LoginActivity.this, "请输入手机号");
                    return;
                }
                //验证手机号码
                if (!"1".equals(usernameInput.getText().toString().trim().substring(0, 1))
                        || usernameInput.getText().toString().trim().length() != 11) {
                    ToastUtils.showToast(LoginActivity.this, "请输入正确手机号");
                    return;
                }

                //获取验证码
                sendVerifyCode();

                //启动定时器
                new SendCodeTimer(sendCodeView, 60000, 1000, new SendCodeTimer.SendCodeListener() {
                    // Called by `SendCodeTimer`; it greys the button and sets the flag, so later
                    // edits stop recoloring it.
                    @Override
                    public void onFinish() {
                        sendCodeView.setBackgroundColor(getResources().getColor(R.color.main_hui2));
                        codeCountingDown = true;
                    }

                    // Recomputes the color from the current input with the same 11-character rule
                    // as the text watcher, then clears the flag.
                    @Override
                    public void onReset() {
                        if (usernameInput.getText().toString().trim().length() == 11) {
                            sendCodeView.setBackgroundColor(getResources().getColor(R.color.main_red));
                        } else {
                            sendCodeView.setBackgroundColor(getResources().getColor(R.color.main_hui2));

                        }
                        codeCountingDown = false;
                    }
                }).start();
            }
        });

        // Repeats the phone checks from the send-code button, then requires a non-empty code
        // before calling `login`.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (usernameInput.getText() == null || usernameInput.getText().toString().trim().equals("")) {
                    ToastUtils.showToast(LoginActivity.this, "请输入手机号");
                    return;
                }
                if (!"1".equals(usernameInput.getText().toString().trim().substring(0, 1))
                        || usernameInput.getText().toString().trim().length() != 11) {
                    ToastUtils.showToast(LoginActivity.this, "请输入正确手机号");
                    return;
                }

                if (passwordInput.getText() == null || passwordInput.getText().toString().trim().equals("")) {
                    ToastUtils.showToast(LoginActivity.this, "请输入验证码");
                    return;
                }

                // The untrimmed texts are passed, so surrounding spaces reach the server even
                // though only trimmed values were validated.
                login(usernameInput.getText().toString(), passwordInput.getText().toString());
            }
        });

        agreementCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking the agreement greys the login button and makes it unclickable, which
                // blocks login until the box is checked again.
                if (!isChecked) {
                    loginButton.setBackground(getResources().getDrawable(R.drawable.bg_textview_grey));
                    loginButton.setClickable(false);
                } else {
                    loginButton.setBackground(getResources().getDrawable(R.drawable.bg_textview_red));
                    loginButton.setClickable(true);
                }
                // Top and bottom padding of 12dp is reapplied after the swap, because
                // `setBackground` can replace the view's padding with the drawable's own.
                loginButton.setPadding(0, DeviceUtils.dp2px(appContext, 12), 0, DeviceUtils.dp2px(appContext, 12));
            }
        });

        agreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //服务协议界面
                Intent intent = new Intent(LoginActivity.this, ProtocolActivity.class);
                // `ProtocolActivity` reads the page title and address from these extras.
                intent.putExtra("title", "用户注册协议");
                intent.putExtra("url", ApiUrls.protocolNewPageUrl);
                startActivity(intent);
            }
        });
    }

    /**
     * 获取手机验证码
     */
    public void sendVerifyCode() {
        RequestParams params = new RequestParams();
        // The phone number is sent exactly as typed, not trimmed.
        params.put("phoneNumber", usernameInput.getText());

        HttpHelper.getClient().post(ApiUrls.getVerifyUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onProgress(int progress, int size) {
                int i = progress * 100 / size;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String result) {
                // The whole response body is kept as the code token, with no parsing.
                verifyCode = result;

                ImHelper imHelper = new ImHelper(getApplicationContext());
                // The token is also persisted under `VERIFYRANDOMCODE`, but `login` reads only the
                // field.
                imHelper.putString("VERIFYRANDOMCODE", verifyCode);

                // A dialog confirming which number the code was sent to.
                new ConfirmDialog(LoginActivity.this, "示例出行", "验证码已发送到"
                        + usernameInput.getText()).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                System.out.println("onFailure");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When a started activity returns `RESULT_OK` and both `USERID` and `PWD` are stored and
        // non-empty, login is retried with the saved pair.
        if (resultCode == Activity.RESULT_OK) {
            ImHelper imHelper = new ImHelper(getApplicationContext());
            if (!"".equals(imHelper.getString("USERID")) && (imHelper.getString("USERID").length() != 0)
                    && !"".equals(imHelper.getString("PWD")) && imHelper.getString("PWD").length() != 0) {
                login(imHelper.getString("USERID"), imHelper.getString("PWD"));//判断是否保存用户名密码
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the login request, and on a non-"0" reply parses it as a JSON map and copies its
     * fields into `AppContext` before finishing with the result intent.
     */
    public void login(final String username, final String password) {
        RequestParams params = new RequestParams();
        params.put("account", username);
        params.put("password", password);
        // This is null if no send-code request has succeeded yet in this activity instance.
        params.put("verifyRandomCode", verifyCode);

        ImHelper imHelper = new ImHelper(getApplicationContext());
        // Location fields fall back to "0" when the stored value is empty, so the server always
        // receives all four keys.
        params.put("cityCode", TextUtils.isEmpty(imHelper.getString("CITYCODE")) ? "0" : imHelper.getString("CITYCODE"));
        params.put("adCode", TextUtils.isEmpty(imHelper.getString("ADCODE")) ? "0" : imHelper.getString("ADCODE"));
        params.put("latitude", TextUtils.isEmpty(imHelper.getString("LOGIN_LAT")) ? "0" : imHelper.getString("LOGIN_LAT"));
        params.put("longitude", TextUtils.isEmpty(imHelper.getString("LOGIN_LNG")) ? "0" : imHelper.getString("LOGIN_LNG"));

        //添加设备信息
        params.put("versionCode", DeviceUtils.getAppVersionCode(appContext));
        // Version, brand, model, OS release and device id are sent with every login.
        params.put("versionName", DeviceUtils.getAppVersionName(appContext));
        params.put("phoneBrand", DeviceUtils.getDeviceBrand());
        params.put("phoneModel", DeviceUtils.getDeviceModel());
        params.put("phoneRelease", DeviceUtils.getSystemVersion());
        params.put("deviceId", DeviceUtils.getDeviceId(appContext));

        HttpHelper.getClient().post(ApiUrls.loginUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onProgress(int progress, int size) {
                int i = progress * 100 / size;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String result) {
                // A body of exactly "0" means the code was rejected; any other body is treated as
                // the user's JSON.
                if ("0".equals(result)) {
                    ToastUtils.showToast(LoginActivity.this, "验证码错误");
                } else {
                    // The credentials are saved only after the server accepts them, so the
                    // auto-login in `onActivityResult` reuses a working pair.
                    saveCredentials(username, password);

                    // Missing keys simply give null values, which are passed on to the setters and
                    // the result extras unchanged.
                    Map<String, String> user = JsonUtil.parseMap(result);
                    Intent rstIntent = new Intent();
                    rstIntent.putExtra("type", "login");
                    rstIntent.putExtra("name", user.get("name"));
                    rstIntent.putExtra("times", user.get("times"));
                    rstIntent.putExtra("mileage", user.get("mileage"));

                    appContext.setUserName(user.get("name"));
                    appContext.setUserId(user.get("number"));
                    appContext.setUserGuid(user.get("uid"));
                    appContext.setOpenfire(user.get("openfire"));
                    appContext.setUserType(user.get("userType"));
                    appContext.setConversationId(user.get("id"));
                    appContext.setHomeName(user.get("homeName"));
                    appContext.setHomePoint(user.get("homePoint"));
                    appContext.setHomeCity(user.get("homeCity"));
                    appContext.setCompanyName(user.get("companyName"));
                    appContext.setCompanyPoint(user.get("companyPoint"));
                    appContext.setCompanyCity(user.get("companyCity"));
                    appContext.setPinganOpen(user.get("pinganOpen"));
                    // Clears the previous avatar bitmap first, because `loadFaceImage` sets the
                    // new one later on another thread.
                    appContext.setFaceBitmap(null);

                    try {
                        // A face URL is kept only if it is non-empty and not the literal text
                        // "null"; otherwise, or on any exception, it is stored as "".
                        if (!TextUtils.isEmpty(user.get("faceUrl")) && !"null".equals(user.get("faceUrl"))) {
                            appContext.setFaceUrl(user.get("faceUrl"));
                            loadFaceImage();
                        } else {
                            appContext.setFaceUrl("");
                        }
                    } catch (Exception e) {
                        appContext.setFaceUrl("");
                        e.printStackTrace();
                    }

                    try {
                        // The base64 `face` bytes are kept only if `BitmapFactory` can decode them
                        // into an image; undecodable data or any exception from decoding stores
                        // null.
                        if (BitmapFactory.decodeByteArray(Base64.decode(user.get("face"), Base64.DEFAULT), 0,
                                Base64.decode(user.get("face"), Base64.DEFAULT).length) == null) {
                            appContext.setFaceData(null);
                        } else {
                            appContext.setFaceData(Base64.decode(user.get("face"), Base64.DEFAULT));
                        }
                    } catch (Exception e) {
                        appContext.setFaceData(null);
                        e.printStackTrace();
                    }

                    appContext.setSex(user.get("sex"));


                    // The login flag is set only after every profile field is in place.
                    appContext.setLogin(true);

                    //启动数据服务
                    Intent serviceIntent = new Intent(appContext, DataService.class);
                    // The service is started with the application context's intent once the user
                    // is logged in.
                    startService(serviceIntent);

                    // The caller receives `type`="login" plus name, times and mileage from the
                    // reply.
                    setResult(Activity.RESULT_OK, rstIntent);
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                System.out.println("onFailure");
                ToastUtils.showToast(LoginActivity.this, responseString);
            }
        });
    }

    /**
     * Stores the account and code under `USERID` and `PWD`, and sets `FREE_MMS` to "1" only when
     * it is missing or empty, so an existing value is kept.
     */
    protected void saveCredentials(String username, String userPassword) {
        ImHelper imHelper = new ImHelper(getApplicationContext());
        imHelper.putString("USERID", username);
        imHelper.putString("PWD", userPassword);
        if (imHelper.getString("FREE_MMS") == null || imHelper.getString("FREE_MMS").length() == 0) {
            imHelper.putString("FREE_MMS", "1");
        }
    }

    /**
     * 加载头像
     */
    private void loadFaceImage() {
        // `loadImageSync` blocks, so it runs on a new thread; the avatar appears in `AppContext`
        // some time after login has finished.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The stored face URL is relative and is prefixed with `ApiUrls.baseUrl`.
                Bitmap bitmap = imageLoader.loadImageSync(ApiUrls.baseUrl + appContext.getFaceUrl());
                // A failed load clears the stored URL and stores a null bitmap.
                if (bitmap == null) {
                    appContext.setFaceUrl("");
                }
                appContext.setFaceBitmap(bitmap);
            }
        }).start();
    }
}
