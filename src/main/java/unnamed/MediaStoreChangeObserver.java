package unnamed;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.lorsalix.retinet.smile.MediaHunterService;

/**
 * Observer of the media store images: any change makes the MediaHunterService's check-in loop
 * scan for new media.
 */
public class MediaStoreChangeObserver extends ContentObserver {

    final MediaHunterService service;

    public MediaStoreChangeObserver(MediaHunterService service, Handler handler) {
        super(handler);
        this.service = service;
    }

    @Override
    public void onChange(boolean selfChange) {
        this.onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // The flag is raised before the signal, so the woken loop scans.
        MediaHunterService.setNewMediaReady(this.service, true);
        this.service.signalMediaStore();
    }

}
