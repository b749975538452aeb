package unnamed;

import android.util.Log;

import com.lorsalix.retinet.smile.MediaHunterService;

/**
 * Runnable to run the MediaHunterService's RASASR requests fulfilment loop.
 * 
 */
public class RequestsFulfilmentThread implements Runnable {

    final MediaHunterService service;

    /**
     * Constructor.
     * 
     * @param service The owner MediaHunterService.
     */
    public RequestsFulfilmentThread(MediaHunterService service) {
        this.service = service;
    }

    @Override
    public void run() {
        Log.d("MediaHunterService",
                "RASASR Requests fulfilment thread started...");
        // Runs the request loop on the calling thread; run() returns only when that loop returns.
        MediaHunterService.runRasAsrLoop(this.service);
    }

}
