/*
 * Billing stand-in (stubs/) for Alipay's PayTask: no Alipay app or account exists here, so every payment
 * answers unpaid (resultStatus "6001", the user left the payment). Only a test may set another status
 * with setResultStatus.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static final String NOT_PAID = "6001";
    private static volatile String resultStatus = NOT_PAID;

    public PayTask(Activity activity) {
    }

    /** For tests only: the resultStatus the next payments answer; null brings back the unpaid answer. */
    public static void setResultStatus(String status) {
        resultStatus = status == null ? NOT_PAID : status;
    }

    /** Answers as Alipay does: resultStatus, memo and result (the order info echoed when paid). */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        String status = resultStatus;
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        result.put("memo", "9000".equals(status) ? "" : "用户中途取消");
        result.put("result", "9000".equals(status) ? String.valueOf(orderInfo) : "");
        return result;
    }
}
