/*
 * Notified when a request starts and when it ends. haveError also covers non-2xx responses.
 */
package com.garnonia.hyperion.core.hfasynchttp.http.i;

import com.garnonia.hyperion.core.hfasynchttp.http.HFRequest;

/**
 * 请求开始和结束的监听
 */
public interface HFRequestListener {

    void onRequestStart(HFRequest request);

    /**
     * @param haveError 请求失败（网络错误或非2xx状态码）时为true
     */
    void onRequestEnd(HFRequest request, boolean haveError);
}
