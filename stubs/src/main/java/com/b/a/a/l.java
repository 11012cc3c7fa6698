/*
 * Stand-in under the obfuscated name the app uses for loopj's RequestParams (a served package):
 * a(key, value) puts a form value or a file.
 */
package com.b.a.a;

import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

public class l extends RequestParams {

    public void a(String key, String value) {
        put(key, value);
    }

    public void a(String key, int value) {
        put(key, value);
    }

    public void a(String key, long value) {
        put(key, value);
    }

    public void a(String key, Object value) {
        put(key, value == null ? null : String.valueOf(value));
    }

    public void a(String key, File file) throws FileNotFoundException {
        put(key, file);
    }
}
