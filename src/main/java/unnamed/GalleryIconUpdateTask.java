/*
 * Background task that finds the first media-store image that loads as a scaled bitmap and makes
 * it the main activity's gallery icon. doInBackground walks the image cursor and swaps in the new
 * icon on the first success; onPostExecute clears the activity's pending-update flag and, if an
 * icon was set, posts GALLERY_ICON_CHANGED to the activity's handler so the preview is redrawn on
 * the UI thread.
 */
package unnamed;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorsalix.retinet.smile.MainActivity;

public class GalleryIconUpdateTask extends AsyncTask<String, Integer, Bitmap> {

    final MainActivity activity;
    private final String logTag;

    private GalleryIconUpdateTask(MainActivity activity) {
        super();
        this.activity = activity;
        this.logTag = "MainActivity:GalleryIconUpdateTask";
    }

    public GalleryIconUpdateTask(MainActivity activity, GalleryIconUpdateTask galleryIconUpdateTask) {
        this(activity);
    }

    /**
     * Stops at the first row that has a non-negative id, a path and a bitmap that loads, logging
     * each row it skips. Returns null when no row qualifies, the result is empty or the query
     * gives null.
     */
    protected Bitmap loadMostRecentIcon(String... strings) {

        Bitmap newIcon = null;

        // query the images in the media store
        Cursor cursor = MediaStoreHelper.queryImages(this.activity.getContentResolver());
        // A null cursor and an empty result both skip the loop and log one warning.
        if ((cursor != null) && cursor.moveToFirst()) {
            do {
                long imageId = MediaStoreHelper.getIdFromCursor(cursor);
                if (imageId >= 0) {
                    String filename = MediaStoreHelper.getDataPath(cursor);
                    if (filename != null) {
                        newIcon = this.activity.loadScaledBitmap(filename, MainActivity.getGalleryIconSize(this.activity));

                        // On success the old icon is recycled and its slot cleared before the new
                        // one is stored, so the activity never holds a recycled bitmap.
                        if (newIcon != null) {
                            // on success
                            if (MainActivity.getGalleryIcon(this.activity) != null) {
                                // recycle the image only if it's not
                                // null
                                MainActivity.getGalleryIcon(this.activity).recycle();
                                MainActivity.setGalleryIcon(this.activity, null);
                            }
                            MainActivity.setGalleryIcon(this.activity, newIcon);
                            break;
                        }
                    }
                    // Reached when the path is null or the bitmap failed to load; the loop then
                    // moves on to the next row.
                    Log.w(this.logTag, "Media Id " + imageId + " has a null filename or file does not exists");
                } else {
                    Log.w(this.logTag, "Media Id is negative for cursor.");
                }
            } while (cursor.moveToNext());
        } else {
            Log.w(this.logTag, "Failed to find most recent picture while updating Gallery Icon.");
        }
        // Closed on every path that got a cursor, including after the break on success.
        if (cursor != null) {
            cursor.close();
        }

        return newIcon;
    }

    protected void onIconLoaded(Bitmap result) {
        // Cleared whether or not an icon was found, so a later content change can post a new
        // event. With no icon, no message is posted.
        MainActivity.setGalleryUpdatePending(this.activity, false);
        if (result != null) {
            // post a message to indicate a change in the
            // gallery icon
            Handler h = MainActivity.getHandler(this.activity);
            // The type travels as the enum's ordinal, which the handler maps back through
            // values().
            Message msg = Message.obtain(h, MainMessageType.GALLERY_ICON_CHANGED.ordinal());
            msg.sendToTarget();
        }
    }

    protected void onProgress(Integer... progress) {
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // Runs on a background thread, so the media-store query and bitmap decoding stay off the
        // UI thread; onPostExecute runs on the UI thread.
        return loadMostRecentIcon(params);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        onIconLoaded(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        onProgress(values);
    }

}
