package unnamed;

import android.util.Log;

import com.lorsalix.retinet.smile.MediaViewActivity;

/**
 * Runnable to check whether the current annotation changed, flag an invalidation if a RASASR
 * request is pending, and notify waiting threads.
 * 
 */
public class AnnotationChangeRunnable implements Runnable {

    final MediaViewActivity activity;

    public AnnotationChangeRunnable(MediaViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Log.d("MediaViewActivity", String.format(
                "Checking annotation change for invalidation need. (current ID %d)",
                MediaViewActivity.currentRowId));
        // The static current row id is read when the task runs, not when it was created.
        activity.onInvalidateTick(MediaViewActivity.currentRowId);
        if (activity.annotationRecord != null && activity.annotationRecord.isRasasrRequested()) {
            // The flag is set under the signal's own lock, so threads synchronizing on it see the
            // change.
            synchronized (activity.invalidateSignal) {
                activity.invalidateSignal.set(true);
            }
        }
        // Wakes threads waiting on this runnable object, so a caller can block until one check has
        // finished.
        synchronized (this) {
            notifyAll();
        }
    }

}
