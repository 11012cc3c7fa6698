/*
 * Forwards an HTTP call that the page describes to the API base and relays the answer. request
 * parses the path and params from the bridge payload and posts them through HttpRequestManager.
 * The callback then replies on the same Message2 with success or error.
 */
package com.drarobex.sdk.Module;

import com.bridge.core.BridgeLog;
import com.bridge.core.Message2;
import com.bridge.util.BridgeRegistry;
import com.pingan.fstandard.common.net.callback.FHttpCallback;
import com.pingan.fstandard.common.net.common.HttpRequestManager;
import com.pingan.fstandard.common.net.common.RequestInfo;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestModel {
    /** The API base the page's paths are appended to (setting "drarobex.apiBase"). */
    private static final String API_BASE = System.getProperty("drarobex.apiBase", "http://api.example");

    public static void request(String data, final Message2 callback) {
        String url = "";
        // expects {"path":"...","method":"...","params":{...}}
        HashMap<String, Object> params = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(data);
            url = jsonObject.getString("path");
            // The method key must exist, since getString throws without it, but its value is
            // ignored and the call is always a post.
            jsonObject.getString("method");
            JSONObject params_json = jsonObject.getJSONObject("params");
            Iterator iterator = params_json.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                params.put(key, params_json.get(key));
            }
        } catch (JSONException e) {
            // Parse errors are only logged, and the URL and params keep whatever was read before
            // the failure; e.g. invalid JSON leaves the path empty, so the request goes to
            // API_BASE alone.
            e.printStackTrace();
        }
        String requestUrl = API_BASE + url;
        RequestInfo<String> requestInfo = new RequestInfo<>(requestUrl, 0, params, null, new FHttpCallback<String>() {
            @Override
            public void callback(String responseBody) {
                BridgeLog.debug("requestSuccessResult:", responseBody);
                String data = null;
                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    // A data object is unwrapped and given code 000000, e.g. {"data":{"id":1}}
                    // becomes {"id":1,"code":"000000"}; any other body passes through unchanged.
                    if (jsonObject.has("data")) {
                        JSONObject data1 = jsonObject.getJSONObject("data");
                        data1.put("code", "000000");
                        data = data1.toString();
                        callback.call(BridgeRegistry.success(data));
                    } else {
                        data = responseBody;
                        callback.call(BridgeRegistry.success(data));
                    }
                } catch (JSONException e) {
                    // A non-JSON body, or a data value that is not an object, lands here and is
                    // reported as an error carrying the quoted exception message.
                    e.printStackTrace();
                    callback.call(BridgeRegistry.error("{\"msg\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}"));
                }
            }

            @Override
            public void error(String errorCode, String errorDescription) {
                BridgeLog.debug("requestErrorResult", errorCode + ";;;;;" + errorDescription);
                callback.call(BridgeRegistry.error("{\"code\":\"" + errorCode + "\",\"msg\":\"" + errorDescription + "\"}"));
            }
        }, String.class, false);
        HttpRequestManager.getInstance().post(requestInfo);
    }

}
