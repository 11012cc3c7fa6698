/*
 * Converts HTTP response text into model objects with HFJson for the shared HTTP client. PatchApi
 * registers the single instance once, and isSupported limits it to classes whose names start with
 * the core package prefix.
 */
package com.garnonia.hyperion.core.hfhotfix;

import com.garnonia.hyperion.core.hfasynchttp.http.HFRequest;
import com.garnonia.hyperion.core.hfasynchttp.http.HFStringParser;
import com.garnonia.hyperion.core.hfjson.HFJson;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * json转换类
 */
public class JsonResponseParser extends HFStringParser {

    public final static JsonResponseParser instance = new JsonResponseParser();

    private JsonResponseParser() {
        super();
    }

    @Override
    protected <T> T parseResponse(HFRequest request, String respText, Type type) throws IOException {
        // The unchecked cast to Class holds because isSupported only accepts Class types.
        return HFJson.parse(respText, (Class<T>) type);
    }

    @Override
    public boolean isSupported(Type type) {
        return (type instanceof Class && ((Class<?>) type).getName().startsWith("com.garnonia.hyperion.core"));
    }
}
