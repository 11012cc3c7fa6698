/*
 * Stand-in (stubs/) under the obfuscated name the app uses for an image loader (MessageAdapter), handing on to
 * Universal Image Loader (a served package): a(context) the loader, a(resId) the image shown while loading and
 * on failure, a(view, url) display.
 */
package c.a.a;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class a_2 {

    private DisplayImageOptions options = new DisplayImageOptions.Builder().build();

    public static a_2 a(Context context) {
        return new a_2();
    }

    public void a(int resId) {
        options = new DisplayImageOptions.Builder().showImageOnLoading(resId).showImageForEmptyUri(resId)
                .showImageOnFail(resId).cacheInMemory(true).build();
    }

    public void a(ImageView view, String url) {
        ImageLoader.getInstance().displayImage(url, view, options);
    }
}
