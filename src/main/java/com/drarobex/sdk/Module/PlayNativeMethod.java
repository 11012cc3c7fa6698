/*
 * Exposes native features to a page hosted in a JsBridge web view by registering named handlers
 * that the page can call with a data string and a reply callback. The constructor stores the
 * context, bridge and customer in static fields and then registers every handler, so the most
 * recently built instance decides what all handlers see. Handlers either reply directly with JSON,
 * hand the reply to another module, or forward the page's data to the CallBackToQz host callback.
 * release clears the context and bridge when their page goes away.
 */
package com.drarobex.sdk.Module;

import android.content.Context;
import android.widget.Toast;

import com.bridge.core.BridgeLog;
import com.bridge.core.JsBridge;
import com.bridge.core.Message2;
import com.bridge.util.BridgeRegistry;
import com.drarobex.sdk.Activity.WYCActivity;
import com.drarobex.sdk.Interface.CallBackToQz;
import com.drarobex.sdk.Interface.WorkOnNative;
import com.drarobex.sdk.Utils.DraroBexManager;
import com.drarobex.sdk.Utils.RegisterUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayNativeMethod {

    final static String TAG = PlayNativeMethod.class.getSimpleName();
    public static final String REQUEST = "request";
    /**
     * Shared by all handlers and read when a handler runs, not when it is registered, so a later
     * constructor call redirects handlers that were registered earlier.
     */
    static Context context;

    public static final String GET_QZ_MOBILE_NO = "getQzMobileNo";
    static JsBridge mWebView;
    public static DraroBexManager.Customer customer;
    /**
     * Must be set through setCallBackTOQz before the page calls any of the back-to handlers,
     * because they call it directly.
     */
    public static CallBackToQz callBackToQz;

    public static void setCallBackTOQz(CallBackToQz callBackToQz) {
        PlayNativeMethod.callBackToQz = callBackToQz;
    }

    /**
     * Field assignment must come before registerHandle, since register reads context and mWebView
     * to attach each handler.
     */
    public PlayNativeMethod(Context context, JsBridge webView, DraroBexManager.Customer customer) {
        PlayNativeMethod.context = context;
        PlayNativeMethod.mWebView = webView;
        PlayNativeMethod.customer = customer;
        registerHandle();
    }

    /**
     * Called when the SDK page is destroyed, so the static fields no longer keep it reachable. A
     * page that has registered since then keeps its own.
     */
    public static void release(Context context) {
        // Compared by identity: if a newer page has already run the constructor, the fields belong
        // to it and stay untouched. customer is not cleared here.
        if (PlayNativeMethod.context == context) {
            PlayNativeMethod.context = null;
            PlayNativeMethod.mWebView = null;
        }
    }


    /**
     * Can be called again on its own; each call registers against whatever context and bridge the
     * static fields hold at that moment.
     */
    public static void registerHandle() {
        register("login", new WorkOnNative() {
            @Override
            public void callback(String data, Message2 callback) {
                BridgeLog.debug(TAG, "LOGIN++++++: " + data);
                // The toast appears and the reply is a fixed success whatever the page sends, so
                // data is only logged.
                Toast.makeText(context, "正在登陆...", Toast.LENGTH_LONG).show();
                callback.call(BridgeRegistry.success("{\"loginStatus\":\"sucess\"}"));
            }
        });

        register(REQUEST, new WorkOnNative() {
            @Override
            public void callback(String data, Message2 callback) {
                BridgeLog.debug(TAG, "REQUEST++++++: " + data);
                // RequestModel gets the callback and sends the reply itself; this handler returns
                // without answering.
                RequestModel.request(data, callback);
            }
        });
        register(GET_QZ_MOBILE_NO, new WorkOnNative() {
            @Override
            public void callback(String data, Message2 callback) {
                BridgeLog.debug(TAG, "GET_QZ_MOBILE_NO++++++: " + data);
                // The reply JSON is assembled by string concatenation from the customer's mobile
                // number, customer id and token read at call time.
                callback.call(BridgeRegistry.success("{\"mobileNo\":\"" + customer.getMobileNo()
                        + "\",\"qzCustomerNo\":\"" + customer.getmCid()
                        + "\",\"token\":\"" + customer.getToken() + "\"}"));
            }
        });
        register("getUserInfo", new WorkOnNative() {
            @Override
            public void callback(String data, Message2 callback) {
                BridgeLog.debug(TAG, "getUseInfo++++++: " + data);
                callback.call(BridgeRegistry.success("{\"userInfo\":\"userInfo\"}"));
            }
        });
        register("backToRechargePage", new WorkOnNative() {
            @Override
            public void callback(String data, Message2 callback) {
                BridgeLog.debug(TAG, "backToRechargePage: " + data);
                // Back-to handlers pass the raw data and the current context to the host and never
                // call the reply callback.
                callBackToQz.backToRechargePage(data, context);
            }
        });
        register("backToMainPage", new WorkOnNative() {
            @Override
            public void callback(String data, Message2 callback) {
                BridgeLog.debug(TAG, "backToMainPage: " + data);
                callBackToQz.backToMainPage(data, context);
            }
        });
        register("backToRechargePage", new WorkOnNative() {
            @Override
            public void callback(String data, Message2 callback) {
                BridgeLog.debug(TAG, "backToRechargePage: " + data);
                callBackToQz.backToRechargePage(data, context);
            }
        });
        register("backToPayOrderResult", new WorkOnNative() {
            @Override
            public void callback(String data, Message2 callback) {
                BridgeLog.debug(TAG, "backToPayOrderResult: " + data);
                callBackToQz.backToPayOrderResult(data, context);
            }
        });
        register("backToWallet", new WorkOnNative() {
            @Override
            public void callback(String data, Message2 callback) {
                BridgeLog.debug(TAG, "backToOderPage: " + data);
                callBackToQz.backToWallet(data, context);
            }
        });
        register("backToRechargeOrderResult", new WorkOnNative() {
            @Override
            public void callback(String data, Message2 callback) {
                BridgeLog.debug(TAG, "backToRechargeOrderResult: " + data);
                callBackToQz.backToRechargeOrderResult(data, context);
            }
        });
        register("getTransPasswordRSAString", new WorkOnNative() {
            @Override
            public void callback(String data, Message2 callback) {
                // the payload carries the plain pay password, so it is not logged
                BridgeLog.debug(TAG, "getTransPasswordRSAString");
                // A new EncryptModule is made for each call, and it answers the page through the
                // callback.
                EncryptModule encryption = new EncryptModule();
                encryption.encrypt(data, callback);
            }
        });
        register("reloadPage", new WorkOnNative() {
            @Override
            public void callback(String data, Message2 callback) {
                BridgeLog.debug(TAG, "reloadPage: " + data);
                // Passes the bridge currently held in mWebView, which is null after release.
                reloadPageModule.reloadPage(data, callback, mWebView);
            }
        });
        register("getNativeHostName", new WorkOnNative() {
            @Override
            public void callback(String data, Message2 callback) {
                BridgeLog.debug(TAG, "getNativeHostName: " + data);
                String host = customer.getHost();
                callback.call(BridgeRegistry.success("{\"NativeHostName\":\"" + host + "\"}"));
            }
        });
        register("setTitle", new WorkOnNative() {
            @Override
            public void callback(String data, Message2 callback) {
                BridgeLog.debug(TAG, "setTitle: " + data);
                try {
                    // For example, {"title":"Pay"} sets title "Pay", and optString gives empty
                    // strings for the missing textColor and barBgColor.
                    JSONObject jsonObject = new JSONObject(data);
                    ((WYCActivity) context).setNavBar(jsonObject.optString("title", ""), jsonObject.optString("textColor", ""), jsonObject.optString("barBgColor", ""));
                    String host = customer.getHost();
                    callback.call(BridgeRegistry.success("{\"title\":\"" + host + "\"}"));
                } catch (JSONException e) {
                    // Reached when data is not a JSON object; the page gets an error reply instead
                    // of no reply.
                    callback.call(BridgeRegistry.error("{\"title\":\"设置失败\"}"));
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Every registration goes through RegisterUtil, using the current static context and bridge.
     */
    private static void register(String regName, WorkOnNative workOnNative) {
        RegisterUtil.registerToH5(context, mWebView, regName, workOnNative);
    }

    /**
     * Each argument becomes both key and value, so ("a","b") gives {"a":"a","b":"b"}, and a
     * repeated argument leaves only one key.
     */
    private String formatData(String... args) {

        JSONObject jsonObject = new JSONObject();
        for (String arg : args) {

            try {
                jsonObject.put(arg, arg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject.toString();
    }
}
