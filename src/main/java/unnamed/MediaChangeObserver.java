/*
 * Content observer that, on a media change, posts one CONTENT_OBSERVER_EVENT to the main
 * activity's handler while no gallery update is pending, and on every change clears the cached
 * albums.
 */
package unnamed;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorsalix.retinet.smile.MainActivity;

public class MediaChangeObserver extends ContentObserver {

    final MainActivity activity;

    public MediaChangeObserver(MainActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    @Override
    public void onChange(boolean selfChange) {
        // Forwards with a null uri so both overloads share the logic below.
        this.onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {

        // The flag stays set until the gallery icon task's onIconLoaded clears it.
        if (!MainActivity.isGalleryUpdatePending(this.activity)) {
            // post only one event until the pending update is handled
            MainActivity.setGalleryUpdatePending(this.activity, true);
            Handler h = MainActivity.getHandler(this.activity);
            Message msg = Message.obtain(h, MainMessageType.CONTENT_OBSERVER_EVENT.ordinal());
            msg.sendToTarget();
        }

        // Runs on every change, even when no event was posted.
        MediaStoreAlbums.clearAlbums();

        Log.d("MainActivity", "On change called.");
    }

}
