/*
 * Stand-in under the obfuscated name the app uses for loopj's AsyncHttpClient (android-async-http 1.4.6,
 * a served package): a thin subclass; both call forms post the form to the URL.
 */
package com.b.a.a;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

public class a_2 extends AsyncHttpClient {

    /** POST url with params. */
    public RequestHandle a(String url, RequestParams params, ResponseHandlerInterface handler) {
        return post(url, params, handler);
    }

    /** POST url with params. */
    public RequestHandle request(String url, RequestParams params, ResponseHandlerInterface handler) {
        return post(url, params, handler);
    }
}
