/*
 * Signals a non-2xx response and carries its status code next to the message, so callers can
 * branch on getCode.
 */
package com.garnonia.hyperion.core.hfasynchttp.http;

import java.io.IOException;

/**
 * 服务器返回了非2xx的状态码
 */
public class HFHttpException extends IOException {
    private final int code;

    public HFHttpException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * @return HTTP状态码
     */
    public int getCode() {
        return code;
    }
}
