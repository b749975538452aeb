package unnamed;

import android.util.Log;

import com.lorsalix.retinet.smile.MediaHunterService;

/**
 * Runnable to run the MediaHunterService's annotation database update loop.
 * 
 */
public class AnnotationDatabaseUpdateThread implements Runnable {

    final MediaHunterService service;

    /**
     * Constructor.
     * @param service The owner MediaHunterService.
     */
    public AnnotationDatabaseUpdateThread(MediaHunterService service) {
        this.service = service;
    }

    @Override
    public void run() {
        Log.d("MediaHunterService",
                "Smile Annotation Database update thread started...");
        // Runs the old-media loop on the calling thread; run() returns only when that loop
        // returns.
        MediaHunterService.runOldMediaLoop(this.service);
    }

}
