package unnamed;

import android.util.Log;

import com.lorsalix.retinet.smile.MediaHunterService;

/**
 * File watcher that hands every reported file change to the MediaHunterService's executor for
 * import.
 * 
 */
public class FileChangeObserver extends MultiPathObserver {

    final MediaHunterService service;

    public FileChangeObserver(MediaHunterService service) {
        // The default mask decides which file events reach onEvent.
        super(MultiPathObserver.DEFAULT_EVENT_MASK);
        this.service = service;
    }

    @Override
    public void onEvent(int event, String path) {
        // Every event, whatever its type, queues one import of the reported path.
        FileChangeRunnable importer = new FileChangeRunnable(this.service, path);
        try {
            // Submission may throw. The failure is swallowed, and it is logged only while the
            // service still runs.
            MediaHunterService.getExecutor().submit(importer);
        } catch (Exception e) {
            // only report problems while the service is still running
            if (MediaHunterService.isRunning(this.service)) {
                Log.w("MediaHunterService", String.format(
                        "Problem handling changed file check for file %s: [%s, %s]: %s",
                        path, e.getClass().getName(), e.getCause(), e.getMessage(), e.getStackTrace()));
            }
        }
    }

}
