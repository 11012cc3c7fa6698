/*
 * Shows the user's wallet screen. On every resume it posts to the user-info endpoint and fills in
 * the balance, the coupon count and the zhenxing wallet rows from the JSON reply. Error codes 501
 * and 500 reset these values to zero. Clicking a row opens the coupons, recharge, invoice or
 * zhenxing wallet screen. The open-wallet text instead starts the DraroBexManager SDK, whose
 * CallBackToQz callbacks return into this app's result, recharge, wallet or welcome screens and
 * finish the SDK's WYCActivity. The zhenxing wallet screen is started for a result, and
 * onActivityResult closes this screen when its toPage extra is "0".
 */
package com.lanvelin.reservecar.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.drarobex.sdk.Activity.WYCActivity;
import com.drarobex.sdk.Interface.CallBackToQz;
import com.drarobex.sdk.Model.Router;
import com.drarobex.sdk.Utils.DraroBexManager;
import com.lanvelin.reservecar.AppContext;
import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.WelcomeActivity;
import com.lanvelin.reservecar.net.ApiUrls;
import com.lanvelin.reservecar.net.HttpHelper;
import com.lanvelin.reservecar.net.JsonUtil;
import com.lanvelin.reservecar.util.ToastUtils;
import com.lanvelin.reservecar.widget.HeaderView;

import java.util.Map;

import org.apache.http.Header;

/**
 * 我的钱包
 */
public class PurseActivity extends BaseActivity {

    private TextView balanceText;
    private RelativeLayout balanceLayout;
    private RelativeLayout couponsLayout;
    private RelativeLayout invoiceLayout;
    private TextView couponsCountText;

    /**
     * Entry shown when the reply's isPingAn is "0"; clicking it opens the SDK at its open-wallet
     * page.
     */
    private TextView zhenxingOpenText;
    /**
     * Row shown when isPingAn is "1"; it is hidden on the 501 and 500 error replies.
     */
    private RelativeLayout zhenxingLayout;
    private TextView zhenxingCountText;

    private AppContext appContext;

    private HeaderView headerView;

    /**
     * initViews binds the views and must run before initListeners, which sets click listeners
     * on those fields and would hit nulls otherwise.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purse);
        // Kept for the customer id and mobile number that the open-wallet click passes to the SDK.
        appContext = (AppContext) getApplicationContext();
        initViews();
        initListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate refetches the figures each time the user comes back
        // from the recharge, coupon or SDK screens.
        loadWalletInfo();
    }

    /**
     * 属性初始化
     */
    private void initViews() {
        headerView = (HeaderView) findViewById(R.id.purse_hearder_div);
        headerView.showTitle("我的钱包");
        headerView.showBackButton(this);

        balanceLayout = (RelativeLayout) findViewById(R.id.purse_balance_rl);
        balanceText = (TextView) findViewById(R.id.purse_balance);
        couponsLayout = (RelativeLayout) findViewById(R.id.purse_coupons_rl);
        couponsCountText = (TextView) findViewById(R.id.purse_coupons_count);
        invoiceLayout = (RelativeLayout) findViewById(R.id.purse_invoice_rl);
        zhenxingOpenText = (TextView) findViewById(R.id.purse_zhenxing_open);
        zhenxingLayout = (RelativeLayout) findViewById(R.id.purse_zhenxing_rl);
        zhenxingCountText = (TextView) findViewById(R.id.purse_zhenxing_count);
    }

    /**
     * Posts empty params to userInfoUrl. The reply's error field picks the branch: 501 and 500
     * each show their own toast, hide both zhenxing views and set the balance and coupons to zero.
     * Any other value, including a missing field, treats the map as wallet data.
     */
    private void loadWalletInfo() {
        RequestParams params = new RequestParams();
        HttpHelper.getClient().post(ApiUrls.userInfoUrl, params,
                new TextHttpResponseHandler() {

                    @Override
                    public void onProgress(int bytesWritten, int totalSize) {
                        int count = bytesWritten * 100 / totalSize;
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                        System.out.println("onFailure");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                  String responseString) {
                        // The map is raw, so each value is cast to String where it is read.
                        Map map = JsonUtil.parseMap(responseString);
                        String returnCode = (String) map.get("error");

                        if ("501".equals(returnCode)) {
                            ToastUtils.showToast(PurseActivity.this, "登录失效,请重新登录");
                            zhenxingOpenText.setVisibility(View.GONE);
                            zhenxingLayout.setVisibility(View.GONE);
                            balanceText.setText("0元");
                            couponsCountText.setText("0张");
                        } else if ("500".equals(returnCode)) {
                            ToastUtils.showToast(PurseActivity.this, "获取数据异常");
                            zhenxingOpenText.setVisibility(View.GONE);
                            zhenxingLayout.setVisibility(View.GONE);
                            balanceText.setText("0元");
                            couponsCountText.setText("0张");
                        } else {

                            // The server's strings are shown with a unit appended; for example,
                            // balance "12.50" displays as "12.50元" and couponNum "3" as "3张".
                            balanceText.setText((String) map.get("balance") + "元");
                            couponsCountText.setText((String) map.get("couponNum") + "张");
                            // isPingAn "0" shows the entry to open the zhenxing wallet; "1" shows
                            // the zhenxing row with pingAnAccount in yuan. An isPingAn other than
                            // "0" or "1" leaves both views as they were.
                            if ("0".equals(map.get("isPingAn"))) {
                                zhenxingOpenText.setVisibility(View.VISIBLE);
                                zhenxingLayout.setVisibility(View.GONE);
                            } else if ("1".equals(map.get("isPingAn"))) {
                                zhenxingOpenText.setVisibility(View.GONE);
                                zhenxingCountText.setText((String) map
                                        .get("pingAnAccount") + "元");
                                zhenxingLayout.setVisibility(View.VISIBLE);
                            }
                        }

                    }
                });

    }

    /**
     * Each view starts one screen. Only the zhenxing row asks for a result.
     */
    private void initListeners() {
        couponsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PurseActivity.this,
                        CouponsActivity.class);
                Bundle mBundle = new Bundle();
                // CouponsActivity receives fromPage "0" through a Bundle of extras.
                mBundle.putString("fromPage", "0");
                intent.putExtras(mBundle);
                startActivity(intent);
            }
        });

        balanceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PurseActivity.this,
                        QZRechargeActivity.class));
            }
        });

        invoiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PurseActivity.this,
                        InvoiceListActivity.class);
                startActivity(intent);
            }
        });

        zhenxingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PurseActivity.this, ZXPurseActivity.class);
                // onActivityResult compares this same number against the result code, not the
                // request code.
                startActivityForResult(intent, 2001);

            }
        });

        zhenxingOpenText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 初始化CarHailingManager和参数
                DraroBexManager.Customer info = new DraroBexManager.Customer()
                        .setmCid(appContext.getCustomerId())
                        .setMobileNo(appContext.getMobileNo())
                        .setToken("123")
                        // 携带Router对象，最终落至相应界面
                        .setPage(Router.getOpenWallet());
                // startSdk hands control to the SDK with the customer built above, and setPage
                // makes it open at Router.getOpenWallet(). Each CallBackToQz method receives the
                // SDK's own screen as context, casts it to WYCActivity and finishes it after
                // starting this app's next screen.
                DraroBexManager.getInstance().startSdk(PurseActivity.this, info,
                        new CallBackToQz() {
                            @Override
                            public void backToRechargeOrderResult(String result,
                                                                  Context context) {
                                // The SDK passes a JSON string; only its result field is
                                // forwarded, as the result extra.
                                String rechargeResult = JsonUtil
                                        .parseMap(result).get("result");
                                Intent intent = new Intent(PurseActivity.this,
                                        ZXRechargeResultActivity.class);
                                intent.putExtra("result", rechargeResult);
                                startActivity(intent);
                                ((WYCActivity) context).finish();
                            }

                            @Override
                            public void backToRechargePage(String s, Context context) {
                                Intent intent = new Intent(PurseActivity.this,
                                        ZXRechargeActivity.class);
                                startActivity(intent);
                                ((WYCActivity) context).finish();
                            }

                            @Override
                            public void backToWallet(String s, Context context) {
                                Intent intent = new Intent(PurseActivity.this,
                                        PurseActivity.class);
                                startActivity(intent);
                                ((WYCActivity) context).finish();
                                // Starts a new PurseActivity and finishes both the SDK screen and
                                // this instance, so a single wallet screen remains and its
                                // onResume loads fresh data.
                                PurseActivity.this.finish();
                            }

                            @Override
                            public void backToMainPage(String s, Context context) {
                                // Goes to WelcomeActivity while this wallet screen stays in the
                                // back stack.
                                startActivity(new Intent(PurseActivity.this, WelcomeActivity.class));
                                ((WYCActivity) context).finish();
                            }

                            @Override
                            public void backToPayOrderResult(String result,
                                                             Context context) {
                                // Parsed the same way as the recharge callback, but forwarded to
                                // ZXPayResultActivity.
                                String rechargeResult = JsonUtil
                                        .parseMap(result).get("result");
                                Intent intent = new Intent(PurseActivity.this,
                                        ZXPayResultActivity.class);
                                intent.putExtra("result", rechargeResult);
                                startActivity(intent);
                                ((WYCActivity) context).finish();
                            }
                        });
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // ZXPurseActivity must set result code 2001 with an Intent that carries a toPage extra,
        // because data and toPage are read directly.
        if (resultCode == 2001) {
            String topage = data.getStringExtra("toPage");

            // The test reduces to toPage equal to "0", which closes this wallet screen as well.
            // "1" or any other value keeps it open.
            if (!topage.equals("1") && topage.equals("0")) {
                finish();
            }
        }

    }

}
