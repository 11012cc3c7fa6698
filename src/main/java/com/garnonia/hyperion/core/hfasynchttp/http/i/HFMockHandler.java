/*
 * Decides per request whether to skip the network, and supplies the response used in its place.
 */
package com.garnonia.hyperion.core.hfasynchttp.http.i;

import com.garnonia.hyperion.core.hfasynchttp.http.HFRequest;

import java.io.IOException;

/**
 * mock处理器：needMock为true的请求不发到网络，由mockResponse给出响应。
 */
public interface HFMockHandler {

    boolean needMock(HFRequest request);

    HFResponse mockResponse(HFRequest request) throws IOException;
}
