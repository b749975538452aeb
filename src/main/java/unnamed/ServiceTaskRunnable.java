package unnamed;

import com.lorsalix.retinet.smile.MediaHunterService;

/**
 * Runnable to start the worker threads of the MediaHunterService.
 *
 */
public class ServiceTaskRunnable implements Runnable {

    final MediaHunterService service;
    /**
     * Constructor.
     * 
     * @param service The owner MediaHunterService.
     */
    public ServiceTaskRunnable(MediaHunterService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // The service's workers are started on whichever thread runs this runnable.
        MediaHunterService.startWorkersFor(this.service);
    }

}
