/*
 * Bridges okhttp's asynchronous Callback to an HFTypedCallback. Each outcome is first reported to
 * the HFRequestListener, and then HFResponseFactory parses the response into the callback's result
 * type. Both callbacks run on the thread okhttp calls back on.
 */
package com.garnonia.hyperion.core.hfasynchttp.http.internal;

import com.garnonia.hyperion.core.hfasynchttp.http.HFRequest;
import com.garnonia.hyperion.core.hfasynchttp.http.HFResponseFactory;
import com.garnonia.hyperion.core.hfasynchttp.http.i.HFRequestListener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * okhttp回调转为HFTypedCallback：响应按回调的结果类型解析，请求结束报告给监听。
 */
public class CallbackAdapter<T> implements Callback {
    private final HFResponseFactory.HFTypedCallback<T> callback;
    private final HFRequest request;
    private final HFResponseFactory factory;
    private final HFRequestListener listener;

    public CallbackAdapter(HFResponseFactory.HFTypedCallback<T> callback, HFRequest request, HFResponseFactory factory, HFRequestListener listener) {
        this.callback = callback;
        this.request = request;
        this.factory = factory;
        this.listener = listener;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        listener.onRequestEnd(request, true);
        callback.onFailed(e, request);
    }

    @Override
    public void onResponse(Call call, Response response) {
        // A non-2xx response counts as an error here. parseResponse then throws HFHttpException,
        // which reaches onFailed.
        listener.onRequestEnd(request, !response.isSuccessful());
        T result;
        try {
            result = factory.parseResponse(request, response, callback.resultType());
        } catch (Exception e) {
            callback.onFailed(e, request);
            return;
        }
        // This call sits outside the try, so an exception thrown by onSuccess is not turned into
        // onFailed.
        callback.onSuccess(result, response.headers().toMultimap(), request);
    }
}
