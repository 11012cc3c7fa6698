/*
 * Shows a web page whose title and URL come from the launching intent, under a header with a back
 * button.
 */
package com.lanvelin.reservecar.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvelin.reservecar.AppContext;
import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.widget.HeaderView;

public class ProtocolActivity extends BaseActivity {
    private AppContext appContext;
    private String title;
    private String url;

    private HeaderView headerView;

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        appContext = (AppContext) getApplicationContext();
        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
        initViews();
    }

    public void initViews(){
        headerView = (HeaderView) findViewById(R.id.faq_hearder_div);
        headerView.showBackButton(this);
        headerView.showTitle(title);

        webView = (WebView) findViewById(R.id.faq_webview);
        webView.loadUrl(url);
        // JavaScript is enabled for the page loaded here and for any later navigation.
        webView.getSettings().setJavaScriptEnabled(true);
        // Returning true after loading the url keeps every link inside this WebView instead of
        // passing it to another app.
        webView.setWebViewClient(
                new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view,String url)
                    {
                        view.loadUrl(url);
                        return true;
                    }
                }
        );
    }
}
