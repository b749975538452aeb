/*
 * Writes the UUID into the picture file's XMP data and, only if that write closes successfully,
 * adds the file to the media store. A missing or null file returns at once; a null UUID or a
 * failed close logs a warning and keeps the file out of the media store.
 */
package unnamed;

import android.util.Log;

import com.lorsalix.retinet.smile.MainActivity;

import java.io.File;
import java.util.UUID;

/**
 * Executes finalizing media when there is no audio to be recorded.
 */
public class MediaFinalizeRunnable implements Runnable {

    final MainActivity activity;

    private File mediaFile;
    private UUID uuid;

    public MediaFinalizeRunnable(MainActivity activity, File mediaFile, UUID uuid) {
        this.activity = activity;
        this.mediaFile = mediaFile;
        this.uuid = uuid;
    }

    @Override
    public void run() {
        if ((this.mediaFile == null) || (!this.mediaFile.exists())) {
            return;
        }

        // Stays false unless the XMP write closes successfully; this flag alone decides the
        // media-store insert.
        boolean fileClosed = false;
        if (this.uuid != null) {
            // write UUID
            XmpImageFile xmp = new XmpImageFile(this.mediaFile);
            xmp.setUuid(this.uuid);
            // close reports whether the XMP write finished; false leaves the file out of the media
            // store.
            fileClosed = xmp.close();
            if (!fileClosed) {
                Log.w("MainActivity", String.format("Media file %s update error. Skipped.", this.mediaFile.getAbsolutePath()));
            }
        } else {
            Log.w("MainActivity", String.format("Media file %s has not had a UUID when finalizing media without audio. Skipped.",
                    this.mediaFile.getAbsolutePath()));
        }

        // add to MediaStore
        if (fileClosed) {
            MediaStoreHelper.insertImageFile(this.activity.getContentResolver(), this.mediaFile);
        }
    }
}
