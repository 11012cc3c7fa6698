/*
 * Hosts a JsBridge web view in a screen with a title bar, a progress view and a lazily inflated
 * error view. onCreate inflates base_web, builds the bridge view, wires the title-bar buttons and
 * then enables the back button through initMockParams. The page-status listener drives the
 * loading, error and close-button state from page events. Handlers registered on the bridge let
 * the page close the screen, go back, hide the back button or change backType. backType is shared
 * by the back button and onBackPressed.
 */
package com.drarobex.sdk.Activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bridge.core.JsBridge;
import com.bridge.core.Message2;
import com.bridge.core.MessageHandler;
import com.bridge.core.PageStatusListener;
import com.bridge.util.BridgeRegistry;
import com.drarobex.sdk.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基类
 */
public class BaseWebActivity extends Activity {

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_HIDE_TITLE = "hideTitle";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_TITLE_TEXT_COLOR = "title_text_color";
    public static final String EXTRA_TITLE_BACKGROUND_COLOR = "title_background_color";
    /**
     * Applied to the bridge in setupWebView; a subclass can overwrite it afterwards on mWebView.
     */
    private static final String USER_AGENT = "Smartpay";
    private static final String go_back = "goBack";
    private static final String toRoot = "toRoot";
    private static final String close = "close";

    protected String mUrl;
    protected JsBridge mWebView;
    /**
     * Starts false and is set to true by initMockParams during onCreate. The back button and the
     * close-button toggling in onPageFinished act only while it is true.
     */
    private boolean mShowTitle = false;
    /**
     * Stays null until showErrorView first inflates the stub.
     */
    private View mErrorView;

    private View mTitleBar;
    private TextView mTitleTv;
    private TextView mLeftBack;
    private TextView mLeftClose;
    private View mProgressView;
    /**
     * Compared against go_back by the back button and onBackPressed; any other value, as set by
     * the page through setBack, makes both finish the activity instead of stepping back in
     * history.
     */
    public String backType = go_back;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupView, because every findViewById lookup there would
        // otherwise return null.
        setContentView(R.layout.base_web);
        setupView();
        initMockParams();
    }

    protected void setContent(int resLayout) {
        LinearLayout llContent = (LinearLayout) findViewById(R.id.ll_content);
        llContent.setVisibility(View.VISIBLE);
        // Inflating with a null root drops the layout_ attributes of the inflated root, so the
        // content takes the container's defaults.
        llContent.addView(LayoutInflater.from(this).inflate(resLayout,null));
    }

    private void setupView() {
        setupWebView();
        setupProgressView();
        mTitleBar = findViewById(R.id.web_title_bar);
        mTitleTv = (TextView) findViewById(R.id.tvTitle);
        mLeftBack = (TextView) findViewById(R.id.tvBack);
        mLeftClose = (TextView) findViewById(R.id.tvClose);

        mLeftBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While mShowTitle is false, a tap does nothing at all, not even finish.
                if (mWebView != null && mShowTitle && mLeftBack != null) {

                    // With history and backType "goBack", the tap steps back one page; with no
                    // history, or with any other backType, the activity finishes.
                    if (mWebView.canGoBack() && backType.equals(go_back)) {
                        // 如果可以网上滚返回上一页
                        mWebView.goBack();
                    } else {
                        finish();
                    }
                }
            }
        });
        mLeftClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * A null or empty argument leaves that part of the bar unchanged. Color.parseColor throws
     * IllegalArgumentException for a string it cannot parse, so a value such as "#3366FF" must be
     * well formed.
     */
    public void setNavBar(String title,String titleColor,String backColor) {
        if (title != null && !title.equals("")) {
            mTitleTv.setText(title);
        }
        if (titleColor != null && !titleColor.equals("")) {
            mTitleTv.setTextColor(Color.parseColor(titleColor));
        }
        if (backColor != null && !backColor.equals("")) {
            mTitleBar.setBackgroundColor(Color.parseColor(backColor));
        }
    }

    private void setupWebView() {
        LinearLayout wrapperLayout = (LinearLayout) findViewById(R.id.webview_container);
        // The bridge is built in code and added to the container to fill it, so it exists before
        // any handler below is registered on it.
        mWebView = new JsBridge(this);
        wrapperLayout.addView(mWebView,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        mWebView.setUserAgent(USER_AGENT);
        mWebView.setPageStatusListener(new PageStatusListener() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (isActivityValid()) {
                    showProgress();
                    // Hiding the error view when a load starts lets a reload from the error screen
                    // bring the page back.
                    if (mErrorView != null) {
                        mErrorView.setVisibility(View.GONE);
                    }
                    if (mWebView != null) {
                        mWebView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (isActivityValid()) {
                    dismissLoading();
                    if (mWebView != null) {
                        mWebView.setVisibility(View.VISIBLE);
                    }
                    // Even after a finished load, having no connected network switches to the
                    // error view, which hides the web view made visible just above.
                    if (!NetworkUtils.isNetworkAvailable(view.getContext())) {
                        showErrorView();
                    }
                    // The close button is shown only when there is history to leave behind; on the
                    // first page the back button alone closes the screen.
                    if (mWebView != null && mShowTitle && mLeftClose != null) {
                        if (mWebView.canGoBack()) {
                            mLeftClose.setVisibility(View.VISIBLE);
                        } else {
                            mLeftClose.setVisibility(View.GONE);
                        }
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (isActivityValid()) {
                    dismissLoading();
                    showErrorView();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                showSSLErrorDialog(handler);
            }
        });

        BridgeRegistry.registerHandler(mWebView, "closeWebView", new MessageHandler() {
            @Override
            public void handler(String data, Message2 callback) {
                finish();
            }
        });

        BridgeRegistry.registerHandler(mWebView, "backWebView", new MessageHandler() {
            @Override
            public void handler(String data, Message2 callback) {
                // Routing through onBackPressed applies the same history, visibility and backType
                // rules as the system back key.
                onBackPressed();
            }
        });

        BridgeRegistry.registerHandler(mWebView, "showBackIcon", new MessageHandler() {
            @Override
            public void handler(String data, Message2 callback) {
                // INVISIBLE keeps the button's space in the bar; it also makes onBackPressed
                // finish rather than go back, because that method requires the button to be
                // VISIBLE.
                mLeftBack.setVisibility(View.INVISIBLE);
            }
        });

        BridgeRegistry.registerHandler(mWebView, "setBack", new MessageHandler() {
            @Override
            public void handler(String data, Message2 callback) {
                try {
                    // Expects a body such as {"type":"close"}; invalid JSON or a missing "type"
                    // key throws JSONException here, and backType keeps its old value.
                    JSONObject object = new JSONObject(data);
                    backType = object.getString("type");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void setupProgressView() {
        // The lookup runs once; later calls keep the cached view.
        if (mProgressView == null) {
            mProgressView = findViewById(R.id.layout_progress);
        }
    }

    private void showProgress() {
        if (mProgressView != null && mProgressView.getVisibility() != View.VISIBLE) {
            mProgressView.setVisibility(View.VISIBLE);
        }
    }

    private void dismissLoading() {
        // Only a currently visible progress view is changed, so repeated finish or error events
        // are harmless.
        if (mProgressView != null && (mProgressView.getVisibility() == View.VISIBLE)) {
            mProgressView.setVisibility(View.GONE);
        }
    }

    private void showSSLErrorDialog(SslErrorHandler handler) {
        // 证书校验失败时不继续加载
        handler.cancel();
    }

    /**
     * Guards listener callbacks that can arrive after the activity starts finishing. isDestroyed
     * is checked only on API 18 and above; older devices check isFinishing alone.
     */
    private boolean isActivityValid() {
        boolean isValid = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (isDestroyed() || isFinishing()) {
                isValid = false;
            }
        } else {
            if (isFinishing()) {
                isValid = false;
            }
        }
        return isValid;
    }

    private void initMockParams() {
        mShowTitle = true;
    }

    private void processParams() {
        mUrl = this.getIntent().getStringExtra(EXTRA_URL);
        if (mUrl == null) {
            throw new IllegalArgumentException("the url is empty");
        }
        mShowTitle = this.getIntent().getBooleanExtra(EXTRA_HIDE_TITLE, false);
        if (!mShowTitle) {
            mTitleBar.setVisibility(View.GONE);
        } else {
            String titleText = getIntent().getStringExtra(EXTRA_TITLE);
            if (!TextUtils.isEmpty(titleText)) {
                mTitleTv.setText(titleText);
            }

            if (getIntent().hasExtra(EXTRA_TITLE_TEXT_COLOR)) {
                mTitleTv.setTextColor(Color.parseColor(getIntent().getStringExtra(EXTRA_TITLE_TEXT_COLOR)));
            }

            if (getIntent().hasExtra(EXTRA_TITLE_BACKGROUND_COLOR)) {
                mTitleBar.setBackgroundColor(Color.parseColor(getIntent().getStringExtra(EXTRA_TITLE_BACKGROUND_COLOR)));
            }
        }
    }

    private void showErrorView() {
        if (mErrorView == null) {
            // A ViewStub can be inflated once, so the inflated view is cached in mErrorView and
            // reused on later calls.
            mErrorView = ((ViewStub) findViewById(R.id.vs_error_stub)).inflate();
            mErrorView.findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reload is attempted only when a network is connected; otherwise a long toast
                    // is shown and the error view stays.
                    if (NetworkUtils.isNetworkAvailable(v.getContext())) {
                        if (mWebView != null) {
                            mWebView.reload();
                        }
                    } else {
                        Toast.makeText(v.getContext(), R.string.network_unavailable, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        mErrorView.setVisibility(View.VISIBLE);
        if (mWebView != null) {
            mWebView.setVisibility(View.GONE);
        }
    }

    private boolean isShowError() {
        // True only after the stub was inflated and while the error view is visible.
        return mErrorView != null && mErrorView.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            // The bridge is detached from its parent before destroy, and the field is nulled so
            // that late callbacks fail their null checks instead of touching a destroyed view.
            ViewParent parent = mWebView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(mWebView);
            }
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Steps back only if there is history, the back button is VISIBLE and backType is
        // "goBack"; failing any of these finishes the activity.
        if (mWebView != null && mWebView.canGoBack() && mLeftBack.getVisibility() == View.VISIBLE && backType.equals(go_back)) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

}
