/*
 * Opens the payment page named by the "payUrl" intent extra in a WebView with JavaScript enabled,
 * under a header that has a title and a back button. Every link the page follows is loaded in the
 * same WebView.
 */
package com.lanvelin.reservecar.ui;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvelin.reservecar.AppContext;
import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.widget.HeaderView;

/**
 * 在线支付Activity
 *
 */
public class PayOnlineActivity extends BaseActivity{
    
	WebView webView;
	private AppContext appContext;
	String payUrl;
	private HeaderView header;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_online);
		payUrl = getIntent().getStringExtra("payUrl");
		appContext = (AppContext) getApplicationContext();
		initWebView();
	}

	/**
	 * 初始化标题栏并在WebView中打开支付页面
	 */
    public void initWebView() {  
    	header = (HeaderView) findViewById(R.id.pay_online_hearder_div);
        header.showBackButton(this);
		header.showTitle("在线支付");
		webView = (WebView) findViewById(R.id.pay_online_webview);
		webView.loadUrl(payUrl);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// 重写一个WebViewClient
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// 当有新连接打开时使用当前的WebView
				view.loadUrl(url);
				// Returning true after loading the URL here keeps navigation inside this WebView
				// rather than handing the link to another app.
				return true;
			}

		});
    }

}
