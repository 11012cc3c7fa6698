/*
 * Stand-in for the outside JS bridge library (stubs/): a WebView that joins a page's JavaScript to native
 * handlers. The page's side is one @JavascriptInterface method, JsBridgeNative.send(message), taking a JSON
 * message {handlerName, data, callbackId} (or {responseId, responseData} to answer a native call); it is
 * dispatched on the main thread to the handler registered under that name, or to the default handler.
 * Native messages and replies go to the page with evaluateJavascript, into window.JsBridge, which the
 * bridge injects when a page has finished loading.
 */
package com.bridge.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class JsBridge extends WebView {
    /** The name the page reaches the native side by. */
    public static final String INTERFACE_NAME = "JsBridgeNative";
    private static final String TAG = "JsBridge";
    /** The page's side: callHandler/registerHandler, and the entry native messages come in by. */
    private static final String PAGE_SCRIPT = "(function(){if(window.JsBridge){return;}"
            + "var cbs={},hs={},n=0;function str(d){return typeof d==='string'?d:JSON.stringify(d===undefined?null:d);}"
            + "window.JsBridge={callHandler:function(name,data,cb){var id=null;if(cb){id='cb_'+(++n);cbs[id]=cb;}"
            + "JsBridgeNative.send(JSON.stringify({handlerName:name,data:str(data),callbackId:id}));},"
            + "registerHandler:function(name,fn){hs[name]=fn;},"
            + "_handleMessageFromNative:function(json){var m=JSON.parse(json);"
            + "if(m.responseId){var cb=cbs[m.responseId];delete cbs[m.responseId];if(cb){cb(m.responseData);}return;}"
            + "var reply=function(d){if(m.callbackId){JsBridgeNative.send(JSON.stringify({responseId:m.callbackId,responseData:str(d)}));}};"
            + "var h=hs[m.handlerName];if(h){h(m.data,reply);}else{reply(null);}}};"
            + "document.dispatchEvent(new Event('JsBridgeReady'));})();";

    private final Map<String, MessageHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, Message2> responseCallbacks = new ConcurrentHashMap<>();
    private final AtomicLong callbackIds = new AtomicLong();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile MessageHandler defaultHandler;
    private PageStatusListener pageStatusListener;

    public JsBridge(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        addJavascriptInterface(new PageEntry(), INTERFACE_NAME);
        setWebViewClient(new BridgeClient());
    }

    public void setUserAgent(String userAgent) {
        getSettings().setUserAgentString(userAgent);
    }

    public void setPageStatusListener(PageStatusListener listener) {
        pageStatusListener = listener;
    }

    public void registerHandler(String name, MessageHandler handler) {
        handlers.put(name, handler);
    }

    /** Answers the page's messages for names that have no handler. */
    public void setDefaultHandler(MessageHandler handler) {
        defaultHandler = handler;
    }

    /** Sends data to the page's handler called name; its reply, if any, goes to responseCallback. */
    public void callHandler(String name, String data, Message2 responseCallback) {
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", name);
            message.put("data", data);
            if (responseCallback != null) {
                String id = "native_" + callbackIds.incrementAndGet();
                responseCallbacks.put(id, responseCallback);
                message.put("callbackId", id);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        sendToPage(message);
    }

    /** The page's message, on the main thread. */
    void dispatch(String json) {
        final JSONObject message;
        try {
            message = new JSONObject(json);
        } catch (JSONException e) {
            BridgeLog.debug(TAG, "not a bridge message: " + json);
            return;
        }
        if (message.has("responseId")) {
            Message2 callback = responseCallbacks.remove(message.optString("responseId"));
            if (callback != null) {
                callback.call(message.isNull("responseData") ? null : message.optString("responseData"));
            }
            return;
        }
        String name = message.optString("handlerName");
        final String callbackId = message.isNull("callbackId") ? null : message.optString("callbackId");
        MessageHandler handler = handlers.get(name);
        if (handler == null) {
            handler = defaultHandler;
        }
        BridgeLog.debug(TAG, "page calls " + name + (handler == null ? " (no handler)" : ""));
        if (handler == null) {
            return;
        }
        handler.handler(message.isNull("data") ? null : message.optString("data"), new Message2() {
            @Override
            public void call(String data) {
                if (callbackId == null) {
                    return;
                }
                JSONObject reply = new JSONObject();
                try {
                    reply.put("responseId", callbackId);
                    reply.put("responseData", data);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                sendToPage(reply);
            }
        });
    }

    /** Hands a message to the page's window.JsBridge on the main thread (replies may come from any). */
    private void sendToPage(JSONObject message) {
        final String script = "window.JsBridge&&window.JsBridge._handleMessageFromNative("
                + JSONObject.quote(message.toString()) + ");";
        Runnable send = new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script, null);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            send.run();
        } else {
            mainHandler.post(send);
        }
    }

    /** The page's side of the bridge: window.JsBridgeNative. */
    public class PageEntry {
        @JavascriptInterface
        public void send(final String message) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch(message);
                }
            });
        }
    }

    private class BridgeClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (pageStatusListener != null) {
                pageStatusListener.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            view.evaluateJavascript(PAGE_SCRIPT, null);
            if (pageStatusListener != null) {
                pageStatusListener.onPageFinished(view, url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (pageStatusListener != null) {
                pageStatusListener.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (pageStatusListener != null) {
                pageStatusListener.onReceivedSslError(view, handler, error);
            } else {
                handler.cancel();
            }
        }
    }
}
