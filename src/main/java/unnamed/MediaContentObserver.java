/*
 * Content observer that turns media changes into invalidation of the media view activity. Before
 * Jelly Bean it sets the shared invalidateSignal under its lock and wakes the activity with
 * signalInvalidate; from Jelly Bean on it parses a media id from the change URI and calls
 * onInvalidateTick directly.
 */
package unnamed;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.lorsalix.retinet.smile.AbstractMediaViewActivity;

public class MediaContentObserver extends ContentObserver {
    final AbstractMediaViewActivity activity;

    public MediaContentObserver(AbstractMediaViewActivity activity, Handler handler) {
        super(handler);

        this.activity = activity;
    }

    @Override
    public void onChange(boolean selfChange) {
        // The one-argument form passes a null URI, which gives media id -1 on the newer path.
        onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            synchronized (activity.invalidateSignal) {
                activity.invalidateSignal.set(true);
            }

            activity.signalInvalidate();
        }
        else {
            Log.d("AbstractMediaViewActivity", String.format("On change called (Uri: %s, current id: %d, self change: %s).", uri, (activity.annotationRecord == null ? -1L : activity.annotationRecord.getId()), selfChange));

            // Do the actual invalidation.
            String mediaIdString = null;   // media id, parsed from the URI
            long mediaId = -1L;
            if (uri != null) {
                mediaIdString = uri.getLastPathSegment();
                // A non-numeric last segment is dropped, so a last segment of 42 gives 42 while
                // one of all gives -1.
                if (!StringUtils.isNumeric(mediaIdString)) {
                    mediaIdString = null;
                }
                if (mediaIdString != null) {
                    mediaId = Long.parseLong(mediaIdString);
                }
            }

            activity.onInvalidateTick(mediaId);
        }
    }
}
