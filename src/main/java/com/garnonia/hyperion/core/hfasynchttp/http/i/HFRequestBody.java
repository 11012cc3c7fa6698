/*
 * Wraps an okhttp RequestBody built from bytes. raw hands the okhttp body to the client.
 */
package com.garnonia.hyperion.core.hfasynchttp.http.i;

import okhttp3.RequestBody;

/**
 * 请求体，包装okhttp的RequestBody
 */
public final class HFRequestBody {
    private final RequestBody body;

    private HFRequestBody(RequestBody body) {
        this.body = body;
    }

    public static HFRequestBody create(HFMediaType mediaType, byte[] content) {
        // A null media type gives a body without a content type.
        return new HFRequestBody(RequestBody.create(mediaType == null ? null : mediaType.raw(), content));
    }

    public RequestBody raw() {
        return body;
    }
}
