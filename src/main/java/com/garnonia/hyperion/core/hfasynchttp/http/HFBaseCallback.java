package com.garnonia.hyperion.core.hfasynchttp.http;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * Callback that delivers the response as a String with an int status code.
 */
@Deprecated
public abstract class HFBaseCallback extends HFResponseFactory.HFTypedCallback<String> {

    /**
     * Fixed to String so the response is delivered as text; final so subclasses cannot change it.
     */
    @Override
    public final Type resultType() {
        return String.class;
    }

    @Override
    public void onSuccess(String t, Map<String, List<String>> headers, HFRequest request) {
        // The typed success path carries no status code, so 200 is always passed.
        onSuccess(t, headers, 200);
    }

    @Override
    public void onFailed(Exception e, HFRequest request) {
        // HTTP errors keep their own code and message; any other exception reports -1 with its
        // localized message. Headers are always null on failure.
        if (e instanceof HFHttpException) {
            HFHttpException ex = (HFHttpException) e;
            onFail(ex.getMessage(), null, ex.getCode());
        } else {
            onFail(e.getLocalizedMessage(), null, -1);
        }
    }

    /**
     * http successed callback
     *
     * @param content http content, format string
     * @param headers response headers.
     * @param code    http status code, 200 for success request.
     */
    public abstract void onSuccess(String content, Map<String, List<String>> headers, int code);

    /**
     * http failed callback.
     *
     * @param content http error message.
     * @param headers response headers, null on failure.
     * @param code    http status code, -1 when the failure is not an http error.
     */
    public abstract void onFail(String content, Map<String, List<String>> headers, int code);

}
