/*
 * Immutable description of one request, carried from the caller to HttpRequestManager. The type
 * parameter ties the callback to the class the reply is read as, so the parsed result the callback
 * receives has the type the caller asked for.
 */
package com.pingan.fstandard.common.net.common;

import com.pingan.fstandard.common.net.callback.FHttpCallback;

import java.util.Map;

/**
 * One request for HttpRequestManager: the URL, a caller's flag, form parameters, extra headers (may be
 * null), the callback, the class the reply is read as (String for the body as it is) and whether a
 * cached reply may answer it.
 */
public class RequestInfo<T> {
    private final String url;
    private final int flag;
    /**
     * Values may be of any type; the map's declared type does not restrict them.
     */
    private final Map<String, ?> params;
    private final Map<String, String> headers;
    private final FHttpCallback<T> callback;
    private final Class<T> responseClass;
    private final boolean useCache;

    /**
     * The maps are stored as given, not copied, so changes the caller makes to them later are
     * visible through the getters.
     */
    public RequestInfo(String url, int flag, Map<String, ?> params, Map<String, String> headers,
                       FHttpCallback<T> callback, Class<T> responseClass, boolean useCache) {
        this.url = url;
        this.flag = flag;
        this.params = params;
        this.headers = headers;
        this.callback = callback;
        this.responseClass = responseClass;
        this.useCache = useCache;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, ?> getParams() {
        return params;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public FHttpCallback<T> getCallback() {
        return callback;
    }

    public Class<T> getResponseClass() {
        return responseClass;
    }

    public boolean isUseCache() {
        return useCache;
    }
}
