/*
 * Immutable holder for a synchronous request's outcome. Every value is fixed at construction and
 * returned as given.
 */
package com.garnonia.hyperion.core.hfasynchttp.http.internal;

import com.garnonia.hyperion.core.hfasynchttp.http.HFRequest;
import com.garnonia.hyperion.core.hfasynchttp.http.i.HFResult;

import java.util.List;
import java.util.Map;

/**
 * 同步请求结果
 */
public class SimpleResult<T> implements HFResult<T> {
    private final HFRequest request;
    private final int statusCode;
    private final String message;
    private final T result;
    /**
     * The given map itself is stored, not a copy, so later changes by its owner show through
     * headers.
     */
    private final Map<String, List<String>> headers;
    /**
     * Null on success. When it is set, callers should read it instead of result.
     */
    private final Exception error;

    public SimpleResult(HFRequest request, int statusCode, String message, T result, Map<String, List<String>> headers, Exception error) {
        this.request = request;
        this.statusCode = statusCode;
        this.message = message;
        this.result = result;
        this.headers = headers;
        this.error = error;
    }

    @Override
    public T result() {
        return result;
    }

    @Override
    public HFRequest request() {
        return request;
    }

    @Override
    public int statusCode() {
        return statusCode;
    }

    @Override
    public String message() {
        return message;
    }

    @Override
    public Map<String, List<String>> headers() {
        return headers;
    }

    @Override
    public Exception error() {
        return error;
    }
}
