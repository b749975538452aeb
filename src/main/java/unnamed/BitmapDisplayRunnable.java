package unnamed;

import android.graphics.Bitmap;

import com.lorsalix.retinet.smile.R;

/*
 * Handles displaying the bitmap.
 * It is assumed that passing a null bitmap indicates an image load failure.
 */
class BitmapDisplayRunnable implements Runnable {
    /**
     * Sets the ImageView, so it has to run on the thread that owns the view.
     */
    Bitmap bitmap;
    ImageRequest request;
    final ImageLoader loader;

    public BitmapDisplayRunnable(ImageLoader loader, Bitmap bitmap, ImageRequest request) {
        this.loader = loader;
        this.bitmap = bitmap;
        this.request = request;
    }

    @Override
    public void run() {
        // Apply a loaded bitmap to the view only if the view's expected image URI has not been updated
        // (If it has, a new worker has been assigned to display its own thing.)
        if (loader.isRequestStale(request)) return;

        // A null bitmap shows the same stub image the loader uses as its placeholder.
        if (bitmap != null) {
            request.imageView.setImageBitmap(bitmap);
        } else {
            request.imageView.setImageResource(R.drawable.smile_loader_stub_light_transparent);
        }
    }
}
