/*
 * Reloads the bridge view at a route, taken from the page's payload, under the Router base, then
 * replies with the resulting URL.
 */
package com.drarobex.sdk.Module;

import com.bridge.core.JsBridge;
import com.bridge.core.Message2;
import com.bridge.util.BridgeRegistry;
import com.drarobex.sdk.Model.Router;

import org.json.JSONException;
import org.json.JSONObject;

public class reloadPageModule {
    /**
     * Static, so if parsing fails the page from the previous call is reused.
     */
    static String page;

    public static void reloadPage(String data, final Message2 callback, JsBridge mWebView) {
        // expects {"page":"<route>"}
        try {
            JSONObject jsonObject = new JSONObject(data);
            page = jsonObject.getString("page");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = Router.getUrl(page);
        mWebView.loadUrl(url);
        callback.call(BridgeRegistry.success("{\"reloadPage\":\"" + url + "\"}"));
    }
}
