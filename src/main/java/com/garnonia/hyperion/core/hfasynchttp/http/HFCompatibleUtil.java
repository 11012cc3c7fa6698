/*
 * Lets callers that expect a String keep working when a request downloads into a file. For any
 * request with download params, a String callback is wrapped so it receives the file's absolute
 * path, a String result type becomes File, and a File result is presented as its path. Every other
 * request passes through unchanged.
 */
package com.garnonia.hyperion.core.hfasynchttp.http;

import com.garnonia.hyperion.core.hfasynchttp.http.i.HFResult;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * Adapts String callbacks and results to downloads, which produce a File.
 */
public class HFCompatibleUtil {

    /**
     * Example: a download request with a callback whose resultType is String gets a wrapper
     * reporting File, so a file delivered as /d/a.zip reaches the callback as that path string.
     */
    public static <T> HFResponseFactory.HFTypedCallback<?> compatible(final HFRequest request, final HFResponseFactory.HFTypedCallback<T> callback) {
        if (request.downloadParams() != null && String.class.equals(callback.resultType()))
            return new HFResponseFactory.HFTypedCallback<File>() {
                @Override
                public void onSuccess(File t, Map<String, List<String>> headers, HFRequest request) {
                    onSuccessFile(t, headers, request);
                }

                @SuppressWarnings("unchecked")
                public void onSuccessFile(File t, Map<String, List<String>> headers, HFRequest request) {
                    // The cast holds because the check above admits only callbacks whose result
                    // type is String.
                    callback.onSuccess((T) t.getAbsolutePath(), headers, request);
                }

                @Override
                public void onFailed(Exception e, HFRequest request) {
                    callback.onFailed(e, request);
                }

                @Override
                public Type resultType() {
                    return File.class;
                }
            };
        else
            return callback;
    }

    public static Type compatible(HFRequest request, Type type) {
        // Gives the type the response should be parsed into: File for a String download, otherwise
        // the given type.
        if (request.downloadParams() != null && type == String.class) {
            return File.class;
        }
        return type;
    }

    @SuppressWarnings("unchecked")
    public static <T> HFResult<T> compatibleResult(final HFRequest request, Type type, final HFResult<?> original) {
        if (request.downloadParams() != null && type == String.class) {
            return (HFResult<T>) new HFResult<String>() {

                @Override
                public String result() {
                    return pathResult();
                }

                @Override
                public HFRequest request() {
                    return original.request();
                }

                // A null file result yields a null path rather than an exception; every other
                // accessor delegates to original.
                public String pathResult() {
                    File file = (File) original.result();
                    return file == null ? null : file.getAbsolutePath();
                }

                @Override
                public int statusCode() {
                    return original.statusCode();
                }

                @Override
                public String message() {
                    return original.message();
                }

                @Override
                public Map<String, List<String>> headers() {
                    return original.headers();
                }

                @Override
                public Exception error() {
                    return original.error();
                }
            };
        } else
            return (HFResult<T>) original;
    }
}
