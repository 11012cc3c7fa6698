/*
 * Stand-in under the obfuscated name the app uses for loopj's TextHttpResponseHandler (a served package):
 * a(int, int) progress, a(int, Header[], String) success, a(int, Header[], String, Throwable) failure.
 */
package com.b.a.a;

import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

public abstract class p extends TextHttpResponseHandler {

    /** Upload/download progress. */
    public void a(int bytesWritten, int totalSize) {
    }

    public abstract void a(int statusCode, Header[] headers, String responseString);

    public abstract void a(int statusCode, Header[] headers, String responseString, Throwable throwable);

    @Override
    public void onProgress(int bytesWritten, int totalSize) {
        a(bytesWritten, totalSize);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        a(statusCode, headers, responseString);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        a(statusCode, headers, responseString, throwable);
    }
}
