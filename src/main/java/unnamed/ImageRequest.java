package unnamed;

import android.net.Uri;
import android.widget.ImageView;

/**
 * A class that holds the state of an image load request. The actual data loading is performed
 * on a background thread.
 */
class ImageRequest {

    /**
     * The image loader.
     */
    final ImageLoader loader;

    /**
     * The file Uri of the image.
     */
    public Uri uri;

    /**
     * The image view to display to.
     */
    public ImageView imageView;

    /**
     * Flag of thumbnail size.
     */
    public int size;

    /**
     * Instantiation and setting initial values to fields.
     *
     * @param loader    The loader used.
     * @param uri       The file Uri of the image.
     * @param imageView The view to display to.
     * @param size      Flag of thumbnail size.
     */
    public ImageRequest(ImageLoader loader, Uri uri, ImageView imageView, int size) {
        // uri, imageView and size are read later by ImageLoadTask on a background thread, so they
        // describe the load when it runs, not when the request was built.
        this.loader = loader;
        this.uri = uri;
        this.imageView = imageView;
        this.size = size;
    }
}
