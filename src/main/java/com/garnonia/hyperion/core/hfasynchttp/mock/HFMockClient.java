/*
 * Runs requests that the HFMockHandler chooses to fake. mockCall wraps one in an HFMockCall.
 * mockMethod executes that call on the executor and parses the response with the same
 * HFResponseFactory as real requests, so status checks and result types behave the same.
 */
package com.garnonia.hyperion.core.hfasynchttp.mock;

import com.garnonia.hyperion.core.hfasynchttp.http.HFRequest;
import com.garnonia.hyperion.core.hfasynchttp.http.HFResponseFactory;
import com.garnonia.hyperion.core.hfasynchttp.http.i.HFMockHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Response;

/**
 * 执行mock请求：响应来自HFMockHandler，解析与网络请求相同。
 */
public class HFMockClient {
    private final HFResponseFactory factory;
    private final HFMockHandler handler;
    private final ExecutorService executorService;

    public HFMockClient(HFResponseFactory factory, HFMockHandler handler) {
        // A cached pool creates threads on demand and reuses idle ones.
        this(factory, handler, Executors.newCachedThreadPool());
    }

    public HFMockClient(HFResponseFactory factory, HFMockHandler handler, ExecutorService executorService) {
        this.factory = factory;
        this.handler = handler;
        this.executorService = executorService;
    }

    public boolean needMock(HFRequest request) {
        // Without a handler nothing is mocked.
        return handler != null && handler.needMock(request);
    }

    public HFMockCall mockCall(HFRequest request) {
        return new HFMockCall(request, handler);
    }

    /**
     * 在线程池中执行mock请求，结果交给回调
     */
    public <T> void mockMethod(final HFMockCall call, final HFResponseFactory.HFTypedCallback<T> callback) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                HFRequest request = call.hfRequest();
                Response response;
                T result;
                try {
                    response = call.execute();
                    // Errors from the handler, from a canceled or repeated call, or from parsing
                    // all go to onFailed. onSuccess runs on the pool thread.
                    result = factory.parseResponse(request, response, callback.resultType());
                } catch (Exception e) {
                    callback.onFailed(e, request);
                    return;
                }
                callback.onSuccess(result, response.headers().toMultimap(), request);
            }
        });
    }
}
