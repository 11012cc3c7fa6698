/*
 * Shows the outcome of a recharge, chosen from the "result" string extra, and tells the calling
 * screen where to go next. onCreate inflates the layout and wires the views and click handlers,
 * and onResume reads the extra again each time the screen comes back to show the success or
 * failure panel. Three buttons finish with result code 2001 and a "toPage" extra of "1" or "0";
 * the try-again button finishes without setting a result.
 */
package com.lanvelin.reservecar.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvelin.reservecar.AppContext;
import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.widget.HeaderView;

/**
 * 充值结果页面
 */
public class ZXRechargeResultActivity extends BaseActivity {
    private AppContext appContext;
    private LinearLayout successLayout;
    private LinearLayout failLayout;
    private TextView toPurseView;
    private TextView toWelcomeView;
    private TextView tryAgainView;
    private TextView tryAgainLaterView;
    /**
     * Last value read from the "result" extra; it is set only in showResult.
     */
    private String result;
    private HeaderView header;

    /**
     * initViews must run before bindListeners, because it assigns the views that bindListeners
     * uses.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_zx_recharge_result);

        appContext = (AppContext) getApplicationContext();

        initViews();
        bindListeners();
    }

    /**
     * The panels are refreshed on every resume, from whatever intent getIntent returns at that
     * moment.
     */
    @Override
    protected void onResume() {
        super.onResume();
        showResult();
    }

    private void initViews() {
        header = (HeaderView) findViewById(R.id.zx_recharge_result_hearder_div);
        header.showTitle("充值结果");

        successLayout = (LinearLayout) findViewById(R.id.zx_recharge_success_ll);
        failLayout = (LinearLayout) findViewById(R.id.zx_recharge_false_ll);

        toPurseView = (TextView) findViewById(R.id.to_zx_purse);
        toWelcomeView = (TextView) findViewById(R.id.to_welcome_page);
        tryAgainView = (TextView) findViewById(R.id.try_again);
        tryAgainLaterView = (TextView) findViewById(R.id.try_again_later);
    }

    /**
     * "0" shows the success panel and "1" the failure panel; any other value, including a missing
     * extra (null), changes neither, so both keep the visibility the layout gives them.
     */
    private void showResult() {
        result = getIntent().getStringExtra("result");
        if ("0".equals(result)) {
            successLayout.setVisibility(View.VISIBLE);
            failLayout.setVisibility(View.GONE);
        }
        else if ("1".equals(result)) {
            successLayout.setVisibility(View.GONE);
            failLayout.setVisibility(View.VISIBLE);
        }
    }

    private void bindListeners() {
        toPurseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The caller receives code 2001 with toPage "1"; the welcome and try-later buttons
                // send "0" instead.
                setResult(2001, new Intent().putExtra("toPage", "1"));
                finish();
            }
        });

        toWelcomeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(2001, new Intent().putExtra("toPage", "0"));
                finish();
            }
        });

        tryAgainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without setResult the caller receives the platform default RESULT_CANCELED and
                // no data, not code 2001.
                finish();
            }
        });

        tryAgainLaterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(2001, new Intent().putExtra("toPage", "0"));
                finish();
            }
        });
    }
}
