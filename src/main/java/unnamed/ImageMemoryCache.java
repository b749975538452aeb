package unnamed;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.util.Log;

/**
 * Size-bounded cache of bitmaps keyed by Uri. getBitmap and putBitmap lock on the cache object.
 */
public class ImageMemoryCache {

    /**
     * The logging tag.
     */
    private final String logTag = "ImageMemoryCache";

    /**
     * The LRU cache for loaded images.
     */
    private LruCache<Uri, Bitmap> cache;

    /**
     * Initializes the LRU cache according to phone's available amount of memory.
     */
    public ImageMemoryCache() {
        cache = null;
        if (cache == null) {
            // The budget is in kilobytes. For example, a 64 MB heap gives 65536 KB, so the cache
            // gets 4096 KB.
            int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            int cacheSize = maxMemory / 16;
            Log.d(logTag, "Created LruCache of size: " + maxMemory);
            cache = new BitmapLruCache(this, cacheSize);
        }
    }

    /**
     * Returns the bitmap for provided uri; null if no cached bitmap exist.
     *
     * @param uri The URI of the bitmap.
     * @return Bitmap.
     */
    public Bitmap getBitmap(Uri uri) {
        synchronized (cache) {
            Bitmap bmp = cache.get(uri);

            if (bmp == null) {
                Log.d(logTag, "Did NOT get bitmap of " + uri + " from LruCache");
            } else {
                Log.d(logTag, "Did get bitmap of " + uri + " from LruCache");
            }

            return bmp;
        }
    }

    /**
     * Clears LRU cache.
     */
    public void evictAll() {
        if (cache != null) {
            cache.evictAll();
            Log.d(logTag, "Evicting all from LruCache");
        }
    }

    /**
     * Adding a bitmap into cache.
     *
     * @param uri The URI of the bitmap.
     * @param bmp The target bitmap image.
     */
    public void putBitmap(Uri uri, Bitmap bmp) {
        synchronized (cache) {
            // getBitmap re-enters the same monitor, which Java allows. An existing entry for a uri
            // is never replaced.
            if (getBitmap(uri) == null) {
                Log.d(logTag, "Adding Bitmap of " + uri + " to LruCache");
                cache.put(uri, bmp);
            }
        }
    }

}
