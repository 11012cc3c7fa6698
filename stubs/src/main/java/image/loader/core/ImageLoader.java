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
        options = new DisplayImageOptions.Builder().showImageOnLoading(resId).showImageForEmptyUri(resId)
                .showImageOnFail(resId).cacheInMemory(true).build();
    }

    public void displayImage(ImageView view, String url) {
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, view, options);
    }
}
