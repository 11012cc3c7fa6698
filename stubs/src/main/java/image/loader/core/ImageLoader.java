/*
 * Stand-in (stubs/) for the chat list's image loader library (image.loader.core), handing on to Universal
 * Image Loader (a served package): getInstance(context), setDefaultImage(resId) shown while loading and on
 * failure, displayImage(view, url).
 */
package image.loader.core;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class ImageLoader {

    private static ImageLoader instance;
    private DisplayImageOptions options = new DisplayImageOptions.Builder().build();

    private ImageLoader() {
    }

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public void setDefaultImage(int resId) {
        options = defaultImageOptions(resId);
    }

    public void displayImage(ImageView view, String url) {
        display(view, url, options);
    }

    /** Options showing resId while loading, for an empty url and on failure, kept in memory (also used by c.a.a.a_2). */
    public static DisplayImageOptions defaultImageOptions(int resId) {
        return new DisplayImageOptions.Builder().showImageOnLoading(resId).showImageForEmptyUri(resId)
                .showImageOnFail(resId).cacheInMemory(true).build();
    }

    /** Shows url in view through Universal Image Loader (also used by c.a.a.a_2). */
    public static void display(ImageView view, String url, DisplayImageOptions options) {
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, view, options);
    }
}
