/*
 * Shows the user guide page from a fixed URL in a WebView under a header with a back button, with
 * JavaScript enabled.
 */
package com.lanvelin.reservecar.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvelin.reservecar.AppContext;
import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.net.ApiUrls;
import com.lanvelin.reservecar.widget.HeaderView;

public class FAQActivity extends BaseActivity {

	private HeaderView header;

	private AppContext appContext;
	
	WebView webView;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq);
		appContext = (AppContext) getApplicationContext();
		initWebView();
	}

	public void initWebView() {
		header = (HeaderView) findViewById(R.id.faq_hearder_div);
		header.showBackButton(this);
		header.showTitle("用户指南");

		webView = (WebView)findViewById(R.id.faq_webview);
		webView.loadUrl(ApiUrls.questionPageUrl);
		webView.getSettings().setJavaScriptEnabled(true);
		// Returning true after loading the URL into the same view keeps link clicks inside this
		// WebView instead of handing them to another app.
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
			
		});
	}
}
