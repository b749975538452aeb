package unnamed;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import com.lorsalix.retinet.smile.R;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Asynchronous image loading utility. Implements a very simple asynchronous
 * worker thread request queue model and handles missing image content with an stub image.
 */
public class ImageLoader {

	/**
	 * The cache and executor are static and shared by every ImageLoader. Calling shutdown on one
	 * instance clears both for all instances, and later calls recreate them.
	 */
	static ImageMemoryCache memoryCache = null; // Memory cache for bitmaps
	private static ExecutorService executor = null; // Thread pool for image load requests

	/*
	 * Stores an association between an imageView and its image Uri.
	 * Note the WeakHashMap type so it plays well with garbage collection.
	 */
	private Map<ImageView, Uri> imageUris = Collections.synchronizedMap(new WeakHashMap<ImageView, Uri>());

	private final int placeholderResId = R.drawable.smile_loader_stub_light_transparent; // Default to stub image resource

	public ImageLoader() {
		initialize();
	}

	/**
	 * Only the URI's path is used, so it must point at a local file.
	 */
	final Bitmap loadBitmap(Uri imageUri, int maxImageSize) throws IOException {
		return ImageUtils.decodeBitmap(new File(imageUri.getPath()), maxImageSize);
	}

	private void submitLoad(Uri uri, ImageView imageView, int size) {
		ImageRequest request = new ImageRequest(this,uri,imageView,size);
		if (executor == null) initialize();
		executor.submit(new ImageLoadTask(this, request));
	}

	public void initialize() {
		if(memoryCache == null) memoryCache = new ImageMemoryCache();
		// At most five images decode at once; further requests wait in the queue.
		if(executor == null) executor = Executors.newFixedThreadPool(5);
	}

	/*
	 * Display the specified image. If the image is not cached in memory, then it will be retrieved
	 * asynchronously.
	 */
	public void loadThumbnail(Uri imageUri, ImageView imageView, int maxImageSize) {

		// maxImageSize 0 is allowed and means the image is decoded without downscaling.
		if (imageUri == null || imageView == null || maxImageSize < 0)
		{
			Log.e("ImageLoader", "DisplayImage: Bad argument.");
			return;
		}

		// Recorded before the cache check, so any earlier load still in flight for this view
		// becomes stale.
		imageUris.put(imageView, imageUri); // links an imageView with a (unique) id.

		if(memoryCache == null) initialize();
		Bitmap bitmap = memoryCache.getBitmap(imageUri);
		if(bitmap != null)
		{
			imageView.setImageBitmap(bitmap);
			Log.d("ImageLoader", "Cache Hit Positive");
		}
		else
		{
			Log.d("ImageLoader", "Cache Hit Miss - queueing for picture load.");
			submitLoad(imageUri, imageView, maxImageSize);
			imageView.setImageResource(placeholderResId);
		}
	}

	/**
	 * Check if the target imageView has specified a different image since the request was
	 * issued.
	 */
	boolean isRequestStale(ImageRequest request) {
		Uri expectedImageUri;
		expectedImageUri = imageUris.get(request.imageView);
		// A missing entry for the view also counts as stale.
		return expectedImageUri == null || !expectedImageUri.equals(request.uri);
	}

	public void shutdown() {
		// Loads already submitted still run after shutdown. The next loadThumbnail recreates the
		// pool and the cache.
		if(executor != null) executor.shutdown();
		clearMemoryCache();
		memoryCache = null;
		executor = null;
	}

	/*
	 * Reclaim the memory taken for bitmaps on the system heap by the image cache.
	 */
	public void clearMemoryCache() {
		if (memoryCache != null) {
			memoryCache.evictAll();
		}
	}
}
