/*
 * Response view given to custom parsers, exposing status, headers and the okhttp body. It is also
 * the form that mock handlers return.
 */
package com.garnonia.hyperion.core.hfasynchttp.http.i;

import com.garnonia.hyperion.core.hfasynchttp.http.HFRequest;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

/**
 * 响应对象，交给{@link HFResponseParser}解析，也是{@link HFMockHandler}返回的模拟响应。
 */
public interface HFResponse {

    HFRequest request();

    int code();

    String message();

    Map<String, List<String>> headers();

    ResponseBody body();
}
