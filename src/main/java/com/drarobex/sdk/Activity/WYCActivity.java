/*
 * Extends the base web screen with a car-hailing page and a small demo panel. onCreate first
 * builds the base view, then adds the activity_wyc layout into the content area. It registers the
 * default bridge handlers, loads the page named by the "customer" intent extra and registers the
 * business methods through PlayNativeMethod. The demo panel has buttons that call the page's
 * JavaScript handlers and a field for loading any typed URL.
 */
package com.drarobex.sdk.Activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bridge.core.Message2;
import com.bridge.util.BridgeRegistry;
import com.bridge.util.DefaultJsHandler;
import com.drarobex.sdk.Module.PlayNativeMethod;
import com.drarobex.sdk.R;
import com.drarobex.sdk.Utils.DraroBexManager;
import com.google.gson.Gson;
import com.pingan.fstandard.common.net.common.HttpRequestManager;

public class WYCActivity extends BaseWebActivity {

    private static final String TAG = "WYCActivity";

    private Button btn1, btn2;
    private TextView textView;
    private EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContent(R.layout.activity_wyc);
        initWebView();
        init();
    }

    private void initWebView() {
        //初始化 WebView
        BridgeRegistry.setDebugEnabled(false);
        //设置 WebView 的 UA
        mWebView.setUserAgent("car_hailing");
        //注册WebView 的一些默认实现，用于提供给H5页面调用
        BridgeRegistry.registerHandler(mWebView, new DefaultJsHandler());

        HttpRequestManager.getInstance().init(getApplication());

        // The intent must carry a serializable "customer" extra; if it is absent, customer is null
        // and the next line throws.
        DraroBexManager.Customer customer = (DraroBexManager.Customer) getIntent().getSerializableExtra("customer");

        loadPage(customer.getPage());

        /**
         * 注册业务相关的一些方法
         */
        new PlayNativeMethod(this,mWebView,customer);
    }

    @Override
    protected void onDestroy() {
        // Release runs before super.onDestroy, so it happens while mWebView still exists and has
        // not been nulled.
        PlayNativeMethod.release(this);
        super.onDestroy();
    }

    public void loadPage(String url) {
        mWebView.loadUrl(url);
    }

    private void init() {
        textView = (TextView) findViewById(R.id.text);

        btn1 = (Button) findViewById(R.id.btn_1);
        btn2 = (Button) findViewById(R.id.btn_2);

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //native call h5 method which named "hello"
                BridgeRegistry.callHandler(mWebView, "hello", new Message2() {
                    @Override
                    public void call(String val) {
                        Toast.makeText(WYCActivity.this, "发送消息成功,H5响应为: " + val,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        /**
         * 这里为模拟数据，实际应为服务端返回的信息
         */
        final User user = new User();
        // These fixed values are serialized fresh on every tap of btn2.
        final Location location = new Location();
        location.address = "SDU";
        user.location = location;
        user.name = "测试";

        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gson skips the null testStr by default, so this produces
                // {"location":{"address":"SDU"},"name":"测试"}.
                String args = new Gson().toJson(user);
                Log.d(TAG, "args : " + args);

                //native call H5 method ,which named "functionJs"
                BridgeRegistry.callHandler(mWebView, "functionJs",args, new Message2() {
                    @Override
                    public void call(String string) {
                        Log.d(TAG, "functionJs call over" + string);
                        Toast.makeText(WYCActivity.this, "调用H5方法成功,H5响应为: " + string,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        editText = (EditText) findViewById(R.id.url_ed);

        Button goBtn = (Button) findViewById(R.id.go_web_btn);

        goBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = editText.getText().toString();
                // Empty input only shows a toast; any other text is handed to loadUrl as typed,
                // without validation.
                if (TextUtils.isEmpty(url)) {
                    Toast.makeText(WYCActivity.this, "url is empty", Toast.LENGTH_SHORT).show();
                } else {
                    mWebView.loadUrl(url);
                }
            }
        });
    }

    /**
     * 下面是一些模拟代码，可适当删除
     */
    static class User {
        /**
         * Never assigned, so it is left out of the JSON built from this object.
         */
        String testStr;
        Location location;
        String name;
    }

    static class Location {
        String address;
    }

}
