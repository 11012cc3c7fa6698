package com.pingan.fstandard.common.net.callback;

/**
 * The answer to one request, on the main thread: callback with the parsed reply, or error with a code
 * and message (HTTP status, or "-1" when the request failed, "-2" when the reply could not be read).
 */
public interface FHttpCallback<T> {
    void callback(T response);

    void error(String code, String message);
}
