package com.garnonia.hyperion.core.hfasynchttp.http.i;

import com.garnonia.hyperion.core.hfasynchttp.http.HFRequest;

import java.util.List;
import java.util.Map;

/**
 * 异步请求的回调接口，T为请求结果的类型。
 *
 * @param <T> result type
 */
public interface HFCallback<T> {

    /**
     * 请求成功
     *
     * @param result  请求结果
     * @param headers 响应头
     * @param request 请求对象
     */
    void onSuccess(T result, Map<String, List<String>> headers, HFRequest request);

    /**
     * 请求失败
     *
     * @param e       失败原因，HTTP错误为{@link com.garnonia.hyperion.core.hfasynchttp.http.HFHttpException}
     * @param request 请求对象
     */
    void onFailed(Exception e, HFRequest request);
}
