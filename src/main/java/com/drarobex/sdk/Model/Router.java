/*
 * Builds the wallet web app's page URLs by appending a route, and sometimes a query string, to the
 * base that getBase_url returns; every helper except getOrderQZ goes through that base.
 */
package com.drarobex.sdk.Model;

public class Router {
    private static final String base_stg_url = "https://wallet-test.example:1082/app/html/site/portal/index.html#/";
    private static final String base_prd_url = "https://wallet.example/site/portal/index.html#/";
    public static final String recharge = "rechargeOrder/";
    public static final String authorize = "authorize?type=";
    public static final String confirm = "confirm?";
    public static final String openWallet = "openWallet";
    public static final String openWalletResult = "openWalletResult";
    public static final String orderQZ = "http://203.0.113.10:8089/AppShopManage/orderQZ/indexL.do?userId=";//查询订单
    public static final String confirmIdentity = "ConfirmIdentity?_k=f607tj";//确认身份

    /**
     * Uses its own absolute address rather than the base, so getBase_url does not affect it.
     */
    public static String getOrderQZ(String UserId) {
        return orderQZ + UserId;
    }

    public static String getConfirmIdentity() {
        return getUrl(confirmIdentity);
    }

    public static String getConfirm(String getPayWay, String orderNo, String payOrderNo, String type, String payAccount) {
        // Fixed channel, product, supplier and OS values are appended after the caller's four
        // values, which are inserted exactly as given.
        String params = "getPayWay=" + getPayWay + "&orderNo=" + orderNo + "&payOrderNo=" + payOrderNo + "&sellChannel=1200" + "&payAccount=" + payAccount + "&productCode=QZZH&supplierCode=QZZH&ffOs=android";
        return getUrl(confirm) + params;
    }

    public static String getAuthorize() {
        return getUrl(authorize);
    }

    public static String getRecharge(String amount) {
        return getUrl(recharge + amount);
    }

    public static String getOpenWallet() {
        return getUrl(openWallet);
    }

    public static String getOpenWalletResult() {
        return getUrl(openWalletResult);
    }

    /**
     * Always returns the production base, so every URL built through getUrl points there.
     */
    public static String getBase_url() {
        return base_prd_url;
    }

    public static String getUrl(String subUrl) {
        return getBase_url() + subUrl;
    }
}
