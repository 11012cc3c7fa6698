/*
 * Declares the navigation callbacks the host app implements; each one receives the page's raw data
 * string and the bridge's Android context.
 */
package com.drarobex.sdk.Interface;

import android.content.Context;

public interface CallBackToQz {
    void backToRechargePage(String data, Context context);

    void backToPayOrderResult(String data, Context context);

    void backToWallet(String data, Context context);

    void backToMainPage(String data, Context context);

    void backToRechargeOrderResult(String data, Context context);
}
