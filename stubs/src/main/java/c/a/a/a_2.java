/*
 * Stand-in (stubs/) under the obfuscated name the app uses for an image loader (MessageAdapter), handing on to
 * Universal Image Loader (a served package) as the image.loader.core stand-in does: a(context) the loader, a(resId) the image shown while loading and
 * on failure, a(view, url) display.
 */
package c.a.a;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import image.loader.core.ImageLoader;

public class a_2 {

    private DisplayImageOptions options = new DisplayImageOptions.Builder().build();

    public static a_2 a(Context context) {
        return new a_2();
    }

    public void a(int resId) {
        options = ImageLoader.defaultImageOptions(resId);
    }

    public void a(ImageView view, String url) {
        ImageLoader.display(view, url, options);
    }
}
