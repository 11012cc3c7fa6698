/*
 * Plug-in converter for result types the factory does not handle itself. isSupported is asked
 * first.
 */
package com.garnonia.hyperion.core.hfasynchttp.http.i;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * 自定义响应解析器，通过HFHttpClient.registerResponseParser注册；
 * 请求结果类型不是内置类型（String、InputStream、byte[]、File）时，由第一个支持该类型的解析器解析。
 */
public interface HFResponseParser {

    boolean isSupported(Type type);

    <T> T parseResponse(HFResponse response, Type type) throws IOException;
}
