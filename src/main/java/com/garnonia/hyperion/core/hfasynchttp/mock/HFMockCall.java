/*
 * Implements okhttp's Call without any network. execute asks the HFMockHandler for an HFResponse
 * and rebuilds it as an okhttp Response, so the normal response parsing can run on it. A call runs
 * at most once and can be canceled before it starts.
 */
package com.garnonia.hyperion.core.hfasynchttp.mock;

import com.garnonia.hyperion.core.hfasynchttp.http.HFRequest;
import com.garnonia.hyperion.core.hfasynchttp.http.i.HFMockHandler;
import com.garnonia.hyperion.core.hfasynchttp.http.i.HFResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Timeout;

/**
 * 不走网络的Call：执行时由HFMockHandler给出响应。
 */
public class HFMockCall implements Call {
    private final HFRequest hfRequest;
    private final HFMockHandler handler;
    private volatile boolean executed;
    private volatile boolean canceled;

    HFMockCall(HFRequest hfRequest, HFMockHandler handler) {
        this.hfRequest = hfRequest;
        this.handler = handler;
    }

    public HFRequest hfRequest() {
        return hfRequest;
    }

    @Override
    public Request request() {
        // Built anew on each call from the HFRequest's url and tag. The Response built in execute
        // uses it too.
        return new Request.Builder().url(hfRequest.url()).tag(hfRequest.tag()).build();
    }

    @Override
    public Response execute() throws IOException {
        // Checks and sets the flag under the lock, so two threads cannot both run the same call.
        synchronized (this) {
            if (executed) {
                throw new IllegalStateException("Already Executed");
            }
            executed = true;
        }
        // Only a cancel before this point has any effect; the handler call itself is not
        // interrupted.
        if (canceled) {
            throw new IOException("Canceled");
        }
        HFResponse mock = handler.mockResponse(hfRequest);
        Headers.Builder headers = new Headers.Builder();
        if (mock.headers() != null) {
            for (Map.Entry<String, List<String>> entry : mock.headers().entrySet()) {
                // Each value of a multi-valued header becomes its own header line.
                for (String value : entry.getValue()) {
                    headers.add(entry.getKey(), value);
                }
            }
        }
        // A null message becomes empty, since okhttp's builder rejects a null message. A null body
        // becomes a zero-length one, so the response always carries a body.
        return new Response.Builder()
                .request(request())
                .protocol(Protocol.HTTP_1_1)
                .code(mock.code())
                .message(mock.message() == null ? "" : mock.message())
                .headers(headers.build())
                .body(mock.body() == null ? ResponseBody.create(null, new byte[0]) : mock.body())
                .build();
    }

    /** Mocked async requests run through HFMockClient.mockMethod, never through this. */
    @Override
    public void enqueue(Callback responseCallback) {
        throw new UnsupportedOperationException("HFMockClient.mockMethod runs mocked async requests");
    }

    @Override
    public void cancel() {
        canceled = true;
    }

    @Override
    public boolean isExecuted() {
        return executed;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public Timeout timeout() {
        return Timeout.NONE;
    }

    @Override
    public Call clone() {
        // Returns a fresh call, neither executed nor canceled, for the same request and handler.
        return new HFMockCall(hfRequest, handler);
    }
}
