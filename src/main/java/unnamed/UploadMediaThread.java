/*
 * Runs the MediaHunterService upload loop for the given service on whatever thread executes this
 * runnable, after logging that it started.
 */
package unnamed;

import android.util.Log;

import com.lorsalix.retinet.smile.MediaHunterService;

/**
 * Runnable to run the MediaHunterService's upload media loop.
 * 
 */
public class UploadMediaThread implements Runnable {

    final MediaHunterService service;

    public UploadMediaThread(MediaHunterService service) {
        this.service = service;
    }

    @Override
    public void run() {
        Log.d("MediaHunterService", "Upload media thread started...");
        MediaHunterService.runUploadLoop(this.service);
    }

}
