package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;

import java.io.IOException;

/**
 * Thread that performs image loading.
 */
class ImageLoadTask implements Runnable {
    /**
     * The ImageLoader instance.
     */
    final ImageLoader loader;
    /**
     * The description of data that needs to be loaded.
     */
    ImageRequest request;

    /**
     * Construction with initial values.
     *
     * @param loader  The instance of ImageLoader.
     * @param request The image request that needs to be handled.
     */
    ImageLoadTask(ImageLoader loader, ImageRequest request) {
        this.loader = loader;
        this.request = request;
    }

    /**
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // Only IOException from loading is caught; it is logged and the request is dropped without
        // anything being displayed.
        try {
            // Load… if not stale.
            if (loader.isRequestStale(request)) {
                return;
            }

            // Staleness is checked before and after this load because the request can be
            // superseded while the bitmap loads.
            Bitmap bmp = loader.loadBitmap(request.uri, request.size);

            // Check if stale.
            if (loader.isRequestStale(request) || bmp == null) {
                return;
            }

            // Recreate the memory cache if it was destroyed.
            if (ImageLoader.memoryCache == null) {
                // The put below relies on initialize() leaving memoryCache non-null.
                loader.initialize();
            }

            // Add image to cache.
            ImageLoader.memoryCache.putBitmap(request.uri, bmp);

            // Create display runnable.
            BitmapDisplayRunnable runnable = new BitmapDisplayRunnable(loader, bmp, request);
            // The view's context must be an Activity; any other context makes this cast throw
            // ClassCastException.
            Activity activity = (Activity) request.imageView.getContext();

            // Run on UI thread.
            activity.runOnUiThread(runnable);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
