/*
 * Stand-in (stubs/) for the chat list's image loader library (image.loader.core): the in-memory image cache,
 * which is Universal Image Loader's (a served package) memory cache.
 */
package image.loader.core;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;

public class ImageMemoryCache {

    private final MemoryCache cache;

    public ImageMemoryCache() {
        cache = com.nostra13.universalimageloader.core.ImageLoader.getInstance().getMemoryCache();
    }
}
