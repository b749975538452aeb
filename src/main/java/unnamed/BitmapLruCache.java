package unnamed;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.util.LruCache;

/**
 * Sizes entries in kilobytes to match the kilobyte budget given by ImageMemoryCache.
 */
class BitmapLruCache extends LruCache<Uri, Bitmap> {

    /**
     * The Memory Cache.
     */
    final ImageMemoryCache imageCache;

    /**
     * Instantiating the cache.
     *
     * @param imageCache Current image cache.
     * @param size       The size of the cache.
     */
    BitmapLruCache(ImageMemoryCache imageCache, int size) {
        super(size);
        this.imageCache = imageCache;
    }

    /**
     * @param path The image path to be cached.
     * @param bmp  The target bitmap image.
     * @return Size of the bitmap in kilobytes.
     */
    protected int bitmapSize(Uri path, Bitmap bmp) {
        // Integer division, e.g. 4000 row bytes times 300 rows gives 1171 KB. Bitmaps under 1024
        // bytes count as 0.
        return bmp.getRowBytes() * bmp.getHeight() / 1024;
    }

    @Override
    protected int sizeOf(Uri path, Bitmap bmp) {
        return this.bitmapSize(path, bmp);
    }

}
