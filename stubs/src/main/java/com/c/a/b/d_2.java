/*
 * Stand-in under the obfuscated name the app uses for Universal Image Loader's ImageLoader (a served
 * package): a() is the shared loader, a(uri) loads an image synchronously.
 */
package com.c.a.b;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.ImageLoader;

public class d_2 {
    private static final d_2 INSTANCE = new d_2();

    public static d_2 a() {
        return INSTANCE;
    }

    public Bitmap a(String uri) {
        return ImageLoader.getInstance().loadImageSync(uri);
    }
}
