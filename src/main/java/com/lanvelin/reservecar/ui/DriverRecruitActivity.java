/*
 * Shows the driver recruitment web page inside a WebView that reuses the FAQ layout with a back
 * button. The address is read from a system property, with a built-in default when the property is
 * not set.
 */
package com.lanvelin.reservecar.ui;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvelin.reservecar.AppContext;
import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.widget.HeaderView;

public class DriverRecruitActivity extends BaseActivity {
	/** 司机招募页面地址 */
	public static final String recruitUrl = System.getProperty("reservecar.recruitUrl",
			"http://www.carservice.example/tf/employee.html");
	private AppContext app;
	private HeaderView header;
	WebView webView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq);
		app = (AppContext)getApplicationContext();
		initWebView();
	}
	
	public void initWebView(){
		header = (HeaderView)findViewById(R.id.faq_hearder_div);
		header.showBackButton(this);
		webView=(WebView)findViewById(R.id.faq_webview);
		webView.loadUrl(recruitUrl);
		WebSettings set=webView.getSettings();  
		set.setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
            @Override  
            public boolean shouldOverrideUrlLoading(WebView view, String url) {  
                view.loadUrl(url);  
                return true; 
            }   
        });

	}
}
