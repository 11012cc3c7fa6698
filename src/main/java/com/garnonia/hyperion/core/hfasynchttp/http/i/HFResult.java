/*
 * Outcome of a synchronous request: status, message, headers, and either a result or the error.
 */
package com.garnonia.hyperion.core.hfasynchttp.http.i;

import com.garnonia.hyperion.core.hfasynchttp.http.HFRequest;

import java.util.List;
import java.util.Map;

/**
 * 同步请求的结果：成功时result()为结果，失败时error()为异常。
 *
 * @param <T> result type
 */
public interface HFResult<T> {

    T result();

    HFRequest request();

    int statusCode();

    String message();

    Map<String, List<String>> headers();

    Exception error();
}
