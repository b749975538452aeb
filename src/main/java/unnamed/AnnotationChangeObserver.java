package unnamed;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.lorsalix.retinet.smile.MediaHunterService;

/**
 * Observer of the annotation database: any change makes the MediaHunterService read its
 * recognition and upload queues again.
 */
public class AnnotationChangeObserver extends ContentObserver {

    final MediaHunterService service;

    public AnnotationChangeObserver(MediaHunterService service, Handler handler) {
        super(handler);
        this.service = service;
    }

    @Override
    public void onChange(boolean selfChange) {
        this.onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // Changes made by the service's own saves land here too; the passes then find nothing
        // flagged.
        MediaHunterService.requestRasAsr(this.service);
        MediaHunterService.requestUpload(this.service);
    }

}
