/*
 * Runs the MediaHunterService check-in loop for the given service on whatever thread executes this
 * runnable, after logging that the thread has started.
 */
package unnamed;

import android.util.Log;

import com.lorsalix.retinet.smile.MediaHunterService;

/**
 * Runnable to run the MediaHunterService's new media checkin loop.
 * 
 */
public class NewMediaCheckinThread implements Runnable {

    final MediaHunterService service;

    public NewMediaCheckinThread(MediaHunterService service) {
        this.service = service;
    }

    @Override
    public void run() {
        Log.d("MediaHunterService", "Smile New Media Checkin thread started...");
        MediaHunterService.runCheckinLoop(this.service);
    }

}
