/*
 * Stand-in for the outside JS bridge library (stubs/): the static face of the bridge - handler
 * registration on a JsBridge, native calls into the page, the success/error reply envelopes and the
 * debug switch.
 */
package com.bridge.util;

import com.bridge.core.BridgeLog;
import com.bridge.core.JsBridge;
import com.bridge.core.Message2;
import com.bridge.core.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BridgeRegistry {
    public static final String CODE_SUCCESS = "0";
    public static final String CODE_ERROR = "-1";

    public static void setDebugEnabled(boolean enabled) {
        BridgeLog.setEnabled(enabled);
    }

    public static void registerHandler(JsBridge bridge, String name, MessageHandler handler) {
        bridge.registerHandler(name, handler);
    }

    /** The default handler: it answers the page's messages for names that have no handler. */
    public static void registerHandler(JsBridge bridge, MessageHandler defaultHandler) {
        bridge.setDefaultHandler(defaultHandler);
    }

    public static void callHandler(JsBridge bridge, String name, Message2 responseCallback) {
        bridge.callHandler(name, null, responseCallback);
    }

    public static void callHandler(JsBridge bridge, String name, String data, Message2 responseCallback) {
        bridge.callHandler(name, data, responseCallback);
    }

    /** {"code":"0","msg":"success","data":data}; data is embedded as JSON when it is JSON, else as text. */
    public static String success(String data) {
        return envelope(CODE_SUCCESS, "success", data);
    }

    /** {"code":"-1","msg":"error","data":data}. */
    public static String error(String data) {
        return envelope(CODE_ERROR, "error", data);
    }

    private static String envelope(String code, String msg, String data) {
        JSONObject reply = new JSONObject();
        try {
            reply.put("code", code);
            reply.put("msg", msg);
            reply.put("data", asJson(data));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return reply.toString();
    }

    private static Object asJson(String data) {
        if (data == null) {
            return JSONObject.NULL;
        }
        try {
            JSONTokener tokener = new JSONTokener(data);
            Object value = tokener.nextValue();
            if (tokener.more() || value instanceof String) {
                return data;
            }
            return value;
        } catch (JSONException e) {
            return data;
        }
    }
}
