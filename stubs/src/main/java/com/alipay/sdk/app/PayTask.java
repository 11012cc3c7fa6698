/*
 * Billing stand-in (stubs/) for Alipay's PayTask: no Alipay app or account exists here, so every payment
 * answers unpaid (resultStatus "6001", the user left the payment).
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static final String NOT_PAID = "6001";

    public PayTask(Activity activity) {
    }

    /** Answers as Alipay does when the user leaves the payment: resultStatus, memo and an empty result. */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        // orderInfo is ignored and no cashier opens, unlike Alipay's payV2.
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", NOT_PAID);
        result.put("memo", "用户中途取消");
        result.put("result", "");
        return result;
    }
}
