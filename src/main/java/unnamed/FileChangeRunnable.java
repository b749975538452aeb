package unnamed;

import com.lorsalix.retinet.smile.MediaHunterService;

/**
 * Runnable that bridges between the executor service and the
 * {@link MediaHunterService#importFileFor} static method.
 * 
 */
public class FileChangeRunnable implements Runnable {

    final MediaHunterService service;
    private String path;

    /**
     * @param service The owner MediaHunterService.
     * @param path The changed path to be imported.
     */
    public FileChangeRunnable(MediaHunterService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public void run() {
        // Imports the path on the executor's thread, keeping the import work out of the file
        // observer callback.
        MediaHunterService.importFileFor(this.service, this.path);
    }

}
